/*
 * Draws the diabolos glow texture over the decimator clone at full brightness using Geckolib's
 * glowing layer. Unlike the main decimator layer, the texture is a fixed constant and no
 * visibility ticket gates the pass. getRenderType picks a type from invisibility and glowing.
 * submitRenderTask passes the parent's submission to the owning renderer's geckoGlowPass.
 */
package net.lanvirel.entity.layer;

import com.geckolib.constant.DataTickets;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer;

import net.lanvirel.client.renderer.DiabolosDecimatorCloneRenderer;
import net.lanvirel.entity.DiabolosDecimatorCloneEntity;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

public class DiabolosDecimatorCloneLayer extends AutoGlowingGeoLayer<DiabolosDecimatorCloneEntity, Void, LivingEntityRenderState> {
	private static final Identifier GLOW = Identifier.fromNamespaceAndPath("lanvirel", "textures/entities/diabolos_glow.png");

	public DiabolosDecimatorCloneLayer(GeoRenderer<DiabolosDecimatorCloneEntity, Void, LivingEntityRenderState> renderer) {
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
		// The translucent branch wins over outline for a glowing clone that players can still see.
		if (state.isInvisible && !state.getOrDefaultGeckolibData(DataTickets.INVISIBLE_TO_PLAYER, false))
			return RenderTypes.entityTranslucentCullItemTarget(texture);
		if (state.appearsGlowing() && state.isInvisible)
			return RenderTypes.outline(texture);
		if (state.isInvisible)
			return null;
		// This is reached only when the clone is visible: it uses cutout drawing with
		// appearsGlowing as the flag argument.
		return RenderTypes.entityCutoutZOffset(texture, state.appearsGlowing());
	}

	/**
	 * The owner must be a DiabolosDecimatorCloneRenderer for the cast.
	 */
	@Override
	public void submitRenderTask(RenderPassInfo<LivingEntityRenderState> pass, SubmitNodeCollector tasks) {
		((DiabolosDecimatorCloneRenderer) this.getRenderer()).geckoGlowPass(getTextureResource(pass.renderState()), () -> super.submitRenderTask(pass, tasks));
	}
}
