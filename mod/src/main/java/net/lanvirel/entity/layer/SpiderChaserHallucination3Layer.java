/*
 * A GeckoLib auto-glowing layer that does not submit its glow draw directly. For each render pass
 * it resolves the glow texture from that pass's render state and hands it to the owning renderer's
 * geckoGlowPass, together with a callback to the standard submission. The normal layer submission
 * therefore runs only when geckoGlowPass invokes that callback, and the texture can differ between
 * entities because it is resolved per pass.
 */
package net.lanvirel.entity.layer;

import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer;

import net.lanvirel.client.renderer.SpiderChaserHallucination3Renderer;
import net.lanvirel.entity.SpiderChaserHallucination3Entity;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

/**
 * Glow layer for the third spider chaser hallucination; the glow mask is GeckoLib's default one
 * beside the base texture, drawn through the renderer's glow pass.
 */
public class SpiderChaserHallucination3Layer extends AutoGlowingGeoLayer<SpiderChaserHallucination3Entity, Void, LivingEntityRenderState> {
	public SpiderChaserHallucination3Layer(GeoRenderer<SpiderChaserHallucination3Entity, Void, LivingEntityRenderState> renderer) {
		super(renderer);
	}

	/**
	 * Requires a SpiderChaserHallucination3Renderer as owner; any other renderer type fails the cast.
	 */
	@Override
	public void submitRenderTask(RenderPassInfo<LivingEntityRenderState> pass, SubmitNodeCollector tasks) {
		((SpiderChaserHallucination3Renderer) this.getRenderer()).geckoGlowPass(getTextureResource(pass.renderState()), () -> super.submitRenderTask(pass, tasks));
	}
}
