/*
 * A spawn egg whose target entity comes from a registered entity type. The type is set through the
 * properties' spawnEgg setting, not passed to the SpawnEggItem constructor.
 */
package net.lanvirel.item;

import net.lanvirel.init.LanvirelModEntities;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.SpawnEggItem;

/**
 * Spawn egg for LanvirelModEntities.HORNET_HARBINGER_GIANT. The entity type is looked up when the item is built
 * during registration, not when this class loads.
 */
public class HornetHarbingerGiantEggItem extends SpawnEggItem {
	public HornetHarbingerGiantEggItem(Item.Properties properties) {
		// The get() call needs the entity holder to be bound already.
		super(properties.spawnEgg((EntityType) LanvirelModEntities.HORNET_HARBINGER_GIANT.get()));
	}
}
