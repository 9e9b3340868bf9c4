/*
 * A tamable, rideable mantis mob whose server logic and GeckoLib animation are tied together by
 * synced entity data. setAnimation writes a clip name to ANIMATION and bumps
 * PORT_BUILTIN_SEQUENCE; on each client base tick the changed counter copies the name into
 * animationprocedure, and the procedure controller plays it once while the movement controller
 * stands aside. Rider seat height travels the same way: the client predicts it, the server accepts
 * at most one update per game tick, and passenger positioning reads it back. A single PartEntity
 * hitbox follows the body yaw and forwards clicks and damage to the mob, where the damage filter
 * and pet-protection rules apply.
 */
package net.lanvirel.entity;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.lanvirel.LanvirelMod;
import net.lanvirel.client.animation.MovementSpeedController;
import net.lanvirel.init.LanvirelModBlocks;
import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.init.LanvirelModItems;
import net.lanvirel.procedures.BeingRiddenProcedure;
import net.lanvirel.procedures.CheckOwnedProcedure;
import net.lanvirel.procedures.MantisMutilatorOnEntityTickUpdateProcedure;
import net.lanvirel.procedures.MantisMutilatorOnInitialEntitySpawnProcedure;
import net.lanvirel.procedures.OnGroundReturnProcedure;
import net.lanvirel.procedures.TamedBySourceProcedure;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.MoveBackToVillageGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.goal.target.OwnerHurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.OwnerHurtTargetGoal;
import net.minecraft.world.entity.ambient.Bat;
import net.minecraft.world.entity.animal.Bee;
import net.minecraft.world.entity.animal.Parrot;
import net.minecraft.world.entity.monster.Silverfish;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.PartEntity;
import net.minecraftforge.event.ForgeEventFactory;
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

public class MantisMutilatorEntity extends TamableAnimal implements GeckoPreviewEntity, GeoEntity, RiderBoneMount, RiderProjectileShield, MovementAnimationAccess, AttackboxDimensions, IdleAnimationAccess {

	/**
	 * When true the preview controller plays the clip once and holds its last frame; when false it
	 * loops the clip (see registerControllers).
	 */
	private boolean geckoPreviewOneShot;

	@Override
	public String geckoIdleAnimationName() {
		return "animation.mantis.idle";
	}

	@Override
	public void geckoSetPreviewOneShot(boolean once) {
		this.geckoPreviewOneShot = once;
	}

	/**
	 * Three states: null means no preview, "" means a static preview with no controller at all,
	 * and any other value is the clip the preview controller plays.
	 */
	private String geckoPreviewAnimation = null;
	private float geckoPreviewScale = 1;

	@Override
	public void geckoSetPreviewScale(float scale) {
		this.geckoPreviewScale = scale;
	}

	public float geckoPreviewScale() {
		return this.geckoPreviewScale;
	}
	@Override
	public void geckoPreviewConfigure(String animation) {
		// A null request is stored as "", so configuring with null still turns preview on, in its
		// static form.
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
	 * Seat height offset above this mob's Y for a player rider; it only applies while
	 * ULTIMATE_SEAT_RIDER holds that rider's entity id, and -1 there means no seat is set.
	 */
	private static final EntityDataAccessor<Float> ULTIMATE_SEAT_Y = SynchedEntityData.m_135353_(MantisMutilatorEntity.class, EntityDataSerializers.f_135029_);
	private static final EntityDataAccessor<Integer> ULTIMATE_SEAT_RIDER = SynchedEntityData.m_135353_(MantisMutilatorEntity.class, EntityDataSerializers.f_135028_);
	/**
	 * Game time of the last accepted server seat update; the start value of -1000 makes the
	 * staleness check in m_19956_ treat the seat as stale until the first update arrives.
	 */
	private long ultimateSeatUpdateTick = -1000L;

	@Override
	public void ultimatePredictSeatHeight(Player rider, float height) {
		// Client-side prediction: it acts only when the caller is this mob's first passenger and
		// its vehicle is this mob, and it writes the same synced fields locally so the rider moves
		// at once instead of waiting for the server.
		if (!this.m_9236_().m_5776_() || rider != this.m_146895_() || rider.m_20202_() != this) {
			return;
		}
		// Infinite values and finite ones beyond ±256 are ignored, while NaN passes and acts as a
		// clear request: height 0 and rider -1. Example: 300 is dropped, 12.5 is stored, NaN
		// clears the seat.
		if (Float.isInfinite(height) || Float.isFinite(height) && Math.abs(height) > 256.0F) {
			return;
		}
		this.f_19804_.m_135381_(ULTIMATE_SEAT_Y, Float.isNaN(height) ? 0.0F : height);
		this.f_19804_.m_135381_(ULTIMATE_SEAT_RIDER, Float.isNaN(height) ? -1 : rider.m_19879_());
		// Re-runs passenger positioning right away so the new height takes effect before the next
		// tick.
		this.m_7332_(rider);
	}

	@Override
	public void ultimateAcceptSeatHeight(Player rider, float height) {
		// Server-side counterpart of ultimatePredictSeatHeight with the opposite side check and
		// the same rider checks; the values it stores are synced back to clients.
		if (this.m_9236_().m_5776_() || rider != this.m_146895_() || rider.m_20202_() != this) {
			return;
		}
		long now = this.m_9236_().m_46467_();
		// at most one seat update per game tick
		if (now == this.ultimateSeatUpdateTick) {
			return;
		}
		if (Float.isInfinite(height) || Float.isFinite(height) && Math.abs(height) > 256.0F) {
			return;
		}
		// The tick is recorded only after the range check, so a rejected value does not block a
		// valid one later in the same tick.
		this.ultimateSeatUpdateTick = now;
		this.f_19804_.m_135381_(ULTIMATE_SEAT_Y, Float.isNaN(height) ? 0.0F : height);
		this.f_19804_.m_135381_(ULTIMATE_SEAT_RIDER, Float.isNaN(height) ? -1 : rider.m_19879_());
		this.m_7332_(rider);
	}

	@Override
	protected void m_20351_(Entity passenger) {
		super.m_20351_(passenger);
		if (this.f_19804_.m_135370_(ULTIMATE_SEAT_RIDER) == passenger.m_19879_()) {
			this.f_19804_.m_135381_(ULTIMATE_SEAT_RIDER, -1);
			this.f_19804_.m_135381_(ULTIMATE_SEAT_Y, 0.0F);
		}
	}

	@Override
	protected void m_19956_(Entity passenger, Entity.MoveFunction move) {
		super.m_19956_(passenger, move);
		// drop a stale seat height once the rider stops sending updates
		if (!this.m_9236_().m_5776_() && this.m_9236_().m_46467_() - this.ultimateSeatUpdateTick > 20L) {
			// Example: an update accepted at game time 100 keeps the seat through time 120; at 121
			// the gap is 21 and both fields are reset on the server.
			this.f_19804_.m_135381_(ULTIMATE_SEAT_RIDER, -1);
			this.f_19804_.m_135381_(ULTIMATE_SEAT_Y, 0.0F);
		}
		if (passenger instanceof Player && passenger == this.m_146895_() && this.f_19804_.m_135370_(ULTIMATE_SEAT_RIDER) == passenger.m_19879_()) {
			float height = this.f_19804_.m_135370_(ULTIMATE_SEAT_Y);
			if (Float.isFinite(height)) {
				move.m_20372_(passenger, passenger.m_20185_(), this.m_20186_() + height, passenger.m_20189_());
			}
		}
	}
	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.m_135353_(MantisMutilatorEntity.class, EntityDataSerializers.f_135035_);
	/**
	 * ANIMATION carries the clip requested through setAnimation ("undefined" until set); TEXTURE,
	 * DATA_variant and DATA_timeloop are plain synced values that m_7380_ and m_7378_ persist.
	 */
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.m_135353_(MantisMutilatorEntity.class, EntityDataSerializers.f_135030_);
   	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.m_135353_(MantisMutilatorEntity.class, EntityDataSerializers.f_135030_);
   	public static final EntityDataAccessor<String> DATA_variant = SynchedEntityData.m_135353_(MantisMutilatorEntity.class, EntityDataSerializers.f_135030_);
	public static final EntityDataAccessor<Integer> DATA_timeloop = SynchedEntityData.m_135353_(MantisMutilatorEntity.class, EntityDataSerializers.f_135028_);
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	/**
	 * Attack-animation latch: set when swing progress first rises above zero and cleared 7
	 * game-time ticks later by attackingPredicate; lastSwing holds the game time it was set.
	 */
	private boolean swinging;
	private boolean lastloop;
	private long lastSwing;
	/**
	 * Clip the procedure controller should play; "empty" means none, which lets movementPredicate
	 * run. On clients it is refreshed from ANIMATION whenever PORT_BUILTIN_SEQUENCE changes.
	 */
	public String animationprocedure = "empty";
	private String procedureControllerRequester = "";
	/**
	 * Tick counts of the last real movement and of the last movement made while a facing target
	 * existed; Long.MIN_VALUE means never.
	 */
	private long ultimateLastMovementTick = Long.MIN_VALUE;
	private long ultimateLastFacingMovementTick = Long.MIN_VALUE;

	/**
	 * Decides whether the walk clip should play: actual movement this tick returns true, and after
	 * stopping, walking continues for a grace period of 10 ticks if the last movement happened
	 * while facing a target, else 3. Example: stopping at tick 50 with no target gives true
	 * through tick 53 and false from 54.
	 */
	private boolean ultimateAnimationMoving(boolean reported) {
		long tick = this.f_19797_;
		if (ultimateActualMotion(reported, this.m_20185_() - this.f_19854_, this.m_20186_() - this.f_19855_, this.m_20189_() - this.f_19856_, false)) {
			this.ultimateLastMovementTick = tick;
			if (this.ultimateFacingTarget() != null) {
				this.ultimateLastFacingMovementTick = tick;
			}
			return true;
		}
		// With no movement ever recorded, or a tick count below the recorded one, the mob counts
		// as standing still.
		if (this.ultimateLastMovementTick == Long.MIN_VALUE || tick < this.ultimateLastMovementTick) {
			return false;
		}
		long stoppedFor = tick - this.ultimateLastMovementTick;
		// A facing target that appears within the first 10 stopped ticks marks the last movement
		// as facing, which stretches the grace from 3 to 10 ticks.
		if (stoppedFor <= 10L && this.ultimateFacingTarget() != null) {
			this.ultimateLastFacingMovementTick = this.ultimateLastMovementTick;
		}
		return this.ultimateLastFacingMovementTick == this.ultimateLastMovementTick ? stoppedFor <= 10L : stoppedFor <= 3L;
	}

	/**
	 * Counts as motion only when all deltas are finite and the squared displacement exceeds 1e-6
	 * (about 0.001 blocks per tick); vertical change is included only when climbing is true, and
	 * the sole caller passes false, so falling or jumping in place does not count.
	 */
	private static boolean ultimateActualMotion(boolean reported, double dx, double dy, double dz, boolean climbing) {
		return Double.isFinite(dx) && Double.isFinite(dy) && Double.isFinite(dz)
				&& (dx * dx + dz * dz + (climbing ? dy * dy : 0.0D)) > 1.0E-6D;
	}

	public MantisMutilatorEntity(PlayMessages.SpawnEntity packet, Level world) {
		// Client spawn-packet constructor; it ignores the packet and builds the registered type.
		this(LanvirelModEntities.MANTIS_MUTILATOR.get(), world);
	}

	public MantisMutilatorEntity(EntityType<MantisMutilatorEntity> type, Level world) {
		super(type, world);
		// reserve consecutive entity ids for the attack hitbox parts
		this.m_20234_(f_19843_.getAndAdd(this.bonusAttackHitboxes.length + 1) + 1);
		this.updateBonusAttackHitboxPosition();
		for (BonusAttackHitbox part : this.bonusAttackHitboxes) {
			part.m_146867_();
		}
		// Long.MIN_VALUE makes the first ultimateSampleVisualYaw call seed the yaw from its
		// baseline.
		this.ultimateVisualYawTick = Long.MIN_VALUE;
		f_21364_ = 200;
		m_21557_(false);
		m_274367_(1.5f);
	}

	@Override
	protected void m_8097_() {
		// Every accessor this class reads or writes is given its default here, including
		// PORT_BUILTIN_SEQUENCE and ULTIMATE_FACING_TARGET, which are declared further down.
		super.m_8097_();
		this.f_19804_.m_135372_(ULTIMATE_SEAT_Y, 0.0F);
		this.f_19804_.m_135372_(ULTIMATE_SEAT_RIDER, -1);
		this.f_19804_.m_135372_(PORT_BUILTIN_SEQUENCE, 0);
		this.f_19804_.m_135372_(SHOOT, false);
   		this.f_19804_.m_135372_(ULTIMATE_FACING_TARGET, -1);
		this.f_19804_.m_135372_(ANIMATION, "undefined");
	   	this.f_19804_.m_135372_(TEXTURE, "mantismutilator");
	   	this.f_19804_.m_135372_(DATA_variant, "default");
		this.f_19804_.m_135372_(DATA_timeloop, 0);
	}
    /**
     * Texture name held in synced data so clients see changes; it defaults to "mantismutilator"
     * and is persisted under "Texture".
     */
    public void setTexture(String texture) {
	   	this.f_19804_.m_135381_(TEXTURE, texture);
   	}
   	public String getTexture() {
	   	return this.f_19804_.m_135370_(TEXTURE);
   	}

	@Override
	public Packet<ClientGamePacketListener> m_5654_() {
		return NetworkHooks.getEntitySpawningPacket(this);
	}

	@Override
	protected void m_8099_() {
		super.m_8099_();
		this.f_21346_.m_25352_(1, new OwnerHurtTargetGoal(this) {
			@Override
			public boolean m_8036_() {
				double x = MantisMutilatorEntity.this.m_20185_();
				double y = MantisMutilatorEntity.this.m_20186_();
				double z = MantisMutilatorEntity.this.m_20189_();
				Entity entity = MantisMutilatorEntity.this;
				Level world = MantisMutilatorEntity.this.m_9236_();
				return super.m_8036_() && CheckOwnedProcedure.execute(entity);
			}

			@Override
			public boolean m_8045_() {
				double x = MantisMutilatorEntity.this.m_20185_();
				double y = MantisMutilatorEntity.this.m_20186_();
				double z = MantisMutilatorEntity.this.m_20189_();
				Entity entity = MantisMutilatorEntity.this;
				Level world = MantisMutilatorEntity.this.m_9236_();
				return super.m_8045_() && CheckOwnedProcedure.execute(entity);
			}
		});
		this.f_21346_.m_25352_(2, new OwnerHurtByTargetGoal(this) {
			@Override
			public boolean m_8036_() {
				double x = MantisMutilatorEntity.this.m_20185_();
				double y = MantisMutilatorEntity.this.m_20186_();
				double z = MantisMutilatorEntity.this.m_20189_();
				Entity entity = MantisMutilatorEntity.this;
				Level world = MantisMutilatorEntity.this.m_9236_();
				return super.m_8036_() && CheckOwnedProcedure.execute(entity);
			}

			@Override
			public boolean m_8045_() {
				double x = MantisMutilatorEntity.this.m_20185_();
				double y = MantisMutilatorEntity.this.m_20186_();
				double z = MantisMutilatorEntity.this.m_20189_();
				Entity entity = MantisMutilatorEntity.this;
				Level world = MantisMutilatorEntity.this.m_9236_();
				return super.m_8045_() && CheckOwnedProcedure.execute(entity);
			}
		});
		this.f_21346_.m_25352_(3, (new HurtByTargetGoal(this)).m_26044_());
		// Prey classes hunted by default; the two flags are passed false except for bats, whose
		// second flag is true.
		this.f_21346_.m_25352_(4, new NearestAttackableTargetGoal(this, RoachRiverspawnEntity.class, false, false));
		this.f_21346_.m_25352_(5, new NearestAttackableTargetGoal(this, MaggotLarvaeEntity.class, false, false));
		this.f_21346_.m_25352_(6, new NearestAttackableTargetGoal(this, Bee.class, false, false));
		this.f_21346_.m_25352_(7, new NearestAttackableTargetGoal(this, FlyFestererEntity.class, false, false));
		this.f_21346_.m_25352_(8, new NearestAttackableTargetGoal(this, Parrot.class, false, false));
		this.f_21346_.m_25352_(9, new NearestAttackableTargetGoal(this, Bat.class, false, true));
		this.f_21346_.m_25352_(10, new NearestAttackableTargetGoal(this, Silverfish.class, false, false));
		// Chases at speed 1.2 even when the target is not in sight; reach is overridden to 3.5
		// squared, so a target within 12.25 squared distance, 3.5 blocks, can be hit.
		this.f_21345_.m_25352_(11, new MeleeAttackGoal(this, 1.2, true) {
			@Override
			protected double m_6639_(LivingEntity entity) {
				return 3.5 * 3.5;
			}
		});
		this.f_21345_.m_25352_(12, new RandomStrollGoal(this, 1.2) {
			@Override
			public boolean m_8036_() {
				double x = MantisMutilatorEntity.this.m_20185_();
				double y = MantisMutilatorEntity.this.m_20186_();
				double z = MantisMutilatorEntity.this.m_20189_();
				Entity entity = MantisMutilatorEntity.this;
				Level world = MantisMutilatorEntity.this.m_9236_();
				return super.m_8036_() && OnGroundReturnProcedure.execute(entity);
			}

			@Override
			public boolean m_8045_() {
				double x = MantisMutilatorEntity.this.m_20185_();
				double y = MantisMutilatorEntity.this.m_20186_();
				double z = MantisMutilatorEntity.this.m_20189_();
				Entity entity = MantisMutilatorEntity.this;
				Level world = MantisMutilatorEntity.this.m_9236_();
				return super.m_8045_() && OnGroundReturnProcedure.execute(entity);
			}
		});
		this.f_21345_.m_25352_(13, new RandomLookAroundGoal(this) {
			@Override
			public boolean m_8036_() {
				double x = MantisMutilatorEntity.this.m_20185_();
				double y = MantisMutilatorEntity.this.m_20186_();
				double z = MantisMutilatorEntity.this.m_20189_();
				Entity entity = MantisMutilatorEntity.this;
				Level world = MantisMutilatorEntity.this.m_9236_();
				return super.m_8036_() && OnGroundReturnProcedure.execute(entity);
			}

			@Override
			public boolean m_8045_() {
				double x = MantisMutilatorEntity.this.m_20185_();
				double y = MantisMutilatorEntity.this.m_20186_();
				double z = MantisMutilatorEntity.this.m_20189_();
				Entity entity = MantisMutilatorEntity.this;
				Level world = MantisMutilatorEntity.this.m_9236_();
				return super.m_8045_() && OnGroundReturnProcedure.execute(entity);
			}
		});
		this.f_21345_.m_25352_(14, new MoveBackToVillageGoal(this, 0.6, false) {
			@Override
			public boolean m_8036_() {
				double x = MantisMutilatorEntity.this.m_20185_();
				double y = MantisMutilatorEntity.this.m_20186_();
				double z = MantisMutilatorEntity.this.m_20189_();
				Entity entity = MantisMutilatorEntity.this;
				Level world = MantisMutilatorEntity.this.m_9236_();
				return super.m_8036_() && OnGroundReturnProcedure.execute(entity);
			}

			@Override
			public boolean m_8045_() {
				double x = MantisMutilatorEntity.this.m_20185_();
				double y = MantisMutilatorEntity.this.m_20186_();
				double z = MantisMutilatorEntity.this.m_20189_();
				Entity entity = MantisMutilatorEntity.this;
				Level world = MantisMutilatorEntity.this.m_9236_();
				return super.m_8045_() && OnGroundReturnProcedure.execute(entity);
			}
		});
		this.f_21345_.m_25352_(15, new FloatGoal(this));
	}

	
	@Override
	public MobType m_6336_() {
		return MobType.f_21642_;
	}

	@Override
	public double m_6048_() {
		return super.m_6048_() + 1.5D;
	}

	@Override
	protected void m_7472_(DamageSource source, int looting, boolean recentlyHitIn) {
		super.m_7472_(source, looting, recentlyHitIn);
		this.m_19983_(new ItemStack(LanvirelModBlocks.MANGLED_FLY_FLESH.get()));
	}

	@Override
	public SoundEvent m_7975_(DamageSource ds) {
		return ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.generic.hurt"));
	}

	@Override
	public SoundEvent m_5592_() {
		return ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.spider.death"));
	}

	@Override
	public boolean m_6469_(DamageSource source, float amount) {
		if (source.m_7639_() != null && this.m_20367_(source.m_7639_()))
			return false;
		if (source.m_276093_(DamageTypes.f_268631_))
			return false;
		if (source.m_7640_() instanceof ThrownPotion || source.m_7640_() instanceof AreaEffectCloud)
			return false;
		if (source.m_276093_(DamageTypes.f_268671_))
			return false;
		if (source.m_276093_(DamageTypes.f_268585_))
			return false;
		if (source.m_276093_(DamageTypes.f_268450_))
			return false;
		if (source.m_276093_(DamageTypes.f_268493_))
			return false;
		if (source.m_276093_(DamageTypes.f_268641_))
			return false;
		return super.m_6469_(source, amount);
	}

	@Override
	public SpawnGroupData m_6518_(ServerLevelAccessor world, DifficultyInstance difficulty, MobSpawnType reason, @Nullable SpawnGroupData livingdata,
			@Nullable CompoundTag tag) {
		SpawnGroupData retval = super.m_6518_(world, difficulty, reason, livingdata, tag);
		MantisMutilatorOnInitialEntitySpawnProcedure.execute(this);
		return retval;
	}

	@Override
	public void m_7380_(CompoundTag compound) {
		// Persists taming progress, texture, variant, timeloop and the synced ANIMATION string.
		super.m_7380_(compound);
		compound.m_128405_("GeckoRendererTamingFeeds", this.ultimateTamingFeeds);
		compound.m_128359_("Texture", this.getTexture());
		compound.m_128359_("Datavariant", this.f_19804_.m_135370_(DATA_variant));
		compound.m_128405_("Datatimeloop", this.f_19804_.m_135370_(DATA_timeloop));
	compound.m_128359_("AnimationProcedure", this.f_19804_.m_135370_(ANIMATION));
	}

	@Override
	public void m_7378_(CompoundTag compound) {
		super.m_7378_(compound);
		// Taming feeds are clamped to 0..3, so a stored 7 loads as 3 and -2 as 0; a missing key
		// reads as 0.
		this.ultimateTamingFeeds = Math.max(0, Math.min(3, compound.m_128451_("GeckoRendererTamingFeeds")));
		if (compound.m_128441_("Texture"))
			this.setTexture(compound.m_128461_("Texture"));
		// Only the synced string is restored; the sequence counter is not bumped, so clients pick
		// up a clip through applyPortableBuiltinAnimation only after the next setAnimation.
		if (compound.m_128441_("AnimationProcedure"))
			this.f_19804_.m_135381_(ANIMATION, compound.m_128461_("AnimationProcedure"));
		if (compound.m_128441_("Datavariant"))
			this.f_19804_.m_135381_(DATA_variant, compound.m_128461_("Datavariant"));
		if (compound.m_128441_("Datatimeloop"))
			this.f_19804_.m_135381_(DATA_timeloop, compound.m_128451_("Datatimeloop"));
	}

	@Override
	public InteractionResult m_6071_(Player sourceentity, InteractionHand hand) {
		ItemStack itemstack = sourceentity.m_21120_(hand);
		InteractionResult retval = InteractionResult.m_19078_(this.m_9236_().m_5776_());
		Item item = itemstack.m_41720_();
		if (itemstack.m_41720_() instanceof SpawnEggItem) {
			retval = super.m_6071_(sourceentity, hand);
		} else if (this.m_9236_().m_5776_()) {
			retval = (this.m_21824_() && this.m_21830_(sourceentity) || this.m_6898_(itemstack)) ? InteractionResult.m_19078_(this.m_9236_().m_5776_())
					: InteractionResult.PASS;
		} else {
			if (this.m_21824_()) {
				if (this.m_21830_(sourceentity)) {
					// Edible items heal by their nutrition value; food that is not edible heals a
					// flat 4. Both need health below maximum, otherwise the default interaction
					// runs.
					if (item.m_41472_() && this.m_6898_(itemstack) && this.m_21223_() < this.m_21233_()) {
						this.m_142075_(sourceentity, hand, itemstack);
						this.m_5634_(item.m_41473_().m_38744_());
						retval = InteractionResult.m_19078_(this.m_9236_().m_5776_());
					} else if (this.m_6898_(itemstack) && this.m_21223_() < this.m_21233_()) {
						this.m_142075_(sourceentity, hand, itemstack);
						this.m_5634_(4);
						retval = InteractionResult.m_19078_(this.m_9236_().m_5776_());
					} else {
						retval = super.m_6071_(sourceentity, hand);
					}
				}
			} else if (this.m_6898_(itemstack)) {
				this.m_142075_(sourceentity, hand, itemstack);
				// The feed is counted before the Forge tame event, which returns true when
				// cancelled. Example: feeds 0 to 1 and 1 to 2 broadcast event 6, the third
				// broadcasts 7 and tames; if that tame is cancelled the count stays at 3, so the
				// next feed tries again.
				if (this.ultimateTamingFeed() && !ForgeEventFactory.onAnimalTame(this, sourceentity)) {
					this.m_21828_(sourceentity);
					this.m_9236_().m_7605_(this, (byte) 7);
				} else {
					this.m_9236_().m_7605_(this, (byte) 6);
				}
				this.m_21530_();
				retval = InteractionResult.m_19078_(this.m_9236_().m_5776_());
			} else {
				retval = super.m_6071_(sourceentity, hand);
				if (retval == InteractionResult.SUCCESS || retval == InteractionResult.CONSUME)
					this.m_21530_();
			}
		}
		// On the server every branch ends by putting the player on this mob, subject to the riding
		// rules, including m_7310_.
		if (!this.m_9236_().f_46443_)
			sourceentity.m_20329_(this);
		return retval;
	}

	@Override
	public void m_6075_() {
		// Server work runs before the base tick, so a target dropped here is gone for this tick's
		// logic; the client applies the synced animation after it; the tick procedure runs on both
		// sides, and dimensions are refreshed every tick.
		if (!this.m_9236_().m_5776_())
			this.clearInvalidAttackTarget();
		super.m_6075_();

		if (this.m_9236_().m_5776_()) {
			this.applyPortableControllerAnimations();
			this.applyPortableBuiltinAnimation();
		}
		MantisMutilatorOnEntityTickUpdateProcedure.execute(this.m_9236_(), this.m_20185_(), this.m_20186_(), this.m_20189_(), this);
	this.m_6210_();
	}

	@Override
	public EntityDimensions m_6972_(Pose pose) {
		EntityDimensions standardEntityDimensions = super.m_6972_(pose);

		// Every pose's default dimensions are scaled by 1.4.
		return standardEntityDimensions.m_20388_(1.4f);
	}

	@Override
	public AgeableMob m_142606_(ServerLevel serverWorld, AgeableMob ageable) {
		// The offspring is a fresh mob passed through m_6518_ with the BREEDING reason, so it also
		// gets the initial spawn procedure.
		MantisMutilatorEntity retval = LanvirelModEntities.MANTIS_MUTILATOR.get().m_20615_(serverWorld);
		retval.m_6518_(serverWorld, serverWorld.m_6436_(retval.m_20183_()), MobSpawnType.BREEDING, (SpawnGroupData) null, (CompoundTag) null);
		return retval;
	}

	@Override
	public boolean m_6898_(ItemStack stack) {
		// Only IRIDESCENT_SCARAB counts as food, which drives healing, taming and the client's
		// interaction prediction.
		return List.of(LanvirelModItems.IRIDESCENT_SCARAB.get()).contains(stack.m_41720_());
	}

	@Override
	public LivingEntity m_6688_() {
		// The controlling passenger is the first passenger when that is a player, otherwise the
		// default.
		return this.m_146895_() instanceof Player player ? player : super.m_6688_();
	}

	@Override
	protected void m_274498_(Player controller, Vec3 input) {
		super.m_274498_(controller, input);
		// Yaw follows the rider and pitch is half the rider's; previous, body and head yaw are all
		// set to the same value so the body never lags behind the rider's turn.
		this.m_19915_(controller.m_146908_(), controller.m_146909_() * 0.5F);
		this.f_19859_ = this.f_20883_ = this.f_20885_ = this.m_146908_();
	}

	@Override
	protected Vec3 m_274312_(Player controller, Vec3 selfInput) {
		// Only the rider's forward input is used, as the Z component; sideways and vertical input
		// have no effect.
		return new Vec3(0, 0, controller.f_20902_);
	}

	@Override
	protected float m_245547_(Player controller) {
		// Ridden speed is the same attribute createAttributes sets first, 0.3 unless modified.
		return (float)this.m_21133_(Attributes.f_22279_);
	}

	@Override
	public void m_8107_() {
			super.m_8107_();

		// Advances swing progress, which attackingPredicate reads, then republishes the facing
		// target after the default AI step.
		this.m_21203_();
		this.ultimateUpdateTargetFacing();
	}

	public static void init() {
	}

	public static AttributeSupplier.Builder createAttributes() {
		AttributeSupplier.Builder builder = Mob.m_21552_();
		builder = builder.m_22268_(Attributes.f_22279_, 0.3);
		builder = builder.m_22268_(Attributes.f_22276_, 120);
		builder = builder.m_22268_(Attributes.f_22284_, 5);
		builder = builder.m_22268_(Attributes.f_22281_, 15);
		builder = builder.m_22268_(Attributes.f_22277_, 80);
		builder = builder.m_22268_(Attributes.f_22278_, 0.9);
		builder = builder.m_22268_(Attributes.f_22282_, 0.1);
		return builder;
	}

	/**
	 * Controller slot that last set the procedure clip through setControllerAnimation; only that
	 * slot may clear it, and setAnimation resets it to "".
	 */
	private String portableProcedureOwner = "";
	/**
	 * Counter bumped on each accepted setAnimation; clients compare it with
	 * portableBuiltinReceived, so a request is noticed even when the clip name repeats.
	 */
	private static final EntityDataAccessor<Integer> PORT_BUILTIN_SEQUENCE = SynchedEntityData.m_135353_(MantisMutilatorEntity.class, EntityDataSerializers.f_135028_);
	private int portableBuiltinReceived;
	/**
	 * Tick count of the last setAnimation request; Integer.MIN_VALUE means none yet.
	 */
	private int portableBuiltinLastRequest = Integer.MIN_VALUE;
	/**
	 * True only while movementPredicate chose idle with a passenger aboard; it lengthens the bone
	 * reset time.
	 */
	private boolean ultimateMountedIdle;
	/**
	 * True while the attack clip plays, so further swings do not restart it midway.
	 */
	private boolean portableAttackPlaying;

	public void applyPortableBuiltinAnimation() {
		// When the synced counter differs from the last one seen, the synced name is copied in and
		// the previous-procedure marker is reset, so procedurePredicate restarts the clip even if
		// it has the same name. Example: "x" requested twice moves the counter 4 to 5 and the clip
		// plays again.
		int sequence = this.f_19804_.m_135370_(PORT_BUILTIN_SEQUENCE);
		if (sequence != this.portableBuiltinReceived) {
			this.portableBuiltinReceived = sequence;
			this.animationprocedure = this.f_19804_.m_135370_(ANIMATION);
			this.portablePreviousProcedure = "empty";
		}
	}

	public void setAnimation(String animation) {
		// null, blank and "undefined" all normalize to "empty", which stops the procedure clip.
		this.portableProcedureOwner = "";
		if (animation == null || animation.isBlank() || animation.equals("undefined"))
			animation = "empty";
		// ignore the same request repeated within one tick
		if (animation.equals(this.animationprocedure) && this.portableBuiltinLastRequest != Integer.MIN_VALUE
				&& this.f_19797_ - this.portableBuiltinLastRequest <= 1) {
			// The window slides: a request for "a" at tick 10 and again at 11 is dropped and moves
			// the mark to 11, so a clip requested every tick never restarts, while a repeat at 13
			// after a gap is accepted.
			this.portableBuiltinLastRequest = this.f_19797_;
			return;
		}
		this.portableBuiltinLastRequest = this.f_19797_;
		this.animationprocedure = animation;
		this.portablePreviousProcedure = "empty";
		this.f_19804_.m_135381_(ANIMATION, animation);
		// Bumping the counter makes clients replay the clip even when the name is unchanged.
		this.f_19804_.m_135381_(PORT_BUILTIN_SEQUENCE, this.f_19804_.m_135370_(PORT_BUILTIN_SEQUENCE) + 1);
	}

	private void applyPortableControllerAnimations() {
	}

	/**
	 * Every slot name takes the default branch. A non-blank slot may send "empty" only if it owns
	 * the current clip; any other request goes through setAnimation and claims ownership. Example:
	 * slot "a" sets "x"; "empty" from "b" is ignored, "empty" from "a" clears it. A null slot
	 * becomes "", which may always clear.
	 */
	public void setControllerAnimation(String controller, String animation) {
		if (animation == null || animation.isBlank())
			animation = "empty";
		String slot = controller == null ? "" : controller;
		switch (slot) {
		default -> {
			if ("empty".equals(animation) && !slot.isBlank() && !slot.equals(this.portableProcedureOwner)) {
				return;
			}
			this.setAnimation(animation);
			this.portableProcedureOwner = slot;
		}
		}
	}

	public String getControllerAnimation(String controller) {
		// All controller names read the one shared procedure clip.
		return controller == null ? this.animationprocedure : switch (controller) {
		default -> this.animationprocedure;
		};
	}

	private static boolean portableFinished(AnimationController<?> controller) {
		return controller.hasAnimationFinished();
	}

	private static void portableReset(AnimationController<?> controller) {
		controller.stop();
		controller.forceAnimationReset();
	}

	private void portablePlay(AnimationController<?> controller, String clip, String mode) {
		// "PLAY_ONCE" has no case of its own, so it takes the default branch, an explicit
		// play-once.
		RawAnimation animation = switch (mode) {
		case "HOLD" -> RawAnimation.begin().thenPlayAndHold(clip);
		case "LOOP" -> RawAnimation.begin().thenLoop(clip);
		case "DEFAULT" -> RawAnimation.begin().thenPlay(clip);
		default -> RawAnimation.begin().then(clip, Animation.LoopType.PLAY_ONCE);
		};
		controller.setAnimation(animation);
	}

	public double getBoneResetTime() {
		// 24 while idle with a passenger (the larger of 24 and 12), otherwise 1.0.
		return this.ultimateMountedIdle && this.m_20160_() ? Math.max(24, 12) : 1.0;
	}

	private PlayState movementPredicate(AnimationState<MantisMutilatorEntity> event) {
		// Stands aside while a procedure clip is requested; otherwise the first match wins: dying,
		// in water, sprinting without a player rider, airborne, moving, idle. The flag is reset
		// first so it holds only in the idle branch, where the transition also stretches from 12
		// to 24 when mounted.
		event.getController().transitionLength(12);
		this.ultimateMountedIdle = false;
		if (!this.animationprocedure.equals("empty")) {
			return PlayState.STOP;
		}
		if (this.m_21224_()) {
			portablePlay(event.getController(), "animation.mantis.death", "PLAY_ONCE");
		} else if (this.m_20072_()) {
			portablePlay(event.getController(), "animation.mantis.walking", "LOOP");
		} else if (this.m_20142_() && !(this.m_146895_() instanceof Player)) {
			portablePlay(event.getController(), "animation.mantis.posturing", "LOOP");
		} else if (!this.m_20096_()) {
			portablePlay(event.getController(), "animation.mantis.flying", "LOOP");
		} else if (this.ultimateAnimationMoving(event.isMoving())) {
			portablePlay(event.getController(), "animation.mantis.walking", "LOOP");
		} else {
			this.ultimateMountedIdle = this.m_20160_();
			if (this.ultimateMountedIdle) {
				event.getController().transitionLength(Math.max(24, 12));
			}
			portablePlay(event.getController(), "animation.mantis.idle", "LOOP");
		}
		return PlayState.CONTINUE;
	}

	private PlayState attackingPredicate(AnimationState<MantisMutilatorEntity> event) {
		// Example: swing progress turns positive at game time 100, and the latch holds until 107.
		// A clip already playing continues to its end; then it is reset and, if the latch is still
		// set, started again, otherwise the controller stops.
		if (this.m_21324_(event.getPartialTick()) > 0f && !this.swinging) {
			this.swinging = true;
			this.lastSwing = this.m_9236_().m_46467_();
		}
		if (this.swinging && this.lastSwing + 7L <= this.m_9236_().m_46467_()) {
			this.swinging = false;
		}
		if (this.portableAttackPlaying && !portableFinished(event.getController())) {
			return PlayState.CONTINUE;
		}
		if (this.portableAttackPlaying) {
			this.portableAttackPlaying = false;
			portableReset(event.getController());
		}
		if (this.swinging) {
			this.portableAttackPlaying = true;
			portableReset(event.getController());
			portablePlay(event.getController(), "animation.mantis.attack", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		return PlayState.STOP;
	}

	private String portablePreviousProcedure = "empty";

	private PlayState procedurePredicate(AnimationState<MantisMutilatorEntity> event) {
		// A new name restarts the controller and plays it once; the same name continues until
		// finished, then animationprocedure returns to "empty" so movementPredicate resumes. Only
		// the local field is cleared; the synced ANIMATION keeps the old name.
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

	protected void m_6153_() {
		// The mob is removed when the death counter reaches 30.
		++this.f_20919_;
		if (this.f_20919_ == 30) {
			this.m_142687_(Entity.RemovalReason.KILLED);
		}
	}

	public String getSyncedAnimation() {
		return this.f_19804_.m_135370_(ANIMATION);
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		if (this.geckoPreviewActive()) {
			if (!this.geckoPreviewStatic())
				data.add(new MovementSpeedController<>(this, "preview", 0,
						event -> event.setAndContinue(this.geckoPreviewOneShot
								? RawAnimation.begin().thenPlayAndHold(this.geckoPreviewAnimation)
									: RawAnimation.begin().thenLoop(this.geckoPreviewAnimation)))
						);
			return;
		}
		data.add(new MovementSpeedController<>(this, "movement", 12, this::movementPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new MovementSpeedController<>(this, "attacking", 12, this::attackingPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new MovementSpeedController<>(this, "procedure", 12, this::procedurePredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
	}

	/**
	 * Effects that already drew a warning, so each unknown effect is logged once.
	 */
	private static final Set<String> UNKNOWN_PARTICLE_EFFECTS = ConcurrentHashMap.newKeySet();

	private void spawnKeyframeParticle(ParticleKeyframeEvent<MantisMutilatorEntity> event) {
		String effect = event.getKeyframeData().getEffect();
		// A string that fails to parse gives null and takes the warning branch; a registered
		// simple particle type spawns once at mid-height with zero velocity.
		ResourceLocation id = ResourceLocation.m_135820_(effect);
		if (id != null && BuiltInRegistries.f_257034_.m_7745_(id) instanceof SimpleParticleType particle) {
			this.m_9236_().m_7106_(particle, this.m_20185_(), this.m_20186_() + this.m_20206_() * 0.5D, this.m_20189_(), 0.0D, 0.0D, 0.0D);
		} else if (UNKNOWN_PARTICLE_EFFECTS.add(effect)) {
			LanvirelMod.LOGGER.warn("Particle keyframe effect \"{}\" in MantisMutilator animations is not a registered particle id, so nothing is spawned", effect);
		}
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}

	@Override
	public Entity geckoRendererBonusHitbox() {
		// Returns the first part, which is the only one.
		return this.bonusAttackHitboxes[0];
	}

	/**
	 * One part, 2.5 by 2.5 with zero offsets so it sits on the mob's position, damage multiplier
	 * 1, and an empty bone name so it starts active.
	 */
	private final BonusAttackHitbox[] bonusAttackHitboxes = new BonusAttackHitbox[] {
		new BonusAttackHitbox(this, "", 2.5f, 2.5f, 0.0D, 0.0D, 0.0D, 1.0f, "", "")
	};

	/**
	 * True while ultimateHurtBonus forwards a part hit; the previous value is restored afterwards
	 * so nested calls keep the outer state.
	 */
	private boolean ultimateForwardingBonusDamage;
	@Override
	public boolean isMultipartEntity() {
		return true;
	}

	@Override
	public PartEntity<?>[] getParts() {
		return this.bonusAttackHitboxes;
	}

	@Override
	public void m_20234_(int id) {
		super.m_20234_(id);
		// called from the super constructor before the parts exist
		if (this.bonusAttackHitboxes == null)
			return;
		// Each part takes the next id after the mob's. Example: a mob given 500 gives its part
		// 501, matching the block reserved in the constructor.
		for (int i = 0; i < this.bonusAttackHitboxes.length; i++)
			this.bonusAttackHitboxes[i].m_20234_(id + i + 1);
	}

	@Override
	public void m_6034_(double x, double y, double z) {
		// Parts are moved along on every position change, not only during the tick.
		super.m_6034_(x, y, z);
		this.updateBonusAttackHitboxPosition();
	}

	private void updateBonusAttackHitboxPosition() {
		if (this.bonusAttackHitboxes == null) {
			return;
		}
		// Offsets rotate with body yaw. At yaw 0 (sin 0, cos 1) the part sits at x minus right and
		// z plus forward; at yaw 90 (sin 1, cos 0) it sits at x minus forward and z minus right.
		// The current part's zero offsets keep it on the mob.
		double yaw = Math.toRadians(this.f_20883_);
		double sin = Math.sin(yaw);
		double cos = Math.cos(yaw);
		for (BonusAttackHitbox part : this.bonusAttackHitboxes) {
			part.m_6034_(
				this.m_20185_() - (cos * part.right) - (sin * part.forward),
				this.m_20186_() + part.up,
				this.m_20189_() - (sin * part.right) + (cos * part.forward)
			);
		}
	}

	@Override
	public void m_8119_() {
		// Parts are handled before the mob's own tick, then placed by the body yaw after it, so
		// they follow turns made during the tick.
		for (BonusAttackHitbox part : this.bonusAttackHitboxes)
			part.m_146867_();
		super.m_8119_();
		this.updateBonusAttackHitboxPosition();
	}
	/**
	 * A part entity that stands in for the mob: clicks, damage and pushes are forwarded to the
	 * parent; it is not pushable and is never saved.
	 */
	private static final class BonusAttackHitbox extends PartEntity<MantisMutilatorEntity> implements AttackboxDimensions.Part {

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
		private Vec3 worldPose;

		@Override
		public LivingEntity attackboxParent() {
			return this.getParent();
		}

		private String ordinaryPoseClip = "";
		private Vec3 blendFrom;
		private Vec3 movementPose;
		private String sampledOverlay = "";
		private double sampledOverlayTime;
		private Vec3 pose;

		private BonusAttackHitbox(MantisMutilatorEntity parent, String name, float width, float height,
				double right, double up, double forward, float damageMultiplier, String bone, String controller) {
			super(parent);
			this.name = name;
			this.bone = bone;
			this.controller = controller;
			// A part with no bone name starts active; m_6087_, and through it every forwarded
			// interaction and hit, needs this to be true.
			this.boneActive = bone.isEmpty();
			this.size = EntityDimensions.m_20398_(width, height);
			this.right = right;
			this.up = up;
			this.forward = forward;
			this.damageMultiplier = damageMultiplier;
			this.m_6210_();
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
		public EntityDimensions m_6972_(Pose pose) {
			// Falls back to the default dimensions while size is still unset.
			return this.size == null ? super.m_6972_(pose) : this.size;
		}

		@Override
		public boolean m_6087_() {
			// Hittable only while active and while the parent is alive.
			return this.boneActive && this.getParent().m_6084_();
		}

		public boolean m_6094_() {
			return false;
		}

		public boolean m_7306_(Entity other) {
			// Counts as the same entity as its parent, so comparisons with the mob also match the
			// part.
			return this == other || this.getParent() == other;
		}

		@Override
		public boolean attackboxAllowsInteraction(Player player) {
			// A player riding the parent cannot interact through its own mount's part; the
			// interact methods below return FAIL for them.
			return player.m_20202_() != this.getParent();
		}

		public InteractionResult m_6096_(Player player, InteractionHand hand) {
			if (player.m_20202_() == this.getParent()) {
				return InteractionResult.FAIL;
			}
			return this.m_6087_() ? this.getParent().m_6096_(player, hand) : InteractionResult.PASS;
		}

		public InteractionResult m_7111_(Player player, Vec3 location, InteractionHand hand) {
			if (player.m_20202_() == this.getParent()) {
				return InteractionResult.FAIL;
			}
			if (!this.m_6087_()) {
				return InteractionResult.PASS;
			}
			// The hit point is shifted by the part's offset from the parent so it is relative to
			// the parent. Example: a part 1 block east hit at (0.2, 0, 0) reports (1.2, 0, 0).
			return this.getParent().m_7111_(player, location.m_82520_(
				this.m_20185_() - this.getParent().m_20185_(),
				this.m_20186_() - this.getParent().m_20186_(),
				this.m_20189_() - this.getParent().m_20189_()
			), hand);
		}

		@Override
		public boolean m_6469_(DamageSource source, float amount) {
			// Inactive parts and sources refused by canReceiveAttack take no damage; PartHit stays
			// open for the forwarded call and is closed even if it throws, and the amount is
			// scaled, so 10 at multiplier 1.0 stays 10.
			if (!this.m_6087_() || !AttackboxDimensions.canReceiveAttack(this, source))
				return false;
			try (AttackboxDimensions.PartHit hit = AttackboxDimensions.PartHit.open(this)) {
				return this.getParent().ultimateHurtBonus(source, amount * this.damageMultiplier);
			}
		}

		public void m_5997_(double x, double y, double z) {
			// Only horizontal push turns into knockback on the living parent. Example: a push of
			// (3, 0, 4) gives strength 5 with direction arguments (-3, -4).
			double strength = Math.sqrt(x * x + z * z);
			if (strength > 0.0D && this.getParent().m_6084_()) {
				this.getParent().m_147240_(strength, -x, -z);
			}
		}

		/**
		 * Parts hold no synced data and write nothing to tags; m_142391_ returning false keeps
		 * them out of saved data.
		 */
		protected void m_8097_() {
		}

		protected void m_7378_(CompoundTag input) {
		}

		protected void m_7380_(CompoundTag output) {
		}

		public boolean m_142391_() {
			return false;
		}
	}
 
	@Override
	public String ultimateRiderBone() {
		return "upper";
	}

	@Override
	public boolean ultimateRiderCameraFollow() {
		return true;
	}

	public boolean ultimateHurtBonus(DamageSource source, float amount) {
		// Part damage goes through this mob's own m_6469_, so the same filter applies. On the
		// server, an accepted positive hit from another living entity marks this mob on that
		// attacker via m_21335_.
		boolean previous = this.ultimateForwardingBonusDamage;
		this.ultimateForwardingBonusDamage = true;
		try {
			boolean accepted = this.m_6469_(source, amount);
			if (!this.m_9236_().m_5776_() && accepted && amount > 0.0F && source.m_7639_() instanceof LivingEntity attacker && attacker != this) {
				attacker.m_21335_(this);
			}
			return accepted;
		} finally {
			this.ultimateForwardingBonusDamage = previous;
		}
	}
	private static final EntityDataAccessor<Integer> ULTIMATE_FACING_TARGET = SynchedEntityData.m_135353_(MantisMutilatorEntity.class, EntityDataSerializers.f_135028_);
	private long ultimateVisualYawTick;
	private float ultimateVisualYawPrevious;
	private float ultimateVisualYawCurrent;
	/**
	 * Taming feeds so far, kept within 0..3.
	 */
	private int ultimateTamingFeeds;
	/**
	 * The dying target being timed, and how many consecutive ticks it has been seen dying.
	 */
	private LivingEntity lastDeadAttackTarget;
	private int deadAttackTargetTicks;

	private void ultimateUpdateTargetFacing() {
		// Server only: publishes the target id only when the target is alive, this mob is alive,
		// not sleeping and not a passenger, and BeingRiddenProcedure returns true; otherwise -1.
		if (this.m_9236_().m_5776_())
			return;
		LivingEntity target = this.m_5448_();
		boolean allowed = target != null && target.m_6084_()
				&& (this.m_6084_() && !this.m_5803_() && !this.m_20159_() ? BeingRiddenProcedure.execute((Entity) this) : false);
		int id = allowed ? target.m_19879_() : -1;
		if (this.f_19804_.m_135370_(ULTIMATE_FACING_TARGET) != id)
			this.f_19804_.m_135381_(ULTIMATE_FACING_TARGET, id);
	}

	public LivingEntity ultimateFacingTarget() {
		// Resolves the synced id on either side; null when this mob cannot face anything or when
		// the entity is missing, not living or dead.
		if ((!this.m_6084_()) || (this.m_5803_()) || (this.m_20159_()))
			return null;
		Entity target = this.m_9236_().m_6815_(this.f_19804_.m_135370_(ULTIMATE_FACING_TARGET));
		return target instanceof LivingEntity living && living.m_6084_() ? living : null;
	}

	public float ultimateSampleVisualYaw(float partial, float baseline) {
		// Returns a render yaw that turns towards the facing target, or back to body yaw without
		// one, by at most rate/20 degrees per tick (100/20 = 5), blended by the partial tick.
		// Example: previous 0 and a target at 30 give current 5, so partial 0.5 returns 2.5.
		if ((!this.m_6084_()) || (this.m_5803_()) || (this.m_20159_())) {
			this.ultimateVisualYawTick = Long.MIN_VALUE;
			return baseline;
		}
		if (!Float.isFinite(baseline))
			baseline = 0F;
		long now = this.f_19797_;
		long elapsed = now - this.ultimateVisualYawTick;
		float rate = (float) 100;
		if (!Float.isFinite(rate) || rate <= 0F)
			rate = 180F;
		// A gap of several ticks still counts as one step, since elapsed is always forced to 1.
		if (this.ultimateVisualYawTick == Long.MIN_VALUE || elapsed < 0L) {
			this.ultimateVisualYawPrevious = net.minecraft.util.Mth.m_14177_(baseline);
			elapsed = 1L;
		} else if (elapsed > 0L) {
			this.ultimateVisualYawPrevious = this.ultimateVisualYawCurrent;
			elapsed = 1L;
		}
		// turn towards the target at a limited rate, once per tick
		if (this.ultimateVisualYawTick != now) {
			float desired = this.f_20883_;
			LivingEntity target = this.ultimateFacingTarget();
			boolean facing = false;
			if (target != null) {
				double dx = target.m_20185_() - this.m_20185_();
				double dz = target.m_20189_() - this.m_20189_();
				if (dx * dx + dz * dz > 1.0E-10D) {
					desired = (float) Math.toDegrees(Math.atan2(-dx, dz));
					facing = true;
				}
			}
			if (!Float.isFinite(desired))
				desired = baseline;
			float limit = rate / 20F * elapsed;
			// The wrapped difference takes the shorter way round: previous 170 and desired -170
			// give a difference of 20, clamped to 5, so the result is 175.
			this.ultimateVisualYawCurrent = net.minecraft.util.Mth.m_14177_(this.ultimateVisualYawPrevious + net.minecraft.util.Mth.m_14036_(
					net.minecraft.util.Mth.m_14177_(desired - this.ultimateVisualYawPrevious), -limit, limit));
			this.ultimateVisualYawTick = now;
		}
		if (!Float.isFinite(partial))
			partial = 0F;
		return net.minecraft.util.Mth.m_14177_(this.ultimateVisualYawPrevious
				+ net.minecraft.util.Mth.m_14177_(this.ultimateVisualYawCurrent - this.ultimateVisualYawPrevious)
				* net.minecraft.util.Mth.m_14036_(partial, 0F, 1F));
	}

	private boolean ultimateTamingFeed() {
		// Counts up to 3 and reports true from the third feed on, so feeds after a cancelled tame
		// keep returning true.
		if (this.ultimateTamingFeeds < 3)
			this.ultimateTamingFeeds++;
		return this.ultimateTamingFeeds >= 3;
	}

	@Override
	protected boolean m_7310_(Entity sourceentity) {
		if (!super.m_7310_(sourceentity))
			return false;
		if (this.m_9236_().f_46443_)
			return true;
		Entity entity = this;
		Level world = this.m_9236_();
		double x = this.m_20185_();
		double y = this.m_20186_();
		double z = this.m_20189_();
		return TamedBySourceProcedure.execute(entity, sourceentity);
	}

	public boolean ultimateIgnoreRiderProjectile(Entity owner) {
		// Uses the same m_20367_ relation that m_6469_ uses to refuse damage.
		return owner != null && this.m_20367_(owner);
	}

	public double movementAnimationMultiplier(String clip) {
		// Speed factor for the walk clip from this tick's displacement; NaN for a null clip, any
		// other clip, or while preview is active.
		if (clip == null || this.geckoPreviewActive())
			return Double.NaN;
		if ("animation.mantis.walking".equals(clip))
			return MovementAnimationAccess.factor(this.m_20185_() - this.f_19854_, this.m_20186_() - this.f_19855_, this.m_20189_() - this.f_19856_, false, 7.0D, 0.0D, 1.5D);
		return Double.NaN;
	}
	private boolean isProtectedPetTarget(Entity target) {
		// Protected only while tamed with an owner: the owner, and any ownable entity with that
		// same owner.
		if (!this.m_21824_() || target == null)
			return false;
		UUID owner = this.m_21805_();
		if (owner == null)
			return false;
		if (owner.equals(target.m_20148_()))
			return true;
		return target instanceof OwnableEntity owned && owner.equals(owned.m_21805_());
	}

	@Override
	public boolean m_6779_(LivingEntity target) {
		return !this.isProtectedPetTarget(target) && super.m_6779_(target);
	}

	@Override
	public void m_6710_(@Nullable LivingEntity target) {
		// A protected target is replaced by null; clearInvalidAttackTarget also clears targets
		// through this path.
		super.m_6710_(this.isProtectedPetTarget(target) ? null : target);
	}

	@Override
	public boolean m_7327_(Entity target) {
		return !this.isProtectedPetTarget(target) && super.m_7327_(target);
	}

	private void clearInvalidAttackTarget() {
		// Creative and spectator players are dropped at once. A dying target is dropped on its
		// third consecutive dying tick: seen first at tick t the count is 1, then 2 at t+1 and 3
		// at t+2, when it is cleared. Any other target resets the count.
		LivingEntity target = this.m_5448_();
		if (target instanceof Player player && (player.m_7500_() || player.m_5833_())) {
			this.lastDeadAttackTarget = null;
			this.deadAttackTargetTicks = 0;
			this.m_6710_(null);
			return;
		}
		// drop a dying target after a few ticks
		if (target != null && target.m_21224_()) {
			if (target != this.lastDeadAttackTarget) {
				this.lastDeadAttackTarget = target;
				this.deadAttackTargetTicks = 0;
			}
			if (this.deadAttackTargetTicks < 3) {
				this.deadAttackTargetTicks++;
			}
			if (this.deadAttackTargetTicks >= 3) {
				this.m_6710_(null);
			}
			return;
		}
		this.lastDeadAttackTarget = null;
		this.deadAttackTargetTicks = 0;
	}
}
