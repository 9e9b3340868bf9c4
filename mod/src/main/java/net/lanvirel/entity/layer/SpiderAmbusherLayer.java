/*
 * Renders the spider ambusher's glow as a GeckoLib auto-glowing layer using one fixed emissive
 * texture at full brightness. The draw mode comes from the invisibility and glowing flags on the
 * render state. Drawing is submitted through the ambusher renderer's glow pass, which is given the
 * texture and a callback to the standard submission.
 */
package net.lanvirel.entity.layer;

import com.geckolib.constant.DataTickets;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer;

import net.lanvirel.client.renderer.SpiderAmbusherRenderer;
import net.lanvirel.entity.SpiderAmbusherEntity;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

public class SpiderAmbusherLayer extends AutoGlowingGeoLayer<SpiderAmbusherEntity, Void, LivingEntityRenderState> {
	/**
	 * Fixed and non-null, so the texture null check in getRenderType does not trigger for this
	 * layer.
	 */
	private static final Identifier GLOW = Identifier.fromNamespaceAndPath("lanvirel", "textures/entities/spider_ambush_glow.png");

	public SpiderAmbusherLayer(GeoRenderer<SpiderAmbusherEntity, Void, LivingEntityRenderState> renderer) {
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

		// An invisible entity draws translucently unless flagged invisible to the player; if
		// flagged, it shows only an outline when glowing and otherwise yields no render type.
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
	 * Casting to SpiderAmbusherRenderer means the layer must be attached to that renderer type, or
	 * this throws ClassCastException.
	 */
	@Override
	public void submitRenderTask(RenderPassInfo<LivingEntityRenderState> pass, SubmitNodeCollector tasks) {
		((SpiderAmbusherRenderer) getRenderer()).geckoGlowPass(getTextureResource(pass.renderState()), () -> super.submitRenderTask(pass, tasks));
	}
}
