/*
 * A flying hostile mob that ignores many damage types, limits the health it loses per hit and
 * tracks its own damage immunity by game time. Animation requests travel from the server in the
 * synced ANIMATION string. On the client, baseTick copies each request into animationprocedure,
 * which the "procedure" controller plays while the "movement" controller loops idle only when no
 * request is active. On the server, tick keeps a separate UltimateBonusHitbox entity alive beside
 * the mob and publishes its id. ultimateHurtBonus sends damage through hurtServer, and a synced
 * target id lets clients ease the visual yaw toward the current target.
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

import org.jetbrains.annotations.Nullable;

public class TormentorLarvaeEntity extends Monster implements GeckoPreviewEntity, GeoEntity, UltimateBonusHitbox.Owner, BonusHitboxDebugSource, AttackboxDimensions, IdleAnimationAccess {
	@Override
	public String geckoIdleAnimationName() { return "animation.tinytormentor.idle"; }
	@Override
	public void geckoSetPreviewOneShot(boolean once) { geckoPreviewOneShot = once; }
	private boolean geckoPreviewOneShot;
	/**
	 * null means preview mode is off, "" means a static preview with no animation controller, and
	 * any other value names the preview animation.
	 */
	private String geckoPreviewAnimation = null;
	private float geckoPreviewScale = 1.0F;

	@Override
	public void geckoSetPreviewScale(float scale) { this.geckoPreviewScale = scale; }
	public float geckoPreviewScale() { return geckoPreviewScale; }

	@Override
	public void geckoPreviewConfigure(String animation) {
		// A null request still turns preview mode on, but as a static preview.
		this.geckoPreviewAnimation = animation == null ? "" : animation;
	}

	@Override
	public boolean geckoPreviewActive() { return geckoPreviewAnimation != null; }

	@Override
	public boolean geckoPreviewStatic() { return "".equals(geckoPreviewAnimation); }
	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.defineId(TormentorLarvaeEntity.class, EntityDataSerializers.BOOLEAN);
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.defineId(TormentorLarvaeEntity.class, EntityDataSerializers.STRING);
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.defineId(TormentorLarvaeEntity.class, EntityDataSerializers.STRING);
	/**
	 * Saved and loaded under the "Datasizevar" key.
	 */
	public static final EntityDataAccessor<Integer> DATA_sizevar = SynchedEntityData.defineId(TormentorLarvaeEntity.class, EntityDataSerializers.INT);
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	private boolean swinging;
	private boolean lastloop;
	private long lastSwing;
	/**
	 * "empty" means no procedure animation is active. Any other value is an animation name for the
	 * procedure controller.
	 */
	public String animationprocedure = "empty";
	/**
	 * Name of the controller whose setControllerAnimation call set the current animation.
	 * setAnimation resets it to "".
	 */
	private String procedureControllerRequester = "";
	/**
	 * Long.MIN_VALUE means no real motion has been seen yet.
	 */
	private long ultimateLastMovementTick = Long.MIN_VALUE;
	private long ultimateLastFacingMovementTick = Long.MIN_VALUE;
	/**
	 * Reports whether the mob counts as moving for animation purposes, with a short grace period
	 * after it stops. Example: motion at tick 100 while a target is faced still counts until tick
	 * 110. With no target it counts only until tick 103.
	 */
	private boolean ultimateAnimationMoving(boolean reported) {
		long tick = this.tickCount;
		// Vertical drift is ignored because climbing is passed as false.
		if (ultimateActualMotion(reported, this.getX() - this.xo, this.getY() - this.yo, this.getZ() - this.zo, false)) {
			ultimateLastMovementTick = tick;
			if (ultimateFacingTarget() != null)
				ultimateLastFacingMovementTick = tick;
			return true;
		}
		// A tick count lower than the stored tick cannot be compared, so it reads as not moving.
		if (ultimateLastMovementTick == Long.MIN_VALUE || tick < ultimateLastMovementTick)
			return false;
		long stoppedFor = tick - ultimateLastMovementTick;
		// Movement that happened while facing a target keeps counting as moving for longer.
		if (stoppedFor <= 10L && ultimateFacingTarget() != null)
			ultimateLastFacingMovementTick = ultimateLastMovementTick;
		if (ultimateLastFacingMovementTick == ultimateLastMovementTick)
			return stoppedFor <= 10L;
		return stoppedFor <= 3L;
	}
	/**
	 * A squared threshold of 1.0E-6 means about 0.001 blocks per tick. Non-finite deltas never
	 * count as motion.
	 */
	private static boolean ultimateActualMotion(boolean reported, double dx, double dy, double dz, boolean climbing) {
		// Only horizontal movement counts, unless climbing.
		return Double.isFinite(dx) && Double.isFinite(dy) && Double.isFinite(dz)
				&& dx * dx + dz * dz + (climbing ? dy * dy : 0.0D) > 1.0E-6D;
	}

	public TormentorLarvaeEntity(EntityType<TormentorLarvaeEntity> type, Level world) {
		super(type, world);
		xpReward = 50;
		setNoAi(false);
		// Together with the flying navigation and forced no-gravity, this makes the mob steer
		// through the air.
		this.moveControl = new FlyingMoveControl(this, 10, true);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(SHOOT, false);
		builder.define(ULTIMATE_FACING_TARGET, -1);
		builder.define(ULTIMATE_BONUS_ID, -1);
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

	protected PathNavigation createNavigation(Level world) {
		return new FlyingPathNavigation(this, world);
	}

	@Override
	protected void registerGoals() {
		super.registerGoals();
		// Priority 1, so attacking takes precedence over strolling and looking around.
		this.goalSelector.addGoal(1, new MeleeAttackGoal(this, 1.2, false) {
			protected boolean canPerformAttack(LivingEntity entity) {
				// A swing needs the cooldown to be ready, a squared distance under 16 (closer than
				// 4 blocks) and a clear line of sight.
				return this.isTimeToAttack() && this.mob.distanceToSqr(entity) < 16 && this.mob.getSensing().hasLineOfSight(entity);
			}
		});
		// Retaliates against whatever hurt it and alerts nearby mobs of the same kind.
		this.targetSelector.addGoal(2, new HurtByTargetGoal(this).setAlertOthers());
		this.goalSelector.addGoal(3, new RandomStrollGoal(this, 0.8, 20) {
			@Override
			protected Vec3 getPosition() {
				RandomSource random = TormentorLarvaeEntity.this.getRandom();
				// Each axis gets an offset in ±16, including Y, since the mob flies. Example: a
				// random value of 0.75 gives (0.75*2-1)*16 = +8 blocks.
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
		// The hurt sound is looked up in the registry by id on every call.
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("entity.generic.hurt"));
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
		// This runs first, with the attacking entity, so it also runs for hits that are rejected
		// below.
		TormentorVoidlasherSummonEntityIsHurtProcedure.execute(sourceentity);
		if (damagesource.is(DamageTypes.IN_FIRE))
			return false;
		// Potion splashes and lingering clouds are rejected by their direct entity rather than by
		// damage type.
		if (damagesource.getDirectEntity() instanceof AbstractThrownPotion || damagesource.getDirectEntity() instanceof AreaEffectCloud)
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
		// Whatever passes the filters goes through the per-source immunity windows.
		return ultimateDamageHit(level, damagesource, amount);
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
	public SpawnGroupData finalizeSpawn(ServerLevelAccessor world, DifficultyInstance difficulty, EntitySpawnReason reason, @Nullable SpawnGroupData livingdata) {
		// Super runs first so the spawn procedure sees a fully initialised mob. The spawn data
		// from super is returned unchanged.
		SpawnGroupData retval = super.finalizeSpawn(world, difficulty, reason, livingdata);
		TormentorLarvaeOnInitialEntitySpawnProcedure.execute(world, this.getX(), this.getY(), this.getZ(), this);
		return retval;
	}

	@Override
	public void addAdditionalSaveData(ValueOutput valueOutput) {
		super.addAdditionalSaveData(valueOutput);
		valueOutput.putString("Texture", this.getTexture());
		valueOutput.putInt("Datasizevar", this.entityData.get(DATA_sizevar));
		valueOutput.putString("AnimationProcedure", this.entityData.get(ANIMATION));
	}

	@Override
	public void readAdditionalSaveData(ValueInput valueInput) {
		super.readAdditionalSaveData(valueInput);
		// Missing keys fall back to the default texture, to "undefined" (no pending animation) and
		// to 0.
		this.setTexture(valueInput.getStringOr("Texture", "tinytormentor"));
		this.entityData.set(ANIMATION, valueInput.getStringOr("AnimationProcedure", "undefined"));
		this.entityData.set(DATA_sizevar, valueInput.getIntOr("Datasizevar", 0));
	}

	@Override
	public void baseTick() {
		if (this.level().isClientSide()) {
			String synced = this.getSyncedAnimation();

			if (!"undefined".equals(synced)) {
				// The client clears its local copy so a request is applied only once. A later
				// change from the server arrives as a new value.
				this.entityData.set(ANIMATION, "undefined");
				this.animationprocedure = synced;
			}

			this.applySyncedControllerAnimations();
		}

		if (!this.level().isClientSide()) {
			// Runs before the reset so the target is pruned once per server tick.
			this.clearInvalidAttackTarget();
			// A requested animation has been sent to clients by now, so the server returns its
			// synced value to "undefined" and a repeated request changes the value again.
			this.entityData.set(ANIMATION, "undefined");
		}

		// The tick procedure runs after vanilla ticking, and refreshDimensions then picks up any
		// scale it changed.
		super.baseTick();
		TormentLarvaeTickProcedure.execute(this.level(), this.getX(), this.getY(), this.getZ(), this);

		this.refreshDimensions();
	}

	@Override
	public EntityDimensions getDefaultDimensions(Pose pose) {
		Entity entity = this;
		Level world = this.level();
		double x = this.getX();
		double y = this.getY();
		double z = this.getZ();

		// The vanilla size for the pose is multiplied by the scale procedure's result on each
		// call, so the bounding box follows it after refreshDimensions.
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
		super.setNoGravity(true);
	}

	@Override
	public void aiStep() {
		super.aiStep();
		// Reapplied after super.aiStep so gravity stays off, then the facing target is
		// re-published.
		this.setNoGravity(true);
		this.ultimateUpdateTargetFacing();
	}

	public static void init() {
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

	/**
	 * Loops idle only while no procedure animation is active, and otherwise stops so that the
	 * procedure controller drives the bones alone.
	 */
	private PlayState movementPredicate(AnimationTest<TormentorLarvaeEntity> event) {
		if (this.animationprocedure.equals("empty")) {
			return event.setAndContinue(RawAnimation.begin().thenLoop("animation.tinytormentor.idle"));
		}
		return PlayState.STOP;
	}

	/**
	 * Last animation started by the procedure controller. Comparing against it tells a new request
	 * from one already playing.
	 */
	String prevAnim = "empty";

	/**
	 * Starts a request once when it differs from prevAnim, then watches it. A looping or
	 * hold-on-last-frame animation keeps running until animationprocedure changes.
	 */
	private PlayState procedurePredicate(AnimationTest<TormentorLarvaeEntity> event) {
		if (this.animationprocedure.equals("empty")) {
			prevAnim = "empty";
			return PlayState.STOP;
		} else if (!this.animationprocedure.equals(prevAnim)) {
			// The transition controller plays the new animation in place of the old one without
			// waiting for it to end.
			TransitionAnimationController.play((AnimationController<?>) event.controller(), RawAnimation.begin().thenPlay(this.animationprocedure));
			prevAnim = this.animationprocedure;
		} else {
			// A finished play-once animation resets the procedure so it can be triggered again.
			if (hasPlayOnceAnimationFinished((AnimationController<?>) event.controller())) {
				this.animationprocedure = "empty";
				prevAnim = "empty";
				return PlayState.STOP;
			}
		}
		return PlayState.CONTINUE;
	}

	/**
	 * True as soon as the controller itself reports that the animation finished.
	 */
	private static boolean hasAnimationPlaybackFinished(AnimationController<?> controller) {
		if (controller.hasAnimationFinished())
			return true;

		// A finished animation point no longer moving any bones also counts as done.
		AnimationPoint point = controller.getCurrentAnimationPoint();
		return point != null && point.hasFinished() && !controller.isAnimatingBones();
	}

	/**
	 * True only when playback has ended and the loop type neither loops nor holds. With no
	 * animation point left after the end, it also counts as done.
	 */
	private static boolean hasPlayOnceAnimationFinished(AnimationController<?> controller) {
		if (!hasAnimationPlaybackFinished(controller))
			return false;

		AnimationPoint point = controller.getCurrentAnimationPoint();
		if (point == null)
			return true;

		// A DEFAULT loop type on the point defers to the loop type of the animation itself.
		LoopType loopType = point.loopType() == LoopType.DEFAULT
				? point.animation().loopType()
				: point.loopType();
		return loopType != LoopType.HOLD_ON_LAST_FRAME && loopType != LoopType.LOOP;
	}

	@Override
	protected void tickDeath() {
		++this.deathTime;
		if (this.deathTime == 20) {
			this.remove(Entity.RemovalReason.KILLED);
		}
	}

	public String getSyncedAnimation() {
		return this.entityData.get(ANIMATION);
	}

	/**
	 * Updates the synced value for clients and the local value together.
	 */
	public void setAnimation(String animation) {
		this.entityData.set(ANIMATION, animation);
		this.animationprocedure = animation;
		// Cleared so that no named controller can send "empty" to end this animation.
		this.procedureControllerRequester = "";
	}

	public void applySyncedControllerAnimations() {
	}

	/**
	 * A blank controller name acts like setAnimation. A named controller may set any animation,
	 * but it can only clear with "empty" if it made the last request. Example: "a" sets an
	 * animation and "b" then sends "empty", which is ignored; "a" sending "empty" clears it.
	 */
	public void setControllerAnimation(String controller, String animation) {
		if (controller == null || controller.isBlank()) {
			this.setAnimation(animation);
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
	 * Every controller name reads the same single procedure animation.
	 */
	public String getControllerAnimation(String controller) {
		if (controller == null || controller.isBlank())
			return this.animationprocedure;

		switch (controller) {
			default -> {
				return this.animationprocedure;
			}
		}
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		if (this.geckoPreviewActive()) {
			// A preview uses one controller with no transition time. A one-shot preview holds its
			// last frame, and the others loop.
			if (!this.geckoPreviewStatic())
				data.add(new TransitionAnimationController<>("preview", 0, event -> event.setAndContinue(this.geckoPreviewOneShot ? RawAnimation.begin().thenPlayAndHold(this.geckoPreviewAnimation) : RawAnimation.begin().thenLoop(this.geckoPreviewAnimation))));
			return;
		}
		// Both normal controllers blend over 5 ticks and spawn particles from keyframes in the
		// same way.
		data.add(new TransitionAnimationController<>("movement", 5, this::movementPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new TransitionAnimationController<>("procedure", 5, this::procedurePredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
	}

	// Keyframe effects that are not registered particle ids are reported once and not spawned.
	private static final Set<String> UNKNOWN_PARTICLE_EFFECTS = ConcurrentHashMap.newKeySet();

	/**
	 * Spawns the keyframe's particle at the mob's mid-height with zero velocity.
	 */
	private void spawnKeyframeParticle(KeyFrameEvent<TormentorLarvaeEntity, ParticleKeyframeData> event) {
		String effect = event.keyframeData().getEffect();
		Identifier id = Identifier.tryParse(effect);
		// Only SimpleParticleType entries qualify, so particle types that need extra options are
		// treated as unknown.
		if (id == null || !(BuiltInRegistries.PARTICLE_TYPE.getValue(id) instanceof SimpleParticleType particle)) {
			if (UNKNOWN_PARTICLE_EFFECTS.add(effect))
				LanvirelMod.LOGGER.warn("Particle keyframe effect \"{}\" in TormentorLarvae animations is not a registered particle id, so nothing is spawned", effect);
			return;
		}
		this.level().addParticle(particle, this.getX(), this.getY() + this.getBbHeight() * 0.5D, this.getZ(), 0.0D, 0.0D, 0.0D);
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return cache;
	}

	@Override
	public net.minecraft.world.entity.Entity geckoRendererBonusHitbox() {
		if (this.level().isClientSide()) {
			net.minecraft.world.entity.Entity tracked = this.level().getEntity(this.entityData.get(ULTIMATE_BONUS_ID));
			return tracked instanceof UltimateBonusHitbox && !tracked.isRemoved() ? tracked : null;
		}
		return this.bonusAttackHitbox;
	}
	private static final EntityDataAccessor<Integer> ULTIMATE_BONUS_ID = SynchedEntityData.defineId(TormentorLarvaeEntity.class, EntityDataSerializers.INT);
	/**
	 * Only assigned on the server, once the hitbox entity has been added to the level.
	 */
	private UltimateBonusHitbox bonusAttackHitbox;
	/**
	 * Set to true only for the duration of ultimateHurtBonus.
	 */
	private boolean ultimateForwardingBonusDamage;

	@Override
	public boolean isMultipartEntity() { return true; }

	/**
	 * Returns either no part or exactly the one live bonus hitbox, found the same way as for the
	 * renderer.
	 */
	public UltimateBonusHitbox[] getParts() {
		UltimateBonusHitbox part = this.bonusAttackHitbox;
		if (this.level().isClientSide()) {
			net.minecraft.world.entity.Entity tracked = this.level().getEntity(this.entityData.get(ULTIMATE_BONUS_ID));
			part = tracked instanceof UltimateBonusHitbox hitbox ? hitbox : null;
		}
		return part == null || part.isRemoved() ? new UltimateBonusHitbox[0] : new UltimateBonusHitbox[]{part};
	}
	@Override
	public void tick() {
		super.tick();
		if (this.level() instanceof ServerLevel server && (this.isAlive() && !this.isRemoved())) {
			if (this.bonusAttackHitbox == null || this.bonusAttackHitbox.isRemoved()) {
				UltimateBonusHitbox part = new UltimateBonusHitbox(this, 8.0F, 20.0F, 0.0F, 0.0F, 0.0F);
				// The field and synced id change only if the level accepted the entity, so a
				// failed add is retried on the next tick.
				if (server.addFreshEntity(part)) {
					this.bonusAttackHitbox = part;
					this.entityData.set(ULTIMATE_BONUS_ID, part.getId());
				}
			}
			// Moves the hitbox along with its owner on every server tick.
			if (this.bonusAttackHitbox != null)
				this.bonusAttackHitbox.followParent();
		}
	}

	@Override
	public void remove(Entity.RemovalReason reason) {
		if (this.bonusAttackHitbox != null) this.bonusAttackHitbox.discard();
		super.remove(reason);
	}

	@Override
	public boolean ultimateHurtBonus(ServerLevel level, DamageSource source, float amount) {
		boolean previous = this.ultimateForwardingBonusDamage;
		this.ultimateForwardingBonusDamage = true;
		try {
			boolean accepted = this.hurtServer(level, source, amount);
			// A living attacker other than the mob itself is credited with the hit only when the
			// damage was accepted and positive.
			if (accepted && amount > 0.0F && source.getEntity() instanceof LivingEntity attacker && attacker != this)
				attacker.setLastHurtMob(this);
			return accepted;
		} finally {
			this.ultimateForwardingBonusDamage = previous;
		}
	}

	private static final EntityDataAccessor<Integer> ULTIMATE_FACING_TARGET = SynchedEntityData.defineId(TormentorLarvaeEntity.class, EntityDataSerializers.INT);

	/**
	 * Server only. -1 is published when there is no live target, or when the mob is dead, sleeping
	 * or riding.
	 */
	private void ultimateUpdateTargetFacing() {
		if (this.level().isClientSide()) return;
		LivingEntity target = this.getTarget();
		boolean allowed = target != null && target.isAlive() && this.isAlive() && !this.isSleeping() && !this.isPassenger();
		int id = allowed ? target.getId() : -1;
		// Writes only when the id changes, which avoids marking the data dirty every tick.
		if (this.entityData.get(ULTIMATE_FACING_TARGET) != id)
			this.entityData.set(ULTIMATE_FACING_TARGET, id);
	}

	/**
	 * Applies the same liveness checks on both sides and returns the synced target only if it is
	 * alive.
	 */
	public LivingEntity ultimateFacingTarget() {
		if (!this.isAlive() || this.isSleeping() || this.isPassenger()) return null;
		net.minecraft.world.entity.Entity target = this.level().getEntity(this.entityData.get(ULTIMATE_FACING_TARGET));
		return target instanceof LivingEntity living && living.isAlive() ? living : null;
	}

	/**
	 * Yaw from the previous and current step of the smoothed turn, and the tick on which the
	 * current step was computed.
	 */
	private long ultimateVisualYawTick = Long.MIN_VALUE;
	private float ultimateVisualYawPrevious, ultimateVisualYawCurrent;

	/**
	 * Turns the visual yaw toward the target by at most 90 degrees per second (4.5 per tick),
	 * interpolated within the tick. Example: previous 0, target at 30, partial 0.5 gives current
	 * 4.5 and a result of 2.25.
	 */
	public float ultimateSampleVisualYaw(float partial, float baseline) {
		if (!this.isAlive() || this.isSleeping() || this.isPassenger()) {
			this.ultimateVisualYawTick = Long.MIN_VALUE;
			return baseline;
		}
		if (!Float.isFinite(baseline)) baseline = 0.0F;
		long now = this.tickCount;
		long elapsed = now - this.ultimateVisualYawTick;
		float rate = 90.0F;
		if (!Float.isFinite(rate) || rate <= 0.0F) rate = 180.0F;
		// On a first call or a tick-count rollback, the turn restarts from the caller's baseline.
		if (this.ultimateVisualYawTick == Long.MIN_VALUE || elapsed < 0L) {
			this.ultimateVisualYawPrevious = Mth.wrapDegrees(baseline);
			elapsed = 1L;
		} else if (elapsed > 0L) {
			this.ultimateVisualYawPrevious = this.ultimateVisualYawCurrent;
			elapsed = 1L;
		}
		// The step is computed once per tick. Further calls in the same tick only interpolate.
		if (this.ultimateVisualYawTick != now) {
			float desired = this.yBodyRot;
			LivingEntity target = this.ultimateFacingTarget();
			boolean facing = false;
			if (target != null) {
				double dx = target.getX() - this.getX(), dz = target.getZ() - this.getZ();
				if (dx * dx + dz * dz > 1.0E-10D) {
					// atan2(-dx, dz) gives the yaw convention in which 0 faces +Z. Without a
					// target, the desired yaw is the body rotation.
					desired = (float)Math.toDegrees(Math.atan2(-dx, dz));
					facing = true;
				}
			}
			if (!Float.isFinite(desired)) desired = baseline;
			float limit = rate / 20.0F * elapsed;
			this.ultimateVisualYawCurrent = Mth.wrapDegrees(this.ultimateVisualYawPrevious + Mth.clamp(Mth.wrapDegrees(desired - this.ultimateVisualYawPrevious), -limit, limit));
			this.ultimateVisualYawTick = now;
		}
		if (!Float.isFinite(partial)) partial = 0.0F;
		// partial is clamped to 0..1 and the change is wrapped, so interpolation takes the short
		// way around ±180.
		return Mth.wrapDegrees(this.ultimateVisualYawPrevious + Mth.wrapDegrees(this.ultimateVisualYawCurrent - this.ultimateVisualYawPrevious) * Mth.clamp(partial, 0.0F, 1.0F));
	}

	@Override
	public void makeStuckInBlock(BlockState state, Vec3 multiplier) {
		if (state.getBlock() instanceof WebBlock) return;
		super.makeStuckInBlock(state, multiplier);
	}

	/**
	 * Converts the procedure's immunity length to ticks: rounded, clamped to 0..12000, and 10 if
	 * the result is not finite. Example: 7.6 gives 8, -3 gives 0 and 20000 gives 12000.
	 */
	private int ultimateDamageTicks(double damageamount, DamageSource source) {
		net.minecraft.world.entity.Entity sourceentity = source == null ? null : source.getEntity();
		double duration = GlobalDamageImmunityProcedure.execute(this, sourceentity, damageamount);
		return Double.isFinite(duration) ? (int) Math.max(0L, Math.min(12000L, Math.round(duration))) : 10;
	}
	/**
	 * expiresAt is the game time at which the window ends. lastHit is the lastHurt value to
	 * restore for that window.
	 */
	private static final class DamageImmunityWindow { long expiresAt; float lastHit; }
	private final DamageImmunityWindow sourcedDamageWindow = new DamageImmunityWindow();
	private final DamageImmunityWindow unsourcedDamageWindow = new DamageImmunityWindow();
	/**
	 * Window that invulnerableTime and lastHurt belong to during a hit. It is null between hits,
	 * so each top-level hit reloads them from its window.
	 */
	private DamageImmunityWindow currentDamageWindow;
	/**
	 * A dead or dying target and the number of server ticks it has stayed so.
	 */
	private net.minecraft.world.entity.LivingEntity lastDeadAttackTarget;
	private int deadAttackTargetTicks;

	// Hits with and without an attacking entity each keep their own immunity window.
	private boolean ultimateDamageHit(ServerLevel level, DamageSource source, float amount) {
		// Picks the window by whether the source has an attacking entity.
		DamageImmunityWindow window = source.getEntity() == null ? unsourcedDamageWindow : sourcedDamageWindow;
		DamageImmunityWindow previousWindow = currentDamageWindow;
		int previousTimer = invulnerableTime;
		float previousHit = lastHurt;
		long now = this.level().getGameTime();
		if (window != previousWindow) {
			long remaining = Math.min(12000L, window.expiresAt - now);
			// Adds 10 so that vanilla's "timer above 10" check means the window is still open.
			// Example: a window expiring at 1015, hit at 1005, gives a timer of 20, so only damage
			// above lastHurt is applied.
			invulnerableTime = remaining > 0L ? (int) remaining + 10 : 0;
			lastHurt = window.lastHit;
		}
		currentDamageWindow = window;
		try {
			int before = invulnerableTime;
			float healthBefore = getHealth();
			// A hit is fresh when no window is open, or when its type ignores the cooldown.
			boolean fresh = before <= 10 || source.is(DamageTypeTags.BYPASSES_COOLDOWN);
			boolean accepted = super.hurtServer(level, source, amount);
			// Only when a fresh hit made vanilla start a new cooldown is that length replaced by
			// the procedure's.
			if (fresh && invulnerableTime > 10 && (accepted || invulnerableTime != before)) {
				// The duration is based on health actually lost, which excludes anything soaked by
				// absorption.
				double damageamount = Math.max(0.0D, (double) healthBefore - getHealth());
				int duration = ultimateDamageTicks(damageamount, source);
				// A duration of 0 leaves no immunity at all. Otherwise the window runs for
				// duration ticks of game time.
				invulnerableTime = duration == 0 ? 0 : duration + 10;
				window.expiresAt = now + duration;
			}
			window.lastHit = lastHurt;
			return accepted;
		} finally {
			currentDamageWindow = previousWindow;
			// In a nested call that used a different window, the outer window's timer and last hit
			// are restored.
			if (previousWindow != null && previousWindow != window) {
				invulnerableTime = previousTimer;
				lastHurt = previousHit;
			}
		}
	}

	/**
	 * Caps how much of one hit reaches health at 34. The result is min(reduced, 34 + absorption).
	 * Example: 60 with 4 absorption returns 38, so absorption takes 4 and health loses 34.
	 */
	public float ultimateApplyDamageCap(float reduced) {
		return ultimateApplyDamageCap(reduced, null);
	}

	public float ultimateApplyDamageCap(float reduced, DamageSource source) {
		// Amounts of 1.0E9 or more and GENERIC_KILL damage pass uncapped, so those kills still go
		// through.
		if (reduced >= 1.0E9F || source != null && source.is(DamageTypes.GENERIC_KILL)) return reduced;
		net.minecraft.world.entity.Entity sourceentity = source == null ? null : source.getEntity();
		// Zero, negative or non-finite amounts are returned unchanged.
		if (reduced <= 0.0F || !Float.isFinite(reduced)) return reduced;
		double absorption = Math.max(0.0F, getAbsorptionAmount());
		double damageamount = Math.max(0.0, reduced - absorption);
		if (damageamount <= 0.0) return reduced;
		double cap = 34.0;
		if (!Double.isFinite(cap)) return reduced;
		return (float) Math.min(reduced, Math.max(0.0, cap) + absorption);
	}

	@Override
	protected float getDamageAfterMagicAbsorb(DamageSource source, float amount) {
		return this.ultimateApplyDamageCap(super.getDamageAfterMagicAbsorb(source, amount), source);
	}

	private void clearInvalidAttackTarget() {
		LivingEntity target = this.getTarget();
		// Creative or spectator players are dropped as targets at once.
		if (target instanceof Player player && (player.isCreative() || player.isSpectator())) {
			this.lastDeadAttackTarget = null;
			this.deadAttackTargetTicks = 0;
			this.setTarget(null);
			return;
		}
		// A dead or dying target is dropped once it has stayed that way for 3 server ticks.
		// Switching to another dying target restarts the count.
		if (target != null && target.isDeadOrDying()) {
			if (target != this.lastDeadAttackTarget) {
				this.lastDeadAttackTarget = target;
				this.deadAttackTargetTicks = 0;
			}
			if (this.deadAttackTargetTicks < 3) this.deadAttackTargetTicks++;
			if (this.deadAttackTargetTicks >= 3) this.setTarget(null);
		} else {
			this.lastDeadAttackTarget = null;
			this.deadAttackTargetTicks = 0;
		}
	}}
