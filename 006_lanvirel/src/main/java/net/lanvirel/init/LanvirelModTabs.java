/*
 * Registers one creative-mode tab for the mod and fills it with a fixed, ordered list of entries
 * read from LanvirelModItems and LanvirelModBlocks. REGISTRY collects the tab under the lanvirel
 * namespace. AR_PH_EX holds a supplier that builds the tab only when the registry event fires, so
 * no entry is read while this class loads. When the tab's display lambda runs, it reads each
 * RegistryObject in turn and hands the result to tabData, converting block entries to their item
 * first. The tab exists only after REGISTRY has been registered on an event bus; until then
 * AR_PH_EX has nothing to return.
 */
package net.lanvirel.init;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

/**
 * Holds only static state, and Java initialises the two fields in the order they are written.
 * AR_PH_EX calls REGISTRY.register, so REGISTRY must stay declared first. Moved below AR_PH_EX,
 * the simple-name use of REGISTRY would be an illegal forward reference, and the class would not
 * compile.
 */
public class LanvirelModTabs {
	/**
	 * Every entry of this register gets the "lanvirel" namespace, so the tab below is registered as
	 * lanvirel:ar_ph_ex. Renaming either string changes that id for any code that looks the tab up
	 * by it.
	 */
	public static final DeferredRegister<CreativeModeTab> REGISTRY = DeferredRegister.create(Registries.f_279569_, "lanvirel");
	/**
	 * The whole builder chain sits inside the supplier given to register, so it runs during the
	 * registry event, not when this class loads. Calling .get() on an LanvirelModItems or
	 * LanvirelModBlocks entry any earlier fails, because a RegistryObject is empty until its own
	 * registry has been filled. The icon is also passed as a lambda, so TORMENTOR_EGG is read only
	 * when that lambda is called. The key string repeats the namespace and path registered here,
	 * so keep it in step if either one is renamed. The (parameters, tabData) lambda never reads
	 * parameters, so the same list is produced on every call, and each .get() below runs again
	 * each time.
	 */
	public static final RegistryObject<CreativeModeTab> AR_PH_EX = REGISTRY.register("ar_ph_ex", () -> CreativeModeTab.builder().m_257941_(Component.m_237115_("item_group.lanvirel.ar_ph_ex")).m_257737_(() -> new ItemStack(LanvirelModItems.TORMENTOR_EGG.get())).m_257501_((parameters, tabData) -> {
		// Every .get() in this list runs when the lambda runs, and each reads an object that must
		// already be registered. If one entry's RegistryObject is empty, the call fails at that
		// line and no later entry is passed, so one missing registration cuts the list short
		// there. In all there are 271 calls to tabData: 27 block entries (BANE_BLOSSOM plus the 26
		// from WEB_WALL to ASCENDED_CUBE) and 244 item entries.
		tabData.m_246326_(LanvirelModItems.BUG_REPELLANT.get());
		// LanvirelModBlocks entries are passed through m_5456_() on the block, while LanvirelModItems
		// entries are passed directly. A new block entry needs the same call, wherever it is
		// placed.
		tabData.m_246326_(LanvirelModBlocks.BANE_BLOSSOM.get().m_5456_());
		// tabData receives entries in exactly the order these lines run. Where a new line is
		// inserted therefore fixes which neighbours it follows and precedes.
		tabData.m_246326_(LanvirelModItems.BUG_SPRAY.get());
		tabData.m_246326_(LanvirelModItems.ANT_COMMANDER.get());
		tabData.m_246326_(LanvirelModItems.SCORCH_TORCH.get());
		tabData.m_246326_(LanvirelModItems.ARTHROPOD_ANTENNA.get());
		tabData.m_246326_(LanvirelModItems.WARP_CONNECTOR.get());
		tabData.m_246326_(LanvirelModItems.SILK_SLINGER.get());
		tabData.m_246326_(LanvirelModItems.TARANTULA_TETHER.get());
		tabData.m_246326_(LanvirelModItems.PROWLER_PARACHUTE.get());
		tabData.m_246326_(LanvirelModItems.MANTLE_OF_VITALITY.get());
		tabData.m_246326_(LanvirelModItems.VITALITY_VIEWFINDER.get());
		tabData.m_246326_(LanvirelModItems.PLACEHOLDER_PACK.get());
		tabData.m_246326_(LanvirelModItems.CRAWLING_COMPASS.get());
		tabData.m_246326_(LanvirelModItems.TECTONIC_TUNNELER.get());
		tabData.m_246326_(LanvirelModItems.ABYSSAL_PICKAXE.get());
		tabData.m_246326_(LanvirelModItems.ABYSSAL_AXE.get());
		tabData.m_246326_(LanvirelModItems.WARP_SINKHOLE.get());
		tabData.m_246326_(LanvirelModItems.WARP_WAYFINDER_PLACEHOLDER.get());
		tabData.m_246326_(LanvirelModItems.CRAWLING_CONTAINER.get());
		tabData.m_246326_(LanvirelModItems.TEMPOROSPATIAL_TRANSMITTER.get());
		tabData.m_246326_(LanvirelModItems.PLACEHOLDER_SATCHEL.get());
		tabData.m_246326_(LanvirelModItems.ABYSS_ATOMISER.get());
		tabData.m_246326_(LanvirelModItems.DAGGER_OF_DISSOLUTION.get());
		tabData.m_246326_(LanvirelModItems.BANE_OF_THE_DARKNESS.get());
		tabData.m_246326_(LanvirelModItems.CRUSHER_CLAW.get());
		tabData.m_246326_(LanvirelModItems.MANTIS_MACHETE.get());
		tabData.m_246326_(LanvirelModItems.ABYSSAL_DAGGER.get());
		tabData.m_246326_(LanvirelModItems.BLACK_WIDOW_BOW.get());
		tabData.m_246326_(LanvirelModItems.SPEAR_OF_PARALYSIS.get());
		tabData.m_246326_(LanvirelModItems.ABYSSAL_BLADE.get());
		// ETHEREAL_STAFF, STAFF_OF_VITALITY and ASCENDANT_STAFF are adjacent, but WARP_STAFF comes
		// later among other names. Position in this list follows no naming rule, so only the order
		// of the lines decides where an entry lands.
		tabData.m_246326_(LanvirelModItems.ETHEREAL_STAFF.get());
		tabData.m_246326_(LanvirelModItems.STAFF_OF_VITALITY.get());
		tabData.m_246326_(LanvirelModItems.ASCENDANT_STAFF.get());
		tabData.m_246326_(LanvirelModItems.FORMIC_FIREBLASTER.get());
		tabData.m_246326_(LanvirelModItems.HORNET_HAILSTORM.get());
		tabData.m_246326_(LanvirelModItems.ABYSSAL_ANNIHILATOR.get());
		tabData.m_246326_(LanvirelModItems.HYPNOTIC_HELLBLASTER.get());
		tabData.m_246326_(LanvirelModItems.VENGEFUL_VOIDSEEKER.get());
		tabData.m_246326_(LanvirelModItems.VENOM_TYPHOON.get());
		tabData.m_246326_(LanvirelModItems.JUDGEMENT_BLASTER.get());
		tabData.m_246326_(LanvirelModItems.CHAOS_GAUNTLET.get());
		tabData.m_246326_(LanvirelModItems.FORCE_GAUNTLET.get());
		tabData.m_246326_(LanvirelModItems.VORTEX_DEVASTATOR.get());
		tabData.m_246326_(LanvirelModItems.WARP_STAFF.get());
		tabData.m_246326_(LanvirelModItems.VISIONARY_SPEAR.get());
		tabData.m_246326_(LanvirelModItems.SPIDER_MOTH_SUMMONER.get());
		tabData.m_246326_(LanvirelModItems.ABYSS_ASCENDANT.get());
		tabData.m_246326_(LanvirelModItems.CHRONO_CANNON.get());
		tabData.m_246326_(LanvirelModItems.VORTEX_VANGUARD.get());
		tabData.m_246326_(LanvirelModItems.OBLIVION_RAY.get());
		tabData.m_246326_(LanvirelModItems.GENESIS_RIFLE.get());
		tabData.m_246326_(LanvirelModItems.SINGULARITY_SCYTHE.get());
		// TORMENTOR_SUMMONER and the three TORMENT entries after it are separate items from
		// TORMENTOR_EGG, which serves as both the icon and a later entry. Changing these four
		// leaves the icon untouched.
		tabData.m_246326_(LanvirelModItems.TORMENTOR_SUMMONER.get());
		tabData.m_246326_(LanvirelModItems.TORMENTED_WRATH.get());
		tabData.m_246326_(LanvirelModItems.ASCENDED_TORMENT.get());
		tabData.m_246326_(LanvirelModItems.INFINITE_TORMENT.get());
		// ECTOPLASM starts a run of LanvirelModItems entries that ends at TORMENTED_PRISM, just
		// before the block run. The run contains the scarab, shard and gem groups described below.
		tabData.m_246326_(LanvirelModItems.ECTOPLASM.get());
		tabData.m_246326_(LanvirelModItems.CRAWLING_COMPOST_CHUNK.get());
		tabData.m_246326_(LanvirelModItems.FLY_APPENDAGE.get());
		tabData.m_246326_(LanvirelModItems.BURNING_GLANDS.get());
		tabData.m_246326_(LanvirelModItems.ANTENNA.get());
		tabData.m_246326_(LanvirelModItems.VENOMOUS_APPENDAGE.get());
		tabData.m_246326_(LanvirelModItems.NECROTIC_FANG.get());
		tabData.m_246326_(LanvirelModItems.FLYTRAP_CUTTING.get());
		tabData.m_246326_(LanvirelModItems.GIANT_SPINNERET.get());
		tabData.m_246326_(LanvirelModItems.CHITIN.get());
		tabData.m_246326_(LanvirelModItems.SCORCH_CHARGE.get());
		tabData.m_246326_(LanvirelModItems.OVERSIZED_STINGER.get());
		tabData.m_246326_(LanvirelModItems.HEAVY_CHITIN.get());
		// The six scarab entries here and the six SEALED_ entries after SCARAB_SEAL use the same
		// colour order: brown, green, green-gold, iridescent, purple, golden. Adding a colour to
		// one run keeps the two runs parallel only if the matching line goes in at the same place
		// in the other.
		tabData.m_246326_(LanvirelModItems.BROWN_SCARAB.get());
		tabData.m_246326_(LanvirelModItems.GREEN_SCARAB.get());
		tabData.m_246326_(LanvirelModItems.GREEN_GOLD_SCARAB.get());
		tabData.m_246326_(LanvirelModItems.IRIDESCENT_SCARAB.get());
		tabData.m_246326_(LanvirelModItems.PURPLE_SCARAB.get());
		tabData.m_246326_(LanvirelModItems.GOLDEN_SCARAB.get());
		tabData.m_246326_(LanvirelModItems.SCARAB_SEAL.get());
		tabData.m_246326_(LanvirelModItems.SEALED_BROWN_SCARAB.get());
		tabData.m_246326_(LanvirelModItems.SEALED_GREEN_SCARAB.get());
		tabData.m_246326_(LanvirelModItems.SEALED_GREEN_GOLD_SCARAB.get());
		tabData.m_246326_(LanvirelModItems.SEALED_IRIDESCENT_SCARAB.get());
		tabData.m_246326_(LanvirelModItems.SEALED_PURPLE_SCARAB.get());
		tabData.m_246326_(LanvirelModItems.SEALED_GOLDEN_SCARAB.get());
		// Nine pairs follow, each a _SHARD entry placed directly before the entry it shares a stem
		// with, from ABYSSAL_SHARD then ABYSSAL_CRYSTAL through to SPACETIME_SHARD then
		// SPACETIME_INGOT. The first five pairs also have BLOCK_OF_ entries in LanvirelModBlocks,
		// listed further down in the same order.
		tabData.m_246326_(LanvirelModItems.ABYSSAL_SHARD.get());
		tabData.m_246326_(LanvirelModItems.ABYSSAL_CRYSTAL.get());
		tabData.m_246326_(LanvirelModItems.FIRE_OPAL_SHARD.get());
		tabData.m_246326_(LanvirelModItems.FIRE_OPAL.get());
		tabData.m_246326_(LanvirelModItems.VOID_GEODE_SHARD.get());
		tabData.m_246326_(LanvirelModItems.VOID_GEODE.get());
		tabData.m_246326_(LanvirelModItems.TIME_PRISM_SHARD.get());
		tabData.m_246326_(LanvirelModItems.TIME_PRISM.get());
		tabData.m_246326_(LanvirelModItems.ENTROPY_MATRIX_SHARD.get());
		tabData.m_246326_(LanvirelModItems.ENTROPY_MATRIX.get());
		tabData.m_246326_(LanvirelModItems.INFERNAL_SHARD.get());
		tabData.m_246326_(LanvirelModItems.INFERNAL_INGOT.get());
		tabData.m_246326_(LanvirelModItems.SPECTRAL_SHARD.get());
		tabData.m_246326_(LanvirelModItems.SPECTRAL_INGOT.get());
		tabData.m_246326_(LanvirelModItems.UMBRAL_SHARD.get());
		tabData.m_246326_(LanvirelModItems.UMBRAL_INGOT.get());
		tabData.m_246326_(LanvirelModItems.SPACETIME_SHARD.get());
		tabData.m_246326_(LanvirelModItems.SPACETIME_INGOT.get());
		tabData.m_246326_(LanvirelModItems.TROPHY_ITEM.get());
		tabData.m_246326_(LanvirelModItems.HEDONIC_GEM.get());
		tabData.m_246326_(LanvirelModItems.CORE_OF_ETERNAL_SUFFERING.get());
		tabData.m_246326_(LanvirelModItems.TORMENTED_PRISM.get());
		// From here to ASCENDED_CUBE, 26 block entries run unbroken. Apart from BANE_BLOSSOM, this
		// is the only run of blocks in the list.
		tabData.m_246326_(LanvirelModBlocks.WEB_WALL.get().m_5456_());
		tabData.m_246326_(LanvirelModBlocks.ANT_NEST.get().m_5456_());
		tabData.m_246326_(LanvirelModBlocks.TERMITE_MOUND.get().m_5456_());
		tabData.m_246326_(LanvirelModBlocks.SPIDER_EGG.get().m_5456_());
		tabData.m_246326_(LanvirelModBlocks.SILKEN_SOIL.get().m_5456_());
		tabData.m_246326_(LanvirelModBlocks.SILKEN_STONE.get().m_5456_());
		tabData.m_246326_(LanvirelModBlocks.DECADENT_DUST.get().m_5456_());
		tabData.m_246326_(LanvirelModBlocks.CRAWLING_COMPOST.get().m_5456_());
		tabData.m_246326_(LanvirelModBlocks.CRAWLING_CLAY.get().m_5456_());
		tabData.m_246326_(LanvirelModBlocks.SCORCHED_SAND.get().m_5456_());
		tabData.m_246326_(LanvirelModBlocks.SCORCHED_GLASS.get().m_5456_());
		tabData.m_246326_(LanvirelModBlocks.MANGLED_SPIDER_FLESH.get().m_5456_());
		tabData.m_246326_(LanvirelModBlocks.MANGLED_SCORPION_FLESH.get().m_5456_());
		tabData.m_246326_(LanvirelModBlocks.MANGLED_FLY_FLESH.get().m_5456_());
		tabData.m_246326_(LanvirelModBlocks.CHITIN_BLOCK.get().m_5456_());
		tabData.m_246326_(LanvirelModBlocks.HEAVY_CHITIN_BLOCK.get().m_5456_());
		tabData.m_246326_(LanvirelModBlocks.EXQUISITE_ORE.get().m_5456_());
		tabData.m_246326_(LanvirelModBlocks.TESSERACT_TRANSPORTER.get().m_5456_());
		tabData.m_246326_(LanvirelModBlocks.CRAWLING_BARRIER.get().m_5456_());
		tabData.m_246326_(LanvirelModBlocks.CRAWLING_PORTAL.get().m_5456_());
		// These five BLOCK_OF_ lines follow the order of the first five shard pairs above: abyssal
		// crystal, fire opal, void geode, time prism, entropy matrix. The four later pairs, from
		// INFERNAL to SPACETIME, have no BLOCK_OF_ line in this list.
		tabData.m_246326_(LanvirelModBlocks.BLOCK_OF_ABYSSAL_CRYSTAL.get().m_5456_());
		tabData.m_246326_(LanvirelModBlocks.BLOCK_OF_FIRE_OPAL.get().m_5456_());
		tabData.m_246326_(LanvirelModBlocks.BLOCK_OF_VOID_GEODE.get().m_5456_());
		tabData.m_246326_(LanvirelModBlocks.BLOCK_OF_TIME_PRISM.get().m_5456_());
		tabData.m_246326_(LanvirelModBlocks.BLOCK_OF_ENTROPY_MATRIX.get().m_5456_());
		tabData.m_246326_(LanvirelModBlocks.ASCENDED_CUBE.get().m_5456_());
		// The list returns to LanvirelModItems here, in the order jars, buckets with their grubs,
		// food, and then the items from SEISMIC_PULSE to CELESTIAL_BARRIER.
		tabData.m_246326_(LanvirelModItems.SPIDER_JAR.get());
		tabData.m_246326_(LanvirelModItems.SPIDER_JUMP_JAR.get());
		tabData.m_246326_(LanvirelModItems.SPIDER_FLAT_JAR.get());
		tabData.m_246326_(LanvirelModItems.BUCKET_OF_MAGGOTS.get());
		tabData.m_246326_(LanvirelModItems.MAGGOT_GRUB.get());
		tabData.m_246326_(LanvirelModItems.BUCKET_OF_ROACHES.get());
		tabData.m_246326_(LanvirelModItems.ROACH_NYMPH.get());
		tabData.m_246326_(LanvirelModItems.BUCKET_OF_LOCUSTS.get());
		tabData.m_246326_(LanvirelModItems.LOCUST_LARVAE.get());
		tabData.m_246326_(LanvirelModItems.BUCKET_OF_WORM_GRUB.get());
		tabData.m_246326_(LanvirelModItems.BLOODWORM_GRUB.get());
		tabData.m_246326_(LanvirelModItems.RAW_HEMOLYMPH.get());
		tabData.m_246326_(LanvirelModItems.COOKED_HEMOLYMPH.get());
		tabData.m_246326_(LanvirelModItems.HEMOPLASM.get());
		tabData.m_246326_(LanvirelModItems.SPIDER_SUPPLEMENT.get());
		tabData.m_246326_(LanvirelModItems.CRAWLING_CAKE.get());
		tabData.m_246326_(LanvirelModItems.ABYSSAL_STEW.get());
		tabData.m_246326_(LanvirelModItems.SCORCHED_SOUP.get());
		tabData.m_246326_(LanvirelModItems.VOID_SHERBET.get());
		tabData.m_246326_(LanvirelModItems.TIME_SYRUP.get());
		tabData.m_246326_(LanvirelModItems.ENTROPY_SERUM.get());
		tabData.m_246326_(LanvirelModItems.ELIXIR_OF_SPLINTERED_SANITY.get());
		tabData.m_246326_(LanvirelModItems.SEISMIC_PULSE.get());
		tabData.m_246326_(LanvirelModItems.BLOODTHIRSTY_SWARM.get());
		tabData.m_246326_(LanvirelModItems.SPATIAL_RIFT.get());
		tabData.m_246326_(LanvirelModItems.PRIMORDIAL_GAZE.get());
		tabData.m_246326_(LanvirelModItems.CELESTIAL_BARRIER.get());
		// Names ending in _EGG run from SPIDER_MOTH_EGG to MANTIS_MUTILATOR_EGG, 65 lines counting
		// TORMENTOR_EGG. Entries sharing a stem are kept in runs of their own, such as the five
		// ANT_ARSONIST_ lines and the five TERMITE_TUNNELER_ lines further down.
		tabData.m_246326_(LanvirelModItems.SPIDER_MOTH_EGG.get());
		tabData.m_246326_(LanvirelModItems.SCORPIOID_BLOODLUSTER_EGG.get());
		tabData.m_246326_(LanvirelModItems.DRACONIC_VOIDLASHER_EGG.get());
		tabData.m_246326_(LanvirelModItems.ARACHNOID_TRISECTOR_EGG.get());
		tabData.m_246326_(LanvirelModItems.DIABOLOS_DECIMATOR_EGG.get());
		// This is the same item the lambda above supplies as the tab icon. Removing or renaming
		// TORMENTOR_EGG in LanvirelModItems affects both places.
		tabData.m_246326_(LanvirelModItems.TORMENTOR_EGG.get());
		tabData.m_246326_(LanvirelModItems.SOLIFUGE_SKULKER_EGG.get());
		tabData.m_246326_(LanvirelModItems.SPIDER_SNATCHER_EGG.get());
		tabData.m_246326_(LanvirelModItems.SPIDER_PROWLER_EGG.get());
		tabData.m_246326_(LanvirelModItems.CENTIPEDE_EVICTOR_EGG.get());
		tabData.m_246326_(LanvirelModItems.SPIDER_REAPER_EGG.get());
		tabData.m_246326_(LanvirelModItems.ARTHROPLEURA_ABOMINATION_EGG.get());
		tabData.m_246326_(LanvirelModItems.SPIDER_INFESTOR_EGG.get());
		tabData.m_246326_(LanvirelModItems.WASP_NEMESIS_EGG.get());
		tabData.m_246326_(LanvirelModItems.CRAB_CONSTRICTOR_EGG.get());
		tabData.m_246326_(LanvirelModItems.SPIDER_MATRIARCH_EGG.get());
		tabData.m_246326_(LanvirelModItems.SCORPION_IMPALER_EGG.get());
		tabData.m_246326_(LanvirelModItems.SPIDER_COLOSSUS_EGG.get());
		tabData.m_246326_(LanvirelModItems.VENUS_FLYTRAP_EGG.get());
		tabData.m_246326_(LanvirelModItems.BLOOD_WORM_EGG.get());
		tabData.m_246326_(LanvirelModItems.STICK_BUG_EGG.get());
		tabData.m_246326_(LanvirelModItems.MAGGOT_LARVAE_EGG.get());
		tabData.m_246326_(LanvirelModItems.FLY_FESTERER_EGG.get());
		tabData.m_246326_(LanvirelModItems.MOTH_MOONTRACKER_EGG.get());
		tabData.m_246326_(LanvirelModItems.BEETLE_TICK_MITE_EGG.get());
		tabData.m_246326_(LanvirelModItems.BEETLE_BULWARK_EGG.get());
		tabData.m_246326_(LanvirelModItems.MOSQUITO_MORBIDITY_EGG.get());
		tabData.m_246326_(LanvirelModItems.BUTTERFLY_BEWITCHER_EGG.get());
		tabData.m_246326_(LanvirelModItems.BUTTERFLY_BEWITCHER_GIANT_EGG.get());
		tabData.m_246326_(LanvirelModItems.SILVERFISH_SPECTRE_EGG.get());
		tabData.m_246326_(LanvirelModItems.LOCUST_LANDSCOURGE_EGG.get());
		tabData.m_246326_(LanvirelModItems.LONG_LEGS_EGG.get());
		tabData.m_246326_(LanvirelModItems.ROACH_RIVERSPAWN_EGG.get());
		tabData.m_246326_(LanvirelModItems.LONG_LEGS_FLY_EGG.get());
		tabData.m_246326_(LanvirelModItems.HORNET_HARBINGER_EGG.get());
		tabData.m_246326_(LanvirelModItems.HORNET_HARBINGER_GIANT_EGG.get());
		tabData.m_246326_(LanvirelModItems.MILLIPEDE_MARAUDER_EGG.get());
		tabData.m_246326_(LanvirelModItems.CENTIPEDE_EVICTOR_LARVAE_EGG.get());
		tabData.m_246326_(LanvirelModItems.CENTIPEDE_STALKER_EGG.get());
		tabData.m_246326_(LanvirelModItems.ANT_ARSONIST_EGG.get());
		tabData.m_246326_(LanvirelModItems.ANT_ARSONIST_WORKER_EGG.get());
		tabData.m_246326_(LanvirelModItems.ANT_ARSONIST_DRONE_EGG.get());
		tabData.m_246326_(LanvirelModItems.ANT_ARSONIST_SOLDIER_EGG.get());
		tabData.m_246326_(LanvirelModItems.ANT_ARSONIST_ALATE_QUEEN_EGG.get());
		tabData.m_246326_(LanvirelModItems.TERMITE_TUNNELER_WORKER_EGG.get());
		tabData.m_246326_(LanvirelModItems.TERMITE_TUNNELER_ALATE_EGG.get());
		tabData.m_246326_(LanvirelModItems.TERMITE_TUNNELER_SOLDIER_EGG.get());
		tabData.m_246326_(LanvirelModItems.TERMITE_TUNNELER_KING_EGG.get());
		tabData.m_246326_(LanvirelModItems.TERMITE_TUNNELER_QUEEN_EGG.get());
		tabData.m_246326_(LanvirelModItems.SCORPION_STRIKER_EGG.get());
		tabData.m_246326_(LanvirelModItems.SPIDER_LARVAE_EGG.get());
		tabData.m_246326_(LanvirelModItems.SPIDER_LURKER_EGG.get());
		tabData.m_246326_(LanvirelModItems.SPIDER_BROOD_EGG.get());
		tabData.m_246326_(LanvirelModItems.SPIDER_JUMP_EGG.get());
		tabData.m_246326_(LanvirelModItems.SPIDER_RECLUSE_EGG.get());
		tabData.m_246326_(LanvirelModItems.SPIDER_FLAT_EGG.get());
		tabData.m_246326_(LanvirelModItems.SPIDER_SINKER_EGG.get());
		tabData.m_246326_(LanvirelModItems.SPIDER_MATRIARCH_LARVAE_EGG.get());
		tabData.m_246326_(LanvirelModItems.SPIDER_OBSTRUCTER_EGG.get());
		tabData.m_246326_(LanvirelModItems.SPIDER_FUNNEL_EGG.get());
		tabData.m_246326_(LanvirelModItems.SPIDER_LUNGER_EGG.get());
		tabData.m_246326_(LanvirelModItems.SPIDER_AMBUSHER_EGG.get());
		tabData.m_246326_(LanvirelModItems.SPIDER_GOLIATH_EGG.get());
		tabData.m_246326_(LanvirelModItems.DRAGONFLY_DREADNOUGHT_EGG.get());
		tabData.m_246326_(LanvirelModItems.MANTIS_MUTILATOR_EGG.get());
		// Forty-four armour lines follow: eleven sets of four, each in helmet, chestplate,
		// leggings, boots order, ending with IMMORTAL_BOOTS. A new set keeps this pattern of fours
		// only if all four of its lines are added together in that order.
		tabData.m_246326_(LanvirelModItems.VITALITY_ARMOUR_HELMET.get());
		tabData.m_246326_(LanvirelModItems.VITALITY_ARMOUR_CHESTPLATE.get());
		tabData.m_246326_(LanvirelModItems.VITALITY_ARMOUR_LEGGINGS.get());
		tabData.m_246326_(LanvirelModItems.VITALITY_ARMOUR_BOOTS.get());
		tabData.m_246326_(LanvirelModItems.CHITIN_ARMOUR_HELMET.get());
		tabData.m_246326_(LanvirelModItems.CHITIN_ARMOUR_CHESTPLATE.get());
		tabData.m_246326_(LanvirelModItems.CHITIN_ARMOUR_LEGGINGS.get());
		tabData.m_246326_(LanvirelModItems.CHITIN_ARMOUR_BOOTS.get());
		// CHITIN has three sets in a row: the plain set, then TIER_2, then TIER_3, each with the
		// same four slots in the same order.
		tabData.m_246326_(LanvirelModItems.CHITIN_ARMOUR_TIER_2_HELMET.get());
		tabData.m_246326_(LanvirelModItems.CHITIN_ARMOUR_TIER_2_CHESTPLATE.get());
		tabData.m_246326_(LanvirelModItems.CHITIN_ARMOUR_TIER_2_LEGGINGS.get());
		tabData.m_246326_(LanvirelModItems.CHITIN_ARMOUR_TIER_2_BOOTS.get());
		tabData.m_246326_(LanvirelModItems.CHITIN_ARMOUR_TIER_3_HELMET.get());
		tabData.m_246326_(LanvirelModItems.CHITIN_ARMOUR_TIER_3_CHESTPLATE.get());
		tabData.m_246326_(LanvirelModItems.CHITIN_ARMOUR_TIER_3_LEGGINGS.get());
		tabData.m_246326_(LanvirelModItems.CHITIN_ARMOUR_TIER_3_BOOTS.get());
		tabData.m_246326_(LanvirelModItems.INFERNAL_HELMET.get());
		tabData.m_246326_(LanvirelModItems.INFERNAL_CHESTPLATE.get());
		tabData.m_246326_(LanvirelModItems.INFERNAL_LEGGINGS.get());
		tabData.m_246326_(LanvirelModItems.INFERNAL_BOOTS.get());
		tabData.m_246326_(LanvirelModItems.SPECTRAL_HELMET.get());
		tabData.m_246326_(LanvirelModItems.SPECTRAL_CHESTPLATE.get());
		tabData.m_246326_(LanvirelModItems.SPECTRAL_LEGGINGS.get());
		tabData.m_246326_(LanvirelModItems.SPECTRAL_BOOTS.get());
		tabData.m_246326_(LanvirelModItems.UMBRAL_HELMET.get());
		tabData.m_246326_(LanvirelModItems.UMBRAL_CHESTPLATE.get());
		tabData.m_246326_(LanvirelModItems.UMBRAL_LEGGINGS.get());
		tabData.m_246326_(LanvirelModItems.UMBRAL_BOOTS.get());
		tabData.m_246326_(LanvirelModItems.JUGGERNAUT_HELMET.get());
		tabData.m_246326_(LanvirelModItems.JUGGERNAUT_CHESTPLATE.get());
		tabData.m_246326_(LanvirelModItems.JUGGERNAUT_LEGGINGS.get());
		tabData.m_246326_(LanvirelModItems.JUGGERNAUT_BOOTS.get());
		tabData.m_246326_(LanvirelModItems.SPACETIME_HELMET.get());
		tabData.m_246326_(LanvirelModItems.SPACETIME_CHESTPLATE.get());
		tabData.m_246326_(LanvirelModItems.SPACETIME_LEGGINGS.get());
		tabData.m_246326_(LanvirelModItems.SPACETIME_BOOTS.get());
		tabData.m_246326_(LanvirelModItems.ETERNAL_HELMET.get());
		tabData.m_246326_(LanvirelModItems.ETERNAL_CHESTPLATE.get());
		tabData.m_246326_(LanvirelModItems.ETERNAL_LEGGINGS.get());
		tabData.m_246326_(LanvirelModItems.ETERNAL_BOOTS.get());
		tabData.m_246326_(LanvirelModItems.IMMORTAL_HELMET.get());
		tabData.m_246326_(LanvirelModItems.IMMORTAL_CHESTPLATE.get());
		tabData.m_246326_(LanvirelModItems.IMMORTAL_LEGGINGS.get());
		tabData.m_246326_(LanvirelModItems.IMMORTAL_BOOTS.get());
		tabData.m_246326_(LanvirelModItems.TEMPORAL_GUARDIAN.get());
		// RANDOM_AR_PH_EX_SPAWN_EGG and INSANE_MODE_SPAWNS_SPAWN_EGG end in _SPAWN_EGG and sit
		// apart from the 65 egg lines above. A text search for _EGG alone therefore matches both
		// groups.
		tabData.m_246326_(LanvirelModItems.RANDOM_AR_PH_EX_SPAWN_EGG.get());
		tabData.m_246326_(LanvirelModItems.INSANE_MODE_SPAWNS_SPAWN_EGG.get());
		// This is the last of the 271 entries handed to tabData, and the lambda ends on the next
		// line. A new entry must go above that closing brace. The withSearchBar and m_257652_
		// calls after it finish the builder chain once, when the supplier runs at registration,
		// not each time the list is built.
		tabData.m_246326_(LanvirelModItems.CREATIVE_COOLDOWN_RESET.get());
	}).withSearchBar().m_257652_());
}
