/*
 * Draws a state-supplied glow texture over the decimator at full brightness, reading both the
 * texture and a visibility flag from Geckolib data tickets declared on DiabolosDecimatorModel.
 * getRenderType checks for a missing texture, then maps invisibility and glowing to translucent,
 * outline, null or eyes rendering. submitRenderTask forwards the parent's submission through the
 * renderer's geckoGlowPass only when the flag is true.
 */
package net.lanvirel.entity.layer;

import com.geckolib.constant.DataTickets;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer;

import net.lanvirel.client.renderer.DiabolosDecimatorRenderer;
import net.lanvirel.entity.DiabolosDecimatorEntity;
import net.lanvirel.entity.model.DiabolosDecimatorModel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

public class DiabolosDecimatorLayer extends AutoGlowingGeoLayer<DiabolosDecimatorEntity, Void, LivingEntityRenderState> {
	public DiabolosDecimatorLayer(GeoRenderer<DiabolosDecimatorEntity, Void, LivingEntityRenderState> renderer) {
		super(renderer);
	}

	@Override
	protected Identifier getTextureResource(LivingEntityRenderState renderState) {
		// The texture differs per state, and a null texture makes getRenderType return null.
		return renderState.getGeckolibData(DiabolosDecimatorModel.DYNAMIC_GLOW_TEXTURE);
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
		if (state.isInvisible && !state.getOrDefaultGeckolibData(DataTickets.INVISIBLE_TO_PLAYER, false))
			return RenderTypes.entityTranslucentCullItemTarget(texture);
		if (state.appearsGlowing() && state.isInvisible)
			return RenderTypes.outline(texture);
		if (state.isInvisible)
			return null;
		// Visible decimators use the eyes render type for the glow.
		return RenderTypes.eyes(texture);
	}

	@Override
	public void submitRenderTask(RenderPassInfo<LivingEntityRenderState> pass, SubmitNodeCollector tasks) {
		// An unset DYNAMIC_GLOW_VISIBLE reads as false, so the layer submits nothing unless the
		// ticket is set to true.
		if (!pass.renderState().getOrDefaultGeckolibData(DiabolosDecimatorModel.DYNAMIC_GLOW_VISIBLE, false))
			return;
		((DiabolosDecimatorRenderer) this.getRenderer()).geckoGlowPass(getTextureResource(pass.renderState()), () -> super.submitRenderTask(pass, tasks));
	}
}
