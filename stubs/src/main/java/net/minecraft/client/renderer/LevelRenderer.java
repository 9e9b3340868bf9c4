// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.framegraph.FrameGraphBuilder;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4fc;

public class LevelRenderer {
	private final LevelTargetBundle targets = new LevelTargetBundle();
	final LevelRenderState levelRenderState = new LevelRenderState();
	private final SubmitNodeStorage submitNodeStorage = new SubmitNodeStorage();

	// the level's passes, each frame: the camera and each entity its renderer draws (not the camera's own in first
	// person) are taken into render states, then the stages are drawn in their order, the entities submitted among the
	// opaque features, with the handlers of each stage after it; drawing itself does nothing here
	public void renderLevel(Camera camera, float partialTick) {
		Minecraft minecraft = Minecraft.getInstance();
		EntityRenderDispatcher dispatcher = minecraft.getEntityRenderDispatcher();
		CameraRenderState cameraState = this.levelRenderState.cameraRenderState;
		Vec3 pos = cameraState.pos = camera.position();
		List<EntitySubmit<?>> entities = new ArrayList<>();
		for (Entity entity : minecraft.level.entitiesForRendering()) {
			if (entity == camera.entity() && minecraft.options.getCameraType() == CameraType.FIRST_PERSON || !dispatcher.shouldRender(entity, camera.getCullFrustum(), pos.x, pos.y, pos.z))
				continue;
			EntityRenderer<Entity, ?> renderer = dispatcher.getRenderer(entity);
			if (renderer != null)
				entities.add(extract(renderer, entity, partialTick));
		}
		NeoForge.EVENT_BUS.post(new RenderLevelStageEvent.AfterOpaqueBlocks(this.levelRenderState));
		for (EntitySubmit<?> entity : entities)
			entity.submit(pos, this.submitNodeStorage, cameraState);
		NeoForge.EVENT_BUS.post(new RenderLevelStageEvent.AfterOpaqueFeatures(this.levelRenderState));
		NeoForge.EVENT_BUS.post(new RenderLevelStageEvent.AfterTranslucentFeatures(this.levelRenderState));
		NeoForge.EVENT_BUS.post(new RenderLevelStageEvent.AfterParticles(this.levelRenderState, new PoseStack()));
	}

	private static <T extends Entity, S extends EntityRenderState> EntitySubmit<S> extract(EntityRenderer<T, S> renderer, T entity, float partialTick) {
		return new EntitySubmit<>(renderer, renderer.createRenderState(entity, partialTick));
	}

	// an entity's render state, drawn by its renderer where it is seen from the camera
	private record EntitySubmit<S extends EntityRenderState>(EntityRenderer<?, S> renderer, S state) {
		void submit(Vec3 camera, SubmitNodeCollector collector, CameraRenderState cameraState) {
			PoseStack poseStack = new PoseStack();
			poseStack.translate(this.state.x - camera.x, this.state.y - camera.y, this.state.z - camera.z);
			this.renderer.submit(this.state, poseStack, collector, cameraState);
		}
	}

	/**
	 * Adds no pass here, while Minecraft's adds the frame-graph pass that draws the sky.
	 */
	private void addSkyPass(FrameGraphBuilder frameGraphBuilder, CameraRenderState cameraState, GpuBufferSlice fog, Matrix4fc modelViewMatrix) {
	}
}
