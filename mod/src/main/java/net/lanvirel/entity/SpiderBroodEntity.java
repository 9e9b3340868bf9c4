/*
 * Small wall-climbing spider mob that melees at close range, fires projectiles from further away
 * and drives its own GeckoLib animation. Each server tick it clears invalid targets, runs the
 * inherited tick, and then updates the synced SPIDER_WALL_CONTACT and SPIDER_WALL_FACE values from
 * collisions and a side probe. onClimbable and travel read that contact flag, and travel moves the
 * entity along the touched wall face instead of walking. RangedAttackGoal raises SHOOT on each
 * firing tick, and the attacking controller reads it to play the aggressive clip. Procedure clips
 * requested through setAnimation or setControllerAnimation are played by the procedure controller,
 * and the movement controller yields to it while a request is pending.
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

import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import javax.annotation.Nullable;

import net.lanvirel.client.animation.TransitionAnimationController;
import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.procedures.LanviRelSpawnConfigProcedure;
import net.lanvirel.procedures.SpiderBroodEntityDiesProcedure;
import net.lanvirel.procedures.SpiderBroodEntityIsHurtProcedure;
import net.lanvirel.procedures.SpiderBroodOnEntityTickUpdateProcedure;
import net.lanvirel.procedures.SpiderBroodOnInitialEntitySpawnProcedure;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.AreaEffectCloud;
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
import net.minecraft.world.entity.ai.goal.ClimbOnTopOfPowderSnowGoal;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.MoveBackToVillageGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.navigation.WallClimberNavigation;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.monster.Silverfish;
import net.minecraft.world.entity.monster.spider.Spider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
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
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

/**
 * As a RangedAttackMob, this class supplies the performRangedAttack that RangedAttackGoal calls
 * when it fires.
 */
public class SpiderBroodEntity extends Spider implements RangedAttackMob, GeckoPreviewEntity, GeoEntity, IdleAnimationAccess {
	@Override
	public String geckoIdleAnimationName() {
		return "animation.spiderbrood.idle";
	}

	/**
	 * When true, the preview clip plays once and holds its last frame; otherwise it loops.
	 */
	private boolean geckoPreviewOneShot;

	@Override
	public void geckoSetPreviewOneShot(boolean once) {
		this.geckoPreviewOneShot = once;
	}

	/**
	 * null means preview is off, "" means a static preview, and any other value is the clip name
	 * the preview controller plays.
	 */
	private String geckoPreviewAnimation = null;
	/**
	 * Starts at 1.0 until geckoSetPreviewScale changes it.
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
	public void geckoPreviewConfigure(String animation) {
		// A null preview name becomes "", the static preview, and never turns the preview off.
		this.geckoPreviewAnimation = animation == null ? "" : animation;
	}

	@Override
	public boolean geckoPreviewActive() {
		// Once geckoPreviewConfigure has run, this stays true, because nothing in this class sets
		// the field back to null.
		return this.geckoPreviewAnimation != null;
	}

	@Override
	public boolean geckoPreviewStatic() {
		return "".equals(this.geckoPreviewAnimation);
	}

	/**
	 * SHOOT is set by RangedAttackGoal and read by attackingPredicate.
	 */
	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.defineId(SpiderBroodEntity.class, EntityDataSerializers.BOOLEAN);
	/**
	 * ANIMATION and TEXTURE carry the requested clip name and texture name to clients and are
	 * saved with the entity.
	 */
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.defineId(SpiderBroodEntity.class, EntityDataSerializers.STRING);
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.defineId(SpiderBroodEntity.class, EntityDataSerializers.STRING);
	/**
	 * GeckoLib's per-instance animation state, returned by getAnimatableInstanceCache.
	 */
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	/**
	 * Swing latch for attackingPredicate, with lastSwing holding the game time at which the
	 * current swing was first seen.
	 */
	private boolean swinging;
	private long lastSwing;
	/**
	 * The current procedure clip request, where "empty" means none; setAnimation writes it and
	 * procedurePredicate clears it when the clip ends.
	 */
	public String animationprocedure = "empty";
	private long ultimateLastClimbMotionTick = Long.MIN_VALUE;

	/**
	 * While onClimbable holds, motion found with the vertical part included is stamped, and the entity
	 * counts as moving for up to 3 ticks after the last stamp. If the last motion was at tick 100,
	 * ticks 100 to 103 report moving. This keeps the scurrying loop from flickering during brief
	 * stalls on a wall. Long.MIN_VALUE marks "no stamp" and never falls inside the window.
	 */
	private boolean ultimateAnimationMoving(boolean reported) {
		if (this.onClimbable()) {
			if (ultimateActualMotion(reported, this.getX() - this.xo, this.getY() - this.yo, this.getZ() - this.zo, true)) {
				this.ultimateLastClimbMotionTick = this.tickCount;
				return true;
			}
			if (this.ultimateLastClimbMotionTick <= this.tickCount && this.ultimateLastClimbMotionTick >= this.tickCount - 3L)
				return true;
		} else {
			this.ultimateLastClimbMotionTick = Long.MIN_VALUE;
		}
		// The motion test here always includes the vertical part, so falling or jumping also
		// counts as moving.
		return ultimateActualMotion(reported, this.getX() - this.xo, this.getY() - this.yo, this.getZ() - this.zo, true);
	}

	/**
	 * Movement counts only when every delta is finite and the squared distance exceeds 1.0E-6,
	 * which is about 0.001 blocks per tick. The reported flag plays no part in the result.
	 */
	private static boolean ultimateActualMotion(boolean reported, double dx, double dy, double dz, boolean climbing) {
		return Double.isFinite(dx) && Double.isFinite(dy) && Double.isFinite(dz)
				&& dx * dx + dz * dz + (climbing ? dy * dy : 0.0D) > 1.0E-6D;
	}

	public SpiderBroodEntity(EntityType<SpiderBroodEntity> type, Level world) {
		super(type, world);
		// Eight experience points are the base reward for killing this mob.
		this.xpReward = 8;
		this.setNoAi(false);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		// Wall contact starts off with no face; the animation values start as "undefined", which
		// setAnimation reads as "empty".
		builder.define(SPIDER_WALL_CONTACT, false);
		builder.define(SPIDER_WALL_FACE, -1);
		builder.define(SHOOT, false);
		builder.define(ANIMATION, "undefined");
		builder.define(TEXTURE, "spiderbrood");
	}

	public void setTexture(String texture) {
		this.entityData.set(TEXTURE, texture);
	}

	public String getTexture() {
		return this.entityData.get(TEXTURE);
	}

	@Override
	protected PathNavigation createNavigation(Level world) {
		// WallClimberNavigation lets paths run up vertical surfaces, which onClimbable then allows
		// the entity to follow.
		return new WallClimberNavigation(this, world);
	}

	@Override
	protected void registerGoals() {
		// Calling super keeps the goals Spider registers, so the goals here add to them rather
		// than replace them.
		super.registerGoals();
		// Each true, true pair means a target is picked only with line of sight and a reachable
		// path.
		this.targetSelector.addGoal(1, new NearestAttackableTargetGoal<>(this, Player.class, true, true));
		this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, FlyFestererEntity.class, true, true));
		this.targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(this, Silverfish.class, true, true));
		this.goalSelector.addGoal(4, new MeleeAttackGoal(this, 1.2, false) {

			@Override
			protected boolean canPerformAttack(LivingEntity entity) {
				// 4.0 is 2 blocks squared.
				return this.isTimeToAttack() && this.mob.distanceToSqr(entity) < 4.0D && this.mob.getSensing().hasLineOfSight(entity);
			}
		});
		this.goalSelector.addGoal(5, new MeleeAttackGoal(this, 1.2, false) {

			@Override
			protected boolean canPerformAttack(LivingEntity entity) {
				// The limit adds the mob's width squared to the target's plain width. With a mob
				// width of 1.2 and a target width of 0.6, it is 1.44 + 0.6 = 2.04, about 1.43
				// blocks.
				return this.isTimeToAttack() && this.mob.distanceToSqr(entity) < this.mob.getBbWidth() * this.mob.getBbWidth() + entity.getBbWidth() && this.mob.getSensing().hasLineOfSight(entity);
			}
		});
		// setAlertOthers makes nearby mobs of the same type also target the attacker.
		this.targetSelector.addGoal(6, new HurtByTargetGoal(this).setAlertOthers());
		this.goalSelector.addGoal(7, new ClimbOnTopOfPowderSnowGoal(this, this.level()));
		this.goalSelector.addGoal(8, new MoveBackToVillageGoal(this, 0.6, false));
		this.goalSelector.addGoal(9, new RandomStrollGoal(this, 1));
		this.goalSelector.addGoal(10, new RandomLookAroundGoal(this));
		this.goalSelector.addGoal(11, new FloatGoal(this));
		// Priority 1 puts the ranged goal ahead of both melee goals, which use the same MOVE and
		// LOOK flags. It runs at 1.25 speed, reloads every 100 ticks and uses a 10-block radius.
		this.goalSelector.addGoal(1, new RangedAttackGoal(this, 1.25, 100, 10f) {

			@Override
			public boolean canContinueToUse() {
				// Continues only while the mob holds a live target. Losing the target ends the
				// goal and clears SHOOT.
				return this.canUse();
			}
		});
	}

	/**
	 * Moves toward the target until it is close and visible, counts down attackTime once per tick,
	 * and fires when the count reaches 0. It needs a SpiderBroodEntity, because stop and tick cast
	 * rangedAttackMob to that type to write SHOOT.
	 */
	public class RangedAttackGoal extends Goal {

		private final Mob mob;
		private final RangedAttackMob rangedAttackMob;
		@Nullable
		private LivingEntity target;
		/**
		 * -1 means no shot scheduled yet. The value falls by one every tick, and a shot is due
		 * when it reaches 0.
		 */
		private int attackTime = -1;
		private final double speedModifier;
		/**
		 * The number of consecutive ticks with line of sight to the target; it drops to 0 as soon
		 * as sight is lost.
		 */
		private int seeTime;
		private final int attackIntervalMin;
		private final int attackIntervalMax;
		private final float attackRadius;
		/**
		 * Kept squared so tick can compare it with distanceToSqr without taking a square root.
		 */
		private final float attackRadiusSqr;

		public RangedAttackGoal(RangedAttackMob rangedMob, double speed, int interval, float radius) {
			this(rangedMob, speed, interval, interval, radius);
		}

		/**
		 * intervalMin and intervalMax bound the delay between shots; the shorter constructor
		 * passes one value as both.
		 */
		public RangedAttackGoal(RangedAttackMob rangedMob, double speed, int intervalMin, int intervalMax, float radius) {
			if (!(rangedMob instanceof LivingEntity)) {
				throw new IllegalArgumentException("ArrowAttackGoal requires Mob implements RangedAttackMob");
			} else {
				this.rangedAttackMob = rangedMob;
				this.mob = (Mob) rangedMob;
				this.speedModifier = speed;
				this.attackIntervalMin = intervalMin;
				this.attackIntervalMax = intervalMax;
				this.attackRadius = radius;
				this.attackRadiusSqr = radius * radius;
				// MOVE and LOOK stop lower-priority goals that need either control from running at
				// the same time.
				this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
			}
		}

		@Override
		public boolean canUse() {
			// tick reads target, so this assignment must run before the goal ticks.
			LivingEntity currentTarget = this.mob.getTarget();
			if (currentTarget != null && currentTarget.isAlive()) {
				this.target = currentTarget;
				return true;
			} else {
				return false;
			}
		}

		@Override
		public boolean canContinueToUse() {
			return this.canUse() || this.target.isAlive() && !this.mob.getNavigation().isDone();
		}

		@Override
		public void stop() {
			// Resetting attackTime to -1 makes the next start schedule a new first delay, and
			// SHOOT is cleared so the attack clip is not triggered after the goal ends.
			this.target = null;
			this.seeTime = 0;
			this.attackTime = -1;
			((SpiderBroodEntity) this.rangedAttackMob).entityData.set(SHOOT, false);
		}

		@Override
		public boolean requiresUpdateEveryTick() {
			// tick runs every game tick, so attackTime and seeTime count real ticks.
			return true;
		}

		@Override
		public void tick() {
			// The distance is measured to the target's feet position.
			double distanceSqr = this.mob.distanceToSqr(this.target.getX(), this.target.getY(), this.target.getZ());
			boolean canSee = this.mob.getSensing().hasLineOfSight(this.target);
			if (canSee) {
				++this.seeTime;
			} else {
				this.seeTime = 0;
			}

			// Keeps pathing toward the target until it is inside the radius and has been seen for
			// 5 consecutive ticks. At radius 10 the squared limit is 100.
			if (distanceSqr > this.attackRadiusSqr || this.seeTime < 5) {
				this.mob.getNavigation().moveTo(this.target, this.speedModifier);
			} else {
				this.mob.getNavigation().stop();
			}

			// The head turns at most 30 degrees of yaw and 30 of pitch per tick toward the target.
			this.mob.getLookControl().setLookAt(this.target, 30f, 30f);
			--this.attackTime;
			// attackTime starts at -1, so the first tick takes the else-if branch and only sets
			// the delay. Nothing fires on the first tick.
			if (this.attackTime == 0) {
				// When the target is hidden on the due tick, nothing fires, and attackTime stays
				// at 0. It then goes below 0 on the next tick, so the else-if branch schedules a
				// new delay.
				if (!canSee) {
					((SpiderBroodEntity) this.rangedAttackMob).entityData.set(SHOOT, false);
					return;
				}

				((SpiderBroodEntity) this.rangedAttackMob).entityData.set(SHOOT, true);
				// ratio is distance over attackRadius. At radius 10, a target 5 blocks away gives
				// 0.5, and 2 blocks gives 0.2 before the lower bound of 0.1 applies.
				float ratio = (float) Math.sqrt(distanceSqr) / this.attackRadius;
				float clamped = Mth.clamp(ratio, 0.1f, 1.0f);
				this.rangedAttackMob.performRangedAttack(this.target, clamped);
				// With min and max both 100, as registered in registerGoals, the reload here is always
				// 100 ticks whatever the ratio.
				this.attackTime = Mth.floor(ratio * (this.attackIntervalMax - this.attackIntervalMin) + this.attackIntervalMin);
			} else if (this.attackTime < 0) {
				// The delay is interpolated by distance over radius. With a minimum of 20, a
				// maximum of 60 and a target at half the radius, it is 20 + 0.5 * 40 = 40 ticks.
				this.attackTime = Mth.floor(Mth.lerp(Math.sqrt(distanceSqr) / this.attackRadius, this.attackIntervalMin, this.attackIntervalMax));
			} else {
				((SpiderBroodEntity) this.rangedAttackMob).entityData.set(SHOOT, false);
			}
		}
	}


	@Override
	public SoundEvent getAmbientSound() {
		// Each sound id is parsed and looked up in the registry on every call.
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("lanvirel:creepy_arthropod"));
	}

	@Override
	public SoundEvent getHurtSound(DamageSource ds) {
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("lanvirel:creepy_arthropod_tiny"));
	}

	@Override
	public SoundEvent getDeathSound() {
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("entity.spider.death"));
	}

	@Override
	public boolean hurtServer(ServerLevel level, DamageSource damagesource, float amount) {
		// The hurt procedure runs before the immunity checks, so it fires even for hits that are
		// then rejected.
		SpiderBroodEntityIsHurtProcedure.execute(this.level(), this.getX(), this.getY(), this.getZ(), this);
		// Arrows, potions, area effect clouds and the five listed damage types return false
		// without reaching super.
		if (damagesource.getDirectEntity() instanceof AbstractArrow)
			return false;
		if (damagesource.getDirectEntity() instanceof AbstractThrownPotion || damagesource.getDirectEntity() instanceof AreaEffectCloud || damagesource.typeHolder().is(NeoForgeMod.POISON_DAMAGE))
			return false;
		if (damagesource.is(DamageTypes.FALL))
			return false;
		if (damagesource.is(DamageTypes.CACTUS))
			return false;
		if (damagesource.is(DamageTypes.LIGHTNING_BOLT))
			return false;
		if (damagesource.is(DamageTypes.WITHER))
			return false;
		if (damagesource.is(DamageTypes.WITHER_SKULL))
			return false;
		// Accepted damage goes straight to the inherited handling; this class keeps no separate
		// immunity windows.
		return super.hurtServer(level, damagesource, amount);
	}

	@Override
	public void die(DamageSource source) {
		// The death procedure runs after the inherited death handling and receives the position
		// where the entity died.
		super.die(source);
		SpiderBroodEntityDiesProcedure.execute(this.level(), this.getX(), this.getY(), this.getZ());
	}

	@Override
	public SpawnGroupData finalizeSpawn(ServerLevelAccessor world, DifficultyInstance difficulty, EntitySpawnReason reason, @Nullable SpawnGroupData livingdata) {
		// The spawn procedure runs after the inherited setup, and the inherited spawn data is
		// returned unchanged.
		SpawnGroupData retval = super.finalizeSpawn(world, difficulty, reason, livingdata);
		SpiderBroodOnInitialEntitySpawnProcedure.execute(this);
		return retval;
	}

	@Override
	public void addAdditionalSaveData(ValueOutput compound) {
		super.addAdditionalSaveData(compound);
		// Only the texture and the synced animation name are saved here, and the keys must match
		// those in readAdditionalSaveData.
		compound.putString("Texture", this.getTexture());
		compound.putString("AnimationProcedure", this.entityData.get(ANIMATION));
	}

	@Override
	public void readAdditionalSaveData(ValueInput compound) {
		super.readAdditionalSaveData(compound);
		// Tags without a key keep the defaults set in defineSynchedData.
		this.setTexture(compound.getStringOr("Texture", this.getTexture()));
		this.entityData.set(ANIMATION, compound.getStringOr("AnimationProcedure", this.entityData.get(ANIMATION)));
	}

	@Override
	public void baseTick() {
		// Invalid targets are cleared before super.baseTick, so this tick's AI does not act on
		// them.
		if (!this.level().isClientSide()) {
			clearInvalidAttackTarget();
		}
		super.baseTick();
		if (!this.level().isClientSide()) {
			// Only the server decides wall contact, and clients receive it through the synced
			// values.
			LivingEntity attackTarget = this.getTarget();
			// With no live target, or a target no more than 1 block below, climbing is allowed. A
			// brood at y 62 chasing a target at y 60 drops its wall contact (60 < 61).
			boolean targetWithinClimbHeight = attackTarget == null || !attackTarget.isAlive() || attackTarget.getY() >= this.getY() - 1.0D;
			// Contact starts on horizontalCollision and then persists while the entity stays off the ground
			// with a wall within reach.
			this.entityData.set(SPIDER_WALL_CONTACT,
					(this.horizontalCollision
							|| (this.entityData.get(SPIDER_WALL_CONTACT) && !this.onGround() && this.findSpiderWallContact() != null))
							&& !this.isPassenger()
							&& targetWithinClimbHeight);
			// The previously synced face is preferred, so at a corner the face does not flip
			// between two walls. -1 means no face.
			SpiderWallContact face = this.entityData.get(SPIDER_WALL_CONTACT) ? this.findSpiderWallContact(this.syncedSpiderWallFace()) : null;
			this.entityData.set(SPIDER_WALL_FACE, face == null ? -1 : face.direction().ordinal());
		}
		// This call is not guarded by isClientSide, so the tick procedure runs on both logical
		// sides after the wall update.
		SpiderBroodOnEntityTickUpdateProcedure.execute(this.level(), this.getX(), this.getY(), this.getZ(), this);
		// The bounding box is recomputed from getDefaultDimensions every tick.
		this.refreshDimensions();
	}

	@Override
	public EntityDimensions getDefaultDimensions(Pose p_33597_) {
		// Width and height of the inherited size are both scaled by 0.9.
		return super.getDefaultDimensions(p_33597_).scale(0.9f);
	}

	@Override
	public void performRangedAttack(LivingEntity target, float flval) {
		// The projectile is created with this entity as its owner.
		SpiderBroodEntityProjectile projectile = new SpiderBroodEntityProjectile(LanvirelModEntities.SPIDER_BROOD_PROJECTILE.get(), this, this.level());
		// Aims 1.1 below the target's Y plus getEyeHeight. The aim is raised 0.2 per block of
		// horizontal distance, so 10 blocks adds 2.0.
		double targetY = target.getY() + target.getEyeHeight() - 1.1D;
		double dx = target.getX() - this.getX();
		double dz = target.getZ() - this.getZ();
		// shoot normalises the direction, so only the ratio of the three parts matters. A target
		// level with the brood and 10 blocks away gets 2.0 added to dy, which aims about 11
		// degrees up. 1.6 is the speed and 12 the spread.
		projectile.shoot(dx, targetY - projectile.getY() + Math.sqrt(dx * dx + dz * dz) * 0.2f, dz, 1.6f, 12.0f);
		this.level().addFreshEntity(projectile);
	}

	@Override
	public void aiStep() {
		super.aiStep();
		// Advances the swing counters that getAttackAnim reads in attackingPredicate.
		this.updateSwingTime();
	}

	public static void init(RegisterSpawnPlacementsEvent event) {
		// REPLACE overrides any placement rule already registered for this type. Spawns go on the
		// ground at the MOTION_BLOCKING_NO_LEAVES height, and only where
		// LanviRelSpawnConfigProcedure.execute returns true.
		event.register(LanvirelModEntities.SPIDER_BROOD.get(), SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (entityType, world, reason, pos, random) -> {
			int x = pos.getX();
			int y = pos.getY();
			int z = pos.getZ();
			return LanviRelSpawnConfigProcedure.execute(world, x, y, z);
		}, RegisterSpawnPlacementsEvent.Operation.REPLACE);
	}

	public static AttributeSupplier.Builder createAttributes() {
		AttributeSupplier.Builder builder = Mob.createMobAttributes();
		builder = builder.add(Attributes.MOVEMENT_SPEED, 0.25);
		builder = builder.add(Attributes.MAX_HEALTH, 15);
		builder = builder.add(Attributes.ARMOR, 0);
		builder = builder.add(Attributes.ATTACK_DAMAGE, 4);
		builder = builder.add(Attributes.FOLLOW_RANGE, 20);
		// The knockback resistance value is held to the attribute's own range, so 100 acts as full
		// resistance.
		builder = builder.add(Attributes.KNOCKBACK_RESISTANCE, 100);
		builder = builder.add(Attributes.ATTACK_KNOCKBACK, 0.1);
		builder = builder.add(Attributes.STEP_HEIGHT, 0.6);
		return builder;
	}

	/**
	 * The name of the controller that owns the current request, where "" means no named owner.
	 */
	private String procedureControllerRequester = "";

	/**
	 * The tickCount of the last setAnimation call, or Integer.MIN_VALUE before the first one.
	 */
	private int lastAnimationRequestTick = Integer.MIN_VALUE;
	/**
	 * True while an attack clip runs, until attackingPredicate sees it finished.
	 */
	private boolean attackAnimationPlaying;


	public void setAnimation(String animation) {
		this.procedureControllerRequester = "";
		if (animation == null || animation.isBlank() || animation.equals("undefined"))
			animation = "empty";
		// A repeat of the current animation within 1 tick of the previous request only refreshes
		// the stamp, so a procedure calling this every tick does not restart the clip. Requests at
		// ticks 10, 11 and 12 restart once. A request at 14 after one at 12 restarts again.
		if (animation.equals(this.animationprocedure) && this.lastAnimationRequestTick != Integer.MIN_VALUE && this.tickCount - this.lastAnimationRequestTick <= 1) {
			this.lastAnimationRequestTick = this.tickCount;
			return;
		}
		this.lastAnimationRequestTick = this.tickCount;
		this.animationprocedure = animation;
		// Resetting prevAnim makes procedurePredicate start this request from its first frame,
		// even when the name is unchanged.
		this.prevAnim = "empty";
		// When set on the server, the new name reaches clients through entity data.
		this.entityData.set(ANIMATION, animation);
	}

	public void applySyncedControllerAnimations() {
	}

	public void setControllerAnimation(String controller, String animation) {
		if (animation == null || animation.isBlank())
			animation = "empty";
		String slot = controller == null ? "" : controller;
		// Every slot name, including "", takes the single default branch.
		switch (slot) {
			default -> {
				// An "empty" from a named controller that does not own the current animation is
				// ignored, so it cannot stop another controller's clip.
				if ("empty".equals(animation) && !slot.isBlank() && !slot.equals(this.procedureControllerRequester))
					return;
				this.setAnimation(animation);
				// The owner is recorded after setAnimation, because setAnimation clears it.
				this.procedureControllerRequester = slot;
			}
		}
	}

	private static boolean animationFinished(AnimationController<?> controller) {
		return controller.hasAnimationFinished();
	}

	private static void resetController(AnimationController<?> controller) {
		controller.stop();
		controller.forceAnimationReset();
	}

	private void playAnimation(AnimationController<?> controller, String clip, String mode) {
		RawAnimation animation = switch (mode) {
			case "LOOP" -> RawAnimation.begin().thenLoop(clip);
			case "HOLD" -> RawAnimation.begin().thenPlayAndHold(clip);
			case "DEFAULT" -> RawAnimation.begin().thenPlay(clip);
			// Unknown modes, including "PLAY_ONCE", play the clip once.
			default -> RawAnimation.begin().then(clip, LoopType.PLAY_ONCE);
		};
		controller.setAnimation(animation);
	}

	/**
	 * The checks run as procedure yield, death, water, movement and then idle; water alone is
	 * enough to pick the scurrying loop.
	 */
	private PlayState movementPredicate(AnimationTest<SpiderBroodEntity> event) {
		// Any running procedure animation suppresses the movement clips.
		if (!this.animationprocedure.equals("empty"))
			return PlayState.STOP;
		// The death clip plays once, and tickDeath removes the entity on its 30th call.
		if (this.isDeadOrDying()) {
			this.playAnimation(event.controller(), "animation.spiderbrood.death", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		if (this.isInWater()) {
			this.playAnimation(event.controller(), "animation.spiderbrood.scurrying", "LOOP");
			return PlayState.CONTINUE;
		}
		if (this.ultimateAnimationMoving(event.isMoving())) {
			this.playAnimation(event.controller(), "animation.spiderbrood.scurrying", "LOOP");
			return PlayState.CONTINUE;
		}
		this.playAnimation(event.controller(), "animation.spiderbrood.idle", "LOOP");
		return PlayState.CONTINUE;
	}

	private PlayState attackingPredicate(AnimationTest<SpiderBroodEntity> event) {
		double swingProgress = this.getAttackAnim(event.renderState().getPartialTick());
		if (swingProgress > 0 && !this.swinging) {
			this.swinging = true;
			this.lastSwing = this.level().getGameTime();
		}

		// A swing keeps the attack trigger active for 7 game ticks after it is first seen.
		if (this.swinging && this.lastSwing + 7L <= this.level().getGameTime()) {
			this.swinging = false;
		}

		// A started attack clip always plays to its end before it can be restarted or stopped.
		if (this.attackAnimationPlaying && !animationFinished(event.controller()))
			return PlayState.CONTINUE;

		if (this.attackAnimationPlaying) {
			this.attackAnimationPlaying = false;
			resetController(event.controller());
		}

		// SHOOT is true for only one tick per shot, so the aggressive clip starts on that tick.
		if (this.swinging || this.entityData.get(SHOOT)) {
			this.attackAnimationPlaying = true;
			resetController(event.controller());
			this.playAnimation(event.controller(), "animation.spiderbrood.aggressive", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		// With no swing and no shot, STOP leaves the model to the other controllers.
		return PlayState.STOP;
	}

	/**
	 * The clip the procedure controller last started, or "empty" for none.
	 */
	private String prevAnim = "empty";

	/**
	 * The clip plays in DEFAULT mode. Once it finishes, animationprocedure goes back to "empty"
	 * only locally, which lets movementPredicate take over again. The synced ANIMATION keeps the
	 * last requested name.
	 */
	private PlayState procedurePredicate(AnimationTest<SpiderBroodEntity> event) {
		String request = this.animationprocedure;
		// With no request, the controller is reset on every evaluation, so a later request always
		// starts fresh.
		if (request.equals("empty")) {
			this.prevAnim = "empty";
			resetController(event.controller());
			return PlayState.STOP;
		}
		// A new name, or a repeat after setAnimation reset prevAnim, restarts the clip.
		if (!request.equals(this.prevAnim)) {
			resetController(event.controller());
			this.playAnimation(event.controller(), request, "DEFAULT");
			this.prevAnim = request;
			return PlayState.CONTINUE;
		}
		if (animationFinished(event.controller())) {
			this.animationprocedure = "empty";
			this.prevAnim = "empty";
			resetController(event.controller());
			return PlayState.STOP;
		}
		// A clip that has not finished keeps playing.
		return PlayState.CONTINUE;
	}

	@Override
	protected void tickDeath() {
		++this.deathTime;
		// The counter starts at 0, so removal happens on the 30th call.
		if (this.deathTime == 30) {
			this.remove(RemovalReason.KILLED);
		}
	}

	/**
	 * Returns the server-synced animation name.
	 */
	public String getSyncedAnimation() {
		// The synced name is not cleared when the local clip finishes.
		return this.entityData.get(ANIMATION);
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		// A null preview animation means preview is off, and "" means a static preview with no
		// controller at all. One-shot previews hold their last frame, and others loop.
		if (this.geckoPreviewActive()) {
			if (!this.geckoPreviewStatic())
				data.add(new TransitionAnimationController<>("preview", 0, event -> event.setAndContinue(this.geckoPreviewOneShot
						? RawAnimation.begin().thenPlayAndHold(this.geckoPreviewAnimation)
						: RawAnimation.begin().thenLoop(this.geckoPreviewAnimation))));
			return;
		}
		// Normal play uses three controllers, each with a 4-tick transition.
		data.add(new TransitionAnimationController<>("movement", 4, this::movementPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new TransitionAnimationController<>("attacking", 4, this::attackingPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new TransitionAnimationController<>("procedure", 4, this::procedurePredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
	}

	/**
	 * Shared by all instances, so each unknown effect string is warned about only once per run.
	 */
	private static final Set<String> UNKNOWN_PARTICLE_EFFECTS = ConcurrentHashMap.newKeySet();

	/**
	 * Spawns the particle keyframe effect if it names a registered simple particle.
	 * Unknown effects are logged once each.
	 */
	private void spawnKeyframeParticle(KeyFrameEvent<SpiderBroodEntity, ParticleKeyframeData> event) {
		// The effect string comes from the keyframe data in the clip's animation file.
		String effect = event.keyframeData().getEffect();
		Identifier id = Identifier.tryParse(effect);
		// A null id or a non-simple particle falls through to the warning. Particles spawn at half
		// the entity's height.
		if (id != null && net.minecraft.core.registries.BuiltInRegistries.PARTICLE_TYPE.getValue(id) instanceof net.minecraft.core.particles.SimpleParticleType particle)
			this.level().addParticle(particle, this.getX(), this.getY() + this.getBbHeight() * 0.5D, this.getZ(), 0.0D, 0.0D, 0.0D);
		else if (UNKNOWN_PARTICLE_EFFECTS.add(effect))
			net.lanvirel.LanvirelMod.LOGGER.warn("Particle keyframe effect \"{}\" in SpiderBrood animations is not a registered particle id, so nothing is spawned", effect);
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}

	// Visual yaw that turns towards the body yaw at a limited rate per tick and is
	// interpolated by the partial tick.
	private long ultimateVisualYawTick = Long.MIN_VALUE;
	private float ultimateVisualYawPrevious;
	private float ultimateVisualYawCurrent;

	/**
	 * Smooths yaw at 180 degrees per second, which is 9 degrees per tick. A body yaw 30 degrees
	 * away is reached over four ticks: 9, 18, 27, 30.
	 */
	public float ultimateSampleVisualYaw(float partial, float baseline) {
		// Resetting the stamp makes the next sample snap to the baseline instead of turning from a
		// stale yaw.
		if (!this.isAlive() || this.isSleeping() || this.isPassenger()) {
			this.ultimateVisualYawTick = Long.MIN_VALUE;
			return baseline;
		}
		if (!Float.isFinite(baseline))
			baseline = 0.0F;
		long now = this.tickCount;
		long elapsed = now - this.ultimateVisualYawTick;
		float rate = 180.0F;
		if (!Float.isFinite(rate) || rate <= 0.0F)
			rate = 180.0F;
		// A stamp that is unset or ahead of the current tick also snaps to the baseline.
		if (this.ultimateVisualYawTick == Long.MIN_VALUE || elapsed < 0L) {
			// wrapDegrees brings the baseline into -180..180 before it is used as the start yaw.
			this.ultimateVisualYawPrevious = net.minecraft.util.Mth.wrapDegrees(baseline);
			// elapsed is forced to 1, so even after a long gap the yaw moves only one tick's step.
			elapsed = 1L;
		} else if (elapsed > 0L) {
			this.ultimateVisualYawPrevious = this.ultimateVisualYawCurrent;
			elapsed = 1L;
		}
		if (this.ultimateVisualYawTick != now) {
			float desired = this.yBodyRot;
			if (!Float.isFinite(desired))
				desired = baseline;
			float limit = rate / 20.0F * elapsed;
			// The shorter way round is chosen: from 170 to -170 the delta is 20, not -340.
			float delta = net.minecraft.util.Mth.wrapDegrees(desired - this.ultimateVisualYawPrevious);
			this.ultimateVisualYawCurrent = net.minecraft.util.Mth.wrapDegrees(this.ultimateVisualYawPrevious + net.minecraft.util.Mth.clamp(delta, -limit, limit));
			this.ultimateVisualYawTick = now;
		}
		// A non-finite partial gives weight 0, which returns the previous yaw.
		float weight = Float.isFinite(partial) ? net.minecraft.util.Mth.clamp(partial, 0.0F, 1.0F) : 0.0F;
		// Frames within a tick move from the start yaw to the end yaw in proportion to the partial
		// tick. With start 0, end 9 and partial 0.5, the result is 4.5.
		float delta = net.minecraft.util.Mth.wrapDegrees(this.ultimateVisualYawCurrent - this.ultimateVisualYawPrevious);
		return net.minecraft.util.Mth.wrapDegrees(this.ultimateVisualYawPrevious + delta * weight);
	}



	/**
	 * Written only on the server in baseTick, and read on both sides through onClimbable and
	 * isUsingSpiderWallClimb.
	 */
	private static final EntityDataAccessor<Boolean> SPIDER_WALL_CONTACT = SynchedEntityData.defineId(SpiderBroodEntity.class, EntityDataSerializers.BOOLEAN);

	// Climbing follows the synced wall contact flag.
	@Override
	public boolean onClimbable() {
		// Replaces the climbing test Spider inherits, so only the synced flag lets this entity
		// climb, and never while riding.
		return !this.isPassenger() && this.entityData.get(SPIDER_WALL_CONTACT);
	}

	/**
	 * Read once at class load. When "awcapi" is loaded, the wall pose and the own wall steering
	 * are both off.
	 */
	private static final boolean HAS_AWC_WALL_POSE_API = ModList.get().isLoaded("awcapi");

	/**
	 * True only while wall climbing and while the mod "awcapi" is absent.
	 */
	public boolean isSpiderWallPoseActive() {
		return !HAS_AWC_WALL_POSE_API && this.isUsingSpiderWallClimb();
	}

	/**
	 * Holds the touched face as a number, or -1 for none. baseTick stores the Direction ordinal,
	 * which syncedSpiderWallFace turns back with from3DDataValue; for Direction the two numbers
	 * coincide.
	 */
	private static final EntityDataAccessor<Integer> SPIDER_WALL_FACE = SynchedEntityData.defineId(SpiderBroodEntity.class, EntityDataSerializers.INT);
	private net.minecraft.world.entity.LivingEntity lastDeadAttackTarget;
	private int deadAttackTargetTicks;

	public Direction syncedSpiderWallFace() {
		int face = this.entityData.get(SPIDER_WALL_FACE);
		return face < 0 ? null : Direction.from3DDataValue(face);
	}

	/**
	 * gap is the free distance in blocks between the bounding box and the wall on that side, and 0
	 * means touching.
	 */
	public record SpiderWallContact(Direction direction, double gap) {
	}

	public SpiderWallContact findSpiderWallContact() {
		return findSpiderWallContact(null);
	}

	/**
	 * Probes 0.125 blocks out on each horizontal side. The preferred face is returned as soon as
	 * it is within reach. Otherwise the nearest face wins, and ties go to the first in iteration
	 * order. A gap equal to the reach is not a contact, and null means no wall.
	 */
	public SpiderWallContact findSpiderWallContact(Direction preferred) {
		AABB box = this.getBoundingBox();
		Level level = this.level();
		double reach = 0.125D;
		// Starting at the reach means only faces closer than 0.125 can be picked.
		double nearest = reach;
		Direction wall = null;
		for (Direction direction : Direction.Plane.HORIZONTAL) {
			AABB probe = box.expandTowards(direction.getStepX() * reach, 0.0D, direction.getStepZ() * reach);
			// Shapes.collide gives how far the box can move toward that side before it hits a
			// block, up to the reach. Touching gives 0, and open space gives the full 0.125.
			double gap = Math.abs(Shapes.collide(direction.getAxis(), box, level.getBlockCollisions(this, probe), direction.getAxisDirection().getStep() * reach));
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
		// Unlike onClimbable, this also requires the entity to be alive.
		return this.isAlive() && !this.isPassenger() && this.entityData.get(SPIDER_WALL_CONTACT);
	}

	/**
	 * Returns true when it has moved the entity itself, which tells travel to skip the inherited
	 * movement. It does nothing while on the ground, in water or lava, gliding, carrying a rider,
	 * or without wall contact.
	 */
	private boolean steerAlongSpiderWall(Vec3 input) {
		if (HAS_AWC_WALL_POSE_API || !this.isEffectiveAi() || this.onGround() || this.isVehicle()
				|| this.isInWater() || this.isInLava() || this.isFallFlying() || !this.isUsingSpiderWallClimb())
			return false;
		// Input strength is capped at 1 and speed at 0.2. Below 0.001, normal travel is used.
		double drive = Math.min(1.0D, Math.hypot(input.x, input.z));
		// For example, input (0, 0, 0.98) gives drive 0.98, and with getSpeed 0.25 the speed of
		// 0.245 is capped at 0.2.
		double speed = Math.min(0.2D, this.getSpeed() * drive);
		if (speed < 0.001D)
			return false;
		SpiderWallContact contact = this.findSpiderWallContact();
		if (contact == null)
			return false;
		Direction wall = contact.direction();
		Vec3 look = this.getViewVector(1.0F);
		// The look component along the wall normal is dropped, so movement runs along the wall
		// face.
		double tangentX = wall.getStepX() == 0 ? look.x : 0.0D;
		double tangentZ = wall.getStepZ() == 0 ? look.z : 0.0D;
		double tangentY = look.y;
		LivingEntity target = this.getTarget();
		// With a live target above, horizontal drift is scaled to 0.65 and an upward bias of 0.25
		// is added.
		if (target != null && target.isAlive() && target.getY() > this.getY()) {
			tangentX *= 0.65D;
			tangentZ *= 0.65D;
			tangentY += 0.25D;
		}
		double tangentLength = Math.sqrt(tangentX * tangentX + tangentY * tangentY + tangentZ * tangentZ);
		// The divisor is at least 0.1, so looking almost straight into the wall does not inflate
		// speed. A tangent of 0.02 gives speed / 0.1.
		double factor = speed / Math.max(0.1D, tangentLength);
		// Pushes the gap plus 0.01 into the wall to keep contact. A gap of 0.05 gives 0.06.
		double contactPush = contact.gap() + 0.01D;
		// Fall distance is cleared on every climbing tick, so a drop from the wall is measured
		// only from where contact ended.
		this.resetFallDistance();
		this.move(MoverType.SELF,
				new Vec3(tangentX * factor + wall.getStepX() * contactPush, tangentY * factor, tangentZ * factor + wall.getStepZ() * contactPush));
		// Velocity is zeroed after the move, so it does not build up across ticks.
		this.setDeltaMovement(Vec3.ZERO);
		// Updates the limb-swing values on this path as well; true lets vertical movement count
		// toward them, which matters when climbing straight up.
		this.calculateEntityAnimation(true);
		return true;
	}

	// While climbing, moves along the touched horizontal wall face; otherwise uses the normal travel.
	@Override
	public void travel(Vec3 input) {
		if (!this.steerAlongSpiderWall(input))
			super.travel(input);
	}

	private void clearInvalidAttackTarget() {
		LivingEntity target = this.getTarget();
		// For a Player for which isCreative or isSpectator holds, the target is dropped at once.
		if (target instanceof Player player && (player.isCreative() || player.isSpectator())) {
			this.lastDeadAttackTarget = null;
			this.deadAttackTargetTicks = 0;
			this.setTarget(null);
			return;
		}
		// A target for which isDeadOrDying holds is kept for 3 ticks and cleared on the third. The
		// count restarts when the dying target changes.
		if (target != null && target.isDeadOrDying()) {
			if (target != this.lastDeadAttackTarget) {
				this.lastDeadAttackTarget = target;
				this.deadAttackTargetTicks = 0;
			}
			if (this.deadAttackTargetTicks < 3)
				this.deadAttackTargetTicks++;
			if (this.deadAttackTargetTicks >= 3)
				this.setTarget(null);
			return;
		}
		// A missing or living target resets the dead-target count.
		this.lastDeadAttackTarget = null;
		this.deadAttackTargetTicks = 0;
	}
}
