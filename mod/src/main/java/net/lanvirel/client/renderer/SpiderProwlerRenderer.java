/*
 * Renders the spider prowler GeckoLib entity, enlarging the model by a fixed 7.5 times the
 * entity's preview scale and tilting it onto walls while it climbs. During state capture, a
 * per-entity wall blend kept in a weak map is eased once per tick and interpolated by partial
 * tick. The resulting pose is stored in the render state, and preRenderPass later turns it into a
 * translation and rotations on the pose stack. submitRenderTasks picks a glow-mask pass set by
 * geckoGlowPass, then an animated world mesh, then cube geometry, then the GeckoLib default.
 */
package net.lanvirel.client.renderer;

import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.constant.DataTickets;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.WeakHashMap;

import net.lanvirel.entity.SpiderProwlerEntity;
import net.lanvirel.entity.layer.SpiderProwlerLayer;
import net.lanvirel.entity.model.SpiderProwlerModel;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;

public class SpiderProwlerRenderer extends GeoEntityRenderer<SpiderProwlerEntity, LivingEntityRenderState>
		implements GeckoRendererTextureSource, GeckoRendererBoundsSource {

	/** Visual size multiplier, applied on top of the width and height scale when rendering the model. */
	public static final DataTicket<Float> VISUAL_SCALE = DataTicket.create("lanvirel_spider_prowler_visual_scale", Float.class);

	/**
	 * Non-null only inside geckoGlowPass; while set, submitRenderTasks sends each pass through
	 * GlowMaskSupport instead of normal geometry.
	 */
	private Identifier geckoGlowMask;

	public SpiderProwlerRenderer(EntityRendererProvider.Context context) {
		super(context, new SpiderProwlerModel());
		// A zero radius leaves the entity without a ground shadow.
		this.shadowRadius = 0f;
		this.withRenderLayer(new SpiderProwlerLayer(this));
	}

	@Override
	public RenderType getRenderType(LivingEntityRenderState renderState, Identifier texture) {
		// Visible entities draw their texture with the entity cutout type; invisible ones fall
		// back to GeckoLib's choice.
		if (!renderState.isInvisible) return RenderTypes.entityCutout(texture);
		return super.getRenderType(renderState, texture);
	}

	public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> passInfo, BoneSnapshots snapshots) {
		// The hitbox and tag_name bones are hidden together with their children before
		// BonePoseSupport adjusts the remaining bones from the render state.
		snapshots.ifPresent("hitbox", snapshot -> snapshot.skipRender(true).skipChildrenRender(true));
		snapshots.ifPresent("tag_name", snapshot -> snapshot.skipRender(true).skipChildrenRender(true));
		BonePoseSupport.apply(passInfo.renderState(), snapshots);
	}

	@Override
	public void addRenderData(SpiderProwlerEntity animatable, Void relatedObject, LivingEntityRenderState renderState, float partialTick) {
		// With a preview scale of 1 the ticket holds 7.5; with 0.5 it holds 3.75.
		final float scale = 7.5f;
		renderState.addGeckolibData(VISUAL_SCALE, scale * animatable.geckoPreviewScale());
	}

	@Override
	public void scaleModelForRender(RenderPassInfo<LivingEntityRenderState> passInfo, float widthScale, float heightScale) {
		// Defaults to 1 when the ticket is absent, leaving the width and height scales unchanged;
		// a width scale of 1 and a ticket of 7.5 give 7.5.
		float scale = passInfo.renderState().getOrDefaultGeckolibData(VISUAL_SCALE, 1f);
		super.scaleModelForRender(passInfo, widthScale * scale, heightScale * scale);
	}

	/**
	 * Zero gives the death rotation no angle to reach.
	 */
	protected float getDeathMaxRotation(GeoRenderState renderState) {
		return 0f;
	}

	@Override
	public String geckoRendererTexture(Entity entity, float partialTick) {
		// Builds a throwaway render state and lets the model add its extra data, so the texture
		// lookup sees the same inputs as a frame; returns "default" for other entities or when no
		// texture comes back.
		if (entity instanceof SpiderProwlerEntity animatable) {
			GeoRenderState renderState = createRenderState(animatable, null);
			getGeoModel().addAdditionalStateData(animatable, null, renderState);
			Identifier texture = getGeoModel().getTextureResource(renderState);
			return texture == null ? "default" : texture.toString();
		}
		return "default";
	}

	/**
	 * Visual body yaw; the sampling itself is done by the entity.
	 */
	private float ultimateVisualYaw(SpiderProwlerEntity animatable, float partialTick, float vanillaBodyYaw) {
		return animatable.ultimateSampleVisualYaw(partialTick, vanillaBodyYaw);
	}

	@Override
	public void captureDefaultRenderState(SpiderProwlerEntity animatable, Void relatedObject, LivingEntityRenderState renderState, float partialTick) {
		// super runs first so the body-yaw ticket exists to read; the yaw is then replaced in both
		// the GeckoLib ticket and bodyRot so readers of either see the same value.
		super.captureDefaultRenderState(animatable, relatedObject, renderState, partialTick);
		captureSpiderWallPose(animatable, renderState, partialTick);
		float vanillaBodyYaw = renderState.getOrDefaultGeckolibData(DataTickets.ENTITY_BODY_YAW, renderState.bodyRot);
		float visualBodyYaw = ultimateVisualYaw(animatable, partialTick, vanillaBodyYaw);
		renderState.addGeckolibData(DataTickets.ENTITY_BODY_YAW, visualBodyYaw);
		renderState.bodyRot = visualBodyYaw;
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity entity) {
		// Other entity types get a zero-filled array of three.
		if (!(entity instanceof SpiderProwlerEntity animatable)) return new double[3];
		GeoRenderState renderState = createRenderState(animatable, null);
		getGeoModel().addAdditionalStateData(animatable, null, renderState);
		BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(renderState));
		// Falls back to 1 if this fresh state lacks the ticket; with 7.5, a scaleWidth of 1 and an
		// entity scale of 1, the width multiplier is 7.5.
		double scale = renderState.getOrDefaultGeckolibData(VISUAL_SCALE, 1f);
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model),
				scale * this.scaleWidth * animatable.getScale(),
				scale * this.scaleHeight * animatable.getScale(),
				scale * this.scaleWidth * animatable.getScale());
	}

	public void geckoGlowPass(Identifier texture, Runnable draw) {
		// The earlier mask is restored in finally, so nested calls or an exception from draw leave
		// it as it was.
		Identifier previous = this.geckoGlowMask;
		try {
			this.geckoGlowMask = texture;
			draw.run();
		} finally {
			this.geckoGlowMask = previous;
		}
	}

	@Override
	public void submitRenderTasks(RenderPassInfo<LivingEntityRenderState> passInfo, OrderedSubmitNodeCollector collector,
			RenderType renderType) {
		// A glow pass takes priority and skips all normal geometry, but not for the missing-model
		// placeholder.
		if (this.geckoGlowMask != null && renderType != null && !passInfo.model().isMissingno()) {
			GlowMaskSupport.submit(passInfo, collector, renderType, this.geckoGlowMask, true);
			return;
		}
		EntityType<?> entityType = passInfo.renderState().entityType;
		// Visible, typed entities first try the animated world mesh, keyed by their registry id; a
		// true result means it handled the pass.
		if (entityType != null && renderType != null && !passInfo.renderState().isInvisible) {
			Identifier texture = getGeoModel().getTextureResource(passInfo.renderState());
			if (AnimatedWorldMesh.submit(passInfo, collector, renderType, texture, BuiltInRegistries.ENTITY_TYPE.getKey(entityType).toString()))
				return;
		}
		if (renderType != null && !passInfo.model().isMissingno()) {
			CubeGeometrySupport.submit(passInfo, collector, renderType);
		} else {
			super.submitRenderTasks(passInfo, collector, renderType);
		}
	}

	// ---- Wall-climbing pose ----

	private record SpiderWallPose(float x, float z, double offsetX, double offsetZ) {}

	/**
	 * Per-entity easing state. tick starts at MIN_VALUE so the first sample always computes a
	 * target, and the MIN_VALUE ticks make the three-tick grace checks fail until a real tick is
	 * recorded.
	 */
	private static final class SpiderWallBlend {
		int tick = Integer.MIN_VALUE;
		Direction wallFace;
		long lastActiveTick = Long.MIN_VALUE;
		long lastContactTick = Long.MIN_VALUE;
		SpiderWallPose lastWallTarget;
		SpiderWallPose previous = new SpiderWallPose(0, 0, 0, 0);
		SpiderWallPose current = previous;
	}

	/**
	 * Weak keys let an entity's blend be collected once the entity itself is no longer referenced.
	 */
	private final WeakHashMap<SpiderProwlerEntity, SpiderWallBlend> spiderWallBlends = new WeakHashMap<>();

	/**
	 * Computes the target at most once per entity tick, eases current 20% toward it, and returns
	 * previous blended to current by partial tick; returns null when there is no blend and the
	 * pose is inactive.
	 */
	private SpiderWallPose sampleSpiderWallPose(SpiderProwlerEntity animatable, float partialTick) {
		SpiderWallBlend blend = this.spiderWallBlends.get(animatable);
		if (blend == null) {
			if (!animatable.isSpiderWallPoseActive())
				return null;
			blend = new SpiderWallBlend();
			this.spiderWallBlends.put(animatable, blend);
		}

		int tick = animatable.tickCount;
		if (blend.tick != tick) {
			SpiderWallPose target = spiderWallTarget(animatable, blend);
			// Only the rotation parts decide removal: when both target and current are flat, the
			// entry is dropped and no pose is applied.
			if (target.x() == 0 && target.z() == 0 && blend.current.x() == 0 && blend.current.z() == 0) {
				this.spiderWallBlends.remove(animatable);
				return null;
			}

			blend.previous = blend.current;
			// From x 0 toward a target of 1, successive ticks give 0.2, 0.36, 0.488.
			blend.current = blendSpiderWall(blend.previous, target, 0.2f);
			// Snaps to the target once the summed rotation and offset differences fall under
			// 0.002, so easing settles instead of creeping forever.
			if (Math.abs(blend.current.x() - target.x()) + Math.abs(blend.current.z() - target.z()) < 0.002f &&
					Math.abs(blend.current.offsetX() - target.offsetX()) + Math.abs(blend.current.offsetZ() - target.offsetZ()) < 0.002) {
				blend.current = target;
			}
			blend.tick = tick;
		}

		return blendSpiderWall(blend.previous, blend.current, Mth.clamp(partialTick, 0, 1));
	}

	private static SpiderWallPose blendSpiderWall(SpiderWallPose previous, SpiderWallPose current, float alpha) {
		return new SpiderWallPose(
				Mth.lerp(alpha, previous.x(), current.x()),
				Mth.lerp(alpha, previous.z(), current.z()),
				Mth.lerp(alpha, previous.offsetX(), current.offsetX()),
				Mth.lerp(alpha, previous.offsetZ(), current.offsetZ()));
	}

	/**
	 * While the pose is active the tick is recorded. Once inactive, a target is still computed for
	 * up to three ticks, unless the entity is dead, riding, or its tick count has gone backwards.
	 */
	private SpiderWallPose spiderWallTarget(SpiderProwlerEntity animatable, SpiderWallBlend blend) {
		SpiderWallPose neutral = new SpiderWallPose(0, 0, 0, 0);
		long tick = animatable.tickCount;
		if (animatable.isSpiderWallPoseActive()) {
			blend.lastActiveTick = tick;
		} else if (!animatable.isAlive() || animatable.isPassenger() || tick < blend.lastActiveTick || blend.lastActiveTick < tick - 3L) {
			return neutral;
		}

		AABB box = animatable.getBoundingBox();
		Level level = animatable.level();
		// Probes half the box height downward; groundDrop is how far the box can fall before
		// colliding, as a negative number.
		double probe = box.getYsize() * 0.5;
		double groundDrop = Shapes.collide(Direction.Axis.Y, box,
				level.getBlockCollisions(animatable, box.expandTowards(0, -probe, 0)), -probe);
		// A near-zero probe or a box already resting on something below gives the neutral pose.
		if (probe <= 1.0E-6 || groundDrop >= -1.0E-6)
			return neutral;

		// Fraction of the probe that is free: height 1.0 gives a probe of 0.5, and a floor 0.2
		// below gives groundDrop -0.2 and blocked 0.4.
		float blocked = (float) Mth.clamp(-groundDrop / probe, 0.0, 1.0);
		Direction contactFace = animatable.syncedSpiderWallFace();
		// A synced face wins; otherwise a local search seeded with the last face runs, so contact
		// is null whenever a synced face exists.
		SpiderProwlerEntity.SpiderWallContact contact = contactFace == null ? animatable.findSpiderWallContact(blend.wallFace) : null;
		if (contactFace == null && contact == null) {
			// Without contact, the last target is reused for up to three ticks, rescaled to the
			// current height: last x 0.8 and blocked 0.4 give alpha 0.5, so x becomes 0.4.
			if (blend.lastWallTarget == null || tick < blend.lastContactTick || tick - blend.lastContactTick > 3L)
				return neutral;
			return blendSpiderWall(neutral, blend.lastWallTarget,
					Math.min(1f, blocked / Math.max(Math.abs(blend.lastWallTarget.x()) + Math.abs(blend.lastWallTarget.z()), 0.001f)));
		}

		blend.lastContactTick = tick;
		blend.wallFace = contactFace == null ? contact.direction() : contactFace;
		int sx = blend.wallFace.getStepX();
		int sz = blend.wallFace.getStepZ();
		// Distance from the entity's position to the side of its box facing the wall.
		double animatableToFace = sx > 0 ? box.maxX - animatable.getX()
				: sx < 0 ? animatable.getX() - box.minX
				: sz > 0 ? box.maxZ - animatable.getZ()
				: animatable.getZ() - box.minZ;
		// Only a locally found contact adds its gap; a synced face counts the box side as the
		// surface.
		double animatableToSurface = animatableToFace + (contact == null ? 0.0 : contact.gap());
		// An east face (sx 1) at distance 0.35, with a gap of 0.05 and blocked 1, gives the pose
		// (1, 0, 0.4, 0).
		blend.lastWallTarget = new SpiderWallPose(sx * blocked, sz * blocked,
				sx * animatableToSurface * blocked, sz * animatableToSurface * blocked);
		return blend.lastWallTarget;
	}

	private static void applySpiderWallPose(PoseStack poseStack, SpiderWallPose pose) {
		if (pose == null)
			return;
		// Shifts toward the wall, then rolls 90° about Z per unit of x and pitches -90° about X
		// per unit of z; x = 1 gives a full 90° roll.
		poseStack.translate(pose.offsetX(), 0.0, pose.offsetZ());
		poseStack.mulPose(Axis.ZP.rotationDegrees(90.0f * pose.x()));
		poseStack.mulPose(Axis.XP.rotationDegrees(-90.0f * pose.z()));
	}

	private static final DataTicket<SpiderWallPose> SPIDER_WALL_POSE = DataTicket.create(
			"lanvirel_spider_prowler_spider_wall_pose", SpiderWallPose.class);

	private void captureSpiderWallPose(SpiderProwlerEntity animatable, LivingEntityRenderState renderState, float partialTick) {
		SpiderWallPose pose = sampleSpiderWallPose(animatable, partialTick);
		if (pose != null)
			renderState.addGeckolibData(SPIDER_WALL_POSE, pose);
	}

	@Override
	public void preRenderPass(RenderPassInfo<LivingEntityRenderState> passInfo, SubmitNodeCollector collector) {
		super.preRenderPass(passInfo, collector);
		// Applied after super so it composes with the transforms super already pushed; a missing
		// pose makes this a no-op.
		applySpiderWallPose(passInfo.poseStack(), passInfo.renderState().getOrDefaultGeckolibData(SPIDER_WALL_POSE, null));
	}
}
