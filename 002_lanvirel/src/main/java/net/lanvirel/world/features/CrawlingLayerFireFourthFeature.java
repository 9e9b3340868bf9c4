package net.lanvirel.world.features;

import java.util.function.Predicate;

import net.lanvirel.procedures.ReturnNeverProcedure;
import net.fabricmc.fabric.api.biome.v1.BiomeSelectionContext;
import net.fabricmc.fabric.api.biome.v1.BiomeSelectors;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.levelgen.feature.BlockBlobFeature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.BlockBlobConfiguration;

/**
 * Vanilla block blob placement, gated by ReturnNeverProcedure.
 */
public class CrawlingLayerFireFourthFeature extends BlockBlobFeature {
	public CrawlingLayerFireFourthFeature() {
		super(BlockBlobConfiguration.CODEC);
	}

	/**
	 * Uses the lanvirel:crawling_biomes tag, so changing the biomes means editing the tag, not this
	 * class.
	 */
	public static final Predicate<BiomeSelectionContext> GENERATE_BIOMES = BiomeSelectors.tag(TagKey.create(Registries.BIOME, Identifier.parse("lanvirel:crawling_biomes")));

	@Override
	public boolean place(FeaturePlaceContext<BlockBlobConfiguration> context) {
		WorldGenLevel world = context.level();
		double x = context.origin().getX();
		double y = context.origin().getY();
		double z = context.origin().getZ();
		// A false result from ReturnNeverProcedure.execute() skips placement and reports false.
		// Only true lets the parent place the blob.
		if (!(ReturnNeverProcedure.execute()))
			return false;
		return super.place(context);
	}
}
