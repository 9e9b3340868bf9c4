/*
 * Renders the diabolos glow texture on the shadow clone as a full-bright Geckolib glowing layer,
 * using the same texture path as the decimator clone layer. getRenderType turns invisibility and
 * glowing into a render type. submitRenderTask gives the parent's submission to the owning
 * renderer's geckoGlowPass as a callback.
 */
package net.lanvirel.entity.layer;

import com.geckolib.constant.DataTickets;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer;

import net.lanvirel.client.renderer.DiabolosShadowCloneRenderer;
import net.lanvirel.entity.DiabolosShadowCloneEntity;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

public class DiabolosShadowCloneLayer extends AutoGlowingGeoLayer<DiabolosShadowCloneEntity, Void, LivingEntityRenderState> {
	private static final Identifier GLOW = Identifier.fromNamespaceAndPath("lanvirel", "textures/entities/diabolos_glow.png");

	public DiabolosShadowCloneLayer(GeoRenderer<DiabolosShadowCloneEntity, Void, LivingEntityRenderState> renderer) {
		super(renderer);
	}

	@Override
	protected Identifier getTextureResource(LivingEntityRenderState renderState) {
		return GLOW;
	}

	@Override
	protected int getBrightness(LivingEntityRenderState state) {
		// Returns maximum packed light, so the overlay is unaffected by the clone's surroundings.
		return LightTexture.FULL_BRIGHT;
	}

	@Override
	protected RenderType getRenderType(LivingEntityRenderState state) {
		// The texture is read through getTextureResource so the guard follows whatever that method
		// returns, and GLOW is never null.
		Identifier texture = getTextureResource(state);
		if (texture == null)
			return null;
		// Branch order: translucent for invisible but seen by players, then outline for invisible
		// and glowing, then null for other invisible states, else cutout.
		if (state.isInvisible && !state.getOrDefaultGeckolibData(DataTickets.INVISIBLE_TO_PLAYER, false))
			return RenderTypes.entityTranslucentCullItemTarget(texture);
		if (state.appearsGlowing() && state.isInvisible)
			return RenderTypes.outline(texture);
		if (state.isInvisible)
			return null;
		return RenderTypes.entityCutoutZOffset(texture, state.appearsGlowing());
	}

	/**
	 * The cast requires a DiabolosShadowCloneRenderer owner.
	 */
	@Override
	public void submitRenderTask(RenderPassInfo<LivingEntityRenderState> pass, SubmitNodeCollector tasks) {
		((DiabolosShadowCloneRenderer) this.getRenderer()).geckoGlowPass(getTextureResource(pass.renderState()), () -> super.submitRenderTask(pass, tasks));
	}
}
