/*
 * Registers every entity type in the lanvirel namespace and supplies the per-type data the game
 * asks for once those types exist. Each static field is initialized at class load through
 * register, which queues a supplier on REGISTRY. The EntityType itself is only built when the
 * entity type registry fires, and the DeferredHolder fields resolve to it from then on. Two static
 * event handlers read those holders later: init forwards RegisterSpawnPlacementsEvent to a subset
 * of entity classes, and registerAttributes pairs every non-MISC type with the attribute supplier
 * its class builds. Adding a type means a field here, an attribute line if its class is a
 * LivingEntity, and an init call if it has spawn placement rules.
 */
package net.lanvirel.init;

import net.lanvirel.entity.AbyssExplosiveEntity;
import net.lanvirel.entity.AntArsonistAlateQueenEntity;
import net.lanvirel.entity.AntArsonistDroneEntity;
import net.lanvirel.entity.AntArsonistEntity;
import net.lanvirel.entity.AntArsonistSoldierEntity;
import net.lanvirel.entity.AntArsonistWorkerEntity;
import net.lanvirel.entity.AnyDimensionSpawnerEntity;
import net.lanvirel.entity.AoEflame2Entity;
import net.lanvirel.entity.AoEflameEntity;
import net.lanvirel.entity.ArachnoidShadowCloneEntity;
import net.lanvirel.entity.ArachnoidTimeCloneEntity;
import net.lanvirel.entity.ArachnoidTrisectorEntity;
import net.lanvirel.entity.ArthropleuraAbominationEntity;
import net.lanvirel.entity.AscendSphereAnimEntity;
import net.lanvirel.entity.AscendantArrowEntity;
import net.lanvirel.entity.AscendedTormentProjectileEntity;
import net.lanvirel.entity.BeetleBulwarkEntity;
import net.lanvirel.entity.BeetleTickMiteEntity;
import net.lanvirel.entity.BlockTestEntity;
import net.lanvirel.entity.BloodProjectileEntity;
import net.lanvirel.entity.BloodWormEntity;
import net.lanvirel.entity.BloodthirstyTendrilEntity;
import net.lanvirel.entity.ButterflyBewitcherEntity;
import net.lanvirel.entity.ButterflyBewitcherGiantEntity;
import net.lanvirel.entity.CaveWebEntity;
import net.lanvirel.entity.CentipedeEvictorEntity;
import net.lanvirel.entity.CentipedeEvictorLarvaeEntity;
import net.lanvirel.entity.CentipedeStalkerEntity;
import net.lanvirel.entity.ChronoShotEntity;
import net.lanvirel.entity.ChronoSpearShotEntity;
import net.lanvirel.entity.ColossusWebEntity;
import net.lanvirel.entity.CrabConstrictorEntity;
import net.lanvirel.entity.CrabLarvaeEntity;
import net.lanvirel.entity.CrawlingRandomEntity;
import net.lanvirel.entity.DiabolosDecimatorCloneEntity;
import net.lanvirel.entity.DiabolosDecimatorEntity;
import net.lanvirel.entity.DiabolosShadowCloneEntity;
import net.lanvirel.entity.DisappearInvisibleEntity;
import net.lanvirel.entity.DraconFireEntity;
import net.lanvirel.entity.DraconicCloneEntity;
import net.lanvirel.entity.DraconicFlyStalkEntity;
import net.lanvirel.entity.DragonflyDreadnoughtEntity;
import net.lanvirel.entity.DungeonTriggerEntity;
import net.lanvirel.entity.DwellerSleepSpawnerEntity;
import net.lanvirel.entity.EnormousSpiderHallucinationEntity;
import net.lanvirel.entity.EntropyConduitEntity;
import net.lanvirel.entity.FlyFestererEntity;
import net.lanvirel.entity.FlytrapEntity;
import net.lanvirel.entity.GenesisShotEntity;
import net.lanvirel.entity.GiantEnemySpiderEntity;
import net.lanvirel.entity.GiantWebEntity;
import net.lanvirel.entity.GravitonShotEntity;
import net.lanvirel.entity.HomingSparkEntity;
import net.lanvirel.entity.HomingVoidseekerEntity;
import net.lanvirel.entity.HornetHarbingerEntity;
import net.lanvirel.entity.HornetHarbingerGiantEntity;
import net.lanvirel.entity.HornetProjectileEntity;
import net.lanvirel.entity.InsaneModeSpawnsEntity;
import net.lanvirel.entity.InvisibleArrowEntity;
import net.lanvirel.entity.InvisibleStalkerEntity;
import net.lanvirel.entity.JudgementBlastEntity;
import net.lanvirel.entity.LanvirelDisplayEntityEntity;
import net.lanvirel.entity.LocustLandscourgeEntity;
import net.lanvirel.entity.LongLegsEntity;
import net.lanvirel.entity.LongLegsFlyEntity;
import net.lanvirel.entity.LongLegsTinyEntity;
import net.lanvirel.entity.MaggotLarvaeEntity;
import net.lanvirel.entity.MantisMutilatorEntity;
import net.lanvirel.entity.MillipedeMarauderEntity;
import net.lanvirel.entity.MiniatureCoreEntity;
import net.lanvirel.entity.MosquitoMorbidityEntity;
import net.lanvirel.entity.MothMoontrackerEntity;
import net.lanvirel.entity.MothShadowCloneEntity;
import net.lanvirel.entity.NemesisProjectileEntity;
import net.lanvirel.entity.OpalArrowEntity;
import net.lanvirel.entity.PowerHookEntity;
import net.lanvirel.entity.PureStalkingEntity;
import net.lanvirel.entity.RandomLanviRelEntity;
import net.lanvirel.entity.RandomTermiteEntity;
import net.lanvirel.entity.RepellantEntity;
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
import net.lanvirel.entity.SinkholePortalEntity;
import net.lanvirel.entity.SkyStalkerEntity;
import net.lanvirel.entity.SlowLookTestEntity;
import net.lanvirel.entity.SmallTormentSphereEntity;
import net.lanvirel.entity.SmallWebEntity;
import net.lanvirel.entity.SolifugeSkulkerEntity;
import net.lanvirel.entity.SpacetimeAnchorEntity;
import net.lanvirel.entity.SphereAnimEntity;
import net.lanvirel.entity.SpiderAmbusherEntity;
import net.lanvirel.entity.SpiderBroodEntity;
import net.lanvirel.entity.SpiderBroodEntityProjectile;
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
import net.lanvirel.entity.SpinpartitestEntity;
import net.lanvirel.entity.StickBugEntity;
import net.lanvirel.entity.SummonSunBlastEntity;
import net.lanvirel.entity.SwarmSummonEntity;
import net.lanvirel.entity.TORMENTOREntity;
import net.lanvirel.entity.TamedTarantulaEntity;
import net.lanvirel.entity.TeleportGhostEntity;
import net.lanvirel.entity.TermiteTunnelerAlateEntity;
import net.lanvirel.entity.TermiteTunnelerKingEntity;
import net.lanvirel.entity.TermiteTunnelerQueenEntity;
import net.lanvirel.entity.TermiteTunnelerSoldierEntity;
import net.lanvirel.entity.TermiteTunnelerWorkerEntity;
import net.lanvirel.entity.TimeDistortionWaveEntity;
import net.lanvirel.entity.TinyCentipedeBreacherEntity;
import net.lanvirel.entity.TormentBlastEntity;
import net.lanvirel.entity.TormentExplosiveEntity;
import net.lanvirel.entity.TormentRifleEntity;
import net.lanvirel.entity.TormentVoidSpearEntity;
import net.lanvirel.entity.TormentorCaterpillarEntity;
import net.lanvirel.entity.TormentorFlashAnimEntity;
import net.lanvirel.entity.TormentorHitboxEntity;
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
import net.lanvirel.entity.TormentorTendrilEntity;
import net.lanvirel.entity.TormentorTestEntity;
import net.lanvirel.entity.TormentorVoidlasherSummonEntity;
import net.lanvirel.entity.VenomSpitEntity;
import net.lanvirel.entity.VenusFlytrapEntity;
import net.lanvirel.entity.VoidSpearEntity;
import net.lanvirel.entity.VoidlasherShadowCloneEntity;
import net.lanvirel.entity.VortexBlastEntity;
import net.lanvirel.entity.WarpStaffDirectionEntity;
import net.lanvirel.entity.WaspNemesisEntity;
import net.lanvirel.entity.WebFunnelEntity;
import net.lanvirel.entity.WebGrappleEntity;
import net.lanvirel.entity.WebHarnessDownEntity;
import net.lanvirel.entity.WebHarnessEntity;
import net.lanvirel.entity.WebHookEntity;
import net.lanvirel.entity.WebRopeEntity;
import net.lanvirel.entity.WebbedArrowEntity;
import net.lanvirel.entity.WidowArrowEntity;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * No dist is given, so the attribute and spawn placement handlers are subscribed on both client
 * and server.
 */
@EventBusSubscriber
public class LanvirelModEntities {
	/**
	 * Entity types exist only once this register is attached to the mod event bus. Every id is
	 * "lanvirel:<name>"; saved worlds, spawn eggs and commands find the types by it.
	 */
	public static final DeferredRegister<EntityType<?>> REGISTRY = DeferredRegister.create(Registries.ENTITY_TYPE, "lanvirel");
	/**
	 * Every field follows one pattern, register(id, Builder.of(constructor, category)), and the
	 * fields run in declaration order when the class is first loaded. That load must happen before
	 * the entity type registry fires, because the DeferredRegister refuses new entries once it has
	 * registered. This first type is MISC and, like every MISC type in this class, has neither an
	 * attribute entry nor a spawn placement call.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<AbyssExplosiveEntity>> ABYSS_EXPLOSIVE = register("abyss_explosive",
			EntityType.Builder.<AbyssExplosiveEntity>of(AbyssExplosiveEntity::new, MobCategory.MISC));
	/**
	 * MONSTER category with an attribute entry but no spawn placement call, while the drone,
	 * soldier and worker below get both.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<AntArsonistEntity>> ANT_ARSONIST = register("ant_arsonist",
			EntityType.Builder.<AntArsonistEntity>of(AntArsonistEntity::new, MobCategory.MONSTER));
	/**
	 * MONSTER with attributes only; AntArsonistAlateQueenEntity.init is never called from the
	 * placement handler.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<AntArsonistAlateQueenEntity>> ANT_ARSONIST_ALATE_QUEEN = register("ant_arsonist_alate_queen",
			EntityType.Builder.<AntArsonistAlateQueenEntity>of(AntArsonistAlateQueenEntity::new, MobCategory.MONSTER));
	/**
	 * CREATURE rather than MONSTER, unlike ANT_ARSONIST, so vanilla natural spawning groups it
	 * with creatures; it gets both attributes and a placement call.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<AntArsonistDroneEntity>> ANT_ARSONIST_DRONE = register("ant_arsonist_drone",
			EntityType.Builder.<AntArsonistDroneEntity>of(AntArsonistDroneEntity::new, MobCategory.CREATURE));
	/**
	 * CREATURE as well, with both an attribute entry and a spawn placement call.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<AntArsonistSoldierEntity>> ANT_ARSONIST_SOLDIER = register("ant_arsonist_soldier",
			EntityType.Builder.<AntArsonistSoldierEntity>of(AntArsonistSoldierEntity::new, MobCategory.CREATURE));
	/**
	 * Third CREATURE ant type, with both attributes and a placement call like the drone and
	 * soldier.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<AntArsonistWorkerEntity>> ANT_ARSONIST_WORKER = register("ant_arsonist_worker",
			EntityType.Builder.<AntArsonistWorkerEntity>of(AntArsonistWorkerEntity::new, MobCategory.CREATURE));
	/**
	 * MONSTER with attributes only; no spawn placement is registered for it here.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<AnyDimensionSpawnerEntity>> ANY_DIMENSION_SPAWNER = register("any_dimension_spawner",
			EntityType.Builder.<AnyDimensionSpawnerEntity>of(AnyDimensionSpawnerEntity::new, MobCategory.MONSTER));
	/**
	 * The id "ao_eflame" is used exactly as written; renaming it would change the saved id. MISC,
	 * so no attribute entry.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<AoEflameEntity>> AO_EFLAME = register("ao_eflame",
			EntityType.Builder.<AoEflameEntity>of(AoEflameEntity::new, MobCategory.MISC));
	/**
	 * A separate type from AO_EFLAME with its own id "ao_eflame_2" and its own constructor; also
	 * MISC.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<AoEflame2Entity>> AO_EFLAME_2 = register("ao_eflame_2",
			EntityType.Builder.<AoEflame2Entity>of(AoEflame2Entity::new, MobCategory.MISC));
	/**
	 * The three arachnoid types are MONSTER with attribute entries and no spawn placement calls.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<ArachnoidShadowCloneEntity>> ARACHNOID_SHADOW_CLONE = register("arachnoid_shadow_clone",
			EntityType.Builder.<ArachnoidShadowCloneEntity>of(ArachnoidShadowCloneEntity::new, MobCategory.MONSTER));
	public static final DeferredHolder<EntityType<?>, EntityType<ArachnoidTimeCloneEntity>> ARACHNOID_TIME_CLONE = register("arachnoid_time_clone",
			EntityType.Builder.<ArachnoidTimeCloneEntity>of(ArachnoidTimeCloneEntity::new, MobCategory.MONSTER));
	public static final DeferredHolder<EntityType<?>, EntityType<ArachnoidTrisectorEntity>> ARACHNOID_TRISECTOR = register("arachnoid_trisector",
			EntityType.Builder.<ArachnoidTrisectorEntity>of(ArachnoidTrisectorEntity::new, MobCategory.MONSTER));
	/**
	 * CREATURE with attributes and a spawn placement call through
	 * ArthropleuraAbominationEntity.init.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<ArthropleuraAbominationEntity>> ARTHROPLEURA_ABOMINATION = register("arthropleura_abomination",
			EntityType.Builder.<ArthropleuraAbominationEntity>of(ArthropleuraAbominationEntity::new, MobCategory.CREATURE));
	/**
	 * MISC; absent from both handlers.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<AscendantArrowEntity>> ASCENDANT_ARROW = register("ascendant_arrow",
			EntityType.Builder.<AscendantArrowEntity>of(AscendantArrowEntity::new, MobCategory.MISC));
	/**
	 * MISC projectile type, absent from both handlers.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<AscendedTormentProjectileEntity>> ASCENDED_TORMENT_PROJECTILE = register("ascended_torment_projectile",
			EntityType.Builder.<AscendedTormentProjectileEntity>of(AscendedTormentProjectileEntity::new, MobCategory.MISC));
	/**
	 * Registered as MONSTER, not MISC, so it has an attribute entry, which requires its class to
	 * be a LivingEntity.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<AscendSphereAnimEntity>> ASCEND_SPHERE_ANIM = register("ascend_sphere_anim",
			EntityType.Builder.<AscendSphereAnimEntity>of(AscendSphereAnimEntity::new, MobCategory.MONSTER));
	/**
	 * MONSTER with both an attribute entry and a spawn placement call, as is BEETLE_TICK_MITE
	 * below.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<BeetleBulwarkEntity>> BEETLE_BULWARK = register("beetle_bulwark",
			EntityType.Builder.<BeetleBulwarkEntity>of(BeetleBulwarkEntity::new, MobCategory.MONSTER));
	public static final DeferredHolder<EntityType<?>, EntityType<BeetleTickMiteEntity>> BEETLE_TICK_MITE = register("beetle_tick_mite",
			EntityType.Builder.<BeetleTickMiteEntity>of(BeetleTickMiteEntity::new, MobCategory.MONSTER));
	/**
	 * MONSTER with attributes only; no placement call.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<BlockTestEntity>> BLOCK_TEST = register("block_test",
			EntityType.Builder.<BlockTestEntity>of(BlockTestEntity::new, MobCategory.MONSTER));
	/**
	 * MISC, so unlike TORMENTOR_TENDRIL (MONSTER, with attributes) it is absent from
	 * registerAttributes.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<BloodthirstyTendrilEntity>> BLOODTHIRSTY_TENDRIL = register("bloodthirsty_tendril",
			EntityType.Builder.<BloodthirstyTendrilEntity>of(BloodthirstyTendrilEntity::new, MobCategory.MISC));
	/**
	 * MISC; absent from both handlers.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<BloodProjectileEntity>> BLOOD_PROJECTILE = register("blood_projectile",
			EntityType.Builder.<BloodProjectileEntity>of(BloodProjectileEntity::new, MobCategory.MISC));
	/**
	 * MONSTER with both attributes and a spawn placement call.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<BloodWormEntity>> BLOOD_WORM = register("blood_worm",
			EntityType.Builder.<BloodWormEntity>of(BloodWormEntity::new, MobCategory.MONSTER));
	/**
	 * CREATURE with both attributes and a placement call; the giant variant below is set up the
	 * same way.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<ButterflyBewitcherEntity>> BUTTERFLY_BEWITCHER = register("butterfly_bewitcher",
			EntityType.Builder.<ButterflyBewitcherEntity>of(ButterflyBewitcherEntity::new, MobCategory.CREATURE));
	public static final DeferredHolder<EntityType<?>, EntityType<ButterflyBewitcherGiantEntity>> BUTTERFLY_BEWITCHER_GIANT = register("butterfly_bewitcher_giant",
			EntityType.Builder.<ButterflyBewitcherGiantEntity>of(ButterflyBewitcherGiantEntity::new, MobCategory.CREATURE));
	/**
	 * The web types differ: CAVE_WEB and GIANT_WEB are MONSTER with attributes only, SMALL_WEB
	 * adds a placement call, and COLOSSUS_WEB is MISC with neither.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<CaveWebEntity>> CAVE_WEB = register("cave_web",
			EntityType.Builder.<CaveWebEntity>of(CaveWebEntity::new, MobCategory.MONSTER));
	/**
	 * All three centipede types below are MONSTER with both attributes and spawn placement calls.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<CentipedeEvictorEntity>> CENTIPEDE_EVICTOR = register("centipede_evictor",
			EntityType.Builder.<CentipedeEvictorEntity>of(CentipedeEvictorEntity::new, MobCategory.MONSTER));
	public static final DeferredHolder<EntityType<?>, EntityType<CentipedeEvictorLarvaeEntity>> CENTIPEDE_EVICTOR_LARVAE = register("centipede_evictor_larvae",
			EntityType.Builder.<CentipedeEvictorLarvaeEntity>of(CentipedeEvictorLarvaeEntity::new, MobCategory.MONSTER));
	public static final DeferredHolder<EntityType<?>, EntityType<CentipedeStalkerEntity>> CENTIPEDE_STALKER = register("centipede_stalker",
			EntityType.Builder.<CentipedeStalkerEntity>of(CentipedeStalkerEntity::new, MobCategory.MONSTER));
	/**
	 * Both chrono shot types are MISC and absent from the handlers.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<ChronoShotEntity>> CHRONO_SHOT = register("chrono_shot",
			EntityType.Builder.<ChronoShotEntity>of(ChronoShotEntity::new, MobCategory.MISC));
	public static final DeferredHolder<EntityType<?>, EntityType<ChronoSpearShotEntity>> CHRONO_SPEAR_SHOT = register("chrono_spear_shot",
			EntityType.Builder.<ChronoSpearShotEntity>of(ChronoSpearShotEntity::new, MobCategory.MISC));
	/**
	 * MISC, so unlike the other web types it has no attribute entry.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<ColossusWebEntity>> COLOSSUS_WEB = register("colossus_web",
			EntityType.Builder.<ColossusWebEntity>of(ColossusWebEntity::new, MobCategory.MISC));
	/**
	 * MONSTER with attributes and a placement call, while CRAB_LARVAE below has attributes only.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<CrabConstrictorEntity>> CRAB_CONSTRICTOR = register("crab_constrictor",
			EntityType.Builder.<CrabConstrictorEntity>of(CrabConstrictorEntity::new, MobCategory.MONSTER));
	public static final DeferredHolder<EntityType<?>, EntityType<CrabLarvaeEntity>> CRAB_LARVAE = register("crab_larvae",
			EntityType.Builder.<CrabLarvaeEntity>of(CrabLarvaeEntity::new, MobCategory.MONSTER));
	/**
	 * MONSTER with attributes only.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<CrawlingRandomEntity>> CRAWLING_RANDOM = register("crawling_random",
			EntityType.Builder.<CrawlingRandomEntity>of(CrawlingRandomEntity::new, MobCategory.MONSTER));
	/**
	 * The three diabolos types are MONSTER with attribute entries and no placement calls.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<DiabolosDecimatorEntity>> DIABOLOS_DECIMATOR = register("diabolos_decimator",
			EntityType.Builder.<DiabolosDecimatorEntity>of(DiabolosDecimatorEntity::new, MobCategory.MONSTER));
	public static final DeferredHolder<EntityType<?>, EntityType<DiabolosDecimatorCloneEntity>> DIABOLOS_DECIMATOR_CLONE = register("diabolos_decimator_clone",
			EntityType.Builder.<DiabolosDecimatorCloneEntity>of(DiabolosDecimatorCloneEntity::new, MobCategory.MONSTER));
	public static final DeferredHolder<EntityType<?>, EntityType<DiabolosShadowCloneEntity>> DIABOLOS_SHADOW_CLONE = register("diabolos_shadow_clone",
			EntityType.Builder.<DiabolosShadowCloneEntity>of(DiabolosShadowCloneEntity::new, MobCategory.MONSTER));
	/**
	 * MISC; absent from both handlers.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<DisappearInvisibleEntity>> DISAPPEAR_INVISIBLE = register("disappear_invisible",
			EntityType.Builder.<DisappearInvisibleEntity>of(DisappearInvisibleEntity::new, MobCategory.MISC));
	/**
	 * MONSTER with attributes only, as is DRACONIC_FLY_STALK below.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<DraconicCloneEntity>> DRACONIC_CLONE = register("draconic_clone",
			EntityType.Builder.<DraconicCloneEntity>of(DraconicCloneEntity::new, MobCategory.MONSTER));
	public static final DeferredHolder<EntityType<?>, EntityType<DraconicFlyStalkEntity>> DRACONIC_FLY_STALK = register("draconic_fly_stalk",
			EntityType.Builder.<DraconicFlyStalkEntity>of(DraconicFlyStalkEntity::new, MobCategory.MONSTER));
	/**
	 * The field name and id say draconic_voidlasher, but the type is built from
	 * SpiderMothDwellerEntity::new. Its attribute entry and spawn placement call both come from
	 * SpiderMothDwellerEntity statics, and any code that needs the SpiderMothDwellerEntity type
	 * must go through this holder.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<SpiderMothDwellerEntity>> DRACONIC_VOIDLASHER = register("draconic_voidlasher",
			EntityType.Builder.<SpiderMothDwellerEntity>of(SpiderMothDwellerEntity::new, MobCategory.MONSTER));
	/**
	 * MISC; absent from both handlers.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<DraconFireEntity>> DRACON_FIRE = register("dracon_fire",
			EntityType.Builder.<DraconFireEntity>of(DraconFireEntity::new, MobCategory.MISC));
	/**
	 * MONSTER with attributes only.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<DragonflyDreadnoughtEntity>> DRAGONFLY_DREADNOUGHT = register("dragonfly_dreadnought",
			EntityType.Builder.<DragonflyDreadnoughtEntity>of(DragonflyDreadnoughtEntity::new, MobCategory.MONSTER));
	/**
	 * MONSTER, not MISC, so it carries an attribute entry even though no placement call is made
	 * for it.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<DungeonTriggerEntity>> DUNGEON_TRIGGER = register("dungeon_trigger",
			EntityType.Builder.<DungeonTriggerEntity>of(DungeonTriggerEntity::new, MobCategory.MONSTER));
	/**
	 * MONSTER with attributes only.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<DwellerSleepSpawnerEntity>> DWELLER_SLEEP_SPAWNER = register("dweller_sleep_spawner",
			EntityType.Builder.<DwellerSleepSpawnerEntity>of(DwellerSleepSpawnerEntity::new, MobCategory.MONSTER));
	/**
	 * MONSTER with both attributes and a spawn placement call.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<EnormousSpiderHallucinationEntity>> ENORMOUS_SPIDER_HALLUCINATION = register("enormous_spider_hallucination",
			EntityType.Builder.<EnormousSpiderHallucinationEntity>of(EnormousSpiderHallucinationEntity::new, MobCategory.MONSTER));
	/**
	 * MONSTER with attributes only.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<EntropyConduitEntity>> ENTROPY_CONDUIT = register("entropy_conduit",
			EntityType.Builder.<EntropyConduitEntity>of(EntropyConduitEntity::new, MobCategory.MONSTER));
	/**
	 * A type distinct from VENUS_FLYTRAP, with its own class; MONSTER with attributes only.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<FlytrapEntity>> FLYTRAP = register("flytrap",
			EntityType.Builder.<FlytrapEntity>of(FlytrapEntity::new, MobCategory.MONSTER));
	/**
	 * MONSTER with both attributes and a placement call.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<FlyFestererEntity>> FLY_FESTERER = register("fly_festerer",
			EntityType.Builder.<FlyFestererEntity>of(FlyFestererEntity::new, MobCategory.MONSTER));
	/**
	 * MISC; absent from both handlers.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<GenesisShotEntity>> GENESIS_SHOT = register("genesis_shot",
			EntityType.Builder.<GenesisShotEntity>of(GenesisShotEntity::new, MobCategory.MISC));
	/**
	 * MONSTER with both attributes and a placement call.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<GiantEnemySpiderEntity>> GIANT_ENEMY_SPIDER = register("giant_enemy_spider",
			EntityType.Builder.<GiantEnemySpiderEntity>of(GiantEnemySpiderEntity::new, MobCategory.MONSTER));
	/**
	 * MONSTER with attributes only.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<GiantWebEntity>> GIANT_WEB = register("giant_web",
			EntityType.Builder.<GiantWebEntity>of(GiantWebEntity::new, MobCategory.MONSTER));
	/**
	 * The graviton, spark and voidseeker shots are all MISC and absent from both handlers.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<GravitonShotEntity>> GRAVITON_SHOT = register("graviton_shot",
			EntityType.Builder.<GravitonShotEntity>of(GravitonShotEntity::new, MobCategory.MISC));
	public static final DeferredHolder<EntityType<?>, EntityType<HomingSparkEntity>> HOMING_SPARK = register("homing_spark",
			EntityType.Builder.<HomingSparkEntity>of(HomingSparkEntity::new, MobCategory.MISC));
	public static final DeferredHolder<EntityType<?>, EntityType<HomingVoidseekerEntity>> HOMING_VOIDSEEKER = register("homing_voidseeker",
			EntityType.Builder.<HomingVoidseekerEntity>of(HomingVoidseekerEntity::new, MobCategory.MISC));
	/**
	 * Both hornet harbinger types are MONSTER with attributes and spawn placement calls.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<HornetHarbingerEntity>> HORNET_HARBINGER = register("hornet_harbinger",
			EntityType.Builder.<HornetHarbingerEntity>of(HornetHarbingerEntity::new, MobCategory.MONSTER));
	public static final DeferredHolder<EntityType<?>, EntityType<HornetHarbingerGiantEntity>> HORNET_HARBINGER_GIANT = register("hornet_harbinger_giant",
			EntityType.Builder.<HornetHarbingerGiantEntity>of(HornetHarbingerGiantEntity::new, MobCategory.MONSTER));
	/**
	 * CREATURE, not MISC like the other projectile-named types, so it has an attribute entry (its
	 * class must be a LivingEntity for event.put to accept it) and a spawn placement call.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<HornetProjectileEntity>> HORNET_PROJECTILE = register("hornet_projectile",
			EntityType.Builder.<HornetProjectileEntity>of(HornetProjectileEntity::new, MobCategory.CREATURE));
	/**
	 * MONSTER with attributes only.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<InsaneModeSpawnsEntity>> INSANE_MODE_SPAWNS = register("insane_mode_spawns",
			EntityType.Builder.<InsaneModeSpawnsEntity>of(InsaneModeSpawnsEntity::new, MobCategory.MONSTER));
	/**
	 * MISC; absent from both handlers.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<InvisibleArrowEntity>> INVISIBLE_ARROW = register("invisible_arrow",
			EntityType.Builder.<InvisibleArrowEntity>of(InvisibleArrowEntity::new, MobCategory.MISC));
	/**
	 * MONSTER with attributes only.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<InvisibleStalkerEntity>> INVISIBLE_STALKER = register("invisible_stalker",
			EntityType.Builder.<InvisibleStalkerEntity>of(InvisibleStalkerEntity::new, MobCategory.MONSTER));
	/**
	 * MISC; absent from both handlers.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<JudgementBlastEntity>> JUDGEMENT_BLAST = register("judgement_blast",
			EntityType.Builder.<JudgementBlastEntity>of(JudgementBlastEntity::new, MobCategory.MISC));
	/**
	 * MONSTER with both attributes and a spawn placement call through
	 * LanvirelDisplayEntityEntity.init.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<LanvirelDisplayEntityEntity>> LANVIREL_DISPLAY_ENTITY = register("lanvirel_display_entity",
			EntityType.Builder.<LanvirelDisplayEntityEntity>of(LanvirelDisplayEntityEntity::new, MobCategory.MONSTER));
	/**
	 * MONSTER with both attributes and a placement call.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<LocustLandscourgeEntity>> LOCUST_LANDSCOURGE = register("locust_landscourge",
			EntityType.Builder.<LocustLandscourgeEntity>of(LocustLandscourgeEntity::new, MobCategory.MONSTER));
	/**
	 * Only LONG_LEGS gets a spawn placement call; the fly and tiny variants below have attribute
	 * entries alone.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<LongLegsEntity>> LONG_LEGS = register("long_legs",
			EntityType.Builder.<LongLegsEntity>of(LongLegsEntity::new, MobCategory.MONSTER));
	public static final DeferredHolder<EntityType<?>, EntityType<LongLegsFlyEntity>> LONG_LEGS_FLY = register("long_legs_fly",
			EntityType.Builder.<LongLegsFlyEntity>of(LongLegsFlyEntity::new, MobCategory.MONSTER));
	public static final DeferredHolder<EntityType<?>, EntityType<LongLegsTinyEntity>> LONG_LEGS_TINY = register("long_legs_tiny",
			EntityType.Builder.<LongLegsTinyEntity>of(LongLegsTinyEntity::new, MobCategory.MONSTER));
	/**
	 * MONSTER with attributes only.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<MaggotLarvaeEntity>> MAGGOT_LARVAE = register("maggot_larvae",
			EntityType.Builder.<MaggotLarvaeEntity>of(MaggotLarvaeEntity::new, MobCategory.MONSTER));
	/**
	 * CREATURE with both attributes and a placement call.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<MantisMutilatorEntity>> MANTIS_MUTILATOR = register("mantis_mutilator",
			EntityType.Builder.<MantisMutilatorEntity>of(MantisMutilatorEntity::new, MobCategory.CREATURE));
	/**
	 * MONSTER with both attributes and a placement call.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<MillipedeMarauderEntity>> MILLIPEDE_MARAUDER = register("millipede_marauder",
			EntityType.Builder.<MillipedeMarauderEntity>of(MillipedeMarauderEntity::new, MobCategory.MONSTER));
	/**
	 * MISC; absent from both handlers.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<MiniatureCoreEntity>> MINIATURE_CORE = register("miniature_core",
			EntityType.Builder.<MiniatureCoreEntity>of(MiniatureCoreEntity::new, MobCategory.MISC));
	/**
	 * The mosquito and both moth types below are MONSTER with attributes and no placement calls.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<MosquitoMorbidityEntity>> MOSQUITO_MORBIDITY = register("mosquito_morbidity",
			EntityType.Builder.<MosquitoMorbidityEntity>of(MosquitoMorbidityEntity::new, MobCategory.MONSTER));
	public static final DeferredHolder<EntityType<?>, EntityType<MothMoontrackerEntity>> MOTH_MOONTRACKER = register("moth_moontracker",
			EntityType.Builder.<MothMoontrackerEntity>of(MothMoontrackerEntity::new, MobCategory.MONSTER));
	public static final DeferredHolder<EntityType<?>, EntityType<MothShadowCloneEntity>> MOTH_SHADOW_CLONE = register("moth_shadow_clone",
			EntityType.Builder.<MothShadowCloneEntity>of(MothShadowCloneEntity::new, MobCategory.MONSTER));
	/**
	 * MONSTER with attributes only, unlike HORNET_PROJECTILE, which is CREATURE and also has a
	 * placement call.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<NemesisProjectileEntity>> NEMESIS_PROJECTILE = register("nemesis_projectile",
			EntityType.Builder.<NemesisProjectileEntity>of(NemesisProjectileEntity::new, MobCategory.MONSTER));
	/**
	 * Both are MISC; absent from both handlers.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<OpalArrowEntity>> OPAL_ARROW = register("opal_arrow",
			EntityType.Builder.<OpalArrowEntity>of(OpalArrowEntity::new, MobCategory.MISC));
	public static final DeferredHolder<EntityType<?>, EntityType<PowerHookEntity>> POWER_HOOK = register("power_hook",
			EntityType.Builder.<PowerHookEntity>of(PowerHookEntity::new, MobCategory.MISC));
	/**
	 * MONSTER with both attributes and a spawn placement call.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<PureStalkingEntity>> PURE_STALKING = register("pure_stalking",
			EntityType.Builder.<PureStalkingEntity>of(PureStalkingEntity::new, MobCategory.MONSTER));
	/**
	 * The id is "random_ar_ph_ex" and the field name matches it, while the class is
	 * RandomLanviRelEntity; its attributes come from that class.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<RandomLanviRelEntity>> RANDOM_AR_PH_EX = register("random_ar_ph_ex",
			EntityType.Builder.<RandomLanviRelEntity>of(RandomLanviRelEntity::new, MobCategory.MONSTER));
	/**
	 * MONSTER with attributes only.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<RandomTermiteEntity>> RANDOM_TERMITE = register("random_termite",
			EntityType.Builder.<RandomTermiteEntity>of(RandomTermiteEntity::new, MobCategory.MONSTER));
	/**
	 * MONSTER with attributes only.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<RepellantEntity>> REPELLANT = register("repellant",
			EntityType.Builder.<RepellantEntity>of(RepellantEntity::new, MobCategory.MONSTER));
	/**
	 * MONSTER with both attributes and a placement call.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<RoachRiverspawnEntity>> ROACH_RIVERSPAWN = register("roach_riverspawn",
			EntityType.Builder.<RoachRiverspawnEntity>of(RoachRiverspawnEntity::new, MobCategory.MONSTER));
	/**
	 * MONSTER with attributes only.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<RushScareEntity>> RUSH_SCARE = register("rush_scare",
			EntityType.Builder.<RushScareEntity>of(RushScareEntity::new, MobCategory.MONSTER));
	/**
	 * MONSTER with attributes only.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<ScarabSummonEntity>> SCARAB_SUMMON = register("scarab_summon",
			EntityType.Builder.<ScarabSummonEntity>of(ScarabSummonEntity::new, MobCategory.MONSTER));
	/**
	 * Bloodluster, chaser hallucination and clone get both attributes and placement calls; the
	 * initial and shadow clone types below get attributes only.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<ScorpioidBloodlusterEntity>> SCORPIOID_BLOODLUSTER = register("scorpioid_bloodluster",
			EntityType.Builder.<ScorpioidBloodlusterEntity>of(ScorpioidBloodlusterEntity::new, MobCategory.MONSTER));
	public static final DeferredHolder<EntityType<?>, EntityType<ScorpioidChaserHallucinationEntity>> SCORPIOID_CHASER_HALLUCINATION = register("scorpioid_chaser_hallucination",
			EntityType.Builder.<ScorpioidChaserHallucinationEntity>of(ScorpioidChaserHallucinationEntity::new, MobCategory.MONSTER));
	public static final DeferredHolder<EntityType<?>, EntityType<ScorpioidCloneEntity>> SCORPIOID_CLONE = register("scorpioid_clone",
			EntityType.Builder.<ScorpioidCloneEntity>of(ScorpioidCloneEntity::new, MobCategory.MONSTER));
	public static final DeferredHolder<EntityType<?>, EntityType<ScorpioidInitialEntity>> SCORPIOID_INITIAL = register("scorpioid_initial",
			EntityType.Builder.<ScorpioidInitialEntity>of(ScorpioidInitialEntity::new, MobCategory.MONSTER));
	public static final DeferredHolder<EntityType<?>, EntityType<ScorpioidShadowCloneEntity>> SCORPIOID_SHADOW_CLONE = register("scorpioid_shadow_clone",
			EntityType.Builder.<ScorpioidShadowCloneEntity>of(ScorpioidShadowCloneEntity::new, MobCategory.MONSTER));
	/**
	 * CREATURE, while SCORPION_STRIKER below is MONSTER; both have attributes and placement calls.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<ScorpionImpalerEntity>> SCORPION_IMPALER = register("scorpion_impaler",
			EntityType.Builder.<ScorpionImpalerEntity>of(ScorpionImpalerEntity::new, MobCategory.CREATURE));
	public static final DeferredHolder<EntityType<?>, EntityType<ScorpionStrikerEntity>> SCORPION_STRIKER = register("scorpion_striker",
			EntityType.Builder.<ScorpionStrikerEntity>of(ScorpionStrikerEntity::new, MobCategory.MONSTER));
	/**
	 * MONSTER with attributes only.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<SegmentedBodyEntity>> SEGMENTED_BODY = register("segmented_body",
			EntityType.Builder.<SegmentedBodyEntity>of(SegmentedBodyEntity::new, MobCategory.MONSTER));
	/**
	 * MONSTER with both attributes and a placement call.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<SilverfishSpectreEntity>> SILVERFISH_SPECTRE = register("silverfish_spectre",
			EntityType.Builder.<SilverfishSpectreEntity>of(SilverfishSpectreEntity::new, MobCategory.MONSTER));
	/**
	 * MONSTER with both attributes and a placement call.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<SinkholePortalEntity>> SINKHOLE_PORTAL = register("sinkhole_portal",
			EntityType.Builder.<SinkholePortalEntity>of(SinkholePortalEntity::new, MobCategory.MONSTER));
	/**
	 * MONSTER with attributes only.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<SkyStalkerEntity>> SKY_STALKER = register("sky_stalker",
			EntityType.Builder.<SkyStalkerEntity>of(SkyStalkerEntity::new, MobCategory.MONSTER));
	/**
	 * MONSTER with attributes only.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<SlowLookTestEntity>> SLOW_LOOK_TEST = register("slow_look_test",
			EntityType.Builder.<SlowLookTestEntity>of(SlowLookTestEntity::new, MobCategory.MONSTER));
	/**
	 * MONSTER, not MISC, so it needs and has an attribute entry; no placement call.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<SmallTormentSphereEntity>> SMALL_TORMENT_SPHERE = register("small_torment_sphere",
			EntityType.Builder.<SmallTormentSphereEntity>of(SmallTormentSphereEntity::new, MobCategory.MONSTER));
	/**
	 * The only web type with a spawn placement call; it also has attributes.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<SmallWebEntity>> SMALL_WEB = register("small_web",
			EntityType.Builder.<SmallWebEntity>of(SmallWebEntity::new, MobCategory.MONSTER));
	/**
	 * MONSTER with attributes only.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<SolifugeSkulkerEntity>> SOLIFUGE_SKULKER = register("solifuge_skulker",
			EntityType.Builder.<SolifugeSkulkerEntity>of(SolifugeSkulkerEntity::new, MobCategory.MONSTER));
	/**
	 * MISC; absent from both handlers.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<SpacetimeAnchorEntity>> SPACETIME_ANCHOR = register("spacetime_anchor",
			EntityType.Builder.<SpacetimeAnchorEntity>of(SpacetimeAnchorEntity::new, MobCategory.MISC));
	/**
	 * MONSTER with attributes only.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<SphereAnimEntity>> SPHERE_ANIM = register("sphere_anim",
			EntityType.Builder.<SphereAnimEntity>of(SphereAnimEntity::new, MobCategory.MONSTER));
	/**
	 * MONSTER with both attributes and a placement call.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<SpiderAmbusherEntity>> SPIDER_AMBUSHER = register("spider_ambusher",
			EntityType.Builder.<SpiderAmbusherEntity>of(SpiderAmbusherEntity::new, MobCategory.MONSTER));
	/**
	 * MONSTER with both attributes and a placement call; its projectile type below is a separate
	 * MISC type.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<SpiderBroodEntity>> SPIDER_BROOD = register("spider_brood",
			EntityType.Builder.<SpiderBroodEntity>of(SpiderBroodEntity::new, MobCategory.MONSTER));
	/**
	 * The class name ends in EntityProjectile rather than Entity; MISC, so absent from both
	 * handlers.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<SpiderBroodEntityProjectile>> SPIDER_BROOD_PROJECTILE = register("spider_brood_projectile",
			EntityType.Builder.<SpiderBroodEntityProjectile>of(SpiderBroodEntityProjectile::new, MobCategory.MISC));
	/**
	 * All three spider chaser hallucination types are MONSTER with attributes only, unlike
	 * SCORPIOID_CHASER_HALLUCINATION, which also has a placement call.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<SpiderChaserHallucinationEntity>> SPIDER_CHASER_HALLUCINATION = register("spider_chaser_hallucination",
			EntityType.Builder.<SpiderChaserHallucinationEntity>of(SpiderChaserHallucinationEntity::new, MobCategory.MONSTER));
	public static final DeferredHolder<EntityType<?>, EntityType<SpiderChaserHallucination2Entity>> SPIDER_CHASER_HALLUCINATION_2 = register("spider_chaser_hallucination_2",
			EntityType.Builder.<SpiderChaserHallucination2Entity>of(SpiderChaserHallucination2Entity::new, MobCategory.MONSTER));
	public static final DeferredHolder<EntityType<?>, EntityType<SpiderChaserHallucination3Entity>> SPIDER_CHASER_HALLUCINATION_3 = register("spider_chaser_hallucination_3",
			EntityType.Builder.<SpiderChaserHallucination3Entity>of(SpiderChaserHallucination3Entity::new, MobCategory.MONSTER));
	/**
	 * CREATURE with both attributes and a placement call.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<SpiderColossusEntity>> SPIDER_COLOSSUS = register("spider_colossus",
			EntityType.Builder.<SpiderColossusEntity>of(SpiderColossusEntity::new, MobCategory.CREATURE));
	/**
	 * CREATURE with both attributes and a placement call.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<SpiderFlatEntity>> SPIDER_FLAT = register("spider_flat",
			EntityType.Builder.<SpiderFlatEntity>of(SpiderFlatEntity::new, MobCategory.CREATURE));
	/**
	 * MONSTER with both attributes and a placement call.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<SpiderFunnelEntity>> SPIDER_FUNNEL = register("spider_funnel",
			EntityType.Builder.<SpiderFunnelEntity>of(SpiderFunnelEntity::new, MobCategory.MONSTER));
	/**
	 * MONSTER with both attributes and a placement call.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<SpiderGoliathEntity>> SPIDER_GOLIATH = register("spider_goliath",
			EntityType.Builder.<SpiderGoliathEntity>of(SpiderGoliathEntity::new, MobCategory.MONSTER));
	/**
	 * MONSTER with both attributes and a placement call.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<SpiderInfestorEntity>> SPIDER_INFESTOR = register("spider_infestor",
			EntityType.Builder.<SpiderInfestorEntity>of(SpiderInfestorEntity::new, MobCategory.MONSTER));
	/**
	 * MONSTER with attributes only.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<SpiderJumpEntity>> SPIDER_JUMP = register("spider_jump",
			EntityType.Builder.<SpiderJumpEntity>of(SpiderJumpEntity::new, MobCategory.MONSTER));
	/**
	 * Both larvae types are MONSTER with attributes and placement calls.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<SpiderLarvaeEntity>> SPIDER_LARVAE = register("spider_larvae",
			EntityType.Builder.<SpiderLarvaeEntity>of(SpiderLarvaeEntity::new, MobCategory.MONSTER));
	public static final DeferredHolder<EntityType<?>, EntityType<SpiderLarvaeTinyEntity>> SPIDER_LARVAE_TINY = register("spider_larvae_tiny",
			EntityType.Builder.<SpiderLarvaeTinyEntity>of(SpiderLarvaeTinyEntity::new, MobCategory.MONSTER));
	/**
	 * CREATURE with both attributes and a placement call.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<SpiderLungerEntity>> SPIDER_LUNGER = register("spider_lunger",
			EntityType.Builder.<SpiderLungerEntity>of(SpiderLungerEntity::new, MobCategory.CREATURE));
	/**
	 * MONSTER with both attributes and a placement call.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<SpiderLurkerEntity>> SPIDER_LURKER = register("spider_lurker",
			EntityType.Builder.<SpiderLurkerEntity>of(SpiderLurkerEntity::new, MobCategory.MONSTER));
	/**
	 * The matriarch and its larvae are MONSTER with attributes only.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<SpiderMatriarchEntity>> SPIDER_MATRIARCH = register("spider_matriarch",
			EntityType.Builder.<SpiderMatriarchEntity>of(SpiderMatriarchEntity::new, MobCategory.MONSTER));
	public static final DeferredHolder<EntityType<?>, EntityType<SpiderMatriarchLarvaeEntity>> SPIDER_MATRIARCH_LARVAE = register("spider_matriarch_larvae",
			EntityType.Builder.<SpiderMatriarchLarvaeEntity>of(SpiderMatriarchLarvaeEntity::new, MobCategory.MONSTER));
	/**
	 * MONSTER with both attributes and a placement call; SPIDER_MOTH_LARVAE below gets attributes
	 * only.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<SpiderMothEntity>> SPIDER_MOTH = register("spider_moth",
			EntityType.Builder.<SpiderMothEntity>of(SpiderMothEntity::new, MobCategory.MONSTER));
	public static final DeferredHolder<EntityType<?>, EntityType<SpiderMothLarvaeEntity>> SPIDER_MOTH_LARVAE = register("spider_moth_larvae",
			EntityType.Builder.<SpiderMothLarvaeEntity>of(SpiderMothLarvaeEntity::new, MobCategory.MONSTER));
	/**
	 * CREATURE with both attributes and a placement call, while its larvae below are MONSTER with
	 * attributes only.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<SpiderMothSummonEntity>> SPIDER_MOTH_SUMMON = register("spider_moth_summon",
			EntityType.Builder.<SpiderMothSummonEntity>of(SpiderMothSummonEntity::new, MobCategory.CREATURE));
	public static final DeferredHolder<EntityType<?>, EntityType<SpiderMothSummonLarvaeEntity>> SPIDER_MOTH_SUMMON_LARVAE = register("spider_moth_summon_larvae",
			EntityType.Builder.<SpiderMothSummonLarvaeEntity>of(SpiderMothSummonLarvaeEntity::new, MobCategory.MONSTER));
	/**
	 * MONSTER with attributes only.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<SpiderObstructerEntity>> SPIDER_OBSTRUCTER = register("spider_obstructer",
			EntityType.Builder.<SpiderObstructerEntity>of(SpiderObstructerEntity::new, MobCategory.MONSTER));
	/**
	 * Prowler, reaper and recluse are MONSTER with both attributes and placement calls.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<SpiderProwlerEntity>> SPIDER_PROWLER = register("spider_prowler",
			EntityType.Builder.<SpiderProwlerEntity>of(SpiderProwlerEntity::new, MobCategory.MONSTER));
	public static final DeferredHolder<EntityType<?>, EntityType<SpiderReaperEntity>> SPIDER_REAPER = register("spider_reaper",
			EntityType.Builder.<SpiderReaperEntity>of(SpiderReaperEntity::new, MobCategory.MONSTER));
	public static final DeferredHolder<EntityType<?>, EntityType<SpiderRecluseEntity>> SPIDER_RECLUSE = register("spider_recluse",
			EntityType.Builder.<SpiderRecluseEntity>of(SpiderRecluseEntity::new, MobCategory.MONSTER));
	/**
	 * MONSTER with attributes only, unlike SPIDER_RECLUSE, which also has a placement call.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<SpiderRecluseDisplayEntity>> SPIDER_RECLUSE_DISPLAY = register("spider_recluse_display",
			EntityType.Builder.<SpiderRecluseDisplayEntity>of(SpiderRecluseDisplayEntity::new, MobCategory.MONSTER));
	/**
	 * MONSTER with attributes only.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<SpiderSinkerEntity>> SPIDER_SINKER = register("spider_sinker",
			EntityType.Builder.<SpiderSinkerEntity>of(SpiderSinkerEntity::new, MobCategory.MONSTER));
	/**
	 * MONSTER with both attributes and a placement call.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<SpiderSnatcherEntity>> SPIDER_SNATCHER = register("spider_snatcher",
			EntityType.Builder.<SpiderSnatcherEntity>of(SpiderSnatcherEntity::new, MobCategory.MONSTER));
	/**
	 * MISC; absent from both handlers.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<SpinpartitestEntity>> SPINPARTITEST = register("spinpartitest",
			EntityType.Builder.<SpinpartitestEntity>of(SpinpartitestEntity::new, MobCategory.MISC));
	/**
	 * MONSTER with attributes only.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<StickBugEntity>> STICK_BUG = register("stick_bug",
			EntityType.Builder.<StickBugEntity>of(StickBugEntity::new, MobCategory.MONSTER));
	/**
	 * MONSTER rather than MISC, so it has an attribute entry; no placement call.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<SummonSunBlastEntity>> SUMMON_SUN_BLAST = register("summon_sun_blast",
			EntityType.Builder.<SummonSunBlastEntity>of(SummonSunBlastEntity::new, MobCategory.MONSTER));
	/**
	 * CREATURE with both attributes and a placement call.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<SwarmSummonEntity>> SWARM_SUMMON = register("swarm_summon",
			EntityType.Builder.<SwarmSummonEntity>of(SwarmSummonEntity::new, MobCategory.CREATURE));
	/**
	 * CREATURE with both attributes and a placement call.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<TamedTarantulaEntity>> TAMED_TARANTULA = register("tamed_tarantula",
			EntityType.Builder.<TamedTarantulaEntity>of(TamedTarantulaEntity::new, MobCategory.CREATURE));
	/**
	 * MONSTER with attributes only.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<TeleportGhostEntity>> TELEPORT_GHOST = register("teleport_ghost",
			EntityType.Builder.<TeleportGhostEntity>of(TeleportGhostEntity::new, MobCategory.MONSTER));
	/**
	 * Among the termite types, the alate and soldier are MONSTER with attributes only, the king
	 * and queen are CREATURE with both, and the worker is MONSTER with both.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<TermiteTunnelerAlateEntity>> TERMITE_TUNNELER_ALATE = register("termite_tunneler_alate",
			EntityType.Builder.<TermiteTunnelerAlateEntity>of(TermiteTunnelerAlateEntity::new, MobCategory.MONSTER));
	public static final DeferredHolder<EntityType<?>, EntityType<TermiteTunnelerKingEntity>> TERMITE_TUNNELER_KING = register("termite_tunneler_king",
			EntityType.Builder.<TermiteTunnelerKingEntity>of(TermiteTunnelerKingEntity::new, MobCategory.CREATURE));
	public static final DeferredHolder<EntityType<?>, EntityType<TermiteTunnelerQueenEntity>> TERMITE_TUNNELER_QUEEN = register("termite_tunneler_queen",
			EntityType.Builder.<TermiteTunnelerQueenEntity>of(TermiteTunnelerQueenEntity::new, MobCategory.CREATURE));
	public static final DeferredHolder<EntityType<?>, EntityType<TermiteTunnelerSoldierEntity>> TERMITE_TUNNELER_SOLDIER = register("termite_tunneler_soldier",
			EntityType.Builder.<TermiteTunnelerSoldierEntity>of(TermiteTunnelerSoldierEntity::new, MobCategory.MONSTER));
	public static final DeferredHolder<EntityType<?>, EntityType<TermiteTunnelerWorkerEntity>> TERMITE_TUNNELER_WORKER = register("termite_tunneler_worker",
			EntityType.Builder.<TermiteTunnelerWorkerEntity>of(TermiteTunnelerWorkerEntity::new, MobCategory.MONSTER));
	/**
	 * MONSTER, not MISC, so it has an attribute entry; no placement call.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<TimeDistortionWaveEntity>> TIME_DISTORTION_WAVE = register("time_distortion_wave",
			EntityType.Builder.<TimeDistortionWaveEntity>of(TimeDistortionWaveEntity::new, MobCategory.MONSTER));
	/**
	 * MONSTER with attributes only.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<TinyCentipedeBreacherEntity>> TINY_CENTIPEDE_BREACHER = register("tiny_centipede_breacher",
			EntityType.Builder.<TinyCentipedeBreacherEntity>of(TinyCentipedeBreacherEntity::new, MobCategory.MONSTER));
	/**
	 * The class is TORMENTOREntity, in upper case; MONSTER with both attributes and a placement
	 * call.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<TORMENTOREntity>> TORMENTOR = register("tormentor",
			EntityType.Builder.<TORMENTOREntity>of(TORMENTOREntity::new, MobCategory.MONSTER));
	/**
	 * MONSTER with attributes only.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<TormentorCaterpillarEntity>> TORMENTOR_CATERPILLAR = register("tormentor_caterpillar",
			EntityType.Builder.<TormentorCaterpillarEntity>of(TormentorCaterpillarEntity::new, MobCategory.MONSTER));
	/**
	 * MONSTER with attributes only.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<TormentorFlashAnimEntity>> TORMENTOR_FLASH_ANIM = register("tormentor_flash_anim",
			EntityType.Builder.<TormentorFlashAnimEntity>of(TormentorFlashAnimEntity::new, MobCategory.MONSTER));
	/**
	 * MONSTER with both attributes and a placement call.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<TormentorHitboxEntity>> TORMENTOR_HITBOX = register("tormentor_hitbox",
			EntityType.Builder.<TormentorHitboxEntity>of(TormentorHitboxEntity::new, MobCategory.MONSTER));
	/**
	 * MONSTER with both attributes and a placement call.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<TormentorInitialEntity>> TORMENTOR_INITIAL = register("tormentor_initial",
			EntityType.Builder.<TormentorInitialEntity>of(TormentorInitialEntity::new, MobCategory.MONSTER));
	/**
	 * MONSTER with both attributes and a placement call.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<TormentorLarvaeEntity>> TORMENTOR_LARVAE = register("tormentor_larvae",
			EntityType.Builder.<TormentorLarvaeEntity>of(TormentorLarvaeEntity::new, MobCategory.MONSTER));
	/**
	 * MONSTER with attributes only; registered as MONSTER rather than MISC, so it needs an
	 * attribute entry.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<TormentorLaserEntity>> TORMENTOR_LASER = register("tormentor_laser",
			EntityType.Builder.<TormentorLaserEntity>of(TormentorLaserEntity::new, MobCategory.MONSTER));
	/**
	 * Both tormentor summon types for moth and scorpioid get attributes and placement calls.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<TormentorMothSummonEntity>> TORMENTOR_MOTH_SUMMON = register("tormentor_moth_summon",
			EntityType.Builder.<TormentorMothSummonEntity>of(TormentorMothSummonEntity::new, MobCategory.MONSTER));
	public static final DeferredHolder<EntityType<?>, EntityType<TormentorScorpioidSummonEntity>> TORMENTOR_SCORPIOID_SUMMON = register("tormentor_scorpioid_summon",
			EntityType.Builder.<TormentorScorpioidSummonEntity>of(TormentorScorpioidSummonEntity::new, MobCategory.MONSTER));
	/**
	 * MONSTER with attributes only, as is TORMENTOR_SPHERE below.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<TormentorShieldEntity>> TORMENTOR_SHIELD = register("tormentor_shield",
			EntityType.Builder.<TormentorShieldEntity>of(TormentorShieldEntity::new, MobCategory.MONSTER));
	public static final DeferredHolder<EntityType<?>, EntityType<TormentorSphereEntity>> TORMENTOR_SPHERE = register("tormentor_sphere",
			EntityType.Builder.<TormentorSphereEntity>of(TormentorSphereEntity::new, MobCategory.MONSTER));
	/**
	 * The only CREATURE among the tormentor types; attributes and a placement call.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<TormentorSummonEntity>> TORMENTOR_SUMMON = register("tormentor_summon",
			EntityType.Builder.<TormentorSummonEntity>of(TormentorSummonEntity::new, MobCategory.CREATURE));
	/**
	 * MONSTER with attributes only.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<TormentorTendrilEntity>> TORMENTOR_TENDRIL = register("tormentor_tendril",
			EntityType.Builder.<TormentorTendrilEntity>of(TormentorTendrilEntity::new, MobCategory.MONSTER));
	/**
	 * MONSTER with both attributes and a placement call.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<TormentorTestEntity>> TORMENTOR_TEST = register("tormentor_test",
			EntityType.Builder.<TormentorTestEntity>of(TormentorTestEntity::new, MobCategory.MONSTER));
	/**
	 * The id "tormentor_t_2" follows the field name with an underscore before the digit; T2 to T5
	 * all get both attributes and placement calls.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<TormentorT2Entity>> TORMENTOR_T_2 = register("tormentor_t_2",
			EntityType.Builder.<TormentorT2Entity>of(TormentorT2Entity::new, MobCategory.MONSTER));
	public static final DeferredHolder<EntityType<?>, EntityType<TormentorT3Entity>> TORMENTOR_T_3 = register("tormentor_t_3",
			EntityType.Builder.<TormentorT3Entity>of(TormentorT3Entity::new, MobCategory.MONSTER));
	public static final DeferredHolder<EntityType<?>, EntityType<TormentorT4Entity>> TORMENTOR_T_4 = register("tormentor_t_4",
			EntityType.Builder.<TormentorT4Entity>of(TormentorT4Entity::new, MobCategory.MONSTER));
	public static final DeferredHolder<EntityType<?>, EntityType<TormentorT5Entity>> TORMENTOR_T_5 = register("tormentor_t_5",
			EntityType.Builder.<TormentorT5Entity>of(TormentorT5Entity::new, MobCategory.MONSTER));
	/**
	 * MONSTER with both attributes and a placement call.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<TormentorVoidlasherSummonEntity>> TORMENTOR_VOIDLASHER_SUMMON = register("tormentor_voidlasher_summon",
			EntityType.Builder.<TormentorVoidlasherSummonEntity>of(TormentorVoidlasherSummonEntity::new, MobCategory.MONSTER));
	/**
	 * The four torment types below are MISC and absent from both handlers.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<TormentBlastEntity>> TORMENT_BLAST = register("torment_blast",
			EntityType.Builder.<TormentBlastEntity>of(TormentBlastEntity::new, MobCategory.MISC));
	public static final DeferredHolder<EntityType<?>, EntityType<TormentExplosiveEntity>> TORMENT_EXPLOSIVE = register("torment_explosive",
			EntityType.Builder.<TormentExplosiveEntity>of(TormentExplosiveEntity::new, MobCategory.MISC));
	public static final DeferredHolder<EntityType<?>, EntityType<TormentRifleEntity>> TORMENT_RIFLE = register("torment_rifle",
			EntityType.Builder.<TormentRifleEntity>of(TormentRifleEntity::new, MobCategory.MISC));
	public static final DeferredHolder<EntityType<?>, EntityType<TormentVoidSpearEntity>> TORMENT_VOID_SPEAR = register("torment_void_spear",
			EntityType.Builder.<TormentVoidSpearEntity>of(TormentVoidSpearEntity::new, MobCategory.MISC));
	/**
	 * MISC; absent from both handlers.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<VenomSpitEntity>> VENOM_SPIT = register("venom_spit",
			EntityType.Builder.<VenomSpitEntity>of(VenomSpitEntity::new, MobCategory.MISC));
	/**
	 * MONSTER with attributes only.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<VenusFlytrapEntity>> VENUS_FLYTRAP = register("venus_flytrap",
			EntityType.Builder.<VenusFlytrapEntity>of(VenusFlytrapEntity::new, MobCategory.MONSTER));
	/**
	 * MONSTER with attributes only.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<VoidlasherShadowCloneEntity>> VOIDLASHER_SHADOW_CLONE = register("voidlasher_shadow_clone",
			EntityType.Builder.<VoidlasherShadowCloneEntity>of(VoidlasherShadowCloneEntity::new, MobCategory.MONSTER));
	/**
	 * Both are MISC; absent from both handlers.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<VoidSpearEntity>> VOID_SPEAR = register("void_spear",
			EntityType.Builder.<VoidSpearEntity>of(VoidSpearEntity::new, MobCategory.MISC));
	public static final DeferredHolder<EntityType<?>, EntityType<VortexBlastEntity>> VORTEX_BLAST = register("vortex_blast",
			EntityType.Builder.<VortexBlastEntity>of(VortexBlastEntity::new, MobCategory.MISC));
	/**
	 * MONSTER with attributes only.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<WarpStaffDirectionEntity>> WARP_STAFF_DIRECTION = register("warp_staff_direction",
			EntityType.Builder.<WarpStaffDirectionEntity>of(WarpStaffDirectionEntity::new, MobCategory.MONSTER));
	/**
	 * MONSTER with both attributes and a placement call.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<WaspNemesisEntity>> WASP_NEMESIS = register("wasp_nemesis",
			EntityType.Builder.<WaspNemesisEntity>of(WaspNemesisEntity::new, MobCategory.MONSTER));
	/**
	 * MISC; absent from both handlers.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<WebbedArrowEntity>> WEBBED_ARROW = register("webbed_arrow",
			EntityType.Builder.<WebbedArrowEntity>of(WebbedArrowEntity::new, MobCategory.MISC));
	/**
	 * MONSTER with both attributes and a spawn placement call, unlike SPIDER_FUNNEL's web
	 * counterparts.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<WebFunnelEntity>> WEB_FUNNEL = register("web_funnel",
			EntityType.Builder.<WebFunnelEntity>of(WebFunnelEntity::new, MobCategory.MONSTER));
	/**
	 * MISC; absent from both handlers.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<WebGrappleEntity>> WEB_GRAPPLE = register("web_grapple",
			EntityType.Builder.<WebGrappleEntity>of(WebGrappleEntity::new, MobCategory.MISC));
	/**
	 * Both harness types are MONSTER with attributes and no placement calls.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<WebHarnessEntity>> WEB_HARNESS = register("web_harness",
			EntityType.Builder.<WebHarnessEntity>of(WebHarnessEntity::new, MobCategory.MONSTER));
	public static final DeferredHolder<EntityType<?>, EntityType<WebHarnessDownEntity>> WEB_HARNESS_DOWN = register("web_harness_down",
			EntityType.Builder.<WebHarnessDownEntity>of(WebHarnessDownEntity::new, MobCategory.MONSTER));
	/**
	 * The hook, rope and widow arrow types are MISC and close the list; none appears in either
	 * handler.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<WebHookEntity>> WEB_HOOK = register("web_hook",
			EntityType.Builder.<WebHookEntity>of(WebHookEntity::new, MobCategory.MISC));
	public static final DeferredHolder<EntityType<?>, EntityType<WebRopeEntity>> WEB_ROPE = register("web_rope",
			EntityType.Builder.<WebRopeEntity>of(WebRopeEntity::new, MobCategory.MISC));
	public static final DeferredHolder<EntityType<?>, EntityType<WidowArrowEntity>> WIDOW_ARROW = register("widow_arrow",
			EntityType.Builder.<WidowArrowEntity>of(WidowArrowEntity::new, MobCategory.MISC));

	/**
	 * The builder is only built inside the supplier, when the entity type registry fires; the
	 * registry key it is given must match the name it is registered under.
	 */
	private static <T extends Entity> DeferredHolder<EntityType<?>, EntityType<T>> register(String registryname, EntityType.Builder<T> entityTypeBuilder) {
		// registryname is used both as the DeferredRegister entry name and as the path of the key
		// passed to build, and that keeps the two in step. For example, "spider_moth" gives the
		// entry and key lanvirel:spider_moth. No sized or other builder option is set, so every
		// type starts from EntityType.Builder defaults. A name that breaks the identifier
		// character rules fails when the entry is created, and registering the same name twice is
		// rejected by the DeferredRegister.
		return REGISTRY.register(registryname, () -> entityTypeBuilder.build(ResourceKey.create(Registries.ENTITY_TYPE, Identifier.fromNamespaceAndPath("lanvirel", registryname))));
	}

	/**
	 * Covers 72 classes, fewer than the 145 living types given attributes below. A type left out
	 * gets no spawn placement registered here, so adding a naturally spawning type needs a line in
	 * this method. The calls follow the field order, so each class sits where its registry id
	 * falls.
	 */
	@SubscribeEvent
	public static void init(RegisterSpawnPlacementsEvent event) {
		// Each call hands the same event to that class's own static init; the placement rules
		// themselves live in those classes.
		AntArsonistDroneEntity.init(event);
		AntArsonistSoldierEntity.init(event);
		AntArsonistWorkerEntity.init(event);
		ArthropleuraAbominationEntity.init(event);
		BeetleBulwarkEntity.init(event);
		BeetleTickMiteEntity.init(event);
		BloodWormEntity.init(event);
		ButterflyBewitcherEntity.init(event);
		ButterflyBewitcherGiantEntity.init(event);
		CentipedeEvictorEntity.init(event);
		CentipedeEvictorLarvaeEntity.init(event);
		CentipedeStalkerEntity.init(event);
		CrabConstrictorEntity.init(event);
		// SpiderMothDwellerEntity stands where the id "draconic_voidlasher" falls in the ordering,
		// because DRACONIC_VOIDLASHER is built from that class.
		SpiderMothDwellerEntity.init(event);
		EnormousSpiderHallucinationEntity.init(event);
		FlyFestererEntity.init(event);
		GiantEnemySpiderEntity.init(event);
		HornetHarbingerEntity.init(event);
		HornetHarbingerGiantEntity.init(event);
		// A projectile-named type with a placement call, matching its CREATURE registration and
		// attribute entry.
		HornetProjectileEntity.init(event);
		// Placement for the type registered as lanvirel_display_entity.
		LanvirelDisplayEntityEntity.init(event);
		LocustLandscourgeEntity.init(event);
		LongLegsEntity.init(event);
		MantisMutilatorEntity.init(event);
		MillipedeMarauderEntity.init(event);
		PureStalkingEntity.init(event);
		RoachRiverspawnEntity.init(event);
		ScorpioidBloodlusterEntity.init(event);
		ScorpioidChaserHallucinationEntity.init(event);
		ScorpioidCloneEntity.init(event);
		ScorpionImpalerEntity.init(event);
		ScorpionStrikerEntity.init(event);
		SilverfishSpectreEntity.init(event);
		SinkholePortalEntity.init(event);
		// SMALL_WEB is the only web type listed; CAVE_WEB and GIANT_WEB get no call.
		SmallWebEntity.init(event);
		SpiderAmbusherEntity.init(event);
		SpiderBroodEntity.init(event);
		SpiderColossusEntity.init(event);
		SpiderFlatEntity.init(event);
		SpiderFunnelEntity.init(event);
		SpiderGoliathEntity.init(event);
		SpiderInfestorEntity.init(event);
		SpiderLarvaeEntity.init(event);
		SpiderLarvaeTinyEntity.init(event);
		SpiderLungerEntity.init(event);
		SpiderLurkerEntity.init(event);
		SpiderMothEntity.init(event);
		// Only the CREATURE summon type is listed; SPIDER_MOTH_SUMMON_LARVAE gets no call.
		SpiderMothSummonEntity.init(event);
		SpiderProwlerEntity.init(event);
		SpiderReaperEntity.init(event);
		SpiderRecluseEntity.init(event);
		SpiderSnatcherEntity.init(event);
		SwarmSummonEntity.init(event);
		TamedTarantulaEntity.init(event);
		TermiteTunnelerKingEntity.init(event);
		TermiteTunnelerQueenEntity.init(event);
		TermiteTunnelerWorkerEntity.init(event);
		// TORMENTOREntity is the upper-case class behind the "tormentor" id.
		TORMENTOREntity.init(event);
		TormentorHitboxEntity.init(event);
		TormentorInitialEntity.init(event);
		TormentorLarvaeEntity.init(event);
		TormentorMothSummonEntity.init(event);
		TormentorScorpioidSummonEntity.init(event);
		TormentorSummonEntity.init(event);
		TormentorTestEntity.init(event);
		// The four tiered tormentor classes follow TormentorTestEntity, matching their field
		// order.
		TormentorT2Entity.init(event);
		TormentorT3Entity.init(event);
		TormentorT4Entity.init(event);
		TormentorT5Entity.init(event);
		TormentorVoidlasherSummonEntity.init(event);
		WaspNemesisEntity.init(event);
		// WebFunnelEntity is the last class listed.
		WebFunnelEntity.init(event);
	}

	/**
	 * A living entity type with no attributes put here cannot be spawned: the game finds no
	 * attribute supplier for it.
	 */
	@SubscribeEvent
	public static void registerAttributes(EntityAttributeCreationEvent event) {
		// event.put accepts only EntityType<? extends LivingEntity>, so each class named here must
		// extend LivingEntity. get() can be called here because this event comes after the entity
		// type registry has bound the holders, while calling it earlier would fail. Each
		// createAttributes() returns a builder, and build() turns it into the supplier stored for
		// the type.
		event.put(ANT_ARSONIST.get(), AntArsonistEntity.createAttributes().build());
		event.put(ANT_ARSONIST_ALATE_QUEEN.get(), AntArsonistAlateQueenEntity.createAttributes().build());
		event.put(ANT_ARSONIST_DRONE.get(), AntArsonistDroneEntity.createAttributes().build());
		event.put(ANT_ARSONIST_SOLDIER.get(), AntArsonistSoldierEntity.createAttributes().build());
		event.put(ANT_ARSONIST_WORKER.get(), AntArsonistWorkerEntity.createAttributes().build());
		// Types with spawn placement calls and types without them both need an entry here; the two
		// handler lists are kept separately.
		event.put(ANY_DIMENSION_SPAWNER.get(), AnyDimensionSpawnerEntity.createAttributes().build());
		event.put(ARACHNOID_SHADOW_CLONE.get(), ArachnoidShadowCloneEntity.createAttributes().build());
		event.put(ARACHNOID_TIME_CLONE.get(), ArachnoidTimeCloneEntity.createAttributes().build());
		event.put(ARACHNOID_TRISECTOR.get(), ArachnoidTrisectorEntity.createAttributes().build());
		event.put(ARTHROPLEURA_ABOMINATION.get(), ArthropleuraAbominationEntity.createAttributes().build());
		event.put(ASCEND_SPHERE_ANIM.get(), AscendSphereAnimEntity.createAttributes().build());
		event.put(BEETLE_BULWARK.get(), BeetleBulwarkEntity.createAttributes().build());
		event.put(BEETLE_TICK_MITE.get(), BeetleTickMiteEntity.createAttributes().build());
		event.put(BLOCK_TEST.get(), BlockTestEntity.createAttributes().build());
		event.put(BLOOD_WORM.get(), BloodWormEntity.createAttributes().build());
		event.put(BUTTERFLY_BEWITCHER.get(), ButterflyBewitcherEntity.createAttributes().build());
		event.put(BUTTERFLY_BEWITCHER_GIANT.get(), ButterflyBewitcherGiantEntity.createAttributes().build());
		event.put(CAVE_WEB.get(), CaveWebEntity.createAttributes().build());
		event.put(CENTIPEDE_EVICTOR.get(), CentipedeEvictorEntity.createAttributes().build());
		event.put(CENTIPEDE_EVICTOR_LARVAE.get(), CentipedeEvictorLarvaeEntity.createAttributes().build());
		event.put(CENTIPEDE_STALKER.get(), CentipedeStalkerEntity.createAttributes().build());
		event.put(CRAB_CONSTRICTOR.get(), CrabConstrictorEntity.createAttributes().build());
		event.put(CRAB_LARVAE.get(), CrabLarvaeEntity.createAttributes().build());
		event.put(CRAWLING_RANDOM.get(), CrawlingRandomEntity.createAttributes().build());
		event.put(DIABOLOS_DECIMATOR.get(), DiabolosDecimatorEntity.createAttributes().build());
		event.put(DIABOLOS_DECIMATOR_CLONE.get(), DiabolosDecimatorCloneEntity.createAttributes().build());
		event.put(DIABOLOS_SHADOW_CLONE.get(), DiabolosShadowCloneEntity.createAttributes().build());
		event.put(DRACONIC_CLONE.get(), DraconicCloneEntity.createAttributes().build());
		event.put(DRACONIC_FLY_STALK.get(), DraconicFlyStalkEntity.createAttributes().build());
		// DRACONIC_VOIDLASHER takes its attributes from SpiderMothDwellerEntity, the class its
		// factory constructs, so the two stay paired.
		event.put(DRACONIC_VOIDLASHER.get(), SpiderMothDwellerEntity.createAttributes().build());
		event.put(DRAGONFLY_DREADNOUGHT.get(), DragonflyDreadnoughtEntity.createAttributes().build());
		event.put(DUNGEON_TRIGGER.get(), DungeonTriggerEntity.createAttributes().build());
		event.put(DWELLER_SLEEP_SPAWNER.get(), DwellerSleepSpawnerEntity.createAttributes().build());
		event.put(ENORMOUS_SPIDER_HALLUCINATION.get(), EnormousSpiderHallucinationEntity.createAttributes().build());
		event.put(ENTROPY_CONDUIT.get(), EntropyConduitEntity.createAttributes().build());
		event.put(FLYTRAP.get(), FlytrapEntity.createAttributes().build());
		event.put(FLY_FESTERER.get(), FlyFestererEntity.createAttributes().build());
		event.put(GIANT_ENEMY_SPIDER.get(), GiantEnemySpiderEntity.createAttributes().build());
		event.put(GIANT_WEB.get(), GiantWebEntity.createAttributes().build());
		event.put(HORNET_HARBINGER.get(), HornetHarbingerEntity.createAttributes().build());
		event.put(HORNET_HARBINGER_GIANT.get(), HornetHarbingerGiantEntity.createAttributes().build());
		// A projectile-named type that is a LivingEntity, and so needs an attribute entry like any
		// mob.
		event.put(HORNET_PROJECTILE.get(), HornetProjectileEntity.createAttributes().build());
		event.put(INSANE_MODE_SPAWNS.get(), InsaneModeSpawnsEntity.createAttributes().build());
		event.put(INVISIBLE_STALKER.get(), InvisibleStalkerEntity.createAttributes().build());
		event.put(LANVIREL_DISPLAY_ENTITY.get(), LanvirelDisplayEntityEntity.createAttributes().build());
		event.put(LOCUST_LANDSCOURGE.get(), LocustLandscourgeEntity.createAttributes().build());
		event.put(LONG_LEGS.get(), LongLegsEntity.createAttributes().build());
		event.put(LONG_LEGS_FLY.get(), LongLegsFlyEntity.createAttributes().build());
		event.put(LONG_LEGS_TINY.get(), LongLegsTinyEntity.createAttributes().build());
		event.put(MAGGOT_LARVAE.get(), MaggotLarvaeEntity.createAttributes().build());
		event.put(MANTIS_MUTILATOR.get(), MantisMutilatorEntity.createAttributes().build());
		event.put(MILLIPEDE_MARAUDER.get(), MillipedeMarauderEntity.createAttributes().build());
		event.put(MOSQUITO_MORBIDITY.get(), MosquitoMorbidityEntity.createAttributes().build());
		event.put(MOTH_MOONTRACKER.get(), MothMoontrackerEntity.createAttributes().build());
		event.put(MOTH_SHADOW_CLONE.get(), MothShadowCloneEntity.createAttributes().build());
		// Also projectile-named and living; it gets attributes but, unlike HORNET_PROJECTILE, no
		// placement call.
		event.put(NEMESIS_PROJECTILE.get(), NemesisProjectileEntity.createAttributes().build());
		event.put(PURE_STALKING.get(), PureStalkingEntity.createAttributes().build());
		// RANDOM_AR_PH_EX is paired with RandomLanviRelEntity, the class its factory builds.
		event.put(RANDOM_AR_PH_EX.get(), RandomLanviRelEntity.createAttributes().build());
		event.put(RANDOM_TERMITE.get(), RandomTermiteEntity.createAttributes().build());
		event.put(REPELLANT.get(), RepellantEntity.createAttributes().build());
		event.put(ROACH_RIVERSPAWN.get(), RoachRiverspawnEntity.createAttributes().build());
		event.put(RUSH_SCARE.get(), RushScareEntity.createAttributes().build());
		event.put(SCARAB_SUMMON.get(), ScarabSummonEntity.createAttributes().build());
		event.put(SCORPIOID_BLOODLUSTER.get(), ScorpioidBloodlusterEntity.createAttributes().build());
		event.put(SCORPIOID_CHASER_HALLUCINATION.get(), ScorpioidChaserHallucinationEntity.createAttributes().build());
		event.put(SCORPIOID_CLONE.get(), ScorpioidCloneEntity.createAttributes().build());
		event.put(SCORPIOID_INITIAL.get(), ScorpioidInitialEntity.createAttributes().build());
		event.put(SCORPIOID_SHADOW_CLONE.get(), ScorpioidShadowCloneEntity.createAttributes().build());
		event.put(SCORPION_IMPALER.get(), ScorpionImpalerEntity.createAttributes().build());
		event.put(SCORPION_STRIKER.get(), ScorpionStrikerEntity.createAttributes().build());
		event.put(SEGMENTED_BODY.get(), SegmentedBodyEntity.createAttributes().build());
		event.put(SILVERFISH_SPECTRE.get(), SilverfishSpectreEntity.createAttributes().build());
		event.put(SINKHOLE_PORTAL.get(), SinkholePortalEntity.createAttributes().build());
		event.put(SKY_STALKER.get(), SkyStalkerEntity.createAttributes().build());
		event.put(SLOW_LOOK_TEST.get(), SlowLookTestEntity.createAttributes().build());
		event.put(SMALL_TORMENT_SPHERE.get(), SmallTormentSphereEntity.createAttributes().build());
		event.put(SMALL_WEB.get(), SmallWebEntity.createAttributes().build());
		event.put(SOLIFUGE_SKULKER.get(), SolifugeSkulkerEntity.createAttributes().build());
		// SPHERE_ANIM and ASCEND_SPHERE_ANIM are both MONSTER types and so both appear here.
		event.put(SPHERE_ANIM.get(), SphereAnimEntity.createAttributes().build());
		event.put(SPIDER_AMBUSHER.get(), SpiderAmbusherEntity.createAttributes().build());
		event.put(SPIDER_BROOD.get(), SpiderBroodEntity.createAttributes().build());
		event.put(SPIDER_CHASER_HALLUCINATION.get(), SpiderChaserHallucinationEntity.createAttributes().build());
		event.put(SPIDER_CHASER_HALLUCINATION_2.get(), SpiderChaserHallucination2Entity.createAttributes().build());
		event.put(SPIDER_CHASER_HALLUCINATION_3.get(), SpiderChaserHallucination3Entity.createAttributes().build());
		event.put(SPIDER_COLOSSUS.get(), SpiderColossusEntity.createAttributes().build());
		event.put(SPIDER_FLAT.get(), SpiderFlatEntity.createAttributes().build());
		event.put(SPIDER_FUNNEL.get(), SpiderFunnelEntity.createAttributes().build());
		event.put(SPIDER_GOLIATH.get(), SpiderGoliathEntity.createAttributes().build());
		event.put(SPIDER_INFESTOR.get(), SpiderInfestorEntity.createAttributes().build());
		event.put(SPIDER_JUMP.get(), SpiderJumpEntity.createAttributes().build());
		event.put(SPIDER_LARVAE.get(), SpiderLarvaeEntity.createAttributes().build());
		event.put(SPIDER_LARVAE_TINY.get(), SpiderLarvaeTinyEntity.createAttributes().build());
		event.put(SPIDER_LUNGER.get(), SpiderLungerEntity.createAttributes().build());
		event.put(SPIDER_LURKER.get(), SpiderLurkerEntity.createAttributes().build());
		event.put(SPIDER_MATRIARCH.get(), SpiderMatriarchEntity.createAttributes().build());
		event.put(SPIDER_MATRIARCH_LARVAE.get(), SpiderMatriarchLarvaeEntity.createAttributes().build());
		event.put(SPIDER_MOTH.get(), SpiderMothEntity.createAttributes().build());
		event.put(SPIDER_MOTH_LARVAE.get(), SpiderMothLarvaeEntity.createAttributes().build());
		event.put(SPIDER_MOTH_SUMMON.get(), SpiderMothSummonEntity.createAttributes().build());
		event.put(SPIDER_MOTH_SUMMON_LARVAE.get(), SpiderMothSummonLarvaeEntity.createAttributes().build());
		event.put(SPIDER_OBSTRUCTER.get(), SpiderObstructerEntity.createAttributes().build());
		event.put(SPIDER_PROWLER.get(), SpiderProwlerEntity.createAttributes().build());
		event.put(SPIDER_REAPER.get(), SpiderReaperEntity.createAttributes().build());
		event.put(SPIDER_RECLUSE.get(), SpiderRecluseEntity.createAttributes().build());
		event.put(SPIDER_RECLUSE_DISPLAY.get(), SpiderRecluseDisplayEntity.createAttributes().build());
		event.put(SPIDER_SINKER.get(), SpiderSinkerEntity.createAttributes().build());
		event.put(SPIDER_SNATCHER.get(), SpiderSnatcherEntity.createAttributes().build());
		event.put(STICK_BUG.get(), StickBugEntity.createAttributes().build());
		event.put(SUMMON_SUN_BLAST.get(), SummonSunBlastEntity.createAttributes().build());
		event.put(SWARM_SUMMON.get(), SwarmSummonEntity.createAttributes().build());
		event.put(TAMED_TARANTULA.get(), TamedTarantulaEntity.createAttributes().build());
		event.put(TELEPORT_GHOST.get(), TeleportGhostEntity.createAttributes().build());
		event.put(TERMITE_TUNNELER_ALATE.get(), TermiteTunnelerAlateEntity.createAttributes().build());
		event.put(TERMITE_TUNNELER_KING.get(), TermiteTunnelerKingEntity.createAttributes().build());
		event.put(TERMITE_TUNNELER_QUEEN.get(), TermiteTunnelerQueenEntity.createAttributes().build());
		event.put(TERMITE_TUNNELER_SOLDIER.get(), TermiteTunnelerSoldierEntity.createAttributes().build());
		event.put(TERMITE_TUNNELER_WORKER.get(), TermiteTunnelerWorkerEntity.createAttributes().build());
		event.put(TIME_DISTORTION_WAVE.get(), TimeDistortionWaveEntity.createAttributes().build());
		event.put(TINY_CENTIPEDE_BREACHER.get(), TinyCentipedeBreacherEntity.createAttributes().build());
		// The TORMENTOR holder is paired with TORMENTOREntity, matching its field.
		event.put(TORMENTOR.get(), TORMENTOREntity.createAttributes().build());
		event.put(TORMENTOR_CATERPILLAR.get(), TormentorCaterpillarEntity.createAttributes().build());
		event.put(TORMENTOR_FLASH_ANIM.get(), TormentorFlashAnimEntity.createAttributes().build());
		event.put(TORMENTOR_HITBOX.get(), TormentorHitboxEntity.createAttributes().build());
		event.put(TORMENTOR_INITIAL.get(), TormentorInitialEntity.createAttributes().build());
		event.put(TORMENTOR_LARVAE.get(), TormentorLarvaeEntity.createAttributes().build());
		event.put(TORMENTOR_LASER.get(), TormentorLaserEntity.createAttributes().build());
		event.put(TORMENTOR_MOTH_SUMMON.get(), TormentorMothSummonEntity.createAttributes().build());
		event.put(TORMENTOR_SCORPIOID_SUMMON.get(), TormentorScorpioidSummonEntity.createAttributes().build());
		event.put(TORMENTOR_SHIELD.get(), TormentorShieldEntity.createAttributes().build());
		event.put(TORMENTOR_SPHERE.get(), TormentorSphereEntity.createAttributes().build());
		event.put(TORMENTOR_SUMMON.get(), TormentorSummonEntity.createAttributes().build());
		event.put(TORMENTOR_TENDRIL.get(), TormentorTendrilEntity.createAttributes().build());
		event.put(TORMENTOR_TEST.get(), TormentorTestEntity.createAttributes().build());
		// T2 to T5 each get their own class's attributes, in the same order as their fields.
		event.put(TORMENTOR_T_2.get(), TormentorT2Entity.createAttributes().build());
		event.put(TORMENTOR_T_3.get(), TormentorT3Entity.createAttributes().build());
		event.put(TORMENTOR_T_4.get(), TormentorT4Entity.createAttributes().build());
		event.put(TORMENTOR_T_5.get(), TormentorT5Entity.createAttributes().build());
		event.put(TORMENTOR_VOIDLASHER_SUMMON.get(), TormentorVoidlasherSummonEntity.createAttributes().build());
		event.put(VENUS_FLYTRAP.get(), VenusFlytrapEntity.createAttributes().build());
		event.put(VOIDLASHER_SHADOW_CLONE.get(), VoidlasherShadowCloneEntity.createAttributes().build());
		event.put(WARP_STAFF_DIRECTION.get(), WarpStaffDirectionEntity.createAttributes().build());
		event.put(WASP_NEMESIS.get(), WaspNemesisEntity.createAttributes().build());
		event.put(WEB_FUNNEL.get(), WebFunnelEntity.createAttributes().build());
		event.put(WEB_HARNESS.get(), WebHarnessEntity.createAttributes().build());
		// The last of 145 entries, one for every MONSTER or CREATURE field; none of the 36 MISC
		// types appears here.
		event.put(WEB_HARNESS_DOWN.get(), WebHarnessDownEntity.createAttributes().build());
	}
}
