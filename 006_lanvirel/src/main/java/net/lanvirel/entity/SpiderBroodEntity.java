/*
 * Defines a spider mob that fights in melee and, through an inner goal, fires
 * SpiderBroodEntityProjectile shots at its target. It climbs walls using two synced values: a
 * contact flag and a face index. The server recomputes them each tick and the climb check and
 * travel override read them. Animation runs on three GeckoLib controllers (movement, attacking,
 * procedure), unless a preview setup replaces them with a single one. Procedures request clips
 * through setAnimation, which bumps a synced sequence counter; clients copy ANIMATION into
 * animationprocedure when that counter changes. Several procedure classes are called from the
 * hurt, death, spawn and tick hooks.
 */
package net.lanvirel.entity;

import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.procedures.LanviRelSpawnConfigProcedure;
import net.lanvirel.procedures.SpiderBroodEntityDiesProcedure;
import net.lanvirel.procedures.SpiderBroodEntityIsHurtProcedure;
import net.lanvirel.procedures.SpiderBroodOnEntityTickUpdateProcedure;
import net.lanvirel.procedures.SpiderBroodOnInitialEntitySpawnProcedure;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.SpawnPlacements;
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
import net.minecraft.world.entity.monster.Spider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.network.PlayMessages;
import net.minecraftforge.registries.ForgeRegistries;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

public class SpiderBroodEntity extends Spider implements RangedAttackMob, GeckoPreviewEntity, GeoEntity, AwcEnabled, IdleAnimationAccess {
	@Override
	public String geckoIdleAnimationName() {
		return "animation.spiderbrood.idle";
	}

	/**
	 * When true, the preview controller plays its clip once and holds the last frame; otherwise it
	 * loops.
	 */
	private boolean geckoPreviewOneShot;

	@Override
	public void geckoSetPreviewOneShot(boolean once) {
		this.geckoPreviewOneShot = once;
	}

	/**
	 * Three preview states: null means no preview, an empty string means a static preview with no
	 * controller, and any other value names the clip to play.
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
		// A null argument maps to "" rather than null, so it still switches preview on, but as a
		// static pose.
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
	 * SHOOT is set by RangedAttackGoal on the server and read by attackingPredicate on clients, so
	 * shots can trigger the attack clip. ANIMATION carries the latest requested procedure clip
	 * name.
	 */
	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.m_135353_(SpiderBroodEntity.class, EntityDataSerializers.f_135035_);
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.m_135353_(SpiderBroodEntity.class, EntityDataSerializers.f_135030_);
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.m_135353_(SpiderBroodEntity.class, EntityDataSerializers.f_135030_);
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	private boolean swinging;
	private boolean lastloop;
	private long lastSwing;
	/**
	 * Holds "empty" when no procedure clip is requested; movementPredicate and procedurePredicate
	 * both test for that exact string.
	 */
	public String animationprocedure = "empty";
	private String procedureControllerRequester = "";
	/**
	 * Long.MIN_VALUE means no climbing motion has been recorded yet.
	 */
	private long ultimateLastClimbMotionTick = Long.MIN_VALUE;

	/**
	 * While the climb check is true, any real motion counts as moving and stamps the tick. A brief
	 * pause also counts for up to three ticks after the stamp, so the scurrying loop does not
	 * flicker. Example: motion stamped at tick 100 still reports moving at tick 103, but not at
	 * 104.
	 */
	private boolean ultimateAnimationMoving(boolean reported) {
		if (this.m_6147_()) {
			if (ultimateActualMotion(reported, this.m_20185_() - this.f_19854_, this.m_20186_() - this.f_19855_, this.m_20189_() - this.f_19856_, true)) {
				this.ultimateLastClimbMotionTick = this.f_19797_;
				return true;
			}
			// The upper bound rejects a stamp that lies ahead of the current tick counter.
			if (this.ultimateLastClimbMotionTick <= this.f_19797_ && this.ultimateLastClimbMotionTick >= this.f_19797_ - 3L)
				return true;
		} else {
			// Leaving the climbable state clears the stamp, so the grace window cannot carry over
			// into the next climb.
			this.ultimateLastClimbMotionTick = Long.MIN_VALUE;
		}
		return ultimateActualMotion(reported, this.m_20185_() - this.f_19854_, this.m_20186_() - this.f_19855_, this.m_20189_() - this.f_19856_, true);
	}

	/**
	 * Non-finite deltas count as still. The threshold is a squared length: a move of 0.0005 on
	 * both x and z sums to 5e-7, which is below 1e-6, so it reads as not moving. The vertical
	 * delta counts only when climbing is true.
	 */
	private static boolean ultimateActualMotion(boolean reported, double dx, double dy, double dz, boolean climbing) {
		return Double.isFinite(dx) && Double.isFinite(dy) && Double.isFinite(dz)
				&& dx * dx + dz * dz + (climbing ? dy * dy : 0.0D) > 1.0E-6D;
	}

	/**
	 * Network spawn path; it ignores the packet contents and builds the entity from the registered
	 * SPIDER_BROOD type.
	 */
	public SpiderBroodEntity(PlayMessages.SpawnEntity packet, Level world) {
		this(LanvirelModEntities.SPIDER_BROOD.get(), world);
	}

	public SpiderBroodEntity(EntityType<SpiderBroodEntity> type, Level world) {
		super(type, world);
		this.f_21364_ = 8;
		this.m_21557_(false);
		this.m_274367_(0.6f);
	}

	@Override
	protected void m_8097_() {
		// Every accessor this class reads or writes must get a default here, including the three
		// declared further down the class.
		super.m_8097_();
		this.f_19804_.m_135372_(SPIDER_WALL_CONTACT, false);
		this.f_19804_.m_135372_(SPIDER_WALL_FACE, -1);
		this.f_19804_.m_135372_(PORT_BUILTIN_SEQUENCE, 0);
		this.f_19804_.m_135372_(SHOOT, false);
		// "undefined" is the same marker that setAnimation treats as empty.
		this.f_19804_.m_135372_(ANIMATION, "undefined");
		this.f_19804_.m_135372_(TEXTURE, "spiderbrood");
	}

	public void setTexture(String texture) {
		this.f_19804_.m_135381_(TEXTURE, texture);
	}

	public String getTexture() {
		return this.f_19804_.m_135370_(TEXTURE);
	}

	public Packet<ClientGamePacketListener> m_5654_() {
		return NetworkHooks.getEntitySpawningPacket(this);
	}

	@Override
	protected PathNavigation m_6037_(Level world) {
		return new WallClimberNavigation(this, world);
	}

	@Override
	protected void m_8099_() {
		super.m_8099_();
		// Target goals take Player first, then FlyFestererEntity, then Silverfish;
		// HurtByTargetGoal comes after at priority 6.
		this.f_21346_.m_25352_(1, new NearestAttackableTargetGoal<>(this, Player.class, true, true));
		this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, FlyFestererEntity.class, true, true));
		this.f_21346_.m_25352_(3, new NearestAttackableTargetGoal<>(this, Silverfish.class, true, true));
		// This melee goal returns a fixed 4.0 from m_6639_ for every target.
		this.f_21345_.m_25352_(4, new MeleeAttackGoal(this, 1.2, false) {

			@Override
			protected double m_6639_(LivingEntity entity) {
				return 4.0D;
			}
		});
		// The second melee goal derives its m_6639_ value from sizes: the mob's own m_20205_
		// squared plus the target's m_20205_. For example, 1.0 and 0.6 give 1.6.
		this.f_21345_.m_25352_(5, new MeleeAttackGoal(this, 1.2, false) {

			@Override
			protected double m_6639_(LivingEntity entity) {
				return this.f_25540_.m_20205_() * this.f_25540_.m_20205_() + entity.m_20205_();
			}
		});
		this.f_21346_.m_25352_(6, new HurtByTargetGoal(this).m_26044_());
		this.f_21345_.m_25352_(7, new ClimbOnTopOfPowderSnowGoal(this, this.m_9236_()));
		this.f_21345_.m_25352_(8, new MoveBackToVillageGoal(this, 0.6, false));
		this.f_21345_.m_25352_(9, new RandomStrollGoal(this, 1));
		this.f_21345_.m_25352_(10, new RandomLookAroundGoal(this));
		this.f_21345_.m_25352_(11, new FloatGoal(this));
		// Overriding m_8045_ to return m_8036_ means the ranged goal stops on the first tick that
		// the mob has no live target.
		this.f_21345_.m_25352_(1, new RangedAttackGoal(this, 1.25, 100, 10f) {

			@Override
			public boolean m_8045_() {
				return this.m_8036_();
			}
		});
	}

	/**
	 * Keeps a shot countdown and a line-of-sight streak. It closes in until the target is both
	 * within attackRadius and seen for 5 consecutive ticks. SHOOT is raised only on the tick a
	 * shot fires.
	 */
	public class RangedAttackGoal extends Goal {

		private final Mob mob;
		private final RangedAttackMob rangedAttackMob;
		@Nullable
		private LivingEntity target;
		/**
		 * -1 means the countdown has not been seeded; the first m_8037_ call drives it negative
		 * and seeds it.
		 */
		private int attackTime = -1;
		private final double speedModifier;
		private int seeTime;
		private final int attackIntervalMin;
		private final int attackIntervalMax;
		private final float attackRadius;
		/**
		 * Cached square of attackRadius, so it can be compared with the squared distance without a
		 * square root.
		 */
		private final float attackRadiusSqr;

		/**
		 * The three-argument form passes the same value as minimum and maximum, so the interval
		 * does not vary with distance.
		 */
		public RangedAttackGoal(RangedAttackMob rangedMob, double speed, int interval, float radius) {
			this(rangedMob, speed, interval, interval, radius);
		}

		public RangedAttackGoal(RangedAttackMob rangedMob, double speed, int intervalMin, int intervalMax, float radius) {
			// The argument must be a LivingEntity and is then cast to Mob.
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
				// Declaring MOVE and LOOK keeps other goals that use these flags from running
				// alongside this one.
				this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
			}
		}

		/**
		 * Caches the current target so m_8037_ and m_8041_ can use it without asking the mob
		 * again.
		 */
		@Override
		public boolean m_8036_() {
			LivingEntity currentTarget = this.mob.m_5448_();
			if (currentTarget != null && currentTarget.m_6084_()) {
				this.target = currentTarget;
				return true;
			} else {
				return false;
			}
		}

		@Override
		public boolean m_8045_() {
			return this.m_8036_() || this.target.m_6084_() && !this.mob.m_21573_().m_26571_();
		}

		/**
		 * Clears the cached target and resets the counters so the next start seeds a fresh
		 * countdown. It also drops SHOOT so the attack clip is not left requested.
		 */
		@Override
		public void m_8041_() {
			this.target = null;
			this.seeTime = 0;
			this.attackTime = -1;
			((SpiderBroodEntity) this.rangedAttackMob).f_19804_.m_135381_(SHOOT, false);
		}

		@Override
		public boolean m_183429_() {
			return true;
		}

		/**
		 * Countdown trace with interval 100: the first tick turns -1 into -2 and seeds 100. Each
		 * later tick subtracts one, so the shot fires on the 101st tick. If the target is hidden
		 * when the count reaches 0, nothing fires. The next tick drops to -1 and seeds a new wait.
		 */
		@Override
		public void m_8037_() {
			double distanceSqr = this.mob.m_20275_(this.target.m_20185_(), this.target.m_20186_(), this.target.m_20189_());
			boolean canSee = this.mob.m_21574_().m_148306_(this.target);
			if (canSee) {
				// seeTime counts consecutive sightings; any tick without sight resets it to 0.
				++this.seeTime;
			} else {
				this.seeTime = 0;
			}

			// Navigation continues while the target is outside the radius or has been seen for
			// fewer than 5 ticks in a row; otherwise the mob stops.
			if (distanceSqr > this.attackRadiusSqr || this.seeTime < 5) {
				this.mob.m_21573_().m_5624_(this.target, this.speedModifier);
			} else {
				this.mob.m_21573_().m_26573_();
			}

			this.mob.m_21563_().m_24960_(this.target, 30f, 30f);
			--this.attackTime;
			// SHOOT stays true only until the next tick, which lands in the final branch and
			// clears it.
			if (this.attackTime == 0) {
				if (!canSee) {
					((SpiderBroodEntity) this.rangedAttackMob).f_19804_.m_135381_(SHOOT, false);
					return;
				}

				((SpiderBroodEntity) this.rangedAttackMob).f_19804_.m_135381_(SHOOT, true);
				// ratio is distance over attackRadius. A target 5 blocks away with radius 10 gives
				// 0.5, and that value is passed on to m_6504_.
				float ratio = (float) Math.sqrt(distanceSqr) / this.attackRadius;
				float clamped = Mth.m_14036_(ratio, 0.1f, 1.0f);
				this.rangedAttackMob.m_6504_(this.target, clamped);
				// With equal minimum and maximum the distance term is multiplied by zero, so the
				// next wait is always the minimum, 100 here.
				this.attackTime = Mth.m_14143_(ratio * (this.attackIntervalMax - this.attackIntervalMin) + this.attackIntervalMin);
			} else if (this.attackTime < 0) {
				this.attackTime = Mth.m_14107_(Mth.m_14139_(Math.sqrt(distanceSqr) / this.attackRadius, this.attackIntervalMin, this.attackIntervalMax));
			} else {
				((SpiderBroodEntity) this.rangedAttackMob).f_19804_.m_135381_(SHOOT, false);
			}
		}
	}

	@Override
	public MobType m_6336_() {
		return MobType.f_21642_;
	}

	@Override
	public SoundEvent m_7515_() {
		return ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("lanvirel:creepy_arthropod"));
	}

	@Override
	public SoundEvent m_7975_(DamageSource ds) {
		return ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("lanvirel:creepy_arthropod_tiny"));
	}

	@Override
	public SoundEvent m_5592_() {
		return ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.spider.death"));
	}

	@Override
	public boolean m_6469_(DamageSource damagesource, float amount) {
		// The hurt procedure runs for every incoming hit, including the ones rejected just below.
		SpiderBroodEntityIsHurtProcedure.execute(this.m_9236_(), this.m_20185_(), this.m_20186_(), this.m_20189_(), this);
		// Returns false for hits whose m_7640_ entity is an arrow, thrown potion or area effect
		// cloud, and for five damage types, without passing them to super.
		if (damagesource.m_7640_() instanceof AbstractArrow)
			return false;
		if (damagesource.m_7640_() instanceof ThrownPotion || damagesource.m_7640_() instanceof AreaEffectCloud)
			return false;
		if (damagesource.m_276093_(DamageTypes.f_268671_))
			return false;
		if (damagesource.m_276093_(DamageTypes.f_268585_))
			return false;
		if (damagesource.m_276093_(DamageTypes.f_268450_))
			return false;
		if (damagesource.m_276093_(DamageTypes.f_268493_))
			return false;
		if (damagesource.m_276093_(DamageTypes.f_268641_))
			return false;
		return super.m_6469_(damagesource, amount);
	}

	@Override
	public void m_6667_(DamageSource source) {
		super.m_6667_(source);
		// The procedure runs after super's handling and gets the level and position but not the
		// entity.
		SpiderBroodEntityDiesProcedure.execute(this.m_9236_(), this.m_20185_(), this.m_20186_(), this.m_20189_());
	}

	@Override
	public SpawnGroupData m_6518_(ServerLevelAccessor world, DifficultyInstance difficulty, MobSpawnType reason, @Nullable SpawnGroupData livingdata, @Nullable CompoundTag tag) {
		// The spawn procedure runs after super, and super's group data is returned unchanged.
		SpawnGroupData retval = super.m_6518_(world, difficulty, reason, livingdata, tag);
		SpiderBroodOnInitialEntitySpawnProcedure.execute(this);
		return retval;
	}

	@Override
	public void m_7380_(CompoundTag compound) {
		super.m_7380_(compound);
		// The saved "AnimationProcedure" value comes from the synced ANIMATION entry, not from the
		// animationprocedure field.
		compound.m_128359_("Texture", this.getTexture());
		compound.m_128359_("AnimationProcedure", this.f_19804_.m_135370_(ANIMATION));
	}

	@Override
	public void m_7378_(CompoundTag compound) {
		super.m_7378_(compound);
		// Each key is applied only when present, so a tag without it keeps the defaults from
		// m_8097_.
		if (compound.m_128441_("Texture"))
			this.setTexture(compound.m_128461_("Texture"));
		if (compound.m_128441_("AnimationProcedure"))
			this.f_19804_.m_135381_(ANIMATION, compound.m_128461_("AnimationProcedure"));
	}

	@Override
	public void m_6075_() {
		// Stale targets are cleared before super's tick runs, so this tick's goals already see the
		// cleared target.
		if (!this.m_9236_().m_5776_()) {
			clearInvalidAttackTarget();
		}
		super.m_6075_();
		if (!this.m_9236_().m_5776_()) {
			LivingEntity attackTarget = this.m_5448_();
			// A live target more than one block below the mob switches climbing off. Example: mob
			// at y 70, target at y 68.5, and 68.5 is below 69.
			boolean targetWithinClimbHeight = attackTarget == null || !attackTarget.m_6084_() || attackTarget.m_20186_() >= this.m_20186_() - 1.0D;
			// Contact starts from f_19862_. After that it holds only while the mob stays off the
			// ground (m_20096_) and a wall is still found within reach. It is off while m_20159_
			// or AWC is active.
			this.f_19804_.m_135381_(SPIDER_WALL_CONTACT,
					(this.f_19862_
							|| (this.f_19804_.m_135370_(SPIDER_WALL_CONTACT) && !this.m_20096_() && this.findSpiderWallContact() != null))
							&& !this.m_20159_()
							&& targetWithinClimbHeight
							&& !this.geckoAwcActive());
			// Passing the last synced face makes the search keep that face while it is still in
			// reach, so the face does not jump between two nearby walls.
			SpiderWallContact face = this.f_19804_.m_135370_(SPIDER_WALL_CONTACT) ? this.findSpiderWallContact(this.syncedSpiderWallFace()) : null;
			this.f_19804_.m_135381_(SPIDER_WALL_FACE, face == null ? -1 : face.direction().ordinal());
		}
		// Clients turn the synced sequence and ANIMATION into the local animationprocedure here,
		// before the tick procedure runs.
		if (this.m_9236_().m_5776_()) {
			this.applyPortableControllerAnimations();
			this.applyPortableBuiltinAnimation();
		}
		SpiderBroodOnEntityTickUpdateProcedure.execute(this.m_9236_(), this.m_20185_(), this.m_20186_(), this.m_20189_(), this);
		this.m_6210_();
	}

	/**
	 * Scales super's dimensions by 0.9 for every pose.
	 */
	@Override
	public EntityDimensions m_6972_(Pose p_33597_) {
		return super.m_6972_(p_33597_).m_20388_(0.9f);
	}

	@Override
	public void m_6504_(LivingEntity target, float flval) {
		SpiderBroodEntityProjectile projectile = new SpiderBroodEntityProjectile(LanvirelModEntities.SPIDER_BROOD_PROJECTILE.get(), this, this.m_9236_());
		// The aim height is the target's Y plus its m_20192_ value, lowered by 1.1.
		double targetY = target.m_20186_() + target.m_20192_() - 1.1D;
		double dx = target.m_20185_() - this.m_20185_();
		double dz = target.m_20189_() - this.m_20189_();
		// Adds 0.2 per block of horizontal distance to the vertical aim. Example: dx 6 and dz 8
		// are 10 blocks apart, which adds 2.0. The values 1.6 and 12.0 are passed on to m_6686_.
		projectile.m_6686_(dx, targetY - projectile.m_20186_() + Math.sqrt(dx * dx + dz * dz) * 0.2f, dz, 1.6f, 12.0f);
		this.m_9236_().m_7967_(projectile);
	}

	@Override
	public void m_8107_() {
		super.m_8107_();
		this.m_21203_();
	}

	/**
	 * Registers ground spawning against the MOTION_BLOCKING_NO_LEAVES heightmap. The spawn
	 * decision goes to LanviRelSpawnConfigProcedure with the block coordinates.
	 */
	public static void init() {
		SpawnPlacements.m_21754_(LanvirelModEntities.SPIDER_BROOD.get(), SpawnPlacements.Type.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (entityType, world, reason, pos, random) -> {
			int x = pos.m_123341_();
			int y = pos.m_123342_();
			int z = pos.m_123343_();
			return LanviRelSpawnConfigProcedure.execute(world, x, y, z);
		});
	}

	/**
	 * Starts from Mob.m_21552_ and sets seven attributes on top of those defaults.
	 */
	public static AttributeSupplier.Builder m_33815_() {
		AttributeSupplier.Builder builder = Mob.m_21552_();
		builder = builder.m_22268_(Attributes.f_22279_, 0.25);
		builder = builder.m_22268_(Attributes.f_22276_, 15);
		builder = builder.m_22268_(Attributes.f_22284_, 0);
		builder = builder.m_22268_(Attributes.f_22281_, 4);
		builder = builder.m_22268_(Attributes.f_22277_, 20);
		builder = builder.m_22268_(Attributes.f_22278_, 100);
		builder = builder.m_22268_(Attributes.f_22282_, 0.1);
		return builder;
	}

	private String portableProcedureOwner = "";
	/**
	 * Incremented by every accepted setAnimation call, so clients notice a new request even when
	 * the clip name repeats.
	 */
	private static final EntityDataAccessor<Integer> PORT_BUILTIN_SEQUENCE = SynchedEntityData.m_135353_(SpiderBroodEntity.class, EntityDataSerializers.f_135028_);

	/**
	 * Starts at 0, the value m_8097_ defines for the sequence, so a fresh entity does not apply an
	 * animation on its first client tick.
	 */
	private int portableBuiltinReceived;
	/**
	 * Integer.MIN_VALUE means setAnimation has never been called.
	 */
	private int portableBuiltinLastRequest = Integer.MIN_VALUE;
	/**
	 * True from the tick the attack clip starts until attackingPredicate sees the controller
	 * finish.
	 */
	private boolean portableAttackPlaying;

	/**
	 * Runs on clients. When the synced sequence differs from the last one seen, it copies
	 * ANIMATION into animationprocedure and resets the previous-procedure marker, so
	 * procedurePredicate restarts the clip.
	 */
	public void applyPortableBuiltinAnimation() {
		int sequence = this.f_19804_.m_135370_(PORT_BUILTIN_SEQUENCE);
		if (sequence != this.portableBuiltinReceived) {
			this.portableBuiltinReceived = sequence;
			this.animationprocedure = this.f_19804_.m_135370_(ANIMATION);
			this.portablePreviousProcedure = "empty";
		}
	}

	/**
	 * Calling this directly clears any controller ownership recorded by setControllerAnimation.
	 */
	public void setAnimation(String animation) {
		this.portableProcedureOwner = "";
		// null, blank and "undefined" all become "empty", which procedurePredicate treats as no
		// clip.
		if (animation == null || animation.isBlank() || animation.equals("undefined"))
			animation = "empty";
		// Repeating the same clip within one tick of the last request only refreshes the stamp, so
		// a procedure calling every tick does not restart it. Example: calls at ticks 50 and 51 do
		// not resend. After a gap, a call at tick 53 bumps the sequence again.
		if (animation.equals(this.animationprocedure) && this.portableBuiltinLastRequest != Integer.MIN_VALUE && this.f_19797_ - this.portableBuiltinLastRequest <= 1) {
			this.portableBuiltinLastRequest = this.f_19797_;
			return;
		}
		this.portableBuiltinLastRequest = this.f_19797_;
		this.animationprocedure = animation;
		this.portablePreviousProcedure = "empty";
		this.f_19804_.m_135381_(ANIMATION, animation);
		// Bumping the sequence after writing ANIMATION is what makes clients reapply the clip.
		this.f_19804_.m_135381_(PORT_BUILTIN_SEQUENCE, this.f_19804_.m_135370_(PORT_BUILTIN_SEQUENCE) + 1);
	}

	private void applyPortableControllerAnimations() {
	}

	/**
	 * Every controller name, with null treated as "", goes through the single default branch,
	 * which routes to setAnimation and then records the name as owner.
	 */
	public void setControllerAnimation(String controller, String animation) {
		if (animation == null || animation.isBlank())
			animation = "empty";
		String slot = controller == null ? "" : controller;
		switch (slot) {
			default -> {
				// A named controller cannot stop a clip started by another controller. Example:
				// "a" starts a clip, then "b" sends "empty" and is ignored. Only "a", or an
				// unnamed caller, can clear it.
				if ("empty".equals(animation) && !slot.isBlank() && !slot.equals(this.portableProcedureOwner))
					return;
				this.setAnimation(animation);
				this.portableProcedureOwner = slot;
			}
		}
	}

	/**
	 * Returns animationprocedure whatever controller is named, including null.
	 */
	public String getControllerAnimation(String controller) {
		if (controller == null)
			return this.animationprocedure;
		switch (controller) {
			default -> {
				return this.animationprocedure;
			}
		}
	}

	private static boolean portableFinished(software.bernie.geckolib.core.animation.AnimationController<?> controller) {
		return controller.hasAnimationFinished();
	}

	private static void portableReset(software.bernie.geckolib.core.animation.AnimationController<?> controller) {
		controller.stop();
		controller.forceAnimationReset();
	}

	/**
	 * "LOOP", "HOLD" and "DEFAULT" map to their builders. Any other mode string, including the
	 * "PLAY_ONCE" used in this class, plays the clip once.
	 */
	private void portablePlay(software.bernie.geckolib.core.animation.AnimationController<?> controller, String clip, String mode) {
		software.bernie.geckolib.core.animation.RawAnimation animation = switch (mode) {
			case "LOOP" -> software.bernie.geckolib.core.animation.RawAnimation.begin().thenLoop(clip);
			case "HOLD" -> software.bernie.geckolib.core.animation.RawAnimation.begin().thenPlayAndHold(clip);
			case "DEFAULT" -> software.bernie.geckolib.core.animation.RawAnimation.begin().thenPlay(clip);
			default -> software.bernie.geckolib.core.animation.RawAnimation.begin().then(clip, software.bernie.geckolib.core.animation.Animation.LoopType.PLAY_ONCE);
		};
		controller.setAnimation(animation);
	}

	private PlayState movementPredicate(AnimationState<SpiderBroodEntity> event) {
		// Stops while a procedure clip is requested, leaving the model to the procedure
		// controller. Otherwise the checks go in order: m_21224_ plays death once, then m_20072_
		// or movement loops scurrying, and anything else loops idle.
		if (!this.animationprocedure.equals("empty"))
			return PlayState.STOP;
		if (this.m_21224_()) {
			this.portablePlay(event.getController(), "animation.spiderbrood.death", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		if (this.m_20072_()) {
			this.portablePlay(event.getController(), "animation.spiderbrood.scurrying", "LOOP");
			return PlayState.CONTINUE;
		}
		if (this.ultimateAnimationMoving(event.isMoving())) {
			this.portablePlay(event.getController(), "animation.spiderbrood.scurrying", "LOOP");
			return PlayState.CONTINUE;
		}
		this.portablePlay(event.getController(), "animation.spiderbrood.idle", "LOOP");
		return PlayState.CONTINUE;
	}

	/**
	 * A swing seen through m_21324_ latches swinging until m_46467_ has advanced by 7. Example: a
	 * swing at 1000 releases at 1007. A running attack clip is left to finish. After that, a swing
	 * or the synced SHOOT flag restarts it from the start.
	 */
	private PlayState attackingPredicate(AnimationState<SpiderBroodEntity> event) {
		double swingProgress = this.m_21324_(event.getPartialTick());
		if (swingProgress > 0 && !this.swinging) {
			this.swinging = true;
			this.lastSwing = this.m_9236_().m_46467_();
		}

		if (this.swinging && this.lastSwing + 7L <= this.m_9236_().m_46467_()) {
			this.swinging = false;
		}

		if (this.portableAttackPlaying && !portableFinished(event.getController()))
			return PlayState.CONTINUE;

		if (this.portableAttackPlaying) {
			this.portableAttackPlaying = false;
			portableReset(event.getController());
		}

		if (this.swinging || this.f_19804_.m_135370_(SHOOT)) {
			this.portableAttackPlaying = true;
			portableReset(event.getController());
			this.portablePlay(event.getController(), "animation.spiderbrood.aggressive", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		return PlayState.STOP;
	}

	private String portablePreviousProcedure = "empty";

	/**
	 * Each new request name resets the controller and plays it once. When it finishes,
	 * animationprocedure goes back to "empty" so movementPredicate takes over again. While the
	 * name stays the same, the clip just continues.
	 */
	private PlayState procedurePredicate(AnimationState<SpiderBroodEntity> event) {
		String request = this.animationprocedure;
		if (request.equals("empty")) {
			this.portablePreviousProcedure = "empty";
			portableReset(event.getController());
			return PlayState.STOP;
		}
		if (!request.equals(this.portablePreviousProcedure)) {
			portableReset(event.getController());
			this.portablePlay(event.getController(), request, "DEFAULT");
			this.portablePreviousProcedure = request;
			return PlayState.CONTINUE;
		}
		if (portableFinished(event.getController())) {
			this.animationprocedure = "empty";
			this.portablePreviousProcedure = "empty";
			portableReset(event.getController());
			return PlayState.STOP;
		}
		return PlayState.CONTINUE;
	}

	@Override
	protected void m_6153_() {
		++this.f_20919_;
		// The equality test makes removal happen once, when f_20919_ first reaches 30.
		if (this.f_20919_ == 30) {
			this.m_142687_(RemovalReason.KILLED);
		}
	}

	/**
	 * Returns the server-synced animation name.
	 */
	public String getSyncedAnimation() {
		// Unlike animationprocedure, which procedurePredicate resets to "empty" when a clip ends,
		// this keeps the last requested name.
		return this.f_19804_.m_135370_(ANIMATION);
	}

	/**
	 * Preview state is read at the moment this runs. A preview with a clip gets one "preview"
	 * controller; a static preview gets no controller. All other cases get the three normal
	 * controllers, each with a transition length of 4.
	 */
	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		if (this.geckoPreviewActive()) {
			if (!this.geckoPreviewStatic())
				data.add(new software.bernie.geckolib.core.animation.AnimationController(this, "preview", 0, event -> event.setAndContinue(this.geckoPreviewOneShot
						? software.bernie.geckolib.core.animation.RawAnimation.begin().thenPlayAndHold(this.geckoPreviewAnimation)
						: software.bernie.geckolib.core.animation.RawAnimation.begin().thenLoop(this.geckoPreviewAnimation))));
			return;
		}
		data.add(new AnimationController<>(this, "movement", 4, this::movementPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new AnimationController<>(this, "attacking", 4, this::attackingPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new AnimationController<>(this, "procedure", 4, this::procedurePredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
	}

	/**
	 * Shared by all instances through a concurrent set, so each unknown effect string is warned
	 * about at most once per run, whichever thread sees it first.
	 */
	private static final Set<String> UNKNOWN_PARTICLE_EFFECTS = ConcurrentHashMap.newKeySet();

	/**
	 * Spawns the particle keyframe effect if it names a registered simple particle.
	 * Unknown effects are logged once each.
	 */
	private void spawnKeyframeParticle(software.bernie.geckolib.core.keyframe.event.ParticleKeyframeEvent<SpiderBroodEntity> event) {
		String effect = event.getKeyframeData().getEffect();
		ResourceLocation id = ResourceLocation.m_135820_(effect);
		if (id != null && net.minecraft.core.registries.BuiltInRegistries.f_257034_.m_7745_(id) instanceof net.minecraft.core.particles.SimpleParticleType particle)
			this.m_9236_().m_7106_(particle, this.m_20185_(), this.m_20186_() + this.m_20206_() * 0.5D, this.m_20189_(), 0.0D, 0.0D, 0.0D);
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
	 * When not m_6084_, or when m_5803_ or m_20159_ is true, the state resets and baseline is
	 * returned. Otherwise the yaw turns toward f_20883_ by at most rate/20 degrees per tick and is
	 * interpolated by partial. Example: previous 0 and target 30 give current 9; partial 0.5
	 * returns 4.5.
	 */
	public float ultimateSampleVisualYaw(float partial, float baseline) {
		if (!this.m_6084_() || this.m_5803_() || this.m_20159_()) {
			this.ultimateVisualYawTick = Long.MIN_VALUE;
			return baseline;
		}
		if (!Float.isFinite(baseline))
			baseline = 0.0F;
		long now = this.f_19797_;
		long elapsed = now - this.ultimateVisualYawTick;
		float rate = 180.0F;
		if (!Float.isFinite(rate) || rate <= 0.0F)
			rate = 180.0F;
		// The first sample, or a tick counter that has gone backwards, starts from the wrapped
		// baseline. A later tick shifts current into previous. Either way, one tick is used as the
		// step.
		if (this.ultimateVisualYawTick == Long.MIN_VALUE || elapsed < 0L) {
			this.ultimateVisualYawPrevious = net.minecraft.util.Mth.m_14177_(baseline);
			elapsed = 1L;
		} else if (elapsed > 0L) {
			this.ultimateVisualYawPrevious = this.ultimateVisualYawCurrent;
			elapsed = 1L;
		}
		// Repeated calls within the same tick reuse the stored pair, so only partial changes the
		// result.
		if (this.ultimateVisualYawTick != now) {
			float desired = this.f_20883_;
			if (!Float.isFinite(desired))
				desired = baseline;
			float limit = rate / 20.0F * elapsed;
			float delta = net.minecraft.util.Mth.m_14177_(desired - this.ultimateVisualYawPrevious);
			this.ultimateVisualYawCurrent = net.minecraft.util.Mth.m_14177_(this.ultimateVisualYawPrevious + net.minecraft.util.Mth.m_14036_(delta, -limit, limit));
			this.ultimateVisualYawTick = now;
		}
		// A non-finite partial is treated as 0, which returns the previous yaw.
		float weight = Float.isFinite(partial) ? net.minecraft.util.Mth.m_14036_(partial, 0.0F, 1.0F) : 0.0F;
		float delta = net.minecraft.util.Mth.m_14177_(this.ultimateVisualYawCurrent - this.ultimateVisualYawPrevious);
		return net.minecraft.util.Mth.m_14177_(this.ultimateVisualYawPrevious + delta * weight);
	}

	@Override
	public boolean geckoAwcSmooth() {
		return true;
	}

	/**
	 * Matches the 180 used by ultimateSampleVisualYaw, which is 9 degrees per tick.
	 */
	@Override
	public float geckoAwcTurnRate() {
		return 180.0F;
	}

	/**
	 * Written only in the server branch of m_6075_; read by the climb check,
	 * isUsingSpiderWallClimb and the face lookup.
	 */
	private static final EntityDataAccessor<Boolean> SPIDER_WALL_CONTACT = SynchedEntityData.m_135353_(SpiderBroodEntity.class, EntityDataSerializers.f_135035_);

	// Climbing follows the synced wall contact flag and is disabled while AWC is active.
	@Override
	public boolean m_6147_() {
		if (this.geckoAwcActive())
			return false;
		return !this.m_20159_() && this.f_19804_.m_135370_(SPIDER_WALL_CONTACT);
	}

	/**
	 * Evaluated once, when the class loads, from Forge's ModList.
	 */
	private static final boolean HAS_AWC_WALL_POSE_API = net.minecraftforge.fml.ModList.get().isLoaded("awcapi");

	/**
	 * Reports the wall pose only when the "awcapi" mod is absent and the synced climb is on.
	 */
	public boolean isSpiderWallPoseActive() {
		return !HAS_AWC_WALL_POSE_API && this.isUsingSpiderWallClimb();
	}

	/**
	 * Holds a Direction ordinal, or -1 when there is no contact.
	 */
	private static final EntityDataAccessor<Integer> SPIDER_WALL_FACE = SynchedEntityData.m_135353_(SpiderBroodEntity.class, EntityDataSerializers.f_135028_);
	/**
	 * Tracks which dead target is being counted, so the count restarts when the target changes.
	 */
	private net.minecraft.world.entity.LivingEntity lastDeadAttackTarget;
	private int deadAttackTargetTicks;

	/**
	 * Reads back the ordinal written in m_6075_ with m_122376_; -1 gives null.
	 */
	public Direction syncedSpiderWallFace() {
		int face = this.f_19804_.m_135370_(SPIDER_WALL_FACE);
		return face < 0 ? null : Direction.m_122376_(face);
	}

	public record SpiderWallContact(Direction direction, double gap) {
	}

	public SpiderWallContact findSpiderWallContact() {
		return findSpiderWallContact(null);
	}

	/**
	 * Probes each horizontal side with the box grown by 0.125 toward it. The gap is the absolute
	 * result of Shapes.m_193135_ for a move of that length. A gap under 0.125 marks a wall, and
	 * the smallest gap wins, with ties going to the earlier direction. Example: north 0.03 and
	 * east 0.1 pick north. The preferred side returns at once whenever it is in reach.
	 */
	public SpiderWallContact findSpiderWallContact(Direction preferred) {
		AABB box = this.m_20191_();
		Level level = this.m_9236_();
		double reach = 0.125D;
		double nearest = reach;
		Direction wall = null;
		for (Direction direction : Direction.Plane.HORIZONTAL) {
			AABB probe = box.m_82363_(direction.m_122429_() * reach, 0.0D, direction.m_122431_() * reach);
			double gap = Math.abs(Shapes.m_193135_(direction.m_122434_(), box, level.m_186434_(this, probe), direction.m_122421_().m_122540_() * reach));
			if (direction == preferred && gap < reach)
				return new SpiderWallContact(direction, gap);
			if (gap < nearest) {
				nearest = gap;
				wall = direction;
			}
		}
		// With no side blocked, every gap equals reach, none is strictly smaller, and the result
		// is null.
		return wall == null ? null : new SpiderWallContact(wall, nearest);
	}

	public boolean isUsingSpiderWallClimb() {
		return this.m_6084_() && !this.m_20159_() && this.f_19804_.m_135370_(SPIDER_WALL_CONTACT);
	}

	/**
	 * Bails out with the AWC API loaded and in several m_ states, including any tick where
	 * m_20096_ is true. The movement runs along the wall face with a small push into the wall.
	 * Returning false hands the tick back to super's travel.
	 */
	private boolean steerAlongSpiderWall(Vec3 input) {
		if (HAS_AWC_WALL_POSE_API || !this.m_21515_() || this.m_20096_() || this.m_20160_()
				|| this.m_20069_() || this.m_20077_() || this.m_21255_() || !this.isUsingSpiderWallClimb())
			return false;
		// drive is capped at 1, and speed at 0.2; under 0.001 there is nothing to steer.
		double drive = Math.min(1.0D, Math.hypot(input.f_82479_, input.f_82481_));
		double speed = Math.min(0.2D, this.m_6113_() * drive);
		if (speed < 0.001D)
			return false;
		SpiderWallContact contact = this.findSpiderWallContact();
		if (contact == null)
			return false;
		Direction wall = contact.direction();
		Vec3 look = this.m_20252_(1.0F);
		// The look component along the wall's normal axis is dropped; the component along the wall
		// and the vertical one are kept.
		double tangentX = wall.m_122429_() == 0 ? look.f_82479_ : 0.0D;
		double tangentZ = wall.m_122431_() == 0 ? look.f_82481_ : 0.0D;
		double tangentY = look.f_82480_;
		LivingEntity target = this.m_5448_();
		// A live target above the mob shrinks the horizontal part and adds lift. Example: an east
		// wall with look (0,0,1) becomes (0, 0.25, 0.65), about 0.70 long. At speed 0.2 that moves
		// about 0.187 along z and 0.072 up.
		if (target != null && target.m_6084_() && target.m_20186_() > this.m_20186_()) {
			tangentX *= 0.65D;
			tangentZ *= 0.65D;
			tangentY += 0.25D;
		}
		// The 0.1 floor keeps a near-zero tangent from producing a huge factor.
		double tangentLength = Math.sqrt(tangentX * tangentX + tangentY * tangentY + tangentZ * tangentZ);
		double factor = speed / Math.max(0.1D, tangentLength);
		// Pushing by the gap plus 0.01 keeps the box touching the wall, so the contact search
		// still finds it next tick.
		double contactPush = contact.gap() + 0.01D;
		this.m_183634_();
		this.m_6478_(MoverType.SELF,
				new Vec3(tangentX * factor + wall.m_122429_() * contactPush, tangentY * factor, tangentZ * factor + wall.m_122431_() * contactPush));
		// Velocity is zeroed after the move, so leftover motion does not carry into the next tick.
		this.m_20256_(Vec3.f_82478_);
		this.m_267651_(true);
		return true;
	}

	// While climbing, moves along the touched horizontal wall face; otherwise uses the normal travel.
	@Override
	public void m_7023_(Vec3 input) {
		if (!this.steerAlongSpiderWall(input))
			super.m_7023_(input);
	}

	/**
	 * Runs on the server before each tick. A Player target for which m_7500_ or m_5833_ is true is
	 * dropped at once. A target for which m_21224_ is true is dropped on the third consecutive
	 * tick: the counts go 1, 2, 3, then it is cleared. Any other state resets the counter.
	 */
	private void clearInvalidAttackTarget() {
		LivingEntity target = this.m_5448_();
		if (target instanceof Player player && (player.m_7500_() || player.m_5833_())) {
			this.lastDeadAttackTarget = null;
			this.deadAttackTargetTicks = 0;
			this.m_6710_(null);
			return;
		}
		if (target != null && target.m_21224_()) {
			// A different dead target restarts the count from zero.
			if (target != this.lastDeadAttackTarget) {
				this.lastDeadAttackTarget = target;
				this.deadAttackTargetTicks = 0;
			}
			if (this.deadAttackTargetTicks < 3)
				this.deadAttackTargetTicks++;
			if (this.deadAttackTargetTicks >= 3)
				this.m_6710_(null);
			return;
		}
		this.lastDeadAttackTarget = null;
		this.deadAttackTargetTicks = 0;
	}
}
