/*
 * Runs a large hostile boss that hunts players, filters and rate-limits the damage it takes, shows
 * a boss bar once hurt, and drives GeckoLib animations from synced and local state. Hits on the
 * body or on its single attached hitbox part pass the type filters in hurtServer and then
 * ultimateDamageHit, which keeps separate immunity windows for hits with and without an attacker.
 * Each tick the part follows the body yaw, the boss bar refreshes and mod procedures run.
 * setAnimation requests are played by the procedure controller, which pauses the movement
 * controller until the clip ends.
 */
package net.lanvirel.entity;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.LoopType;
import com.geckolib.animation.object.PlayState;
import com.geckolib.animation.state.AnimationTest;
import com.geckolib.animation.state.KeyFrameEvent;
import com.geckolib.cache.animation.keyframeevent.ParticleKeyframeData;
import com.geckolib.util.GeckoLibUtil;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import javax.annotation.Nullable;

import net.lanvirel.LanvirelMod;
import net.lanvirel.client.animation.TransitionAnimationController;
import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.procedures.BossDeathProcedure;
import net.lanvirel.procedures.ConstrictingUpwardsProcedure;
import net.lanvirel.procedures.DraconicTickProcedure;
import net.lanvirel.procedures.DraconicVoidlasherKillsAnotherEntityProcedure;
import net.lanvirel.procedures.GlobalDamageImmunityProcedure;
import net.lanvirel.procedures.VoidlasherDiesProcedure;
import net.lanvirel.procedures.VoidlasherHurtProcedure;
import net.lanvirel.procedures.VoidlasherNaturalSpawnProcedure;
import net.lanvirel.procedures.VoidlasherSpawnProcedure;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.BreathAirGoal;
import net.minecraft.world.entity.ai.goal.ClimbOnTopOfPowderSnowGoal;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.FollowMobGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.RandomSwimmingGoal;
import net.minecraft.world.entity.ai.goal.RemoveBlockGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.projectile.throwableitemprojectile.AbstractThrownPotion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.entity.PartEntity;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

public class SpiderMothDwellerEntity extends Monster implements DamageCapAccess, GeckoPreviewEntity, GeoEntity, AttackboxDimensions, IdleAnimationAccess {

	/**
	 * When true the preview controller plays its clip once and holds the last frame; when false it
	 * loops the clip, as chosen in registerControllers.
	 */
	private boolean geckoPreviewOneShot;
	@Override
	public String geckoIdleAnimationName() { return "animation.dvl.idle"; }
	@Override
	public void geckoSetPreviewOneShot(boolean once) { this.geckoPreviewOneShot = once; }

	/**
	 * Three states: null means no preview has been configured, "" means a static preview with no
	 * controller, and any other value is the clip the preview controller plays.
	 */
	private String geckoPreviewAnimation;
	/**
	 * Only stored and returned here; this class does not apply the scale itself.
	 */
	private float geckoPreviewScale = 1.0F;

	@Override
	public void geckoSetPreviewScale(float scale) {
		this.geckoPreviewScale = scale;
	}

	public float geckoPreviewScale() {
		return geckoPreviewScale;
	}

	@Override
	public void geckoPreviewConfigure(String animation) {
		// A null name is stored as "", which makes the preview static rather than inactive.
		this.geckoPreviewAnimation = animation == null ? "" : animation;
	}

	@Override
	public boolean geckoPreviewActive() {
		// True after any call to geckoPreviewConfigure, because that method never stores null.
		return geckoPreviewAnimation != null;
	}

	@Override
	public boolean geckoPreviewStatic() {
		return "".equals(geckoPreviewAnimation);
	}

	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.defineId(SpiderMothDwellerEntity.class, EntityDataSerializers.BOOLEAN);
	/**
	 * ANIMATION mirrors the clip named by setAnimation so it reaches clients; it is saved under
	 * "AnimationProcedure". The other string and number keys are saved under the names used in
	 * addAdditionalSaveData.
	 */
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.defineId(SpiderMothDwellerEntity.class, EntityDataSerializers.STRING);
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.defineId(SpiderMothDwellerEntity.class, EntityDataSerializers.STRING);
	public static final EntityDataAccessor<String> DATA_currentattack = SynchedEntityData.defineId(SpiderMothDwellerEntity.class, EntityDataSerializers.STRING);
	public static final EntityDataAccessor<Integer> DATA_attacktimer = SynchedEntityData.defineId(SpiderMothDwellerEntity.class, EntityDataSerializers.INT);
	public static final EntityDataAccessor<Boolean> DATA_primed = SynchedEntityData.defineId(SpiderMothDwellerEntity.class, EntityDataSerializers.BOOLEAN);
	/**
	 * Returned by getAnimatableInstanceCache for GeckoLib to keep per-entity animation state.
	 */
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	/**
	 * swinging and lastSwing latch a detected attack swing for attackingPredicate; lastSwing holds
	 * a level game time, not tickCount.
	 */
	private boolean swinging;
	private long lastSwing;
	/**
	 * The clip currently asked for by procedures, with "empty" meaning none. setAnimation writes
	 * it, procedurePredicate resets it to "empty" when the clip ends, and movementPredicate stops
	 * while it holds anything else.
	 */
	public String animationprocedure = "empty";
	
	/**
	 * The name is built once from the display name here and rebuilt every server baseTick; players
	 * are added and removed as they start and stop seeing the entity.
	 */
	private final ServerBossEvent bossInfo = new ServerBossEvent(ultimateBossBarName(), BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.PROGRESS);

	/**
	 * Movement is measured from the position change since the previous tick. The threshold of 1e-6
	 * on the squared horizontal distance equals 0.001 blocks per tick. Non-finite deltas count as
	 * standing still.
	 */
	private boolean ultimateAnimationMoving(boolean reported) {
		// The reported flag is passed along, but the result comes from the position change. Moving
		// 0.01 blocks along x gives 1e-4, above 1e-6, so it counts as moving; a purely vertical
		// fall counts as still, because vertical is false here.
		return ultimateActualMotion(reported, this.getX() - this.xo, this.getY() - this.yo, this.getZ() - this.zo, false);
	}

	/**
	 * With vertical true, dy squared joins the sum, so rising 0.01 blocks alone would also count
	 * as motion.
	 */
	private static boolean ultimateActualMotion(boolean reported, double dx, double dy, double dz, boolean vertical) {
		return Double.isFinite(dx) && Double.isFinite(dy) && Double.isFinite(dz)
				 && (dx * dx + dz * dz + (vertical ? dy * dy : 0.0)) > 1.0e-6;
	}

	/**
	 * The steps are ordered: ids are reserved first, then the part is placed and its old position
	 * is copied, so its first interpolated frame does not slide in from the origin.
	 */
	public SpiderMothDwellerEntity(EntityType<SpiderMothDwellerEntity> type, Level world) {
		super(type, world);
		// Reserve consecutive entity ids for the bonus hitbox parts
		this.setId(ENTITY_COUNTER.getAndAdd(this.bonusAttackHitboxes.length + 1) + 1);
		this.updateBonusAttackHitboxPosition();
		for (BonusAttackHitbox part : this.bonusAttackHitboxes) {
			part.setOldPosAndRot();
		}
		// Long.MIN_VALUE marks "no yaw sample yet", which ultimateSampleVisualYaw checks to start
		// from the renderer's baseline.
		this.ultimateVisualYawTick = Long.MIN_VALUE;
		// The two windows are created here rather than at their declarations, which is allowed
		// because the fields are final and assigned exactly once in this constructor.
		this.sourcedDamageWindow = new DamageImmunityWindow();
		this.unsourcedDamageWindow = new DamageImmunityWindow();
		xpReward = 600;
		setNoAi(false);
		// Together with removeWhenFarAway returning false, this keeps the boss from despawning.
		setPersistenceRequired();
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		// These defaults are also the fallbacks readAdditionalSaveData uses when a key is missing
		// from the save.
		builder.define(SHOOT, false);
		builder.define(ANIMATION, "undefined");
		builder.define(TEXTURE, "draconicvoidlasher");
		builder.define(DATA_currentattack, "none");
		builder.define(DATA_attacktimer, 0);
		builder.define(DATA_primed, false);
	}

	/**
	 * Stored in synced data so a change made on the server reaches clients; saved under "Texture".
	 */
	public void setTexture(String texture) {
		this.entityData.set(TEXTURE, texture);
	}

	public String getTexture() {
		return this.entityData.get(TEXTURE);
	}



	@Override
	protected void registerGoals() {
		super.registerGoals();
		// Player targeting at target-selector priority 1, with both the must-see and must-reach
		// arguments false.
		this.targetSelector.addGoal(1, new NearestAttackableTargetGoal<>(this, Player.class, false, false));
		// Speed 1, and true keeps chasing a target it cannot see. The override limits hits to
		// squared distance under 16: a target 3.9 blocks away gives 15.21 and can be hit, one at
		// exactly 4 blocks gives 16 and cannot, and line of sight plus the attack cooldown are
		// still required.
		this.goalSelector.addGoal(2, new MeleeAttackGoal(this, 1, true) {
			@Override
			protected boolean canPerformAttack(LivingEntity entity) {
				return this.isTimeToAttack() && this.mob.distanceToSqr(entity) < 16 && this.mob.getSensing().hasLineOfSight(entity);
			}
		});
		// setAlertOthers makes nearby mobs of the same kind join in against whoever hurt this one.
		this.targetSelector.addGoal(3, (new HurtByTargetGoal(this)).setAlertOthers());
		// Watches players up to 127 blocks away, but only while ConstrictingUpwardsProcedure
		// allows it.
		this.goalSelector.addGoal(4, new LookAtPlayerGoal(this, Player.class, 127) {
			@Override
			public boolean canUse() {
				double x = SpiderMothDwellerEntity.this.getX();
				double y = SpiderMothDwellerEntity.this.getY();
				double z = SpiderMothDwellerEntity.this.getZ();
				Entity entity = SpiderMothDwellerEntity.this;
				Level world = SpiderMothDwellerEntity.this.level();
				// Looking around and strolling also require ConstrictingUpwardsProcedure to return
				// true, both at start and while continuing.
				return super.canUse() && ConstrictingUpwardsProcedure.execute(entity);
			}

			@Override
			public boolean canContinueToUse() {
				double x = SpiderMothDwellerEntity.this.getX();
				double y = SpiderMothDwellerEntity.this.getY();
				double z = SpiderMothDwellerEntity.this.getZ();
				Entity entity = SpiderMothDwellerEntity.this;
				Level world = SpiderMothDwellerEntity.this.level();
				return super.canContinueToUse() && ConstrictingUpwardsProcedure.execute(entity);
			}
		});
		// Seeks out and breaks turtle eggs at speed 1, searching 5 blocks vertically.
		this.goalSelector.addGoal(5, (new RemoveBlockGoal(Blocks.TURTLE_EGG, this, 1, 5)));
		// Wandering at speed 1, gated by ConstrictingUpwardsProcedure as the look goals are.
		this.goalSelector.addGoal(6, new RandomStrollGoal(this, 1) {
			@Override
			public boolean canUse() {
				double x = SpiderMothDwellerEntity.this.getX();
				double y = SpiderMothDwellerEntity.this.getY();
				double z = SpiderMothDwellerEntity.this.getZ();
				Entity entity = SpiderMothDwellerEntity.this;
				Level world = SpiderMothDwellerEntity.this.level();
				return super.canUse() && ConstrictingUpwardsProcedure.execute(entity);
			}

			@Override
			public boolean canContinueToUse() {
				double x = SpiderMothDwellerEntity.this.getX();
				double y = SpiderMothDwellerEntity.this.getY();
				double z = SpiderMothDwellerEntity.this.getZ();
				Entity entity = SpiderMothDwellerEntity.this;
				Level world = SpiderMothDwellerEntity.this.level();
				return super.canContinueToUse() && ConstrictingUpwardsProcedure.execute(entity);
			}
		});
		this.goalSelector.addGoal(7, new RandomLookAroundGoal(this) {
			@Override
			public boolean canUse() {
				double x = SpiderMothDwellerEntity.this.getX();
				double y = SpiderMothDwellerEntity.this.getY();
				double z = SpiderMothDwellerEntity.this.getZ();
				Entity entity = SpiderMothDwellerEntity.this;
				Level world = SpiderMothDwellerEntity.this.level();
				return super.canUse() && ConstrictingUpwardsProcedure.execute(entity);
			}

			@Override
			public boolean canContinueToUse() {
				double x = SpiderMothDwellerEntity.this.getX();
				double y = SpiderMothDwellerEntity.this.getY();
				double z = SpiderMothDwellerEntity.this.getZ();
				Entity entity = SpiderMothDwellerEntity.this;
				Level world = SpiderMothDwellerEntity.this.level();
				return super.canContinueToUse() && ConstrictingUpwardsProcedure.execute(entity);
			}
		});
		// Swims randomly at speed 2 with an interval of 40.
		this.goalSelector.addGoal(8, new RandomSwimmingGoal(this, 2, 40));
		this.goalSelector.addGoal(9, new FloatGoal(this));
		this.goalSelector.addGoal(10, new ClimbOnTopOfPowderSnowGoal(this, this.level()));
		this.goalSelector.addGoal(11, new BreathAirGoal(this));
		// Follows other mobs at speed 1, with stop distance 50 and search area 30; at priority 12
		// it runs only when every higher goal leaves the movement controls free.
		this.goalSelector.addGoal(12, new FollowMobGoal(this, (float) 1, (float) 50, (float) 30));
	}


	@Override
	public boolean removeWhenFarAway(double distanceToClosestPlayer) {
		return false;
	}

	@Override
	protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float scale) {
		// Riders sit one block higher than the default attachment point.
		return super.getPassengerAttachmentPoint(passenger, dimensions, scale).add(0, 1, 0);
	}

	@Override
	public SoundEvent getAmbientSound() {
		// The sound is looked up by id on every call, so a missing registration shows only when
		// the sound is requested.
		return (SoundEvent) (BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("lanvirel:heartbeats")));
	}

	@Override
	public void playStepSound(BlockPos pos, BlockState blockIn) {
		// Steps play at volume 0.15 and pitch 1 instead of the block's own step sound.
		this.playSound(BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("block.stone.break")), 0.15f, 1);
	}

	@Override
	public SoundEvent getHurtSound(DamageSource ds) {
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("entity.generic.hurt"));
	}

	@Override
	public SoundEvent getDeathSound() {
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("entity.wither.death"));
	}

	/**
	 * The hurt procedure runs before any filter, so it fires even for hits that are then rejected.
	 * Arrows, potions, effect clouds and the listed damage types are refused outright.
	 */
	@Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
		VoidlasherHurtProcedure.execute(this);
		if (source.is(DamageTypes.IN_FIRE))
			return false;
		if (source.getDirectEntity() instanceof AbstractArrow)
			return false;
		// A hit is refused if its direct entity is a thrown potion or an effect cloud, or if its
		// type is the NeoForge poison damage type.
		if (source.getDirectEntity() instanceof AbstractThrownPotion || source.getDirectEntity() instanceof AreaEffectCloud || source.typeHolder().is(NeoForgeMod.POISON_DAMAGE))
			return false;
		if (source.is(DamageTypes.FALL))
			return false;
		if (source.is(DamageTypes.CACTUS))
			return false;
		if (source.is(DamageTypes.DROWN))
			return false;
		if (source.is(DamageTypes.LIGHTNING_BOLT))
			return false;
		if (source.is(DamageTypes.EXPLOSION) || source.is(DamageTypes.PLAYER_EXPLOSION))
			return false;
		if (source.is(DamageTypes.DRAGON_BREATH))
			return false;
		if (source.is(DamageTypes.WITHER))
			return false;
		if (source.is(DamageTypes.WITHER_SKULL))
			return false;
		
		// Hits that pass every filter reach the immunity-window logic. Part hits arrive here too
		// through ultimateHurtBonus, so the same filters apply to them.
		return this.ultimateDamageHit(level, source, amount);
	}

	@Override
	public void die(DamageSource source) {
		// The superclass death handling runs first; the procedure then gets this entity's
		// position, while removal happens later in tickDeath.
		super.die(source);
		VoidlasherDiesProcedure.execute(this.level(), this.getX(), this.getY(), this.getZ());
	}

	@Override
	public SpawnGroupData finalizeSpawn(ServerLevelAccessor world, DifficultyInstance difficulty, EntitySpawnReason reason, @Nullable SpawnGroupData livingdata) {
		// The superclass result is kept and returned unchanged after the spawn procedure runs.
		SpawnGroupData retval = super.finalizeSpawn(world, difficulty, reason, livingdata);
		VoidlasherSpawnProcedure.execute(world, this.getX(), this.getY(), this.getZ(), this);
		return retval;
	}

	@Override
	public void addAdditionalSaveData(ValueOutput compound) {
		// The synced ANIMATION value is written, not the animationprocedure field;
		// readAdditionalSaveData restores ANIMATION only, so after loading, animationprocedure
		// holds its initial "empty".
		super.addAdditionalSaveData(compound);
		compound.putString("Texture", this.getTexture());
		compound.putString("Datacurrentattack", this.entityData.get(DATA_currentattack));
		compound.putInt("Dataattacktimer", this.entityData.get(DATA_attacktimer));
		compound.putBoolean("Dataprimed", this.entityData.get(DATA_primed));
		compound.putString("AnimationProcedure", this.entityData.get(ANIMATION));
	}


	@Override
	public void readAdditionalSaveData(ValueInput compound) {
		super.readAdditionalSaveData(compound);
		// Each key is optional. A missing key keeps the default set when the synced data was
		// defined.
		this.setTexture(compound.getStringOr("Texture", this.getTexture()));
		this.entityData.set(ANIMATION, compound.getStringOr("AnimationProcedure", this.entityData.get(ANIMATION)));
		this.entityData.set(DATA_currentattack, compound.getStringOr("Datacurrentattack", this.entityData.get(DATA_currentattack)));
		this.entityData.set(DATA_attacktimer, compound.getIntOr("Dataattacktimer", this.entityData.get(DATA_attacktimer)));
		this.entityData.set(DATA_primed, compound.getBooleanOr("Dataprimed", this.entityData.get(DATA_primed)));
		
	}

	@Override
	public void awardKillScore(Entity entity, DamageSource damageSource) {
		// The kill procedure runs after the score is awarded and receives the killed entity.
		super.awardKillScore(entity, damageSource);
		DraconicVoidlasherKillsAnotherEntityProcedure.execute(this.level(), this.getX(), this.getY(), this.getZ(), entity);
	}

	@Override
	public void baseTick() {
		// Stale targets are cleared before the superclass tick, so this tick's AI does not act on
		// them.
		if (!this.level().isClientSide()) {
			this.clearInvalidAttackTarget();
		}
		// The boss bar is refreshed after the superclass tick, so it reflects any damage or
		// healing applied during that tick.
		super.baseTick();
		if (!this.level().isClientSide()) {
			this.bossInfo.setName(ultimateBossBarName());
			this.bossInfo.setVisible(ultimateBossBarVisible());
			// The guard leaves progress at 0 when maximum health is not positive.
			this.bossInfo.setProgress(this.getMaxHealth() > 0 ? (this.getHealth() / this.getMaxHealth()) : 0);
		}
		// Runs on both client and server, every tick.
		DraconicTickProcedure.execute(this.level(), this.getX(), this.getY(), this.getZ(), this);
		// Recomputes the size each tick so any scale change made by the tick procedure takes
		// effect at once.
		this.refreshDimensions();
	}

	@Override
	public EntityDimensions getDefaultDimensions(Pose pose) {
		// The default size is scaled by 1.49 in both directions, and the eye height is then fixed
		// at 3 regardless of that scale.
		return super.getDefaultDimensions(pose).scale((float) 1.49).withEyeHeight(3F);
	}

	@Override
	public boolean canBeLeashed() {
		return false;
	}

	@Override
	public void startSeenByPlayer(ServerPlayer player) {
		super.startSeenByPlayer(player);
		// Visibility is updated before the player is added, so a newly tracking player does not
		// see a stale state.
		this.bossInfo.setVisible(ultimateBossBarVisible());
		this.bossInfo.addPlayer(player);
	}

	@Override
	public void stopSeenByPlayer(ServerPlayer player) {
		super.stopSeenByPlayer(player);
		this.bossInfo.removePlayer(player);
	}

	@Override
	public void customServerAiStep(ServerLevel serverLevel) {
		super.customServerAiStep(serverLevel);
		// Progress is set again after each server AI step, as current health over maximum health.
		this.bossInfo.setProgress(this.getHealth() / this.getMaxHealth());
	}

	/**
	 * Registers the ground spawn rule for the DRACONIC_VOIDLASHER type on the motion-blocking,
	 * no-leaves heightmap, replacing any earlier rule. The predicate passes only block coordinates
	 * to the natural spawn procedure.
	 */
	public static void init(RegisterSpawnPlacementsEvent event) {
		event.register(LanvirelModEntities.DRACONIC_VOIDLASHER.get(), SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (entityType, world, reason, pos, random) -> {
			int x = pos.getX();
			int y = pos.getY();
			int z = pos.getZ();
			return VoidlasherNaturalSpawnProcedure.execute(world, x, y, z);
		}, RegisterSpawnPlacementsEvent.Operation.REPLACE);
	}

	public static AttributeSupplier.Builder createAttributes() {
		// Example: with 800 maximum health the boss bar stays hidden until health drops below 760,
		// and each accepted hit is capped by ultimateApplyDamageCap.
		AttributeSupplier.Builder builder = Mob.createMobAttributes();
		builder = builder.add(Attributes.MOVEMENT_SPEED, 0.15);
		builder = builder.add(Attributes.MAX_HEALTH, 800);
		builder = builder.add(Attributes.ARMOR, 10);
		builder = builder.add(Attributes.ATTACK_DAMAGE, 17);
		builder = builder.add(Attributes.FOLLOW_RANGE, 130);
		builder = builder.add(Attributes.KNOCKBACK_RESISTANCE, 100);
		builder = builder.add(Attributes.ATTACK_KNOCKBACK, 0.1);
		builder = builder.add(Attributes.STEP_HEIGHT, 0.6F);
		return builder;
	}
	/**
	 * Name of the controller that last requested a clip through setControllerAnimation;
	 * setAnimation clears it to "", and setControllerAnimation then stores the requester.
	 */
	private String procedureControllerRequester = "";
	/**
	 * tickCount of the last request, or Integer.MIN_VALUE before the first, which disables the
	 * repeat check.
	 */
	private int lastAnimationRequestTick = Integer.MIN_VALUE;
	/**
	 * True from the start of an attack clip until attackingPredicate sees that clip finish.
	 */
	private boolean attackAnimationPlaying;
	/**
	 * Null, blank and "undefined" become "empty". Repeating the current clip within one tick only
	 * refreshes the timestamp, so a procedure calling every tick does not restart it: "x" at tick
	 * 100 and again at 101 is ignored. Sent again at 103, it resets prevAnim to "empty", and
	 * procedurePredicate then replays it from the start.
	 */
	public void setAnimation(String animation) { this.procedureControllerRequester = ""; if (animation == null || animation.isBlank() || animation.equals("undefined")) animation = "empty"; if (animation.equals(this.animationprocedure) && this.lastAnimationRequestTick != Integer.MIN_VALUE && this.tickCount - this.lastAnimationRequestTick <= 1) { this.lastAnimationRequestTick = this.tickCount; return; } this.lastAnimationRequestTick = this.tickCount; this.animationprocedure = animation; this.prevAnim = "empty"; this.entityData.set(ANIMATION, animation);}
	public void applySyncedControllerAnimations() { }
	/**
	 * An "empty" request from a named controller that does not own the current clip is ignored. A
	 * blank controller name can always clear.
	 */
	public void setControllerAnimation(String controller, String animation) { if (animation == null || animation.isBlank()) animation = "empty"; String slot = controller == null ? "" : controller; switch (slot) { } if ("empty".equals(animation) && !slot.isBlank() && !slot.equals(this.procedureControllerRequester)) return; this.setAnimation(animation); this.procedureControllerRequester = slot; }
	/**
	 * Reports whether the controller's current clip has played to its end.
	 */
	private static boolean animationFinished(AnimationController<?> controller) { return controller.hasAnimationFinished(); }
	/**
	 * Stopping and forcing a reset makes the next clip start from its first frame instead of
	 * blending from the last pose.
	 */
	private static void resetController(AnimationController<?> controller) { controller.stop(); controller.forceAnimationReset(); }
	/**
	 * An unrecognised mode plays the clip once.
	 */
	private void playAnimation(AnimationController<?> controller, String clip, String mode) { RawAnimation animation = switch (mode) { case "LOOP" -> RawAnimation.begin().thenLoop(clip); case "HOLD" -> RawAnimation.begin().thenPlayAndHold(clip); case "DEFAULT" -> RawAnimation.begin().thenPlay(clip); default -> RawAnimation.begin().then(clip, LoopType.PLAY_ONCE); }; controller.setAnimation(animation); }
	private PlayState movementPredicate(AnimationTest<SpiderMothDwellerEntity> event) {
		// While a procedure clip is active this controller stops, so the two do not fight over the
		// model. The remaining checks run in priority order and the first match wins.
		if (!this.animationprocedure.equals("empty"))
			return PlayState.STOP;
		// A dying entity plays the idle clip once, ahead of every other movement case.
		if (this.isDeadOrDying()) {
			this.playAnimation(event.controller(), "animation.dvl.idle", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		if (this.isInWater()) {
			this.playAnimation(event.controller(), "animation.dvl.moving", "LOOP");
			return PlayState.CONTINUE;
		}
		if (this.isShiftKeyDown()) {
			this.playAnimation(event.controller(), "animation.dvl.power", "LOOP");
			return PlayState.CONTINUE;
		}
		if (this.isSprinting()) {
			this.playAnimation(event.controller(), "animation.dvl.idleaggro", "LOOP");
			return PlayState.CONTINUE;
		}
		
		if (!this.onGround()) {
			this.playAnimation(event.controller(), "animation.dvl.moving", "LOOP");
			return PlayState.CONTINUE;
		}
		// event.isMoving is passed on, but the choice between moving and idle rests on the
		// position change since the previous tick.
		if (ultimateAnimationMoving(event.isMoving())) {
			this.playAnimation(event.controller(), "animation.dvl.moving", "LOOP");
			return PlayState.CONTINUE;
		}
		this.playAnimation(event.controller(), "animation.dvl.idle", "LOOP");
		return PlayState.CONTINUE;
	}

	/**
	 * Runs alongside the movement controller; it does not check animationprocedure, so an attack
	 * clip can overlap a procedure clip.
	 */
	private PlayState attackingPredicate(AnimationTest<SpiderMothDwellerEntity> event) {
		// A detected swing is latched for 7 game ticks from the time it is first seen.
		if (this.getAttackAnim(event.renderState().getPartialTick()) > 0f && !this.swinging) {
			this.swinging = true;
			this.lastSwing = this.level().getGameTime();
		}
		if (this.swinging && this.lastSwing + 7L <= this.level().getGameTime()) {
			this.swinging = false;
		}
		// A started attack clip always runs to its end before a new one can start.
		if (this.attackAnimationPlaying && !animationFinished(event.controller()))
			return PlayState.CONTINUE;
		// The finished clip is cleared and the controller reset; if the swing latch is still set,
		// another attack clip starts in this same call.
		if (this.attackAnimationPlaying) {
			this.attackAnimationPlaying = false;
			resetController(event.controller());
		}
		if (this.swinging) {
			this.attackAnimationPlaying = true;
			resetController(event.controller());
			this.playAnimation(event.controller(), "animation.dvl.attack", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		return PlayState.STOP;
	}

	/**
	 * The clip procedurePredicate last started. setAnimation resets it to "empty" so that a
	 * repeated request counts as new and restarts.
	 */
	private String prevAnim = "empty";

	/**
	 * A new request resets the controller and plays the clip once. When it finishes,
	 * animationprocedure goes back to "empty" so the movement controller takes over again. The
	 * synced ANIMATION value is left as it was.
	 */
	private PlayState procedurePredicate(AnimationTest<SpiderMothDwellerEntity> event) {
		String request = this.animationprocedure;
		// With no request, the controller is reset on every call, so a later request always starts
		// cleanly.
		if (request.equals("empty")) {
			this.prevAnim = "empty";
			resetController(event.controller());
			return PlayState.STOP;
		}
		// A new name, or a restart forced by setAnimation, replays the clip from its start.
		if (!request.equals(this.prevAnim)) {
			resetController(event.controller());
			playAnimation(event.controller(), request, "DEFAULT");
			this.prevAnim = request;
			return PlayState.CONTINUE;
		}
		// Once the clip ends, the request is cleared here, on whichever side runs this controller.
		if (animationFinished(event.controller())) {
			this.animationprocedure = "empty";
			this.prevAnim = "empty";
			resetController(event.controller());
			return PlayState.STOP;
		}
		return PlayState.CONTINUE;
	}
	/**
	 * After 100 calls the entity is removed and the boss death procedure runs once, still reading
	 * this entity's position.
	 */
	@Override
	protected void tickDeath() {
		// deathTime counts calls to this method; removal happens only on the call that reaches
		// exactly 100.
		++this.deathTime;
		if (this.deathTime == 100) {
			this.remove(Entity.RemovalReason.KILLED);
			// The procedure runs after remove, so it still gets this entity and its last position
			// even though the entity is already marked removed.
			BossDeathProcedure.execute(this.level(), this.getX(), this.getY(), this.getZ(), this);
		}
	}
/**
 * Returns the synced value, which can still name a finished clip after procedurePredicate has
 * reset animationprocedure to "empty".
 */
public String getSyncedAnimation() {
	return this.entityData.get(ANIMATION);
}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		// In preview mode only the preview controller is registered. An empty clip name registers
		// none, which keeps the model static.
		if (this.geckoPreviewActive()) {
			if (!this.geckoPreviewStatic()) {
				// The handler reads the one-shot flag and the clip name each time it runs, so
				// changes after registration take effect.
				data.add(new TransitionAnimationController<>("preview", 0, event -> event.setAndContinue(this.geckoPreviewOneShot ? RawAnimation.begin().thenPlayAndHold(this.geckoPreviewAnimation) : RawAnimation.begin().thenLoop(this.geckoPreviewAnimation))));
			}
			return;
		}
		// Three controllers, each built with 20 where the preview uses 0, share one particle
		// handler. Movement yields to procedure while a procedure clip is set, and attacking runs
		// alongside both.
		data.add(new TransitionAnimationController<>("movement", 20, this::movementPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new TransitionAnimationController<>("attacking", 20, this::attackingPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new TransitionAnimationController<>("procedure", 20, this::procedurePredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
	}
	/**
	 * This set is shared by all instances, so each unknown effect name is warned about only once
	 * per run. It grows with every distinct unknown name.
	 */
	private static final Set<String> UNKNOWN_PARTICLE_EFFECTS = ConcurrentHashMap.newKeySet();

	/**
	 * Only registered particles of simple type can spawn. A registered particle that needs
	 * options, or any unregistered id, falls to the one-time warning.
	 */
	private void spawnKeyframeParticle(KeyFrameEvent<SpiderMothDwellerEntity, ParticleKeyframeData> event) {
		String effect = event.keyframeData().getEffect();
		// tryParse yields null instead of throwing on a malformed effect string.
		Identifier id = Identifier.tryParse(effect);
		// An effect string that does not parse gives a null id and falls through to the warning.
		if (id != null && BuiltInRegistries.PARTICLE_TYPE.getValue(id) instanceof SimpleParticleType particle) {
			// The particle spawns at the entity's mid-height with zero velocity.
			this.level().addParticle(particle, this.getX(), this.getY() + this.getBbHeight() * 0.5, this.getZ(), 0, 0, 0);
		} else if (UNKNOWN_PARTICLE_EFFECTS.add(effect)) {
			LanvirelMod.LOGGER.warn("Particle keyframe effect \"{}\" in SpiderMothDweller animations is not a registered particle id, so nothing is spawned", effect);
		}
	}
	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		// The same cache instance for the entity's whole lifetime, created in the field
		// initializer.
		return this.cache;
	}

	@Override
	public Entity geckoRendererBonusHitbox() { return this.bonusAttackHitboxes[0]; }
	/**
	 * There is a single 4 x 5 part at zero offset with multiplier 1. Its empty bone name keeps
	 * boneActive true from construction.
	 */
	private final BonusAttackHitbox[] bonusAttackHitboxes = { new BonusAttackHitbox(this, "", 4.0F, 5.0F, 0.0, 0.0, 0.0, 1.0F, "", "") };
	/**
	 * getParts hands out the array itself, so callers see the live part objects.
	 */
	@Override public boolean isMultipartEntity() { return true; }
	@Override public PartEntity<?>[] getParts() { return this.bonusAttackHitboxes; }

	/**
	 * True only while ultimateHurtBonus is forwarding a part hit; it is restored to its earlier
	 * value in a finally block.
	 */
	private boolean ultimateForwardingBonusDamage;

	/**
	 * State for ultimateSampleVisualYaw: the tickCount of the last step, and the yaws before and
	 * after that step, which the renderer blends between.
	 */
	private long ultimateVisualYawTick;
	private float ultimateVisualYawPrevious;
	private float ultimateVisualYawCurrent;
	/**
	 * sourcedDamageWindow holds hits that have an attacking entity, unsourcedDamageWindow hits
	 * without one; each stores its own expiry and last-hit amount.
	 */
	private final DamageImmunityWindow sourcedDamageWindow;
	private final DamageImmunityWindow unsourcedDamageWindow;
	/**
	 * The window whose values invulnerableTime and lastHurt hold during a damage call; it is set
	 * back to its earlier value when the call ends.
	 */
	private DamageImmunityWindow currentDamageWindow;
	/**
	 * The dying target being counted, and how many ticks it has been seen dying.
	 */
	private LivingEntity lastDeadAttackTarget;
	private int deadAttackTargetTicks;

	@Override
	public void setId(int id) {
		super.setId(id);
		// The superclass constructor can call this before the field initializers run, so the array
		// may still be null here. The part ids are then assigned by the explicit call in this
		// class's constructor.
		if (this.bonusAttackHitboxes == null) return;
		for (int index = 0; index < this.bonusAttackHitboxes.length; index++) {
			// Parts take consecutive ids after the parent: parent 101 gives the single part 102,
			// matching the block reserved in the constructor.
			this.bonusAttackHitboxes[index].setId(id + index + 1);
		}
	}

	@Override
	public void setPos(double x, double y, double z) {
		super.setPos(x, y, z);
		// Every position change, including teleports, moves the part at once instead of waiting
		// for the next tick.
		this.updateBonusAttackHitboxPosition();
	}

	/**
	 * yBodyRot is in degrees. Each part sits at the given right and forward offsets rotated by it.
	 * At yaw 0 the part lands at x - right, z + forward. At yaw 90 it lands at x - forward, z -
	 * right.
	 */
	private void updateBonusAttackHitboxPosition() {
		// setPos can reach this from the superclass constructor before the part array exists.
		if (this.bonusAttackHitboxes == null) return;
		double yaw = Math.toRadians(this.yBodyRot);
		double sin = Math.sin(yaw);
		double cos = Math.cos(yaw);
		for (BonusAttackHitbox part : this.bonusAttackHitboxes) {
			part.setPos(
					this.getX() - cos * part.right - sin * part.forward,
					this.getY() + part.up,
					this.getZ() - sin * part.right + cos * part.forward);
		}
	}

	@Override
	public void tick() {
		// Parts tick before the parent, and their position is refreshed after the parent has
		// moved, so they never trail by a tick.
		for (BonusAttackHitbox part : this.bonusAttackHitboxes) {
			part.setOldPosAndRot();
		}
		super.tick();
		this.updateBonusAttackHitboxPosition();
	}

	/**
	 * A non-saved child hitbox with a fixed size and an offset from its parent. Damage,
	 * interaction and pushes are forwarded to the parent, with damage scaled by the multiplier.
	 */
	private static final class BonusAttackHitbox extends PartEntity<SpiderMothDwellerEntity>
			implements AttackboxDimensions.Part {
		private final EntityDimensions size;
		private final String name;
		private final double right;
		private final double up;
		private final double forward;
		private final float damageMultiplier;
		@Override
		public LivingEntity attackboxParent() { return this.getParent(); }
		private final String bone;
		private final String controller;
		/**
		 * Assigned only in the constructor, where it is true exactly when no bone name is given.
		 */
		private boolean boneActive;

		private BonusAttackHitbox(SpiderMothDwellerEntity parent, String name, float width, float height,
				double right, double up, double forward, float damageMultiplier, String bone, String controller) {
			super(parent);
			this.name = name;
			this.bone = bone;
			this.controller = controller;
			this.boneActive = bone.isEmpty();
			this.size = EntityDimensions.fixed(width, height);
			this.right = right;
			this.up = up;
			this.forward = forward;
			this.damageMultiplier = damageMultiplier;
			// Applies the fixed size now that the size field is set; before that, getDimensions
			// falls back to the superclass size.
			this.refreshDimensions();
		}

		@Override
		public String attackboxName() { return this.name; }
		@Override
		public float attackboxDamageMultiplier() { return this.damageMultiplier; }
		/**
		 * Falls back to the superclass while size is still null, which can only happen before the
		 * constructor assigns it.
		 */
		@Override
		public EntityDimensions getDimensions(Pose pose) { return this.size == null ? super.getDimensions(pose) : this.size; }
		/**
		 * A part can be picked only while its bone is active and the parent is alive.
		 */
		@Override
		public boolean isPickable() { return this.boneActive && this.getParent().isAlive(); }
		@Override
		public boolean isPushable() { return false; }
		/**
		 * Treats the parent as the same entity, so a check comparing this part with the parent
		 * matches.
		 */
		@Override
		public boolean is(Entity other) { return this == other || this.getParent() == other; }
		@Override
		public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
			if (!this.isPickable()) return InteractionResult.PASS;
			// The interaction point is shifted by the part's offset from the parent before it is
			// handed on.
			return this.getParent().interact(player, hand, location.add(
					this.getX() - this.getParent().getX(),
					this.getY() - this.getParent().getY(),
					this.getZ() - this.getParent().getZ()));
		}
		@Override
		public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
			// Part damage is scaled by the part's multiplier and routed through ultimateHurtBonus
			// while the PartHit scope is open.
			if (!this.isPickable() || !AttackboxDimensions.canReceiveAttack(this, source)) return false;
			try (AttackboxDimensions.PartHit hit = AttackboxDimensions.PartHit.open(this)) {
				// With the single part's multiplier of 1, a 20 point hit is forwarded as 20.
				return this.getParent().ultimateHurtBonus(level, source, amount * this.damageMultiplier);
			}
		}
		@Override
		public void push(double x, double y, double z) {
			// Only the horizontal strength is forwarded, with x and z negated. A zero vector or a
			// dead parent does nothing.
			double strength = Math.sqrt(x * x + z * z);
			if (strength > 0.0 && this.getParent().isAlive()) {
				this.getParent().knockback(strength, -x, -z);
			}
		}
		@Override
		public boolean shouldBeSaved() { return false; }
		@Override
		protected void defineSynchedData(SynchedEntityData.Builder builder) {}
		@Override
		protected void readAdditionalSaveData(ValueInput input) {}
		@Override
		protected void addAdditionalSaveData(ValueOutput output) {}
	}

	/**
	 * The flag is saved and restored so nested calls keep the outer value. Accepted positive
	 * server-side damage from a living attacker other than this entity calls setLastHurtMob on that
	 * attacker.
	 */
	public boolean ultimateHurtBonus(ServerLevel level, DamageSource source, float amount) {
		boolean previous = this.ultimateForwardingBonusDamage;
		this.ultimateForwardingBonusDamage = true;
		try {
			// The call goes through this class's hurtServer, so part hits face the same type
			// filters and immunity windows as direct hits.
			boolean accepted = this.hurtServer(level, source, amount);
			// Recording the hit on the attacker keeps the usual last-hurt tracking, which a
			// forwarded part hit could otherwise bypass.
			if (!this.level().isClientSide() && accepted && amount > 0.0F
					&& source.getEntity() instanceof LivingEntity attacker && attacker != this) {
				attacker.setLastHurtMob(this);
			}
			return accepted;
		} finally {
			this.ultimateForwardingBonusDamage = previous;
		}
	}

	/**
	 * The rendered yaw follows yBodyRot at no more than 180 degrees per second, which is 9 per
	 * tick. For example, turning from 0 toward 90 gives 9 after one tick and 4.5 at partial 0.5.
	 * Since elapsed is always reset to 1, a pause never turns into a catch-up jump.
	 */
	public float ultimateSampleVisualYaw(float partial, float baseline) {
		// While the entity is not alive or meets either of the other two checks, the baseline is
		// returned and the state is reset. The next sample then starts from the baseline.
		if (!this.isAlive() || this.isSleeping() || this.isPassenger()) {
			this.ultimateVisualYawTick = Long.MIN_VALUE;
			return baseline;
		}
		// A non-finite baseline is treated as 0 degrees.
		if (!Float.isFinite(baseline)) baseline = 0.0F;
		long now = this.tickCount;
		long elapsed = now - this.ultimateVisualYawTick;
		float rate = 180.0F;
		if (!Float.isFinite(rate) || rate <= 0.0F) rate = 180.0F;
		// First sample, or tickCount went backwards: start from the renderer's baseline.
		if (this.ultimateVisualYawTick == Long.MIN_VALUE || elapsed < 0L) {
			this.ultimateVisualYawPrevious = Mth.wrapDegrees(baseline);
			elapsed = 1L;
		} else if (elapsed > 0L) {
			this.ultimateVisualYawPrevious = this.ultimateVisualYawCurrent;
			elapsed = 1L;
		}
		// The step is computed once per tick; further calls in the same tick only interpolate with
		// a new partial value.
		if (this.ultimateVisualYawTick != now) {
			float desired = this.yBodyRot;
			if (!Float.isFinite(desired)) desired = baseline;
			// elapsed is always 1 here, so limit is 180 / 20 = 9 degrees.
			float limit = rate / 20.0F * elapsed;
			this.ultimateVisualYawCurrent = Mth.wrapDegrees(this.ultimateVisualYawPrevious
					+ Mth.clamp(Mth.wrapDegrees(desired - this.ultimateVisualYawPrevious), -limit, limit));
			this.ultimateVisualYawTick = now;
		}
		if (!Float.isFinite(partial)) partial = 0.0F;
		// The difference is wrapped before blending so it follows the short way round: previous
		// 170 and current -175 differ by 15, and partial 0.5 gives 177.5.
		return Mth.wrapDegrees(this.ultimateVisualYawPrevious + Mth.wrapDegrees(
				this.ultimateVisualYawCurrent - this.ultimateVisualYawPrevious) * Mth.clamp(partial, 0.0F, 1.0F));
	}

	// Separate invulnerability windows for damage with and without an attacking entity
	private static final class DamageImmunityWindow {
		private long expiresAt;
		private float lastHit;
	}

	/**
	 * The bar appears only below 95% of maximum health. For example, with 800 maximum it shows
	 * below 760.
	 */
	private boolean ultimateBossBarVisible() {
		return this.getMaxHealth() > 0.0F && this.getHealth() < this.getMaxHealth() * 95.0F / 100.0;
	}

	private Component ultimateBossBarName() {
		// Uses the display name at the time of the call, so a rename appears at the next baseTick
		// refresh.
		return this.ultimateBossColour(this.getDisplayName());
	}

	/**
	 * Recolours a copy along with every sibling, recursively, so the component passed in is left
	 * unchanged.
	 */
	private MutableComponent ultimateBossColour(Component original) {
		MutableComponent copy = original.copy();
		// The copy keeps all its other style settings; only the colour is replaced.
		copy.setStyle(copy.getStyle().withColor(0x660099));
		for (int index = 0; index < copy.getSiblings().size(); index++) {
			// Siblings are replaced in the copy's own list, so nested components are recoloured at
			// every depth.
			copy.getSiblings().set(index, ultimateBossColour(copy.getSiblings().get(index)));
		}
		return copy;
	}

	/**
	 * The procedure's result is rounded and clamped to 0..12000 ticks. A non-finite result falls
	 * back to 10.
	 */
	private int ultimateDamageTicks(double damageamount, DamageSource source) {
		Entity sourceentity = source == null ? null : source.getEntity();
		Entity entity = this;
		Level world = this.level();
		double x = this.getX();
		double y = this.getY();
		double z = this.getZ();
		double duration = GlobalDamageImmunityProcedure.execute(entity, sourceentity, damageamount);
		// Examples: 20.6 rounds to 21, 15000 is clamped to 12000, and -3 becomes 0.
		return Double.isFinite(duration) ? (int) Math.max(0L, Math.min(12000L, Math.round(duration))) : 10;
	}

	/**
	 * On the server, damage with and without an attacking entity each keeps its own immunity
	 * window. invulnerableTime and lastHurt are swapped to the chosen window for this call only. On the
	 * client the call goes straight to the superclass.
	 */
	private boolean ultimateDamageHit(ServerLevel level, DamageSource source, float amount) {
		// The window is chosen by whether the source has an attacking entity, not by its damage
		// type.
		DamageImmunityWindow window = source.getEntity() == null ? this.unsourcedDamageWindow : this.sourcedDamageWindow;
		// The values from before the call are kept so that a nested call from a different window
		// can be undone in the finally block.
		DamageImmunityWindow previousWindow = this.currentDamageWindow;
		int previousTimer = this.invulnerableTime;
		float previousHit = this.lastHurt;
		long now = this.level().getGameTime();
		// On a switch of window, its remaining time is loaded with a 10 tick offset. For example,
		// 15 ticks left gives a timer of 25, and an expired window gives 0.
		if (window != previousWindow) {
			// This bounds the value to 12000 so the int cast cannot overflow after a long gap.
			long remaining = Math.min(12000L, window.expiresAt - now);
			this.invulnerableTime = remaining > 0L ? (int) remaining + 10 : 0;
			this.lastHurt = window.lastHit;
		}
		// Marking the window current lets any nested call for the same window reuse the loaded
		// values instead of reloading them.
		this.currentDamageWindow = window;
		try {
			int before = this.invulnerableTime;
			float healthBefore = this.getHealth();
			// A hit counts as fresh only when the timer is at or below the 10 tick offset, or when
			// the source carries the DamageTypeTags tag checked here.
			boolean fresh = before <= 10 || source.is(DamageTypeTags.BYPASSES_COOLDOWN);
			boolean accepted = super.hurtServer(level, source, amount);
			// A fresh hit that started the timer replaces the default duration with the
			// procedure's result. A duration of 20 stores a timer of 30 and sets expiresAt to now
			// + 20.
			if (fresh && this.invulnerableTime > 10 && (accepted || this.invulnerableTime != before)) {
				double applied = Math.max(0.0, (double) healthBefore - this.getHealth());
				int duration = this.ultimateDamageTicks(applied, source);
				this.invulnerableTime = duration == 0 ? 0 : duration + 10;
				window.expiresAt = now + duration;
			}
			// The last-hit amount is stored back into the window so a later switch to it restores
			// it.
			window.lastHit = this.lastHurt;
			return accepted;
		} finally {
			// Because currentDamageWindow is restored, it is null again between outer calls, so
			// every outer hit reloads its window. The old timer and last-hit are restored only
			// when a different window was active.
			this.currentDamageWindow = previousWindow;
			if (previousWindow != null && previousWindow != window) {
				this.invulnerableTime = previousTimer;
				this.lastHurt = previousHit;
			}
		}
	}

	public float ultimateApplyDamageCap(float reduced) {
		// Without a source nothing is exempt by type; only the amount checks apply.
		return this.ultimateApplyDamageCap(reduced, null);
	}

	/**
	 * Damage at or above 1e9, the one exempt damage type, and zero, negative or non-finite amounts
	 * pass through unchanged.
	 */
	public float ultimateApplyDamageCap(float reduced, DamageSource source) {
		if (reduced >= 1.0e9F || source != null && source.is(DamageTypes.GENERIC_KILL)) return reduced;
		Entity sourceentity = source == null ? null : source.getEntity();
		// Damage that absorption fully covers is returned unchanged.
		if (reduced <= 0.0F || !Float.isFinite(reduced)) return reduced;
		// Negative absorption is treated as 0.
		double absorption = Math.max(0.0F, this.getAbsorptionAmount());
		double damageamount = Math.max(0.0, (double) reduced - absorption);
		if (damageamount <= 0.0) return reduced;
		Entity entity = this;
		Level world = this.level();
		double x = this.getX();
		double y = this.getY();
		double z = this.getZ();
		double cap = 50.0;
		// Example: 1e9 or more, or a GENERIC_KILL source, returns at the first check, so kill
		// commands are not capped.
		if (!Double.isFinite(cap)) return reduced;
		// Health loss is capped at 50 on top of absorption. For example, 120 with 10 absorption
		// gives 60, while 30 stays 30.
		return (float) Math.min((double) reduced, Math.max(0.0, cap) + absorption);
	}


	/**
	 * A player target for whom either check holds is dropped at once. A target for which isDeadOrDying
	 * is true is kept for 3 ticks and then cleared. The count restarts whenever the target
	 * changes.
	 */
	private void clearInvalidAttackTarget() {
		LivingEntity target = this.getTarget();
		// A creative or spectator player is dropped at once, and the dead-target count is cleared.
		if (target instanceof Player player && (player.isCreative() || player.isSpectator())) {
			this.lastDeadAttackTarget = null;
			this.deadAttackTargetTicks = 0;
			this.setTarget(null);
			return;
		}
		// A live target, or none at all, also clears the dead-target count.
		if (target == null || !target.isDeadOrDying()) {
			this.lastDeadAttackTarget = null;
			this.deadAttackTargetTicks = 0;
			return;
		}
		if (target != this.lastDeadAttackTarget) {
			this.lastDeadAttackTarget = target;
			this.deadAttackTargetTicks = 0;
		}
		// The count stops at 3. A target seen dying on ticks t, t+1 and t+2 is cleared on t+2
		// unless it changes in between.
		if (this.deadAttackTargetTicks < 3) this.deadAttackTargetTicks++;
		if (this.deadAttackTargetTicks >= 3) this.setTarget(null);
	}
}
