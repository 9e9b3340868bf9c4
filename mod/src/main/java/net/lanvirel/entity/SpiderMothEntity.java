/*
 * Runs a large hostile boss mob that animates through GeckoLib, shows a boss bar, and carries one
 * extra attack hitbox as a part entity. Damage enters through hurtServer, either directly or
 * forwarded from the hitbox via ultimateHurtBonus. Rejected damage types stop there, and the rest
 * pass through ultimateDamageHit, which keeps separate immunity windows for damage with and
 * without a source entity. Animation controllers read the shared animationprocedure string set by
 * setAnimation or setControllerAnimation. A synced facing-target id is written on the server in
 * aiStep and read on both sides by ultimateFacingTarget and the visual-yaw sampler.
 */
package net.lanvirel.entity;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.LoopType;
import com.geckolib.animation.object.PlayState;
import com.geckolib.animation.state.AnimationPoint;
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
import net.lanvirel.procedures.GlobalDamageImmunityProcedure;
import net.lanvirel.procedures.MothLookConditionProcedure;
import net.lanvirel.procedures.OnGroundReturnProcedure;
import net.lanvirel.procedures.SpiderMothDwellerEntityIsHurtProcedure;
import net.lanvirel.procedures.SpiderMothDwellerNaturalEntitySpawningConditionProcedure;
import net.lanvirel.procedures.SpiderMothDwellerOnInitialEntitySpawnProcedure;
import net.lanvirel.procedures.SpiderMothDwellerThisEntityKillsAnotherOneProcedure;
import net.lanvirel.procedures.SpiderMothEntityDiesProcedure;
import net.lanvirel.procedures.SpiderMothTickProcedure;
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
import net.minecraft.world.entity.ai.goal.BreakDoorGoal;
import net.minecraft.world.entity.ai.goal.BreathAirGoal;
import net.minecraft.world.entity.ai.goal.ClimbOnTopOfPowderSnowGoal;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.FollowMobGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.MoveBackToVillageGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.RandomSwimmingGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.util.GoalUtils;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.throwableitemprojectile.AbstractThrownPotion;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.WebBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.entity.PartEntity;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

import org.joml.Vector3f;

/**
 * Boss monster that also serves as a GeckoLib preview subject: when a preview animation is
 * configured, registerControllers installs a single preview controller instead of the four
 * gameplay controllers.
 */
public class SpiderMothEntity extends Monster implements GeckoPreviewEntity, GeoEntity, DamageCapAccess,
		BonusHitboxDebugSource, AttackboxDimensions, IdleAnimationAccess {

	/** String name of the looping idle animation. */
	@Override
	public String geckoIdleAnimationName() {
		// The same clip is the standing fallback in movementPredicate and the one-shot clip played
		// while dying.
		return "animation.spider_moth_dweller.staring";
	}

	/** Play the active animation once instead of looping. */
	@Override
	public void geckoSetPreviewOneShot(boolean once) {
		// The preview controller lambda reads this flag on every evaluation, so changing it after
		// registration switches between play-and-hold and loop on the next pass.
		this.geckoPreviewOneShot = once;
	}

	/**
	 * Defaults to false, so a configured preview loops its clip.
	 */
	private boolean geckoPreviewOneShot;
	/**
	 * Non-null once the preview is configured: the preview controller then
	 * bypasses combat-state predicates and plays this clip.
	 */
	private String geckoPreviewAnimation = null;

	/** Multiplies the rendered model scale without changing entity size. */
	private float geckoPreviewScale = 1.0F;

	/** Set the rendered-model scale multiplier. */
	@Override
	public void geckoSetPreviewScale(float scale) {
		this.geckoPreviewScale = scale;
	}

	/** the rendered-model scale multiplier used by the GeckoLib renderer */
	public float geckoPreviewScale() {
		return this.geckoPreviewScale;
	}

	@Override
	public void geckoPreviewConfigure(String animation) {
		// A null request maps to the empty string, which geckoPreviewStatic treats as "show the
		// default pose"; in both cases the field stops being null, so the preview becomes active.
		this.geckoPreviewAnimation = animation == null ? "" : animation;
	}

	/** whether to drive the rig through the preview controller at all */
	@Override
	public boolean geckoPreviewActive() {
		// Null until geckoPreviewConfigure runs; registerControllers checks this, so configuration
		// has to happen before controllers are registered to take effect.
		return this.geckoPreviewAnimation != null;
	}

	/** preview the default pose rather than a named clip */
	@Override
	public boolean geckoPreviewStatic() {
		// True only for the empty string, which is what a null or empty configure request
		// produces; registerControllers then adds no controller at all.
		return "".equals(this.geckoPreviewAnimation);
	}

	/**
	 * Client-synced flag, defined as false in defineSynchedData.
	 */
	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.defineId(SpiderMothEntity.class,
			EntityDataSerializers.BOOLEAN);
	/**
	 * Synced copy of the procedure animation name; setAnimation writes both this and
	 * animationprocedure, and it is saved under "AnimationProcedure". It starts as "undefined".
	 */
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.defineId(SpiderMothEntity.class,
			EntityDataSerializers.STRING);
	/**
	 * Synced texture name with default "horrormothfixed", saved and loaded under the "Texture"
	 * key.
	 */
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.defineId(SpiderMothEntity.class,
			EntityDataSerializers.STRING);
	/**
	 * Synced flag persisted under "Datagrowattack", defaulting to false.
	 */
	public static final EntityDataAccessor<Boolean> DATA_growattack = SynchedEntityData.defineId(SpiderMothEntity.class,
			EntityDataSerializers.BOOLEAN);
	/**
	 * Synced integer persisted under "Datamoth_limit", defaulting to 0.
	 */
	public static final EntityDataAccessor<Integer> DATA_moth_limit = SynchedEntityData.defineId(SpiderMothEntity.class,
			EntityDataSerializers.INT);
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	/**
	 * Latch for the attack animation: set when the swing animation starts, cleared 7 game ticks
	 * after lastSwing.
	 */
	private boolean swinging;
	private boolean lastloop;
	private long lastSwing;
	/**
	 * "empty" means no procedure clip is requested; movementPredicate only animates in that state,
	 * and procedurePredicate sets it back to "empty" once a play-once clip ends.
	 */
	public String animationprocedure = "empty";
	/**
	 * Controller name that last set the animation through setControllerAnimation; only that same
	 * name may later clear it with "empty". The empty string means the last change came through
	 * setAnimation directly.
	 */
	private String procedureControllerRequester = "";
	/**
	 * Red progress-style boss bar; the name is restyled every server tick in baseTick, and players
	 * are added or removed as they start or stop tracking this entity.
	 */
	private final ServerBossEvent bossInfo = new ServerBossEvent(Mth.createInsecureUUID(this.random),
			this.ultimateBossBarName(), BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.PROGRESS);
	/**
	 * Tick counts of the last measured movement and of the last movement made while a facing
	 * target existed; Long.MIN_VALUE means "never".
	 */
	private long ultimateLastMovementTick = Long.MIN_VALUE;
	private long ultimateLastFacingMovementTick = Long.MIN_VALUE;

	/**
	 * Decides the walking state for animations from the position change since the previous tick,
	 * with a short grace period after stopping so the walk cycle doesn't flicker. After the last
	 * movement it keeps reporting true for up to 10 ticks if that movement happened while facing a
	 * target, otherwise for up to 3. Example: moved at tick 100 with no target means ticks 101 to
	 * 103 are true and tick 104 is false; with a target, true lasts through tick 110.
	 */
	private boolean ultimateAnimationMoving(boolean reported) {
		long tick = this.tickCount;
		double dx = getX() - this.xo;
		double dy = getY() - this.yo;
		double dz = getZ() - this.zo;
		if (ultimateActualMotion(reported, dx, dy, dz, false)) {
			this.ultimateLastMovementTick = tick;
			if (this.ultimateFacingTarget() != null) {
				this.ultimateLastFacingMovementTick = tick;
			}
			return true;
		}
		// A tick count below the recorded one, for example after tickCount was reset, is treated
		// as stationary rather than producing a negative gap.
		if (this.ultimateLastMovementTick == Long.MIN_VALUE || tick < this.ultimateLastMovementTick) {
			return false;
		}
		long stoppedFor = tick - this.ultimateLastMovementTick;
		// If a facing target appears within 10 ticks of stopping, the last movement is re-marked
		// as facing, which extends the grace period to the longer 10-tick limit.
		if (stoppedFor <= 10L && this.ultimateFacingTarget() != null) {
			this.ultimateLastFacingMovementTick = this.ultimateLastMovementTick;
		}
		return this.ultimateLastFacingMovementTick == this.ultimateLastMovementTick
				? stoppedFor <= 10L
				: stoppedFor <= 3L;
	}

	/** Report idle animations from measured motion, not the generic walking flag. */
	private static boolean ultimateActualMotion(boolean reported, double dx, double dy, double dz,
			boolean climbing) {
		// Non-finite deltas count as no motion. Otherwise the squared horizontal displacement must
		// exceed 1.0E-6 (over 0.001 blocks per tick); vertical change counts only when climbing is
		// true, and every call here passes false.
		return Double.isFinite(dx) && Double.isFinite(dy) && Double.isFinite(dz)
				&& dx * dx + dz * dz + (climbing ? dy * dy : 0.0) > 1.0E-6;
	}

	public SpiderMothEntity(EntityType<SpiderMothEntity> type, Level world) {
		super(type, world);
		// Reserves a block of ids for the mob and its parts: with one hitbox and the counter at N,
		// getAndAdd(2) returns N, the mob takes N+1, setId gives the part N+2, and the next entity
		// created elsewhere starts at N+3.
		this.setId(ENTITY_COUNTER.getAndAdd(this.bonusAttackHitboxes.length + 1) + 1);
		// Positions the hitbox, then copies that into its old position so the first rendered frame
		// does not interpolate from the origin.
		this.updateBonusAttackHitboxPosition();
		for (BonusAttackHitbox part : this.bonusAttackHitboxes) {
			part.setOldPosAndRot();
		}
		// Long.MIN_VALUE makes the first ultimateSampleVisualYaw call seed from the renderer's
		// baseline yaw.
		this.ultimateVisualYawTick = Long.MIN_VALUE;
		this.sourcedDamageWindow = new DamageImmunityWindow();
		this.unsourcedDamageWindow = new DamageImmunityWindow();
		this.xpReward = 200;
		this.setNoAi(false);
		// Together with removeWhenFarAway returning false, this keeps the boss from despawning.
		this.setPersistenceRequired();
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		// Registration order follows the static defineId calls; -1 for the facing target means no
		// target.
		builder.define(SHOOT, false);
		builder.define(ULTIMATE_FACING_TARGET, -1);
		builder.define(ANIMATION, "undefined");
		builder.define(TEXTURE, "horrormothfixed");
		builder.define(DATA_growattack, false);
		builder.define(DATA_moth_limit, 0);
	}

	public void setTexture(String texture) {
		this.entityData.set(TEXTURE, texture);
	}

	public String getTexture() {
		return this.entityData.get(TEXTURE);
	}

	@Override
	protected void registerGoals() {
		super.registerGoals();
		// Target selection prefers players first, then whoever hurt it, and also alerts nearby
		// allies.
		this.targetSelector.addGoal(1, new NearestAttackableTargetGoal(this, Player.class, false, false));
		this.targetSelector.addGoal(2, (new HurtByTargetGoal(this)).setAlertOthers());
		// Chases at speed 2.0 and keeps following the target even when it can't be seen.
		this.goalSelector.addGoal(3, new MeleeAttackGoal(this, 2.0D, true) {
			@Override
			protected boolean canPerformAttack(LivingEntity entity) {
				// A hit lands only within 2.4 blocks (5.76 is 2.4 squared) and with line of sight,
				// in addition to the usual attack cooldown.
				return this.isTimeToAttack() && this.mob.distanceToSqr(entity) < 5.76D
						&& this.mob.getSensing().hasLineOfSight(entity);
			}
		});
		// Door breaking is added only when the mob uses ground navigation; the predicate allows it
		// on every difficulty.
		if (GoalUtils.hasGroundPathNavigation(this)) {
			this.goalSelector.addGoal(4, new BreakDoorGoal(this, e -> true));
		}
		this.goalSelector.addGoal(5, new MoveBackToVillageGoal(this, 0.6D, false));
		this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 127.0F));
		this.goalSelector.addGoal(7, new RandomSwimmingGoal(this, 2.0D, 40));
		this.goalSelector.addGoal(8, new FloatGoal(this));
		this.goalSelector.addGoal(9, new ClimbOnTopOfPowderSnowGoal(this, this.level()));
		this.goalSelector.addGoal(10, new BreathAirGoal(this));
		this.goalSelector.addGoal(11, new FollowMobGoal(this, 1.0D, 50.0F, 30.0F));
		// Wander only while the ground-return condition allows it.
		this.goalSelector.addGoal(12, new RandomStrollGoal(this, 0.5D) {
			@Override
			public boolean canUse() {
				Entity entity = SpiderMothEntity.this;
				Level world = SpiderMothEntity.this.level();
				double x = SpiderMothEntity.this.getX();
				double y = SpiderMothEntity.this.getY();
				double z = SpiderMothEntity.this.getZ();
				return super.canUse() && OnGroundReturnProcedure.execute(entity);
			}

			@Override
			public boolean canContinueToUse() {
				Entity entity = SpiderMothEntity.this;
				Level world = SpiderMothEntity.this.level();
				double x = SpiderMothEntity.this.getX();
				double y = SpiderMothEntity.this.getY();
				double z = SpiderMothEntity.this.getZ();
				return super.canContinueToUse() && OnGroundReturnProcedure.execute(entity);
			}
		});
	}

	@Override
	public boolean removeWhenFarAway(double distanceToClosestPlayer) {
		return false;
	}

	@Override
	protected Vec3 getPassengerAttachmentPoint(Entity entity, EntityDimensions dimensions, float f) {
		// Seats a passenger 0.4 blocks higher than the default attachment point.
		return super.getPassengerAttachmentPoint(entity, dimensions, f).add(0, 0.4000000059604645, 0);
	}

	@Override
	public SoundEvent getAmbientSound() {
		// Sounds are looked up in the sound registry by id on each call.
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("lanvirel:heartbeats"));
	}

	@Override
	public void playStepSound(BlockPos pos, BlockState blockIn) {
		// Every step plays a quiet stone-break sound at volume 0.15 and pitch 1, whatever block is
		// underfoot.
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

	@Override
	public boolean hurtServer(ServerLevel level, DamageSource damagesource, float amount) {
		// The hurt procedure runs before any filtering, so it fires even for damage types that are
		// rejected below.
		SpiderMothDwellerEntityIsHurtProcedure.execute(this.level(), this.getX(), this.getY(), this.getZ(), this);
		if (damagesource.is(DamageTypes.IN_FIRE)) {
			return false;
		}
		// Splash or lingering potions, effect clouds and NeoForge poison damage are all ignored.
		if (damagesource.getDirectEntity() instanceof AbstractThrownPotion
				|| damagesource.getDirectEntity() instanceof AreaEffectCloud
				|| damagesource.typeHolder().is(NeoForgeMod.POISON_DAMAGE)) {
			return false;
		}
		if (damagesource.is(DamageTypes.FALL)) {
			return false;
		}
		if (damagesource.is(DamageTypes.CACTUS)) {
			return false;
		}
		if (damagesource.is(DamageTypes.DROWN)) {
			return false;
		}
		if (damagesource.is(DamageTypes.LIGHTNING_BOLT)) {
			return false;
		}
		if (damagesource.is(DamageTypes.EXPLOSION) || damagesource.is(DamageTypes.PLAYER_EXPLOSION)) {
			return false;
		}
		if (damagesource.is(DamageTypes.DRAGON_BREATH)) {
			return false;
		}
		if (damagesource.is(DamageTypes.WITHER) || damagesource.is(DamageTypes.WITHER_SKULL)) {
			return false;
		}
		// Whatever passes the filters goes through the immunity-window logic, including damage
		// forwarded from the bonus hitbox.
		return this.ultimateDamageHit(level, damagesource, amount);
	}

	@Override
	public boolean ignoreExplosion(Explosion explosion) {
		// With this override, explosions never affect the mob at all, on top of the explosion
		// damage filter in hurtServer.
		return true;
	}

	@Override
	public boolean fireImmune() {
		return true;
	}

	@Override
	public void die(DamageSource source) {
		// Base death handling runs first, so the procedure sees the entity already marked as dead.
		super.die(source);
		SpiderMothEntityDiesProcedure.execute(this.level(), this.getX(), this.getY(), this.getZ(), this);
	}

	@Override
	public SpawnGroupData finalizeSpawn(ServerLevelAccessor world, DifficultyInstance difficulty, EntitySpawnReason reason,
			@Nullable SpawnGroupData livingdata) {
		// The spawn procedure runs after the base logic has finalized equipment and spawn data.
		SpawnGroupData retval = super.finalizeSpawn(world, difficulty, reason, livingdata);
		SpiderMothDwellerOnInitialEntitySpawnProcedure.execute(world, this.getX(), this.getY(), this.getZ(), this);
		return retval;
	}

	@Override
	public void addAdditionalSaveData(ValueOutput valueOutput) {
		super.addAdditionalSaveData(valueOutput);
		// Only the synced values are written; animationprocedure itself is not stored, and the
		// synced ANIMATION value goes under "AnimationProcedure".
		valueOutput.putString("Texture", this.getTexture());
		valueOutput.putBoolean("Datagrowattack", this.entityData.get(DATA_growattack));
		valueOutput.putInt("Datamoth_limit", this.entityData.get(DATA_moth_limit));
		valueOutput.putString("AnimationProcedure", this.entityData.get(ANIMATION));
	}

	@Override
	public void readAdditionalSaveData(ValueInput valueInput) {
		super.readAdditionalSaveData(valueInput);
		// Each key falls back to the same default used in defineSynchedData; loading does not
		// change animationprocedure, which the controllers read.
		this.setTexture(valueInput.getStringOr("Texture", "horrormothfixed"));
		this.entityData.set(ANIMATION, valueInput.getStringOr("AnimationProcedure", "undefined"));
		this.entityData.set(DATA_growattack, valueInput.getBooleanOr("Datagrowattack", false));
		this.entityData.set(DATA_moth_limit, valueInput.getIntOr("Datamoth_limit", 0));
	}

	@Override
	public void awardKillScore(Entity entity, DamageSource damageSource) {
		super.awardKillScore(entity, damageSource);
		// The procedure receives the victim, not this mob.
		SpiderMothDwellerThisEntityKillsAnotherOneProcedure.execute(this.level(), this.getX(), this.getY(), this.getZ(), entity);
	}

	@Override
	public void baseTick() {
		// Stale targets are dropped before the base tick, so the AI in this tick never acts on a
		// creative, spectating or long-dead target.
		if (!this.level().isClientSide()) {
			this.clearInvalidAttackTarget();
		}
		super.baseTick();
		if (!this.level().isClientSide()) {
			// The bar is refreshed every server tick; progress is guarded so a zero max health
			// shows an empty bar instead of dividing by zero.
			this.bossInfo.setName(this.ultimateBossBarName());
			this.bossInfo.setVisible(this.ultimateBossBarVisible());
			this.bossInfo.setProgress(this.getMaxHealth() > 0.0F ? this.getHealth() / this.getMaxHealth() : 0.0F);
		}
		// The tick procedure runs on both client and server, after the base tick.
		SpiderMothTickProcedure.execute(this.level(), this.getX(), this.getY(), this.getZ(), this);
		// Dimensions are recomputed every tick so size changes from data or pose apply right away.
		this.refreshDimensions();
	}

	@Override
	public EntityDimensions getDefaultDimensions(Pose pose) {
		// The base hitbox is scaled by 1.48 in every pose.
		return super.getDefaultDimensions(pose).scale((float) 1.48);
	}

	@Override
	public void startSeenByPlayer(ServerPlayer player) {
		super.startSeenByPlayer(player);
		// Visibility is brought up to date before the player is added, so a full-health boss joins
		// hidden.
		this.bossInfo.setVisible(this.ultimateBossBarVisible());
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
		// Progress is also written after the server AI step, in addition to the update in
		// baseTick.
		this.bossInfo.setProgress(this.getHealth() / this.getMaxHealth());
	}

	@Override
	public void aiStep() {
		super.aiStep();
		// The facing target is chosen after movement and AI have run for the tick.
		this.ultimateUpdateTargetFacing();
	}

	public static void init(RegisterSpawnPlacementsEvent event) {
		// Replaces any existing placement rule: spawns on the ground at the motion-blocking height
		// that ignores leaves, and only where the spawning condition procedure allows.
		event.register(LanvirelModEntities.SPIDER_MOTH.get(), SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
				(entityType, world, reason, pos, random) -> {
					return SpiderMothDwellerNaturalEntitySpawningConditionProcedure.execute(world, pos.getX(), pos.getY(), pos.getZ());
				}, RegisterSpawnPlacementsEvent.Operation.REPLACE);
	}

	public static AttributeSupplier.Builder createAttributes() {
		AttributeSupplier.Builder builder = Mob.createMobAttributes();
		builder = builder.add(Attributes.MOVEMENT_SPEED, 0.21);
		builder = builder.add(Attributes.MAX_HEALTH, 500);
		builder = builder.add(Attributes.ARMOR, 10);
		builder = builder.add(Attributes.ATTACK_DAMAGE, 12);
		builder = builder.add(Attributes.FOLLOW_RANGE, 130);
		builder = builder.add(Attributes.TEMPT_RANGE, 10);
		builder = builder.add(Attributes.STEP_HEIGHT, 0.6);
		// Knockback resistance above 1 cancels all knockback.
		builder = builder.add(Attributes.KNOCKBACK_RESISTANCE, 1.4);
		builder = builder.add(Attributes.ATTACK_KNOCKBACK, 0.1);
		return builder;
	}

	/**
	 * Checked in order: moving on the ground walks, dying plays the stare once, in water walks,
	 * airborne plays grabbing, and otherwise stares in a loop. Any procedure clip stops this
	 * controller so the procedure controller owns the rig.
	 */
	private PlayState movementPredicate(AnimationTest<SpiderMothEntity> event) {
		if (this.animationprocedure.equals("empty")) {
			if (this.ultimateAnimationMoving(event.isMoving()) && this.onGround()) {
				return event
						.setAndContinue(RawAnimation.begin().thenLoop("animation.spider_moth_dweller.walking"));
			}
			if (this.isDeadOrDying()) {
				return event
						.setAndContinue(RawAnimation.begin().thenPlay("animation.spider_moth_dweller.staring"));
			}
			if (this.isInWater()) {
				return event
						.setAndContinue(RawAnimation.begin().thenLoop("animation.spider_moth_dweller.walking"));
			}
			if (!this.onGround()) {
				return event
						.setAndContinue(RawAnimation.begin().thenLoop("animation.spider_moth_dweller.grabbing"));
			}
			return event.setAndContinue(RawAnimation.begin().thenLoop("animation.spider_moth_dweller.staring"));
		}
		return PlayState.STOP;
	}

	private PlayState aggressionPredicate(AnimationTest<SpiderMothEntity> event) {
		// Charging plays only while aggressive and actually moving, as measured by
		// ultimateAnimationMoving.
		if (this.isAggressive() && this.ultimateAnimationMoving(event.isMoving())) {
			return event.setAndContinue(RawAnimation.begin().thenLoop("animation.spider_moth_dweller.charging"));
		}
		return PlayState.STOP;
	}

	private PlayState attackingPredicate(AnimationTest<SpiderMothEntity> event) {
		// A nonzero attack animation starts a swing and stamps the game time; the latch then holds
		// for 7 ticks. Example: a swing seen at game time 1000 stays latched until 1007.
		if (this.getAttackAnim(event.renderState().getPartialTick()) > 0f && !this.swinging) {
			this.swinging = true;
			this.lastSwing = this.level().getGameTime();
		}
		if (this.swinging && this.lastSwing + 7 <= this.level().getGameTime()) {
			this.swinging = false;
		}
		// The stab starts only when the controller is idle or its last clip has finished, so a
		// swing never restarts the stab halfway through.
		if (this.swinging && (event.controller().getCurrentAnimationPoint() == null
				|| hasAnimationPlaybackFinished(event.controller()))) {
			TransitionAnimationController.play(event.controller(), RawAnimation.begin()
					.then("animation.spider_moth_dweller.fullstab", LoopType.PLAY_ONCE));
			return PlayState.CONTINUE;
		}
		if (hasAnimationPlaybackFinished(event.controller())) {
			return PlayState.STOP;
		}
		return event.controller().getCurrentAnimationPoint() == null ? PlayState.STOP : PlayState.CONTINUE;
	}

	/**
	 * Name of the clip the procedure controller last started; a clip is only restarted when the
	 * requested name changes.
	 */
	String prevAnim = "empty";

	private PlayState procedurePredicate(AnimationTest<SpiderMothEntity> event) {
		if (this.animationprocedure.equals("empty")) {
			prevAnim = "empty";
			return PlayState.STOP;
		}
		// A new request starts at once; the same request is left running until its play-once
		// playback ends, and then the shared state returns to "empty" so the movement controller
		// takes over again.
		if (!this.animationprocedure.equals(prevAnim)) {
			TransitionAnimationController.play(event.controller(),
				RawAnimation.begin().thenPlay(this.animationprocedure));
			prevAnim = this.animationprocedure;
		} else if (hasPlayOnceAnimationFinished(event.controller())) {
			this.animationprocedure = "empty";
			prevAnim = "empty";
			return PlayState.STOP;
		}
		return PlayState.CONTINUE;
	}

	private static boolean hasAnimationPlaybackFinished(AnimationController<?> controller) {
		// Counts as finished if the controller says so, or if the current point has finished and
		// no bones are still being animated.
		if (controller.hasAnimationFinished()) {
			return true;
		}
		AnimationPoint point = controller.getCurrentAnimationPoint();
		return point != null && point.hasFinished() && !controller.isAnimatingBones();
	}

	private static boolean hasPlayOnceAnimationFinished(AnimationController<?> controller) {
		if (!hasAnimationPlaybackFinished(controller)) {
			return false;
		}
		AnimationPoint point = controller.getCurrentAnimationPoint();
		if (point == null) {
			return true;
		}
		// DEFAULT resolves to the clip's own loop type. Looping and hold-on-last-frame clips never
		// count as finished, so such a procedure clip keeps playing until animationprocedure is
		// changed.
		LoopType loopType = point.loopType() == LoopType.DEFAULT ? point.animation().loopType() : point.loopType();
		return loopType != LoopType.HOLD_ON_LAST_FRAME && loopType != LoopType.LOOP;
	}

	/**
	 * Replaces the base death ticking: the body stays for 100 ticks (five seconds at 20 ticks per
	 * second), is removed, and then the boss death procedure runs with the last position.
	 */
	protected void tickDeath() {
		++this.deathTime;
		if (this.deathTime == 100) {
			this.remove(Entity.RemovalReason.KILLED);
			BossDeathProcedure.execute(this.level(), this.getX(), this.getY(), this.getZ(), this);
		}
	}

	public String getSyncedAnimation() {
		return this.entityData.get(ANIMATION);
	}

	public void setAnimation(String animation) {
		// Writes both the synced value and the local field, and clears the requester so no named
		// controller can later clear this request with "empty".
		this.entityData.set(ANIMATION, animation);
		this.animationprocedure = animation;
		this.procedureControllerRequester = "";
	}

	/** Only the procedure controller is used, so there is nothing to apply. */
	public void applySyncedControllerAnimations() {}

	/**
	 * A named caller may set any clip, but an "empty" from a name other than the last requester is
	 * ignored. Example: controller "a" sets "x"; "b" sending "empty" does nothing; "a" sending
	 * "empty" clears it. Blank or null names go straight to setAnimation.
	 */
	public void setControllerAnimation(String controller, String animation) {
		if (controller != null && !controller.isBlank()) {
			switch (controller) {
			}
			if ("empty".equals(animation) && !controller.equals(this.procedureControllerRequester)) {
				return;
			}
			this.setAnimation(animation);
			this.procedureControllerRequester = controller;
			return;
		}
		this.setAnimation(animation);
	}

	public String getControllerAnimation(String controller) {
		if (controller != null && !controller.isBlank()) {
			switch (controller) {
			}
		}
		// Every controller name resolves to the single shared procedure animation.
		return this.animationprocedure;
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		// Static previews register nothing, so the model holds its default pose.
		if (this.geckoPreviewActive()) {
			// Preview: play the requested single clip, ignoring every
			// combat-state predicate so it isn't swapped out as the entity ticks.
			// One-shot preview plays the clip once and holds its final pose
			// instead of looping it.
			if (!this.geckoPreviewStatic()) {
				data.add(new TransitionAnimationController<>("preview", 0, event -> event.setAndContinue(
						this.geckoPreviewOneShot ? RawAnimation.begin().thenPlayAndHold(this.geckoPreviewAnimation)
								: RawAnimation.begin().thenLoop(this.geckoPreviewAnimation))));
			}
			return;
		}
		// Each gameplay controller blends over 2 ticks and spawns particles from keyframes. They
		// are evaluated in the order added, and each predicate returns STOP when it has nothing to
		// play.
		data.add(new TransitionAnimationController<>("movement", 2, this::movementPredicate)
				.setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new TransitionAnimationController<>("aggression", 2, this::aggressionPredicate)
				.setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new TransitionAnimationController<>("attacking", 2, this::attackingPredicate)
				.setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new TransitionAnimationController<>("procedure", 2, this::procedurePredicate)
				.setParticleKeyframeHandler(this::spawnKeyframeParticle));
	}

	/** Unknown effect ids are reported once so a typo in an animation is found
	 *  without flooding the log every tick the keyframe fires. */
	private static final java.util.Set<String> UNKNOWN_PARTICLE_EFFECTS =
			java.util.concurrent.ConcurrentHashMap.newKeySet();

	/** Spawn the particle named by an animation keyframe's effect id at the
	 *  mob, for authored effects timed to a specific animation frame. */
	private void spawnKeyframeParticle(KeyFrameEvent<SpiderMothEntity, ParticleKeyframeData> event) {
		// tryParse returns null for malformed ids. Only particle types that need no extra options
		// are spawned, at mid-height with zero velocity; anything else is logged once per distinct
		// effect string.
		String effect = event.keyframeData().getEffect();
		Identifier id = Identifier.tryParse(effect);
		if (id != null && BuiltInRegistries.PARTICLE_TYPE.getValue(id) instanceof SimpleParticleType particle) {
			this.level().addParticle(particle, this.getX(), this.getY() + this.getBbHeight() * 0.5, this.getZ(),
					0, 0, 0);
		} else if (UNKNOWN_PARTICLE_EFFECTS.add(effect)) {
			LanvirelMod.LOGGER.warn(
					"Particle keyframe effect \"{}\" in SpiderMoth animations is not a registered particle id, so nothing is spawned",
					effect);
		}
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}

	@Override
	public Entity geckoRendererBonusHitbox() {
		// Exposes the only bonus hitbox to the renderer.
		return this.bonusAttackHitboxes[0];
	}

	/**
	 * A single hitbox 1.5 wide and 2.5 tall, centred on the mob with zero offsets and a damage
	 * multiplier of 1; its bone name is empty, so it is always active.
	 */
	private final BonusAttackHitbox[] bonusAttackHitboxes = {
		new BonusAttackHitbox(this, "", 1.5f, 2.5f, 0.0, 0.0, 0.0, 1f, "", "")};
	/**
	 * Set while damage forwarded from a hitbox is being processed, and restored in a finally block
	 * so nested calls unwind correctly.
	 */
	private boolean ultimateForwardingBonusDamage;

	@Override
	public boolean isMultipartEntity() {
		return true;
	}

	@Override
	public PartEntity<?>[] getParts() {
		return this.bonusAttackHitboxes;
	}

	@Override
	public void setId(int id) {
		super.setId(id);
		// Guards calls made before the hitbox array field is assigned during construction.
		if (this.bonusAttackHitboxes == null) {
			return;
		}
		for (int i = 0; i < this.bonusAttackHitboxes.length; i++) {
			// Parts take consecutive ids right after the mob's, matching the block reserved in the
			// constructor.
			this.bonusAttackHitboxes[i].setId(id + i + 1);
		}
	}

	@Override
	public void setPos(double x, double y, double z) {
		super.setPos(x, y, z);
		this.updateBonusAttackHitboxPosition();
	}

	private void updateBonusAttackHitboxPosition() {
		// Entity construction calls setPos before field initializers have run, so the array can
		// still be null here.
		if (this.bonusAttackHitboxes == null) {
			return;
		}
		// Rotates the part's offsets by body yaw: at yaw 0 (sin 0, cos 1) the part sits at x minus
		// right and z plus forward, and forward points along positive z.
		double yaw = Math.toRadians(this.yBodyRot);
		double sin = Math.sin(yaw);
		double cos = Math.cos(yaw);
		for (BonusAttackHitbox part : this.bonusAttackHitboxes) {
			part.setPos(this.getX() - cos * part.right - sin * part.forward, this.getY() + part.up,
					this.getZ() - sin * part.right + cos * part.forward);
		}
	}

	@Override
	public void tick() {
		// Old positions are saved before the tick so render interpolation covers this tick's
		// movement.
		for (BonusAttackHitbox part : this.bonusAttackHitboxes) {
			part.setOldPosAndRot();
		}
		super.tick();
		// Repositions after super.tick, so the part follows this tick's movement and body
		// rotation.
		this.updateBonusAttackHitboxPosition();
	}

	/**
	 * Part entity that extends the mob's hittable area: hits are scaled and forwarded to the mob,
	 * interactions are forwarded with adjusted positions, pushes become knockback on the mob, and
	 * it is never saved on its own.
	 */
	private static final class BonusAttackHitbox extends PartEntity<SpiderMothEntity> implements AttackboxDimensions.Part {
		private final EntityDimensions size;
		private final String name;
		private final double right;
		private final double up;
		private final double forward;
		private final float damageMultiplier;
		private final String bone;
		private final String controller;
		private boolean boneActive;
		private long ordinaryPoseStart;
		private int ordinaryBlendTicks;
		private Vector3f worldPose;
		@Override public LivingEntity attackboxParent() { return getParent(); }

		private String ordinaryPoseClip = "";
		private Vector3f blendFrom;
		private Vector3f movementPose;
		private String sampledOverlay = "";
		private double sampledOverlayTime;
		private Vector3f pose;

		private BonusAttackHitbox(SpiderMothEntity parent, String name, float width, float height, double right,
				double up, double forward, float damageMultiplier, String bone, String controller) {
			super(parent);
			this.name = name;
			this.bone = bone;
			this.controller = controller;
			// A part with no bone name is always active.
			this.boneActive = bone.isEmpty();
			this.size = EntityDimensions.fixed(width, height);
			this.right = right;
			this.up = up;
			this.forward = forward;
			this.damageMultiplier = damageMultiplier;
			this.refreshDimensions();
		}

		@Override
		public String attackboxName() {
			return this.name;
		}

		@Override
		public float attackboxDamageMultiplier() {
			return this.damageMultiplier;
		}

		@Override
		public EntityDimensions getDimensions(Pose pose) {
			// Base Entity.<init> calls refreshDimensions before our fields initialize.
			return this.size == null ? super.getDimensions(pose) : this.size;
		}

		@Override
		public boolean isPickable() {
			// Only targetable while its bone is active and the parent is alive.
			return this.boneActive && this.getParent().isAlive();
		}

		@Override
		public boolean isPushable() {
			return false;
		}

		@Override
		public boolean is(Entity other) {
			// The mob counts as this same entity, so checks that compare entities treat a hit on
			// the part as a hit on the mob.
			return this == other || this.getParent() == other;
		}

		@Override
		public net.minecraft.world.InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
			// Converts the hit position from part-relative to mob-relative by adding the offset
			// between the part and the mob.
			if (!this.isPickable()) return net.minecraft.world.InteractionResult.PASS;
			return this.getParent().interact(player, hand, location.add(
					this.getX() - this.getParent().getX(),
					this.getY() - this.getParent().getY(),
					this.getZ() - this.getParent().getZ()));
		}

		@Override
		public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
			if (this.isPickable() && AttackboxDimensions.canReceiveAttack(this, source)) {
				// The PartHit marker is closed by try-with-resources even if forwarding throws.
				// The amount is scaled first; with this part's multiplier of 1, a 10-point hit
				// stays 10.
				try (AttackboxDimensions.PartHit hit = AttackboxDimensions.PartHit.open(this)) {
					return this.getParent().ultimateHurtBonus(level, source, amount * this.damageMultiplier);
				}
			}
			return false;
		}

		@Override
		public boolean hurtClient(DamageSource source) {
			// Client-side hurts on the part are reported as accepted.
			return true;
		}

		@Override
		public void push(double x, double y, double z) {
			// Only horizontal push strength counts; the mob is knocked back along the push
			// direction, and nothing happens once the mob is dead.
			double strength = Math.sqrt(x * x + z * z);
			if (strength > 0.0 && this.getParent().isAlive()) {
				this.getParent().knockback(strength, -x, -z);
			}
		}

		@Override
		protected void defineSynchedData(SynchedEntityData.Builder builder) {
		}

		@Override
		protected void readAdditionalSaveData(ValueInput input) {
		}

		@Override
		protected void addAdditionalSaveData(ValueOutput output) {
		}

		@Override
		public boolean shouldBeSaved() {
			// Never written to disk; the mob's constructor recreates it.
			return false;
		}

	}

	/** Forwards damage taken by a bonus hitbox to this entity. */
	public boolean ultimateHurtBonus(ServerLevel level, DamageSource source, float amount) {
		// Runs the forwarded hit through this mob's own hurtServer, so the damage-type filters and
		// immunity windows apply. The attacker's last-hurt mob is updated only for accepted hits
		// with a positive amount, excluding self-damage.
		boolean previous = this.ultimateForwardingBonusDamage;
		this.ultimateForwardingBonusDamage = true;
		try {
			boolean accepted = this.hurtServer(level, source, amount);
			if (accepted && amount > 0.0F && source.getEntity() instanceof LivingEntity attacker && attacker != this) {
				attacker.setLastHurtMob(this);
			}
			return accepted;
		} finally {
			this.ultimateForwardingBonusDamage = previous;
		}
	}

	/**
	 * Synced id of the entity the mob should visually face, or -1 for none; written only on the
	 * server.
	 */
	private static final EntityDataAccessor<Integer> ULTIMATE_FACING_TARGET =
			SynchedEntityData.defineId(SpiderMothEntity.class, EntityDataSerializers.INT);
	/**
	 * Visual-yaw sampler state: the tick of the last step plus the yaw before and after it, which
	 * rendering interpolates between.
	 */
	private long ultimateVisualYawTick;
	private float ultimateVisualYawPrevious;
	private float ultimateVisualYawCurrent;
	/**
	 * One immunity window for damage with a source entity and one for damage without;
	 * currentDamageWindow tracks which one's state is loaded into the base invulnerability fields.
	 */
	private final DamageImmunityWindow sourcedDamageWindow;
	private final DamageImmunityWindow unsourcedDamageWindow;
	private DamageImmunityWindow currentDamageWindow;
	/**
	 * Dead target currently being timed, and how many ticks it has been seen dead (capped at 3).
	 */
	private LivingEntity lastDeadAttackTarget;
	private int deadAttackTargetTicks;

	private void ultimateUpdateTargetFacing() {
		if (this.level().isClientSide()) {
			return;
		}
		LivingEntity target = this.getTarget();
		// Facing requires a living target, a living, awake, unmounted mob, and approval from the
		// look condition procedure.
		boolean allowed = target != null && target.isAlive() && this.isAlive() && !this.isSleeping()
				&& !this.isPassenger();
		if (allowed) {
			Entity entity = this;
			Level world = this.level();
			double x = this.getX(), y = this.getY(), z = this.getZ();
			allowed = MothLookConditionProcedure.execute(entity);
		}
		int id = allowed ? target.getId() : -1;
		// Writes only on change so the value is not marked dirty and resent every tick.
		if (this.entityData.get(ULTIMATE_FACING_TARGET) != id) {
			this.entityData.set(ULTIMATE_FACING_TARGET, id);
		}
	}

	public LivingEntity ultimateFacingTarget() {
		// Resolves the synced id in the local level, so it works on both sides; it returns null
		// when the id is -1, the entity is unknown or dead, or this mob is dead, asleep or riding.
		if (!this.isAlive() || this.isSleeping() || this.isPassenger()) {
			return null;
		}
		Entity target = this.level().getEntity(this.entityData.get(ULTIMATE_FACING_TARGET));
		return target instanceof LivingEntity living && living.isAlive() ? living : null;
	}

	/**
	 * Turns the rendered yaw toward the facing target at most 180 degrees per second, which is 9
	 * degrees per step. Each tick advances one step, however many ticks passed. Example: previous
	 * 0 and a target due east (desired -90) gives current -9, and at partial 0.5 it returns -4.5.
	 */
	public float ultimateSampleVisualYaw(float partial, float baseline) {
		if (!this.isAlive() || this.isSleeping() || this.isPassenger()) {
			// Resetting the tick makes the next valid call re-seed from the baseline instead of
			// turning from a stale angle.
			this.ultimateVisualYawTick = Long.MIN_VALUE;
			return baseline;
		}
		if (!Float.isFinite(baseline)) {
			baseline = 0.0F;
		}
		long now = this.tickCount;
		long elapsed = now - this.ultimateVisualYawTick;
		float rate = 180.0F;
		if (!Float.isFinite(rate) || rate <= 0.0F) {
			rate = 180.0F;
		}
		// The first sample or a backwards tick count seeds from the baseline; a new tick shifts
		// current to previous. The step is always treated as one tick.
		if (this.ultimateVisualYawTick == Long.MIN_VALUE || elapsed < 0L) {
			this.ultimateVisualYawPrevious = Mth.wrapDegrees(baseline);
			elapsed = 1L;
		} else if (elapsed > 0L) {
			this.ultimateVisualYawPrevious = this.ultimateVisualYawCurrent;
			elapsed = 1L;
		}
		// The target angle is computed at most once per tick, however many frames sample it.
		if (this.ultimateVisualYawTick != now) {
			float desired = this.yBodyRot;
			LivingEntity target = this.ultimateFacingTarget();
			boolean facing = false;
			if (target != null) {
				double dx = target.getX() - this.getX();
				double dz = target.getZ() - this.getZ();
				if (dx * dx + dz * dz > 1.0E-10) {
					// atan2(-dx, dz) gives yaw in degrees: a target due east (dx 1, dz 0) gives
					// -90.
					desired = (float) Math.toDegrees(Math.atan2(-dx, dz));
					facing = true;
				}
			}
			if (!Float.isFinite(desired)) {
				desired = baseline;
			}
			// Clamping the wrapped difference means the turn always takes the short way around and
			// never exceeds the limit.
			float limit = rate / 20.0F * elapsed;
			this.ultimateVisualYawCurrent = Mth.wrapDegrees(this.ultimateVisualYawPrevious
					+ Mth.clamp(Mth.wrapDegrees(desired - this.ultimateVisualYawPrevious), -limit, limit));
			this.ultimateVisualYawTick = now;
		}
		if (!Float.isFinite(partial)) {
			partial = 0.0F;
		}
		// Interpolates along the shortest arc from previous to current by the clamped partial
		// tick.
		return Mth.wrapDegrees(this.ultimateVisualYawPrevious
				+ Mth.wrapDegrees(this.ultimateVisualYawCurrent - this.ultimateVisualYawPrevious)
				* Mth.clamp(partial, 0.0F, 1.0F));
	}

	private boolean ultimateBossBarVisible() {
		// The bar appears only once health drops below 95% of max; with 500 max health, that means
		// below 475.
		return this.getMaxHealth() > 0.0F && this.getHealth() < this.getMaxHealth() * 95.0F / 100.0D;
	}

	private Component ultimateBossBarName() {
		return this.ultimateBossColour(this.getDisplayName());
	}

	/**
	 * Recolours a copy of the name and, recursively, each sibling component with one fixed RGB
	 * colour, leaving the original component unchanged.
	 */
	private net.minecraft.network.chat.MutableComponent ultimateBossColour(Component original) {
		net.minecraft.network.chat.MutableComponent copy = original.copy();
		copy.setStyle(copy.getStyle().withColor(16751001));
		for (int i = 0; i < copy.getSiblings().size(); i++) {
			copy.getSiblings().set(i, this.ultimateBossColour(copy.getSiblings().get(i)));
		}
		return copy;
	}

	@Override
	public void makeStuckInBlock(BlockState state, Vec3 multiplier) {
		// Cobwebs never slow the mob; other blocks use the normal behaviour.
		if (state.getBlock() instanceof WebBlock)
			return;
		super.makeStuckInBlock(state, multiplier);
	}

	private int ultimateDamageTicks(double damageamount, DamageSource source) {
		Entity sourceentity = source == null ? null : source.getEntity();
		Entity entity = this;
		Level world = this.level();
		double x = this.getX();
		double y = this.getY();
		double z = this.getZ();
		double duration = GlobalDamageImmunityProcedure.execute(entity, sourceentity, damageamount);
		// The procedure's duration is rounded and clamped to 0 to 12000 ticks; a non-finite result
		// falls back to 10. Example: 37.6 becomes 38.
		return Double.isFinite(duration) ? (int) Math.max(0L, Math.min(12000L, Math.round(duration)))
				: 10;
	}

	/**
	 * Per-window state: the game time when immunity ends, and the last damage amount the base
	 * logic compared against.
	 */
	private static final class DamageImmunityWindow {
		long expiresAt;
		float lastHit;
	}

	/**
	 * Swaps the base invulnerability timer and last-hurt amount to the window for this kind of
	 * source, lets the base hurt logic decide, then replaces a fresh cooldown with a
	 * procedure-chosen length.
	 */
	private boolean ultimateDamageHit(ServerLevel level, DamageSource source, float amount) {
		DamageImmunityWindow window = source.getEntity() == null ? this.unsourcedDamageWindow : this.sourcedDamageWindow;
		DamageImmunityWindow previousWindow = this.currentDamageWindow;
		int previousTimer = this.invulnerableTime;
		float previousHit = this.lastHurt;
		long now = this.level().getGameTime();
		if (window != previousWindow) {
			// The base logic treats a timer above 10 as still in cooldown, so 10 is added to the
			// remaining time. Example: expiry 1050 at time 1040 gives a timer of 20; an expired
			// window gives 0.
			long remaining = Math.min(12000L, window.expiresAt - now);
			this.invulnerableTime = remaining > 0 ? (int) remaining + 10 : 0;
			this.lastHurt = window.lastHit;
		}
		this.currentDamageWindow = window;
		try {
			int before = this.invulnerableTime;
			float healthBefore = this.getHealth();
			// A hit is fresh when no cooldown is active or the damage type bypasses cooldowns;
			// only fresh hits start a new window.
			boolean fresh = before <= 10
					|| source.is(DamageTypeTags.BYPASSES_COOLDOWN);
			// Vanilla may reject, replace, or accept an attack while the window is open.
			boolean accepted = super.hurtServer(level, source, amount);
			// The window is reset only when the base logic started a new cooldown, shown by a
			// raised timer plus acceptance or a changed timer. The duration is based on the health
			// actually lost.
			if (fresh && this.invulnerableTime > 10
					&& (accepted || this.invulnerableTime != before)) {
				double damageamount = Math.max(0.0D, (double) healthBefore - this.getHealth());
				int duration = this.ultimateDamageTicks(damageamount, source);
				// A zero duration removes immunity entirely; otherwise the +10 offset maps the
				// duration onto the base cooldown range.
				this.invulnerableTime = duration == 0 ? 0
						: duration + 10;
				window.expiresAt = now + duration;
			}
			// Saves the amount the base logic recorded, so later weaker hits inside this window
			// can still be rejected.
			window.lastHit = this.lastHurt;
			return accepted;
		} finally {
			this.currentDamageWindow = previousWindow;
			// After a nested call on a different window, the outer call's timer and last hit are
			// put back so its own bookkeeping is not overwritten.
			if (previousWindow != null && previousWindow != window) {
				this.invulnerableTime = previousTimer;
				this.lastHurt = previousHit;
			}
		}
	}

	public float ultimateApplyDamageCap(float reduced) {
		// Caps without a source, so only the amount rules apply.
		return this.ultimateApplyDamageCap(reduced, null);
	}

	@Override
	public float ultimateApplyDamageCap(float reduced, DamageSource source) {
		// Amounts of at least 1E9 and generic kill damage pass uncapped, so kill commands still
		// work.
		if (reduced >= 1E09F
				|| source != null && source.is(DamageTypes.GENERIC_KILL)) {
			return reduced;
		}
		Entity sourceentity = source == null ? null : source.getEntity();
		// Zero, negative and non-finite amounts are returned unchanged.
		if (reduced <= 0.0F || !Float.isFinite(reduced)) {
			return reduced;
		}
		double absorption = Math.max(0.0F, this.getAbsorptionAmount());
		// Absorption is excluded from the cap: damage that absorption fully covers is never
		// reduced.
		double damageamount = Math.max(0.0, (double) reduced - absorption);
		if (damageamount <= 0.0) {
			return reduced;
		}
		Entity entity = this;
		Level world = this.level();
		double x = this.getX();
		double y = this.getY();
		double z = this.getZ();
		double cap = 50.0D;
		if (!Double.isFinite(cap)) {
			return reduced;
		}
		// Caps health loss at 50 per hit. Example: 80 damage with 10 absorption becomes min(80,
		// 60) = 60, and 30 damage stays 30.
		return (float) Math.min(reduced, Math.max(0.0D, cap) + absorption);
	}

	private void clearInvalidAttackTarget() {
		LivingEntity target = this.getTarget();
		// Creative or spectating players are dropped as targets immediately, and the dead-target
		// timer is reset.
		if (target instanceof Player player && (player.isCreative() || player.isSpectator())) {
			this.lastDeadAttackTarget = null;
			this.deadAttackTargetTicks = 0;
			this.setTarget(null);
			return;
		}
		// A missing or living target resets the dead-target timer.
		if (target == null || !target.isDeadOrDying()) {
			this.lastDeadAttackTarget = null;
			this.deadAttackTargetTicks = 0;
			return;
		}
		// A different dead target restarts the count from zero.
		if (target != this.lastDeadAttackTarget) {
			this.lastDeadAttackTarget = target;
			this.deadAttackTargetTicks = 0;
		}
		if (this.deadAttackTargetTicks < 3) {
			this.deadAttackTargetTicks++;
		}
		// A dead target is dropped on the third consecutive tick it is seen dead. Example: dies
		// before tick T; counts 1, 2, 3 at T, T+1 and T+2, and is cleared at T+2.
		if (this.deadAttackTargetTicks >= 3) {
			this.setTarget(null);
		}
	}

}
