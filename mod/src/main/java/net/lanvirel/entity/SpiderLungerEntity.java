/*
 * Defines a tameable, rideable spider mob: the server side chooses targets, filters damage, and
 * handles feeding and taming, while the client side drives three GeckoLib controllers from synced
 * data and motion history. Gameplay goals pair vanilla checks with external procedure conditions.
 * Every attack path goes through isProtectedPetTarget, so a tamed mob never turns on its owner or
 * the owner's other pets. Procedure animations are written to a synced string and played once by
 * the procedure controller, which holds off the movement controller until it clears. Turning and
 * yaw samples are cached per tick, so repeated render-time queries agree with each other.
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
import java.util.UUID;
import javax.annotation.Nullable;

import net.lanvirel.client.animation.TransitionAnimationController;
import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.init.LanvirelModItems;
import net.lanvirel.procedures.LanvirelSpawnConfigUndergroundProcedure;
import net.lanvirel.procedures.LooklimRecluseProcedure;
import net.lanvirel.procedures.LungerFollowProcedure;
import net.lanvirel.procedures.NotTamedConditionProcedure;
import net.lanvirel.procedures.SpiderLungerEntityIsHurtProcedure;
import net.lanvirel.procedures.SpiderLungerOnEntityTickUpdateProcedure;
import net.lanvirel.procedures.SpiderLungerOnInitialEntitySpawnProcedure;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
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
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.ClimbOnTopOfPowderSnowGoal;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.FollowOwnerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.MoveBackToVillageGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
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
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

/**
 * Preview state only changes which controllers registerControllers builds. The synced accessors
 * and the fields below carry gameplay and animation state between server, client and saves.
 */
public class SpiderLungerEntity extends TamableAnimal implements GeckoPreviewEntity, GeoEntity, IdleAnimationAccess {
	/**
	 * Returns the same idle key that movementPredicate loops in its final branch, so
	 * IdleAnimationAccess callers see the clip the entity uses at rest.
	 */
	@Override
	public String geckoIdleAnimationName() {
		return "animation.spider_lunger.idle";
	}
	/**
	 * Chooses hold-on-last-frame over looping for the preview controller.
	 */
	private boolean geckoPreviewOneShot;

	/**
	 * The preview predicate reads this flag each time it runs to choose between holding the last
	 * frame and looping.
	 */
	@Override
	public void geckoSetPreviewOneShot(boolean oneShot) {
		geckoPreviewOneShot = oneShot;
	}
	/**
	 * A null animation means preview mode is off. An empty string means preview is on but no
	 * controller is added.
	 */
	private String geckoPreviewAnimation = null;
	/**
	 * Defaults to 1.0, so an entity that was never configured reports no scaling. This class only
	 * stores it and hands it back through the getter.
	 */
	private float geckoPreviewScale = 1.0F;

	@Override
	public void geckoSetPreviewScale(float scale) {
		this.geckoPreviewScale = scale;
	}

	public float geckoPreviewScale() {
		return this.geckoPreviewScale;
	}

	/**
	 * registerControllers checks this state when it builds the controller set, so configuring
	 * preview only affects controllers built after this call.
	 */
	@Override
	public void geckoPreviewConfigure(String animationName) {
		// A null name is stored as an empty string so that preview stays active but static rather
		// than switching off.
		this.geckoPreviewAnimation = animationName == null ? "" : animationName;
	}

	@Override
	public boolean geckoPreviewActive() {
		return this.geckoPreviewAnimation != null;
	}

	/**
	 * Static implies active, because an empty string is not null. In that case registerControllers
	 * returns without adding any controller.
	 */
	@Override
	public boolean geckoPreviewStatic() {
		return "".equals(this.geckoPreviewAnimation);
	}

	/**
	 * Each accessor is registered against this class, and defineSynchedData must give it a default
	 * before it can be read or written.
	 */
	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.defineId(SpiderLungerEntity.class, EntityDataSerializers.BOOLEAN);
	/**
	 * ANIMATION is the synced and saved copy of animationprocedure. setAnimation writes it,
	 * readAdditionalSaveData restores it and getSyncedAnimation reads it.
	 */
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.defineId(SpiderLungerEntity.class, EntityDataSerializers.STRING);
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.defineId(SpiderLungerEntity.class, EntityDataSerializers.STRING);
	/**
	 * This class only defines, saves and restores the lunge, attack-trigger and follow values.
	 * They are public, so other code can reach them through entityData.
	 */
	public static final EntityDataAccessor<Integer> DATA_lunge_time = SynchedEntityData.defineId(SpiderLungerEntity.class, EntityDataSerializers.INT);
	public static final EntityDataAccessor<Integer> DATA_attack_trigger_time = SynchedEntityData.defineId(SpiderLungerEntity.class, EntityDataSerializers.INT);
	public static final EntityDataAccessor<Boolean> DATA_follow = SynchedEntityData.defineId(SpiderLungerEntity.class, EntityDataSerializers.BOOLEAN);
	/**
	 * Holds GeckoLib's per-instance animation state, and getAnimatableInstanceCache returns this
	 * same object.
	 */
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	/**
	 * Swing window for attackingPredicate: swinging opens when attack progress is positive, and
	 * lastSwing records the game tick it opened.
	 */
	private boolean swinging;
	private long lastSwing;
	/**
	 * Current procedure clip name, where empty means none. While it holds anything else
	 * movementPredicate stops, and procedurePredicate sets it back to empty when the clip ends.
	 * Writing it directly skips the ANIMATION sync that setAnimation performs.
	 */
	public String animationprocedure = "empty";

	/**
	 * The reported flag is ignored and vertical motion never counts, so falling or jumping in
	 * place still reads as not moving.
	 */
	private boolean ultimateAnimationMoving(boolean reported) {
		// Deltas are measured against the previous-tick fields xo, yo and zo, so the answer covers
		// only the last tick's movement.
		return ultimateActualMotion(reported, this.getX() - this.xo, this.getY() - this.yo,
				this.getZ() - this.zo, false);
	}

	/**
	 * Moving means a horizontal step above 0.001 blocks: dx = dz = 0.0008 gives 1.28e-6 > 1e-6.
	 * Non-finite deltas always count as not moved.
	 */
	private static boolean ultimateActualMotion(boolean reported, double dx, double dy, double dz, boolean multiPassenger) {
		// The vertical step only counts when multiPassenger is true, and the one caller here
		// always passes false.
		boolean moved = Double.isFinite(dx) && Double.isFinite(dy) && Double.isFinite(dz)
				&& dx * dx + dz * dz + (multiPassenger ? dy * dy : 0D) > 0.000001D;
		return moved;
	}

	public SpiderLungerEntity(EntityType<SpiderLungerEntity> type, Level world) {
		super(type, world);
		// Base experience given when the mob is killed.
		xpReward = 5;
		setNoAi(false);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(SHOOT, false);
		// undefined is the placeholder that setAnimation treats as no animation, and
		// readAdditionalSaveData falls back to these defaults when a key is missing.
		builder.define(ANIMATION, "undefined");
		builder.define(TEXTURE, "gianthuntsman");
		builder.define(DATA_lunge_time, 0);
		builder.define(DATA_attack_trigger_time, 0);
		builder.define(DATA_follow, false);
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
		// The follow and owner-target goals also need LungerFollowProcedure on both start and
		// continue checks, so they stop as soon as it returns false.
		this.goalSelector.addGoal(1, new FollowOwnerGoal(this, 1.5, 10, 2) {
			@Override
			public boolean canUse() {
				double x = SpiderLungerEntity.this.getX();
				double y = SpiderLungerEntity.this.getY();
				double z = SpiderLungerEntity.this.getZ();
				Entity entity = SpiderLungerEntity.this;
				Level world = SpiderLungerEntity.this.level();
				// super.canUse runs first, so the procedure is only asked when the vanilla follow
				// conditions hold. The goal starts when the owner is beyond 10 blocks, moves at
				// speed 1.5 and stops within 2.
				return super.canUse() && LungerFollowProcedure.execute(entity);
			}

			@Override
			public boolean canContinueToUse() {
				double x = SpiderLungerEntity.this.getX();
				double y = SpiderLungerEntity.this.getY();
				double z = SpiderLungerEntity.this.getZ();
				Entity entity = SpiderLungerEntity.this;
				Level world = SpiderLungerEntity.this.level();
				// The same short-circuit order means the procedure is only consulted on ticks when
				// the goal would otherwise keep running.
				return super.canContinueToUse() && LungerFollowProcedure.execute(entity);
			}
		});
		// Priorities 2 and 3 target whatever the owner hit and whatever hit the owner, and both
		// use the same follow gate.
		this.targetSelector.addGoal(2, new OwnerHurtTargetGoal(this) {
			@Override
			public boolean canUse() {
				double x = SpiderLungerEntity.this.getX();
				double y = SpiderLungerEntity.this.getY();
				double z = SpiderLungerEntity.this.getZ();
				Entity entity = SpiderLungerEntity.this;
				Level world = SpiderLungerEntity.this.level();
				return super.canUse() && LungerFollowProcedure.execute(entity);
			}

			@Override
			public boolean canContinueToUse() {
				double x = SpiderLungerEntity.this.getX();
				double y = SpiderLungerEntity.this.getY();
				double z = SpiderLungerEntity.this.getZ();
				Entity entity = SpiderLungerEntity.this;
				Level world = SpiderLungerEntity.this.level();
				return super.canContinueToUse() && LungerFollowProcedure.execute(entity);
			}
		});
		this.targetSelector.addGoal(3, new OwnerHurtByTargetGoal(this) {
			@Override
			public boolean canUse() {
				double x = SpiderLungerEntity.this.getX();
				double y = SpiderLungerEntity.this.getY();
				double z = SpiderLungerEntity.this.getZ();
				Entity entity = SpiderLungerEntity.this;
				Level world = SpiderLungerEntity.this.level();
				return super.canUse() && LungerFollowProcedure.execute(entity);
			}

			@Override
			public boolean canContinueToUse() {
				double x = SpiderLungerEntity.this.getX();
				double y = SpiderLungerEntity.this.getY();
				double z = SpiderLungerEntity.this.getZ();
				Entity entity = SpiderLungerEntity.this;
				Level world = SpiderLungerEntity.this.level();
				return super.canContinueToUse() && LungerFollowProcedure.execute(entity);
			}
		});
		// Only untamed entities hunt players. Re-checking on continue drops the chase once the
		// entity is tamed.
		this.targetSelector.addGoal(4, new NearestAttackableTargetGoal(this, Player.class, false, false) {
			// The two false arguments drop the line-of-sight and reachability requirements, so any
			// player inside the 100-block follow range can be chosen.
			@Override
			public boolean canUse() {
				double x = SpiderLungerEntity.this.getX();
				double y = SpiderLungerEntity.this.getY();
				double z = SpiderLungerEntity.this.getZ();
				Entity entity = SpiderLungerEntity.this;
				Level world = SpiderLungerEntity.this.level();
				return super.canUse() && NotTamedConditionProcedure.execute(entity);
			}

			@Override
			public boolean canContinueToUse() {
				double x = SpiderLungerEntity.this.getX();
				double y = SpiderLungerEntity.this.getY();
				double z = SpiderLungerEntity.this.getZ();
				Entity entity = SpiderLungerEntity.this;
				Level world = SpiderLungerEntity.this.level();
				return super.canContinueToUse() && NotTamedConditionProcedure.execute(entity);
			}
		});
		this.goalSelector.addGoal(5, new MeleeAttackGoal(this, 1.2, false) {
			@Override
			protected boolean canPerformAttack(LivingEntity entity) {
				// A hit needs the attack cooldown ready, a squared distance under 4 (a fixed 2
				// blocks between positions, whatever the hitbox sizes) and line of sight.
				return this.isTimeToAttack() && this.mob.distanceToSqr(entity) < 4.0 && this.mob.getSensing().hasLineOfSight(entity);
			}
		});
		// setAlertOthers makes nearby mobs of this type join in against whatever hurt this one.
		this.targetSelector.addGoal(6, (new HurtByTargetGoal(this)).setAlertOthers());
		this.goalSelector.addGoal(7, new ClimbOnTopOfPowderSnowGoal(this, this.level()));
		this.goalSelector.addGoal(8, new MoveBackToVillageGoal(this, 0.6, false));
		// Wandering and looking around also stop mid-goal when LooklimRecluseProcedure turns
		// false.
		this.goalSelector.addGoal(9, new RandomStrollGoal(this, 1) {
			@Override
			public boolean canUse() {
				double x = SpiderLungerEntity.this.getX();
				double y = SpiderLungerEntity.this.getY();
				double z = SpiderLungerEntity.this.getZ();
				Entity entity = SpiderLungerEntity.this;
				Level world = SpiderLungerEntity.this.level();
				return super.canUse() && LooklimRecluseProcedure.execute(entity);
			}

			@Override
			public boolean canContinueToUse() {
				double x = SpiderLungerEntity.this.getX();
				double y = SpiderLungerEntity.this.getY();
				double z = SpiderLungerEntity.this.getZ();
				Entity entity = SpiderLungerEntity.this;
				Level world = SpiderLungerEntity.this.level();
				return super.canContinueToUse() && LooklimRecluseProcedure.execute(entity);
			}
		});
		this.goalSelector.addGoal(10, new RandomLookAroundGoal(this) {
			@Override
			public boolean canUse() {
				double x = SpiderLungerEntity.this.getX();
				double y = SpiderLungerEntity.this.getY();
				double z = SpiderLungerEntity.this.getZ();
				Entity entity = SpiderLungerEntity.this;
				Level world = SpiderLungerEntity.this.level();
				return super.canUse() && LooklimRecluseProcedure.execute(entity);
			}

			@Override
			public boolean canContinueToUse() {
				double x = SpiderLungerEntity.this.getX();
				double y = SpiderLungerEntity.this.getY();
				double z = SpiderLungerEntity.this.getZ();
				Entity entity = SpiderLungerEntity.this;
				Level world = SpiderLungerEntity.this.level();
				return super.canContinueToUse() && LooklimRecluseProcedure.execute(entity);
			}
		});
		// Although it is last by priority, FloatGoal claims only the jump control, so it can run
		// alongside the movement goals.
		this.goalSelector.addGoal(11, new FloatGoal(this));
	}


	@Override
	protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float scale) {
		// Lowers the rider seat 0.58 blocks below the point the superclass computes.
		return super.getPassengerAttachmentPoint(passenger, dimensions, scale).add(0, -0.58, 0);
	}

	@Override
	public SoundEvent getAmbientSound() {
		return (net.minecraft.sounds.SoundEvent) BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("lanvirel:creepy_arthropod"));
	}

	@Override
	public SoundEvent getHurtSound(DamageSource ds) {
		// Hurt and death reuse the vanilla spider sounds, looked up by id on every call.
		return (net.minecraft.sounds.SoundEvent) BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("entity.spider.hurt"));
	}

	@Override
	public SoundEvent getDeathSound() {
		return (net.minecraft.sounds.SoundEvent) BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("entity.spider.death"));
	}

	@Override
	public boolean hurtServer(ServerLevel level, DamageSource damagesource, float amount) {
		// The procedure runs before the filters, so it also fires for damage that this method then
		// rejects.
		SpiderLungerEntityIsHurtProcedure.execute(this);
		// Damage caused directly by thrown potions or effect clouds is always refused.
		if ((damagesource.getDirectEntity()instanceof AbstractThrownPotion) || (damagesource.getDirectEntity()instanceof AreaEffectCloud)) {
			return false;
		}
		// Fall, cactus, wither-effect and wither-skull damage are refused outright too. Because
		// super is skipped, none of these causes damage, knockback or a hurt sound.
		if (damagesource.is(DamageTypes.FALL)) {
			return false;
		}
		if (damagesource.is(DamageTypes.CACTUS)) {
			return false;
		}
		if (damagesource.is(DamageTypes.WITHER)) {
			return false;
		}
		if (damagesource.is(DamageTypes.WITHER_SKULL)) {
			return false;
		}
		return super.hurtServer(level, damagesource, amount);
	}

	@Override
	public SpawnGroupData finalizeSpawn(ServerLevelAccessor world, DifficultyInstance difficulty, EntitySpawnReason reason, @Nullable SpawnGroupData livingdata) {
		// The spawn procedure runs after super, so it can override whatever super set up.
		SpawnGroupData retval = super.finalizeSpawn(world, difficulty, reason, livingdata);
		SpiderLungerOnInitialEntitySpawnProcedure.execute(world, this);
		// The group data from super is returned unchanged, so the spawn procedure cannot replace
		// it.
		return retval;
	}

	@Override
	public void addAdditionalSaveData(ValueOutput compound) {
		super.addAdditionalSaveData(compound);
		// The feed count is saved so partial taming progress survives a reload.
		compound.putInt("GeckoRendererTamingFeeds", this.ultimateTamingFeeds);

		compound.putString("Texture", this.getTexture());
		compound.putInt("Datalunge_time", this.entityData.get(DATA_lunge_time));
		compound.putInt("Dataattack_trigger_time", this.entityData.get(DATA_attack_trigger_time));
		compound.putBoolean("Datafollow", this.entityData.get(DATA_follow));
		// What is stored is the synced ANIMATION value, which is the last name sent through
		// setAnimation, not necessarily the local field.
		compound.putString("AnimationProcedure", this.entityData.get(ANIMATION));
	}

	@Override
	public void readAdditionalSaveData(ValueInput compound) {
		super.readAdditionalSaveData(compound);
		// Clamped to the 0..5 range that ultimateTamingFeed works in, so bad saved values can't
		// skip or stall taming.
		this.ultimateTamingFeeds = Math.max(0, Math.min(5, compound.getIntOr("GeckoRendererTamingFeeds", 0)));
		// A missing key leaves the default set in defineSynchedData.
		this.setTexture(compound.getStringOr("Texture", this.getTexture()));
		// This line sets only the synced value and leaves animationprocedure at its current value.
		this.entityData.set(ANIMATION, compound.getStringOr("AnimationProcedure", this.entityData.get(ANIMATION)));
		this.entityData.set(DATA_lunge_time, compound.getIntOr("Datalunge_time", this.entityData.get(DATA_lunge_time)));
		this.entityData.set(DATA_attack_trigger_time, compound.getIntOr("Dataattack_trigger_time", this.entityData.get(DATA_attack_trigger_time)));
		this.entityData.set(DATA_follow, compound.getBooleanOr("Datafollow", this.entityData.get(DATA_follow)));
	}

	@Override
	public InteractionResult mobInteract(Player sourceentity, InteractionHand hand) {
		ItemStack itemstack = sourceentity.getItemInHand(hand);
		// SUCCESS also stays as the result when a tamed entity is clicked by someone other than
		// its owner, because that branch assigns nothing.
		InteractionResult retval = InteractionResult.SUCCESS;
		Item item = itemstack.getItem();
		// Spawn eggs skip feeding and taming and go to super on both sides.
		if (itemstack.getItem()instanceof SpawnEggItem) {
			retval = super.mobInteract(sourceentity, hand);
		} else if (this.level().isClientSide()) {
			// The client only predicts the outcome and changes no state. It reports SUCCESS for
			// the owner of a tamed entity or for held food, and PASS otherwise.
			retval = (this.isTame() && this.isOwnedBy(sourceentity) || (this.isFood(itemstack)) ? InteractionResult.SUCCESS : InteractionResult.PASS);
		} else {
			if (this.isTame()) {
				if (this.isOwnedBy(sourceentity)) {
					// Edible items heal by their nutrition value. Other accepted food heals a flat
					// 4, and only below max health.
					if (itemstack.get(DataComponents.FOOD) != null && this.isFood(itemstack) && this.getHealth() < this.getMaxHealth()) {
						// Example: food whose component gives 6 nutrition heals 6 health. The
						// 4-point branch below covers accepted food that has no food component.
						float nutrition = (float) itemstack.get(DataComponents.FOOD).nutrition();
						this.usePlayerItem(sourceentity, hand, itemstack);
						this.heal(nutrition);
						retval = InteractionResult.SUCCESS;
					} else if ((this.isFood(itemstack)) && this.getHealth() < this.getMaxHealth()) {
						this.usePlayerItem(sourceentity, hand, itemstack);
						this.heal(4);
						retval = InteractionResult.SUCCESS;
					} else {
						// An owner's click at full health, or with an item that is not food, goes
						// to super.
						retval = super.mobInteract(sourceentity, hand);
					}
				}
			} else if (this.isFood(itemstack)) {
				// The item is used up on every feed, even when taming doesn't complete.
				this.usePlayerItem(sourceentity, hand, itemstack);
				// Taming needs 5 accepted feeds. If the tame event is cancelled, the feed is
				// still counted and the next feed tries again.
				if (this.ultimateTamingFeed() && !EventHooks.onAnimalTame(this, sourceentity)) {
					this.tame(sourceentity);
					// Entity event 7 is the vanilla taming-success signal, shown as hearts on
					// clients, and 6 shows smoke. Starting from 0 feeds, feeds one to four send 6
					// and the fifth tames unless the event is cancelled.
					this.level().broadcastEntityEvent(this, (byte) 7);
				} else {
					this.level().broadcastEntityEvent(this, (byte) 6);
				}
				// Every feed, whether or not it tames, stops the entity from despawning.
				this.setPersistenceRequired();
				retval = InteractionResult.SUCCESS;
			} else {
				retval = super.mobInteract(sourceentity, hand);
				// Persistence is also set when super accepts a click that is not food with SUCCESS
				// or CONSUME.
				if (retval == InteractionResult.SUCCESS || retval == InteractionResult.CONSUME)
					this.setPersistenceRequired();
			}
		}

		// This runs on every path, including after feeding or taming, and never changes retval.
		sourceentity.startRiding(this);
		return retval;
	}

	@Override
	public void baseTick() {
		// Targets are cleaned up on the server before the tick's own logic runs.
		if (!this.level().isClientSide())
			this.clearInvalidAttackTarget();
		super.baseTick();
		// Client animation state is updated after super, so it reflects this tick's synced data.
		SpiderLungerOnEntityTickUpdateProcedure.execute(this.level(), this.getX(), this.getY(), this.getZ(), this);
		// Runs every tick, so the bounding box follows the current pose.
		this.refreshDimensions();
	}

	@Override
	public EntityDimensions getDefaultDimensions(Pose pose) {
		// Scaling by 1 leaves the superclass dimensions as they are.
		return super.getDefaultDimensions(pose).scale(1f);
	}

	public AgeableMob getBreedOffspring(ServerLevel serverWorld, AgeableMob ageable) {
		SpiderLungerEntity retval = LanvirelModEntities.SPIDER_LUNGER.get().create(serverWorld, EntitySpawnReason.BREEDING);
		// Offspring go through the same spawn setup as natural spawns, with BREEDING as the
		// reason.
		retval.finalizeSpawn(serverWorld, serverWorld.getCurrentDifficultyAt(retval.blockPosition()), EntitySpawnReason.BREEDING, null);
		return retval;
	}

	/**
	 * SCARAB is the only accepted food, for both healing and taming.
	 */
	@Override
	public boolean isFood(ItemStack stack) {
		List<Item> foods;
		// A one-element list built on each call. Adding items here widens both healing and taming
		// at once, since both paths use isFood.
		foods = List.of((LanvirelModItems.GREEN_GOLD_SCARAB.get())).stream().toList();
		return foods.contains(stack.getItem());
	}

	@Override
	public LivingEntity getControllingPassenger() {
		Entity entity = this.getFirstPassenger();
		// Only a player passenger is treated as the controlling rider.
		return entity instanceof Player player ? player : super.getControllingPassenger();
	}

	@Override
	protected void tickRidden(Player entity, Vec3 dir) {
		super.tickRidden(entity, dir);
		// The body follows the rider's yaw with pitch halved, and all yaw fields are synced to
		// stop the body lagging behind the head.
		this.setRot(entity.getYRot(), entity.getXRot() * 0.5f);
		// Setting yRotO to the new yaw removes render interpolation, so the turn shows at once
		// instead of blending across the tick.
		yRotO = this.getYRot();
		yBodyRot = this.getYRot();
		yHeadRot = yRotO;
	}

	protected Vec3 getRiddenInput(Player entity, Vec3 dir) {
		// Rider input has no vertical component, so riding never lifts the entity.
		return new Vec3(entity.xxa, 0, entity.zza);
	}

	protected float getRiddenSpeed(Player entity) {
		// Riding speed uses the same attribute that is set to 0.28 in createAttributes.
		return (float) this.getAttributeValue(Attributes.MOVEMENT_SPEED);
	}

	@Override
	public void aiStep() {
		super.aiStep();
		// Advances the swing progress that getAttackAnim reports, which attackingPredicate uses to
		// open its swing window.
		this.updateSwingTime();
	}

	public static void init(RegisterSpawnPlacementsEvent event) {
		// REPLACE overrides any placement rule already registered for this type. ON_GROUND also
		// needs a valid block underneath before the predicate is asked.
		event.register(LanvirelModEntities.SPIDER_LUNGER.get(), SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (entityType, world, reason, pos, random) -> {
			int x = pos.getX();
			int y = pos.getY();
			int z = pos.getZ();
			// Whether a spawn is allowed is left entirely to the underground config procedure.
			return LanvirelSpawnConfigUndergroundProcedure.execute(world, x, y, z);
		}, RegisterSpawnPlacementsEvent.Operation.REPLACE);
	}

	public static AttributeSupplier.Builder createAttributes() {
		AttributeSupplier.Builder builder = Mob.createMobAttributes();
		builder = builder.add(Attributes.MOVEMENT_SPEED, 0.28);
		// 150 health and 8 attack damage. With 0 armor, the filters in hurtServer are its only
		// built-in protection.
		builder = builder.add(Attributes.MAX_HEALTH, 150);
		builder = builder.add(Attributes.ARMOR, 0);
		builder = builder.add(Attributes.ATTACK_DAMAGE, 8);
		// Follow range 100 also limits how far the player-targeting goal searches. A step height
		// of 0.6 climbs slabs but not full blocks.
		builder = builder.add(Attributes.FOLLOW_RANGE, 100);
		builder = builder.add(Attributes.ATTACK_KNOCKBACK, 1);
		builder = builder.add(Attributes.STEP_HEIGHT, 0.6);
		return builder;
	}

	/**
	 * Name of the controller that last set the procedure clip through setControllerAnimation. It
	 * is empty after a direct setAnimation call.
	 */
	private String procedureControllerRequester = "";
	/**
	 * MIN_VALUE marks that no request has been made yet, which turns off the repeat check on the
	 * first call.
	 */
	private int lastAnimationRequestTick = Integer.MIN_VALUE;
	/**
	 * Set only by movementPredicate's mounted-idle branch and read by getBoneResetTime.
	 */
	private boolean ultimateMountedIdle;
	/**
	 * True from when attackingPredicate starts the attack clip until the controller reports it
	 * finished.
	 */
	private boolean attackAnimationPlaying;


	/**
	 * This always clears the controller owner. setControllerAnimation must set the owner after
	 * calling this, not before.
	 */
	public void setAnimation(String animation) {
		procedureControllerRequester = "";
		// Null, blank and the synced default "undefined" all mean no procedure animation.
		if (animation == null || animation.isBlank() || animation.equals("undefined")) animation = "empty";
		// A repeat of the current animation within one tick of the last request is dropped, so
		// calling every tick doesn't restart it.
		if (animation.equals(animationprocedure)
				&& lastAnimationRequestTick != Integer.MIN_VALUE
				&& tickCount - lastAnimationRequestTick <= 1) {
			// Refreshing the tick lets an unbroken run of per-tick calls keep being dropped.
			// Example: the same name at ticks 10, 11 and 12 plays once, while a request at 14
			// restarts it.
			lastAnimationRequestTick = tickCount;
			return;
		}
		lastAnimationRequestTick = tickCount;
		animationprocedure = animation;
		// Resetting prevAnim makes procedurePredicate see the name as new and replay it from the
		// start.
		prevAnim = "empty";
		// Keeps the synced and saved copy in step with the local field.
		this.entityData.set(ANIMATION, animation);
	}

	public void applySyncedControllerAnimations() {
	}

	public void setControllerAnimation(String controller, String animation) {
		// A null controller is treated as blank, and a blank controller may clear any animation.
		if (animation == null || animation.isBlank()) animation = "empty";
		String requestedController = controller == null ? "" : controller;
		// The switch has only a default arm, so every controller name, blank or not, takes the
		// same path.
		switch (requestedController) {
			default -> {
				// A named controller may only clear an animation it started itself
				if ("empty".equals(animation) && !requestedController.isBlank() && !requestedController.equals(procedureControllerRequester)) {
					return;
				}
				setAnimation(animation);
				// Recorded after setAnimation, which clears it. Example: if controller a sets
				// walk, a later empty request from b is ignored, while one from a clears the clip
				// and records a again.
				procedureControllerRequester = requestedController;
			}
		}
	}

	private static boolean animationFinished(AnimationController<?> controller) {
		return controller.hasAnimationFinished();
	}

	/**
	 * Stopping and forcing a reset makes the next setAnimation start from frame 0, even when it
	 * names the same clip.
	 */
	private static void resetController(AnimationController<?> controller) {
		controller.stop();
		controller.forceAnimationReset();
	}

	/**
	 * Any mode other than LOOP, HOLD or DEFAULT plays once.
	 */
	private void playAnimation(
			AnimationController<?> controller,
			String name,
			String mode) {
		// LOOP repeats, HOLD freezes on the last frame, DEFAULT uses the loop type stored with the
		// animation, and anything else, such as PLAY_ONCE, forces a single play.
		RawAnimation rawAnimation = switch (mode) {
			case "LOOP" -> RawAnimation.begin().thenLoop(name);
			case "HOLD" -> RawAnimation.begin().thenPlayAndHold(name);
			case "DEFAULT" -> RawAnimation.begin().thenPlay(name);
			default -> RawAnimation.begin().then(name, LoopType.PLAY_ONCE);
		};
		controller.setAnimation(rawAnimation);
	}

	/**
	 * Longer bone reset time while idling with a rider.
	 */
	public double getBoneResetTime() {
		// This is 24 only while movementPredicate last chose mounted idle and a passenger is still
		// present, otherwise 1.
		return ultimateMountedIdle && this.isVehicle() ? Math.max(24, 12) : 1.0D;
	}
	/**
	 * The order of checks sets the priority: death, then the isInWater case, then rider turning,
	 * movement, unridden turning and idle.
	 */
	private PlayState movementPredicate(AnimationTest<SpiderLungerEntity> event) {
		// The 12-tick blend is restored on every pass because the turning and mounted-idle
		// branches change it only for their own choice.
		event.controller().transitionLength(12);
		// Cleared on every pass so that getBoneResetTime drops back as soon as another branch is
		// taken.
		ultimateMountedIdle = false;
		// Computed before the early returns so the per-tick turning cache keeps sampling even
		// while a procedure or death clip plays.
		boolean ultimateTurningIdle = this.isStationaryTurning();
		// A running procedure animation owns the pose, so the movement controller yields until
		// procedurePredicate clears it.
		if (!(this.animationprocedure.equals("empty"))) {
			return PlayState.STOP;
		}
		// The death clip plays once, and tickDeath removes the entity on its 30th call.
		if (this.isDeadOrDying()) {
			playAnimation(event.controller(), "animation.spider_lunger.death", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		if (this.isInWater()) {
			playAnimation(event.controller(), "animation.spider_lunger.prowling", "LOOP");
			return PlayState.CONTINUE;
		} else if (this.getControllingPassenger() instanceof Player && ultimateTurningIdle) {
			// The short 2-tick blend keeps rider-driven turning responsive. Other branches use 12.
			event.controller().transitionLength(Math.min(2, 12));
			playAnimation(event.controller(), "animation.spider_lunger.prowling", "LOOP");
			return PlayState.CONTINUE;
		} else if (this.ultimateAnimationMoving(event.isMoving())) {
			playAnimation(event.controller(), "animation.spider_lunger.prowling", "LOOP");
			return PlayState.CONTINUE;
		} else if (ultimateTurningIdle) {
			playAnimation(event.controller(), "animation.spider_lunger.prowling", "LOOP");
			return PlayState.CONTINUE;
		} else {
			// Any passenger, not only a player, counts as mounted here.
			ultimateMountedIdle = this.isVehicle();
			// Idle with a passenger blends over 24 ticks instead of 12.
			if (ultimateMountedIdle) event.controller().transitionLength(Math.max(24, 12));
			playAnimation(event.controller(), "animation.spider_lunger.idle", "LOOP");
			return PlayState.CONTINUE;
		}
	}

	private PlayState attackingPredicate(AnimationTest<SpiderLungerEntity> event) {

		// A swing opens a 7-game-tick window, and later swings can't extend a window that is
		// already open.
		if (this.getAttackAnim(event.renderState().getPartialTick()) > 0f && !this.swinging) {
			this.swinging = true;
			// Example: a swing seen at game tick 100 keeps swinging true until tick 107, when 100
			// + 7 <= 107 closes it.
			this.lastSwing = this.level().getGameTime();
		}
		if (this.swinging && this.lastSwing + 7L <= this.level().getGameTime()) {
			this.swinging = false;
		}

		// A started attack animation always plays to its end before another swing can restart it.
		if (attackAnimationPlaying) {
			if (!animationFinished(event.controller())) {
				return PlayState.CONTINUE;
			}
			attackAnimationPlaying = false;
			resetController(event.controller());
		}
		// The controller is reset first so that back-to-back swings replay from frame 0.
		if (swinging) {
			attackAnimationPlaying = true;
			resetController(event.controller());
			playAnimation(event.controller(), "animation.spider_lunger.attack", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		// With no swing, STOP leaves the bones to the other controllers.
		return PlayState.STOP;
	}
	/**
	 * The last name procedurePredicate started, with empty meaning nothing is playing.
	 * setAnimation resets it to force a restart.
	 */
	private String prevAnim = "empty";

	/**
	 * Each requested animation plays once. When it ends, the request is cleared locally so that
	 * movementPredicate can take over.
	 */
	private PlayState procedurePredicate(AnimationTest<SpiderLungerEntity> event) {
		String requested = animationprocedure;
		if (requested.equals("empty")) {
			prevAnim = "empty";
			// Resetting on every empty pass stops a cleared clip from staying on its last frame.
			resetController(event.controller());
			return PlayState.STOP;
		}
		// A different request interrupts the current one at once instead of waiting for it to
		// finish.
		if (!requested.equals(prevAnim)) {
			resetController(event.controller());
			playAnimation(event.controller(), requested, "DEFAULT");
			prevAnim = requested;
			return PlayState.CONTINUE;
		}
		if (animationFinished(event.controller())) {
			// Only the local field is cleared, so ANIMATION keeps the old name until setAnimation
			// runs again.
			animationprocedure = "empty";
			prevAnim = "empty";
			resetController(event.controller());
			return PlayState.STOP;
		}
		return PlayState.CONTINUE;
	}
	@Override
	protected void tickDeath() {
		// The counter climbs by one per call, so removal happens exactly on the 30th call.
		++this.deathTime;
		// At 20 ticks per second, 30 calls give the death clip 1.5 seconds before the entity
		// disappears.
		if (this.deathTime == 30) {
			this.remove(Entity.RemovalReason.KILLED);
		}
	}

	/**
	 * May differ from animationprocedure once procedurePredicate has cleared the local copy.
	 */
	public String getSyncedAnimation() {
		return this.entityData.get(ANIMATION);
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		// In preview mode none of the gameplay controllers are registered.
		if (this.geckoPreviewActive()) {
			// With a named clip, a single preview controller with a 0-tick transition is added, so
			// the clip snaps in with no blend.
			if (!this.geckoPreviewStatic())
				data.add(new TransitionAnimationController<>("preview", 0, t -> t.setAndContinue(geckoPreviewOneShot
						? RawAnimation.begin().thenPlayAndHold(this.geckoPreviewAnimation)
						: RawAnimation.begin().thenLoop(this.geckoPreviewAnimation))));
			return;
		}
		// The three gameplay controllers share a 12-tick default blend and one particle-keyframe
		// handler.
		data.add(new TransitionAnimationController<>("movement", 12, this::movementPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new TransitionAnimationController<>("attacking", 12, this::attackingPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new TransitionAnimationController<>("procedure", 12, this::procedurePredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));

	}

	/**
	 * This set is shared by all instances and threads, so each unknown effect string is logged
	 * once per run.
	 */
	private static final java.util.Set<String> UNKNOWN_PARTICLE_EFFECTS =
			java.util.concurrent.ConcurrentHashMap.newKeySet();

	private void spawnKeyframeParticle(KeyFrameEvent<SpiderLungerEntity, ParticleKeyframeData> event) {
		String effect = event.keyframeData().getEffect();
		// tryParse returns null for a malformed id instead of throwing, so bad keyframe text goes
		// to the warning branch.
		net.minecraft.resources.Identifier id = net.minecraft.resources.Identifier.tryParse(effect);
		// Only parameterless particle types can be spawned here. Any other registered type also
		// falls through to the warning.
		if (id != null
				&& net.minecraft.core.registries.BuiltInRegistries.PARTICLE_TYPE
						.getValue(id) instanceof net.minecraft.core.particles.SimpleParticleType particleType) {
			// The particle appears at half the entity's height with zero velocity.
			this.level().addParticle(particleType, this.getX(), this.getY() + this.getBbHeight() * 0.5D,
					this.getZ(), 0.0D, 0.0D, 0.0D);
		} else if (UNKNOWN_PARTICLE_EFFECTS.add(effect)) {
			net.lanvirel.LanvirelMod.LOGGER.warn("Particle keyframe effect \"{}\" in SpiderLunger animations is not a registered particle id, so nothing is spawned", effect);
		}
	}
	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}
	private long ultimateVisualYawTick = Long.MIN_VALUE;
	private float ultimateVisualYawPrevious;
	private float ultimateVisualYawCurrent;
	/**
	 * Samples a body yaw that turns at a limited rate per tick, interpolated by
	 * the partial tick. Dead, sleeping or riding entities return the fallback yaw.
	 */
	public float ultimateSampleVisualYaw(float partialTicks, float fallbackBodyYaw) {
		// Resetting the tick makes the next live sample start from the current yaw instead of
		// swinging from a stale one.
		if (!this.isAlive() || this.isSleeping() || this.isPassenger()) {
			ultimateVisualYawTick = Long.MIN_VALUE;
			return fallbackBodyYaw;
		}
		// The fallback only seeds the first sample and stands in when yBodyRot is not finite.
		float target = Float.isFinite(fallbackBodyYaw) ? fallbackBodyYaw : 0F;
		// tickCount advances once per entity tick and serves as the clock for turn steps.
		long now = this.tickCount;
		long elapsed = now - ultimateVisualYawTick;
		// 180 degrees per second over 20 ticks allows 9 degrees per tick. For example, previous 0
		// with body yaw 30 gives current 9, and a partial tick of 0.5 renders 4.5.
		float maxTurnPerTick = 180.0F;
		if (!Float.isFinite(maxTurnPerTick) || maxTurnPerTick <= 0F) maxTurnPerTick = 180.0F;
		// Any gap longer than one tick is treated as one tick, so a stalled entity still turns at
		// most 9 degrees per step.
		if (ultimateVisualYawTick == Long.MIN_VALUE || elapsed < 0L) {
			ultimateVisualYawPrevious = Mth.wrapDegrees(target);
			elapsed = 1L;
		} else if (elapsed > 0L) {
			// On a new tick, the last current sample becomes previous before the next step is
			// taken.
			ultimateVisualYawPrevious = ultimateVisualYawCurrent;
			elapsed = 1L;
		}
		// Repeated calls in the same tick only interpolate and never advance the turn.
		if (ultimateVisualYawTick != now) {
			float effectiveTarget = Float.isFinite(this.yBodyRot) ? this.yBodyRot : target;
			float maxDelta = maxTurnPerTick / 20.0F * elapsed;
			// wrapDegrees takes the short way round. Example: previous 170 and target -170 give a
			// delta of 20, which is clamped to 9, so current becomes 179.
			float delta = Mth.wrapDegrees(effectiveTarget - ultimateVisualYawPrevious);
			ultimateVisualYawCurrent = Mth.wrapDegrees(ultimateVisualYawPrevious
					+ Mth.clamp(delta, -maxDelta, maxDelta));
			ultimateVisualYawTick = now;
		}
		// Partial ticks are clamped to 0..1 so that the result stays between the last two samples.
		if (!Float.isFinite(partialTicks)) partialTicks = 0F;
		return Mth.wrapDegrees(ultimateVisualYawPrevious
				+ Mth.wrapDegrees(ultimateVisualYawCurrent - ultimateVisualYawPrevious)
				* Mth.clamp(partialTicks, 0F, 1F));
	}
	private long ultimateTurningTick = Long.MIN_VALUE;
	private float ultimateTurningYaw;
	private double ultimateTurningX;
	private double ultimateTurningZ;
	private int ultimateTurningHold;
	private int ultimateTurningRiderId = -1;
	private boolean ultimateTurningActive;
	/**
	 * Counts accepted feeds while untamed, from 0 to 5, and is saved under
	 * GeckoRendererTamingFeeds.
	 */
	private int ultimateTamingFeeds;
	/**
	 * Together these track how many ticks the current target has been dying, for the grace period
	 * in clearInvalidAttackTarget.
	 */
	private LivingEntity lastDeadAttackTarget;
	private int deadAttackTargetTicks;
	// Detects turning in place; evaluated once per game tick and cached.
	private boolean isStationaryTurning() {
		// Game time keys this cache, so calls from several render frames within one tick reuse one
		// answer.
		long now = this.level().getGameTime();
		if (ultimateTurningTick != now) {
			float renderedYaw = this.yBodyRot;
			// Sampling at partial tick 1 advances the smoothed yaw for this tick, using the same
			// state the renderer's calls to ultimateSampleVisualYaw read.
			renderedYaw = this.ultimateSampleVisualYaw(1.0F, this.yBodyRot);
			Entity rider = this.getControllingPassenger();
			int riderId = rider instanceof Player player ? player.getId() : -1;
			// With a player rider, the rider's yaw is watched instead of the smoothed body yaw.
			if (riderId != -1) renderedYaw = rider.getYRot();
			boolean sameRider = riderId == ultimateTurningRiderId;
			ultimateTurningRiderId = riderId;
			// The first sample has an elapsed time of 0, so it is never stationary.
			long elapsed = ultimateTurningTick == Long.MIN_VALUE ? 0L : now - ultimateTurningTick;
			double dx = this.getX() - ultimateTurningX;
			double dz = this.getZ() - ultimateTurningZ;
			// Without a rider, the samples must be exactly one tick apart with under 0.01 blocks
			// of drift.
			boolean stationary = elapsed == 1L && dx * dx + dz * dz < 1.0E-4D;
			// With a rider, samples up to four ticks apart still count if the drift stays small
			if (riderId != -1) {
				// With a rider the drift limit grows with the gap: two ticks allow a squared drift
				// under 1.6e-3, about 0.04 blocks.
				stationary = sameRider && elapsed >= 1L && elapsed <= 4L
						&& dx * dx + dz * dz < 1.0E-4D * 4.0D * elapsed * elapsed;
			} else if (!sameRider) {
				// Without a rider, a change of rider id, for example right after a player
				// dismounts, also makes this sample not stationary.
				stationary = false;
			}
			boolean eligible = stationary && this.onGround() && this.isAlive()
					&& !this.isSleeping() && !this.isPassenger();
			// Example: yaw 10 then 10.6 differs by 0.6, which is at least 0.5, so the hold becomes
			// 3 with no rider. It then reads as turning for two quiet ticks and drops on the
			// third.
			float deltaDegrees = Math.abs(Mth.wrapDegrees(renderedYaw - ultimateTurningYaw));
			if (!eligible || !Float.isFinite(renderedYaw)) {
				ultimateTurningHold = 0;
			} else if (deltaDegrees >= 0.5F) {
				ultimateTurningHold = riderId != -1 ? 5 : 3;
			} else if (ultimateTurningHold > 0) {
				--ultimateTurningHold;
			}
			// Eligibility is required as well, so leaving the ground or starting to move ends
			// turning at once whatever the hold.
			ultimateTurningActive = eligible && ultimateTurningHold > 0;
			ultimateTurningTick = now;
			ultimateTurningYaw = renderedYaw;
			ultimateTurningX = this.getX();
			ultimateTurningZ = this.getZ();
		}
		return ultimateTurningActive;
	}
	/**
	 * Saturates at 5, so once the count is full every later accepted feed returns true again.
	 */
	private boolean ultimateTamingFeed() {
		if (ultimateTamingFeeds < 5) ++ultimateTamingFeeds;
		return ultimateTamingFeeds >= 5;
	}
	private boolean isProtectedPetTarget(Entity target) {
		// Untamed entities, null targets and a missing owner never protect anything.
		if (!(this.isTame() && target != null)) return false;
		// A null owner reference counts as having no owner, and then nothing is protected.
		UUID ownerId = this.getOwnerReference() == null ? null : this.getOwnerReference().getUUID();
		if (ownerId == null) return false;
		if (ownerId.equals(target.getUUID())) return true;
		// Protects the owner and any other ownable entity with the same owner.
		return target instanceof OwnableEntity ownable && ownerId.equals((ownable.getOwnerReference() == null ? null : ownable.getOwnerReference().getUUID()));
	}
	@Override
	public boolean canAttack(LivingEntity target) {
		// The protection check runs before super, so a protected target is refused before the
		// vanilla checks run.
		return !this.isProtectedPetTarget(target) && super.canAttack(target);
	}
	@Override
	public void setTarget(@Nullable LivingEntity target) {
		// A protected target is replaced by null rather than ignored, so it also clears any
		// existing target.
		super.setTarget(this.isProtectedPetTarget(target) ? null : target);
	}
	@Override
	public boolean doHurtTarget(ServerLevel level, Entity target) {
		// Returning false means the hit deals no damage and nothing from super runs.
		return !this.isProtectedPetTarget(target) && super.doHurtTarget(level, target);
	}
	private void clearInvalidAttackTarget() {
		LivingEntity target = this.getTarget();
		// Player targets that match either check are dropped at once without the dead-target
		// delay.
		if (target instanceof Player player && (player.isCreative() || player.isSpectator())) {
			this.lastDeadAttackTarget = null;
			this.deadAttackTargetTicks = 0;
			// Passing null skips protection, because isProtectedPetTarget returns false for null.
			this.setTarget(null);
			return;
		}
		// Other targets flagged by isDeadOrDying are kept for 3 consecutive ticks before being cleared.
		// A new target restarts the count.
		if (target != null && target.isDeadOrDying()) {
			if (target != this.lastDeadAttackTarget) {
				this.lastDeadAttackTarget = target;
				this.deadAttackTargetTicks = 0;
			}
			// Example: a target that starts dying is counted 1, then 2, then 3, and it is cleared
			// on that third consecutive tick.
			if (this.deadAttackTargetTicks < 3) ++this.deadAttackTargetTicks;
			if (this.deadAttackTargetTicks >= 3) this.setTarget(null);
		} else {
			this.lastDeadAttackTarget = null;
			this.deadAttackTargetTicks = 0;
		}
	}

}
