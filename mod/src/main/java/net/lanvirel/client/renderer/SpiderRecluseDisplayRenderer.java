/*
 * Renders a GeckoLib-modelled display entity at 3.3 times its preview scale with translucent
 * texturing when visible, hiding its hitbox and tag_name bones. Geometry goes to the glow-mask,
 * animated-mesh or cube submitters in that order, reaching GeckoLib's own submission only when the
 * render type is null or the model is missingno. Texture and default-bounds queries are answered
 * from a throwaway render state, and geckoGlowMask is renderer-wide state set only while
 * geckoGlowPass runs its callback.
 */
package net.lanvirel.client.renderer;

import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;

import net.lanvirel.entity.SpiderRecluseDisplayEntity;
import net.lanvirel.entity.layer.SpiderRecluseDisplayLayer;
import net.lanvirel.entity.model.SpiderRecluseDisplayModel;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class SpiderRecluseDisplayRenderer extends GeoEntityRenderer<SpiderRecluseDisplayEntity, LivingEntityRenderState> implements GeckoRendererTextureSource, GeckoRendererBoundsSource {
    /**
     * Written by addRenderData and read by scaleModelForRender and geckoRendererDefaultBounds,
     * defaulting to 1 when absent.
     */
    public static final DataTicket<Float> VISUAL_SCALE = DataTicket.create("lanvirel_spider_recluse_display_visual_scale", Float.class);

    /**
     * While non-null, submitRenderTasks routes eligible passes to the glow-mask submitter.
     */
    private Identifier geckoGlowMask;
    public SpiderRecluseDisplayRenderer(EntityRendererProvider.Context context) {
        super(context, new SpiderRecluseDisplayModel());
        this.shadowRadius = 0F;
        withRenderLayer(new SpiderRecluseDisplayLayer(this));
    }


    @Override
    public RenderType getRenderType(LivingEntityRenderState renderState, Identifier texture) {
	if (!renderState.isInvisible) {
            // Translucent texturing lets partly transparent texels blend; invisible entities keep
            // GeckoLib's render type.
            return RenderTypes.entityTranslucent(texture);
        }
        return super.getRenderType(renderState, texture);
    }

    public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, BoneSnapshots snapshots) {
        // The shared bone pose adjustments are applied after these two helper bones are hidden.
        snapshots.ifPresent("hitbox", bone -> bone.skipRender(true).skipChildrenRender(true));
        snapshots.ifPresent("tag_name", bone -> bone.skipRender(true).skipChildrenRender(true));
        BonePoseSupport.apply(renderPassInfo.renderState(), snapshots);
    }

    @Override
    public void addRenderData(SpiderRecluseDisplayEntity animatable, Void relatedObject, LivingEntityRenderState renderState, float partialTick) {
        float scale = 3.3F;
        // A preview scale of 2 stores 6.6 here.
        renderState.addGeckolibData(VISUAL_SCALE, scale * animatable.geckoPreviewScale());
    }

    @Override
    public void scaleModelForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, float widthScale, float heightScale) {
        float scale = renderPassInfo.renderState().getOrDefaultGeckolibData(VISUAL_SCALE, 1F);
        // Width and height get the same factor, keeping proportions.
        super.scaleModelForRender(renderPassInfo, widthScale * scale, heightScale * scale);
    }

    protected float getDeathMaxRotation(GeoRenderState renderState) {
        // Zero degrees keeps the body from tipping over while dying.
        return 0F;
    }

    @Override
    public String geckoRendererTexture(Entity raw, float partial) {
        if (raw instanceof SpiderRecluseDisplayEntity entity) {
            GeoRenderState state = this.createRenderState(entity, null);
            this.getGeoModel().addAdditionalStateData(entity, null, state);
            // A null texture, or any other entity type, is reported as "default".
            Identifier id = this.getGeoModel().getTextureResource(state);
            return id == null ? "default" : id.toString();
        }
        return "default";
    }

    @Override
    public double[] geckoRendererDefaultBounds(Entity raw) {
        if (raw instanceof SpiderRecluseDisplayEntity entity) {
            GeoRenderState state = this.createRenderState(entity, null);
            this.getGeoModel().addAdditionalStateData(entity, null, state);
            BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(state));
            double scale = state.getOrDefaultGeckolibData(VISUAL_SCALE, 1F).doubleValue();
            // Each extent is model bounds times VISUAL_SCALE, the renderer's width or height scale
            // and entity scale, with width covering both horizontal axes; other entities get {0,
            // 0, 0}.
            return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale * this.scaleWidth * entity.getScale(), scale * this.scaleHeight * entity.getScale(), scale * this.scaleWidth * entity.getScale());
        }
        return new double[3];
    }

    public void geckoGlowPass(Identifier texture, Runnable draw) {
        // The finally block restores the previous mask even if draw throws, so calls can nest.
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
        // Glow-mask drawing takes priority over every other path while a mask is set.
        if (this.geckoGlowMask != null && type != null && !pass.model().isMissingno()) {
            GlowMaskSupport.submit(pass, tasks, type, this.geckoGlowMask, true);
            return;
        }
        EntityType<?> entityType = pass.renderState().entityType;
        if (entityType != null && type != null && !pass.renderState().isInvisible) {
            Identifier texture = this.getGeoModel().getTextureResource(pass.renderState());
            // The mesh is keyed by the entity type's registry id; a false result falls through to
            // cube geometry.
            if (AnimatedWorldMesh.submit(pass, tasks, type, texture, BuiltInRegistries.ENTITY_TYPE.getKey(entityType).toString())) return;
        }
        if (type != null && !pass.model().isMissingno()) {
            CubeGeometrySupport.submit(pass, tasks, type);
            return;
        }
        super.submitRenderTasks(pass, tasks, type);
    }

}
