/*
 * Draws the bloodluster entity with GeckoLib. The drawn size follows a per-entity visual scale.
 * addRenderData stores the procedure's scale times the preview scale in the render state under
 * VISUAL_SCALE, and scaleModelForRender multiplies width and height by that value, or by 1 when it
 * is absent. The texture and bounds methods answer queries from outside a frame by building a new
 * render state from the entity. geckoGlowPass sets the glow-mask field that submitRenderTasks
 * reads, so the glow branch applies only to draws made inside its callback.
 */
package net.lanvirel.client.renderer;

import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.constant.DefaultAnimations;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;

import net.lanvirel.entity.ScorpioidBloodlusterEntity;
import net.lanvirel.entity.layer.ScorpioidBloodlusterLayer;
import net.lanvirel.entity.model.ScorpioidBloodlusterModel;
import net.lanvirel.procedures.ScorpioidBloodlusterEntityVisualScaleProcedure;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class ScorpioidBloodlusterRenderer
        extends GeoEntityRenderer<ScorpioidBloodlusterEntity, LivingEntityRenderState>
        implements GeckoRendererTextureSource, GeckoRendererBoundsSource {
    /**
     * Render-state key for the combined visual scale. Its string id differs from those of the
     * other scorpioid renderers.
     */
    public static final DataTicket<Float> VISUAL_SCALE =
            DataTicket.create("lanvirel_scorpioid_bloodluster_visual_scale", Float.class);
    /**
     * Glow texture used by submitRenderTasks. It stays null unless a geckoGlowPass call is
     * running.
     */
    private Identifier geckoGlowMask;

    public ScorpioidBloodlusterRenderer(EntityRendererProvider.Context context) {
        super(context, new ScorpioidBloodlusterModel());
        // The shadow is 2 blocks wide, matching the larger initial form; the clone and
        // hallucination renderers use 0.5.
        this.shadowRadius = 2f;
        // Adds an extra render layer, built with this renderer, on top of the base model pass.
        withRenderLayer(new ScorpioidBloodlusterLayer(this));
    }

    @Override
    public RenderType getRenderType(LivingEntityRenderState renderState, Identifier texture) {
        // Visible entities use a translucent type, so texture alpha blends. Invisible ones fall
        // back to GeckoLib's own choice.
        if (!renderState.isInvisible)
            return RenderTypes.entityTranslucent(texture);
        return super.getRenderType(renderState, texture);
    }

    /**
     * Hides the hitbox and tag_name bones together with their children. It then turns the "head"
     * bone toward the look direction, and BonePoseSupport runs last on the resulting snapshots.
     */
    public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, BoneSnapshots snapshots) {
        snapshots.ifPresent("hitbox", snapshot -> snapshot.skipRender(true).skipChildrenRender(true));
        snapshots.ifPresent("tag_name", snapshot -> snapshot.skipRender(true).skipChildrenRender(true));
        DefaultAnimations.hardcodedHeadRotation(renderPassInfo, snapshots, "head");
        BonePoseSupport.apply(renderPassInfo.renderState(), snapshots);
    }

    @Override
    public void addRenderData(ScorpioidBloodlusterEntity animatable, Void relatedObject, LivingEntityRenderState renderState, float partialTick) {
        ScorpioidBloodlusterEntity entity = animatable;
        Level world = entity.level();
        double x = entity.getX();
        double y = entity.getY();
        double z = entity.getZ();
        // The procedure returns a double, which is cast to float. For example, a procedure value
        // of 1.5 and a preview scale of 1 stores 1.5.
        float scale = (float) ScorpioidBloodlusterEntityVisualScaleProcedure.execute(entity);
        renderState.addGeckolibData(VISUAL_SCALE, scale * entity.geckoPreviewScale());
    }

    @Override
    public void scaleModelForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, float widthScale, float heightScale) {
        // With the stored 1.5, the incoming width and height scales of 1 both become 1.5 before
        // GeckoLib applies them.
        float scale = renderPassInfo.renderState().getOrDefaultGeckolibData(VISUAL_SCALE, 1.0F);
        super.scaleModelForRender(renderPassInfo, widthScale * scale, heightScale * scale);
    }

    /**
     * A maximum of zero degrees keeps the model upright while it dies instead of tipping it onto
     * its side.
     */
    protected float getDeathMaxRotation(GeoRenderState renderState) {
        return 0F;
    }

    @Override
    public String geckoRendererTexture(Entity raw, float partial) {
        // Builds a render state that no frame uses, so the model can pick its texture outside
        // rendering. Other entity types and a null texture both yield "default".
        if (raw instanceof ScorpioidBloodlusterEntity entity) {
            GeoRenderState state = createRenderState(entity, null);
            getGeoModel().addAdditionalStateData(entity, null, state);
            Identifier id = getGeoModel().getTextureResource(state);
            return id == null ? "default" : id.toString();
        }
        return "default";
    }

    @Override
    public double[] geckoRendererDefaultBounds(Entity raw) {
        // Other entity types get zero-size bounds. The third scale factor reuses the width scale
        // for depth. For example, a visual scale of 1.5, scaleWidth 1 and an entity scale of 2
        // give a width and depth factor of 3.
        if (!(raw instanceof ScorpioidBloodlusterEntity entity)) return new double[]{0, 0, 0};
        GeoRenderState state = createRenderState(entity, null);
        getGeoModel().addAdditionalStateData(entity, null, state);
        BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(state));
        double scale = state.getOrDefaultGeckolibData(VISUAL_SCALE, 1.0F).floatValue();
        return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model),
                scale * scaleWidth * entity.getScale(), scale * scaleHeight * entity.getScale(),
                scale * scaleWidth * entity.getScale());
    }

    /**
     * Restores the earlier mask in finally, so an exception from draw leaves no stale mask. A
     * nested call puts back the outer mask rather than null.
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
        // Branch order decides the drawing path. The glow mask comes first, then the animated mesh
        // (which can decline by returning false), then cube geometry for any non-missing model.
        if (geckoGlowMask != null && type != null && !pass.model().isMissingno()) {
            GlowMaskSupport.submit(pass, tasks, type, geckoGlowMask, true);
            return;
        }
        EntityType<?> entityType = pass.renderState().entityType;
        // The animated mesh is looked up by the entity type's registry id string. Invisible
        // entities skip it.
        if (entityType != null && type != null && !pass.renderState().isInvisible) {
            Identifier texture = getGeoModel().getTextureResource(pass.renderState());
            if (AnimatedWorldMesh.submit(pass, tasks, type, texture, BuiltInRegistries.ENTITY_TYPE.getKey(entityType).toString()))
                return;
        }
        if (type != null && !pass.model().isMissingno()) {
            CubeGeometrySupport.submit(pass, tasks, type);
            return;
        }
        // GeckoLib's own drawing is reached only when the render type is null or the model is the
        // missing placeholder.
        super.submitRenderTasks(pass, tasks, type);
    }
}
