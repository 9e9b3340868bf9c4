/*
 * Adds a full-bright glow overlay on top of the entity's GeckoLib model using one fixed texture.
 * getRenderType chooses translucent, outline, cutout or no type from the invisibility and glowing
 * flags, and submitRenderTask routes the inherited submit through the owning renderer's
 * geckoGlowPass.
 */
package net.lanvirel.entity.layer;

import com.geckolib.constant.DataTickets;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer;

import net.lanvirel.client.renderer.SpiderLungerRenderer;
import net.lanvirel.entity.SpiderLungerEntity;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

public class SpiderLungerLayer extends AutoGlowingGeoLayer<SpiderLungerEntity, Void, LivingEntityRenderState> {
	/**
	 * Constant glow texture, the only value getTextureResource returns.
	 */
	private static final Identifier GLOW = Identifier.fromNamespaceAndPath("lanvirel", "textures/entities/lunger_glow.png");

	public SpiderLungerLayer(GeoRenderer<SpiderLungerEntity, Void, LivingEntityRenderState> renderer) {
		super(renderer);
	}

	@Override
	protected Identifier getTextureResource(LivingEntityRenderState renderState) {
		return GLOW;
	}

	@Override
	protected int getBrightness(LivingEntityRenderState renderState) {
		// Maximum packed light, so the glow does not darken at night or underground.
		return LightTexture.FULL_BRIGHT;
	}

	@Override
	protected RenderType getRenderType(LivingEntityRenderState renderState) {
		var texture = getTextureResource(renderState);
		if (texture == null) {
			return null;
		}
		// The INVISIBLE_TO_PLAYER lookup defaults to false, so an invisible entity without that
		// data takes this translucent branch.
		if (renderState.isInvisible && !renderState.getOrDefaultGeckolibData(DataTickets.INVISIBLE_TO_PLAYER, false)) {
			return RenderTypes.entityTranslucentCullItemTarget(texture);
		}
		// Only invisible entities with INVISIBLE_TO_PLAYER set get here; glowing ones are then
		// drawn as an outline alone.
		if (renderState.appearsGlowing() && renderState.isInvisible)
			return RenderTypes.outline(texture);
		return renderState.isInvisible ? null : RenderTypes.entityCutoutZOffset(texture, renderState.appearsGlowing());
	}

	/**
	 * Wraps the inherited submit in a callback for SpiderLungerRenderer.geckoGlowPass; attaching
	 * this layer to another renderer fails the cast.
	 */
	@Override
	public void submitRenderTask(RenderPassInfo<LivingEntityRenderState> renderPassInfo, SubmitNodeCollector submitNodeCollector) {
		((SpiderLungerRenderer) getRenderer()).geckoGlowPass(getTextureResource(renderPassInfo.renderState()), () -> super.submitRenderTask(renderPassInfo, submitNodeCollector));
	}
}
