/*
 * Draws the web harness down entity as a vanilla cod model with one fixed texture, shrunk to half
 * size and with a zero shadow radius. The Fabric client environment annotation restricts the class
 * to the client side.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.lanvirel.entity.WebHarnessDownEntity;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.model.animal.fish.CodModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.resources.Identifier;

@Environment(EnvType.CLIENT)
public class WebHarnessDownRenderer extends MobRenderer<WebHarnessDownEntity, LivingEntityRenderState, CodModel> {
	/**
	 * Every render state gets this same texture, whatever the entity is doing.
	 */
	private final Identifier entityTexture = Identifier.parse("lanvirel:textures/entities/invisible.png");

	public WebHarnessDownRenderer(EntityRendererProvider.Context context) {
		// The last argument is the shadow radius, so no shadow is cast.
		super(context, new CodModel(context.bakeLayer(ModelLayers.COD)), 0);
	}

	@Override
	public LivingEntityRenderState createRenderState() {
		// A plain living state; nothing beyond the base fields is extracted.
		return new LivingEntityRenderState();
	}

	@Override
	public void extractRenderState(WebHarnessDownEntity entity, LivingEntityRenderState state, float partialTicks) {
		super.extractRenderState(entity, state, partialTicks);
	}

	@Override
	public Identifier getTextureLocation(LivingEntityRenderState state) {
		return entityTexture;
	}

	@Override
	protected void scale(LivingEntityRenderState state, PoseStack poseStack) {
		// Uniform half scale on all three axes, multiplied into the current pose.
		poseStack.scale(0.5f, 0.5f, 0.5f);
	}
}
