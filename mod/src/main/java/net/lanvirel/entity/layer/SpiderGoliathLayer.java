/*
 * Adds the goliath spider's emissive overlay as a GeckoLib auto-glowing layer, drawing a fixed
 * larvae glow texture at full brightness. Its render type depends on the invisibility and glowing
 * flags in the render state. Submission runs inside the goliath renderer's glow pass, which takes
 * the texture and a callback to the inherited submission.
 */
package net.lanvirel.entity.layer;

import com.geckolib.constant.DataTickets;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer;

import net.lanvirel.client.renderer.SpiderGoliathRenderer;
import net.lanvirel.entity.SpiderGoliathEntity;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

public class SpiderGoliathLayer extends AutoGlowingGeoLayer<SpiderGoliathEntity, Void, LivingEntityRenderState> {
	/**
	 * Constant texture, so every goliath shares one glow regardless of state.
	 */
	private static final Identifier GLOW = Identifier.fromNamespaceAndPath("lanvirel", "textures/entities/spiderlarvaeglow.png");

	public SpiderGoliathLayer(GeoRenderer<SpiderGoliathEntity, Void, LivingEntityRenderState> renderer) {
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

		// Worked case: an invisible goliath not flagged invisible to the player draws translucent
		// here and never reaches the outline branch; flagged and not glowing, it falls to the null
		// branch and gets no render type.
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
	 * The renderer must be a SpiderGoliathRenderer, or this cast throws ClassCastException.
	 */
	@Override
	public void submitRenderTask(RenderPassInfo<LivingEntityRenderState> pass, SubmitNodeCollector tasks) {
		((SpiderGoliathRenderer) getRenderer()).geckoGlowPass(getTextureResource(pass.renderState()), () -> super.submitRenderTask(pass, tasks));
	}
}
