/*
 * Builds one creative-mode tab in the lanvirel namespace and fills it from the registries declared
 * in LanvirelModItems and LanvirelModBlocks. REGISTRY holds the tab as a deferred entry, and
 * AR_PH_EX is the handle it returns for that entry. The builder inside the entry supplies a title,
 * an icon and an entry callback. The callback walks a fixed list of RegistryObjects and passes
 * each one to m_246326_, so the tab shows them in exactly the written order. A DeferredRegister
 * adds nothing until its register method receives an event bus, and this class never makes that
 * call itself.
 */
package net.lanvirel.init;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

/**
 * Only static final fields live here, so AR_PH_EX is added to REGISTRY the first time the class
 * loads. That load has to happen before the registration event for creative tabs runs, because a
 * DeferredRegister refuses new entries once it has seen its registration event. Reading
 * LanvirelModTabs.REGISTRY to attach it to a bus is enough to cause the load.
 */
public class LanvirelModTabs {
	/**
	 * The namespace "lanvirel" must match the mod id, because every key registered through this
	 * register is placed under it. For example, "ar_ph_ex" below becomes lanvirel:ar_ph_ex.
	 */
	public static final DeferredRegister<CreativeModeTab> REGISTRY = DeferredRegister.create(Registries.f_279569_, "lanvirel");
	/**
	 * The title key, icon supplier and entry callback are all lambdas, so none of the .get() calls
	 * inside them run when this class loads. They run only when the builder invokes them, which is
	 * after the item and block registries are filled. Moving any of them out of a lambda would
	 * call RegistryObject.get() before registration, and Forge throws in that case. If the tab
	 * path changes, change the title key string "item_group.lanvirel.ar_ph_ex" with it, since the
	 * key repeats both the namespace and the path. The icon supplier builds a fresh ItemStack from
	 * TORMENTOR_EGG every time it is asked, so it keeps no shared stack.
	 */
	public static final RegistryObject<CreativeModeTab> AR_PH_EX = REGISTRY.register("ar_ph_ex",
			() -> CreativeModeTab.builder().m_257941_(Component.m_237115_("item_group.lanvirel.ar_ph_ex")).m_257737_(() -> new ItemStack((ItemLike) LanvirelModItems.TORMENTOR_EGG.get())).m_257501_((parameters, tabData) -> {
				// Each m_246326_ call appends one entry, so moving a line moves that entry in the
				// tab. Every line resolves its handle with .get() when the callback runs. Item
				// lines cast the result to ItemLike, so the argument has that type whatever the
				// RegistryObject is declared to hold. Minecraft's entry builder throws when the
				// same stack is added twice, so a new line must not repeat a registry object
				// already listed.
				tabData.m_246326_((ItemLike) LanvirelModItems.BUG_REPELLANT.get());
				// BANE_BLOSSOM is the only block mixed into the opening run of item entries. A
				// block value is not passed as it is. It is cast to Block, m_5456_ is called on
				// it, and that result is what gets added. Every LanvirelModBlocks line below uses
				// this same two-step form.
				tabData.m_246326_(((Block) LanvirelModBlocks.BANE_BLOSSOM.get()).m_5456_());
				tabData.m_246326_((ItemLike) LanvirelModItems.BUG_SPRAY.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.BANE_OF_THE_DARKNESS.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.ANT_COMMANDER.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.SCORCH_TORCH.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.ARTHROPOD_ANTENNA.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.WARP_CONNECTOR.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.SILK_SLINGER.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.TARANTULA_TETHER.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.PROWLER_PARACHUTE.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.MANTLE_OF_VITALITY.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.VITALITY_VIEWFINDER.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.CRUSHER_CLAW.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.CRAWLING_COMPASS.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.MANTIS_MACHETE.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.DAGGER_OF_DISSOLUTION.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.ABYSSAL_DAGGER.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.BLACK_WIDOW_BOW.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.PLACEHOLDER_PACK.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.TECTONIC_TUNNELER.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.ABYSSAL_PICKAXE.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.SPEAR_OF_PARALYSIS.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.ABYSSAL_AXE.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.ABYSSAL_BLADE.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.ETHEREAL_STAFF.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.STAFF_OF_VITALITY.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.ASCENDANT_STAFF.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.FORMIC_FIREBLASTER.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.HORNET_HAILSTORM.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.ABYSSAL_ANNIHILATOR.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.HYPNOTIC_HELLBLASTER.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.VENGEFUL_VOIDSEEKER.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.VENOM_TYPHOON.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.WARP_WAYFINDER_PLACEHOLDER.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.JUDGEMENT_BLASTER.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.CHAOS_GAUNTLET.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.FORCE_GAUNTLET.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.SPIDER_MOTH_SUMMONER.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.VORTEX_DEVASTATOR.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.WARP_STAFF.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.CRAWLING_CONTAINER.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.VISIONARY_SPEAR.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.TEMPOROSPATIAL_TRANSMITTER.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.PLACEHOLDER_SATCHEL.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.OBLIVION_RAY.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.CHRONO_CANNON.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.ABYSS_ASCENDANT.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.GENESIS_RIFLE.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.ABYSS_ATOMISER.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.SINGULARITY_SCYTHE.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.TORMENTOR_SUMMONER.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.TORMENTED_WRATH.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.INFINITE_TORMENT.get());
				// ECTOPLASM opens a run of plain item entries that continues down to
				// CORE_OF_ETERNAL_SUFFERING, directly before the block entries begin.
				tabData.m_246326_((ItemLike) LanvirelModItems.ECTOPLASM.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.FLY_APPENDAGE.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.BURNING_GLANDS.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.ANTENNA.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.VENOMOUS_APPENDAGE.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.NECROTIC_FANG.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.FLYTRAP_CUTTING.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.GIANT_SPINNERET.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.CHITIN.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.SCORCH_CHARGE.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.OVERSIZED_STINGER.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.HEAVY_CHITIN.get());
				// From here to SPACETIME_INGOT the entries come in nine pairs. Each pair is a
				// _SHARD entry followed by the entry with the same prefix, for example
				// FIRE_OPAL_SHARD then FIRE_OPAL. The pattern holds only while both lines of a
				// pair are moved or added together.
				tabData.m_246326_((ItemLike) LanvirelModItems.ABYSSAL_SHARD.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.ABYSSAL_CRYSTAL.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.FIRE_OPAL_SHARD.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.FIRE_OPAL.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.VOID_GEODE_SHARD.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.VOID_GEODE.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.TIME_PRISM_SHARD.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.TIME_PRISM.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.ENTROPY_MATRIX_SHARD.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.ENTROPY_MATRIX.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.INFERNAL_SHARD.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.INFERNAL_INGOT.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.SPECTRAL_SHARD.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.SPECTRAL_INGOT.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.UMBRAL_SHARD.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.UMBRAL_INGOT.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.SPACETIME_SHARD.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.SPACETIME_INGOT.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.HEDONIC_GEM.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.CORE_OF_ETERNAL_SUFFERING.get());
				// From WEB_WALL to ASCENDED_CUBE every entry but one comes from LanvirelModBlocks
				// and takes the Block cast and m_5456_ step. A new block placed in this stretch
				// needs the same form as its neighbours.
				tabData.m_246326_(((Block) LanvirelModBlocks.WEB_WALL.get()).m_5456_());
				tabData.m_246326_(((Block) LanvirelModBlocks.ANT_NEST.get()).m_5456_());
				tabData.m_246326_(((Block) LanvirelModBlocks.TERMITE_MOUND.get()).m_5456_());
				tabData.m_246326_(((Block) LanvirelModBlocks.SPIDER_EGG.get()).m_5456_());
				tabData.m_246326_(((Block) LanvirelModBlocks.SILKEN_SOIL.get()).m_5456_());
				tabData.m_246326_(((Block) LanvirelModBlocks.SILKEN_STONE.get()).m_5456_());
				tabData.m_246326_(((Block) LanvirelModBlocks.DECADENT_DUST.get()).m_5456_());
				tabData.m_246326_(((Block) LanvirelModBlocks.CRAWLING_COMPOST.get()).m_5456_());
				// This one entry is an item taken from LanvirelModItems, placed among the blocks so
				// that it sits right after CRAWLING_COMPOST. Unlike its neighbours, it goes
				// through the plain ItemLike cast.
				tabData.m_246326_((ItemLike) LanvirelModItems.CRAWLING_COMPOST_CHUNK.get());
				// After the single item entry above, the block form resumes and holds for each
				// line down to ASCENDED_CUBE.
				tabData.m_246326_(((Block) LanvirelModBlocks.CRAWLING_CLAY.get()).m_5456_());
				tabData.m_246326_(((Block) LanvirelModBlocks.SCORCHED_SAND.get()).m_5456_());
				tabData.m_246326_(((Block) LanvirelModBlocks.SCORCHED_GLASS.get()).m_5456_());
				tabData.m_246326_(((Block) LanvirelModBlocks.MANGLED_SPIDER_FLESH.get()).m_5456_());
				tabData.m_246326_(((Block) LanvirelModBlocks.MANGLED_SCORPION_FLESH.get()).m_5456_());
				tabData.m_246326_(((Block) LanvirelModBlocks.MANGLED_FLY_FLESH.get()).m_5456_());
				tabData.m_246326_(((Block) LanvirelModBlocks.CHITIN_BLOCK.get()).m_5456_());
				tabData.m_246326_(((Block) LanvirelModBlocks.HEAVY_CHITIN_BLOCK.get()).m_5456_());
				tabData.m_246326_(((Block) LanvirelModBlocks.EXQUISITE_ORE.get()).m_5456_());
				tabData.m_246326_(((Block) LanvirelModBlocks.TESSERACT_TRANSPORTER.get()).m_5456_());
				tabData.m_246326_(((Block) LanvirelModBlocks.CRAWLING_BARRIER.get()).m_5456_());
				tabData.m_246326_(((Block) LanvirelModBlocks.CRAWLING_PORTAL.get()).m_5456_());
				// The five BLOCK_OF_ entries follow the same sequence as the first five shard
				// pairs above: abyssal crystal, fire opal, void geode, time prism and entropy
				// matrix. Spectral, infernal, umbral and spacetime have no BLOCK_OF_ line.
				tabData.m_246326_(((Block) LanvirelModBlocks.BLOCK_OF_ABYSSAL_CRYSTAL.get()).m_5456_());
				tabData.m_246326_(((Block) LanvirelModBlocks.BLOCK_OF_FIRE_OPAL.get()).m_5456_());
				tabData.m_246326_(((Block) LanvirelModBlocks.BLOCK_OF_VOID_GEODE.get()).m_5456_());
				tabData.m_246326_(((Block) LanvirelModBlocks.BLOCK_OF_TIME_PRISM.get()).m_5456_());
				tabData.m_246326_(((Block) LanvirelModBlocks.BLOCK_OF_ENTROPY_MATRIX.get()).m_5456_());
				tabData.m_246326_(((Block) LanvirelModBlocks.ASCENDED_CUBE.get()).m_5456_());
				// From SPIDER_JAR to the last line, every entry comes from LanvirelModItems and
				// uses the ItemLike cast. No block entry appears after ASCENDED_CUBE.
				tabData.m_246326_((ItemLike) LanvirelModItems.SPIDER_JAR.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.SPIDER_JUMP_JAR.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.SPIDER_FLAT_JAR.get());
				// Each of the four BUCKET_OF_ entries sits directly before one entry whose name
				// repeats part of the bucket's name, such as BUCKET_OF_LOCUSTS then LOCUST_LARVAE,
				// and BUCKET_OF_WORM_GRUB then BLOODWORM_GRUB.
				tabData.m_246326_((ItemLike) LanvirelModItems.BUCKET_OF_MAGGOTS.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.MAGGOT_GRUB.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.BUCKET_OF_ROACHES.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.ROACH_NYMPH.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.BUCKET_OF_LOCUSTS.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.LOCUST_LARVAE.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.BUCKET_OF_WORM_GRUB.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.BLOODWORM_GRUB.get());
				// The raw entry is listed just before the cooked one, and HEMOPLASM follows them,
				// so these three stay together in the tab.
				tabData.m_246326_((ItemLike) LanvirelModItems.RAW_HEMOLYMPH.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.COOKED_HEMOLYMPH.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.HEMOPLASM.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.SPIDER_SUPPLEMENT.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.CRAWLING_CAKE.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.ABYSSAL_STEW.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.SCORCHED_SOUP.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.VOID_SHERBET.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.TIME_SYRUP.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.ENTROPY_SERUM.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.ELIXIR_OF_SPLINTERED_SANITY.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.SEISMIC_PULSE.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.CELESTIAL_BARRIER.get());
				// SPIDER_MOTH_EGG starts an unbroken run of entries ending in _EGG that stops at
				// MANTIS_MUTILATOR_EGG. Two more names ending in SPAWN_EGG sit apart from this
				// run, near the end of the callback.
				tabData.m_246326_((ItemLike) LanvirelModItems.SPIDER_MOTH_EGG.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.SCORPIOID_BLOODLUSTER_EGG.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.DRACONIC_VOIDLASHER_EGG.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.ARACHNOID_TRISECTOR_EGG.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.DIABOLOS_DECIMATOR_EGG.get());
				// TORMENTOR_EGG is also the item the icon supplier builds its ItemStack from. The
				// icon and this entry are set independently. Deleting this line leaves the icon as
				// it is, while removing the item from LanvirelModItems breaks both.
				tabData.m_246326_((ItemLike) LanvirelModItems.TORMENTOR_EGG.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.SOLIFUGE_SKULKER_EGG.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.SPIDER_SNATCHER_EGG.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.SPIDER_PROWLER_EGG.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.CENTIPEDE_EVICTOR_EGG.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.SPIDER_REAPER_EGG.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.ARTHROPLEURA_ABOMINATION_EGG.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.SPIDER_INFESTOR_EGG.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.WASP_NEMESIS_EGG.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.CRAB_CONSTRICTOR_EGG.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.SPIDER_MATRIARCH_EGG.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.VENUS_FLYTRAP_EGG.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.BLOOD_WORM_EGG.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.STICK_BUG_EGG.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.MAGGOT_LARVAE_EGG.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.FLY_FESTERER_EGG.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.MOTH_MOONTRACKER_EGG.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.BEETLE_TICK_MITE_EGG.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.BEETLE_BULWARK_EGG.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.MOSQUITO_MORBIDITY_EGG.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.BUTTERFLY_BEWITCHER_EGG.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.BUTTERFLY_BEWITCHER_GIANT_EGG.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.SILVERFISH_SPECTRE_EGG.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.LOCUST_LANDSCOURGE_EGG.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.LONG_LEGS_EGG.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.ROACH_RIVERSPAWN_EGG.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.LONG_LEGS_FLY_EGG.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.HORNET_HARBINGER_EGG.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.HORNET_HARBINGER_GIANT_EGG.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.MILLIPEDE_MARAUDER_EGG.get());
				// The larva variants are not grouped with their adults. For example,
				// CENTIPEDE_EVICTOR_EGG appears much earlier than this line, and
				// SPIDER_MATRIARCH_LARVAE_EGG comes well after SPIDER_MATRIARCH_EGG. The only
				// ordering rule in this run is the written line order.
				tabData.m_246326_((ItemLike) LanvirelModItems.CENTIPEDE_EVICTOR_LARVAE_EGG.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.CENTIPEDE_STALKER_EGG.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.ANT_ARSONIST_EGG.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.ANT_ARSONIST_WORKER_EGG.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.ANT_ARSONIST_DRONE_EGG.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.ANT_ARSONIST_SOLDIER_EGG.get());
				// The five ANT_ARSONIST lines end with the alate queen. The five TERMITE_TUNNELER
				// lines that follow run worker, alate, soldier, king, queen. Each family is kept
				// contiguous.
				tabData.m_246326_((ItemLike) LanvirelModItems.ANT_ARSONIST_ALATE_QUEEN_EGG.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.TERMITE_TUNNELER_WORKER_EGG.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.TERMITE_TUNNELER_ALATE_EGG.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.TERMITE_TUNNELER_SOLDIER_EGG.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.TERMITE_TUNNELER_KING_EGG.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.TERMITE_TUNNELER_QUEEN_EGG.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.SCORPION_STRIKER_EGG.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.SPIDER_LARVAE_EGG.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.SPIDER_LURKER_EGG.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.SPIDER_BROOD_EGG.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.SPIDER_JUMP_EGG.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.SPIDER_RECLUSE_EGG.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.SPIDER_FLAT_EGG.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.SPIDER_SINKER_EGG.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.SPIDER_MATRIARCH_LARVAE_EGG.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.SPIDER_OBSTRUCTER_EGG.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.SPIDER_FUNNEL_EGG.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.SPIDER_LUNGER_EGG.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.SPIDER_AMBUSHER_EGG.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.SPIDER_GOLIATH_EGG.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.DRAGONFLY_DREADNOUGHT_EGG.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.MANTIS_MUTILATOR_EGG.get());
				// Six scarab colours are listed here in the order brown, green, green gold,
				// iridescent, purple and golden. SCARAB_SEAL comes next, then the six SEALED_
				// entries in that same colour order.
				tabData.m_246326_((ItemLike) LanvirelModItems.BROWN_SCARAB.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.GREEN_SCARAB.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.GREEN_GOLD_SCARAB.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.IRIDESCENT_SCARAB.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.PURPLE_SCARAB.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.GOLDEN_SCARAB.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.SCARAB_SEAL.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.SEALED_BROWN_SCARAB.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.SEALED_GREEN_SCARAB.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.SEALED_GREEN_GOLD_SCARAB.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.SEALED_IRIDESCENT_SCARAB.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.SEALED_PURPLE_SCARAB.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.SEALED_GOLDEN_SCARAB.get());
				// TROPHY_ITEM stands alone between the sealed scarab entries and the first armour
				// set.
				tabData.m_246326_((ItemLike) LanvirelModItems.TROPHY_ITEM.get());
				// From here to IMMORTAL_BOOTS the armour comes in eleven sets of four lines. Each
				// set runs helmet, chestplate, leggings, boots, with the VITALITY_ARMOUR set first
				// and the IMMORTAL set last. A new set keeps the layout only if all four lines go
				// in together in that order.
				tabData.m_246326_((ItemLike) LanvirelModItems.VITALITY_ARMOUR_HELMET.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.VITALITY_ARMOUR_CHESTPLATE.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.VITALITY_ARMOUR_LEGGINGS.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.VITALITY_ARMOUR_BOOTS.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.CHITIN_ARMOUR_HELMET.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.CHITIN_ARMOUR_CHESTPLATE.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.CHITIN_ARMOUR_LEGGINGS.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.CHITIN_ARMOUR_BOOTS.get());
				// The three chitin sets run from the untiered names through TIER_2 to TIER_3, so
				// the tiers appear in the tab in this line order.
				tabData.m_246326_((ItemLike) LanvirelModItems.CHITIN_ARMOUR_TIER_2_HELMET.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.CHITIN_ARMOUR_TIER_2_CHESTPLATE.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.CHITIN_ARMOUR_TIER_2_LEGGINGS.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.CHITIN_ARMOUR_TIER_2_BOOTS.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.CHITIN_ARMOUR_TIER_3_HELMET.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.CHITIN_ARMOUR_TIER_3_CHESTPLATE.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.CHITIN_ARMOUR_TIER_3_LEGGINGS.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.CHITIN_ARMOUR_TIER_3_BOOTS.get());
				// The INFERNAL, SPECTRAL, UMBRAL and SPACETIME sets share their prefixes with the
				// ingot entries listed earlier. JUGGERNAUT sits between UMBRAL and SPACETIME and
				// has no matching ingot line.
				tabData.m_246326_((ItemLike) LanvirelModItems.INFERNAL_HELMET.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.INFERNAL_CHESTPLATE.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.INFERNAL_LEGGINGS.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.INFERNAL_BOOTS.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.SPECTRAL_HELMET.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.SPECTRAL_CHESTPLATE.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.SPECTRAL_LEGGINGS.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.SPECTRAL_BOOTS.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.UMBRAL_HELMET.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.UMBRAL_CHESTPLATE.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.UMBRAL_LEGGINGS.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.UMBRAL_BOOTS.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.JUGGERNAUT_HELMET.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.JUGGERNAUT_CHESTPLATE.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.JUGGERNAUT_LEGGINGS.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.JUGGERNAUT_BOOTS.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.SPACETIME_HELMET.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.SPACETIME_CHESTPLATE.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.SPACETIME_LEGGINGS.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.SPACETIME_BOOTS.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.ETERNAL_HELMET.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.ETERNAL_CHESTPLATE.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.ETERNAL_LEGGINGS.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.ETERNAL_BOOTS.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.IMMORTAL_HELMET.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.IMMORTAL_CHESTPLATE.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.IMMORTAL_LEGGINGS.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.IMMORTAL_BOOTS.get());
				// VORTEX_VANGUARD and TEMPORAL_GUARDIAN follow the last armour set. They are the
				// only two entries between that set and the two SPAWN_EGG lines.
				tabData.m_246326_((ItemLike) LanvirelModItems.VORTEX_VANGUARD.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.TEMPORAL_GUARDIAN.get());
				// These two names end in SPAWN_EGG but are listed here, not in the _EGG run above,
				// so they show near the end of the tab next to CREATIVE_COOLDOWN_RESET.
				tabData.m_246326_((ItemLike) LanvirelModItems.RANDOM_AR_PH_EX_SPAWN_EGG.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.INSANE_MODE_SPAWNS_SPAWN_EGG.get());
				tabData.m_246326_((ItemLike) LanvirelModItems.CREATIVE_COOLDOWN_RESET.get());
				// This is the last entry. The lambda closes right after it, and the builder chain
				// goes on with withSearchBar, which gives the tab a search field, and then
				// m_257652_, whose result the register supplier returns. Any new entry has to go
				// inside the braces, above the closing line, or it is not part of the callback.
				tabData.m_246326_((ItemLike) LanvirelModItems.ASCENDED_TORMENT.get());
			}).withSearchBar().m_257652_());
}
