/*
 * Defines a climbing arthropod mob. Its server side decides wall contact and climbing each tick
 * and syncs the result and animation requests through entity data. Its client side turns those
 * values into GeckoLib clips. The base tick refreshes climbing permission, drops stale targets,
 * runs the parent tick, then updates the synced wall-contact flag and wall face, which the travel
 * override, the climb check and the movement animation all read. Animation requests go through
 * setAnimation, which bumps a synced sequence number; clients notice the change and restart the
 * procedure controller, while the movement controller plays death, scurrying, grab or idle clips
 * only when no request is pending. One extra part entity follows the body rotation and forwards
 * damage, knockback and interaction to this mob.
 */
package net.lanvirel.entity;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.lanvirel.LanvirelMod;
import net.lanvirel.client.animation.MovementSpeedController;
import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.procedures.LanviRelSpawnConfigProcedure;
import net.lanvirel.procedures.BloodWormOnInitialEntitySpawnProcedure;
import net.lanvirel.procedures.DisableClimbingProcedure;
import net.lanvirel.procedures.WaterRoachOnEntityTickProcedure;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.Entity;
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
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraftforge.common.DungeonHooks;
import net.minecraftforge.entity.PartEntity;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.network.PlayMessages;
import net.minecraftforge.registries.ForgeRegistries;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.Animation;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.keyframe.event.ParticleKeyframeEvent;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

public class RoachRiverspawnEntity extends Monster implements GeckoPreviewEntity, GeoEntity,AwcEnabled, MovementAnimationAccess, AttackboxDimensions, IdleAnimationAccess {
	/**
	 * Set by the preview host; makes the preview controller play the clip once and hold its last
	 * frame instead of looping it.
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
	 * Null means no preview, an empty string means a static preview with no controller at all, and
	 * any other value names the clip the preview controller plays.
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
		// Null is stored as the empty string, so configuring with null still turns preview on, but
		// in the static form.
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
	 * Each of these synced accessors must get a default in the data-definition override below
	 * before it is read or written.
	 */
	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.m_135353_(RoachRiverspawnEntity.class, EntityDataSerializers.f_135035_);
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.m_135353_(RoachRiverspawnEntity.class, EntityDataSerializers.f_135030_);
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.m_135353_(RoachRiverspawnEntity.class, EntityDataSerializers.f_135030_);
	public static final EntityDataAccessor<Boolean> DATA_shiny = SynchedEntityData.m_135353_(RoachRiverspawnEntity.class, EntityDataSerializers.f_135035_);
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	private boolean swinging;
	private boolean lastloop;
	private long lastSwing;
	/**
	 * Current procedure clip name on this side; "empty" means no request, which lets the movement
	 * controller run.
	 */
	public String animationprocedure = "empty";

	private String procedureControllerRequester = "";
	/**
	 * Tick of the last real movement seen while climbing; Long.MIN_VALUE means none, so the
	 * grace-window check below cannot match.
	 */
	private long ultimateLastClimbMotionTick = Long.MIN_VALUE;

	/**
	 * While climbing, any motion since the previous tick refreshes the stored tick, and the clip
	 * keeps counting as moving for a short grace window so brief stalls on a wall do not flash
	 * idle. Example: motion last seen at tick 50 keeps this true at ticks 51 to 53 and false at 54
	 * unless motion resumes. Off the wall the stored tick is reset and only the raw position delta
	 * decides.
	 */
	private boolean ultimateAnimationMoving(boolean geckoMoving) {
		if (this.m_6147_()) {
			if (ultimateActualMotion(geckoMoving, this.m_20185_() - this.f_19854_, this.m_20186_() - this.f_19855_, this.m_20189_() - this.f_19856_, true)) {
				this.ultimateLastClimbMotionTick = this.f_19797_;
				return true;
			}
			// Keep reporting movement for a few ticks after the last climb motion.
			if (this.ultimateLastClimbMotionTick <= this.f_19797_ && this.ultimateLastClimbMotionTick >= this.f_19797_ - 3L) {
				return true;
			}
		} else {
			this.ultimateLastClimbMotionTick = Long.MIN_VALUE;
		}
		return ultimateActualMotion(geckoMoving, this.m_20185_() - this.f_19854_, this.m_20186_() - this.f_19855_, this.m_20189_() - this.f_19856_, true);
	}

	/**
	 * Comparing the squared distance with 0.000001 means a move must exceed 0.001 blocks;
	 * includeVertical adds the Y delta. A NaN or infinite delta counts as not moving.
	 */
	private static boolean ultimateActualMotion(boolean geckoMoving, double dX, double dY, double dZ, boolean includeVertical) {
		if (!Double.isFinite(dX) || !Double.isFinite(dY) || !Double.isFinite(dZ))
			return false;
		double distance = dX * dX + dZ * dZ + (includeVertical ? dY * dY : 0.0D);
		return distance > 0.000001D;
	}

	/**
	 * Client-side construction from a Forge spawn message; the message contents are not read, and
	 * the registered type is used instead.
	 */
	public RoachRiverspawnEntity(PlayMessages.SpawnEntity packet, Level world) {
		this(LanvirelModEntities.ROACH_RIVERSPAWN.get(), world);
	}

	public RoachRiverspawnEntity(EntityType<RoachRiverspawnEntity> type, Level world) {
		super(type, world);
		// Reserves consecutive ids from the shared atomic counter, one for this mob and one per
		// part. Example with one part and the counter at 100: getAndAdd(2) returns 100, the mob
		// gets 101, the id override gives the part 102, and the counter is left at 102 so the next
		// entity takes 103.
		this.m_20234_(f_19843_.getAndAdd(bonusAttackHitboxes.length + 1) + 1);
		// Places the part from the current body rotation, then records that placement as each
		// part's previous position.
		updateBonusAttackHitboxPosition();
		for (BonusAttackHitbox part : bonusAttackHitboxes)
			part.m_146867_();
		// Forces the first high-flight probe to run even when world time equals this field's
		// default of 0.
		highFlightCheckTick = Long.MIN_VALUE;
		f_21364_ = 0;
		m_21557_(false);
		m_274367_(0.6f);
	}

	@Override
	protected void m_8097_() {
		super.m_8097_();
		this.f_19804_.m_135372_(CLIMBING_ALLOWED, false);
		this.f_19804_.m_135372_(SPIDER_WALL_CONTACT, false);
		this.f_19804_.m_135372_(SPIDER_WALL_FACE, -1);
		this.f_19804_.m_135372_(PORT_BUILTIN_SEQUENCE, 0);
		this.f_19804_.m_135372_(SHOOT, false);
		this.f_19804_.m_135372_(ANIMATION, "undefined");
		this.f_19804_.m_135372_(TEXTURE, "waterroach");
		this.f_19804_.m_135372_(DATA_shiny, false);
	}

	public void setTexture(String texture) {
		this.f_19804_.m_135381_(TEXTURE, texture);
	}

	public String getTexture() {
		return (String) this.f_19804_.m_135370_(TEXTURE);
	}

	public Packet<ClientGamePacketListener> m_5654_() {
		return NetworkHooks.getEntitySpawningPacket(this);
	}

	/**
	 * Wall-climber navigation lets paths continue up vertical surfaces, matching the wall-contact
	 * climbing handled in this class.
	 */
	protected PathNavigation m_6037_(Level world) {
		return new WallClimberNavigation(this, world);
	}

	@Override
	protected void m_8099_() {
		// Target goals go to one selector and movement goals to another; each selector orders its
		// goals by its own priority numbers, lowest first.
		super.m_8099_();
		// Retaliation targeting starts and continues only while the tarantula procedure accepts
		// this entity.
		this.f_21346_.m_25352_(1, new HurtByTargetGoal(this) {
			@Override
			public boolean m_8036_() {
				double x = RoachRiverspawnEntity.this.m_20185_();
				double y = RoachRiverspawnEntity.this.m_20186_();
				double z = RoachRiverspawnEntity.this.m_20189_();
				Entity entity = RoachRiverspawnEntity.this;
				Level world = RoachRiverspawnEntity.this.m_9236_();
				return super.m_8036_() && net.lanvirel.procedures.TarantulaAvoidTargetsProcedure.execute(entity);
			}

			@Override
			public boolean m_8045_() {
				double x = RoachRiverspawnEntity.this.m_20185_();
				double y = RoachRiverspawnEntity.this.m_20186_();
				double z = RoachRiverspawnEntity.this.m_20189_();
				Entity entity = RoachRiverspawnEntity.this;
				Level world = RoachRiverspawnEntity.this.m_9236_();
				return super.m_8045_() && net.lanvirel.procedures.TarantulaAvoidTargetsProcedure.execute(entity);
			}
		}.m_26044_());
		// Melee chase at speed modifier 2.5, gated by the same procedure; the override that takes
		// the target returns a fixed 1.0 whatever target is passed.
		this.f_21345_.m_25352_(2, new MeleeAttackGoal(this, 2.5, true) {
			@Override
			protected double m_6639_(LivingEntity entity) {
				return 1.0;
			}

			@Override
			public boolean m_8036_() {
				double x = RoachRiverspawnEntity.this.m_20185_();
				double y = RoachRiverspawnEntity.this.m_20186_();
				double z = RoachRiverspawnEntity.this.m_20189_();
				Entity entity = RoachRiverspawnEntity.this;
				Level world = RoachRiverspawnEntity.this.m_9236_();
				return super.m_8036_() && net.lanvirel.procedures.TarantulaAvoidTargetsProcedure.execute(entity);
			}

			@Override
			public boolean m_8045_() {
				double x = RoachRiverspawnEntity.this.m_20185_();
				double y = RoachRiverspawnEntity.this.m_20186_();
				double z = RoachRiverspawnEntity.this.m_20189_();
				Entity entity = RoachRiverspawnEntity.this;
				Level world = RoachRiverspawnEntity.this.m_9236_();
				return super.m_8045_() && net.lanvirel.procedures.TarantulaAvoidTargetsProcedure.execute(entity);
			}
		});
		// Flee from these four mob types within 6 blocks, with walk modifier 1 and sprint modifier
		// 2.
		this.f_21345_.m_25352_(3, new AvoidEntityGoal(this, ArthropleuraAbominationEntity.class, (float) 6, 1, 2));
		this.f_21345_.m_25352_(4, new AvoidEntityGoal(this, CentipedeEvictorEntity.class, (float) 6, 1, 2));
		this.f_21345_.m_25352_(5, new AvoidEntityGoal(this, CentipedeEvictorLarvaeEntity.class, (float) 6, 1, 2));
		this.f_21345_.m_25352_(6, new AvoidEntityGoal(this, CentipedeStalkerEntity.class, (float) 6, 1, 2));
		// Players are avoided only while the shiny procedure returns true for this entity, with a
		// faster sprint modifier of 2.5.
		this.f_21345_.m_25352_(7, new AvoidEntityGoal<Player>(this, Player.class, (float) 6, 1, 2.5) {
			@Override
			public boolean m_8036_() {
				double x = RoachRiverspawnEntity.this.m_20185_();
				double y = RoachRiverspawnEntity.this.m_20186_();
				double z = RoachRiverspawnEntity.this.m_20189_();
				Entity entity = RoachRiverspawnEntity.this;
				Level world = RoachRiverspawnEntity.this.m_9236_();
				return super.m_8036_() && net.lanvirel.procedures.RoachShinyProcedure.execute(entity);
			}

			@Override
			public boolean m_8045_() {
				double x = RoachRiverspawnEntity.this.m_20185_();
				double y = RoachRiverspawnEntity.this.m_20186_();
				double z = RoachRiverspawnEntity.this.m_20189_();
				Entity entity = RoachRiverspawnEntity.this;
				Level world = RoachRiverspawnEntity.this.m_9236_();
				return super.m_8045_() && net.lanvirel.procedures.RoachShinyProcedure.execute(entity);
			}
		});
		// Hunts the named mite type; the two booleans are the vanilla goal's must-see and
		// must-reach checks.
		this.f_21346_.m_25352_(8, new NearestAttackableTargetGoal(this, BeetleTickMiteEntity.class, true, true));
		// Lower-priority idle behaviours: follow nearby mobs, drift back toward villages, stroll,
		// look around and stay afloat in liquid.
		this.f_21345_.m_25352_(9, new FollowMobGoal(this, 0.5, (float) 30, (float) 3));
		this.f_21345_.m_25352_(10, new MoveBackToVillageGoal(this, 0.6, false));
		this.f_21345_.m_25352_(11, new RandomStrollGoal(this, 1));
		this.f_21345_.m_25352_(12, new RandomLookAroundGoal(this));
		this.f_21345_.m_25352_(13, new FloatGoal(this));
	}

	@Override
	public MobType m_6336_() {
		return MobType.f_21642_;
	}

	@Override
	public SoundEvent m_7515_() {
		// Each sound is resolved by id from the Forge sound registry on every call, so the mod
		// sound must be registered under exactly this id.
		return ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("lanvirel:creepy_arthropod_tiny"));
	}

	@Override
	public SoundEvent m_7975_(DamageSource ds) {
		return ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.generic.hurt"));
	}

	@Override
	public SoundEvent m_5592_() {
		return ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.generic.death"));
	}

	@Override
	public boolean m_6469_(DamageSource source, float amount) {
		// Eight damage types, plus any damage delivered directly by a thrown potion or an effect
		// cloud, are refused before the normal damage path. Returning false means no damage was
		// taken, and this also applies to hits forwarded from the part.
		if (source.m_276093_(DamageTypes.f_268631_))
			return false;
		if (source.m_7640_() instanceof ThrownPotion || source.m_7640_() instanceof AreaEffectCloud)
			return false;
		if (source.m_276093_(DamageTypes.f_268671_))
			return false;
		if (source.m_276093_(DamageTypes.f_268585_))
			return false;
		if (source.m_276093_(DamageTypes.f_268722_))
			return false;
		if (source.m_276093_(DamageTypes.f_268565_))
			return false;
		if (source.m_276093_(DamageTypes.f_268493_))
			return false;
		if (source.m_276093_(DamageTypes.f_268641_))
			return false;
		return super.m_6469_(source, amount);
	}

	@Override
	public SpawnGroupData m_6518_(ServerLevelAccessor world, DifficultyInstance difficulty, MobSpawnType reason, @Nullable SpawnGroupData livingdata, @Nullable CompoundTag tag) {
		// The spawn procedure runs after the parent has finished its own setup, and the parent's
		// group data is returned unchanged.
		SpawnGroupData retval = super.m_6518_(world, difficulty, reason, livingdata, tag);
		BloodWormOnInitialEntitySpawnProcedure.execute(world, this);
		return retval;
	}

	@Override
	public void m_7380_(CompoundTag compound) {
		// Texture, shiny flag and the synced animation name persist under these keys; the sequence
		// counter and climbing state are not saved.
		super.m_7380_(compound);
		compound.m_128359_("Texture", this.getTexture());
		compound.m_128379_("Datashiny", (Boolean) this.f_19804_.m_135370_(DATA_shiny));
		compound.m_128359_("AnimationProcedure", (String) this.f_19804_.m_135370_(ANIMATION));
	}

	@Override
	public void m_7378_(CompoundTag compound) {
		super.m_7378_(compound);
		// Each key is optional, so data that lacks a key keeps the default from the
		// data-definition step.
		if (compound.m_128441_("Texture"))
			this.setTexture(compound.m_128461_("Texture"));
		if (compound.m_128441_("AnimationProcedure"))
			this.f_19804_.m_135381_(ANIMATION, compound.m_128461_("AnimationProcedure"));
		if (compound.m_128441_("Datashiny"))
			this.f_19804_.m_135381_(DATA_shiny, compound.m_128471_("Datashiny"));
	}

	@Override
	public void m_6075_() {
		if (!m_9236_().m_5776_()) {
			this.f_19804_.m_135381_(CLIMBING_ALLOWED, evaluateClimbingCondition());
		}
		geckoUpdateClimbingControls();
		if (!m_9236_().m_5776_()) {
			clearInvalidAttackTarget();
		}
		super.m_6075_();
		if (!m_9236_().m_5776_()) {
			LivingEntity attackTarget = m_5448_();
			// A live target more than one block below the feet blocks wall contact. Example: with
			// the mob at y 62 and the target at 60.5, the check 60.5 >= 61 fails and contact turns
			// off.
			boolean targetWithinClimbHeight = attackTarget == null || !attackTarget.m_6084_()
					|| attackTarget.m_20186_() >= m_20186_() - 1.0D;
			// Contact starts on a horizontal collision and is kept while off the ground as long as
			// a wall lies within the probe distance; being a passenger, lacking permission or an
			// active AWC each turn it off.
			this.f_19804_.m_135381_(SPIDER_WALL_CONTACT,
					(this.f_19862_ || ((Boolean) this.f_19804_.m_135370_(SPIDER_WALL_CONTACT) && !m_20096_() && findSpiderWallContact() != null))
							&& !m_20159_() && targetWithinClimbHeight && geckoClimbingAllowed() && !geckoAwcActive());
			// Passing the previously synced face makes the search keep the same wall while it is
			// still in range, so the face does not flip between two walls at a corner.
			SpiderWallContact wallContact = (Boolean) this.f_19804_.m_135370_(SPIDER_WALL_CONTACT)
					? findSpiderWallContact(syncedSpiderWallFace()) : null;
			this.f_19804_.m_135381_(SPIDER_WALL_FACE, wallContact == null ? -1 : wallContact.direction().ordinal());
		}
		if (m_9236_().m_5776_()) {
			// Client only: picks up any newly synced animation request before the tick procedure
			// runs.
			applyPortableControllerAnimations();
			applyPortableBuiltinAnimation();
		}
		WaterRoachOnEntityTickProcedure.execute(m_9236_(), this.m_20186_(), this);
		// Dimensions are refreshed every tick so the scaled size below is applied.
		m_6210_();
	}

	@Override
	public EntityDimensions m_6972_(Pose pose) {
		// Scales the parent's size for the pose by 0.8; for example, a 1.0 by 0.5 box becomes 0.8
		// by 0.4.
		return super.m_6972_(pose).m_20388_(0.8f);
	}

	public static void init() {
		// Ground spawn placement on the no-leaves motion-blocking heightmap, with the position
		// check delegated to the shared spawn config procedure. This also adds the type as a
		// dungeon spawner mob with weight 180. It needs the registered entity type to exist,
		// because it calls get() on it.
		SpawnPlacements.m_21754_(LanvirelModEntities.ROACH_RIVERSPAWN.get(), SpawnPlacements.Type.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
			(entityType, world, reason, pos, random) -> {
				int x = pos.m_123341_();
				int y = pos.m_123342_();
				int z = pos.m_123343_();
				return LanviRelSpawnConfigProcedure.execute(world, x, y, z);
			});
		DungeonHooks.addDungeonMob(LanvirelModEntities.ROACH_RIVERSPAWN.get(), 180);
	}

	public static AttributeSupplier.Builder createAttributes() {
		// Starts from the plain mob attribute set and overrides six values.
		AttributeSupplier.Builder builder = Mob.m_21552_();
		builder = builder.m_22268_(Attributes.f_22279_, 0.24);
		builder = builder.m_22268_(Attributes.f_22276_, 20);
		builder = builder.m_22268_(Attributes.f_22284_, 3);
		builder = builder.m_22268_(Attributes.f_22281_, 1);
		builder = builder.m_22268_(Attributes.f_22277_, 15);
		builder = builder.m_22268_(Attributes.f_22282_, 2);
		return builder;
	}

	private String portableProcedureOwner = "";
	/**
	 * Synced counter that is bumped on every accepted animation request; clients compare it with
	 * their last received value to detect a new or repeated request.
	 */
	private static final EntityDataAccessor<Integer> PORT_BUILTIN_SEQUENCE = SynchedEntityData.m_135353_(RoachRiverspawnEntity.class, EntityDataSerializers.f_135028_);
	/**
	 * Client copy of the last sequence value handled.
	 */
	private int portableBuiltinReceived;
	/**
	 * Tick of the last setAnimation call; Integer.MIN_VALUE means none, which disables the
	 * duplicate check for the first request.
	 */
	private int portableBuiltinLastRequest = Integer.MIN_VALUE;

	public void applyPortableBuiltinAnimation() {
		// When the sequence changes, this copies the synced name locally and clears the
		// previous-procedure marker, so the procedure controller restarts even if the same clip
		// name is sent twice.
		int sequence = (Integer) this.f_19804_.m_135370_(PORT_BUILTIN_SEQUENCE);
		if (sequence != this.portableBuiltinReceived) {
			this.portableBuiltinReceived = sequence;
			this.animationprocedure = (String) this.f_19804_.m_135370_(ANIMATION);
			this.portablePreviousProcedure = "empty";
		}
	}

	/**
	 * Clears the owner recorded by setControllerAnimation, which sets it again after this returns.
	 * Null, blank and "undefined" are all treated as a stop request.
	 */
	public void setAnimation(String animation) {
		this.portableProcedureOwner = "";
		if (animation == null || animation.isBlank() || animation.equals("undefined"))
			animation = "empty";
		// Repeated requests for the same clip on consecutive ticks are ignored.
		// Bumping the synced sequence makes clients restart the requested clip.
		if (animation.equals(this.animationprocedure) && this.portableBuiltinLastRequest != Integer.MIN_VALUE
				&& this.f_19797_ - this.portableBuiltinLastRequest <= 1) {
			// The window slides, so a caller repeating the same clip every tick keeps being
			// ignored. Example: a request at tick 100 starts the clip, a repeat at tick 101 is
			// dropped, and a repeat at tick 103 (2 ticks after 101) restarts it.
			this.portableBuiltinLastRequest = this.f_19797_;
			return;
		}
		this.portableBuiltinLastRequest = this.f_19797_;
		this.animationprocedure = animation;
		this.portablePreviousProcedure = "empty";
		// The server sets the name and then the bumped sequence; clients act on them in
		// applyPortableBuiltinAnimation.
		this.f_19804_.m_135381_(ANIMATION, animation);
		this.f_19804_.m_135381_(PORT_BUILTIN_SEQUENCE, (Integer) this.f_19804_.m_135370_(PORT_BUILTIN_SEQUENCE) + 1);
	}

	private void applyPortableControllerAnimations() {
	}

	/**
	 * Every controller name shares one procedure slot. A stop request from a named controller that
	 * does not own the current clip is ignored, so it cannot cancel a clip that another controller
	 * started; a null or blank controller can stop any clip. Example: "attack" starts a bite, then
	 * "walk" sending empty is dropped, while "attack" sending empty stops it.
	 */
	public void setControllerAnimation(String controller, String animation) {
		if (animation == null || animation.isBlank())
			animation = "empty";
		String slot = controller == null ? "" : controller;
		switch (slot) {
			default -> {
				if ("empty".equals(animation) && !slot.isBlank() && !slot.equals(this.portableProcedureOwner))
					return;
				this.setAnimation(animation);
				this.portableProcedureOwner = slot;
			}
		}
	}

	/**
	 * All controller names, including null, read the same single procedure slot.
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

	private static boolean portableFinished(AnimationController<?> controller) {
		return controller.hasAnimationFinished();
	}

	/**
	 * Stops the controller and forces a reset, so the next clip set on it starts from its first
	 * frame.
	 */
	private static void portableReset(AnimationController<?> controller) {
		controller.stop();
		controller.forceAnimationReset();
	}

	/**
	 * Maps a mode name to a GeckoLib sequence. LOOP repeats the clip, HOLD freezes on the last
	 * frame, DEFAULT plays it once through thenPlay, and any other string, such as "PLAY_ONCE",
	 * plays it once with an explicit loop type.
	 */
	private void portablePlay(AnimationController<?> controller, String animation, String mode) {
		RawAnimation raw = switch (mode) {
			case "LOOP" -> RawAnimation.begin().thenLoop(animation);
			case "HOLD" -> RawAnimation.begin().thenPlayAndHold(animation);
			case "DEFAULT" -> RawAnimation.begin().thenPlay(animation);
			default -> RawAnimation.begin().then(animation, Animation.LoopType.PLAY_ONCE);
		};
		controller.setAnimation(raw);
	}

	/**
	 * Yields to the procedure controller whenever a request is pending. Otherwise the first
	 * matching case wins: dying, then the m_20072_ check, then airborne over an open block while
	 * not in the built-in wall pose, then movement, with idle as the fallback.
	 */
	private PlayState movementPredicate(AnimationState<RoachRiverspawnEntity> event) {
		if (!this.animationprocedure.equals("empty")) {
			return PlayState.STOP;
		}
		if (this.m_21224_()) {
			portablePlay(event.getController(), "animation.waterroach.death", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		if (this.m_20072_()) {
			portablePlay(event.getController(), "animation.waterroach.scurrying", "LOOP");
			return PlayState.CONTINUE;
		}
		// Grab plays only when the block directly below is open, and is suppressed while the
		// built-in wall pose is showing.
		if (!isSpiderWallPoseActive() && isHighFlightActive()) {
			portablePlay(event.getController(), "animation.waterroach.grab", "LOOP");
			return PlayState.CONTINUE;
		}
		if (ultimateAnimationMoving(event.isMoving())) {
			portablePlay(event.getController(), "animation.waterroach.scurrying", "LOOP");
			return PlayState.CONTINUE;
		}
		portablePlay(event.getController(), "animation.waterroach.idle", "LOOP");
		return PlayState.CONTINUE;
	}

	private String portablePreviousProcedure = "empty";

	/**
	 * A small state machine on the client's copy of the request. Empty stops and resets the
	 * controller. A name different from the last one started resets the controller and plays the
	 * clip once. The same name keeps running until GeckoLib reports it finished, then the local
	 * request returns to empty so the movement controller resumes; the synced name is left
	 * unchanged.
	 */
	private PlayState procedurePredicate(AnimationState<RoachRiverspawnEntity> event) {
		String request = this.animationprocedure;
		if (request.equals("empty")) {
			this.portablePreviousProcedure = "empty";
			portableReset(event.getController());
			return PlayState.STOP;
		}
		if (!request.equals(this.portablePreviousProcedure)) {
			portableReset(event.getController());
			portablePlay(event.getController(), request, "DEFAULT");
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

	/**
	 * Removes the body when the death counter reaches 30, which is 1.5 seconds at the standard 20
	 * ticks per second. The counter rises by one per call, so the equality check fires exactly
	 * once.
	 */
	protected void m_6153_() {
		++this.f_20919_;
		if (this.f_20919_ == 30) {
			this.m_142687_(RemovalReason.KILLED);
		}
	}

	/**
	 * Reads the synced name directly, which can differ from the local procedure field after a clip
	 * has finished on the client.
	 */
	public String getSyncedAnimation() {
		return this.f_19804_.m_135370_(ANIMATION);
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		if (this.geckoPreviewActive()) {
			if (!this.geckoPreviewStatic()) {
				data.add(new MovementSpeedController<>(this, "preview", 0, event -> event.setAndContinue(this.geckoPreviewOneShot ? RawAnimation.begin().thenPlayAndHold(this.geckoPreviewAnimation) : RawAnimation.begin().thenLoop(this.geckoPreviewAnimation))));
			}
			return;
		}
		data.add(new MovementSpeedController<>(this, "movement", 9, this::movementPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new MovementSpeedController<>(this, "procedure", 9, this::procedurePredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
	}

	/**
	 * Shared by all instances and safe for concurrent adds, so each unknown effect string is
	 * logged only once while the class stays loaded.
	 */
	private static final Set<String> UNKNOWN_PARTICLE_EFFECTS = ConcurrentHashMap.newKeySet();

	private void spawnKeyframeParticle(ParticleKeyframeEvent<RoachRiverspawnEntity> event) {
		String effect = event.getKeyframeData().getEffect();
		// An unparsable effect gives null here. Only particle types without options can be spawned
		// from a bare id, and they appear at the mob's mid-height with zero velocity.
		ResourceLocation id = ResourceLocation.m_135820_(effect);
		if (id != null && BuiltInRegistries.f_257034_.m_7745_(id) instanceof SimpleParticleType particle) {
			this.m_9236_().m_7106_(particle, this.m_20185_(), this.m_20186_() + this.m_20206_() * 0.5D,
					this.m_20189_(), 0.0D, 0.0D, 0.0D);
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
		// Index 0 is the single part defined below.
		return this.bonusAttackHitboxes[0];
	}

	/**
	 * One 1.5 by 1.0 part with zero offsets and a damage multiplier of 1; its empty bone name
	 * makes it active from construction.
	 */
	private final BonusAttackHitbox[] bonusAttackHitboxes = {
			new BonusAttackHitbox(this, "", 1.5F, 1.0F, 0.0, 0.0, 0.0, 1.0F, "", "")
	};
	private boolean ultimateForwardingBonusDamage;
	/**
	 * World time of the last high-flight probe, and that probe's cached result.
	 */
	private long highFlightCheckTick;
	private boolean highFlightClear;

	@Override
	public boolean isMultipartEntity() {
		return true;
	}

	@Override
	public PartEntity<?>[] getParts() {
		return this.bonusAttackHitboxes;
	}

	@Override
	public void m_20234_(int entityId) {
		super.m_20234_(entityId);
		if (this.bonusAttackHitboxes == null)
			return;
		for (int i = 0; i < this.bonusAttackHitboxes.length; i++)
			this.bonusAttackHitboxes[i].m_20234_(entityId + i + 1);
	}

	@Override
	public void m_6034_(double x, double y, double z) {
		// Moving the mob moves its parts at once, not only at the end of the tick.
		super.m_6034_(x, y, z);
		updateBonusAttackHitboxPosition();
	}

	private void updateBonusAttackHitboxPosition() {
		if (this.bonusAttackHitboxes == null)
			return;
		// Rotates each part's right and forward offset by body yaw. Example at yaw 0 (sin 0, cos
		// 1): x is the mob's x minus right, and z is the mob's z plus forward. At yaw 90 (sin 1,
		// cos 0): x is the mob's x minus forward, and z is the mob's z minus right.
		double radians = Math.toRadians(this.f_20883_);
		double sin = Math.sin(radians);
		double cos = Math.cos(radians);
		for (BonusAttackHitbox part : this.bonusAttackHitboxes) {
			part.m_6034_(
					this.m_20185_() - cos * part.right - sin * part.forward,
					this.m_20186_() + part.up,
					this.m_20189_() - sin * part.right + cos * part.forward);
		}
	}

	@Override
	public void m_8119_() {
		for (BonusAttackHitbox part : this.bonusAttackHitboxes)
			part.m_146867_();
		super.m_8119_();
		updateBonusAttackHitboxPosition();
	}

	/**
	 * Part entity that stands in for the mob: it is never saved and never pushable, it counts as
	 * the same entity as its parent, and it forwards damage, interaction and pushes to the parent.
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
		private boolean boneActive;
		private long ordinaryPoseStart;
		private int ordinaryBlendTicks;
		private Vec3 worldPose;

		@Override
		public LivingEntity attackboxParent() {
			return (LivingEntity) this.getParent();
		}

		private String ordinaryPoseClip = "";
		private Vec3 blendFrom;
		private Vec3 movementPose;
		private String sampledOverlay = "";
		private double sampledOverlayTime;
		private Vec3 pose;

		private BonusAttackHitbox(RoachRiverspawnEntity parent, String name, float width, float height, double right,
				double up, double forward, float damageMultiplier, String bone, String controller) {
			super(parent);
			this.name = name;
			this.bone = bone;
			this.controller = controller;
			// Only parts tied to a named bone start inactive; with an empty bone name the part is
			// active from the start.
			this.boneActive = bone.isEmpty();
			this.size = net.minecraft.world.entity.EntityDimensions.m_20398_(width, height);
			this.right = right;
			this.up = up;
			this.forward = forward;
			this.damageMultiplier = damageMultiplier;
			m_6210_();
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
		public net.minecraft.world.entity.EntityDimensions m_6972_(Pose pose) {
			// Falls back to the parent size if this is called before the size field has been
			// assigned, such as from the superclass constructor.
			return this.size == null ? super.m_6972_(pose) : this.size;
		}

		@Override
		public boolean m_6087_() {
			// Active only while the part is active and the parent is alive; this also gates
			// interaction and damage below.
			return this.boneActive && ((RoachRiverspawnEntity) this.getParent()).m_6084_();
		}

		public boolean m_6094_() {
			return false;
		}

		@Override
		public boolean m_7306_(Entity entity) {
			// Treats the parent as the same entity, so checks comparing against the part also
			// match the mob.
			return this == entity || this.getParent() == entity;
		}

		@Override
		public InteractionResult m_6096_(Player player, InteractionHand hand) {
			return this.m_6087_() ? ((RoachRiverspawnEntity) this.getParent()).m_6096_(player, hand) : InteractionResult.PASS;
		}

		@Override
		public net.minecraft.world.InteractionResult m_7111_(Player player, Vec3 vector, InteractionHand hand) {
			if (!this.m_6087_())
				return InteractionResult.PASS;
			// Shifts the hit vector by the part's offset from the parent, turning a position
			// relative to the part into one relative to the mob.
			return ((RoachRiverspawnEntity) this.getParent()).m_7111_(player, vector.m_82520_(this.m_20185_() - ((RoachRiverspawnEntity) this.getParent()).m_20185_(),
					this.m_20186_() - ((RoachRiverspawnEntity) this.getParent()).m_20186_(),
					this.m_20189_() - ((RoachRiverspawnEntity) this.getParent()).m_20189_()), hand);
		}

		@Override
		public boolean m_6469_(DamageSource source, float amount) {
			// Damage passes only when the shared attackbox rule allows it. It is scaled by the
			// part's multiplier (for example, 4 damage times 1.0 stays 4) and applied while the
			// PartHit scope is open; try-with-resources closes that scope even if the hurt call
			// throws.
			if (this.m_6087_() && AttackboxDimensions.canReceiveAttack(this, source)) {
				try (AttackboxDimensions.PartHit hit = AttackboxDimensions.PartHit.open(this)) {
					return ((RoachRiverspawnEntity) this.getParent()).ultimateHurtBonus(source, amount * this.damageMultiplier);
				}
			}
			return false;
		}

		@Override
		public void m_5997_(double x, double y, double z) {
			// Pushes become knockback on the living parent, using only the horizontal length and
			// the reversed direction, so a purely vertical push does nothing.
			double length = Math.sqrt(x * x + z * z);
			if (length > 0.0D && ((RoachRiverspawnEntity) this.getParent()).m_6084_())
				((RoachRiverspawnEntity) this.getParent()).m_147240_(length, -x, -z);
		}

		@Override
		protected void m_8097_() {
		}

		@Override
		protected void m_7378_(CompoundTag tag) {
		}

		@Override
		protected void m_7380_(CompoundTag tag) {
		}

		@Override
		public boolean m_142391_() {
			return false;
		}
	}

	/**
	 * Runs the mob's own damage path with a flag set, restoring the previous value in finally so
	 * nested or failing calls leave it as it was. On the server, a hit that landed with positive
	 * damage from a living attacker other than this mob is passed to that attacker through
	 * m_21335_.
	 */
	public boolean ultimateHurtBonus(DamageSource source, float amount) {
		boolean previousForwardingBonusDamage = this.ultimateForwardingBonusDamage;
		this.ultimateForwardingBonusDamage = true;
		try {
			boolean hurt = this.m_6469_(source, amount);
			if (!m_9236_().m_5776_() && hurt && amount > 0.0F && source.m_7639_() instanceof LivingEntity attacker && attacker != this)
				attacker.m_21335_(this);
			return hurt;
		} finally {
			this.ultimateForwardingBonusDamage = previousForwardingBonusDamage;
		}
	}

	/**
	 * Cached per world game time, so repeated calls in one tick share one block lookup. The loop
	 * checks only the single block below the feet: the mob counts as in high flight when it is off
	 * the ground and that block has an empty collision shape. Example: a jump over a slab gives
	 * false, and a jump over air gives true.
	 */
	private boolean isHighFlightActive() {
		if (this.m_20096_())
			return false;
		long tick = this.m_9236_().m_46467_();
		if (this.highFlightCheckTick != tick) {
			Level level = this.m_9236_();
			BlockPos.MutableBlockPos probe = this.m_20183_().m_122032_();
			this.highFlightClear = true;
			for (int distance = 0; distance < 1; distance++) {
				probe.m_122173_(Direction.DOWN);
				if (!level.m_8055_(probe).m_60812_(level, probe).m_83281_()) {
					this.highFlightClear = false;
					break;
				}
			}
			this.highFlightCheckTick = tick;
		}
		return this.highFlightClear;
	}

	@Override
	public boolean geckoAwcSmooth() {
		return false;
	}

	@Override
	public float geckoAwcTurnRate() {
		return 180.0F;
	}

	@Override
	public double movementAnimationMultiplier(String animation) {
		if (animation == null || this.geckoPreviewActive())
			return Double.NaN;
		if ("animation.waterroach.scurrying".equals(animation)) {
			return MovementAnimationAccess.factor(this.m_20185_() - this.f_19854_,
					this.m_20186_() - this.f_19855_,
					this.m_20189_() - this.f_19856_,
					true, 10.0D, 0.0D, 3.0D);
		}
		if ("animation.waterroach.grab".equals(animation)) {
			return MovementAnimationAccess.factor(this.m_20185_() - this.f_19854_,
					this.m_20186_() - this.f_19855_,
					this.m_20189_() - this.f_19856_,
					true, 10.0D, 0.0D, 2.0D);
		}
		return Double.NaN;
	}

	private static final EntityDataAccessor<Boolean> CLIMBING_ALLOWED =
			SynchedEntityData.m_135353_(RoachRiverspawnEntity.class, EntityDataSerializers.f_135035_);

	/**
	 * Readable on both sides, from the synced flag the server sets each tick.
	 */
	@Override
	public boolean geckoClimbingAllowed() {
		return (Boolean) this.f_19804_.m_135370_(CLIMBING_ALLOWED);
	}

	private boolean evaluateClimbingCondition() {
		Entity entity = this;
		Level world = this.m_9236_();
		double x = this.m_20185_();
		double y = this.m_20186_();
		double z = this.m_20189_();
		// Runs on the server only; its boolean is stored as CLIMBING_ALLOWED.
		return DisableClimbingProcedure.execute(entity);
	}

	private static final EntityDataAccessor<Boolean> SPIDER_WALL_CONTACT =
			SynchedEntityData.m_135353_(RoachRiverspawnEntity.class, EntityDataSerializers.f_135035_);

	/**
	 * When climbing is allowed and AWC is not active, the synced wall contact
	 * also counts as climbing.
	 */
	@Override
	public boolean m_6147_() {
		if (!geckoClimbingAllowed()) {
			return super.m_6147_();
		}
		// An active AWC turns this check off completely, even on blocks the parent check treats as
		// climbable.
		if (geckoAwcActive()) {
			return false;
		}
		return super.m_6147_() || !m_20159_() && (Boolean) this.f_19804_.m_135370_(SPIDER_WALL_CONTACT);
	}

	/**
	 * Checked once, when the class loads; while that mod is present, the built-in wall pose is
	 * never reported.
	 */
	private static final boolean HAS_AWC_WALL_POSE_API = ModList.get().isLoaded("awcapi");

	public boolean isSpiderWallPoseActive() {
		return !HAS_AWC_WALL_POSE_API && isUsingSpiderWallClimb();
	}

	private static final EntityDataAccessor<Integer> SPIDER_WALL_FACE =
			SynchedEntityData.m_135353_(RoachRiverspawnEntity.class, EntityDataSerializers.f_135028_);
	/**
	 * The dying target being waited on, and how many consecutive ticks it has been seen dying.
	 */
	private LivingEntity lastDeadAttackTarget;
	private int deadAttackTargetTicks;

	public Direction syncedSpiderWallFace() {
		int index = (Integer) this.f_19804_.m_135370_(SPIDER_WALL_FACE);
		// A value of -1 decodes to null, meaning no wall; other values are the ordinal written by
		// the base tick.
		return index < 0 ? null : Direction.m_122376_(index);
	}

	public record SpiderWallContact(Direction direction, double gap) {
	}

	public SpiderWallContact findSpiderWallContact() {
		return findSpiderWallContact(null);
	}

	/**
	 * Tests the four horizontal sides by asking how far the box can move 0.125 toward each; a
	 * result below 0.125 means a wall is that close. The preferred side wins whenever it is in
	 * range; otherwise the nearest side does. Example: with walls at 0.05 east and 0.1 north, east
	 * is returned, but with north preferred, north is returned with a gap of 0.1. If no side is in
	 * range, the result is null.
	 */
	public SpiderWallContact findSpiderWallContact(Direction preferredWall) {
		AABB bounds = this.m_20191_();
		Level world = this.m_9236_();
		double probeDistance = 0.125D;
		double bestGap = probeDistance;
		Direction bestWall = null;
		for (Direction horizontal : Direction.Plane.HORIZONTAL) {
			AABB probe = bounds.m_82363_(horizontal.m_122429_() * probeDistance,
					0.0D, horizontal.m_122431_() * probeDistance);
			double gap = Math.abs(Shapes.m_193135_(
					horizontal.m_122434_(),
					bounds,
					world.m_186434_(this, probe),
					horizontal.m_122421_().m_122540_() * probeDistance));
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
		return this.m_6084_() && !this.m_20159_()
				&& (Boolean) this.f_19804_.m_135370_(SPIDER_WALL_CONTACT) && this.geckoClimbingAllowed();
	}

	/**
	 * Replaces normal travel while clinging. It returns false, leaving the parent travel in
	 * charge, when the AWC API is present, when the mob is on the ground, when any of the other
	 * state checks fails, or when it is not using the wall climb.
	 */
	private boolean steerAlongSpiderWall(Vec3 relative) {
		if (HAS_AWC_WALL_POSE_API || !this.m_21515_() || this.m_20096_()
				|| this.m_20160_() || this.m_20069_() || this.m_20077_()
				|| this.m_21255_() || !this.isUsingSpiderWallClimb())
			return false;

		double planarInput = Math.min(1.0D, Math.hypot(relative.f_82479_, relative.f_82481_));
		// Example: speed 0.3 with full input gives min(0.2, 0.3) = 0.2; a product below 0.001
		// skips wall steering.
		double speed = Math.min(0.2D, this.m_6113_() * planarInput);
		if (speed < 0.001D)
			return false;

		SpiderWallContact contact = findSpiderWallContact();
		if (contact == null)
			return false;
		Direction wall = contact.direction();
		Vec3 look = this.m_20252_(1.0F);
		// Drops the look component along the wall's normal axis so motion runs along the face; for
		// an east or west wall, X is zeroed while Z and Y are kept.
		double tangentialX = wall.m_122429_() == 0 ? look.f_82479_ : 0.0D;
		double tangentialZ = wall.m_122431_() == 0 ? look.f_82481_ : 0.0D;
		double tangentialY = look.f_82480_;
		LivingEntity attackTarget = this.m_5448_();
		// A live target above this mob tilts the motion upward and scales the horizontal drift by
		// 0.65.
		if (attackTarget != null && attackTarget.m_6084_()
				&& attackTarget.m_20186_() > this.m_20186_()) {
			tangentialX *= 0.65D;
			tangentialZ *= 0.65D;
			tangentialY += 0.25D;
		}
		double tangentialLength = Math.sqrt(tangentialX * tangentialX + tangentialY * tangentialY
				+ tangentialZ * tangentialZ);
		// Scales the vector to the chosen speed, but a length under 0.1 is treated as 0.1 so a
		// nearly zero look direction cannot inflate the step. Example: a length of 0.05 and a
		// speed of 0.2 give a norm of 2 and a step of 0.1.
		double norm = speed / Math.max(0.1D, tangentialLength);
		// An extra nudge into the wall, the measured gap plus 0.01, keeps the box touching the
		// face so contact survives the next probe.
		double pushTowardWall = contact.gap() + 0.01D;

		// Fall distance is cleared, the step is applied as self movement, velocity is zeroed so no
		// momentum carries off the wall, and the walk-animation update is called with true.
		this.m_183634_();
		this.m_6478_(MoverType.SELF, new Vec3(
				tangentialX * norm + wall.m_122429_() * pushTowardWall,
				tangentialY * norm,
				tangentialZ * norm + wall.m_122431_() * pushTowardWall));
		this.m_20256_(Vec3.f_82478_);
		this.m_267651_(true);
		return true;
	}

	@Override
	public void m_7023_(Vec3 relative) {
		// Wall movement is handled here; otherwise fall back to normal travel.
		if (!steerAlongSpiderWall(relative)) {
			super.m_7023_(relative);
		}
	}

	/**
	 * Drops creative and spectator players at once. A dead or dying target is kept for up to three
	 * consecutive ticks and then cleared: the first tick it is seen counts 1, and the third clears
	 * it. A different dying target restarts the count, and a live or missing target resets it.
	 */
	private void clearInvalidAttackTarget() {
		LivingEntity target = this.m_5448_();
		if (target instanceof Player player && (player.m_7500_() || player.m_5833_())) {
			lastDeadAttackTarget = null;
			deadAttackTargetTicks = 0;
			this.m_6710_(null);
			return;
		}
		if (target == null || !target.m_21224_()) {
			lastDeadAttackTarget = null;
			deadAttackTargetTicks = 0;
			return;
		}
		if (target != lastDeadAttackTarget) {
			lastDeadAttackTarget = target;
			deadAttackTargetTicks = 0;
		}
		if (deadAttackTargetTicks < 3)
			deadAttackTargetTicks++;
		if (deadAttackTargetTicks >= 3)
			this.m_6710_(null);
	}

}
