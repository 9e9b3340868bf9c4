/*
 * Draws the scorpioid clone with GeckoLib at a 0.8 visual scale, multiplied by the entity's
 * preview scale. addRenderData stores that product under VISUAL_SCALE, and scaleModelForRender
 * multiplies the model's width and height by it, using 1 when absent. The texture and bounds
 * methods build a new render state from the entity, so they can be called outside a frame. While
 * geckoGlowPass runs its callback, submitRenderTasks sends draws to the glow-mask path instead of
 * the mesh or cube paths.
 */
package net.lanvirel.client.renderer;

import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.constant.DefaultAnimations;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;

import net.lanvirel.entity.ScorpioidCloneEntity;
import net.lanvirel.entity.model.ScorpioidCloneModel;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class ScorpioidCloneRenderer extends GeoEntityRenderer<ScorpioidCloneEntity, LivingEntityRenderState>
        implements GeckoRendererTextureSource, GeckoRendererBoundsSource {
    /**
     * Key under which the clone's visual scale sits in the render state. Its id string is distinct
     * from the other scorpioid renderers.
     */
    public static final DataTicket<Float> VISUAL_SCALE =
            DataTicket.create("lanvirel_scorpioid_clone_visual_scale", Float.class);
    /**
     * Glow texture read by submitRenderTasks. It is set only inside geckoGlowPass.
     */
    private Identifier geckoGlowMask;

    public ScorpioidCloneRenderer(EntityRendererProvider.Context context) {
        super(context, new ScorpioidCloneModel());
        this.shadowRadius = 0.5f;
    }

    @Override
    public RenderType getRenderType(LivingEntityRenderState renderState, Identifier texture) {
        // Visible clones use a translucent render type, which blends texture alpha. Invisible
        // clones defer to GeckoLib.
        if (!renderState.isInvisible)
            return RenderTypes.entityTranslucent(texture);
        return super.getRenderType(renderState, texture);
    }

    /**
     * Hides the hitbox and tag_name bones and everything under them. It then turns the "head" bone
     * to the look direction, and BonePoseSupport is applied last.
     */
    public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, BoneSnapshots snapshots) {
        snapshots.ifPresent("hitbox", snapshot -> snapshot.skipRender(true).skipChildrenRender(true));
        snapshots.ifPresent("tag_name", snapshot -> snapshot.skipRender(true).skipChildrenRender(true));
        DefaultAnimations.hardcodedHeadRotation(renderPassInfo, snapshots, "head");
        BonePoseSupport.apply(renderPassInfo.renderState(), snapshots);
    }

    @Override
    public void addRenderData(ScorpioidCloneEntity animatable, Void relatedObject, LivingEntityRenderState renderState, float partialTick) {
        float scale = 0.8F;
        // The 0.8 base is fixed. For example, a preview scale of 1.25 makes the stored value 1.0.
        renderState.addGeckolibData(VISUAL_SCALE, scale * animatable.geckoPreviewScale());
    }

    @Override
    public void scaleModelForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, float widthScale, float heightScale) {
        // Missing data falls back to 1.0. A stored 0.8 shrinks an incoming width scale of 1.0 to
        // 0.8.
        float scale = renderPassInfo.renderState().getOrDefaultGeckolibData(VISUAL_SCALE, 1.0F);
        super.scaleModelForRender(renderPassInfo, widthScale * scale, heightScale * scale);
    }

    /**
     * Zero degrees keeps the clone from rotating over during death.
     */
    protected float getDeathMaxRotation(GeoRenderState renderState) {
        return 0F;
    }

    @Override
    public String geckoRendererTexture(Entity raw, float partial) {
        // The render state is built only for this query so the model can choose a texture. A null
        // id or another entity type gives "default".
        if (raw instanceof ScorpioidCloneEntity entity) {
            GeoRenderState state = createRenderState(entity, null);
            getGeoModel().addAdditionalStateData(entity, null, state);
            Identifier id = getGeoModel().getTextureResource(state);
            return id == null ? "default" : id.toString();
        }
        return "default";
    }

    @Override
    public double[] geckoRendererDefaultBounds(Entity raw) {
        // Non-clone entities get zero bounds. Width and depth share a factor. For example, 0.8 ×
        // scaleWidth 1 × entity scale 2 gives 1.6.
        if (!(raw instanceof ScorpioidCloneEntity entity)) return new double[]{0, 0, 0};
        GeoRenderState state = createRenderState(entity, null);
        getGeoModel().addAdditionalStateData(entity, null, state);
        BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(state));
        double scale = state.getOrDefaultGeckolibData(VISUAL_SCALE, 1.0F).floatValue();
        return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model),
                scale * scaleWidth * entity.getScale(), scale * scaleHeight * entity.getScale(),
                scale * scaleWidth * entity.getScale());
    }

    /**
     * The finally block restores the earlier mask, so a failing draw does not leave the glow path
     * active.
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
        // The glow mask is checked first. The mesh and cube paths are considered only when no mask
        // is set.
        if (geckoGlowMask != null && type != null && !pass.model().isMissingno()) {
            GlowMaskSupport.submit(pass, tasks, type, geckoGlowMask, true);
            return;
        }
        EntityType<?> entityType = pass.renderState().entityType;
        // Invisible clones skip the animated mesh. A false return from it falls through to cube
        // geometry.
        if (entityType != null && type != null && !pass.renderState().isInvisible) {
            Identifier texture = getGeoModel().getTextureResource(pass.renderState());
            if (AnimatedWorldMesh.submit(pass, tasks, type, texture, BuiltInRegistries.ENTITY_TYPE.getKey(entityType).toString()))
                return;
        }
        if (type != null && !pass.model().isMissingno()) {
            CubeGeometrySupport.submit(pass, tasks, type);
            return;
        }
        // GeckoLib's default submit runs only for a null render type or the missing placeholder
        // model.
        super.submitRenderTasks(pass, tasks, type);
    }
}
