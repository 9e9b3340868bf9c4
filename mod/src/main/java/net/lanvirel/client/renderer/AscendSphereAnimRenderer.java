/*
 * Renders the ascend sphere animation entity with the spider moth model, no shadow, and the single
 * texture path textures/entities/invisible.png.
 */
package net.lanvirel.client.renderer;

import net.lanvirel.client.model.ModelSpiderMothEntity;
import net.lanvirel.entity.AscendSphereAnimEntity;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.resources.Identifier;

public class AscendSphereAnimRenderer extends MobRenderer<AscendSphereAnimEntity, LivingEntityRenderState, ModelSpiderMothEntity> {
    private final Identifier entityTexture = Identifier.parse("lanvirel:textures/entities/invisible.png");

    public AscendSphereAnimRenderer(EntityRendererProvider.Context context) {
		// The model is baked from ModelSpiderMothEntity's own layer; the third argument is a zero
		// shadow radius.
		super(context, new ModelSpiderMothEntity(context.bakeLayer(ModelSpiderMothEntity.LAYER_LOCATION)), (float) 0);
    }

	@Override
	public LivingEntityRenderState createRenderState() {
		return new LivingEntityRenderState();
	}

	@Override
	public void extractRenderState(AscendSphereAnimEntity entity, LivingEntityRenderState state, float partialTicks) {
		super.extractRenderState(entity, state, partialTicks);
	}

	@Override
	public Identifier getTextureLocation(LivingEntityRenderState state) {
	    return entityTexture;
	}
}
