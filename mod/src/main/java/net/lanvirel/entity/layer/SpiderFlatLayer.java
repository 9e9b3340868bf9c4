/*
 * Draws a full-bright glow overlay on the flat spider's GeckoLib model, taking the texture from
 * each render state rather than from a constant. submitRenderTask first checks the visibility
 * flag, then passes that texture and a callback to the normal submission into the flat spider
 * renderer's glow pass. getRenderType reuses the same texture lookup to choose translucent,
 * outline, cutout or no render type.
 */
package net.lanvirel.entity.layer;

import com.geckolib.constant.DataTickets;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer;

import net.lanvirel.client.renderer.SpiderFlatRenderer;
import net.lanvirel.entity.SpiderFlatEntity;
import net.lanvirel.entity.model.SpiderFlatModel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

/**
 * Glow layer for flat spiders: the texture is read from
 * {@link net.lanvirel.entity.model.SpiderFlatModel#DYNAMIC_GLOW_TEXTURE} and is only submitted when
 * {@link net.lanvirel.entity.model.SpiderFlatModel#DYNAMIC_GLOW_VISIBLE} is set on the render state.
 */
public class SpiderFlatLayer extends AutoGlowingGeoLayer<SpiderFlatEntity, Void, LivingEntityRenderState> {
	public SpiderFlatLayer(GeoRenderer<SpiderFlatEntity, Void, LivingEntityRenderState> renderer) {
		super(renderer);
	}

	/**
	 * If this yields null, getRenderType returns null as well.
	 */
	@Override
	protected Identifier getTextureResource(LivingEntityRenderState renderState) {
		return renderState.getGeckolibData(SpiderFlatModel.DYNAMIC_GLOW_TEXTURE);
	}

	@Override
	protected int getBrightness(LivingEntityRenderState state) {
		return LightTexture.FULL_BRIGHT;
	}

	@Override
	protected RenderType getRenderType(LivingEntityRenderState state) {
		Identifier texture = getTextureResource(state);

		if (texture == null)
			return null;

		// An invisible entity flagged invisible to the player gets only an outline when glowing
		// and no render type otherwise; unflagged, it renders translucent.
		if (state.isInvisible && !state.getOrDefaultGeckolibData(DataTickets.INVISIBLE_TO_PLAYER, false))
			return RenderTypes.entityTranslucentCullItemTarget(texture);
		else if (state.appearsGlowing() && state.isInvisible)
			return RenderTypes.outline(texture);
		else if (state.isInvisible)
			return null;
		else
			return RenderTypes.entityCutoutZOffset(texture, state.appearsGlowing());
	}

	@Override
	public void submitRenderTask(RenderPassInfo<LivingEntityRenderState> pass, SubmitNodeCollector tasks) {
		// The flag defaults to false, so a state that lacks it returns before the cast; the cast
		// to SpiderFlatRenderer is only reached for flagged states and throws ClassCastException
		// on any other renderer.
		if (!pass.renderState().getOrDefaultGeckolibData(SpiderFlatModel.DYNAMIC_GLOW_VISIBLE, false))
			return;

		((SpiderFlatRenderer) getRenderer()).geckoGlowPass(getTextureResource(pass.renderState()), () -> super.submitRenderTask(pass, tasks));
	}
}
