/*
 * Supplies full-bright lighting and a render-type choice for the display entity's glow overlay.
 * getRenderType derives translucent, outline, nothing or cutout from invisibility and glowing, in
 * that priority. submitRenderTask wraps the superclass submission in a callback and hands it,
 * together with the texture, to the renderer's geckoGlowPass.
 */
package net.lanvirel.entity.layer;

import com.geckolib.constant.DataTickets;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer;

import net.lanvirel.client.renderer.SpiderRecluseDisplayRenderer;
import net.lanvirel.entity.SpiderRecluseDisplayEntity;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

/** Draws the static {@code spider_ambush_glow.png} overlay on the {@link SpiderRecluseDisplayEntity}. */
public class SpiderRecluseDisplayLayer extends AutoGlowingGeoLayer<SpiderRecluseDisplayEntity, Void, LivingEntityRenderState> {
    /**
     * This constant is the only texture this layer returns, so the null check in getRenderType is
     * never taken.
     */
    private static final Identifier GLOW = Identifier.fromNamespaceAndPath("lanvirel", "textures/entities/spider_ambush_glow.png");

    public SpiderRecluseDisplayLayer(GeoRenderer<SpiderRecluseDisplayEntity, Void, LivingEntityRenderState> renderer) {
        super(renderer);
    }

    @Override
    protected Identifier getTextureResource(LivingEntityRenderState renderState) {
        return GLOW;
    }

    @Override
    protected int getBrightness(LivingEntityRenderState state) {
        // Full-bright packed light makes the overlay ignore the light level at the entity's
        // position.
        return LightTexture.FULL_BRIGHT;
    }

	@Override
	protected RenderType getRenderType(LivingEntityRenderState state) {
		Identifier texture = getTextureResource(state);
		if (texture == null)
			return null;
		// Translucent is used when invisible and INVISIBLE_TO_PLAYER is false or unset. When the
		// flag is true, a glowing entity gets only an outline and a non-glowing one is not drawn.
		if (state.isInvisible && !state.getOrDefaultGeckolibData(DataTickets.INVISIBLE_TO_PLAYER, false))
			return RenderTypes.entityTranslucentCullItemTarget(texture);
		if (state.appearsGlowing() && state.isInvisible)
			return RenderTypes.outline(texture);
		if (state.isInvisible)
			return null;
		// Visible entities use cutout with a depth offset, and appearsGlowing is passed as the
		// outline flag.
		return RenderTypes.entityCutoutZOffset(texture, state.appearsGlowing());
	}

    /**
     * The cast assumes a SpiderRecluseDisplayRenderer owns this layer, otherwise
     * ClassCastException is thrown.
     */
    @Override
    public void submitRenderTask(RenderPassInfo<LivingEntityRenderState> pass, SubmitNodeCollector tasks) {
        ((SpiderRecluseDisplayRenderer) getRenderer()).geckoGlowPass(getTextureResource(pass.renderState()), () -> super.submitRenderTask(pass, tasks));
    }
}
