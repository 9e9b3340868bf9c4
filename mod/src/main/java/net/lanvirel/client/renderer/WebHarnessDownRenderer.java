/*
 * Draws the web harness down entity with the vanilla cod model, no shadow, and one fixed texture.
 * The model is drawn at half size on every axis.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.lanvirel.entity.WebHarnessDownEntity;
import net.minecraft.client.model.animal.fish.CodModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.resources.Identifier;

public class WebHarnessDownRenderer extends MobRenderer<WebHarnessDownEntity, LivingEntityRenderState, CodModel> {
    private final Identifier entityTexture;

    public WebHarnessDownRenderer(EntityRendererProvider.Context context) {
        // The cod model is baked from the vanilla COD layer, and the zero argument turns off the
        // shadow.
        super(context, new CodModel(context.bakeLayer(ModelLayers.COD)), 0f);
        // Parsed once and returned for every frame.
        this.entityTexture = Identifier.parse("lanvirel:textures/entities/invisible.png");
    }

    @Override
    public LivingEntityRenderState createRenderState() {
        // The plain living-entity state is used because no custom fields are read.
        return new LivingEntityRenderState();
    }

    @Override
    public void extractRenderState(WebHarnessDownEntity entity, LivingEntityRenderState state, float partialTicks) {
        // Only the parent's standard fields are filled.
        super.extractRenderState(entity, state, partialTicks);
    }

    @Override
    public Identifier getTextureLocation(LivingEntityRenderState state) {
        // The texture does not vary with state.
        return entityTexture;
    }

    @Override
    protected void scale(LivingEntityRenderState state, PoseStack poseStack) {
        // Halves the model on all three axes, so a one-block-long model is drawn half a block
        // long.
        poseStack.scale(0.5f, 0.5f, 0.5f);
    }
}
