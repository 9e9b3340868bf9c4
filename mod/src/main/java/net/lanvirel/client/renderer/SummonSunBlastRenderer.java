/*
 * Draws the summoned sun blast through GeckoLib with a cutout render type, no shadow, and its
 * hitbox and tag_name bones hidden. It is exempt from culling. addRenderData stores the scale
 * procedure's result times the preview scale in the render state, and scaleModelForRender applies
 * it to width and height. Texture and bounds queries rebuild a render state outside any frame.
 * Submission prefers the glow mask while geckoGlowPass runs, then animated mesh, cube geometry and
 * GeckoLib's default.
 */
package net.lanvirel.client.renderer;

import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.RenderPassInfo;

import net.lanvirel.entity.SummonSunBlastEntity;
import net.lanvirel.entity.model.SummonSunBlastModel;
import net.lanvirel.procedures.SummonSunBlastEntityVisualScaleProcedure;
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

public class SummonSunBlastRenderer extends GeoEntityRenderer<SummonSunBlastEntity, LivingEntityRenderState>
        implements GeckoRendererTextureSource, GeckoRendererBoundsSource {
    /**
     * Readers fall back to 1 when this ticket is missing from the render state.
     */
    public static final DataTicket<Float> VISUAL_SCALE = DataTicket.create("lanvirel_summon_sun_blast_visual_scale", Float.class);
    /**
     * Non-null only inside geckoGlowPass, and restored afterwards.
     */
    private Identifier geckoGlowMask;

	public SummonSunBlastRenderer(EntityRendererProvider.Context context) {
        super(context, new SummonSunBlastModel());
		this.shadowRadius = 0;
    }

    @Override
    public RenderType getRenderType(LivingEntityRenderState renderState, Identifier texture) {
        if (!renderState.isInvisible)
            return RenderTypes.entityCutout(texture);
        return super.getRenderType(renderState, texture);
    }

    public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, BoneSnapshots snapshots) {
        snapshots.ifPresent("hitbox", boneSnapshot -> boneSnapshot.skipRender(true).skipChildrenRender(true));
        // ifPresent makes hiding these helper bones a no-op when a model lacks them.
        snapshots.ifPresent("tag_name", boneSnapshot -> boneSnapshot.skipRender(true).skipChildrenRender(true));
        BonePoseSupport.apply(renderPassInfo.renderState(), snapshots);
    }

	@Override
	public void addRenderData(SummonSunBlastEntity animatable, Void relatedObject, LivingEntityRenderState renderState, float partialTick) {
		SummonSunBlastEntity entity = animatable;
		Level world = animatable.level();
		double x = animatable.getX();
		double y = animatable.getY();
		double z = animatable.getZ();
		// For example, a procedure value of 3 with preview scale 1 stores 3.0.
		float scale = (float) SummonSunBlastEntityVisualScaleProcedure.execute(entity);
		renderState.addGeckolibData(VISUAL_SCALE, scale * animatable.geckoPreviewScale());
	}

	@Override
	public void scaleModelForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, float widthScale, float heightScale) {
		// Both axes get the same factor; no ticket means GeckoLib's scaling is unchanged.
		float scale = renderPassInfo.renderState().getOrDefaultGeckolibData(VISUAL_SCALE, 1.0F);
		super.scaleModelForRender(renderPassInfo, widthScale * scale, heightScale * scale);
	}

	@Override
	protected boolean affectedByCulling(SummonSunBlastEntity entity) {
		return false;
	}

    @Override
    public String geckoRendererTexture(Entity entity, float partialTick) {
        // Non-matching entities and a null texture both yield "default".
        if (!(entity instanceof SummonSunBlastEntity raw)) return "default";
        LivingEntityRenderState state = this.createRenderState(raw, null);
        getGeoModel().addAdditionalStateData(raw, null, state);
        Identifier texture = getGeoModel().getTextureResource(state);
        return texture == null ? "default" : texture.toString();
    }

    @Override
    public double[] geckoRendererDefaultBounds(Entity entity) {
        if (!(entity instanceof SummonSunBlastEntity raw)) return new double[]{0.0D, 0.0D, 0.0D};
        LivingEntityRenderState state = this.createRenderState(raw, null);
        getGeoModel().addAdditionalStateData(raw, null, state);
        BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(state));
        double scale = state.getOrDefaultGeckolibData(VISUAL_SCALE, 1.0F);
        // Width scale covers X and Z, height scale covers Y, each multiplied by the visual scale
        // and the entity scale.
        return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model),
                scale * this.scaleWidth * raw.getScale(),
                scale * this.scaleHeight * raw.getScale(),
                scale * this.scaleWidth * raw.getScale());
    }

    /**
     * The finally block restores the prior mask even if the pass throws.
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
        // Paths run in order, and the first one that submits ends the pass; a declined animated
        // mesh falls through to cube geometry.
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
