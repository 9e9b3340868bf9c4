/*
 * Runs a persistent flying monster with gravity held off, whose behaviour comes from three outside
 * procedures: one at spawn, one every tick, and one when its long death timer ends. Its animation
 * runs through GeckoLib. setAnimation and setControllerAnimation store a requested clip name in
 * animationprocedure and in the synced ANIMATION field. procedurePredicate plays that clip, and
 * movementPredicate plays a state clip whenever the request is "empty". Preview mode swaps both
 * controllers for a single preview controller. Extra synced values are saved and loaded by key,
 * many damage sources are refused, and unusable targets are dropped on each server tick.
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

public class TormentorT4Entity extends Monster
		implements GeckoPreviewEntity, GeoEntity, IdleAnimationAccess {

	@Override
	public String geckoIdleAnimationName() {
		return "animation.tormentor.splay";
	}

	/**
	 * When true, the preview clip plays once and holds its last frame; when false it loops.
	 */
	private boolean geckoPreviewOneShot;

	@Override
	public void geckoSetPreviewOneShot(boolean oneShot) {
		this.geckoPreviewOneShot = oneShot;
	}

	/**
	 * Three states matter: null means no preview, "" means a still model, and any other string
	 * names the clip the preview controller plays.
	 */
	private String geckoPreviewAnimation = null;
	private float geckoPreviewScale = 1F;

	@Override
	public void geckoSetPreviewScale(float scale) {
		this.geckoPreviewScale = scale;
	}

	/**
	 * Returns the scale last given to geckoSetPreviewScale, or 1 until then.
	 */
	public float geckoPreviewScale() {
		return this.geckoPreviewScale;
	}

	@Override
	public void geckoPreviewConfigure(String animationName) {
		// A null name maps to "", which marks a static preview. A null field means preview is off.
		this.geckoPreviewAnimation = animationName == null ? "" : animationName;
	}

	@Override
	public boolean geckoPreviewActive() {
		return this.geckoPreviewAnimation != null;
	}

	@Override
	public boolean geckoPreviewStatic() {
		// An empty string means the preview shows a still model with no animation controller.
		return "".equals(this.geckoPreviewAnimation);
	}
	/**
	 * These six accessors are synced from server to clients, and defineSynchedData gives each one
	 * its starting value.
	 */
	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.defineId(TormentorT4Entity.class,
			EntityDataSerializers.BOOLEAN);
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.defineId(TormentorT4Entity.class,
			EntityDataSerializers.STRING);
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.defineId(TormentorT4Entity.class,
			EntityDataSerializers.STRING);
	public static final EntityDataAccessor<Integer> DATA_tormentswitch = SynchedEntityData
			.defineId(TormentorT4Entity.class, EntityDataSerializers.INT);
	public static final EntityDataAccessor<String> DATA_uuid_target = SynchedEntityData
			.defineId(TormentorT4Entity.class, EntityDataSerializers.STRING);
	public static final EntityDataAccessor<Integer> DATA_big_attack = SynchedEntityData
			.defineId(TormentorT4Entity.class, EntityDataSerializers.INT);
	/**
	 * Holds GeckoLib's animation state for this entity and is handed out by
	 * getAnimatableInstanceCache.
	 */
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	/**
	 * The controllers read this request every frame. "empty" lets movementPredicate choose the
	 * clip, and procedurePredicate sets it back to "empty" when a requested clip ends.
	 */
	public String animationprocedure = "empty";

	private boolean ultimateAnimationMoving(boolean ignoredCaptureFlag) {
		// Compares the current position with the previous tick's xo, yo and zo, and the false flag
		// leaves vertical change out.
		return ultimateActualMotion(ignoredCaptureFlag, this.getX() - this.xo, this.getY() - this.yo, this.getZ() - this.zo, false);
	}

	private static boolean ultimateActualMotion(boolean ignoredGlobalCaptureFlag, double dx, double dy, double dz,
			boolean includeVertical) {
		// A NaN or infinite delta returns false here, before any squaring.
		if (!Double.isFinite(dx) || !Double.isFinite(dy) || !Double.isFinite(dz)) {
			return false;
		}
		double horizontalDistanceSquared = dx * dx + dz * dz;
		double movementDistanceSquared = horizontalDistanceSquared + (includeVertical ? dy * dy : 0.0D);
		// The test is on squared distance. For example, dx = 0.001 and dz = 0 give exactly 1.0e-6,
		// which is not greater, so that step reads as not moving.
		return movementDistanceSquared > 1.0e-6D;
	}

	public TormentorT4Entity(EntityType<TormentorT4Entity> type, Level world) {
		super(type, world);
		// Killing it awards no experience.
		xpReward = 0;
		setNoAi(false);
		// Together with removeWhenFarAway returning false, this keeps the entity from despawning.
		setPersistenceRequired();
		// Turns at most 10 degrees per step. The true flag stops the move control from putting it
		// back under gravity when it stops moving.
		this.moveControl = new FlyingMoveControl(this, 10, true);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(SHOOT, false);
		// ANIMATION starts as "undefined", which setAnimation treats the same as "empty".
		builder.define(ANIMATION, "undefined");
		builder.define(TEXTURE, "tormentor");
		builder.define(DATA_tormentswitch, 0);
		builder.define(DATA_uuid_target, "none");
		builder.define(DATA_big_attack, 0);
	}

	public void setTexture(String texture) {
		this.entityData.set(TEXTURE, texture);
	}

	public String getTexture() {
		return this.entityData.get(TEXTURE);
	}



	@Override
	protected PathNavigation createNavigation(Level world) {
		// Flying navigation lets paths run through the air, which matches the flying move control
		// set in the constructor.
		return new FlyingPathNavigation(this, world);
	}

	@Override
	protected void registerGoals() {
		super.registerGoals();
	}


	@Override
	public boolean removeWhenFarAway(double distanceToClosestPlayer) {
		return false;
	}

	public SoundEvent getAmbientSound() {
		// Ambient and hurt sounds use the same id, and the registry is queried again on every
		// call.
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("lanvirel:heartbeats"));
	}

	public SoundEvent getHurtSound(DamageSource ds) {
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("lanvirel:heartbeats"));
	}

	public SoundEvent getDeathSound() {
		// This id has no namespace, so it parses into the minecraft namespace.
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("entity.generic.death"));
	}

	@Override
	public boolean causeFallDamage(double l, float d, DamageSource source) {
		// Fall damage is refused here, checkFallDamage is empty, and hurtServer also rejects FALL.
		return false;
	}

	/**
	 * Each matching source returns false without reaching the superclass, so these damage types
	 * and arrow, player, potion and cloud attackers never apply damage here. Everything else falls
	 * through to the superclass.
	 */
	@Override
	public boolean hurtServer(ServerLevel level, DamageSource damagesource, float amount) {
		if (damagesource.is(DamageTypes.IN_FIRE)) {
			return false;
		}
		if (damagesource.getDirectEntity() instanceof AbstractArrow) {
			return false;
		}
		if (damagesource.getDirectEntity() instanceof Player) {
			return false;
		}
		// Thrown potions, effect clouds and NeoForge's poison damage type are refused by one
		// combined test.
		if (damagesource.getDirectEntity() instanceof AbstractThrownPotion || damagesource.getDirectEntity() instanceof AreaEffectCloud || damagesource.typeHolder().is(NeoForgeMod.POISON_DAMAGE)) {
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
		if (damagesource.is(DamageTypes.TRIDENT)) {
			return false;
		}
		if (damagesource.is(DamageTypes.FALLING_ANVIL)) {
			return false;
		}
		if (damagesource.is(DamageTypes.DRAGON_BREATH)) {
			return false;
		}
		if (damagesource.is(DamageTypes.WITHER)) {
			return false;
		}
		if (damagesource.is(DamageTypes.WITHER_SKULL)) {
			return false;
		}
		// Only a source that passed every check above reaches normal damage handling, where the
		// armor attribute applies.
		return super.hurtServer(level, damagesource, amount);
	}

	@Override
	public SpawnGroupData finalizeSpawn(ServerLevelAccessor world, DifficultyInstance difficulty, EntitySpawnReason reason, @Nullable SpawnGroupData livingdata) {
		// The spawn procedure runs after the superclass setup and leaves its return value
		// unchanged.
		SpawnGroupData retval = super.finalizeSpawn(world, difficulty, reason, livingdata);
		// Gets this entity and its final position after vanilla spawn setup has finished.
		TormentorTestOnInitialEntitySpawnProcedure.execute(world, this.getX(), this.getY(), this.getZ(), this);
		return retval;
	}

	@Override
	public void addAdditionalSaveData(ValueOutput compound) {
		super.addAdditionalSaveData(compound);
		// The keys here must match readAdditionalSaveData exactly. The synced ANIMATION is stored
		// under "AnimationProcedure", while the animationprocedure field itself is not written.
		compound.putString("Texture", this.getTexture());
		compound.putInt("Datatormentswitch", this.entityData.get(DATA_tormentswitch));
		compound.putString("Datauuid_target", this.entityData.get(DATA_uuid_target));
		compound.putInt("Databig_attack", this.entityData.get(DATA_big_attack));
		compound.putString("AnimationProcedure", this.entityData.get(ANIMATION));
	}

	@Override
	public void readAdditionalSaveData(ValueInput compound) {
		// Only keys that are present overwrite a value. Missing keys keep the defaults from
		// defineSynchedData, such as "tormentor" and "none".
		super.readAdditionalSaveData(compound);
		this.setTexture(compound.getStringOr("Texture", this.getTexture()));
			// Only the synced ANIMATION is restored. animationprocedure keeps "empty" until
			// setAnimation is called, so after loading the controllers start on movement clips.
			this.entityData.set(ANIMATION, compound.getStringOr("AnimationProcedure", this.entityData.get(ANIMATION)));
		this.entityData.set(DATA_tormentswitch, compound.getIntOr("Datatormentswitch", this.entityData.get(DATA_tormentswitch)));
		this.entityData.set(DATA_uuid_target, compound.getStringOr("Datauuid_target", this.entityData.get(DATA_uuid_target)));
		this.entityData.set(DATA_big_attack, compound.getIntOr("Databig_attack", this.entityData.get(DATA_big_attack)));
	}

	@Override
	public void baseTick() {
		// The target is checked on the server only, and before the superclass tick.
		if (!this.level().isClientSide()) {
			this.clearInvalidAttackTarget();
		}

		super.baseTick();
		// Runs on both sides after the vanilla tick and receives this entity together with its
		// position.
		TormentorTestOnEntityTickUpdateProcedure.execute(this.level(), this.getX(), this.getY(), this.getZ(), this);
		// Recomputing every tick means a change of pose or size takes effect within the same tick.
		this.refreshDimensions();
	}

	@Override
	public EntityDimensions getDefaultDimensions(Pose p_33597_) {
		// A scale of 1 keeps the type's registered size, and the eye height is fixed at 10 blocks
		// for every pose.
		return super.getDefaultDimensions(p_33597_).scale((float) 1).withEyeHeight(10.0F);
	}

	@Override
	public boolean isPushable() {
		// It cannot be pushed, and the two empty overrides below stop it from pushing other
		// entities during its own tick.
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
	 * The argument is ignored, so every caller ends up passing true.
	 */
	@Override
	public void setNoGravity(boolean ignored) {
		super.setNoGravity(true);
	}

	@Override
	public void aiStep() {
		super.aiStep();
		// True is applied again after the superclass call on every call.
		this.setNoGravity(true);
	}
	public static void init(RegisterSpawnPlacementsEvent event) {
	}

	/**
	 * ATTACK_DAMAGE 0 gives melee hits no base damage, and FOLLOW_RANGE 500 lets it keep targets
	 * that are far away.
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
	 * Names the controller that made the current request. It is "" after a direct setAnimation
	 * call or a request from a null or blank controller.
	 */
	private String procedureControllerRequester = "";
	/**
	 * Holds the tick of the last setAnimation call. MIN_VALUE means no call yet, and setAnimation
	 * tests for it before subtracting so the difference cannot overflow into a false repeat.
	 */
	private int lastAnimationRequestTick = Integer.MIN_VALUE;


	public void setAnimation(String animation) {
		// The owner is cleared first, and setControllerAnimation sets it again after this method
		// returns.
		this.procedureControllerRequester = "";
		if (animation == null || animation.isBlank() || animation.equals("undefined"))
			animation = "empty";
		// A repeat of the current animation within one tick of the previous request only refreshes
		// the timestamp, so a procedure that calls this every tick does not restart the clip. For
		// example, requests at ticks 100, 101 and 102 play once, because each ignored call moves
		// the timestamp forward; the clip replays only after a gap of two or more ticks.
		if (animation.equals(this.animationprocedure) && this.lastAnimationRequestTick != Integer.MIN_VALUE && this.tickCount - this.lastAnimationRequestTick <= 1) {
			this.lastAnimationRequestTick = this.tickCount;
			return;
		}
		this.lastAnimationRequestTick = this.tickCount;
		this.animationprocedure = animation;
		// Resetting prevAnim makes procedurePredicate treat the request as new. Sending the same
		// name again after a gap of two ticks therefore restarts the clip from its first frame.
		this.prevAnim = "empty";
		// Writing the synced field sends the new name to clients.
		this.entityData.set(ANIMATION, animation);
	}

	public void applySyncedControllerAnimations() {
		return;
	}

	public void setControllerAnimation(String controller, String animation) {
		if (animation == null || animation.isBlank())
			animation = "empty";
		// A null controller becomes "", which counts as unowned in the check below.
		String requestedController = controller == null ? "" : controller;
		final String controller_switch = requestedController;
		switch(controller_switch) {
		}
		// An "empty" request from a named controller clears the animation only if that controller
		// started it, so one controller cannot cancel another's clip. A null or blank controller
		// can always clear it.
		if ("empty".equals(animation) && !requestedController.isBlank() && !requestedController.equals(this.procedureControllerRequester))
			return;
		// setAnimation wipes the owner, so the owner has to be assigned after this call, not
		// before.
		this.setAnimation(animation);
		// For example, "attack" requests "slash" and becomes the owner. A later "empty" from
		// "move" is ignored, while "empty" from "attack" clears the clip, and "attack" stays
		// recorded as owner.
		this.procedureControllerRequester = requestedController;
	}

	private static boolean animationFinished(AnimationController<?> controller) {
		// procedurePredicate uses this to hand control back once a requested clip has ended.
		return controller.hasAnimationFinished();
	}

	private static void resetController(AnimationController<?> controller) {
		// stop followed by forceAnimationReset drops the current clip, so the next setAnimation
		// starts from the beginning instead of carrying on.
		controller.stop();
		controller.forceAnimationReset();
	}

	/**
	 * Any loop type not listed, including "PLAY_ONCE", plays once.
	 */
	private void playAnimation(AnimationController<?> controller, String animation, String loopType) {
		RawAnimation playback;
		switch (loopType) {
			case "LOOP" -> playback = RawAnimation.begin().thenLoop(animation);
			case "HOLD" -> playback = RawAnimation.begin().thenPlayAndHold(animation);
			// thenPlay leaves looping to the animation's own setting.
			case "DEFAULT" -> playback = RawAnimation.begin().thenPlay(animation);
			default -> playback = RawAnimation.begin().then(animation, LoopType.PLAY_ONCE);
		}
		controller.setAnimation(playback);
	}
	/**
	 * While a procedure clip is set, the movement controller stays stopped. Otherwise the first
	 * check that passes picks the clip, so death wins over fold, fold wins over idle, and splay is
	 * the fallback.
	 */
	private PlayState movementPredicate(AnimationTest<TormentorT4Entity> event) {
		String requested = this.animationprocedure;
		if (!requested.equals("empty")) {
			return PlayState.STOP;
		}
		if (this.isDeadOrDying()) {
			this.playAnimation(event.controller(), "animation.tormentor.death", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		if (this.isShiftKeyDown()) {
			this.playAnimation(event.controller(), "animation.tormentor.fold", "LOOP");
			return PlayState.CONTINUE;
		}
		// Sprinting selects the idle clip.
		if (this.isSprinting()) {
			this.playAnimation(event.controller(), "animation.tormentor.idle", "LOOP");
			return PlayState.CONTINUE;
		}
		this.playAnimation(event.controller(), "animation.tormentor.splay", "LOOP");
		return PlayState.CONTINUE;
	}

	private String prevAnim = "empty";

	/**
	 * There are three cases. "empty" stops the controller, a new name restarts it, and a finished
	 * clip drops back to "empty" locally so movementPredicate takes over again.
	 */
	private PlayState procedurePredicate(AnimationTest<TormentorT4Entity> event) {
		String requested = this.animationprocedure;
		if (requested.equals("empty")) {
			this.prevAnim = "empty";
			resetController(event.controller());
			return PlayState.STOP;
		} else if (!requested.equals(this.prevAnim)) {
			resetController(event.controller());
			// Requested clips always use DEFAULT. A clip that loops in its own file therefore
			// never finishes, and the movement controller stays stopped until another request
			// arrives.
			this.playAnimation(event.controller(), requested, "DEFAULT");
			this.prevAnim = requested;
			return PlayState.CONTINUE;
		} else if (animationFinished(event.controller())) {
			// Only the local field is reset, so the synced ANIMATION keeps the old name.
			this.animationprocedure = "empty";
			this.prevAnim = "empty";
			resetController(event.controller());
			return PlayState.STOP;
		}
		return PlayState.CONTINUE;
	}

	@Override
	protected void tickDeath() {
		// Removal and the death procedure happen only on the call that reaches exactly 1300, so
		// they run once. The procedure reads the position after removal.
		++this.deathTime;
		if (this.deathTime == 1300) {
			// super.tickDeath is never called, so the usual quick removal after death does not
			// happen, and the body stays until this tick.
			this.remove(Entity.RemovalReason.KILLED);
			TormentorTestDeathTimeIsReachedProcedure.execute(this.level(), this.getX(), this.getY(), this.getZ());
		}
	}

	public String getSyncedAnimation() {
		// This can differ from animationprocedure: after a clip finishes locally, it still returns
		// the old name.
		return this.entityData.get(ANIMATION);
	}

	/**
	 * In preview mode only the preview controller is added, and a static preview adds no
	 * controller at all. Otherwise the movement and procedure controllers run side by side with a
	 * 60-tick transition.
	 */
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		if (this.geckoPreviewActive()) {
			if (!this.geckoPreviewStatic()) {
				// A transition of 0 switches to the preview clip at once. The lambda reads the
				// one-shot flag and the clip name each time it is evaluated.
				data.add(new TransitionAnimationController<>("preview", 0, event -> event.setAndContinue(this.geckoPreviewOneShot
						? RawAnimation.begin().thenPlayAndHold(this.geckoPreviewAnimation)
						: RawAnimation.begin().thenLoop(this.geckoPreviewAnimation))));
			}
			return;
		}
		// Particle keyframes from both controllers are passed to spawnKeyframeParticle.
		data.add(new TransitionAnimationController<>("movement", 60, this::movementPredicate)
				.setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new TransitionAnimationController<>("procedure", 60, this::procedurePredicate)
				.setParticleKeyframeHandler(this::spawnKeyframeParticle));
	}

	/**
	 * This set is shared by every instance and every thread, so each bad effect name is logged
	 * only once per run. It grows by one entry for each distinct bad name.
	 */
	private static final Set<String> UNKNOWN_PARTICLE_EFFECTS = ConcurrentHashMap.newKeySet();
	/**
	 * These track the dead target being counted and how many checks it has failed. Both reset when
	 * the target becomes valid or changes.
	 */
	private LivingEntity lastDeadAttackTarget;
	private int deadAttackTargetTicks;

	// Spawns the effect named by a particle keyframe. Only registered particle
	// ids are spawned, and a bad effect warns once instead of flooding the log
	// every frame.
	private void spawnKeyframeParticle(KeyFrameEvent<TormentorT4Entity, ParticleKeyframeData> event) {
		String effect = event.keyframeData().getEffect();
		// tryParse gives null for a malformed string, which then takes the warning branch instead
		// of throwing.
		Identifier id = Identifier.tryParse(effect);
		// Only simple particle types can be spawned without extra data. Other registered types are
		// logged like unknown ids.
		if (id != null && BuiltInRegistries.PARTICLE_TYPE.getValue(id) instanceof SimpleParticleType particle) {
			// The particle appears at half the entity's height, with zero velocity.
			this.level().addParticle(particle, this.getX(), this.getY() + this.getBbHeight() * 0.5D, this.getZ(), 0.0D, 0.0D, 0.0D);
		} else if (UNKNOWN_PARTICLE_EFFECTS.add(effect)) {
			LanvirelMod.LOGGER.warn("Particle keyframe effect \"{}\" in TormentorT4 animations is not a registered particle id, so nothing is spawned", effect);
		}
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}

	public int tintArgb() {
		return EntityTint.pack(0x00FFFFFF, 1.0D);
	}

	/**
	 * A player target that fails either check is dropped at once. Any other target for which
	 * isDeadOrDying is true is kept for three calls and cleared on the third. For example, calls 1 and
	 * 2 count up to 2, and call 3 reaches 3 and clears it. The count restarts when the target
	 * changes or passes the check again.
	 */
	private void clearInvalidAttackTarget() {
		LivingEntity target = this.getTarget();
		if (target instanceof Player player && (player.isCreative() || player.isSpectator())) {
			this.lastDeadAttackTarget = null;
			this.deadAttackTargetTicks = 0;
			this.setTarget((LivingEntity) null);
			return;
		}
		if (target != null && target.isDeadOrDying()) {
			if (target != this.lastDeadAttackTarget) {
				this.lastDeadAttackTarget = target;
				this.deadAttackTargetTicks = 0;
			}
			// The cap holds the count at 3 while a dead target stays set.
			if (this.deadAttackTargetTicks < 3) {
				++this.deadAttackTargetTicks;
			}
			if (this.deadAttackTargetTicks >= 3) {
				// From the third call on, the target is cleared on every call until getTarget
				// returns something else.
				this.setTarget((LivingEntity) null);
			}
			return;
		}
		this.lastDeadAttackTarget = null;
		this.deadAttackTargetTicks = 0;
	}
}
