/*
 * Adds a full-bright glow overlay to the spider brood's GeckoLib model using a fixed larvae glow
 * texture. The render type is chosen from the render state's invisibility and glowing flags.
 * Submission goes straight to the inherited auto-glowing logic without a renderer cast, so any
 * GeoRenderer for this entity type can host it.
 */
package net.lanvirel.entity.layer;

import com.geckolib.constant.DataTickets;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer;

import net.lanvirel.entity.SpiderBroodEntity;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

/**
 * Glow layer for spider brood; submitted through the default GeckoLib glow pass rather than a renderer-specific one.
 */
public class SpiderBroodLayer extends AutoGlowingGeoLayer<SpiderBroodEntity, Void, LivingEntityRenderState> {
	private static final Identifier GLOW = Identifier.fromNamespaceAndPath("lanvirel", "textures/entities/spiderlarvaeglow.png");

	public SpiderBroodLayer(GeoRenderer<SpiderBroodEntity, Void, LivingEntityRenderState> renderer) {
		super(renderer);
	}

	@Override
	protected Identifier getTextureResource(LivingEntityRenderState renderState) {
		return GLOW;
	}

	/**
	 * Full brightness keeps the glow visible regardless of the light around the brood.
	 */
	@Override
	protected int getBrightness(LivingEntityRenderState state) {
		return LightTexture.FULL_BRIGHT;
	}

	@Override
	protected RenderType getRenderType(LivingEntityRenderState state) {
		Identifier texture = getTextureResource(state);

		if (texture == null)
			return null;

		// Example: an entity that is invisible, flagged invisible to the player and not glowing
		// falls through the first two branches and returns null, so no glow render type is
		// produced; visible entities use a z-offset cutout.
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
	 * No extra gate or cast here: the call goes directly to the inherited submission.
	 */
	@Override
	public void submitRenderTask(RenderPassInfo<LivingEntityRenderState> pass, SubmitNodeCollector tasks) {
		super.submitRenderTask(pass, tasks);
	}
}
