/*
 * A flying, non-despawning monster whose damage intake, ticking, spawn checks and spawn setup are
 * delegated to procedure classes, with GeckoLib animations chosen on two controllers. A string
 * field, mirrored into synced data, names a one-shot "procedure" animation. While that string is
 * "empty", the "movement" controller loops idle, fold or splay, or plays the death animation. Once
 * a one-shot animation finishes, the procedure controller resets the string to "empty" and the
 * movement controller takes over again. A separate preview mode replaces both controllers.
 * Texture, animation, timer and cycle values are synced and written to and read from save data.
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
import net.lanvirel.procedures.AlwaysTrueProcedure;
import net.lanvirel.procedures.EnormousSpiderHallucinationOnInitialEntitySpawnProcedure;
import net.lanvirel.procedures.TormentorInitialEntityIsHurtProcedure;
import net.lanvirel.procedures.TormentorInitialOnEntityTickUpdateProcedure;
import net.lanvirel.procedures.TormentorLookAroundProcedure;
import net.lanvirel.procedures.TormentorSpawnConditionProcedure;
import net.minecraft.core.BlockPos;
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
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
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
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

public class TormentorInitialEntity extends Monster implements GeckoPreviewEntity, GeoEntity, IdleAnimationAccess {
	@Override
	public String geckoIdleAnimationName() {
		return "animation.tormentor.idle";
	}
	/**
	 * When true, the preview controller plays the preview animation once and holds it rather than
	 * looping it.
	 */
	private boolean geckoPreviewOneShot;

	@Override
	public void geckoSetPreviewOneShot(boolean oneShot) {
		this.geckoPreviewOneShot = oneShot;
	}
	/**
	 * Null means preview mode is off. An empty string means a static preview with no controller.
	 * Any other value is the animation the preview controller plays.
	 */
	private String geckoPreviewAnimation = null;
	private float geckoPreviewScale = 1.0F;

	// The health limit must be raised before the synced data ids are defined
	static {
		HealthLimitSupport.raise();
	}

	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.defineId(TormentorInitialEntity.class, EntityDataSerializers.BOOLEAN);
	/**
	 * Holds the same value as animationprocedure whenever setAnimation runs, and is saved under
	 * "AnimationProcedure".
	 */
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.defineId(TormentorInitialEntity.class, EntityDataSerializers.STRING);
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.defineId(TormentorInitialEntity.class, EntityDataSerializers.STRING);
	public static final EntityDataAccessor<Integer> DATA_tormenttimer = SynchedEntityData.defineId(TormentorInitialEntity.class, EntityDataSerializers.INT);
	/**
	 * Defined with the default "none", but when the key is absent readAdditionalSaveData falls
	 * back to "" instead.
	 */
	public static final EntityDataAccessor<String> DATA_tormentcycle = SynchedEntityData.defineId(TormentorInitialEntity.class, EntityDataSerializers.STRING);
	@Override

	public void geckoSetPreviewScale(float scale) {
		this.geckoPreviewScale = scale;
	}

	public float geckoPreviewScale() {
		return this.geckoPreviewScale;
	}

	@Override
	public void geckoPreviewConfigure(String animationName) {
		// Null is stored as "", so calling this always turns preview mode on, at least in its
		// static form.
		this.geckoPreviewAnimation = animationName == null ? "" : animationName;
	}

	@Override
	public boolean geckoPreviewActive() {
		return this.geckoPreviewAnimation != null;
	}

	@Override
	public boolean geckoPreviewStatic() {
		return "".equals(this.geckoPreviewAnimation);
	}
	/**
	 * The cache is built in a field initializer from this, so it exists before the constructor
	 * body runs.
	 */
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

	private boolean swinging;
	private boolean lastloop;
	private long lastSwing;
	/**
	 * "empty" means no one-shot animation is requested. Both animation predicates compare against
	 * this exact string.
	 */
	public String animationprocedure = "empty";
	/**
	 * Holds the name of the controller that last set an animation through setControllerAnimation.
	 * Only that name may later clear the animation to "empty".
	 */
	private String procedureControllerRequester = "";

	/**
	 * Measures motion as the change from the previous tick's position (xo, yo, zo). Vertical
	 * movement is ignored because climbing is passed as false.
	 */
	private boolean ultimateAnimationMoving(boolean reported) {
		return ultimateActualMotion(reported,
				this.getX() - this.xo, this.getY() - this.yo, this.getZ() - this.zo,
				false);
	}

	/**
	 * The reported flag is not read. Any non-finite delta gives false. The threshold 1.0E-6 is
	 * squared, so it matches 0.001 blocks per tick: dx=0.001 and dz=0 give exactly 1.0E-6 and
	 * count as still, while dx=0.002 gives 4.0E-6 and counts as moving.
	 */
	private static boolean ultimateActualMotion(boolean reported,
			double actualX, double actualY, double actualZ, boolean climbing) {
		if (!Double.isFinite(actualX) || !Double.isFinite(actualY) || !Double.isFinite(actualZ))
			return false;
		double horizontalSq = actualX * actualX + actualZ * actualZ;
		double sq = horizontalSq + (climbing ? actualY * actualY : 0.0);
		return sq > 1.0E-6;
	}

	/**
	 * Persistence is required, so the entity is never despawned. FlyingMoveControl gets a maximum
	 * turn of 10 and hovers in place, which matches the flying navigation and the forced
	 * no-gravity below.
	 */
	public TormentorInitialEntity(EntityType<TormentorInitialEntity> type, Level world) {
		super(type, world);
		xpReward = 10000;
		setNoAi(false);
		setPersistenceRequired();
		this.moveControl = new FlyingMoveControl(this, 10, true);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(SHOOT, false);
		builder.define(ANIMATION, "undefined");
		builder.define(TEXTURE, "invisible");
		builder.define(DATA_tormenttimer, 0);
		builder.define(DATA_tormentcycle, "none");
	}

	public void setTexture(String texture) {
		this.entityData.set(TEXTURE, texture);
	}

	public String getTexture() {
		return this.entityData.get(TEXTURE);
	}

	public boolean canCollideWith(Entity entity) {
		return true;
	}

	@Override
	public boolean canBeCollidedWith(Entity entity) {
		this.level();
		this.getX();
		this.getY();
		this.getZ();
		// Whether other entities can collide with this one is decided entirely by
		// AlwaysTrueProcedure.
		return AlwaysTrueProcedure.execute();
	}

	@Override
	protected PathNavigation createNavigation(Level world) {
		return new FlyingPathNavigation(this, world);
	}

	@Override
	protected void registerGoals() {
		super.registerGoals();
		// The TormentorLookAroundProcedure gate is checked both when the goal starts and while it
		// continues, so a false result also ends a look that is already running.
		this.goalSelector.addGoal(1, new RandomLookAroundGoal(this) {
			@Override
			public boolean canUse() {
				double x = TormentorInitialEntity.this.getX();
				double y = TormentorInitialEntity.this.getY();
				double z = TormentorInitialEntity.this.getZ();
				Entity entity = TormentorInitialEntity.this;
				Level world = TormentorInitialEntity.this.level();
				return super.canUse() && TormentorLookAroundProcedure.execute(entity);
			}

			@Override
			public boolean canContinueToUse() {
				double x = TormentorInitialEntity.this.getX();
				double y = TormentorInitialEntity.this.getY();
				double z = TormentorInitialEntity.this.getZ();
				Entity entity = TormentorInitialEntity.this;
				Level world = TormentorInitialEntity.this.level();
				return super.canContinueToUse() && TormentorLookAroundProcedure.execute(entity);
			}
		});
	}

	@Override
	public boolean removeWhenFarAway(double distance) {
		return false;
	}

	public SoundEvent getAmbientSound() {
		// Ambient and hurt sounds are both looked up by this id on every call.
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("lanvirel:heartbeats"));
	}

	public SoundEvent getHurtSound(DamageSource ds) {
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("lanvirel:heartbeats"));
	}

	public SoundEvent getDeathSound() {
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("entity.generic.death"));
	}

	@Override
	public boolean causeFallDamage(double fallDistance, float multiplier, DamageSource damageSource) {
		return false;
	}

	@Override
	public boolean hurtServer(ServerLevel world, DamageSource damagesource, float amount) {
		double x = this.getX();
		double y = this.getY();
		double z = this.getZ();
		Level world2 = this.level();
		Entity entity = this;
		Entity sourceEntity = damagesource.getEntity();
		Entity immediateSourceEntity = damagesource.getDirectEntity();
		TormentorInitialEntityIsHurtProcedure.execute(entity);
		if (damagesource.is(DamageTypes.IN_FIRE))
			return false;
		// Only a player who is the direct entity is blocked, which means a melee hit. An arrow
		// shot by a player has the arrow as its direct entity, so it passes this check and can
		// still do damage.
		if (damagesource.getDirectEntity() instanceof Player)
			return false;
		// Thrown potions, lingering clouds and the NeoForge poison damage type are all rejected,
		// which also covers poison ticking from an effect.
		if (damagesource.getDirectEntity() instanceof AbstractThrownPotion || damagesource.getDirectEntity() instanceof AreaEffectCloud || damagesource.typeHolder().is(NeoForgeMod.POISON_DAMAGE))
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
		return super.hurtServer(world, damagesource, amount);
	}

	@Override
	public boolean ignoreExplosion(Explosion explosion) {
		return true;
	}

	public boolean fireImmune() {
		return true;
	}

	@Override
	public SpawnGroupData finalizeSpawn(ServerLevelAccessor world, DifficultyInstance difficulty, EntitySpawnReason reason, @Nullable SpawnGroupData spawnGroupData) {
		// The base spawn setup runs first, then the spawn procedure sees the initialized entity.
		// The base result is returned unchanged.
		SpawnGroupData retval = super.finalizeSpawn(world, difficulty, reason, spawnGroupData);
		{
			EnormousSpiderHallucinationOnInitialEntitySpawnProcedure.execute(this);
		}
		return retval;
	}

	@Override

	public void addAdditionalSaveData(ValueOutput valueOutput) {
		super.addAdditionalSaveData(valueOutput);

		valueOutput.putString("Texture", this.getTexture());
		valueOutput.putInt("Datatormenttimer", (this.entityData.get(DATA_tormenttimer)));
		valueOutput.putString("Datatormentcycle", (this.entityData.get(DATA_tormentcycle)));
		valueOutput.putString("AnimationProcedure", this.entityData.get(ANIMATION));
	}

	@Override
	public void readAdditionalSaveData(ValueInput valueInput) {
		super.readAdditionalSaveData(valueInput);
		this.setTexture(valueInput.getStringOr("Texture", "invisible"));
		this.entityData.set(ANIMATION, valueInput.getStringOr("AnimationProcedure", "undefined"));
		this.entityData.set(DATA_tormenttimer, valueInput.getIntOr("Datatormenttimer", 0));
		this.entityData.set(DATA_tormentcycle, valueInput.getStringOr("Datatormentcycle", ""));
	}

	@Override

	public void baseTick() {
		if (!this.level().isClientSide())
			clearInvalidAttackTarget();
		super.baseTick();
		TormentorInitialOnEntityTickUpdateProcedure.execute(this.level(), this.getX(), this.getY(), this.getZ(), this);
		this.refreshDimensions();
	}

	@Override
	public EntityDimensions getDefaultDimensions(Pose pose) {
		// scale(1f) keeps the registered size. The eye height is fixed at 10 blocks for every
		// pose.
		return super.getDefaultDimensions(pose).scale(1f).withEyeHeight(10.0f);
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

	/**
	 * The argument is ignored, so gravity can never be switched back on. aiStep also reasserts
	 * this every tick.
	 */
	@Override
	public void setNoGravity(boolean ignored) {
		super.setNoGravity(true);
	}

	@Override
	public void aiStep() {
		super.aiStep();
		this.setNoGravity(true);
	}

	public static void init(RegisterSpawnPlacementsEvent event) {
		// REPLACE overrides any placement predicate already registered for this type. The decision
		// uses only the world, so the candidate position and spawn reason have no effect.
		event.register(LanvirelModEntities.TORMENTOR_INITIAL.get(), SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (entityType, world, reason, pos, random) -> {
			double x = pos.getX();
			double y = pos.getY();
			double z = pos.getZ();
			return (TormentorSpawnConditionProcedure.execute(world));
		}, RegisterSpawnPlacementsEvent.Operation.REPLACE);
	}

	/**
	 * Returns the builder without building it. The large health value depends on the limit being
	 * raised in the static block.
	 */
	public static AttributeSupplier.Builder createAttributes() {
		AttributeSupplier.Builder builder = Mob.createMobAttributes();
		builder = builder.add(Attributes.MOVEMENT_SPEED, 0.3);
		builder = builder.add(Attributes.MAX_HEALTH, 10000);
		builder = builder.add(Attributes.ARMOR, 100);
		builder = builder.add(Attributes.ATTACK_DAMAGE, 70);
		builder = builder.add(Attributes.FOLLOW_RANGE, 500);
		builder = builder.add(Attributes.TEMPT_RANGE, 10);
		builder = builder.add(Attributes.STEP_HEIGHT, 0.6);
		builder = builder.add(Attributes.KNOCKBACK_RESISTANCE, 10);
		builder = builder.add(Attributes.ATTACK_KNOCKBACK, 20);
		builder = builder.add(Attributes.FLYING_SPEED, 0.3);
		return builder;
	}

	/**
	 * Drives animation only while no procedure animation is requested, and returns STOP otherwise
	 * so the procedure controller is in sole control. Shift is checked before sprint, so a mob
	 * that is both plays fold. Death plays once instead of looping.
	 */
	private PlayState movementPredicate(AnimationTest<TormentorInitialEntity> event) {
		if (this.animationprocedure.equals("empty")) {

			if (!this.isDeadOrDying()) {
				if (this.isShiftKeyDown()) {
					return event.setAndContinue(RawAnimation.begin().thenLoop("animation.tormentor.fold"));
				}

				if (this.isSprinting()) {
					return event.setAndContinue(RawAnimation.begin().thenLoop("animation.tormentor.splay"));
				}

				return event.setAndContinue(RawAnimation.begin().thenLoop("animation.tormentor.idle"));
			}
			return event.setAndContinue(RawAnimation.begin().thenPlay("animation.tormentor.death"));
		}
		return PlayState.STOP;
	}

	/**
	 * Holds the last animation the procedure controller started. A new request is detected by
	 * comparing against it.
	 */
	String prevAnim = "empty";

	/**
	 * After setAnimation("x"), the next call sees "x" differ from prevAnim, starts it and records
	 * it. Later calls only wait for it to finish; re-requesting "x" meanwhile does not restart it.
	 * When a one-shot finishes, both strings reset to "empty" and STOP hands control back to the
	 * movement controller. Looping and held animations never count as finished, so they stay until
	 * something sets "empty".
	 */
	private PlayState procedurePredicate(AnimationTest<TormentorInitialEntity> event) {
		if (this.animationprocedure.equals("empty")) {
			prevAnim = "empty";
			return PlayState.STOP;
		}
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
	 * Playback counts as finished if the controller reports it, or if the current point has ended
	 * and no bones are still being animated.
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
		// DEFAULT defers to the animation's own loop type. LOOP and HOLD_ON_LAST_FRAME never count
		// as finished, and a finished controller with no current point counts as finished.
		var loopType = point.loopType() == LoopType.DEFAULT ? point.animation().loopType() : point.loopType();
		if (loopType == LoopType.HOLD_ON_LAST_FRAME || loopType == LoopType.LOOP)
			return false;
		return true;
	}

	@Override
	protected void tickDeath() {
		++this.deathTime;
		if (this.deathTime == (20 * 62.6)) {
			this.remove(TormentorInitialEntity.RemovalReason.KILLED);
		}
	}

	public String getSyncedAnimation() {
		return this.entityData.get(ANIMATION);
	}

	/**
	 * Writes both the synced value and the local field. It also clears the requester, so a later
	 * "empty" sent under a controller name is ignored until that name sets an animation itself.
	 */
	public void setAnimation(String animation) {
		this.entityData.set(ANIMATION, animation);
		this.animationprocedure = animation;
		this.procedureControllerRequester = "";
	}

	public void applySyncedControllerAnimations() {
	}

	/**
	 * A null or blank name goes straight to setAnimation with no check. For example, if "A" sets
	 * "swing", then "B" sending "empty" is ignored, while "A" sending "empty" clears it. Non-empty
	 * requests from any name always take effect and take over ownership.
	 */
	public void setControllerAnimation(String controllerName, String animation) {
		if (controllerName == null || controllerName.isBlank()) {
			this.setAnimation(animation);
			return;
		}
		switch (controllerName) {
			default -> {
				if ("empty".equals(animation) && !controllerName.equals(this.procedureControllerRequester)) {
					return;
				}
				this.setAnimation(animation);
				this.procedureControllerRequester = controllerName;
			}
		}
	}

	/**
	 * Every controller name, including a blank one, reads the single shared animationprocedure.
	 */
	public String getControllerAnimation(String controllerName) {
		if (controllerName == null || controllerName.isBlank()) {
			return this.animationprocedure;
		}
		switch (controllerName) {
			default -> {
				return this.animationprocedure;
			}
		}
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		if (this.geckoPreviewActive()) {
			if (!this.geckoPreviewStatic()) {
				data.add(new TransitionAnimationController<>("preview", 0,
						event -> event.setAndContinue(this.geckoPreviewOneShot
								? RawAnimation.begin().thenPlayAndHold(this.geckoPreviewAnimation)
								: RawAnimation.begin().thenLoop(this.geckoPreviewAnimation)))
				);
			}
			return;
		}
		data.add(new TransitionAnimationController<>("movement", 60, this::movementPredicate)
				.setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new TransitionAnimationController<>("procedure", 60, this::procedurePredicate)
				.setParticleKeyframeHandler(this::spawnKeyframeParticle));
	}

	/**
	 * Shared by all instances, so each unknown effect string is logged at most once per run.
	 */
	private static final Set<String> UNKNOWN_PARTICLE_EFFECTS = ConcurrentHashMap.newKeySet();

	/**
	 * Spawns the particle at mid-height with zero velocity, but only for entries that parse as an
	 * id and resolve to a SimpleParticleType. Anything else, such as a particle type that needs
	 * options, triggers the one-time warning instead.
	 */
	private void spawnKeyframeParticle(KeyFrameEvent<TormentorInitialEntity, ParticleKeyframeData> event) {
		String effect = event.keyframeData().getEffect();
		Identifier particleId = Identifier.tryParse(effect);
		if (particleId != null && BuiltInRegistries.PARTICLE_TYPE.getValue(particleId) instanceof SimpleParticleType particle) {
			this.level().addParticle(particle, this.getX(), this.getY() + this.getBbHeight() * 0.5, this.getZ(), 0.0, 0.0, 0.0);
		} else if (UNKNOWN_PARTICLE_EFFECTS.add(effect)) {
			LanvirelMod.LOGGER.warn("Particle keyframe effect \"{}\" in TormentorInitial animations is not a registered particle id, so nothing is spawned", effect);
		}
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}

	@Override
	public void makeStuckInBlock(BlockState blockstate, Vec3 motionmultiplier) {
		// Cobwebs never slow this entity. Other blocks keep the normal stuck behavior.
		if (blockstate.getBlock() instanceof WebBlock)
			return;
		super.makeStuckInBlock(blockstate, motionmultiplier);
	}

	/**
	 * Tracks which dying target is being counted and for how many consecutive ticks it has been
	 * seen dying.
	 */
	private LivingEntity lastDeadAttackTarget;
	private int deadAttackTargetTicks;

	/**
	 * A creative or spectator player target is dropped at once. A dying target is dropped on its
	 * third consecutive tick: the count goes 1, 2, 3, and setTarget(null) runs at 3. Switching to
	 * a different dying target restarts the count, and a live target or no target resets it.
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
