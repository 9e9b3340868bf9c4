/*
 * Declares the mod's items as deferred registry entries and hooks up the few parts that need the
 * finished items. Static fields run top to bottom when the class loads, and each adds one named
 * factory to REGISTRY: a custom item class's constructor, a BlockItem built by block() for a block
 * holder from LanvirelModBlocks, or a DeferredSpawnEggItem tied to an entity holder from
 * LanvirelModEntities. No Item exists until the register fires, so get() on a field belongs in
 * code that runs after item registration, as in both handlers here. registerCapabilities gives
 * three items an inventory, and the client-only nested class binds model properties to procedure
 * values.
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
import net.lanvirel.item.AscendantStaffItem;
import net.lanvirel.item.AscendedTormentItem;
import net.lanvirel.item.BaneOfTheDarknessItem;
import net.lanvirel.item.BeetleBulwarkEggItem;
import net.lanvirel.item.BeetleTickMiteEggItem;
import net.lanvirel.item.BlackWidowBowItem;
import net.lanvirel.item.BladeDisplayItem;
import net.lanvirel.item.BloodWormEggItem;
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
import net.lanvirel.item.SpearOfParalysisItem;
import net.lanvirel.item.SpectralIngotItem;
import net.lanvirel.item.SpectralItem;
import net.lanvirel.item.SpectralShardItem;
import net.lanvirel.item.SpiderAmbusherEggItem;
import net.lanvirel.item.SpiderBroodEggItem;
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
import net.lanvirel.item.WarpStaffItem;
import net.lanvirel.item.WarpWayfinderItem;
import net.lanvirel.item.WarpWayfinderPlaceholderItem;
import net.lanvirel.item.WaspNemesisEggItem;
import net.lanvirel.item.inventory.ProwlerPackInventoryCapability;
import net.lanvirel.item.inventory.SingularitySatchelInventoryCapability;
import net.lanvirel.item.inventory.WarpWayfinderInventoryCapability;
import net.lanvirel.procedures.AbyssAscendantPropertyValueProviderProcedure;
import net.lanvirel.procedures.AscendantAnimProcedure;
import net.lanvirel.procedures.AscendantFullPowerPropertyProcedure;
import net.lanvirel.procedures.BlackWidowBowPropertyValueProviderProcedure;
import net.lanvirel.procedures.CelestialBarrierPropertyValueProviderProcedure;
import net.lanvirel.procedures.ChronoCannonPropertyValueProviderProcedure;
import net.lanvirel.procedures.CompassVersionsProcedure;
import net.lanvirel.procedures.CrusherClawPropertyValueProviderProcedure;
import net.lanvirel.procedures.HedonicGemPropertyValueProviderProcedure;
import net.lanvirel.procedures.OblivionRayPropertyValueProviderProcedure;
import net.lanvirel.procedures.RandomReturnProcedure;
import net.lanvirel.procedures.ReturnUseTimeProcedure;
import net.lanvirel.procedures.SeismicPropertyProcedure;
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
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.DeferredSpawnEggItem;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

@EventBusSubscriber(bus = EventBusSubscriber.Bus.MOD)
public class LanvirelModItems {
	/**
	 * The namespace "lanvirel" plus each path below forms the item id. Each path must be unique
	 * within this register, because a repeated name is refused at registration. Paths may use only
	 * the characters a ResourceLocation path allows: lowercase letters, digits, '_', '-', '.' and
	 * '/'. Saved worlds store items by this id, so renaming one leaves existing stacks of that
	 * item unresolved when the world loads.
	 */
	public static final DeferredRegister.Items REGISTRY = DeferredRegister.createItems("lanvirel");
	/**
	 * Static fields initialise in the order they are written, so REGISTRY must stay declared above
	 * this line. If it were moved below, every register call here would run against a null field
	 * and the class would fail to initialise. Each field keeps the holder that register returns
	 * and is typed DeferredItem<Item>, so code that needs a method of the concrete item class must
	 * cast the result of get(). This entry goes through block(), so it is a plain BlockItem.
	 */
	public static final DeferredItem<Item> MANGLED_SPIDER_FLESH = block(LanvirelModBlocks.MANGLED_SPIDER_FLESH);
	/**
	 * The constructor reference acts as the factory. The register calls it once when items are
	 * registered and keeps the single instance it returns, which every stack of this id then
	 * shares, so per-stack data cannot be kept in fields of the item object. The path is also the
	 * key for the item's model and its translation key under the lanvirel namespace, so those
	 * resources must use the same path.
	 */
	public static final DeferredItem<Item> BANE_OF_THE_DARKNESS = REGISTRY.register("bane_of_the_darkness", BaneOfTheDarknessItem::new);
	public static final DeferredItem<Item> ABYSSAL_PICKAXE = REGISTRY.register("abyssal_pickaxe", AbyssalPickaxeItem::new);
	public static final DeferredItem<Item> MAGGOT_GRUB = REGISTRY.register("maggot_grub", MaggotGrubItem::new);
	public static final DeferredItem<Item> BUCKET_OF_ROACHES = REGISTRY.register("bucket_of_roaches", BucketOfRoachesItem::new);
	public static final DeferredItem<Item> BUCKET_OF_MAGGOTS = REGISTRY.register("bucket_of_maggots", BucketOfMaggotsItem::new);
	public static final DeferredItem<Item> ROACH_NYMPH = REGISTRY.register("roach_nymph", RoachNymphItem::new);
	public static final DeferredItem<Item> ABYSSAL_SHARD = REGISTRY.register("abyssal_shard", AbyssalShardItem::new);
	public static final DeferredItem<Item> SPIDER_FLAT_JAR = REGISTRY.register("spider_flat_jar", SpiderFlatJarItem::new);
	public static final DeferredItem<Item> MANTLE_OF_VITALITY = REGISTRY.register("mantle_of_vitality", MantleOfVitalityItem::new);
	public static final DeferredItem<Item> SPIDER_JAR = REGISTRY.register("spider_jar", SpiderJarItem::new);
	public static final DeferredItem<Item> GIANT_SPINNERET = REGISTRY.register("giant_spinneret", GiantSpinneretItem::new);
	public static final DeferredItem<Item> BLADE_DISPLAY = REGISTRY.register("blade_display", BladeDisplayItem::new);
	public static final DeferredItem<Item> ABYSSAL_BLADE = REGISTRY.register("abyssal_blade", AbyssalBladeItem::new);
	public static final DeferredItem<Item> NECROTIC_FANG = REGISTRY.register("necrotic_fang", NecroticFangItem::new);
	public static final DeferredItem<Item> DAGGER_OF_DISSOLUTION = REGISTRY.register("dagger_of_dissolution", DaggerOfDissolutionItem::new);
	public static final DeferredItem<Item> ABYSSAL_DAGGER = REGISTRY.register("abyssal_dagger", AbyssalDaggerItem::new);
	public static final DeferredItem<Item> TARANTULA_TETHER = REGISTRY.register("tarantula_tether", TarantulaTetherItem::new);
	/**
	 * The client handler below attaches three model properties to this item, more than to any
	 * other entry, so its model can react to each of them separately.
	 */
	public static final DeferredItem<Item> ABYSS_ASCENDANT = REGISTRY.register("abyss_ascendant", AbyssAscendantItem::new);
	public static final DeferredItem<Item> CORE_OF_ETERNAL_SUFFERING = REGISTRY.register("core_of_eternal_suffering", CoreOfEternalSufferingItem::new);
	public static final DeferredItem<Item> SPIDER_MOTH_SUMMONER = REGISTRY.register("spider_moth_summoner", SpiderMothSummonerItem::new);
	public static final DeferredItem<Item> VENOMOUS_APPENDAGE = REGISTRY.register("venomous_appendage", VenomousAppendageItem::new);
	public static final DeferredItem<Item> FIRE_OPAL = REGISTRY.register("fire_opal", FireOpalItem::new);
	public static final DeferredItem<Item> ASCENDANT_STAFF = REGISTRY.register("ascendant_staff", AscendantStaffItem::new);
	/**
	 * Blocks and plain items are mixed freely in this list. Which factory builds an entry depends
	 * only on whether the line calls block() or REGISTRY.register, not on where it sits.
	 * Block.asItem() for this block resolves to the BlockItem made here; without this line the
	 * block would have no stack form and asItem() would return air.
	 */
	public static final DeferredItem<Item> BLOCK_OF_FIRE_OPAL = block(LanvirelModBlocks.BLOCK_OF_FIRE_OPAL);
	public static final DeferredItem<Item> FIRE_OPAL_SHARD = REGISTRY.register("fire_opal_shard", FireOpalShardItem::new);
	public static final DeferredItem<Item> MANGLED_SCORPION_FLESH = block(LanvirelModBlocks.MANGLED_SCORPION_FLESH);
	public static final DeferredItem<Item> ETHEREAL_STAFF = REGISTRY.register("ethereal_staff", EtherealStaffItem::new);
	public static final DeferredItem<Item> BUG_REPELLANT = REGISTRY.register("bug_repellant", BugRepellantItem::new);
	public static final DeferredItem<Item> BURNING_GLANDS = REGISTRY.register("burning_glands", BurningGlandsItem::new);
	public static final DeferredItem<Item> FORMIC_FIREBLASTER = REGISTRY.register("formic_fireblaster", FormicFireblasterItem::new);
	public static final DeferredItem<Item> HYPNOTIC_HELLBLASTER = REGISTRY.register("hypnotic_hellblaster", HypnoticHellblasterItem::new);
	public static final DeferredItem<Item> BLOCK_OF_ABYSSAL_CRYSTAL = block(LanvirelModBlocks.BLOCK_OF_ABYSSAL_CRYSTAL);
	/**
	 * Each armour set is one outer class with four nested classes, one per slot, and each slot is
	 * registered under its own path sharing the set's prefix. The same four-line shape repeats for
	 * every armour set below, so adding a set means four entries, each naming the matching nested
	 * class.
	 */
	public static final DeferredItem<Item> INFERNAL_HELMET = REGISTRY.register("infernal_helmet", InfernalItem.Helmet::new);
	public static final DeferredItem<Item> INFERNAL_CHESTPLATE = REGISTRY.register("infernal_chestplate", InfernalItem.Chestplate::new);
	public static final DeferredItem<Item> INFERNAL_LEGGINGS = REGISTRY.register("infernal_leggings", InfernalItem.Leggings::new);
	public static final DeferredItem<Item> INFERNAL_BOOTS = REGISTRY.register("infernal_boots", InfernalItem.Boots::new);
	public static final DeferredItem<Item> INFERNAL_SHARD = REGISTRY.register("infernal_shard", InfernalShardItem::new);
	public static final DeferredItem<Item> INFERNAL_INGOT = REGISTRY.register("infernal_ingot", InfernalIngotItem::new);
	public static final DeferredItem<Item> LOCUST_LARVAE = REGISTRY.register("locust_larvae", LocustLarvaeItem::new);
	public static final DeferredItem<Item> VOID_GEODE = REGISTRY.register("void_geode", VoidGeodeItem::new);
	public static final DeferredItem<Item> VOID_GEODE_SHARD = REGISTRY.register("void_geode_shard", VoidGeodeShardItem::new);
	public static final DeferredItem<Item> SPIDER_JUMP_JAR = REGISTRY.register("spider_jump_jar", SpiderJumpJarItem::new);
	public static final DeferredItem<Item> BUCKET_OF_LOCUSTS = REGISTRY.register("bucket_of_locusts", BucketOfLocustsItem::new);
	public static final DeferredItem<Item> CHAOS_GAUNTLET = REGISTRY.register("chaos_gauntlet", ChaosGauntletItem::new);
	public static final DeferredItem<Item> BLOCK_OF_VOID_GEODE = block(LanvirelModBlocks.BLOCK_OF_VOID_GEODE);
	public static final DeferredItem<Item> FORCE_GAUNTLET = REGISTRY.register("force_gauntlet", ForceGauntletItem::new);
	public static final DeferredItem<Item> CHITIN = REGISTRY.register("chitin", ChitinItem::new);
	public static final DeferredItem<Item> UMBRAL_HELMET = REGISTRY.register("umbral_helmet", UmbralItem.Helmet::new);
	public static final DeferredItem<Item> UMBRAL_CHESTPLATE = REGISTRY.register("umbral_chestplate", UmbralItem.Chestplate::new);
	public static final DeferredItem<Item> UMBRAL_LEGGINGS = REGISTRY.register("umbral_leggings", UmbralItem.Leggings::new);
	public static final DeferredItem<Item> UMBRAL_BOOTS = REGISTRY.register("umbral_boots", UmbralItem.Boots::new);
	public static final DeferredItem<Item> MANGLED_FLY_FLESH = block(LanvirelModBlocks.MANGLED_FLY_FLESH);
	public static final DeferredItem<Item> FLY_APPENDAGE = REGISTRY.register("fly_appendage", FlyAppendageItem::new);
	public static final DeferredItem<Item> VITALITY_VIEWFINDER = REGISTRY.register("vitality_viewfinder", VitalityViewfinderItem::new);
	public static final DeferredItem<Item> UMBRAL_INGOT = REGISTRY.register("umbral_ingot", UmbralIngotItem::new);
	public static final DeferredItem<Item> UMBRAL_SHARD = REGISTRY.register("umbral_shard", UmbralShardItem::new);
	public static final DeferredItem<Item> SILK_SLINGER = REGISTRY.register("silk_slinger", SilkSlingerItem::new);
	public static final DeferredItem<Item> VENGEFUL_VOIDSEEKER = REGISTRY.register("vengeful_voidseeker", VengefulVoidseekerItem::new);
	public static final DeferredItem<Item> VOID_SPEAR_ITEM = REGISTRY.register("void_spear_item", VoidSpearItemItem::new);
	public static final DeferredItem<Item> ABYSSAL_CRYSTAL = REGISTRY.register("abyssal_crystal", AbyssalCrystalItem::new);
	public static final DeferredItem<Item> SPECTRAL_HELMET = REGISTRY.register("spectral_helmet", SpectralItem.Helmet::new);
	public static final DeferredItem<Item> SPECTRAL_CHESTPLATE = REGISTRY.register("spectral_chestplate", SpectralItem.Chestplate::new);
	public static final DeferredItem<Item> SPECTRAL_LEGGINGS = REGISTRY.register("spectral_leggings", SpectralItem.Leggings::new);
	public static final DeferredItem<Item> SPECTRAL_BOOTS = REGISTRY.register("spectral_boots", SpectralItem.Boots::new);
	public static final DeferredItem<Item> ECTOPLASM = REGISTRY.register("ectoplasm", EctoplasmItem::new);
	/**
	 * DeferredSpawnEggItem receives the entity holder rather than the entity type, so the type may
	 * still be unregistered when this field initialises and is resolved only when the egg needs
	 * it. The two int arguments are the egg's background and highlight tint colours, passed
	 * through as given. A fresh Item.Properties means the egg uses default item settings.
	 */
	public static final DeferredItem<Item> RANDOM_AR_PH_EX_SPAWN_EGG = REGISTRY.register("random_ar_ph_ex_spawn_egg",
			() -> new DeferredSpawnEggItem(LanvirelModEntities.RANDOM_AR_PH_EX, -44800, -65536, new Item.Properties()));
	public static final DeferredItem<Item> CRUSHER_CLAW = REGISTRY.register("crusher_claw", CrusherClawItem::new);
	public static final DeferredItem<Item> SPECTRAL_SHARD = REGISTRY.register("spectral_shard", SpectralShardItem::new);
	public static final DeferredItem<Item> SPECTRAL_INGOT = REGISTRY.register("spectral_ingot", SpectralIngotItem::new);
	public static final DeferredItem<Item> ETERNAL_HELMET = REGISTRY.register("eternal_helmet", EternalItem.Helmet::new);
	public static final DeferredItem<Item> ETERNAL_CHESTPLATE = REGISTRY.register("eternal_chestplate", EternalItem.Chestplate::new);
	public static final DeferredItem<Item> ETERNAL_LEGGINGS = REGISTRY.register("eternal_leggings", EternalItem.Leggings::new);
	public static final DeferredItem<Item> ETERNAL_BOOTS = REGISTRY.register("eternal_boots", EternalItem.Boots::new);
	public static final DeferredItem<Item> BLOODWORM_GRUB = REGISTRY.register("bloodworm_grub", BloodwormGrubItem::new);
	public static final DeferredItem<Item> SPIDER_CRAB_JAR = REGISTRY.register("spider_crab_jar", SpiderCrabJarItem::new);
	public static final DeferredItem<Item> BUCKET_OF_WORM_GRUB = REGISTRY.register("bucket_of_worm_grub", BucketOfWormGrubItem::new);
	public static final DeferredItem<Item> ABYSSAL_ANNIHILATOR = REGISTRY.register("abyssal_annihilator", AbyssalAnnihilatorItem::new);
	public static final DeferredItem<Item> ARTHROPOD_ANTENNA = REGISTRY.register("arthropod_antenna", ArthropodAntennaItem::new);
	public static final DeferredItem<Item> ANTENNA = REGISTRY.register("antenna", AntennaItem::new);
	public static final DeferredItem<Item> SCORCH_CHARGE = REGISTRY.register("scorch_charge", ScorchChargeItem::new);
	public static final DeferredItem<Item> STAFF_OF_VITALITY = REGISTRY.register("staff_of_vitality", StaffOfVitalityItem::new);
	public static final DeferredItem<Item> JUDGEMENT_BLASTER = REGISTRY.register("judgement_blaster", JudgementBlasterItem::new);
	public static final DeferredItem<Item> SCORCH = block(LanvirelModBlocks.SCORCH);
	public static final DeferredItem<Item> VORTEX_DEVASTATOR = REGISTRY.register("vortex_devastator", VortexDevastatorItem::new);
	public static final DeferredItem<Item> CRAWLING_BARRIER = block(LanvirelModBlocks.CRAWLING_BARRIER);
	public static final DeferredItem<Item> BROWN_SCARAB = REGISTRY.register("brown_scarab", BrownScarabItem::new);
	public static final DeferredItem<Item> GREEN_SCARAB = REGISTRY.register("green_scarab", GreenScarabItem::new);
	public static final DeferredItem<Item> IRIDESCENT_SCARAB = REGISTRY.register("iridescent_scarab", IridescentScarabItem::new);
	public static final DeferredItem<Item> PURPLE_SCARAB = REGISTRY.register("purple_scarab", PurpleScarabItem::new);
	public static final DeferredItem<Item> GOLDEN_SCARAB = REGISTRY.register("golden_scarab", GoldenScarabItem::new);
	public static final DeferredItem<Item> GREEN_GOLD_SCARAB = REGISTRY.register("green_gold_scarab", GreenGoldScarabItem::new);
	public static final DeferredItem<Item> SEALED_BROWN_SCARAB = REGISTRY.register("sealed_brown_scarab", SealedBrownScarabItem::new);
	public static final DeferredItem<Item> SEALED_GREEN_SCARAB = REGISTRY.register("sealed_green_scarab", SealedGreenScarabItem::new);
	public static final DeferredItem<Item> SEALED_IRIDESCENT_SCARAB = REGISTRY.register("sealed_iridescent_scarab", SealedIridescentScarabItem::new);
	public static final DeferredItem<Item> SEALED_PURPLE_SCARAB = REGISTRY.register("sealed_purple_scarab", SealedPurpleScarabItem::new);
	public static final DeferredItem<Item> SEALED_GOLDEN_SCARAB = REGISTRY.register("sealed_golden_scarab", SealedGoldenScarabItem::new);
	public static final DeferredItem<Item> SEALED_GREEN_GOLD_SCARAB = REGISTRY.register("sealed_green_gold_scarab", SealedGreenGoldScarabItem::new);
	public static final DeferredItem<Item> SCARAB_SEAL = REGISTRY.register("scarab_seal", ScarabSealItem::new);
	public static final DeferredItem<Item> ANT_NEST = block(LanvirelModBlocks.ANT_NEST);
	public static final DeferredItem<Item> CRAWLING_COMPASS = REGISTRY.register("crawling_compass", CrawlingCompassItem::new);
	/**
	 * Every block handed to block(), this one included, gets the same plain BlockItem with default
	 * properties. block() offers no way to choose a different item class or different properties,
	 * so a block that needs either has to be registered with its own REGISTRY.register call
	 * instead.
	 */
	public static final DeferredItem<Item> LANVIREL_JIGSAW = block(LanvirelModBlocks.LANVIREL_JIGSAW);
	public static final DeferredItem<Item> ANT_SHIELD_TEMPORARY = block(LanvirelModBlocks.ANT_SHIELD_TEMPORARY);
	public static final DeferredItem<Item> ANT_COMMANDER = REGISTRY.register("ant_commander", AntCommanderItem::new);
	public static final DeferredItem<Item> TERMITE_MOUND = block(LanvirelModBlocks.TERMITE_MOUND);
	public static final DeferredItem<Item> QUEEN_FATIGUE = REGISTRY.register("queen_fatigue", QueenFatigueItem::new);
	public static final DeferredItem<Item> ABYSSAL_AXE = REGISTRY.register("abyssal_axe", AbyssalAxeItem::new);
	public static final DeferredItem<Item> CRAWLING_CONTAINER = REGISTRY.register("crawling_container", CrawlingContainerItem::new);
	/**
	 * Tier 3 is declared before tier 2 here. Ids come only from the path strings, so this order
	 * changes neither the ids nor which class builds each one. The three chitin sets stay apart
	 * only through their distinct path prefixes and outer classes.
	 */
	public static final DeferredItem<Item> CHITIN_ARMOUR_HELMET = REGISTRY.register("chitin_armour_helmet", ChitinArmourItem.Helmet::new);
	public static final DeferredItem<Item> CHITIN_ARMOUR_CHESTPLATE = REGISTRY.register("chitin_armour_chestplate", ChitinArmourItem.Chestplate::new);
	public static final DeferredItem<Item> CHITIN_ARMOUR_LEGGINGS = REGISTRY.register("chitin_armour_leggings", ChitinArmourItem.Leggings::new);
	public static final DeferredItem<Item> CHITIN_ARMOUR_BOOTS = REGISTRY.register("chitin_armour_boots", ChitinArmourItem.Boots::new);
	public static final DeferredItem<Item> HEDONIC_GEM = REGISTRY.register("hedonic_gem", HedonicGemItem::new);
	public static final DeferredItem<Item> CHITIN_ARMOUR_TIER_3_HELMET = REGISTRY.register("chitin_armour_tier_3_helmet", ChitinArmourTier3Item.Helmet::new);
	public static final DeferredItem<Item> CHITIN_ARMOUR_TIER_3_CHESTPLATE = REGISTRY.register("chitin_armour_tier_3_chestplate", ChitinArmourTier3Item.Chestplate::new);
	public static final DeferredItem<Item> CHITIN_ARMOUR_TIER_3_LEGGINGS = REGISTRY.register("chitin_armour_tier_3_leggings", ChitinArmourTier3Item.Leggings::new);
	public static final DeferredItem<Item> CHITIN_ARMOUR_TIER_3_BOOTS = REGISTRY.register("chitin_armour_tier_3_boots", ChitinArmourTier3Item.Boots::new);
	public static final DeferredItem<Item> CHITIN_ARMOUR_TIER_2_HELMET = REGISTRY.register("chitin_armour_tier_2_helmet", ChitinArmourTier2Item.Helmet::new);
	public static final DeferredItem<Item> CHITIN_ARMOUR_TIER_2_CHESTPLATE = REGISTRY.register("chitin_armour_tier_2_chestplate", ChitinArmourTier2Item.Chestplate::new);
	public static final DeferredItem<Item> CHITIN_ARMOUR_TIER_2_LEGGINGS = REGISTRY.register("chitin_armour_tier_2_leggings", ChitinArmourTier2Item.Leggings::new);
	public static final DeferredItem<Item> CHITIN_ARMOUR_TIER_2_BOOTS = REGISTRY.register("chitin_armour_tier_2_boots", ChitinArmourTier2Item.Boots::new);
	public static final DeferredItem<Item> CRAWLING_CLAY = block(LanvirelModBlocks.CRAWLING_CLAY);
	public static final DeferredItem<Item> DECADENT_DUST = block(LanvirelModBlocks.DECADENT_DUST);
	public static final DeferredItem<Item> EXQUISITE_ORE = block(LanvirelModBlocks.EXQUISITE_ORE);
	public static final DeferredItem<Item> RANDOM_LOOT_CHOICES = block(LanvirelModBlocks.RANDOM_LOOT_CHOICES);
	public static final DeferredItem<Item> SNATCHER_POPUP = REGISTRY.register("snatcher_popup", SnatcherPopupItem::new);
	public static final DeferredItem<Item> INVISIBLE_DETECTOR_BLOCK = block(LanvirelModBlocks.INVISIBLE_DETECTOR_BLOCK);
	public static final DeferredItem<Item> EVICTOR_POPUP = REGISTRY.register("evictor_popup", EvictorPopupItem::new);
	public static final DeferredItem<Item> CRAWLING_PORTAL = block(LanvirelModBlocks.CRAWLING_PORTAL);
	/**
	 * The holder passed to DeferredSpawnEggItem must point to an entity type whose entities are
	 * mobs, which the compiler checks. The moth and scorpioid summon eggs share the first tint
	 * value and differ in the second, while the voidlasher egg shares its second value with the
	 * moth egg.
	 */
	public static final DeferredItem<Item> TORMENTOR_MOTH_SUMMON_SPAWN_EGG = REGISTRY.register("tormentor_moth_summon_spawn_egg",
			() -> new DeferredSpawnEggItem(LanvirelModEntities.TORMENTOR_MOTH_SUMMON, -13434880, -16777216, new Item.Properties()));
	public static final DeferredItem<Item> TORMENTOR_SCORPIOID_SUMMON_SPAWN_EGG = REGISTRY.register("tormentor_scorpioid_summon_spawn_egg",
			() -> new DeferredSpawnEggItem(LanvirelModEntities.TORMENTOR_SCORPIOID_SUMMON, -13434880, -6750208, new Item.Properties()));
	public static final DeferredItem<Item> TORMENTOR_VOIDLASHER_SUMMON_SPAWN_EGG = REGISTRY.register("tormentor_voidlasher_summon_spawn_egg",
			() -> new DeferredSpawnEggItem(LanvirelModEntities.TORMENTOR_VOIDLASHER_SUMMON, -13434829, -16777216, new Item.Properties()));
	public static final DeferredItem<Item> ASCENDED_CUBE = block(LanvirelModBlocks.ASCENDED_CUBE);
	public static final DeferredItem<Item> BLACK_WIDOW_BOW = REGISTRY.register("black_widow_bow", BlackWidowBowItem::new);
	public static final DeferredItem<Item> TORMENTOR_SUMMONER = REGISTRY.register("tormentor_summoner", TormentorSummonerItem::new);
	public static final DeferredItem<Item> TECTONIC_TUNNELER = REGISTRY.register("tectonic_tunneler", TectonicTunnelerItem::new);
	public static final DeferredItem<Item> PROWLER_PARACHUTE = REGISTRY.register("prowler_parachute", ProwlerParachuteItem::new);
	public static final DeferredItem<Item> MANTIS_MACHETE = REGISTRY.register("mantis_machete", MantisMacheteItem::new);
	public static final DeferredItem<Item> CRAWLING_COMPOST = block(LanvirelModBlocks.CRAWLING_COMPOST);
	public static final DeferredItem<Item> CRAWLING_COMPOST_CHUNK = REGISTRY.register("crawling_compost_chunk", CrawlingCompostChunkItem::new);
	public static final DeferredItem<Item> VITALITY_ARMOUR_HELMET = REGISTRY.register("vitality_armour_helmet", VitalityArmourItem.Helmet::new);
	public static final DeferredItem<Item> VITALITY_ARMOUR_CHESTPLATE = REGISTRY.register("vitality_armour_chestplate", VitalityArmourItem.Chestplate::new);
	public static final DeferredItem<Item> VITALITY_ARMOUR_LEGGINGS = REGISTRY.register("vitality_armour_leggings", VitalityArmourItem.Leggings::new);
	public static final DeferredItem<Item> VITALITY_ARMOUR_BOOTS = REGISTRY.register("vitality_armour_boots", VitalityArmourItem.Boots::new);
	public static final DeferredItem<Item> TIME_PRISM_SHARD = REGISTRY.register("time_prism_shard", TimePrismShardItem::new);
	public static final DeferredItem<Item> TIME_PRISM = REGISTRY.register("time_prism", TimePrismItem::new);
	public static final DeferredItem<Item> ABYSS_ATOMISER = REGISTRY.register("abyss_atomiser", AbyssAtomiserItem::new);
	public static final DeferredItem<Item> VORTEX_VANGUARD = REGISTRY.register("vortex_vanguard", VortexVanguardItem::new);
	public static final DeferredItem<Item> TEMPORAL_GUARDIAN = REGISTRY.register("temporal_guardian", TemporalGuardianItem::new);
	public static final DeferredItem<Item> TEMPOROSPATIAL_TRANSMITTER = REGISTRY.register("temporospatial_transmitter", TemporospatialTransmitterItem::new);
	public static final DeferredItem<Item> TORMENTED_WRATH = REGISTRY.register("tormented_wrath", TormentedWrathItem::new);
	public static final DeferredItem<Item> OVERSIZED_STINGER = REGISTRY.register("oversized_stinger", OversizedStingerItem::new);
	public static final DeferredItem<Item> SPEAR_OF_PARALYSIS = REGISTRY.register("spear_of_paralysis", SpearOfParalysisItem::new);
	public static final DeferredItem<Item> HEAVY_CHITIN = REGISTRY.register("heavy_chitin", HeavyChitinItem::new);
	public static final DeferredItem<Item> ENTROPY_MATRIX = REGISTRY.register("entropy_matrix", EntropyMatrixItem::new);
	public static final DeferredItem<Item> BANE_BLOSSOM = block(LanvirelModBlocks.BANE_BLOSSOM);
	public static final DeferredItem<Item> FLYTRAP_CUTTING = REGISTRY.register("flytrap_cutting", FlytrapCuttingItem::new);
	public static final DeferredItem<Item> OBLIVION_RAY = REGISTRY.register("oblivion_ray", OblivionRayItem::new);
	public static final DeferredItem<Item> WARP_STAFF = REGISTRY.register("warp_staff", WarpStaffItem::new);
	public static final DeferredItem<Item> WARP_MANIFOLD = block(LanvirelModBlocks.WARP_MANIFOLD);
	/**
	 * One of exactly three items that registerCapabilities gives an item-handler capability; the
	 * inventory wrapper is built around the stack of this item.
	 */
	public static final DeferredItem<Item> PROWLER_PACK = REGISTRY.register("prowler_pack", ProwlerPackItem::new);
	public static final DeferredItem<Item> SINGULARITY_SATCHEL = REGISTRY.register("singularity_satchel", SingularitySatchelItem::new);
	public static final DeferredItem<Item> JUGGERNAUT_HELMET = REGISTRY.register("juggernaut_helmet", JuggernautItem.Helmet::new);
	public static final DeferredItem<Item> JUGGERNAUT_CHESTPLATE = REGISTRY.register("juggernaut_chestplate", JuggernautItem.Chestplate::new);
	public static final DeferredItem<Item> JUGGERNAUT_LEGGINGS = REGISTRY.register("juggernaut_leggings", JuggernautItem.Leggings::new);
	public static final DeferredItem<Item> JUGGERNAUT_BOOTS = REGISTRY.register("juggernaut_boots", JuggernautItem.Boots::new);
	public static final DeferredItem<Item> BUG_SPRAY = REGISTRY.register("bug_spray", BugSprayItem::new);
	public static final DeferredItem<Item> SCORCH_TORCH_WALL = block(LanvirelModBlocks.SCORCH_TORCH_WALL);
	public static final DeferredItem<Item> SCORCH_TORCH_GROUND = block(LanvirelModBlocks.SCORCH_TORCH_GROUND);
	public static final DeferredItem<Item> SCORCH_TORCH = REGISTRY.register("scorch_torch", ScorchTorchItem::new);
	public static final DeferredItem<Item> CHITIN_BLOCK = block(LanvirelModBlocks.CHITIN_BLOCK);
	public static final DeferredItem<Item> TESSERACT_TRANSPORTER = block(LanvirelModBlocks.TESSERACT_TRANSPORTER);
	public static final DeferredItem<Item> SCORCHED_GLASS = block(LanvirelModBlocks.SCORCHED_GLASS);
	public static final DeferredItem<Item> SCORCHED_SAND = block(LanvirelModBlocks.SCORCHED_SAND);
	public static final DeferredItem<Item> HEAVY_CHITIN_BLOCK = block(LanvirelModBlocks.HEAVY_CHITIN_BLOCK);
	public static final DeferredItem<Item> WARP_CONNECTOR = REGISTRY.register("warp_connector", WarpConnectorItem::new);
	public static final DeferredItem<Item> BLOCK_OF_TIME_PRISM = block(LanvirelModBlocks.BLOCK_OF_TIME_PRISM);
	public static final DeferredItem<Item> BLOCK_OF_ENTROPY_MATRIX = block(LanvirelModBlocks.BLOCK_OF_ENTROPY_MATRIX);
	public static final DeferredItem<Item> SPACETIME_SHARD = REGISTRY.register("spacetime_shard", SpacetimeShardItem::new);
	public static final DeferredItem<Item> SPACETIME_INGOT = REGISTRY.register("spacetime_ingot", SpacetimeIngotItem::new);
	public static final DeferredItem<Item> ENTROPY_MATRIX_SHARD = REGISTRY.register("entropy_matrix_shard", EntropyMatrixShardItem::new);
	public static final DeferredItem<Item> VISIONARY_SPEAR = REGISTRY.register("visionary_spear", VisionarySpearItem::new);
	public static final DeferredItem<Item> CELESTIAL_BARRIER = REGISTRY.register("celestial_barrier", CelestialBarrierItem::new);
	public static final DeferredItem<Item> SPACETIME_HELMET = REGISTRY.register("spacetime_helmet", SpacetimeItem.Helmet::new);
	public static final DeferredItem<Item> SPACETIME_CHESTPLATE = REGISTRY.register("spacetime_chestplate", SpacetimeItem.Chestplate::new);
	public static final DeferredItem<Item> SPACETIME_LEGGINGS = REGISTRY.register("spacetime_leggings", SpacetimeItem.Leggings::new);
	public static final DeferredItem<Item> SPACETIME_BOOTS = REGISTRY.register("spacetime_boots", SpacetimeItem.Boots::new);
	/**
	 * Unlike SINGULARITY_SATCHEL and PROWLER_PACK, this item and PLACEHOLDER_PACK get no provider
	 * in registerCapabilities. Querying Capabilities.ItemHandler.ITEM on their stacks therefore
	 * finds no inventory and yields null.
	 */
	public static final DeferredItem<Item> PLACEHOLDER_SATCHEL = REGISTRY.register("placeholder_satchel", PlaceholderSatchelItem::new);
	public static final DeferredItem<Item> PLACEHOLDER_PACK = REGISTRY.register("placeholder_pack", PlaceholderPackItem::new);
	/**
	 * Uses exactly the same tint pair as RANDOM_AR_PH_EX and ANY_DIMENSION_SPAWNER, so the tint
	 * arguments alone do not set these three eggs apart.
	 */
	public static final DeferredItem<Item> INSANE_MODE_SPAWNS_SPAWN_EGG = REGISTRY.register("insane_mode_spawns_spawn_egg",
			() -> new DeferredSpawnEggItem(LanvirelModEntities.INSANE_MODE_SPAWNS, -44800, -65536, new Item.Properties()));
	public static final DeferredItem<Item> REAPER_WEB = block(LanvirelModBlocks.REAPER_WEB);
	public static final DeferredItem<Item> FUNNEL_WEB = block(LanvirelModBlocks.FUNNEL_WEB);
	public static final DeferredItem<Item> ANY_DIMENSION_SPAWNER_SPAWN_EGG = REGISTRY.register("any_dimension_spawner_spawn_egg",
			() -> new DeferredSpawnEggItem(LanvirelModEntities.ANY_DIMENSION_SPAWNER, -44800, -65536, new Item.Properties()));
	public static final DeferredItem<Item> TRAPDOOR_GRASS = block(LanvirelModBlocks.TRAPDOOR_GRASS);
	public static final DeferredItem<Item> TRAPDOOR_DIRT = block(LanvirelModBlocks.TRAPDOOR_DIRT);
	public static final DeferredItem<Item> CHRONO_CANNON = REGISTRY.register("chrono_cannon", ChronoCannonItem::new);
	public static final DeferredItem<Item> GENESIS_RIFLE = REGISTRY.register("genesis_rifle", GenesisRifleItem::new);
	public static final DeferredItem<Item> HORNET_HAILSTORM = REGISTRY.register("hornet_hailstorm", HornetHailstormItem::new);
	public static final DeferredItem<Item> INFINITE_TORMENT = REGISTRY.register("infinite_torment", InfiniteTormentItem::new);
	public static final DeferredItem<Item> IMMORTAL_HELMET = REGISTRY.register("immortal_helmet", ImmortalItem.Helmet::new);
	public static final DeferredItem<Item> IMMORTAL_CHESTPLATE = REGISTRY.register("immortal_chestplate", ImmortalItem.Chestplate::new);
	public static final DeferredItem<Item> IMMORTAL_LEGGINGS = REGISTRY.register("immortal_leggings", ImmortalItem.Leggings::new);
	public static final DeferredItem<Item> IMMORTAL_BOOTS = REGISTRY.register("immortal_boots", ImmortalItem.Boots::new);
	public static final DeferredItem<Item> TORMENTOR_EGG = REGISTRY.register("tormentor_egg", TormentorEggItem::new);
	public static final DeferredItem<Item> SPIDER_MOTH_EGG = REGISTRY.register("spider_moth_egg", SpiderMothEggItem::new);
	public static final DeferredItem<Item> SCORPIOID_BLOODLUSTER_EGG = REGISTRY.register("scorpioid_bloodluster_egg", ScorpioidBloodlusterEggItem::new);
	public static final DeferredItem<Item> DRACONIC_VOIDLASHER_EGG = REGISTRY.register("draconic_voidlasher_egg", DraconicVoidlasherEggItem::new);
	/**
	 * This item has both an inventory capability in registerCapabilities and a client model
	 * property fed by WarpCoolingProcedure. Changing its path or removing the field affects both
	 * hooks, since each calls WARP_WAYFINDER.get().
	 */
	public static final DeferredItem<Item> WARP_WAYFINDER = REGISTRY.register("warp_wayfinder", WarpWayfinderItem::new);
	/**
	 * Shares the cooldown model property logic with WARP_WAYFINDER but under its own property
	 * name. It has no inventory capability, so item-handler lookups on its stacks return null.
	 */
	public static final DeferredItem<Item> WARP_WAYFINDER_PLACEHOLDER = REGISTRY.register("warp_wayfinder_placeholder", WarpWayfinderPlaceholderItem::new);
	public static final DeferredItem<Item> SPIDER_SUPPLEMENT = REGISTRY.register("spider_supplement", SpiderSupplementItem::new);
	public static final DeferredItem<Item> ABYSSAL_STEW = REGISTRY.register("abyssal_stew", AbyssalStewItem::new);
	public static final DeferredItem<Item> SCORCHED_SOUP = REGISTRY.register("scorched_soup", ScorchedSoupItem::new);
	public static final DeferredItem<Item> CRAWLING_CAKE = REGISTRY.register("crawling_cake", CrawlingCakeItem::new);
	public static final DeferredItem<Item> COOKED_HEMOLYMPH = REGISTRY.register("cooked_hemolymph", CookedHemolymphItem::new);
	public static final DeferredItem<Item> RAW_HEMOLYMPH = REGISTRY.register("raw_hemolymph", RawHemolymphItem::new);
	public static final DeferredItem<Item> TIME_SYRUP = REGISTRY.register("time_syrup", TimeSyrupItem::new);
	public static final DeferredItem<Item> VOID_SHERBET = REGISTRY.register("void_sherbet", VoidSherbetItem::new);
	public static final DeferredItem<Item> ENTROPY_SERUM = REGISTRY.register("entropy_serum", EntropySerumItem::new);
	public static final DeferredItem<Item> ELIXIR_OF_SPLINTERED_SANITY = REGISTRY.register("elixir_of_splintered_sanity", ElixirOfSplinteredSanityItem::new);
	public static final DeferredItem<Item> BARRIER_GAP = block(LanvirelModBlocks.BARRIER_GAP);
	public static final DeferredItem<Item> HEMOPLASM = REGISTRY.register("hemoplasm", HemoplasmItem::new);
	public static final DeferredItem<Item> SCORCH_PILLAR = block(LanvirelModBlocks.SCORCH_PILLAR);
	public static final DeferredItem<Item> CRAWLING_ALTAR = block(LanvirelModBlocks.CRAWLING_ALTAR);
	public static final DeferredItem<Item> CREATIVE_COOLDOWN_RESET = REGISTRY.register("creative_cooldown_reset", CreativeCooldownResetItem::new);
	public static final DeferredItem<Item> INVISIBLE_HALF_SLAB = block(LanvirelModBlocks.INVISIBLE_HALF_SLAB);
	public static final DeferredItem<Item> STRUCTURE_FILL_BLOCK = block(LanvirelModBlocks.STRUCTURE_FILL_BLOCK);
	public static final DeferredItem<Item> SILKEN_SOIL = block(LanvirelModBlocks.SILKEN_SOIL);
	public static final DeferredItem<Item> SILKEN_STONE = block(LanvirelModBlocks.SILKEN_STONE);
	public static final DeferredItem<Item> SPIDER_EGG = block(LanvirelModBlocks.SPIDER_EGG);
	public static final DeferredItem<Item> SPIDER_COCOON = block(LanvirelModBlocks.SPIDER_COCOON);
	public static final DeferredItem<Item> SPIDER_COCOON_CREEPER = block(LanvirelModBlocks.SPIDER_COCOON_CREEPER);
	public static final DeferredItem<Item> SPIDER_COCOON_SKELETON = block(LanvirelModBlocks.SPIDER_COCOON_SKELETON);
	public static final DeferredItem<Item> SPIDER_COCOON_VILLAGER = block(LanvirelModBlocks.SPIDER_COCOON_VILLAGER);
	public static final DeferredItem<Item> WEB_WALL = block(LanvirelModBlocks.WEB_WALL);
	public static final DeferredItem<Item> WEB_LINE = block(LanvirelModBlocks.WEB_LINE);
	public static final DeferredItem<Item> SPIDER_COCOON_PLAYER = block(LanvirelModBlocks.SPIDER_COCOON_PLAYER);
	/**
	 * The *_egg entries from here on are built by their own item classes through plain register
	 * calls, not by DeferredSpawnEggItem. No entity holder or tint values are passed on these
	 * lines, and any behaviour they have lives in those classes.
	 */
	public static final DeferredItem<Item> ARACHNOID_TRISECTOR_EGG = REGISTRY.register("arachnoid_trisector_egg", ArachnoidTrisectorEggItem::new);
	public static final DeferredItem<Item> SPIDER_LUNGER_EGG = REGISTRY.register("spider_lunger_egg", SpiderLungerEggItem::new);
	public static final DeferredItem<Item> SPIDER_LARVAE_EGG = REGISTRY.register("spider_larvae_egg", SpiderLarvaeEggItem::new);
	public static final DeferredItem<Item> SPIDER_LURKER_EGG = REGISTRY.register("spider_lurker_egg", SpiderLurkerEggItem::new);
	public static final DeferredItem<Item> SPIDER_BROOD_EGG = REGISTRY.register("spider_brood_egg", SpiderBroodEggItem::new);
	public static final DeferredItem<Item> SPIDER_JUMP_EGG = REGISTRY.register("spider_jump_egg", SpiderJumpEggItem::new);
	public static final DeferredItem<Item> SPIDER_RECLUSE_EGG = REGISTRY.register("spider_recluse_egg", SpiderRecluseEggItem::new);
	public static final DeferredItem<Item> SPIDER_FLAT_EGG = REGISTRY.register("spider_flat_egg", SpiderFlatEggItem::new);
	public static final DeferredItem<Item> SPIDER_MATRIARCH_LARVAE_EGG = REGISTRY.register("spider_matriarch_larvae_egg", SpiderMatriarchLarvaeEggItem::new);
	public static final DeferredItem<Item> SPIDER_OBSTRUCTER_EGG = REGISTRY.register("spider_obstructer_egg", SpiderObstructerEggItem::new);
	public static final DeferredItem<Item> SPIDER_FUNNEL_EGG = REGISTRY.register("spider_funnel_egg", SpiderFunnelEggItem::new);
	public static final DeferredItem<Item> SPIDER_AMBUSHER_EGG = REGISTRY.register("spider_ambusher_egg", SpiderAmbusherEggItem::new);
	public static final DeferredItem<Item> SPIDER_GOLIATH_EGG = REGISTRY.register("spider_goliath_egg", SpiderGoliathEggItem::new);
	public static final DeferredItem<Item> SPIDER_PROWLER_EGG = REGISTRY.register("spider_prowler_egg", SpiderProwlerEggItem::new);
	public static final DeferredItem<Item> SPIDER_REAPER_EGG = REGISTRY.register("spider_reaper_egg", SpiderReaperEggItem::new);
	public static final DeferredItem<Item> SPIDER_SNATCHER_EGG = REGISTRY.register("spider_snatcher_egg", SpiderSnatcherEggItem::new);
	public static final DeferredItem<Item> SPIDER_MATRIARCH_EGG = REGISTRY.register("spider_matriarch_egg", SpiderMatriarchEggItem::new);
	public static final DeferredItem<Item> SPIDER_INFESTOR_EGG = REGISTRY.register("spider_infestor_egg", SpiderInfestorEggItem::new);
	public static final DeferredItem<Item> SOLIFUGE_SKULKER_EGG = REGISTRY.register("solifuge_skulker_egg", SolifugeSkulkerEggItem::new);
	public static final DeferredItem<Item> CENTIPEDE_EVICTOR_EGG = REGISTRY.register("centipede_evictor_egg", CentipedeEvictorEggItem::new);
	public static final DeferredItem<Item> CENTIPEDE_EVICTOR_LARVAE_EGG = REGISTRY.register("centipede_evictor_larvae_egg", CentipedeEvictorLarvaeEggItem::new);
	public static final DeferredItem<Item> CENTIPEDE_STALKER_EGG = REGISTRY.register("centipede_stalker_egg", CentipedeStalkerEggItem::new);
	public static final DeferredItem<Item> ARTHROPLEURA_ABOMINATION_EGG = REGISTRY.register("arthropleura_abomination_egg", ArthropleuraAbominationEggItem::new);
	public static final DeferredItem<Item> WASP_NEMESIS_EGG = REGISTRY.register("wasp_nemesis_egg", WaspNemesisEggItem::new);
	public static final DeferredItem<Item> CRAB_CONSTRICTOR_EGG = REGISTRY.register("crab_constrictor_egg", CrabConstrictorEggItem::new);
	public static final DeferredItem<Item> ANT_ARSONIST_WORKER_EGG = REGISTRY.register("ant_arsonist_worker_egg", AntArsonistWorkerEggItem::new);
	public static final DeferredItem<Item> ANT_ARSONIST_EGG = REGISTRY.register("ant_arsonist_egg", AntArsonistEggItem::new);
	public static final DeferredItem<Item> ANT_ARSONIST_DRONE_EGG = REGISTRY.register("ant_arsonist_drone_egg", AntArsonistDroneEggItem::new);
	public static final DeferredItem<Item> ANT_ARSONIST_SOLDIER_EGG = REGISTRY.register("ant_arsonist_soldier_egg", AntArsonistSoldierEggItem::new);
	public static final DeferredItem<Item> ANT_ARSONIST_ALATE_QUEEN_EGG = REGISTRY.register("ant_arsonist_alate_queen_egg", AntArsonistAlateQueenEggItem::new);
	public static final DeferredItem<Item> TERMITE_TUNNELER_WORKER_EGG = REGISTRY.register("termite_tunneler_worker_egg", TermiteTunnelerWorkerEggItem::new);
	public static final DeferredItem<Item> TERMITE_TUNNELER_SOLDIER_EGG = REGISTRY.register("termite_tunneler_soldier_egg", TermiteTunnelerSoldierEggItem::new);
	public static final DeferredItem<Item> TERMITE_TUNNELER_ALATE_EGG = REGISTRY.register("termite_tunneler_alate_egg", TermiteTunnelerAlateEggItem::new);
	public static final DeferredItem<Item> TERMITE_TUNNELER_KING_EGG = REGISTRY.register("termite_tunneler_king_egg", TermiteTunnelerKingEggItem::new);
	public static final DeferredItem<Item> TERMITE_TUNNELER_QUEEN_EGG = REGISTRY.register("termite_tunneler_queen_egg", TermiteTunnelerQueenEggItem::new);
	public static final DeferredItem<Item> SCORPION_STRIKER_EGG = REGISTRY.register("scorpion_striker_egg", ScorpionStrikerEggItem::new);
	public static final DeferredItem<Item> MILLIPEDE_MARAUDER_EGG = REGISTRY.register("millipede_marauder_egg", MillipedeMarauderEggItem::new);
	public static final DeferredItem<Item> VENUS_FLYTRAP_EGG = REGISTRY.register("venus_flytrap_egg", VenusFlytrapEggItem::new);
	public static final DeferredItem<Item> MAGGOT_LARVAE_EGG = REGISTRY.register("maggot_larvae_egg", MaggotLarvaeEggItem::new);
	public static final DeferredItem<Item> BEETLE_TICK_MITE_EGG = REGISTRY.register("beetle_tick_mite_egg", BeetleTickMiteEggItem::new);
	public static final DeferredItem<Item> BEETLE_BULWARK_EGG = REGISTRY.register("beetle_bulwark_egg", BeetleBulwarkEggItem::new);
	public static final DeferredItem<Item> SILVERFISH_SPECTRE_EGG = REGISTRY.register("silverfish_spectre_egg", SilverfishSpectreEggItem::new);
	public static final DeferredItem<Item> LONG_LEGS_EGG = REGISTRY.register("long_legs_egg", LongLegsEggItem::new);
	public static final DeferredItem<Item> ROACH_RIVERSPAWN_EGG = REGISTRY.register("roach_riverspawn_egg", RoachRiverspawnEggItem::new);
	public static final DeferredItem<Item> MANTIS_MUTILATOR_EGG = REGISTRY.register("mantis_mutilator_egg", MantisMutilatorEggItem::new);
	public static final DeferredItem<Item> HORNET_HARBINGER_GIANT_EGG = REGISTRY.register("hornet_harbinger_giant_egg", HornetHarbingerGiantEggItem::new);
	public static final DeferredItem<Item> HORNET_HARBINGER_EGG = REGISTRY.register("hornet_harbinger_egg", HornetHarbingerEggItem::new);
	public static final DeferredItem<Item> FLY_FESTERER_EGG = REGISTRY.register("fly_festerer_egg", FlyFestererEggItem::new);
	public static final DeferredItem<Item> MOTH_MOONTRACKER_EGG = REGISTRY.register("moth_moontracker_egg", MothMoontrackerEggItem::new);
	public static final DeferredItem<Item> BUTTERFLY_BEWITCHER_EGG = REGISTRY.register("butterfly_bewitcher_egg", ButterflyBewitcherEggItem::new);
	public static final DeferredItem<Item> BUTTERFLY_BEWITCHER_GIANT_EGG = REGISTRY.register("butterfly_bewitcher_giant_egg", ButterflyBewitcherGiantEggItem::new);
	public static final DeferredItem<Item> LOCUST_LANDSCOURGE_EGG = REGISTRY.register("locust_landscourge_egg", LocustLandscourgeEggItem::new);
	public static final DeferredItem<Item> MOSQUITO_MORBIDITY_EGG = REGISTRY.register("mosquito_morbidity_egg", MosquitoMorbidityEggItem::new);
	public static final DeferredItem<Item> LONG_LEGS_FLY_EGG = REGISTRY.register("long_legs_fly_egg", LongLegsFlyEggItem::new);
	public static final DeferredItem<Item> DRAGONFLY_DREADNOUGHT_EGG = REGISTRY.register("dragonfly_dreadnought_egg", DragonflyDreadnoughtEggItem::new);
	public static final DeferredItem<Item> BLOOD_WORM_EGG = REGISTRY.register("blood_worm_egg", BloodWormEggItem::new);
	public static final DeferredItem<Item> STICK_BUG_EGG = REGISTRY.register("stick_bug_egg", StickBugEggItem::new);
	public static final DeferredItem<Item> SINGULARITY_SCYTHE = REGISTRY.register("singularity_scythe", SingularityScytheItem::new);
	public static final DeferredItem<Item> COBWEB_PASSABLE = block(LanvirelModBlocks.COBWEB_PASSABLE);
	public static final DeferredItem<Item> TROPHY = block(LanvirelModBlocks.TROPHY);
	public static final DeferredItem<Item> MOB_TROPHY = block(LanvirelModBlocks.MOB_TROPHY);
	public static final DeferredItem<Item> TROPHY_ITEM = REGISTRY.register("trophy_item", TrophyItemItem::new);
	public static final DeferredItem<Item> SEISMIC_PULSE = REGISTRY.register("seismic_pulse", SeismicPulseItem::new);
	public static final DeferredItem<Item> VENOM_TYPHOON = REGISTRY.register("venom_typhoon", VenomTyphoonItem::new);
	public static final DeferredItem<Item> SPIDER_SINKER_EGG = REGISTRY.register("spider_sinker_egg", SpiderSinkerEggItem::new);
	public static final DeferredItem<Item> DIABOLOS_DECIMATOR_EGG = REGISTRY.register("diabolos_decimator_egg", DiabolosDecimatorEggItem::new);
	public static final DeferredItem<Item> SCYTHE_DISPLAY = REGISTRY.register("scythe_display", ScytheDisplayItem::new);
	/**
	 * Declaring a field registers only the item. A model property or an inventory for a new entry
	 * must also be added to the client handler or to registerCapabilities, each of which refers to
	 * the field by name.
	 */
	public static final DeferredItem<Item> ASCENDED_TORMENT = REGISTRY.register("ascended_torment", AscendedTormentItem::new);

	/**
	 * This runs on the mod bus during loading, after item registration, which is why the get()
	 * calls inside can resolve the items. Each registerItem call binds one provider to one item,
	 * so items not named here expose no item-handler capability.
	 */
	@SubscribeEvent
	public static void registerCapabilities(RegisterCapabilitiesEvent event) {
		// The lambda runs whenever the capability is queried on a stack of this item and builds a
		// new ProwlerPackInventoryCapability around that stack. Because a fresh wrapper is made on
		// each query, any inventory content that must persist has to be kept on the stack itself
		// rather than in the wrapper.
		event.registerItem(Capabilities.ItemHandler.ITEM, (stack, ctx) -> new ProwlerPackInventoryCapability(stack), PROWLER_PACK.get());
		// Same pattern for the singularity satchel: a new SingularitySatchelInventoryCapability
		// per query, wrapping the queried stack. Stacks of any other item, including
		// PLACEHOLDER_SATCHEL, get nothing from this provider.
		event.registerItem(Capabilities.ItemHandler.ITEM, (stack, ctx) -> new SingularitySatchelInventoryCapability(stack), SINGULARITY_SATCHEL.get());
		// Same pattern for the warp wayfinder. WARP_WAYFINDER_PLACEHOLDER is a separate item and
		// is not covered by this provider.
		event.registerItem(Capabilities.ItemHandler.ITEM, (stack, ctx) -> new WarpWayfinderInventoryCapability(stack), WARP_WAYFINDER.get());
	}

	/**
	 * Builds a plain BlockItem with default properties for a block declared in LanvirelModBlocks.
	 * The item path is copied from the block's id, so the item and block always share a name. The
	 * namespace comes from REGISTRY, not from the block. block.get() sits inside the supplier
	 * because the block does not exist yet while this class initialises. Only the holder has to
	 * exist at this point, since blocks are registered before item factories run. Passing a block
	 * whose path already names an item in this register fails as a duplicate.
	 */
	private static DeferredItem<Item> block(DeferredHolder<Block, Block> block) {
		// Each call creates its own Item.Properties, so no two block items share a properties
		// object. getId() reads the id the holder was created with, which is available long before
		// the block itself is built.
		return REGISTRY.register(block.getId().getPath(), () -> new BlockItem(block.get(), new Item.Properties()));
	}

	/**
	 * value = Dist.CLIENT keeps this nested class from being subscribed on a dedicated server,
	 * where ItemProperties and other client renderer classes are absent. Keeping the client code
	 * in a separate nested class means the outer class can still load on a server without touching
	 * those classes.
	 */
	@EventBusSubscriber(bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
	public static class ItemsClientSideHandler {
		/**
		 * FMLClientSetupEvent is posted once during client startup, after registration, so every
		 * get() inside the queued work resolves to a registered item.
		 */
		@SubscribeEvent
		@OnlyIn(Dist.CLIENT)
		public static void clientLoad(FMLClientSetupEvent event) {
			// enqueueWork defers the block to the main thread after the parallel setup phase, so
			// the property table in ItemProperties is written from a single thread instead of from
			// a parallel mod-loading worker.
			event.enqueueWork(() -> {
				// Each property is a named function that the item's model overrides read when the
				// stack is drawn. The lambda gets the stack, the client level, the holding entity
				// and a seed. The level and the entity can be null, for example for a stack lying
				// on the ground or in an item frame, so execute(entity) must cope with a null
				// entity. The result is cast to float because a property value is a float. The
				// model must spell the full lanvirel: id, since an id without a namespace defaults
				// to minecraft.
				ItemProperties.register(ABYSS_ASCENDANT.get(), ResourceLocation.parse("lanvirel:abyss_ascendant_poweredup"),
						(itemStackToRender, clientWorld, entity, itemEntityId) -> (float) AbyssAscendantPropertyValueProviderProcedure.execute(entity));
				// A second property on the same item. Overrides are checked so that the last one
				// whose predicates are all met wins, and a predicate is met when the property
				// value is at least the given threshold. For example, if poweredup reads 1 and
				// fullpower reads 0, an override needing fullpower 1 fails, while one needing only
				// poweredup 1 matches.
				ItemProperties.register(ABYSS_ASCENDANT.get(), ResourceLocation.parse("lanvirel:abyss_ascendant_fullpower"),
						(itemStackToRender, clientWorld, entity, itemEntityId) -> (float) AscendantFullPowerPropertyProcedure.execute(entity));
				// The third property on ABYSS_ASCENDANT. Because all three are read from the
				// entity, the same stack can render differently in two players' hands.
				ItemProperties.register(ABYSS_ASCENDANT.get(), ResourceLocation.parse("lanvirel:abyss_ascendant_anim"),
						(itemStackToRender, clientWorld, entity, itemEntityId) -> (float) AscendantAnimProcedure.execute(entity));
				// This property calls the same no-argument provider that HEDONIC_GEM uses below.
				// The lambda ignores the stack, level and entity, so the value cannot depend on
				// which stack or holder is being drawn.
				ItemProperties.register(CORE_OF_ETERNAL_SUFFERING.get(), ResourceLocation.parse("lanvirel:core_of_eternal_suffering_flashcore"),
						(itemStackToRender, clientWorld, entity, itemEntityId) -> (float) HedonicGemPropertyValueProviderProcedure.execute());
				// The value is taken from the holding entity, not from the stack. A summoner with
				// no holder therefore passes null, and the procedure decides what that yields.
				ItemProperties.register(SPIDER_MOTH_SUMMONER.get(), ResourceLocation.parse("lanvirel:spider_moth_summoner_empty"),
						(itemStackToRender, clientWorld, entity, itemEntityId) -> (float) SpiderMothSummonerPropertyValueProviderProcedure.execute(entity));
				// Rather than a new function, this reuses the function vanilla registered for the
				// shield under minecraft:blocking. That function returns 1 when the entity is
				// using an item and that item is this exact stack, and 0 otherwise. So a staff
				// raised in use reads 1 and one merely held reads 0. In the model JSON the
				// predicate can be written as plain blocking, because the id is in the minecraft
				// namespace.
				ItemProperties.register(ETHEREAL_STAFF.get(), ResourceLocation.parse("minecraft:blocking"),
						ItemProperties.getProperty(new ItemStack(Items.SHIELD), ResourceLocation.parse("minecraft:blocking")));
				// This provider reads from the stack being rendered, not from the holder. The lens
				// mode therefore shows the same way in a hand, in an inventory slot or on the
				// ground, because each case passes the stack.
				ItemProperties.register(VITALITY_VIEWFINDER.get(), ResourceLocation.parse("lanvirel:vitality_viewfinder_lensmode"),
						(itemStackToRender, clientWorld, entity, itemEntityId) -> (float) VitalityViewfinderPropertyValueProviderProcedure.execute(itemStackToRender));
				// The value is read from the holding entity, so a claw on the ground or in a
				// frame, drawn with a null entity, gets whatever the procedure returns for null.
				ItemProperties.register(CRUSHER_CLAW.get(), ResourceLocation.parse("lanvirel:crusher_claw_timeused"),
						(itemStackToRender, clientWorld, entity, itemEntityId) -> (float) CrusherClawPropertyValueProviderProcedure.execute(entity));
				// The compass model is chosen from a value computed from the holder, so the same
				// stack can show a different variant for each player holding it.
				ItemProperties.register(CRAWLING_COMPASS.get(), ResourceLocation.parse("lanvirel:crawling_compass_compass1"),
						(itemStackToRender, clientWorld, entity, itemEntityId) -> (float) CompassVersionsProcedure.execute(entity));
				// The provider takes no arguments, so every hedonic gem stack being drawn at a
				// given moment reads from the same call signature with nothing tied to the stack.
				ItemProperties.register(HEDONIC_GEM.get(), ResourceLocation.parse("lanvirel:hedonic_gem_randomfifty"),
						(itemStackToRender, clientWorld, entity, itemEntityId) -> (float) HedonicGemPropertyValueProviderProcedure.execute());
				// The bow's model is driven by a value read from the holding entity. When it is
				// drawn without a holder, the procedure receives null and its result for null
				// decides the shown model.
				ItemProperties.register(BLACK_WIDOW_BOW.get(), ResourceLocation.parse("lanvirel:black_widow_bow_timeusing"),
						(itemStackToRender, clientWorld, entity, itemEntityId) -> (float) BlackWidowBowPropertyValueProviderProcedure.execute(entity));
				// Entity-based like the spider moth summoner above, under its own property name,
				// so each summoner's model JSON must name its own id.
				ItemProperties.register(TORMENTOR_SUMMONER.get(), ResourceLocation.parse("lanvirel:tormentor_summoner_empty"),
						(itemStackToRender, clientWorld, entity, itemEntityId) -> (float) TormentorSummonerPropertyValueProviderProcedure.execute(entity));
				// The provider is given the rendered stack, so the flat mode follows data on that
				// stack wherever it is drawn.
				ItemProperties.register(TEMPOROSPATIAL_TRANSMITTER.get(), ResourceLocation.parse("lanvirel:temporospatial_transmitter_flatmode"),
						(itemStackToRender, clientWorld, entity, itemEntityId) -> (float) TemporalTransmitterPropertyValueProviderProcedure.execute(itemStackToRender));
				// ReturnUseTimeProcedure is shared with VISIONARY_SPEAR and GENESIS_RIFLE. All
				// three get the same function of the entity, under different property names, so a
				// change to that procedure changes the model behaviour of all three.
				ItemProperties.register(SPEAR_OF_PARALYSIS.get(), ResourceLocation.parse("lanvirel:spear_of_paralysis_usetime"),
						(itemStackToRender, clientWorld, entity, itemEntityId) -> (float) ReturnUseTimeProcedure.execute(entity));
				// The provider is given the rendered stack, so the mining mode shown follows data
				// on the stack rather than on the holder.
				ItemProperties.register(OBLIVION_RAY.get(), ResourceLocation.parse("lanvirel:oblivion_ray_mining_mode"),
						(itemStackToRender, clientWorld, entity, itemEntityId) -> (float) OblivionRayPropertyValueProviderProcedure.execute(itemStackToRender));
				// Stack-based as well, so the warp-found state travels with the stack when it is
				// dropped or moved between players.
				ItemProperties.register(WARP_CONNECTOR.get(), ResourceLocation.parse("lanvirel:warp_connector_warpfound"),
						(itemStackToRender, clientWorld, entity, itemEntityId) -> (float) WarpConnectorPropertyValueProviderProcedure.execute(itemStackToRender));
				// Same shared use-time function as the spear of paralysis, registered under this
				// item's own property name.
				ItemProperties.register(VISIONARY_SPEAR.get(), ResourceLocation.parse("lanvirel:visionary_spear_usetime"),
						(itemStackToRender, clientWorld, entity, itemEntityId) -> (float) ReturnUseTimeProcedure.execute(entity));
				// The active state comes from the holding entity, so a barrier drawn without a
				// holder passes null to the procedure.
				ItemProperties.register(CELESTIAL_BARRIER.get(), ResourceLocation.parse("lanvirel:celestial_barrier_active"),
						(itemStackToRender, clientWorld, entity, itemEntityId) -> (float) CelestialBarrierPropertyValueProviderProcedure.execute(entity));
				// Read from the holding entity; the model JSON must reference the full
				// lanvirel:chrono_cannon_chrono id for its overrides to see it.
				ItemProperties.register(CHRONO_CANNON.get(), ResourceLocation.parse("lanvirel:chrono_cannon_chrono"),
						(itemStackToRender, clientWorld, entity, itemEntityId) -> (float) ChronoCannonPropertyValueProviderProcedure.execute(entity));
				// The third user of the shared use-time function; its property name differs in
				// form from the other two (using_time, not usetime), and the model must match it
				// exactly.
				ItemProperties.register(GENESIS_RIFLE.get(), ResourceLocation.parse("lanvirel:genesis_rifle_using_time"),
						(itemStackToRender, clientWorld, entity, itemEntityId) -> (float) ReturnUseTimeProcedure.execute(entity));
				// RandomReturnProcedure takes no arguments, so the value has no link to the stack,
				// level or holder being drawn, and two stacks drawn side by side are not told
				// apart by any input.
				ItemProperties.register(INFINITE_TORMENT.get(), ResourceLocation.parse("lanvirel:infinite_torment_random"),
						(itemStackToRender, clientWorld, entity, itemEntityId) -> (float) RandomReturnProcedure.execute());
				// WarpCoolingProcedure reads from the holding entity. It is registered for both
				// the wayfinder and its placeholder, so the cooldown shown depends on the holder
				// rather than on which of the two items is held.
				ItemProperties.register(WARP_WAYFINDER.get(), ResourceLocation.parse("lanvirel:warp_wayfinder_warp_cooldown"),
						(itemStackToRender, clientWorld, entity, itemEntityId) -> (float) WarpCoolingProcedure.execute(entity));
				// Same function as the line above under a separate property name, since a property
				// is registered per item and the two items need one each.
				ItemProperties.register(WARP_WAYFINDER_PLACEHOLDER.get(), ResourceLocation.parse("lanvirel:warp_wayfinder_placeholder_warp_cooldown"),
						(itemStackToRender, clientWorld, entity, itemEntityId) -> (float) WarpCoolingProcedure.execute(entity));
				// The last property, read from the holding entity. Like every other registration
				// here, it runs inside the queued work, so it is not visible to rendering before
				// client setup finishes.
				ItemProperties.register(SEISMIC_PULSE.get(), ResourceLocation.parse("lanvirel:seismic_pulse_active"),
						(itemStackToRender, clientWorld, entity, itemEntityId) -> (float) SeismicPropertyProcedure.execute(entity));
			});
		}
	}
}
