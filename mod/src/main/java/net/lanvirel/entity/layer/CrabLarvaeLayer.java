/*
 * Gives the crab larvae a full-bright overlay using the same crab glow texture as the constrictor
 * layer, built on Geckolib's glowing layer. getRenderType chooses the drawing mode from the
 * state's invisibility and glowing flags. submitRenderTask forwards the parent's submission as a
 * callback to the owning renderer's geckoGlowPass.
 */
package net.lanvirel.entity.layer;

import com.geckolib.constant.DataTickets;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer;

import net.lanvirel.client.renderer.CrabLarvaeRenderer;
import net.lanvirel.entity.CrabLarvaeEntity;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

public class CrabLarvaeLayer extends AutoGlowingGeoLayer<CrabLarvaeEntity, Void, LivingEntityRenderState> {
	/**
	 * This is a static constant, so every larva shares one texture and getRenderType never sees
	 * null here.
	 */
	private static final Identifier GLOW = Identifier.fromNamespaceAndPath("lanvirel", "textures/entities/crab_glow.png");

	public CrabLarvaeLayer(GeoRenderer<CrabLarvaeEntity, Void, LivingEntityRenderState> renderer) {
		super(renderer);
	}

	@Override
	protected Identifier getTextureResource(LivingEntityRenderState renderState) {
		return GLOW;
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
		// Trace: invisible and not hidden from players gives translucent; invisible, hidden and
		// glowing gives outline; invisible, hidden and not glowing gives null.
		if (state.isInvisible && !state.getOrDefaultGeckolibData(DataTickets.INVISIBLE_TO_PLAYER, false))
			return RenderTypes.entityTranslucentCullItemTarget(texture);
		if (state.appearsGlowing() && state.isInvisible)
			return RenderTypes.outline(texture);
		if (state.isInvisible)
			return null;
		return RenderTypes.entityCutoutZOffset(texture, state.appearsGlowing());
	}

	/**
	 * This fails with ClassCastException unless the layer is owned by a CrabLarvaeRenderer.
	 */
	@Override
	public void submitRenderTask(RenderPassInfo<LivingEntityRenderState> pass, SubmitNodeCollector tasks) {
		((CrabLarvaeRenderer) this.getRenderer()).geckoGlowPass(getTextureResource(pass.renderState()), () -> super.submitRenderTask(pass, tasks));
	}
}
