/*
 * Renders a GeckoLib-modelled entity at 7.5 times its preview scale with cutout texturing, hiding
 * its hitbox and tag_name bones and sending geometry to the glow-mask, animated-mesh or cube
 * submitters before GeckoLib's own path. Each render-state capture replaces the body yaw with the
 * entity's sampled visual yaw and adds a wall-climbing tilt, which preRenderPass turns into a
 * translation and two rotations. That tilt is eased per entity in a weak map, advanced once per
 * game tick and interpolated by partial tick. geckoGlowMask is renderer-wide state that is set
 * only while geckoGlowPass runs its callback.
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

import net.lanvirel.entity.SpiderReaperEntity;
import net.lanvirel.entity.layer.SpiderReaperLayer;
import net.lanvirel.entity.model.SpiderReaperModel;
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

public class SpiderReaperRenderer extends GeoEntityRenderer<SpiderReaperEntity, LivingEntityRenderState> implements GeckoRendererTextureSource, GeckoRendererBoundsSource {
	/**
	 * Written by addRenderData and read back by scaleModelForRender and
	 * geckoRendererDefaultBounds, which both use 1 when it is absent.
	 */
	public static final DataTicket<Float> VISUAL_SCALE = DataTicket.create("lanvirel_spider_reaper_visual_scale", Float.class);
	/**
	 * Non-null only inside geckoGlowPass; while it is set, submitRenderTasks sends each eligible
	 * pass to the glow-mask submitter.
	 */
	private Identifier geckoGlowMask;

	public SpiderReaperRenderer(EntityRendererProvider.Context context) {
		super(context, new SpiderReaperModel());
		this.shadowRadius = 0F;
		withRenderLayer(new SpiderReaperLayer(this));
	}

	@Override
	public RenderType getRenderType(LivingEntityRenderState renderState, Identifier texture) {
		// Visible entities use cutout texturing, so each texel is drawn opaque or discarded;
		// invisible ones keep GeckoLib's choice.
		if (!renderState.isInvisible) {
			return RenderTypes.entityCutout(texture);
		}
		return super.getRenderType(renderState, texture);
	}

	public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, BoneSnapshots snapshots) {
		// Hides these bones and their children, then applies the shared bone pose adjustments on
		// top.
		snapshots.ifPresent("hitbox", bone -> bone.skipRender(true).skipChildrenRender(true));
		snapshots.ifPresent("tag_name", bone -> bone.skipRender(true).skipChildrenRender(true));
		BonePoseSupport.apply(renderPassInfo.renderState(), snapshots);
	}

	@Override
	public void addRenderData(SpiderReaperEntity animatable, Void relatedObject, LivingEntityRenderState renderState, float partialTick) {
		float scale = 7.5F;
		// A preview scale of 0.5 stores 3.75 here.
		renderState.addGeckolibData(VISUAL_SCALE, scale * animatable.geckoPreviewScale());
	}

	@Override
	public void scaleModelForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, float widthScale, float heightScale) {
		float scale = renderPassInfo.renderState().getOrDefaultGeckolibData(VISUAL_SCALE, 1F);
		// Both axes get the same factor, so proportions are kept.
		super.scaleModelForRender(renderPassInfo, widthScale * scale, heightScale * scale);
	}

	protected float getDeathMaxRotation(GeoRenderState renderState) {
		// Zero degrees means the body is not tipped over while dying.
		return 0F;
	}

	@Override
	protected boolean affectedByCulling(SpiderReaperEntity entity) {
		// Never skipped for being outside the view frustum.
		return false;
	}

	@Override
	public String geckoRendererTexture(Entity raw, float partial) {
		if (raw instanceof SpiderReaperEntity entity) {
			// Builds a throwaway render state only to resolve the model's texture; a null texture
			// or any other entity type gives "default".
			GeoRenderState state = this.createRenderState(entity, null);
			this.getGeoModel().addAdditionalStateData(entity, null, state);
			Identifier id = this.getGeoModel().getTextureResource(state);
			return id == null ? "default" : id.toString();
		}
		return "default";
	}

	private float ultimateVisualYaw(SpiderReaperEntity entity, float partialTick, float vanillaYaw) {
		return entity.ultimateSampleVisualYaw(partialTick, vanillaYaw);
	}

	@Override
	public void captureDefaultRenderState(SpiderReaperEntity entity, Void related, LivingEntityRenderState state, float partialTick) {
		super.captureDefaultRenderState(entity, related, state, partialTick);
		// Runs after super so the wall pose is added to an already filled state.
		captureSpiderWallPose(entity, state, partialTick);

		// Starts from the yaw GeckoLib stored, or bodyRot if none, and writes the result to both
		// places so GeckoLib data and the vanilla state agree.
		float original = state.getOrDefaultGeckolibData(DataTickets.ENTITY_BODY_YAW, state.bodyRot);
		float yaw = ultimateVisualYaw(entity, partialTick, original);
		state.addGeckolibData(DataTickets.ENTITY_BODY_YAW, yaw);
		state.bodyRot = yaw;
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		if (raw instanceof SpiderReaperEntity entity) {
			GeoRenderState state = this.createRenderState(entity, null);
			this.getGeoModel().addAdditionalStateData(entity, null, state);
			BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(state));
			double scale = state.getOrDefaultGeckolibData(VISUAL_SCALE, 1F).doubleValue();
			// Each extent is model bounds times VISUAL_SCALE, the renderer's width or height scale
			// and the entity scale; width scale covers both horizontal axes. Other entities get
			// {0, 0, 0}.
			return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale * this.scaleWidth * entity.getScale(), scale * this.scaleHeight * entity.getScale(), scale * this.scaleWidth * entity.getScale());
		}
		return new double[3];
	}

	public void geckoGlowPass(Identifier texture, Runnable draw) {
		// Restoring in finally lets calls nest and puts the previous mask back even if draw
		// throws.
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
		// GeckoLib's own submission is reached only when type is null or the model is missingno,
		// since the cube path takes every other case.
		if (this.geckoGlowMask != null && type != null && !pass.model().isMissingno()) {
			GlowMaskSupport.submit(pass, tasks, type, this.geckoGlowMask, true);
			return;
		}
		EntityType<?> entityType = pass.renderState().entityType;
		if (entityType != null && type != null && !pass.renderState().isInvisible) {
			Identifier texture = this.getGeoModel().getTextureResource(pass.renderState());
			// A false result means the mesh did not handle the pass, so control falls through to
			// cube geometry.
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
	 * x and z are signed tilt fractions toward the wall, each between -1 and 1; offsetX and
	 * offsetZ are a horizontal shift.
	 */
	private record SpiderWallPose(float x, float z, double offsetX, double offsetZ) {}

	/**
	 * Holds the poses from the last two ticks, the tick they belong to, and the last wall face,
	 * active tick, contact and target used for short grace periods.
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
	 * Weak keys let an entry go once its entity is otherwise unreferenced; entries are also
	 * removed when the pose settles upright.
	 */
	private final WeakHashMap<SpiderReaperEntity, SpiderWallBlend> spiderWallBlends = new WeakHashMap<>();

	private SpiderWallPose sampleSpiderWallPose(SpiderReaperEntity entity, float partial) {
		SpiderWallBlend blend = this.spiderWallBlends.get(entity);
		// An entry is only created while the pose flag is active; null means no wall transform.
		if (blend == null) {
			if (!entity.isSpiderWallPoseActive())
				return null;
			blend = new SpiderWallBlend();
			this.spiderWallBlends.put(entity, blend);
		}
		int tick = entity.tickCount;
		// Advances once per tick however many frames are drawn.
		if (blend.tick != tick) {
			SpiderWallPose target = spiderWallTarget(entity, blend);
			if (target.x() == 0F && target.z() == 0F && blend.current.x() == 0F && blend.current.z() == 0F) {
				this.spiderWallBlends.remove(entity);
				return null;
			}
			blend.previous = blend.current;
			// Easing current x from 0 toward target 1 gives 0.2 after one tick and 0.36 after two,
			// never overshooting.
			blend.current = blendSpiderWall(blend.previous, target, 0.2F);
			// Snapping within 0.002 lets easing end exactly on target, so the upright check above
			// can later match zero and free the entry.
			if (Math.abs(blend.current.x() - target.x()) + Math.abs(blend.current.z() - target.z()) < 0.002F
					&& Math.abs(blend.current.offsetX() - target.offsetX()) + Math.abs(blend.current.offsetZ() - target.offsetZ()) < 0.002D)
				blend.current = target;
			blend.tick = tick;
		}
		// At partial 0.5 in the first tick of the example above this yields x 0.1.
		return blendSpiderWall(blend.previous, blend.current, Mth.clamp(partial, 0F, 1F));
	}

	private static SpiderWallPose blendSpiderWall(SpiderWallPose from, SpiderWallPose to, float weight) {
		return new SpiderWallPose(Mth.lerp(weight, from.x(), to.x()), Mth.lerp(weight, from.z(), to.z()), Mth.lerp(weight, from.offsetX(), to.offsetX()), Mth.lerp(weight, from.offsetZ(), to.offsetZ()));
	}

	private SpiderWallPose spiderWallTarget(SpiderReaperEntity entity, SpiderWallBlend blend) {
		SpiderWallPose upright = new SpiderWallPose(0F, 0F, 0D, 0D);
		long tick = entity.tickCount;
		// After the flag clears, tilt is still computed for up to 3 ticks; death, riding, a
		// backwards tick count or a longer gap return upright.
		if (entity.isSpiderWallPoseActive())
			blend.lastActiveTick = tick;
		else if (!entity.isAlive() || entity.isPassenger() || tick < blend.lastActiveTick || blend.lastActiveTick < tick - 3)
			return upright;
		AABB box = entity.getBoundingBox();
		Level level = entity.level();
		double clearance = box.getYsize() * 0.50D;
		// down is the negative distance the box can drop within half its height; near 0 means it
		// stands on something, giving upright.
		double down = Shapes.collide(Direction.Axis.Y, box, level.getBlockCollisions(entity, box.expandTowards(0D, -clearance, 0D)), -clearance);
		if (clearance <= 1.0E-6D || down >= -1.0E-6D)
			return upright;
		// Box height 2 gives clearance 1; a free drop of 0.6 gives tilt 0.6.
		float tilt = (float) Mth.clamp(-down / clearance, 0D, 1D);
		Direction face = entity.syncedSpiderWallFace();
		// The synced face wins; only without it is a contact searched, using the last face as a
		// hint.
		SpiderReaperEntity.SpiderWallContact contact = face == null ? entity.findSpiderWallContact(blend.wallFace) : null;
		if (face == null && contact == null) {
			if (blend.lastWallTarget != null && tick >= blend.lastContactTick && tick - blend.lastContactTick <= 3)
				return blendSpiderWall(upright, blend.lastWallTarget, (float) Math.min(1D, tilt / Math.max(Math.abs(blend.lastWallTarget.x()) + Math.abs(blend.lastWallTarget.z()), 0.001F)));
			return upright;
		}
		blend.lastContactTick = tick;
		blend.wallFace = face == null ? contact.direction() : face;
		int x = blend.wallFace.getStepX();
		int z = blend.wallFace.getStepZ();
		// Distance from entity position to the box side facing the wall; a searched contact adds
		// its gap.
		double edge = x > 0 ? box.maxX - entity.getX() : x < 0 ? entity.getX() - box.minX : z > 0 ? box.maxZ - entity.getZ() : entity.getZ() - box.minZ;
		double distance = edge + (contact == null ? 0D : contact.gap());
		// Face stepX 1, edge 0.7, gap 0.1 and tilt 1 give (1, 0, 0.8, 0).
		blend.lastWallTarget = new SpiderWallPose(x * tilt, z * tilt, x * distance * tilt, z * distance * tilt);
		return blend.lastWallTarget;
	}

	private static void applySpiderWallPose(PoseStack stack, SpiderWallPose wall) {
		if (wall == null)
			return;
		// Translating first makes the body pivot about the shifted point; x 1 rolls 90 degrees
		// about Z, z 1 turns -90 degrees about X.
		stack.translate(wall.offsetX(), 0D, wall.offsetZ());
		stack.mulPose(Axis.ZP.rotationDegrees(90F * wall.x()));
		stack.mulPose(Axis.XP.rotationDegrees(-90F * wall.z()));
	}

	private static final DataTicket<SpiderWallPose> SPIDER_WALL_POSE = DataTicket.create("lanvirel_spider_reaper_spider_wall_pose", SpiderWallPose.class);

	private void captureSpiderWallPose(SpiderReaperEntity entity, LivingEntityRenderState state, float partial) {
		SpiderWallPose wall = sampleSpiderWallPose(entity, partial);
		// Nothing is stored for null, so preRenderPass gets its null default and skips the
		// transform.
		if (wall != null)
			state.addGeckolibData(SPIDER_WALL_POSE, wall);
	}

	@Override
	public void preRenderPass(RenderPassInfo<LivingEntityRenderState> pass, SubmitNodeCollector tasks) {
		super.preRenderPass(pass, tasks);
		// Applied after GeckoLib's pre-pass setup, so the wall transform stacks on top of it.
		applySpiderWallPose(pass.poseStack(), pass.renderState().getOrDefaultGeckolibData(SPIDER_WALL_POSE, null));
	}
}
