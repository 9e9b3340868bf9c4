// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;

public abstract class EntityRenderer<T extends Entity, S extends EntityRenderState> {
	protected float shadowRadius;

	protected EntityRenderer(EntityRendererProvider.Context context) {
	}

	public abstract S createRenderState();

	public final S createRenderState(T entity, float partialTick) {
		S state = createRenderState();
		extractRenderState(entity, state, partialTick);
		RegisterRenderStateModifiersEvent.apply(this, entity, state);
		return state;
	}

	public void extractRenderState(T entity, S state, float partialTick) {
		state.entityType = entity.getType();
		state.x = entity.getX();
		state.y = entity.getY();
		state.z = entity.getZ();
		state.isInvisible = entity.isInvisible();
	}

	protected int getBlockLightLevel(T entity, BlockPos pos) {
		return 0;
	}

	protected boolean affectedByCulling(T entity) {
		return true;
	}

	/**
	 * Submits nothing here, while Minecraft's base renderer submits the name tag when the state
	 * has one.
	 */
	public void submit(S state, PoseStack poseStack, SubmitNodeCollector submitNodeCollector, CameraRenderState cameraState) {
	}
}
