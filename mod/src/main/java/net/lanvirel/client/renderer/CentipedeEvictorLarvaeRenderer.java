/*
 * Renders the centipede evictor larvae through GeckoLib at twice its preview scale, with
 * GeckoLib's head rotation on the fronthead bone and a tilt onto walls. Each frame
 * captureDefaultRenderState samples an eased wall pose into the render state and swaps the body
 * yaw for the entity's visual yaw; preRenderPass later applies that pose to the pose stack. Wall
 * easing keeps per-entity state in a weak map, advanced once per entity tick and interpolated
 * within it. Drawing picks a glow-mask, world-mesh, cube-geometry or default path.
 */
package net.lanvirel.client.renderer;

import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.constant.DataTickets;
import com.geckolib.constant.DefaultAnimations;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.WeakHashMap;

import net.lanvirel.entity.CentipedeEvictorLarvaeEntity;
import net.lanvirel.entity.model.CentipedeEvictorLarvaeModel;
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

public class CentipedeEvictorLarvaeRenderer extends GeoEntityRenderer<CentipedeEvictorLarvaeEntity, LivingEntityRenderState>
		implements GeckoRendererTextureSource, GeckoRendererBoundsSource {
	public static final DataTicket<Float> VISUAL_SCALE = DataTicket.create("lanvirel_centipede_evictor_larvae_visual_scale", Float.class);
	private Identifier geckoGlowMask;

	public CentipedeEvictorLarvaeRenderer(EntityRendererProvider.Context context) {
		super(context, new CentipedeEvictorLarvaeModel());
		this.shadowRadius = 0f;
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
		// Head rotation is applied to the fronthead bone before BonePoseSupport runs, so that call
		// comes after it.
		DefaultAnimations.hardcodedHeadRotation(renderPassInfo, snapshots, "fronthead");
		BonePoseSupport.apply(renderPassInfo.renderState(), snapshots);
	}

	@Override
	public void addRenderData(CentipedeEvictorLarvaeEntity animatable, Void relatedObject, LivingEntityRenderState renderState, float partialTick) {
		// Base factor 2: a preview scale of 1 stores 2, so scaleModelForRender doubles both axes.
		float scale = 2.0F;
		renderState.addGeckolibData(VISUAL_SCALE, scale * animatable.geckoPreviewScale());
	}

	@Override
	public void scaleModelForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, float widthScale, float heightScale) {
		float scale = renderPassInfo.renderState().getOrDefaultGeckolibData(VISUAL_SCALE, 1.0F);
		super.scaleModelForRender(renderPassInfo, widthScale * scale, heightScale * scale);
	}

	@Override
	public String geckoRendererTexture(Entity raw, float partial) {
		if (raw instanceof CentipedeEvictorLarvaeEntity entity) {
			GeoRenderState state = this.createRenderState(entity, null);
			this.getGeoModel().addAdditionalStateData(entity, null, state);
			Identifier id = this.getGeoModel().getTextureResource(state);
			return id == null ? "default" : id.toString();
		}
		return "default";
	}

	private float ultimateVisualYaw(CentipedeEvictorLarvaeEntity entity, float partialTick, float vanillaYaw) {
		return entity.ultimateSampleVisualYaw(partialTick, vanillaYaw);
	}

	@Override
	public void captureDefaultRenderState(CentipedeEvictorLarvaeEntity entity, Void related, LivingEntityRenderState state, float partialTick) {
		super.captureDefaultRenderState(entity, related, state, partialTick);
		this.captureSpiderWallPose(entity, state, partialTick);
		// Reads the yaw left by super, falling back to bodyRot, and writes the visual yaw to both
		// the ticket and bodyRot so the two agree.
		float original = state.getOrDefaultGeckolibData(DataTickets.ENTITY_BODY_YAW, state.bodyRot);
		float yaw = this.ultimateVisualYaw(entity, partialTick, original);
		state.addGeckolibData(DataTickets.ENTITY_BODY_YAW, yaw);
		state.bodyRot = yaw;
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		if (raw instanceof CentipedeEvictorLarvaeEntity entity) {
			GeoRenderState state = this.createRenderState(entity, null);
			this.getGeoModel().addAdditionalStateData(entity, null, state);
			BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(state));
			double scale = state.getOrDefaultGeckolibData(VISUAL_SCALE, 1.0F);
			// Bounds are width, height, width, scaled by the stored visual scale, the renderer's
			// axis scale and the entity scale; other types get zeros.
			return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale * this.scaleWidth * entity.getScale(),
					scale * this.scaleHeight * entity.getScale(), scale * this.scaleWidth * entity.getScale());
		}
		return new double[3];
	}

	public void geckoGlowPass(Identifier texture, Runnable draw) {
		// Restoring in finally lets nested passes work and clears the mask if the draw throws.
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
			Identifier texture = this.getGeoModel().getTextureResource(pass.renderState());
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
	 * x and z are signed tilt fractions toward the wall along each axis, from 0 upright to 1 fully
	 * on the wall; the offsets shift the model toward that wall.
	 */
	private record SpiderWallPose(float x, float z, double offsetX, double offsetZ) {
	}

	private static final class SpiderWallBlend {
		/**
		 * MIN_VALUE starting ticks make the first sample advance and keep the three-tick grace
		 * windows closed until real ticks are recorded.
		 */
		int tick = Integer.MIN_VALUE;
		Direction wallFace;
		long lastActiveTick = Long.MIN_VALUE;
		long lastContactTick = Long.MIN_VALUE;
		SpiderWallPose lastWallTarget;
		SpiderWallPose previous = new SpiderWallPose(0.0F, 0.0F, 0.0, 0.0);
		SpiderWallPose current = this.previous;
	}

	/**
	 * Weak keys let entries for discarded entities be collected; settled entries are also removed
	 * explicitly in sampleSpiderWallPose.
	 */
	private final WeakHashMap<CentipedeEvictorLarvaeEntity, SpiderWallBlend> spiderWallBlends = new WeakHashMap<>();

	// Eases the wall tilt toward its target once per tick, then interpolates within the tick.
	private SpiderWallPose sampleSpiderWallPose(CentipedeEvictorLarvaeEntity entity, float partial) {
		SpiderWallBlend blend = this.spiderWallBlends.get(entity);
		// No entry and no active pose means no tilt data at all; an entry is only created once the
		// entity reports the pose active.
		if (blend == null) {
			if (!entity.isSpiderWallPoseActive())
				return null;
			blend = new SpiderWallBlend();
			this.spiderWallBlends.put(entity, blend);
		}
		int tick = entity.tickCount;
		if (blend.tick != tick) {
			SpiderWallPose target = this.spiderWallTarget(entity, blend);
			// Once both target and eased pose are exactly upright the entry is dropped and null
			// returned; the snap below lets the eased value reach exact zero.
			if (target.x() == 0.0F && target.z() == 0.0F && blend.current.x() == 0.0F && blend.current.z() == 0.0F) {
				this.spiderWallBlends.remove(entity);
				return null;
			}
			blend.previous = blend.current;
			// Each tick closes 20% of the gap: from 0 toward 1 the current x goes 0.2, then 0.36,
			// then 0.488.
			blend.current = blendSpiderWall(blend.previous, target, 0.2F);
			if (Math.abs(blend.current.x() - target.x()) + Math.abs(blend.current.z() - target.z()) < 0.002F
					&& Math.abs(blend.current.offsetX() - target.offsetX()) + Math.abs(blend.current.offsetZ() - target.offsetZ()) < 0.002)
				blend.current = target;
			blend.tick = tick;
		}
		// Within a tick, partial interpolates previous to current, so with previous 0 and current
		// 0.2, partial 0.5 gives 0.1.
		return blendSpiderWall(blend.previous, blend.current, Mth.clamp(partial, 0.0F, 1.0F));
	}

	private static SpiderWallPose blendSpiderWall(SpiderWallPose from, SpiderWallPose to, float weight) {
		return new SpiderWallPose(Mth.lerp(weight, from.x(), to.x()), Mth.lerp(weight, from.z(), to.z()),
				Mth.lerp(weight, from.offsetX(), to.offsetX()), Mth.lerp(weight, from.offsetZ(), to.offsetZ()));
	}

	private SpiderWallPose spiderWallTarget(CentipedeEvictorLarvaeEntity entity, SpiderWallBlend blend) {
		SpiderWallPose upright = new SpiderWallPose(0.0F, 0.0F, 0.0, 0.0);
		long tick = entity.tickCount;
		if (entity.isSpiderWallPoseActive()) {
			blend.lastActiveTick = tick;
		} else if (!entity.isAlive() || entity.isPassenger() || tick < blend.lastActiveTick || blend.lastActiveTick < tick - 3L) {
			return upright;
		}
		AABB box = entity.getBoundingBox();
		Level level = entity.level();
		// Probes downward by half the box height: with height 0.6, clearance is 0.3; dropping 0.15
		// before a collision gives tilt 0.5, while nothing below gives tilt 1.
		double clearance = box.getYsize() * 0.5;
		double down = Shapes.collide(Direction.Axis.Y, box,
				level.getBlockCollisions(entity, box.expandTowards(0.0, -clearance, 0.0)), -clearance);
		// Resting on a surface with no downward room, or a flat box, keeps the body upright.
		if (clearance <= 1e-6 || down >= -1e-6)
			return upright;
		float tilt = (float) Mth.clamp(-down / clearance, 0.0, 1.0);
		Direction face = entity.syncedSpiderWallFace();
		// The contact search runs only without a synced face, seeded with the last wall face.
		CentipedeEvictorLarvaeEntity.SpiderWallContact contact = face == null ? entity.findSpiderWallContact(blend.wallFace) : null;
		if (face == null && contact == null) {
			// Contact lost for at most three ticks: the last target is rescaled so its summed tilt
			// matches the new tilt, e.g. last x 0.8 with tilt 0.4 gives x 0.4; the 0.001 floor
			// avoids dividing by zero.
			if (blend.lastWallTarget != null && tick >= blend.lastContactTick && tick - blend.lastContactTick <= 3L) {
				return blendSpiderWall(upright, blend.lastWallTarget,
						Math.min(1.0F, tilt / Math.max(Math.abs(blend.lastWallTarget.x()) + Math.abs(blend.lastWallTarget.z()), 0.001F)));
			}
			return upright;
		}
		blend.lastContactTick = tick;
		blend.wallFace = face == null ? contact.direction() : face;
		int x = blend.wallFace.getStepX();
		int z = blend.wallFace.getStepZ();
		// Distance from the entity's centre to the box side facing the wall, plus the contact gap
		// when the search found it.
		double edge = x > 0 ? box.maxX - entity.getX() : x < 0 ? entity.getX() - box.minX
				: z > 0 ? box.maxZ - entity.getZ() : entity.getZ() - box.minZ;
		double distance = edge + (contact == null ? 0.0 : contact.gap());
		// Tilt and offset share the face's sign; an east wall with tilt 1 and distance 0.3 gives x
		// 1 and offsetX 0.3.
		blend.lastWallTarget = new SpiderWallPose(x * tilt, z * tilt, x * distance * tilt, z * distance * tilt);
		return blend.lastWallTarget;
	}

	private static void applySpiderWallPose(PoseStack stack, SpiderWallPose wall) {
		if (wall == null)
			return;
		// Translation comes before the rotations, so the model pivots about the shifted origin; x
		// 1 rolls it 90 degrees about Z and z 1 pitches it -90 degrees about X.
		stack.translate(wall.offsetX(), 0.0, wall.offsetZ());
		stack.mulPose(Axis.ZP.rotationDegrees(90.0F * wall.x()));
		stack.mulPose(Axis.XP.rotationDegrees(-90.0F * wall.z()));
	}

	private static final DataTicket<SpiderWallPose> SPIDER_WALL_POSE = DataTicket.create("lanvirel_centipede_evictor_larvae_spider_wall_pose",
			SpiderWallPose.class);

	private void captureSpiderWallPose(CentipedeEvictorLarvaeEntity entity, LivingEntityRenderState state, float partial) {
		SpiderWallPose wall = this.sampleSpiderWallPose(entity, partial);
		// Only a non-null pose is stored, so preRenderPass's null default means no tilt.
		if (wall != null)
			state.addGeckolibData(SPIDER_WALL_POSE, wall);
	}

	@Override
	public void preRenderPass(RenderPassInfo<LivingEntityRenderState> pass, SubmitNodeCollector tasks) {
		// super runs first, then the wall tilt is multiplied onto the pose stack.
		super.preRenderPass(pass, tasks);
		applySpiderWallPose(pass.poseStack(),
				pass.renderState().getOrDefaultGeckolibData(SPIDER_WALL_POSE, (SpiderWallPose) null));
	}
}
