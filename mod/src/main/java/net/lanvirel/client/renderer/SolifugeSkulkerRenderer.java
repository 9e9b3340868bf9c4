/*
 * Draws the solifuge skulker through GeckoLib at five times model scale (times the entity's
 * preview scale), and tilts it onto walls it clings to. During render-state capture the base state
 * is filled first, then a wall pose is sampled from a per-entity blend that advances once per
 * entity tick, then body yaw is replaced by the entity's own sampled yaw. preRenderPass later
 * applies the stored wall pose to the pose stack. Submission tries a glow-mask pass, the animated
 * world mesh, cube geometry and finally GeckoLib's own path, in that order. Texture and
 * default-bounds lookups build a throwaway render state from the entity.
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

import net.lanvirel.entity.SolifugeSkulkerEntity;
import net.lanvirel.entity.layer.SolifugeSkulkerLayer;
import net.lanvirel.entity.model.SolifugeSkulkerModel;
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

public class SolifugeSkulkerRenderer extends GeoEntityRenderer<SolifugeSkulkerEntity, LivingEntityRenderState>
        implements GeckoRendererTextureSource, GeckoRendererBoundsSource {
    /**
     * Carries the per-entity size multiplier from addRenderData to scaleModelForRender; an absent
     * value reads as 1.
     */
    public static final DataTicket<Float> VISUAL_SCALE = DataTicket.create(
            "lanvirel_solifuge_skulker_visual_scale", Float.class);
    /**
     * Read by submitRenderTasks; non-null only while a geckoGlowPass runnable runs, and shared by
     * every entity this renderer draws.
     */
    private Identifier geckoGlowMask;

    public SolifugeSkulkerRenderer(EntityRendererProvider.Context context) {
        super(context, new SolifugeSkulkerModel());
        this.shadowRadius = 0.5F;
        this.withRenderLayer(new SolifugeSkulkerLayer(this));
    }

    @Override
    public RenderType getRenderType(LivingEntityRenderState renderState, Identifier texture) {
        // Invisible entities keep GeckoLib's default render type; visible ones use cutout, so each
        // texel is either drawn or dropped, with no partial blending.
        return renderState.isInvisible ? super.getRenderType(renderState, texture) : RenderTypes.entityCutout(texture);
    }

    /**
     * Hides the hitbox and tag_name bones along with their children, turns the front bone by the
     * head rotation, then runs BonePoseSupport on the render state, in that order.
     */
    public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, BoneSnapshots boneSnapshots) {
        boneSnapshots.ifPresent("hitbox", bone -> bone.skipRender(true).skipChildrenRender(true));
        boneSnapshots.ifPresent("tag_name", bone -> bone.skipRender(true).skipChildrenRender(true));
        DefaultAnimations.hardcodedHeadRotation(renderPassInfo, boneSnapshots, "front");
        BonePoseSupport.apply(renderPassInfo.renderState(), boneSnapshots);
    }

    @Override
    public void addRenderData(SolifugeSkulkerEntity animatable, Void relatedObject, LivingEntityRenderState renderState,
            float partialTick) {
        float renderScale = 5.0F;
        // Example: a preview scale of 1 stores 5.0, and a preview scale of 0.5 stores 2.5.
        renderState.addGeckolibData(VISUAL_SCALE, renderScale * animatable.geckoPreviewScale());
    }

    @Override
    public void scaleModelForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, float widthScale,
            float heightScale) {
        // Width and height get the same multiplier, so the model keeps its proportions; with no
        // stored data it renders at the caller's scale.
        float renderScale = renderPassInfo.renderState().getOrDefaultGeckolibData(VISUAL_SCALE, 1.0F);
        super.scaleModelForRender(renderPassInfo, widthScale * renderScale, heightScale * renderScale);
    }

    /**
     * The maximum death rotation is zero, so no rotation is applied while dying.
     */
    protected float getDeathMaxRotation(GeoRenderState renderState) {
        return 0.0F;
    }

    // Renders the given pass with a glow mask, restoring the previous mask afterwards.
    public void geckoGlowPass(Identifier mask, Runnable pass) {
        // Saving the old mask and restoring it in finally lets passes nest, and clears the mask
        // even if the pass throws.
        Identifier previous = this.geckoGlowMask;
        try {
            this.geckoGlowMask = mask;
            pass.run();
        } finally {
            this.geckoGlowMask = previous;
        }
    }

    @Override
    public void submitRenderTasks(RenderPassInfo<LivingEntityRenderState> pass, OrderedSubmitNodeCollector tasks, RenderType renderType) {
        // A glow mask takes priority over every other path; the placeholder model skips it and
        // falls through.
        if (this.geckoGlowMask != null && renderType != null && !pass.model().isMissingno()) {
            GlowMaskSupport.submit(pass, tasks, renderType, this.geckoGlowMask, true);
            return;
        }
        EntityType<?> entityType = pass.renderState().entityType;
        // The world mesh is keyed by the registry name of the entity type; when it returns false,
        // the next path is tried.
        if (entityType != null && renderType != null && !pass.renderState().isInvisible) {
            Identifier texture = this.getGeoModel().getTextureResource(pass.renderState());
            if (AnimatedWorldMesh.submit(pass, tasks, renderType, texture, BuiltInRegistries.ENTITY_TYPE.getKey(entityType).toString())) {
                return;
            }
        }
        // Cube geometry handles any remaining real model, so only a null render type or the
        // placeholder model reaches GeckoLib's default submit.
        if (renderType != null && !pass.model().isMissingno()) {
            CubeGeometrySupport.submit(pass, tasks, renderType);
            return;
        }
        super.submitRenderTasks(pass, tasks, renderType);
    }

    @Override
    public String geckoRendererTexture(Entity entity, float partialTick) {
        if (entity instanceof SolifugeSkulkerEntity animated) {
            // A fresh state is built because no render pass supplies one here;
            // addAdditionalStateData fills model-specific data before the texture is resolved.
            GeoRenderState state = this.createRenderState(animated, null);
            this.getGeoModel().addAdditionalStateData(animated, null, state);
            Identifier texture = this.getGeoModel().getTextureResource(state);
            // A null texture is reported as the literal "default", the same answer given for any
            // other entity type.
            return texture == null ? "default" : texture.toString();
        }
        return "default";
    }

    private float ultimateVisualYaw(SolifugeSkulkerEntity entity, float partialTick, float vanillaYaw) {
        return entity.ultimateSampleVisualYaw(partialTick, vanillaYaw);
    }

    @Override
    public void captureDefaultRenderState(SolifugeSkulkerEntity entity, Void relatedObject,
            LivingEntityRenderState renderState, float partialTick) {
        super.captureDefaultRenderState(entity, relatedObject, renderState, partialTick);
        // Sampling here stores the wall pose in the render state, where preRenderPass picks it up.
        this.captureSpiderWallPose(entity, renderState, partialTick);
        // The yaw GeckoLib captured, or bodyRot when it is absent, is handed to the entity, and
        // its result replaces both the GeckoLib body yaw and bodyRot so the two agree.
        float vanillaYaw = renderState.getOrDefaultGeckolibData(DataTickets.ENTITY_BODY_YAW, renderState.bodyRot);
        float yawDegrees = this.ultimateVisualYaw(entity, partialTick, vanillaYaw);
        renderState.addGeckolibData(DataTickets.ENTITY_BODY_YAW, yawDegrees);
        renderState.bodyRot = yawDegrees;
    }

    @Override
    public double[] geckoRendererDefaultBounds(Entity entity) {
        if (entity instanceof SolifugeSkulkerEntity animated) {
            GeoRenderState state = this.createRenderState(animated, null);
            this.getGeoModel().addAdditionalStateData(animated, null, state);
            BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(state));
            // The width scale is used for both X and Z, matching the uniform horizontal scaling at
            // render time.
            double renderScale = state.getOrDefaultGeckolibData(VISUAL_SCALE, 1.0F);
            return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), renderScale * this.scaleWidth * animated.getScale(),
                    renderScale * this.scaleHeight * animated.getScale(), renderScale * this.scaleWidth * animated.getScale());
        }
        // Entities of any other type get zero-size bounds.
        return new double[]{0.0, 0.0, 0.0};
    }

    /**
     * pitch and roll are fractions of a quarter turn (1 means 90 degrees); extraX and extraZ are
     * block offsets applied before rotating.
     */
    private record SpiderWallPose(float pitch, float roll, double extraX, double extraZ) {
    }

    private static final DataTicket<SpiderWallPose> SPIDER_WALL_POSE = DataTicket.create(
            "lanvirel_solifuge_skulker_spider_wall_pose", SpiderWallPose.class);

    /**
     * Each tick the blend covers 20% of the remaining gap to the target, so a gap of 1 shrinks to
     * 0.8, 0.64, 0.512 and so on.
     */
    private static final float SPIDER_WALL_COMMIT = 0.2f;
    /**
     * When the pitch plus roll error falls below this, and the offset error below the same amount,
     * the blend snaps to the target; from a gap of 1 that takes about 28 ticks, since 0.8^28 is
     * about 0.0019.
     */
    private static final float SPIDER_SETTLE_EPSILON = 0.002f;
    /**
     * Ticks the pose keeps holding after the entity stops requesting it or after it loses wall
     * contact.
     */
    private static final long SPIDER_WALL_RELEASE_TICKS = 3L;

    /**
     * Mutable blend state for one entity, read and written only by sampleSpiderWallPose and
     * spiderWallTarget.
     */
    private static final class SpiderWallBlend {
        /**
         * Integer.MIN_VALUE makes the first sample differ from tickCount, so the blend advances on
         * first use.
         */
        int tick = Integer.MIN_VALUE;
        Direction wallFace;
        long lastActiveTick = Long.MIN_VALUE;
        long lastContactTick = Long.MIN_VALUE;
        SpiderWallPose lastWallTarget;
        SpiderWallPose previous = new SpiderWallPose(0.0f, 0.0f, 0.0, 0.0);
        SpiderWallPose current = previous;
    }

    /**
     * Weak keys let an entry go once the entity object is no longer referenced elsewhere; entries
     * are also removed when the pose settles at rest.
     */
    private final WeakHashMap<SolifugeSkulkerEntity, SpiderWallBlend> spiderWallBlends = new WeakHashMap<>();

    // Advances the per-entity blend once per tick and interpolates between ticks.
    private SpiderWallPose sampleSpiderWallPose(SolifugeSkulkerEntity entity, float partialTick) {
        SpiderWallBlend blend = this.spiderWallBlends.get(entity);
        if (blend == null) {
            // No blend is created for an entity that is not requesting the pose, so idle entities
            // cost one map lookup.
            if (!entity.isSpiderWallPoseActive()) {
                return null;
            }
            blend = new SpiderWallBlend();
            this.spiderWallBlends.put(entity, blend);
        }

        int tickCount = entity.tickCount;
        // Advancing only on a new tickCount ties the blend speed to game ticks rather than frame
        // rate; frames within the same tick reuse previous and current.
        if (blend.tick != tickCount) {
            SpiderWallPose targetPose = spiderWallTarget(entity, blend);
            // When both the target and the current pose are flat there is nothing to draw, so the
            // entry is dropped and null tells the caller to skip the pose.
            if (targetPose.pitch() == 0.0f
                    && targetPose.roll() == 0.0f
                    && blend.current.pitch() == 0.0f
                    && blend.current.roll() == 0.0f) {
                this.spiderWallBlends.remove(entity);
                return null;
            }

            blend.previous = blend.current;
            blend.current = blendSpiderWall(blend.previous, targetPose, SPIDER_WALL_COMMIT);

            if (Math.abs(blend.current.pitch() - targetPose.pitch())
                    + Math.abs(blend.current.roll() - targetPose.roll()) < SPIDER_SETTLE_EPSILON
                    && Math.abs(blend.current.extraX() - targetPose.extraX())
                    + Math.abs(blend.current.extraZ() - targetPose.extraZ()) < 0.002) {
                // Snapping writes exact values, which lets the exact-zero check above remove the
                // entry once a return to rest completes.
                blend.current = targetPose;
            }
            blend.tick = tickCount;
        }

        // partialTick is clamped so the frame pose never overshoots previous or current.
        return blendSpiderWall(blend.previous, blend.current, Mth.clamp(partialTick, 0.0f, 1.0f));
    }

    private static SpiderWallPose blendSpiderWall(SpiderWallPose start, SpiderWallPose end, float alpha) {
        return new SpiderWallPose(
                Mth.lerp(alpha, start.pitch(), end.pitch()),
                Mth.lerp(alpha, start.roll(), end.roll()),
                Mth.lerp(alpha, start.extraX(), end.extraX()),
                Mth.lerp(alpha, start.extraZ(), end.extraZ()));
    }

    // Tilts the body toward the wall it clings to, scaled by how far the lower half hangs over open space.
    private SpiderWallPose spiderWallTarget(SolifugeSkulkerEntity entity, SpiderWallBlend blend) {
        SpiderWallPose rest = new SpiderWallPose(0.0f, 0.0f, 0.0, 0.0);
        long now = entity.tickCount;
        // An active request refreshes lastActiveTick. An inactive entity keeps its tilt only while
        // alive, not riding and within three ticks of its last request; a tickCount below
        // lastActiveTick also returns rest.
        if (entity.isSpiderWallPoseActive()) {
            blend.lastActiveTick = now;
        } else if (!entity.isAlive()
                || entity.isPassenger()
                || now < blend.lastActiveTick
                || blend.lastActiveTick < now - SPIDER_WALL_RELEASE_TICKS) {
            return rest;
        }

        AABB box = entity.getBoundingBox();
        Level level = entity.level();
        // Sweeps the box down by half its height; drop is the negative distance it could fall
        // before hitting a block.
        double probe = box.getYsize() * 0.5;
        double drop = Shapes.collide(Direction.Axis.Y, box,
                level.getBlockCollisions(entity, box.expandTowards(0.0, -probe, 0.0)), -probe);
        // A zero-height box, or one already resting on blocks, gets no tilt.
        if (probe <= 1.0E-6 || drop >= -1.0E-6) {
            return rest;
        }

        // Fraction of the probe that is open space. Example: a box 1.0 high probes 0.5; if it
        // could fall 0.25, contactAmount is 0.5, and with nothing below within 0.5 it is 1.
        float contactAmount = (float) Mth.clamp(-drop / probe, 0.0, 1.0);
        Direction floor = entity.syncedSpiderWallFace();
        // With no synced face the entity searches for a wall, starting from the last face used.
        SolifugeSkulkerEntity.SpiderWallContact contact = floor == null ? entity.findSpiderWallContact(blend.wallFace) : null;
        if (floor == null && contact == null) {
            // With no wall found, the last wall target is held for up to three ticks after the
            // last contact, scaled to the current overhang. A target from an east, west, north or
            // south face has a |pitch|+|roll| equal to the contactAmount it was built with, so
            // holdAmount is the new amount over the old: 0.4 against 0.8 gives half the old
            // target.
            if (blend.lastWallTarget != null && now >= blend.lastContactTick && now - blend.lastContactTick <= SPIDER_WALL_RELEASE_TICKS) {
                float holdAmount = Math.min(1.0f, contactAmount
                        / Math.max(Math.abs(blend.lastWallTarget.pitch()) + Math.abs(blend.lastWallTarget.roll()), 0.001f));
                return blendSpiderWall(rest, blend.lastWallTarget, holdAmount);
            }
            return rest;
        }

        blend.lastContactTick = now;
        Direction surface = floor != null ? floor : contact.direction();
        // Keeping the face lets the next search start from it.
        blend.wallFace = surface;
        int normalX = surface.getStepX();
        int normalZ = surface.getStepZ();
        // Distance from the entity's position to the box side facing the normal; for a positive X
        // step it is box.maxX minus getX().
        double surfaceOffset = normalX > 0 ? box.maxX - entity.getX()
                : normalX < 0 ? entity.getX() - box.minX
                : normalZ > 0 ? box.maxZ - entity.getZ() : entity.getZ() - box.minZ;
        double shiftDistance = surfaceOffset + (contact == null ? 0.0 : contact.gap());
        // Example: a normal with X step 1, contactAmount 1, offset 0.35 and gap 0.1 give pitch 1,
        // roll 0, extraX 0.45 and extraZ 0.
        blend.lastWallTarget = new SpiderWallPose(
                normalX * contactAmount,
                normalZ * contactAmount,
                normalX * shiftDistance * contactAmount,
                normalZ * shiftDistance * contactAmount);
        return blend.lastWallTarget;
    }

    private static void applySpiderWallPose(PoseStack poseStack, SpiderWallPose pose) {
        if (pose == null) {
            return;
        }
        // Translating before rotating applies the shift in the pass's frame rather than along the
        // tilted axes; pitch 1 turns 90 degrees about Z and roll 1 turns -90 degrees about X.
        poseStack.translate(pose.extraX(), 0.0, pose.extraZ());
        poseStack.mulPose(Axis.ZP.rotationDegrees(90.0f * pose.pitch()));
        poseStack.mulPose(Axis.XP.rotationDegrees(-90.0f * pose.roll()));
    }

    private void captureSpiderWallPose(SolifugeSkulkerEntity entity, LivingEntityRenderState renderState, float partialTick) {
        // A null sample stores nothing, so preRenderPass later reads null and leaves the pose
        // stack alone.
        SpiderWallPose pose = this.sampleSpiderWallPose(entity, partialTick);
        if (pose != null) {
            renderState.addGeckolibData(SPIDER_WALL_POSE, pose);
        }
    }

    @Override
    public void preRenderPass(RenderPassInfo<LivingEntityRenderState> pass, SubmitNodeCollector tasks) {
        super.preRenderPass(pass, tasks);
        // The wall pose is multiplied after GeckoLib's own pre-render transforms, so it is applied
        // on top of them.
        applySpiderWallPose(pass.poseStack(), pass.renderState().getOrDefaultGeckolibData(SPIDER_WALL_POSE, null));
    }
}
