/*
 * Overlays the jumping spider's GeckoLib model with a full-bright glow texture through an
 * auto-glowing layer. getRenderType turns the render state's invisibility, player-invisibility and
 * glowing flags into translucent, outline, cutout or no rendering. submitRenderTask hands the
 * texture, plus a callback to the standard submission, to the jump renderer's glow pass.
 */
package net.lanvirel.entity.layer;

import com.geckolib.constant.DataTickets;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer;

import net.lanvirel.client.renderer.SpiderJumpRenderer;
import net.lanvirel.entity.SpiderJumpEntity;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

/**
 * Glow layer for jumping spiders, using a single glow texture for all of them.
 */
public class SpiderJumpLayer extends AutoGlowingGeoLayer<SpiderJumpEntity, Void, LivingEntityRenderState> {
	private static final Identifier GLOW = Identifier.fromNamespaceAndPath("lanvirel", "textures/entities/spiderlarvaeglow.png");

	public SpiderJumpLayer(GeoRenderer<SpiderJumpEntity, Void, LivingEntityRenderState> renderer) {
		super(renderer);
	}

	@Override
	protected Identifier getTextureResource(LivingEntityRenderState renderState) {
		return GLOW;
	}

	/**
	 * Full brightness keeps the glow lit even in darkness.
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

		// Order matters: the outline branch is only reached for invisible entities flagged
		// invisible to the player, since unflagged invisible ones already return translucent here;
		// visible entities take the final cutout branch.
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
	 * Only valid on a SpiderJumpRenderer; attaching the layer to another renderer makes this cast
	 * throw ClassCastException.
	 */
	@Override
	public void submitRenderTask(RenderPassInfo<LivingEntityRenderState> pass, SubmitNodeCollector tasks) {
		((SpiderJumpRenderer) getRenderer()).geckoGlowPass(getTextureResource(pass.renderState()), () -> super.submitRenderTask(pass, tasks));
	}
}
