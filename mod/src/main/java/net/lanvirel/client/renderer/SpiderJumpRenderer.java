/*
 * Draws the jumping spider through GeckoLib at twice the entity's preview scale, adds its render
 * layer, and turns the "face" bone with the head. It shares its texture, bounds, yaw and
 * submission logic with the infestor renderer. It also tilts the body onto walls. Each capture,
 * sampleSpiderWallPose works out a target pose from how far the spider could drop and which wall
 * face it touches, eases toward that target by 20% per game tick, and interpolates by partial
 * tick. The result is stored on the render state, and preRenderPass turns it into a translation
 * plus rotations on the pose stack. Per-entity easing state lives in a weak map held by the single
 * renderer instance.
 */
package net.lanvirel.client.renderer;

import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.constant.DataTickets;
import com.geckolib.constant.DefaultAnimations;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.lanvirel.entity.SpiderJumpEntity;
import net.lanvirel.entity.layer.SpiderJumpLayer;
import net.lanvirel.entity.model.SpiderJumpModel;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class SpiderJumpRenderer
	extends GeoEntityRenderer<SpiderJumpEntity, LivingEntityRenderState>
	implements GeckoRendererTextureSource, GeckoRendererBoundsSource {
	/**
	 * Holds the per-frame visual scale. Readers default to 1.0 when it is absent.
	 */
	public static final DataTicket<Float> VISUAL_SCALE = DataTicket.create(
		"lanvirel_spider_jump_visual_scale",
		Float.class
	);

	public SpiderJumpRenderer(EntityRendererProvider.Context context) {
		super(context, new SpiderJumpModel());
		// Shadow radius is 0.2 blocks.
		this.shadowRadius = 0.2F;
		withRenderLayer(new SpiderJumpLayer(this));
	}

	@Override
	public RenderType getRenderType(
		LivingEntityRenderState renderState,
		Identifier texture
	) {
		// Visible entities use cutout; invisible ones defer to GeckoLib.
		if (!renderState.isInvisible) {
			return RenderTypes.entityCutout(texture);
		}
		return super.getRenderType(renderState, texture);
	}

	public void adjustModelBonesForRender(
		RenderPassInfo<LivingEntityRenderState> renderPassInfo,
		BoneSnapshots snapshots
	) {
		snapshots.ifPresent("hitbox", bone ->
			bone.skipRender(true).skipChildrenRender(true)
		);
		snapshots.ifPresent("tag_name", bone ->
			bone.skipRender(true).skipChildrenRender(true)
		);
		// Head rotation goes on the "face" bone before the shared pose step runs.
		DefaultAnimations.hardcodedHeadRotation(renderPassInfo, snapshots, "face");
		BonePoseSupport.apply(renderPassInfo.renderState(), snapshots);
	}

	@Override
	public void addRenderData(
		SpiderJumpEntity animatable,
		Void relatedObject,
		LivingEntityRenderState renderState,
		float partialTick
	) {
		// With a preview scale of 1.0 the stored factor is 2.0.
		float scale = 2.0F;
		renderState.addGeckolibData(
			VISUAL_SCALE,
			scale * animatable.geckoPreviewScale()
		);
	}

	@Override
	public void scaleModelForRender(
		RenderPassInfo<LivingEntityRenderState> renderPassInfo,
		float widthScale,
		float heightScale
	) {
		// With widthScale 1.0 and a ticket of 2.0, GeckoLib receives 2.0; without a ticket the
		// scale is unchanged.
		float scale = renderPassInfo.renderState().getOrDefaultGeckolibData(
			VISUAL_SCALE,
			1.0F
		);
		super.scaleModelForRender(
			renderPassInfo,
			widthScale * scale,
			heightScale * scale
		);
	}

	/**
	 * Zero caps the death rotation, so a dying body is not turned.
	 */
	protected float getDeathMaxRotation(GeoRenderState renderState) {
		return 0.0F;
	}

	@Override
	public String geckoRendererTexture(Entity raw, float partial) {
		if (raw instanceof SpiderJumpEntity entity) {
			// Builds a throwaway state only to read the texture. A null id or another entity type
			// gives "default".
			GeoRenderState state = this.createRenderState(entity, null);
			this.getGeoModel().addAdditionalStateData(entity, null, state);
			Identifier id = this.getGeoModel().getTextureResource(state);
			return id == null ? "default" : id.toString();
		}
		return "default";
	}

	private float ultimateVisualYaw(
		SpiderJumpEntity entity,
		float partialTick,
		float vanillaYaw
	) {
		return entity.ultimateSampleVisualYaw(partialTick, vanillaYaw);
	}

	@Override
	public void captureDefaultRenderState(
		SpiderJumpEntity entity,
		Void related,
		LivingEntityRenderState state,
		float partialTick
	) {
		super.captureDefaultRenderState(entity, related, state, partialTick);
		// The wall pose is sampled during every capture, so partial-tick interpolation happens
		// here rather than at draw time.
		this.captureSpiderWallPose(entity, state, partialTick);
		float original = state.getOrDefaultGeckolibData(
			DataTickets.ENTITY_BODY_YAW,
			state.bodyRot
		);
		float yaw = this.ultimateVisualYaw(entity, partialTick, original);
		// The ticket and bodyRot are both overwritten so they stay in agreement.
		state.addGeckolibData(DataTickets.ENTITY_BODY_YAW, yaw);
		state.bodyRot = yaw;
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		if (raw instanceof SpiderJumpEntity entity) {
			GeoRenderState state = this.createRenderState(entity, null);
			this.getGeoModel().addAdditionalStateData(entity, null, state);
			BakedGeoModel model = this.getGeoModel().getBakedModel(
				this.getGeoModel().getModelResource(state)
			);
			// Scales the model bounds by visual scale × renderer scale × entity scale per axis,
			// with depth using the width factor. Other entities get {0, 0, 0}.
			double scale = state.getOrDefaultGeckolibData(VISUAL_SCALE, 1.0F);
			return ModelBoundsSupport.scaled(
				ModelBoundsSupport.model(model),
				scale * this.scaleWidth * entity.getScale(),
				scale * this.scaleHeight * entity.getScale(),
				scale * this.scaleWidth * entity.getScale()
			);
		}
		return new double[3];
	}

	private net.minecraft.resources.Identifier geckoGlowMask;

	public void geckoGlowPass(
		net.minecraft.resources.Identifier texture,
		Runnable draw
	) {
		// Restores the previous mask in finally, even if draw throws.
		net.minecraft.resources.Identifier before = this.geckoGlowMask;
		try {
			this.geckoGlowMask = texture;
			draw.run();
		} finally {
			this.geckoGlowMask = before;
		}
	}

	@Override
	public void submitRenderTasks(
		RenderPassInfo<LivingEntityRenderState> pass,
		OrderedSubmitNodeCollector tasks,
		RenderType type
	) {
		// A glow pass with a real model and type skips every other path.
		if (this.geckoGlowMask != null && type != null && !pass.model().isMissingno()) {
			GlowMaskSupport.submit(pass, tasks, type, this.geckoGlowMask, true);
			return;
		}

		EntityType<?> entityType = pass.renderState().entityType;
		if (
			entityType != null &&
			type != null &&
			!pass.renderState().isInvisible
		) {
			net.minecraft.resources.Identifier texture = this.getGeoModel().getTextureResource(pass.renderState());
			// Falls through to cube geometry when the mesh submit returns false.
			if (AnimatedWorldMesh.submit(
				pass,
				tasks,
				type,
				texture,
				net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE
					.getKey(entityType)
					.toString()
			)) return;
		}

		// A null type or a missingno model goes to the GeckoLib default.
		if (type != null && !pass.model().isMissingno()) {
			CubeGeometrySupport.submit(pass, tasks, type);
			return;
		}
		super.submitRenderTasks(pass, tasks, type);
	}

	/**
	 * x and z are tilt fractions toward the wall on each axis, from -1 to 1. The offsets are the
	 * horizontal shift applied before rotating.
	 */
	private record SpiderWallPose(
		float x,
		float z,
		double offsetX,
		double offsetZ
	) {}

	private static final class SpiderWallBlend {

		/**
		 * Starting at Integer.MIN_VALUE guarantees that the first sample computes a target.
		 */
		int tick = Integer.MIN_VALUE;
		net.minecraft.core.Direction wallFace;
		long lastActiveTick = Long.MIN_VALUE;
		long lastContactTick = Long.MIN_VALUE;
		SpiderWallPose lastWallTarget;
		SpiderWallPose previous = new SpiderWallPose(0.0F, 0.0F, 0.0, 0.0);
		/**
		 * Starts as the same upright instance as previous, so the first blend eases from upright.
		 */
		SpiderWallPose current = this.previous;
	}

	/**
	 * Weak keys let entries for discarded entities be collected without explicit removal.
	 */
	private final java.util.WeakHashMap<SpiderJumpEntity, SpiderWallBlend> spiderWallBlends = new java.util.WeakHashMap<>();

	private SpiderWallPose sampleSpiderWallPose(SpiderJumpEntity entity, float partial) {
		SpiderWallBlend blend = this.spiderWallBlends.get(entity);
		if (blend == null) {
			// No entry is created until the entity reports an active wall pose.
			if (!entity.isSpiderWallPoseActive()) return null;
			blend = new SpiderWallBlend();
			this.spiderWallBlends.put(entity, blend);
		}

		int tick = entity.tickCount;
		// Target and easing advance at most once per game tick, however many frames sample within
		// it.
		if (blend.tick != tick) {
			SpiderWallPose target = this.spiderWallTarget(entity, blend);
			// Once both the target and the current pose are upright, the entry is dropped and null
			// disables the pose until the wall pose is active again.
			if (target.x() == 0.0F && target.z() == 0.0F && blend.current.x() == 0.0F && blend.current.z() == 0.0F) {
				this.spiderWallBlends.remove(entity);
				return null;
			}
			blend.previous = blend.current;
			// Moves 20% of the way per tick: easing x from 0 toward 1 gives 0.2, 0.36, 0.488 and
			// so on.
			blend.current = blendSpiderWall(blend.previous, target, 0.2F);
			// Snaps to the target once both the angle difference and the offset difference sum
			// below 0.002, so the easing settles exactly.
			if (Math.abs(blend.current.x() - target.x()) + Math.abs(blend.current.z() - target.z()) < 0.002F
				&& Math.abs(blend.current.offsetX() - target.offsetX()) + Math.abs(blend.current.offsetZ() - target.offsetZ()) < 0.002) {
				blend.current = target;
			}
			blend.tick = tick;
		}
		// Interpolates between the last two ticked poses, with partial clamped to 0 to 1.
		return blendSpiderWall(blend.previous, blend.current, net.minecraft.util.Mth.clamp(partial, 0.0F, 1.0F));
	}

	private static SpiderWallPose blendSpiderWall(
		SpiderWallPose from,
		SpiderWallPose to,
		float weight
	) {
		return new SpiderWallPose(
			net.minecraft.util.Mth.lerp(weight, from.x(), to.x()),
			net.minecraft.util.Mth.lerp(weight, from.z(), to.z()),
			net.minecraft.util.Mth.lerp(weight, from.offsetX(), to.offsetX()),
			net.minecraft.util.Mth.lerp(weight, from.offsetZ(), to.offsetZ())
		);
	}

	private SpiderWallPose spiderWallTarget(SpiderJumpEntity entity, SpiderWallBlend blend) {
		SpiderWallPose upright = new SpiderWallPose(0.0F, 0.0F, 0.0D, 0.0D);
		long tick = entity.tickCount;
		if (entity.isSpiderWallPoseActive()) {
			blend.lastActiveTick = tick;
		} else if (!entity.isAlive() || entity.isPassenger() || tick < blend.lastActiveTick || blend.lastActiveTick < tick - 3L) {
			return upright;
		}

		net.minecraft.world.phys.AABB box = entity.getBoundingBox();
		net.minecraft.world.level.Level level = entity.level();
		// Probes half the box height downward. down is the non-positive distance the box could
		// move before hitting blocks.
		double clearance = box.getYsize() * 0.5D;
		double down = net.minecraft.world.phys.shapes.Shapes.collide(
			net.minecraft.core.Direction.Axis.Y,
			box,
			level.getBlockCollisions(entity, box.expandTowards(0.0D, -clearance, 0.0D)),
			-clearance
		);
		// Movement already blocked within 1e-6 counts as standing, so the spider stays upright.
		if (clearance <= 1.0E-6D || down >= -1.0E-6D) return upright;
		// Tilt is the free-drop fraction. With clearance 0.25, a full drop gives 1.0 and a floor
		// 0.1 below gives 0.4.
		float tilt = (float) net.minecraft.util.Mth.clamp(-down / clearance, 0.0D, 1.0D);
		net.minecraft.core.Direction face = entity.syncedSpiderWallFace();
		// A contact search runs only when no face is synced, with the previous face passed as a
		// hint.
		SpiderJumpEntity.SpiderWallContact contact = face == null ? entity.findSpiderWallContact(blend.wallFace) : null;
		if (face == null && contact == null) {
			if (blend.lastWallTarget != null && tick >= blend.lastContactTick && tick - blend.lastContactTick <= 3L) {
				// Up to 3 ticks after losing contact, the last wall pose is rescaled to the
				// current tilt. With a last tilt of 0.8 and a current tilt of 0.4, the weight is
				// 0.5.
				return blendSpiderWall(upright, blend.lastWallTarget, Math.min(1.0F, tilt / Math.max(Math.abs(blend.lastWallTarget.x()) + Math.abs(blend.lastWallTarget.z()), 0.001F)));
			}
			return upright;
		}

		blend.lastContactTick = tick;
		blend.wallFace = face == null ? contact.direction() : face;
		int x = blend.wallFace.getStepX();
		int z = blend.wallFace.getStepZ();
		// The face's step picks the side of the box facing the wall and measures from the entity
		// centre to that side.
		double edge = x > 0
			? box.maxX - entity.getX()
			: x < 0
				? entity.getX() - box.minX
				: z > 0
					? box.maxZ - entity.getZ()
					: entity.getZ() - box.minZ;
		// Distance from the entity centre to the wall face, including any contact gap.
		double distance = edge + (contact == null ? 0.0D : contact.gap());
		// Facing east with tilt 1, edge 0.35 and gap 0.05 gives the pose (1, 0, 0.4, 0).
		blend.lastWallTarget = new SpiderWallPose(x * tilt, z * tilt, x * distance * tilt, z * distance * tilt);
		return blend.lastWallTarget;
	}

	private static void applySpiderWallPose(PoseStack stack, SpiderWallPose wall) {
		if (wall == null) return;
		// The shift comes first, so the rotations pivot about the displaced point. A full tilt
		// turns 90 degrees.
		stack.translate(wall.offsetX(), 0.0D, wall.offsetZ());
		stack.mulPose(Axis.ZP.rotationDegrees(90.0F * wall.x()));
		stack.mulPose(Axis.XP.rotationDegrees(-90.0F * wall.z()));
	}

	private static final DataTicket<SpiderWallPose> SPIDER_WALL_POSE = DataTicket.create(
		"lanvirel_spider_jump_spider_wall_pose",
		SpiderWallPose.class
	);

	private void captureSpiderWallPose(SpiderJumpEntity entity, LivingEntityRenderState state, float partial) {
		SpiderWallPose wall = this.sampleSpiderWallPose(entity, partial);
		if (wall != null) {
			// Only written when a pose exists, so preRenderPass's null default skips the
			// transform.
			state.addGeckolibData(SPIDER_WALL_POSE, wall);
		}
	}

	@Override
	public void preRenderPass(
		RenderPassInfo<LivingEntityRenderState> pass,
		SubmitNodeCollector tasks
	) {
		super.preRenderPass(pass, tasks);
		// Applied after the parent's pre-pass, so it stacks on top of the transforms already set
		// up.
		applySpiderWallPose(
			pass.poseStack(),
			pass.renderState().getOrDefaultGeckolibData(SPIDER_WALL_POSE, null)
		);
	}

}
