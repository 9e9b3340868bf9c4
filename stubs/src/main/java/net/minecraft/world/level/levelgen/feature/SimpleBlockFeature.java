// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.Codec;

import net.minecraft.world.level.levelgen.feature.configurations.SimpleBlockConfiguration;

public class SimpleBlockFeature extends Feature<SimpleBlockConfiguration> {
	public SimpleBlockFeature(Codec<SimpleBlockConfiguration> codec) {
		super(codec);
	}

	// the block goes only into an empty space
	@Override
	public boolean place(FeaturePlaceContext<SimpleBlockConfiguration> context) {
		// The game also needs the block to survive here and places both halves of tall plants.
		if (!context.level().isEmptyBlock(context.origin()))
			return false;
		this.setBlock(context.level(), context.origin(), context.config().toPlace());
		return true;
	}
}
