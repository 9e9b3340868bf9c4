/*
 * Draws the stick bug through GeckoLib with a cutout render type, no shadow, and its hitbox and
 * tag_name bones hidden. It stores a visual scale of 2 times the entity's preview scale in the
 * render state, and scaleModelForRender multiplies width and height by it. Texture and
 * default-bounds queries build a fresh render state outside any frame. Submission goes to the
 * glow-mask path while geckoGlowPass is running, otherwise to animated mesh, cube geometry or
 * GeckoLib's default, in that order.
 */
package net.lanvirel.client.renderer;

import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.RenderPassInfo;

import net.lanvirel.entity.StickBugEntity;
import net.lanvirel.entity.model.StickBugModel;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class StickBugRenderer extends GeoEntityRenderer<StickBugEntity, LivingEntityRenderState>
        implements GeckoRendererTextureSource, GeckoRendererBoundsSource {
    /**
     * Read back with a default of 1 when the ticket is absent.
     */
    public static final DataTicket<Float> VISUAL_SCALE = DataTicket.create("lanvirel_stick_bug_visual_scale", Float.class);
    /**
     * Set only for the duration of a geckoGlowPass call.
     */
    private Identifier geckoGlowMask;

	public StickBugRenderer(EntityRendererProvider.Context context) {
        super(context, new StickBugModel());
		this.shadowRadius = 0;
    }

    @Override
    public RenderType getRenderType(LivingEntityRenderState renderState, Identifier texture) {
        if (!renderState.isInvisible)
            return RenderTypes.entityCutout(texture);
        return super.getRenderType(renderState, texture);
    }

    public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, BoneSnapshots snapshots) {
        // ifPresent leaves models without these bones untouched.
        snapshots.ifPresent("hitbox", boneSnapshot -> boneSnapshot.skipRender(true).skipChildrenRender(true));
        snapshots.ifPresent("tag_name", boneSnapshot -> boneSnapshot.skipRender(true).skipChildrenRender(true));
        BonePoseSupport.apply(renderPassInfo.renderState(), snapshots);
    }

	@Override
	public void addRenderData(StickBugEntity animatable, Void relatedObject, LivingEntityRenderState renderState, float partialTick) {
		// A fixed factor, so a preview scale of 0.5 yields 1.0 under VISUAL_SCALE.
		float scale = 2.0F;
		renderState.addGeckolibData(VISUAL_SCALE, scale * animatable.geckoPreviewScale());
	}

	@Override
	public void scaleModelForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, float widthScale, float heightScale) {
		float scale = renderPassInfo.renderState().getOrDefaultGeckolibData(VISUAL_SCALE, 1.0F);
		// The same factor is applied to width and height, keeping proportions.
		super.scaleModelForRender(renderPassInfo, widthScale * scale, heightScale * scale);
	}

    @Override
    public String geckoRendererTexture(Entity entity, float partialTick) {
        // Non-matching entities and a null texture both yield "default".
        if (!(entity instanceof StickBugEntity raw)) return "default";
        LivingEntityRenderState state = this.createRenderState(raw, null);
        getGeoModel().addAdditionalStateData(raw, null, state);
        Identifier texture = getGeoModel().getTextureResource(state);
        return texture == null ? "default" : texture.toString();
    }

    @Override
    public double[] geckoRendererDefaultBounds(Entity entity) {
        if (!(entity instanceof StickBugEntity raw)) return new double[]{0.0D, 0.0D, 0.0D};
        LivingEntityRenderState state = this.createRenderState(raw, null);
        getGeoModel().addAdditionalStateData(raw, null, state);
        BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(state));
        double scale = state.getOrDefaultGeckolibData(VISUAL_SCALE, 1.0F);
        // Width scale is reused for Z, so the footprint scales evenly on both horizontal axes.
        return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model),
                scale * this.scaleWidth * raw.getScale(),
                scale * this.scaleHeight * raw.getScale(),
                scale * this.scaleWidth * raw.getScale());
    }

    /**
     * The previous mask is restored in finally, so nesting and exceptions unwind correctly.
     */
    public void geckoGlowPass(Identifier texture, Runnable pass) {
        Identifier previous = geckoGlowMask;
        try {
            geckoGlowMask = texture;
            pass.run();
        } finally {
            geckoGlowMask = previous;
        }
    }

    @Override
    public void submitRenderTasks(RenderPassInfo<LivingEntityRenderState> pass, OrderedSubmitNodeCollector tasks, RenderType renderType) {
        // The first path that submits returns. The animated mesh path needs a known entity type
        // and a visible entity, and falls through when it declines.
        if (geckoGlowMask != null && renderType != null && !pass.model().isMissingno()) {
            GlowMaskSupport.submit(pass, tasks, renderType, geckoGlowMask, true);
            return;
        }
        EntityType<?> entityType = pass.renderState().entityType;
        if (entityType != null && renderType != null && !pass.renderState().isInvisible) {
            Identifier animatedTexture = getGeoModel().getTextureResource(pass.renderState());
            if (AnimatedWorldMesh.submit(pass, tasks, renderType, animatedTexture, BuiltInRegistries.ENTITY_TYPE.getKey(entityType).toString()))
                return;
        }
        if (renderType != null && !pass.model().isMissingno()) {
            CubeGeometrySupport.submit(pass, tasks, renderType);
            return;
        }
        super.submitRenderTasks(pass, tasks, renderType);
    }
}
