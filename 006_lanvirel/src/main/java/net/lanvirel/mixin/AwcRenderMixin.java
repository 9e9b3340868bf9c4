/*
 * Rotates GeckoLib-rendered climbers to match their surface orientation before the renderer
 * applies its own rotations. The rotation comes from the climber's orientation at the partial tick
 * and can be smoothed per entity through AwcVisualTurn. It is applied about the bounding-box
 * centre, with the renderer's width and height scale removed around it.
 */
package net.lanvirel.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.nyfaria.awcapi.entity.IAdvancedClimber;
import com.nyfaria.awcapi.entity.Orientation;

import java.util.Map;
import java.util.WeakHashMap;

import net.lanvirel.client.AwcVisualTurn;
import net.lanvirel.entity.AwcEnabled;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

@Mixin(value = GeoEntityRenderer.class, remap = false)
public abstract class AwcRenderMixin {
	/**
	 * Weak keys let an entity's smoothing state drop once nothing else references the entity. Each
	 * renderer instance keeps its own map.
	 */
	@Unique
	private final Map<Entity, AwcVisualTurn> geckorenderer$turns = new WeakHashMap<>();

	@Shadow
	protected float scaleWidth;

	@Shadow
	protected float scaleHeight;

	@Inject(
			method = "applyRotations(Lnet/minecraft/world/entity/Entity;Lcom/mojang/blaze3d/vertex/PoseStack;FFF)V",
			at = @At("HEAD"))
	private void geckorenderer$applySurfaceRotation(Entity entity, PoseStack stack, float ageInTicks, float rotationYaw,
			float partialTick, CallbackInfo ci) {
		if (!(entity instanceof AwcEnabled settings) || !settings.geckoClimbingAllowed()
				|| !(entity instanceof IAdvancedClimber climber))
			return;

		float nativeEntityScale = 1.0F;
		float sx = this.scaleWidth * nativeEntityScale;
		float sy = this.scaleHeight * nativeEntityScale;
		// The scale is inverted below, so a non-finite or near-zero scale skips the rotation
		// entirely instead of dividing by it.
		if (!Float.isFinite(sx) || !Float.isFinite(sy) || Math.abs(sx) < 1.0E-6F || Math.abs(sy) < 1.0E-6F)
			return;

		Orientation orientation = climber.calculateOrientation(partialTick);
		// Applies yaw, then pitch, then yaw again multiplied by the sign of 0.5 minus the three
		// orientation components. With all components zero the sign is +1, with a sum of 1 it is
		// -1, and with a sum of exactly 0.5 the last turn is zero.
		Quaternionf riderRotation = new Quaternionf()
				.rotationY((float) Math.toRadians(orientation.yaw))
				.rotateX((float) Math.toRadians(orientation.pitch))
				.rotateY((float) Math.toRadians(Math.signum(
						0.5F - orientation.componentY - orientation.componentZ - orientation.componentX) * orientation.yaw));

		AwcEnabled awcEntity = (AwcEnabled) entity;
		if (awcEntity.geckoAwcSmooth()) {
			// The target adds 180 minus the entity's yaw before sampling, and the result removes
			// it afterwards. For a yaw of 90, the smoothing works on an extra 90-degree turn that
			// is then undone.
			Quaternionf target = new Quaternionf(riderRotation).rotateY((float) Math.toRadians(180.0F - rotationYaw));
			riderRotation = geckorenderer$turns
					.computeIfAbsent(entity, key -> new AwcVisualTurn())
					.sample(
							entity.m_9236_(),
							entity.m_9236_().m_46467_(),
							partialTick,
							target,
							awcEntity.geckoAwcTurnRate())
					.rotateY((float) Math.toRadians(rotationYaw - 180.0F));
		}

		// Undo the renderer scale, rotate around the bounding box centre, then scale again
		Vec3 pivot = entity.m_20191_().m_82399_().m_82546_(entity.m_20182_());
		stack.m_85841_(1.0F / sx, 1.0F / sy, 1.0F / sx);
		stack.m_85837_(pivot.f_82479_, pivot.f_82480_, pivot.f_82481_);
		stack.m_252781_(riderRotation);
		stack.m_85837_(-pivot.f_82479_, -pivot.f_82480_, -pivot.f_82481_);
		stack.m_85841_(sx, sy, sx);
	}
}
