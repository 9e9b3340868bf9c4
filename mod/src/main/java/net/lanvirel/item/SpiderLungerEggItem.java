/*
 * Adds its entity type to the properties and leaves placing the mob to SpawnEggItem.
 */
package net.lanvirel.item;

import net.lanvirel.init.LanvirelModEntities;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.SpawnEggItem;

/**
 * Spawn egg for LanvirelModEntities.SPIDER_LUNGER. The entity type is looked up when the item is built
 * during registration, not when this class loads.
 */
public class SpiderLungerEggItem extends SpawnEggItem {
	public SpiderLungerEggItem(Item.Properties properties) {
		// get() must resolve here, which requires the entity types to be registered earlier.
		super(properties.spawnEgg((EntityType) LanvirelModEntities.SPIDER_LUNGER.get()));
	}
}
