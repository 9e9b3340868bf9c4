/*
 * Renders the Diabolos decimator clone through GeckoLib with a translucent render type and a fixed
 * base scale of 10 times the entity's preview factor. addRenderData stores that factor in the
 * render state, and scaleModelForRender reads it back to enlarge the model; helper bones are
 * hidden and BonePoseSupport poses the rest. Unlike the crab renderers, this one leaves the body
 * yaw as GeckoLib captures it and turns no claw bone. A glow-mask field set by geckoGlowPass
 * steers submitRenderTasks, which falls back from glow to animated mesh, then to cube geometry,
 * then to the GeckoLib default.
 */
package net.lanvirel.client.renderer;

import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;

import net.lanvirel.entity.DiabolosDecimatorCloneEntity;
import net.lanvirel.entity.layer.DiabolosDecimatorCloneLayer;
import net.lanvirel.entity.model.DiabolosDecimatorCloneModel;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;

public class DiabolosDecimatorCloneRenderer extends GeoEntityRenderer<DiabolosDecimatorCloneEntity, LivingEntityRenderState>
        implements GeckoRendererTextureSource, GeckoRendererBoundsSource {
    /**
     * Render-state key for the clone's scale factor. Readers default it to 1.
     */
    public static final DataTicket<Float> VISUAL_SCALE = DataTicket.create("lanvirel_diabolos_decimator_clone_visual_scale", Float.class);

    public DiabolosDecimatorCloneRenderer(EntityRendererProvider.Context context) {
        super(context, new DiabolosDecimatorCloneModel());
        this.shadowRadius = 8f;
        this.withRenderLayer(new DiabolosDecimatorCloneLayer(this));
    }

    @Override
    public RenderType getRenderType(LivingEntityRenderState renderState, Identifier texture) {
        // Invisible clones keep the parent's render type. Visible ones use a translucent type, so
        // texture alpha blends partially instead of being cut out.
        if (renderState.isInvisible)
            return super.getRenderType(renderState, texture);
        return RenderTypes.entityTranslucent(texture);
    }

    public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo,
                                          BoneSnapshots snapshots) {
        // The hitbox and tag_name bones are excluded from drawing along with their children.
        // ifPresent skips models that do not have them.
        snapshots.ifPresent("hitbox", snapshot -> snapshot.skipRender(true).skipChildrenRender(true));
        snapshots.ifPresent("tag_name", snapshot -> snapshot.skipRender(true).skipChildrenRender(true));
        // Poses from BonePoseSupport are applied with no head rotation beforehand.
        BonePoseSupport.apply(renderPassInfo.renderState(), snapshots);
    }

    @Override
    public void addRenderData(DiabolosDecimatorCloneEntity animatable, Void relatedObject,
                              LivingEntityRenderState renderState, float partialTick) {
        // The constant base is multiplied by the preview factor. For example, a preview scale of 1
        // stores 10 and 0.5 stores 5.
        float base = 10f;
        renderState.addGeckolibData(VISUAL_SCALE, base * animatable.geckoPreviewScale());
    }

    @Override
    public void scaleModelForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo,
                                    float widthScale, float heightScale) {
        // Both scales are multiplied by the stored factor. With a factor of 10 and widthScale 1,
        // the parent receives 10; a missing factor gives 1.
        float scale = renderPassInfo.renderState().getOrDefaultGeckolibData(VISUAL_SCALE, 1f);
        super.scaleModelForRender(renderPassInfo, widthScale * scale, heightScale * scale);
    }

    /**
     * Zero keeps the clone from rotating over as it dies.
     */
    protected float getDeathMaxRotation(GeoRenderState renderState) {
        return 0f;
    }


    @Override
    public String geckoRendererTexture(Entity entity, float partialTicks) {
        if (entity instanceof DiabolosDecimatorCloneEntity animatable) {
            // The texture is resolved from a fresh render state, outside any render pass. A
            // non-clone entity or a null texture returns "default".
            GeoRenderState renderState = createRenderState(animatable, null);
            getGeoModel().addAdditionalStateData(animatable, null, renderState);
            Identifier texture = getGeoModel().getTextureResource(renderState);
            return texture == null ? "default" : texture.toString();
        }
        return "default";
    }

    @Override
    public double[] geckoRendererDefaultBounds(Entity entity) {
        if (entity instanceof DiabolosDecimatorCloneEntity animatable) {
            GeoRenderState renderState = createRenderState(animatable, null);
            getGeoModel().addAdditionalStateData(animatable, null, renderState);
            BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(renderState));
            // The fresh state has only the model's additional data, so an unset ticket gives a
            // factor of 1.
            double scale = renderState.getOrDefaultGeckolibData(VISUAL_SCALE, 1f);
            // The baked model bounds are multiplied per axis: scaleWidth for x and z, scaleHeight
            // for y, each with the factor and the entity scale. For example, a factor of 1 and an
            // entity scale of 2 double every extent.
            return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model),
                    scale * this.scaleWidth * animatable.getScale(),
                    scale * this.scaleHeight * animatable.getScale(),
                    scale * this.scaleWidth * animatable.getScale());
        }
        // Any other entity yields zero bounds.
        return new double[]{0d, 0d, 0d};
    }

    /**
     * Holds a mask only while geckoGlowPass runs its draw callback.
     */
    private Identifier geckoGlowMask;

    // Runs the draw with the given glow mask active, then restores the previous mask.
    public void geckoGlowPass(Identifier glowMask, Runnable draw) {
        Identifier previous = this.geckoGlowMask;
        try {
            this.geckoGlowMask = glowMask;
            draw.run();
        } finally {
            // The finally block restores the prior mask, so nested passes return to their own mask
            // even after an exception.
            this.geckoGlowMask = previous;
        }
    }

    @Override
    public void submitRenderTasks(RenderPassInfo<LivingEntityRenderState> renderPassInfo,
                                  OrderedSubmitNodeCollector nodeCollector, RenderType renderType) {
        // The glow path is taken first and needs a set mask, a render type and a non-placeholder
        // model.
        if (this.geckoGlowMask != null && renderType != null && !renderPassInfo.model().isMissingno()) {
            GlowMaskSupport.submit(renderPassInfo, nodeCollector, renderType, this.geckoGlowMask, true);
            return;
        }
        net.minecraft.world.entity.EntityType<?> geckoAnimatedEntityType = renderPassInfo.renderState().entityType;
        // The animated world mesh is tried for visible entities of a known type. Its false result
        // passes control on to cube geometry.
        if (geckoAnimatedEntityType != null && renderType != null && !renderPassInfo.renderState().isInvisible) {
            Identifier geckoAnimatedTexture = getGeoModel().getTextureResource(renderPassInfo.renderState());
            if (AnimatedWorldMesh.submit(renderPassInfo, nodeCollector, renderType, geckoAnimatedTexture, BuiltInRegistries.ENTITY_TYPE.getKey(geckoAnimatedEntityType).toString()))
                return;
        }
        if (renderType != null && !renderPassInfo.model().isMissingno()) {
            CubeGeometrySupport.submit(renderPassInfo, nodeCollector, renderType);
            return;
        }
        // The GeckoLib default is used only when the render type is null or the model is the
        // missing placeholder.
        super.submitRenderTasks(renderPassInfo, nodeCollector, renderType);
    }
}
