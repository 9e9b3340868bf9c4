/*
 * Draws the spider brood as a GeckoLib model at 2.1 times its preview scale, hiding helper bones
 * and tilting the body onto walls it climbs. During state capture the renderer keeps a per-entity
 * wall blend, eases it toward a target pose once per tick and stores the interpolated tilt in the
 * render state; preRenderPass later reads it back and applies it to the pose stack. The same
 * capture step replaces the body yaw with the entity's own sampled visual yaw. Geometry is
 * submitted through the animated world mesh first, then cube geometry, then GeckoLib's default
 * path.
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

import net.lanvirel.entity.SpiderBroodEntity;
import net.lanvirel.entity.layer.SpiderBroodLayer;
import net.lanvirel.entity.model.SpiderBroodModel;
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

public class SpiderBroodRenderer extends GeoEntityRenderer<SpiderBroodEntity, LivingEntityRenderState>
		implements
			GeckoRendererTextureSource,
			GeckoRendererBoundsSource {
	/**
	 * Carries the size multiplier from addRenderData to scaleModelForRender and
	 * geckoRendererDefaultBounds, so drawing and bounds use the same factor.
	 */
	public static final DataTicket<Float> VISUAL_SCALE = DataTicket.create("lanvirel_spider_brood_visual_scale",
			Float.class);

	public SpiderBroodRenderer(EntityRendererProvider.Context context) {
		super(context, new SpiderBroodModel());
		this.shadowRadius = 0.0F;
		withRenderLayer(new SpiderBroodLayer(this));
	}

	@Override
	public RenderType getRenderType(LivingEntityRenderState renderState, Identifier texture) {
		// Visible broods use a cutout type built from the texture; invisible ones are left to
		// GeckoLib's own choice.
		if (!renderState.isInvisible)
			return RenderTypes.entityCutout(texture);
		return super.getRenderType(renderState, texture);
	}

	public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo,
			BoneSnapshots snapshots) {
		// Hides the helper bones and their children so they never draw, then lets BonePoseSupport
		// adjust the remaining bones from the render state.
		snapshots.ifPresent("hitbox", snapshot -> snapshot.skipRender(true).skipChildrenRender(true));
		snapshots.ifPresent("tag_name", snapshot -> snapshot.skipRender(true).skipChildrenRender(true));
		BonePoseSupport.apply(renderPassInfo.renderState(), snapshots);
	}

	@Override
	public void addRenderData(SpiderBroodEntity animatable, Void relatedObject, LivingEntityRenderState renderState,
			float partialTick) {
		// The stored factor is 2.1 times the entity's preview scale, so a preview scale of 1.0
		// stores 2.1 and 0.5 stores 1.05.
		float scale = (float) 2.1;
		renderState.addGeckolibData(VISUAL_SCALE, scale * animatable.geckoPreviewScale());
	}

	@Override
	public void scaleModelForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, float widthScale,
			float heightScale) {
		// Falls back to 1.0 when no scale was captured, and multiplies width and height alike so
		// proportions are kept.
		float scale = renderPassInfo.renderState().getOrDefaultGeckolibData(VISUAL_SCALE, 1.0F);
		super.scaleModelForRender(renderPassInfo, widthScale * scale, heightScale * scale);
	}

	@Override
	public String geckoRendererTexture(Entity raw, float partial) {
		// Entities of another type get "default"; otherwise a fresh render state with the model's
		// extra state data lets the model choose the texture as it would for a real frame.
		if (!(raw instanceof SpiderBroodEntity entity))
			return "default";
		GeoRenderState state = createRenderState(entity, null);
		getGeoModel().addAdditionalStateData(entity, null, state);
		Identifier id = getGeoModel().getTextureResource(state);
		return id == null ? "default" : id.toString();
	}

	@Override
	public void captureDefaultRenderState(SpiderBroodEntity entity, Void related, LivingEntityRenderState state,
			float partialTick) {
		// Runs after the base capture so the default body yaw is in place before the wall pose and
		// yaw override are added.
		super.captureDefaultRenderState(entity, related, state, partialTick);
		this.captureSpiderWallPose(entity, state, partialTick);
		// Reads the captured yaw, falling back to bodyRot, and writes the sampled yaw to both
		// places so GeckoLib data and the vanilla field agree.
		float original = state.getOrDefaultGeckolibData(DataTickets.ENTITY_BODY_YAW, state.bodyRot);
		float yaw = ultimateVisualYaw(entity, partialTick, original);
		state.addGeckolibData(DataTickets.ENTITY_BODY_YAW, yaw);
		state.bodyRot = yaw;
	}

	private float ultimateVisualYaw(SpiderBroodEntity entity, float partialTick, float vanillaYaw) {
		return entity.ultimateSampleVisualYaw(partialTick, vanillaYaw);
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		// Returns three zeros for other entity types; otherwise scales the model's bounds by the
		// visual scale, the renderer's width or height scale and the entity scale, with width used
		// for both X and Z.
		if (!(raw instanceof SpiderBroodEntity entity))
			return new double[3];
		GeoRenderState state = createRenderState(entity, null);
		getGeoModel().addAdditionalStateData(entity, null, state);
		BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(state));
		double scale = state.getOrDefaultGeckolibData(VISUAL_SCALE, 1.0F).floatValue();
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale * scaleWidth * entity.getScale(),
				scale * scaleHeight * entity.getScale(), scale * scaleWidth * entity.getScale());
	}

	@Override
	public void submitRenderTasks(RenderPassInfo<LivingEntityRenderState> pass, OrderedSubmitNodeCollector tasks,
			RenderType type) {
		EntityType<?> entityType = pass.renderState().entityType;
		// The animated world mesh is tried only for visible entities with a known type, keyed by
		// the entity type's registry id; if it declines, non-missing models go through cube
		// geometry and only the rest reach GeckoLib's own submission.
		if (entityType != null && type != null && !pass.renderState().isInvisible) {
			Identifier texture = this.getGeoModel().getTextureResource(pass.renderState());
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
	 * Wall tilt as X and Z weights, where 1 means a full 90 degree turn, plus the horizontal
	 * offset toward the wall.
	 */
	private record SpiderWallPose(float x, float z, double offsetX, double offsetZ) {
	}

	/**
	 * Per-entity blending state; tick starts at Integer.MIN_VALUE so the first sample always
	 * computes a target, and the long ticks start at Long.MIN_VALUE so the grace windows fail
	 * until set.
	 */
	private static final class SpiderWallBlend {
		int tick = Integer.MIN_VALUE;
		Direction wallFace;
		long lastActiveTick = Long.MIN_VALUE;
		long lastContactTick = Long.MIN_VALUE;
		SpiderWallPose lastWallTarget;
		SpiderWallPose previous = new SpiderWallPose(0.0F, 0.0F, 0.0D, 0.0D);
		SpiderWallPose current = previous;
	}

	/**
	 * Weak keys let an entry go when the entity is no longer referenced; entries are also removed
	 * once the pose settles upright.
	 */
	private final WeakHashMap<SpiderBroodEntity, SpiderWallBlend> spiderWallBlends = new WeakHashMap<>();

	private SpiderWallPose sampleSpiderWallPose(SpiderBroodEntity entity, float partial) {
		SpiderWallBlend blend = this.spiderWallBlends.get(entity);
		// No entry is made for an entity that is not wall-climbing, so upright entities cost no
		// map entry.
		if (blend == null) {
			if (!entity.isSpiderWallPoseActive())
				return null;
			blend = new SpiderWallBlend();
			this.spiderWallBlends.put(entity, blend);
		}
		int tick = entity.tickCount;
		// The target is recomputed once per entity tick; frames within the same tick only
		// interpolate between the stored previous and current poses.
		if (blend.tick != tick) {
			SpiderWallPose target = spiderWallTarget(entity, blend);
			// When both the target and the current pose are upright, the entry is dropped and null
			// tells the caller to apply no tilt.
			if (target.x() == 0.0F && target.z() == 0.0F && blend.current.x() == 0.0F
					&& blend.current.z() == 0.0F) {
				this.spiderWallBlends.remove(entity);
				return null;
			}
			blend.previous = blend.current;
			// Eases 20% of the way per tick; with current x 0 and target x 1 the next ticks give
			// 0.2, 0.36, 0.488 and so on.
			blend.current = blendSpiderWall(blend.previous, target, 0.2F);
			// Snaps to the target once the summed tilt and summed offset differences each fall
			// under 0.002, so the easing ends instead of creeping forever.
			if (Math.abs(blend.current.x() - target.x()) + Math.abs(blend.current.z() - target.z()) < 0.002F
					&& Math.abs(blend.current.offsetX() - target.offsetX())
							+ Math.abs(blend.current.offsetZ() - target.offsetZ()) < 0.002D)
				blend.current = target;
			blend.tick = tick;
		}
		// Interpolates between the last two tick poses by the clamped partial tick for smooth
		// motion between ticks.
		return blendSpiderWall(blend.previous, blend.current, Mth.clamp(partial, 0.0F, 1.0F));
	}

	private static SpiderWallPose blendSpiderWall(SpiderWallPose from, SpiderWallPose to, float weight) {
		return new SpiderWallPose(Mth.lerp(weight, from.x(), to.x()), Mth.lerp(weight, from.z(), to.z()),
				Mth.lerp(weight, from.offsetX(), to.offsetX()), Mth.lerp(weight, from.offsetZ(), to.offsetZ()));
	}

	private SpiderWallPose spiderWallTarget(SpiderBroodEntity entity, SpiderWallBlend blend) {
		SpiderWallPose upright = new SpiderWallPose(0.0F, 0.0F, 0.0D, 0.0D);
		long tick = entity.tickCount;
		// After the wall pose turns off, tilting continues for up to 3 ticks, but not for dead or
		// riding entities or when tickCount has moved backwards.
		if (entity.isSpiderWallPoseActive())
			blend.lastActiveTick = tick;
		else if (!entity.isAlive() || entity.isPassenger() || tick < blend.lastActiveTick
				|| blend.lastActiveTick < tick - 3L)
			return upright;
		AABB box = entity.getBoundingBox();
		Level level = entity.level();
		// Probes downward by half the box height; down is the movement the block collisions allow,
		// so a value near zero means standing on ground and the pose stays upright.
		double clearance = box.getYsize() * 0.5D;
		double down = Shapes.collide(Direction.Axis.Y, box,
				level.getBlockCollisions(entity, box.expandTowards(0.0D, -clearance, 0.0D)), -clearance);
		if (clearance <= 1.0E-6D || down >= -1.0E-6D)
			return upright;
		// Tilt grows with the free space below: with a box 1.0 tall, clearance is 0.5, and a free
		// drop of 0.25 gives tilt 0.5, while a full 0.5 gives 1.
		float tilt = (float) Mth.clamp(-down / clearance, 0.0D, 1.0D);
		Direction face = entity.syncedSpiderWallFace();
		SpiderBroodEntity.SpiderWallContact contact =
				face == null ? entity.findSpiderWallContact(blend.wallFace) : null;
		// Without a wall, a contact within the last 3 ticks keeps the last target, rescaled to the
		// current tilt: a last X of 0.8 and tilt 0.4 give weight 0.5, so X becomes 0.4.
		if (face == null && contact == null)
			return blend.lastWallTarget != null && tick >= blend.lastContactTick
					&& tick - blend.lastContactTick <= 3L
							? blendSpiderWall(upright, blend.lastWallTarget, Math.min(1.0F,
									tilt / Math.max(
											Math.abs(blend.lastWallTarget.x()) + Math.abs(blend.lastWallTarget.z()),
											0.001F)))
							: upright;
		blend.lastContactTick = tick;
		blend.wallFace = face == null ? contact.direction() : face;
		int x = blend.wallFace.getStepX(), z = blend.wallFace.getStepZ();
		// Measures from the entity centre to the box side facing the wall; a found contact adds
		// its gap.
		double edge = x > 0 ? box.maxX - entity.getX()
				: x < 0 ? entity.getX() - box.minX : z > 0 ? box.maxZ - entity.getZ() : entity.getZ() - box.minZ;
		double distance = edge + (contact == null ? 0.0 : contact.gap());
		// A face with X step 1, half-width 0.35, gap 0.05 and tilt 1 gives x 1, offsetX 0.4 and
		// zero Z values.
		blend.lastWallTarget = new SpiderWallPose(x * tilt, z * tilt, x * distance * tilt,
				z * distance * tilt);
		return blend.lastWallTarget;
	}

	private static void applySpiderWallPose(PoseStack stack, SpiderWallPose wall) {
		if (wall == null)
			return;
		// The translation comes before the rotations, so the offset moves the model toward the
		// wall in the frame the rotations are then applied in.
		stack.translate(wall.offsetX(), 0.0D, wall.offsetZ());
		stack.mulPose(Axis.ZP.rotationDegrees(90.0F * wall.x()));
		stack.mulPose(Axis.XP.rotationDegrees(-90.0F * wall.z()));
	}

	/**
	 * Only set when a wall pose was sampled; preRenderPass reads it with a null default, which
	 * applies no tilt.
	 */
	private static final DataTicket<SpiderWallPose> SPIDER_WALL_POSE = DataTicket
			.create("lanvirel_spider_brood_spider_wall_pose", SpiderWallPose.class);

	private void captureSpiderWallPose(SpiderBroodEntity entity, LivingEntityRenderState state, float partial) {
		SpiderWallPose wall = sampleSpiderWallPose(entity, partial);
		if (wall != null)
			state.addGeckolibData(SPIDER_WALL_POSE, wall);
	}

	@Override
	public void preRenderPass(RenderPassInfo<LivingEntityRenderState> pass, SubmitNodeCollector tasks) {
		super.preRenderPass(pass, tasks);
		// The base pre-pass runs first, then the wall translation and rotations are multiplied
		// onto the pass's pose stack.
		applySpiderWallPose(pass.poseStack(),
				pass.renderState().getOrDefaultGeckolibData(SPIDER_WALL_POSE, (SpiderWallPose) null));
	}
}
