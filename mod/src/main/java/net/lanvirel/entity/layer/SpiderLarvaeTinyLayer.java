/*
 * Overlays the entity's GeckoLib model with a glow texture drawn at full light, so the marked
 * areas look lit in any lighting. The render type depends on invisibility and glowing, and every
 * submission is wrapped in a callback given to the renderer's geckoGlowPass, which decides when
 * the inherited drawing runs.
 */
package net.lanvirel.entity.layer;

import com.geckolib.constant.DataTickets;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer;

import net.lanvirel.client.renderer.SpiderLarvaeTinyRenderer;
import net.lanvirel.entity.SpiderLarvaeTinyEntity;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

public class SpiderLarvaeTinyLayer extends AutoGlowingGeoLayer<SpiderLarvaeTinyEntity, Void, LivingEntityRenderState> {
	/**
	 * Same texture path as the larvae layer, returned for every render state.
	 */
	private static final Identifier GLOW = Identifier.fromNamespaceAndPath("lanvirel", "textures/entities/spiderlarvaeglow.png");

	public SpiderLarvaeTinyLayer(GeoRenderer<SpiderLarvaeTinyEntity, Void, LivingEntityRenderState> renderer) {
		super(renderer);
	}

	@Override
	protected Identifier getTextureResource(LivingEntityRenderState renderState) {
		return GLOW;
	}

	@Override
	protected int getBrightness(LivingEntityRenderState renderState) {
		// Full-bright packed light ignores the world light level at the entity.
		return LightTexture.FULL_BRIGHT;
	}

	@Override
	protected RenderType getRenderType(LivingEntityRenderState renderState) {
		var texture = getTextureResource(renderState);
		if (texture == null) {
			return null;
		}
		// If invisible and INVISIBLE_TO_PLAYER is absent or false, a translucent culled type is
		// used for the texture.
		if (renderState.isInvisible && !renderState.getOrDefaultGeckolibData(DataTickets.INVISIBLE_TO_PLAYER, false)) {
			return RenderTypes.entityTranslucentCullItemTarget(texture);
		}
		if (renderState.appearsGlowing() && renderState.isInvisible)
			return RenderTypes.outline(texture);
		// Worked cases: invisible with the flag set and not glowing gives null, and a visible
		// entity gets the z-offset cutout with its outline bit taken from appearsGlowing.
		return renderState.isInvisible ? null : RenderTypes.entityCutoutZOffset(texture, renderState.appearsGlowing());
	}

	/**
	 * getTextureResource is evaluated before geckoGlowPass, and the cast requires a
	 * SpiderLarvaeTinyRenderer.
	 */
	@Override
	public void submitRenderTask(RenderPassInfo<LivingEntityRenderState> renderPassInfo, SubmitNodeCollector submitNodeCollector) {
		((SpiderLarvaeTinyRenderer) getRenderer()).geckoGlowPass(getTextureResource(renderPassInfo.renderState()), () -> super.submitRenderTask(renderPassInfo, submitNodeCollector));
	}
}
