/*
 * Implements a tameable, rideable summon with one fixed-size extra hitbox part, damage filtering,
 * a per-hit damage cap, rider-controlled jumping and GeckoLib animation. Each tick, baseTick
 * clears invalid targets and polls the rider's jump input before the parent tick, then runs the
 * tick procedure; tick repositions the part afterwards. Hits on the part return to the parent
 * through ultimateHurtBonus, so they face the same hurtServer filters. setAnimation and
 * setControllerAnimation store a request in animationprocedure and in the synced ANIMATION. The
 * procedure controller plays that request once while the movement controller stands down, and the
 * attacking controller plays a stab on each melee swing.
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
import net.lanvirel.client.renderer.EntityTint;
import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.mixin.RiderJumpInputAccessor;
import net.lanvirel.procedures.SpiderMothSummonEntityIsHurtProcedure;
import net.lanvirel.procedures.SpiderMothSummonOnEntityTickUpdateProcedure;
import net.lanvirel.procedures.SpiderMothSummonOnInitialEntitySpawnProcedure;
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
import net.minecraft.world.entity.ai.goal.BreathAirGoal;
import net.minecraft.world.entity.ai.goal.ClimbOnTopOfPowderSnowGoal;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.MoveBackToVillageGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.RandomSwimmingGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.OwnerHurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.OwnerHurtTargetGoal;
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

public class SpiderMothSummonEntity extends TamableAnimal implements DamageCapAccess, GeckoPreviewEntity, GeoEntity, AttackboxDimensions, IdleAnimationAccess {
	/**
	 * Staring is also the clip movementPredicate loops while the mob stands still.
	 */
	@Override public String geckoIdleAnimationName() { return "animation.spider_moth_dweller.staring"; }
	/**
	 * When true, the preview plays its clip and holds the last frame instead of looping it.
	 */
	private boolean geckoPreviewOneShot;
	@Override public void geckoSetPreviewOneShot(boolean once) { this.geckoPreviewOneShot = once; }
	private String geckoPreviewAnimation = null;
	private float geckoPreviewScale = 1.0F;
	@Override public void geckoSetPreviewScale(float scale) { this.geckoPreviewScale = scale; }
	public float geckoPreviewScale() { return this.geckoPreviewScale; }
	/**
	 * A null preview animation means preview is off, "" means a static preview, and
	 * configure(null) selects static.
	 */
	@Override public void geckoPreviewConfigure(String animation) { this.geckoPreviewAnimation = animation == null ? "" : animation; }
	@Override public boolean geckoPreviewActive() { return this.geckoPreviewAnimation != null; }
	@Override public boolean geckoPreviewStatic() { return "".equals(this.geckoPreviewAnimation); }
	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.defineId(SpiderMothSummonEntity.class, EntityDataSerializers.BOOLEAN);
	/**
	 * Carries the procedure request to clients. setAnimation writes it together with
	 * animationprocedure.
	 */
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.defineId(SpiderMothSummonEntity.class, EntityDataSerializers.STRING);
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.defineId(SpiderMothSummonEntity.class, EntityDataSerializers.STRING);
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	/**
	 * swinging and lastSwing track the current melee swing for attackingPredicate, and lastSwing
	 * is measured in world game time.
	 */
	private boolean swinging;
	private long lastSwing;
	/**
	 * Local request read by movementPredicate and procedurePredicate, where "empty" means none. In
	 * this class only setAnimation and procedurePredicate change it.
	 */
	public String animationprocedure = "empty";
	/**
	 * Measured from the change since the stored earlier position, with climbing off, so pure
	 * vertical movement is not walking.
	 */
	private boolean ultimateAnimationMoving(boolean reported) { return ultimateActualMotion(reported, this.getX() - this.xo, this.getY() - this.yo, this.getZ() - this.zo, false); }

	/**
	 * Motion counts only if every delta is finite and the squared distance exceeds 1.0E-6, about
	 * 0.001 blocks per tick. dx = dz = 0.0005 gives 5.0E-7, which is not moving. Vertical movement
	 * counts only when climbing is true.
	 */
	private static boolean ultimateActualMotion(boolean reported, double dx, double dy, double dz, boolean climbing) {
		double distanceSquared = dx * dx + dz * dz + (climbing ? dy * dy : 0.0D);
		return Double.isFinite(dx) && Double.isFinite(dy) && Double.isFinite(dz) && distanceSquared > 1.0E-6D;
	}

	public SpiderMothSummonEntity(EntityType<SpiderMothSummonEntity> type, Level world) {
		super(type, world);
			// Reserves one id for the entity plus one for each hitbox part, so setId can number
			// the parts directly after the parent. With one part and the counter at 100,
			// getAndAdd(2) returns 100: the entity gets 101, the part gets 102, and the counter
			// moves to 102.
			setId(this.ENTITY_COUNTER.getAndAdd(this.bonusAttackHitboxes.length + 1) + 1);
		// Placing the part now and copying its position into the old position means its first
		// interpolated frame does not start from the origin.
		this.updateBonusAttackHitboxPosition();
		for (BonusAttackHitbox part : this.bonusAttackHitboxes) part.setOldPosAndRot();
		// Long.MIN_VALUE marks that no visual yaw has been sampled, so the first sample seeds from
		// the baseline.
		this.ultimateVisualYawTick = Long.MIN_VALUE;
		// No experience is dropped on death.
		this.xpReward = 0;
		setNoAi(false);
		// Together with removeWhenFarAway returning false, this keeps the summon from despawning
		// by distance.
		this.setPersistenceRequired();
	}

	@Override protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(SHOOT, false);
		builder.define(ANIMATION, "undefined");
		builder.define(TEXTURE, "horrormothfixed");
	}

	public void setTexture(String texture) { this.entityData.set(TEXTURE, texture); }
	public String getTexture() { return this.entityData.get(TEXTURE); }

	@Override protected void registerGoals() {
		// Target goals use priorities 1, 2 and 9, and movement goals use 3 to 12. Lower numbers
		// win when goals compete.
		super.registerGoals();
		// The ownership check gates both starting and continuing, so the goal ends as soon as it
		// fails.
		this.targetSelector.addGoal(1, new OwnerHurtByTargetGoal(this) {
			@Override public boolean canUse() {
				double x = SpiderMothSummonEntity.this.getX();
				double y = SpiderMothSummonEntity.this.getY();
				double z = SpiderMothSummonEntity.this.getZ();
				Entity entity = SpiderMothSummonEntity.this;
				Level world = SpiderMothSummonEntity.this.level();
				return super.canUse() && net.lanvirel.procedures.CheckOwnedProcedure.execute(entity);
			}

			@Override public boolean canContinueToUse() {
				double x = SpiderMothSummonEntity.this.getX();
				double y = SpiderMothSummonEntity.this.getY();
				double z = SpiderMothSummonEntity.this.getZ();
				Entity entity = SpiderMothSummonEntity.this;
				Level world = SpiderMothSummonEntity.this.level();
				return super.canContinueToUse() && net.lanvirel.procedures.CheckOwnedProcedure.execute(entity);
			}
		});
		// The same ownership gate applies to attacking whatever the owner attacks.
		this.targetSelector.addGoal(2, new OwnerHurtTargetGoal(this) {
			@Override public boolean canUse() {
				double x = SpiderMothSummonEntity.this.getX();
				double y = SpiderMothSummonEntity.this.getY();
				double z = SpiderMothSummonEntity.this.getZ();
				Entity entity = SpiderMothSummonEntity.this;
				Level world = SpiderMothSummonEntity.this.level();
				return super.canUse() && net.lanvirel.procedures.CheckOwnedProcedure.execute(entity);
			}

			@Override public boolean canContinueToUse() {
				double x = SpiderMothSummonEntity.this.getX();
				double y = SpiderMothSummonEntity.this.getY();
				double z = SpiderMothSummonEntity.this.getZ();
				Entity entity = SpiderMothSummonEntity.this;
				Level world = SpiderMothSummonEntity.this.level();
				return super.canContinueToUse() && net.lanvirel.procedures.CheckOwnedProcedure.execute(entity);
			}
		});
		this.goalSelector.addGoal(3, new net.lanvirel.entity.ai.SpacedFollowOwnerGoal(this, 2.0, 20.0, 30.0, true, 40.0, 20.0));
		// Speed 2.0, and true keeps the chase going when the target is out of sight.
		this.goalSelector.addGoal(4, new MeleeAttackGoal(this, 2.0, true) {
			@Override protected boolean canPerformAttack(LivingEntity entity) {
				// 5.76 is 2.4 squared, so melee reach is a flat 2.4 blocks whatever the target's
				// width.
				double reachSq = 5.76;
				return this.isTimeToAttack() && this.mob.distanceToSqr(entity) < reachSq && this.mob.getSensing().hasLineOfSight(entity);
			}
		});
		this.goalSelector.addGoal(5, new MoveBackToVillageGoal(this, 0.6, false));
		// 127 is the distance in blocks within which players are looked at.
		this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, (float) ((int) 127)));
		this.goalSelector.addGoal(7, new RandomSwimmingGoal(this, 2.0, 40));
		this.goalSelector.addGoal(8, new FloatGoal(this));
		// CheckOwnRideProcedure gates retaliation. setAlertOthers with an empty array turns on
		// alerting nearby mobs of the same type and exempts no class.
		this.targetSelector.addGoal(9, (new HurtByTargetGoal(this) {
			@Override public boolean canUse() {
				double x = SpiderMothSummonEntity.this.getX();
				double y = SpiderMothSummonEntity.this.getY();
				double z = SpiderMothSummonEntity.this.getZ();
				Entity entity = SpiderMothSummonEntity.this;
				Level world = SpiderMothSummonEntity.this.level();
				return super.canUse() && net.lanvirel.procedures.CheckOwnRideProcedure.execute(entity);
			}

			@Override public boolean canContinueToUse() {
				double x = SpiderMothSummonEntity.this.getX();
				double y = SpiderMothSummonEntity.this.getY();
				double z = SpiderMothSummonEntity.this.getZ();
				Entity entity = SpiderMothSummonEntity.this;
				Level world = SpiderMothSummonEntity.this.level();
				return super.canContinueToUse() && net.lanvirel.procedures.CheckOwnRideProcedure.execute(entity);
			}
		}).setAlertOthers(new Class[]{}));
		this.goalSelector.addGoal(10, new ClimbOnTopOfPowderSnowGoal(this, this.level()));
		// Air-seeking and random wandering below both also require OnGroundReturnProcedure to
		// return true.
		this.goalSelector.addGoal(11, new BreathAirGoal(this) {
			@Override public boolean canUse() {
				double x = SpiderMothSummonEntity.this.getX();
				double y = SpiderMothSummonEntity.this.getY();
				double z = SpiderMothSummonEntity.this.getZ();
				Entity entity = SpiderMothSummonEntity.this;
				Level world = SpiderMothSummonEntity.this.level();
				return super.canUse() && net.lanvirel.procedures.OnGroundReturnProcedure.execute(entity);
			}

			@Override public boolean canContinueToUse() {
				double x = SpiderMothSummonEntity.this.getX();
				double y = SpiderMothSummonEntity.this.getY();
				double z = SpiderMothSummonEntity.this.getZ();
				Entity entity = SpiderMothSummonEntity.this;
				Level world = SpiderMothSummonEntity.this.level();
				return super.canContinueToUse() && net.lanvirel.procedures.OnGroundReturnProcedure.execute(entity);
			}
		});
		this.goalSelector.addGoal(12, new RandomStrollGoal(this, 0.5) {
			@Override public boolean canUse() {
				double x = SpiderMothSummonEntity.this.getX();
				double y = SpiderMothSummonEntity.this.getY();
				double z = SpiderMothSummonEntity.this.getZ();
				Entity entity = SpiderMothSummonEntity.this;
				Level world = SpiderMothSummonEntity.this.level();
				return super.canUse() && net.lanvirel.procedures.OnGroundReturnProcedure.execute(entity);
			}

			@Override public boolean canContinueToUse() {
				double x = SpiderMothSummonEntity.this.getX();
				double y = SpiderMothSummonEntity.this.getY();
				double z = SpiderMothSummonEntity.this.getZ();
				Entity entity = SpiderMothSummonEntity.this;
				Level world = SpiderMothSummonEntity.this.level();
				return super.canContinueToUse() && net.lanvirel.procedures.OnGroundReturnProcedure.execute(entity);
			}
		});
	}

	@Override public boolean removeWhenFarAway(double distanceToClosestPlayer) { return false; }
	@Override protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float scale) {
		// Passengers sit one block above the parent's default attachment point.
		return super.getPassengerAttachmentPoint(passenger, dimensions, scale).add(0, 1.0, 0);
	}
	/**
	 * Every step plays the stone-break sound at volume 0.15 and pitch 1.
	 */
	@Override public void playStepSound(BlockPos pos, BlockState blockIn) { this.playSound(BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("block.stone.break")), 0.15F, 1); }
	@Override public SoundEvent getHurtSound(DamageSource ds) { return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("entity.generic.hurt")); }
	@Override public SoundEvent getDeathSound() { return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("entity.wither.death")); }

	/**
	 * The procedure runs before any filtering, so it fires even for damage that is then refused.
	 * Part hits come through here as well, via ultimateHurtBonus, and face the same filters.
	 */
	@Override public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
		SpiderMothSummonEntityIsHurtProcedure.execute(level(), getX(), getY(), getZ());

		// Each refused type returns false before the parent is reached, so none of the parent's
		// damage handling runs for it.
		if (source.is(DamageTypes.IN_FIRE)) { return false; }

		// Potions and area clouds are refused by the kind of direct source entity, whatever their
		// damage type.
		if (source.getDirectEntity() instanceof AbstractThrownPotion || source.getDirectEntity() instanceof AreaEffectCloud || source.typeHolder().is(NeoForgeMod.POISON_DAMAGE)) { return false; }

		if (source.is(DamageTypes.FALL)) { return false; }

		if (source.is(DamageTypes.CACTUS)) { return false; }

		if (source.is(DamageTypes.DROWN)) { return false; }

		if (source.is(DamageTypes.LIGHTNING_BOLT)) { return false; }

		if (source.is(DamageTypes.EXPLOSION) || source.is(DamageTypes.PLAYER_EXPLOSION)) { return false; }

		if (source.is(DamageTypes.DRAGON_BREATH)) { return false; }

		if (source.is(DamageTypes.WITHER)) { return false; }

		if (source.is(DamageTypes.WITHER_SKULL)) { return false; }

		// Only damage that passes every filter above reaches the parent handler.
		return super.hurtServer(level, source, amount);
	}

	@Override public SpawnGroupData finalizeSpawn(ServerLevelAccessor world, DifficultyInstance difficulty, EntitySpawnReason reason, @Nullable SpawnGroupData livingdata) {
		SpawnGroupData retval = super.finalizeSpawn(world, difficulty, reason, livingdata);
		// The spawn procedure runs after the parent has finalised the spawn, so it sees the
		// entity's initial state.
		SpiderMothSummonOnInitialEntitySpawnProcedure.execute(world, this.getX(), this.getY(), this.getZ(), this);
		return retval;
	}

	@Override public void addAdditionalSaveData(ValueOutput compound) {
		super.addAdditionalSaveData(compound);
		compound.putString("Texture", getTexture());
		// The synced ANIMATION value is saved, not the local animationprocedure field.
		compound.putString("AnimationProcedure", this.entityData.get(ANIMATION));
	}

	@Override public void readAdditionalSaveData(ValueInput compound) {
		super.readAdditionalSaveData(compound);
		// A missing key keeps the synced default, so tags without these entries still load.
		setTexture(compound.getStringOr("Texture", this.getTexture()));
		this.entityData.set(ANIMATION, compound.getStringOr("AnimationProcedure", this.entityData.get(ANIMATION)));
	}

	@Override public InteractionResult mobInteract(Player sourceentity, InteractionHand hand) {
		ItemStack itemstack = sourceentity.getItemInHand(hand);
		// SUCCESS is the fallback result, which the branches below overwrite.
		InteractionResult retval = InteractionResult.SUCCESS;
		Item item = itemstack.getItem();
		// Spawn eggs go to the parent handler before any taming or healing logic.
		if (itemstack.getItem() instanceof SpawnEggItem) {
			retval = super.mobInteract(sourceentity, hand);
		} else if (level().isClientSide()) {
			// The client only predicts the result from ownership and food; it changes no state.
			retval = this.isTame() && (this.isOwnedBy(sourceentity)) || this.isFood(itemstack) ? InteractionResult.SUCCESS : InteractionResult.PASS;
		} else {
			if (this.isTame()) {
				if (this.isOwnedBy(sourceentity)) {
					if (itemstack.get(DataComponents.FOOD) != null && this.isFood(itemstack) && this.getHealth() < this.getMaxHealth()) {
						this.usePlayerItem(sourceentity, hand, itemstack);
						this.heal((float) itemstack.get(DataComponents.FOOD).nutrition());

						retval = InteractionResult.SUCCESS;
					}

					else if (this.isFood(itemstack) && this.getHealth() < this.getMaxHealth()) {
						this.usePlayerItem(sourceentity, hand, itemstack);
						this.heal(4);
						retval = InteractionResult.SUCCESS;
					}

					else {
						// Anything not handled above goes to the parent interaction.
						retval = super.mobInteract(sourceentity, hand);
					}
				}
			}

			else if (this.isFood(itemstack)) {
				this.usePlayerItem(sourceentity, hand, itemstack);
				// Taming succeeds on a 1-in-3 roll and only if the tame event is not cancelled.
				// Event 7 is broadcast on success and 6 on failure.
				if (this.random.nextInt(3) == 0 && !EventHooks.onAnimalTame(this, sourceentity)) {
					this.tame(sourceentity);
					this.level().broadcastEntityEvent(this, (byte) 7);
				}

				else {
					this.level().broadcastEntityEvent(this, (byte) 6);
				}

				this.setPersistenceRequired();
				retval = InteractionResult.SUCCESS;
			} else {
				// Non-food interactions on an untamed summon go to the parent handler, and a
				// successful result also marks the summon persistent.
				retval = super.mobInteract(sourceentity, hand);
				if (retval == InteractionResult.SUCCESS || retval == InteractionResult.CONSUME) this.setPersistenceRequired();
			}
		}
		// This runs after every branch, whatever result was chosen, including spawn-egg use and
		// the client path.
		sourceentity.startRiding(this);
		return retval;
	}

	/**
	 * Targets are checked and rider jump is read before the parent tick. Client animation sync
	 * happens after it.
	 */
	@Override public void baseTick() {
		if (!this.level().isClientSide()) clearInvalidAttackTarget();
		updateRiderSpaceControls();
		super.baseTick();
		// Nothing here checks the side, so the tick procedure runs on both client and server after
		// the parent tick.
		SpiderMothSummonOnEntityTickUpdateProcedure.execute(this.level(), this.getX(), this.getY(), this.getZ(), this);
		// Dimensions are recalculated every tick, so any pose change takes effect at once.
		this.refreshDimensions();
	}

	@Override public EntityDimensions getDefaultDimensions(Pose pose) {
		EntityDimensions entitydimensions = super.getDefaultDimensions(pose);
		// Every pose is scaled by 0.99, so a 1.0-wide box becomes 0.99.
		return entitydimensions.scale(0.99F);
	}

	/**
	 * The partner is ignored; the child is a fresh summon initialised as a breeding spawn.
	 */
	@Override public AgeableMob getBreedOffspring(ServerLevel serverWorld, AgeableMob ageable) {
		SpiderMothSummonEntity retval = LanvirelModEntities.SPIDER_MOTH_SUMMON.get().create(serverWorld, EntitySpawnReason.BREEDING);
		retval.finalizeSpawn(serverWorld, serverWorld.getCurrentDifficultyAt(retval.blockPosition()), EntitySpawnReason.BREEDING, (SpawnGroupData) null);
		return retval;
	}

	public boolean isFood(ItemStack stack) {
		// The list is empty, so this returns false for every stack as written.
		return List.of().contains(stack.getItem());
	}

	/**
	 * A player in the first passenger slot always controls movement. Any other passenger falls
	 * back to the parent rule.
	 */
	@Override public LivingEntity getControllingPassenger() { return this.getFirstPassenger() instanceof Player player ? player : super.getControllingPassenger(); }

	@Override protected void tickRidden(Player controller, Vec3 input) {
		// The parent runs first, so the rotations set below are the ones that remain for this
		// tick.
		super.tickRidden(controller, input);
		// The entity takes the rider's yaw and half its pitch, so 40 becomes 20. Body, head and
		// previous yaw are all set to avoid a lag behind the rider.
		this.setRot(controller.getYRot(), controller.getXRot() * 0.50F);
		float yRot = this.getYRot();
		this.yHeadRot = yRot;
		this.yBodyRot = yRot;
		this.yRotO = yRot;
	}

	@Override protected Vec3 getRiddenInput(Player controller, Vec3 selfInput) {
		// Only strafe and forward input are used, and vertical input is always zero.
		return new Vec3(controller.xxa, 0.0D, controller.zza);
	}

	/**
	 * Ridden speed equals the movement-speed attribute, 0.31 by default.
	 */
	@Override protected float getRiddenSpeed(Player controller) { return (float) getAttributeValue(Attributes.MOVEMENT_SPEED); }

	@Override public void aiStep() {
		// updateSwingTime advances the swing progress that attackingPredicate reads through
		// getAttackAnim.
		super.aiStep();
		this.updateSwingTime();
	}

	public static void init(RegisterSpawnPlacementsEvent event) {
	}

	public static AttributeSupplier.Builder createAttributes() {
		// These values are added on top of the base mob attributes. With 300 health and the
		// 200-per-hit cap, at least two capped hits are needed to kill the summon from full
		// health.
		AttributeSupplier.Builder builder = Mob.createMobAttributes();
		builder = builder.add(Attributes.MOVEMENT_SPEED, 0.31);
		builder = builder.add(Attributes.MAX_HEALTH, 300);
		builder = builder.add(Attributes.ARMOR, 10);
		builder = builder.add(Attributes.ATTACK_DAMAGE, 16);
		builder = builder.add(Attributes.FOLLOW_RANGE, 70);
		builder = builder.add(Attributes.KNOCKBACK_RESISTANCE, 1.4);
		builder = builder.add(Attributes.ATTACK_KNOCKBACK, 0.1);
		builder = builder.add(Attributes.STEP_HEIGHT, 0.6F);
		return builder;
	}

	/**
	 * Controller slot that last requested the procedure animation. "" means no owner, and
	 * setAnimation restores "" on every call.
	 */
	private String procedureControllerRequester = "";
	/**
	 * Integer.MIN_VALUE marks that there has been no earlier request, so the first call is never
	 * treated as a repeat.
	 */
	private int lastAnimationRequestTick = Integer.MIN_VALUE;
	/**
	 * movementPredicate sets this every frame, and getBoneResetTime reads it.
	 */
	private boolean ultimateMountedIdle;
	/**
	 * True from when attackingPredicate starts the stab until the controller reports the stab
	 * finished.
	 */
	private boolean attackAnimationPlaying;


	/**
	 * Null, blank and "undefined" all become "empty", so the synced default "undefined" means no
	 * procedure animation. This clears the controller owner, so callers that track ownership must
	 * set it after calling.
	 */
	public void setAnimation(String animation) {
		this.procedureControllerRequester = "";
		if (animation == null || animation.isBlank() || animation.equals("undefined")) animation = "empty";
		// A repeated request for the same animation within one tick is not restarted.
		if (animation.equals(this.animationprocedure) && this.lastAnimationRequestTick != Integer.MIN_VALUE && this.tickCount - this.lastAnimationRequestTick <= 1) {
			// The timestamp is refreshed even when the request is swallowed. Requests repeated
			// every tick at 10, 11 and 12 therefore start the clip only at tick 10.
			this.lastAnimationRequestTick = this.tickCount;
			return;
		}
		this.lastAnimationRequestTick = this.tickCount;
		this.animationprocedure = animation;
		// Clearing prevAnim makes procedurePredicate treat the name as new even if it equals the
		// clip that just played, so an accepted repeat request restarts it.
		this.prevAnim = "empty";
		this.entityData.set(ANIMATION, animation);
		// The bump is what lets clients see a new request for an unchanged string.
	}

	public void applySyncedControllerAnimations() {
	}

	public void setControllerAnimation(String controller, String animation) {
		// A null or blank animation is a request to clear.
		if (animation == null || animation.isBlank()) animation = "empty";
		// A null controller becomes "", and the blank slot may always clear.
		String slot = controller == null ? "" : controller;
		switch (slot) {
				default -> {
				// A named controller may only clear the animation it requested itself.
				if ("empty".equals(animation) && !slot.isBlank() && !slot.equals(this.procedureControllerRequester)) return;
				// setAnimation wipes the owner, so the slot is recorded only after it returns.
				setAnimation(animation);
				this.procedureControllerRequester = slot;
				return;
			}
		}
	}

	/**
	 * Uses only the controller's own finished flag.
	 */
	private static boolean animationFinished(AnimationController<?> controller) { return controller.hasAnimationFinished(); }

	private static void resetController(AnimationController<?> controller) {
		// Stopping and then forcing a reset clears the current clip, so the next animation set on
		// this controller starts from its first frame.
		controller.stop();
		controller.forceAnimationReset();
	}

	/**
	 * Any mode other than HOLD, LOOP or DEFAULT plays once, including the "PLAY_ONCE" passed by
	 * callers. DEFAULT leaves the loop type to the animation file.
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

	/**
	 * 24 while idle with a passenger, matching the blend length set in movementPredicate,
	 * otherwise 1.
	 */
	public double getBoneResetTime() { return this.ultimateMountedIdle && this.isVehicle() ? Math.max(24, 2) : 1.0; }

	/**
	 * The checks run in priority order and the first match picks the clip. Any procedure animation
	 * stops this controller entirely, and the isDeadOrDying check outranks the water and airborne
	 * states.
	 */
	private PlayState movementPredicate(AnimationTest<SpiderMothSummonEntity> event) {
		// Every state uses a 2-tick blend except mounted idle, which lengthens it below.
		event.controller().transitionLength(2);
		// This is cleared first so that every early return below leaves getBoneResetTime at 1.
		this.ultimateMountedIdle = false;
		if (!this.animationprocedure.equals("empty")) return PlayState.STOP;
		if (this.isDeadOrDying()) {
			// A dying summon plays the staring clip once.
			playAnimation(event.controller(), "animation.spider_moth_dweller.staring", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		if (this.isInWater()) {
			playAnimation(event.controller(), "animation.spider_moth_dweller.walking", "LOOP");
			return PlayState.CONTINUE;
		}
		if (!this.onGround()) {
			playAnimation(event.controller(), "animation.spider_moth_dweller.riding", "LOOP");
			return PlayState.CONTINUE;
		}
		// The aggressive check comes first, so a moving mob that is in combat charges instead of
		// walking.
		if (this.isAggressive() && ultimateAnimationMoving(event.isMoving())) {
			playAnimation(event.controller(), "animation.spider_moth_dweller.charging", "LOOP");
			return PlayState.CONTINUE;
		}
		// ultimateAnimationMoving ignores event.isMoving and tests the actual horizontal change in
		// position, so being pushed also counts as walking.
		if (ultimateAnimationMoving(event.isMoving())) {
			playAnimation(event.controller(), "animation.spider_moth_dweller.walking", "LOOP");
			return PlayState.CONTINUE;
		}
		this.ultimateMountedIdle = this.isVehicle();
		// When idle with a passenger the blend lasts 24 ticks instead of 2. getBoneResetTime
		// matches this with 24.
		if (this.ultimateMountedIdle) event.controller().transitionLength(Math.max(24, 2));
		playAnimation(event.controller(), "animation.spider_moth_dweller.staring", "LOOP");
		return PlayState.CONTINUE;
	}

	/**
	 * A swing starts when the swing progress first goes above 0. It stays active for 7 ticks of
	 * world game time, so a swing at time 1000 ends at 1007. A running stab clip is never cut
	 * short; a new swing only restarts it after it finishes.
	 */
	private PlayState attackingPredicate(AnimationTest<SpiderMothSummonEntity> event) {
		// Swing progress is interpolated with the render partial tick.
		double swingProgress = this.getAttackAnim(event.renderState().getPartialTick());
		if (swingProgress > 0 && !this.swinging) {
			this.swinging = true;
			lastSwing = this.level().getGameTime();
		}

		if (this.swinging && this.lastSwing + 7L <= this.level().getGameTime()) {
			this.swinging = false;
		}

		if (this.attackAnimationPlaying && !animationFinished(event.controller())) return PlayState.CONTINUE;
		if (this.attackAnimationPlaying) {
			this.attackAnimationPlaying = false;
			// Resetting on the frame the stab ends lets the next swing start it from the first
			// frame.
			resetController(event.controller());
		}
		if (this.swinging) {
			this.attackAnimationPlaying = true;
			resetController(event.controller());
			playAnimation(event.controller(), "animation.spider_moth_dweller.fullstab", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		return PlayState.STOP;
	}

	/**
	 * The request the procedure controller started last. setAnimation clears it to force a
	 * restart.
	 */
	private String prevAnim = "empty";

	/**
	 * A new request resets the controller and plays once. When the clip finishes, only this side's
	 * animationprocedure falls back to "empty". The synced ANIMATION keeps its value until the
	 * next setAnimation.
	 */
	private PlayState procedurePredicate(AnimationTest<SpiderMothSummonEntity> event) {
		String request = this.animationprocedure;
		if (request.equals("empty")) {
			this.prevAnim = "empty";
			// Resetting on every empty frame means the next request always begins from its first
			// frame.
			resetController(event.controller());
			return PlayState.STOP;
		}
		if (!request.equals(this.prevAnim)) {
			resetController(event.controller());
			// DEFAULT lets the clip's own loop setting in the animation file decide how it plays.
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

	@Override protected void tickDeath() {
		// The parent's death tick is replaced entirely, so removal follows only the count below.
		++this.deathTime;
		// Removal fires when the counter reaches exactly 100, five seconds at 20 ticks per second.
		if (this.deathTime == 100) {
			this.remove(Entity.RemovalReason.KILLED);
		}

	}

	public String getSyncedAnimation() { return this.entityData.get(ANIMATION); }

	/**
	 * While a preview is active only the preview controller is registered, or none when static.
	 * The gameplay controllers are then absent.
	 */
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		if (this.geckoPreviewActive()) {
			if (!this.geckoPreviewStatic()) data.add(new TransitionAnimationController<>("preview", 0, event -> event.setAndContinue(this.geckoPreviewOneShot
					? RawAnimation.begin().thenPlayAndHold(this.geckoPreviewAnimation)
					: RawAnimation.begin().thenLoop(this.geckoPreviewAnimation))));
			return;
		}
		// All three controllers share the particle handler and a 2-tick blend, and they run side
		// by side. Movement stands down while a procedure is set, and attacking only plays during
		// a swing.
		data.add(new TransitionAnimationController<>("movement", 2, this::movementPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new TransitionAnimationController<>("attacking", 2, this::attackingPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new TransitionAnimationController<>("procedure", 2, this::procedurePredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
	}

	/**
	 * Shared across all instances, so each unknown effect is warned about once per process.
	 */
	private static final Set<String> UNKNOWN_PARTICLE_EFFECTS = ConcurrentHashMap.newKeySet();

	private void spawnKeyframeParticle(KeyFrameEvent<SpiderMothSummonEntity, ParticleKeyframeData> event) {
		String effect = event.keyframeData().getEffect();
		// A malformed id parses to null and falls through to the warning. Only simple particle
		// types spawn, at mid-height with zero velocity.
		Identifier id = Identifier.tryParse(effect);
		if (id != null && BuiltInRegistries.PARTICLE_TYPE.getValue(id) instanceof SimpleParticleType particle) {
			this.level().addParticle(particle, this.getX(), this.getY() + this.getBbHeight() * 0.5D, this.getZ(), 0.0D, 0.0D, 0.0D);
		} else if (UNKNOWN_PARTICLE_EFFECTS.add(effect)) {
			LanvirelMod.LOGGER.warn("Particle keyframe effect \"{}\" in SpiderMothSummon animations is not a registered particle id, so nothing is spawned", effect);
		}
	}

	@Override public AnimatableInstanceCache getAnimatableInstanceCache() { return this.cache; }

	/**
	 * The renderer is given the single hitbox part.
	 */
	@Override public Entity geckoRendererBonusHitbox() { return this.bonusAttackHitboxes[0]; }

	/**
	 * One box, 1.2 wide and 2.0 tall, with no offset and full damage. Its empty bone makes it
	 * active from the start.
	 */
	private final BonusAttackHitbox[] bonusAttackHitboxes = new BonusAttackHitbox[] { new BonusAttackHitbox(this, "", 1.2f, 2.0f, 0.0D, 0.0D, 0.0D, 1.0f, "", "") };
	/**
	 * True only while ultimateHurtBonus is forwarding a part hit into hurtServer.
	 */
	private boolean ultimateForwardingBonusDamage;
	/**
	 * The tick of the last visual yaw step, followed by the yaw before and after that step.
	 * ultimateSampleVisualYaw interpolates between the two.
	 */
	private long ultimateVisualYawTick;
	private float ultimateVisualYawPrevious;
	private float ultimateVisualYawCurrent;
	/**
	 * The dead target that clearInvalidAttackTarget is counting down, and how many calls in a row
	 * it has stayed dead.
	 */
	private LivingEntity lastDeadAttackTarget;
	private int deadAttackTargetTicks;
	/**
	 * Rider and key state from the previous poll, used to detect a fresh press.
	 */
	private Player lastSpaceRider;
	private boolean riderSpaceWasHeld;

	/**
	 * Marking the entity as multipart and returning the part array lets the part be hit and looked
	 * up as its own entity.
	 */
	@Override public boolean isMultipartEntity() { return true; }
	@Override public PartEntity<?>[] getParts() { return this.bonusAttackHitboxes; }

	/**
	 * The parent constructor can call this before the field initializers have run, so the array
	 * can still be null here. Each part gets id+i+1, inside the block reserved in the constructor.
	 */
	@Override public void setId(int id) {
		super.setId(id);
		if (this.bonusAttackHitboxes == null) return;
		for (int i = 0; i < this.bonusAttackHitboxes.length; i++) this.bonusAttackHitboxes[i].setId(id + i + 1);
	}

	@Override public void setPos(double x, double y, double z) {
		// The part is moved along with every position set, not only during the regular tick.
		super.setPos(x, y, z);
		this.updateBonusAttackHitboxPosition();
	}

	/**
	 * The part offset is turned by body yaw. At yaw 0 a part lands at x-right, z+forward. At yaw
	 * 90 (sin 1, cos 0) it lands at x-forward, z-right.
	 */
	private void updateBonusAttackHitboxPosition() {
		// Null during the parent constructor, for the same reason as in setId.
		if (this.bonusAttackHitboxes == null) return;
		double yaw = Math.toRadians(this.yBodyRot);
		double sin = Math.sin(yaw), cos = Math.cos(yaw);
		for (BonusAttackHitbox part : this.bonusAttackHitboxes) {
			part.setPos(this.getX() - cos * part.right - sin * part.forward, this.getY() + part.up, this.getZ() - sin * part.right + cos * part.forward);
		}
	}

	/**
	 * Parts are snapshotted before the parent tick and placed again after it, so they follow the
	 * position the tick produced.
	 */
	@Override public void tick() {
		for (BonusAttackHitbox part : this.bonusAttackHitboxes) part.setOldPosAndRot();
		super.tick();
		this.updateBonusAttackHitboxPosition();
	}

	/**
	 * A fixed-size part entity that passes clicks, damage and pushes to its parent and is never
	 * saved.
	 */
	private static final class BonusAttackHitbox extends PartEntity<SpiderMothSummonEntity> implements AttackboxDimensions.Part {
		/**
		 * Null until the constructor assigns it, in which case getDimensions falls back to the
		 * parent default.
		 */
		private final EntityDimensions size;

		@Override public LivingEntity attackboxParent() { return (LivingEntity) this.getParent(); }

		@Override public String attackboxName() { return this.name; }
		private final String name;
		/**
		 * Offsets in blocks relative to the parent's body yaw, applied by
		 * updateBonusAttackHitboxPosition.
		 */
		private final double right;
		private final double up;
		private final double forward;

		@Override public float attackboxDamageMultiplier() { return this.damageMultiplier; }
		private final float damageMultiplier;

		private final String bone;
		private final String controller;
		/**
		 * Set once from whether bone is empty, and it gates picking, interaction and damage.
		 */
		private boolean boneActive;

		private BonusAttackHitbox(SpiderMothSummonEntity parent, String name, float width, float height, double right, double up, double forward, float damageMultiplier, String bone, String controller) {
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
			// Recomputes the bounding box now that size is assigned.
			this.refreshDimensions();
		}

		@Override public EntityDimensions getDimensions(Pose pose) { return this.size == null ? super.getDimensions(pose) : this.size; }
			/**
			 * Pickable only while the bone is active and the parent is alive.
			 */
			@Override public boolean isPickable() { return this.boneActive && ((SpiderMothSummonEntity) this.getParent()).isAlive(); }
		/**
		 * Other entities do not push against the part through collision.
		 */
		@Override public boolean isPushable() { return false; }
		/**
		 * A part counts as the same entity as its parent, so the two are treated as one.
		 */
		@Override public boolean is(Entity other) { return this == other || this.getParent() == other; }

		@Override public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
			if (!this.isPickable()) return InteractionResult.PASS;
			// The click point is shifted by the part's offset from the parent before it is passed
			// on.
			return ((SpiderMothSummonEntity) this.getParent()).interact(player, hand, location.add(getX() - ((SpiderMothSummonEntity) this.getParent()).getX(),
					this.getY() - ((SpiderMothSummonEntity) this.getParent()).getY(), this.getZ() - ((SpiderMothSummonEntity) this.getParent()).getZ()));
		}

		@Override public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
			// The try-with-resources closes the PartHit even if the parent throws. Damage is
			// scaled by the part's multiplier, so 10 at 1.0 stays 10.
			if (!this.isPickable() || !AttackboxDimensions.canReceiveAttack(this, source)) return false;
			try (AttackboxDimensions.PartHit hit = AttackboxDimensions.PartHit.open(this)) {
				return ((SpiderMothSummonEntity) this.getParent()).ultimateHurtBonus(level, source, amount * this.damageMultiplier);
			}
		}

		@Override public void push(double x, double y, double z) {
			// Strength is the horizontal magnitude, so x=3, z=4 gives 5. The parent receives the
			// negated components, and only while it is alive.
			double strength = Math.sqrt(x * x + z * z);
			// knockback drives the entity away from the x and z it is given, so passing the
			// negated components moves the parent along the original push direction.
			if (strength > 0.0D && ((SpiderMothSummonEntity) this.getParent()).isAlive()) ((SpiderMothSummonEntity) this.getParent()).knockback(strength, -x, -z);
		}

		/**
		 * The part has no synced or saved data of its own and is left out of saving.
		 */
		@Override protected void defineSynchedData(SynchedEntityData.Builder builder) { }
		@Override protected void readAdditionalSaveData(ValueInput input) { }
		@Override protected void addAdditionalSaveData(ValueOutput output) { }
		@Override public boolean shouldBeSaved() { return false; }
	}

	/**
	 * The flag is saved and restored in finally, so nested calls keep the outer value even if hurt
	 * throws. Only on the server, for accepted positive damage from another living entity, is
	 * setLastHurtMob called on the attacker.
	 */
	public boolean ultimateHurtBonus(ServerLevel level, DamageSource source, float amount) {
		boolean previous = this.ultimateForwardingBonusDamage;
		this.ultimateForwardingBonusDamage = true;
		try {
			boolean accepted = this.hurtServer(level, source, amount);
			// The attacker is credited with hitting the parent, not the part.
			if (!level().isClientSide() && accepted && amount > 0.0F && source.getEntity() instanceof LivingEntity attacker && attacker != this) attacker.setLastHurtMob(this);
			return accepted;
		} finally {
			this.ultimateForwardingBonusDamage = previous;
		}
	}

	/**
	 * Turning is limited to 180 degrees per second, 9 per tick. From 0 toward a target of 30 the
	 * value moves to 9, and at partial 0.5 returns 4.5. Differences are wrapped first, so going
	 * from 10 to 350 steps -9 to 1 rather than +340. The history resets while not alive, sleeping,
	 * or riding.
	 */
	public float ultimateSampleVisualYaw(float partial, float baseline) {
		if (!this.isAlive() || this.isSleeping() || this.isPassenger()) {
			this.ultimateVisualYawTick = Long.MIN_VALUE;
			return baseline;
		}
		// A non-finite baseline becomes 0 so that the seed and the fallback stay usable.
		if (!Float.isFinite(baseline)) baseline = 0.0F;
		long now = this.tickCount;
		long elapsed = now - this.ultimateVisualYawTick;
		float rate = 180.0f;
		if (!Float.isFinite(rate) || rate <= 0.0F) rate = 180.0f;
		// A first sample or a counter that ran backwards seeds from the baseline instead of the
		// stale value.
		if (this.ultimateVisualYawTick == Long.MIN_VALUE || elapsed < 0L) {
			this.ultimateVisualYawPrevious = Mth.wrapDegrees(baseline);
			elapsed = 1L;
		} else if (elapsed > 0L) {
			this.ultimateVisualYawPrevious = this.ultimateVisualYawCurrent;
			elapsed = 1L;
		}
		// The step runs once per tick, and later frames in the same tick only interpolate.
		if (this.ultimateVisualYawTick != now) {
			float desired = this.yBodyRot;
			if (!Float.isFinite(desired)) desired = baseline;
			float limit = rate / 20.0F * (float) elapsed;
			this.ultimateVisualYawCurrent = Mth.wrapDegrees(this.ultimateVisualYawPrevious
					+ Mth.clamp(Mth.wrapDegrees(desired - this.ultimateVisualYawPrevious), -limit, limit));
			this.ultimateVisualYawTick = now;
		}
		// partial is clamped to 0..1, so values outside that range show the previous or the
		// current yaw.
		if (!Float.isFinite(partial)) partial = 0.0F;
		return Mth.wrapDegrees(this.ultimateVisualYawPrevious
				+ Mth.wrapDegrees(this.ultimateVisualYawCurrent - this.ultimateVisualYawPrevious) * Mth.clamp(partial, 0.0F, 1.0F));
	}

	@Override public void makeStuckInBlock(BlockState state, Vec3 multiplier) {
		// Web blocks return before the parent method, so webs apply no slowdown.
		if (state.getBlock() instanceof WebBlock) return;
		super.makeStuckInBlock(state, multiplier);
	}

	/**
	 * This form passes no source, so the GENERIC_KILL bypass cannot apply.
	 */
	public float ultimateApplyDamageCap(float reduced) { return ultimateApplyDamageCap(reduced, null); }

	/**
	 * One hit can take at most 200 health beyond absorption. With 350 incoming and 20 absorption
	 * this returns min(350, 220) = 220, so 200 reaches health. Amounts of 1.0E9 or more and the
	 * GENERIC_KILL type pass uncapped. Non-positive, NaN and fully absorbed amounts are returned
	 * unchanged.
	 */
	public float ultimateApplyDamageCap(float reduced, DamageSource source) {
		if (reduced >= 1.0E9F || source != null && source.is(DamageTypes.GENERIC_KILL)) {
			return reduced;
		}
		Entity sourceentity = source == null ? null : source.getEntity();
		if (!(reduced > 0.0F) || !Float.isFinite(reduced)) {
			return reduced;
		}
		// Negative absorption counts as 0.
		double absorption = Math.max(0.0F, getAbsorptionAmount());
		double damageamount = Math.max(0.0D, reduced - absorption);
		if (damageamount <= 0.0) {
			return reduced;
		}
		Entity entity = this;
		Level world = this.level();
		double x = this.getX();
		double y = this.getY();
		double z = this.getZ();
		double cap = 200.0;
		return Double.isFinite(cap) ? (float) Math.min(reduced, Math.max(0.0D, cap) + absorption) : reduced;
	}


	/**
	 * White and 0.4 are packed into one ARGB int by EntityTint.pack.
	 */
	public int tintArgb() { return EntityTint.pack(0xFFFFFF, 0.4); }

	// A tamed pet never targets its owner or another pet of the same owner.
	private boolean isProtectedPetTarget(Entity target) {
		if (!this.isTame() || target == null) return false;
		// A tame pet without an owner reference protects nobody.
		UUID owner = this.getOwnerReference() == null ? null : this.getOwnerReference().getUUID();
		if (owner == null) return false;
		if (owner.equals(target.getUUID())) return true;
		// Pets are matched by owner UUID, so any ownable entity of the same owner is protected,
		// not only summons of this type.
		if (target instanceof OwnableEntity ownable && owner.equals((ownable.getOwnerReference() == null ? null : ownable.getOwnerReference().getUUID()))) return true;
		return false;
	}
	/**
	 * All three targeting paths share one check, so the owner and the owner's pets cannot be
	 * reached through any of them.
	 */
	@Override public boolean canAttack(LivingEntity target) {
		return !this.isProtectedPetTarget(target) && super.canAttack(target);
	}
	@Override public void setTarget(@Nullable LivingEntity target) {
		super.setTarget(this.isProtectedPetTarget(target) ? null : target);
	}
	@Override public boolean doHurtTarget(ServerLevel level, Entity target) {
		return !this.isProtectedPetTarget(target) && super.doHurtTarget(level, target);
	}

	/**
	 * Players matching either check are dropped at once. A dead target is kept until the third
	 * call in a row and then cleared, and the count restarts whenever the target changes.
	 */
	private void clearInvalidAttackTarget() {
		LivingEntity target = this.getTarget();
		if (target instanceof Player player && (player.isCreative() || player.isSpectator())) {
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
		// The counter stops at 3, so it cannot grow without bound while the same dead target
		// stays.
		if (this.deadAttackTargetTicks < 3) ++this.deadAttackTargetTicks;
		if (this.deadAttackTargetTicks >= 3) this.setTarget(null);
	}

	/**
	 * Fixed at 1.0, so the scaling at the end of updateRiderSpaceControls leaves the jump motion
	 * as is.
	 */
	private double riderJumpMultiplier() { return Math.max(0.0D, 1.0); }
	/**
	 * Only a player in the first passenger slot counts as the rider.
	 */
	private Player spaceRider() { return this.getFirstPassenger() instanceof Player player ? player : null; }
	private boolean riderSpaceHeld() {
		Player rider = this.spaceRider();
		if (rider == null) return false;
		// The cast works only if the mixin has made Player implement RiderJumpInputAccessor at
		// runtime.
		return ((RiderJumpInputAccessor) (Object) rider).geckoRendererJumpHeld();
	}
	private void updateRiderSpaceControls() {
		// Jump input is only polled on the server or on the client that controls this entity.
		if (this.level().isClientSide() && !this.isLocalInstanceAuthoritative()) return;
		Player rider = this.spaceRider();
		boolean held = this.riderSpaceHeld();
		// A jump counts only on the first tick the key is held, or when a different rider is
		// already holding it. Holding the key never repeats the jump.
		boolean pressed = held && (rider != this.lastSpaceRider || !this.riderSpaceWasHeld);
		this.lastSpaceRider = rider;
		this.riderSpaceWasHeld = held;
		// Jumps happen only from the ground and not when either fluid check matches.
		if (!pressed || !this.onGround() || this.isInWater() || this.isInLava()) return;
		double multiplier = riderJumpMultiplier();
		if (multiplier <= 0.0D) return;
		// jumpFromGround applies the mob's normal jump. The rescale below only happens when the
		// multiplier differs from 1.0.
		this.jumpFromGround();
		Vec3 motion = this.getDeltaMovement();
		double vertical = motion.y * multiplier;
		if (multiplier != 1.0D && Double.isFinite(vertical)) this.setDeltaMovement(motion.x, vertical, motion.z);
	}
}
