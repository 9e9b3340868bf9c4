/*
 * Large hostile monster with GeckoLib animations, a per-hit damage cap and its own invulnerability
 * cooldowns. On the server, aiStep turns the body toward the current target and publishes that
 * target's id in a synced field. ultimateFacingTarget resolves the id on both sides, and the yaw
 * smoothing and the movement animation both read it. Procedures request clips through setAnimation
 * or setControllerAnimation, which store the name in animationprocedure and in the synced
 * ANIMATION string. The procedure controller plays that clip while the movement controller yields,
 * and the name drops back to "empty" when the clip ends. Damage first meets blanket immunities in
 * hurtServer, then ultimateDamageHit, which keeps separate cooldowns for hits with and without a
 * causing entity.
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

import net.lanvirel.client.animation.TransitionAnimationController;
import net.lanvirel.entity.ai.SpacedMeleeAttackGoal;
import net.lanvirel.procedures.ConstrictingUpwardsProcedure;
import net.lanvirel.procedures.CrabConstrictorEntityDiesProcedure;
import net.lanvirel.procedures.CrabConstrictorOnEntityTickUpdateProcedure;
import net.lanvirel.procedures.GlobalDamageImmunityProcedure;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.RandomSwimmingGoal;
import net.minecraft.world.entity.ai.goal.TryFindWaterGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.throwableitemprojectile.AbstractThrownPotion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.WebBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

/**
 * registerControllers decides from the preview fields which controllers to add, so they need to be
 * set before it runs.
 */
public class CrabConstrictorEntity extends Monster implements DamageCapAccess, GeckoPreviewEntity, GeoEntity, IdleAnimationAccess {
	@Override
	public String geckoIdleAnimationName() {
		// Idle clip name reported to other code; it matches the idle loop that movementPredicate
		// plays.
		return "animation.crabconstrictor.idle";
	}
	/**
	 * When true, the preview clip plays once and holds its last frame. Otherwise it loops.
	 */
	private boolean geckoPreviewOneShot;
	@Override
	public void geckoSetPreviewOneShot(boolean once) { this.geckoPreviewOneShot = once; }

	/**
	 * Null means no preview. geckoPreviewConfigure describes the other two states.
	 */
	private String geckoPreviewAnimation = null;
	/**
	 * Stored only for geckoPreviewScale to return; nothing in this class applies it.
	 */
	private float geckoPreviewScale = 1.0f;

	@Override
	public void geckoSetPreviewScale(float scale) { this.geckoPreviewScale = scale; }

	public float geckoPreviewScale() { return this.geckoPreviewScale; }

	@Override
	public void geckoPreviewConfigure(String animation) {
		// Null is stored as "", which marks a static preview. Any configured value, "" included,
		// makes the preview active.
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

	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.defineId(CrabConstrictorEntity.class, EntityDataSerializers.BOOLEAN);
	/**
	 * Synced copy of the requested procedure animation, written by setAnimation and saved as
	 * AnimationProcedure. Its default "undefined" is treated like "empty" by setAnimation.
	 */
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.defineId(CrabConstrictorEntity.class, EntityDataSerializers.STRING);
	/**
	 * Texture name, synced to clients and saved under Texture. The default is crabconstrictor.
	 */
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.defineId(CrabConstrictorEntity.class, EntityDataSerializers.STRING);
	/**
	 * Synced integer counters with default 0. In this class only save and load read or write them.
	 */
	public static final EntityDataAccessor<Integer> DATA_grabbingtime = SynchedEntityData.defineId(CrabConstrictorEntity.class, EntityDataSerializers.INT);
	public static final EntityDataAccessor<Integer> DATA_grabwait = SynchedEntityData.defineId(CrabConstrictorEntity.class, EntityDataSerializers.INT);

	/**
	 * Per-instance GeckoLib animation state, handed out by getAnimatableInstanceCache.
	 */
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	/**
	 * Private swing latch for attackingPredicate. It hides LivingEntity's own swinging field,
	 * which the facing code reaches through a cast.
	 */
	private boolean swinging;
	private long lastSwing;
	/**
	 * Procedure animation currently wanted on this side. "empty" means none, which lets the
	 * movement controller run.
	 */
	public String animationprocedure = "empty";
	/**
	 * Tick counts of the last real motion and of the last motion made while facing a target.
	 * Long.MIN_VALUE means none has been seen yet.
	 */
	private long ultimateLastMovementTick = Long.MIN_VALUE;
	private long ultimateLastFacingMovementTick = Long.MIN_VALUE;

	// Keeps the moving animation briefly after motion stops; longer when the stop happened while facing a target
	private boolean ultimateAnimationMoving(boolean reported) {
		long tick = this.tickCount;
		if (ultimateActualMotion(reported, this.getX() - this.xo, this.getY() - this.yo,
				this.getZ() - this.zo, false)) {
			// Motion made while a target is faced is also recorded as facing motion, which earns
			// the longer grace period below.
			this.ultimateLastMovementTick = tick;
			if (this.ultimateFacingTarget() != null)
				this.ultimateLastFacingMovementTick = tick;
			return true;
		}
		// A tick counter lower than the recorded tick means the counter restarted, so that older
		// motion is ignored.
		if (this.ultimateLastMovementTick == Long.MIN_VALUE || tick < this.ultimateLastMovementTick)
			return false;
		// For example, after stopping at tick 100 while facing a target, the entity still counts
		// as moving through tick 110. Without a target it counts as moving only through tick 103.
		long stoppedFor = tick - this.ultimateLastMovementTick;
		// A stop less than 11 ticks old, with a target now faced, is upgraded to facing motion. So
		// gaining a target just after stopping still extends the grace.
		if (stoppedFor <= 10L && this.ultimateFacingTarget() != null)
			this.ultimateLastFacingMovementTick = this.ultimateLastMovementTick;
		if (this.ultimateLastFacingMovementTick == this.ultimateLastMovementTick)
			return stoppedFor <= 10L;
		return stoppedFor <= 3L;
	}

	/**
	 * Only horizontal motion counts unless climbing is true. The threshold on squared distance
	 * equals 0.001 blocks per tick, and non-finite deltas never count.
	 */
	private static boolean ultimateActualMotion(boolean reported, double dx, double dy, double dz, boolean climbing) {
		return Double.isFinite(dx) && Double.isFinite(dy) && Double.isFinite(dz)
				&& dx * dx + dz * dz + (climbing ? dy * dy : 0.0D) > 0.000001D;
	}

	public CrabConstrictorEntity(EntityType<CrabConstrictorEntity> type, Level world) {
		super(type, world);
		// The entity drops 300 experience and is marked persistent, so it never despawns by the
		// usual rules.
		xpReward = 300;
		setNoAi(false);
		setPersistenceRequired();
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
// Every accessor needs a default here before it is used, ULTIMATE_FACING_TARGET included even
// though it is declared further down. Its -1 means no facing target.
builder.define(SHOOT, false);
		builder.define(ULTIMATE_FACING_TARGET, -1);
		builder.define(ANIMATION, "undefined");
		builder.define(TEXTURE, "crabconstrictor");
		builder.define(DATA_grabbingtime, 0);
		builder.define(DATA_grabwait, 0);
	}

	public void setTexture(String texture) {
		// Setting the value syncs it to clients and it is saved under Texture.
		this.entityData.set(TEXTURE, texture);
	}

	public String getTexture() {
		return this.entityData.get(TEXTURE);
	}



	@Override
	protected void registerGoals() {
		super.registerGoals();
		// Priority 1 chase-and-melee goal. Lower numbers win when goals compete for the same
		// control flags.
		this.goalSelector.addGoal(1, new SpacedMeleeAttackGoal(this, 1.2, true, 13.0));
		// Fallback melee at speed 0.5 that does not keep following a target it cannot see. Its
		// reach check is replaced by a squared-distance test plus line of sight.
		this.goalSelector.addGoal(2, new MeleeAttackGoal(this, 0.5, false) {
			@Override
			protected boolean canPerformAttack(LivingEntity entity) {
				// Squared reach, equal to 13 blocks.
				return this.isTimeToAttack() && this.mob.distanceToSqr(entity) < (13 * 13) && this.mob.getSensing().hasLineOfSight(entity);
			}

			@Override
			public boolean canUse() {
				double x = CrabConstrictorEntity.this.getX();
				double y = CrabConstrictorEntity.this.getY();
				double z = CrabConstrictorEntity.this.getZ();
				Entity entity = CrabConstrictorEntity.this;
				Level world = CrabConstrictorEntity.this.level();
				// This goal, and each goal below that repeats the check, starts and continues only
				// while ConstrictingUpwardsProcedure allows it.
				return super.canUse() && ConstrictingUpwardsProcedure.execute(entity);
			}

			@Override
			public boolean canContinueToUse() {
				double x = CrabConstrictorEntity.this.getX();
				double y = CrabConstrictorEntity.this.getY();
				double z = CrabConstrictorEntity.this.getZ();
				Entity entity = CrabConstrictorEntity.this;
				Level world = CrabConstrictorEntity.this.level();
				return super.canContinueToUse() && ConstrictingUpwardsProcedure.execute(entity);
			}
		});
		// Picks the nearest player as target. The two false arguments drop the requirements that
		// the player be visible and reachable.
		this.targetSelector.addGoal(3, new NearestAttackableTargetGoal(this, Player.class, false, false));
		// Retaliates against whoever hurt it. setAlertOthers with no excluded classes also alerts
		// nearby mobs of the same type.
		this.targetSelector.addGoal(4, new HurtByTargetGoal(this) {
			@Override
			public boolean canUse() {
				double x = CrabConstrictorEntity.this.getX();
				double y = CrabConstrictorEntity.this.getY();
				double z = CrabConstrictorEntity.this.getZ();
				Entity entity = CrabConstrictorEntity.this;
				Level world = CrabConstrictorEntity.this.level();
				return super.canUse() && ConstrictingUpwardsProcedure.execute(entity);
			}

			@Override
			public boolean canContinueToUse() {
				double x = CrabConstrictorEntity.this.getX();
				double y = CrabConstrictorEntity.this.getY();
				double z = CrabConstrictorEntity.this.getZ();
				Entity entity = CrabConstrictorEntity.this;
				Level world = CrabConstrictorEntity.this.level();
				return super.canContinueToUse() && ConstrictingUpwardsProcedure.execute(entity);
			}
		}.setAlertOthers(new Class[] {}));
		// Turns to look at players within 60 blocks.
		this.goalSelector.addGoal(5, new LookAtPlayerGoal(this, Player.class, (float) 60));
		// Random swimming at speed 2, using an interval of 40 between tries.
		this.goalSelector.addGoal(6, new RandomSwimmingGoal(this, 2, 40) {
			@Override
			public boolean canUse() {
				double x = CrabConstrictorEntity.this.getX();
				double y = CrabConstrictorEntity.this.getY();
				double z = CrabConstrictorEntity.this.getZ();
				Entity entity = CrabConstrictorEntity.this;
				Level world = CrabConstrictorEntity.this.level();
				return super.canUse() && ConstrictingUpwardsProcedure.execute(entity);
			}

			@Override
			public boolean canContinueToUse() {
				double x = CrabConstrictorEntity.this.getX();
				double y = CrabConstrictorEntity.this.getY();
				double z = CrabConstrictorEntity.this.getZ();
				Entity entity = CrabConstrictorEntity.this;
				Level world = CrabConstrictorEntity.this.level();
				return super.canContinueToUse() && ConstrictingUpwardsProcedure.execute(entity);
			}
		});
		// Slow random wandering at speed 0.3.
		this.goalSelector.addGoal(7, new RandomStrollGoal(this, 0.3) {
			@Override
			public boolean canUse() {
				double x = CrabConstrictorEntity.this.getX();
				double y = CrabConstrictorEntity.this.getY();
				double z = CrabConstrictorEntity.this.getZ();
				Entity entity = CrabConstrictorEntity.this;
				Level world = CrabConstrictorEntity.this.level();
				return super.canUse() && ConstrictingUpwardsProcedure.execute(entity);
			}

			@Override
			public boolean canContinueToUse() {
				double x = CrabConstrictorEntity.this.getX();
				double y = CrabConstrictorEntity.this.getY();
				double z = CrabConstrictorEntity.this.getZ();
				Entity entity = CrabConstrictorEntity.this;
				Level world = CrabConstrictorEntity.this.level();
				return super.canContinueToUse() && ConstrictingUpwardsProcedure.execute(entity);
			}
		});
		// Lowest priority: heads for nearby water.
		this.goalSelector.addGoal(8, new TryFindWaterGoal(this));
	}


	@Override
	public boolean removeWhenFarAway(double distanceToClosestPlayer) {
		// Distance never causes a despawn, which matches setPersistenceRequired in the
		// constructor.
		return false;
	}

	@Override
	public SoundEvent getHurtSound(DamageSource ds) {
		// The same registered sound serves both the hurt and the death sound.
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("lanvirel:creepy_arthropod_large"));
	}

	@Override
	public SoundEvent getDeathSound() {
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("lanvirel:creepy_arthropod_large"));
	}

	@Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
		// Each listed type is refused here, before ultimateDamageHit runs, so these hits never
		// start or change a cooldown window.
		if (source.is(DamageTypes.IN_FIRE))
			return false;
		// Poison is refused when a thrown potion or lingering cloud delivers it directly, and also
		// when it arrives through the NeoForge poison damage type.
		if (source.getDirectEntity() instanceof AbstractThrownPotion || source.getDirectEntity() instanceof AreaEffectCloud || source.typeHolder().is(NeoForgeMod.POISON_DAMAGE))
			return false;
		if (source.is(DamageTypes.FALL))
			return false;
		if (source.is(DamageTypes.CACTUS))
			return false;
		if (source.is(DamageTypes.DROWN))
			return false;
		if (source.is(DamageTypes.EXPLOSION) || source.is(DamageTypes.PLAYER_EXPLOSION))
			return false;
		if (source.is(DamageTypes.WITHER))
			return false;
		if (source.is(DamageTypes.WITHER_SKULL))
			return false;
		// All other damage goes through the windowed cooldown logic.
		return ultimateDamageHit(level, source, amount);
	}

	@Override
	public void die(DamageSource source) {
		// The procedure runs after vanilla death handling, at the position where the entity died.
		super.die(source);
		CrabConstrictorEntityDiesProcedure.execute(this.level(), this.getX(), this.getY(), this.getZ());
	}

	@Override
	public void addAdditionalSaveData(ValueOutput compound) {
		super.addAdditionalSaveData(compound);
		// Every value comes from synced data. The saved animation is therefore ANIMATION, not
		// animationprocedure, which can already be "empty" on this side.
		compound.putString("Texture", getTexture());
		compound.putInt("Datagrabbingtime", (this.entityData.get(DATA_grabbingtime)));
		compound.putInt("Datagrabwait", (this.entityData.get(DATA_grabwait)));compound.putString("AnimationProcedure", (this.entityData.get(ANIMATION)));
	}

	@Override
	public void readAdditionalSaveData(ValueInput compound) {
		// Keys must match those written in addAdditionalSaveData. A missing key leaves the default from defineSynchedData
		// in place.
		super.readAdditionalSaveData(compound);
		// Only ANIMATION is restored. animationprocedure keeps its current value, so loading alone
		// does not start a procedure clip.
		setTexture(compound.getStringOr("Texture", this.getTexture()));
		this.entityData.set(ANIMATION, compound.getStringOr("AnimationProcedure", this.entityData.get(ANIMATION)));
		this.entityData.set(DATA_grabbingtime, compound.getIntOr("Datagrabbingtime", this.entityData.get(DATA_grabbingtime)));this.entityData.set(DATA_grabwait, compound.getIntOr("Datagrabwait", this.entityData.get(DATA_grabwait)));
	}

	@Override
	public void baseTick() {
		// Runs before the base tick, so the rest of this tick already sees the cleared target.
		if (!this.level().isClientSide())
			clearInvalidAttackTarget();
		super.baseTick();
		// Client only: picks up any new synced animation request after the base tick.
		CrabConstrictorOnEntityTickUpdateProcedure.execute(this.level(), this.getX(), this.getY(), this.getZ(), this);
		// The size is recomputed every tick, so getDefaultDimensions takes effect without waiting
		// for a pose change.
		this.refreshDimensions();
	}

	/**
	 * The eye height of 1.9 is applied after scaling, so the 1.99 factor does not change it.
	 */
	@Override
	public EntityDimensions getDefaultDimensions(Pose pose) {
		// Scales the base size by 1.99.
		return super.getDefaultDimensions(pose).scale(1.99f).withEyeHeight(1.9f);
	}

/**
 * Facing is applied after the vanilla AI step, so it overrides whatever rotation goals and
 * movement set this tick.
 */
@Override public void aiStep() { super.aiStep(); ultimateUpdateTargetFacing(); }
/**
 * Spawn placement hook that registers nothing.
 */
@SuppressWarnings("unused") public static void init(RegisterSpawnPlacementsEvent event) {
}

	/**
	 * Base stats: 500 health, 20 armor, 16 attack damage and full knockback resistance. The
	 * 150-block follow range limits how far the target goals search.
	 */
	public static AttributeSupplier.Builder createAttributes() {
		AttributeSupplier.Builder builder = Mob.createMobAttributes();
		builder = builder.add(Attributes.MOVEMENT_SPEED, 0.5);
		builder = builder.add(Attributes.MAX_HEALTH, 500);
		builder = builder.add(Attributes.ARMOR, 20);
		builder = builder.add(Attributes.ATTACK_DAMAGE, 16);
		builder = builder.add(Attributes.FOLLOW_RANGE, 150);
		builder = builder.add(Attributes.KNOCKBACK_RESISTANCE, 1);
		builder = builder.add(Attributes.ATTACK_KNOCKBACK, 0.2);
		builder = builder.add(Attributes.STEP_HEIGHT, 0.6);
		return builder;
	}
/**
 * Name of the controller that set the current animation. setAnimation clears it and
 * setControllerAnimation sets it again afterwards.
 */
private String procedureControllerRequester = "";
/**
 * Null, blank and "undefined" all become "empty". For example, a request for "x" at tick 50, when
 * "x" was last requested at tick 49, only moves the request tick to 50. attackAnimationPlaying
 * marks an attack clip in progress for attackingPredicate.
 */
private int lastAnimationRequestTick = Integer.MIN_VALUE;private boolean attackAnimationPlaying;public void setAnimation(String animation) { this.procedureControllerRequester = "";if (animation == null || animation.isBlank() || animation.equals("undefined")) animation = "empty";
// Repeating the current animation within one tick of the last request only updates the request
// tick, so the clip is not restarted.
if (animation.equals(this.animationprocedure) && this.lastAnimationRequestTick != Integer.MIN_VALUE && this.tickCount - this.lastAnimationRequestTick <= 1) { this.lastAnimationRequestTick = this.tickCount; return; }this.lastAnimationRequestTick = this.tickCount;
// Clearing prevAnim makes procedurePredicate treat the request as new, even if the same name
// played before, so the clip restarts from its first frame.
this.animationprocedure = animation;this.prevAnim = "empty";
// Syncs the name to clients, and it is what gets saved.
this.entityData.set(ANIMATION, animation);
};public void applySyncedControllerAnimations() {};
/**
 * An "empty" from a controller other than the current owner is ignored, so it cannot cancel
 * another controller's clip. The owner is set after setAnimation because that call clears it.
 */
public void setControllerAnimation(String controller, String animation) {if (animation == null || animation.isBlank()) animation = "empty";String slot = controller == null ? "" : controller;if ("empty".equals(animation) && !slot.isBlank() && !slot.equals(this.procedureControllerRequester)) return;setAnimation(animation);this.procedureControllerRequester = slot;
};
private static boolean animationFinished(AnimationController<?> controller) { return controller.hasAnimationFinished(); }
/**
 * Stops the controller and forces its next animation to start fresh. This is used whenever a clip
 * is replaced or ends.
 */
private static void resetController(AnimationController<?> controller) { controller.stop(); controller.forceAnimationReset(); }
/**
 * LOOP repeats the clip, HOLD stops on its last frame and DEFAULT uses thenPlay. Any other mode
 * string, such as PLAY_ONCE, plays the clip once.
 */
private void playAnimation(AnimationController<?> controller, String clip, String mode) { RawAnimation animation; switch (mode) { case "LOOP": animation = RawAnimation.begin().thenLoop(clip); break; case "HOLD": animation = RawAnimation.begin().thenPlayAndHold(clip); break; case "DEFAULT": animation = RawAnimation.begin().thenPlay(clip); break; default: animation = RawAnimation.begin().then(clip, LoopType.PLAY_ONCE); } controller.setAnimation(animation); }

	/**
	 * Checks run in order: procedure animation, death, the two grab loops, scurrying while moving,
	 * and idle otherwise.
	 */
	private PlayState movementPredicate(AnimationTest<CrabConstrictorEntity> event) {
		// While a procedure animation is set, the movement controller stops and yields to it.
		if (!animationprocedure.equals("empty") ) {
			return PlayState.STOP;
		}
		if(this.isDeadOrDying()){
			// The death clip plays once, and tickDeath keeps the body in place for 90 ticks.
			playAnimation(event.controller(), "animation.crabconstrictor.death", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		// The sneaking and sprinting flags select the two grab loops, ahead of plain movement.
		if (this.isShiftKeyDown()) {
			playAnimation(event.controller(), "animation.crabconstrictor.grabbing", "LOOP");
			return PlayState.CONTINUE;
		}
		if (this.isSprinting()) {
			playAnimation(event.controller(), "animation.crabconstrictor.grabbingup", "LOOP");
			return PlayState.CONTINUE;
		}
		// event.isMoving is passed in, but ultimateAnimationMoving decides from the position
		// change and the grace periods alone.
		if (ultimateAnimationMoving(event.isMoving())){
			playAnimation(event.controller(), "animation.crabconstrictor.scurrying", "LOOP");
			return PlayState.CONTINUE;
		}
		playAnimation(event.controller(), "animation.crabconstrictor.idle", "LOOP");
		return PlayState.CONTINUE;
	}

	private PlayState attackingPredicate(AnimationTest<CrabConstrictorEntity> event) {
		if (this.getAttackAnim(event.renderState().getPartialTick()) > 0 && !this.swinging) {
			// A swing starts when the attack animation progress first rises above 0 on this side,
			// and game time marks its start.
			this.swinging = true;
			this.lastSwing = this.level().getGameTime();
		}
		// A swing stays latched for 7 game-time ticks after it began.
		if (this.swinging && this.lastSwing + 7L <= this.level().getGameTime())
			this.swinging = false;
		// An attack clip that has started runs to its end before a new swing can restart it.
		if (this.attackAnimationPlaying && !animationFinished(event.controller())) return PlayState.CONTINUE; if (this.attackAnimationPlaying) { this.attackAnimationPlaying = false; resetController(event.controller()); } if (this.swinging) { this.attackAnimationPlaying = true; resetController(event.controller());
		 // Starting the clip sets attackAnimationPlaying, so the early return above keeps it
		 // running until the controller reports it finished. The next call then resets the
		 // controller before any new swing can play.
		 playAnimation(event.controller(), "animation.crabconstrictor.attack", "PLAY_ONCE");
		return PlayState.CONTINUE;
		}
		// With no latched swing and no clip running, the attacking controller stops.
		return PlayState.STOP;
	}

	/**
	 * Last clip that procedurePredicate started. When it differs from animationprocedure, a new
	 * request has arrived.
	 */
	private String prevAnim = "empty";
	private PlayState procedurePredicate(AnimationTest<CrabConstrictorEntity> event) {
		String current = this.animationprocedure, request = current;
		// An empty request also clears prevAnim, so the same clip can start again later.
		if (request.equals("empty")) { this.prevAnim = "empty"; resetController(event.controller()); return PlayState.STOP; }
		// A new name resets the controller and plays the clip with mode DEFAULT.
		if (!request.equals(this.prevAnim)) { resetController(event.controller()); playAnimation(event.controller(), request, "DEFAULT"); this.prevAnim = request; return PlayState.CONTINUE; }
		// When the one-shot clip finishes, animationprocedure goes back to "empty" on this side,
		// which hands control back to the movement controller.
		if (animationFinished(event.controller())) { this.animationprocedure = "empty"; this.prevAnim = "empty"; resetController(event.controller()); return PlayState.STOP; }
		return PlayState.CONTINUE;
	}

	@Override
	protected void tickDeath() {
		// The vanilla death countdown is replaced, so the body stays for 90 ticks after death
		// before it is removed.
		this.deathTime++;
		// Removal happens only when the counter equals 90, so it fires once as the counter passes
		// that value.
		if (this.deathTime == 90) {
			this.remove(Entity.RemovalReason.KILLED);
		}
	}
	/**
	 * Returns the synced value. It can differ from animationprocedure on this side, for example
	 * after a clip has finished locally.
	 */
	public String getSyncedAnimation() { return this.entityData.get(ANIMATION); }

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		// A preview entity registers only the preview controller, and a static preview registers
		// none.
		if (geckoPreviewActive()) {
			if (!geckoPreviewStatic()) {
				data.add(new TransitionAnimationController<>("preview", 0,
						event -> event.setAndContinue(geckoPreviewOneShot
								? RawAnimation.begin().thenPlayAndHold(geckoPreviewAnimation)
								: RawAnimation.begin().thenLoop(geckoPreviewAnimation))));
			}
			return;
		}
		// All three controllers are present together. Movement and procedure hand off through
		// animationprocedure, while the attacking controller plays alongside them.
		data.add(new TransitionAnimationController<>("movement", 10, this::movementPredicate)
				.setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new TransitionAnimationController<>("attacking", 10, this::attackingPredicate)
				.setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new TransitionAnimationController<>("procedure", 10, this::procedurePredicate)
				.setParticleKeyframeHandler(this::spawnKeyframeParticle));
	}

/**
 * Only simple particle types are spawned, at half the entity's height. An unknown effect is logged
 * once per effect string, shared across all instances.
 */
private static final java.util.Set<String> UNKNOWN_PARTICLE_EFFECTS = java.util.concurrent.ConcurrentHashMap.newKeySet();private void spawnKeyframeParticle(KeyFrameEvent<CrabConstrictorEntity, ParticleKeyframeData> event) { String effect = event.keyframeData().getEffect(); net.minecraft.resources.Identifier id = net.minecraft.resources.Identifier.tryParse(effect); if (id != null && net.minecraft.core.registries.BuiltInRegistries.PARTICLE_TYPE.getValue(id) instanceof net.minecraft.core.particles.SimpleParticleType particle) { this.level().addParticle(particle, this.getX(), this.getY() + this.getBbHeight() * 0.5D, this.getZ(), 0D, 0D, 0D); } else if (UNKNOWN_PARTICLE_EFFECTS.add(effect)) { net.lanvirel.LanvirelMod.LOGGER.warn("Particle keyframe effect \"{}\" in CrabConstrictor animations is not a registered particle id, so nothing is spawned", effect); } }
	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}
	/**
	 * Synced entity id of the target being faced, or -1 for none. Only ultimateUpdateTargetFacing
	 * writes it, and only on the server.
	 */
	private static final EntityDataAccessor<Integer> ULTIMATE_FACING_TARGET = SynchedEntityData.defineId(CrabConstrictorEntity.class, EntityDataSerializers.INT);

/**
 * On the server, publishes the facing target and snaps the yaw, body and head rotation toward it.
 */
private void ultimateUpdateTargetFacing() {
if (this.level().isClientSide()) return;
LivingEntity target = this.getTarget();
// The cast reads LivingEntity's swinging field, not this class's private latch of the same name.
// So facing pauses while the vanilla arm swing is active.
boolean allowed = target != null && target.isAlive() && this.isAlive()
&& !this.isSleeping() && !this.isPassenger() && !((LivingEntity) this).swinging;
// -1 means no facing target, and ultimateFacingTarget then returns null.
int id = allowed ? target.getId() : -1;
// Written only on change, so the synced value is not marked dirty every tick.
if (this.entityData.get(ULTIMATE_FACING_TARGET) != id) this.entityData.set(ULTIMATE_FACING_TARGET, id);
if (allowed) {
double dx = target.getX() - this.getX();
double dz = target.getZ() - this.getZ();
// A target almost directly above or below gives no usable direction, so the rotation is left as it
// is.
if (dx * dx + dz * dz > 1.0E-10D) {
// Yaw in degrees from atan2(-dx, dz). For example, a target straight along +x gives -90.
float yaw = (float)(Math.toDegrees(Math.atan2(-dx, dz)));
this.setYRot(yaw);
this.yBodyRot = yaw;
this.yHeadRot = yaw;
}}}
/**
 * Repeats the server's conditions locally, so facing stops as soon as this side sees death, sleep,
 * riding or an arm swing.
 */
public LivingEntity ultimateFacingTarget() {
if (!this.isAlive() || this.isSleeping() || this.isPassenger() || ((LivingEntity) this).swinging)
return null;
// Resolves the synced id, so this works on both sides. An id with no living entity behind it gives
// null.
Entity target = this.level().getEntity(this.entityData.get(ULTIMATE_FACING_TARGET));
return target instanceof LivingEntity living && living.isAlive() ? living : null;
}
/**
 * State of the smoothed render yaw: the tick of the last step, and the yaw at that step's start
 * and end.
 */
private long ultimateVisualYawTick = Long.MIN_VALUE;
private float ultimateVisualYawPrevious;
private float ultimateVisualYawCurrent;

// Turns the rendered yaw toward the facing target at a limited rate per tick, interpolated by the partial tick
public float ultimateSampleVisualYaw(float partial, float baseline) {
// Clears the stored tick so the next active sample restarts from the baseline.
if (!this.isAlive() || this.isSleeping() || this.isPassenger()) {
this.ultimateVisualYawTick = Long.MIN_VALUE;
return baseline;
}
// A non-finite baseline becomes 0, so the wrapping below always gets a real number.
if (!Float.isFinite(baseline)) baseline = 0.0F;
long now = this.tickCount;
long elapsed = now - this.ultimateVisualYawTick;
// 90 degrees per second is 4.5 degrees per game tick. For example, turning from 0 toward a desired
// 30, the yaw reaches 4.5 after one tick, and at partial 0.5 the returned value is 2.25.
float rate = 90.0F;
if (!Float.isFinite(rate) || rate <= 0.0F) rate = 180.0F;
// The first sample, or a tick counter that went backwards, starts from the baseline. A gap of
// several ticks still turns only one tick's worth.
if (this.ultimateVisualYawTick == Long.MIN_VALUE || elapsed < 0L) {
this.ultimateVisualYawPrevious = Mth.wrapDegrees(baseline);
elapsed = 1L;
} else if (elapsed > 0L) {
this.ultimateVisualYawPrevious = this.ultimateVisualYawCurrent;
elapsed = 1L;
}
// The target yaw is computed once per tick; further calls within the same tick only interpolate.
if (this.ultimateVisualYawTick != now) {
// Without a facing target, the desired yaw is the body yaw, so the rendered yaw drifts back to it.
float desired = this.yBodyRot;
LivingEntity target = this.ultimateFacingTarget();
boolean facing = false;
if (target != null) {
double dx = target.getX() - this.getX();
double dz = target.getZ() - this.getZ();
if (dx * dx + dz * dz > 1.0E-10D) {
desired = (float)(Math.toDegrees(Math.atan2(-dx, dz)));
facing = true;
}
}
if (!Float.isFinite(desired)) desired = baseline;
// elapsed is always 1 at this point, so the limit is 4.5 degrees per tick.
float limit = rate / 20.0F * elapsed;
// The difference is wrapped before clamping, so the turn takes the short way across the seam. For
// example, going from 170 toward -170 gives a difference of 20, which is clamped to 4.5, giving
// 174.5.
this.ultimateVisualYawCurrent = Mth.wrapDegrees(
this.ultimateVisualYawPrevious + Mth.clamp(
Mth.wrapDegrees(desired - this.ultimateVisualYawPrevious), -limit, limit));
this.ultimateVisualYawTick = now;
}
if (!Float.isFinite(partial)) partial = 0.0F;
// Interpolates along the shorter arc between the yaw at the start and at the end of the current
// step.
return Mth.wrapDegrees(this.ultimateVisualYawPrevious
+ Mth.wrapDegrees(this.ultimateVisualYawCurrent - this.ultimateVisualYawPrevious)
* Mth.clamp(partial, 0.0F, 1.0F));
}
@Override
public void makeStuckInBlock(BlockState state, Vec3 multiplier) {
// Web blocks never apply their multiplier to this entity.
if (state.getBlock() instanceof WebBlock) return;
super.makeStuckInBlock(state, multiplier);
}
/**
 * Asks GlobalDamageImmunityProcedure how many ticks of immunity a hit of the given size earns.
 */
private int ultimateDamageTicks(double damageamount, DamageSource source) {
Entity sourceentity = source == null ? null : source.getEntity();
Entity entity = this;
Level world = this.level();
double x = this.getX();
double y = this.getY();
double z = this.getZ();
double duration = GlobalDamageImmunityProcedure.execute(entity, sourceentity, damageamount);
// Rounded and clamped to 0..12000 ticks. For example, 7.6 gives 8 and -3 gives 0, while NaN or
// infinity falls back to 10.
return Double.isFinite(duration) ? (int) Math.max(0L, Math.min(12000L, Math.round(duration))) : 10;
}
/**
 * For one kind of damage, holds the game time when its immunity ends and the lastHurt value it
 * left behind.
 */
private static final class DamageImmunityWindow {
long expiresAt;
float lastHit;
}
private final DamageImmunityWindow sourcedDamageWindow = new DamageImmunityWindow();
private final DamageImmunityWindow unsourcedDamageWindow = new DamageImmunityWindow();
/**
 * Window whose values are loaded into invulnerableTime and lastHurt. It is non-null only while a
 * hit is being processed.
 */
private DamageImmunityWindow currentDamageWindow;
/**
 * Dead target that clearInvalidAttackTarget is counting down, and the number of ticks it has been
 * seen dead.
 */
private LivingEntity lastDeadAttackTarget;
private int deadAttackTargetTicks;
// Damage with and without a causing entity uses separate invulnerability windows
private boolean ultimateDamageHit(ServerLevel level, DamageSource source, float amount) {
// Hits with no causing entity use one window, and hits with a causing entity use the other.
DamageImmunityWindow window = source.getEntity() == null ? this.unsourcedDamageWindow : this.sourcedDamageWindow;
// Outside a nested call, currentDamageWindow is null, so every top-level hit reloads
// invulnerableTime from its window's expiry. The other kind's cooldown therefore lives only in its
// own expiresAt.
DamageImmunityWindow previousWindow = this.currentDamageWindow;
int previousTimer = this.invulnerableTime;
float previousHit = this.lastHurt;
long now = this.level().getGameTime();
// Entering a different window loads its remaining time shifted by 10, the level this code treats
// as ready for a fresh hit. For example, 25 ticks left gives a timer of 35, and an expired window
// gives 0. Remaining time is capped at 12000 ticks.
if (window != previousWindow) {
long remaining = Math.min(12000L, window.expiresAt - now);
this.invulnerableTime = remaining > 0L ? (int) remaining + 10 : 0;
// lastHurt is restored as well, so a stronger hit during the window is measured against that
// window's last hit.
this.lastHurt = window.lastHit;
}
this.currentDamageWindow = window;
try {
int before = this.invulnerableTime;
float healthBefore = this.getHealth();
// A hit counts as fresh when the timer is at most 10, or when the source carries the BYPASSES_COOLDOWN
// tag.
boolean fresh = before <= 10 || source.is(DamageTypeTags.BYPASSES_COOLDOWN);
// Vanilla handling applies the damage and may set invulnerableTime itself. The block below
// replaces that value on a fresh hit.
boolean accepted = super.hurtServer(level, source, amount);
// Only a fresh hit that raised the timer, and either landed or changed the timer, sets a new
// duration. The duration comes from the procedure, applied to the health actually lost, and a
// duration of 0 leaves no invulnerability. For example, a duration of 20 sets the timer to 30, and
// the window expires 20 ticks from now.
if (fresh && this.invulnerableTime > 10 && (accepted || this.invulnerableTime != before)) {
// This is the health lost in this call, never negative. A hit taken entirely by absorption counts
// as 0.
double damageamount = Math.max(0.0D, (double)healthBefore - this.getHealth());
int duration = ultimateDamageTicks(damageamount, source);
this.invulnerableTime = duration == 0 ? 0 : duration + 10;
window.expiresAt = now + duration;
}
// lastHurt is stored even for refused hits, so the window always keeps the latest value.
window.lastHit = this.lastHurt;
return accepted;
} finally {
// The restore below applies only when a hit of the other kind arrives during this one. It puts
// back the outer hit's timer and lastHurt.
this.currentDamageWindow = previousWindow;
if (previousWindow != null && previousWindow != window) {
this.invulnerableTime = previousTimer;
this.lastHurt = previousHit;
}
}
}
/**
 * Overload with no damage source, so only the size checks apply.
 */
public float ultimateApplyDamageCap(float reduced) { return ultimateApplyDamageCap(reduced, null); }
// Limits damage beyond absorption to a fixed cap per hit
public float ultimateApplyDamageCap(float reduced, DamageSource source) {
// Very large amounts and the generic kill type pass through uncapped.
if (reduced >= 1.0E9F) return reduced;
if (source != null && source.is(DamageTypes.GENERIC_KILL)) return reduced;
Entity sourceentity = source == null ? null : source.getEntity();
if (!(reduced > 0.0F) || !Float.isFinite(reduced))
return reduced;
// Absorption is added on top of the cap of 60. For example, 100 damage with 10 absorption returns
// min(100, 60 + 10) = 70, while 8 damage with 10 absorption is returned unchanged.
double absorption = Math.max(0.0F, this.getAbsorptionAmount());
double damageamount = Math.max(0.0D, (double)reduced - absorption);
if (damageamount <= 0.0D)
return reduced;
Entity entity = this;
Level world = this.level();
double x = this.getX();
double y = this.getY();
double z = this.getZ();
double cap = 60;
if (!Double.isFinite(cap))
return reduced;
return (float)Math.min((double)reduced, Math.max(0.0D, cap) + absorption);
}
// Drops creative or spectator targets at once and dead targets after a few ticks
private void clearInvalidAttackTarget() {
LivingEntity target = this.getTarget();
// Creative and spectator players are dropped at once, and the dead-target count is reset.
if (target instanceof Player player && (player.isCreative() || player.isSpectator())) {
this.lastDeadAttackTarget = null;
this.deadAttackTargetTicks = 0;
this.setTarget(null);
return;
}
// A dead target is dropped after it has been seen dead for 3 server ticks. A different dead target
// restarts the count.
if (target != null && target.isDeadOrDying()) {
if (target != this.lastDeadAttackTarget) {
this.lastDeadAttackTarget = target;
this.deadAttackTargetTicks = 0;
}
// The count stops at 3, so a target that stays dead is cleared again on each later tick.
if (this.deadAttackTargetTicks < 3) this.deadAttackTargetTicks++;
if (this.deadAttackTargetTicks >= 3) this.setTarget(null);
return;
}
// A live target, or no target, resets the count, so the next dead target starts from zero.
this.lastDeadAttackTarget = null;
this.deadAttackTargetTicks = 0;
}
}
