/*
 * Draws a per-state glow texture over the trisector at full brightness, and skips the pass when
 * the state marks the glow as hidden. Both the texture and the visibility flag are read from
 * Geckolib data tickets declared on ArachnoidTrisectorModel. getRenderType picks a render type
 * from invisibility and glowing. submitRenderTask checks the flag and then forwards the parent's
 * submission through the renderer's geckoGlowPass.
 */
package net.lanvirel.entity.layer;

import com.geckolib.constant.DataTickets;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer;

import net.lanvirel.client.renderer.ArachnoidTrisectorRenderer;
import net.lanvirel.entity.ArachnoidTrisectorEntity;
import net.lanvirel.entity.model.ArachnoidTrisectorModel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

public class ArachnoidTrisectorLayer extends AutoGlowingGeoLayer<ArachnoidTrisectorEntity, Void, LivingEntityRenderState> {
	public ArachnoidTrisectorLayer(GeoRenderer<ArachnoidTrisectorEntity, Void, LivingEntityRenderState> renderer) {
		super(renderer);
	}

	@Override
	protected Identifier getTextureResource(LivingEntityRenderState renderState) {
		// The texture varies per state, and a null result here makes getRenderType return null.
		return renderState.getGeckolibData(ArachnoidTrisectorModel.DYNAMIC_GLOW_TEXTURE);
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
		// The visible case uses the eyes render type rather than the cutout type used by the
		// fixed-texture layers.
		return RenderTypes.eyes(texture);
	}

	@Override
	public void submitRenderTask(RenderPassInfo<LivingEntityRenderState> pass, SubmitNodeCollector tasks) {
		// Absent visibility data defaults to false, so the glow is submitted only when the ticket
		// is explicitly true.
		if (!pass.renderState().getOrDefaultGeckolibData(ArachnoidTrisectorModel.DYNAMIC_GLOW_VISIBLE, false))
			return;
		((ArachnoidTrisectorRenderer) this.getRenderer()).geckoGlowPass(getTextureResource(pass.renderState()), () -> super.submitRenderTask(pass, tasks));
	}
}
