/*
 * Spawn egg item whose only logic ties it to one mod entity type.
 */
package net.lanvirel.item;

import net.lanvirel.init.LanvirelModEntities;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.SpawnEggItem;

/**
 * Spawn egg for LanvirelModEntities.VENUS_FLYTRAP. The entity type is looked up when the item is built
 * during registration, not when this class loads.
 */
public class VenusFlytrapEggItem extends SpawnEggItem {
	public VenusFlytrapEggItem(Item.Properties properties) {
		// The entity type must already be registered when this runs, because get reads the
		// holder's registered value.
		super(properties.spawnEgg((EntityType) LanvirelModEntities.VENUS_FLYTRAP.get()));
	}
}
