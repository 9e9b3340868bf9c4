/*
 * A small hostile water-seeking mob whose behaviour comes from vanilla AI goals and whose look
 * comes from GeckoLib animation controllers, with extra logic delegated to procedure classes on
 * spawn, on hurt and on every tick. Texture, procedure animation name and a size value live in
 * synced entity data and are also written to and read from save data. A procedure animation is
 * requested through setAnimation or setControllerAnimation; while its name is not "empty" the
 * movement controller stops and the procedure controller plays it once, then resets the name so
 * movement animations resume. A preview mode set through the preview methods replaces all gameplay
 * controllers with one preview controller. A per-tick yaw sampler limits how fast the rendered
 * body turns, and a server-side check drops creative, spectator and dead targets.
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
import net.lanvirel.procedures.BloodWormEntityIsHurtProcedure;
import net.lanvirel.procedures.BloodWormOnEntityTickUpdateProcedure;
import net.lanvirel.procedures.BloodWormOnInitialEntitySpawnProcedure;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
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
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.MoveBackToVillageGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.TryFindWaterGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.animal.fish.TropicalFish;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Silverfish;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.throwableitemprojectile.AbstractThrownPotion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

public class BloodWormEntity extends Monster implements GeckoPreviewEntity, GeoEntity, IdleAnimationAccess {
	// Preview-only animation mode: play once and hold when true, loop otherwise.
	private boolean geckoPreviewOneShot;

	@Override public String geckoIdleAnimationName() { return "animation.bloodworm.idle"; }

	@Override public void geckoSetPreviewOneShot(boolean mode) { this.geckoPreviewOneShot = mode; }
	/**
	 * Stays null until geckoPreviewConfigure is called, so ordinary worms register the gameplay
	 * controllers rather than the preview one.
	 */
	private String geckoPreviewAnimation = null;

	// Preview-only model scale; 1.0F leaves normal rendering unchanged.
	private float geckoPreviewScale = 1.0F;

	@Override public void geckoSetPreviewScale(float scale) { this.geckoPreviewScale = scale; }
	public float geckoPreviewScale() { return this.geckoPreviewScale; }

	// A null animation means no preview; an empty one means a static preview.
	@Override
	public void geckoPreviewConfigure(String anim) {
		// A null argument is stored as "", so after any call geckoPreviewActive is true, and a
		// null argument gives a static preview.
		this.geckoPreviewAnimation = anim == null ? "" : anim;
	}

	@Override
	public boolean geckoPreviewActive() {
		return this.geckoPreviewAnimation != null;
	}

	@Override
	public boolean geckoPreviewStatic() {
		return "".equals(this.geckoPreviewAnimation);
	}

	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.defineId(BloodWormEntity.class, EntityDataSerializers.BOOLEAN);
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.defineId(BloodWormEntity.class, EntityDataSerializers.STRING);
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.defineId(BloodWormEntity.class, EntityDataSerializers.STRING);
	/**
	 * Defaults to 1 when the entity is created but reads back as 0 from save data that lacks the
	 * key.
	 */
	public static final EntityDataAccessor<Integer> DATA_randomsize = SynchedEntityData.defineId(BloodWormEntity.class, EntityDataSerializers.INT);

	// Movement is taken from the position change since the previous tick, not from velocity.
	private boolean ultimateAnimationMoving(boolean geckolibMotionApproximation) {
		// xo, yo and zo hold last tick's position, so this is the per-tick displacement; vertical
		// motion is excluded.
		return ultimateActualMotion(geckolibMotionApproximation, getX() - this.xo, getY() - this.yo, getZ() - this.zo, false);
	}

	/**
	 * Counts as moving when the squared displacement exceeds 1.0E-6, that is more than 0.001
	 * blocks per tick: dx 0.002 and dz 0 gives 4.0E-6, which is moving. Any non-finite component
	 * means not moving.
	 */
	private static boolean ultimateActualMotion(boolean geckolibMotionApproximation, double x, double y, double z, boolean verticalMotion) {
		return Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z)
				&& (x * x + z * z + (verticalMotion ? y * y : 0.0D)) > 1.0E-6D;
	}

	/**
	 * swinging and lastSwing form a short attack window kept by attackingPredicate between
	 * animation frames.
	 */
	private boolean swinging;
	private boolean lastloop;
	private long lastSwing;

	/**
	 * "empty" means no procedure animation; any other value is an animation name for the procedure
	 * controller, which resets it to "empty" once playback ends.
	 */
	public String animationprocedure = "empty";
	/**
	 * Name of the controller that set the current procedure animation, or "" after a direct
	 * setAnimation; only that name may clear it.
	 */
	private String procedureControllerRequester = "";

	public BloodWormEntity(EntityType<BloodWormEntity> type, Level world) {
		super(type, world);
		xpReward = 3;
		setNoAi(false);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(SHOOT, false);
		builder.define(ANIMATION, "undefined");
		builder.define(TEXTURE, "bloodworm");
		builder.define(DATA_randomsize, 1);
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
		this.targetSelector.addGoal(1, new NearestAttackableTargetGoal(this, Player.class, true, true));
		this.targetSelector.addGoal(2, new NearestAttackableTargetGoal(this, TropicalFish.class, true, true));
		this.targetSelector.addGoal(3, new NearestAttackableTargetGoal(this, Silverfish.class, true, true));
		this.targetSelector.addGoal(4, new NearestAttackableTargetGoal(this, TropicalFish.class, true, true));
		this.goalSelector.addGoal(5, new MeleeAttackGoal(this, 1.2, false) {
			@Override
			protected boolean canPerformAttack(LivingEntity entity) {
				// Reach test compares squared distance with own width squared plus the target's
				// width: widths 0.4 and 0.6 give 0.16 + 0.6 = 0.76, so the attack lands within
				// about 0.87 blocks, and only with line of sight.
				return this.isTimeToAttack() && this.mob.distanceToSqr(entity) < (this.mob.getBbWidth() * this.mob.getBbWidth() + entity.getBbWidth()) && this.mob.getSensing().hasLineOfSight(entity);
			}
		});
		// setAlertOthers makes nearby mobs of the same type also target whoever hurt this one.
		this.targetSelector.addGoal(6, (new HurtByTargetGoal(this)).setAlertOthers());
		this.goalSelector.addGoal(7, new TryFindWaterGoal(this));
		this.goalSelector.addGoal(8, new MoveBackToVillageGoal(this, 0.6, false));
		this.goalSelector.addGoal(9, new RandomStrollGoal(this, 1.2));
		this.goalSelector.addGoal(10, new RandomLookAroundGoal(this));
	}

	@Override
	public SoundEvent getAmbientSound() {
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("lanvirel:creepy_arthropod_tiny"));
	}

	@Override
	public SoundEvent getDeathSound() {
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("entity.generic.death"));
	}

	@Override
	public boolean hurtServer(ServerLevel level, DamageSource damagesource, float amount) {
		double x = this.getX();
		double y = this.getY();
		double z = this.getZ();
		Entity entity = this;
		Entity sourceentity = damagesource.getEntity();
		Entity immediatesourceentity = damagesource.getDirectEntity();
		Level world = this.level();
		// The procedure runs before the immunity checks, so it fires even for damage that is then
		// rejected.
		BloodWormEntityIsHurtProcedure.execute(world, x, y, z);
		// Returning false here rejects the hit outright, without calling super; the worm is immune
		// to thrown potions, effect clouds, poison, fall, cactus, drowning, lightning and wither
		// damage.
		if (immediatesourceentity instanceof AbstractThrownPotion) {
			return false;
		} else if (immediatesourceentity instanceof AreaEffectCloud) {
			return false;
		} else if (damagesource.typeHolder().is(NeoForgeMod.POISON_DAMAGE)) {
			return false;
		} else if (damagesource.is(DamageTypes.FALL)) {
			return false;
		} else if (damagesource.is(DamageTypes.CACTUS)) {
			return false;
		} else if (damagesource.is(DamageTypes.DROWN)) {
			return false;
		} else if (damagesource.is(DamageTypes.LIGHTNING_BOLT)) {
			return false;
		} else if (damagesource.is(DamageTypes.WITHER)) {
			return false;
		} else if (damagesource.is(DamageTypes.WITHER_SKULL)) {
			return false;
		} else
			return super.hurtServer(level, damagesource, amount);
	}

	@Override
	public SpawnGroupData finalizeSpawn(ServerLevelAccessor world, DifficultyInstance difficulty, EntitySpawnReason reason, @Nullable SpawnGroupData spawnDataIn) {
		SpawnGroupData groupData = super.finalizeSpawn(world, difficulty, reason, spawnDataIn);
		Entity entity = this;
		// Runs after super.finalizeSpawn so the procedure sees a fully set-up entity; the group
		// data from super is passed through unchanged.
		BloodWormOnInitialEntitySpawnProcedure.execute(world, this);
		return groupData;
	}

	@Override
	public void addAdditionalSaveData(ValueOutput valueOutput) {
		super.addAdditionalSaveData(valueOutput);
		valueOutput.putString("Texture", this.getTexture());
		valueOutput.putInt("Datarandomsize", this.entityData.get(DATA_randomsize));
		// Only the synced animation name is saved; on load it goes back into synced data, not into
		// animationprocedure.
		valueOutput.putString("AnimationProcedure", this.entityData.get(ANIMATION));
	}

	@Override
	public void readAdditionalSaveData(ValueInput valueInput) {
		super.readAdditionalSaveData(valueInput);
		this.setTexture(valueInput.getStringOr("Texture", "bloodworm"));
		this.entityData.set(ANIMATION, valueInput.getStringOr("AnimationProcedure", "undefined"));
		this.entityData.set(DATA_randomsize, valueInput.getIntOr("Datarandomsize", 0));
	}

	@Override
	public void baseTick() {
		// Target cleanup runs on the server only and before super.baseTick, so AI in the same tick
		// never acts on a target that was just dropped.
		if (!this.level().isClientSide())
			clearInvalidAttackTarget();
		super.baseTick();
		Entity entity = this;
		BloodWormOnEntityTickUpdateProcedure.execute(this.level(), this.getX(), this.getY(), this.getZ(), this);
		// Called every tick so that a size change made by the tick procedure takes effect without
		// waiting for a pose change.
		this.refreshDimensions();
	}

	@Override
	public EntityDimensions getDefaultDimensions(Pose pose) {
		// Every pose uses the type's registered size shrunk to 90 percent.
		return super.getDefaultDimensions(pose).scale(0.9f);
	}

	public static void init(RegisterSpawnPlacementsEvent event) {

	}

	public static AttributeSupplier.Builder createAttributes() {
		AttributeSupplier.Builder builder = Mob.createMobAttributes();
		builder = builder.add(Attributes.MOVEMENT_SPEED, 0.15);
		builder = builder.add(Attributes.MAX_HEALTH, 5);
		builder = builder.add(Attributes.ARMOR, 0);
		builder = builder.add(Attributes.ATTACK_DAMAGE, 1);
		builder = builder.add(Attributes.FOLLOW_RANGE, 60);
		builder = builder.add(Attributes.TEMPT_RANGE, 10);
		builder = builder.add(Attributes.STEP_HEIGHT, 0.6);
		builder = builder.add(Attributes.KNOCKBACK_RESISTANCE, 0.9);
		builder = builder.add(Attributes.ATTACK_KNOCKBACK, 0.2);
		return builder;
	}

	/**
	 * Checks run in this order: moving and not sneaking plays chasing, then dying plays death
	 * once, then being in water loops chasing, then sneaking loops hang, else idle. Because
	 * movement is checked first, a body still sliding while dying shows chasing. Any procedure
	 * animation stops this controller so the two never overlap.
	 */
	private PlayState movementPredicate(AnimationTest<BloodWormEntity> event) {
		if (this.animationprocedure.equals("empty")) {
			if (ultimateAnimationMoving(event.isMoving()) && !this.isShiftKeyDown()) {
				return event.setAndContinue(RawAnimation.begin().thenLoop("animation.bloodworm.chasing"));
			} else if (this.isDeadOrDying()) {
				return event.setAndContinue(RawAnimation.begin().thenPlay("animation.bloodworm.death"));
			} else if (this.isInWater()) {
				return event.setAndContinue(RawAnimation.begin().thenLoop("animation.bloodworm.chasing"));
			} else if (this.isShiftKeyDown()) {
				return event.setAndContinue(RawAnimation.begin().thenLoop("animation.bloodworm.hang"));
			} else {
				return event.setAndContinue(RawAnimation.begin().thenLoop("animation.bloodworm.idle"));
			}
		}
		return PlayState.STOP;
	}

	private PlayState attackingPredicate(AnimationTest<BloodWormEntity> event) {
		// A swing in progress opens the attack window and records the game time it started.
		if (this.getAttackAnim(event.renderState().getPartialTick()) > 0 && !this.swinging) {
			this.swinging = true;
			this.lastSwing = this.level().getGameTime();
		}
		// The window lasts 7 game ticks: a swing seen at tick 100 stays active until tick 107.
		if (this.swinging && this.lastSwing + 7L <= this.level().getGameTime())
			this.swinging = false;
		// The attack animation restarts only when nothing is playing or the previous run has
		// finished, so repeated frames in one window do not restart it midway.
		if (this.swinging && (event.controller().getCurrentAnimationPoint() == null || hasAnimationPlaybackFinished(event.controller()))) {
			TransitionAnimationController.play(event.controller(), RawAnimation.begin().then("animation.bloodworm.attacking", LoopType.PLAY_ONCE));
			return PlayState.CONTINUE;
		}
		if (hasAnimationPlaybackFinished(event.controller())) {
			return PlayState.STOP;
		}
		return event.controller().getCurrentAnimationPoint() == null ? PlayState.STOP : PlayState.CONTINUE;
	}

	/**
	 * Name of the procedure animation this controller last started, used to tell a new request
	 * from one already playing.
	 */
	String prevAnim = "empty";

	private PlayState procedurePredicate(AnimationTest<BloodWormEntity> event) {
		if (this.animationprocedure.equals("empty")) {
			prevAnim = "empty";
			return PlayState.STOP;
		}
		// A new name starts play-once playback and is remembered; the same name that has finished
		// its run clears both fields, handing control back to the movement controller on the next
		// frame.
		if (!this.animationprocedure.equals(prevAnim)) {
			TransitionAnimationController.play(event.controller(), RawAnimation.begin().thenPlay(this.animationprocedure));
			prevAnim = this.animationprocedure;
		} else if (hasPlayOnceAnimationFinished(event.controller())) {
			this.animationprocedure = "empty";
			prevAnim = "empty";
			return PlayState.STOP;
		}
		return PlayState.CONTINUE;
	}

	/**
	 * Removes the body after 30 death ticks, 1.5 seconds at 20 ticks per second, giving the death
	 * animation time to play.
	 */
	protected void tickDeath() {
		++this.deathTime;
		if (this.deathTime == 30) {
			this.remove(Entity.RemovalReason.KILLED);
		}
	}

	public String getSyncedAnimation() {
		return this.entityData.get(ANIMATION);
	}

	/**
	 * Writes both the synced value and the local field, and clears the requester so a named
	 * controller cannot later clear this animation with "empty".
	 */
	public void setAnimation(String animation) {
		this.entityData.set(ANIMATION, animation);
		this.animationprocedure = animation;
		this.procedureControllerRequester = "";
	}

	public void applySyncedControllerAnimations() {
	}

	/**
	 * A blank controller name bypasses ownership. With a name, a non-empty animation always
	 * applies and takes ownership, while "empty" is ignored unless that controller owns the
	 * animation: controller a sets x, controller b sending "empty" is ignored, and a sending
	 * "empty" clears it.
	 */
	public void setControllerAnimation(String controller, String animation) {
		if (controller == null || controller.isBlank()) {
			setAnimation(animation);
			return;
		}
		switch (controller) {
		default -> {
			// Only the controller that requested the current animation may clear it.
			if ("empty".equals(animation) && !controller.equals(this.procedureControllerRequester)) {
				return;
			}
			setAnimation(animation);
			// Set after setAnimation, which has just reset the requester to "".
			this.procedureControllerRequester = controller;
		}
		}
	}

	/**
	 * Every controller name, blank or not, reads the same single procedure animation field.
	 */
	public String getControllerAnimation(String controller) {
		if (controller == null || controller.isBlank()) {
			return this.animationprocedure;
		}
		switch (controller) {
		default -> {
			return this.animationprocedure;
		}
		}
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		// In preview mode only the preview controller is added, and none at all for a static
		// preview; otherwise the three gameplay controllers are added, all sharing the particle
		// handler.
		if (this.geckoPreviewActive()) {
			// Single preview controller; skipped entirely for static previews.
			if (!this.geckoPreviewStatic()) {
				// One-shot previews play once and hold the last frame; other previews loop.
				data.add(new TransitionAnimationController<BloodWormEntity>("preview", 0, event -> event.setAndContinue(this.geckoPreviewOneShot
				    ? RawAnimation.begin().thenPlayAndHold(this.geckoPreviewAnimation)
				    : RawAnimation.begin().thenLoop(this.geckoPreviewAnimation))));
			}
		} else {
			data.add(new TransitionAnimationController<BloodWormEntity>("movement", 1, this::movementPredicate)
					.setParticleKeyframeHandler(this::spawnKeyframeParticle));
			data.add(new TransitionAnimationController<BloodWormEntity>("attacking", 1, this::attackingPredicate)
					.setParticleKeyframeHandler(this::spawnKeyframeParticle));
			data.add(new TransitionAnimationController<BloodWormEntity>("procedure", 1, this::procedurePredicate)
					.setParticleKeyframeHandler(this::spawnKeyframeParticle));
		}
	}

	/**
	 * Shared by all worms so each bad effect id is logged once per process; a concurrent set is
	 * used because instances across threads may add to it.
	 */
	private static final Set<String> UNKNOWN_PARTICLE_EFFECTS = ConcurrentHashMap.newKeySet();

	private void spawnKeyframeParticle(KeyFrameEvent<BloodWormEntity, ParticleKeyframeData> event) {
		String effect = event.keyframeData().getEffect();
		// tryParse returns null for a malformed id, which falls through to the warning branch.
		Identifier particleId = Identifier.tryParse(effect);
		if (particleId != null
		 && BuiltInRegistries.PARTICLE_TYPE.getValue(particleId) instanceof SimpleParticleType type) {
			// Only plain particle types are spawned, at mid-height with zero velocity, since other
			// types need extra options.
			this.level().addParticle(type, this.getX(), this.getY() + this.getBbHeight() * 0.5D, this.getZ(), 0.0D, 0.0D, 0.0D);
		} else if (UNKNOWN_PARTICLE_EFFECTS.add(effect)) {
			LanvirelMod.LOGGER.warn("Particle keyframe effect \"{}\" in BloodWorm animations is not a registered particle id, so nothing is spawned", effect);
		}
	}

	/**
	 * Finished when the controller says so, or when the current point has ended and no bones are
	 * still being moved.
	 */
	private static boolean hasAnimationPlaybackFinished(AnimationController<?> controller) {
		if (controller.hasAnimationFinished())
			return true;
		AnimationPoint currentPoint = controller.getCurrentAnimationPoint();
		return currentPoint != null && currentPoint.hasFinished() && !controller.isAnimatingBones();
	}

	private static boolean hasPlayOnceAnimationFinished(AnimationController<?> controller) {
		if (!hasAnimationPlaybackFinished(controller))
			return false;
		AnimationPoint currentPoint = controller.getCurrentAnimationPoint();
		if (currentPoint == null)
			return true;
		// DEFAULT on the point defers to the animation's own loop type.
		LoopType loopType = currentPoint.loopType() == LoopType.DEFAULT ? currentPoint.animation().loopType() : currentPoint.loopType();
		// Looping and hold-on-last-frame animations never count as finished, so a procedure
		// animation using them stays until another name replaces it.
		return loopType != LoopType.HOLD_ON_LAST_FRAME && loopType != LoopType.LOOP;
	}

	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return cache;
	}


	/**
	 * Long.MIN_VALUE marks that no yaw sample has been taken yet, forcing a fresh start from
	 * baseYaw.
	 */
	private long ultimateVisualYawTick = Long.MIN_VALUE;
	private float ultimateVisualYawPrevious;
	private float ultimateVisualYawCurrent;
	private LivingEntity lastDeadAttackTarget;
	private int deadAttackTargetTicks;
	/**
	 * Turns the rendered yaw toward yBodyRot at no more than 180 degrees per second, 9 degrees per
	 * tick, and interpolates within the tick by partialTick. From 0 with body yaw 30, the current
	 * value becomes 9, and partialTick 0.5 returns 4.5. Dead, sleeping or riding worms return
	 * baseYaw and reset the sampler.
	 */
	public float ultimateSampleVisualYaw(float partialTick, float baseYaw) {
		if (!this.isAlive() || this.isSleeping() || this.isPassenger()) {
			this.ultimateVisualYawTick = Long.MIN_VALUE;
			return baseYaw;
		}
		baseYaw = Float.isFinite(baseYaw) ? baseYaw : 0.0F;
		long now = this.tickCount;
		long elapsedTicks = now - this.ultimateVisualYawTick;
		float rate = 180.0F;
		rate = Float.isFinite(rate) && rate > 0.0F ? rate : 180.0F;
		// Also restarts when tickCount has gone backwards, which would make elapsedTicks negative.
		if (this.ultimateVisualYawTick == Long.MIN_VALUE || elapsedTicks < 0L) {
			this.ultimateVisualYawPrevious = Mth.wrapDegrees(baseYaw);
			elapsedTicks = 1L;
		} else if (elapsedTicks > 0L) {
			this.ultimateVisualYawPrevious = this.ultimateVisualYawCurrent;
			elapsedTicks = 1L;
		}
		// Advances once per tick; further render frames in the same tick only reinterpolate.
		if (this.ultimateVisualYawTick != now) {
			float target = this.yBodyRot;
			target = Float.isFinite(target) ? target : baseYaw;
			float maxStep = rate / 20.0F * elapsedTicks;
			// Wrapping gives the shortest turn: from 170 toward -170 the delta is 20, clamped to
			// 9, giving 179.
			float delta = Mth.clamp(Mth.wrapDegrees(target - this.ultimateVisualYawPrevious), -maxStep, maxStep);
			this.ultimateVisualYawCurrent = Mth.wrapDegrees(this.ultimateVisualYawPrevious + delta);
			this.ultimateVisualYawTick = now;
		}
		partialTick = Float.isFinite(partialTick) ? partialTick : 0.0F;
		return Mth.wrapDegrees(this.ultimateVisualYawPrevious
				+ Mth.wrapDegrees(this.ultimateVisualYawCurrent - this.ultimateVisualYawPrevious) * Mth.clamp(partialTick, 0.0F, 1.0F));
	}

	/**
	 * Creative or spectator players are dropped at once; a dying target is dropped after 3
	 * consecutive ticks, and the count restarts whenever the dying target changes.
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
			// Capping the counter at 3 keeps it from growing while the same dead target persists.
			if (this.deadAttackTargetTicks < 3) {
				this.deadAttackTargetTicks++;
			}
			if (this.deadAttackTargetTicks >= 3) {
				this.setTarget(null);
			}
		} else {
			this.lastDeadAttackTarget = null;
			this.deadAttackTargetTicks = 0;
		}
	}
}
