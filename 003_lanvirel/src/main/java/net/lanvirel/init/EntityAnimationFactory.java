/*
 * Copies a pending animation name from an entity's synced value into that entity's
 * animationprocedure field, once per living-entity tick. The class is registered through Forge's
 * annotation-driven subscription, so its static handler receives each LivingTickEvent posted on
 * the main event bus. The handler tests the ticking entity against a fixed list of entity classes,
 * one after another. On a match it reads getSyncedAnimation(); unless that value is the marker
 * "undefined", it passes "undefined" to setAnimation and stores the name it read in the public
 * animationprocedure field. Entities of classes outside the list pass through unchanged, and the
 * class itself keeps no state.
 */
package net.lanvirel.init;

import net.lanvirel.entity.AiControllerEntity;
import net.lanvirel.entity.AntArsonistAlateQueenEntity;
import net.lanvirel.entity.AntArsonistDroneEntity;
import net.lanvirel.entity.AntArsonistEntity;
import net.lanvirel.entity.AntArsonistSoldierEntity;
import net.lanvirel.entity.AntArsonistWorkerEntity;
import net.lanvirel.entity.ArthropleuraAbominationEntity;
import net.lanvirel.entity.BeetleBulwarkEntity;
import net.lanvirel.entity.BeetleTickMiteEntity;
import net.lanvirel.entity.BloodWormEntity;
import net.lanvirel.entity.ButterflyBewitcherEntity;
import net.lanvirel.entity.ButterflyBewitcherGiantEntity;
import net.lanvirel.entity.CaveWebEntity;
import net.lanvirel.entity.CentipedeEvictorEntity;
import net.lanvirel.entity.CentipedeEvictorLarvaeEntity;
import net.lanvirel.entity.CentipedeStalkerEntity;
import net.lanvirel.entity.CrabConstrictorEntity;
import net.lanvirel.entity.CrabLarvaeEntity;
import net.lanvirel.entity.DraconicCloneEntity;
import net.lanvirel.entity.DraconicFlyStalkEntity;
import net.lanvirel.entity.DragonflyDreadnoughtEntity;
import net.lanvirel.entity.DwellerSleepSpawnerEntity;
import net.lanvirel.entity.EnormousSpiderHallucinationEntity;
import net.lanvirel.entity.FlyFestererEntity;
import net.lanvirel.entity.FlytrapEntity;
import net.lanvirel.entity.GiantEnemySpiderEntity;
import net.lanvirel.entity.GiantWebEntity;
import net.lanvirel.entity.HornetHarbingerEntity;
import net.lanvirel.entity.HornetHarbingerGiantEntity;
import net.lanvirel.entity.HornetProjectileEntity;
import net.lanvirel.entity.InvisibleStalkerEntity;
import net.lanvirel.entity.LocustLandscourgeEntity;
import net.lanvirel.entity.LongLegsEntity;
import net.lanvirel.entity.LongLegsFlyEntity;
import net.lanvirel.entity.LongLegsTinyEntity;
import net.lanvirel.entity.MaggotLarvaeEntity;
import net.lanvirel.entity.MantisMutilatorEntity;
import net.lanvirel.entity.MillipedeMarauderEntity;
import net.lanvirel.entity.MosquitoMorbidityEntity;
import net.lanvirel.entity.MothMoontrackerEntity;
import net.lanvirel.entity.MothShadowCloneEntity;
import net.lanvirel.entity.PureStalkingEntity;
import net.lanvirel.entity.RoachRiverspawnEntity;
import net.lanvirel.entity.RushScareEntity;
import net.lanvirel.entity.ScarabSummonEntity;
import net.lanvirel.entity.ScorpioidBloodlusterEntity;
import net.lanvirel.entity.ScorpioidChaserHallucinationEntity;
import net.lanvirel.entity.ScorpioidCloneEntity;
import net.lanvirel.entity.ScorpioidInitialEntity;
import net.lanvirel.entity.ScorpioidShadowCloneEntity;
import net.lanvirel.entity.ScorpionLarvaeEntity;
import net.lanvirel.entity.ScorpionStrikerEntity;
import net.lanvirel.entity.SegmentedBodyEntity;
import net.lanvirel.entity.SilverfishSpectreEntity;
import net.lanvirel.entity.SkyStalkerEntity;
import net.lanvirel.entity.SlowLookTestEntity;
import net.lanvirel.entity.SmallTormentSphereEntity;
import net.lanvirel.entity.SmallWebEntity;
import net.lanvirel.entity.SolifugeSkulkerEntity;
import net.lanvirel.entity.SpiderAmbusherEntity;
import net.lanvirel.entity.SpiderBroodEntity;
import net.lanvirel.entity.SpiderChaserHallucination2Entity;
import net.lanvirel.entity.SpiderChaserHallucination3Entity;
import net.lanvirel.entity.SpiderChaserHallucinationEntity;
import net.lanvirel.entity.SpiderFlatEntity;
import net.lanvirel.entity.SpiderFunnelEntity;
import net.lanvirel.entity.SpiderGoliathEntity;
import net.lanvirel.entity.SpiderInfestorEntity;
import net.lanvirel.entity.SpiderJumpEntity;
import net.lanvirel.entity.SpiderLarvaeEntity;
import net.lanvirel.entity.SpiderLarvaeTinyEntity;
import net.lanvirel.entity.SpiderLungerEntity;
import net.lanvirel.entity.SpiderLurkerEntity;
import net.lanvirel.entity.SpiderMatriarchEntity;
import net.lanvirel.entity.SpiderMatriarchLarvaeEntity;
import net.lanvirel.entity.SpiderMothDwellerEntity;
import net.lanvirel.entity.SpiderMothEntity;
import net.lanvirel.entity.SpiderMothLarvaeEntity;
import net.lanvirel.entity.SpiderMothSummonEntity;
import net.lanvirel.entity.SpiderMothSummonLarvaeEntity;
import net.lanvirel.entity.SpiderObstructerEntity;
import net.lanvirel.entity.SpiderProwlerEntity;
import net.lanvirel.entity.SpiderReaperEntity;
import net.lanvirel.entity.SpiderRecluseEntity;
import net.lanvirel.entity.SpiderSnatcherEntity;
import net.lanvirel.entity.StickBugEntity;
import net.lanvirel.entity.SummonSunBlastEntity;
import net.lanvirel.entity.TORMENTOREntity;
import net.lanvirel.entity.TamedTarantulaEntity;
import net.lanvirel.entity.TermiteTunnelerAlateEntity;
import net.lanvirel.entity.TermiteTunnelerKingEntity;
import net.lanvirel.entity.TermiteTunnelerQueenEntity;
import net.lanvirel.entity.TermiteTunnelerSoldierEntity;
import net.lanvirel.entity.TermiteTunnelerWorkerEntity;
import net.lanvirel.entity.TinyCentipedeBreacherEntity;
import net.lanvirel.entity.TormentorCaterpillarEntity;
import net.lanvirel.entity.TormentorFlashAnimEntity;
import net.lanvirel.entity.TormentorInitialEntity;
import net.lanvirel.entity.TormentorLarvaeEntity;
import net.lanvirel.entity.TormentorLaserEntity;
import net.lanvirel.entity.TormentorLowDisplayAnimEntity;
import net.lanvirel.entity.TormentorLowDisplayEntity;
import net.lanvirel.entity.TormentorMothSummonEntity;
import net.lanvirel.entity.TormentorScorpioidSummonEntity;
import net.lanvirel.entity.TormentorShieldEntity;
import net.lanvirel.entity.TormentorSphereEntity;
import net.lanvirel.entity.TormentorSummonEntity;
import net.lanvirel.entity.TormentorT2Entity;
import net.lanvirel.entity.TormentorT3Entity;
import net.lanvirel.entity.TormentorT4Entity;
import net.lanvirel.entity.TormentorT5Entity;
import net.lanvirel.entity.TormentorTestEntity;
import net.lanvirel.entity.TormentorVoidlasherSummonEntity;
import net.lanvirel.entity.VenusFlytrapEntity;
import net.lanvirel.entity.VoidlasherShadowCloneEntity;
import net.lanvirel.entity.WaspNemesisEntity;
import net.lanvirel.entity.WebFunnelEntity;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public class EntityAnimationFactory {
	// Moves a pending synced animation into animationprocedure and clears the synced value
	@SubscribeEvent
	public static void onEntityTick(LivingEvent.LivingTickEvent event) {
		// Returns without doing anything when the event or its entity is null. Past this guard
		// each block is a plain if, not an else-if chain. Every LivingTickEvent therefore runs
		// every instanceof test below in turn, even after an earlier block has matched, and the
		// cost of each tick grows with each class added to the list.
		if (event != null && event.getEntity() != null) {
			// Java pattern matching binds animatable to the entity already cast to
			// SpiderMothDwellerEntity, so the three member accesses below resolve against that
			// class. Every block declares its own animatable, which is legal because a pattern
			// variable is scoped to the if statement that introduces it.
			if (event.getEntity() instanceof SpiderMothDwellerEntity animatable) {
				// The name is read into a local before anything is written. The setAnimation call
				// that follows therefore cannot change the value that ends up in
				// animationprocedure, whatever setAnimation does internally.
				String syncedAnimation = animatable.getSyncedAnimation();
				// The text "undefined" is the marker for no pending animation. When the synced
				// value equals it, the block does nothing and animationprocedure keeps its
				// previous value. equals is invoked on the returned value, so getSyncedAnimation
				// must return a non-null String here.
				if (!syncedAnimation.equals("undefined")) {
					// The marker is written back through setAnimation before the field is
					// assigned. Whether this changes what getSyncedAnimation reports depends on
					// that method's body. If it does, the next tick reads "undefined" and skips
					// this block, so each name is moved across once rather than on every tick.
					animatable.setAnimation("undefined");
					// Assigning this field from another package compiles only because
					// animationprocedure is public and accepts a String. Example: a synced value
					// of "walk" is read into syncedAnimation, setAnimation receives "undefined",
					// and animationprocedure becomes "walk".
					animatable.animationprocedure = syncedAnimation;
				}
			}
			// This test runs even when the previous one matched. If an object were an instance of
			// both this class and an earlier listed one, both blocks would run. This block would
			// then see whatever getSyncedAnimation reports after the earlier block's
			// setAnimation("undefined") call.
			if (event.getEntity() instanceof SpiderMothLarvaeEntity animatable) {
				String syncedAnimation = animatable.getSyncedAnimation();
				if (!syncedAnimation.equals("undefined")) {
					animatable.setAnimation("undefined");
					animatable.animationprocedure = syncedAnimation;
				}
			}
			// Trace of the skip path: with a synced value of "undefined", equals returns true and
			// the negation is false. Neither setAnimation nor the field assignment runs, so
			// whatever animationprocedure held before survives this tick.
			if (event.getEntity() instanceof MothShadowCloneEntity animatable) {
				String syncedAnimation = animatable.getSyncedAnimation();
				if (!syncedAnimation.equals("undefined")) {
					animatable.setAnimation("undefined");
					animatable.animationprocedure = syncedAnimation;
				}
			}
			// The handler tests concrete classes rather than a shared supertype, so each
			// participating entity needs both its own import and its own block. For the block to
			// compile, the class must declare getSyncedAnimation() returning String, setAnimation
			// taking a String, and a public animationprocedure field that accepts a String.
			if (event.getEntity() instanceof SpiderLarvaeEntity animatable) {
				String syncedAnimation = animatable.getSyncedAnimation();
				if (!syncedAnimation.equals("undefined")) {
					animatable.setAnimation("undefined");
					animatable.animationprocedure = syncedAnimation;
				}
			}
			// The body is identical in every block; only the class in the instanceof test differs.
			// Any change to the transfer steps therefore has to be repeated in every block, or the
			// listed entities stop behaving alike.
			if (event.getEntity() instanceof SpiderLarvaeTinyEntity animatable) {
				String syncedAnimation = animatable.getSyncedAnimation();
				if (!syncedAnimation.equals("undefined")) {
					animatable.setAnimation("undefined");
					animatable.animationprocedure = syncedAnimation;
				}
			}
			// Only the exact lowercase text "undefined" counts as empty. A synced value of
			// "Undefined" differs in case, so it would be copied into animationprocedure, and
			// "undefined" would be written back in its place.
			if (event.getEntity() instanceof LongLegsEntity animatable) {
				String syncedAnimation = animatable.getSyncedAnimation();
				if (!syncedAnimation.equals("undefined")) {
					animatable.setAnimation("undefined");
					animatable.animationprocedure = syncedAnimation;
				}
			}
			// The literal passed to setAnimation and the literal in the test must stay identical.
			// If they differed and setAnimation changes what getSyncedAnimation returns, the
			// written value would itself count as pending on the next read and would be copied
			// into animationprocedure.
			if (event.getEntity() instanceof LongLegsTinyEntity animatable) {
				String syncedAnimation = animatable.getSyncedAnimation();
				if (!syncedAnimation.equals("undefined")) {
					animatable.setAnimation("undefined");
					animatable.animationprocedure = syncedAnimation;
				}
			}
			// getEntity() is called again for each test rather than stored once. Each call yields
			// the entity carried by this same event, so every block tests the one ticking entity.
			if (event.getEntity() instanceof DwellerSleepSpawnerEntity animatable) {
				String syncedAnimation = animatable.getSyncedAnimation();
				if (!syncedAnimation.equals("undefined")) {
					animatable.setAnimation("undefined");
					animatable.animationprocedure = syncedAnimation;
				}
			}
			// No liveness or side check comes before the transfer. Any CentipedeStalkerEntity for
			// which a LivingTickEvent is posted goes through the same read, marker write and field
			// assignment.
			if (event.getEntity() instanceof CentipedeStalkerEntity animatable) {
				String syncedAnimation = animatable.getSyncedAnimation();
				if (!syncedAnimation.equals("undefined")) {
					animatable.setAnimation("undefined");
					animatable.animationprocedure = syncedAnimation;
				}
			}
			// Worked example over two ticks: on the first, the synced value reads "idle", so
			// animationprocedure becomes "idle". If on the second it reads "undefined", the block
			// is skipped and animationprocedure still holds "idle" until a later non-marker value
			// replaces it.
			if (event.getEntity() instanceof BloodWormEntity animatable) {
				String syncedAnimation = animatable.getSyncedAnimation();
				if (!syncedAnimation.equals("undefined")) {
					animatable.setAnimation("undefined");
					animatable.animationprocedure = syncedAnimation;
				}
			}
			// The handler never reads animationprocedure; it only overwrites it. A value placed
			// there by other code therefore stays until a non-marker synced value arrives for this
			// entity.
			if (event.getEntity() instanceof BeetleTickMiteEntity animatable) {
				String syncedAnimation = animatable.getSyncedAnimation();
				if (!syncedAnimation.equals("undefined")) {
					animatable.setAnimation("undefined");
					animatable.animationprocedure = syncedAnimation;
				}
			}
			// Nothing here tells one animation name from another. Any string other than
			// "undefined" is copied verbatim, and there is no check that the name is valid for the
			// entity.
			if (event.getEntity() instanceof PureStalkingEntity animatable) {
				String syncedAnimation = animatable.getSyncedAnimation();
				if (!syncedAnimation.equals("undefined")) {
					animatable.setAnimation("undefined");
					animatable.animationprocedure = syncedAnimation;
				}
			}
			// Because the copy happens inside the tick event, a new name reaches
			// animationprocedure only at the first LivingTickEvent in which getSyncedAnimation
			// reports it.
			if (event.getEntity() instanceof RushScareEntity animatable) {
				String syncedAnimation = animatable.getSyncedAnimation();
				if (!syncedAnimation.equals("undefined")) {
					animatable.setAnimation("undefined");
					animatable.animationprocedure = syncedAnimation;
				}
			}
			// A SpiderBroodEntity still passes through every earlier test first. Each of those is
			// one instanceof check that fails before this block does the transfer.
			if (event.getEntity() instanceof SpiderBroodEntity animatable) {
				String syncedAnimation = animatable.getSyncedAnimation();
				if (!syncedAnimation.equals("undefined")) {
					animatable.setAnimation("undefined");
					animatable.animationprocedure = syncedAnimation;
				}
			}
			// The handler never cancels the event and never returns early after a match. The
			// remaining tests here, and other listeners for the same event, still run for this
			// entity.
			if (event.getEntity() instanceof SkyStalkerEntity animatable) {
				String syncedAnimation = animatable.getSyncedAnimation();
				if (!syncedAnimation.equals("undefined")) {
					animatable.setAnimation("undefined");
					animatable.animationprocedure = syncedAnimation;
				}
			}
			if (event.getEntity() instanceof SpiderFlatEntity animatable) {
				String syncedAnimation = animatable.getSyncedAnimation();
				if (!syncedAnimation.equals("undefined")) {
					animatable.setAnimation("undefined");
					animatable.animationprocedure = syncedAnimation;
				}
			}
			// Like every block, this one runs at the normal priority the bare @SubscribeEvent
			// implies. A listener for LivingTickEvent registered at LOW or LOWEST priority
			// therefore sees animationprocedure after the transfer has been made for that event.
			if (event.getEntity() instanceof CentipedeEvictorEntity animatable) {
				String syncedAnimation = animatable.getSyncedAnimation();
				if (!syncedAnimation.equals("undefined")) {
					animatable.setAnimation("undefined");
					animatable.animationprocedure = syncedAnimation;
				}
			}
			if (event.getEntity() instanceof CentipedeEvictorLarvaeEntity animatable) {
				String syncedAnimation = animatable.getSyncedAnimation();
				if (!syncedAnimation.equals("undefined")) {
					animatable.setAnimation("undefined");
					animatable.animationprocedure = syncedAnimation;
				}
			}
			// No exception handling surrounds the blocks. If a call in any block throws, the
			// blocks after it are not reached for that entity on this tick, and the exception
			// propagates out of the handler.
			if (event.getEntity() instanceof TinyCentipedeBreacherEntity animatable) {
				String syncedAnimation = animatable.getSyncedAnimation();
				if (!syncedAnimation.equals("undefined")) {
					animatable.setAnimation("undefined");
					animatable.animationprocedure = syncedAnimation;
				}
			}
			// The local syncedAnimation is redeclared in every block and never shared, so a name
			// read for one class cannot carry over into a later block's assignment.
			if (event.getEntity() instanceof SpiderLurkerEntity animatable) {
				String syncedAnimation = animatable.getSyncedAnimation();
				if (!syncedAnimation.equals("undefined")) {
					animatable.setAnimation("undefined");
					animatable.animationprocedure = syncedAnimation;
				}
			}
			// Trace where the marker test passes: getSyncedAnimation returns "hide",
			// "hide".equals("undefined") is false, and the negation is true. The block then writes
			// "undefined" through setAnimation and "hide" into animationprocedure.
			if (event.getEntity() instanceof InvisibleStalkerEntity animatable) {
				String syncedAnimation = animatable.getSyncedAnimation();
				if (!syncedAnimation.equals("undefined")) {
					animatable.setAnimation("undefined");
					animatable.animationprocedure = syncedAnimation;
				}
			}
			if (event.getEntity() instanceof SpiderFunnelEntity animatable) {
				String syncedAnimation = animatable.getSyncedAnimation();
				if (!syncedAnimation.equals("undefined")) {
					animatable.setAnimation("undefined");
					animatable.animationprocedure = syncedAnimation;
				}
			}
			// If getSyncedAnimation keeps returning the same name on consecutive ticks, the block
			// runs on each of them. Every time, it calls setAnimation and reassigns
			// animationprocedure with an equal value.
			if (event.getEntity() instanceof WebFunnelEntity animatable) {
				String syncedAnimation = animatable.getSyncedAnimation();
				if (!syncedAnimation.equals("undefined")) {
					animatable.setAnimation("undefined");
					animatable.animationprocedure = syncedAnimation;
				}
			}
			if (event.getEntity() instanceof SpiderGoliathEntity animatable) {
				String syncedAnimation = animatable.getSyncedAnimation();
				if (!syncedAnimation.equals("undefined")) {
					animatable.setAnimation("undefined");
					animatable.animationprocedure = syncedAnimation;
				}
			}
			// An entity whose class is not among these tests is never modified by this handler;
			// its LivingTickEvent simply falls through all the checks.
			if (event.getEntity() instanceof SilverfishSpectreEntity animatable) {
				String syncedAnimation = animatable.getSyncedAnimation();
				if (!syncedAnimation.equals("undefined")) {
					animatable.setAnimation("undefined");
					animatable.animationprocedure = syncedAnimation;
				}
			}
			if (event.getEntity() instanceof TamedTarantulaEntity animatable) {
				String syncedAnimation = animatable.getSyncedAnimation();
				if (!syncedAnimation.equals("undefined")) {
					animatable.setAnimation("undefined");
					animatable.animationprocedure = syncedAnimation;
				}
			}
			if (event.getEntity() instanceof HornetHarbingerEntity animatable) {
				String syncedAnimation = animatable.getSyncedAnimation();
				if (!syncedAnimation.equals("undefined")) {
					animatable.setAnimation("undefined");
					animatable.animationprocedure = syncedAnimation;
				}
			}
			if (event.getEntity() instanceof HornetHarbingerGiantEntity animatable) {
				String syncedAnimation = animatable.getSyncedAnimation();
				if (!syncedAnimation.equals("undefined")) {
					animatable.setAnimation("undefined");
					animatable.animationprocedure = syncedAnimation;
				}
			}
			if (event.getEntity() instanceof MosquitoMorbidityEntity animatable) {
				String syncedAnimation = animatable.getSyncedAnimation();
				if (!syncedAnimation.equals("undefined")) {
					animatable.setAnimation("undefined");
					animatable.animationprocedure = syncedAnimation;
				}
			}
			if (event.getEntity() instanceof SpiderMothSummonEntity animatable) {
				String syncedAnimation = animatable.getSyncedAnimation();
				if (!syncedAnimation.equals("undefined")) {
					animatable.setAnimation("undefined");
					animatable.animationprocedure = syncedAnimation;
				}
			}
			// setAnimation is only ever given the literal, never the synced name. Within this
			// handler, the pending animation reaches the entity solely through the assignment to
			// animationprocedure.
			if (event.getEntity() instanceof LongLegsFlyEntity animatable) {
				String syncedAnimation = animatable.getSyncedAnimation();
				if (!syncedAnimation.equals("undefined")) {
					animatable.setAnimation("undefined");
					animatable.animationprocedure = syncedAnimation;
				}
			}
			if (event.getEntity() instanceof ScorpioidBloodlusterEntity animatable) {
				String syncedAnimation = animatable.getSyncedAnimation();
				if (!syncedAnimation.equals("undefined")) {
					animatable.setAnimation("undefined");
					animatable.animationprocedure = syncedAnimation;
				}
			}
			if (event.getEntity() instanceof ScorpioidCloneEntity animatable) {
				String syncedAnimation = animatable.getSyncedAnimation();
				if (!syncedAnimation.equals("undefined")) {
					animatable.setAnimation("undefined");
					animatable.animationprocedure = syncedAnimation;
				}
			}
			if (event.getEntity() instanceof ScorpioidInitialEntity animatable) {
				String syncedAnimation = animatable.getSyncedAnimation();
				if (!syncedAnimation.equals("undefined")) {
					animatable.setAnimation("undefined");
					animatable.animationprocedure = syncedAnimation;
				}
			}
			if (event.getEntity() instanceof SpiderMothSummonLarvaeEntity animatable) {
				String syncedAnimation = animatable.getSyncedAnimation();
				if (!syncedAnimation.equals("undefined")) {
					animatable.setAnimation("undefined");
					animatable.animationprocedure = syncedAnimation;
				}
			}
			if (event.getEntity() instanceof ScorpioidChaserHallucinationEntity animatable) {
				String syncedAnimation = animatable.getSyncedAnimation();
				if (!syncedAnimation.equals("undefined")) {
					animatable.setAnimation("undefined");
					animatable.animationprocedure = syncedAnimation;
				}
			}
			// Removing a block here means that synced names for that class are no longer copied
			// into animationprocedure by this handler, nor replaced by the "undefined" marker.
			if (event.getEntity() instanceof AntArsonistEntity animatable) {
				String syncedAnimation = animatable.getSyncedAnimation();
				if (!syncedAnimation.equals("undefined")) {
					animatable.setAnimation("undefined");
					animatable.animationprocedure = syncedAnimation;
				}
			}
			if (event.getEntity() instanceof LocustLandscourgeEntity animatable) {
				String syncedAnimation = animatable.getSyncedAnimation();
				if (!syncedAnimation.equals("undefined")) {
					animatable.setAnimation("undefined");
					animatable.animationprocedure = syncedAnimation;
				}
			}
			if (event.getEntity() instanceof SpiderProwlerEntity animatable) {
				String syncedAnimation = animatable.getSyncedAnimation();
				if (!syncedAnimation.equals("undefined")) {
					animatable.setAnimation("undefined");
					animatable.animationprocedure = syncedAnimation;
				}
			}
			if (event.getEntity() instanceof GiantWebEntity animatable) {
				String syncedAnimation = animatable.getSyncedAnimation();
				if (!syncedAnimation.equals("undefined")) {
					animatable.setAnimation("undefined");
					animatable.animationprocedure = syncedAnimation;
				}
			}
			if (event.getEntity() instanceof SpiderJumpEntity animatable) {
				String syncedAnimation = animatable.getSyncedAnimation();
				if (!syncedAnimation.equals("undefined")) {
					animatable.setAnimation("undefined");
					animatable.animationprocedure = syncedAnimation;
				}
			}
			if (event.getEntity() instanceof FlyFestererEntity animatable) {
				String syncedAnimation = animatable.getSyncedAnimation();
				if (!syncedAnimation.equals("undefined")) {
					animatable.setAnimation("undefined");
					animatable.animationprocedure = syncedAnimation;
				}
			}
			if (event.getEntity() instanceof SpiderMothEntity animatable) {
				String syncedAnimation = animatable.getSyncedAnimation();
				if (!syncedAnimation.equals("undefined")) {
					animatable.setAnimation("undefined");
					animatable.animationprocedure = syncedAnimation;
				}
			}
			if (event.getEntity() instanceof ScorpioidShadowCloneEntity animatable) {
				String syncedAnimation = animatable.getSyncedAnimation();
				if (!syncedAnimation.equals("undefined")) {
					animatable.setAnimation("undefined");
					animatable.animationprocedure = syncedAnimation;
				}
			}
			if (event.getEntity() instanceof ButterflyBewitcherGiantEntity animatable) {
				String syncedAnimation = animatable.getSyncedAnimation();
				if (!syncedAnimation.equals("undefined")) {
					animatable.setAnimation("undefined");
					animatable.animationprocedure = syncedAnimation;
				}
			}
			// instanceof is already false for a null entity, so this block would be skipped for
			// null even without the guard at the top. The guard lets the whole sequence be
			// bypassed with a single check.
			if (event.getEntity() instanceof MillipedeMarauderEntity animatable) {
				String syncedAnimation = animatable.getSyncedAnimation();
				if (!syncedAnimation.equals("undefined")) {
					animatable.setAnimation("undefined");
					animatable.animationprocedure = syncedAnimation;
				}
			}
			if (event.getEntity() instanceof MaggotLarvaeEntity animatable) {
				String syncedAnimation = animatable.getSyncedAnimation();
				if (!syncedAnimation.equals("undefined")) {
					animatable.setAnimation("undefined");
					animatable.animationprocedure = syncedAnimation;
				}
			}
			if (event.getEntity() instanceof RoachRiverspawnEntity animatable) {
				String syncedAnimation = animatable.getSyncedAnimation();
				if (!syncedAnimation.equals("undefined")) {
					animatable.setAnimation("undefined");
					animatable.animationprocedure = syncedAnimation;
				}
			}
			if (event.getEntity() instanceof DraconicCloneEntity animatable) {
				String syncedAnimation = animatable.getSyncedAnimation();
				if (!syncedAnimation.equals("undefined")) {
					animatable.setAnimation("undefined");
					animatable.animationprocedure = syncedAnimation;
				}
			}
			if (event.getEntity() instanceof ButterflyBewitcherEntity animatable) {
				String syncedAnimation = animatable.getSyncedAnimation();
				if (!syncedAnimation.equals("undefined")) {
					animatable.setAnimation("undefined");
					animatable.animationprocedure = syncedAnimation;
				}
			}
			if (event.getEntity() instanceof DragonflyDreadnoughtEntity animatable) {
				String syncedAnimation = animatable.getSyncedAnimation();
				if (!syncedAnimation.equals("undefined")) {
					animatable.setAnimation("undefined");
					animatable.animationprocedure = syncedAnimation;
				}
			}
			if (event.getEntity() instanceof VoidlasherShadowCloneEntity animatable) {
				String syncedAnimation = animatable.getSyncedAnimation();
				if (!syncedAnimation.equals("undefined")) {
					animatable.setAnimation("undefined");
					animatable.animationprocedure = syncedAnimation;
				}
			}
			if (event.getEntity() instanceof SpiderSnatcherEntity animatable) {
				String syncedAnimation = animatable.getSyncedAnimation();
				if (!syncedAnimation.equals("undefined")) {
					animatable.setAnimation("undefined");
					animatable.animationprocedure = syncedAnimation;
				}
			}
			// setAnimation runs before the assignment in every block. By the time
			// animationprocedure changes, setAnimation has already been given the marker, and when
			// the block ends the field holds the name that was read.
			if (event.getEntity() instanceof CrabConstrictorEntity animatable) {
				String syncedAnimation = animatable.getSyncedAnimation();
				if (!syncedAnimation.equals("undefined")) {
					animatable.setAnimation("undefined");
					animatable.animationprocedure = syncedAnimation;
				}
			}
			if (event.getEntity() instanceof MothMoontrackerEntity animatable) {
				String syncedAnimation = animatable.getSyncedAnimation();
				if (!syncedAnimation.equals("undefined")) {
					animatable.setAnimation("undefined");
					animatable.animationprocedure = syncedAnimation;
				}
			}
			if (event.getEntity() instanceof ScorpionStrikerEntity animatable) {
				String syncedAnimation = animatable.getSyncedAnimation();
				if (!syncedAnimation.equals("undefined")) {
					animatable.setAnimation("undefined");
					animatable.animationprocedure = syncedAnimation;
				}
			}
			if (event.getEntity() instanceof ScorpionLarvaeEntity animatable) {
				String syncedAnimation = animatable.getSyncedAnimation();
				if (!syncedAnimation.equals("undefined")) {
					animatable.setAnimation("undefined");
					animatable.animationprocedure = syncedAnimation;
				}
			}
			if (event.getEntity() instanceof SmallWebEntity animatable) {
				String syncedAnimation = animatable.getSyncedAnimation();
				if (!syncedAnimation.equals("undefined")) {
					animatable.setAnimation("undefined");
					animatable.animationprocedure = syncedAnimation;
				}
			}
			if (event.getEntity() instanceof SolifugeSkulkerEntity animatable) {
				String syncedAnimation = animatable.getSyncedAnimation();
				if (!syncedAnimation.equals("undefined")) {
					animatable.setAnimation("undefined");
					animatable.animationprocedure = syncedAnimation;
				}
			}
			if (event.getEntity() instanceof EnormousSpiderHallucinationEntity animatable) {
				String syncedAnimation = animatable.getSyncedAnimation();
				if (!syncedAnimation.equals("undefined")) {
					animatable.setAnimation("undefined");
					animatable.animationprocedure = syncedAnimation;
				}
			}
			if (event.getEntity() instanceof CrabLarvaeEntity animatable) {
				String syncedAnimation = animatable.getSyncedAnimation();
				if (!syncedAnimation.equals("undefined")) {
					animatable.setAnimation("undefined");
					animatable.animationprocedure = syncedAnimation;
				}
			}
			// Each block reads and writes only members of the entity bound to animatable. No
			// static or shared field is involved, so handling one entity leaves every other entity
			// untouched.
			if (event.getEntity() instanceof DraconicFlyStalkEntity animatable) {
				String syncedAnimation = animatable.getSyncedAnimation();
				if (!syncedAnimation.equals("undefined")) {
					animatable.setAnimation("undefined");
					animatable.animationprocedure = syncedAnimation;
				}
			}
			if (event.getEntity() instanceof BeetleBulwarkEntity animatable) {
				String syncedAnimation = animatable.getSyncedAnimation();
				if (!syncedAnimation.equals("undefined")) {
					animatable.setAnimation("undefined");
					animatable.animationprocedure = syncedAnimation;
				}
			}
			if (event.getEntity() instanceof ScarabSummonEntity animatable) {
				String syncedAnimation = animatable.getSyncedAnimation();
				if (!syncedAnimation.equals("undefined")) {
					animatable.setAnimation("undefined");
					animatable.animationprocedure = syncedAnimation;
				}
			}
			if (event.getEntity() instanceof SpiderReaperEntity animatable) {
				String syncedAnimation = animatable.getSyncedAnimation();
				if (!syncedAnimation.equals("undefined")) {
					animatable.setAnimation("undefined");
					animatable.animationprocedure = syncedAnimation;
				}
			}
			if (event.getEntity() instanceof AntArsonistWorkerEntity animatable) {
				String syncedAnimation = animatable.getSyncedAnimation();
				if (!syncedAnimation.equals("undefined")) {
					animatable.setAnimation("undefined");
					animatable.animationprocedure = syncedAnimation;
				}
			}
			if (event.getEntity() instanceof AntArsonistSoldierEntity animatable) {
				String syncedAnimation = animatable.getSyncedAnimation();
				if (!syncedAnimation.equals("undefined")) {
					animatable.setAnimation("undefined");
					animatable.animationprocedure = syncedAnimation;
				}
			}
			if (event.getEntity() instanceof AntArsonistAlateQueenEntity animatable) {
				String syncedAnimation = animatable.getSyncedAnimation();
				if (!syncedAnimation.equals("undefined")) {
					animatable.setAnimation("undefined");
					animatable.animationprocedure = syncedAnimation;
				}
			}
			if (event.getEntity() instanceof AntArsonistDroneEntity animatable) {
				String syncedAnimation = animatable.getSyncedAnimation();
				if (!syncedAnimation.equals("undefined")) {
					animatable.setAnimation("undefined");
					animatable.animationprocedure = syncedAnimation;
				}
			}
			// equals compares whole strings, so a synced value of "undefined " with a trailing
			// space is not the marker. It would be treated as a pending name and copied.
			if (event.getEntity() instanceof TermiteTunnelerWorkerEntity animatable) {
				String syncedAnimation = animatable.getSyncedAnimation();
				if (!syncedAnimation.equals("undefined")) {
					animatable.setAnimation("undefined");
					animatable.animationprocedure = syncedAnimation;
				}
			}
			if (event.getEntity() instanceof TermiteTunnelerSoldierEntity animatable) {
				String syncedAnimation = animatable.getSyncedAnimation();
				if (!syncedAnimation.equals("undefined")) {
					animatable.setAnimation("undefined");
					animatable.animationprocedure = syncedAnimation;
				}
			}
			if (event.getEntity() instanceof TermiteTunnelerAlateEntity animatable) {
				String syncedAnimation = animatable.getSyncedAnimation();
				if (!syncedAnimation.equals("undefined")) {
					animatable.setAnimation("undefined");
					animatable.animationprocedure = syncedAnimation;
				}
			}
			if (event.getEntity() instanceof TermiteTunnelerKingEntity animatable) {
				String syncedAnimation = animatable.getSyncedAnimation();
				if (!syncedAnimation.equals("undefined")) {
					animatable.setAnimation("undefined");
					animatable.animationprocedure = syncedAnimation;
				}
			}
			if (event.getEntity() instanceof TermiteTunnelerQueenEntity animatable) {
				String syncedAnimation = animatable.getSyncedAnimation();
				if (!syncedAnimation.equals("undefined")) {
					animatable.setAnimation("undefined");
					animatable.animationprocedure = syncedAnimation;
				}
			}
			// instanceof matches TORMENTOREntity and its subclasses only. An entity whose class is
			// a superclass of TORMENTOREntity does not enter this block.
			if (event.getEntity() instanceof TORMENTOREntity animatable) {
				String syncedAnimation = animatable.getSyncedAnimation();
				if (!syncedAnimation.equals("undefined")) {
					animatable.setAnimation("undefined");
					animatable.animationprocedure = syncedAnimation;
				}
			}
			if (event.getEntity() instanceof MantisMutilatorEntity animatable) {
				String syncedAnimation = animatable.getSyncedAnimation();
				if (!syncedAnimation.equals("undefined")) {
					animatable.setAnimation("undefined");
					animatable.animationprocedure = syncedAnimation;
				}
			}
			if (event.getEntity() instanceof TormentorInitialEntity animatable) {
				String syncedAnimation = animatable.getSyncedAnimation();
				if (!syncedAnimation.equals("undefined")) {
					animatable.setAnimation("undefined");
					animatable.animationprocedure = syncedAnimation;
				}
			}
			if (event.getEntity() instanceof TormentorMothSummonEntity animatable) {
				String syncedAnimation = animatable.getSyncedAnimation();
				if (!syncedAnimation.equals("undefined")) {
					animatable.setAnimation("undefined");
					animatable.animationprocedure = syncedAnimation;
				}
			}
			if (event.getEntity() instanceof TormentorScorpioidSummonEntity animatable) {
				String syncedAnimation = animatable.getSyncedAnimation();
				if (!syncedAnimation.equals("undefined")) {
					animatable.setAnimation("undefined");
					animatable.animationprocedure = syncedAnimation;
				}
			}
			if (event.getEntity() instanceof TormentorVoidlasherSummonEntity animatable) {
				String syncedAnimation = animatable.getSyncedAnimation();
				if (!syncedAnimation.equals("undefined")) {
					animatable.setAnimation("undefined");
					animatable.animationprocedure = syncedAnimation;
				}
			}
			if (event.getEntity() instanceof TormentorSummonEntity animatable) {
				String syncedAnimation = animatable.getSyncedAnimation();
				if (!syncedAnimation.equals("undefined")) {
					animatable.setAnimation("undefined");
					animatable.animationprocedure = syncedAnimation;
				}
			}
			if (event.getEntity() instanceof TormentorSphereEntity animatable) {
				String syncedAnimation = animatable.getSyncedAnimation();
				if (!syncedAnimation.equals("undefined")) {
					animatable.setAnimation("undefined");
					animatable.animationprocedure = syncedAnimation;
				}
			}
			// For a TormentorCaterpillarEntity, every test above fails until this one, which does
			// the transfer. The tests below still run and fail, unless the object is also an
			// instance of one of their classes.
			if (event.getEntity() instanceof TormentorCaterpillarEntity animatable) {
				String syncedAnimation = animatable.getSyncedAnimation();
				if (!syncedAnimation.equals("undefined")) {
					animatable.setAnimation("undefined");
					animatable.animationprocedure = syncedAnimation;
				}
			}
			if (event.getEntity() instanceof TormentorLarvaeEntity animatable) {
				String syncedAnimation = animatable.getSyncedAnimation();
				if (!syncedAnimation.equals("undefined")) {
					animatable.setAnimation("undefined");
					animatable.animationprocedure = syncedAnimation;
				}
			}
			if (event.getEntity() instanceof SmallTormentSphereEntity animatable) {
				String syncedAnimation = animatable.getSyncedAnimation();
				if (!syncedAnimation.equals("undefined")) {
					animatable.setAnimation("undefined");
					animatable.animationprocedure = syncedAnimation;
				}
			}
			if (event.getEntity() instanceof SpiderInfestorEntity animatable) {
				String syncedAnimation = animatable.getSyncedAnimation();
				if (!syncedAnimation.equals("undefined")) {
					animatable.setAnimation("undefined");
					animatable.animationprocedure = syncedAnimation;
				}
			}
			if (event.getEntity() instanceof TormentorLowDisplayEntity animatable) {
				String syncedAnimation = animatable.getSyncedAnimation();
				if (!syncedAnimation.equals("undefined")) {
					animatable.setAnimation("undefined");
					animatable.animationprocedure = syncedAnimation;
				}
			}
			if (event.getEntity() instanceof TormentorLowDisplayAnimEntity animatable) {
				String syncedAnimation = animatable.getSyncedAnimation();
				if (!syncedAnimation.equals("undefined")) {
					animatable.setAnimation("undefined");
					animatable.animationprocedure = syncedAnimation;
				}
			}
			if (event.getEntity() instanceof SummonSunBlastEntity animatable) {
				String syncedAnimation = animatable.getSyncedAnimation();
				if (!syncedAnimation.equals("undefined")) {
					animatable.setAnimation("undefined");
					animatable.animationprocedure = syncedAnimation;
				}
			}
			if (event.getEntity() instanceof WaspNemesisEntity animatable) {
				String syncedAnimation = animatable.getSyncedAnimation();
				if (!syncedAnimation.equals("undefined")) {
					animatable.setAnimation("undefined");
					animatable.animationprocedure = syncedAnimation;
				}
			}
			// The handler reacts only to LivingTickEvent. A listed entity for which that event is
			// never posted never has its synced name copied by this code.
			if (event.getEntity() instanceof SegmentedBodyEntity animatable) {
				String syncedAnimation = animatable.getSyncedAnimation();
				if (!syncedAnimation.equals("undefined")) {
					animatable.setAnimation("undefined");
					animatable.animationprocedure = syncedAnimation;
				}
			}
			if (event.getEntity() instanceof ArthropleuraAbominationEntity animatable) {
				String syncedAnimation = animatable.getSyncedAnimation();
				if (!syncedAnimation.equals("undefined")) {
					animatable.setAnimation("undefined");
					animatable.animationprocedure = syncedAnimation;
				}
			}
			if (event.getEntity() instanceof VenusFlytrapEntity animatable) {
				String syncedAnimation = animatable.getSyncedAnimation();
				if (!syncedAnimation.equals("undefined")) {
					animatable.setAnimation("undefined");
					animatable.animationprocedure = syncedAnimation;
				}
			}
			if (event.getEntity() instanceof FlytrapEntity animatable) {
				String syncedAnimation = animatable.getSyncedAnimation();
				if (!syncedAnimation.equals("undefined")) {
					animatable.setAnimation("undefined");
					animatable.animationprocedure = syncedAnimation;
				}
			}
			if (event.getEntity() instanceof SpiderAmbusherEntity animatable) {
				String syncedAnimation = animatable.getSyncedAnimation();
				if (!syncedAnimation.equals("undefined")) {
					animatable.setAnimation("undefined");
					animatable.animationprocedure = syncedAnimation;
				}
			}
			if (event.getEntity() instanceof SlowLookTestEntity animatable) {
				String syncedAnimation = animatable.getSyncedAnimation();
				if (!syncedAnimation.equals("undefined")) {
					animatable.setAnimation("undefined");
					animatable.animationprocedure = syncedAnimation;
				}
			}
			if (event.getEntity() instanceof AiControllerEntity animatable) {
				String syncedAnimation = animatable.getSyncedAnimation();
				if (!syncedAnimation.equals("undefined")) {
					animatable.setAnimation("undefined");
					animatable.animationprocedure = syncedAnimation;
				}
			}
			if (event.getEntity() instanceof TormentorLaserEntity animatable) {
				String syncedAnimation = animatable.getSyncedAnimation();
				if (!syncedAnimation.equals("undefined")) {
					animatable.setAnimation("undefined");
					animatable.animationprocedure = syncedAnimation;
				}
			}
			// Two different names on consecutive ticks: the first tick reads "lunge" and
			// animationprocedure becomes "lunge". The second reads "rest" and animationprocedure
			// becomes "rest", so the non-marker value read on a given tick replaces the previous
			// one.
			if (event.getEntity() instanceof GiantEnemySpiderEntity animatable) {
				String syncedAnimation = animatable.getSyncedAnimation();
				if (!syncedAnimation.equals("undefined")) {
					animatable.setAnimation("undefined");
					animatable.animationprocedure = syncedAnimation;
				}
			}
			if (event.getEntity() instanceof SpiderRecluseEntity animatable) {
				String syncedAnimation = animatable.getSyncedAnimation();
				if (!syncedAnimation.equals("undefined")) {
					animatable.setAnimation("undefined");
					animatable.animationprocedure = syncedAnimation;
				}
			}
			if (event.getEntity() instanceof TormentorFlashAnimEntity animatable) {
				String syncedAnimation = animatable.getSyncedAnimation();
				if (!syncedAnimation.equals("undefined")) {
					animatable.setAnimation("undefined");
					animatable.animationprocedure = syncedAnimation;
				}
			}
			if (event.getEntity() instanceof SpiderChaserHallucinationEntity animatable) {
				String syncedAnimation = animatable.getSyncedAnimation();
				if (!syncedAnimation.equals("undefined")) {
					animatable.setAnimation("undefined");
					animatable.animationprocedure = syncedAnimation;
				}
			}
			if (event.getEntity() instanceof SpiderChaserHallucination2Entity animatable) {
				String syncedAnimation = animatable.getSyncedAnimation();
				if (!syncedAnimation.equals("undefined")) {
					animatable.setAnimation("undefined");
					animatable.animationprocedure = syncedAnimation;
				}
			}
			if (event.getEntity() instanceof CaveWebEntity animatable) {
				String syncedAnimation = animatable.getSyncedAnimation();
				if (!syncedAnimation.equals("undefined")) {
					animatable.setAnimation("undefined");
					animatable.animationprocedure = syncedAnimation;
				}
			}
			if (event.getEntity() instanceof SpiderObstructerEntity animatable) {
				String syncedAnimation = animatable.getSyncedAnimation();
				if (!syncedAnimation.equals("undefined")) {
					animatable.setAnimation("undefined");
					animatable.animationprocedure = syncedAnimation;
				}
			}
			if (event.getEntity() instanceof HornetProjectileEntity animatable) {
				String syncedAnimation = animatable.getSyncedAnimation();
				if (!syncedAnimation.equals("undefined")) {
					animatable.setAnimation("undefined");
					animatable.animationprocedure = syncedAnimation;
				}
			}
			// Two entities of this class each arrive in their own event, with their own animatable
			// and syncedAnimation locals. A name read for one cannot end up on the other.
			if (event.getEntity() instanceof TormentorTestEntity animatable) {
				String syncedAnimation = animatable.getSyncedAnimation();
				if (!syncedAnimation.equals("undefined")) {
					animatable.setAnimation("undefined");
					animatable.animationprocedure = syncedAnimation;
				}
			}
			if (event.getEntity() instanceof SpiderChaserHallucination3Entity animatable) {
				String syncedAnimation = animatable.getSyncedAnimation();
				if (!syncedAnimation.equals("undefined")) {
					animatable.setAnimation("undefined");
					animatable.animationprocedure = syncedAnimation;
				}
			}
			if (event.getEntity() instanceof SpiderLungerEntity animatable) {
				String syncedAnimation = animatable.getSyncedAnimation();
				if (!syncedAnimation.equals("undefined")) {
					animatable.setAnimation("undefined");
					animatable.animationprocedure = syncedAnimation;
				}
			}
			if (event.getEntity() instanceof StickBugEntity animatable) {
				String syncedAnimation = animatable.getSyncedAnimation();
				if (!syncedAnimation.equals("undefined")) {
					animatable.setAnimation("undefined");
					animatable.animationprocedure = syncedAnimation;
				}
			}
			// The classes are tested in the order written. For an entity that matches only one of
			// them, such as a TormentorT2Entity that is none of the other listed types, the order
			// has no effect on the result.
			if (event.getEntity() instanceof TormentorT2Entity animatable) {
				String syncedAnimation = animatable.getSyncedAnimation();
				if (!syncedAnimation.equals("undefined")) {
					animatable.setAnimation("undefined");
					animatable.animationprocedure = syncedAnimation;
				}
			}
			if (event.getEntity() instanceof TormentorT3Entity animatable) {
				String syncedAnimation = animatable.getSyncedAnimation();
				if (!syncedAnimation.equals("undefined")) {
					animatable.setAnimation("undefined");
					animatable.animationprocedure = syncedAnimation;
				}
			}
			if (event.getEntity() instanceof TormentorT4Entity animatable) {
				String syncedAnimation = animatable.getSyncedAnimation();
				if (!syncedAnimation.equals("undefined")) {
					animatable.setAnimation("undefined");
					animatable.animationprocedure = syncedAnimation;
				}
			}
			if (event.getEntity() instanceof TormentorT5Entity animatable) {
				String syncedAnimation = animatable.getSyncedAnimation();
				if (!syncedAnimation.equals("undefined")) {
					animatable.setAnimation("undefined");
					animatable.animationprocedure = syncedAnimation;
				}
			}
			if (event.getEntity() instanceof TormentorShieldEntity animatable) {
				String syncedAnimation = animatable.getSyncedAnimation();
				if (!syncedAnimation.equals("undefined")) {
					animatable.setAnimation("undefined");
					animatable.animationprocedure = syncedAnimation;
				}
			}
			if (event.getEntity() instanceof SpiderMatriarchEntity animatable) {
				String syncedAnimation = animatable.getSyncedAnimation();
				if (!syncedAnimation.equals("undefined")) {
					animatable.setAnimation("undefined");
					animatable.animationprocedure = syncedAnimation;
				}
			}
			// This is the last test. After it the handler returns, so each listed entity's
			// animationprocedure and synced value stay as the blocks left them until the next tick
			// event or other code changes them.
			if (event.getEntity() instanceof SpiderMatriarchLarvaeEntity animatable) {
				String syncedAnimation = animatable.getSyncedAnimation();
				if (!syncedAnimation.equals("undefined")) {
					animatable.setAnimation("undefined");
					animatable.animationprocedure = syncedAnimation;
				}
			}
		}
	}
}
