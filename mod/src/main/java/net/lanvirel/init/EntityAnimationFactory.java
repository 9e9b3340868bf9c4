/*
 * Consumes one-shot animation requests that arrive through each entity's synced data, once per
 * entity tick and before the entity's own update runs. The ticking entity is tested against a long
 * chain of entity classes. For each class it is an instance of, the pending name is read with
 * getSyncedAnimation, that class's ANIMATION entry is written back to the sentinel "undefined",
 * and the name that was read is stored in the entity's animationprocedure field. Each matched
 * block then calls applySyncedControllerAnimations, whether or not a name was pending. The handler
 * keeps nothing between ticks, since all state lives on the entity, so the only ordering that
 * matters is the sequence of checks inside one call.
 */
package net.lanvirel.init;

import net.lanvirel.entity.AntArsonistAlateQueenEntity;
import net.lanvirel.entity.AntArsonistDroneEntity;
import net.lanvirel.entity.AntArsonistEntity;
import net.lanvirel.entity.AntArsonistSoldierEntity;
import net.lanvirel.entity.AntArsonistWorkerEntity;
import net.lanvirel.entity.ArachnoidShadowCloneEntity;
import net.lanvirel.entity.ArachnoidTimeCloneEntity;
import net.lanvirel.entity.ArachnoidTrisectorEntity;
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
import net.lanvirel.entity.DiabolosDecimatorCloneEntity;
import net.lanvirel.entity.DiabolosDecimatorEntity;
import net.lanvirel.entity.DiabolosShadowCloneEntity;
import net.lanvirel.entity.DraconicCloneEntity;
import net.lanvirel.entity.DraconicFlyStalkEntity;
import net.lanvirel.entity.DragonflyDreadnoughtEntity;
import net.lanvirel.entity.DwellerSleepSpawnerEntity;
import net.lanvirel.entity.EnormousSpiderHallucinationEntity;
import net.lanvirel.entity.EntropyConduitEntity;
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
import net.lanvirel.entity.NemesisProjectileEntity;
import net.lanvirel.entity.PureStalkingEntity;
import net.lanvirel.entity.RoachRiverspawnEntity;
import net.lanvirel.entity.RushScareEntity;
import net.lanvirel.entity.ScarabSummonEntity;
import net.lanvirel.entity.ScorpioidBloodlusterEntity;
import net.lanvirel.entity.ScorpioidChaserHallucinationEntity;
import net.lanvirel.entity.ScorpioidCloneEntity;
import net.lanvirel.entity.ScorpioidInitialEntity;
import net.lanvirel.entity.ScorpioidShadowCloneEntity;
import net.lanvirel.entity.ScorpionImpalerEntity;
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
import net.lanvirel.entity.SpiderColossusEntity;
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
import net.lanvirel.entity.SpiderRecluseDisplayEntity;
import net.lanvirel.entity.SpiderRecluseEntity;
import net.lanvirel.entity.SpiderSinkerEntity;
import net.lanvirel.entity.SpiderSnatcherEntity;
import net.lanvirel.entity.StickBugEntity;
import net.lanvirel.entity.SummonSunBlastEntity;
import net.lanvirel.entity.SwarmSummonEntity;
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
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/**
 * Registered on both sides. The server resets its synced value so the same name can be sent again,
 * and the client plays the animations.
 */
@EventBusSubscriber
public class EntityAnimationFactory {
	// Takes a pending synced animation, resets the synced value and hands it to the entity's animation procedure.
	@SubscribeEvent
	public static void onEntityTick(EntityTickEvent.Pre event) {
		// Returns early on a null event or entity, so none of the instanceof checks below run on a
		// null.
		if (event == null || event.getEntity() == null)
			return;
		// Each type has its own independent if rather than else-if. An entity that passes more
		// than one instanceof check is handled by every block it matches, in source order. Keep
		// that in mind when adding a subtype of a type already listed.
		if (event.getEntity() instanceof SpiderMothDwellerEntity animatable) {
			// "undefined" is the sentinel meaning no animation is pending. Every block compares
			// against the exact string, so any other value, including an empty string, counts as
			// an animation name.
			String animationName = animatable.getSyncedAnimation();
			// Only a real name is copied, so animationprocedure keeps its current value on ticks
			// where nothing new arrived.
			if (!animationName.equals("undefined")) {
				// Clears the synced value before handing the name over, so one request is consumed
				// once. Without this reset, the same animation would be handed over again on every
				// following tick.
				animatable.getEntityData().set(SpiderMothDwellerEntity.ANIMATION, "undefined");
				// Assigned after the reset. animationName is a local copy, so it still holds the
				// name that was read before clearing.
				animatable.animationprocedure = animationName;
			}
			// Runs every tick, whether or not a new name arrived, so controller state keeps being
			// applied while no animation is pending.
			animatable.applySyncedControllerAnimations();
		}
		// Same consume-once pattern as above, applied to this type's own ANIMATION key. Every
		// block must reset the key of the same class it cast to.
		if (event.getEntity() instanceof SpiderMothLarvaeEntity animatable) {
			// Precondition: getSyncedAnimation must return a non-null string, because equals is
			// called on its result on the next line. A null would throw out of the handler, and
			// every later check for this entity would go unrun on that tick.
			String animationName = animatable.getSyncedAnimation();
			// The test is exact and case-sensitive. "Undefined", "UNDEFINED" and "undefined " with
			// a trailing space all differ from the sentinel. Each of them is taken as a name,
			// stored in animationprocedure, and then replaced in the entry by the literal.
			if (!animationName.equals("undefined")) {
				// Worked trace: the entry holds "attack". This line writes "undefined" while the
				// local still holds "attack", and the next line stores "attack". On the following
				// tick, provided getSyncedAnimation reads this same entry, it returns "undefined",
				// the branch is skipped and animationprocedure stays "attack".
				animatable.getEntityData().set(SpiderMothLarvaeEntity.ANIMATION, "undefined");
				// This assignment is the only hand-off from this handler to the rest of the
				// entity. Because the handler listens to EntityTickEvent.Pre, the new value is
				// already in place when the entity's own tick for the same game tick runs.
				animatable.animationprocedure = animationName;
			}
			// Kept below the branch so that, on a tick that consumes a name, the call runs after
			// animationprocedure has been updated. If this call reads that field, moving it above
			// the if would make it see the new name one tick late.
			animatable.applySyncedControllerAnimations();
		}
		// Every block reuses the pattern variable name animatable. This compiles because a pattern
		// binding is in scope only inside the true branch of its own if, so each block gets a
		// fresh variable typed as the class it tested.
		if (event.getEntity() instanceof MothShadowCloneEntity animatable) {
			String animationName = animatable.getSyncedAnimation();
			if (!animationName.equals("undefined")) {
				// The reset is what lets a repeat of the same name count as new. Trace: on tick 10
				// the block reads "attack", writes "undefined" and stores "attack". When "attack"
				// is later written again, the entry goes from "undefined" to "attack" and is
				// consumed once more. Had the entry stayed "attack", writing "attack" again would
				// leave it unchanged and nothing would tell the two requests apart.
				animatable.getEntityData().set(MothShadowCloneEntity.ANIMATION, "undefined");
				animatable.animationprocedure = animationName;
			}
			// Called once per matching block. An entity that matches two blocks in this chain
			// receives two calls on the same tick, one from each block, in source order.
			animatable.applySyncedControllerAnimations();
		}
		// This check and the SpiderLarvaeTinyEntity check below are separate tests. An entity
		// reaches both blocks only if it is an instance of both types, and this handler neither
		// requires nor checks any relation between them.
		if (event.getEntity() instanceof SpiderLarvaeEntity animatable) {
			String animationName = animatable.getSyncedAnimation();
			if (!animationName.equals("undefined")) {
				// getEntityData().set takes an entry key and a value of that entry's type, so
				// ANIMATION has to be a string-typed entry for the literal to be accepted here.
				// The key is read as a static member of the class named in the cast.
				animatable.getEntityData().set(SpiderLarvaeEntity.ANIMATION, "undefined");
				animatable.animationprocedure = animationName;
			}
			animatable.applySyncedControllerAnimations();
		}
		if (event.getEntity() instanceof SpiderLarvaeTinyEntity animatable) {
			// Only the value present when this tick runs is seen. If the entry is written "a" and
			// then "b" between two ticks, this read returns "b", and "a" is never stored in
			// animationprocedure.
			String animationName = animatable.getSyncedAnimation();
			if (!animationName.equals("undefined")) {
				animatable.getEntityData().set(SpiderLarvaeTinyEntity.ANIMATION, "undefined");
				// Example of the field persisting: animationprocedure holds "idle" from an earlier
				// tick and nothing new is pending. The branch is skipped, so the field stays
				// "idle" for as many ticks as the entry holds the sentinel.
				animatable.animationprocedure = animationName;
			}
			animatable.applySyncedControllerAnimations();
		}
		// Entities whose class matches none of the checks still pay for every instanceof test on
		// every tick, including types that have nothing to do with these animations. The chain has
		// no early exit, and nothing filters entities before it.
		if (event.getEntity() instanceof LongLegsEntity animatable) {
			String animationName = animatable.getSyncedAnimation();
			if (!animationName.equals("undefined")) {
				// The literal written here must be exactly the one compared on the line above.
				// Suppose "none" were written instead. The next tick would read "none", treat it
				// as a name, write "none" again and set animationprocedure to "none", and this
				// would repeat on every tick after.
				animatable.getEntityData().set(LongLegsEntity.ANIMATION, "undefined");
				animatable.animationprocedure = animationName;
			}
			animatable.applySyncedControllerAnimations();
		}
		if (event.getEntity() instanceof LongLegsTinyEntity animatable) {
			String animationName = animatable.getSyncedAnimation();
			if (!animationName.equals("undefined")) {
				animatable.getEntityData().set(LongLegsTinyEntity.ANIMATION, "undefined");
				animatable.animationprocedure = animationName;
			}
			animatable.applySyncedControllerAnimations();
		}
		// A matched block does not end the method. After this block the same entity is still
		// tested against every later class, so a match here also costs all the remaining checks.
		if (event.getEntity() instanceof DwellerSleepSpawnerEntity animatable) {
			String animationName = animatable.getSyncedAnimation();
			if (!animationName.equals("undefined")) {
				animatable.getEntityData().set(DwellerSleepSpawnerEntity.ANIMATION, "undefined");
				animatable.animationprocedure = animationName;
			}
			animatable.applySyncedControllerAnimations();
		}
		// event.getEntity() is called again for each test rather than held in a local. Within one
		// event every call refers to the same entity, so all blocks act on one object.
		if (event.getEntity() instanceof CentipedeStalkerEntity animatable) {
			String animationName = animatable.getSyncedAnimation();
			if (!animationName.equals("undefined")) {
				animatable.getEntityData().set(CentipedeStalkerEntity.ANIMATION, "undefined");
				animatable.animationprocedure = animationName;
			}
			animatable.applySyncedControllerAnimations();
		}
		if (event.getEntity() instanceof BloodWormEntity animatable) {
			String animationName = animatable.getSyncedAnimation();
			if (!animationName.equals("undefined")) {
				// The write goes only to this entity instance's synced data. Other entities of the
				// same class keep their own entries and are handled when their own tick events
				// fire.
				animatable.getEntityData().set(BloodWormEntity.ANIMATION, "undefined");
				animatable.animationprocedure = animationName;
			}
			animatable.applySyncedControllerAnimations();
		}
		if (event.getEntity() instanceof BeetleTickMiteEntity animatable) {
			String animationName = animatable.getSyncedAnimation();
			if (!animationName.equals("undefined")) {
				animatable.getEntityData().set(BeetleTickMiteEntity.ANIMATION, "undefined");
				animatable.animationprocedure = animationName;
			}
			animatable.applySyncedControllerAnimations();
		}
		if (event.getEntity() instanceof PureStalkingEntity animatable) {
			// On a tick with nothing pending, the block does one read, one string comparison and
			// the apply call. The entry is not written, so it stays "undefined" and the synced
			// data sees no change.
			String animationName = animatable.getSyncedAnimation();
			if (!animationName.equals("undefined")) {
				animatable.getEntityData().set(PureStalkingEntity.ANIMATION, "undefined");
				animatable.animationprocedure = animationName;
			}
			animatable.applySyncedControllerAnimations();
		}
		if (event.getEntity() instanceof RushScareEntity animatable) {
			String animationName = animatable.getSyncedAnimation();
			if (!animationName.equals("undefined")) {
				animatable.getEntityData().set(RushScareEntity.ANIMATION, "undefined");
				animatable.animationprocedure = animationName;
			}
			animatable.applySyncedControllerAnimations();
		}
		// Where a block sits in the chain matters only for an entity that matches more than one
		// check. An entity matched by this class alone is handled the same way wherever the block
		// is placed.
		if (event.getEntity() instanceof SpiderBroodEntity animatable) {
			String animationName = animatable.getSyncedAnimation();
			if (!animationName.equals("undefined")) {
				animatable.getEntityData().set(SpiderBroodEntity.ANIMATION, "undefined");
				animatable.animationprocedure = animationName;
			}
			animatable.applySyncedControllerAnimations();
		}
		if (event.getEntity() instanceof SkyStalkerEntity animatable) {
			String animationName = animatable.getSyncedAnimation();
			if (!animationName.equals("undefined")) {
				// The read above must stay ahead of this write. If the write were moved in front
				// of the read, getSyncedAnimation would already return "undefined", assuming it
				// reads this entry. The comparison would then skip the branch, and the request
				// would never reach animationprocedure.
				animatable.getEntityData().set(SkyStalkerEntity.ANIMATION, "undefined");
				animatable.animationprocedure = animationName;
			}
			animatable.applySyncedControllerAnimations();
		}
		if (event.getEntity() instanceof SpiderFlatEntity animatable) {
			String animationName = animatable.getSyncedAnimation();
			if (!animationName.equals("undefined")) {
				animatable.getEntityData().set(SpiderFlatEntity.ANIMATION, "undefined");
				animatable.animationprocedure = animationName;
			}
			animatable.applySyncedControllerAnimations();
		}
		if (event.getEntity() instanceof CentipedeEvictorEntity animatable) {
			String animationName = animatable.getSyncedAnimation();
			if (!animationName.equals("undefined")) {
				animatable.getEntityData().set(CentipedeEvictorEntity.ANIMATION, "undefined");
				// Strings are immutable, so writing the sentinel into the entry one line earlier
				// cannot change the object animationName refers to. The value stored here is
				// exactly what was read.
				animatable.animationprocedure = animationName;
			}
			animatable.applySyncedControllerAnimations();
		}
		if (event.getEntity() instanceof CentipedeEvictorLarvaeEntity animatable) {
			// Whatever string comes back is passed on as is. There is no trimming and no check
			// that it names a known animation, so " attack" with a leading space reaches
			// animationprocedure with the space still in it.
			String animationName = animatable.getSyncedAnimation();
			if (!animationName.equals("undefined")) {
				animatable.getEntityData().set(CentipedeEvictorLarvaeEntity.ANIMATION, "undefined");
				animatable.animationprocedure = animationName;
			}
			// If this call throws, the exception leaves the handler, and every later check for
			// this entity is skipped on that tick. The entry was already reset inside the branch,
			// so a consumed name is not read again on the next tick.
			animatable.applySyncedControllerAnimations();
		}
		if (event.getEntity() instanceof TinyCentipedeBreacherEntity animatable) {
			String animationName = animatable.getSyncedAnimation();
			if (!animationName.equals("undefined")) {
				animatable.getEntityData().set(TinyCentipedeBreacherEntity.ANIMATION, "undefined");
				animatable.animationprocedure = animationName;
			}
			animatable.applySyncedControllerAnimations();
		}
		if (event.getEntity() instanceof SpiderLurkerEntity animatable) {
			String animationName = animatable.getSyncedAnimation();
			if (!animationName.equals("undefined")) {
				animatable.getEntityData().set(SpiderLurkerEntity.ANIMATION, "undefined");
				// Suppose the field already holds "walk" and "walk" arrives again. The assignment
				// leaves the field's value as it was, but the entry has still been reset, so the
				// request counts as consumed.
				animatable.animationprocedure = animationName;
			}
			animatable.applySyncedControllerAnimations();
		}
		if (event.getEntity() instanceof InvisibleStalkerEntity animatable) {
			String animationName = animatable.getSyncedAnimation();
			if (!animationName.equals("undefined")) {
				animatable.getEntityData().set(InvisibleStalkerEntity.ANIMATION, "undefined");
				animatable.animationprocedure = animationName;
			}
			animatable.applySyncedControllerAnimations();
		}
		if (event.getEntity() instanceof SpiderFunnelEntity animatable) {
			String animationName = animatable.getSyncedAnimation();
			if (!animationName.equals("undefined")) {
				animatable.getEntityData().set(SpiderFunnelEntity.ANIMATION, "undefined");
				animatable.animationprocedure = animationName;
			}
			animatable.applySyncedControllerAnimations();
		}
		if (event.getEntity() instanceof WebFunnelEntity animatable) {
			String animationName = animatable.getSyncedAnimation();
			if (!animationName.equals("undefined")) {
				// Three-tick example: on tick 1 the entry holds "walk" and is reset. On tick 2 it
				// holds "undefined" and only the apply call runs. On tick 3 "walk" has been
				// written again and is consumed again. animationprocedure holds "walk" on all
				// three ticks, but only ticks 1 and 3 deliver a request.
				animatable.getEntityData().set(WebFunnelEntity.ANIMATION, "undefined");
				animatable.animationprocedure = animationName;
			}
			animatable.applySyncedControllerAnimations();
		}
		if (event.getEntity() instanceof SpiderGoliathEntity animatable) {
			String animationName = animatable.getSyncedAnimation();
			if (!animationName.equals("undefined")) {
				animatable.getEntityData().set(SpiderGoliathEntity.ANIMATION, "undefined");
				animatable.animationprocedure = animationName;
			}
			animatable.applySyncedControllerAnimations();
		}
		if (event.getEntity() instanceof SilverfishSpectreEntity animatable) {
			String animationName = animatable.getSyncedAnimation();
			// Because the sentinel is tested before anything else, a request for an animation
			// literally named "undefined" can never be delivered. It cannot be told apart from
			// nothing pending.
			if (!animationName.equals("undefined")) {
				animatable.getEntityData().set(SilverfishSpectreEntity.ANIMATION, "undefined");
				animatable.animationprocedure = animationName;
			}
			animatable.applySyncedControllerAnimations();
		}
		if (event.getEntity() instanceof TamedTarantulaEntity animatable) {
			String animationName = animatable.getSyncedAnimation();
			if (!animationName.equals("undefined")) {
				animatable.getEntityData().set(TamedTarantulaEntity.ANIMATION, "undefined");
				animatable.animationprocedure = animationName;
			}
			animatable.applySyncedControllerAnimations();
		}
		if (event.getEntity() instanceof HornetHarbingerEntity animatable) {
			String animationName = animatable.getSyncedAnimation();
			if (!animationName.equals("undefined")) {
				animatable.getEntityData().set(HornetHarbingerEntity.ANIMATION, "undefined");
				animatable.animationprocedure = animationName;
			}
			animatable.applySyncedControllerAnimations();
		}
		// Worked case for an entity that matches two blocks. Suppose the HornetHarbingerEntity
		// block above already reset the entry this block reads. This block then finds "undefined",
		// leaves animationprocedure as the earlier block set it, and only calls
		// applySyncedControllerAnimations a second time. If the two blocks read different entries,
		// each consumes its own.
		if (event.getEntity() instanceof HornetHarbingerGiantEntity animatable) {
			String animationName = animatable.getSyncedAnimation();
			if (!animationName.equals("undefined")) {
				animatable.getEntityData().set(HornetHarbingerGiantEntity.ANIMATION, "undefined");
				animatable.animationprocedure = animationName;
			}
			animatable.applySyncedControllerAnimations();
		}
		if (event.getEntity() instanceof MosquitoMorbidityEntity animatable) {
			String animationName = animatable.getSyncedAnimation();
			if (!animationName.equals("undefined")) {
				animatable.getEntityData().set(MosquitoMorbidityEntity.ANIMATION, "undefined");
				animatable.animationprocedure = animationName;
			}
			animatable.applySyncedControllerAnimations();
		}
		if (event.getEntity() instanceof SpiderMothSummonEntity animatable) {
			String animationName = animatable.getSyncedAnimation();
			if (!animationName.equals("undefined")) {
				animatable.getEntityData().set(SpiderMothSummonEntity.ANIMATION, "undefined");
				animatable.animationprocedure = animationName;
			}
			animatable.applySyncedControllerAnimations();
		}
		if (event.getEntity() instanceof LongLegsFlyEntity animatable) {
			String animationName = animatable.getSyncedAnimation();
			if (!animationName.equals("undefined")) {
				animatable.getEntityData().set(LongLegsFlyEntity.ANIMATION, "undefined");
				animatable.animationprocedure = animationName;
			}
			animatable.applySyncedControllerAnimations();
		}
		// instanceof also accepts subclasses. A subclass of ScorpioidBloodlusterEntity that has no
		// check of its own is still handled here, and this class's ANIMATION key is the one reset
		// for it.
		if (event.getEntity() instanceof ScorpioidBloodlusterEntity animatable) {
			String animationName = animatable.getSyncedAnimation();
			if (!animationName.equals("undefined")) {
				animatable.getEntityData().set(ScorpioidBloodlusterEntity.ANIMATION, "undefined");
				animatable.animationprocedure = animationName;
			}
			animatable.applySyncedControllerAnimations();
		}
		if (event.getEntity() instanceof ScorpioidCloneEntity animatable) {
			String animationName = animatable.getSyncedAnimation();
			if (!animationName.equals("undefined")) {
				animatable.getEntityData().set(ScorpioidCloneEntity.ANIMATION, "undefined");
				animatable.animationprocedure = animationName;
			}
			animatable.applySyncedControllerAnimations();
		}
		if (event.getEntity() instanceof ScorpioidInitialEntity animatable) {
			String animationName = animatable.getSyncedAnimation();
			if (!animationName.equals("undefined")) {
				animatable.getEntityData().set(ScorpioidInitialEntity.ANIMATION, "undefined");
				animatable.animationprocedure = animationName;
			}
			animatable.applySyncedControllerAnimations();
		}
		if (event.getEntity() instanceof SpiderMothSummonLarvaeEntity animatable) {
			String animationName = animatable.getSyncedAnimation();
			if (!animationName.equals("undefined")) {
				animatable.getEntityData().set(SpiderMothSummonLarvaeEntity.ANIMATION, "undefined");
				animatable.animationprocedure = animationName;
			}
			animatable.applySyncedControllerAnimations();
		}
		if (event.getEntity() instanceof ScorpioidChaserHallucinationEntity animatable) {
			String animationName = animatable.getSyncedAnimation();
			if (!animationName.equals("undefined")) {
				animatable.getEntityData().set(ScorpioidChaserHallucinationEntity.ANIMATION, "undefined");
				animatable.animationprocedure = animationName;
			}
			animatable.applySyncedControllerAnimations();
		}
		// Each AntArsonist variant below has its own block and its own ANIMATION key. Only the
		// class tested here decides which key is cleared.
		if (event.getEntity() instanceof AntArsonistEntity animatable) {
			String animationName = animatable.getSyncedAnimation();
			if (!animationName.equals("undefined")) {
				// The key reset here is AntArsonistEntity's own, whatever the runtime class of the
				// entity. Any class that matches both this check and a later AntArsonist check has
				// two keys reset in one tick, one by each block.
				animatable.getEntityData().set(AntArsonistEntity.ANIMATION, "undefined");
				animatable.animationprocedure = animationName;
			}
			animatable.applySyncedControllerAnimations();
		}
		if (event.getEntity() instanceof LocustLandscourgeEntity animatable) {
			String animationName = animatable.getSyncedAnimation();
			if (!animationName.equals("undefined")) {
				animatable.getEntityData().set(LocustLandscourgeEntity.ANIMATION, "undefined");
				animatable.animationprocedure = animationName;
			}
			animatable.applySyncedControllerAnimations();
		}
		if (event.getEntity() instanceof SpiderProwlerEntity animatable) {
			String animationName = animatable.getSyncedAnimation();
			if (!animationName.equals("undefined")) {
				animatable.getEntityData().set(SpiderProwlerEntity.ANIMATION, "undefined");
				animatable.animationprocedure = animationName;
			}
			animatable.applySyncedControllerAnimations();
		}
		if (event.getEntity() instanceof GiantWebEntity animatable) {
			String animationName = animatable.getSyncedAnimation();
			if (!animationName.equals("undefined")) {
				animatable.getEntityData().set(GiantWebEntity.ANIMATION, "undefined");
				animatable.animationprocedure = animationName;
			}
			animatable.applySyncedControllerAnimations();
		}
		if (event.getEntity() instanceof SpiderJumpEntity animatable) {
			String animationName = animatable.getSyncedAnimation();
			if (!animationName.equals("undefined")) {
				animatable.getEntityData().set(SpiderJumpEntity.ANIMATION, "undefined");
				animatable.animationprocedure = animationName;
			}
			animatable.applySyncedControllerAnimations();
		}
		if (event.getEntity() instanceof FlyFestererEntity animatable) {
			String animationName = animatable.getSyncedAnimation();
			if (!animationName.equals("undefined")) {
				animatable.getEntityData().set(FlyFestererEntity.ANIMATION, "undefined");
				animatable.animationprocedure = animationName;
			}
			animatable.applySyncedControllerAnimations();
		}
		// SpiderMothEntity is tested here, well after the other SpiderMoth-named checks. Shared
		// name prefixes say nothing about inheritance. What decides a match is whether the runtime
		// class is this type or a subclass of it.
		if (event.getEntity() instanceof SpiderMothEntity animatable) {
			String animationName = animatable.getSyncedAnimation();
			if (!animationName.equals("undefined")) {
				animatable.getEntityData().set(SpiderMothEntity.ANIMATION, "undefined");
				animatable.animationprocedure = animationName;
			}
			animatable.applySyncedControllerAnimations();
		}
		if (event.getEntity() instanceof ScorpioidShadowCloneEntity animatable) {
			String animationName = animatable.getSyncedAnimation();
			if (!animationName.equals("undefined")) {
				animatable.getEntityData().set(ScorpioidShadowCloneEntity.ANIMATION, "undefined");
				animatable.animationprocedure = animationName;
			}
			animatable.applySyncedControllerAnimations();
		}
		if (event.getEntity() instanceof ButterflyBewitcherGiantEntity animatable) {
			String animationName = animatable.getSyncedAnimation();
			if (!animationName.equals("undefined")) {
				animatable.getEntityData().set(ButterflyBewitcherGiantEntity.ANIMATION, "undefined");
				animatable.animationprocedure = animationName;
			}
			animatable.applySyncedControllerAnimations();
		}
		if (event.getEntity() instanceof MillipedeMarauderEntity animatable) {
			String animationName = animatable.getSyncedAnimation();
			if (!animationName.equals("undefined")) {
				animatable.getEntityData().set(MillipedeMarauderEntity.ANIMATION, "undefined");
				animatable.animationprocedure = animationName;
			}
			animatable.applySyncedControllerAnimations();
		}
		if (event.getEntity() instanceof MaggotLarvaeEntity animatable) {
			String animationName = animatable.getSyncedAnimation();
			if (!animationName.equals("undefined")) {
				// The write happens only inside the branch. The entry is therefore written at most
				// once per matching block per tick, and never on ticks that find the sentinel.
				animatable.getEntityData().set(MaggotLarvaeEntity.ANIMATION, "undefined");
				animatable.animationprocedure = animationName;
			}
			animatable.applySyncedControllerAnimations();
		}
		if (event.getEntity() instanceof RoachRiverspawnEntity animatable) {
			String animationName = animatable.getSyncedAnimation();
			if (!animationName.equals("undefined")) {
				animatable.getEntityData().set(RoachRiverspawnEntity.ANIMATION, "undefined");
				animatable.animationprocedure = animationName;
			}
			animatable.applySyncedControllerAnimations();
		}
		if (event.getEntity() instanceof DraconicCloneEntity animatable) {
			String animationName = animatable.getSyncedAnimation();
			if (!animationName.equals("undefined")) {
				animatable.getEntityData().set(DraconicCloneEntity.ANIMATION, "undefined");
				animatable.animationprocedure = animationName;
			}
			animatable.applySyncedControllerAnimations();
		}
		if (event.getEntity() instanceof ButterflyBewitcherEntity animatable) {
			String animationName = animatable.getSyncedAnimation();
			if (!animationName.equals("undefined")) {
				animatable.getEntityData().set(ButterflyBewitcherEntity.ANIMATION, "undefined");
				animatable.animationprocedure = animationName;
			}
			animatable.applySyncedControllerAnimations();
		}
		if (event.getEntity() instanceof DragonflyDreadnoughtEntity animatable) {
			String animationName = animatable.getSyncedAnimation();
			if (!animationName.equals("undefined")) {
				animatable.getEntityData().set(DragonflyDreadnoughtEntity.ANIMATION, "undefined");
				animatable.animationprocedure = animationName;
			}
			animatable.applySyncedControllerAnimations();
		}
		if (event.getEntity() instanceof VoidlasherShadowCloneEntity animatable) {
			String animationName = animatable.getSyncedAnimation();
			if (!animationName.equals("undefined")) {
				animatable.getEntityData().set(VoidlasherShadowCloneEntity.ANIMATION, "undefined");
				animatable.animationprocedure = animationName;
			}
			animatable.applySyncedControllerAnimations();
		}
		if (event.getEntity() instanceof SpiderSnatcherEntity animatable) {
			String animationName = animatable.getSyncedAnimation();
			if (!animationName.equals("undefined")) {
				animatable.getEntityData().set(SpiderSnatcherEntity.ANIMATION, "undefined");
				animatable.animationprocedure = animationName;
			}
			animatable.applySyncedControllerAnimations();
		}
		if (event.getEntity() instanceof CrabConstrictorEntity animatable) {
			String animationName = animatable.getSyncedAnimation();
			if (!animationName.equals("undefined")) {
				animatable.getEntityData().set(CrabConstrictorEntity.ANIMATION, "undefined");
				animatable.animationprocedure = animationName;
			}
			animatable.applySyncedControllerAnimations();
		}
		if (event.getEntity() instanceof MothMoontrackerEntity animatable) {
			String animationName = animatable.getSyncedAnimation();
			if (!animationName.equals("undefined")) {
				animatable.getEntityData().set(MothMoontrackerEntity.ANIMATION, "undefined");
				animatable.animationprocedure = animationName;
			}
			animatable.applySyncedControllerAnimations();
		}
		if (event.getEntity() instanceof ScorpionStrikerEntity animatable) {
			String animationName = animatable.getSyncedAnimation();
			if (!animationName.equals("undefined")) {
				animatable.getEntityData().set(ScorpionStrikerEntity.ANIMATION, "undefined");
				animatable.animationprocedure = animationName;
			}
			animatable.applySyncedControllerAnimations();
		}
		if (event.getEntity() instanceof SmallWebEntity animatable) {
			String animationName = animatable.getSyncedAnimation();
			if (!animationName.equals("undefined")) {
				animatable.getEntityData().set(SmallWebEntity.ANIMATION, "undefined");
				animatable.animationprocedure = animationName;
			}
			animatable.applySyncedControllerAnimations();
		}
		if (event.getEntity() instanceof SolifugeSkulkerEntity animatable) {
			String animationName = animatable.getSyncedAnimation();
			if (!animationName.equals("undefined")) {
				animatable.getEntityData().set(SolifugeSkulkerEntity.ANIMATION, "undefined");
				animatable.animationprocedure = animationName;
			}
			animatable.applySyncedControllerAnimations();
		}
		if (event.getEntity() instanceof EnormousSpiderHallucinationEntity animatable) {
			String animationName = animatable.getSyncedAnimation();
			if (!animationName.equals("undefined")) {
				animatable.getEntityData().set(EnormousSpiderHallucinationEntity.ANIMATION, "undefined");
				animatable.animationprocedure = animationName;
			}
			animatable.applySyncedControllerAnimations();
		}
		if (event.getEntity() instanceof CrabLarvaeEntity animatable) {
			String animationName = animatable.getSyncedAnimation();
			if (!animationName.equals("undefined")) {
				animatable.getEntityData().set(CrabLarvaeEntity.ANIMATION, "undefined");
				animatable.animationprocedure = animationName;
			}
			animatable.applySyncedControllerAnimations();
		}
		if (event.getEntity() instanceof DraconicFlyStalkEntity animatable) {
			String animationName = animatable.getSyncedAnimation();
			if (!animationName.equals("undefined")) {
				animatable.getEntityData().set(DraconicFlyStalkEntity.ANIMATION, "undefined");
				animatable.animationprocedure = animationName;
			}
			animatable.applySyncedControllerAnimations();
		}
		if (event.getEntity() instanceof BeetleBulwarkEntity animatable) {
			String animationName = animatable.getSyncedAnimation();
			if (!animationName.equals("undefined")) {
				animatable.getEntityData().set(BeetleBulwarkEntity.ANIMATION, "undefined");
				animatable.animationprocedure = animationName;
			}
			animatable.applySyncedControllerAnimations();
		}
		if (event.getEntity() instanceof ScarabSummonEntity animatable) {
			String animationName = animatable.getSyncedAnimation();
			if (!animationName.equals("undefined")) {
				animatable.getEntityData().set(ScarabSummonEntity.ANIMATION, "undefined");
				// animationprocedure is written directly as a field, not through a method. It must
				// be accessible from this package, and the assignment runs no validation and no
				// other code.
				animatable.animationprocedure = animationName;
			}
			animatable.applySyncedControllerAnimations();
		}
		if (event.getEntity() instanceof SpiderReaperEntity animatable) {
			String animationName = animatable.getSyncedAnimation();
			if (!animationName.equals("undefined")) {
				animatable.getEntityData().set(SpiderReaperEntity.ANIMATION, "undefined");
				animatable.animationprocedure = animationName;
			}
			animatable.applySyncedControllerAnimations();
		}
		// This check comes long after the AntArsonistEntity block. For an entity that matches
		// both, this block runs second, and any name it finds is assigned over the one the earlier
		// block stored on the same tick.
		if (event.getEntity() instanceof AntArsonistWorkerEntity animatable) {
			String animationName = animatable.getSyncedAnimation();
			if (!animationName.equals("undefined")) {
				animatable.getEntityData().set(AntArsonistWorkerEntity.ANIMATION, "undefined");
				animatable.animationprocedure = animationName;
			}
			animatable.applySyncedControllerAnimations();
		}
		if (event.getEntity() instanceof AntArsonistSoldierEntity animatable) {
			String animationName = animatable.getSyncedAnimation();
			if (!animationName.equals("undefined")) {
				animatable.getEntityData().set(AntArsonistSoldierEntity.ANIMATION, "undefined");
				animatable.animationprocedure = animationName;
			}
			animatable.applySyncedControllerAnimations();
		}
		if (event.getEntity() instanceof AntArsonistAlateQueenEntity animatable) {
			String animationName = animatable.getSyncedAnimation();
			if (!animationName.equals("undefined")) {
				animatable.getEntityData().set(AntArsonistAlateQueenEntity.ANIMATION, "undefined");
				animatable.animationprocedure = animationName;
			}
			animatable.applySyncedControllerAnimations();
		}
		if (event.getEntity() instanceof AntArsonistDroneEntity animatable) {
			String animationName = animatable.getSyncedAnimation();
			if (!animationName.equals("undefined")) {
				animatable.getEntityData().set(AntArsonistDroneEntity.ANIMATION, "undefined");
				animatable.animationprocedure = animationName;
			}
			animatable.applySyncedControllerAnimations();
		}
		// The five TermiteTunneler checks sit together but are independent. Each resets only its
		// own class's key, so one of these blocks touches an entity only if that entity is an
		// instance of the class it tests.
		if (event.getEntity() instanceof TermiteTunnelerWorkerEntity animatable) {
			String animationName = animatable.getSyncedAnimation();
			if (!animationName.equals("undefined")) {
				animatable.getEntityData().set(TermiteTunnelerWorkerEntity.ANIMATION, "undefined");
				animatable.animationprocedure = animationName;
			}
			animatable.applySyncedControllerAnimations();
		}
		if (event.getEntity() instanceof TermiteTunnelerSoldierEntity animatable) {
			String animationName = animatable.getSyncedAnimation();
			if (!animationName.equals("undefined")) {
				animatable.getEntityData().set(TermiteTunnelerSoldierEntity.ANIMATION, "undefined");
				animatable.animationprocedure = animationName;
			}
			animatable.applySyncedControllerAnimations();
		}
		if (event.getEntity() instanceof TermiteTunnelerAlateEntity animatable) {
			String animationName = animatable.getSyncedAnimation();
			if (!animationName.equals("undefined")) {
				animatable.getEntityData().set(TermiteTunnelerAlateEntity.ANIMATION, "undefined");
				animatable.animationprocedure = animationName;
			}
			animatable.applySyncedControllerAnimations();
		}
		if (event.getEntity() instanceof TermiteTunnelerKingEntity animatable) {
			String animationName = animatable.getSyncedAnimation();
			if (!animationName.equals("undefined")) {
				animatable.getEntityData().set(TermiteTunnelerKingEntity.ANIMATION, "undefined");
				animatable.animationprocedure = animationName;
			}
			animatable.applySyncedControllerAnimations();
		}
		if (event.getEntity() instanceof TermiteTunnelerQueenEntity animatable) {
			String animationName = animatable.getSyncedAnimation();
			if (!animationName.equals("undefined")) {
				animatable.getEntityData().set(TermiteTunnelerQueenEntity.ANIMATION, "undefined");
				animatable.animationprocedure = animationName;
			}
			animatable.applySyncedControllerAnimations();
		}
		// TORMENTOREntity and the Tormentor* types each get separate blocks. A new variant needs
		// its own block, or its pending name is never consumed and its controllers are never
		// applied.
		if (event.getEntity() instanceof TORMENTOREntity animatable) {
			String animationName = animatable.getSyncedAnimation();
			if (!animationName.equals("undefined")) {
				animatable.getEntityData().set(TORMENTOREntity.ANIMATION, "undefined");
				animatable.animationprocedure = animationName;
			}
			// Nothing here cancels or alters the Pre event. After the apply call, control moves to
			// the next check, and once the chain ends the entity's own tick goes ahead as normal.
			animatable.applySyncedControllerAnimations();
		}
		if (event.getEntity() instanceof MantisMutilatorEntity animatable) {
			String animationName = animatable.getSyncedAnimation();
			if (!animationName.equals("undefined")) {
				animatable.getEntityData().set(MantisMutilatorEntity.ANIMATION, "undefined");
				animatable.animationprocedure = animationName;
			}
			animatable.applySyncedControllerAnimations();
		}
		if (event.getEntity() instanceof TormentorInitialEntity animatable) {
			String animationName = animatable.getSyncedAnimation();
			if (!animationName.equals("undefined")) {
				animatable.getEntityData().set(TormentorInitialEntity.ANIMATION, "undefined");
				animatable.animationprocedure = animationName;
			}
			animatable.applySyncedControllerAnimations();
		}
		if (event.getEntity() instanceof TormentorMothSummonEntity animatable) {
			String animationName = animatable.getSyncedAnimation();
			if (!animationName.equals("undefined")) {
				animatable.getEntityData().set(TormentorMothSummonEntity.ANIMATION, "undefined");
				animatable.animationprocedure = animationName;
			}
			animatable.applySyncedControllerAnimations();
		}
		if (event.getEntity() instanceof TormentorScorpioidSummonEntity animatable) {
			String animationName = animatable.getSyncedAnimation();
			if (!animationName.equals("undefined")) {
				animatable.getEntityData().set(TormentorScorpioidSummonEntity.ANIMATION, "undefined");
				animatable.animationprocedure = animationName;
			}
			animatable.applySyncedControllerAnimations();
		}
		if (event.getEntity() instanceof TormentorVoidlasherSummonEntity animatable) {
			String animationName = animatable.getSyncedAnimation();
			if (!animationName.equals("undefined")) {
				animatable.getEntityData().set(TormentorVoidlasherSummonEntity.ANIMATION, "undefined");
				animatable.animationprocedure = animationName;
			}
			animatable.applySyncedControllerAnimations();
		}
		if (event.getEntity() instanceof TormentorSummonEntity animatable) {
			String animationName = animatable.getSyncedAnimation();
			if (!animationName.equals("undefined")) {
				animatable.getEntityData().set(TormentorSummonEntity.ANIMATION, "undefined");
				animatable.animationprocedure = animationName;
			}
			animatable.applySyncedControllerAnimations();
		}
		if (event.getEntity() instanceof TormentorSphereEntity animatable) {
			String animationName = animatable.getSyncedAnimation();
			if (!animationName.equals("undefined")) {
				animatable.getEntityData().set(TormentorSphereEntity.ANIMATION, "undefined");
				animatable.animationprocedure = animationName;
			}
			animatable.applySyncedControllerAnimations();
		}
		if (event.getEntity() instanceof TormentorCaterpillarEntity animatable) {
			String animationName = animatable.getSyncedAnimation();
			if (!animationName.equals("undefined")) {
				animatable.getEntityData().set(TormentorCaterpillarEntity.ANIMATION, "undefined");
				animatable.animationprocedure = animationName;
			}
			animatable.applySyncedControllerAnimations();
		}
		if (event.getEntity() instanceof TormentorLarvaeEntity animatable) {
			String animationName = animatable.getSyncedAnimation();
			if (!animationName.equals("undefined")) {
				animatable.getEntityData().set(TormentorLarvaeEntity.ANIMATION, "undefined");
				animatable.animationprocedure = animationName;
			}
			animatable.applySyncedControllerAnimations();
		}
		if (event.getEntity() instanceof SmallTormentSphereEntity animatable) {
			String animationName = animatable.getSyncedAnimation();
			if (!animationName.equals("undefined")) {
				animatable.getEntityData().set(SmallTormentSphereEntity.ANIMATION, "undefined");
				animatable.animationprocedure = animationName;
			}
			animatable.applySyncedControllerAnimations();
		}
		if (event.getEntity() instanceof SpiderInfestorEntity animatable) {
			String animationName = animatable.getSyncedAnimation();
			if (!animationName.equals("undefined")) {
				animatable.getEntityData().set(SpiderInfestorEntity.ANIMATION, "undefined");
				animatable.animationprocedure = animationName;
			}
			animatable.applySyncedControllerAnimations();
		}
		if (event.getEntity() instanceof SummonSunBlastEntity animatable) {
			String animationName = animatable.getSyncedAnimation();
			if (!animationName.equals("undefined")) {
				animatable.getEntityData().set(SummonSunBlastEntity.ANIMATION, "undefined");
				animatable.animationprocedure = animationName;
			}
			animatable.applySyncedControllerAnimations();
		}
		if (event.getEntity() instanceof WaspNemesisEntity animatable) {
			String animationName = animatable.getSyncedAnimation();
			if (!animationName.equals("undefined")) {
				animatable.getEntityData().set(WaspNemesisEntity.ANIMATION, "undefined");
				animatable.animationprocedure = animationName;
			}
			animatable.applySyncedControllerAnimations();
		}
		// Same handling as every other block. Only entities whose class matches one of these
		// checks have their synced animation consumed here.
		if (event.getEntity() instanceof SegmentedBodyEntity animatable) {
			// Consume-once behaviour depends on getSyncedAnimation reading the same ANIMATION
			// entry that is reset two lines below. If the two ever differed, the getter would keep
			// returning the old name, and it would be handed over on every tick.
			String animationName = animatable.getSyncedAnimation();
			if (!animationName.equals("undefined")) {
				animatable.getEntityData().set(SegmentedBodyEntity.ANIMATION, "undefined");
				animatable.animationprocedure = animationName;
			}
			animatable.applySyncedControllerAnimations();
		}
		if (event.getEntity() instanceof ArthropleuraAbominationEntity animatable) {
			String animationName = animatable.getSyncedAnimation();
			if (!animationName.equals("undefined")) {
				animatable.getEntityData().set(ArthropleuraAbominationEntity.ANIMATION, "undefined");
				animatable.animationprocedure = animationName;
			}
			animatable.applySyncedControllerAnimations();
		}
		if (event.getEntity() instanceof VenusFlytrapEntity animatable) {
			String animationName = animatable.getSyncedAnimation();
			if (!animationName.equals("undefined")) {
				animatable.getEntityData().set(VenusFlytrapEntity.ANIMATION, "undefined");
				animatable.animationprocedure = animationName;
			}
			animatable.applySyncedControllerAnimations();
		}
		if (event.getEntity() instanceof FlytrapEntity animatable) {
			String animationName = animatable.getSyncedAnimation();
			if (!animationName.equals("undefined")) {
				animatable.getEntityData().set(FlytrapEntity.ANIMATION, "undefined");
				animatable.animationprocedure = animationName;
			}
			animatable.applySyncedControllerAnimations();
		}
		if (event.getEntity() instanceof SpiderAmbusherEntity animatable) {
			String animationName = animatable.getSyncedAnimation();
			if (!animationName.equals("undefined")) {
				animatable.getEntityData().set(SpiderAmbusherEntity.ANIMATION, "undefined");
				animatable.animationprocedure = animationName;
			}
			animatable.applySyncedControllerAnimations();
		}
		if (event.getEntity() instanceof SlowLookTestEntity animatable) {
			String animationName = animatable.getSyncedAnimation();
			if (!animationName.equals("undefined")) {
				animatable.getEntityData().set(SlowLookTestEntity.ANIMATION, "undefined");
				animatable.animationprocedure = animationName;
			}
			animatable.applySyncedControllerAnimations();
		}
		if (event.getEntity() instanceof TormentorLaserEntity animatable) {
			String animationName = animatable.getSyncedAnimation();
			if (!animationName.equals("undefined")) {
				animatable.getEntityData().set(TormentorLaserEntity.ANIMATION, "undefined");
				animatable.animationprocedure = animationName;
			}
			animatable.applySyncedControllerAnimations();
		}
		if (event.getEntity() instanceof GiantEnemySpiderEntity animatable) {
			String animationName = animatable.getSyncedAnimation();
			if (!animationName.equals("undefined")) {
				animatable.getEntityData().set(GiantEnemySpiderEntity.ANIMATION, "undefined");
				animatable.animationprocedure = animationName;
			}
			animatable.applySyncedControllerAnimations();
		}
		if (event.getEntity() instanceof SpiderRecluseEntity animatable) {
			String animationName = animatable.getSyncedAnimation();
			if (!animationName.equals("undefined")) {
				animatable.getEntityData().set(SpiderRecluseEntity.ANIMATION, "undefined");
				animatable.animationprocedure = animationName;
			}
			animatable.applySyncedControllerAnimations();
		}
		if (event.getEntity() instanceof TormentorFlashAnimEntity animatable) {
			String animationName = animatable.getSyncedAnimation();
			if (!animationName.equals("undefined")) {
				animatable.getEntityData().set(TormentorFlashAnimEntity.ANIMATION, "undefined");
				animatable.animationprocedure = animationName;
			}
			animatable.applySyncedControllerAnimations();
		}
		// The three SpiderChaserHallucination checks are not contiguous. The 2 variant follows
		// directly, while the 3 variant comes several blocks later. Their positions matter only
		// for an entity that is an instance of more than one of these types.
		if (event.getEntity() instanceof SpiderChaserHallucinationEntity animatable) {
			String animationName = animatable.getSyncedAnimation();
			if (!animationName.equals("undefined")) {
				animatable.getEntityData().set(SpiderChaserHallucinationEntity.ANIMATION, "undefined");
				animatable.animationprocedure = animationName;
			}
			animatable.applySyncedControllerAnimations();
		}
		if (event.getEntity() instanceof SpiderChaserHallucination2Entity animatable) {
			String animationName = animatable.getSyncedAnimation();
			if (!animationName.equals("undefined")) {
				animatable.getEntityData().set(SpiderChaserHallucination2Entity.ANIMATION, "undefined");
				animatable.animationprocedure = animationName;
			}
			animatable.applySyncedControllerAnimations();
		}
		if (event.getEntity() instanceof CaveWebEntity animatable) {
			String animationName = animatable.getSyncedAnimation();
			if (!animationName.equals("undefined")) {
				animatable.getEntityData().set(CaveWebEntity.ANIMATION, "undefined");
				animatable.animationprocedure = animationName;
			}
			animatable.applySyncedControllerAnimations();
		}
		if (event.getEntity() instanceof SpiderObstructerEntity animatable) {
			String animationName = animatable.getSyncedAnimation();
			if (!animationName.equals("undefined")) {
				animatable.getEntityData().set(SpiderObstructerEntity.ANIMATION, "undefined");
				animatable.animationprocedure = animationName;
			}
			animatable.applySyncedControllerAnimations();
		}
		if (event.getEntity() instanceof HornetProjectileEntity animatable) {
			String animationName = animatable.getSyncedAnimation();
			if (!animationName.equals("undefined")) {
				animatable.getEntityData().set(HornetProjectileEntity.ANIMATION, "undefined");
				animatable.animationprocedure = animationName;
			}
			animatable.applySyncedControllerAnimations();
		}
		if (event.getEntity() instanceof TormentorTestEntity animatable) {
			String animationName = animatable.getSyncedAnimation();
			if (!animationName.equals("undefined")) {
				animatable.getEntityData().set(TormentorTestEntity.ANIMATION, "undefined");
				animatable.animationprocedure = animationName;
			}
			animatable.applySyncedControllerAnimations();
		}
		if (event.getEntity() instanceof SpiderChaserHallucination3Entity animatable) {
			String animationName = animatable.getSyncedAnimation();
			if (!animationName.equals("undefined")) {
				animatable.getEntityData().set(SpiderChaserHallucination3Entity.ANIMATION, "undefined");
				animatable.animationprocedure = animationName;
			}
			animatable.applySyncedControllerAnimations();
		}
		if (event.getEntity() instanceof SpiderLungerEntity animatable) {
			String animationName = animatable.getSyncedAnimation();
			if (!animationName.equals("undefined")) {
				animatable.getEntityData().set(SpiderLungerEntity.ANIMATION, "undefined");
				animatable.animationprocedure = animationName;
			}
			animatable.applySyncedControllerAnimations();
		}
		if (event.getEntity() instanceof StickBugEntity animatable) {
			String animationName = animatable.getSyncedAnimation();
			if (!animationName.equals("undefined")) {
				animatable.getEntityData().set(StickBugEntity.ANIMATION, "undefined");
				animatable.animationprocedure = animationName;
			}
			animatable.applySyncedControllerAnimations();
		}
		if (event.getEntity() instanceof TormentorT2Entity animatable) {
			String animationName = animatable.getSyncedAnimation();
			if (!animationName.equals("undefined")) {
				animatable.getEntityData().set(TormentorT2Entity.ANIMATION, "undefined");
				animatable.animationprocedure = animationName;
			}
			animatable.applySyncedControllerAnimations();
		}
		if (event.getEntity() instanceof TormentorT3Entity animatable) {
			String animationName = animatable.getSyncedAnimation();
			if (!animationName.equals("undefined")) {
				animatable.getEntityData().set(TormentorT3Entity.ANIMATION, "undefined");
				animatable.animationprocedure = animationName;
			}
			animatable.applySyncedControllerAnimations();
		}
		if (event.getEntity() instanceof TormentorT4Entity animatable) {
			String animationName = animatable.getSyncedAnimation();
			if (!animationName.equals("undefined")) {
				animatable.getEntityData().set(TormentorT4Entity.ANIMATION, "undefined");
				animatable.animationprocedure = animationName;
			}
			animatable.applySyncedControllerAnimations();
		}
		if (event.getEntity() instanceof TormentorT5Entity animatable) {
			String animationName = animatable.getSyncedAnimation();
			if (!animationName.equals("undefined")) {
				animatable.getEntityData().set(TormentorT5Entity.ANIMATION, "undefined");
				animatable.animationprocedure = animationName;
			}
			animatable.applySyncedControllerAnimations();
		}
		if (event.getEntity() instanceof TormentorShieldEntity animatable) {
			String animationName = animatable.getSyncedAnimation();
			if (!animationName.equals("undefined")) {
				animatable.getEntityData().set(TormentorShieldEntity.ANIMATION, "undefined");
				animatable.animationprocedure = animationName;
			}
			animatable.applySyncedControllerAnimations();
		}
		if (event.getEntity() instanceof SpiderMatriarchEntity animatable) {
			String animationName = animatable.getSyncedAnimation();
			if (!animationName.equals("undefined")) {
				animatable.getEntityData().set(SpiderMatriarchEntity.ANIMATION, "undefined");
				animatable.animationprocedure = animationName;
			}
			animatable.applySyncedControllerAnimations();
		}
		if (event.getEntity() instanceof SpiderMatriarchLarvaeEntity animatable) {
			String animationName = animatable.getSyncedAnimation();
			if (!animationName.equals("undefined")) {
				animatable.getEntityData().set(SpiderMatriarchLarvaeEntity.ANIMATION, "undefined");
				animatable.animationprocedure = animationName;
			}
			animatable.applySyncedControllerAnimations();
		}
		if (event.getEntity() instanceof ArachnoidTrisectorEntity animatable) {
			String animationName = animatable.getSyncedAnimation();
			if (!animationName.equals("undefined")) {
				animatable.getEntityData().set(ArachnoidTrisectorEntity.ANIMATION, "undefined");
				animatable.animationprocedure = animationName;
			}
			animatable.applySyncedControllerAnimations();
		}
		// Every block has the same five steps in this order: read, compare with the sentinel,
		// reset this class's key, store the local copy, apply. Dropping the reset or swapping the
		// read and the reset changes what gets delivered.
		if (event.getEntity() instanceof DiabolosDecimatorEntity animatable) {
			String animationName = animatable.getSyncedAnimation();
			if (!animationName.equals("undefined")) {
				animatable.getEntityData().set(DiabolosDecimatorEntity.ANIMATION, "undefined");
				animatable.animationprocedure = animationName;
			}
			animatable.applySyncedControllerAnimations();
		}
		if (event.getEntity() instanceof SpiderRecluseDisplayEntity animatable) {
			String animationName = animatable.getSyncedAnimation();
			if (!animationName.equals("undefined")) {
				animatable.getEntityData().set(SpiderRecluseDisplayEntity.ANIMATION, "undefined");
				animatable.animationprocedure = animationName;
			}
			animatable.applySyncedControllerAnimations();
		}
		if (event.getEntity() instanceof ArachnoidTimeCloneEntity animatable) {
			String animationName = animatable.getSyncedAnimation();
			if (!animationName.equals("undefined")) {
				animatable.getEntityData().set(ArachnoidTimeCloneEntity.ANIMATION, "undefined");
				animatable.animationprocedure = animationName;
			}
			animatable.applySyncedControllerAnimations();
		}
		if (event.getEntity() instanceof ArachnoidShadowCloneEntity animatable) {
			String animationName = animatable.getSyncedAnimation();
			if (!animationName.equals("undefined")) {
				animatable.getEntityData().set(ArachnoidShadowCloneEntity.ANIMATION, "undefined");
				animatable.animationprocedure = animationName;
			}
			animatable.applySyncedControllerAnimations();
		}
		if (event.getEntity() instanceof NemesisProjectileEntity animatable) {
			String animationName = animatable.getSyncedAnimation();
			if (!animationName.equals("undefined")) {
				animatable.getEntityData().set(NemesisProjectileEntity.ANIMATION, "undefined");
				animatable.animationprocedure = animationName;
			}
			animatable.applySyncedControllerAnimations();
		}
		if (event.getEntity() instanceof SpiderSinkerEntity animatable) {
			String animationName = animatable.getSyncedAnimation();
			if (!animationName.equals("undefined")) {
				animatable.getEntityData().set(SpiderSinkerEntity.ANIMATION, "undefined");
				animatable.animationprocedure = animationName;
			}
			animatable.applySyncedControllerAnimations();
		}
		if (event.getEntity() instanceof DiabolosDecimatorCloneEntity animatable) {
			String animationName = animatable.getSyncedAnimation();
			if (!animationName.equals("undefined")) {
				animatable.getEntityData().set(DiabolosDecimatorCloneEntity.ANIMATION, "undefined");
				animatable.animationprocedure = animationName;
			}
			animatable.applySyncedControllerAnimations();
		}
		if (event.getEntity() instanceof EntropyConduitEntity animatable) {
			String animationName = animatable.getSyncedAnimation();
			if (!animationName.equals("undefined")) {
				animatable.getEntityData().set(EntropyConduitEntity.ANIMATION, "undefined");
				animatable.animationprocedure = animationName;
			}
			animatable.applySyncedControllerAnimations();
		}
		if (event.getEntity() instanceof DiabolosShadowCloneEntity animatable) {
			String animationName = animatable.getSyncedAnimation();
			if (!animationName.equals("undefined")) {
				animatable.getEntityData().set(DiabolosShadowCloneEntity.ANIMATION, "undefined");
				animatable.animationprocedure = animationName;
			}
			animatable.applySyncedControllerAnimations();
		}
		if (event.getEntity() instanceof SpiderColossusEntity animatable) {
			String animationName = animatable.getSyncedAnimation();
			if (!animationName.equals("undefined")) {
				animatable.getEntityData().set(SpiderColossusEntity.ANIMATION, "undefined");
				animatable.animationprocedure = animationName;
			}
			animatable.applySyncedControllerAnimations();
		}
		if (event.getEntity() instanceof SwarmSummonEntity animatable) {
			String animationName = animatable.getSyncedAnimation();
			if (!animationName.equals("undefined")) {
				animatable.getEntityData().set(SwarmSummonEntity.ANIMATION, "undefined");
				animatable.animationprocedure = animationName;
			}
			animatable.applySyncedControllerAnimations();
		}
		// This is the last check. Any entity type with a synced animation that is absent from this
		// list keeps its pending name, and its controller animations are never applied by this
		// handler.
		if (event.getEntity() instanceof ScorpionImpalerEntity animatable) {
			// Trace with other numbers: the entry holds "strike" on tick 40. The local becomes
			// "strike", the entry is reset, and the field becomes "strike". On tick 41 the read
			// returns "undefined" and only the apply call runs.
			String animationName = animatable.getSyncedAnimation();
			if (!animationName.equals("undefined")) {
				animatable.getEntityData().set(ScorpionImpalerEntity.ANIMATION, "undefined");
				// animationName is declared inside this block and is gone after its closing brace.
				// Once the method returns, animationprocedure is the only place the consumed name
				// remains.
				animatable.animationprocedure = animationName;
			}
			// Nothing follows this call. The method returns normally after the last block, returns
			// no value and leaves the event untouched, so a match in any block never stops the
			// entity's own tick.
			animatable.applySyncedControllerAnimations();
		}
	}
}
