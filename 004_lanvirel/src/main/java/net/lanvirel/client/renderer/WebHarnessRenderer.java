/*
 * Draws the harness entity with the vanilla cod model, baked from the cod model layer, and no
 * shadow. Every instance is shrunk to half size on each axis and uses the same fixed texture.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.lanvirel.entity.WebHarnessEntity;
import net.minecraft.client.model.CodModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public class WebHarnessRenderer extends MobRenderer<WebHarnessEntity, CodModel<WebHarnessEntity>> {
   private final ResourceLocation entityTexture = new ResourceLocation("lanvirel:textures/entities/invisible.png");

   public WebHarnessRenderer(EntityRendererProvider.Context context) {
      // The final argument is the shadow radius, and zero means no shadow is drawn.
      super(context, new CodModel<>(context.bakeLayer(ModelLayers.COD)), 0);
   }

   @Override
   protected void scale(WebHarnessEntity entity, PoseStack poseStack, float f) {
      poseStack.scale(0.5f, 0.5f, 0.5f);
   }

   @Override
   public ResourceLocation getTextureLocation(WebHarnessEntity entity) {
      return entityTexture;
   }
}
