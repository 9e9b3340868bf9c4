/*
 * A small wall-climbing hostile mob, animated with GeckoLib, that flees three spider entity types,
 * takes no fall or cactus damage, and runs procedure hooks on spawn, on each tick and on a kill.
 * While animationprocedure is "empty", the "movement" controller picks a looping or death
 * animation from motion and state. Otherwise the "procedure" controller plays the named animation
 * once and resets the field to "empty" when it ends. Preview mode swaps both for one "preview"
 * controller, but registerControllers reads that state, so it must be configured before that call.
 * Wall contact is worked out on the server in baseTick and synced, so onClimbable gives the same
 * answer on both sides.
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
import net.lanvirel.procedures.LanviRelSpawnConfigProcedure;
import net.lanvirel.procedures.BloodWormOnEntityTickUpdateProcedure;
import net.lanvirel.procedures.BloodWormOnInitialEntitySpawnProcedure;
import net.lanvirel.procedures.SilverfishSpectreThisEntityKillsAnotherOneProcedure;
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
import net.minecraft.world.entity.ai.goal.AvoidEntityGoal;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.FollowMobGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomSwimmingGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.navigation.WallClimberNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

public class SilverfishSpectreEntity extends Monster implements GeckoPreviewEntity, GeoEntity, IdleAnimationAccess {

	@Override
	public String geckoIdleAnimationName() {
		return "animation.silverspectre.idle";
	}
	/**
	 * When true, the preview animation plays once and holds its last frame; otherwise it loops.
	 */
	private boolean geckoPreviewOneShot;

	@Override
	public void geckoSetPreviewOneShot(boolean once) {
		this.geckoPreviewOneShot = once;
	}

	/**
	 * Three states: null means no preview, "" means a static preview with no controller, and any
	 * other string names the animation to preview.
	 */
	private String geckoPreviewAnimation = null;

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
		// A null argument still turns preview on, as a static preview, because it is stored as "".
		this.geckoPreviewAnimation = animation == null ? "" : animation;
	}

	@Override
	public boolean geckoPreviewActive() {
		return geckoPreviewAnimation != null;
	}

	@Override
	public boolean geckoPreviewStatic() {
		return "".equals(geckoPreviewAnimation);
	}
	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.defineId(SilverfishSpectreEntity.class, EntityDataSerializers.BOOLEAN);
	/**
	 * Synced copy of the procedure animation name; it is what gets saved, while the controllers
	 * read animationprocedure.
	 */
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.defineId(SilverfishSpectreEntity.class, EntityDataSerializers.STRING);
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.defineId(SilverfishSpectreEntity.class, EntityDataSerializers.STRING);
	public static final EntityDataAccessor<Integer> DATA_randomsize = SynchedEntityData.defineId(SilverfishSpectreEntity.class, EntityDataSerializers.INT);
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	private boolean swinging;
	private boolean lastloop;
	private long lastSwing;
	/**
	 * "empty" means no procedure animation is requested; the movement controller only animates
	 * while it holds this value.
	 */
	public String animationprocedure = "empty";
	/**
	 * Name of the controller that last requested a named animation through setControllerAnimation;
	 * only that controller may clear it with "empty".
	 */
	private String procedureControllerRequester = "";
	// Tick of the last climbing motion; climbing still counts as moving for a few ticks after it.
	private long ultimateLastClimbMotionTick = Long.MIN_VALUE;

	/**
	 * While climbing, vertical motion counts too, and a climb keeps counting as moving for 3 ticks
	 * after its last motion. Example: last climb motion at tick 100 gives true through tick 103
	 * even with no motion, then false from tick 104.
	 */
	private boolean ultimateAnimationMoving(boolean reported) {
		if (this.onClimbable()) {
			if (ultimateActualMotion(reported, this.getX() - this.xo, this.getY() - this.yo, this.getZ() - this.zo, true)) {
				ultimateLastClimbMotionTick = this.tickCount;
				return true;
			}
			// The first test keeps a stale tick from a higher tickCount from matching.
			if (ultimateLastClimbMotionTick <= this.tickCount && ultimateLastClimbMotionTick >= this.tickCount - 3L)
				return true;
		} else
			this.ultimateLastClimbMotionTick = Long.MIN_VALUE;
		return ultimateActualMotion(reported, this.getX() - this.xo, this.getY() - this.yo, this.getZ() - this.zo, this.onClimbable());
	}

	/**
	 * Non-finite deltas count as no motion. The threshold is a squared distance, so about 0.001
	 * blocks per tick. Example: dx 0.0005 and dy 0.01 while climbing give 0.00010025, which counts
	 * as moving; dy is ignored when not vertical.
	 */
	private static boolean ultimateActualMotion(boolean reported, double dx, double dy, double dz, boolean vertical) {
		if (!java.lang.Double.isFinite(dx) || !java.lang.Double.isFinite(dy) || !java.lang.Double.isFinite(dz))
			return false;
		return (dx * dx) + (dz * dz) + (vertical ? dy * dy : 0.0D) > 1.0E-6D;
	}
	public SilverfishSpectreEntity(EntityType<SilverfishSpectreEntity> type, Level world) {
		super(type, world);
		xpReward = 1;
		setNoAi(false);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		// Wall contact starts false; baseTick sets it each server tick.
		builder.define(SPIDER_WALL_CONTACT, false);
		builder.define(SHOOT, false);
		builder.define(ANIMATION, "undefined");
		builder.define(TEXTURE, "silverfishspectre");
		builder.define(DATA_randomsize, 1);
	}

	public void setTexture(String texture) {
		this.entityData.set(TEXTURE, texture);
	}

	public String getTexture() {
		return this.entityData.get(TEXTURE);
	}

	@Override
	protected PathNavigation createNavigation(Level world) {
		// Wall-climber navigation lets paths go up walls, matching the climbing granted by
		// onClimbable.
		return new WallClimberNavigation(this, world);
	}

	@Override
	protected void registerGoals() {
		super.registerGoals();
		// Flee when within 8 blocks of the given spider type, at speed 1 walking and 1.2 when
		// close.
		this.goalSelector.addGoal(1, new AvoidEntityGoal(this, SpiderSnatcherEntity.class, (float) 8, 1, 1.2));
		this.goalSelector.addGoal(2, new AvoidEntityGoal(this, SpiderFunnelEntity.class, (float) 8, 1, 1.2));
		this.goalSelector.addGoal(3, new AvoidEntityGoal(this, SpiderGoliathEntity.class, (float) 8, 1, 1.2));
		this.goalSelector.addGoal(4, new MeleeAttackGoal(this, 1.2, false) {
			@Override
			protected boolean canPerformAttack(LivingEntity entity) {
				// Bites only from within 0.5 blocks (squared distance under 0.25), after the
				// attack cooldown and with line of sight. Example: 0.4 blocks gives 0.16 and
				// attacks; 0.6 blocks gives 0.36 and does not.
				return this.isTimeToAttack() && this.mob.distanceToSqr(entity) < 0.25 && this.mob.getSensing().hasLineOfSight(entity);
			}
		});
		// Being hurt also alerts nearby mobs of this type to the attacker.
		this.targetSelector.addGoal(5, new HurtByTargetGoal(this).setAlertOthers());
		this.goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 1.5));
		this.goalSelector.addGoal(7, new FollowMobGoal(this, 1, (float) 50, (float) 50));
		this.goalSelector.addGoal(8, new FloatGoal(this));
		this.goalSelector.addGoal(9, new RandomSwimmingGoal(this, 1, 40));
		this.goalSelector.addGoal(10, new RandomLookAroundGoal(this));
	}

	@Override
	public SoundEvent getAmbientSound() {
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("lanvirel:creepy_arthropod_tiny"));
	}

	@Override
	public SoundEvent getHurtSound(DamageSource ds) {
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("entity.generic.hurt"));
	}

	@Override
	public SoundEvent getDeathSound() {
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("lanvirel:creepy_arthropod_tiny"));
	}

	@Override
	public boolean hurtServer(ServerLevel level, DamageSource damagesource, float amount) {
		// Returning false here means fall and cactus damage never reach the base damage handling.
		if (damagesource.is(DamageTypes.FALL))
			return false;
		if (damagesource.is(DamageTypes.CACTUS))
			return false;
		return super.hurtServer(level, damagesource, amount);
	}

	@Override
	public SpawnGroupData finalizeSpawn(ServerLevelAccessor world, DifficultyInstance difficulty, EntitySpawnReason reason, @Nullable SpawnGroupData livingdata) {
		SpawnGroupData retval = super.finalizeSpawn(world, difficulty, reason, livingdata);
		// Runs after the vanilla spawn setup, so the procedure sees the finished spawn state.
		BloodWormOnInitialEntitySpawnProcedure.execute(world, this);
		return retval;
	}

	@Override
	public void addAdditionalSaveData(ValueOutput valueOutput) {
		super.addAdditionalSaveData(valueOutput);
		valueOutput.putString("Texture", this.getTexture());
		// The load defaults differ from the defined ones: an entity saved without this key loads
		// with 0, not 1.
		valueOutput.putInt("Datarandomsize", this.entityData.get(DATA_randomsize));
		valueOutput.putString("AnimationProcedure", this.entityData.get(ANIMATION));
	}

	@Override
	public void readAdditionalSaveData(ValueInput valueInput) {
		super.readAdditionalSaveData(valueInput);
		this.setTexture(valueInput.getStringOr("Texture", "silverfishspectre"));
		// Only the synced value is restored; animationprocedure keeps "empty" until setAnimation
		// is called.
		this.entityData.set(ANIMATION, valueInput.getStringOr("AnimationProcedure", "undefined"));
		this.entityData.set(DATA_randomsize, valueInput.getIntOr("Datarandomsize", 0));
	}

	@Override
	public void awardKillScore(Entity entity, DamageSource damageSrc) {
		super.awardKillScore(entity, damageSrc);
		SilverfishSpectreThisEntityKillsAnotherOneProcedure.execute(this.level(), this.getX(), this.getY(), this.getZ());
	}

	@Override
	public void baseTick() {
		// Dropping a creative, spectator or long-dead target before the base tick keeps the AI
		// from acting on it this tick.
		if (!this.level().isClientSide())
			this.clearInvalidAttackTarget();
		super.baseTick();
		if (!this.level().isClientSide()) {
			LivingEntity attackTarget = this.getTarget();
			// Climbing is allowed only if there is no living target or the target is no more than
			// 1 block below. Example: at y 64, a target at y 62.5 is under 63, so wall contact is
			// set false.
			boolean targetWithinClimbHeight = attackTarget == null || !attackTarget.isAlive() || attackTarget.getY() >= this.getY() - 1.0;
			this.entityData.set(SPIDER_WALL_CONTACT, this.horizontalCollision && !this.isPassenger() && targetWithinClimbHeight);
		}
		BloodWormOnEntityTickUpdateProcedure.execute(this.level(), this.getX(), this.getY(), this.getZ(), this);
		// Recomputes the hitbox every tick, so size changes made by the tick procedure take
		// effect.
		this.refreshDimensions();
	}

	@Override
	public EntityDimensions getDefaultDimensions(Pose pose) {
		// The hitbox is 0.6 times the dimensions from the entity type.
		return super.getDefaultDimensions(pose).scale(0.6f);
	}

	public static void init(RegisterSpawnPlacementsEvent event) {
		// REPLACE drops any other placement predicate for this type. The spawn decision rests only
		// on the config procedure, given block coordinates, after the ground and heightmap
		// placement checks.
		event.register(LanvirelModEntities.SILVERFISH_SPECTRE.get(), SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
				(entityType, world, reason, pos, random) -> {
					int x = pos.getX();
					int y = pos.getY();
					int z = pos.getZ();
					return LanviRelSpawnConfigProcedure.execute(world, x, y, z);
				}, RegisterSpawnPlacementsEvent.Operation.REPLACE);
	}

	public static AttributeSupplier.Builder createAttributes() {
		AttributeSupplier.Builder builder = Mob.createMobAttributes();
		builder = builder.add(Attributes.MOVEMENT_SPEED, 0.18);
		builder = builder.add(Attributes.MAX_HEALTH, 12);
		builder = builder.add(Attributes.ARMOR, 1);
		builder = builder.add(Attributes.ATTACK_DAMAGE, 1);
		builder = builder.add(Attributes.FOLLOW_RANGE, 20);
		builder = builder.add(Attributes.TEMPT_RANGE, 10);
		builder = builder.add(Attributes.STEP_HEIGHT, 0.6);
		return builder;
	}
	/**
	 * Checks run in order: moving on the ground comes before death, so a dying entity still
	 * sliding on the ground shows scurrying. Then death plays once, water gives scurrying,
	 * airborne gives grab, and the rest is idle. STOP while a procedure animation is set leaves
	 * the stage to the procedure controller.
	 */
	private PlayState movementPredicate(AnimationTest<SilverfishSpectreEntity> event) {
		if ((animationprocedure.equals("empty"))) {
			if (this.ultimateAnimationMoving(event.isMoving()) && this.onGround()) {
				return event.setAndContinue(RawAnimation.begin().thenLoop("animation.silverspectre.scurrying"));
			}
			if (this.isDeadOrDying()) {
				return event.setAndContinue(RawAnimation.begin().thenPlay("animation.silverspectre.death"));
			}
			if (this.isInWater()) {
				return event.setAndContinue(RawAnimation.begin().thenLoop("animation.silverspectre.scurrying"));
			}
			if (!this.onGround()) {
				return event.setAndContinue(RawAnimation.begin().thenLoop("animation.silverspectre.grab"));
			}
			return event.setAndContinue(RawAnimation.begin().thenLoop("animation.silverspectre.idle"));
		}
		return PlayState.STOP;
	}
	/**
	 * Last procedure animation this controller started; a different value in animationprocedure
	 * means a new request.
	 */
	String prevAnim = "empty";

	private PlayState procedurePredicate(AnimationTest<SilverfishSpectreEntity> event) {
		if ((animationprocedure.equals("empty"))) {
			prevAnim = "empty";
			return PlayState.STOP;
		}
		// A new name restarts playback through the transition helper. The same name is cleared
		// only once its one-shot playback is done.
		if (!animationprocedure.equals(prevAnim)) {
			TransitionAnimationController.play(event.controller(), RawAnimation.begin().thenPlay(animationprocedure));
			prevAnim = animationprocedure;
		} else if (hasPlayOnceAnimationFinished(event.controller())) {
			// Only the local fields are reset; the synced ANIMATION value keeps the old name.
			this.animationprocedure = "empty";
			this.prevAnim = "empty";
			return PlayState.STOP;
		}
		return PlayState.CONTINUE;
	}

	/**
	 * Counts as finished if the controller says so, or if the current point has finished and no
	 * bones are still being animated.
	 */
	private static boolean hasAnimationPlaybackFinished(AnimationController<?> controller) {
		if (controller.hasAnimationFinished())
			return true;
		AnimationPoint point = controller.getCurrentAnimationPoint();
		return point != null && point.hasFinished() && !controller.isAnimatingBones();
	}

	/**
	 * Looping and hold-on-last-frame playback never count as finished, so such procedure
	 * animations run until replaced. DEFAULT defers to the animation's own loop type, and a
	 * missing point counts as finished.
	 */
	private static boolean hasPlayOnceAnimationFinished(AnimationController<?> controller) {
		if (!hasAnimationPlaybackFinished(controller))
			return false;
		AnimationPoint point = controller.getCurrentAnimationPoint();
		if (point == null)
			return true;
		var animation = point.loopType() == LoopType.DEFAULT ? point.animation().loopType() : point.loopType();
		return animation != LoopType.HOLD_ON_LAST_FRAME && animation != LoopType.LOOP;
	}

	@Override
	protected void tickDeath() {
		// Without a call to super, the entity is removed as soon as deathTime reaches 20, one
		// second after death.
		++this.deathTime;
		if (this.deathTime == 20) {
			this.remove(Entity.RemovalReason.KILLED);
		}
	}

	public String getSyncedAnimation() {
		return this.entityData.get(ANIMATION);
	}

	/**
	 * Clears the requester, so a direct call also releases any controller's claim on the
	 * animation.
	 */
	public void setAnimation(String animation) {
		this.entityData.set(ANIMATION, animation);
		this.animationprocedure = animation;
		this.procedureControllerRequester = "";
	}

	public void applySyncedControllerAnimations() {}

	/**
	 * A blank controller sets the animation unconditionally. Example: "a" sets "bite" and becomes
	 * requester; "b" then sends "empty" and is ignored; "a" sends "empty" and the animation
	 * clears. The requester is restored after setAnimation has blanked it.
	 */
	public void setControllerAnimation(String controller, String animation) {
		if (controller == null || controller.isBlank()) {
			setAnimation(animation);
			return;
		}
		switch (controller) {
			default -> {
				if ("empty".equals(animation) && !controller.equals(this.procedureControllerRequester))
					return;
				this.setAnimation(animation);
				this.procedureControllerRequester = controller;
			}
		}
	}

	/**
	 * Every controller name, blank or not, reads the same single procedure animation.
	 */
	public String getControllerAnimation(String controller) {
		if (controller == null || controller.isBlank())
			return animationprocedure;
		switch (controller) {
			default -> {
				return animationprocedure;
			}
		}
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		// A static preview registers no controller at all, so the model stays in its rest pose.
		if (geckoPreviewActive()) {
			if (!geckoPreviewStatic())
				data.add(new TransitionAnimationController<>("preview", 0,
					event -> event.setAndContinue(geckoPreviewOneShot
						? RawAnimation.begin().thenPlayAndHold(geckoPreviewAnimation)
						: RawAnimation.begin().thenLoop(geckoPreviewAnimation))));
			return;
		}
		// Both controllers blend over 5 ticks and send particle keyframes to the same handler.
		data.add(new TransitionAnimationController<>("movement", 5, this::movementPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new TransitionAnimationController<>("procedure", 5, this::procedurePredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
	}

	// Effects that are not registered particle ids, so each one is warned about only once.
	private static final Set<String> UNKNOWN_PARTICLE_EFFECTS = ConcurrentHashMap.newKeySet();

	/**
	 * Only particle types that need no extra data can be spawned; they appear at mid-height with
	 * no velocity. Any other effect string is logged once, since the set is static and shared by
	 * all instances.
	 */
	private void spawnKeyframeParticle(KeyFrameEvent<SilverfishSpectreEntity, ParticleKeyframeData> event) {
		String effect = event.keyframeData().getEffect();
		Identifier id = Identifier.tryParse(effect);
		if (id != null && BuiltInRegistries.PARTICLE_TYPE.getValue(id) instanceof SimpleParticleType particle) {
			this.level().addParticle(particle, this.getX(), this.getY() + (this.getBbHeight() * 0.5D), this.getZ(), 0D, 0D, 0D);
		} else if (UNKNOWN_PARTICLE_EFFECTS.add(effect)) {
			LanvirelMod.LOGGER.warn("Particle keyframe effect \"{}\" in SilverfishSpectre animations is not a registered particle id, so nothing is spawned", effect);
		}
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}
	// Body yaw for rendering, turned towards yBodyRot at a limited rate per tick.
	private long ultimateVisualYawTick = Long.MIN_VALUE;
	/**
	 * Yaw at the start of the current tick; interpolation runs from here to the current value.
	 */
	private float ultimateVisualYawPrevious;
	private float ultimateVisualYawCurrent;

	/**
	 * Turns at most 180 degrees per second, which is 9 degrees per tick, since gap is always 1
	 * when a step runs. Example: previous 0 and yBodyRot 30 give current 9; a partial of 0.5
	 * returns 4.5. Several calls in one tick only interpolate, and a dead, sleeping or riding
	 * entity resets the state and gets the rendered yaw unchanged.
	 */
	public float ultimateSampleVisualYaw(float partial, float renderedYawDegrees) {
		if (!this.isAlive() || this.isSleeping() || this.isPassenger()) {
			this.ultimateVisualYawTick = Long.MIN_VALUE;
			return renderedYawDegrees;
		}
		float fallback = java.lang.Float.isFinite(renderedYawDegrees) ? renderedYawDegrees : 0.0F;
		long now = this.tickCount;
		long gap = now - this.ultimateVisualYawTick;
		float rate = java.lang.Float.isFinite(180.0F) && 180.0F > 0.0F
				? 180.0F : 180.0F;
		// The first sample, or one after tickCount went backwards, starts from the rendered yaw.
		if (this.ultimateVisualYawTick == Long.MIN_VALUE || gap < 0L) {
			this.ultimateVisualYawPrevious = Mth.wrapDegrees(fallback);
			gap = 1L;
		} else if (gap <= 0L) {
		} else {
			this.ultimateVisualYawPrevious = this.ultimateVisualYawCurrent;
			gap = 1L;
		}
		if (this.ultimateVisualYawTick != now) {
			float desired = java.lang.Float.isFinite(this.yBodyRot) ? this.yBodyRot : fallback;
			float maxStep = (rate / 20.0F) * gap;
			float delta = Mth.clamp(Mth.wrapDegrees(desired - this.ultimateVisualYawPrevious),
					-maxStep, maxStep);
			this.ultimateVisualYawCurrent = Mth.wrapDegrees(this.ultimateVisualYawPrevious + delta);
			this.ultimateVisualYawTick = now;
		}
		// The partial tick is clamped to 0–1, and a non-finite value counts as 0, so the result
		// stays between previous and current.
		float alpha = java.lang.Float.isFinite(partial) ? partial : 0.0F;
		return Mth.wrapDegrees(this.ultimateVisualYawPrevious + Mth.wrapDegrees(
				this.ultimateVisualYawCurrent - this.ultimateVisualYawPrevious)
				* Mth.clamp(alpha, 0.0F, 1.0F));
	}
	private static final EntityDataAccessor<Boolean> SPIDER_WALL_CONTACT = SynchedEntityData.defineId(SilverfishSpectreEntity.class,
			EntityDataSerializers.BOOLEAN);
	/**
	 * Dying target being counted down and the number of server ticks it has been seen dying.
	 */
	private LivingEntity lastDeadAttackTarget;
	private int deadAttackTargetTicks;

	@Override
	public boolean onClimbable() {
		// Climbing counts for normal climbables, or while the synced wall contact is set and the
		// entity is not riding.
		return super.onClimbable() || !this.isPassenger() && this.entityData.get(SPIDER_WALL_CONTACT);
	}

	/**
	 * Creative or spectator players are dropped at once. A dying target is dropped on the third
	 * consecutive server tick it is seen dying; counts 1 and 2 keep it. A new dying target
	 * restarts the count, and any valid target resets it.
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
			if (this.deadAttackTargetTicks < 3)
				++this.deadAttackTargetTicks;
			if (this.deadAttackTargetTicks >= 3)
				this.setTarget(null);
			return;
		}
		this.lastDeadAttackTarget = null;
		this.deadAttackTargetTicks = 0;
	}


}
