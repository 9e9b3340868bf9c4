/*
 * A flying hostile mob that hunts players and ignores many damage types, with GeckoLib animation
 * chosen by name. The AI uses FlyingMoveControl with FlyingPathNavigation, and gravity is forced
 * off in both setNoGravity and aiStep. On the server, setAnimation and setControllerAnimation
 * write a clip name into the local animationprocedure field and into the synced ANIMATION value.
 * During rendering, three controllers work from that state: movement runs only while the name is
 * "empty", procedure plays the named clip once and then sets it back to "empty", and attacking
 * latches arm swings on its own. Each baseTick first drops invalid targets on the server, then
 * runs the tick procedure and recomputes the hitbox.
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

import javax.annotation.Nullable;

import net.lanvirel.client.animation.TransitionAnimationController;
import net.lanvirel.procedures.ScorpioidCloneOnInitialEntitySpawnProcedure;
import net.lanvirel.procedures.ScorpioidCloneTickProcedure;
import net.lanvirel.procedures.ScorpioidKillProcedure;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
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
import net.minecraft.world.entity.ai.goal.BreathAirGoal;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.FollowMobGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.throwableitemprojectile.AbstractThrownPotion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

/**
 * Mob with two animation modes: a fixed preview clip once a preview is configured, otherwise three
 * GeckoLib controllers driven by the synced animation state below.
 */
public class ScorpioidCloneEntity extends Monster implements GeckoPreviewEntity, GeoEntity, IdleAnimationAccess {

	/**
	 * Read only by the preview controller in registerControllers: true plays the clip and holds
	 * its last frame, false loops it.
	 */
	private boolean geckoPreviewOneShot;
	

	/**
	 * This is the same clip that movementPredicate falls back to as a looping idle and plays once
	 * while dying.
	 */
	@Override
	public String geckoIdleAnimationName() {
		return "animation.bloodscorpion.idle";
	}

	@Override
	public void geckoSetPreviewOneShot(boolean once) {
		this.geckoPreviewOneShot = once;
	}


	/**
	 * Three states: null means no preview is configured, "" means a static preview, and any other
	 * value is the clip name the preview controller plays. Only geckoPreviewConfigure writes it.
	 */
	private String geckoPreviewAnimation = null;


	/**
	 * Written by geckoSetPreviewScale and returned by geckoPreviewScale; nothing else in this
	 * class reads it.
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
		// A null argument becomes "", so the preview counts as active but static and registers no
		// controller; the field stays null only while no preview is configured.
		this.geckoPreviewAnimation = animation == null ? "" : animation;

	}

	/**
	 * Together with geckoPreviewStatic this gives three outcomes: null is inactive, "" is active
	 * and static, and any other name is active and animated.
	 */
	@Override
	public boolean geckoPreviewActive() {
		return this.geckoPreviewAnimation != null;
	}

	@Override
	public boolean geckoPreviewStatic() {
		return "".equals(this.geckoPreviewAnimation);
	}



	/**
	 * Synced boolean that defineSynchedData starts at false.
	 */
	public final static EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.defineId(ScorpioidCloneEntity.class, EntityDataSerializers.BOOLEAN);
	/**
	 * Synced clip name, starting at "undefined". setAnimation and readAdditionalSaveData write it,
	 * and it is saved under the "AnimationProcedure" key.
	 */
	public final static EntityDataAccessor<String> ANIMATION = SynchedEntityData.defineId(ScorpioidCloneEntity.class, EntityDataSerializers.STRING);
	/**
	 * Synced texture name, defaulting to "scorpioidbloodluster" and saved under the "Texture" key.
	 */
	public final static EntityDataAccessor<String> TEXTURE = SynchedEntityData.defineId(ScorpioidCloneEntity.class, EntityDataSerializers.STRING);
	/**
	 * Returned by getAnimatableInstanceCache, so GeckoLib keeps this instance's controller state
	 * here.
	 */
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	/**
	 * Swing latch for attackingPredicate. lastSwing holds the level game time at which the latch
	 * was set.
	 */
	private boolean swinging;
	private long lastSwing;
	/**
	 * The local procedure clip name, where "empty" means none. setAnimation sets it,
	 * procedurePredicate sets it back to "empty" once the clip finishes, and both
	 * movementPredicate and procedurePredicate branch on it.
	 */
	public String animationprocedure = "empty";

	/**
	 * Movement is judged from the position change since the previous tick. Because climbing is
	 * passed as false, rising or falling alone never counts: for example dx = 0, dy = 0.5, dz = 0
	 * is not moving.
	 */
	private boolean ultimateAnimationMoving(boolean reported) {


		// Per-axis change between the current coordinates and the values held in xo,
		// yo and zo.
		double dx = this.getX() - this.xo;

		double dy = this.getY() - this.yo;

		double dz = this.getZ() - this.zo;

		return ultimateActualMotion(reported, dx, dy, dz, false);

	}

	/**
	 * Counts as moving only when the horizontal step squared exceeds 1.0E-6 (above 0.001 blocks);
	 * dy counts only when climbing. For example, dx = 0.001 and dz = 0 gives exactly 1.0E-6, which
	 * is not moving. Any non-finite delta means not moving.
	 */
	private static boolean ultimateActualMotion(boolean reported, double dx, double dy, double dz, boolean climbing) {

		return Double.isFinite(dx) && Double.isFinite(dy) && Double.isFinite(dz)

				&& dx * dx + dz * dz + (climbing ? dy * dy : 0) > 1.0E-6;

	}

	/**
	 * xpReward 0 means no experience is dropped. FlyingMoveControl turns at most 10 degrees per
	 * tick and, with the true flag, hovers in place when it has no move target.
	 */
	public ScorpioidCloneEntity(EntityType<ScorpioidCloneEntity> type, Level world) {
		super(type, world);
		xpReward = 0;
		setNoAi(false);
		this.moveControl = new FlyingMoveControl(this, 10, true);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		// super must define the base entries before the three entries below are added to the same
		// builder.
		super.defineSynchedData(builder);
		builder.define(SHOOT, false);
		builder.define(ScorpioidCloneEntity.ANIMATION, "undefined");
		builder.define(TEXTURE, "scorpioidbloodluster");


	}

	public void setTexture(String texture) {
		this.entityData.set(ScorpioidCloneEntity.TEXTURE, texture);
	}

	public String getTexture() {
		return this.entityData.get(ScorpioidCloneEntity.TEXTURE);
	}


	@Override
	protected PathNavigation createNavigation(Level world) {
		// Paths through the air, to match the flying move control set in the constructor.
		return new FlyingPathNavigation(this, world);
	}

	@Override
	protected void registerGoals() {
		// Lower numbers run first. The target goal picks the nearest player without requiring
		// sight or reachability (both flags false).
		super.registerGoals();
		this.targetSelector.addGoal(1, new NearestAttackableTargetGoal<>(this, Player.class, false, false));
		// Chase speed factor 2.0. The false flag means the goal does not keep following a target
		// it cannot see.
		this.goalSelector.addGoal(2, new MeleeAttackGoal(this, 2.0D, false) {
			@Override
			protected boolean canPerformAttack(LivingEntity entity) {
				// 12.25 is 3.5 squared, so a hit lands only within 3.5 blocks, with line of sight,
				// and once the attack cooldown allows it.
				return this.isTimeToAttack() && this.mob.distanceToSqr(entity) < 12.25 && this.mob.getSensing().hasLineOfSight(entity);
			}
		});
		this.goalSelector.addGoal(3, new BreathAirGoal(this));
		this.goalSelector.addGoal(5, new FloatGoal(this));
		// Follows other mobs at speed 1, with a stop distance of 50 and a search area of 50.
		this.goalSelector.addGoal(6, new FollowMobGoal(this, 1, (float) 50, (float) 50));
		// Strolls at speed 1.5, with 20 as the random interval between strolls.
		this.goalSelector.addGoal(7, new RandomStrollGoal(this, 1.5, 20) {
			@Override
			protected Vec3 getPosition() {
				RandomSource random = ScorpioidCloneEntity.this.getRandom();
				// Each axis is offset by a value in [-16, 16) around the current position,
				// including the vertical axis.
				double dir_x = ScorpioidCloneEntity.this.getX() + ((random.nextFloat() * 2 - 1) * 16);
				double dir_y = ScorpioidCloneEntity.this.getY() + ((random.nextFloat() * 2 - 1) * 16);
				double dir_z = ScorpioidCloneEntity.this.getZ() + ((random.nextFloat() * 2 - 1) * 16);
				// The chosen point is not checked against terrain here, so it may lie inside
				// blocks or high in the air.
				return new Vec3(dir_x, dir_y, dir_z);
			}
		});
		// Looks at players within 100 blocks.
		this.goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, 100));
		this.goalSelector.addGoal(9, new RandomLookAroundGoal(this));
	}


	@Override
	public net.minecraft.sounds.SoundEvent getAmbientSound() {
		// The sound is looked up in the registry by id on every call, not cached.
		return (net.minecraft.sounds.SoundEvent) BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("lanvirel:flyingmoth1"));
	}


	@Override
	public SoundEvent getDeathSound() {
		return (net.minecraft.sounds.SoundEvent) BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("lanvirel:creepy_arthropod"));
	}

	/**
	 * Together with the empty checkFallDamage and the FALL check in hurtServer, this means falls
	 * never hurt this mob.
	 */
	@Override
	public boolean causeFallDamage(double fallDistance, float multiplier, DamageSource source) {
		return false;
	}

	/**
	 * Every listed damage type, and any direct source that is a thrown potion or AreaEffectCloud,
	 * is rejected outright without reaching the base handler.
	 */
	@Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
		// Of the fire-related types only IN_FIRE is rejected here; ON_FIRE and LAVA still reach
		// the base handler.
		if (source.is(DamageTypes.IN_FIRE))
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
		if (source.is(DamageTypes.WITHER))
			return false;
		if (source.is(DamageTypes.WITHER_SKULL))
			return false;
		// All other damage, such as a player's melee hit, passes to the base handler with the
		// amount unchanged.
		return super.hurtServer(level, source, amount);
	}

	@Override
	public SpawnGroupData finalizeSpawn(ServerLevelAccessor world, DifficultyInstance difficulty, EntitySpawnReason reason, @Nullable SpawnGroupData livingdata) {
		SpawnGroupData retval = super.finalizeSpawn(world, difficulty, reason, livingdata);
		// Runs after the base spawn setup, so the procedure sees an initialised entity.
		ScorpioidCloneOnInitialEntitySpawnProcedure.execute(world, this.getX(), this.getY(), this.getZ(), this);
		// retval is the base result, returned unchanged after the spawn procedure has run.
		return retval;
	}

	@Override
	public void addAdditionalSaveData(ValueOutput compound) {
		super.addAdditionalSaveData(compound);
		compound.putString("Texture", this.getTexture());


		// This saves the synced ANIMATION value, not the animationprocedure field, even though the
		// key is named "AnimationProcedure".
		compound.putString("AnimationProcedure", this.entityData.get(ANIMATION));

	}

	@Override
	public void readAdditionalSaveData(ValueInput compound) {
		super.readAdditionalSaveData(compound);
		// Missing keys leave the defaults from defineSynchedData in place.
		this.setTexture(compound.getStringOr("Texture", this.getTexture()));
		// Only the synced value is restored; animationprocedure keeps its initial "empty", so a
		// loaded mob starts with no procedure clip playing.
		this.entityData.set(ANIMATION, compound.getStringOr("AnimationProcedure", this.entityData.get(ANIMATION)));
	}

	@Override
	public void awardKillScore(Entity entity, DamageSource source) {
		super.awardKillScore(entity, source);
		// Runs after the base scoring, and the procedure receives the entity this mob killed.
		ScorpioidKillProcedure.execute(this.level(), this.getX(), this.getY(), this.getZ(), entity);
	}

	@Override
	public void baseTick() {
		// Серверная очистка недоступных целей (Creative/Spectator режим, мёртвые цели)
		if (!this.level().isClientSide()) {
			// This runs before super.baseTick, so the base tick and the tick procedure below
			// already see the cleaned-up target.
			this.clearInvalidAttackTarget();
		}

		// 1. Базовый тик
		super.baseTick();

		// 2. Клиентский блок: синхронизация анимаций

		// 3. Процедура тика
		ScorpioidCloneTickProcedure.execute(this.level(), this.getX(), this.getY(), this.getZ(), this);

		// 4. Обновление размеров хитбокса
		this.refreshDimensions();
	}

	@Override
	public EntityDimensions getDefaultDimensions(Pose pose) {
		EntityDimensions entitydimensions = super.getDefaultDimensions(pose);
		// A factor of 1 leaves the base dimensions unchanged.
		return entitydimensions.scale(1f);
	}

	/**
	 * Left empty so the base fall bookkeeping is skipped entirely.
	 */
	@Override
	protected void checkFallDamage(double y, boolean onGroundIn, BlockState state, BlockPos pos) {
	}

	/**
	 * The argument is ignored, so every call, including one from base code, sets true.
	 */
	@Override
	public void setNoGravity(boolean ignored) {
		// Гравитация всегда отключена
		super.setNoGravity(true);
	}

	@Override
	public void aiStep() {
		super.aiStep();
		// Reasserted after the base step each time it runs.
		this.setNoGravity(true);
	}

	/**
	 * Registers no spawn placement rule.
	 */
	public static void init(RegisterSpawnPlacementsEvent event) {
	}

	public static AttributeSupplier.Builder createAttributes() {
		// FLYING_SPEED is the speed FlyingMoveControl uses while airborne. KNOCKBACK_RESISTANCE
		// 100 is above the attribute's 0 to 1 range and so acts as full resistance.
		AttributeSupplier.Builder builder = Mob.createMobAttributes();
		builder = builder.add(Attributes.MOVEMENT_SPEED, 0.3);
		builder = builder.add(Attributes.MAX_HEALTH, 60);
		builder = builder.add(Attributes.ARMOR, 2);
		builder = builder.add(Attributes.ATTACK_DAMAGE, 10);
		builder = builder.add(Attributes.FOLLOW_RANGE, 130);
		builder = builder.add(Attributes.KNOCKBACK_RESISTANCE, 100);
			builder = builder.add(Attributes.FLYING_SPEED, 0.3);
		builder = builder.add(Attributes.STEP_HEIGHT, 0.6);
		return builder;
	}

	// controller name that last set the procedure animation
	private String procedureControllerRequester = "";

	/**
	 * MIN_VALUE marks that no request has been made yet, so the first request is never treated as
	 * a repeat.
	 */
	private int lastAnimationRequestTick = Integer.MIN_VALUE;

	// server-side helper: sets the builtin animation and replicates it to the client via the synced int
	public void setAnimation(String value) {
		// Cleared first; setControllerAnimation sets the owner again after this call returns.
		this.procedureControllerRequester = "";
		// "undefined" is ANIMATION's initial synced value, so it is folded into "empty" with null
		// and blank input.
		if (value == null || value.isBlank() || value.equals("undefined")) value = "empty";
		// repeated requests on consecutive ticks don't restart the animation
		if (value.equals(this.animationprocedure) && this.lastAnimationRequestTick != Integer.MIN_VALUE
				&& this.tickCount - this.lastAnimationRequestTick <= 1) {
			// Refreshing the tick means a request repeated every tick never restarts the clip. For
			// example, "bite" requested at ticks 100, 101 and 102 starts only at 100. Requests at
			// 100 and then 102 differ by 2, so the second one restarts the clip.
			this.lastAnimationRequestTick = this.tickCount;
			return;
		}
		this.lastAnimationRequestTick = this.tickCount;
		this.animationprocedure = value;
		// Resetting prevAnim makes procedurePredicate see a change even when the same name comes
		// back after a gap, so the clip restarts from its first frame.
		this.prevAnim = "empty";
		// Replicated to clients through the synced ANIMATION entry.
		this.entityData.set(ANIMATION, value);
	}

	/**
	 * Does nothing in this class.
	 */
	public void applySyncedControllerAnimations() {
	}

	// named-controller API: every controller name maps onto the single procedure slot
	public void setControllerAnimation(String controllerName, String value) {
		if (value == null || value.isBlank()) value = "empty";
		// A null name becomes "", which counts as blank, so an unnamed "empty" request always
		// clears the slot.
		String slot = controllerName == null ? "" : controllerName;
		// The switch has only a default branch, so every controller name takes the same path.
		switch (slot) {
			default -> {
				// a named "empty" request only clears the slot when that name owns it
				if ("empty".equals(value) && !slot.isBlank() && !slot.equals(this.procedureControllerRequester))
					return;
				// setAnimation clears the owner first, so the owner must be assigned after it
				// returns. For example, if "attack" requests "bite", a later "empty" from "move"
				// is ignored, while "empty" from "attack" clears the clip.
				this.setAnimation(value);
				this.procedureControllerRequester = slot;
			}
		}
	}

	private static boolean animationFinished(AnimationController<?> controller) {
		return controller.hasAnimationFinished();
	}

	/**
	 * Stopping and then forcing a reset makes the next clip set on this controller start from its
	 * first frame instead of resuming.
	 */
	private static void resetController(AnimationController<?> controller) {
		controller.stop();
		controller.forceAnimationReset();
	}
	private void playAnimation(AnimationController<?> controller, String animation, String loop) {
		// "PLAY_ONCE" and any unknown mode fall into the default branch and play once. "DEFAULT"
		// uses thenPlay.
		RawAnimation raw = switch (loop) {
			case "LOOP" -> RawAnimation.begin().thenLoop(animation);
			case "HOLD" -> RawAnimation.begin().thenPlayAndHold(animation);
			case "DEFAULT" -> RawAnimation.begin().thenPlay(animation);
			default -> RawAnimation.begin().then(animation, LoopType.PLAY_ONCE);
		};
		controller.setAnimation(raw);
	}

	private PlayState movementPredicate(AnimationTest<ScorpioidCloneEntity> event) {
		// Only drives animation while no procedure animation is set; otherwise it returns STOP so
		// the procedure controller's clip is not mixed with movement. Checks run in priority order
		// and the first match wins.
		if (this.animationprocedure.equals("empty")) {
			// A dying mob plays idle once rather than looping it.
			if (this.isDeadOrDying()) {
				this.playAnimation(event.controller(), "animation.bloodscorpion.idle", "PLAY_ONCE");
				return PlayState.CONTINUE;
			}	if(this.isShiftKeyDown()){
				this.playAnimation(event.controller(), "animation.bloodscorpion.ground", "LOOP");
				return PlayState.CONTINUE;
			}	if(this.isSprinting()){
				this.playAnimation(event.controller(), "animation.bloodscorpion.crawl", "LOOP");
				return PlayState.CONTINUE;
			}			if (this.isAggressive() && this.ultimateAnimationMoving(event.isMoving())) {
				this.playAnimation(event.controller(), "animation.bloodscorpion.chase", "LOOP");
				return PlayState.CONTINUE;
			}
			this.playAnimation(event.controller(), "animation.bloodscorpion.idle", "LOOP");
			return PlayState.CONTINUE;
		}
		return PlayState.STOP;
	}
	/**
	 * True from the moment the attack clip starts until attackingPredicate sees that it has
	 * finished.
	 */
	private boolean attackAnimationPlaying;
	private PlayState attackingPredicate(AnimationTest<ScorpioidCloneEntity> event) {
		// getAttackAnim gives the arm-swing progress at this partial tick; a positive value means
		// a swing is under way.
		double d1 = this.getAttackAnim(event.renderState().getPartialTick());
		// A swing latches once d1 is positive and stays latched until 7 game-time ticks have
		// passed, e.g. a swing at time 1000 clears at time 1007 or later.
		if (d1 > 0 && !this.swinging) {
			this.swinging = true;
			this.lastSwing = this.level().getGameTime();
		}
		if (this.swinging && this.lastSwing + 7L <= this.level().getGameTime()) {
			this.swinging = false;
		}
		// A running attack clip is never cut short; a new swing can only restart it after the clip
		// has finished.
		if (this.attackAnimationPlaying && !animationFinished(event.controller()))
			return PlayState.CONTINUE;
		// The finished clip is cleared here so that a swing still latched within its 7 ticks can
		// start the clip again below.
		if (this.attackAnimationPlaying) {
			this.attackAnimationPlaying = false;
			resetController(event.controller());
		}
		if (this.swinging) {
			this.attackAnimationPlaying = true;
			resetController(event.controller());
			// The controller is reset first so the one-shot attack clip always starts from its
			// first frame.
			this.playAnimation(event.controller(), "animation.bloodscorpion.attack", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		// With no swing and no clip running, this controller yields and leaves the pose to the
		// others.
		return PlayState.STOP;
	}

	/**
	 * The last name procedurePredicate started. It is compared with animationprocedure on each
	 * frame to detect a new request, and setAnimation resets it to "empty" to force a restart.
	 */
	private String prevAnim = "empty";
	private PlayState procedurePredicate(AnimationTest<ScorpioidCloneEntity> event) {
		String requested = this.animationprocedure;
		// "empty" resets the controller and forgets the previous name, so the next request always
		// starts from the beginning.
		if (requested.equals("empty")) {
			this.prevAnim = "empty";
			resetController(event.controller());
			return PlayState.STOP;
		}
		if (!requested.equals(this.prevAnim)) {
			resetController(event.controller());
			// "DEFAULT" maps to thenPlay, so the clip follows its own loop setting.
			this.playAnimation(event.controller(), requested, "DEFAULT");
			this.prevAnim = requested;
			return PlayState.CONTINUE;
		}
		// Once the one-shot clip ends, the local state falls back to "empty" so movementPredicate
		// takes over on the next frame.
		if (animationFinished(event.controller())) {
			this.animationprocedure = "empty";
			this.prevAnim = "empty";
			resetController(event.controller());
			return PlayState.STOP;
		}
		// While the same clip is still running, the controller simply continues.
		return PlayState.CONTINUE;
	}

	@Override
	protected void tickDeath() {
		// This replaces the base death countdown. At 20 ticks per second, removal comes 1.5
		// seconds after death.
		++this.deathTime;
		// Removed when the counter reaches exactly 30. Because it is compared with ==, the removal
		// happens only once.
		if (this.deathTime == 30) {
			this.remove(net.minecraft.world.entity.Entity.RemovalReason.KILLED);
		}
	}

	/**
	 * Reads the synced value, which is "undefined" until setAnimation runs or a save is loaded,
	 * while animationprocedure starts as "empty".
	 */
	public String getSyncedAnimation() {
		return this.entityData.get(ANIMATION);
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		// Gecko previews play one fixed clip, optionally looping (default) or playing once and holding.
		// Static-pose entities configure no animation at all, so no controllers are registered and they stay idle.
		if (this.geckoPreviewActive()) {
			// A static preview registers nothing, and the else branch is skipped as well, so the
			// mob shows no animation at all.
			if (!this.geckoPreviewStatic()) {
				// Transition length 0 makes the preview clip start with no blend. One-shot
				// previews hold their final pose.
				data.add(new TransitionAnimationController<>("preview", 0, event -> event.setAndContinue(this.geckoPreviewOneShot
						? RawAnimation.begin().thenPlayAndHold(this.geckoPreviewAnimation)
						: RawAnimation.begin().thenLoop(this.geckoPreviewAnimation))));
			}
		} else {
			// All three controllers use a 5-tick transition and share one particle handler.
			data.add(new TransitionAnimationController<>("movement", 5, this::movementPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
			// Movement and procedure take turns through the "empty" name, while attacking runs
			// independently of both, so an attack clip can play over either of them.
			data.add(new TransitionAnimationController<>("attacking", 5, this::attackingPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
			data.add(new TransitionAnimationController<>("procedure", 5, this::procedurePredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
		}
	}
	// dedupe unregistered effect ids so a bad keyframe warns once instead of every animation tick
	private static final java.util.Set<String> UNKNOWN_PARTICLE_EFFECTS = java.util.concurrent.ConcurrentHashMap.newKeySet();

	/**
	 * Called for particle keyframes in any of the three normal controllers. The effect string is
	 * read as a registry id.
	 */
	private void spawnKeyframeParticle(KeyFrameEvent<ScorpioidCloneEntity, ParticleKeyframeData> event) {
		String effect = event.keyframeData().getEffect();
		// A null id or a particle that is not a SimpleParticleType falls through to the one-time
		// warning.
		net.minecraft.resources.Identifier id = net.minecraft.resources.Identifier.tryParse(effect);
		// Only a SimpleParticleType is spawned, because it needs no extra options.
		if (id != null && net.minecraft.core.registries.BuiltInRegistries.PARTICLE_TYPE.getValue(id)
				instanceof net.minecraft.core.particles.SimpleParticleType type) {
			// point particle at the middle of the body
			this.level().addParticle(type, this.getX(), this.getY() + this.getBbHeight() * 0.5, this.getZ(), 0, 0, 0);
		} else if (UNKNOWN_PARTICLE_EFFECTS.add(effect)) {
			net.lanvirel.LanvirelMod.LOGGER.warn("Particle keyframe effect \"{}\" in ScorpioidClone animations is not a registered particle id, so nothing is spawned", effect);
		}
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}



	/**
	 * Held only for identity comparison, so a new dead target restarts the count.
	 */
	private LivingEntity lastDeadAttackTarget;
	/**
	 * Counts consecutive server ticks on which the same dead target has been seen, and stays
	 * between 0 and 3.
	 */
	private int deadAttackTargetTicks;

	private void clearInvalidAttackTarget() {
		LivingEntity target = this.getTarget();
		// Creative and spectator players are dropped at once. A dead target is dropped on the
		// third consecutive server tick it is seen.
		if (target instanceof Player player && (player.isCreative() || player.isSpectator())) {
			// Both counters are cleared along with the target, so a later dead target starts
			// counting from zero.
			this.lastDeadAttackTarget = null;
			this.deadAttackTargetTicks = 0;
			this.setTarget(null);
			return;
		}
		if (target != null && target.isDeadOrDying()) {
			// For a dead target seen on ticks 1, 2 and 3, the count goes 1, 2, 3, and the target
			// is cleared on tick 3.
			if (target != this.lastDeadAttackTarget) {
				this.lastDeadAttackTarget = target;
				this.deadAttackTargetTicks = 0;
			}

			// Capped at 3, so the counter cannot grow while a dead target is kept.
			if (this.deadAttackTargetTicks < 3)
				this.deadAttackTargetTicks++;
			if (this.deadAttackTargetTicks >= 3)
				this.setTarget(null);
			return;
		}
		// A live target or no target resets the count.
		this.lastDeadAttackTarget = null;
		this.deadAttackTargetTicks = 0;
	}



}
