/*
 * A spawn egg whose target entity comes from a registered entity type. The type is set through the
 * properties' spawnEgg setting, not passed to the SpawnEggItem constructor directly.
 */
package net.lanvirel.item;

import net.lanvirel.init.LanvirelModEntities;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.SpawnEggItem;

/**
 * Spawn egg for LanvirelModEntities.DRACONIC_VOIDLASHER. The entity type is looked up when the item is built
 * during registration, not when this class loads.
 */
public class DraconicVoidlasherEggItem extends SpawnEggItem {
	public DraconicVoidlasherEggItem(Item.Properties properties) {
		// The get() call needs the entity holder to be bound already.
		super(properties.spawnEgg((EntityType) LanvirelModEntities.DRACONIC_VOIDLASHER.get()));
	}
}
