/*
 * Renders the crab larvae through GeckoLib at a visual scale computed each frame by a procedure,
 * not a fixed constant. addRenderData writes that scale into the render state and
 * captureDefaultRenderState replaces the body yaw with the entity's sampled visual yaw; the bone
 * adjustment and scaleModelForRender then read both during the pass. The renderer turns off
 * frustum culling for this entity. geckoGlowPass holds a glow mask in a field while a callback
 * draws, and submitRenderTasks tries glow, animated mesh, cube geometry and finally the GeckoLib
 * default, in that order.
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

import net.lanvirel.entity.CrabLarvaeEntity;
import net.lanvirel.entity.layer.CrabLarvaeLayer;
import net.lanvirel.entity.model.CrabLarvaeModel;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;

public class CrabLarvaeRenderer extends GeoEntityRenderer<CrabLarvaeEntity, LivingEntityRenderState>
        implements GeckoRendererTextureSource, GeckoRendererBoundsSource {
    /**
     * Render-state key for the larvae's scale factor. When it is unset, readers substitute 1.
     */
    public static final DataTicket<Float> VISUAL_SCALE = DataTicket.create("lanvirel_crab_larvae_visual_scale", Float.class);

    public CrabLarvaeRenderer(EntityRendererProvider.Context context) {
        super(context, new CrabLarvaeModel());
        this.shadowRadius = 1.2f;
        this.withRenderLayer(new CrabLarvaeLayer(this));
    }

    @Override
    public RenderType getRenderType(LivingEntityRenderState renderState, Identifier texture) {
        // An invisible state falls through to the parent's render type. Otherwise the cutout type
        // draws the texture with alpha-tested holes.
        if (renderState.isInvisible)
            return super.getRenderType(renderState, texture);
        return RenderTypes.entityCutout(texture);
    }

    public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo,
                                          BoneSnapshots snapshots) {
        // The helper bones hitbox and tag_name are skipped together with their children. Models
        // without them are unaffected.
        snapshots.ifPresent("hitbox", snapshot -> snapshot.skipRender(true).skipChildrenRender(true));
        snapshots.ifPresent("tag_name", snapshot -> snapshot.skipRender(true).skipChildrenRender(true));
        // Head rotation drives the "claws" bone. BonePoseSupport then acts on the snapshots after
        // that rotation.
        DefaultAnimations.hardcodedHeadRotation(renderPassInfo, snapshots, "claws");
        BonePoseSupport.apply(renderPassInfo.renderState(), snapshots);
    }

    @Override
    public void addRenderData(CrabLarvaeEntity animatable, Void relatedObject,
                              LivingEntityRenderState renderState, float partialTick) {
        net.lanvirel.entity.CrabLarvaeEntity entity = animatable;
        net.minecraft.world.level.Level world = entity.level();
        double x = entity.getX();
        double y = entity.getY();
        double z = entity.getZ();
        // The procedure's double result is cast to float and multiplied by the preview factor, so
        // the scale can change from frame to frame. For example, 0.5 from the procedure with a
        // preview of 2 stores 1.0.
        float base = (float) net.lanvirel.procedures.CrabLarvaeEntityVisualScaleProcedure.execute(entity);
        renderState.addGeckolibData(VISUAL_SCALE, base * animatable.geckoPreviewScale());
    }

    @Override
    public void scaleModelForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo,
                                    float widthScale, float heightScale) {
        // Width and height are both multiplied by the stored factor. A missing factor counts as 1,
        // which passes the parent's scales through unchanged.
        float scale = renderPassInfo.renderState().getOrDefaultGeckolibData(VISUAL_SCALE, 1f);
        super.scaleModelForRender(renderPassInfo, widthScale * scale, heightScale * scale);
    }

    /**
     * A death rotation of zero stops the body from rolling sideways when it dies.
     */
    protected float getDeathMaxRotation(GeoRenderState renderState) {
        return 0f;
    }


    @Override
    protected boolean affectedByCulling(CrabLarvaeEntity entity) {
        // Returning false makes the renderer draw the larvae even when its bounding box is outside
        // the view frustum.
        return false;
    }


    @Override
    public String geckoRendererTexture(Entity entity, float partialTicks) {
        if (entity instanceof CrabLarvaeEntity animatable) {
            // A fresh render state is built from the entity alone, so the texture can be chosen
            // without a render pass. A null texture, or a different entity type, gives "default".
            GeoRenderState renderState = createRenderState(animatable, null);
            getGeoModel().addAdditionalStateData(animatable, null, renderState);
            Identifier texture = getGeoModel().getTextureResource(renderState);
            return texture == null ? "default" : texture.toString();
        }
        return "default";
    }

    private float ultimateVisualYaw(CrabLarvaeEntity entity, float partialTick, float vanillaYaw) {
        return entity.ultimateSampleVisualYaw(partialTick, vanillaYaw);
    }


    @Override
    public void captureDefaultRenderState(CrabLarvaeEntity entity, Void relatedObject,
                                          LivingEntityRenderState renderState, float partialTick) {
        // The parent has to run first so that ENTITY_BODY_YAW or bodyRot holds the yaw that gets
        // passed to ultimateSampleVisualYaw.
        super.captureDefaultRenderState(entity, relatedObject, renderState, partialTick);
        float vanillaYaw = renderState.getOrDefaultGeckolibData(DataTickets.ENTITY_BODY_YAW, renderState.bodyRot);
        float yaw = ultimateVisualYaw(entity, partialTick, vanillaYaw);
        // The ticket and bodyRot both receive the sampled yaw, so the two never disagree.
        renderState.addGeckolibData(DataTickets.ENTITY_BODY_YAW, yaw);
        renderState.bodyRot = yaw;
        // A non-null facing target zeroes yRot and ENTITY_YAW, so only the body yaw above orients
        // the model.
        if (entity.ultimateFacingTarget() != null) {
            renderState.yRot = 0f;
            renderState.addGeckolibData(DataTickets.ENTITY_YAW, 0f);
        }
    }


    @Override
    public double[] geckoRendererDefaultBounds(Entity entity) {
        if (entity instanceof CrabLarvaeEntity animatable) {
            GeoRenderState renderState = createRenderState(animatable, null);
            getGeoModel().addAdditionalStateData(animatable, null, renderState);
            BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(renderState));
            // On this fresh state the scale ticket may be unset, and then the bounds use a factor
            // of 1.
            double scale = renderState.getOrDefaultGeckolibData(VISUAL_SCALE, 1f);
            // Each axis is multiplied by the factor, by scaleWidth (x, z) or scaleHeight (y), and
            // by the entity's scale. For example, a factor of 1, scaleHeight 1 and scale 3 triples
            // the height.
            return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model),
                    scale * this.scaleWidth * animatable.getScale(),
                    scale * this.scaleHeight * animatable.getScale(),
                    scale * this.scaleWidth * animatable.getScale());
        }
        // Any other entity type gets empty bounds.
        return new double[]{0d, 0d, 0d};
    }

    /**
     * Set only while geckoGlowPass runs its callback.
     */
    private Identifier geckoGlowMask;

    // Runs the draw with the given glow mask active, then restores the previous mask.
    public void geckoGlowPass(Identifier glowMask, Runnable draw) {
        Identifier previous = this.geckoGlowMask;
        try {
            this.geckoGlowMask = glowMask;
            draw.run();
        } finally {
            // The finally block restores the earlier mask even when the callback throws, which
            // keeps nested glow passes consistent.
            this.geckoGlowMask = previous;
        }
    }

    @Override
    public void submitRenderTasks(RenderPassInfo<LivingEntityRenderState> renderPassInfo,
                                  OrderedSubmitNodeCollector nodeCollector, RenderType renderType) {
        // Glow submission is used first when a mask is set, a render type exists and the model is
        // real.
        if (this.geckoGlowMask != null && renderType != null && !renderPassInfo.model().isMissingno()) {
            GlowMaskSupport.submit(renderPassInfo, nodeCollector, renderType, this.geckoGlowMask, true);
            return;
        }
        net.minecraft.world.entity.EntityType<?> geckoAnimatedEntityType = renderPassInfo.renderState().entityType;
        // The animated mesh path needs a known entity type, a render type and a visible entity.
        // When it returns false, control moves on to cube geometry.
        if (geckoAnimatedEntityType != null && renderType != null && !renderPassInfo.renderState().isInvisible) {
            Identifier geckoAnimatedTexture = getGeoModel().getTextureResource(renderPassInfo.renderState());
            if (AnimatedWorldMesh.submit(renderPassInfo, nodeCollector, renderType, geckoAnimatedTexture, BuiltInRegistries.ENTITY_TYPE.getKey(geckoAnimatedEntityType).toString()))
                return;
        }
        if (renderType != null && !renderPassInfo.model().isMissingno()) {
            CubeGeometrySupport.submit(renderPassInfo, nodeCollector, renderType);
            return;
        }
        // The parent is used only when the render type is null or the model is the missing
        // placeholder.
        super.submitRenderTasks(renderPassInfo, nodeCollector, renderType);
    }
}
