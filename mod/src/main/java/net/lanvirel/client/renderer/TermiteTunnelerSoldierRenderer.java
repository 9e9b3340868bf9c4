/*
 * Renders the soldier through GeckoLib at six times size (multiplied by the entity's
 * geckoPreviewScale), using a cutout render type while it is visible. addRenderData stores that
 * scale in the render state under VISUAL_SCALE, and scaleModelForRender reads it back in the same
 * frame. Bone adjustment hides the hitbox and tag_name bones and turns the head.
 * geckoRendererTexture and geckoRendererDefaultBounds build a throwaway render state to answer
 * texture and size queries outside a frame. geckoGlowPass sets a field that submitRenderTasks
 * reads, so a glow draw only takes effect when it runs inside the passed runnable.
 */
package net.lanvirel.client.renderer;

import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.constant.DefaultAnimations;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;

import net.lanvirel.entity.TermiteTunnelerSoldierEntity;
import net.lanvirel.entity.model.TermiteTunnelerSoldierModel;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class TermiteTunnelerSoldierRenderer extends GeoEntityRenderer<TermiteTunnelerSoldierEntity, LivingEntityRenderState>
        implements GeckoRendererTextureSource, GeckoRendererBoundsSource {

    /**
     * Carries the computed scale from addRenderData to scaleModelForRender within one render
     * state; readers fall back to 1.0 when it is absent.
     */
    public static final DataTicket<Float> VISUAL_SCALE =
            DataTicket.create("lanvirel_termite_tunneler_soldier_visual_scale", Float.class);

    /**
     * Non-null only while geckoGlowPass is running its draw; while it is set, submitRenderTasks
     * sends geometry to GlowMaskSupport instead of the normal paths.
     */
    private Identifier geckoGlowMask;

    public TermiteTunnelerSoldierRenderer(EntityRendererProvider.Context context) {
        super(context, new TermiteTunnelerSoldierModel());

        this.shadowRadius = 1.0F;
    }

    @Override
    public RenderType getRenderType(LivingEntityRenderState renderState, Identifier texture) {
        // Visible entities use the cutout type; invisible ones fall back to whatever GeckoLib
        // chooses.
        if (!renderState.isInvisible)
            return RenderTypes.entityCutout(texture);

        return super.getRenderType(renderState, texture);
    }

    public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, BoneSnapshots snapshots) {
        // Both marker bones are skipped together with their children, so nothing attached under
        // them is drawn.
        snapshots.ifPresent("hitbox", snapshot -> snapshot.skipRender(true).skipChildrenRender(true));
        snapshots.ifPresent("tag_name", snapshot -> snapshot.skipRender(true).skipChildrenRender(true));
        // Head rotation is applied before BonePoseSupport.apply, so that call receives snapshots
        // that already carry the head turn.
        DefaultAnimations.hardcodedHeadRotation(renderPassInfo, snapshots, "head");
        BonePoseSupport.apply(renderPassInfo.renderState(), snapshots);
    }

    @Override
    public void addRenderData(TermiteTunnelerSoldierEntity animatable, Void relatedObject, LivingEntityRenderState renderState, float partialTick) {
        // With geckoPreviewScale 1.0 the stored scale is 6.0; with 0.5 it is 3.0.
        float scale = 6.0F;
        renderState.addGeckolibData(VISUAL_SCALE, scale * animatable.geckoPreviewScale());
    }

    @Override
    public void scaleModelForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, float widthScale, float heightScale) {
        float scale = renderPassInfo.renderState().getOrDefaultGeckolibData(VISUAL_SCALE, 1.0F);
        // Both axes are multiplied by the stored scale, so incoming 1.0 and 1.0 become 6.0 and 6.0
        // for a soldier at preview scale 1.
        super.scaleModelForRender(renderPassInfo, widthScale * scale, heightScale * scale);
    }

    protected float getDeathMaxRotation(GeoRenderState renderState) {
        // Zero means the death animation applies no tilt angle.
        return 0.0F;
    }

    @Override
    public String geckoRendererTexture(Entity raw, float partial) {
        // Entities of another type, and a model that resolves no texture, both yield the string
        // default.
        if (!(raw instanceof TermiteTunnelerSoldierEntity entity))
            return "default";
        GeoRenderState state = createRenderState(entity, null);
        getGeoModel().addAdditionalStateData(entity, null, state);
        Identifier id = getGeoModel().getTextureResource(state);
        return id == null ? "default" : id.toString();
    }

    @Override
    public double[] geckoRendererDefaultBounds(Entity raw) {
        // Entities of another type get a zeroed three-element array rather than null.
        if (!(raw instanceof TermiteTunnelerSoldierEntity entity))
            return new double[3];
        GeoRenderState state = createRenderState(entity, null);
        getGeoModel().addAdditionalStateData(entity, null, state);
        BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(state));
        // Scale falls back to 1.0 if the fresh state holds no VISUAL_SCALE. Width scale is used
        // for both x and z, so the footprint grows evenly.
        double scale = state.getOrDefaultGeckolibData(VISUAL_SCALE, 1.0F);
        return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model),
                scale * this.scaleWidth * entity.getScale(),
                scale * this.scaleHeight * entity.getScale(),
                scale * this.scaleWidth * entity.getScale());
    }

    public void geckoGlowPass(Identifier texture, Runnable draw) {
        // The previous mask is restored in finally, so nested passes get their outer mask back and
        // an exception in draw cannot leave the glow branch switched on.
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
        // Branches are tried in this order: glow mask, animated world mesh, cube geometry, then
        // GeckoLib's own drawing. A null type or a missingno model skips the glow and cube
        // branches.
        if (this.geckoGlowMask != null && type != null && !pass.model().isMissingno()) {
            GlowMaskSupport.submit(pass, tasks, type, this.geckoGlowMask, true);
            return;
        }
        EntityType<?> entityType = pass.renderState().entityType;
        if (entityType != null && type != null && !pass.renderState().isInvisible) {
            Identifier texture = getGeoModel().getTextureResource(pass.renderState());
            // The mesh is looked up by the entity type's registry id; if submit returns false,
            // control falls through to cube geometry.
            if (AnimatedWorldMesh.submit(pass, tasks, type, texture, BuiltInRegistries.ENTITY_TYPE.getKey(entityType).toString()))
                return;
        }
        if (type != null && !pass.model().isMissingno()) {
            CubeGeometrySupport.submit(pass, tasks, type);
            return;
        }
        // Reached only when the render type is null or the model is missingno.
        super.submitRenderTasks(pass, tasks, type);
    }

}
