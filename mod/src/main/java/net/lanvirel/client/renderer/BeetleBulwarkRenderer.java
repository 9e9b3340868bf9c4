/*
 * Draws the entity with GeckoLib in translucent mode, casts no shadow, and hides its hitbox and
 * name-tag bones. The visual scale comes from a procedure multiplied by the entity's preview
 * scale. While the entity climbs a wall, a tilt pose is sampled during state capture and stored in
 * the render state, then applied in preRenderPass as a translation plus rotations toward the wall
 * face. A per-entity blend record, kept in a weak map, eases that pose over game ticks and
 * interpolates it by partial tick. The texture and bounds queries, the glow pass and the submit
 * order work as in the entity's other renderers.
 */
package net.lanvirel.client.renderer;

import com.geckolib.constant.DataTickets;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.RenderPassInfo;

import net.lanvirel.entity.BeetleBulwarkEntity;
import net.lanvirel.entity.model.BeetleBulwarkModel;
import net.lanvirel.procedures.BeetleBulwarkEntityVisualScaleProcedure;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;

public class BeetleBulwarkRenderer extends GeoEntityRenderer<BeetleBulwarkEntity,LivingEntityRenderState> implements GeckoRendererTextureSource,GeckoRendererBoundsSource {
	/**
	 * Filled by addRenderData and read by scaleModelForRender and geckoRendererDefaultBounds,
	 * which fall back to 1 when it is missing.
	 */
	public static final DataTicket<Float> VISUAL_SCALE=DataTicket.create("lanvirel_beetle_bulwark_visual_scale", Float.class);

	/**
	 * Non-null only during geckoGlowPass's draw, when it diverts submitRenderTasks to the
	 * glow-mask path.
	 */
	private Identifier geckoGlowMask;

	public BeetleBulwarkRenderer(EntityRendererProvider.Context context) {
		super(context, new BeetleBulwarkModel());
		this.shadowRadius = 0.0F;
	}

	@Override
	public RenderType getRenderType(LivingEntityRenderState renderState, Identifier texture) {
		return renderState.isInvisible ? super.getRenderType(renderState, texture) : RenderTypes.entityTranslucent(texture);
	}

	public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, BoneSnapshots snapshots) {
		snapshots.ifPresent("hitbox", snapshot -> snapshot.skipRender(true).skipChildrenRender(true));
		snapshots.ifPresent("tag_name", snapshot -> snapshot.skipRender(true).skipChildrenRender(true));
		BonePoseSupport.apply(renderPassInfo.renderState(), snapshots);
	}

	@Override
	public void addRenderData(BeetleBulwarkEntity animatable, Void relatedObject, LivingEntityRenderState renderState, float partialTick) {
		BeetleBulwarkEntity entity = animatable;
		Level world = animatable.level();
		double x = animatable.getX();
		double y = animatable.getY();
		double z = animatable.getZ();
		// The procedure's double result is narrowed to float before the preview scale is applied.
		float scale = (float) BeetleBulwarkEntityVisualScaleProcedure.execute(entity);
		renderState.addGeckolibData(VISUAL_SCALE, scale * animatable.geckoPreviewScale());
	}

	@Override
	public void scaleModelForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, float widthScale, float heightScale) {
		float scale = renderPassInfo.renderState().getOrDefaultGeckolibData(VISUAL_SCALE, 1F);
		super.scaleModelForRender(renderPassInfo, widthScale * scale, heightScale * scale);
	}

	@Override
	public String geckoRendererTexture(net.minecraft.world.entity.Entity raw, float partial) {
		if (raw instanceof BeetleBulwarkEntity entity) {
			com.geckolib.renderer.base.GeoRenderState state = createRenderState(entity, (Void) null);
			getGeoModel().addAdditionalStateData(entity, null, state);
			Identifier id = getGeoModel().getTextureResource(state);
			return id == null ? "default" : id.toString();
		}
		return "default";
	}

	private float ultimateVisualYaw(BeetleBulwarkEntity entity, float partialTick, float vanillaYaw) {
		return entity.ultimateSampleVisualYaw(partialTick, vanillaYaw);
	}

	@Override
	public void captureDefaultRenderState(BeetleBulwarkEntity entity, Void related, LivingEntityRenderState state, float partialTick) {
		super.captureDefaultRenderState(entity, related, state, partialTick);
		// The wall pose is sampled before the yaw is replaced, and only one sample is taken per
		// state capture.
		captureSpiderWallPose(entity, state, partialTick);
		float original = state.getOrDefaultGeckolibData(DataTickets.ENTITY_BODY_YAW, state.bodyRot);
		float yaw = ultimateVisualYaw(entity, partialTick, original);
		state.addGeckolibData(DataTickets.ENTITY_BODY_YAW, yaw);
		// Keep the state's body rotation in sync with the visual yaw.
		state.bodyRot = yaw;
	}

	@Override
	public double[] geckoRendererDefaultBounds(net.minecraft.world.entity.Entity raw) {
		if (raw instanceof BeetleBulwarkEntity entity) {
			com.geckolib.renderer.base.GeoRenderState state = createRenderState(entity, (Void) null);
			getGeoModel().addAdditionalStateData(entity, null, state);
			com.geckolib.cache.model.BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(state));
			double scale = state.getOrDefaultGeckolibData(VISUAL_SCALE, 1F);
			// X and Z use the width scale and Y the height scale, each multiplied by the visual
			// scale and the entity's own scale.
			return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale * this.scaleWidth * entity.getScale(), scale * this.scaleHeight * entity.getScale(), scale * this.scaleWidth * entity.getScale());
		}
		return new double[] {0D, 0D, 0D};
	}

	public void geckoGlowPass(Identifier texture, Runnable draw) {
		Identifier before = this.geckoGlowMask;
		try {
			this.geckoGlowMask = texture;
			draw.run();
		} finally {
			// Restoring the saved mask in finally keeps nested passes correct and clears the mask
			// even if the draw throws.
			this.geckoGlowMask = before;
		}
	}

	@Override
	public void submitRenderTasks(RenderPassInfo<LivingEntityRenderState> pass, OrderedSubmitNodeCollector tasks, RenderType type) {
		// The glow pass comes first; then the world mesh is tried for visible states, then cube
		// geometry, and GeckoLib's default last.
		if (this.geckoGlowMask != null && type != null && !pass.model().isMissingno()) {
			GlowMaskSupport.submit(pass, tasks, type, this.geckoGlowMask, true);
			return;
		}
		EntityType<?> entityType = pass.renderState().entityType;
		if (entityType != null && type != null && !pass.renderState().isInvisible) {
			Identifier texture = getGeoModel().getTextureResource(pass.renderState());
			if (AnimatedWorldMesh.submit(pass, tasks, type, texture, BuiltInRegistries.ENTITY_TYPE.getKey(entityType).toString()))
				return;
		}
		if (type != null && !pass.model().isMissingno()) {
			CubeGeometrySupport.submit(pass, tasks, type);
			return;
		}
		super.submitRenderTasks(pass, tasks, type);
	}

	/**
	 * x and z are tilt fractions along the wall's step direction, where 1 means 90 degrees; the
	 * offsets are a horizontal translation in blocks. All zeros means upright.
	 */
	private record SpiderWallPose(float x, float z, double offsetX, double offsetZ) {
	}

	/**
	 * Holds per-entity easing state: the game tick last advanced, a previous/current pair for
	 * partial-tick interpolation, and the last wall face and target used during short contact
	 * gaps. MIN_VALUE marks a value that has never been set.
	 */
	private static final class SpiderWallBlend {
		int tick = Integer.MIN_VALUE;
		Direction wallFace;
		long lastActiveTick = Long.MIN_VALUE;
		long lastContactTick = Long.MIN_VALUE;
		SpiderWallPose lastWallTarget;
		SpiderWallPose previous = new SpiderWallPose(0F, 0F, 0D, 0D);
		SpiderWallPose current = previous;
	}

	/**
	 * Weak keys stop cached blends from keeping an entity alive; entries are also removed once the
	 * pose settles fully upright.
	 */
	private final java.util.WeakHashMap<BeetleBulwarkEntity,SpiderWallBlend> spiderWallBlends = new java.util.WeakHashMap<>();

	private SpiderWallPose sampleSpiderWallPose(BeetleBulwarkEntity entity, float partial) {
		SpiderWallBlend blend = this.spiderWallBlends.get(entity);
		// A blend record is created only when the pose turns active, so idle entities return null
		// and get no pose.
		if (blend == null) {
			if (!entity.isSpiderWallPoseActive())
				return null;
			blend = new SpiderWallBlend();
			this.spiderWallBlends.put(entity, blend);
		}
		int tick = entity.tickCount;
		// The target advances at most once per game tick; later frames in the same tick only
		// re-interpolate between previous and current.
		if (blend.tick != tick) {
			SpiderWallPose target = spiderWallTarget(entity, blend);
			// Once both target and current are upright, the record is dropped and null returned,
			// ending the pose.
			if (target.x() == 0F && target.z() == 0F && blend.current.x() == 0F && blend.current.z() == 0F) {
				this.spiderWallBlends.remove(entity);
				return null;
			}
			blend.previous = blend.current;
			// The pose eases 20% of the way to the target each tick, so from 0 toward 1 it reads
			// 0.2, 0.36, 0.488 and so on.
			blend.current = blendSpiderWall(blend.previous, target, 0.2F);
			// Snaps to the target once the summed tilt and offset gaps each fall below 0.002,
			// which stops the easing from creeping forever.
			if (Math.abs(blend.current.x() - target.x()) + Math.abs(blend.current.z() - target.z()) < 0.002F
					&& Math.abs(blend.current.offsetX() - target.offsetX()) + Math.abs(blend.current.offsetZ() - target.offsetZ()) < 0.002D)
				blend.current = target;
			blend.tick = tick;
		}
		// Partial is clamped to 0..1 so the result never overshoots either tick's pose.
		return blendSpiderWall(blend.previous, blend.current, net.minecraft.util.Mth.clamp(partial, 0F, 1F));
	}

	private static SpiderWallPose blendSpiderWall(SpiderWallPose from, SpiderWallPose to, float t) {
		return new SpiderWallPose(net.minecraft.util.Mth.lerp(t, from.x(), to.x()), net.minecraft.util.Mth.lerp(t, from.z(), to.z()), net.minecraft.util.Mth.lerp(t, from.offsetX(), to.offsetX()), net.minecraft.util.Mth.lerp(t, from.offsetZ(), to.offsetZ()));
	}

	private SpiderWallPose spiderWallTarget(BeetleBulwarkEntity entity, SpiderWallBlend blend) {
		SpiderWallPose upright = new SpiderWallPose(0F, 0F, 0D, 0D);
		long tick = entity.tickCount;
		// After going inactive, the pose holds for up to 3 ticks after the last active tick;
		// death, riding, or a tick count below the recorded one return upright at once.
		if (entity.isSpiderWallPoseActive()) {
			blend.lastActiveTick = tick;
		} else if (!entity.isAlive() || entity.isPassenger() || tick < blend.lastActiveTick || blend.lastActiveTick < tick - 3L) {
			// The pose stays in effect for a few ticks after it was last active.
			return upright;
		}
		AABB box = entity.getBoundingBox();
		Level level = entity.level();
		double clearance = box.getYsize() * 0.5D;
		// Probes downward half the box height; Shapes.collide returns how far the box can actually
		// move, which is negative or 0 when blocked at once.
		double down = Shapes.collide(Direction.Axis.Y, box, level.getBlockCollisions(entity, box.expandTowards(0D, -clearance, 0D)), -clearance);
		// Standing on ground, or a box with no height, gives upright.
		if (clearance <= 1.0E-6D || down >= -1.0E-6D)
			return upright;
		// Tilt is the fraction of the probe the box could fall; for a box 2 tall, clearance is 1,
		// and a free drop of 0.4 gives a tilt of 0.4.
		float tilt = (float) net.minecraft.util.Mth.clamp(-down / clearance, 0D, 1D);
		Direction face = entity.syncedSpiderWallFace();
		// The contact search runs only without a synced face, and is handed the last wall face.
		BeetleBulwarkEntity.SpiderWallContact contact = face == null ? entity.findSpiderWallContact(blend.wallFace) : null;
		if (face == null && contact == null) {
			// Brief contact loss: keep the last wall target, scaled by the current tilt, instead of snapping upright.
			if (blend.lastWallTarget != null && tick >= blend.lastContactTick && tick - blend.lastContactTick <= 3L)
				return blendSpiderWall(upright, blend.lastWallTarget, Math.min(1F, tilt / Math.max(Math.abs(blend.lastWallTarget.x()) + Math.abs(blend.lastWallTarget.z()), 0.001F)));
			return upright;
		}
		blend.lastContactTick = tick;
		blend.wallFace = face != null ? face : contact.direction();
		int x = blend.wallFace.getStepX();
		int z = blend.wallFace.getStepZ();
		// Edge is the distance from the entity's position to the box side facing the wall; a
		// contact adds its gap.
		double edge = x > 0 ? box.maxX - entity.getX() : x < 0 ? entity.getX() - box.minX : z > 0 ? box.maxZ - entity.getZ() : entity.getZ() - box.minZ;
		double distance = edge + (contact == null ? 0D : contact.gap());
		// For an east face (x = 1) with edge 0.6, gap 0.1 and tilt 0.5, the result is x 0.5 and
		// offsetX 0.35.
		blend.lastWallTarget = new SpiderWallPose(x * tilt, z * tilt, (double) x * distance * tilt, (double) z * distance * tilt);
		return blend.lastWallTarget;
	}

	private static void applySpiderWallPose(com.mojang.blaze3d.vertex.PoseStack stack, SpiderWallPose wall) {
		if (wall == null)
			return;
		// Translating first makes the rotations below pivot about the shifted origin.
		stack.translate(wall.offsetX(), 0D, wall.offsetZ());
		// Tilt the body toward the wall face
		stack.mulPose(com.mojang.math.Axis.ZP.rotationDegrees(90F * wall.x()));
		stack.mulPose(com.mojang.math.Axis.XP.rotationDegrees(-90F * wall.z()));
	}

	private static final DataTicket<SpiderWallPose> SPIDER_WALL_POSE = DataTicket.create("lanvirel_beetle_bulwark_spider_wall_pose", SpiderWallPose.class);

	// Sampled during state capture; the render pass only reads the stored pose
	private void captureSpiderWallPose(BeetleBulwarkEntity entity, LivingEntityRenderState state, float partial) {
		SpiderWallPose wall = sampleSpiderWallPose(entity, partial);
		if (wall != null)
			state.addGeckolibData(SPIDER_WALL_POSE, wall);
	}

	@Override
	public void preRenderPass(RenderPassInfo<LivingEntityRenderState> pass, net.minecraft.client.renderer.SubmitNodeCollector tasks) {
		super.preRenderPass(pass, tasks);
		// Runs after super's setup; a null default means no wall pose, so applySpiderWallPose
		// leaves the stack unchanged.
		applySpiderWallPose(pass.poseStack(), pass.renderState().getOrDefaultGeckolibData(SPIDER_WALL_POSE, (SpiderWallPose) null));
	}
}
