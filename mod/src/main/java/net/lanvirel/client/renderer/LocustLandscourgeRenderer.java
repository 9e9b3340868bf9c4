/*
 * Draws the locust landscourge as a GeckoLib entity with a per-frame size multiplier and a body
 * yaw sampled from the entity itself. addRenderData stores the multiplier under VISUAL_SCALE, and
 * scaleModelForRender reads it back. captureDefaultRenderState overwrites both body-yaw fields
 * before the bones are posed. submitRenderTasks tries a glow-mask pass, then an animated world
 * mesh, then cube geometry, and only then GeckoLib's own drawing. The texture and bounds queries
 * build a fresh render state on demand, so they can run outside a frame.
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

import net.lanvirel.entity.LocustLandscourgeEntity;
import net.lanvirel.entity.model.LocustLandscourgeModel;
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

public class LocustLandscourgeRenderer
        extends GeoEntityRenderer<LocustLandscourgeEntity, LivingEntityRenderState>
        implements GeckoRendererTextureSource, GeckoRendererBoundsSource {
    /**
     * Render-state key for the combined size multiplier, written once per frame in addRenderData
     * and read by scaleModelForRender and geckoRendererDefaultBounds; both readers fall back to 1
     * when it is absent.
     */
    public static final DataTicket<Float> VISUAL_SCALE = DataTicket.create("lanvirel_locust_landscourge_visual_scale", Float.class);
    /**
     * Glow texture in effect only inside geckoGlowPass; it is null otherwise, which sends
     * submitRenderTasks past the glow branch.
     */
    private Identifier geckoGlowMask;

    public LocustLandscourgeRenderer(EntityRendererProvider.Context context) {
        super(context, new LocustLandscourgeModel());
        this.shadowRadius = 0.1f;
    }

    @Override
    public RenderType getRenderType(LivingEntityRenderState renderState, Identifier texture) {
        // Visible entities always get a translucent entity type so partly transparent texels
        // blend, while invisible ones leave the choice to GeckoLib.
        if (!renderState.isInvisible)
            return RenderTypes.entityTranslucent(texture);
        return super.getRenderType(renderState, texture);
    }

    public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, BoneSnapshots snapshots) {
        // The hitbox and tag_name bones are hidden with their children where present, then the
        // head bone follows the look direction, and BonePoseSupport runs last so its pose is
        // applied after that rotation.
        snapshots.ifPresent("hitbox", snapshot -> snapshot.skipRender(true).skipChildrenRender(true));
        snapshots.ifPresent("tag_name", snapshot -> snapshot.skipRender(true).skipChildrenRender(true));
        DefaultAnimations.hardcodedHeadRotation(renderPassInfo, snapshots, "head");
        BonePoseSupport.apply(renderPassInfo.renderState(), snapshots);
    }

    @Override
    public void addRenderData(LocustLandscourgeEntity animatable, Void relatedObject, LivingEntityRenderState renderState, float partialTick) {
        LocustLandscourgeEntity entity = animatable;
        Level world = animatable.level();
        double x = animatable.getX();
        double y = animatable.getY();
        double z = animatable.getZ();
        // The procedure's result is multiplied by the entity's preview scale, so 1.5 from the
        // procedure and a preview scale of 2 store 3.
        float size = (float) BloodWormEntityVisualScaleProcedure.execute(entity);
        renderState.addGeckolibData(VISUAL_SCALE, size * animatable.geckoPreviewScale());
    }

    @Override
    public void scaleModelForRender(
            RenderPassInfo<LivingEntityRenderState> renderPassInfo,
            float widthScale,
            float heightScale
    ) {
        // Defaults to 1 when addRenderData stored nothing, which leaves the scales unchanged; with
        // a stored 3, a width and height of 1 both become 3.
        float size = renderPassInfo.renderState().getOrDefaultGeckolibData(VISUAL_SCALE, 1f);

        super.scaleModelForRender(renderPassInfo, widthScale * size, heightScale * size);
    }

    /**
     * A zero maximum leaves the death rotation at no angle.
     */
    protected float getDeathMaxRotation(GeoRenderState renderState) {
        return 0.0f;
    }

    @Override
    public String geckoRendererTexture(Entity raw, float partial) {
        // Entities of another type and a model with no texture both give the string "default".
        if (!(raw instanceof LocustLandscourgeEntity animatable))
            return "default";
        GeoRenderState renderState = this.createRenderState(animatable, null);
        this.getGeoModel().addAdditionalStateData(animatable, null, renderState);
        Identifier texture = this.getGeoModel().getTextureResource(renderState);
        return texture == null ? "default" : texture.toString();
    }

    /**
     * Delegates to the entity, which turns the partial tick and the vanilla yaw into the yaw that
     * is actually drawn.
     */
    private float ultimateVisualYaw(LocustLandscourgeEntity animatable, float partialTick, float vanillaBodyYaw) {
        return animatable.ultimateSampleVisualYaw(partialTick, vanillaBodyYaw);
    }

    @Override
    public void captureDefaultRenderState(LocustLandscourgeEntity animatable, Void relatedObject, LivingEntityRenderState renderState, float partialTick) {
        super.captureDefaultRenderState(animatable, relatedObject, renderState, partialTick);

        // Uses GeckoLib's body yaw if the superclass stored one, otherwise the vanilla bodyRot.
        float vanillaBodyYaw = renderState.getOrDefaultGeckolibData(DataTickets.ENTITY_BODY_YAW, renderState.bodyRot);
        float visualBodyYaw = this.ultimateVisualYaw(animatable, partialTick, vanillaBodyYaw);

        // Keep the GeckoLib body yaw and the vanilla body rotation in sync
        renderState.addGeckolibData(DataTickets.ENTITY_BODY_YAW, visualBodyYaw);
        renderState.bodyRot = visualBodyYaw;
    }

    @Override
    public double[] geckoRendererDefaultBounds(Entity raw) {
        // Entities of another type yield three zeros.
        if (!(raw instanceof LocustLandscourgeEntity animatable))
            return new double[3];
        GeoRenderState renderState = this.createRenderState(animatable, null);
        this.getGeoModel().addAdditionalStateData(animatable, null, renderState);
        BakedGeoModel geoModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(renderState));
        // The width scale is used for both x and z, so a size of 2 with scaleWidth 1 and an entity
        // scale of 1.5 gives 3 on each horizontal axis.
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
        // Restoring in finally keeps the earlier mask after an exception or a nested pass, so
        // later draws do not keep glowing.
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
        // The branches run in order and the first that handles the pass returns: the glow mask
        // while inside geckoGlowPass, then the animated world mesh when it reports success, then
        // cube geometry.
        if (this.geckoGlowMask != null && type != null && !pass.model().isMissingno()) {
            GlowMaskSupport.submit(pass, tasks, type, this.geckoGlowMask, true);
            return;
        }

        EntityType<?> entityType = pass.renderState().entityType;
        // The mesh path needs a visible entity with a type, whose registry key and texture are
        // passed along; a false result falls through to the next branch.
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

        // Reached only when the type is null or the model is the missing-model placeholder.
        super.submitRenderTasks(pass, tasks, type);
    }
}
