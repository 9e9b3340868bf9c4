/*
 * Draws the long legs fly as a GeckoLib entity whose size is scaled by a per-frame multiplier.
 * addRenderData stores that multiplier under VISUAL_SCALE, and scaleModelForRender applies it to
 * GeckoLib's width and height scales. submitRenderTasks uses the first drawing path that handles
 * the pass: a glow-mask pass, an animated world mesh, cube geometry, and finally GeckoLib's
 * default. The texture and bounds queries each build a fresh render state, so they work on any
 * entity passed to them.
 */
package net.lanvirel.client.renderer;

import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.constant.DefaultAnimations;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;

import net.lanvirel.entity.LongLegsFlyEntity;
import net.lanvirel.entity.model.LongLegsFlyModel;
import net.lanvirel.procedures.BloodWormEntityVisualScaleProcedure;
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

public class LongLegsFlyRenderer
        extends GeoEntityRenderer<LongLegsFlyEntity, LivingEntityRenderState>
        implements GeckoRendererTextureSource, GeckoRendererBoundsSource {
    /**
     * Key for the stored size multiplier; its readers fall back to 1 when it is missing.
     */
    public static final DataTicket<Float> VISUAL_SCALE = DataTicket.create("lanvirel_long_legs_fly_visual_scale", Float.class);
    /**
     * Non-null only during geckoGlowPass, and while set it routes every pass with a type and a
     * real model into the glow branch.
     */
    private Identifier geckoGlowMask;

    public LongLegsFlyRenderer(EntityRendererProvider.Context context) {
        super(context, new LongLegsFlyModel());
        this.shadowRadius = 0.2f;
    }

    @Override
    public RenderType getRenderType(LivingEntityRenderState renderState, Identifier texture) {
        // Invisible entities get GeckoLib's render type, and all others are drawn translucent.
        if (!renderState.isInvisible)
            return RenderTypes.entityTranslucent(texture);
        return super.getRenderType(renderState, texture);
    }

    public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, BoneSnapshots snapshots) {
        // The hitbox and tag_name bones are hidden with their children where present, the head
        // bone is turned, and BonePoseSupport is applied last, after the head rotation.
        snapshots.ifPresent("hitbox", snapshot -> snapshot.skipRender(true).skipChildrenRender(true));
        snapshots.ifPresent("tag_name", snapshot -> snapshot.skipRender(true).skipChildrenRender(true));
        DefaultAnimations.hardcodedHeadRotation(renderPassInfo, snapshots, "head");
        BonePoseSupport.apply(renderPassInfo.renderState(), snapshots);
    }

    @Override
    public void addRenderData(LongLegsFlyEntity animatable, Void relatedObject, LivingEntityRenderState renderState, float partialTick) {
        LongLegsFlyEntity entity = animatable;
        Level world = animatable.level();
        double x = animatable.getX();
        double y = animatable.getY();
        double z = animatable.getZ();
        // The stored value is the procedure result times the preview scale, so 0.5 times 1 stores
        // 0.5.
        float size = (float) BloodWormEntityVisualScaleProcedure.execute(entity);
        renderState.addGeckolibData(VISUAL_SCALE, size * animatable.geckoPreviewScale());
    }

    @Override
    public void scaleModelForRender(
            RenderPassInfo<LivingEntityRenderState> renderPassInfo,
            float widthScale,
            float heightScale
    ) {
        // With a stored 0.5, a width and height of 1 become 0.5; with nothing stored, the factor
        // of 1 keeps them as given.
        float size = renderPassInfo.renderState().getOrDefaultGeckolibData(VISUAL_SCALE, 1f);

        super.scaleModelForRender(renderPassInfo, widthScale * size, heightScale * size);
    }

    /**
     * Zero keeps the death rotation angle at nothing.
     */
    protected float getDeathMaxRotation(GeoRenderState renderState) {
        return 0.0f;
    }

    @Override
    public String geckoRendererTexture(Entity raw, float partial) {
        // Returns "default" for other entity types or when the model has no texture.
        if (!(raw instanceof LongLegsFlyEntity animatable))
            return "default";
        GeoRenderState renderState = this.createRenderState(animatable, null);
        this.getGeoModel().addAdditionalStateData(animatable, null, renderState);
        Identifier texture = this.getGeoModel().getTextureResource(renderState);
        return texture == null ? "default" : texture.toString();
    }

    @Override
    public double[] geckoRendererDefaultBounds(Entity raw) {
        // A non-matching entity yields a zero-filled array of three.
        if (!(raw instanceof LongLegsFlyEntity animatable))
            return new double[3];
        GeoRenderState renderState = this.createRenderState(animatable, null);
        this.getGeoModel().addAdditionalStateData(animatable, null, renderState);
        BakedGeoModel geoModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(renderState));
        // The horizontal axes share scaleWidth, so a size of 0.5 with scaleWidth 1 and an entity
        // scale of 2 gives 1 for both x and z.
        double size = renderState.getOrDefaultGeckolibData(VISUAL_SCALE, 1f).doubleValue();
        return ModelBoundsSupport.scaled(
                ModelBoundsSupport.model(geoModel),
                size * this.scaleWidth * animatable.getScale(),
                size * this.scaleHeight * animatable.getScale(),
                size * this.scaleWidth * animatable.getScale()
        );
    }

    // Renders with the given glow mask for the duration of the draw call, then restores the previous one
    public void geckoGlowPass(Identifier texture, Runnable draw) {
        // The previous mask is restored in finally, so nesting and exceptions leave the outer mask
        // intact.
        Identifier previous = this.geckoGlowMask;
        try {
            this.geckoGlowMask = texture;
            draw.run();
        } finally {
            this.geckoGlowMask = previous;
        }
    }

    @Override
    public void submitRenderTasks(
            RenderPassInfo<LivingEntityRenderState> pass,
            OrderedSubmitNodeCollector tasks,
            RenderType type
    ) {
        // The glow pass is checked first and needs both a render type and a real model.
        if (this.geckoGlowMask != null && type != null && !pass.model().isMissingno()) {
            GlowMaskSupport.submit(pass, tasks, type, this.geckoGlowMask, true);
            return;
        }

        EntityType<?> entityType = pass.renderState().entityType;
        // The mesh path requires a visible entity with a known type; when the mesh call returns
        // false, cube geometry is tried next.
        if (entityType != null && type != null && !pass.renderState().isInvisible) {
            Identifier texturePath = this.getGeoModel().getTextureResource(pass.renderState());
            if (AnimatedWorldMesh.submit(pass, tasks, type, texturePath, BuiltInRegistries.ENTITY_TYPE.getKey(entityType).toString())) {
                return;
            }
        }

        if (type != null && !pass.model().isMissingno()) {
            CubeGeometrySupport.submit(pass, tasks, type);
            return;
        }

        // Only a null type or the missing-model placeholder gets here.
        super.submitRenderTasks(pass, tasks, type);
    }
}
