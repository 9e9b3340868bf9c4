/*
 * Builds one creative-mode tab for the lanvirel namespace and queues it on a deferred register, so
 * the tab exists only after the game's registration step. The title, icon and contents all come
 * from suppliers. The contents generator reads holders from LanvirelModItems and LanvirelModBlocks
 * only when the game builds the tab, so both must be registered before then. REGISTRY holds the
 * pending entry, and AR_PH_EX is the handle other code uses to reach the finished tab. The title
 * uses a translation key; if no language file defines item_group.lanvirel.ar_ph_ex, the raw key is
 * shown as the tab name.
 */
package net.lanvirel.init;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Holds only static state: the register and the one tab it registers. There are no instances and
 * no methods, so all the behaviour lives in the lambdas passed to the tab builder.
 */
public class LanvirelModTabs {
    /**
     * Tabs go into the vanilla CREATIVE_MODE_TAB registry under the lanvirel namespace, so each
     * path given to register becomes lanvirel:<path>. The register does nothing by itself. It has
     * to be attached to the mod event bus before registration fires, otherwise AR_PH_EX is never
     * bound and its get() throws.
     */
    public static final DeferredRegister<CreativeModeTab> REGISTRY = DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "lanvirel");
    /**
     * The tab id is lanvirel:ar_ph_ex. The builder supplier is run by the register during
     * registration, not when this class loads. This keeps the item and block holders from being
     * read before they are bound.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> AR_PH_EX = REGISTRY.register("ar_ph_ex",
            () -> CreativeModeTab.builder().title(Component.translatable("item_group.lanvirel.ar_ph_ex")).icon(() -> new ItemStack(LanvirelModItems.TORMENTOR_EGG.get())).displayItems((parameters, tabData) -> {
                // Entries appear in the tab grid in the order they are accepted, so moving a line
                // here moves that item in the tab. The grid is nine columns wide, so BUG_REPELLANT
                // takes the top-left slot. The 164th entry, TORMENTOR_EGG, lands in row 19, column
                // 2, because 18 full rows hold 162. The generator never reads parameters, so
                // nothing in this list changes with enabled features or operator settings.
                tabData.accept(LanvirelModItems.BUG_REPELLANT.get());
                // Blocks are added through asItem(), which returns the block's registered item
                // form. A block with no block item yields air here, so any block added to this
                // list needs one. This is the only block in the opening run; the other blocks sit
                // together further down.
                tabData.accept(LanvirelModBlocks.BANE_BLOSSOM.get().asItem());
                // Each item is passed as an ItemLike, so accept wraps it in a one-count stack with
                // default components. With the default visibility the entry shows both in this tab
                // and in creative search results.
                tabData.accept(LanvirelModItems.BUG_SPRAY.get());
                tabData.accept(LanvirelModItems.ANT_COMMANDER.get());
                tabData.accept(LanvirelModItems.SCORCH_TORCH.get());
                tabData.accept(LanvirelModItems.ARTHROPOD_ANTENNA.get());
                tabData.accept(LanvirelModItems.WARP_CONNECTOR.get());
                tabData.accept(LanvirelModItems.SILK_SLINGER.get());
                tabData.accept(LanvirelModItems.TARANTULA_TETHER.get());
                tabData.accept(LanvirelModItems.PROWLER_PARACHUTE.get());
                tabData.accept(LanvirelModItems.MANTLE_OF_VITALITY.get());
                tabData.accept(LanvirelModItems.VITALITY_VIEWFINDER.get());
                tabData.accept(LanvirelModItems.PLACEHOLDER_PACK.get());
                tabData.accept(LanvirelModItems.CRAWLING_COMPASS.get());
                tabData.accept(LanvirelModItems.TECTONIC_TUNNELER.get());
                tabData.accept(LanvirelModItems.ABYSSAL_PICKAXE.get());
                tabData.accept(LanvirelModItems.ABYSSAL_AXE.get());
                tabData.accept(LanvirelModItems.WARP_SINKHOLE.get());
                tabData.accept(LanvirelModItems.WARP_WAYFINDER_PLACEHOLDER.get());
                tabData.accept(LanvirelModItems.CRAWLING_CONTAINER.get());
                tabData.accept(LanvirelModItems.TEMPOROSPATIAL_TRANSMITTER.get());
                tabData.accept(LanvirelModItems.PLACEHOLDER_SATCHEL.get());
                tabData.accept(LanvirelModItems.ABYSS_ATOMISER.get());
                tabData.accept(LanvirelModItems.DAGGER_OF_DISSOLUTION.get());
                tabData.accept(LanvirelModItems.BANE_OF_THE_DARKNESS.get());
                tabData.accept(LanvirelModItems.CRUSHER_CLAW.get());
                tabData.accept(LanvirelModItems.MANTIS_MACHETE.get());
                tabData.accept(LanvirelModItems.ABYSSAL_DAGGER.get());
                tabData.accept(LanvirelModItems.BLACK_WIDOW_BOW.get());
                tabData.accept(LanvirelModItems.SPEAR_OF_PARALYSIS.get());
                tabData.accept(LanvirelModItems.ABYSSAL_BLADE.get());
                tabData.accept(LanvirelModItems.ETHEREAL_STAFF.get());
                tabData.accept(LanvirelModItems.STAFF_OF_VITALITY.get());
                tabData.accept(LanvirelModItems.ASCENDANT_STAFF.get());
                tabData.accept(LanvirelModItems.FORMIC_FIREBLASTER.get());
                tabData.accept(LanvirelModItems.HORNET_HAILSTORM.get());
                tabData.accept(LanvirelModItems.ABYSSAL_ANNIHILATOR.get());
                tabData.accept(LanvirelModItems.HYPNOTIC_HELLBLASTER.get());
                tabData.accept(LanvirelModItems.VENGEFUL_VOIDSEEKER.get());
                tabData.accept(LanvirelModItems.VENOM_TYPHOON.get());
                tabData.accept(LanvirelModItems.JUDGEMENT_BLASTER.get());
                tabData.accept(LanvirelModItems.CHAOS_GAUNTLET.get());
                tabData.accept(LanvirelModItems.FORCE_GAUNTLET.get());
                tabData.accept(LanvirelModItems.VORTEX_DEVASTATOR.get());
                tabData.accept(LanvirelModItems.WARP_STAFF.get());
                tabData.accept(LanvirelModItems.VISIONARY_SPEAR.get());
                tabData.accept(LanvirelModItems.SPIDER_MOTH_SUMMONER.get());
                tabData.accept(LanvirelModItems.ABYSS_ASCENDANT.get());
                tabData.accept(LanvirelModItems.CHRONO_CANNON.get());
                tabData.accept(LanvirelModItems.VORTEX_VANGUARD.get());
                tabData.accept(LanvirelModItems.OBLIVION_RAY.get());
                tabData.accept(LanvirelModItems.GENESIS_RIFLE.get());
                tabData.accept(LanvirelModItems.SINGULARITY_SCYTHE.get());
                tabData.accept(LanvirelModItems.TORMENTOR_SUMMONER.get());
                tabData.accept(LanvirelModItems.TORMENTED_WRATH.get());
                tabData.accept(LanvirelModItems.ASCENDED_TORMENT.get());
                tabData.accept(LanvirelModItems.INFINITE_TORMENT.get());
                // From here to TORMENTED_PRISM, every entry is a plain item holder, so a get() is
                // enough and no asItem() step is needed. Any of these holders that is not
                // registered makes get() throw while the tab is being built, not when the game
                // starts.
                tabData.accept(LanvirelModItems.ECTOPLASM.get());
                tabData.accept(LanvirelModItems.CRAWLING_COMPOST_CHUNK.get());
                tabData.accept(LanvirelModItems.FLY_APPENDAGE.get());
                tabData.accept(LanvirelModItems.BURNING_GLANDS.get());
                tabData.accept(LanvirelModItems.ANTENNA.get());
                tabData.accept(LanvirelModItems.VENOMOUS_APPENDAGE.get());
                tabData.accept(LanvirelModItems.NECROTIC_FANG.get());
                tabData.accept(LanvirelModItems.FLYTRAP_CUTTING.get());
                tabData.accept(LanvirelModItems.GIANT_SPINNERET.get());
                tabData.accept(LanvirelModItems.CHITIN.get());
                tabData.accept(LanvirelModItems.SCORCH_CHARGE.get());
                tabData.accept(LanvirelModItems.OVERSIZED_STINGER.get());
                tabData.accept(LanvirelModItems.HEAVY_CHITIN.get());
                // The six coloured scarabs are listed in a fixed colour order: brown, green,
                // green-gold, iridescent, purple, golden. SCARAB_SEAL comes next, followed by the
                // sealed scarabs in that same order.
                tabData.accept(LanvirelModItems.BROWN_SCARAB.get());
                tabData.accept(LanvirelModItems.GREEN_SCARAB.get());
                tabData.accept(LanvirelModItems.GREEN_GOLD_SCARAB.get());
                tabData.accept(LanvirelModItems.IRIDESCENT_SCARAB.get());
                tabData.accept(LanvirelModItems.PURPLE_SCARAB.get());
                tabData.accept(LanvirelModItems.GOLDEN_SCARAB.get());
                tabData.accept(LanvirelModItems.SCARAB_SEAL.get());
                // The SEALED_* entries repeat the colour order of the six scarabs above, so each
                // sealed scarab sits exactly seven slots after its unsealed counterpart. For
                // example, BROWN_SCARAB is the 71st entry and SEALED_BROWN_SCARAB is the 78th.
                tabData.accept(LanvirelModItems.SEALED_BROWN_SCARAB.get());
                tabData.accept(LanvirelModItems.SEALED_GREEN_SCARAB.get());
                tabData.accept(LanvirelModItems.SEALED_GREEN_GOLD_SCARAB.get());
                tabData.accept(LanvirelModItems.SEALED_IRIDESCENT_SCARAB.get());
                tabData.accept(LanvirelModItems.SEALED_PURPLE_SCARAB.get());
                tabData.accept(LanvirelModItems.SEALED_GOLDEN_SCARAB.get());
                // Each *_SHARD entry is directly followed by the entry that shares its prefix, for
                // example FIRE_OPAL_SHARD then FIRE_OPAL. The first five pairs end in a gem form
                // and the last four in an ingot. Keeping new pairs adjacent keeps this pattern in
                // the grid.
                tabData.accept(LanvirelModItems.ABYSSAL_SHARD.get());
                tabData.accept(LanvirelModItems.ABYSSAL_CRYSTAL.get());
                tabData.accept(LanvirelModItems.FIRE_OPAL_SHARD.get());
                tabData.accept(LanvirelModItems.FIRE_OPAL.get());
                tabData.accept(LanvirelModItems.VOID_GEODE_SHARD.get());
                tabData.accept(LanvirelModItems.VOID_GEODE.get());
                tabData.accept(LanvirelModItems.TIME_PRISM_SHARD.get());
                tabData.accept(LanvirelModItems.TIME_PRISM.get());
                tabData.accept(LanvirelModItems.ENTROPY_MATRIX_SHARD.get());
                tabData.accept(LanvirelModItems.ENTROPY_MATRIX.get());
                tabData.accept(LanvirelModItems.INFERNAL_SHARD.get());
                tabData.accept(LanvirelModItems.INFERNAL_INGOT.get());
                tabData.accept(LanvirelModItems.SPECTRAL_SHARD.get());
                tabData.accept(LanvirelModItems.SPECTRAL_INGOT.get());
                tabData.accept(LanvirelModItems.UMBRAL_SHARD.get());
                tabData.accept(LanvirelModItems.UMBRAL_INGOT.get());
                tabData.accept(LanvirelModItems.SPACETIME_SHARD.get());
                tabData.accept(LanvirelModItems.SPACETIME_INGOT.get());
                // These four entries close the plain-item run before the block section. Their
                // position decides where the block run starts, which is the 107th slot.
                tabData.accept(LanvirelModItems.TROPHY_ITEM.get());
                tabData.accept(LanvirelModItems.HEDONIC_GEM.get());
                tabData.accept(LanvirelModItems.CORE_OF_ETERNAL_SUFFERING.get());
                tabData.accept(LanvirelModItems.TORMENTED_PRISM.get());
                // The 26 entries from WEB_WALL to ASCENDED_CUBE are all blocks, so each goes
                // through asItem(). Together with BANE_BLOSSOM, that makes 27 block entries in the
                // list.
                tabData.accept(LanvirelModBlocks.WEB_WALL.get().asItem());
                tabData.accept(LanvirelModBlocks.ANT_NEST.get().asItem());
                tabData.accept(LanvirelModBlocks.TERMITE_MOUND.get().asItem());
                tabData.accept(LanvirelModBlocks.SPIDER_EGG.get().asItem());
                tabData.accept(LanvirelModBlocks.SILKEN_SOIL.get().asItem());
                tabData.accept(LanvirelModBlocks.SILKEN_STONE.get().asItem());
                tabData.accept(LanvirelModBlocks.DECADENT_DUST.get().asItem());
                tabData.accept(LanvirelModBlocks.CRAWLING_COMPOST.get().asItem());
                tabData.accept(LanvirelModBlocks.CRAWLING_CLAY.get().asItem());
                tabData.accept(LanvirelModBlocks.SCORCHED_SAND.get().asItem());
                tabData.accept(LanvirelModBlocks.SCORCHED_GLASS.get().asItem());
                tabData.accept(LanvirelModBlocks.MANGLED_SPIDER_FLESH.get().asItem());
                tabData.accept(LanvirelModBlocks.MANGLED_SCORPION_FLESH.get().asItem());
                tabData.accept(LanvirelModBlocks.MANGLED_FLY_FLESH.get().asItem());
                tabData.accept(LanvirelModBlocks.CHITIN_BLOCK.get().asItem());
                tabData.accept(LanvirelModBlocks.HEAVY_CHITIN_BLOCK.get().asItem());
                tabData.accept(LanvirelModBlocks.EXQUISITE_ORE.get().asItem());
                tabData.accept(LanvirelModBlocks.TESSERACT_TRANSPORTER.get().asItem());
                tabData.accept(LanvirelModBlocks.CRAWLING_BARRIER.get().asItem());
                tabData.accept(LanvirelModBlocks.CRAWLING_PORTAL.get().asItem());
                // The BLOCK_OF_* entries follow the same material order as the first five shard
                // pairs: abyssal crystal, fire opal, void geode, time prism, entropy matrix.
                tabData.accept(LanvirelModBlocks.BLOCK_OF_ABYSSAL_CRYSTAL.get().asItem());
                tabData.accept(LanvirelModBlocks.BLOCK_OF_FIRE_OPAL.get().asItem());
                tabData.accept(LanvirelModBlocks.BLOCK_OF_VOID_GEODE.get().asItem());
                tabData.accept(LanvirelModBlocks.BLOCK_OF_TIME_PRISM.get().asItem());
                tabData.accept(LanvirelModBlocks.BLOCK_OF_ENTROPY_MATRIX.get().asItem());
                tabData.accept(LanvirelModBlocks.ASCENDED_CUBE.get().asItem());
                // The list returns to item holders here and stays with items to the end, so no
                // later entry needs asItem().
                tabData.accept(LanvirelModItems.SPIDER_JAR.get());
                tabData.accept(LanvirelModItems.SPIDER_JUMP_JAR.get());
                tabData.accept(LanvirelModItems.SPIDER_FLAT_JAR.get());
                // Each BUCKET_OF_* entry is followed by one related single item, for example
                // BUCKET_OF_ROACHES then ROACH_NYMPH. There are four bucket and single-item pairs
                // in a row.
                tabData.accept(LanvirelModItems.BUCKET_OF_MAGGOTS.get());
                tabData.accept(LanvirelModItems.MAGGOT_GRUB.get());
                tabData.accept(LanvirelModItems.BUCKET_OF_ROACHES.get());
                tabData.accept(LanvirelModItems.ROACH_NYMPH.get());
                tabData.accept(LanvirelModItems.BUCKET_OF_LOCUSTS.get());
                tabData.accept(LanvirelModItems.LOCUST_LARVAE.get());
                tabData.accept(LanvirelModItems.BUCKET_OF_WORM_GRUB.get());
                tabData.accept(LanvirelModItems.BLOODWORM_GRUB.get());
                // RAW_HEMOLYMPH comes before COOKED_HEMOLYMPH, so the two appear side by side in
                // the tab unless they fall across a row break. Here they are the 143rd and 144th
                // entries, both in row 16.
                tabData.accept(LanvirelModItems.RAW_HEMOLYMPH.get());
                tabData.accept(LanvirelModItems.COOKED_HEMOLYMPH.get());
                tabData.accept(LanvirelModItems.HEMOPLASM.get());
                tabData.accept(LanvirelModItems.SPIDER_SUPPLEMENT.get());
                tabData.accept(LanvirelModItems.CRAWLING_CAKE.get());
                tabData.accept(LanvirelModItems.ABYSSAL_STEW.get());
                tabData.accept(LanvirelModItems.SCORCHED_SOUP.get());
                tabData.accept(LanvirelModItems.VOID_SHERBET.get());
                tabData.accept(LanvirelModItems.TIME_SYRUP.get());
                tabData.accept(LanvirelModItems.ENTROPY_SERUM.get());
                tabData.accept(LanvirelModItems.ELIXIR_OF_SPLINTERED_SANITY.get());
                tabData.accept(LanvirelModItems.SEISMIC_PULSE.get());
                tabData.accept(LanvirelModItems.BLOODTHIRSTY_SWARM.get());
                tabData.accept(LanvirelModItems.SPATIAL_RIFT.get());
                tabData.accept(LanvirelModItems.PRIMORDIAL_GAZE.get());
                tabData.accept(LanvirelModItems.CELESTIAL_BARRIER.get());
                // The *_EGG entries start here and run without a break to MANTIS_MUTILATOR_EGG, 65
                // entries in all. TORMENTOR_EGG, among them, is also the icon item. The icon stack
                // is separate from the accepted contents, so using it as the icon does not add a
                // second copy.
                tabData.accept(LanvirelModItems.SPIDER_MOTH_EGG.get());
                tabData.accept(LanvirelModItems.SCORPIOID_BLOODLUSTER_EGG.get());
                tabData.accept(LanvirelModItems.DRACONIC_VOIDLASHER_EGG.get());
                tabData.accept(LanvirelModItems.ARACHNOID_TRISECTOR_EGG.get());
                tabData.accept(LanvirelModItems.DIABOLOS_DECIMATOR_EGG.get());
                tabData.accept(LanvirelModItems.TORMENTOR_EGG.get());
                tabData.accept(LanvirelModItems.SOLIFUGE_SKULKER_EGG.get());
                tabData.accept(LanvirelModItems.SPIDER_SNATCHER_EGG.get());
                tabData.accept(LanvirelModItems.SPIDER_PROWLER_EGG.get());
                tabData.accept(LanvirelModItems.CENTIPEDE_EVICTOR_EGG.get());
                tabData.accept(LanvirelModItems.SPIDER_REAPER_EGG.get());
                tabData.accept(LanvirelModItems.ARTHROPLEURA_ABOMINATION_EGG.get());
                tabData.accept(LanvirelModItems.SPIDER_INFESTOR_EGG.get());
                tabData.accept(LanvirelModItems.WASP_NEMESIS_EGG.get());
                tabData.accept(LanvirelModItems.CRAB_CONSTRICTOR_EGG.get());
                tabData.accept(LanvirelModItems.SPIDER_MATRIARCH_EGG.get());
                tabData.accept(LanvirelModItems.SCORPION_IMPALER_EGG.get());
                tabData.accept(LanvirelModItems.SPIDER_COLOSSUS_EGG.get());
                tabData.accept(LanvirelModItems.VENUS_FLYTRAP_EGG.get());
                tabData.accept(LanvirelModItems.BLOOD_WORM_EGG.get());
                tabData.accept(LanvirelModItems.STICK_BUG_EGG.get());
                tabData.accept(LanvirelModItems.MAGGOT_LARVAE_EGG.get());
                tabData.accept(LanvirelModItems.FLY_FESTERER_EGG.get());
                tabData.accept(LanvirelModItems.MOTH_MOONTRACKER_EGG.get());
                tabData.accept(LanvirelModItems.BEETLE_TICK_MITE_EGG.get());
                tabData.accept(LanvirelModItems.BEETLE_BULWARK_EGG.get());
                tabData.accept(LanvirelModItems.MOSQUITO_MORBIDITY_EGG.get());
                tabData.accept(LanvirelModItems.BUTTERFLY_BEWITCHER_EGG.get());
                // Variants are kept right after their base entry, as with BUTTERFLY_BEWITCHER_EGG
                // then its GIANT form here and the HORNET_HARBINGER pair below. A new variant
                // should go directly under its base so the two stay adjacent.
                tabData.accept(LanvirelModItems.BUTTERFLY_BEWITCHER_GIANT_EGG.get());
                tabData.accept(LanvirelModItems.SILVERFISH_SPECTRE_EGG.get());
                tabData.accept(LanvirelModItems.LOCUST_LANDSCOURGE_EGG.get());
                tabData.accept(LanvirelModItems.LONG_LEGS_EGG.get());
                tabData.accept(LanvirelModItems.ROACH_RIVERSPAWN_EGG.get());
                tabData.accept(LanvirelModItems.LONG_LEGS_FLY_EGG.get());
                tabData.accept(LanvirelModItems.HORNET_HARBINGER_EGG.get());
                tabData.accept(LanvirelModItems.HORNET_HARBINGER_GIANT_EGG.get());
                tabData.accept(LanvirelModItems.MILLIPEDE_MARAUDER_EGG.get());
                tabData.accept(LanvirelModItems.CENTIPEDE_EVICTOR_LARVAE_EGG.get());
                tabData.accept(LanvirelModItems.CENTIPEDE_STALKER_EGG.get());
                // The ANT_ARSONIST eggs and then the TERMITE_TUNNELER eggs form two runs of five
                // consecutive entries each. Adding a member to either group belongs inside its
                // run.
                tabData.accept(LanvirelModItems.ANT_ARSONIST_EGG.get());
                tabData.accept(LanvirelModItems.ANT_ARSONIST_WORKER_EGG.get());
                tabData.accept(LanvirelModItems.ANT_ARSONIST_DRONE_EGG.get());
                tabData.accept(LanvirelModItems.ANT_ARSONIST_SOLDIER_EGG.get());
                tabData.accept(LanvirelModItems.ANT_ARSONIST_ALATE_QUEEN_EGG.get());
                tabData.accept(LanvirelModItems.TERMITE_TUNNELER_WORKER_EGG.get());
                tabData.accept(LanvirelModItems.TERMITE_TUNNELER_ALATE_EGG.get());
                tabData.accept(LanvirelModItems.TERMITE_TUNNELER_SOLDIER_EGG.get());
                tabData.accept(LanvirelModItems.TERMITE_TUNNELER_KING_EGG.get());
                tabData.accept(LanvirelModItems.TERMITE_TUNNELER_QUEEN_EGG.get());
                tabData.accept(LanvirelModItems.SCORPION_STRIKER_EGG.get());
                tabData.accept(LanvirelModItems.SPIDER_LARVAE_EGG.get());
                tabData.accept(LanvirelModItems.SPIDER_LURKER_EGG.get());
                tabData.accept(LanvirelModItems.SPIDER_BROOD_EGG.get());
                tabData.accept(LanvirelModItems.SPIDER_JUMP_EGG.get());
                tabData.accept(LanvirelModItems.SPIDER_RECLUSE_EGG.get());
                tabData.accept(LanvirelModItems.SPIDER_FLAT_EGG.get());
                tabData.accept(LanvirelModItems.SPIDER_SINKER_EGG.get());
                tabData.accept(LanvirelModItems.SPIDER_MATRIARCH_LARVAE_EGG.get());
                tabData.accept(LanvirelModItems.SPIDER_OBSTRUCTER_EGG.get());
                tabData.accept(LanvirelModItems.SPIDER_FUNNEL_EGG.get());
                tabData.accept(LanvirelModItems.SPIDER_LUNGER_EGG.get());
                tabData.accept(LanvirelModItems.SPIDER_AMBUSHER_EGG.get());
                tabData.accept(LanvirelModItems.SPIDER_GOLIATH_EGG.get());
                tabData.accept(LanvirelModItems.DRAGONFLY_DREADNOUGHT_EGG.get());
                tabData.accept(LanvirelModItems.MANTIS_MUTILATOR_EGG.get());
                // Helmet, chestplate, leggings and boots entries come in groups of four, in that
                // order, for each of eleven prefixes: 44 entries in total. A new set added in the
                // same order fills four consecutive slots.
                tabData.accept(LanvirelModItems.VITALITY_ARMOUR_HELMET.get());
                tabData.accept(LanvirelModItems.VITALITY_ARMOUR_CHESTPLATE.get());
                tabData.accept(LanvirelModItems.VITALITY_ARMOUR_LEGGINGS.get());
                tabData.accept(LanvirelModItems.VITALITY_ARMOUR_BOOTS.get());
                tabData.accept(LanvirelModItems.CHITIN_ARMOUR_HELMET.get());
                tabData.accept(LanvirelModItems.CHITIN_ARMOUR_CHESTPLATE.get());
                tabData.accept(LanvirelModItems.CHITIN_ARMOUR_LEGGINGS.get());
                tabData.accept(LanvirelModItems.CHITIN_ARMOUR_BOOTS.get());
                tabData.accept(LanvirelModItems.CHITIN_ARMOUR_TIER_2_HELMET.get());
                tabData.accept(LanvirelModItems.CHITIN_ARMOUR_TIER_2_CHESTPLATE.get());
                tabData.accept(LanvirelModItems.CHITIN_ARMOUR_TIER_2_LEGGINGS.get());
                tabData.accept(LanvirelModItems.CHITIN_ARMOUR_TIER_2_BOOTS.get());
                tabData.accept(LanvirelModItems.CHITIN_ARMOUR_TIER_3_HELMET.get());
                tabData.accept(LanvirelModItems.CHITIN_ARMOUR_TIER_3_CHESTPLATE.get());
                tabData.accept(LanvirelModItems.CHITIN_ARMOUR_TIER_3_LEGGINGS.get());
                tabData.accept(LanvirelModItems.CHITIN_ARMOUR_TIER_3_BOOTS.get());
                tabData.accept(LanvirelModItems.INFERNAL_HELMET.get());
                tabData.accept(LanvirelModItems.INFERNAL_CHESTPLATE.get());
                tabData.accept(LanvirelModItems.INFERNAL_LEGGINGS.get());
                tabData.accept(LanvirelModItems.INFERNAL_BOOTS.get());
                tabData.accept(LanvirelModItems.SPECTRAL_HELMET.get());
                tabData.accept(LanvirelModItems.SPECTRAL_CHESTPLATE.get());
                tabData.accept(LanvirelModItems.SPECTRAL_LEGGINGS.get());
                tabData.accept(LanvirelModItems.SPECTRAL_BOOTS.get());
                tabData.accept(LanvirelModItems.UMBRAL_HELMET.get());
                tabData.accept(LanvirelModItems.UMBRAL_CHESTPLATE.get());
                tabData.accept(LanvirelModItems.UMBRAL_LEGGINGS.get());
                tabData.accept(LanvirelModItems.UMBRAL_BOOTS.get());
                tabData.accept(LanvirelModItems.JUGGERNAUT_HELMET.get());
                tabData.accept(LanvirelModItems.JUGGERNAUT_CHESTPLATE.get());
                tabData.accept(LanvirelModItems.JUGGERNAUT_LEGGINGS.get());
                tabData.accept(LanvirelModItems.JUGGERNAUT_BOOTS.get());
                tabData.accept(LanvirelModItems.SPACETIME_HELMET.get());
                tabData.accept(LanvirelModItems.SPACETIME_CHESTPLATE.get());
                tabData.accept(LanvirelModItems.SPACETIME_LEGGINGS.get());
                tabData.accept(LanvirelModItems.SPACETIME_BOOTS.get());
                tabData.accept(LanvirelModItems.ETERNAL_HELMET.get());
                tabData.accept(LanvirelModItems.ETERNAL_CHESTPLATE.get());
                tabData.accept(LanvirelModItems.ETERNAL_LEGGINGS.get());
                tabData.accept(LanvirelModItems.ETERNAL_BOOTS.get());
                tabData.accept(LanvirelModItems.IMMORTAL_HELMET.get());
                tabData.accept(LanvirelModItems.IMMORTAL_CHESTPLATE.get());
                tabData.accept(LanvirelModItems.IMMORTAL_LEGGINGS.get());
                tabData.accept(LanvirelModItems.IMMORTAL_BOOTS.get());
                // TEMPORAL_GUARDIAN and the three entries after it follow the armour groups and
                // close the list. Anything appended after them lands past the current last slot.
                tabData.accept(LanvirelModItems.TEMPORAL_GUARDIAN.get());
                tabData.accept(LanvirelModItems.RANDOM_AR_PH_EX_SPAWN_EGG.get());
                tabData.accept(LanvirelModItems.INSANE_MODE_SPAWNS_SPAWN_EGG.get());
                // CREATIVE_COOLDOWN_RESET is the 271st and last entry. Thirty full rows of nine
                // hold 270, so it sits alone in the first column of row 31. withSearchBar() then
                // gives the tab its own search box, which filters only this tab's contents.
                // build() turns the configured builder into the tab that the supplier returns to
                // the register.
                tabData.accept(LanvirelModItems.CREATIVE_COOLDOWN_RESET.get());
            }).withSearchBar().build());
}
