/*
 * A flying, persistent monster with GeckoLib animation, a separate bonus hitbox entity,
 * damage-type filtering, per-source immunity windows and a capped damage intake. Server procedures
 * request animations through setAnimation or setControllerAnimation, which write the synced
 * ANIMATION string. The client's baseTick copies that string into animationprocedure, and the
 * procedure controller plays it, while the movement controller only runs when animationprocedure
 * is "empty". Incoming damage goes from hurtServer through ultimateDamageHit into vanilla
 * handling, where getDamageAfterMagicAbsorb applies the cap. Hits on the bonus hitbox reach the
 * same path through ultimateHurtBonus, and each server tick respawns the hitbox if needed and
 * moves it along with the body.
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

import java.util.function.Predicate;

import net.lanvirel.LanvirelMod;
import net.lanvirel.client.animation.TransitionAnimationController;
import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.mixin.UltimateSpawnPlacementsAccessor;
import net.lanvirel.procedures.BossDeathProcedure;
import net.lanvirel.procedures.GlobalDamageImmunityProcedure;
import net.lanvirel.procedures.TormentorVoidlasherSummonEntityDiesProcedure;
import net.lanvirel.procedures.TormentorVoidlasherSummonEntityIsHurtProcedure;
import net.lanvirel.procedures.TormentorVoidlasherSummonOnEntityTickUpdateProcedure;
import net.lanvirel.procedures.TormentorVoidlasherSummonOnInitialEntitySpawnProcedure;
import net.lanvirel.procedures.VoidlasherNaturalSpawnProcedure;
import net.fabricmc.fabric.api.biome.v1.BiomeModifications;
import net.fabricmc.fabric.api.biome.v1.BiomeSelectionContext;
import net.fabricmc.fabric.api.biome.v1.BiomeSelectors;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.DamageTypeTags;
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
import net.minecraft.world.entity.MobCategory;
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
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.WebBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Besides the vanilla mob behaviour, the class also acts as a preview model, as the owner of a
 * bonus hitbox, and as the source of a smoothed visual yaw that turns toward the synced attack
 * target.
 */
public class TormentorVoidlasherSummonEntity extends Monster
		implements GeckoPreviewEntity, GeoEntity, UltimateBonusHitbox.Owner, BonusHitboxDebugSource, AttackboxDimensions, IdleAnimationAccess {
	/**
	 * When true, the preview controller plays the preview animation once and holds its last frame;
	 * when false, it loops the animation.
	 */
	private boolean geckoPreviewOneShot;

	@Override
	public String geckoIdleAnimationName() {
		return "animation.dvl.aggressivefly";
	}

	@Override
	public void geckoSetPreviewOneShot(boolean once) {
		this.geckoPreviewOneShot = once;
	}

	/**
	 * Null means no preview, so the normal controllers are registered. An empty string means a
	 * static preview with no controller, and any other value is the animation that the preview
	 * controller plays.
	 */
	private String geckoPreviewAnimation = null;
	private float geckoPreviewScale = 1.0f;

	@Override
	public void geckoSetPreviewScale(float scale) {
		this.geckoPreviewScale = scale;
	}

	public float geckoPreviewScale() {
		return geckoPreviewScale;
	}

	@Override
	public void geckoPreviewConfigure(String animation) {
		// A null animation configures a static preview.
		this.geckoPreviewAnimation = animation == null ? "" : animation;
	}

	/**
	 * A static preview also counts as active, because it stores "" rather than null.
	 */
	@Override
	public boolean geckoPreviewActive() {
		return geckoPreviewAnimation != null;
	}

	@Override
	public boolean geckoPreviewStatic() {
		return "".equals(geckoPreviewAnimation);
	}

	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.defineId(TormentorVoidlasherSummonEntity.class, EntityDataSerializers.BOOLEAN);
	/**
	 * Server-to-client channel for procedure animations. "undefined" means that no new request is
	 * pending.
	 */
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.defineId(TormentorVoidlasherSummonEntity.class, EntityDataSerializers.STRING);
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.defineId(TormentorVoidlasherSummonEntity.class, EntityDataSerializers.STRING);
	/**
	 * Saved under "Datacurrentattack" and "Dataattacktimer". A fresh entity starts with "none" and
	 * 0, while a loaded entity that lacks the attack key gets "".
	 */
	public static final EntityDataAccessor<String> DATA_currentattack = SynchedEntityData.defineId(TormentorVoidlasherSummonEntity.class, EntityDataSerializers.STRING);
	public static final EntityDataAccessor<Integer> DATA_attacktimer = SynchedEntityData.defineId(TormentorVoidlasherSummonEntity.class, EntityDataSerializers.INT);
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	/**
	 * swinging and lastSwing mark a swing window that lasts 7 game ticks, which attackingPredicate
	 * uses to start the attack animation once per swing.
	 */
	private boolean swinging;
	private boolean lastloop;
	private long lastSwing;
	/**
	 * Name of the procedure animation held on this side. "empty" means there is none, and only in
	 * that case does movementPredicate pick a looping animation.
	 */
	public String animationprocedure = "empty";
	// Controller that issued the last procedure animation; see
	// setControllerAnimation for the ownership rule.
	private String procedureControllerRequester = "";
	// Last ticks with actual horizontal movement, so movement animations can
	// coast briefly after the mob stops.
	private long ultimateLastMovementTick = Long.MIN_VALUE;
	private long ultimateLastFacingMovementTick = Long.MIN_VALUE;

	/**
	 * Reports real horizontal movement this tick, or else lets the animation coast. After a stop
	 * it stays true for up to 10 ticks if the last movement happened while facing a target, and
	 * for 3 ticks otherwise. Example: with the last move at tick 100 and a target present, tick
	 * 108 gives stoppedFor 8 and returns true; with no target, tick 104 gives 4 and returns false.
	 */
	private boolean ultimateAnimationMoving(boolean reported) {
		long tick = this.tickCount;
		if (ultimateActualMotion(reported, this.getX() - this.xo, this.getY() - this.yo,
				this.getZ() - this.zo, false)) {
			ultimateLastMovementTick = tick;
			if (ultimateFacingTarget() != null)
				ultimateLastFacingMovementTick = tick;
			return true;
		}
		// A tick count below the recorded tick can only appear after the counter changes, so that
		// case counts as not moving rather than producing a negative gap.
		if (ultimateLastMovementTick == Long.MIN_VALUE || tick < ultimateLastMovementTick)
			return false;
		long stoppedFor = tick - ultimateLastMovementTick;
		// If a target shows up within 10 ticks of stopping, the last movement counts as facing
		// movement after the fact, which extends the coast from 3 ticks to 10.
		if (stoppedFor <= 10L && ultimateFacingTarget() != null)
			ultimateLastFacingMovementTick = ultimateLastMovementTick;
		if (ultimateLastFacingMovementTick == ultimateLastMovementTick)
			return stoppedFor <= 10L;
		return stoppedFor <= 3L;
	}

	/**
	 * The squared distance is compared with 1.0E-6, so more than 0.001 blocks of movement per tick
	 * counts. The caller passes climbing as false, so vertical drift is ignored, and NaN or
	 * infinite deltas count as no motion.
	 */
	private static boolean ultimateActualMotion(boolean reported, double dx, double dy, double dz, boolean climbing) {
		// Only actual displacement counts; the reported flag is not used.
		return Double.isFinite(dx) && Double.isFinite(dy) && Double.isFinite(dz)
				&& dx * dx + dz * dz + (climbing ? dy * dy : 0.0D) > 1.0E-6D;
	}

	/**
	 * Grants 500 experience and is never despawned for distance. The flying move control turns at
	 * most 10 degrees per step and has hovering enabled.
	 */
	public TormentorVoidlasherSummonEntity(EntityType<TormentorVoidlasherSummonEntity> type, Level world) {
		super(type, world);
		xpReward = 500;
		setNoAi(false);
		setPersistenceRequired();
		this.moveControl = new FlyingMoveControl(this, 10, true);
	}

	/**
	 * Each synced accessor needs a default here before it is read. A value of -1 for the facing
	 * target and for the bonus id means that no entity is linked.
	 */
	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(SHOOT, false);
		builder.define(ULTIMATE_FACING_TARGET, -1);
		builder.define(ULTIMATE_BONUS_ID, -1);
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
		// The mob retaliates against whoever hurts it, and alerts nearby mobs of the same type.
		this.targetSelector.addGoal(1, (new HurtByTargetGoal(this)).setAlertOthers());
	}

	@Override
	public boolean removeWhenFarAway(double distanceToClosestPlayer) {
		return false;
	}

	@Override
	protected Vec3 getPassengerAttachmentPoint(Entity entity, EntityDimensions dimensions, float scale) {
		// Riders sit one block higher than the default attachment point.
		return super.getPassengerAttachmentPoint(entity, dimensions, scale).add(0, 1, 0);
	}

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

	/**
	 * Damage types and sources listed below are rejected outright, with a false return meaning no
	 * damage and no cooldown change. Everything else goes to ultimateDamageHit, which manages the
	 * immunity windows before vanilla handling.
	 */
	@Override
	public boolean hurtServer(ServerLevel level, DamageSource damagesource, float amount) {
		double x = this.getX();
		double y = this.getY();
		double z = this.getZ();
		Level world = this.level();
		Entity entity = this;
		Entity sourceentity = damagesource.getEntity();
		Entity immediatesourceentity = damagesource.getDirectEntity();
		// Runs before every filter, so the hurt procedure also fires for hits that are rejected
		// below. It receives null for damage without a causing entity.
		TormentorVoidlasherSummonEntityIsHurtProcedure.execute(sourceentity);
		if (damagesource.is(DamageTypes.IN_FIRE)) {
			return false;
		}
		// Thrown potions and lingering clouds are filtered by their direct entity rather than by
		// damage type, so every effect they deliver is blocked.
		if (damagesource.getDirectEntity() instanceof AbstractThrownPotion) {
			return false;
		}
		if (damagesource.getDirectEntity() instanceof AreaEffectCloud) {
			return false;
		}
		if (damagesource.is(DamageTypes.FALL)) {
			return false;
		}
		if (damagesource.is(DamageTypes.CACTUS)) {
			return false;
		}
		if (damagesource.is(DamageTypes.DROWN)) {
			return false;
		}
		if (damagesource.is(DamageTypes.LIGHTNING_BOLT)) {
			return false;
		}
		if (damagesource.is(DamageTypes.EXPLOSION) || damagesource.is(DamageTypes.PLAYER_EXPLOSION)) {
			return false;
		}
		if (damagesource.is(DamageTypes.DRAGON_BREATH)) {
			return false;
		}
		if (damagesource.is(DamageTypes.WITHER) || damagesource.is(DamageTypes.WITHER_SKULL)) {
			return false;
		}
		return ultimateDamageHit(level, damagesource, amount);
	}

	/**
	 * Explosions skip this entity, and the explosion damage types are refused in hurtServer as
	 * well.
	 */
	@Override
	public boolean ignoreExplosion(Explosion explosion) {
		return true;
	}

	@Override
	public boolean fireImmune() {
		return true;
	}

	/**
	 * The vanilla death logic runs first, then the death procedure at the current position with
	 * the killer, which may be null.
	 */
	@Override
	public void die(DamageSource source) {
		super.die(source);
		TormentorVoidlasherSummonEntityDiesProcedure.execute(this.level(), this.getX(), this.getY(), this.getZ(), source.getEntity());
	}

	/**
	 * The spawn procedure runs after vanilla finalization, so it sees the finished spawn state.
	 * The vanilla group data is returned unchanged.
	 */
	@Override
	public SpawnGroupData finalizeSpawn(ServerLevelAccessor world, DifficultyInstance difficulty, EntitySpawnReason spawnReason, @Nullable SpawnGroupData spawnGroupData) {
		SpawnGroupData retval = super.finalizeSpawn(world, difficulty, spawnReason, spawnGroupData);
		TormentorVoidlasherSummonOnInitialEntitySpawnProcedure.execute(world, this.getX(), this.getY(), this.getZ(), this);
		return retval;
	}

	/**
	 * The synced ANIMATION value is saved as it stands. The server resets it to "undefined" at the
	 * start of each baseTick, so only a request made since the last reset is kept.
	 */
	@Override
	public void addAdditionalSaveData(ValueOutput valueOutput) {
		super.addAdditionalSaveData(valueOutput);
		valueOutput.putString("Texture", this.getTexture());
		valueOutput.putString("Datacurrentattack", this.entityData.get(DATA_currentattack));
		valueOutput.putInt("Dataattacktimer", this.entityData.get(DATA_attacktimer));
		valueOutput.putString("AnimationProcedure", this.entityData.get(ANIMATION));
	}

	@Override
	public void readAdditionalSaveData(ValueInput valueInput) {
		super.readAdditionalSaveData(valueInput);
		this.setTexture(valueInput.getStringOr("Texture", "tormentlasher"));
		this.entityData.set(ANIMATION, valueInput.getStringOr("AnimationProcedure", "undefined"));
		this.entityData.set(DATA_currentattack, valueInput.getStringOr("Datacurrentattack", ""));
		this.entityData.set(DATA_attacktimer, valueInput.getIntOr("Dataattacktimer", 0));
	}

	@Override
	public void baseTick() {
		// "undefined" marks that there is nothing new. Synced data resends only when the server
		// value changes, so the server returns it to "undefined" and the same animation set again
		// is resent.
		if (this.level().isClientSide()) {
			// Take over a newly synced animation once, then reset the synced value.
			String synced = getSyncedAnimation();
			if (!"undefined".equals(synced)) {
				this.entityData.set(ANIMATION, "undefined");
				this.animationprocedure = synced;
			}
			// No work is done here, but it is called every client tick after the synced animation
			// is taken over.
			applySyncedControllerAnimations();
		}
		// Invalid targets are dropped before the vanilla tick, so goals that run during this tick
		// do not chase them.
		if (!this.level().isClientSide()) {
			clearInvalidAttackTarget();
			this.entityData.set(ANIMATION, "undefined");
		}
		super.baseTick();
		// The tick procedure runs on both sides, after the vanilla base tick.
		TormentorVoidlasherSummonOnEntityTickUpdateProcedure.execute(this.level(), this.getX(), this.getY(), this.getZ(), this);
		// Dimensions are refreshed every tick, so any size change made by a procedure takes effect
		// at once.
		this.refreshDimensions();
	}

	@Override
	public EntityDimensions getDefaultDimensions(Pose pose) {
		// A scale of 1 leaves the registered size unchanged.
		return super.getDefaultDimensions(pose).scale((float) 1);
	}

	/**
	 * Left empty, so fall distance is never turned into damage; causeFallDamage and the FALL
	 * filter also block this damage.
	 */
	@Override
	protected void checkFallDamage(double y, boolean onGroundIn, BlockState state, BlockPos pos) {
	}

	/**
	 * The argument is ignored and gravity always stays off, even if other code tries to turn it
	 * back on.
	 */
	@Override
	public void setNoGravity(boolean ignored) {
		super.setNoGravity(true);
	}

	/**
	 * Gravity is forced off again after the vanilla AI step, and the facing target is published
	 * for clients.
	 */
	@Override
	public void aiStep() {
		super.aiStep();
		this.setNoGravity(true);
		ultimateUpdateTargetFacing();
	}

	/**
	 * The four ids carry no namespace, so Identifier.parse places them in the minecraft namespace,
	 * which gives the vanilla End biomes.
	 */
	private static final Predicate<BiomeSelectionContext> GENERATE_BIOMES = BiomeSelectors.includeByKey(ResourceKey.create(Registries.BIOME, Identifier.parse("end_barrens")),
			ResourceKey.create(Registries.BIOME, Identifier.parse("end_highlands")), ResourceKey.create(Registries.BIOME, Identifier.parse("end_midlands")),
			ResourceKey.create(Registries.BIOME, Identifier.parse("small_end_islands")));

	/**
	 * Vanilla spawn rules apply only when this entity's own level is the Overworld; in any other
	 * dimension the check always passes. The level argument is used only for the vanilla check.
	 */
	@Override
	public boolean checkSpawnRules(LevelAccessor level, EntitySpawnReason reason) {
		boolean dimensionCriteria = false;
		if (this.level().dimension() == Level.OVERWORLD)
			dimensionCriteria = super.checkSpawnRules(level, reason);
		else
			dimensionCriteria = true;
		return dimensionCriteria;
	}

	/**
	 * Registers natural spawning in the End biomes with weight 2 and a group size of exactly 1.
	 * Placement is checked on the ground against the motion-blocking heightmap without leaves,
	 * with the natural spawn procedure deciding at each block position.
	 */
	public static void init() {
		BiomeModifications.addSpawn(GENERATE_BIOMES, MobCategory.MONSTER, LanvirelModEntities.TORMENTOR_VOIDLASHER_SUMMON, 2, 1, 1);
		UltimateSpawnPlacementsAccessor.ultimateRegister(LanvirelModEntities.TORMENTOR_VOIDLASHER_SUMMON, SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
				(entityType, world, reason, pos, random) -> {
					int x = pos.getX();
					int y = pos.getY();
					int z = pos.getZ();
					return VoidlasherNaturalSpawnProcedure.execute(world, x, y, z);
				});
	}

	/**
	 * Knockback resistance is set to 100, well above the attribute's usual cap of 1, so the mob
	 * effectively takes no knockback. Walking and flying speed are both 0.15.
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

	/**
	 * The first matching case wins, so order matters. Real motion while grounded and not crouching
	 * or sprinting comes first, and dying comes before the water, crouch and sprint states. While
	 * a procedure animation is playing it returns STOP, which leaves that animation in place.
	 */
	private PlayState movementPredicate(AnimationTest<TormentorVoidlasherSummonEntity> event) {
		if (animationprocedure.equals("empty")) {
			if (ultimateAnimationMoving(event.isMoving()) && !this.isShiftKeyDown() && this.onGround() && !this.isSprinting()) {
				return event.setAndContinue(RawAnimation.begin().thenLoop("animation.dvl.aggressivefly"));
			}
			if (this.isDeadOrDying()) {
				return event.setAndContinue(RawAnimation.begin().thenPlay("animation.dvl.idle"));
			}
			if (this.isInWater()) {
				return event.setAndContinue(RawAnimation.begin().thenLoop("animation.dvl.moving"));
			}
			if (this.isShiftKeyDown()) {
				return event.setAndContinue(RawAnimation.begin().thenLoop("animation.dvl.power"));
			}
			if (this.isSprinting()) {
				return event.setAndContinue(RawAnimation.begin().thenLoop("animation.dvl.idleaggro"));
			}
			if (!this.onGround()) {
				return event.setAndContinue(RawAnimation.begin().thenLoop("animation.dvl.aggressivefly"));
			}
			return event.setAndContinue(RawAnimation.begin().thenLoop("animation.dvl.aggressivefly"));
		}
		return PlayState.STOP;
	}

	/**
	 * A positive attack animation value opens a 7-tick swing window measured in game time.
	 * Example: a swing seen at game time 200 stays active until time 207. While the window is open
	 * and the controller is idle or finished, the attack animation is started once through the
	 * transition controller.
	 */
	private PlayState attackingPredicate(AnimationTest<TormentorVoidlasherSummonEntity> event) {
		if (this.getAttackAnim(event.renderState().getPartialTick()) > 0f && !this.swinging) {
			this.swinging = true;
			this.lastSwing = this.level().getGameTime();
		}
		if (this.swinging && this.lastSwing + 7L <= this.level().getGameTime()) {
			this.swinging = false;
		}
		if (this.swinging && (event.controller().getCurrentAnimationPoint() == null || hasAnimationPlaybackFinished(event.controller()))) {
			TransitionAnimationController.play(event.controller(), RawAnimation.begin().then("animation.dvl.attack", LoopType.PLAY_ONCE));
			return PlayState.CONTINUE;
		}
		return hasAnimationPlaybackFinished(event.controller()) ? PlayState.STOP
				: event.controller().getCurrentAnimationPoint() == null ? PlayState.STOP : PlayState.CONTINUE;
	}

	/**
	 * Last procedure animation started on the procedure controller, so a new name can be told
	 * apart from one that is already playing.
	 */
	String prevAnim = "empty";

	/**
	 * A new name starts that animation. When the same name's play-once run has ended, the name is
	 * reset to "empty", which hands control back to the movement controller. Looping and
	 * hold-on-last-frame animations never clear themselves and stay until another request replaces
	 * them.
	 */
	private PlayState procedurePredicate(AnimationTest<TormentorVoidlasherSummonEntity> event) {
		if (animationprocedure.equals("empty")) {
			prevAnim = "empty";
			return PlayState.STOP;
		} else if (!animationprocedure.equals(prevAnim)) {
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
	 * Counts as finished when the controller reports it, or when the current point has ended and
	 * no bones are still animating.
	 */
	private static boolean hasAnimationPlaybackFinished(AnimationController<?> controller) {
		if (controller.hasAnimationFinished()) {
			return true;
		}
		AnimationPoint point = controller.getCurrentAnimationPoint();
		return point != null && point.hasFinished() && !controller.isAnimatingBones();
	}

	/**
	 * An absent point after playback counts as done. A DEFAULT loop type on the point defers to
	 * the animation's own loop type, so only truly play-once animations report true.
	 */
	private static boolean hasPlayOnceAnimationFinished(AnimationController<?> controller) {
		if (!hasAnimationPlaybackFinished(controller)) {
			return false;
		}
		AnimationPoint point = controller.getCurrentAnimationPoint();
		if (point == null) {
			return true;
		}
		LoopType loopType = point.loopType() == LoopType.DEFAULT ? point.animation().loopType() : point.loopType();
		return loopType != LoopType.HOLD_ON_LAST_FRAME && loopType != LoopType.LOOP;
	}

	/**
	 * Replaces vanilla death handling. The body stays for 100 ticks, which is 5 seconds at 20
	 * ticks per second. It is then removed, which also discards the hitbox, and the boss death
	 * procedure runs at its last position.
	 */
	@Override
	protected void tickDeath() {
		++this.deathTime;
		if (this.deathTime == 100) {
			this.remove(Entity.RemovalReason.KILLED);
			BossDeathProcedure.execute(this.level(), this.getX(), this.getY(), this.getZ(), this);
		}
	}

	public String getSyncedAnimation() {
		return this.entityData.get(ANIMATION);
	}

	/**
	 * Writes both the synced value and the local copy, so the requesting side reacts at once.
	 * Clearing the requester means a later named "empty" request is ignored until some controller
	 * sets a non-empty animation.
	 */
	public void setAnimation(String animation) {
		this.entityData.set(ANIMATION, animation);
		this.animationprocedure = animation;
		this.procedureControllerRequester = "";
	}

	public void applySyncedControllerAnimations() {
	}

	// Only the controller that issued the last animation may reset it to "empty".
	public void setControllerAnimation(String controller, String animation) {
		// Null or blank names skip the ownership check. Example: "a" requests "roar", so the
		// requester becomes "a"; "b" asking for "empty" is ignored, while "a" asking for "empty"
		// clears it and stays the requester.
		if (controller != null && !controller.isBlank()) {
			if ("empty".equals(animation) && !controller.equals(this.procedureControllerRequester))
				return;
			setAnimation(animation);
			this.procedureControllerRequester = controller;
			return;
		}
		setAnimation(animation);
	}

	/**
	 * The controller name is not consulted; all controllers share one procedure animation.
	 */
	public String getControllerAnimation(String controller) {
		return this.animationprocedure;
	}

	/**
	 * In preview mode only a preview controller is registered, or none for a static preview.
	 * Otherwise the three controllers each blend over a 20-tick transition and share one particle
	 * keyframe handler.
	 */
	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		if (geckoPreviewActive()) {
			if (!geckoPreviewStatic()) {
				data.add(new TransitionAnimationController<>("preview", 0, event -> {
					return event.setAndContinue(geckoPreviewOneShot ? RawAnimation.begin().thenPlayAndHold(geckoPreviewAnimation)
							: RawAnimation.begin().thenLoop(geckoPreviewAnimation));
				}));
			}
			return;
		}
		data.add(new TransitionAnimationController<>("movement", 20, this::movementPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new TransitionAnimationController<>("attacking", 20, this::attackingPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new TransitionAnimationController<>("procedure", 20, this::procedurePredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
	}

	/** Effect strings already reported as non-particles, so a typo'd effect logs once instead of every firing frame. */
	private static final java.util.Set<String> UNKNOWN_PARTICLE_EFFECTS = java.util.concurrent.ConcurrentHashMap.newKeySet();

	/**
	 * Only simple particle types can be spawned. They appear at half the bounding-box height with
	 * zero velocity. Any other effect string is logged once per string across all instances,
	 * because the static set records it.
	 */
	private void spawnKeyframeParticle(KeyFrameEvent<TormentorVoidlasherSummonEntity, ParticleKeyframeData> event) {
		var keyframeData = (ParticleKeyframeData) event.keyframeData();
		String effect = keyframeData.getEffect();
		Identifier id = Identifier.tryParse(effect);
		if (id != null && BuiltInRegistries.PARTICLE_TYPE.getValue(id) instanceof SimpleParticleType simpleParticle) {
			level().addParticle(simpleParticle, getX(), getY() + getBbHeight() * 0.5D, getZ(), 0.0D, 0.0D, 0.0D);
		} else if (UNKNOWN_PARTICLE_EFFECTS.add(effect)) {
			LanvirelMod.LOGGER.warn("Particle keyframe effect \"{}\" in TormentorVoidlasherSummon animations is not a registered particle id, so nothing is spawned", effect);
		}
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}

	// On the client the hitbox is looked up through the synced entity id.
	@Override
	public Entity geckoRendererBonusHitbox() {
		if (this.level().isClientSide()) {
			// A stale id or the default -1 resolves to null, because the lookup fails or the type
			// check rejects it.
			Entity tracked = this.level().getEntity(this.entityData.get(ULTIMATE_BONUS_ID));
			return tracked instanceof UltimateBonusHitbox && !tracked.isRemoved() ? tracked : null;
		}
		return this.bonusAttackHitbox;
	}

	/**
	 * Synced entity id of the bonus hitbox, so clients can find the server-spawned part.
	 */
	private static final EntityDataAccessor<Integer> ULTIMATE_BONUS_ID = SynchedEntityData.defineId(TormentorVoidlasherSummonEntity.class, EntityDataSerializers.INT);
	private UltimateBonusHitbox bonusAttackHitbox;
	/**
	 * True only while ultimateHurtBonus is forwarding a hit. The previous value is restored
	 * afterwards, so nested forwarding keeps the outer state.
	 */
	private boolean ultimateForwardingBonusDamage;

	public boolean isMultipartEntity() {
		return true;
	}

	/**
	 * Returns at most one part, and an empty array when the hitbox is missing or removed. Clients
	 * resolve the part through the synced id, because the field is only set on the server.
	 */
	public UltimateBonusHitbox[] getParts() {
		UltimateBonusHitbox part = this.bonusAttackHitbox;
		if (this.level().isClientSide()) {
			Entity tracked = this.level().getEntity(this.entityData.get(ULTIMATE_BONUS_ID));
			part = tracked instanceof UltimateBonusHitbox uhb ? uhb : null;
		}
		return part != null && !part.isRemoved() ? new UltimateBonusHitbox[] { part } : new UltimateBonusHitbox[0];
	}

	/**
	 * Runs only on the server for a living entity. A missing or removed hitbox is replaced, and if
	 * adding the entity fails, the next tick tries again. The synced id is published only after a
	 * successful add.
	 */
	@Override
	public void tick() {
		super.tick();
		if (this.level() instanceof ServerLevel sl && this.isAlive() && !this.isRemoved()) {
			if (this.bonusAttackHitbox == null || this.bonusAttackHitbox.isRemoved()) {
				UltimateBonusHitbox part = new UltimateBonusHitbox(this, 8.0f, 8.0f, 0.0f, 0.0f, 0.0f);
				if (sl.addFreshEntity(part)) {
					this.bonusAttackHitbox = part;
					this.entityData.set(ULTIMATE_BONUS_ID, part.getId());
				}
			}
			// The hitbox is moved every tick after the vanilla tick, so it follows the body's
			// updated position.
			if (this.bonusAttackHitbox != null)
				this.bonusAttackHitbox.followParent();
		}
	}

	/**
	 * The hitbox is discarded before the body is removed, so it never outlives its owner.
	 */
	@Override
	public void remove(Entity.RemovalReason reason) {
		if (this.bonusAttackHitbox != null)
			this.bonusAttackHitbox.discard();
		super.remove(reason);
	}

	/**
	 * Hits on the hitbox go through this entity's own hurtServer, so every filter, window and cap
	 * applies. A successful positive hit makes the attacker record this body, not the hitbox, as
	 * the last mob it hurt.
	 */
	@Override
	public boolean ultimateHurtBonus(ServerLevel level, DamageSource source, float amount) {
		boolean prev = this.ultimateForwardingBonusDamage;
		this.ultimateForwardingBonusDamage = true;
		try {
			boolean result = this.hurtServer(level, source, amount);
			if (result && amount > 0f && source.getEntity() instanceof LivingEntity attacker && attacker != this)
				attacker.setLastHurtMob(this);
			return result;
		} finally {
			this.ultimateForwardingBonusDamage = prev;
		}
	}

	private static final EntityDataAccessor<Integer> ULTIMATE_FACING_TARGET = SynchedEntityData.defineId(TormentorVoidlasherSummonEntity.class, EntityDataSerializers.INT);

	/**
	 * The server publishes the target id only when it changes, to avoid needless resyncs, and
	 * publishes -1 when there is no valid target.
	 */
	private void ultimateUpdateTargetFacing() {
		if (this.level().isClientSide())
			return;
		LivingEntity target = this.getTarget();
		boolean allowed = target != null && target.isAlive() && this.isAlive() && !this.isSleeping() && !this.isPassenger();
		int id = allowed ? target.getId() : -1;
		if (this.entityData.get(ULTIMATE_FACING_TARGET) != id)
			this.entityData.set(ULTIMATE_FACING_TARGET, id);
	}

	/**
	 * Works on both sides through the synced id. It yields null while this mob is dead, sleeping
	 * or riding, or when the target is missing or dead.
	 */
	public LivingEntity ultimateFacingTarget() {
		if (!this.isAlive() || this.isSleeping() || this.isPassenger())
			return null;
		Entity target = this.level().getEntity(this.entityData.get(ULTIMATE_FACING_TARGET));
		return target instanceof LivingEntity living && living.isAlive() ? living : null;
	}

	// Rate-limited visual yaw that turns toward the synced facing target,
	// or follows the body yaw when there is none.
	private long ultimateVisualYawTick = Long.MIN_VALUE;
	private float ultimateVisualYawPrevious;
	private float ultimateVisualYawCurrent;

	/**
	 * Turns at most rate divided by 20 degrees per tick, which is 9 degrees. Because elapsed is
	 * forced to 1, skipped ticks never add up to a larger step. Example: with a previous yaw of 0
	 * and a target at 90, the current yaw becomes 9 and a partial of 0.5 returns 4.5. While dead,
	 * sleeping or riding it returns the baseline and restarts from it later.
	 */
	public float ultimateSampleVisualYaw(float partial, float baseline) {
		if (!this.isAlive() || this.isSleeping() || this.isPassenger()) {
			this.ultimateVisualYawTick = Long.MIN_VALUE;
			return baseline;
		}
		if (!Float.isFinite(baseline))
			baseline = 0f;
		long now = this.tickCount;
		long elapsed = now - this.ultimateVisualYawTick;
		float rate = 180.0f;
		if (!Float.isFinite(rate) || rate <= 0f)
			rate = 180.0f;
		if (this.ultimateVisualYawTick == Long.MIN_VALUE || elapsed < 0L) {
			this.ultimateVisualYawPrevious = Mth.wrapDegrees(baseline);
			elapsed = 1L;
		} else if (elapsed > 0L) {
			this.ultimateVisualYawPrevious = this.ultimateVisualYawCurrent;
			elapsed = 1L;
		}
		// A new turn step is solved once per tick; samples within a tick only interpolate.
		if (this.ultimateVisualYawTick != now) {
			float desired = this.yBodyRot;
			LivingEntity target = this.ultimateFacingTarget();
			if (target != null) {
				double dx = target.getX() - this.getX();
				double dz = target.getZ() - this.getZ();
				if (dx * dx + dz * dz > 1.0E-10D)
					desired = (float) Math.toDegrees(Math.atan2(-dx, dz));
			}
			if (!Float.isFinite(desired))
				desired = baseline;
			float limit = rate / 20.0f * elapsed;
			this.ultimateVisualYawCurrent = Mth.wrapDegrees(this.ultimateVisualYawPrevious
					+ Mth.clamp(Mth.wrapDegrees(desired - this.ultimateVisualYawPrevious), -limit, limit));
			this.ultimateVisualYawTick = now;
		}
		if (!Float.isFinite(partial))
			partial = 0f;
		return Mth.wrapDegrees(this.ultimateVisualYawPrevious
				+ Mth.wrapDegrees(this.ultimateVisualYawCurrent - this.ultimateVisualYawPrevious) * Mth.clamp(partial, 0f, 1f));
	}

	/**
	 * Cobwebs do not slow this mob; every other block still applies its slowdown.
	 */
	@Override
	public void makeStuckInBlock(BlockState state, Vec3 multiplier) {
		if (state.getBlock() instanceof WebBlock)
			return;
		super.makeStuckInBlock(state, multiplier);
	}

	/**
	 * The procedure returns a number of immunity ticks, which is rounded and clamped to between 0
	 * and 12000. Example: 37.6 becomes 38. A NaN or infinite result falls back to 10 ticks.
	 */
	private int ultimateDamageTicks(double damageAmount, DamageSource source) {
		Entity sourceentity = source == null ? null : source.getEntity();
		Entity entity = this;
		Level world = this.level();
		double x = this.getX();
		double y = this.getY();
		double z = this.getZ();
		double result = GlobalDamageImmunityProcedure.execute(entity, sourceentity, damageAmount);
		return Double.isFinite(result) ? (int) Math.max(0L, Math.min(12000L, Math.round(result))) : 10;
	}

	/**
	 * Holds the game time at which immunity ends, plus the last damage amount vanilla compares new
	 * hits against during cooldown.
	 */
	private static final class DamageImmunityWindow {
		long expiresAt;
		float lastHit;
	}

	/**
	 * Hits with a causing entity and hits without one keep separate cooldowns, so environmental
	 * damage does not block attacks or the other way round.
	 */
	private final DamageImmunityWindow sourcedDamageWindow = new DamageImmunityWindow();
	private final DamageImmunityWindow unsourcedDamageWindow = new DamageImmunityWindow();
	/**
	 * Non-null only while a hit is being processed, because ultimateDamageHit restores the
	 * previous value on exit.
	 */
	private DamageImmunityWindow currentDamageWindow;

	/**
	 * Tracks which dying target has been kept for how many ticks, for clearInvalidAttackTarget.
	 */
	private LivingEntity lastDeadAttackTarget;
	private int deadAttackTargetTicks;

	/**
	 * For a top-level hit, currentDamageWindow is null, so the chosen window is always loaded.
	 * Example: a window that expires at 1050, seen at time 1000, gives 50 remaining and an
	 * invulnerableTime of 60. Vanilla then treats anything above 10 as cooldown and only applies
	 * damage above lastHurt.
	 */
	private boolean ultimateDamageHit(ServerLevel level, DamageSource source, float amount) {
		DamageImmunityWindow window = source.getEntity() == null ? this.unsourcedDamageWindow : this.sourcedDamageWindow;
		DamageImmunityWindow previousWindow = this.currentDamageWindow;
		int previousTimer = this.invulnerableTime;
		float previousHit = this.lastHurt;
		long now = this.level().getGameTime();
		if (window != previousWindow) {
			long remaining = Math.min(12000L, window.expiresAt - now);
			// Load this window's remaining immunity, on top of vanilla's 10-tick band.
			this.invulnerableTime = remaining > 0L ? (int) remaining + 10 : 0;
			this.lastHurt = window.lastHit;
		}
		this.currentDamageWindow = window;
		try {
			int before = this.invulnerableTime;
			float healthBefore = this.getHealth();
			// Only a hit outside vanilla's 10-tick band starts a new immunity window.
			boolean fresh = before <= 10 || source.is(DamageTypeTags.BYPASSES_COOLDOWN);
			boolean accepted = super.hurtServer(level, source, amount);
			// A window is recorded only if vanilla actually entered cooldown, and the hit either
			// landed or changed the timer. Example: health drops from 500 to 470, and the
			// procedure turns the 30 damage into 20 ticks, so invulnerableTime becomes 30 and the
			// window expires 20 ticks from now. A duration of 0 clears immunity entirely.
			if (fresh && this.invulnerableTime > 10 && (accepted || this.invulnerableTime != before)) {
				double damageAmount = Math.max(0.0D, (double) healthBefore - (double) this.getHealth());
				int duration = this.ultimateDamageTicks(damageAmount, source);
				this.invulnerableTime = duration == 0 ? 0 : duration + 10;
				window.expiresAt = now + duration;
			}
			window.lastHit = this.lastHurt;
			return accepted;
		} finally {
			this.currentDamageWindow = previousWindow;
			// Restoring only matters when a hit from the other window arrives while this one is
			// still being processed. That call then hands back the outer window's timer and last
			// hit.
			if (previousWindow != null && previousWindow != window) {
				this.invulnerableTime = previousTimer;
				this.lastHurt = previousHit;
			}
		}
	}

	public float ultimateApplyDamageCap(float reduced) {
		return this.ultimateApplyDamageCap(reduced, null);
	}

	/**
	 * Values of 1.0E9 or more and generic kill damage bypass the cap. Otherwise the damage left
	 * after absorption is limited to 40. Example: with 10 absorption, 100 becomes min(100, 40 +
	 * 10) = 50, while 30 stays 30. Zero, negative and NaN amounts are returned unchanged.
	 */
	public float ultimateApplyDamageCap(float reduced, DamageSource source) {
		if (reduced >= 1.0E9F || (source != null && source.is(DamageTypes.GENERIC_KILL)))
			return reduced;
		Entity sourceentity = source == null ? null : source.getEntity();
		if (reduced > 0.0F && Float.isFinite(reduced)) {
			double absorption = Math.max(0.0F, this.getAbsorptionAmount());
			double damageAmount = Math.max(0.0D, (double) reduced - absorption);
			if (damageAmount <= 0.0D)
				return reduced;
			Entity entity = this;
			Level world = this.level();
			double x = this.getX();
			double y = this.getY();
			double z = this.getZ();
			double cap = 40.0;
			if (!Double.isFinite(cap)) {
				return reduced;
			}
			// Damage beyond absorption is limited to the cap.
			return (float) Math.min((double) reduced,
					Math.max(0.0D, cap) + (double) absorption);
		}
		return reduced;
	}

	/**
	 * The cap applies after vanilla's armor and magic reductions. Absorption is added to the cap
	 * because vanilla subtracts absorption only after this step.
	 */
	@Override
	protected float getDamageAfterMagicAbsorb(DamageSource source, float amount) {
		return ultimateApplyDamageCap(super.getDamageAfterMagicAbsorb(source, amount), source);
	}

	/**
	 * Creative or spectator players are dropped at once. A dying target is kept for 3 consecutive
	 * calls and then dropped, and a different dying target restarts the count. Example: a target
	 * that starts dying is cleared on the third server tick.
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
		if (this.deadAttackTargetTicks < 3)
			this.deadAttackTargetTicks++;
		if (this.deadAttackTargetTicks >= 3)
			this.setTarget(null);
	}
}
