// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.Codec;

import net.minecraft.world.level.levelgen.feature.configurations.SimpleRandomFeatureConfiguration;

public class SimpleRandomSelectorFeature extends Feature<SimpleRandomFeatureConfiguration> {
	public SimpleRandomSelectorFeature(Codec<SimpleRandomFeatureConfiguration> codec) {
		super(codec);
	}

	// one of the listed features, picked at random, is placed at the origin
	@Override
	public boolean place(FeaturePlaceContext<SimpleRandomFeatureConfiguration> context) {
		if (context.config().features().isEmpty())
			return false;
		int i = context.random().nextInt(context.config().features().size());
		// The game picks among placed features, whose placement rules still apply; these are bare
		// configured features.
		return context.config().features().get(i).place(context.level(), context.random(), context.origin());
	}
}
