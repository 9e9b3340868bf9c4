/*
 * Renders the crawling random entity with the vanilla slime model, no shadow and one fixed
 * texture, passing the base living render state through unchanged.
 */
package net.lanvirel.client.renderer;

import net.lanvirel.entity.CrawlingRandomEntity;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.monster.slime.SlimeModel;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.resources.Identifier;

public class CrawlingRandomRenderer extends MobRenderer<CrawlingRandomEntity, LivingEntityRenderState, SlimeModel> {
	private final Identifier entityTexture = Identifier.parse("lanvirel:textures/entities/invisible.png");

	public CrawlingRandomRenderer(EntityRendererProvider.Context context) {
		// The model is baked from the vanilla slime layer, and the third argument is the shadow
		// radius, so 0.0f casts no shadow.
		super(context, new SlimeModel(context.bakeLayer(ModelLayers.SLIME)), 0.0f);
	}

	@Override
	public LivingEntityRenderState createRenderState() {
		return new LivingEntityRenderState();
	}

	/**
	 * This override only delegates, so the state carries just the fields the living base class
	 * fills.
	 */
	@Override
	public void extractRenderState(CrawlingRandomEntity entity, LivingEntityRenderState state, float partialTicks) {
		super.extractRenderState(entity, state, partialTicks);
	}

	@Override
	public Identifier getTextureLocation(LivingEntityRenderState state) {
		// The same texture is returned for every state, whatever the entity is doing.
		return entityTexture;
	}
}
