// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.framegraph.FrameGraphBuilder;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;

import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4fc;

public class LevelRenderer {
	private final LevelTargetBundle targets = new LevelTargetBundle();
	final LevelRenderState levelRenderState = new LevelRenderState();

	// the level's passes, each frame: the camera is taken into the render state, then the stages are drawn in their
	// order, with the handlers of each stage after it; drawing itself does nothing here
	public void renderLevel(Camera camera, float partialTick) {
		this.levelRenderState.cameraRenderState.pos = camera.position();
		NeoForge.EVENT_BUS.post(new RenderLevelStageEvent.AfterOpaqueBlocks(this.levelRenderState));
		NeoForge.EVENT_BUS.post(new RenderLevelStageEvent.AfterOpaqueFeatures(this.levelRenderState));
		NeoForge.EVENT_BUS.post(new RenderLevelStageEvent.AfterTranslucentFeatures(this.levelRenderState));
		NeoForge.EVENT_BUS.post(new RenderLevelStageEvent.AfterParticles(this.levelRenderState, new PoseStack()));
	}

	private void addSkyPass(FrameGraphBuilder frameGraphBuilder, CameraRenderState cameraState, GpuBufferSlice fog, Matrix4fc modelViewMatrix) {
	}
}
