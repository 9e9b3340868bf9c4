/*
 * A flying, never-despawning monster with GeckoLib animations, one multipart attack hitbox, damage
 * filtering with its own immunity windows, a per-hit damage cap and a smoothed visual yaw toward
 * its target. Incoming damage goes through hurtServer, which drops several damage types and passes
 * the rest to ultimateDamageHit; hits on the hitbox part reach the same path through
 * ultimateHurtBonus. Animation requests set animationprocedure through setAnimation or
 * setControllerAnimation; the procedure controller plays the request, and the movement controller
 * runs only while no request is pending. The server publishes the current target's id in synced
 * data each AI step, and client rendering reads it through ultimateFacingTarget and
 * ultimateSampleVisualYaw. A GUI preview mode replaces the three gameplay controllers with a
 * single preview controller or with none.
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
import net.lanvirel.procedures.BossDeathProcedure;
import net.lanvirel.procedures.GlobalDamageImmunityProcedure;
import net.lanvirel.procedures.TormentorVoidlasherSummonEntityDiesProcedure;
import net.lanvirel.procedures.TormentorVoidlasherSummonEntityIsHurtProcedure;
import net.lanvirel.procedures.TormentorVoidlasherSummonOnEntityTickUpdateProcedure;
import net.lanvirel.procedures.TormentorVoidlasherSummonOnInitialEntitySpawnProcedure;
import net.lanvirel.procedures.VoidlasherNaturalSpawnProcedure;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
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
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.throwableitemprojectile.AbstractThrownPotion;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.WebBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.entity.PartEntity;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

import org.joml.Vector3f;

/**
 * GeckoLib drives the model through registerControllers and getAnimatableInstanceCache, while the
 * other interfaces are served by the preview, damage-cap, hitbox and idle-animation methods below.
 */
public class TormentorVoidlasherSummonEntity extends Monster implements GeckoPreviewEntity, GeoEntity, DamageCapAccess
	, BonusHitboxDebugSource, AttackboxDimensions, IdleAnimationAccess {
	/**
	 * The idle clip reported here is the same looping flight clip that the movement controller
	 * uses as its fallback.
	 */
	@Override
	public String geckoIdleAnimationName() {
		return "animation.dvl.aggressivefly";
	}

	/**
	 * When true, the preview controller plays its clip once and holds the last frame instead of
	 * looping it.
	 */
	private boolean geckoPreviewOneShot;

	@Override
	public void geckoSetPreviewOneShot(boolean once) {
		this.geckoPreviewOneShot = once;
	}

	// GUI preview: when geckoPreviewAnimation is non-null the entity plays
	// that animation instead of its AI ("" means no animation = static pose),
	// using the same TransitionAnimationController as the in-game model.
	private String geckoPreviewAnimation = null;
	/**
	 * Only stored and returned here; 1.0 leaves the preview at its normal size.
	 */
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
		// A null argument still turns preview mode on, but as a static pose; only the field's
		// initial null means that preview is off.
		this.geckoPreviewAnimation = animation == null ? "" : animation;
	}

	@Override
	public boolean geckoPreviewActive() {
		// This is true once geckoPreviewConfigure has been called with any value.
		return this.geckoPreviewAnimation != null;
	}

	@Override
	public boolean geckoPreviewStatic() {
		return "".equals(this.geckoPreviewAnimation);
	}

	/**
	 * Each accessor must be given a default in defineSynchedData before it is read or written;
	 * current attack, attack timer, texture and animation are also written to save data.
	 */
	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.defineId(TormentorVoidlasherSummonEntity.class, EntityDataSerializers.BOOLEAN);
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.defineId(TormentorVoidlasherSummonEntity.class, EntityDataSerializers.STRING);
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.defineId(TormentorVoidlasherSummonEntity.class, EntityDataSerializers.STRING);
	public static final EntityDataAccessor<String> DATA_currentattack = SynchedEntityData.defineId(TormentorVoidlasherSummonEntity.class, EntityDataSerializers.STRING);
	public static final EntityDataAccessor<Integer> DATA_attacktimer = SynchedEntityData.defineId(TormentorVoidlasherSummonEntity.class, EntityDataSerializers.INT);
	/**
	 * Holds GeckoLib's per-instance animation state for the controllers registered below.
	 */
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	/**
	 * swinging and lastSwing, read together with getAttackAnim, open a 7-game-tick window in which
	 * the attack clip may start.
	 */
	private boolean swinging;
	private boolean lastloop;
	private long lastSwing;
	/**
	 * "empty" means that no procedure animation is pending; any other value is a clip name for the
	 * procedure controller.
	 */
	public String animationprocedure = "empty";
	/**
	 * Holds the controller name that made the current request; setAnimation clears it.
	 */
	private String procedureControllerRequester = "";
	/**
	 * Long.MIN_VALUE marks "never moved".
	 */
	private long ultimateLastMovementTick = Long.MIN_VALUE;
	private long ultimateLastFacingMovementTick = Long.MIN_VALUE;

	/*
	 * Only real horizontal displacement counts as movement; after stopping,
	 * the moving state lingers for a few ticks (longer while facing a target).
	 */
	private boolean ultimateAnimationMoving(boolean reported) {
		// tickCount counts this entity's own ticks, so these timestamps are independent of world
		// time.
		long tick = this.tickCount;
		// Motion is the displacement since the previous tick; climbing is false, so vertical
		// movement alone never counts.
		if (ultimateActualMotion(reported, this.getX() - this.xo,
				this.getY() - this.yo, this.getZ() - this.zo, false)) {
			this.ultimateLastMovementTick = tick;
			// Remember whether this movement happened while facing a target.
			if (this.ultimateFacingTarget() != null)
				this.ultimateLastFacingMovementTick = tick;
			return true;
		}
		// A tick count below the stored one, as after a reset, is treated as standing still.
		if (this.ultimateLastMovementTick == Long.MIN_VALUE || tick < this.ultimateLastMovementTick)
			return false;
		long stoppedFor = tick - this.ultimateLastMovementTick;
		// A target acquired shortly after stopping extends the linger.
		if (stoppedFor <= TormentorVoidlasherSummonEntity.ULTIMATE_IDLE_ANIMATION_TICKS
						&& this.ultimateFacingTarget() != null)
			this.ultimateLastFacingMovementTick = this.ultimateLastMovementTick;
		// Stopping at tick 100 with no target keeps the entity "moving" through tick 103; if a
		// target exists, or is acquired by tick 110, the state lasts through tick 110.
		if (this.ultimateLastFacingMovementTick == this.ultimateLastMovementTick)
			return stoppedFor <= TormentorVoidlasherSummonEntity.ULTIMATE_IDLE_ANIMATION_TICKS;
		return stoppedFor <= ULTIMATE_IMMEDIATE_IDLE_ANIMATION_TICKS;
	}

	/**
	 * Non-finite deltas count as no motion. The horizontal squared distance must exceed 1e-6,
	 * about 0.001 blocks per tick; dx = dz = 0.0005 gives 5e-7, which is still.
	 */
	private static boolean ultimateActualMotion(boolean reported, double dx, double dy, double dz, boolean climbing) {
		return Double.isFinite(dx) && Double.isFinite(dy)
						&& Double.isFinite(dz)
						&& dx * dx + dz * dz
										+ (climbing ? dy * dy : 0.0) > 1.0E-6;
	}

	public TormentorVoidlasherSummonEntity(EntityType<TormentorVoidlasherSummonEntity> type, Level world) {
		super(type, world);
		// Reserves one id for the entity and one for each part. With one hitbox the counter
		// advances by 2: the entity gets old + 1 and, through setId, the part gets old + 2.
		setId(ENTITY_COUNTER.getAndAdd(bonusAttackHitboxes.length + 1) + 1);
		// The part is placed and its old position is set to match, so the first rendered frame
		// does not interpolate from the world origin.
		updateBonusAttackHitboxPosition();
		for (BonusAttackHitbox part : bonusAttackHitboxes)
			part.setOldPosAndRot();
		// These are assigned here as well as declared, because field initializers run only after
		// the superclass constructor.
		ultimateVisualYawTick = Long.MIN_VALUE;
		sourcedDamageWindow = new DamageImmunityWindow();
		unsourcedDamageWindow = new DamageImmunityWindow();
		xpReward = 500;
		setNoAi(false);
		// Together with removeWhenFarAway returning false, this keeps the entity from despawning.
		setPersistenceRequired();
		// Maximum turn of 10 degrees per tick; true lets it hover in place without gravity.
		this.moveControl = new FlyingMoveControl(this, 10, true);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(SHOOT, false);
		// -1 means no facing target and resolves to null in ultimateFacingTarget.
		builder.define(ULTIMATE_FACING_TARGET, -1);
		builder.define(ANIMATION, "undefined");
		builder.define(TEXTURE, "tormentlasher");
		builder.define(DATA_currentattack, "none");
		builder.define(DATA_attacktimer, 0);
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
		// Only the retaliation goal is registered: it targets whatever hurt the entity and alerts
		// others of the same type.
		this.targetSelector.addGoal(1, new HurtByTargetGoal(this).setAlertOthers());
	}

	@Override
	public boolean removeWhenFarAway(double distanceToClosestPlayer) {
		return false;
	}

	@Override
	protected Vec3 getPassengerAttachmentPoint(Entity entity, EntityDimensions dimensions, float f) {
		// Passengers sit one block higher than the default attachment point.
		return super.getPassengerAttachmentPoint(entity, dimensions, f).add(0, 1, 0);
	}

	@Override
	public SoundEvent getAmbientSound() {
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("lanvirel:heartbeats"));
	}

	@Override
	public void playStepSound(BlockPos pos, BlockState blockIn) {
		this.playSound(BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("block.stone.break")), 0.15f, 1);
	}

	@Override
	public SoundEvent getHurtSound(DamageSource ds) {
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("entity.generic.hurt"));
	}

	@Override
	public SoundEvent getDeathSound() {
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("entity.wither.death"));
	}

	@Override
	public boolean causeFallDamage(double l, float d, DamageSource source) {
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
		TormentorVoidlasherSummonEntityIsHurtProcedure.execute(sourceentity);
		// Returning false for these types discards the hit completely; every other type reaches
		// ultimateDamageHit and the immunity windows.
		if (damagesource.is(DamageTypes.IN_FIRE))
			return false;
		if ((immediatesourceentity instanceof AbstractThrownPotion) || (immediatesourceentity instanceof AreaEffectCloud) || damagesource.typeHolder().is(NeoForgeMod.POISON_DAMAGE))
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
		if (damagesource.is(DamageTypes.DRAGON_BREATH))
			return false;
		if (damagesource.is(DamageTypes.WITHER) || damagesource.is(DamageTypes.WITHER_SKULL))
			return false;
		return ultimateDamageHit(level, damagesource, amount);
	}

	@Override
	public boolean ignoreExplosion(Explosion explosion) {
		// Explosions are already refused in hurtServer; this also ignores their block and
		// knockback effects on the entity.
		return true;
	}

	@Override
	public boolean fireImmune() {
		return true;
	}

	@Override
	public void die(DamageSource source) {
		// Vanilla death handling runs first, so the die procedure sees the entity already dying.
		super.die(source);
		TormentorVoidlasherSummonEntityDiesProcedure.execute(this.level(), this.getX(), this.getY(), this.getZ(), source.getEntity());
	}

	@Override
	public SpawnGroupData finalizeSpawn(ServerLevelAccessor world, DifficultyInstance difficulty, EntitySpawnReason reason, @Nullable SpawnGroupData livingdata) {
		// The spawn procedure runs after vanilla finalization, and vanilla's group data is
		// returned unchanged.
		SpawnGroupData retval = super.finalizeSpawn(world, difficulty, reason, livingdata);
		TormentorVoidlasherSummonOnInitialEntitySpawnProcedure.execute(world, this.getX(), this.getY(), this.getZ(), this);
		return retval;
	}

	@Override
	public void addAdditionalSaveData(ValueOutput valueOutput) {
		super.addAdditionalSaveData(valueOutput);
		// The synced animation name is saved under "AnimationProcedure".
		valueOutput.putString("Texture", this.getTexture());
		valueOutput.putString("Datacurrentattack", this.entityData.get(DATA_currentattack));
		valueOutput.putInt("Dataattacktimer", this.entityData.get(DATA_attacktimer));
		valueOutput.putString("AnimationProcedure", this.entityData.get(ANIMATION));
	}

	@Override
	public void readAdditionalSaveData(ValueInput valueInput) {
		super.readAdditionalSaveData(valueInput);
		this.setTexture(valueInput.getStringOr("Texture", "tormentlasher"));
		// Only the synced ANIMATION value is restored; the local animationprocedure field keeps
		// its "empty" default after loading.
		this.entityData.set(ANIMATION, valueInput.getStringOr("AnimationProcedure", "undefined"));
		// A missing key gives "" here, while a newly defined entity starts with "none".
		this.entityData.set(DATA_currentattack, valueInput.getStringOr("Datacurrentattack", ""));
		this.entityData.set(DATA_attacktimer, valueInput.getIntOr("Dataattacktimer", 0));
	}

	@Override
	public void baseTick() {
		// Targets that became invalid are dropped on the server before vanilla ticking and the
		// tick procedure use them.
		if (!level().isClientSide()) {
			clearInvalidAttackTarget();
		}
		super.baseTick();
		TormentorVoidlasherSummonOnEntityTickUpdateProcedure.execute(this.level(), this.getX(), this.getY(), this.getZ(), this);
		// Refreshing every tick lets any change in getDefaultDimensions take effect right away.
		this.refreshDimensions();
	}

	@Override
	public EntityDimensions getDefaultDimensions(Pose pose) {
		// A scale of 1 leaves the default size unchanged.
		return super.getDefaultDimensions(pose).scale(1f);
	}

	/**
	 * Together with causeFallDamage returning false, falls neither build up nor deal damage.
	 */
	@Override
	protected void checkFallDamage(double y, boolean onGroundIn, BlockState state, BlockPos pos) {
	}

	@Override
	public void setNoGravity(boolean ignored) {
		// The argument is ignored, so gravity can never be switched back on.
		super.setNoGravity(true);
	}

	@Override
	public void aiStep() {
		super.aiStep();
		// Called again after vanilla AI runs, then the current target's id is published for
		// clients.
		this.setNoGravity(true);
		ultimateUpdateTargetFacing();
	}

	public static void init(RegisterSpawnPlacementsEvent event) {
		// REPLACE overrides any earlier placement rule. Natural spawns use ground placement on the
		// no-leaves motion-blocking heightmap and are allowed only where the natural-spawn
		// procedure returns true.
		event.register(LanvirelModEntities.TORMENTOR_VOIDLASHER_SUMMON.get(), SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
				(entityType, world, reason, pos, random) -> (VoidlasherNaturalSpawnProcedure.execute(world, pos.getX(), pos.getY(), pos.getZ())), RegisterSpawnPlacementsEvent.Operation.REPLACE);
	}

	/**
	 * Base mob attributes plus this entity's health, armor, damage, range, knockback and both
	 * walking and flying speeds.
	 */
	public static AttributeSupplier.Builder createAttributes() {
		AttributeSupplier.Builder builder = Mob.createMobAttributes();
		builder = builder.add(Attributes.MOVEMENT_SPEED, 0.15);
		builder = builder.add(Attributes.MAX_HEALTH, 500);
		builder = builder.add(Attributes.ARMOR, 20);
		builder = builder.add(Attributes.ATTACK_DAMAGE, 100);
		builder = builder.add(Attributes.FOLLOW_RANGE, 130);
		builder = builder.add(Attributes.TEMPT_RANGE, 10);
		builder = builder.add(Attributes.STEP_HEIGHT, 0.6);
		builder = builder.add(Attributes.KNOCKBACK_RESISTANCE, 100);
		builder = builder.add(Attributes.ATTACK_KNOCKBACK, 0.1);
		builder = builder.add(Attributes.FLYING_SPEED, 0.15);
		return builder;
	}

	private PlayState movementPredicate(AnimationTest<TormentorVoidlasherSummonEntity> event) {
		// The movement controller stops whenever a procedure animation is pending, so the two
		// never play at once.
		if (!animationprocedure.equals("empty"))
			return PlayState.STOP;
		// The first matching branch wins. Because the airborne and fallback branches use the same
		// clip as the moving branch, flight and standing look the same.
		if (ultimateAnimationMoving(event.isMoving()) && !this.isShiftKeyDown() && this.onGround() && !this.isSprinting())
			return event.setAndContinue(RawAnimation.begin().thenLoop("animation.dvl.aggressivefly"));
		if (this.isDeadOrDying())
			return event.setAndContinue(RawAnimation.begin().thenPlay("animation.dvl.idle"));
		if (this.isInWater())
			return event.setAndContinue(RawAnimation.begin().thenLoop("animation.dvl.moving"));
		if (this.isShiftKeyDown())
			return event.setAndContinue(RawAnimation.begin().thenLoop("animation.dvl.power"));
		if (this.isSprinting())
			return event.setAndContinue(RawAnimation.begin().thenLoop("animation.dvl.idleaggro"));
		if (!this.onGround())
			return event.setAndContinue(RawAnimation.begin().thenLoop("animation.dvl.aggressivefly"));
		return event.setAndContinue(RawAnimation.begin().thenLoop("animation.dvl.aggressivefly"));
	}

	private PlayState attackingPredicate(AnimationTest<TormentorVoidlasherSummonEntity> event) {
		// A non-zero swing progress at this partial tick starts a swing; for example, a swing
		// begun at game time 1000 stays open until 1007.
		double d1 = this.getAttackAnim(event.renderState().getPartialTick());
		if (d1 > 0 && !this.swinging) {
			this.swinging = true;
			this.lastSwing = this.level().getGameTime();
		}
		if (this.swinging && this.lastSwing + 7 <= this.level().getGameTime())
			this.swinging = false;
		// The attack clip is started only when the controller is idle or its previous clip has
		// finished, so a clip in progress is not restarted.
		if (this.swinging && (event.controller().getCurrentAnimationPoint() == null || hasAnimationPlaybackFinished(event.controller()))) {
			TransitionAnimationController.play(event.controller(), RawAnimation.begin().then("animation.dvl.attack", LoopType.PLAY_ONCE));
			return PlayState.CONTINUE;
		}
		if (hasAnimationPlaybackFinished(event.controller())) {
			return PlayState.STOP;
		}
		return event.controller().getCurrentAnimationPoint() == null ? PlayState.STOP : PlayState.CONTINUE;
	}

	/**
	 * Last clip started by the procedure controller; comparing against it tells a new request
	 * apart from one already playing.
	 */
	String prevAnim = "empty";

	private PlayState procedurePredicate(AnimationTest<TormentorVoidlasherSummonEntity> event) {
		if (animationprocedure.equals("empty")) {
			prevAnim = "empty";
			return PlayState.STOP;
		}
		// A new name plays at once through the transition controller, even in the middle of an
		// earlier procedure clip.
		if (!animationprocedure.equals(prevAnim)) {
			TransitionAnimationController.play(event.controller(), RawAnimation.begin().thenPlay(animationprocedure));
			prevAnim = animationprocedure;
		} else if (hasPlayOnceAnimationFinished(event.controller())) {
			animationprocedure = "empty";
			prevAnim = "empty";
			return PlayState.STOP;
		}
		return PlayState.CONTINUE;
	}

	/**
	 * Also counts a finished current point with no bone still animating as finished, even when the
	 * controller itself does not report it.
	 */
	private static boolean hasAnimationPlaybackFinished(AnimationController<?> controller) {
		if (controller.hasAnimationFinished())
			return true;
		AnimationPoint currentAnimation = controller.getCurrentAnimationPoint();
		return currentAnimation != null && currentAnimation.hasFinished() && !controller.isAnimatingBones();
	}

	private static boolean hasPlayOnceAnimationFinished(AnimationController<?> controller) {
		if (!hasAnimationPlaybackFinished(controller))
			return false;
		AnimationPoint currentAnimation = controller.getCurrentAnimationPoint();
		if (currentAnimation == null)
			return true;
		// DEFAULT defers to the clip's own loop type; a null point counts as finished.
		LoopType loopType = currentAnimation.loopType() == LoopType.DEFAULT ? currentAnimation.animation().loopType() : currentAnimation.loopType();
		return loopType != LoopType.HOLD_ON_LAST_FRAME && loopType != LoopType.LOOP;
	}

	@Override
	protected void tickDeath() {
		// Replaces vanilla death handling: the body stays for 100 ticks, 5 seconds at 20 ticks per
		// second, before removal.
		++this.deathTime;
		if (this.deathTime == 100) {
			this.remove(Entity.RemovalReason.KILLED);
			// The boss-death procedure runs right after removal, at the position the entity had
			// when removed.
			BossDeathProcedure.execute(this.level(), this.getX(), this.getY(), this.getZ(), this);
		}
	}

	public String getSyncedAnimation() {
		return this.entityData.get(ANIMATION);
	}

	public void setAnimation(String name) {
		// Writes both the synced value and the local field read by the predicates; clearing the
		// requester lets any controller clear this request later.
		this.entityData.set(ANIMATION, name);
		this.animationprocedure = name;
		this.procedureControllerRequester = "";
	}

	public void applySyncedControllerAnimations() {
	}

	/**
	 * Example: "wings" requests a clip; a later "empty" from "tail" is ignored, while "empty" from
	 * "wings" clears it. A blank name bypasses this check.
	 */
	public void setControllerAnimation(String controller, String animation) {
		if (controller == null || controller.isBlank()) {
			setAnimation(animation);
			return;
		}
		switch (controller) {
			default -> {
				// Only the controller that requested the current animation
				// may clear it.
				if ("empty".equals(animation) && !controller.equals(this.procedureControllerRequester))
					return;
				setAnimation(animation);
				this.procedureControllerRequester = controller;
			}
		}
	}

	public String getControllerAnimation(String controller) {
		// Every controller name reads the same single animationprocedure value.
		return switch (controller == null ? "" : controller) {
			default -> this.animationprocedure;
		};
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		// Preview state is read when GeckoLib calls this method, so it must already be set by
		// then; a static preview registers no controller at all.
		if (this.geckoPreviewActive()) {
			if (!this.geckoPreviewStatic()) {
				data.add(new TransitionAnimationController<>("preview", 0, event -> {
					return event.setAndContinue(this.geckoPreviewOneShot
							? RawAnimation.begin().thenPlayAndHold(this.geckoPreviewAnimation)
							: RawAnimation.begin().thenLoop(this.geckoPreviewAnimation));
				}));
			}
			return;
		}
		// Gameplay controllers blend over 20 ticks, the preview controller over 0, and all three
		// share one particle handler.
		data.add(new TransitionAnimationController<>("movement", 20, this::movementPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new TransitionAnimationController<>("attacking", 20, this::attackingPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new TransitionAnimationController<>("procedure", 20, this::procedurePredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
	}

	/*
	 * Animation particle keyframes carry a particle id in their `effect` field
	 * (e.g. "minecraft:flame"). Registered simple particles spawn at the middle
	 * of the body; unregistered ids are skipped and logged once.
	 */
	private static final Set<String> UNKNOWN_PARTICLE_EFFECTS = ConcurrentHashMap.newKeySet();

	/**
	 * This runs on whichever side animates; particles spawn at half the body height with zero
	 * velocity.
	 */
	private void spawnKeyframeParticle(KeyFrameEvent<TormentorVoidlasherSummonEntity, ParticleKeyframeData> event) {
		String effect = event.keyframeData().getEffect();
		Identifier id = Identifier.tryParse(effect);
		// tryParse returns null for a malformed id; particle types that need options are not
		// SimpleParticleType and are skipped as well.
		if (id != null && BuiltInRegistries.PARTICLE_TYPE.getValue(id) instanceof SimpleParticleType particle) {
			this.level().addParticle(particle, this.getX(), this.getY() + this.getBbHeight() * 0.5, this.getZ(), 0, 0, 0);
		} else if (UNKNOWN_PARTICLE_EFFECTS.add(effect)) {
			LanvirelMod.LOGGER.warn("Particle keyframe effect \"{}\" in TormentorVoidlasherSummon animations is not a registered particle id, so nothing is spawned", effect);
		}
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}

	@Override
	public Entity geckoRendererBonusHitbox() {
		// The renderer's debug box is the only part.
		return this.bonusAttackHitboxes[0];
	}

	/**
	 * One 8 by 8 box with zero offsets, centered on the entity, at full damage. Its empty bone
	 * name makes boneActive true, so it can always be hit while the parent is alive.
	 */
	private final BonusAttackHitbox[] bonusAttackHitboxes = new BonusAttackHitbox[] {new BonusAttackHitbox(this, "", 8, 8, 0, 0, 0, 1.0F, "", "")};
	/**
	 * Set only while ultimateHurtBonus forwards part damage; it is restored in a finally block, so
	 * nested calls keep the outer value.
	 */
	private boolean ultimateForwardingBonusDamage;

	@Override
	public boolean isMultipartEntity() {
		// Together with getParts, this lets NeoForge include the hitbox in hit tests and give it
		// its own id.
		return true;
	}

	@Override
	public PartEntity<?>[] getParts() {
		return this.bonusAttackHitboxes;
	}

	@Override
	public void setId(int id) {
		super.setId(id);
		// Field initializers have not run yet when the superclass constructor calls this, so the
		// array can still be null.
		if (this.bonusAttackHitboxes == null)
			return;
		for (int i = 0; i < this.bonusAttackHitboxes.length; ++i)
			this.bonusAttackHitboxes[i].setId(id + i + 1);
	}

	@Override
	public void setPos(double x, double y, double z) {
		super.setPos(x, y, z);
		updateBonusAttackHitboxPosition();
	}

	private void updateBonusAttackHitboxPosition() {
		// The same null guard covers setPos calls made during superclass construction.
		if (this.bonusAttackHitboxes == null)
			return;
		// Offsets turn with body yaw. At yaw 0, x = X - right and z = Z + forward; up is never
		// rotated. With the zero offsets used here, the part sits exactly on the parent.
		double yaw = Math.toRadians(this.yBodyRot);
		double sin = Math.sin(yaw);
		double cos = Math.cos(yaw);
		for (BonusAttackHitbox part : this.bonusAttackHitboxes)
			part.setPos(this.getX() - cos * part.right - sin * part.forward, this.getY() + part.up,
					this.getZ() - sin * part.right + cos * part.forward);
	}

	@Override
	public void tick() {
		// Old positions are stored before moving, so the renderer interpolates the part over this
		// tick's motion.
		for (BonusAttackHitbox part : this.bonusAttackHitboxes)
			part.setOldPosAndRot();
		super.tick();
		// Repositioned after super.tick because movement and body rotation change there.
		updateBonusAttackHitboxPosition();
	}

	/**
	 * A hitbox part that forwards interaction, damage and push to its parent; it has no synced
	 * data and is never saved.
	 */
	private static final class BonusAttackHitbox extends PartEntity<TormentorVoidlasherSummonEntity>
			implements AttackboxDimensions.Part {
		private final EntityDimensions size;
		private final String name;
		private final double right;
		private final double up;
		private final double forward;
		private final float damageMultiplier;
		private final String bone;
		private final String controller;
		private boolean boneActive;
		private long ordinaryPoseStart;
		private int ordinaryBlendTicks;
		private Vector3f worldPose;

		@Override
		public LivingEntity attackboxParent() {
			return this.getParent();
		}

		private String ordinaryPoseClip = "";
		private Vector3f blendFrom;
		private Vector3f movementPose;
		private String sampledOverlay = "";
		private double sampledOverlayTime;
		private Vector3f pose;

		private BonusAttackHitbox(TormentorVoidlasherSummonEntity parent, String name, float width, float height, double right, double up, double forward, float damageMultiplier,
				String bone, String controller) {
			super(parent);
			this.name = name;
			this.bone = bone;
			this.controller = controller;
			// Only this flag is consulted by isPickable; an empty bone name means always active.
			this.boneActive = bone.isEmpty();
			this.size = EntityDimensions.fixed(width, height);
			this.right = right;
			this.up = up;
			this.forward = forward;
			this.damageMultiplier = damageMultiplier;
			this.refreshDimensions();
		}

		@Override
		public String attackboxName() {
			return this.name;
		}

		@Override
		public float attackboxDamageMultiplier() {
			return this.damageMultiplier;
		}

		@Override
		public EntityDimensions getDimensions(Pose pose) {
			// Guards against calls made before the constructor assigns size; refreshDimensions at
			// its end applies the fixed size.
			return this.size == null ? super.getDimensions(pose) : this.size;
		}

		@Override
		public boolean isPickable() {
			final boolean active = this.boneActive;
			return active && this.getParent().isAlive();
		}

		@Override
		public boolean isPushable() {
			return false;
		}

		@Override
		public boolean is(Entity other) {
			// Comparisons against the parent match the part as well.
			return this == other || this.getParent() == other;
		}

		@Override
		public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
			if (!this.isPickable())
				return InteractionResult.PASS;
			// The hit location is relative to the part, so the part's offset from the parent is
			// added to make it relative to the parent.
			return this.getParent().interact(player, hand, location.add(this.getX() - this.getParent().getX(), this.getY() - this.getParent().getY(), this.getZ() - this.getParent().getZ()));
		}

		@Override
		public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
			// Scaling by the multiplier happens before the parent's filters and immunity windows;
			// a hit of 10 at 1.0 arrives as 10.
			if (!this.isPickable() || !AttackboxDimensions.canReceiveAttack(this, source))
				return false;
			// try-with-resources closes the part-hit scope even if the parent's damage handling
			// throws.
			try (AttackboxDimensions.PartHit hit = AttackboxDimensions.PartHit.open(this)) {
					return this.getParent().ultimateHurtBonus(level, source, amount * this.damageMultiplier);
			}
		}

		@Override
		public boolean hurtClient(DamageSource source) {
			// On the client the part always reports the hit as accepted.
			return true;
		}

		@Override
		public void push(double x, double y, double z) {
			// Only the horizontal magnitude is kept. The vector is negated because knockback
			// pushes away from the given direction, so the parent moves along the push.
			double strength = Math.sqrt(x * x + z * z);
			if (strength > 0 && this.getParent().isAlive())
				this.getParent().knockback(strength, -x, -z);
		}

		@Override
		protected void defineSynchedData(SynchedEntityData.Builder builder) {
		}

		@Override
		protected void readAdditionalSaveData(ValueInput input) {
		}

		@Override
		protected void addAdditionalSaveData(ValueOutput output) {
		}

		@Override
		public boolean shouldBeSaved() {
			// Parts are rebuilt with their parent rather than loaded from save data.
			return false;
		}
	}

	public boolean ultimateHurtBonus(ServerLevel level, DamageSource source, float amount) {
		boolean previous = ultimateForwardingBonusDamage;
		ultimateForwardingBonusDamage = true;
		try {
			// Forwarded damage goes through the full hurtServer path, including the type filters
			// and immunity windows.
			boolean accepted = hurtServer(level, source, amount);
			// The hit landed on the part, so the attacker's last-hurt mob is set to the parent
			// explicitly.
			if (accepted && amount > 0 && source.getEntity() instanceof LivingEntity attacker && attacker != this)
				attacker.setLastHurtMob(this);
			return accepted;
		} finally {
			ultimateForwardingBonusDamage = previous;
		}
	}

	/**
	 * Holds the target's entity id, or -1 for none.
	 */
	private static final EntityDataAccessor<Integer> ULTIMATE_FACING_TARGET = SynchedEntityData.defineId(TormentorVoidlasherSummonEntity.class, EntityDataSerializers.INT);
	/**
	 * How long the moving state lingers after stopping: 10 ticks after moving while facing a
	 * target, otherwise 3.
	 */
	private static final int ULTIMATE_IDLE_ANIMATION_TICKS = 10;
	private static final int ULTIMATE_IMMEDIATE_IDLE_ANIMATION_TICKS = 3;
	/**
	 * Long.MIN_VALUE means the yaw has not been sampled yet and must restart from the baseline.
	 */
	private long ultimateVisualYawTick;
	private float ultimateVisualYawPrevious;
	private float ultimateVisualYawCurrent;
	private void ultimateUpdateTargetFacing() {
		if (this.level().isClientSide())
			return;
		LivingEntity target = this.getTarget();
		// A dead target, or an entity that is dead, asleep or riding, publishes -1.
		boolean allowed = target != null && target.isAlive() && this.isAlive() && !this.isSleeping()
				&& !this.isPassenger();
		int id = allowed ? target.getId() : -1;
		// The synced value is written only when the id changes.
		if (this.entityData.get(ULTIMATE_FACING_TARGET).intValue() != id)
			this.entityData.set(ULTIMATE_FACING_TARGET, id);
	}
	public LivingEntity ultimateFacingTarget() {
		if (!this.isAlive() || this.isSleeping() || this.isPassenger())
			return null;
		// Runs on both sides; an unknown or unloaded id resolves to null.
		Entity target = this.level().getEntity(this.entityData.get(ULTIMATE_FACING_TARGET));
		return target instanceof LivingEntity living && living.isAlive() ? living : null;
	}

	public float ultimateSampleVisualYaw(float partial, float baseline) {
		// In any state that is not allowed, the renderer's baseline is returned and the next
		// sample restarts from it.
		if (!this.isAlive() || this.isSleeping() || this.isPassenger()) {
			this.ultimateVisualYawTick = Long.MIN_VALUE;
			return baseline;
		}
		if (!Float.isFinite(baseline))
			baseline = 0.0F;
		long now = this.tickCount;
		/*
		 * Several render passes may sample the yaw within one game tick; they
		 * share a frame. Only an advancing game tick moves the 180 deg/sec
		 * controller.
		 */
		long elapsed = now - this.ultimateVisualYawTick;
		float rate = 180.0F;
		if (!Float.isFinite(rate) || rate <= 0.0F)
			rate = 180.0F;
		// On the first sample, or when the tick count went backwards, the previous yaw restarts
		// from the wrapped baseline.
		if (this.ultimateVisualYawTick == Long.MIN_VALUE || elapsed < 0L) {
			this.ultimateVisualYawPrevious = Mth.wrapDegrees(baseline);
			elapsed = 1L;
		} else if (elapsed > 0L) {
			this.ultimateVisualYawPrevious = this.ultimateVisualYawCurrent;
			elapsed = 1L;
		}
		// Only the first sample in a tick computes a new target yaw; later samples in the same
		// tick only interpolate.
		if (this.ultimateVisualYawTick != now) {
			float desired = this.yBodyRot;
			LivingEntity target = this.ultimateFacingTarget();
			boolean facing = false;
			if (target != null) {
				double dx = target.getX() - this.getX();
				double dz = target.getZ() - this.getZ();
				if (dx * dx + dz * dz > 1.0E-10) {
					// Minecraft yaw: a target at dx = 1, dz = 0 gives atan2(-1, 0), which is -90
					// degrees. With no target, or one straight above or below, the body yaw is
					// kept.
					desired = (float) Math.toDegrees(Math.atan2(-dx, dz));
					facing = true;
				}
			}
			if (!Float.isFinite(desired)) {
				desired = baseline;
			}
			// Turn toward the desired yaw by at most rate / 20 degrees per tick.
			float limit = rate / 20.0F * elapsed;
			// 180 / 20 gives 9 degrees per tick. From 0 toward a desired 90 the yaw becomes 9;
			// from 175 toward -170 the wrapped difference is 15, clamped to 9, giving -176.
			this.ultimateVisualYawCurrent = Mth.wrapDegrees(this.ultimateVisualYawPrevious
					+ Mth.clamp(Mth.wrapDegrees(desired - this.ultimateVisualYawPrevious), -limit, limit));
			this.ultimateVisualYawTick = now;
		}
		if (!Float.isFinite(partial))
			partial = 0.0F;
		// Interpolates along the shorter arc: from 175 to -176 the wrapped difference is 9, so a
		// partial tick of 0.5 gives 179.5.
		float value = Mth.wrapDegrees(this.ultimateVisualYawPrevious
				+ Mth.wrapDegrees(this.ultimateVisualYawCurrent - this.ultimateVisualYawPrevious)
						* Mth.clamp(partial, 0.0F, 1.0F));
		return value;
	}

	@Override
	public void makeStuckInBlock(BlockState state, Vec3 multiplier) {
		// Cobwebs never slow this entity.
		if (state.getBlock() instanceof WebBlock)
			return;
		super.makeStuckInBlock(state, multiplier);
	}

	/*
	 * Damage immunity is stored as a time window, kept separately for damage
	 * with and without a source entity.
	 */
	private int ultimateDamageTicks(double damageAmount, DamageSource source) {
		Entity sourceEntity = source == null ? null : source.getEntity();
		Entity entity = this;
		Level world = this.level();
		double x = this.getX();
		double y = this.getY();
		double z = this.getZ();
		// The immunity length comes from the global procedure, given the health actually lost.
		double duration = GlobalDamageImmunityProcedure.execute(entity, sourceEntity, damageAmount);
		// A non-finite result falls back to 10 ticks.
		if (!Double.isFinite(duration))
			return 10;
		// The result is rounded and clamped to 0 through 12000 ticks: 3.6 becomes 4, -5 becomes 0
		// and 20000 becomes 12000.
		return (int) Math.max(0L, Math.min(12000L, Math.round(duration)));
	}

	/**
	 * expiresAt is a game time; lastHit keeps this window's lastHurt value for vanilla's
	 * stronger-hit rule.
	 */
	private static final class DamageImmunityWindow {
		long expiresAt;
		float lastHit;
	}

	private final DamageImmunityWindow sourcedDamageWindow;
	private final DamageImmunityWindow unsourcedDamageWindow;
	/**
	 * The window whose values are loaded into invulnerableTime and lastHurt during a call; it is
	 * null between calls.
	 */
	private DamageImmunityWindow currentDamageWindow;

	private boolean ultimateDamageHit(ServerLevel level, DamageSource source, float amount) {
		// Hits with and without an attacking entity keep separate windows, so one kind does not
		// block the other.
		DamageImmunityWindow window = source.getEntity() == null ? this.unsourcedDamageWindow : this.sourcedDamageWindow;
		DamageImmunityWindow previousWindow = this.currentDamageWindow;
		int previousTimer = this.invulnerableTime;
		float previousHit = this.lastHurt;
		long now = this.level().getGameTime();
		// At the top level previousWindow is null, so the vanilla fields are always reloaded from
		// the window. The +10 lines up with vanilla's rule that only a timer above 10 blocks hits:
		// with 10 ticks left, the timer becomes 20.
		if (window != previousWindow) {
			long remaining = Math.min(12000L, window.expiresAt - now);
			this.invulnerableTime = remaining > 0 ? (int) remaining + 10 : 0;
			this.lastHurt = window.lastHit;
		}
		this.currentDamageWindow = window;
		try {
			int before = this.invulnerableTime;
			float healthBefore = this.getHealth();
			// A hit is fresh when no window was active or the damage bypasses cooldowns.
			boolean fresh = before <= 10 || source.is(DamageTypeTags.BYPASSES_COOLDOWN);
			boolean accepted = super.hurtServer(level, source, amount);
			// When vanilla opens its own timer, it is replaced by the procedure's duration. Losing
			// 40 health with a returned 15 sets the timer to 25 and expiresAt to now + 15; a
			// duration of 0 leaves no immunity.
			if (fresh && this.invulnerableTime > 10 && (accepted || this.invulnerableTime != before)) {
				double damageAmount = Math.max(0.0, healthBefore - this.getHealth());
				int duration = this.ultimateDamageTicks(damageAmount, source);
				this.invulnerableTime = duration == 0 ? 0 : duration + 10;
				window.expiresAt = now + duration;
			}
			window.lastHit = this.lastHurt;
			return accepted;
		} finally {
			this.currentDamageWindow = previousWindow;
			// Only a nested call that used a different window restores the outer window's values;
			// at the top level the chosen window's values stay in the vanilla fields.
			if (previousWindow != null && previousWindow != window) {
				this.invulnerableTime = previousTimer;
				this.lastHurt = previousHit;
			}
		}
	}

	public float ultimateApplyDamageCap(float reduced) {
		// Same cap, without a source, so the kill and source checks cannot apply.
		return ultimateApplyDamageCap(reduced, null);
	}

	@Override
	public float ultimateApplyDamageCap(float reduced, DamageSource source) {
		// Very large amounts and generic-kill damage bypass the cap. The check !(reduced > 0) also
		// returns NaN, zero and negative amounts unchanged.
		if (reduced >= 1.0E9F || source != null && source.is(DamageTypes.GENERIC_KILL))
			return reduced;
		Entity sourceEntity = source == null ? null : source.getEntity();
		if (!(reduced > 0.0F) || !Float.isFinite(reduced))
			return reduced;
		double absorption = Math.max(0.0F, this.getAbsorptionAmount());
		double damageAmount = Math.max(0.0, reduced - absorption);
		if (damageAmount <= 0.0)
			return reduced;
		Entity entity = this;
		Level world = this.level();
		double x = this.getX();
		double y = this.getY();
		double z = this.getZ();
		double cap = 40;
		if (!Double.isFinite(cap))
			return reduced;
		// Health loss per hit is capped at 40, with absorption added on top: 100 damage against 8
		// absorption becomes min(100, 48), which is 48.
		return (float) Math.min(reduced, Math.max(0.0, cap) + absorption);
	}

	/**
	 * The dying target seen most recently and how many consecutive ticks it has been seen dying.
	 */
	private LivingEntity lastDeadAttackTarget;
	private int deadAttackTargetTicks;

	private void clearInvalidAttackTarget() {
		LivingEntity target = this.getTarget();
		// Creative and spectator players are dropped at once.
		if (target instanceof Player player && (player.isCreative() || player.isSpectator())) {
			lastDeadAttackTarget = null;
			deadAttackTargetTicks = 0;
			this.setTarget(null);
			return;
		}
		if (target == null || !target.isDeadOrDying()) {
			lastDeadAttackTarget = null;
			deadAttackTargetTicks = 0;
			return;
		}
		if (target != lastDeadAttackTarget) {
			lastDeadAttackTarget = target;
			deadAttackTargetTicks = 0;
		}
		// The counter stops at 3, so a target seen dying on three consecutive ticks is cleared on
		// the third; a different target restarts the count.
		if (deadAttackTargetTicks < 3)
			deadAttackTargetTicks++;
		if (deadAttackTargetTicks >= 3)
			this.setTarget(null);
	}
}
