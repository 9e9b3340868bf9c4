/*
 * Renders the sphere anim entity with the spider moth model baked from that model's own layer, no
 * shadow, and a texture named invisible.png for every state. The render state is the plain
 * living-entity one, filled only by the parent extraction.
 */
package net.lanvirel.client.renderer;

import net.lanvirel.client.model.ModelSpiderMothEntity;
import net.lanvirel.entity.SphereAnimEntity;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.resources.Identifier;

public class SphereAnimRenderer extends MobRenderer<SphereAnimEntity, LivingEntityRenderState, ModelSpiderMothEntity> {
	private final Identifier entityTexture = Identifier.parse("lanvirel:textures/entities/invisible.png");

	public SphereAnimRenderer(EntityRendererProvider.Context context) {
		// The model is baked from the layer location declared on ModelSpiderMothEntity, and the
		// shadow radius is zero.
		super(context, new ModelSpiderMothEntity(context.bakeLayer(ModelSpiderMothEntity.LAYER_LOCATION)), 0f);
	}

	@Override
	public LivingEntityRenderState createRenderState() {
		return new LivingEntityRenderState();
	}

	@Override
	public void extractRenderState(SphereAnimEntity entity, LivingEntityRenderState state, float partialTicks) {
		super.extractRenderState(entity, state, partialTicks);
	}

	public Identifier getTextureLocation(LivingEntityRenderState state) {
		return entityTexture;
	}
}
