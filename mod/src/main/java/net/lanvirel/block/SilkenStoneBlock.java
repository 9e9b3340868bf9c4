/*
 * A block whose sound, instrument, strength and movement settings are fixed in the constructor.
 */
package net.lanvirel.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;

public class SilkenStoneBlock extends Block {
	public SilkenStoneBlock(BlockBehaviour.Properties properties) {
		// These are chained after the caller's properties, so they replace any values given for
		// the same settings. Break time is 15 and explosion resistance 10, and factors of 0.9 slow
		// walking and jumping on it by a tenth.
		super(properties
				.instrument(NoteBlockInstrument.BASEDRUM)
				.sound(SoundType.STONE)
				.strength(15.0f, 10.0f)
				.speedFactor(0.9f)
				.jumpFactor(0.9f));
	}

	// Fully blocks light passing through
	@Override
	protected int getLightBlock(BlockState state) {
		return 15;
	}
}
