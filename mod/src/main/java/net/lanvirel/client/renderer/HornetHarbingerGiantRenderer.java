/*
 * Draws the giant hornet harbinger through GeckoLib at 2.6 times model size, multiplied by the
 * entity's preview scale. addRenderData stores that factor in the render state under VISUAL_SCALE,
 * and scaleModelForRender reads it back to enlarge width and height, so the ticket has to be
 * filled before a pass scales. Each pass sends its geometry through the first submitter that
 * applies: a glow mask set by geckoGlowPass, then an animated world mesh, then cube geometry, and
 * finally GeckoLib's own path. Two side methods build a render state on demand to report the
 * current texture name and the scaled model bounds.
 */
package net.lanvirel.client.renderer;

import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.constant.DefaultAnimations;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;

import net.lanvirel.entity.HornetHarbingerGiantEntity;
import net.lanvirel.entity.model.HornetHarbingerGiantModel;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class HornetHarbingerGiantRenderer
        extends GeoEntityRenderer<HornetHarbingerGiantEntity, LivingEntityRenderState>
        implements GeckoRendererTextureSource, GeckoRendererBoundsSource {
    /**
     * Render-state key for the combined visual scale, with a name specific to this renderer so its
     * value sits under its own key.
     */
    public static final DataTicket<Float> VISUAL_SCALE = DataTicket.create(
            "lanvirel_hornet_harbinger_giant_visual_scale", Float.class);
    /**
     * Glow mask for the pass now running; it is null outside geckoGlowPass, and submitRenderTasks
     * checks it before any other route.
     */
    private Identifier geckoGlowMask;

    public HornetHarbingerGiantRenderer(EntityRendererProvider.Context context) {
        super(context, new HornetHarbingerGiantModel());
        this.shadowRadius = 0.3F;
    }

    @Override
    public RenderType getRenderType(LivingEntityRenderState renderState, Identifier texture) {
        // Visible entities draw translucent so texture alpha blends; invisible ones take
        // GeckoLib's default render type.
        if (!renderState.isInvisible) {
            return RenderTypes.entityTranslucent(texture);
        } else {
            return super.getRenderType(renderState, texture);
        }
    }

    public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo,
             BoneSnapshots snapshots) {
        // Hides the helper bones hitbox and tag_name along with their children; when the model
        // lacks one, ifPresent does nothing.
        snapshots.ifPresent("hitbox", b -> b.skipRender(true).skipChildrenRender(true));
        snapshots.ifPresent("tag_name", b -> b.skipRender(true).skipChildrenRender(true));
        // BonePoseSupport runs after the head rotation, so it sees the head bone already turned
        // toward the look direction.
        DefaultAnimations.hardcodedHeadRotation(renderPassInfo, snapshots, "head");
        BonePoseSupport.apply(renderPassInfo.renderState(), snapshots);
    }

    @Override
    public void addRenderData(HornetHarbingerGiantEntity animatable,  Void relatedObject,
             LivingEntityRenderState renderState, float partialTick) {
        float scale = 2.6F;
        // A preview scale of 1.0 stores 2.6, and 0.5 stores 1.3.
        renderState.addGeckolibData(VISUAL_SCALE, scale * animatable.geckoPreviewScale());
    }

    @Override
    public void scaleModelForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo,
                                     float widthScale, float heightScale) {
        // Falls back to 1.0 when the ticket is missing, leaving GeckoLib's size unchanged; a
        // stored 2.6 turns a width and height of 1.0 into 2.6 each.
        float scale = renderPassInfo.renderState().getOrDefaultGeckolibData(VISUAL_SCALE, 1.0F);
        super.scaleModelForRender(renderPassInfo, widthScale * scale, heightScale * scale);
    }

    /**
     * Returns zero as the maximum death rotation for this model.
     */
    protected float getDeathMaxRotation(GeoRenderState renderState) {
        return 0.0F;
    }

    @Override
    public String geckoRendererTexture(Entity entity, float partialTick) {
        // Builds a fresh render state and lets the model add its extra data, so the texture lookup
        // can depend on that data.
        if (entity instanceof HornetHarbingerGiantEntity rendered) {
            var state = createRenderState(rendered, null);
            getGeoModel().addAdditionalStateData(rendered, null, state);
            var texture = getGeoModel().getTextureResource(state);
            // Any other entity, or a null texture, yields the literal name default.
            return texture == null ? "default" : texture.toString();
        }

        return "default";
    }

    @Override
    public double[] geckoRendererDefaultBounds(Entity entity) {
        if (entity instanceof HornetHarbingerGiantEntity rendered) {
            var state = createRenderState(rendered, null);
            getGeoModel().addAdditionalStateData(rendered, null, state);
            BakedGeoModel bakedModel = getGeoModel().getBakedModel(getGeoModel().getModelResource(state));
            double scale = state.getOrDefaultGeckolibData(VISUAL_SCALE, 1.0F).doubleValue();
            // The width factor goes to the first and third values and the height factor to the
            // second; visual scale 2.6, scaleWidth 1 and entity scale 2 give 5.2 on every axis.
            return ModelBoundsSupport.scaled(ModelBoundsSupport.model(bakedModel), scale * this.scaleWidth * rendered.getScale(), scale * this.scaleHeight * rendered.getScale(), scale * this.scaleWidth * rendered.getScale());
        }

        // Entities of another type report zero size on all three axes.
        return new double[] { 0.0D, 0.0D, 0.0D };
    }

    // Runs the given pass with the glow mask active, restoring the previous mask afterwards.
    public void geckoGlowPass(Identifier glowMaskTexture, Runnable renderPass) {
        // Saving the old mask and restoring it in finally lets passes nest and clears the mask
        // even when the pass throws.
        Identifier previous = this.geckoGlowMask;
        try {
            this.geckoGlowMask = glowMaskTexture;
            renderPass.run();
        } finally {
            this.geckoGlowMask = previous;
        }
    }

    @Override
    public void submitRenderTasks(RenderPassInfo<LivingEntityRenderState> renderPassInfo, OrderedSubmitNodeCollector renderTasks,  RenderType renderType) {
        // The glow mask takes priority, but only with a render type and a real model rather than
        // GeckoLib's missing-model placeholder.
        if (this.geckoGlowMask != null && renderType != null && !renderPassInfo.model().isMissingno()) {
            GlowMaskSupport.submit(renderPassInfo, renderTasks, renderType, this.geckoGlowMask, true);
            return;
        }

        EntityType<?> entityType = renderPassInfo.renderState().entityType;
        // The animated mesh is tried only for visible entities of a known type, keyed by the
        // type's registry name; when it returns false, drawing falls through.
        if (entityType != null && renderType != null && !renderPassInfo.renderState().isInvisible) {
            var texture = getGeoModel().getTextureResource(renderPassInfo.renderState());
            if (AnimatedWorldMesh.submit(renderPassInfo, renderTasks, renderType, texture, BuiltInRegistries.ENTITY_TYPE.getKey(entityType).toString()))
                return;
        }
        // Cube geometry handles any remaining real model, so the superclass draws only when the
        // render type is null or the model is the placeholder.
        if (renderType != null && !renderPassInfo.model().isMissingno()) {
            CubeGeometrySupport.submit(renderPassInfo, renderTasks, renderType);
            return;
        }

        super.submitRenderTasks(renderPassInfo, renderTasks, renderType);
    }
}
