/*
 * Defines a large tamable spider mob that fights as a boss, can be fed until tamed, can be ridden,
 * and is animated through GeckoLib. The body itself refuses picks, attacks and collisions, and
 * hurtServer turns away player and projectile hits unless they come in through the attached
 * BonusAttackHitbox. That part forwards hits through ultimateHurtBonus into hurtServer and then
 * ultimateDamageHit, where separate immunity windows for sourced and sourceless damage apply.
 * Synced entity data carries the procedure clip name, the texture, the facing target and a rider
 * seat height that the client predicts and the server confirms. Three GeckoLib controllers read
 * shared fields such as animationprocedure on every frame, and a preview mode replaces them with a
 * single clip.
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

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.lanvirel.LanvirelMod;
import net.lanvirel.client.animation.MovementSpeedController;
import net.lanvirel.client.animation.TransitionAnimationController;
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
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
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
import net.minecraft.world.entity.EntityReference;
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
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.goal.target.OwnerHurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.OwnerHurtTargetGoal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.throwableitemprojectile.AbstractThrownPotion;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.Explosion;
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

import org.joml.Vector3f;

/**
 * The mob combines vanilla taming, riding and boss-bar behaviour with mod interfaces for previews,
 * rider seating, damage capping, bonus hitboxes and movement-scaled animation.
 */
public class SpiderColossusEntity extends TamableAnimal implements GeckoPreviewEntity, GeoEntity, DamageCapAccess, RiderBoneMount, BonusHitboxDebugSource,
	RiderProjectileShield, MovementAnimationAccess, AttackboxDimensions, IdleAnimationAccess {
	/**
	 * When a preview clip is set, true makes registerControllers play it once and hold the last
	 * frame, and false makes it loop.
	 */
	private boolean geckoPreviewOneShot;

	@Override
	public String geckoIdleAnimationName() {
		return "idle";
	}

	@Override
	public void geckoSetPreviewOneShot(boolean once) {
		geckoPreviewOneShot = once;
	}
	/**
	 * null means no preview is active. An empty string means a static preview that registers no
	 * controller at all. Any other value is the name of the clip to preview.
	 */
	@SuppressWarnings("WeakerAccess")
	private String geckoPreviewAnimation = null;
	private float geckoPreviewScale = 1.0f;

	// must run before the synched data ids below are defined
	static {
		HealthLimitSupport.raise();
	}

	/**
	 * The seat offset above this entity's Y and the id of the player it applies to; a rider id of
	 * -1 means no custom seat. positionRider uses the offset only while the id matches the first
	 * passenger.
	 */
	private static final EntityDataAccessor<Float> ULTIMATE_SEAT_Y = SynchedEntityData.defineId(SpiderColossusEntity.class,
		EntityDataSerializers.FLOAT);
	private static final EntityDataAccessor<Integer> ULTIMATE_SEAT_RIDER = SynchedEntityData.defineId(SpiderColossusEntity.class,
		EntityDataSerializers.INT);

	@Override
	public void geckoSetPreviewScale(float scale) {
		geckoPreviewScale = scale;
	}

	public float geckoPreviewScale() {
		return geckoPreviewScale;
	}

	@Override
	public void geckoPreviewConfigure(String animation) {
		// A null animation becomes the empty string, so configuring with null still turns the
		// preview on, in its static form.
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
	 * Game time of the last seat height the server accepted. The starting value lies far in the
	 * past, so positionRider's staleness check clears the seat until a real update arrives.
	 */
	private long ultimateSeatUpdateTick = -1000L;

	@Override
	public void ultimatePredictSeatHeight(Player rider, float height) {
		if (!level().isClientSide() || rider != getFirstPassenger() || rider.getVehicle() != this)
			return;
		// Infinite heights and finite heights beyond 256 blocks are dropped, leaving the current
		// seat as it is; NaN passes through and resets the seat instead. For example, 300 is
		// ignored, while NaN sets the offset to 0 and the rider id to -1.
		if (Float.isInfinite(height) || Float.isFinite(height) && Math.abs(height) > 256.0f)
			return;
		entityData.set(ULTIMATE_SEAT_Y, Float.isNaN(height) ? 0.0f : height);
		entityData.set(ULTIMATE_SEAT_RIDER, Float.isNaN(height) ? -1 : rider.getId());
		positionRider(rider);
	}

	@Override
	public void ultimateAcceptSeatHeight(Player rider, float height) {
		if (level().isClientSide() || rider != getFirstPassenger() || rider.getVehicle() != this)
			return;
		long now = level().getGameTime();
		if (now == ultimateSeatUpdateTick)
			return;
		if (Float.isInfinite(height) || Float.isFinite(height) && Math.abs(height) > 256.0f)
			return;
		ultimateSeatUpdateTick = now;
		entityData.set(ULTIMATE_SEAT_Y, Float.isNaN(height) ? 0.0f : height);
		entityData.set(ULTIMATE_SEAT_RIDER, Float.isNaN(height) ? -1 : rider.getId());
		positionRider(rider);
	}

	@Override
	protected void removePassenger(Entity passenger) {
		super.removePassenger(passenger);
		if (entityData.get(ULTIMATE_SEAT_RIDER) == passenger.getId()) {
			entityData.set(ULTIMATE_SEAT_RIDER, -1);
			entityData.set(ULTIMATE_SEAT_Y, 0.0f);
		}
	}

	@Override
	protected void positionRider(Entity passenger, Entity.MoveFunction move) {
		super.positionRider(passenger, move);
		// A seat with no accepted update for more than 20 ticks is dropped. For example, an update
		// accepted at game time 100 is still used at 120 and cleared at 121.
		if (!level().isClientSide() && level().getGameTime() - ultimateSeatUpdateTick > 20L) {
			entityData.set(ULTIMATE_SEAT_RIDER, -1);
			entityData.set(ULTIMATE_SEAT_Y, 0.0f);
		}
		if (passenger instanceof Player && passenger == getFirstPassenger()
			&& entityData.get(ULTIMATE_SEAT_RIDER) == passenger.getId()) {
			float height = entityData.get(ULTIMATE_SEAT_Y);
			// A non-finite stored height leaves the vanilla placement in force.
			if (Float.isFinite(height))
				move.accept(passenger, passenger.getX(), getY() + height, passenger.getZ());
		}
	}

	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.defineId(SpiderColossusEntity.class, EntityDataSerializers.BOOLEAN);
	/**
	 * ANIMATION mirrors animationprocedure whenever setAnimation runs and is saved with the
	 * entity. TEXTURE names the skin, with mega_goliath as the default.
	 */
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.defineId(SpiderColossusEntity.class, EntityDataSerializers.STRING);
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.defineId(SpiderColossusEntity.class, EntityDataSerializers.STRING);
	public static final EntityDataAccessor<Integer> DATA_ride_attack_cooldown = SynchedEntityData.defineId(SpiderColossusEntity.class,
		EntityDataSerializers.INT);
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	/**
	 * swinging and lastSwing latch one melee swing for attackingPredicate, so a short swing still
	 * starts the attack clip.
	 */
	private boolean swinging;
	private boolean lastloop;
	private long lastSwing;
	/**
	 * Name of the clip the procedure controller plays. "empty" means none, and the movement
	 * controller animates only while it is "empty".
	 */
	public String animationprocedure = "empty";
	/**
	 * Name of the controller that set the current procedure clip through setControllerAnimation.
	 * It is empty when the clip came from setAnimation.
	 */
	private String procedureControllerRequester = "";
	/**
	 * A red progress bar whose name and visibility are refreshed in baseTick. Players are added
	 * and removed as they start or stop tracking this entity.
	 */
	private final ServerBossEvent bossInfo = new ServerBossEvent(Mth.createInsecureUUID(random), ultimateBossBarName(), BossEvent.BossBarColor.RED,
		BossEvent.BossBarOverlay.PROGRESS);
	/**
	 * Tick counts of the last frame with real motion and of the last moving frame with a facing
	 * target. Long.MIN_VALUE means no motion has been seen yet.
	 */
	private long ultimateLastMovementTick = Long.MIN_VALUE;
	private long ultimateLastFacingMovementTick = Long.MIN_VALUE;
	private boolean ultimatePlayingDefaultTurn;

	/**
	 * Decides whether the walking clip should play, with a grace period so short stops do not
	 * flicker to idle. The grace is 10 ticks if the last movement happened while facing a target
	 * and 3 ticks otherwise. For example, with no target and motion last seen at tick 50, the
	 * result is moving through tick 53 and idle from tick 54.
	 */
	private boolean ultimateAnimationMoving(boolean reported) {
		long tick = tickCount;
		if (ultimateActualMotion(reported, getX() - xo, getY() - yo, getZ() - zo, false)) {
			ultimateLastMovementTick = tick;
			if (ultimateFacingTarget() != null)
				ultimateLastFacingMovementTick = tick;
			return true;
		}
		// A tick count lower than the recorded one means the counter restarted, so the entity is
		// treated as stopped.
		if (ultimateLastMovementTick == Long.MIN_VALUE || tick < ultimateLastMovementTick)
			return false;
		long stoppedFor = tick - ultimateLastMovementTick;
		// If a target appears within 10 ticks of stopping, the last movement is relabelled as
		// facing movement, which lengthens the grace period.
		if (stoppedFor <= 10L && ultimateFacingTarget() != null)
			ultimateLastFacingMovementTick = ultimateLastMovementTick;
		if (ultimateLastFacingMovementTick == ultimateLastMovementTick)
			return stoppedFor <= 10L;
		return stoppedFor <= 3L;
	}

	/**
	 * Motion counts when the squared horizontal step exceeds 1e-6, which is a step longer than
	 * 0.001 blocks. Vertical motion counts only when climbing is true, and non-finite deltas count
	 * as no motion.
	 */
	private static boolean ultimateActualMotion(boolean reported, double dx, double dy, double dz, boolean climbing) {
		if (!Double.isFinite(dx) || !Double.isFinite(dy) || !Double.isFinite(dz))
			return false;
		double horizontal = dx * dx + dz * dz;
		double threshold = 1.0e-6;
		return horizontal + (climbing ? dy * dy : 0.0D) > threshold;
	}

	/**
	 * Claims a block of consecutive entity ids from the shared counter, one for the body plus one
	 * per hitbox part, and keeps the first for itself. With one part and the counter at N, the
	 * body gets N+1, the part gets N+2 through setId, and the counter ends at N+2.
	 */
	public SpiderColossusEntity(EntityType<SpiderColossusEntity> type, Level world) {
		super(type, world);
		int entityId = ENTITY_COUNTER.getAndAdd(bonusAttackHitboxes.length + 1) + 1;
		setId(entityId);
		updateBonusAttackHitboxPosition();
		// The parts' old positions are set equal to their new ones, so the first rendered frame
		// does not interpolate from the origin.
		for (BonusAttackHitbox part : bonusAttackHitboxes) {
			part.setOldPosAndRot();
		}
		// Long.MIN_VALUE marks the yaw smoothing and the stationary-turn check as unsampled, and
		// -1 means no rider has been seen yet.
		ultimateVisualYawTick = Long.MIN_VALUE;
		ultimateTurningTick = Long.MIN_VALUE;
		ultimateTurningRiderId = -1;
		// These windows are final fields and must exist before any damage reaches
		// ultimateDamageHit.
		sourcedDamageWindow = new DamageImmunityWindow();
		unsourcedDamageWindow = new DamageImmunityWindow();
		xpReward = 1200;
		setNoAi(false);
		setPersistenceRequired();
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(ULTIMATE_SEAT_Y, 0.0f);
		builder.define(ULTIMATE_SEAT_RIDER, -1);
		builder.define(SHOOT, false);
		builder.define(ULTIMATE_FACING_TARGET, -1);
		builder.define(ANIMATION, "undefined");
		builder.define(TEXTURE, "mega_goliath");
		builder.define(DATA_ride_attack_cooldown, 0);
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
		// The player-targeting goal starts and keeps running only while NotTamedConditionProcedure
		// returns true for this entity.
		this.targetSelector.addGoal(3, new NearestAttackableTargetGoal(this, Player.class, false, false) {
			@Override
			public boolean canUse() {
				double x = SpiderColossusEntity.this.getX();
				double y = SpiderColossusEntity.this.getY();
				double z = SpiderColossusEntity.this.getZ();
				Entity entity = SpiderColossusEntity.this;
				Level world = SpiderColossusEntity.this.level();
				return super.canUse() && NotTamedConditionProcedure.execute(entity);
			}

			@Override
			public boolean canContinueToUse() {
				double x = SpiderColossusEntity.this.getX();
				double y = SpiderColossusEntity.this.getY();
				double z = SpiderColossusEntity.this.getZ();
				Entity entity = SpiderColossusEntity.this;
				Level world = SpiderColossusEntity.this.level();
				return super.canContinueToUse() && NotTamedConditionProcedure.execute(entity);
			}
		});
		this.goalSelector.addGoal(4, new SpacedMeleeAttackGoal(this, 1.2, true, 6.0));
		this.targetSelector.addGoal(5, new HurtByTargetGoal(this));
		// The random stroll starts and continues only while HasAttackTargetReturnProcedure returns
		// true for this entity.
		this.goalSelector.addGoal(6, new RandomStrollGoal(this, 1) {
			@Override
			public boolean canUse() {
				double x = SpiderColossusEntity.this.getX();
				double y = SpiderColossusEntity.this.getY();
				double z = SpiderColossusEntity.this.getZ();
				Entity entity = SpiderColossusEntity.this;
				Level world = SpiderColossusEntity.this.level();
				return super.canUse() && HasAttackTargetReturnProcedure.execute(entity);
			}

			@Override
			public boolean canContinueToUse() {
				double x = SpiderColossusEntity.this.getX();
				double y = SpiderColossusEntity.this.getY();
				double z = SpiderColossusEntity.this.getZ();
				Entity entity = SpiderColossusEntity.this;
				Level world = SpiderColossusEntity.this.level();
				return super.canContinueToUse() && HasAttackTargetReturnProcedure.execute(entity);
			}
		});
		this.goalSelector.addGoal(7, new FloatGoal(this));
	}

	//disable despawn
	@Override
	public boolean removeWhenFarAway(double distanceToClosestPlayer) {
		return false;
	}

	@Override
	public SoundEvent getAmbientSound() {
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("lanvirel:creepy_arthropod_large"));
	}

	@Override
	public SoundEvent getHurtSound(DamageSource ds) {
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("entity.spider.hurt"));
	}

	@Override
	public SoundEvent getDeathSound() {
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("entity.spider.death"));
	}

	@Override
	public boolean hurtServer(ServerLevel level, DamageSource damagesource, float amount) {
		if (damagesource.getEntity() != null && hasIndirectPassenger(damagesource.getEntity()))
			return false;
		if (!ultimateForwardingBonusDamage && !ProjectileImpact.allowsDamage(this, damagesource)
			&& (damagesource.is(DamageTypes.PLAYER_ATTACK) || damagesource.is(DamageTypeTags.IS_PROJECTILE)
				|| damagesource.getDirectEntity() instanceof Projectile) && !damagesource.is(DamageTypeTags.IS_EXPLOSION))
			return false;
		// This procedure runs before the immunity checks below, so it also fires for fire, poison,
		// fall and the other damage types that are then refused.
		SpiderMatriarchEntityIsHurtProcedure.execute(level(), getX(), getY(), getZ(), this);
		if (damagesource.is(DamageTypes.IN_FIRE))
			return false;
		// Thrown potions, lingering effect clouds and the mod loader's poison damage are all
		// ignored.
		if ((damagesource.getDirectEntity() instanceof AbstractThrownPotion) || (damagesource.getDirectEntity() instanceof AreaEffectCloud)
			|| damagesource.typeHolder().is(NeoForgeMod.POISON_DAMAGE))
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
		// Any damage left over goes through the per-source immunity window.
		return ultimateDamageHit(level, damagesource, amount);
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
	public SpawnGroupData finalizeSpawn(ServerLevelAccessor world, DifficultyInstance difficulty, EntitySpawnReason reason,
		@Nullable SpawnGroupData livingdata) {
		// The spawn procedure runs after vanilla spawn setup, so it sees the entity's finished
		// initial state.
		SpawnGroupData retval = super.finalizeSpawn(world, difficulty, reason, livingdata);
		SpiderPatriarchOnInitialEntitySpawnProcedure.execute(world, getX(), getY(), getZ(), this);
		return retval;
	}

	@Override
	public void addAdditionalSaveData(ValueOutput compound) {
		super.addAdditionalSaveData(compound);
		// The feed count keeps taming progress across reloads. The ride cooldown key is the
		// concatenated string "Dataride_attack_cooldown".
		compound.putInt("GeckoRendererTamingFeeds", ultimateTamingFeeds);
		compound.putString("Texture", this.getTexture());
		compound.putInt("Data" + "ride_attack_cooldown", this.entityData.get(DATA_ride_attack_cooldown));
		compound.putString("AnimationProcedure", this.entityData.get(ANIMATION));

	}

	@Override
	public void readAdditionalSaveData(ValueInput compound) {
		super.readAdditionalSaveData(compound);
		// The stored feed count is clamped to 0–2, the range ultimateTamingFeed works in.
		ultimateTamingFeeds = Math.max(0, Math.min(2, compound.getIntOr("GeckoRendererTamingFeeds", 0)));
		this.setTexture(compound.getStringOr("Texture", "mega_goliath"));
		this.entityData.set(ANIMATION, compound.getStringOr("AnimationProcedure", "undefined"));
		this.entityData.set(DATA_ride_attack_cooldown, compound.getIntOr("Data" + "ride_attack_cooldown", 0));
	}

	@Override
	public InteractionResult mobInteract(Player sourceentity, InteractionHand hand) {
		ItemStack itemstack = sourceentity.getItemInHand(hand);
		InteractionResult retval = InteractionResult.SUCCESS;

		itemstack.getItem();
		// Spawn eggs go straight to vanilla handling.
		if (itemstack.getItem() instanceof SpawnEggItem) {
			retval = super.mobInteract(sourceentity, hand);
		} else if (level().isClientSide()) {
			// On the client the answer is SUCCESS if the owner is clicking or the item is a golden
			// scarab, and PASS otherwise. This lets the hand swing before the server decides.
			retval = (isTame() && isOwnedBy(sourceentity) ? InteractionResult.SUCCESS : InteractionResult.PASS) == InteractionResult.SUCCESS
				|| isFood(itemstack) ? InteractionResult.SUCCESS : InteractionResult.PASS;
		} else {
			if (isTame()) {
				if (isOwnedBy(sourceentity)) {
					// An owner feeding a hurt colossus uses one item and heals by the food's
					// nutrition, or by 1 if the item has no food component.
					if (isFood(itemstack) && this.getHealth() < this.getMaxHealth()) {
						this.usePlayerItem(sourceentity, hand, itemstack);
						FoodProperties foodproperties = itemstack.get(DataComponents.FOOD);
						float nutrition = foodproperties != null ? (float) foodproperties.nutrition() : 1;
						this.heal(nutrition);
						retval = InteractionResult.SUCCESS;
					} else if (isFood(itemstack) && this.getHealth() < this.getMaxHealth()) {
						this.usePlayerItem(sourceentity, hand, itemstack);
						this.heal((float) 4);
						retval = InteractionResult.SUCCESS;
					} else {
						retval = super.mobInteract(sourceentity, hand);
					}
				}
			} else if (isFood(itemstack)) {
				// Feeding an untamed colossus uses one item and counts a feed. With the counter at
				// 0, the first scarab plays the failure effect, and the second tames it unless a
				// taming event listener cancels.
				this.usePlayerItem(sourceentity, hand, itemstack);
				if (ultimateTamingFeed() && !EventHooks.onAnimalTame(this, sourceentity)) {
					this.tame(sourceentity);
					this.level().broadcastEntityEvent(this, (byte) 7);
				} else {
					this.level().broadcastEntityEvent(this, (byte) 6);
				}
				this.setPersistenceRequired();
				retval = InteractionResult.SUCCESS;
			} else {
				retval = super.mobInteract(sourceentity, hand);
				// Other interactions keep vanilla behaviour, and the entity becomes persistent if
				// vanilla accepted them.
				if (retval == InteractionResult.SUCCESS || retval == InteractionResult.CONSUME)
					this.setPersistenceRequired();
			}
		}
		if (!this.level().isClientSide()) {
			sourceentity.startRiding(this);
		}
		ColossusRightClickedProcedure.execute(level(), this, sourceentity);
		return retval;
	}

	@Override
	public void baseTick() {
		// Dead or invalid targets are dropped before the vanilla tick, so this tick's AI does not
		// act on them.
		if (!level().isClientSide())
			clearInvalidAttackTarget();
		super.baseTick();
		if (!this.level().isClientSide()) {
			bossInfo.setName(ultimateBossBarName());
			bossInfo.setVisible(ultimateBossBarVisible());
			// Progress falls back to 0 when max health is 0, which avoids dividing by zero.
			bossInfo.setProgress(this.getMaxHealth() > 0.0f ? this.getHealth() / this.getMaxHealth() : 0.0f);
		}
		SpiderPatriarchOnEntityTickUpdateProcedure.execute(level(), getX(), getY(), getZ(), this);
		// Dimensions are recomputed every tick, so changes to the pose or scale take effect right
		// away.
		this.refreshDimensions();
	}

	@Override
	public EntityDimensions getDefaultDimensions(Pose pose) {
		// The vanilla size for the pose is scaled by 1.99.
		return super.getDefaultDimensions(pose).scale((float) 1.99);
	}

	@Override
	public boolean canFallInLove() {
		return false;
	}

	@Override
	public boolean canMate(Animal otherAnimal) {
		return false;
	}

	@Override
	public AgeableMob getBreedOffspring(ServerLevel serverWorld, AgeableMob ageable) {
		return null;
	}

	public boolean isFood(ItemStack stack) {
		// Golden scarabs are the only food, both for taming and for healing.
		return Ingredient.of(LanvirelModItems.GOLDEN_SCARAB.get()).test(stack);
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

	@Override
	public void startSeenByPlayer(ServerPlayer player) {
		super.startSeenByPlayer(player);
		// Visibility is refreshed before the player is added, so a newly tracking player does not
		// briefly see a stale bar.
		bossInfo.setVisible(ultimateBossBarVisible());
		bossInfo.addPlayer(player);
	}

	@Override
	public void stopSeenByPlayer(ServerPlayer player) {
		super.stopSeenByPlayer(player);
		bossInfo.removePlayer(player);
	}

	@Override
	public void customServerAiStep(ServerLevel serverLevel) {
		super.customServerAiStep(serverLevel);
		bossInfo.setProgress(this.getHealth() / this.getMaxHealth());
	}

	@Override
	public LivingEntity getControllingPassenger() {
		// A player in the first seat steers; otherwise vanilla decides who controls it.
		return this.getFirstPassenger() instanceof Player player ? player : super.getControllingPassenger();
	}

	@Override
	protected void tickRidden(Player controller, Vec3 travelVector) {
		super.tickRidden(controller, travelVector);
		// The body takes the rider's yaw and half the rider's pitch. Copying the yaw into yRotO as
		// well removes rotation interpolation, so the body turns in step with the rider.
		this.setRot(controller.getYRot(), controller.getXRot() * 0.5f);
		float yRot = this.getYRot();
		this.yHeadRot = yRot;
		this.yBodyRot = yRot;
		this.yRotO = yRot;
	}

	@Override
	protected Vec3 getRiddenInput(Player controller, Vec3 travelVector) {
		// Only strafe and forward input are used; vertical input is dropped.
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
		ultimateUpdateTargetFacing();
	}

	public static void init(RegisterSpawnPlacementsEvent event) {
	}

	/**
	 * Base attributes. The step height of 4 lets it walk up four-block ledges, and a knockback
	 * resistance of 1 makes it resist knockback fully.
	 */
	public static AttributeSupplier.Builder createAttributes() {
		AttributeSupplier.Builder builder = Mob.createMobAttributes();
		builder = builder.add(Attributes.MOVEMENT_SPEED, 0.28);
		builder = builder.add(Attributes.MAX_HEALTH, 1200);
		builder = builder.add(Attributes.ARMOR, 15);
		builder = builder.add(Attributes.ATTACK_DAMAGE, 60);
		builder = builder.add(Attributes.FOLLOW_RANGE, 200);
		builder = builder.add(Attributes.TEMPT_RANGE, 10);
		builder = builder.add(Attributes.STEP_HEIGHT, 4);
		builder = builder.add(Attributes.KNOCKBACK_RESISTANCE, 1);
		builder = builder.add(Attributes.ATTACK_KNOCKBACK, 1);
		return builder;
	}

	/**
	 * Chooses the base clip in priority order: a rider turning in place, movement, death, charging
	 * while sprinting without a rider, turning in place without a rider, and idle. It returns STOP
	 * while a procedure clip is active, which leaves the procedure controller in charge.
	 */
	private PlayState movementPredicate(AnimationTest<SpiderColossusEntity> event) {
		ultimatePlayingDefaultTurn = false;
		event.controller().setTransitionTicks(15);
		// Calling this once first computes this game tick's turning state, so the later calls in
		// the same tick reuse the cached value.
		isStationaryTurning();
		if (this.animationprocedure.equals("empty")) {
			if (this.getFirstPassenger() instanceof Player && isStationaryTurning()) {
				// A 2-tick blend makes the walk start promptly when a rider begins turning in
				// place.
				event.controller().setTransitionTicks(Math.min(2, 15));
				ultimatePlayingDefaultTurn = true;
				return event.setAndContinue(RawAnimation.begin().thenLoop("walking"));
			}
			// A player rider's movement uses the walk clip even while sprinting, because charge is
			// reserved for unridden sprints.
			if (ultimateAnimationMoving(event.isMoving()) && (!this.isSprinting() || this.getFirstPassenger() instanceof Player)) {
				return event.setAndContinue(RawAnimation.begin().thenLoop("walking"));
			}
			if (this.isDeadOrDying()) {
				return event.setAndContinue(RawAnimation.begin().thenPlay("death"));
			}
			if (this.isSprinting() && !(this.getFirstPassenger() instanceof Player)) {
				return event.setAndContinue(RawAnimation.begin().thenLoop("charge"));
			}
			if (isStationaryTurning()) {
				ultimatePlayingDefaultTurn = true;
				return event.setAndContinue(RawAnimation.begin().thenLoop("walking"));
			}
			if (this.isVehicle())
				event.controller().setTransitionTicks(Math.max(24, 15));
			return event.setAndContinue(RawAnimation.begin().thenLoop("idle"));
		}
		return PlayState.STOP;
	}

	/**
	 * A swing seen through getAttackAnim latches for 7 game ticks. For example, a swing latched at
	 * tick 200 is released at tick 207. The attack clip starts only when nothing is playing or the
	 * last clip has finished, so a swing never restarts a clip that is still playing.
	 */
	private PlayState attackingPredicate(AnimationTest<SpiderColossusEntity> event) {
		if (this.getAttackAnim(event.renderState().getPartialTick()) > 0f && !this.swinging) {
			this.swinging = true;
			this.lastSwing = this.level().getGameTime();
		}
		if (this.swinging && this.lastSwing + 7L <= this.level().getGameTime()) {
			this.swinging = false;
		}
		if (this.swinging && (event.controller().getCurrentAnimationPoint() == null || hasAnimationPlaybackFinished(event.controller()))) {
			TransitionAnimationController.play(event.controller(),
				RawAnimation.begin().then("attack", LoopType.PLAY_ONCE));
			return PlayState.CONTINUE;
		}
		if (hasAnimationPlaybackFinished(event.controller())) {
			return PlayState.STOP;
		}
		return event.controller().getCurrentAnimationPoint() == null ? PlayState.STOP : PlayState.CONTINUE;
	}

	/**
	 * The last clip the procedure controller started, so a new name can be told apart from one
	 * already playing.
	 */
	String prevAnim = "empty";

	/**
	 * Shared by all instances and safe for concurrent use, so each unknown effect name is logged
	 * only once.
	 */
	private static final Set<String> UNKNOWN_PARTICLE_EFFECTS = ConcurrentHashMap.newKeySet();

	/**
	 * Starts a clip when animationprocedure changes, and resets it to "empty" once a play-once
	 * clip ends. Looping and hold-on-last-frame clips keep running until the name changes. The
	 * reset changes only the local field, not the synced ANIMATION value.
	 */
	private PlayState procedurePredicate(AnimationTest<SpiderColossusEntity> event) {
		if (this.animationprocedure.equals("empty")) {
			prevAnim = "empty";
			return PlayState.STOP;
		}
		if (!this.animationprocedure.equals(prevAnim)) {
			TransitionAnimationController.play(event.controller(), RawAnimation.begin().thenPlay(this.animationprocedure));
			prevAnim = this.animationprocedure;
		} else if (hasPlayOnceAnimationFinished(event.controller())) {
			this.animationprocedure = "empty";
			prevAnim = "empty";
			return PlayState.STOP;
		}
		return PlayState.CONTINUE;
	}

	/**
	 * Treated as finished when the controller says so, or when the current point has finished and
	 * no bones are still moving.
	 */
	private static boolean hasAnimationPlaybackFinished(AnimationController<?> controller) {
		if (controller.hasAnimationFinished()) {
			return true;
		}
		AnimationPoint point = controller.getCurrentAnimationPoint();
		return point != null && point.hasFinished() && !controller.isAnimatingBones();
	}

	private static boolean hasPlayOnceAnimationFinished(AnimationController<?> controller) {
		if (!hasAnimationPlaybackFinished(controller)) {
			return false;
		}
		AnimationPoint point = controller.getCurrentAnimationPoint();
		if (point == null) {
			return true;
		}
		// A DEFAULT loop type on the point defers to the animation's own loop type.
		LoopType loopType = point.loopType() == LoopType.DEFAULT ? point.animation().loopType() : point.loopType();
		return loopType != LoopType.HOLD_ON_LAST_FRAME && loopType != LoopType.LOOP;
	}

	@Override
	protected void tickDeath() {
		// Removal waits until exactly the 100th death tick, giving the death clip five seconds to
		// play.
		++this.deathTime;
		if (this.deathTime == 100) {
			this.remove(Entity.RemovalReason.KILLED);
		}
	}

	public String getSyncedAnimation() {
		return this.entityData.get(ANIMATION);
	}

	public void setAnimation(String animation) {
		// Sets both the synced value and the local field that the controllers read, and clears the
		// requester, so any controller may later clear this clip.
		this.entityData.set(ANIMATION, animation);
		this.animationprocedure = animation;
		this.procedureControllerRequester = "";
	}

	public void applySyncedControllerAnimations() {
	}

	public void setControllerAnimation(String controller, String animation) {
		// A missing or blank controller name falls back to setAnimation. For example, after
		// controller "a" starts "attack", "empty" from "b" is ignored, while "empty" from "a"
		// clears it.
		if (controller == null || controller.isBlank()) {
			setAnimation(animation);
			return;
		}
		// only the controller that started the current animation may clear it
		if ("empty".equals(animation) && !controller.equals(this.procedureControllerRequester))
			return;
		setAnimation(animation);
		this.procedureControllerRequester = controller;
	}

	public String getControllerAnimation(String controller) {
		// There is a single procedure slot, so every controller name returns the same clip.
		return this.animationprocedure;
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		// In preview mode only one "preview" controller is registered, and none in the static
		// form, so the gameplay predicates never run.
		if (geckoPreviewActive()) {
			if (!geckoPreviewStatic()) {
				data.add(new MovementSpeedController<>("preview", 0,
					event -> event.setAndContinue(geckoPreviewOneShot
						? RawAnimation.begin().thenPlayAndHold(geckoPreviewAnimation)
						: RawAnimation.begin().thenLoop(geckoPreviewAnimation))));
			}

			return;
		}

		// Each gameplay controller blends over 15 ticks and spawns particles at keyframes through
		// spawnKeyframeParticle.
		data.add(new MovementSpeedController<>("movement", 15, this::movementPredicate)
			.setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new MovementSpeedController<>("attacking", 15, this::attackingPredicate)
			.setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new MovementSpeedController<>("procedure", 15, this::procedurePredicate)
			.setParticleKeyframeHandler(this::spawnKeyframeParticle));
	}

	private void spawnKeyframeParticle(KeyFrameEvent<SpiderColossusEntity, ParticleKeyframeData> event) {
		String effect = event.keyframeData().getEffect();
		// Only registered SimpleParticleType ids are spawned, at mid-height with no velocity.
		// Other ids, including strings that fail to parse, are logged once instead.
		Identifier id = Identifier.tryParse(effect);
		if (id != null && BuiltInRegistries.PARTICLE_TYPE.getValue(id) instanceof SimpleParticleType particle) {
			level().addParticle(particle, this.getX(), this.getY() + this.getBbHeight() * 0.5D, this.getZ(), 0.0D, 0.0D, 0.0D);
		} else if (UNKNOWN_PARTICLE_EFFECTS.add(effect)) {
			LanvirelMod.LOGGER.warn("Particle keyframe effect \"{}\" in SpiderColossus animations is not a registered particle id, so nothing is spawned", effect);
		}
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}
	/**
	 * A single 7 by 5 box placed 4.5 blocks above the feet with no sideways or forward offset. Its
	 * damage multiplier is 1, and its empty bone name keeps it active at all times.
	 */
	@SuppressWarnings("WeakerAccess")
	private final BonusAttackHitbox[] bonusAttackHitboxes = {
		new BonusAttackHitbox(this, "", 7, 5, 0, 4.5, 0, 1, "", "")};

	@Override
	public Entity geckoRendererBonusHitbox() {
		return bonusAttackHitboxes[0];
	}
	/**
	 * True while ultimateHurtBonus is calling hurtServer. This lets forwarded player and
	 * projectile hits through the body's own refusal.
	 */
	private boolean ultimateForwardingBonusDamage;

	@Override
	public boolean isMultipartEntity() {
		return true;
	}

	@Override
	public PartEntity<?>[] getParts() {
		return bonusAttackHitboxes;
	}

	@Override
	public void setId(int id) {
		super.setId(id);
		if (bonusAttackHitboxes == null)
			return;
		for (int i = 0; i < bonusAttackHitboxes.length; i++) {
			bonusAttackHitboxes[i].setId(id + i + 1);
		}
	}

	@Override
	public void setPos(double x, double y, double z) {
		super.setPos(x, y, z);
		updateBonusAttackHitboxPosition();
	}

	/**
	 * Places each part by rotating its right and forward offsets by the body yaw. At yaw 0,
	 * forward points along +Z and right along -X. With the offsets here, the part sits at the
	 * body's X and Z, 4.5 blocks up.
	 */
	private void updateBonusAttackHitboxPosition() {
		if (bonusAttackHitboxes == null)
			return;
		double yaw = Math.toRadians(yBodyRot);
		double sin = Math.sin(yaw);
		double cos = Math.cos(yaw);
		for (BonusAttackHitbox part : bonusAttackHitboxes) {
			part.setPos(getX() - cos * part.right - sin * part.forward,
				getY() + part.up,
				getZ() - sin * part.right + cos * part.forward);
		}
	}

	@Override
	public void tick() {
		// Old positions are recorded before the body moves and new ones are set after, so
		// rendering interpolates the parts along with the body.
		for (BonusAttackHitbox part : bonusAttackHitboxes) {
			part.setOldPosAndRot();
		}
		super.tick();
		updateBonusAttackHitboxPosition();
	}

	/**
	 * Hitbox part that relays clicks, damage and pushes to the parent colossus, scaling damage by
	 * its multiplier.
	 */
	private static final class BonusAttackHitbox extends PartEntity<SpiderColossusEntity> implements Part {
		private final EntityDimensions size;

		@Override
		public LivingEntity attackboxParent() {
			return getParent();
		}
		private final String name;
		private final double right;
		private final double up;
		private final double forward;
		private final float damageMultiplier;
		@SuppressWarnings("WeakerAccess")
		private final String bone;
		@SuppressWarnings("WeakerAccess")
		private final String controller;
		@SuppressWarnings("WeakerAccess")
		private boolean boneActive;
		@SuppressWarnings("WeakerAccess")
		private long ordinaryPoseStart;
		@SuppressWarnings("WeakerAccess")
		private int ordinaryBlendTicks;
		@SuppressWarnings("WeakerAccess")
		private Vector3f worldPose;
		@SuppressWarnings("WeakerAccess")
		private String ordinaryPoseClip = "";
		@SuppressWarnings("WeakerAccess")
		private Vector3f blendFrom;
		@SuppressWarnings("WeakerAccess")
		private Vector3f movementPose;
		@SuppressWarnings("WeakerAccess")
		private String sampledOverlay = "";
		@SuppressWarnings("WeakerAccess")
		private double sampledOverlayTime;
		@SuppressWarnings("WeakerAccess")
		private Vector3f pose;

		private BonusAttackHitbox(SpiderColossusEntity parent, String name, float width, float height, double right, double up, double forward,
			float damageMultiplier, String bone, String controller) {
			super(parent);
			this.name = name;
			this.bone = bone;
			this.controller = controller;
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
			return name;
		}

		@Override
		public float attackboxDamageMultiplier() {
			return damageMultiplier;
		}

		@Override
		public EntityDimensions getDimensions(Pose pose) {
			// size is null if this runs during the superclass constructor, before the field is
			// assigned.
			return size == null ? super.getDimensions(pose) : size;
		}

		@Override
		public boolean isPickable() {
			// The part can be targeted only while its bone is active and the parent is alive.
			return this.boneActive && (this.getParent()).isAlive();
		}

		@Override
		public boolean isPushable() {
			return false;
		}

		@Override
		public boolean is(Entity other) {
			// Counts as the parent, so checks that skip the parent skip this part too.
			return this == other || getParent() == other;
		}

		@Override
		public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
			// A player riding the colossus cannot interact with it through its own hitbox.
			if (player.getVehicle() == this.getParent())
				return InteractionResult.FAIL;
			if (!this.isPickable())
				return InteractionResult.PASS;
			// The hit location is shifted by the part's offset from the parent, so the parent
			// receives a location measured from itself.
			return this.getParent().interact(player, hand, location.add(getX() - this.getParent().getX(),
				getY() - this.getParent().getY(), getZ() - this.getParent().getZ()));
		}

		@Override
		public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
			if (!this.isPickable() || !AttackboxDimensions.canReceiveAttack(this, source))
				return false;
			// The part-hit marker is opened with try-with-resources, so it is closed even if the
			// parent's damage handling throws.
			try (AttackboxDimensions.PartHit hit = AttackboxDimensions.PartHit.open(this)) {
				return this.getParent().ultimateHurtBonus(level, source, amount * damageMultiplier);
			}
		}

		@Override
		public boolean hurtClient(DamageSource source) {
			return true;
		}

		@Override
		public void push(double x, double y, double z) {
			// Horizontal push strength becomes knockback on the parent. The components are negated
			// because knockback moves away from the direction it is given.
			double strength = Math.sqrt(x * x + z * z);
			if (strength > 0 && this.getParent().isAlive())
				this.getParent().knockback(strength, -x, -z);
		}

		@Override
		protected void defineSynchedData(SynchedEntityData.Builder builder) {
		}

		@Override
		protected void readAdditionalSaveData(ValueInput valueInput) {
		}

		@Override
		protected void addAdditionalSaveData(ValueOutput valueOutput) {
		}

		@Override
		public boolean shouldBeSaved() {
			return false;
		}
	}

	@Override
	public String ultimateRiderBone() {
		return "ride_bone";
	}

	@Override
	public boolean ultimateRiderCameraFollow() {
		return true;
	}

	/**
	 * Sends part damage through the normal hurtServer path with the forwarding flag set. The
	 * previous flag value is restored in finally, so a nested call cannot leave it switched on.
	 */
	public boolean ultimateHurtBonus(ServerLevel level, DamageSource source, float amount) {
		boolean previous = ultimateForwardingBonusDamage;
		ultimateForwardingBonusDamage = true;
		try {
			boolean accepted = hurtServer(level, source, amount);
			// An accepted, positive hit from a living attacker is recorded as that attacker's last
			// hurt mob.
			if (accepted && amount > 0.0f && source.getEntity() instanceof LivingEntity attacker && attacker != this)
				attacker.setLastHurtMob(this);
			return accepted;
		} finally {
			ultimateForwardingBonusDamage = previous;
		}
	}

	@Override
	public boolean isPickable() {
		return false;
	}

	@Override
	public boolean isAttackable() {
		return false;
	}

	@Override
	public boolean canCollideWith(Entity other) {
		return false;
	}

	@Override
	public boolean canBeCollidedWith(Entity other) {
		return false;
	}

	@Override
	public void push(Entity other) {
	}
	/**
	 * Id of the entity the colossus visually faces, written by the server and read on both sides;
	 * -1 means none.
	 */
	private static final EntityDataAccessor<Integer> ULTIMATE_FACING_TARGET = SynchedEntityData.defineId(SpiderColossusEntity.class,
		EntityDataSerializers.INT);
	private long ultimateVisualYawTick;
	private float ultimateVisualYawPrevious;
	private float ultimateVisualYawCurrent;
	private long ultimateTurningTick;
	private float ultimateTurningYaw;
	private double ultimateTurningX;
	private double ultimateTurningZ;
	private int ultimateTurningHold;
	private int ultimateTurningRiderId;
	private boolean ultimateTurningActive;

	private void ultimateUpdateTargetFacing() {
		// Runs on the server only, and writes only when the id changes, so the synced value is not
		// marked dirty every tick.
		if (level().isClientSide())
			return;
		LivingEntity target = getTarget();
		boolean allowed = target != null && target.isAlive() && isAlive() && !isSleeping() && !isPassenger();
		int id = allowed ? target.getId() : -1;
		if (this.entityData.get(ULTIMATE_FACING_TARGET) != id)
			this.entityData.set(ULTIMATE_FACING_TARGET, id);
	}

	public LivingEntity ultimateFacingTarget() {
		if (!isAlive() || isSleeping() || isPassenger())
			return null;
		// Resolves the synced id on either side. A missing, non-living or dead entity gives null.
		Entity target = level().getEntity(this.entityData.get(ULTIMATE_FACING_TARGET));
		return target instanceof LivingEntity living && living.isAlive() ? living : null;
	}

	/**
	 * Turns the visual yaw toward the facing target at most 100 degrees per second, which is 5
	 * degrees per tick, and then interpolates by partial. For example, from 0° with a target at
	 * dx=-1 and dz=0, the desired yaw is 90°, the tick advances to 5°, and partial 0.5 returns
	 * 2.5°.
	 */
	public float ultimateSampleVisualYaw(float partial, float baseline) {
		// Dead, sleeping or riding states return the baseline and reset the smoothing, so it
		// restarts from the baseline later.
		if (!isAlive() || isSleeping() || isPassenger()) {
			ultimateVisualYawTick = Long.MIN_VALUE;
			return baseline;
		}
		if (!Float.isFinite(baseline))
			baseline = 0.0f;
		long now = tickCount;
		long elapsed = now - ultimateVisualYawTick;
		float rate = 100f;
		if (!Float.isFinite(rate) || rate <= 0.0f)
			rate = 180.0f;
		// A first sample, or a tick count that went backwards, starts again from the wrapped
		// baseline.
		if (ultimateVisualYawTick == Long.MIN_VALUE || elapsed < 0L) {
			ultimateVisualYawPrevious = Mth.wrapDegrees(baseline);
			elapsed = 1L;
		} else if (elapsed > 0L) {
			ultimateVisualYawPrevious = ultimateVisualYawCurrent;
			elapsed = 1L;
		}
		// The target yaw is advanced once per tick; repeated calls within the same tick only
		// change the interpolation.
		if (ultimateVisualYawTick != now) {
			float desired = yBodyRot;
			LivingEntity target = ultimateFacingTarget();
			boolean facing = false;
			if (target != null) {
				double dx = target.getX() - getX();
				double dz = target.getZ() - getZ();
				if (dx * dx + dz * dz > 1.0e-10) {
					desired = (float) Math.toDegrees(Math.atan2(-dx, dz));
					facing = true;
				}
			}
			if (!Float.isFinite(desired))
				desired = baseline;
			float limit = rate / 20.0f * elapsed;
			ultimateVisualYawCurrent = Mth.wrapDegrees(ultimateVisualYawPrevious
				+ Mth.clamp(Mth.wrapDegrees(desired - ultimateVisualYawPrevious), -limit, limit));
			ultimateVisualYawTick = now;
		}
		if (!Float.isFinite(partial))
			partial = 0.0f;
		return Mth.wrapDegrees(ultimateVisualYawPrevious
			+ Mth.wrapDegrees(ultimateVisualYawCurrent - ultimateVisualYawPrevious) * Mth.clamp(partial, 0.0f, 1.0f));
	}

	/**
	 * Computed once per game tick and cached in ultimateTurningActive. Without a rider, it detects
	 * a yaw change of at least 0.5° while staying within 0.01 blocks over one tick. For example, a
	 * turn at tick 10 sets the hold to 3, ticks 11 and 12 stay active as the hold falls to 2 and
	 * 1, and tick 13 ends it.
	 */
	private boolean isStationaryTurning() {
		long tick = level().getGameTime();
		if (ultimateTurningTick != tick) {
			float yaw = yBodyRot;
			yaw = ultimateSampleVisualYaw(1.0f, yBodyRot);
			Entity rider = getFirstPassenger();
			int riderId = rider instanceof Player ? rider.getId() : -1;
			// With a player rider, the rider's yaw decides the turn rather than the smoothed body
			// yaw.
			if (riderId != -1)
				yaw = rider.getYRot();
			boolean sameRider = riderId == ultimateTurningRiderId;
			ultimateTurningRiderId = riderId;
			long elapsed = ultimateTurningTick == Long.MIN_VALUE ? 0L : tick - ultimateTurningTick;
			double dx = getX() - ultimateTurningX;
			double dz = getZ() - ultimateTurningZ;
			boolean stationary = elapsed == 1L && dx * dx + dz * dz < 0.0001;
			if (riderId != -1) {
				// Ridden checks need the same rider, 1–4 ticks since the last sample, and drift
				// under 0.02 blocks per tick. A rider change breaks stationarity in both cases.
				stationary = sameRider && elapsed >= 1L && elapsed <= 4L
					&& dx * dx + dz * dz < 0.0004 * elapsed * elapsed;
			} else if (!sameRider) {
				stationary = false;
			}
			boolean eligible = stationary && this.onGround() && isAlive() && !isSleeping() && !isPassenger();
			float turn = Math.abs(Mth.wrapDegrees(yaw - ultimateTurningYaw));
			if (eligible && Float.isFinite(yaw)) {
				if (turn >= 0.5f) {
					// A ridden turn holds for 5 checks and an unridden one for 3, which bridges
					// single frames with no yaw change.
					ultimateTurningHold = riderId != -1 ? 5 : 3;
				} else if (ultimateTurningHold > 0) {
					ultimateTurningHold--;
				}
			} else {
				ultimateTurningHold = 0;
			}
			ultimateTurningActive = eligible && ultimateTurningHold > 0;
			ultimateTurningTick = tick;
			ultimateTurningYaw = yaw;
			ultimateTurningX = getX();
			ultimateTurningZ = getZ();
		}
		return ultimateTurningActive;
	}

	private boolean ultimateBossBarVisible() {
		Entity entity = this;
		Level world = level();
		double x = getX();
		double y = getY();
		double z = getZ();
		// The bar shows only while NotTamedConditionProcedure returns true and health is below
		// 95%. For example, at the 1200 maximum health the bar appears below 1140.
		if (!NotTamedConditionProcedure.execute(entity))
			return false;
		return this.getMaxHealth() > 0.0f && this.getHealth() < this.getMaxHealth() * 95.0f / 100.0;
	}

	private Component ultimateBossBarName() {
		return ultimateBossColour(getDisplayName());
	}

	/**
	 * Copies the component and recolours it and all its siblings recursively with a fixed colour,
	 * leaving the display name untouched.
	 */
	private MutableComponent ultimateBossColour(Component original) {
		MutableComponent copy = original.copy();
		copy.setStyle(copy.getStyle().withColor(0xFFB799));
		for (int i = 0; i < copy.getSiblings().size(); i++) {
			copy.getSiblings().set(i, ultimateBossColour(copy.getSiblings().get(i)));
		}
		return copy;
	}

	@Override
	public void makeStuckInBlock(BlockState state, Vec3 multiplier) {
		// Cobwebs do not slow this entity; other blocks keep vanilla behaviour.
		if (state.getBlock() instanceof WebBlock)
			return;
		super.makeStuckInBlock(state, multiplier);
	}

	/**
	 * Successful feeds toward taming, kept between 0 and 2.
	 */
	@SuppressWarnings("WeakerAccess")
	private int ultimateTamingFeeds;
	/**
	 * Damage with an attacking entity and damage without one keep separate immunity windows, so
	 * one kind does not block the other.
	 */
	private final DamageImmunityWindow sourcedDamageWindow;
	private final DamageImmunityWindow unsourcedDamageWindow;
	private DamageImmunityWindow currentDamageWindow;
	private LivingEntity lastDeadAttackTarget;
	private int deadAttackTargetTicks;

	/**
	 * Counts a feed up to 2 and reports whether 2 has been reached. Once at 2, later feeds also
	 * report true, including after a cancelled taming.
	 */
	private boolean ultimateTamingFeed() {
		if (ultimateTamingFeeds < 2)
			ultimateTamingFeeds++;
		return ultimateTamingFeeds >= 2;
	}

	/**
	 * The immunity length in ticks comes from GlobalDamageImmunityProcedure, rounded and clamped
	 * to 0–12000. A non-finite result falls back to 10.
	 */
	private int ultimateDamageTicks(double damageamount, DamageSource source) {
		Entity sourceentity = source == null ? null : source.getEntity();
		Entity entity = this;
		Level world = level();
		double x = getX();
		double y = getY();
		double z = getZ();
		double duration = GlobalDamageImmunityProcedure.execute(entity, sourceentity, damageamount);
		return Double.isFinite(duration) ? (int) Math.max(0L, Math.min(12000L, Math.round(duration))) : 10;
	}

	/**
	 * expiresAt is the game time when the window ends; lastHit stores the vanilla lastHurt value
	 * for this window.
	 */
	private static final class DamageImmunityWindow {
		long expiresAt;
		float lastHit;
	}

	/**
	 * Works with vanilla's rule that while invulnerableTime is above 10, only damage exceeding
	 * lastHurt applies. The chosen window's remaining time plus 10 is loaded into the timer before
	 * the vanilla call. For example, a window ending at 1015 gives a timer of 17 at game time
	 * 1008, so only excess damage lands.
	 */
	private boolean ultimateDamageHit(ServerLevel level, DamageSource source, float amount) {
		DamageImmunityWindow window = source.getEntity() == null ? unsourcedDamageWindow : sourcedDamageWindow;
		DamageImmunityWindow previousWindow = currentDamageWindow;
		int previousTimer = invulnerableTime;
		float previousHit = lastHurt;
		long now = level().getGameTime();
		// currentDamageWindow is normally null outside this method, so each top-level hit reloads
		// the timer from its own window.
		if (window != previousWindow) {
			long remaining = Math.min(12000L, window.expiresAt - now);
			invulnerableTime = remaining > 0L ? (int) remaining + 10 : 0;
			lastHurt = window.lastHit;
		}
		currentDamageWindow = window;
		try {
			int before = invulnerableTime;
			float healthBefore = getHealth();
			boolean fresh = before <= 10 || source.is(DamageTypeTags.BYPASSES_COOLDOWN);
			boolean accepted = super.hurtServer(level, source, amount);
			// After a fresh hit that started a vanilla cooldown, the length is recomputed from the
			// health actually lost. A duration of 15 at game time 1000 gives a timer of 25 and an
			// expiry at 1015, while a duration of 0 clears the timer.
			if (fresh && invulnerableTime > 10 && (accepted || invulnerableTime != before)) {
				double damageamount = Math.max(0.0D, (double) healthBefore - getHealth());
				int duration = ultimateDamageTicks(damageamount, source);
				invulnerableTime = duration == 0 ? 0 : duration + 10;
				window.expiresAt = now + duration;
			}
			window.lastHit = lastHurt;
			return accepted;
		} finally {
			currentDamageWindow = previousWindow;
			// Only a nested call that switched windows restores the outer window's timer and
			// lastHurt.
			if (previousWindow != null && previousWindow != window) {
				invulnerableTime = previousTimer;
				lastHurt = previousHit;
			}
		}
	}

	public float ultimateApplyDamageCap(float reduced) {
		return ultimateApplyDamageCap(reduced, null);
	}

	/**
	 * Passes through very large amounts, generic kill damage, non-positive or NaN amounts, and
	 * hits that absorption fully covers. Anything else is capped at 60 plus absorption. For
	 * example, 100 damage with 10 absorption becomes 70, costing 60 health.
	 */
	@Override
	public float ultimateApplyDamageCap(float reduced, DamageSource source) {
		if (reduced >= 1.0e9f || source != null && source.is(DamageTypes.GENERIC_KILL))
			return reduced;
		Entity sourceentity = source == null ? null : source.getEntity();
		if (reduced <= 0.0f || !Float.isFinite(reduced))
			return reduced;
		double absorption = Math.max(0.0f, getAbsorptionAmount());
		double damageamount = Math.max(0.0, reduced - absorption);
		if (damageamount <= 0.0)
			return reduced;
		Entity entity = this;
		Level world = level();
		double x = getX();
		double y = getY();
		double z = getZ();
		double cap = 60.0D;
		if (!Double.isFinite(cap))
			return reduced;
		return (float) Math.min(reduced, Math.max(0.0D, cap) + absorption);
	}

	@Override
	protected boolean canAddPassenger(Entity sourceentity) {
		if (!super.canAddPassenger(sourceentity))
			return false;
		if (level().isClientSide())
			return true;
		Entity entity = this;
		Level world = level();
		double x = getX();
		double y = getY();
		double z = getZ();
		return TamedBySourceProcedure.execute(entity, sourceentity);
	}

	@Override
	public boolean ultimateIgnoreRiderProjectile(Entity owner) {
		// Projectiles owned by anyone riding this entity, directly or through another passenger,
		// are ignored.
		return owner != null && hasIndirectPassenger(owner);
	}

	@Override
	public double movementAnimationMultiplier(String clip) {
		if (clip == null || geckoPreviewActive())
			return Double.NaN;
		if (ultimatePlayingDefaultTurn && "walking".equals(clip))
			return 1.0D;
		if ("walking".equals(clip))
			return MovementAnimationAccess.factor(getX() - xo, getY() - yo, getZ() - zo, false, 4.0d, 0.0d, 1.3d);
		return Double.NaN;
	}

	/**
	 * When tamed, protects the owner and any entity with the same owner. A null owner reference
	 * protects no one.
	 */
	private boolean isProtectedPetTarget(Entity target) {
		if (!this.isTame() || target == null)
			return false;
		EntityReference<LivingEntity> owner = getOwnerReference();
		if (owner == null)
			return false;
		if (owner.getUUID().equals(target.getUUID()))
			return true;
		return target instanceof OwnableEntity ownable
			&& ownable.getOwnerReference() != null
			&& owner.getUUID().equals(ownable.getOwnerReference().getUUID());
	}

	@Override
	public boolean canAttack(LivingEntity target) {
		return !isProtectedPetTarget(target) && super.canAttack(target);
	}

	@Override
	public void setTarget(@Nullable LivingEntity target) {
		super.setTarget(isProtectedPetTarget(target) ? null : target);
	}

	@Override
	public boolean doHurtTarget(ServerLevel level, Entity target) {
		return !isProtectedPetTarget(target) && super.doHurtTarget(level, target);
	}

	/**
	 * Creative or spectator players are dropped at once. A dying target is dropped on the third
	 * consecutive check that sees it dying, and the count restarts when the target changes or
	 * recovers.
	 */
	private void clearInvalidAttackTarget() {
		LivingEntity target = getTarget();
		if (target instanceof Player player && (player.isCreative() || player.isSpectator())) {
			lastDeadAttackTarget = null;
			deadAttackTargetTicks = 0;
			setTarget(null);
			return;
		}
		if (target == null || !target.isDeadOrDying()) {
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
			setTarget(null);
	}

}
