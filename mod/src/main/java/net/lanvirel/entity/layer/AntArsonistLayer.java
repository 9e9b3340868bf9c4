/*
 * Draws a fixed glow texture over the entity at full brightness as a Geckolib glowing layer.
 * getRenderType chooses a render type from the state's invisibility and glowing flags.
 * submitRenderTask hands the parent's submission, together with the texture, to the owning
 * renderer's geckoGlowPass.
 */
package net.lanvirel.entity.layer;

import com.geckolib.constant.DataTickets;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer;

import net.lanvirel.client.renderer.AntArsonistRenderer;
import net.lanvirel.entity.AntArsonistEntity;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

public class AntArsonistLayer extends AutoGlowingGeoLayer<AntArsonistEntity, Void, LivingEntityRenderState> {
	private static final Identifier GLOW = Identifier.fromNamespaceAndPath("lanvirel", "textures/entities/antgiantglow.png");

	public AntArsonistLayer(GeoRenderer<AntArsonistEntity, Void, LivingEntityRenderState> renderer) {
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
		// This check runs before the outline case, so an invisible entity that players can still
		// see is drawn translucent even while it glows. An absent INVISIBLE_TO_PLAYER ticket
		// counts as false.
		if (state.isInvisible && !state.getOrDefaultGeckolibData(DataTickets.INVISIBLE_TO_PLAYER, false))
			return RenderTypes.entityTranslucentCullItemTarget(texture);
		if (state.appearsGlowing() && state.isInvisible)
			return RenderTypes.outline(texture);
		if (state.isInvisible)
			return null;
		return RenderTypes.entityCutoutZOffset(texture, state.appearsGlowing());
	}

	/**
	 * The cast throws ClassCastException unless this layer belongs to an AntArsonistRenderer. The
	 * parent's submission happens only when geckoGlowPass calls the lambda.
	 */
	@Override
	public void submitRenderTask(RenderPassInfo<LivingEntityRenderState> pass, SubmitNodeCollector tasks) {
		((AntArsonistRenderer) this.getRenderer()).geckoGlowPass(getTextureResource(pass.renderState()), () -> super.submitRenderTask(pass, tasks));
	}
}
