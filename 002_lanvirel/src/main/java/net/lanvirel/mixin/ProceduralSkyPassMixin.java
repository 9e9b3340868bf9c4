/*
 * Adds a procedural sky pass to the frame graph right after the vanilla sky pass is added. It
 * skips this when there is no level, no camera entity or no main target, when the camera is in
 * lava or powder-snow fog, or when a mob effect blocks the sky. Otherwise the new pass declares
 * the main target as read and written, and its body runs later, when the graph executes. The body
 * hands the level, the camera entity, the game time, the partial tick and the view rotation to
 * RenderTest9SkyProcedure.
 */
package net.lanvirel.mixin;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.framegraph.FrameGraphBuilder;
import com.mojang.blaze3d.framegraph.FramePass;

import net.lanvirel.procedures.RenderTest9SkyProcedure;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LevelTargetBundle;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.material.FogType;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LevelRenderer.class)
abstract class ProceduralSkyPassMixin {
	@Shadow @Final private LevelTargetBundle targets;
	@Shadow @Final private LevelRenderState levelRenderState;

	@Inject(method = "addSkyPass", at = @At("RETURN"))
	private void geckoRenderer$proceduralSky(FrameGraphBuilder frameGraphBuilder, CameraRenderState cameraRenderState, GpuBufferSlice fogBuffer, CallbackInfo ci) {
		Minecraft minecraft = Minecraft.getInstance();

		ClientLevel level = minecraft.level;

		Entity entity = minecraft.gameRenderer.getMainCamera().entity();

		// level and entity are captured by the deferred lambda, so they are checked here, while
		// the pass is still being built.
		if (level == null || entity == null || this.targets.main == null) return;
		// These two fog types are the cases where the procedural sky is not drawn.
		if (cameraRenderState.fogType == FogType.LAVA || cameraRenderState.fogType == FogType.POWDER_SNOW) return;

		if (cameraRenderState.entityRenderState.doesMobEffectBlockSky) return;
		FramePass framePass = frameGraphBuilder.addPass("gecko procedural sky");
		// readsAndWrites returns a new handle for the target. Storing it back in the field makes
		// passes added later use the version this pass writes.
		this.targets.main = framePass.readsAndWrites(targets.main);

		framePass.executes(() -> {
			// Runs only when the frame graph executes the pass, not during addSkyPass.
			RenderTest9SkyProcedure.renderProceduralSky(level, entity, levelRenderState.gameTime, minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(false), cameraRenderState.viewRotationMatrix);
		});
	}
}
