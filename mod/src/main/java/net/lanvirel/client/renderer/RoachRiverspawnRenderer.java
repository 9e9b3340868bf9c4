/*
 * Renders the roach entity through GeckoLib and tilts it against walls. addRenderData stores a
 * visual scale that scaleModelForRender and geckoRendererDefaultBounds multiply into the model
 * size. captureDefaultRenderState samples an eased wall pose for each entity and stores it in the
 * render state, and preRenderPass later rotates the pose stack with it. submitRenderTasks tries
 * the glow mask while geckoGlowPass runs, then the animated mesh, then cube geometry, then
 * GeckoLib's own drawing.
 */
package net.lanvirel.client.renderer;

import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.RenderPassInfo;

import java.util.WeakHashMap;

import net.lanvirel.entity.RoachRiverspawnEntity;
import net.lanvirel.entity.model.RoachRiverspawnModel;
import net.lanvirel.procedures.BloodWormEntityVisualScaleProcedure;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;

public class RoachRiverspawnRenderer extends GeoEntityRenderer<RoachRiverspawnEntity, LivingEntityRenderState>
        implements GeckoRendererTextureSource, GeckoRendererBoundsSource {
	public static final DataTicket<Float> VISUAL_SCALE = DataTicket.create(
			"lanvirel_roach_riverspawn_visual_scale", Float.class);
	/**
	 * Non-null only inside geckoGlowPass.
	 */
	private net.minecraft.resources.Identifier geckoGlowMask;

	public RoachRiverspawnRenderer(EntityRendererProvider.Context context) {
		super(context, new RoachRiverspawnModel());
		this.shadowRadius = 0.0f;
	}

	@Override
	public RenderType getRenderType(LivingEntityRenderState renderState, net.minecraft.resources.Identifier texture) {
		// Invisible entities fall back to GeckoLib's default type.
		if (!renderState.isInvisible)
			return RenderTypes.entityCutout(texture);
		return super.getRenderType(renderState, texture);
	}

	/**
	 * Each hidden bone hides its children too, and BonePoseSupport runs after the head rotation.
	 */
	public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, BoneSnapshots snapshots) {
		snapshots.ifPresent("hitbox", (snapshot) -> {
			snapshot.skipRender(true).skipChildrenRender(true);
		});
		snapshots.ifPresent("tag_name", (snapshot) -> {
			snapshot.skipRender(true).skipChildrenRender(true);
		});
		com.geckolib.constant.DefaultAnimations.hardcodedHeadRotation(renderPassInfo, snapshots, "head");
		BonePoseSupport.apply(renderPassInfo.renderState(), snapshots);
	}

	@Override
	public void addRenderData(RoachRiverspawnEntity animatable, Void relatedObject, LivingEntityRenderState renderState, float partialTick) {
		Level world = animatable.level();
		double x = animatable.getX();
		double y = animatable.getY();
		double z = animatable.getZ();
		// The stored scale is the procedure result times the preview scale, e.g. 0.5 × 2.0 = 1.0.
		float scale = (float) BloodWormEntityVisualScaleProcedure.execute(animatable);
		renderState.addGeckolibData(VISUAL_SCALE, scale * animatable.geckoPreviewScale());
	}

	@Override
	public void scaleModelForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, float widthScale, float heightScale) {
		float scale = renderPassInfo.renderState().getOrDefaultGeckolibData(VISUAL_SCALE, 1.0f);
		super.scaleModelForRender(renderPassInfo, widthScale * scale, heightScale * scale);
	}

	@Override
	public String geckoRendererTexture(Entity animatable, float partialTick) {
		// The model fills a throwaway state, so the texture lookup gets the same inputs as it
		// would in a frame. A null id, or another entity type, yields "default".
		if (animatable instanceof RoachRiverspawnEntity entity) {
			var state = createRenderState(entity, null);
			getGeoModel().addAdditionalStateData(entity, null, state);
			net.minecraft.resources.Identifier id = getGeoModel().getTextureResource(state);
			return id == null ? "default" : id.toString();
		}
		return "default";
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity animatable) {
		if (animatable instanceof RoachRiverspawnEntity entity) {
			var state = createRenderState(entity, null);
			getGeoModel().addAdditionalStateData(entity, null, state);
			var model = getGeoModel().getBakedModel(getGeoModel().getModelResource(state));
			// The scale defaults to 1.0, and X and Z both use the width factor. Example: scale
			// 0.5, scaleWidth 1.0 and entity scale 2.0 give a horizontal factor of 1.0.
			double scale = state.getOrDefaultGeckolibData(VISUAL_SCALE, 1.0f).doubleValue();
			return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale * scaleWidth * entity.getScale(), scale * scaleHeight * entity.getScale(), scale * scaleWidth * entity.getScale());
		}
		return new double[]{0.0, 0.0, 0.0};
	}

	/**
	 * The finally restores the outer mask, so nested calls and exceptions don't leave a glow mask
	 * set.
	 */
	public void geckoGlowPass(net.minecraft.resources.Identifier texture, Runnable draw) {
		net.minecraft.resources.Identifier before = geckoGlowMask;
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
		// With a missing model the glow and cube paths are skipped, but the animated mesh may
		// still draw.
		if (geckoGlowMask != null && type != null && !pass.model().isMissingno()) {
			GlowMaskSupport.submit(pass, tasks, type, geckoGlowMask, true);
			return;
		}
		net.minecraft.world.entity.EntityType<?> entityType = pass.renderState().entityType;
		if (entityType != null && type != null && !pass.renderState().isInvisible) {
			net.minecraft.resources.Identifier texture = getGeoModel().getTextureResource(pass.renderState());
			// The registry key names the mesh, and false means nothing was submitted.
			if (AnimatedWorldMesh.submit(pass, tasks, type, texture, net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(entityType).toString())) {
				return;
			}
		}
		if (type != null && !pass.model().isMissingno()) {
			CubeGeometrySupport.submit(pass, tasks, type);
			return;
		}
		super.submitRenderTasks(pass, tasks, type);
	}

	/**
	 * x and z are signed tilt fractions in −1..1, and the offsets shift the model before it
	 * rotates.
	 */
	private record SpiderWallPose(float x, float z, double offsetX, double offsetZ) {
	}

	/**
	 * tick is the last entity tick processed. The MIN_VALUE starts force an update on the first
	 * sample and mark activity and contact as long past.
	 */
	private static final class SpiderWallBlend {
		int tick = Integer.MIN_VALUE;
		Direction wallFace;
		long lastActiveTick = Long.MIN_VALUE;
		long lastContactTick = Long.MIN_VALUE;
		SpiderWallPose lastWallTarget;
		SpiderWallPose previous = new SpiderWallPose(0.0F, 0.0F, 0.0, 0.0);
		SpiderWallPose current = previous;
	}

	/**
	 * Weak keys drop entries along with their entity, and settled entries are also removed.
	 */
	private final WeakHashMap<RoachRiverspawnEntity, SpiderWallBlend> spiderWallBlends = new WeakHashMap<>();

	private SpiderWallPose sampleSpiderWallPose(RoachRiverspawnEntity entity, float partialTick) {
		SpiderWallBlend blend = spiderWallBlends.get(entity);
		if (blend == null) {
			if (!entity.isSpiderWallPoseActive())
				return null;
			blend = new SpiderWallBlend();
			spiderWallBlends.put(entity, blend);
		}
		int tick = entity.tickCount;
		if (blend.tick != tick) {
			SpiderWallPose target = spiderWallTarget(entity, blend);
			// When the target and the eased tilt are both upright, the entry is dropped and null
			// keeps the pose out of the state.
			if (target.x() == 0.0F && target.z() == 0.0F && blend.current.x() == 0.0F && blend.current.z() == 0.0F) {
				spiderWallBlends.remove(entity);
				return null;
			}
			blend.previous = blend.current;
			// Each tick covers 20% of the remaining gap, so going from 0 toward 1 gives 0.2, 0.36,
			// 0.488.
			blend.current = blendSpiderWall(blend.previous, target, 0.20F);
			// Once the total difference is below 0.002, the pose snaps to the target.
			if (Math.abs(blend.current.x() - target.x()) + Math.abs(blend.current.z() - target.z()) < 0.002F
					&& Math.abs(blend.current.offsetX() - target.offsetX()) + Math.abs(blend.current.offsetZ() - target.offsetZ()) < 0.002)
				blend.current = target;
			blend.tick = tick;
		}
		// Between ticks, the previous and current poses are interpolated by the partial tick.
		return blendSpiderWall(blend.previous, blend.current, Mth.clamp(partialTick, 0.0F, 1.0F));
	}

	private static SpiderWallPose blendSpiderWall(SpiderWallPose from, SpiderWallPose to, float weight) {
		return new SpiderWallPose(
				Mth.lerp(weight, from.x(), to.x()),
				Mth.lerp(weight, from.z(), to.z()),
				Mth.lerp(weight, from.offsetX(), to.offsetX()),
				Mth.lerp(weight, from.offsetZ(), to.offsetZ())
		);
	}

	private SpiderWallPose spiderWallTarget(RoachRiverspawnEntity entity, SpiderWallBlend blend) {
		SpiderWallPose upright = new SpiderWallPose(0.0F, 0.0F, 0.0, 0.0);
		long tick = entity.tickCount;
		// An inactive pose lingers for up to three ticks unless the entity is dead or riding, or
		// its tick count went back.
		if (entity.isSpiderWallPoseActive())
			blend.lastActiveTick = tick;
		else if (!entity.isAlive() || entity.isPassenger() || tick < blend.lastActiveTick || blend.lastActiveTick < tick - 3L)
			return upright;

		AABB box = entity.getBoundingBox();
		Level level = entity.level();
		// The probe reaches down half the box height. down is the allowed move, which is near 0
		// when standing on a block, so no tilt results.
		double clearance = box.getYsize() * 0.5;
		double down = Shapes.collide(Direction.Axis.Y, box, level.getBlockCollisions(entity, box.expandTowards(0.0, -clearance, 0.0)), -clearance);
		if (clearance <= 1.0E-6 || down >= -1.0E-6)
			return upright;

		// Example: a 0.6-tall box probes 0.3, and a free drop of 0.15 gives tilt 0.5.
		float tilt = (float) Mth.clamp(-down / clearance, 0.0, 1.0);
		Direction face = entity.syncedSpiderWallFace();
		// A synced face wins. Otherwise the contact search is given the last known face.
		RoachRiverspawnEntity.SpiderWallContact contact = face == null ? entity.findSpiderWallContact(blend.wallFace) : null;
		if (face == null && contact == null) {
			// A wall target from the last three ticks is rescaled to the new tilt. An old tilt of
			// 0.8 and a new one of 0.4 give weight 0.5 and x 0.4.
			if (blend.lastWallTarget != null && tick >= blend.lastContactTick && tick - blend.lastContactTick <= 3L)
				return blendSpiderWall(upright, blend.lastWallTarget, Math.min(1.0F, tilt / Math.max(Math.abs(blend.lastWallTarget.x()) + Math.abs(blend.lastWallTarget.z()), 0.001F)));
			return upright;
		}

		blend.lastContactTick = tick;
		blend.wallFace = face == null ? contact.direction() : face;
		int x = blend.wallFace.getStepX();
		int z = blend.wallFace.getStepZ();
		// This is the distance from the entity's position to the box side facing the wall, with X
		// steps checked before Z.
		double edge = x > 0 ? box.maxX - entity.getX()
				: x < 0 ? entity.getX() - box.minX
				: z > 0 ? box.maxZ - entity.getZ()
				: entity.getZ() - box.minZ;
		double distance = edge + (contact == null ? 0.0 : contact.gap());
		// Example: an east face (x = 1), edge 0.3, gap 0.1 and tilt 1 give tilt x 1 and offset x
		// 0.4.
		blend.lastWallTarget = new SpiderWallPose(x * tilt, z * tilt, x * distance * tilt, z * distance * tilt);
		return blend.lastWallTarget;
	}

	private static void applySpiderWallPose(com.mojang.blaze3d.vertex.PoseStack stack, SpiderWallPose wall) {
		if (wall == null)
			return;
		// Translating first makes the rotations pivot on the shifted point. A full x tilt is 90°
		// about Z, and a full z tilt is −90° about X.
		stack.translate(wall.offsetX(), 0.0, wall.offsetZ());
		stack.mulPose(com.mojang.math.Axis.ZP.rotationDegrees(90.0F * wall.x()));
		stack.mulPose(com.mojang.math.Axis.XP.rotationDegrees(-90.0F * wall.z()));
	}

	private static final DataTicket<SpiderWallPose> SPIDER_WALL_POSE = DataTicket.create(
			"lanvirel_roach_riverspawn_spider_wall_pose", SpiderWallPose.class);

	private void captureSpiderWallPose(RoachRiverspawnEntity entity, LivingEntityRenderState state, float partialTick) {
		SpiderWallPose wall = sampleSpiderWallPose(entity, partialTick);
		if (wall != null)
			state.addGeckolibData(SPIDER_WALL_POSE, wall);
	}

	@Override
	public void captureDefaultRenderState(RoachRiverspawnEntity entity, Void related, LivingEntityRenderState state, float partialTick) {
		super.captureDefaultRenderState(entity, related, state, partialTick);
		captureSpiderWallPose(entity, state, partialTick);
	}

	@Override
	public void preRenderPass(RenderPassInfo<LivingEntityRenderState> pass,
			net.minecraft.client.renderer.SubmitNodeCollector tasks) {
		super.preRenderPass(pass, tasks);
		// This is applied after GeckoLib's pass setup, and when no pose is stored the stack is
		// left untouched.
		applySpiderWallPose(pass.poseStack(), pass.renderState().getOrDefaultGeckolibData(SPIDER_WALL_POSE, (SpiderWallPose) null));
	}
}
