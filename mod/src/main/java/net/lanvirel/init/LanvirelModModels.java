/*
 * Client-only subscriber that gives the spider moth model's layer location and its body-layer
 * factory to the layer-definition event.
 */
package net.lanvirel.init;

import net.lanvirel.client.model.ModelSpiderMothEntity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * Registers the layer definitions of the Java entity models, so the renderers can bake them.
 */
@EventBusSubscriber(Dist.CLIENT)
public class LanvirelModModels {
	/**
	 * Without this entry, baking the model for LAYER_LOCATION finds no definition and the renderer
	 * that needs it cannot be built.
	 */
	@SubscribeEvent
	public static void registerLayerDefinitions(EntityRenderersEvent.RegisterLayerDefinitions event) {
		event.registerLayerDefinition(ModelSpiderMothEntity.LAYER_LOCATION, ModelSpiderMothEntity::createBodyLayer);
	}
}
