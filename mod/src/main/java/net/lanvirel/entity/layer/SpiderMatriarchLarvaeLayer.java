/*
 * Renders a glow overlay for the entity's GeckoLib model from a single fixed texture at full
 * brightness. Invisibility and glowing choose among translucent, outline, z-offset cutout or a
 * null type, and each submission goes to the renderer's geckoGlowPass as a callback, so the
 * renderer controls whether and when the inherited drawing happens.
 */
package net.lanvirel.entity.layer;

import com.geckolib.constant.DataTickets;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer;

import net.lanvirel.client.renderer.SpiderMatriarchLarvaeRenderer;
import net.lanvirel.entity.SpiderMatriarchLarvaeEntity;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

public class SpiderMatriarchLarvaeLayer extends AutoGlowingGeoLayer<SpiderMatriarchLarvaeEntity, Void, LivingEntityRenderState> {
	/**
	 * Fixed texture used for every frame regardless of render state.
	 */
	private static final Identifier GLOW = Identifier.fromNamespaceAndPath("lanvirel", "textures/entities/matriarch_larvae_glow.png");

	public SpiderMatriarchLarvaeLayer(GeoRenderer<SpiderMatriarchLarvaeEntity, Void, LivingEntityRenderState> renderer) {
		super(renderer);
	}

	@Override
	protected Identifier getTextureResource(LivingEntityRenderState renderState) {
		return GLOW;
	}

	@Override
	protected int getBrightness(LivingEntityRenderState renderState) {
		// Packed full block and sky light, ignoring the light level around the entity.
		return LightTexture.FULL_BRIGHT;
	}

	@Override
	protected RenderType getRenderType(LivingEntityRenderState renderState) {
		var texture = getTextureResource(renderState);
		if (texture == null) {
			return null;
		}
		// Invisible with INVISIBLE_TO_PLAYER missing or false selects the translucent culled type.
		if (renderState.isInvisible && !renderState.getOrDefaultGeckolibData(DataTickets.INVISIBLE_TO_PLAYER, false)) {
			return RenderTypes.entityTranslucentCullItemTarget(texture);
		}
		// Example: invisible, INVISIBLE_TO_PLAYER true and glowing gives outline, and the same
		// case without glowing falls through to null below.
		if (renderState.appearsGlowing() && renderState.isInvisible)
			return RenderTypes.outline(texture);
		return renderState.isInvisible ? null : RenderTypes.entityCutoutZOffset(texture, renderState.appearsGlowing());
	}

	/**
	 * Needs a SpiderMatriarchLarvaeRenderer; the inherited submit happens only through the
	 * geckoGlowPass callback.
	 */
	@Override
	public void submitRenderTask(RenderPassInfo<LivingEntityRenderState> renderPassInfo, SubmitNodeCollector submitNodeCollector) {
		((SpiderMatriarchLarvaeRenderer) getRenderer()).geckoGlowPass(getTextureResource(renderPassInfo.renderState()), () -> super.submitRenderTask(renderPassInfo, submitNodeCollector));
	}
}
