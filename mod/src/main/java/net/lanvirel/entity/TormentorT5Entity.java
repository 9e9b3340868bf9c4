/*
 * Drives a flying monster with gravity held off and despawning disabled, which hands its spawn,
 * tick and end-of-death behaviour to outside procedures and animates through GeckoLib. A clip is
 * requested through setAnimation, or through setControllerAnimation, which also records which
 * controller owns the request. The name is kept in animationprocedure for the controllers and in
 * the synced ANIMATION field for clients and saving. procedurePredicate plays the requested clip.
 * movementPredicate stops while any clip is requested and otherwise picks death, fold, idle or
 * splay. Preview mode skips both controllers, many damage sources are ignored, and the server
 * drops creative, spectator or dead targets before each tick.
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
import net.lanvirel.client.renderer.EntityTint;
import net.lanvirel.procedures.TormentorTestDeathTimeIsReachedProcedure;
import net.lanvirel.procedures.TormentorTestOnEntityTickUpdateProcedure;
import net.lanvirel.procedures.TormentorTestOnInitialEntitySpawnProcedure;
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
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.projectile.throwableitemprojectile.AbstractThrownPotion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

public class TormentorT5Entity extends Monster implements GeckoPreviewEntity, GeoEntity, IdleAnimationAccess {
	@Override
	public String geckoIdleAnimationName() {
		return "animation.tormentor.splay";
	}

	/**
	 * If set, the preview plays its clip once and holds the final frame; otherwise it loops.
	 */
	private boolean geckoPreviewOneShot;

	public void geckoSetPreviewOneShot(boolean oneShot) {
		this.geckoPreviewOneShot = oneShot;
	}

	/**
	 * null means preview is off, "" means a still preview, and any other value is the clip to
	 * preview.
	 */
	private String geckoPreviewAnimation = null;
	
	private float geckoPreviewScale = 1.0F;

	@Override
	public void geckoSetPreviewScale(float scale) {
		this.geckoPreviewScale = scale;
	}

	/**
	 * Returns the scale last passed to geckoSetPreviewScale, or 1.0 until then.
	 */
	public float geckoPreviewScale() {
		return this.geckoPreviewScale;
	}

	@Override
	public void geckoPreviewConfigure(String animation) {
		// A null animation becomes "", which means a static preview. A null field means there is
		// no preview at all.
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

	/**
	 * All six values are synced to clients. defineSynchedData sets their defaults, and the save
	 * methods persist all of them except SHOOT.
	 */
	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.defineId(TormentorT5Entity.class, EntityDataSerializers.BOOLEAN);
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.defineId(TormentorT5Entity.class, EntityDataSerializers.STRING);
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.defineId(TormentorT5Entity.class, EntityDataSerializers.STRING);
	public static final EntityDataAccessor<Integer> DATA_tormentswitch = SynchedEntityData.defineId(TormentorT5Entity.class, EntityDataSerializers.INT);
	public static final EntityDataAccessor<String> DATA_uuid_target = SynchedEntityData.defineId(TormentorT5Entity.class, EntityDataSerializers.STRING);
	public static final EntityDataAccessor<Integer> DATA_big_attack = SynchedEntityData.defineId(TormentorT5Entity.class, EntityDataSerializers.INT);
	/**
	 * GeckoLib's per-entity animation state, handed out by getAnimatableInstanceCache.
	 */
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	/**
	 * Read every frame by both predicates. Anything other than "empty" stops movementPredicate and
	 * makes procedurePredicate play that name.
	 */
	public String animationprocedure = "empty";
	/**
	 * Only horizontal motion since the last tick counts here.
	 */
	private boolean ultimateAnimationMoving(boolean movingFlag) {
    return ultimateActualMotion(
        movingFlag,
        this.getX() - this.xo,
        this.getY() - this.yo,
        this.getZ() - this.zo,
        false
    );
}

/**
 * The threshold applies to squared distance, so speed must exceed 0.001 blocks per tick. For
 * example, dx = dz = 0.0008 gives 1.28e-6, which counts as moving. A NaN or infinite delta never
 * counts.
 */
private static boolean ultimateActualMotion(boolean movingFlag, double dx, double dy, double dz, boolean includeVertical) {
    // The squares are computed before the finiteness test, but a NaN sum fails the comparison
    // anyway, so the result is unchanged.
    double horizontalMove = dx * dx + dz * dz;
    double threeDMove = horizontalMove + (includeVertical ? dy * dy : 0);

    return Double.isFinite(dx)
        && Double.isFinite(dy)
        && Double.isFinite(dz)
        && threeDMove > 0.000001;
}

	public TormentorT5Entity(EntityType<TormentorT5Entity> type, Level world) {
		super(type, world);
		// No experience is awarded when it dies.
		xpReward = 0;
		setNoAi(false);
		// With removeWhenFarAway returning false, the entity is never despawned for distance.
		this.setPersistenceRequired();
		// Turns at most 10 degrees per step. Passing true keeps gravity off when it stops moving.
		this.moveControl = new FlyingMoveControl(this, 10, true);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(SHOOT, false);
		// "undefined" is the initial ANIMATION value, and setAnimation maps it to "empty".
		builder.define(ANIMATION, "undefined");
		builder.define(TEXTURE, "tormentor");
		builder.define(DATA_tormentswitch, 0);
		builder.define(DATA_uuid_target, "none");
		builder.define(DATA_big_attack, 0);
};

	public void setTexture(String texture) {
		this.entityData.set(TEXTURE, texture);
	}

	public String getTexture() {
		return this.entityData.get(TEXTURE);
	}



	protected PathNavigation createNavigation(Level world) {
		// Flying navigation builds paths through the air, which suits the flying move control.
		return new FlyingPathNavigation(this, world);
	}

	@Override
	protected void registerGoals() {
		super.registerGoals();
	}


	
	public boolean removeWhenFarAway(double distanceToClosestPlayer) {
		return false;
	}

	public SoundEvent getAmbientSound() {
		// The ambient and hurt sounds share one id, looked up in the registry on every call.
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("lanvirel:heartbeats"));
	}

	public SoundEvent getHurtSound(DamageSource ds) {
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("lanvirel:heartbeats"));
	}

	public SoundEvent getDeathSound() {
		// This id has no namespace, so it resolves in the minecraft namespace.
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("entity.generic.death"));
	}

	/**
	 * Falls never cause damage: this returns false, checkFallDamage is empty, and hurtServer
	 * refuses FALL.
	 */
	public boolean causeFallDamage(double fallDistance, float multiplier, DamageSource source) {
		return false;
	}

	/**
	 * Arrows, potions, effect clouds and direct hits from players are ignored, as are the listed
	 * damage types. Everything else goes to the normal handling.
	 */
	@Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
		if (source.is(DamageTypes.IN_FIRE))
			return false;
		if (source.getDirectEntity() instanceof AbstractArrow)
			return false;
		if (source.getDirectEntity() instanceof Player)
			return false;
		// Potions, effect clouds and NeoForge's poison damage type share one combined test.
		if (source.getDirectEntity() instanceof AbstractThrownPotion || source.getDirectEntity() instanceof AreaEffectCloud || source.typeHolder().is(NeoForgeMod.POISON_DAMAGE))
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
		// Sources that pass every check get the normal handling, including armor.
		return super.hurtServer(level, source, amount);
	}

	@Override
	public SpawnGroupData finalizeSpawn(ServerLevelAccessor world, DifficultyInstance difficulty, EntitySpawnReason reason, @Nullable SpawnGroupData livingdata) {
		SpawnGroupData retval = super.finalizeSpawn(world, difficulty, reason, livingdata);
		// The procedure runs after the base finalisation, so it sees the finished spawn state.
		TormentorTestOnInitialEntitySpawnProcedure.execute(world, this.getX(), this.getY(), this.getZ(), TormentorT5Entity.this);
		return retval;
	}

	@Override
	public void addAdditionalSaveData(ValueOutput compound) {
		super.addAdditionalSaveData(compound);
		// Each key here must match readAdditionalSaveData. The synced ANIMATION goes under
		// "AnimationProcedure", and the local animationprocedure field is not saved.
		compound.putString("Texture", this.getTexture());
		compound.putInt("Datatormentswitch", this.entityData.get(DATA_tormentswitch));
		compound.putString("Datauuid_target", this.entityData.get(DATA_uuid_target));
		compound.putInt("Databig_attack", this.entityData.get(DATA_big_attack));
		compound.putString("AnimationProcedure", this.entityData.get(ANIMATION));
	}

	@Override
	public void readAdditionalSaveData(ValueInput compound) {
		// A missing key leaves the default from defineSynchedData in place.
		super.readAdditionalSaveData(compound);
		this.setTexture(compound.getStringOr("Texture", this.getTexture()));
		// Only the synced value is restored. animationprocedure stays "empty", so movement clips
		// play until setAnimation is called again.
		this.entityData.set(ANIMATION, compound.getStringOr("AnimationProcedure", this.entityData.get(ANIMATION)));
		this.entityData.set(DATA_tormentswitch, compound.getIntOr("Datatormentswitch", this.entityData.get(DATA_tormentswitch)));
		this.entityData.set(DATA_uuid_target, compound.getStringOr("Datauuid_target", this.entityData.get(DATA_uuid_target)));
		this.entityData.set(DATA_big_attack, compound.getIntOr("Databig_attack", this.entityData.get(DATA_big_attack)));
	}

	@Override
	public void baseTick() {
		// Stale targets are cleared on the server before the base tick, so that tick never acts on
		// them.
		if (!this.level().isClientSide()) {
			this.clearInvalidAttackTarget();
		}
		super.baseTick();
		// Clients only copy the synced animation here; they never write it.
		TormentorTestOnEntityTickUpdateProcedure.execute(this.level(), this.getX(), this.getY(), this.getZ(), this);
		// Dimensions are recomputed every tick so a pose or size change applies at once.
		this.refreshDimensions();
	}

	@Override
	public EntityDimensions getDefaultDimensions(Pose pose) {
		// Scaling by 1 keeps the registered size, and the eye height is set to 10 blocks for every
		// pose.
		return super.getDefaultDimensions(pose).scale(1f).withEyeHeight(10.0f);
	}

	/**
	 * It cannot be pushed, and the empty doPush and pushEntities keep it from shoving other
	 * entities.
	 */
	public boolean isPushable() {
		return false;
	}

	protected void doPush(Entity entityIn) {
	}

	protected void pushEntities() {
	}

	/**
	 * Empty, so fall distance never turns into damage here.
	 */
	protected void checkFallDamage(double y, boolean onGroundIn, BlockState state, BlockPos pos) {
	}

	// Gravity stays off no matter what is requested.
	@Override
	public void setNoGravity(boolean ignored) {
		super.setNoGravity(true);
	}

	@Override
	public void aiStep() {
		super.aiStep();
		// Gravity is reasserted after the base AI step in case it was changed.
		this.setNoGravity(true);
	}

	public static void init(RegisterSpawnPlacementsEvent event) {
	}

	 /**
	  * ATTACK_DAMAGE 0 gives no base melee damage, MAX_HEALTH is 1024, and FOLLOW_RANGE 500 keeps
	  * distant targets tracked.
	  */
	 public static AttributeSupplier.Builder createAttributes() {
  AttributeSupplier.Builder builder = Mob.createMobAttributes();
  builder = builder.add(Attributes.MOVEMENT_SPEED, 0.3);
  builder = builder.add(Attributes.MAX_HEALTH, 1024);
  builder = builder.add(Attributes.ARMOR, 100);
  builder = builder.add(Attributes.ATTACK_DAMAGE, 0);
  builder = builder.add(Attributes.FOLLOW_RANGE, 500);
  builder = builder.add(Attributes.KNOCKBACK_RESISTANCE, 10);
  builder = builder.add(Attributes.FLYING_SPEED, 0.3);
		builder = builder.add(Attributes.STEP_HEIGHT, 0.6);
  return builder;
}
	/**
	 * Holds the name of the controller that owns the current request, or "" when the request was
	 * made directly or without a controller.
	 */
	private String procedureControllerRequester = "";
	/**
	 * Integer.MIN_VALUE marks that no request has been made yet. setAnimation checks for it before
	 * subtracting, because tickCount minus MIN_VALUE overflows to a negative number that would pass
	 * the "<= 1" test and wrongly skip the first request.
	 */
	private int lastAnimationRequestTick = Integer.MIN_VALUE;
	

	public void setAnimation(String animation) {
		// Any direct call drops controller ownership. setControllerAnimation sets the owner again
		// only after this returns.
		this.procedureControllerRequester = "";
		// "undefined" is the synced default for ANIMATION, so it is treated the same as no
		// animation.
		if (animation == null || animation.isBlank() || animation.equals("undefined"))
			animation = "empty";
		// The same animation requested again within a tick is not restarted.
		if (animation.equals(this.animationprocedure)
			&& this.lastAnimationRequestTick != Integer.MIN_VALUE
			&& this.tickCount - this.lastAnimationRequestTick <= 1) {
			// The stamp is refreshed even on a skip. A name requested every tick therefore never
			// restarts, while a gap of two ticks (100, then 102) does restart it.
			this.lastAnimationRequestTick = this.tickCount;
			return;
		}
		// The stamp is taken on every accepted request, which starts the one-tick repeat window
		// again.
		this.lastAnimationRequestTick = this.tickCount;
		this.animationprocedure = animation;
		// Clearing prevAnim forces procedurePredicate to restart the clip even when the same name
		// is sent again after a gap.
		this.prevAnim = "empty";
		// Writing the synced field sends the name to clients and marks it for saving.
		this.entityData.set(ANIMATION, animation);
	}

	public void setControllerAnimation(String controller, String animation) {
		if (animation == null || animation.isBlank())
			animation = "empty";
		// A null or blank controller bypasses the ownership check below and may clear any
		// animation.
		String owner = controller == null ? "" : controller;
		switch (owner) {
		}
		// Only the controller that started the animation may clear it.
		if ("empty".equals(animation) && !owner.isBlank() && !owner.equals(this.procedureControllerRequester))
			return;
		// For example, "attack" asks for "slash" and becomes the owner. A later "empty" from
		// "move" is dropped, while "empty" from "attack" clears it and "attack" stays the owner.
		this.setAnimation(animation);
		// This must follow setAnimation, which would otherwise wipe the owner just set.
		this.procedureControllerRequester = owner;
	}

	public void applySyncedControllerAnimations() {
	}

	private static boolean animationFinished(AnimationController<?> controller) {
		// A requested clip counts as over only when GeckoLib reports it finished, so a looping
		// clip never ends this way.
		return controller.hasAnimationFinished();
	}

	private static void resetController(AnimationController<?> controller) {
		// Stopping and then forcing a reset throws away the current clip state, so the next clip
		// begins from frame zero.
		controller.stop();
		controller.forceAnimationReset();
	}

	/**
	 * "PLAY_ONCE" and any unrecognised mode fall through to a single non-looping play.
	 */
	private void playAnimation(AnimationController<?> controller, String animation, String mode) {
		RawAnimation raw = switch (mode) {
			case "HOLD" -> RawAnimation.begin().thenPlayAndHold(animation);
			case "LOOP" -> RawAnimation.begin().thenLoop(animation);
			// thenPlay leaves looping to the setting stored with the animation itself.
			case "DEFAULT" -> RawAnimation.begin().thenPlay(animation);
			default -> RawAnimation.begin().then(animation, LoopType.PLAY_ONCE);
		};
		controller.setAnimation(raw);
	}

	private PlayState movementPredicate(AnimationTest<TormentorT5Entity> event) {
		// The movement controller yields while any procedure animation is set. The checks below
		// run in priority order, and the first match wins.
		if (!this.animationprocedure.equals("empty"))
			return PlayState.STOP;
		if (this.isDeadOrDying()) {
			playAnimation(event.controller(), "animation.tormentor.death", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		if (this.isShiftKeyDown()) {
			playAnimation(event.controller(), "animation.tormentor.fold", "LOOP");
			return PlayState.CONTINUE;
		}
		if (this.isSprinting()) {
			// Sprinting picks the idle clip, and the fallback below is splay.
			playAnimation(event.controller(), "animation.tormentor.idle", "LOOP");
			return PlayState.CONTINUE;
		}
		playAnimation(event.controller(), "animation.tormentor.splay", "LOOP");
		return PlayState.CONTINUE;
	}

	private String prevAnim = "empty";

	/**
	 * This clears the animation only locally once it has played out; the synced ANIMATION keeps
	 * its old value until the next request.
	 */
	private PlayState procedurePredicate(AnimationTest<TormentorT5Entity> event) {
		String animation = this.animationprocedure;
		if (animation.equals("empty")) {
			this.prevAnim = "empty";
			resetController(event.controller());
			return PlayState.STOP;
		}
		if (!animation.equals(this.prevAnim)) {
			// The reset comes before play so a changed name starts from its first frame rather
			// than blending from the old one.
			resetController(event.controller());
			// Requested clips always play in DEFAULT mode. A clip that loops in its file keeps
			// this controller running and movement stopped until a new request.
			playAnimation(event.controller(), animation, "DEFAULT");
			this.prevAnim = animation;
			return PlayState.CONTINUE;
		}
		if (animationFinished(event.controller())) {
			// Returning to "empty" hands control back to movementPredicate on the next frame.
			this.animationprocedure = "empty";
			this.prevAnim = "empty";
			resetController(event.controller());
			return PlayState.STOP;
		}
		return PlayState.CONTINUE;
	}

	
	/**
	 * The counter is incremented before the test, so removal happens exactly once, on the 1300th
	 * tick (65 seconds at 20 ticks per second). The procedure still reads this entity's position
	 * after removal.
	 */
	protected void tickDeath() {
		++this.deathTime;
		if (this.deathTime == 1300) {
			// super.tickDeath is never called, so the vanilla removal soon after death is skipped
			// and the body remains until this tick.
			this.remove(Entity.RemovalReason.KILLED);
			TormentorTestDeathTimeIsReachedProcedure.execute(this.level(), this.getX(), this.getY(), this.getZ());
		}
	}

	public String getSyncedAnimation() {
		// After a clip ends locally this still returns the old name, so it can differ from
		// animationprocedure.
		return this.entityData.get(ANIMATION);
	}

	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		if (this.geckoPreviewActive()) {
			if (!this.geckoPreviewStatic()) {
				// A one-shot preview holds its last frame instead of looping.
				data.add(new TransitionAnimationController<>("preview", 0, event -> event.setAndContinue(
						this.geckoPreviewOneShot ? RawAnimation.begin().thenPlayAndHold(this.geckoPreviewAnimation) : RawAnimation.begin().thenLoop(this.geckoPreviewAnimation))));
			}
			return;
		}
		// Both controllers blend over 60 ticks when switching animations.
		data.add(new TransitionAnimationController<>("movement", 60, this::movementPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
		// Particle keyframes from both controllers are handled by spawnKeyframeParticle.
		data.add(new TransitionAnimationController<>("procedure", 60, this::procedurePredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
	}
	/**
	 * This set is static and shared by every instance, so each bad effect string is warned about
	 * once per run.
	 */
	private static final Set<String> UNKNOWN_PARTICLE_EFFECTS = ConcurrentHashMap.newKeySet();
	/**
	 * These track the dead target currently counted and how many checks it has been dead for; both
	 * reset when the target is valid or changes.
	 */
	private LivingEntity lastDeadAttackTarget;
	private int deadAttackTargetTicks;
	private void spawnKeyframeParticle(KeyFrameEvent<TormentorT5Entity, ParticleKeyframeData> event) {
		String effect = event.keyframeData().getEffect();
		// An unparseable id yields null and takes the warning branch instead of throwing.
		Identifier id = Identifier.tryParse(effect);
		if (id != null && BuiltInRegistries.PARTICLE_TYPE.getValue(id) instanceof SimpleParticleType particle) {
			// Particles spawn at half the entity's height with zero velocity.
			this.level().addParticle(particle, this.getX(), this.getY() + this.getBbHeight() * 0.5, this.getZ(), 0.0, 0.0, 0.0);
		} else if (UNKNOWN_PARTICLE_EFFECTS.add(effect)) {
			// The set's add returns true only for a name not seen before, which is what limits the
			// warning to once per name.
			LanvirelMod.LOGGER.warn("Particle keyframe effect \"{}\" in TormentorT5 animations is not a registered particle id, so nothing is spawned", effect);
		}
	}
	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}

	public int tintArgb() {
		return EntityTint.pack(0xFFFFFF, 1.0);
	}

	// Drops creative or spectator targets at once, and dead targets after a few ticks.
	private void clearInvalidAttackTarget() {
		LivingEntity target = this.getTarget();
		// Creative or spectator players are dropped at once, and the dead-target count is reset
		// along with them.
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
		// A different dead target restarts the count.
		if (target != this.lastDeadAttackTarget) {
			this.lastDeadAttackTarget = target;
			this.deadAttackTargetTicks = 0;
		}
		// Capping at 3 keeps the count from climbing while a dead target is still set. For
		// example, calls 1, 2 and 3 give 1, 2 and 3, and the third call clears it.
		if (this.deadAttackTargetTicks < 3) {
			this.deadAttackTargetTicks++;
		}
		if (this.deadAttackTargetTicks >= 3) {
			// From the third call on, the target is cleared each time until getTarget returns a
			// different entity.
			this.setTarget(null);
		}
	}

}
