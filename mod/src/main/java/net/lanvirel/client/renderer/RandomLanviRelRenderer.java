/*
 * Renders RandomLanviRelEntity with the vanilla slime model baked from the provider context, a
 * shadow radius of 0, and the fixed texture lanvirel:textures/entities/invisible.png. It uses the
 * plain LivingEntityRenderState and adds no fields of its own.
 */
package net.lanvirel.client.renderer;

import net.lanvirel.entity.RandomLanviRelEntity;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.monster.slime.SlimeModel;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.resources.Identifier;

public class RandomLanviRelRenderer extends MobRenderer<RandomLanviRelEntity, LivingEntityRenderState, SlimeModel> {
	private final Identifier entityTexture = Identifier.parse("lanvirel:textures/entities/invisible.png");

	public RandomLanviRelRenderer(EntityRendererProvider.Context context) {
		super(context, new SlimeModel(context.bakeLayer(ModelLayers.SLIME)), 0F);
	}

	@Override
	public LivingEntityRenderState createRenderState() {
		return new LivingEntityRenderState();
	}

	@Override
	public void extractRenderState(RandomLanviRelEntity entity, LivingEntityRenderState state, float partialTicks) {
		super.extractRenderState(entity, state, partialTicks);
	}

	@Override
	public Identifier getTextureLocation(LivingEntityRenderState state) {
		return entityTexture;
	}
}
