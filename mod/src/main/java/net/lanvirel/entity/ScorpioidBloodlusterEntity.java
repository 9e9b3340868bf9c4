/*
 * Defines a flying, gravity-free hostile boss mob with a server boss bar, immunity to several
 * damage types, a per-hit damage cap and a configurable invulnerability window, plus GeckoLib
 * animation controllers. On the server, incoming damage passes hurtServer's type filters and then
 * ultimateDamageHit, which loads one of two immunity windows around the vanilla hurt logic and
 * asks an external procedure how long the new window lasts. Every base tick drops invalid targets,
 * refreshes the boss bar's name, visibility and progress, runs the tick procedure and refreshes
 * the hitbox, whose scale another procedure supplies. The animation controllers read
 * animationprocedure, which setAnimation and setControllerAnimation write; in preview mode only
 * one preview controller, or none, is registered.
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
import net.minecraft.util.RandomSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.DifficultyInstance;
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
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.goal.BreathAirGoal;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.FollowMobGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.throwableitemprojectile.AbstractThrownPotion;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

public class ScorpioidBloodlusterEntity extends Monster implements GeckoPreviewEntity, GeoEntity, DamageCapAccess, IdleAnimationAccess {
	/**
	 * When true, the preview controller plays its animation once and holds the last frame instead
	 * of looping; only registerControllers reads it.
	 */
	private boolean geckoPreviewOneShot;

	@Override
	public String geckoIdleAnimationName() {
		return "animation.bloodscorpion.idle";
	}

	@Override
	public void geckoSetPreviewOneShot(boolean once) {
		this.geckoPreviewOneShot = once;
	}

	// null means no preview, "" means a static preview without animation
	private String geckoPreviewAnimation = null;
	private float geckoPreviewScale = 1.0F;

	@Override
	public void geckoSetPreviewScale(float scale) {
		this.geckoPreviewScale = scale;
	}

	public float geckoPreviewScale() {
		return this.geckoPreviewScale;
	}

	@Override
	public void geckoPreviewConfigure(String animation) {
		// Any call activates the preview, because null becomes "" rather than staying null:
		// configure(null) gives a static preview, configure("walk") an animated one.
		this.geckoPreviewAnimation = animation == null ? "" : animation;
	}

	@Override
	public boolean geckoPreviewActive() {
		return this.geckoPreviewAnimation != null;
	}

	@Override
	public boolean geckoPreviewStatic() {
		return "".equals(this.geckoPreviewAnimation);
	}

	/**
	 * SHOOT and DATA_smaller start false; DATA_smaller is also persisted under "Datasmaller".
	 */
	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.defineId(ScorpioidBloodlusterEntity.class, EntityDataSerializers.BOOLEAN);
	/**
	 * Holds the same string as animationprocedure whenever setAnimation writes it, so it reaches
	 * clients and is saved as "AnimationProcedure".
	 */
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.defineId(ScorpioidBloodlusterEntity.class, EntityDataSerializers.STRING);
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.defineId(ScorpioidBloodlusterEntity.class, EntityDataSerializers.STRING);
	public static final EntityDataAccessor<Boolean> DATA_smaller = SynchedEntityData.defineId(ScorpioidBloodlusterEntity.class, EntityDataSerializers.BOOLEAN);
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	/**
	 * Set by attackingPredicate when an attack swing starts and cleared 7 game ticks after
	 * lastSwing.
	 */
	private boolean swinging;
	private boolean lastloop;
	private long lastSwing;
	/**
	 * "empty" is the sentinel for no procedure animation; movementPredicate only drives its
	 * controller while this holds "empty", and procedurePredicate puts it back to "empty" once a
	 * play-once animation ends.
	 */
	public String animationprocedure = "empty";
	/**
	 * Name of the controller that set the current procedure animation; setControllerAnimation
	 * refuses an "empty" request from any other controller name.
	 */
	private String procedureControllerRequester = "";
	/**
	 * The name given here is only the starting value; baseTick recomputes it on every server tick,
	 * so later name changes reach the bar.
	 */
	private final ServerBossEvent bossInfo = new ServerBossEvent(Mth.createInsecureUUID(random), ultimateBossBarName(),
			BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.PROGRESS);

	/**
	 * Motion is judged from the position change since the previous tick (x minus xo and so on)
	 * rather than from the value passed in.
	 */
	private boolean ultimateAnimationMoving(boolean reported) {
		return ultimateActualMotion(reported, getX() - xo, getY() - yo, getZ() - zo, false);
	}

	/**
	 * A move counts when squared horizontal distance exceeds 1.0e-6, that is more than 0.001
	 * blocks per tick: dx = 0.002, dz = 0 gives 4.0e-6, so it counts. Vertical change is included
	 * only when flying is true, and any non-finite delta counts as no motion.
	 */
	private static boolean ultimateActualMotion(boolean reported, double dx, double dy, double dz, boolean flying) {
		return Double.isFinite(dx) && Double.isFinite(dy) && Double.isFinite(dz)
				&& dx * dx + dz * dz + (flying ? dy * dy : 0) > 1.0e-6;
	}

	public ScorpioidBloodlusterEntity(EntityType<ScorpioidBloodlusterEntity> type, Level world) {
		super(type, world);
		// Large experience reward on death, and persistence so the mob is never unloaded as a
		// despawnable monster.
		xpReward = 400;
		setNoAi(false);
		setPersistenceRequired();
		// Flying move control with a maximum turn of 10 and hovering enabled; together with the
		// forced no-gravity below it keeps the mob airborne.
		this.moveControl = new FlyingMoveControl(this, 10, true);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		// These defaults match the fallbacks readAdditionalSaveData uses when a saved key is
		// missing.
		builder.define(SHOOT, false);
		builder.define(ANIMATION, "undefined");
		builder.define(TEXTURE, "scorpioidbloodluster");
		builder.define(DATA_smaller, false);
	}
	public void setTexture(String texture) {
		this.entityData.set(TEXTURE, texture);
	}

	public String getTexture() {
		return this.entityData.get(TEXTURE);
	}

	@Override
	protected PathNavigation createNavigation(Level world) {
		// Flying navigation is paired with the flying move control so that paths can leave the
		// ground.
		return new FlyingPathNavigation(this, world);
	}

	@Override
	protected void registerGoals() {
		super.registerGoals();
		// Players are targeted without needing to be seen or reachable (both flags false).
		this.targetSelector.addGoal(1, 
			new NearestAttackableTargetGoal<>(this, Player.class, false, false));
		// setAlertOthers lets nearby mobs of the same type join in against whoever hurt this one.
		this.targetSelector.addGoal(2, 
			new HurtByTargetGoal(this).setAlertOthers());
		// Speed modifier 2; canPerformAttack adds a reach check: 9.0 is 3 blocks squared, so a hit
		// needs the attack cooldown done, the target within 3 blocks and line of sight.
		this.goalSelector.addGoal(3, new MeleeAttackGoal(this, 2,false) {
		
		@Override
		protected boolean canPerformAttack(LivingEntity entity) {
			return this.isTimeToAttack() && this.mob.distanceToSqr(entity) < 9.0 && this.mob.getSensing().hasLineOfSight(entity);
		}
	});
		this.goalSelector.addGoal(4, new BreathAirGoal(this));
		this.goalSelector.addGoal(6, new FloatGoal(this));
		// FollowMobGoal with speed 1, stop distance 50 and search area 50.
		this.goalSelector.addGoal(7, new FollowMobGoal(this, (float) 1, (float) 50, (float) 50));
		// Speed 1.5 with an interval of 20; the override picks a point anywhere in a 32-block cube
		// centred on the mob, vertical axis included since it flies. A nextFloat of 0.75 gives
		// (1.5 - 1) * 16 = +8 blocks on that axis.
		this.goalSelector.addGoal(8, new RandomStrollGoal(this, 1.5, 20) {
			@Override
			protected Vec3 getPosition() {
				RandomSource random = ScorpioidBloodlusterEntity.this.getRandom();
				double dir_x = ScorpioidBloodlusterEntity.this.getX() + ((random.nextFloat() * 2 - 1) * 16);
				double dir_y = ScorpioidBloodlusterEntity.this.getY() + ((random.nextFloat() * 2 - 1) * 16);
				double dir_z = ScorpioidBloodlusterEntity.this.getZ() + ((random.nextFloat() * 2 - 1) * 16);
				return new Vec3(dir_x, dir_y, dir_z);
			}
		});
		// Looks at players up to 100 blocks away.
		this.goalSelector.addGoal(9, new LookAtPlayerGoal(this, Player.class, (float) 100));
	}

	@Override
	public boolean removeWhenFarAway(double distanceToClosestPlayer) {
	 // Never despawns with distance, in line with setPersistenceRequired in the constructor.
	 return false;
	}

	@Override
	public SoundEvent getAmbientSound() {
	return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("lanvirel:creepy_arthropod_large"));
	}

	@Override
	public SoundEvent getHurtSound(DamageSource ds) {
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("lanvirel:heartbeats"));
	}

	@Override
	public SoundEvent getDeathSound() {
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("entity.wither.death"));
	}

	@Override
	public boolean causeFallDamage(double fallDistance, float multiplier, DamageSource source) {
		// No fall damage is applied, and checkFallDamage below is empty, so falls never build up
		// damage.
		return false;
 }

	@Override
	public boolean hurtServer(ServerLevel level, DamageSource damagesource, float amount) {
		double x = this.getX();
		double y = this.getY();
		double z = this.getZ();
		Level world = this.level();
		Entity entity = this;
		Entity sourceentity = damagesource.getEntity();
		Entity immediatesourceentity = damagesource.getDirectEntity();
		// The hurt procedure runs before any immunity check, so it sees every incoming hit,
		// including those rejected below.
		net.lanvirel.procedures.ScorpioidBloodlusterEntityIsHurtProcedure.execute(world, x, y, z, entity, sourceentity);
		// Returning false for these types skips super.hurtServer completely: no health loss,
		// knockback or hurt reaction.
		if (damagesource.is(DamageTypes.IN_FIRE))
			return false;
		// Potion projectiles, lingering clouds and NeoForge poison damage are all rejected by the
		// direct source entity or damage type.
		if (damagesource.getDirectEntity() instanceof AbstractThrownPotion || damagesource.getDirectEntity() instanceof AreaEffectCloud || damagesource.typeHolder().is(net.neoforged.neoforge.common.NeoForgeMod.POISON_DAMAGE))
			return false;
		if (damagesource.is(DamageTypes.FALL))
			return false;
		if (damagesource.is(DamageTypes.CACTUS))
			return false;
		if (damagesource.is(DamageTypes.DROWN))
			return false;
		if (damagesource.is(DamageTypes.LIGHTNING_BOLT))
			return false;
		if (damagesource.is(DamageTypes.EXPLOSION) || damagesource.is(DamageTypes.PLAYER_EXPLOSION))
			return false;
		if (damagesource.is(DamageTypes.WITHER) || damagesource.is(DamageTypes.WITHER_SKULL))
			return false;
		// Everything else goes through the custom invulnerability window logic.
		return ultimateDamageHit(level, damagesource, amount);
 }

	@Override
	public boolean ignoreExplosion(Explosion explosion) {
		// Explosions are ignored here as well as filtered in hurtServer, so they neither damage
		// nor push the mob.
		return true;
	}

	public boolean fireImmune() {
		return true;
	}

	@Override
	public void die(DamageSource source) {
		// Vanilla death handling runs first, then the death procedure at the position of death.
		super.die(source);
		net.lanvirel.procedures.ScorpioidBloodlusterEntityDiesProcedure.execute(
			this.level(),
			this.getX(), this.getY(), this.getZ()
		);
	}

	@Override
	public SpawnGroupData finalizeSpawn(ServerLevelAccessor world, DifficultyInstance difficulty, EntitySpawnReason reason,
			@Nullable SpawnGroupData entityData) {
		// The vanilla spawn setup runs before the spawn procedure, which receives this entity.
		SpawnGroupData retval = super.finalizeSpawn(world, difficulty, reason, entityData);
		net.lanvirel.procedures.ScorpioidBloodlusterOnInitialEntitySpawnProcedure.execute(
			world,
			this.getX(), this.getY(), this.getZ(),
			this
		);
		return retval;
	}

	public void addAdditionalSaveData(ValueOutput valueOutput) {
		super.addAdditionalSaveData(valueOutput);
		// The synced ANIMATION value is saved, not the local animationprocedure field.
		valueOutput.putString("Texture", this.getTexture());
		valueOutput.putBoolean("Datasmaller", this.entityData.get(DATA_smaller));
		valueOutput.putString("AnimationProcedure", this.entityData.get(ANIMATION));
	}

	public void readAdditionalSaveData(ValueInput valueInput) {
		super.readAdditionalSaveData(valueInput);
		this.setTexture(valueInput.getStringOr("Texture", "scorpioidbloodluster"));
		this.entityData.set(ANIMATION, valueInput.getStringOr("AnimationProcedure", "undefined"));
		this.entityData.set(DATA_smaller, valueInput.getBooleanOr("Datasmaller", false));
	}

	@Override
	public void awardKillScore(Entity entity, DamageSource damageSource) {
		super.awardKillScore(entity, damageSource);
		net.lanvirel.procedures.ScorpioidKillProcedure.execute(
			this.level(),
			this.getX(), this.getY(), this.getZ(),
			entity
		);
	}

	@Override
	public void baseTick() {
		// Invalid targets are cleared on the server before super.baseTick, so the AI step later in
		// the same tick already sees the cleared target.
		if (!this.level().isClientSide())
			clearInvalidAttackTarget();
		super.baseTick();
		if (!this.level().isClientSide()) {
			this.bossInfo.setName(ultimateBossBarName());
			this.bossInfo.setVisible(ultimateBossBarVisible());
			// Guarded against zero max health; 300 of 600 health gives a bar at 0.5.
			this.bossInfo.setProgress(this.getMaxHealth() > 0 ? this.getHealth() / this.getMaxHealth() : 0);
		}
		// The tick procedure runs on both sides, since it is outside the isClientSide checks.
		net.lanvirel.procedures.ScorpioidBloodlusterOnEntityTickUpdateProcedure.execute(
			this.level(),
			this.getX(), this.getY(), this.getZ(),
			this
		);
		// Recomputes the hitbox every tick so a changed scale from getDefaultDimensions takes
		// effect at once.
		this.refreshDimensions();
	}

	@Override
	public EntityDimensions getDefaultDimensions(Pose pose) {
		Entity entity = this;
		Level world = this.level();
		double x = this.getX();
		double y = this.getY();
		double z = this.getZ();
	// The vanilla size is scaled by the value the scale procedure returns: a result of 2 doubles
	// both width and height.
	return super.getDefaultDimensions(pose).scale((float) net.lanvirel.procedures.ScorpioidBloodlusterEntityVisualScaleProcedure.execute(entity));
	}

	public void startSeenByPlayer(ServerPlayer serverPlayer) {
		super.startSeenByPlayer(serverPlayer);
		// Visibility is recomputed before the player is added, so a new viewer gets the current
		// state straight away.
		this.bossInfo.setVisible(ultimateBossBarVisible());
		this.bossInfo.addPlayer(serverPlayer);
	}

	public void stopSeenByPlayer(ServerPlayer serverPlayer) {
		super.stopSeenByPlayer(serverPlayer);
		this.bossInfo.removePlayer(serverPlayer);
	}

	@Override
	public void customServerAiStep(ServerLevel serverLevel) {
		super.customServerAiStep(serverLevel);
		// Progress is also set during the server AI step, here without the zero-health guard used
		// in baseTick.
		this.bossInfo.setProgress(this.getHealth() / this.getMaxHealth());
	}

	@Override
	protected void checkFallDamage(double y, boolean onGroundIn, BlockState blockstate, BlockPos pos) {
	}

	@Override
	public void setNoGravity(boolean ignored) {
		// Forces no gravity whatever argument is passed; aiStep calls it again after every step.
		super.setNoGravity(true);
	}

	@Override
	public void aiStep() {
		super.aiStep();
		this.setNoGravity(true);
	}

	public static void init(RegisterSpawnPlacementsEvent event) {
	}

	public static AttributeSupplier.Builder createAttributes() {
		AttributeSupplier.Builder builder = Mob.createMobAttributes();
		builder = builder.add(Attributes.MOVEMENT_SPEED, 0.3);
		// 600 health, 10 armour and 14 attack damage.
		builder = builder.add(Attributes.MAX_HEALTH, 600);
		builder = builder.add(Attributes.ARMOR, 10);
		builder = builder.add(Attributes.ATTACK_DAMAGE, 14);
		builder = builder.add(Attributes.FOLLOW_RANGE, 100);
		builder = builder.add(Attributes.TEMPT_RANGE, 10);
		builder = builder.add(Attributes.STEP_HEIGHT, 0.6);
		builder = builder.add(Attributes.KNOCKBACK_RESISTANCE, 1.1);
		builder = builder.add(Attributes.FLYING_SPEED, 0.3);
		return builder;
	}

/**
 * Runs only while no procedure animation is set, and picks in order: dying plays idle once,
 * crouching loops ground, sprinting loops crawl, otherwise idle loops. While a procedure animation
 * is set it stops, so that animation plays without this controller.
 */
private PlayState movementPredicate(AnimationTest<ScorpioidBloodlusterEntity> event) {
		if (this.animationprocedure.equals("empty")) {
			if (this.isDeadOrDying()) {
				return event.setAndContinue(RawAnimation.begin().thenPlay("animation.bloodscorpion.idle"));
			}
			if (this.isShiftKeyDown()) {
				return event.setAndContinue(RawAnimation.begin().thenLoop("animation.bloodscorpion.ground"));
			}
			if (this.isSprinting()) {
				return event.setAndContinue(RawAnimation.begin().thenLoop("animation.bloodscorpion.crawl"));
			}
			return event.setAndContinue(RawAnimation.begin().thenLoop("animation.bloodscorpion.idle"));
		}
		return PlayState.STOP;
	}

/**
 * Crouching resets this controller so the chase loop does not resume mid-cycle; the chase loop
 * plays only while aggressive and actually moving.
 */
private PlayState aggressionPredicate(AnimationTest<ScorpioidBloodlusterEntity> event) {
		if (this.isShiftKeyDown()) {
			event.controller().reset();
			return PlayState.STOP;
		}
		if (this.isAggressive() && ultimateAnimationMoving(event.isMoving())) {
			return event.setAndContinue(RawAnimation.begin().thenLoop("animation.bloodscorpion.chase"));
		}
		return PlayState.STOP;
	}

private PlayState attackingPredicate(AnimationTest<ScorpioidBloodlusterEntity> event) {
		// A swing begins when the attack animation progress is above zero, and the game time is
		// stamped so the swing flag ends after 7 ticks: stamped at 100, cleared at 107.
		if (this.getAttackAnim(event.renderState().getPartialTick()) > 0f && !this.swinging) {
			this.swinging = true;
			this.lastSwing = this.level().getGameTime();
		}
		if (this.swinging && this.lastSwing + 7 <= this.level().getGameTime()) {
			this.swinging = false;
		}

		// The attack animation starts only when nothing is playing or the previous one has
		// finished, so a running attack is never restarted halfway.
		if (this.swinging && (event.controller().getCurrentAnimationPoint() == null || hasAnimationPlaybackFinished(event.controller()))) {
			TransitionAnimationController.play(event.controller(),
					RawAnimation.begin().then("animation.bloodscorpion.attack", LoopType.PLAY_ONCE));
			return PlayState.CONTINUE;
		}

		if (hasAnimationPlaybackFinished(event.controller())) {
			return PlayState.STOP;
		}
		// After starting, the controller keeps going until its animation finishes.
		return event.controller().getCurrentAnimationPoint() == null ? PlayState.STOP : PlayState.CONTINUE;
	}
	
	/**
	 * Name of the procedure animation already started, so each new value is played only once
	 * rather than restarted every frame.
	 */
	String prevAnim = "empty";
/**
 * setAnimation("roar") makes the next frame differ from prevAnim and start "roar"; later frames
 * continue until the play-once animation ends, when both fields return to "empty" and
 * movementPredicate takes over again.
 */
private PlayState procedurePredicate(AnimationTest<ScorpioidBloodlusterEntity> event) {
		if (this.animationprocedure.equals("empty")) {
			this.prevAnim = "empty";
			return PlayState.STOP;
		} else if (!this.animationprocedure.equals(prevAnim)) {
			TransitionAnimationController.play(event.controller(), RawAnimation.begin().thenPlay(this.animationprocedure));
			this.prevAnim = this.animationprocedure;
		} else if (hasPlayOnceAnimationFinished(event.controller())) {
			this.animationprocedure = "empty";
			this.prevAnim = "empty";
			return PlayState.STOP;
		}

		return PlayState.CONTINUE;
	}

	/**
	 * Counts as finished if the controller says so, or if the current point has finished and no
	 * bones are still animating.
	 */
	private static boolean hasAnimationPlaybackFinished(AnimationController<?> controller) {
		if (controller.hasAnimationFinished())
			return true;
		AnimationPoint point = controller.getCurrentAnimationPoint();
		return point != null && point.hasFinished() && !controller.isAnimatingBones();
	}

	// looping and hold-on-last-frame animations never count as finished
	private static boolean hasPlayOnceAnimationFinished(AnimationController<?> controller) {
		if (!hasAnimationPlaybackFinished(controller))
			return false;
		AnimationPoint point = controller.getCurrentAnimationPoint();
		if (point == null)
			return true;
		// A DEFAULT loop type on the point defers to the animation's own loop type.
		LoopType loopType = point.loopType() == LoopType.DEFAULT ? point.animation().loopType() : point.loopType();
		return loopType != LoopType.HOLD_ON_LAST_FRAME && loopType != LoopType.LOOP;
	}

	@Override
	protected void tickDeath() {
		// The body stays for 100 death ticks, then is removed and the boss death procedure runs at
		// its final position.
		++this.deathTime;
		if (this.deathTime == 100) {
			this.remove(Entity.RemovalReason.KILLED);
			net.lanvirel.procedures.BossDeathProcedure.execute(
			this.level(),
			this.getX(), this.getY(), this.getZ(), this
			);
		}
	}
	public String getSyncedAnimation() {
		return this.entityData.get(ANIMATION);
	}

	/**
	 * Sets both the synced value and the local field, and clears the requester;
	 * setControllerAnimation assigns the requester after this call, so that order must hold.
	 */
	public void setAnimation(String animation) {
		this.entityData.set(ANIMATION, animation);
		this.animationprocedure = animation;
		this.procedureControllerRequester = "";
	}
	public void applySyncedControllerAnimations() {
	}

	/**
	 * A null or blank controller name sets the animation with no requester. Otherwise, if "a" sets
	 * "roar", then "b" asking for "empty" is ignored while "a" asking for "empty" clears it.
	 */
	public void setControllerAnimation(String controllerName, String animationName) {
		if (controllerName != null && !controllerName.isBlank()) {
			switch (controllerName) {
				default -> {
					// only the controller that requested the current animation may clear it
					if ("empty".equals(animationName) && !controllerName.equals(this.procedureControllerRequester)) {
						return;
					}
					this.setAnimation(animationName);
					this.procedureControllerRequester = controllerName;
				}
			}
		} else {
			this.setAnimation(animationName);
		}
	}
	/**
	 * Every controller name gets the same single procedure animation.
	 */
	public String getControllerAnimation(String controllerName) {
		if (controllerName != null && !controllerName.isBlank()) {
			switch (controllerName) {
				default -> {
					return this.animationprocedure;
				}
			}
		}
		return this.animationprocedure;
	}
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		// In preview mode a static preview registers no controller, so the model shows without
		// animation; an animated one gets a single controller with no transition.
		if (this.geckoPreviewActive()) {
			if (!this.geckoPreviewStatic()) {
				data.add(new TransitionAnimationController<>("preview", 0,
						event -> event.setAndContinue(this.geckoPreviewOneShot
								? RawAnimation.begin().thenPlayAndHold(this.geckoPreviewAnimation)
								: RawAnimation.begin().thenLoop(this.geckoPreviewAnimation))));
			}
			return;
		}
// All four controllers use a transition value of 3 and share one particle keyframe handler.
data.add(new TransitionAnimationController<>("movement", 3, this::movementPredicate)
				.setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new TransitionAnimationController<>("aggression", 3, this::aggressionPredicate)
				.setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new TransitionAnimationController<>("attacking", 3, this::attackingPredicate)
				.setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new TransitionAnimationController<>("procedure", 3, this::procedurePredicate)
				.setParticleKeyframeHandler(this::spawnKeyframeParticle));
	}

	/**
	 * Shared across instances and safe for concurrent adds, so each bad effect name is warned
	 * about only once per run.
	 */
	private static final Set<String> UNKNOWN_PARTICLE_EFFECTS = ConcurrentHashMap.newKeySet();

	/**
	 * Spawns the particle at the middle of the bounding box height with zero velocity. Only ids
	 * that resolve to a SimpleParticleType spawn; unparsable or other ids fall through to the
	 * one-time warning.
	 */
	private void spawnKeyframeParticle(
			KeyFrameEvent<ScorpioidBloodlusterEntity, ParticleKeyframeData> event) {
		String effect = event.keyframeData().getEffect();
		Identifier id = Identifier.tryParse(effect);
		if (id != null && BuiltInRegistries.PARTICLE_TYPE.getValue(
				id) instanceof SimpleParticleType particle) {
			this.level().addParticle(particle,
					this.getX(), this.getY() + this.getBbHeight() * 0.5, this.getZ(),
					0.0, 0.0, 0.0);
		} else if (UNKNOWN_PARTICLE_EFFECTS.add(effect)) {
			LanvirelMod.LOGGER.warn(
					"Particle keyframe effect \"{}\" in ScorpioidBloodluster animations is not a registered particle id, "
							+ "so nothing is spawned",
					effect);
		}
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}

/**
 * The bar shows only below 95% health: with 600 max health, only under 570.
 */
private boolean ultimateBossBarVisible() { return this.getMaxHealth() > 0 && this.getHealth() < this.getMaxHealth() * 95.0F / 100.0; }
private Component ultimateBossBarName() { return ultimateBossColour(this.getDisplayName()); }
/**
 * Works on a copy from copy(), sets the colour on it, and replaces each sibling with a recoloured
 * copy of itself, recursing through nested siblings.
 */
private MutableComponent ultimateBossColour(Component original) { MutableComponent copy = original.copy(); copy.setStyle(copy.getStyle().withColor(6495774)); for (int i = 0; i < copy.getSiblings().size(); i++) copy.getSiblings().set(i, ultimateBossColour(copy.getSiblings().get(i))); return copy; }
/**
 * Cobwebs are skipped so they never slow the mob; other blocks keep vanilla behaviour.
 */
@Override public void makeStuckInBlock(BlockState blockState, Vec3 motionMultiplier) { if (blockState.getBlock() instanceof net.minecraft.world.level.block.WebBlock) return; super.makeStuckInBlock(blockState, motionMultiplier); }

/**
 * The procedure's tick count is rounded and clamped to 0..12000, and a non-finite result becomes
 * 10: 35.6 gives 36, -5 gives 0 and 20000 gives 12000.
 */
private int ultimateDamageTicks(double damage, DamageSource source) {
	Entity sourceEntity = source == null ? null : source.getEntity();
	Entity self = this;
	Level level = this.level();
	double x = this.getX(), y = this.getY(), z = this.getZ();
	double ticks = net.lanvirel.procedures.GlobalDamageImmunityProcedure.execute(self, sourceEntity, damage);
	return Double.isFinite(ticks) ? (int) Math.max(0, Math.min(12000, Math.round(ticks))) : 10;
}

// separate invulnerability windows for damage with and without a source entity
private static final class DamageImmunityWindow { long expiresAt; float lastHit; }

/**
 * Each window keeps its own expiry time and last hit, so a hit with a source entity does not reset
 * the window for hits without one, nor the reverse.
 */
private final DamageImmunityWindow sourcedDamageWindow = new DamageImmunityWindow();
private final DamageImmunityWindow unsourcedDamageWindow = new DamageImmunityWindow();
/**
 * Non-null only while ultimateDamageHit runs, since the finally block restores the earlier value,
 * which is null at top level.
 */
private DamageImmunityWindow currentDamageWindow;
private LivingEntity lastDeadAttackTarget;
private int deadAttackTargetTicks;
/**
 * Vanilla treats invulnerableTime above 10 as cooldown and then applies only damage above
 * lastHurt. A top-level hit loads the chosen window: expiresAt 1050 at time 1000 gives 50
 * remaining, so invulnerableTime becomes 60. After a fresh hit, the vanilla value is replaced by
 * ticks + 10: a procedure result of 30 blocks full hits for 30 ticks, and 0 gives no immunity at
 * all. Nested calls that use the other window get the outer state restored in finally.
 */
private boolean ultimateDamageHit(ServerLevel serverLevel, DamageSource source, float amount) {
	DamageImmunityWindow window = source.getEntity() == null ? this.unsourcedDamageWindow : this.sourcedDamageWindow;
	DamageImmunityWindow previousWindow = this.currentDamageWindow;
	int previousInvulnerableTime = this.invulnerableTime;
	float previousLastHurt = this.lastHurt;
	long now = this.level().getGameTime();

	if (window != previousWindow) {
		long remaining = Math.min(12000L, window.expiresAt - now);
		this.invulnerableTime = remaining > 0 ? (int) remaining + 10 : 0;
		this.lastHurt = window.lastHit;
	}

	this.currentDamageWindow = window;
	try {
		int before = this.invulnerableTime;
		float healthBefore = this.getHealth();
		boolean fresh = before <= 10 || source.is(DamageTypeTags.BYPASSES_COOLDOWN);
		boolean hurt = super.hurtServer(serverLevel, source, amount);
		// Only a hit that started outside the cooldown and actually hurt, or that changed the
		// cooldown, opens a new window; damage is measured as the real health lost.
		if (fresh && this.invulnerableTime > 10 && (hurt || this.invulnerableTime != before)) {
			double damage = Math.max(0.0, healthBefore - this.getHealth());
			int ticks = this.ultimateDamageTicks(damage, source);
			this.invulnerableTime = ticks == 0 ? 0 : ticks + 10;
			window.expiresAt = now + ticks;
		}
		// The window keeps lastHurt so that a partial-damage check against this window uses its
		// own last hit.
		window.lastHit = this.lastHurt;
		return hurt;
	} finally {
		this.currentDamageWindow = previousWindow;
		if (previousWindow != null && previousWindow != window) {
			this.invulnerableTime = previousInvulnerableTime;
			this.lastHurt = previousLastHurt;
		}
	}
}
public float ultimateApplyDamageCap(float amount) { return this.ultimateApplyDamageCap(amount, null); }

@Override
public float ultimateApplyDamageCap(float amount, DamageSource damagesource) {
	// Huge amounts (1e9 or more) and generic-kill damage skip the cap. Otherwise damage after
	// absorption is capped at 50: 80 with 10 absorption returns min(80, 60) = 60, so 50 reaches
	// health. When absorption covers the whole hit, or the amount is non-positive or non-finite,
	// the amount is returned unchanged.
	if (!(amount >= 1.0e9f) && (damagesource == null || !damagesource.is(DamageTypes.GENERIC_KILL))) {
	Entity sourceEntity = damagesource == null ? null : damagesource.getEntity();
	if (amount > 0F && Float.isFinite(amount)) {
		double absorption = Math.max(0.0F, this.getAbsorptionAmount());
		double damage = Math.max(0.0, amount - absorption);
		if (damage <= 0.0)
			return amount;
		Entity self = this; Level level = this.level(); double x = this.getX(), y = this.getY(), z = this.getZ();
		double maxDamageAmount = 50.0;
		if (!Double.isFinite(maxDamageAmount))
			return amount;
		double cap = Math.max(0.0, maxDamageAmount);
			return (float) Math.min(amount, cap + absorption);
	}
	return amount;
	}
return amount;
}

// drops creative/spectator targets at once and dead targets after a few ticks
private void clearInvalidAttackTarget() {
	// Creative and spectator players are dropped at once. A dead or dying target must stay
	// targeted for 3 consecutive ticks (counter 1, 2, then 3) before it is dropped, and switching
	// to a different dying target restarts the count.
	LivingEntity target = this.getTarget();
	if (target instanceof Player player && (player.isCreative() || player.isSpectator())) {
		this.lastDeadAttackTarget = null;
		this.deadAttackTargetTicks = 0;
		this.setTarget(null);
	} else if (target != null && target.isDeadOrDying()) {
		if (target != this.lastDeadAttackTarget) {
			this.lastDeadAttackTarget = target;
			this.deadAttackTargetTicks = 0;
		}
		if (this.deadAttackTargetTicks < 3)
			this.deadAttackTargetTicks++;
		if (this.deadAttackTargetTicks >= 3)
			this.setTarget(null);
	} else {
		this.lastDeadAttackTarget = null;
		this.deadAttackTargetTicks = 0;
	}
}
}
