/*
 * Draws the scorpion striker with GeckoLib. It uses a cutout render type, hides the "hitbox" and
 * "tag_name" bones and scales the model by a VISUAL_SCALE value the entity supplies. When
 * capturing state it swaps in the entity's own sampled body yaw and computes a smoothed
 * wall-climbing pose. That pose tilts the model by up to a quarter turn towards a wall and shifts
 * it sideways. A per-entity blend kept in a weak map steps the pose 20% towards its target each
 * game tick and interpolates between ticks. preRenderPass applies the pose to the pose stack.
 * Texture, bounds and submission routing match the shadow clone renderer.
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

import net.lanvirel.entity.ScorpionStrikerEntity;
import net.lanvirel.entity.model.ScorpionStrikerModel;
import net.lanvirel.procedures.VisualScaleStrikerProcedure;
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

public class ScorpionStrikerRenderer extends GeoEntityRenderer<ScorpionStrikerEntity, LivingEntityRenderState>
		implements GeckoRendererTextureSource, GeckoRendererBoundsSource {
	/**
	 * Written by addRenderData and read by scaleModelForRender and geckoRendererDefaultBounds;
	 * when absent it defaults to 1.0.
	 */
	public static final DataTicket<Float> VISUAL_SCALE = DataTicket.create("lanvirel_scorpion_striker_visual_scale", Float.class);
	/**
	 * Non-null only during geckoGlowPass; it switches submitRenderTasks to glow-mask submission.
	 */
	private Identifier geckoGlowMask;

	public ScorpionStrikerRenderer(EntityRendererProvider.Context context) {
		super(context, new ScorpionStrikerModel());
		this.shadowRadius = 0.6f;
	}

	@Override
	public RenderType getRenderType(LivingEntityRenderState renderState, Identifier texture) {
		if (!renderState.isInvisible)
			return RenderTypes.entityCutout(texture);
		return super.getRenderType(renderState, texture);
	}

	public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, BoneSnapshots snapshots) {
		snapshots.ifPresent("hitbox", snapshot -> snapshot.skipRender(true).skipChildrenRender(true));
		snapshots.ifPresent("tag_name", snapshot -> snapshot.skipRender(true).skipChildrenRender(true));
		BonePoseSupport.apply(renderPassInfo.renderState(), snapshots);
	}

	@Override
	public void addRenderData(ScorpionStrikerEntity animatable, Void relatedObject, LivingEntityRenderState renderState, float partialTick) {
		ScorpionStrikerEntity entity = animatable;
		Level world = animatable.level();
		double x = animatable.getX();
		double y = animatable.getY();
		double z = animatable.getZ();
		// Unlike the clone renderer, this procedure receives the entity itself; the preview scale
		// multiplies its result.
		float scale = (float) VisualScaleStrikerProcedure.execute(entity);
		renderState.addGeckolibData(VISUAL_SCALE, scale * animatable.geckoPreviewScale());
	}

	@Override
	public void scaleModelForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, float widthScale, float heightScale) {
		float scale = renderPassInfo.renderState().getOrDefaultGeckolibData(VISUAL_SCALE, 1.0F);
		super.scaleModelForRender(renderPassInfo, widthScale * scale, heightScale * scale);
	}

	@Override
	public String geckoRendererTexture(Entity raw, float partialTicks) {
		if (raw instanceof ScorpionStrikerEntity entity) {
			GeoRenderState state = createRenderState(entity, null);
			getGeoModel().addAdditionalStateData(entity, null, state);
			Identifier id = getGeoModel().getTextureResource(state);
			return id == null ? "default" : id.toString();
		}
		return "default";
	}

	/**
	 * The entity computes the final yaw and gets the yaw GeckoLib captured as its starting value.
	 */
	private float ultimateVisualYaw(ScorpionStrikerEntity entity, float partialTick, float vanillaYaw) {
		return entity.ultimateSampleVisualYaw(partialTick, vanillaYaw);
	}

	@Override
	public void captureDefaultRenderState(ScorpionStrikerEntity entity, Void related, LivingEntityRenderState state, float partialTick) {
		// Super must run first because it fills bodyRot and ENTITY_BODY_YAW, which the yaw
		// override below reads and replaces.
		super.captureDefaultRenderState(entity, related, state, partialTick);
		captureSpiderWallPose(entity, state, partialTick);
		float yaw = ultimateVisualYaw(entity, partialTick, state.getOrDefaultGeckolibData(DataTickets.ENTITY_BODY_YAW, state.bodyRot));
		// The yaw goes into both the GeckoLib ticket and vanilla bodyRot so both rotation paths
		// use the same value.
		state.addGeckolibData(DataTickets.ENTITY_BODY_YAW, yaw);
		state.bodyRot = yaw;
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		if (raw instanceof ScorpionStrikerEntity entity) {
			GeoRenderState state = createRenderState(entity, null);
			getGeoModel().addAdditionalStateData(entity, null, state);
			var model = getGeoModel().getBakedModel(getGeoModel().getModelResource(state));
			double scale = state.getOrDefaultGeckolibData(VISUAL_SCALE, 1.0F);
			return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale * this.scaleWidth * entity.getScale(),
					scale * this.scaleHeight * entity.getScale(), scale * this.scaleWidth * entity.getScale());
		}
		return new double[3];
	}

	// Temporarily routes rendering through the glow mask texture while draw runs
	public void geckoGlowPass(Identifier texture, Runnable draw) {
		Identifier before = this.geckoGlowMask;
		try {
			this.geckoGlowMask = texture;
			draw.run();
		} finally {
			this.geckoGlowMask = before;
		}
	}

	@Override
	public void submitRenderTasks(RenderPassInfo<LivingEntityRenderState> pass, OrderedSubmitNodeCollector tasks, RenderType renderType) {
		if (this.geckoGlowMask != null && renderType != null && !pass.model().isMissingno()) {
			GlowMaskSupport.submit(pass, tasks, renderType, this.geckoGlowMask, true);
			return;
		}
		EntityType<?> entityType = pass.renderState().entityType;
		if (entityType != null && renderType != null && !pass.renderState().isInvisible) {
			Identifier texture = getGeoModel().getTextureResource(pass.renderState());
			if (AnimatedWorldMesh.submit(pass, tasks, renderType, texture, BuiltInRegistries.ENTITY_TYPE.getKey(entityType).toString())) {
				return;
			}
		}
		if (renderType != null && !pass.model().isMissingno()) {
			CubeGeometrySupport.submit(pass, tasks, renderType);
			return;
		}
		super.submitRenderTasks(pass, tasks, renderType);
	}

	// Wall tilt (x/z as fractions of a quarter turn) and the sideways shift towards the wall
	private record SpiderWallPose(float x, float z, double offsetX, double offsetZ) {
	}

	// Per-entity smoothing state for the wall pose
	private static final class SpiderWallBlend {
		/**
		 * Matches no real tickCount, so the first sample always computes a target.
		 */
		int tick = Integer.MIN_VALUE;
		Direction wallFace;
		/**
		 * Long.MIN_VALUE means never active, which makes the three-tick grace check in
		 * spiderWallTarget fail straight away.
		 */
		long lastActiveTick = Long.MIN_VALUE;
		long lastContactTick = Long.MIN_VALUE;
		/**
		 * Last pose computed while touching a wall; it is reused for up to three ticks after
		 * contact is lost.
		 */
		SpiderWallPose lastWallTarget;
		SpiderWallPose previous = new SpiderWallPose(0, 0, 0, 0);
		/**
		 * Both poses start upright and share one instance until the first update replaces current.
		 */
		SpiderWallPose current = this.previous;
	}

	/**
	 * Weak keys let entries go when an entity is no longer referenced; sampleSpiderWallPose also
	 * removes entries once the pose settles upright.
	 */
	private final WeakHashMap<ScorpionStrikerEntity, SpiderWallBlend> spiderWallBlends = new WeakHashMap<>();

	/**
	 * Returns null when no entry exists and the wall pose is inactive, which means no wall
	 * transform. Otherwise it moves current 20% towards the target once per game tick and
	 * interpolates previous→current by partial tick. Example: previous x 0, target 1 gives current
	 * 0.2, and partial 0.5 then gives 0.1.
	 */
	private SpiderWallPose sampleSpiderWallPose(ScorpionStrikerEntity entity, float partial) {
		SpiderWallBlend blend = this.spiderWallBlends.get(entity);
		if (blend == null) {
			if (!entity.isSpiderWallPoseActive())
				return null;
			blend = new SpiderWallBlend();
			this.spiderWallBlends.put(entity, blend);
		}
		int tick = entity.tickCount;
		if (blend.tick != tick) {
			SpiderWallPose target = spiderWallTarget(entity, blend);
			// Only the tilt components are checked here before the entry is dropped.
			if (target.x() == 0 && target.z() == 0 && blend.current.x() == 0 && blend.current.z() == 0) {
				this.spiderWallBlends.remove(entity);
				return null;
			}
			blend.previous = blend.current;
			// Each tick closes 20% of the remaining gap, so the gap shrinks as 0.8ⁿ and would
			// never reach zero; the snap below ends this.
			blend.current = blendSpiderWall(blend.previous, target, 0.2f);
			// Snap to the target once the remaining difference is negligible
			if (Math.abs(blend.current.x() - target.x()) + Math.abs(blend.current.z() - target.z()) < 0.002f
					&& Math.abs(blend.current.offsetX() - target.offsetX()) + Math.abs(blend.current.offsetZ() - target.offsetZ()) < 0.002)
				blend.current = target;
			blend.tick = tick;
		}
		// The partial tick is clamped to [0, 1] so the pose never leaves the previous→current
		// range.
		return blendSpiderWall(blend.previous, blend.current, Mth.clamp(partial, 0.0f, 1.0f));
	}

	private static SpiderWallPose blendSpiderWall(SpiderWallPose from, SpiderWallPose to, float weight) {
		return new SpiderWallPose(Mth.lerp(weight, from.x(), to.x()), Mth.lerp(weight, from.z(), to.z()),
				Mth.lerp(weight, from.offsetX(), to.offsetX()), Mth.lerp(weight, from.offsetZ(), to.offsetZ()));
	}

	// Tilt grows with how much floor is missing below the entity; it leans towards the touched wall
	private SpiderWallPose spiderWallTarget(ScorpionStrikerEntity entity, SpiderWallBlend blend) {
		// While the entity reports an active pose the tick is recorded. Afterwards the pose
		// lingers for at most three ticks, unless the entity is dead or riding or tickCount went
		// back.
		SpiderWallPose upright = new SpiderWallPose(0, 0, 0, 0);
		long tick = entity.tickCount;
		if (entity.isSpiderWallPoseActive())
			blend.lastActiveTick = tick;
		else if (!entity.isAlive() || entity.isPassenger() || tick < blend.lastActiveTick
				|| blend.lastActiveTick < tick - 3L)
			return upright;
		AABB box = entity.getBoundingBox();
		Level level = entity.level();
		// Probes downward half the box height; Shapes.collide returns how far the box can move,
		// between -clearance and 0.
		double clearance = box.getYsize() * 0.5;
		double down = Shapes.collide(Direction.Axis.Y, box,
				level.getBlockCollisions(entity, box.expandTowards(0, -clearance, 0)), -clearance);
		// Free movement of almost zero means floor sits directly below, so the pose stays upright.
		if (clearance <= 1.0e-6 || down >= -1.0e-6)
			return upright;
		// Fraction of the probe that is free: a box 1 tall probes 0.5, floor 0.25 below gives down
		// -0.25 and tilt 0.5.
		float tilt = (float) Mth.clamp(-down / clearance, 0.0, 1.0);
		Direction face = entity.syncedSpiderWallFace();
		// A contact search runs only when the entity has no synced face; the last known face goes
		// in as its argument.
		ScorpionStrikerEntity.SpiderWallContact contact = face == null ? entity.findSpiderWallContact(blend.wallFace) : null;
		if (face == null && contact == null) {
			// Briefly keep the last wall target when contact is lost
			if (blend.lastWallTarget != null && tick >= blend.lastContactTick && tick - blend.lastContactTick <= 3L)
				return blendSpiderWall(upright, blend.lastWallTarget,
						Math.min(1.0f, tilt / Math.max(Math.abs(blend.lastWallTarget.x()) + Math.abs(blend.lastWallTarget.z()), 0.001f)));
			return upright;
		}
		blend.lastContactTick = tick;
		blend.wallFace = face == null ? contact.direction() : face;
		int x = blend.wallFace.getStepX();
		int z = blend.wallFace.getStepZ();
		// Distance from the entity's centre to the box side facing the wall; the contact gap is
		// added only when the face came from a search.
		double edge = x > 0 ? box.maxX - entity.getX() : x < 0 ? entity.getX() - box.minX
				: z > 0 ? box.maxZ - entity.getZ() : entity.getZ() - box.minZ;
		double distance = edge + (contact == null ? 0.0 : contact.gap());
		// Signs follow the wall's step direction. An east wall (stepX 1) with half-width 0.3, gap
		// 0.1 and tilt 1 gives x 1 and offsetX 0.4.
		blend.lastWallTarget = new SpiderWallPose(x * tilt, z * tilt, x * distance * tilt, z * distance * tilt);
		return blend.lastWallTarget;
	}

	private static void applySpiderWallPose(PoseStack stack, SpiderWallPose wall) {
		if (wall == null)
			return;
		// The shift comes before the rotations, so it moves along world-aligned axes rather than
		// the tilted ones.
		stack.translate(wall.offsetX(), 0.0, wall.offsetZ());
		// A tilt of 1 is a full 90° turn; x turns about Z and z turns about X in the opposite
		// sense.
		stack.mulPose(Axis.ZP.rotationDegrees(90.0f * wall.x()));
		stack.mulPose(Axis.XP.rotationDegrees(-90.0f * wall.z()));
	}

	private static final DataTicket<SpiderWallPose> SPIDER_WALL_POSE = DataTicket.create(
			"lanvirel_scorpion_striker_spider_wall_pose", SpiderWallPose.class);

	private void captureSpiderWallPose(ScorpionStrikerEntity entity, LivingEntityRenderState state, float partial) {
		SpiderWallPose wall = sampleSpiderWallPose(entity, partial);
		// Nothing is stored for a null pose, and preRenderPass then reads its null default and
		// leaves the stack as it is.
		if (wall != null)
			state.addGeckolibData(SPIDER_WALL_POSE, wall);
	}

	@Override
	public void preRenderPass(RenderPassInfo<LivingEntityRenderState> pass, SubmitNodeCollector tasks) {
		// The wall transform is applied after GeckoLib's own pre-render setup.
		super.preRenderPass(pass, tasks);
		applySpiderWallPose(pass.poseStack(), pass.renderState().getOrDefaultGeckolibData(SPIDER_WALL_POSE, (SpiderWallPose) null));
	}
}
