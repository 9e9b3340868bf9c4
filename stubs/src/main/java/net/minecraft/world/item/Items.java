// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.world.item;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class Items {
	public static final Item AIR = item("air");
	public static final Item ARROW = item("arrow");
	public static final Item FERMENTED_SPIDER_EYE = item("fermented_spider_eye");
	/**
	 * Unlike the game's elytra, no glider, equippable or repair component.
	 */
	public static final Item ELYTRA = new Item(new Item.Properties().durability(432).rarity(Rarity.EPIC).setId(key("elytra")));

	private static ResourceKey<Item> key(String name) {
		return ResourceKey.create(Registries.ITEM, Identifier.withDefaultNamespace(name));
	}

	private static Item item(String name) {
		return new Item(new Item.Properties().setId(key(name)));
	}
}
