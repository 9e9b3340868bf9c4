/*
 * Defines a wall-climbing hostile mob with its targeting goals, damage immunities, spawn placement
 * and GeckoLib animations. Texture, an animation name and a size value are synced and also saved.
 * On the server, baseTick clears invalid targets and writes the synced wall-contact flag.
 * onClimbable reads that flag on both sides, and it drives both the climbing navigation and the
 * movement animation. External code requests one-off animations through setAnimation or
 * setControllerAnimation, which set animationprocedure. procedurePredicate plays that clip and
 * then sets it back to "empty", which returns control to movementPredicate. A separate attacking
 * controller plays the bite clip from a swing latch, and every controller can spawn particles from
 * keyframes.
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
import net.lanvirel.procedures.CentipedeStalkerEntityIsHurtProcedure;
import net.lanvirel.procedures.CentipedeStalkerOnEntityTickUpdateProcedure;
import net.lanvirel.procedures.CentipedeStalkerOnInitialEntitySpawnProcedure;
import net.lanvirel.procedures.LanviRelSpawnConfigProcedure;
import net.lanvirel.procedures.NonLevProcedure;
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
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.navigation.WallClimberNavigation;
import net.minecraft.world.entity.ambient.Bat;
import net.minecraft.world.entity.animal.bee.Bee;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Silverfish;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.throwableitemprojectile.AbstractThrownPotion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

public class CentipedeStalkerEntity extends Monster implements GeckoPreviewEntity, GeoEntity, IdleAnimationAccess {
	/**
	 * Chooses play-and-hold rather than loop for the preview clip.
	 */
	private boolean geckoPreviewOneShot;
	@Override public String geckoIdleAnimationName() { return "animation.centistalker.idle"; }
	@Override public void geckoSetPreviewOneShot(boolean once) { this.geckoPreviewOneShot = once;}
	private String geckoPreviewAnimation = null;
	private float geckoPreviewScale = 1f;
	@Override public void geckoSetPreviewScale(float scale) { this.geckoPreviewScale = scale;}
	public float geckoPreviewScale() { return this.geckoPreviewScale;}
	/**
	 * A null preview animation means static mode, stored as "". A field that is still null means
	 * preview is off.
	 */
	@Override public void geckoPreviewConfigure(String animation) { this.geckoPreviewAnimation = animation == null ? "" : animation; }
	@Override public boolean geckoPreviewActive() { return this.geckoPreviewAnimation != null; }
	@Override public boolean geckoPreviewStatic() { return "".equals(this.geckoPreviewAnimation); }
	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.defineId(CentipedeStalkerEntity.class, EntityDataSerializers.BOOLEAN);
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.defineId(CentipedeStalkerEntity.class, EntityDataSerializers.STRING);
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.defineId(CentipedeStalkerEntity.class, EntityDataSerializers.STRING);
	/**
	 * Defaults to 1 and is saved under "Datarandomsize".
	 */
	public static final EntityDataAccessor<Integer> DATA_randomsize = SynchedEntityData.defineId(CentipedeStalkerEntity.class, EntityDataSerializers.INT);
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	/**
	 * swinging and lastSwing form the latch that attackingPredicate reads. lastSwing is a level
	 * game time.
	 */
	private boolean swinging;
	private long lastSwing;
	/**
	 * "empty" means no procedure clip is active. setAnimation and procedurePredicate write this
	 * field, and only the ANIMATION entity data copy of it is synced.
	 */
	public String animationprocedure = "empty";
	/**
	 * Long.MIN_VALUE is the value for "no climb motion recorded".
	 */
	private long ultimateLastClimbMotionTick = Long.MIN_VALUE;

	/**
	 * While onClimbable holds, vertical motion counts, and the entity still reads as moving for 3
	 * ticks after the last tick with real motion. This keeps the chasing loop from flickering to
	 * idle on short stalls during a climb.
	 */
	private boolean ultimateAnimationMoving(boolean reportedMoving) {
		// Example: real motion was last seen at tick 100. At tickCount 103 the window still counts
		// the entity as moving. At 104 the check falls through to the direct motion test below.
		if (this.onClimbable()) {
			if (ultimateActualMotion(reportedMoving, this.getX() - this.xo, this.getY() - this.yo, this.getZ() - this.zo, true)) {
				this.ultimateLastClimbMotionTick = this.tickCount;
				return true;
			}
			// The upper bound rejects a stored tick later than the current one. Long.MIN_VALUE can
			// never fall inside this 3-tick window.
			if (this.ultimateLastClimbMotionTick <= this.tickCount && this.ultimateLastClimbMotionTick >= this.tickCount - 3L)
				return true;
		} else {
			// Leaving the climbing state drops the grace window, so an old climb tick cannot carry
			// over into the next climb.
			this.ultimateLastClimbMotionTick = Long.MIN_VALUE;
		}
		// This fallback is reached off the wall, or on the wall with no recent motion. dy only
		// counts in it while climbing.
		return ultimateActualMotion(reportedMoving, this.getX() - this.xo, this.getY() - this.yo, this.getZ() - this.zo, this.onClimbable());
	}

	/**
	 * This compares squared distance per tick against 1.0E-6, which is 0.001 blocks. For example,
	 * dx = 0.0008 and dz = 0 gives 6.4E-7, which is not moving. NaN or infinite deltas also count
	 * as not moving, and dy only counts while climbing.
	 */
	private static boolean ultimateActualMotion(boolean reportedMoving, double dx, double dy, double dz, boolean climbing) {
		return Double.isFinite(dx) && Double.isFinite(dy) && Double.isFinite(dz)
				&& dx * dx + dz * dz + (climbing ? dy * dy : 0.0D) > 1.0E-6D;
	}


	public CentipedeStalkerEntity(EntityType<CentipedeStalkerEntity> type, Level world) {
		super(type, world);
		// Killing this mob awards 10 experience.
		xpReward = 10;
		setNoAi(false);
	}

	/**
	 * SPIDER_WALL_CONTACT starts false, so a new entity does not treat itself as climbing until
	 * the server's first baseTick sets the flag.
	 */
	@Override protected void defineSynchedData(SynchedEntityData.Builder builder) { super.defineSynchedData(builder); builder.define(SPIDER_WALL_CONTACT, false);builder.define(SHOOT, false); builder.define(ANIMATION, "undefined"); builder.define(TEXTURE, "centistalker"); builder.define(DATA_randomsize, 1); }
	public void setTexture(String texture) { this.entityData.set(TEXTURE, texture); }
	public String getTexture() { return this.entityData.get(TEXTURE); }

	@Override
	protected PathNavigation createNavigation(Level world) {
		// Wall-climbing navigation lets paths go up walls. It works together with the onClimbable
		// override.
		return new WallClimberNavigation(this, world);
	}

	@Override protected void registerGoals() { super.registerGoals();
		// Target goals with lower numbers take precedence. Prey entities come first, then players,
		// then other small creatures.
		this.targetSelector.addGoal(1, new NearestAttackableTargetGoal(this, RoachRiverspawnEntity.class, true, true));
		this.targetSelector.addGoal(2, new NearestAttackableTargetGoal(this, MaggotLarvaeEntity.class, true, true));
		this.targetSelector.addGoal(3, new NearestAttackableTargetGoal(this, Player.class, true, true));
		this.targetSelector.addGoal(4, new NearestAttackableTargetGoal(this, Bee.class, true, true));
		this.targetSelector.addGoal(5, new NearestAttackableTargetGoal(this, FlyFestererEntity.class, true, true));
		this.targetSelector.addGoal(6, new NearestAttackableTargetGoal(this, Bat.class, true, true));
		this.targetSelector.addGoal(7, new NearestAttackableTargetGoal(this, Silverfish.class, true, true));
		// The attack reach is a constant 2.25, whatever the target's size.
		this.goalSelector.addGoal(8, new MeleeAttackGoal(this, 1.2, false) {
				@Override protected boolean canPerformAttack(LivingEntity entity) {
				// distanceToSqr is a squared distance, so 2.25 means a reach of 1.5 blocks. Line
				// of sight is also required.
				return this.isTimeToAttack() && this.mob.distanceToSqr(entity) < 2.25 && this.mob.getSensing().hasLineOfSight(entity);
			}
		});

		// Retaliation against attackers ranks below all the nearest-target goals. The empty class
		// arrays exclude no attacker types and alert no mob types.
		this.targetSelector.addGoal(9, new HurtByTargetGoal(this, new Class[0]).setAlertOthers(new Class[0]));
		this.goalSelector.addGoal(10, new MoveBackToVillageGoal(this, 0.6, false));
		this.goalSelector.addGoal(11, new RandomStrollGoal(this, 1.2) {
				@Override public boolean canUse() {
					double x = CentipedeStalkerEntity.this.getX();
					double y = CentipedeStalkerEntity.this.getY();
					double z = CentipedeStalkerEntity.this.getZ();
					Entity entity = CentipedeStalkerEntity.this;
					Level world = CentipedeStalkerEntity.this.level();
					// NonLevProcedure must also agree, both to start and to keep strolling or
					// looking around.
					return super.canUse() && NonLevProcedure.execute(entity);
				}

				@Override public boolean canContinueToUse() {
					double x = CentipedeStalkerEntity.this.getX();
					double y = CentipedeStalkerEntity.this.getY();
					double z = CentipedeStalkerEntity.this.getZ();
					Entity entity = CentipedeStalkerEntity.this;
					Level world = CentipedeStalkerEntity.this.level();
					return super.canContinueToUse() && NonLevProcedure.execute(entity);
				}
			});
		this.goalSelector.addGoal(12, new RandomLookAroundGoal(this) {
				@Override public boolean canUse() {
					double x = CentipedeStalkerEntity.this.getX();
					double y = CentipedeStalkerEntity.this.getY();
					double z = CentipedeStalkerEntity.this.getZ();
					Entity entity = CentipedeStalkerEntity.this;
					Level world = CentipedeStalkerEntity.this.level();
					return super.canUse() && NonLevProcedure.execute(entity);
				}

				@Override public boolean canContinueToUse() {
					double x = CentipedeStalkerEntity.this.getX();
					double y = CentipedeStalkerEntity.this.getY();
					double z = CentipedeStalkerEntity.this.getZ();
					Entity entity = CentipedeStalkerEntity.this;
					Level world = CentipedeStalkerEntity.this.level();
					return super.canContinueToUse() && NonLevProcedure.execute(entity);
				}
			});
		// Swimming to stay afloat has the lowest goal priority here, 13.
		this.goalSelector.addGoal(13, new FloatGoal(this));
	}

	/**
	 * Both sounds are looked up by id in the sound registry on each call.
	 */
	@Override public SoundEvent getHurtSound(DamageSource ds) { return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("entity.generic.hurt")); }
	@Override public SoundEvent getDeathSound() { return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("entity.spider.death")); }
	/**
	 * The hurt procedure runs before any filtering, so it fires even for damage that is rejected
	 * below. Damage whose direct source is a thrown potion or an AreaEffectCloud is rejected, as
	 * are the listed damage types.
	 */
	@Override public boolean hurtServer(ServerLevel level, DamageSource source, float amount) { CentipedeStalkerEntityIsHurtProcedure.execute(this);
		if (source.getDirectEntity() instanceof AbstractThrownPotion || source.getDirectEntity() instanceof AreaEffectCloud || source.typeHolder().is(NeoForgeMod.POISON_DAMAGE))
			return false;
		if (source.is(DamageTypes.FALL))
			return false;
		if (source.is(DamageTypes.CACTUS))
			return false;
		if (source.is(DamageTypes.LIGHTNING_BOLT))
			return false;
		if (source.is(DamageTypes.WITHER))
			return false;
		if (source.is(DamageTypes.WITHER_SKULL))
			return false;
		// Damage that passes every filter above is handled normally.
		return super.hurtServer(level, source, amount);
	}

	/**
	 * The spawn procedure runs after the base finalizeSpawn, so base spawn setup has already
	 * happened when it runs. The base result is returned unchanged.
	 */
	@Override public SpawnGroupData finalizeSpawn(ServerLevelAccessor world, DifficultyInstance difficulty, EntitySpawnReason reason, @Nullable SpawnGroupData livingdata) { SpawnGroupData retval = super.finalizeSpawn(world, difficulty, reason, livingdata); CentipedeStalkerOnInitialEntitySpawnProcedure.execute(this); return retval; }
	/**
	 * These keys must match the ones read in readAdditionalSaveData.
	 */
	@Override public void addAdditionalSaveData(ValueOutput compound) { super.addAdditionalSaveData(compound);
		compound.putString("Texture", getTexture());
		// The Integer from the entity data is unboxed before it is stored.
		compound.putInt("Datarandomsize", ((Integer) this.entityData.get(DATA_randomsize)).intValue());
		compound.putString("AnimationProcedure", this.entityData.get(ANIMATION));
	}

	@Override public void readAdditionalSaveData(ValueInput compound) { super.readAdditionalSaveData(compound);
		// When a key is missing, the current value is kept. That value is the defineSynchedData
		// default on a freshly created entity.
		setTexture(compound.getStringOr("Texture", this.getTexture()));
		// The loaded name goes only into the synced ANIMATION field. The animationprocedure field
		// keeps its current value.
		this.entityData.set(ANIMATION, compound.getStringOr("AnimationProcedure", this.entityData.get(ANIMATION)));
		this.entityData.set(DATA_randomsize, compound.getIntOr("Datarandomsize", this.entityData.get(DATA_randomsize)));
	}

	/**
	 * Clearing invalid targets happens before super.baseTick, so the AI never runs a tick against a
	 * dropped target.
	 */
	@Override public void baseTick() {
		// Target and wall-contact logic runs only on the server. Clients receive the resulting
		// flag through synced data.
		if (!this.level().isClientSide())
			clearInvalidAttackTarget();
		super.baseTick();
		if (!this.level().isClientSide()) {
			LivingEntity attackTarget = this.getTarget();
			// Wall contact is refused when a live target is more than 1 block below, so the entity
			// does not climb away from prey beneath it. With no target, or with isAlive false,
			// climbing stays allowed.
			boolean targetWithinClimbHeight = attackTarget == null || !attackTarget.isAlive()
					|| attackTarget.getY() >= this.getY() - 1.0D;
			// SPIDER_WALL_CONTACT is synced so that clients evaluate onClimbable the same way for
			// animation.
			this.entityData.set(SPIDER_WALL_CONTACT, this.horizontalCollision && !this.isPassenger() && targetWithinClimbHeight);
		}
		// The tick procedure runs on both client and server after the base tick.
		CentipedeStalkerOnEntityTickUpdateProcedure.execute(this.level(), this.getX(), this.getY(), this.getZ(), this);
		// The dimensions are recomputed every tick, so any change to the scaled size applies
		// without waiting for a pose change.
		this.refreshDimensions();
	}

	public EntityDimensions getDefaultDimensions(Pose pose) {
		EntityDimensions dimensions = super.getDefaultDimensions(pose);
		// The hitbox is 0.9 times the type's dimensions in every pose.
		return dimensions.scale(0.9F);
	}

	/**
	 * Spawns are ON_GROUND at the MOTION_BLOCKING_NO_LEAVES height. LanviRelSpawnConfigProcedure
	 * decides each position.
	 */
	public static void init(RegisterSpawnPlacementsEvent event) {
		// REPLACE swaps out any placement check already registered for this type, so
		// LanviRelSpawnConfigProcedure is the only check applied.
		event.register(LanvirelModEntities.CENTIPEDE_STALKER.get(), SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
		(entityType, world, reason, pos, random) -> {
			int x = pos.getX();
			int y = pos.getY();
			int z = pos.getZ();
			return LanviRelSpawnConfigProcedure.execute(world, x, y, z);
		}, RegisterSpawnPlacementsEvent.Operation.REPLACE);
	}

	public static AttributeSupplier.Builder createAttributes() {
		// With MAX_HEALTH 50 and ATTACK_DAMAGE 4, a player at 20 health takes five unarmoured
		// bites to die.
		AttributeSupplier.Builder builder = Mob.createMobAttributes();
		builder = builder.add(Attributes.MOVEMENT_SPEED, 0.25);
		builder = builder.add(Attributes.MAX_HEALTH, 50);
		builder = builder.add(Attributes.ARMOR, 1);
		builder = builder.add(Attributes.ATTACK_DAMAGE, 4);
		builder = builder.add(Attributes.FOLLOW_RANGE, 80);
		builder = builder.add(Attributes.KNOCKBACK_RESISTANCE, 0.1);
		builder = builder.add(Attributes.ATTACK_KNOCKBACK, 0.2);
		builder = builder.add(Attributes.STEP_HEIGHT, 0.6);
		return builder;
	}
	/**
	 * "" means that no named controller owns the current request.
	 */
	private String procedureControllerRequester = "";
	/**
	 * Integer.MIN_VALUE means no request has been seen yet. setAnimation tests for it before
	 * subtracting, so tickCount minus this value is never computed and cannot overflow.
	 */
	private int lastAnimationRequestTick = Integer.MIN_VALUE;
	/**
	 * True while the attack clip started by attackingPredicate has not finished.
	 */
	private boolean attackAnimationPlaying;
	/**
	 * Null, blank and "undefined" all become "empty". Asking again for the current animation
	 * within 1 tick of the last request only refreshes the timestamp. A caller that repeats the
	 * request every tick therefore keeps one clip running, while a gap of 2 or more ticks restarts
	 * it.
	 */
	public void setAnimation(String animation) {
		// Ownership is cleared here. setControllerAnimation sets it again only after this call
		// returns.
		this.procedureControllerRequester = "";
		if (animation == null || animation.isBlank() || animation.equals("undefined"))
			animation = "empty";
		// Example: "bite" is requested at tick 10 and again at tick 11. The gap is 1, so only the
		// timestamp moves. A new request at tick 13 gives a gap of 2, which falls through and
		// restarts the clip.
		if (animation.equals(this.animationprocedure) && this.lastAnimationRequestTick != Integer.MIN_VALUE
				&& this.tickCount - this.lastAnimationRequestTick <= 1) {
			this.lastAnimationRequestTick = this.tickCount;
			return;
		}
		this.lastAnimationRequestTick = this.tickCount;
		this.animationprocedure = animation;
		// Setting prevAnim to "empty" makes procedurePredicate treat the request as new, so it
		// restarts even when the name is unchanged.
		this.prevAnim = "empty";
		// Only this synced copy reaches clients. procedurePredicate reads animationprocedure, not
		// this field.
		this.entityData.set(ANIMATION, animation);
	}
	public void applySyncedControllerAnimations() {
	}
	/**
	 * An "empty" request from a named controller is ignored unless that controller made the
	 * current request. This stops one controller from cancelling another controller's animation. A
	 * null or blank controller can always clear.
	 */
	public void setControllerAnimation(String controller, String animation) {
		if (animation == null || animation.isBlank())
			animation = "empty";
		String slot = controller == null ? "" : controller;
		// Example: controller "a" requests "bite" and becomes the owner. An "empty" request from
		// "b" is then ignored, while one from "a" clears the clip.
		if ("empty".equals(animation) && !slot.isBlank() && !slot.equals(procedureControllerRequester))
			return;
		setAnimation(animation);
		// The owner is recorded after setAnimation because setAnimation clears it first.
		procedureControllerRequester = slot;
	}
	private static boolean animationFinished(AnimationController<?> controller) {
		return controller.hasAnimationFinished();
	}
	/**
	 * The stop comes before forceAnimationReset, so the next setAnimation begins at frame zero.
	 */
	private static void resetController(AnimationController<?> controller) {
		controller.stop();
		controller.forceAnimationReset();
	}
	/**
	 * Any mode not listed, such as "PLAY_ONCE", falls through to a single play.
	 */
	private void playAnimation(AnimationController<?> controller, String clip, String mode) {
		// DEFAULT plays once with thenPlay, LOOP repeats, and HOLD stops on the last frame.
		RawAnimation animation = switch (mode) {
			case "DEFAULT" -> RawAnimation.begin().thenPlay(clip);
			case "LOOP" -> RawAnimation.begin().thenLoop(clip);
			case "HOLD" -> RawAnimation.begin().thenPlayAndHold(clip);
			default -> RawAnimation.begin().then(clip, LoopType.PLAY_ONCE);
		};
		controller.setAnimation(animation);
	}
	/**
	 * Any procedure animation suppresses movement clips. The checks below are ordered, and the
	 * first match wins, so isDeadOrDying overrides everything else and isInWater overrides the ground
	 * check.
	 */
	private PlayState movementPredicate(AnimationTest<CentipedeStalkerEntity> event) {
		if (!this.animationprocedure.equals("empty")) {
			return PlayState.STOP;
		}
		if (this.isDeadOrDying()) {
			// A dying entity plays the hang clip once and stays in it rather than looping.
			playAnimation(event.controller(), "animation.centistalker.hang", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		if (this.isInWater()) {
			playAnimation(event.controller(), "animation.centistalker.walking", "LOOP");
			return PlayState.CONTINUE;
		}
		if (!this.onGround()) {
			// Anything airborne and not in water loops the hang clip, including while climbing
			// with onGround false.
			playAnimation(event.controller(), "animation.centistalker.hang", "LOOP");
			return PlayState.CONTINUE;
		}
		if (this.ultimateAnimationMoving(event.isMoving())) {
			playAnimation(event.controller(), "animation.centistalker.chasing", "LOOP");
			return PlayState.CONTINUE;
		}
		playAnimation(event.controller(), "animation.centistalker.idle", "LOOP");
		return PlayState.CONTINUE;
	}
	/**
	 * A swing starts a latch that lasts 7 ticks of level game time, measured with getGameTime. Once
	 * the attack clip starts, it is not cut off until it has finished.
	 */
	private PlayState attackingPredicate(AnimationTest<CentipedeStalkerEntity> event) {
		// getAttackAnim is above zero while a swing is in progress. Latching it here means one
		// swing starts the clip once, not once every frame of the swing.
		if (this.getAttackAnim(event.renderState().getPartialTick()) > 0 && !this.swinging) {
			this.swinging = true;
			this.lastSwing = this.level().getGameTime();
		}
		// Example: a swing latched at game time 200 releases at 207.
		if (this.swinging && this.lastSwing + 7L <= this.level().getGameTime())
			this.swinging = false;
		// A running bite clip is left to finish, even after the latch has expired.
		if (attackAnimationPlaying && !animationFinished(event.controller()))
			return PlayState.CONTINUE;
		// The finished clip is reset so that a swing still latched can replay it from the start.
		if (attackAnimationPlaying) { attackAnimationPlaying = false; resetController(event.controller()); }
		if (this.swinging) {
			attackAnimationPlaying = true;
			resetController(event.controller());
			playAnimation(event.controller(), "animation.centistalker.attacking", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		// With no swing and no clip running, the attacking controller stops.
		return PlayState.STOP;
	}
	/**
	 * Holds the last clip that procedurePredicate started. setAnimation sets it to "empty" to
	 * force a restart.
	 */
	private String prevAnim = "empty";
	/**
	 * Plays the requested clip once. When it finishes, animationprocedure goes back to "empty",
	 * which hands the model back to movementPredicate.
	 */
	private PlayState procedurePredicate(AnimationTest<CentipedeStalkerEntity> event) {
		String request = this.animationprocedure;
		if (request.equals("empty")) {
			this.prevAnim = "empty";
			// Resetting here means a later request starts from a clean controller and not from a
			// stale point.
			resetController(event.controller());
			return PlayState.STOP;
		}
		// A new name, or a reset of prevAnim, restarts the clip even while the
		// old one is still playing.
		if (!request.equals(this.prevAnim)) {
			resetController(event.controller());
			playAnimation(event.controller(), request, "DEFAULT");
			this.prevAnim = request;
			return PlayState.CONTINUE;
		}
		// Procedure clips are started in DEFAULT mode, so hasAnimationFinished can become true and
		// end them.
		if (animationFinished(event.controller())) {
			this.animationprocedure = "empty";
			this.prevAnim = "empty";
			resetController(event.controller());
			return PlayState.STOP;
		}
		return PlayState.CONTINUE;
	}
	/**
	 * The counter is incremented before the comparison, so removal happens on the 30th call, and
	 * only once.
	 */
	@Override protected void tickDeath() { ++this.deathTime; if (this.deathTime == 30) { this.remove(Entity.RemovalReason.KILLED); } }
	/**
	 * Returns the synced name, which clients can read even though animationprocedure is not
	 * synced.
	 */
	public String getSyncedAnimation() { return this.entityData.get(ANIMATION); }
	/**
	 * In preview mode only the preview controller is added, or none at all when static. The
	 * gameplay controllers are never registered in that case.
	 */
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		if (this.geckoPreviewActive()) {
			if (!this.geckoPreviewStatic()) {
				data.add(new TransitionAnimationController<>("preview", 0, event -> event.setAndContinue(this.geckoPreviewOneShot
						? RawAnimation.begin().thenPlayAndHold(this.geckoPreviewAnimation)
						: RawAnimation.begin().thenLoop(this.geckoPreviewAnimation))));
			}
			return;
		}
		// All three controllers send particle keyframes to the same handler.
		data.add(new TransitionAnimationController<>("movement", 5, this::movementPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new TransitionAnimationController<>("attacking", 5, this::attackingPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new TransitionAnimationController<>("procedure", 5, this::procedurePredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
	}
	/**
	 * This set is shared across all instances and may be touched from several threads, so each
	 * unknown effect string is warned about only once.
	 */
	private static final Set<String> UNKNOWN_PARTICLE_EFFECTS = ConcurrentHashMap.newKeySet();

	private void spawnKeyframeParticle(KeyFrameEvent<CentipedeStalkerEntity, ParticleKeyframeData> event) {
		String effect = event.keyframeData().getEffect();
		// A null id means the effect string could not be parsed. It is treated like an
		// unregistered particle.
		Identifier id = Identifier.tryParse(effect);
		// Only ids that resolve to a SimpleParticleType are spawned. Particle types that need
		// extra options go to the warning branch, like unknown ids do.
		if (id != null && BuiltInRegistries.PARTICLE_TYPE.getValue(id) instanceof SimpleParticleType simpleParticle) {
			// Spawned at half the entity's height with zero velocity.
			this.level().addParticle(simpleParticle, this.getX(), this.getY() + this.getBbHeight() * 0.5D, this.getZ(), 0.0D, 0.0D, 0.0D);
		} else if (UNKNOWN_PARTICLE_EFFECTS.add(effect)) {
			LanvirelMod.LOGGER.warn("Particle keyframe effect \"{}\" in CentipedeStalker animations is not a registered particle id, so nothing is spawned", effect);
		}
	}

	@Override public AnimatableInstanceCache getAnimatableInstanceCache() { return this.cache; }
	/**
	 * Only baseTick on the server writes this flag.
	 */
	private static final EntityDataAccessor<Boolean> SPIDER_WALL_CONTACT = SynchedEntityData.defineId(CentipedeStalkerEntity.class, EntityDataSerializers.BOOLEAN);
	/**
	 * These two fields track the dying target and how many ticks it has been kept, for
	 * clearInvalidAttackTarget.
	 */
	private LivingEntity lastDeadAttackTarget;
	private int deadAttackTargetTicks;
	/**
	 * Adds the synced wall flag to the base check. The flag never applies while isPassenger is true.
	 */
	@Override public boolean onClimbable() {
		return super.onClimbable() || !this.isPassenger() && this.entityData.get(SPIDER_WALL_CONTACT);
	}

	/**
	 * Player targets with isCreative or isSpectator are dropped at once. A target with isDeadOrDying is kept
	 * for 3 ticks, then cleared. Switching to a different dying target restarts the count.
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
			// Trace: the first call on a dying target sets the count to 1 and the second to 2. The
			// third call sets it to 3 and clears the target. The cap stops the count from growing
			// past 3.
			if (this.deadAttackTargetTicks < 3)
				++this.deadAttackTargetTicks;
			if (this.deadAttackTargetTicks >= 3)
				this.setTarget(null);
			return;
		}
		// A live, valid target or no target resets the dying-target tracking.
		this.lastDeadAttackTarget = null;
		this.deadAttackTargetTicks = 0;
	}
}
