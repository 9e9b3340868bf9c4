/*
 * A vanilla-spider-based mob with GeckoLib animation, custom wall steering, damage immunities and
 * attack-target cleanup. Each server tick, baseTick recomputes a synced wall-contact flag.
 * onClimbable and the travel path read that flag, and the travel path steers along the wall found
 * by findSpiderWallContact. Animation state is split across three controllers. An animation
 * requested through setAnimation or setControllerAnimation is stored in animationprocedure. The
 * procedure controller plays that animation once and then resets it to "empty", which hands the
 * model back to the movement controller. A separate preview mode replaces all three controllers
 * with a single one.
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
import net.lanvirel.procedures.ProwlMoveProcedure;
import net.lanvirel.procedures.SpiderFunnelEntityIsHurtProcedure;
import net.lanvirel.procedures.SpiderFunnelOnEntityTickUpdateProcedure;
import net.lanvirel.procedures.SpiderFunnelOnInitialEntitySpawnProcedure;
import net.minecraft.core.Direction;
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
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.ClimbOnTopOfPowderSnowGoal;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.MoveBackToVillageGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.navigation.WallClimberNavigation;
import net.minecraft.world.entity.monster.Silverfish;
import net.minecraft.world.entity.monster.spider.Spider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.throwableitemprojectile.AbstractThrownPotion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

public class SpiderFunnelEntity extends Spider implements GeckoPreviewEntity, GeoEntity, IdleAnimationAccess {
	@Override public String geckoIdleAnimationName() { return "animation.spiderfunnel.idle"; }
	private boolean geckoPreviewOneShot;
	@Override public void geckoSetPreviewOneShot(boolean once) { this.geckoPreviewOneShot = once; }
	/**
	 * null means preview mode is off; "" means a static preview with no controller; any other
	 * value is the animation name the preview controller plays.
	 */
	private String geckoPreviewAnimation = null;
	private float geckoPreviewScale = 1.0f;
	@Override public void geckoSetPreviewScale(float scale) { this.geckoPreviewScale = scale; }
	public float geckoPreviewScale() { return this.geckoPreviewScale; }
	/**
	 * A null argument maps to "", so calling this always switches preview mode on.
	 */
	@Override public void geckoPreviewConfigure(String animation) { this.geckoPreviewAnimation = animation == null ? "" : animation; }
	@Override public boolean geckoPreviewActive() { return this.geckoPreviewAnimation != null; }
	@Override public boolean geckoPreviewStatic() { return "".equals(this.geckoPreviewAnimation); }
	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.defineId(SpiderFunnelEntity.class, EntityDataSerializers.BOOLEAN);
	/**
	 * Synced copy of the requested animation, defaulting to "undefined"; it is saved under
	 * "AnimationProcedure".
	 */
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.defineId(SpiderFunnelEntity.class, EntityDataSerializers.STRING);
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.defineId(SpiderFunnelEntity.class, EntityDataSerializers.STRING);
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	/**
	 * Latched true when a swing starts and cleared 7 game ticks later by attackingPredicate, with
	 * lastSwing holding the start tick.
	 */
	private boolean swinging;
	private boolean lastloop;
	private long lastSwing;
	/**
	 * "empty" means no procedure animation is requested; any other value is an animation name that
	 * procedurePredicate plays once.
	 */
	public String animationprocedure = "empty";

	/**
	 * Id of the controller that last set an animation through setControllerAnimation; "" after a
	 * direct setAnimation call.
	 */
	private String procedureControllerRequester = "";
	/**
	 * Tick of the last measured motion while climbing; Long.MIN_VALUE whenever the spider is off
	 * the wall.
	 */
	private long ultimateLastClimbMotionTick = Long.MIN_VALUE;

	/**
	 * While climbing, vertical motion counts, and the spider keeps reporting "moving" for three
	 * ticks after it last moved, so brief pauses on a wall do not flicker the animation. Example:
	 * last motion at tick 100 gives true for ticks 100 to 103 and a fresh test from tick 104.
	 */
	private boolean ultimateAnimationMoving(boolean per) {
		if (onClimbable()) {
			boolean v = ultimateActualMotion(per, this.getX() - this.xo, this.getY() - this.yo, this.getZ() - this.zo, true);
			if (v) {
				ultimateLastClimbMotionTick = tickCount;
				return true;
			}
			if (ultimateLastClimbMotionTick <= tickCount && ultimateLastClimbMotionTick >= tickCount - 3) return true;
		} else {
			// Leaving the wall resets the window, so a stale climb tick cannot keep the spider
			// "moving" later.
			ultimateLastClimbMotionTick = Long.MIN_VALUE;
		}
		// Off the wall this tests horizontal motion only; on the wall outside the window it
		// repeats the full test, which fails.
		return ultimateActualMotion(per, this.getX() - this.xo, this.getY() - this.yo, this.getZ() - this.zo, this.onClimbable());
	}

	/**
	 * Moving means the squared per-tick displacement exceeds 1.0E-6, i.e. more than 0.001 blocks,
	 * with Y counted only when vert is set. Example: dx = dz = 0.0005 gives 5.0E-7, not moving.
	 * Any non-finite component yields false.
	 */
	private static boolean ultimateActualMotion(boolean per, double currentMotionX, double currentMotionY, double currentMotionZ, boolean vert) {
		return Double.isFinite(currentMotionX) && Double.isFinite(currentMotionY) && Double.isFinite(currentMotionZ)
				&& currentMotionX * currentMotionX + currentMotionZ * currentMotionZ + (vert ? currentMotionY * currentMotionY : 0) > 1.0E-6;
	}

	public SpiderFunnelEntity(EntityType<SpiderFunnelEntity> type, Level world) {
		super(type, world);
		xpReward = 8;
		setNoAi(false);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(SPIDER_WALL_CONTACT, false);
		builder.define(SHOOT, false);
		builder.define(ANIMATION, "undefined");
		builder.define(TEXTURE, "spiderfunnel");
	}

	public void setTexture(String texture) {
		this.entityData.set(TEXTURE, texture);
	}

	public String getTexture() {
		return this.entityData.get(TEXTURE);
	}

	@Override
	protected PathNavigation createNavigation(Level world) {
		return new WallClimberNavigation(this, world);
	}

	@Override
	protected void registerGoals() {
		super.registerGoals();
        this.targetSelector.addGoal(1, new NearestAttackableTargetGoal<Player>(this, Player.class, false, false));
		this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<MothMoontrackerEntity>(this, MothMoontrackerEntity.class, true, true));
		this.targetSelector.addGoal(3, new NearestAttackableTargetGoal<ButterflyBewitcherEntity>(this, ButterflyBewitcherEntity.class, true, true));
        this.targetSelector.addGoal(4, new NearestAttackableTargetGoal<Silverfish>(this, Silverfish.class, true, true));
		this.targetSelector.addGoal(5, new NearestAttackableTargetGoal<SilverfishSpectreEntity>(this, SilverfishSpectreEntity.class, true, true));
		// Melee hits land only once the attack cooldown has elapsed, the target is within one
		// block (squared distance below 1) and it is visible.
		this.goalSelector.addGoal(6, new MeleeAttackGoal(this, 1.2, true) {
			@Override
			protected boolean canPerformAttack(LivingEntity entity) {
				return this.isTimeToAttack() && this.mob.distanceToSqr(entity) < 1 && this.mob.getSensing().hasLineOfSight(entity);
			}
		});
		this.targetSelector.addGoal(7, new HurtByTargetGoal(this).setAlertOthers());
		this.goalSelector.addGoal(8, new ClimbOnTopOfPowderSnowGoal(this, this.level()));
		this.goalSelector.addGoal(9, new MoveBackToVillageGoal(this, 0.6, false));
		// Random strolling runs only when ProwlMoveProcedure also allows it.
		this.goalSelector.addGoal(10, new RandomStrollGoal(this, 1) {
			@Override
			public boolean canUse() {
				double x = SpiderFunnelEntity.this.getX();
				double y = SpiderFunnelEntity.this.getY();
				double z = SpiderFunnelEntity.this.getZ();
				Entity entity = SpiderFunnelEntity.this;
				Level world = SpiderFunnelEntity.this.level();
				return super.canUse() && ProwlMoveProcedure.execute(entity);
			}
		});
		this.goalSelector.addGoal(11, new RandomLookAroundGoal(this));
		this.goalSelector.addGoal(12, new FloatGoal(this));
	}

	@Override
	public SoundEvent getAmbientSound() {
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("lanvirel:creepy_arthropod_large"));
	}

	@Override
	public SoundEvent getHurtSound(DamageSource ds) {
        return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("entity.spider.hurt"));
    }

	@Override
	public SoundEvent getDeathSound() {
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("entity.spider.death"));
	}

	@Override
	public boolean hurtServer(ServerLevel level, DamageSource damagesource, float amount) {
		double x = this.getX();
		double y = this.getY();
		double z = this.getZ();
		Entity entity = this;
		Level world = this.level();
		Entity immediatesourceentity = damagesource.getEntity();
		Entity sourceentity = damagesource.getDirectEntity();
		SpiderFunnelEntityIsHurtProcedure.execute(world, entity);
		if ((sourceentity instanceof AbstractThrownPotion || sourceentity instanceof AreaEffectCloud) || damagesource.typeHolder().is(NeoForgeMod.POISON_DAMAGE))
			return false;
		if (damagesource.is(DamageTypes.FALL)) {
			return false;
		} else if (damagesource.is(DamageTypes.CACTUS)) {
			return false;
		} else if (damagesource.is(DamageTypes.LIGHTNING_BOLT)) {
			return false;
		} else if ((damagesource.is(DamageTypes.WITHER) || damagesource.is(DamageTypes.WITHER_SKULL))) {
			return false;
		}
		return super.hurtServer(level, damagesource, amount);
	}

	@Override
	public SpawnGroupData finalizeSpawn(ServerLevelAccessor world, DifficultyInstance difficulty, EntitySpawnReason reason, @Nullable SpawnGroupData livingdata) {
		SpawnGroupData retval = super.finalizeSpawn(world, difficulty, reason, livingdata);
		SpiderFunnelOnInitialEntitySpawnProcedure.execute(this);
		return retval;
	}

	@Override
	public void addAdditionalSaveData(ValueOutput valueOutput) {
		super.addAdditionalSaveData(valueOutput);
		valueOutput.putString("Texture", this.getTexture());
		valueOutput.putString("AnimationProcedure", this.entityData.get(ANIMATION));
	}

	@Override
	public void readAdditionalSaveData(ValueInput valueInput) {
		// A missing tag falls back to the defineSynchedData defaults; only the synced value is
		// restored, and animationprocedure is left untouched.
		super.readAdditionalSaveData(valueInput);
		this.setTexture(valueInput.getStringOr("Texture", "spiderfunnel"));
		this.entityData.set(ANIMATION, valueInput.getStringOr("AnimationProcedure", "undefined"));
	}

	@Override
	public void baseTick() {
		if (!this.level().isClientSide()) this.clearInvalidAttackTarget();
		super.baseTick();
		if (!this.level().isClientSide()) {
			LivingEntity target = this.getTarget();
			boolean targetWithinClimbHeight = target == null || !target.isAlive() || target.getY() >= this.getY() - 1.0;
			this.entityData.set(SPIDER_WALL_CONTACT, (this.horizontalCollision
					|| this.entityData.get(SPIDER_WALL_CONTACT) && !this.onGround()
							&& this.findSpiderWallContact() != null) && !this.isPassenger()
			// Only cling to walls while a living target is at most one block below.
			&& targetWithinClimbHeight);
		};
		// Runs on both client and server, unlike the wall-flag update above.
		SpiderFunnelOnEntityTickUpdateProcedure.execute(this.level(), this.getX(), this.getY(), this.getZ(), this);
		// Recomputes the bounding box every tick from getDefaultDimensions.
		this.refreshDimensions();
	}

	@Override
	public EntityDimensions getDefaultDimensions(Pose pose) {
		// Shrinks the parent's size for every pose to 90 percent.
		return super.getDefaultDimensions(pose).scale((float) 0.9);
	}

	@Override
	public void aiStep() {
		super.aiStep();
		// Advances the swing progress that attackingPredicate reads through getAttackAnim.
		this.updateSwingTime();
	}

	public static void init(RegisterSpawnPlacementsEvent event) {
	}

	/**
	 * Base mob attributes plus the spider's values; the 0.33 movement speed also feeds the
	 * wall-steering speed through getSpeed.
	 */
	public static AttributeSupplier.Builder createAttributes() {
		AttributeSupplier.Builder builder = Mob.createMobAttributes();
		builder = builder.add(Attributes.MOVEMENT_SPEED, 0.33);
		builder = builder.add(Attributes.MAX_HEALTH, 40);
		builder = builder.add(Attributes.ARMOR, 3);
		builder = builder.add(Attributes.ATTACK_DAMAGE, 5);
		builder = builder.add(Attributes.FOLLOW_RANGE, 35);
		builder = builder.add(Attributes.TEMPT_RANGE, 10);
		builder = builder.add(Attributes.STEP_HEIGHT, 0.6);
		builder = builder.add(Attributes.ATTACK_KNOCKBACK, 2);
		return builder;
	}

	/**
	 * Checks run in order: moving and not sprinting, then dying, then sprinting, otherwise idle.
	 * While a procedure animation is set, this controller stops so the procedure controller owns
	 * the model.
	 */
	private PlayState movementPredicate(AnimationTest<SpiderFunnelEntity> event) {
		if (this.animationprocedure.equals("empty")) {
			if (ultimateAnimationMoving(event.isMoving()) && !this.isSprinting()) {
				return event.setAndContinue(RawAnimation.begin().thenLoop("animation.spiderfunnel.scurrying"));
			}
			if (this.isDeadOrDying()) {
				return event.setAndContinue(RawAnimation.begin().thenPlay("animation.spiderfunnel.death"));
			}
			if (this.isSprinting()) {
				return event.setAndContinue(RawAnimation.begin().thenLoop("animation.spiderfunnel.aggressive"));
			}
			return event.setAndContinue(RawAnimation.begin().thenLoop("animation.spiderfunnel.idle"));
		}
		return PlayState.STOP;
	}

	/**
	 * A swing is detected when the attack progress first becomes positive; it stays latched for 7
	 * game ticks. Example: a swing at tick 200 stays latched until tick 207. While latched, the
	 * attack plays once if the controller is idle or done; otherwise the controller stops once
	 * playback ends.
	 */
	private PlayState attackingPredicate(AnimationTest<SpiderFunnelEntity> event) {
		boolean is_swinging = this.getAttackAnim(event.renderState().getPartialTick()) > 0;
		if (is_swinging && !this.swinging) {
			this.swinging = true;
			this.lastSwing = this.level().getGameTime();
		}
		if (this.swinging && lastSwing + 7L <= this.level().getGameTime())
			this.swinging = false;
		if (this.swinging && (event.controller().getCurrentAnimationPoint() == null || hasAnimationPlaybackFinished(event.controller()))) {
			TransitionAnimationController.play(event.controller(),
					RawAnimation.begin().then("animation.spiderfunnel.attack", LoopType.PLAY_ONCE));
			return PlayState.CONTINUE;
		}
		if (hasAnimationPlaybackFinished(event.controller()))
			return PlayState.STOP;
		if (event.controller().getCurrentAnimationPoint() == null) {
			return PlayState.STOP;
		}
		return PlayState.CONTINUE;
	}
	/**
	 * Last procedure animation handed to the controller; a different value in animationprocedure
	 * restarts playback.
	 */
	String prevAnim = "empty";

	/**
	 * There are three cases. "empty" stops the controller. A new name starts it once. A finished
	 * play-once animation resets both fields to "empty", which lets movementPredicate take over
	 * again. A looping animation keeps playing until replaced.
	 */
	private PlayState procedurePredicate(AnimationTest<SpiderFunnelEntity> event) {
		if (this.animationprocedure.equals("empty")) {
			prevAnim = "empty";
			return PlayState.STOP;
		} else if (!this.animationprocedure.equals(prevAnim)) {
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
	 * Finished either when the controller says so, or when the current point has finished and no
	 * bones are still animating.
	 */
	private static boolean hasAnimationPlaybackFinished(AnimationController<?> controller) {
		if (controller.hasAnimationFinished()) return true;
		AnimationPoint point = controller.getCurrentAnimationPoint();
		return point != null && point.hasFinished() && !controller.isAnimatingBones();
	}

	private static boolean hasPlayOnceAnimationFinished(AnimationController<?> controller) {
		// Looping and hold-on-last-frame animations never count as finished.
		if (!hasAnimationPlaybackFinished(controller)) return false;

		AnimationPoint point = controller.getCurrentAnimationPoint();
		if (point == null) return true;

		// A DEFAULT loop type defers to the loop type stored on the animation itself.
		LoopType loopType = point.loopType() == LoopType.DEFAULT ? point.animation().loopType() : point.loopType();
		return loopType != LoopType.HOLD_ON_LAST_FRAME && loopType != LoopType.LOOP;
	}

	/**
	 * The parent's death handling is not called; the entity is removed once deathTime reaches 20,
	 * giving the death animation 20 ticks.
	 */
	protected void tickDeath() {
		++this.deathTime;
		if (this.deathTime == 20) {
			this.remove(RemovalReason.KILLED);
		}
	}

	public String getSyncedAnimation() {
		return this.entityData.get(ANIMATION);
	}

	/**
	 * Writes both the synced and the local value. The requester is reset to "", so a named
	 * controller cannot clear this animation with "empty" until that controller itself sets a new
	 * one.
	 */
	public void setAnimation(String animation) {
		this.entityData.set(ANIMATION, animation);
		this.animationprocedure = animation;
		this.procedureControllerRequester = "";
	}

	// No per-controller synced state to apply.
	public void applySyncedControllerAnimations() {
	}

	// Every controller id maps to the procedure animation; "empty" is only accepted
	// from the controller that last requested an animation.
	public void setControllerAnimation(String controller, String animation) {
		// A blank controller id skips the requester check entirely.
		if (controller == null || controller.isBlank()) {
			this.setAnimation(animation);
			return;
		}
		switch (controller) {
			default -> {
				// Non-empty animations are always accepted; "empty" only from the last requester.
				// Example: controller "a" sets "bite", "b" sending "empty" is ignored, and "a"
				// sending "empty" applies it.
				if (!"empty".equals(animation) || controller.equals(this.procedureControllerRequester)) {
					this.setAnimation(animation);
					this.procedureControllerRequester = controller;
				}
			}
		}
	}

	// Every controller id reports the current procedure animation.
	public String getControllerAnimation(String controller) {
		if (controller == null || controller.isBlank()) return this.animationprocedure;
		return switch (controller) {
			default -> this.animationprocedure;
		};
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		if (this.geckoPreviewActive()) {
			if (!this.geckoPreviewStatic()) {
				data.add(new TransitionAnimationController<>("preview", 0, event -> event.setAndContinue(this.geckoPreviewOneShot ? RawAnimation.begin().thenPlayAndHold(this.geckoPreviewAnimation) : RawAnimation.begin().thenLoop(this.geckoPreviewAnimation))));
			}
			return;
		}
		data.add(new TransitionAnimationController<>("movement", 4, this::movementPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new TransitionAnimationController<>("attacking", 4, this::attackingPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new TransitionAnimationController<>("procedure", 4, this::procedurePredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
	}

	/**
	 * Shared across all instances and safe for concurrent adds, so each unknown effect is warned
	 * about at most once per run.
	 */
	private static final Set<String> UNKNOWN_PARTICLE_EFFECTS = ConcurrentHashMap.newKeySet();

	// Spawns the keyframe's particle at the entity's mid-height; unknown effect ids are logged once.
	private void spawnKeyframeParticle(KeyFrameEvent<SpiderFunnelEntity, ParticleKeyframeData> event) {
		String effect = event.keyframeData().getEffect();
		Identifier id = Identifier.tryParse(effect);
		// Only SimpleParticleType particles can be spawned here; unparsable ids and other particle
		// types fall through to the warning branch.
		if (id != null && BuiltInRegistries.PARTICLE_TYPE.getValue(id) instanceof SimpleParticleType particle) {
			this.level().addParticle(particle, this.getX(), this.getY() + this.getBbHeight() * 0.5, this.getZ(), 0.0, 0.0, 0.0);
		} else if (UNKNOWN_PARTICLE_EFFECTS.add(effect)) {
			LanvirelMod.LOGGER.warn("Particle keyframe effect \"{}\" in SpiderFunnel animations is not a registered particle id, so nothing is spawned", effect);
		}
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}

	/**
	 * Private flag marking wall contact; its value is only set in baseTick and read through
	 * onClimbable and isUsingSpiderWallClimb.
	 */
	private static final EntityDataAccessor<Boolean> SPIDER_WALL_CONTACT =
			SynchedEntityData.defineId(SpiderFunnelEntity.class, EntityDataSerializers.BOOLEAN);

	@Override
	public boolean onClimbable() {
		// Reads only the synced flag, so client and server agree on climbing.
		return !this.isPassenger() && this.entityData.get(SPIDER_WALL_CONTACT);
	}

	/**
	 * Evaluated once when the class loads; when the awcapi mod is present, this class's wall pose
	 * and wall steering are disabled.
	 */
	private static final boolean HAS_AWC_WALL_POSE_API = ModList.get().isLoaded("awcapi");
	/**
	 * The dead target being counted and the number of consecutive ticks it has been dead, used by
	 * clearInvalidAttackTarget.
	 */
	private LivingEntity lastDeadAttackTarget;
	private int deadAttackTargetTicks;

	// The wall pose is only handled here when the awcapi mod is not loaded.
	public boolean isSpiderWallPoseActive() {
		return !HAS_AWC_WALL_POSE_API && this.isUsingSpiderWallClimb();
	}

	// Nearest horizontal wall and the gap to it.
	public record SpiderWallContact(Direction direction, double gap) {
	}

	public SpiderWallContact findSpiderWallContact() {
		return this.findSpiderWallContact(null);
	}

	/**
	 * Probes each horizontal side by 0.125 blocks; Shapes.collide returns how far the box could
	 * move that way, so a result below reach means a wall that close. A hit on the preferred side
	 * wins at once; otherwise the smallest gap wins. Example: east 0.05 and north 0.1 give east,
	 * gap 0.05. Null means no wall on any side.
	 */
	public SpiderWallContact findSpiderWallContact(Direction preferred) {
		AABB box = this.getBoundingBox();
		Level level = this.level();
		double reach = 0.125;
		double nearest = reach;
		Direction wall = null;
		for (Direction direction : Direction.Plane.HORIZONTAL) {
			AABB probe = box.expandTowards(direction.getStepX() * reach, 0.0, direction.getStepZ() * reach);
			double gap = Math.abs(Shapes.collide(direction.getAxis(), box, level.getBlockCollisions(this, probe), direction.getAxisDirection().getStep() * reach));
			if (direction == preferred && gap < reach) return new SpiderWallContact(direction, gap);
			if (gap < nearest) {
				nearest = gap;
				wall = direction;
			}
		}
		return wall == null ? null : new SpiderWallContact(wall, nearest);
	}

	/**
	 * Unlike onClimbable, this also requires the spider to be alive.
	 */
	public boolean isUsingSpiderWallClimb() {
		return this.isAlive() && !this.isPassenger() && this.entityData.get(SPIDER_WALL_CONTACT);
	}

	/**
	 * Returns false to fall back to normal travel. This happens with awcapi present, without
	 * effective AI, when on the ground, when carrying a rider, when in water or lava, when
	 * gliding, or when off the wall.
	 */
	private boolean steerAlongSpiderWall(Vec3 input) {
		if (HAS_AWC_WALL_POSE_API || !this.isEffectiveAi() || this.onGround() || this.isVehicle()
				|| this.isInWater() || this.isInLava() || this.isFallFlying()
				|| !this.isUsingSpiderWallClimb()) return false;

		// Move along the wall in the look direction while pushing against the wall by the measured gap.
		double drive = Math.min(1.0, Math.hypot(input.x, input.z));
		// Example: a full input (drive 1) with getSpeed 0.33 gives min(0.2, 0.33) = 0.2 blocks per
		// tick.
		double speed = Math.min(0.2, this.getSpeed() * drive);
		if (speed < 0.001) return false;
		SpiderWallContact contact = this.findSpiderWallContact();
		if (contact == null) return false;
		Direction wall = contact.direction();

		Vec3 look = this.getViewVector(1.0F);
		// Drops the look component pointing into the wall, leaving movement along the wall face.
		double tangentX = wall.getStepX() == 0 ? look.x : 0.0;
		double tangentZ = wall.getStepZ() == 0 ? look.z : 0.0;
		double tangentY = look.y;
		LivingEntity target = this.getTarget();
		// A living target above tilts the move upward by scaling the horizontal parts by 0.65 and
		// adding 0.25 vertically.
		if (target != null && target.isAlive() && target.getY() > this.getY()) {
			tangentX *= 0.65;
			tangentZ *= 0.65;
			tangentY += 0.25;
		}
		double tangentLength = Math.sqrt(tangentX * tangentX + tangentY * tangentY + tangentZ * tangentZ);
		// Normalises the tangent to the chosen speed; the 0.1 floor keeps a near-zero look vector
		// from producing a huge factor. Example: against an east wall looking along +Z, the
		// tangent is (0, 0, 1), so factor = 0.2.
		double factor = speed / Math.max(0.1, tangentLength);
		// Closes the measured gap plus 0.01 so the next probe still finds the wall.
		double contactPush = contact.gap() + 0.01;
		// Keeps fall distance at zero while on the wall.
		this.resetFallDistance();
		this.move(MoverType.SELF,
				new Vec3(tangentX * factor + wall.getStepX() * contactPush, tangentY * factor,
				tangentZ * factor + wall.getStepZ() * contactPush));
		// Clears velocity so no momentum carries over from the wall move into the next tick.
		this.setDeltaMovement(Vec3.ZERO);
		// Updates walk animation values from the manual move, which bypasses normal travel.
		this.calculateEntityAnimation(true);
		return true;
	}

	@Override
	public void travel(Vec3 input) {
		// Normal movement applies whenever the spider is not steering along a wall.
		if (!this.steerAlongSpiderWall(input)) super.travel(input);
	}

	/**
	 * Creative or spectator players are dropped at once. A dead or dying target is dropped on the
	 * third consecutive call that sees it dead. Example: dies at tick t, counter 1, 2, 3, cleared
	 * at t+2. A different dead target restarts the count, and a living target or no target resets
	 * it.
	 */
	private void clearInvalidAttackTarget() {
		LivingEntity target = this.getTarget();
		if (target instanceof Player player && (player.isCreative() || player.isSpectator())) {
			this.lastDeadAttackTarget = null;
			this.deadAttackTargetTicks = 0;
			this.setTarget(null);
			return;
		}

		if (target == null || !target.isDeadOrDying()) {
			this.lastDeadAttackTarget = null;
			this.deadAttackTargetTicks = 0;
			return;
		}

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
	}
}
