/*
 * Renders a glowing overlay for the funnel spider with GeckoLib's auto-glowing layer, always using
 * the larvae glow texture at full brightness. The render state's invisibility, player-invisibility
 * and glowing flags pick the render type. Each submission is wrapped in the funnel renderer's glow
 * pass, which receives the texture and a callback to the standard submission.
 */
package net.lanvirel.entity.layer;

import com.geckolib.constant.DataTickets;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer;

import net.lanvirel.client.renderer.SpiderFunnelRenderer;
import net.lanvirel.entity.SpiderFunnelEntity;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

public class SpiderFunnelLayer extends AutoGlowingGeoLayer<SpiderFunnelEntity, Void, LivingEntityRenderState> {
	private static final Identifier GLOW = Identifier.fromNamespaceAndPath("lanvirel", "textures/entities/spiderlarvaeglow.png");

	public SpiderFunnelLayer(GeoRenderer<SpiderFunnelEntity, Void, LivingEntityRenderState> renderer) {
		super(renderer);
	}

	@Override
	protected Identifier getTextureResource(LivingEntityRenderState renderState) {
		return GLOW;
	}

	/**
	 * Full brightness means the glow is unaffected by world lighting.
	 */
	@Override
	protected int getBrightness(LivingEntityRenderState state) {
		return LightTexture.FULL_BRIGHT;
	}

	@Override
	protected RenderType getRenderType(LivingEntityRenderState state) {
		Identifier texture = getTextureResource(state);

		if (texture == null)
			return null;

		// Invisible entities not flagged invisible to the player draw translucent; flagged ones
		// show an outline only when glowing and otherwise get no render type; visible ones use a
		// z-offset cutout.
		if (state.isInvisible && !state.getOrDefaultGeckolibData(DataTickets.INVISIBLE_TO_PLAYER, false))
			return RenderTypes.entityTranslucentCullItemTarget(texture);
		else if (state.appearsGlowing() && state.isInvisible)
			return RenderTypes.outline(texture);
		else if (state.isInvisible)
			return null;
		else
			return RenderTypes.entityCutoutZOffset(texture, state.appearsGlowing());
	}

	/**
	 * The cast throws ClassCastException unless the renderer is a SpiderFunnelRenderer.
	 */
	@Override
	public void submitRenderTask(RenderPassInfo<LivingEntityRenderState> pass, SubmitNodeCollector tasks) {
		((SpiderFunnelRenderer) getRenderer()).geckoGlowPass(getTextureResource(pass.renderState()), () -> super.submitRenderTask(pass, tasks));
	}
}
