/*
 * Renders the arsonist worker through the same GeckoLib pipeline as the soldier, at a visual scale
 * of 3. It adds a wall-climbing tilt on top. Once per game tick, a target pose is derived from how
 * far the body hangs above the ground and which wall face it touches. The shown pose eases 20% of
 * the way toward that target each tick. Each frame interpolates between the last two ticks' poses
 * by partial tick. captureDefaultRenderState stores the result in the render state, and
 * preRenderPass applies it to the pose stack. Per-entity easing state lives in a weak map and is
 * dropped once both the pose and the target are flat.
 */
package net.lanvirel.client.renderer;

import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.constant.DefaultAnimations;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.lanvirel.entity.AntArsonistWorkerEntity;
import net.lanvirel.entity.layer.AntArsonistWorkerLayer;
import net.lanvirel.entity.model.AntArsonistWorkerModel;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;

public class AntArsonistWorkerRenderer extends GeoEntityRenderer<AntArsonistWorkerEntity, LivingEntityRenderState> implements GeckoRendererTextureSource, GeckoRendererBoundsSource {
	/**
	 * Written by addRenderData and read by scaleModelForRender and geckoRendererDefaultBounds.
	 */
	public static final DataTicket<Float> VISUAL_SCALE = DataTicket.create("lanvirel_ant_arsonist_worker_visual_scale", Float.class);

	public AntArsonistWorkerRenderer(EntityRendererProvider.Context context) {
		super(context, new AntArsonistWorkerModel());
		this.shadowRadius = 0.5f;
		withRenderLayer(new AntArsonistWorkerLayer(this));
	}

	@Override
	public RenderType getRenderType(LivingEntityRenderState renderState, Identifier texture) {
		// Visible entities always use the cutout type. Invisible ones use GeckoLib's choice.
		if (!renderState.isInvisible)
			return RenderTypes.entityCutout(texture);
		return super.getRenderType(renderState, texture);
	}

	public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, BoneSnapshots snapshots) {
		// The hitbox and tag_name bones and their children are never drawn.
		snapshots.ifPresent("hitbox", snapshot -> {
			snapshot.skipRender(true);
			snapshot.skipChildrenRender(true);
		});
		snapshots.ifPresent("tag_name", snapshot -> {
			snapshot.skipRender(true);
			snapshot.skipChildrenRender(true);
		});
		DefaultAnimations.hardcodedHeadRotation(renderPassInfo, snapshots, "head");
		BonePoseSupport.apply(renderPassInfo.renderState(), snapshots);
	}

	@Override
	public void addRenderData(AntArsonistWorkerEntity animatable, Void relatedObject, LivingEntityRenderState renderState, float partialTick) {
		// A geckoPreviewScale() of 1 stores 3.0, and 2 stores 6.0.
		float visual = 3.0F;
		renderState.addGeckolibData(VISUAL_SCALE, visual * animatable.geckoPreviewScale());
	}

	@Override
	public void scaleModelForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, float widthScale, float heightScale) {
		// A missing ticket gives a factor of 1. A width scale of 1.0 with a factor of 3 becomes
		// 3.0.
		float extra = renderPassInfo.renderState().getOrDefaultGeckolibData(VISUAL_SCALE, 1f);
		super.scaleModelForRender(renderPassInfo, widthScale * extra, heightScale * extra);
	}

	/**
	 * Returning zero means the death animation adds no roll to the model.
	 */
	protected float getDeathMaxRotation(GeoRenderState renderState) {
		return 0.0f;
	}

	@Override
	public String geckoRendererTexture(net.minecraft.world.entity.Entity entity, float partialTick) {
		if (entity instanceof AntArsonistWorkerEntity oldAntClone) {
			// A fresh state filled by addAdditionalStateData resolves the texture. Other classes
			// and a null texture give "default".
			GeoRenderState state = this.createRenderState(oldAntClone, (Void) null);
			this.getGeoModel().addAdditionalStateData(oldAntClone, null, state);
			Identifier texture = this.getGeoModel().getTextureResource(state);
			return texture == null ? "default" : texture.toString();
		}
		return "default";
	}

	@Override
	public double[] geckoRendererDefaultBounds(net.minecraft.world.entity.Entity entity) {
		if (entity instanceof AntArsonistWorkerEntity oldAntClone) {
			GeoRenderState state = this.createRenderState(oldAntClone, (Void) null);
			this.getGeoModel().addAdditionalStateData(oldAntClone, null, state);
			BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(state));
			double visual = state.getOrDefaultGeckolibData(VISUAL_SCALE, 1f).doubleValue();
			// Visual scale times renderer scale times entity scale, with width reused for z. A
			// missing ticket counts as 1. Other classes get zero extents.
			return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), visual * this.scaleWidth * oldAntClone.getScale(), visual * this.scaleHeight * oldAntClone.getScale(),
					visual * this.scaleWidth * oldAntClone.getScale());
		}
		return new double[3];
	}

	/**
	 * Non-null only during geckoGlowPass.
	 */
	private Identifier geckoGlowMask;

	// Runs the draw with the given glow mask active, restoring the previous one afterwards.
	public void geckoGlowPass(Identifier mask, Runnable pass) {
		// Saving the previous value lets nested passes restore it, and finally restores it even if
		// the pass throws.
		Identifier before = geckoGlowMask;
		try {
			geckoGlowMask = mask;
			pass.run();
		} finally {
			geckoGlowMask = before;
		}
	}

	@Override
	public void submitRenderTasks(RenderPassInfo<LivingEntityRenderState> renderPassInfo, OrderedSubmitNodeCollector renderTasks, RenderType baseRenderType) {
		// An active glow mask takes priority over every other path.
		if (geckoGlowMask != null && baseRenderType != null && !renderPassInfo.model().isMissingno()) {
			GlowMaskSupport.submit(renderPassInfo, renderTasks, baseRenderType, geckoGlowMask, true);
			return;
		}
		var entityType = renderPassInfo.renderState().entityType;
		// A true result from the mesh means it has submitted everything for this pass.
		if (entityType != null && baseRenderType != null && !renderPassInfo.renderState().isInvisible) {
			Identifier texture = this.getGeoModel().getTextureResource(renderPassInfo.renderState());
			if (AnimatedWorldMesh.submit(renderPassInfo, renderTasks, baseRenderType, texture, net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(entityType).toString()))
				return;
		}
		// With no render type or a missing model, GeckoLib's default submission handles the draw.
		if (baseRenderType == null || renderPassInfo.model().isMissingno()) {
			super.submitRenderTasks(renderPassInfo, renderTasks, baseRenderType);
			return;
		}
		CubeGeometrySupport.submit(renderPassInfo, renderTasks, baseRenderType);
	}

	/**
	 * x and z are tilt fractions signed by the wall direction, each within -1 to 1. The offsets
	 * are horizontal shifts in blocks toward the wall.
	 */
	private record SpiderWallPose(float x, float z, double offsetX, double offsetZ) {}

	/**
	 * Per-entity easing state. tick starts at Integer.MIN_VALUE so the first sample always
	 * computes a target. The two long ticks track the last tick the pose was active and the last
	 * tick a wall was touched, for short grace periods.
	 */
	private static final class SpiderWallBlend {
		int tick = Integer.MIN_VALUE;
		net.minecraft.core.Direction wallFace;
		long lastActiveTick = Long.MIN_VALUE;
		long lastContactTick = Long.MIN_VALUE;
		SpiderWallPose lastWallTarget;
		SpiderWallPose previous = new SpiderWallPose(0f, 0f, 0.0, 0.0);
		SpiderWallPose current = previous;
	}

	/**
	 * Weak keys let an entry disappear once nothing else references its entity.
	 */
	private final java.util.WeakHashMap<AntArsonistWorkerEntity, SpiderWallBlend> spiderWallBlends = new java.util.WeakHashMap<>();

	private SpiderWallPose sampleSpiderWallPose(AntArsonistWorkerEntity entity, float partial) {
		SpiderWallBlend render = spiderWallBlends.get(entity);
		// An entity with no entry and no active pose gets no tilt and allocates nothing.
		if (render == null && !entity.isSpiderWallPoseActive())
			return null;
		if (render == null) {
			render = new SpiderWallBlend();
			spiderWallBlends.put(entity, render);
		}

		int tick = entity.tickCount;
		// The target advances only once per game tick. Extra frames within the same tick only
		// re-interpolate.
		if (render.tick != tick) {
			SpiderWallPose target = spiderWallTarget(entity, render);
			// Once the target and the shown pose are both flat, the entry is removed and null
			// means no transform is applied.
			if (target.x() == 0f && target.z() == 0f && render.current.x() == 0f && render.current.z() == 0f) {
				spiderWallBlends.remove(entity);
				return null;
			}
			render.previous = render.current;
			// Each tick covers 20% of the remaining gap. From 0 toward 1 that gives 0.2, then
			// 0.36, then 0.488.
			render.current = blendSpiderWall(render.previous, target, 0.20f);
			// Once the summed differences drop below 0.002, the pose snaps to the target so the
			// easing ends.
			if (Math.abs(render.current.x() - target.x()) + Math.abs(render.current.z() - target.z()) < 0.002f
					&& Math.abs(render.current.offsetX() - target.offsetX()) + Math.abs(render.current.offsetZ() - target.offsetZ()) < 0.002)
				render.current = target;
			render.tick = tick;
		}
		// Clamping keeps frames between ticks inside the previous-to-current range.
		return blendSpiderWall(render.previous, render.current, net.minecraft.util.Mth.clamp(partial, 0f, 1f));
	}

	private static SpiderWallPose blendSpiderWall(SpiderWallPose from, SpiderWallPose to, float weight) {
		return new SpiderWallPose(net.minecraft.util.Mth.lerp(weight, from.x(), to.x()), net.minecraft.util.Mth.lerp(weight, from.z(), to.z()),
				net.minecraft.util.Mth.lerp(weight, from.offsetX(), to.offsetX()), net.minecraft.util.Mth.lerp(weight, from.offsetZ(), to.offsetZ()));
	}

	// Tilt towards the wall grows with how far the body is lifted off the ground below it.
	private SpiderWallPose spiderWallTarget(AntArsonistWorkerEntity entity, SpiderWallBlend render) {
		SpiderWallPose flat = new SpiderWallPose(0f, 0f, 0.0, 0.0);
		long tick = entity.tickCount;
		// After the pose goes inactive, tilt continues for three more ticks. With lastActiveTick
		// at 100, ticks 101 to 103 still tilt and tick 104 is flat. A tick count below
		// lastActiveTick also gives flat.
		if (entity.isSpiderWallPoseActive()) {
			render.lastActiveTick = tick;
		} else if (!entity.isAlive() || entity.isPassenger() || tick < render.lastActiveTick || render.lastActiveTick < tick - 3)
			return flat;

		AABB bounds = entity.getBoundingBox();
		net.minecraft.world.level.Level level = entity.level();
		// Probes downward by half the box height. actual is the movement the blocks allow, which
		// is zero or negative, so standing on the ground gives 0 and a flat pose.
		double requested = bounds.getYsize() * 0.5;
		double actual = Shapes.collide(net.minecraft.core.Direction.Axis.Y, bounds, level.getBlockCollisions(entity, bounds.expandTowards(0.0, -requested, 0.0)), -requested);
		if (requested <= 1.0e-6 || actual >= -1.0e-6)
			return flat;
		// Tilt is the fraction of the probe that is free. With a height of 0.6, the probe is 0.3.
		// A block 0.15 below gives an actual of -0.15 and a tilt of 0.5.
		float tilt = (float) Mth.clamp(-actual / requested, 0.0, 1.0);

		net.minecraft.core.Direction face = entity.syncedSpiderWallFace();
		// A synced face is used as given. Only without one is a contact searched for, with the
		// last remembered face passed in.
		AntArsonistWorkerEntity.SpiderWallContact contact = face == null ? entity.findSpiderWallContact(render.wallFace) : null;
		if (face == null && contact == null) {
			// With no wall found, the last target is reused for up to three ticks, rescaled to the
			// current tilt. A last x of 0.8 with a tilt of 0.4 gives a weight of 0.5, so x becomes
			// 0.4.
			if (render.lastWallTarget != null && tick >= render.lastContactTick && tick - render.lastContactTick <= 3) {
				float live = Math.min(1f, tilt / Math.max(Math.abs(render.lastWallTarget.x()) + Math.abs(render.lastWallTarget.z()), 0.001f));
				return blendSpiderWall(flat, render.lastWallTarget, live);
			}
			return flat;
		}
		render.lastContactTick = tick;

		render.wallFace = face == null ? contact.direction() : face;
		int x = render.wallFace.getStepX();
		int z = render.wallFace.getStepZ();
		// Distance from the entity's centre to the box edge on the wall side. A face with no x or
		// z step falls through to the minZ branch.
		double horizontal = x > 0 ? bounds.maxX - entity.getX() : x < 0 ? entity.getX() - bounds.minX : z > 0 ? bounds.maxZ - entity.getZ() : entity.getZ() - bounds.minZ;
		// A searched contact adds its gap to the distance. A synced face adds nothing.
		double wallDistance = horizontal + (contact == null ? 0.0 : contact.gap());
		// For an east face with a half-width of 0.3, a gap of 0.1 and a tilt of 0.5, the result is
		// x 0.5, z 0, offsetX 0.2, offsetZ 0.
		render.lastWallTarget = new SpiderWallPose(x * tilt, z * tilt, x * wallDistance * tilt, z * wallDistance * tilt);
		return render.lastWallTarget;
	}

	private static void applySpiderWallPose(PoseStack stack, SpiderWallPose wall) {
		if (wall == null)
			return;
		// The shift is applied before the rotations, so the body swings about the moved origin. An
		// x of 1 rolls 90 degrees about Z, and a z of 1 pitches -90 degrees about X.
		stack.translate(wall.offsetX(), 0.0, wall.offsetZ());
		stack.mulPose(Axis.ZP.rotationDegrees(90.0f * wall.x()));
		stack.mulPose(Axis.XP.rotationDegrees(-90.0f * wall.z()));
	}

	private static final DataTicket<SpiderWallPose> SPIDER_WALL_POSE = DataTicket.create("lanvirel_ant_arsonist_worker_spider_wall_pose", SpiderWallPose.class);

	private void captureSpiderWallPose(AntArsonistWorkerEntity entity, LivingEntityRenderState state, float partial) {
		// Only a non-null pose is stored. A missing ticket is read back as null later, which skips
		// the transform.
		SpiderWallPose wall = sampleSpiderWallPose(entity, partial);
		if (wall != null)
			state.addGeckolibData(SPIDER_WALL_POSE, wall);
	}

	@Override
	public void captureDefaultRenderState(AntArsonistWorkerEntity animatable, Void relatedObject, LivingEntityRenderState renderState, float partialTick) {
		super.captureDefaultRenderState(animatable, relatedObject, renderState, partialTick);
		// Runs after the base capture so the tilt is added on top of the default state.
		captureSpiderWallPose(animatable, renderState, partialTick);
	}

	@Override
	public void preRenderPass(RenderPassInfo<LivingEntityRenderState> pass, net.minecraft.client.renderer.SubmitNodeCollector bufferSource) {
		super.preRenderPass(pass, bufferSource);
		// Applied after super.preRenderPass, so the tilt stacks on top of whatever that call
		// already pushed onto the pose stack.
		applySpiderWallPose(pass.poseStack(), pass.renderState().getOrDefaultGeckolibData(SPIDER_WALL_POSE, (SpiderWallPose) null));
	}
}
