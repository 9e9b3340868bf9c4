/*
 * Gives idle animation names in two independent ways: an object implementing this interface
 * reports its own name through forEntity, and forRegistryName looks a namespaced id up in a fixed
 * switch table. forEntity never consults the table, so the two can disagree for the same entity
 * type. Both paths use the empty string, not null, for an object or id they have no name for.
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.Entity;

public interface IdleAnimationAccess {
	/**
	 * Whatever an implementer returns reaches forEntity's caller unchanged, so a null or an
	 * unlisted name from here is not replaced by the empty string.
	 */
	String geckoIdleAnimationName();

	/**
	 * A null entity fails the instanceof test and gets the empty string, like any object that does
	 * not implement this interface, even if its type id is listed in forRegistryName.
	 */
	static String forEntity(Entity entity) { return entity instanceof IdleAnimationAccess animated ? animated.geckoIdleAnimationName() : ""; }

	/**
	 * Maps a namespaced registry id to its idle animation name. Matching is exact and
	 * case-sensitive, so "Lanvirel:Long_Legs" or a bare "long_legs" gets the empty string. Many ids
	 * share one name, so a name cannot be mapped back to a single id.
	 */
	static String forRegistryName(String registryName) {
		// Checked before trim, which would otherwise throw a NullPointerException on a null id.
		if (registryName == null) return "";
		// Only surrounding whitespace is removed, so " lanvirel:blood_worm " still matches.
		return switch (registryName.trim()) {
			// The dvl names split by id: idle here and for voidlasher_shadow_clone, idleaggro for
			// draconic_clone, and aggressivefly for draconic_fly_stalk and
			// tormentor_voidlasher_summon.
			case "lanvirel:draconic_voidlasher" -> "animation.dvl.idle";
			// Names under animation.spider_moth_dweller differ only by suffix: walking here and
			// for spider_moth_summon_larvae, staring for three ids, stalking and grabbing for two
			// each, plus wall and flying once each.
			case "lanvirel:spider_moth_larvae" -> "animation.spider_moth_dweller.walking";
			case "lanvirel:moth_shadow_clone" -> "animation.spider_moth_dweller.staring";
			case "lanvirel:spider_larvae" -> "animation.spiderlarvae.idle";
			// Shares animation.spiderlarvae.idle with spider_larvae; long_legs_tiny does the same
			// with long_legs, while long_legs_fly gets animation.cranefly.idle instead.
			case "lanvirel:spider_larvae_tiny" -> "animation.spiderlarvae.idle";
			case "lanvirel:long_legs" -> "animation.longlegs.idle";
			case "lanvirel:long_legs_tiny" -> "animation.longlegs.idle";
			case "lanvirel:dweller_sleep_spawner" -> "animation.spider_moth_dweller.wall";
			case "lanvirel:centipede_stalker" -> "animation.centistalker.idle";
			case "lanvirel:blood_worm" -> "animation.bloodworm.idle";
			case "lanvirel:beetle_tick_mite" -> "animation.beetletickmite.scurrying";
			case "lanvirel:pure_stalking" -> "animation.spider_moth_dweller.stalking";
			case "lanvirel:rush_scare" -> "animation.spider_moth_dweller.grabbing";
			case "lanvirel:spider_brood" -> "animation.spiderbrood.idle";
			case "lanvirel:sky_stalker" -> "animation.spider_moth_dweller.flying";
			case "lanvirel:spider_flat" -> "animation.spiderflat.idle";
			case "lanvirel:centipede_evictor" -> "animation.centipedeevictor.idle";
			// Shares the evictor idle with centipede_evictor, while tiny_centipede_breacher takes
			// the same family's attacking name.
			case "lanvirel:centipede_evictor_larvae" -> "animation.centipedeevictor.idle";
			case "lanvirel:tiny_centipede_breacher" -> "animation.centipedeevictor.attacking";
			case "lanvirel:spider_lurker" -> "animation.spidersea.idle";
			case "lanvirel:invisible_stalker" -> "animation.spider_moth_dweller.stalking";
			case "lanvirel:spider_funnel" -> "animation.spiderfunnel.idle";
			// One of six ids mapped to animation.maggot.idle, with maggot_larvae, tormentor,
			// tormentor_caterpillar, slow_look_test and tormentor_laser, so changing this entry
			// leaves the other five as they are.
			case "lanvirel:web_funnel" -> "animation.maggot.idle";
			case "lanvirel:spider_goliath" -> "animation.spidertarantula.idle";
			case "lanvirel:silverfish_spectre" -> "animation.silverspectre.idle";
			case "lanvirel:tamed_tarantula" -> "animation.spidertarantula.idle";
			case "lanvirel:hornet_harbinger" -> "animation.hornet.idle";
			case "lanvirel:hornet_harbinger_giant" -> "animation.hornet.idle";
			case "lanvirel:mosquito_morbidity" -> "animation.mosquito.idle";
			case "lanvirel:spider_moth_summon" -> "animation.spider_moth_dweller.staring";
			case "lanvirel:long_legs_fly" -> "animation.cranefly.idle";
			// First of six ids on animation.bloodscorpion.idle, together with scorpioid_clone,
			// scorpioid_initial, scorpioid_chaser_hallucination, scorpioid_shadow_clone and
			// tormentor_scorpioid_summon.
			case "lanvirel:scorpioid_bloodluster" -> "animation.bloodscorpion.idle";
			case "lanvirel:scorpioid_clone" -> "animation.bloodscorpion.idle";
			case "lanvirel:scorpioid_initial" -> "animation.bloodscorpion.idle";
			case "lanvirel:spider_moth_summon_larvae" -> "animation.spider_moth_dweller.walking";
			case "lanvirel:scorpioid_chaser_hallucination" -> "animation.bloodscorpion.idle";
			case "lanvirel:ant_arsonist" -> "animation.antgiant.idle";
			case "lanvirel:locust_landscourge" -> "animation.locust.idle";
			case "lanvirel:spider_prowler" -> "animation.spiderwander.idle";
			// The name ends in .3 rather than an idle suffix, and small_web and cave_web resolve
			// to the same string.
			case "lanvirel:giant_web" -> "animation.giantweb.3";
			case "lanvirel:spider_jump" -> "animation.spiderjumping.idle";
			case "lanvirel:fly_festerer" -> "animation.fly.idle";
			case "lanvirel:spider_moth" -> "animation.spider_moth_dweller.staring";
			case "lanvirel:scorpioid_shadow_clone" -> "animation.bloodscorpion.idle";
			case "lanvirel:butterfly_bewitcher_giant" -> "animation.butterfly.flying2";
			case "lanvirel:millipede_marauder" -> "animation.millipede.idle";
			case "lanvirel:maggot_larvae" -> "animation.maggot.idle";
			case "lanvirel:roach_riverspawn" -> "animation.waterroach.idle";
			case "lanvirel:draconic_clone" -> "animation.dvl.idleaggro";
			case "lanvirel:butterfly_bewitcher" -> "animation.butterfly.idle";
			case "lanvirel:dragonfly_dreadnought" -> "animation.dragonfly.idle";
			case "lanvirel:voidlasher_shadow_clone" -> "animation.dvl.idle";
			case "lanvirel:spider_snatcher" -> "animation.spiderwidow.idle";
			case "lanvirel:crab_constrictor" -> "animation.crabconstrictor.idle";
			case "lanvirel:moth_moontracker" -> "animation.moth.idle";
			case "lanvirel:scorpion_striker" -> "animation.scorpionstriker.idle";
			case "lanvirel:small_web" -> "animation.giantweb.3";
			case "lanvirel:solifuge_skulker" -> "animation.sunspider.idle";
			case "lanvirel:enormous_spider_hallucination" -> "animation.spiderreaper.scurrying2";
			case "lanvirel:crab_larvae" -> "animation.crabconstrictor.idle";
			case "lanvirel:draconic_fly_stalk" -> "animation.dvl.aggressivefly";
			case "lanvirel:beetle_bulwark" -> "animation.beetlerhino.idle";
			case "lanvirel:scarab_summon" -> "animation.beetlerhino.flying";
			case "lanvirel:spider_reaper" -> "animation.spiderreaper.idle";
			// Worker, soldier and alate_queen reuse ant_arsonist's animation.antgiant.idle; the
			// drone is the one ant_arsonist id given animation.antalate.idle.
			case "lanvirel:ant_arsonist_worker" -> "animation.antgiant.idle";
			case "lanvirel:ant_arsonist_soldier" -> "animation.antgiant.idle";
			case "lanvirel:ant_arsonist_alate_queen" -> "animation.antgiant.idle";
			case "lanvirel:ant_arsonist_drone" -> "animation.antalate.idle";
			case "lanvirel:termite_tunneler_worker" -> "animation.termite.idle";
			case "lanvirel:termite_tunneler_soldier" -> "animation.termite.idle";
			case "lanvirel:termite_tunneler_alate" -> "animation.termite.idle";
			case "lanvirel:termite_tunneler_king" -> "animation.termite.idle";
			// The queen is the only termite_tunneler id not on animation.termite.idle.
			case "lanvirel:termite_tunneler_queen" -> "animation.termite.queen";
			case "lanvirel:tormentor" -> "animation.maggot.idle";
			case "lanvirel:mantis_mutilator" -> "animation.mantis.idle";
			case "lanvirel:tormentor_initial" -> "animation.tormentor.idle";
			case "lanvirel:tormentor_moth_summon" -> "animation.spider_moth_dweller.grabbing";
			case "lanvirel:tormentor_scorpioid_summon" -> "animation.bloodscorpion.idle";
			case "lanvirel:tormentor_voidlasher_summon" -> "animation.dvl.aggressivefly";
			case "lanvirel:tormentor_summon" -> "animation.tormentor.idleride";
			// summon_sun_blast also maps to animation.sphere.blank, while small_torment_sphere
			// gets animation.minisphere.idle.
			case "lanvirel:tormentor_sphere" -> "animation.sphere.blank";
			case "lanvirel:tormentor_caterpillar" -> "animation.maggot.idle";
			case "lanvirel:tormentor_larvae" -> "animation.tinytormentor.idle";
			case "lanvirel:small_torment_sphere" -> "animation.minisphere.idle";
			case "lanvirel:spider_infestor" -> "animation.spider_infestor.idle";
			case "lanvirel:summon_sun_blast" -> "animation.sphere.blank";
			case "lanvirel:wasp_nemesis" -> "animation.wasp_nemesis.idle";
			case "lanvirel:segmented_body" -> "animation.arthropleura.idle";
			case "lanvirel:arthropleura_abomination" -> "animation.arthropleura_head.idle";
			case "lanvirel:venus_flytrap" -> "animation.venus_flytrap.idle";
			case "lanvirel:flytrap" -> "animation.venus_flytrap.idle";
			case "lanvirel:spider_ambusher" -> "animation.spider_ambusher.idle";
			case "lanvirel:slow_look_test" -> "animation.maggot.idle";
			case "lanvirel:tormentor_laser" -> "animation.maggot.idle";
			case "lanvirel:giant_enemy_spider" -> "animation.giantenemyspider.idle";
			case "lanvirel:spider_recluse" -> "animation.spider_recluse.idle";
			case "lanvirel:tormentor_flash_anim" -> "animation.tormentor_forceanim.idle";
			case "lanvirel:spider_chaser_hallucination" -> "animation.giantenemyspider.idlefast";
			case "lanvirel:spider_chaser_hallucination_2" -> "animation.spiderfunnel.scurrying";
			case "lanvirel:cave_web" -> "animation.giantweb.3";
			case "lanvirel:spider_obstructer" -> "animation.spiderobstructer.idle";
			case "lanvirel:hornet_projectile" -> "animation.hornet.idle";
			case "lanvirel:tormentor_test" -> "animation.tormentor.splay";
			case "lanvirel:spider_chaser_hallucination_3" -> "animation.spider_infestor.prowling";
			case "lanvirel:spider_lunger" -> "animation.spider_lunger.idle";
			case "lanvirel:stick_bug" -> "animation.stickbug.idle";
			// t_2 and t_3 use their own tormentor_t2 and tormentor_t3 prefixes, while t_4, t_5 and
			// tormentor_test all return animation.tormentor.splay.
			case "lanvirel:tormentor_t_2" -> "animation.tormentor_t2.splay";
			case "lanvirel:tormentor_t_3" -> "animation.tormentor_t3.splay";
			case "lanvirel:tormentor_t_4" -> "animation.tormentor.splay";
			case "lanvirel:tormentor_t_5" -> "animation.tormentor.splay";
			case "lanvirel:tormentor_shield" -> "animation.tormentor_shield.idle";
			// spider_matriarch_larvae and spider_sinker share this animation.spider_wolf.idle
			// name.
			case "lanvirel:spider_matriarch" -> "animation.spider_wolf.idle";
			case "lanvirel:spider_matriarch_larvae" -> "animation.spider_wolf.idle";
			case "lanvirel:arachnoid_trisector" -> "animation.arachnoid_trisector.idle";
			case "lanvirel:diabolos_decimator" -> "animation.diabolos.idle";
			case "lanvirel:spider_recluse_display" -> "animation.spider_recluse.idle";
			case "lanvirel:arachnoid_time_clone" -> "animation.arachnoid_trisector.idle";
			case "lanvirel:arachnoid_shadow_clone" -> "animation.arachnoid_trisector.idle";
			case "lanvirel:nemesis_projectile" -> "animation.wasp_nemesis.idle";
			case "lanvirel:spider_sinker" -> "animation.spider_wolf.idle";
			// The clone gets curl, while diabolos_decimator and diabolos_shadow_clone both get
			// animation.diabolos.idle.
			case "lanvirel:diabolos_decimator_clone" -> "animation.diabolos.curl";
			case "lanvirel:entropy_conduit" -> "animation.entropy_conduit.idle";
			case "lanvirel:diabolos_shadow_clone" -> "animation.diabolos.idle";
			// Returned as the bare string idle with no animation. prefix; nothing here adds one,
			// so the caller receives exactly this text, and scorpion_impaler does the same.
			case "lanvirel:spider_colossus" -> "idle";
			case "lanvirel:swarm_summon" -> "animation.mosquito.idle";
			case "lanvirel:scorpion_impaler" -> "idle";
			// Any unlisted id, including ids outside the lanvirel namespace, yields the empty
			// string. A new entity type needs its own entry here to get an idle animation by id.
			default -> "";
		};
	}
}
