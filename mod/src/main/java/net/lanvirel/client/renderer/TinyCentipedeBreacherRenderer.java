/*
 * Renders the tiny centipede through GeckoLib at 0.3 times size (multiplied by geckoPreviewScale),
 * casting no shadow and using a cutout render type while visible. addRenderData writes that scale
 * into the render state, and scaleModelForRender multiplies GeckoLib's width and height scale by
 * it. The hitbox and tag_name bones are hidden before BonePoseSupport adjusts the rest; no head
 * rotation is applied. Texture and bounds queries build a fresh render state outside a frame.
 * geckoGlowPass temporarily sets the mask field that submitRenderTasks checks first.
 */
package net.lanvirel.client.renderer;

import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;

import net.lanvirel.entity.TinyCentipedeBreacherEntity;
import net.lanvirel.entity.model.TinyCentipedeBreacherModel;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class TinyCentipedeBreacherRenderer extends GeoEntityRenderer<TinyCentipedeBreacherEntity, LivingEntityRenderState>
        implements GeckoRendererTextureSource, GeckoRendererBoundsSource {

    /**
     * Moves the per-frame scale from addRenderData to scaleModelForRender; the default is 1.0 when
     * it is absent.
     */
    public static final DataTicket<Float> VISUAL_SCALE =
            DataTicket.create("lanvirel_tiny_centipede_breacher_visual_scale", Float.class);

    /**
     * Holds a glow texture only during geckoGlowPass's draw; when set, it switches
     * submitRenderTasks to the glow path.
     */
    private Identifier geckoGlowMask;

    public TinyCentipedeBreacherRenderer(EntityRendererProvider.Context context) {
        super(context, new TinyCentipedeBreacherModel());

        // A zero radius means no shadow is cast.
        this.shadowRadius = 0.0F;
    }

    @Override
    public RenderType getRenderType(LivingEntityRenderState renderState, Identifier texture) {
        // Invisible entities defer to GeckoLib's render type.
        if (!renderState.isInvisible)
            return RenderTypes.entityCutout(texture);

        return super.getRenderType(renderState, texture);
    }

    public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, BoneSnapshots snapshots) {
        // The marker bones are skipped along with every child bone beneath them.
        snapshots.ifPresent("hitbox", snapshot -> snapshot.skipRender(true).skipChildrenRender(true));
        snapshots.ifPresent("tag_name", snapshot -> snapshot.skipRender(true).skipChildrenRender(true));
        // Only BonePoseSupport runs here, after the bones are hidden; unlike the termite
        // renderers, no head rotation is applied.
        BonePoseSupport.apply(renderPassInfo.renderState(), snapshots);
    }

    @Override
    public void addRenderData(TinyCentipedeBreacherEntity animatable, Void relatedObject, LivingEntityRenderState renderState, float partialTick) {
        // With preview scale 1.0 the stored value is 0.3; with 2.0 it is 0.6.
        float scale = 0.3F;
        renderState.addGeckolibData(VISUAL_SCALE, scale * animatable.geckoPreviewScale());
    }

    @Override
    public void scaleModelForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, float widthScale, float heightScale) {
        float scale = renderPassInfo.renderState().getOrDefaultGeckolibData(VISUAL_SCALE, 1.0F);
        // Width and height each pick up the stored factor, so 1.0 becomes 0.3 for a centipede at
        // preview scale 1.
        super.scaleModelForRender(renderPassInfo, widthScale * scale, heightScale * scale);
    }

    @Override
    public String geckoRendererTexture(Entity raw, float partial) {
        // Both a wrong entity type and a null texture return default.
        if (!(raw instanceof TinyCentipedeBreacherEntity entity))
            return "default";
        GeoRenderState state = createRenderState(entity, null);
        getGeoModel().addAdditionalStateData(entity, null, state);
        Identifier id = getGeoModel().getTextureResource(state);
        return id == null ? "default" : id.toString();
    }

    @Override
    public double[] geckoRendererDefaultBounds(Entity raw) {
        // A wrong entity type yields a zero-filled array of length three.
        if (!(raw instanceof TinyCentipedeBreacherEntity entity))
            return new double[3];
        GeoRenderState state = createRenderState(entity, null);
        getGeoModel().addAdditionalStateData(entity, null, state);
        BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(state));
        // If the fresh state lacks VISUAL_SCALE the factor is 1.0; the width scale covers both x
        // and z.
        double scale = state.getOrDefaultGeckolibData(VISUAL_SCALE, 1.0F);
        return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model),
                scale * this.scaleWidth * entity.getScale(),
                scale * this.scaleHeight * entity.getScale(),
                scale * this.scaleWidth * entity.getScale());
    }

    public void geckoGlowPass(Identifier texture, Runnable draw) {
        // The earlier mask is put back in finally, so nested passes and exceptions thrown from
        // draw leave the field as it was.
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
        // The glow path wins whenever a mask is set and the type and model are usable.
        if (this.geckoGlowMask != null && type != null && !pass.model().isMissingno()) {
            GlowMaskSupport.submit(pass, tasks, type, this.geckoGlowMask, true);
            return;
        }
        EntityType<?> entityType = pass.renderState().entityType;
        if (entityType != null && type != null && !pass.renderState().isInvisible) {
            Identifier texture = getGeoModel().getTextureResource(pass.renderState());
            // Visible entities with a known type try an animated mesh keyed by the registry id; a
            // false result falls through.
            if (AnimatedWorldMesh.submit(pass, tasks, type, texture, BuiltInRegistries.ENTITY_TYPE.getKey(entityType).toString()))
                return;
        }
        if (type != null && !pass.model().isMissingno()) {
            CubeGeometrySupport.submit(pass, tasks, type);
            return;
        }
        // GeckoLib's own drawing is used only for a null render type or a missingno model.
        super.submitRenderTasks(pass, tasks, type);
    }

}
