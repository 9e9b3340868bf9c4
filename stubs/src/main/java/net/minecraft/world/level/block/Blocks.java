// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class Blocks {
	public static final Block AIR = new Block(props("air").air().noCollision());
	public static final Block COBWEB = new WebBlock(props("cobweb").noCollision().strength(4.0F));
	public static final Block POWDER_SNOW = new Block(props("powder_snow").noCollision());
	public static final Block GRASS_BLOCK = new Block(props("grass_block").strength(0.6F));
	public static final Block DIRT = new Block(props("dirt").strength(0.5F));
	public static final Block TURTLE_EGG = new Block(props("turtle_egg").strength(0.5F));
	public static final Block BUBBLE_COLUMN = new Block(props("bubble_column").noCollision());

	private static BlockBehaviour.Properties props(String name) {
		return BlockBehaviour.Properties.of().setId(ResourceKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(name)));
	}
}
