/*
 * Renders the dungeon trigger entity with the vanilla slime model, zero shadow radius and the base
 * living render state, using one texture for every frame.
 */
package net.lanvirel.client.renderer;

import net.lanvirel.entity.DungeonTriggerEntity;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.monster.slime.SlimeModel;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.resources.Identifier;

public class DungeonTriggerRenderer extends MobRenderer<DungeonTriggerEntity, LivingEntityRenderState, SlimeModel> {
    /**
     * Parsed once per renderer instance, and the path is used exactly as written.
     */
    private final Identifier entityTexture = Identifier.parse("lanvirel:textures/entities/invisible.png");
	public DungeonTriggerRenderer(EntityRendererProvider.Context context) {
		// The integer 0 widens to the float shadow radius, so no shadow is drawn.
		super(context, new SlimeModel(context.bakeLayer(ModelLayers.SLIME)), 0);
	}

    @Override
    public LivingEntityRenderState createRenderState() {
        return new LivingEntityRenderState();
    }

    /**
     * Pure delegation, so no data specific to the trigger entity reaches the state.
     */
    @Override
    public void extractRenderState(DungeonTriggerEntity entity, LivingEntityRenderState state, float partialTicks) {
        super.extractRenderState(entity, state, partialTicks);
    }

	@Override
	public Identifier getTextureLocation(LivingEntityRenderState state) {
		return entityTexture;
	}
}
