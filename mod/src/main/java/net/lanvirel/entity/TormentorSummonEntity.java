/*
 * Defines a tamable flying mount that a player boards by interacting with it, with GeckoLib
 * animation, one attached part hitbox, filtered damage and model names chosen per profile. On the
 * server, baseTick clears stale targets and runs the tick procedure, and aiStep syncs the current
 * target id. Damage passes the type filters in hurtServer, then the two immunity windows in
 * ultimateDamageHit, then the superclass; hits on the part re-enter that path through
 * ultimateHurtBonus. setAnimation stores a clip name locally and in the synced ANIMATION value,
 * the procedure controller plays it once and returns it to empty, and the movement and attacking
 * controllers supply the idle, death and swing clips. The profile in MODEL_PROFILE selects
 * texture, glow and death clip names, and profileGuard clears controller state when a controller
 * sees it change.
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

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import javax.annotation.Nullable;

import net.lanvirel.LanvirelMod;
import net.lanvirel.client.animation.TotalAnimationController;
import net.lanvirel.client.animation.TransitionAnimationController;
import net.lanvirel.client.renderer.EntityTint;
import net.lanvirel.entity.ai.SpacedFollowOwnerGoal;
import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.procedures.CheckOwnedProcedure;
import net.lanvirel.procedures.GlobalDamageImmunityProcedure;
import net.lanvirel.procedures.OwnerProcedure;
import net.lanvirel.procedures.RideOffsetTsummonProcedure;
import net.lanvirel.procedures.SpiderMothSummonOnInitialEntitySpawnProcedure;
import net.lanvirel.procedures.TormentorSummonHitboxProcedure;
import net.lanvirel.procedures.TormentorSummonTickProcedure;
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
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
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
import net.minecraft.world.entity.ai.goal.BreathAirGoal;
import net.minecraft.world.entity.ai.goal.FollowOwnerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.OwnerHurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.OwnerHurtTargetGoal;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.throwableitemprojectile.AbstractThrownPotion;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.WebBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.entity.PartEntity;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

/**
 * The constructor depends on bonusAttackHitboxes already being initialised, so the id reservation
 * and the part positioning run after the field initialisers. The setId and setPos overrides must
 * tolerate a null array, because the superclass constructor can call them before then.
 */
public class TormentorSummonEntity extends TamableAnimal
		implements DamageCapAccess, GeckoPreviewEntity, GeoEntity, DynamicGlowAccess, ModelProfileAccess, RiderProjectileShield, AttackboxDimensions, IdleAnimationAccess {
	/**
	 * Chooses how the preview controller plays its clip: true plays it once and holds the last
	 * frame, false loops it.
	 */
	private boolean geckoPreviewOneShot;

	@Override
	public String geckoIdleAnimationName() {
		return profileAnimation("animation.tormentor.idleride");
	}

	@Override
	public void geckoSetPreviewOneShot(boolean oneShot) {
		this.geckoPreviewOneShot = oneShot;
	}

	/**
	 * null means no preview and the normal controllers are used. "" means a static preview with no
	 * controller. Any other value is the clip name, which the preview lambda reads again each time
	 * it is evaluated.
	 */
	private String geckoPreviewAnimation = null;
	/**
	 * Stored and returned by geckoPreviewScale, and not applied to the entity's own dimensions.
	 */
	private float geckoPreviewScale = 1.0f;

	@Override
	public void geckoSetPreviewScale(float scale) {
		this.geckoPreviewScale = scale;
	}

	public float geckoPreviewScale() {
		return geckoPreviewScale;
	}

	@Override
	public void geckoPreviewConfigure(String preview) {
		// null is mapped to "" here, so once this has been called geckoPreviewActive stays true.
		// Passing null gives a static preview rather than turning the preview off.
		this.geckoPreviewAnimation = preview == null ? "" : preview;
	}

	@Override
	public boolean geckoPreviewActive() {
		return this.geckoPreviewAnimation != null;
	}

	@Override
	public boolean geckoPreviewStatic() {
		return "".equals(this.geckoPreviewAnimation);
	}

	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.defineId(TormentorSummonEntity.class,
			EntityDataSerializers.BOOLEAN);
	/**
	 * Synced clip name written by setAnimation and saved as AnimationProcedure. The default
	 * "undefined" is one of the values setAnimation treats as no clip.
	 */
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData
			.defineId(TormentorSummonEntity.class, EntityDataSerializers.STRING);
	/**
	 * Base texture name. setModelProfile resets it to "tormentorsummon", and
	 * readAdditionalSaveData loads it after the profile for that reason.
	 */
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData
			.defineId(TormentorSummonEntity.class, EntityDataSerializers.STRING);
	/**
	 * The three DATA_ values are defined, saved and loaded in this class, and no other code here
	 * changes them.
	 */
	public static final EntityDataAccessor<Integer> DATA_ownerkills = SynchedEntityData
			.defineId(TormentorSummonEntity.class, EntityDataSerializers.INT);
	public static final EntityDataAccessor<Integer> DATA_patreon_reskin = SynchedEntityData
			.defineId(TormentorSummonEntity.class, EntityDataSerializers.INT);
	public static final EntityDataAccessor<String> DATA_reskin_model = SynchedEntityData
			.defineId(TormentorSummonEntity.class, EntityDataSerializers.STRING);
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	/**
	 * Latch for the attack clip. attackingPredicate sets it when getAttackAnim turns positive, and
	 * lastSwing keeps the game time of that moment for the 7-tick timeout.
	 */
	private boolean swinging;
	private long lastSwing;
	/**
	 * Local copy of the requested procedure clip, where "empty" means none. procedurePredicate
	 * resets it to "empty" when the clip finishes, and setAnimation is the normal way to change
	 * it.
	 */
	public String animationprocedure = "empty";
	/**
	 * Both values are tickCount stamps, and Long.MIN_VALUE means no movement has been recorded
	 * yet.
	 */
	private long ultimateLastMovementTick = Long.MIN_VALUE;
	private long ultimateLastFacingMovementTick = Long.MIN_VALUE;

	/**
	 * Decides whether the entity counts as moving, with a grace period after motion stops. The
	 * grace is 10 ticks if a facing target existed at the last movement and 3 ticks otherwise.
	 * Example: the entity last moved at tick 100 with a target; at tick 108 the stop length is 8,
	 * so it still counts as moving. Without a target, tick 104 gives 4 > 3 and returns false.
	 */
	private boolean ultimateAnimationMoving(boolean ignored) {
		long now = this.tickCount;
		double deltaX = this.getX() - this.xo;
		double deltaY = this.getY() - this.yo;
		double deltaZ = this.getZ() - this.zo;
		// The final false makes vertical motion count for nothing, so pure rising or sinking is
		// not treated as movement.
		if (ultimateActualMotion(ignored, deltaX, deltaY, deltaZ, false)) {
			this.ultimateLastMovementTick = now;
			if (this.ultimateFacingTarget() != null)
				this.ultimateLastFacingMovementTick = now;
			return true;
		}
		// A tick count lower than the stored stamp, as after tickCount restarts, is treated as not
		// moving rather than as a negative stop length.
		if (this.ultimateLastMovementTick == Long.MIN_VALUE || now < this.ultimateLastMovementTick)
			return false;
		long stopped = now - this.ultimateLastMovementTick;
		// While still inside the 10-tick grace with a target present, the facing stamp is carried
		// forward to the last movement tick. This keeps the longer grace in force for the rest of
		// the stop.
		if (stopped <= 10L && this.ultimateFacingTarget() != null)
			this.ultimateLastFacingMovementTick = this.ultimateLastMovementTick;
		return this.ultimateLastFacingMovementTick == this.ultimateLastMovementTick ? stopped <= 10L : stopped <= 3L;
	}

	/**
	 * Motion is real when the squared displacement exceeds 1e-6, which means more than 0.001
	 * blocks. Example: dx 0.0008 and dz 0 give 6.4e-7, which counts as no motion. Non-finite
	 * deltas also count as no motion.
	 */
	private static boolean ultimateActualMotion(boolean ignored, double deltaX, double deltaY, double deltaZ, boolean verticalWalkOnly) {
		if (!Double.isFinite(deltaX) || !Double.isFinite(deltaY) || !Double.isFinite(deltaZ))
			return false;
		double horizontalSquared = deltaX * deltaX + deltaZ * deltaZ;
		double vertical = verticalWalkOnly ? deltaY * deltaY : 0.0D;
		return horizontalSquared + vertical > 1.0E-6D;
	}

	public TormentorSummonEntity(EntityType<TormentorSummonEntity> type, Level world) {
		super(type, world);
		// Reserve consecutive ids for this entity and its hitbox parts
		this.setId(ENTITY_COUNTER.getAndAdd(this.bonusAttackHitboxes.length + 1) + 1);
		// The part is placed on the parent and its old position copied, so the first rendered
		// frame does not interpolate it from the world origin.
		this.updateBonusAttackHitboxPosition();
		for (BonusAttackHitbox part : this.bonusAttackHitboxes) {
			part.setOldPosAndRot();
		}
		// Long.MIN_VALUE marks the visual yaw as unseeded, so ultimateSampleVisualYaw seeds it
		// from the base yaw on its first call.
		this.ultimateVisualYawTick = Long.MIN_VALUE;
		// "default" equals what getModelProfile returns for a new entity. Because of that, the
		// first profileGuard call records the profile without releasing any latches.
		this.profileObserved = "default";
		this.profileControllers = new IdentityHashMap<>();
		this.sourcedDamageWindow = new DamageImmunityWindow();
		this.unsourcedDamageWindow = new DamageImmunityWindow();
		// Killing this entity yields no experience.
		this.xpReward = 0;
		this.setNoAi(false);
		// Together with removeWhenFarAway and shouldDespawnInPeaceful returning false, this keeps
		// the entity from being despawned.
		this.setPersistenceRequired();
		// The vanilla flying move control with a maximum turn of 10 degrees per tick and hovering
		// in place. The flying navigation from createNavigation drives it.
		this.moveControl = new FlyingMoveControl(this, 10, true);
	}

	/**
	 * Every accessor declared in this class, including the private ones further down, gets its
	 * default here. The synced data is built from these definitions when the entity is
	 * constructed.
	 */
	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(SHOOT, false);
		// "" means the default profile, "" for the glow lets the profile choose, and -1 means no
		// facing target.
		builder.define(MODEL_PROFILE, "");
		builder.define(DYNAMIC_GLOW, "");
		builder.define(ULTIMATE_FACING_TARGET, -1);
		builder.define(ANIMATION, "undefined");
		builder.define(TEXTURE, "tormentorsummon");
		builder.define(DATA_ownerkills, 0);
		builder.define(DATA_patreon_reskin, 0);
		builder.define(DATA_reskin_model, "tormentor");
	}

	public void setTexture(String texture) {
		// No normalisation is applied here; the renderer receives whatever name is stored.
		this.entityData.set(TEXTURE, texture);
	}

	public String getTexture() {
		return this.entityData.get(TEXTURE);
	}

	/**
	 * Paths are planned through the air, to match the FlyingMoveControl set in the constructor.
	 */
	protected PathNavigation createNavigation(Level world) {
		return new FlyingPathNavigation(this, world);
	}

	/**
	 * Lower numbers are higher priorities. Each retaliation target goal is also gated on a
	 * procedure result, so the vanilla condition and the procedure must both agree.
	 */
	@Override
	protected void registerGoals() {
		super.registerGoals();
		this.targetSelector.addGoal(1, new OwnerHurtByTargetGoal(this) {
			@Override
			public boolean canUse() {
				double x = TormentorSummonEntity.this.getX();
				double y = TormentorSummonEntity.this.getY();
				double z = TormentorSummonEntity.this.getZ();
				Entity entity = TormentorSummonEntity.this;
				Level world = TormentorSummonEntity.this.level();
				// When the procedure answers false, the goal neither starts nor continues, even
				// with a valid vanilla target.
				return super.canUse() && CheckOwnedProcedure.execute(entity);
			}

			@Override
			public boolean canContinueToUse() {
				double x = TormentorSummonEntity.this.getX();
				double y = TormentorSummonEntity.this.getY();
				double z = TormentorSummonEntity.this.getZ();
				Entity entity = TormentorSummonEntity.this;
				Level world = TormentorSummonEntity.this.level();
				return super.canContinueToUse() && CheckOwnedProcedure.execute(entity);
			}
		});
		this.targetSelector.addGoal(2, new OwnerHurtTargetGoal(this) {
			@Override
			public boolean canUse() {
				double x = TormentorSummonEntity.this.getX();
				double y = TormentorSummonEntity.this.getY();
				double z = TormentorSummonEntity.this.getZ();
				Entity entity = TormentorSummonEntity.this;
				Level world = TormentorSummonEntity.this.level();
				return super.canUse() && CheckOwnedProcedure.execute(entity);
			}

			@Override
			public boolean canContinueToUse() {
				double x = TormentorSummonEntity.this.getX();
				double y = TormentorSummonEntity.this.getY();
				double z = TormentorSummonEntity.this.getZ();
				Entity entity = TormentorSummonEntity.this;
				Level world = TormentorSummonEntity.this.level();
				return super.canContinueToUse() && CheckOwnedProcedure.execute(entity);
			}
		});
		// Priority 3 runs ahead of the spaced follow goal at 4 when both can start.
		this.goalSelector.addGoal(3, new FollowOwnerGoal(this, 1, (float) 50, (float) 100));
		this.goalSelector.addGoal(4, new SpacedFollowOwnerGoal(this, 1, 50, 100, true, 40, 20));
		// Chases at speed modifier 2 and keeps following a target it cannot see.
		this.goalSelector.addGoal(5, new MeleeAttackGoal(this, 2, true) {
			@Override
			protected boolean canPerformAttack(LivingEntity entity) {
				// The value is a squared distance, which gives a reach of 6 blocks.
				return this.isTimeToAttack() && this.mob.distanceToSqr(entity) < ((double) (6f * 6f)) && this.mob.getSensing().hasLineOfSight(entity);
			}
		});
		// An empty class array exempts no entity type from retaliation.
		this.targetSelector.addGoal(6, new HurtByTargetGoal(this, new Class[0]) {
			@Override
			public boolean canUse() {
				double x = TormentorSummonEntity.this.getX();
				double y = TormentorSummonEntity.this.getY();
				double z = TormentorSummonEntity.this.getZ();
				Entity entity = TormentorSummonEntity.this;
				Level world = TormentorSummonEntity.this.level();
				return super.canUse() && OwnerProcedure.execute(entity);
			}

			@Override
			public boolean canContinueToUse() {
				double x = TormentorSummonEntity.this.getX();
				double y = TormentorSummonEntity.this.getY();
				double z = TormentorSummonEntity.this.getZ();
				Entity entity = TormentorSummonEntity.this;
				Level world = TormentorSummonEntity.this.level();
				return super.canContinueToUse() && OwnerProcedure.execute(entity);
			}
		});
		// Keeps the entity surfacing for air while the goals above are idle.
		this.goalSelector.addGoal(7, new BreathAirGoal(this));
	}


	/**
	 * Never despawns because of distance to players.
	 */
	public boolean removeWhenFarAway(double distanceToClosestPlayer) {
		return false;
	}

	@Override
	protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float scale) {
		// The procedure's height is added on top of the vanilla attachment point, so a result of 0
		// leaves riders at the default seat.
		double result = RideOffsetTsummonProcedure.execute(this);
		// A NaN or infinite result from the procedure falls back to 1.7.
		if (!Double.isFinite(result))
			result = 1.7D;
		return super.getPassengerAttachmentPoint(passenger, dimensions, scale).add(0, result, 0);
	}

	public void playStepSound(BlockPos pos, BlockState blockIn) {
		// Stone break sound at volume 0.15 and pitch 1 for every step.
		this.playSound(BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("block.stone.break")), 0.15f, 1);
	}

	public SoundEvent getHurtSound(DamageSource ds) {
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("entity.generic.hurt"));
	}

	public SoundEvent getDeathSound() {
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("entity.wither.death"));
	}

	/**
	 * Falling never deals damage. checkFallDamage is also empty and hurtServer rejects FALL.
	 */
	public boolean causeFallDamage(double fallDistance, float multiplier, DamageSource source) {
		return false;
	}

	/**
	 * Each rejection returns false before ultimateDamageHit runs, so a filtered hit never loads or
	 * updates either immunity window.
	 */
	@Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
		// Damage whose getEntity entity satisfies hasIndirectPassenger is ignored, the same test used for rider
		// projectiles. Potions, clouds and the listed types are rejected before the window logic.
		if (source.getEntity() != null && this.hasIndirectPassenger(source.getEntity()))
			return false;
		if (source.is(DamageTypes.IN_FIRE))
			return false;
		// Thrown potions and area effect clouds are recognised by the direct entity, and NeoForge
		// poison by its damage type holder.
		if (source.getDirectEntity() instanceof AbstractThrownPotion || source.getDirectEntity() instanceof AreaEffectCloud || source.typeHolder().is(NeoForgeMod.POISON_DAMAGE))
			return false;
		if (source.is(DamageTypes.FALL))
			return false;
		if (source.is(DamageTypes.CACTUS))
			return false;
		if (source.is(DamageTypes.DROWN))
			return false;
		if (source.is(DamageTypes.LIGHTNING_BOLT))
			return false;
		if (source.is(DamageTypes.EXPLOSION) || source.is(DamageTypes.PLAYER_EXPLOSION))
			return false;
		if (source.is(DamageTypes.FALLING_ANVIL))
			return false;
		if (source.is(DamageTypes.DRAGON_BREATH))
			return false;
		if (source.is(DamageTypes.WITHER))
			return false;
		if (source.is(DamageTypes.WITHER_SKULL))
			return false;
		// Whatever passes the filters reaches the window logic, which calls the superclass
		// hurtServer.
		return this.ultimateDamageHit(level, source, amount);
	}

	@Override
	public SpawnGroupData finalizeSpawn(ServerLevelAccessor world, DifficultyInstance difficulty, EntitySpawnReason reason, @Nullable SpawnGroupData livingdata) {
		SpawnGroupData retval = super.finalizeSpawn(world, difficulty, reason, livingdata);
		SpiderMothSummonOnInitialEntitySpawnProcedure.execute(world, this.getX(), this.getY(), this.getZ(),
				this);
		return retval;
	}

	@Override
	public void addAdditionalSaveData(ValueOutput compound) {
		super.addAdditionalSaveData(compound);
		compound.putString("ModelProfile", this.getModelProfile());
		// getGlowTexture reports an empty glow as "default". setGlowTexture maps "default" back to
		// "" on load, so the value survives a round trip.
		compound.putString("GlowTextureOverride", this.getGlowTexture());
		compound.putString("Texture", this.getTexture());
		compound.putInt("Dataownerkills", (this.entityData.get(DATA_ownerkills)));
		compound.putInt("Datapatreon_reskin", (this.entityData.get(DATA_patreon_reskin)));
		compound.putString("Datareskin_model", (this.entityData.get(DATA_reskin_model)));
		// Saves the synced ANIMATION, which keeps the last requested name even after the local
		// clip has returned to "empty".
		compound.putString("AnimationProcedure", (this.entityData.get(ANIMATION)));
	}

	@Override
	public void readAdditionalSaveData(ValueInput compound) {
		super.readAdditionalSaveData(compound);
		// The profile is loaded before Texture and the glow before the other fields, so saved
		// values overwrite the reset that setModelProfile performs. A missing key reads as "" and
		// means the default profile.
		this.setModelProfile(compound.getStringOr("ModelProfile", ""));
		// setModelProfile above has already called setGlowTexture(""). This call then replaces
		// that reset with the saved glow.
		this.setGlowTexture(compound.getStringOr("GlowTextureOverride", ""));
		// A missing key keeps the current value, which is "tormentorsummon" after the profile
		// reset.
		this.setTexture(compound.getStringOr("Texture", this.getTexture()));
		// The name is written straight to the synced value, so animationprocedure and the
		// same-clip check in setAnimation are not touched by loading.
		this.entityData.set(ANIMATION, compound.getStringOr("AnimationProcedure", this.entityData.get(ANIMATION)));
		this.entityData.set(DATA_ownerkills, compound.getIntOr("Dataownerkills", this.entityData.get(DATA_ownerkills)));
		this.entityData.set(DATA_patreon_reskin, compound.getIntOr("Datapatreon_reskin", this.entityData.get(DATA_patreon_reskin)));
		this.entityData.set(DATA_reskin_model, compound.getStringOr("Datareskin_model", this.entityData.get(DATA_reskin_model)));
	}

	/**
	 * Spawn eggs go to the superclass. The client predicts SUCCESS for the owner or a food item. A
	 * tamed entity whose player is not the owner keeps the initial SUCCESS without calling the
	 * superclass. The player is then always put on the mount.
	 */
	@Override
	public InteractionResult mobInteract(Player sourceentity, InteractionHand hand) {
		ItemStack itemstack = sourceentity.getItemInHand(hand);
		InteractionResult retval = InteractionResult.SUCCESS;
		Item item = itemstack.getItem();
		if (itemstack.getItem() instanceof SpawnEggItem) {
			retval = super.mobInteract(sourceentity, hand);
		} else if (this.level().isClientSide()) {
			retval = this.isTame() && this.isOwnedBy(sourceentity)
					|| this.isFood(itemstack) ? InteractionResult.SUCCESS
							: InteractionResult.PASS;
		} else {
			if (this.isTame()) {
				if (this.isOwnedBy(sourceentity)) {
					// Food with a food component heals by its nutrition value. The next branch
					// heals a flat 4 for food items without that component.
					if (itemstack.get(DataComponents.FOOD) != null && this.isFood(itemstack) && this.getHealth() < this.getMaxHealth()) {
						this.usePlayerItem(sourceentity, hand, itemstack);
						this.heal((float) itemstack.get(DataComponents.FOOD).nutrition());
						retval = InteractionResult.SUCCESS;
					} else if (this.isFood(itemstack) && this.getHealth() < this.getMaxHealth()) {
						this.usePlayerItem(sourceentity, hand, itemstack);
						this.heal((float) 4);
						retval = InteractionResult.SUCCESS;
					} else {
						retval = super.mobInteract(sourceentity, hand);
					}
				}
			} else if (this.isFood(itemstack)) {
				this.usePlayerItem(sourceentity, hand, itemstack);
				// Taming succeeds with a 1 in 3 chance unless the tame event is cancelled.
				// Status 7 or 6 is broadcast accordingly.
				if (this.random.nextInt(3) == 0 && !EventHooks.onAnimalTame(this, sourceentity)) {
					this.tame(sourceentity);
					this.level().broadcastEntityEvent(this, (byte) 7);
				} else {
					this.level().broadcastEntityEvent(this, (byte) 6);
				}
				// Persistence is set after any feeding attempt, whether or not taming succeeded.
				this.setPersistenceRequired();
				retval = InteractionResult.SUCCESS;
			} else {
				retval = super.mobInteract(sourceentity, hand);
				// Interactions that the superclass handles also make the entity persistent.
				if (retval == InteractionResult.SUCCESS || retval == InteractionResult.CONSUME) {
					this.setPersistenceRequired();
				}
			}
		}
		// Every path reaches this call, including spawn eggs and refused interactions.
		sourceentity.startRiding(this);
		return retval;
	}

	/**
	 * LivingEntity.tick runs baseTick before aiStep, so a stale target is cleared before this
	 * tick's goals see it.
	 */
	@Override
	public void baseTick() {
		if (!this.level().isClientSide())
			this.clearInvalidAttackTarget();
		super.baseTick();
		// The procedure runs after the vanilla base tick on both sides. refreshDimensions then
		// picks up any size the hitbox procedure now returns.
		TormentorSummonTickProcedure.execute(this.level(), this.getX(), this.getY(), this.getZ(), this);
		this.refreshDimensions();
	}

	/**
	 * The vanilla size for the pose is scaled uniformly by the hitbox procedure. baseTick calls
	 * refreshDimensions every tick, so a change in that result takes effect on the next tick.
	 */
	@Override
	public EntityDimensions getDefaultDimensions(Pose pose) {
		Entity entity = this;
		Level world = this.level();
		double x = this.getX();
		double y = this.getY();
		double z = this.getZ();
		return super.getDefaultDimensions(pose).scale((float) TormentorSummonHitboxProcedure.execute(entity));
	}

	public AgeableMob getBreedOffspring(ServerLevel serverWorld, AgeableMob ageable) {
		// The child is finalised with the BREEDING reason, so the spawn procedure runs for it as
		// it does for a natural spawn.
		TormentorSummonEntity retval = (TormentorSummonEntity) LanvirelModEntities.TORMENTOR_SUMMON.get()
				.create(serverWorld, EntitySpawnReason.BREEDING);
		retval.finalizeSpawn(serverWorld, serverWorld.getCurrentDifficultyAt(retval.blockPosition()), EntitySpawnReason.BREEDING, null);
		return retval;
	}

	public boolean isFood(ItemStack stack) {
		// List.of() is empty, so this always returns false.
		return List.of().contains(stack.getItem());
	}

	/**
	 * Pushing is disabled both ways: other entities cannot push this one, and doPush and
	 * pushEntities do nothing.
	 */
	public boolean isPushable() {
		return false;
	}

	protected void doPush(Entity entityIn) {
	}

	protected void pushEntities() {
	}

	/**
	 * Only a player in the first passenger seat steers. Any other first passenger falls back to
	 * the superclass choice.
	 */
	@Override
	public LivingEntity getControllingPassenger() {
		return this.getFirstPassenger() instanceof Player p ? p : super.getControllingPassenger();
	}

	@Override
	protected void tickRidden(Player p_274475_, Vec3 p_274557_) {
		super.tickRidden(p_274475_, p_274557_);
		// The mount takes the rider's yaw and half its pitch, and the head and body yaw follow.
		this.setRot(p_274475_.getYRot(), p_274475_.getXRot() * 0.5F);
		this.yHeadRot = this.getYRot();
		this.yBodyRot = this.yHeadRot;
		this.yRotO = this.yHeadRot;
	}

	/**
	 * Strafe and forward input come from the rider's xxa and zza, and the vertical component is
	 * always 0.
	 */
	protected Vec3 getRiddenInput(Player p_273568_, Vec3 p_274248_) {
		float f = p_273568_.xxa;
		float f1 = p_273568_.zza;
		return new Vec3(f, 0.0D, f1);
	}

	/**
	 * The ridden speed equals MOVEMENT_SPEED, which is 0.31 by default.
	 */
	protected float getRiddenSpeed(Player p_273558_) {
		return (float) this.getAttributeValue(Attributes.MOVEMENT_SPEED);
	}

	protected void checkFallDamage(double y, boolean onGroundIn, BlockState state, BlockPos pos) {
	}

	/**
	 * Every call, including the one in aiStep, leaves gravity off.
	 */
	@Override
	public void setNoGravity(boolean p_20243_) {
		// The argument is ignored and true is always passed.
		super.setNoGravity(true);
	}

	@Override
	public void aiStep() {
		super.aiStep();
		this.updateSwingTime();
		this.setNoGravity(true);
		this.ultimateUpdateTargetFacing();
	}

	/**
	 * Registers no spawn placement for this entity.
	 */
	public static void init(RegisterSpawnPlacementsEvent event) {
	}

	/**
	 * Health, armour and attack damage are set well above vanilla mob defaults, and flying and
	 * walking speed match at 0.31.
	 */
	public static AttributeSupplier.Builder createAttributes() {
		AttributeSupplier.Builder builder = Mob.createMobAttributes();
		builder = builder.add(Attributes.MOVEMENT_SPEED, 0.31);
		builder = builder.add(Attributes.MAX_HEALTH, 1024);
		builder = builder.add(Attributes.ARMOR, 10);
		builder = builder.add(Attributes.ATTACK_DAMAGE, 50);
		builder = builder.add(Attributes.FOLLOW_RANGE, 200);
		builder = builder.add(Attributes.KNOCKBACK_RESISTANCE, 100);
		builder = builder.add(Attributes.ATTACK_KNOCKBACK, 0.6);
		builder = builder.add(Attributes.FLYING_SPEED, 0.31);
		builder = builder.add(Attributes.STEP_HEIGHT, 0.6);
		return builder;
	}

	/**
	 * The slot name that started the current procedure clip, where "" means no owning slot. Only
	 * that slot, or a blank slot, may clear the clip through setControllerAnimation.
	 */
	private String procedureControllerRequester = "";
	/**
	 * tickCount of the most recent request. Integer.MIN_VALUE means no request has been made yet.
	 */
	private int lastAnimationRequestTick = Integer.MIN_VALUE;
	/**
	 * True only while movementPredicate last took the mounted idle branch. getBoneResetTime reads
	 * it to lengthen the reset.
	 */
	private boolean ultimateMountedIdle;
	/**
	 * True from the start of an attack clip until attackingPredicate sees it finish or
	 * profileRelease drops it.
	 */
	private boolean attackAnimationPlaying;

	/**
	 * Requesting the same clip one tick after the last request only refreshes the tick. The
	 * MIN_VALUE check keeps the subtraction from overflowing before the first request.
	 */
	public void setAnimation(String animation) {
		// Every direct call drops the slot claim. After a call from outside the slot API, any slot
		// may therefore clear the clip.
		this.procedureControllerRequester = "";
		// Null, blank and "undefined" all mean no procedure clip.
		if (animation == null || animation.isBlank() || animation.equals("undefined"))
			animation = "empty";
		// Repeated requests for the same clip on consecutive ticks do not restart it
		if (animation.equals(this.animationprocedure) && this.lastAnimationRequestTick != Integer.MIN_VALUE
				&& this.tickCount - this.lastAnimationRequestTick <= 1) {
			// Only the stamp moves, so a clip requested every tick keeps playing. Each request is
			// compared against the previous tick.
			this.lastAnimationRequestTick = this.tickCount;
			return;
		}
		this.lastAnimationRequestTick = this.tickCount;
		this.animationprocedure = animation;
		// Resetting prevAnim makes procedurePredicate restart the clip even when the name is
		// unchanged. Example: "a" requested at tick 10 and again at tick 15 plays from the start
		// twice.
		this.prevAnim = "empty";
		this.entityData.set(ANIMATION, animation);
	}

	public void applySyncedControllerAnimations() {
	}

	public void setControllerAnimation(String controller, String animation) {
		// Example: slot "x" starts clip A. A later "empty" from slot "y" is ignored, while "empty"
		// from "x" or from a blank or null slot clears it.
		if (animation == null || animation.isBlank())
			animation = "empty";
		String slot = controller == null ? "" : controller;
		// Only the slot that started the current clip may clear it
		if ("empty".equals(animation) && !slot.isBlank() && !slot.equals(this.procedureControllerRequester))
			return;
		// setAnimation clears procedureControllerRequester, so the owner must be assigned after it.
		this.setAnimation(animation);
		this.procedureControllerRequester = slot;
	}

	/**
	 * Wraps the GeckoLib finished check used by the attacking and procedure predicates.
	 */
	private static boolean animationFinished(AnimationController<?> controller) {
		return controller.hasAnimationFinished();
	}

	/**
	 * Stopping and forcing a reset makes the next setAnimation start from its first frame, even
	 * when it names the same clip.
	 */
	private static void resetController(AnimationController<?> controller) {
		controller.stop();
		controller.forceAnimationReset();
	}

	/**
	 * Each clip name is passed through profileAnimation first. "HOLD" keeps the last frame, "LOOP"
	 * repeats, "DEFAULT" uses thenPlay, and any other loop type, including "PLAY_ONCE", plays
	 * once.
	 */
	private void playAnimation(AnimationController<?> controller, String animation, String loopType) {
		RawAnimation raw = switch (loopType) {
			case "HOLD" -> RawAnimation.begin().thenPlayAndHold(this.profileAnimation(animation));
			case "LOOP" -> RawAnimation.begin().thenLoop(this.profileAnimation(animation));
			case "DEFAULT" -> RawAnimation.begin().thenPlay(this.profileAnimation(animation));
			default -> RawAnimation.begin().then(this.profileAnimation(animation), LoopType.PLAY_ONCE);
		};
		controller.setAnimation(raw);
	}

	/**
	 * 24 ticks when the mounted idle clip is playing with a passenger aboard, otherwise 1.
	 */
	public double getBoneResetTime() {
		return this.ultimateMountedIdle && this.isVehicle() ? Math.max(24, 20) : 1.0D;
	}

	/**
	 * The transition length is reset to 20 on every evaluation and raised to 24 only in the
	 * mounted idle case.
	 */
	private PlayState movementPredicate(AnimationTest<TormentorSummonEntity> event) {
		event.controller().transitionLength(20);
		// Cleared before any branch, so the flag reflects only the current evaluation.
		this.ultimateMountedIdle = false;
		this.profileGuard(event.controller());
		// Idle and death play only while no procedure clip is active. Returning STOP otherwise
		// leaves the body to the procedure controller.
		if (this.animationprocedure.equals("empty")) {
			if (this.isDeadOrDying()) {
				this.playAnimation(event.controller(), "animation.tormentor.death", "PLAY_ONCE");
				return PlayState.CONTINUE;
			}
			this.ultimateMountedIdle = this.isVehicle();
			if (this.ultimateMountedIdle)
				event.controller().transitionLength(Math.max(24, 20));
			// The same idle ride clip loops with or without a rider; only the transition length
			// differs.
			this.playAnimation(event.controller(), "animation.tormentor.idleride", "LOOP");
			return PlayState.CONTINUE;
		}
		return PlayState.STOP;
	}

	/**
	 * The swing check samples getAttackAnim at the render partial tick, while the timeout uses
	 * game time, so the 7-tick window does not depend on frame rate.
	 */
	private PlayState attackingPredicate(AnimationTest<TormentorSummonEntity> event) {
		this.profileGuard(event.controller());
		// The latch starts on the first frame where getAttackAnim is positive and lasts 7 game ticks
		// from that game time.
		if (this.getAttackAnim(event.renderState().getPartialTick()) > 0.0F && !this.swinging) {
			this.swinging = true;
			this.lastSwing = this.level().getGameTime();
		}
		// Example: a swing seen at game time 200 releases the latch at the first evaluation at
		// time 207 or later.
		if (this.swinging && this.lastSwing + 7L <= this.level().getGameTime())
			this.swinging = false;
		// A started attack clip always runs to its end before another can begin.
		if (this.attackAnimationPlaying && !animationFinished(event.controller()))
			return PlayState.CONTINUE;
		// The finished clip is cleared from the controller before any new swing, so a repeated
		// swing replays from its first frame.
		if (this.attackAnimationPlaying) {
			this.attackAnimationPlaying = false;
			resetController(event.controller());
		}
		if (this.swinging) {
			this.attackAnimationPlaying = true;
			// The reset comes before the play, so a second swing of the same clip restarts.
			resetController(event.controller());
			this.playAnimation(event.controller(), "animation.tormentor.foldride", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		return PlayState.STOP;
	}

	/**
	 * The clip the procedure controller last started. "empty" forces the next requested clip to
	 * restart.
	 */
	private String prevAnim = "empty";

	/**
	 * A new name resets the controller and plays the clip once. When it finishes, only the local
	 * animationprocedure returns to "empty"; the synced ANIMATION keeps the old name.
	 */
	private PlayState procedurePredicate(AnimationTest<TormentorSummonEntity> event) {
		this.profileGuard(event.controller());
		String requested = this.animationprocedure;
		if (requested.equals("empty")) {
			this.prevAnim = "empty";
			resetController(event.controller());
			return PlayState.STOP;
		}
		if (!requested.equals(this.prevAnim)) {
			resetController(event.controller());
			this.playAnimation(event.controller(), requested, "DEFAULT");
			this.prevAnim = requested;
			return PlayState.CONTINUE;
		}
		// Once the clip ends, the movement controller resumes its idle branch on its next
		// evaluation because animationprocedure is "empty" again.
		if (animationFinished(event.controller())) {
			this.animationprocedure = "empty";
			this.prevAnim = "empty";
			resetController(event.controller());
			return PlayState.STOP;
		}
		return PlayState.CONTINUE;
	}

	/**
	 * Replaces the vanilla death tick. deathTime counts up from 0 and removal happens on the 20th
	 * call, which gives the death clip those ticks to play.
	 */
	protected void tickDeath() {
		this.deathTime++;
		// Removal happens on the 20th tick after the counter starts.
		if (this.deathTime == 20) {
			this.remove(Entity.RemovalReason.KILLED);
		}
	}

	public String getSyncedAnimation() {
		return this.entityData.get(ANIMATION);
	}

	/**
	 * All three controllers use a 20-tick transition and the same particle handler. The preview
	 * path returns early and registers none of them.
	 */
	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		if (geckoPreviewActive()) {
			// An empty preview string registers no controller, leaving the model static. A null
			// string passed to geckoPreviewConfigure also ends up here as "".
			if (!geckoPreviewStatic())
				data.add(new TransitionAnimationController<>("preview", 0, event -> event.setAndContinue(geckoPreviewOneShot ? RawAnimation.begin().thenPlayAndHold(geckoPreviewAnimation) : RawAnimation.begin().thenLoop(geckoPreviewAnimation))));
			return;
		}
		data.add(new TransitionAnimationController<>("movement", 20, this::movementPredicate)
				.setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new TransitionAnimationController<>("attacking", 20, this::attackingPredicate)
				.setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new TransitionAnimationController<>("procedure", 20, this::procedurePredicate)
				.setParticleKeyframeHandler(this::spawnKeyframeParticle));
	}

	/**
	 * Static and concurrent, so it is shared by every instance and by any thread. Each
	 * unrecognised effect string is logged once per process.
	 */
	private static final Set<String> UNKNOWN_PARTICLE_EFFECTS = ConcurrentHashMap.newKeySet();

	private void spawnKeyframeParticle(KeyFrameEvent<TormentorSummonEntity, ParticleKeyframeData> event) {
		String effect = event.keyframeData().getEffect();
		// tryParse gives null for a malformed id instead of throwing, and the else branch logs
		// that case.
		Identifier id = Identifier.tryParse(effect);
		// Only simple particle types are spawned, at half height with zero velocity.
		if (id != null && BuiltInRegistries.PARTICLE_TYPE.getValue(id) instanceof SimpleParticleType particle) {
			this.level().addParticle(particle, this.getX(), this.getY() + this.getBbHeight() * 0.5D, this.getZ(), 0.0D, 0.0D, 0.0D);
		} else if (UNKNOWN_PARTICLE_EFFECTS.add(effect)) {
			LanvirelMod.LOGGER.warn("Particle keyframe effect \"{}\" in TormentorSummon animations is not a registered particle id, so nothing is spawned", effect);
		}
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}

	/**
	 * Index 0 is the only part the array holds.
	 */
	@Override
	public Entity geckoRendererBonusHitbox() {
		return this.bonusAttackHitboxes[0];
	}

	/**
	 * The part array is returned directly, so callers see the same part objects that tick and
	 * setPos move.
	 */
	public boolean isMultipartEntity() {
		return true;
	}

	public PartEntity<?>[] getParts() {
		return this.bonusAttackHitboxes;
	}

	@Override
	public void setId(int id) {
		super.setId(id);
		// If the superclass constructor calls this override, the array field is still null,
		// because field initializers run after super returns.
		if (this.bonusAttackHitboxes == null)
			return;
		for (int index = 0; index < this.bonusAttackHitboxes.length; index++) {
			// Part ids follow the parent's id in array order, and the constructor reserved exactly
			// that many.
			this.bonusAttackHitboxes[index].setId(id + index + 1);
		}
	}

	@Override
	public void setPos(double x, double y, double z) {
		super.setPos(x, y, z);
		this.updateBonusAttackHitboxPosition();
	}

	private void updateBonusAttackHitboxPosition() {
		if (this.bonusAttackHitboxes == null)
			return;
		// The parts follow the body rotation, not getYRot, so a turning head does not move them.
		double yaw = Math.toRadians(this.yBodyRot);
		double cosine = Math.cos(yaw);
		double sine = Math.sin(yaw);
		for (BonusAttackHitbox part : this.bonusAttackHitboxes) {
			// The offsets are rotated by yBodyRot. At yaw 0 this gives x - right and z + forward.
			// The only part has all offsets at 0, so it sits on the parent's position.
			part.setPos(this.getX() - cosine * part.right - sine * part.forward,
					this.getY() + part.up,
					this.getZ() - sine * part.right + cosine * part.forward);
		}
	}

	@Override
	public void tick() {
		// Parts are refreshed before the parent moves and repositioned after it.
		for (BonusAttackHitbox part : this.bonusAttackHitboxes) {
			part.setOldPosAndRot();
		}
		super.tick();
		this.updateBonusAttackHitboxPosition();
	}

	/**
	 * One 2.5 by 2.5 part with zero offsets and a damage multiplier of 1. Its empty bone name
	 * makes it active from construction.
	 */
	private final BonusAttackHitbox[] bonusAttackHitboxes = new BonusAttackHitbox[] { new BonusAttackHitbox(this, "", 2.5f, 2.5f, 0, 0, 0, (float) 1.0, "", "") };
	/**
	 * True while ultimateHurtBonus is forwarding a part hit. The previous value is restored
	 * afterwards so nested forwards keep the outer state.
	 */
	private boolean ultimateForwardingBonusDamage;

	/**
	 * A part entity that is never saved and has no synced data of its own. Interaction, damage and
	 * horizontal pushes are forwarded to the parent.
	 */
	private static final class BonusAttackHitbox extends PartEntity<TormentorSummonEntity> implements AttackboxDimensions.Part {
		private final EntityDimensions size;
		private final String name;
		private final double right;
		private final double up;
		private final double forward;
		private final float damageMultiplier;
		private final String bone;
		private final String controller;
		private boolean boneActive;

		@Override
		public LivingEntity attackboxParent() {
			return this.getParent();
		}

		private BonusAttackHitbox(TormentorSummonEntity parent, String name, float width, float height, double right, double up, double forward, float damageMultiplier, String bone, String controller) {
			super(parent);
			this.name = name;
			this.bone = bone;
			this.controller = controller;
			// Starts true only when no bone name is given.
			this.boneActive = bone.isEmpty();
			// fixed dimensions do not change with the parent's scale, so the part keeps 2.5 by 2.5
			// when the parent's hitbox procedure resizes it.
			this.size = EntityDimensions.fixed(width, height);
			this.right = right;
			this.up = up;
			this.forward = forward;
			this.damageMultiplier = damageMultiplier;
			// Called after size is assigned, so getDimensions returns the part's own size here.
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

		/**
		 * The part has nothing to sync or save, which matches shouldBeSaved returning false.
		 */
		@Override
		protected void defineSynchedData(SynchedEntityData.Builder builder) {
		}

		@Override
		protected void readAdditionalSaveData(ValueInput compound) {
		}

		@Override
		protected void addAdditionalSaveData(ValueOutput compound) {
		}

		@Override
		public EntityDimensions getDimensions(Pose pose) {
			// The guard covers calls made before size is assigned in the constructor.
			return this.size == null ? super.getDimensions(pose) : this.size;
		}

		@Override
		public boolean shouldBeSaved() {
			return false;
		}

		@Override
		public boolean isPickable() {
			// An empty bone name makes the part active from the start. The part is targetable only
			// while the parent isAlive holds.
			return this.boneActive && this.getParent().isAlive();
		}

		@Override
		public boolean isPushable() {
			return false;
		}

		/**
		 * Treats the parent as the same entity, so comparisons against the parent also match the
		 * part.
		 */
		@Override
		public boolean is(Entity entity) {
			return this == entity || this.getParent() == entity;
		}

		/**
		 * A player riding the parent is refused, and interact returns FAIL for the same case.
		 */
		public boolean attackboxAllowsInteraction(Player player) {
			return player.getVehicle() != this.getParent();
		}


		@Override
		public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
			if (player.getVehicle() == this.getParent())
				return InteractionResult.FAIL;
			// The hit location is shifted by the part's offset so the parent receives it relative
			// to itself.
			return this.isPickable() ? this.getParent().interact(player, hand, location.add(this.getX() - this.getParent().getX(), this.getY() - this.getParent().getY(), this.getZ() - this.getParent().getZ()))
					: InteractionResult.PASS;
		}

		@Override
		public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
			// PartHit is closed by try-with-resources even if the forwarded damage throws. A part
			// that cannot be picked takes no damage.
			if (this.isPickable() && AttackboxDimensions.canReceiveAttack(this, source))
				try (AttackboxDimensions.PartHit hit = AttackboxDimensions.PartHit.open(this)) {
					// Damage is scaled by the part's multiplier and routed through
					// ultimateHurtBonus, so it passes the same filters and windows as a direct
					// hit.
					return this.getParent().ultimateHurtBonus(level, source, amount * this.damageMultiplier);
				}
			return false;
		}

		@Override
		public void push(double x, double y, double z) {
			// Only the horizontal push reaches the parent, with magnitude sqrt(x² + z²). A zero
			// push is ignored.
			double scale = Math.sqrt(x * x + z * z);
			// knockback subtracts the direction it receives, so negating x and z keeps the parent
			// moving the way the part was pushed.
			if (scale > 0.0D && this.getParent().isAlive())
				this.getParent().knockback(scale, -x, -z);
		}
	}

	/**
	 * Forwards a part hit through hurtServer, so the type filters and immunity windows apply. The
	 * forwarding flag is restored in the finally block, even when the hit throws.
	 */
	public boolean ultimateHurtBonus(ServerLevel level, DamageSource source, float amount) {
		boolean previous = this.ultimateForwardingBonusDamage;
		this.ultimateForwardingBonusDamage = true;
		try {
			boolean result = this.hurtServer(level, source, amount);
			// On the server, a successful hit with a positive amount from a living attacker other
			// than this entity calls the attacker's setLastHurtMob with this entity.
			if (!this.level().isClientSide() && result && amount > 0.0F
					&& source.getEntity() instanceof LivingEntity attacker && attacker != this)
				attacker.setLastHurtMob(this);
			return result;
		} finally {
			this.ultimateForwardingBonusDamage = previous;
		}
	}

	protected boolean shouldDespawnInPeaceful() {
		return false;
	}

	/**
	 * Synced entity id of the target the renderer turns toward, where -1 means none.
	 */
	private static final EntityDataAccessor<Integer> ULTIMATE_FACING_TARGET = SynchedEntityData
			.defineId(TormentorSummonEntity.class, EntityDataSerializers.INT);
	/**
	 * Visual yaw state kept on the side that renders: the tick of the last step, and the yaw
	 * before and after that step.
	 */
	private long ultimateVisualYawTick;
	private float ultimateVisualYawPrevious;
	private float ultimateVisualYawCurrent;

	/**
	 * Only the server writes the id. Clients read it through ultimateFacingTarget.
	 */
	private void ultimateUpdateTargetFacing() {
		if (this.level().isClientSide())
			return;
		LivingEntity target = this.getTarget();
		boolean valid = target != null && target.isAlive() && this.isAlive() && !this.isSleeping() && !this.isPassenger();
		int targetId = valid ? target.getId() : -1;
		// Writes only on change. -1 means no target and is also sent while this entity is riding
		// or isSleeping holds.
		if (this.entityData.get(ULTIMATE_FACING_TARGET) != targetId)
			this.entityData.set(ULTIMATE_FACING_TARGET, targetId);
	}

	public LivingEntity ultimateFacingTarget() {
		if (!this.isAlive() || this.isSleeping() || this.isPassenger())
			return null;
		// An id that does not resolve to a living, alive entity on this side gives null.
		Entity entity = this.level().getEntity(this.entityData.get(ULTIMATE_FACING_TARGET));
		return entity instanceof LivingEntity living && living.isAlive() ? living : null;
	}

	/**
	 * The rendered yaw turns toward the synced target by at most 40/20 = 2 degrees per tick. It
	 * advances once per tick, and elapsedTicks is forced to 1 so a gap never causes a jump.
	 */
	public float ultimateSampleVisualYaw(float partialTick, float baseYaw) {
		// Resetting the tick stamp makes the next valid call reseed from the base yaw. The entity
		// then resumes from its real rotation instead of a stale one.
		if (!this.isAlive() || this.isSleeping() || this.isPassenger()) {
			this.ultimateVisualYawTick = Long.MIN_VALUE;
			return baseYaw;
		}
		if (!Float.isFinite(baseYaw))
			baseYaw = 0.0F;
		long now = this.tickCount;
		long elapsedTicks = now - this.ultimateVisualYawTick;
		float speed = 40.0F;
		if (!Float.isFinite(speed) || speed <= 0.0F)
			speed = 180.0F;
		// The first call, or a tick counter that moved backwards, reseeds from baseYaw.
		if (this.ultimateVisualYawTick == Long.MIN_VALUE || elapsedTicks < 0L) {
			this.ultimateVisualYawPrevious = Mth.wrapDegrees(baseYaw);
			elapsedTicks = 1L;
		} else if (elapsedTicks > 0L) {
			this.ultimateVisualYawPrevious = this.ultimateVisualYawCurrent;
			elapsedTicks = 1L;
		}
		// The step is taken at most once per tick. Further calls in the same tick only interpolate
		// between the stored previous and current yaw.
		if (this.ultimateVisualYawTick != now) {
			float target = this.yBodyRot;
			LivingEntity facingTarget = this.ultimateFacingTarget();
			boolean tracked = false;
			if (facingTarget != null) {
				double dx = facingTarget.getX() - this.getX();
				double dz = facingTarget.getZ() - this.getZ();
				if (dx * dx + dz * dz > 1.0E-10D) {
					// atan2(-dx, dz) gives Minecraft yaw. A target toward +z gives 0 and a target
					// toward -x gives 90. Without a target far enough away, the yaw eases toward
					// yBodyRot.
					target = (float) Math.toDegrees(Math.atan2(-dx, dz));
					tracked = true;
				}
			}
			if (!Float.isFinite(target))
				target = baseYaw;
			// Turn toward the target by at most the per-tick rotation limit
			float maximumStep = speed / 20.0F * elapsedTicks;
			// Example: previous 0 and target 90 give a current of 2. At partialTick 0.5 the
			// returned yaw is 1.
			this.ultimateVisualYawCurrent = Mth.wrapDegrees(this.ultimateVisualYawPrevious
					+ Mth.clamp(Mth.wrapDegrees(target - this.ultimateVisualYawPrevious), -maximumStep, maximumStep));
			this.ultimateVisualYawTick = now;
		}
		if (!Float.isFinite(partialTick))
			partialTick = 0.0F;
		return Mth.wrapDegrees(this.ultimateVisualYawPrevious + Mth.wrapDegrees(this.ultimateVisualYawCurrent
				- this.ultimateVisualYawPrevious) * Mth.clamp(partialTick, 0.0F, 1.0F));
	}

	@Override
	public void makeStuckInBlock(BlockState state, Vec3 multiplier) {
		if (state.getBlock() instanceof WebBlock)
			return;
		super.makeStuckInBlock(state, multiplier);
	}

	public int tintArgb() {
		return EntityTint.pack(0xFFFFFF, 0.60D);
	}

	/**
	 * Synced glow selection: "" lets the profile choose, "none" shows no glow, and anything else
	 * is a namespaced texture id.
	 */
	private static final EntityDataAccessor<String> DYNAMIC_GLOW = SynchedEntityData
			.defineId(TormentorSummonEntity.class, EntityDataSerializers.STRING);
	/**
	 * Memo of the last raw request and its normalised form. It lets a repeated identical call skip
	 * normalisation and just reassert the synced value.
	 */
	private String lastGlowRequest;
	private String lastGlowSelection;
	/**
	 * Memo for getDynamicGlowResource, keyed on the synced selection and the profile.
	 */
	private String cachedGlowKey;
	private String cachedGlowProfile;
	private Identifier cachedGlowResource;

	@Override
	public void setGlowTexture(String path) {
		String selection;
		if (Objects.equals(path, this.lastGlowRequest) && this.lastGlowSelection != null) {
			selection = this.lastGlowSelection;
		} else {
			// Normalisation: strings over 256 characters are rejected, leaving the current glow
			// unchanged. "" or "default" become "", and "none" stays "none". A bare name such as
			// "eyes" becomes "lanvirel:textures/entities/eyes.png".
			selection = path == null ? "" : path.trim();
			if (selection.length() > 256)
				return;
			if (selection.isEmpty() || selection.equalsIgnoreCase("default")) {
				selection = "";
			} else if (selection.equalsIgnoreCase("none")) {
				selection = "none";
			} else {
				// A value that already has a namespace is kept as is. Example: "textures/x"
				// becomes "lanvirel:textures/x.png".
				if (selection.indexOf(':') < 0) {
					if (!selection.startsWith("textures/"))
						selection = "textures/entities/" + selection;
					if (!selection.endsWith(".png"))
						selection += ".png";
					selection = "lanvirel:" + selection;
				}
				// An invalid resource location is dropped and not remembered, so the same request
				// is checked again next time.
				if (Identifier.tryParse(selection) == null)
					return;
			}
			// The raw argument is remembered, not the trimmed one, so " eyes" and "eyes" are
			// separate cache keys.
			this.lastGlowRequest = path;
			this.lastGlowSelection = selection;
		}
		// The synced value is written only when it changes.
		if (!this.entityData.get(DYNAMIC_GLOW).equals(selection))
			this.entityData.set(DYNAMIC_GLOW, selection);
	}

	@Override
	public String getGlowTexture() {
		String value = this.entityData.get(DYNAMIC_GLOW);
		return value.isEmpty() ? "default" : value;
	}

	/**
	 * Example: with "" selected, path becomes "none" and profileGlow returns it unchanged for
	 * every profile, so the result is null. "eyes" selected gives
	 * lanvirel:textures/entities/eyes.png.
	 */
	public Identifier getDynamicGlowResource() {
		String selected = this.entityData.get(DYNAMIC_GLOW);
		String key = selected;
		String profile = this.getModelProfile();
		// The resource is recomputed only when the synced glow or the profile changes. An empty
		// selection lets profileGlow choose, and "none" yields null.
		if (!Objects.equals(key, this.cachedGlowKey) || !Objects.equals(profile, this.cachedGlowProfile)) {
			this.cachedGlowProfile = profile;
			this.cachedGlowKey = key;
			String path = selected;
			if (path.isEmpty())
				path = "none";
			if (selected.isEmpty())
				path = this.profileGlow(path);
			// A bare name supplied by profileGlow gets the same prefix and suffix that
			// setGlowTexture applies to a request.
			if (!path.equals("none") && !path.contains(":")) {
				if (!path.startsWith("textures/"))
					path = "textures/entities/" + path;
				if (!path.endsWith(".png"))
					path += ".png";
				path = "lanvirel:" + path;
			}
			// tryParse gives null for an invalid id, which callers see the same way as "none".
			this.cachedGlowResource = path.equals("none") ? null : Identifier.tryParse(path);
		}
		return this.cachedGlowResource;
	}

	private static final EntityDataAccessor<String> MODEL_PROFILE = SynchedEntityData
			.defineId(TormentorSummonEntity.class, EntityDataSerializers.STRING);
	/**
	 * The last profile any controller observed. It decides when the shared latches are released.
	 */
	private String profileObserved;
	/**
	 * Keyed by controller identity, so each controller instance keeps its own last seen profile.
	 */
	private final Map<Object, String> profileControllers;
	private final DamageImmunityWindow sourcedDamageWindow;
	private final DamageImmunityWindow unsourcedDamageWindow;
	/**
	 * Non-null only inside ultimateDamageHit, where it names the window whose state is loaded into
	 * invulnerableTime and lastHurt.
	 */
	private DamageImmunityWindow currentDamageWindow;
	/**
	 * The dead target being counted and the number of consecutive ticks it has been seen dead.
	 */
	private LivingEntity lastDeadAttackTarget;
	private int deadAttackTargetTicks;

	@Override
	public String getModelProfile() {
		String profile = this.entityData.get(MODEL_PROFILE);
		return profile.isEmpty() ? "default" : profile;
	}

	@Override
	public void setModelProfile(String profile) {
		if (profile == null)
			profile = "";
		profile = profile.trim();
		if (profile.equalsIgnoreCase("default"))
			profile = "";
		// Only the default and the two listed profiles are accepted; any other name is silently
		// ignored. Setting the same non-empty profile again is a no-op, while "" always resets the
		// texture and glow.
		switch (profile) {
			case "", "tormentor_t2", "tormentor_t3" -> {
				if (!profile.isEmpty() && this.entityData.get(MODEL_PROFILE).equals(profile))
					return;
				this.entityData.set(MODEL_PROFILE, profile);
				// The texture and glow are reset whenever the profile is accepted, so a custom
				// texture must be applied after the profile.
				this.setTexture("tormentorsummon");
				this.setGlowTexture("");
			}
			default -> {
			}
		}
	}

	@Override
	public String profileAnimation(String animation) {
		if (animation == null)
			return null;
		return switch (this.getModelProfile()) {
			case "tormentor_t2" -> switch (animation) {
				case "animation.tormentor.death" -> "animation.tormentor_t2.death";
				default -> animation;
			};
			case "tormentor_t3" -> switch (animation) {
				case "animation.tormentor.death" -> "animation.tormentor_t3.death";
				default -> animation;
			};
			default -> animation;
		};
	}

	/**
	 * The t2 and t3 profiles ignore the argument. The default profile returns the argument
	 * unchanged.
	 */
	public String profileTexture(String texture) {
		return switch (this.getModelProfile()) {
			case "tormentor_t2" -> "tormentort2";
			case "tormentor_t3" -> "tormentort3";
			default -> texture;
		};
	}

	/**
	 * Every profile returns the argument unchanged, so an empty glow selection resolves to "none".
	 */
	public String profileGlow(String glowTexture) {
		return switch (this.getModelProfile()) {
			default -> glowTexture;
		};
	}

	/**
	 * Profiles are tracked per controller instance (the map is keyed by identity). A controller
	 * that sees a new profile has its cached state cleared. The first controller to see a change
	 * also releases the attack and procedure latches, once for all three.
	 */
	private void profileGuard(AnimationController controller) {
		String profile = this.getModelProfile();
		String oldProfile = this.profileControllers.get(controller);
		// A controller seeing a profile for the first time only records it. Its cached state is
		// cleared only on a real change.
		if (oldProfile == null || !oldProfile.equals(profile))
			this.profileControllers.put(controller, profile);
		if (oldProfile != null && !oldProfile.equals(profile))
			TotalAnimationController.clear(controller);
		if (profile.equals(this.profileObserved))
			return;
		this.profileObserved = profile;
		this.profileRelease("movement");
		this.profileRelease("attacking");
		this.profileRelease("procedure");
	}

	/**
	 * "movement" keeps no latch, so releasing it changes nothing.
	 */
	private void profileRelease(String slot) {
		if ("attacking".equals(slot))
			this.attackAnimationPlaying = false;
		if ("procedure".equals(slot))
			this.prevAnim = "empty";
	}

	private int ultimateDamageTicks(double amount, net.minecraft.world.damagesource.DamageSource source) {
		// The attacker passed to the procedure is getEntity, which may be null for unsourced
		// damage.
		Entity src = source == null ? null : source.getEntity();
		double value = GlobalDamageImmunityProcedure.execute(this, src, amount);
		// The procedure's result is rounded and clamped to 0..12000 ticks. Example: 7.6 gives 8
		// and -3 gives 0. NaN or infinity falls back to 10.
		return Double.isFinite(value) ? (int) Math.max(0L, Math.min(12_000L, Math.round(value))) : 10;
	}

	/**
	 * expiresAt is a game time and lastHit a lastHurt value. Both start at zero, so a new window
	 * reads as expired once game time is positive.
	 */
	private static final class DamageImmunityWindow {
		long expiresAt;
		float lastHit;
	}

	// Sourced and unsourced damage keep separate invulnerability windows
	private boolean ultimateDamageHit(ServerLevel level, net.minecraft.world.damagesource.DamageSource source, float amount) {
		// Damage with no getEntity entity and damage with one keep separate windows, so a hit of one
		// kind never blocks the other.
		DamageImmunityWindow window = source.getEntity() == null ? this.unsourcedDamageWindow
				: this.sourcedDamageWindow;
		// The outer hit's owner and values are saved so the finally block can put them back after
		// a nested hit on the other window.
		DamageImmunityWindow previousOwner = this.currentDamageWindow;
		int previousTime = this.invulnerableTime;
		float previousLast = this.lastHurt;
		long now = this.level().getGameTime();
		// A top-level call always finds currentDamageWindow null, because it is set only inside
		// this method and restored in the finally block. So the chosen window's stored state is
		// always loaded into invulnerableTime and lastHurt; the restore below only applies when a hit on
		// the other window arrives during one already in progress.
		if (window != previousOwner) {
			long remaining = Math.min(12_000L, window.expiresAt - now);
			// The stored expiry becomes invulnerableTime with a +10 offset, matching the "<= 10 means
			// fresh" test below. Example: expiresAt = now + 25 gives 35, so a hit now is blocked.
			// An expired window gives 0, and the remaining time is capped at 12000 ticks first.
			this.invulnerableTime = remaining > 0L ? (int) remaining + 10 : 0;
			this.lastHurt = window.lastHit;
		}
		this.currentDamageWindow = window;
		try {
			int beforeTime = this.invulnerableTime;
			float beforeHealth = this.getHealth();
			// A hit counts as fresh when the loaded value is at most 10, or when the source
			// carries the BYPASSES_COOLDOWN tag, which ignores the window.
			boolean fresh = beforeTime <= 10 || source.is(DamageTypeTags.BYPASSES_COOLDOWN);
			boolean accepted = super.hurtServer(level, source, amount);
			// After a fresh hit that super set above 10, the length comes from the health actually
			// lost, not from the requested amount. Example: the procedure returns 8, so invulnerableTime =
			// 18 and expiresAt = now + 8. A result of 0 clears invulnerableTime and leaves no immunity.
			if (fresh && this.invulnerableTime > 10 && (accepted || this.invulnerableTime != beforeTime)) {
				double effective = Math.max(0.0D, beforeHealth - this.getHealth());
				int ticks = this.ultimateDamageTicks(effective, source);
				this.invulnerableTime = ticks == 0 ? 0 : ticks + 10;
				window.expiresAt = now + ticks;
			}
			// lastHurt is saved on every call, accepted or not, so the next hit on this window
			// compares against it.
			window.lastHit = this.lastHurt;
			return accepted;
		} finally {
			// Puts back the outer hit's values so a nested hit on the other window does not change
			// the window already in use.
			this.currentDamageWindow = previousOwner;
			if (previousOwner != null && previousOwner != window) {
				this.invulnerableTime = previousTime;
				this.lastHurt = previousLast;
			}
		}
	}

	/**
	 * Applies the cap with no source, so the GENERIC_KILL bypass cannot apply.
	 */
	public float ultimateApplyDamageCap(float requested) {
		return this.ultimateApplyDamageCap(requested, null);
	}

	public float ultimateApplyDamageCap(float requested, DamageSource source) {
		// Amounts of 1e9 or more, and the GENERIC_KILL damage type, bypass the cap entirely.
		if (requested >= 1.0E9F
				|| source != null && source.is(DamageTypes.GENERIC_KILL))
			return requested;
		Entity attacker = source == null ? null : source.getEntity();
		if (requested <= 0.0F || !Float.isFinite(requested))
			return requested;
		// Absorption is added on top of the cap, so it is never the absorbed part that gets cut.
		double absorption = Math.max(0.0F, this.getAbsorptionAmount());
		double health = Math.max(0.0D, requested - absorption);
		if (health <= 0.0D)
			return requested;
		double cap = 50.0D;
		if (!Double.isFinite(cap))
			return requested;
		// Example: requested 80 with absorption 10 gives min(80, 50 + 10) = 60. Requested 30 stays
		// 30.
		return (float) Math.min(requested, Math.max(0.0D, cap) + absorption);
	}


	/**
	 * True when the shooter rides this entity directly or through other mounts. hurtServer uses
	 * the same test to drop damage caused by riders.
	 */
	@Override
	public boolean ultimateIgnoreRiderProjectile(Entity shooter) {
		return shooter != null && this.hasIndirectPassenger(shooter);
	}

	/**
	 * An untamed entity protects nobody. A tamed one protects its owner and anything whose owner
	 * has the same UUID. This check guards target selection, target assignment and doHurtTarget.
	 */
	private boolean isProtectedPetTarget(Entity entity) {
		if (!this.isTame() || entity == null)
			return false;
		UUID owner = this.getOwnerReference() == null ? null : this.getOwnerReference().getUUID();
		if (owner == null)
			return false;
		// The owner itself is protected.
		if (owner.equals(entity.getUUID()))
			return true;
		// Any ownable entity with the same owner UUID is protected too, so pets of one owner never
		// fight each other through this entity.
		return entity instanceof OwnableEntity ownable
				&& owner.equals((ownable.getOwnerReference() == null ? null : ownable.getOwnerReference().getUUID()));
	}

	/**
	 * A protected entity can never be attacked. Other targets still need the vanilla check.
	 */
	@Override
	public boolean canAttack(LivingEntity target) {
		return !this.isProtectedPetTarget(target) && super.canAttack(target);
	}

	@Override
	public void setTarget(@Nullable LivingEntity target) {
		super.setTarget(this.isProtectedPetTarget(target) ? null : target);
	}

	/**
	 * A protected entity is not hit even when a goal reaches the attack step; the call returns
	 * false.
	 */
	@Override
	public boolean doHurtTarget(ServerLevel level, Entity entity) {
		return !this.isProtectedPetTarget(entity) && super.doHurtTarget(level, entity);
	}

	/**
	 * Runs on the server before the superclass tick. Players for which isCreative or isSpectator holds
	 * are dropped at once.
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
		// A missing or living target resets the dead-target counter, so the count restarts if the
		// target later dies.
		if (target == null || !target.isDeadOrDying()) {
			this.lastDeadAttackTarget = null;
			this.deadAttackTargetTicks = 0;
			return;
		}
		// A target for which isDeadOrDying holds is kept for 3 ticks and then cleared. The count
		// restarts if the target changes. Example: the clear happens on the third consecutive
		// tick.
		if (target != this.lastDeadAttackTarget) {
			this.lastDeadAttackTarget = target;
			this.deadAttackTargetTicks = 0;
		}
		if (this.deadAttackTargetTicks < 3)
			this.deadAttackTargetTicks++;
		if (this.deadAttackTargetTicks >= 3)
			this.setTarget(null);
	}

}
