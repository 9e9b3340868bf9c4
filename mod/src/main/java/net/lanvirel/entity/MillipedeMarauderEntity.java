/*
 * A hostile GeckoLib-animated mob with three animation controllers: movement, attack swing, and
 * one-shot requested animations. setAnimation and setControllerAnimation write both the synced
 * ANIMATION value and the local animationprocedure. procedurePredicate plays that request once and
 * then resets it to "empty", which hands the bones back to movementPredicate. baseTick clears
 * unusable targets on the server before the normal tick, then runs MillipedeTickProcedure and
 * refreshes the hitbox. ultimateSampleVisualYaw gives renderers a body yaw that turns at a limited
 * rate and is interpolated by partial tick. registerControllers reads the preview fields, so a
 * preview must be configured before controllers are registered.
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
import net.lanvirel.procedures.CentipedeStalkerOnInitialEntitySpawnProcedure;
import net.lanvirel.procedures.MillipedeTickProcedure;
import net.lanvirel.procedures.NonLevProcedure;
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
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.MoveBackToVillageGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.projectile.throwableitemprojectile.AbstractThrownPotion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

public class MillipedeMarauderEntity extends Monster implements GeckoPreviewEntity, GeoEntity, IdleAnimationAccess {
	@Override public String geckoIdleAnimationName() { return "animation.millipede.idle"; }
	 @Override public void geckoSetPreviewOneShot(boolean once) { this.geckoPreviewOneShot = once; }
    /**
     * null means no preview. "" means a static preview with no controller. Any other string names
     * the animation the preview controller plays.
     */
    private String geckoPreviewAnimation = null;
    private float geckoPreviewScale = 1.0f;
    @Override public void geckoSetPreviewScale(float scale)
    {
        this.geckoPreviewScale = scale;
    }
    public float geckoPreviewScale()
    {
        return this.geckoPreviewScale;
    }
    @Override public void geckoPreviewConfigure(String animation)
    {
        // A null argument becomes "", so configuring with null still turns the preview on, but as
        // a static one.
        this.geckoPreviewAnimation = animation != null ? animation : "";
    }
    @Override public boolean geckoPreviewActive()
    {
        return this.geckoPreviewAnimation != null;
    }
    @Override public boolean geckoPreviewStatic()
    {
        return "".equals(this.geckoPreviewAnimation);
    }
	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.defineId(MillipedeMarauderEntity.class, EntityDataSerializers.BOOLEAN);
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.defineId(MillipedeMarauderEntity.class, EntityDataSerializers.STRING);
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.defineId(MillipedeMarauderEntity.class, EntityDataSerializers.STRING);
	/**
	 * Defaults to 1 in defineSynchedData and is saved under the key "Datarandomsize".
	 */
	public static final EntityDataAccessor<Integer> DATA_randomsize = SynchedEntityData.defineId(MillipedeMarauderEntity.class, EntityDataSerializers.INT);
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	/**
	 * swinging and lastSwing form a swing window for attackingPredicate that stays open for 7 game
	 * ticks after an attack starts.
	 */
	private boolean swinging;
	private boolean lastloop;
	private long lastSwing;
	/**
	 * "empty" means no animation has been requested. movementPredicate only animates in that
	 * state, and procedurePredicate writes "empty" back once a requested one-shot finishes.
	 */
	public String animationprocedure = "empty";
	/**
	 * Holds the controller name that last made a request through setControllerAnimation. Only that
	 * same requester may clear the request by sending "empty".
	 */
	private String procedureControllerRequester = "";

	private boolean ultimateAnimationMoving(boolean geckoMoving) {
		// Uses the entity's own movement delta rather than GeckoLib's moving flag.
		return ultimateActualMotion(geckoMoving, this.getX() - this.xo, this.getY() - this.yo, this.getZ() - this.zo, false);
	}

	/**
	 * The squared horizontal distance must exceed 1.0e-6, so moving 0.001 blocks per tick or less
	 * counts as standing still. Any non-finite delta also counts as no motion.
	 */
	private static boolean ultimateActualMotion(boolean geckoMoving, double deltaX, double deltaY, double deltaZ,
    boolean climbing) {
		// Horizontal movement always counts; vertical movement only while climbing.
		return Double.isFinite(deltaX) && Double.isFinite(deltaY) && Double.isFinite(deltaZ)
        && deltaX * deltaX + deltaZ * deltaZ + (climbing ? deltaY * deltaY : 0.0d) > 1.0e-6d;
	}

	public MillipedeMarauderEntity(EntityType<MillipedeMarauderEntity> type, Level world) {
		super(type, world);
		// Experience dropped on death.
		xpReward = 10;
		setNoAi(false);
	}

	/**
	 * These defaults apply until a save or a setter overwrites them. readAdditionalSaveData uses
	 * its own fallbacks for missing keys.
	 */
	@Override protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(SHOOT, false);
		builder.define(ANIMATION, "undefined");
		builder.define(TEXTURE, "millipede");
		builder.define(DATA_randomsize, 1);
	}


	public void setTexture(String texture) {
		this.entityData.set(TEXTURE, texture);
	}

	public String getTexture() {
		return this.entityData.get(TEXTURE);
	}

	/**
	 * A lower number means a higher priority. Revenge targeting comes first and also alerts nearby
	 * mobs of the same type. The five insect types are targeted after that, in the order listed,
	 * without requiring sight or a reachable path.
	 */
	@Override protected void registerGoals() {
		super.registerGoals();
		this.targetSelector.addGoal(1, new HurtByTargetGoal(this).setAlertOthers());
		this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, AntArsonistEntity.class, false, false));
		this.targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(this, SilverfishSpectreEntity.class, false, false));
		this.targetSelector.addGoal(4, new NearestAttackableTargetGoal<>(this, BeetleTickMiteEntity.class, false, false));
		this.targetSelector.addGoal(5, new NearestAttackableTargetGoal<>(this, MosquitoMorbidityEntity.class, false, false));
		this.targetSelector.addGoal(6, new NearestAttackableTargetGoal<>(this, RoachRiverspawnEntity.class, false, false));
		// Chases at 1.2 times base speed and stops following a target it can no longer see.
		this.goalSelector.addGoal(7, new MeleeAttackGoal(this, 1.2, false) {
			@Override
			protected boolean canPerformAttack(LivingEntity entity) {
				// 2.25 is 1.5 squared, so an attack needs the cooldown to be ready, the target
				// within 1.5 blocks, and a clear line of sight.
				return this.isTimeToAttack() && this.mob.distanceToSqr(entity) < 2.25 && this.mob.getSensing().hasLineOfSight(entity);
			}
		});
		this.goalSelector.addGoal(8, new MoveBackToVillageGoal(this, 0.6, false));
		this.goalSelector.addGoal(9, new RandomStrollGoal(this, 1.2));
		// Looking around is allowed, both when starting and when continuing, only while
		// NonLevProcedure.execute returns true for this entity.
		this.goalSelector.addGoal(10, new RandomLookAroundGoal(this) {
			@Override
			public boolean canUse() {
				double x = getX();
				double y = getY();
				double z = getZ();
				Entity entity = MillipedeMarauderEntity.this;
				Level world = MillipedeMarauderEntity.this.level();
				return super.canUse() && NonLevProcedure.execute(entity);
			}

			@Override
			public boolean canContinueToUse() {
				double x = getX();
				double y = getY();
				double z = getZ();
				Entity entity = MillipedeMarauderEntity.this;
				Level world = MillipedeMarauderEntity.this.level();
				return super.canContinueToUse() && NonLevProcedure.execute(entity);
			}
		});
		// Registered last, so swimming upward has the lowest goal priority.
		this.goalSelector.addGoal(11, new FloatGoal(this));
	}

	@Override public SoundEvent getHurtSound(DamageSource ds) {
		// The sound is looked up by id in the registry on every call.
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("entity.generic.hurt"));
	}

	@Override public SoundEvent getDeathSound() {
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("entity.spider.death"));
	}

	/**
	 * Returns false, so no damage is taken, from arrows, thrown potions, area effect clouds,
	 * poison, falls, cacti, lightning, and wither effects or skulls. All other damage goes through
	 * the normal handling.
	 */
	@Override public boolean hurtServer(ServerLevel level, DamageSource damagesource, float amount) {
		if (damagesource.getDirectEntity()instanceof AbstractArrow)
			return false;
		if (damagesource.getDirectEntity()instanceof AbstractThrownPotion || damagesource.getDirectEntity()instanceof AreaEffectCloud || damagesource.typeHolder().is(NeoForgeMod.POISON_DAMAGE))
			return false;
		if (damagesource.is(DamageTypes.FALL))
			return false;
		if (damagesource.is(DamageTypes.CACTUS))
			return false;
		if (damagesource.is(DamageTypes.LIGHTNING_BOLT))
			return false;
		if (damagesource.is(DamageTypes.WITHER) || damagesource.is(DamageTypes.WITHER_SKULL))
			return false;
		return super.hurtServer(level, damagesource, amount);
	}


	/**
	 * The spawn procedure runs after the default finalization, and the group data from super is
	 * returned unchanged.
	 */
	@Override public SpawnGroupData finalizeSpawn(ServerLevelAccessor world, DifficultyInstance difficulty, EntitySpawnReason reason, @Nullable SpawnGroupData livingdata) {
		SpawnGroupData retval = super.finalizeSpawn(world, difficulty, reason, livingdata);
		CentipedeStalkerOnInitialEntitySpawnProcedure.execute(this);
		return retval;
	}

	/**
	 * These keys must match the ones readAdditionalSaveData reads.
	 */
	@Override public void addAdditionalSaveData(ValueOutput valueOutput) {
		super.addAdditionalSaveData(valueOutput);
		valueOutput.putString("Texture", this.getTexture());
		valueOutput.putInt("Datarandomsize", this.entityData.get(DATA_randomsize));
		valueOutput.putString("AnimationProcedure", this.entityData.get(ANIMATION));
	}

	@Override public void readAdditionalSaveData(ValueInput valueInput) {
		super.readAdditionalSaveData(valueInput);
		// Each missing key falls back: texture to "millipede", animation to "undefined", size to
		// 0.
		this.setTexture(valueInput.getStringOr("Texture", "millipede"));
		this.entityData.set(ANIMATION, valueInput.getStringOr("AnimationProcedure", "undefined"));
		this.entityData.set(DATA_randomsize, valueInput.getIntOr("Datarandomsize", 0));
	}

	/**
	 * On the server, targets are checked before super.baseTick so the rest of the tick sees the
	 * updated target. The procedure and refreshDimensions then run on both sides, and the hitbox
	 * is recomputed every tick.
	 */
	@Override public void baseTick() {
		if (!this.level().isClientSide()) {
			this.clearInvalidAttackTarget();
		}
		super.baseTick();
		MillipedeTickProcedure.execute(this.level(), this.getX(), this.getY(), this.getZ(), this);
		this.refreshDimensions();
	}

	@Override public EntityDimensions getDefaultDimensions(Pose pose) {
		// Every pose's default box shrinks by 1%; for example, a width of 1.0 becomes 0.99.
		return super.getDefaultDimensions(pose).scale((float) 0.99);
	}

	public static void init(RegisterSpawnPlacementsEvent event) {
		// REPLACE swaps out any earlier placement predicate for this type. Ground spawns on the
		// motion-blocking, no-leaves heightmap are then decided only by the config procedure at
		// the block coordinates.
		event.register(LanvirelModEntities.MILLIPEDE_MARAUDER.get(), SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
				(entityType, world, reason, pos, random) -> (LanviRelSpawnConfigProcedure.execute(world, pos.getX(), pos.getY(), pos.getZ())), RegisterSpawnPlacementsEvent.Operation.REPLACE);
	}

	/**
	 * MOVEMENT_SPEED is the base value that goal speed modifiers such as 1.2 and 0.6 multiply.
	 * KNOCKBACK_RESISTANCE 0.9 leaves only a tenth of knockback.
	 */
	public static AttributeSupplier.Builder createAttributes() {
		AttributeSupplier.Builder builder = Mob.createMobAttributes();
		builder = builder.add(Attributes.MOVEMENT_SPEED, 0.15);
		builder = builder.add(Attributes.MAX_HEALTH, 40);
		builder = builder.add(Attributes.ARMOR, 3);
		builder = builder.add(Attributes.ATTACK_DAMAGE, 3);
		builder = builder.add(Attributes.FOLLOW_RANGE, 40);
		builder = builder.add(Attributes.TEMPT_RANGE, 10);
		builder = builder.add(Attributes.STEP_HEIGHT, 0.6);
		builder = builder.add(Attributes.KNOCKBACK_RESISTANCE, 0.9);
		builder = builder.add(Attributes.ATTACK_KNOCKBACK, 0.2);
		return builder;
	}

	/**
	 * The checks run in order. Moving while not sneaking gives walking. Dead or dying gives hang,
	 * played once. Being in water or sneaking also gives walking. Anything else gives idle. STOP
	 * is returned while a requested animation is active, leaving the bones to the procedure
	 * controller.
	 */
	private PlayState movementPredicate(AnimationTest<MillipedeMarauderEntity> event) {
		if (this.animationprocedure.equals("empty")) {
			if (ultimateAnimationMoving(event.isMoving()) && (!isShiftKeyDown())) {
				return event.setAndContinue(RawAnimation.begin().thenLoop("animation.millipede.walking"));
			}
			if (this.isDeadOrDying()) {
				return event.setAndContinue(RawAnimation.begin().thenPlay("animation.millipede.hang"));
			}
			if (this.isInWater()) {
				return event.setAndContinue(RawAnimation.begin().thenLoop("animation.millipede.walking"));
			}
			if (this.isShiftKeyDown()) {
				return event.setAndContinue(RawAnimation.begin().thenLoop("animation.millipede.walking"));
			}
			return event.setAndContinue(RawAnimation.begin().thenLoop("animation.millipede.idle"));
		}
		return PlayState.STOP;
	}

	private PlayState attackingPredicate(AnimationTest<MillipedeMarauderEntity> event) {
		// getAttackAnim rises above 0 while the vanilla swing is in progress, and this is sampled
		// at the render partial tick.
		double attackProgress = this.getAttackAnim(event.renderState().getPartialTick());
		boolean attacking = (attackProgress > 0F);
		if (attacking && !this.swinging) {
			this.swinging = true;
			this.lastSwing = this.level().getGameTime();
		}
		// For example, a swing starting at game time 100 keeps swinging true until a check at 107
		// or later.
		if (this.swinging && this.lastSwing + 7L <= this.level().getGameTime()) {
			this.swinging = false;
		}
		// Start the attack animation during a swing unless one is still playing.
		if (this.swinging && (event.controller().getCurrentAnimationPoint() == null || hasAnimationPlaybackFinished(event.controller()))) {
			TransitionAnimationController.play(event.controller(), RawAnimation.begin().then("animation.millipede.attacking", LoopType.PLAY_ONCE));
			return PlayState.CONTINUE;
		}
		if (hasAnimationPlaybackFinished(event.controller()))
			return PlayState.STOP;
		// Keeps the controller alive only while an unfinished animation point exists.
		return event.controller().getCurrentAnimationPoint() == null ? PlayState.STOP : PlayState.CONTINUE;
	}
	/**
	 * The animation last started by procedurePredicate. A request equal to it is treated as
	 * already playing rather than restarted.
	 */
	String prevAnim = "empty";
	/**
	 * For example, after setAnimation("x"), the first call plays x and stores it in prevAnim.
	 * Later calls return CONTINUE until x finishes as a one-shot; then both fields go back to
	 * "empty" and the controller stops.
	 */
	private PlayState procedurePredicate(AnimationTest<MillipedeMarauderEntity> event) {
		if (this.animationprocedure.equals("empty")) {
			this.prevAnim = "empty";
			return PlayState.STOP;
		}
		// Play a newly requested animation; clear the request once it has finished.
		if (!this.animationprocedure.equals(this.prevAnim)) {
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
	 * Playback counts as finished if the controller reports it, or if the current point has
	 * finished and no bones are still being animated, such as after a transition ends.
	 */
	private static boolean hasAnimationPlaybackFinished(AnimationController<?> controller) {
		if (controller.hasAnimationFinished())
			return true;
		AnimationPoint current = controller.getCurrentAnimationPoint();
		return current != null && current.hasFinished() && !controller.isAnimatingBones();
	}

	private static boolean hasPlayOnceAnimationFinished(AnimationController<?> controller) {
		if (!hasAnimationPlaybackFinished(controller))
			return false;
		AnimationPoint current = controller.getCurrentAnimationPoint();
		if (current == null)
			return true;
		// DEFAULT on the point defers to the loop type declared by the animation itself.
		LoopType loopType = current.loopType() == LoopType.DEFAULT ? current.animation().loopType() : current.loopType();
		// Held and looping animations never count as finished.
		return loopType != LoopType.HOLD_ON_LAST_FRAME && loopType != LoopType.LOOP;
	}

	/**
	 * This replaces the base death tick without calling super. The body stays for 30 ticks, 1.5
	 * seconds at 20 ticks per second, and is then removed as KILLED.
	 */
	@Override protected void tickDeath() {
		++this.deathTime;
		if (this.deathTime == 30) {
			this.remove(Entity.RemovalReason.KILLED);
		}
	}

	public String getSyncedAnimation() {
		return this.entityData.get(ANIMATION);
	}

	/**
	 * Writes the synced value and the local request together. It also clears the requester, so
	 * afterwards any controller can clear the request.
	 */
	public void setAnimation(String animation) {
		this.entityData.set(ANIMATION, animation);
		this.animationprocedure = animation;
		this.procedureControllerRequester = "";
	}

	public void applySyncedControllerAnimations() {
	}

	/**
	 * A null or blank requester sets the animation directly. For example, if controller "a"
	 * requests "x", then "empty" from controller "b" is ignored, while "empty" from "a" clears it.
	 * The requester is stored after setAnimation, because setAnimation resets it.
	 */
	public void setControllerAnimation(String requestingController, String animation) {
		if (requestingController == null || requestingController.isBlank()) {
			this.setAnimation(animation);
			return;
		}
		switch (requestingController) {
			default -> {
				if ("empty".equals(animation) && !requestingController.equals(this.procedureControllerRequester))
					return;
				this.setAnimation(animation);
				this.procedureControllerRequester = requestingController;
			}
		}
	}

	public String getControllerAnimation(String requestingController) {
		// Both branches return animationprocedure, so the requester has no effect on the result.
		return requestingController == null || requestingController.isBlank() ? this.animationprocedure : this.animationprocedure;
	}

	/**
	 * In preview mode, a one-shot preview plays and holds its last frame, otherwise it loops, and
	 * the transition time is 0 ticks. The normal controllers use 5-tick transitions, and all three
	 * send particle keyframes to spawnKeyframeParticle.
	 */
	@Override public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		if (this.geckoPreviewActive())
		{
			// A static preview registers no controller.
			if (this.geckoPreviewStatic()) return;
			data.add(new TransitionAnimationController<>("preview", 0, event -> event.setAndContinue(this.geckoPreviewOneShot ? RawAnimation.begin().thenPlayAndHold(this.geckoPreviewAnimation) : RawAnimation.begin().thenLoop(this.geckoPreviewAnimation))));
			return;
		}
		data.add(new TransitionAnimationController<>("movement", 5, this::movementPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new TransitionAnimationController<>("attacking", 5, this::attackingPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new TransitionAnimationController<>("procedure", 5, this::procedurePredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
	}

	/**
	 * Shared by all instances and safe for concurrent adds, so each unrecognised effect string is
	 * logged only once while the class is loaded.
	 */
	private static final Set<String> UNKNOWN_PARTICLE_EFFECTS = ConcurrentHashMap.newKeySet();

	/**
	 * Spawns one particle at the entity's mid-height with zero velocity. Only SimpleParticleType
	 * works here, so a registered id of any other particle type also takes the warning branch.
	 */
	private void spawnKeyframeParticle(KeyFrameEvent<MillipedeMarauderEntity, ParticleKeyframeData> event) {
		String effect = event.keyframeData().getEffect();
		var particleId = Identifier.tryParse(effect);
		if (particleId != null && BuiltInRegistries.PARTICLE_TYPE.getValue(particleId) instanceof SimpleParticleType particleType) {
			this.level().addParticle(particleType, this.getX(), this.getY() + this.getBbHeight() * 0.5, this.getZ(), 0.0, 0.0, 0.0);
		} else if (UNKNOWN_PARTICLE_EFFECTS.add(effect)) {
			LanvirelMod.LOGGER.warn("Particle keyframe effect \"{}\" in MillipedeMarauder animations is not a registered particle id, so nothing is spawned", effect);
		}
	}

	@Override public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}

	/**
	 * Long.MIN_VALUE means no yaw has been sampled yet, or the sample was reset.
	 */
	private long ultimateVisualYawTick = Long.MIN_VALUE;
	private float ultimateVisualYawPrevious;
	private float ultimateVisualYawCurrent;
	/**
	 * Tracks which dead target is being counted, so a different dead target restarts the count.
	 */
	private LivingEntity lastDeadAttackTarget;
	private int deadAttackTargetTicks;

	/**
	 * Returns bodyYaw unchanged, and resets the sampler, while the entity is dead, sleeping or
	 * riding. The turn target is yBodyRot; bodyYaw is used only to seed the sampler and as a
	 * fallback.
	 */
	public float ultimateSampleVisualYaw(float partialTick, float bodyYaw) {
		if (!this.isAlive() || this.isSleeping() || this.isPassenger()) {
			this.ultimateVisualYawTick = Long.MIN_VALUE;
			return bodyYaw;
		}

		if (!Float.isFinite(bodyYaw)) {
			bodyYaw = 0.0F;
		}

		long tick = this.tickCount;
		long elapsedTicks = tick - this.ultimateVisualYawTick;
		float turnSpeed = 180.0F;
		if (!Float.isFinite(turnSpeed) || turnSpeed <= 0.0F) {
			turnSpeed = 180.0F;
		}

		// First use, or a tick counter that went backwards, restarts at the body yaw.
		if (this.ultimateVisualYawTick == Long.MIN_VALUE || elapsedTicks < 0L) {
			this.ultimateVisualYawPrevious = Mth.wrapDegrees(bodyYaw);
			elapsedTicks = 1L;
		} else if (elapsedTicks > 0L) {
			// A new tick turns by at most one tick's worth; frames within the same tick keep the sample.
			this.ultimateVisualYawPrevious = this.ultimateVisualYawCurrent;
			elapsedTicks = 1L;
		}

		if (this.ultimateVisualYawTick != tick) {
			float target = this.yBodyRot;
			if (!Float.isFinite(target)) {
				target = bodyYaw;
			}
			// With a turn speed of 180 degrees per second and 20 ticks per second, this allows 9
			// degrees per tick. For example, going from 0 toward a target of 90 gives a current
			// value of 9.
			float maxTurnDegrees = turnSpeed / 20.0F * elapsedTicks;
			this.ultimateVisualYawCurrent = Mth.wrapDegrees(this.ultimateVisualYawPrevious
                + Mth.clamp(Mth.wrapDegrees(target - this.ultimateVisualYawPrevious), -maxTurnDegrees, maxTurnDegrees));
			this.ultimateVisualYawTick = tick;
		}

		if (!Float.isFinite(partialTick)) {
			partialTick = 0.0F;
		}
		float phase = Mth.clamp(partialTick, 0.0F, 1.0F);
		// Interpolates along the shorter arc. Continuing the example, a partial tick of 0.5
		// returns 4.5 degrees.
		return Mth.wrapDegrees(this.ultimateVisualYawPrevious
            + Mth.wrapDegrees(this.ultimateVisualYawCurrent - this.ultimateVisualYawPrevious) * phase);
	}

	/**
	 * Runs on the server only, from baseTick.
	 */
	private void clearInvalidAttackTarget() {
		LivingEntity target = this.getTarget();
		// Creative and spectator players are never kept as targets.
		if (target instanceof Player player && (player.isCreative() || player.isSpectator())) {
			this.lastDeadAttackTarget = null;
			this.deadAttackTargetTicks = 0;
			this.setTarget(null);
			return;
		}
		// A dead target is dropped once it has been dead for three ticks.
		if (target != null && target.isDeadOrDying()) {
			if (target != this.lastDeadAttackTarget) {
				this.lastDeadAttackTarget = target;
				this.deadAttackTargetTicks = 0;
			}

			// The counter stops at 3. For a target that dies before tick t, the calls at t, t+1
			// and t+2 count 1, 2 and 3, and the call at t+2 clears the target.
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
	/**
	 * Selects play-and-hold instead of looping for the preview controller.
	 */
	private boolean geckoPreviewOneShot;
}
