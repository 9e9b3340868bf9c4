/*
 * Defines a tameable, rideable mob with GeckoLib animation, custom damage rules and protection for
 * its owner's pets. Feeding it PURPLE_SCARAB tames it on the third feeding, and every interaction
 * also calls startRiding, with only the rider's forward input steering. setAnimation or
 * setControllerAnimation write animationprocedure and the synced ANIMATION value.
 * procedurePredicate then plays that clip once and clears it, and movementPredicate plays
 * scurrying or idle only while no clip is pending. Damage passes the type filter in hurtServer,
 * then ultimateDamageHit loads one of two immunity windows into the base invulnerability fields
 * around the base call. registerControllers reads the preview state, so preview mode takes effect
 * only if it is configured before the controllers are registered.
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
import net.lanvirel.init.LanvirelModItems;
import net.lanvirel.procedures.CheckOwnedProcedure;
import net.lanvirel.procedures.GlobalDamageImmunityProcedure;
import net.lanvirel.procedures.NotTamedConditionProcedure;
import net.lanvirel.procedures.SegmentedHeadOnEntityTickUpdateProcedure;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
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
import net.minecraft.world.entity.ai.goal.AvoidEntityGoal;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.goal.target.OwnerHurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.OwnerHurtTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.throwableitemprojectile.AbstractThrownPotion;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.WebBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

/**
 * Animation, damage-window, taming and yaw-easing state are all per-instance fields declared next
 * to the methods that use them. Only UNKNOWN_PARTICLE_EFFECTS is shared across instances.
 */
public class ArthropleuraAbominationEntity extends TamableAnimal
		implements DamageCapAccess, GeckoPreviewEntity, GeoEntity, IdleAnimationAccess {
	/**
	 * Chooses between holding the last frame (true) and looping (false) for the preview controller
	 * built in registerControllers.
	 */
	private boolean geckoPreviewOneShot;

	@Override
	public String geckoIdleAnimationName() {
		// The same clip name that movementPredicate loops while the entity stands still.
		return "animation.arthropleura_head.idle";
	}

	@Override
	public void geckoSetPreviewOneShot(boolean once) {
		this.geckoPreviewOneShot = once;
	}

	/**
	 * Three states: null means no preview, "" means a static preview with no controller, and any
	 * other value is the clip the preview controller plays.
	 */
	private String geckoPreviewAnimation = null;

	/**
	 * Stored and read back through geckoPreviewScale; no other method in this class uses it.
	 */
	private float geckoPreviewScale = 1;

	@Override
	public void geckoSetPreviewScale(float scale) {
		this.geckoPreviewScale = scale;
	}

	public float geckoPreviewScale() {
		return geckoPreviewScale;
	}

	@Override
	public void geckoPreviewConfigure(String animation) {
		// A null animation becomes "", which geckoPreviewStatic treats as a preview with no
		// animation.
		this.geckoPreviewAnimation = animation == null ? "" : animation;
	}

	@Override
	public boolean geckoPreviewActive() {
		// Any non-null value counts as active, including the "" set for a static preview.
		return geckoPreviewAnimation != null;
	}

	@Override
	public boolean geckoPreviewStatic() {
		return "".equals(geckoPreviewAnimation);
	}

	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData
			.defineId(ArthropleuraAbominationEntity.class, EntityDataSerializers.BOOLEAN);
	/**
	 * Synced copy of the last requested procedure clip. setAnimation writes it and it is saved as
	 * AnimationProcedure. Its "undefined" default is one of the values setAnimation treats as
	 * "empty".
	 */
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData
			.defineId(ArthropleuraAbominationEntity.class, EntityDataSerializers.STRING);
	/**
	 * Saved under "Texture", defaulting to "arthropleura" when the tag is absent.
	 */
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData
			.defineId(ArthropleuraAbominationEntity.class, EntityDataSerializers.STRING);
	/**
	 * This and the next two synced values are saved and loaded under Data-prefixed keys, with
	 * defaults 0, 20 and "none".
	 */
	public static final EntityDataAccessor<Integer> DATA_rotationlimiter = SynchedEntityData
			.defineId(ArthropleuraAbominationEntity.class, EntityDataSerializers.INT);
	public static final EntityDataAccessor<Integer> DATA_cooldown_head = SynchedEntityData
			.defineId(ArthropleuraAbominationEntity.class, EntityDataSerializers.INT);
	public static final EntityDataAccessor<String> DATA_uuidmap = SynchedEntityData
			.defineId(ArthropleuraAbominationEntity.class, EntityDataSerializers.STRING);
	/**
	 * One cache per instance, handed to GeckoLib through getAnimatableInstanceCache.
	 */
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	/**
	 * Unsynced name of the procedure clip, "empty" when none is pending. setAnimation writes it,
	 * and procedurePredicate resets it when the clip ends, which lets movementPredicate resume.
	 */
	public String animationprocedure = "empty";

	/**
	 * The result rests only on the position change since the previous tick, with climbing passed
	 * as false, so vertical motion alone never counts as moving.
	 */
	private boolean ultimateAnimationMoving(boolean reported) {
		return ultimateActualMotion(reported, getX() - xo, getY() - yo, getZ() - zo, false);
	}

	/**
	 * Motion is judged from the position change since the last tick, horizontally unless climbing.
	 * The threshold is a squared distance. For example, dx = 0.0008 with dz = 0 gives 6.4e-7,
	 * which counts as standing still.
	 */
	private static boolean ultimateActualMotion(boolean reported, double dx, double dy, double dz, boolean climbing) {
		// Any non-finite delta makes the result false, so a corrupt position reads as standing
		// still.
		return Double.isFinite(dx) && Double.isFinite(dy) && Double.isFinite(dz)
				&& dx * dx + dz * dz + (climbing ? dy * dy : 0) > 1.0e-6;
	}

	/**
	 * Killing it gives 250 experience. setNoAi(false) leaves the goal selectors below running.
	 */
	public ArthropleuraAbominationEntity(EntityType<ArthropleuraAbominationEntity> type, Level world) {
		super(type, world);
		xpReward = 250;
		setNoAi(false);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		// The base definitions must be registered first. Every accessor declared above needs a
		// default here, or reading it later would fail.
		super.defineSynchedData(builder);
		builder.define(SHOOT, false);
		builder.define(ANIMATION, "undefined");
		builder.define(TEXTURE, "arthropleura");
		builder.define(DATA_rotationlimiter, 0);
		builder.define(DATA_cooldown_head, 20);
		builder.define(DATA_uuidmap, "none");
	}

	public void setTexture(String texture) {
		this.entityData.set(TEXTURE, texture);
	}

	public String getTexture() {
		return this.entityData.get(TEXTURE);
	}


	@Override
	protected void registerGoals() {
		// Targeting is split by ownership. Goals 3 and 5 need CheckOwnedProcedure, and goals 4, 7
		// and 8 need NotTamedConditionProcedure, in both canUse and canContinueToUse, so a running
		// goal stops as soon as its check fails. Goal 6 is unconditional.
		super.registerGoals();
		this.targetSelector.addGoal(1, new OwnerHurtTargetGoal(this));
		this.targetSelector.addGoal(2, new OwnerHurtByTargetGoal(this));
		// The attack goal is gated on CheckOwnedProcedure, and its reach is a fixed 9.0
		// (squared distance) whatever the target.
		this.goalSelector.addGoal(3, new MeleeAttackGoal(this, 1.2, false) {
			@Override
			protected boolean canPerformAttack(LivingEntity entity) {
				// Besides the fixed reach, the attack also waits for the goal's cooldown and needs
				// a clear line of sight.
				return this.isTimeToAttack() && this.mob.distanceToSqr(entity) < 9.0 && this.mob.getSensing().hasLineOfSight(entity);
			}

			@Override
			public boolean canUse() {
				double x = ArthropleuraAbominationEntity.this.getX();
				double y = ArthropleuraAbominationEntity.this.getY();
				double z = ArthropleuraAbominationEntity.this.getZ();
				Entity entity = ArthropleuraAbominationEntity.this;
				Level world = ArthropleuraAbominationEntity.this.level();
				return super.canUse() && CheckOwnedProcedure.execute(entity);
			}

			@Override
			public boolean canContinueToUse() {
				double x = ArthropleuraAbominationEntity.this.getX();
				double y = ArthropleuraAbominationEntity.this.getY();
				double z = ArthropleuraAbominationEntity.this.getZ();
				Entity entity = ArthropleuraAbominationEntity.this;
				Level world = ArthropleuraAbominationEntity.this.level();
				return super.canContinueToUse() && CheckOwnedProcedure.execute(entity);
			}
		});
		// Targets players without needing to see them (first false) or to reach them (second
		// false).
		this.targetSelector.addGoal(4, new NearestAttackableTargetGoal<>(this, Player.class, false, false) {
			@Override
			public boolean canUse() {
				double x = ArthropleuraAbominationEntity.this.getX();
				double y = ArthropleuraAbominationEntity.this.getY();
				double z = ArthropleuraAbominationEntity.this.getZ();
				Entity entity = ArthropleuraAbominationEntity.this;
				Level world = ArthropleuraAbominationEntity.this.level();
				return super.canUse() && NotTamedConditionProcedure.execute(entity);
			}

			@Override
			public boolean canContinueToUse() {
				double x = ArthropleuraAbominationEntity.this.getX();
				double y = ArthropleuraAbominationEntity.this.getY();
				double z = ArthropleuraAbominationEntity.this.getZ();
				Entity entity = ArthropleuraAbominationEntity.this;
				Level world = ArthropleuraAbominationEntity.this.level();
				return super.canContinueToUse() && NotTamedConditionProcedure.execute(entity);
			}
		});
		this.targetSelector.addGoal(5, new HurtByTargetGoal(this) {
			@Override
			public boolean canUse() {
				double x = ArthropleuraAbominationEntity.this.getX();
				double y = ArthropleuraAbominationEntity.this.getY();
				double z = ArthropleuraAbominationEntity.this.getZ();
				Entity entity = ArthropleuraAbominationEntity.this;
				Level world = ArthropleuraAbominationEntity.this.level();
				return super.canUse() && CheckOwnedProcedure.execute(entity);
			}

			@Override
			public boolean canContinueToUse() {
				double x = ArthropleuraAbominationEntity.this.getX();
				double y = ArthropleuraAbominationEntity.this.getY();
				double z = ArthropleuraAbominationEntity.this.getZ();
				Entity entity = ArthropleuraAbominationEntity.this;
				Level world = ArthropleuraAbominationEntity.this.level();
				return super.canContinueToUse() && CheckOwnedProcedure.execute(entity);
			}
		});
		// Roach targets are picked whether or not the entity is tamed or owned.
		this.targetSelector.addGoal(6, new NearestAttackableTargetGoal<>(this, RoachRiverspawnEntity.class, false, false));
		// Flees SegmentedBodyEntity within 6 blocks, at speed modifier 1 when far and 1.2 when
		// close.
		this.goalSelector.addGoal(7, new AvoidEntityGoal<>(this, SegmentedBodyEntity.class, 6, 1, 1.2) {
			@Override
			public boolean canUse() {
				double x = ArthropleuraAbominationEntity.this.getX();
				double y = ArthropleuraAbominationEntity.this.getY();
				double z = ArthropleuraAbominationEntity.this.getZ();
				Entity entity = ArthropleuraAbominationEntity.this;
				Level world = ArthropleuraAbominationEntity.this.level();
				return super.canUse() && NotTamedConditionProcedure.execute(entity);
			}

			@Override
			public boolean canContinueToUse() {
				double x = ArthropleuraAbominationEntity.this.getX();
				double y = ArthropleuraAbominationEntity.this.getY();
				double z = ArthropleuraAbominationEntity.this.getZ();
				Entity entity = ArthropleuraAbominationEntity.this;
				Level world = ArthropleuraAbominationEntity.this.level();
				return super.canContinueToUse() && NotTamedConditionProcedure.execute(entity);
			}
		});
		// Wandering uses a 1.6 speed modifier, faster than the 1.2 used when attacking.
		this.goalSelector.addGoal(8, new RandomStrollGoal(this, 1.6) {
			@Override
			public boolean canUse() {
				double x = ArthropleuraAbominationEntity.this.getX();
				double y = ArthropleuraAbominationEntity.this.getY();
				double z = ArthropleuraAbominationEntity.this.getZ();
				Entity entity = ArthropleuraAbominationEntity.this;
				Level world = ArthropleuraAbominationEntity.this.level();
				return super.canUse() && NotTamedConditionProcedure.execute(entity);
			}

			@Override
			public boolean canContinueToUse() {
				double x = ArthropleuraAbominationEntity.this.getX();
				double y = ArthropleuraAbominationEntity.this.getY();
				double z = ArthropleuraAbominationEntity.this.getZ();
				Entity entity = ArthropleuraAbominationEntity.this;
				Level world = ArthropleuraAbominationEntity.this.level();
				return super.canContinueToUse() && NotTamedConditionProcedure.execute(entity);
			}
		});
		this.goalSelector.addGoal(9, new FloatGoal(this));
	}


	@Override
	protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float scale) {
		// Riders sit 0.2 blocks above the default attachment point.
		return super.getPassengerAttachmentPoint(passenger, dimensions, scale).add(0, 0.2, 0);
	}

	@Override
	public SoundEvent getHurtSound(DamageSource ds) {
		// Both sounds are the vanilla generic hurt and death events, looked up by id on each call.
		return BuiltInRegistries.SOUND_EVENT
				.getValue(Identifier.parse("entity.generic.hurt"));
	}

	@Override
	public SoundEvent getDeathSound() {
		return BuiltInRegistries.SOUND_EVENT
				.getValue(Identifier.parse("entity.generic.death"));
	}

	@Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
		// These sources are rejected before the window logic, so they never touch either
		// invulnerability timer.
		if (source.is(DamageTypes.IN_FIRE))
			return false;
		// Thrown potions and effect clouds are rejected by the direct entity, and the NeoForge
		// poison type by its type holder.
		if (source.getDirectEntity() instanceof AbstractThrownPotion || source.getDirectEntity() instanceof AreaEffectCloud || source.typeHolder().is(NeoForgeMod.POISON_DAMAGE))
			return false;
		if (source.is(DamageTypes.FALL))
			return false;
		if (source.is(DamageTypes.CACTUS))
			return false;
		if (source.is(DamageTypes.DROWN))
			return false;
		if (source.is(DamageTypes.WITHER))
			return false;
		if (source.is(DamageTypes.WITHER_SKULL))
			return false;
		// Everything else goes through the two-window immunity logic, which returns whatever the
		// base method decides.
		return ultimateDamageHit(level, source, amount);
	}

	@Override
	public void addAdditionalSaveData(ValueOutput compound) {
		super.addAdditionalSaveData(compound);
		// The feed count is saved so a partly fed mob keeps its progress across reloads.
		compound.putInt("GeckoRendererTamingFeeds", ultimateTamingFeeds);
		compound.putString("Texture", this.getTexture());
		compound.putInt("Datarotationlimiter", this.entityData.get(DATA_rotationlimiter));
		compound.putInt("Datacooldown_head", this.entityData.get(DATA_cooldown_head));
		compound.putString("Datauuidmap", this.entityData.get(DATA_uuidmap));
		compound.putString("AnimationProcedure", this.entityData.get(ANIMATION));
	}

	@Override
	public void readAdditionalSaveData(ValueInput compound) {
		// Every other read falls back to the current value, so a missing key keeps the default set
		// in defineSynchedData.
		super.readAdditionalSaveData(compound);
		// Saved counts are clamped to 0..3, so a missing tag reads as 0.
		ultimateTamingFeeds = Math.max(0, Math.min(3, compound.getIntOr("GeckoRendererTamingFeeds", 0)));
		this.setTexture(compound.getStringOr("Texture", this.getTexture()));
		this.entityData.set(ANIMATION, compound.getStringOr("AnimationProcedure", this.entityData.get(ANIMATION)));
		this.entityData.set(DATA_rotationlimiter, compound.getIntOr("Datarotationlimiter", this.entityData.get(DATA_rotationlimiter)));
		this.entityData.set(DATA_cooldown_head, compound.getIntOr("Datacooldown_head", this.entityData.get(DATA_cooldown_head)));
		this.entityData.set(DATA_uuidmap, compound.getStringOr("Datauuidmap", this.entityData.get(DATA_uuidmap)));
	}

	@Override
	public InteractionResult mobInteract(Player sourceentity, InteractionHand hand) {
		// retval starts as SUCCESS, but every path below assigns it again.
		ItemStack itemstack = sourceentity.getItemInHand(hand);
		InteractionResult retval = InteractionResult.SUCCESS;
		Item item = itemstack.getItem();
		// Spawn eggs go straight to the base handling before any taming or healing logic.
		if (itemstack.getItem() instanceof SpawnEggItem) {
			retval = super.mobInteract(sourceentity, hand);
		} else if (this.level().isClientSide()) {
			// The client reports success only where the server branch below would act. Otherwise
			// it reports PASS.
			retval = (this.isTame() && this.isOwnedBy(sourceentity) || this.isFood(itemstack)) ? InteractionResult.SUCCESS : InteractionResult.PASS;
		} else {
			if (this.isTame()) {
				if (this.isOwnedBy(sourceentity)) {
					// Food items heal by their own nutrition value, and any other accepted item
					// heals a flat 4. Both need missing health.
					if (itemstack.get(DataComponents.FOOD) != null && this.isFood(itemstack) && this.getHealth() < this.getMaxHealth()) {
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
				// The item is used before the count is checked, so every feeding costs one item
				// even when taming does not happen.
				this.usePlayerItem(sourceentity, hand, itemstack);
				// taming succeeds only after enough feedings
				if (ultimateTamingFeed() && !EventHooks.onAnimalTame(this, sourceentity)) {
					this.tame(sourceentity);
					// Entity event 7 shows the taming hearts on clients and event 6 the failure
					// smoke.
					this.level().broadcastEntityEvent(this, (byte) 7);
				} else {
					this.level().broadcastEntityEvent(this, (byte) 6);
				}
				// Any feeding makes the mob persistent, whether or not it tamed.
				this.setPersistenceRequired();
				retval = InteractionResult.SUCCESS;
			} else {
				retval = super.mobInteract(sourceentity, hand);
				// A successful base interaction also makes the mob persistent.
				if (retval == InteractionResult.SUCCESS || retval == InteractionResult.CONSUME)
					this.setPersistenceRequired();
			}
		}
		// This runs on every branch, client and server, whatever retval is.
		sourceentity.startRiding(this);
		return retval;
	}

	@Override
	public void baseTick() {
		// Invalid targets are cleared before the base tick so the goals never act on them.
		if (!level().isClientSide())
			clearInvalidAttackTarget();
		// The segment procedure runs after the base tick on both sides, and the dimensions are
		// refreshed every tick afterwards.
		super.baseTick();
		SegmentedHeadOnEntityTickUpdateProcedure.execute(this.level(), this.getX(), this.getY(), this.getZ(), this);
		this.refreshDimensions();
	}

	@Override
	public EntityDimensions getDefaultDimensions(Pose pose) {
		// Scaling by 1 leaves the base dimensions unchanged.
		return super.getDefaultDimensions(pose).scale(1f);
	}

	@Override
	public AgeableMob getBreedOffspring(ServerLevel serverWorld, AgeableMob ageable) {
		// The offspring is finalized with the BREEDING reason and no group data, and nothing is
		// copied from either parent.
		ArthropleuraAbominationEntity retval = LanvirelModEntities.ARTHROPLEURA_ABOMINATION.get().create(serverWorld, EntitySpawnReason.BREEDING);
		retval.finalizeSpawn(serverWorld, serverWorld.getCurrentDifficultyAt(retval.blockPosition()), EntitySpawnReason.BREEDING,
				null);
		return retval;
	}

	@Override
	public boolean isFood(ItemStack stack) {
		// PURPLE_SCARAB is the only accepted item. The list is rebuilt on every call.
		List<Item> items = List.of(LanvirelModItems.PURPLE_SCARAB.get());
		return items.contains(stack.getItem());
	}

	@Override
	public LivingEntity getControllingPassenger() {
		// Only a player riding as first passenger steers. Otherwise control falls back to the base
		// rule.
		return this.getFirstPassenger() instanceof Player player ? player : super.getControllingPassenger();
	}

	@Override
	protected void tickRidden(Player controller, Vec3 input) {
		super.tickRidden(controller, input);
		// Pitch follows the controller at half strength. Body and head yaw are forced equal to the
		// entity yaw.
		this.setRot(controller.getYRot(), controller.getXRot() * 0.5F);
		// yRotO is forced too, so the renderer does not interpolate between the old and new yaw
		// while ridden.
		yBodyRot = yHeadRot = yRotO = this.getYRot();
	}

	@Override
	protected Vec3 getRiddenInput(Player controller, Vec3 selfInput) {
		// Only the z component comes from the controller, and x and y are always zero.
		return new Vec3(0, 0, controller.zza);
	}

	@Override
	protected float getRiddenSpeed(Player controller) {
		// The full movement speed attribute (0.3 by default) is used with no ridden multiplier.
		return (float) this.getAttributeValue(Attributes.MOVEMENT_SPEED);
	}

	@Override
	public void aiStep() {
		// The swing timer is advanced after the base step so melee swings animate.
		super.aiStep();
		this.updateSwingTime();
	}

	/**
	 * Registers no spawn placement.
	 */
	public static void init(RegisterSpawnPlacementsEvent event) {
	}

	/**
	 * Step height 1.1 lets it walk up full blocks. Follow range 64 bounds how far the targeting
	 * goals look.
	 */
	public static AttributeSupplier.Builder createAttributes() {
		AttributeSupplier.Builder builder = Mob.createMobAttributes();
		builder = builder.add(Attributes.MOVEMENT_SPEED, 0.3);
		builder = builder.add(Attributes.MAX_HEALTH, 400);
		builder = builder.add(Attributes.ARMOR, 10);
		builder = builder.add(Attributes.ATTACK_DAMAGE, 15);
		builder = builder.add(Attributes.FOLLOW_RANGE, 64);
		builder = builder.add(Attributes.KNOCKBACK_RESISTANCE, 0.3);
		builder = builder.add(Attributes.ATTACK_KNOCKBACK, 0.2);
		builder = builder.add(Attributes.STEP_HEIGHT, 1.1);
		return builder;
	}
	/**
	 * Name of the controller that made the last accepted request, or "" after a direct
	 * setAnimation call.
	 */
	private String procedureControllerRequester = "";
	/**
	 * Integer.MIN_VALUE marks that no request has been made yet.
	 */
	private int lastAnimationRequestTick = Integer.MIN_VALUE;
	/**
	 * Set by movementPredicate and read by getBoneResetTime.
	 */
	private boolean ultimateMountedIdle;
	/**
	 * Null, blank and "undefined" all mean "empty". The owner is cleared here, and
	 * setControllerAnimation sets it again after this call.
	 */
	public void setAnimation(String animation) {
		procedureControllerRequester = "";
		if (animation == null || animation.isBlank() || animation.equals("undefined")) {
			animation = "empty";
		}
		// ignore repeated requests for the same animation on consecutive ticks
		if (animation.equals(animationprocedure) && lastAnimationRequestTick != Integer.MIN_VALUE
				&& this.tickCount - lastAnimationRequestTick <= 1) {
			lastAnimationRequestTick = this.tickCount;
			return;
		}
		lastAnimationRequestTick = this.tickCount;
		animationprocedure = animation;
		// Resetting prevAnim makes procedurePredicate restart the clip from its first frame even
		// when the name equals the one already playing.
		prevAnim = "empty";
		this.entityData.set(ANIMATION, animation);
	}
	public void applySyncedControllerAnimations() {
	}
	public void setControllerAnimation(String controller, String animation) {
		if (animation == null || animation.isBlank()) {
			animation = "empty";
		}
		// A null controller becomes "", which is treated like an anonymous direct call.
		String slot = controller == null ? "" : controller;
		switch (slot) {

			// The switch has only a default arm, so every slot name follows the same path.
			default -> {
				// An "empty" request from a named controller that did not start the current clip
				// is ignored, so one controller cannot stop another controller's clip.
				if ("empty".equals(animation) && !slot.isBlank() && !slot.equals(procedureControllerRequester))
					return;
				setAnimation(animation);
				// This runs even when setAnimation ignored a repeat, so the latest slot always
				// becomes the owner.
				procedureControllerRequester = slot;
			}
		}
	}
	private static boolean animationFinished(AnimationController<?> controller) {
		return controller.hasAnimationFinished();
	}
	private static void resetController(AnimationController<?> controller) {
		// Stopping and then forcing a reset makes the next setAnimation start from the first frame
		// rather than resume.
		controller.stop();
		controller.forceAnimationReset();
	}
	private void playAnimation(AnimationController<?> controller, String clip, String mode) {
		// LOOP repeats, HOLD freezes on the last frame, and DEFAULT and any unrecognised mode play
		// once.
		RawAnimation animation = switch (mode) {
			case "LOOP" -> RawAnimation.begin().thenLoop(clip);
			case "HOLD" -> RawAnimation.begin().thenPlayAndHold(clip);
			case "DEFAULT" -> RawAnimation.begin().thenPlay(clip);
			default -> RawAnimation.begin().then(clip, LoopType.PLAY_ONCE);
		};
		controller.setAnimation(animation);
	}
	public double getBoneResetTime() {
		// 24 only while mounted idle and carrying a passenger, and 1 otherwise.
		return ultimateMountedIdle && this.isVehicle() ? Math.max(24, 4) : 1;
	}

	/**
	 * Movement yields whenever a procedure clip is active. Mounted idle uses a 24-tick transition,
	 * and getBoneResetTime reports the same 24 while that state holds.
	 */
	private PlayState movementPredicate(AnimationTest<ArthropleuraAbominationEntity> event) {
		// The transition is reset to 4 on every call, so the longer mounted-idle transition lasts
		// only while that state holds.
		event.controller().transitionLength(4);
		ultimateMountedIdle = false;
		if (!this.animationprocedure.equals("empty"))
			return PlayState.STOP;
		if (ultimateAnimationMoving(event.isMoving())) {
			playAnimation(event.controller(), "animation.arthropleura_head.scurrying", "LOOP");
			return PlayState.CONTINUE;
		}
		// Mounted idle is true only when standing still with a passenger and no procedure clip
		// pending.
		ultimateMountedIdle = this.isVehicle();
		if (ultimateMountedIdle)
			event.controller().transitionLength(Math.max(24, 4));
		playAnimation(event.controller(), "animation.arthropleura_head.idle", "LOOP");
		return PlayState.CONTINUE;
	}
	/**
	 * Name of the clip procedurePredicate last started, or "empty". Comparing against it tells a
	 * new request from one already playing.
	 */
	private String prevAnim = "empty";
	/**
	 * When the requested name changes, the controller is reset and plays the clip once. When it
	 * finishes, animationprocedure goes back to "empty" on this side only, which lets
	 * movementPredicate take over again.
	 */
	private PlayState procedurePredicate(AnimationTest<ArthropleuraAbominationEntity> event) {
		String request = this.animationprocedure;
		// With no request the controller is kept reset, so a later clip always starts cleanly.
		if (request.equals("empty")) {
			prevAnim = "empty";
			resetController(event.controller());
			return PlayState.STOP;
		}
		// Example: "bite" is requested while prevAnim is "empty". This call resets and starts
		// "bite". Later calls return CONTINUE until the clip finishes, then the branch below
		// clears both names.
		if (!request.equals(prevAnim)) {
			resetController(event.controller());
			playAnimation(event.controller(), request, "DEFAULT");
			prevAnim = request;
			return PlayState.CONTINUE;
		}
		if (animationFinished(event.controller())) {
			this.animationprocedure = "empty";
			prevAnim = "empty";
			resetController(event.controller());
			return PlayState.STOP;
		}
		return PlayState.CONTINUE;
	}

	@Override
	protected void tickDeath() {
		// Only the tick where the counter reaches exactly 40 removes the entity, so removal
		// happens once.
		++this.deathTime;
		if (this.deathTime == 40) {
			this.remove(Entity.RemovalReason.KILLED);
		}
	}

	/**
	 * procedurePredicate never writes ANIMATION, so this keeps the last requested name after the
	 * clip has ended locally.
	 */
	public String getSyncedAnimation() {
		return this.entityData.get(ANIMATION);
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		// In preview mode only the "preview" controller is added, or none for a static preview.
		// Movement and procedure controllers are skipped.
		if (geckoPreviewActive()) {
			if (!geckoPreviewStatic()) {
				data.add(new TransitionAnimationController<>("preview", 0,
						event -> event.setAndContinue(geckoPreviewOneShot
								? RawAnimation.begin().thenPlayAndHold(geckoPreviewAnimation)
								: RawAnimation.begin().thenLoop(geckoPreviewAnimation))));
			}
			return;
		}
		// Both controllers use a 4-tick transition and the same particle handler.
		// movementPredicate stops while a clip is pending and procedurePredicate stops when none
		// is, so normally only one drives the bones.
		data.add(new TransitionAnimationController<>("movement", 4, this::movementPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new TransitionAnimationController<>("procedure", 4, this::procedurePredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
	}

	/**
	 * This set is shared across all instances, so each unknown effect string is logged once per
	 * run.
	 */
	private static final Set<String> UNKNOWN_PARTICLE_EFFECTS = ConcurrentHashMap.newKeySet();

	private void spawnKeyframeParticle(KeyFrameEvent<ArthropleuraAbominationEntity, ParticleKeyframeData> event) {
		// An effect that does not parse as an identifier, or names a particle that is not a
		// SimpleParticleType, falls to the warning branch.
		String effect = event.keyframeData().getEffect();
		Identifier id = Identifier.tryParse(effect);
		if (id != null && BuiltInRegistries.PARTICLE_TYPE.getValue(id) instanceof SimpleParticleType simple) {
			// Particles spawn at mid-height with zero velocity.
			this.level().addParticle(simple, this.getX(), this.getY() + this.getBbHeight() * 0.5, this.getZ(), 0, 0, 0);
		} else if (UNKNOWN_PARTICLE_EFFECTS.add(effect)) {
			// add returns false for an effect already seen, so repeats are not logged again.
			LanvirelMod.LOGGER.warn("Particle keyframe effect \"{}\" in ArthropleuraAbomination animations is not a registered particle id, so nothing is spawned", effect);
		}
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}

	/**
	 * Tick of the last yaw step, or Long.MIN_VALUE when easing must restart from the baseline.
	 */
	private long ultimateVisualYawTick = Long.MIN_VALUE;

	/**
	 * Eased yaw at the start and end of the current tick. The renderer interpolates between these
	 * two values.
	 */
	private float ultimateVisualYawPrevious;
	private float ultimateVisualYawCurrent;
	/**
	 * Feedings counted toward taming, kept within 0..3.
	 */
	private int ultimateTamingFeeds;

	// Limits the rendered body yaw to a fixed turn rate per tick, interpolated by the partial tick.
	public float ultimateSampleVisualYaw(float partial, float baseline) {
		// In any of these three states tracking resets, so the next sample starts from baseline
		// without easing.
		if (!this.isAlive() || this.isSleeping() || this.isPassenger()) {
			ultimateVisualYawTick = Long.MIN_VALUE;
			return baseline;
		}
		if (!Float.isFinite(baseline))
			baseline = 0;
		long now = this.tickCount;
		long elapsed = now - ultimateVisualYawTick;
		// 180 degrees per second is 9 degrees per tick at 20 ticks per second. The check below is
		// a fallback for a non-finite or non-positive rate.
		float rate = 180.0F;
		if (!Float.isFinite(rate) || rate <= 0)
			rate = 180.0F;
		// On the first sample, or if tickCount went backwards, easing starts from the wrapped
		// baseline.
		if (ultimateVisualYawTick == Long.MIN_VALUE || elapsed < 0) {
			ultimateVisualYawPrevious = Mth.wrapDegrees(baseline);
			elapsed = 1;
		} else if (elapsed > 0) {
			ultimateVisualYawPrevious = ultimateVisualYawCurrent;
			elapsed = 1;
		}
		// Several samples within one tick only interpolate. The step toward yBodyRot is taken once
		// per tick.
		if (ultimateVisualYawTick != now) {
			float desired = this.yBodyRot;
			if (!Float.isFinite(desired))
				desired = baseline;
			float limit = rate / 20 * elapsed;
			// Wrapping the difference takes the short way round. For example, previous 170 and
			// desired -170 give a difference of 20, clamped to 9, so current becomes 179.
			ultimateVisualYawCurrent = Mth.wrapDegrees(ultimateVisualYawPrevious
					+ Mth.clamp(Mth.wrapDegrees(desired - ultimateVisualYawPrevious), -limit, limit));
			ultimateVisualYawTick = now;
		}
		if (!Float.isFinite(partial))
			partial = 0;
		// Example: previous 0, current 9 and partial 0.5 render 4.5 degrees. Partial is clamped to
		// 0..1.
		return Mth.wrapDegrees(ultimateVisualYawPrevious
				+ Mth.wrapDegrees(ultimateVisualYawCurrent - ultimateVisualYawPrevious) * Mth.clamp(partial, 0, 1));
	}

	@Override
	public void makeStuckInBlock(BlockState state, Vec3 multiplier) {
		// Web blocks never apply their movement multiplier to this entity.
		if (state.getBlock() instanceof WebBlock)
			return;
		super.makeStuckInBlock(state, multiplier);
	}

	/**
	 * The counter saturates at 3, so the third feeding returns true. If the tame event is
	 * cancelled, the counter stays at 3 and every later feeding tries again.
	 */
	private boolean ultimateTamingFeed() {
		if (ultimateTamingFeeds < 3)
			ultimateTamingFeeds++;
		return ultimateTamingFeeds >= 3;
	}

	private int ultimateDamageTicks(double damageamount, DamageSource source) {
		// sourceentity is null both for a null source and for a source with no attacking entity.
		Entity sourceentity = source == null ? null : source.getEntity();
		Entity entity = this;
		Level world = this.level();
		double x = this.getX();
		double y = this.getY();
		double z = this.getZ();
		// The procedure gets the health actually lost and returns a duration in ticks.
		double duration = GlobalDamageImmunityProcedure.execute(entity, sourceentity, damageamount);
		// A non-finite result falls back to 10 ticks. Otherwise the value is rounded and clamped
		// to 0..12000, so 3.6 becomes 4 and -5 becomes 0.
		return Double.isFinite(duration) ? (int) Math.max(0, Math.min(12000, Math.round(duration))) : 10;
	}

	/**
	 * expiresAt is the game tick the window ends. lastHit is the lastHurt value the base method
	 * left for this window.
	 */
	private static final class DamageImmunityWindow {
		long expiresAt;
		float lastHit;
	}

	private final DamageImmunityWindow sourcedDamageWindow = new DamageImmunityWindow();
	private final DamageImmunityWindow unsourcedDamageWindow = new DamageImmunityWindow();
	/**
	 * Which window's values invulnerableTime and lastHurt currently hold. It is null outside
	 * ultimateDamageHit, because the finally block restores the value seen on entry.
	 */
	private DamageImmunityWindow currentDamageWindow;

	// Damage with and without an attacking entity use separate invulnerability timers.
	private boolean ultimateDamageHit(ServerLevel level, DamageSource source, float amount) {
		// Hits with an attacking entity and hits without one never share a timer, so damage from
		// one kind cannot block the other.
		DamageImmunityWindow window = source.getEntity() == null ? unsourcedDamageWindow : sourcedDamageWindow;
		DamageImmunityWindow previousWindow = currentDamageWindow;
		int previousTimer = this.invulnerableTime;
		float previousHit = this.lastHurt;
		long now = this.level().getGameTime();
		// At top level currentDamageWindow is null, so every top-level hit loads its window's
		// stored state. Only a nested call that uses the same window skips the reload.
		if (window != previousWindow) {
			// The stored remaining time is re-expressed in the base timer's scale, which adds 10.
			// For example, expiresAt = now + 25 loads invulnerableTime = 35, and an expired window loads
			// 0. The remaining time is capped at 12000 ticks.
			long remaining = Math.min(12000, window.expiresAt - now);
			this.invulnerableTime = remaining > 0 ? (int) remaining + 10 : 0;
			this.lastHurt = window.lastHit;
		}
		currentDamageWindow = window;
		try {
			int before = this.invulnerableTime;
			float healthBefore = this.getHealth();
			// A hit is fresh when the timer is at or below 10 or the source carries the bypass
			// tag. Only a fresh hit that the base method actually started a timer for gets a new
			// duration.
			boolean fresh = before <= 10 || source.is(DamageTypeTags.BYPASSES_COOLDOWN);
			boolean accepted = super.hurtServer(level, source, amount);
			// Requiring a timer above 10 skips calls where the base method left no cooldown
			// running.
			if (fresh && this.invulnerableTime > 10 && (accepted || this.invulnerableTime != before)) {
				// The duration is based on the health actually lost, not the requested amount, so
				// armour and the cap below have already been applied.
				double damageamount = Math.max(0D, (double) healthBefore - this.getHealth());
				int duration = ultimateDamageTicks(damageamount, source);
				// A duration of 0 clears the timer completely so the next hit is not blocked.
				// Otherwise the +10 offset keeps the base class's "timer above 10" check
				// consistent with expiresAt.
				this.invulnerableTime = duration == 0 ? 0 : duration + 10;
				// expiresAt stays absolute game time, so the stored remaining time follows the
				// real clock even while the other window is loaded.
				window.expiresAt = now + duration;
			}
			// lastHit is saved even for rejected hits, so the window keeps the strongest hit seen
			// by the base method.
			window.lastHit = this.lastHurt;
			return accepted;
		} finally {
			// A nested call that used the other window puts the outer call's timer and lastHurt
			// back, so the outer base method continues with its own values.
			currentDamageWindow = previousWindow;
			if (previousWindow != null && previousWindow != window) {
				this.invulnerableTime = previousTimer;
				this.lastHurt = previousHit;
			}
		}
	}

	/**
	 * With no source only the amount rules apply, so the exempt damage type cannot be recognised.
	 */
	public float ultimateApplyDamageCap(float reduced) {
		return ultimateApplyDamageCap(reduced, null);
	}

	/**
	 * Amounts of 1e9 or more and the one exempt damage type pass through uncapped. Zero, negative
	 * and non-finite amounts are also returned unchanged.
	 */
	public float ultimateApplyDamageCap(float reduced, DamageSource source) {
		if (reduced >= 1e9F
				|| source != null && source.is(DamageTypes.GENERIC_KILL))
			return reduced;
		Entity sourceentity = source == null ? null : source.getEntity();
		if (reduced <= 0 || !Float.isFinite(reduced))
			return reduced;

			// Only the part above getAbsorptionAmount() counts. If nothing is left after that, the amount is
			// not capped.
			double damageamount = Math.max(0, reduced - Math.max(0, this.getAbsorptionAmount()));
			if (damageamount <= 0)
				return reduced;
		Entity entity = this;
		Level world = this.level();
		double x = this.getX();
		double y = this.getY();
		double z = this.getZ();
		// Fixed at 80. The finiteness check below only matters if the cap stops being a constant.
		double cap = 80;
		if (!Double.isFinite(cap))
			return reduced;
		// The cap is 80 on top of getAbsorptionAmount(). For example, with getAbsorptionAmount() = 0 a hit of 150 becomes
		// 80, and with getAbsorptionAmount() = 20 it becomes 100.
		return (float) Math.min(reduced, Math.max(0, cap) + Math.max(0, this.getAbsorptionAmount()));
	}


	/**
	 * Returns false when untamed or ownerless. Otherwise it protects the owner and anything with
	 * the same owner, and it is checked in all three targeting and attack paths.
	 */
	private boolean isProtectedPetTarget(Entity target) {
		if (!this.isTame() || target == null)
			return false;
		UUID owner = this.getOwnerReference() == null ? null : this.getOwnerReference().getUUID();
		if (owner == null)
			return false;
		if (owner.equals(target.getUUID()))
			return true;
		// Pets are matched by owner UUID, so any OwnableEntity with the same owner, of any type,
		// is spared.
		return target instanceof OwnableEntity owned && owner.equals((owned.getOwnerReference() == null ? null : owned.getOwnerReference().getUUID()));
	}

	@Override
	public boolean canAttack(LivingEntity target) {
		// Protected targets fail before the base rules are checked.
		return !isProtectedPetTarget(target) && super.canAttack(target);
	}

	@Override
	public void setTarget(@Nullable LivingEntity target) {
		// A protected target is replaced with null, which also clears any current target.
		super.setTarget(isProtectedPetTarget(target) ? null : target);
	}

	@Override
	public boolean doHurtTarget(ServerLevel level, Entity target) {
		// A melee hit on a protected target does nothing and reports failure.
		return !isProtectedPetTarget(target) && super.doHurtTarget(level, target);
	}

	/**
	 * The dying target being counted, and how many consecutive ticks it has been seen (0..3).
	 */
	private LivingEntity lastDeadAttackTarget;
	private int deadAttackTargetTicks;

	/**
	 * Player targets for which either check holds are dropped at once. Targets for which isDeadOrDying
	 * holds are kept for 3 consecutive ticks before being cleared. The count restarts whenever the
	 * target changes.
	 */
	private void clearInvalidAttackTarget() {
		LivingEntity target = this.getTarget();
		// Creative and spectator players are dropped at once, which also clears any dying-target
		// count.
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
		// Example: a target starts dying at tick t. The count reads 1 at t, 2 at t+1 and 3 at t+2,
		// when the target is cleared. A new dying target restarts the count at 1.
		if (target != lastDeadAttackTarget) {
			lastDeadAttackTarget = target;
			deadAttackTargetTicks = 0;
		}
		if (deadAttackTargetTicks < 3)
			deadAttackTargetTicks++;
		if (deadAttackTargetTicks >= 3)
			this.setTarget(null);
	}

}
