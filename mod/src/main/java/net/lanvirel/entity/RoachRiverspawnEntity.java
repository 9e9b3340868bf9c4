/*
 * Monster animated with GeckoLib that carries one extra attack hitbox part and a built-in
 * wall-climbing mode. Each server baseTick first stores whether climbing is allowed and clears
 * invalid targets, then runs the inherited tick and recomputes the synced wall-contact flag and
 * wall face. onClimbable, travel and the animation predicates all read those synced values. The
 * hitbox part takes the id right after the parent's, follows the parent in setPos and tick, and
 * forwards hits through ultimateHurtBonus back into hurtServer. Procedure clips are requested by
 * name and played once, after which the movement controller takes over again.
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
import net.lanvirel.client.animation.MovementSpeedController;
import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.procedures.BloodWormOnInitialEntitySpawnProcedure;
import net.lanvirel.procedures.DisableClimbingProcedure;
import net.lanvirel.procedures.LanviRelSpawnConfigProcedure;
import net.lanvirel.procedures.WaterRoachOnEntityTickProcedure;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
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
import net.minecraft.world.entity.ai.goal.AvoidEntityGoal;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.FollowMobGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.MoveBackToVillageGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.navigation.WallClimberNavigation;
import net.minecraft.world.entity.monster.Monster;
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
import net.neoforged.neoforge.common.DungeonHooks;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.entity.PartEntity;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

public class RoachRiverspawnEntity extends Monster implements GeckoPreviewEntity, GeoEntity, MovementAnimationAccess, AttackboxDimensions, IdleAnimationAccess {
	/**
	 * true holds the last frame of the preview clip; false loops it.
	 */
	private boolean geckoPreviewOneShot;

	@Override
	public String geckoIdleAnimationName() {
		return "animation.waterroach.idle";
	}

	@Override
	public void geckoSetPreviewOneShot(boolean oneShot) {
		this.geckoPreviewOneShot = oneShot;
	}

	/**
	 * null means preview off; a configured null becomes "" for a static preview.
	 */
	private String geckoPreviewAnimation = null;
	private float geckoPreviewScale = 1.0F;

	@Override
	public void geckoSetPreviewScale(float scale) {
		this.geckoPreviewScale = scale;
	}

	public float geckoPreviewScale() {
		return this.geckoPreviewScale;
	}

	@Override
	public void geckoPreviewConfigure(String animation) {
		// Once this is called the preview stays active, because nothing in this class sets the
		// field back to null.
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

	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.defineId(RoachRiverspawnEntity.class, EntityDataSerializers.BOOLEAN);
	/**
	 * Synced copy of each accepted request, saved under "AnimationProcedure"; it starts as
	 * "undefined".
	 */
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.defineId(RoachRiverspawnEntity.class, EntityDataSerializers.STRING);
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.defineId(RoachRiverspawnEntity.class, EntityDataSerializers.STRING);
	/**
	 * Synced flag saved under "Datashiny", false by default.
	 */
	public static final EntityDataAccessor<Boolean> DATA_shiny = SynchedEntityData.defineId(RoachRiverspawnEntity.class, EntityDataSerializers.BOOLEAN);
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	/**
	 * Local clip request: "empty" lets movementPredicate animate, and any other name is played
	 * once by procedurePredicate.
	 */
	public String animationprocedure = "empty";

	/**
	 * Long.MIN_VALUE means no climb motion has been stamped, so the window test against tickCount
	 * - 3 fails.
	 */
	private long ultimateLastClimbMotionTick = Long.MIN_VALUE;

	/**
	 * While onClimbable holds, any motion stamps the tick. Movement keeps being reported for three
	 * more ticks, so motion at tick 100 reports true through tick 103. A counter that goes below
	 * the stamp closes the window.
	 */
	private boolean ultimateAnimationMoving(boolean geckoMoving) {
		if (this.onClimbable()) {
			if (ultimateActualMotion(geckoMoving, this.getX() - this.xo, this.getY() - this.yo, this.getZ() - this.zo, true)) {
				this.ultimateLastClimbMotionTick = this.tickCount;
				return true;
			}
			// Keep reporting movement for a few ticks after the last climb motion.
			if (this.ultimateLastClimbMotionTick <= this.tickCount && this.ultimateLastClimbMotionTick >= this.tickCount - 3L) {
				return true;
			}
		} else {
			// Leaving the onClimbable state clears the stamp, so an old stamp cannot reopen the window
			// later.
			this.ultimateLastClimbMotionTick = Long.MIN_VALUE;
		}
		// Off a climbable, or once the window has closed, movement falls back to the plain delta
		// test with vertical motion included, so falling also counts as moving.
		return ultimateActualMotion(geckoMoving, this.getX() - this.xo, this.getY() - this.yo, this.getZ() - this.zo, true);
	}

	private static boolean ultimateActualMotion(boolean geckoMoving, double dX, double dY, double dZ, boolean includeVertical) {
		// Non-finite deltas count as no motion. The threshold is a squared length, so motion must
		// exceed 0.001 blocks per tick.
		if (!Double.isFinite(dX) || !Double.isFinite(dY) || !Double.isFinite(dZ))
			return false;
		double distance = dX * dX + dZ * dZ + (includeVertical ? dY * dY : 0.0D);
		return distance > 0.000001D;
	}

	public RoachRiverspawnEntity(EntityType<RoachRiverspawnEntity> type, Level world) {
		super(type, world);
		// Reserves length + 1 consecutive ids from ENTITY_COUNTER. With one part and a prior value of n,
		// the parent takes n + 1 and the part n + 2, which the setId override below hands out.
		this.setId(ENTITY_COUNTER.getAndAdd(bonusAttackHitboxes.length + 1) + 1);
		// Field initializers have run by this point, so the part array exists. Placing the part
		// and copying its position into its old-position fields means its first tick starts with
		// no apparent movement.
		updateBonusAttackHitboxPosition();
		for (BonusAttackHitbox part : bonusAttackHitboxes)
			part.setOldPosAndRot();
		highFlightCheckTick = Long.MIN_VALUE;
		// No experience is dropped on death.
		xpReward = 0;
		setNoAi(false);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		// The three climbing values start off: climbing disallowed, no wall contact, and face -1
		// for no wall.
		builder.define(CLIMBING_ALLOWED, false);
		builder.define(SPIDER_WALL_CONTACT, false);
		builder.define(SPIDER_WALL_FACE, -1);
		builder.define(SHOOT, false);
		builder.define(ANIMATION, "undefined");
		builder.define(TEXTURE, "waterroach");
		builder.define(DATA_shiny, false);
	}

	public void setTexture(String texture) {
		this.entityData.set(TEXTURE, texture);
	}

	public String getTexture() {
		return this.entityData.get(TEXTURE);
	}

	protected PathNavigation createNavigation(Level world) {
		// Spider-style navigation, which can plan paths that go up walls.
		return new WallClimberNavigation(this, world);
	}

	@Override
	protected void registerGoals() {
		super.registerGoals();
		// Target selection starts and continues only while TarantulaAvoidTargetsProcedure returns
		// true.
		this.targetSelector.addGoal(1, new HurtByTargetGoal(this) {
			@Override
			public boolean canUse() {
				double x = RoachRiverspawnEntity.this.getX();
				double y = RoachRiverspawnEntity.this.getY();
				double z = RoachRiverspawnEntity.this.getZ();
				Entity entity = RoachRiverspawnEntity.this;
				Level world = RoachRiverspawnEntity.this.level();
				return super.canUse() && net.lanvirel.procedures.TarantulaAvoidTargetsProcedure.execute(entity);
			}

			@Override
			public boolean canContinueToUse() {
				double x = RoachRiverspawnEntity.this.getX();
				double y = RoachRiverspawnEntity.this.getY();
				double z = RoachRiverspawnEntity.this.getZ();
				Entity entity = RoachRiverspawnEntity.this;
				Level world = RoachRiverspawnEntity.this.level();
				return super.canContinueToUse() && net.lanvirel.procedures.TarantulaAvoidTargetsProcedure.execute(entity);
			}
		}.setAlertOthers());
		// Chases at speed 2.5 and keeps following a target it cannot see.
		this.goalSelector.addGoal(2, new MeleeAttackGoal(this, 2.5, true) {
			@Override
			protected boolean canPerformAttack(LivingEntity entity) {
				// The reach test ignores both bounding boxes: the centres must be less than 1
				// block apart, since the squared distance is compared with 1.0.
				return this.isTimeToAttack() && this.mob.distanceToSqr(entity) < 1.0 && this.mob.getSensing().hasLineOfSight(entity);
			}

			@Override
			public boolean canUse() {
				double x = RoachRiverspawnEntity.this.getX();
				double y = RoachRiverspawnEntity.this.getY();
				double z = RoachRiverspawnEntity.this.getZ();
				Entity entity = RoachRiverspawnEntity.this;
				Level world = RoachRiverspawnEntity.this.level();
				return super.canUse() && net.lanvirel.procedures.TarantulaAvoidTargetsProcedure.execute(entity);
			}

			@Override
			public boolean canContinueToUse() {
				double x = RoachRiverspawnEntity.this.getX();
				double y = RoachRiverspawnEntity.this.getY();
				double z = RoachRiverspawnEntity.this.getZ();
				Entity entity = RoachRiverspawnEntity.this;
				Level world = RoachRiverspawnEntity.this.level();
				return super.canContinueToUse() && net.lanvirel.procedures.TarantulaAvoidTargetsProcedure.execute(entity);
			}
		});
		// These four goals flee the listed mob types within 6 blocks, at walk speed 1 or sprint
		// speed 2.
		this.goalSelector.addGoal(3, new AvoidEntityGoal(this, ArthropleuraAbominationEntity.class, (float) 6, 1, 2));
		this.goalSelector.addGoal(4, new AvoidEntityGoal(this, CentipedeEvictorEntity.class, (float) 6, 1, 2));
		this.goalSelector.addGoal(5, new AvoidEntityGoal(this, CentipedeEvictorLarvaeEntity.class, (float) 6, 1, 2));
		this.goalSelector.addGoal(6, new AvoidEntityGoal(this, CentipedeStalkerEntity.class, (float) 6, 1, 2));
		// Players are avoided only while RoachShinyProcedure returns true.
		this.goalSelector.addGoal(7, new AvoidEntityGoal<Player>(this, Player.class, (float) 6, 1, 2.5) {
			@Override
			public boolean canUse() {
				double x = RoachRiverspawnEntity.this.getX();
				double y = RoachRiverspawnEntity.this.getY();
				double z = RoachRiverspawnEntity.this.getZ();
				Entity entity = RoachRiverspawnEntity.this;
				Level world = RoachRiverspawnEntity.this.level();
				return super.canUse() && net.lanvirel.procedures.RoachShinyProcedure.execute(entity);
			}

			@Override
			public boolean canContinueToUse() {
				double x = RoachRiverspawnEntity.this.getX();
				double y = RoachRiverspawnEntity.this.getY();
				double z = RoachRiverspawnEntity.this.getZ();
				Entity entity = RoachRiverspawnEntity.this;
				Level world = RoachRiverspawnEntity.this.level();
				return super.canContinueToUse() && net.lanvirel.procedures.RoachShinyProcedure.execute(entity);
			}
		});
		// Attacks the nearest such mob only when it can see it and reach it.
		this.targetSelector.addGoal(8, new NearestAttackableTargetGoal(this, BeetleTickMiteEntity.class, true, true));
		this.goalSelector.addGoal(9, new FollowMobGoal(this, 0.5, (float) 30, (float) 3));
		this.goalSelector.addGoal(10, new MoveBackToVillageGoal(this, 0.6, false));
		this.goalSelector.addGoal(11, new RandomStrollGoal(this, 1));
		this.goalSelector.addGoal(12, new RandomLookAroundGoal(this));
		// FloatGoal makes it swim upward in liquid.
		this.goalSelector.addGoal(13, new FloatGoal(this));
	}


	@Override
	public SoundEvent getAmbientSound() {
		// Sounds are resolved by id on each call; the hurt and death sounds use the vanilla
		// generic ids.
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("lanvirel:creepy_arthropod_tiny"));
	}

	@Override
	public SoundEvent getHurtSound(DamageSource ds) {
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("entity.generic.hurt"));
	}

	@Override
	public SoundEvent getDeathSound() {
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("entity.generic.death"));
	}

	@Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
		// The listed damage types, and any getDirectEntity that is a thrown potion or effect cloud, are
		// refused before super runs, so none of super's handling happens for them.
		if (source.is(DamageTypes.IN_FIRE))
			return false;
		// Arrows, players, tridents and lightning are not in this list, so their damage reaches
		// super.
		if (source.getDirectEntity() instanceof AbstractThrownPotion || source.getDirectEntity() instanceof AreaEffectCloud || source.typeHolder().is(NeoForgeMod.POISON_DAMAGE))
			return false;
		if (source.is(DamageTypes.FALL))
			return false;
		if (source.is(DamageTypes.CACTUS))
			return false;
		if (source.is(DamageTypes.DROWN))
			return false;
		if (source.is(DamageTypes.EXPLOSION) || source.is(DamageTypes.PLAYER_EXPLOSION))
			return false;
		if (source.is(DamageTypes.WITHER))
			return false;
		if (source.is(DamageTypes.WITHER_SKULL))
			return false;
		// ultimateHurtBonus calls this method, so hits forwarded from the part face the same
		// refusals.
		return super.hurtServer(level, source, amount);
	}

	@Override
	public SpawnGroupData finalizeSpawn(ServerLevelAccessor world, DifficultyInstance difficulty, EntitySpawnReason reason, @Nullable SpawnGroupData livingdata) {
		// The spawn procedure runs after super, and super's group data is returned unchanged.
		SpawnGroupData retval = super.finalizeSpawn(world, difficulty, reason, livingdata);
		BloodWormOnInitialEntitySpawnProcedure.execute(world, this);
		return retval;
	}

	@Override
	public void addAdditionalSaveData(ValueOutput compound) {
		super.addAdditionalSaveData(compound);
		compound.putString("Texture", this.getTexture());
		compound.putBoolean("Datashiny", (Boolean) this.entityData.get(DATA_shiny));
		compound.putString("AnimationProcedure", this.entityData.get(ANIMATION));
	}

	@Override
	public void readAdditionalSaveData(ValueInput compound) {
		super.readAdditionalSaveData(compound);
		// Missing keys keep the current values. Only the synced clip name is restored;
		// animationprocedure is left as it was.
		this.setTexture(compound.getStringOr("Texture", this.getTexture()));
		this.entityData.set(ANIMATION, compound.getStringOr("AnimationProcedure", this.entityData.get(ANIMATION)));
		this.entityData.set(DATA_shiny, compound.getBooleanOr("Datashiny", this.entityData.get(DATA_shiny)));
	}

	@Override
	public void baseTick() {
		if (!level().isClientSide()) {
			// The flag is set before super.baseTick, so onClimbable sees this tick's permission
			// during the inherited tick.
			this.entityData.set(CLIMBING_ALLOWED, evaluateClimbingCondition());
		}
		if (!level().isClientSide()) {
			// Clearing runs before the inherited tick, so goals in this tick already see the
			// updated target.
			clearInvalidAttackTarget();
		}
		// Wall contact is computed after super.baseTick() so it sees this tick's state, while the
		// climbing flag is set before it.
		super.baseTick();
		if (!level().isClientSide()) {
			LivingEntity attackTarget = getTarget();
			// With the target at y 64 and this entity at y 66, 64 >= 65 is false, so wall contact
			// is dropped.
			boolean targetWithinClimbHeight = attackTarget == null || !attackTarget.isAlive()
					|| attackTarget.getY() >= getY() - 1.0D;
			// Once set, contact persists while the entity is off onGround and a wall is still
			// within the probe distance. isPassenger, a live target more than one block below,
			// or climbing being disallowed clears it. A null or dead target
			// never blocks contact.
			this.entityData.set(SPIDER_WALL_CONTACT,
					(this.horizontalCollision || ((Boolean) this.entityData.get(SPIDER_WALL_CONTACT) && !onGround() && findSpiderWallContact() != null))
							&& !isPassenger() && targetWithinClimbHeight && geckoClimbingAllowed());
			// Passing the last synced face makes the current wall win over a nearer one, so the
			// face does not flicker between corners. -1 means no wall and reads back as null.
			SpiderWallContact wallContact = (Boolean) this.entityData.get(SPIDER_WALL_CONTACT)
					? findSpiderWallContact(syncedSpiderWallFace()) : null;
			this.entityData.set(SPIDER_WALL_FACE, wallContact == null ? -1 : wallContact.direction().ordinal());
		}
		// The tick procedure and the size refresh run on both sides every tick.
		WaterRoachOnEntityTickProcedure.execute(level(), this.getY(), this);
		refreshDimensions();
	}

	@Override
	public EntityDimensions getDefaultDimensions(Pose pose) {
		// Scales the type's size by 0.8, so a type 1.0 wide becomes 0.8 wide.
		return super.getDefaultDimensions(pose).scale(0.8f);
	}

	public static void init(RegisterSpawnPlacementsEvent event) {
		// REPLACE overrides any earlier placement rule for this type.
		event.register(LanvirelModEntities.ROACH_RIVERSPAWN.get(), SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
			(entityType, world, reason, pos, random) -> {
				int x = pos.getX();
				int y = pos.getY();
				int z = pos.getZ();
				return LanviRelSpawnConfigProcedure.execute(world, x, y, z);
			}, RegisterSpawnPlacementsEvent.Operation.REPLACE);
		// Also adds the type to the dungeon spawner choices with weight 180.
		DungeonHooks.addDungeonMob(LanvirelModEntities.ROACH_RIVERSPAWN.get(), 180);
	}

	public static AttributeSupplier.Builder createAttributes() {
		AttributeSupplier.Builder builder = Mob.createMobAttributes();
		builder = builder.add(Attributes.MOVEMENT_SPEED, 0.24);
		builder = builder.add(Attributes.MAX_HEALTH, 20);
		builder = builder.add(Attributes.ARMOR, 3);
		builder = builder.add(Attributes.ATTACK_DAMAGE, 1);
		// The follow range of 15 limits how far the target goals search.
		builder = builder.add(Attributes.FOLLOW_RANGE, 15);
		builder = builder.add(Attributes.ATTACK_KNOCKBACK, 2);
		builder = builder.add(Attributes.STEP_HEIGHT, 0.6);
		return builder;
	}

	/**
	 * Controller name that owns the current request; "" when unowned.
	 */
	private String procedureControllerRequester = "";
	/**
	 * MIN_VALUE until the first request, so the first request is never treated as a repeat.
	 */
	private int lastAnimationRequestTick = Integer.MIN_VALUE;


	/**
	 * null, blank and "undefined" all become "empty"; "undefined" is the synced default set in
	 * defineSynchedData. Any direct call clears the slot owner, so setControllerAnimation must set the owner
	 * after this returns.
	 */
	public void setAnimation(String animation) {
		this.procedureControllerRequester = "";
		if (animation == null || animation.isBlank() || animation.equals("undefined"))
			animation = "empty";
		// A repeat of the same name one tick after the last request only moves the stamp, so
		// requests made every tick never restart the clip. A two-tick gap, such as ticks 10 and
		// 12, passes the check and restarts it.
		if (animation.equals(this.animationprocedure) && this.lastAnimationRequestTick != Integer.MIN_VALUE
				&& this.tickCount - this.lastAnimationRequestTick <= 1) {
			this.lastAnimationRequestTick = this.tickCount;
			return;
		}
		this.lastAnimationRequestTick = this.tickCount;
		this.animationprocedure = animation;
		// Clearing prevAnim makes procedurePredicate restart the clip even when the name matches
		// the old one.
		this.prevAnim = "empty";
		this.entityData.set(ANIMATION, animation);
		// Clients compare this counter, not the name. This is how a repeat of the same clip still
		// gets restarted.
	}

	public void applySyncedControllerAnimations() {
	}

	public void setControllerAnimation(String controller, String animation) {
		if (animation == null || animation.isBlank())
			animation = "empty";
		String slot = controller == null ? "" : controller;
		// Every name takes the default branch, so all controllers share the one procedure slot.
		switch (slot) {
			default -> {
				// A named slot that does not own the current clip cannot stop it with "empty". A
				// null or blank controller has no such check and can clear any clip.
				if ("empty".equals(animation) && !slot.isBlank() && !slot.equals(this.procedureControllerRequester))
					return;
				this.setAnimation(animation);
				this.procedureControllerRequester = slot;
			}
		}
	}

	private static boolean animationFinished(AnimationController<?> controller) {
		return controller.hasAnimationFinished();
	}

	private static void resetController(AnimationController<?> controller) {
		// Stopping and then forcing a reset makes the next clip on this controller start from its
		// beginning.
		controller.stop();
		controller.forceAnimationReset();
	}

	private void playAnimation(AnimationController<?> controller, String animation, String mode) {
		// LOOP repeats the clip, HOLD stays on the last frame, and DEFAULT plays it through once.
		RawAnimation raw = switch (mode) {
			case "LOOP" -> RawAnimation.begin().thenLoop(animation);
			case "HOLD" -> RawAnimation.begin().thenPlayAndHold(animation);
			case "DEFAULT" -> RawAnimation.begin().thenPlay(animation);
			// "PLAY_ONCE" and any unknown mode use this branch.
			default -> RawAnimation.begin().then(animation, LoopType.PLAY_ONCE);
		};
		controller.setAnimation(raw);
	}

	private PlayState movementPredicate(AnimationTest<RoachRiverspawnEntity> event) {
		// The movement controller yields while a procedure clip is requested. Otherwise the order
		// is death, isInWater, airborne grab unless the wall pose is showing, scurrying when
		// moving, then idle.
		if (!this.animationprocedure.equals("empty")) {
			return PlayState.STOP;
		}
		// Death is checked before water, so a dying entity in water plays the death clip, provided
		// no procedure clip is requested.
		if (this.isDeadOrDying()) {
			playAnimation(event.controller(), "animation.waterroach.death", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		if (this.isInWater()) {
			playAnimation(event.controller(), "animation.waterroach.scurrying", "LOOP");
			return PlayState.CONTINUE;
		}
		if (!isSpiderWallPoseActive() && isHighFlightActive()) {
			playAnimation(event.controller(), "animation.waterroach.grab", "LOOP");
			return PlayState.CONTINUE;
		}
		if (ultimateAnimationMoving(event.isMoving())) {
			playAnimation(event.controller(), "animation.waterroach.scurrying", "LOOP");
			return PlayState.CONTINUE;
		}
		playAnimation(event.controller(), "animation.waterroach.idle", "LOOP");
		return PlayState.CONTINUE;
	}

	/**
	 * Last clip started by the procedure controller; "empty" when none.
	 */
	private String prevAnim = "empty";

	/**
	 * A new name resets the controller and plays the clip once. When the clip finishes, the
	 * request drops back to "empty" locally, which lets movementPredicate take over again.
	 */
	private PlayState procedurePredicate(AnimationTest<RoachRiverspawnEntity> event) {
		String request = this.animationprocedure;
		if (request.equals("empty")) {
			this.prevAnim = "empty";
			resetController(event.controller());
			return PlayState.STOP;
		}
		// A name that differs from prevAnim resets the controller and plays the clip in DEFAULT
		// mode.
		if (!request.equals(this.prevAnim)) {
			resetController(event.controller());
			playAnimation(event.controller(), request, "DEFAULT");
			this.prevAnim = request;
			return PlayState.CONTINUE;
		}
		if (animationFinished(event.controller())) {
			this.animationprocedure = "empty";
			this.prevAnim = "empty";
			resetController(event.controller());
			return PlayState.STOP;
		}
		return PlayState.CONTINUE;
	}

	/**
	 * No superclass death handling runs, so removal is the only effect of dying.
	 */
	protected void tickDeath() {
		++this.deathTime;
		// The counter is incremented before the check, so removal happens on the 30th call and
		// only once.
		if (this.deathTime == 30) {
			this.remove(RemovalReason.KILLED);
		}
	}

	public String getSyncedAnimation() {
		return this.entityData.get(ANIMATION);
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		// In preview mode only the preview controller is registered. A static preview, "" from a
		// null animation, registers none at all.
		if (this.geckoPreviewActive()) {
			if (!this.geckoPreviewStatic()) {
				// The preview lambda reads the one-shot flag and the clip name each time it runs.
				data.add(new MovementSpeedController<>("preview", 0, event -> event.setAndContinue(this.geckoPreviewOneShot ? RawAnimation.begin().thenPlayAndHold(this.geckoPreviewAnimation) : RawAnimation.begin().thenLoop(this.geckoPreviewAnimation))));
			}
			return;
		}
		// Both normal controllers share the particle handler; animationprocedure decides which of
		// them animates.
		data.add(new MovementSpeedController<>("movement", 9, this::movementPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new MovementSpeedController<>("procedure", 9, this::procedurePredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
	}

	/**
	 * Shared by all instances, so each unknown effect string is warned about once per run.
	 */
	private static final Set<String> UNKNOWN_PARTICLE_EFFECTS = ConcurrentHashMap.newKeySet();

	private void spawnKeyframeParticle(KeyFrameEvent<RoachRiverspawnEntity, ParticleKeyframeData> event) {
		String effect = event.keyframeData().getEffect();
		Identifier id = Identifier.tryParse(effect);
		// An id that does not parse and a particle type that needs options both take the warning
		// branch.
		if (id != null && BuiltInRegistries.PARTICLE_TYPE.getValue(id) instanceof SimpleParticleType particle) {
			// Particles spawn at half the entity height with zero velocity.
			this.level().addParticle(particle, this.getX(), this.getY() + this.getBbHeight() * 0.5D,
					this.getZ(), 0.0D, 0.0D, 0.0D);
		} else if (UNKNOWN_PARTICLE_EFFECTS.add(effect)) {
			LanvirelMod.LOGGER.warn("Particle keyframe effect \"{}\" in RoachRiverspawn animations is not a registered particle id, so nothing is spawned", effect);
		}
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return cache;
	}

	@Override
	public Entity geckoRendererBonusHitbox() {
		// The first and only part is the one handed to the renderer.
		return this.bonusAttackHitboxes[0];
	}

	/**
	 * One box 1.5 wide and 1.0 tall, centred on the parent and taking full damage; its empty bone
	 * name makes it always active.
	 */
	private final BonusAttackHitbox[] bonusAttackHitboxes = {
			new BonusAttackHitbox(this, "", 1.5F, 1.0F, 0.0, 0.0, 0.0, 1.0F, "", "")
	};
	/**
	 * True while ultimateHurtBonus is forwarding a part hit; the previous value is restored
	 * afterwards.
	 */
	private boolean ultimateForwardingBonusDamage;
	/**
	 * Game time of the last high-flight probe, used as the cache key.
	 */
	private long highFlightCheckTick;
	/**
	 * Cached probe result for the tick in highFlightCheckTick.
	 */
	private boolean highFlightClear;

	@Override
	public boolean isMultipartEntity() {
		// Tells NeoForge to treat the entries of getParts as parts of this entity.
		return true;
	}

	@Override
	public PartEntity<?>[] getParts() {
		// Returns the array itself rather than a copy.
		return this.bonusAttackHitboxes;
	}

	@Override
	public void setId(int entityId) {
		super.setId(entityId);
		// Java assigns this array only after the superclass constructor returns, so a call that
		// arrives earlier sees null and must return.
		if (this.bonusAttackHitboxes == null)
			return;
		for (int i = 0; i < this.bonusAttackHitboxes.length; i++)
			this.bonusAttackHitboxes[i].setId(entityId + i + 1);
	}

	@Override
	public void setPos(double x, double y, double z) {
		// Every position change, spawn placement included, moves the part too.
		super.setPos(x, y, z);
		updateBonusAttackHitboxPosition();
	}

	private void updateBonusAttackHitboxPosition() {
		// Same guard as in setId: the array may still be null during superclass construction.
		if (this.bonusAttackHitboxes == null)
			return;
		// Offsets are rotated by yBodyRot in degrees. At 90 degrees, sin is 1 and cos is 0, so
		// forward 1 places the part 1 block toward -x. All offsets here are 0, so the box sits on
		// the parent.
		double radians = Math.toRadians(this.yBodyRot);
		double sin = Math.sin(radians);
		double cos = Math.cos(radians);
		for (BonusAttackHitbox part : this.bonusAttackHitboxes) {
			part.setPos(
					this.getX() - cos * part.right - sin * part.forward,
					this.getY() + part.up,
					this.getZ() - sin * part.right + cos * part.forward);
		}
	}

	@Override
	public void tick() {
		// Parts run setOldPosAndRot before the parent's super call and are repositioned afterward, so
		// they follow this tick's movement.
		for (BonusAttackHitbox part : this.bonusAttackHitboxes)
			part.setOldPosAndRot();
		super.tick();
		updateBonusAttackHitboxPosition();
	}

	/**
	 * Hitbox part with its own fixed size and offset that hands every hit, push and interaction on
	 * to the parent.
	 */
	private static final class BonusAttackHitbox extends PartEntity<RoachRiverspawnEntity> implements AttackboxDimensions.Part {
		private final net.minecraft.world.entity.EntityDimensions size;
		private final String name;
		private final double right;
		private final double up;
		private final double forward;
		private final float damageMultiplier;
		private final String bone;
		private final String controller;
		/**
		 * A part with a non-empty bone name starts inactive.
		 */
		private boolean boneActive;

		@Override
		public LivingEntity attackboxParent() {
			return (LivingEntity) this.getParent();
		}

		private BonusAttackHitbox(RoachRiverspawnEntity parent, String name, float width, float height, double right,
				double up, double forward, float damageMultiplier, String bone, String controller) {
			super(parent);
			this.name = name;
			this.bone = bone;
			this.controller = controller;
			// An empty bone name means the box is always active. Here the bone is "", so the box
			// is live whenever the parent passes isAlive.
			this.boneActive = bone.isEmpty();
			this.size = net.minecraft.world.entity.EntityDimensions.fixed(width, height);
			this.right = right;
			this.up = up;
			this.forward = forward;
			this.damageMultiplier = damageMultiplier;
			// Rebuilds the bounding box from the fixed size now that size is assigned.
			refreshDimensions();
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
		public net.minecraft.world.entity.EntityDimensions getDimensions(Pose pose) {
			// size is assigned only after super(parent) returns, so an earlier call falls back to
			// the inherited dimensions.
			return this.size == null ? super.getDimensions(pose) : this.size;
		}

		@Override
		public boolean isPickable() {
			// A dead parent makes the part impossible to hit or interact with.
			return this.boneActive && ((RoachRiverspawnEntity) this.getParent()).isAlive();
		}

		public boolean isPushable() {
			// Not pushable, so entity collisions do not shove the part.
			return false;
		}

		@Override
		public boolean is(Entity entity) {
			// The part counts as the same entity as itself and its parent.
			return this == entity || this.getParent() == entity;
		}


		@Override
		public InteractionResult interact(Player player, InteractionHand hand, Vec3 vector) {
			if (!this.isPickable())
				return InteractionResult.PASS;
			// The hit vector is shifted by this part's offset from the parent, so the parent
			// receives it relative to its own position.
			return ((RoachRiverspawnEntity) this.getParent()).interact(player, hand, vector.add(this.getX() - ((RoachRiverspawnEntity) this.getParent()).getX(),
					this.getY() - ((RoachRiverspawnEntity) this.getParent()).getY(),
					this.getZ() - ((RoachRiverspawnEntity) this.getParent()).getZ()));
		}

		@Override
		public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
			// Damage is scaled by this part's multiplier, 1.0 here, and forwarded to the parent
			// while a PartHit is open. try-with-resources closes it even if the forwarded call
			// throws.
			if (this.isPickable() && AttackboxDimensions.canReceiveAttack(this, source)) {
				try (AttackboxDimensions.PartHit hit = AttackboxDimensions.PartHit.open(this)) {
					return ((RoachRiverspawnEntity) this.getParent()).ultimateHurtBonus(level, source, amount * this.damageMultiplier);
				}
			}
			// A refused hit returns false without reaching the parent.
			return false;
		}

		@Override
		public void push(double x, double y, double z) {
			// A push with no horizontal component is ignored. Otherwise it becomes knockback on
			// the live parent with its direction negated.
			double length = Math.sqrt(x * x + z * z);
			if (length > 0.0D && ((RoachRiverspawnEntity) this.getParent()).isAlive())
				((RoachRiverspawnEntity) this.getParent()).knockback(length, -x, -z);
		}

		@Override
		protected void defineSynchedData(SynchedEntityData.Builder builder) {
		}

		@Override
		protected void readAdditionalSaveData(ValueInput tag) {
		}

		@Override
		protected void addAdditionalSaveData(ValueOutput tag) {
		}

		@Override
		public boolean shouldBeSaved() {
			return false;
		}
	}

	/**
	 * The flag is restored in finally, so nested or failing calls leave the outer value intact.
	 * The attacker is recorded only on the server, for a positive hurt from a living source other
	 * than this entity.
	 */
	public boolean ultimateHurtBonus(ServerLevel level, DamageSource source, float amount) {
		boolean previousForwardingBonusDamage = this.ultimateForwardingBonusDamage;
		this.ultimateForwardingBonusDamage = true;
		try {
			// This goes through this class's hurtServer, so forwarded hits face the same refusal
			// list.
			boolean hurt = this.hurtServer(level, source, amount);
			if (!level().isClientSide() && hurt && amount > 0.0F && source.getEntity() instanceof LivingEntity attacker && attacker != this)
				attacker.setLastHurtMob(this);
			return hurt;
		} finally {
			this.ultimateForwardingBonusDamage = previousForwardingBonusDamage;
		}
	}

	/**
	 * The result is cached per value of getGameTime, so repeated calls in one tick probe only once.
	 * The constructor's Long.MIN_VALUE forces the first probe.
	 */
	private boolean isHighFlightActive() {
		// On the ground the probe and the cache are both skipped.
		if (this.onGround())
			return false;
		long tick = this.level().getGameTime();
		if (this.highFlightCheckTick != tick) {
			Level level = this.level();
			BlockPos.MutableBlockPos probe = this.blockPosition().mutable();
			// Starts clear, and a solid block below flips it. Jumping over flat ground at block y
			// 64 probes y 63, finds it solid and reports false, so the grab clip plays only over a
			// gap.
			this.highFlightClear = true;
			// The loop runs once: it checks only the block directly below the current position,
			// and only an empty collision shape there counts as clear.
			for (int distance = 0; distance < 1; distance++) {
				probe.move(Direction.DOWN);
				if (!level.getBlockState(probe).getCollisionShape(level, probe).isEmpty()) {
					this.highFlightClear = false;
					break;
				}
			}
			this.highFlightCheckTick = tick;
		}
		return this.highFlightClear;
	}



	@Override
	public double movementAnimationMultiplier(String animation) {
		// NaN is returned for preview mode and for any clip other than scurrying and grab.
		if (animation == null || this.geckoPreviewActive())
			return Double.NaN;
		if ("animation.waterroach.scurrying".equals(animation)) {
			// Both clips pass the full 3D delta with vertical motion included, and differ only in
			// the last argument: 3.0 for scurrying and 2.0 for grab.
			return MovementAnimationAccess.factor(this.getX() - this.xo,
					this.getY() - this.yo,
					this.getZ() - this.zo,
					true, 10.0D, 0.0D, 3.0D);
		}
		if ("animation.waterroach.grab".equals(animation)) {
			return MovementAnimationAccess.factor(this.getX() - this.xo,
					this.getY() - this.yo,
					this.getZ() - this.zo,
					true, 10.0D, 0.0D, 2.0D);
		}
		return Double.NaN;
	}

	/**
	 * Written on every server baseTick from evaluateClimbingCondition and read by onClimbable, the
	 * wall-contact update and isUsingSpiderWallClimb.
	 */
	private static final EntityDataAccessor<Boolean> CLIMBING_ALLOWED =
			SynchedEntityData.defineId(RoachRiverspawnEntity.class, EntityDataSerializers.BOOLEAN);

	public boolean geckoClimbingAllowed() {
		return (Boolean) this.entityData.get(CLIMBING_ALLOWED);
	}

	private boolean evaluateClimbingCondition() {
		Entity entity = this;
		Level world = this.level();
		double x = this.getX();
		double y = this.getY();
		double z = this.getZ();
		// The procedure's result is stored unchanged in CLIMBING_ALLOWED.
		return DisableClimbingProcedure.execute(entity);
	}

	/**
	 * Synced so that clients see wall contact; it is computed in baseTick on the server.
	 */
	private static final EntityDataAccessor<Boolean> SPIDER_WALL_CONTACT =
			SynchedEntityData.defineId(RoachRiverspawnEntity.class, EntityDataSerializers.BOOLEAN);

	/**
	 * When climbing is allowed, the synced wall contact
	 * also counts as climbing.
	 */
	@Override
	public boolean onClimbable() {
		if (!geckoClimbingAllowed()) {
			return super.onClimbable();
		}
		// Riding something disables the wall-contact path, leaving only the inherited climbable
		// check.
		return super.onClimbable() || !isPassenger() && (Boolean) this.entityData.get(SPIDER_WALL_CONTACT);
	}

	/**
	 * Checked once, when the class loads.
	 */
	private static final boolean HAS_AWC_WALL_POSE_API = ModList.get().isLoaded("awcapi");

	/**
	 * The built-in wall pose is used only when awcapi is not loaded.
	 */
	public boolean isSpiderWallPoseActive() {
		return !HAS_AWC_WALL_POSE_API && isUsingSpiderWallClimb();
	}

	/**
	 * Holds a Direction ordinal or -1. syncedSpiderWallFace reads it back with from3DDataValue,
	 * which uses the same numbering.
	 */
	private static final EntityDataAccessor<Integer> SPIDER_WALL_FACE =
			SynchedEntityData.defineId(RoachRiverspawnEntity.class, EntityDataSerializers.INT);
	/**
	 * The dying target being counted, and the number of consecutive calls on which it has been
	 * seen dying.
	 */
	private LivingEntity lastDeadAttackTarget;
	private int deadAttackTargetTicks;

	public Direction syncedSpiderWallFace() {
		int index = (Integer) this.entityData.get(SPIDER_WALL_FACE);
		return index < 0 ? null : Direction.from3DDataValue(index);
	}

	/**
	 * gap is the free distance to the wall: 0 when touching, and below 0.125 for any wall that is
	 * returned.
	 */
	public record SpiderWallContact(Direction direction, double gap) {
	}

	/**
	 * No preferred side, so the nearest wall wins.
	 */
	public SpiderWallContact findSpiderWallContact() {
		return findSpiderWallContact(null);
	}

	/**
	 * A wall counts only if its gap is below 0.125. The preferred wall returns as soon as it
	 * qualifies. Otherwise the smallest gap wins, and ties keep the first side in HORIZONTAL order
	 * because the comparison is strict.
	 */
	public SpiderWallContact findSpiderWallContact(Direction preferredWall) {
		AABB bounds = this.getBoundingBox();
		Level world = this.level();
		double probeDistance = 0.125D;
		double bestGap = probeDistance;
		Direction bestWall = null;
		for (Direction horizontal : Direction.Plane.HORIZONTAL) {
			// Each probe box extends 0.125 toward one side, so only blocks within that distance
			// are fetched.
			AABB probe = bounds.expandTowards(horizontal.getStepX() * probeDistance,
					0.0D, horizontal.getStepZ() * probeDistance);
			// Shapes.collide returns how far the box can move toward that side before hitting
			// something, capped at 0.125, and abs makes the negative north and west results
			// positive. A wall 0.05 away gives a gap of 0.05; open space gives 0.125, which never
			// counts.
			double gap = Math.abs(Shapes.collide(
					horizontal.getAxis(),
					bounds,
					world.getBlockCollisions(this, probe),
					horizontal.getAxisDirection().getStep() * probeDistance));
			if (horizontal == preferredWall && gap < probeDistance)
				return new SpiderWallContact(horizontal, gap);
			if (gap < bestGap) {
				bestGap = gap;
				bestWall = horizontal;
			}
		}
		return bestWall == null ? null : new SpiderWallContact(bestWall, bestGap);
	}

	public boolean isUsingSpiderWallClimb() {
		// Requires being alive, not riding anything, synced wall contact, and climbing allowed.
		return this.isAlive() && !this.isPassenger()
				&& (Boolean) this.entityData.get(SPIDER_WALL_CONTACT) && this.geckoClimbingAllowed();
	}

	/**
	 * Returns false to hand movement back to the inherited travel. This never applies when awcapi
	 * is loaded.
	 */
	private boolean steerAlongSpiderWall(Vec3 relative) {
		// Being on the ground, in water or lava, gliding, carrying a rider or lacking effective AI
		// all hand movement back to normal travel.
		if (HAS_AWC_WALL_POSE_API || !this.isEffectiveAi() || this.onGround()
				|| this.isVehicle() || this.isInWater() || this.isInLava()
				|| this.isFallFlying() || !this.isUsingSpiderWallClimb())
			return false;

		double planarInput = Math.min(1.0D, Math.hypot(relative.x, relative.z));
		// Input is clamped to 1 and speed capped at 0.2, so getSpeed of 0.3 with half input gives
		// 0.15. Below 0.001 there is no wall step.
		double speed = Math.min(0.2D, this.getSpeed() * planarInput);
		if (speed < 0.001D)
			return false;

		SpiderWallContact contact = findSpiderWallContact();
		// Contact can be lost between the synced flag and this probe; in that case normal travel
		// runs.
		if (contact == null)
			return false;
		Direction wall = contact.direction();
		Vec3 look = this.getViewVector(1.0F);
		// The look component pointing into the wall is dropped, leaving only motion along the wall
		// face.
		double tangentialX = wall.getStepX() == 0 ? look.x : 0.0D;
		double tangentialZ = wall.getStepZ() == 0 ? look.z : 0.0D;
		// For an east wall stepX is 1, so the x part of the look is dropped and only z and y drive
		// the step.
		double tangentialY = look.y;
		LivingEntity attackTarget = this.getTarget();
		// With a live target above, horizontal drift shrinks to 65% and 0.25 is added upward, so
		// the entity climbs toward it.
		if (attackTarget != null && attackTarget.isAlive()
				&& attackTarget.getY() > this.getY()) {
			tangentialX *= 0.65D;
			tangentialZ *= 0.65D;
			tangentialY += 0.25D;
		}
		double tangentialLength = Math.sqrt(tangentialX * tangentialX + tangentialY * tangentialY
				+ tangentialZ * tangentialZ);
		// The 0.1 floor keeps the step finite when looking straight at the wall. A tangential
		// length of 0.05 at speed 0.2 gives norm 2, so the step length is 0.1 rather than 0.2.
		double norm = speed / Math.max(0.1D, tangentialLength);
		// Moving the measured gap plus 0.01 into the wall keeps the entity touching it on the next
		// probe.
		double pushTowardWall = contact.gap() + 0.01D;

		// Climbing never builds up fall distance.
		this.resetFallDistance();
		// The step is moved through collision checks with MoverType.SELF.
		this.move(MoverType.SELF, new Vec3(
				tangentialX * norm + wall.getStepX() * pushTowardWall,
				tangentialY * norm,
				tangentialZ * norm + wall.getStepZ() * pushTowardWall));
		// Velocity is zeroed after the manual move so no inherited motion is applied on top of it.
		this.setDeltaMovement(Vec3.ZERO);
		// Updates the limb animation for the manual step.
		this.calculateEntityAnimation(true);
		return true;
	}

	@Override
	public void travel(Vec3 relative) {
		// Wall movement is handled here; otherwise fall back to normal travel.
		if (!steerAlongSpiderWall(relative)) {
			super.travel(relative);
		}
	}

	/**
	 * Players matching isCreative or isSpectator are dropped at once. A target matching isDeadOrDying is kept
	 * for three calls, and the count restarts whenever the target changes.
	 */
	private void clearInvalidAttackTarget() {
		LivingEntity target = this.getTarget();
		if (target instanceof Player player && (player.isCreative() || player.isSpectator())) {
			lastDeadAttackTarget = null;
			deadAttackTargetTicks = 0;
			this.setTarget(null);
			return;
		}
		if (target == null || !target.isDeadOrDying()) {
			lastDeadAttackTarget = null;
			deadAttackTargetTicks = 0;
			return;
		}
		if (target != lastDeadAttackTarget) {
			lastDeadAttackTarget = target;
			deadAttackTargetTicks = 0;
		}
		// A target seen dying on three consecutive calls is counted 1, 2, 3 and dropped on the
		// third call; the counter stops at 3.
		if (deadAttackTargetTicks < 3)
			deadAttackTargetTicks++;
		if (deadAttackTargetTicks >= 3)
			this.setTarget(null);
	}

}
