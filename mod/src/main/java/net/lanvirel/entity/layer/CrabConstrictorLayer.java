/*
 * Overlays the crab glow texture on the constrictor at full brightness as a Geckolib glowing
 * layer. The constant texture flows into getRenderType, which selects translucent, outline, null
 * or cutout from the invisibility and glowing flags. submitRenderTask hands the parent's
 * submission as a callback to the owning renderer's geckoGlowPass.
 */
package net.lanvirel.entity.layer;

import com.geckolib.constant.DataTickets;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer;

import net.lanvirel.client.renderer.CrabConstrictorRenderer;
import net.lanvirel.entity.CrabConstrictorEntity;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

public class CrabConstrictorLayer extends AutoGlowingGeoLayer<CrabConstrictorEntity, Void, LivingEntityRenderState> {
	private static final Identifier GLOW = Identifier.fromNamespaceAndPath("lanvirel", "textures/entities/crab_glow.png");

	public CrabConstrictorLayer(GeoRenderer<CrabConstrictorEntity, Void, LivingEntityRenderState> renderer) {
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
		// With the constant GLOW, the null guard below always passes here.
		Identifier texture = getTextureResource(state);
		if (texture == null)
			return null;
		if (state.isInvisible && !state.getOrDefaultGeckolibData(DataTickets.INVISIBLE_TO_PLAYER, false))
			return RenderTypes.entityTranslucentCullItemTarget(texture);
		if (state.appearsGlowing() && state.isInvisible)
			return RenderTypes.outline(texture);
		// An entity that is invisible, hidden from players and not glowing ends here with no
		// render type.
		if (state.isInvisible)
			return null;
		return RenderTypes.entityCutoutZOffset(texture, state.appearsGlowing());
	}

	/**
	 * The owner must be a CrabConstrictorRenderer for the cast to succeed, and the texture passed
	 * along is the same GLOW that getRenderType uses.
	 */
	@Override
	public void submitRenderTask(RenderPassInfo<LivingEntityRenderState> pass, SubmitNodeCollector tasks) {
		((CrabConstrictorRenderer) this.getRenderer()).geckoGlowPass(getTextureResource(pass.renderState()), () -> super.submitRenderTask(pass, tasks));
	}
}
