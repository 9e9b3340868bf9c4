/*
 * Declares one creative-mode tab in the lanvirel namespace through a Forge DeferredRegister,
 * giving it a display text, an icon and a fixed list of the mod's items and block items. Nothing
 * is built when the class loads: the register keeps a supplier, and the tab's text component, icon
 * stack and contents are made only when that supplier and its inner lambdas run. That delay is
 * what lets them call get() on RegistryObject fields in LanvirelModItems and LanvirelModBlocks.
 * The contents lambda makes 259 calls on tabData, one item each, in source order.
 */
package net.lanvirel.init;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

/**
 * Holds only static state: the register and the single handle it returns, so there is nothing to
 * construct and no instance state to manage.
 */
public class LanvirelModTabs {
	/**
	 * Every entry registered through this register gets the namespace "lanvirel", so the tab below
	 * ends up with the id lanvirel:ar_ph_ex; the first argument picks which registry the entries
	 * go into and is used as it stands. The register only takes effect once its registration event
	 * fires, and until then the RegistryObject it hands out has no value behind it.
	 */
	public static final DeferredRegister<CreativeModeTab> REGISTRY = DeferredRegister.create(Registries.f_279569_, "lanvirel");
	/**
	 * The supplier is run by the register, not here, so the builder chain runs once the tab
	 * registry is being filled. The text is made from the key string item_group.lanvirel.ar_ph_ex,
	 * so renaming the tab means editing the matching language entry rather than this code. The
	 * icon is given as a supplier, so SPIDER_MOTH_SUMMONER.get() is only called when an icon stack
	 * is wanted. withSearchBar is applied before the final call, and that final call must return
	 * the CreativeModeTab the supplier gives back.
	 */
	public static final RegistryObject<CreativeModeTab> AR_PH_EX = REGISTRY.register("ar_ph_ex",
			() -> CreativeModeTab.builder().m_257941_(Component.m_237115_("item_group.lanvirel.ar_ph_ex"))
					.m_257737_(() -> new ItemStack(LanvirelModItems.SPIDER_MOTH_SUMMONER.get())).m_257501_((parameters, tabData) -> {
						// The parameters argument is never read, so every entry below is added
						// unconditionally and the list is the same whatever that argument carries.
						// Each line calls get() on a RegistryObject, which works here only because
						// this lambda runs after registration and not during static
						// initialisation; moving any of these get() calls out of a lambda would
						// reach for objects that may not exist yet.
						tabData.m_246326_(LanvirelModItems.BUG_REPELLANT.get());
						// Block entries are passed as m_5456_() of the block rather than the block
						// itself, because tabData takes the item form; 27 of the 259 calls follow
						// this pattern, here and in the run from WEB_WALL to ASCENDED_CUBE.
						tabData.m_246326_(LanvirelModBlocks.BANE_BLOSSOM.get().m_5456_());
						tabData.m_246326_(LanvirelModItems.BUG_SPRAY.get());
						tabData.m_246326_(LanvirelModItems.BANE_OF_THE_DARKNESS.get());
						tabData.m_246326_(LanvirelModItems.ANT_COMMANDER.get());
						tabData.m_246326_(LanvirelModItems.SCORCH_TORCH.get());
						tabData.m_246326_(LanvirelModItems.ARTHROPOD_ANTENNA.get());
						tabData.m_246326_(LanvirelModItems.WARP_CONNECTOR.get());
						tabData.m_246326_(LanvirelModItems.SILK_SLINGER.get());
						tabData.m_246326_(LanvirelModItems.TARANTULA_TETHER.get());
						tabData.m_246326_(LanvirelModItems.PROWLER_PARACHUTE.get());
						tabData.m_246326_(LanvirelModItems.MANTLE_OF_VITALITY.get());
						tabData.m_246326_(LanvirelModItems.VITALITY_VIEWFINDER.get());
						tabData.m_246326_(LanvirelModItems.CRUSHER_CLAW.get());
						tabData.m_246326_(LanvirelModItems.CRAWLING_COMPASS.get());
						tabData.m_246326_(LanvirelModItems.MANTIS_MACHETE.get());
						tabData.m_246326_(LanvirelModItems.DAGGER_OF_DISSOLUTION.get());
						tabData.m_246326_(LanvirelModItems.ABYSSAL_DAGGER.get());
						tabData.m_246326_(LanvirelModItems.BLACK_WIDOW_BOW.get());
						// The order of the calls is the only thing that sets the order of entries
						// handed to tabData, so inserting a new item means choosing its line with
						// that in mind.
						tabData.m_246326_(LanvirelModItems.PLACEHOLDER_PACK.get());
						tabData.m_246326_(LanvirelModItems.TECTONIC_TUNNELER.get());
						tabData.m_246326_(LanvirelModItems.ABYSSAL_PICKAXE.get());
						tabData.m_246326_(LanvirelModItems.SPEAR_OF_PARALYSIS.get());
						tabData.m_246326_(LanvirelModItems.ABYSSAL_AXE.get());
						tabData.m_246326_(LanvirelModItems.ABYSSAL_BLADE.get());
						tabData.m_246326_(LanvirelModItems.ETHEREAL_STAFF.get());
						tabData.m_246326_(LanvirelModItems.STAFF_OF_VITALITY.get());
						tabData.m_246326_(LanvirelModItems.ASCENDANT_STAFF.get());
						tabData.m_246326_(LanvirelModItems.FORMIC_FIREBLASTER.get());
						tabData.m_246326_(LanvirelModItems.HORNET_HAILSTORM.get());
						tabData.m_246326_(LanvirelModItems.ABYSSAL_ANNIHILATOR.get());
						tabData.m_246326_(LanvirelModItems.HYPNOTIC_HELLBLASTER.get());
						tabData.m_246326_(LanvirelModItems.VENGEFUL_VOIDSEEKER.get());
						tabData.m_246326_(LanvirelModItems.WARP_WAYFINDER_PLACEHOLDER.get());
						tabData.m_246326_(LanvirelModItems.JUDGEMENT_BLASTER.get());
						tabData.m_246326_(LanvirelModItems.CHAOS_GAUNTLET.get());
						tabData.m_246326_(LanvirelModItems.FORCE_GAUNTLET.get());
						// SPIDER_MOTH_SUMMONER is also the icon item, yet it is listed again here,
						// because the icon supplier and the contents list are independent and the
						// icon alone does not put anything into the contents.
						tabData.m_246326_(LanvirelModItems.SPIDER_MOTH_SUMMONER.get());
						tabData.m_246326_(LanvirelModItems.VORTEX_DEVASTATOR.get());
						tabData.m_246326_(LanvirelModItems.WARP_STAFF.get());
						tabData.m_246326_(LanvirelModItems.CRAWLING_CONTAINER.get());
						tabData.m_246326_(LanvirelModItems.TEMPOROSPATIAL_TRANSMITTER.get());
						tabData.m_246326_(LanvirelModItems.PLACEHOLDER_SATCHEL.get());
						tabData.m_246326_(LanvirelModItems.OBLIVION_RAY.get());
						tabData.m_246326_(LanvirelModItems.ABYSS_ATOMISER.get());
						tabData.m_246326_(LanvirelModItems.CHRONO_CANNON.get());
						tabData.m_246326_(LanvirelModItems.ABYSS_ASCENDANT.get());
						tabData.m_246326_(LanvirelModItems.GENESIS_RIFLE.get());
						tabData.m_246326_(LanvirelModItems.TORMENTOR_SUMMONER.get());
						tabData.m_246326_(LanvirelModItems.TORMENTED_WRATH.get());
						tabData.m_246326_(LanvirelModItems.INFINITE_TORMENT.get());
						// From here to CORE_OF_ETERNAL_SUFFERING the entries are plain items, with
						// names such as parts, chitin and gem stones.
						tabData.m_246326_(LanvirelModItems.ECTOPLASM.get());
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
						// Each material from here to SPACETIME_INGOT comes as a pair in the order
						// shard first, then the whole form, for example ABYSSAL_SHARD then
						// ABYSSAL_CRYSTAL, and INFERNAL_SHARD then INFERNAL_INGOT.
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
						tabData.m_246326_(LanvirelModItems.HEDONIC_GEM.get());
						tabData.m_246326_(LanvirelModItems.CORE_OF_ETERNAL_SUFFERING.get());
						// The run of block items begins here; each needs both get() on the block's
						// RegistryObject and the m_5456_() call, so a block whose item form is
						// absent would affect this line rather than the item lists.
						tabData.m_246326_(LanvirelModBlocks.WEB_WALL.get().m_5456_());
						tabData.m_246326_(LanvirelModBlocks.ANT_NEST.get().m_5456_());
						tabData.m_246326_(LanvirelModBlocks.TERMITE_MOUND.get().m_5456_());
						tabData.m_246326_(LanvirelModBlocks.SPIDER_EGG.get().m_5456_());
						tabData.m_246326_(LanvirelModBlocks.SILKEN_SOIL.get().m_5456_());
						tabData.m_246326_(LanvirelModBlocks.SILKEN_STONE.get().m_5456_());
						tabData.m_246326_(LanvirelModBlocks.DECADENT_DUST.get().m_5456_());
						tabData.m_246326_(LanvirelModBlocks.CRAWLING_COMPOST.get().m_5456_());
						// CRAWLING_COMPOST_CHUNK is an item from LanvirelModItems placed between
						// block entries, so it takes no m_5456_() call unlike its neighbours.
						tabData.m_246326_(LanvirelModItems.CRAWLING_COMPOST_CHUNK.get());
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
						// The five BLOCK_OF_ entries follow the same material order as the shard
						// and crystal pairs above: abyssal crystal, fire opal, void geode, time
						// prism, entropy matrix.
						tabData.m_246326_(LanvirelModBlocks.BLOCK_OF_ABYSSAL_CRYSTAL.get().m_5456_());
						tabData.m_246326_(LanvirelModBlocks.BLOCK_OF_FIRE_OPAL.get().m_5456_());
						tabData.m_246326_(LanvirelModBlocks.BLOCK_OF_VOID_GEODE.get().m_5456_());
						tabData.m_246326_(LanvirelModBlocks.BLOCK_OF_TIME_PRISM.get().m_5456_());
						tabData.m_246326_(LanvirelModBlocks.BLOCK_OF_ENTROPY_MATRIX.get().m_5456_());
						tabData.m_246326_(LanvirelModBlocks.ASCENDED_CUBE.get().m_5456_());
						// Back to LanvirelModItems from here; no further block entries follow in
						// the list.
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
						// Entries through ELIXIR_OF_SPLINTERED_SANITY are plain items again, each
						// fetched with a single get().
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
						// These four names end in _EGG without the SPAWN part, while the 59
						// entries from SOLIFUGE_SKULKER_SPAWN_EGG to TORMENTOR_LARVAE_SPAWN_EGG
						// end in _SPAWN_EGG; both kinds are added the same way here.
						tabData.m_246326_(LanvirelModItems.SPIDER_MOTH_EGG.get());
						tabData.m_246326_(LanvirelModItems.SCORPIOID_BLOODLUSTER_EGG.get());
						tabData.m_246326_(LanvirelModItems.DRACONIC_VOIDLASHER_EGG.get());
						tabData.m_246326_(LanvirelModItems.TORMENTOR_EGG.get());
						// Each spawn-egg field needs its own RegistryObject in LanvirelModItems;
						// one named here that is not registered there would make the get() on that
						// line fail when the contents are built.
						tabData.m_246326_(LanvirelModItems.SOLIFUGE_SKULKER_SPAWN_EGG.get());
						tabData.m_246326_(LanvirelModItems.SPIDER_SNATCHER_SPAWN_EGG.get());
						tabData.m_246326_(LanvirelModItems.SPIDER_PROWLER_SPAWN_EGG.get());
						tabData.m_246326_(LanvirelModItems.CENTIPEDE_EVICTOR_SPAWN_EGG.get());
						tabData.m_246326_(LanvirelModItems.ARTHROPLEURA_ABOMINATION_SPAWN_EGG.get());
						tabData.m_246326_(LanvirelModItems.SPIDER_REAPER_SPAWN_EGG.get());
						tabData.m_246326_(LanvirelModItems.SPIDER_INFESTOR_SPAWN_EGG.get());
						tabData.m_246326_(LanvirelModItems.WASP_NEMESIS_SPAWN_EGG.get());
						tabData.m_246326_(LanvirelModItems.CRAB_CONSTRICTOR_SPAWN_EGG.get());
						tabData.m_246326_(LanvirelModItems.SPIDER_MATRIARCH_SPAWN_EGG.get());
						tabData.m_246326_(LanvirelModItems.VENUS_FLYTRAP_SPAWN_EGG.get());
						tabData.m_246326_(LanvirelModItems.STICK_BUG_SPAWN_EGG.get());
						tabData.m_246326_(LanvirelModItems.MAGGOT_LARVAE_SPAWN_EGG.get());
						tabData.m_246326_(LanvirelModItems.BEETLE_TICK_MITE_SPAWN_EGG.get());
						tabData.m_246326_(LanvirelModItems.BEETLE_BULWARK_SPAWN_EGG.get());
						tabData.m_246326_(LanvirelModItems.SILVERFISH_SPECTRE_SPAWN_EGG.get());
						tabData.m_246326_(LanvirelModItems.LONG_LEGS_SPAWN_EGG.get());
						tabData.m_246326_(LanvirelModItems.BLOOD_WORM_SPAWN_EGG.get());
						tabData.m_246326_(LanvirelModItems.ROACH_RIVERSPAWN_SPAWN_EGG.get());
						tabData.m_246326_(LanvirelModItems.MILLIPEDE_MARAUDER_SPAWN_EGG.get());
						tabData.m_246326_(LanvirelModItems.CENTIPEDE_STALKER_SPAWN_EGG.get());
						tabData.m_246326_(LanvirelModItems.CENTIPEDE_EVICTOR_LARVAE_SPAWN_EGG.get());
						tabData.m_246326_(LanvirelModItems.ANT_ARSONIST_SPAWN_EGG.get());
						tabData.m_246326_(LanvirelModItems.ANT_ARSONIST_WORKER_SPAWN_EGG.get());
						tabData.m_246326_(LanvirelModItems.ANT_ARSONIST_DRONE_SPAWN_EGG.get());
						tabData.m_246326_(LanvirelModItems.ANT_ARSONIST_SOLDIER_SPAWN_EGG.get());
						tabData.m_246326_(LanvirelModItems.ANT_ARSONIST_ALATE_QUEEN_SPAWN_EGG.get());
						tabData.m_246326_(LanvirelModItems.TERMITE_TUNNELER_WORKER_SPAWN_EGG.get());
						tabData.m_246326_(LanvirelModItems.TERMITE_TUNNELER_SOLDIER_SPAWN_EGG.get());
						tabData.m_246326_(LanvirelModItems.TERMITE_TUNNELER_ALATE_SPAWN_EGG.get());
						tabData.m_246326_(LanvirelModItems.TERMITE_TUNNELER_KING_SPAWN_EGG.get());
						tabData.m_246326_(LanvirelModItems.TERMITE_TUNNELER_QUEEN_SPAWN_EGG.get());
						tabData.m_246326_(LanvirelModItems.SCORPION_STRIKER_SPAWN_EGG.get());
						tabData.m_246326_(LanvirelModItems.SPIDER_LARVAE_SPAWN_EGG.get());
						tabData.m_246326_(LanvirelModItems.SPIDER_LURKER_SPAWN_EGG.get());
						tabData.m_246326_(LanvirelModItems.SPIDER_BROOD_SPAWN_EGG.get());
						tabData.m_246326_(LanvirelModItems.SPIDER_JUMP_SPAWN_EGG.get());
						tabData.m_246326_(LanvirelModItems.SPIDER_RECLUSE_SPAWN_EGG.get());
						tabData.m_246326_(LanvirelModItems.SPIDER_FLAT_SPAWN_EGG.get());
						tabData.m_246326_(LanvirelModItems.SPIDER_MATRIARCH_LARVAE_SPAWN_EGG.get());
						tabData.m_246326_(LanvirelModItems.SPIDER_OBSTRUCTER_SPAWN_EGG.get());
						tabData.m_246326_(LanvirelModItems.SPIDER_FUNNEL_SPAWN_EGG.get());
						tabData.m_246326_(LanvirelModItems.SPIDER_LUNGER_SPAWN_EGG.get());
						tabData.m_246326_(LanvirelModItems.SPIDER_AMBUSHER_SPAWN_EGG.get());
						tabData.m_246326_(LanvirelModItems.SPIDER_GOLIATH_SPAWN_EGG.get());
						tabData.m_246326_(LanvirelModItems.CRAB_LARVAE_SPAWN_EGG.get());
						tabData.m_246326_(LanvirelModItems.MANTIS_MUTILATOR_SPAWN_EGG.get());
						tabData.m_246326_(LanvirelModItems.FLY_FESTERER_SPAWN_EGG.get());
						tabData.m_246326_(LanvirelModItems.MOTH_MOONTRACKER_SPAWN_EGG.get());
						tabData.m_246326_(LanvirelModItems.BUTTERFLY_BEWITCHER_SPAWN_EGG.get());
						tabData.m_246326_(LanvirelModItems.BUTTERFLY_BEWITCHER_GIANT_SPAWN_EGG.get());
						tabData.m_246326_(LanvirelModItems.LOCUST_LANDSCOURGE_SPAWN_EGG.get());
						tabData.m_246326_(LanvirelModItems.MOSQUITO_MORBIDITY_SPAWN_EGG.get());
						tabData.m_246326_(LanvirelModItems.HORNET_HARBINGER_SPAWN_EGG.get());
						tabData.m_246326_(LanvirelModItems.HORNET_HARBINGER_GIANT_SPAWN_EGG.get());
						tabData.m_246326_(LanvirelModItems.LONG_LEGS_FLY_SPAWN_EGG.get());
						tabData.m_246326_(LanvirelModItems.SPIDER_MOTH_LARVAE_SPAWN_EGG.get());
						tabData.m_246326_(LanvirelModItems.DRAGONFLY_DREADNOUGHT_SPAWN_EGG.get());
						tabData.m_246326_(LanvirelModItems.TORMENTOR_LARVAE_SPAWN_EGG.get());
						// The scarab entries are six plain scarabs, then SCARAB_SEAL, then six
						// sealed scarabs in the same colour order, so a seventh colour would need
						// a line in both runs to keep them aligned.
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
						// Armour is listed in sets of four, always helmet, chestplate, leggings,
						// boots; the 44 lines from here to IMMORTAL_BOOTS make 11 such sets.
						tabData.m_246326_(LanvirelModItems.VITALITY_ARMOUR_HELMET.get());
						tabData.m_246326_(LanvirelModItems.VITALITY_ARMOUR_CHESTPLATE.get());
						tabData.m_246326_(LanvirelModItems.VITALITY_ARMOUR_LEGGINGS.get());
						tabData.m_246326_(LanvirelModItems.VITALITY_ARMOUR_BOOTS.get());
						tabData.m_246326_(LanvirelModItems.CHITIN_ARMOUR_HELMET.get());
						tabData.m_246326_(LanvirelModItems.CHITIN_ARMOUR_CHESTPLATE.get());
						tabData.m_246326_(LanvirelModItems.CHITIN_ARMOUR_LEGGINGS.get());
						tabData.m_246326_(LanvirelModItems.CHITIN_ARMOUR_BOOTS.get());
						// The chitin sets go tier 1, tier 2, tier 3, each a complete set of four
						// before the next tier begins.
						tabData.m_246326_(LanvirelModItems.CHITIN_ARMOUR_TIER_2_HELMET.get());
						tabData.m_246326_(LanvirelModItems.CHITIN_ARMOUR_TIER_2_CHESTPLATE.get());
						tabData.m_246326_(LanvirelModItems.CHITIN_ARMOUR_TIER_2_LEGGINGS.get());
						tabData.m_246326_(LanvirelModItems.CHITIN_ARMOUR_TIER_2_BOOTS.get());
						tabData.m_246326_(LanvirelModItems.CHITIN_ARMOUR_TIER_3_HELMET.get());
						tabData.m_246326_(LanvirelModItems.CHITIN_ARMOUR_TIER_3_CHESTPLATE.get());
						tabData.m_246326_(LanvirelModItems.CHITIN_ARMOUR_TIER_3_LEGGINGS.get());
						tabData.m_246326_(LanvirelModItems.CHITIN_ARMOUR_TIER_3_BOOTS.get());
						// The infernal, spectral, umbral and spacetime sets share their names with
						// the ingots listed earlier.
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
						// These four items follow the armour sets and are not part of any set of
						// four.
						tabData.m_246326_(LanvirelModItems.VORTEX_VANGUARD.get());
						tabData.m_246326_(LanvirelModItems.TEMPORAL_GUARDIAN.get());
						tabData.m_246326_(LanvirelModItems.VISIONARY_SPEAR.get());
						tabData.m_246326_(LanvirelModItems.CELESTIAL_BARRIER.get());
						// RANDOM_AR_PH_EX_SPAWN_EGG and INSANE_MODE_SPAWNS_SPAWN_EGG are spawn-egg
						// fields kept apart from the main spawn-egg run, so they come after the
						// armour rather than with the other eggs.
						tabData.m_246326_(LanvirelModItems.RANDOM_AR_PH_EX_SPAWN_EGG.get());
						tabData.m_246326_(LanvirelModItems.INSANE_MODE_SPAWNS_SPAWN_EGG.get());
						// This is the last of the 259 calls; after the lambda returns, the builder
						// applies withSearchBar and its final call, so an entry added after this
						// line still falls inside the contents lambda as long as it stays before
						// the closing brace.
						tabData.m_246326_(LanvirelModItems.CREATIVE_COOLDOWN_RESET.get());
					}).withSearchBar().m_257652_());
}
