/*
 * Draws the spider goliath entity through GeckoLib with a per-entity visual scale, a visual body
 * yaw taken from the entity, and a tilt that leans the body onto walls it climbs. Scale and
 * texture handling follow the same pattern as the funnel renderer: the scale travels in
 * VISUAL_SCALE, and glow passes are wrapped by geckoGlowPass. captureDefaultRenderState samples a
 * wall pose once per frame and stores it under SPIDER_WALL_POSE. preRenderPass then turns that
 * pose into a translation and rotations on the pose stack. The wall pose is smoothed per entity in
 * a WeakHashMap. The smoothing advances once per game tick and is interpolated by partial tick
 * between those steps.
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

import net.lanvirel.entity.SpiderGoliathEntity;
import net.lanvirel.entity.layer.SpiderGoliathLayer;
import net.lanvirel.entity.model.SpiderGoliathModel;
import net.lanvirel.procedures.SpiderGoliathEntityVisualScaleProcedure;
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

public class SpiderGoliathRenderer extends GeoEntityRenderer<SpiderGoliathEntity, LivingEntityRenderState>
		implements GeckoRendererTextureSource, GeckoRendererBoundsSource {
	public static final DataTicket<Float> VISUAL_SCALE = DataTicket.create("lanvirel_spider_goliath_visual_scale",
			Float.class);
	private Identifier geckoGlowMask;

	public SpiderGoliathRenderer(EntityRendererProvider.Context context) {
		super(context, new SpiderGoliathModel());
		// A 1.5 radius casts a wide shadow under the goliath.
		this.shadowRadius = 1.5f;
		this.withRenderLayer(new SpiderGoliathLayer(this));
	}

	@Override
	public RenderType getRenderType(LivingEntityRenderState renderState, Identifier texture) {
		if (!renderState.isInvisible)
			return RenderTypes.entityCutout(texture);
		return super.getRenderType(renderState, texture);
	}

	public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, BoneSnapshots snapshots) {
		snapshots.ifPresent("hitbox", bone -> bone.skipRender(true).skipChildrenRender(true));
		snapshots.ifPresent("tag_name", bone -> bone.skipRender(true).skipChildrenRender(true));
		BonePoseSupport.apply(renderPassInfo.renderState(), snapshots);
	}

	@Override
	public void addRenderData(SpiderGoliathEntity animatable, Void relatedObject, LivingEntityRenderState renderState,
			float partialTick) {
		SpiderGoliathEntity entity = animatable;
		animatable.level();
		animatable.getX();
		animatable.getY();
		animatable.getZ();
		// The procedure's scale is multiplied by the preview scale before it is stored, and the
		// result drives both drawing and the bounds query.
		float scale = (float) SpiderGoliathEntityVisualScaleProcedure.execute(entity);
		renderState.addGeckolibData(VISUAL_SCALE, scale * animatable.geckoPreviewScale());
	}

	@Override
	public void scaleModelForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, float widthScale,
			float heightScale) {
		float scale = renderPassInfo.renderState().getOrDefaultGeckolibData(VISUAL_SCALE, 1f);
		super.scaleModelForRender(renderPassInfo, widthScale * scale, heightScale * scale);
	}

	protected float getDeathMaxRotation(GeoRenderState renderState) {
		return 0.0F;
	}

	@Override
	public String geckoRendererTexture(Entity raw, float partial) {
		if (raw instanceof SpiderGoliathEntity entity) {
			GeoRenderState state = createRenderState(entity, null);
			getGeoModel().addAdditionalStateData(entity, null, state);
			Identifier id = getGeoModel().getTextureResource(state);
			return id == null ? "default" : id.toString();
		}
		return "default";
	}

	private float ultimateVisualYaw(SpiderGoliathEntity entity, float partialTick, float vanillaYaw) {
		return entity.ultimateSampleVisualYaw(partialTick, vanillaYaw);
	}

	@Override
	public void captureDefaultRenderState(SpiderGoliathEntity entity, Void related, LivingEntityRenderState state,
			float partialTick) {
		// The parent runs first so the body yaw ticket exists before it is read below.
		super.captureDefaultRenderState(entity, related, state, partialTick);
		captureSpiderWallPose(entity, state, partialTick);
		// If no yaw ticket was set, the vanilla bodyRot is used instead. The entity's visual yaw
		// is then written to both places, so GeckoLib and vanilla readers see the same rotation.
		float original = state.getOrDefaultGeckolibData(DataTickets.ENTITY_BODY_YAW, state.bodyRot);
		float yaw = ultimateVisualYaw(entity, partialTick, original);
		state.addGeckolibData(DataTickets.ENTITY_BODY_YAW, yaw);
		state.bodyRot = yaw;
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		if (raw instanceof SpiderGoliathEntity entity) {
			GeoRenderState state = createRenderState(entity, null);
			getGeoModel().addAdditionalStateData(entity, null, state);
			BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(state));
			double scale = state.getOrDefaultGeckolibData(VISUAL_SCALE, 1f);
			return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model),
					scale * this.scaleWidth * entity.getScale(), scale * this.scaleHeight * entity.getScale(),
					scale * this.scaleWidth * entity.getScale());
		}
		return new double[3];
	}

	// Runs the draw with the given glow mask active, restoring the previous mask afterwards
	public void geckoGlowPass(Identifier texture, Runnable draw) {
		Identifier before = geckoGlowMask;
		try {
			geckoGlowMask = texture;
			draw.run();
		} finally {
			geckoGlowMask = before;
		}
	}

	@Override
	public void submitRenderTasks(RenderPassInfo<LivingEntityRenderState> pass, OrderedSubmitNodeCollector tasks,
			RenderType type) {
		if (geckoGlowMask != null && type != null && !pass.model().isMissingno()) {
			GlowMaskSupport.submit(pass, tasks, type, geckoGlowMask, true);
			return;
		}
		EntityType<?> entityType = pass.renderState().entityType;
		if (entityType != null && type != null && !pass.renderState().isInvisible) {
			Identifier texture = getGeoModel().getTextureResource(pass.renderState());
			if (AnimatedWorldMesh.submit(pass, tasks, type, texture,
					BuiltInRegistries.ENTITY_TYPE.getKey(entityType).toString()))
				return;
		}
		if (type != null && !pass.model().isMissingno()) {
			CubeGeometrySupport.submit(pass, tasks, type);
			return;
		}
		super.submitRenderTasks(pass, tasks, type);
	}

	/**
	 * Per-entity smoothing state. previous and current are the last two tick results, used for
	 * partial-tick interpolation. The face and tick fields let the tilt survive brief losses of
	 * wall contact.
	 */
	private static final class SpiderWallBlend {
		/**
		 * MIN_VALUE differs from any real tick count, so the first sample always advances the
		 * blend.
		 */
		int tick = Integer.MIN_VALUE;
		Direction wallFace;
		long lastActiveTick = Long.MIN_VALUE;
		long lastContactTick = Long.MIN_VALUE;
		SpiderWallPose lastWallTarget;
		/**
		 * Starts upright; sharing one record between previous and current is harmless because
		 * records here are never mutated.
		 */
		SpiderWallPose previous = new SpiderWallPose(0f, 0f, 0d, 0d);
		SpiderWallPose current = previous;
	}

	/**
	 * Weak keys let an entry go once its entity is no longer referenced elsewhere; entries are
	 * also removed as soon as the spider is fully upright.
	 */
	private final WeakHashMap<SpiderGoliathEntity, SpiderWallBlend> spiderWallBlends = new WeakHashMap<>();

	private SpiderWallPose sampleSpiderWallPose(SpiderGoliathEntity entity, float partial) {
		SpiderWallBlend blend = spiderWallBlends.get(entity);
		if (blend == null) {
			// An entry is created only when the wall pose is active, so idle spiders keep no state
			// and receive no pose.
			if (!entity.isSpiderWallPoseActive())
				return null;
			blend = new SpiderWallBlend();
			spiderWallBlends.put(entity, blend);
		}
		int tick = entity.tickCount;
		// The blend advances at most once per tick, moving current 20% of the way toward the
		// target: tilt 0 toward 1 gives 0.2, then 0.36, then 0.488.
		if (blend.tick != tick) {
			SpiderWallPose target = spiderWallTarget(entity, blend);
			// Once both target and current have zero tilt, the entry is dropped and no pose is
			// returned.
			if (target.x() == 0f && target.z() == 0f && blend.current.x() == 0f && blend.current.z() == 0f) {
				spiderWallBlends.remove(entity);
				return null;
			}
			blend.previous = blend.current;
			blend.current = blendSpiderWall(blend.previous, target, 0.20f);
			// The result snaps to the target once the summed tilt gap and the summed offset gap
			// are each under 0.002, so the blend ends exactly on the target.
			if (Math.abs(blend.current.x() - target.x()) + Math.abs(blend.current.z() - target.z()) < 0.002f
					&& Math.abs(blend.current.offsetX() - target.offsetX())
							+ Math.abs(blend.current.offsetZ() - target.offsetZ()) < 0.002d) {
				blend.current = target;
			}
			blend.tick = tick;
		}
		// Within a tick, the pose is interpolated between the last two tick results by the clamped
		// partial tick.
		return blendSpiderWall(blend.previous, blend.current, Mth.clamp(partial, 0.0f, 1.0f));
	}

	/**
	 * Each field is lerped on its own: weight 0 returns from, and weight 1 returns to.
	 */
	private static SpiderWallPose blendSpiderWall(SpiderWallPose from, SpiderWallPose to, float weight) {
		return new SpiderWallPose(Mth.lerp(weight, from.x(), to.x()),
				Mth.lerp(weight, from.z(), to.z()), Mth.lerp(weight, from.offsetX(), to.offsetX()),
				Mth.lerp(weight, from.offsetZ(), to.offsetZ()));
	}

	// Tilt toward the wall face the spider is climbing, scaled by how far the ground below has dropped away
	private SpiderWallPose spiderWallTarget(SpiderGoliathEntity entity, SpiderWallBlend blend) {
		SpiderWallPose upright = new SpiderWallPose(0f, 0f, 0d, 0d);
		long tick = entity.tickCount;
		// While active, each tick refreshes lastActiveTick. Once inactive, the tilt is kept for
		// three more ticks unless the spider is dead or riding. The tick < lastActiveTick check
		// also returns upright when tickCount has gone backwards. With last activity at tick 100,
		// tick 103 still tilts and tick 104 is upright.
		if (entity.isSpiderWallPoseActive())
			blend.lastActiveTick = tick;
		else if (!entity.isAlive() || entity.isPassenger() || tick < blend.lastActiveTick
				|| blend.lastActiveTick < tick - 3L)
			return upright;
		AABB box = entity.getBoundingBox();
		Level level = entity.level();
		double clearance = box.getYsize() * 0.5d;
		// Probes downward by half the box height; collide returns the movement allowed, from 0
		// when ground sits directly below down to -clearance when nothing is hit.
		double down = Shapes.collide(Direction.Axis.Y, box,
				level.getBlockCollisions(entity, box.expandTowards(0.0d, -clearance, 0.0d)), -clearance);
		if (clearance <= 1.0E-6d || down >= -1.0E-6d)
			return upright;
		// Tilt is the share of the probe that is free: a box height of 2 gives clearance 1, so
		// down -0.5 gives tilt 0.5, and a clear drop gives 1.
		float tilt = (float) Mth.clamp(-down / clearance, 0.0d, 1.0d);
		Direction face = entity.syncedSpiderWallFace();
		// A synced face is preferred; only when none is synced does the renderer search for
		// contact itself, passing the last known face as a hint.
		SpiderGoliathEntity.SpiderWallContact contact = face == null ? entity.findSpiderWallContact(blend.wallFace) : null;
		if (face == null && contact == null) {
			// With no wall found, the last target is reused for up to three ticks after the last
			// contact, rescaled to the current tilt. A last x of 0.8 with a tilt of 0.4 gives
			// weight 0.5 and x 0.4; the weight is capped at 1.
			if (blend.lastWallTarget != null && tick >= blend.lastContactTick
					&& tick - blend.lastContactTick <= 3L)
				return blendSpiderWall(upright, blend.lastWallTarget, Math.min(1.0f,
						tilt / Math.max(Math.abs(blend.lastWallTarget.x()) + Math.abs(blend.lastWallTarget.z()), 0.001f)));
			return upright;
		}
		blend.lastContactTick = tick;
		blend.wallFace = face == null ? contact.direction() : face;
		int x = blend.wallFace.getStepX();
		int z = blend.wallFace.getStepZ();
		// Distance from the entity's position to the box side facing the wall: for an east face
		// (step x of 1) it is maxX minus getX.
		double edge = x > 0 ? box.maxX - entity.getX()
				: x < 0 ? entity.getX() - box.minX : z > 0 ? box.maxZ - entity.getZ() : entity.getZ() - box.minZ;
		// The contact gap is added only for locally found contact, because a synced face carries
		// no gap.
		double distance = edge + (contact == null ? 0.0d : contact.gap());
		// Tilt lies along the face's axis and the shift scales with it: face step x of 1, tilt 1
		// and edge 1.5 give a pose of (1, 0, 1.5, 0).
		blend.lastWallTarget = new SpiderWallPose(x * tilt, z * tilt, x * distance * tilt, z * distance * tilt);
		return blend.lastWallTarget;
	}

	private static void applySpiderWallPose(PoseStack stack, SpiderWallPose wall) {
		if (wall == null)
			return;
		// The translation comes before the rotations, so the body pivots around the shifted point
		// next to the wall. A full tilt on x rolls 90 degrees about Z, and a full tilt on z
		// pitches -90 degrees about X.
		stack.translate(wall.offsetX(), 0.0d, wall.offsetZ());
		stack.mulPose(Axis.ZP.rotationDegrees(90f * wall.x()));
		stack.mulPose(Axis.XP.rotationDegrees(-90f * wall.z()));
	}

	/**
	 * Carries the sampled wall pose from captureDefaultRenderState to preRenderPass.
	 */
	private static final DataTicket<SpiderWallPose> SPIDER_WALL_POSE = DataTicket
			.create("lanvirel_spider_goliath_spider_wall_pose", SpiderWallPose.class);

	private void captureSpiderWallPose(SpiderGoliathEntity entity, LivingEntityRenderState state, float partial) {
		SpiderWallPose wall = sampleSpiderWallPose(entity, partial);
		// Nothing is stored for upright spiders, so preRenderPass reads null and leaves the pose
		// stack unchanged.
		if (wall != null)
			state.addGeckolibData(SPIDER_WALL_POSE, wall);
	}

	@Override
	public void preRenderPass(RenderPassInfo<LivingEntityRenderState> pass,
			SubmitNodeCollector tasks) {
		// The parent's pass setup runs first, and the wall transform is applied to the pose stack
		// after it.
		super.preRenderPass(pass, tasks);
		applySpiderWallPose(pass.poseStack(),
				pass.renderState().getOrDefaultGeckolibData(SPIDER_WALL_POSE, (SpiderWallPose) null));
	}

	/**
	 * x and z are signed tilt fractions from -1 to 1 along the wall axis; the offsets are shifts
	 * in blocks applied before rotating.
	 */
	private record SpiderWallPose(float x, float z, double offsetX, double offsetZ) {
	}
}
