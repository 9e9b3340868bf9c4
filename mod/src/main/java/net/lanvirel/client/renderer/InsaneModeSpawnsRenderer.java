/*
 * Renders the entity with the vanilla slime model baked from the SLIME layer, without a shadow and
 * with one fixed texture, using a plain living-entity render state.
 */
package net.lanvirel.client.renderer;

import net.lanvirel.entity.InsaneModeSpawnsEntity;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.monster.slime.SlimeModel;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.resources.Identifier;

public class InsaneModeSpawnsRenderer extends MobRenderer<InsaneModeSpawnsEntity, LivingEntityRenderState, SlimeModel> {
	private final Identifier entityTexture = Identifier.parse("lanvirel:textures/entities/invisible.png");

	public InsaneModeSpawnsRenderer(EntityRendererProvider.Context context) {
		// A shadow radius of 0 means no shadow is drawn.
		super(context, new SlimeModel(context.bakeLayer(ModelLayers.SLIME)), 0);
	}

	@Override
	public LivingEntityRenderState createRenderState() {
		return new LivingEntityRenderState();
	}

	@Override
	public void extractRenderState(InsaneModeSpawnsEntity entity, LivingEntityRenderState state, float partialTicks) {
		super.extractRenderState(entity, state, partialTicks);
	}

	/**
	 * Returns the same texture for every state.
	 */
	public Identifier getTextureLocation(LivingEntityRenderState state) {
		return this.entityTexture;
	}
}
