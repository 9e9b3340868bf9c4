/*
 * Registers the mod's items in Forge's deferred item registry under the "lanvirel" namespace and,
 * on the client, attaches model-override properties to some of them. Each static field asks
 * REGISTRY to record a name and a supplier. The supplier is either an item class constructor, an
 * inline ForgeSpawnEggItem, or the block() helper, which wraps a LanvirelModBlocks entry in a
 * BlockItem named after that block. The suppliers only run later, when Forge fills the item
 * registry, so the RegistryObject fields are only valid to get() from then on. clientLoad runs at
 * client setup, after that point. It queues ItemProperties registrations that map a property key
 * on an item to a float computed by a procedure class from the rendered stack, its holder, or
 * nothing.
 */
package net.lanvirel.init;

import net.lanvirel.item.AbyssAscendantItem;
import net.lanvirel.item.AbyssAtomiserItem;
import net.lanvirel.item.AbyssalAnnihilatorItem;
import net.lanvirel.item.AbyssalAxeItem;
import net.lanvirel.item.AbyssalBladeItem;
import net.lanvirel.item.AbyssalCrystalItem;
import net.lanvirel.item.AbyssalDaggerItem;
import net.lanvirel.item.AbyssalPickaxeItem;
import net.lanvirel.item.AbyssalShardItem;
import net.lanvirel.item.AbyssalStewItem;
import net.lanvirel.item.AntArsonistAlateQueenEggItem;
import net.lanvirel.item.AntArsonistDroneEggItem;
import net.lanvirel.item.AntArsonistEggItem;
import net.lanvirel.item.AntArsonistSoldierEggItem;
import net.lanvirel.item.AntArsonistWorkerEggItem;
import net.lanvirel.item.AntCommanderItem;
import net.lanvirel.item.AntennaItem;
import net.lanvirel.item.ArachnoidTrisectorEggItem;
import net.lanvirel.item.ArthropleuraAbominationEggItem;
import net.lanvirel.item.ArthropodAntennaItem;
import net.lanvirel.item.AsceItem;
import net.lanvirel.item.AscendantStaffItem;
import net.lanvirel.item.AscendedTormentItem;
import net.lanvirel.item.BaneOfTheDarknessItem;
import net.lanvirel.item.BeetleBulwarkEggItem;
import net.lanvirel.item.BeetleTickMiteEggItem;
import net.lanvirel.item.BlackWidowBowItem;
import net.lanvirel.item.BladeDisplayItem;
import net.lanvirel.item.BloodWormEggItem;
import net.lanvirel.item.BloodthirstySwarmItem;
import net.lanvirel.item.BloodwormGrubItem;
import net.lanvirel.item.BrownScarabItem;
import net.lanvirel.item.BucketOfLocustsItem;
import net.lanvirel.item.BucketOfMaggotsItem;
import net.lanvirel.item.BucketOfRoachesItem;
import net.lanvirel.item.BucketOfWormGrubItem;
import net.lanvirel.item.BugRepellantItem;
import net.lanvirel.item.BugSprayItem;
import net.lanvirel.item.BurningGlandsItem;
import net.lanvirel.item.ButterflyBewitcherEggItem;
import net.lanvirel.item.ButterflyBewitcherGiantEggItem;
import net.lanvirel.item.CelestialBarrierItem;
import net.lanvirel.item.CentipedeEvictorEggItem;
import net.lanvirel.item.CentipedeEvictorLarvaeEggItem;
import net.lanvirel.item.CentipedeStalkerEggItem;
import net.lanvirel.item.ChaosGauntletItem;
import net.lanvirel.item.ChitinArmourItem;
import net.lanvirel.item.ChitinArmourTier2Item;
import net.lanvirel.item.ChitinArmourTier3Item;
import net.lanvirel.item.ChitinItem;
import net.lanvirel.item.ChronoCannonItem;
import net.lanvirel.item.ColossalWebItem;
import net.lanvirel.item.CookedHemolymphItem;
import net.lanvirel.item.CoreOfEternalSufferingItem;
import net.lanvirel.item.CrabConstrictorEggItem;
import net.lanvirel.item.CrawlingCakeItem;
import net.lanvirel.item.CrawlingCompassItem;
import net.lanvirel.item.CrawlingCompostChunkItem;
import net.lanvirel.item.CrawlingContainerItem;
import net.lanvirel.item.CreativeCooldownResetItem;
import net.lanvirel.item.CrusherClawItem;
import net.lanvirel.item.DaggerOfDissolutionItem;
import net.lanvirel.item.DiabolosDecimatorEggItem;
import net.lanvirel.item.DraconicVoidlasherEggItem;
import net.lanvirel.item.DragonflyDreadnoughtEggItem;
import net.lanvirel.item.EctoplasmItem;
import net.lanvirel.item.ElixirOfSplinteredSanityItem;
import net.lanvirel.item.EntropyMatrixItem;
import net.lanvirel.item.EntropyMatrixShardItem;
import net.lanvirel.item.EntropySerumItem;
import net.lanvirel.item.EternalItem;
import net.lanvirel.item.EtherealStaffItem;
import net.lanvirel.item.EvictorPopupItem;
import net.lanvirel.item.FireOpalItem;
import net.lanvirel.item.FireOpalShardItem;
import net.lanvirel.item.FlyAppendageItem;
import net.lanvirel.item.FlyFestererEggItem;
import net.lanvirel.item.FlytrapCuttingItem;
import net.lanvirel.item.ForceGauntletItem;
import net.lanvirel.item.FormicFireblasterItem;
import net.lanvirel.item.GenesisRifleItem;
import net.lanvirel.item.GiantSpinneretItem;
import net.lanvirel.item.GoldenScarabItem;
import net.lanvirel.item.GreenGoldScarabItem;
import net.lanvirel.item.GreenScarabItem;
import net.lanvirel.item.HeavyChitinItem;
import net.lanvirel.item.HedonicGemItem;
import net.lanvirel.item.HemoplasmItem;
import net.lanvirel.item.HornetHailstormItem;
import net.lanvirel.item.HornetHarbingerEggItem;
import net.lanvirel.item.HornetHarbingerGiantEggItem;
import net.lanvirel.item.HypnoticHellblasterItem;
import net.lanvirel.item.ImmortalItem;
import net.lanvirel.item.InfernalIngotItem;
import net.lanvirel.item.InfernalItem;
import net.lanvirel.item.InfernalShardItem;
import net.lanvirel.item.InfiniteTormentItem;
import net.lanvirel.item.IridescentScarabItem;
import net.lanvirel.item.JudgementBlasterItem;
import net.lanvirel.item.JuggernautItem;
import net.lanvirel.item.LocustLandscourgeEggItem;
import net.lanvirel.item.LocustLarvaeItem;
import net.lanvirel.item.LongLegsEggItem;
import net.lanvirel.item.LongLegsFlyEggItem;
import net.lanvirel.item.MaggotGrubItem;
import net.lanvirel.item.MaggotLarvaeEggItem;
import net.lanvirel.item.MantisMacheteItem;
import net.lanvirel.item.MantisMutilatorEggItem;
import net.lanvirel.item.MantleOfVitalityItem;
import net.lanvirel.item.MillipedeMarauderEggItem;
import net.lanvirel.item.MosquitoMorbidityEggItem;
import net.lanvirel.item.MothMoontrackerEggItem;
import net.lanvirel.item.NecroticFangItem;
import net.lanvirel.item.OblivionRayItem;
import net.lanvirel.item.OversizedStingerItem;
import net.lanvirel.item.PlaceholderPackItem;
import net.lanvirel.item.PlaceholderSatchelItem;
import net.lanvirel.item.PrimordialGazeItem;
import net.lanvirel.item.ProwlerPackItem;
import net.lanvirel.item.ProwlerParachuteItem;
import net.lanvirel.item.PurpleScarabItem;
import net.lanvirel.item.QueenFatigueItem;
import net.lanvirel.item.RawHemolymphItem;
import net.lanvirel.item.RoachNymphItem;
import net.lanvirel.item.RoachRiverspawnEggItem;
import net.lanvirel.item.ScarabSealItem;
import net.lanvirel.item.ScorchChargeItem;
import net.lanvirel.item.ScorchTorchItem;
import net.lanvirel.item.ScorchedSoupItem;
import net.lanvirel.item.ScorpioidBloodlusterEggItem;
import net.lanvirel.item.ScorpionImpalerEggItem;
import net.lanvirel.item.ScorpionStrikerEggItem;
import net.lanvirel.item.ScytheDisplayItem;
import net.lanvirel.item.SealedBrownScarabItem;
import net.lanvirel.item.SealedGoldenScarabItem;
import net.lanvirel.item.SealedGreenGoldScarabItem;
import net.lanvirel.item.SealedGreenScarabItem;
import net.lanvirel.item.SealedIridescentScarabItem;
import net.lanvirel.item.SealedPurpleScarabItem;
import net.lanvirel.item.SeismicPulseItem;
import net.lanvirel.item.SilkSlingerItem;
import net.lanvirel.item.SilverfishSpectreEggItem;
import net.lanvirel.item.SingularitySatchelItem;
import net.lanvirel.item.SingularityScytheItem;
import net.lanvirel.item.SnatcherPopupItem;
import net.lanvirel.item.SolifugeSkulkerEggItem;
import net.lanvirel.item.SpacetimeIngotItem;
import net.lanvirel.item.SpacetimeItem;
import net.lanvirel.item.SpacetimeShardItem;
import net.lanvirel.item.SpatialRiftItem;
import net.lanvirel.item.SpearOfParalysisItem;
import net.lanvirel.item.SpectralIngotItem;
import net.lanvirel.item.SpectralItem;
import net.lanvirel.item.SpectralShardItem;
import net.lanvirel.item.SpiderAmbusherEggItem;
import net.lanvirel.item.SpiderBroodEggItem;
import net.lanvirel.item.SpiderColossusEggItem;
import net.lanvirel.item.SpiderCrabJarItem;
import net.lanvirel.item.SpiderFlatEggItem;
import net.lanvirel.item.SpiderFlatJarItem;
import net.lanvirel.item.SpiderFunnelEggItem;
import net.lanvirel.item.SpiderGoliathEggItem;
import net.lanvirel.item.SpiderInfestorEggItem;
import net.lanvirel.item.SpiderJarItem;
import net.lanvirel.item.SpiderJumpEggItem;
import net.lanvirel.item.SpiderJumpJarItem;
import net.lanvirel.item.SpiderLarvaeEggItem;
import net.lanvirel.item.SpiderLungerEggItem;
import net.lanvirel.item.SpiderLurkerEggItem;
import net.lanvirel.item.SpiderMatriarchEggItem;
import net.lanvirel.item.SpiderMatriarchLarvaeEggItem;
import net.lanvirel.item.SpiderMothEggItem;
import net.lanvirel.item.SpiderMothSummonerItem;
import net.lanvirel.item.SpiderObstructerEggItem;
import net.lanvirel.item.SpiderProwlerEggItem;
import net.lanvirel.item.SpiderReaperEggItem;
import net.lanvirel.item.SpiderRecluseEggItem;
import net.lanvirel.item.SpiderSinkerEggItem;
import net.lanvirel.item.SpiderSnatcherEggItem;
import net.lanvirel.item.SpiderSupplementItem;
import net.lanvirel.item.StaffOfVitalityItem;
import net.lanvirel.item.StickBugEggItem;
import net.lanvirel.item.TarantulaTetherItem;
import net.lanvirel.item.TectonicTunnelerItem;
import net.lanvirel.item.TemporalGuardianItem;
import net.lanvirel.item.TemporospatialTransmitterItem;
import net.lanvirel.item.TermiteTunnelerAlateEggItem;
import net.lanvirel.item.TermiteTunnelerKingEggItem;
import net.lanvirel.item.TermiteTunnelerQueenEggItem;
import net.lanvirel.item.TermiteTunnelerSoldierEggItem;
import net.lanvirel.item.TermiteTunnelerWorkerEggItem;
import net.lanvirel.item.TimePrismItem;
import net.lanvirel.item.TimePrismShardItem;
import net.lanvirel.item.TimeSyrupItem;
import net.lanvirel.item.TormentedPrismItem;
import net.lanvirel.item.TormentedWrathItem;
import net.lanvirel.item.TormentorEggItem;
import net.lanvirel.item.TormentorSummonerItem;
import net.lanvirel.item.TrophyItemItem;
import net.lanvirel.item.UmbralIngotItem;
import net.lanvirel.item.UmbralItem;
import net.lanvirel.item.UmbralShardItem;
import net.lanvirel.item.VengefulVoidseekerItem;
import net.lanvirel.item.VenomTyphoonItem;
import net.lanvirel.item.VenomousAppendageItem;
import net.lanvirel.item.VenusFlytrapEggItem;
import net.lanvirel.item.VisionarySpearItem;
import net.lanvirel.item.VitalityArmourItem;
import net.lanvirel.item.VitalityViewfinderItem;
import net.lanvirel.item.VoidGeodeItem;
import net.lanvirel.item.VoidGeodeShardItem;
import net.lanvirel.item.VoidSherbetItem;
import net.lanvirel.item.VoidSpearItemItem;
import net.lanvirel.item.VortexDevastatorItem;
import net.lanvirel.item.VortexVanguardItem;
import net.lanvirel.item.WarpConnectorItem;
import net.lanvirel.item.WarpSinkholeItem;
import net.lanvirel.item.WarpStaffItem;
import net.lanvirel.item.WarpWayfinderItem;
import net.lanvirel.item.WarpWayfinderPlaceholderItem;
import net.lanvirel.item.WaspNemesisEggItem;
import net.lanvirel.procedures.AbyssAscendantPropertyValueProviderProcedure;
import net.lanvirel.procedures.AscendantAnimProcedure;
import net.lanvirel.procedures.AscendantFullPowerPropertyProcedure;
import net.lanvirel.procedures.BlackWidowBowPropertyValueProviderProcedure;
import net.lanvirel.procedures.BloodthirstyPropertyProcedure;
import net.lanvirel.procedures.CelestialBarrierPropertyValueProviderProcedure;
import net.lanvirel.procedures.ChronoCannonPropertyValueProviderProcedure;
import net.lanvirel.procedures.CompassVersionsProcedure;
import net.lanvirel.procedures.CrusherClawPropertyValueProviderProcedure;
import net.lanvirel.procedures.HedonicGemPropertyValueProviderProcedure;
import net.lanvirel.procedures.OblivionRayPropertyValueProviderProcedure;
import net.lanvirel.procedures.PrimordialPropertyProcedure;
import net.lanvirel.procedures.RandomReturnProcedure;
import net.lanvirel.procedures.ReturnUseTimeProcedure;
import net.lanvirel.procedures.SeismicPropertyProcedure;
import net.lanvirel.procedures.SpatialPropertyProcedure;
import net.lanvirel.procedures.SpiderMothSummonerPropertyValueProviderProcedure;
import net.lanvirel.procedures.TemporalTransmitterPropertyValueProviderProcedure;
import net.lanvirel.procedures.TormentorSummonerPropertyValueProviderProcedure;
import net.lanvirel.procedures.VitalityViewfinderPropertyValueProviderProcedure;
import net.lanvirel.procedures.WarpConnectorPropertyValueProviderProcedure;
import net.lanvirel.procedures.WarpCoolingProcedure;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.common.ForgeSpawnEggItem;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class LanvirelModItems {
	/**
	 * Every entry below is registered under the "lanvirel" namespace, so each name becomes
	 * "lanvirel:<name>". The fields below call REGISTRY while the class initialises, and static
	 * initialisation runs top to bottom. This field must therefore stay above all of them, or the
	 * first register call hits a null REGISTRY.
	 */
	public static final DeferredRegister<Item> REGISTRY = DeferredRegister.create(ForgeRegistries.ITEMS, "lanvirel");
	/**
	 * Block items come from the block() helper, so their registry name is taken from the block's
	 * own id, not from a literal here. The LanvirelModBlocks field must already hold its
	 * RegistryObject when this line runs. Only the block itself is looked up later.
	 */
	public static final RegistryObject<Item> MANGLED_SPIDER_FLESH = block(LanvirelModBlocks.MANGLED_SPIDER_FLESH);
	/**
	 * A plain entry passes a name and a constructor reference. The constructor is stored as a
	 * supplier and not run here, so BaneOfTheDarknessItem is only instantiated when Forge fills
	 * the item registry. Calling BANE_OF_THE_DARKNESS.get() before that point fails. Any code that
	 * needs the Item instance must therefore run during or after registration, as clientLoad does.
	 */
	public static final RegistryObject<Item> BANE_OF_THE_DARKNESS = REGISTRY.register("bane_of_the_darkness", BaneOfTheDarknessItem::new);
	/**
	 * The literal becomes the path of a resource location, so it may only use lowercase letters,
	 * digits, underscore, hyphen, dot and slash. A capital letter or a space makes
	 * ResourceLocation reject it. That exception surfaces during static initialisation and leaves
	 * this whole class unusable, not just the one entry.
	 */
	public static final RegistryObject<Item> ABYSSAL_PICKAXE = REGISTRY.register("abyssal_pickaxe", AbyssalPickaxeItem::new);
	/**
	 * DeferredRegister refuses a second register call with a name it already holds and throws at
	 * that call. A new entry needs a literal that is unique across this whole list. That includes
	 * the names block() derives from block ids, which do not appear as literals here.
	 */
	public static final RegistryObject<Item> MAGGOT_GRUB = REGISTRY.register("maggot_grub", MaggotGrubItem::new);
	/**
	 * Plain items, block items and spawn eggs are interleaved rather than grouped. Moving an entry
	 * only changes when its register call runs during class initialisation. No field reads another
	 * item field, so the only ordering rule that matters is that REGISTRY comes first.
	 */
	public static final RegistryObject<Item> BUCKET_OF_ROACHES = REGISTRY.register("bucket_of_roaches", BucketOfRoachesItem::new);
	public static final RegistryObject<Item> BUCKET_OF_MAGGOTS = REGISTRY.register("bucket_of_maggots", BucketOfMaggotsItem::new);
	public static final RegistryObject<Item> ROACH_NYMPH = REGISTRY.register("roach_nymph", RoachNymphItem::new);
	public static final RegistryObject<Item> ABYSSAL_SHARD = REGISTRY.register("abyssal_shard", AbyssalShardItem::new);
	/**
	 * Like the other constructor-reference entries, this one needs SpiderFlatJarItem to have a
	 * public no-argument constructor. Because the reference is resolved at compile time, a
	 * constructor that takes parameters would not fit the supplier shape and would fail the build
	 * rather than the game.
	 */
	public static final RegistryObject<Item> SPIDER_FLAT_JAR = REGISTRY.register("spider_flat_jar", SpiderFlatJarItem::new);
	public static final RegistryObject<Item> MANTLE_OF_VITALITY = REGISTRY.register("mantle_of_vitality", MantleOfVitalityItem::new);
	public static final RegistryObject<Item> SPIDER_JAR = REGISTRY.register("spider_jar", SpiderJarItem::new);
	public static final RegistryObject<Item> GIANT_SPINNERET = REGISTRY.register("giant_spinneret", GiantSpinneretItem::new);
	public static final RegistryObject<Item> BLADE_DISPLAY = REGISTRY.register("blade_display", BladeDisplayItem::new);
	public static final RegistryObject<Item> ABYSSAL_BLADE = REGISTRY.register("abyssal_blade", AbyssalBladeItem::new);
	public static final RegistryObject<Item> NECROTIC_FANG = REGISTRY.register("necrotic_fang", NecroticFangItem::new);
	public static final RegistryObject<Item> DAGGER_OF_DISSOLUTION = REGISTRY.register("dagger_of_dissolution", DaggerOfDissolutionItem::new);
	public static final RegistryObject<Item> ABYSSAL_DAGGER = REGISTRY.register("abyssal_dagger", AbyssalDaggerItem::new);
	public static final RegistryObject<Item> TARANTULA_TETHER = REGISTRY.register("tarantula_tether", TarantulaTetherItem::new);
	/**
	 * This item is the target of three separate properties in clientLoad:
	 * abyss_ascendant_poweredup, abyss_ascendant_fullpower and abyss_ascendant_anim. Its model
	 * overrides can therefore test any combination of them. Renaming the field needs matching
	 * edits there, while renaming the literal changes the registry name that saved stacks, recipes
	 * and model lookups use.
	 */
	public static final RegistryObject<Item> ABYSS_ASCENDANT = REGISTRY.register("abyss_ascendant", AbyssAscendantItem::new);
	/**
	 * clientLoad gives this item a core_of_eternal_suffering_flashcore property computed by
	 * HedonicGemPropertyValueProviderProcedure. HEDONIC_GEM uses the same provider. A change to
	 * that procedure moves both items' models together.
	 */
	public static final RegistryObject<Item> CORE_OF_ETERNAL_SUFFERING = REGISTRY.register("core_of_eternal_suffering", CoreOfEternalSufferingItem::new);
	/**
	 * Its spider_moth_summoner_empty property is computed from the entity holding the stack, not
	 * from the stack itself. Two stacks of this item held by the same entity are therefore given
	 * the same value.
	 */
	public static final RegistryObject<Item> SPIDER_MOTH_SUMMONER = REGISTRY.register("spider_moth_summoner", SpiderMothSummonerItem::new);
	public static final RegistryObject<Item> VENOMOUS_APPENDAGE = REGISTRY.register("venomous_appendage", VenomousAppendageItem::new);
	public static final RegistryObject<Item> FIRE_OPAL = REGISTRY.register("fire_opal", FireOpalItem::new);
	public static final RegistryObject<Item> ASCENDANT_STAFF = REGISTRY.register("ascendant_staff", AscendantStaffItem::new);
	/**
	 * The block() helper reads LanvirelModBlocks.BLOCK_OF_FIRE_OPAL right now, which forces
	 * LanvirelModBlocks to initialise first if it has not yet. If that field were still null at
	 * this moment, block() would throw a NullPointerException at getId() during this class's
	 * static initialisation.
	 */
	public static final RegistryObject<Item> BLOCK_OF_FIRE_OPAL = block(LanvirelModBlocks.BLOCK_OF_FIRE_OPAL);
	public static final RegistryObject<Item> FIRE_OPAL_SHARD = REGISTRY.register("fire_opal_shard", FireOpalShardItem::new);
	public static final RegistryObject<Item> MANGLED_SCORPION_FLESH = block(LanvirelModBlocks.MANGLED_SCORPION_FLESH);
	/**
	 * clientLoad registers the "blocking" property on this item. Its model can then use a blocking
	 * override driven by the same function that m_117829_ returns for Items.f_42740_.
	 */
	public static final RegistryObject<Item> ETHEREAL_STAFF = REGISTRY.register("ethereal_staff", EtherealStaffItem::new);
	public static final RegistryObject<Item> BUG_REPELLANT = REGISTRY.register("bug_repellant", BugRepellantItem::new);
	public static final RegistryObject<Item> BURNING_GLANDS = REGISTRY.register("burning_glands", BurningGlandsItem::new);
	public static final RegistryObject<Item> FORMIC_FIREBLASTER = REGISTRY.register("formic_fireblaster", FormicFireblasterItem::new);
	public static final RegistryObject<Item> HYPNOTIC_HELLBLASTER = REGISTRY.register("hypnotic_hellblaster", HypnoticHellblasterItem::new);
	public static final RegistryObject<Item> BLOCK_OF_ABYSSAL_CRYSTAL = block(LanvirelModBlocks.BLOCK_OF_ABYSSAL_CRYSTAL);
	/**
	 * Each armour slot is its own Item, built from a nested class reference such as
	 * InfernalItem.Helmet. A full set therefore takes four register calls with four distinct
	 * names. Leaving one out removes only that slot's item, and nothing here checks that a set is
	 * complete.
	 */
	public static final RegistryObject<Item> INFERNAL_HELMET = REGISTRY.register("infernal_helmet", InfernalItem.Helmet::new);
	public static final RegistryObject<Item> INFERNAL_CHESTPLATE = REGISTRY.register("infernal_chestplate", InfernalItem.Chestplate::new);
	public static final RegistryObject<Item> INFERNAL_LEGGINGS = REGISTRY.register("infernal_leggings", InfernalItem.Leggings::new);
	public static final RegistryObject<Item> INFERNAL_BOOTS = REGISTRY.register("infernal_boots", InfernalItem.Boots::new);
	public static final RegistryObject<Item> INFERNAL_SHARD = REGISTRY.register("infernal_shard", InfernalShardItem::new);
	public static final RegistryObject<Item> INFERNAL_INGOT = REGISTRY.register("infernal_ingot", InfernalIngotItem::new);
	public static final RegistryObject<Item> LOCUST_LARVAE = REGISTRY.register("locust_larvae", LocustLarvaeItem::new);
	public static final RegistryObject<Item> VOID_GEODE = REGISTRY.register("void_geode", VoidGeodeItem::new);
	public static final RegistryObject<Item> VOID_GEODE_SHARD = REGISTRY.register("void_geode_shard", VoidGeodeShardItem::new);
	public static final RegistryObject<Item> SPIDER_JUMP_JAR = REGISTRY.register("spider_jump_jar", SpiderJumpJarItem::new);
	public static final RegistryObject<Item> BUCKET_OF_LOCUSTS = REGISTRY.register("bucket_of_locusts", BucketOfLocustsItem::new);
	public static final RegistryObject<Item> CHAOS_GAUNTLET = REGISTRY.register("chaos_gauntlet", ChaosGauntletItem::new);
	public static final RegistryObject<Item> BLOCK_OF_VOID_GEODE = block(LanvirelModBlocks.BLOCK_OF_VOID_GEODE);
	public static final RegistryObject<Item> FORCE_GAUNTLET = REGISTRY.register("force_gauntlet", ForceGauntletItem::new);
	public static final RegistryObject<Item> CHITIN = REGISTRY.register("chitin", ChitinItem::new);
	public static final RegistryObject<Item> UMBRAL_HELMET = REGISTRY.register("umbral_helmet", UmbralItem.Helmet::new);
	public static final RegistryObject<Item> UMBRAL_CHESTPLATE = REGISTRY.register("umbral_chestplate", UmbralItem.Chestplate::new);
	public static final RegistryObject<Item> UMBRAL_LEGGINGS = REGISTRY.register("umbral_leggings", UmbralItem.Leggings::new);
	public static final RegistryObject<Item> UMBRAL_BOOTS = REGISTRY.register("umbral_boots", UmbralItem.Boots::new);
	public static final RegistryObject<Item> MANGLED_FLY_FLESH = block(LanvirelModBlocks.MANGLED_FLY_FLESH);
	public static final RegistryObject<Item> FLY_APPENDAGE = REGISTRY.register("fly_appendage", FlyAppendageItem::new);
	/**
	 * The vitality_viewfinder_lensmode property for this item is computed from the stack being
	 * rendered. Two viewfinders in one inventory can therefore show different models, unlike the
	 * items whose property reads only the holder.
	 */
	public static final RegistryObject<Item> VITALITY_VIEWFINDER = REGISTRY.register("vitality_viewfinder", VitalityViewfinderItem::new);
	public static final RegistryObject<Item> UMBRAL_INGOT = REGISTRY.register("umbral_ingot", UmbralIngotItem::new);
	public static final RegistryObject<Item> UMBRAL_SHARD = REGISTRY.register("umbral_shard", UmbralShardItem::new);
	public static final RegistryObject<Item> SILK_SLINGER = REGISTRY.register("silk_slinger", SilkSlingerItem::new);
	public static final RegistryObject<Item> VENGEFUL_VOIDSEEKER = REGISTRY.register("vengeful_voidseeker", VengefulVoidseekerItem::new);
	public static final RegistryObject<Item> VOID_SPEAR_ITEM = REGISTRY.register("void_spear_item", VoidSpearItemItem::new);
	public static final RegistryObject<Item> ABYSSAL_CRYSTAL = REGISTRY.register("abyssal_crystal", AbyssalCrystalItem::new);
	public static final RegistryObject<Item> SPECTRAL_HELMET = REGISTRY.register("spectral_helmet", SpectralItem.Helmet::new);
	public static final RegistryObject<Item> SPECTRAL_CHESTPLATE = REGISTRY.register("spectral_chestplate", SpectralItem.Chestplate::new);
	public static final RegistryObject<Item> SPECTRAL_LEGGINGS = REGISTRY.register("spectral_leggings", SpectralItem.Leggings::new);
	public static final RegistryObject<Item> SPECTRAL_BOOTS = REGISTRY.register("spectral_boots", SpectralItem.Boots::new);
	public static final RegistryObject<Item> ECTOPLASM = REGISTRY.register("ectoplasm", EctoplasmItem::new);
	/**
	 * A lambda replaces a constructor reference here because ForgeSpawnEggItem takes arguments.
	 * The entity is passed as its RegistryObject rather than an EntityType, so ForgeSpawnEggItem
	 * can resolve the type lazily, after the entity registry is filled. The two ints are the base
	 * and spot colours as packed colour ints.
	 */
	public static final RegistryObject<Item> RANDOM_AR_PH_EX_SPAWN_EGG = REGISTRY.register("random_ar_ph_ex_spawn_egg",
			() -> new ForgeSpawnEggItem(LanvirelModEntities.RANDOM_AR_PH_EX, -44800, -65536, new Item.Properties()));
	/**
	 * clientLoad keys a crusher_claw_timeused property to this item, computed from its holder by
	 * CrusherClawPropertyValueProviderProcedure.
	 */
	public static final RegistryObject<Item> CRUSHER_CLAW = REGISTRY.register("crusher_claw", CrusherClawItem::new);
	public static final RegistryObject<Item> SPECTRAL_SHARD = REGISTRY.register("spectral_shard", SpectralShardItem::new);
	public static final RegistryObject<Item> SPECTRAL_INGOT = REGISTRY.register("spectral_ingot", SpectralIngotItem::new);
	public static final RegistryObject<Item> ETERNAL_HELMET = REGISTRY.register("eternal_helmet", EternalItem.Helmet::new);
	public static final RegistryObject<Item> ETERNAL_CHESTPLATE = REGISTRY.register("eternal_chestplate", EternalItem.Chestplate::new);
	public static final RegistryObject<Item> ETERNAL_LEGGINGS = REGISTRY.register("eternal_leggings", EternalItem.Leggings::new);
	public static final RegistryObject<Item> ETERNAL_BOOTS = REGISTRY.register("eternal_boots", EternalItem.Boots::new);
	public static final RegistryObject<Item> BLOODWORM_GRUB = REGISTRY.register("bloodworm_grub", BloodwormGrubItem::new);
	public static final RegistryObject<Item> SPIDER_CRAB_JAR = REGISTRY.register("spider_crab_jar", SpiderCrabJarItem::new);
	public static final RegistryObject<Item> BUCKET_OF_WORM_GRUB = REGISTRY.register("bucket_of_worm_grub", BucketOfWormGrubItem::new);
	public static final RegistryObject<Item> ABYSSAL_ANNIHILATOR = REGISTRY.register("abyssal_annihilator", AbyssalAnnihilatorItem::new);
	public static final RegistryObject<Item> ARTHROPOD_ANTENNA = REGISTRY.register("arthropod_antenna", ArthropodAntennaItem::new);
	public static final RegistryObject<Item> ANTENNA = REGISTRY.register("antenna", AntennaItem::new);
	/**
	 * SCORCH_CHARGE's literal must stay distinct from the name that block() derives for the SCORCH
	 * block item below. The two fields share a prefix but are unrelated registrations.
	 */
	public static final RegistryObject<Item> SCORCH_CHARGE = REGISTRY.register("scorch_charge", ScorchChargeItem::new);
	public static final RegistryObject<Item> STAFF_OF_VITALITY = REGISTRY.register("staff_of_vitality", StaffOfVitalityItem::new);
	public static final RegistryObject<Item> JUDGEMENT_BLASTER = REGISTRY.register("judgement_blaster", JudgementBlasterItem::new);
	/**
	 * This item's name is whatever m_135815_ returns for the SCORCH block's id. Renaming the block
	 * in LanvirelModBlocks therefore renames this item too. Stacks saved or recipes written under
	 * the old item name would then no longer resolve.
	 */
	public static final RegistryObject<Item> SCORCH = block(LanvirelModBlocks.SCORCH);
	public static final RegistryObject<Item> VORTEX_DEVASTATOR = REGISTRY.register("vortex_devastator", VortexDevastatorItem::new);
	public static final RegistryObject<Item> CRAWLING_BARRIER = block(LanvirelModBlocks.CRAWLING_BARRIER);
	/**
	 * Each scarab colour in this run has a separately registered sealed counterpart just below.
	 * Nothing in this class links a scarab to its sealed form; the pairing exists only in the
	 * names.
	 */
	public static final RegistryObject<Item> BROWN_SCARAB = REGISTRY.register("brown_scarab", BrownScarabItem::new);
	public static final RegistryObject<Item> GREEN_SCARAB = REGISTRY.register("green_scarab", GreenScarabItem::new);
	public static final RegistryObject<Item> IRIDESCENT_SCARAB = REGISTRY.register("iridescent_scarab", IridescentScarabItem::new);
	public static final RegistryObject<Item> PURPLE_SCARAB = REGISTRY.register("purple_scarab", PurpleScarabItem::new);
	public static final RegistryObject<Item> GOLDEN_SCARAB = REGISTRY.register("golden_scarab", GoldenScarabItem::new);
	public static final RegistryObject<Item> GREEN_GOLD_SCARAB = REGISTRY.register("green_gold_scarab", GreenGoldScarabItem::new);
	public static final RegistryObject<Item> SEALED_BROWN_SCARAB = REGISTRY.register("sealed_brown_scarab", SealedBrownScarabItem::new);
	public static final RegistryObject<Item> SEALED_GREEN_SCARAB = REGISTRY.register("sealed_green_scarab", SealedGreenScarabItem::new);
	public static final RegistryObject<Item> SEALED_IRIDESCENT_SCARAB = REGISTRY.register("sealed_iridescent_scarab", SealedIridescentScarabItem::new);
	public static final RegistryObject<Item> SEALED_PURPLE_SCARAB = REGISTRY.register("sealed_purple_scarab", SealedPurpleScarabItem::new);
	public static final RegistryObject<Item> SEALED_GOLDEN_SCARAB = REGISTRY.register("sealed_golden_scarab", SealedGoldenScarabItem::new);
	public static final RegistryObject<Item> SEALED_GREEN_GOLD_SCARAB = REGISTRY.register("sealed_green_gold_scarab", SealedGreenGoldScarabItem::new);
	/**
	 * SCARAB_SEAL follows the sealed entries but is an independent registration. Its position
	 * relative to them has no effect on registration.
	 */
	public static final RegistryObject<Item> SCARAB_SEAL = REGISTRY.register("scarab_seal", ScarabSealItem::new);
	public static final RegistryObject<Item> ANT_NEST = block(LanvirelModBlocks.ANT_NEST);
	/**
	 * clientLoad gives this item a crawling_compass_compass1 property computed by
	 * CompassVersionsProcedure from the holding entity. The compass model's overrides must name
	 * that key.
	 */
	public static final RegistryObject<Item> CRAWLING_COMPASS = REGISTRY.register("crawling_compass", CrawlingCompassItem::new);
	public static final RegistryObject<Item> LANVIREL_JIGSAW = block(LanvirelModBlocks.LANVIREL_JIGSAW);
	/**
	 * Every block passed to block() gets an item with default properties. Even blocks that look
	 * structural, like this one, exist as items in the registry and can be referenced by name.
	 */
	public static final RegistryObject<Item> ANT_SHIELD_TEMPORARY = block(LanvirelModBlocks.ANT_SHIELD_TEMPORARY);
	public static final RegistryObject<Item> ANT_COMMANDER = REGISTRY.register("ant_commander", AntCommanderItem::new);
	public static final RegistryObject<Item> TERMITE_MOUND = block(LanvirelModBlocks.TERMITE_MOUND);
	public static final RegistryObject<Item> QUEEN_FATIGUE = REGISTRY.register("queen_fatigue", QueenFatigueItem::new);
	public static final RegistryObject<Item> ABYSSAL_AXE = REGISTRY.register("abyssal_axe", AbyssalAxeItem::new);
	public static final RegistryObject<Item> CRAWLING_CONTAINER = REGISTRY.register("crawling_container", CrawlingContainerItem::new);
	/**
	 * The base chitin set, then tier 3, then tier 2 are registered in that textual order. Order
	 * has no effect on the resulting items, so the tiers need not be listed in sequence. Each
	 * tier's four slots still need distinct names.
	 */
	public static final RegistryObject<Item> CHITIN_ARMOUR_HELMET = REGISTRY.register("chitin_armour_helmet", ChitinArmourItem.Helmet::new);
	public static final RegistryObject<Item> CHITIN_ARMOUR_CHESTPLATE = REGISTRY.register("chitin_armour_chestplate", ChitinArmourItem.Chestplate::new);
	public static final RegistryObject<Item> CHITIN_ARMOUR_LEGGINGS = REGISTRY.register("chitin_armour_leggings", ChitinArmourItem.Leggings::new);
	public static final RegistryObject<Item> CHITIN_ARMOUR_BOOTS = REGISTRY.register("chitin_armour_boots", ChitinArmourItem.Boots::new);
	public static final RegistryObject<Item> HEDONIC_GEM = REGISTRY.register("hedonic_gem", HedonicGemItem::new);
	public static final RegistryObject<Item> CHITIN_ARMOUR_TIER_3_HELMET = REGISTRY.register("chitin_armour_tier_3_helmet", ChitinArmourTier3Item.Helmet::new);
	/**
	 * The call is only wrapped across two lines. It registers exactly like the single-line tier 3
	 * entries around it.
	 */
	public static final RegistryObject<Item> CHITIN_ARMOUR_TIER_3_CHESTPLATE = REGISTRY.register("chitin_armour_tier_3_chestplate",
			ChitinArmourTier3Item.Chestplate::new);
	public static final RegistryObject<Item> CHITIN_ARMOUR_TIER_3_LEGGINGS = REGISTRY.register("chitin_armour_tier_3_leggings", ChitinArmourTier3Item.Leggings::new);
	public static final RegistryObject<Item> CHITIN_ARMOUR_TIER_3_BOOTS = REGISTRY.register("chitin_armour_tier_3_boots", ChitinArmourTier3Item.Boots::new);
	public static final RegistryObject<Item> CHITIN_ARMOUR_TIER_2_HELMET = REGISTRY.register("chitin_armour_tier_2_helmet", ChitinArmourTier2Item.Helmet::new);
	public static final RegistryObject<Item> CHITIN_ARMOUR_TIER_2_CHESTPLATE = REGISTRY.register("chitin_armour_tier_2_chestplate",
			ChitinArmourTier2Item.Chestplate::new);
	public static final RegistryObject<Item> CHITIN_ARMOUR_TIER_2_LEGGINGS = REGISTRY.register("chitin_armour_tier_2_leggings", ChitinArmourTier2Item.Leggings::new);
	public static final RegistryObject<Item> CHITIN_ARMOUR_TIER_2_BOOTS = REGISTRY.register("chitin_armour_tier_2_boots", ChitinArmourTier2Item.Boots::new);
	/**
	 * These block items all go through the one-argument block() overload, so each gets its own
	 * fresh Item.Properties with no settings applied.
	 */
	public static final RegistryObject<Item> CRAWLING_CLAY = block(LanvirelModBlocks.CRAWLING_CLAY);
	public static final RegistryObject<Item> DECADENT_DUST = block(LanvirelModBlocks.DECADENT_DUST);
	public static final RegistryObject<Item> EXQUISITE_ORE = block(LanvirelModBlocks.EXQUISITE_ORE);
	public static final RegistryObject<Item> RANDOM_LOOT_CHOICES = block(LanvirelModBlocks.RANDOM_LOOT_CHOICES);
	public static final RegistryObject<Item> SNATCHER_POPUP = REGISTRY.register("snatcher_popup", SnatcherPopupItem::new);
	public static final RegistryObject<Item> INVISIBLE_DETECTOR_BLOCK = block(LanvirelModBlocks.INVISIBLE_DETECTOR_BLOCK);
	public static final RegistryObject<Item> EVICTOR_POPUP = REGISTRY.register("evictor_popup", EvictorPopupItem::new);
	public static final RegistryObject<Item> CRAWLING_PORTAL = block(LanvirelModBlocks.CRAWLING_PORTAL);
	/**
	 * These tormentor summon eggs are built inline like the other ForgeSpawnEggItem entries. The
	 * moth and scorpioid eggs share the first colour int and differ in the second. The voidlasher
	 * egg uses a different first int, so each of the three renders with its own colour pair.
	 */
	public static final RegistryObject<Item> TORMENTOR_MOTH_SUMMON_SPAWN_EGG = REGISTRY.register("tormentor_moth_summon_spawn_egg",
			() -> new ForgeSpawnEggItem(LanvirelModEntities.TORMENTOR_MOTH_SUMMON, -13434880, -16777216, new Item.Properties()));
	public static final RegistryObject<Item> TORMENTOR_SCORPIOID_SUMMON_SPAWN_EGG = REGISTRY.register("tormentor_scorpioid_summon_spawn_egg",
			() -> new ForgeSpawnEggItem(LanvirelModEntities.TORMENTOR_SCORPIOID_SUMMON, -13434880, -6750208, new Item.Properties()));
	public static final RegistryObject<Item> TORMENTOR_VOIDLASHER_SUMMON_SPAWN_EGG = REGISTRY.register("tormentor_voidlasher_summon_spawn_egg",
			() -> new ForgeSpawnEggItem(LanvirelModEntities.TORMENTOR_VOIDLASHER_SUMMON, -13434829, -16777216, new Item.Properties()));
	public static final RegistryObject<Item> ASCENDED_CUBE = block(LanvirelModBlocks.ASCENDED_CUBE);
	/**
	 * BLACK_WIDOW_BOW gets a black_widow_bow_timeusing property in clientLoad. It is computed from
	 * the holding entity, so its value cannot come from the stack itself.
	 */
	public static final RegistryObject<Item> BLACK_WIDOW_BOW = REGISTRY.register("black_widow_bow", BlackWidowBowItem::new);
	/**
	 * TORMENTOR_SUMMONER's tormentor_summoner_empty property reads only the holder, the same way
	 * SPIDER_MOTH_SUMMONER's does, but through its own provider procedure.
	 */
	public static final RegistryObject<Item> TORMENTOR_SUMMONER = REGISTRY.register("tormentor_summoner", TormentorSummonerItem::new);
	public static final RegistryObject<Item> TECTONIC_TUNNELER = REGISTRY.register("tectonic_tunneler", TectonicTunnelerItem::new);
	public static final RegistryObject<Item> PROWLER_PARACHUTE = REGISTRY.register("prowler_parachute", ProwlerParachuteItem::new);
	public static final RegistryObject<Item> MANTIS_MACHETE = REGISTRY.register("mantis_machete", MantisMacheteItem::new);
	/**
	 * CRAWLING_COMPOST is a block item named after its block, while CRAWLING_COMPOST_CHUNK on the
	 * next line is a separate plain item with its own literal. Their names must not coincide.
	 */
	public static final RegistryObject<Item> CRAWLING_COMPOST = block(LanvirelModBlocks.CRAWLING_COMPOST);
	public static final RegistryObject<Item> CRAWLING_COMPOST_CHUNK = REGISTRY.register("crawling_compost_chunk", CrawlingCompostChunkItem::new);
	public static final RegistryObject<Item> VITALITY_ARMOUR_HELMET = REGISTRY.register("vitality_armour_helmet", VitalityArmourItem.Helmet::new);
	public static final RegistryObject<Item> VITALITY_ARMOUR_CHESTPLATE = REGISTRY.register("vitality_armour_chestplate", VitalityArmourItem.Chestplate::new);
	public static final RegistryObject<Item> VITALITY_ARMOUR_LEGGINGS = REGISTRY.register("vitality_armour_leggings", VitalityArmourItem.Leggings::new);
	public static final RegistryObject<Item> VITALITY_ARMOUR_BOOTS = REGISTRY.register("vitality_armour_boots", VitalityArmourItem.Boots::new);
	public static final RegistryObject<Item> TIME_PRISM_SHARD = REGISTRY.register("time_prism_shard", TimePrismShardItem::new);
	public static final RegistryObject<Item> TIME_PRISM = REGISTRY.register("time_prism", TimePrismItem::new);
	public static final RegistryObject<Item> ABYSS_ATOMISER = REGISTRY.register("abyss_atomiser", AbyssAtomiserItem::new);
	/**
	 * VORTEX_VANGUARD is one of four items whose model property is computed by
	 * ReturnUseTimeProcedure, each under its own key. A change to that procedure changes all four.
	 */
	public static final RegistryObject<Item> VORTEX_VANGUARD = REGISTRY.register("vortex_vanguard", VortexVanguardItem::new);
	public static final RegistryObject<Item> TEMPORAL_GUARDIAN = REGISTRY.register("temporal_guardian", TemporalGuardianItem::new);
	/**
	 * TEMPOROSPATIAL_TRANSMITTER's property is computed by
	 * TemporalTransmitterPropertyValueProviderProcedure from the stack, so each stack can carry
	 * its own value.
	 */
	public static final RegistryObject<Item> TEMPOROSPATIAL_TRANSMITTER = REGISTRY.register("temporospatial_transmitter", TemporospatialTransmitterItem::new);
	public static final RegistryObject<Item> TORMENTED_WRATH = REGISTRY.register("tormented_wrath", TormentedWrathItem::new);
	public static final RegistryObject<Item> OVERSIZED_STINGER = REGISTRY.register("oversized_stinger", OversizedStingerItem::new);
	/**
	 * SPEAR_OF_PARALYSIS is another item whose property key, spear_of_paralysis_usetime, is fed by
	 * ReturnUseTimeProcedure from the holder.
	 */
	public static final RegistryObject<Item> SPEAR_OF_PARALYSIS = REGISTRY.register("spear_of_paralysis", SpearOfParalysisItem::new);
	public static final RegistryObject<Item> HEAVY_CHITIN = REGISTRY.register("heavy_chitin", HeavyChitinItem::new);
	public static final RegistryObject<Item> ENTROPY_MATRIX = REGISTRY.register("entropy_matrix", EntropyMatrixItem::new);
	public static final RegistryObject<Item> BANE_BLOSSOM = block(LanvirelModBlocks.BANE_BLOSSOM);
	public static final RegistryObject<Item> FLYTRAP_CUTTING = REGISTRY.register("flytrap_cutting", FlytrapCuttingItem::new);
	/**
	 * OBLIVION_RAY's oblivion_ray_mining_mode property is read from the stack being rendered, so
	 * switching a value stored on one stack does not change another stack's model.
	 */
	public static final RegistryObject<Item> OBLIVION_RAY = REGISTRY.register("oblivion_ray", OblivionRayItem::new);
	public static final RegistryObject<Item> WARP_STAFF = REGISTRY.register("warp_staff", WarpStaffItem::new);
	public static final RegistryObject<Item> WARP_MANIFOLD = block(LanvirelModBlocks.WARP_MANIFOLD);
	public static final RegistryObject<Item> PROWLER_PACK = REGISTRY.register("prowler_pack", ProwlerPackItem::new);
	public static final RegistryObject<Item> SINGULARITY_SATCHEL = REGISTRY.register("singularity_satchel", SingularitySatchelItem::new);
	public static final RegistryObject<Item> JUGGERNAUT_HELMET = REGISTRY.register("juggernaut_helmet", JuggernautItem.Helmet::new);
	public static final RegistryObject<Item> JUGGERNAUT_CHESTPLATE = REGISTRY.register("juggernaut_chestplate", JuggernautItem.Chestplate::new);
	public static final RegistryObject<Item> JUGGERNAUT_LEGGINGS = REGISTRY.register("juggernaut_leggings", JuggernautItem.Leggings::new);
	public static final RegistryObject<Item> JUGGERNAUT_BOOTS = REGISTRY.register("juggernaut_boots", JuggernautItem.Boots::new);
	public static final RegistryObject<Item> BUG_SPRAY = REGISTRY.register("bug_spray", BugSprayItem::new);
	/**
	 * The wall and ground torch blocks each get their own block item with a name taken from their
	 * block ids. SCORCH_TORCH two lines down is a separately registered plain item. That gives
	 * three distinct registry names, which must not collide.
	 */
	public static final RegistryObject<Item> SCORCH_TORCH_WALL = block(LanvirelModBlocks.SCORCH_TORCH_WALL);
	public static final RegistryObject<Item> SCORCH_TORCH_GROUND = block(LanvirelModBlocks.SCORCH_TORCH_GROUND);
	public static final RegistryObject<Item> SCORCH_TORCH = REGISTRY.register("scorch_torch", ScorchTorchItem::new);
	public static final RegistryObject<Item> CHITIN_BLOCK = block(LanvirelModBlocks.CHITIN_BLOCK);
	public static final RegistryObject<Item> TESSERACT_TRANSPORTER = block(LanvirelModBlocks.TESSERACT_TRANSPORTER);
	public static final RegistryObject<Item> SCORCHED_GLASS = block(LanvirelModBlocks.SCORCHED_GLASS);
	public static final RegistryObject<Item> SCORCHED_SAND = block(LanvirelModBlocks.SCORCHED_SAND);
	public static final RegistryObject<Item> HEAVY_CHITIN_BLOCK = block(LanvirelModBlocks.HEAVY_CHITIN_BLOCK);
	/**
	 * WARP_CONNECTOR's warp_connector_warpfound property is computed from the stack by
	 * WarpConnectorPropertyValueProviderProcedure.
	 */
	public static final RegistryObject<Item> WARP_CONNECTOR = REGISTRY.register("warp_connector", WarpConnectorItem::new);
	public static final RegistryObject<Item> BLOCK_OF_TIME_PRISM = block(LanvirelModBlocks.BLOCK_OF_TIME_PRISM);
	public static final RegistryObject<Item> BLOCK_OF_ENTROPY_MATRIX = block(LanvirelModBlocks.BLOCK_OF_ENTROPY_MATRIX);
	public static final RegistryObject<Item> SPACETIME_SHARD = REGISTRY.register("spacetime_shard", SpacetimeShardItem::new);
	public static final RegistryObject<Item> SPACETIME_INGOT = REGISTRY.register("spacetime_ingot", SpacetimeIngotItem::new);
	public static final RegistryObject<Item> ENTROPY_MATRIX_SHARD = REGISTRY.register("entropy_matrix_shard", EntropyMatrixShardItem::new);
	/**
	 * VISIONARY_SPEAR shares ReturnUseTimeProcedure with three other items, under the key
	 * visionary_spear_usetime.
	 */
	public static final RegistryObject<Item> VISIONARY_SPEAR = REGISTRY.register("visionary_spear", VisionarySpearItem::new);
	/**
	 * CELESTIAL_BARRIER's celestial_barrier_active property is computed from the holding entity,
	 * not the stack.
	 */
	public static final RegistryObject<Item> CELESTIAL_BARRIER = REGISTRY.register("celestial_barrier", CelestialBarrierItem::new);
	public static final RegistryObject<Item> SPACETIME_HELMET = REGISTRY.register("spacetime_helmet", SpacetimeItem.Helmet::new);
	public static final RegistryObject<Item> SPACETIME_CHESTPLATE = REGISTRY.register("spacetime_chestplate", SpacetimeItem.Chestplate::new);
	public static final RegistryObject<Item> SPACETIME_LEGGINGS = REGISTRY.register("spacetime_leggings", SpacetimeItem.Leggings::new);
	public static final RegistryObject<Item> SPACETIME_BOOTS = REGISTRY.register("spacetime_boots", SpacetimeItem.Boots::new);
	/**
	 * These two entries are registered exactly like the rest. Their items exist in the registry
	 * once it is filled, whatever their classes do.
	 */
	public static final RegistryObject<Item> PLACEHOLDER_SATCHEL = REGISTRY.register("placeholder_satchel", PlaceholderSatchelItem::new);
	public static final RegistryObject<Item> PLACEHOLDER_PACK = REGISTRY.register("placeholder_pack", PlaceholderPackItem::new);
	/**
	 * This egg uses the same two colour ints as RANDOM_AR_PH_EX's egg and ANY_DIMENSION_SPAWNER's
	 * egg, so those three eggs render in the same colours.
	 */
	public static final RegistryObject<Item> INSANE_MODE_SPAWNS_SPAWN_EGG = REGISTRY.register("insane_mode_spawns_spawn_egg",
			() -> new ForgeSpawnEggItem(LanvirelModEntities.INSANE_MODE_SPAWNS, -44800, -65536, new Item.Properties()));
	public static final RegistryObject<Item> REAPER_WEB = block(LanvirelModBlocks.REAPER_WEB);
	public static final RegistryObject<Item> FUNNEL_WEB = block(LanvirelModBlocks.FUNNEL_WEB);
	public static final RegistryObject<Item> ANY_DIMENSION_SPAWNER_SPAWN_EGG = REGISTRY.register("any_dimension_spawner_spawn_egg",
			() -> new ForgeSpawnEggItem(LanvirelModEntities.ANY_DIMENSION_SPAWNER, -44800, -65536, new Item.Properties()));
	public static final RegistryObject<Item> TRAPDOOR_GRASS = block(LanvirelModBlocks.TRAPDOOR_GRASS);
	public static final RegistryObject<Item> TRAPDOOR_DIRT = block(LanvirelModBlocks.TRAPDOOR_DIRT);
	/**
	 * CHRONO_CANNON's chrono_cannon_chrono property reads the holder, and GENESIS_RIFLE on the
	 * next line uses ReturnUseTimeProcedure for its using_time key.
	 */
	public static final RegistryObject<Item> CHRONO_CANNON = REGISTRY.register("chrono_cannon", ChronoCannonItem::new);
	public static final RegistryObject<Item> GENESIS_RIFLE = REGISTRY.register("genesis_rifle", GenesisRifleItem::new);
	public static final RegistryObject<Item> HORNET_HAILSTORM = REGISTRY.register("hornet_hailstorm", HornetHailstormItem::new);
	/**
	 * INFINITE_TORMENT's infinite_torment_random property comes from RandomReturnProcedure, which
	 * takes no arguments. Its value therefore cannot depend on the stack, holder or level being
	 * drawn.
	 */
	public static final RegistryObject<Item> INFINITE_TORMENT = REGISTRY.register("infinite_torment", InfiniteTormentItem::new);
	public static final RegistryObject<Item> IMMORTAL_HELMET = REGISTRY.register("immortal_helmet", ImmortalItem.Helmet::new);
	public static final RegistryObject<Item> IMMORTAL_CHESTPLATE = REGISTRY.register("immortal_chestplate", ImmortalItem.Chestplate::new);
	public static final RegistryObject<Item> IMMORTAL_LEGGINGS = REGISTRY.register("immortal_leggings", ImmortalItem.Leggings::new);
	public static final RegistryObject<Item> IMMORTAL_BOOTS = REGISTRY.register("immortal_boots", ImmortalItem.Boots::new);
	/**
	 * Unlike the inline spawn eggs above, these "_egg" entries use their own item classes through
	 * constructor references. No entity type or colours are passed here, so whatever the items do
	 * on use is set inside those classes.
	 */
	public static final RegistryObject<Item> TORMENTOR_EGG = REGISTRY.register("tormentor_egg", TormentorEggItem::new);
	public static final RegistryObject<Item> SPIDER_MOTH_EGG = REGISTRY.register("spider_moth_egg", SpiderMothEggItem::new);
	public static final RegistryObject<Item> SCORPIOID_BLOODLUSTER_EGG = REGISTRY.register("scorpioid_bloodluster_egg", ScorpioidBloodlusterEggItem::new);
	public static final RegistryObject<Item> DRACONIC_VOIDLASHER_EGG = REGISTRY.register("draconic_voidlasher_egg", DraconicVoidlasherEggItem::new);
	/**
	 * WARP_WAYFINDER and the placeholder item below both feed WarpCoolingProcedure with the
	 * holding entity, under two different property keys. Each item's model must name its own key.
	 */
	public static final RegistryObject<Item> WARP_WAYFINDER = REGISTRY.register("warp_wayfinder", WarpWayfinderItem::new);
	public static final RegistryObject<Item> WARP_WAYFINDER_PLACEHOLDER = REGISTRY.register("warp_wayfinder_placeholder", WarpWayfinderPlaceholderItem::new);
	public static final RegistryObject<Item> SPIDER_SUPPLEMENT = REGISTRY.register("spider_supplement", SpiderSupplementItem::new);
	/**
	 * These consumables are ordinary constructor-reference entries. Any food or use behaviour
	 * comes from their item classes, since no properties are set here.
	 */
	public static final RegistryObject<Item> ABYSSAL_STEW = REGISTRY.register("abyssal_stew", AbyssalStewItem::new);
	public static final RegistryObject<Item> SCORCHED_SOUP = REGISTRY.register("scorched_soup", ScorchedSoupItem::new);
	public static final RegistryObject<Item> CRAWLING_CAKE = REGISTRY.register("crawling_cake", CrawlingCakeItem::new);
	public static final RegistryObject<Item> COOKED_HEMOLYMPH = REGISTRY.register("cooked_hemolymph", CookedHemolymphItem::new);
	public static final RegistryObject<Item> RAW_HEMOLYMPH = REGISTRY.register("raw_hemolymph", RawHemolymphItem::new);
	public static final RegistryObject<Item> TIME_SYRUP = REGISTRY.register("time_syrup", TimeSyrupItem::new);
	public static final RegistryObject<Item> VOID_SHERBET = REGISTRY.register("void_sherbet", VoidSherbetItem::new);
	public static final RegistryObject<Item> ENTROPY_SERUM = REGISTRY.register("entropy_serum", EntropySerumItem::new);
	public static final RegistryObject<Item> ELIXIR_OF_SPLINTERED_SANITY = REGISTRY.register("elixir_of_splintered_sanity", ElixirOfSplinteredSanityItem::new);
	/**
	 * Like every block() entry, BARRIER_GAP's item name follows its block id. The field name here
	 * is not used for the registry name at all.
	 */
	public static final RegistryObject<Item> BARRIER_GAP = block(LanvirelModBlocks.BARRIER_GAP);
	public static final RegistryObject<Item> HEMOPLASM = REGISTRY.register("hemoplasm", HemoplasmItem::new);
	public static final RegistryObject<Item> SCORCH_PILLAR = block(LanvirelModBlocks.SCORCH_PILLAR);
	public static final RegistryObject<Item> CRAWLING_ALTAR = block(LanvirelModBlocks.CRAWLING_ALTAR);
	/**
	 * CREATIVE_COOLDOWN_RESET is registered for every side like the others. The client-only
	 * restriction on this class applies to event subscription, not to which items exist.
	 */
	public static final RegistryObject<Item> CREATIVE_COOLDOWN_RESET = REGISTRY.register("creative_cooldown_reset", CreativeCooldownResetItem::new);
	public static final RegistryObject<Item> INVISIBLE_HALF_SLAB = block(LanvirelModBlocks.INVISIBLE_HALF_SLAB);
	public static final RegistryObject<Item> STRUCTURE_FILL_BLOCK = block(LanvirelModBlocks.STRUCTURE_FILL_BLOCK);
	public static final RegistryObject<Item> SILKEN_SOIL = block(LanvirelModBlocks.SILKEN_SOIL);
	public static final RegistryObject<Item> SILKEN_STONE = block(LanvirelModBlocks.SILKEN_STONE);
	/**
	 * SPIDER_EGG is a block item whose name comes from the block id. The many "spider_..._egg"
	 * items below use literals. A block id matching one of those literals would make the second
	 * register call throw.
	 */
	public static final RegistryObject<Item> SPIDER_EGG = block(LanvirelModBlocks.SPIDER_EGG);
	public static final RegistryObject<Item> SPIDER_COCOON = block(LanvirelModBlocks.SPIDER_COCOON);
	public static final RegistryObject<Item> SPIDER_COCOON_CREEPER = block(LanvirelModBlocks.SPIDER_COCOON_CREEPER);
	public static final RegistryObject<Item> SPIDER_COCOON_SKELETON = block(LanvirelModBlocks.SPIDER_COCOON_SKELETON);
	public static final RegistryObject<Item> SPIDER_COCOON_VILLAGER = block(LanvirelModBlocks.SPIDER_COCOON_VILLAGER);
	public static final RegistryObject<Item> WEB_WALL = block(LanvirelModBlocks.WEB_WALL);
	public static final RegistryObject<Item> WEB_LINE = block(LanvirelModBlocks.WEB_LINE);
	public static final RegistryObject<Item> SPIDER_COCOON_PLAYER = block(LanvirelModBlocks.SPIDER_COCOON_PLAYER);
	/**
	 * From here the egg entries are all plain constructor references with unique literals. Adding
	 * another follows the same shape, with a name not yet used anywhere in this list.
	 */
	public static final RegistryObject<Item> ARACHNOID_TRISECTOR_EGG = REGISTRY.register("arachnoid_trisector_egg", ArachnoidTrisectorEggItem::new);
	public static final RegistryObject<Item> SPIDER_LUNGER_EGG = REGISTRY.register("spider_lunger_egg", SpiderLungerEggItem::new);
	public static final RegistryObject<Item> SPIDER_LARVAE_EGG = REGISTRY.register("spider_larvae_egg", SpiderLarvaeEggItem::new);
	public static final RegistryObject<Item> SPIDER_LURKER_EGG = REGISTRY.register("spider_lurker_egg", SpiderLurkerEggItem::new);
	public static final RegistryObject<Item> SPIDER_BROOD_EGG = REGISTRY.register("spider_brood_egg", SpiderBroodEggItem::new);
	public static final RegistryObject<Item> SPIDER_JUMP_EGG = REGISTRY.register("spider_jump_egg", SpiderJumpEggItem::new);
	public static final RegistryObject<Item> SPIDER_RECLUSE_EGG = REGISTRY.register("spider_recluse_egg", SpiderRecluseEggItem::new);
	public static final RegistryObject<Item> SPIDER_FLAT_EGG = REGISTRY.register("spider_flat_egg", SpiderFlatEggItem::new);
	public static final RegistryObject<Item> SPIDER_MATRIARCH_LARVAE_EGG = REGISTRY.register("spider_matriarch_larvae_egg", SpiderMatriarchLarvaeEggItem::new);
	public static final RegistryObject<Item> SPIDER_OBSTRUCTER_EGG = REGISTRY.register("spider_obstructer_egg", SpiderObstructerEggItem::new);
	public static final RegistryObject<Item> SPIDER_FUNNEL_EGG = REGISTRY.register("spider_funnel_egg", SpiderFunnelEggItem::new);
	public static final RegistryObject<Item> SPIDER_AMBUSHER_EGG = REGISTRY.register("spider_ambusher_egg", SpiderAmbusherEggItem::new);
	public static final RegistryObject<Item> SPIDER_GOLIATH_EGG = REGISTRY.register("spider_goliath_egg", SpiderGoliathEggItem::new);
	public static final RegistryObject<Item> SPIDER_PROWLER_EGG = REGISTRY.register("spider_prowler_egg", SpiderProwlerEggItem::new);
	public static final RegistryObject<Item> SPIDER_REAPER_EGG = REGISTRY.register("spider_reaper_egg", SpiderReaperEggItem::new);
	public static final RegistryObject<Item> SPIDER_SNATCHER_EGG = REGISTRY.register("spider_snatcher_egg", SpiderSnatcherEggItem::new);
	public static final RegistryObject<Item> SPIDER_MATRIARCH_EGG = REGISTRY.register("spider_matriarch_egg", SpiderMatriarchEggItem::new);
	public static final RegistryObject<Item> SPIDER_INFESTOR_EGG = REGISTRY.register("spider_infestor_egg", SpiderInfestorEggItem::new);
	public static final RegistryObject<Item> SOLIFUGE_SKULKER_EGG = REGISTRY.register("solifuge_skulker_egg", SolifugeSkulkerEggItem::new);
	public static final RegistryObject<Item> CENTIPEDE_EVICTOR_EGG = REGISTRY.register("centipede_evictor_egg", CentipedeEvictorEggItem::new);
	public static final RegistryObject<Item> CENTIPEDE_EVICTOR_LARVAE_EGG = REGISTRY.register("centipede_evictor_larvae_egg", CentipedeEvictorLarvaeEggItem::new);
	public static final RegistryObject<Item> CENTIPEDE_STALKER_EGG = REGISTRY.register("centipede_stalker_egg", CentipedeStalkerEggItem::new);
	public static final RegistryObject<Item> ARTHROPLEURA_ABOMINATION_EGG = REGISTRY.register("arthropleura_abomination_egg", ArthropleuraAbominationEggItem::new);
	public static final RegistryObject<Item> WASP_NEMESIS_EGG = REGISTRY.register("wasp_nemesis_egg", WaspNemesisEggItem::new);
	public static final RegistryObject<Item> CRAB_CONSTRICTOR_EGG = REGISTRY.register("crab_constrictor_egg", CrabConstrictorEggItem::new);
	public static final RegistryObject<Item> ANT_ARSONIST_WORKER_EGG = REGISTRY.register("ant_arsonist_worker_egg", AntArsonistWorkerEggItem::new);
	public static final RegistryObject<Item> ANT_ARSONIST_EGG = REGISTRY.register("ant_arsonist_egg", AntArsonistEggItem::new);
	public static final RegistryObject<Item> ANT_ARSONIST_DRONE_EGG = REGISTRY.register("ant_arsonist_drone_egg", AntArsonistDroneEggItem::new);
	public static final RegistryObject<Item> ANT_ARSONIST_SOLDIER_EGG = REGISTRY.register("ant_arsonist_soldier_egg", AntArsonistSoldierEggItem::new);
	public static final RegistryObject<Item> ANT_ARSONIST_ALATE_QUEEN_EGG = REGISTRY.register("ant_arsonist_alate_queen_egg", AntArsonistAlateQueenEggItem::new);
	public static final RegistryObject<Item> TERMITE_TUNNELER_WORKER_EGG = REGISTRY.register("termite_tunneler_worker_egg", TermiteTunnelerWorkerEggItem::new);
	public static final RegistryObject<Item> TERMITE_TUNNELER_SOLDIER_EGG = REGISTRY.register("termite_tunneler_soldier_egg", TermiteTunnelerSoldierEggItem::new);
	public static final RegistryObject<Item> TERMITE_TUNNELER_ALATE_EGG = REGISTRY.register("termite_tunneler_alate_egg", TermiteTunnelerAlateEggItem::new);
	public static final RegistryObject<Item> TERMITE_TUNNELER_KING_EGG = REGISTRY.register("termite_tunneler_king_egg", TermiteTunnelerKingEggItem::new);
	public static final RegistryObject<Item> TERMITE_TUNNELER_QUEEN_EGG = REGISTRY.register("termite_tunneler_queen_egg", TermiteTunnelerQueenEggItem::new);
	public static final RegistryObject<Item> SCORPION_STRIKER_EGG = REGISTRY.register("scorpion_striker_egg", ScorpionStrikerEggItem::new);
	public static final RegistryObject<Item> MILLIPEDE_MARAUDER_EGG = REGISTRY.register("millipede_marauder_egg", MillipedeMarauderEggItem::new);
	public static final RegistryObject<Item> VENUS_FLYTRAP_EGG = REGISTRY.register("venus_flytrap_egg", VenusFlytrapEggItem::new);
	public static final RegistryObject<Item> MAGGOT_LARVAE_EGG = REGISTRY.register("maggot_larvae_egg", MaggotLarvaeEggItem::new);
	public static final RegistryObject<Item> BEETLE_TICK_MITE_EGG = REGISTRY.register("beetle_tick_mite_egg", BeetleTickMiteEggItem::new);
	public static final RegistryObject<Item> BEETLE_BULWARK_EGG = REGISTRY.register("beetle_bulwark_egg", BeetleBulwarkEggItem::new);
	public static final RegistryObject<Item> SILVERFISH_SPECTRE_EGG = REGISTRY.register("silverfish_spectre_egg", SilverfishSpectreEggItem::new);
	public static final RegistryObject<Item> LONG_LEGS_EGG = REGISTRY.register("long_legs_egg", LongLegsEggItem::new);
	public static final RegistryObject<Item> ROACH_RIVERSPAWN_EGG = REGISTRY.register("roach_riverspawn_egg", RoachRiverspawnEggItem::new);
	public static final RegistryObject<Item> MANTIS_MUTILATOR_EGG = REGISTRY.register("mantis_mutilator_egg", MantisMutilatorEggItem::new);
	public static final RegistryObject<Item> HORNET_HARBINGER_GIANT_EGG = REGISTRY.register("hornet_harbinger_giant_egg", HornetHarbingerGiantEggItem::new);
	public static final RegistryObject<Item> HORNET_HARBINGER_EGG = REGISTRY.register("hornet_harbinger_egg", HornetHarbingerEggItem::new);
	public static final RegistryObject<Item> FLY_FESTERER_EGG = REGISTRY.register("fly_festerer_egg", FlyFestererEggItem::new);
	public static final RegistryObject<Item> MOTH_MOONTRACKER_EGG = REGISTRY.register("moth_moontracker_egg", MothMoontrackerEggItem::new);
	public static final RegistryObject<Item> BUTTERFLY_BEWITCHER_EGG = REGISTRY.register("butterfly_bewitcher_egg", ButterflyBewitcherEggItem::new);
	public static final RegistryObject<Item> BUTTERFLY_BEWITCHER_GIANT_EGG = REGISTRY.register("butterfly_bewitcher_giant_egg", ButterflyBewitcherGiantEggItem::new);
	public static final RegistryObject<Item> LOCUST_LANDSCOURGE_EGG = REGISTRY.register("locust_landscourge_egg", LocustLandscourgeEggItem::new);
	public static final RegistryObject<Item> MOSQUITO_MORBIDITY_EGG = REGISTRY.register("mosquito_morbidity_egg", MosquitoMorbidityEggItem::new);
	public static final RegistryObject<Item> LONG_LEGS_FLY_EGG = REGISTRY.register("long_legs_fly_egg", LongLegsFlyEggItem::new);
	public static final RegistryObject<Item> DRAGONFLY_DREADNOUGHT_EGG = REGISTRY.register("dragonfly_dreadnought_egg", DragonflyDreadnoughtEggItem::new);
	public static final RegistryObject<Item> BLOOD_WORM_EGG = REGISTRY.register("blood_worm_egg", BloodWormEggItem::new);
	public static final RegistryObject<Item> STICK_BUG_EGG = REGISTRY.register("stick_bug_egg", StickBugEggItem::new);
	/**
	 * SINGULARITY_SCYTHE and SCYTHE_DISPLAY further down are two separate registrations with
	 * unrelated classes; nothing links them in this class.
	 */
	public static final RegistryObject<Item> SINGULARITY_SCYTHE = REGISTRY.register("singularity_scythe", SingularityScytheItem::new);
	public static final RegistryObject<Item> COBWEB_PASSABLE = block(LanvirelModBlocks.COBWEB_PASSABLE);
	/**
	 * TROPHY and MOB_TROPHY are block items named from their blocks, while TROPHY_ITEM uses the
	 * literal "trophy_item". A block renamed to "trophy_item" would collide with it and throw at
	 * registration.
	 */
	public static final RegistryObject<Item> TROPHY = block(LanvirelModBlocks.TROPHY);
	public static final RegistryObject<Item> MOB_TROPHY = block(LanvirelModBlocks.MOB_TROPHY);
	public static final RegistryObject<Item> TROPHY_ITEM = REGISTRY.register("trophy_item", TrophyItemItem::new);
	/**
	 * SEISMIC_PULSE's seismic_pulse_active property is computed from the holder by
	 * SeismicPropertyProcedure.
	 */
	public static final RegistryObject<Item> SEISMIC_PULSE = REGISTRY.register("seismic_pulse", SeismicPulseItem::new);
	public static final RegistryObject<Item> VENOM_TYPHOON = REGISTRY.register("venom_typhoon", VenomTyphoonItem::new);
	public static final RegistryObject<Item> SPIDER_SINKER_EGG = REGISTRY.register("spider_sinker_egg", SpiderSinkerEggItem::new);
	public static final RegistryObject<Item> DIABOLOS_DECIMATOR_EGG = REGISTRY.register("diabolos_decimator_egg", DiabolosDecimatorEggItem::new);
	public static final RegistryObject<Item> SCYTHE_DISPLAY = REGISTRY.register("scythe_display", ScytheDisplayItem::new);
	/**
	 * ASCE registers under the literal "asce" with AsceItem's constructor, in the same way as its
	 * neighbours.
	 */
	public static final RegistryObject<Item> ASCE = REGISTRY.register("asce", AsceItem::new);
	public static final RegistryObject<Item> ASCENDED_TORMENT = REGISTRY.register("ascended_torment", AscendedTormentItem::new);
	public static final RegistryObject<Item> TORMENTED_PRISM = REGISTRY.register("tormented_prism", TormentedPrismItem::new);
	public static final RegistryObject<Item> COLOSSAL_WEB = REGISTRY.register("colossal_web", ColossalWebItem::new);
	/**
	 * PRIMORDIAL_GAZE, SPATIAL_RIFT and BLOODTHIRSTY_SWARM each get an "_active" property in
	 * clientLoad. Each property is computed from the holding entity by its own procedure.
	 */
	public static final RegistryObject<Item> PRIMORDIAL_GAZE = REGISTRY.register("primordial_gaze", PrimordialGazeItem::new);
	public static final RegistryObject<Item> SPATIAL_RIFT = REGISTRY.register("spatial_rift", SpatialRiftItem::new);
	public static final RegistryObject<Item> BLOODTHIRSTY_SWARM = REGISTRY.register("bloodthirsty_swarm", BloodthirstySwarmItem::new);
	public static final RegistryObject<Item> SPIDER_COLOSSUS_EGG = REGISTRY.register("spider_colossus_egg", SpiderColossusEggItem::new);
	public static final RegistryObject<Item> SCORPION_IMPALER_EGG = REGISTRY.register("scorpion_impaler_egg", ScorpionImpalerEggItem::new);
	/**
	 * The last field has no special role. A new entry can go anywhere after REGISTRY, because the
	 * helper methods below can be called from any static initialiser regardless of where they are
	 * declared.
	 */
	public static final RegistryObject<Item> WARP_SINKHOLE = REGISTRY.register("warp_sinkhole", WarpSinkholeItem::new);

	/**
	 * This overload creates a fresh Item.Properties on every call. No two block items share one
	 * properties object, and each gets the defaults.
	 */
	private static RegistryObject<Item> block(RegistryObject<Block> block) {
		return block(block, new Item.Properties());
	}

	/**
	 * The given properties object is captured by the lambda and only handed to BlockItem when the
	 * supplier runs. Anything done to that object before registration is therefore still visible
	 * to the item.
	 */
	private static RegistryObject<Item> block(RegistryObject<Block> block, Item.Properties properties) {
		// getId() can be read now because a RegistryObject carries its name from creation. The
		// item name is therefore fixed during static initialisation. block.get() sits inside the
		// lambda because the Block only exists once the block registry is filled, which Forge does
		// before items.
		return REGISTRY.register(block.getId().m_135815_(), () -> new BlockItem(block.get(), properties));
	}

	/**
	 * FMLClientSetupEvent fires after the registries are filled. Every .get() on an item field
	 * inside this method therefore returns the registered Item instead of failing.
	 */
	@SubscribeEvent
	@OnlyIn(Dist.CLIENT)
	public static void clientLoad(FMLClientSetupEvent event) {
		// Setup event handlers may run off the main thread. enqueueWork defers these
		// ItemProperties writes to the main thread, so they do not race with other mods touching
		// the same property map.
		event.enqueueWork(() -> {
			// Each registration maps an item and a key to a function that the renderer calls when
			// resolving the item model's overrides. A predicate in the model JSON names the key
			// and a threshold, and an override applies when the returned value is at least that
			// threshold. With thresholds 0.5 then 1.0, a return of 0.7 matches only the first. A
			// return of 1.0 matches both, and the later override in the file wins.
			ItemProperties.register(ABYSS_ASCENDANT.get(), new ResourceLocation("lanvirel:abyss_ascendant_poweredup"), (itemStackToRender, clientWorld, entity, itemEntityId) -> {
				return (float) AbyssAscendantPropertyValueProviderProcedure.execute(entity);
			});
			// The entity argument can be null when a stack is drawn without a holder, for example
			// as a dropped item entity. AscendantFullPowerPropertyProcedure then receives null.
			// The result is cast to float because the property function must return a float.
			ItemProperties.register(ABYSS_ASCENDANT.get(), new ResourceLocation("lanvirel:abyss_ascendant_fullpower"), (itemStackToRender, clientWorld, entity, itemEntityId) -> {
				return (float) AscendantFullPowerPropertyProcedure.execute(entity);
			});
			// This third key on the same item is independent of the other two. An override can
			// require all three predicates at once, and it matches only if every value meets its
			// threshold.
			ItemProperties.register(ABYSS_ASCENDANT.get(), new ResourceLocation("lanvirel:abyss_ascendant_anim"), (itemStackToRender, clientWorld, entity, itemEntityId) -> {
				return (float) AscendantAnimProcedure.execute(entity);
			});
			// HedonicGemPropertyValueProviderProcedure takes no arguments. The flashcore value
			// therefore cannot depend on which stack, holder or level is being drawn, and it is
			// shared in kind with HEDONIC_GEM's property below.
			ItemProperties.register(CORE_OF_ETERNAL_SUFFERING.get(), new ResourceLocation("lanvirel:core_of_eternal_suffering_flashcore"),
					(itemStackToRender, clientWorld, entity, itemEntityId) -> {
						return (float) HedonicGemPropertyValueProviderProcedure.execute();
					});
			// Only the holder is passed. Two stacks of this summoner held by one entity get the
			// same value, even if their own stored data differs.
			ItemProperties.register(SPIDER_MOTH_SUMMONER.get(), new ResourceLocation("lanvirel:spider_moth_summoner_empty"), (itemStackToRender, clientWorld, entity, itemEntityId) -> {
				return (float) SpiderMothSummonerPropertyValueProviderProcedure.execute(entity);
			});
			// The key "blocking" has no namespace, so ResourceLocation places it in the default
			// minecraft namespace. The function reused here is whatever m_117829_ returns for
			// Items.f_42740_ under that key. The lookup runs once, at this call, not on every
			// render.
			ItemProperties.register(ETHEREAL_STAFF.get(), new ResourceLocation("blocking"), ItemProperties.m_117829_(Items.f_42740_, new ResourceLocation("blocking")));
			// VitalityViewfinderPropertyValueProviderProcedure receives the stack itself, not the
			// holder. The model can therefore change from data on that stack while it sits in any
			// inventory slot.
			ItemProperties.register(VITALITY_VIEWFINDER.get(), new ResourceLocation("lanvirel:vitality_viewfinder_lensmode"), (itemStackToRender, clientWorld, entity, itemEntityId) -> {
				return (float) VitalityViewfinderPropertyValueProviderProcedure.execute(itemStackToRender);
			});
			// CrusherClawPropertyValueProviderProcedure receives only the entity, so the value is
			// the same for every crusher claw that entity carries.
			ItemProperties.register(CRUSHER_CLAW.get(), new ResourceLocation("lanvirel:crusher_claw_timeused"), (itemStackToRender, clientWorld, entity, itemEntityId) -> {
				return (float) CrusherClawPropertyValueProviderProcedure.execute(entity);
			});
			// The key name ends in "compass1", and the crawling compass model's predicate must
			// spell it exactly. A mismatch leaves the property unread and the base model always
			// shown.
			ItemProperties.register(CRAWLING_COMPASS.get(), new ResourceLocation("lanvirel:crawling_compass_compass1"), (itemStackToRender, clientWorld, entity, itemEntityId) -> {
				return (float) CompassVersionsProcedure.execute(entity);
			});
			// Same argument-free provider as the flashcore property. The hedonic gem's value is
			// therefore independent of the stack and holder being drawn.
			ItemProperties.register(HEDONIC_GEM.get(), new ResourceLocation("lanvirel:hedonic_gem_randomfifty"), (itemStackToRender, clientWorld, entity, itemEntityId) -> {
				return (float) HedonicGemPropertyValueProviderProcedure.execute();
			});
			// BlackWidowBowPropertyValueProviderProcedure takes the entity. With a null holder,
			// such as a dropped bow, the value is whatever that procedure returns for null.
			ItemProperties.register(BLACK_WIDOW_BOW.get(), new ResourceLocation("lanvirel:black_widow_bow_timeusing"), (itemStackToRender, clientWorld, entity, itemEntityId) -> {
				return (float) BlackWidowBowPropertyValueProviderProcedure.execute(entity);
			});
			// TormentorSummonerPropertyValueProviderProcedure receives only the holder, mirroring
			// the spider moth summoner's registration above under a different key.
			ItemProperties.register(TORMENTOR_SUMMONER.get(), new ResourceLocation("lanvirel:tormentor_summoner_empty"), (itemStackToRender, clientWorld, entity, itemEntityId) -> {
				return (float) TormentorSummonerPropertyValueProviderProcedure.execute(entity);
			});
			// ReturnUseTimeProcedure is registered here and for three other items, always given
			// the holding entity. Each item gets its own key, but all four compute the value the
			// same way.
			ItemProperties.register(VORTEX_VANGUARD.get(), new ResourceLocation("lanvirel:vortex_vanguard_usetime"), (itemStackToRender, clientWorld, entity, itemEntityId) -> {
				return (float) ReturnUseTimeProcedure.execute(entity);
			});
			// TemporalTransmitterPropertyValueProviderProcedure reads the stack, so the flatmode
			// value travels with that stack rather than with whoever holds it.
			ItemProperties.register(TEMPOROSPATIAL_TRANSMITTER.get(), new ResourceLocation("lanvirel:temporospatial_transmitter_flatmode"),
					(itemStackToRender, clientWorld, entity, itemEntityId) -> {
						return (float) TemporalTransmitterPropertyValueProviderProcedure.execute(itemStackToRender);
					});
			// Same shared use-time procedure and holder argument as VORTEX_VANGUARD's, under the
			// key spear_of_paralysis_usetime.
			ItemProperties.register(SPEAR_OF_PARALYSIS.get(), new ResourceLocation("lanvirel:spear_of_paralysis_usetime"), (itemStackToRender, clientWorld, entity, itemEntityId) -> {
				return (float) ReturnUseTimeProcedure.execute(entity);
			});
			// OblivionRayPropertyValueProviderProcedure receives the stack, so the mining_mode
			// predicate reflects data on that particular stack.
			ItemProperties.register(OBLIVION_RAY.get(), new ResourceLocation("lanvirel:oblivion_ray_mining_mode"), (itemStackToRender, clientWorld, entity, itemEntityId) -> {
				return (float) OblivionRayPropertyValueProviderProcedure.execute(itemStackToRender);
			});
			// WarpConnectorPropertyValueProviderProcedure is given the stack. Each warp
			// connector's warpfound value can therefore differ, even in one player's inventory.
			ItemProperties.register(WARP_CONNECTOR.get(), new ResourceLocation("lanvirel:warp_connector_warpfound"), (itemStackToRender, clientWorld, entity, itemEntityId) -> {
				return (float) WarpConnectorPropertyValueProviderProcedure.execute(itemStackToRender);
			});
			// Again ReturnUseTimeProcedure with the holder, keyed visionary_spear_usetime so the
			// spear's model file can name it separately.
			ItemProperties.register(VISIONARY_SPEAR.get(), new ResourceLocation("lanvirel:visionary_spear_usetime"), (itemStackToRender, clientWorld, entity, itemEntityId) -> {
				return (float) ReturnUseTimeProcedure.execute(entity);
			});
			// CelestialBarrierPropertyValueProviderProcedure receives only the entity. A barrier
			// stack with no holder gets whatever that procedure yields for null.
			ItemProperties.register(CELESTIAL_BARRIER.get(), new ResourceLocation("lanvirel:celestial_barrier_active"), (itemStackToRender, clientWorld, entity, itemEntityId) -> {
				return (float) CelestialBarrierPropertyValueProviderProcedure.execute(entity);
			});
			// ChronoCannonPropertyValueProviderProcedure is passed the holder, keyed
			// chrono_cannon_chrono.
			ItemProperties.register(CHRONO_CANNON.get(), new ResourceLocation("lanvirel:chrono_cannon_chrono"), (itemStackToRender, clientWorld, entity, itemEntityId) -> {
				return (float) ChronoCannonPropertyValueProviderProcedure.execute(entity);
			});
			// The fourth registration of ReturnUseTimeProcedure, here keyed
			// genesis_rifle_using_time. Unlike the other three, its key name ends in "using_time"
			// rather than "usetime", and the model must match that spelling.
			ItemProperties.register(GENESIS_RIFLE.get(), new ResourceLocation("lanvirel:genesis_rifle_using_time"), (itemStackToRender, clientWorld, entity, itemEntityId) -> {
				return (float) ReturnUseTimeProcedure.execute(entity);
			});
			// RandomReturnProcedure takes no arguments and is called on each model resolution.
			// Successive frames can therefore pick different overrides if it returns varying
			// values.
			ItemProperties.register(INFINITE_TORMENT.get(), new ResourceLocation("lanvirel:infinite_torment_random"), (itemStackToRender, clientWorld, entity, itemEntityId) -> {
				return (float) RandomReturnProcedure.execute();
			});
			// WarpCoolingProcedure receives the holder. The wayfinder's warp_cooldown value
			// depends on that entity, not on the stack.
			ItemProperties.register(WARP_WAYFINDER.get(), new ResourceLocation("lanvirel:warp_wayfinder_warp_cooldown"), (itemStackToRender, clientWorld, entity, itemEntityId) -> {
				return (float) WarpCoolingProcedure.execute(entity);
			});
			// The placeholder reuses WarpCoolingProcedure under its own key,
			// warp_wayfinder_placeholder_warp_cooldown. Both wayfinder items therefore get the
			// same value from the same holder.
			ItemProperties.register(WARP_WAYFINDER_PLACEHOLDER.get(), new ResourceLocation("lanvirel:warp_wayfinder_placeholder_warp_cooldown"),
					(itemStackToRender, clientWorld, entity, itemEntityId) -> {
						return (float) WarpCoolingProcedure.execute(entity);
					});
			// SeismicPropertyProcedure is given only the entity. The active predicate is therefore
			// shared by every seismic pulse that entity carries.
			ItemProperties.register(SEISMIC_PULSE.get(), new ResourceLocation("lanvirel:seismic_pulse_active"), (itemStackToRender, clientWorld, entity, itemEntityId) -> {
				return (float) SeismicPropertyProcedure.execute(entity);
			});
			// PrimordialPropertyProcedure receives the holder, keyed primordial_gaze_active.
			ItemProperties.register(PRIMORDIAL_GAZE.get(), new ResourceLocation("lanvirel:primordial_gaze_active"), (itemStackToRender, clientWorld, entity, itemEntityId) -> {
				return (float) PrimordialPropertyProcedure.execute(entity);
			});
			// SpatialPropertyProcedure receives the holder, keyed spatial_rift_active.
			ItemProperties.register(SPATIAL_RIFT.get(), new ResourceLocation("lanvirel:spatial_rift_active"), (itemStackToRender, clientWorld, entity, itemEntityId) -> {
				return (float) SpatialPropertyProcedure.execute(entity);
			});
			// BloodthirstyPropertyProcedure receives the holder and fills in the last "_active"
			// key in this queued block. All of these registrations run together once the queued
			// work executes.
			ItemProperties.register(BLOODTHIRSTY_SWARM.get(), new ResourceLocation("lanvirel:bloodthirsty_swarm_active"), (itemStackToRender, clientWorld, entity, itemEntityId) -> {
				return (float) BloodthirstyPropertyProcedure.execute(entity);
			});
		});
	}
}
