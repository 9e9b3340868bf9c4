/*
 * A flying boss monster that keeps its fight state in synced entity data and shows a red boss bar,
 * driven by GeckoLib animation controllers, with one extra hitbox part. Damage arrives through
 * hurtServer, which drops many damage types and then passes the rest to ultimateDamageHit. That
 * method keeps separate immunity windows before calling the superclass. Hits on the part arrive
 * through ultimateHurtBonus, scaled by the part's multiplier. Procedures request animations
 * through setAnimation or setControllerAnimation, which write animationprocedure and the synced
 * ANIMATION value; procedurePredicate plays that clip once, and movementPredicate loops the idle
 * clip whenever no clip is requested. Each tick, baseTick drops invalid targets, refreshes the
 * boss bar and runs the tick procedure, while tick keeps the part aligned with the body.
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
import net.lanvirel.procedures.AlwaysTrueProcedure;
import net.lanvirel.procedures.TORMENTOREntityDiesProcedure;
import net.lanvirel.procedures.TORMENTOREntityIsHurtProcedure;
import net.lanvirel.procedures.TORMENTOROnInitialEntitySpawnProcedure;
import net.lanvirel.procedures.TORMENTORThisEntityKillsAnotherOneProcedure;
import net.lanvirel.procedures.TormentorLookAroundProcedure;
import net.lanvirel.procedures.TranscendentalTormentorOnEntityTickUpdateProcedure;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.BossEvent;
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
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.throwableitemprojectile.AbstractThrownPotion;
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

public class TORMENTOREntity extends Monster implements DamageCapAccess, GeckoPreviewEntity, GeoEntity, AttackboxDimensions, IdleAnimationAccess {
	/**
	 * Chooses how the preview controller plays: true plays the preview clip once and holds its
	 * last frame, false loops it.
	 */
	private boolean geckoPreviewOneShot;
	@Override public String geckoIdleAnimationName() { return "animation.maggot.idle"; }
	@Override public void geckoSetPreviewOneShot(boolean once) { this.geckoPreviewOneShot = once; }
	/**
	 * Three states: null means preview is off, "" means a static preview with no controller, and
	 * any other value is the clip name the preview controller plays.
	 */
	private String geckoPreviewAnimation = null;
	/**
	 * Stored by geckoSetPreviewScale and returned by geckoPreviewScale; nothing else in this class
	 * reads it.
	 */
	private float geckoPreviewScale = 1f;
	static {
		// Runs once, when the class is initialised, before any instance exists.
		HealthLimitSupport.raise();
	}
	/**
	 * These keys get their defaults in defineSynchedData. TEXTURE, ANIMATION and every DATA_ key
	 * are written to saves; SHOOT is not.
	 */
	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.defineId(TORMENTOREntity.class, EntityDataSerializers.BOOLEAN);
	/**
	 * Written by setAnimation, read through getSyncedAnimation, and saved under
	 * "AnimationProcedure".
	 */
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.defineId(TORMENTOREntity.class, EntityDataSerializers.STRING);
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.defineId(TORMENTOREntity.class, EntityDataSerializers.STRING);
	/**
	 * This class only defines, saves and restores the DATA_ values; any other reads or writes
	 * happen in the procedures that receive this entity.
	 */
	public static final EntityDataAccessor<Integer> DATA_tormenttimer = SynchedEntityData.defineId(TORMENTOREntity.class, EntityDataSerializers.INT);
	public static final EntityDataAccessor<String> DATA_tormentcycle = SynchedEntityData.defineId(TORMENTOREntity.class, EntityDataSerializers.STRING);
	public static final EntityDataAccessor<Integer> DATA_tormentswitch = SynchedEntityData.defineId(TORMENTOREntity.class, EntityDataSerializers.INT);
	public static final EntityDataAccessor<Integer> DATA_time_since_attacked = SynchedEntityData.defineId(TORMENTOREntity.class, EntityDataSerializers.INT);
	public static final EntityDataAccessor<Integer> DATA_supernova_timer = SynchedEntityData.defineId(TORMENTOREntity.class, EntityDataSerializers.INT);
	public static final EntityDataAccessor<Integer> DATA_alt_superattack = SynchedEntityData.defineId(TORMENTOREntity.class, EntityDataSerializers.INT);
	@Override public void geckoSetPreviewScale(float scale) { this.geckoPreviewScale = scale; }
	public float geckoPreviewScale() { return this.geckoPreviewScale; }
	/**
	 * Null becomes "" and marks a static preview. Only the initial null state means preview is
	 * off.
	 */
	@Override public void geckoPreviewConfigure(String animation) { this.geckoPreviewAnimation = animation == null ? "" : animation; }
	@Override public boolean geckoPreviewActive() { return this.geckoPreviewAnimation != null; }
	@Override public boolean geckoPreviewStatic() { return "".equals(this.geckoPreviewAnimation); }
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	/**
	 * The name of the procedure clip that both predicates act on; "empty" means none is requested,
	 * and movementPredicate then plays the idle loop.
	 */
	public String animationprocedure = "empty";
	/**
	 * The bar's name is built once here from the display name and then rebuilt every server tick
	 * in baseTick, so later name changes reach the bar.
	 */
	private final ServerBossEvent bossInfo = new ServerBossEvent(ultimateBossBarName(),
			BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.NOTCHED_20);
	/**
	 * Compares the current position with the previous tick's position. Because climbing is passed
	 * as false, only horizontal movement counts: for example a step of 0.0005 in x alone gives
	 * 2.5e-7, which is below the threshold, so this returns false.
	 */
	private boolean ultimateAnimationMoving(boolean walking) { return ultimateActualMotion(walking, getX() - this.xo, getY() - this.yo, getZ() - this.zo, false); }
	/**
	 * Non-finite deltas count as not moving. The 1e-6 threshold on squared distance equals 0.001
	 * blocks per tick.
	 */
	private static boolean ultimateActualMotion(boolean walking, double x, double y, double z, boolean climbing) {
		// Vertical motion only counts while climbing
		return Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z) && x * x + z * z + (climbing ? y * y : 0d) > 1.0E-6d;
	}
	/**
	 * The order matters here: setId is called after the field initialisers have built the part
	 * array, so the parts receive their ids, and updateBonusAttackHitboxPosition then finds a
	 * non-null array.
	 */
	public TORMENTOREntity(EntityType<TORMENTOREntity> type, Level world) {
		super(type, world);
		// Reserves one id for this entity and one for each bonus hitbox in a single atomic step.
		// For example, a counter at 41 with one hitbox returns 41 and becomes 43, so the parent
		// gets 42 and the part gets 43. The counter is left past the part ids.
		this.setId(TORMENTOREntity.ENTITY_COUNTER.getAndAdd(bonusAttackHitboxes.length + 1) + 1);
		updateBonusAttackHitboxPosition();
		// Copies the new position into the previous position, so the first interpolated frame does
		// not slide the part in from its old spot.
		for (BonusAttackHitbox part : bonusAttackHitboxes) part.setOldPosAndRot();
		// Both windows must exist before the first damage call, because ultimateDamageHit reads
		// their fields without a null check.
		sourcedDamageWindow = new DamageImmunityWindow();
		unsourcedDamageWindow = new DamageImmunityWindow();
		this.xpReward = 10000;
		this.setNoAi(false);
		// Together with removeWhenFarAway returning false, this keeps the boss loaded in the world
		// instead of letting it despawn.
		setPersistenceRequired();
		// Turn speed 10 with hovering on. This pairs with the FlyingPathNavigation from
		// createNavigation and with gravity being forced off.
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
		builder.define(DATA_tormentswitch, 0);
		// Starts high at 12000, while every other counter starts at 0.
		builder.define(DATA_time_since_attacked, 12000);
		builder.define(DATA_supernova_timer, 0);
		builder.define(DATA_alt_superattack, 0);
	}
	public void setTexture(String texture) {
		this.entityData.set(TEXTURE, texture);
	}
	public String getTexture() {
		return this.entityData.get(TEXTURE);
	}
	@Override
	public boolean canCollideWith(Entity entity) {
		// Collides with every entity, with no exception for its own part or for passengers.
		return true;
	}
	@Override
	public boolean canBeCollidedWith(Entity other) {
		Entity entity = this;
		Level world = this.level();
		double x = this.getX();
		double y = this.getY();
		double z = this.getZ();
		// The answer comes only from AlwaysTrueProcedure.execute(), which takes no arguments.
		return AlwaysTrueProcedure.execute();
	}
	@Override
	protected PathNavigation createNavigation(Level world) {
		return new FlyingPathNavigation(this, world);
	} // Flying
	@Override
	protected void registerGoals() {
		super.registerGoals();
		// Priority-1 look goal. The procedure is checked both before starting and on every
		// continue check, so it can cut off a look that is already running.
		this.goalSelector.addGoal(1, new RandomLookAroundGoal(this) {
			@Override
			public boolean canUse() {
				double x = TORMENTOREntity.this.getX();
				double y = TORMENTOREntity.this.getY();
				double z = TORMENTOREntity.this.getZ();
				Entity entity = TORMENTOREntity.this;
				Level world = TORMENTOREntity.this.level();
				return super.canUse() && TormentorLookAroundProcedure.execute(entity);
			}

			@Override
			public boolean canContinueToUse() {
				double x = TORMENTOREntity.this.getX();
				double y = TORMENTOREntity.this.getY();
				double z = TORMENTOREntity.this.getZ();
				Entity entity = TORMENTOREntity.this;
				Level world = TORMENTOREntity.this.level();
				return super.canContinueToUse() && TormentorLookAroundProcedure.execute(entity);
			}
		});
	}
	// Never despawns when far from players
	@Override
	public boolean removeWhenFarAway(double distanceToClosestPlayer) {
		return false;
	}
	@Override
	public SoundEvent getAmbientSound() {
		// The ambient sound and the hurt sound use the same registered sound id.
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("lanvirel:heartbeats"));
	}

	@Override
	public SoundEvent getHurtSound(DamageSource ds) {
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("lanvirel:heartbeats"));
	}

	@Override
	public SoundEvent getDeathSound() {
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("entity.generic.death"));
	}
	@Override
	public boolean causeFallDamage(double fallDistance, float damageMultiplier, DamageSource source) {
		// Falls never cause damage. checkFallDamage is also empty, and hurtServer rejects FALL
		// damage on its own as well.
		return false;
	}
	/**
	 * The hurt procedure runs before any of the immunity checks, so it fires even for damage that
	 * is rejected below.
	 */
	@Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
		TORMENTOREntityIsHurtProcedure.execute(this.level(), this.getX(), this.getY(), this.getZ(), this);
		// Each rejected type returns before ultimateDamageHit, so filtered damage never touches
		// the immunity windows or the invulnerability timer.
		if (source.is(DamageTypes.IN_FIRE))
			return false;
		// Potions and effect clouds are matched by the type of the direct entity, and poison by
		// its damage type holder, so potion damage is rejected whatever its damage type.
		if ((source.getDirectEntity() instanceof AbstractThrownPotion || source.getDirectEntity() instanceof AreaEffectCloud || source.typeHolder().is(NeoForgeMod.POISON_DAMAGE)))
			return false;
		if (source.is(DamageTypes.FALL))
			return false;
		if (source.is(DamageTypes.CACTUS))
			return false;
		if (source.is(DamageTypes.DROWN))
			return false;
		if (source.is(DamageTypes.LIGHTNING_BOLT))
			return false;
		if (source.is(DamageTypes.EXPLOSION) || source.is(DamageTypes.PLAYER_EXPLOSION))
			return false;
		if (source.is(DamageTypes.TRIDENT))
			return false;
		if (source.is(DamageTypes.FALLING_ANVIL))
			return false;
		if (source.is(DamageTypes.DRAGON_BREATH))
			return false;
		if (source.is(DamageTypes.WITHER))
			return false;
		if (source.is(DamageTypes.WITHER_SKULL))
			return false;
		// Only damage that passes every filter above reaches the immunity windows.
		return ultimateDamageHit(level, source, amount);
	}
	@Override
	public void die(DamageSource source) {
		super.die(source);
		// Runs after the superclass death handling and is given only the level and the position,
		// not the damage source.
		TORMENTOREntityDiesProcedure.execute(this.level(), this.getX(), this.getY(), this.getZ());
	}
	@Override
	public SpawnGroupData finalizeSpawn(ServerLevelAccessor world, DifficultyInstance difficulty, EntitySpawnReason reason, @Nullable SpawnGroupData livingdata) {
		// The spawn procedure runs after the superclass setup, so it sees the finished spawn
		// state. The superclass's group data is returned unchanged.
		SpawnGroupData retval = super.finalizeSpawn(world, difficulty, reason, livingdata);
		TORMENTOROnInitialEntitySpawnProcedure.execute(world, this.getX(), this.getY(), this.getZ(), this);
		return retval;
	}
	@Override
	public void addAdditionalSaveData(ValueOutput compound) {
		super.addAdditionalSaveData(compound);
		// Each synced value is saved under its own key. The animationprocedure field itself is not
		// saved.
		compound.putString("Texture", this.getTexture());
		compound.putInt("Datatormenttimer", (Integer) this.entityData.get(DATA_tormenttimer));
		compound.putString("Datatormentcycle", this.entityData.get(DATA_tormentcycle));
		compound.putInt("Datatormentswitch", (Integer) this.entityData.get(DATA_tormentswitch));
		compound.putInt("Datatime_since_attacked", (Integer) this.entityData.get(DATA_time_since_attacked));
		compound.putInt("Datasupernova_timer", (Integer) this.entityData.get(DATA_supernova_timer));
		compound.putInt("Dataalt_superattack", (Integer) this.entityData.get(DATA_alt_superattack));
		compound.putString("AnimationProcedure", this.entityData.get(ANIMATION));
	}
	@Override
	public void readAdditionalSaveData(ValueInput compound) {
		super.readAdditionalSaveData(compound);
		// Each read falls back to the value already held, which is the defineSynchedData default
		// for a new entity, when the key is missing from the save.
		this.setTexture(compound.getStringOr("Texture", this.getTexture()));
		// Only the synced ANIMATION value is restored; animationprocedure keeps the value it had
		// before loading.
		this.entityData.set(ANIMATION, compound.getStringOr("AnimationProcedure", this.entityData.get(ANIMATION)));
		this.entityData.set(DATA_tormenttimer, compound.getIntOr("Datatormenttimer", this.entityData.get(DATA_tormenttimer)));
		this.entityData.set(DATA_tormentcycle, compound.getStringOr("Datatormentcycle", this.entityData.get(DATA_tormentcycle)));
		this.entityData.set(DATA_tormentswitch, compound.getIntOr("Datatormentswitch", this.entityData.get(DATA_tormentswitch)));
		this.entityData.set(DATA_time_since_attacked, compound.getIntOr("Datatime_since_attacked", this.entityData.get(DATA_time_since_attacked)));
		this.entityData.set(DATA_supernova_timer, compound.getIntOr("Datasupernova_timer", this.entityData.get(DATA_supernova_timer)));
		this.entityData.set(DATA_alt_superattack, compound.getIntOr("Dataalt_superattack", this.entityData.get(DATA_alt_superattack)));
	}
	@Override
	public void awardKillScore(Entity entity, DamageSource damageSource) {
		super.awardKillScore(entity, damageSource);
		// The procedure gets only the level, so it has no access to this entity or to the victim.
		TORMENTORThisEntityKillsAnotherOneProcedure.execute(this.level());
	}
	@Override
	public void baseTick() {
		// Runs before the superclass tick, so invalid targets are dropped before this tick's AI
		// uses them.
		if (!this.level().isClientSide()) clearInvalidAttackTarget();
		super.baseTick();
		if (!this.level().isClientSide()) {
			// Name, visibility and progress are refreshed on every server tick, after the
			// superclass tick.
			bossInfo.setName(ultimateBossBarName());
			bossInfo.setVisible(ultimateBossBarVisible());
			// Guards against a zero max value, which would otherwise divide by zero.
			bossInfo.setProgress(this.getMaxHealth() > 0 ? this.getHealth() / this.getMaxHealth() : 0f);
		}
		// Runs on both client and server on every tick, after the boss-bar update.
		TranscendentalTormentorOnEntityTickUpdateProcedure.execute(this.level(), this.getX(), this.getY(), this.getZ(), this);
		// Recomputes the bounding box every tick from getDefaultDimensions.
		this.refreshDimensions();
	}
	@Override
	public EntityDimensions getDefaultDimensions(Pose pose) {
		// Keeps the registered size, a scale of 1 changing nothing, but fixes the eye height at 5
		// for every pose.
		return super.getDefaultDimensions(pose).scale(1.0f).withEyeHeight(5.0F);
	}
	@Override
	public boolean isPushable() {
		// Together with the empty doPush and pushEntities, this entity neither gets pushed nor
		// pushes others. Pushes on the part become knockback instead.
		return false;
	}
	@Override
	protected void doPush(Entity entityIn) {
	}
	@Override
	protected void pushEntities() {
	}
	@Override
	public boolean canBeLeashed() {
		return false;
	}
	@Override
	public void startSeenByPlayer(ServerPlayer player) {
		super.startSeenByPlayer(player);
		// Visibility is set before the player is added, so the new viewer receives the current
		// state.
		this.bossInfo.setVisible(ultimateBossBarVisible());
		this.bossInfo.addPlayer(player);
	}
	@Override
	public void stopSeenByPlayer(ServerPlayer player) {
		super.stopSeenByPlayer(player);
		this.bossInfo.removePlayer(player);
	}
	@Override
	public void customServerAiStep(ServerLevel serverLevel) {
		super.customServerAiStep(serverLevel);
		this.bossInfo.setProgress(this.getHealth() / this.getMaxHealth());
	}
	@Override
	protected void checkFallDamage(double y, boolean onGroundIn, BlockState state, BlockPos pos) {
	}
	@Override
	public void setNoGravity(boolean ignored) {
		// Ignores the argument, so every caller, including the superclass, leaves gravity off.
		super.setNoGravity(true);
	}
	@Override
	public void aiStep() {
		super.aiStep();
		// Re-applied after every superclass step, in case that step changed it.
		setNoGravity(true);
	}
	/**
	 * Registers no spawn placement.
	 */
	public static void init(RegisterSpawnPlacementsEvent event) {
	}
	/**
	 * Attribute set for the entity type: 10000 health, 100 armour and 500 follow range. The flying
	 * speed matches the walking speed at 0.3.
	 */
	public static AttributeSupplier.Builder createAttributes() {
		AttributeSupplier.Builder builder = Mob.createMobAttributes();
		builder = builder.add(Attributes.MOVEMENT_SPEED, 0.3);
		builder = builder.add(Attributes.MAX_HEALTH, 10000);
		builder = builder.add(Attributes.ARMOR, 100);
		builder = builder.add(Attributes.ATTACK_DAMAGE, 70);
		builder = builder.add(Attributes.FOLLOW_RANGE, 500);
		builder = builder.add(Attributes.KNOCKBACK_RESISTANCE, 10);
		builder = builder.add(Attributes.ATTACK_KNOCKBACK, 20);
		builder = builder.add(Attributes.FLYING_SPEED, 0.3);
		builder = builder.add(Attributes.STEP_HEIGHT, 0.6);
		return builder;
	}

	/**
	 * Name of the controller that made the current procedure request; "" means the request came
	 * from no named controller.
	 */
	private String procedureControllerRequester = "";
	/**
	 * Integer.MIN_VALUE means no request has been made yet, which turns off the duplicate check
	 * below.
	 */
	private int lastAnimationRequestTick = Integer.MIN_VALUE;

	public void setAnimation(String animation) {
		// Ownership is cleared here and reassigned by setControllerAnimation after this returns.
		procedureControllerRequester = "";
		// "undefined" is the default of ANIMATION, so it is treated the same as null or blank and
		// means no clip.
		if (animation == null || animation.isBlank() || animation.equals("undefined")) animation = "empty";
		// A repeat of the same clip within one tick of the last request only refreshes the
		// timestamp. For example, with "x" requested at tick 100, another request at tick 101 is
		// absorbed. If the next request comes at tick 103, the gap is 2, so "x" restarts. A clip
		// requested on every tick therefore never restarts.
		if (animation.equals(this.animationprocedure) && lastAnimationRequestTick != Integer.MIN_VALUE
				&& this.tickCount - lastAnimationRequestTick <= 1) {
			lastAnimationRequestTick = this.tickCount;
			return;
		}
		lastAnimationRequestTick = this.tickCount;
		this.animationprocedure = animation;
		// Resetting prevAnim makes procedurePredicate see the name as new, so it resets the
		// controller and plays the clip from its start, even if the name is unchanged.
		prevAnim = "empty";
		this.entityData.set(ANIMATION, animation);
	}
	public void applySyncedControllerAnimations() {
	}

	public void setControllerAnimation(String controller, String animation) {
		if (animation == null || animation.isBlank()) animation = "empty";
		String requestedController = controller == null ? "" : controller;
		controller = requestedController;
		// The switch has only a default branch, so every controller name follows the same path.
		switch (controller) {
		default -> {
			// An "empty" request from a named controller that does not own the current procedure
			// is ignored, so it cannot stop another requester's animation. An unnamed request
			// always applies.
			if ("empty".equals(animation) && !requestedController.isBlank() && !requestedController.equals(procedureControllerRequester))
				return;
			setAnimation(animation);
			// Set after setAnimation has cleared it. An unnamed request therefore leaves the owner
			// as "", and any named "empty" request will then be ignored.
			procedureControllerRequester = requestedController;
		}
		}
	}

	private static boolean animationFinished(AnimationController<?> controller) { return controller.hasAnimationFinished(); }
	/**
	 * Stopping and forcing a reset means the next setAnimation starts from the first frame instead
	 * of resuming the old clip.
	 */
	private static void resetController(AnimationController<?> controller) {
		controller.stop();
		controller.forceAnimationReset();
	}
	private void playAnimation(AnimationController<?> controller, String source, String transition) {
		String animation = source;
		// "LOOP" repeats, "HOLD" freezes on the last frame, and "DEFAULT" and any other value play
		// once. movementPredicate uses LOOP and procedurePredicate uses DEFAULT.
		RawAnimation state = switch (transition) {
			case "LOOP" -> RawAnimation.begin().thenLoop(animation);
			case "HOLD" -> RawAnimation.begin().thenPlayAndHold(animation);
			case "DEFAULT" -> RawAnimation.begin().thenPlay(animation);
			default -> RawAnimation.begin().then(animation, LoopType.PLAY_ONCE);
		};
		controller.setAnimation(state);
	}
	/**
	 * The idle loop runs only while no procedure animation is active, so the two controllers never
	 * play at once.
	 */
	private PlayState movementPredicate(AnimationTest<TORMENTOREntity> event) {
		if (!animationprocedure.equals("empty"))
			return PlayState.STOP;
		// Sets the idle loop on every call while no procedure clip is requested.
		playAnimation(event.controller(),"animation.maggot.idle", "LOOP");
		return PlayState.CONTINUE;
	}
	/**
	 * The name the procedure controller last started; compared with animationprocedure to tell a
	 * new request from one already playing.
	 */
	private String prevAnim = "empty";
	/**
	 * Static and concurrent, because every instance, on any thread, shares the same once-only
	 * warning record.
	 */
	private static final Set<String> UNKNOWN_PARTICLE_EFFECTS = ConcurrentHashMap.newKeySet();
	/**
	 * Plays each requested procedure once. When it finishes, the procedure falls back to "empty"
	 * and the controller is reset, which lets movementPredicate take over again.
	 */
	private PlayState procedurePredicate(AnimationTest<TORMENTOREntity> event) {
		final String requested = animationprocedure;
		if (requested.equals("empty")) {
			prevAnim = "empty";
			resetController(event.controller());
			return PlayState.STOP;
		}
		// A new name resets the controller first, so the clip starts at its beginning instead of
		// blending from the previous clip's position.
		if (!requested.equals(prevAnim)) {
			resetController(event.controller());
			playAnimation(event.controller(), requested, "DEFAULT");
			prevAnim = requested;
			return PlayState.CONTINUE;
		}
		// Reached only when the requested clip is the one already playing, so a finish is never
		// detected for a clip that has just been started.
		if (animationFinished(event.controller())) {
			// Only the local field goes back to "empty"; the synced ANIMATION value still holds
			// the last clip name.
			this.animationprocedure = "empty";
			prevAnim = "empty";
			resetController(event.controller());
			return PlayState.STOP;
		}
		return PlayState.CONTINUE;
	}
	@Override
	protected void tickDeath() {
		// The counter advances once per call. At 1300, which is 65 seconds at 20 ticks per second,
		// the entity is removed as killed.
		this.deathTime++;
		// The superclass version is not called, so this count alone decides when the body is
		// removed. Because of the ==, removal happens only on the call that reaches exactly 1300.
		if (this.deathTime == 1300) {
			remove(Entity.RemovalReason.KILLED);
		}
	}

	public String getSyncedAnimation() {
		return this.entityData.get(ANIMATION);
	}
	/**
	 * In preview mode only the preview controller is registered, or none for a static preview,
	 * which geckoPreviewConfigure sets when given null.
	 */
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		if (geckoPreviewActive()) {
			// The preview controller has no transition time and replaces the normal movement and
			// procedure controllers.
			if (!geckoPreviewStatic()) data.add(new TransitionAnimationController<>("preview", 0, event -> event.setAndContinue(geckoPreviewOneShot ? RawAnimation.begin().thenPlayAndHold(geckoPreviewAnimation) : RawAnimation.begin().thenLoop(geckoPreviewAnimation))));
			return;
		}
		// Both normal controllers use a 60-tick transition and the same particle handler.
		// movementPredicate and procedurePredicate check the same field, so at most one of them
		// plays at a time.
		data.add(new TransitionAnimationController<>("movement", 60, this::movementPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new TransitionAnimationController<>("procedure", 60, this::procedurePredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
	}
	/**
	 * Keyframe effects are spawned only if they name a registered simple particle. Each unknown
	 * effect string is logged once for all instances, because the set is static and shared.
	 */
	private void spawnKeyframeParticle(KeyFrameEvent<TORMENTOREntity, ParticleKeyframeData> event) {
		String effect = event.keyframeData().getEffect();
		Identifier id = Identifier.tryParse(effect);
		if (id != null && BuiltInRegistries.PARTICLE_TYPE.getValue(id) instanceof SimpleParticleType type) {
			// The particle spawns at the middle of the entity's height with zero velocity.
			this.level().addParticle(type, this.getX(), this.getY() + this.getBbHeight() * 0.5D, this.getZ(), 0.0D, 0.0D, 0.0D);
		} else if (UNKNOWN_PARTICLE_EFFECTS.add(effect)) {
			LanvirelMod.LOGGER.warn("Particle keyframe effect \"{}\" in TORMENTOR animations is not a registered particle id, so nothing is spawned", effect);
		}
	}
	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}
	@Override
	public Entity geckoRendererBonusHitbox() { return this.bonusAttackHitboxes[0]; }
	/**
	 * One part: no name, 10 by 10 blocks, no offset from the body, damage multiplier 1, and no
	 * bone or controller, so it is active from the start.
	 */
	private final BonusAttackHitbox[] bonusAttackHitboxes = new BonusAttackHitbox[]{new BonusAttackHitbox(this, "",10f,10f,0,0,0,1f,"","")};
	/**
	 * True only while ultimateHurtBonus is forwarding a part hit into hurtServer.
	 */
	private boolean ultimateForwardingBonusDamage;
	private final DamageImmunityWindow sourcedDamageWindow;
	private final DamageImmunityWindow unsourcedDamageWindow;
	/**
	 * Null until the first damage reaches ultimateDamageHit; afterwards it is set only during that
	 * call and restored at its end.
	 */
	private DamageImmunityWindow currentDamageWindow;
	/**
	 * Holds the dying target being counted by clearInvalidAttackTarget, together with the number
	 * of ticks it has been counted.
	 */
	private LivingEntity lastDeadAttackTarget;
	private int deadAttackTargetTicks;
	/**
	 * A hitbox part that forwards interactions, damage and pushes to the boss. Its position comes
	 * from the parent's updateBonusAttackHitboxPosition.
	 */
	private static final class BonusAttackHitbox extends PartEntity<TORMENTOREntity> implements AttackboxDimensions.Part {
		@Override public LivingEntity attackboxParent() { return (LivingEntity) super.getParent(); }
		private final EntityDimensions size;
		private final String name;
		private final double right;
		private final double up;
		private final double forward;
		private final float damageMultiplier;
		private final String bone;
		private final String controller;
		private boolean boneActive;
		private BonusAttackHitbox(TORMENTOREntity parent, String name, float width, float height, double right, double up, double forward, float damageMultiplier, String bone, String controller) {
			super(parent);
			this.name = name;
			this.bone = bone;
			this.controller = controller;
			// An empty bone name makes the part active at once. Nothing in this class changes
			// boneActive after construction.
			this.boneActive = bone.isEmpty();
			this.size = EntityDimensions.fixed(width, height);
			this.right = right;
			this.up = up;
			this.forward = forward;
			this.damageMultiplier = damageMultiplier;
			this.refreshDimensions();
		}
		@Override public String attackboxName() { return this.name; }
		@Override public float attackboxDamageMultiplier() { return this.damageMultiplier; }
		/**
		 * Falls back to the superclass size while size is still null, which happens during
		 * superclass construction.
		 */
		@Override public EntityDimensions getDimensions(Pose pose) { return this.size == null ? super.getDimensions(pose) : this.size; }
		/**
		 * Once the parent dies, the part stops taking interactions and damage.
		 */
		@Override public boolean isPickable() { return this.boneActive && ((TORMENTOREntity)this.getParent()).isAlive(); }
		@Override public boolean isPushable() { return false; }
		/**
		 * Returns true for the parent as well, so any check that uses is() treats the part and the
		 * boss as one entity.
		 */
		@Override public boolean is(Entity other) { return this == other || this.getParent() == other; }
		@Override public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
			if (!this.isPickable()) return InteractionResult.PASS;
			// Shifts the hit location by the part's offset from the parent, so the parent receives
			// a location relative to itself.
			return ((TORMENTOREntity)this.getParent()).interact(player, hand, location.add(this.getX() - ((TORMENTOREntity)this.getParent()).getX(), this.getY() - ((TORMENTOREntity)this.getParent()).getY(), this.getZ() - ((TORMENTOREntity)this.getParent()).getZ()));
		}
		@Override public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
			// Damage is forwarded to the parent scaled by this part's multiplier, but only while
			// the part is pickable and the attack passes canReceiveAttack. PartHit is closed after
			// the call.
			if (this.isPickable() && AttackboxDimensions.canReceiveAttack(this, source)) try (AttackboxDimensions.PartHit ignored = AttackboxDimensions.PartHit.open(this)) { return ((TORMENTOREntity)this.getParent()).ultimateHurtBonus(level, source, amount * this.damageMultiplier); }
			return false;
		}
		/**
		 * A push on the part becomes knockback on the living parent, using the horizontal push
		 * length as strength. A push of x 3, z 4 gives strength 5. A purely vertical push is
		 * ignored.
		 */
		@Override public void push(double x, double y, double z) { double strength = Math.sqrt(x * x + z * z); if (strength > 0 && ((TORMENTOREntity)this.getParent()).isAlive()) ((TORMENTOREntity)this.getParent()).knockback(strength, -x, -z); }
		@Override protected void defineSynchedData(SynchedEntityData.Builder builder) {}
		@Override protected void readAdditionalSaveData(ValueInput input) {}
		@Override protected void addAdditionalSaveData(ValueOutput output) {}
		/**
		 * Parts are never saved; the parent's constructor builds them again when the boss is
		 * loaded.
		 */
		@Override public boolean shouldBeSaved() { return false; }
	}
	public boolean isMultipartEntity() { return true; }
	/**
	 * Returns the live array, not a copy.
	 */
	public PartEntity<?>[] getParts() { return this.bonusAttackHitboxes; }
	@Override public void setId(int id) {
		super.setId(id);
		// Part ids must stay consecutive after the parent's id, matching the reservation made in
		// the constructor. If this runs during superclass construction, the array field is still
		// null.
		if (this.bonusAttackHitboxes == null) return;
		// For example, a parent id of 42 gives the single part id 43.
		for (int i = 0; i < this.bonusAttackHitboxes.length; i++) this.bonusAttackHitboxes[i].setId(id + i + 1);
	}
	/**
	 * Every position change of the body moves the part along with it.
	 */
	@Override public void setPos(double x, double y, double z) { super.setPos(x, y, z); this.updateBonusAttackHitboxPosition(); }
	private void updateBonusAttackHitboxPosition() {
		// Can be reached from the superclass constructor before the array field is assigned.
		if (this.bonusAttackHitboxes == null) return;
		// Rotates each part's right/forward offset by body yaw. At yaw 0 (sin 0, cos 1) a part
		// sits at x - right, z + forward. The single hitbox here has zero offsets, so it stays on
		// the parent's position.
		double yaw = Math.toRadians(this.yBodyRot);
		double sin = Math.sin(yaw);
		double cos = Math.cos(yaw);
		// At yaw 90 degrees (sin 1, cos 0), a part goes to x - forward and z - right, so the
		// offsets turn with the body.
		for (BonusAttackHitbox part : this.bonusAttackHitboxes) part.setPos(this.getX() - cos * part.right - sin * part.forward, this.getY() + part.up, this.getZ() - sin * part.right + cos * part.forward);
	}
	/**
	 * Parts are updated before the parent ticks and repositioned after it, so they end the tick on
	 * the parent's new position.
	 */
	@Override public void tick() { for (BonusAttackHitbox part : this.bonusAttackHitboxes) part.setOldPosAndRot(); super.tick(); this.updateBonusAttackHitboxPosition(); }
	/**
	 * The flag is saved and restored in finally, so nested forwarding from several parts unwinds
	 * correctly even if the hurt call throws.
	 */
	public boolean ultimateHurtBonus(ServerLevel level, DamageSource source, float amount) {
		// Saves the flag first, so a nested call restores the outer value instead of clearing it.
		boolean previous = this.ultimateForwardingBonusDamage;
		this.ultimateForwardingBonusDamage = true;
		try {
			boolean accepted = this.hurtServer(level, source, amount);
			// Only on the server, and only for an accepted hit with positive damage from a living
			// attacker other than this entity.
			if (!this.level().isClientSide() && accepted && amount > 0f && source.getEntity() instanceof LivingEntity attacker && attacker != this) attacker.setLastHurtMob(this);
			return accepted;
		} finally { this.ultimateForwardingBonusDamage = previous; }
	}
	/**
	 * The bar is always visible.
	 */
	private boolean ultimateBossBarVisible() { return true; }
	private Component ultimateBossBarName() { return ultimateBossColour(this.getDisplayName()); }
	private MutableComponent ultimateBossColour(Component original) {
		// Recolours the name and all of its siblings red
		MutableComponent copy = original.copy();
		// Copies the component, so the display name itself is not restyled.
		copy.setStyle(copy.getStyle().withColor(0xcc0000));
		// Recurses through each sibling, so every nested part of the name is recoloured.
		for (int i = 0; i < copy.getSiblings().size(); i++) copy.getSiblings().set(i, ultimateBossColour(copy.getSiblings().get(i)));
		return copy;
	}
	@Override public void makeStuckInBlock(BlockState state, Vec3 multiplier) {
		// Web blocks never slow this entity.
		if (state.getBlock() instanceof WebBlock) return;
		super.makeStuckInBlock(state, multiplier);
	}
	/**
	 * The duration is fixed at 10 ticks. It is clamped to 0..12000, and a non-finite value falls
	 * back to 10.
	 */
	private int ultimateDamageTicks(double damageAmount, DamageSource source) {
		LivingEntity target = this;
		Entity sourceEntity = source == null ? null : source.getEntity();
		Level world = target.level();
		double x = target.getX();
		double y = target.getY();
		double z = target.getZ();
		// The duration does not depend on the damage, the source or the position held in the
		// locals above.
		double duration = (10);
		if (!Double.isFinite(duration)) return 10;
		return (int) Math.max(0L, Math.min(12000L, Math.round(duration)));
	}
	/**
	 * Keeps two separate immunity windows, one for damage with a source entity and one for damage
	 * without, so a hit of one kind never blocks a hit of the other. Client-side calls skip the
	 * windows and go straight to the superclass.
	 */
	private boolean ultimateDamageHit(ServerLevel level, DamageSource source, float amount) {
		// Picks the window by whether the source has an attacking entity.
		DamageImmunityWindow window = source.getEntity() == null ? this.unsourcedDamageWindow : this.sourcedDamageWindow;
		DamageImmunityWindow previousWindow = this.currentDamageWindow;
		// The timer and last-hit values are saved so that the finally block can restore the other
		// window's state after this hit.
		int previousTimer = this.invulnerableTime;
		float previousHit = this.lastHurt;
		long now = this.level().getGameTime();
		// When switching to the other window, the timer is set to that window's remaining ticks
		// plus 10, so any value of 10 or less means the window is over. For example, expiresAt =
		// now + 7 gives 17, and an expired window gives 0. The remaining ticks are capped at
		// 12000.
		if (window != previousWindow) {
			// For example, with expiresAt = now + 20000, remaining is capped at 12000 and the
			// timer becomes 12010.
			long remaining = Math.min(12000L, window.expiresAt - now);
			this.invulnerableTime = remaining > 0L ? (int) remaining + 10 : 0;
			this.lastHurt = window.lastHit;
		}
		this.currentDamageWindow = window;
		try {
			int before = this.invulnerableTime;
			float healthBefore = this.getHealth();
			// A hit starts a new window only if the timer was already at 10 or less, or the source
			// carries the damage type tag checked here. Any other hit falls into the existing
			// window.
			boolean fresh = before <= 10 || source.is(DamageTypeTags.BYPASSES_COOLDOWN);
			boolean accepted = super.hurtServer(level, source, amount);
			// The window is restarted only when this call raised the timer above 10 and either the
			// hit was accepted or the timer changed. With the fixed duration of 10, the timer
			// becomes 20 and expiresAt becomes now + 10.
			if (fresh && this.invulnerableTime > 10 && (accepted || this.invulnerableTime != before)) {
				// Measures the health actually lost in this call and passes it on to
				// ultimateDamageTicks.
				double damageAmount = Math.max(0.0D, (double) healthBefore - this.getHealth());
				int duration = this.ultimateDamageTicks(damageAmount, source);
				// A duration of 0 turns off invulnerability entirely instead of leaving the timer
				// at 10.
				this.invulnerableTime = duration == 0 ? 0 : duration + 10;
				window.expiresAt = now + duration;
			}
			// The window's last-hit value is recorded even for rejected hits, so the next switch
			// back to this window restores the latest value.
			window.lastHit = this.lastHurt;
			return accepted;
		} finally {
			this.currentDamageWindow = previousWindow;
			// Restores only when a different window was active before. On the very first hit,
			// previousWindow is null, so the timer set by this hit remains in effect.
			if (previousWindow != null && previousWindow != window) { this.invulnerableTime = previousTimer; this.lastHurt = previousHit; }
		}
	}
	/**
	 * The overload without a source can never take the uncapped path that depends on the source.
	 */
	public float ultimateApplyDamageCap(float reduced) { return ultimateApplyDamageCap(reduced, null); }
	public float ultimateApplyDamageCap(float reduced, DamageSource source) {
		// Amounts of 1e9 or more, and sources of the damage type checked here, pass through
		// uncapped.
		if (reduced >= 1.0E9F || source != null && source.is(DamageTypes.GENERIC_KILL)) return reduced;
		LivingEntity target = this;
		Entity sourceEntity = source == null ? null : source.getEntity();
		// Checks the amount before any arithmetic, so NaN or infinity cannot reach Math.min.
		if (reduced <= 0f || !Float.isFinite(reduced)) return reduced;
		// Negative absorption is treated as 0.
		double absorption = Math.max(0f, target.getAbsorptionAmount());
		double damageAmount = Math.max(0.0D, reduced - absorption);
		// If absorption covers the whole hit, the amount is returned unchanged, because the cap
		// applies only to damage that reaches health.
		if (damageAmount <= 0.0D) return reduced;
		Level world = target.level();
		double x = target.getX();
		double y = target.getY();
		double z = target.getZ();
		double configuredCap = (500);
		double cap = configuredCap;
		if (!Double.isFinite(cap)) return reduced;
		// Damage beyond absorption is capped at 500. For example, 800 incoming with 20 absorption
		// returns min(800, 520) = 520. Zero, negative and non-finite amounts are returned
		// unchanged.
		return (float) Math.min(reduced, Math.max(0.0D, cap) + absorption);
	}
	/**
	 * A player target for which either check holds is dropped at once. A target for which isDeadOrDying
	 * holds is kept for up to three consecutive ticks and then cleared. Switching to a different
	 * such target restarts the count.
	 */
	private void clearInvalidAttackTarget() {
		LivingEntity target = this.getTarget();
		// Resets the dying-target count as well, so a later dying target starts counting from
		// zero.
		if (target instanceof Player player && (player.isCreative() || player.isSpectator())) { this.lastDeadAttackTarget = null; this.deadAttackTargetTicks = 0; this.setTarget(null); return; }
		if (target != null && target.isDeadOrDying()) {
			if (target != this.lastDeadAttackTarget) { this.lastDeadAttackTarget = target; this.deadAttackTargetTicks = 0; }
			if (this.deadAttackTargetTicks < 3) this.deadAttackTargetTicks++;
			// For example, a target that is dying on three ticks in a row is counted 1, 2 and 3,
			// and it is cleared on the third of those ticks.
			if (this.deadAttackTargetTicks >= 3) this.setTarget(null);
			return;
		}
		// A valid target, or having no target, resets the tracking.
		this.lastDeadAttackTarget = null;
		this.deadAttackTargetTicks = 0;
	}
	/**
	 * expiresAt is a game-time tick. lastHit holds the lastHurt value to restore when this window
	 * becomes current again.
	 */
	private static final class DamageImmunityWindow { long expiresAt; float lastHit; }
}
