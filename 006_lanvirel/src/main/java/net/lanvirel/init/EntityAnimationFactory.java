/*
 * Drives the mod's built-in creature animations by hooking Forge's per-tick living-entity event.
 * One static handler receives every LivingTickEvent. It discards the event unless the entity is
 * non-null and its m_9236_() result passes m_5776_(). It then runs the entity through a long chain
 * of instanceof tests against the mod's entity classes, and every matching test calls that class's
 * own applyPortableBuiltinAnimation. The animation work therefore lives in the entity classes, and
 * this code only routes ticks to them. No state is kept between calls, so each call depends only
 * on the entity carried by the event.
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
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public class EntityAnimationFactory {
/**
 * Applies each mod entity's built-in animation on every client-side living tick.
 */
@SubscribeEvent
    public static void onEntityTick(LivingEvent.LivingTickEvent event) {
        // The && chain short-circuits from left to right. getEntity() is used only after it is
        // known to be non-null, and m_9236_() is called only on a real entity. When m_5776_()
        // returns false, the method does nothing for that tick. Going by the method comment above,
        // that is the client-side test, so server-side ticks do not reach any animation call
        // below.
        if (event != null && event.getEntity() != null && event.getEntity().m_9236_().m_5776_()) {
            // Each branch is a separate if, not an else-if, so the tests below still run after one
            // type matches. An entity whose class matches only one of these types pays just for
            // the remaining instanceof checks. A class that extends another listed type would have
            // applyPortableBuiltinAnimation called once per matching branch on the same tick.
            if (event.getEntity() instanceof SpiderMothDwellerEntity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            // The pattern binding gives animatable the concrete entity type. The call therefore
            // resolves against SpiderMothLarvaeEntity's own applyPortableBuiltinAnimation, not
            // against anything on the general type returned by getEntity(). Each animatable
            // variable is scoped to its own block, which is why every branch can reuse the name.
            if (event.getEntity() instanceof SpiderMothLarvaeEntity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            // Clone-named types get the same per-tick call as ordinary creatures. Nothing here
            // checks whether the entity is alive, visible or owned, so any such gating has to
            // happen inside the entity's own method.
            if (event.getEntity() instanceof MothShadowCloneEntity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            // The order of branches matters only when an entity matches more than one type. The
            // matching calls then run top to bottom in the order written here, so keep that order
            // if such overlap exists and one call relies on another having run first.
            if (event.getEntity() instanceof SpiderLarvaeEntity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            if (event.getEntity() instanceof SpiderLarvaeTinyEntity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            // LongLegsEntity and LongLegsTinyEntity are tested separately. Whether the tiny type
            // extends the other decides whether it gets one call or two per tick, so check the
            // class hierarchy before merging or reordering these two branches.
            if (event.getEntity() instanceof LongLegsEntity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            if (event.getEntity() instanceof LongLegsTinyEntity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            // Only living entities reach this handler, because it listens to LivingTickEvent. An
            // animated type that is not a living entity would never be routed here, however many
            // branches were added for it.
            if (event.getEntity() instanceof DwellerSleepSpawnerEntity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            if (event.getEntity() instanceof CentipedeStalkerEntity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            // A player, a vanilla mob or any other unlisted entity falls through every test
            // without effect. There is no default branch, and unknown types produce no error.
            if (event.getEntity() instanceof BloodWormEntity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            if (event.getEntity() instanceof BeetleTickMiteEntity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            if (event.getEntity() instanceof PureStalkingEntity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            if (event.getEntity() instanceof RushScareEntity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            if (event.getEntity() instanceof SpiderBroodEntity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            if (event.getEntity() instanceof SkyStalkerEntity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            if (event.getEntity() instanceof SpiderFlatEntity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            // CentipedeEvictorEntity and CentipedeEvictorLarvaeEntity each have their own branch.
            // The larvae type is caught by the parent test only if it is a subclass, and in that
            // case it would receive this call as well as its own just below.
            if (event.getEntity() instanceof CentipedeEvictorEntity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            if (event.getEntity() instanceof CentipedeEvictorLarvaeEntity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            if (event.getEntity() instanceof TinyCentipedeBreacherEntity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            if (event.getEntity() instanceof SpiderLurkerEntity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            if (event.getEntity() instanceof InvisibleStalkerEntity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            // SpiderFunnelEntity and WebFunnelEntity are tested independently. An entity of either
            // type triggers only its own branch, unless one class derives from the other.
            if (event.getEntity() instanceof SpiderFunnelEntity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            if (event.getEntity() instanceof WebFunnelEntity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            if (event.getEntity() instanceof SpiderGoliathEntity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            if (event.getEntity() instanceof SilverfishSpectreEntity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            if (event.getEntity() instanceof TamedTarantulaEntity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            // The giant hornet is checked after the base hornet. If HornetHarbingerGiantEntity
            // extended HornetHarbingerEntity, the base call would come first on each tick, then
            // the giant's.
            if (event.getEntity() instanceof HornetHarbingerEntity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            if (event.getEntity() instanceof HornetHarbingerGiantEntity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            if (event.getEntity() instanceof MosquitoMorbidityEntity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            if (event.getEntity() instanceof SpiderMothSummonEntity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            if (event.getEntity() instanceof LongLegsFlyEntity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            if (event.getEntity() instanceof ScorpioidBloodlusterEntity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            // The scorpioid clone, initial and shadow-clone types are spread through the chain
            // rather than grouped. Position makes no difference unless the classes are related,
            // because every branch is reached regardless of earlier matches.
            if (event.getEntity() instanceof ScorpioidCloneEntity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            if (event.getEntity() instanceof ScorpioidInitialEntity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            if (event.getEntity() instanceof SpiderMothSummonLarvaeEntity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            if (event.getEntity() instanceof ScorpioidChaserHallucinationEntity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            // AntArsonistEntity is tested well before the caste types further down. Any caste
            // class that extends it would get this call and its own caste call within the same
            // tick.
            if (event.getEntity() instanceof AntArsonistEntity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            if (event.getEntity() instanceof LocustLandscourgeEntity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            if (event.getEntity() instanceof SpiderProwlerEntity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            // Web-named types still come through this handler as the entity of a living tick
            // event. They are animated every client tick like the creatures, with no distinction
            // made here.
            if (event.getEntity() instanceof GiantWebEntity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            if (event.getEntity() instanceof SpiderJumpEntity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            if (event.getEntity() instanceof FlyFestererEntity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            if (event.getEntity() instanceof SpiderMothEntity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            if (event.getEntity() instanceof ScorpioidShadowCloneEntity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            // The giant butterfly comes before ButterflyBewitcherEntity. If the giant were a
            // subclass, both branches would fire, with the giant's call made first.
            if (event.getEntity() instanceof ButterflyBewitcherGiantEntity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            if (event.getEntity() instanceof MillipedeMarauderEntity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            if (event.getEntity() instanceof MaggotLarvaeEntity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            if (event.getEntity() instanceof RoachRiverspawnEntity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            if (event.getEntity() instanceof DraconicCloneEntity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            if (event.getEntity() instanceof ButterflyBewitcherEntity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            if (event.getEntity() instanceof DragonflyDreadnoughtEntity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            if (event.getEntity() instanceof VoidlasherShadowCloneEntity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            if (event.getEntity() instanceof SpiderSnatcherEntity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            // Every living entity ticking on the client passes through the full chain on every
            // tick, including entities that matched an early branch. A match does not stop the
            // later instanceof tests from running.
            if (event.getEntity() instanceof CrabConstrictorEntity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            if (event.getEntity() instanceof MothMoontrackerEntity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            if (event.getEntity() instanceof ScorpionStrikerEntity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            if (event.getEntity() instanceof SmallWebEntity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            if (event.getEntity() instanceof SolifugeSkulkerEntity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            if (event.getEntity() instanceof EnormousSpiderHallucinationEntity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            if (event.getEntity() instanceof CrabLarvaeEntity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            if (event.getEntity() instanceof DraconicFlyStalkEntity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            if (event.getEntity() instanceof BeetleBulwarkEntity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            if (event.getEntity() instanceof ScarabSummonEntity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            if (event.getEntity() instanceof SpiderReaperEntity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            // The four ant caste types follow as their own consecutive branches. Each is matched
            // on its exact class or any subclass, independently of the others.
            if (event.getEntity() instanceof AntArsonistWorkerEntity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            if (event.getEntity() instanceof AntArsonistSoldierEntity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            if (event.getEntity() instanceof AntArsonistAlateQueenEntity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            if (event.getEntity() instanceof AntArsonistDroneEntity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            // The termite caste branches work the same way as the ant castes. Adding or removing
            // one affects no other branch, because none of them returns early or changes shared
            // state.
            if (event.getEntity() instanceof TermiteTunnelerWorkerEntity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            if (event.getEntity() instanceof TermiteTunnelerSoldierEntity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            if (event.getEntity() instanceof TermiteTunnelerAlateEntity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            if (event.getEntity() instanceof TermiteTunnelerKingEntity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            if (event.getEntity() instanceof TermiteTunnelerQueenEntity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            // TORMENTOREntity is matched like every other type. The name is used exactly as the
            // class declares it, and the import must match that spelling.
            if (event.getEntity() instanceof TORMENTOREntity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            if (event.getEntity() instanceof MantisMutilatorEntity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            if (event.getEntity() instanceof TormentorInitialEntity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            if (event.getEntity() instanceof TormentorMothSummonEntity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            if (event.getEntity() instanceof TormentorScorpioidSummonEntity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            if (event.getEntity() instanceof TormentorVoidlasherSummonEntity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            // TormentorSummonEntity is tested after the three more specific summon types. If those
            // extend it, an entity of any of them would receive two calls per tick, its own first
            // and then this one.
            if (event.getEntity() instanceof TormentorSummonEntity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            if (event.getEntity() instanceof TormentorSphereEntity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            if (event.getEntity() instanceof TormentorCaterpillarEntity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            if (event.getEntity() instanceof TormentorLarvaeEntity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            // SmallTormentSphereEntity has its own branch after TormentorSphereEntity. A subclass
            // relationship between them would again mean two calls for the smaller sphere.
            if (event.getEntity() instanceof SmallTormentSphereEntity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            if (event.getEntity() instanceof SpiderInfestorEntity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            if (event.getEntity() instanceof SummonSunBlastEntity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            if (event.getEntity() instanceof WaspNemesisEntity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            // SegmentedBodyEntity is animated on the same per-tick path as full creatures. Any
            // coordination with a parent or head entity must happen inside its own method, since
            // nothing here links entities.
            if (event.getEntity() instanceof SegmentedBodyEntity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            if (event.getEntity() instanceof ArthropleuraAbominationEntity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            // VenusFlytrapEntity and FlytrapEntity are separate classes with separate branches.
            // Matching one says nothing about the other unless they share a hierarchy.
            if (event.getEntity() instanceof VenusFlytrapEntity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            if (event.getEntity() instanceof FlytrapEntity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            if (event.getEntity() instanceof SpiderAmbusherEntity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            // Test-named types such as SlowLookTestEntity are not gated behind any debug flag
            // here. On the client they are animated whenever they exist and tick.
            if (event.getEntity() instanceof SlowLookTestEntity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            // Laser and projectile-named types reach their branch only when that object arrives as
            // the entity of a living tick event. Objects ticked some other way are never seen by
            // this handler.
            if (event.getEntity() instanceof TormentorLaserEntity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            if (event.getEntity() instanceof GiantEnemySpiderEntity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            if (event.getEntity() instanceof SpiderRecluseEntity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            // TormentorFlashAnimEntity is handled like the creatures. Its animation runs only
            // while it exists as a living entity on the client, so it ends as soon as the entity
            // stops ticking.
            if (event.getEntity() instanceof TormentorFlashAnimEntity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            if (event.getEntity() instanceof SpiderChaserHallucinationEntity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            // The numbered hallucination variants are separate classes. The third variant's branch
            // sits further down, after TormentorTestEntity, which is harmless because the tests do
            // not depend on one another.
            if (event.getEntity() instanceof SpiderChaserHallucination2Entity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            if (event.getEntity() instanceof CaveWebEntity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            if (event.getEntity() instanceof SpiderObstructerEntity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            if (event.getEntity() instanceof HornetProjectileEntity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            if (event.getEntity() instanceof TormentorTestEntity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            if (event.getEntity() instanceof SpiderChaserHallucination3Entity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            if (event.getEntity() instanceof SpiderLungerEntity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            if (event.getEntity() instanceof StickBugEntity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            // The numbered Tormentor types T2 to T5 each get their own branch in sequence. If they
            // formed a subclass chain, a higher tier would trigger the branch of every tier it
            // extends.
            if (event.getEntity() instanceof TormentorT2Entity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            if (event.getEntity() instanceof TormentorT3Entity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            if (event.getEntity() instanceof TormentorT4Entity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            if (event.getEntity() instanceof TormentorT5Entity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            // TormentorShieldEntity receives its call even while a related boss entity is ticking.
            // Each entity ticks separately, so the two calls come from different events.
            if (event.getEntity() instanceof TormentorShieldEntity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            if (event.getEntity() instanceof SpiderMatriarchEntity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            // SpiderMatriarchLarvaeEntity follows its parent type's branch. It gets a second call
            // only if it actually extends SpiderMatriarchEntity.
            if (event.getEntity() instanceof SpiderMatriarchLarvaeEntity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            if (event.getEntity() instanceof ArachnoidTrisectorEntity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            if (event.getEntity() instanceof DiabolosDecimatorEntity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            // SpiderRecluseDisplayEntity is tested apart from SpiderRecluseEntity earlier in the
            // chain. If the display type were a subclass, it would also run the recluse branch
            // before this one.
            if (event.getEntity() instanceof SpiderRecluseDisplayEntity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            // The time clone and shadow clone are tested as types of their own. Neither is caught
            // by ArachnoidTrisectorEntity's branch unless it extends that class.
            if (event.getEntity() instanceof ArachnoidTimeCloneEntity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            if (event.getEntity() instanceof ArachnoidShadowCloneEntity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            if (event.getEntity() instanceof NemesisProjectileEntity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            if (event.getEntity() instanceof SpiderSinkerEntity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            // DiabolosDecimatorCloneEntity comes after DiabolosDecimatorEntity. An inheritance
            // link would give the clone the parent's call first, then its own.
            if (event.getEntity() instanceof DiabolosDecimatorCloneEntity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            if (event.getEntity() instanceof EntropyConduitEntity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            // DiabolosShadowCloneEntity has a separate branch from DiabolosDecimatorCloneEntity,
            // so each clone kind is matched on its own class.
            if (event.getEntity() instanceof DiabolosShadowCloneEntity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            if (event.getEntity() instanceof SpiderColossusEntity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            if (event.getEntity() instanceof SwarmSummonEntity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
            // This is the last branch, and control leaves the method after it with nothing
            // returned. To animate a new entity, import its class and add a branch shaped like
            // this one. If the new class extends a listed type, that type's branch will also fire
            // for it.
            if (event.getEntity() instanceof ScorpionImpalerEntity animatable) {
                animatable.applyPortableBuiltinAnimation();
            }
        }
    }
}
