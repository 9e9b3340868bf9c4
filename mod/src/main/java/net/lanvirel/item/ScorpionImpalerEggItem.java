/*
 * Binds its entity type into the properties; SpawnEggItem handles placing the mob.
 */
package net.lanvirel.item;

import net.lanvirel.init.LanvirelModEntities;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.SpawnEggItem;

/**
 * Spawn egg for LanvirelModEntities.SCORPION_IMPALER. The entity type is looked up when the item is built
 * during registration, not when this class loads.
 */
public class ScorpionImpalerEggItem extends SpawnEggItem {
	public ScorpionImpalerEggItem(Item.Properties properties) {
		// get() has to succeed here, so the entity types must be registered before this item is
		// built.
		super(properties.spawnEgg((EntityType) LanvirelModEntities.SCORPION_IMPALER.get()));
	}
}
