/*
 * Adds an emissive overlay to the entity's GeckoLib model by drawing a fixed glow texture at full
 * brightness. Each frame a render type is chosen from invisibility and glowing, and submission is
 * delegated to the owning renderer's geckoGlowPass, which receives the texture and a callback that
 * performs the inherited submit.
 */
package net.lanvirel.entity.layer;

import com.geckolib.constant.DataTickets;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer;

import net.lanvirel.client.renderer.SpiderMothLarvaeRenderer;
import net.lanvirel.entity.SpiderMothLarvaeEntity;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

public class SpiderMothLarvaeLayer extends AutoGlowingGeoLayer<SpiderMothLarvaeEntity, Void, LivingEntityRenderState> {
	/**
	 * Same texture path as the moth layer, returned for every render state.
	 */
	private static final Identifier GLOW = Identifier.fromNamespaceAndPath("lanvirel", "textures/entities/horrormothglow.png");

	public SpiderMothLarvaeLayer(GeoRenderer<SpiderMothLarvaeEntity, Void, LivingEntityRenderState> renderer) {
		super(renderer);
	}

	@Override
	protected Identifier getTextureResource(LivingEntityRenderState renderState) {
		return GLOW;
	}

	@Override
	protected int getBrightness(LivingEntityRenderState renderState) {
		// Full-bright packed light keeps the glow independent of its surroundings.
		return LightTexture.FULL_BRIGHT;
	}

	@Override
	protected RenderType getRenderType(LivingEntityRenderState renderState) {
		var texture = getTextureResource(renderState);
		if (texture == null) {
			return null;
		}
		// INVISIBLE_TO_PLAYER defaults to false when absent, so an invisible entity without it is
		// drawn translucent.
		if (renderState.isInvisible && !renderState.getOrDefaultGeckolibData(DataTickets.INVISIBLE_TO_PLAYER, false)) {
			return RenderTypes.entityTranslucentCullItemTarget(texture);
		}
		if (renderState.appearsGlowing() && renderState.isInvisible)
			return RenderTypes.outline(texture);
		// Cases: invisible, flag set and not glowing returns null; visible returns the z-offset
		// cutout with the outline bit from appearsGlowing.
		return renderState.isInvisible ? null : RenderTypes.entityCutoutZOffset(texture, renderState.appearsGlowing());
	}

	/**
	 * Requires SpiderMothLarvaeRenderer; the inherited submit runs only when geckoGlowPass calls
	 * back.
	 */
	@Override
	public void submitRenderTask(RenderPassInfo<LivingEntityRenderState> renderPassInfo, SubmitNodeCollector submitNodeCollector) {
		((SpiderMothLarvaeRenderer) getRenderer()).geckoGlowPass(getTextureResource(renderPassInfo.renderState()), () -> super.submitRenderTask(renderPassInfo, submitNodeCollector));
	}
}
