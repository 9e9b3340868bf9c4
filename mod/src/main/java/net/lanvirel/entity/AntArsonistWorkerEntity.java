/*
 * Defines a tamable, GeckoLib-animated mob that climbs walls like a spider, ignores fire, fall and
 * cactus damage, and calls out to procedure classes when it spawns, is hurt, dies and ticks. On
 * the server, baseTick writes the climbing permission, wall contact and wall face into synced
 * entity data; onClimbable, travel and the animation predicates read those values back on both
 * sides. Three animation controllers (movement, attacking, procedure) share the animationprocedure
 * field, so a named procedure animation stops the movement loop until it finishes. A model profile
 * swaps animation names and resets the texture and glow, and profileGuard restarts controllers
 * whenever the profile changes. Save and load carry the profile, glow, texture, animation and flag
 * values through named keys.
 */
package net.lanvirel.entity;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.LoopType;
import com.geckolib.animation.object.PlayState;
import com.geckolib.animation.state.AnimationPoint;
import com.geckolib.animation.state.AnimationTest;
import com.geckolib.animation.state.KeyFrameEvent;
import com.geckolib.cache.animation.keyframeevent.ParticleKeyframeData;
import com.geckolib.util.GeckoLibUtil;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.lanvirel.LanvirelMod;
import net.lanvirel.client.animation.TotalAnimationController;
import net.lanvirel.client.animation.TransitionAnimationController;
import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.procedures.AntArsonistWorkerEntityDiesProcedure;
import net.lanvirel.procedures.AntArsonistWorkerEntityIsHurtProcedure;
import net.lanvirel.procedures.AntArsonistWorkerOnEntityTickUpdateProcedure;
import net.lanvirel.procedures.AntArsonistWorkerOnInitialEntitySpawnProcedure;
import net.lanvirel.procedures.AntOwnedProcedure;
import net.lanvirel.procedures.CheckOwnedProcedure;
import net.lanvirel.procedures.NotTamedConditionProcedure;
import net.lanvirel.procedures.WorkerFollowProcedure;
import net.minecraft.core.Direction;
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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.EatBlockGoal;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.FollowOwnerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.MoveBackToVillageGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.RandomSwimmingGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.goal.target.OwnerHurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.OwnerHurtTargetGoal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.navigation.WallClimberNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

/**
 * Implements the preview, glow, profile and idle-animation interfaces on top of a vanilla tamable
 * animal. Their state is held in the synced data keys and plain fields declared throughout the
 * class body.
 */
public class AntArsonistWorkerEntity extends TamableAnimal implements GeckoPreviewEntity, GeoEntity, DynamicGlowAccess, ModelProfileAccess, IdleAnimationAccess

 {
	/**
	 * When true, the preview controller plays its animation once and holds the last frame instead
	 * of looping it.
	 */
	private boolean geckoPreviewOneShot;

	@Override
	public String geckoIdleAnimationName() {
		return profileAnimation("animation.antgiant.idle");
	}

	@Override
	public void geckoSetPreviewOneShot(boolean once) {
		this.geckoPreviewOneShot = once;
	}

	/**
	 * Null means preview mode is off. An empty string means a static preview with no controller at
	 * all; any other value is the animation that the preview controller plays.
	 */
	private String geckoPreviewAnimation = null;

	/**
	 * Only stored here and returned by the getter below, with a default of 1.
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
		// A null animation becomes "", so configuring with null still turns preview mode on, in
		// its static form.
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
	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.defineId(AntArsonistWorkerEntity.class, EntityDataSerializers.BOOLEAN);
	/**
	 * Synced copy of the procedure animation name; setAnimation writes both this value and the
	 * local animationprocedure field, and save data stores this copy.
	 */
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.defineId(AntArsonistWorkerEntity.class, EntityDataSerializers.STRING);
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.defineId(AntArsonistWorkerEntity.class, EntityDataSerializers.STRING);
	public static final EntityDataAccessor<Boolean> DATA_following = SynchedEntityData.defineId(AntArsonistWorkerEntity.class, EntityDataSerializers.BOOLEAN);
	public static final EntityDataAccessor<Boolean> DATA_larvae = SynchedEntityData.defineId(AntArsonistWorkerEntity.class, EntityDataSerializers.BOOLEAN);
	public static final EntityDataAccessor<Boolean> DATA_patreon_reskin = SynchedEntityData.defineId(AntArsonistWorkerEntity.class, EntityDataSerializers.BOOLEAN);
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	private boolean swinging;
	private boolean lastloop;
	private long lastSwing;
	/**
	 * "empty" means no procedure animation is requested; movementPredicate plays only while it
	 * holds that value, and procedurePredicate resets it once a play-once animation ends.
	 */
	public String animationprocedure = "empty";
	/**
	 * Controller name that made the last setControllerAnimation request; an "empty" request from
	 * any other controller is ignored, so one caller cannot cancel another's animation.
	 */
	private String procedureControllerRequester = "";

	/**
	 * Tick of the last real movement seen while on a climbable surface; Long.MIN_VALUE means none,
	 * which is why the window check below fails at once.
	 */
	private long ultimateLastClimbMotionTick = Long.MIN_VALUE;
	/**
	 * While climbing, reports movement for three ticks after the last real displacement so the
	 * scurry loop does not flicker on slow wall steps. Example: movement at tick 100, none at tick
	 * 102, so 100 >= 99 and it still reports moving; at tick 104, 100 >= 101 fails and the plain
	 * displacement check decides.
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
			// Leaving the climbable surface drops the window, so a later climb starts with no
			// carried-over motion.
			this.ultimateLastClimbMotionTick = Long.MIN_VALUE;
		}
		return ultimateActualMotion(reported, this.getX() - this.xo, this.getY() - this.yo, this.getZ() - this.zo, this.onClimbable());
	}
	/**
	 * Movement means more than 0.001 blocks per tick, compared as a squared length against 1.0E-6;
	 * vertical motion counts only while climbing. Example: dx = dz = 0.0005 gives 5.0E-7, so not
	 * moving; any NaN or infinite delta also counts as not moving.
	 */
	private static boolean ultimateActualMotion(boolean reported, double dx, double dy, double dz, boolean climbing) {
		return Double.isFinite(dx) && Double.isFinite(dy) && Double.isFinite(dz)
				&& dx * dx + dz * dz + (climbing ? dy * dy : 0.0) > 1.0E-6;
	}

	public AntArsonistWorkerEntity(EntityType<AntArsonistWorkerEntity> type, Level world) {
		super(type, world);
		this.xpReward = 3;
		this.setNoAi(false);
	}

	/**
	 * Every accessor that the class reads must be defined here, including the private ones
	 * declared further down. A wall face of -1 means no wall, and an empty model profile means the
	 * default profile.
	 */
	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(CLIMBING_ALLOWED, false);
		builder.define(SPIDER_WALL_CONTACT, false);
		builder.define(SPIDER_WALL_FACE, -1);
		builder.define(SHOOT, false);
		builder.define(MODEL_PROFILE, "");
		builder.define(DYNAMIC_GLOW, "");
		builder.define(ANIMATION, "undefined");
		builder.define(TEXTURE, "antgiant");
		builder.define(DATA_following, false);
		builder.define(DATA_larvae, false);
		builder.define(DATA_patreon_reskin, false);
	}

	public void setTexture(String texture) {
		this.entityData.set(TEXTURE, texture);
	}

	public String getTexture() {
		return this.entityData.get(TEXTURE);
	}

	/**
	 * Wall-climbing navigation lets paths run up vertical block faces; onClimbable and travel then
	 * carry the actual climb.
	 */
	protected PathNavigation createNavigation(Level world) {
		return new WallClimberNavigation(this, world);
	}

	/**
	 * Lower numbers take priority. Several inherited goals are wrapped so that they also need a
	 * procedure to return true, and that check runs both when a goal starts and on every tick it
	 * continues.
	 */
	protected void registerGoals() {
		super.registerGoals();
		// Follows the owner at speed 1 only while WorkerFollowProcedure agrees, which lets that
		// procedure switch following on and off.
		this.goalSelector.addGoal(1, new FollowOwnerGoal(this, 1, (float) 5, (float) 20) {
			@Override
			public boolean canUse() {
				double x = AntArsonistWorkerEntity.this.getX();
				double y = AntArsonistWorkerEntity.this.getY();
				double z = AntArsonistWorkerEntity.this.getZ();
				Entity entity = AntArsonistWorkerEntity.this;
				Level world = AntArsonistWorkerEntity.this.level();
				return super.canUse() && WorkerFollowProcedure.execute(entity);
			}

			@Override
			public boolean canContinueToUse() {
				double x = AntArsonistWorkerEntity.this.getX();
				double y = AntArsonistWorkerEntity.this.getY();
				double z = AntArsonistWorkerEntity.this.getZ();
				Entity entity = AntArsonistWorkerEntity.this;
				Level world = AntArsonistWorkerEntity.this.level();
				return super.canContinueToUse() && WorkerFollowProcedure.execute(entity);
			}
		});
		// Attacks whatever the owner attacks, but only while AntOwnedProcedure returns true for
		// this entity.
		this.targetSelector.addGoal(2, new OwnerHurtTargetGoal(this) {
			@Override
			public boolean canUse() {
				double x = AntArsonistWorkerEntity.this.getX();
				double y = AntArsonistWorkerEntity.this.getY();
				double z = AntArsonistWorkerEntity.this.getZ();
				Entity entity = AntArsonistWorkerEntity.this;
				Level world = AntArsonistWorkerEntity.this.level();
				return super.canUse() && AntOwnedProcedure.execute(entity);
			}

			@Override
			public boolean canContinueToUse() {
				double x = AntArsonistWorkerEntity.this.getX();
				double y = AntArsonistWorkerEntity.this.getY();
				double z = AntArsonistWorkerEntity.this.getZ();
				Entity entity = AntArsonistWorkerEntity.this;
				Level world = AntArsonistWorkerEntity.this.level();
				return super.canContinueToUse() && AntOwnedProcedure.execute(entity);
			}
		});
		this.targetSelector.addGoal(3, new OwnerHurtByTargetGoal(this));
		// Hunts the two termite entity types; the two true flags require the target to be visible
		// and reachable.
		this.targetSelector.addGoal(4, new NearestAttackableTargetGoal(this, TermiteTunnelerWorkerEntity.class, true, true));
		this.targetSelector.addGoal(5, new NearestAttackableTargetGoal(this, TermiteTunnelerAlateEntity.class, true, true));
		this.goalSelector.addGoal(6, new EatBlockGoal(this));
		// Charges at 1.2 speed; the false flag stops the chase once the target is out of sight.
		this.goalSelector.addGoal(7, new MeleeAttackGoal(this, 1.2, false) {
			@Override
			protected boolean canPerformAttack(LivingEntity entity) {
				// Replaces the inherited reach test: 1.96 is a squared distance, so a hit lands
				// only within 1.4 blocks, with line of sight and the attack cooldown ready.
				return this.isTimeToAttack() && this.mob.distanceToSqr(entity) < 1.96 && this.mob.getSensing().hasLineOfSight(entity);
			}
		});
		// Retaliates against attackers while CheckOwnedProcedure allows it; setAlertOthers also
		// pulls nearby mobs of the same type into the fight.
		this.targetSelector.addGoal(8, new HurtByTargetGoal(this) {
			@Override
			public boolean canUse() {
				double x = AntArsonistWorkerEntity.this.getX();
				double y = AntArsonistWorkerEntity.this.getY();
				double z = AntArsonistWorkerEntity.this.getZ();
				Entity entity = AntArsonistWorkerEntity.this;
				Level world = AntArsonistWorkerEntity.this.level();
				return super.canUse() && CheckOwnedProcedure.execute(entity);
			}

			@Override
			public boolean canContinueToUse() {
				double x = AntArsonistWorkerEntity.this.getX();
				double y = AntArsonistWorkerEntity.this.getY();
				double z = AntArsonistWorkerEntity.this.getZ();
				Entity entity = AntArsonistWorkerEntity.this;
				Level world = AntArsonistWorkerEntity.this.level();
				return super.canContinueToUse() && CheckOwnedProcedure.execute(entity);
			}
		}.setAlertOthers());
		this.goalSelector.addGoal(9, new MoveBackToVillageGoal(this, 0.6, false));
		this.goalSelector.addGoal(10, new RandomStrollGoal(this, 1));
		this.goalSelector.addGoal(11, new RandomSwimmingGoal(this, 1.0, 40));
		this.goalSelector.addGoal(12, new RandomLookAroundGoal(this));
		this.goalSelector.addGoal(13, new FloatGoal(this));
	}

	@Override
	public SoundEvent getDeathSound() {
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("entity.generic.death"));
	}

	/**
	 * The hurt procedure runs on every call, even for the fire, fall and cactus damage that is
	 * then refused; returning false for those types means no health is lost and no hurt handling
	 * follows.
	 */
	@Override
	public boolean hurtServer(ServerLevel level, DamageSource damagesource, float amount) {
		double x = this.getX();
		double y = this.getY();
		double z = this.getZ();
		Level world = this.level();
		Entity entity = this;
		Entity sourceentity = damagesource.getEntity();
		Entity immediatesourceentity = damagesource.getDirectEntity();
		AntArsonistWorkerEntityIsHurtProcedure.execute(entity);
		if (damagesource.is(DamageTypes.IN_FIRE))
			return false;
		if (damagesource.is(DamageTypes.FALL))
			return false;
		if (damagesource.is(DamageTypes.CACTUS))
			return false;
		return super.hurtServer(level, damagesource, amount);
	}

	@Override
	public boolean fireImmune() {
		return true;
	}

	@Override
	public void die(DamageSource source) {
		// The vanilla death handling runs first, then the procedure gets the level and the
		// position where the entity died.
		super.die(source);
		AntArsonistWorkerEntityDiesProcedure.execute(this.level(), this.getX(), this.getY(), this.getZ(), this);
	}

	@Override
	public SpawnGroupData finalizeSpawn(ServerLevelAccessor world, DifficultyInstance difficulty, EntitySpawnReason reason, @Nullable SpawnGroupData livingdata) {
		// The spawn procedure runs after vanilla spawn setup, and the vanilla group data is
		// returned unchanged.
		SpawnGroupData retval = super.finalizeSpawn(world, difficulty, reason, livingdata);
		AntArsonistWorkerOnInitialEntitySpawnProcedure.execute(world, this.getX(), this.getY(), this.getZ(), this);
		return retval;
	}

	/**
	 * These keys must match the ones read in readAdditionalSaveData; the synced ANIMATION value is
	 * stored under "AnimationProcedure".
	 */
	@Override
	public void addAdditionalSaveData(ValueOutput valueOutput) {
		super.addAdditionalSaveData(valueOutput);
		valueOutput.putString("ModelProfile", this.getModelProfile());
		valueOutput.putString("GlowTextureOverride", this.getGlowTexture());
		valueOutput.putString("Texture", this.getTexture());
		valueOutput.putBoolean("Datafollowing", this.entityData.get(DATA_following));
		valueOutput.putBoolean("Datalarvae", this.entityData.get(DATA_larvae));
		valueOutput.putBoolean("Datapatreon_reskin", this.entityData.get(DATA_patreon_reskin));
		valueOutput.putString("AnimationProcedure", this.entityData.get(ANIMATION));
	}

	@Override
	public void readAdditionalSaveData(ValueInput valueInput) {
		super.readAdditionalSaveData(valueInput);
		// The order matters: setModelProfile resets the texture to "antgiant" and clears the glow,
		// so the texture and glow are read after it, or the saved values would be overwritten. A
		// missing profile gives "default", which setModelProfile stores as "".
		this.setModelProfile(valueInput.getStringOr("ModelProfile", "default"));
		this.setGlowTexture(valueInput.getStringOr("GlowTextureOverride", "default"));
		this.setTexture(valueInput.getStringOr("Texture", "antgiant"));
		// Only the synced value is restored here; the local animationprocedure field keeps "empty"
		// until setAnimation is called.
		this.entityData.set(ANIMATION, valueInput.getStringOr("AnimationProcedure", "undefined"));
		this.entityData.set(DATA_following, valueInput.getBooleanOr("Datafollowing", false));
		this.entityData.set(DATA_larvae, valueInput.getBooleanOr("Datalarvae", false));
		this.entityData.set(DATA_patreon_reskin, valueInput.getBooleanOr("Datapatreon_reskin", false));
	}

	/**
	 * Spawn eggs go to the inherited handling. The client only predicts the result: SUCCESS for
	 * the owner or for food, otherwise PASS. The server does the healing and taming.
	 */
	@Override
	public InteractionResult mobInteract(Player sourceentity, InteractionHand hand) {
		ItemStack itemstack = sourceentity.getItemInHand(hand);
		InteractionResult retval = InteractionResult.SUCCESS;
		if (itemstack.getItem()instanceof SpawnEggItem)

		{
			retval = super.mobInteract(sourceentity, hand);
		} else if (this.level().isClientSide()) {
			retval = (this.isTame() && this.isOwnedBy(sourceentity) || this.isFood(itemstack)) ? InteractionResult.SUCCESS : InteractionResult.PASS;
		} else {
			// A tamed animal reacts only to its owner; for anyone else retval stays SUCCESS and
			// nothing else happens.
			if (this.isTame()) {
				if (this.isOwnedBy(sourceentity)) {
					if (this.isFood(itemstack) && this.getHealth() < this.getMaxHealth()) {
						this.usePlayerItem(sourceentity, hand, itemstack);
						// Heals by the item's food nutrition, or by 1 if the item has no food
						// component.
						float nutrition = 1;
						FoodProperties foodproperties = itemstack.get(DataComponents.FOOD);
						if (foodproperties != null)
							nutrition = foodproperties.nutrition();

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
				// One chance in three per food item. EventHooks.onAnimalTame returns true when a
				// listener cancels the taming, and a cancelled attempt counts as a failure. Event
				// 7 is broadcast on success and event 6 otherwise.
				if (this.random.nextInt(3) == 0 && !EventHooks.onAnimalTame(this, sourceentity)) {
					this.tame(sourceentity);
					this.level().broadcastEntityEvent(this, (byte) 7);
				} else {
					this.level().broadcastEntityEvent(this, (byte) 6);
				}
				// Any taming attempt marks the mob as persistent, so it is not despawned.
				this.setPersistenceRequired();
				retval = InteractionResult.SUCCESS;
			} else {
				retval = super.mobInteract(sourceentity, hand);
				if (retval == InteractionResult.SUCCESS || retval == InteractionResult.CONSUME)
					this.setPersistenceRequired();
			}
		}
		return retval;
	}

	@Override
	public void baseTick() {
		// Climbing permission and target cleanup are decided on the server before the vanilla
		// tick, so that tick already sees the updated values; clients only read the synced result.
		if (!this.level().isClientSide())
			this.entityData.set(CLIMBING_ALLOWED, this.evaluateClimbingCondition());
		if (!this.level().isClientSide())
			this.clearInvalidAttackTarget();
		super.baseTick();
		if (!this.level().isClientSide()) {
			LivingEntity spiderTarget = this.getTarget();
			// A living target more than one block below blocks wall contact, so the mob does not
			// climb away from prey beneath it. Example: self at y=62, target at y=60; 60 >= 61
			// fails, so contact is cleared.
			boolean targetWithinClimbHeight = spiderTarget == null || !spiderTarget.isAlive() || spiderTarget.getY() >= this.getY() - 1.0;
			// Contact starts on a horizontal collision and stays on while the mob is airborne and
			// a wall is still within probe reach; riding or lacking climbing permission always
			// clears it.
			this.entityData.set(SPIDER_WALL_CONTACT, (this.horizontalCollision
					|| this.entityData.get(SPIDER_WALL_CONTACT) && !this.onGround() && this.findSpiderWallContact() != null)
					&& !this.isPassenger() && targetWithinClimbHeight && this.geckoClimbingAllowed());
			// The face found last tick is preferred, so the mob keeps the same wall when it
			// touches two. Direction's ordinal and 3D data value follow the same order, so
			// syncedSpiderWallFace rebuilds the same face.
			SpiderWallContact spiderWall = this.entityData.get(SPIDER_WALL_CONTACT) ? this.findSpiderWallContact(this.syncedSpiderWallFace()) : null;
			this.entityData.set(SPIDER_WALL_FACE, spiderWall == null ? -1 : spiderWall.direction().ordinal());
		}
		// The tick procedure runs on both the client and the server, after all of the wall state
		// is updated.
		AntArsonistWorkerOnEntityTickUpdateProcedure.execute(this.level(), this.getX(), this.getY(), this.getZ(), this);
		// Recomputes the bounding box every tick, so any size change from the procedures takes
		// effect at once.
		this.refreshDimensions();
	}

	@Override
	public EntityDimensions getDefaultDimensions(Pose pose) {
		// Shrinks the entity type's registered size by ten percent for every pose.
		return super.getDefaultDimensions(pose).scale((float) 0.9);
	}

	/**
	 * Breeding always produces a new worker of this type; the partner is not consulted.
	 */
	public AgeableMob getBreedOffspring(ServerLevel serverWorld, AgeableMob ageable) {
		return LanvirelModEntities.ANT_ARSONIST_WORKER.get().create(serverWorld, EntitySpawnReason.BREEDING);
	}

	public boolean isFood(ItemStack stack) {
		return false;
	}

	@Override
	public void aiStep() {
		// Advances the arm swing each tick; attackingPredicate reads that progress through
		// getAttackAnim.
		super.aiStep();
		this.updateSwingTime();
	}

	/**
	 * Registers no spawn placement rule for this entity.
	 */
	public static void init(RegisterSpawnPlacementsEvent event) {
	}

	public static AttributeSupplier.Builder createAttributes() {
		AttributeSupplier.Builder builder = Mob.createMobAttributes();
		builder = builder.add(Attributes.MOVEMENT_SPEED, 0.35);
		builder = builder.add(Attributes.MAX_HEALTH, 35);
		builder = builder.add(Attributes.ARMOR, 1);
		builder = builder.add(Attributes.ATTACK_DAMAGE, 4);
		builder = builder.add(Attributes.FOLLOW_RANGE, 60);
		builder = builder.add(Attributes.TEMPT_RANGE, 10);
		builder = builder.add(Attributes.STEP_HEIGHT, 0.6);
		builder = builder.add(Attributes.KNOCKBACK_RESISTANCE, 0.1);
		builder = builder.add(Attributes.ATTACK_KNOCKBACK, 0.2);
		return builder;
	}

	/**
	 * Runs only while no procedure animation is requested. Checks in order: real movement without
	 * sprinting gives scurrying, dying gives death, water gives scurrying, sprinting gives larvae,
	 * and anything else gives idle. Each name passes through profileAnimation first.
	 */
	private PlayState movementPredicate(AnimationTest<AntArsonistWorkerEntity> event) {
		this.profileGuard(event.controller());
		if (this.animationprocedure.equals("empty")) {
			if (this.ultimateAnimationMoving(event.isMoving()) && !this.isSprinting()) {
				return event.setAndContinue(RawAnimation.begin().thenLoop(this.profileAnimation("animation.antgiant.scurrying")));
			}
			if (this.isDeadOrDying()) {
				return event.setAndContinue(RawAnimation.begin().thenPlay(this.profileAnimation("animation.antgiant.death")));
			}
			if (this.isInWater()) {
				return event.setAndContinue(RawAnimation.begin().thenLoop(this.profileAnimation("animation.antgiant.scurrying")));
			}
			if (this.isSprinting()) {
				return event.setAndContinue(RawAnimation.begin().thenLoop(this.profileAnimation("animation.antgiant.larvae")));
			}
			return event.setAndContinue(RawAnimation.begin().thenLoop(this.profileAnimation("animation.antgiant.idle")));
		}
		return PlayState.STOP;
	}

	private PlayState attackingPredicate(AnimationTest<AntArsonistWorkerEntity> event) {
		this.profileGuard(event.controller());
		// A swing starts when the attack progress turns positive and none is in progress, and its
		// game time is recorded.
		if (this.getAttackAnim(event.renderState().getPartialTick()) > 0f && !this.swinging) {
			this.swinging = true;
			this.lastSwing = this.level().getGameTime();
		}
		// A swing lasts 7 game ticks. Example: started at 100, it ends once the game time reaches
		// 107.
		if (this.swinging && this.lastSwing + 7L <= this.level().getGameTime()) {
			this.swinging = false;
		}
		// Starts the attack once when nothing is playing or the previous attack has finished, so a
		// long swing does not restart the animation every frame.
		if (this.swinging && (event.controller().getCurrentAnimationPoint() == null || hasAnimationPlaybackFinished(event.controller()))) {
			TransitionAnimationController.play(event.controller(), RawAnimation.begin().then(this.profileAnimation("animation.antgiant.attack"), LoopType.PLAY_ONCE));
			return PlayState.CONTINUE;
		}
		if (hasAnimationPlaybackFinished(event.controller())) {
			return PlayState.STOP;
		}
		// Once idle, the controller stops; while an attack point is still playing, it continues.
		return event.controller().getCurrentAnimationPoint() == null ? PlayState.STOP : PlayState.CONTINUE;
	}

	/**
	 * Name of the procedure animation last started, so each new name is started only once;
	 * profileRelease resets it to force a replay.
	 */
	String prevAnim = "empty";

	private PlayState procedurePredicate(AnimationTest<AntArsonistWorkerEntity> event) {
		this.profileGuard(event.controller());
		if (this.animationprocedure.equals("empty")) {
			prevAnim = "empty";
			return PlayState.STOP;
		} else if (!this.animationprocedure.equals(prevAnim)) {
			// A name that differs from the last one starts at once through the transition
			// controller, under the profile's mapped name.
			TransitionAnimationController.play(event.controller(), RawAnimation.begin().thenPlay(this.profileAnimation(this.animationprocedure)));
			prevAnim = this.animationprocedure;
		} else if (hasPlayOnceAnimationFinished(event.controller())) {
			this.animationprocedure = "empty";
			prevAnim = "empty";
			return PlayState.STOP;
		}
		return PlayState.CONTINUE;
	}

	/**
	 * Counts as finished when the controller says so, or when the current point has finished and
	 * no bones are still being animated.
	 */
	private static boolean hasAnimationPlaybackFinished(AnimationController<?> controller) {
		if (controller.hasAnimationFinished())
			return true;
		AnimationPoint point = controller.getCurrentAnimationPoint();
		return point != null && point.hasFinished() && !controller.isAnimatingBones();
	}

	/**
	 * DEFAULT defers to the animation's own loop type, and LOOP or HOLD_ON_LAST_FRAME never count
	 * as finished. With no current point, a finished controller counts as done.
	 */
	private static boolean hasPlayOnceAnimationFinished(AnimationController<?> controller) {
		if (!hasAnimationPlaybackFinished(controller))
			return false;
		AnimationPoint point = controller.getCurrentAnimationPoint();
		if (point == null)
			return true;
		LoopType loop = point.loopType() == LoopType.DEFAULT ? point.animation().loopType() : point.loopType();
		return loop != LoopType.HOLD_ON_LAST_FRAME && loop != LoopType.LOOP;
	}

	/**
	 * Removes the body on the tenth death tick, replacing the inherited death handling entirely.
	 */
	protected void tickDeath() {
		++this.deathTime;
		if (this.deathTime == 10) {
			this.remove(Entity.RemovalReason.KILLED);
		}
	}

	public String getSyncedAnimation() {
		return this.entityData.get(ANIMATION);
	}

	/**
	 * Clearing the requester means a direct call takes over from any controller request;
	 * setControllerAnimation records its own name afterwards.
	 */
	public void setAnimation(String animation) {
		this.entityData.set(ANIMATION, animation);
		this.animationprocedure = animation;
		this.procedureControllerRequester = "";
	}

	public void applySyncedControllerAnimations() {
	}

	/**
	 * With a named controller, "empty" is ignored unless that same controller made the last
	 * request. Example: "a" requests "dig"; "b" sending "empty" does nothing; "a" sending "empty"
	 * clears it. Null or blank names set the animation directly.
	 */
	public void setControllerAnimation(String controller, String animation) {
		if (controller != null && !controller.isBlank()) {
			switch (controller) {
			default -> {
				if ("empty".equals(animation) && !controller.equals(this.procedureControllerRequester))
					return;
				this.setAnimation(animation);
				this.procedureControllerRequester = controller;
				return;
			}
			}
		}
		this.setAnimation(animation);
	}

	/**
	 * Every controller name, and null, reads the same shared procedure animation.
	 */
	public String getControllerAnimation(String controller) {
		if (controller != null && !controller.isBlank()) {
			switch (controller) {
			default -> {
				return this.animationprocedure;
			}
			}
		}
		return this.animationprocedure;
	}

	/**
	 * The choice between preview and normal controllers is made only when this method runs.
	 * Preview mode registers one "preview" controller, or none for a static preview; otherwise
	 * three controllers with a one-tick transition share the particle handler.
	 */
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		if (this.geckoPreviewActive()) {
			if (!this.geckoPreviewStatic()) {
				data.add(new TransitionAnimationController<>("preview", 0, event -> event.setAndContinue(this.geckoPreviewOneShot
						? RawAnimation.begin().thenPlayAndHold(this.geckoPreviewAnimation)
						: RawAnimation.begin().thenLoop(this.geckoPreviewAnimation))));
			}
			return;
		}
		data.add(new TransitionAnimationController<>("movement", 1, this::movementPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new TransitionAnimationController<>("attacking", 1, this::attackingPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new TransitionAnimationController<>("procedure", 1, this::procedurePredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
	}

	/** Particle effects already warned about, so a bad keyframe logs once instead of every frame. */
	private static final Set<String> UNKNOWN_PARTICLE_EFFECTS = ConcurrentHashMap.newKeySet();

	/** Spawns the particle named by a keyframe at the entity's mid-height. Effects that are not
	 * registered simple particle types spawn nothing and are logged once. */
	private void spawnKeyframeParticle(KeyFrameEvent<AntArsonistWorkerEntity, ParticleKeyframeData> event) {
		String effect = event.keyframeData().getEffect();
		Identifier id = Identifier.tryParse(effect);
		if (id != null && BuiltInRegistries.PARTICLE_TYPE.getValue(id) instanceof SimpleParticleType particle) {
			this.level().addParticle(particle, this.getX(), this.getY() + this.getBbHeight() * 0.5, this.getZ(), 0.0, 0.0, 0.0);
		} else if (UNKNOWN_PARTICLE_EFFECTS.add(effect)) {
			LanvirelMod.LOGGER.warn("Particle keyframe effect \"{}\" in AntArsonistWorker animations is not a registered particle id, so nothing is spawned", effect);
		}
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}

	/**
	 * Stores "" for the profile's default glow, "none" for no glow, or a full identifier string.
	 */
	private static final EntityDataAccessor<String> DYNAMIC_GLOW = SynchedEntityData.defineId(AntArsonistWorkerEntity.class, EntityDataSerializers.STRING);
	/**
	 * The last raw request and its normalized result, so repeating the same request skips
	 * normalization.
	 */
	private String lastGlowRequest;
	private String lastGlowSelection;
	/**
	 * Selection and profile that cachedGlowResource was resolved from; both must match for the
	 * cached value to be reused.
	 */
	private String cachedGlowKey;
	private String cachedGlowProfile;
	private Identifier cachedGlowResource;

	@Override
	public void setGlowTexture(String texture) {
		// Normalizes a glow request. It trims input; empty or "default" becomes "", which means
		// the profile's glow. "none" is lowercased. A bare name is expanded, so "fire" becomes
		// "lanvirel:textures/entities/fire.png".
		String selected;
		// A repeated request reuses the stored result and still writes it, because the synced
		// value may have changed since.
		if (Objects.equals(texture, this.lastGlowRequest) && this.lastGlowSelection != null) {
			selected = this.lastGlowSelection;
		} else {
			selected = texture == null ? "" : texture.trim();
			// Over-long or unparseable requests return early and leave the current glow unchanged.
			// A value that already has a namespace is kept as it is, so "minecraft:foo" gets no
			// ".png" appended.
			if (selected.length() > 256)
				return;
			if (!selected.isEmpty() && !selected.equalsIgnoreCase("default")) {
				if (selected.equalsIgnoreCase("none")) {
					selected = "none";
				} else {
					if (selected.indexOf(':') < 0) {
						if (!selected.startsWith("textures/"))
							selected = "textures/entities/" + selected;
						if (!selected.endsWith(".png"))
							selected += ".png";
						selected = "lanvirel:" + selected;
					}
					if (Identifier.tryParse(selected) == null)
						return;
				}
			} else {
				selected = "";
			}
			this.lastGlowRequest = texture;
			this.lastGlowSelection = selected;
		}
		// Writes only on a change, so an unchanged glow does not resend the synced value.
		if (!this.entityData.get(DYNAMIC_GLOW).equals(selected))
			this.entityData.set(DYNAMIC_GLOW, selected);
	}

	@Override
	public String getGlowTexture() {
		String value = this.entityData.get(DYNAMIC_GLOW);
		return value.isEmpty() ? "default" : value;
	}

	/**
	 * Recomputes only when the selection or the model profile has changed. An empty selection
	 * becomes "none" before profileGlow, which returns its input for every profile, so the default
	 * glow resolves to null. Example: "lanvirel:textures/entities/fire.png" has a colon and is
	 * parsed directly.
	 */
	public Identifier getDynamicGlowResource() {
		String selection = this.entityData.get(DYNAMIC_GLOW);
		String key = selection;
		String profile = this.getModelProfile();
		if (!Objects.equals(key, this.cachedGlowKey) || !Objects.equals(profile, this.cachedGlowProfile)) {
			this.cachedGlowProfile = profile;
			this.cachedGlowKey = key;
			String value = selection;
			if (value.isEmpty())
				value = "none";
			if (selection.isEmpty())
				value = this.profileGlow(value);
			if (!value.equals("none") && !value.contains(":")) {
				if (!value.startsWith("textures/"))
					value = "textures/entities/" + value;
				if (!value.endsWith(".png"))
					value += ".png";
				value = "lanvirel:" + value;
			}
			this.cachedGlowResource = value.equals("none") ? null : Identifier.tryParse(value);
		}
		return this.cachedGlowResource;
	}

	/**
	 * Holds "" for the default profile; getModelProfile reports that as "default".
	 */
	private static final EntityDataAccessor<String> MODEL_PROFILE = SynchedEntityData.defineId(AntArsonistWorkerEntity.class, EntityDataSerializers.STRING);

	/**
	 * Profile last seen by profileGuard, so that per-controller state is released once for each
	 * profile change.
	 */
	private String profileObserved = "default";

	/**
	 * Identity keys track each controller object by reference, recording the profile it last ran
	 * under.
	 */
	private final Map<Object, String> profileControllers = new IdentityHashMap<>();

	@Override
	public String getModelProfile() {
		String key = this.entityData.get(MODEL_PROFILE);
		return key.isEmpty() ? "default" : key;
	}

	/**
	 * Accepts only the default profile and the reskin profile; any other name is ignored. Setting
	 * the same reskin profile again does nothing, but setting default always resets the texture to
	 * "antgiant" and clears the glow selection.
	 */
	@Override
	public void setModelProfile(String requested) {
		if (requested == null)
			requested = "";
		requested = requested.trim();
		if (requested.equalsIgnoreCase("default"))
			requested = "";
		switch (requested) {
		case "", "patreon_reskin" -> {
			if (!requested.isEmpty() && this.entityData.get(MODEL_PROFILE).equals(requested))
				return;
			this.entityData.set(MODEL_PROFILE, requested);
			this.setTexture("antgiant");
			// Controllers are reset lazily by profileGuard; an empty glow selection falls back to the profile default.
			this.setGlowTexture("");
		}
		default -> {
		}
		}
	}

	/**
	 * Under the reskin profile, the five antgiant animations map to their termite counterparts, so
	 * "animation.antgiant.attack" becomes "animation.termite.attack". Other names, and every name
	 * under the default profile, pass through unchanged.
	 */
	@Override
	public String profileAnimation(String original) {
		if (original == null)
			return null;
		return switch (this.getModelProfile()) {
		case "patreon_reskin" -> switch (original) {
		case "animation.antgiant.idle" -> "animation.termite.idle";
		case "animation.antgiant.scurrying" -> "animation.termite.scurrying";
		case "animation.antgiant.death" -> "animation.termite.death";
		case "animation.antgiant.attack" -> "animation.termite.attack";
		case "animation.antgiant.larvae" -> "animation.termite.larvae";
		default -> original;
		};
		default -> original;
		};
	}

	/**
	 * The reskin profile replaces any requested texture with "termiteworker"; the default profile
	 * keeps the requested one.
	 */
	public String profileTexture(String original) {
		return switch (this.getModelProfile()) {
		case "patreon_reskin" -> "termiteworker";
		default -> original;
		};
	}

	/**
	 * Every profile currently returns its input unchanged.
	 */
	public String profileGlow(String original) {
		String modelProfile = this.getModelProfile();
		return switch (modelProfile) {
		default -> original;
		};
	}

	/**
	 * Called at the start of every predicate. A controller that has seen a different profile is
	 * passed to TotalAnimationController.clear, and the first predicate to see a new profile also
	 * releases the shared state.
	 */
	private void profileGuard(AnimationController controller) {
		String key = this.getModelProfile();
		String previous = this.profileControllers.get(controller);
		if (previous == null || !previous.equals(key))
			this.profileControllers.put(controller, key);
		if (previous != null && !previous.equals(key))
			TotalAnimationController.clear(controller);
		if (!key.equals(this.profileObserved)) {
			this.profileObserved = key;
			this.profileRelease("movement");
			this.profileRelease("attacking");
			this.profileRelease("procedure");
		}
	}

	/**
	 * Only the procedure controller keeps state here: resetting prevAnim makes procedurePredicate
	 * start the current animation again under the new profile's names.
	 */
	private void profileRelease(String controller) {
		switch (controller) {
		case "procedure" -> this.prevAnim = "empty";
		}
	}

	/**
	 * Set on the server each tick from evaluateClimbingCondition and read on both sides by the
	 * climbing checks.
	 */
	private static final EntityDataAccessor<Boolean> CLIMBING_ALLOWED = SynchedEntityData.defineId(AntArsonistWorkerEntity.class, EntityDataSerializers.BOOLEAN);

	public boolean geckoClimbingAllowed() {
		return this.entityData.get(CLIMBING_ALLOWED);
	}

	/**
	 * Climbing is allowed exactly when NotTamedConditionProcedure returns true for this entity.
	 */
	private boolean evaluateClimbingCondition() {
		Entity entity = this;
		Level world = this.level();
		double x = this.getX();
		double y = this.getY();
		double z = this.getZ();
		return NotTamedConditionProcedure.execute(entity);
	}

	private static final EntityDataAccessor<Boolean> SPIDER_WALL_CONTACT = SynchedEntityData.defineId(AntArsonistWorkerEntity.class, EntityDataSerializers.BOOLEAN);
	/**
	 * With permission and no vehicle, synced wall contact counts as climbable, so the inherited
	 * ladder movement and fall handling apply on walls.
	 */
	@Override
	public boolean onClimbable() {
		if (!this.geckoClimbingAllowed())
			return super.onClimbable();
		return super.onClimbable() || !this.isPassenger() && this.entityData.get(SPIDER_WALL_CONTACT);
	}

	/**
	 * Checked once, when the class loads; with the wall pose API mod present, both the built-in
	 * pose and the wall steering in steerAlongSpiderWall are disabled.
	 */
	private static final boolean HAS_AWC_WALL_POSE_API = ModList.get().isLoaded("awcapi");
	public boolean isSpiderWallPoseActive() {
		// The built-in wall pose is only used when the wall pose API mod is absent.
		return !HAS_AWC_WALL_POSE_API && this.isUsingSpiderWallClimb();
	}

	/**
	 * -1 means no wall; any other value is a Direction 3D data value.
	 */
	private static final EntityDataAccessor<Integer> SPIDER_WALL_FACE = SynchedEntityData.defineId(AntArsonistWorkerEntity.class, EntityDataSerializers.INT);

	/**
	 * The dying target being watched and how many consecutive checks it has been dying for,
	 * counting up to 3.
	 */
	private LivingEntity lastDeadAttackTarget;
	private int deadAttackTargetTicks;

	/**
	 * Returns null for -1; otherwise the face stored by baseTick.
	 */
	public Direction syncedSpiderWallFace() {
		int face = this.entityData.get(SPIDER_WALL_FACE);
		return face < 0 ? null : Direction.from3DDataValue(face);
	}

	/**
	 * The gap is the absolute distance to the wall along its axis, always below the 0.125 reach.
	 */
	public record SpiderWallContact(Direction direction, double gap) {
	}

	public SpiderWallContact findSpiderWallContact() {
		return findSpiderWallContact(null);
	}

	public SpiderWallContact findSpiderWallContact(Direction preferred) {
		// Probes each horizontal side a short reach out and returns the closest wall, taking the preferred face first if it touches.
		AABB box = this.getBoundingBox();
		Level level = this.level();
		double reach = 0.125;
		double nearest = reach;
		Direction wall = null;
		for (Direction direction : Direction.Plane.HORIZONTAL) {
			AABB probe = box.expandTowards(direction.getStepX() * reach, 0, direction.getStepZ() * reach);
			// Shapes.collide returns how far the box can move toward the side before hitting a
			// block, up to the reach. Example: a wall 0.05 blocks east gives 0.05, which is below
			// 0.125, so east is a contact.
			double gap = Shapes.collide(direction.getAxis(), box, level.getBlockCollisions(this, probe), direction.getAxisDirection().getStep() * reach);
			double magnitude = Math.abs(gap);
			if (direction == preferred && magnitude < reach)
				return new SpiderWallContact(direction, magnitude);
			// The strict comparison means that on a tie, the first side in the horizontal
			// iteration order wins.
			if (magnitude < nearest) {
				nearest = magnitude;
				wall = direction;
			}
		}
		return wall == null ? null : new SpiderWallContact(wall, nearest);
	}

	/**
	 * The wall climb needs a live entity, no vehicle, synced wall contact and climbing permission;
	 * the built-in pose and the steering both depend on it.
	 */
	public boolean isUsingSpiderWallClimb() {
		return this.isAlive() && !this.isPassenger() && this.entityData.get(SPIDER_WALL_CONTACT) && this.geckoClimbingAllowed();
	}

	/**
	 * Moves the mob along the wall itself and returns true; false hands the tick back to the
	 * inherited travel. Only an airborne, AI-driven mob that is not ridden, swimming or gliding is
	 * steered.
	 */
	private boolean steerAlongSpiderWall(Vec3 input) {
		if (HAS_AWC_WALL_POSE_API || !this.isEffectiveAi() || this.onGround() || this.isVehicle() || this.isInWater() || this.isInLava()
				|| this.isFallFlying() || !this.isUsingSpiderWallClimb())
			return false;
		// The input length, capped at 1, scales the speed, which is itself capped at 0.20 blocks
		// per tick; almost no input means no steering.
		double drive = Math.min(1.0, Math.hypot(input.x, input.z));
		double speed = Math.min(0.20, this.getSpeed() * drive);
		if (speed < 0.001)
			return false;
		SpiderWallContact contact = this.findSpiderWallContact();
		if (contact == null)
			return false;
		Direction wall = contact.direction();
		Vec3 look = this.getViewVector(1.0F);
		// Removes the look component pointing into the wall and keeps the parts along it. Example:
		// an east wall with look (0.6, 0, 0.8) leaves the tangent (0, 0, 0.8).
		double tangentX = wall.getStepX() == 0 ? look.x : 0.0;
		double tangentZ = wall.getStepZ() == 0 ? look.z : 0.0;
		double tangentY = look.y;
		LivingEntity target = this.getTarget();
		// A living target above tilts the climb upward and slows the sideways drift.
		if (target != null && target.isAlive() && target.getY() > this.getY()) {
			tangentX *= 0.65;
			tangentZ *= 0.65;
			tangentY += 0.25;
		}
		double tangentLength = Math.sqrt(tangentX * tangentX + tangentY * tangentY + tangentZ * tangentZ);
		// Scales the tangent to the chosen speed; the 0.1 floor stops a near-zero tangent from
		// producing a huge step. Example: speed 0.2 and length 0.8 give factor 0.25, so the step
		// along z is 0.2.
		double factor = speed / Math.max(0.1, tangentLength);
		// The step also pushes into the wall by the measured gap plus 0.01, so contact holds next
		// tick.
		double contactPush = contact.gap() + 0.01;
		this.resetFallDistance();
		this.move(MoverType.SELF, new Vec3(tangentX * factor + wall.getStepX() * contactPush, tangentY * factor, tangentZ * factor + wall.getStepZ() * contactPush));
		// Clearing the velocity stops the inherited physics from adding gravity or drift on top of
		// this manual step.
		this.setDeltaMovement(Vec3.ZERO);
		this.calculateEntityAnimation(true);
		return true;
	}

	/**
	 * Inherited movement runs only when the wall steering did not move the mob this tick.
	 */
	@Override
	public void travel(Vec3 input) {
		if (!steerAlongSpiderWall(input))
			super.travel(input);
	}
	/**
	 * Protects the owner and any ownable entity with the same owner UUID; an untamed or ownerless
	 * mob protects nothing.
	 */
	private boolean isProtectedPetTarget(Entity target) {
		if (!this.isTame() || target == null)
			return false;
		EntityReference<LivingEntity> owner = this.getOwnerReference();
		if (owner == null)
			return false;
		if (owner.getUUID().equals(target.getUUID()))
			return true;
		return target instanceof OwnableEntity owned
				&& owned.getOwnerReference() != null
				&& owner.getUUID().equals(owned.getOwnerReference().getUUID());
	}

	/**
	 * Combined with setTarget and doHurtTarget below, a protected target can never be picked, kept
	 * or struck.
	 */
	@Override
	public boolean canAttack(LivingEntity target) {
		return !this.isProtectedPetTarget(target) && super.canAttack(target);
	}

	@Override
	public void setTarget(@Nullable LivingEntity target) {
		// A protected target is replaced with null instead of being refused, so the call always
		// clears or sets the target.
		super.setTarget(this.isProtectedPetTarget(target) ? null : target);
	}

	@Override
	public boolean doHurtTarget(ServerLevel level, Entity target) {
		return !this.isProtectedPetTarget(target) && super.doHurtTarget(level, target);
	}

	/**
	 * Creative and spectator players are dropped at once. A dying target is dropped only after it
	 * has been dying for three consecutive checks; a new or living target resets the count.
	 * Example: checks one, two and three raise the count to 3, and the third check clears the
	 * target.
	 */
	private void clearInvalidAttackTarget() {
		LivingEntity target = this.getTarget();
		if (target instanceof Player player && (player.isCreative() || player.isSpectator())) {
			this.lastDeadAttackTarget = null;
			this.deadAttackTargetTicks = 0;
			this.setTarget(null);
			return;
		}
		if (target != null && target.isDeadOrDying()) {
			if (target != this.lastDeadAttackTarget) {
				this.lastDeadAttackTarget = target;
				this.deadAttackTargetTicks = 0;
			}
			if (this.deadAttackTargetTicks < 3)
				this.deadAttackTargetTicks++;
			if (this.deadAttackTargetTicks >= 3)
				this.setTarget(null);
		} else {
			this.lastDeadAttackTarget = null;
			this.deadAttackTargetTicks = 0;
		}
	}

}
