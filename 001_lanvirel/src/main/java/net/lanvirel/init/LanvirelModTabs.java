/*
 * Fills vanilla creative-mode tabs with this mod's blocks and items, and holds a deferred register
 * for creative tabs under the "lanvirel" namespace. Forge calls buildTabContentsVanilla once for
 * each tab it builds. The method compares the event's tab key against seven CreativeModeTabs
 * constants and, for the one that matches, hands each listed entry to the event in a fixed
 * sequence. Blocks are passed as their m_5456_ result and items are passed directly. Every entry
 * is read from LanvirelModBlocks or LanvirelModItems through get(), so those entries must already
 * be registered when the event fires.
 */
package net.lanvirel.init;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.DeferredRegister;

@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD)
public class LanvirelModTabs {
	/**
	 * A DeferredRegister creates its queued entries only after the register itself is attached to
	 * the mod event bus. Nothing in this class adds entries to it or attaches it.
	 */
	public static final DeferredRegister<CreativeModeTab> REGISTRY = DeferredRegister.create(Registries.f_279569_, "lanvirel");

	/**
	 * Runs once for each tab build, with that tab's event. The branches are exclusive, so each
	 * call fills at most one tab, and a tab whose key matches none of the branches gets nothing
	 * from this mod.
	 */
	@SubscribeEvent
	public static void buildTabContentsVanilla(BuildCreativeModeTabContentsEvent tabData) {
		// Keys are compared with ==, so this relies on the event returning the same key instance
		// as the CreativeModeTabs constant rather than an equal copy.
		if (tabData.getTabKey() == CreativeModeTabs.f_256788_) {
			// Block entries go through m_5456_ on the registered block, while the item entries in
			// later branches are passed as they are. Entries appear in the tab in the order of
			// these calls, so reordering the lines reorders the tab.
			tabData.m_246326_(LanvirelModBlocks.MANGLED_SPIDER_FLESH.get().m_5456_());
			tabData.m_246326_(LanvirelModBlocks.MANGLED_SCORPION_FLESH.get().m_5456_());
			tabData.m_246326_(LanvirelModBlocks.MANGLED_FLY_FLESH.get().m_5456_());
			tabData.m_246326_(LanvirelModBlocks.BLOCK_OF_ABYSSAL_CRYSTAL.get().m_5456_());
			tabData.m_246326_(LanvirelModBlocks.BLOCK_OF_FIRE_OPAL.get().m_5456_());
			tabData.m_246326_(LanvirelModBlocks.BLOCK_OF_VOID_GEODE.get().m_5456_());
		} else if (tabData.getTabKey() == CreativeModeTabs.f_256797_) {
			tabData.m_246326_(LanvirelModItems.ABYSSAL_BLADE.get());
			tabData.m_246326_(LanvirelModItems.ABYSS_ASCENDANT.get());
			tabData.m_246326_(LanvirelModItems.DAGGER_OF_DISSOLUTION.get());
			tabData.m_246326_(LanvirelModItems.ABYSSAL_DAGGER.get());
			tabData.m_246326_(LanvirelModItems.CRUSHER_CLAW.get());
			tabData.m_246326_(LanvirelModItems.FORMIC_FIREBLASTER.get());
			tabData.m_246326_(LanvirelModItems.ABYSSAL_ANNIHILATOR.get());
			tabData.m_246326_(LanvirelModItems.JUDGEMENT_BLASTER.get());
			tabData.m_246326_(LanvirelModItems.VENGEFUL_VOIDSEEKER.get());
			tabData.m_246326_(LanvirelModItems.HYPNOTIC_HELLBLASTER.get());
			tabData.m_246326_(LanvirelModItems.VORTEX_DEVASTATOR.get());
			tabData.m_246326_(LanvirelModItems.CHAOS_GAUNTLET.get());
			tabData.m_246326_(LanvirelModItems.FORCE_GAUNTLET.get());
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
			tabData.m_246326_(LanvirelModItems.ETERNAL_HELMET.get());
			tabData.m_246326_(LanvirelModItems.ETERNAL_CHESTPLATE.get());
			tabData.m_246326_(LanvirelModItems.ETERNAL_LEGGINGS.get());
			tabData.m_246326_(LanvirelModItems.ETERNAL_BOOTS.get());
		} else if (tabData.getTabKey() == CreativeModeTabs.f_256731_) {
			tabData.m_246326_(LanvirelModItems.SPIDER_MOTH_SPAWN_EGG.get());
			tabData.m_246326_(LanvirelModItems.SCORPIOID_BLOODLUSTER_SPAWN_EGG.get());
			tabData.m_246326_(LanvirelModItems.DRACONIC_VOIDLASHER_SPAWN_EGG.get());
			tabData.m_246326_(LanvirelModItems.SOLIFUGE_SKULKER_SPAWN_EGG.get());
			tabData.m_246326_(LanvirelModItems.SPIDER_SNATCHER_SPAWN_EGG.get());
			tabData.m_246326_(LanvirelModItems.SPIDER_PROWLER_SPAWN_EGG.get());
			tabData.m_246326_(LanvirelModItems.CENTIPEDE_EVICTOR_SPAWN_EGG.get());
			tabData.m_246326_(LanvirelModItems.CRAB_CONSTRICTOR_SPAWN_EGG.get());
			tabData.m_246326_(LanvirelModItems.SPIDER_LARVAE_SPAWN_EGG.get());
			tabData.m_246326_(LanvirelModItems.LONG_LEGS_SPAWN_EGG.get());
			tabData.m_246326_(LanvirelModItems.CENTIPEDE_STALKER_SPAWN_EGG.get());
			tabData.m_246326_(LanvirelModItems.BEETLE_TICK_MITE_SPAWN_EGG.get());
			tabData.m_246326_(LanvirelModItems.SPIDER_FLAT_SPAWN_EGG.get());
			tabData.m_246326_(LanvirelModItems.SPIDER_BROOD_SPAWN_EGG.get());
			tabData.m_246326_(LanvirelModItems.CENTIPEDE_EVICTOR_LARVAE_SPAWN_EGG.get());
			tabData.m_246326_(LanvirelModItems.SPIDER_LURKER_SPAWN_EGG.get());
			tabData.m_246326_(LanvirelModItems.SPIDER_FUNNEL_SPAWN_EGG.get());
			tabData.m_246326_(LanvirelModItems.SPIDER_GOLIATH_SPAWN_EGG.get());
			tabData.m_246326_(LanvirelModItems.SILVERFISH_SPECTRE_SPAWN_EGG.get());
			tabData.m_246326_(LanvirelModItems.HORNET_HARBINGER_SPAWN_EGG.get());
			tabData.m_246326_(LanvirelModItems.HORNET_HARBINGER_GIANT_SPAWN_EGG.get());
			tabData.m_246326_(LanvirelModItems.MOSQUITO_MORBIDITY_SPAWN_EGG.get());
			tabData.m_246326_(LanvirelModItems.LONG_LEGS_FLY_SPAWN_EGG.get());
			tabData.m_246326_(LanvirelModItems.ANT_ARSONIST_SPAWN_EGG.get());
			tabData.m_246326_(LanvirelModItems.LOCUST_LANDSCOURGE_SPAWN_EGG.get());
			tabData.m_246326_(LanvirelModItems.GIANT_WEB_SPAWN_EGG.get());
			tabData.m_246326_(LanvirelModItems.SPIDER_MOTH_LARVAE_SPAWN_EGG.get());
			tabData.m_246326_(LanvirelModItems.SPIDER_JUMP_SPAWN_EGG.get());
			tabData.m_246326_(LanvirelModItems.FLY_FESTERER_SPAWN_EGG.get());
			tabData.m_246326_(LanvirelModItems.BUTTERFLY_BEWITCHER_GIANT_SPAWN_EGG.get());
			tabData.m_246326_(LanvirelModItems.MILLIPEDE_MARAUDER_SPAWN_EGG.get());
			tabData.m_246326_(LanvirelModItems.MAGGOT_LARVAE_SPAWN_EGG.get());
			tabData.m_246326_(LanvirelModItems.ROACH_RIVERSPAWN_SPAWN_EGG.get());
			tabData.m_246326_(LanvirelModItems.BUTTERFLY_BEWITCHER_SPAWN_EGG.get());
			tabData.m_246326_(LanvirelModItems.DRAGONFLY_DREADNOUGHT_SPAWN_EGG.get());
			tabData.m_246326_(LanvirelModItems.MOTH_MOONTRACKER_SPAWN_EGG.get());
			tabData.m_246326_(LanvirelModItems.SCORPION_STRIKER_SPAWN_EGG.get());
			tabData.m_246326_(LanvirelModItems.RANDOM_AR_PH_EX_SPAWN_EGG.get());
			tabData.m_246326_(LanvirelModItems.SMALL_WEB_SPAWN_EGG.get());
			tabData.m_246326_(LanvirelModItems.CRAB_LARVAE_SPAWN_EGG.get());
			tabData.m_246326_(LanvirelModItems.CRAWLING_LAYER_1_SPAWN_EGG.get());
			tabData.m_246326_(LanvirelModItems.TELEPORT_GHOST_SPAWN_EGG.get());
			tabData.m_246326_(LanvirelModItems.BEETLE_BULWARK_SPAWN_EGG.get());
			tabData.m_246326_(LanvirelModItems.BLOOD_WORM_SPAWN_EGG.get());
			tabData.m_246326_(LanvirelModItems.SPIDER_FLAT_JAR.get());
			tabData.m_246326_(LanvirelModItems.SPIDER_CRAB_JAR.get());
			tabData.m_246326_(LanvirelModItems.SPIDER_JUMP_JAR.get());
			tabData.m_246326_(LanvirelModItems.SPIDER_MOTH_SUMMONER.get());
			tabData.m_246326_(LanvirelModItems.SPIDER_MOTH_SUMMON_LARVAE_SPAWN_EGG.get());
			// These are the unsealed scarabs. Their sealed counterparts go to the f_256968_ branch
			// below, in the same colour order.
			tabData.m_246326_(LanvirelModItems.BROWN_SCARAB.get());
			tabData.m_246326_(LanvirelModItems.GREEN_SCARAB.get());
			tabData.m_246326_(LanvirelModItems.GREEN_GOLD_SCARAB.get());
			tabData.m_246326_(LanvirelModItems.IRIDESCENT_SCARAB.get());
			tabData.m_246326_(LanvirelModItems.PURPLE_SCARAB.get());
			tabData.m_246326_(LanvirelModItems.GOLDEN_SCARAB.get());
		} else if (tabData.getTabKey() == CreativeModeTabs.f_256968_) {
			tabData.m_246326_(LanvirelModItems.BANE_OF_THE_DARKNESS.get());
			tabData.m_246326_(LanvirelModItems.MANTLE_OF_VITALITY.get());
			tabData.m_246326_(LanvirelModItems.ABYSSAL_SHARD.get());
			tabData.m_246326_(LanvirelModItems.ABYSSAL_CRYSTAL.get());
			tabData.m_246326_(LanvirelModItems.FIRE_OPAL_SHARD.get());
			tabData.m_246326_(LanvirelModItems.FIRE_OPAL.get());
			tabData.m_246326_(LanvirelModItems.VOID_GEODE_SHARD.get());
			tabData.m_246326_(LanvirelModItems.VOID_GEODE.get());
			tabData.m_246326_(LanvirelModItems.SPIDER_JAR.get());
			tabData.m_246326_(LanvirelModItems.BURNING_GLANDS.get());
			tabData.m_246326_(LanvirelModItems.ANTENNA.get());
			tabData.m_246326_(LanvirelModItems.GIANT_SPINNERET.get());
			tabData.m_246326_(LanvirelModItems.VENOMOUS_APPENDAGE.get());
			tabData.m_246326_(LanvirelModItems.NECROTIC_FANG.get());
			tabData.m_246326_(LanvirelModItems.CHITIN.get());
			tabData.m_246326_(LanvirelModItems.SCORCH_CHARGE.get());
			tabData.m_246326_(LanvirelModItems.INFERNAL_SHARD.get());
			tabData.m_246326_(LanvirelModItems.INFERNAL_INGOT.get());
			tabData.m_246326_(LanvirelModItems.SPECTRAL_SHARD.get());
			tabData.m_246326_(LanvirelModItems.SPECTRAL_INGOT.get());
			tabData.m_246326_(LanvirelModItems.UMBRAL_SHARD.get());
			tabData.m_246326_(LanvirelModItems.UMBRAL_INGOT.get());
			// The sealed scarabs follow the same colour order as the unsealed ones in the
			// f_256731_ branch, so a new scarab colour has to be added to both lists to keep them
			// matched.
			tabData.m_246326_(LanvirelModItems.SEALED_BROWN_SCARAB.get());
			tabData.m_246326_(LanvirelModItems.SEALED_GREEN_SCARAB.get());
			tabData.m_246326_(LanvirelModItems.SEALED_GREEN_GOLD_SCARAB.get());
			tabData.m_246326_(LanvirelModItems.SEALED_IRIDESCENT_SCARAB.get());
			tabData.m_246326_(LanvirelModItems.SEALED_PURPLE_SCARAB.get());
			tabData.m_246326_(LanvirelModItems.SEALED_GOLDEN_SCARAB.get());
			tabData.m_246326_(LanvirelModItems.CORE_OF_ETERNAL_SUFFERING.get());
		} else if (tabData.getTabKey() == CreativeModeTabs.f_256776_) {
			tabData.m_246326_(LanvirelModBlocks.CRAWLING_BARRIER.get().m_5456_());
			tabData.m_246326_(LanvirelModBlocks.ANT_NEST.get().m_5456_());
		} else if (tabData.getTabKey() == CreativeModeTabs.f_256869_) {
			tabData.m_246326_(LanvirelModItems.ABYSSAL_PICKAXE.get());
			tabData.m_246326_(LanvirelModItems.BUCKET_OF_MAGGOTS.get());
			tabData.m_246326_(LanvirelModItems.BUCKET_OF_ROACHES.get());
			tabData.m_246326_(LanvirelModItems.BUCKET_OF_LOCUSTS.get());
			tabData.m_246326_(LanvirelModItems.BUCKET_OF_WORM_GRUB.get());
			tabData.m_246326_(LanvirelModItems.COMING_SOON.get());
			tabData.m_246326_(LanvirelModItems.SILK_SLINGER.get());
			tabData.m_246326_(LanvirelModItems.TARANTULA_TETHER.get());
			tabData.m_246326_(LanvirelModItems.STAFF_OF_VITALITY.get());
			tabData.m_246326_(LanvirelModItems.ASCENDANT_STAFF.get());
			tabData.m_246326_(LanvirelModItems.ETHEREAL_STAFF.get());
			tabData.m_246326_(LanvirelModItems.WEATHER_SENSOR.get());
			tabData.m_246326_(LanvirelModItems.VITALITY_VIEWFINDER.get());
			tabData.m_246326_(LanvirelModItems.ARTHROPOD_ANTENNA.get());
			tabData.m_246326_(LanvirelModItems.BUG_REPELLANT.get());
			tabData.m_246326_(LanvirelModItems.SCARAB_SEAL.get());
		} else if (tabData.getTabKey() == CreativeModeTabs.f_256839_) {
			tabData.m_246326_(LanvirelModItems.MAGGOT_GRUB.get());
			tabData.m_246326_(LanvirelModItems.ROACH_NYMPH.get());
			tabData.m_246326_(LanvirelModItems.LOCUST_LARVAE.get());
			tabData.m_246326_(LanvirelModItems.BLOODWORM_GRUB.get());
		}
	}
}
