/*
 * A tamable, rideable mob whose GeckoLib model runs three controllers: movement picks a clip from
 * its state, attacking latches a one-shot clip on each swing, and procedure plays a named clip set
 * by setAnimation or setControllerAnimation. Any player interaction ends with the player mounting,
 * and a player passenger steers with strafe and forward input. A rider's seat height travels
 * through two synced fields: the client predicts it, the server accepts at most one value per tick
 * and drops it after 20 quiet ticks, and positionRider applies it. Target setters refuse the owner
 * and the owner's other pets, and each tick first clears creative, spectator or long-dead targets.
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
import net.lanvirel.entity.ai.SpacedFollowOwnerGoal;
import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.procedures.CheckOwnedProcedure;
import net.lanvirel.procedures.KingFollowProcedure;
import net.lanvirel.procedures.TermiteTunnelerKingOnEntityTickUpdateProcedure;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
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
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.MoveBackToVillageGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomSwimmingGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.OwnerHurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.OwnerHurtTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.throwableitemprojectile.AbstractThrownPotion;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

public class TermiteTunnelerKingEntity extends TamableAnimal implements GeckoPreviewEntity, GeoEntity, RiderBoneMount, MovementAnimationAccess, IdleAnimationAccess {
	/**
	 * Chooses the preview clip mode: true plays once and holds the last frame, false loops.
	 */
	private boolean geckoPreviewOneShot;
	@Override
	public String geckoIdleAnimationName(){
		return "animation.termite.idle";
	}
	@Override
	public void geckoSetPreviewOneShot(boolean once) {
		this.geckoPreviewOneShot = once;
	}


	/**
	 * null keeps preview off, "" means a static preview, and any other value is the clip the
	 * preview controller plays.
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
		// Null is stored as "", so configuring always turns preview on. An empty name means a
		// static preview with no controllers.
		this.geckoPreviewAnimation = (animation == null ? "" : animation);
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
	 * ULTIMATE_SEAT_Y holds the seat height relative to this entity's Y, and ULTIMATE_SEAT_RIDER
	 * holds the entity id of the player it belongs to, with -1 for none. Both are synced so that
	 * client and server place the rider alike.
	 */
	private static final EntityDataAccessor<Float> ULTIMATE_SEAT_Y = SynchedEntityData.defineId(TermiteTunnelerKingEntity.class, EntityDataSerializers.FLOAT);
	private static final EntityDataAccessor<Integer> ULTIMATE_SEAT_RIDER = SynchedEntityData.defineId(TermiteTunnelerKingEntity.class, EntityDataSerializers.INT);
	/**
	 * This starts far in the past, so the staleness check in the passenger positioning clears any
	 * seat value until the first real update arrives.
	 */
	private long ultimateSeatUpdateTick = -1000L;

	@Override
	public void ultimatePredictSeatHeight(Player rider, float height) {
		// The client-side prediction applies only when this player is the first passenger and is
		// riding this entity. Otherwise a stale or foreign request could move someone else's seat.
		if (!this.level().isClientSide() || rider != this.getFirstPassenger() || rider.getVehicle() != this) {
			return;
		}

		// Infinite heights and magnitudes above 256 are dropped. NaN passes this test and clears
		// the seat (Y 0, rider -1). For example, 300 is ignored, -12.5 is applied, and NaN resets.
		if (!Float.isInfinite(height) && (!Float.isFinite(height) || (!(Math.abs(height) > 256.0F)))) {
			this.entityData.set(ULTIMATE_SEAT_Y, Float.isNaN(height) ? 0.0F : height);

			this.entityData.set(ULTIMATE_SEAT_RIDER, Float.isNaN(height) ? -1 : rider.getId());
			// Positioning at once moves the rider to the new height without waiting for the next
			// passenger update.
			this.positionRider(rider);
		}
	}

	@Override
	public void ultimateAcceptSeatHeight(Player rider, float height) {
		// The server applies the seat height only for the player actually seated first on this
		// entity.
		if (this.level().isClientSide() || rider != this.getFirstPassenger() || rider.getVehicle() != this) {
			return;
		}

		long now = this.level().getGameTime();
		// At most one accepted update per game tick. A second packet in the same tick is ignored.
		if (now != this.ultimateSeatUpdateTick) {
			// This uses the same range rule as the prediction, so both sides agree on which
			// heights are accepted.
			if (!Float.isInfinite(height) && (!Float.isFinite(height) || (!(Math.abs(height) > 256.0F)))) {
				// The tick is recorded only on acceptance, so a rejected height neither blocks a
				// valid packet later in the same tick nor extends the 20-tick window checked in
				// positionRider.
				this.ultimateSeatUpdateTick = now;
				this.entityData.set(ULTIMATE_SEAT_Y, Float.isNaN(height) ? 0.0F : height);

				this.entityData.set(ULTIMATE_SEAT_RIDER, Float.isNaN(height) ? -1 : rider.getId());
				this.positionRider(rider);
			}
		}
	}

	@Override
	protected void removePassenger(Entity passenger) {
		super.removePassenger(passenger);
		// The seat state is cleared only if the leaving passenger owned it, so another rider's
		// height survives.
		if (this.entityData.get(ULTIMATE_SEAT_RIDER) == passenger.getId()) {
			this.entityData.set(ULTIMATE_SEAT_RIDER, -1);
			this.entityData.set(ULTIMATE_SEAT_Y, 0.0F);
		}
	}

	@Override
	protected void positionRider(Entity passenger, Entity.MoveFunction move) {
		super.positionRider(passenger, move);
		// On the server, the override is dropped once more than 20 ticks pass without an accepted
		// update. A rider must resend at least once a second to keep a custom height.
		if (!this.level().isClientSide() && this.level().getGameTime() - this.ultimateSeatUpdateTick > 20L) {
			this.entityData.set(ULTIMATE_SEAT_RIDER, -1);
			this.entityData.set(ULTIMATE_SEAT_Y, 0.0F);
		}
		// The override applies only while the synced rider id matches this passenger. A new rider
		// never inherits the previous rider's height.
		if (passenger instanceof Player && passenger == this.getFirstPassenger()
				&& this.entityData.get(ULTIMATE_SEAT_RIDER) == passenger.getId()) {
			float height = this.entityData.get(ULTIMATE_SEAT_Y);
			if (Float.isFinite(height)) {
				// Only Y is overridden, and it is relative to this entity's Y. X and Z keep the
				// passenger's own position from the base placement.
				move.accept(passenger, passenger.getX(), this.getY() + height, passenger.getZ());
			}
		}
	}
	/**
	 * SHOOT, DATA_larvae and DATA_following are synced flags with the defaults set in
	 * defineSynchedData; the last two are also saved and loaded.
	 */
	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.defineId(TermiteTunnelerKingEntity.class,
			EntityDataSerializers.BOOLEAN);
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.defineId(TermiteTunnelerKingEntity.class,
			EntityDataSerializers.STRING);
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.defineId(TermiteTunnelerKingEntity.class,
			EntityDataSerializers.STRING);
	public static final EntityDataAccessor<Boolean> DATA_larvae = SynchedEntityData.defineId(TermiteTunnelerKingEntity.class,
			EntityDataSerializers.BOOLEAN);
	public static final EntityDataAccessor<Boolean> DATA_following = SynchedEntityData.defineId(TermiteTunnelerKingEntity.class,
			EntityDataSerializers.BOOLEAN);
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	/**
	 * swinging and lastSwing form the attack latch kept by attackingPredicate, and lastSwing is
	 * the game time when a swing was first seen.
	 */
	private boolean swinging;
	private long lastSwing;
	/**
	 * The local procedure clip name read by the predicates; "empty" means none and lets the
	 * movement controller run. setAnimation sets it, and procedurePredicate clears it when the
	 * clip ends.
	 */
	public String animationprocedure = "empty";

	/**
	 * Moving is judged from the position change since the previous tick, with vertical motion
	 * excluded. Example: dx 0.002 gives 0.000004, above the limit, so it moves; dx 0.0005 gives
	 * 0.00000025, so it does not.
	 */
	private boolean ultimateAnimationMoving(boolean reported) {
		return ultimateActualMotion(reported, this.getX() - this.xo, this.getY() - this.yo, this.getZ() - this.zo, false);
	}

	/**
	 * Movement counts only when the deltas are finite and the squared distance exceeds 0.000001,
	 * that is, more than 0.001 blocks per tick. Vertical motion counts only when climbing.
	 */
	private static boolean ultimateActualMotion(boolean reported, double dx, double dy, double dz, boolean climbing) {
		return Double.isFinite(dx) && Double.isFinite(dy) && Double.isFinite(dz)
				&& dx * dx + dz * dz + (climbing ? dy * dy : 0.0) > 0.000001;
	}

	public TermiteTunnelerKingEntity(EntityType<TermiteTunnelerKingEntity> type, Level world) {
		super(type, world);
		// The base experience reward is 8.
		this.xpReward = 8;
		this.setNoAi(false);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		// The seat defaults equal the cleared state, rider -1 and height 0, so no override applies
		// until one is accepted.
		builder.define(ULTIMATE_SEAT_Y, 0.0F);
		builder.define(ULTIMATE_SEAT_RIDER, -1);
		// This key is declared further down. Static fields are initialized before any instance
		// exists, so it is already set here.

		builder.define(SHOOT, false);
		builder.define(ANIMATION, "undefined");
		builder.define(TEXTURE, "termiteking");
		builder.define(DATA_larvae, false);
		// Following is on by default, and saved data without the key keeps it on.
		builder.define(DATA_following, true);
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
		// Following starts and continues only while KingFollowProcedure allows it, so turning it
		// off stops a follow already in progress.
		this.goalSelector.addGoal(1, new SpacedFollowOwnerGoal(this, 2,
				20, 12, true, 45.0, 16.0) {
			@Override
			public boolean canUse() {
				Entity entity = TermiteTunnelerKingEntity.this;
				Level world = TermiteTunnelerKingEntity.this.level();
				return super.canUse() && KingFollowProcedure.execute(entity);
			}

			@Override
			public boolean canContinueToUse() {
				Entity entity = TermiteTunnelerKingEntity.this;
				Level world = TermiteTunnelerKingEntity.this.level();
				return super.canContinueToUse() && KingFollowProcedure.execute(entity);
			}
		});
		// The target goals run only while CheckOwnedProcedure holds, both when starting and when
		// continuing.
		this.targetSelector.addGoal(2, new OwnerHurtTargetGoal(this) {
			@Override
			public boolean canUse() {
				Entity entity = TermiteTunnelerKingEntity.this;
				Level world = TermiteTunnelerKingEntity.this.level();
				return super.canUse() && CheckOwnedProcedure.execute(entity);
			}

			@Override
			public boolean canContinueToUse() {
				Entity entity = TermiteTunnelerKingEntity.this;
				Level world = TermiteTunnelerKingEntity.this.level();
				return super.canContinueToUse() && CheckOwnedProcedure.execute(entity);
			}
		});
		this.targetSelector.addGoal(3, new OwnerHurtByTargetGoal(this) {
			@Override
			public boolean canUse() {
				Entity entity = TermiteTunnelerKingEntity.this;
				Level world = TermiteTunnelerKingEntity.this.level();
				return super.canUse() && CheckOwnedProcedure.execute(entity);
			}

			@Override
			public boolean canContinueToUse() {
				Entity entity = TermiteTunnelerKingEntity.this;
				Level world = TermiteTunnelerKingEntity.this.level();
				return super.canContinueToUse() && CheckOwnedProcedure.execute(entity);
			}
		});
		this.targetSelector.addGoal(4, new HurtByTargetGoal(this) {
			@Override
			public boolean canUse() {
				Entity entity = TermiteTunnelerKingEntity.this;
				Level world = TermiteTunnelerKingEntity.this.level();
				return super.canUse() && CheckOwnedProcedure.execute(entity);
			}

			@Override
			public boolean canContinueToUse() {
				Entity entity = TermiteTunnelerKingEntity.this;
				Level world = TermiteTunnelerKingEntity.this.level();
				return super.canContinueToUse() && CheckOwnedProcedure.execute(entity);
			}
		}.setAlertOthers());
		// Melee chases at speed modifier 1.8, with the reach and sight test replaced below.
		this.goalSelector.addGoal(5, new MeleeAttackGoal(this, 1.8, false) {
			@Override
			protected boolean canPerformAttack(LivingEntity entity) {
				// The reach is returned squared: 4.5 × 4.5 = 20.25.
				return this.isTimeToAttack() && this.mob.distanceToSqr(entity) < (4.5f * 4.5f) && this.mob.getSensing().hasLineOfSight(entity);
			}
		});
		// Priorities 6 to 10 are idle behaviours. When goals compete for the same controls, the
		// lower number wins, so following and melee take precedence.
		this.goalSelector.addGoal(6, new MoveBackToVillageGoal(this, 0.6, false));
		this.goalSelector.addGoal(7, new WaterAvoidingRandomStrollGoal(this, 1.1));
		this.goalSelector.addGoal(8, new RandomLookAroundGoal(this));
		this.goalSelector.addGoal(9, new RandomSwimmingGoal(this, 1, 40));
		this.goalSelector.addGoal(10, new FloatGoal(this));
	}


	@Override
	protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float scale) {
		// The seat sits 0.4 blocks below the base attachment point; an accepted seat height in
		// positionRider replaces that Y anyway.
		return super.getPassengerAttachmentPoint(passenger, dimensions, scale).add(0, -0.4, 0);
	}

	@Override
	public SoundEvent getAmbientSound() {
		// Both sounds are looked up by id on each call.
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("lanvirel:creepy_arthropod_large"));
	}

	@Override
	public SoundEvent getDeathSound() {
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("entity.generic.death"));
	}

	@Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
		// Damage is ignored from thrown potions, from effect clouds, and from the two damage types
		// below.
		if (source.getDirectEntity() instanceof AbstractThrownPotion || source.getDirectEntity() instanceof AreaEffectCloud || source.typeHolder().is(NeoForgeMod.POISON_DAMAGE))
			return false;
		if (source.is(DamageTypes.FALL))
			return false;
		if (source.is(DamageTypes.CACTUS))
			return false;
		return super.hurtServer(level, source, amount);
	}


	@Override
	public void addAdditionalSaveData(ValueOutput compound) {
		super.addAdditionalSaveData(compound);
		// These keys must match the ones read in readAdditionalSaveData, or stored values are lost
		// on load.
		compound.putString("Texture", (String) this.getTexture());
		compound.putBoolean("Datalarvae", this.entityData.get(DATA_larvae));
		compound.putBoolean("Datafollowing", this.entityData.get(DATA_following));
		compound.putString("AnimationProcedure", this.entityData.get(ANIMATION));
	}

	@Override
	public void readAdditionalSaveData(ValueInput compound) {
		super.readAdditionalSaveData(compound);
		// Each missing key falls back to the current value, which on a fresh entity is the default
		// from defineSynchedData. Only the synced ANIMATION value is restored, not
		// animationprocedure.
		this.setTexture(compound.getStringOr("Texture", this.getTexture()));
		this.entityData.set(ANIMATION, compound.getStringOr("AnimationProcedure", this.entityData.get(ANIMATION)));
		this.entityData.set(DATA_larvae, compound.getBooleanOr("Datalarvae", this.entityData.get(DATA_larvae)));
		this.entityData.set(DATA_following, compound.getBooleanOr("Datafollowing", this.entityData.get(DATA_following)));
	}

	@Override
	public InteractionResult mobInteract(Player sourceentity, InteractionHand hand) {
		ItemStack itemstack = sourceentity.getItemInHand(hand);
		InteractionResult retval = InteractionResult.SUCCESS;
		Item item = itemstack.getItem();
		// Spawn eggs always go to the base handler, on both sides.
		if (itemstack.getItem() instanceof SpawnEggItem) {
			retval = super.mobInteract(sourceentity, hand);
		} else if (this.level().isClientSide()) {
			// On the client, this mirrors the server branches that consume the interaction, so
			// both sides report the same result.
			retval = (this.isTame() && this.isOwnedBy(sourceentity) || this.isFood(itemstack) ? InteractionResult.SUCCESS : InteractionResult.PASS);
		} else {
			// On the server, a tamed entity reacts only to its owner; any other player gets
			// SUCCESS with no effect besides the ride at the end.
			if (this.isTame()) {
				if (this.isOwnedBy(sourceentity)) {
					if (itemstack.get(DataComponents.FOOD) != null && this.isFood(itemstack) && this.getHealth() < this.getMaxHealth()) {
						this.usePlayerItem(sourceentity, hand, itemstack);
						// Healing equals the food's nutrition, so nutrition 6 restores 6 health;
						// food without a food component takes the next branch and heals a flat 4.
						this.heal((float) itemstack.get(DataComponents.FOOD).nutrition());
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
				// Taming succeeds on a 1 in 3 roll, and only if the tame event is not cancelled.
				if (this.random.nextInt(3) == 0 && !EventHooks.onAnimalTame(this, sourceentity)) {
					this.tame(sourceentity);
					// Event 7 reports a successful tame and event 6 a failed one to clients.
					this.level().broadcastEntityEvent(this, (byte) 7);
				} else {
					this.level().broadcastEntityEvent(this, (byte) 6);
				}
				this.setPersistenceRequired();
				retval = InteractionResult.SUCCESS;
			} else {
				retval = super.mobInteract(sourceentity, hand);
				// Navigation stops only when the base handler used the interaction.
				if (retval == InteractionResult.SUCCESS || retval == InteractionResult.CONSUME)
					this.setPersistenceRequired();
			}

		}
		// Every interaction ends with the player starting to ride this entity, whatever result was
		// chosen above.
		sourceentity.startRiding(this);
		return retval;
	}

	@Override
	public void baseTick() {
		if (!this.level().isClientSide()) {
			// This runs before the base tick, so the AI never acts on a target that should already
			// be cleared.
			this.clearInvalidAttackTarget();
		}
		super.baseTick();
		// The tick procedure runs after the base tick, so it sees this tick's updated position and
		// state.
		TermiteTunnelerKingOnEntityTickUpdateProcedure.execute(this.level(), this.getX(), this.getY(), this.getZ(), this);
		// Size is recomputed every tick, so the 1.2 scale below follows any pose change.
		this.refreshDimensions();
	}
	@Override
	public EntityDimensions getDefaultDimensions(Pose pose) {
		EntityDimensions base = super.getDefaultDimensions(pose);
		// Every pose's size is 1.2 times the base size; a base width of 1.0, for example, becomes
		// 1.2.
		return base.scale((float) 1.2);
	}


	public AgeableMob getBreedOffspring(ServerLevel serverWorld, AgeableMob ageable) {
		TermiteTunnelerKingEntity retval = (TermiteTunnelerKingEntity) LanvirelModEntities.TERMITE_TUNNELER_KING.get().create(serverWorld, EntitySpawnReason.BREEDING);
		// The child is created through the registered type and finalized with the BREEDING reason
		// at its own block position.
		retval.finalizeSpawn(serverWorld, serverWorld.getCurrentDifficultyAt(retval.blockPosition()), EntitySpawnReason.BREEDING, null);
		return retval;
	}

	public boolean isFood(ItemStack stack) {
		return List.of().contains(stack.getItem());
	}

	@Override
	public LivingEntity getControllingPassenger() {
		// Only a player in the first seat steers; any other passenger leaves control to the base
		// rule.
		return this.getFirstPassenger() instanceof Player player ? player : super.getControllingPassenger();
	}

	@Override
	protected void tickRidden(Player controller, Vec3 input) {
		super.tickRidden(controller, input);
		// The rider's pitch is applied at half strength.
		this.setRot(controller.getYRot(), controller.getXRot() * 0.5f);
		// Previous yaw, body yaw and head yaw all snap to the rider's yaw, so the body turns
		// without interpolation lag. Example: a rider pitch of 40 gives an entity pitch of 20.
		this.yRotO = this.yBodyRot = this.yHeadRot = this.getYRot();
	}

	@Override
	protected Vec3 getRiddenInput(Player controller, Vec3 selfInput) {
		// Only strafe and forward input are used. Vertical input is always zero.
		return new Vec3(controller.xxa, 0.0, controller.zza);
	}

	@Override
	protected float getRiddenSpeed(Player controller) {
		// Ridden speed is the movement speed attribute, 0.25 unless modified.
		return (float) this.getAttributeValue(Attributes.MOVEMENT_SPEED);
	}

	@Override
	public void aiStep() {
		super.aiStep();
		// Advancing the swing timer here gives getAttackAnim, which attackingPredicate reads, a
		// swing progress to report.
		this.updateSwingTime();
	}

	public static void init(RegisterSpawnPlacementsEvent event) {
	}

	public static AttributeSupplier.Builder createAttributes() {
		AttributeSupplier.Builder builder = Mob.createMobAttributes();
		builder = builder.add(Attributes.MOVEMENT_SPEED, 0.25);
		builder = builder.add(Attributes.MAX_HEALTH, 250);
		builder = builder.add(Attributes.ARMOR, 5);
		builder = builder.add(Attributes.ATTACK_DAMAGE, 9);
		builder = builder.add(Attributes.FOLLOW_RANGE, 50);
		builder = builder.add(Attributes.KNOCKBACK_RESISTANCE, 0.3);
		builder = builder.add(Attributes.ATTACK_KNOCKBACK, 0.2);
		builder = builder.add(Attributes.STEP_HEIGHT, 0.6);
		return builder;
	}

	/**
	 * The controller name that last set the clip through setControllerAnimation; it is "" when the
	 * clip came from a direct setAnimation call or from a null or blank controller.
	 */
	private String procedureControllerRequester = "";
	/**
	 * The tickCount of the last setAnimation call, Integer.MIN_VALUE before the first.
	 */
	private int lastAnimationRequestTick = Integer.MIN_VALUE;

	/**
	 * True only while movementPredicate has reached the idle clip with a passenger;
	 * getBoneResetTime reads it.
	 */
	private boolean ultimateMountedIdle;

	/**
	 * True from the start of an attack clip until attackingPredicate sees it finish.
	 */
	private boolean attackAnimationPlaying;

	public void setAnimation(String animation) {
		// A direct request drops any controller ownership. setControllerAnimation re-establishes
		// ownership after calling this.
		this.procedureControllerRequester = "";
		// "undefined" is the initial synced value, so it is treated the same as no animation.
		if (animation == null || animation.isBlank() || animation.equals("undefined"))
			animation = "empty";
		// A repeat of the current name within one tick of the previous request only refreshes the
		// timestamp, so a caller resending every tick keeps the clip running. Example: requests at
		// ticks 49 and 50 keep it, but a repeat at 52 after 50 restarts it. The MIN_VALUE test
		// comes first, so the subtraction never overflows.
		if (animation.equals(this.animationprocedure)
				&& this.lastAnimationRequestTick != Integer.MIN_VALUE
				&& this.tickCount - this.lastAnimationRequestTick <= 1)
			this.lastAnimationRequestTick = this.tickCount;
		else {
			this.lastAnimationRequestTick = this.tickCount;
			this.animationprocedure = animation;
			// Resetting prevAnim makes procedurePredicate treat even a repeated name as new and
			// replay it from the start.
			this.prevAnim = "empty";
			this.entityData.set(ANIMATION, animation);
		}
	}

	public void applySyncedControllerAnimations() {
	}

	/**
	 * Example: controller "a" sets "x" and becomes owner; "b" then sending "empty" is ignored,
	 * while "a" sending "empty" clears the clip. A null controller counts as "" and can always
	 * clear.
	 */
	public void setControllerAnimation(String controller, String animation) {
		if (animation == null || animation.isBlank())
			animation = "empty";
		String slot = controller == null ? "" : controller;
		switch (slot) {
			default -> {
				// An "empty" from a named controller that does not own the current clip is
				// ignored, so one requester cannot stop another's animation. A null or blank
				// controller can always clear.
				if ("empty".equals(animation) && !slot.isBlank() && !slot.equals(this.procedureControllerRequester))
					return;
				this.setAnimation(animation);
				// This must come after setAnimation, because setAnimation resets the owner.
				this.procedureControllerRequester = slot;
			}
		}
	}

	private static boolean animationFinished(AnimationController<?> controller) {
		return controller.hasAnimationFinished();
	}

	/**
	 * Stopping and forcing a reset makes the next setAnimation start from the first frame instead
	 * of resuming.
	 */
	private static void resetController(AnimationController<?> controller) {
		controller.stop();
		controller.forceAnimationReset();
	}

	/**
	 * Any mode not listed, including "PLAY_ONCE", plays once explicitly, while "DEFAULT" lets the
	 * clip's own loop type from the animation file decide.
	 */
	private void playAnimation(AnimationController<?> controller, String clip, String mode) {
		RawAnimation animation;
		switch (mode) {
			case "LOOP" -> animation = RawAnimation.begin().thenLoop(clip);
			case "HOLD" -> animation = RawAnimation.begin().thenPlayAndHold(clip);
			case "DEFAULT" -> animation = RawAnimation.begin().thenPlay(clip);
			default -> animation = RawAnimation.begin().then(clip, LoopType.PLAY_ONCE);
		}
		controller.setAnimation(animation);
	}

	public double getBoneResetTime() {
		// Math.max(24, 3) is 24, so bones reset over 24 while mounted idle with a passenger and
		// over 1.0 otherwise.
		return this.ultimateMountedIdle && this.isVehicle() ? Math.max(24, 3) : 1.0;
	}

	private PlayState movementPredicate(AnimationTest<TermiteTunnelerKingEntity> event) {
		// The transition goes back to 3 on every call, so the 24 ease set below lasts only while
		// the mounted idle branch keeps being reached.
		event.controller().transitionLength(3);
		// This is cleared first, so it ends up true only when the idle branch is reached with a
		// passenger.
		this.ultimateMountedIdle = false;
		// While a procedure animation is set, the movement controller stops so the two do not
		// fight over the same bones.
		if (!this.animationprocedure.equals("empty"))
			return PlayState.STOP;
		// The first matching state wins. Death outranks every movement clip.
		if (this.isDeadOrDying()) {
			this.playAnimation(event.controller(), "animation.termite.death", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		if (this.isInWater()) {
			this.playAnimation(event.controller(), "animation.termite.scurrying", "LOOP");
			return PlayState.CONTINUE;
		}
		// This clip plays only when no player is riding. A ridden entity falls through to the
		// movement and idle checks.
		if (this.isSprinting() && !(this.getFirstPassenger() instanceof Player)) {
			this.playAnimation(event.controller(), "animation.termite.larvae", "LOOP");
			return PlayState.CONTINUE;
		}
		// Moving is decided by the actual position change since the previous tick.
		if (this.ultimateAnimationMoving(event.isMoving())) {
			this.playAnimation(event.controller(), "animation.termite.scurrying", "LOOP");
			return PlayState.CONTINUE;
		}
		// While carrying a rider, the idle pose eases in over a longer transition
		this.ultimateMountedIdle = this.isVehicle();
		if (this.ultimateMountedIdle)
			event.controller().transitionLength(Math.max(24, 3));
		this.playAnimation(event.controller(), "animation.termite.idle", "LOOP");
		return (PlayState.CONTINUE);
	}

	private PlayState attackingPredicate(AnimationTest<TermiteTunnelerKingEntity> event) {
		// A swing is detected when the attack progress at this frame's partial tick is above zero.
		// Example: first seen at game time 100, it stays latched until 107, when 100 + 7 <= 107
		// releases it.
		if ((this.getAttackAnim(event.renderState().getPartialTick()) > 0f) && !this.swinging) {
			this.swinging = true;
			this.lastSwing = this.level().getGameTime();
		}
		// The swing flag latches for 7 ticks after the swing progress first goes above zero.
		if (this.swinging && this.lastSwing + 7 <= this.level().getGameTime())
			this.swinging = false;
		// A started attack clip always plays to its end before another can begin.
		if (this.attackAnimationPlaying && !animationFinished(event.controller()))
			return PlayState.CONTINUE;
		if (this.attackAnimationPlaying) {
			this.attackAnimationPlaying = false;
			// A finished attack clip is reset before deciding whether a new swing starts another.
			resetController(event.controller());
		}
		if (this.swinging) {
			this.attackAnimationPlaying = true;
			// The reset lets the same one-shot clip replay from the start.
			resetController(event.controller());
			this.playAnimation(event.controller(), "animation.termite.attack", "PLAY_ONCE");
			return (PlayState.CONTINUE);
		}
		// With no swing, this controller holds no clip until the next one.
		return (PlayState.STOP);
	}

	private String prevAnim = "empty";

	private PlayState procedurePredicate(AnimationTest<TermiteTunnelerKingEntity> event) {
		// The request comes from the local field, not from the synced ANIMATION value.
		String request = this.animationprocedure;
		if (request.equals("empty")) {
			this.prevAnim = "empty";
			// Resetting while idle makes the next request start cleanly from its first frame.
			resetController(event.controller());
			return PlayState.STOP;
		}
		// A changed request restarts the controller and plays the new clip once.
		if (!request.equals(this.prevAnim)) {
			resetController(event.controller());
			this.playAnimation(event.controller(), request, "DEFAULT");
			this.prevAnim = request;
			return PlayState.CONTINUE;
		}
		if (animationFinished(event.controller())) {
			// A finished clip clears the request only on this side. The synced ANIMATION value is
			// left as it was.
			this.animationprocedure = "empty";
			this.prevAnim = "empty";
			resetController(event.controller());
			return PlayState.STOP;
		}
		return PlayState.CONTINUE;
	}

	@Override
	protected void tickDeath() {
		// The base death handling is not called, so removal happens only here.
		++this.deathTime;
		// The body is removed after 10 death ticks, half a second at 20 ticks per second.
		if (this.deathTime == 10) {
			this.remove(Entity.RemovalReason.KILLED);
		}
	}

	public String getSyncedAnimation() {
		return this.entityData.get(ANIMATION);
	}

	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		// In preview mode, only the preview controller is registered, or none for a static
		// preview. The movement, attacking and procedure controllers stay absent.
		if (this.geckoPreviewActive()) {
			if (!this.geckoPreviewStatic()) {
				data.add(new MovementSpeedController<>("preview", 0, event -> event.setAndContinue(this.geckoPreviewOneShot ? RawAnimation.begin().thenPlayAndHold(this.geckoPreviewAnimation) : RawAnimation.begin().thenLoop(this.geckoPreviewAnimation))));
			}
			return;
		}
		// Each normal controller sends its particle keyframes to spawnKeyframeParticle.
		data.add(new MovementSpeedController<>("movement", 3, this::movementPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new MovementSpeedController<>("attacking", 3, this::attackingPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new MovementSpeedController<>("procedure", 3, this::procedurePredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
	}
	/**
	 * A concurrent set shared by all instances, holding the effect strings already warned about.
	 */
	private static final Set<String> UNKNOWN_PARTICLE_EFFECTS = ConcurrentHashMap.newKeySet();
	/**
	 * The dead target being waited on, and how many calls it has been seen dead.
	 */
	private LivingEntity lastDeadAttackTarget;
	private int deadAttackTargetTicks;

	private void spawnKeyframeParticle(KeyFrameEvent<TermiteTunnelerKingEntity, ParticleKeyframeData> event) {
		String effect = event.keyframeData().getEffect();
		// An unparsable or unregistered effect id spawns nothing. It is logged once per distinct
		// string, because the set is shared by all instances and add returns true only the first
		// time.
		Identifier id = Identifier.tryParse(effect);
		if (id != null && BuiltInRegistries.PARTICLE_TYPE.getValue(id) instanceof SimpleParticleType particle) {
			// The particle spawns at half the entity's height.
			this.level().addParticle(particle, this.getX(), this.getY() + this.getBbHeight() * 0.5, this.getZ(),
					0.0, 0.0, 0.0);
		} else if (UNKNOWN_PARTICLE_EFFECTS.add(effect)) {
			LanvirelMod.LOGGER.warn("Particle keyframe effect \"{}\" in TermiteTunnelerKing animations is not a registered particle id, so nothing is spawned", effect);
		}
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}

	@Override
	public String ultimateRiderBone() {
		return "innerabdomen";
	}

	@Override
	public boolean ultimateRiderCameraFollow() {
		return true;
	}

	@Override
	public double movementAnimationMultiplier(String clip) {
		if (clip == null || this.geckoPreviewActive()) {
			// NaN means no speed scaling. Only the scurrying clip follows actual movement.
			return Double.NaN;
		}

		// The scurrying rate comes from MovementAnimationAccess.factor over the displacement since
		// the previous tick.
		if ("animation.termite.scurrying".equals(clip)) {
			return MovementAnimationAccess.factor(this.getX() - this.xo, this.getY() - this.yo,
					this.getZ() - this.zo, false, 10.0, 0.0, 2.0);
		}

		return Double.NaN;

	}
	/**
	 * When tamed, the owner and anything owned by the same owner are never valid targets. Untamed
	 * entities and null targets are not protected.
	 */
	private boolean isProtectedPetTarget(Entity target) {
		if (!this.isTame() || target == null) {
			return false;
		}
		// A tamed entity without an owner reference protects nothing.
		UUID owner = this.getOwnerReference() == null ? null : this.getOwnerReference().getUUID();
		if (owner == null) {
			return false;
		}
		if (owner.equals(target.getUUID())) {
			return true;
		}
		// Example: with owner U, a wolf owned by U is protected; one owned by someone else, or
		// unowned, is not.
		return target instanceof OwnableEntity owned && owner.equals((owned.getOwnerReference() == null ? null : owned.getOwnerReference().getUUID()));
	}
	@Override
	public boolean canAttack(LivingEntity target) {
		// The protection check runs before the base check, so the owner's side is refused even
		// where the base rules would allow an attack.
		return !this.isProtectedPetTarget(target) && super.canAttack(target);
	}
	@Override
	public void setTarget(@Nullable LivingEntity target) {
		// A protected target is replaced with null instead of being rejected, so callers still
		// clear the previous target.
		super.setTarget(this.isProtectedPetTarget(target) ? null : target);
	}

	@Override
	public boolean doHurtTarget(ServerLevel level, Entity target) {
		// A protected entity takes no hit even if it is already the current target.
		return !this.isProtectedPetTarget(target) && super.doHurtTarget(level, target);
	}
	private void clearInvalidAttackTarget() {
		LivingEntity target = this.getTarget();
		// Creative or spectator players are dropped at once.
		if (target instanceof Player player && (player.isCreative() || player.isSpectator())) {
			this.lastDeadAttackTarget = null;
			this.deadAttackTargetTicks = 0;
			this.setTarget(null);
		} else if (target != null && target.isDeadOrDying()) {
			if (target != this.lastDeadAttackTarget) {
				this.lastDeadAttackTarget = target;
				this.deadAttackTargetTicks = 0;
			}
			// A dead target is kept for 3 ticks before it is cleared. The counter stops at 3, and
			// it restarts whenever a different dead target appears.
			if (this.deadAttackTargetTicks < 3) {
				this.deadAttackTargetTicks++;
			}
			// Example: after a target dies, the counter reads 1, 2 and 3 on three successive
			// calls, and the target is cleared on the third.
			if (this.deadAttackTargetTicks >= 3) {
				this.setTarget(null);
			}
		} else {
			// A live or absent target resets the dead-target tracking.
			this.lastDeadAttackTarget = null;
			this.deadAttackTargetTicks = 0;
		}
	}
}
