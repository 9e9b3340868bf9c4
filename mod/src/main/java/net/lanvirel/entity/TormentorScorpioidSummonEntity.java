/*
 * Defines a flying, persistent boss summon whose behaviour is spread over procedure classes for
 * spawn setup, per-tick updates, hurt and death events, and goal gating. Damage enters through
 * hurtServer, which rejects several damage types and sends the rest to ultimateDamageHit. There,
 * separate immunity windows for hits with and without an attacking entity are swapped in and out
 * of the entity's single invulnerableTime and lastHurt pair. One PartEntity hitbox follows the
 * body, forwards hits, clicks and pushes to the parent, and takes the entity ids reserved right
 * after the parent's. On the client, the movement, attacking and procedure GeckoLib controllers
 * share animationprocedure, which is set through setAnimation and setControllerAnimation, so
 * movement clips give way to procedure clips.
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

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import javax.annotation.Nullable;

import net.lanvirel.LanvirelMod;
import net.lanvirel.client.animation.TransitionAnimationController;
import net.lanvirel.procedures.BossDeathProcedure;
import net.lanvirel.procedures.GlobalDamageImmunityProcedure;
import net.lanvirel.procedures.GoToTormentorProcedure;
import net.lanvirel.procedures.TormentorScorpioidSummonOnEntityTickUpdateProcedure;
import net.lanvirel.procedures.TormentorScorpioidSummonOnInitialEntitySpawnProcedure;
import net.lanvirel.procedures.TormentorVoidlasherSummonEntityDiesProcedure;
import net.lanvirel.procedures.TormentorVoidlasherSummonEntityIsHurtProcedure;
import net.minecraft.core.BlockPos;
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
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.goal.BreathAirGoal;
import net.minecraft.world.entity.ai.goal.FollowMobGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.throwableitemprojectile.AbstractThrownPotion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.WebBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.entity.PartEntity;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

/**
 * Boss summon with one extra attack hitbox, GeckoLib animation controllers and damage handled
 * through two separate invulnerability windows. All of its goals are gated by
 * GoToTormentorProcedure.
 */
public class TormentorScorpioidSummonEntity extends Monster implements DamageCapAccess, GeckoPreviewEntity, GeoEntity,
		AttackboxDimensions, IdleAnimationAccess {
	/**
	 * The same clip that movementPredicate loops when no other state applies.
	 */
	@Override
	public String geckoIdleAnimationName() {
		return "animation.bloodscorpion.idle";
	}

	@Override
	public void geckoSetPreviewOneShot(boolean oneShot) {
		this.geckoPreviewOneShot = oneShot;
	}

	/**
	 * Read in registerControllers: true plays the preview clip once and holds its last frame, and
	 * false loops it.
	 */
	private boolean geckoPreviewOneShot;
	/**
	 * Stays null until geckoPreviewConfigure runs, which keeps preview mode off.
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
	public void geckoPreviewConfigure(String name) {
		// null is stored as "", which marks a static preview. A field left at null means preview
		// is off.
		this.geckoPreviewAnimation = name == null ? "" : name;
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
	 * All four are registered with their defaults in defineSynchedData; TEXTURE, ANIMATION and
	 * DATA_flee_mode are also written to and read from the save data.
	 */
	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData
			.defineId(TormentorScorpioidSummonEntity.class, EntityDataSerializers.BOOLEAN);
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData
			.defineId(TormentorScorpioidSummonEntity.class, EntityDataSerializers.STRING);
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData
			.defineId(TormentorScorpioidSummonEntity.class, EntityDataSerializers.STRING);
	public static final EntityDataAccessor<Boolean> DATA_flee_mode = SynchedEntityData
			.defineId(TormentorScorpioidSummonEntity.class, EntityDataSerializers.BOOLEAN);
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	/**
	 * Latch set by attackingPredicate when getAttackAnim first rises above 0, together with the
	 * game time at that moment.
	 */
	private boolean swinging;
	private long lastSwing;

	/**
	 * Local name read by the movement and procedure predicates; "empty" means no procedure clip,
	 * and only setAnimation copies a new value into the synced ANIMATION.
	 */
	public String animationprocedure = "empty";

	// Moving when the horizontal displacement since the previous tick is not negligible.
	private boolean ultimateAnimationMoving(boolean timelineMoving) {
		// xo, yo and zo hold the position from the previous tick, so these deltas are one tick of
		// movement.
		return ultimateActualMotion(timelineMoving, this.getX() - this.xo, this.getY() - this.yo,
				this.getZ() - this.zo, false);
	}

	/**
	 * Compares the squared horizontal step with the threshold. For example, a step of (0.002, 0,
	 * 0) squares to 4e-6 and counts as moving, while (0.0005, 0, 0) squares to 2.5e-7 and does
	 * not.
	 */
	private static boolean ultimateActualMotion(boolean timelineMoving, double dx, double dy, double dz,
			boolean flying) {
		// Non-finite deltas count as not moving.
		if (!Double.isFinite(dx) || !Double.isFinite(dy) || !Double.isFinite(dz))
			return false;
		double speed = dx * dx + dz * dz + (flying ? dy * dy : 0.0);
		// The squared threshold of 1e-6 means about 0.001 blocks per tick. Vertical motion is
		// ignored because flying is false here.
		return speed > 1.0E-6D;
	}

	public TormentorScorpioidSummonEntity(EntityType<TormentorScorpioidSummonEntity> type, Level world) {
		super(type, world);
		// Reserves one id for the parent and one for each hitbox from the shared counter, then
		// takes the first id after the counter's old value; setId numbers the hitboxes from there.
		// For example, a counter at 41 becomes 43, the parent gets 42 and the hitbox 43, so the
		// next entity gets 44 and no ids overlap.
		this.setId(ENTITY_COUNTER.getAndAdd(bonusAttackHitboxes.length + 1) + 1);
		// The hitbox is placed first and its old position copied from the new one, so its previous
		// and current positions agree before the first tick.
		updateBonusAttackHitboxPosition();
		for (BonusAttackHitbox part : bonusAttackHitboxes) {
			part.setOldPosAndRot();
		}
		// Long.MIN_VALUE marks the yaw sampler as unseeded, so the first ultimateSampleVisualYaw
		// call seeds it from the body yaw.
		this.ultimateVisualYawTick = Long.MIN_VALUE;
		// Both windows start with expiresAt and lastHit at 0, which ultimateDamageHit reads as an
		// expired window.
		this.sourcedDamageWindow = new DamageImmunityWindow();
		this.unsourcedDamageWindow = new DamageImmunityWindow();
		xpReward = 500;
		setNoAi(false);
		setPersistenceRequired();
		// Flying movement with a turn limit of 10 that hovers in place; together with the flying
		// navigation and the forced no-gravity, this makes the summon move as a flier.
		this.moveControl = new FlyingMoveControl(this, 10, true);

	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(SHOOT, false);
		builder.define(ANIMATION, "undefined");
		builder.define(TEXTURE, "tormentluster");
		builder.define(DATA_flee_mode, false);
	}

	public void setTexture(String texture) {
		this.entityData.set(TEXTURE, texture);
	}

	public String getTexture() {
		return this.entityData.get(TEXTURE);
	}


	/**
	 * Flying navigation matches the FlyingMoveControl set in the constructor, so paths are not
	 * tied to the ground.
	 */
	protected PathNavigation createNavigation(Level world) {
		return new FlyingPathNavigation(this, world);
	}

	@Override
	protected void registerGoals() {
		super.registerGoals();
		// Retaliates against whatever hurt it, and setAlertOthers makes nearby mobs of the same
		// type target that attacker as well.
		this.targetSelector.addGoal(1, new HurtByTargetGoal(this) {
			public boolean canUse() {
				double x = TormentorScorpioidSummonEntity.this.getX();
				double y = TormentorScorpioidSummonEntity.this.getY();
				double z = TormentorScorpioidSummonEntity.this.getZ();
				Entity entity = TormentorScorpioidSummonEntity.this;
				Level world = TormentorScorpioidSummonEntity.this.level();
				// Every goal below checks GoToTormentorProcedure on both start and continue, so a
				// false result halts all of them together.
				return super.canUse() && GoToTormentorProcedure.execute(entity);
			}

			public boolean canContinueToUse() {
				double x = TormentorScorpioidSummonEntity.this.getX();
				double y = TormentorScorpioidSummonEntity.this.getY();
				double z = TormentorScorpioidSummonEntity.this.getZ();
				Entity entity = TormentorScorpioidSummonEntity.this;
				Level world = TormentorScorpioidSummonEntity.this.level();
				return super.canContinueToUse() && GoToTormentorProcedure.execute(entity);
			}
		}.setAlertOthers());
		// Lower priority numbers win when goals compete for the same control flags. This goal
		// chases at twice the base speed and does not keep following a target it cannot see.
		this.goalSelector.addGoal(2, new MeleeAttackGoal(this, 2.0, false) {
			// Replaces the default reach check: a hit lands once the cooldown is over, the target
			// is closer than 10 blocks (100 squared) and in line of sight. For example, a target 9
			// blocks away gives 81, which is below 100.
			protected boolean canPerformAttack(LivingEntity entity) {
				// The same value is returned for every target.
				return this.isTimeToAttack() && this.mob.distanceToSqr(entity) < 100.0 && this.mob.getSensing().hasLineOfSight(entity);
			}

			@Override
			public boolean canUse() {
				double x = TormentorScorpioidSummonEntity.this.getX();
				double y = TormentorScorpioidSummonEntity.this.getY();
				double z = TormentorScorpioidSummonEntity.this.getZ();
				Entity entity = TormentorScorpioidSummonEntity.this;
				Level world = TormentorScorpioidSummonEntity.this.level();
				return super.canUse() && GoToTormentorProcedure.execute(entity);
			}

			@Override
			public boolean canContinueToUse() {
				double x = TormentorScorpioidSummonEntity.this.getX();
				double y = TormentorScorpioidSummonEntity.this.getY();
				double z = TormentorScorpioidSummonEntity.this.getZ();
				Entity entity = TormentorScorpioidSummonEntity.this;
				Level world = TormentorScorpioidSummonEntity.this.level();
				return super.canContinueToUse() && GoToTormentorProcedure.execute(entity);
			}
		});
		this.goalSelector.addGoal(3, new BreathAirGoal(this) {
			@Override
			public boolean canUse() {
				double x = TormentorScorpioidSummonEntity.this.getX();
				double y = TormentorScorpioidSummonEntity.this.getY();
				double z = TormentorScorpioidSummonEntity.this.getZ();
				Entity entity = TormentorScorpioidSummonEntity.this;
				Level world = TormentorScorpioidSummonEntity.this.level();
				return super.canUse() && GoToTormentorProcedure.execute(entity);
			}

			@Override
			public boolean canContinueToUse() {
				double x = TormentorScorpioidSummonEntity.this.getX();
				double y = TormentorScorpioidSummonEntity.this.getY();
				double z = TormentorScorpioidSummonEntity.this.getZ();
				Entity entity = TormentorScorpioidSummonEntity.this;
				Level world = TormentorScorpioidSummonEntity.this.level();
				return super.canContinueToUse() && GoToTormentorProcedure.execute(entity);
			}
		});
		// Follows other mobs at base speed, with a stop distance of 50 and a search area of 50.
		this.goalSelector.addGoal(4, new FollowMobGoal(this, 1, (float) 50, (float) 50) {
			@Override
			public boolean canUse() {
				double x = TormentorScorpioidSummonEntity.this.getX();
				double y = TormentorScorpioidSummonEntity.this.getY();
				double z = TormentorScorpioidSummonEntity.this.getZ();
				Entity entity = TormentorScorpioidSummonEntity.this;
				Level world = TormentorScorpioidSummonEntity.this.level();
				return super.canUse() && GoToTormentorProcedure.execute(entity);
			}

			@Override
			public boolean canContinueToUse() {
				double x = TormentorScorpioidSummonEntity.this.getX();
				double y = TormentorScorpioidSummonEntity.this.getY();
				double z = TormentorScorpioidSummonEntity.this.getZ();
				Entity entity = TormentorScorpioidSummonEntity.this;
				Level world = TormentorScorpioidSummonEntity.this.level();
				return super.canContinueToUse() && GoToTormentorProcedure.execute(entity);
			}
		});
		// Wanders at 1.5 times its base speed with an interval of 20; getPosition below replaces
		// the usual ground target with a point in the air.
		this.goalSelector.addGoal(5, new RandomStrollGoal(this, 1.5, 20) {
			@Override
			protected Vec3 getPosition() {
				RandomSource random = TormentorScorpioidSummonEntity.this.getRandom();

				// Each axis picks a point within ±16 blocks, the vertical one included. For
				// example, a random value of 0.75 gives +8.
				double dir_x = TormentorScorpioidSummonEntity.this.getX() + ((random.nextFloat() * 2 - 1) * 16);

				double dir_y = TormentorScorpioidSummonEntity.this.getY() + ((random.nextFloat() * 2 - 1) * 16);

				double dir_z = TormentorScorpioidSummonEntity.this.getZ() + ((random.nextFloat() * 2 - 1) * 16);

				return new Vec3(dir_x, dir_y, dir_z);

			}

			@Override
			public boolean canUse() {
				double x = TormentorScorpioidSummonEntity.this.getX();
				double y = TormentorScorpioidSummonEntity.this.getY();
				double z = TormentorScorpioidSummonEntity.this.getZ();
				Entity entity = TormentorScorpioidSummonEntity.this;
				Level world = TormentorScorpioidSummonEntity.this.level();
				return super.canUse() && GoToTormentorProcedure.execute(entity);
			}

			@Override
			public boolean canContinueToUse() {
				double x = TormentorScorpioidSummonEntity.this.getX();
				double y = TormentorScorpioidSummonEntity.this.getY();
				double z = TormentorScorpioidSummonEntity.this.getZ();
				Entity entity = TormentorScorpioidSummonEntity.this;
				Level world = TormentorScorpioidSummonEntity.this.level();
				return super.canContinueToUse() && GoToTormentorProcedure.execute(entity);
			}
		});
		// Looks at players up to 100 blocks away.
		this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, (float) 100) {
			@Override
			public boolean canUse() {
				double x = TormentorScorpioidSummonEntity.this.getX();
				double y = TormentorScorpioidSummonEntity.this.getY();
				double z = TormentorScorpioidSummonEntity.this.getZ();
				Entity entity = TormentorScorpioidSummonEntity.this;
				Level world = TormentorScorpioidSummonEntity.this.level();
				return super.canUse() && GoToTormentorProcedure.execute(entity);
			}

			@Override
			public boolean canContinueToUse() {
				double x = TormentorScorpioidSummonEntity.this.getX();
				double y = TormentorScorpioidSummonEntity.this.getY();
				double z = TormentorScorpioidSummonEntity.this.getZ();
				Entity entity = TormentorScorpioidSummonEntity.this;
				Level world = TormentorScorpioidSummonEntity.this.level();
				return super.canContinueToUse() && GoToTormentorProcedure.execute(entity);
			}
		});
		this.goalSelector.addGoal(7, new RandomLookAroundGoal(this) {
			@Override
			public boolean canUse() {
				double x = TormentorScorpioidSummonEntity.this.getX();
				double y = TormentorScorpioidSummonEntity.this.getY();
				double z = TormentorScorpioidSummonEntity.this.getZ();
				Entity entity = TormentorScorpioidSummonEntity.this;
				Level world = TormentorScorpioidSummonEntity.this.level();
				return super.canUse() && GoToTormentorProcedure.execute(entity);
			}

			@Override
			public boolean canContinueToUse() {
				double x = TormentorScorpioidSummonEntity.this.getX();
				double y = TormentorScorpioidSummonEntity.this.getY();
				double z = TormentorScorpioidSummonEntity.this.getZ();
				Entity entity = TormentorScorpioidSummonEntity.this;
				Level world = TormentorScorpioidSummonEntity.this.level();
				return super.canContinueToUse() && GoToTormentorProcedure.execute(entity);
			}
		});
	}


	@Override
	public boolean removeWhenFarAway(double d) {
		return false;
	}

	@Override
	public SoundEvent getAmbientSound() {
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("lanvirel:creepy_arthropod_large"));
	}

	@Override
	public SoundEvent getHurtSound(DamageSource ds) {
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("lanvirel:heartbeats"));
	}

	@Override
	public SoundEvent getDeathSound() {
		// An id without a namespace is parsed into the minecraft namespace, so this is the vanilla
		// wither death sound.
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("entity.wither.death"));
	}

	@Override
	public boolean causeFallDamage(double l, float d, DamageSource source) {
		return false;
	}

	@Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
		// Runs before every filter below, so it fires even for damage that is then rejected.
		TormentorVoidlasherSummonEntityIsHurtProcedure
				.execute(source.getEntity());
		// Each rejection returns before ultimateDamageHit, so a rejected hit touches neither
		// immunity window.
		if (source.is(DamageTypes.IN_FIRE)) {
			return false;
		}
		// Potions and area clouds are rejected by their direct entity, whatever their damage type.
		if (source.getDirectEntity() instanceof AbstractThrownPotion || source.getDirectEntity() instanceof AreaEffectCloud || source.typeHolder().is(NeoForgeMod.POISON_DAMAGE)) {
			return false;
		}
		if (source.is(DamageTypes.FALL)) {
			return false;
		}
		if (source.is(DamageTypes.CACTUS)) {
			return false;
		}
		if (source.is(DamageTypes.DROWN)) {
			return false;
		}
		if (source.is(DamageTypes.LIGHTNING_BOLT)) {
			return false;
		}
		if (source.is(DamageTypes.EXPLOSION) || source.is(DamageTypes.PLAYER_EXPLOSION)) {
			return false;
		}
		if (source.is(DamageTypes.WITHER)) {
			return false;
		}
		if (source.is(DamageTypes.WITHER_SKULL)) {
			return false;
		}
		// Damage that gets past the filters ends up here, including hits forwarded from the hitbox
		// through ultimateHurtBonus.
		return this.ultimateDamageHit(level, source, amount);
	}

	@Override
	public void die(DamageSource source) {
		super.die(source);
		// Runs after super's death handling.
		TormentorVoidlasherSummonEntityDiesProcedure.execute(this.level(), this.getX(), this.getY(),
				this.getZ(), source.getEntity());
	}

	@Override
	public SpawnGroupData finalizeSpawn(ServerLevelAccessor world, DifficultyInstance difficulty, EntitySpawnReason reason, @Nullable SpawnGroupData livingdata) {
		SpawnGroupData retval = super.finalizeSpawn(world, difficulty, reason, livingdata);
		// Runs after super, so the procedure sees the finished default setup.
		TormentorScorpioidSummonOnInitialEntitySpawnProcedure.execute(world, this.getX(), this.getY(), this.getZ(), this);
		return retval;
	}

	@Override
	public void addAdditionalSaveData(ValueOutput compound) {
		super.addAdditionalSaveData(compound);
		compound.putString("Texture", this.getTexture());
		// This key must match the one in readAdditionalSaveData, or the flag falls back to its
		// current value on load.
		compound.putBoolean("Dataflee_mode", this.entityData.get(DATA_flee_mode));
		// The synced ANIMATION is saved, not the local animationprocedure.
		compound.putString("AnimationProcedure", this.entityData.get(ANIMATION));
	}

	@Override
	public void readAdditionalSaveData(ValueInput compound) {
		super.readAdditionalSaveData(compound);
		// Missing keys keep the defaults from defineSynchedData.
		this.setTexture(compound.getStringOr("Texture", this.getTexture()));
		this.entityData.set(ANIMATION, compound.getStringOr("AnimationProcedure", this.entityData.get(ANIMATION)));
		this.entityData.set(DATA_flee_mode, compound.getBooleanOr("Dataflee_mode", this.entityData.get(DATA_flee_mode)));
	}

	@Override
	public void baseTick() {
		// Invalid targets are cleared on the server before super ticks, so goals never act on them
		// this tick.
		if (!this.level().isClientSide())
			clearInvalidAttackTarget();
		super.baseTick();
		// Runs after super.baseTick, so the procedure sees this tick's updated state.
		TormentorScorpioidSummonOnEntityTickUpdateProcedure.execute(this.level(), this.getX(), this.getY(),
				this.getZ(), this);
		// Called every tick, so dimensions are recomputed without waiting for a pose change.
		this.refreshDimensions();
	}

	@Override
	public EntityDimensions getDefaultDimensions(Pose p_33597_) {
		// Scaling by 1 leaves the type's dimensions unchanged.
		return super.getDefaultDimensions(p_33597_).scale((float) 1);
	}

	/**
	 * The empty body skips the superclass fall tracking entirely.
	 */
	@Override
	protected void checkFallDamage(double y, boolean onGroundIn, BlockState state, BlockPos pos) {
	}

	@Override
	public void setNoGravity(boolean ignored) {
		// The argument is ignored, and true is always passed.
		super.setNoGravity(true);
	}

	@Override
	public void aiStep() {
		super.aiStep();
		// Reapplied after super so nothing in that step can leave it false.
		this.setNoGravity(true);
	}

	public static void init(RegisterSpawnPlacementsEvent event) {
	}

	/**
	 * MAX_HEALTH 450 and ARMOR 20 set how much the summon takes; FOLLOW_RANGE 200 sets how far the
	 * target goals look; FLYING_SPEED is the value FlyingMoveControl uses in the air.
	 */
	public static AttributeSupplier.Builder createAttributes() {
		AttributeSupplier.Builder builder = Mob.createMobAttributes();
		builder = builder.add(Attributes.MOVEMENT_SPEED, 0.3);
		builder = builder.add(Attributes.MAX_HEALTH, 450);
		builder = builder.add(Attributes.ARMOR, 20);
		builder = builder.add(Attributes.ATTACK_DAMAGE, 60);
		builder = builder.add(Attributes.FOLLOW_RANGE, 200);
		builder = builder.add(Attributes.KNOCKBACK_RESISTANCE, 1.10);
		builder = builder.add(Attributes.FLYING_SPEED, 0.3);
		builder = builder.add(Attributes.STEP_HEIGHT, 0.6F);
		return builder;
	}

	/**
	 * Controller that owns the current procedure animation, as passed to setControllerAnimation;
	 * "" means no owner, and every setAnimation call clears it.
	 */
	private String procedureControllerRequester = "";
	/**
	 * tickCount of the last setAnimation request; Integer.MIN_VALUE means none yet, which turns
	 * off the repeat check.
	 */
	private int lastAnimationRequestTick = Integer.MIN_VALUE;
	/**
	 * True from the start of an attack clip until attackingPredicate sees it finish.
	 */
	private boolean attackAnimationPlaying;

	public void setAnimation(String animation) {
		this.procedureControllerRequester = "";
		// Null, blank and "undefined" all mean no procedure animation.
		if (animation == null || animation.isBlank() || animation.equals("undefined"))
			animation = "empty";
		// A repeat of the current animation within one tick of the last request only refreshes the
		// timestamp and does not resync.
		if (animation.equals(this.animationprocedure) && this.lastAnimationRequestTick != Integer.MIN_VALUE
				&& this.tickCount - this.lastAnimationRequestTick <= 1) {
			this.lastAnimationRequestTick = this.tickCount;
			return;
		}
		// Resetting prevAnim to "empty" makes procedurePredicate treat the name as new and restart
		// it. For example, a request at tick 10 and a repeat at tick 11 are merged, but a repeat
		// at tick 13 restarts the clip.
		this.lastAnimationRequestTick = this.tickCount;
		this.animationprocedure = animation;
		this.prevAnim = "empty";
		this.entityData.set(ANIMATION, animation);
	}

	public void applySyncedControllerAnimations() {
	}

	public void setControllerAnimation(String controllerName, String animationName) {
		if (animationName == null || animationName.isBlank())
			animationName = "empty";
		// A null controller name becomes "", which always passes the ownership check below.
		String controller = controllerName == null ? "" : controllerName;
		// The switch has only a default branch, so every controller name takes the same path.
		switch (controller) {
			default -> {
				// Only the controller that started the procedure animation may clear it.
				if ("empty".equals(animationName) && !controller.isBlank()
						&& !controller.equals(this.procedureControllerRequester))
					return;
				this.setAnimation(animationName);
				// The owner is set after setAnimation, because setAnimation clears it. A null
				// controller name becomes "" and may always clear.
				this.procedureControllerRequester = controller;
			}
		}
	}

	private static boolean animationFinished(AnimationController<?> controller) {
		return controller.hasAnimationFinished();
	}

	/**
	 * Stops the controller and forces a reset, so a clip that is played again starts from its
	 * first frame instead of resuming.
	 */
	private static void resetController(AnimationController<?> controller) {
		controller.stop();
		controller.forceAnimationReset();
	}

	/**
	 * Maps a loop keyword to a RawAnimation: "LOOP" loops, "HOLD" holds the last frame, "DEFAULT"
	 * uses the clip's own loop type, and anything else, such as "PLAY_ONCE", plays once.
	 */
	private void playAnimation(AnimationController<?> controller, String name, String loop) {
		controller.setAnimation(switch (loop) {
			case "LOOP" -> RawAnimation.begin().thenLoop(name);
			case "HOLD" -> RawAnimation.begin().thenPlayAndHold(name);
			case "DEFAULT" -> RawAnimation.begin().thenPlay(name);
			default -> RawAnimation.begin().then(name, LoopType.PLAY_ONCE);
		});
	}

	private PlayState movementPredicate(AnimationTest<TormentorScorpioidSummonEntity> event) {
		// Movement clips stop while a procedure animation is set, so the two never play together.
		if (!(animationprocedure).equals("empty"))
			return PlayState.STOP;
		// Checks run in priority order: dying, crouching, sprinting, then aggressive and moving.
		// The first match wins, and idle loops otherwise.
		if (this.isDeadOrDying()) {
			this.playAnimation(event.controller(), "animation.bloodscorpion.idle", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		if (this.isShiftKeyDown()) {
			this.playAnimation(event.controller(), "animation.bloodscorpion.ground", "LOOP");
			return PlayState.CONTINUE;
		}
		if (this.isSprinting()) {
			this.playAnimation(event.controller(), "animation.bloodscorpion.crawl", "LOOP");
			return PlayState.CONTINUE;
		}
		// Chase needs both aggression and real displacement, so an aggressive summon hovering in
		// place keeps the idle loop.
		if (this.isAggressive()
				&& (this.ultimateAnimationMoving(event.isMoving()))) {
			this.playAnimation(event.controller(), "animation.bloodscorpion.chase", "LOOP");
			return PlayState.CONTINUE;
		}
		this.playAnimation(event.controller(), "animation.bloodscorpion.idle", "LOOP");
		return PlayState.CONTINUE;
	}

	private PlayState attackingPredicate(AnimationTest<TormentorScorpioidSummonEntity> event) {
		// getAttackAnim above 0 means a swing is under way at this partial tick; the latch makes
		// one swing start the clip only once.
		if (this.getAttackAnim(event.renderState().getPartialTick()) > 0f && !this.swinging) {
			this.swinging = true;
			this.lastSwing = this.level().getGameTime();
		}
		// A swing stays latched for 7 ticks of getGameTime after it is first seen.
		if (this.swinging && this.lastSwing + 7L <= this.level().getGameTime())
			this.swinging = false;
		// A started attack clip always plays to its end before another can begin.
		if (this.attackAnimationPlaying && !animationFinished(event.controller()))
			return PlayState.CONTINUE;
		// After the clip ends, the flag is dropped and the controller reset, so the next swing
		// starts from the first frame.
		if (this.attackAnimationPlaying) {
			this.attackAnimationPlaying = false;
			resetController(event.controller());
		}
		if (this.swinging) {
			this.attackAnimationPlaying = true;
			resetController(event.controller());
			this.playAnimation(event.controller(), "animation.bloodscorpion.attack", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		return PlayState.STOP;
	}

	private String prevAnim = "empty";

	/**
	 * Runs the clip named in animationprocedure: a new name restarts the controller and plays the
	 * clip, and a finished clip clears the name.
	 */
	private PlayState procedurePredicate(AnimationTest<TormentorScorpioidSummonEntity> event) {
		String requested = this.animationprocedure;
		// "empty" stops and resets the controller every frame.
		if (requested.equals("empty")) {
			this.prevAnim = "empty";
			resetController(event.controller());
			return PlayState.STOP;
		}
		// A new name restarts the controller and plays once. When it finishes, animationprocedure
		// goes back to "empty" on this side only, and the synced ANIMATION keeps its value.
		if (!requested.equals(this.prevAnim)) {
			resetController(event.controller());
			this.playAnimation(event.controller(), requested, "DEFAULT");
			this.prevAnim = requested;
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

	/**
	 * super.tickDeath is not called, so its own removal timing does not apply; the body stays for
	 * 100 ticks, which is 5 seconds at 20 ticks per second.
	 */
	@Override
	protected void tickDeath() {
		++this.deathTime;
		// Removal and the boss procedure run only on the tick the counter reaches exactly 100.
		if (this.deathTime == 100) {
			this.remove(Entity.RemovalReason.KILLED);
			// Runs after remove, and still receives this entity's last position.
			BossDeathProcedure.execute(this.level(), this.getX(), this.getY(), this.getZ(),
					this);
		}
	}

	public String getSyncedAnimation() {
		return this.entityData.get(ANIMATION);
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		// Preview mode registers only the preview controller. A static preview (empty name)
		// registers none.
		if (geckoPreviewActive()) {
			if (!geckoPreviewStatic())
				data.add(new TransitionAnimationController<>("preview", 0, event -> event.setAndContinue(
						geckoPreviewOneShot ? RawAnimation.begin().thenPlayAndHold(geckoPreviewAnimation)
								: RawAnimation.begin().thenLoop(geckoPreviewAnimation))));
			return;
		}
		// All three controllers send particle keyframes to spawnKeyframeParticle; movement and
		// procedure both read animationprocedure, so only one of them plays at a time.
		data.add(
				new TransitionAnimationController<>("movement", 3, this::movementPredicate)
						.setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new TransitionAnimationController<>("attacking", 3, this::attackingPredicate)
				.setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new TransitionAnimationController<>("procedure", 3, this::procedurePredicate)
				.setParticleKeyframeHandler(this::spawnKeyframeParticle));
	}

	/**
	 * Shared across all instances and thread-safe, so each unknown effect string is logged only
	 * once.
	 */
	private static final Set<String> UNKNOWN_PARTICLE_EFFECTS = ConcurrentHashMap.newKeySet();

	private void spawnKeyframeParticle(KeyFrameEvent<TormentorScorpioidSummonEntity, ParticleKeyframeData> event) {
		final String effect = event.keyframeData().getEffect();
		// tryParse returns null for a malformed string, which then falls into the unknown branch.
		Identifier id = Identifier.tryParse(effect);
		// Ids that exist but are not SimpleParticleType are treated as unknown too.
		if (id != null && BuiltInRegistries.PARTICLE_TYPE
				.getValue(id) instanceof SimpleParticleType particle) {
			// Particles spawn at half the entity's height.
			this.level().addParticle(particle, this.getX(), this.getY() + this.getBbHeight() * 0.5, this.getZ(), 0,
					0, 0);
		} else if (UNKNOWN_PARTICLE_EFFECTS.add(effect)) {
			LanvirelMod.LOGGER.warn(
					"Particle keyframe effect \"{}\" in TormentorScorpioidSummon animations is not a registered particle id, so nothing is spawned",
					effect);
		}
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}

	/**
	 * The renderer gets the first and only hitbox.
	 */
	@Override
	public Entity geckoRendererBonusHitbox() {
		return bonusAttackHitboxes[0];
	}

	/**
	 * One hitbox: empty name, 8 by 8 blocks, no offset, damage multiplier 1, and no bone or
	 * controller, which keeps it active from the start.
	 */
	private final BonusAttackHitbox[] bonusAttackHitboxes = new BonusAttackHitbox[] {
			new BonusAttackHitbox(this, "", 8f, 8f, 0, 0, 0, 1f, "", "") };
	/**
	 * True while ultimateHurtBonus is forwarding a hitbox hit to hurtServer.
	 */
	private boolean ultimateForwardingBonusDamage;
	/**
	 * Yaw sampler state: the tick of the last target computation, and the yaw at the start and at
	 * the end of that tick.
	 */
	private long ultimateVisualYawTick;
	private float ultimateVisualYawPrevious;
	private float ultimateVisualYawCurrent;
	private final DamageImmunityWindow sourcedDamageWindow;
	private final DamageImmunityWindow unsourcedDamageWindow;
	/**
	 * The window whose values are currently loaded in invulnerableTime and lastHurt; null until
	 * the first ultimateDamageHit.
	 */
	private DamageImmunityWindow currentDamageWindow;
	/**
	 * The dying target being counted and the number of consecutive ticks it has been seen, used by
	 * clearInvalidAttackTarget.
	 */
	private LivingEntity lastDeadAttackTarget;
	private int deadAttackTargetTicks;
	/**
	 * NeoForge reads this and getParts to treat the hitbox as part of this entity for hit
	 * detection.
	 */
	public boolean isMultipartEntity() {
		return true;
	}

	public PartEntity<?>[] getParts() {
		return bonusAttackHitboxes;
	}

	@Override
	public void setId(int id) {
		super.setId(id);
		// The array is assigned only after the superclass constructor returns, so any call made
		// during it sees null here.
		if (bonusAttackHitboxes == null) {
			return;
		}
		for (int i = 0; i < bonusAttackHitboxes.length; i++) {
			// Hitbox ids follow the parent's id in array order. This must match the block reserved
			// in the constructor.
			bonusAttackHitboxes[i].setId(id + i + 1);
		}
	}

	@Override
	public void setPos(double x, double y, double z) {
		// Every position change also moves the hitbox, so it follows teleports as well as normal
		// movement.
		super.setPos(x, y, z);
		updateBonusAttackHitboxPosition();
	}

	private void updateBonusAttackHitboxPosition() {
		// Also reached from setPos while the superclass constructor runs, before the array
		// exists.
		if (bonusAttackHitboxes == null) {
			return;
		}
		// Offsets are rotated by yBodyRot. At yaw 0 a hitbox sits at x - right, z + forward, and
		// at yaw 90 at x - forward, z - right. The one declared hitbox has all offsets at 0, so it
		// stays on the parent's position.
		double yawRadians = Math.toRadians(this.yBodyRot);
		double sin = Math.sin(yawRadians);
		double cos = Math.cos(yawRadians);
		for (BonusAttackHitbox part : bonusAttackHitboxes) {
			part.setPos(this.getX() - cos * part.right - sin * part.forward, this.getY() + part.up,
					this.getZ() - sin * part.right + cos * part.forward);
		}
	}

	@Override
	public void tick() {
		// Parts run setOldPosAndRot before the parent ticks and are repositioned after it, so they end
		// the tick at the parent's new pose.
		for (BonusAttackHitbox part : bonusAttackHitboxes) {
			part.setOldPosAndRot();
		}
		super.tick();
		updateBonusAttackHitboxPosition();
	}

	/**
	 * A PartEntity with no saved or synced state of its own that passes every hit, click and push
	 * on to its parent.
	 */
	private static final class BonusAttackHitbox extends PartEntity<TormentorScorpioidSummonEntity>
			implements AttackboxDimensions.Part {
		private final EntityDimensions size;
		private final String name;
		private final double right;
		private final double up;
		private final double forward;
		private final float damageMultiplier;
		private final String bone;
		private final String controller;
		/**
		 * Gates isPickable, and through it both interact and hurtServer.
		 */
		private boolean boneActive;

		@Override
		public LivingEntity attackboxParent() {
			return this.getParent();
		}

		private BonusAttackHitbox(TormentorScorpioidSummonEntity parent, String name, float width, float height,
				double right, double up, double forward, float damageMultiplier, String bone, String controller) {
			super(parent);
			this.name = name;
			this.bone = bone;
			this.controller = controller;
			// A hitbox with no bone name is active from the start.
			this.boneActive = bone.isEmpty();
			this.size = EntityDimensions.fixed(width, height);
			this.right = right;
			this.up = up;
			this.forward = forward;
			this.damageMultiplier = damageMultiplier;
			refreshDimensions();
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
			// size is still null while the PartEntity constructor runs, so super's dimensions are
			// used until it is assigned.
			return size == null ? super.getDimensions(pose) : size;
		}

		@Override
		public boolean isPickable() {
			// Stops being pickable once the parent dies, so the hitbox no longer catches hits or
			// clicks aimed at the body.
			return boneActive && getParent().isAlive();
		}

		@Override
		public boolean isPushable() {
			return false;
		}

		@Override
		public boolean is(Entity entity) {
			// Counts the parent as the same entity, so checks that compare an entity with itself
			// treat the hitbox and the summon as one.
			return this == entity || getParent() == entity;
		}


		@Override
		public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
			if (!isPickable()) {
				return InteractionResult.PASS;
			}
			// The click location is shifted by the hitbox's offset from the parent, so the parent
			// receives it relative to itself.
			return getParent().interact(player,
					hand, location.add(this.getX() - getParent().getX(), this.getY() - getParent().getY(),
							this.getZ() - getParent().getZ()));
		}

		@Override
		public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
			// Hits rejected here never reach the parent, so they fire no hurt procedure and open
			// no window.
			if (!isPickable() || !AttackboxDimensions.canReceiveAttack(this, source)) {
				return false;
			}
			// The PartHit is closed even if the forwarded damage throws.
			try (AttackboxDimensions.PartHit hit = AttackboxDimensions.PartHit.open(this)) {
				// Damage is scaled by damageMultiplier, which is 1 for the declared hitbox.
				return getParent().ultimateHurtBonus(level, source, amount * damageMultiplier);
			}
		}

		// Pushes on the hitbox are forwarded to the parent as knockback.
		@Override
		public void push(double x, double y, double z) {
			// Only the horizontal push counts. For example, (3, 0, 4) gives strength 5 in the
			// direction (-3, -4).
			double length = Math.sqrt(x * x + z * z);
			if (length > 0 && getParent().isAlive()) {
				getParent().knockback(length, -x, -z);
			}
		}

		@Override
		protected void defineSynchedData(SynchedEntityData.Builder builder) {
		}

		@Override
		protected void readAdditionalSaveData(ValueInput input) {
		}

		@Override
		protected void addAdditionalSaveData(ValueOutput output) {
		}

		/**
		 * The hitbox is never written to the save; the parent's constructor creates it again on
		 * load.
		 */
		@Override
		public boolean shouldBeSaved() {
			return false;
		}
	}

	/**
	 * Damage forwarded from the hitbox runs the full hurtServer path, filters and windows
	 * included, and then credits the attacker through setLastHurtMob.
	 */
	public boolean ultimateHurtBonus(ServerLevel level, DamageSource source, float amount) {
		// The previous flag is restored rather than cleared, so nested forwarding keeps the outer
		// state.
		boolean previous = this.ultimateForwardingBonusDamage;
		this.ultimateForwardingBonusDamage = true;
		try {
			boolean accepted = this.hurtServer(level, source, amount);
			// Only accepted, positive, server-side hits from another living entity call setLastHurtMob
			// on the attacker.
			if (!this.level().isClientSide() && accepted && amount > 0.0F
					&& source.getEntity() instanceof LivingEntity attacker && attacker != this) {
				attacker.setLastHurtMob(this);
			}
			return accepted;
		} finally {
			this.ultimateForwardingBonusDamage = previous;
		}
	}

	// Turns the rendered body yaw towards the real body yaw at a limited rate per tick.
	public float ultimateSampleVisualYaw(float partialTick, float bodyYaw) {
		// Under any of these three conditions the sampler resets and the next call reseeds from
		// bodyYaw.
		if (!this.isAlive() || this.isSleeping() || this.isPassenger()) {
			this.ultimateVisualYawTick = Long.MIN_VALUE;
			return bodyYaw;
		}
		if (!Float.isFinite(bodyYaw))
			bodyYaw = 0.0F;
		long tick = this.tickCount;
		long elapsed = tick - this.ultimateVisualYawTick;
		// 180 is treated as degrees per second and divided by 20 ticks below.
		float maxSpeed = 180.0F;
		if (!Float.isFinite(maxSpeed) || maxSpeed <= 0.0F)
			maxSpeed = 180.0F;
		// On the first sample, or if the tick count went backwards, the previous yaw is reseeded
		// from bodyYaw.
		if (this.ultimateVisualYawTick == Long.MIN_VALUE || elapsed < 0L) {
			this.ultimateVisualYawPrevious = Mth.wrapDegrees(bodyYaw);
			elapsed = 1L;
		} else if (elapsed > 0L) {
			this.ultimateVisualYawPrevious = this.ultimateVisualYawCurrent;
			elapsed = 1L;
		}
		// Only the first call in a tick computes a new target. Later calls in the same tick
		// interpolate between the stored pair.
		if (this.ultimateVisualYawTick != tick) {
			float rawTarget = this.yBodyRot;
			if (!Float.isFinite(rawTarget))
				rawTarget = bodyYaw;
			float target = Mth.wrapDegrees(rawTarget);
			float startRef = Mth.wrapDegrees(this.ultimateVisualYawPrevious);
			float difference = Mth.wrapDegrees(target - startRef);
			// 180 / 20 allows at most 9 degrees of turn per tick. For example, going from 0
			// towards 30 gives 9, and a partialTick of 0.5 then renders 4.5.
			float maximumChange = maxSpeed / 20.0F * elapsed;
			float smoothedDifference = Mth.clamp(difference, -maximumChange, maximumChange);
			this.ultimateVisualYawCurrent = Mth
					.wrapDegrees(Mth.wrapDegrees(this.ultimateVisualYawPrevious) + smoothedDifference);
			this.ultimateVisualYawTick = tick;
		}
		// A non-finite partialTick counts as 0 and the value is clamped to 0..1.
		float alpha = Float.isFinite(partialTick) ? partialTick : 0.0F;
		// Interpolates the short way round. For example, a previous yaw of 175 and a current yaw
		// of -176 differ by 9 after wrapping, so a partialTick of 0.5 gives 179.5.
		return Mth.wrapDegrees(Mth.wrapDegrees(this.ultimateVisualYawPrevious) + Mth.wrapDegrees(
				Mth.wrapDegrees(this.ultimateVisualYawCurrent) - Mth.wrapDegrees(this.ultimateVisualYawPrevious))
				* Mth.clamp(alpha, 0.0F, 1.0F));
	}

	@Override
	public void makeStuckInBlock(BlockState state, Vec3 multiplier) {
		// Web blocks return before super, so super's handling never applies to them.
		if (state.getBlock() instanceof WebBlock)
			return;
		super.makeStuckInBlock(state, multiplier);
	}

	private int ultimateDamageTicks(double damageAmount, DamageSource source) {
		Entity attacker = source == null ? null : source.getEntity();
		Entity target = this;
		Level world = this.level();
		double x = this.getX();
		double y = this.getY();
		double z = this.getZ();
		// The procedure picks the window length from the target, the attacker (null for unsourced
		// damage) and the health actually lost.
		double requested = GlobalDamageImmunityProcedure.execute(target, attacker, damageAmount);
		if (!Double.isFinite(requested))
			return 10;
		// The result is rounded and clamped to 0..12000 ticks. For example, 7.6 gives 8, -3 gives
		// 0 and 20000 gives 12000. A non-finite result falls back to 10.
		return (int) Math.max(0L, Math.min(12000L, Math.round(requested)));
	}

	/**
	 * Per-window state: expiresAt is an absolute game time, and lastHit is the lastHurt value
	 * saved for that window.
	 */
	private static final class DamageImmunityWindow {
		long expiresAt;
		float lastHit;
	}

	// Damage with and without an attacking entity uses separate invulnerability windows.
	private boolean ultimateDamageHit(ServerLevel level, DamageSource source, float amount) {

		// Damage whose getEntity() is null goes to the unsourced window. Everything else shares the
		// sourced one.
		DamageImmunityWindow window = source.getEntity() == null ? this.unsourcedDamageWindow
				: this.sourcedDamageWindow;
		// The current pair and the window it belongs to are saved so that the finally block can
		// put them back.
		DamageImmunityWindow previousWindow = this.currentDamageWindow;
		int previousTimer = this.invulnerableTime;
		float previousHit = this.lastHurt;
		long now = this.level().getGameTime();
		// Only one pair of invulnerableTime and lastHurt exists on the entity, so the chosen window's
		// state is loaded into them before super runs.
		if (window != previousWindow) {
			// The remaining time is capped at 12000 ticks, which matches the upper clamp in
			// ultimateDamageTicks.
			long remaining = Math.min(12000L, window.expiresAt - now);
			// The stored expiry is turned back into a timer with the same +10 offset used below.
			// For example, 15 ticks left gives 25, and an expired window gives 0.
			this.invulnerableTime = remaining > 0L ? (int) remaining + 10 : 0;
			this.lastHurt = window.lastHit;
		}
		this.currentDamageWindow = window;

		try {
			int before = this.invulnerableTime;
			float healthBefore = this.getHealth();
			// A hit starts a new window only when the timer is at or below 10 (the offset part) or
			// the source carries the BYPASSES_COOLDOWN tag.
			boolean fresh = before <= 10 || source.is(DamageTypeTags.BYPASSES_COOLDOWN);
			// Inside super, a timer above 10 lets only the part of amount above lastHurt through,
			// which is why each window restores its own lastHurt.
			boolean accepted = super.hurtServer(level, source, amount);

			// If super opened a new period, its length is replaced by the procedure's duration.
			// For example, a duration of 15 gives a timer of 25 and expiresAt = now + 15. A
			// duration of 0 leaves no window at all.
			if (fresh && this.invulnerableTime > 10 && (accepted || this.invulnerableTime != before)) {
				// Health lost, not the requested amount, is passed on, after absorption, armor and
				// the cooldown rule have reduced it. For example, 50 requested with 30 health
				// actually lost passes 30.
				double damageAmount = Math.max(0.0D, (double) healthBefore - this.getHealth());
				int duration = ultimateDamageTicks(damageAmount, source);
				this.invulnerableTime = duration == 0 ? 0 : duration + 10;
				window.expiresAt = now + duration;
			}
			// The window keeps its own lastHurt so it can be restored the next time this window is
			// selected.
			window.lastHit = this.lastHurt;
			return accepted;
		} finally {
			// Switching back restores the other window's timer and last hit, so a sourced hit
			// never shortens or extends the unsourced window, and the reverse. When no window was
			// active before, the values stay as set.
			this.currentDamageWindow = previousWindow;
			if (previousWindow != null && previousWindow != window) {
				this.invulnerableTime = previousTimer;
				this.lastHurt = previousHit;
			}
		}
	}

	public float ultimateApplyDamageCap(float amount) {
		// With no source the GENERIC_KILL exemption cannot apply, so only the size and absorption
		// rules decide.
		return ultimateApplyDamageCap(amount, null);
	}

	// Limits the damage of a single hit to 40 on top of the current absorption.
	public float ultimateApplyDamageCap(float amount, DamageSource source) {
		// Amounts of 1e9 or more and the GENERIC_KILL damage type pass uncapped.
		if (amount >= 1000000000.0F
				|| source != null && source.is(DamageTypes.GENERIC_KILL)) {
			return amount;
		}
		Entity attacker = source == null ? null : source.getEntity();
		// Zero, negative, NaN and infinite amounts are returned unchanged.
		if (amount <= 0.0F || !Float.isFinite(amount))
			return amount;

		// Negative absorption counts as 0, so it never lowers the ceiling.
		double absorption = Math.max(0.0F, this.getAbsorptionAmount());
		double pending = Math.max(0.0D, amount - absorption);
		// Damage that absorption alone covers is never capped.
		if (pending <= 0.0D)
			return amount;

		Entity target = this;
		Level world = this.level();
		double x = this.getX();
		double y = this.getY();
		double z = this.getZ();
		// The cap is fixed at 40 here.
		double requested = 40;
		if (!Double.isFinite(requested))
			return amount;

		// For example, 100 damage with 5 absorption gives a ceiling of 45, so 45 is returned. 30
		// damage with the same absorption stays 30.
		double ceiling = Math.max(0.0D, requested) + absorption;
		return (float) Math.min(amount, ceiling);
	}


	private void clearInvalidAttackTarget() {
		LivingEntity target = this.getTarget();
		// Players matching isCreative or isSpectator are dropped at once.
		if (target instanceof Player player && (player.isCreative() || player.isSpectator())) {
			this.lastDeadAttackTarget = null;
			this.deadAttackTargetTicks = 0;
			this.setTarget(null);
			return;
		}
		if (target != null && target.isDeadOrDying()) {
			// A target that meets isDeadOrDying is kept for 3 consecutive ticks and then cleared. The
			// count restarts when the target changes.
			if (target != this.lastDeadAttackTarget) {
				this.lastDeadAttackTarget = target;
				this.deadAttackTargetTicks = 0;
			}
			// For example, a target seen dying on three ticks in a row is cleared on the third,
			// and the count then stays at 3.
			if (this.deadAttackTargetTicks < 3)
				this.deadAttackTargetTicks++;
			if (this.deadAttackTargetTicks >= 3)
				this.setTarget(null);
			return;
		}
		// A living, valid target or no target resets the tracking, so a later death starts
		// counting from zero.
		this.lastDeadAttackTarget = null;
		this.deadAttackTargetTicks = 0;
	}
}
