/*
 * Defines a larger flying mob that can be tamed, ridden and bred, animated by GeckoLib through a
 * movement controller and a one-shot procedure controller. Feeding a flower may tame an untamed
 * one and heals a tamed one, and a riding player steers it by facing and the forward key.
 * setAnimation and setControllerAnimation store a clip that the procedure controller plays once
 * while the movement controller stops. Otherwise the movement controller loops a clip chosen from
 * the entity's state, and the idle choice blends over 24 ticks while ridden. Every target choice
 * and melee hit passes through isProtectedPetTarget, so a tamed one never attacks its owner or the
 * owner's pets.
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
import net.lanvirel.client.animation.TransitionAnimationController;
import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.procedures.BewitcherGiantSpawnProcedure;
import net.lanvirel.procedures.ButterflyGiantTickProcedure;
import net.lanvirel.procedures.StillCondButterflyProcedure;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.RandomSource;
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
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.goal.BreedGoal;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.throwableitemprojectile.AbstractThrownPotion;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

public class ButterflyBewitcherGiantEntity extends TamableAnimal implements GeckoPreviewEntity, GeoEntity, IdleAnimationAccess {
	/**
	 * When true the preview controller plays its clip once and holds the last frame; when false it
	 * loops the clip.
	 */
	private boolean geckoPreviewOneShot;

	@Override
	public String geckoIdleAnimationName() {
		return "animation.butterfly.flying2";
	}

	@Override
	public void geckoSetPreviewOneShot(boolean once) {
		geckoPreviewOneShot = once;
	}
	/**
	 * The clip name read by the preview controller; its null and empty states drive
	 * geckoPreviewActive and geckoPreviewStatic.
	 */
	private String geckoPreviewAnimation = null;
	private float geckoPreviewScale = 1.0F;
	@Override
	public void geckoSetPreviewScale(float s) {
		geckoPreviewScale = s;
	}

	public float geckoPreviewScale() {
		return geckoPreviewScale;
	}
	/**
	 * A null argument becomes "", which means preview is active but static. Only a
	 * never-configured entity keeps null.
	 */
	@Override
	public void geckoPreviewConfigure(String animation) {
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
	/**
	 * Synced keys, whose starting values are set in defineSynchedData. ANIMATION carries the
	 * requested clip name to the client and TEXTURE the texture name.
	 */
	static public final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.defineId(ButterflyBewitcherGiantEntity.class, EntityDataSerializers.BOOLEAN);
	static public final EntityDataAccessor<String> ANIMATION = SynchedEntityData.defineId(ButterflyBewitcherGiantEntity.class, EntityDataSerializers.STRING);
	static public final EntityDataAccessor<String> TEXTURE = SynchedEntityData.defineId(ButterflyBewitcherGiantEntity.class, EntityDataSerializers.STRING);
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	/**
	 * The pending procedure clip on this side, where "empty" means none. procedurePredicate resets
	 * it after the clip ends, so it can differ from the synced ANIMATION.
	 */
	public String animationprocedure = "empty";
	/** Locomotion signal: horizontal motion since the previous tick. */
	private boolean ultimateAnimationMoving(boolean reported) {
		// climbing is passed as false, so vertical movement alone never reads as moving.
		return ultimateActualMotion(reported, this.getX() - this.xo, this.getY() - this.yo, this.getZ() - this.zo, false);
	}
	/**
	 * Counts as moving only when the squared displacement exceeds 1e-6, i.e. more than 0.001
	 * blocks in one tick. Vertical motion counts only when climbing, and any NaN or infinite delta
	 * counts as still.
	 */
	private static boolean ultimateActualMotion(boolean reported, double deltaX, double deltaY, double deltaZ, boolean climbing) {
		return Double.isFinite(deltaX) && Double.isFinite(deltaY) && Double.isFinite(deltaZ) && deltaX * deltaX + deltaZ * deltaZ + (climbing ? deltaY * deltaY : 0.0D) > 1.0E-6D;
	}

	public ButterflyBewitcherGiantEntity(EntityType<ButterflyBewitcherGiantEntity> type, Level world) {
		super(type, world);
		// Base experience granted when the mob is killed.
		xpReward = 30;
		setNoAi(false);
		// Turns at most 10 degrees per tick, and with hoversInPlace true the control never
		// switches gravity back on while idle; FlyingPathNavigation below plans the air routes.
		this.moveControl = new FlyingMoveControl(this, 10, true);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(SHOOT, false);
		builder.define(ANIMATION, "undefined");
		// TEXTURE starts as "butterfly10" until setTexture or loaded save data replaces it.
		builder.define(TEXTURE, "butterfly10");
	}

	public void setTexture(String texture) {
		this.entityData.set(TEXTURE, texture);
	}

	public String getTexture() {
		return this.entityData.get(TEXTURE);
	}


	@Override
	protected PathNavigation createNavigation(Level world) {
		return new FlyingPathNavigation(this, world);
	}

	@Override
	protected void registerGoals() {
		super.registerGoals();
		// When goals compete, the lower number runs first: breeding, then wandering, then swimming
		// up in water, then looking around.
		this.goalSelector.addGoal(1, new BreedGoal(this, 1));
		// Wanders at speed modifier 0.8 with interval 20; the overrides choose a point inside a
		// 32-block cube around the entity and add the procedure gate.
		this.goalSelector.addGoal(2, new RandomStrollGoal(this, 0.8, 20) {
			@Override
			protected Vec3 getPosition() {
				RandomSource random = ButterflyBewitcherGiantEntity.this.getRandom();
				// (r * 2 - 1) * 16 maps a value in 0..1 to an offset of -16..16 blocks. It is
				// applied on all three axes, so strolls can also target points above or below.
				double dir_x = ButterflyBewitcherGiantEntity.this.getX() + ((random.nextFloat() * 2 - 1) * 16);
				double dir_y = ButterflyBewitcherGiantEntity.this.getY() + ((random.nextFloat() * 2 - 1) * 16);
				double dir_z = ButterflyBewitcherGiantEntity.this.getZ() + ((random.nextFloat() * 2 - 1) * 16);
				return new Vec3(dir_x, dir_y, dir_z);
			}

			@Override
			public boolean canUse() {
				double x = ButterflyBewitcherGiantEntity.this.getX();
				double y = ButterflyBewitcherGiantEntity.this.getY();
				double z = ButterflyBewitcherGiantEntity.this.getZ();
				Entity entity = ButterflyBewitcherGiantEntity.this;
				Level world = ButterflyBewitcherGiantEntity.this.level();
				// Both start and continue also require StillCondButterflyProcedure, so it can halt
				// a stroll already under way.
				return super.canUse() && StillCondButterflyProcedure.execute(entity);
			}

			@Override
			public boolean canContinueToUse() {
				double x = ButterflyBewitcherGiantEntity.this.getX();
				double y = ButterflyBewitcherGiantEntity.this.getY();
				double z = ButterflyBewitcherGiantEntity.this.getZ();
				Entity entity = ButterflyBewitcherGiantEntity.this;
				Level world = ButterflyBewitcherGiantEntity.this.level();
				return super.canContinueToUse() && StillCondButterflyProcedure.execute(entity);
			}
		});
		this.goalSelector.addGoal(3, new FloatGoal(this));
		this.goalSelector.addGoal(4, new RandomLookAroundGoal(this));
	}


	@Override
	protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float scale) {
		// Lifts the rider 0.1 blocks above the parent's seat point; for example, a seat at height
		// 1.5 becomes 1.6.
		return super.getPassengerAttachmentPoint(passenger, dimensions, scale).add(0, 0.1, 0);
	}

	@Override
	public SoundEvent getDeathSound() {
		// Identifier.parse with no namespace uses the minecraft namespace, so this resolves to the
		// generic death sound.
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("entity.generic.death"));
	}

	@Override
	public boolean causeFallDamage(double l, float d, DamageSource source) {
		// Returning false reports that no fall damage was taken; checkFallDamage below is also
		// empty.
		return false;
	}

	@Override
	public boolean hurtServer(ServerLevel level, DamageSource damagesource, float amount) {
		// Potions and effect clouds, and the four listed damage types, are rejected before super
		// sees them.
		if (damagesource.getDirectEntity() instanceof AbstractThrownPotion || damagesource.getDirectEntity() instanceof AreaEffectCloud || damagesource.typeHolder().is(NeoForgeMod.POISON_DAMAGE))
			return false;
		if (damagesource.is(DamageTypes.FALL))
			return false;
		if (damagesource.is(DamageTypes.CACTUS))
			return false;
		if (damagesource.is(DamageTypes.WITHER))
			return false;
		if (damagesource.is(DamageTypes.WITHER_SKULL))
			return false;
		// Only hits that pass every filter reach the parent, which applies the health loss and
		// hurt reaction.
		return super.hurtServer(level, damagesource, amount);
	}

	@Override
	public SpawnGroupData finalizeSpawn(ServerLevelAccessor world, DifficultyInstance difficulty, EntitySpawnReason reason, @Nullable SpawnGroupData livingdata) {
		SpawnGroupData retval = super.finalizeSpawn(world, difficulty, reason, livingdata);
		// The spawn procedure runs after the parent's setup, including for offspring, because
		// getBreedOffspring calls this method. The parent's group data is returned unchanged.
		BewitcherGiantSpawnProcedure.execute(world, this.getX(), this.getY(), this.getZ(), this);
		return retval;
	}

	@Override
	public void addAdditionalSaveData(ValueOutput compound) {
		super.addAdditionalSaveData(compound);
		compound.putString("Texture", this.getTexture());
		// This stores the synced name, not the local animationprocedure, which the client may
		// already have reset to "empty".
		compound.putString("AnimationProcedure", this.entityData.get(ANIMATION));
	}

	@Override
	public void readAdditionalSaveData(ValueInput compound) {
		super.readAdditionalSaveData(compound);
		this.setTexture(compound.getStringOr("Texture", this.getTexture()));
		// The loaded name goes straight into the synced key; the local animationprocedure field is
		// not changed here.
		this.entityData.set(ANIMATION, compound.getStringOr("AnimationProcedure", this.entityData.get(ANIMATION)));
	}

	@Override
	public InteractionResult mobInteract(Player sourceentity, InteractionHand hand) {
		ItemStack itemstack = sourceentity.getItemInHand(hand);
		InteractionResult retval = InteractionResult.SUCCESS;
		Item item = itemstack.getItem();
		// A spawn egg always goes to the parent. On the client the result is only a prediction:
		// SUCCESS for the owner or for food, otherwise PASS. The server heals, tames or defers to
		// the parent.
		if (itemstack.getItem() instanceof SpawnEggItem) {
			retval = super.mobInteract(sourceentity, hand);
		} else if (this.level().isClientSide()) {
			retval = this.isTame() && this.isOwnedBy(sourceentity) || this.isFood(itemstack) ? InteractionResult.SUCCESS : InteractionResult.PASS;
		} else {
			if (this.isTame()) {
				// A tamed entity used by anyone other than its owner keeps the initial SUCCESS and
				// has no other effect.
				if (this.isOwnedBy(sourceentity)) {
					// An isFood item that also has a food component heals by its nutrition value,
					// so nutrition 2 heals 2. An item without one heals a flat 4 in the next
					// branch. Both need health below the maximum, so a pet at full health falls
					// through to the parent.
					if (itemstack.get(DataComponents.FOOD) != null && this.isFood(itemstack) && this.getHealth() < this.getMaxHealth()) {
						// usePlayerItem takes one item from the held stack.
						this.usePlayerItem(sourceentity, hand, itemstack);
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
				// The branch is taken only when the roll gives 0 and onAnimalTame returns false.
				// Every other case sends byte 6 instead of 7.
				if (this.random.nextInt(3) == 0 && !EventHooks.onAnimalTame(this, sourceentity)) {
					this.tame(sourceentity);
					// Bytes 7 and 6 are the entity events the client shows as taming success and
					// failure particles.
					this.level().broadcastEntityEvent(this, (byte) 7);
				} else {
					this.level().broadcastEntityEvent(this, (byte) 6);
				}
				// A fed entity is kept from despawning whether or not the taming roll succeeded.
				this.setPersistenceRequired();
				retval = InteractionResult.SUCCESS;
			} else {
				retval = super.mobInteract(sourceentity, hand);
				// For other items the parent decides, and if it reports the interaction as used,
				// the entity is likewise kept from despawning.
				if (retval == InteractionResult.SUCCESS || retval == InteractionResult.CONSUME)
					this.setPersistenceRequired();
			}
		}
		// This runs on every path, client and server, whatever retval ended up as.
		sourceentity.startRiding(this);
		return retval;
	}

	@Override
	public void baseTick() {
		// Target clean-up runs only on the server, before super; animation sync below runs only on
		// the client.
		if (!this.level().isClientSide())
			clearInvalidAttackTarget();
		super.baseTick();
		ButterflyGiantTickProcedure.execute(this.level(), this.getX(), this.getY(), this.getZ(), this);
		// Rebuilt every tick, so the bounding box follows any size change made during the tick.
		this.refreshDimensions();
	}

	@Override
	public EntityDimensions getDefaultDimensions(Pose p_33597_) {
		// Scales the type's size by 0.99; for example, a box 2.0 wide becomes 1.98.
		return super.getDefaultDimensions(p_33597_).scale(0.99f);
	}

	@Override
	public AgeableMob getBreedOffspring(ServerLevel serverWorld, AgeableMob ageable) {
		ButterflyBewitcherGiantEntity retval = LanvirelModEntities.BUTTERFLY_BEWITCHER_GIANT.get().create(serverWorld, EntitySpawnReason.BREEDING);
		// Offspring go through finalizeSpawn with the breeding reason, so the spawn procedure runs
		// for them too.
		retval.finalizeSpawn(serverWorld, serverWorld.getCurrentDifficultyAt(retval.blockPosition()), EntitySpawnReason.BREEDING, null);
		return retval;
	}

	@Override
	public boolean isFood(ItemStack stack) {
		// A fresh list of thirteen flower items is built on every call and matched by item only;
		// mobInteract uses it for taming and healing, and the parent uses it for breeding.
		return List.of(Blocks.DANDELION.asItem(), Blocks.POPPY.asItem(), Blocks.BLUE_ORCHID.asItem(), Blocks.ALLIUM.asItem(), Blocks.AZURE_BLUET.asItem(), Blocks.RED_TULIP.asItem(),
				Blocks.ORANGE_TULIP.asItem(), Blocks.WHITE_TULIP.asItem(), Blocks.PINK_TULIP.asItem(), Blocks.OXEYE_DAISY.asItem(), Blocks.CORNFLOWER.asItem(), Blocks.TORCHFLOWER.asItem(),
				Blocks.SUNFLOWER.asItem()).contains(stack.getItem());
	}

	@Override
	public LivingEntity getControllingPassenger() {
		// A player as first passenger takes control, otherwise the parent decides. Returning a
		// player is what makes the parent's ridden travel call tickRidden, getRiddenInput and
		// getRiddenSpeed.
		return this.getFirstPassenger() instanceof Player player ? player : super.getControllingPassenger();
	}

	@Override
	protected void tickRidden(Player controller, Vec3 input) {
		super.tickRidden(controller, input);
		// Yaw follows the rider and pitch is halved, so a rider looking 40 degrees down tilts the
		// mount 20. Copying the yaw into yRotO, the body and the head stops the model from
		// interpolating or lagging between the old and new facing.
		this.setRot(controller.getYRot(), controller.getXRot() * 0.5F);
		this.yRotO = this.getYRot();
		this.yBodyRot = this.getYRot();
		this.yHeadRot = this.yBodyRot;
	}

	@Override
	protected Vec3 getRiddenInput(Player controller, Vec3 selfInput) {
		// Only the rider's forward and back input is passed on. Strafing and vertical input are
		// dropped, so the mount moves along the yaw it copies from the rider.
		return new Vec3(0, 0, controller.zza);
	}

	@Override
	protected float getRiddenSpeed(Player controller) {
		// Ridden speed is the 0.15 movement speed attribute, the same value used for flying.
		return (float) this.getAttributeValue(Attributes.MOVEMENT_SPEED);
	}

	/**
	 * Left empty, so the parent's fall checks do not run when the mob touches down.
	 */
	@Override
	protected void checkFallDamage(double y, boolean onGroundIn, BlockState state, BlockPos pos) {
	}

	@Override
	public void setNoGravity(boolean ignored) {
		// The argument is ignored; true is always passed on.
		super.setNoGravity(true);
	}

	@Override
	public void aiStep() {
		// After each AI step, gravity is forced off again through the override above, undoing
		// anything in the parent that switched it on.
		super.aiStep();
		this.updateSwingTime();
		this.setNoGravity(true);
	}

	public static void init(RegisterSpawnPlacementsEvent event) {
	}

	public static AttributeSupplier.Builder createAttributes() {
		// Starts from the base mob attributes: 50 health, knockback resistance 0.9 so 90 percent
		// of knockback is ignored, and a flying speed equal to the ground speed of 0.15.
		AttributeSupplier.Builder builder = Mob.createMobAttributes();
		builder = builder.add(Attributes.MOVEMENT_SPEED, 0.15);
		builder = builder.add(Attributes.MAX_HEALTH, 50);
		builder = builder.add(Attributes.ARMOR, 0);
		builder = builder.add(Attributes.ATTACK_DAMAGE, 3);
		builder = builder.add(Attributes.FOLLOW_RANGE, 60);
		builder = builder.add(Attributes.KNOCKBACK_RESISTANCE, 0.9);
		builder = builder.add(Attributes.ATTACK_KNOCKBACK, 0.2);
		builder = builder.add(Attributes.FLYING_SPEED, 0.15);
		builder = builder.add(Attributes.STEP_HEIGHT, 0.6);
		return builder;
	}

	/**
	 * The slot that owns the current request, or "" for none or a blank slot.
	 */
	private String procedureControllerRequester = "";
	/**
	 * Integer.MIN_VALUE marks that no request has been made yet, so the first setAnimation call
	 * always counts as new.
	 */
	private int lastAnimationRequestTick = Integer.MIN_VALUE;
	/**
	 * True only while the last movement pass took the idle branch while ridden; getBoneResetTime
	 * reads it.
	 */
	private boolean ultimateMountedIdle;

	public void setAnimation(String animation) {
		// Every direct call drops the owning slot, and setControllerAnimation restores it
		// afterwards.
		this.procedureControllerRequester = "";

		// "undefined" is the synced default from defineSynchedData, so it is treated like no animation.
		if (animation == null || animation.isBlank() || animation.equals("undefined"))
			animation = "empty";

		// The same name again within one tick of the previous request only refreshes the tick, so
		// calls at ticks 50 and 51 play the clip once and a call at tick 53 replays it. The
		// MIN_VALUE test comes first so the subtraction never overflows.
		if (animation.equals(this.animationprocedure) && this.lastAnimationRequestTick != Integer.MIN_VALUE && this.tickCount - this.lastAnimationRequestTick <= 1) {
			this.lastAnimationRequestTick = this.tickCount;

			return;
		}

		this.lastAnimationRequestTick = this.tickCount;
		this.animationprocedure = animation;
		// Resetting this makes procedurePredicate see a change and restart the clip from its
		// start.
		this.prevAnim = "empty";
		this.entityData.set(ANIMATION, animation);
	}

	public void applySyncedControllerAnimations() {
	}

	public void setControllerAnimation(String controller, String animation) {
		if (animation == null || animation.isBlank())
			animation = "empty";

		String slot = controller == null ? "" : controller;
		switch (slot) {
			default -> {
				// An "empty" from a named slot that does not own the current animation is ignored,
				// so one caller cannot cancel another's clip. A null or blank slot may always
				// clear it.
				if ("empty".equals(animation) && !slot.isBlank() && !slot.equals(this.procedureControllerRequester))
					return;

				this.setAnimation(animation);
				// This is recorded after setAnimation because setAnimation clears the owner first.
				this.procedureControllerRequester = slot;
				return;
			}
		}
	}

	private static boolean animationFinished(AnimationController<?> controller) {
		// True once a play-once clip has ended; procedurePredicate uses it to clear the request.
		return controller.hasAnimationFinished();
	}

	private static void resetController(AnimationController<?> controller) {
		// Stopping and then forcing a reset makes the next clip start at its first frame, even
		// when its name is the same as before.
		controller.stop();
		controller.forceAnimationReset();
	}

	private void playAnimation(AnimationController<?> controller, String clip, String mode) {
		// LOOP repeats the clip, HOLD plays it once and stays on the last frame, and DEFAULT plays
		// it once.
		RawAnimation animation = switch (mode) {
			case "LOOP" -> RawAnimation.begin().thenLoop(clip);
			case "HOLD" -> RawAnimation.begin().thenPlayAndHold(clip);
			case "DEFAULT" -> RawAnimation.begin().thenPlay(clip);
			// Any mode outside the three names falls back to a single play-once clip.
			default -> RawAnimation.begin().then(clip, LoopType.PLAY_ONCE);
		};

		// GeckoLib restarts only when the new animation differs from the running one, so calling
		// this every frame with the same clip keeps it playing smoothly.
		controller.setAnimation(animation);
	}

	public double getBoneResetTime() {
		// This is 24 only while the idle fallthrough set the flag and isVehicle still holds;
		// otherwise it is 1.0.
		return this.ultimateMountedIdle && this.isVehicle() ? Math.max(24, 0) : 1.0;
	}

	private PlayState movementPredicate(AnimationTest<ButterflyBewitcherGiantEntity> event) {
		// The blend is reset to none on every pass, so the 24-tick blend set in the idle branch
		// lasts only while that branch keeps being taken.
		event.controller().transitionLength(0);

			// Cleared on every pass; it is set again only by the idle fallthrough at the end.
			this.ultimateMountedIdle = false;

		// While a procedure clip is requested, this controller stops so only that clip drives the
		// bones.
		if (!this.animationprocedure.equals("empty"))
			return PlayState.STOP;

		// The first match wins: dead, in water, crouching, sprinting without a player rider,
		// airborne, then moving, and anything else is idle. A mount that sprints under a player
		// rider falls through to the later checks.
		if (this.isDeadOrDying()) {
			playAnimation(event.controller(), "animation.butterfly.death", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}

		if (this.isInWater()) {
			playAnimation(event.controller(), "animation.butterfly.scurrying", "LOOP");
			return PlayState.CONTINUE;
		}

		if (this.isShiftKeyDown()) {
			playAnimation(event.controller(), "animation.butterfly.idle", "LOOP");
			return PlayState.CONTINUE;
		}

		if (this.isSprinting() && !(this.getFirstPassenger() instanceof Player)) {
			playAnimation(event.controller(), "animation.butterfly.idle", "LOOP");
			return PlayState.CONTINUE;
		}

		if (!this.onGround()) {
			playAnimation(event.controller(), "animation.butterfly.flying2", "LOOP");
			return PlayState.CONTINUE;
		}

		if (this.isVehicle() && ultimateAnimationMoving(event.isMoving())) {
			playAnimation(event.controller(), "animation.butterfly.flying2", "LOOP");
			return PlayState.CONTINUE;
		}

		if (ultimateAnimationMoving(event.isMoving())) {
			playAnimation(event.controller(), "animation.butterfly.flying2", "LOOP");
			return PlayState.CONTINUE;
		}

			// Idle while ridden gets a 24-tick blend, and getBoneResetTime reads the same flag.
			this.ultimateMountedIdle = this.isVehicle();
			if (this.ultimateMountedIdle)
				event.controller().transitionLength(Math.max(24, 0));
		// Idle uses the same flying2 loop as the airborne and moving branches, so only the blend
		// length changes when the mount stands still.
		playAnimation(event.controller(), "animation.butterfly.flying2", "LOOP");
		return PlayState.CONTINUE;
	}

	/**
	 * Name of the clip the procedure controller last started, or "empty"; setAnimation resets it
	 * so the clip restarts.
	 */
	private String prevAnim = "empty";

	/**
	 * One-shot state machine: start the clip when the name changes, and once it has finished reset
	 * the local request to "empty" so the movement controller takes over again.
	 */
	private PlayState procedurePredicate(AnimationTest<ButterflyBewitcherGiantEntity> event) {
		// Example: after setAnimation("animation.butterfly.idle"), the first pass resets and
		// starts the clip and later passes continue until it ends. The local field then returns to
		// "empty" and the movement controller resumes on its next pass.
		String request = this.animationprocedure;
		if (request.equals("empty")) {
			this.prevAnim = "empty";
			resetController(event.controller());

			return PlayState.STOP;
		}

		if (!request.equals(this.prevAnim)) {
			resetController(event.controller());
			// "DEFAULT" plays the clip once, which is why the finished check below can end it.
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

	@Override
	protected void tickDeath() {
		// The parent's death step is not called, so this counter alone controls removal; at 20
		// ticks per second the body stays for about one second.
		this.deathTime++;
		// Equality means the removal runs once, on the 20th call. Later calls only
		// keep counting.
		if (this.deathTime == 20) {
			this.remove(Entity.RemovalReason.KILLED);
		}
	}

	public String getSyncedAnimation() {
		// Returns the synced name, which can still hold a clip after the local request has been
		// cleared.
		return this.entityData.get(ANIMATION);
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		// In preview mode the movement and procedure controllers are never registered. A static
		// preview registers no controller at all.
		if (this.geckoPreviewActive()) {
			if (!this.geckoPreviewStatic())
				data.add(new TransitionAnimationController<>("preview", 0, event -> event.setAndContinue(this.geckoPreviewOneShot
						? RawAnimation.begin().thenPlayAndHold(this.geckoPreviewAnimation)
						: RawAnimation.begin().thenLoop(this.geckoPreviewAnimation))));

			return;
		}

		// Both controllers start with a transition length of 0, and movementPredicate sets its own
		// length on every pass. Both share one particle handler.
		data.add(new TransitionAnimationController<>("movement", 0, this::movementPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new TransitionAnimationController<>("procedure", 0, this::procedurePredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
	}

	/**
	 * A concurrent set shared by all instances, so each unknown effect string is warned about only
	 * once per run.
	 */
	private static final Set<String> UNKNOWN_PARTICLE_EFFECTS = ConcurrentHashMap.newKeySet();
	/**
	 * The dead target being counted, and how many server ticks it has been seen dead;
	 * clearInvalidAttackTarget resets both.
	 */
	private LivingEntity lastDeadAttackTarget;
	private int deadAttackTargetTicks;

	private void spawnKeyframeParticle(KeyFrameEvent<ButterflyBewitcherGiantEntity, ParticleKeyframeData> event) {
		String effect = event.keyframeData().getEffect();
		// tryParse returns null rather than throwing on a malformed string.
		Identifier id = Identifier.tryParse(effect);
		// A null id or a registry entry that is not a SimpleParticleType falls through to the
		// warning branch.
		if (id != null && BuiltInRegistries.PARTICLE_TYPE.getValue(id) instanceof SimpleParticleType particle) {
			// The particle appears at the entity's mid-height with zero velocity.
			this.level().addParticle(particle, this.getX(), this.getY() + this.getBbHeight() * 0.5, this.getZ(), 0.0, 0.0, 0.0);
		} else if (UNKNOWN_PARTICLE_EFFECTS.add(effect)) {
			LanvirelMod.LOGGER.warn("Particle keyframe effect \"{}\" in ButterflyBewitcherGiant animations is not a registered particle id, so nothing is spawned", effect);
		}
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}

	/**
	 * This holds only when isTame is true and an owner UUID exists. It then matches the owner
	 * itself or any OwnableEntity sharing that owner UUID. The three overrides below all use it.
	 */
	private boolean isProtectedPetTarget(Entity target) {
		if (!this.isTame() || target == null)
			return false;
		// With no owner reference, or one without a UUID, nothing is protected.
		UUID owner = this.getOwnerReference() == null ? null : this.getOwnerReference().getUUID();
		if (owner == null)
			return false;
		if (owner.equals(target.getUUID()))
			return true;
		// Example: a pet whose owner UUID matches this entity's owner is protected, while an
		// ownable entity with no owner reference is not.
		return target instanceof OwnableEntity ownable && owner.equals((ownable.getOwnerReference() == null ? null : ownable.getOwnerReference().getUUID()));
	}

	@Override
	public boolean canAttack(LivingEntity target) {
		// A protected target is refused before the parent's own checks run.
		return !isProtectedPetTarget(target) && super.canAttack(target);
	}

	@Override
	public void setTarget(@Nullable LivingEntity target) {
		// A protected target becomes null, so no goal or procedure can lock onto the owner or its
		// pets. Null itself passes through unchanged, because the check returns false for it.
		super.setTarget(isProtectedPetTarget(target) ? null : target);
	}

	@Override
	public boolean doHurtTarget(ServerLevel level, Entity target) {
		// The check is repeated when the hit lands, so a target that became protected after it was
		// chosen still takes no damage.
		return !isProtectedPetTarget(target) && super.doHurtTarget(level, target);
	}

	private void clearInvalidAttackTarget() {
		LivingEntity target = this.getTarget();
		// Players matching isCreative or isSpectator are dropped at once, with no grace period.
		if (target instanceof Player player && (player.isCreative() || player.isSpectator())) {
			this.lastDeadAttackTarget = null;
			this.deadAttackTargetTicks = 0;
			this.setTarget(null);
			return;
		}
		// Grace period: a target for which isDeadOrDying holds is kept for up to three calls, then
		// dropped. Calls one and two count 1 and 2, and the third call reaches 3 and clears the
		// target.
		if (target == null || !target.isDeadOrDying()) {
			this.lastDeadAttackTarget = null;
			this.deadAttackTargetTicks = 0;
			return;
		}
		// The count restarts when the target changes, so one target's ticks never carry over to
		// another.
		if (target != this.lastDeadAttackTarget) {
			this.lastDeadAttackTarget = target;
			this.deadAttackTargetTicks = 0;
		}
		// The counter is capped at 3, so it cannot keep growing while the same dead target stays
		// set.
		if (this.deadAttackTargetTicks < 3)
			this.deadAttackTargetTicks++;
		if (this.deadAttackTargetTicks >= 3)
			this.setTarget(null);
	}
}
