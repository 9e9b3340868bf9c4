/*
 * Draws the initial scorpioid with GeckoLib at a base visual scale of 1.0, multiplied by the
 * entity's preview scale. addRenderData stores that value under VISUAL_SCALE, and
 * scaleModelForRender multiplies width and height by it, using 1 when absent. The texture and
 * bounds methods build a new render state from the entity for use outside a frame. geckoGlowPass
 * sets the glow mask only during its callback, and submitRenderTasks picks the glow,
 * animated-mesh, cube or default path in that order.
 */
package net.lanvirel.client.renderer;

import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;

import net.lanvirel.entity.ScorpioidInitialEntity;
import net.lanvirel.entity.model.ScorpioidInitialModel;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class ScorpioidInitialRenderer
        extends GeoEntityRenderer<ScorpioidInitialEntity, LivingEntityRenderState>
        implements GeckoRendererTextureSource, GeckoRendererBoundsSource {
    /**
     * Render-state key for the initial form's visual scale. Its id string is distinct from the
     * other scorpioid renderers.
     */
    public static final DataTicket<Float> VISUAL_SCALE =
            DataTicket.create("lanvirel_scorpioid_initial_visual_scale", Float.class);
    /**
     * Glow texture for submitRenderTasks. It is non-null only inside geckoGlowPass.
     */
    private Identifier geckoGlowMask;

    public ScorpioidInitialRenderer(EntityRendererProvider.Context context) {
        super(context, new ScorpioidInitialModel());
        // The 2-block shadow matches the bloodluster; the clone and hallucination use 0.5.
        this.shadowRadius = 2f;
    }

    @Override
    public RenderType getRenderType(LivingEntityRenderState renderState, Identifier texture) {
        // Visible entities use the translucent type for alpha blending. Invisible ones take
        // GeckoLib's default.
        if (!renderState.isInvisible)
            return RenderTypes.entityTranslucent(texture);
        return super.getRenderType(renderState, texture);
    }

    /**
     * Hides the hitbox and tag_name bones with their children, then applies BonePoseSupport. No
     * head rotation is done here.
     */
    public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, BoneSnapshots snapshots) {
        snapshots.ifPresent("hitbox", snapshot -> snapshot.skipRender(true).skipChildrenRender(true));
        snapshots.ifPresent("tag_name", snapshot -> snapshot.skipRender(true).skipChildrenRender(true));
        BonePoseSupport.apply(renderPassInfo.renderState(), snapshots);
    }

    @Override
    public void addRenderData(ScorpioidInitialEntity animatable, Void relatedObject, LivingEntityRenderState renderState, float partialTick) {
        float scale = 1.0F;
        // The base is 1.0, so the stored value equals the preview scale. For example, a preview
        // scale of 0.5 halves the model.
        renderState.addGeckolibData(VISUAL_SCALE, scale * animatable.geckoPreviewScale());
    }

    @Override
    public void scaleModelForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, float widthScale, float heightScale) {
        // Without stored data the factor is 1.0 and the incoming scales pass through unchanged.
        float scale = renderPassInfo.renderState().getOrDefaultGeckolibData(VISUAL_SCALE, 1.0F);
        super.scaleModelForRender(renderPassInfo, widthScale * scale, heightScale * scale);
    }

    @Override
    public String geckoRendererTexture(Entity raw, float partial) {
        // Resolves the texture through a new render state. A null id or another entity type
        // returns "default".
        if (raw instanceof ScorpioidInitialEntity entity) {
            GeoRenderState state = createRenderState(entity, null);
            getGeoModel().addAdditionalStateData(entity, null, state);
            Identifier id = getGeoModel().getTextureResource(state);
            return id == null ? "default" : id.toString();
        }
        return "default";
    }

    @Override
    public double[] geckoRendererDefaultBounds(Entity raw) {
        // Other entity types get zero bounds. Depth reuses the width factor. For example, 1.0 ×
        // scaleWidth 1 × entity scale 3 gives 3.
        if (!(raw instanceof ScorpioidInitialEntity entity)) return new double[]{0, 0, 0};
        GeoRenderState state = createRenderState(entity, null);
        getGeoModel().addAdditionalStateData(entity, null, state);
        BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(state));
        double scale = state.getOrDefaultGeckolibData(VISUAL_SCALE, 1.0F).floatValue();
        return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model),
                scale * scaleWidth * entity.getScale(), scale * scaleHeight * entity.getScale(),
                scale * scaleWidth * entity.getScale());
    }

    /**
     * The previous mask is restored in finally, so even a throwing draw leaves the field as it was
     * before.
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
        // An active glow mask overrides every other path for this draw.
        if (geckoGlowMask != null && type != null && !pass.model().isMissingno()) {
            GlowMaskSupport.submit(pass, tasks, type, geckoGlowMask, true);
            return;
        }
        EntityType<?> entityType = pass.renderState().entityType;
        // The animated mesh is tried only for visible entities with a known type. A false return
        // falls through to cube geometry.
        if (entityType != null && type != null && !pass.renderState().isInvisible) {
            Identifier texture = getGeoModel().getTextureResource(pass.renderState());
            if (AnimatedWorldMesh.submit(pass, tasks, type, texture, BuiltInRegistries.ENTITY_TYPE.getKey(entityType).toString()))
                return;
        }
        if (type != null && !pass.model().isMissingno()) {
            CubeGeometrySupport.submit(pass, tasks, type);
            return;
        }
        // GeckoLib's default drawing is left for a null render type or the missing placeholder
        // model.
        super.submitRenderTasks(pass, tasks, type);
    }
}
