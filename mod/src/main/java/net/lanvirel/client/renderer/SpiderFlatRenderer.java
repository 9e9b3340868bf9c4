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

import net.lanvirel.entity.SpiderFlatEntity;
import net.lanvirel.entity.layer.SpiderFlatLayer;
import net.lanvirel.entity.model.SpiderFlatModel;
import net.lanvirel.procedures.ResizeFlatProcedure;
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

/**
 * Renders the flat spider, easing its body onto walls it clings to and overriding body yaw with
 * the entity's sampled visual yaw.
 */
public class SpiderFlatRenderer extends GeoEntityRenderer<SpiderFlatEntity, LivingEntityRenderState> implements GeckoRendererTextureSource, GeckoRendererBoundsSource {

	public static final DataTicket<Float> VISUAL_SCALE = DataTicket.create("lanvirel_spider_flat_visual_scale", Float.class);

	public SpiderFlatRenderer(EntityRendererProvider.Context context) {
		super(context, new SpiderFlatModel());
		this.shadowRadius = 0;
		withRenderLayer(new SpiderFlatLayer(this));
	}

	@Override
	public RenderType getRenderType(LivingEntityRenderState renderState, Identifier texture) {
		if (!renderState.isInvisible) {
			// Cutout rather than translucent while visible; invisible entities use the parent's
			// type.
			return RenderTypes.entityCutout(texture);
		}
		return super.getRenderType(renderState, texture);
	}

	public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, BoneSnapshots snapshots) {
		snapshots.ifPresent("hitbox", snapshot -> snapshot.skipRender(true).skipChildrenRender(true));
		snapshots.ifPresent("tag_name", snapshot -> snapshot.skipRender(true).skipChildrenRender(true));
		BonePoseSupport.apply(renderPassInfo.renderState(), snapshots);
	}

	@Override
	public void addRenderData(SpiderFlatEntity animatable, Void relatedObject, LivingEntityRenderState renderState, float partialTick) {
		SpiderFlatEntity entity = animatable;
		// Scale is applied in scaleModelForRender, not here.
		float scale = (float) ResizeFlatProcedure.execute(entity);
		renderState.addGeckolibData(VISUAL_SCALE, scale * animatable.geckoPreviewScale());
	}

	@Override
	public void scaleModelForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, float widthScale, float heightScale) {
		float scale = renderPassInfo.renderState().getOrDefaultGeckolibData(VISUAL_SCALE, 1f);
		super.scaleModelForRender(renderPassInfo, widthScale * scale, heightScale * scale);
	}

	@Override
	public String geckoRendererTexture(Entity raw, float partial) {
		if (raw instanceof SpiderFlatEntity entity) {
			GeoRenderState state = createRenderState(entity, null);
			getGeoModel().addAdditionalStateData(entity, null, state);
			Identifier id = getGeoModel().getTextureResource(state);
			return id == null ? "default" : id.toString();
		}
		return "default";
	}

	/**
	 * The body yaw to draw, as sampled by the entity from the vanilla yaw.
	 */
	private float ultimateVisualYaw(SpiderFlatEntity entity, float partialTick, float vanillaYaw) {
		return entity.ultimateSampleVisualYaw(partialTick, vanillaYaw);
	}

	/**
	 * Records the wall pose and replaces the captured body yaw with the ultimate visual yaw.
	 */
	@Override
	public void captureDefaultRenderState(SpiderFlatEntity entity, Void related, LivingEntityRenderState state, float partialTick) {
		super.captureDefaultRenderState(entity, related, state, partialTick);
		// Stored as render state data so the render pass can read it back
		captureSpiderWallPose(entity, state, partialTick);
		// Falls back to bodyRot when no body-yaw ticket was captured.
		float original = state.getOrDefaultGeckolibData(DataTickets.ENTITY_BODY_YAW, state.bodyRot);
		float yaw = ultimateVisualYaw(entity, partialTick, original);
		state.addGeckolibData(DataTickets.ENTITY_BODY_YAW, yaw);
		// Both the ticket and bodyRot are set so GeckoLib and vanilla readers agree on the yaw.
		state.bodyRot = yaw;
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		if (raw instanceof SpiderFlatEntity entity) {
			GeoRenderState state = createRenderState(entity, null);
			getGeoModel().addAdditionalStateData(entity, null, state);
			BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(state));
			double scale = state.getOrDefaultGeckolibData(VISUAL_SCALE, 1f);
			return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale * this.scaleWidth * entity.getScale(), scale * this.scaleHeight * entity.getScale(),
					scale * this.scaleWidth * entity.getScale());
		}
		return new double[3];
	}

	/**
	 * Non-null only for the duration of geckoGlowPass.
	 */
	private Identifier geckoGlowMask;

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
	public void submitRenderTasks(RenderPassInfo<LivingEntityRenderState> pass, OrderedSubmitNodeCollector tasks, RenderType type) {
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
	 * x and z are rotation fractions toward the wall in -1..1, with 1 meaning 90 degrees; the
	 * offsets are in blocks.
	 */
	private record SpiderWallPose(float x, float z, double offsetX, double offsetZ) {
	}

	/** Blend state per spider so a wall lock/release eases in over ticks instead of snapping. */
	private static final class SpiderWallBlend {
		// Starts "behind" every possible tick, so the first frame computes a target instead of adopting a
		// zero tickCount as an already-rendered frame.
		int tick = Integer.MIN_VALUE;
		Direction wallFace;
		/**
		 * Set to MIN_VALUE so the recency checks fail until a tick is recorded.
		 */
		long lastActiveTick = Long.MIN_VALUE;
		long lastContactTick = Long.MIN_VALUE;
		SpiderWallPose lastWallTarget;
		/**
		 * previous and current start as the same upright pose, so the first partial-tick blend is
		 * stable.
		 */
		SpiderWallPose previous = new SpiderWallPose(0, 0, 0, 0);
		SpiderWallPose current = previous;
	}

	/**
	 * Weak keys let blend state disappear with the entity; entries are also removed once the pose
	 * returns upright.
	 */
	private final WeakHashMap<SpiderFlatEntity, SpiderWallBlend> spiderWallBlends = new WeakHashMap<>();

	/**
	 * The wall tilt for this frame: eased toward the freshly computed target once per tick and interpolated by the
	 * partial tick. Returns null while {@link SpiderFlatEntity#isSpiderWallPoseActive} is false and no blend is running,
	 * and drops the blend once it has settled upright.
	 */
	private SpiderWallPose sampleSpiderWallPose(SpiderFlatEntity entity, float partial) {
		SpiderWallBlend blend = spiderWallBlends.get(entity);
		if (blend == null) {
			if (!entity.isSpiderWallPoseActive())
				return null;
			blend = new SpiderWallBlend();
			spiderWallBlends.put(entity, blend);
		}
		// Only step the blend forward once per entity tick, so it does not depend on the frame rate.
		int tick = entity.tickCount;
		if (blend.tick != tick) {
			SpiderWallPose target = spiderWallTarget(entity, blend);
			// Drop the blend only when both target and current pose are fully upright, so a
			// release finishes easing out first.
			if (target.x() == 0 && target.z() == 0 && blend.current.x() == 0 && blend.current.z() == 0) {
				spiderWallBlends.remove(entity);
				return null;
			}
			blend.previous = blend.current;
			// Moves 20% of the remaining way each tick, so a jump from 0 to 1 reads 0.2, 0.36,
			// 0.488 and so on.
			blend.current = blendSpiderWall(blend.previous, target, 0.2f);
			// Snaps onto the target once within 0.002 in summed rotation and in summed offset, so
			// the easing ends instead of approaching forever.
			if (Math.abs(blend.current.x() - target.x()) + Math.abs(blend.current.z() - target.z()) < 0.002f
					&& Math.abs(blend.current.offsetX() - target.offsetX()) + Math.abs(blend.current.offsetZ() - target.offsetZ()) < 0.002)
				blend.current = target;
			blend.tick = tick;
		}
		// Partial is clamped so an out-of-range value cannot overshoot between ticks.
		return blendSpiderWall(blend.previous, blend.current, Mth.clamp(partial, 0, 1));
	}

	private static SpiderWallPose blendSpiderWall(SpiderWallPose from, SpiderWallPose to, float weight) {
		return new SpiderWallPose(Mth.lerp(weight, from.x(), to.x()), Mth.lerp(weight, from.z(), to.z()),
				Mth.lerp(weight, from.offsetX(), to.offsetX()), Mth.lerp(weight, from.offsetZ(), to.offsetZ()));
	}

	private SpiderWallPose spiderWallTarget(SpiderFlatEntity entity, SpiderWallBlend blend) {
		SpiderWallPose upright = new SpiderWallPose(0, 0, 0, 0);
		long tick = entity.tickCount;
		if (entity.isSpiderWallPoseActive()) {
			blend.lastActiveTick = tick;
		} else if (!entity.isAlive() || entity.isPassenger() || tick < blend.lastActiveTick || blend.lastActiveTick < tick - 3) {
			return upright;
		}
		AABB box = entity.getBoundingBox();
		Level level = entity.level();
		// Tilt grows with how far the body could drop within half its height; standing on a floor keeps it upright.
		double clearance = box.getYsize() * 0.5;
		// Returns the negative distance the box can drop, capped at -clearance.
		double down = Shapes.collide(Direction.Axis.Y, box, level.getBlockCollisions(entity, box.expandTowards(0, -clearance, 0)), -clearance);
		// A zero-height box or no free drop means no tilt.
		if (clearance <= 1.0E-6 || down >= -1.0E-6)
			return upright;
		// A box 0.5 tall has clearance 0.25; if it can drop 0.125, the tilt is 0.5.
		float tilt = (float) Mth.clamp(-down / clearance, 0.0, 1.0);
		// Prefer the server-synced face; otherwise look for a nearby wall, starting from the last known face.
		Direction face = entity.syncedSpiderWallFace();
		SpiderFlatEntity.SpiderWallContact contact = face == null ? entity.findSpiderWallContact(blend.wallFace) : null;
		if (face == null && contact == null) {
			// Brief contact gaps keep the last wall target, scaled to the current tilt...
			if (blend.lastWallTarget != null && tick >= blend.lastContactTick && tick - blend.lastContactTick <= 3)
				return blendSpiderWall(upright, blend.lastWallTarget, Math.min(1f, tilt / Math.max(Math.abs(blend.lastWallTarget.x()) + Math.abs(blend.lastWallTarget.z()), 0.001f)));
			// ...anything older stays upright
			return upright;
		}
		blend.lastContactTick = tick;
		// contact is non-null here whenever face is null.
		blend.wallFace = face != null ? face : contact.direction();
		// Distance from the body centre to its edge facing the wall, plus any gap to the contact surface
		int x = blend.wallFace.getStepX();
		int z = blend.wallFace.getStepZ();
		// Falls through to -Z for any face with no X or Z step.
		double edge = x > 0 ? box.maxX - entity.getX() : x < 0 ? entity.getX() - box.minX
				: z > 0 ? box.maxZ - entity.getZ() : entity.getZ() - box.minZ;
		// A server-synced face has no contact, so it adds no gap.
		double distance = edge + (contact == null ? 0.0 : contact.gap());
		// Rotation toward the wall and the offset onto its surface, both scaled by the tilt
		blend.lastWallTarget = new SpiderWallPose(x * tilt, z * tilt, (x * distance) * tilt, (z * distance) * tilt);
		return blend.lastWallTarget;
	}

	/** Shifts the pose stack onto the wall and rotates the body to lie against it. */
	private static void applySpiderWallPose(PoseStack stack, SpiderWallPose wall) {
		if (wall == null)
			return;
		// The translation comes before the rotations so the body pivots at its shifted position.
		stack.translate(wall.offsetX(), 0, wall.offsetZ());
		// Full X tilt is 90 degrees about Z, and full Z tilt is -90 degrees about X.
		stack.mulPose(Axis.ZP.rotationDegrees(90f * wall.x()));
		stack.mulPose(Axis.XP.rotationDegrees(-90f * wall.z()));
	}

	private static final DataTicket<SpiderWallPose> SPIDER_WALL_POSE = DataTicket.create("lanvirel_spider_flat_spider_wall_pose", SpiderWallPose.class);

	private void captureSpiderWallPose(SpiderFlatEntity entity, LivingEntityRenderState state, float partial) {
		SpiderWallPose wall = sampleSpiderWallPose(entity, partial);
		// With no blend running, no data is stored and the render pass reads null.
		if (wall != null)
			state.addGeckolibData(SPIDER_WALL_POSE, wall);
	}

	/**
	 * Applies the captured wall pose before the model is rendered.
	 */
	@Override
	public void preRenderPass(RenderPassInfo<LivingEntityRenderState> pass, SubmitNodeCollector tasks) {
		super.preRenderPass(pass, tasks);
		// Applied after the parent's pre-pass so it works on the already prepared pose stack; null
		// leaves it unchanged.
		applySpiderWallPose(pass.poseStack(), pass.renderState().getOrDefaultGeckolibData(SPIDER_WALL_POSE, null));
	}
}
