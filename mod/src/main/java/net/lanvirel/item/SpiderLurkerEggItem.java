/*
 * Puts its entity type into the properties and inherits all of its behaviour from SpawnEggItem.
 */
package net.lanvirel.item;

import net.lanvirel.init.LanvirelModEntities;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.SpawnEggItem;

/**
 * Spawn egg for LanvirelModEntities.SPIDER_LURKER. The entity type is looked up when the item is built
 * during registration, not when this class loads.
 */
public class SpiderLurkerEggItem extends SpawnEggItem {
	public SpiderLurkerEggItem(Item.Properties properties) {
		// get() is evaluated at construction, so entity registration has to come first.
		super(properties.spawnEgg((EntityType) LanvirelModEntities.SPIDER_LURKER.get()));
	}
}
