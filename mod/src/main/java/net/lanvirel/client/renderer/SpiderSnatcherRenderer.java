/*
 * Draws the spider snatcher through GeckoLib with a cutout render type. It hides the hitbox and
 * tag_name bones, turns the face bone with the head, and scales the model by a visual scale stored
 * in the render state. It also tilts the model onto a wall it clings to: captureDefaultRenderState
 * stores a smoothed per-entity pose under a data ticket, and preRenderPass applies it to the pose
 * stack. The wall target is recomputed once per entity tick and eased toward, with partial ticks
 * interpolating between the last two eased poses.
 */
package net.lanvirel.client.renderer;

import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.constant.DefaultAnimations;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.RenderPassInfo;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.WeakHashMap;

import net.lanvirel.entity.SpiderSnatcherEntity;
import net.lanvirel.entity.layer.SpiderSnatcherLayer;
import net.lanvirel.entity.model.SpiderSnatcherModel;
import net.lanvirel.procedures.SpiderSnatcherEntityVisualScaleProcedure;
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

public class SpiderSnatcherRenderer extends GeoEntityRenderer<SpiderSnatcherEntity, LivingEntityRenderState>
        implements GeckoRendererTextureSource, GeckoRendererBoundsSource {
    /**
     * Written by addRenderData and read by scaleModelForRender and geckoRendererDefaultBounds;
     * both readers fall back to 1 when the ticket is missing.
     */
    public static final DataTicket<Float> VISUAL_SCALE = DataTicket.create("lanvirel_spider_snatcher_visual_scale", Float.class);
    /**
     * Non-null only while geckoGlowPass runs its pass; submitRenderTasks checks it first to pick
     * the glow-mask path.
     */
    private Identifier geckoGlowMask;

	public SpiderSnatcherRenderer(EntityRendererProvider.Context context) {
        super(context, new SpiderSnatcherModel());
		this.shadowRadius = 2;
		this.withRenderLayer(new SpiderSnatcherLayer(this));
    }

    @Override
    public RenderType getRenderType(LivingEntityRenderState renderState, Identifier texture) {
        if (!renderState.isInvisible)
            return RenderTypes.entityCutout(texture);
        return super.getRenderType(renderState, texture);
    }

    public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, BoneSnapshots snapshots) {
        // Helper bones and their children are skipped; ifPresent makes this a no-op for models
        // that lack them.
        snapshots.ifPresent("hitbox", boneSnapshot -> boneSnapshot.skipRender(true).skipChildrenRender(true));
        snapshots.ifPresent("tag_name", boneSnapshot -> boneSnapshot.skipRender(true).skipChildrenRender(true));
		DefaultAnimations.hardcodedHeadRotation(renderPassInfo, snapshots, "face");
        BonePoseSupport.apply(renderPassInfo.renderState(), snapshots);
    }

    @Override
	public void addRenderData(SpiderSnatcherEntity animatable, Void relatedObject, LivingEntityRenderState renderState, float partialTick) {
		SpiderSnatcherEntity entity = animatable;
		Level world = animatable.level();
		double x = animatable.getX();
		double y = animatable.getY();
		double z = animatable.getZ();
		// The procedure result is multiplied by the preview scale, e.g. 1.5 and 2 store 3.0.
		float scale = (float) SpiderSnatcherEntityVisualScaleProcedure.execute(entity);
		renderState.addGeckolibData(VISUAL_SCALE, scale * animatable.geckoPreviewScale());
	}

	@Override
	public void scaleModelForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, float widthScale, float heightScale) {
		float scale = renderPassInfo.renderState().getOrDefaultGeckolibData(VISUAL_SCALE, 1.0F);
		super.scaleModelForRender(renderPassInfo, widthScale * scale, heightScale * scale);
	}

    @Override
    public String geckoRendererTexture(Entity entity, float partialTick) {
        if (!(entity instanceof SpiderSnatcherEntity raw)) return "default";
        // A fresh render state built outside any frame, with a null related object, lets the model
        // resolve its texture as it would while rendering.
        LivingEntityRenderState state = this.createRenderState(raw, null);
        getGeoModel().addAdditionalStateData(raw, null, state);
        Identifier texture = getGeoModel().getTextureResource(state);
        return texture == null ? "default" : texture.toString();
    }

    @Override
    public double[] geckoRendererDefaultBounds(Entity entity) {
        if (!(entity instanceof SpiderSnatcherEntity raw)) return new double[]{0.0D, 0.0D, 0.0D};
        LivingEntityRenderState state = this.createRenderState(raw, null);
        getGeoModel().addAdditionalStateData(raw, null, state);
        BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(state));
        double scale = state.getOrDefaultGeckolibData(VISUAL_SCALE, 1.0F);
        // Width scale covers both X and Z. For example, visual scale 2, scaleWidth and scaleHeight
        // 1 and entity scale 0.5 give a factor of 1 on every axis.
        return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model),
                scale * this.scaleWidth * raw.getScale(),
                scale * this.scaleHeight * raw.getScale(),
                scale * this.scaleWidth * raw.getScale());
    }

    /**
     * The previous mask is restored in finally, so nested passes unwind in order and an exception
     * cannot leave later draws on the glow path.
     */
    public void geckoGlowPass(Identifier texture, Runnable pass) {
        Identifier previous = geckoGlowMask;
        try {
            geckoGlowMask = texture;
            pass.run();
        } finally {
            geckoGlowMask = previous;
        }
    }

    @Override
    public void submitRenderTasks(RenderPassInfo<LivingEntityRenderState> pass, OrderedSubmitNodeCollector tasks, RenderType renderType) {
        // Paths are tried in order: glow mask, animated world mesh, cube geometry, then GeckoLib's
        // default. The first path that handles the pass ends it.
        if (geckoGlowMask != null && renderType != null && !pass.model().isMissingno()) {
            GlowMaskSupport.submit(pass, tasks, renderType, geckoGlowMask, true);
            return;
        }
        EntityType<?> entityType = pass.renderState().entityType;
        if (entityType != null && renderType != null && !pass.renderState().isInvisible) {
            Identifier animatedTexture = getGeoModel().getTextureResource(pass.renderState());
            // A false result from AnimatedWorldMesh falls through to the cube path.
            if (AnimatedWorldMesh.submit(pass, tasks, renderType, animatedTexture, BuiltInRegistries.ENTITY_TYPE.getKey(entityType).toString()))
                return;
        }
        if (renderType != null && !pass.model().isMissingno()) {
            CubeGeometrySupport.submit(pass, tasks, renderType);
            return;
        }
        super.submitRenderTasks(pass, tasks, renderType);
    }

    /**
     * x and z are signed tilt weights along the wall face's steps, where ±1 is a full 90° turn,
     * and the offsets shift the model toward the wall.
     */
    private record SpiderWallPose(float x, float z, double offsetX, double offsetZ) {
    }

    /**
     * tick starts at MIN_VALUE so the first sample always computes. wallFace seeds the next
     * contact search, and previous and current are the two eased poses that frames interpolate
     * between.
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
     * Weak keys drop entries for entities no longer referenced; entries are also removed once an
     * entity settles upright.
     */
    private final WeakHashMap<SpiderSnatcherEntity, SpiderWallBlend> spiderWallBlends = new WeakHashMap<>();

    private SpiderWallPose sampleSpiderWallPose(SpiderSnatcherEntity entity, float partialTick) {
        SpiderWallBlend blend = this.spiderWallBlends.get(entity);
        // An entity with no entry and an inactive pose gets null without any allocation.
        if (blend == null) {
            if (!entity.isSpiderWallPoseActive())
                return null;
            blend = new SpiderWallBlend();
            this.spiderWallBlends.put(entity, blend);
        }

        int tick = entity.tickCount;
        if (blend.tick != tick) {
            SpiderWallPose target = this.spiderWallTarget(entity, blend);
            // When both the target and the eased pose are upright, the entry is dropped so the
            // next activation starts fresh.
            if (target.x() == 0.0F && target.z() == 0.0F && blend.current.x() == 0.0F && blend.current.z() == 0.0F) {
                this.spiderWallBlends.remove(entity);
                return null;
            }
            blend.previous = blend.current;
            // Eases 20% per tick: from 0 toward 1 the value goes 0.2, 0.36, 0.488, and so on.
            blend.current = blendSpiderWall(blend.previous, target, 0.2F);
            // Snaps to the target once tilt and offset are each within 0.002 in total, so easing
            // ends instead of creeping forever.
            if (Math.abs(blend.current.x() - target.x()) + Math.abs(blend.current.z() - target.z()) < 0.002F
                    && Math.abs(blend.current.offsetX() - target.offsetX()) + Math.abs(blend.current.offsetZ() - target.offsetZ()) < 0.002D)
                blend.current = target;
            blend.tick = tick;
        }
        return blendSpiderWall(blend.previous, blend.current, Mth.clamp(partialTick, 0.0F, 1.0F));
    }

    private static SpiderWallPose blendSpiderWall(SpiderWallPose from, SpiderWallPose to, float alpha) {
        return new SpiderWallPose(Mth.lerp(alpha, from.x(), to.x()),
                Mth.lerp(alpha, from.z(), to.z()),
                Mth.lerp(alpha, from.offsetX(), to.offsetX()),
                Mth.lerp(alpha, from.offsetZ(), to.offsetZ()));
    }

    // Tilt toward the clung wall face, weighted by how far the ground below has dropped away.
    private SpiderWallPose spiderWallTarget(SpiderSnatcherEntity entity, SpiderWallBlend blend) {
        SpiderWallPose upright = new SpiderWallPose(0.0F, 0.0F, 0.0D, 0.0D);
        long tick = entity.tickCount;
        if (entity.isSpiderWallPoseActive()) {
            blend.lastActiveTick = tick;
        } else if (!entity.isAlive() || entity.isPassenger() || tick < blend.lastActiveTick || blend.lastActiveTick < tick - 3L) {
            return upright;
        }

        AABB box = entity.getBoundingBox();
        Level level = entity.level();
        double clearance = box.getYsize() * 0.5D;
        // Probes down by half the box height. down is 0 when the box rests on something and
        // -clearance when nothing is in reach.
        double down = Shapes.collide(Direction.Axis.Y, box, level.getBlockCollisions(entity, box.expandTowards(0.0D, -clearance, 0.0D)), -clearance);
        if (clearance <= 1.0E-6D || down >= -1.0E-6D) return upright;

        // For example, box height 2 gives clearance 1; ground 0.5 below gives tilt 0.5.
        float tilt = (float) Mth.clamp(-down / clearance, 0.0D, 1.0D);
        Direction face = entity.syncedSpiderWallFace();
        // A face synced from the entity wins; only without one is a contact searched.
        SpiderSnatcherEntity.SpiderWallContact contact = face == null ? entity.findSpiderWallContact(blend.wallFace) : null;
        if (face == null && contact == null) {
            // For up to 3 ticks without contact, the last target is rescaled to the current tilt.
            // For a horizontal face its |x|+|z| equals its old tilt, so old tilt 0.8 and new tilt
            // 0.4 give alpha 0.5.
            if (blend.lastWallTarget != null && tick >= blend.lastContactTick && tick - blend.lastContactTick <= 3L)
                return blendSpiderWall(upright, blend.lastWallTarget,
                        Math.min(1.0F, tilt / Math.max(Math.abs(blend.lastWallTarget.x()) + Math.abs(blend.lastWallTarget.z()), 0.001F)));
            return upright;
        }

        blend.lastContactTick = tick;
        blend.wallFace = face == null ? contact.direction() : face;
        int x = blend.wallFace.getStepX();
        int z = blend.wallFace.getStepZ();
        double edge = x > 0 ? box.maxX - entity.getX() : x < 0 ? entity.getX() - box.minX : z > 0 ? box.maxZ - entity.getZ() : entity.getZ() - box.minZ;
        // A searched contact adds its gap. For example, facing +X with box half-width 0.7, gap 0.1
        // and tilt 1 gives offsetX 0.8.
        double distance = edge + (contact == null ? 0.0D : contact.gap());
        blend.lastWallTarget = new SpiderWallPose(x * tilt, z * tilt, x * distance * tilt, z * distance * tilt);
        return blend.lastWallTarget;
    }

    private static void applySpiderWallPose(PoseStack pose, SpiderWallPose spiderPose) {
        if (spiderPose == null) return;
        // Translating before rotating makes the model pivot about the shifted origin.
        pose.translate(spiderPose.offsetX(), 0.0D, spiderPose.offsetZ());
        pose.mulPose(Axis.ZP.rotationDegrees(90.0F * spiderPose.x()));
        pose.mulPose(Axis.XP.rotationDegrees(-90.0F * spiderPose.z()));
    }

    private static final DataTicket<SpiderWallPose> SPIDER_WALL_POSE = DataTicket.create("lanvirel_spider_snatcher_spider_wall_pose", SpiderWallPose.class);

    private void captureSpiderWallPose(SpiderSnatcherEntity entity, LivingEntityRenderState state, float partialTick) {
        SpiderWallPose pose = this.sampleSpiderWallPose(entity, partialTick);
        if (pose != null)
            state.addGeckolibData(SPIDER_WALL_POSE, pose);
    }

    @Override
    public void captureDefaultRenderState(SpiderSnatcherEntity animatable, Void relatedObject, LivingEntityRenderState renderState, float partialTick) {
        super.captureDefaultRenderState(animatable, relatedObject, renderState, partialTick);
        this.captureSpiderWallPose(animatable, renderState, partialTick);
    }

    @Override
    public void preRenderPass(RenderPassInfo<LivingEntityRenderState> pass, SubmitNodeCollector nodeCollector) {
        super.preRenderPass(pass, nodeCollector);
        // Applied after super's pre-pass transforms, so the wall tilt composes on top of them; a
        // missing ticket means no wall transform.
        applySpiderWallPose(pass.poseStack(), pass.renderState().getOrDefaultGeckolibData(SPIDER_WALL_POSE, null));
    }
}
