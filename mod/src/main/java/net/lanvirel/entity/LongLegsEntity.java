/*
 * Defines a small wall-climbing monster driven by GeckoLib animations, with custom goals, sounds,
 * spawn rules and a list of damage types it ignores. On the server, each tick decides whether
 * climbing is allowed, drops unusable attack targets, then works out wall contact and the touched
 * face. These values are written to synced entity data, which onClimbable, the wall-pose check and
 * client rendering read. Three animation controllers share the animationprocedure field and the
 * swing latch: movement plays only while it is "empty", attacking follows the swing, and procedure
 * plays a requested animation once before resetting it to "empty". Preview mode swaps these
 * controllers for one preview controller.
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
import net.lanvirel.procedures.DisableClimbingProcedure;
import net.lanvirel.procedures.LongLegsOnInitialEntitySpawnProcedure;
import net.lanvirel.procedures.SunScorpionOnEntityTickUpdateProcedure;
import net.minecraft.core.Direction;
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
import net.minecraft.world.entity.ai.goal.FollowMobGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.MoveBackToVillageGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.navigation.WallClimberNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Silverfish;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.throwableitemprojectile.AbstractThrownPotion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

public class LongLegsEntity extends Monster implements GeckoPreviewEntity, GeoEntity, IdleAnimationAccess {
	@Override public String geckoIdleAnimationName() { return "animation.longlegs.idle"; }
	/**
	 * When true, the preview plays its animation once and holds the last frame instead of looping.
	 */
	private boolean geckoPreviewOneShot;
	@Override public void geckoSetPreviewOneShot(boolean once) { geckoPreviewOneShot = once; }
	/**
	 * Null means preview mode is off, "" means a static preview with no controller, and any other
	 * value names the animation the preview plays.
	 */
	private String geckoPreviewAnimation = null;
	private float geckoPreviewScale = 1.0f;
	@Override public void geckoSetPreviewScale(float scale) { geckoPreviewScale = scale; }
	public float geckoPreviewScale() { return geckoPreviewScale; }
	// A null animation name becomes "", which marks a static preview.
	@Override public void geckoPreviewConfigure(String animation) { geckoPreviewAnimation = animation == null ? "" : animation; }
	@Override public boolean geckoPreviewActive() { return geckoPreviewAnimation != null; }
	@Override public boolean geckoPreviewStatic() { return "".equals(geckoPreviewAnimation); }
	/**
	 * Synced values are given their defaults in defineSynchedData; ANIMATION is saved under
	 * "AnimationProcedure" and TEXTURE under "Texture".
	 */
	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.defineId(LongLegsEntity.class, EntityDataSerializers.BOOLEAN);
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.defineId(LongLegsEntity.class, EntityDataSerializers.STRING);
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.defineId(LongLegsEntity.class, EntityDataSerializers.STRING);

	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

	/**
	 * Attack animation latch: set when the swing begins and cleared 7 game ticks later by
	 * attackingPredicate.
	 */
	private boolean swinging;
	private boolean lastloop;
	private long lastSwing;

	/**
	 * Name of the animation the procedure controller should play; "empty" gives the model back to
	 * the movement controller.
	 */
	public String animationprocedure = "empty";
	/**
	 * Controller name that last set animationprocedure through setControllerAnimation; only that
	 * name may clear it with "empty".
	 */
	private String procedureControllerRequester = "";
	/**
	 * Tick of the last real climbing movement, or Long.MIN_VALUE while not climbing, which
	 * disables the grace check.
	 */
	private long ultimateLastClimbMotionTick = Long.MIN_VALUE;

	// Animation-only motion check from the actual position change; while climbing, vertical
	// movement counts too and a short grace period of 3 ticks keeps the climb animation running.
	private boolean ultimateAnimationMoving(boolean reported) {
		if (onClimbable()) {
			if (ultimateActualMotion(reported, this.getX() - this.xo, this.getY() - this.yo, this.getZ() - this.zo, true)) {
				ultimateLastClimbMotionTick = tickCount;
				return true;
			}
			// Grace window: if the last climbing motion was at tick 100, ticks 100 to 103 still
			// count as moving and tick 104 does not.
			if (ultimateLastClimbMotionTick <= tickCount && ultimateLastClimbMotionTick >= tickCount - 3L)
				return true;
		} else {
			ultimateLastClimbMotionTick = Long.MIN_VALUE;
		}
		// Outside the grace window, vertical movement counts only while onClimbable() holds.
		return ultimateActualMotion(reported, this.getX() - this.xo, this.getY() - this.yo, this.getZ() - this.zo, onClimbable());
	}

	/**
	 * Moving means squared distance above 1.0E-6, or 0.001 blocks per tick; dx 0.0008 and dz
	 * 0.0006 give exactly 1.0E-6, so that is still stationary. Any non-finite delta counts as no
	 * motion.
	 */
	private static boolean ultimateActualMotion(boolean reported, double dx, double dy, double dz, boolean climbing) {
		return Double.isFinite(dx) && Double.isFinite(dy) && Double.isFinite(dz)
				&& dx * dx + dz * dz + (climbing ? dy * dy : 0.0D) > 1.0E-6D;
	}

	public LongLegsEntity(EntityType<LongLegsEntity> type, Level world) {
		super(type, world);
		xpReward = 5;
		setNoAi(false);

	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		// Climbing starts disabled with no wall contact, and -1 marks "no wall face".
		builder.define(CLIMBING_ALLOWED, false);
		builder.define(SPIDER_WALL_CONTACT, false);
		builder.define(SPIDER_WALL_FACE, -1);



		builder.define(SHOOT, false);
		builder.define(ANIMATION, "undefined");
		// "longlegs2" is also the fallback used by readAdditionalSaveData, so new and loaded
		// entities agree.
		builder.define(TEXTURE, "longlegs2");
	}

	public void setTexture(String texture) {
		this.entityData.set(TEXTURE, texture);
	}

	public String getTexture() {
		return this.entityData.get(TEXTURE);
	}

	@Override
	protected PathNavigation createNavigation(Level world) {
		// Wall-climber navigation lets paths run up walls; whether the mob actually climbs still
		// depends on onClimbable().
		return new WallClimberNavigation(this, world);
	}

	@Override
	protected void registerGoals() {
		super.registerGoals();
		// Lower numbers win; setAlertOthers makes nearby mobs of this type join in retaliation.
		this.targetSelector.addGoal(1, new HurtByTargetGoal(this).setAlertOthers());
		// Picks the nearest silverfish as target; the two flags require sight and a reachable
		// path.
		this.targetSelector.addGoal(2, new NearestAttackableTargetGoal(this, Silverfish.class, true, true));
		this.goalSelector.addGoal(3, new MeleeAttackGoal(this, 0.6, true) {
			@Override
			protected boolean canPerformAttack(LivingEntity entity) {
				return this.isTimeToAttack() && this.mob.distanceToSqr(entity) < 1 && this.mob.getSensing().hasLineOfSight(entity);
			}

		});
		this.goalSelector.addGoal(4, new FollowMobGoal(this, 0.6, 30, 3));
		this.goalSelector.addGoal(5, new MoveBackToVillageGoal(this, 0.6, false));
		this.goalSelector.addGoal(6, new RandomStrollGoal(this, 1));
		this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
		this.goalSelector.addGoal(8, new FloatGoal(this));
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
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("entity.spider.death"));
	}

	@Override
	public boolean hurtServer(ServerLevel level, DamageSource damagesource, float amount) {
		// Returning false means the hit is ignored entirely: thrown potions, effect clouds,
		// poison, fall, cactus, drowning, lightning and wither all deal no damage.
		if (damagesource.getDirectEntity() instanceof AbstractThrownPotion)
			return false;
		if (damagesource.getDirectEntity() instanceof AreaEffectCloud)
			return false;
		if (damagesource.typeHolder().is(NeoForgeMod.POISON_DAMAGE))
			return false;
		if (damagesource.is(DamageTypes.FALL))
			return false;
		if (damagesource.is(DamageTypes.CACTUS))
			return false;
		if (damagesource.is(DamageTypes.DROWN))
			return false;
		if (damagesource.is(DamageTypes.LIGHTNING_BOLT))
			return false;
		if (damagesource.is(DamageTypes.WITHER) || damagesource.is(DamageTypes.WITHER_SKULL))
			return false;
		return super.hurtServer(level, damagesource, amount);
	}

	@Override
	public SpawnGroupData finalizeSpawn(ServerLevelAccessor world, DifficultyInstance difficulty, EntitySpawnReason reason, @Nullable SpawnGroupData livingdata) {
		// The inherited spawn setup runs first, so the spawn procedure sees and can change the
		// finished entity.
		SpawnGroupData retval = super.finalizeSpawn(world, difficulty, reason, livingdata);
		LongLegsOnInitialEntitySpawnProcedure.execute(world, this.getX(), this.getY(), this.getZ(), this);
		return retval;
	}

	@Override
	public void addAdditionalSaveData(ValueOutput valueOutput) {
		super.addAdditionalSaveData(valueOutput);
		// The synced ANIMATION value is what gets saved, not the local animationprocedure field.
		valueOutput.putString("Texture", this.getTexture());
		valueOutput.putString("AnimationProcedure", this.entityData.get(ANIMATION));
	}

	@Override
	public void readAdditionalSaveData(ValueInput valueInput) {
		super.readAdditionalSaveData(valueInput);
		// Fallbacks match the defaults in defineSynchedData, so old saves without these keys load
		// to the same state.
		this.setTexture(valueInput.getStringOr("Texture", "longlegs2"));
		this.entityData.set(ANIMATION, valueInput.getStringOr("AnimationProcedure", "undefined"));
	}

	@Override
	public void baseTick() {
		// Climb permission is refreshed before super.baseTick so that movement in this tick
		// already uses the new value.
		if (!this.level().isClientSide())
			this.entityData.set(CLIMBING_ALLOWED, this.evaluateClimbingCondition());
		if (!this.level().isClientSide())
			clearInvalidAttackTarget();
		super.baseTick();
		if (!this.level().isClientSide()) {
			LivingEntity spiderAttackTarget = this.getTarget();
			// The target counts as within climb height when there is none, it is dead, or its feet
			// are at most one block below ours; a mob at y 70 with a target at 68.5 gets false and
			// will not climb.
			boolean spiderTargetWithinClimbHeight = spiderAttackTarget == null
					|| !spiderAttackTarget.isAlive()
					|| spiderAttackTarget.getY() >= this.getY() - 1.0D;
			// Contact starts on horizontal collision and stays on while airborne if a wall is
			// still within reach, so a moment without collision mid-climb does not drop the mob
			// off the wall.
			this.entityData.set(SPIDER_WALL_CONTACT, (this.horizontalCollision || (this.entityData.get(SPIDER_WALL_CONTACT) && !this.onGround() && findSpiderWallContact() != null))
					&& !this.isPassenger() && spiderTargetWithinClimbHeight && this.geckoClimbingAllowed());
			// Passing the previous face makes the search keep it while it is in range, so the face
			// does not flip between two walls at a corner.
			SpiderWallContact spiderWallFace = this.entityData.get(SPIDER_WALL_CONTACT)
					? findSpiderWallContact(syncedSpiderWallFace())
					: null;
			// The face is stored as its enum ordinal; syncedSpiderWallFace turns it back with
			// from3DDataValue, and -1 means none.
			this.entityData.set(SPIDER_WALL_FACE, spiderWallFace == null ? -1 : spiderWallFace.direction().ordinal());
		}
		SunScorpionOnEntityTickUpdateProcedure.execute(this.level(), this.getX(), this.getY(), this.getZ(), this);
		// Dimensions are refreshed every tick so any size change reaches the hitbox without
		// waiting for a pose change.
		this.refreshDimensions();
	}

	@Override
	public EntityDimensions getDefaultDimensions(Pose pose) {
		return super.getDefaultDimensions(pose).scale(0.9f);
	}

	public static void init(RegisterSpawnPlacementsEvent event) {
		// REPLACE overrides any earlier placement rule; a spawn is allowed only where the config
		// procedure accepts the candidate block.
		event.register(LanvirelModEntities.LONG_LEGS.get(), SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (entityType, world, reason, pos, random) -> {
			int x = pos.getX();
			int y = pos.getY();
			int z = pos.getZ();
			return LanviRelSpawnConfigProcedure.execute(world, x, y, z);
		}, RegisterSpawnPlacementsEvent.Operation.REPLACE);
	}

	public static AttributeSupplier.Builder createAttributes() {
		AttributeSupplier.Builder builder = Mob.createMobAttributes();
		builder = builder.add(Attributes.MOVEMENT_SPEED, 0.25);
		builder = builder.add(Attributes.MAX_HEALTH, 10);
		builder = builder.add(Attributes.ARMOR, 3);
		builder = builder.add(Attributes.ATTACK_DAMAGE, 1);
		builder = builder.add(Attributes.FOLLOW_RANGE, 10);
		builder = builder.add(Attributes.TEMPT_RANGE, 10);
		builder = builder.add(Attributes.STEP_HEIGHT, 0.6);
		builder = builder.add(Attributes.ATTACK_KNOCKBACK, 2);
		return builder;
	}

	private PlayState movementPredicate(AnimationTest<LongLegsEntity> event) {
		// Checks run in order, so a mob that is still moving while dying keeps scurrying until it
		// stops.
		if (this.animationprocedure.equals("empty")) {
			if (this.ultimateAnimationMoving(event.isMoving())) {
				return event.setAndContinue(RawAnimation.begin().thenLoop("animation.longlegs.scurrying"));
			}
			if (this.isDeadOrDying()) {
				// Death plays once; tickDeath removes the entity at 30 ticks.
				return event.setAndContinue(RawAnimation.begin().thenPlay("animation.longlegs.death"));
			}
			if (this.isInWater()) {
				return event.setAndContinue(RawAnimation.begin().thenLoop("animation.longlegs.scurrying"));
			}
			return event.setAndContinue(RawAnimation.begin().thenLoop("animation.longlegs.idle"));
		}
		// While a procedure animation is set, this controller stops so the two do not fight over
		// the bones.
		return PlayState.STOP;
	}

	private PlayState attackingPredicate(AnimationTest<LongLegsEntity> event) {
		// Swing progress above zero starts the latch only once per swing and records the game
		// time.
		if ((this.getAttackAnim(event.renderState().getPartialTick())) > 0f && !this.swinging) {
			this.swinging = true;
			this.lastSwing = this.level().getGameTime();
		}
		// A swing starting at game time 1000 releases the latch at 1007.
		if (this.swinging && this.lastSwing + 7 <= this.level().getGameTime())
			this.swinging = false;
		// The attack restarts only when nothing is playing or the last one finished, so a held
		// latch does not restart it every frame.
		if (this.swinging && (event.controller().getCurrentAnimationPoint() == null || hasAnimationPlaybackFinished(event.controller()))) {
			TransitionAnimationController.play(event.controller(), RawAnimation.begin().then("animation.longlegs.attack", LoopType.PLAY_ONCE));
			return PlayState.CONTINUE;
		}
		if (hasAnimationPlaybackFinished(event.controller()))
			return PlayState.STOP;
		return event.controller().getCurrentAnimationPoint() == null ? PlayState.STOP : PlayState.CONTINUE;
	}

	/**
	 * Last procedure animation this controller started, used to tell a new request from one still
	 * playing.
	 */
	String prevAnim = "empty";

	private PlayState procedurePredicate(AnimationTest<LongLegsEntity> event) {
		if (this.animationprocedure.equals("empty")) {
			prevAnim = "empty";
			return PlayState.STOP;
		}
		// A new name starts the animation; an unchanged name waits until a play-once run finishes,
		// then resets both fields to "empty".
		if (!this.animationprocedure.equals(prevAnim))
			TransitionAnimationController.play(event.controller(), RawAnimation.begin().thenPlay(this.animationprocedure));
		else if (hasPlayOnceAnimationFinished(event.controller())) {
			this.animationprocedure = "empty";
			prevAnim = "empty";
			return PlayState.STOP;
		}
		prevAnim = this.animationprocedure;
		return PlayState.CONTINUE;
	}

	/**
	 * Finished means either the controller reports it, or the current point has ended and no bones
	 * are still being animated.
	 */
	private static boolean hasAnimationPlaybackFinished(AnimationController<?> controller) {
		if (controller.hasAnimationFinished())
			return true;

		AnimationPoint point = controller.getCurrentAnimationPoint();

		return point != null && point.hasFinished() && !controller.isAnimatingBones();
	}

	private static boolean hasPlayOnceAnimationFinished(AnimationController<?> controller) {
		if (!hasAnimationPlaybackFinished(controller))
			return false;

		AnimationPoint point = controller.getCurrentAnimationPoint();

		if (point == null)
			return true;

		// DEFAULT defers to the animation's own loop type; looping and hold-on-last-frame
		// animations never count as finished, so they stay until replaced.
		LoopType loopType = point.loopType() == LoopType.DEFAULT ? point.animation().loopType() : point.loopType();

		return loopType != LoopType.HOLD_ON_LAST_FRAME && loopType != LoopType.LOOP;
	}

	@Override
	protected void tickDeath() {
		// Replaces the inherited death tick: the body stays for 30 ticks, long enough for the
		// death animation, then is removed.
		++this.deathTime;
		if (this.deathTime == 30) {
			this.remove(Entity.RemovalReason.KILLED);
		}
	}

	public String getSyncedAnimation() {
		return this.entityData.get(ANIMATION);
	}

	/**
	 * Sets both the synced value and the local field, and clears the requester so any caller may
	 * later reset it.
	 */
	public void setAnimation(String animation) {
		this.entityData.set(ANIMATION, animation);
		this.animationprocedure = animation;
		this.procedureControllerRequester = "";
	}

	public void applySyncedControllerAnimations() {
	}

	/**
	 * Every controller name falls to the default branch. If "a" sets an animation and "b" then
	 * sends "empty", the request is ignored; only "a", or a null or blank name, can clear it. The
	 * requester is stored after setAnimation, which blanks it.
	 */
	public void setControllerAnimation(String controller, String animation) {
		if (controller != null && !controller.isBlank()) {
			switch (controller) {
				
				default -> {
					if ("empty".equals(animation) && !controller.equals(this.procedureControllerRequester))
						return;
					this.setAnimation(animation);
					this.procedureControllerRequester = controller;
					return;
				}
			}
		} else {
			this.setAnimation(animation);
		}
	}

	/**
	 * All controller names share one field, so every name returns the same animation.
	 */
	public String getControllerAnimation(String controller) {
		if (controller != null && !controller.isBlank()) {
			switch (controller) {
			default -> {
				return this.animationprocedure;
			}
		}
		}
		return this.animationprocedure;

	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		// In preview mode only the preview controller is added (none for a static preview), and
		// the normal controllers are skipped.
		if (this.geckoPreviewActive()) {
			if (!this.geckoPreviewStatic()) {
				data.add(new TransitionAnimationController<>("preview", 0, event ->
					event.setAndContinue(this.geckoPreviewOneShot
						? RawAnimation.begin().thenPlayAndHold(this.geckoPreviewAnimation)
						: RawAnimation.begin().thenLoop(this.geckoPreviewAnimation))));
			}
			return;
		}
		// All three controllers blend over 4 ticks and share one particle handler.
		data.add(new TransitionAnimationController<>("movement", 4, this::movementPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new TransitionAnimationController<>("attacking", 4, this::attackingPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new TransitionAnimationController<>("procedure", 4, this::procedurePredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));

	}

	/**
	 * Shared by every instance and safe for concurrent use; an unknown effect name is logged only
	 * the first time it is seen.
	 */
	private static final Set<String> UNKNOWN_PARTICLE_EFFECTS = ConcurrentHashMap.newKeySet();

	private void spawnKeyframeParticle(KeyFrameEvent<LongLegsEntity, ParticleKeyframeData> event) {
		String effect = event.keyframeData().getEffect();
		// tryParse gives null for a malformed id; only simple particle types without options can
		// be spawned, at the middle of the hitbox with zero velocity.
		Identifier id = Identifier.tryParse(effect);

		if (id != null && BuiltInRegistries.PARTICLE_TYPE.getValue(id) instanceof SimpleParticleType particle) {
			this.level().addParticle(particle, this.getX(), this.getY() + this.getBbHeight() * 0.5, this.getZ(), 0, 0, 0);
		} else if (UNKNOWN_PARTICLE_EFFECTS.add(effect)) {
			LanvirelMod.LOGGER.warn("Particle keyframe effect \"{}\" in LongLegs animations is not a registered particle id, so nothing is spawned", effect);
		}
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}

	// Visual-only body yaw for rendering, turned at most 180 degrees per second towards yBodyRot.
	private long ultimateVisualYawTick = Long.MIN_VALUE;
	private float ultimateVisualYawPrevious;
	private float ultimateVisualYawCurrent;

	/**
	 * Starts from the fallback on first use or if the tick count goes backward, and each new tick
	 * turns at most 9 degrees (180 / 20). From 0 towards a body yaw of 30 the next value is 9, and
	 * a partial of 0.5 returns 4.5. Wrapping takes the short way: from 170 towards -170 it moves
	 * to 179.
	 */
	public float ultimateSampleVisualYaw(float partial, float fallback) {
		// Dead, sleeping or riding entities use the fallback, and the reset makes the next normal
		// call start again from it.
		if (!this.isAlive() || this.isSleeping() || this.isPassenger()) {
			this.ultimateVisualYawTick = Long.MIN_VALUE;
			return fallback;
		}
		if (!Float.isFinite(fallback))
			fallback = 0.0F;
		long now = this.tickCount;
		long elapsed = now - this.ultimateVisualYawTick;
		float maxDegrees = 180.0F;
		if (!Float.isFinite(maxDegrees) || maxDegrees <= 0.0F)
			maxDegrees = 180.0F;
		if (this.ultimateVisualYawTick == Long.MIN_VALUE || elapsed < 0L) {
			this.ultimateVisualYawPrevious = Mth.wrapDegrees(fallback);
			elapsed = 1L;
		} else if (elapsed > 0L) {
			this.ultimateVisualYawPrevious = this.ultimateVisualYawCurrent;
			elapsed = 1L;
		}
		// The step is worked out once per tick; further frames in the same tick only interpolate
		// between the previous and current values.
		if (this.ultimateVisualYawTick != now) {
			float target = this.yBodyRot;
			if (!Float.isFinite(target))
				target = fallback;
			float maxStep = maxDegrees / 20.0F * elapsed;
			this.ultimateVisualYawCurrent = Mth.wrapDegrees(
					this.ultimateVisualYawPrevious + Mth.clamp(Mth.wrapDegrees(target - this.ultimateVisualYawPrevious), -maxStep, maxStep));
			this.ultimateVisualYawTick = now;
		}
		if (!Float.isFinite(partial))
			partial = 0.0F;
		return Mth.wrapDegrees(this.ultimateVisualYawPrevious + Mth.wrapDegrees(this.ultimateVisualYawCurrent - this.ultimateVisualYawPrevious) * Mth.clamp(partial, 0.0F, 1.0F));
	}

	// Conditional climbing: the server evaluates DisableClimbingProcedure every tick and
	// syncs the result, which gates wall contact and onClimbable().
	private static final EntityDataAccessor<Boolean> CLIMBING_ALLOWED =
			SynchedEntityData.defineId(LongLegsEntity.class, EntityDataSerializers.BOOLEAN);

	public boolean geckoClimbingAllowed() {
		return this.entityData.get(CLIMBING_ALLOWED);
	}

	/**
	 * The procedure result is stored directly as CLIMBING_ALLOWED, so true enables wall climbing.
	 */
	private boolean evaluateClimbingCondition() {
		Entity entity = this;
		Level world = this.level();
		double x = this.getX();
		double y = this.getY();
		double z = this.getZ();

		return DisableClimbingProcedure.execute(entity);
	}

	private static final EntityDataAccessor<Boolean> SPIDER_WALL_CONTACT =
			SynchedEntityData.defineId(LongLegsEntity.class, EntityDataSerializers.BOOLEAN);

	@Override
	public boolean onClimbable() {
		// With climbing disabled, only the inherited climbable check (such as ladders) applies.
		if (!this.geckoClimbingAllowed())
			return super.onClimbable();
		return super.onClimbable() || (!this.isPassenger() && this.entityData.get(SPIDER_WALL_CONTACT));
	}

	/**
	 * Checked once when the class loads; if the named mod is present, isSpiderWallPoseActive
	 * always returns false.
	 */
	private static final boolean HAS_AWC_WALL_POSE_API = ModList.get().isLoaded("awcapi");

	public boolean isSpiderWallPoseActive() {
		return !HAS_AWC_WALL_POSE_API && isUsingSpiderWallClimb();
	}

	private static final EntityDataAccessor<Integer> SPIDER_WALL_FACE =
			SynchedEntityData.defineId(LongLegsEntity.class, EntityDataSerializers.INT);
	/**
	 * Dead target being counted down and the ticks it has been seen dead.
	 */
	private LivingEntity lastDeadAttackTarget;
	private int deadAttackTargetTicks;

	public Direction syncedSpiderWallFace() {
		int face = this.entityData.get(SPIDER_WALL_FACE);
		return face < 0 ? null : Direction.from3DDataValue(face);
	}

	/**
	 * gap is the distance in blocks to the wall along that face's axis, always below 0.125.
	 */
	public record SpiderWallContact(Direction direction, double gap) {}

	public SpiderWallContact findSpiderWallContact() {
		return findSpiderWallContact(null);
	}

	/**
	 * Each horizontal face is checked by moving the box up to 0.125 blocks against nearby block
	 * shapes; the movement allowed is the gap, and an open side gives a full 0.125, which never
	 * counts. The preferred face is returned as soon as it is in range; otherwise the nearest
	 * wins, and ties keep the earlier face. With north at 0.03, east at 0.01 and north preferred,
	 * the result is north at 0.03.
	 */
	public SpiderWallContact findSpiderWallContact(Direction preferred) {
		AABB box = this.getBoundingBox();
		Level level = this.level();
		double searchDistance = 0.125D;
		double bestGap = searchDistance;
		Direction bestDirection = null;
		for (Direction direction : Direction.Plane.HORIZONTAL) {
			AABB search = box.expandTowards(
					direction.getStepX() * searchDistance,
					0.0D,
					direction.getStepZ() * searchDistance);
			double gap = Math.abs(Shapes.collide(
					direction.getAxis(),
					box,
					level.getBlockCollisions(this, search),
					direction.getAxisDirection().getStep() * searchDistance));

			if (direction == preferred && gap < searchDistance)
				return new SpiderWallContact(direction, gap);

			if (gap < bestGap) {
				bestGap = gap;
				bestDirection = direction;
			}
		}
		return bestDirection == null ? null : new SpiderWallContact(bestDirection, bestGap);
	}

	public boolean isUsingSpiderWallClimb() {
		return this.isAlive()
				&& !this.isPassenger()
				&& this.entityData.get(SPIDER_WALL_CONTACT)
				&& this.geckoClimbingAllowed();
	}

	/**
	 * Creative and spectator players are dropped at once. A dying target is kept for 3 ticks and
	 * then cleared; the counter restarts when the target changes and resets while the target is
	 * alive or absent.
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
				this.deadAttackTargetTicks++;
			if (this.deadAttackTargetTicks >= 3)
				this.setTarget(null);
			return;
		}
		this.lastDeadAttackTarget = null;
		this.deadAttackTargetTicks = 0;
	}
}
