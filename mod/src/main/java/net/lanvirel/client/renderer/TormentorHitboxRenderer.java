/*
 * Draws the tormentor hitbox entity with the vanilla slime model, no shadow, and one fixed texture
 * for every state.
 */
package net.lanvirel.client.renderer;

import net.lanvirel.entity.TormentorHitboxEntity;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.monster.slime.SlimeModel;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.resources.Identifier;

public class TormentorHitboxRenderer extends MobRenderer<TormentorHitboxEntity, LivingEntityRenderState, SlimeModel> {
    private final Identifier entityTexture;

    public TormentorHitboxRenderer(EntityRendererProvider.Context context) {
        // The zero passed to the parent gives this renderer no shadow.
        super(context, new SlimeModel(context.bakeLayer(ModelLayers.SLIME)), 0f);
        // Parsed once at construction and reused each frame.
        this.entityTexture = Identifier.parse("lanvirel:textures/entities/invisible.png");
    }

    @Override
    public LivingEntityRenderState createRenderState() {
        // No custom fields are needed, so the base living-entity state is used.
        return new LivingEntityRenderState();
    }

    @Override
    public void extractRenderState(TormentorHitboxEntity entity, LivingEntityRenderState state, float partialTicks) {
        // Pure delegation; no entity-specific data is copied.
        super.extractRenderState(entity, state, partialTicks);
    }

    @Override
    public Identifier getTextureLocation(LivingEntityRenderState state) {
        // Returned unchanged regardless of the state.
        return entityTexture;
    }
}
