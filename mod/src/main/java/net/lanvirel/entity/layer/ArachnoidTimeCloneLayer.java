/*
 * Uses the fixed trisector glow texture to draw a full-bright Geckolib glowing layer on the time
 * clone. getRenderType maps the state's invisibility and glowing flags to a render type.
 * submitRenderTask defers the parent's submission to a callback handed to the owning renderer's
 * geckoGlowPass.
 */
package net.lanvirel.entity.layer;

import com.geckolib.constant.DataTickets;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer;

import net.lanvirel.client.renderer.ArachnoidTimeCloneRenderer;
import net.lanvirel.entity.ArachnoidTimeCloneEntity;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

public class ArachnoidTimeCloneLayer extends AutoGlowingGeoLayer<ArachnoidTimeCloneEntity, Void, LivingEntityRenderState> {
	private static final Identifier GLOW = Identifier.fromNamespaceAndPath("lanvirel", "textures/entities/trisector_glow.png");

	public ArachnoidTimeCloneLayer(GeoRenderer<ArachnoidTimeCloneEntity, Void, LivingEntityRenderState> renderer) {
		super(renderer);
	}

	@Override
	protected Identifier getTextureResource(LivingEntityRenderState renderState) {
		return GLOW;
	}

	@Override
	protected int getBrightness(LivingEntityRenderState state) {
		// Returns packed maximum light, so the glow ignores the surrounding light level.
		return LightTexture.FULL_BRIGHT;
	}

	@Override
	protected RenderType getRenderType(LivingEntityRenderState state) {
		Identifier texture = getTextureResource(state);
		if (texture == null)
			return null;
		// Missing INVISIBLE_TO_PLAYER data defaults to false, so an invisible clone without that
		// ticket takes this translucent branch.
		if (state.isInvisible && !state.getOrDefaultGeckolibData(DataTickets.INVISIBLE_TO_PLAYER, false))
			return RenderTypes.entityTranslucentCullItemTarget(texture);
		if (state.appearsGlowing() && state.isInvisible)
			return RenderTypes.outline(texture);
		if (state.isInvisible)
			return null;
		// Visible clones land here, with appearsGlowing passed as the flag argument.
		return RenderTypes.entityCutoutZOffset(texture, state.appearsGlowing());
	}

	/**
	 * The cast ties this layer to an ArachnoidTimeCloneRenderer owner.
	 */
	@Override
	public void submitRenderTask(RenderPassInfo<LivingEntityRenderState> pass, SubmitNodeCollector tasks) {
		((ArachnoidTimeCloneRenderer) this.getRenderer()).geckoGlowPass(getTextureResource(pass.renderState()), () -> super.submitRenderTask(pass, tasks));
	}
}
