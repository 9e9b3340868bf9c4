/*
 * Registers the mod's custom worldgen feature types in the built-in feature registry, and queues
 * Fabric biome modifications that add a placed feature of the same id to chosen biomes. load
 * drives the whole class. For each biome-bound feature it calls the four-argument register, which
 * passes the Feature instance to the two-argument register and then queues an addition filtered by
 * that feature class's own GENERATE_BIOMES predicate. The class keeps no state of its own: the
 * feature registry and Fabric's queue of modifications hold everything it produces.
 */
package net.lanvirel.init;

import java.util.function.Predicate;

import net.lanvirel.world.features.AntHillCrawlingFeature;
import net.lanvirel.world.features.BaseLayerPlagueFeature;
import net.lanvirel.world.features.BedrockCeilingFeature;
import net.lanvirel.world.features.BedrockFloorFeature;
import net.lanvirel.world.features.BrambleFeature;
import net.lanvirel.world.features.CaveCollapseFeature;
import net.lanvirel.world.features.CaveRandomFeature;
import net.lanvirel.world.features.CaveSpreadFeature;
import net.lanvirel.world.features.CaveSpreadOffsetFeature;
import net.lanvirel.world.features.CherryPlantLargeFeature;
import net.lanvirel.world.features.CherryPlantSmallFeature;
import net.lanvirel.world.features.CrawlingLayerFeature;
import net.lanvirel.world.features.CrawlingLayerFireFeature;
import net.lanvirel.world.features.CrawlingLayerFireFourthFeature;
import net.lanvirel.world.features.CrawlingLayerFireThirdFeature;
import net.lanvirel.world.features.CrawlingLayerFourthFeature;
import net.lanvirel.world.features.CrawlingLayerThirdFeature;
import net.lanvirel.world.features.CrawlingSedimentFeature;
import net.lanvirel.world.features.CrustLayerFeature;
import net.lanvirel.world.features.CrypticEightFeature;
import net.lanvirel.world.features.CrypticFiveFeature;
import net.lanvirel.world.features.CrypticFourFeature;
import net.lanvirel.world.features.CrypticLampFeature;
import net.lanvirel.world.features.CrypticNineFeature;
import net.lanvirel.world.features.CrypticOneFeature;
import net.lanvirel.world.features.CrypticSevenFeature;
import net.lanvirel.world.features.CrypticSixFeature;
import net.lanvirel.world.features.CrypticTenFeature;
import net.lanvirel.world.features.CrypticThreeFeature;
import net.lanvirel.world.features.CrypticTwoFeature;
import net.lanvirel.world.features.DeadBushBigFeature;
import net.lanvirel.world.features.DeadBushLargeFeature;
import net.lanvirel.world.features.DeadPlantsFeature;
import net.lanvirel.world.features.DesertLayerFeature;
import net.lanvirel.world.features.DustBlobFeature;
import net.lanvirel.world.features.DustBlobLargeFeature;
import net.lanvirel.world.features.DustBlobThickFeature;
import net.lanvirel.world.features.DustSlabFeature;
import net.lanvirel.world.features.FlatterDesertFeature;
import net.lanvirel.world.features.FloatingDistributionCoolFeature;
import net.lanvirel.world.features.GiantLushBushFeature;
import net.lanvirel.world.features.HangEggFeature;
import net.lanvirel.world.features.HangLargeLushFeature;
import net.lanvirel.world.features.HangWebFeature;
import net.lanvirel.world.features.HangWebSmallFeature;
import net.lanvirel.world.features.HighLargeDustSlabFeature;
import net.lanvirel.world.features.HugeWebFeature;
import net.lanvirel.world.features.LakesFeature;
import net.lanvirel.world.features.LargeDustSlabFeature;
import net.lanvirel.world.features.LongWebFeature;
import net.lanvirel.world.features.LushBushFeature;
import net.lanvirel.world.features.MediumWebFeature;
import net.lanvirel.world.features.MediumWebLowFeature;
import net.lanvirel.world.features.MegaWebFeature;
import net.lanvirel.world.features.MiniMoundFeature;
import net.lanvirel.world.features.MysteriousCubeFeature;
import net.lanvirel.world.features.OffsetBaseLayerPlagueFeature;
import net.lanvirel.world.features.OffsetDesertLayerFeature;
import net.lanvirel.world.features.OreEverywhereFeature;
import net.lanvirel.world.features.OreFeatureFeature;
import net.lanvirel.world.features.PlantsFeatureFeature;
import net.lanvirel.world.features.RandomCrawlingExitFeature;
import net.lanvirel.world.features.ScorchFeatureFeature;
import net.lanvirel.world.features.SculkLinesFeature;
import net.lanvirel.world.features.SmallBramble2Feature;
import net.lanvirel.world.features.SmallBrambleFeature;
import net.lanvirel.world.features.SmallBushesFeature;
import net.lanvirel.world.features.SoulChimneyFeature;
import net.lanvirel.world.features.SpiderWebTestFeature;
import net.lanvirel.world.features.StructureFeature;
import net.lanvirel.world.features.TormentorAltarFeature;
import net.lanvirel.world.features.WaterPocketsFeature;
import net.lanvirel.world.features.Web2Feature;
import net.lanvirel.world.features.WebBallFeature;
import net.lanvirel.world.features.WebLinesFeature;
import net.lanvirel.world.features.WebReplace2Feature;
import net.lanvirel.world.features.WebReplaceFeature;
import net.lanvirel.world.features.configurations.StructureFeatureConfiguration;
import net.fabricmc.fabric.api.biome.v1.BiomeModifications;
import net.fabricmc.fabric.api.biome.v1.BiomeSelectionContext;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.feature.Feature;

/**
 * Registers every worldgen feature type under the "lanvirel" namespace and attaches most of them to
 * biomes. Each feature's registry id and its placed-feature id use the same path, so renaming one
 * string changes both.
 */
public class LanvirelModFeatures {
	/**
	 * Must run once, during mod initialization, while the built-in registries still accept new
	 * entries. A second call would try to register the first id again and fail on it. Seventy-six
	 * entries go through the biome-attaching overload, all at SURFACE_STRUCTURES, and their
	 * modifications are queued in this top-to-bottom order. Which biomes receive each feature is
	 * decided by each feature class's GENERATE_BIOMES predicate, not by this class.
	 */
	public static void load() {
		// Every line below follows this pattern. The string becomes both the feature-type id and
		// the placed-feature id, here lanvirel:cave_random, so the lanvirel namespace needs a
		// placed feature named cave_random for anything to generate. The predicate is only stored
		// by this call; Fabric tests it against each biome when modifications are applied.
		register("cave_random", new CaveRandomFeature(), CaveRandomFeature.GENERATE_BIOMES, GenerationStep.Decoration.SURFACE_STRUCTURES);
		register("bedrock_floor", new BedrockFloorFeature(), BedrockFloorFeature.GENERATE_BIOMES, GenerationStep.Decoration.SURFACE_STRUCTURES);
		register("bedrock_ceiling", new BedrockCeilingFeature(), BedrockCeilingFeature.GENERATE_BIOMES, GenerationStep.Decoration.SURFACE_STRUCTURES);
		register("crawling_layer", new CrawlingLayerFeature(), CrawlingLayerFeature.GENERATE_BIOMES, GenerationStep.Decoration.SURFACE_STRUCTURES);
		register("crawling_layer_third", new CrawlingLayerThirdFeature(), CrawlingLayerThirdFeature.GENERATE_BIOMES, GenerationStep.Decoration.SURFACE_STRUCTURES);
		register("crawling_layer_fourth", new CrawlingLayerFourthFeature(), CrawlingLayerFourthFeature.GENERATE_BIOMES, GenerationStep.Decoration.SURFACE_STRUCTURES);
		register("ore_feature", new OreFeatureFeature(), OreFeatureFeature.GENERATE_BIOMES, GenerationStep.Decoration.SURFACE_STRUCTURES);
		register("crawling_sediment", new CrawlingSedimentFeature(), CrawlingSedimentFeature.GENERATE_BIOMES, GenerationStep.Decoration.SURFACE_STRUCTURES);
		register("tormentor_altar", new TormentorAltarFeature(), TormentorAltarFeature.GENERATE_BIOMES, GenerationStep.Decoration.SURFACE_STRUCTURES);
		register("base_layer_plague", new BaseLayerPlagueFeature(), BaseLayerPlagueFeature.GENERATE_BIOMES, GenerationStep.Decoration.SURFACE_STRUCTURES);
		register("desert_layer", new DesertLayerFeature(), DesertLayerFeature.GENERATE_BIOMES, GenerationStep.Decoration.SURFACE_STRUCTURES);
		register("floating_distribution_cool", new FloatingDistributionCoolFeature(), FloatingDistributionCoolFeature.GENERATE_BIOMES, GenerationStep.Decoration.SURFACE_STRUCTURES);
		register("offset_desert_layer", new OffsetDesertLayerFeature(), OffsetDesertLayerFeature.GENERATE_BIOMES, GenerationStep.Decoration.SURFACE_STRUCTURES);
		register("spider_web_test", new SpiderWebTestFeature(), SpiderWebTestFeature.GENERATE_BIOMES, GenerationStep.Decoration.SURFACE_STRUCTURES);
		// The path may use lowercase letters, digits and underscores, as in web_2; an uppercase
		// letter or space in any of these strings would make Identifier.fromNamespaceAndPath throw
		// before anything is registered for that entry.
		register("web_2", new Web2Feature(), Web2Feature.GENERATE_BIOMES, GenerationStep.Decoration.SURFACE_STRUCTURES);
		register("dead_plants", new DeadPlantsFeature(), DeadPlantsFeature.GENERATE_BIOMES, GenerationStep.Decoration.SURFACE_STRUCTURES);
		register("lush_bush", new LushBushFeature(), LushBushFeature.GENERATE_BIOMES, GenerationStep.Decoration.SURFACE_STRUCTURES);
		register("mini_mound", new MiniMoundFeature(), MiniMoundFeature.GENERATE_BIOMES, GenerationStep.Decoration.SURFACE_STRUCTURES);
		register("bramble", new BrambleFeature(), BrambleFeature.GENERATE_BIOMES, GenerationStep.Decoration.SURFACE_STRUCTURES);
		register("long_web", new LongWebFeature(), LongWebFeature.GENERATE_BIOMES, GenerationStep.Decoration.SURFACE_STRUCTURES);
		register("huge_web", new HugeWebFeature(), HugeWebFeature.GENERATE_BIOMES, GenerationStep.Decoration.SURFACE_STRUCTURES);
		register("giant_lush_bush", new GiantLushBushFeature(), GiantLushBushFeature.GENERATE_BIOMES, GenerationStep.Decoration.SURFACE_STRUCTURES);
		register("dead_bush_big", new DeadBushBigFeature(), DeadBushBigFeature.GENERATE_BIOMES, GenerationStep.Decoration.SURFACE_STRUCTURES);
		register("dust_blob", new DustBlobFeature(), DustBlobFeature.GENERATE_BIOMES, GenerationStep.Decoration.SURFACE_STRUCTURES);
		register("dust_slab", new DustSlabFeature(), DustSlabFeature.GENERATE_BIOMES, GenerationStep.Decoration.SURFACE_STRUCTURES);
		register("large_dust_slab", new LargeDustSlabFeature(), LargeDustSlabFeature.GENERATE_BIOMES, GenerationStep.Decoration.SURFACE_STRUCTURES);
		register("medium_web", new MediumWebFeature(), MediumWebFeature.GENERATE_BIOMES, GenerationStep.Decoration.SURFACE_STRUCTURES);
		// This is its own feature type and id, separate from base_layer_plague. Each has its own
		// predicate and its own placed feature, so changing the biomes or settings of one leaves
		// the other untouched.
		register("offset_base_layer_plague", new OffsetBaseLayerPlagueFeature(), OffsetBaseLayerPlagueFeature.GENERATE_BIOMES, GenerationStep.Decoration.SURFACE_STRUCTURES);
		register("lakes", new LakesFeature(), LakesFeature.GENERATE_BIOMES, GenerationStep.Decoration.SURFACE_STRUCTURES);
		register("water_pockets", new WaterPocketsFeature(), WaterPocketsFeature.GENERATE_BIOMES, GenerationStep.Decoration.SURFACE_STRUCTURES);
		register("medium_web_low", new MediumWebLowFeature(), MediumWebLowFeature.GENERATE_BIOMES, GenerationStep.Decoration.SURFACE_STRUCTURES);
		register("cave_spread", new CaveSpreadFeature(), CaveSpreadFeature.GENERATE_BIOMES, GenerationStep.Decoration.SURFACE_STRUCTURES);
		register("cave_collapse", new CaveCollapseFeature(), CaveCollapseFeature.GENERATE_BIOMES, GenerationStep.Decoration.SURFACE_STRUCTURES);
		register("cave_spread_offset", new CaveSpreadOffsetFeature(), CaveSpreadOffsetFeature.GENERATE_BIOMES, GenerationStep.Decoration.SURFACE_STRUCTURES);
		register("mysterious_cube", new MysteriousCubeFeature(), MysteriousCubeFeature.GENERATE_BIOMES, GenerationStep.Decoration.SURFACE_STRUCTURES);
		register("dead_bush_large", new DeadBushLargeFeature(), DeadBushLargeFeature.GENERATE_BIOMES, GenerationStep.Decoration.SURFACE_STRUCTURES);
		register("small_bramble", new SmallBrambleFeature(), SmallBrambleFeature.GENERATE_BIOMES, GenerationStep.Decoration.SURFACE_STRUCTURES);
		// The cryptic series is queued out of numeric order. ore_everywhere sits between two and
		// three, and small_bramble_2 and cryptic_lamp sit between five and six. Queue order
		// follows these lines, not the numbers in the names.
		register("cryptic_one", new CrypticOneFeature(), CrypticOneFeature.GENERATE_BIOMES, GenerationStep.Decoration.SURFACE_STRUCTURES);
		register("cryptic_two", new CrypticTwoFeature(), CrypticTwoFeature.GENERATE_BIOMES, GenerationStep.Decoration.SURFACE_STRUCTURES);
		register("ore_everywhere", new OreEverywhereFeature(), OreEverywhereFeature.GENERATE_BIOMES, GenerationStep.Decoration.SURFACE_STRUCTURES);
		register("cryptic_three", new CrypticThreeFeature(), CrypticThreeFeature.GENERATE_BIOMES, GenerationStep.Decoration.SURFACE_STRUCTURES);
		register("cryptic_four", new CrypticFourFeature(), CrypticFourFeature.GENERATE_BIOMES, GenerationStep.Decoration.SURFACE_STRUCTURES);
		register("cryptic_five", new CrypticFiveFeature(), CrypticFiveFeature.GENERATE_BIOMES, GenerationStep.Decoration.SURFACE_STRUCTURES);
		register("small_bramble_2", new SmallBramble2Feature(), SmallBramble2Feature.GENERATE_BIOMES, GenerationStep.Decoration.SURFACE_STRUCTURES);
		register("cryptic_lamp", new CrypticLampFeature(), CrypticLampFeature.GENERATE_BIOMES, GenerationStep.Decoration.SURFACE_STRUCTURES);
		register("cryptic_six", new CrypticSixFeature(), CrypticSixFeature.GENERATE_BIOMES, GenerationStep.Decoration.SURFACE_STRUCTURES);
		register("cryptic_seven", new CrypticSevenFeature(), CrypticSevenFeature.GENERATE_BIOMES, GenerationStep.Decoration.SURFACE_STRUCTURES);
		register("cryptic_eight", new CrypticEightFeature(), CrypticEightFeature.GENERATE_BIOMES, GenerationStep.Decoration.SURFACE_STRUCTURES);
		register("cryptic_nine", new CrypticNineFeature(), CrypticNineFeature.GENERATE_BIOMES, GenerationStep.Decoration.SURFACE_STRUCTURES);
		register("cryptic_ten", new CrypticTenFeature(), CrypticTenFeature.GENERATE_BIOMES, GenerationStep.Decoration.SURFACE_STRUCTURES);
		register("web_ball", new WebBallFeature(), WebBallFeature.GENERATE_BIOMES, GenerationStep.Decoration.SURFACE_STRUCTURES);
		register("hang_web", new HangWebFeature(), HangWebFeature.GENERATE_BIOMES, GenerationStep.Decoration.SURFACE_STRUCTURES);
		register("small_bushes", new SmallBushesFeature(), SmallBushesFeature.GENERATE_BIOMES, GenerationStep.Decoration.SURFACE_STRUCTURES);
		register("sculk_lines", new SculkLinesFeature(), SculkLinesFeature.GENERATE_BIOMES, GenerationStep.Decoration.SURFACE_STRUCTURES);
		register("dust_blob_large", new DustBlobLargeFeature(), DustBlobLargeFeature.GENERATE_BIOMES, GenerationStep.Decoration.SURFACE_STRUCTURES);
		register("hang_web_small", new HangWebSmallFeature(), HangWebSmallFeature.GENERATE_BIOMES, GenerationStep.Decoration.SURFACE_STRUCTURES);
		register("hang_egg", new HangEggFeature(), HangEggFeature.GENERATE_BIOMES, GenerationStep.Decoration.SURFACE_STRUCTURES);
		register("ant_hill_crawling", new AntHillCrawlingFeature(), AntHillCrawlingFeature.GENERATE_BIOMES, GenerationStep.Decoration.SURFACE_STRUCTURES);
		register("soul_chimney", new SoulChimneyFeature(), SoulChimneyFeature.GENERATE_BIOMES, GenerationStep.Decoration.SURFACE_STRUCTURES);
		// Separate from large_dust_slab. It needs its own placed feature named
		// high_large_dust_slab, even if it places similar blocks.
		register("high_large_dust_slab", new HighLargeDustSlabFeature(), HighLargeDustSlabFeature.GENERATE_BIOMES, GenerationStep.Decoration.SURFACE_STRUCTURES);
		register("random_crawling_exit", new RandomCrawlingExitFeature(), RandomCrawlingExitFeature.GENERATE_BIOMES, GenerationStep.Decoration.SURFACE_STRUCTURES);
		register("hang_large_lush", new HangLargeLushFeature(), HangLargeLushFeature.GENERATE_BIOMES, GenerationStep.Decoration.SURFACE_STRUCTURES);
		register("web_lines", new WebLinesFeature(), WebLinesFeature.GENERATE_BIOMES, GenerationStep.Decoration.SURFACE_STRUCTURES);
		register("flatter_desert", new FlatterDesertFeature(), FlatterDesertFeature.GENERATE_BIOMES, GenerationStep.Decoration.SURFACE_STRUCTURES);
		register("dust_blob_thick", new DustBlobThickFeature(), DustBlobThickFeature.GENERATE_BIOMES, GenerationStep.Decoration.SURFACE_STRUCTURES);
		register("cherry_plant_large", new CherryPlantLargeFeature(), CherryPlantLargeFeature.GENERATE_BIOMES, GenerationStep.Decoration.SURFACE_STRUCTURES);
		register("cherry_plant_small", new CherryPlantSmallFeature(), CherryPlantSmallFeature.GENERATE_BIOMES, GenerationStep.Decoration.SURFACE_STRUCTURES);
		register("mega_web", new MegaWebFeature(), MegaWebFeature.GENERATE_BIOMES, GenerationStep.Decoration.SURFACE_STRUCTURES);
		register("crust_layer", new CrustLayerFeature(), CrustLayerFeature.GENERATE_BIOMES, GenerationStep.Decoration.SURFACE_STRUCTURES);
		register("plants_feature", new PlantsFeatureFeature(), PlantsFeatureFeature.GENERATE_BIOMES, GenerationStep.Decoration.SURFACE_STRUCTURES);
		register("scorch_feature", new ScorchFeatureFeature(), ScorchFeatureFeature.GENERATE_BIOMES, GenerationStep.Decoration.SURFACE_STRUCTURES);
		register("web_replace", new WebReplaceFeature(), WebReplaceFeature.GENERATE_BIOMES, GenerationStep.Decoration.SURFACE_STRUCTURES);
		// A distinct id from web_replace, not a second placement of it. Both are queued in the
		// same SURFACE_STRUCTURES step, each with its own biome predicate.
		register("web_replace_2", new WebReplace2Feature(), WebReplace2Feature.GENERATE_BIOMES, GenerationStep.Decoration.SURFACE_STRUCTURES);
		// The three fire variants follow the same pattern as the rest and are the last biome-bound
		// entries queued. A new biome-bound feature added below them would be queued after them in
		// the same step.
		register("crawling_layer_fire", new CrawlingLayerFireFeature(), CrawlingLayerFireFeature.GENERATE_BIOMES,
				GenerationStep.Decoration.SURFACE_STRUCTURES);
		register("crawling_layer_fire_fourth", new CrawlingLayerFireFourthFeature(), CrawlingLayerFireFourthFeature.GENERATE_BIOMES,
				GenerationStep.Decoration.SURFACE_STRUCTURES);
		register("crawling_layer_fire_third", new CrawlingLayerFireThirdFeature(), CrawlingLayerFireThirdFeature.GENERATE_BIOMES,
				GenerationStep.Decoration.SURFACE_STRUCTURES);
		// This one is only registered as a feature type and is never added to any biome here. It
		// takes a codec so its settings come from a StructureFeatureConfiguration. It only
		// generates if some configured or placed feature refers to lanvirel:structure_feature.
		register("structure_feature", new StructureFeature(StructureFeatureConfiguration.CODEC));
	}

	/**
	 * Overload used for every biome-bound feature. The feature type and the biome addition share
	 * registryname, and the stage is passed through unchanged. BiomeModifications.addFeature
	 * queues an addition that Fabric applies to every biome for which the predicate returns true.
	 * A predicate that matches no biome leaves the type registered but never placed by this route.
	 */
	private static void register(String registryname, Feature feature, Predicate<BiomeSelectionContext> biomes,
			GenerationStep.Decoration stage) {
		// Registering the type under lanvirel:<registryname> must succeed first. A duplicate or
		// invalid name fails here, before any biome modification is queued.
		register(registryname, feature);
		// Only a key is built here; the placed feature itself is not created by this call. It is
		// looked up by id when biome modifications apply, so a placed feature named
		// lanvirel:<registryname> must exist. Otherwise the biome gets nothing usable from this
		// entry.
		BiomeModifications.addFeature(biomes, stage, ResourceKey.create(Registries.PLACED_FEATURE, Identifier.fromNamespaceAndPath("lanvirel", registryname)));
	}

	/**
	 * Used directly for structure_feature and as the first step of the biome-bound overload, so
	 * every id in load reaches the registry through this one call. The namespace is fixed to
	 * lanvirel; only the path varies per entry.
	 */
	private static void register(String registryname, Feature feature) {
		// Registry.register stores the given instance under the id and returns it. The return
		// value is dropped, so this class keeps no handle on the feature afterwards. The single
		// stored instance is what worldgen runs for every placement that resolves to this id,
		// across all chunks and worlds.
		Registry.register(BuiltInRegistries.FEATURE, Identifier.fromNamespaceAndPath("lanvirel", registryname), feature);
	}
}
