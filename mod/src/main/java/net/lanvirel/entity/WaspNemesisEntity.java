/*
 * A hostile monster that is immune to fire and explosions and plays GeckoLib animations through
 * three controllers: movement, attacking and procedure, or a single preview controller when
 * preview mode is set. Damage first passes a type filter in hurtServer, then ultimateDamageHit,
 * which keeps separate invulnerability windows for hits with and without a source entity and sizes
 * them from GlobalDamageImmunityProcedure. Synced data carries the texture, a size value and the
 * procedure animation name, and all three are written to and read from save data. On the server,
 * each tick drops creative, spectator or dead targets before the base tick, then runs the tick
 * procedure and rebuilds the hitbox from WaspNemesisHitboxProcedure.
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
import net.lanvirel.procedures.GlobalDamageImmunityProcedure;
import net.lanvirel.procedures.WaspNemesisHitboxProcedure;
import net.lanvirel.procedures.WaspNemesisOnEntityTickUpdateProcedure;
import net.lanvirel.procedures.WaspNemesisOnInitialEntitySpawnProcedure;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.DamageTypeTags;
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
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.throwableitemprojectile.AbstractThrownPotion;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.WebBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

public class WaspNemesisEntity extends Monster implements GeckoPreviewEntity, GeoEntity, DamageCapAccess, IdleAnimationAccess {
	@Override
	public String geckoIdleAnimationName() {
		return "animation.wasp_nemesis.idle";
	}
	/**
	 * When true, the preview controller plays the animation once and holds its last frame instead
	 * of looping it.
	 */
	private boolean geckoPreviewOneShot;

	@Override
	public void geckoSetPreviewOneShot(boolean once) {
		this.geckoPreviewOneShot = once;
	}

	/**
	 * Three states: null means preview is off, "" means preview is on but static so no controller
	 * is added, and any other value is the animation the preview controller plays.
	 */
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
		// A null argument is stored as "", so calling this always turns preview on, in static mode
		// for null.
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
	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.defineId(WaspNemesisEntity.class, EntityDataSerializers.BOOLEAN);

public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.defineId(WaspNemesisEntity.class, EntityDataSerializers.STRING);

public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.defineId(WaspNemesisEntity.class, EntityDataSerializers.STRING);

/**
 * Defaults to 18 here, but readAdditionalSaveData falls back to 0 when the saved tag is absent.
 */
public static final EntityDataAccessor<Integer> DATA_size = SynchedEntityData.defineId(WaspNemesisEntity.class, EntityDataSerializers.INT);

private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

/**
 * Set when the attack swing first becomes visible and cleared 7 game ticks after lastSwing.
 */
private boolean swinging;

private boolean lastloop;

private long lastSwing;

/**
 * Name of the animation the procedure controller should play, where "empty" means none. While it
 * is not "empty", the movement controller stops.
 */
public String animationprocedure = "empty";

/**
 * Name of the controller that last set an animation through setControllerAnimation; only that
 * requester may clear it with "empty".
 */
private String procedureControllerRequester = "";

/**
 * Motion is judged from the actual position change since the previous tick, not from the value
 * GeckoLib reports.
 */
private boolean ultimateAnimationMoving(boolean reported) {
	return ultimateActualMotion(reported, this.getX() - this.xo, this.getY() - this.yo, this.getZ() - this.zo, false);
}

/**
 * Only horizontal displacement counts unless climbing. For example, dx = dz = 0.0005 gives 5.0E-7,
 * which is below 1.0E-6 and so counts as standing still. Any NaN or infinite delta returns false.
 */
private static boolean ultimateActualMotion(boolean reported, double dx, double dy, double dz, boolean climbing) {
	return Double.isFinite(dx) && Double.isFinite(dy) && Double.isFinite(dz)
			&& dx * dx + dz * dz + (climbing ? dy * dy : 0.0) > 1.0E-6;
}
	

	public WaspNemesisEntity(EntityType<WaspNemesisEntity> type, Level world) {
		super(type, world);
		this.xpReward = 140;
		this.setNoAi(false);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(SHOOT, false);

builder.define(ANIMATION, "undefined");

builder.define(TEXTURE, "wasp_nemesis");

builder.define(DATA_size, 18);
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
		// Target priority is players first, then whatever hurt it, then SpiderGoliathEntity.
		this.targetSelector.addGoal(1, new NearestAttackableTargetGoal(this, Player.class, false, false));
		// setAlertOthers with no excluded classes lets a hit on this mob alert nearby mobs of the
		// same type.
		this.targetSelector.addGoal(2, (new HurtByTargetGoal(this, new Class[0])).setAlertOthers(new Class[0]));
		this.targetSelector.addGoal(3, new NearestAttackableTargetGoal(this, SpiderGoliathEntity.class, false, false));
		this.goalSelector.addGoal(4, new MeleeAttackGoal(this, 1.2, true) {
			@Override
			protected boolean canPerformAttack(LivingEntity entity) {
				// Attacks use a fixed 3-block radius (9 squared) plus line of sight, so reach does
				// not change with the bounding box size.
				return this.isTimeToAttack() && this.mob.distanceToSqr(entity) < 9.0 && this.mob.getSensing().hasLineOfSight(entity);
			}
		});
this.goalSelector.addGoal(5, new FloatGoal(this));
	}

@Override
public SoundEvent getHurtSound(DamageSource ds) {
	return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("lanvirel:creepy_arthropod_large"));
}
@Override
public boolean hurtServer(ServerLevel level, DamageSource damagesource, float amount) {
	// Each of these damage types is refused outright: fire, potions and effect clouds, poison,
	// fall, cactus, drowning and explosions. A refused hit returns false before any immunity
	// window is read or changed.
	if (damagesource.is(DamageTypes.IN_FIRE))
		return false;
	if (damagesource.getDirectEntity() instanceof AbstractThrownPotion || damagesource.getDirectEntity() instanceof AreaEffectCloud || damagesource.typeHolder().is(NeoForgeMod.POISON_DAMAGE))
		return false;
		if (damagesource.is(DamageTypes.FALL))
		return false;
if (damagesource.is(DamageTypes.CACTUS))
		return false;
if (damagesource.is(DamageTypes.DROWN))
		return false;
	if (damagesource.is(DamageTypes.EXPLOSION) || damagesource.is(DamageTypes.PLAYER_EXPLOSION))
		return false;
	return ultimateDamageHit(level, damagesource, amount);
}

	@Override
	public boolean ignoreExplosion(Explosion explosion) {
		return true;
	}

	@Override
	public boolean fireImmune() {
		return true;
	}

	@Override
	public SpawnGroupData finalizeSpawn(ServerLevelAccessor world, DifficultyInstance difficulty, EntitySpawnReason reason, @Nullable SpawnGroupData livingdata) {
		SpawnGroupData retval = super.finalizeSpawn(world, difficulty, reason, livingdata);
		// Runs after the vanilla spawn setup, so the procedure sees the entity already
		// initialised.
		WaspNemesisOnInitialEntitySpawnProcedure.execute(this);
		return retval;
	}

	@Override
	public void addAdditionalSaveData(ValueOutput valueOutput) {
		super.addAdditionalSaveData(valueOutput);
		valueOutput.putString("Texture", this.getTexture());
		valueOutput.putInt("Datasize", entityData.get(DATA_size));
// Stores the synced ANIMATION value, not the local animationprocedure field.
valueOutput.putString("AnimationProcedure", entityData.get(ANIMATION));
	}

	@Override
	public void readAdditionalSaveData(ValueInput valueInput) {
		super.readAdditionalSaveData(valueInput);
		this.setTexture(valueInput.getStringOr("Texture", "wasp_nemesis"));
// Only the synced value is restored; animationprocedure stays "empty" until setAnimation is
// called.
entityData.set(ANIMATION, valueInput.getStringOr("AnimationProcedure", "undefined"));
		entityData.set(DATA_size, valueInput.getIntOr("Datasize", 0));
}

	@Override
	public void baseTick() {
		// Target cleanup runs only on the server, before the vanilla tick.
		if (!this.level().isClientSide()) {
			this.clearInvalidAttackTarget();
		}
		super.baseTick();
		WaspNemesisOnEntityTickUpdateProcedure.execute(this.level(), this.getX(), this.getY(), this.getZ(), this);
// Dimensions are recomputed every tick, so the hitbox follows whatever scale the hitbox procedure
// currently returns.
this.refreshDimensions();
	}

	@Override
	public EntityDimensions getDefaultDimensions(Pose pose) {
		Entity entity = this;
		Level world = entity.level();
		double x = entity.getX();
		double y = entity.getY();
		double z = entity.getZ();
		// The vanilla size for the pose is multiplied by the factor from
		// WaspNemesisHitboxProcedure.
		return super.getDefaultDimensions(pose).scale((float) WaspNemesisHitboxProcedure.execute(entity));
	}

	/**
	 * Registers no spawn placement rule.
	 */
	public static void init(RegisterSpawnPlacementsEvent event) {
	}

	public static AttributeSupplier.Builder createAttributes() {
		AttributeSupplier.Builder builder = Mob.createMobAttributes();
		builder = builder.add(Attributes.MOVEMENT_SPEED, 0);
builder = builder.add(Attributes.MAX_HEALTH, 250);
builder = builder.add(Attributes.ARMOR, 3);
builder = builder.add(Attributes.ATTACK_DAMAGE, 19);
builder = builder.add(Attributes.FOLLOW_RANGE, 50);
builder = builder.add(Attributes.TEMPT_RANGE, 10);
builder = builder.add(Attributes.STEP_HEIGHT, 0.6);
builder = builder.add(Attributes.KNOCKBACK_RESISTANCE, 0.3);
builder = builder.add(Attributes.ATTACK_KNOCKBACK, 0.4);
		return builder;
	}


	private PlayState movementPredicate(AnimationTest<WaspNemesisEntity> event) {
			if (this.animationprocedure.equals("empty")) {
		// The checks run in order. Movement on the ground comes before the death check, so a dying
		// wasp that is still sliding keeps the flying loop.
		if ((this.ultimateAnimationMoving(event.isMoving()) && this.onGround())) {
						return event.setAndContinue(RawAnimation.begin().thenLoop("animation.wasp_nemesis.flying"));
					}
					if (this.isDeadOrDying()) {
						return event.setAndContinue(RawAnimation.begin().thenPlay("animation.wasp_nemesis.death"));
					}
					if (!this.onGround()) {
						return event.setAndContinue(RawAnimation.begin().thenLoop("animation.wasp_nemesis.flying"));
					}
					return event.setAndContinue(RawAnimation.begin().thenLoop("animation.wasp_nemesis.idle"));
				}
				// Stopping here leaves the bones free for the procedure controller.
				return PlayState.STOP;
		}

	private PlayState attackingPredicate(AnimationTest<WaspNemesisEntity> event) {
		// Catches the first partial tick at which the swing shows and stamps the game time once.
		if (this.getAttackAnim(event.renderState().getPartialTick()) > 0F && !this.swinging) {
			this.swinging = true;
			this.lastSwing = this.level().getGameTime();
		}
		// For example, with lastSwing = 100 the flag clears at game time 107.
		if (this.swinging && this.lastSwing + 7L <= this.level().getGameTime()) {
			this.swinging = false;
		}
			// The attack restarts only when nothing is playing or the previous play has finished,
			// so a running swing is never cut off midway.
			if (this.swinging && (event.controller().getCurrentAnimationPoint() == null || hasAnimationPlaybackFinished(event.controller()))) {
			TransitionAnimationController.play(event.controller(),
					RawAnimation.begin().then("animation.wasp_nemesis.attacking", LoopType.PLAY_ONCE));
			return PlayState.CONTINUE;
		}
		if (hasAnimationPlaybackFinished(event.controller())) {
			return PlayState.STOP;
		}
			return event.controller().getCurrentAnimationPoint() == null ? PlayState.STOP : PlayState.CONTINUE;
	}

/**
 * Last animation name this controller started, so each new name is started only once.
 */
String prevAnim = "empty";
private PlayState procedurePredicate(AnimationTest<WaspNemesisEntity> event) {
if (animationprocedure.equals("empty")) {
prevAnim = "empty";
return PlayState.STOP;
}
// A new name starts playback. The same name that has finished a play-once run resets both fields
// to "empty", which hands control back to the movement controller. Looping and hold-on-last-frame
// animations never count as finished here, so they run until the name is changed from outside.
if (!animationprocedure.equals(prevAnim))
TransitionAnimationController.play(event.controller(), RawAnimation.begin().thenPlay(animationprocedure));
else if (hasPlayOnceAnimationFinished(event.controller())) {
animationprocedure = "empty";
prevAnim = "empty";
return PlayState.STOP;
}
prevAnim = animationprocedure;
return PlayState.CONTINUE;
}
/**
 * Counts as finished when the controller says so, or when the current point has ended and no bones
 * are still being animated.
 */
private static boolean hasAnimationPlaybackFinished(AnimationController<?> controller) {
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
// DEFAULT defers to the loop type declared on the animation itself.
LoopType loopType = point.loopType() == LoopType.DEFAULT ? point.animation().loopType() : point.loopType();
return loopType != LoopType.HOLD_ON_LAST_FRAME && loopType != LoopType.LOOP;
}
	@Override
	protected void tickDeath() {
		++this.deathTime;
		// Replaces the vanilla death countdown: the entity is removed when deathTime reaches 80,
		// leaving 80 ticks for the death animation.
		if (this.deathTime == 80) {
			this.remove(Entity.RemovalReason.KILLED);
		}
	}
public String getSyncedAnimation() {
return entityData.get(ANIMATION);
}

/**
 * Updates both the synced value and the local field, and clears the requester, so the next "empty"
 * from any named controller is ignored until one claims it again.
 */
public void setAnimation(String animation) {
entityData.set(ANIMATION, animation);
this.animationprocedure = animation;
this.procedureControllerRequester = "";
}

public void applySyncedControllerAnimations() {
}

/**
 * A null or blank controller name behaves like setAnimation. Every named controller falls into the
 * default branch, where an "empty" request from a controller other than the last requester is
 * dropped so that it cannot cancel another caller's animation.
 */
public void setControllerAnimation(String controller, String animation) {
if (controller == null || controller.isBlank()) {
setAnimation(animation);
return;
}
switch (controller) {
default -> {
if ("empty".equals(animation) && !controller.equals(this.procedureControllerRequester)) {
return;
}
setAnimation(animation);
this.procedureControllerRequester = controller;
}
}
}

/**
 * Every controller name returns the same shared procedure animation.
 */
public String getControllerAnimation(String controller) {
if (controller == null || controller.isBlank()) {
return this.animationprocedure;
}
return switch (controller) {
default -> (this.animationprocedure);
};
}


	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
// In preview mode, only the preview controller is registered, or none at all when preview is
// static.
if (this.geckoPreviewActive()) {
if (!this.geckoPreviewStatic()) {
data.add(new TransitionAnimationController<>("preview", 0, event ->
event.setAndContinue((this.geckoPreviewOneShot
? RawAnimation.begin().thenPlayAndHold(this.geckoPreviewAnimation)
: RawAnimation.begin().thenLoop(this.geckoPreviewAnimation)))));
}
return;
}
// All three controllers run together with 12-tick transitions and share one particle keyframe
// handler.
data.add(new TransitionAnimationController<>("movement", 12, this::movementPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
data.add(new TransitionAnimationController<>("attacking", 12, this::attackingPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
data.add(new TransitionAnimationController<>("procedure", 12, this::procedurePredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
}

/**
 * A static concurrent set shared by all instances, so each unknown effect string is logged only
 * once.
 */
private static final Set<String> UNKNOWN_PARTICLE_EFFECTS = ConcurrentHashMap.newKeySet();

private void spawnKeyframeParticle(KeyFrameEvent<WaspNemesisEntity, ParticleKeyframeData> event) {
String effect = event.keyframeData().getEffect();
Identifier id = Identifier.tryParse(effect);
// Only parameterless particle types are spawned, at mid-height with zero velocity. Unparseable ids
// and other particle types fall through to the one-time warning.
if (id != null && BuiltInRegistries.PARTICLE_TYPE.getValue(id) instanceof SimpleParticleType particle) {
this.level().addParticle(particle, this.getX(), this.getY() + this.getBbHeight() * 0.5, this.getZ(), 0.0, 0.0, 0.0);
} else if (UNKNOWN_PARTICLE_EFFECTS.add(effect)) {
LanvirelMod.LOGGER.warn("Particle keyframe effect \"{}\" in WaspNemesis animations is not a registered particle id, so nothing is spawned", effect);
}
}


	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}
@Override
public void makeStuckInBlock(BlockState state, Vec3 multiplier) {
// Cobwebs do not slow this mob.
if (state.getBlock() instanceof WebBlock)	
return;
super.makeStuckInBlock(state, multiplier);
}

/**
 * Turns the procedure's immunity duration into ticks. It is rounded and clamped to 0–12000, so
 * 37.6 becomes 38, and a NaN or infinite result becomes 10.
 */
private int ultimateDamageTicks(double damageamount, DamageSource source) {
Entity sourceentity = source == null ? null : source.getEntity();
Entity entity = this;
Level world = entity.level();
double x = entity.getX();
double y = entity.getY();
double z = entity.getZ();
double duration = GlobalDamageImmunityProcedure.execute(entity, sourceentity, damageamount);
return Double.isFinite(duration) ? (int) Math.max(0L, Math.min(12000L, Math.round(duration))) : 10;
}

/**
 * Tracks when a window's immunity ends, in game time, and the last damage amount it recorded.
 */
private static final class DamageImmunityWindow {
long expiresAt;
float lastHit;
}

private final DamageImmunityWindow sourcedDamageWindow = new DamageImmunityWindow();
private final DamageImmunityWindow unsourcedDamageWindow = new DamageImmunityWindow();
private DamageImmunityWindow currentDamageWindow;
private LivingEntity lastDeadAttackTarget;
private int deadAttackTargetTicks;

private boolean ultimateDamageHit(ServerLevel level, DamageSource source, float amount) {
// Hits with a source entity and hits without one use separate windows, so one kind does not block
// the other.
DamageImmunityWindow window = source.getEntity() == null ? this.unsourcedDamageWindow : this.sourcedDamageWindow;
DamageImmunityWindow previousWindow = this.currentDamageWindow;
int previousTimer = this.invulnerableTime;
float previousHit = this.lastHurt;
long now = this.level().getGameTime();
// On a switch of windows, the chosen window's remaining time is loaded into invulnerableTime plus
// 10, because vanilla treats a value above 10 as an active cooldown. For example, expiresAt = now
// + 5 gives 15, and an expired window gives 0.
if (window != previousWindow) {
long remaining = Math.min(12000L, window.expiresAt - now);
this.invulnerableTime = remaining > 0L ? (int) remaining + 10 : 0;
this.lastHurt = window.lastHit;
}
this.currentDamageWindow = window;
try {
int before = this.invulnerableTime;
float healthBefore = this.getHealth();
// A hit is fresh when no cooldown is active or when its damage type ignores the cooldown.
boolean fresh = before <= 10 || source.is(DamageTypeTags.BYPASSES_COOLDOWN);
boolean accepted = super.hurtServer(level, source, amount);
// After a fresh hit that started a cooldown, vanilla's timer is replaced by the procedure
// duration. For example, a duration of 30 gives invulnerableTime = 40 and sets the window to
// expire at now + 30. A duration of 0 clears the timer, so the next hit lands at once.
if (fresh && this.invulnerableTime > 10 && (accepted || this.invulnerableTime != before)) {
double damageamount = Math.max(0.0, (double) healthBefore - this.getHealth());
int duration = this.ultimateDamageTicks(damageamount, source);
this.invulnerableTime = duration == 0 ? 0 : duration + 10;
window.expiresAt = now + duration;
}
window.lastHit = this.lastHurt;
return accepted;
} finally {
// Restores the timer and lastHurt of the window that was active before, so the two windows do not
// overwrite each other's state. On the first hit, previousWindow is null and the new window's
// values stay.
this.currentDamageWindow = previousWindow;
if (previousWindow != null && previousWindow != window) {
this.invulnerableTime = previousTimer;
this.lastHurt = previousHit;
}
}
}

/**
 * Limits a hit to 60 damage beyond absorption. For example, 100 damage with 10 absorption returns
 * 70. Amounts of 1.0E9 or more, generic kill damage, and zero, negative or non-finite amounts pass
 * through unchanged.
 */
public float ultimateApplyDamageCap(float reduced) {
return this.ultimateApplyDamageCap(reduced, null);
}

@Override
public float ultimateApplyDamageCap(float reduced, DamageSource source) {
if (reduced >= 1.0E9F || source != null && source.is(DamageTypes.GENERIC_KILL)) {
return reduced;
}
Entity sourceentity = source == null ? null : source.getEntity();
if (reduced <= 0.0F || !Float.isFinite(reduced)) {
return reduced;
}
double absorption = Math.max(0.0F, this.getAbsorptionAmount());
double damageamount = Math.max(0.0, reduced - absorption);
if (damageamount <= 0.0) {
return reduced;
}
Entity entity = this;
Level world = entity.level();
double x = entity.getX();
double y = entity.getY();
double z = entity.getZ();
double cap = 60.0;
if (!Double.isFinite(cap)) {
return reduced;
}
return (float) Math.min(reduced, Math.max(0.0, cap) + absorption);
}

/**
 * A creative or spectator player target is dropped at once. A dead or dying target is dropped on
 * the third consecutive tick it is seen dead, and the count restarts whenever the dead target
 * changes.
 */
private void clearInvalidAttackTarget() {
LivingEntity target = this.getTarget();
if (target instanceof Player player && (player.isCreative() || player.isSpectator())) {
this.lastDeadAttackTarget = null;
this.deadAttackTargetTicks = 0;
this.setTarget(null);
return;
}
if (target != null && target.isDeadOrDying()) {
if (target != this.lastDeadAttackTarget) {
this.lastDeadAttackTarget = target;
this.deadAttackTargetTicks = 0;
}
if (this.deadAttackTargetTicks < 3) {
this.deadAttackTargetTicks++;
}
if (this.deadAttackTargetTicks >= 3) {
this.setTarget(null);
}
return;
}
this.lastDeadAttackTarget = null;
this.deadAttackTargetTicks = 0;
}}
