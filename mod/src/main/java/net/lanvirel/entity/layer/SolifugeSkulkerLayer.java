/*
 * Overlays the solifuge skulker's GeckoLib model with a constant glow texture drawn at full
 * brightness. getRenderType picks how the overlay draws from the render state's invisibility,
 * player-invisibility and glowing flags. submitRenderTask hands the texture, plus a callback to
 * the normal submission, to the skulker renderer's glow pass.
 */
package net.lanvirel.entity.layer;

import com.geckolib.constant.DataTickets;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer;

import net.lanvirel.client.renderer.SolifugeSkulkerRenderer;
import net.lanvirel.entity.SolifugeSkulkerEntity;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

public class SolifugeSkulkerLayer extends AutoGlowingGeoLayer<SolifugeSkulkerEntity, Void, LivingEntityRenderState> {
	private static final Identifier GLOW = Identifier.fromNamespaceAndPath("lanvirel", "textures/entities/spiderlarvaeglow.png");

	public SolifugeSkulkerLayer(GeoRenderer<SolifugeSkulkerEntity, Void, LivingEntityRenderState> renderer) {
		super(renderer);
	}

	@Override
	protected Identifier getTextureResource(LivingEntityRenderState renderState) {
		return GLOW;
	}

	/**
	 * Full brightness keeps the glow lit whatever the surrounding light level.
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

		// Worked case: an invisible, glowing entity flagged invisible to the player fails this
		// test and reaches the next branch, so only its outline is drawn; a visible one lands in
		// the last branch.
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
	 * Requires a SolifugeSkulkerRenderer; any other renderer makes the cast throw
	 * ClassCastException.
	 */
	@Override
	public void submitRenderTask(RenderPassInfo<LivingEntityRenderState> pass, SubmitNodeCollector tasks) {
		((SolifugeSkulkerRenderer) getRenderer()).geckoGlowPass(getTextureResource(pass.renderState()), () -> super.submitRenderTask(pass, tasks));
	}
}
