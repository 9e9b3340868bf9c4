/*
 * Draws a fixed glow texture over SpiderSinkerEntity at full brightness. getRenderType turns the
 * invisibility and glowing flags into a translucent, outline, empty or cutout pipeline.
 * submitRenderTask hands the texture and the superclass submission to the renderer's geckoGlowPass
 * instead of submitting directly.
 */
package net.lanvirel.entity.layer;

import com.geckolib.constant.DataTickets;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer;

import net.lanvirel.client.renderer.SpiderSinkerRenderer;
import net.lanvirel.entity.SpiderSinkerEntity;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

public class SpiderSinkerLayer extends AutoGlowingGeoLayer<SpiderSinkerEntity, Void, LivingEntityRenderState> {
    /**
     * The texture is a constant path, so the null-texture branch below is never taken here.
     */
    private static final Identifier GLOW = Identifier.fromNamespaceAndPath("lanvirel", "textures/entities/matriarch_larvae_glow.png");

    public SpiderSinkerLayer(GeoRenderer<SpiderSinkerEntity, Void, LivingEntityRenderState> renderer) {
        super(renderer);
    }

    @Override
    protected Identifier getTextureResource(LivingEntityRenderState renderState) {
        return GLOW;
    }

    @Override
    protected int getBrightness(LivingEntityRenderState state) {
        // Full-bright packed light keeps the glow unaffected by surrounding light levels.
        return LightTexture.FULL_BRIGHT;
    }

	@Override
	protected RenderType getRenderType(LivingEntityRenderState state) {
		Identifier texture = getTextureResource(state);
		if (texture == null)
			return null;
		// Checked in order: translucent if invisible and INVISIBLE_TO_PLAYER is false or unset,
		// then outline if glowing, then nothing for any remaining invisible entity.
		if (state.isInvisible && !state.getOrDefaultGeckolibData(DataTickets.INVISIBLE_TO_PLAYER, false))
			return RenderTypes.entityTranslucentCullItemTarget(texture);
		if (state.appearsGlowing() && state.isInvisible)
			return RenderTypes.outline(texture);
		if (state.isInvisible)
			return null;
		// A visible entity uses cutout with a depth offset, and appearsGlowing controls the
		// outline flag.
		return RenderTypes.entityCutoutZOffset(texture, state.appearsGlowing());
	}

    /**
     * The cast fails with ClassCastException unless the renderer is a SpiderSinkerRenderer.
     */
    @Override
    public void submitRenderTask(RenderPassInfo<LivingEntityRenderState> pass, SubmitNodeCollector tasks) {
        ((SpiderSinkerRenderer) getRenderer()).geckoGlowPass(getTextureResource(pass.renderState()), () -> super.submitRenderTask(pass, tasks));
    }
}
