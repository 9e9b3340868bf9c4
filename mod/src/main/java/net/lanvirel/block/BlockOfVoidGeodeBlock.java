/*
 * A plain Block subclass with a matching BlockItem. The item resolves
 * LanvirelModBlocks.BLOCK_OF_VOID_GEODE when it is created, so the block has to be registered
 * already.
 */
package net.lanvirel.block;

import net.lanvirel.init.LanvirelModBlocks;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class BlockOfVoidGeodeBlock extends Block {
	public BlockOfVoidGeodeBlock(BlockBehaviour.Properties properties) {
		super(properties);
	}

	public static class Item extends BlockItem {
		public Item(net.minecraft.world.item.Item.Properties properties) {
			super(LanvirelModBlocks.BLOCK_OF_VOID_GEODE.get(), properties);
		}
	}
}
