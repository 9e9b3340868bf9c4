/*
 * Gives the client a renderer for each entity type the mod defines. Forge finds the class through
 * its annotation and posts EntityRenderersEvent.RegisterRenderers to the mod bus. The single
 * handler then reads each type from LanvirelModEntities and hands the event a matching renderer
 * factory. Most types get their own class from net.lanvirel.client.renderer, while 25 are drawn by
 * vanilla ThrownItemRenderer as the item their entity supplies. The class keeps no state: the
 * event holds the pairs, and the game builds renderer objects from them.
 */
package net.lanvirel.init;

import net.lanvirel.client.renderer.AiControllerRenderer;
import net.lanvirel.client.renderer.AiToRideRenderer;
import net.lanvirel.client.renderer.AntArsonistAlateQueenRenderer;
import net.lanvirel.client.renderer.AntArsonistDroneRenderer;
import net.lanvirel.client.renderer.AntArsonistRenderer;
import net.lanvirel.client.renderer.AntArsonistSoldierRenderer;
import net.lanvirel.client.renderer.AntArsonistWorkerRenderer;
import net.lanvirel.client.renderer.AnyDimensionSpawnerRenderer;
import net.lanvirel.client.renderer.ArthropleuraAbominationRenderer;
import net.lanvirel.client.renderer.AscendSphereAnimRenderer;
import net.lanvirel.client.renderer.BeetleBulwarkRenderer;
import net.lanvirel.client.renderer.BeetleTickMiteRenderer;
import net.lanvirel.client.renderer.BloodWormRenderer;
import net.lanvirel.client.renderer.ButterflyBewitcherGiantRenderer;
import net.lanvirel.client.renderer.ButterflyBewitcherRenderer;
import net.lanvirel.client.renderer.CaveWebRenderer;
import net.lanvirel.client.renderer.CentipedeEvictorLarvaeRenderer;
import net.lanvirel.client.renderer.CentipedeEvictorRenderer;
import net.lanvirel.client.renderer.CentipedeStalkerRenderer;
import net.lanvirel.client.renderer.ChronoShotRenderer;
import net.lanvirel.client.renderer.CrabConstrictorRenderer;
import net.lanvirel.client.renderer.CrabLarvaeRenderer;
import net.lanvirel.client.renderer.CrawlingRandomRenderer;
import net.lanvirel.client.renderer.DraconicCloneRenderer;
import net.lanvirel.client.renderer.DraconicFlyStalkRenderer;
import net.lanvirel.client.renderer.DragonflyDreadnoughtRenderer;
import net.lanvirel.client.renderer.DungeonTriggerRenderer;
import net.lanvirel.client.renderer.DwellerSleepSpawnerRenderer;
import net.lanvirel.client.renderer.EnormousSpiderHallucinationRenderer;
import net.lanvirel.client.renderer.FlyFestererRenderer;
import net.lanvirel.client.renderer.FlytrapRenderer;
import net.lanvirel.client.renderer.GenesisShotRenderer;
import net.lanvirel.client.renderer.GiantEnemySpiderRenderer;
import net.lanvirel.client.renderer.GiantWebRenderer;
import net.lanvirel.client.renderer.HitboxExpanderRenderer;
import net.lanvirel.client.renderer.HornetHarbingerGiantRenderer;
import net.lanvirel.client.renderer.HornetHarbingerRenderer;
import net.lanvirel.client.renderer.HornetProjectileRenderer;
import net.lanvirel.client.renderer.InsaneModeSpawnsRenderer;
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
import net.lanvirel.client.renderer.PureStalkingRenderer;
import net.lanvirel.client.renderer.RandomLanviRelRenderer;
import net.lanvirel.client.renderer.RandomTermiteRenderer;
import net.lanvirel.client.renderer.RepellantRenderer;
import net.lanvirel.client.renderer.RoachRiverspawnRenderer;
import net.lanvirel.client.renderer.RushScareRenderer;
import net.lanvirel.client.renderer.ScarabSummonRenderer;
import net.lanvirel.client.renderer.ScorpioidBloodlusterRenderer;
import net.lanvirel.client.renderer.ScorpioidChaserHallucinationRenderer;
import net.lanvirel.client.renderer.ScorpioidCloneRenderer;
import net.lanvirel.client.renderer.ScorpioidInitialRenderer;
import net.lanvirel.client.renderer.ScorpioidShadowCloneRenderer;
import net.lanvirel.client.renderer.ScorpionLarvaeRenderer;
import net.lanvirel.client.renderer.ScorpionStrikerRenderer;
import net.lanvirel.client.renderer.SegmentedBodyRenderer;
import net.lanvirel.client.renderer.SilverfishSpectreRenderer;
import net.lanvirel.client.renderer.SkyStalkerRenderer;
import net.lanvirel.client.renderer.SlowLookTestRenderer;
import net.lanvirel.client.renderer.SmallTormentSphereRenderer;
import net.lanvirel.client.renderer.SmallWebRenderer;
import net.lanvirel.client.renderer.SolifugeSkulkerRenderer;
import net.lanvirel.client.renderer.SphereAnimRenderer;
import net.lanvirel.client.renderer.SpiderAmbusherRenderer;
import net.lanvirel.client.renderer.SpiderBroodRenderer;
import net.lanvirel.client.renderer.SpiderChaserHallucination2Renderer;
import net.lanvirel.client.renderer.SpiderChaserHallucination3Renderer;
import net.lanvirel.client.renderer.SpiderChaserHallucinationRenderer;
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
import net.lanvirel.client.renderer.SpiderRecluseRenderer;
import net.lanvirel.client.renderer.SpiderSnatcherRenderer;
import net.lanvirel.client.renderer.StickBugRenderer;
import net.lanvirel.client.renderer.SummonSunBlastRenderer;
import net.lanvirel.client.renderer.TORMENTORRenderer;
import net.lanvirel.client.renderer.TamedTarantulaRenderer;
import net.lanvirel.client.renderer.TeleportGhostRenderer;
import net.lanvirel.client.renderer.TermiteTunnelerAlateRenderer;
import net.lanvirel.client.renderer.TermiteTunnelerKingRenderer;
import net.lanvirel.client.renderer.TermiteTunnelerQueenRenderer;
import net.lanvirel.client.renderer.TermiteTunnelerSoldierRenderer;
import net.lanvirel.client.renderer.TermiteTunnelerWorkerRenderer;
import net.lanvirel.client.renderer.TimeDistortionWaveRenderer;
import net.lanvirel.client.renderer.TinyCentipedeBreacherRenderer;
import net.lanvirel.client.renderer.TormentorCaterpillarRenderer;
import net.lanvirel.client.renderer.TormentorFlashAnimRenderer;
import net.lanvirel.client.renderer.TormentorHitboxRenderer;
import net.lanvirel.client.renderer.TormentorInitialRenderer;
import net.lanvirel.client.renderer.TormentorLarvaeRenderer;
import net.lanvirel.client.renderer.TormentorLaserRenderer;
import net.lanvirel.client.renderer.TormentorLowDisplayAnimRenderer;
import net.lanvirel.client.renderer.TormentorLowDisplayRenderer;
import net.lanvirel.client.renderer.TormentorMothSummonRenderer;
import net.lanvirel.client.renderer.TormentorScorpioidSummonRenderer;
import net.lanvirel.client.renderer.TormentorShieldRenderer;
import net.lanvirel.client.renderer.TormentorSphereRenderer;
import net.lanvirel.client.renderer.TormentorSummonRenderer;
import net.lanvirel.client.renderer.TormentorT2Renderer;
import net.lanvirel.client.renderer.TormentorT3Renderer;
import net.lanvirel.client.renderer.TormentorT4Renderer;
import net.lanvirel.client.renderer.TormentorT5Renderer;
import net.lanvirel.client.renderer.TormentorTendrilRenderer;
import net.lanvirel.client.renderer.TormentorTestRenderer;
import net.lanvirel.client.renderer.TormentorVoidlasherSummonRenderer;
import net.lanvirel.client.renderer.VenusFlytrapRenderer;
import net.lanvirel.client.renderer.VoidlasherShadowCloneRenderer;
import net.lanvirel.client.renderer.WarpStaffDirectionRenderer;
import net.lanvirel.client.renderer.WaspNemesisRenderer;
import net.lanvirel.client.renderer.WebFunnelRenderer;
import net.lanvirel.client.renderer.WebHarnessDownRenderer;
import net.lanvirel.client.renderer.WebHarnessRenderer;
import net.minecraft.client.renderer.entity.ThrownItemRenderer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class LanvirelModEntityRenderers {
	/**
	 * Forge calls this once while client resources are being set up, after entity types are
	 * registered. Because of that order, each LanvirelModEntities.X.get() below already returns a
	 * live EntityType here; calling get() any earlier would fail.
	 */
	@SubscribeEvent
	public static void registerEntityRenderers(EntityRenderersEvent.RegisterRenderers event) {
		// registerEntityRenderer takes the type and an EntityRendererProvider. A constructor
		// reference taking EntityRendererProvider.Context fits that provider, so no renderer is
		// built on this line, only the factory the game calls later. The renderer's generic entity
		// parameter must accept the class behind the type, or the line fails to compile.
		// DRACONIC_VOIDLASHER is drawn by SpiderMothDwellerRenderer; the pairing is fixed here
		// rather than by the names, so editing that class changes how this type looks.
		event.registerEntityRenderer(LanvirelModEntities.DRACONIC_VOIDLASHER.get(), SpiderMothDwellerRenderer::new);
		// Each of the 162 types registered in this method appears exactly once, and no call reads
		// anything another call produced. The lines can therefore be reordered or regrouped
		// freely; only the type-to-factory pairing on each line matters.
		event.registerEntityRenderer(LanvirelModEntities.SPIDER_MOTH_LARVAE.get(), SpiderMothLarvaeRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.TELEPORT_GHOST.get(), TeleportGhostRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.MOTH_SHADOW_CLONE.get(), MothShadowCloneRenderer::new);
		// The plain and tiny larvae are separate entity types with separate renderer classes. The
		// factories receive only the context, and nothing on these lines passes a size or texture.
		// Any difference in how the two look therefore lives in SpiderLarvaeRenderer and
		// SpiderLarvaeTinyRenderer or in the entities themselves.
		event.registerEntityRenderer(LanvirelModEntities.SPIDER_LARVAE.get(), SpiderLarvaeRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.SPIDER_LARVAE_TINY.get(), SpiderLarvaeTinyRenderer::new);
		// LONG_LEGS, LONG_LEGS_TINY and, further down, LONG_LEGS_FLY each have their own renderer
		// class. A change to one of the three classes reaches only its own type.
		event.registerEntityRenderer(LanvirelModEntities.LONG_LEGS.get(), LongLegsRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.LONG_LEGS_TINY.get(), LongLegsTinyRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.DWELLER_SLEEP_SPAWNER.get(), DwellerSleepSpawnerRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.CENTIPEDE_STALKER.get(), CentipedeStalkerRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.BLOOD_WORM.get(), BloodWormRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.BEETLE_TICK_MITE.get(), BeetleTickMiteRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.PURE_STALKING.get(), PureStalkingRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.RUSH_SCARE.get(), RushScareRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.SPIDER_BROOD.get(), SpiderBroodRenderer::new);
		// ThrownItemRenderer::new selects the constructor that takes only the context, which draws
		// the entity's item at scale 1 without full brightness. The renderer's generic bound
		// requires the entity to implement ItemSupplier, so SPIDER_BROOD_PROJECTILE's entity class
		// must provide getItem() or this line will not compile. To draw it larger or fully lit,
		// replace the reference with a lambda that calls the three-argument constructor.
		event.registerEntityRenderer(LanvirelModEntities.SPIDER_BROOD_PROJECTILE.get(), ThrownItemRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.SKY_STALKER.get(), SkyStalkerRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.SPIDER_FLAT.get(), SpiderFlatRenderer::new);
		// WEBBED_ARROW gets no renderer class of its own. What it shows is the stack returned by
		// its entity's getItem(), so its appearance is changed through that item and its model,
		// not here.
		event.registerEntityRenderer(LanvirelModEntities.WEBBED_ARROW.get(), ThrownItemRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.CENTIPEDE_EVICTOR.get(), CentipedeEvictorRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.CENTIPEDE_EVICTOR_LARVAE.get(), CentipedeEvictorLarvaeRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.TINY_CENTIPEDE_BREACHER.get(), TinyCentipedeBreacherRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.SPIDER_LURKER.get(), SpiderLurkerRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.INVISIBLE_STALKER.get(), InvisibleStalkerRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.SPIDER_FUNNEL.get(), SpiderFunnelRenderer::new);
		// ThrownItemRenderer skips drawing while an entity's tickCount is below 2 and its squared
		// distance to the camera entity is under 12.25, which is 3.5 blocks. An entity spawned
		// right at the viewer therefore first appears on its third tick (tickCount 2), while one 4
		// blocks away is drawn from tick 0. Every ThrownItemRenderer line in this method shares
		// that behaviour.
		event.registerEntityRenderer(LanvirelModEntities.WEB_HOOK.get(), ThrownItemRenderer::new);
		// Unlike WEB_HOOK and WEB_ROPE on either side, WEB_HARNESS has a dedicated renderer. For
		// this registration its entity does not need to implement ItemSupplier, and
		// WEB_HARNESS_DOWN further down is paired with a different class.
		event.registerEntityRenderer(LanvirelModEntities.WEB_HARNESS.get(), WebHarnessRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.WEB_ROPE.get(), ThrownItemRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.WEB_FUNNEL.get(), WebFunnelRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.SPIDER_GOLIATH.get(), SpiderGoliathRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.SILVERFISH_SPECTRE.get(), SilverfishSpectreRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.POWER_HOOK.get(), ThrownItemRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.TAMED_TARANTULA.get(), TamedTarantulaRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.HORNET_HARBINGER.get(), HornetHarbingerRenderer::new);
		// HORNET_HARBINGER_GIANT is a separate type with its own renderer class, not the base
		// harbinger renderer at a larger scale. Nothing here shares a renderer between the two, so
		// changes to one class leave the other type untouched.
		event.registerEntityRenderer(LanvirelModEntities.HORNET_HARBINGER_GIANT.get(), HornetHarbingerGiantRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.MOSQUITO_MORBIDITY.get(), MosquitoMorbidityRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.SPIDER_MOTH_SUMMON.get(), SpiderMothSummonRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.LONG_LEGS_FLY.get(), LongLegsFlyRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.SCORPIOID_BLOODLUSTER.get(), ScorpioidBloodlusterRenderer::new);
		// BLOODTHIRSTY_TENDRIL is drawn as an item, whereas TORMENTOR_TENDRIL further down uses
		// TormentorTendrilRenderer. They are separate types, so changing either line leaves the
		// other alone.
		event.registerEntityRenderer(LanvirelModEntities.BLOODTHIRSTY_TENDRIL.get(), ThrownItemRenderer::new);
		// SCORPIOID_CLONE, SCORPIOID_INITIAL, SCORPIOID_CHASER_HALLUCINATION,
		// SCORPIOID_SHADOW_CLONE and TORMENTOR_SCORPIOID_SUMMON are registered at different points
		// in this method, each with its own renderer class. Editing one of those classes affects
		// only the type it is paired with here.
		event.registerEntityRenderer(LanvirelModEntities.SCORPIOID_CLONE.get(), ScorpioidCloneRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.SCORPIOID_INITIAL.get(), ScorpioidInitialRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.SPIDER_MOTH_SUMMON_LARVAE.get(), SpiderMothSummonLarvaeRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.SCORPIOID_CHASER_HALLUCINATION.get(), ScorpioidChaserHallucinationRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.INVISIBLE_ARROW.get(), ThrownItemRenderer::new);
		// REPELLANT uses RepellantRenderer rather than the item renderer shared by the arrows
		// around it. Its entity therefore needs no ItemSupplier for this registration, and its
		// look is set in that class.
		event.registerEntityRenderer(LanvirelModEntities.REPELLANT.get(), RepellantRenderer::new);
		// AO_EFLAME and AO_EFLAME_2 share the ThrownItemRenderer class, but each type gets its own
		// factory call and so its own renderer object. Each shows whatever stack its own entity
		// returns, so the two can differ without any change here.
		event.registerEntityRenderer(LanvirelModEntities.AO_EFLAME.get(), ThrownItemRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.AO_EFLAME_2.get(), ThrownItemRenderer::new);
		// ANT_ARSONIST and, further down, its worker, soldier, alate queen and drone types are
		// five entity types paired with five distinct renderer classes. None of them is drawn by
		// another's renderer.
		event.registerEntityRenderer(LanvirelModEntities.ANT_ARSONIST.get(), AntArsonistRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.LOCUST_LANDSCOURGE.get(), LocustLandscourgeRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.WEB_HARNESS_DOWN.get(), WebHarnessDownRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.SPIDER_PROWLER.get(), SpiderProwlerRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.GIANT_WEB.get(), GiantWebRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.SPIDER_JUMP.get(), SpiderJumpRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.FLY_FESTERER.get(), FlyFestererRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.DISAPPEAR_INVISIBLE.get(), ThrownItemRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.SPIDER_MOTH.get(), SpiderMothRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.SCORPIOID_SHADOW_CLONE.get(), ScorpioidShadowCloneRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.BUTTERFLY_BEWITCHER_GIANT.get(), ButterflyBewitcherGiantRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.MILLIPEDE_MARAUDER.get(), MillipedeMarauderRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.MAGGOT_LARVAE.get(), MaggotLarvaeRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.ROACH_RIVERSPAWN.get(), RoachRiverspawnRenderer::new);
		// BLOOD_PROJECTILE, DRACON_FIRE, HOMING_VOIDSEEKER and VOID_SPEAR all use the item
		// renderer. Each one's image comes from its getItem() stack and is turned to face the
		// camera, like a vanilla snowball, instead of following the entity's own rotation.
		event.registerEntityRenderer(LanvirelModEntities.BLOOD_PROJECTILE.get(), ThrownItemRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.DRACON_FIRE.get(), ThrownItemRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.HOMING_VOIDSEEKER.get(), ThrownItemRenderer::new);
		// DRACONIC_CLONE has its own renderer class. It is a different type from
		// DRACONIC_VOIDLASHER, whose renderer is SpiderMothDwellerRenderer.
		event.registerEntityRenderer(LanvirelModEntities.DRACONIC_CLONE.get(), DraconicCloneRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.VOID_SPEAR.get(), ThrownItemRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.BUTTERFLY_BEWITCHER.get(), ButterflyBewitcherRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.DRAGONFLY_DREADNOUGHT.get(), DragonflyDreadnoughtRenderer::new);
		// VOIDLASHER_SHADOW_CLONE, MOTH_SHADOW_CLONE and SCORPIOID_SHADOW_CLONE each map to a
		// different renderer class. A visual change meant for all three has to be made in each
		// class.
		event.registerEntityRenderer(LanvirelModEntities.VOIDLASHER_SHADOW_CLONE.get(), VoidlasherShadowCloneRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.SPIDER_SNATCHER.get(), SpiderSnatcherRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.CRAB_CONSTRICTOR.get(), CrabConstrictorRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.MOTH_MOONTRACKER.get(), MothMoontrackerRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.SCORPION_STRIKER.get(), ScorpionStrikerRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.SCORPION_LARVAE.get(), ScorpionLarvaeRenderer::new);
		// RANDOM_AR_PH_EX is paired with RandomLanviRelRenderer. As with DRACONIC_VOIDLASHER
		// above, only this call links them, so renaming or reusing either side must keep the pair
		// together.
		event.registerEntityRenderer(LanvirelModEntities.RANDOM_AR_PH_EX.get(), RandomLanviRelRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.SMALL_WEB.get(), SmallWebRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.SOLIFUGE_SKULKER.get(), SolifugeSkulkerRenderer::new);
		// OPAL_ARROW, like the other arrow types here, is drawn by ThrownItemRenderer. It appears
		// as a flat item facing the camera rather than as a vanilla arrow model.
		event.registerEntityRenderer(LanvirelModEntities.OPAL_ARROW.get(), ThrownItemRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.ENORMOUS_SPIDER_HALLUCINATION.get(), EnormousSpiderHallucinationRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.CRAB_LARVAE.get(), CrabLarvaeRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.ABYSS_EXPLOSIVE.get(), ThrownItemRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.JUDGEMENT_BLAST.get(), ThrownItemRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.DRACONIC_FLY_STALK.get(), DraconicFlyStalkRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.VORTEX_BLAST.get(), ThrownItemRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.BEETLE_BULWARK.get(), BeetleBulwarkRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.SCARAB_SUMMON.get(), ScarabSummonRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.SPIDER_REAPER.get(), SpiderReaperRenderer::new);
		// DUNGEON_TRIGGER, DWELLER_SLEEP_SPAWNER, ANY_DIMENSION_SPAWNER and INSANE_MODE_SPAWNS are
		// registered like any other type. The client looks up a renderer for every entity it
		// renders, so each type needs an entry here whatever its renderer draws.
		event.registerEntityRenderer(LanvirelModEntities.DUNGEON_TRIGGER.get(), DungeonTriggerRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.ANT_ARSONIST_WORKER.get(), AntArsonistWorkerRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.ANT_ARSONIST_SOLDIER.get(), AntArsonistSoldierRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.ANT_ARSONIST_ALATE_QUEEN.get(), AntArsonistAlateQueenRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.ANT_ARSONIST_DRONE.get(), AntArsonistDroneRenderer::new);
		// The termite worker, soldier, alate, king and queen, plus RANDOM_TERMITE, are six types
		// with six renderer classes. Reordering these lines changes nothing, since each call
		// stands alone.
		event.registerEntityRenderer(LanvirelModEntities.TERMITE_TUNNELER_WORKER.get(), TermiteTunnelerWorkerRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.TERMITE_TUNNELER_SOLDIER.get(), TermiteTunnelerSoldierRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.RANDOM_TERMITE.get(), RandomTermiteRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.TERMITE_TUNNELER_ALATE.get(), TermiteTunnelerAlateRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.TERMITE_TUNNELER_KING.get(), TermiteTunnelerKingRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.TERMITE_TUNNELER_QUEEN.get(), TermiteTunnelerQueenRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.TORMENT_BLAST.get(), ThrownItemRenderer::new);
		// TORMENTOR uses TORMENTORRenderer. TORMENTOR_INITIAL and TORMENTOR_T_2 through
		// TORMENTOR_T_5 are separate types with their own renderer classes, so changing the look
		// of one of them means editing that type's class.
		event.registerEntityRenderer(LanvirelModEntities.TORMENTOR.get(), TORMENTORRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.MANTIS_MUTILATOR.get(), MantisMutilatorRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.TORMENTOR_INITIAL.get(), TormentorInitialRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.CRAWLING_RANDOM.get(), CrawlingRandomRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.TORMENTOR_TENDRIL.get(), TormentorTendrilRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.TORMENTOR_MOTH_SUMMON.get(), TormentorMothSummonRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.TORMENTOR_SCORPIOID_SUMMON.get(), TormentorScorpioidSummonRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.TORMENTOR_VOIDLASHER_SUMMON.get(), TormentorVoidlasherSummonRenderer::new);
		// WIDOW_ARROW and TORMENT_RIFLE both take the item renderer. Their entity classes must
		// therefore implement ItemSupplier, and what they show depends only on the stacks those
		// entities return.
		event.registerEntityRenderer(LanvirelModEntities.WIDOW_ARROW.get(), ThrownItemRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.TORMENT_RIFLE.get(), ThrownItemRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.TORMENTOR_SUMMON.get(), TormentorSummonRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.TORMENTOR_SPHERE.get(), TormentorSphereRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.TORMENTOR_CATERPILLAR.get(), TormentorCaterpillarRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.TORMENTOR_LARVAE.get(), TormentorLarvaeRenderer::new);
		// MINIATURE_CORE is drawn as an item, while SMALL_TORMENT_SPHERE and TORMENTOR_SPHERE
		// nearby each have a dedicated renderer class.
		event.registerEntityRenderer(LanvirelModEntities.MINIATURE_CORE.get(), ThrownItemRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.SMALL_TORMENT_SPHERE.get(), SmallTormentSphereRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.SPIDER_INFESTOR.get(), SpiderInfestorRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.TORMENT_EXPLOSIVE.get(), ThrownItemRenderer::new);
		// TORMENTOR_LOW_DISPLAY and TORMENTOR_LOW_DISPLAY_ANIM are two types with two renderer
		// classes. Nothing here ties one to the other.
		event.registerEntityRenderer(LanvirelModEntities.TORMENTOR_LOW_DISPLAY.get(), TormentorLowDisplayRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.TORMENTOR_LOW_DISPLAY_ANIM.get(), TormentorLowDisplayAnimRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.SUMMON_SUN_BLAST.get(), SummonSunBlastRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.WASP_NEMESIS.get(), WaspNemesisRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.SEGMENTED_BODY.get(), SegmentedBodyRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.ARTHROPLEURA_ABOMINATION.get(), ArthropleuraAbominationRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.VENUS_FLYTRAP.get(), VenusFlytrapRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.FLYTRAP.get(), FlytrapRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.SPIDER_AMBUSHER.get(), SpiderAmbusherRenderer::new);
		// SPINPARTITEST uses the item renderer like the projectiles. Removing or renaming its type
		// in LanvirelModEntities means removing this line too, or the reference will not compile.
		event.registerEntityRenderer(LanvirelModEntities.SPINPARTITEST.get(), ThrownItemRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.SPHERE_ANIM.get(), SphereAnimRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.ASCENDANT_ARROW.get(), ThrownItemRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.SLOW_LOOK_TEST.get(), SlowLookTestRenderer::new);
		// AI_TO_RIDE and AI_CONTROLLER each get their own renderer. Any link between the two
		// entities lies outside this registration, which only pairs each type with its factory.
		event.registerEntityRenderer(LanvirelModEntities.AI_TO_RIDE.get(), AiToRideRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.AI_CONTROLLER.get(), AiControllerRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.ASCEND_SPHERE_ANIM.get(), AscendSphereAnimRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.TORMENTOR_LASER.get(), TormentorLaserRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.WARP_STAFF_DIRECTION.get(), WarpStaffDirectionRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.GIANT_ENEMY_SPIDER.get(), GiantEnemySpiderRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.INSANE_MODE_SPAWNS.get(), InsaneModeSpawnsRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.SPIDER_RECLUSE.get(), SpiderRecluseRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.TORMENTOR_FLASH_ANIM.get(), TormentorFlashAnimRenderer::new);
		// The three SPIDER_CHASER_HALLUCINATION types sit at separate places in the list, each
		// with a distinct renderer class. Their position relative to one another has no effect.
		event.registerEntityRenderer(LanvirelModEntities.SPIDER_CHASER_HALLUCINATION.get(), SpiderChaserHallucinationRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.SPIDER_CHASER_HALLUCINATION_2.get(), SpiderChaserHallucination2Renderer::new);
		event.registerEntityRenderer(LanvirelModEntities.CAVE_WEB.get(), CaveWebRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.ANY_DIMENSION_SPAWNER.get(), AnyDimensionSpawnerRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.SPIDER_OBSTRUCTER.get(), SpiderObstructerRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.GENESIS_SHOT.get(), GenesisShotRenderer::new);
		// HORNET_PROJECTILE, GENESIS_SHOT and CHRONO_SHOT each have a dedicated renderer instead
		// of ThrownItemRenderer. They are not limited to a camera-facing item image, and their
		// entities need no ItemSupplier for this.
		event.registerEntityRenderer(LanvirelModEntities.HORNET_PROJECTILE.get(), HornetProjectileRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.CHRONO_SHOT.get(), ChronoShotRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.TORMENTOR_TEST.get(), TormentorTestRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.SPIDER_CHASER_HALLUCINATION_3.get(), SpiderChaserHallucination3Renderer::new);
		event.registerEntityRenderer(LanvirelModEntities.SPIDER_LUNGER.get(), SpiderLungerRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.STICK_BUG.get(), StickBugRenderer::new);
		// TORMENTOR_HITBOX and HITBOX_EXPANDER still need a renderer entry like every other type,
		// even if their renderers draw little. Leaving one out would leave the client with no
		// renderer to use for entities of that type.
		event.registerEntityRenderer(LanvirelModEntities.TORMENTOR_HITBOX.get(), TormentorHitboxRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.TORMENTOR_T_2.get(), TormentorT2Renderer::new);
		event.registerEntityRenderer(LanvirelModEntities.TORMENTOR_T_3.get(), TormentorT3Renderer::new);
		event.registerEntityRenderer(LanvirelModEntities.TORMENTOR_T_4.get(), TormentorT4Renderer::new);
		event.registerEntityRenderer(LanvirelModEntities.TORMENTOR_T_5.get(), TormentorT5Renderer::new);
		event.registerEntityRenderer(LanvirelModEntities.HITBOX_EXPANDER.get(), HitboxExpanderRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.TORMENTOR_SHIELD.get(), TormentorShieldRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.TIME_DISTORTION_WAVE.get(), TimeDistortionWaveRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.SPIDER_MATRIARCH.get(), SpiderMatriarchRenderer::new);
		// This is the last registration. A type added to LanvirelModEntities is drawn only if a
		// line pairing it with a factory is added to this method.
		event.registerEntityRenderer(LanvirelModEntities.SPIDER_MATRIARCH_LARVAE.get(), SpiderMatriarchLarvaeRenderer::new);
	}
}
