/*
 * Draws the warp staff direction entity with the vanilla slime model, no shadow, and one fixed
 * texture for every state.
 */
package net.lanvirel.client.renderer;

import net.lanvirel.entity.WarpStaffDirectionEntity;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.monster.slime.SlimeModel;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.resources.Identifier;

public class WarpStaffDirectionRenderer extends MobRenderer<WarpStaffDirectionEntity, LivingEntityRenderState, SlimeModel> {
    private final Identifier entityTexture;

    public WarpStaffDirectionRenderer(EntityRendererProvider.Context context) {
        // A zero shadow radius is passed to MobRenderer, so no shadow is cast.
        super(context, new SlimeModel(context.bakeLayer(ModelLayers.SLIME)), 0f);
        // The identifier is built once and shared by every frame.
        this.entityTexture = Identifier.parse("lanvirel:textures/entities/invisible.png");
    }

    @Override
    public LivingEntityRenderState createRenderState() {
        // The base state type suffices since no extra data is extracted.
        return new LivingEntityRenderState();
    }

    @Override
    public void extractRenderState(WarpStaffDirectionEntity entity, LivingEntityRenderState state, float partialTicks) {
        // Adds nothing beyond the parent's extraction.
        super.extractRenderState(entity, state, partialTicks);
    }

    @Override
    public Identifier getTextureLocation(LivingEntityRenderState state) {
        // Every state maps to the one stored texture.
        return entityTexture;
    }
}
