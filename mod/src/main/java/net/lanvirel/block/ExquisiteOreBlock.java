/*
 * Defines the exquisite ore block, with fixed settings chained onto whatever properties it is
 * given, and a nested BlockItem that places that block and adds one translated description line to
 * its tooltip.
 */
package net.lanvirel.block;

import java.util.function.Consumer;

import net.lanvirel.init.LanvirelModBlocks;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.material.PushReaction;

public class ExquisiteOreBlock extends Block {
	public ExquisiteOreBlock(BlockBehaviour.Properties properties) {
		// These calls replace any matching settings already on properties: blast resistance 9999,
		// constant light level 4, drops only with the correct tool, and pistons cannot move it.
		super(properties
				.sound(SoundType.GRAVEL)
				.strength(15F, 9999F)
				.lightLevel(state -> 4)
				.requiresCorrectToolForDrops()
				.pushReaction(PushReaction.BLOCK)
				.instrument(NoteBlockInstrument.BASEDRUM));
	}

	public static class Item extends BlockItem {
		public Item(net.minecraft.world.item.Item.Properties properties) {
			// The registered block is fetched when the item is constructed, not each time the item
			// is used.
			super(LanvirelModBlocks.EXQUISITE_ORE.get(), properties);
		}

		@Override
		public void appendHoverText(ItemStack itemstack, net.minecraft.world.item.Item.TooltipContext context, TooltipDisplay tooltipDisplay, Consumer<Component> components, TooltipFlag flag) {
			super.appendHoverText(itemstack, context, tooltipDisplay, components, flag);
			// The description line is appended after the default tooltip lines.
			components.accept(Component.translatable("block.lanvirel.exquisite_ore.description_0"));
		}
	}
}
