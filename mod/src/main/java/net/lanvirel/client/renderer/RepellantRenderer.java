/*
 * Draws the repellant entity with the vanilla slime model, no shadow, one fixed texture and a
 * uniform scale of one tenth. The render state is a plain LivingEntityRenderState with nothing
 * added, so extraction only runs the parent logic.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.lanvirel.entity.RepellantEntity;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.monster.slime.SlimeModel;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.resources.Identifier;

public class RepellantRenderer extends MobRenderer<RepellantEntity, LivingEntityRenderState, SlimeModel> {
	private final Identifier entityTexture = Identifier.parse("lanvirel:textures/entities/scorpioidglow.png");

	public RepellantRenderer(EntityRendererProvider.Context context) {
		// The third constructor argument is the shadow radius; zero means no shadow is drawn.
		super(context, new SlimeModel(context.bakeLayer(ModelLayers.SLIME)), 0f);
	}

	@Override
	public LivingEntityRenderState createRenderState() {
		return new LivingEntityRenderState();
	}

	@Override
	public void extractRenderState(RepellantEntity entity, LivingEntityRenderState state, float partialTicks) {
		super.extractRenderState(entity, state, partialTicks);
	}

	public Identifier getTextureLocation(LivingEntityRenderState state) {
		// The same texture is returned for every render state.
		return entityTexture;
	}

	protected void scale(LivingEntityRenderState state, PoseStack poseStack) {
		// Shrinks all three axes to 0.1, so the slime model appears at a tenth of its normal size.
		poseStack.scale(0.1f, 0.1f, 0.1f);
	}
}
