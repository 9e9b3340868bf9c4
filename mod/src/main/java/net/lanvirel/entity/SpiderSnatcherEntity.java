/*
 * A hostile, wall-climbing monster driven by GeckoLib animations, with its own damage filtering,
 * per-category immunity timers and a per-hit damage cap. On the server, each baseTick first drops
 * invalid targets. It then recomputes a synced wall-contact flag and wall face, which onClimbable,
 * travel and the animation predicates read on both sides. Incoming damage passes through
 * hurtServer's type filter, then ultimateDamageHit, which swaps one of two immunity windows into
 * the vanilla invulnerableTime/lastHurt fields around the vanilla hurt call. Animation is split
 * between a movement controller and a procedure controller, gated by whether animationprocedure is
 * "empty"; an active preview replaces both with a single preview controller.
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

import net.lanvirel.LanvirelMod;
import net.lanvirel.client.animation.TransitionAnimationController;
import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.procedures.LanviRelSpawnConfigProcedure;
import net.lanvirel.procedures.GlobalDamageImmunityProcedure;
import net.lanvirel.procedures.SpiderBroodOnEntityTickUpdateProcedure;
import net.lanvirel.procedures.SpiderWidowEntityDiesProcedure;
import net.lanvirel.procedures.SpiderWidowEntityIsHurtProcedure;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.ClimbOnTopOfPowderSnowGoal;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.MoveBackToVillageGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.navigation.WallClimberNavigation;
import net.minecraft.world.entity.ambient.Bat;
import net.minecraft.world.entity.animal.bee.Bee;
import net.minecraft.world.entity.animal.parrot.Parrot;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Silverfish;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.projectile.throwableitemprojectile.AbstractThrownPotion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.WebBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

public class SpiderSnatcherEntity extends Monster
		implements GeckoPreviewEntity, GeoEntity, DamageCapAccess, IdleAnimationAccess {
	/**
	 * When true, the preview controller plays the preview animation once and holds its last frame;
	 * when false, it loops it.
	 */
	private boolean geckoPreviewOneShot;

	@Override
	public String geckoIdleAnimationName() {
		return "animation.spiderwidow.idle";
	}

	@Override
	public void geckoSetPreviewOneShot(boolean once) {
		geckoPreviewOneShot = once;
	}

	/**
	 * Null means preview is off. An empty string means preview is active but static, so no
	 * controller is added. Any other value is the animation name the preview controller plays.
	 */
	private String geckoPreviewAnimation = null;

	private float geckoPreviewScale = 1f;

	@Override
	public void geckoSetPreviewScale(float scale) {
		geckoPreviewScale = scale;
	}

	public float geckoPreviewScale() {
		return geckoPreviewScale;
	}

	@Override
	public void geckoPreviewConfigure(String animation) {
		// A null argument is stored as "", so configuring with null still turns preview on, but in
		// static mode.
		geckoPreviewAnimation = animation == null ? "" : animation;
	}

	@Override
	public boolean geckoPreviewActive() {
		return geckoPreviewAnimation != null;
	}

	@Override
	public boolean geckoPreviewStatic() {
		return "".equals(geckoPreviewAnimation);
	}

	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.defineId(SpiderSnatcherEntity.class,
			EntityDataSerializers.BOOLEAN);
	/**
	 * Synced copy of the procedure animation name, written together with animationprocedure by
	 * setAnimation and persisted under "AnimationProcedure"; loading restores only this synced
	 * value, not the local field.
	 */
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.defineId(SpiderSnatcherEntity.class,
			EntityDataSerializers.STRING);
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.defineId(SpiderSnatcherEntity.class,
			EntityDataSerializers.STRING);
	/**
	 * Synced counter that defaults to 0 and is persisted under "Datasnatcher_limit"; within this
	 * class it is only defined, saved and loaded.
	 */
	public static final EntityDataAccessor<Integer> DATA_snatcher_limit = SynchedEntityData
			.defineId(SpiderSnatcherEntity.class, EntityDataSerializers.INT);
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	private boolean swinging;
	private boolean lastloop;
	private long lastSwing;
	/**
	 * "empty" means no procedure animation is requested. The movement controller animates only
	 * while the value is "empty", and the procedure controller only while it is not.
	 */
	public String animationprocedure = "empty";
	/**
	 * Name of the controller that made the current setControllerAnimation request; only that name
	 * may clear it with "empty". setAnimation resets it to "".
	 */
	private String procedureControllerRequester = "";
	/**
	 * Tick of the last measured movement while climbing; Long.MIN_VALUE means there is no such
	 * tick.
	 */
	private long ultimateLastClimbMotionTick = Long.MIN_VALUE;

	/**
	 * Movement is judged from the position delta since the previous tick, not from the reported
	 * flag. While climbing, vertical motion counts too, and the mob stays "moving" for a short
	 * grace period after the last real climb motion, so brief stalls on a wall keep the scurrying
	 * loop.
	 */
	private boolean ultimateAnimationMoving(boolean reported) {
		if (onClimbable()) {
			if (ultimateActualMotion(reported, this.getX() - this.xo, this.getY() - this.yo, this.getZ() - this.zo,
					true)) {
				ultimateLastClimbMotionTick = tickCount;
				return true;
			}
			// Grace window of four ticks: if the last climb motion was at tick 100, ticks 100
			// through 103 still count as moving. The upper bound rejects a stored tick that lies
			// ahead of tickCount.
			if (ultimateLastClimbMotionTick <= tickCount && ultimateLastClimbMotionTick >= tickCount - 3L)
				return true;
		} else {
			// Leaving the climbable state clears the grace tick, so a stale window cannot apply on
			// the next climb.
			ultimateLastClimbMotionTick = Long.MIN_VALUE;
		}
		return ultimateActualMotion(reported, this.getX() - this.xo, this.getY() - this.yo, this.getZ() - this.zo,
				onClimbable());
	}

	/**
	 * The squared distance (horizontal, plus vertical while climbing) must exceed 1e-6, which is
	 * just over 0.001 blocks per tick. For example, dx=0.0008, dz=0 gives 6.4e-7, which counts as
	 * still. Non-finite deltas count as not moving.
	 */
	private static boolean ultimateActualMotion(boolean reported, double dx, double dy, double dz,
			boolean climbing) {
		return Double.isFinite(dx) && Double.isFinite(dy) && Double.isFinite(dz)
				&& dx * dx + dz * dz + (climbing ? dy * dy : 0.0) > 1.0E-6;
	}

	public SpiderSnatcherEntity(EntityType<SpiderSnatcherEntity> type, Level world) {
		super(type, world);
		xpReward = 50;
		setNoAi(false);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		// The wall accessors are declared further down but are static, so they are already
		// initialised here; face -1 means no wall.
		builder.define(SPIDER_WALL_CONTACT, false);
		builder.define(SPIDER_WALL_FACE, -1);
		builder.define(SHOOT, false);
		builder.define(ANIMATION, "undefined");
		builder.define(TEXTURE, "spiderwidow");
		builder.define(DATA_snatcher_limit, 0);
	}

	public void setTexture(String texture) {
		this.entityData.set(TEXTURE, texture);
	}

	public String getTexture() {
		return this.entityData.get(TEXTURE);
	}

	/**
	 * Uses the navigation type vanilla spiders use, which pairs with the onClimbable override so
	 * movement toward a target can go up walls.
	 */
	protected PathNavigation createNavigation(Level world) {
		return new WallClimberNavigation(this, world);
	}

	@Override
	protected void registerGoals() {
		super.registerGoals();
		// Target priorities are ordered so that players come first, retaliation against attackers
		// (alerting nearby allies) second, and the remaining prey types after them in the listed
		// order.
		this.targetSelector.addGoal(1, new NearestAttackableTargetGoal<>(this, Player.class, true, true));
		this.targetSelector.addGoal(2, (new HurtByTargetGoal(this)).setAlertOthers());
		this.targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(this, Villager.class, true, true));
		this.targetSelector
				.addGoal(4, new NearestAttackableTargetGoal<>(this, ButterflyBewitcherEntity.class, true, true));
		this.targetSelector
				.addGoal(5, new NearestAttackableTargetGoal<>(this, ButterflyBewitcherGiantEntity.class, true, true));
		this.targetSelector.addGoal(6, new NearestAttackableTargetGoal<>(this, FlyFestererEntity.class, true, true));
		this.targetSelector
				.addGoal(7, new NearestAttackableTargetGoal<>(this, MosquitoMorbidityEntity.class, true, true));
		this.targetSelector.addGoal(8, new NearestAttackableTargetGoal<>(this, LongLegsFlyEntity.class, true, true));
		this.targetSelector.addGoal(9, new NearestAttackableTargetGoal<>(this, Silverfish.class, true, true));
		this.targetSelector
				.addGoal(10, new NearestAttackableTargetGoal<>(this, MothMoontrackerEntity.class, true, true));
		this.targetSelector
				.addGoal(11, new NearestAttackableTargetGoal<>(this, SilverfishSpectreEntity.class, true, true));
		this.targetSelector.addGoal(12, new NearestAttackableTargetGoal<>(this, Parrot.class, true, true));
		this.targetSelector.addGoal(13, new NearestAttackableTargetGoal<>(this, Bat.class, true, true));
		this.targetSelector.addGoal(14, new NearestAttackableTargetGoal<>(this, Bee.class, true, true));
		// Attacks only within sqrt(5.76) = 2.4 blocks of the target and with line of sight.
		this.goalSelector.addGoal(15, new MeleeAttackGoal(this, 1.2, false) {
			@Override
			protected boolean canPerformAttack(LivingEntity entity) {
				return this.isTimeToAttack() && this.mob.distanceToSqr(entity) < 5.76
						&& this.mob.getSensing().hasLineOfSight(entity);
			}
		});
		// The reach here is the mob's width squared plus the target's unsquared width. For
		// example, a width of 1.96 against a 0.6-wide target gives 3.84 + 0.6 = 4.44, so about 2.1
		// blocks.
		this.goalSelector.addGoal(16, new MeleeAttackGoal(this, 1.2, false) {
			@Override
			protected boolean canPerformAttack(LivingEntity entity) {
				return this.isTimeToAttack() && this.mob.distanceToSqr(entity) < (mob.getBbWidth() * mob.getBbWidth()
						+ entity.getBbWidth()) && this.mob.getSensing().hasLineOfSight(entity);
			}
		});
		this.goalSelector.addGoal(17, new ClimbOnTopOfPowderSnowGoal(this, this.level()));
		this.goalSelector.addGoal(18, new MoveBackToVillageGoal(this, 0.6, false));
		this.goalSelector.addGoal(19, new RandomStrollGoal(this, 1));
		this.goalSelector.addGoal(20, new RandomLookAroundGoal(this));
		this.goalSelector.addGoal(21, new FloatGoal(this));
	}

	@Override
	public SoundEvent getAmbientSound() {
		return BuiltInRegistries.SOUND_EVENT
				.getValue(Identifier.parse("lanvirel:creepy_arthropod_large"));
	}

	@Override
	public SoundEvent getHurtSound(DamageSource ds) {
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("entity.generic.hurt"));
	}

	@Override
	public SoundEvent getDeathSound() {
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("entity.spider.death"));
	}

	/**
	 * The hurt procedure runs for every incoming hit, including the ones rejected below. Arrows,
	 * thrown potions, effect clouds, poison, fall, cactus, wither and wither-skull damage are
	 * refused with false. Everything else goes through the immunity-window logic.
	 */
	@Override
	public boolean hurtServer(ServerLevel level, DamageSource damagesource, float amount) {
		double x = this.getX();
		double y = this.getY();
		double z = this.getZ();
		Level world = this.level();
		Entity entity = this;
		SpiderWidowEntityIsHurtProcedure.execute(world, x, y, z, entity);
		if (damagesource.getDirectEntity() instanceof AbstractArrow) {
			return false;
		}
		if ((damagesource.getDirectEntity() instanceof AbstractThrownPotion)
				|| (damagesource.getDirectEntity() instanceof AreaEffectCloud)
				|| damagesource.typeHolder().is(NeoForgeMod.POISON_DAMAGE)) {
			return false;
		} else if (damagesource.is(DamageTypes.FALL)) {
			return false;
		} else if (damagesource.is((DamageTypes.CACTUS))) {
			return false;
		} else if (damagesource.is((DamageTypes.WITHER))) {
			return false;
		} else if (damagesource.is((DamageTypes.WITHER_SKULL))) {
			return false;
		}
		return ultimateDamageHit(level, damagesource, amount);
	}

	@Override
	public void die(DamageSource source) {
		// The death procedure runs after the vanilla death handling, at the mob's current
		// position.
		super.die(source);
		SpiderWidowEntityDiesProcedure.execute(this.level(), this.getX(), this.getY(), this.getZ());
	}

	@Override
	public void addAdditionalSaveData(ValueOutput valueOutput) {
		super.addAdditionalSaveData(valueOutput);
		valueOutput.putString("Texture", this.getTexture());
		valueOutput.putInt("Datasnatcher_limit", this.entityData.get(DATA_snatcher_limit));
		valueOutput.putString("AnimationProcedure", this.entityData.get(ANIMATION));
	}

	@Override
	public void readAdditionalSaveData(ValueInput valueInput) {
		super.readAdditionalSaveData(valueInput);
		// Fallbacks match the defaults in defineSynchedData, so missing keys restore the initial
		// state.
		this.setTexture(valueInput.getStringOr("Texture", "spiderwidow"));
		this.entityData.set(ANIMATION, valueInput.getStringOr("AnimationProcedure", "undefined"));
		this.entityData.set(DATA_snatcher_limit, valueInput.getIntOr("Datasnatcher_limit", 0));
	}

	@Override
	public void baseTick() {
		// Invalid targets are cleared before the rest of the tick, so the climb check below sees
		// the cleaned-up target.
		if (!this.level().isClientSide()) this.clearInvalidAttackTarget();
		super.baseTick();
		if (!this.level().isClientSide()) {
			LivingEntity attackTarget = this.getTarget();
			// A live target more than one block below the mob turns wall contact off, so the mob
			// stops clinging to the wall.
			boolean targetWithinClimbHeight = attackTarget == null || !attackTarget.isAlive()
					|| attackTarget.getY() >= this.getY() - 1.0;
			// Contact starts on a horizontal collision this tick. It persists while the mob is
			// airborne and a wall is still within probe reach, and it is always off while riding.
			this.entityData.set(SPIDER_WALL_CONTACT,
					(this.horizontalCollision
							|| this.entityData.get(SPIDER_WALL_CONTACT)
									&& !this.onGround()
									&& this.findSpiderWallContact() != null)
							&& !this.isPassenger()
							&& targetWithinClimbHeight);
			// The probe prefers the previously synced face, so at a corner with two walls in reach
			// the face does not flip between them.
			SpiderWallContact face = this.entityData.get(SPIDER_WALL_CONTACT)
					? this.findSpiderWallContact(this.syncedSpiderWallFace())
					: null;
			// The enum ordinal matches the 3D data value that syncedSpiderWallFace decodes; -1
			// encodes no wall.
			this.entityData.set(SPIDER_WALL_FACE, face == null ? -1 : face.direction().ordinal());
		}
		// The brood tick procedure runs on both client and server every tick, after the
		// server-side wall update.
		SpiderBroodOnEntityTickUpdateProcedure.execute(this.level(), this.getX(), this.getY(), this.getZ(), this);
		this.refreshDimensions();
	}

	@Override
	public EntityDimensions getDefaultDimensions(Pose pose) {
		// Every pose's hitbox is the base size scaled by 1.4.
		return super.getDefaultDimensions(pose).scale((float) 1.4);
	}

	public static void init(RegisterSpawnPlacementsEvent event) {
		// Ground spawns are checked against the heightmap that ignores leaves, and REPLACE swaps
		// any existing placement predicate for the spawn-config procedure check.
		event.register(LanvirelModEntities.SPIDER_SNATCHER.get(), SpawnPlacementTypes.ON_GROUND,
				Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (entityType, world, reason, pos, random) -> {
					int x = pos.getX();
					int y = pos.getY();
					int z = pos.getZ();
					return LanviRelSpawnConfigProcedure.execute(world, x, y, z);
				}, RegisterSpawnPlacementsEvent.Operation.REPLACE);
	}

	public static AttributeSupplier.Builder createAttributes() {
		AttributeSupplier.Builder builder = Mob.createMobAttributes();
		builder = builder.add(Attributes.MOVEMENT_SPEED, 0.29);
		builder = builder.add(Attributes.MAX_HEALTH, 200);
		builder = builder.add(Attributes.ARMOR, 3);
		builder = builder.add(Attributes.ATTACK_DAMAGE, 14);
		builder = builder.add(Attributes.FOLLOW_RANGE, 80);
		builder = builder.add(Attributes.TEMPT_RANGE, 10);
		builder = builder.add(Attributes.STEP_HEIGHT, 0.6);
		// Knockback resistance is clamped to the attribute's 0–1 range, so 100 resolves to full
		// resistance.
		builder = builder.add(Attributes.KNOCKBACK_RESISTANCE, 100.0);
		return builder;
	}

	/**
	 * The checks are ordered: visible movement (when not sprinting) wins over death, swimming and
	 * sprinting, and idle is the fallback. The controller returns STOP while a procedure animation
	 * is active, leaving the bones to the procedure controller.
	 */
	private PlayState movementPredicate(AnimationTest<SpiderSnatcherEntity> event) {
		if (animationprocedure.equals("empty")) {
			if (this.ultimateAnimationMoving(event.isMoving()) && !this.isSprinting()) {
				return event.setAndContinue(RawAnimation.begin().thenLoop("animation.spiderwidow.scurrying"));
			}
			if (this.isDeadOrDying()) {
				return event.setAndContinue(RawAnimation.begin().thenPlay("animation.spiderwidow.death"));
			}
			if (this.isInWater()) {
				return event.setAndContinue(RawAnimation.begin().thenLoop("animation.spiderwidow.scurrying"));
			}
			if (this.isSprinting()) {
				return event.setAndContinue(RawAnimation.begin().thenLoop("animation.spiderwidow.aggressive"));
			}
			return event.setAndContinue(RawAnimation.begin().thenLoop("animation.spiderwidow.idle"));
		}
		return PlayState.STOP;
	}

	/**
	 * Name of the procedure animation last started, used to detect a new request.
	 */
	String prevAnim = "empty";

	private PlayState procedurePredicate(AnimationTest<SpiderSnatcherEntity> event) {
		if ((animationprocedure).equals("empty")) {
			prevAnim = "empty";
			return PlayState.STOP;
		}
		// A new name starts a transition. When the same name's play-once animation has finished,
		// the state resets to "empty" and hands control back to the movement controller. Looping
		// and hold-on-last-frame animations are not cleared here.
		if (!animationprocedure.equals(prevAnim)) {
			TransitionAnimationController.play(event.controller(),
					(RawAnimation.begin().thenPlay(animationprocedure)));
			prevAnim = animationprocedure;
		} else if (hasPlayOnceAnimationFinished(event.controller())) {
			animationprocedure = "empty";
			prevAnim = "empty";
			return PlayState.STOP;
		}
		return PlayState.CONTINUE;
	}

	/**
	 * Playback counts as finished if the controller says so, or if the current point has finished
	 * and no bones are still animating.
	 */
	private static boolean hasAnimationPlaybackFinished(AnimationController<?> controller) {
		if (controller.hasAnimationFinished()) return true;
		AnimationPoint point = controller.getCurrentAnimationPoint();
		return point != null && point.hasFinished() && !controller.isAnimatingBones();
	}

	private static boolean hasPlayOnceAnimationFinished(AnimationController<?> controller) {
		if (!hasAnimationPlaybackFinished(controller)) return false;
		AnimationPoint point = controller.getCurrentAnimationPoint();
		if (point == null) return true;
		// DEFAULT defers to the loop type stored on the animation itself.
		LoopType loopType = point.loopType() == LoopType.DEFAULT ? point.animation().loopType() : point.loopType();
		return loopType != LoopType.HOLD_ON_LAST_FRAME && loopType != LoopType.LOOP;
	}

	@Override
	protected void tickDeath() {
		// The mob is removed after 30 ticks of dying, which gives the death animation time to
		// play.
		++this.deathTime;
		if (this.deathTime == 30) {
			this.remove(Entity.RemovalReason.KILLED);
		}
	}

	public String getSyncedAnimation() {
		return this.entityData.get(ANIMATION);
	}

	/**
	 * Writes both the synced value and the local field, and clears the requester, so after a
	 * direct set any controller may clear it.
	 */
	public void setAnimation(String animation) {
		this.entityData.set(ANIMATION, animation);
		this.animationprocedure = animation;
		this.procedureControllerRequester = "";
	}

	public void applySyncedControllerAnimations() {
	}

	/**
	 * With a named controller, an "empty" request is ignored unless that controller made the
	 * current request: if A sets "x", an "empty" from B is dropped, while one from A clears it.
	 * The requester is assigned after setAnimation because setAnimation resets it. A null or blank
	 * name sets the animation unconditionally.
	 */
	public void setControllerAnimation(String controller, String animation) {
		if (controller != null && !controller.isBlank()) {
			switch (controller) {
				default -> {
					if ("empty".equals(animation) && !controller.equals(this.procedureControllerRequester))
						return;
					this.setAnimation(animation);
					this.procedureControllerRequester = controller;
					return;
				}
			}
		}
		this.setAnimation(animation);
	}

	/**
	 * Every controller name, including null or blank, reads the same shared field.
	 */
	public String getControllerAnimation(String controller) {
		if (controller != null && !controller.isBlank()) {
			switch (controller) {
				default -> {
					return this.animationprocedure;
				}
			}
		}
		return this.animationprocedure;
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		// In preview mode only the preview controller is added, or none when static, and the
		// gameplay controllers are skipped.
		if (this.geckoPreviewActive()) {
			if (!this.geckoPreviewStatic())
				data.add(new TransitionAnimationController<>("preview", 0,
						event -> event.setAndContinue(this.geckoPreviewOneShot
								? RawAnimation.begin().thenPlayAndHold(this.geckoPreviewAnimation)
								: RawAnimation.begin().thenLoop(this.geckoPreviewAnimation))));
			return;
		}
		// Both gameplay controllers use a 6-tick transition and the same particle keyframe
		// handler.
		data.add(new TransitionAnimationController<>("movement", 6, this::movementPredicate)
				.setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new TransitionAnimationController<>("procedure", 6, this::procedurePredicate)
				.setParticleKeyframeHandler(this::spawnKeyframeParticle));
	}

	/**
	 * Shared by all instances and safe for concurrent adds; each distinct unknown effect string is
	 * warned about once per run.
	 */
	private static final Set<String> UNKNOWN_PARTICLE_EFFECTS = ConcurrentHashMap.newKeySet();

	/**
	 * Spawns the particle named by an animation keyframe at the entity's center;
	 * unknown effect ids are logged once.
	 */
	private void spawnKeyframeParticle(
			KeyFrameEvent<SpiderSnatcherEntity, ParticleKeyframeData> event) {
		String effect = event.keyframeData().getEffect();
		Identifier id = Identifier.tryParse(effect);
		// Only types that need no extra options are spawned; a registered type that needs options
		// also falls through to the warning.
		if (id != null
				&& BuiltInRegistries.PARTICLE_TYPE.getValue(id) instanceof SimpleParticleType particle) {
			this.level().addParticle(particle, this.getX(), this.getY() + this.getBbHeight() * 0.5,
					this.getZ(), 0, 0, 0);
		} else if (UNKNOWN_PARTICLE_EFFECTS.add(effect)) {
			LanvirelMod.LOGGER.warn(
					"Particle keyframe effect \"{}\" in SpiderSnatcher animations is not a registered particle id, so nothing is spawned",
					effect);
		}
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}

	@Override
	public void makeStuckInBlock(BlockState state, Vec3 multiplier) {
		// Cobwebs do not slow this mob; any other slowing block still applies.
		if (state.getBlock() instanceof WebBlock)
			return;
		super.makeStuckInBlock(state, multiplier);
	}

	/**
	 * The procedure's duration is rounded and clamped to 0–12000 ticks, and a non-finite result
	 * becomes 10. For example, 27.6 gives 28 and -5 gives 0.
	 */
	private int ultimateDamageTicks(double damageamount, DamageSource source) {
		Entity sourceentity = source == null ? null : source.getEntity();
		Entity entity = this;
		double duration = GlobalDamageImmunityProcedure.execute(entity, sourceentity, damageamount);
		return Double.isFinite(duration) ? (int) Math.max(0L, Math.min(12000L, Math.round(duration))) : 10;
	}

	/**
	 * Per-category immunity state: the game time at which the window ends and the lastHurt value
	 * recorded from that category.
	 */
	private static final class DamageImmunityWindow {
		long expiresAt;
		float lastHit;
	}

	/**
	 * Hits with a causing entity and hits without one keep separate cooldowns, so one category's
	 * window does not block the other.
	 */
	private final DamageImmunityWindow sourcedDamageWindow = new DamageImmunityWindow();
	private final DamageImmunityWindow unsourcedDamageWindow = new DamageImmunityWindow();
	/**
	 * The window currently loaded into invulnerableTime and lastHurt during a hurt call; it is
	 * restored to its earlier value when the call ends.
	 */
	private DamageImmunityWindow currentDamageWindow;

	/**
	 * Vanilla treats invulnerableTime above 10 as cooldown, so a window is loaded as remaining +
	 * 10. For example, expiresAt = now + 15 gives 25 (cooldown), and an expired window gives 0.
	 * Switching windows also restores that window's lastHurt.
	 */
	private boolean ultimateDamageHit(ServerLevel level, DamageSource source, float amount) {
		DamageImmunityWindow window = source.getEntity() == null ? unsourcedDamageWindow
				: sourcedDamageWindow;
		DamageImmunityWindow previousWindow = currentDamageWindow;
		int previousTimer = invulnerableTime;
		float previousHit = lastHurt;
		long now = this.level().getGameTime();
		if (window != previousWindow) {
			long remaining = Math.min(12_000L, window.expiresAt - now);
			invulnerableTime = remaining > 0L ? (int) remaining + 10 : 0;
			lastHurt = window.lastHit;
		}
		currentDamageWindow = window;
		try {
			int before = invulnerableTime;
			float healthBefore = this.getHealth();
			// Only a hit that lands outside cooldown, or one that bypasses cooldown, starts a new
			// window. Hits during cooldown that exceed lastHurt do not extend it.
			boolean fresh = before <= 10 || source.is(DamageTypeTags.BYPASSES_COOLDOWN);
			boolean accepted = super.hurtServer(level, source, amount);
			// The vanilla call sets its own cooldown on a fresh hit, which is replaced here. For
			// example, 30 damage for which the procedure returns 15 gives invulnerableTime 25 and
			// expiresAt now + 15, while a duration of 0 allows the next hit at once.
			if (fresh && invulnerableTime > 10 && (accepted || invulnerableTime != before)) {
				// Damage is measured as the actual health drop, after armor, the cap and
				// absorption have taken their share.
				double damageamount = Math.max(0.0D, (double) healthBefore - this.getHealth());
				int duration = ultimateDamageTicks(damageamount, source);
				invulnerableTime = duration == 0 ? 0 : duration + 10;
				window.expiresAt = now + duration;
			}
			// Records lastHurt in this window so a later switch back restores it.
			window.lastHit = lastHurt;
			return accepted;
		} finally {
			// If this call was nested inside a hit of the other category, the outer window's timer
			// and lastHurt are put back. With no outer window, this window's values are left in
			// place.
			currentDamageWindow = previousWindow;
			if (previousWindow != null && previousWindow != window) {
				invulnerableTime = previousTimer;
				lastHurt = previousHit;
			}
		}
	}

	public float ultimateApplyDamageCap(float reduced) {
		// Used when no damage source is known, so the generic-kill exemption cannot apply.
		return ultimateApplyDamageCap(reduced, null);
	}

	@Override
	public float ultimateApplyDamageCap(float reduced, DamageSource source) {
		// Huge amounts and generic-kill damage pass through uncapped, as do non-positive and
		// non-finite amounts.
		if (reduced >= 1.0E9F
				|| source != null && source.is(DamageTypes.GENERIC_KILL))
			return reduced;
		Entity sourceentity = source == null ? null : source.getEntity();
		if (reduced <= 0.0F || !Float.isFinite(reduced))
			return reduced;
		double absorption = Math.max(0.0F, this.getAbsorptionAmount());
		double damageamount = Math.max(0.0D, reduced - absorption);
		// When absorption covers the whole hit, no cap is needed.
		if (damageamount <= 0.0D) {
			return reduced;
		}
		Entity entity = this;
		double cap = 70.0;
		if (!Double.isFinite(cap))
			return reduced;
		// Only the part beyond absorption is capped at 70. For example, 100 damage with 10
		// absorption gives min(100, 80) = 80, so 10 is absorbed and 70 reaches health; a 50-damage
		// hit stays at 50.
		return (float) Math.min(reduced, Math.max(0D, cap) + absorption);
	}

	/**
	 * Synced so the client sees the same climbing state; it is written only by the server in
	 * baseTick.
	 */
	private static final EntityDataAccessor<Boolean> SPIDER_WALL_CONTACT = SynchedEntityData
			.defineId(SpiderSnatcherEntity.class, EntityDataSerializers.BOOLEAN);

	@Override
	public boolean onClimbable() {
		return super.onClimbable() || !this.isPassenger() && this.entityData.get(SPIDER_WALL_CONTACT);
	}

	/**
	 * Checked once at class load. When this mod id is loaded, the local wall pose and the wall
	 * steering in travel are both turned off.
	 */
	private static final boolean HAS_AWC_WALL_POSE_API = ModList.get().isLoaded("awcapi");

	public boolean isSpiderWallPoseActive() {
		return !HAS_AWC_WALL_POSE_API && this.isUsingSpiderWallClimb();
	}

	private static final EntityDataAccessor<Integer> SPIDER_WALL_FACE = SynchedEntityData
			.defineId(SpiderSnatcherEntity.class, EntityDataSerializers.INT);
	/**
	 * A dying target is kept for up to three ticks before it is dropped; this pair tracks which
	 * target is dying and for how long.
	 */
	private LivingEntity lastDeadAttackTarget;

	private int deadAttackTargetTicks;

	public Direction syncedSpiderWallFace() {
		int face = this.entityData.get(SPIDER_WALL_FACE);
		// A stored -1 decodes to null.
		return face < 0 ? null : Direction.from3DDataValue(face);
	}

	/**
	 * The wall side found and the distance the box could still move toward it before touching.
	 */
	public record SpiderWallContact(Direction direction, double gap) {}

	public SpiderWallContact findSpiderWallContact() {
		return findSpiderWallContact(null);
	}

	/**
	 * Each horizontal side is probed 0.125 blocks out, and Shapes.collide returns how far the box
	 * can move before hitting. The preferred side wins whenever it is within reach; otherwise the
	 * nearest side wins, with ties kept by iteration order. For example, north at 0.05 and east at
	 * 0.02 with north preferred gives north, and with no preference gives east.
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
			if (direction == preferred && gap < reach)
				return new SpiderWallContact(direction, gap);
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

	/**
	 * Returns false to fall back to vanilla travel when on the ground, in fluids, gliding,
	 * carrying a rider, without effective AI, or not in wall contact.
	 */
	private boolean steerAlongSpiderWall(Vec3 input) {
		if (HAS_AWC_WALL_POSE_API || !this.isEffectiveAi() || this.onGround() || this.isVehicle() || this.isInWater()
				|| this.isInLava() || this.isFallFlying() || !this.isUsingSpiderWallClimb())
			return false;
		// Input magnitude is capped at 1 and the step at 0.2 blocks; a step below 0.001 falls back
		// to vanilla travel.
		double drive = Math.min(1.0D, Math.hypot(input.x, input.z));
		double speed = Math.min(0.2D, this.getSpeed() * drive);
		if (speed < 0.001D)
			return false;
		SpiderWallContact contact = this.findSpiderWallContact();
		if (contact == null)
			return false;
		Direction wall = contact.direction();
		Vec3 look = this.getViewVector(1.0F);
		// Zeroing the axis that faces the wall keeps only the look component along it. For
		// example, with an east wall only look.z and look.y remain.
		double tangentX = wall.getStepX() == 0 ? look.x : 0.0D;
		double tangentZ = wall.getStepZ() == 0 ? look.z : 0.0D;
		double tangentY = look.y;
		// Bias the climb upward when the target is above.
		LivingEntity target = this.getTarget();
		if (target != null && target.isAlive() && target.getY() > this.getY()) {
			tangentX *= 0.65D;
			tangentZ *= 0.65D;
			tangentY += 0.25D;
		}
		double tangentLength = Math.sqrt(tangentX * tangentX + tangentY * tangentY + tangentZ * tangentZ);
		// Normalises the tangent to the step size. The 0.1 floor keeps a nearly wall-facing look
		// from scaling tiny components up: a length of 0.05 moves only half the step.
		double factor = speed / Math.max(0.1D, tangentLength);
		// Pushing the gap plus 0.01 into the wall keeps the box touching it, because collision
		// stops the push at the wall face.
		double contactPush = contact.gap() + 0.01D;
		this.resetFallDistance();
		this.move(MoverType.SELF, new Vec3(tangentX * factor + wall.getStepX() * contactPush,
				tangentY * factor, tangentZ * factor + wall.getStepZ() * contactPush));
		// Fall distance is reset so climbing builds none. Velocity is zeroed so gravity and
		// momentum do not accumulate while vanilla travel is skipped, and the walk animation is
		// updated here for the same reason.
		this.setDeltaMovement(Vec3.ZERO);
		this.calculateEntityAnimation(true);
		return true;
	}

	@Override
	public void travel(Vec3 input) {
		if (!this.steerAlongSpiderWall(input))
			super.travel(input);
	}

	/**
	 * Creative and spectator players are dropped immediately. A dying target is dropped after
	 * three consecutive ticks, and the counter restarts whenever the dying target changes and
	 * resets once the target is alive or absent.
	 */
	private void clearInvalidAttackTarget() {
		LivingEntity target = this.getTarget();
		if (target instanceof Player player
				&& (player.isCreative() || player.isSpectator())) {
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
