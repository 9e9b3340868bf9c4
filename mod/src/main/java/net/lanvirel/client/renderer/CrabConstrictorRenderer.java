/*
 * Renders the crab constrictor through GeckoLib and multiplies its model by a per-entity visual
 * scale stored in the render state. While state is captured, addRenderData stores that scale and
 * captureDefaultRenderState swaps the body yaw for the entity's sampled visual yaw; during the
 * pass, scaleModelForRender and the bone adjustments read that state back. geckoGlowPass sets a
 * glow-mask field only for the length of a draw callback. submitRenderTasks checks that field
 * first, then tries an animated world mesh, then cube geometry, and falls back to GeckoLib's
 * default submission last. The texture name and default bounds are worked out outside any render
 * by building a fresh render state from the entity.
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

import net.lanvirel.entity.CrabConstrictorEntity;
import net.lanvirel.entity.layer.CrabConstrictorLayer;
import net.lanvirel.entity.model.CrabConstrictorModel;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;

public class CrabConstrictorRenderer extends GeoEntityRenderer<CrabConstrictorEntity, LivingEntityRenderState>
        implements GeckoRendererTextureSource, GeckoRendererBoundsSource {
    /**
     * Key for the per-entity scale factor in the render state. scaleModelForRender and
     * geckoRendererDefaultBounds read it back and use 1 when it is missing.
     */
    public static final DataTicket<Float> VISUAL_SCALE = DataTicket.create("lanvirel_crab_constrictor_visual_scale", Float.class);

    public CrabConstrictorRenderer(EntityRendererProvider.Context context) {
        super(context, new CrabConstrictorModel());
        this.shadowRadius = 4f;
        this.withRenderLayer(new CrabConstrictorLayer(this));
    }

    @Override
    public RenderType getRenderType(LivingEntityRenderState renderState, Identifier texture) {
        // Invisible entities keep the parent's render type, so GeckoLib's invisibility handling
        // still applies. Visible ones get an alpha-tested cutout type.
        if (renderState.isInvisible)
            return super.getRenderType(renderState, texture);
        return RenderTypes.entityCutout(texture);
    }

    public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo,
                                          BoneSnapshots snapshots) {
        // The hitbox and tag_name bones and their children are kept out of the drawn mesh.
        // ifPresent makes this a no-op for models that lack either bone.
        snapshots.ifPresent("hitbox", snapshot -> snapshot.skipRender(true).skipChildrenRender(true));
        snapshots.ifPresent("tag_name", snapshot -> snapshot.skipRender(true).skipChildrenRender(true));
        // Head-look rotation is applied to the "claws" bone, so the claws turn with the entity's
        // look direction.
        DefaultAnimations.hardcodedHeadRotation(renderPassInfo, snapshots, "claws");
        // Runs after the claw rotation, so any pose it writes to the snapshots comes after that
        // rotation.
        BonePoseSupport.apply(renderPassInfo.renderState(), snapshots);
    }

    @Override
    public void addRenderData(CrabConstrictorEntity animatable, Void relatedObject,
                              LivingEntityRenderState renderState, float partialTick) {
        // The fixed base is multiplied by the entity's preview factor. For example, a preview
        // scale of 1 gives 12.5 and 0.2 gives 2.5.
        float base = 12.5f;
        renderState.addGeckolibData(VISUAL_SCALE, base * animatable.geckoPreviewScale());
    }

    @Override
    public void scaleModelForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo,
                                    float widthScale, float heightScale) {
        // Both axes are multiplied by the stored factor. With widthScale 1 and a factor of 12.5,
        // the parent receives 12.5. Missing data gives 1, which leaves the parent's scale
        // unchanged.
        float scale = renderPassInfo.renderState().getOrDefaultGeckolibData(VISUAL_SCALE, 1f);
        super.scaleModelForRender(renderPassInfo, widthScale * scale, heightScale * scale);
    }

    /**
     * Zero maximum rotation keeps the model upright instead of tipping it over as it dies.
     */
    protected float getDeathMaxRotation(GeoRenderState renderState) {
        return 0f;
    }


    @Override
    public String geckoRendererTexture(Entity entity, float partialTicks) {
        if (entity instanceof CrabConstrictorEntity animatable) {
            // A throwaway render state lets the model pick its texture outside a normal render.
            // Other entity types, or a null texture, yield the string "default".
            GeoRenderState renderState = createRenderState(animatable, null);
            getGeoModel().addAdditionalStateData(animatable, null, renderState);
            Identifier texture = getGeoModel().getTextureResource(renderState);
            return texture == null ? "default" : texture.toString();
        }
        return "default";
    }

    private float ultimateVisualYaw(CrabConstrictorEntity entity, float partialTick, float vanillaYaw) {
        return entity.ultimateSampleVisualYaw(partialTick, vanillaYaw);
    }


    @Override
    public void captureDefaultRenderState(CrabConstrictorEntity entity, Void relatedObject,
                                          LivingEntityRenderState renderState, float partialTick) {
        // The parent fills the state first, so the yaw read below sees the value it wrote. If the
        // GeckoLib ticket is absent, the read falls back to bodyRot.
        super.captureDefaultRenderState(entity, relatedObject, renderState, partialTick);
        float vanillaYaw = renderState.getOrDefaultGeckolibData(DataTickets.ENTITY_BODY_YAW, renderState.bodyRot);
        float yaw = ultimateVisualYaw(entity, partialTick, vanillaYaw);
        // The sampled yaw goes into both the GeckoLib ticket and the vanilla bodyRot field, so
        // readers of either see the same angle.
        renderState.addGeckolibData(DataTickets.ENTITY_BODY_YAW, yaw);
        renderState.bodyRot = yaw;
        // While ultimateFacingTarget() is non-null, the plain yaw is zeroed in both the vanilla
        // field and the GeckoLib ticket, which leaves orientation to the body yaw set above.
        if (entity.ultimateFacingTarget() != null) {
            renderState.yRot = 0f;
            renderState.addGeckolibData(DataTickets.ENTITY_YAW, 0f);
        }
    }


    @Override
    public double[] geckoRendererDefaultBounds(Entity entity) {
        if (entity instanceof CrabConstrictorEntity animatable) {
            GeoRenderState renderState = createRenderState(animatable, null);
            getGeoModel().addAdditionalStateData(animatable, null, renderState);
            BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(renderState));
            // Only addAdditionalStateData has run on this fresh state, so if it did not set the
            // ticket, the factor falls back to 1.
            double scale = renderState.getOrDefaultGeckolibData(VISUAL_SCALE, 1f);
            // The x and z extents use scaleWidth and y uses scaleHeight, each times the visual
            // factor and the entity's own scale. For example, with a factor of 1, scaleWidth 1 and
            // entity scale 2, the width doubles.
            return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model),
                    scale * this.scaleWidth * animatable.getScale(),
                    scale * this.scaleHeight * animatable.getScale(),
                    scale * this.scaleWidth * animatable.getScale());
        }
        // Entities of any other type get zero-sized bounds.
        return new double[]{0d, 0d, 0d};
    }

    /**
     * Non-null only inside geckoGlowPass, and submitRenderTasks checks it first.
     */
    private Identifier geckoGlowMask;

    // Runs the draw with the given glow mask active, then restores the previous mask.
    public void geckoGlowPass(Identifier glowMask, Runnable draw) {
        Identifier previous = this.geckoGlowMask;
        try {
            this.geckoGlowMask = glowMask;
            draw.run();
        } finally {
            // Restoring in finally brings back the earlier mask even if the draw throws, so nested
            // passes unwind in order.
            this.geckoGlowMask = previous;
        }
    }

    @Override
    public void submitRenderTasks(RenderPassInfo<LivingEntityRenderState> renderPassInfo,
                                  OrderedSubmitNodeCollector nodeCollector, RenderType renderType) {
        // A glow pass takes priority over every other submission path whenever a render type
        // exists and the model is not the missing placeholder.
        if (this.geckoGlowMask != null && renderType != null && !renderPassInfo.model().isMissingno()) {
            GlowMaskSupport.submit(renderPassInfo, nodeCollector, renderType, this.geckoGlowMask, true);
            return;
        }
        // The animated mesh is tried only for visible entities with a known type. It is keyed by
        // texture and registry id, and its boolean result decides whether to stop here.
        net.minecraft.world.entity.EntityType<?> geckoAnimatedEntityType = renderPassInfo.renderState().entityType;
        if (geckoAnimatedEntityType != null && renderType != null && !renderPassInfo.renderState().isInvisible) {
            Identifier geckoAnimatedTexture = getGeoModel().getTextureResource(renderPassInfo.renderState());
            if (AnimatedWorldMesh.submit(renderPassInfo, nodeCollector, renderType, geckoAnimatedTexture, BuiltInRegistries.ENTITY_TYPE.getKey(geckoAnimatedEntityType).toString()))
                return;
        }
        // When the animated mesh declines, any real model is submitted as cube geometry.
        if (renderType != null && !renderPassInfo.model().isMissingno()) {
            CubeGeometrySupport.submit(renderPassInfo, nodeCollector, renderType);
            return;
        }
        // Reached only with a null render type or the missing-placeholder model.
        super.submitRenderTasks(renderPassInfo, nodeCollector, renderType);
    }
}
