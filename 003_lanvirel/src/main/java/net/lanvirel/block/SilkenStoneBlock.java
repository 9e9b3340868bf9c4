/*
 * Defines a block whose behaviour is fixed in its no-argument constructor, with a base-drum note
 * instrument and a preset sound type, and which overrides one per-position query to return a
 * constant.
 */
package net.lanvirel.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;

public class SilkenStoneBlock extends Block {
    public SilkenStoneBlock() {
        // The chained builder calls set every property at construction, so each new instance gets
        // identical settings.
        super(BlockBehaviour.Properties.m_284310_()
                .m_280658_(NoteBlockInstrument.BASEDRUM)
                .m_60918_(SoundType.f_56742_)
                .m_60913_(15.0f, 10.0f)
                .m_60956_(0.9f)
                .m_60967_(0.9f)
        );
    }

    // Fully blocks light passing through
    @Override
    public int m_7753_(BlockState state, BlockGetter worldIn, BlockPos pos) {
        // The result ignores state, world and position, so every placement returns the same value.
        return 15;
    }
}
