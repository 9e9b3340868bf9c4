/*
 * Draws the web harness entity as a vanilla cod model with one fixed texture, at half size and
 * with no shadow.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.lanvirel.entity.WebHarnessEntity;
import net.minecraft.client.model.animal.fish.CodModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.resources.Identifier;

public class WebHarnessRenderer extends MobRenderer<WebHarnessEntity, LivingEntityRenderState, CodModel> {
	/**
	 * The same texture is returned for every render state.
	 */
	private final Identifier entityTexture = Identifier.parse("lanvirel:textures/entities/invisible.png");

	public WebHarnessRenderer(EntityRendererProvider.Context context) {
		// A zero shadow radius means no shadow is drawn.
		super(context, new CodModel(context.bakeLayer(ModelLayers.COD)), 0);
	}

	@Override
	public LivingEntityRenderState createRenderState() {
		return new LivingEntityRenderState();
	}

	@Override
	public void extractRenderState(WebHarnessEntity entity, LivingEntityRenderState state, float partialTicks) {
		// Adds nothing to the base extraction, so the state holds only the plain living fields.
		super.extractRenderState(entity, state, partialTicks);
	}

	@Override
	public Identifier getTextureLocation(LivingEntityRenderState state) {
		return entityTexture;
	}

	@Override
	protected void scale(LivingEntityRenderState state, PoseStack poseStack) {
		// Halves the model on all three axes, multiplied into the current pose.
		poseStack.scale(0.5f, 0.5f, 0.5f);
	}
}
