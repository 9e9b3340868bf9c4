/*
 * Registers fifteen entity model layers on the client, each pairing a model class's LAYER_LOCATION
 * with its createBodyLayer method as a factory. The factory is only passed as a reference here,
 * and the layer geometry is built when the client bakes its entity models. Renderers then fetch
 * the baked part by that same LAYER_LOCATION, so every new model class needs its own line in this
 * list.
 */
package net.lanvirel.init;

import net.lanvirel.client.model.ModelSpiderMothEntity;
import net.lanvirel.client.model.Modelbar_Converted;
import net.lanvirel.client.model.Modelchitin;
import net.lanvirel.client.model.Modelchitinstrong;
import net.lanvirel.client.model.Modelchitinweak;
import net.lanvirel.client.model.Modeleternal;
import net.lanvirel.client.model.Modelgenesis_shot;
import net.lanvirel.client.model.Modelimmortal;
import net.lanvirel.client.model.Modelinfernal;
import net.lanvirel.client.model.Modeljuggernaut;
import net.lanvirel.client.model.Modelspacetime;
import net.lanvirel.client.model.Modelspectral;
import net.lanvirel.client.model.Modelsphere_spiky;
import net.lanvirel.client.model.Modelumbral;
import net.lanvirel.client.model.Modelvitality;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.ModelLayerRegistry;

/**
 * Client-only, because model layers and their registry exist only on the physical client.
 */
@Environment(EnvType.CLIENT)
public class LanvirelModModels {
	/**
	 * Must run during client initialization, before entity models are baked. The order of the
	 * lines below does not matter, since each entry is keyed by its own location.
	 */
	public static void clientLoad() {
		ModelLayerRegistry.registerModelLayer(ModelSpiderMothEntity.LAYER_LOCATION, ModelSpiderMothEntity::createBodyLayer);
		ModelLayerRegistry.registerModelLayer(Modelumbral.LAYER_LOCATION, Modelumbral::createBodyLayer);
		ModelLayerRegistry.registerModelLayer(Modelgenesis_shot.LAYER_LOCATION, Modelgenesis_shot::createBodyLayer);
		ModelLayerRegistry.registerModelLayer(Modeljuggernaut.LAYER_LOCATION, Modeljuggernaut::createBodyLayer);
		// Class names are used exactly as they stand, including the mixed casing and the
		// _Converted suffix. Only LAYER_LOCATION ties a class to the renderer that draws it.
		ModelLayerRegistry.registerModelLayer(Modelbar_Converted.LAYER_LOCATION, Modelbar_Converted::createBodyLayer);
		ModelLayerRegistry.registerModelLayer(Modelvitality.LAYER_LOCATION, Modelvitality::createBodyLayer);
		ModelLayerRegistry.registerModelLayer(Modelinfernal.LAYER_LOCATION, Modelinfernal::createBodyLayer);
		ModelLayerRegistry.registerModelLayer(Modelsphere_spiky.LAYER_LOCATION, Modelsphere_spiky::createBodyLayer);
		ModelLayerRegistry.registerModelLayer(Modelspectral.LAYER_LOCATION, Modelspectral::createBodyLayer);
		ModelLayerRegistry.registerModelLayer(Modelchitin.LAYER_LOCATION, Modelchitin::createBodyLayer);
		ModelLayerRegistry.registerModelLayer(Modelchitinweak.LAYER_LOCATION, Modelchitinweak::createBodyLayer);
		ModelLayerRegistry.registerModelLayer(Modelchitinstrong.LAYER_LOCATION, Modelchitinstrong::createBodyLayer);
		ModelLayerRegistry.registerModelLayer(Modelimmortal.LAYER_LOCATION, Modelimmortal::createBodyLayer);
		ModelLayerRegistry.registerModelLayer(Modeleternal.LAYER_LOCATION, Modeleternal::createBodyLayer);
		ModelLayerRegistry.registerModelLayer(Modelspacetime.LAYER_LOCATION, Modelspacetime::createBodyLayer);
	}
}
