// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Only strength, collision, air and light are set here: powder snow, vine and glow lichen break
 * instantly, unlike Minecraft, where they take 0.25, 0.2 and 0.2, and every block keeps the
 * default sound and map colour.
 */
public class Blocks {
	public static final Block AIR = new Block(props("air").air().noCollision());
	public static final Block COBWEB = new WebBlock(props("cobweb").noCollision().strength(4.0F));
	public static final Block POWDER_SNOW = new Block(props("powder_snow").noCollision());
	public static final Block GRASS_BLOCK = new Block(props("grass_block").strength(0.6F));
	public static final Block DIRT = new Block(props("dirt").strength(0.5F));
	public static final Block TURTLE_EGG = new Block(props("turtle_egg").strength(0.5F));
	public static final Block DANDELION = new Block(props("dandelion").noCollision());
	public static final Block POPPY = new Block(props("poppy").noCollision());
	public static final Block BLUE_ORCHID = new Block(props("blue_orchid").noCollision());
	public static final Block ALLIUM = new Block(props("allium").noCollision());
	public static final Block AZURE_BLUET = new Block(props("azure_bluet").noCollision());
	public static final Block RED_TULIP = new Block(props("red_tulip").noCollision());
	public static final Block ORANGE_TULIP = new Block(props("orange_tulip").noCollision());
	public static final Block WHITE_TULIP = new Block(props("white_tulip").noCollision());
	public static final Block PINK_TULIP = new Block(props("pink_tulip").noCollision());
	public static final Block OXEYE_DAISY = new Block(props("oxeye_daisy").noCollision());
	public static final Block CORNFLOWER = new Block(props("cornflower").noCollision());
	public static final Block TORCHFLOWER = new Block(props("torchflower").noCollision());
	public static final Block SUNFLOWER = new Block(props("sunflower").noCollision());
	public static final Block BUBBLE_COLUMN = new Block(props("bubble_column").noCollision());
	public static final Block VINE = new Block(props("vine").noCollision());
	public static final Block GLOW_LICHEN = new Block(props("glow_lichen").noCollision().lightLevel(state -> 7));
	public static final Block COCOA = new Block(props("cocoa").strength(0.2F, 3.0F));

	private static BlockBehaviour.Properties props(String name) {
		return BlockBehaviour.Properties.of().setId(ResourceKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(name)));
	}
}
