/*
 * A flying, persistent hostile mob whose GeckoLib model is driven by two controllers. One picks a
 * movement clip from the entity's state. The other plays a single named "procedure" animation
 * once, then hands control back. setAnimation and setControllerAnimation store that name both in
 * the local animationprocedure field and in the synced ANIMATION slot. On the server, baseTick
 * drops invalid attack targets before the superclass tick and runs the external tick procedure
 * every tick. The synced data slots are defined in defineSynchedData and saved and restored by the
 * save-data methods. Death ends only after the long countdown in tickDeath.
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

/**
 * The preview fields are read only by registerControllers. While a preview name is set, the
 * movement and procedure controllers are never registered.
 */
public class TormentorT2Entity extends Monster implements GeckoPreviewEntity, GeoEntity, IdleAnimationAccess {
	/**
	 * This returns the same splay clip that movementPredicate falls back to when no other state
	 * applies.
	 */
	@Override public String geckoIdleAnimationName() { return "animation.tormentor_t2.splay"; }

	/**
	 * This is read each time the preview controller's predicate runs, not captured once when the
	 * controller is registered.
	 */
	private boolean geckoPreviewOneShot;
	@Override public void geckoSetPreviewOneShot(boolean once) { geckoPreviewOneShot = once; }
	/**
	 * null is the initial value, so a normally spawned entity is not in preview mode and gets the
	 * movement and procedure controllers.
	 */
	private String geckoPreviewAnimation = null;
	private float geckoPreviewScale = 1.0F;
	@Override public void geckoSetPreviewScale(float scale) { this.geckoPreviewScale = scale; }
	public float geckoPreviewScale() { return this.geckoPreviewScale; }
	/**
	 * A null name becomes "", which selects a static preview. Any call here makes
	 * geckoPreviewActive true.
	 */
	@Override public void geckoPreviewConfigure(String name) { this.geckoPreviewAnimation = name == null ? "" : name; }
	@Override public boolean geckoPreviewActive() { return this.geckoPreviewAnimation != null; }
	@Override public boolean geckoPreviewStatic() { return "".equals(this.geckoPreviewAnimation); }
	/**
	 * Each accessor used here must also be given a value in defineSynchedData, because reading or
	 * writing an accessor that was never defined fails at runtime.
	 */
	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.defineId(TormentorT2Entity.class, EntityDataSerializers.BOOLEAN);
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.defineId(TormentorT2Entity.class, EntityDataSerializers.STRING);
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.defineId(TormentorT2Entity.class, EntityDataSerializers.STRING);

	/**
	 * The three DATA_ values are saved under their own names with the underscore after "Data"
	 * removed, so DATA_big_attack is stored as "Databig_attack".
	 */
	public static final EntityDataAccessor<Integer> DATA_tormentswitch = SynchedEntityData.defineId(TormentorT2Entity.class, EntityDataSerializers.INT);

	/**
	 * This holds a string, and it starts as "none" rather than an empty value.
	 */
	public static final EntityDataAccessor<String> DATA_uuid_target = SynchedEntityData.defineId(TormentorT2Entity.class, EntityDataSerializers.STRING);

	public static final EntityDataAccessor<Integer> DATA_big_attack = SynchedEntityData.defineId(TormentorT2Entity.class, EntityDataSerializers.INT);
	/**
	 * This per-instance GeckoLib cache is created in the field initialiser and handed out
	 * unchanged by getAnimatableInstanceCache.
	 */
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	/**
	 * This local copy is not synced. "empty" means no procedure clip is active: movementPredicate
	 * then plays movement clips and procedurePredicate stops. It goes back to "empty" when a clip
	 * finishes.
	 */
	public String animationprocedure = "empty";

	private boolean ultimateAnimationMoving(boolean reported) {
		// Only horizontal motion is tested, because climbing is passed as false.
		return ultimateActualMotion(reported, getX() - xo, getY() - yo, getZ() - zo, false);
	}

	/** True when the horizontal movement (plus vertical when climbing) is finite and not negligible. */
	private static boolean ultimateActualMotion(boolean reported, double dx, double dy, double dz, boolean climbing) {
		// The threshold compares the squared distance, so movement has to exceed 0.001 blocks per
		// tick. With dx=0.0008 and dz=0.0006 the sum is exactly 0.000001, which counts as not
		// moving. NaN or infinite deltas also count as not moving.
		return Double.isFinite(dx) && Double.isFinite(dy) && Double.isFinite(dz)
				&& dx * dx + dz * dz + (climbing ? dy * dy : 0.0) > 0.000001;
	}

	public TormentorT2Entity(EntityType<TormentorT2Entity> type, Level world) {
		super(type, world);
		// A kill of this entity gives no experience.
		xpReward = 0;
		setNoAi(false);
		// Together with removeWhenFarAway returning false, this keeps the entity from despawning.
		setPersistenceRequired();
		// This pairs with the FlyingPathNavigation from createNavigation and the forced
		// no-gravity, so the entity moves by flying. 10 is the maximum turn per tick, and true
		// lets it hover in place.
		this.moveControl = new FlyingMoveControl(this, 10, true);
	}
	/**
	 * MIN_VALUE means "never requested". setAnimation tests for it before subtracting, because
	 * tickCount minus MIN_VALUE overflows to a negative number and would pass the "<= 1" check.
	 * That would wrongly swallow a first request for "empty".
	 */
	private int lastAnimationRequestTick = Integer.MIN_VALUE;


	/**
	 * Starts the given procedure animation. A repeat of the current animation
	 * requested on consecutive ticks is ignored so it does not restart every tick.
	 */
	public void setAnimation(String animation) {
		// The owner is cleared here and set again only by setControllerAnimation. After a direct
		// call, a named controller's empty request is ignored, and only a null or blank controller
		// can clear the animation.
		this.procedureControllerRequester = "";
		// "undefined" is the value defined for ANIMATION in defineSynchedData. It and blank or null names
		// are all treated as no animation.
		if (animation == null || animation.isBlank() || animation.equals("undefined")) animation = "empty";
		// A repeat of the current animation within one tick of the last request only refreshes the
		// timestamp and does not resync. Because the timestamp is refreshed, a clip requested
		// every tick is never restarted: requests at ticks 40 and 41 play once, while requests at
		// 40 and 43 replay it.
		if (animation.equals(this.animationprocedure)
				&& this.lastAnimationRequestTick != Integer.MIN_VALUE
				&& this.tickCount - this.lastAnimationRequestTick <= 1) {
			this.lastAnimationRequestTick = this.tickCount;
			return;
		}
		this.lastAnimationRequestTick = this.tickCount;
		this.animationprocedure = animation;
		// Resetting prevAnim makes procedurePredicate treat the name as new, so a clip requested
		// again after a gap restarts even if it matches the last one played.
		this.prevAnim = "empty";
		// Writing the synced slot lets clients see the name, and it is the value
		// addAdditionalSaveData stores.
		this.entityData.set(ANIMATION, animation);
	}

	public void applySyncedControllerAnimations() {
	}

	/**
	 * All controllers share the single procedure animation. An empty request from a
	 * named controller only clears it when that controller set the current animation.
	 */
	public void setControllerAnimation(String controller, String animation) {
		// Only null and blank names are normalised here. "undefined" is left for setAnimation to
		// map to "empty".
		if (animation == null || animation.isBlank()) animation = "empty";
		// A null controller becomes "", which counts as blank below, so a null controller can
		// always clear the animation.
		String slot = controller == null ? "" : controller;
		// The switch has only a default branch, so every controller name is handled the same way.
		switch (slot) {
			default -> {
				// An empty request is dropped when it comes from a named controller that does not
				// own the current animation. A null or blank controller can always clear it.
				if ("empty".equals(animation) && !slot.isBlank() && !slot.equals(this.procedureControllerRequester)) return;
				this.setAnimation(animation);
				// This must follow setAnimation, which resets the requester to "". In the reverse
				// order the owner would always be lost.
				this.procedureControllerRequester = slot;
			}
		}
	}

	private static boolean animationFinished(AnimationController<?> controller) { return controller.hasAnimationFinished(); }
	/**
	 * The controller is stopped and reset so that the next setAnimation call starts the clip fresh
	 * rather than blending from a half-played one.
	 */
	private static void resetController(AnimationController<?> controller) {
		controller.stop();
		controller.forceAnimationReset();
	}
	// Plays a single clip with the given loop mode; unknown modes play once.
	private void playAnimation(AnimationController<?> controller, String animation, String type) {
		// Unrecognised types play once, so "PLAY_ONCE" at the death clip takes this default
		// branch.
		RawAnimation raw = switch (type) {
			case "DEFAULT" -> RawAnimation.begin().thenPlay(animation);
			case "LOOP" -> RawAnimation.begin().thenLoop(animation);
			case "HOLD" -> RawAnimation.begin().thenPlayAndHold(animation);
			default -> RawAnimation.begin().then(animation, LoopType.PLAY_ONCE);
		};
		// The controller only receives the raw animation; its predicate decides whether it keeps
		// playing through the PlayState it returns.
		controller.setAnimation(raw);
	}

	/**
	 * Movement clips stop while a procedure animation is active. Otherwise the checks run in
	 * order: isDeadOrDying, then isShiftKeyDown, then isSprinting, and splay is the fallback.
	 */
	private PlayState movementPredicate(AnimationTest<TormentorT2Entity> event) {
		// While a procedure clip runs, the movement controller stops, so the two controllers never
		// animate the model at the same time.
		if (!this.animationprocedure.equals("empty")) {
			return PlayState.STOP;
		}
		if (this.isDeadOrDying()) {
			playAnimation(event.controller(), "animation.tormentor_t2.death", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		if (this.isShiftKeyDown()) {
			playAnimation(event.controller(), "animation.tormentor_t2.fold", "LOOP");
			return PlayState.CONTINUE;
		}
		if (this.isSprinting()) {
			playAnimation(event.controller(), "animation.tormentor_t2.idle", "LOOP");
			return PlayState.CONTINUE;
		}
		playAnimation(event.controller(), "animation.tormentor_t2.splay", "LOOP");
		return PlayState.CONTINUE;
	}

	/**
	 * This is the last name procedurePredicate started. It tells a new request apart from one
	 * already playing.
	 */
	private String prevAnim = "empty";

	/**
	 * A non-empty name that differs from the last one played restarts the controller and plays it
	 * once. When it finishes, animationprocedure drops back to "empty" so movementPredicate takes
	 * over again. Only the local field is cleared, not the synced ANIMATION.
	 */
	private PlayState procedurePredicate(AnimationTest<TormentorT2Entity> event) {
		String anim = this.animationprocedure;
		// This branch runs on every evaluation while no clip is requested, so the controller stays
		// reset and the next name always starts from the beginning.
		if (anim.equals("empty")) {
			this.prevAnim = "empty";
			resetController(event.controller());
			return PlayState.STOP;
		}
		if (!anim.equals(this.prevAnim)) {
			resetController(event.controller());
			playAnimation(event.controller(), anim, "DEFAULT");
			this.prevAnim = anim;
			return PlayState.CONTINUE;
		}
		// The finished check is reached only on evaluations after the start, because the start
		// branch above returns first.
		if (animationFinished(event.controller())) {
			// Once this is cleared, the next movementPredicate run no longer returns STOP and
			// movement clips resume. The synced ANIMATION slot keeps the old name.
			this.animationprocedure = "empty";
			this.prevAnim = "empty";
			resetController(event.controller());
			return PlayState.STOP;
		}
		return PlayState.CONTINUE;
	}

	@Override
	public void baseTick() {
		// Clearing an invalid target runs only on the server and happens before the superclass
		// tick.
		if (!this.level().isClientSide())
			this.clearInvalidAttackTarget();
		super.baseTick();
		// Synced animation changes are applied on the client after the superclass tick.
		TormentorTestOnEntityTickUpdateProcedure.execute(this.level(), this.getX(), this.getY(), this.getZ(), this);
		// This runs every tick, so the size always comes from getDefaultDimensions for the current
		// pose.
		this.refreshDimensions();
	}

	@Override
	public EntityDimensions getDefaultDimensions(Pose pose) {
		EntityDimensions dims = super.getDefaultDimensions(pose);
		// A scale of 1.0f leaves the size unchanged. The eye height is fixed at 10 whatever the
		// pose.
		return dims.scale(1.0f).withEyeHeight(10f);
	}



	/**
	 * This registers no spawn placement rules.
	 */
	public static void init(RegisterSpawnPlacementsEvent event) {
	}

	@Override
	protected PathNavigation createNavigation(Level world) {
		return new FlyingPathNavigation(this, world);
	}

	@Override
	protected void registerGoals() {
		// No goals are added beyond those of the superclass.
		super.registerGoals();
	}


	@Override
	public boolean removeWhenFarAway(double distanceToClosestPlayer) {
		return false;
	}

	@Override
	public SoundEvent getAmbientSound() {
		// The ambient sound and the hurt sound use the same registry id.
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("lanvirel:heartbeats"));
	}

	@Override
	public SoundEvent getHurtSound(DamageSource ds) {
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("lanvirel:heartbeats"));
	}

	@Override
	public SoundEvent getDeathSound() {
		// The death sound is the vanilla generic death id.
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("entity.generic.death"));
	}

	@Override
	public boolean causeFallDamage(double fallDistance, float multiplier, DamageSource source) {
		// Together with the empty checkFallDamage and the FALL check in hurtServer, falling never
		// hurts this entity.
		return false;
	}

	@Override
	protected void pushEntities() {
	}

	@Override
	protected void checkFallDamage(double y, boolean onGroundIn, BlockState state, BlockPos pos) {
	}

	@Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
		// Each listed damage type is rejected outright. Damage whose getDirectEntity is an arrow, player,
		// thrown potion or area effect cloud is also rejected. Only the remaining damage reaches
		// the superclass.
		if (source.is(DamageTypes.IN_FIRE))
			return false;
		// Arrows are caught here by their direct entity, whoever shot them.
		if (source.getDirectEntity() instanceof AbstractArrow)
			return false;
		// A player's direct melee hit has the player as its direct entity, so it is rejected here
		// as well.
		if (source.getDirectEntity() instanceof Player)
			return false;
		// A splash potion, a lingering cloud, and NeoForge poison damage are all rejected,
		// whatever their damage type.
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
		// Anything not listed reaches the superclass, for example a mob's melee hit or generic
		// damage.
		return super.hurtServer(level, source, amount);
	}

	@Override
	public SpawnGroupData finalizeSpawn(ServerLevelAccessor world, DifficultyInstance difficulty, EntitySpawnReason reason, @Nullable SpawnGroupData livingdata) {
		// The superclass runs first, so the spawn procedure sees an entity that is already
		// finalised. Its group data is returned unchanged.
		SpawnGroupData retval = super.finalizeSpawn(world, difficulty, reason, livingdata);
		TormentorTestOnInitialEntitySpawnProcedure.execute(world, this.getX(), this.getY(), this.getZ(), this);
		return retval;
	}

	@Override
	protected void doPush(Entity entityIn) {
	}

	@Override
	public void setNoGravity(boolean ignored) {
		// true is always forwarded, whatever the caller passes.
		super.setNoGravity(true);
	}

	@Override
	public void addAdditionalSaveData(ValueOutput compound) {
		super.addAdditionalSaveData(compound);
		// The synced ANIMATION is saved, not the local animationprocedure, which can already have
		// returned to "empty" after a clip finished.
		compound.putString("Texture", this.getTexture());
		// The integer slots are stored as ints and the string slots as strings, matching their
		// serializers.
		compound.putInt("Datatormentswitch", this.entityData.get(DATA_tormentswitch));
		compound.putString("Datauuid_target", this.entityData.get(DATA_uuid_target));
		compound.putInt("Databig_attack", this.entityData.get(DATA_big_attack));
		compound.putString("AnimationProcedure", this.entityData.get(ANIMATION));
	}

	@Override
	public void readAdditionalSaveData(ValueInput compound) {
		super.readAdditionalSaveData(compound);
		// Each key is applied only if present. Missing keys keep the values defined in defineSynchedData.
		this.setTexture(compound.getStringOr("Texture", this.getTexture()));
		// Only the synced slot is restored. The local animationprocedure keeps its initial "empty"
		// until setAnimation runs.
		this.entityData.set(ANIMATION, compound.getStringOr("AnimationProcedure", this.entityData.get(ANIMATION)));
		this.entityData.set(DATA_tormentswitch, compound.getIntOr("Datatormentswitch", this.entityData.get(DATA_tormentswitch)));
		this.entityData.set(DATA_uuid_target, compound.getStringOr("Datauuid_target", this.entityData.get(DATA_uuid_target)));
		this.entityData.set(DATA_big_attack, compound.getIntOr("Databig_attack", this.entityData.get(DATA_big_attack)));
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(SHOOT, false);
		// setAnimation maps "undefined" to "empty", so this default counts as no animation.
		builder.define(ANIMATION, "undefined");
		// This default texture name is saved under "Texture" and replaced on load when that key is
		// present.
		builder.define(TEXTURE, "tormentort2");
		builder.define(DATA_tormentswitch, 0);
		builder.define(DATA_uuid_target, "none");
		builder.define(DATA_big_attack, 0);
	}

	public void setTexture(String texture) {
		// The texture is synced data, so a change made on the server reaches clients.
		this.entityData.set(TEXTURE, texture);
	}

	public String getTexture() {
		return this.entityData.get(TEXTURE);
	}

	public static AttributeSupplier.Builder createAttributes() {
		// The builder starts from the Mob defaults. FLYING_SPEED is the value FlyingMoveControl
		// uses while the entity is airborne.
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
	 * This names the controller that set the current animation. It is "" after a direct
	 * setAnimation call.
	 */
	private String procedureControllerRequester = "";

	/**
	 * Unlike animationprocedure, this synced value is not reset when a clip finishes.
	 */
	public String getSyncedAnimation() {
		return this.entityData.get(ANIMATION);
	}

	@Override
	public void aiStep() {
		super.aiStep();
		// This call repeats every aiStep so the flag stays true.
		this.setNoGravity(true);
	}

	/**
	 * This set is shared by every instance and thread. Each unknown name is logged once per run,
	 * and the set grows by one entry for each distinct unknown name.
	 */
	private static final Set<String> UNKNOWN_PARTICLE_EFFECTS = ConcurrentHashMap.newKeySet();

	/** Spawns the named particle for an animation particle keyframe;
	 * warns once on a name that is not a registered particle id. */
	private void spawnKeyframeParticle(KeyFrameEvent<TormentorT2Entity, ParticleKeyframeData> event) {
		// The effect name comes from the animation's keyframe data and can be any string.
		String name = event.keyframeData().getEffect();
		Identifier id = Identifier.tryParse(name);
		// A null id is handled like an unregistered one: nothing spawns and the one-time warning
		// is logged. Particles appear at half the entity's height with zero velocity.
		if (id != null && BuiltInRegistries.PARTICLE_TYPE.getValue(id) instanceof SimpleParticleType particle) {
			this.level().addParticle(particle, this.getX(), this.getY() + this.getBbHeight() * 0.5, this.getZ(), 0, 0, 0);
		} else if (UNKNOWN_PARTICLE_EFFECTS.add(name)) {
			LanvirelMod.LOGGER.warn("Particle keyframe effect \"{}\" in TormentorT2 animations is not a registered particle id, so nothing is spawned", name);
		}
	}

	protected void tickDeath() {
		// This replaces the superclass death tick entirely, so nothing else removes the body
		// before this counter reaches its limit.
		++this.deathTime;
		// The check uses == on a counter that keeps rising, so the removal and the death procedure
		// run once, at exactly 1300 ticks (65 s at 20 ticks per second). The position passed to
		// the procedure is read after the remove call.
		if (this.deathTime == 1300) {
			this.remove(RemovalReason.KILLED);
			TormentorTestDeathTimeIsReachedProcedure.execute(this.level(), this.getX(), this.getY(), this.getZ());
		}
	}

	@Override
	public boolean isPushable() {
		return false;
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		// In preview mode an empty name registers no controller, so the model stays static. A
		// one-shot preview holds its last frame instead of looping.
		if (this.geckoPreviewActive()) {
			if (!this.geckoPreviewStatic())
				data.add(new TransitionAnimationController<>("preview", 0, event -> event.setAndContinue(this.geckoPreviewOneShot
						? RawAnimation.begin().thenPlayAndHold(this.geckoPreviewAnimation)
						: RawAnimation.begin().thenLoop(this.geckoPreviewAnimation))));
		} else {
			// Both controllers use a 60-tick transition and forward particle keyframes to the same
			// handler.
			data.add(new TransitionAnimationController<>("movement", 60, this::movementPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
			data.add(new TransitionAnimationController<>("procedure", 60, this::procedurePredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
		}
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}

	/**
	 * This packs white with a 1.0 factor through EntityTint.pack.
	 */
	public int tintArgb() { return EntityTint.pack(0xFFFFFF, 1.0); }

	/**
	 * This remembers which dead target is being counted, so a different dead target starts its own
	 * count.
	 */
	private LivingEntity lastDeadAttackTarget;

	/**
	 * This counts consecutive server ticks on which the current target has been dead. It is capped
	 * at 3.
	 */
	private int deadAttackTargetTicks;

	/**
	 * Drops creative or spectator players as attack target at once, and a dead
	 * target after it has stayed dead for 3 ticks.
	 */
	private void clearInvalidAttackTarget() {
		LivingEntity target = this.getTarget();
		// Creative and spectator players are dropped on the first tick they are seen as the
		// target, and the dead-target counter is cleared too.
		if (target instanceof Player bypass
				&& (bypass.isCreative() || bypass.isSpectator())) {
			this.lastDeadAttackTarget = null;
			this.deadAttackTargetTicks = 0;
			this.setTarget(null);
			return;
		}
		if (target != null && target.isDeadOrDying()) {
			// Trace for a target that dies: tick one sets the counter to 1, tick two to 2, and on
			// tick three it reaches 3 and the target is cleared. On the next tick the target is
			// null and the else branch resets the count.
			if (target != this.lastDeadAttackTarget) {
				this.lastDeadAttackTarget = target;
				this.deadAttackTargetTicks = 0;
			}
			// The cap keeps the counter from growing without bound if the target is set again
			// while still dead.
			if (this.deadAttackTargetTicks < 3) this.deadAttackTargetTicks++;
			if (this.deadAttackTargetTicks >= 3) this.setTarget(null);
		} else {
			// A live target or no target resets the tracking, so a later death is counted from
			// zero.
			this.lastDeadAttackTarget = null;
			this.deadAttackTargetTicks = 0;
		}
	}
}
