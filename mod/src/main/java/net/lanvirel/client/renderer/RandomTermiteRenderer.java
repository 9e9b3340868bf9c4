/*
 * Gives RandomTermiteEntity a client renderer. The constructor bakes the vanilla slime layer,
 * createRenderState gives MobRenderer a plain LivingEntityRenderState, and getTextureLocation
 * returns the same identifier for every state.
 */
package net.lanvirel.client.renderer;

import net.lanvirel.entity.RandomTermiteEntity;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.monster.slime.SlimeModel;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.resources.Identifier;

/**
 * Same invisible setup as RandomLanviRelRenderer: slime model, invisible texture, no shadow.
 */
public class RandomTermiteRenderer extends MobRenderer<RandomTermiteEntity, LivingEntityRenderState, SlimeModel> {
	/**
	 * Parsed once for each renderer instance and returned unchanged, whatever the entity's state.
	 */
	private final Identifier entityTexture = Identifier.parse("lanvirel:textures/entities/invisible.png");

	public RandomTermiteRenderer(EntityRendererProvider.Context context) {
		super(context, new SlimeModel(context.bakeLayer(ModelLayers.SLIME)), 0F);
	}

	@Override
	public LivingEntityRenderState createRenderState() {
		return new LivingEntityRenderState();
	}

	@Override
	public void extractRenderState(RandomTermiteEntity entity, LivingEntityRenderState state, float partialTicks) {
		super.extractRenderState(entity, state, partialTicks);
	}

	@Override
	public Identifier getTextureLocation(LivingEntityRenderState state) {
		return entityTexture;
	}
}
