/*
 * Draws the chaser hallucination with GeckoLib at a fixed 0.8 visual scale, multiplied by the
 * entity's preview scale. addRenderData stores that product under VISUAL_SCALE, and
 * scaleModelForRender reads it back, using 1 when absent. The texture and bounds queries build a
 * new render state from the entity, so they work outside a frame. geckoGlowPass sets the glow mask
 * only for the length of its callback, and submitRenderTasks checks it before trying the other
 * draw paths.
 */
package net.lanvirel.client.renderer;

import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;

import net.lanvirel.entity.ScorpioidChaserHallucinationEntity;
import net.lanvirel.entity.model.ScorpioidChaserHallucinationModel;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class ScorpioidChaserHallucinationRenderer
        extends GeoEntityRenderer<ScorpioidChaserHallucinationEntity, LivingEntityRenderState>
        implements GeckoRendererTextureSource, GeckoRendererBoundsSource {
    /**
     * Render-state key for this renderer's visual scale. Its id string differs from the other
     * scorpioid renderers.
     */
    public static final DataTicket<Float> VISUAL_SCALE =
            DataTicket.create("lanvirel_scorpioid_chaser_hallucination_visual_scale", Float.class);
    /**
     * Glow texture read by submitRenderTasks. It is non-null only while geckoGlowPass runs.
     */
    private Identifier geckoGlowMask;

    public ScorpioidChaserHallucinationRenderer(EntityRendererProvider.Context context) {
        super(context, new ScorpioidChaserHallucinationModel());
        this.shadowRadius = 0.5f;
    }

    @Override
    public RenderType getRenderType(LivingEntityRenderState renderState, Identifier texture) {
        // Visible hallucinations use cutout, so texture pixels are either fully drawn or
        // discarded, with no blending. Invisible ones use GeckoLib's default.
        if (!renderState.isInvisible)
            return RenderTypes.entityCutout(texture);
        return super.getRenderType(renderState, texture);
    }

    /**
     * Hides the hitbox and tag_name bones and their children before BonePoseSupport runs. Unlike
     * the clone and bloodluster renderers, it applies no head rotation.
     */
    public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, BoneSnapshots snapshots) {
        snapshots.ifPresent("hitbox", snapshot -> snapshot.skipRender(true).skipChildrenRender(true));
        snapshots.ifPresent("tag_name", snapshot -> snapshot.skipRender(true).skipChildrenRender(true));
        BonePoseSupport.apply(renderPassInfo.renderState(), snapshots);
    }

    @Override
    public void addRenderData(ScorpioidChaserHallucinationEntity animatable, Void relatedObject, LivingEntityRenderState renderState, float partialTick) {
        float scale = 0.8F;
        // With a preview scale of 1, this stores 0.8, so the model draws at four fifths of its
        // base size.
        renderState.addGeckolibData(VISUAL_SCALE, scale * animatable.geckoPreviewScale());
    }

    @Override
    public void scaleModelForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, float widthScale, float heightScale) {
        // Falls back to 1.0 when no scale was stored. Otherwise a scale of 0.8 turns an incoming
        // 1.0 into 0.8 for both width and height.
        float scale = renderPassInfo.renderState().getOrDefaultGeckolibData(VISUAL_SCALE, 1.0F);
        super.scaleModelForRender(renderPassInfo, widthScale * scale, heightScale * scale);
    }

    /**
     * Zero maximum rotation means the death animation does not tip the model over.
     */
    protected float getDeathMaxRotation(GeoRenderState renderState) {
        return 0F;
    }

    @Override
    public String geckoRendererTexture(Entity raw, float partial) {
        // Returns the model's texture id as a string. Other entity types and a null texture both
        // give "default".
        if (raw instanceof ScorpioidChaserHallucinationEntity entity) {
            GeoRenderState state = createRenderState(entity, null);
            getGeoModel().addAdditionalStateData(entity, null, state);
            Identifier id = getGeoModel().getTextureResource(state);
            return id == null ? "default" : id.toString();
        }
        return "default";
    }

    @Override
    public double[] geckoRendererDefaultBounds(Entity raw) {
        // Other entity types get zero-size bounds. Depth reuses the width factor. For example, a
        // visual scale of 0.8, scaleWidth 1 and an entity scale of 1 give 0.8 for width and depth.
        if (!(raw instanceof ScorpioidChaserHallucinationEntity entity)) return new double[]{0, 0, 0};
        GeoRenderState state = createRenderState(entity, null);
        getGeoModel().addAdditionalStateData(entity, null, state);
        BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(state));
        double scale = state.getOrDefaultGeckolibData(VISUAL_SCALE, 1.0F).floatValue();
        return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model),
                scale * scaleWidth * entity.getScale(), scale * scaleHeight * entity.getScale(),
                scale * scaleWidth * entity.getScale());
    }

    /**
     * The try/finally puts back the previous mask even if draw throws. Nested passes restore the
     * outer mask.
     */
    public void geckoGlowPass(@org.jspecify.annotations.Nullable Identifier texture, Runnable draw) {
        Identifier before = geckoGlowMask;
        try {
            this.geckoGlowMask = texture;
            draw.run();
        } finally {
            this.geckoGlowMask = before;
        }
    }

    @Override
    public void submitRenderTasks(RenderPassInfo<LivingEntityRenderState> pass, OrderedSubmitNodeCollector tasks, RenderType type) {
        // The glow pass wins over every other path while a mask is set.
        if (geckoGlowMask != null && type != null && !pass.model().isMissingno()) {
            GlowMaskSupport.submit(pass, tasks, type, geckoGlowMask, true);
            return;
        }
        EntityType<?> entityType = pass.renderState().entityType;
        // Tries the animated mesh keyed by the entity type's registry id. When it returns false,
        // the method falls through to cube geometry.
        if (entityType != null && type != null && !pass.renderState().isInvisible) {
            Identifier texture = getGeoModel().getTextureResource(pass.renderState());
            if (AnimatedWorldMesh.submit(pass, tasks, type, texture, BuiltInRegistries.ENTITY_TYPE.getKey(entityType).toString()))
                return;
        }
        if (type != null && !pass.model().isMissingno()) {
            CubeGeometrySupport.submit(pass, tasks, type);
            return;
        }
        // Reached only with a null render type or the missing placeholder model.
        super.submitRenderTasks(pass, tasks, type);
    }
}
