/*
 * Implements a large, tameable, rideable arthropod boss mob animated with GeckoLib. On the server,
 * hurt() filters each damage source, and accepted hits pass through separate immunity windows for
 * sourced and unsourced damage and then a 60-point cap. Health drives a boss bar, and tamed
 * instances refuse to target their owner or the owner's pets. One PartEntity hitbox follows the
 * body's yaw and forwards hits back through ultimateHurtBonus, which sets a flag that hurt()
 * checks. Synced data carries the rider seat height, facing target, texture and an animation name
 * with a sequence counter, which client-side GeckoLib controllers read every frame.
 */
package net.lanvirel.entity;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.lanvirel.client.animation.MovementSpeedController;
import net.lanvirel.entity.ai.SpacedMeleeAttackGoal;
import net.lanvirel.init.LanvirelModItems;
import net.lanvirel.procedures.ColossusRightClickedProcedure;
import net.lanvirel.procedures.GlobalDamageImmunityProcedure;
import net.lanvirel.procedures.HasAttackTargetReturnProcedure;
import net.lanvirel.procedures.NotTamedConditionProcedure;
import net.lanvirel.procedures.SpiderMatriarchEntityIsHurtProcedure;
import net.lanvirel.procedures.SpiderPatriarchOnEntityTickUpdateProcedure;
import net.lanvirel.procedures.SpiderPatriarchOnInitialEntitySpawnProcedure;
import net.lanvirel.procedures.TamedBySourceProcedure;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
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
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.goal.target.OwnerHurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.OwnerHurtTargetGoal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.WebBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.entity.PartEntity;
import net.neoforged.neoforge.event.EventHooks;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.Animation;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

public class SpiderColossusEntity extends TamableAnimal implements GeckoPreviewEntity, GeoEntity, RiderBoneMount, RiderProjectileShield, MovementAnimationAccess, AttackboxDimensions, IdleAnimationAccess {
	/**
	 * Must match the clip that movementPredicate plays in its idle branch.
	 */
	@Override public String geckoIdleAnimationName() { return "idle"; }
	/**
	 * When set, the preview controller plays its clip once and holds the last frame; otherwise it
	 * loops the clip.
	 */
	private boolean geckoPreviewOneShot;
	@Override public void geckoSetPreviewOneShot(boolean once) { this.geckoPreviewOneShot = once; }
	/**
	 * Three states: null means preview is off, "" means a static preview with no controller, and
	 * any other value is the clip to preview.
	 */
	private String geckoPreviewAnimation = null;
	private float geckoPreviewScale = 1.0F;
	@Override public void geckoSetPreviewScale(float scale) { this.geckoPreviewScale = scale; }
	public float geckoPreviewScale() { return this.geckoPreviewScale; }
	/**
	 * A null argument becomes "", so this call always enables preview, in its static form when no
	 * clip is given.
	 */
	@Override public void geckoPreviewConfigure(String animation) { this.geckoPreviewAnimation = animation == null ? "" : animation; }
	@Override public boolean geckoPreviewActive() { return this.geckoPreviewAnimation != null; }
	@Override public boolean geckoPreviewStatic() { return "".equals(this.geckoPreviewAnimation); }
	static {
		// Runs once when the class is initialised, which happens before the first instance is
		// built or createAttributes is called.
		HealthLimitSupport.raise();
	}
	/**
	 * Height offset above getY() for the rider whose id is held in ULTIMATE_SEAT_RIDER; -1 there
	 * means no override is active.
	 */
	private static final EntityDataAccessor<Float> ULTIMATE_SEAT_Y =
		SynchedEntityData.defineId(SpiderColossusEntity.class, EntityDataSerializers.FLOAT);
	private static final EntityDataAccessor<Integer> ULTIMATE_SEAT_RIDER =
		SynchedEntityData.defineId(SpiderColossusEntity.class, EntityDataSerializers.INT);
	/**
	 * Game time of the last accepted server seat sample. Starting at -1000 makes positionRider's
	 * 20-tick staleness check treat the seat as stale from the first tick.
	 */
	private long ultimateSeatUpdateTick = -1000L;
	public static final EntityDataAccessor<Boolean> SHOOT =
		SynchedEntityData.defineId(SpiderColossusEntity.class, EntityDataSerializers.BOOLEAN);
	public static final EntityDataAccessor<String> ANIMATION =
		SynchedEntityData.defineId(SpiderColossusEntity.class, EntityDataSerializers.STRING);
	public static final EntityDataAccessor<String> TEXTURE =
		SynchedEntityData.defineId(SpiderColossusEntity.class, EntityDataSerializers.STRING);
	/**
	 * Persisted under the key "Dataride_attack_cooldown" and restored only when that key is
	 * present.
	 */
	public static final EntityDataAccessor<Integer> DATA_ride_attack_cooldown =
		SynchedEntityData.defineId(SpiderColossusEntity.class, EntityDataSerializers.INT);

	/**
	 * Client-side prediction: writes the synced seat values locally so the rider is placed at once
	 * instead of waiting for the server. Infinite values and magnitudes above 256 are ignored. NaN
	 * clears the override (seat 0, rider -1), and positionRider then leaves vanilla placement
	 * alone. Example: seatHeight 3.5 puts the rider at getY() + 3.5.
	 */
	@Override
	public void ultimatePredictSeatHeight(Player predictedRider, float seatHeight) {
		if (!level().isClientSide() || predictedRider != getFirstPassenger()
				|| predictedRider.getVehicle() != this) return;
		if (Float.isInfinite(seatHeight)
				|| (Float.isFinite(seatHeight) && Math.abs(seatHeight) > 256.0F)) return;
		entityData.set(ULTIMATE_SEAT_Y, Float.isNaN(seatHeight) ? 0.0F : seatHeight);
		entityData.set(ULTIMATE_SEAT_RIDER, Float.isNaN(seatHeight) ? -1 : predictedRider.getId());
		positionRider(predictedRider);
	}

	@Override
	public void ultimateAcceptSeatHeight(Player sampledRider, float seatHeight) {
		// Only the first passenger, and only while actually riding this entity, may set the seat
		// height.
		if (level().isClientSide() || sampledRider != getFirstPassenger()
				|| sampledRider.getVehicle() != this) return;
		long now = level().getGameTime();
		// Accepts at most one sample per game tick. The tick is recorded only after the range
		// check, so a rejected value does not block a valid one later in the same tick.
		if (now == ultimateSeatUpdateTick) return;
		if (Float.isInfinite(seatHeight)
				|| (Float.isFinite(seatHeight) && Math.abs(seatHeight) > 256.0F)) return;
		ultimateSeatUpdateTick = now;
		entityData.set(ULTIMATE_SEAT_Y, Float.isNaN(seatHeight) ? 0.0F : seatHeight);
		entityData.set(ULTIMATE_SEAT_RIDER, Float.isNaN(seatHeight) ? -1 : sampledRider.getId());
		positionRider(sampledRider);
	}

	@Override
	protected void removePassenger(Entity passenger) {
		// Clears the override only if it belonged to the passenger leaving, so removing another
		// passenger keeps the current rider's seat.
		super.removePassenger(passenger);
		if (this.entityData.get(ULTIMATE_SEAT_RIDER) == passenger.getId()) {
			this.entityData.set(ULTIMATE_SEAT_RIDER, -1);
			this.entityData.set(ULTIMATE_SEAT_Y, 0.0F);
		}
	}

	@Override
	protected void positionRider(Entity passenger, Entity.MoveFunction moveFunction) {
		// Vanilla placement runs first, and only the Y coordinate is replaced afterwards, so X and
		// Z follow the normal mount offset.
		super.positionRider(passenger, moveFunction);
		// Server-side expiry: with no accepted sample for over 20 ticks the override is dropped.
		// Example: last sample at tick 100, cleared at tick 121 (121 - 100 = 21).
		if (!level().isClientSide() && level().getGameTime() - ultimateSeatUpdateTick > 20L) {
			this.entityData.set(ULTIMATE_SEAT_RIDER, -1);
			this.entityData.set(ULTIMATE_SEAT_Y, 0.0F);
		}
		// Applies only to a player in the first seat whose id matches the synced rider id; every
		// other passenger keeps vanilla placement.
		if (!(passenger instanceof Player) || passenger != getFirstPassenger()
				|| this.entityData.get(ULTIMATE_SEAT_RIDER) != passenger.getId()) return;
		float seatHeight = this.entityData.get(ULTIMATE_SEAT_Y);
		if (Float.isFinite(seatHeight)) {
			moveFunction.accept(passenger, passenger.getX(), getY() + seatHeight, passenger.getZ());
		}
	}

	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	/**
	 * swinging and lastSwing latch an attack swing for attackingPredicate; lastSwing is in level
	 * game time, not tickCount.
	 */
	private boolean swinging;
	private boolean lastloop;
	private long lastSwing;
	/**
	 * "empty" means no procedure clip is requested; any other value makes movementPredicate stop
	 * and lets procedurePredicate play the clip.
	 */
	public String animationprocedure = "empty";
	/**
	 * Built from the display name at construction; baseTick re-applies the coloured name every
	 * server tick so renames show up.
	 */
	private final ServerBossEvent bossInfo = new ServerBossEvent(ultimateBossBarName(), BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.PROGRESS);
	/**
	 * Long.MIN_VALUE means the mob has not been seen moving since it was created.
	 */
	private long ultimateLastMovementTick = Long.MIN_VALUE;
	private long ultimateLastFacingMovementTick = Long.MIN_VALUE;

	/**
	 * Decides whether the walking clip keeps playing. Real movement records the current tick.
	 * After stopping, walking continues for 10 ticks if the last movement happened while facing a
	 * target, otherwise for 3. Example: last move at tick 50 with no target, so it still walks at
	 * tick 53 and idles at tick 54.
	 */
	private boolean ultimateAnimationMoving(boolean reportedMotion) {
		long tick = this.tickCount;
		// Motion is judged from the position change since the previous tick, compared in
		// ultimateActualMotion.
		if (ultimateActualMotion(reportedMotion, getX() - this.xo, getY() - this.yo, getZ() - this.zo, false)) {
			ultimateLastMovementTick = tick;
			if (ultimateFacingTarget() != null) ultimateLastFacingMovementTick = tick;
			return true;
		}
		// Reports no motion if the mob has never moved, or if tickCount is now below the recorded
		// tick.
		if (ultimateLastMovementTick == Long.MIN_VALUE || tick < ultimateLastMovementTick) return false;
		long stoppedFor = tick - ultimateLastMovementTick;
		// Facing a target within the 10-tick window marks the last movement as target-facing,
		// which extends the hold from 3 to 10 ticks.
		if (stoppedFor <= 10L && ultimateFacingTarget() != null) {
			ultimateLastFacingMovementTick = ultimateLastMovementTick;
		}
		if (ultimateLastFacingMovementTick == ultimateLastMovementTick) return stoppedFor <= 10L;
		return stoppedFor <= 3L;
	}

	/**
	 * True when the squared horizontal step exceeds 1.0E-6, i.e. more than 0.001 blocks per tick.
	 * Vertical motion counts only when mobileCreature is true, and non-finite deltas count as no
	 * motion.
	 */
	private static boolean ultimateActualMotion(boolean reportedMotion, double deltaX,
			double deltaY, double deltaZ, boolean mobileCreature) {
		return Double.isFinite(deltaX) && Double.isFinite(deltaY) && Double.isFinite(deltaZ)
			&& deltaX * deltaX + deltaZ * deltaZ + (mobileCreature ? deltaY * deltaY : 0.0D) > 1.0E-6D;
	}

	public SpiderColossusEntity(EntityType<SpiderColossusEntity> type, Level world) {
		super(type, world);
		// Reserves a block of ids: the counter advances by parts + 1 (2 here), the body takes the
		// first and setId gives the part the next. Example: counter at 500 gives body 501 and part
		// 502, and the counter ends at 502.
		this.setId(this.ENTITY_COUNTER.getAndAdd((this.bonusAttackHitboxes.length+1))+1);
		// Places the part and copies its position as its previous one before the first tick, so
		// rendering does not interpolate from the world origin.
		this.updateBonusAttackHitboxPosition();
		for(BonusAttackHitbox part:this.bonusAttackHitboxes){
			part.setOldPosAndRot();
		}
		// Long.MIN_VALUE and -1 are the "never sampled" sentinels that ultimateSampleVisualYaw and
		// isStationaryTurning test for.
		ultimateVisualYawTick = Long.MIN_VALUE;
		ultimateTurningTick = Long.MIN_VALUE;
		ultimateTurningRiderId = -1;
		sourcedDamageWindow = new DamageImmunityWindow();
		unsourcedDamageWindow = new DamageImmunityWindow();
		this.noCulling = true;
		this.xpReward = 1200;
		this.setNoAi(false);
		// Lets the mob walk up ledges as high as 4 blocks without jumping.
		this.setMaxUpStep(4.0f);
		this.setPersistenceRequired();
	}

	@Override
	protected void defineSynchedData() {
		super.defineSynchedData();
		this.entityData.define(ULTIMATE_SEAT_Y, 0.0F);
		this.entityData.define(ULTIMATE_SEAT_RIDER, -1);
		this.entityData.define(PORT_BUILTIN_SEQUENCE, 0);
		this.entityData.define(SHOOT, false);
		this.entityData.define(ULTIMATE_FACING_TARGET, -1);
		this.entityData.define(ANIMATION, "undefined");
		this.entityData.define(TEXTURE, "mega_goliath");
		this.entityData.define(DATA_ride_attack_cooldown, 0);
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
		this.targetSelector.addGoal(1, new OwnerHurtTargetGoal(this));
		this.targetSelector.addGoal(2, new OwnerHurtByTargetGoal(this));
		// The two false arguments mean the player target needs neither line of sight nor a
		// reachable path.
		this.targetSelector.addGoal(3, new NearestAttackableTargetGoal(this, Player.class, false, false) {
			@Override
			public boolean canUse() {
				double x = SpiderColossusEntity.this.getX(); double y = SpiderColossusEntity.this.getY(); double z = SpiderColossusEntity.this.getZ();
				Entity entity = SpiderColossusEntity.this;
				Level world = SpiderColossusEntity.this.level();
				return super.canUse() && NotTamedConditionProcedure.execute(entity);
			}

			@Override
			public boolean canContinueToUse() {
				double x = SpiderColossusEntity.this.getX(); double y = SpiderColossusEntity.this.getY(); double z = SpiderColossusEntity.this.getZ();
				Entity entity = SpiderColossusEntity.this;
				Level world = SpiderColossusEntity.this.level();
				return super.canContinueToUse() && NotTamedConditionProcedure.execute(entity);
			}
		});
		// Melee at speed 1.2 that keeps following the target after losing sight of it.
		this.goalSelector.addGoal(4, new SpacedMeleeAttackGoal(this,1.2,true,6));
		this.targetSelector.addGoal(5, new HurtByTargetGoal(this));
		this.goalSelector.addGoal(6, new RandomStrollGoal(this, 1) {
			@Override
			public boolean canUse() {
				double x = SpiderColossusEntity.this.getX(); double y = SpiderColossusEntity.this.getY(); double z = SpiderColossusEntity.this.getZ();
				Entity entity = SpiderColossusEntity.this;
				Level world = SpiderColossusEntity.this.level();
				return super.canUse() && HasAttackTargetReturnProcedure.execute(entity);
			}

			@Override
			public boolean canContinueToUse() {
				double x = SpiderColossusEntity.this.getX(); double y = SpiderColossusEntity.this.getY(); double z = SpiderColossusEntity.this.getZ();
				Entity entity = SpiderColossusEntity.this;
				Level world = SpiderColossusEntity.this.level();
				return super.canContinueToUse() && HasAttackTargetReturnProcedure.execute(entity);
			}
		});
		this.goalSelector.addGoal(7, new FloatGoal(this));
	}

	public MobType getMobType() {
		return MobType.ARTHROPOD;
	}

	@Override
	public boolean removeWhenFarAway(double distanceToClosestPlayer) {
		return false;
	}

	@Override
	public SoundEvent getAmbientSound() {
		return BuiltInRegistries.SOUND_EVENT.get(new ResourceLocation("lanvirel:creepy_arthropod_large"));
	}

	@Override
	public SoundEvent getHurtSound(DamageSource ds) {
		return BuiltInRegistries.SOUND_EVENT.get(new ResourceLocation("entity.spider.hurt"));
	}

	@Override
	public SoundEvent getDeathSound() {
		return BuiltInRegistries.SOUND_EVENT.get(new ResourceLocation("entity.spider.death"));
	}

	@Override
	public boolean hurt(DamageSource damagesource, float amount) {
		if (damagesource.getEntity() != null && this.hasIndirectPassenger(damagesource.getEntity())) return false;
		if (!ultimateForwardingBonusDamage
			&& !AttackboxDimensions.ProjectileImpact.allowsDamage(this, damagesource)
			&& (damagesource.is(DamageTypes.PLAYER_ATTACK) || damagesource.is(DamageTypeTags.IS_PROJECTILE) || damagesource.getDirectEntity() instanceof Projectile)
			&& !damagesource.is(DamageTypeTags.IS_EXPLOSION))
			return false;
		// Runs before the type checks below, so it also fires for fire, fall, potion and similar
		// damage that is refused right after.
		SpiderMatriarchEntityIsHurtProcedure.execute(level(), this.getX(), this.getY(), this.getZ(), this);
		if (damagesource.is(DamageTypes.IN_FIRE))
			return false;
		// Splash potions, lingering clouds and poison damage are all refused.
		if (damagesource.getDirectEntity() instanceof ThrownPotion || damagesource.getDirectEntity() instanceof AreaEffectCloud || damagesource.typeHolder().is(NeoForgeMod.POISON_DAMAGE))
			return false;
		if (damagesource.is(DamageTypes.FALL))
			return false;
		if (damagesource.is(DamageTypes.CACTUS))
			return false;
		if (damagesource.is(DamageTypes.DROWN))
			return false;
		if (damagesource.is(DamageTypes.EXPLOSION) || damagesource.is(DamageTypes.PLAYER_EXPLOSION))
			return false;
		if (damagesource.is(DamageTypes.DRAGON_BREATH))
			return false;
		if (damagesource.is(DamageTypes.WITHER) || damagesource.is(DamageTypes.WITHER_SKULL))
			return false;
		// Everything not refused above reaches vanilla hurt only through the windowed cooldown.
		return ultimateDamageHit(damagesource, amount);
	}

	@Override
	public boolean ignoreExplosion(Explosion explosion) {
		return true;
	}

	@Override
	public boolean fireImmune() {
		return true;
	}

	@Override
	public SpawnGroupData finalizeSpawn(ServerLevelAccessor world, DifficultyInstance difficulty, MobSpawnType reason, @Nullable SpawnGroupData livingdata, @Nullable CompoundTag tag) {
		SpawnGroupData retval = super.finalizeSpawn(world, difficulty, reason, livingdata, tag);
		// Runs after vanilla spawn setup, so it sees the final position and any equipment already
		// set.
		SpiderPatriarchOnInitialEntitySpawnProcedure.execute(world, this.getX(), this.getY(), this.getZ(), this);
		return retval;
	}

	@Override
	public void addAdditionalSaveData(CompoundTag compound) {
		super.addAdditionalSaveData(compound);
		// Taming progress is saved so one fed scarab survives a reload.
		compound.putInt("GeckoRendererTamingFeeds", ultimateTamingFeeds);
		compound.putString("Texture", this.getTexture());
		compound.putInt("Dataride_attack_cooldown", this.entityData.get(DATA_ride_attack_cooldown));
	}

	@Override
	public void readAdditionalSaveData(CompoundTag compound) {
		super.readAdditionalSaveData(compound);
		// Clamped to 0..2, so a bad saved value cannot put the counter past the taming threshold.
		ultimateTamingFeeds = Math.max(0, Math.min(2, compound.getInt("GeckoRendererTamingFeeds")));
		// Missing keys leave the synced defaults in place.
		if (compound.contains("Texture"))
			this.setTexture(compound.getString("Texture"));
		if (compound.contains("Dataride_attack_cooldown"))
			this.entityData.set(DATA_ride_attack_cooldown, compound.getInt("Dataride_attack_cooldown"));
	}

	@Override
	public InteractionResult mobInteract(Player sourceentity, InteractionHand hand) {
		ItemStack itemstack = sourceentity.getItemInHand(hand);
		InteractionResult retval = InteractionResult.sidedSuccess(this.level().isClientSide());
		Item item = itemstack.getItem();
		if (itemstack.getItem() instanceof SpawnEggItem) {
			retval = super.mobInteract(sourceentity, hand);
		} else if (this.level().isClientSide()) {
			retval = (this.isTame() && this.isOwnedBy(sourceentity) || this.isFood(itemstack)) ? InteractionResult.sidedSuccess(this.level().isClientSide()) : InteractionResult.PASS;
		} else {
			if (this.isTame()) {
				if (this.isOwnedBy(sourceentity)) {
					// Edible food heals by its nutrition value; food without food properties heals
					// a flat 4.
					if (item.isEdible() && this.isFood(itemstack) && this.getHealth() < this.getMaxHealth()) {
						this.usePlayerItem(sourceentity, hand, itemstack);
						this.heal(item.getFoodProperties().getNutrition());
						retval = InteractionResult.sidedSuccess(this.level().isClientSide());
					} else if (this.isFood(itemstack) && this.getHealth() < this.getMaxHealth()) {
						this.usePlayerItem(sourceentity, hand, itemstack);
						this.heal(4);
						retval = InteractionResult.sidedSuccess(this.level().isClientSide());
					} else {
						retval = super.mobInteract(sourceentity, hand);
					}
				}
			} else if (this.isFood(itemstack)) {
				this.usePlayerItem(sourceentity, hand, itemstack);
				// The scarab is used up and counted even if the taming event is then cancelled.
				// Example: the first scarab gives count 1 and the failure event; the second
				// reaches 2 and tames unless cancelled.
				if (this.ultimateTamingFeed()
					&& !EventHooks.onAnimalTame(this, sourceentity)) {
					this.tame(sourceentity);
					// Byte 7 is the vanilla tame-success entity event and byte 6 is the failure
					// event, which clients show as hearts or smoke.
					this.level().broadcastEntityEvent(this, (byte) 7);
				} else {
					this.level().broadcastEntityEvent(this, (byte) 6);
				}
				this.setPersistenceRequired();
				retval = InteractionResult.sidedSuccess(this.level().isClientSide());
			} else {
				retval = super.mobInteract(sourceentity, hand);
				if (retval == InteractionResult.SUCCESS || retval == InteractionResult.CONSUME)
					this.setPersistenceRequired();
			}
		}
		// Runs after every branch, food use included, so a click on a mob the player may ride also
		// mounts them.
		if (!this.level().isClientSide)
			sourceentity.startRiding(this);
		double x = this.getX();
		double y = this.getY();
		double z = this.getZ();
		Entity entity = this;
		Level world = this.level();
		// Runs on both sides after the mount attempt.
		ColossusRightClickedProcedure.execute(world, entity, sourceentity);
		return retval;
	}

	@Override
	public void baseTick() {
		// Stale or dead targets are dropped before vanilla ticking so the AI never runs a tick
		// with them.
		if (!this.level().isClientSide()) this.clearInvalidAttackTarget();
		super.baseTick();
		if (!this.level().isClientSide()) {
			this.bossInfo.setName(this.ultimateBossBarName());
			this.bossInfo.setVisible(this.ultimateBossBarVisible());
			// Guards against division by zero if max health is 0.
			this.bossInfo.setProgress(this.getMaxHealth() > 0.0F ? this.getHealth() / this.getMaxHealth() : 0.0F);
		}
		if (this.level().isClientSide()) {
			// The client reads the synced animation sequence each tick before the GeckoLib
			// controllers sample animationprocedure.
			this.applyPortableControllerAnimations();
			this.applyPortableBuiltinAnimation();
		}
		SpiderPatriarchOnEntityTickUpdateProcedure.execute(this.level(), this.getX(), this.getY(), this.getZ(), this);
		// Called every tick so the scaled size in getDimensions is re-applied.
		this.refreshDimensions();
	}

	@Override
	public EntityDimensions getDimensions(Pose pose) {
		// Scales every pose's vanilla size by 1.99.
		return super.getDimensions(pose).scale((float) 1.99);
	}

	@Override
	public boolean canFallInLove() {
		return false;
	}

	@Override
	public boolean canMate(Animal partner) {
		return false;
	}

	@Override
	public AgeableMob getBreedOffspring(ServerLevel serverWorld, AgeableMob ageable) {
		return null;
	}

	@Override
	public boolean isFood(ItemStack stack) {
		// The golden scarab is the only food item.
		return List.of(LanvirelModItems.GOLDEN_SCARAB.get()).contains(stack.getItem());
	}

	@Override
	public boolean isPushable() {
		return false;
	}

	@Override
	protected void doPush(Entity entityIn) {
	}

	@Override
	protected void pushEntities() {
	}

	public boolean canChangeDimensions() {
		return false;
	}

	@Override
	public void startSeenByPlayer(ServerPlayer player) {
		super.startSeenByPlayer(player);
		this.bossInfo.setVisible(this.ultimateBossBarVisible());
		this.bossInfo.addPlayer(player);
	}

	@Override
	public void stopSeenByPlayer(ServerPlayer player) {
		super.stopSeenByPlayer(player);
		this.bossInfo.removePlayer(player);
	}

	@Override
	public void customServerAiStep() {
		super.customServerAiStep();
		this.bossInfo.setProgress(this.getHealth() / this.getMaxHealth());
	}

	@Override
	public LivingEntity getControllingPassenger() {
		return this.getFirstPassenger() instanceof Player player ? player : super.getControllingPassenger();
	}

	@Override
	protected void tickRidden(Player controller, Vec3 input) {
		super.tickRidden(controller, input);
		this.setRot(controller.getYRot(), controller.getXRot() * 0.5F);
		this.yHeadRot = this.yBodyRot = this.yRotO = this.getYRot();
	}

	@Override
	protected Vec3 getRiddenInput(Player controller, Vec3 input) {
		return new Vec3(controller.xxa, 0, controller.zza);
	}

	@Override
	protected float getRiddenSpeed(Player controller) {
		return (float) this.getAttributeValue(Attributes.MOVEMENT_SPEED);
	}

	@Override
	public void aiStep() {
		super.aiStep();
		this.updateSwingTime();
		this.ultimateUpdateTargetFacing();
	}

	public static void init() {
	}

	public static AttributeSupplier.Builder createAttributes() {
		AttributeSupplier.Builder builder = Mob.createMobAttributes();
		builder = builder.add(Attributes.MOVEMENT_SPEED, 0.28);
		builder = builder.add(Attributes.MAX_HEALTH, 1200);
		builder = builder.add(Attributes.ARMOR, 15);
		builder = builder.add(Attributes.ATTACK_DAMAGE, 60);
		builder = builder.add(Attributes.FOLLOW_RANGE, 200);
		builder = builder.add(Attributes.KNOCKBACK_RESISTANCE, 1);
		builder = builder.add(Attributes.ATTACK_KNOCKBACK, 1);
		return builder;
	}
	/**
	 * Controller slot that last set the procedure animation; "" means setAnimation was called
	 * directly.
	 */
	private String portableProcedureOwner = "";
	/**
	 * Counts accepted setAnimation calls so clients replay a clip even when the same name is sent
	 * again.
	 */
	private static final EntityDataAccessor<Integer> PORT_BUILTIN_SEQUENCE =
		SynchedEntityData.defineId(SpiderColossusEntity.class, EntityDataSerializers.INT);
	private int portableBuiltinReceived;
	private int portableBuiltinLastRequest = Integer.MIN_VALUE;

	/**
	 * Client side: a change in the sequence copies the synced name into animationprocedure and
	 * resets the previous value, so procedurePredicate restarts the clip. Example: "roar" sent
	 * twice with sequences 1 and 2 plays twice.
	 */
	public void applyPortableBuiltinAnimation() {
		int sequence = this.entityData.get(PORT_BUILTIN_SEQUENCE);
		if (sequence == this.portableBuiltinReceived) return;
		this.portableBuiltinReceived = sequence;
		this.animationprocedure = this.entityData.get(ANIMATION);
		this.portablePreviousProcedure = "empty";
	}

	/**
	 * Normalises null, blank and "undefined" to "empty". A repeat of the current name within one
	 * tick of the previous request only refreshes the timestamp. Example: "roar" at tick 40 starts
	 * it; repeating it every tick from 41 never restarts it, while a two-tick gap does.
	 */
	public void setAnimation(String animation) {
		this.portableProcedureOwner = "";
		if (animation == null || animation.isBlank() || animation.equals("undefined")) {
			animation = "empty";
		}
		if (animation.equals(this.animationprocedure)
			&& this.portableBuiltinLastRequest != Integer.MIN_VALUE
			&& this.tickCount - this.portableBuiltinLastRequest <= 1) {
			this.portableBuiltinLastRequest = this.tickCount;
			return;
		}
		this.portableBuiltinLastRequest = this.tickCount;
		this.animationprocedure = animation;
		this.portablePreviousProcedure = "empty";
		this.entityData.set(ANIMATION, animation);
		// Equality is the only comparison made on the sequence, so int wrap-around still signals a
		// change.
		this.entityData.set(PORT_BUILTIN_SEQUENCE, this.entityData.get(PORT_BUILTIN_SEQUENCE) + 1);
	}
	private void applyPortableControllerAnimations() {}

	/**
	 * Every controller name falls into the default branch. A named slot may clear only an
	 * animation it set itself, so one controller cannot cancel another's clip.
	 */
	public void setControllerAnimation(String controller, String animation) {
		if (animation == null || animation.isBlank()) animation = "empty";
		String slot = controller == null ? "" : controller;
		switch (slot) {
		  default -> {
			if ("empty".equals(animation) && !slot.isBlank()
				&& !slot.equals(this.portableProcedureOwner)) return;
			this.setAnimation(animation);
			// Recorded after setAnimation because setAnimation clears the owner.
			this.portableProcedureOwner = slot;
		  }
		}
	}

	/**
	 * Every controller name, and null, gets the same single procedure animation.
	 */
	public String getControllerAnimation(String controller) {
		if (controller == null) return this.animationprocedure;
		switch (controller) {
		  default -> { return this.animationprocedure; }
		}
	}
	private static boolean portableFinished(AnimationController<?> controller) {
		return controller.hasAnimationFinished();
	}

	/**
	 * Stopping and force-resetting makes the next clip start from its first frame instead of
	 * blending from the old state.
	 */
	private static void portableReset(AnimationController<?> controller) {
		controller.stop();
		controller.forceAnimationReset();
	}

	/**
	 * "LOOP" repeats, "HOLD" freezes on the last frame, and "DEFAULT" follows the clip's own loop
	 * setting. Any other string, including "PLAY_ONCE", plays once.
	 */
	private void portablePlay(AnimationController<?> controller, String clip, String loopMode) {
		RawAnimation raw = switch (loopMode) {
		  case "LOOP" -> RawAnimation.begin().thenLoop(clip);
		  case "HOLD" -> RawAnimation.begin().thenPlayAndHold(clip);
		  case "DEFAULT" -> RawAnimation.begin().thenPlay(clip);
		  default -> RawAnimation.begin().then(clip, Animation.LoopType.PLAY_ONCE);
		};
		controller.setAnimation(raw);
	}

	/**
	 * Set when idling with a passenger so getBoneResetTime returns 24 ticks, giving a slow settle
	 * under a rider; otherwise 1.
	 */
	private boolean ultimateMountedIdle;
	private boolean ultimatePlayingDefaultTurn;
	private boolean portableAttackPlaying;
	public double getBoneResetTime() {
		return this.ultimateMountedIdle && this.isVehicle() ? Math.max(24, 15) : 1;
	}

	/**
	 * Picks the body clip in priority order: stop while a procedure clip runs, then death, charge
	 * when sprinting without a player rider, turning in place under a rider, walking, turning in
	 * place unridden, and idle. Most branches blend over 15 ticks, ridden turning over 2 and
	 * mounted idle over 24.
	 */
	private PlayState movementPredicate(AnimationState<SpiderColossusEntity> event) {
		this.ultimatePlayingDefaultTurn = false;
		event.getController().transitionLength(15);
		this.ultimateMountedIdle = false;
		// Updates the per-game-tick turning state first, so the later branches read a value for
		// this tick.
		this.isStationaryTurning();
		if (!this.animationprocedure.equals("empty")) {
			return PlayState.STOP;
		}
		if (this.isDeadOrDying()) {
			this.portablePlay(event.getController(), "death", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		if (this.isSprinting() && !(this.getFirstPassenger() instanceof Player)) {
			this.portablePlay(event.getController(), "charge", "LOOP");
			return PlayState.CONTINUE;
		}
		if (this.getFirstPassenger() instanceof Player && this.isStationaryTurning()) {
			event.getController().transitionLength(Math.min(2, 15));
			this.ultimatePlayingDefaultTurn = true;
			this.portablePlay(event.getController(),"walking","LOOP");
			return PlayState.CONTINUE;
		}
		if (this.ultimateAnimationMoving(event.isMoving())) {
			this.portablePlay(event.getController(), "walking", "LOOP");
			return PlayState.CONTINUE;
		}
		if (this.isStationaryTurning()) {
			this.ultimatePlayingDefaultTurn = true;
			this.portablePlay(event.getController(),"walking","LOOP");
			return PlayState.CONTINUE;
		}
		this.ultimateMountedIdle = this.isVehicle();
		if (this.ultimateMountedIdle) event.getController().transitionLength(Math.max(24, 15));
		this.portablePlay(event.getController(), "idle", "LOOP");
		return PlayState.CONTINUE;
	}

	private PlayState attackingPredicate(AnimationState<SpiderColossusEntity> event) {
		// A swing is latched when the attack animation starts and released 7 game ticks later.
		// Example: a swing seen at time 200 stays latched until 207.
		if (this.getAttackAnim(event.getPartialTick()) > 0f && !this.swinging) {
			this.swinging = true;
			this.lastSwing = level().getGameTime();
		}
		if (this.swinging && this.lastSwing + 7L <= level().getGameTime())
			this.swinging = false;
		// Once started, the attack clip finishes before anything else; if the swing is still
		// latched when it ends, the clip plays again.
		if (this.portableAttackPlaying && !portableFinished(event.getController())) return PlayState.CONTINUE;
		if (this.portableAttackPlaying) {
			this.portableAttackPlaying = false;
			portableReset(event.getController());
		}
		if (this.swinging) {
			this.portableAttackPlaying = true;
			portableReset(event.getController());
			this.portablePlay(event.getController(),"attack","PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		return PlayState.STOP;
	}
	private String portablePreviousProcedure = "empty";

	/**
	 * A new request restarts the controller and plays the clip with its own loop setting. When the
	 * clip finishes, the request returns to "empty", and movementPredicate resumes.
	 */
	private PlayState procedurePredicate(AnimationState<SpiderColossusEntity> event) {
		final String requested = this.animationprocedure;
		if (requested.equals("empty")) {
			this.portablePreviousProcedure = "empty";
			portableReset(event.getController());
			return PlayState.STOP;
		}
		if (!requested.equals(this.portablePreviousProcedure)) {
			portableReset(event.getController());
			this.portablePlay(event.getController(), requested, "DEFAULT");
			this.portablePreviousProcedure = requested;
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
	protected void tickDeath() {
		// Testing with == means removal happens only once, as the count passes 100.
		++this.deathTime;
		// The body stays for 100 ticks, 5 seconds, before removal.
		if (this.deathTime == 100) {
			this.remove(Entity.RemovalReason.KILLED);
		}
	}

	public String getSyncedAnimation() {
		return this.entityData.get(ANIMATION);
	}

	/**
	 * Preview settings are read when controllers are registered. A static preview registers no
	 * controller, a clip preview registers one, and normal play registers movement, attacking and
	 * procedure controllers with 15-tick blends.
	 */
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		if (this.geckoPreviewActive()) {
			if (!this.geckoPreviewStatic())
				data.add(new MovementSpeedController<>(this, "preview", 0, (AnimationState<SpiderColossusEntity> event) ->
					event.setAndContinue(this.geckoPreviewOneShot
						? RawAnimation.begin().thenPlayAndHold(this.geckoPreviewAnimation)
						: RawAnimation.begin().thenLoop(this.geckoPreviewAnimation))));
			return;
		}
		data.add(new MovementSpeedController<>(this, "movement", 15, this::movementPredicate));
		data.add(new MovementSpeedController<>(this, "attacking", 15, this::attackingPredicate));
		data.add(new MovementSpeedController<>(this, "procedure", 15, this::procedurePredicate));
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}

	@Override
	public Entity geckoRendererBonusHitbox() { return this.bonusAttackHitboxes[0]; }

	/**
	 * One part 7 wide and 5 tall, centred 4.5 blocks above the body, taking damage at 1×. Its
	 * empty bone name keeps it active at all times.
	 */
	private final BonusAttackHitbox[] bonusAttackHitboxes = {new BonusAttackHitbox(this, "", 7, 5, 0, 4.5, 0, 1, "", "")};
	/**
	 * True while a part's hit is being forwarded, which lets player melee and projectile damage
	 * past the first filter in hurt().
	 */
	private boolean ultimateForwardingBonusDamage;
	public boolean isMultipartEntity() { return true; }

	@Override
	public PartEntity<?>[] getParts() { return this.bonusAttackHitboxes; }

	@Override
	public void setId(int id) {
		super.setId(id);
		if (this.bonusAttackHitboxes == null) return;
		for(int i=0;i<this.bonusAttackHitboxes.length;i++){
			this.bonusAttackHitboxes[i].setId(id+i+1);
		}
	}

	@Override
	public void setPos(double x, double y, double z) {
		super.setPos(x,y,z);
		this.updateBonusAttackHitboxPosition();
	}

	/**
	 * Rotates the part's offsets by body yaw. At yaw 0, sin 0 and cos 1 give (x - right, z +
	 * forward); at yaw 90 they give (x - forward, z - right). With zero offsets here the part sits
	 * at (x, y + 4.5, z).
	 */
	private void updateBonusAttackHitboxPosition() {
		if (this.bonusAttackHitboxes == null) return;
		double radians = Math.toRadians(this.yBodyRot);
		double sin = Math.sin(radians);
		double cos = Math.cos(radians);
		for (BonusAttackHitbox part:this.bonusAttackHitboxes) {
			part.setPos(this.getX()-(cos*part.right)-(sin*part.forward), this.getY()+part.up, this.getZ()-(sin*part.right)+(cos*part.forward));
		}
	}

	@Override
	public void tick() {
		// Previous positions are stored before the tick so rendering interpolates from last tick's
		// place to the new one.
		for(BonusAttackHitbox part:this.bonusAttackHitboxes){
			part.setOldPosAndRot();
		}
		super.tick();
		this.updateBonusAttackHitboxPosition();
	}

	/**
	 * Hitbox part that forwards clicks and damage to the parent and turns pushes into parent
	 * knockback.
	 */
	private static final class BonusAttackHitbox extends PartEntity<SpiderColossusEntity> implements AttackboxDimensions.Part {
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

		@Override public LivingEntity attackboxParent() { return this.getParent(); }
		private String ordinaryPoseClip = "";
		private Vec3 blendFrom;

		private Vec3 movementPose;

		private String sampledOverlay = "";
		private double sampledOverlayTime;
		private Vec3 pose;

		/**
		 * A part with no bone name is active from the start.
		 */
		private BonusAttackHitbox(SpiderColossusEntity parent, String name, float width, float height, double right, double up, double forward, float damageMultiplier, String bone, String controller) {
			super(parent);
			this.name=name;
			this.bone = bone;
			this.controller = controller;
			this.boneActive = bone.isEmpty();
			this.size = EntityDimensions.fixed(width,height);
			this.right = right;
			this.up = up;
			this.forward = forward;
			this.damageMultiplier = damageMultiplier;
			this.refreshDimensions();
		}

		@Override public String attackboxName() { return this.name; }

		@Override public float attackboxDamageMultiplier() { return this.damageMultiplier; }

		@Override
		public EntityDimensions getDimensions(Pose pose) {
			// Falls back to the default while size is still unassigned.
			return this.size == null ? super.getDimensions(pose) : this.size;
		}

		@Override
		public boolean isPickable() {
			// Clickable only while its bone is active and the parent is alive.
			return this.boneActive && this.getParent().isAlive();
		}

		@Override
		public boolean isPushable() {
			return false;
		}

		@Override
		public boolean is(Entity entity) {
			// Treats the parent as the same entity, so checks against the parent also match the
			// part.
			return this == entity || this.getParent() == entity;
		}

		@Override
		public InteractionResult interact(Player player, InteractionHand hand) {
			if (player.getVehicle() == this.getParent()) return InteractionResult.FAIL;
			return this.isPickable() ? this.getParent().interact(player, hand) : InteractionResult.PASS;
		}

		@Override
		public InteractionResult interactAt(Player player, Vec3 vector, InteractionHand hand) {
			if (player.getVehicle() == this.getParent()) return InteractionResult.FAIL;
			if (!this.isPickable()) return InteractionResult.PASS;
			// Shifts the hit vector from part-relative to parent-relative. Example: a hit 0.2
			// above the part's base, which sits 4.5 above the parent, arrives as 4.7.
			return this.getParent().interactAt(player, vector.add(this.getX() - this.getParent().getX(), this.getY() - this.getParent().getY(), this.getZ() - this.getParent().getZ()), hand);
		}

		@Override
		public boolean hurt(DamageSource source, float amount) {
			if (!this.isPickable() || !AttackboxDimensions.canReceiveAttack(this, source)) return false;
			try (AttackboxDimensions.PartHit hit = AttackboxDimensions.PartHit.open(this)) {
				return this.getParent().ultimateHurtBonus(source, amount * this.damageMultiplier);
			}
		}

		@Override
		public void push(double x, double y, double z) {
			double horizontal = Math.sqrt(x * x + z * z);
			// The negated test also rejects a NaN length.
			if (!(horizontal > 0.0D) || !this.getParent().isAlive()) return;
			this.getParent().knockback(horizontal, -x, -z);
		}

		@Override protected void defineSynchedData() {}

		@Override protected void readAdditionalSaveData(CompoundTag compound) {}

		@Override protected void addAdditionalSaveData(CompoundTag compound) {}

		/**
		 * Never saved; parts are recreated with the parent.
		 */
		@Override public boolean shouldBeSaved() { return false; }
	}

	@Override public String ultimateRiderBone() { return "ride_bone"; }
	@Override
	public boolean ultimateRiderCameraFollow() { return true; }

	/**
	 * Forwards a part hit through the parent's hurt() with the forwarding flag set. The previous
	 * value is restored in finally, so nested calls unwind correctly. Accepted damage also records
	 * the parent as the attacker's last hurt mob.
	 */
	public boolean ultimateHurtBonus(DamageSource source, float amount) {
		boolean previousForwarding = this.ultimateForwardingBonusDamage;
		this.ultimateForwardingBonusDamage = true;
		try {
			boolean accepted = this.hurt(source, amount);
			if (!this.level().isClientSide() && accepted && amount > 0.0F
					&& source.getEntity() instanceof LivingEntity attacker && attacker != this) {
				attacker.setLastHurtMob(this);
			}
			return accepted;
		} finally {
			this.ultimateForwardingBonusDamage = previousForwarding;
		}
	}

	/**
	 * The body cannot be picked, attacked or collided with, so hits land on the part instead.
	 */
	@Override
	public boolean isPickable() { return false; }
	@Override public boolean isAttackable() { return false; }
	@Override public boolean canCollideWith(Entity entity) { return false; }
	@Override public boolean canBeCollidedWith() { return false; }
	@Override public void push(Entity entity) {}
	/**
	 * Entity id of the target the mob turns to face; -1 means none.
	 */
	private static final EntityDataAccessor<Integer> ULTIMATE_FACING_TARGET =
		SynchedEntityData.defineId(SpiderColossusEntity.class, EntityDataSerializers.INT);

	private long ultimateVisualYawTick;
	private float ultimateVisualYawPrevious;
	private float ultimateVisualYawCurrent;

	private long ultimateTurningTick; private float ultimateTurningYaw;
	private double ultimateTurningX;
	private double ultimateTurningZ; private int ultimateTurningHold; private int ultimateTurningRiderId; private boolean ultimateTurningActive;

	/**
	 * Server side: the id is written only when it changes, so the synced value is not marked dirty
	 * every tick.
	 */
	private void ultimateUpdateTargetFacing() {
		if (this.level().isClientSide()) return;
		LivingEntity target = this.getTarget();
		boolean valid = target != null && target.isAlive() && this.isAlive() && !this.isSleeping() && !this.isPassenger();
		int targetId = valid ? target.getId() : -1;
		if (this.entityData.get(ULTIMATE_FACING_TARGET) != targetId)
			this.entityData.set(ULTIMATE_FACING_TARGET, targetId);
	}

	/**
	 * Works on both sides by resolving the synced id; returns null for -1, an unloaded entity or a
	 * dead target.
	 */
	public LivingEntity ultimateFacingTarget() {
		if (!this.isAlive() || this.isSleeping() || this.isPassenger()) return null;
		Entity entity = this.level().getEntity(this.entityData.get(ULTIMATE_FACING_TARGET));
		return entity instanceof LivingEntity target && target.isAlive() ? target : null;
	}

	/**
	 * Turns the visible yaw toward the facing target at up to 100 degrees per second, 5 per tick,
	 * and interpolates by partialTick within the tick. Example: yaw 0 with a target at 30 gives 5
	 * after one tick, rendered at 2.5 when partialTick is 0.5.
	 */
	public float ultimateSampleVisualYaw(float partialTick, float bodyYaw) {
		if (!this.isAlive() || this.isSleeping() || this.isPassenger()) {
			this.ultimateVisualYawTick = Long.MIN_VALUE;
			return bodyYaw;
		}
		if (!Float.isFinite(bodyYaw)) bodyYaw = 0.0F;
		long now = this.tickCount;
		long elapsedTicks = now - this.ultimateVisualYawTick;
		float maxSpeed = 100.0F;
		if (!Float.isFinite(maxSpeed) || maxSpeed <= 0.0F) maxSpeed = 180.0F;
		// On the first sample, or if tickCount went backwards, it snaps to the body yaw.
		if (this.ultimateVisualYawTick == Long.MIN_VALUE || elapsedTicks < 0L) {
			this.ultimateVisualYawPrevious = Mth.wrapDegrees(bodyYaw);
			elapsedTicks = 1L;
		} else if (elapsedTicks > 0L) {
			this.ultimateVisualYawPrevious = this.ultimateVisualYawCurrent;
			// The turn step is limited to one tick, however many ticks have passed.
			elapsedTicks = 1L;
		}
		// Advances at most once per tick; further calls in the same tick only interpolate.
		if (this.ultimateVisualYawTick != now) {
			float desired = this.yBodyRot;
			LivingEntity target = this.ultimateFacingTarget();
			if (target != null) {
				double dx = target.getX() - this.getX(), dz = target.getZ() - this.getZ();
				// Skips a zero-length direction when the target stands on the mob's position.
				if (dx * dx + dz * dz > 0.0000000001D) {
					// Uses the game's yaw convention, where +Z is 0 and +X is -90 degrees.
					desired = (float) Math.toDegrees(Math.atan2(-dx, dz));
				}
			}
			if (!Float.isFinite(desired)) desired = bodyYaw;
			float maxStep = maxSpeed / 20.0F * elapsedTicks;
			float delta = Mth.clamp(Mth.wrapDegrees(desired - this.ultimateVisualYawPrevious), -maxStep, maxStep);
			this.ultimateVisualYawCurrent = Mth.wrapDegrees(this.ultimateVisualYawPrevious + delta);
			this.ultimateVisualYawTick = now;
		}
		if (!Float.isFinite(partialTick)) partialTick = 0.0F;
		float difference = Mth.wrapDegrees(this.ultimateVisualYawCurrent - this.ultimateVisualYawPrevious);
		return Mth.wrapDegrees(this.ultimateVisualYawPrevious + difference * Mth.clamp(partialTick, 0.0F, 1.0F));
	}

	/**
	 * Cached once per game tick. It is true while the mob, on the ground, turns at least 0.5
	 * degrees with almost no movement, and it stays true for 3 more ticks (5 when ridden) after
	 * the last such turn.
	 */
	private boolean isStationaryTurning() {
		long gameTick = level().getGameTime();
		if (this.ultimateTurningTick != gameTick) {
			float sampledYaw;
			sampledYaw = this.yBodyRot;
			// Sampling at partialTick 1 returns the current smoothed yaw and also advances the
			// smoothing state.
			sampledYaw = this.ultimateSampleVisualYaw(1.0F, this.yBodyRot);
			Entity rider = this.getFirstPassenger();
			int riderId = rider instanceof Player ? rider.getId() : -1;
			if (riderId != -1) sampledYaw = rider.getYRot();
			boolean sameRider = riderId == this.ultimateTurningRiderId;
			this.ultimateTurningRiderId = riderId;
			long elapsedTicks = this.ultimateTurningTick == Long.MIN_VALUE
				? 0L
				: gameTick - this.ultimateTurningTick;
			double deltaX = this.getX() - this.ultimateTurningX;
			double deltaZ = this.getZ() - this.ultimateTurningZ;
			// Unridden, the mob counts as still only if sampled exactly one tick ago and it moved
			// under 0.01 blocks.
			boolean movement = elapsedTicks == 1L
				&& deltaX * deltaX + deltaZ * deltaZ < 0.0001D;
			if (riderId != -1) {
				// Ridden, gaps of 1 to 4 ticks are allowed, with 0.02 blocks per tick. Example:
				// 0.03 blocks over 2 ticks gives 0.0009 < 0.0016, so it counts as still.
				movement = sameRider
					&& elapsedTicks >= 1L
					&& elapsedTicks <= 4L
					&& deltaX * deltaX + deltaZ * deltaZ < 0.0004D * elapsedTicks * elapsedTicks;
			} else if (!sameRider) {
				// A change from ridden to unridden drops the state for one tick, since the
				// previous yaw came from the rider.
				movement = false;
			}
			boolean inactiveTurning = movement && this.onGround()
				&& this.isAlive() && !this.isSleeping() && !this.isPassenger();
			float turnAmount = Math.abs(Mth.wrapDegrees(sampledYaw - this.ultimateTurningYaw));
			if (!inactiveTurning || !Float.isFinite(sampledYaw)) {
				this.ultimateTurningHold = 0;
			} else if (turnAmount >= 0.5F) {
				this.ultimateTurningHold = riderId != -1 ? 5 : 3;
			} else if (this.ultimateTurningHold > 0) {
				this.ultimateTurningHold--;
			}
			this.ultimateTurningActive = inactiveTurning && this.ultimateTurningHold > 0;
			this.ultimateTurningTick = gameTick;
			this.ultimateTurningYaw = sampledYaw;
			this.ultimateTurningX = this.getX();
			this.ultimateTurningZ = this.getZ();
		}
		return this.ultimateTurningActive;
	}

	/**
	 * Shown only while NotTamedConditionProcedure passes and health is below 95%; at 1200 max
	 * health, that means below 1140.
	 */
	private boolean ultimateBossBarVisible() {
		Entity entity = this;
		Level world = this.level();
		double x = this.getX();
		double y = this.getY();
		double z = this.getZ();
		if (!NotTamedConditionProcedure.execute(entity)) return false;
		return this.getMaxHealth() > 0.0F && this.getHealth() < this.getMaxHealth() * 95.0F / 100.0D;
	}

	private Component ultimateBossBarName() {
		return ultimateBossColour(this.getDisplayName());
	}

	/**
	 * Recolours a copy of the component, then recursively replaces each sibling in the copy's list
	 * with a recoloured copy.
	 */
	private MutableComponent ultimateBossColour(Component component) {
		MutableComponent copy = component.copy();
		copy.setStyle(copy.getStyle().withColor(0xFFB799));
		for (int index = 0; index < copy.getSiblings().size(); index++) {
			copy.getSiblings().set(index, ultimateBossColour(copy.getSiblings().get(index)));
		}
		return copy;
	}

	@Override
	public void makeStuckInBlock(BlockState state, Vec3 motionMultiplier) {
		// Cobwebs do not slow it; other blocks keep the vanilla slowdown.
		if (state.getBlock() instanceof WebBlock) return;
		super.makeStuckInBlock(state, motionMultiplier);
	}
	private int ultimateTamingFeeds;

	/**
	 * Counts feeds up to 2 and returns true from the second feed on.
	 */
	private boolean ultimateTamingFeed() {
		if (this.ultimateTamingFeeds < 2) this.ultimateTamingFeeds++;
		return this.ultimateTamingFeeds >= 2;
	}

	/**
	 * The procedure's duration is rounded and clamped to 0..12000 ticks, and a non-finite result
	 * becomes 10. Example: 37.6 becomes 38.
	 */
	private int ultimateDamageTicks(double damageAmount, DamageSource damageSource) {
		Entity sourceentity = damageSource == null ? null : damageSource.getEntity();
		Entity entity = this;
		double duration = GlobalDamageImmunityProcedure.execute(
			entity, sourceentity, damageAmount);
		if (!Double.isFinite(duration)) return 10;
		return (int) Math.max(0L, Math.min(12000L, Math.round(duration)));
	}
	/**
	 * expiresAt is the game time the immunity ends; lastHit is the lastHurt value vanilla compares
	 * repeat hits against.
	 */
	private static final class DamageImmunityWindow {
		long expiresAt;
		float lastHit;
	}
	private final DamageImmunityWindow sourcedDamageWindow;
	private final DamageImmunityWindow unsourcedDamageWindow;
	private DamageImmunityWindow currentDamageWindow;

	/**
	 * Keeps separate cooldowns for hits with and without an attacker, so one kind does not block
	 * the other. Vanilla treats invulnerableTime above 10 as a cooldown, so each window's timer is
	 * stored as remaining + 10. Example: a duration of 15 at time 100 gives a timer of 25; a hit
	 * at 105 finds 20 and gets cooldown rules, and a hit at 115 finds 0 and is fresh.
	 */
	private boolean ultimateDamageHit(DamageSource damageSource, float rawAmount) {
		if (this.level().isClientSide()) return super.hurt(damageSource, rawAmount);
		DamageImmunityWindow window = damageSource.getEntity() == null
			? this.unsourcedDamageWindow : this.sourcedDamageWindow;
		DamageImmunityWindow previousWindow = this.currentDamageWindow;
		int previousTimer = this.invulnerableTime;
		float previousHit = this.lastHurt;
		long gameTick = this.level().getGameTime();
		// Outside nested calls currentDamageWindow is null, so the timer is rebuilt from the
		// chosen window on each top-level hit.
		if (window != previousWindow) {
			long remaining = Math.min(12000L, window.expiresAt - gameTick);
			this.invulnerableTime = remaining > 0L ? (int) remaining + 10 : 0;
			this.lastHurt = window.lastHit;
		}
		this.currentDamageWindow = window;
		try {
			int beforeTimer = this.invulnerableTime;
			float beforeHealth = this.getHealth();
			boolean freshHit = beforeTimer <= 10
				|| damageSource.is(DamageTypeTags.BYPASSES_COOLDOWN);
			boolean damaged = super.hurt(damageSource, rawAmount);
			// Only a fresh hit after which vanilla started a new cooldown gets the procedure's
			// duration; a duration of 0 leaves no immunity.
			if (freshHit && this.invulnerableTime > 10 && (damaged || this.invulnerableTime != beforeTimer)) {
				double damageAmount = Math.max(0.0D, (double) beforeHealth - this.getHealth());
				int duration = this.ultimateDamageTicks(damageAmount, damageSource);
				this.invulnerableTime = duration == 0 ? 0 : duration + 10;
				window.expiresAt = gameTick + duration;
			}
			// Stores lastHurt back into the window, including a partial repeat hit.
			window.lastHit = this.lastHurt;
			return damaged;
		} finally {
			this.currentDamageWindow = previousWindow;
			if (previousWindow != null && previousWindow != window) {
				this.invulnerableTime = previousTimer;
				this.lastHurt = previousHit;
			}
		}
	}

	public float ultimateApplyDamageCap(float originalDamage) {
		return this.ultimateApplyDamageCap(originalDamage, null);
	}

	/**
	 * Caps health damage at 60 after absorption: the result is min(original, 60 + absorption).
	 * Example: 150 with 10 absorption gives 70, so 10 is absorbed and 60 reaches health. Values of
	 * at least 1e9, generic-kill damage, non-positive or non-finite values, and damage absorption
	 * fully covers are returned unchanged.
	 */
	public float ultimateApplyDamageCap(float originalDamage, DamageSource damageSource) {
		if (originalDamage >= 1.0E9F || (damageSource != null && damageSource.is(DamageTypes.GENERIC_KILL))) return originalDamage;
		Entity sourceentity = damageSource == null ? null : damageSource.getEntity();
		if (originalDamage <= 0.0F || !Float.isFinite(originalDamage)) return originalDamage;
		double absorption = Math.max(0.0F, this.getAbsorptionAmount());
		double damageAmount = Math.max(0.0D, originalDamage - absorption);
		if (damageAmount <= 0.0D) return originalDamage;
		Entity entity = this;
		double cap = 60.0;
		if (!Double.isFinite(cap)) return originalDamage;
		double effectiveCap = Math.min(originalDamage, Math.max(0.0D, cap) + absorption);
		return (float) effectiveCap;
	}

	@Override
	protected float getDamageAfterMagicAbsorb(DamageSource damageSource, float damageAmount) {
		return this.ultimateApplyDamageCap(super.getDamageAfterMagicAbsorb(damageSource, damageAmount), damageSource);
	}

	@Override
	protected boolean canAddPassenger(Entity passenger) {
		if (!super.canAddPassenger(passenger)) return false;
		if (this.level().isClientSide) return true;
		Entity entity = this;
		Level world = this.level();
		return TamedBySourceProcedure.execute(entity, passenger);
	}

	// Projectiles owned by anyone riding this mount are ignored.
	@Override public boolean ultimateIgnoreRiderProjectile(Entity owner) { return owner != null && this.hasIndirectPassenger(owner); }

	/**
	 * NaN means no speed override. While turning in place the walking clip plays at 1×; otherwise
	 * its speed comes from this tick's position change.
	 */
	@Override
	public double movementAnimationMultiplier(String id) {
		if (id == null || this.geckoPreviewActive()) return Double.NaN;
		if (this.ultimatePlayingDefaultTurn && "walking".equals(id)) return 1.0D;
		return "walking".equals(id)
			? MovementAnimationAccess.factor(getX() - this.xo, getY() - this.yo, getZ() - this.zo, false, 4.0D, 0.0D, 1.3D)
			: Double.NaN;
	}

	/**
	 * For a tamed mob with a known owner, this protects the owner and any ownable entity with the
	 * same owner UUID.
	 */
	private boolean isProtectedPetTarget(Entity entity) {
		if (!this.isTame() || entity == null) return false;
		UUID ownerId = this.getOwnerUUID();
		if (ownerId == null) return false;
		if (ownerId.equals(entity.getUUID())) return true;
		return entity instanceof OwnableEntity owned && ownerId.equals(owned.getOwnerUUID());
	}

	@Override
	public boolean canAttack(LivingEntity target) {
		// The same check guards targeting, target assignment and melee, so a protected entity is
		// dropped on each path.
		return !this.isProtectedPetTarget(target) && super.canAttack(target);
	}

	@Override
	public void setTarget(@Nullable LivingEntity target) {
		super.setTarget(this.isProtectedPetTarget(target) ? null : target);
	}

	@Override
	public boolean doHurtTarget(Entity entity) {
		return !this.isProtectedPetTarget(entity) && super.doHurtTarget(entity);
	}
	private LivingEntity lastDeadAttackTarget;
	private int deadAttackTargetTicks;

	/**
	 * Creative and spectator players are dropped at once. A dead or dying target is kept for three
	 * calls, then cleared, and a new target restarts the count. Example: the target dies, the
	 * count goes 1, 2, 3, and the third server tick clears it.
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
		if (target == null || !target.isDeadOrDying()) {
			this.lastDeadAttackTarget = null;
			this.deadAttackTargetTicks = 0;
			return;
		}
		if (target != this.lastDeadAttackTarget) {
			this.lastDeadAttackTarget = target;
			this.deadAttackTargetTicks = 0;
		}
		if (this.deadAttackTargetTicks < 3) this.deadAttackTargetTicks++;
		if (this.deadAttackTargetTicks >= 3) this.setTarget(null);
	}
}
