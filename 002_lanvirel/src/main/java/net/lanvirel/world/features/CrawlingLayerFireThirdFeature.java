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
public class CrawlingLayerFireThirdFeature extends BlockBlobFeature {
	public CrawlingLayerFireThirdFeature() {
		super(BlockBlobConfiguration.CODEC);
	}

	/**
	 * Uses the lanvirel:crawling_biomes tag, so biome membership lives in the tag data.
	 */
	public static final Predicate<BiomeSelectionContext> GENERATE_BIOMES = BiomeSelectors.tag(TagKey.create(Registries.BIOME, Identifier.parse("lanvirel:crawling_biomes")));

	@Override
	public boolean place(FeaturePlaceContext<BlockBlobConfiguration> context) {
		WorldGenLevel world = context.level();
		double x = context.origin().getX();
		double y = context.origin().getY();
		double z = context.origin().getZ();
		// If ReturnNeverProcedure.execute() is false, this returns false without placing anything.
		// Only true lets the parent place the blob.
		if (!(ReturnNeverProcedure.execute()))
			return false;
		return super.place(context);
	}
}
