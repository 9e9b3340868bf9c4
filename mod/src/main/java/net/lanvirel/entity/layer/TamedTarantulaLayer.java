/*
 * Draws a glow overlay on TamedTarantulaEntity whose texture and visibility come from
 * DYNAMIC_GLOW_TEXTURE and DYNAMIC_GLOW_VISIBLE on the render state. getRenderType picks a
 * full-bright pipeline from invisibility and glowing, or returns null when no texture was
 * supplied. submitRenderTask runs the renderer's geckoGlowPass only when the visible flag is true.
 */
package net.lanvirel.entity.layer;

import com.geckolib.constant.DataTickets;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer;

import net.lanvirel.client.renderer.TamedTarantulaRenderer;
import net.lanvirel.entity.TamedTarantulaEntity;
import net.lanvirel.entity.model.TamedTarantulaModel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

public class TamedTarantulaLayer extends AutoGlowingGeoLayer<TamedTarantulaEntity, Void, LivingEntityRenderState> {
    public TamedTarantulaLayer(GeoRenderer<TamedTarantulaEntity, Void, LivingEntityRenderState> renderer) {
        super(renderer);
    }

    @Override
    protected Identifier getTextureResource(LivingEntityRenderState renderState) {
        // The texture varies per entity, read from render-state data. If this lookup yields null,
        // getRenderType returns null and no glow render type is chosen.
        return renderState.getGeckolibData(TamedTarantulaModel.DYNAMIC_GLOW_TEXTURE);
    }

    @Override
    protected int getBrightness(LivingEntityRenderState state) {
        // Full-bright light keeps the glow at maximum brightness regardless of local lighting.
        return LightTexture.FULL_BRIGHT;
    }

	@Override
	protected RenderType getRenderType(LivingEntityRenderState state) {
		Identifier texture = getTextureResource(state);
		if (texture == null)
			return null;
		// Translucent is used when invisible with INVISIBLE_TO_PLAYER false or unset. A true flag
		// gives outline only for glowing entities, and nothing otherwise.
		if (state.isInvisible && !state.getOrDefaultGeckolibData(DataTickets.INVISIBLE_TO_PLAYER, false))
			return RenderTypes.entityTranslucentCullItemTarget(texture);
		if (state.appearsGlowing() && state.isInvisible)
			return RenderTypes.outline(texture);
		if (state.isInvisible)
			return null;
		// Visible entities get cutout with a depth offset, and appearsGlowing is passed as the
		// outline flag.
		return RenderTypes.entityCutoutZOffset(texture, state.appearsGlowing());
	}

	/**
	 * Because DYNAMIC_GLOW_VISIBLE defaults to false, a render state where the model never set it
	 * gets no glow pass at all.
	 */
	@Override
	public void submitRenderTask(RenderPassInfo<LivingEntityRenderState> pass, SubmitNodeCollector tasks) {
		// Skip the pass entirely unless the model has marked the dynamic glow as visible.
		if (!pass.renderState().getOrDefaultGeckolibData(TamedTarantulaModel.DYNAMIC_GLOW_VISIBLE, false))
			return;
		((TamedTarantulaRenderer) getRenderer()).geckoGlowPass(getTextureResource(pass.renderState()), () -> super.submitRenderTask(pass, tasks));
	}
}
