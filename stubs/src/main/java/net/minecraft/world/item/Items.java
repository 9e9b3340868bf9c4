// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.world.item;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public class Items {
	public static final Item AIR = item("air");
	public static final Item ARROW = item("arrow");
	public static final Item STRING = item("string");
	public static final Item FERMENTED_SPIDER_EYE = item("fermented_spider_eye");
	public static final Item DANDELION = blockItem(Blocks.DANDELION, "dandelion");
	public static final Item POPPY = blockItem(Blocks.POPPY, "poppy");
	public static final Item BLUE_ORCHID = blockItem(Blocks.BLUE_ORCHID, "blue_orchid");
	public static final Item ALLIUM = blockItem(Blocks.ALLIUM, "allium");
	public static final Item AZURE_BLUET = blockItem(Blocks.AZURE_BLUET, "azure_bluet");
	public static final Item RED_TULIP = blockItem(Blocks.RED_TULIP, "red_tulip");
	public static final Item ORANGE_TULIP = blockItem(Blocks.ORANGE_TULIP, "orange_tulip");
	public static final Item WHITE_TULIP = blockItem(Blocks.WHITE_TULIP, "white_tulip");
	public static final Item PINK_TULIP = blockItem(Blocks.PINK_TULIP, "pink_tulip");
	public static final Item OXEYE_DAISY = blockItem(Blocks.OXEYE_DAISY, "oxeye_daisy");
	public static final Item CORNFLOWER = blockItem(Blocks.CORNFLOWER, "cornflower");
	public static final Item TORCHFLOWER = blockItem(Blocks.TORCHFLOWER, "torchflower");
	public static final Item SUNFLOWER = blockItem(Blocks.SUNFLOWER, "sunflower");
	public static final Item ELYTRA = new Item(new Item.Properties().durability(432).rarity(Rarity.EPIC).setId(key("elytra")));

	private static ResourceKey<Item> key(String name) {
		return ResourceKey.create(Registries.ITEM, Identifier.withDefaultNamespace(name));
	}

	private static Item blockItem(Block block, String name) {
		return new BlockItem(block, new Item.Properties().setId(key(name)));
	}

	private static Item item(String name) {
		return new Item(new Item.Properties().setId(key(name)));
	}
}
