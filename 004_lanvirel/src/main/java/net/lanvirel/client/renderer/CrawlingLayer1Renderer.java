/*
 * Draws the crawling layer entity with the vanilla slime model, baked from the slime model layer,
 * with no shadow and one fixed texture for every instance.
 */
package net.lanvirel.client.renderer;

import net.lanvirel.entity.CrawlingLayer1Entity;
import net.minecraft.client.model.SlimeModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public class CrawlingLayer1Renderer extends MobRenderer<CrawlingLayer1Entity, SlimeModel<CrawlingLayer1Entity>> {

    public CrawlingLayer1Renderer(EntityRendererProvider.Context context) {
        // A shadow radius of 0 draws no shadow under the mob.
        super(context, new SlimeModel(context.bakeLayer(ModelLayers.SLIME)), 0);
    }

    @Override
    public ResourceLocation getTextureLocation(CrawlingLayer1Entity entity) {
        return new ResourceLocation("lanvirel:textures/entities/invisible.png");
    }

}
