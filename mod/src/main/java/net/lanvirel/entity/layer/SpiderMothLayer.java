/*
 * Draws one fixed glow texture over the entity's GeckoLib model at full light to make parts appear
 * emissive. getRenderType derives the type from invisibility and glowing, and submitRenderTask
 * gives the owning renderer's geckoGlowPass the texture and a callback wrapping the inherited
 * submit.
 */
package net.lanvirel.entity.layer;

import com.geckolib.constant.DataTickets;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer;

import net.lanvirel.client.renderer.SpiderMothRenderer;
import net.lanvirel.entity.SpiderMothEntity;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

public class SpiderMothLayer extends AutoGlowingGeoLayer<SpiderMothEntity, Void, LivingEntityRenderState> {
	/**
	 * Constant texture shared in path with the moth larvae layer.
	 */
	private static final Identifier GLOW = Identifier.fromNamespaceAndPath("lanvirel", "textures/entities/horrormothglow.png");

	public SpiderMothLayer(GeoRenderer<SpiderMothEntity, Void, LivingEntityRenderState> renderer) {
		super(renderer);
	}

	@Override
	protected Identifier getTextureResource(LivingEntityRenderState renderState) {
		return GLOW;
	}

	@Override
	protected int getBrightness(LivingEntityRenderState renderState) {
		// Packed full block and sky light, so the overlay is not shaded by the world.
		return LightTexture.FULL_BRIGHT;
	}

	@Override
	protected RenderType getRenderType(LivingEntityRenderState renderState) {
		var texture = getTextureResource(renderState);
		if (texture == null) {
			return null;
		}
		// An invisible entity with INVISIBLE_TO_PLAYER absent or false uses the translucent culled
		// type.
		if (renderState.isInvisible && !renderState.getOrDefaultGeckolibData(DataTickets.INVISIBLE_TO_PLAYER, false)) {
			return RenderTypes.entityTranslucentCullItemTarget(texture);
		}
		// Reached only for invisible entities with INVISIBLE_TO_PLAYER true; if also glowing, only
		// the outline is drawn.
		if (renderState.appearsGlowing() && renderState.isInvisible)
			return RenderTypes.outline(texture);
		return renderState.isInvisible ? null : RenderTypes.entityCutoutZOffset(texture, renderState.appearsGlowing());
	}

	/**
	 * The cast fails with ClassCastException unless the renderer is a SpiderMothRenderer, and
	 * super runs only via geckoGlowPass.
	 */
	@Override
	public void submitRenderTask(RenderPassInfo<LivingEntityRenderState> renderPassInfo, SubmitNodeCollector submitNodeCollector) {
		((SpiderMothRenderer) getRenderer()).geckoGlowPass(getTextureResource(renderPassInfo.renderState()), () -> super.submitRenderTask(renderPassInfo, submitNodeCollector));
	}
}
