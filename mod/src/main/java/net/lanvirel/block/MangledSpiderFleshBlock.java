/*
 * A block that adds nothing to Block, and the BlockItem that places it. The item resolves
 * LanvirelModBlocks.MANGLED_SPIDER_FLESH at construction time, so registration order matters.
 */
package net.lanvirel.block;

import net.lanvirel.init.LanvirelModBlocks;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class MangledSpiderFleshBlock extends Block {
	public MangledSpiderFleshBlock(BlockBehaviour.Properties properties) {
		super(properties);
	}

	public static class Item extends BlockItem {
		public Item(net.minecraft.world.item.Item.Properties properties) {
			super(LanvirelModBlocks.MANGLED_SPIDER_FLESH.get(), properties);
		}
	}
}
