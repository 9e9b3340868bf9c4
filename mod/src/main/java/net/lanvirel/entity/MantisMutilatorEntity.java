/*
 * Runs a rideable, tameable animal with a GeckoLib model, one extra attack hitbox part and a
 * rider-set seat height. On the server, baseTick drops creative, spectator and dying targets
 * before the AI runs, and aiStep syncs a facing-target id. positionRider applies the seat height
 * the first passenger reports and clears it after 20 ticks without updates. Clients read the
 * facing id to turn the model towards the target at a capped rate. Procedure clips requested
 * through setAnimation or setControllerAnimation override the movement clip until they finish.
 * Taming takes three feeds, and a tamed one never targets or hurts its owner or the owner's pets.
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
import net.minecraft.core.component.DataComponents;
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
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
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
import net.minecraft.world.entity.animal.bee.Bee;
import net.minecraft.world.entity.animal.parrot.Parrot;
import net.minecraft.world.entity.monster.Silverfish;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.throwableitemprojectile.AbstractThrownPotion;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.entity.PartEntity;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

public class MantisMutilatorEntity extends TamableAnimal implements GeckoPreviewEntity, GeoEntity, RiderBoneMount, RiderProjectileShield, MovementAnimationAccess, AttackboxDimensions, IdleAnimationAccess {

	/**
	 * True makes the preview clip play once and hold its last frame, and false loops it. It is
	 * read on every evaluation of the preview controller.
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
		// Null becomes "", which means a static preview with no controllers. A null field means
		// preview is off.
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
	 * Seat offset in blocks above this entity's Y, and the id of the rider it was recorded for. A
	 * rider id of -1 means no custom seat, and the offset is then 0.
	 */
	private static final EntityDataAccessor<Float> ULTIMATE_SEAT_Y = SynchedEntityData.defineId(MantisMutilatorEntity.class, EntityDataSerializers.FLOAT);
	private static final EntityDataAccessor<Integer> ULTIMATE_SEAT_RIDER = SynchedEntityData.defineId(MantisMutilatorEntity.class, EntityDataSerializers.INT);
	/**
	 * Starts far in the past, so the staleness check in passenger positioning fires at once until
	 * the rider sends a first height.
	 */
	private long ultimateSeatUpdateTick = -1000L;

	/**
	 * Client-side twin of ultimateAcceptSeatHeight. It has the same rider and range checks but no
	 * per-tick limit, so the local rider moves to its own height at once instead of waiting for
	 * the synced value.
	 */
	@Override
	public void ultimatePredictSeatHeight(Player rider, float height) {
		if (!this.level().isClientSide() || rider != this.getFirstPassenger() || rider.getVehicle() != this) {
			return;
		}
		// Rejects infinite heights and any finite height beyond 256 blocks either way. NaN is
		// accepted and means "clear", so the seat falls back to offset 0 with no rider recorded.
		if (Float.isInfinite(height) || Float.isFinite(height) && Math.abs(height) > 256.0F) {
			return;
		}
		this.entityData.set(ULTIMATE_SEAT_Y, Float.isNaN(height) ? 0.0F : height);
		this.entityData.set(ULTIMATE_SEAT_RIDER, Float.isNaN(height) ? -1 : rider.getId());
		this.positionRider(rider);
	}

	@Override
	public void ultimateAcceptSeatHeight(Player rider, float height) {
		// Server only, and only for the first passenger who actually rides this entity. Any other
		// caller is ignored without error.
		if (this.level().isClientSide() || rider != this.getFirstPassenger() || rider.getVehicle() != this) {
			return;
		}
		long now = this.level().getGameTime();
		// at most one seat update per game tick
		if (now == this.ultimateSeatUpdateTick) {
			return;
		}
		// For example, 2.5 and -40 are accepted, 300 and infinity are rejected, and NaN clears the
		// seat.
		if (Float.isInfinite(height) || Float.isFinite(height) && Math.abs(height) > 256.0F) {
			return;
		}
		// The tick is recorded only after the value passes the checks, so a rejected value does
		// not use up the one update allowed this tick.
		this.ultimateSeatUpdateTick = now;
		this.entityData.set(ULTIMATE_SEAT_Y, Float.isNaN(height) ? 0.0F : height);
		this.entityData.set(ULTIMATE_SEAT_RIDER, Float.isNaN(height) ? -1 : rider.getId());
		// Positioning the rider now applies the height in this same tick rather than on the next
		// passenger update.
		this.positionRider(rider);
	}

	@Override
	protected void removePassenger(Entity passenger) {
		super.removePassenger(passenger);
		// Clears the seat data only if the passenger leaving is the one the height was recorded
		// for. Another passenger dismounting leaves it alone.
		if (this.entityData.get(ULTIMATE_SEAT_RIDER) == passenger.getId()) {
			this.entityData.set(ULTIMATE_SEAT_RIDER, -1);
			this.entityData.set(ULTIMATE_SEAT_Y, 0.0F);
		}
	}

	@Override
	protected void positionRider(Entity passenger, Entity.MoveFunction move) {
		super.positionRider(passenger, move);
		// drop a stale seat height once the rider stops sending updates
		if (!this.level().isClientSide() && this.level().getGameTime() - this.ultimateSeatUpdateTick > 20L) {
			this.entityData.set(ULTIMATE_SEAT_RIDER, -1);
			this.entityData.set(ULTIMATE_SEAT_Y, 0.0F);
		}
		// Only the controlling player recorded as seat rider gets the custom height. Its
		// horizontal position is left as the default positioning set it, and only Y is replaced
		// with this entity's Y plus the offset.
		if (passenger instanceof Player && passenger == this.getFirstPassenger() && this.entityData.get(ULTIMATE_SEAT_RIDER) == passenger.getId()) {
			float height = this.entityData.get(ULTIMATE_SEAT_Y);
			if (Float.isFinite(height)) {
				move.accept(passenger, passenger.getX(), this.getY() + height, passenger.getZ());
			}
		}
	}
	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.defineId(MantisMutilatorEntity.class, EntityDataSerializers.BOOLEAN);
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.defineId(MantisMutilatorEntity.class, EntityDataSerializers.STRING);
   	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.defineId(MantisMutilatorEntity.class, EntityDataSerializers.STRING);
   	/**
   	 * Only defined, saved and loaded in this class, under Datavariant and Datatimeloop, with
   	 * defaults "default" and 0.
   	 */
   	public static final EntityDataAccessor<String> DATA_variant = SynchedEntityData.defineId(MantisMutilatorEntity.class, EntityDataSerializers.STRING);
	public static final EntityDataAccessor<Integer> DATA_timeloop = SynchedEntityData.defineId(MantisMutilatorEntity.class, EntityDataSerializers.INT);
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	/**
	 * swinging stays true for 7 game ticks after a swing is first seen, counted from lastSwing,
	 * the game time it started.
	 */
	private boolean swinging;
	private long lastSwing;
	/**
	 * The current procedure request, "empty" when there is none. While it holds any other name,
	 * movementPredicate returns STOP and procedurePredicate plays that clip.
	 */
	public String animationprocedure = "empty";
	/**
	 * Tick of the last detected motion, and of the last motion made while a facing target existed.
	 * Long.MIN_VALUE means never. When the two are equal the entity stopped while facing a target,
	 * which earns the longer 10 tick walk grace.
	 */
	private long ultimateLastMovementTick = Long.MIN_VALUE;
	private long ultimateLastFacingMovementTick = Long.MIN_VALUE;

	private boolean ultimateAnimationMoving(boolean reported) {
		long tick = this.tickCount;
		// Motion is measured from the position change since the previous tick, with climbing
		// false, so only horizontal steps count.
		if (ultimateActualMotion(reported, this.getX() - this.xo, this.getY() - this.yo, this.getZ() - this.zo, false)) {
			this.ultimateLastMovementTick = tick;
			if (this.ultimateFacingTarget() != null) {
				this.ultimateLastFacingMovementTick = tick;
			}
			return true;
		}
		// With no movement seen yet, or a tick counter that restarted below the last one, the
		// entity counts as not moving.
		if (this.ultimateLastMovementTick == Long.MIN_VALUE || tick < this.ultimateLastMovementTick) {
			return false;
		}
		long stoppedFor = tick - this.ultimateLastMovementTick;
		// A target found within 10 ticks of stopping still turns the stop into a facing stop, so
		// the longer grace applies to it too.
		if (stoppedFor <= 10L && this.ultimateFacingTarget() != null) {
			this.ultimateLastFacingMovementTick = this.ultimateLastMovementTick;
		}
		// Keeps the walk clip running briefly after motion stops, to hide one-tick stalls. If it
		// stopped while it had a facing target, it keeps walking for up to 10 ticks, otherwise up
		// to 3. For example, after stopping at tick 100 with a target it still walks at 110 and
		// idles at 111, and without one it idles from 104.
		return this.ultimateLastFacingMovementTick == this.ultimateLastMovementTick ? stoppedFor <= 10L : stoppedFor <= 3L;
	}

	/**
	 * Vertical motion counts only when climbing is true, so here only horizontal motion matters.
	 * The threshold 1.0E-6 on the squared distance means more than 0.001 blocks per tick.
	 */
	private static boolean ultimateActualMotion(boolean reported, double dx, double dy, double dz, boolean climbing) {
		// Any non-finite delta counts as no motion. For example, a step of 0.002 blocks along x
		// gives 4.0E-6 and counts, while 0.0005 gives 2.5E-7 and does not.
		return Double.isFinite(dx) && Double.isFinite(dy) && Double.isFinite(dz)
				&& (dx * dx + dz * dz + (climbing ? dy * dy : 0.0D)) > 1.0E-6D;
	}

	public MantisMutilatorEntity(EntityType<MantisMutilatorEntity> type, Level world) {
		super(type, world);
		// reserve consecutive entity ids for the attack hitbox parts
		this.setId(ENTITY_COUNTER.getAndAdd(this.bonusAttackHitboxes.length + 1) + 1);
		// Placing the part and then copying its current position into its old one keeps the first
		// render from interpolating the part from a stale spot.
		this.updateBonusAttackHitboxPosition();
		for (BonusAttackHitbox part : this.bonusAttackHitboxes) {
			part.setOldPosAndRot();
		}
		// Long.MIN_VALUE marks the visual yaw as never sampled, so the first
		// ultimateSampleVisualYaw call starts from the baseline instead of from 0.
		this.ultimateVisualYawTick = Long.MIN_VALUE;
		xpReward = 200;
		setNoAi(false);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(ULTIMATE_SEAT_Y, 0.0F);
		builder.define(ULTIMATE_SEAT_RIDER, -1);
		builder.define(SHOOT, false);
   		// -1 means no facing target. ultimateUpdateTargetFacing writes it on the server, and
   		// ultimateFacingTarget resolves it on both sides.
   		builder.define(ULTIMATE_FACING_TARGET, -1);
		builder.define(ANIMATION, "undefined");
	   	builder.define(TEXTURE, "mantismutilator");
	   	builder.define(DATA_variant, "default");
		builder.define(DATA_timeloop, 0);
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
		// The owner-defence target goals come first in priority. They also need
		// CheckOwnedProcedure to agree, both to start and to keep running.
		this.targetSelector.addGoal(1, new OwnerHurtTargetGoal(this) {
			@Override
			public boolean canUse() {
				double x = MantisMutilatorEntity.this.getX();
				double y = MantisMutilatorEntity.this.getY();
				double z = MantisMutilatorEntity.this.getZ();
				Entity entity = MantisMutilatorEntity.this;
				Level world = MantisMutilatorEntity.this.level();
				return super.canUse() && CheckOwnedProcedure.execute(entity);
			}

			@Override
			public boolean canContinueToUse() {
				double x = MantisMutilatorEntity.this.getX();
				double y = MantisMutilatorEntity.this.getY();
				double z = MantisMutilatorEntity.this.getZ();
				Entity entity = MantisMutilatorEntity.this;
				Level world = MantisMutilatorEntity.this.level();
				return super.canContinueToUse() && CheckOwnedProcedure.execute(entity);
			}
		});
		this.targetSelector.addGoal(2, new OwnerHurtByTargetGoal(this) {
			@Override
			public boolean canUse() {
				double x = MantisMutilatorEntity.this.getX();
				double y = MantisMutilatorEntity.this.getY();
				double z = MantisMutilatorEntity.this.getZ();
				Entity entity = MantisMutilatorEntity.this;
				Level world = MantisMutilatorEntity.this.level();
				return super.canUse() && CheckOwnedProcedure.execute(entity);
			}

			@Override
			public boolean canContinueToUse() {
				double x = MantisMutilatorEntity.this.getX();
				double y = MantisMutilatorEntity.this.getY();
				double z = MantisMutilatorEntity.this.getZ();
				Entity entity = MantisMutilatorEntity.this;
				Level world = MantisMutilatorEntity.this.level();
				return super.canContinueToUse() && CheckOwnedProcedure.execute(entity);
			}
		});
		// Retaliation with setAlertOthers makes nearby mobs of the same kind target the attacker
		// too.
		this.targetSelector.addGoal(3, (new HurtByTargetGoal(this)).setAlertOthers());
		// Prey goals follow in a fixed order. The two false flags mean neither line of sight nor a
		// reachable path is needed. Bats alone need a reachable path.
		this.targetSelector.addGoal(4, new NearestAttackableTargetGoal(this, RoachRiverspawnEntity.class, false, false));
		this.targetSelector.addGoal(5, new NearestAttackableTargetGoal(this, MaggotLarvaeEntity.class, false, false));
		this.targetSelector.addGoal(6, new NearestAttackableTargetGoal(this, Bee.class, false, false));
		this.targetSelector.addGoal(7, new NearestAttackableTargetGoal(this, FlyFestererEntity.class, false, false));
		this.targetSelector.addGoal(8, new NearestAttackableTargetGoal(this, Parrot.class, false, false));
		this.targetSelector.addGoal(9, new NearestAttackableTargetGoal(this, Bat.class, false, true));
		this.targetSelector.addGoal(10, new NearestAttackableTargetGoal(this, Silverfish.class, false, false));
		// Chases at 1.2 times movement speed and keeps following a target that goes out of sight.
		this.goalSelector.addGoal(11, new MeleeAttackGoal(this, 1.2, true) {
			@Override
			protected boolean canPerformAttack(LivingEntity entity) {
				// The value is squared reach: 12.25 means a melee reach of 3.5 blocks.
				return this.isTimeToAttack() && this.mob.distanceToSqr(entity) < (3.5 * 3.5) && this.mob.getSensing().hasLineOfSight(entity);
			}
		});
		// Wandering, looking around and returning to a village all need OnGroundReturnProcedure to
		// agree, both to start and to keep running.
		this.goalSelector.addGoal(12, new RandomStrollGoal(this, 1.2) {
			@Override
			public boolean canUse() {
				double x = MantisMutilatorEntity.this.getX();
				double y = MantisMutilatorEntity.this.getY();
				double z = MantisMutilatorEntity.this.getZ();
				Entity entity = MantisMutilatorEntity.this;
				Level world = MantisMutilatorEntity.this.level();
				return super.canUse() && OnGroundReturnProcedure.execute(entity);
			}

			@Override
			public boolean canContinueToUse() {
				double x = MantisMutilatorEntity.this.getX();
				double y = MantisMutilatorEntity.this.getY();
				double z = MantisMutilatorEntity.this.getZ();
				Entity entity = MantisMutilatorEntity.this;
				Level world = MantisMutilatorEntity.this.level();
				return super.canContinueToUse() && OnGroundReturnProcedure.execute(entity);
			}
		});
		this.goalSelector.addGoal(13, new RandomLookAroundGoal(this) {
			@Override
			public boolean canUse() {
				double x = MantisMutilatorEntity.this.getX();
				double y = MantisMutilatorEntity.this.getY();
				double z = MantisMutilatorEntity.this.getZ();
				Entity entity = MantisMutilatorEntity.this;
				Level world = MantisMutilatorEntity.this.level();
				return super.canUse() && OnGroundReturnProcedure.execute(entity);
			}

			@Override
			public boolean canContinueToUse() {
				double x = MantisMutilatorEntity.this.getX();
				double y = MantisMutilatorEntity.this.getY();
				double z = MantisMutilatorEntity.this.getZ();
				Entity entity = MantisMutilatorEntity.this;
				Level world = MantisMutilatorEntity.this.level();
				return super.canContinueToUse() && OnGroundReturnProcedure.execute(entity);
			}
		});
		this.goalSelector.addGoal(14, new MoveBackToVillageGoal(this, 0.6, false) {
			@Override
			public boolean canUse() {
				double x = MantisMutilatorEntity.this.getX();
				double y = MantisMutilatorEntity.this.getY();
				double z = MantisMutilatorEntity.this.getZ();
				Entity entity = MantisMutilatorEntity.this;
				Level world = MantisMutilatorEntity.this.level();
				return super.canUse() && OnGroundReturnProcedure.execute(entity);
			}

			@Override
			public boolean canContinueToUse() {
				double x = MantisMutilatorEntity.this.getX();
				double y = MantisMutilatorEntity.this.getY();
				double z = MantisMutilatorEntity.this.getZ();
				Entity entity = MantisMutilatorEntity.this;
				Level world = MantisMutilatorEntity.this.level();
				return super.canContinueToUse() && OnGroundReturnProcedure.execute(entity);
			}
		});
		this.goalSelector.addGoal(15, new FloatGoal(this));
	}

	

	@Override
	protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float scale) {
		// Riders sit 1.5 blocks above the default attachment point. positionRider may then replace
		// the Y for the recorded seat rider.
		return super.getPassengerAttachmentPoint(passenger, dimensions, scale).add(0, 1.5D, 0);
	}

	@Override
	protected void dropCustomDeathLoot(ServerLevel serverLevel, DamageSource source, boolean recentlyHitIn) {
		super.dropCustomDeathLoot(serverLevel, source, recentlyHitIn);
		// The flesh block item is dropped in addition to whatever the superclass drops.
		this.spawnAtLocation(serverLevel, new ItemStack(LanvirelModBlocks.MANGLED_FLY_FLESH.get()));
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
	 * Ignores damage from an entity it carries, which matches ultimateIgnoreRiderProjectile, and
	 * ignores all thrown potions and effect clouds, whatever their damage type.
	 */
	@Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
		if (source.getEntity() != null && this.hasIndirectPassenger(source.getEntity()))
			return false;
		// Fire, fall, cactus, lightning and wither damage are refused as well, so these sources
		// never reach the normal damage path.
		if (source.is(DamageTypes.IN_FIRE))
			return false;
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
		return super.hurtServer(level, source, amount);
	}

	@Override
	public SpawnGroupData finalizeSpawn(ServerLevelAccessor world, DifficultyInstance difficulty, EntitySpawnReason reason, @Nullable SpawnGroupData livingdata) {
		SpawnGroupData retval = super.finalizeSpawn(world, difficulty, reason, livingdata);
		// The spawn procedure runs after the superclass has set the entity up, and the superclass
		// result is passed through unchanged.
		MantisMutilatorOnInitialEntitySpawnProcedure.execute(this);
		return retval;
	}

	@Override
	public void addAdditionalSaveData(ValueOutput compound) {
		super.addAdditionalSaveData(compound);
		// Only the feed counter is added here. Tame state and owner come from the superclass save.
		compound.putInt("GeckoRendererTamingFeeds", this.ultimateTamingFeeds);
		compound.putString("Texture", this.getTexture());
		compound.putString("Datavariant", this.entityData.get(DATA_variant));
		compound.putInt("Datatimeloop", this.entityData.get(DATA_timeloop));
	compound.putString("AnimationProcedure", this.entityData.get(ANIMATION));
	}

	@Override
	public void readAdditionalSaveData(ValueInput compound) {
		super.readAdditionalSaveData(compound);
		// Clamped to 0 to 3, so an edited or corrupt save cannot skip or overflow the three-feed
		// rule.
		this.ultimateTamingFeeds = Math.max(0, Math.min(3, compound.getIntOr("GeckoRendererTamingFeeds", 0)));
		// A missing key keeps the current synced value, which on load is still the default from
		// defineSynchedData. animationprocedure is not restored, so a request that was playing
		// when saved does not replay.
		this.setTexture(compound.getStringOr("Texture", this.getTexture()));
		this.entityData.set(ANIMATION, compound.getStringOr("AnimationProcedure", this.entityData.get(ANIMATION)));
		this.entityData.set(DATA_variant, compound.getStringOr("Datavariant", this.entityData.get(DATA_variant)));
		this.entityData.set(DATA_timeloop, compound.getIntOr("Datatimeloop", this.entityData.get(DATA_timeloop)));
	}

	@Override
	public InteractionResult mobInteract(Player sourceentity, InteractionHand hand) {
		ItemStack itemstack = sourceentity.getItemInHand(hand);
		InteractionResult retval = InteractionResult.SUCCESS;
		Item item = itemstack.getItem();
		// Spawn eggs take the default path on both sides.
		if (itemstack.getItem() instanceof SpawnEggItem) {
			retval = super.mobInteract(sourceentity, hand);
		} else if (this.level().isClientSide()) {
			// On the client this predicts the server's result without changing anything: the owner
			// of a tamed entity, or anyone holding its food, gets a success and everyone else
			// PASS.
			retval = (this.isTame() && this.isOwnedBy(sourceentity) || this.isFood(itemstack)) ? InteractionResult.SUCCESS
					: InteractionResult.PASS;
		} else {
			// A tamed entity responds only to its owner here. For anyone else retval stays
			// SUCCESS, and the mount below still runs.
			if (this.isTame()) {
				if (this.isOwnedBy(sourceentity)) {
					// Food items heal by their nutrition value. Other accepted items heal a flat
					// 4.
					if (itemstack.get(DataComponents.FOOD) != null && this.isFood(itemstack) && this.getHealth() < this.getMaxHealth()) {
						// For example, a food worth 6 nutrition heals 6 health, and one item is
						// used from the stack.
						float nutrition = (float) itemstack.get(DataComponents.FOOD).nutrition();
						this.usePlayerItem(sourceentity, hand, itemstack);
						this.heal(nutrition);
						retval = InteractionResult.SUCCESS;
					} else if (this.isFood(itemstack) && this.getHealth() < this.getMaxHealth()) {
						this.usePlayerItem(sourceentity, hand, itemstack);
						this.heal(4);
						retval = InteractionResult.SUCCESS;
					} else {
						retval = super.mobInteract(sourceentity, hand);
					}
				}
			} else if (this.isFood(itemstack)) {
				this.usePlayerItem(sourceentity, hand, itemstack);
				// The feed counts even when the tame event is cancelled. The event helper returns
				// true on cancel, so the next feed, with the counter already at 3, tries again.
				if (this.ultimateTamingFeed() && !EventHooks.onAnimalTame(this, sourceentity)) {
					this.tame(sourceentity);
					// Entity events 7 and 6 make clients show the usual taming hearts or smoke.
					this.level().broadcastEntityEvent(this, (byte) 7);
				} else {
					this.level().broadcastEntityEvent(this, (byte) 6);
				}
				// Any feed, successful or not, makes the entity persistent so it will not despawn.
				this.setPersistenceRequired();
				retval = InteractionResult.SUCCESS;
			} else {
				retval = super.mobInteract(sourceentity, hand);
				// Persistence is also set when the default handling reports SUCCESS or CONSUME.
				if (retval == InteractionResult.SUCCESS || retval == InteractionResult.CONSUME)
					this.setPersistenceRequired();
			}
		}
		// On the server every interaction ends with the player mounting, whatever the result above
		// was.
		if (!this.level().isClientSide())
			sourceentity.startRiding(this);
		return retval;
	}

	@Override
	public void baseTick() {
		// Invalid targets are cleared before the AI runs this tick, so no goal acts on them first.
		if (!this.level().isClientSide())
			this.clearInvalidAttackTarget();
		// Each tick runs in this order: target cleanup, the normal tick, the tick procedure, then
		// a dimension refresh.
		super.baseTick();

		MantisMutilatorOnEntityTickUpdateProcedure.execute(this.level(), this.getX(), this.getY(), this.getZ(), this);
	this.refreshDimensions();
	}

	@Override
	public EntityDimensions getDefaultDimensions(Pose pose) {
		EntityDimensions standardEntityDimensions = super.getDefaultDimensions(pose);

		// Every pose uses 1.4 times the type's base size. For example, a 1 by 2 base box becomes
		// 1.4 by 2.8.
		return standardEntityDimensions.scale(1.4f);
	}

	@Override
	public AgeableMob getBreedOffspring(ServerLevel serverWorld, AgeableMob ageable) {
		// The offspring gets the same spawn setup as a natural spawn, including the spawn
		// procedure, with BREEDING as the reason.
		MantisMutilatorEntity retval = LanvirelModEntities.MANTIS_MUTILATOR.get().create(serverWorld, EntitySpawnReason.BREEDING);
		retval.finalizeSpawn(serverWorld, serverWorld.getCurrentDifficultyAt(retval.blockPosition()), EntitySpawnReason.BREEDING, (SpawnGroupData) null);
		return retval;
	}

	@Override
	public boolean isFood(ItemStack stack) {
		// The scarab item is the only food, used alike for the healing, taming and breeding
		// checks.
		return List.of(LanvirelModItems.IRIDESCENT_SCARAB.get()).contains(stack.getItem());
	}

	@Override
	public LivingEntity getControllingPassenger() {
		// Any player in the first seat controls movement. Without one, the superclass decides.
		return this.getFirstPassenger() instanceof Player player ? player : super.getControllingPassenger();
	}

	@Override
	protected void tickRidden(Player controller, Vec3 input) {
		super.tickRidden(controller, input);
		// The mount turns with the rider and takes half the rider's pitch. The body and head yaw
		// are snapped to match, so the model does not lag behind.
		this.setRot(controller.getYRot(), controller.getXRot() * 0.5F);
		this.yRotO = this.yBodyRot = this.yHeadRot = this.getYRot();
	}

	@Override
	protected Vec3 getRiddenInput(Player controller, Vec3 selfInput) {
		// Only forward and backward input is used, so the rider cannot strafe.
		return new Vec3(0, 0, controller.zza);
	}

	@Override
	protected float getRiddenSpeed(Player controller) {
		// Ridden speed is the movement speed attribute itself, 0.3 unless modified.
		return (float)this.getAttributeValue(Attributes.MOVEMENT_SPEED);
	}

	@Override
	public void aiStep() {
			super.aiStep();

		// Advancing the swing time each AI step keeps getAttackAnim moving after a swing.
		// attackingPredicate reads it to start the attack clip.
		this.updateSwingTime();
		// Facing is updated after the AI, so the synced id follows the target chosen this tick.
		this.ultimateUpdateTargetFacing();
	}

	public static void init(RegisterSpawnPlacementsEvent event) {
	}

	/**
	 * Base mob attributes with these overrides. Step height 1.5 lets it walk up a full block
	 * without jumping, and knockback resistance 0.9 cancels most knockback.
	 */
	public static AttributeSupplier.Builder createAttributes() {
		AttributeSupplier.Builder builder = Mob.createMobAttributes();
		builder = builder.add(Attributes.MOVEMENT_SPEED, 0.3);
		builder = builder.add(Attributes.MAX_HEALTH, 120);
		builder = builder.add(Attributes.ARMOR, 5);
		builder = builder.add(Attributes.ATTACK_DAMAGE, 15);
		builder = builder.add(Attributes.FOLLOW_RANGE, 80);
		builder = builder.add(Attributes.KNOCKBACK_RESISTANCE, 0.9);
		builder = builder.add(Attributes.ATTACK_KNOCKBACK, 0.1);
		builder = builder.add(Attributes.STEP_HEIGHT, 1.5);
		return builder;
	}

	/**
	 * Controller that made the current request. "" means none or an anonymous caller. Only this
	 * owner, or a caller with a blank name, may clear the request with "empty".
	 */
	private String procedureControllerRequester = "";
	/**
	 * tickCount of the last request. Integer.MIN_VALUE means none yet, so the first request is
	 * never treated as a repeat.
	 */
	private int lastAnimationRequestTick = Integer.MIN_VALUE;
	/**
	 * Set by movementPredicate when it picks the idle clip while carrying a passenger.
	 * getBoneResetTime reads it.
	 */
	private boolean ultimateMountedIdle;
	/**
	 * True from the start of an attack clip until attackingPredicate sees it finish.
	 */
	private boolean attackAnimationPlaying;


	/**
	 * Null, blank and "undefined" all become "empty", which ends any procedure clip. Clearing the
	 * owner here lets setControllerAnimation set it again right after the call.
	 */
	public void setAnimation(String animation) {
		this.procedureControllerRequester = "";
		if (animation == null || animation.isBlank() || animation.equals("undefined"))
			animation = "empty";
		// ignore the same request repeated within one tick
		if (animation.equals(this.animationprocedure) && this.lastAnimationRequestTick != Integer.MIN_VALUE
				&& this.tickCount - this.lastAnimationRequestTick <= 1) {
			this.lastAnimationRequestTick = this.tickCount;
			return;
		}
		this.lastAnimationRequestTick = this.tickCount;
		this.animationprocedure = animation;
		// Clearing prevAnim makes procedurePredicate treat the request as new and restart it from
		// the first frame, even if the same clip was already playing.
		this.prevAnim = "empty";
		this.entityData.set(ANIMATION, animation);
	}

	public void applySyncedControllerAnimations() {
	}

	public void setControllerAnimation(String controller, String animation) {
		if (animation == null || animation.isBlank())
			animation = "empty";
		// A null controller is treated as blank. The switch has only a default branch, so every
		// controller name takes the same path.
		String slot = controller == null ? "" : controller;
		switch (slot) {
		default -> {
			// An "empty" request from a controller that does not own the running clip is ignored,
			// so it cannot cancel another controller's animation. A blank controller name can
			// always clear it.
			if ("empty".equals(animation) && !slot.isBlank() && !slot.equals(this.procedureControllerRequester)) {
				return;
			}
			this.setAnimation(animation);
			this.procedureControllerRequester = slot;
		}
		}
	}

	private static boolean animationFinished(AnimationController<?> controller) {
		return controller.hasAnimationFinished();
	}

	/**
	 * Stopping and forcing a reset lets the next setAnimation start a clip from its first frame,
	 * even when it is the clip that just played.
	 */
	private static void resetController(AnimationController<?> controller) {
		controller.stop();
		controller.forceAnimationReset();
	}

	/**
	 * Mode "HOLD" plays and holds the last frame, "LOOP" loops, and "DEFAULT" follows the clip's
	 * own loop type. Any other string, such as "PLAY_ONCE", plays once.
	 */
	private void playAnimation(AnimationController<?> controller, String clip, String mode) {
		RawAnimation animation = switch (mode) {
		case "HOLD" -> RawAnimation.begin().thenPlayAndHold(clip);
		case "LOOP" -> RawAnimation.begin().thenLoop(clip);
		case "DEFAULT" -> RawAnimation.begin().thenPlay(clip);
		default -> RawAnimation.begin().then(clip, LoopType.PLAY_ONCE);
		};
		controller.setAnimation(animation);
	}

	public double getBoneResetTime() {
		return this.ultimateMountedIdle && this.isVehicle() ? Math.max(24, 12) : 1.0;
	}

	private PlayState movementPredicate(AnimationTest<MantisMutilatorEntity> event) {
		// The 12 tick blend is set again on every evaluation, since the mounted idle branch may
		// have raised it to 24 on an earlier one.
		event.controller().transitionLength(12);
		this.ultimateMountedIdle = false;
		// A procedure clip takes priority over every movement clip.
		if (!this.animationprocedure.equals("empty")) {
			return PlayState.STOP;
		}
		// The branches are checked in this order, so dying beats water, water beats posturing, and
		// so on. A sprint with a player rider skips posturing and falls through to flying, walking
		// or idle.
		if (this.isDeadOrDying()) {
			playAnimation(event.controller(), "animation.mantis.death", "PLAY_ONCE");
		} else if (this.isInWater()) {
			playAnimation(event.controller(), "animation.mantis.walking", "LOOP");
		} else if (this.isSprinting() && !(this.getFirstPassenger() instanceof Player)) {
			playAnimation(event.controller(), "animation.mantis.posturing", "LOOP");
		} else if (!this.onGround()) {
			playAnimation(event.controller(), "animation.mantis.flying", "LOOP");
		} else if (this.ultimateAnimationMoving(event.isMoving())) {
			playAnimation(event.controller(), "animation.mantis.walking", "LOOP");
		} else {
			// Standing idle with a passenger uses a 24 tick blend. getBoneResetTime reports the
			// same 24 while this holds, and 1 otherwise.
			this.ultimateMountedIdle = this.isVehicle();
			if (this.ultimateMountedIdle) {
				event.controller().transitionLength(Math.max(24, 12));
			}
			playAnimation(event.controller(), "animation.mantis.idle", "LOOP");
		}
		return PlayState.CONTINUE;
	}

	/**
	 * A swing opens a 7 game tick window. A started attack clip always plays to its end before
	 * another can begin, so fast repeated swings do not restart it midway.
	 */
	private PlayState attackingPredicate(AnimationTest<MantisMutilatorEntity> event) {
		// A positive attack animation means a swing is under way. For example, a swing first seen
		// at game time 200 keeps swinging true until 207, when it is cleared.
		if (this.getAttackAnim(event.renderState().getPartialTick()) > 0f && !this.swinging) {
			this.swinging = true;
			this.lastSwing = this.level().getGameTime();
		}
		if (this.swinging && this.lastSwing + 7L <= this.level().getGameTime()) {
			this.swinging = false;
		}
		if (this.attackAnimationPlaying && !animationFinished(event.controller())) {
			return PlayState.CONTINUE;
		}
		// The finished clip is reset first, so if swinging is still true a fresh attack starts on
		// this same evaluation.
		if (this.attackAnimationPlaying) {
			this.attackAnimationPlaying = false;
			resetController(event.controller());
		}
		if (this.swinging) {
			this.attackAnimationPlaying = true;
			resetController(event.controller());
			playAnimation(event.controller(), "animation.mantis.attack", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		return PlayState.STOP;
	}

	private String prevAnim = "empty";

	/**
	 * Plays each requested clip once. When it finishes, the request returns to "empty", which lets
	 * movementPredicate take over again, since that predicate stops while a request is set.
	 */
	private PlayState procedurePredicate(AnimationTest<MantisMutilatorEntity> event) {
		String request = this.animationprocedure;
		if (request.equals("empty")) {
			this.prevAnim = "empty";
			resetController(event.controller());
			return PlayState.STOP;
		}
		// prevAnim holds the clip this controller started. setAnimation clears it to force a
		// restart of the same name.
		if (!request.equals(this.prevAnim)) {
			resetController(event.controller());
			playAnimation(event.controller(), request, "DEFAULT");
			this.prevAnim = request;
			return PlayState.CONTINUE;
		}
		// This writes only the local field. The synced ANIMATION value keeps the finished name.
		if (animationFinished(event.controller())) {
			this.animationprocedure = "empty";
			this.prevAnim = "empty";
			resetController(event.controller());
			return PlayState.STOP;
		}
		return PlayState.CONTINUE;
	}

	protected void tickDeath() {
		++this.deathTime;
		// The body is removed 30 ticks after death starts, which gives the death clip time to
		// play.
		if (this.deathTime == 30) {
			this.remove(Entity.RemovalReason.KILLED);
		}
	}

	public String getSyncedAnimation() {
		return this.entityData.get(ANIMATION);
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		// In preview mode the normal movement, attack and procedure controllers are never
		// registered.
		if (this.geckoPreviewActive()) {
			// A static preview registers no controller at all.
			if (!this.geckoPreviewStatic())
				data.add(new MovementSpeedController<>("preview", 0,
						event -> event.setAndContinue(this.geckoPreviewOneShot
								? RawAnimation.begin().thenPlayAndHold(this.geckoPreviewAnimation)
									: RawAnimation.begin().thenLoop(this.geckoPreviewAnimation)))
						);
			return;
		}
		// All three use a 12 tick blend and send particle keyframes to spawnKeyframeParticle.
		// Movement yields to procedure clips by returning STOP while a request is set.
		data.add(new MovementSpeedController<>("movement", 12, this::movementPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new MovementSpeedController<>("attacking", 12, this::attackingPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new MovementSpeedController<>("procedure", 12, this::procedurePredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
	}

	private static final Set<String> UNKNOWN_PARTICLE_EFFECTS = ConcurrentHashMap.newKeySet();

	/**
	 * The set is shared by all instances and safe across threads. add returns false for a name
	 * already seen, so each unknown effect is logged once per run.
	 */
	private void spawnKeyframeParticle(KeyFrameEvent<MantisMutilatorEntity, ParticleKeyframeData> event) {
		String effect = event.keyframeData().getEffect();
		Identifier id = Identifier.tryParse(effect);
		// The particle spawns at half this entity's height with no velocity. Only simple particle
		// types can be spawned without extra data.
		if (id != null && BuiltInRegistries.PARTICLE_TYPE.getValue(id) instanceof SimpleParticleType particle) {
			this.level().addParticle(particle, this.getX(), this.getY() + this.getBbHeight() * 0.5D, this.getZ(), 0.0D, 0.0D, 0.0D);
		} else if (UNKNOWN_PARTICLE_EFFECTS.add(effect)) {
			LanvirelMod.LOGGER.warn("Particle keyframe effect \"{}\" in MantisMutilator animations is not a registered particle id, so nothing is spawned", effect);
		}
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}

	/**
	 * Index 0 always exists, since the array is created with exactly one part.
	 */
	@Override
	public Entity geckoRendererBonusHitbox() {
		return this.bonusAttackHitboxes[0];
	}

	/**
	 * This field is assigned only after the super constructor has run, which is why the id and
	 * position helpers check for null. Any new part needs its slot counted in the id reservation,
	 * which reads this array's length.
	 */
	private final BonusAttackHitbox[] bonusAttackHitboxes = new BonusAttackHitbox[] {
		new BonusAttackHitbox(this, "", 2.5f, 2.5f, 0.0D, 0.0D, 0.0D, 1.0f, "", "")
	};

	/**
	 * True while a hit forwarded from a part is being applied. ultimateHurtBonus saves and
	 * restores it around each call.
	 */
	private boolean ultimateForwardingBonusDamage;
	@Override
	public boolean isMultipartEntity() {
		// Returning true makes the game look up the parts from getParts, so they can be hit and
		// picked separately.
		return true;
	}

	@Override
	public PartEntity<?>[] getParts() {
		return this.bonusAttackHitboxes;
	}

	/**
	 * For example, if the counter read 500, the constructor passes 501. This entity keeps 501 and
	 * its part gets 502, and the counter moves to 502, so the next entity starts at 503.
	 */
	@Override
	public void setId(int id) {
		super.setId(id);
		// called from the super constructor before the parts exist
		if (this.bonusAttackHitboxes == null)
			return;
		// Part i always gets id + i + 1, so the parts keep the block reserved in the constructor
		// and line up the same way on client and server.
		for (int i = 0; i < this.bonusAttackHitboxes.length; i++)
			this.bonusAttackHitboxes[i].setId(id + i + 1);
	}

	@Override
	public void setPos(double x, double y, double z) {
		super.setPos(x, y, z);
		// Each position change moves the parts in the same call, so a teleport carries them along.
		this.updateBonusAttackHitboxPosition();
	}

	private void updateBonusAttackHitboxPosition() {
		if (this.bonusAttackHitboxes == null) {
			return;
		}
		// Rotates each part's right and forward offsets by body yaw. At yaw 0 a part lands at (x -
		// right, z + forward). At yaw 90 it lands at (x - forward, z - right). The single part has
		// all offsets at zero, so it sits on this entity's position.
		double yaw = Math.toRadians(this.yBodyRot);
		double sin = Math.sin(yaw);
		double cos = Math.cos(yaw);
		for (BonusAttackHitbox part : this.bonusAttackHitboxes) {
			part.setPos(
				this.getX() - (cos * part.right) - (sin * part.forward),
				this.getY() + part.up,
				this.getZ() - (sin * part.right) + (cos * part.forward)
			);
		}
	}

	@Override
	public void tick() {
		// Old positions are saved before the tick and new ones set after it, so each part
		// interpolates over exactly one tick of movement, including a change of body yaw.
		for (BonusAttackHitbox part : this.bonusAttackHitboxes)
			part.setOldPosAndRot();
		super.tick();
		this.updateBonusAttackHitboxPosition();
	}
	/**
	 * A fixed-size box owned by the mantis that is never saved. Hits, interactions and knockback
	 * on it are passed to the parent.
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
		/**
		 * Together with the parent being alive, this decides whether the part can be picked and
		 * hit.
		 */
		private boolean boneActive;

		@Override
		public LivingEntity attackboxParent() {
			return this.getParent();
		}

		private BonusAttackHitbox(MantisMutilatorEntity parent, String name, float width, float height,
				double right, double up, double forward, float damageMultiplier, String bone, String controller) {
			super(parent);
			this.name = name;
			this.bone = bone;
			this.controller = controller;
			// A part with no bone name is always active. A named bone starts inactive.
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
			// size is still null while the superclass constructor runs, before this class assigns
			// it, so the default dimensions are used then.
			return this.size == null ? super.getDimensions(pose) : this.size;
		}

		@Override
		public boolean isPickable() {
			return this.boneActive && this.getParent().isAlive();
		}

		public boolean isPushable() {
			return false;
		}

		/**
		 * A part counts as the same entity as its parent, so the parent's own checks treat hits on
		 * the part as hits on itself.
		 */
		public boolean is(Entity other) {
			return this == other || this.getParent() == other;
		}

		public boolean attackboxAllowsInteraction(Player player) {
			// A player riding the parent may not interact through this part.
			return player.getVehicle() != this.getParent();
		}

		public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
			if (player.getVehicle() == this.getParent()) {
				// A rider of the parent gets FAIL, so clicking the part from the saddle does
				// nothing.
				return InteractionResult.FAIL;
			}
			if (!this.isPickable()) {
				return InteractionResult.PASS;
			}
			// Shifts the hit location by the part's offset from the parent, so the parent receives
			// a location relative to its own position.
			return this.getParent().interact(player, hand, location.add(
				this.getX() - this.getParent().getX(),
				this.getY() - this.getParent().getY(),
				this.getZ() - this.getParent().getZ()
			));
		}

		@Override
		public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
			// An inactive part, a dead parent, or a source that AttackboxDimensions refuses is
			// turned away before any damage is forwarded.
			if (!this.isPickable() || !AttackboxDimensions.canReceiveAttack(this, source))
				return false;
			// The PartHit scope is closed by try-with-resources, even if the forwarded damage
			// throws.
			try (AttackboxDimensions.PartHit hit = AttackboxDimensions.PartHit.open(this)) {
				// Part hits are scaled by the part's multiplier before reaching the parent. Here
				// it is 1.0, so the amount passes through unchanged.
				return this.getParent().ultimateHurtBonus(level, source, amount * this.damageMultiplier);
			}
		}

		public void push(double x, double y, double z) {
			double strength = Math.sqrt(x * x + z * z);
			// Knockback on a part is passed to the living parent with horizontal strength sqrt(x²
			// + z²), so x = 3 and z = 4 give 5. Zero strength is dropped.
			if (strength > 0.0D && this.getParent().isAlive()) {
				// knockback pushes away from the direction it is given, so passing -x and -z moves
				// the parent the same way the part was pushed.
				this.getParent().knockback(strength, -x, -z);
			}
		}

		protected void defineSynchedData(SynchedEntityData.Builder builder) {
		}

		protected void readAdditionalSaveData(ValueInput input) {
		}

		protected void addAdditionalSaveData(ValueOutput output) {
		}

		public boolean shouldBeSaved() {
			// Parts are rebuilt in the parent's constructor, so nothing about them is written to
			// disk.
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

	/**
	 * The flag is restored in finally rather than cleared, so nested forwarded hits put back the
	 * outer value even when damage throws.
	 */
	public boolean ultimateHurtBonus(ServerLevel level, DamageSource source, float amount) {
		boolean previous = this.ultimateForwardingBonusDamage;
		this.ultimateForwardingBonusDamage = true;
		try {
			// hurtServer still applies its own refusals to forwarded hits, such as damage from a
			// rider.
			boolean accepted = this.hurtServer(level, source, amount);
			// On the server, a hit that was accepted and did damage is credited to a living
			// attacker as a hit on this entity, since it landed on a part rather than on this
			// entity itself.
			if (!this.level().isClientSide() && accepted && amount > 0.0F && source.getEntity() instanceof LivingEntity attacker && attacker != this) {
				attacker.setLastHurtMob(this);
			}
			return accepted;
		} finally {
			this.ultimateForwardingBonusDamage = previous;
		}
	}
	private static final EntityDataAccessor<Integer> ULTIMATE_FACING_TARGET = SynchedEntityData.defineId(MantisMutilatorEntity.class, EntityDataSerializers.INT);
	/**
	 * The visual yaw state: the tick of the last step, and the yaw before and after that step.
	 * Renders interpolate between the two.
	 */
	private long ultimateVisualYawTick;
	private float ultimateVisualYawPrevious;
	private float ultimateVisualYawCurrent;
	/**
	 * Feeds so far toward taming, kept between 0 and 3.
	 */
	private int ultimateTamingFeeds;
	/**
	 * The dying target being counted, and how many ticks it has been held, up to 3.
	 */
	private LivingEntity lastDeadAttackTarget;
	private int deadAttackTargetTicks;

	private void ultimateUpdateTargetFacing() {
		if (this.level().isClientSide())
			return;
		LivingEntity target = this.getTarget();
		// Only a living, awake target that is itself not riding, with the procedure agreeing, gets
		// synced. Otherwise -1 is sent.
		boolean allowed = target != null && target.isAlive()
				&& (this.isAlive() && !this.isSleeping() && !this.isPassenger() ? BeingRiddenProcedure.execute((Entity) this) : false);
		// BeingRiddenProcedure is consulted only when this entity is alive, awake and not itself
		// riding something.
		int id = allowed ? target.getId() : -1;
		// Writes only on change, so the id is not marked dirty and resent every tick.
		if (this.entityData.get(ULTIMATE_FACING_TARGET) != id)
			this.entityData.set(ULTIMATE_FACING_TARGET, id);
	}

	/**
	 * Resolves the synced id on either side. A missing, non-living or dead entity gives null, and
	 * so does this entity being dead, asleep or riding.
	 */
	public LivingEntity ultimateFacingTarget() {
		if ((!this.isAlive()) || (this.isSleeping()) || (this.isPassenger()))
			return null;
		Entity target = this.level().getEntity(this.entityData.get(ULTIMATE_FACING_TARGET));
		return target instanceof LivingEntity living && living.isAlive() ? living : null;
	}

	/**
	 * May be called several times per frame. The yaw steps only on the first call in a tick, and
	 * later calls in that tick only reinterpolate with the new partial tick.
	 */
	public float ultimateSampleVisualYaw(float partial, float baseline) {
		if ((!this.isAlive()) || (this.isSleeping()) || (this.isPassenger())) {
			// Resetting the tick makes the next sample, after waking or dismounting, start fresh
			// from the baseline.
			this.ultimateVisualYawTick = Long.MIN_VALUE;
			return baseline;
		}
		if (!Float.isFinite(baseline))
			baseline = 0F;
		long now = this.tickCount;
		long elapsed = now - this.ultimateVisualYawTick;
		float rate = (float) 100;
		if (!Float.isFinite(rate) || rate <= 0F)
			rate = 180F;
		// A first sample, or a tick counter that went backwards, starts from the baseline yaw
		// instead of an old value.
		if (this.ultimateVisualYawTick == Long.MIN_VALUE || elapsed < 0L) {
			this.ultimateVisualYawPrevious = net.minecraft.util.Mth.wrapDegrees(baseline);
			elapsed = 1L;
		} else if (elapsed > 0L) {
			this.ultimateVisualYawPrevious = this.ultimateVisualYawCurrent;
			elapsed = 1L;
		}
		// turn towards the target at a limited rate, once per tick
		if (this.ultimateVisualYawTick != now) {
			// With no usable target the wanted yaw is the body yaw, so the model eases back to it
			// at the same rate.
			float desired = this.yBodyRot;
			LivingEntity target = this.ultimateFacingTarget();
			boolean facing = false;
			if (target != null) {
				double dx = target.getX() - this.getX();
				double dz = target.getZ() - this.getZ();
				// A target almost straight above or below gives no direction, so the body yaw is
				// kept.
				if (dx * dx + dz * dz > 1.0E-10D) {
					// Uses the same yaw convention as entity rotation. A target straight along +Z
					// gives 0 degrees, and one along -X gives 90.
					desired = (float) Math.toDegrees(Math.atan2(-dx, dz));
					facing = true;
				}
			}
			if (!Float.isFinite(desired))
				desired = baseline;
			// The rate is in degrees per second and elapsed is always one tick, so the turn is
			// capped at 100 / 20 = 5 degrees per tick. A 90 degree swing takes 18 ticks.
			float limit = rate / 20F * elapsed;
			// For example, with previous 170 and desired -170, the wrapped difference is 20,
			// clamped to 5. That gives 175, turning the short way across 180.
			this.ultimateVisualYawCurrent = net.minecraft.util.Mth.wrapDegrees(this.ultimateVisualYawPrevious + net.minecraft.util.Mth.clamp(
					net.minecraft.util.Mth.wrapDegrees(desired - this.ultimateVisualYawPrevious), -limit, limit));
			this.ultimateVisualYawTick = now;
		}
		if (!Float.isFinite(partial))
			partial = 0F;
		// Renders between last tick's yaw and this tick's yaw, taking the short way round. Partial
		// ticks outside 0 to 1 are clamped.
		return net.minecraft.util.Mth.wrapDegrees(this.ultimateVisualYawPrevious
				+ net.minecraft.util.Mth.wrapDegrees(this.ultimateVisualYawCurrent - this.ultimateVisualYawPrevious)
				* net.minecraft.util.Mth.clamp(partial, 0F, 1F));
	}

	/**
	 * Taming needs three feeds. The counter stops at 3, so every feed after the third returns
	 * true. It is saved, and clamped to 0 to 3 on load.
	 */
	private boolean ultimateTamingFeed() {
		if (this.ultimateTamingFeeds < 3)
			this.ultimateTamingFeeds++;
		return this.ultimateTamingFeeds >= 3;
	}

	@Override
	protected boolean canAddPassenger(Entity sourceentity) {
		if (!super.canAddPassenger(sourceentity))
			return false;
		// The client always allows it, so only the server applies the procedure check.
		if (this.level().isClientSide())
			return true;
		Entity entity = this;
		Level world = this.level();
		double x = this.getX();
		double y = this.getY();
		double z = this.getZ();
		return TamedBySourceProcedure.execute(entity, sourceentity);
	}

	public boolean ultimateIgnoreRiderProjectile(Entity owner) {
		// True for an owner riding this entity, directly or on another passenger. hurtServer
		// applies the same test to damage.
		return owner != null && this.hasIndirectPassenger(owner);
	}

	/**
	 * NaN means no speed scaling. Only the walking clip scales, and only from horizontal motion.
	 */
	public double movementAnimationMultiplier(String clip) {
		// No scaling in preview mode or for a null clip.
		if (clip == null || this.geckoPreviewActive())
			return Double.NaN;
		if ("animation.mantis.walking".equals(clip))
			return MovementAnimationAccess.factor(this.getX() - this.xo, this.getY() - this.yo, this.getZ() - this.zo, false, 7.0D, 0.0D, 1.5D);
		return Double.NaN;
	}
	/**
	 * Applies only while tamed. It protects the owner and anything else owned by the same UUID, so
	 * targeting, hurting and attack checks all skip them.
	 */
	private boolean isProtectedPetTarget(Entity target) {
		if (!this.isTame() || target == null)
			return false;
		// With no owner reference, or no UUID in it, nobody is protected.
		UUID owner = this.getOwnerReference() == null ? null : this.getOwnerReference().getUUID();
		if (owner == null)
			return false;
		if (owner.equals(target.getUUID()))
			return true;
		// A pet with no owner reference is not protected.
		return target instanceof OwnableEntity owned && owner.equals((owned.getOwnerReference() == null ? null : owned.getOwnerReference().getUUID()));
	}

	@Override
	public boolean canAttack(LivingEntity target) {
		return !this.isProtectedPetTarget(target) && super.canAttack(target);
	}

	@Override
	public void setTarget(@Nullable LivingEntity target) {
		// A protected entity becomes null here, so target goals can never lock onto the owner or
		// the owner's other pets.
		super.setTarget(this.isProtectedPetTarget(target) ? null : target);
	}

	@Override
	public boolean doHurtTarget(ServerLevel level, Entity target) {
		return !this.isProtectedPetTarget(target) && super.doHurtTarget(level, target);
	}

	/**
	 * Runs on each server tick before the AI.
	 */
	private void clearInvalidAttackTarget() {
		LivingEntity target = this.getTarget();
		// Creative and spectator players are dropped as targets at once and reset the dying-target
		// count.
		if (target instanceof Player player && (player.isCreative() || player.isSpectator())) {
			this.lastDeadAttackTarget = null;
			this.deadAttackTargetTicks = 0;
			this.setTarget(null);
			return;
		}
		// drop a dying target after a few ticks
		if (target != null && target.isDeadOrDying()) {
			if (target != this.lastDeadAttackTarget) {
				this.lastDeadAttackTarget = target;
				this.deadAttackTargetTicks = 0;
			}
			// Counted per target. A different dying target starts again from 0, so each one is
			// held for 3 ticks before being cleared.
			if (this.deadAttackTargetTicks < 3) {
				this.deadAttackTargetTicks++;
			}
			if (this.deadAttackTargetTicks >= 3) {
				this.setTarget(null);
			}
			return;
		}
		// A living target, or no target, resets the count, so a later dying target starts from 0.
		this.lastDeadAttackTarget = null;
		this.deadAttackTargetTicks = 0;
	}
}
