/*
 * Hostile mob animated through GeckoLib that refuses most kinds of damage and plays either
 * movement clips or one-off procedure clips. Each baseTick clears invalid targets on the server,
 * then runs the inherited tick, the tick procedure and a size refresh. Procedure clips are
 * requested through setControllerAnimation or setAnimation, which store the name in
 * animationprocedure and the synced ANIMATION field. The procedure controller plays that clip once
 * and then clears the local name, and the movement controller animates only while the name is
 * "empty". Preview mode, switched on by geckoPreviewConfigure, replaces both controllers with a
 * single preview controller.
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
import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.procedures.PureStalkingEntityIsHurtProcedure;
import net.lanvirel.procedures.PureStalkingOnEntityTickUpdateProcedure;
import net.lanvirel.procedures.PureStalkingOnInitialEntitySpawnProcedure;
import net.lanvirel.procedures.SpiderMothDwellerNaturalEntitySpawningConditionProcedure;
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
import net.minecraft.world.entity.ai.goal.AvoidEntityGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.projectile.throwableitemprojectile.AbstractThrownPotion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

public class PureStalkingEntity extends Monster implements GeckoPreviewEntity, GeoEntity, IdleAnimationAccess {
	/**
	 * true makes the preview clip play and hold its last frame; false loops it.
	 */
	private boolean geckoPreviewOneShot = false;

	@Override
	public String geckoIdleAnimationName() {
		return "animation.spider_moth_dweller.stalking";
	}

	@Override
	public void geckoSetPreviewOneShot(boolean once) {
		this.geckoPreviewOneShot = once;
	}

	/**
	 * null keeps preview mode off, "" selects a static preview, and any other value is the clip
	 * the preview controller plays.
	 */
	private String geckoPreviewAnimation = null;


	/**
	 * Starts at 1.0, the unscaled size.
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
	public void geckoPreviewConfigure(@Nullable String animation) {
		// A null animation stores "" and gives a static preview. The preview stays inactive only
		// while this was never called.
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

	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.defineId(PureStalkingEntity.class, EntityDataSerializers.BOOLEAN);
	/**
	 * Synced copy of each accepted request, written by setAnimation and saved under
	 * "AnimationProcedure".
	 */
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.defineId(PureStalkingEntity.class, EntityDataSerializers.STRING);
	/**
	 * Texture key, "fullshadow" by default, saved under "Texture".
	 */
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.defineId(PureStalkingEntity.class, EntityDataSerializers.STRING);
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	/**
	 * Local name of the requested procedure clip; "empty" means none, and both predicates branch
	 * on it, so it decides which controller animates.
	 */
	public String animationprocedure = "empty";

	/**
	 * Passing false for climbing makes only horizontal displacement count, so falling straight
	 * down is not treated as walking.
	 */
	private boolean ultimateAnimationMoving(boolean reported) {
		return ultimateActualMotion(reported, this.getX() - this.xo, this.getY() - this.yo, this.getZ() - this.zo, false);
	}

	// Treats the entity as moving only when its actual position change since the last tick is above a small threshold
	private static boolean ultimateActualMotion(boolean reported, double dx, double dy, double dz, boolean climbing) {
		// Non-finite deltas count as standing still. Vertical motion counts only when climbing.
		// For example, dx = dz = 0.0008 gives 1.28e-6, above the threshold, so the entity is
		// moving.
		return Double.isFinite(dx) && Double.isFinite(dy) && Double.isFinite(dz)
				&& dx * dx + dz * dz + (climbing ? dy * dy : 0.0D) > 1.0E-6D;
	}


	public PureStalkingEntity(EntityType<PureStalkingEntity> type, Level world) {
		super(type, world);
		// No experience is dropped on death.
		xpReward = 0;
		setNoAi(false);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(SHOOT, false);
		builder.define(ANIMATION, "undefined");
		builder.define(TEXTURE, "fullshadow");
	}

	public void setTexture(String texture) {
		this.entityData.set(TEXTURE, texture);
	}

	public String getTexture() {
		return this.entityData.get(TEXTURE);
	}


	@Override
	protected void registerGoals() {
		super.registerGoals();
		// Flees players within 60 blocks, at walk speed 2 or sprint speed 1.2. Because it ranks
		// above the melee goal at 4, fleeing takes precedence whenever it can start.
		this.goalSelector.addGoal(1, new AvoidEntityGoal(this, Player.class, (float) 60, 2, 1.2));
		// Targets the nearest player without needing sight of it or a path to it.
		this.targetSelector.addGoal(2, new NearestAttackableTargetGoal(this, Player.class, false, false));
		this.goalSelector.addGoal(3, new LookAtPlayerGoal(this, Player.class, (float) 100));
		this.goalSelector.addGoal(4, new MeleeAttackGoal(this, 1.2, false) {
			@Override
			protected boolean canPerformAttack(LivingEntity entity) {
				// Reach is the square of this mob's width plus the target's width, not squared. A
				// mob 0.9 wide against a target 0.6 wide gets 0.81 + 0.6 = 1.41, so it strikes
				// within about 1.19 blocks, and only with line of sight once the attack cooldown
				// has passed.
				return this.isTimeToAttack() && this.mob.distanceToSqr(entity) < (double) (this.mob.getBbWidth() * this.mob.getBbWidth() + entity.getBbWidth()) && this.mob.getSensing().hasLineOfSight(entity);
			}
		});
		// Wandering at base speed has the lowest priority.
		this.goalSelector.addGoal(5, new RandomStrollGoal(this, 1));
	}


	@Override
	public SoundEvent getAmbientSound() {
		// The sound is looked up by id on every call.
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("lanvirel:heartbeats"));
	}

	@Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
		// The procedure runs before any filtering, so it fires even for damage that is then
		// refused. A false return means no damage is applied.
		PureStalkingEntityIsHurtProcedure.execute(this.level(), this.getX(), this.getY(), this.getZ(), this);

		if (source.is(DamageTypes.IN_FIRE))
			return false;
		// Direct hits from arrows or from players are refused, so neither bow nor melee can hurt
		// it.
		if (source.getDirectEntity() instanceof AbstractArrow)
			return false;
		if (source.getDirectEntity() instanceof Player)
			return false;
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
		// Only damage that none of the checks above refuse reaches normal damage handling.
		return super.hurtServer(level, source, amount);
	}

	@Override
	public SpawnGroupData finalizeSpawn(ServerLevelAccessor world, DifficultyInstance difficulty, EntitySpawnReason reason, @Nullable SpawnGroupData livingdata) {
		// The spawn procedure runs after super has finished its setup, and super's group data is
		// passed back untouched.
		SpawnGroupData retval = super.finalizeSpawn(world, difficulty, reason, livingdata);
		PureStalkingOnInitialEntitySpawnProcedure.execute(world, this.getX(), this.getY(), this.getZ(), this);
		return retval;
	}

	@Override
	public void addAdditionalSaveData(ValueOutput compound) {
		super.addAdditionalSaveData(compound);
		compound.putString("Texture", getTexture());
		compound.putString("AnimationProcedure", this.entityData.get(ANIMATION));
	}

	@Override
	public void readAdditionalSaveData(ValueInput compound) {
		super.readAdditionalSaveData(compound);
		// A missing key keeps the current value, so saves without it fall back to the defaults.
		// Only the synced name is restored; animationprocedure is left as it was.
		setTexture(compound.getStringOr("Texture", this.getTexture()));
		this.entityData.set(ANIMATION, compound.getStringOr("AnimationProcedure", this.entityData.get(ANIMATION)));
	}

	@Override
	public void baseTick() {
		// Clearing runs on the server before the superclass tick, so goals in this tick already
		// see the cleared target.
		if (!this.level().isClientSide()) this.clearInvalidAttackTarget();
		super.baseTick();
		// The tick procedure has no side check, so it runs on client and server every tick, after
		// the inherited tick and before the dimensions are recomputed.
		PureStalkingOnEntityTickUpdateProcedure.execute(this.level(), this.getX(), this.getY(), this.getZ(), this);
		this.refreshDimensions();
	}

	@Override
	public EntityDimensions getDefaultDimensions(Pose pose) {
		// The type's size is scaled by 0.9, so a type 1.0 wide becomes 0.9 wide and the height
		// shrinks by the same factor.
		return super.getDefaultDimensions(pose).scale(0.9F);
	}

	public static void init(RegisterSpawnPlacementsEvent event) {
		// REPLACE overrides any placement rule already registered for this type, leaving the
		// ground placement and the procedure test on the block coordinates.
		event.register(LanvirelModEntities.PURE_STALKING.get(), SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (entityType, world, reason, pos,
				random) -> {
			int x = pos.getX();
			int y = pos.getY();
			int z = pos.getZ();
			return SpiderMothDwellerNaturalEntitySpawningConditionProcedure.execute(world, x, y, z);
		}, RegisterSpawnPlacementsEvent.Operation.REPLACE);
	}

	public static AttributeSupplier.Builder createAttributes() {
		// Each add overrides the base mob value. The 120-block follow range is the distance the
		// player target goal searches.
		AttributeSupplier.Builder builder = Mob.createMobAttributes();
		builder = builder.add(Attributes.MOVEMENT_SPEED, 0.3);
		builder = builder.add(Attributes.MAX_HEALTH, 350);
		builder = builder.add(Attributes.ARMOR, 10);
		builder = builder.add(Attributes.ATTACK_DAMAGE, 3);
		builder = builder.add(Attributes.FOLLOW_RANGE, 120);
		builder = builder.add(Attributes.STEP_HEIGHT, 0.6F);
		return builder;
	}

	/**
	 * Controller that made the current request; "" means unowned, and every setAnimation call
	 * resets it.
	 */
	private String procedureControllerRequester = "";


	/**
	 * MIN_VALUE means no request has been made yet, so the first request is never treated as a
	 * repeat.
	 */
	private int lastAnimationRequestTick = Integer.MIN_VALUE;


	public void setAnimation(String animation) {
		this.procedureControllerRequester = "";
		// "undefined" is the initial synced default and means the same as "empty".
		if (animation == null || animation.isBlank() || animation.equals("undefined"))
			animation = "empty";
		// Ignore repeated requests for the same animation on consecutive ticks
		if (animation.equals(this.animationprocedure) && this.lastAnimationRequestTick != Integer.MIN_VALUE && this.tickCount - this.lastAnimationRequestTick <= 1) {
			this.lastAnimationRequestTick = this.tickCount;
			return;
		}
		this.lastAnimationRequestTick = this.tickCount;
		this.animationprocedure = animation;
		// Resetting prevAnim makes procedurePredicate treat the name as new and start the clip
		// from the beginning.
		this.prevAnim = "empty";
		this.entityData.set(ANIMATION, animation);
	}

	public void applySyncedControllerAnimations() {
	}

	public void setControllerAnimation(String controller, String animation) {
		if (animation == null || animation.isBlank())
			animation = "empty";
		String slot = controller == null ? "" : controller;
		// Every controller name takes the default branch, so all controllers share the one
		// procedure slot.
		switch (slot) {
			default -> {
				// An "empty" from a named controller that does not own the current clip is
				// dropped, so it cannot stop a clip another controller started. A null or blank
				// controller can always clear.
				if ("empty".equals(animation) && !slot.isBlank() && !slot.equals(this.procedureControllerRequester))
					return;
				// The owner is set after this call because the call clears it first.
				this.setAnimation(animation);
				this.procedureControllerRequester = slot;
			}
		}
	}

	private static boolean animationFinished(AnimationController<?> controller) {
		return controller.hasAnimationFinished();
	}

	private static void resetController(AnimationController<?> controller) {
		// Stopping and then forcing a reset makes the next clip set on this controller start from
		// its beginning.
		controller.stop();
		controller.forceAnimationReset();
	}

	private void playAnimation(AnimationController<?> controller, String clip, String mode) {
		RawAnimation animation = switch (mode) {
			case "LOOP" -> RawAnimation.begin().thenLoop(clip);
			case "HOLD" -> RawAnimation.begin().thenPlayAndHold(clip);
			case "DEFAULT" -> RawAnimation.begin().thenPlay(clip);
			// Any mode other than the three named ones plays the clip once.
			default -> RawAnimation.begin().then(clip, LoopType.PLAY_ONCE);
		};
		controller.setAnimation(animation);
	}

	private PlayState movementPredicate(AnimationTest<PureStalkingEntity> event) {
		// Movement clips play only while no procedure clip is active, so the two controllers never
		// animate at once.
		if ((this.animationprocedure).equals("empty")) {
			// The checks run in order: water beats sneaking, sneaking beats being airborne,
			// airborne beats walking, and the stalking loop is the fallback.
			if (this.isInWater()) {
				this.playAnimation(event.controller(), "animation.spider_moth_dweller.grabbing", "LOOP");
				return PlayState.CONTINUE;
			}
			if (this.isShiftKeyDown()) {
				this.playAnimation(event.controller(), "animation.spider_moth_dweller.crawling", "LOOP");
				return PlayState.CONTINUE;
			}
			if (!this.onGround()) {
				this.playAnimation(event.controller(), "animation.spider_moth_dweller.grabbing", "LOOP");
				return PlayState.CONTINUE;
			}
			if (this.ultimateAnimationMoving(event.isMoving())) {
				this.playAnimation(event.controller(), "animation.spider_moth_dweller.walking", "LOOP");
				return PlayState.CONTINUE;
			}
			this.playAnimation(event.controller(), "animation.spider_moth_dweller.stalking", "LOOP");
			return PlayState.CONTINUE;
		}
		return PlayState.STOP;
	}

	/**
	 * Name of the clip the procedure controller last started; "empty" when none.
	 */
	private String prevAnim = "empty";

	private PlayState procedurePredicate(AnimationTest<PureStalkingEntity> event) {
		String request = this.animationprocedure;
		if (request.equals("empty")) {
			this.prevAnim = "empty";
			this.resetController(event.controller());
			return PlayState.STOP;
		}
		// A name that differs from prevAnim is a new request, so the controller is reset and the
		// clip plays once in DEFAULT mode.
		if (!request.equals(this.prevAnim)) {
			this.resetController(event.controller());
			this.playAnimation(event.controller(), request, "DEFAULT");
			this.prevAnim = request;
			return PlayState.CONTINUE;
		}
		// A finished clip clears only the local name, which hands control back to the movement
		// controller. The synced value keeps the old name until the next request.
		if (this.animationFinished(event.controller())) {
			this.animationprocedure = "empty";
			this.prevAnim = "empty";
			this.resetController(event.controller());
			return PlayState.STOP;
		}
		return PlayState.CONTINUE;
	}

	@Override
	protected void tickDeath() {
		// Removal happens exactly once, when the counter reaches 20; later ticks skip it because
		// the check is for equality.
		++this.deathTime;
		// The superclass death handling is not called, so this removal is the only effect of
		// dying.
		if (this.deathTime == 20) {
			this.remove(Entity.RemovalReason.KILLED);
		}
	}

	public String getSyncedAnimation() {
		return this.entityData.get(ANIMATION);
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		// A preview replaces the normal controllers. A static preview registers no controller at
		// all.
		if (this.geckoPreviewActive()) {
			if (!this.geckoPreviewStatic()) {
				// The lambda reads geckoPreviewOneShot and the clip name each time it runs, so
				// later changes to them take effect without registering again.
				data.add(new TransitionAnimationController<>("preview", 0, event -> event.setAndContinue(this.geckoPreviewOneShot
						? RawAnimation.begin().thenPlayAndHold(this.geckoPreviewAnimation)
						: RawAnimation.begin().thenLoop(this.geckoPreviewAnimation))));
			}
			return;
		}
		// Both normal controllers share one particle handler; animationprocedure decides which of
		// them actually plays.
		data.add(new TransitionAnimationController<>("movement", 4, this::movementPredicate)
				.setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new TransitionAnimationController<>("procedure", 4, this::procedurePredicate)
				.setParticleKeyframeHandler(this::spawnKeyframeParticle));
	}

	/**
	 * Shared by every instance and safe for concurrent adds, so each unknown effect is logged at
	 * most once per run.
	 */
	private static final Set<String> UNKNOWN_PARTICLE_EFFECTS = ConcurrentHashMap.newKeySet();

	private void spawnKeyframeParticle(KeyFrameEvent<PureStalkingEntity, ParticleKeyframeData> event) {
		String effect = event.keyframeData().getEffect();
		Identifier id = Identifier.tryParse(effect);
		// An id that does not parse is handled like an unregistered one. Particle types other than
		// simple ones are reported as unknown too.
		net.minecraft.core.particles.ParticleType<?> type = id == null ? null : BuiltInRegistries.PARTICLE_TYPE.getValue(id);
		if (type instanceof SimpleParticleType simpleType) {
			// The particle appears at half the entity's height with no velocity.
			this.level().addParticle(simpleType, this.getX(), this.getY() + this.getBbHeight() * 0.5, this.getZ(), 0.0, 0.0, 0.0);
		} else if (UNKNOWN_PARTICLE_EFFECTS.add(effect)) {
			// Each unknown effect is reported only once
			LanvirelMod.LOGGER.warn("Particle keyframe effect \"{}\" in PureStalking animations is not a registered particle id, so nothing is spawned", effect);
		}
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}

	/**
	 * The dying target being counted, and the number of consecutive calls on which it has been
	 * seen dying.
	 */
	private LivingEntity lastDeadAttackTarget;
	private int deadAttackTargetTicks;

	// Drops creative or spectator targets at once and dead targets after they stay dead for a few ticks
	private void clearInvalidAttackTarget() {
		LivingEntity target = this.getTarget();
		// A creative or spectator player is dropped even while alive, and the dead-target count is
		// cleared with it.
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
		// A target seen dying on three consecutive calls is counted 1, 2, 3 and dropped on the
		// third call; the counter stops at 3.
		if (this.deadAttackTargetTicks < 3) {
			this.deadAttackTargetTicks++;
		}
		if (this.deadAttackTargetTicks >= 3) {
			this.setTarget(null);
		}
	}
}
