/*
 * Draws TamedTarantulaEntity through GeckoLib with the same visible-cutout, hidden-marker-bone,
 * VISUAL_SCALE and multi-path submit behaviour, plus a smoothed tilt for wall climbing.
 * captureDefaultRenderState samples a wall pose for each frame and replaces the body yaw with the
 * entity's own visual yaw. The pose travels in the render state under SPIDER_WALL_POSE, and
 * preRenderPass turns it into a translation and two rotations. spiderWallTarget computes the
 * target once per entity tick, and sampleSpiderWallPose eases toward it and interpolates by
 * partial tick. That smoothing state lives in a WeakHashMap keyed by entity and is dropped once
 * both target and current pose are upright.
 */
package net.lanvirel.client.renderer;

import com.geckolib.constant.DataTickets;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.WeakHashMap;

import net.lanvirel.entity.TamedTarantulaEntity;
import net.lanvirel.entity.layer.TamedTarantulaLayer;
import net.lanvirel.entity.model.TamedTarantulaModel;
import net.lanvirel.procedures.TamedTarantulaScaleProcedure;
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

public class TamedTarantulaRenderer extends GeoEntityRenderer<TamedTarantulaEntity, LivingEntityRenderState>
		implements GeckoRendererTextureSource, GeckoRendererBoundsSource {
	/**
	 * Carries the procedure-derived scale from addRenderData to scaleModelForRender and the bounds
	 * query.
	 */
	public static final DataTicket<Float> VISUAL_SCALE = DataTicket.create("lanvirel_tamed_tarantula_visual_scale", Float.class);
	private Identifier geckoGlowMask;

	/**
	 * x and z are signed tilt fractions in [-1, 1] along the wall face's X and Z step, later
	 * scaled to rotations of up to 90 degrees. The offsets are block distances that shift the
	 * model toward the wall.
	 */
	private record SpiderWallPose(float x, float z, double offsetX, double offsetZ) {
	}

	// Per-entity smoothing state for the wall-climbing tilt
	private static final class SpiderWallBlend {
		/**
		 * MIN_VALUE means no tick has been sampled yet, so the first call always computes a
		 * target.
		 */
		int tick = Integer.MIN_VALUE;
		Direction wallFace;
		/**
		 * With the MIN_VALUE start, the "more than 3 ticks ago" test in spiderWallTarget is true
		 * until the pose is first active.
		 */
		long lastActiveTick = Long.MIN_VALUE;
		long lastContactTick = Long.MIN_VALUE;
		/**
		 * The last non-upright target, reused for up to 3 ticks when wall contact is briefly lost.
		 */
		SpiderWallPose lastWallTarget;
		/**
		 * previous and current hold the poses of the last two sampled ticks, and partial tick
		 * interpolates between them.
		 */
		SpiderWallPose previous = new SpiderWallPose(0f, 0f, 0.0, 0.0);
		SpiderWallPose current = previous;
	}

	/**
	 * Weak keys let entries for entities that are no longer referenced be collected without
	 * explicit removal.
	 */
	private final WeakHashMap<TamedTarantulaEntity, SpiderWallBlend> spiderWallBlends = new WeakHashMap<>();

	public TamedTarantulaRenderer(EntityRendererProvider.Context context) {
		super(context, new TamedTarantulaModel());
		this.shadowRadius = 1.3f;
		withRenderLayer(new TamedTarantulaLayer(this));
	}

	@Override
	public RenderType getRenderType(LivingEntityRenderState renderstate, Identifier texture) {
		if (!renderstate.isInvisible) {
			return RenderTypes.entityCutout(texture);
		}
		return super.getRenderType(renderstate, texture);
	}

	public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo,
			BoneSnapshots snapshots) {
		snapshots.ifPresent("hitbox", snapshot -> snapshot.skipRender(true).skipChildrenRender(true));
		snapshots.ifPresent("tag_name", snapshot -> snapshot.skipRender(true).skipChildrenRender(true));
		BonePoseSupport.apply(renderPassInfo.renderState(), snapshots);
	}

	@Override
	public void addRenderData(TamedTarantulaEntity animatable, Void relatedObject, LivingEntityRenderState renderState, float partialTick) {
		TamedTarantulaEntity entity = animatable;
		Level world = animatable.level();
		double x = animatable.getX();
		double y = animatable.getY();
		double z = animatable.getZ();
		// The scale comes from the procedure and is multiplied by the preview scale; for example,
		// 1.5 with a preview scale of 1 stores 1.5.
		float size = (float) TamedTarantulaScaleProcedure.execute(entity);
		renderState.addGeckolibData(VISUAL_SCALE, size * animatable.geckoPreviewScale());
	}

	@Override
	public void scaleModelForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, float widthScale, float heightScale) {
		float scale = renderPassInfo.renderState().getOrDefaultGeckolibData(VISUAL_SCALE, 1f);
		super.scaleModelForRender(renderPassInfo, widthScale * scale, heightScale * scale);
	}

	protected float getDeathMaxRotation(GeoRenderState renderState) {
		return 0.0F;
	}

	@Override
	public String geckoRendererTexture(Entity entity, float partialTick) {
		if (!(entity instanceof TamedTarantulaEntity animatable))
			return "default";
		var state = createRenderState(animatable, null);
		getGeoModel().addAdditionalStateData(animatable, null, state);
		var texture = getGeoModel().getTextureResource(state);
		return texture == null ? "default" : texture.toString();
	}

	private float ultimateVisualYaw(TamedTarantulaEntity entity, float partialTick, float vanillaYaw) {
		return entity.ultimateSampleVisualYaw(partialTick, vanillaYaw);
	}

	@Override
	public void captureDefaultRenderState(TamedTarantulaEntity entity, Void related, LivingEntityRenderState state, float partialTick) {
		// The default capture runs first so the wall pose and the yaw override build on a filled
		// state.
		super.captureDefaultRenderState(entity, related, state, partialTick);
		captureSpiderWallPose(entity, state, partialTick);
		// Starts from any body yaw GeckoLib already stored, else bodyRot, and writes the result to
		// both so the two never disagree.
		float yaw = ultimateVisualYaw(entity, partialTick, state.getOrDefaultGeckolibData(DataTickets.ENTITY_BODY_YAW, state.bodyRot));
		state.addGeckolibData(DataTickets.ENTITY_BODY_YAW, yaw);
		state.bodyRot = yaw;
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity entity) {
		if (!(entity instanceof TamedTarantulaEntity animatable))
			return new double[3];
		var state = createRenderState(animatable, null);
		getGeoModel().addAdditionalStateData(animatable, null, state);
		var bakedModel = getGeoModel().getBakedModel(getGeoModel().getModelResource(state));
		var visualScale = (double) state.getOrDefaultGeckolibData(VISUAL_SCALE, 1f);
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(bakedModel),
				visualScale * scaleWidth * animatable.getScale(),
				visualScale * scaleHeight * animatable.getScale(),
				visualScale * scaleWidth * animatable.getScale());
	}

	// Runs the pass with the given glow mask active, restoring the previous mask afterwards
	public void geckoGlowPass(Identifier lightMapTexture, Runnable pass) {
		Identifier previous = geckoGlowMask;
		try {
			geckoGlowMask = lightMapTexture;
			pass.run();
		} finally {
			geckoGlowMask = previous;
		}
	}

	@Override
	public void submitRenderTasks(RenderPassInfo<LivingEntityRenderState> renderPassInfo,
			OrderedSubmitNodeCollector nodeCollector, RenderType renderType) {
		if (geckoGlowMask != null && renderType != null && !renderPassInfo.model().isMissingno()) {
			GlowMaskSupport.submit(renderPassInfo, nodeCollector, renderType, geckoGlowMask, true);
			return;
		}
		EntityType<?> entityType = renderPassInfo.renderState().entityType;
		if (entityType != null && renderType != null && !renderPassInfo.renderState().isInvisible) {
			Identifier texture = getGeoModel().getTextureResource(renderPassInfo.renderState());
			if (AnimatedWorldMesh.submit(renderPassInfo, nodeCollector, renderType, texture, BuiltInRegistries.ENTITY_TYPE.getKey(entityType).toString()))
				return;
		}
		if (renderType != null && !renderPassInfo.model().isMissingno()) {
			CubeGeometrySupport.submit(renderPassInfo, nodeCollector, renderType);
			return;
		}
		super.submitRenderTasks(renderPassInfo, nodeCollector, renderType);
	}

	private SpiderWallPose sampleSpiderWallPose(TamedTarantulaEntity entity, float partial) {
		SpiderWallBlend blend = spiderWallBlends.get(entity);
		// Without an entry, one is created only while the wall pose is active; otherwise null
		// means no pose is stored and no transform is applied.
		if (blend == null) {
			if (!entity.isSpiderWallPoseActive())
				return null;
			blend = new SpiderWallBlend();
			spiderWallBlends.put(entity, blend);
		}
		int tick = entity.tickCount;
		// The target and easing advance only once per entity tick, so the easing speed does not
		// depend on frame rate.
		if (blend.tick != tick) {
			SpiderWallPose target = spiderWallTarget(entity, blend);
			// Fully upright and settled, so the entry is dropped and later calls return null until
			// the pose becomes active again.
			if (target.x() == 0f && target.z() == 0f && blend.current.x() == 0f && blend.current.z() == 0f) {
				spiderWallBlends.remove(entity);
				return null;
			}
			blend.previous = blend.current;
			// Covers 20% of the remaining gap each tick; easing from 0 toward 1 gives 0.2, 0.36
			// and 0.488 over three ticks.
			blend.current = blendSpiderWall(blend.previous, target, 0.2f);
			// Snap to the target once close enough
			if (Math.abs(blend.current.x() - target.x()) + Math.abs(blend.current.z() - target.z()) < 0.002f
					&& Math.abs(blend.current.offsetX() - target.offsetX()) + Math.abs(blend.current.offsetZ() - target.offsetZ())
							< 0.002)
				blend.current = target;
			blend.tick = tick;
		}
		// Clamping keeps the result between the two tick poses even if partial falls outside [0,
		// 1].
		return blendSpiderWall(blend.previous, blend.current, Mth.clamp(partial, 0f, 1f));
	}

	private static SpiderWallPose blendSpiderWall(SpiderWallPose from, SpiderWallPose to, float weight) {
		// Each component is a linear mix; weight 0 returns from and weight 1 returns to.
		return new SpiderWallPose(Mth.lerp(weight, from.x(), to.x()), Mth.lerp(weight, from.z(), to.z()),
				Mth.lerp(weight, from.offsetX(), to.offsetX()), Mth.lerp(weight, from.offsetZ(), to.offsetZ()));
	}

	// Tilt and offset toward the wall being climbed, or upright when not on a wall
	private SpiderWallPose spiderWallTarget(TamedTarantulaEntity entity, SpiderWallBlend blend) {
		SpiderWallPose upright = new SpiderWallPose(0f, 0f, 0.0, 0.0);
		long tick = entity.tickCount;
		// While active, the tick is recorded. Otherwise the tilt lingers for up to 3 ticks, unless
		// the entity is dead or riding or tickCount has gone backwards.
		if (entity.isSpiderWallPoseActive())
			blend.lastActiveTick = tick;
		else if (!entity.isAlive() || entity.isPassenger() || tick < blend.lastActiveTick || blend.lastActiveTick < tick - 3L)
			return upright;
		AABB box = entity.getBoundingBox();
		Level level = entity.level();
		double clearance = box.getYsize() * 0.5;
		// Probes downward by half the box height, and down is the allowed (negative) movement
		// before hitting blocks.
		double down = Shapes.collide(Direction.Axis.Y, box, level.getBlockCollisions(entity, box.expandTowards(0.0, -clearance, 0.0)), -clearance);
		// Standing on ground gives down near 0, so the pose stays upright; the clearance guard
		// also avoids dividing by zero.
		if (clearance <= 1e-6 || down >= -1e-6)
			return upright;
		// Tilt is the free fraction of that probe; with a box 1 tall (clearance 0.5) and a block
		// 0.25 below, tilt is 0.5, and nothing below gives 1.
		float tilt = (float) Mth.clamp(-down / clearance, 0.0, 1.0);
		Direction face = entity.syncedSpiderWallFace();
		// The synced face wins; only without it is a contact searched, seeded with the last wall
		// face.
		TamedTarantulaEntity.SpiderWallContact contact = face == null ? entity.findSpiderWallContact(blend.wallFace) : null;
		if (face == null && contact == null) {
			// With no face or contact, the last target is reused for up to 3 ticks, rescaled so
			// its |x|+|z| equals the current tilt and capped at full. For example, a last x of 1
			// with a tilt of 0.5 yields 0.5.
			if (blend.lastWallTarget == null || tick < blend.lastContactTick || tick - blend.lastContactTick > 3L)
				return upright;
			return blendSpiderWall(upright, blend.lastWallTarget,
					Math.min(1f, tilt / Math.max(Math.abs(blend.lastWallTarget.x()) + Math.abs(blend.lastWallTarget.z()), 0.001f)));
		}
		blend.lastContactTick = tick;
		blend.wallFace = face == null ? contact.direction() : face;
		int x = blend.wallFace.getStepX();
		int z = blend.wallFace.getStepZ();
		// Distance from the entity centre to the box side facing the wall; a +X face uses maxX -
		// x. Vertical faces take the last branch, but their zero steps make the pose all zeros.
		double edge = x > 0 ? box.maxX - entity.getX() : x < 0 ? entity.getX() - box.minX
				: z > 0 ? box.maxZ - entity.getZ() : entity.getZ() - box.minZ;
		// Only a searched contact adds its gap; a synced face uses the box edge alone.
		double distance = edge + (contact == null ? 0.0 : contact.gap());
		// Cached for the contact-loss fallback. With face stepX 1, a half width of 0.7, a gap of
		// 0.1 and a tilt of 1, this gives (1, 0, 0.8, 0).
		return blend.lastWallTarget = new SpiderWallPose(x * tilt, z * tilt, x * distance * tilt, z * distance * tilt);
	}

	private static void applySpiderWallPose(PoseStack stack, SpiderWallPose wall) {
		if (wall == null)
			return;
		// The shift toward the wall comes before the rotations, so the model turns about the
		// shifted origin; x = 1 gives a 90-degree roll about Z.
		stack.translate(wall.offsetX(), 0.0, wall.offsetZ());
		stack.mulPose(Axis.ZP.rotationDegrees(90f * wall.x()));
		stack.mulPose(Axis.XP.rotationDegrees(-90f * wall.z()));
	}

	private static final DataTicket<SpiderWallPose> SPIDER_WALL_POSE = DataTicket.create(
			"lanvirel_tamed_tarantula_spider_wall_pose", SpiderWallPose.class);

	private void captureSpiderWallPose(TamedTarantulaEntity entity, LivingEntityRenderState state, float partial) {
		SpiderWallPose wall = sampleSpiderWallPose(entity, partial);
		// Stored only when non-null; preRenderPass reads it with a null default, so no pose means
		// no transform.
		if (wall != null)
			state.addGeckolibData(SPIDER_WALL_POSE, wall);
	}

	@Override
	public void preRenderPass(RenderPassInfo<LivingEntityRenderState> renderPassInfo, SubmitNodeCollector nodeCollector) {
		// The wall transform is pushed after the superclass pre-pass setup, so it applies on top
		// of that setup for this pass.
		super.preRenderPass(renderPassInfo, nodeCollector);
		applySpiderWallPose(renderPassInfo.poseStack(),
				renderPassInfo.renderState().getOrDefaultGeckolibData(SPIDER_WALL_POSE, (SpiderWallPose) null));
	}
}
