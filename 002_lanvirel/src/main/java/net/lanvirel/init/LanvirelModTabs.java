/*
 * Registers one creative-mode tab and hands a fixed list of this mod's items and block items to
 * two consumers. load() first registers the tab under TAB_AR_PH_EX. The tab's displayItems lambda
 * accepts every entry in a set order. load() then adds a callback to
 * ExtraProceduresSupport.EXTRA_CREATIVE_SEARCH, which offers the same entries in the same order to
 * the output it is given, skipping any item that output already shows. Both lambdas read the
 * LanvirelModItems and LanvirelModBlocks fields only when they run, so those fields must be set by
 * then rather than when load() is called. An entry added to one list needs a matching entry in the
 * other to keep them in step.
 */
package net.lanvirel.init;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import net.lanvirel.extras.ExtraProceduresSupport;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Has only static members. The key field is its one piece of state, shared between load(), which
 * registers the tab under it, and any code that looks the tab up by it.
 */
public class LanvirelModTabs {
	/**
	 * The key resolves to "lanvirel:ar_ph_ex". The tab is registered under this key and looked up by
	 * it, so changing the namespace or path means changing the translation key on the title as
	 * well. The field is not final, so anything that reassigns it before load() runs changes where
	 * the tab is registered.
	 */
	public static ResourceKey<CreativeModeTab> TAB_AR_PH_EX = ResourceKey.create(Registries.CREATIVE_MODE_TAB,
			Identifier.fromNamespaceAndPath("lanvirel", "ar_ph_ex"));

	/**
	 * Makes two independent registrations, the tab first and the search callback second. It reads
	 * no item or block field itself, because every such read sits inside a lambda that runs later.
	 * A second call would try to register the same key again, so it belongs to a one-time setup
	 * step.
	 */
	public static void load() {
		// Registry.register returns the tab, but the result is dropped; other code reaches the tab
		// through TAB_AR_PH_EX. Row TOP with column 0 is the slot requested for the tab button.
		// The title uses a translatable component, so if "item_group.lanvirel.ar_ph_ex" has no entry
		// in the language files, the raw key is shown as the tab name. The icon is given as a
		// supplier, so TORMENTOR_EGG is read when the icon is first needed rather than while
		// load() runs.
		Registry.register(BuiltInRegistries.CREATIVE_MODE_TAB, TAB_AR_PH_EX, CreativeModeTab.builder(CreativeModeTab.Row.TOP, 0)

				.title(Component.translatable("item_group.lanvirel.ar_ph_ex")).icon(() -> new ItemStack(LanvirelModItems.TORMENTOR_EGG))

				.type(CreativeModeTab.Type.SEARCH)
				.backgroundTexture(Identifier.withDefaultNamespace("textures/gui/container/creative_inventory/tab_item_search.png"))

				.displayItems((parameters, tabData) -> {
					// Entries appear in the tab in the order accept() is called, so moving a line
					// moves that item's slot. The search callback further down repeats this order
					// entry for entry, and the two lists are matched by hand. Nothing in this list
					// filters a second mention of the same item; the only duplicate check is in
					// the search callback.
					tabData.accept(LanvirelModItems.BUG_REPELLANT);

					// asItem() turns the block into the item registered for it. The call runs each
					// time the tab contents are built, not during load(). If BANE_BLOSSOM is still
					// null when the lambda runs, this line throws a NullPointerException and no
					// later accept() in the list runs.
					tabData.accept(LanvirelModBlocks.BANE_BLOSSOM.asItem());

					// Plain LanvirelModItems entries are passed to accept() as they are. The
					// search callback calls asItem() on each of these same fields, so every field
					// named here has an asItem() method.
					tabData.accept(LanvirelModItems.BUG_SPRAY);

					tabData.accept(LanvirelModItems.ANT_COMMANDER);

					tabData.accept(LanvirelModItems.SCORCH_TORCH);

					tabData.accept(LanvirelModItems.ARTHROPOD_ANTENNA);

					tabData.accept(LanvirelModItems.WARP_CONNECTOR);

					tabData.accept(LanvirelModItems.SILK_SLINGER);

					tabData.accept(LanvirelModItems.TARANTULA_TETHER);

					tabData.accept(LanvirelModItems.PROWLER_PARACHUTE);

					tabData.accept(LanvirelModItems.MANTLE_OF_VITALITY);

					tabData.accept(LanvirelModItems.VITALITY_VIEWFINDER);

					tabData.accept(LanvirelModItems.PLACEHOLDER_PACK);

					tabData.accept(LanvirelModItems.CRAWLING_COMPASS);

					tabData.accept(LanvirelModItems.TECTONIC_TUNNELER);

					tabData.accept(LanvirelModItems.ABYSSAL_PICKAXE);

					tabData.accept(LanvirelModItems.ABYSSAL_AXE);

					tabData.accept(LanvirelModItems.WARP_SINKHOLE);

					tabData.accept(LanvirelModItems.WARP_WAYFINDER_PLACEHOLDER);

					tabData.accept(LanvirelModItems.CRAWLING_CONTAINER);

					tabData.accept(LanvirelModItems.TEMPOROSPATIAL_TRANSMITTER);

					tabData.accept(LanvirelModItems.PLACEHOLDER_SATCHEL);

					tabData.accept(LanvirelModItems.ABYSS_ATOMISER);

					// The list controls only which items appear and where. Each accept() of an
					// item yields a single stack of that item, so stack counts and stack data are
					// set nowhere in this list.
					tabData.accept(LanvirelModItems.DAGGER_OF_DISSOLUTION);

					tabData.accept(LanvirelModItems.BANE_OF_THE_DARKNESS);

					tabData.accept(LanvirelModItems.CRUSHER_CLAW);

					tabData.accept(LanvirelModItems.MANTIS_MACHETE);

					tabData.accept(LanvirelModItems.ABYSSAL_DAGGER);

					// Every time the lambda runs, it accepts the same entries in the same order,
					// whatever values its two parameters carry. Rebuilding the tab contents
					// therefore always gives the same layout.
					tabData.accept(LanvirelModItems.BLACK_WIDOW_BOW);

					tabData.accept(LanvirelModItems.SPEAR_OF_PARALYSIS);

					tabData.accept(LanvirelModItems.ABYSSAL_BLADE);

					tabData.accept(LanvirelModItems.ETHEREAL_STAFF);

					tabData.accept(LanvirelModItems.STAFF_OF_VITALITY);

					tabData.accept(LanvirelModItems.ASCENDANT_STAFF);

					tabData.accept(LanvirelModItems.FORMIC_FIREBLASTER);

					tabData.accept(LanvirelModItems.HORNET_HAILSTORM);

					tabData.accept(LanvirelModItems.ABYSSAL_ANNIHILATOR);

					tabData.accept(LanvirelModItems.HYPNOTIC_HELLBLASTER);

					tabData.accept(LanvirelModItems.VENGEFUL_VOIDSEEKER);

					tabData.accept(LanvirelModItems.VENOM_TYPHOON);

					tabData.accept(LanvirelModItems.JUDGEMENT_BLASTER);

					tabData.accept(LanvirelModItems.CHAOS_GAUNTLET);

					tabData.accept(LanvirelModItems.FORCE_GAUNTLET);

					tabData.accept(LanvirelModItems.VORTEX_DEVASTATOR);

					tabData.accept(LanvirelModItems.WARP_STAFF);

					tabData.accept(LanvirelModItems.VISIONARY_SPEAR);

					tabData.accept(LanvirelModItems.SPIDER_MOTH_SUMMONER);

					tabData.accept(LanvirelModItems.ABYSS_ASCENDANT);

					tabData.accept(LanvirelModItems.CHRONO_CANNON);

					tabData.accept(LanvirelModItems.VORTEX_VANGUARD);

					tabData.accept(LanvirelModItems.OBLIVION_RAY);

					tabData.accept(LanvirelModItems.GENESIS_RIFLE);

					tabData.accept(LanvirelModItems.SINGULARITY_SCYTHE);

					tabData.accept(LanvirelModItems.TORMENTOR_SUMMONER);

					tabData.accept(LanvirelModItems.TORMENTED_WRATH);

					tabData.accept(LanvirelModItems.ASCENDED_TORMENT);

					tabData.accept(LanvirelModItems.INFINITE_TORMENT);

					tabData.accept(LanvirelModItems.ECTOPLASM);

					tabData.accept(LanvirelModItems.CRAWLING_COMPOST_CHUNK);

					tabData.accept(LanvirelModItems.FLY_APPENDAGE);

					tabData.accept(LanvirelModItems.BURNING_GLANDS);

					tabData.accept(LanvirelModItems.ANTENNA);

					tabData.accept(LanvirelModItems.VENOMOUS_APPENDAGE);

					tabData.accept(LanvirelModItems.NECROTIC_FANG);

					tabData.accept(LanvirelModItems.FLYTRAP_CUTTING);

					tabData.accept(LanvirelModItems.GIANT_SPINNERET);

					tabData.accept(LanvirelModItems.CHITIN);

					tabData.accept(LanvirelModItems.SCORCH_CHARGE);

					tabData.accept(LanvirelModItems.OVERSIZED_STINGER);

					tabData.accept(LanvirelModItems.HEAVY_CHITIN);

					// The six *_SCARAB entries, SCARAB_SEAL, and the six SEALED_*_SCARAB entries
					// use one name order: BROWN, GREEN, GREEN_GOLD, IRIDESCENT, PURPLE, GOLDEN.
					// Reordering one run without the other breaks how the runs line up in the tab,
					// and the search callback repeats this exact order.
					tabData.accept(LanvirelModItems.BROWN_SCARAB);

					tabData.accept(LanvirelModItems.GREEN_SCARAB);

					tabData.accept(LanvirelModItems.GREEN_GOLD_SCARAB);

					tabData.accept(LanvirelModItems.IRIDESCENT_SCARAB);

					tabData.accept(LanvirelModItems.PURPLE_SCARAB);

					tabData.accept(LanvirelModItems.GOLDEN_SCARAB);

					tabData.accept(LanvirelModItems.SCARAB_SEAL);

					tabData.accept(LanvirelModItems.SEALED_BROWN_SCARAB);

					tabData.accept(LanvirelModItems.SEALED_GREEN_SCARAB);

					tabData.accept(LanvirelModItems.SEALED_GREEN_GOLD_SCARAB);

					tabData.accept(LanvirelModItems.SEALED_IRIDESCENT_SCARAB);

					tabData.accept(LanvirelModItems.SEALED_PURPLE_SCARAB);

					tabData.accept(LanvirelModItems.SEALED_GOLDEN_SCARAB);

					// From ABYSSAL_SHARD to SPACETIME_INGOT the entries come in nine pairs: a
					// *_SHARD name followed by its partner (CRYSTAL, OPAL, GEODE, PRISM, MATRIX or
					// INGOT). Each pair therefore sits in adjacent slots, and inserting an entry
					// between the two halves splits a pair.
					tabData.accept(LanvirelModItems.ABYSSAL_SHARD);

					tabData.accept(LanvirelModItems.ABYSSAL_CRYSTAL);

					tabData.accept(LanvirelModItems.FIRE_OPAL_SHARD);

					tabData.accept(LanvirelModItems.FIRE_OPAL);

					tabData.accept(LanvirelModItems.VOID_GEODE_SHARD);

					tabData.accept(LanvirelModItems.VOID_GEODE);

					tabData.accept(LanvirelModItems.TIME_PRISM_SHARD);

					tabData.accept(LanvirelModItems.TIME_PRISM);

					tabData.accept(LanvirelModItems.ENTROPY_MATRIX_SHARD);

					tabData.accept(LanvirelModItems.ENTROPY_MATRIX);

					tabData.accept(LanvirelModItems.INFERNAL_SHARD);

					tabData.accept(LanvirelModItems.INFERNAL_INGOT);

					tabData.accept(LanvirelModItems.SPECTRAL_SHARD);

					tabData.accept(LanvirelModItems.SPECTRAL_INGOT);

					tabData.accept(LanvirelModItems.UMBRAL_SHARD);

					tabData.accept(LanvirelModItems.UMBRAL_INGOT);

					tabData.accept(LanvirelModItems.SPACETIME_SHARD);

					tabData.accept(LanvirelModItems.SPACETIME_INGOT);

					tabData.accept(LanvirelModItems.TROPHY_ITEM);

					tabData.accept(LanvirelModItems.HEDONIC_GEM);

					tabData.accept(LanvirelModItems.CORE_OF_ETERNAL_SUFFERING);

					tabData.accept(LanvirelModItems.TORMENTED_PRISM);

					// Block entries resume here and run without a break to ASCENDED_CUBE. Each one
					// goes through asItem() the same way as BANE_BLOSSOM, so each block's item is
					// looked up while the list is being built. A null block field anywhere in this
					// run stops the list at that point with a NullPointerException.
					tabData.accept(LanvirelModBlocks.WEB_WALL.asItem());

					tabData.accept(LanvirelModBlocks.ANT_NEST.asItem());

					tabData.accept(LanvirelModBlocks.TERMITE_MOUND.asItem());

					tabData.accept(LanvirelModBlocks.SPIDER_EGG.asItem());

					tabData.accept(LanvirelModBlocks.SILKEN_SOIL.asItem());

					tabData.accept(LanvirelModBlocks.SILKEN_STONE.asItem());

					tabData.accept(LanvirelModBlocks.DECADENT_DUST.asItem());

					tabData.accept(LanvirelModBlocks.CRAWLING_COMPOST.asItem());

					tabData.accept(LanvirelModBlocks.CRAWLING_CLAY.asItem());

					tabData.accept(LanvirelModBlocks.SCORCHED_SAND.asItem());

					tabData.accept(LanvirelModBlocks.SCORCHED_GLASS.asItem());

					tabData.accept(LanvirelModBlocks.MANGLED_SPIDER_FLESH.asItem());

					tabData.accept(LanvirelModBlocks.MANGLED_SCORPION_FLESH.asItem());

					tabData.accept(LanvirelModBlocks.MANGLED_FLY_FLESH.asItem());

					tabData.accept(LanvirelModBlocks.CHITIN_BLOCK.asItem());

					tabData.accept(LanvirelModBlocks.HEAVY_CHITIN_BLOCK.asItem());

					tabData.accept(LanvirelModBlocks.EXQUISITE_ORE.asItem());

					tabData.accept(LanvirelModBlocks.TESSERACT_TRANSPORTER.asItem());

					tabData.accept(LanvirelModBlocks.CRAWLING_BARRIER.asItem());

					tabData.accept(LanvirelModBlocks.CRAWLING_PORTAL.asItem());

					// The five BLOCK_OF_* entries follow the order of the first five shard pairs
					// above: ABYSSAL_CRYSTAL, FIRE_OPAL, VOID_GEODE, TIME_PRISM, ENTROPY_MATRIX. A
					// sixth pair would need its block placed by hand to keep that pattern.
					tabData.accept(LanvirelModBlocks.BLOCK_OF_ABYSSAL_CRYSTAL.asItem());

					tabData.accept(LanvirelModBlocks.BLOCK_OF_FIRE_OPAL.asItem());

					tabData.accept(LanvirelModBlocks.BLOCK_OF_VOID_GEODE.asItem());

					tabData.accept(LanvirelModBlocks.BLOCK_OF_TIME_PRISM.asItem());

					tabData.accept(LanvirelModBlocks.BLOCK_OF_ENTROPY_MATRIX.asItem());

					tabData.accept(LanvirelModBlocks.ASCENDED_CUBE.asItem());

					// The list returns to entries taken straight from LanvirelModItems, which
					// accept() takes without an asItem() call.
					tabData.accept(LanvirelModItems.SPIDER_JAR);

					tabData.accept(LanvirelModItems.SPIDER_JUMP_JAR);

					tabData.accept(LanvirelModItems.SPIDER_FLAT_JAR);

					// From BUCKET_OF_MAGGOTS to BLOODWORM_GRUB, each BUCKET_OF_* entry is followed
					// directly by one other entry, making four adjacent pairs. The search callback
					// keeps the same pairing.
					tabData.accept(LanvirelModItems.BUCKET_OF_MAGGOTS);

					tabData.accept(LanvirelModItems.MAGGOT_GRUB);

					tabData.accept(LanvirelModItems.BUCKET_OF_ROACHES);

					tabData.accept(LanvirelModItems.ROACH_NYMPH);

					tabData.accept(LanvirelModItems.BUCKET_OF_LOCUSTS);

					tabData.accept(LanvirelModItems.LOCUST_LARVAE);

					tabData.accept(LanvirelModItems.BUCKET_OF_WORM_GRUB);

					tabData.accept(LanvirelModItems.BLOODWORM_GRUB);

					tabData.accept(LanvirelModItems.RAW_HEMOLYMPH);

					tabData.accept(LanvirelModItems.COOKED_HEMOLYMPH);

					tabData.accept(LanvirelModItems.HEMOPLASM);

					tabData.accept(LanvirelModItems.SPIDER_SUPPLEMENT);

					tabData.accept(LanvirelModItems.CRAWLING_CAKE);

					tabData.accept(LanvirelModItems.ABYSSAL_STEW);

					tabData.accept(LanvirelModItems.SCORCHED_SOUP);

					tabData.accept(LanvirelModItems.VOID_SHERBET);

					tabData.accept(LanvirelModItems.TIME_SYRUP);

					tabData.accept(LanvirelModItems.ENTROPY_SERUM);

					tabData.accept(LanvirelModItems.ELIXIR_OF_SPLINTERED_SANITY);

					tabData.accept(LanvirelModItems.SEISMIC_PULSE);

					tabData.accept(LanvirelModItems.BLOODTHIRSTY_SWARM);

					tabData.accept(LanvirelModItems.SPATIAL_RIFT);

					tabData.accept(LanvirelModItems.PRIMORDIAL_GAZE);

					tabData.accept(LanvirelModItems.CELESTIAL_BARRIER);

					// The run of *_EGG entries starts here and ends at MANTIS_MUTILATOR_EGG. It
					// follows neither alphabetical nor any other derived order, so a new egg takes
					// whatever position it is given here, and that position has to be copied into
					// the search callback.
					tabData.accept(LanvirelModItems.SPIDER_MOTH_EGG);

					tabData.accept(LanvirelModItems.SCORPIOID_BLOODLUSTER_EGG);

					tabData.accept(LanvirelModItems.DRACONIC_VOIDLASHER_EGG);

					tabData.accept(LanvirelModItems.ARACHNOID_TRISECTOR_EGG);

					tabData.accept(LanvirelModItems.DIABOLOS_DECIMATOR_EGG);

					// This is the same field the icon supplier reads. The icon does not depend on
					// this line, so removing the line leaves the icon unchanged. Deleting the
					// field itself stops both the icon and this entry from compiling.
					tabData.accept(LanvirelModItems.TORMENTOR_EGG);

					tabData.accept(LanvirelModItems.SOLIFUGE_SKULKER_EGG);

					tabData.accept(LanvirelModItems.SPIDER_SNATCHER_EGG);

					tabData.accept(LanvirelModItems.SPIDER_PROWLER_EGG);

					tabData.accept(LanvirelModItems.CENTIPEDE_EVICTOR_EGG);

					tabData.accept(LanvirelModItems.SPIDER_REAPER_EGG);

					tabData.accept(LanvirelModItems.ARTHROPLEURA_ABOMINATION_EGG);

					tabData.accept(LanvirelModItems.SPIDER_INFESTOR_EGG);

					tabData.accept(LanvirelModItems.WASP_NEMESIS_EGG);

					tabData.accept(LanvirelModItems.CRAB_CONSTRICTOR_EGG);

					tabData.accept(LanvirelModItems.SPIDER_MATRIARCH_EGG);

					tabData.accept(LanvirelModItems.SCORPION_IMPALER_EGG);

					tabData.accept(LanvirelModItems.SPIDER_COLOSSUS_EGG);

					tabData.accept(LanvirelModItems.VENUS_FLYTRAP_EGG);

					tabData.accept(LanvirelModItems.BLOOD_WORM_EGG);

					tabData.accept(LanvirelModItems.STICK_BUG_EGG);

					tabData.accept(LanvirelModItems.MAGGOT_LARVAE_EGG);

					tabData.accept(LanvirelModItems.FLY_FESTERER_EGG);

					tabData.accept(LanvirelModItems.MOTH_MOONTRACKER_EGG);

					tabData.accept(LanvirelModItems.BEETLE_TICK_MITE_EGG);

					tabData.accept(LanvirelModItems.BEETLE_BULWARK_EGG);

					tabData.accept(LanvirelModItems.MOSQUITO_MORBIDITY_EGG);

					tabData.accept(LanvirelModItems.BUTTERFLY_BEWITCHER_EGG);

					tabData.accept(LanvirelModItems.BUTTERFLY_BEWITCHER_GIANT_EGG);

					tabData.accept(LanvirelModItems.SILVERFISH_SPECTRE_EGG);

					tabData.accept(LanvirelModItems.LOCUST_LANDSCOURGE_EGG);

					tabData.accept(LanvirelModItems.LONG_LEGS_EGG);

					tabData.accept(LanvirelModItems.ROACH_RIVERSPAWN_EGG);

					tabData.accept(LanvirelModItems.LONG_LEGS_FLY_EGG);

					tabData.accept(LanvirelModItems.HORNET_HARBINGER_EGG);

					tabData.accept(LanvirelModItems.HORNET_HARBINGER_GIANT_EGG);

					tabData.accept(LanvirelModItems.MILLIPEDE_MARAUDER_EGG);

					tabData.accept(LanvirelModItems.CENTIPEDE_EVICTOR_LARVAE_EGG);

					tabData.accept(LanvirelModItems.CENTIPEDE_STALKER_EGG);

					// Five ANT_ARSONIST_* entries and then five TERMITE_TUNNELER_* entries form
					// two contiguous groups. Adding another member of either group inside its run
					// keeps the group together in the tab.
					tabData.accept(LanvirelModItems.ANT_ARSONIST_EGG);

					tabData.accept(LanvirelModItems.ANT_ARSONIST_WORKER_EGG);

					tabData.accept(LanvirelModItems.ANT_ARSONIST_DRONE_EGG);

					tabData.accept(LanvirelModItems.ANT_ARSONIST_SOLDIER_EGG);

					tabData.accept(LanvirelModItems.ANT_ARSONIST_ALATE_QUEEN_EGG);

					tabData.accept(LanvirelModItems.TERMITE_TUNNELER_WORKER_EGG);

					tabData.accept(LanvirelModItems.TERMITE_TUNNELER_ALATE_EGG);

					tabData.accept(LanvirelModItems.TERMITE_TUNNELER_SOLDIER_EGG);

					tabData.accept(LanvirelModItems.TERMITE_TUNNELER_KING_EGG);

					tabData.accept(LanvirelModItems.TERMITE_TUNNELER_QUEEN_EGG);

					tabData.accept(LanvirelModItems.SCORPION_STRIKER_EGG);

					tabData.accept(LanvirelModItems.SPIDER_LARVAE_EGG);

					tabData.accept(LanvirelModItems.SPIDER_LURKER_EGG);

					tabData.accept(LanvirelModItems.SPIDER_BROOD_EGG);

					tabData.accept(LanvirelModItems.SPIDER_JUMP_EGG);

					tabData.accept(LanvirelModItems.SPIDER_RECLUSE_EGG);

					tabData.accept(LanvirelModItems.SPIDER_FLAT_EGG);

					tabData.accept(LanvirelModItems.SPIDER_SINKER_EGG);

					tabData.accept(LanvirelModItems.SPIDER_MATRIARCH_LARVAE_EGG);

					tabData.accept(LanvirelModItems.SPIDER_OBSTRUCTER_EGG);

					tabData.accept(LanvirelModItems.SPIDER_FUNNEL_EGG);

					tabData.accept(LanvirelModItems.SPIDER_LUNGER_EGG);

					tabData.accept(LanvirelModItems.SPIDER_AMBUSHER_EGG);

					tabData.accept(LanvirelModItems.SPIDER_GOLIATH_EGG);

					tabData.accept(LanvirelModItems.DRAGONFLY_DREADNOUGHT_EGG);

					tabData.accept(LanvirelModItems.MANTIS_MUTILATOR_EGG);

					// The armour-named entries from here through IMMORTAL_BOOTS form eleven sets
					// of four. Each set is in the order HELMET, CHESTPLATE, LEGGINGS, BOOTS. A new
					// set placed anywhere else would break that grid-like run of fours.
					tabData.accept(LanvirelModItems.VITALITY_ARMOUR_HELMET);

					tabData.accept(LanvirelModItems.VITALITY_ARMOUR_CHESTPLATE);

					tabData.accept(LanvirelModItems.VITALITY_ARMOUR_LEGGINGS);

					tabData.accept(LanvirelModItems.VITALITY_ARMOUR_BOOTS);

					tabData.accept(LanvirelModItems.CHITIN_ARMOUR_HELMET);

					tabData.accept(LanvirelModItems.CHITIN_ARMOUR_CHESTPLATE);

					tabData.accept(LanvirelModItems.CHITIN_ARMOUR_LEGGINGS);

					tabData.accept(LanvirelModItems.CHITIN_ARMOUR_BOOTS);

					tabData.accept(LanvirelModItems.CHITIN_ARMOUR_TIER_2_HELMET);

					tabData.accept(LanvirelModItems.CHITIN_ARMOUR_TIER_2_CHESTPLATE);

					tabData.accept(LanvirelModItems.CHITIN_ARMOUR_TIER_2_LEGGINGS);

					tabData.accept(LanvirelModItems.CHITIN_ARMOUR_TIER_2_BOOTS);

					tabData.accept(LanvirelModItems.CHITIN_ARMOUR_TIER_3_HELMET);

					tabData.accept(LanvirelModItems.CHITIN_ARMOUR_TIER_3_CHESTPLATE);

					tabData.accept(LanvirelModItems.CHITIN_ARMOUR_TIER_3_LEGGINGS);

					tabData.accept(LanvirelModItems.CHITIN_ARMOUR_TIER_3_BOOTS);

					tabData.accept(LanvirelModItems.INFERNAL_HELMET);

					tabData.accept(LanvirelModItems.INFERNAL_CHESTPLATE);

					tabData.accept(LanvirelModItems.INFERNAL_LEGGINGS);

					tabData.accept(LanvirelModItems.INFERNAL_BOOTS);

					tabData.accept(LanvirelModItems.SPECTRAL_HELMET);

					tabData.accept(LanvirelModItems.SPECTRAL_CHESTPLATE);

					tabData.accept(LanvirelModItems.SPECTRAL_LEGGINGS);

					tabData.accept(LanvirelModItems.SPECTRAL_BOOTS);

					tabData.accept(LanvirelModItems.UMBRAL_HELMET);

					tabData.accept(LanvirelModItems.UMBRAL_CHESTPLATE);

					tabData.accept(LanvirelModItems.UMBRAL_LEGGINGS);

					tabData.accept(LanvirelModItems.UMBRAL_BOOTS);

					tabData.accept(LanvirelModItems.JUGGERNAUT_HELMET);

					tabData.accept(LanvirelModItems.JUGGERNAUT_CHESTPLATE);

					tabData.accept(LanvirelModItems.JUGGERNAUT_LEGGINGS);

					tabData.accept(LanvirelModItems.JUGGERNAUT_BOOTS);

					tabData.accept(LanvirelModItems.SPACETIME_HELMET);

					tabData.accept(LanvirelModItems.SPACETIME_CHESTPLATE);

					tabData.accept(LanvirelModItems.SPACETIME_LEGGINGS);

					tabData.accept(LanvirelModItems.SPACETIME_BOOTS);

					tabData.accept(LanvirelModItems.ETERNAL_HELMET);

					tabData.accept(LanvirelModItems.ETERNAL_CHESTPLATE);

					tabData.accept(LanvirelModItems.ETERNAL_LEGGINGS);

					tabData.accept(LanvirelModItems.ETERNAL_BOOTS);

					tabData.accept(LanvirelModItems.IMMORTAL_HELMET);

					tabData.accept(LanvirelModItems.IMMORTAL_CHESTPLATE);

					tabData.accept(LanvirelModItems.IMMORTAL_LEGGINGS);

					tabData.accept(LanvirelModItems.IMMORTAL_BOOTS);

					// TEMPORAL_GUARDIAN and the three entries after it follow the armour sets and
					// close the list. Anything appended after CREATIVE_COOLDOWN_RESET also needs a
					// check appended at the end of the search callback.
					tabData.accept(LanvirelModItems.TEMPORAL_GUARDIAN);

					tabData.accept(LanvirelModItems.RANDOM_AR_PH_EX_SPAWN_EGG);

					tabData.accept(LanvirelModItems.INSANE_MODE_SPAWNS_SPAWN_EGG);

					// The lambda closes right after this entry. build() turns the builder into the
					// tab, and Registry.register stores it under TAB_AR_PH_EX. Both happen before
					// the displayItems lambda has run even once.
					tabData.accept(LanvirelModItems.CREATIVE_COOLDOWN_RESET);
				}).build());
		// Adds a callback instead of accepting entries now. The callback receives an output whose
		// getDisplayStacks() shows what it already holds and whose accept() adds more. Everything
		// inside runs only when the callback is invoked, and a fresh seen-set is built on each
		// invocation, so nothing carries over between runs.
		ExtraProceduresSupport.EXTRA_CREATIVE_SEARCH.add(extraGlobalSearchItems -> {
			// Collections.newSetFromMap over an IdentityHashMap gives a set that compares Item
			// references with == and hashes them with System.identityHashCode, never calling
			// Item.equals or hashCode. A stack's Item and a field's Item therefore match only when
			// they are the same object.
			Set<Item> extraSearchSeen = Collections.newSetFromMap(new IdentityHashMap<>());
			// Seeds the set with the Item of every stack the output already shows. Membership is
			// by item alone: a stack of CHITIN with any count or extra data counts as CHITIN being
			// present. With no stacks shown, the set starts empty and every entry below is
			// accepted. For example, if the output shows stacks of CHITIN and of
			// HEAVY_CHITIN_BLOCK's item, only those two checks below fail and all other entries
			// are accepted.
			for (ItemStack stack : extraGlobalSearchItems.getDisplayStacks())
				extraSearchSeen.add(stack.getItem());
			// Set.add returns true only when the item was not there yet, so each check tests and
			// records in one step, and accept() runs only on true. The item is recorded before it
			// is accepted. So if an item were named twice further down, it would be accepted once,
			// and an item the output showed before this callback is never offered again.
			if (extraSearchSeen.add(LanvirelModItems.BUG_REPELLANT.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.BUG_REPELLANT);
			// On a block, asItem() yields its Item, and asItem() on an Item returns that same
			// Item. The key stored here is therefore the same object the next line passes to
			// accept(), which uses a single asItem() just as the tab list does.
			if (extraSearchSeen.add(LanvirelModBlocks.BANE_BLOSSOM.asItem().asItem()))
				extraGlobalSearchItems.accept(LanvirelModBlocks.BANE_BLOSSOM.asItem());
			// The checks follow the tab list's order, and that order decides the order in which
			// accepted items reach the output. The set itself does not depend on order, since each
			// check asks only whether its own item has been seen.
			if (extraSearchSeen.add(LanvirelModItems.BUG_SPRAY.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.BUG_SPRAY);
			if (extraSearchSeen.add(LanvirelModItems.ANT_COMMANDER.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.ANT_COMMANDER);
			if (extraSearchSeen.add(LanvirelModItems.SCORCH_TORCH.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.SCORCH_TORCH);
			if (extraSearchSeen.add(LanvirelModItems.ARTHROPOD_ANTENNA.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.ARTHROPOD_ANTENNA);
			if (extraSearchSeen.add(LanvirelModItems.WARP_CONNECTOR.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.WARP_CONNECTOR);
			if (extraSearchSeen.add(LanvirelModItems.SILK_SLINGER.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.SILK_SLINGER);
			if (extraSearchSeen.add(LanvirelModItems.TARANTULA_TETHER.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.TARANTULA_TETHER);
			if (extraSearchSeen.add(LanvirelModItems.PROWLER_PARACHUTE.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.PROWLER_PARACHUTE);
			if (extraSearchSeen.add(LanvirelModItems.MANTLE_OF_VITALITY.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.MANTLE_OF_VITALITY);
			if (extraSearchSeen.add(LanvirelModItems.VITALITY_VIEWFINDER.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.VITALITY_VIEWFINDER);
			if (extraSearchSeen.add(LanvirelModItems.PLACEHOLDER_PACK.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.PLACEHOLDER_PACK);
			if (extraSearchSeen.add(LanvirelModItems.CRAWLING_COMPASS.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.CRAWLING_COMPASS);
			if (extraSearchSeen.add(LanvirelModItems.TECTONIC_TUNNELER.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.TECTONIC_TUNNELER);
			if (extraSearchSeen.add(LanvirelModItems.ABYSSAL_PICKAXE.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.ABYSSAL_PICKAXE);
			if (extraSearchSeen.add(LanvirelModItems.ABYSSAL_AXE.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.ABYSSAL_AXE);
			if (extraSearchSeen.add(LanvirelModItems.WARP_SINKHOLE.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.WARP_SINKHOLE);
			if (extraSearchSeen.add(LanvirelModItems.WARP_WAYFINDER_PLACEHOLDER.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.WARP_WAYFINDER_PLACEHOLDER);
			if (extraSearchSeen.add(LanvirelModItems.CRAWLING_CONTAINER.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.CRAWLING_CONTAINER);
			if (extraSearchSeen.add(LanvirelModItems.TEMPOROSPATIAL_TRANSMITTER.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.TEMPOROSPATIAL_TRANSMITTER);
			if (extraSearchSeen.add(LanvirelModItems.PLACEHOLDER_SATCHEL.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.PLACEHOLDER_SATCHEL);
			if (extraSearchSeen.add(LanvirelModItems.ABYSS_ATOMISER.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.ABYSS_ATOMISER);
			if (extraSearchSeen.add(LanvirelModItems.DAGGER_OF_DISSOLUTION.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.DAGGER_OF_DISSOLUTION);
			// If a field is null when the callback runs, its asItem() throws a
			// NullPointerException inside the condition. The items checked before it have already
			// been accepted, and those after it are not offered in that run.
			if (extraSearchSeen.add(LanvirelModItems.BANE_OF_THE_DARKNESS.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.BANE_OF_THE_DARKNESS);
			if (extraSearchSeen.add(LanvirelModItems.CRUSHER_CLAW.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.CRUSHER_CLAW);
			if (extraSearchSeen.add(LanvirelModItems.MANTIS_MACHETE.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.MANTIS_MACHETE);
			if (extraSearchSeen.add(LanvirelModItems.ABYSSAL_DAGGER.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.ABYSSAL_DAGGER);
			if (extraSearchSeen.add(LanvirelModItems.BLACK_WIDOW_BOW.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.BLACK_WIDOW_BOW);
			if (extraSearchSeen.add(LanvirelModItems.SPEAR_OF_PARALYSIS.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.SPEAR_OF_PARALYSIS);
			if (extraSearchSeen.add(LanvirelModItems.ABYSSAL_BLADE.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.ABYSSAL_BLADE);
			if (extraSearchSeen.add(LanvirelModItems.ETHEREAL_STAFF.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.ETHEREAL_STAFF);
			if (extraSearchSeen.add(LanvirelModItems.STAFF_OF_VITALITY.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.STAFF_OF_VITALITY);
			if (extraSearchSeen.add(LanvirelModItems.ASCENDANT_STAFF.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.ASCENDANT_STAFF);
			if (extraSearchSeen.add(LanvirelModItems.FORMIC_FIREBLASTER.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.FORMIC_FIREBLASTER);
			if (extraSearchSeen.add(LanvirelModItems.HORNET_HAILSTORM.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.HORNET_HAILSTORM);
			if (extraSearchSeen.add(LanvirelModItems.ABYSSAL_ANNIHILATOR.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.ABYSSAL_ANNIHILATOR);
			if (extraSearchSeen.add(LanvirelModItems.HYPNOTIC_HELLBLASTER.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.HYPNOTIC_HELLBLASTER);
			if (extraSearchSeen.add(LanvirelModItems.VENGEFUL_VOIDSEEKER.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.VENGEFUL_VOIDSEEKER);
			if (extraSearchSeen.add(LanvirelModItems.VENOM_TYPHOON.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.VENOM_TYPHOON);
			if (extraSearchSeen.add(LanvirelModItems.JUDGEMENT_BLASTER.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.JUDGEMENT_BLASTER);
			if (extraSearchSeen.add(LanvirelModItems.CHAOS_GAUNTLET.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.CHAOS_GAUNTLET);
			if (extraSearchSeen.add(LanvirelModItems.FORCE_GAUNTLET.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.FORCE_GAUNTLET);
			if (extraSearchSeen.add(LanvirelModItems.VORTEX_DEVASTATOR.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.VORTEX_DEVASTATOR);
			if (extraSearchSeen.add(LanvirelModItems.WARP_STAFF.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.WARP_STAFF);
			if (extraSearchSeen.add(LanvirelModItems.VISIONARY_SPEAR.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.VISIONARY_SPEAR);
			if (extraSearchSeen.add(LanvirelModItems.SPIDER_MOTH_SUMMONER.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.SPIDER_MOTH_SUMMONER);
			if (extraSearchSeen.add(LanvirelModItems.ABYSS_ASCENDANT.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.ABYSS_ASCENDANT);
			if (extraSearchSeen.add(LanvirelModItems.CHRONO_CANNON.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.CHRONO_CANNON);
			if (extraSearchSeen.add(LanvirelModItems.VORTEX_VANGUARD.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.VORTEX_VANGUARD);
			if (extraSearchSeen.add(LanvirelModItems.OBLIVION_RAY.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.OBLIVION_RAY);
			if (extraSearchSeen.add(LanvirelModItems.GENESIS_RIFLE.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.GENESIS_RIFLE);
			if (extraSearchSeen.add(LanvirelModItems.SINGULARITY_SCYTHE.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.SINGULARITY_SCYTHE);
			if (extraSearchSeen.add(LanvirelModItems.TORMENTOR_SUMMONER.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.TORMENTOR_SUMMONER);
			if (extraSearchSeen.add(LanvirelModItems.TORMENTED_WRATH.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.TORMENTED_WRATH);
			if (extraSearchSeen.add(LanvirelModItems.ASCENDED_TORMENT.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.ASCENDED_TORMENT);
			if (extraSearchSeen.add(LanvirelModItems.INFINITE_TORMENT.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.INFINITE_TORMENT);
			// If every check returns false, the callback leaves the output unchanged. After any
			// complete run, the set holds the items the output first showed plus every entry
			// listed here, whether or not each one was accepted this time.
			if (extraSearchSeen.add(LanvirelModItems.ECTOPLASM.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.ECTOPLASM);
			if (extraSearchSeen.add(LanvirelModItems.CRAWLING_COMPOST_CHUNK.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.CRAWLING_COMPOST_CHUNK);
			if (extraSearchSeen.add(LanvirelModItems.FLY_APPENDAGE.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.FLY_APPENDAGE);
			if (extraSearchSeen.add(LanvirelModItems.BURNING_GLANDS.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.BURNING_GLANDS);
			if (extraSearchSeen.add(LanvirelModItems.ANTENNA.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.ANTENNA);
			if (extraSearchSeen.add(LanvirelModItems.VENOMOUS_APPENDAGE.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.VENOMOUS_APPENDAGE);
			if (extraSearchSeen.add(LanvirelModItems.NECROTIC_FANG.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.NECROTIC_FANG);
			if (extraSearchSeen.add(LanvirelModItems.FLYTRAP_CUTTING.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.FLYTRAP_CUTTING);
			if (extraSearchSeen.add(LanvirelModItems.GIANT_SPINNERET.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.GIANT_SPINNERET);
			if (extraSearchSeen.add(LanvirelModItems.CHITIN.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.CHITIN);
			if (extraSearchSeen.add(LanvirelModItems.SCORCH_CHARGE.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.SCORCH_CHARGE);
			if (extraSearchSeen.add(LanvirelModItems.OVERSIZED_STINGER.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.OVERSIZED_STINGER);
			if (extraSearchSeen.add(LanvirelModItems.HEAVY_CHITIN.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.HEAVY_CHITIN);
			// The scarab checks repeat the tab's name order: the six *_SCARAB entries,
			// SCARAB_SEAL, then the six SEALED_* entries in the same order. An item already shown
			// from one of these runs is skipped without affecting its counterpart in the other
			// run.
			if (extraSearchSeen.add(LanvirelModItems.BROWN_SCARAB.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.BROWN_SCARAB);
			if (extraSearchSeen.add(LanvirelModItems.GREEN_SCARAB.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.GREEN_SCARAB);
			if (extraSearchSeen.add(LanvirelModItems.GREEN_GOLD_SCARAB.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.GREEN_GOLD_SCARAB);
			if (extraSearchSeen.add(LanvirelModItems.IRIDESCENT_SCARAB.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.IRIDESCENT_SCARAB);
			if (extraSearchSeen.add(LanvirelModItems.PURPLE_SCARAB.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.PURPLE_SCARAB);
			if (extraSearchSeen.add(LanvirelModItems.GOLDEN_SCARAB.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.GOLDEN_SCARAB);
			if (extraSearchSeen.add(LanvirelModItems.SCARAB_SEAL.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.SCARAB_SEAL);
			if (extraSearchSeen.add(LanvirelModItems.SEALED_BROWN_SCARAB.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.SEALED_BROWN_SCARAB);
			if (extraSearchSeen.add(LanvirelModItems.SEALED_GREEN_SCARAB.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.SEALED_GREEN_SCARAB);
			if (extraSearchSeen.add(LanvirelModItems.SEALED_GREEN_GOLD_SCARAB.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.SEALED_GREEN_GOLD_SCARAB);
			if (extraSearchSeen.add(LanvirelModItems.SEALED_IRIDESCENT_SCARAB.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.SEALED_IRIDESCENT_SCARAB);
			if (extraSearchSeen.add(LanvirelModItems.SEALED_PURPLE_SCARAB.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.SEALED_PURPLE_SCARAB);
			if (extraSearchSeen.add(LanvirelModItems.SEALED_GOLDEN_SCARAB.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.SEALED_GOLDEN_SCARAB);
			// Each half of a shard pair is checked on its own. If the output already shows
			// ABYSSAL_SHARD, that check fails, but ABYSSAL_CRYSTAL is still tested and accepted if
			// it is missing.
			if (extraSearchSeen.add(LanvirelModItems.ABYSSAL_SHARD.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.ABYSSAL_SHARD);
			if (extraSearchSeen.add(LanvirelModItems.ABYSSAL_CRYSTAL.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.ABYSSAL_CRYSTAL);
			if (extraSearchSeen.add(LanvirelModItems.FIRE_OPAL_SHARD.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.FIRE_OPAL_SHARD);
			if (extraSearchSeen.add(LanvirelModItems.FIRE_OPAL.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.FIRE_OPAL);
			if (extraSearchSeen.add(LanvirelModItems.VOID_GEODE_SHARD.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.VOID_GEODE_SHARD);
			if (extraSearchSeen.add(LanvirelModItems.VOID_GEODE.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.VOID_GEODE);
			if (extraSearchSeen.add(LanvirelModItems.TIME_PRISM_SHARD.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.TIME_PRISM_SHARD);
			if (extraSearchSeen.add(LanvirelModItems.TIME_PRISM.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.TIME_PRISM);
			if (extraSearchSeen.add(LanvirelModItems.ENTROPY_MATRIX_SHARD.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.ENTROPY_MATRIX_SHARD);
			if (extraSearchSeen.add(LanvirelModItems.ENTROPY_MATRIX.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.ENTROPY_MATRIX);
			if (extraSearchSeen.add(LanvirelModItems.INFERNAL_SHARD.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.INFERNAL_SHARD);
			if (extraSearchSeen.add(LanvirelModItems.INFERNAL_INGOT.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.INFERNAL_INGOT);
			if (extraSearchSeen.add(LanvirelModItems.SPECTRAL_SHARD.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.SPECTRAL_SHARD);
			if (extraSearchSeen.add(LanvirelModItems.SPECTRAL_INGOT.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.SPECTRAL_INGOT);
			if (extraSearchSeen.add(LanvirelModItems.UMBRAL_SHARD.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.UMBRAL_SHARD);
			if (extraSearchSeen.add(LanvirelModItems.UMBRAL_INGOT.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.UMBRAL_INGOT);
			if (extraSearchSeen.add(LanvirelModItems.SPACETIME_SHARD.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.SPACETIME_SHARD);
			if (extraSearchSeen.add(LanvirelModItems.SPACETIME_INGOT.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.SPACETIME_INGOT);
			if (extraSearchSeen.add(LanvirelModItems.TROPHY_ITEM.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.TROPHY_ITEM);
			if (extraSearchSeen.add(LanvirelModItems.HEDONIC_GEM.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.HEDONIC_GEM);
			if (extraSearchSeen.add(LanvirelModItems.CORE_OF_ETERNAL_SUFFERING.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.CORE_OF_ETERNAL_SUFFERING);
			if (extraSearchSeen.add(LanvirelModItems.TORMENTED_PRISM.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.TORMENTED_PRISM);
			// The block checks resume with the asItem().asItem() key and a single asItem() in
			// accept(). If the output already shows WEB_WALL's item, add returns false and this
			// block is skipped like any plain item.
			if (extraSearchSeen.add(LanvirelModBlocks.WEB_WALL.asItem().asItem()))
				extraGlobalSearchItems.accept(LanvirelModBlocks.WEB_WALL.asItem());
			if (extraSearchSeen.add(LanvirelModBlocks.ANT_NEST.asItem().asItem()))
				extraGlobalSearchItems.accept(LanvirelModBlocks.ANT_NEST.asItem());
			if (extraSearchSeen.add(LanvirelModBlocks.TERMITE_MOUND.asItem().asItem()))
				extraGlobalSearchItems.accept(LanvirelModBlocks.TERMITE_MOUND.asItem());
			if (extraSearchSeen.add(LanvirelModBlocks.SPIDER_EGG.asItem().asItem()))
				extraGlobalSearchItems.accept(LanvirelModBlocks.SPIDER_EGG.asItem());
			if (extraSearchSeen.add(LanvirelModBlocks.SILKEN_SOIL.asItem().asItem()))
				extraGlobalSearchItems.accept(LanvirelModBlocks.SILKEN_SOIL.asItem());
			if (extraSearchSeen.add(LanvirelModBlocks.SILKEN_STONE.asItem().asItem()))
				extraGlobalSearchItems.accept(LanvirelModBlocks.SILKEN_STONE.asItem());
			if (extraSearchSeen.add(LanvirelModBlocks.DECADENT_DUST.asItem().asItem()))
				extraGlobalSearchItems.accept(LanvirelModBlocks.DECADENT_DUST.asItem());
			if (extraSearchSeen.add(LanvirelModBlocks.CRAWLING_COMPOST.asItem().asItem()))
				extraGlobalSearchItems.accept(LanvirelModBlocks.CRAWLING_COMPOST.asItem());
			if (extraSearchSeen.add(LanvirelModBlocks.CRAWLING_CLAY.asItem().asItem()))
				extraGlobalSearchItems.accept(LanvirelModBlocks.CRAWLING_CLAY.asItem());
			if (extraSearchSeen.add(LanvirelModBlocks.SCORCHED_SAND.asItem().asItem()))
				extraGlobalSearchItems.accept(LanvirelModBlocks.SCORCHED_SAND.asItem());
			if (extraSearchSeen.add(LanvirelModBlocks.SCORCHED_GLASS.asItem().asItem()))
				extraGlobalSearchItems.accept(LanvirelModBlocks.SCORCHED_GLASS.asItem());
			if (extraSearchSeen.add(LanvirelModBlocks.MANGLED_SPIDER_FLESH.asItem().asItem()))
				extraGlobalSearchItems.accept(LanvirelModBlocks.MANGLED_SPIDER_FLESH.asItem());
			if (extraSearchSeen.add(LanvirelModBlocks.MANGLED_SCORPION_FLESH.asItem().asItem()))
				extraGlobalSearchItems.accept(LanvirelModBlocks.MANGLED_SCORPION_FLESH.asItem());
			if (extraSearchSeen.add(LanvirelModBlocks.MANGLED_FLY_FLESH.asItem().asItem()))
				extraGlobalSearchItems.accept(LanvirelModBlocks.MANGLED_FLY_FLESH.asItem());
			if (extraSearchSeen.add(LanvirelModBlocks.CHITIN_BLOCK.asItem().asItem()))
				extraGlobalSearchItems.accept(LanvirelModBlocks.CHITIN_BLOCK.asItem());
			if (extraSearchSeen.add(LanvirelModBlocks.HEAVY_CHITIN_BLOCK.asItem().asItem()))
				extraGlobalSearchItems.accept(LanvirelModBlocks.HEAVY_CHITIN_BLOCK.asItem());
			if (extraSearchSeen.add(LanvirelModBlocks.EXQUISITE_ORE.asItem().asItem()))
				extraGlobalSearchItems.accept(LanvirelModBlocks.EXQUISITE_ORE.asItem());
			if (extraSearchSeen.add(LanvirelModBlocks.TESSERACT_TRANSPORTER.asItem().asItem()))
				extraGlobalSearchItems.accept(LanvirelModBlocks.TESSERACT_TRANSPORTER.asItem());
			if (extraSearchSeen.add(LanvirelModBlocks.CRAWLING_BARRIER.asItem().asItem()))
				extraGlobalSearchItems.accept(LanvirelModBlocks.CRAWLING_BARRIER.asItem());
			if (extraSearchSeen.add(LanvirelModBlocks.CRAWLING_PORTAL.asItem().asItem()))
				extraGlobalSearchItems.accept(LanvirelModBlocks.CRAWLING_PORTAL.asItem());
			if (extraSearchSeen.add(LanvirelModBlocks.BLOCK_OF_ABYSSAL_CRYSTAL.asItem().asItem()))
				extraGlobalSearchItems.accept(LanvirelModBlocks.BLOCK_OF_ABYSSAL_CRYSTAL.asItem());
			if (extraSearchSeen.add(LanvirelModBlocks.BLOCK_OF_FIRE_OPAL.asItem().asItem()))
				extraGlobalSearchItems.accept(LanvirelModBlocks.BLOCK_OF_FIRE_OPAL.asItem());
			if (extraSearchSeen.add(LanvirelModBlocks.BLOCK_OF_VOID_GEODE.asItem().asItem()))
				extraGlobalSearchItems.accept(LanvirelModBlocks.BLOCK_OF_VOID_GEODE.asItem());
			if (extraSearchSeen.add(LanvirelModBlocks.BLOCK_OF_TIME_PRISM.asItem().asItem()))
				extraGlobalSearchItems.accept(LanvirelModBlocks.BLOCK_OF_TIME_PRISM.asItem());
			if (extraSearchSeen.add(LanvirelModBlocks.BLOCK_OF_ENTROPY_MATRIX.asItem().asItem()))
				extraGlobalSearchItems.accept(LanvirelModBlocks.BLOCK_OF_ENTROPY_MATRIX.asItem());
			// This is the last check that goes through a block. The key expressions after it call
			// asItem() once on a LanvirelModItems field.
			if (extraSearchSeen.add(LanvirelModBlocks.ASCENDED_CUBE.asItem().asItem()))
				extraGlobalSearchItems.accept(LanvirelModBlocks.ASCENDED_CUBE.asItem());
			// The check returns to plain LanvirelModItems entries, in the same order as the tab
			// list.
			if (extraSearchSeen.add(LanvirelModItems.SPIDER_JAR.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.SPIDER_JAR);
			if (extraSearchSeen.add(LanvirelModItems.SPIDER_JUMP_JAR.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.SPIDER_JUMP_JAR);
			if (extraSearchSeen.add(LanvirelModItems.SPIDER_FLAT_JAR.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.SPIDER_FLAT_JAR);
			// The bucket pairs are checked in the same adjacent order as in the tab. Both halves
			// of each pair go through the set separately, so one half can be accepted while the
			// other is skipped.
			if (extraSearchSeen.add(LanvirelModItems.BUCKET_OF_MAGGOTS.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.BUCKET_OF_MAGGOTS);
			if (extraSearchSeen.add(LanvirelModItems.MAGGOT_GRUB.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.MAGGOT_GRUB);
			if (extraSearchSeen.add(LanvirelModItems.BUCKET_OF_ROACHES.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.BUCKET_OF_ROACHES);
			if (extraSearchSeen.add(LanvirelModItems.ROACH_NYMPH.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.ROACH_NYMPH);
			if (extraSearchSeen.add(LanvirelModItems.BUCKET_OF_LOCUSTS.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.BUCKET_OF_LOCUSTS);
			if (extraSearchSeen.add(LanvirelModItems.LOCUST_LARVAE.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.LOCUST_LARVAE);
			if (extraSearchSeen.add(LanvirelModItems.BUCKET_OF_WORM_GRUB.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.BUCKET_OF_WORM_GRUB);
			if (extraSearchSeen.add(LanvirelModItems.BLOODWORM_GRUB.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.BLOODWORM_GRUB);
			if (extraSearchSeen.add(LanvirelModItems.RAW_HEMOLYMPH.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.RAW_HEMOLYMPH);
			if (extraSearchSeen.add(LanvirelModItems.COOKED_HEMOLYMPH.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.COOKED_HEMOLYMPH);
			if (extraSearchSeen.add(LanvirelModItems.HEMOPLASM.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.HEMOPLASM);
			if (extraSearchSeen.add(LanvirelModItems.SPIDER_SUPPLEMENT.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.SPIDER_SUPPLEMENT);
			if (extraSearchSeen.add(LanvirelModItems.CRAWLING_CAKE.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.CRAWLING_CAKE);
			if (extraSearchSeen.add(LanvirelModItems.ABYSSAL_STEW.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.ABYSSAL_STEW);
			if (extraSearchSeen.add(LanvirelModItems.SCORCHED_SOUP.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.SCORCHED_SOUP);
			if (extraSearchSeen.add(LanvirelModItems.VOID_SHERBET.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.VOID_SHERBET);
			if (extraSearchSeen.add(LanvirelModItems.TIME_SYRUP.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.TIME_SYRUP);
			if (extraSearchSeen.add(LanvirelModItems.ENTROPY_SERUM.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.ENTROPY_SERUM);
			if (extraSearchSeen.add(LanvirelModItems.ELIXIR_OF_SPLINTERED_SANITY.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.ELIXIR_OF_SPLINTERED_SANITY);
			if (extraSearchSeen.add(LanvirelModItems.SEISMIC_PULSE.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.SEISMIC_PULSE);
			if (extraSearchSeen.add(LanvirelModItems.BLOODTHIRSTY_SWARM.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.BLOODTHIRSTY_SWARM);
			if (extraSearchSeen.add(LanvirelModItems.SPATIAL_RIFT.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.SPATIAL_RIFT);
			if (extraSearchSeen.add(LanvirelModItems.PRIMORDIAL_GAZE.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.PRIMORDIAL_GAZE);
			if (extraSearchSeen.add(LanvirelModItems.CELESTIAL_BARRIER.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.CELESTIAL_BARRIER);
			// The egg checks start here and keep the tab's order through MANTIS_MUTILATOR_EGG. A
			// new egg inserted in the tab list needs its check at the matching position here so
			// that both outputs order it the same way.
			if (extraSearchSeen.add(LanvirelModItems.SPIDER_MOTH_EGG.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.SPIDER_MOTH_EGG);
			if (extraSearchSeen.add(LanvirelModItems.SCORPIOID_BLOODLUSTER_EGG.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.SCORPIOID_BLOODLUSTER_EGG);
			if (extraSearchSeen.add(LanvirelModItems.DRACONIC_VOIDLASHER_EGG.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.DRACONIC_VOIDLASHER_EGG);
			if (extraSearchSeen.add(LanvirelModItems.ARACHNOID_TRISECTOR_EGG.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.ARACHNOID_TRISECTOR_EGG);
			if (extraSearchSeen.add(LanvirelModItems.DIABOLOS_DECIMATOR_EGG.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.DIABOLOS_DECIMATOR_EGG);
			// TORMENTOR_EGG is offered here like any other entry. Its role as the tab icon goes
			// through the icon supplier, not through this set, so being skipped here has no effect
			// on the icon.
			if (extraSearchSeen.add(LanvirelModItems.TORMENTOR_EGG.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.TORMENTOR_EGG);
			if (extraSearchSeen.add(LanvirelModItems.SOLIFUGE_SKULKER_EGG.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.SOLIFUGE_SKULKER_EGG);
			if (extraSearchSeen.add(LanvirelModItems.SPIDER_SNATCHER_EGG.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.SPIDER_SNATCHER_EGG);
			if (extraSearchSeen.add(LanvirelModItems.SPIDER_PROWLER_EGG.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.SPIDER_PROWLER_EGG);
			if (extraSearchSeen.add(LanvirelModItems.CENTIPEDE_EVICTOR_EGG.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.CENTIPEDE_EVICTOR_EGG);
			if (extraSearchSeen.add(LanvirelModItems.SPIDER_REAPER_EGG.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.SPIDER_REAPER_EGG);
			if (extraSearchSeen.add(LanvirelModItems.ARTHROPLEURA_ABOMINATION_EGG.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.ARTHROPLEURA_ABOMINATION_EGG);
			if (extraSearchSeen.add(LanvirelModItems.SPIDER_INFESTOR_EGG.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.SPIDER_INFESTOR_EGG);
			if (extraSearchSeen.add(LanvirelModItems.WASP_NEMESIS_EGG.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.WASP_NEMESIS_EGG);
			if (extraSearchSeen.add(LanvirelModItems.CRAB_CONSTRICTOR_EGG.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.CRAB_CONSTRICTOR_EGG);
			if (extraSearchSeen.add(LanvirelModItems.SPIDER_MATRIARCH_EGG.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.SPIDER_MATRIARCH_EGG);
			if (extraSearchSeen.add(LanvirelModItems.SCORPION_IMPALER_EGG.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.SCORPION_IMPALER_EGG);
			if (extraSearchSeen.add(LanvirelModItems.SPIDER_COLOSSUS_EGG.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.SPIDER_COLOSSUS_EGG);
			if (extraSearchSeen.add(LanvirelModItems.VENUS_FLYTRAP_EGG.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.VENUS_FLYTRAP_EGG);
			if (extraSearchSeen.add(LanvirelModItems.BLOOD_WORM_EGG.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.BLOOD_WORM_EGG);
			if (extraSearchSeen.add(LanvirelModItems.STICK_BUG_EGG.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.STICK_BUG_EGG);
			if (extraSearchSeen.add(LanvirelModItems.MAGGOT_LARVAE_EGG.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.MAGGOT_LARVAE_EGG);
			if (extraSearchSeen.add(LanvirelModItems.FLY_FESTERER_EGG.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.FLY_FESTERER_EGG);
			if (extraSearchSeen.add(LanvirelModItems.MOTH_MOONTRACKER_EGG.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.MOTH_MOONTRACKER_EGG);
			if (extraSearchSeen.add(LanvirelModItems.BEETLE_TICK_MITE_EGG.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.BEETLE_TICK_MITE_EGG);
			if (extraSearchSeen.add(LanvirelModItems.BEETLE_BULWARK_EGG.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.BEETLE_BULWARK_EGG);
			if (extraSearchSeen.add(LanvirelModItems.MOSQUITO_MORBIDITY_EGG.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.MOSQUITO_MORBIDITY_EGG);
			if (extraSearchSeen.add(LanvirelModItems.BUTTERFLY_BEWITCHER_EGG.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.BUTTERFLY_BEWITCHER_EGG);
			if (extraSearchSeen.add(LanvirelModItems.BUTTERFLY_BEWITCHER_GIANT_EGG.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.BUTTERFLY_BEWITCHER_GIANT_EGG);
			if (extraSearchSeen.add(LanvirelModItems.SILVERFISH_SPECTRE_EGG.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.SILVERFISH_SPECTRE_EGG);
			if (extraSearchSeen.add(LanvirelModItems.LOCUST_LANDSCOURGE_EGG.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.LOCUST_LANDSCOURGE_EGG);
			if (extraSearchSeen.add(LanvirelModItems.LONG_LEGS_EGG.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.LONG_LEGS_EGG);
			if (extraSearchSeen.add(LanvirelModItems.ROACH_RIVERSPAWN_EGG.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.ROACH_RIVERSPAWN_EGG);
			if (extraSearchSeen.add(LanvirelModItems.LONG_LEGS_FLY_EGG.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.LONG_LEGS_FLY_EGG);
			if (extraSearchSeen.add(LanvirelModItems.HORNET_HARBINGER_EGG.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.HORNET_HARBINGER_EGG);
			if (extraSearchSeen.add(LanvirelModItems.HORNET_HARBINGER_GIANT_EGG.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.HORNET_HARBINGER_GIANT_EGG);
			if (extraSearchSeen.add(LanvirelModItems.MILLIPEDE_MARAUDER_EGG.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.MILLIPEDE_MARAUDER_EGG);
			if (extraSearchSeen.add(LanvirelModItems.CENTIPEDE_EVICTOR_LARVAE_EGG.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.CENTIPEDE_EVICTOR_LARVAE_EGG);
			if (extraSearchSeen.add(LanvirelModItems.CENTIPEDE_STALKER_EGG.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.CENTIPEDE_STALKER_EGG);
			// The ANT_ARSONIST_* and TERMITE_TUNNELER_* checks keep the same two contiguous groups
			// of five as the tab list. The set decides each member separately, so a group can end
			// up only partly accepted.
			if (extraSearchSeen.add(LanvirelModItems.ANT_ARSONIST_EGG.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.ANT_ARSONIST_EGG);
			if (extraSearchSeen.add(LanvirelModItems.ANT_ARSONIST_WORKER_EGG.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.ANT_ARSONIST_WORKER_EGG);
			if (extraSearchSeen.add(LanvirelModItems.ANT_ARSONIST_DRONE_EGG.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.ANT_ARSONIST_DRONE_EGG);
			if (extraSearchSeen.add(LanvirelModItems.ANT_ARSONIST_SOLDIER_EGG.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.ANT_ARSONIST_SOLDIER_EGG);
			if (extraSearchSeen.add(LanvirelModItems.ANT_ARSONIST_ALATE_QUEEN_EGG.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.ANT_ARSONIST_ALATE_QUEEN_EGG);
			if (extraSearchSeen.add(LanvirelModItems.TERMITE_TUNNELER_WORKER_EGG.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.TERMITE_TUNNELER_WORKER_EGG);
			if (extraSearchSeen.add(LanvirelModItems.TERMITE_TUNNELER_ALATE_EGG.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.TERMITE_TUNNELER_ALATE_EGG);
			if (extraSearchSeen.add(LanvirelModItems.TERMITE_TUNNELER_SOLDIER_EGG.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.TERMITE_TUNNELER_SOLDIER_EGG);
			if (extraSearchSeen.add(LanvirelModItems.TERMITE_TUNNELER_KING_EGG.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.TERMITE_TUNNELER_KING_EGG);
			if (extraSearchSeen.add(LanvirelModItems.TERMITE_TUNNELER_QUEEN_EGG.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.TERMITE_TUNNELER_QUEEN_EGG);
			if (extraSearchSeen.add(LanvirelModItems.SCORPION_STRIKER_EGG.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.SCORPION_STRIKER_EGG);
			if (extraSearchSeen.add(LanvirelModItems.SPIDER_LARVAE_EGG.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.SPIDER_LARVAE_EGG);
			if (extraSearchSeen.add(LanvirelModItems.SPIDER_LURKER_EGG.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.SPIDER_LURKER_EGG);
			if (extraSearchSeen.add(LanvirelModItems.SPIDER_BROOD_EGG.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.SPIDER_BROOD_EGG);
			if (extraSearchSeen.add(LanvirelModItems.SPIDER_JUMP_EGG.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.SPIDER_JUMP_EGG);
			if (extraSearchSeen.add(LanvirelModItems.SPIDER_RECLUSE_EGG.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.SPIDER_RECLUSE_EGG);
			if (extraSearchSeen.add(LanvirelModItems.SPIDER_FLAT_EGG.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.SPIDER_FLAT_EGG);
			if (extraSearchSeen.add(LanvirelModItems.SPIDER_SINKER_EGG.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.SPIDER_SINKER_EGG);
			if (extraSearchSeen.add(LanvirelModItems.SPIDER_MATRIARCH_LARVAE_EGG.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.SPIDER_MATRIARCH_LARVAE_EGG);
			if (extraSearchSeen.add(LanvirelModItems.SPIDER_OBSTRUCTER_EGG.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.SPIDER_OBSTRUCTER_EGG);
			if (extraSearchSeen.add(LanvirelModItems.SPIDER_FUNNEL_EGG.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.SPIDER_FUNNEL_EGG);
			if (extraSearchSeen.add(LanvirelModItems.SPIDER_LUNGER_EGG.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.SPIDER_LUNGER_EGG);
			if (extraSearchSeen.add(LanvirelModItems.SPIDER_AMBUSHER_EGG.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.SPIDER_AMBUSHER_EGG);
			if (extraSearchSeen.add(LanvirelModItems.SPIDER_GOLIATH_EGG.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.SPIDER_GOLIATH_EGG);
			if (extraSearchSeen.add(LanvirelModItems.DRAGONFLY_DREADNOUGHT_EGG.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.DRAGONFLY_DREADNOUGHT_EGG);
			if (extraSearchSeen.add(LanvirelModItems.MANTIS_MUTILATOR_EGG.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.MANTIS_MUTILATOR_EGG);
			// The armour pieces are checked one at a time, not as sets. If the output already
			// shows only VITALITY_ARMOUR_HELMET, that check fails, and the chestplate, leggings
			// and boots are still accepted, in that order.
			if (extraSearchSeen.add(LanvirelModItems.VITALITY_ARMOUR_HELMET.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.VITALITY_ARMOUR_HELMET);
			if (extraSearchSeen.add(LanvirelModItems.VITALITY_ARMOUR_CHESTPLATE.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.VITALITY_ARMOUR_CHESTPLATE);
			if (extraSearchSeen.add(LanvirelModItems.VITALITY_ARMOUR_LEGGINGS.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.VITALITY_ARMOUR_LEGGINGS);
			if (extraSearchSeen.add(LanvirelModItems.VITALITY_ARMOUR_BOOTS.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.VITALITY_ARMOUR_BOOTS);
			if (extraSearchSeen.add(LanvirelModItems.CHITIN_ARMOUR_HELMET.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.CHITIN_ARMOUR_HELMET);
			if (extraSearchSeen.add(LanvirelModItems.CHITIN_ARMOUR_CHESTPLATE.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.CHITIN_ARMOUR_CHESTPLATE);
			if (extraSearchSeen.add(LanvirelModItems.CHITIN_ARMOUR_LEGGINGS.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.CHITIN_ARMOUR_LEGGINGS);
			if (extraSearchSeen.add(LanvirelModItems.CHITIN_ARMOUR_BOOTS.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.CHITIN_ARMOUR_BOOTS);
			if (extraSearchSeen.add(LanvirelModItems.CHITIN_ARMOUR_TIER_2_HELMET.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.CHITIN_ARMOUR_TIER_2_HELMET);
			if (extraSearchSeen.add(LanvirelModItems.CHITIN_ARMOUR_TIER_2_CHESTPLATE.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.CHITIN_ARMOUR_TIER_2_CHESTPLATE);
			if (extraSearchSeen.add(LanvirelModItems.CHITIN_ARMOUR_TIER_2_LEGGINGS.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.CHITIN_ARMOUR_TIER_2_LEGGINGS);
			if (extraSearchSeen.add(LanvirelModItems.CHITIN_ARMOUR_TIER_2_BOOTS.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.CHITIN_ARMOUR_TIER_2_BOOTS);
			if (extraSearchSeen.add(LanvirelModItems.CHITIN_ARMOUR_TIER_3_HELMET.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.CHITIN_ARMOUR_TIER_3_HELMET);
			if (extraSearchSeen.add(LanvirelModItems.CHITIN_ARMOUR_TIER_3_CHESTPLATE.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.CHITIN_ARMOUR_TIER_3_CHESTPLATE);
			if (extraSearchSeen.add(LanvirelModItems.CHITIN_ARMOUR_TIER_3_LEGGINGS.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.CHITIN_ARMOUR_TIER_3_LEGGINGS);
			if (extraSearchSeen.add(LanvirelModItems.CHITIN_ARMOUR_TIER_3_BOOTS.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.CHITIN_ARMOUR_TIER_3_BOOTS);
			if (extraSearchSeen.add(LanvirelModItems.INFERNAL_HELMET.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.INFERNAL_HELMET);
			if (extraSearchSeen.add(LanvirelModItems.INFERNAL_CHESTPLATE.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.INFERNAL_CHESTPLATE);
			if (extraSearchSeen.add(LanvirelModItems.INFERNAL_LEGGINGS.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.INFERNAL_LEGGINGS);
			if (extraSearchSeen.add(LanvirelModItems.INFERNAL_BOOTS.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.INFERNAL_BOOTS);
			if (extraSearchSeen.add(LanvirelModItems.SPECTRAL_HELMET.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.SPECTRAL_HELMET);
			if (extraSearchSeen.add(LanvirelModItems.SPECTRAL_CHESTPLATE.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.SPECTRAL_CHESTPLATE);
			if (extraSearchSeen.add(LanvirelModItems.SPECTRAL_LEGGINGS.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.SPECTRAL_LEGGINGS);
			if (extraSearchSeen.add(LanvirelModItems.SPECTRAL_BOOTS.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.SPECTRAL_BOOTS);
			if (extraSearchSeen.add(LanvirelModItems.UMBRAL_HELMET.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.UMBRAL_HELMET);
			if (extraSearchSeen.add(LanvirelModItems.UMBRAL_CHESTPLATE.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.UMBRAL_CHESTPLATE);
			if (extraSearchSeen.add(LanvirelModItems.UMBRAL_LEGGINGS.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.UMBRAL_LEGGINGS);
			if (extraSearchSeen.add(LanvirelModItems.UMBRAL_BOOTS.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.UMBRAL_BOOTS);
			if (extraSearchSeen.add(LanvirelModItems.JUGGERNAUT_HELMET.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.JUGGERNAUT_HELMET);
			if (extraSearchSeen.add(LanvirelModItems.JUGGERNAUT_CHESTPLATE.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.JUGGERNAUT_CHESTPLATE);
			if (extraSearchSeen.add(LanvirelModItems.JUGGERNAUT_LEGGINGS.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.JUGGERNAUT_LEGGINGS);
			if (extraSearchSeen.add(LanvirelModItems.JUGGERNAUT_BOOTS.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.JUGGERNAUT_BOOTS);
			if (extraSearchSeen.add(LanvirelModItems.SPACETIME_HELMET.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.SPACETIME_HELMET);
			if (extraSearchSeen.add(LanvirelModItems.SPACETIME_CHESTPLATE.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.SPACETIME_CHESTPLATE);
			if (extraSearchSeen.add(LanvirelModItems.SPACETIME_LEGGINGS.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.SPACETIME_LEGGINGS);
			if (extraSearchSeen.add(LanvirelModItems.SPACETIME_BOOTS.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.SPACETIME_BOOTS);
			if (extraSearchSeen.add(LanvirelModItems.ETERNAL_HELMET.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.ETERNAL_HELMET);
			if (extraSearchSeen.add(LanvirelModItems.ETERNAL_CHESTPLATE.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.ETERNAL_CHESTPLATE);
			if (extraSearchSeen.add(LanvirelModItems.ETERNAL_LEGGINGS.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.ETERNAL_LEGGINGS);
			if (extraSearchSeen.add(LanvirelModItems.ETERNAL_BOOTS.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.ETERNAL_BOOTS);
			if (extraSearchSeen.add(LanvirelModItems.IMMORTAL_HELMET.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.IMMORTAL_HELMET);
			if (extraSearchSeen.add(LanvirelModItems.IMMORTAL_CHESTPLATE.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.IMMORTAL_CHESTPLATE);
			if (extraSearchSeen.add(LanvirelModItems.IMMORTAL_LEGGINGS.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.IMMORTAL_LEGGINGS);
			if (extraSearchSeen.add(LanvirelModItems.IMMORTAL_BOOTS.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.IMMORTAL_BOOTS);
			// The final four checks match the four entries that close the tab list, so both
			// outputs end on CREATIVE_COOLDOWN_RESET.
			if (extraSearchSeen.add(LanvirelModItems.TEMPORAL_GUARDIAN.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.TEMPORAL_GUARDIAN);
			if (extraSearchSeen.add(LanvirelModItems.RANDOM_AR_PH_EX_SPAWN_EGG.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.RANDOM_AR_PH_EX_SPAWN_EGG);
			if (extraSearchSeen.add(LanvirelModItems.INSANE_MODE_SPAWNS_SPAWN_EGG.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.INSANE_MODE_SPAWNS_SPAWN_EGG);
			// After this check the lambda returns and its set is no longer referenced. The next
			// invocation rebuilds the set from whatever getDisplayStacks() shows at that time.
			if (extraSearchSeen.add(LanvirelModItems.CREATIVE_COOLDOWN_RESET.asItem()))
				extraGlobalSearchItems.accept(LanvirelModItems.CREATIVE_COOLDOWN_RESET);
		});
	}
}
