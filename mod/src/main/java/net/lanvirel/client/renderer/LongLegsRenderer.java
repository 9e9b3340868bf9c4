/*
 * Draws the long-legs entity through GeckoLib at 1.7 times its preview scale and tilts the model
 * onto a wall it is climbing. captureDefaultRenderState runs on the entity side each frame. It
 * samples a per-entity wall blend kept in a weak map, stores the resulting pose under a data
 * ticket, and swaps the body yaw for the entity's own visual yaw. preRenderPass later reads that
 * ticket and applies the pose to the pose stack. Submission tries a glow-mask pass, then an
 * animated world mesh, then cube geometry, and only then GeckoLib's default.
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

import net.lanvirel.entity.LongLegsEntity;
import net.lanvirel.entity.model.LongLegsModel;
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

public class LongLegsRenderer extends GeoEntityRenderer<LongLegsEntity, LivingEntityRenderState>
		implements GeckoRendererTextureSource, GeckoRendererBoundsSource {
	/**
	 * Carries the per-frame scale from addRenderData to scaleModelForRender and the bounds query.
	 * Its own id keeps it apart from the tiny variant's ticket.
	 */
	public static final DataTicket<Float> VISUAL_SCALE = DataTicket.create(
			"lanvirel_long_legs_visual_scale", Float.class);
	/**
	 * Non-null only while geckoGlowPass runs its callback, which diverts submitRenderTasks to the
	 * glow-mask path.
	 */
	private Identifier geckoGlowMask;

	public LongLegsRenderer(EntityRendererProvider.Context context) {
		super(context, new LongLegsModel());
		this.shadowRadius = 0.1f;
	}

	@Override
	public RenderType getRenderType(LivingEntityRenderState renderState,
			Identifier texture) {
		// Invisible entities keep the superclass choice; visible ones use an alpha-tested cutout
		// type with no blending.
		return renderState.isInvisible
				? super.getRenderType(renderState, texture)
				: RenderTypes.entityCutout(texture);
	}

	public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo,
			BoneSnapshots snapshots) {
		// Each helper bone is skipped together with all its children; ifPresent leaves models
		// without the bone untouched.
		snapshots.ifPresent("hitbox",
				snapshot -> snapshot.skipRender(true).skipChildrenRender(true));
		snapshots.ifPresent("tag_name",
				snapshot -> snapshot.skipRender(true).skipChildrenRender(true));
		BonePoseSupport.apply(renderPassInfo.renderState(), snapshots);
	}

	@Override
	public void addRenderData(LongLegsEntity animatable, Void relatedObject,
			LivingEntityRenderState renderState, float partialTick) {
		// A preview scale of 1 gives 1.7; a preview scale of 0.5 gives 0.85.
		float scale = 1.7f;
		renderState.addGeckolibData(VISUAL_SCALE,
				scale * animatable.geckoPreviewScale());
	}

	@Override
	public void scaleModelForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo,
			float widthScale, float heightScale) {
		// Falls back to 1.0 when no scale was stored, leaving the incoming width and height
		// unchanged.
		float visualScale = renderPassInfo.renderState()
				.getOrDefaultGeckolibData(VISUAL_SCALE, 1.0f);
		super.scaleModelForRender(
				renderPassInfo, widthScale * visualScale, heightScale * visualScale);
	}

	@Override
	public String geckoRendererTexture(Entity entity, float partialTick) {
		// Other entity types and a null texture both yield "default"; otherwise a fresh state
		// filled by the model decides the texture.
		if (!(entity instanceof LongLegsEntity animatable))
			return "default";
		GeoRenderState state = this.createRenderState(animatable, null);
		this.getGeoModel().addAdditionalStateData(animatable, null, state);
		Identifier texture = this.getGeoModel().getTextureResource(state);
		return texture == null ? "default" : texture.toString();
	}

	private float ultimateVisualYaw(LongLegsEntity entity, float partialTick,
			float vanillaYaw) {
		return entity.ultimateSampleVisualYaw(partialTick, vanillaYaw);
	}

	@Override
	public void captureDefaultRenderState(LongLegsEntity entity, Void relatedObject,
			LivingEntityRenderState state, float partialTick) {
		// The superclass capture must run first so the yaw ticket and bodyRot hold vanilla values
		// before they are read and replaced.
		super.captureDefaultRenderState(entity, relatedObject, state, partialTick);
		captureSpiderWallPose(entity, state, partialTick);
		float vanillaYaw = state.getOrDefaultGeckolibData(
				DataTickets.ENTITY_BODY_YAW, state.bodyRot);
		float bodyYaw = ultimateVisualYaw(entity, partialTick, vanillaYaw);
		// Writing both the ticket and bodyRot keeps GeckoLib data and the vanilla field in
		// agreement.
		state.addGeckolibData(DataTickets.ENTITY_BODY_YAW, bodyYaw);
		state.bodyRot = bodyYaw;
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity entity) {
		if (!(entity instanceof LongLegsEntity animatable))
			return new double[3];
		GeoRenderState state = this.createRenderState(animatable, null);
		this.getGeoModel().addAdditionalStateData(animatable, null, state);
		BakedGeoModel model = this.getGeoModel().getBakedModel(
				this.getGeoModel().getModelResource(state));
		// The width factor fills the first and third entries; visual scale 1.7, scaleWidth 1 and
		// entity scale 2 give 3.4 on both horizontal axes. Other entity types got three zeros
		// above.
		double visualScale = state.getOrDefaultGeckolibData(VISUAL_SCALE, 1.0f);
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model),
				visualScale * this.scaleWidth * animatable.getScale(),
				visualScale * this.scaleHeight * animatable.getScale(),
				visualScale * this.scaleWidth * animatable.getScale());
	}

	/**
	 * Restoring in finally unwinds nested passes in order and never leaves a mask set after draw
	 * throws.
	 */
	public void geckoGlowPass(Identifier glowMask, Runnable draw) {
		Identifier previous = this.geckoGlowMask;
		try {
			this.geckoGlowMask = glowMask;
			draw.run();
		} finally {
			this.geckoGlowMask = previous;
		}
	}

	@Override
	public void submitRenderTasks(
			RenderPassInfo<LivingEntityRenderState> pass,
			OrderedSubmitNodeCollector tasks, RenderType renderType) {
		// Glow needs a mask, a render type and a model other than missingno; otherwise the normal
		// chain continues.
		if (this.geckoGlowMask != null && renderType != null) {
			if (!pass.model().isMissingno()) {
				GlowMaskSupport.submit(
						pass, tasks, renderType, this.geckoGlowMask, true);
				return;
			}
		}
		// The mesh is keyed by the entity type's registry id and tried only for visible entities;
		// a false return falls through to cube geometry.
		EntityType<?> entityType = pass.renderState().entityType;
		if (entityType != null && renderType != null
				&& !pass.renderState().isInvisible) {
			Identifier texture = this.getGeoModel().getTextureResource(
					pass.renderState());
			if (AnimatedWorldMesh.submit(pass, tasks, renderType, texture,
					BuiltInRegistries.ENTITY_TYPE.getKey(entityType).toString())) {
				return;
			}
		}
		if (renderType != null && !pass.model().isMissingno()) {
			CubeGeometrySupport.submit(pass, tasks, renderType);
			return;
		}
		// Reached only with a null render type or the missingno model.
		super.submitRenderTasks(pass, tasks, renderType);
	}

	/**
	 * Per-entity blend state. tick starts at MIN_VALUE so the first sample always updates.
	 * previous and current are the last two tick poses for partial-tick interpolation, and the two
	 * tick stamps bound three-tick grace windows.
	 */
	private static final class SpiderWallBlend {
		int tick = Integer.MIN_VALUE;
		Direction wallFace;
		SpiderWallPose previous = new SpiderWallPose(0.0f, 0.0f, 0.0, 0.0);
		SpiderWallPose current = this.previous;
		long lastActiveTick = Long.MIN_VALUE;
		long lastContactTick = Long.MIN_VALUE;
		SpiderWallPose lastWallTarget;
	}

	/**
	 * x and z are tilt fractions along the wall face's X and Z steps, scaled by fade; the offsets
	 * are the sideways shift in blocks.
	 */
	private record SpiderWallPose(
			float x, float z, double offsetX, double offsetZ) {
	}

	/**
	 * Weak keys drop entries for unreferenced entities; entries are also removed once the pose
	 * settles upright.
	 */
	private final WeakHashMap<LongLegsEntity, SpiderWallBlend> spiderWallBlends = new WeakHashMap<>();

	private SpiderWallPose sampleSpiderWallPose(LongLegsEntity entity, float partialTick) {
		SpiderWallBlend blend = this.spiderWallBlends.get(entity);
		if (blend == null) {
			if (!entity.isSpiderWallPoseActive())
				return null;
			blend = new SpiderWallBlend();
			this.spiderWallBlends.put(entity, blend);
		}
		int tick = entity.tickCount;
		// The target is recomputed once per entity tick; other frames in that tick only
		// reinterpolate.
		if (blend.tick != tick) {
			SpiderWallPose target = spiderWallTarget(entity, blend);
			// Upright target and current tilt end the blend and free the entry, so later frames
			// return null until the pose activates again.
			if (target.x() == 0.0f && target.z() == 0.0f
					&& blend.current.x() == 0.0f && blend.current.z() == 0.0f) {
				this.spiderWallBlends.remove(entity);
				return null;
			}
			blend.previous = blend.current;
			// Each tick covers 20% of the remaining distance: from tilt 0 toward 1, current goes
			// 0.2, 0.36, 0.488.
			blend.current = blendSpiderWall(blend.previous, target, 0.20f);
			// Snaps once both tilt and offset sums differ by under 0.002, ending the endless
			// approach.
			if (Math.abs(blend.current.x() - target.x())
					+ Math.abs(blend.current.z() - target.z()) < 0.002f
					&& Math.abs(blend.current.offsetX() - target.offsetX())
					+ Math.abs(blend.current.offsetZ() - target.offsetZ()) < 0.002)
				blend.current = target;
			blend.tick = tick;
		}
		return blendSpiderWall(
				blend.previous, blend.current,
				Mth.clamp(partialTick, 0.0f, 1.0f));
	}

	private static SpiderWallPose blendSpiderWall(
			SpiderWallPose from, SpiderWallPose to, float weight) {
		return new SpiderWallPose(
				Mth.lerp(weight, from.x(), to.x()),
				Mth.lerp(weight, from.z(), to.z()),
				Mth.lerp(weight, from.offsetX(), to.offsetX()),
				Mth.lerp(weight, from.offsetZ(), to.offsetZ()));
	}

	// Target tilt toward the climbed wall, scaled by how much free space lies below the entity.
	private SpiderWallPose spiderWallTarget(LongLegsEntity entity, SpiderWallBlend blend) {
		SpiderWallPose upright = new SpiderWallPose(0.0f, 0.0f, 0.0, 0.0);
		long tick = entity.tickCount;
		// Inactive poses still get a tilt for three ticks after the last active one. Dead or
		// riding entities, or a tick count below the stamp, go upright at once.
		if (entity.isSpiderWallPoseActive())
			blend.lastActiveTick = tick;
		else if (!entity.isAlive() || entity.isPassenger()
				|| tick < blend.lastActiveTick
				|| blend.lastActiveTick < tick - 3)
			return upright;
		AABB box = entity.getBoundingBox();
		Level level = entity.level();
		// down is the movement the floor allows, so near zero means ground directly beneath. With
		// box height 2 the probe is 1; a floor 0.4 below gives fade 0.4.
		double gravityTolerance = box.getYsize() * 0.5;
		double down = Shapes.collide(Direction.Axis.Y, box,
				level.getBlockCollisions(entity, box.expandTowards(0.0, -gravityTolerance, 0.0)),
				-gravityTolerance);
		if (gravityTolerance <= 1.0E-6 || down >= -1.0E-6)
			return upright;
		float fade = (float) Mth.clamp(-down / gravityTolerance, 0.0, 1.0);
		// The synced face wins; only without it is a contact searched, with the remembered face as
		// a hint.
		Direction attached = entity.syncedSpiderWallFace();
		LongLegsEntity.SpiderWallContact contact = attached == null
				? entity.findSpiderWallContact(blend.wallFace)
				: null;
		if (attached == null && contact == null) {
			// Reuses the last wall target for three ticks, rescaled so its tilt equals the current
			// fade: last x 0.8 and fade 0.5 give weight 0.625, so x becomes 0.5.
			if (blend.lastWallTarget != null && tick >= blend.lastContactTick
					&& tick - blend.lastContactTick <= 3)
				return blendSpiderWall(upright, blend.lastWallTarget,
						Math.min(1.0f, fade / Math.max(0.001f,
								Math.abs(blend.lastWallTarget.x()) + Math.abs(blend.lastWallTarget.z()))));
			return upright;
		}
		blend.lastContactTick = tick;
		blend.wallFace = attached != null ? attached : contact.direction();
		int sx = blend.wallFace.getStepX();
		int sz = blend.wallFace.getStepZ();
		// Centre-to-box-face distance on the wall side plus any contact gap: an east wall 0.3 from
		// centre with gap 0.1 gives 0.4, so fade 1 yields x 1 and offsetX 0.4.
		double distance = (sx > 0 ? box.maxX - entity.getX()
				: sx < 0 ? entity.getX() - box.minX
				: sz > 0 ? box.maxZ - entity.getZ() : entity.getZ() - box.minZ)
				+ (contact == null ? 0.0 : contact.gap());
		blend.lastWallTarget = new SpiderWallPose(
				sx * fade, sz * fade, sx * distance * fade, sz * distance * fade);
		return blend.lastWallTarget;
	}

	private static void applySpiderWallPose(PoseStack poseStack, SpiderWallPose pose) {
		if (pose == null)
			return;
		poseStack.translate(pose.offsetX(), 0.0, pose.offsetZ());
		// Rotations follow the translation, so they pivot at the shifted origin; x 1 rolls 90
		// degrees about Z.
		poseStack.mulPose(Axis.ZP.rotationDegrees(90.0f * pose.x()));
		poseStack.mulPose(Axis.XP.rotationDegrees(-90.0f * pose.z()));
	}
	private static final DataTicket<SpiderWallPose> SPIDER_WALL_POSE = DataTicket.create(
			"lanvirel_long_legs_spider_wall_pose", SpiderWallPose.class);

	private void captureSpiderWallPose(LongLegsEntity entity, LivingEntityRenderState state,
			float partialTick) {
		SpiderWallPose pose = sampleSpiderWallPose(entity, partialTick);
		// Null poses are not stored, so preRenderPass gets its null default and leaves the stack
		// alone.
		if (pose != null)
			state.addGeckolibData(SPIDER_WALL_POSE, pose);
	}

	@Override
	public void preRenderPass(RenderPassInfo<LivingEntityRenderState> pass,
			SubmitNodeCollector collector) {
		super.preRenderPass(pass, collector);
		// The wall tilt is pushed after the superclass pre-pass has run.
		applySpiderWallPose(pass.poseStack(),
				pass.renderState().getOrDefaultGeckolibData(SPIDER_WALL_POSE, null));
	}
}
