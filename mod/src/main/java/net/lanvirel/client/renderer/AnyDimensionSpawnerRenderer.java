/*
 * Renders the spawner entity through a slime model with no shadow and a single texture path,
 * textures/entities/invisible.png, whatever the entity's state.
 */
package net.lanvirel.client.renderer;

import net.lanvirel.entity.AnyDimensionSpawnerEntity;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.monster.slime.SlimeModel;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.resources.Identifier;

public class AnyDimensionSpawnerRenderer extends MobRenderer<AnyDimensionSpawnerEntity, LivingEntityRenderState, SlimeModel> {
    private final Identifier entityTexture = Identifier.parse("lanvirel:textures/entities/invisible.png");

    public AnyDimensionSpawnerRenderer(EntityRendererProvider.Context context) {
		// The third argument is the shadow radius, zero here.
		super(context, new SlimeModel(context.bakeLayer(ModelLayers.SLIME)), (float) 0);
    }

	@Override
	public LivingEntityRenderState createRenderState() {
		return new LivingEntityRenderState();
	}

	@Override
	public void extractRenderState(AnyDimensionSpawnerEntity entity, LivingEntityRenderState state, float partialTicks) {
		super.extractRenderState(entity, state, partialTicks);
	}

	@Override
	public Identifier getTextureLocation(LivingEntityRenderState state) {
	    return entityTexture;
	}
}
