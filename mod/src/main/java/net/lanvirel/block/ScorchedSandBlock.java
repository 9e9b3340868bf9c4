/*
 * Scorched sand is a falling block with fixed sound, strength, light and emissive rendering, and
 * its falling dust takes the block's map color. CODEC rebuilds it from properties through the same
 * constructor. The nested Item places it and adds one translated tooltip line.
 */
package net.lanvirel.block;

import com.mojang.serialization.MapCodec;

import java.util.function.Consumer;

import net.lanvirel.init.LanvirelModBlocks;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;

public class ScorchedSandBlock extends FallingBlock {
	/**
	 * simpleCodec passes only the properties to the constructor, so the overrides below are
	 * applied again to every decoded instance.
	 */
	public static final MapCodec<ScorchedSandBlock> CODEC = simpleCodec(ScorchedSandBlock::new);

	@Override
	public MapCodec<ScorchedSandBlock> codec() {
		return CODEC;
	}

	@Override
	public int getDustColor(BlockState blockstate, BlockGetter world, BlockPos pos) {
		// col is the map color's packed RGB value, so the dust matches how the block appears on
		// maps.
		return blockstate.getMapColor(world, pos).col;
	}

	public ScorchedSandBlock(BlockBehaviour.Properties properties) {
		super(properties
				.sound(SoundType.SUSPICIOUS_SAND)
				.strength(3F, 10F)
				.lightLevel(state -> 10)
				.postProcess((bs, br, bp) -> true)
				.emissiveRendering((bs, br, bp) -> true)
				.instrument(NoteBlockInstrument.SNARE));
	}

	public static class Item extends BlockItem {
		public Item(net.minecraft.world.item.Item.Properties properties) {
			// The registered block is fetched when the item is constructed.
			super(LanvirelModBlocks.SCORCHED_SAND.get(), properties);
		}

		@Override
		public void appendHoverText(ItemStack itemstack, net.minecraft.world.item.Item.TooltipContext context, TooltipDisplay tooltipDisplay, Consumer<Component> components, TooltipFlag flag) {
			super.appendHoverText(itemstack, context, tooltipDisplay, components, flag);
			// The description line is appended after the default tooltip lines.
			components.accept(Component.translatable("block.lanvirel.scorched_sand.description_0"));
		}
	}
}
