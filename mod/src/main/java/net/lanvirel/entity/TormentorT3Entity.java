/*
 * Defines a flying, persistent monster that ignores a long list of damage sources, stores its
 * texture, animation and several integer and string fields in synced entity data saved to disk,
 * and hands spawn, tick and end-of-death behaviour to external procedures. Animation runs through
 * two GeckoLib controllers that share the animationprocedure field: setAnimation writes it, the
 * procedure controller plays that animation once and then sets it back to "empty", and the
 * movement controller picks a state animation only while it is "empty". A preview mode set through
 * geckoPreviewConfigure replaces both controllers with a single preview controller or with none.
 * On the server, each tick first drops creative, spectator or dead targets before the parent tick
 * runs.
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
import net.lanvirel.client.renderer.EntityTint;
import net.lanvirel.procedures.TormentorTestDeathTimeIsReachedProcedure;
import net.lanvirel.procedures.TormentorTestOnEntityTickUpdateProcedure;
import net.lanvirel.procedures.TormentorTestOnInitialEntitySpawnProcedure;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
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
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.projectile.throwableitemprojectile.AbstractThrownPotion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

/**
 * Flying monster driven by GeckoLib controllers. Outside preview mode it plays either a named
 * procedure animation or a movement-state animation.
 */
public class TormentorT3Entity extends Monster implements GeckoPreviewEntity, GeoEntity, net.lanvirel.entity.IdleAnimationAccess {

	/**
	 * Returns the same splay animation that movementPredicate falls back to when no other movement
	 * state matches.
	 */
	@Override
	public String geckoIdleAnimationName() {
		return "animation.tormentor_t3.splay";
	}

	/**
	 * Only the lambda of the preview controller registered in registerControllers reads this flag,
	 * and it reads it each time that lambda runs.
	 */
	private boolean geckoPreviewOneShot;

	@Override
	public void geckoSetPreviewOneShot(boolean once) {
		this.geckoPreviewOneShot = once;
	}

	/**
	 * Static and concurrent, so it is shared by every instance and thread; because Set.add returns
	 * true only the first time, each unrecognised effect string is logged once per run, not once
	 * per keyframe.
	 */
	private static final Set<String> UNKNOWN_PARTICLE_EFFECTS = ConcurrentHashMap.newKeySet();
	/**
	 * Holds three states: null means preview is off, "" means a static preview, and any other
	 * value is the animation that the preview controller loops or holds.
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
		// A null animation is stored as "", so the preview still counts as active but static and
		// gets no controller.
		this.geckoPreviewAnimation = animation == null ? "" : animation;
	}

	/**
	 * A static preview stored as "" still counts as active, which is what makes
	 * registerControllers skip the normal controllers for it.
	 */
	@Override
	public boolean geckoPreviewActive() {
		return this.geckoPreviewAnimation != null;
	}

	@Override
	public boolean geckoPreviewStatic() {
		return "".equals(this.geckoPreviewAnimation);
	}

	/**
	 * Together with the counter below, this tracks how long the current dead target has been kept;
	 * neither field is saved, so a reload starts the count again from zero.
	 */
	private LivingEntity lastDeadAttackTarget;
	private int deadAttackTargetTicks;

	/**
	 * Each accessor needs a default registered in the method below before any read or write.
	 */
	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.defineId(TormentorT3Entity.class, EntityDataSerializers.BOOLEAN);
	/**
	 * Written by setAnimation and saved as "AnimationProcedure"; the controllers read the
	 * animationprocedure field instead, and procedurePredicate only resets that field, so this
	 * value can still name an animation that has already finished.
	 */
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.defineId(TormentorT3Entity.class, EntityDataSerializers.STRING);
	/**
	 * Defaults to "tormentort3" and is saved and loaded under the key "Texture".
	 */
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.defineId(TormentorT3Entity.class, EntityDataSerializers.STRING);
	/**
	 * Saved under "Datatormentswitch", a key without the underscore that the field name has; the
	 * two fields below follow the same key pattern.
	 */
	public static final EntityDataAccessor<Integer> DATA_tormentswitch = SynchedEntityData.defineId(TormentorT3Entity.class, EntityDataSerializers.INT);
	public static final EntityDataAccessor<String> DATA_uuid_target = SynchedEntityData.defineId(TormentorT3Entity.class, EntityDataSerializers.STRING);
	public static final EntityDataAccessor<Integer> DATA_big_attack = SynchedEntityData.defineId(TormentorT3Entity.class, EntityDataSerializers.INT);
	/**
	 * Built from this entity at construction and handed back unchanged by
	 * getAnimatableInstanceCache.
	 */
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	/**
	 * "empty" means no procedure animation is requested. The field is public, so writing it
	 * directly skips the synced copy and the repeat check in setAnimation.
	 */
	public String animationprocedure = "empty";

	/**
	 * Checks horizontal movement since the previous tick only, because it passes flying as false
	 * and so ignores vertical change.
	 */
	private boolean ultimateAnimationMoving(boolean strict) {
		return ultimateActualMotion(strict, this.getX() - this.xo, this.getY() - this.yo, this.getZ() - this.zo, false);
	}

	/**
	 * NaN or infinite deltas count as not moving. The threshold is on squared length: dx 0.001 and
	 * dz 0 gives exactly 1.0E-6, which is not greater than it, so the result is false.
	 */
	private static boolean ultimateActualMotion(boolean strict, double dx, double dy, double dz, boolean flying) {
		if (!Double.isFinite(dx) || !Double.isFinite(dy) || !Double.isFinite(dz))
			return false;
		return dx * dx + dz * dz + (flying ? dy * dy : 0.0D) > 1.0E-6D;
	}

	/**
	 * The flying move control below pairs with the flying navigation from createNavigation and
	 * with gravity being forced off in setNoGravity and aiStep.
	 */
	public TormentorT3Entity(EntityType<TormentorT3Entity> type, Level world) {
		super(type, world);
		xpReward = 0;
		setNoAi(false);
		// Together with removeWhenFarAway returning false, this keeps the entity in the world
		// however far players go from it.
		setPersistenceRequired();
		this.moveControl = new FlyingMoveControl(this, 10, true);
	}

	/**
	 * These defaults also apply to saves that lack the matching keys, because loading only
	 * overwrites keys that are present.
	 */
	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		// The parent must define its own accessors first; the defines below then add the defaults
		// for this class's accessors.
		super.defineSynchedData(builder);

		// SHOOT is never saved, so after a reload it always starts from false.
		builder.define(SHOOT, false);
		builder.define(ANIMATION, "undefined");
		builder.define(TEXTURE, "tormentort3");
		builder.define(DATA_tormentswitch, 0);
		builder.define(DATA_uuid_target, "none");
		builder.define(DATA_big_attack, 0);
	}

	public void setTexture(String texture) {
		this.entityData.set(TEXTURE, texture);
	}

	public String getTexture() {
		return this.entityData.get(TEXTURE);
	}



	@Override
	protected PathNavigation createNavigation(Level world) {
		return new FlyingPathNavigation(this, world);
	}

	@Override
	protected void registerGoals() {
		super.registerGoals();
	}


	/**
	 * Never despawns by distance, whatever value the caller passes.
	 */
	@Override
	public boolean removeWhenFarAway(double distanceToClosestPlayer) {
		return false;
	}

	@Override
	public SoundEvent getAmbientSound() {
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("lanvirel:heartbeats"));
	}

	@Override
	public SoundEvent getHurtSound(DamageSource ds) {
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("lanvirel:heartbeats"));
	}

	@Override
	public SoundEvent getDeathSound() {
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("entity.generic.death"));
	}

	/**
	 * Fall damage is blocked in three places: this method, the empty checkFallDamage, and the FALL
	 * check in hurtServer.
	 */
	@Override
	public boolean causeFallDamage(double l, float d, DamageSource source) {
		return false;
	}

	/**
	 * Each listed source returns false before the parent is reached, so it never damages this
	 * entity. Anything else falls through to the parent's handling.
	 */
	@Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
		if (source.is(DamageTypes.IN_FIRE))
			return false;
		if (source.getDirectEntity() instanceof AbstractArrow)
			return false;
		// The direct entity is the one that made contact, so a player's melee hit stops here,
		// while that player's arrows are already caught by the arrow check above.
		if (source.getDirectEntity() instanceof Player)
			return false;
		// Covers thrown potions, lingering clouds and the NeoForge poison damage type, all in one
		// check.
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
		if (source.is(DamageTypes.TRIDENT))
			return false;
		if (source.is(DamageTypes.FALLING_ANVIL))
			return false;
		if (source.is(DamageTypes.DRAGON_BREATH))
			return false;
		if (source.is(DamageTypes.WITHER))
			return false;
		if (source.is(DamageTypes.WITHER_SKULL))
			return false;
		return super.hurtServer(level, source, amount);
	}

	@Override
	public SpawnGroupData finalizeSpawn(ServerLevelAccessor world, DifficultyInstance difficulty, EntitySpawnReason reason, @Nullable SpawnGroupData livingdata) {
		// The parent finishes first, so the procedure sees a fully initialised entity; the
		// parent's spawn data is returned unchanged. This path runs only on a new spawn, never
		// when the entity loads from a save.
		SpawnGroupData retval = super.finalizeSpawn(world, difficulty, reason, livingdata);
		TormentorTestOnInitialEntitySpawnProcedure.execute(world, this.getX(), this.getY(), this.getZ(), this);
		return retval;
	}

	@Override
	public void addAdditionalSaveData(ValueOutput compound) {
		super.addAdditionalSaveData(compound);
		// Each synced value except SHOOT is written under its own key; ANIMATION is stored as
		// "AnimationProcedure".
		compound.putString("Texture", this.getTexture());
		compound.putInt("Datatormentswitch", this.entityData.get(DATA_tormentswitch));
		compound.putString("Datauuid_target", this.entityData.get(DATA_uuid_target));
		compound.putInt("Databig_attack", this.entityData.get(DATA_big_attack));
		compound.putString("AnimationProcedure", this.entityData.get(ANIMATION));
	}

	@Override
	public void readAdditionalSaveData(ValueInput compound) {
		super.readAdditionalSaveData(compound);
		// Loading sets only the synced ANIMATION value and not the animationprocedure field, so
		// after a reload the controllers start from "empty" whatever was saved.
		this.setTexture(compound.getStringOr("Texture", this.getTexture()));
		this.entityData.set(ANIMATION, compound.getStringOr("AnimationProcedure", this.entityData.get(ANIMATION)));
		this.entityData.set(DATA_tormentswitch, compound.getIntOr("Datatormentswitch", this.entityData.get(DATA_tormentswitch)));
		this.entityData.set(DATA_uuid_target, compound.getStringOr("Datauuid_target", this.entityData.get(DATA_uuid_target)));
		this.entityData.set(DATA_big_attack, compound.getIntOr("Databig_attack", this.entityData.get(DATA_big_attack)));
	}

	/**
	 * Target cleanup runs only on the server and before the parent tick. Client animation sync
	 * runs after it, and the procedure runs on both sides.
	 */
	@Override
	public void baseTick() {
		if (!this.level().isClientSide())
			clearInvalidAttackTarget();
		super.baseTick();
		TormentorTestOnEntityTickUpdateProcedure.execute(this.level(), this.getX(), this.getY(), this.getZ(), this);
		// Runs every tick so that the size and the fixed eye height from getDefaultDimensions are
		// applied again.
		this.refreshDimensions();
	}

	@Override
	public EntityDimensions getDefaultDimensions(Pose pose) {
		// Scaling by 1 keeps the parent's size unchanged; the eye height is always 10 blocks,
		// whatever the pose.
		return super.getDefaultDimensions(pose).scale((float) 1).withEyeHeight(10f);
	}

	/**
	 * With this and the two empty overrides below, the entity is never pushed and never pushes
	 * other entities.
	 */
	@Override
	public boolean isPushable() {
		return false;
	}

	@Override
	protected void doPush(Entity entityIn) {
	}

	@Override
	protected void pushEntities() {
	}

	@Override
	protected void checkFallDamage(double y, boolean onGroundIn, BlockState state, BlockPos pos) {
	}

	/**
	 * The argument is ignored, so every caller ends up setting true.
	 */
	@Override
	public void setNoGravity(boolean ignored) {
		super.setNoGravity(true);
	}

	@Override
	public void aiStep() {
		super.aiStep();
		// Set again on every step so nothing left over from the parent step can switch it off.
		this.setNoGravity(true);
	}

	public static void init(RegisterSpawnPlacementsEvent event) {
	}

	/**
	 * Attack damage is 0, and the flying speed is the value that matters while the flying move
	 * control drives it.
	 */
	public static AttributeSupplier.Builder createAttributes() {
		AttributeSupplier.Builder builder = Mob.createMobAttributes();
		builder = builder.add(Attributes.MOVEMENT_SPEED, 0.3);
		builder = builder.add(Attributes.MAX_HEALTH, 1024);
		builder = builder.add(Attributes.ARMOR, 100);
		builder = builder.add(Attributes.ATTACK_DAMAGE, 0);
		builder = builder.add(Attributes.FOLLOW_RANGE, 500);
		builder = builder.add(Attributes.KNOCKBACK_RESISTANCE, 10);
		builder = builder.add(Attributes.FLYING_SPEED, 0.3);
		builder = builder.add(Attributes.STEP_HEIGHT, 0.6F);
		return builder;
	}
	/**
	 * Names the controller that made the current request; setAnimation clears it, and
	 * setControllerAnimation assigns it again afterwards.
	 */
	private String procedureControllerRequester = "";

	/**
	 * Integer.MIN_VALUE means no request has been made yet, and setAnimation checks for it before
	 * it subtracts, so the subtraction cannot overflow.
	 */
	private int lastAnimationRequestTick = Integer.MIN_VALUE;
	/**
	 * Null, blank and "undefined" (the synced default) all become "empty". Repeats within one tick
	 * are dropped: requesting the same animation at ticks 100 and 101 only updates the tick, so a
	 * request made every tick never restarts it, while a repeat at tick 105 resets prevAnim and so
	 * the animation plays again from the start.
	 */
	public void setAnimation(String animation) {procedureControllerRequester = "";if(animation == null || animation.isBlank() || animation.equals("undefined")) animation = "empty"; if(animation.equals(animationprocedure) && lastAnimationRequestTick != Integer.MIN_VALUE && this.tickCount - lastAnimationRequestTick <= 1) {lastAnimationRequestTick = this.tickCount; return;} lastAnimationRequestTick = this.tickCount; animationprocedure = animation; prevAnim = "empty"; this.entityData.set(ANIMATION, animation);}
	public void applySyncedControllerAnimations() {
	}
	/**
	 * An "empty" request from a named controller that does not own the current animation is
	 * ignored, so it cannot cancel another's animation. The owner is assigned after setAnimation
	 * because that call clears it.
	 */
	public void setControllerAnimation(String controller, String animation) {if(animation == null || animation.isBlank()) animation = "empty"; String slot = controller == null ? "" : controller; switch(slot) {default:if("empty".equals(animation) && !slot.isBlank() && !slot.equals(procedureControllerRequester)) return; setAnimation(animation); procedureControllerRequester = slot; break;}}

	private static boolean animationFinished(AnimationController<?> controller) { return controller.hasAnimationFinished();}

	/**
	 * Stopping and then forcing a reset makes the next setAnimation start at the first frame and
	 * not resume partway through.
	 */
	private static void resetController(AnimationController<?> controller) { controller.stop(); controller.forceAnimationReset(); }

	/**
	 * Unrecognised transitions, including "PLAY_ONCE", fall to the default branch and play once.
	 */
	private void playAnimation(AnimationController<?> controller, String animation, String transition) {RawAnimation raw; switch(transition) {case "LOOP": raw = RawAnimation.begin().thenLoop(animation); break; case "HOLD": raw = RawAnimation.begin().thenPlayAndHold(animation); break; case "DEFAULT": raw = RawAnimation.begin().thenPlay(animation); break; default: raw = RawAnimation.begin().then(animation, LoopType.PLAY_ONCE);} controller.setAnimation(raw);}

	/**
	 * Only drives animation while no procedure animation is requested. The first matching check
	 * wins, in the order shown, with splay as the fallback.
	 */
	private PlayState movementPredicate(AnimationTest<TormentorT3Entity> event) {
		if ((this.animationprocedure).equals("empty")) {
			if (this.isDeadOrDying()) { playAnimation(event.controller(), "animation.tormentor_t3.death", "PLAY_ONCE");return PlayState.CONTINUE;
			}
			// Crouching is checked before sprinting, so a mob flagged with both plays fold.
			if (this.isShiftKeyDown()) { playAnimation(event.controller(), "animation.tormentor_t3.fold", "LOOP");return PlayState.CONTINUE;
			}
			if (this.isSprinting()) { playAnimation(event.controller(), "animation.tormentor_t3.idle", "LOOP");return PlayState.CONTINUE;
			}
			playAnimation(event.controller(), "animation.tormentor_t3.splay", "LOOP");
			return PlayState.CONTINUE;
		}
		return PlayState.STOP;
	}

	/**
	 * The last request procedurePredicate started; setAnimation sets it back to "empty" so that a
	 * repeated request counts as new.
	 */
	private String prevAnim = "empty";
	/**
	 * A new request resets the controller before playing, so a previous animation does not blend
	 * into it. When the animation finishes, only the local field returns to "empty". The synced
	 * value is left as it is, and movement takes over again next frame.
	 */
	private PlayState procedurePredicate(AnimationTest<TormentorT3Entity> event) {
		String request = this.animationprocedure;
		if((request).equals("empty")) { prevAnim = "empty"; resetController(event.controller()); return PlayState.STOP; }
		// For example, a request for "animation.x" while prevAnim is "empty" resets the controller
		// and plays it once; prevAnim then matches, so later frames move on to the finished check.
		if(!request.equals(prevAnim)) { resetController(event.controller()); playAnimation(event.controller(), request, "DEFAULT"); prevAnim = request; return PlayState.CONTINUE; }
		if(animationFinished(event.controller())) { this.animationprocedure = "empty"; prevAnim = "empty"; resetController(event.controller()); return PlayState.STOP; }
		// Still playing the current request, so the controller keeps going.
		return PlayState.CONTINUE;
	}

	/**
	 * Replaces the parent's death handling entirely, so removal happens only through the counter
	 * below.
	 */
	@Override
	protected void tickDeath() {
		// The counter rises once per call and removal happens only when it equals 1300. That is 65
		// seconds at 20 ticks per second, and it fires a single time.
		this.deathTime++;
		if (this.deathTime == 1300) {
			this.remove(Entity.RemovalReason.KILLED);
			// Runs after removal and receives only the level and coordinates, which are still
			// readable from this entity.
			TormentorTestDeathTimeIsReachedProcedure.execute(this.level(), this.getX(), this.getY(), this.getZ());
		}
	}

	/**
	 * Can differ from animationprocedure, because a finished animation resets only the field and
	 * not this synced value.
	 */
	public String getSyncedAnimation() {
		return this.entityData.get(ANIMATION);
	}

	/**
	 * In preview mode only the preview controller is registered, or none for a static preview. The
	 * normal controllers are then skipped.
	 */
	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		// The branch is chosen each time this method runs, so changing the preview state
		// afterwards does not add or remove controllers that are already registered.
		if (this.geckoPreviewActive()) {
			// With one-shot set, the animation holds its last frame instead of looping.
			if (!this.geckoPreviewStatic())
				data.add(new TransitionAnimationController<>("preview", 0, event -> event.setAndContinue(this.geckoPreviewOneShot ? RawAnimation.begin().thenPlayAndHold(this.geckoPreviewAnimation) : RawAnimation.begin().thenLoop(this.geckoPreviewAnimation))));
			return;
		}
		// Both controllers use the same particle handler, so keyframe particles fire from
		// whichever one is playing.
		data.add((new TransitionAnimationController<>("movement", 60, this::movementPredicate)).setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add((new TransitionAnimationController<>("procedure", 60, this::procedurePredicate)).setParticleKeyframeHandler(this::spawnKeyframeParticle));
	}
	/**
	 * Spawns the keyframe's particle at half the entity's height. This only works when the effect
	 * string parses to an id registered as a simple particle type.
	 */
	private void spawnKeyframeParticle(KeyFrameEvent<TormentorT3Entity, ParticleKeyframeData> event) {
		String effect = event.keyframeData().getEffect();
		Identifier id = Identifier.tryParse(effect);
		// A string that fails to parse yields null and goes to the warning branch.
		if (id != null && BuiltInRegistries.PARTICLE_TYPE.getValue(id) instanceof SimpleParticleType particle) {
			// Spawned with zero velocity, so the particle's own motion is all that moves it.
			this.level().addParticle(particle, this.getX(), this.getY() + this.getBbHeight() * 0.5D, this.getZ(), 0.0D, 0.0D, 0.0D);
		} else if (UNKNOWN_PARTICLE_EFFECTS.add(effect)) {
			LanvirelMod.LOGGER.warn("Particle keyframe effect \"{}\" in TormentorT3 animations is not a registered particle id, so nothing is spawned", effect);
		}
	}
	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}
	public int tintArgb() {return EntityTint.pack(0x00FFFFFF, 1.0D);}

	/**
	 * Drops a player target at once when either player check is true. A dead target is kept for
	 * three consecutive ticks before being cleared.
	 */
	private void clearInvalidAttackTarget() {
		LivingEntity target = this.getTarget();
		// Switching to such a player also resets the dead-target tracking, so a later dead target
		// starts counting from zero.
		if (target instanceof Player player && (player.isCreative() || player.isSpectator())) {
			lastDeadAttackTarget = null;
			deadAttackTargetTicks = 0;
			this.setTarget(null);
			return;
		}
		// For example, a target that dies at tick 10 counts 1, 2, 3 and is cleared on tick 12.
		// Switching to another dead target restarts the count.
		if (target != null && target.isDeadOrDying()) {
			if (target != lastDeadAttackTarget) {
				lastDeadAttackTarget = target;
				deadAttackTargetTicks = 0;
			}
			// The cap keeps the counter at 3 while the same dead target stays set, so if it comes
			// back after being cleared, it is cleared again on the very next tick.
			if (deadAttackTargetTicks < 3)
				deadAttackTargetTicks++;
			if (deadAttackTargetTicks >= 3)
				this.setTarget(null);
			return;
		}
		// A live target or no target resets the count.
		lastDeadAttackTarget = null;
		deadAttackTargetTicks = 0;
	}

}
