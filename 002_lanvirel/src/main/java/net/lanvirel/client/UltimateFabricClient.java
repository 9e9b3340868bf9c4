/*
 * Binds each of the mod's entity types to the renderer factory that draws it on the client. Fabric
 * Loader calls onInitializeClient on the physical client for classes declared as client
 * entrypoints. The one method here makes 128 EntityRendererRegistry.register calls: 127 read their
 * type from LanvirelModEntities, and one reads UltimateBonusHitbox.TYPE. Each call stores a
 * factory, not a renderer. The game calls these factories later, when it builds its entity
 * renderers, so no renderer constructor runs during this method. The class holds no state, and no
 * call reads the result of another.
 */
package net.lanvirel.client;

import net.lanvirel.client.renderer.AntArsonistAlateQueenRenderer;
import net.lanvirel.client.renderer.AntArsonistDroneRenderer;
import net.lanvirel.client.renderer.AntArsonistRenderer;
import net.lanvirel.client.renderer.AntArsonistSoldierRenderer;
import net.lanvirel.client.renderer.AntArsonistWorkerRenderer;
import net.lanvirel.client.renderer.ArachnoidShadowCloneRenderer;
import net.lanvirel.client.renderer.ArachnoidTimeCloneRenderer;
import net.lanvirel.client.renderer.ArachnoidTrisectorRenderer;
import net.lanvirel.client.renderer.ArthropleuraAbominationRenderer;
import net.lanvirel.client.renderer.BeetleBulwarkRenderer;
import net.lanvirel.client.renderer.BeetleTickMiteRenderer;
import net.lanvirel.client.renderer.BloodWormRenderer;
import net.lanvirel.client.renderer.ButterflyBewitcherGiantRenderer;
import net.lanvirel.client.renderer.ButterflyBewitcherRenderer;
import net.lanvirel.client.renderer.CaveWebRenderer;
import net.lanvirel.client.renderer.CentipedeEvictorLarvaeRenderer;
import net.lanvirel.client.renderer.CentipedeEvictorRenderer;
import net.lanvirel.client.renderer.CentipedeStalkerRenderer;
import net.lanvirel.client.renderer.CrabConstrictorRenderer;
import net.lanvirel.client.renderer.CrabLarvaeRenderer;
import net.lanvirel.client.renderer.DiabolosDecimatorCloneRenderer;
import net.lanvirel.client.renderer.DiabolosDecimatorRenderer;
import net.lanvirel.client.renderer.DiabolosShadowCloneRenderer;
import net.lanvirel.client.renderer.DraconicCloneRenderer;
import net.lanvirel.client.renderer.DraconicFlyStalkRenderer;
import net.lanvirel.client.renderer.DragonflyDreadnoughtRenderer;
import net.lanvirel.client.renderer.DwellerSleepSpawnerRenderer;
import net.lanvirel.client.renderer.EnormousSpiderHallucinationRenderer;
import net.lanvirel.client.renderer.EntropyConduitRenderer;
import net.lanvirel.client.renderer.FlyFestererRenderer;
import net.lanvirel.client.renderer.FlytrapRenderer;
import net.lanvirel.client.renderer.GiantEnemySpiderRenderer;
import net.lanvirel.client.renderer.GiantWebRenderer;
import net.lanvirel.client.renderer.HornetHarbingerGiantRenderer;
import net.lanvirel.client.renderer.HornetHarbingerRenderer;
import net.lanvirel.client.renderer.HornetProjectileRenderer;
import net.lanvirel.client.renderer.InvisibleStalkerRenderer;
import net.lanvirel.client.renderer.LocustLandscourgeRenderer;
import net.lanvirel.client.renderer.LongLegsFlyRenderer;
import net.lanvirel.client.renderer.LongLegsRenderer;
import net.lanvirel.client.renderer.LongLegsTinyRenderer;
import net.lanvirel.client.renderer.MaggotLarvaeRenderer;
import net.lanvirel.client.renderer.MantisMutilatorRenderer;
import net.lanvirel.client.renderer.MillipedeMarauderRenderer;
import net.lanvirel.client.renderer.MosquitoMorbidityRenderer;
import net.lanvirel.client.renderer.MothMoontrackerRenderer;
import net.lanvirel.client.renderer.MothShadowCloneRenderer;
import net.lanvirel.client.renderer.NemesisProjectileRenderer;
import net.lanvirel.client.renderer.PureStalkingRenderer;
import net.lanvirel.client.renderer.RoachRiverspawnRenderer;
import net.lanvirel.client.renderer.RushScareRenderer;
import net.lanvirel.client.renderer.ScarabSummonRenderer;
import net.lanvirel.client.renderer.ScorpioidBloodlusterRenderer;
import net.lanvirel.client.renderer.ScorpioidChaserHallucinationRenderer;
import net.lanvirel.client.renderer.ScorpioidCloneRenderer;
import net.lanvirel.client.renderer.ScorpioidInitialRenderer;
import net.lanvirel.client.renderer.ScorpioidShadowCloneRenderer;
import net.lanvirel.client.renderer.ScorpionImpalerRenderer;
import net.lanvirel.client.renderer.ScorpionStrikerRenderer;
import net.lanvirel.client.renderer.SegmentedBodyRenderer;
import net.lanvirel.client.renderer.SilverfishSpectreRenderer;
import net.lanvirel.client.renderer.SkyStalkerRenderer;
import net.lanvirel.client.renderer.SlowLookTestRenderer;
import net.lanvirel.client.renderer.SmallTormentSphereRenderer;
import net.lanvirel.client.renderer.SmallWebRenderer;
import net.lanvirel.client.renderer.SolifugeSkulkerRenderer;
import net.lanvirel.client.renderer.SpiderAmbusherRenderer;
import net.lanvirel.client.renderer.SpiderBroodRenderer;
import net.lanvirel.client.renderer.SpiderChaserHallucination2Renderer;
import net.lanvirel.client.renderer.SpiderChaserHallucination3Renderer;
import net.lanvirel.client.renderer.SpiderChaserHallucinationRenderer;
import net.lanvirel.client.renderer.SpiderColossusRenderer;
import net.lanvirel.client.renderer.SpiderFlatRenderer;
import net.lanvirel.client.renderer.SpiderFunnelRenderer;
import net.lanvirel.client.renderer.SpiderGoliathRenderer;
import net.lanvirel.client.renderer.SpiderInfestorRenderer;
import net.lanvirel.client.renderer.SpiderJumpRenderer;
import net.lanvirel.client.renderer.SpiderLarvaeRenderer;
import net.lanvirel.client.renderer.SpiderLarvaeTinyRenderer;
import net.lanvirel.client.renderer.SpiderLungerRenderer;
import net.lanvirel.client.renderer.SpiderLurkerRenderer;
import net.lanvirel.client.renderer.SpiderMatriarchLarvaeRenderer;
import net.lanvirel.client.renderer.SpiderMatriarchRenderer;
import net.lanvirel.client.renderer.SpiderMothDwellerRenderer;
import net.lanvirel.client.renderer.SpiderMothLarvaeRenderer;
import net.lanvirel.client.renderer.SpiderMothRenderer;
import net.lanvirel.client.renderer.SpiderMothSummonLarvaeRenderer;
import net.lanvirel.client.renderer.SpiderMothSummonRenderer;
import net.lanvirel.client.renderer.SpiderObstructerRenderer;
import net.lanvirel.client.renderer.SpiderProwlerRenderer;
import net.lanvirel.client.renderer.SpiderReaperRenderer;
import net.lanvirel.client.renderer.SpiderRecluseDisplayRenderer;
import net.lanvirel.client.renderer.SpiderRecluseRenderer;
import net.lanvirel.client.renderer.SpiderSinkerRenderer;
import net.lanvirel.client.renderer.SpiderSnatcherRenderer;
import net.lanvirel.client.renderer.StickBugRenderer;
import net.lanvirel.client.renderer.SummonSunBlastRenderer;
import net.lanvirel.client.renderer.SwarmSummonRenderer;
import net.lanvirel.client.renderer.TORMENTORRenderer;
import net.lanvirel.client.renderer.TamedTarantulaRenderer;
import net.lanvirel.client.renderer.TermiteTunnelerAlateRenderer;
import net.lanvirel.client.renderer.TermiteTunnelerKingRenderer;
import net.lanvirel.client.renderer.TermiteTunnelerQueenRenderer;
import net.lanvirel.client.renderer.TermiteTunnelerSoldierRenderer;
import net.lanvirel.client.renderer.TermiteTunnelerWorkerRenderer;
import net.lanvirel.client.renderer.TinyCentipedeBreacherRenderer;
import net.lanvirel.client.renderer.TormentorCaterpillarRenderer;
import net.lanvirel.client.renderer.TormentorFlashAnimRenderer;
import net.lanvirel.client.renderer.TormentorInitialRenderer;
import net.lanvirel.client.renderer.TormentorLarvaeRenderer;
import net.lanvirel.client.renderer.TormentorLaserRenderer;
import net.lanvirel.client.renderer.TormentorMothSummonRenderer;
import net.lanvirel.client.renderer.TormentorScorpioidSummonRenderer;
import net.lanvirel.client.renderer.TormentorShieldRenderer;
import net.lanvirel.client.renderer.TormentorSphereRenderer;
import net.lanvirel.client.renderer.TormentorSummonRenderer;
import net.lanvirel.client.renderer.TormentorT2Renderer;
import net.lanvirel.client.renderer.TormentorT3Renderer;
import net.lanvirel.client.renderer.TormentorT4Renderer;
import net.lanvirel.client.renderer.TormentorT5Renderer;
import net.lanvirel.client.renderer.TormentorTestRenderer;
import net.lanvirel.client.renderer.TormentorVoidlasherSummonRenderer;
import net.lanvirel.client.renderer.VenusFlytrapRenderer;
import net.lanvirel.client.renderer.VoidlasherShadowCloneRenderer;
import net.lanvirel.client.renderer.WaspNemesisRenderer;
import net.lanvirel.client.renderer.WebFunnelRenderer;
import net.lanvirel.entity.UltimateBonusHitbox;
import net.lanvirel.init.LanvirelModEntities;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.minecraft.client.renderer.entity.ThrownItemRenderer;

/**
 * This is a client-only entrypoint. It references classes under net.minecraft.client and the mod's
 * renderer package, which a dedicated server does not have. It must therefore be listed only as a
 * client entrypoint and never loaded from common or server code. The class is final, has no
 * fields, and does all of its work in the single override below.
 */
public final class UltimateFabricClient implements ClientModInitializer {
	/**
	 * Fabric calls this once at client start-up. The registry is read when entity renderers are
	 * built, so every mapping added here is in place before any entity can be drawn. Adding a new
	 * entity type means adding one more register line in this method.
	 */
	@Override
	public void onInitializeClient() {
		// The pairing is made by the EntityType value, not by name, so DRACONIC_VOIDLASHER is
		// drawn by SpiderMothDwellerRenderer. Because of the register generic signature, the
		// renderer's entity parameter must be the type's entity class or a supertype of it. A
		// mismatched pairing therefore fails at compile time, not at run time.
		EntityRendererRegistry.register(LanvirelModEntities.DRACONIC_VOIDLASHER, SpiderMothDwellerRenderer::new);
		// A constructor reference such as SpiderMothLarvaeRenderer::new becomes an
		// EntityRendererProvider. Each renderer class therefore needs a constructor that takes an
		// EntityRendererProvider.Context. The game calls that constructor with a new context each
		// time it rebuilds renderers, for example after a resource reload. Renderers should not
		// keep state that has to survive such a rebuild.
		EntityRendererRegistry.register(LanvirelModEntities.SPIDER_MOTH_LARVAE, SpiderMothLarvaeRenderer::new);
		EntityRendererRegistry.register(LanvirelModEntities.MOTH_SHADOW_CLONE, MothShadowCloneRenderer::new);
		// SPIDER_LARVAE and SPIDER_LARVAE_TINY are separate types, so each needs its own line.
		// Registering only one of them leaves the other with no renderer mapped to it.
		EntityRendererRegistry.register(LanvirelModEntities.SPIDER_LARVAE, SpiderLarvaeRenderer::new);
		EntityRendererRegistry.register(LanvirelModEntities.SPIDER_LARVAE_TINY, SpiderLarvaeTinyRenderer::new);
		EntityRendererRegistry.register(LanvirelModEntities.LONG_LEGS, LongLegsRenderer::new);
		EntityRendererRegistry.register(LanvirelModEntities.LONG_LEGS_TINY, LongLegsTinyRenderer::new);
		// Each line reads a static field of LanvirelModEntities at the moment this method runs.
		// That field must already hold its EntityType by then, because this method only reads the
		// types and never creates them.
		EntityRendererRegistry.register(LanvirelModEntities.DWELLER_SLEEP_SPAWNER, DwellerSleepSpawnerRenderer::new);
		EntityRendererRegistry.register(LanvirelModEntities.CENTIPEDE_STALKER, CentipedeStalkerRenderer::new);
		EntityRendererRegistry.register(LanvirelModEntities.BLOOD_WORM, BloodWormRenderer::new);
		EntityRendererRegistry.register(LanvirelModEntities.BEETLE_TICK_MITE, BeetleTickMiteRenderer::new);
		// Every mapping is independent of the others. Removing this line affects only how
		// PURE_STALKING is drawn, and the lines before and after it need no change.
		EntityRendererRegistry.register(LanvirelModEntities.PURE_STALKING, PureStalkingRenderer::new);
		EntityRendererRegistry.register(LanvirelModEntities.RUSH_SCARE, RushScareRenderer::new);
		EntityRendererRegistry.register(LanvirelModEntities.SPIDER_BROOD, SpiderBroodRenderer::new);
		// This line uses the vanilla ThrownItemRenderer rather than one of the mod's renderers.
		// Its generic bound requires the entity class to implement ItemSupplier. It draws the item
		// stack that the entity supplies as a flat sprite turned toward the camera, so changing
		// that item changes the projectile's look without touching this line.
		EntityRendererRegistry.register(LanvirelModEntities.SPIDER_BROOD_PROJECTILE, ThrownItemRenderer::new);
		EntityRendererRegistry.register(LanvirelModEntities.SKY_STALKER, SkyStalkerRenderer::new);
		EntityRendererRegistry.register(LanvirelModEntities.SPIDER_FLAT, SpiderFlatRenderer::new);
		EntityRendererRegistry.register(LanvirelModEntities.CENTIPEDE_EVICTOR, CentipedeEvictorRenderer::new);
		// The larvae have their own type here, separate from CENTIPEDE_EVICTOR. Renaming or
		// removing the field in LanvirelModEntities stops this class from compiling until this
		// reference is updated.
		EntityRendererRegistry.register(LanvirelModEntities.CENTIPEDE_EVICTOR_LARVAE, CentipedeEvictorLarvaeRenderer::new);
		EntityRendererRegistry.register(LanvirelModEntities.TINY_CENTIPEDE_BREACHER, TinyCentipedeBreacherRenderer::new);
		EntityRendererRegistry.register(LanvirelModEntities.SPIDER_LURKER, SpiderLurkerRenderer::new);
		EntityRendererRegistry.register(LanvirelModEntities.INVISIBLE_STALKER, InvisibleStalkerRenderer::new);
		EntityRendererRegistry.register(LanvirelModEntities.SPIDER_FUNNEL, SpiderFunnelRenderer::new);
		EntityRendererRegistry.register(LanvirelModEntities.WEB_FUNNEL, WebFunnelRenderer::new);
		EntityRendererRegistry.register(LanvirelModEntities.SPIDER_GOLIATH, SpiderGoliathRenderer::new);
		EntityRendererRegistry.register(LanvirelModEntities.SILVERFISH_SPECTRE, SilverfishSpectreRenderer::new);
		// The renderer is chosen only by entity type. A tamed entity gets its own renderer because
		// it is a type of its own, not because of anything checked in this method.
		EntityRendererRegistry.register(LanvirelModEntities.TAMED_TARANTULA, TamedTarantulaRenderer::new);
		EntityRendererRegistry.register(LanvirelModEntities.HORNET_HARBINGER, HornetHarbingerRenderer::new);
		// The giant variant is a distinct type with its own renderer class. Any size difference
		// from HORNET_HARBINGER comes from that type and renderer, not from a parameter passed
		// here.
		EntityRendererRegistry.register(LanvirelModEntities.HORNET_HARBINGER_GIANT, HornetHarbingerGiantRenderer::new);
		EntityRendererRegistry.register(LanvirelModEntities.MOSQUITO_MORBIDITY, MosquitoMorbidityRenderer::new);
		EntityRendererRegistry.register(LanvirelModEntities.SPIDER_MOTH_SUMMON, SpiderMothSummonRenderer::new);
		EntityRendererRegistry.register(LanvirelModEntities.LONG_LEGS_FLY, LongLegsFlyRenderer::new);
		EntityRendererRegistry.register(LanvirelModEntities.SCORPIOID_BLOODLUSTER, ScorpioidBloodlusterRenderer::new);
		EntityRendererRegistry.register(LanvirelModEntities.SCORPIOID_CLONE, ScorpioidCloneRenderer::new);
		EntityRendererRegistry.register(LanvirelModEntities.SCORPIOID_INITIAL, ScorpioidInitialRenderer::new);
		EntityRendererRegistry.register(LanvirelModEntities.SPIDER_MOTH_SUMMON_LARVAE, SpiderMothSummonLarvaeRenderer::new);
		EntityRendererRegistry.register(LanvirelModEntities.SCORPIOID_CHASER_HALLUCINATION, ScorpioidChaserHallucinationRenderer::new);
		// The base ANT_ARSONIST type has its own renderer. It is kept apart from the worker,
		// soldier, alate queen and drone types registered further down, so changing this line does
		// not affect them.
		EntityRendererRegistry.register(LanvirelModEntities.ANT_ARSONIST, AntArsonistRenderer::new);
		EntityRendererRegistry.register(LanvirelModEntities.LOCUST_LANDSCOURGE, LocustLandscourgeRenderer::new);
		EntityRendererRegistry.register(LanvirelModEntities.SPIDER_PROWLER, SpiderProwlerRenderer::new);
		EntityRendererRegistry.register(LanvirelModEntities.GIANT_WEB, GiantWebRenderer::new);
		EntityRendererRegistry.register(LanvirelModEntities.SPIDER_JUMP, SpiderJumpRenderer::new);
		EntityRendererRegistry.register(LanvirelModEntities.FLY_FESTERER, FlyFestererRenderer::new);
		EntityRendererRegistry.register(LanvirelModEntities.SPIDER_MOTH, SpiderMothRenderer::new);
		EntityRendererRegistry.register(LanvirelModEntities.SCORPIOID_SHADOW_CLONE, ScorpioidShadowCloneRenderer::new);
		EntityRendererRegistry.register(LanvirelModEntities.BUTTERFLY_BEWITCHER_GIANT, ButterflyBewitcherGiantRenderer::new);
		EntityRendererRegistry.register(LanvirelModEntities.MILLIPEDE_MARAUDER, MillipedeMarauderRenderer::new);
		EntityRendererRegistry.register(LanvirelModEntities.MAGGOT_LARVAE, MaggotLarvaeRenderer::new);
		EntityRendererRegistry.register(LanvirelModEntities.ROACH_RIVERSPAWN, RoachRiverspawnRenderer::new);
		// The clone, shadow clone and time clone types throughout this method each name their own
		// renderer class. None of them reuses the renderer of the creature it is named after.
		EntityRendererRegistry.register(LanvirelModEntities.DRACONIC_CLONE, DraconicCloneRenderer::new);
		EntityRendererRegistry.register(LanvirelModEntities.BUTTERFLY_BEWITCHER, ButterflyBewitcherRenderer::new);
		EntityRendererRegistry.register(LanvirelModEntities.DRAGONFLY_DREADNOUGHT, DragonflyDreadnoughtRenderer::new);
		EntityRendererRegistry.register(LanvirelModEntities.VOIDLASHER_SHADOW_CLONE, VoidlasherShadowCloneRenderer::new);
		EntityRendererRegistry.register(LanvirelModEntities.SPIDER_SNATCHER, SpiderSnatcherRenderer::new);
		EntityRendererRegistry.register(LanvirelModEntities.CRAB_CONSTRICTOR, CrabConstrictorRenderer::new);
		EntityRendererRegistry.register(LanvirelModEntities.MOTH_MOONTRACKER, MothMoontrackerRenderer::new);
		EntityRendererRegistry.register(LanvirelModEntities.SCORPION_STRIKER, ScorpionStrikerRenderer::new);
		EntityRendererRegistry.register(LanvirelModEntities.SMALL_WEB, SmallWebRenderer::new);
		EntityRendererRegistry.register(LanvirelModEntities.SOLIFUGE_SKULKER, SolifugeSkulkerRenderer::new);
		EntityRendererRegistry.register(LanvirelModEntities.ENORMOUS_SPIDER_HALLUCINATION, EnormousSpiderHallucinationRenderer::new);
		EntityRendererRegistry.register(LanvirelModEntities.CRAB_LARVAE, CrabLarvaeRenderer::new);
		EntityRendererRegistry.register(LanvirelModEntities.DRACONIC_FLY_STALK, DraconicFlyStalkRenderer::new);
		EntityRendererRegistry.register(LanvirelModEntities.BEETLE_BULWARK, BeetleBulwarkRenderer::new);
		EntityRendererRegistry.register(LanvirelModEntities.SCARAB_SUMMON, ScarabSummonRenderer::new);
		EntityRendererRegistry.register(LanvirelModEntities.SPIDER_REAPER, SpiderReaperRenderer::new);
		// The ant castes are four separate types registered next to each other. The grouping only
		// helps reading, because the lookup goes by type and the order of registration has no
		// effect.
		EntityRendererRegistry.register(LanvirelModEntities.ANT_ARSONIST_WORKER, AntArsonistWorkerRenderer::new);
		EntityRendererRegistry.register(LanvirelModEntities.ANT_ARSONIST_SOLDIER, AntArsonistSoldierRenderer::new);
		EntityRendererRegistry.register(LanvirelModEntities.ANT_ARSONIST_ALATE_QUEEN, AntArsonistAlateQueenRenderer::new);
		EntityRendererRegistry.register(LanvirelModEntities.ANT_ARSONIST_DRONE, AntArsonistDroneRenderer::new);
		// The termite castes follow the same rule: one type, one factory. Each ::new reference
		// builds its own renderer object when called, so no two castes share a renderer instance,
		// even where their classes look alike.
		EntityRendererRegistry.register(LanvirelModEntities.TERMITE_TUNNELER_WORKER, TermiteTunnelerWorkerRenderer::new);
		EntityRendererRegistry.register(LanvirelModEntities.TERMITE_TUNNELER_SOLDIER, TermiteTunnelerSoldierRenderer::new);
		EntityRendererRegistry.register(LanvirelModEntities.TERMITE_TUNNELER_ALATE, TermiteTunnelerAlateRenderer::new);
		EntityRendererRegistry.register(LanvirelModEntities.TERMITE_TUNNELER_KING, TermiteTunnelerKingRenderer::new);
		EntityRendererRegistry.register(LanvirelModEntities.TERMITE_TUNNELER_QUEEN, TermiteTunnelerQueenRenderer::new);
		// The renderer class is spelled TORMENTORRenderer, unlike the camel-case names of the
		// other classes. The constructor reference must match that spelling exactly.
		EntityRendererRegistry.register(LanvirelModEntities.TORMENTOR, TORMENTORRenderer::new);
		EntityRendererRegistry.register(LanvirelModEntities.MANTIS_MUTILATOR, MantisMutilatorRenderer::new);
		// TORMENTOR_INITIAL is registered as a type of its own, separate from TORMENTOR above.
		// Each of the two types is therefore drawn only by the renderer named on its own line.
		EntityRendererRegistry.register(LanvirelModEntities.TORMENTOR_INITIAL, TormentorInitialRenderer::new);
		// The moth, scorpioid and voidlasher summon types differ only by the word in their names.
		// Each still has its own type and its own renderer, so all three lines are needed.
		EntityRendererRegistry.register(LanvirelModEntities.TORMENTOR_MOTH_SUMMON, TormentorMothSummonRenderer::new);
		EntityRendererRegistry.register(LanvirelModEntities.TORMENTOR_SCORPIOID_SUMMON, TormentorScorpioidSummonRenderer::new);
		EntityRendererRegistry.register(LanvirelModEntities.TORMENTOR_VOIDLASHER_SUMMON, TormentorVoidlasherSummonRenderer::new);
		EntityRendererRegistry.register(LanvirelModEntities.TORMENTOR_SUMMON, TormentorSummonRenderer::new);
		// TORMENTOR_SPHERE and SMALL_TORMENT_SPHERE, a few lines below, are distinct types with
		// distinct renderers. Whatever separates them in size or look lies in those renderer
		// classes, not in this mapping.
		EntityRendererRegistry.register(LanvirelModEntities.TORMENTOR_SPHERE, TormentorSphereRenderer::new);
		EntityRendererRegistry.register(LanvirelModEntities.TORMENTOR_CATERPILLAR, TormentorCaterpillarRenderer::new);
		EntityRendererRegistry.register(LanvirelModEntities.TORMENTOR_LARVAE, TormentorLarvaeRenderer::new);
		EntityRendererRegistry.register(LanvirelModEntities.SMALL_TORMENT_SPHERE, SmallTormentSphereRenderer::new);
		EntityRendererRegistry.register(LanvirelModEntities.SPIDER_INFESTOR, SpiderInfestorRenderer::new);
		EntityRendererRegistry.register(LanvirelModEntities.SUMMON_SUN_BLAST, SummonSunBlastRenderer::new);
		EntityRendererRegistry.register(LanvirelModEntities.WASP_NEMESIS, WaspNemesisRenderer::new);
		// SEGMENTED_BODY gets its own renderer like every other type here. Any entity that can be
		// present on the client needs such a line, however it was spawned.
		EntityRendererRegistry.register(LanvirelModEntities.SEGMENTED_BODY, SegmentedBodyRenderer::new);
		EntityRendererRegistry.register(LanvirelModEntities.ARTHROPLEURA_ABOMINATION, ArthropleuraAbominationRenderer::new);
		EntityRendererRegistry.register(LanvirelModEntities.VENUS_FLYTRAP, VenusFlytrapRenderer::new);
		EntityRendererRegistry.register(LanvirelModEntities.FLYTRAP, FlytrapRenderer::new);
		EntityRendererRegistry.register(LanvirelModEntities.SPIDER_AMBUSHER, SpiderAmbusherRenderer::new);
		// Nothing in this method depends on build mode or configuration. SLOW_LOOK_TEST and
		// TORMENTOR_TEST, further down, are registered in every client run, exactly like the other
		// types.
		EntityRendererRegistry.register(LanvirelModEntities.SLOW_LOOK_TEST, SlowLookTestRenderer::new);
		// A laser gets a renderer factory the same way a creature does. The registry makes no
		// distinction between creatures, projectiles, effects or web types.
		EntityRendererRegistry.register(LanvirelModEntities.TORMENTOR_LASER, TormentorLaserRenderer::new);
		EntityRendererRegistry.register(LanvirelModEntities.GIANT_ENEMY_SPIDER, GiantEnemySpiderRenderer::new);
		EntityRendererRegistry.register(LanvirelModEntities.SPIDER_RECLUSE, SpiderRecluseRenderer::new);
		EntityRendererRegistry.register(LanvirelModEntities.TORMENTOR_FLASH_ANIM, TormentorFlashAnimRenderer::new);
		// The three chaser hallucination types are not registered next to each other; the third
		// comes several lines later. That spacing is harmless because each register call is keyed
		// by its own type.
		EntityRendererRegistry.register(LanvirelModEntities.SPIDER_CHASER_HALLUCINATION, SpiderChaserHallucinationRenderer::new);
		EntityRendererRegistry.register(LanvirelModEntities.SPIDER_CHASER_HALLUCINATION_2, SpiderChaserHallucination2Renderer::new);
		EntityRendererRegistry.register(LanvirelModEntities.CAVE_WEB, CaveWebRenderer::new);
		EntityRendererRegistry.register(LanvirelModEntities.SPIDER_OBSTRUCTER, SpiderObstructerRenderer::new);
		// HORNET_PROJECTILE and NEMESIS_PROJECTILE use renderers of their own. They are not drawn
		// with ThrownItemRenderer, so they do not need to implement ItemSupplier the way
		// SPIDER_BROOD_PROJECTILE does.
		EntityRendererRegistry.register(LanvirelModEntities.HORNET_PROJECTILE, HornetProjectileRenderer::new);
		EntityRendererRegistry.register(LanvirelModEntities.TORMENTOR_TEST, TormentorTestRenderer::new);
		EntityRendererRegistry.register(LanvirelModEntities.SPIDER_CHASER_HALLUCINATION_3, SpiderChaserHallucination3Renderer::new);
		EntityRendererRegistry.register(LanvirelModEntities.SPIDER_LUNGER, SpiderLungerRenderer::new);
		EntityRendererRegistry.register(LanvirelModEntities.STICK_BUG, StickBugRenderer::new);
		// The numbered types TORMENTOR_T_2 to TORMENTOR_T_5 are registered in order, each with its
		// own renderer. No TORMENTOR_T_1 field is registered in this method.
		EntityRendererRegistry.register(LanvirelModEntities.TORMENTOR_T_2, TormentorT2Renderer::new);
		EntityRendererRegistry.register(LanvirelModEntities.TORMENTOR_T_3, TormentorT3Renderer::new);
		EntityRendererRegistry.register(LanvirelModEntities.TORMENTOR_T_4, TormentorT4Renderer::new);
		EntityRendererRegistry.register(LanvirelModEntities.TORMENTOR_T_5, TormentorT5Renderer::new);
		// The shield is a separate entity type with its own renderer. It is drawn on its own and
		// is not part of the renderer of any other type listed here.
		EntityRendererRegistry.register(LanvirelModEntities.TORMENTOR_SHIELD, TormentorShieldRenderer::new);
		EntityRendererRegistry.register(LanvirelModEntities.SPIDER_MATRIARCH, SpiderMatriarchRenderer::new);
		EntityRendererRegistry.register(LanvirelModEntities.SPIDER_MATRIARCH_LARVAE, SpiderMatriarchLarvaeRenderer::new);
		EntityRendererRegistry.register(LanvirelModEntities.ARACHNOID_TRISECTOR, ArachnoidTrisectorRenderer::new);
		EntityRendererRegistry.register(LanvirelModEntities.DIABOLOS_DECIMATOR, DiabolosDecimatorRenderer::new);
		// SPIDER_RECLUSE_DISPLAY has a renderer separate from the one for SPIDER_RECLUSE. The two
		// can therefore change their look independently of each other.
		EntityRendererRegistry.register(LanvirelModEntities.SPIDER_RECLUSE_DISPLAY, SpiderRecluseDisplayRenderer::new);
		EntityRendererRegistry.register(LanvirelModEntities.ARACHNOID_TIME_CLONE, ArachnoidTimeCloneRenderer::new);
		EntityRendererRegistry.register(LanvirelModEntities.ARACHNOID_SHADOW_CLONE, ArachnoidShadowCloneRenderer::new);
		EntityRendererRegistry.register(LanvirelModEntities.NEMESIS_PROJECTILE, NemesisProjectileRenderer::new);
		EntityRendererRegistry.register(LanvirelModEntities.SPIDER_SINKER, SpiderSinkerRenderer::new);
		// DIABOLOS_DECIMATOR_CLONE and DIABOLOS_SHADOW_CLONE are two separate types, each with its
		// own renderer, registered a couple of lines apart.
		EntityRendererRegistry.register(LanvirelModEntities.DIABOLOS_DECIMATOR_CLONE, DiabolosDecimatorCloneRenderer::new);
		EntityRendererRegistry.register(LanvirelModEntities.ENTROPY_CONDUIT, EntropyConduitRenderer::new);
		EntityRendererRegistry.register(LanvirelModEntities.DIABOLOS_SHADOW_CLONE, DiabolosShadowCloneRenderer::new);
		// Large and small creatures alike go through the same single register call. Scale, model
		// and texture all come from the renderer class named on each line.
		EntityRendererRegistry.register(LanvirelModEntities.SPIDER_COLOSSUS, SpiderColossusRenderer::new);
		EntityRendererRegistry.register(LanvirelModEntities.SWARM_SUMMON, SwarmSummonRenderer::new);
		// This is the last type taken from LanvirelModEntities. A new type from that class can be
		// added anywhere in this method, since order has no effect, but each type should appear
		// only once.
		EntityRendererRegistry.register(LanvirelModEntities.SCORPION_IMPALER, ScorpionImpalerRenderer::new);
		// This type comes from UltimateBonusHitbox.TYPE, not from LanvirelModEntities, so changes to
		// the LanvirelModEntities list do not cover it. UltimateBonusHitboxRenderer has no import,
		// so it is resolved in net.lanvirel.client, this class's own package.
		EntityRendererRegistry.register(UltimateBonusHitbox.TYPE, UltimateBonusHitboxRenderer::new);
	}
}
