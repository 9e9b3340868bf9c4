/*
 * Declares the mod's custom world-generation feature types and queues each one for registration in
 * the game's feature registry under the "lanvirel" namespace. Loading the class runs the static
 * initializers from top to bottom. REGISTRY is created first, then each holder field calls
 * REGISTRY.register with a name and a constructor reference, which only records the entry. The
 * constructors run later, when the registry event fires after REGISTRY has been attached to the
 * mod event bus. Each holder then resolves to that single Feature instance, which every configured
 * feature naming it shares.
 */
package net.lanvirel.init;

import net.lanvirel.world.features.AntHillCrawlingFeature;
import net.lanvirel.world.features.BrambleFeature;
import net.lanvirel.world.features.CaveSpreadFeature;
import net.lanvirel.world.features.CaveSpreadOffsetFeature;
import net.lanvirel.world.features.CherryPlantLargeFeature;
import net.lanvirel.world.features.CherryPlantSmallFeature;
import net.lanvirel.world.features.CrawlingLayerFireFeature;
import net.lanvirel.world.features.CrawlingLayerFireFourthFeature;
import net.lanvirel.world.features.CrawlingLayerFireThirdFeature;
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
import net.lanvirel.world.features.DeadBushLargeFeature;
import net.lanvirel.world.features.DustSlabFeature;
import net.lanvirel.world.features.FlatterDesertFeature;
import net.lanvirel.world.features.GiantLushBushFeature;
import net.lanvirel.world.features.HangEggFeature;
import net.lanvirel.world.features.HangLargeLushFeature;
import net.lanvirel.world.features.HangWebFeature;
import net.lanvirel.world.features.HangWebSmallFeature;
import net.lanvirel.world.features.HighLargeDustSlabFeature;
import net.lanvirel.world.features.HugeWebFeature;
import net.lanvirel.world.features.LargeDustSlabFeature;
import net.lanvirel.world.features.LongWebFeature;
import net.lanvirel.world.features.LushBushFeature;
import net.lanvirel.world.features.MediumWebFeature;
import net.lanvirel.world.features.MediumWebLowFeature;
import net.lanvirel.world.features.MegaWebFeature;
import net.lanvirel.world.features.MysteriousCubeFeature;
import net.lanvirel.world.features.RandomCrawlingExitFeature;
import net.lanvirel.world.features.SculkLinesFeature;
import net.lanvirel.world.features.SmallBramble2Feature;
import net.lanvirel.world.features.SmallBrambleFeature;
import net.lanvirel.world.features.WaterPocketsFeature;
import net.lanvirel.world.features.WebBallFeature;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The holder fields need no readers in Java, because initializing them is what performs the
 * registration. Deleting one that looks unused removes its feature from the game and leaves any
 * data that names it unresolved.
 */
@SuppressWarnings("unused")
public class LanvirelModFeatures {
	/**
	 * This field must stay above every holder because static fields initialize in declaration
	 * order. If it were declared below them, REGISTRY would still be null when the first register
	 * call runs, and class loading would fail. The namespace string is prepended to every name
	 * below. The entries exist only once this register is passed to the mod event bus during mod
	 * construction.
	 */
	public static final DeferredRegister<Feature<?>> REGISTRY = DeferredRegister.create(Registries.FEATURE, "lanvirel");
	/**
	 * Each registry name becomes "lanvirel:<name>" and is what configured feature and placed feature
	 * JSON refer to, so renaming a string breaks that data and existing worlds, while renaming the
	 * Java field is harmless.
	 */
	public static final DeferredHolder<Feature<?>, Feature<?>> LUSH_BUSH = REGISTRY.register("lush_bush", LushBushFeature::new);
	/**
	 * Each constructor reference is a supplier that the registry event invokes once, not this
	 * line. A constructor that throws therefore fails at registration time rather than when this
	 * class loads. Reading a holder's value before that event fails because the holder is not yet
	 * bound.
	 */
	public static final DeferredHolder<Feature<?>, Feature<?>> BRAMBLE = REGISTRY.register("bramble", BrambleFeature::new);
	public static final DeferredHolder<Feature<?>, Feature<?>> LONG_WEB = REGISTRY.register("long_web", LongWebFeature::new);
	public static final DeferredHolder<Feature<?>, Feature<?>> HUGE_WEB = REGISTRY.register("huge_web", HugeWebFeature::new);
	public static final DeferredHolder<Feature<?>, Feature<?>> GIANT_LUSH_BUSH = REGISTRY.register("giant_lush_bush", GiantLushBushFeature::new);
	public static final DeferredHolder<Feature<?>, Feature<?>> DUST_SLAB = REGISTRY.register("dust_slab", DustSlabFeature::new);
	public static final DeferredHolder<Feature<?>, Feature<?>> LARGE_DUST_SLAB = REGISTRY.register("large_dust_slab", LargeDustSlabFeature::new);
	public static final DeferredHolder<Feature<?>, Feature<?>> MEDIUM_WEB = REGISTRY.register("medium_web", MediumWebFeature::new);
	public static final DeferredHolder<Feature<?>, Feature<?>> WATER_POCKETS = REGISTRY.register("water_pockets", WaterPocketsFeature::new);
	public static final DeferredHolder<Feature<?>, Feature<?>> MEDIUM_WEB_LOW = REGISTRY.register("medium_web_low", MediumWebLowFeature::new);
	public static final DeferredHolder<Feature<?>, Feature<?>> CAVE_SPREAD = REGISTRY.register("cave_spread", CaveSpreadFeature::new);
	public static final DeferredHolder<Feature<?>, Feature<?>> CAVE_SPREAD_OFFSET = REGISTRY.register("cave_spread_offset", CaveSpreadOffsetFeature::new);
	public static final DeferredHolder<Feature<?>, Feature<?>> MYSTERIOUS_CUBE = REGISTRY.register("mysterious_cube", MysteriousCubeFeature::new);
	public static final DeferredHolder<Feature<?>, Feature<?>> DEAD_BUSH_LARGE = REGISTRY.register("dead_bush_large", DeadBushLargeFeature::new);
	public static final DeferredHolder<Feature<?>, Feature<?>> SMALL_BRAMBLE = REGISTRY.register("small_bramble", SmallBrambleFeature::new);
	/**
	 * Names must be distinct within this register and use only characters allowed in resource
	 * paths, such as the lowercase letters, digits and underscores used here. A duplicate or
	 * invalid name throws while this class initializes, and that stops every other feature in the
	 * class from registering too.
	 */
	public static final DeferredHolder<Feature<?>, Feature<?>> CRYPTIC_ONE = REGISTRY.register("cryptic_one", CrypticOneFeature::new);
	public static final DeferredHolder<Feature<?>, Feature<?>> CRYPTIC_TWO = REGISTRY.register("cryptic_two", CrypticTwoFeature::new);
	public static final DeferredHolder<Feature<?>, Feature<?>> CRYPTIC_THREE = REGISTRY.register("cryptic_three", CrypticThreeFeature::new);
	public static final DeferredHolder<Feature<?>, Feature<?>> CRYPTIC_FOUR = REGISTRY.register("cryptic_four", CrypticFourFeature::new);
	public static final DeferredHolder<Feature<?>, Feature<?>> CRYPTIC_FIVE = REGISTRY.register("cryptic_five", CrypticFiveFeature::new);
	/**
	 * "small_bramble_2" is a separate key from "small_bramble" with its own Feature class. The two
	 * share nothing through this registry, so changing or removing one leaves data that names the
	 * other untouched.
	 */
	public static final DeferredHolder<Feature<?>, Feature<?>> SMALL_BRAMBLE_2 = REGISTRY.register("small_bramble_2", SmallBramble2Feature::new);
	public static final DeferredHolder<Feature<?>, Feature<?>> CRYPTIC_LAMP = REGISTRY.register("cryptic_lamp", CrypticLampFeature::new);
	public static final DeferredHolder<Feature<?>, Feature<?>> CRYPTIC_SIX = REGISTRY.register("cryptic_six", CrypticSixFeature::new);
	public static final DeferredHolder<Feature<?>, Feature<?>> CRYPTIC_SEVEN = REGISTRY.register("cryptic_seven", CrypticSevenFeature::new);
	public static final DeferredHolder<Feature<?>, Feature<?>> CRYPTIC_EIGHT = REGISTRY.register("cryptic_eight", CrypticEightFeature::new);
	public static final DeferredHolder<Feature<?>, Feature<?>> CRYPTIC_NINE = REGISTRY.register("cryptic_nine", CrypticNineFeature::new);
	public static final DeferredHolder<Feature<?>, Feature<?>> CRYPTIC_TEN = REGISTRY.register("cryptic_ten", CrypticTenFeature::new);
	/**
	 * The holders are typed with the wildcard Feature<?>, so the generic configuration parameter
	 * of each Feature subclass is not carried into these fields. Code that needs a particular
	 * feature's configuration type must cast the resolved value.
	 */
	public static final DeferredHolder<Feature<?>, Feature<?>> WEB_BALL = REGISTRY.register("web_ball", WebBallFeature::new);
	public static final DeferredHolder<Feature<?>, Feature<?>> HANG_WEB = REGISTRY.register("hang_web", HangWebFeature::new);
	public static final DeferredHolder<Feature<?>, Feature<?>> SCULK_LINES = REGISTRY.register("sculk_lines", SculkLinesFeature::new);
	public static final DeferredHolder<Feature<?>, Feature<?>> HANG_WEB_SMALL = REGISTRY.register("hang_web_small", HangWebSmallFeature::new);
	public static final DeferredHolder<Feature<?>, Feature<?>> HANG_EGG = REGISTRY.register("hang_egg", HangEggFeature::new);
	public static final DeferredHolder<Feature<?>, Feature<?>> ANT_HILL_CRAWLING = REGISTRY.register("ant_hill_crawling", AntHillCrawlingFeature::new);
	public static final DeferredHolder<Feature<?>, Feature<?>> HIGH_LARGE_DUST_SLAB = REGISTRY.register("high_large_dust_slab", HighLargeDustSlabFeature::new);
	public static final DeferredHolder<Feature<?>, Feature<?>> RANDOM_CRAWLING_EXIT = REGISTRY.register("random_crawling_exit", RandomCrawlingExitFeature::new);
	public static final DeferredHolder<Feature<?>, Feature<?>> HANG_LARGE_LUSH = REGISTRY.register("hang_large_lush", HangLargeLushFeature::new);
	public static final DeferredHolder<Feature<?>, Feature<?>> FLATTER_DESERT = REGISTRY.register("flatter_desert", FlatterDesertFeature::new);
	public static final DeferredHolder<Feature<?>, Feature<?>> CHERRY_PLANT_LARGE = REGISTRY.register("cherry_plant_large", CherryPlantLargeFeature::new);
	public static final DeferredHolder<Feature<?>, Feature<?>> CHERRY_PLANT_SMALL = REGISTRY.register("cherry_plant_small", CherryPlantSmallFeature::new);
	public static final DeferredHolder<Feature<?>, Feature<?>> MEGA_WEB = REGISTRY.register("mega_web", MegaWebFeature::new);
	public static final DeferredHolder<Feature<?>, Feature<?>> CRAWLING_LAYER_FIRE = REGISTRY.register("crawling_layer_fire", CrawlingLayerFireFeature::new);
	/**
	 * The fourth variant is registered before the third. Entries are found by their string key, so
	 * this ordering changes nothing for data that names either one, and new features can be
	 * appended anywhere after REGISTRY.
	 */
	public static final DeferredHolder<Feature<?>, Feature<?>> CRAWLING_LAYER_FIRE_FOURTH = REGISTRY.register("crawling_layer_fire_fourth", CrawlingLayerFireFourthFeature::new);
	public static final DeferredHolder<Feature<?>, Feature<?>> CRAWLING_LAYER_FIRE_THIRD = REGISTRY.register("crawling_layer_fire_third", CrawlingLayerFireThirdFeature::new);
}
