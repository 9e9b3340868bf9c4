/*
 * Holds and decodes the three settings that StructureFeature reads when it places a template.
 */
package net.lanvirel.world.features.configurations;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

/**
 * Settings of a structure feature: the structure template to place and whether its rotation and
 * mirror are picked at random.
 */
public record StructureFeatureConfiguration(Identifier structure, boolean randomRotation, boolean randomMirror) implements FeatureConfiguration {
	/**
	 * All three keys use fieldOf, so each is required and a missing one fails decoding; the map
	 * codec is turned into a plain codec because the feature constructors take a Codec.
	 */
	public static final Codec<StructureFeatureConfiguration> CODEC = RecordCodecBuilder.<StructureFeatureConfiguration>mapCodec(builder -> builder.group(
			Identifier.CODEC.fieldOf("structure").forGetter(StructureFeatureConfiguration::structure),
			Codec.BOOL.fieldOf("random_rotation").forGetter(StructureFeatureConfiguration::randomRotation),
			Codec.BOOL.fieldOf("random_mirror").forGetter(StructureFeatureConfiguration::randomMirror)).apply(builder, StructureFeatureConfiguration::new)).codec();
}
