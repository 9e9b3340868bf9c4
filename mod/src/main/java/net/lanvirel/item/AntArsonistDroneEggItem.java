/*
 * Attaches the entity type to the item properties through spawnEgg before handing them to the base
 * constructor.
 */
package net.lanvirel.item;

import net.lanvirel.init.LanvirelModEntities;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.SpawnEggItem;

/**
 * Spawn egg for LanvirelModEntities.ANT_ARSONIST_DRONE. The entity type is looked up when the item is built
 * during registration, not when this class loads.
 */
public class AntArsonistDroneEggItem extends SpawnEggItem {
	public AntArsonistDroneEggItem(Item.Properties properties) {
		// The raw EntityType cast lets whatever get() returns be passed to spawnEgg without naming
		// its generic type.
		super(properties.spawnEgg((EntityType) LanvirelModEntities.ANT_ARSONIST_DRONE.get()));
	}
}
