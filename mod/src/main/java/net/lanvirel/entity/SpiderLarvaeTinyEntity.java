/*
 * Defines a small spider-like mob that drives its GeckoLib model through three animation
 * controllers: movement, attacking and procedure. It also has a preview mode that replaces them
 * with a single controller. Server-side requests through setAnimation or setControllerAnimation go
 * into animationprocedure and the synced ANIMATION slot. procedurePredicate plays the requested
 * clip once, and movementPredicate holds back until the request returns to "empty". Each base tick
 * clears invalid targets, runs the external tick procedure and recomputes the shrunken hitbox. The
 * mob also refuses several damage kinds and removes its body after a fixed death delay.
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
import net.lanvirel.procedures.SpiderLarvaeEntityDiesProcedure;
import net.lanvirel.procedures.SpiderLarvaeOnEntityTickUpdateProcedure;
import net.lanvirel.procedures.SpiderLarvaeTinyOnInitialEntitySpawnProcedure;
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
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LeapAtTargetGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.MoveBackToVillageGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ambient.Bat;
import net.minecraft.world.entity.animal.bee.Bee;
import net.minecraft.world.entity.monster.spider.Spider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.throwableitemprojectile.AbstractThrownPotion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

/**
 * Extends the vanilla Spider, so it keeps the parent's goals, climbing and attributes except where
 * they are overridden below.
 */
public class SpiderLarvaeTinyEntity extends Spider implements GeckoPreviewEntity, GeoEntity, IdleAnimationAccess {

	/**
	 * Chooses between hold-on-last-frame (true) and looping (false) for the preview controller's
	 * clip.
	 */
	private boolean geckoPreviewOneShot;

	@Override
	public String geckoIdleAnimationName() {
		return "animation.spiderlarvae.idle";
	}

	@Override
	public void geckoSetPreviewOneShot(boolean once) {
		this.geckoPreviewOneShot = once;
	}

	/**
	 * Three states: null means no preview, "" means a static preview with no controller, and any
	 * other text is the clip to play.
	 */
	private String geckoPreviewAnimation = null;
	/**
	 * Stored here and returned by geckoPreviewScale; nothing else in this class reads it.
	 */
	private float geckoPreviewScale = 1.0f;

	@Override
	public void geckoSetPreviewScale(float scale) {
		this.geckoPreviewScale = scale;
	}

	public float geckoPreviewScale() {
		return this.geckoPreviewScale;
	}

	@Override
	public void geckoPreviewConfigure(String animation) {
		// Null is stored as "", which means a static preview. A null field means no preview at
		// all.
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
	 * Registered with the entity's synced data in defineSynchedData; this class never reads or
	 * writes it after that.
	 */
	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.defineId(SpiderLarvaeTinyEntity.class, EntityDataSerializers.BOOLEAN);

	/**
	 * Carries the current procedure animation request to clients, and is saved to disk under
	 * "AnimationProcedure".
	 */
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.defineId(SpiderLarvaeTinyEntity.class, EntityDataSerializers.STRING);
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.defineId(SpiderLarvaeTinyEntity.class, EntityDataSerializers.STRING);
	/**
	 * Created once per entity and handed to GeckoLib through getAnimatableInstanceCache.
	 */
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	/**
	 * Latch set when an attack swing is first seen, and lastSwing holds the game time it was set.
	 */
	private boolean swinging;
	private long lastSwing;
	/**
	 * The sentinel "empty" means no procedure clip is requested. Any other value makes
	 * movementPredicate stop and procedurePredicate play that value.
	 */
	public String animationprocedure = "empty";

	private boolean ultimateAnimationMoving(boolean reported) {
		// Climbing is passed as false, so vertical motion never counts as moving here. The
		// threshold applies to squared distance: 1.0E-6 is 0.001 blocks per tick. A non-finite
		// delta counts as not moving.
		return ultimateActualMotion(reported, this.getX() - this.xo, this.getY() - this.yo, this.getZ() - this.zo, false);
	}

	// Horizontal movement since the last tick counts as moving; vertical movement only while climbing.
	private static boolean ultimateActualMotion(boolean reported, double dx, double dy, double dz, boolean climbing) {
		// Example: dx = 0.0008 and dz = 0.0008 give 6.4E-7 + 6.4E-7 = 1.28E-6, which exceeds
		// 1.0E-6, so the entity counts as moving.
		return Double.isFinite(dx) && Double.isFinite(dy) && Double.isFinite(dz)
				&& (dx * dx + dz * dz + (climbing ? dy * dy : 0.0D)) > 1.0E-6D;
	}

	public SpiderLarvaeTinyEntity(EntityType<SpiderLarvaeTinyEntity> type, Level world) {
		super(type, world);
		// Zero experience is dropped on death.
		this.xpReward = 0;
		setNoAi(false);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		// The parent's entries must be defined first so that the builder holds every accessor the
		// entity uses.
		super.defineSynchedData(builder);
		builder.define(SHOOT, false);
		// setAnimation treats "undefined" the same as a blank request, so this default never
		// starts a clip.
		builder.define(ANIMATION, "undefined");
		builder.define(TEXTURE, "spiderlarvae");
	}

	public void setTexture(String texture) {
		this.entityData.set(TEXTURE, texture);
	}

	public String getTexture() {
		return this.entityData.get(TEXTURE);
	}


	@Override
	protected void registerGoals() {
		// The spider's own goals stay registered, and the goals below are added to the same two
		// selectors.
		super.registerGoals();
		// Target goals are tried in priority order: players, then FlyFestererEntity, then bees,
		// then bats. Each needs a visible target that can be reached.
		this.targetSelector.addGoal(1, new NearestAttackableTargetGoal<>(this, Player.class, true, true));
		this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, FlyFestererEntity.class, true, true));
		this.targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(this, Bee.class, true, true));
		this.targetSelector.addGoal(4, new NearestAttackableTargetGoal<>(this, Bat.class, true, true));
		// Chases at 1.2 times base speed, and the false argument means it does not keep pursuing a
		// target it can no longer see.
		this.goalSelector.addGoal(5, new MeleeAttackGoal(this, 1.2, false) {
			@Override
			protected boolean canPerformAttack(LivingEntity entity) {
				// Melee reach uses the mob's standard hitbox-based attack range.
				return this.isTimeToAttack() && this.mob.isWithinMeleeAttackRange(entity) && this.mob.getSensing().hasLineOfSight(entity);
			}
		});
		// Empty class arrays mean any attacker is retaliated against, and nearby mobs of this type
		// are alerted with no exclusions.
		this.targetSelector.addGoal(6, new HurtByTargetGoal(this, new Class[0]).setAlertOthers(new Class[0]));
		// Leaps toward the target with an upward velocity of 0.5.
		this.goalSelector.addGoal(7, new LeapAtTargetGoal(this, 0.5f));
		this.goalSelector.addGoal(8, new MoveBackToVillageGoal(this, 0.6, false));
		this.goalSelector.addGoal(9, new RandomStrollGoal(this, 1.3));
		this.goalSelector.addGoal(10, new RandomLookAroundGoal(this));
		// Keeps the mob swimming upward in water. It sits at the lowest priority but uses its own
		// control flag.
		this.goalSelector.addGoal(11, new FloatGoal(this));
	}


	@Override
	public SoundEvent getHurtSound(DamageSource ds) {
		// The sound is looked up in the registry by id on every call rather than cached.
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("entity.spider.hurt"));
	}

	@Override
	public SoundEvent getDeathSound() {
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("entity.spider.death"));
	}

	@Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
		// Potion projectiles, effect clouds and the listed damage types are refused outright.
		// Returning false means no damage is applied.
		if (source.getDirectEntity() instanceof AbstractThrownPotion || source.getDirectEntity() instanceof AreaEffectCloud || source.typeHolder().is(NeoForgeMod.POISON_DAMAGE))
			return false;
		if (source.is(DamageTypes.FALL))
			return false;
		if (source.is(DamageTypes.CACTUS))
			return false;
		if (source.is(DamageTypes.LIGHTNING_BOLT))
			return false;
		if (source.is(DamageTypes.WITHER))
			return false;
		if (source.is(DamageTypes.WITHER_SKULL))
			return false;
		// Every damage kind not refused above goes through the Spider's normal damage handling.
		return super.hurtServer(level, source, amount);
	}

	@Override
	public void die(DamageSource source) {
		super.die(source);
		// The death procedure runs after the parent's death handling has finished.
		SpiderLarvaeEntityDiesProcedure.execute(this.level(), this.getX(), this.getY(), this.getZ(), this);
	}

	@Override
	public SpawnGroupData finalizeSpawn(ServerLevelAccessor world, DifficultyInstance difficulty, EntitySpawnReason reason, @Nullable SpawnGroupData livingdata) {
		SpawnGroupData retval = super.finalizeSpawn(world, difficulty, reason, livingdata);
		// The spawn procedure runs after the parent has set up the entity. The parent's group data
		// is returned unchanged.
		SpiderLarvaeTinyOnInitialEntitySpawnProcedure.execute(world, this.getX(), this.getY(), this.getZ(), this);
		return retval;
	}

	@Override
	public void addAdditionalSaveData(ValueOutput compound) {
		super.addAdditionalSaveData(compound);
		// The synced ANIMATION value is saved under "AnimationProcedure" and read back into that
		// same slot.
		compound.putString("Texture", this.getTexture());
		compound.putString("AnimationProcedure", this.entityData.get(ANIMATION));
	}

	@Override
	public void readAdditionalSaveData(ValueInput compound) {
		super.readAdditionalSaveData(compound);
		// Each value is restored only when its tag is present, so older saves keep the defined
		// defaults.
		this.setTexture(compound.getStringOr("Texture", this.getTexture()));
		this.entityData.set(ANIMATION, compound.getStringOr("AnimationProcedure", this.entityData.get(ANIMATION)));
	}

	@Override
	public void baseTick() {
		// This runs only on the server and before the parent tick, so the AI never acts on a
		// target this tick has just cleared.
		if (!this.level().isClientSide())
			this.clearInvalidAttackTarget();
		super.baseTick();
		// Animation sync runs only on the client, where the GeckoLib controllers read
		// animationprocedure.
		SpiderLarvaeOnEntityTickUpdateProcedure.execute(this.level(), this.getX(), this.getY(), this.getZ(), this);
		// Runs every tick so the hitbox follows getDefaultDimensions and its 0.6 scale. For
		// example, a parent width of 1.0 becomes 0.6.
		this.refreshDimensions();
	}

	@Override
	public EntityDimensions getDefaultDimensions(Pose pose) {
		// The hitbox is the parent's dimensions for the pose, scaled to 0.6.
		return super.getDefaultDimensions(pose).scale(0.6f);
	}

	@Override
	public void aiStep() {
		super.aiStep();
		// Advances the swing progress that attackingPredicate reads through getAttackAnim.
		this.updateSwingTime();
	}

	public static void init(RegisterSpawnPlacementsEvent event) {
	}

	/**
	 * Starts from the generic mob attributes, not the spider's. With MAX_HEALTH at 1, any hit that
	 * is not refused kills it.
	 */
	public static AttributeSupplier.Builder createAttributes() {
		AttributeSupplier.Builder builder = Mob.createMobAttributes();
		builder = builder.add(Attributes.MOVEMENT_SPEED, 0.15);
		builder = builder.add(Attributes.MAX_HEALTH, 1);
		builder = builder.add(Attributes.ARMOR, 0);
		builder = builder.add(Attributes.ATTACK_DAMAGE, 1);
		builder = builder.add(Attributes.FOLLOW_RANGE, 20);
		builder = builder.add(Attributes.KNOCKBACK_RESISTANCE, 100);
		builder = builder.add(Attributes.STEP_HEIGHT, 0.6);
		return builder;
	}

	/**
	 * Animation requests made through setAnimation() / setControllerAnimation().
	 * {@code animationprocedure} holds the requested clip; {@code procedureControllerRequester}
	 * records which controller name made the current request.
	 */
	private String procedureControllerRequester = "";
	/**
	 * Integer.MIN_VALUE marks "no request yet". setAnimation checks for it before subtracting, so
	 * tickCount - MIN_VALUE can never overflow into a small value.
	 */
	private int lastAnimationRequestTick = Integer.MIN_VALUE;
	/**
	 * True from the start of an attack clip until attackingPredicate sees that clip finish.
	 */
	private boolean attackAnimationPlaying;

	/**
	 * Example: "x" requested at tick 10 and again at tick 11 gives 11 - 10 = 1, so nothing
	 * restarts. A request at tick 13 after tick 11 gives 2, so the clip restarts.
	 */
	public void setAnimation(String animation) {
		this.procedureControllerRequester = "";
		if (animation == null || animation.isBlank() || animation.equals("undefined"))
			animation = "empty";
		// A repeat of the same request on consecutive ticks does not restart the clip.
		if (animation.equals(this.animationprocedure) && this.lastAnimationRequestTick != Integer.MIN_VALUE && this.tickCount - this.lastAnimationRequestTick <= 1) {
			this.lastAnimationRequestTick = this.tickCount;
			return;
		}
		this.lastAnimationRequestTick = this.tickCount;
		this.animationprocedure = animation;
		// Resetting prevAnim makes procedurePredicate treat even the same name as a new clip and
		// restart it from the first frame.
		this.prevAnim = "empty";
		// Only this slot reaches clients; animationprocedure is a plain field on whichever side
		// calls this method.
		this.entityData.set(ANIMATION, animation);
	}

	public void applySyncedControllerAnimations() {
	}

	public void setControllerAnimation(String controller, String animation) {
		if (animation == null || animation.isBlank())
			animation = "empty";
		// A null controller is treated as blank, which takes the "always clears" path below.
		String slot = controller == null ? "" : controller;
		switch (slot) {
			default -> {
				// An "empty" sent through a named controller clears the clip only if that
				// controller made the current request. A null or blank controller always clears
				// it.
				if ("empty".equals(animation) && !slot.isBlank() && !slot.equals(this.procedureControllerRequester))
					return;
				this.setAnimation(animation);
				// The owner is set after setAnimation because setAnimation blanks it.
				this.procedureControllerRequester = slot;
			}
		}
	}

	private static boolean animationFinished(AnimationController<?> animationController) {
		return animationController.hasAnimationFinished();
	}

	private static void resetController(AnimationController<?> animationController) {
		animationController.stop();
		// Stopping and forcing a reset makes the next setAnimation start from the first frame.
		animationController.forceAnimationReset();
	}

	/**
	 * Every clip is built fresh from its name, so each call replaces whatever RawAnimation the
	 * controller held.
	 */
	private void playAnimation(AnimationController<?> animationController, String animation, String loopType) {
		// Unrecognised loop types fall back to playing once.
		RawAnimation rawAnimation = switch (loopType) {
			case "LOOP" -> RawAnimation.begin().thenLoop(animation);
			case "HOLD" -> RawAnimation.begin().thenPlayAndHold(animation);
			case "DEFAULT" -> RawAnimation.begin().thenPlay(animation);
			// "PLAY_ONCE", as passed by the death and attack calls, reaches this branch.
			default -> RawAnimation.begin().then(animation, LoopType.PLAY_ONCE);
		};
		animationController.setAnimation(rawAnimation);
	}

	private PlayState movementPredicate(AnimationTest<SpiderLarvaeTinyEntity> event) {
		// Movement animations yield completely while a procedure clip is requested.
		if (!this.animationprocedure.equals("empty"))
			return PlayState.STOP;
		// Checks are ordered and the first match wins. For example, a mob that is sprinting and
		// moving plays the ceiling clip, not scurrying.
		if (this.isDeadOrDying()) {
			this.playAnimation(event.controller(), "animation.spiderlarvae.death", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		if (this.isInWater()) {
			this.playAnimation(event.controller(), "animation.spiderlarvae.idle", "LOOP");
			return PlayState.CONTINUE;
		}
		if (this.isShiftKeyDown()) {
			this.playAnimation(event.controller(), "animation.spiderlarvae.grab", "LOOP");
			return PlayState.CONTINUE;
		}
		if (this.isSprinting()) {
			this.playAnimation(event.controller(), "animation.spiderlarvae.ceiling", "LOOP");
			return PlayState.CONTINUE;
		}
		// The decision rests on the entity's own position change since the last tick, measured by
		// ultimateAnimationMoving.
		if (this.ultimateAnimationMoving(event.isMoving())) {
			this.playAnimation(event.controller(), "animation.spiderlarvae.scurrying", "LOOP");
			return PlayState.CONTINUE;
		}
		this.playAnimation(event.controller(), "animation.spiderlarvae.idle", "LOOP");
		return PlayState.CONTINUE;
	}

	private PlayState attackingPredicate(AnimationTest<SpiderLarvaeTinyEntity> event) {
		// A swing is latched when the attack animation starts and released 7 game-time ticks
		// later. This stops one swing from retriggering the clip on every frame.
		if (this.getAttackAnim(event.renderState().getPartialTick()) > 0 && !this.swinging) {
			this.swinging = true;
			this.lastSwing = this.level().getGameTime();
		}
		// Example: a swing latched at game time 100 is released at 107, because 100 + 7 <= 107.
		if (this.swinging && this.lastSwing + 7L <= this.level().getGameTime())
			this.swinging = false;
		// A started attack clip always plays to its end before another can begin.
		if (this.attackAnimationPlaying && !animationFinished(event.controller()))
			return PlayState.CONTINUE;
		// The finished clip is cleared and the controller reset, so the next swing plays from
		// frame zero instead of its held end state.
		if (this.attackAnimationPlaying) {
			this.attackAnimationPlaying = false;
			resetController(event.controller());
		}
		if (this.swinging) {
			this.attackAnimationPlaying = true;
			resetController(event.controller());
			this.playAnimation(event.controller(), "animation.spiderlarvae.aggressive", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		// STOP lets this controller contribute nothing while no swing is latched.
		return PlayState.STOP;
	}

	/**
	 * Name of the clip procedurePredicate last started, or "empty". It is compared against
	 * animationprocedure to spot new requests.
	 */
	private String prevAnim = "empty";

	/**
	 * A requested clip plays once through the "procedure" controller. When it finishes,
	 * animationprocedure returns to "empty" so the movement controller takes over again.
	 */
	private PlayState procedurePredicate(AnimationTest<SpiderLarvaeTinyEntity> event) {
		// Trace: a request "a" arrives with prevAnim "empty", so the clip starts. Later frames
		// keep it running until it ends, then animationprocedure returns to "empty".
		String request = this.animationprocedure;
		if (request.equals("empty")) {
			this.prevAnim = "empty";
			resetController(event.controller());
			return PlayState.STOP;
		}
		// A new request name resets the controller first, so the clip starts from its first frame
		// rather than blending from the old one.
		if (!request.equals(this.prevAnim)) {
			resetController(event.controller());
			this.playAnimation(event.controller(), request, "DEFAULT");
			this.prevAnim = request;
			return PlayState.CONTINUE;
		}
		if (animationFinished(event.controller())) {
			// Only the local field is cleared here; the synced ANIMATION slot keeps the last value
			// sent.
			this.animationprocedure = "empty";
			this.prevAnim = "empty";
			resetController(event.controller());
			return PlayState.STOP;
		}
		return PlayState.CONTINUE;
	}

	@Override
	protected void tickDeath() {
		// The parent's death tick handling is not called, so this counter alone decides when the
		// body goes.
		this.deathTime++;
		// The body is removed exactly once, at the 30th death tick. The death animation has those
		// ticks to play.
		if (this.deathTime == 30) {
			this.remove(Entity.RemovalReason.KILLED);
		}
	}

	/**
	 * Returns the animation id currently stored in the synced ANIMATION entity-data slot.
	 */
	public String getSyncedAnimation() {
		// Reads the synced value, which on a client reflects the server's last setAnimation call.
		return this.entityData.get(ANIMATION);
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		// In preview mode only the preview controller is added, and a static preview adds none.
		// The gameplay controllers are then never registered.
		if (this.geckoPreviewActive()) {
			if (!this.geckoPreviewStatic())
				data.add(new TransitionAnimationController<>("preview", 0, event ->
						event.setAndContinue(this.geckoPreviewOneShot
								? RawAnimation.begin().thenPlayAndHold(this.geckoPreviewAnimation)
								: RawAnimation.begin().thenLoop(this.geckoPreviewAnimation))));
			return;
		}
		// The three controllers run side by side, each blending over 4 ticks, and all send
		// particle keyframes to spawnKeyframeParticle.
		data.add(new TransitionAnimationController<>("movement", 4, this::movementPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new TransitionAnimationController<>("attacking", 4, this::attackingPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new TransitionAnimationController<>("procedure", 4, this::procedurePredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
	}

	/**
	 * The set is static and concurrent, so each unknown effect is warned once across all instances
	 * and threads.
	 */
	private static final Set<String> UNKNOWN_PARTICLE_EFFECTS = ConcurrentHashMap.newKeySet();
	/**
	 * The dead target being timed and the number of consecutive ticks it has stayed dead; both are
	 * reset whenever the target is valid or changes.
	 */
	private LivingEntity lastDeadAttackTarget;
	private int deadAttackTargetTicks;

	/**
	 * Resolves the keyframe's effect as a particle id and spawns it at the entity centre.
	 * Effects that are not registered simple particles are logged once each.
	 */
	private void spawnKeyframeParticle(KeyFrameEvent<SpiderLarvaeTinyEntity, ParticleKeyframeData> event) {
		// Keyframe effect text from the animation file, which is used as a particle registry id.
		String effect = event.keyframeData().getEffect();
		// This yields null for text that is not a valid id. Such effects fall through to the
		// warning instead of throwing.
		Identifier id = Identifier.tryParse(effect);
		if (id != null && BuiltInRegistries.PARTICLE_TYPE.getValue(id) instanceof SimpleParticleType particleType) {
			// The particle spawns at half the entity's height with zero velocity.
			this.level().addParticle(particleType, this.getX(), this.getY() + this.getBbHeight() * 0.5, this.getZ(), 0.0, 0.0, 0.0);
		} else if (UNKNOWN_PARTICLE_EFFECTS.add(effect)) {
			LanvirelMod.LOGGER.warn("Particle keyframe effect \"{}\" in SpiderLarvaeTiny animations is not a registered particle id, so nothing is spawned", effect);
		}
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}

	/**
	 * Creative and spectator players are dropped at once. A dead target is kept for a short grace
	 * period first.
	 */
	private void clearInvalidAttackTarget() {
		// Runs once per server base tick. Trace: the target dies, then the count reaches 1, 2 and
		// 3 over three ticks, and the target is cleared on the third.
		LivingEntity target = this.getTarget();
		if (target instanceof Player player && (player.isCreative() || player.isSpectator())) {
			this.lastDeadAttackTarget = null;
			this.deadAttackTargetTicks = 0;
			// Clearing the timing state here means a later dead target starts its count from zero.
			this.setTarget(null);
			return;
		}
		// A dead target is dropped after it has stayed dead for three ticks.
		if (target != null && target.isDeadOrDying()) {
			// Switching to a different dead target restarts the count.
			if (target != this.lastDeadAttackTarget) {
				this.lastDeadAttackTarget = target;
				this.deadAttackTargetTicks = 0;
			}
			// The count is capped at 3, so it cannot grow while the target stays dead.
			if (this.deadAttackTargetTicks < 3)
				this.deadAttackTargetTicks++;
			if (this.deadAttackTargetTicks >= 3)
				this.setTarget(null);
			return;
		}
		// A live or absent target resets the timing, so a target that dies again starts a fresh
		// count.
		this.lastDeadAttackTarget = null;
		this.deadAttackTargetTicks = 0;
	}
}
