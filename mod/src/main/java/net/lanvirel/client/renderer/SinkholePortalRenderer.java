/*
 * Renders the sinkhole portal entity through the vanilla slime model with no shadow, using a
 * texture named invisible.png for every state. Extraction adds nothing beyond the parent's
 * LivingEntityRenderState fields.
 */
package net.lanvirel.client.renderer;

import net.lanvirel.entity.SinkholePortalEntity;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.monster.slime.SlimeModel;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.resources.Identifier;

public class SinkholePortalRenderer extends MobRenderer<SinkholePortalEntity, LivingEntityRenderState, SlimeModel> {
	private final Identifier entityTexture = Identifier.parse("lanvirel:textures/entities/invisible.png");

	public SinkholePortalRenderer(EntityRendererProvider.Context context) {
		// A zero shadow radius means no shadow is drawn under the entity.
		super(context, new SlimeModel(context.bakeLayer(ModelLayers.SLIME)), 0f);
	}

	@Override
	public LivingEntityRenderState createRenderState() {
		return new LivingEntityRenderState();
	}

	@Override
	public void extractRenderState(SinkholePortalEntity entity, LivingEntityRenderState state, float partialTicks) {
		super.extractRenderState(entity, state, partialTicks);
	}

	public Identifier getTextureLocation(LivingEntityRenderState state) {
		// The same texture is returned regardless of the render state.
		return entityTexture;
	}
}
