/*
 * Defines a flying, gravity-free monster whose incoming damage passes through a damage-type
 * filter, per-source immunity windows and a damage cap, and which carries one extra hitbox part
 * that follows its body yaw. Each server tick it drops creative, spectator or dead targets, runs
 * the external tick procedure and recomputes its size from the scale procedure, while aiStep
 * publishes the current target's id through synced data so either side can compute a smoothed
 * facing yaw. Two GeckoLib controllers share the animationprocedure string: a looping idle while
 * it is "empty", and a one-shot controller that plays the named clip and resets the string to
 * "empty" when the clip ends. Hits on the part are scaled by its multiplier and sent back through
 * the parent's own hurtServer path.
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
import net.lanvirel.procedures.TormentLarvaeTickProcedure;
import net.lanvirel.procedures.TormentorLarvaeBoundingBoxScaleProcedure;
import net.lanvirel.procedures.TormentorLarvaeOnInitialEntitySpawnProcedure;
import net.lanvirel.procedures.TormentorVoidlasherSummonEntityIsHurtProcedure;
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
import net.minecraft.util.RandomSource;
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
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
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
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.entity.PartEntity;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

import org.joml.Vector3f;

public class TormentorLarvaeEntity extends Monster
		implements GeckoPreviewEntity, GeoEntity, DamageCapAccess, BonusHitboxDebugSource, AttackboxDimensions, IdleAnimationAccess {
	@Override
	public String geckoIdleAnimationName() {
		// The movement controller loops this same clip whenever no procedure animation is set.
		return "animation.tinytormentor.idle";
	}
	/**
	 * When true, the preview controller plays the preview clip once and holds its last frame
	 * instead of looping it.
	 */
	private boolean geckoPreviewOneShot;

	@Override
	public void geckoSetPreviewOneShot(boolean oneShot) {
		this.geckoPreviewOneShot = oneShot;
	}

	/**
	 * Three states: null means no preview and the normal controllers are registered, "" means a
	 * static preview with no controller, and any other string is the clip the preview controller
	 * runs.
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
		// Null is stored as "", so any call to this method turns preview mode on; passing null
		// selects the static preview.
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

	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.defineId(TormentorLarvaeEntity.class,
			EntityDataSerializers.BOOLEAN);
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.defineId(
			TormentorLarvaeEntity.class, EntityDataSerializers.STRING);
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.defineId(
			TormentorLarvaeEntity.class, EntityDataSerializers.STRING);
	/**
	 * New entities start at 1, but a save without the "Datasizevar" key loads as 0.
	 */
	public static final EntityDataAccessor<Integer> DATA_sizevar = SynchedEntityData.defineId(
			TormentorLarvaeEntity.class, EntityDataSerializers.INT);
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	private boolean swinging;
	private boolean lastloop;
	private long lastSwing;
	/**
	 * Local, unsynced name of the one-shot clip; "empty" means none and lets the idle loop run.
	 * setAnimation writes it together with the synced ANIMATION value, and procedurePredicate puts
	 * it back to "empty" once the clip finishes.
	 */
	public String animationprocedure = "empty";
	/**
	 * Id of the controller that last set an animation through setControllerAnimation; only that id
	 * may clear the clip with "empty". It is "" after a plain setAnimation.
	 */
	private String procedureControllerRequester = "";
	/**
	 * Tick counts of the last real movement, and of the last movement made while a facing target
	 * existed; Long.MIN_VALUE means no movement yet.
	 */
	private long ultimateLastMovementTick = Long.MIN_VALUE;
	private long ultimateLastFacingMovementTick = Long.MIN_VALUE;

	/**
	 * Reports movement for animation with a grace period. Horizontal displacement this tick counts
	 * as moving. Otherwise the entity still counts as moving for up to 10 ticks after its last
	 * movement if a facing target was present then (or appears within those 10 ticks), and for up
	 * to 3 ticks if not. Example: last moved at tick 100 with a target, so at tick 108 stoppedFor
	 * is 8 and it is still moving; without a target, at tick 104 stoppedFor is 4 and it is not.
	 */
	private boolean ultimateAnimationMoving(boolean reported) {
		final long tick = this.tickCount;
		final double motionX = this.getX() - this.xo;
		final double motionY = this.getY() - this.yo;
		final double motionZ = this.getZ() - this.zo;
		if (ultimateActualMotion(reported, motionX, motionY, motionZ, false)) {
			this.ultimateLastMovementTick = tick;
			if (this.ultimateFacingTarget() != null) {
				this.ultimateLastFacingMovementTick = tick;
			}
			return true;
		}
		// A tickCount lower than the stored tick means the counter went back, so the old timestamp
		// is not trusted.
		if (this.ultimateLastMovementTick == Long.MIN_VALUE || tick < this.ultimateLastMovementTick) {
			return false;
		}
		final long stoppedFor = tick - this.ultimateLastMovementTick;
		// A target seen within 10 ticks of stopping moves the last movement onto the longer
		// 10-tick grace.
		if (stoppedFor <= 10L && this.ultimateFacingTarget() != null) {
			this.ultimateLastFacingMovementTick = this.ultimateLastMovementTick;
		}
		return this.ultimateLastFacingMovementTick == this.ultimateLastMovementTick ? stoppedFor <= 10L : stoppedFor <= 3L;
	}

	/**
	 * Non-finite components count as no motion. Vertical motion only counts when
	 * fourDimensionalLiquid is true. The 1.0E-6 limit on squared distance is 0.001 blocks per
	 * tick: dx 0.0008 and dz 0 gives 6.4E-7, which is not moving.
	 */
	private static boolean ultimateActualMotion(boolean reported, double motionX, double motionY, double motionZ, boolean fourDimensionalLiquid) {
		if (!Double.isFinite(motionX) || !Double.isFinite(motionY) || !Double.isFinite(motionZ)) return false;
		return motionX * motionX + motionZ * motionZ + (fourDimensionalLiquid ? motionY * motionY : 0D) > 1.0E-6D;
	}

	/**
	 * The counter reserves a block of length + 1 ids, so the parent gets the next id and setId
	 * hands the following ones to the parts; with one part, two ids are used. The null checks in
	 * setId and updateBonusAttackHitboxPosition cover calls made during super(...), before the
	 * part array field is initialised.
	 */
	public TormentorLarvaeEntity(EntityType<TormentorLarvaeEntity> type, Level world) {
		super(type, world);
		this.setId(ENTITY_COUNTER.getAndAdd(this.bonusAttackHitboxes.length + 1) + 1);
		this.updateBonusAttackHitboxPosition();
		// Copying the start position into the old position keeps the parts from interpolating from
		// a stale position on their first rendered frame.
		for (BonusAttackHitbox part : this.bonusAttackHitboxes) part.setOldPosAndRot();
		this.ultimateVisualYawTick = Long.MIN_VALUE;
		this.sourcedDamageWindow = new DamageImmunityWindow();
		this.unsourcedDamageWindow = new DamageImmunityWindow();
		xpReward = 50;
		setNoAi(false);
		// Flying movement control with a 10-degree turn limit; the true flag lets it hover in
		// place.
		this.moveControl = new FlyingMoveControl(this, 10, true);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(SHOOT, false);
		// -1 is the "no facing target" id that ultimateUpdateTargetFacing writes when there is no
		// valid target.
		builder.define(ULTIMATE_FACING_TARGET, -1);
		builder.define(ANIMATION, "undefined");
		builder.define(TEXTURE, "tinytormentor");
		builder.define(DATA_sizevar, 1);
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
		// Melee hits need the target within 4 blocks (16 squared) and in line of sight, on top of
		// the goal's own attack cooldown.
		this.goalSelector.addGoal(1, new MeleeAttackGoal(this, 1.2, false) {
			@Override
			protected boolean canPerformAttack(LivingEntity entity) {
				return this.isTimeToAttack() && this.mob.distanceToSqr(entity) < 16D && this.mob.getSensing().hasLineOfSight(entity);
			}
		});
		this.targetSelector.addGoal(2, new HurtByTargetGoal(this).setAlertOthers());
		// Wandering picks a point uniformly in a cube of ±16 blocks on each axis, vertical
		// included, since the entity flies; it tries every 20 ticks on average at 0.8 speed.
		this.goalSelector.addGoal(3, new RandomStrollGoal(this, 0.8, 20) {
			@Override
			protected Vec3 getPosition() {
				RandomSource random = TormentorLarvaeEntity.this.getRandom();
				double dir_x = TormentorLarvaeEntity.this.getX() + ((random.nextFloat() * 2 - 1) * 16);
				double dir_y = TormentorLarvaeEntity.this.getY() + ((random.nextFloat() * 2 - 1) * 16);
				double dir_z = TormentorLarvaeEntity.this.getZ() + ((random.nextFloat() * 2 - 1) * 16);
				return new Vec3(dir_x, dir_y, dir_z);
			}
		});
		this.goalSelector.addGoal(4, new RandomLookAroundGoal(this));
	}

	@Override
	public SoundEvent getHurtSound(DamageSource ds) {
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("entity.generic.hurt"));
	}

	@Override
	public boolean causeFallDamage(double l, float d, DamageSource source) {
		return false;
	}

	/**
	 * The attacker procedure runs first for every hit, including the ones refused below. Damage
	 * from fire, potions and clouds, poison, falls, cacti, drowning, lightning, explosions,
	 * tridents, anvils, dragon breath and wither returns false without any effect. All other
	 * damage goes through the immunity window logic in ultimateDamageHit.
	 */
	@Override
	public boolean hurtServer(ServerLevel level, DamageSource damagesource, float amount) {
		double x = this.getX();
		double y = this.getY();
		double z = this.getZ();
		Level world = this.level();
		final Entity entity = this;
		final Entity sourceentity = damagesource.getEntity();
		final Entity immediatesourceentity = damagesource.getDirectEntity();
		Entity imme_Entity = immediatesourceentity;
		TormentorVoidlasherSummonEntityIsHurtProcedure.execute(sourceentity);
		if (damagesource.is(DamageTypes.IN_FIRE))
			return false;
		if (damagesource.getDirectEntity() instanceof AbstractThrownPotion || damagesource.getDirectEntity() instanceof AreaEffectCloud
				|| damagesource.typeHolder().is(NeoForgeMod.POISON_DAMAGE))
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
		if (damagesource.is(DamageTypes.TRIDENT))
			return false;
		if (damagesource.is(DamageTypes.FALLING_ANVIL))
			return false;
		if (damagesource.is(DamageTypes.DRAGON_BREATH))
			return false;
		if (damagesource.is(DamageTypes.WITHER) || damagesource.is(DamageTypes.WITHER_SKULL))
			return false;
		return this.ultimateDamageHit(level, damagesource, amount);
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
	public SpawnGroupData finalizeSpawn(ServerLevelAccessor world, DifficultyInstance difficulty, EntitySpawnReason reason,
			@Nullable SpawnGroupData entityData) {
		SpawnGroupData retval = super.finalizeSpawn(world, difficulty, reason, entityData);
		// The spawn procedure runs after the vanilla setup, so it sees the entity already in its
		// finished starting state.
		TormentorLarvaeOnInitialEntitySpawnProcedure.execute(world, this.getX(), this.getY(), this.getZ(), this);
		return retval;
	}

	@Override
	public void addAdditionalSaveData(ValueOutput valueOutput) {
		super.addAdditionalSaveData(valueOutput);
		// The keys written here are the ones readAdditionalSaveData reads back with its defaults.
		valueOutput.putString("Texture", this.getTexture());
		valueOutput.putInt("Datasizevar", this.entityData.get(DATA_sizevar));
		valueOutput.putString("AnimationProcedure", this.entityData.get(ANIMATION));
	}

	@Override
	public void readAdditionalSaveData(ValueInput valueInput) {
		super.readAdditionalSaveData(valueInput);
		this.setTexture(valueInput.getStringOr("Texture", "tinytormentor"));
		// Only the synced ANIMATION value is restored; animationprocedure stays "empty", so a
		// saved one-shot clip does not replay after loading.
		this.entityData.set(ANIMATION, valueInput.getStringOr("AnimationProcedure", "undefined"));
		this.entityData.set(DATA_sizevar, valueInput.getIntOr("Datasizevar", 0));
	}

	@Override
	public void baseTick() {
		// Invalid targets are cleared before the vanilla tick so the goals of this tick never act
		// on a dead or creative target.
		if (!this.level().isClientSide()) this.clearInvalidAttackTarget();
		super.baseTick();
		TormentLarvaeTickProcedure.execute(this.level(), this.getX(), this.getY(), this.getZ(), this);
		// Recomputing every tick lets the bounding box follow whatever scale the tick procedure or
		// scale procedure reports.
		this.refreshDimensions();
	}

	@Override
	public EntityDimensions getDefaultDimensions(Pose pose) {
		Entity entity = this;
		Level level = this.level();
		double x = this.getX();
		double y = entity.getY();
		double z = entity.getZ();
		// The base size of the entity type is multiplied by the scale procedure's result, narrowed
		// to float.
		return super.getDefaultDimensions(pose).scale((float) TormentorLarvaeBoundingBoxScaleProcedure.execute(entity));
	}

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

	@Override
	public void setNoGravity(boolean ignored) {
		// The argument is ignored, so gravity can never be turned back on.
		super.setNoGravity(true);
	}

	@Override
	public void aiStep() {
		super.aiStep();
		this.setNoGravity(true);
		// The facing target is published after the vanilla AI step, so it reflects the target
		// chosen this tick.
		this.ultimateUpdateTargetFacing();
	}

	public static void init(RegisterSpawnPlacementsEvent event) {
	}

	public static AttributeSupplier.Builder createAttributes() {
		AttributeSupplier.Builder builder = Mob.createMobAttributes();
		builder = builder.add(Attributes.MOVEMENT_SPEED, 0.15);
		builder = builder.add(Attributes.MAX_HEALTH, 150);
		builder = builder.add(Attributes.ARMOR, 1);
		builder = builder.add(Attributes.ATTACK_DAMAGE, 60);
		builder = builder.add(Attributes.FOLLOW_RANGE, 80);
		builder = builder.add(Attributes.TEMPT_RANGE, 10);
		builder = builder.add(Attributes.STEP_HEIGHT, 0.6);
		builder = builder.add(Attributes.FLYING_SPEED, 0.15);
		return builder;
	}

	private PlayState movementPredicate(AnimationTest<TormentorLarvaeEntity> event) {
		// Idle loops only while no procedure clip is set; returning STOP otherwise leaves the
		// bones to the procedure controller.
		if (this.animationprocedure.equals("empty")) {
			return event.setAndContinue(RawAnimation.begin().thenLoop("animation.tinytormentor.idle"));
		}
		return PlayState.STOP;
	}
	/**
	 * Last clip started by the procedure controller; a mismatch with animationprocedure marks a
	 * new request.
	 */
	String prevAnim = "empty";

	/**
	 * A new name starts playing through the transition controller and is recorded. While the name
	 * stays the same, playback is checked each frame, and a finished one-shot resets both strings
	 * to "empty" so the idle loop takes over. Example: setting "attack" starts it once; setting
	 * "attack" again while it plays does not restart it; after it ends, animationprocedure reads
	 * "empty".
	 */
	private PlayState procedurePredicate(AnimationTest<TormentorLarvaeEntity> event) {
		if (this.animationprocedure.equals("empty")) {
			prevAnim = "empty";
			return PlayState.STOP;
		}
		if (!this.animationprocedure.equals(prevAnim)) {
			TransitionAnimationController.play(event.controller(), RawAnimation.begin().thenPlay(this.animationprocedure));
			prevAnim = this.animationprocedure;
		} else {
			if (hasPlayOnceAnimationFinished(event.controller())) {
				this.animationprocedure = "empty";
				prevAnim = "empty";
				return PlayState.STOP;
			}
		}
		return PlayState.CONTINUE;
	}

	private static boolean hasAnimationPlaybackFinished(AnimationController<?> controller) {
		if (controller.hasAnimationFinished()) return true;
		AnimationPoint point = controller.getCurrentAnimationPoint();
		// Also counts as finished when the current point is done and no bones are still being
		// animated.
		return point != null && point.hasFinished() && !controller.isAnimatingBones();
	}

	/**
	 * Looping and hold-on-last-frame clips never count as finished, so they stay until
	 * setAnimation replaces them. A point with DEFAULT loop type uses the loop type of its
	 * animation.
	 */
	private static boolean hasPlayOnceAnimationFinished(AnimationController<?> controller) {
		if (!hasAnimationPlaybackFinished(controller)) return false;
		AnimationPoint point = controller.getCurrentAnimationPoint();
		if (point == null) return true;
		LoopType loopType = point.loopType() == LoopType.DEFAULT ? point.animation().loopType() : point.loopType();
		return loopType != LoopType.HOLD_ON_LAST_FRAME && loopType != LoopType.LOOP;
	}

	@Override
	protected void tickDeath() {
		// The body is removed once deathTime reaches 20, one second at 20 ticks per second.
		++this.deathTime;
		if (this.deathTime == 20) {
			this.remove(Entity.RemovalReason.KILLED);
		}
	}

	public String getSyncedAnimation() {
		return this.entityData.get(ANIMATION);
	}

	/**
	 * Writes the synced value for other sides and the local value the predicates read, and clears
	 * the requester so any controller id may later clear this clip.
	 */
	public void setAnimation(String animation) {
		this.entityData.set(ANIMATION, animation);
		this.animationprocedure = animation;
		this.procedureControllerRequester = "";
	}

	public void applySyncedControllerAnimations() {
	}

	/**
	 * With a controller id, an "empty" from a different id is ignored, so one caller cannot cancel
	 * another's clip. Example: "a" sets "bite"; "b" sending "empty" is ignored; "a" sending
	 * "empty" clears it. The requester is stored after setAnimation, which resets it. A null or
	 * blank id behaves like setAnimation.
	 */
	public void setControllerAnimation(String controllerId, String animation) {
		if (controllerId != null && !controllerId.isBlank()) {
			switch (controllerId) {
			}
			if ("empty".equals(animation) && !controllerId.equals(this.procedureControllerRequester)) return;
			this.setAnimation(animation);
			this.procedureControllerRequester = controllerId;
			return;
		}
		this.setAnimation(animation);
	}

	public String getControllerAnimation(String controllerId) {
		if (controllerId != null && !controllerId.isBlank()) {
			switch (controllerId) {
			}
		}
		// Every controller id reads the same local animationprocedure value.
		return this.animationprocedure;
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		// Preview mode replaces both normal controllers; a static preview registers none at all.
		if (this.geckoPreviewActive()) {
			if (!this.geckoPreviewStatic()) {
				data.add(new TransitionAnimationController<>("preview", 0, (AnimationTest<TormentorLarvaeEntity> event) -> event.setAndContinue(this.geckoPreviewOneShot ? RawAnimation.begin().thenPlayAndHold(this.geckoPreviewAnimation) : RawAnimation.begin().thenLoop(this.geckoPreviewAnimation))));
			}
			return;
		}
		// Both normal controllers use a 5-tick transition and the same particle keyframe handler.
		data.add(new TransitionAnimationController<>("movement", 5, this::movementPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new TransitionAnimationController<>("procedure", 5, this::procedurePredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
	}

	/**
	 * Concurrent set shared by all instances, so each unknown effect string is logged once per JVM
	 * run.
	 */
	private static final Set<String> UNKNOWN_PARTICLE_EFFECTS = ConcurrentHashMap.newKeySet();

	/**
	 * Keyframe effects that fail to parse or that are not a SimpleParticleType are treated as
	 * unknown and skipped. Valid ones spawn at half the bounding-box height with zero velocity.
	 */
	private void spawnKeyframeParticle(KeyFrameEvent<TormentorLarvaeEntity, ParticleKeyframeData> event) {
		String effect = event.keyframeData().getEffect();
		Identifier particleId = Identifier.tryParse(effect);
		if (particleId == null
				|| !(BuiltInRegistries.PARTICLE_TYPE.getValue(particleId) instanceof SimpleParticleType particle)) {
			if (UNKNOWN_PARTICLE_EFFECTS.add(effect)) {
				LanvirelMod.LOGGER.warn("Particle keyframe effect \"{}\" in TormentorLarvae animations is not a registered particle id, so nothing is spawned", effect);
			}
			return;
		}
		this.level().addParticle(particle, this.getX(), this.getY() + this.getBbHeight() * 0.5, this.getZ(), 0, 0, 0);
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}

	@Override
	public Entity geckoRendererBonusHitbox() {
		return this.bonusAttackHitboxes[0];
	}

	/**
	 * One part, 8 wide and 20 tall, with zero offsets and a damage multiplier of 1. The empty bone
	 * name makes it active from the start, so it is pickable whenever the parent is alive.
	 */
	private final BonusAttackHitbox[] bonusAttackHitboxes = new BonusAttackHitbox[] {
			new BonusAttackHitbox(this, "", 8, 20, 0.0D, 0.0D, 0.0D, 1.0F, "",
					""), };
	/**
	 * True only while ultimateHurtBonus forwards damage; nested calls restore the outer value.
	 */
	private boolean ultimateForwardingBonusDamage;

	@Override
	public boolean isMultipartEntity() {
		return true;
	}

	@Override
	public PartEntity<?>[] getParts() {
		return this.bonusAttackHitboxes;
	}

	@Override
	public void setId(int id) {
		super.setId(id);
		if (this.bonusAttackHitboxes == null) return;
		// Part ids follow the parent id in the block the constructor reserved.
		for (int i = 0; i < this.bonusAttackHitboxes.length; i++) this.bonusAttackHitboxes[i].setId(id + i + 1);
	}

	@Override
	public void setPos(double x, double y, double z) {
		super.setPos(x, y, z);
		this.updateBonusAttackHitboxPosition();
	}

	/**
	 * Rotates each part's right and forward offsets by body yaw. At yaw 0, sin is 0 and cos is 1,
	 * so a part sits at x − right, z + forward; at yaw 90 it sits at x − forward, z − right.
	 */
	private void updateBonusAttackHitboxPosition() {
		if (this.bonusAttackHitboxes == null) return;
		double yaw = Math.toRadians(this.yBodyRot);
		double sin = Math.sin(yaw);
		double cos = Math.cos(yaw);
		for (BonusAttackHitbox part : this.bonusAttackHitboxes) {
			part.setPos(this.getX() - cos * part.right - sin * part.forward, this.getY() + part.up,
					this.getZ() - sin * part.right + cos * part.forward);
		}
	}

	@Override
	public void tick() {
		// Old positions are saved before the move so rendering interpolates across this tick's
		// movement; the parts are placed again afterwards.
		for (BonusAttackHitbox part : this.bonusAttackHitboxes) part.setOldPosAndRot();
		super.tick();
		this.updateBonusAttackHitboxPosition();
	}

	private static final class BonusAttackHitbox extends PartEntity<TormentorLarvaeEntity>
			implements AttackboxDimensions.Part {
		private final EntityDimensions size;
		private final String name;
		/**
		 * Offsets in blocks: right and forward turn with the parent's body yaw, up is added
		 * straight to Y.
		 */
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

		private BonusAttackHitbox(TormentorLarvaeEntity parent, String name, float width, float height, double right,
				double up, double forward, float damageMultiplier, String bone, String controller) {
			super(parent);
			this.name = name;
			this.bone = bone;
			this.controller = controller;
			// A part with no bone name is active at once.
			this.boneActive = bone.isEmpty();
			this.size = EntityDimensions.fixed(width, height);
			this.right = right;
			this.up = up;
			this.forward = forward;
			this.damageMultiplier = damageMultiplier;
			// Applies the fixed size to the bounding box now that the size field is set.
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
			// The null check covers calls made before the constructor has assigned the size.
			return this.size == null ? super.getDimensions(pose) : this.size;
		}

		@Override
		public boolean isPickable() {
			return this.boneActive && this.getParent().isAlive();
		}

		@Override
		public boolean isPushable() {
			return false;
		}

		@Override
		public boolean is(Entity entity) {
			// Treats the parent as the same entity, so identity checks see the part and the parent
			// as one.
			return this == entity || this.getParent() == entity;
		}

		@Override
		public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
			if (!this.isPickable()) return InteractionResult.PASS;
			// The click location is moved by the part's offset from the parent before the parent
			// handles the interaction.
			return this.getParent().interact(player, hand, location.add(this.getX() - this.getParent().getX(),
					this.getY() - this.getParent().getY(), this.getZ() - this.getParent().getZ()));
		}

		@Override
		public boolean hurtServer(ServerLevel level, DamageSource source, float damage) {
			// Scaled damage goes back through the parent, and the try-with-resources block closes
			// the PartHit even if that call throws.
			if (!this.isPickable() || !AttackboxDimensions.canReceiveAttack(this, source)) return false;
			try (AttackboxDimensions.PartHit hit = AttackboxDimensions.PartHit.open(this)) {
				return this.getParent().ultimateHurtBonus(level, source, damage * this.damageMultiplier);
			}
		}

		@Override
		public boolean hurtClient(DamageSource source) {
			return true;
		}

		@Override
		public void push(double deltaX, double deltaY, double deltaZ) {
			// Only horizontal push strength is used, and it becomes knockback on the parent in the
			// opposite direction; a dead parent is not pushed.
			double strength = Math.sqrt(deltaX * deltaX + deltaZ * deltaZ);
			if (strength > 0D && this.getParent().isAlive())
				this.getParent().knockback(strength, -deltaX, -deltaZ);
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
			// Parts are not saved because the parent's constructor builds them again.
			return false;
		}
	}

	/**
	 * Runs the parent's full hurtServer path, type filter and immunity window included. On a hit
	 * with positive damage from a living attacker other than itself, that attacker records this
	 * entity as the last mob it hurt.
	 */
	public boolean ultimateHurtBonus(ServerLevel serverLevel, DamageSource source, float amount) {
		boolean previous = this.ultimateForwardingBonusDamage;
		this.ultimateForwardingBonusDamage = true;
		try {
			boolean hit = this.hurtServer(serverLevel, source, amount);
			if (hit && amount > 0.0F && source.getEntity() instanceof LivingEntity attacker && attacker != this)
				attacker.setLastHurtMob(this);
			return hit;
		} finally {
			this.ultimateForwardingBonusDamage = previous;
		}
	}

	/**
	 * Synced entity id of the facing target, or -1 for none; written only on the server.
	 */
	private static final EntityDataAccessor<Integer> ULTIMATE_FACING_TARGET = SynchedEntityData.defineId(
			TormentorLarvaeEntity.class, EntityDataSerializers.INT);
	/**
	 * Tick of the last yaw step; Long.MIN_VALUE forces the next sample to start again from the
	 * fallback yaw.
	 */
	private long ultimateVisualYawTick;
	private float ultimateVisualYawPrevious;
	private float ultimateVisualYawCurrent;

	/**
	 * Separate windows keep hits that have no attacker entity from using up the cooldown for
	 * attacker hits, and the other way round.
	 */
	private final DamageImmunityWindow sourcedDamageWindow;
	private final DamageImmunityWindow unsourcedDamageWindow;
	private DamageImmunityWindow currentDamageWindow;
	private LivingEntity lastDeadAttackTarget;
	private int deadAttackTargetTicks;

	private void ultimateUpdateTargetFacing() {
		if (this.level().isClientSide()) return;
		LivingEntity target = this.getTarget();
		int targetId = target != null && target.isAlive() && this.isAlive() && !this.isSleeping()
				&& !this.isPassenger()
				? target.getId()
				: -1;
		// Writes only on change, so an unchanged target causes no sync.
		if (this.entityData.get(ULTIMATE_FACING_TARGET) != targetId)
			this.entityData.set(ULTIMATE_FACING_TARGET, targetId);
	}

	public LivingEntity ultimateFacingTarget() {
		if (!this.isAlive() || this.isSleeping() || this.isPassenger()) return null;
		// The id is looked up on whichever side calls this; a missing, non-living or dead entity
		// gives null.
		Entity entity = this.level().getEntity(this.entityData.get(ULTIMATE_FACING_TARGET));
		return entity instanceof LivingEntity living && living.isAlive() ? living : null;
	}

	/**
	 * Once per tick the yaw turns toward the target by at most 90 / 20 = 4.5 degrees, and each
	 * frame interpolates between the previous and current yaw by partialTick. Example: previous 0,
	 * target bearing 30, so current becomes 4.5; at partialTick 0.5 the result is 2.25. Without a
	 * target it turns toward yBodyRot.
	 */
	public float ultimateSampleVisualYaw(float partialTick, float fallback) {
		if (!this.isAlive() || this.isSleeping() || this.isPassenger()) {
			this.ultimateVisualYawTick = Long.MIN_VALUE;
			return fallback;
		}
		float normalizedFallback = Float.isFinite(fallback) ? fallback : 0.0F;
		long now = this.tickCount;
		long delta = now - this.ultimateVisualYawTick;
		float turnRate = 90.0F;
		if (!Float.isFinite(turnRate) || turnRate <= 0.0F) turnRate = 180.0F;
		// The first sample, or a tickCount that went back, starts again from the fallback yaw.
		if (this.ultimateVisualYawTick == Long.MIN_VALUE || delta < 0L) {
			this.ultimateVisualYawPrevious = Mth.wrapDegrees(normalizedFallback);
			delta = 1L;
		} else if (delta > 0L) {
			this.ultimateVisualYawPrevious = this.ultimateVisualYawCurrent;
			delta = 1L;
		}
		// Only the first call in a tick advances the yaw; later frames in the same tick only
		// interpolate.
		if (this.ultimateVisualYawTick != now) {
			float desired = this.yBodyRot;
			LivingEntity target = this.ultimateFacingTarget();
			if (target != null) {
				double dx = target.getX() - this.getX();
				double dz = target.getZ() - this.getZ();
				// atan2(-dx, dz) gives the yaw where 0 faces +Z: a target straight along +X gives
				// −90.
				if (dx * dx + dz * dz > 1.0E-10D) desired = (float) Math.toDegrees(Math.atan2(-dx, dz));
			}
			if (!Float.isFinite(desired)) desired = normalizedFallback;
			float maxStep = turnRate / 20.0F * delta;
			float step = Mth.clamp(Mth.wrapDegrees(desired - this.ultimateVisualYawPrevious), -maxStep, maxStep);
			this.ultimateVisualYawCurrent = Mth.wrapDegrees(this.ultimateVisualYawPrevious + step);
			this.ultimateVisualYawTick = now;
		}
		float progress = Float.isFinite(partialTick) ? partialTick : 0.0F;
		return Mth.wrapDegrees(
				this.ultimateVisualYawPrevious + Mth.wrapDegrees(this.ultimateVisualYawCurrent - this.ultimateVisualYawPrevious)
						* Mth.clamp(progress, 0.0F, 1.0F));
	}

	@Override
	public void makeStuckInBlock(BlockState state, Vec3 multiplier) {
		// Cobwebs do not slow this entity; other blocks keep their vanilla effect.
		if (state.getBlock() instanceof WebBlock) return;
		super.makeStuckInBlock(state, multiplier);
	}

	private int ultimateDamageTicks(double damageAmount, DamageSource source) {
		Entity attacker = source == null ? null : source.getEntity();
		final Entity entity = this;
		final Level level = this.level();
		final double x = this.getX();
		final double y = this.getY();
		final double z = this.getZ();
		double ticks = GlobalDamageImmunityProcedure.execute(entity, attacker, damageAmount);
		// The procedure's tick count is rounded and clamped to 0..12000; a non-finite result gives
		// 10. Example: 37.6 becomes 38.
		return Double.isFinite(ticks) ? (int) Math.max(0L, Math.min(12000L, Math.round(ticks))) : 10;
	}

	/**
	 * expiresAt is the game time when the cooldown ends; lastHit is the lastHurt value the window
	 * had after its last hit.
	 */
	private static final class DamageImmunityWindow {
		long expiresAt;
		float lastHit;
	}

	/**
	 * Vanilla keeps one invulnerableTime and lastHurt; these are swapped for the values of the
	 * chosen window for the length of the call. Vanilla treats invulnerableTime above 10 as
	 * cooldown, so a window with remaining ticks is loaded as remaining + 10. Example: expires at
	 * 1050, now 1040, so invulnerableTime becomes 20 and vanilla applies only damage above
	 * lastHurt.
	 */
	private boolean ultimateDamageHit(ServerLevel serverLevel, DamageSource source, float amount) {
		DamageImmunityWindow window = source.getEntity() == null ? this.unsourcedDamageWindow : this.sourcedDamageWindow;
		DamageImmunityWindow previousWindow = this.currentDamageWindow;
		int previousTick = this.invulnerableTime;
		float previousLast = this.lastHurt;
		long now = this.level().getGameTime();
		if (window != previousWindow) {
			// A window never hit has expiresAt 0, so remaining is negative and it loads as no
			// cooldown.
			long remaining = Math.min(12000L, window.expiresAt - now);
			this.invulnerableTime = remaining > 0L ? (int) remaining + 10 : 0;
			this.lastHurt = window.lastHit;
		}
		this.currentDamageWindow = window;
		try {
			int before = this.invulnerableTime;
			float healthBefore = this.getHealth();
			boolean generalHitAllowed = before <= 10 || source.is(DamageTypeTags.BYPASSES_COOLDOWN);
			boolean accepted = super.hurtServer(serverLevel, source, amount);
			// A fresh hit is one that landed outside cooldown (or bypassed it) and left vanilla's
			// cooldown set; its length is then replaced with the procedure's ticks, and 0 ticks
			// means no cooldown.
			if (generalHitAllowed && this.invulnerableTime > 10
					&& (accepted || this.invulnerableTime != before)) {
				double healthDamage = Math.max(0.0D, (double) healthBefore - this.getHealth());
				int ticks = this.ultimateDamageTicks(healthDamage, source);
				this.invulnerableTime = ticks == 0 ? 0 : ticks + 10;
				window.expiresAt = now + ticks;
			}
			window.lastHit = this.lastHurt;
			return accepted;
		} finally {
			this.currentDamageWindow = previousWindow;
			if (previousWindow != null && previousWindow != window) {
				this.invulnerableTime = previousTick;
				this.lastHurt = previousLast;
			}
		}
	}

	public float ultimateApplyDamageCap(float amount) {
		return this.ultimateApplyDamageCap(amount, null);
	}

	@Override
	public float ultimateApplyDamageCap(float amount, DamageSource source) {
		// Amounts of 1e9 or more and GENERIC_KILL damage are never capped.
		if (amount >= 1000000000F || source != null && source.is(DamageTypes.GENERIC_KILL)) return amount;
		Entity attacker = source == null ? null : source.getEntity();
		if (amount <= 0.0F || !Float.isFinite(amount)) return amount;
		double absorption = Math.max(0.0F, this.getAbsorptionAmount());
		double damage = Math.max(0.0D, amount - absorption);
		// Damage fully absorbed by absorption is left as it is.
		if (damage <= 0.0D) return amount;
		final Entity entity = this;
		final Entity sourceentity = attacker;
		final Level level = this.level();
		final double x = this.getX();
		final double y = this.getY();
		final double z = this.getZ();
		double cap = 34.0D;
		if (Double.isFinite(cap) == false) return amount;
		// At most 34 points reach health after absorption. Example: amount 100 with absorption 4
		// returns 38; amount 20 is returned as 20.
		return (float) Math.min(amount, Math.max(0.0D, cap) + absorption);
	}

	/**
	 * Creative and spectator targets are dropped at once. A dying target is dropped after three
	 * consecutive ticks: dies at tick T, count 1; T+1, 2; T+2, 3, cleared. A new dying target
	 * restarts the count, and a live target or no target resets it.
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
		if (this.deadAttackTargetTicks < 3) this.deadAttackTargetTicks++;
		if (this.deadAttackTargetTicks >= 3) this.setTarget(null);
	}
}
