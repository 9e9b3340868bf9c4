/*
 * Draws the recluse spider through GeckoLib, sizes it by a per-frame visual scale, and tilts it
 * onto walls it clings to. addRenderData stores the scale on the render state, and
 * scaleModelForRender and geckoRendererDefaultBounds read it back. captureDefaultRenderState
 * samples a smoothed wall pose from per-entity state kept in spiderWallBlends, and preRenderPass
 * applies that pose to the pose stack. submitRenderTasks tries four draw paths in a fixed order:
 * the glow mask, the animated world mesh, cube geometry, then GeckoLib's default. geckoGlowPass
 * sets the glow mask only for the length of one draw callback.
 */
package net.lanvirel.client.renderer;

import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.WeakHashMap;

import net.lanvirel.entity.SpiderRecluseEntity;
import net.lanvirel.entity.layer.SpiderRecluseLayer;
import net.lanvirel.entity.model.SpiderRecluseModel;
import net.lanvirel.procedures.SpiderRecluseEntityVisualScaleProcedure;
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

public class SpiderRecluseRenderer extends GeoEntityRenderer<SpiderRecluseEntity, LivingEntityRenderState> implements GeckoRendererTextureSource, GeckoRendererBoundsSource {
	/**
	 * Render-state slot for the frame's size multiplier; readers here fall back to 1 when it is
	 * absent.
	 */
	public static final DataTicket<Float> VISUAL_SCALE = DataTicket.create("lanvirel_spider_recluse_visual_scale", Float.class);

	/**
	 * Non-null only while geckoGlowPass is running its callback; while set, submitRenderTasks
	 * draws through GlowMaskSupport instead of the other paths.
	 */
	private Identifier geckoGlowMask;

	public SpiderRecluseRenderer(EntityRendererProvider.Context context) {
		super(context, new SpiderRecluseModel());
		this.shadowRadius = 0f;

		withRenderLayer(new SpiderRecluseLayer(this));
	}

	@Override
	public RenderType getRenderType(LivingEntityRenderState renderState, Identifier texture) {
		// Visible spiders use the cutout type for this texture; invisible ones get whatever
		// GeckoLib's own logic picks.
		if (!renderState.isInvisible)
			return RenderTypes.entityCutout(texture);
		return super.getRenderType(renderState, texture);
	}

    public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, BoneSnapshots snapshots) {
		// The hitbox and tag_name bones and all their children are never drawn; BonePoseSupport
		// then adjusts the remaining bones from the render state.
		snapshots.ifPresent("hitbox", boneSnapshot -> boneSnapshot.skipRender(true).skipChildrenRender(true));
		snapshots.ifPresent("tag_name", boneSnapshot -> boneSnapshot.skipRender(true).skipChildrenRender(true));
		BonePoseSupport.apply(renderPassInfo.renderState(), snapshots);
	}

	@Override
    public void addRenderData(SpiderRecluseEntity animatable, Void relatedObject, LivingEntityRenderState renderState, float partialTick) {
		SpiderRecluseEntity entity = animatable;
		Level world = entity.level();
		double x = entity.getX();
		double y = entity.getY();
		double z = entity.getZ();

		// The procedure's scale is multiplied by the preview scale, so 1.5 and 2 store 3.
		float visualScale = (float) SpiderRecluseEntityVisualScaleProcedure.execute(entity);
		renderState.addGeckolibData(VISUAL_SCALE, visualScale * animatable.geckoPreviewScale());
	}

	@Override
	public void scaleModelForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, float widthScale, float heightScale) {
		// With no stored scale this is 1 and both axes pass through unchanged; a scale of 3 turns
		// widths and heights of 1 into 3.
		float visualScale = renderPassInfo.renderState().getOrDefaultGeckolibData(VISUAL_SCALE, 1f);
		super.scaleModelForRender(renderPassInfo, widthScale * visualScale, heightScale * visualScale);
	}

	/**
	 * A maximum death rotation of 0 keeps the body from tipping over while it dies.
	 */
	protected float getDeathMaxRotation(GeoRenderState entityRenderState) {
		return 0F;
	}

	@Override
	public String geckoRendererTexture(Entity raw, float partial) {
		if (raw instanceof SpiderRecluseEntity entity) {
			// A throwaway render state is built only to ask the model which texture it would use;
			// other entity types and a null texture both yield "default".
			GeoRenderState state = createRenderState(entity, null);
			this.getGeoModel().addAdditionalStateData(entity, null, state);
			Identifier id = this.getGeoModel().getTextureResource(state);
			return id == null ? "default" : id.toString();
		}
		return "default";
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		if (raw instanceof SpiderRecluseEntity entity) {
			GeoRenderState state = createRenderState(entity, null);
			this.getGeoModel().addAdditionalStateData(entity, null, state);
			BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(state));
			double visualScale = state.getOrDefaultGeckolibData(VISUAL_SCALE, 1f);
			// Width and depth use scaleWidth and height uses scaleHeight, each times visual scale
			// and entity scale; for example, visual scale 2, scaleWidth 1 and entity scale 0.5
			// give a width factor of 1.
			return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), visualScale * this.scaleWidth * entity.getScale(), visualScale * this.scaleHeight * entity.getScale(), visualScale * this.scaleWidth * entity.getScale());
		}
		// Entities of other types report an empty box.
		return new double[]{0, 0, 0};
	}

	public void geckoGlowPass(Identifier texture, Runnable draw) {
		// The previous mask is restored in finally, so a nested pass gets the outer mask back and
		// an exception in draw still clears this one.
		Identifier before = this.geckoGlowMask;
		try {
			this.geckoGlowMask = texture;
			draw.run();
		} finally {
			this.geckoGlowMask = before;
		}
	}

	@Override
    public void submitRenderTasks(RenderPassInfo<LivingEntityRenderState> renderPassInfo, OrderedSubmitNodeCollector submitNodeCollector, RenderType renderType) {
		// The glow path wins whenever a mask is set, the render type exists and the model loaded.
		if (this.geckoGlowMask != null && renderType != null && !renderPassInfo.model().isMissingno()) {
			GlowMaskSupport.submit(renderPassInfo, submitNodeCollector, renderType, this.geckoGlowMask, true);
			return;
		}
		EntityType<?> entityType = renderPassInfo.renderState().entityType;
		if (entityType != null && renderType != null && !renderPassInfo.renderState().isInvisible) {
			Identifier texture = this.getGeoModel().getTextureResource(renderPassInfo.renderState());
			// The mesh is keyed by the entity type's registry id; a false return falls through to
			// the cube path.
			if (AnimatedWorldMesh.submit(renderPassInfo, submitNodeCollector, renderType, texture, BuiltInRegistries.ENTITY_TYPE.getKey(entityType).toString()))
				return;
		}
		if (renderType != null && !renderPassInfo.model().isMissingno()) {
			CubeGeometrySupport.submit(renderPassInfo, submitNodeCollector, renderType);
			return;
		}
		// Reached only when the render type is null or the model is the missing-model placeholder.
		super.submitRenderTasks(renderPassInfo, submitNodeCollector, renderType);
	}

	/**
	 * x and z are tilt fractions in [-1, 1] along the wall's X and Z normal; offsetX and offsetZ
	 * are the matching sideways translation in blocks.
	 */
	private record SpiderWallPose(float x, float z, double offsetX, double offsetZ) {
	}

	/**
	 * Per-entity smoothing state. tick starts at Integer.MIN_VALUE so the first sample always
	 * advances. lastWallTarget stays null until a wall contact is measured.
	 */
	private static final class SpiderWallBlend {
		int tick = Integer.MIN_VALUE;
		Direction wallFace;
		long lastActiveTick = Long.MIN_VALUE;
		long lastContactTick = Long.MIN_VALUE;
		SpiderWallPose lastWallTarget;
		SpiderWallPose previous = new SpiderWallPose(0f, 0f, 0d, 0d);
		SpiderWallPose current = previous;
	}

	/**
	 * Weak keys let an unloaded entity drop its entry; entries are also removed once the pose
	 * settles upright.
	 */
	private final java.util.WeakHashMap<SpiderRecluseEntity, SpiderWallBlend> spiderWallBlends = new java.util.WeakHashMap<>();

	private SpiderWallPose sampleSpiderWallPose(SpiderRecluseEntity entity, float partialTick) {
		SpiderWallBlend blend = this.spiderWallBlends.get(entity);
		// An entity with no entry gets one only while its wall pose is active, so idle spiders
		// allocate nothing and get no pose.
		if (blend == null) {
			if (!entity.isSpiderWallPoseActive())
				return null;
			blend = new SpiderWallBlend();
			this.spiderWallBlends.put(entity, blend);
		}

		int tick = entity.tickCount;
		if (blend.tick != tick) {
			// Advance the blended pose once per entity tick; the displayed pose is
			// then interpolated between the previous and current states.
			SpiderWallPose target = this.spiderWallTarget(entity, blend);
			// Once both the target and the shown pose are upright, the entry is dropped and no
			// transform is applied.
			if (target.x() == 0f && target.z() == 0f && blend.current.x() == 0f && blend.current.z() == 0f) {
				this.spiderWallBlends.remove(entity);
				return null;
			}
			blend.previous = blend.current;
			// Move 20% towards the target each tick and snap once close enough.
			blend.current = blendSpiderWall(blend.previous, target, 0.20f);
			// Sums of absolute differences under 0.002 for both the tilt and the offset end the
			// easing. For example, easing from 0 to 1 goes 0.2, 0.36, 0.488 and so on.
			if (Math.abs(blend.current.x() - target.x()) + Math.abs(blend.current.z() - target.z()) < 0.002f
					&& Math.abs(blend.current.offsetX() - target.offsetX()) + Math.abs(blend.current.offsetZ() - target.offsetZ()) < 0.002d) {
				blend.current = target;
			}
			blend.tick = tick;
		}
		// The frame's pose is interpolated between the last two tick states by the clamped partial
		// tick.
		return blendSpiderWall(blend.previous, blend.current, net.minecraft.util.Mth.clamp(partialTick, 0f, 1f));
	}

	private static SpiderWallPose blendSpiderWall(SpiderWallPose from, SpiderWallPose to, float weight) {
		return new SpiderWallPose(
				net.minecraft.util.Mth.lerp(weight, from.x(), to.x()),
				net.minecraft.util.Mth.lerp(weight, from.z(), to.z()),
				net.minecraft.util.Mth.lerp(weight, from.offsetX(), to.offsetX()),
				net.minecraft.util.Mth.lerp(weight, from.offsetZ(), to.offsetZ()));
	}

	private SpiderWallPose spiderWallTarget(SpiderRecluseEntity entity, SpiderWallBlend blend) {
		SpiderWallPose upright = new SpiderWallPose(0f, 0f, 0d, 0d);
		long tick = entity.tickCount;

		// Keep a pose that was active within the last few ticks on a live,
		// unmounted entity; otherwise fall back to upright.
		if (entity.isSpiderWallPoseActive()) {
			blend.lastActiveTick = tick;
		} else if (!entity.isAlive() || entity.isPassenger() || tick < blend.lastActiveTick || blend.lastActiveTick < tick - 3L) {
			return upright;
		}

		AABB box = entity.getBoundingBox();
		Level level = entity.level();
		// Slack is half the box height. support is how far the box can drop within that slack
		// before it hits a block, so a value near 0 means it stands on ground and stays upright.
		double slack = box.getYsize() * 0.5D;
		double support = Shapes.collide(Direction.Axis.Y, box, level.getBlockCollisions(entity, box.expandTowards(0.0D, -slack, 0.0D)), -slack);
		if (slack <= 1.0E-6D || support >= -1.0E-6D)
			return upright;

		// Strength is the part of the slack with no floor; a height of 1 gives a slack of 0.5, and
		// a support of -0.25 gives a strength of 0.5.
		float strength = (float) Mth.clamp(-support / slack, 0.0D, 1.0D);
		Direction face = entity.syncedSpiderWallFace();
		// The synced face is preferred; only without it does the entity search for a contact,
		// given the face used last time.
		SpiderRecluseEntity.SpiderWallContact contact = face == null ? entity.findSpiderWallContact(blend.wallFace) : null;
		if (face == null && contact == null) {
			// Reuse the last measured target for a few ticks after losing wall contact.
			if (blend.lastWallTarget != null && tick >= blend.lastContactTick && tick - blend.lastContactTick <= 3L) {
				// The last target is rescaled so that |x|+|z| equals strength, capped at 1. A
				// stored x of 0.8 with strength 0.4 gives a weight of 0.5 and x 0.4. The 1e-3
				// floor avoids dividing by zero.
				return blendSpiderWall(upright, blend.lastWallTarget, Math.min(1f, strength / Math.max(Math.abs(blend.lastWallTarget.x()) + Math.abs(blend.lastWallTarget.z()), 1.0E-3f)));
			}
			return upright;
		}

		blend.lastContactTick = tick;
		blend.wallFace = face != null ? face : contact.direction();
		int dx = blend.wallFace.getStepX();
		int dz = blend.wallFace.getStepZ();
		// Distance runs from the entity's centre to the box side facing the wall, plus any
		// measured gap. Facing east with half-width 0.7, gap 0.1 and strength 1 gives x 1 and
		// offsetX 0.8.
		double distance = dx > 0 ? box.maxX - entity.getX() : dx < 0 ? entity.getX() - box.minX : dz > 0 ? box.maxZ - entity.getZ() : entity.getZ() - box.minZ;
		distance += contact == null ? 0.0D : contact.gap();
		blend.lastWallTarget = new SpiderWallPose(dx * strength, dz * strength, dx * distance * strength, dz * distance * strength);
		return blend.lastWallTarget;
	}

	private static void applySpiderWallPose(PoseStack stack, SpiderWallPose wall) {
		if (wall == null)
			return;
		// The translation comes before the rotations, so the offset is in the unrotated frame; x
		// of 1 rolls 90° about Z, and z of 1 pitches -90° about X.
		stack.translate(wall.offsetX(), 0.0D, wall.offsetZ());
		stack.mulPose(Axis.ZP.rotationDegrees(90f * wall.x()));
		stack.mulPose(Axis.XP.rotationDegrees(-90f * wall.z()));
	}

	/**
	 * Carries the sampled pose from state capture to preRenderPass.
	 */
	private static final DataTicket<SpiderWallPose> SPIDER_WALL_POSE = DataTicket.create("lanvirel_spider_recluse_spider_wall_pose", SpiderWallPose.class);

	private void captureSpiderWallPose(SpiderRecluseEntity entity, LivingEntityRenderState state, float partialTick) {
		SpiderWallPose wall = this.sampleSpiderWallPose(entity, partialTick);
		// A null sample stores nothing, so preRenderPass reads its null default and leaves the
		// stack untouched.
		if (wall != null)
			state.addGeckolibData(SPIDER_WALL_POSE, wall);
	}

	@Override
	public void captureDefaultRenderState(SpiderRecluseEntity entity, Void related, LivingEntityRenderState state, float partialTick) {
		super.captureDefaultRenderState(entity, related, state, partialTick);
		// The wall pose is added after super so it is not lost when super fills in the state.
		this.captureSpiderWallPose(entity, state, partialTick);
	}

	@Override
	public void preRenderPass(RenderPassInfo<LivingEntityRenderState> pass, SubmitNodeCollector submitNodeCollector) {
		super.preRenderPass(pass, submitNodeCollector);
		// Applied after super's pre-pass transforms, so the tilt composes on top of them.
		applySpiderWallPose(pass.poseStack(), pass.renderState().getOrDefaultGeckolibData(SPIDER_WALL_POSE, null));
	}
}
