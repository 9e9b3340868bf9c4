/*
 * Adds a frame-graph pass after the vanilla sky pass that draws a procedural sky into the main
 * render target. It runs only for dimensions without a skybox, when a level, camera entity and
 * main target exist, and when the sky is not hidden by lava or powder snow fog or a mob effect.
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
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.material.FogType;

import org.joml.Matrix4fc;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LevelRenderer.class)
abstract class ProceduralSkyPassMixin {
	@Shadow
	@Final
	private LevelTargetBundle targets;

	@Shadow
	@Final
	LevelRenderState levelRenderState;

	@Inject(method = "addSkyPass(Lcom/mojang/blaze3d/framegraph/FrameGraphBuilder;Lnet/minecraft/client/renderer/state/level/CameraRenderState;Lcom/mojang/blaze3d/buffers/GpuBufferSlice;Lorg/joml/Matrix4fc;)V", at = @At("RETURN"))
	private void geckoRenderer$proceduralSky(FrameGraphBuilder graph, CameraRenderState state, GpuBufferSlice fog, Matrix4fc view, CallbackInfo callback) {
		// Dimensions that have their own skybox keep the vanilla sky only.
		if (this.levelRenderState.skyRenderState.skybox != DimensionType.Skybox.NONE)
			return;
		Minecraft minecraft = Minecraft.getInstance();
		ClientLevel level = minecraft.level;
		Entity entity = minecraft.gameRenderer.getMainCamera().entity();
		if (level == null || entity == null || this.targets.main == null || state.fogType == FogType.LAVA || state.fogType == FogType.POWDER_SNOW || state.entityRenderState.doesMobEffectBlockSky)
			return;
		FramePass pass = graph.addPass("gecko procedural sky");
		// The returned handle replaces the main target, so passes added later depend on this
		// pass's output.
		this.targets.main = pass.readsAndWrites(this.targets.main);
		// The lambda runs when the graph executes. Game time and partial tick are read at that
		// point, while level, entity and view matrix are those captured here.
		pass.executes(() -> RenderTest9SkyProcedure.renderProceduralSky(level, entity, this.levelRenderState.gameTime, minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(false), view));
	}
}
