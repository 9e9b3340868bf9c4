/*
 * Renders the display entity through a slime model with no shadow, always using the texture path
 * textures/entities/invisible.png regardless of the entity's state.
 */
package net.lanvirel.client.renderer;

import net.lanvirel.entity.LanvirelDisplayEntityEntity;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.monster.slime.SlimeModel;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.resources.Identifier;

public class LanvirelDisplayEntityRenderer extends MobRenderer<LanvirelDisplayEntityEntity, LivingEntityRenderState, SlimeModel> {
    private final Identifier entityTexture = Identifier.parse("lanvirel:textures/entities/invisible.png");

    public LanvirelDisplayEntityRenderer(EntityRendererProvider.Context context) {
		// The third argument is the shadow radius, zero here, so no shadow is drawn.
		super(context, new SlimeModel(context.bakeLayer(ModelLayers.SLIME)), (float) 0);
    }

	@Override
	public LivingEntityRenderState createRenderState() {
		return new LivingEntityRenderState();
	}

	@Override
	public void extractRenderState(LanvirelDisplayEntityEntity entity, LivingEntityRenderState state, float partialTicks) {
		super.extractRenderState(entity, state, partialTicks);
	}

	@Override
	public Identifier getTextureLocation(LivingEntityRenderState state) {
	    return entityTexture;
	}
}
