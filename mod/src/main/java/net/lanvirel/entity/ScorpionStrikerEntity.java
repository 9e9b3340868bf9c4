/*
 * Defines a wall-climbing melee monster that is animated through GeckoLib and carries one extra
 * hitbox part that passes hits on to it. On the server, baseTick drops unusable targets, works out
 * whether the mob is pressed against a wall, and syncs that flag and the wall face to clients.
 * While that flag is set, travel moves the mob along the wall instead of taking the normal path.
 * Three animation controllers share the animationprocedure field: movement runs only while it is
 * "empty", attacking follows swings, and the procedure controller plays a requested clip and
 * resets the field to "empty" once a play-once clip ends. The part is repositioned after every
 * setPos and tick, and damage it takes reaches the parent scaled by its multiplier.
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
import net.lanvirel.client.animation.MovementSpeedController;
import net.lanvirel.client.animation.TransitionAnimationController;
import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.procedures.LanviRelSpawnConfigProcedure;
import net.lanvirel.procedures.HitboxScaleStrikerProcedure;
import net.lanvirel.procedures.SunScorpionOnEntityTickUpdateProcedure;
import net.lanvirel.procedures.SunScorpionOnInitialEntitySpawnProcedure;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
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
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.MoveBackToVillageGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.navigation.WallClimberNavigation;
import net.minecraft.world.entity.animal.frog.Frog;
import net.minecraft.world.entity.animal.rabbit.Rabbit;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Silverfish;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.throwableitemprojectile.AbstractThrownPotion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.entity.PartEntity;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

import org.joml.Vector3f;

public class ScorpionStrikerEntity extends Monster implements GeckoPreviewEntity, GeoEntity, BonusHitboxDebugSource, MovementAnimationAccess, AttackboxDimensions, IdleAnimationAccess {
	@Override
	public String geckoIdleAnimationName() {
		return "animation.scorpionstriker.idle";
	}

	/**
	 * When true, the preview clip plays once and holds its last frame; otherwise
	 * registerControllers loops it.
	 */
	private boolean geckoPreviewOneShot;

	@Override
	public void geckoSetPreviewOneShot(boolean once) {
		geckoPreviewOneShot = once;
	}

	/**
	 * null means preview is off, an empty string means a static preview with no controller, and
	 * any other value names the clip the preview controller plays.
	 */
	private String geckoPreviewAnimation = null;
	private float geckoPreviewScale = 1.0F;

	@Override
	public void geckoSetPreviewScale(float scale) {
		geckoPreviewScale = scale;
	}

	public float geckoPreviewScale() {
		return geckoPreviewScale;
	}

	@Override
	public void geckoPreviewConfigure(String animation) {
		// Maps null to an empty string, so after any call geckoPreviewActive is true and a null
		// argument gives a static preview.
		this.geckoPreviewAnimation = animation == null ? "" : animation;
	}

	@Override
	public boolean geckoPreviewActive() {
		return geckoPreviewAnimation != null;
	}

	@Override
	public boolean geckoPreviewStatic() {
		return "".equals(geckoPreviewAnimation);
	}

	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.defineId(ScorpionStrikerEntity.class,
			EntityDataSerializers.BOOLEAN);
	/**
	 * Synced copy of the procedure clip name; setAnimation writes it and it is saved, while the
	 * controllers read the local animationprocedure field instead.
	 */
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.defineId(ScorpionStrikerEntity.class,
			EntityDataSerializers.STRING);
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.defineId(ScorpionStrikerEntity.class,
			EntityDataSerializers.STRING);
	public static final EntityDataAccessor<Integer> DATA_size_random = SynchedEntityData.defineId(ScorpionStrikerEntity.class,
			EntityDataSerializers.INT);

	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	private boolean swinging;
	private boolean lastloop;
	private long lastSwing;
	/**
	 * The value "empty" means no procedure clip is requested; movementPredicate only drives
	 * animation then, and procedurePredicate sets it back to "empty" once a play-once clip ends.
	 */
	public String animationprocedure = "empty";
	/**
	 * Controller that made the last named request through setControllerAnimation; an "empty"
	 * request from any other controller is ignored.
	 */
	private String procedureControllerRequester = "";
	/**
	 * Tick of the last real movement while climbing; Long.MIN_VALUE means none, so the grace
	 * window in ultimateAnimationMoving cannot match it.
	 */
	private long ultimateLastClimbMotionTick = Long.MIN_VALUE;

	/**
	 * Works from the position change since the last tick; the reported flag plays no part in the
	 * result. While climbing, vertical motion counts and the mob stays moving for three ticks
	 * after its last motion: motion at tick 100 keeps this true through tick 103 and false at 104.
	 */
	private boolean ultimateAnimationMoving(boolean reported) {
		if (this.onClimbable()) {
			if (ultimateActualMotion(reported, this.getX() - this.xo, this.getY() - this.yo, this.getZ() - this.zo, true)) {
				this.ultimateLastClimbMotionTick = this.tickCount;
				return true;
			}
			return this.ultimateLastClimbMotionTick <= this.tickCount && this.ultimateLastClimbMotionTick >= this.tickCount - 3L;
		}

		// Leaving the wall clears the grace tick, so a later climb does not reuse an old one.
		this.ultimateLastClimbMotionTick = Long.MIN_VALUE;
		return ultimateActualMotion(reported, this.getX() - this.xo, this.getY() - this.yo, this.getZ() - this.zo, false);
	}

	private static boolean ultimateActualMotion(boolean reported, double dx, double dy, double dz, boolean includeY) {
		// A squared length above 1e-6 means more than 0.001 blocks per tick counts as motion; NaN
		// or infinite deltas count as still, and without includeY only horizontal motion counts.
		return Double.isFinite(dx) && Double.isFinite(dy) && Double.isFinite(dz) && (dx * dx + dz * dz + (includeY ? dy * dy : 0.0)) > 1.0E-6;
	}

	public ScorpionStrikerEntity(EntityType<ScorpionStrikerEntity> type, Level world) {
		super(type, world);
		// Reserve consecutive ids so each hitbox part gets its own id after the parent.
		this.setId(ENTITY_COUNTER.getAndAdd(bonusAttackHitboxes.length + 1) + 1);
		// Places the part on the parent, then copies that into its old position so old and current
		// positions match from the start.
		this.updateBonusAttackHitboxPosition();
		for (BonusAttackHitbox part : this.bonusAttackHitboxes) {
			part.setOldPosAndRot();
		}
		// Makes the first ultimateSampleVisualYaw call start from the renderer's baseline.
		this.ultimateVisualYawTick = Long.MIN_VALUE;
		xpReward = 10;
		setNoAi(false);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		// The wall flag starts false and the face as -1, meaning no wall face.
		builder.define(SPIDER_WALL_CONTACT, false);
		builder.define(SPIDER_WALL_FACE, -1);
		builder.define(SHOOT, false);
		builder.define(ANIMATION, "undefined");
		builder.define(TEXTURE, "sunscorpion");
		builder.define(DATA_size_random, 30);
	}

	public void setTexture(String texture) {
		this.entityData.set(TEXTURE, texture);
	}

	public String getTexture() {
		return this.entityData.get(TEXTURE);
	}

	@Override
	protected PathNavigation createNavigation(Level world) {
		return new WallClimberNavigation(this, world);
	}

	@Override
	protected void registerGoals() {
		super.registerGoals();
		// Target priorities: whatever hurt it first (alerting others of its kind), then players,
		// then silverfish, rabbits and frogs.
		this.targetSelector.addGoal(1, (new HurtByTargetGoal(this)).setAlertOthers());
		this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true, true));
		this.targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(this, Silverfish.class, true, true));
		this.targetSelector.addGoal(4, new NearestAttackableTargetGoal<>(this, Rabbit.class, true, true));
		this.targetSelector.addGoal(5, new NearestAttackableTargetGoal<>(this, Frog.class, true, true));
		this.goalSelector.addGoal(6, (new MeleeAttackGoal(this, 1.2, true) {
			@Override
			protected boolean canPerformAttack(LivingEntity entity) {
				// Strikes only when off cooldown, with line of sight and closer than 1.2 blocks
				// between positions, since 1.2 squared is 1.44.
				return this.isTimeToAttack() && this.mob.distanceToSqr(entity) < 1.44D && this.mob.getSensing().hasLineOfSight(entity);
			}
		}));
		this.goalSelector.addGoal(7, new MoveBackToVillageGoal(this, 0.6D, false));
		this.goalSelector.addGoal(8, new RandomStrollGoal(this, 1));
		this.goalSelector.addGoal(9, new LookAtPlayerGoal(this, Player.class, 100f));
		this.goalSelector.addGoal(10, new RandomLookAroundGoal(this));
		this.goalSelector.addGoal(11, new FloatGoal(this));
	}

	@Override
	public SoundEvent getAmbientSound() {
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("lanvirel:creepy_arthropod"));
	}

	@Override
	public SoundEvent getHurtSound(DamageSource ds) {

		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("entity.generic.hurt"));
	}

	@Override
	public SoundEvent getDeathSound() {
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("entity.spider.death"));
	}

	@Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
		// Rejects in-fire damage, thrown potions and effect clouds, poison, falls, cactus,
		// drowning, lightning and wither before any vanilla handling; returning false means the
		// hit is not applied.
		if (source.is(DamageTypes.IN_FIRE)) {
			return false;
		}
		if (source.getDirectEntity() instanceof AbstractThrownPotion || source.getDirectEntity() instanceof AreaEffectCloud
				|| source.typeHolder().is(NeoForgeMod.POISON_DAMAGE)) {
			return false;
		}
		if (source.is(DamageTypes.FALL)) {
			return false;
		}
		if (source.is(DamageTypes.CACTUS)) {
			return false;
		}
		if (source.is(DamageTypes.DROWN)) {
			return false;
		}
		if (source.is(DamageTypes.LIGHTNING_BOLT)) {
			return false;
		}
		if (source.is(DamageTypes.WITHER) || source.is(DamageTypes.WITHER_SKULL)) {
			return false;
		}
		return super.hurtServer(level, source, amount);
	}

	@Override
	public boolean fireImmune() {
		return true;
	}

	@Override
	public SpawnGroupData finalizeSpawn(ServerLevelAccessor world, DifficultyInstance difficulty, EntitySpawnReason reason,
			@Nullable SpawnGroupData livingdata) {
		// Vanilla setup runs first, then the spawn procedure, and the vanilla group data is
		// returned unchanged.
		SpawnGroupData retval = super.finalizeSpawn(world, difficulty, reason, livingdata);
		SunScorpionOnInitialEntitySpawnProcedure.execute(this);
		return retval;
	}

	@Override
	public void addAdditionalSaveData(ValueOutput valueOutput) {
		super.addAdditionalSaveData(valueOutput);
		valueOutput.putString("Texture", this.getTexture());
		valueOutput.putInt("Datasize_random", this.entityData.get(DATA_size_random));
		valueOutput.putString("AnimationProcedure", this.entityData.get(ANIMATION));
	}

	@Override
	public void readAdditionalSaveData(ValueInput valueInput) {
		super.readAdditionalSaveData(valueInput);
		// Missing keys fall back to the defaults from defineSynchedData, except the size value,
		// which falls back to 0 instead of 30.
		this.setTexture(valueInput.getStringOr("Texture", "sunscorpion"));
		// Only the synced name is restored; animationprocedure keeps its initial "empty", so the
		// controllers do not replay the saved clip unless setAnimation is called.
		this.entityData.set(ANIMATION, valueInput.getStringOr("AnimationProcedure", "undefined"));
		this.entityData.set(DATA_size_random, valueInput.getIntOr("Datasize_random", 0));
	}

	@Override
	public void baseTick() {
		// Dropping dead or creative targets first means the climb check below sees the cleaned-up
		// target.
		if (!this.level().isClientSide()) {
			clearInvalidAttackTarget();
		}
		super.baseTick();
		if (!this.level().isClientSide()) {
			LivingEntity attackTarget = this.getTarget();
			// A missing or dead target, or one no more than one block below, allows climbing; a
			// live target further down turns climbing off.
			boolean targetWithinClimbHeight = attackTarget == null || !attackTarget.isAlive()
					|| attackTarget.getY() >= this.getY() - 1.0D;
			// Climbing starts on any horizontal collision and, once on, continues while airborne
			// as long as a wall is still within reach; being a passenger always ends it.
			this.entityData.set(SPIDER_WALL_CONTACT,
					(this.horizontalCollision || this.entityData.get(SPIDER_WALL_CONTACT) && !this.onGround()
							&& this.findSpiderWallContact() != null)
							&& !this.isPassenger() && targetWithinClimbHeight);
			// The face search prefers the face synced last tick, so the contact does not jump
			// between two touching walls at a corner.
			SpiderWallContact face = this.entityData.get(SPIDER_WALL_CONTACT)
					? findSpiderWallContact(this.syncedSpiderWallFace())
					: null;
			// -1 encodes no wall, matching the check in syncedSpiderWallFace.
			this.entityData.set(SPIDER_WALL_FACE, face == null ? -1 : face.direction().ordinal());
		}
		// Runs on both client and server every tick.
		SunScorpionOnEntityTickUpdateProcedure.execute(this.level(), this.getX(), this.getY(), this.getZ(), this);
		// Recomputes the size each tick because getDefaultDimensions scales by the procedure's
		// current result.
		this.refreshDimensions();
	}

	@Override
	public EntityDimensions getDefaultDimensions(Pose pose) {
		return super.getDefaultDimensions(pose).scale((float) HitboxScaleStrikerProcedure.execute(this));
	}

	public static void init(RegisterSpawnPlacementsEvent event) {
		// Replaces any earlier placement rule for this type: spawning needs a ground position
		// under the motion-blocking heightmap without leaves, plus the config procedure's
		// approval.
		event.register(LanvirelModEntities.SCORPION_STRIKER.get(), SpawnPlacementTypes.ON_GROUND,
				Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
				(entityType, world, reason, pos, random) -> (LanviRelSpawnConfigProcedure.execute(world, pos.getX(), pos.getY(), pos.getZ())),
				RegisterSpawnPlacementsEvent.Operation.REPLACE);
	}

	public static AttributeSupplier.Builder createAttributes() {
		AttributeSupplier.Builder builder = Mob.createMobAttributes();
		builder = builder.add(Attributes.MOVEMENT_SPEED, 0.25);
		builder = builder.add(Attributes.MAX_HEALTH, 40);
		builder = builder.add(Attributes.ARMOR, 3);
		builder = builder.add(Attributes.ATTACK_DAMAGE, 6);
		builder = builder.add(Attributes.FOLLOW_RANGE, 30);
		builder = builder.add(Attributes.TEMPT_RANGE, 10);
		builder = builder.add(Attributes.STEP_HEIGHT, 0.6);
		builder = builder.add(Attributes.KNOCKBACK_RESISTANCE, 0.5);
		return builder;
	}

	private PlayState movementPredicate(AnimationTest<ScorpionStrikerEntity> event) {
		if (this.animationprocedure.equals("empty")) {
			// Checked in this order, so a body still moving keeps scurrying even while dying, and
			// the death clip only plays once it stops.
			if (ultimateAnimationMoving(event.isMoving())) {
				return event.setAndContinue(RawAnimation.begin().thenLoop("animation.scorpionstriker.scurrying"));
			}
			if (this.isDeadOrDying()) {
				return event.setAndContinue(RawAnimation.begin().thenPlay("animation.scorpionstriker.death"));
			}
			if (this.isInWater()) {
				return event.setAndContinue(RawAnimation.begin().thenLoop("animation.scorpionstriker.scurrying"));
			}
			return event.setAndContinue(RawAnimation.begin().thenLoop("animation.scorpionstriker.idle"));
		}
		// Stopping while a procedure clip is requested leaves the procedure controller in charge.
		return PlayState.STOP;
	}

	private PlayState attackingPredicate(AnimationTest<ScorpionStrikerEntity> event) {
		// A swing starts when the vanilla attack animation value rises above zero, and the game
		// time is stored so the swing lasts 7 ticks, for example from 1000 until 1007.
		if (this.getAttackAnim(event.renderState().getPartialTick()) > 0f && !this.swinging) {
			this.swinging = true;
			this.lastSwing = this.level().getGameTime();
		}
		if (this.swinging && this.lastSwing + 7L <= this.level().getGameTime()) {
			this.swinging = false;
		}
		// The attack clip is started only when nothing is playing or the last run has ended, so it
		// does not restart mid-swing.
		if (this.swinging && (event.controller().getCurrentAnimationPoint() == null
				|| hasAnimationPlaybackFinished(event.controller()))) {
			TransitionAnimationController.play(event.controller(),
					RawAnimation.begin().then("animation.scorpionstriker.attack", LoopType.PLAY_ONCE));
			return PlayState.CONTINUE;
		}
		if (hasAnimationPlaybackFinished(event.controller())) {
			return PlayState.STOP;
		}
		return event.controller().getCurrentAnimationPoint() == null ? PlayState.STOP : PlayState.CONTINUE;
	}

	/**
	 * Last clip the procedure controller started; when animationprocedure differs from this, a new
	 * play begins.
	 */
	String prevAnim = "empty";

	private PlayState procedurePredicate(AnimationTest<ScorpionStrikerEntity> event) {
		if (this.animationprocedure.equals("empty")) {
			prevAnim = "empty";
			return PlayState.STOP;
		} else {
			// A new name starts its clip once; the same name is left to run until a play-once clip
			// ends, which resets the request so movementPredicate takes over again. Looping or
			// holding clips never count as ended here and run until the name changes.
			if (!this.animationprocedure.equals(prevAnim)) {
				TransitionAnimationController.play(event.controller(), RawAnimation.begin().thenPlay(this.animationprocedure));
				prevAnim = this.animationprocedure;
			} else {
				if (hasPlayOnceAnimationFinished(event.controller())) {
					this.animationprocedure = "empty";
					prevAnim = "empty";
					return PlayState.STOP;
				}
			}
		}
		return PlayState.CONTINUE;
	}

	/**
	 * Also counts a point whose clip has finished and whose bones no longer move as done, even if
	 * the controller has not flagged it.
	 */
	private static boolean hasAnimationPlaybackFinished(AnimationController<?> controller) {
		if (controller.hasAnimationFinished()) {
			return true;
		}

		AnimationPoint point = controller.getCurrentAnimationPoint();
		return point != null && point.hasFinished() && !controller.isAnimatingBones();
	}

	private static boolean hasPlayOnceAnimationFinished(AnimationController<?> controller) {
		if (!hasAnimationPlaybackFinished(controller)) {
			return false;
		}

		AnimationPoint point = controller.getCurrentAnimationPoint();
		if (point == null) {
			return true;
		}

		// DEFAULT defers to the loop type stored on the animation itself.
		LoopType loopType = point.loopType() == LoopType.DEFAULT ? point.animation().loopType() : point.loopType();
		return loopType != LoopType.HOLD_ON_LAST_FRAME && loopType != LoopType.LOOP;
	}

	/**
	 * Overrides the death countdown: the body is removed on the 30th call, 1.5 seconds at 20 ticks
	 * per second.
	 */
	protected void tickDeath() {
		++this.deathTime;
		if (this.deathTime == 30) {
			this.remove(Entity.RemovalReason.KILLED);
		}
	}

	public String getSyncedAnimation() {
		return this.entityData.get(ANIMATION);
	}

	/**
	 * Writes both the synced and the local name and forgets the requesting controller, so a direct
	 * call counts as no controller's request.
	 */
	public void setAnimation(String animation) {
		this.entityData.set(ANIMATION, animation);
		this.animationprocedure = animation;
		this.procedureControllerRequester = "";
	}

	public void applySyncedControllerAnimations() {
	}

	/**
	 * A blank controller name acts like setAnimation. A named controller's "empty" is ignored
	 * unless that controller made the last request: if "a" sets "x", "empty" from "b" is dropped
	 * while "empty" from "a" clears it.
	 */
	public void setControllerAnimation(String controller, String animation) {
		if (controller == null || controller.isBlank()) {
			setAnimation(animation);
			return;
		}
		switch (controller) {
			default -> {
				if ("empty".equals(animation) && !controller.equals(this.procedureControllerRequester)) {
					return;
				}
				setAnimation(animation);
				// Set after setAnimation, which clears it, so the requester is remembered.
				this.procedureControllerRequester = controller;
			}
		}
	}

	public String getControllerAnimation(String controller) {
		if (controller == null || controller.isBlank()) {
			return this.animationprocedure;
		}
		switch (controller) {
			default -> {
				return this.animationprocedure;
			}
		}
	}

	@Override
	@SuppressWarnings("removal")
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		// In preview mode only a preview controller is registered, or none for a static preview,
		// so the normal predicates never run.
		if (this.geckoPreviewActive()) {
			if (!this.geckoPreviewStatic()) {
				data.add(new MovementSpeedController<>("preview", 0, event -> event.setAndContinue(this.geckoPreviewOneShot
						? RawAnimation.begin().thenPlayAndHold(this.geckoPreviewAnimation)
						: RawAnimation.begin().thenLoop(this.geckoPreviewAnimation))));
			}
			return;
		}
		// Normal mode registers the movement, attacking and procedure controllers, each with the
		// same particle keyframe handler.
		data.add(new MovementSpeedController<>("movement", 4, this::movementPredicate)
				.setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new MovementSpeedController<>("attacking", 4, this::attackingPredicate)
				.setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new MovementSpeedController<>("procedure", 4, this::procedurePredicate)
				.setParticleKeyframeHandler(this::spawnKeyframeParticle));
	}

	/**
	 * Shared by all instances; add returns true only for a string not yet seen, so each unknown
	 * effect is logged once.
	 */
	private static final Set<String> UNKNOWN_PARTICLE_EFFECTS = ConcurrentHashMap.newKeySet();

	private void spawnKeyframeParticle(KeyFrameEvent<ScorpionStrikerEntity, ParticleKeyframeData> event) {
		ParticleKeyframeData keyframeData = event.keyframeData();
		String effect = keyframeData.getEffect();
		Identifier id = Identifier.tryParse(effect);
		// Only simple particle types are spawned, at half the hitbox height with zero velocity;
		// unparseable ids and other particle types fall through to the warning.
		if (id != null && BuiltInRegistries.PARTICLE_TYPE.getValue(id) instanceof SimpleParticleType particle) {
			this.level().addParticle(particle, this.getX(), this.getY() + this.getBbHeight() * 0.5, this.getZ(), 0.0D,
					0.0D, 0.0D);
		} else if (UNKNOWN_PARTICLE_EFFECTS.add(effect)) {
			LanvirelMod.LOGGER.warn(
					"Particle keyframe effect \"{}\" in ScorpionStriker animations is not a registered particle id, so nothing is spawned",
					effect);
		}
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}

	@Override
	public Entity geckoRendererBonusHitbox() {

		// Returns the single entry in bonusAttackHitboxes.
		return this.bonusAttackHitboxes[0];

	}

	/**
	 * One part, 1.5 wide and 1.3 tall, with zero offsets so it sits on the parent's position; its
	 * empty bone name makes it active from the start and its multiplier of 1 passes damage on
	 * unchanged.
	 */
	private final BonusAttackHitbox[] bonusAttackHitboxes = new BonusAttackHitbox[] {
			new BonusAttackHitbox(this, "", 1.5f, 1.3f, 0.0D, 0.0D, 0.0D, 1.0f, "", "") };
	/**
	 * Set only while ultimateHurtBonus forwards a part hit, and restored afterwards.
	 */
	private boolean ultimateForwardingBonusDamage;
	/**
	 * Yaw smoothing state: the tick of the last step and the yaw at the start and end of that
	 * step.
	 */
	private long ultimateVisualYawTick;
	private float ultimateVisualYawPrevious;
	private float ultimateVisualYawCurrent;

	@Override
	public boolean isMultipartEntity() {
		return true;
	}

	@Override
	public PartEntity<?>[] getParts() {
		return this.bonusAttackHitboxes;
	}

	@Override
	public void setId(int id) {
		super.setId(id);
		// Field initializers run after the superclass constructor, so this array is still null if
		// setId is reached from there.
		if (this.bonusAttackHitboxes == null)
			return;
		// Parts take the ids right after the parent's, as reserved in the constructor.
		for (int i = 0; i < this.bonusAttackHitboxes.length; i++)
			this.bonusAttackHitboxes[i].setId(id + i + 1);
	}

	@Override
	public void setPos(double x, double y, double z) {
		super.setPos(x, y, z);
		this.updateBonusAttackHitboxPosition();
	}

	private void updateBonusAttackHitboxPosition() {
		// Null while the superclass constructor runs, before the array initializer.
		if (this.bonusAttackHitboxes == null)
			return;
		// Rotates each part's right and forward offsets by the body yaw; at yaw 90 a forward
		// offset of 1 lands one block toward negative x. The up offset is added unrotated.
		double yaw = Math.toRadians(this.yBodyRot);
		double sin = Math.sin(yaw);
		double cos = Math.cos(yaw);
		for (BonusAttackHitbox part : this.bonusAttackHitboxes) {
			part.setPos(this.getX() - cos * part.right - sin * part.forward, this.getY() + part.up,
					this.getZ() - sin * part.right + cos * part.forward);
		}
	}

	@Override
	public void tick() {
		// Storing old positions before the tick lets the renderer interpolate each part between
		// the last and the current tick.
		for (BonusAttackHitbox part : this.bonusAttackHitboxes)
			part.setOldPosAndRot();
		super.tick();
		// Repositions after the tick so the part follows the body yaw computed during it.
		this.updateBonusAttackHitboxPosition();
	}

	private static final class BonusAttackHitbox extends PartEntity<ScorpionStrikerEntity>
			implements AttackboxDimensions.Part {
		@Override
		public LivingEntity attackboxParent() {
			return this.getParent();
		}

		private final EntityDimensions size;
		private final String name;
		private final double right;
		private final double up;
		private final double forward;
		private final float damageMultiplier;
		private final String bone;
		private final String controller;
		private boolean boneActive;
		private long ordinaryPoseStart;
		private int ordinaryBlendTicks;
		private Vector3f worldPose;
		private String ordinaryPoseClip = "";
		private Vector3f blendFrom;
		private Vector3f movementPose;
		private String sampledOverlay = "";
		private double sampledOverlayTime;
		private Vector3f pose;

		private BonusAttackHitbox(ScorpionStrikerEntity parent, String name, float width, float height, double right,
				double up, double forward, float damageMultiplier, String bone, String controller) {
			super(parent);
			this.name = name;
			this.bone = bone;
			this.controller = controller;
			// Parts without a bone are active at once; those with a bone start inactive and cannot
			// be picked.
			this.boneActive = bone.isEmpty();
			this.size = EntityDimensions.fixed(width, height);
			this.right = right;
			this.up = up;
			this.forward = forward;
			this.damageMultiplier = damageMultiplier;
			this.refreshDimensions();
		}

		@Override
		public String attackboxName() {
			return this.name;
		}

		@Override
		public float attackboxDamageMultiplier() {
			return this.damageMultiplier;
		}

		@Override
		public EntityDimensions getDimensions(Pose pose) {
			// size is unset until the constructor assigns it, so earlier calls use the superclass
			// dimensions.
			return this.size == null ? super.getDimensions(pose) : this.size;
		}

		@Override
		public boolean isPickable() {
			// Hits and interactions only land while the part is active and the parent is alive.
			return this.boneActive && this.getParent().isAlive();
		}

		@Override
		public boolean isPushable() {
			return false;
		}

		@Override
		public boolean is(Entity other) {
			// Treats the parent as the same entity, so checks that compare against the parent also
			// match the part.
			return this == other || this.getParent() == other;
		}

		public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
			if (!this.isPickable())
				return InteractionResult.PASS;
			// Forwards to the parent, turning a location relative to the part into one relative to
			// the parent.
			return this.getParent().interact(player, hand,
					location.add(this.getX() - this.getParent().getX(),
							this.getY() - this.getParent().getY(),
							this.getZ() - this.getParent().getZ()));
		}

		@Override
		public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
			// Returns false without forwarding when the part is inactive or AttackboxDimensions
			// rejects the source.
			if (!this.isPickable() || !AttackboxDimensions.canReceiveAttack(this, source))
				return false;
			// The damage is scaled by the part's multiplier and applied through the parent inside
			// the PartHit scope, which closes when the call returns or throws.
			try (AttackboxDimensions.PartHit hit = AttackboxDimensions.PartHit.open(this)) {
				return this.getParent().ultimateHurtBonus(level, source,
						amount * this.damageMultiplier);
			}
		}

		public boolean hurtClient(DamageSource source) {
			return true;
		}

		@Override
		public void push(double x, double y, double z) {
			// Turns a push on the part into knockback on the parent, using the horizontal length
			// as strength: push(0.3, 0, 0.4) gives knockback(0.5, -0.3, -0.4). Any vertical push
			// is dropped.
			double strength = Math.sqrt(x * x + z * z);
			if (strength > 0.0D && this.getParent().isAlive())
				this.getParent().knockback(strength, -x, -z);
		}

		@Override
		protected void defineSynchedData(SynchedEntityData.Builder builder) {
		}

		@Override
		protected void readAdditionalSaveData(ValueInput input) {
		}

		@Override
		protected void addAdditionalSaveData(ValueOutput output) {
		}

		@Override
		public boolean shouldBeSaved() {
			// Parts are never written to disk; the parent recreates them.
			return false;
		}
	}

	/**
	 * Calls the parent's own hurtServer, so its immunity list also applies to part hits. When the
	 * hit lands with positive damage from another living entity, that attacker records this mob as
	 * the one it last hurt. The flag is restored in finally, so a nested call keeps the outer
	 * value.
	 */
	public boolean ultimateHurtBonus(ServerLevel level, DamageSource source, float amount) {
		boolean previous = ultimateForwardingBonusDamage;
		ultimateForwardingBonusDamage = true;
		try {
			boolean accepted = hurtServer(level, source, amount);
			if (accepted && amount > 0.0F && source.getEntity() instanceof LivingEntity attacker
					&& attacker != this) {
				attacker.setLastHurtMob(this);
			}
			return accepted;
		} finally {
			ultimateForwardingBonusDamage = previous;
		}
	}

	/**
	 * Returns a body yaw that turns at most 180 degrees per second, 9 per tick, interpolated by
	 * partial. Dead, sleeping or riding mobs return baseline and reset the state. Example: a
	 * previous yaw of 0 and yBodyRot 30 give a current of 9, so partial 0.5 returns 4.5.
	 */
	public float ultimateSampleVisualYaw(float partial, float baseline) {
		if (!this.isAlive() || this.isSleeping() || this.isPassenger()) {
			this.ultimateVisualYawTick = Long.MIN_VALUE;
			return baseline;
		}
		if (!Float.isFinite(baseline)) {
			baseline = 0.0F;
		}
		long now = this.tickCount;
		long elapsed = now - this.ultimateVisualYawTick;
		float rate = 180.0F;
		if (!Float.isFinite(rate) || rate <= 0.0F) {
			rate = 180.0F;
		}
		// On the first call, or when the tick count went back, the step starts from baseline; on a
		// new tick the last end yaw becomes the new start. Either way each step is one tick wide.
		if (this.ultimateVisualYawTick == Long.MIN_VALUE || elapsed < 0L) {
			this.ultimateVisualYawPrevious = Mth.wrapDegrees(baseline);
			elapsed = 1L;
		} else if (elapsed > 0L) {
			this.ultimateVisualYawPrevious = this.ultimateVisualYawCurrent;
			elapsed = 1L;
		}
		// Only one step is taken per tick, however many frames call this within it.
		if (this.ultimateVisualYawTick != now) {
			float desired = this.yBodyRot;
			if (!Float.isFinite(desired)) {
				desired = baseline;
			}
			float limit = (rate / 20.0F) * elapsed;
			// The difference is wrapped first so the turn goes the short way round: from 170
			// toward -170 is +20, not -340.
			this.ultimateVisualYawCurrent = Mth.wrapDegrees(this.ultimateVisualYawPrevious
					+ Mth.clamp(Mth.wrapDegrees(desired - this.ultimateVisualYawPrevious), -limit, limit));
			this.ultimateVisualYawTick = now;
		}
		if (!Float.isFinite(partial)) {
			partial = 0.0F;
		}
		return Mth.wrapDegrees(this.ultimateVisualYawPrevious
				+ Mth.wrapDegrees(this.ultimateVisualYawCurrent - this.ultimateVisualYawPrevious)
						* Mth.clamp(partial, 0.0F, 1.0F));
	}

	@Override
	public double movementAnimationMultiplier(String clip) {
		// NaN is returned for a null clip, in preview mode, and for every clip other than
		// scurrying.
		if (clip == null || this.geckoPreviewActive()) {
			return Double.NaN;
		}
		if ("animation.scorpionstriker.scurrying".equals(clip)) {
			return MovementAnimationAccess.factor(this.getX() - this.xo, this.getY() - this.yo, this.getZ() - this.zo, this.onClimbable(), 5.0, 0.0, 1.2);
		}
		return Double.NaN;
	}

	/**
	 * Synced so clients also see onClimbable as true while the mob clings to a wall.
	 */
	private static final EntityDataAccessor<Boolean> SPIDER_WALL_CONTACT = SynchedEntityData
			.defineId(ScorpionStrikerEntity.class, EntityDataSerializers.BOOLEAN);

	@Override
	public boolean onClimbable() {
		return super.onClimbable() || !this.isPassenger() && this.entityData.get(SPIDER_WALL_CONTACT);
	}

	/**
	 * Checked once when the class loads; when awcapi is loaded, the built-in wall pose and wall
	 * steering both turn off.
	 */
	private static final boolean HAS_AWC_WALL_POSE_API = ModList.get().isLoaded("awcapi");

	public boolean isSpiderWallPoseActive() {
		return !HAS_AWC_WALL_POSE_API && this.isUsingSpiderWallClimb();
	}

	private static final EntityDataAccessor<Integer> SPIDER_WALL_FACE = SynchedEntityData
			.defineId(ScorpionStrikerEntity.class, EntityDataSerializers.INT);
	private LivingEntity lastDeadAttackTarget;
	private int deadAttackTargetTicks;

	public Direction syncedSpiderWallFace() {
		int face = this.entityData.get(SPIDER_WALL_FACE);
		// Negative values mean no wall face.
		return face < 0 ? null : Direction.from3DDataValue(face);
	}

	public record SpiderWallContact(Direction direction, double gap) {
	}

	public SpiderWallContact findSpiderWallContact() {
		return findSpiderWallContact(null);
	}

	/**
	 * Probes 0.125 blocks out on each horizontal side and measures how far the box could move
	 * before hitting a block. The preferred side wins as soon as it is within reach; otherwise the
	 * nearest side is kept. A gap of exactly 0.125 means no wall, and with no side in reach the
	 * result is null.
	 */
	public SpiderWallContact findSpiderWallContact(Direction preferred) {
		AABB box = this.getBoundingBox();
		Level level = this.level();
		double reach = 0.125D;
		double nearest = reach;
		Direction wall = null;
		for (Direction direction : Direction.Plane.HORIZONTAL) {
			AABB probe = box.expandTowards(direction.getStepX() * reach, 0.0D, direction.getStepZ() * reach);
			double gap = Math.abs(Shapes.collide(direction.getAxis(), box, level.getBlockCollisions(this, probe),
					direction.getAxisDirection().getStep() * reach));
			if (direction == preferred && gap < reach) {
				return new SpiderWallContact(direction, gap);
			}
			if (gap < nearest) {
				nearest = gap;
				wall = direction;
			}
		}
		return wall == null ? null : new SpiderWallContact(wall, nearest);
	}

	public boolean isUsingSpiderWallClimb() {
		return this.isAlive() && !this.isPassenger() && this.entityData.get(SPIDER_WALL_CONTACT);
	}

	private boolean steerAlongSpiderWall(Vec3 input) {
		// Falls back to normal travel when awcapi is loaded, without effective AI, on the ground,
		// carrying a rider, in water or lava, gliding, or not climbing.
		if (HAS_AWC_WALL_POSE_API || !this.isEffectiveAi() || this.onGround() || this.isVehicle()
				|| this.isInWater() || this.isInLava() || this.isFallFlying() || !this.isUsingSpiderWallClimb()) {
			return false;
		}
		// Drive is the horizontal input length capped at 1, speed is capped at 0.2 blocks per
		// tick, and speeds below 0.001 fall back to normal travel.
		double drive = Math.min(1.0D, Math.hypot(input.x, input.z));
		double speed = Math.min(0.2D, this.getSpeed() * drive);
		if (speed < 0.001D) {
			return false;
		}
		SpiderWallContact contact = this.findSpiderWallContact();
		if (contact == null) {
			return false;
		}
		Direction wall = contact.direction();
		Vec3 look = this.getViewVector(1.0F);
		// Zeroes the look component along the wall's normal axis so motion runs along the wall.
		// Example: a wall to the east and look (0.6, 0, 0.8) leave tangent (0, 0, 0.8), scaled at
		// speed 0.2 to a move of 0.2 along z.
		double tangentX = wall.getStepX() == 0 ? look.x : 0.0D;
		double tangentZ = wall.getStepZ() == 0 ? look.z : 0.0D;
		double tangentY = look.y;
		LivingEntity target = this.getTarget();
		// A live target above bends the path upward: with the same look the tangent becomes (0,
		// 0.25, 0.52), length about 0.577, giving about 0.18 along z and 0.087 up.
		if (target != null && target.isAlive() && target.getY() > this.getY()) {
			tangentX *= 0.65D;
			tangentZ *= 0.65D;
			tangentY += 0.25D;
		}
		double tangentLength = Math.sqrt(tangentX * tangentX + tangentY * tangentY + tangentZ * tangentZ);
		// The floor of 0.1 keeps a near-zero tangent from producing a huge factor.
		double factor = speed / Math.max(0.1D, tangentLength);
		// Moving the gap plus 0.01 into the wall keeps the box touching it, so the contact check
		// still finds the wall next tick.
		double contactPush = contact.gap() + 0.01D;
		this.resetFallDistance();
		this.move(MoverType.SELF, new Vec3(tangentX * factor + wall.getStepX() * contactPush, tangentY * factor,
				tangentZ * factor + wall.getStepZ() * contactPush));
		// Clearing velocity stops gravity and old momentum from building up while clinging.
		this.setDeltaMovement(Vec3.ZERO);
		// super.travel is skipped on this path, so the walk animation is updated here.
		this.calculateEntityAnimation(true);
		return true;
	}

	@Override
	public void travel(Vec3 input) {
		if (!this.steerAlongSpiderWall(input))
			super.travel(input);
	}

	/**
	 * Creative or spectator players are dropped at once. A dead target is kept for three
	 * consecutive calls and then cleared; a new target, a living one or none resets the count.
	 * Example: a dying target gives counts 1, 2 and 3 and is cleared on the third call.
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
			if (this.deadAttackTargetTicks < 3) {
				++this.deadAttackTargetTicks;
			}
			if (this.deadAttackTargetTicks >= 3) {
				this.setTarget(null);
			}
			return;
		}
		this.lastDeadAttackTarget = null;
		this.deadAttackTargetTicks = 0;
	}

}
