/*
 * Draws a full-bright glow texture over SpiderMothSummonEntity, tinted by a per-entity GLOW_TINT
 * colour on the render state. getRenderType picks a pipeline from invisibility, glowing and the
 * tint's alpha byte. submitRenderTask puts the tint into RENDER_COLOR for the pass and hands the
 * superclass submission to the renderer's geckoGlowPass.
 */
package net.lanvirel.entity.layer;

import com.geckolib.constant.DataTickets;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer;

import net.lanvirel.client.renderer.SpiderMothSummonRenderer;
import net.lanvirel.entity.SpiderMothSummonEntity;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

public class SpiderMothSummonLayer extends AutoGlowingGeoLayer<SpiderMothSummonEntity, Void, LivingEntityRenderState> {
    /**
     * The texture is a fixed constant, so getTextureResource never returns null and the null check
     * in getRenderType is never taken for this layer.
     */
    private static final Identifier GLOW = Identifier.fromNamespaceAndPath("lanvirel", "textures/entities/friendlyspidermoth.png");

    public SpiderMothSummonLayer(GeoRenderer<SpiderMothSummonEntity, Void, LivingEntityRenderState> renderer) {
        super(renderer);
    }

    @Override
    protected Identifier getTextureResource(LivingEntityRenderState renderState) {
        return GLOW;
    }

    @Override
    protected int getBrightness(LivingEntityRenderState state) {
        // Full-bright packed light keeps the overlay at maximum brightness regardless of the light
        // level where the entity stands.
        return LightTexture.FULL_BRIGHT;
    }

	@Override
	protected RenderType getRenderType(LivingEntityRenderState state) {
		Identifier texture = getTextureResource(state);
		if (texture == null)
			return null;
		// An invisible entity whose INVISIBLE_TO_PLAYER flag is false or unset is drawn
		// translucent. The outline branch below is reached only when that flag is true.
		if (state.isInvisible && !state.getOrDefaultGeckolibData(DataTickets.INVISIBLE_TO_PLAYER, false))
			return RenderTypes.entityTranslucentCullItemTarget(texture);
		if (state.appearsGlowing() && state.isInvisible)
			return RenderTypes.outline(texture);
		if (state.isInvisible)
			return null;
		// Dynamic glow: use translucent pipeline so the per-entity alpha is honored
		if ((state.getOrDefaultGeckolibData(SpiderMothSummonRenderer.GLOW_TINT, 0xFFFFFFFF) >>> 24) < 0xFF)
			return RenderTypes.entityTranslucent(texture);
		return RenderTypes.entityCutoutZOffset(texture, state.appearsGlowing());
	}

    @Override
    public void submitRenderTask(RenderPassInfo<LivingEntityRenderState> pass, SubmitNodeCollector tasks) {
        var renderColor = DataTickets.RENDER_COLOR;
        // The default -1 is 0xFFFFFFFF. If RENDER_COLOR was never set, the finally block writes -1
        // back rather than leaving the key unset.
        int prevColor = pass.renderState().getOrDefaultGeckolibData(renderColor, -1);
        // Write the dynamic glow tint into RENDER_COLOR for the duration of the glow pass,
        // then restore the previous colour.
        pass.renderState().addGeckolibData(renderColor,
                pass.renderState().getOrDefaultGeckolibData(SpiderMothSummonRenderer.GLOW_TINT, 0xFFFFFFFF));
        // The finally block restores the saved colour even if the pass throws, so later layers and
        // passes do not inherit the glow tint.
        try {
            ((SpiderMothSummonRenderer) getRenderer()).geckoGlowPass(getTextureResource(pass.renderState()), () -> super.submitRenderTask(pass, tasks));
        } finally {
            pass.renderState().addGeckolibData(renderColor, prevColor);
        }
    }
}
