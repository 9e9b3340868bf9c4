/*
 * Renders the worker through GeckoLib at three times size, and tilts it onto walls it climbs.
 * Scaling, bone hiding, texture and bounds queries, the glow-mask pass and the submit chain all
 * match the sibling renderers. The wall pose is worked out once per entity tick in
 * sampleSpiderWallPose: spiderWallTarget measures free space below and the wall side, and the
 * result is eased toward that target and interpolated by partial tick. captureDefaultRenderState
 * stores the sampled pose in the render state, and preRenderPass applies it to the pose stack
 * before the model draws.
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

import java.util.WeakHashMap;

import net.lanvirel.entity.TermiteTunnelerWorkerEntity;
import net.lanvirel.entity.model.TermiteTunnelerWorkerModel;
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

public class TermiteTunnelerWorkerRenderer extends GeoEntityRenderer<TermiteTunnelerWorkerEntity, LivingEntityRenderState>
        implements GeckoRendererTextureSource, GeckoRendererBoundsSource {

    /**
     * Passes the scale from addRenderData to scaleModelForRender; a value of 1.0 is used when it
     * is missing.
     */
    public static final DataTicket<Float> VISUAL_SCALE =
            DataTicket.create("lanvirel_termite_tunneler_worker_visual_scale", Float.class);

    /**
     * Set only inside geckoGlowPass's runnable; while set, submitRenderTasks routes drawing
     * through GlowMaskSupport.
     */
    private Identifier geckoGlowMask;

    public TermiteTunnelerWorkerRenderer(EntityRendererProvider.Context context) {
        super(context, new TermiteTunnelerWorkerModel());

        // Half the soldier's shadow radius, matching the worker's smaller visual scale.
        this.shadowRadius = 0.5F;
    }

    @Override
    public RenderType getRenderType(LivingEntityRenderState renderState, Identifier texture) {
        // Invisible workers defer to GeckoLib's render type choice.
        if (!renderState.isInvisible)
            return RenderTypes.entityCutout(texture);

        return super.getRenderType(renderState, texture);
    }

    public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, BoneSnapshots snapshots) {
        // Both marker bones and their children are skipped so they never draw.
        snapshots.ifPresent("hitbox", snapshot -> snapshot.skipRender(true).skipChildrenRender(true));
        snapshots.ifPresent("tag_name", snapshot -> snapshot.skipRender(true).skipChildrenRender(true));
        DefaultAnimations.hardcodedHeadRotation(renderPassInfo, snapshots, "head");
        BonePoseSupport.apply(renderPassInfo.renderState(), snapshots);
    }

    @Override
    public void addRenderData(TermiteTunnelerWorkerEntity animatable, Void relatedObject, LivingEntityRenderState renderState, float partialTick) {
        float scale = 3.0F;
        // With preview scale 1.0 this stores 3.0; with 2.0 it stores 6.0.
        renderState.addGeckolibData(VISUAL_SCALE, scale * animatable.geckoPreviewScale());
    }

    @Override
    public void scaleModelForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, float widthScale, float heightScale) {
        float scale = renderPassInfo.renderState().getOrDefaultGeckolibData(VISUAL_SCALE, 1.0F);
        super.scaleModelForRender(renderPassInfo, widthScale * scale, heightScale * scale);
    }

    protected float getDeathMaxRotation(GeoRenderState renderState) {
        // No death tilt angle is applied.
        return 0.0F;
    }

    @Override
    public String geckoRendererTexture(Entity raw, float partial) {
        // Other entity types and a null texture both give default.
        if (!(raw instanceof TermiteTunnelerWorkerEntity entity))
            return "default";
        GeoRenderState state = createRenderState(entity, null);
        getGeoModel().addAdditionalStateData(entity, null, state);
        Identifier id = getGeoModel().getTextureResource(state);
        return id == null ? "default" : id.toString();
    }

    @Override
    public double[] geckoRendererDefaultBounds(Entity raw) {
        if (!(raw instanceof TermiteTunnelerWorkerEntity entity))
            return new double[3];
        GeoRenderState state = createRenderState(entity, null);
        getGeoModel().addAdditionalStateData(entity, null, state);
        BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(state));
        // The fresh state may carry no VISUAL_SCALE, in which case 1.0 is used; x and z both take
        // the width scale.
        double scale = state.getOrDefaultGeckolibData(VISUAL_SCALE, 1.0F);
        return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model),
                scale * this.scaleWidth * entity.getScale(),
                scale * this.scaleHeight * entity.getScale(),
                scale * this.scaleWidth * entity.getScale());
    }

    public void geckoGlowPass(Identifier texture, Runnable draw) {
        // Restoring in finally keeps nested or failing passes from leaving the mask set.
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
        // The order is glow mask, then animated world mesh for visible typed entities, then cube
        // geometry, then GeckoLib's default, which is reached only with a null type or a missingno
        // model.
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
     * x and z are tilt fractions signed by the wall direction, from -1 to 1; offsetX and offsetZ
     * are the matching translation in blocks.
     */
    private record SpiderWallPose(float x, float z, double offsetX, double offsetZ) {
    }

    /**
     * Per-entity smoothing state: the tick last processed, the last wall face (passed back as a
     * hint when probing), the grace-period ticks, and the previous and current eased poses that
     * frames interpolate between.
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
     * Weak keys let entries for discarded entities be collected; entries are also removed once a
     * worker has settled fully upright.
     */
    private final WeakHashMap<TermiteTunnelerWorkerEntity, SpiderWallBlend> spiderWallBlends = new WeakHashMap<>();

    private SpiderWallPose sampleSpiderWallPose(TermiteTunnelerWorkerEntity entity, float partial) {
        SpiderWallBlend blend = this.spiderWallBlends.get(entity);
        // An entry is created only when the wall pose is active, so idle workers cost nothing.
        if (blend == null) {
            if (!entity.isSpiderWallPoseActive())
                return null;
            blend = new SpiderWallBlend();
            this.spiderWallBlends.put(entity, blend);
        }

        int tick = entity.tickCount;
        // The target is recomputed and eased once per entity tick; further frames in the same tick
        // only reinterpolate.
        if (blend.tick != tick) {
            SpiderWallPose target = spiderWallTarget(entity, blend);
            // When both the target and the eased pose are exactly upright, the entry is dropped
            // and null is returned, so no transform is applied.
            if (target.x() == 0.0F && target.z() == 0.0F && blend.current.x() == 0.0F && blend.current.z() == 0.0F) {
                this.spiderWallBlends.remove(entity);
                return null;
            }
            blend.previous = blend.current;
            // Each tick moves 20% of the remaining distance. From x 0 toward 1, x runs 0.2, 0.36,
            // 0.488 and so on.
            blend.current = blendSpiderWall(blend.previous, target, 0.2F);
            // Once the summed tilt and offset differences fall under 0.002, the pose snaps to the
            // target so easing ends.
            if (Math.abs(blend.current.x() - target.x()) + Math.abs(blend.current.z() - target.z()) < 0.002F
                    && Math.abs(blend.current.offsetX() - target.offsetX()) + Math.abs(blend.current.offsetZ() - target.offsetZ()) < 0.002)
                blend.current = target;
            blend.tick = tick;
        }
        // Partial is clamped to 0..1; at partial 0.5 between 0 and 0.2 the frame sees 0.1.
        return blendSpiderWall(blend.previous, blend.current, Mth.clamp(partial, 0.0F, 1.0F));
    }

    private static SpiderWallPose blendSpiderWall(SpiderWallPose from, SpiderWallPose to, float weight) {
        // Linear interpolation of all four fields with the same weight.
        return new SpiderWallPose(Mth.lerp(weight, from.x(), to.x()), Mth.lerp(weight, from.z(), to.z()),
                Mth.lerp(weight, from.offsetX(), to.offsetX()), Mth.lerp(weight, from.offsetZ(), to.offsetZ()));
    }

    private SpiderWallPose spiderWallTarget(TermiteTunnelerWorkerEntity entity, SpiderWallBlend blend) {
        SpiderWallPose upright = new SpiderWallPose(0.0F, 0.0F, 0.0, 0.0);
        long tick = entity.tickCount;
        // While the pose is active, lastActiveTick is refreshed. For up to three ticks after that,
        // a target is still computed. With lastActiveTick 100, ticks up to 103 continue and 104
        // returns upright, as does a dead, riding or tick-reset entity.
        if (entity.isSpiderWallPoseActive()) {
            blend.lastActiveTick = tick;
        } else if (!entity.isAlive() || entity.isPassenger() || tick < blend.lastActiveTick
                || blend.lastActiveTick < tick - 3L) {
            return upright;
        }
        AABB box = entity.getBoundingBox();
        Level level = entity.level();
        // Clearance is half the box height. Down is how far the box can move toward that depth
        // before a block collision: 0 when resting on something, -clearance when fully free.
        double clearance = box.getYsize() * 0.5;
        double down = Shapes.collide(Direction.Axis.Y, box,
                level.getBlockCollisions(entity, box.expandTowards(0.0, -clearance, 0.0)), -clearance);
        // Upright when there is no clearance or no free space below. Tilt is then the free
        // fraction: a box 1.0 tall can drop 0.25 of its 0.5 clearance, giving tilt 0.5.
        if (clearance <= 1.0E-6 || down >= -1.0E-6)
            return upright;

        // Prefer the synced wall face, else probe for a contact, else keep the last target for a few ticks.
        float tilt = (float) Mth.clamp(-down / clearance, 0.0, 1.0);
        Direction face = entity.syncedSpiderWallFace();
        // Probing happens only without a synced face, using the last face as a hint.
        TermiteTunnelerWorkerEntity.SpiderWallContact contact =
                face == null ? entity.findSpiderWallContact(blend.wallFace) : null;
        if (face == null && contact == null) {
            // Without a face or contact, the last target is reused only within three ticks of the
            // last contact.
            if (blend.lastWallTarget == null || tick < blend.lastContactTick || tick - blend.lastContactTick > 3L)
                return upright;
            // The last target is rescaled so that its |x|+|z| equals the current tilt, capped at
            // weight 1. A last x of 1 with tilt 0.5 gives x 0.5 and halves the offsets.
            return blendSpiderWall(upright, blend.lastWallTarget,
                    Math.min(1.0F, tilt / Math.max(Math.abs(blend.lastWallTarget.x()) + Math.abs(blend.lastWallTarget.z()), 0.001F)));
        }
        blend.lastContactTick = tick;
        blend.wallFace = face == null ? contact.direction() : face;
        int x = blend.wallFace.getStepX();
        int z = blend.wallFace.getStepZ();
        // Edge is the distance from the entity centre to the box side facing the wall face.
        double edge = x > 0 ? box.maxX - entity.getX()
                : x < 0 ? entity.getX() - box.minX
                : z > 0 ? box.maxZ - entity.getZ()
                : entity.getZ() - box.minZ;
        // The probed gap is added only for probed contacts; a synced face uses the edge alone.
        double distance = edge + (contact == null ? 0.0 : contact.gap());
        // For an east face (step x 1) with an edge of 0.3, a gap of 0.1 and a tilt of 1, the
        // target is x 1, offsetX 0.4, with z and offsetZ 0.
        blend.lastWallTarget = new SpiderWallPose(x * tilt, z * tilt, x * distance * tilt, z * distance * tilt);
        return blend.lastWallTarget;
    }

    private static void applySpiderWallPose(PoseStack stack, SpiderWallPose wall) {
        // A null pose means upright, so the stack is left untouched.
        if (wall == null)
            return;
        // Shift toward the wall, then tilt onto it.
        stack.translate(wall.offsetX(), 0.0, wall.offsetZ());
        // A full x of 1 rolls 90 degrees about Z; z turns the other way about X, so each wall side
        // tips toward itself.
        stack.mulPose(Axis.ZP.rotationDegrees(90.0F * wall.x()));
        stack.mulPose(Axis.XP.rotationDegrees(-90.0F * wall.z()));
    }

    /**
     * Holds the sampled pose for the render pass; it is written only when the sample is non-null.
     */
    private static final DataTicket<SpiderWallPose> SPIDER_WALL_POSE =
            DataTicket.create("lanvirel_termite_tunneler_worker_spider_wall_pose", SpiderWallPose.class);

    private void captureSpiderWallPose(TermiteTunnelerWorkerEntity entity, LivingEntityRenderState state, float partial) {
        SpiderWallPose wall = sampleSpiderWallPose(entity, partial);
        if (wall != null)
            state.addGeckolibData(SPIDER_WALL_POSE, wall);
    }

    @Override
    public void captureDefaultRenderState(TermiteTunnelerWorkerEntity entity, Void related,
            LivingEntityRenderState state, float partialTick) {
        // Default state is filled first, then the wall pose is added on top of it.
        super.captureDefaultRenderState(entity, related, state, partialTick);
        captureSpiderWallPose(entity, state, partialTick);
    }

    @Override
    public void preRenderPass(RenderPassInfo<LivingEntityRenderState> pass, SubmitNodeCollector tasks) {
        super.preRenderPass(pass, tasks);
        // The transform goes after GeckoLib's pre-pass setup; a missing ticket yields null, which
        // applies nothing.
        applySpiderWallPose(pass.poseStack(), pass.renderState().getOrDefaultGeckolibData(SPIDER_WALL_POSE, null));
    }
}
