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
public class CrawlingLayerFireFeature extends BlockBlobFeature {
	public CrawlingLayerFireFeature() {
		super(BlockBlobConfiguration.CODEC);
	}

	/**
	 * Selected by the lanvirel:crawling_biomes tag, so which biomes are included is set in tag data
	 * rather than here.
	 */
	public static final Predicate<BiomeSelectionContext> GENERATE_BIOMES = BiomeSelectors.tag(TagKey.create(Registries.BIOME, Identifier.parse("lanvirel:crawling_biomes")));

	@Override
	public boolean place(FeaturePlaceContext<BlockBlobConfiguration> context) {
		WorldGenLevel world = context.level();
		double x = context.origin().getX();
		double y = context.origin().getY();
		double z = context.origin().getZ();
		// When ReturnNeverProcedure.execute() is false, nothing is placed and false is returned.
		// The parent placement runs only when it is true.
		if (!(ReturnNeverProcedure.execute()))
			return false;
		return super.place(context);
	}
}
