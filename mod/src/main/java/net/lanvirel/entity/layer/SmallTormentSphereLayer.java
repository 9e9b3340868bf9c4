/*
 * Draws a full-bright glow texture over the small torment sphere model as a GeckoLib auto-glowing
 * layer. The render type follows the entity's invisibility and glowing flags. Submission runs
 * inside the sphere renderer's glow pass, which gets the texture and a callback to the normal
 * layer submission.
 */
package net.lanvirel.entity.layer;

import com.geckolib.constant.DataTickets;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer;

import net.lanvirel.client.renderer.SmallTormentSphereRenderer;
import net.lanvirel.entity.SmallTormentSphereEntity;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

public class SmallTormentSphereLayer extends AutoGlowingGeoLayer<SmallTormentSphereEntity, Void, LivingEntityRenderState> {
	private static final Identifier GLOW = Identifier.fromNamespaceAndPath("lanvirel", "textures/entities/minisphereglow.png");

	public SmallTormentSphereLayer(GeoRenderer<SmallTormentSphereEntity, Void, LivingEntityRenderState> renderer) {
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

		// Checked in order: an invisible entity not flagged invisible to the player renders
		// translucent; flagged and glowing, it gets only an outline; flagged and not glowing, it
		// gets no render type; a visible entity gets a z-offset cutout, outlined when glowing.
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
	 * The cast means this layer works only on a SmallTormentSphereRenderer; attaching it to
	 * another renderer makes this call throw ClassCastException.
	 */
	@Override
	public void submitRenderTask(RenderPassInfo<LivingEntityRenderState> pass, SubmitNodeCollector tasks) {
		((SmallTormentSphereRenderer) getRenderer()).geckoGlowPass(getTextureResource(pass.renderState()), () -> super.submitRenderTask(pass, tasks));
	}
}
