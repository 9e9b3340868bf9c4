/*
 * Points GeckoLib at the animation, geometry and texture used to render SmallEnemySpiderEntity,
 * all in the lanvirel namespace.
 */
package net.lanvirel.entity.model;

import net.lanvirel.entity.SmallEnemySpiderEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class SmallEnemySpiderModel extends GeoModel<SmallEnemySpiderEntity> {
	@Override
	public ResourceLocation getAnimationResource(SmallEnemySpiderEntity entity) {
		return new ResourceLocation("lanvirel", "animations/giantenemyspider.animation.json");
	}

	@Override
	public ResourceLocation getModelResource(SmallEnemySpiderEntity entity) {
		return new ResourceLocation("lanvirel", "geo/giantenemyspider.geo.json");
	}

	@Override
	public ResourceLocation getTextureResource(SmallEnemySpiderEntity entity) {
		// The texture is picked per entity from getTexture(), so two spiders can render different
		// files under textures/entities/.
		return new ResourceLocation("lanvirel", "textures/entities/" + entity.getTexture() + ".png");
	}

}
