/*
 * Draws the entity's GeckoLib model a second time with one fixed glow texture at full brightness,
 * giving an emissive overlay. Per frame it picks a render type from the invisibility and glowing
 * flags, and it hands each submission to the owning renderer's geckoGlowPass instead of submitting
 * directly.
 */
package net.lanvirel.entity.layer;

import com.geckolib.constant.DataTickets;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer;

import net.lanvirel.client.renderer.SpiderLarvaeRenderer;
import net.lanvirel.entity.SpiderLarvaeEntity;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

public class SpiderLarvaeLayer extends AutoGlowingGeoLayer<SpiderLarvaeEntity, Void, LivingEntityRenderState> {
	/**
	 * One constant texture, so the overlay never changes with render state.
	 */
	private static final Identifier GLOW = Identifier.fromNamespaceAndPath("lanvirel", "textures/entities/spiderlarvaeglow.png");

	public SpiderLarvaeLayer(GeoRenderer<SpiderLarvaeEntity, Void, LivingEntityRenderState> renderer) {
		super(renderer);
	}

	@Override
	protected Identifier getTextureResource(LivingEntityRenderState renderState) {
		return GLOW;
	}

	@Override
	protected int getBrightness(LivingEntityRenderState renderState) {
		// Packed maximum block and sky light, so the overlay stays bright even in dark areas.
		return LightTexture.FULL_BRIGHT;
	}

	@Override
	protected RenderType getRenderType(LivingEntityRenderState renderState) {
		var texture = getTextureResource(renderState);
		if (texture == null) {
			return null;
		}
		// An invisible entity whose INVISIBLE_TO_PLAYER data is missing counts as false here, so
		// it gets the translucent culled type.
		if (renderState.isInvisible && !renderState.getOrDefaultGeckolibData(DataTickets.INVISIBLE_TO_PLAYER, false)) {
			return RenderTypes.entityTranslucentCullItemTarget(texture);
		}
		// Reached only when the entity is invisible and INVISIBLE_TO_PLAYER is true; a glowing
		// entity then shows just its outline.
		if (renderState.appearsGlowing() && renderState.isInvisible)
			return RenderTypes.outline(texture);
		return renderState.isInvisible ? null : RenderTypes.entityCutoutZOffset(texture, renderState.appearsGlowing());
	}

	/**
	 * The cast throws ClassCastException under any other renderer, and the inherited submit runs
	 * only if geckoGlowPass calls the callback.
	 */
	@Override
	public void submitRenderTask(RenderPassInfo<LivingEntityRenderState> renderPassInfo, SubmitNodeCollector submitNodeCollector) {
		((SpiderLarvaeRenderer) getRenderer()).geckoGlowPass(getTextureResource(renderPassInfo.renderState()), () -> super.submitRenderTask(renderPassInfo, submitNodeCollector));
	}
}
