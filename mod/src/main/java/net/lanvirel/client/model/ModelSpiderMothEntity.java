/*
 * Provides an empty entity model together with its layer. createBodyLayer builds a mesh with no
 * child parts on a 64 by 64 texture, and the constructor takes the root that is later baked from
 * LAYER_LOCATION.
 */
package net.lanvirel.client.model;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.resources.Identifier;

/**
 * Java entity model that the sphere animation renderers draw with the invisible texture. Its layer
 * holds the root part alone, as nothing drawn with it is seen.
 */
public class ModelSpiderMothEntity extends EntityModel<LivingEntityRenderState> {
	/**
	 * The layer definition from createBodyLayer must be registered under this key, so that baking
	 * it yields the root passed to the constructor.
	 */
	public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(Identifier.fromNamespaceAndPath("lanvirel", "model_spider_moth_entity"), "main");

	public ModelSpiderMothEntity(ModelPart root) {
		super(root);
	}

	public static LayerDefinition createBodyLayer() {
		return LayerDefinition.create(new MeshDefinition(), 64, 64);
	}
}
