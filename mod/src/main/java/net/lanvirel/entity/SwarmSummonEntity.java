/*
 * Defines a tamable flying GeckoLib creature that ignores gravity and many damage types. It keeps
 * separate damage-immunity windows for hits that have a causing entity and hits that have none.
 * Its AI attacks monsters first and then animals, only while CheckOwnedProcedure allows, and
 * several hooks refuse to target or hurt its owner or anything with the same owner. Three
 * controllers animate it: movement picks a state clip, attacking plays a short clip after a swing,
 * and procedure plays a clip requested through setAnimation or setControllerAnimation. Each server
 * tick first drops invalid targets, then runs the base tick and HornetTickProcedure.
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
import net.lanvirel.procedures.CheckOwnedProcedure;
import net.lanvirel.procedures.HornetHarbingerOnInitialEntitySpawnProcedure;
import net.lanvirel.procedures.HornetTickProcedure;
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
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomSwimmingGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.monster.Monster;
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
import net.neoforged.neoforge.common.DungeonHooks;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

public class SwarmSummonEntity extends TamableAnimal implements GeckoPreviewEntity, GeoEntity, IdleAnimationAccess {
	/**
	 * Chooses play-and-hold over loop for the preview clip. It is read only by the preview
	 * controller.
	 */
	private boolean geckoPreviewOneShot;
	public String geckoIdleAnimationName() { return "animation.mosquito.idle"; }
	public void geckoSetPreviewOneShot(boolean once) { this.geckoPreviewOneShot = once; }
	private String geckoPreviewAnimation = null;
	private float geckoPreviewScale = 1.0F;
	public void geckoSetPreviewScale(float scale) { this.geckoPreviewScale = scale; }
	public float geckoPreviewScale() { return this.geckoPreviewScale; }
	/**
	 * Null becomes "", which marks a static preview. A null field means preview mode is off.
	 */
	public void geckoPreviewConfigure(String animation) { this.geckoPreviewAnimation = animation == null ? "" : animation; }
	public boolean geckoPreviewActive() { return this.geckoPreviewAnimation != null; }
	public boolean geckoPreviewStatic() { return "".equals(this.geckoPreviewAnimation); }
	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.defineId(SwarmSummonEntity.class, EntityDataSerializers.BOOLEAN);
	/**
	 * Synced strings saved as "AnimationProcedure" and "Texture". setAnimation writes ANIMATION
	 * together with the local animationprocedure, which is what the controllers read.
	 */
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.defineId(SwarmSummonEntity.class, EntityDataSerializers.STRING);
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.defineId(SwarmSummonEntity.class, EntityDataSerializers.STRING);
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	/**
	 * swinging becomes true when attackingPredicate first sees swing progress, and stays true for
	 * 7 game ticks counted from lastSwing.
	 */
	private boolean swinging;
	private long lastSwing;
	public String animationprocedure = "empty";
	/**
	 * The reported flag is ignored. Motion is taken from the position change since the previous
	 * tick.
	 */
	private boolean ultimateAnimationMoving(boolean reported) {
		return ultimateActualMotion(reported, this.getX() - this.xo, this.getY() - this.yo, this.getZ() - this.zo, false);
	}
	/**
	 * Non-finite deltas count as still. Vertical motion counts only when climbing is true. The
	 * threshold is a squared distance of 1.0E-6, i.e. 0.001 blocks per tick. Example: dx = dz =
	 * 0.0005 gives 5.0E-7, which counts as not moving.
	 */
	private static boolean ultimateActualMotion(boolean reported, double dx, double dy, double dz, boolean climbing) {
		return Double.isFinite(dx) && Double.isFinite(dy) && Double.isFinite(dz)
				&& dx * dx + dz * dz + (climbing ? dy * dy : 0) > 1.0E-6;
	}

	public SwarmSummonEntity(EntityType<SwarmSummonEntity> type, Level world) {
		super(type, world);
		xpReward = 0;
		setNoAi(false);
		// Flying move control with a maximum turn of 10 degrees that hovers in place. It works
		// together with the FlyingPathNavigation returned by createNavigation.
		this.moveControl = new FlyingMoveControl(this, 10, true);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(SHOOT, false);
		builder.define(ANIMATION, "undefined");
		builder.define(TEXTURE, "mosquito_summon");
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
		// Each goal here starts and keeps running only while CheckOwnedProcedure returns true for
		// this entity.
		this.goalSelector.addGoal(1, new MeleeAttackGoal(this, 1.2, false) {
			@Override
			protected boolean canPerformAttack(LivingEntity entity) {
				// The reach is a squared distance: own width squared plus the target's width.
				// Example: widths 0.5 and 0.6 give 0.25 + 0.6 = 0.85.
				return this.isTimeToAttack() && this.mob.distanceToSqr(entity) < (this.mob.getBbWidth() * this.mob.getBbWidth() + entity.getBbWidth()) && this.mob.getSensing().hasLineOfSight(entity);
			}

			@Override
			public boolean canUse() {
				double x = SwarmSummonEntity.this.getX();
				double y = SwarmSummonEntity.this.getY();
				double z = SwarmSummonEntity.this.getZ();
				Entity entity = SwarmSummonEntity.this;
				Level world = SwarmSummonEntity.this.level();
				// The base check runs first, so the ownership procedure is called only when the
				// attack could otherwise start.
				return super.canUse() && CheckOwnedProcedure.execute(entity);
			}

			@Override
			public boolean canContinueToUse() {
				double x = SwarmSummonEntity.this.getX();
				double y = SwarmSummonEntity.this.getY();
				double z = SwarmSummonEntity.this.getZ();
				Entity entity = SwarmSummonEntity.this;
				Level world = SwarmSummonEntity.this.level();
				return super.canContinueToUse() && CheckOwnedProcedure.execute(entity);
			}
		});
		// Monsters come before animals. Targets are also filtered through isProtectedPetTarget in
		// the overrides below.
		this.targetSelector.addGoal(2, new NearestAttackableTargetGoal(this, Monster.class, false, false) {
			@Override
			public boolean canUse() {
				double x = SwarmSummonEntity.this.getX();
				double y = SwarmSummonEntity.this.getY();
				double z = SwarmSummonEntity.this.getZ();
				Entity entity = SwarmSummonEntity.this;
				Level world = SwarmSummonEntity.this.level();
				return super.canUse() && CheckOwnedProcedure.execute(entity);
			}

			@Override
			public boolean canContinueToUse() {
				double x = SwarmSummonEntity.this.getX();
				double y = SwarmSummonEntity.this.getY();
				double z = SwarmSummonEntity.this.getZ();
				Entity entity = SwarmSummonEntity.this;
				Level world = SwarmSummonEntity.this.level();
				return super.canContinueToUse() && CheckOwnedProcedure.execute(entity);
			}
		});
		// Lower priority than the monster goal, so an animal is chosen only when that goal does
		// not apply.
		this.targetSelector.addGoal(3, new NearestAttackableTargetGoal(this, Animal.class, false, false) {
			@Override
			public boolean canUse() {
				double x = SwarmSummonEntity.this.getX();
				double y = SwarmSummonEntity.this.getY();
				double z = SwarmSummonEntity.this.getZ();
				Entity entity = SwarmSummonEntity.this;
				Level world = SwarmSummonEntity.this.level();
				return super.canUse() && CheckOwnedProcedure.execute(entity);
			}

			@Override
			public boolean canContinueToUse() {
				double x = SwarmSummonEntity.this.getX();
				double y = SwarmSummonEntity.this.getY();
				double z = SwarmSummonEntity.this.getZ();
				Entity entity = SwarmSummonEntity.this;
				Level world = SwarmSummonEntity.this.level();
				return super.canContinueToUse() && CheckOwnedProcedure.execute(entity);
			}
		});
		// Wandering, floating, swimming and looking goals are not gated by ownership.
		this.goalSelector.addGoal(4, new WaterAvoidingRandomStrollGoal(this, 1.5));
		this.goalSelector.addGoal(5, new FloatGoal(this));
		this.goalSelector.addGoal(6, new RandomSwimmingGoal(this, 1, 40));
		this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
	}


	/**
	 * Hurt and death use the same sound id, looked up in the registry on each call.
	 */
	public SoundEvent getHurtSound(DamageSource ds) {
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("lanvirel:creepy_arthropod_tiny"));
	}

	public SoundEvent getDeathSound() {
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("lanvirel:creepy_arthropod_tiny"));
	}

	/**
	 * Fall damage is blocked in three places: here, in the empty checkFallDamage, and by the FALL
	 * check in hurtServer.
	 */
	public boolean causeFallDamage(double l, float d, DamageSource source) {
		return false;
	}

	@Override
	public boolean hurtServer(ServerLevel level, DamageSource damagesource, float amount) {
		// Each rejected type returns false before any health or immunity window changes.
		if (damagesource.is(DamageTypes.IN_FIRE)) {
			return false;
		}
		// Ignores any hit whose direct entity is a player, a thrown potion or an effect cloud,
		// whatever its damage type.
		if (damagesource.getDirectEntity() instanceof Player)
			return false;
		if (damagesource.getDirectEntity() instanceof AbstractThrownPotion || damagesource.getDirectEntity() instanceof AreaEffectCloud || damagesource.typeHolder().is(NeoForgeMod.POISON_DAMAGE))
			return false;
		if (damagesource.is(DamageTypes.FALL)) {
			return false;
		}
		if (damagesource.is(DamageTypes.CACTUS)) {
			return false;
		}
		if (damagesource.is(DamageTypes.DROWN)) {
			return false;
		}
		if (damagesource.is(DamageTypes.LIGHTNING_BOLT)) {
			return false;
		}
		if (damagesource.is(DamageTypes.EXPLOSION) || damagesource.is(DamageTypes.PLAYER_EXPLOSION)) {
			return false;
		}
		// All other damage goes through the per-source immunity windows.
		return ultimateDamageHit(level, damagesource, amount);
	}

	@Override
	public SpawnGroupData finalizeSpawn(ServerLevelAccessor world, DifficultyInstance difficulty, EntitySpawnReason reason, @Nullable SpawnGroupData livingdata) {
		// The base setup runs first. Its result is returned unchanged after the procedure has run.
		SpawnGroupData retval = super.finalizeSpawn(world, difficulty, reason, livingdata);
		HornetHarbingerOnInitialEntitySpawnProcedure.execute(world, this.getX(), this.getY(), this.getZ(), this);
		return retval;
	}

	/**
	 * The synced ANIMATION is saved, not the local animationprocedure.
	 */
	@Override
	public void addAdditionalSaveData(ValueOutput compound) {
		super.addAdditionalSaveData(compound);
		compound.putString("Texture", this.getTexture());
		compound.putString("AnimationProcedure", this.entityData.get(ANIMATION));
	}

	@Override
	public void readAdditionalSaveData(ValueInput compound) {
		super.readAdditionalSaveData(compound);
		// Missing keys keep the current values, which are the synced defaults for a newly created
		// entity.
		this.setTexture(compound.getStringOr("Texture", this.getTexture()));
		this.entityData.set(ANIMATION, compound.getStringOr("AnimationProcedure", this.entityData.get(ANIMATION)));
	}

	@Override
	public InteractionResult mobInteract(Player sourceentity, InteractionHand hand) {
		ItemStack itemstack = sourceentity.getItemInHand(hand);
		// SUCCESS on the client and CONSUME on the server.
		InteractionResult retval = InteractionResult.SUCCESS;
		Item item = itemstack.getItem();
		// Spawn eggs always go straight to the base handling, on both sides.
		if (itemstack.getItem() instanceof SpawnEggItem) {
			retval = super.mobInteract(sourceentity, hand);
		} else if (this.level().isClientSide()) {
			// The client only predicts the result: success for the owner of a tame entity or for
			// food, pass otherwise.
			retval = (this.isTame() && this.isOwnedBy(sourceentity) || this.isFood(itemstack)) ? InteractionResult.SUCCESS : InteractionResult.PASS;
		} else {
			if (this.isTame()) {
				if (this.isOwnedBy(sourceentity)) {
					// Heals only below max health. A stack with a food component heals by its
					// nutrition, so nutrition 6 restores 6 health. Other accepted food heals a
					// flat 4.
					if (itemstack.get(DataComponents.FOOD) != null && this.isFood(itemstack) && this.getHealth() < this.getMaxHealth()) {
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
				// Taming takes a 1-in-3 roll, and the tame event must not be cancelled.
				if (this.random.nextInt(3) == 0 && !EventHooks.onAnimalTame(this, sourceentity)) {
					this.tame(sourceentity);
					this.level().broadcastEntityEvent(this, (byte) 7);
				} else {
					this.level().broadcastEntityEvent(this, (byte) 6);
				}
				// Feeding marks the entity persistent even when the taming roll fails.
				this.setPersistenceRequired();
				retval = InteractionResult.SUCCESS;
			} else {
				retval = super.mobInteract(sourceentity, hand);
				// Only a successful or consumed base interaction marks the entity persistent.
				if (retval == InteractionResult.SUCCESS || retval == InteractionResult.CONSUME)
					this.setPersistenceRequired();
			}
		}
		return retval;
	}

	/**
	 * The target is cleaned before the base tick runs, so the rest of the tick never acts on a
	 * creative, spectator or long-dead target. Client animation sync runs after the base tick.
	 * HornetTickProcedure runs on both sides.
	 */
	@Override
	public void baseTick() {
		if (!this.level().isClientSide()) {
			this.clearInvalidAttackTarget();
		}
		super.baseTick();
		HornetTickProcedure.execute(this.level(), this.getX(), this.getY(), this.getZ(), this);
		// Recomputes the size every tick, which picks up the 0.8 scale from getDefaultDimensions.
		this.refreshDimensions();
	}

	@Override
	public EntityDimensions getDefaultDimensions(Pose p_33597_) {
		// Scales both the width and the height of the base dimensions by 0.8.
		return super.getDefaultDimensions(p_33597_).scale(0.8f);
	}

	@Override
	public AgeableMob getBreedOffspring(ServerLevel serverWorld, AgeableMob ageable) {
		SwarmSummonEntity retval = LanvirelModEntities.SWARM_SUMMON.get().create(serverWorld, EntitySpawnReason.BREEDING);
		// The offspring goes through the same spawn setup as a natural spawn, with BREEDING as the
		// reason.
		retval.finalizeSpawn(serverWorld, serverWorld.getCurrentDifficultyAt(retval.blockPosition()), EntitySpawnReason.BREEDING, (SpawnGroupData) null);
		return retval;
	}

	@Override
	public boolean isFood(ItemStack itemstack) {
		return List.of().contains(itemstack.getItem());
	}

	@Override
	protected void checkFallDamage(double y, boolean onGroundIn, BlockState state, BlockPos pos) {
	}

	/**
	 * Whatever the caller passes is replaced by true.
	 */
	@Override
	public void setNoGravity(boolean ignored) {
		super.setNoGravity(true);
	}

	@Override
	public void aiStep() {
		super.aiStep();
		// Advances the attack swing each step. getAttackAnim in attackingPredicate reads that
		// progress to detect a swing.
		this.updateSwingTime();
		// Applied again on every AI step.
		this.setNoGravity(true);
	}

	public static void init(RegisterSpawnPlacementsEvent event) {
		// 180 is a weight relative to the other registered dungeon mobs.
		DungeonHooks.addDungeonMob(LanvirelModEntities.SWARM_SUMMON.get(), 180);
	}

	public static AttributeSupplier.Builder createAttributes() {
		// Movement and flying speed are both 0.15. A follow range of 50 sets how far the target
		// goals search.
		AttributeSupplier.Builder builder = Mob.createMobAttributes();
		builder = builder.add(Attributes.MOVEMENT_SPEED, 0.15);
		builder = builder.add(Attributes.MAX_HEALTH, 20);
		builder = builder.add(Attributes.ARMOR, 1);
		builder = builder.add(Attributes.ATTACK_DAMAGE, 3);
		builder = builder.add(Attributes.FOLLOW_RANGE, 50);
		builder = builder.add(Attributes.FLYING_SPEED, 0.15);
		builder = builder.add(Attributes.STEP_HEIGHT, 0.6);
		return builder;
	}

	/**
	 * Controller name behind the last setControllerAnimation request. It is "" when the last
	 * request came through setAnimation directly or from an unnamed controller.
	 */
	private String procedureControllerRequester = "";
	/**
	 * tickCount of the last request, whether applied or dropped as a repeat. MIN_VALUE means there
	 * has been no request yet.
	 */
	private int lastAnimationRequestTick = Integer.MIN_VALUE;
	/**
	 * True while the attacking controller's clip plays, so a new swing waits for that clip to end.
	 */
	private boolean attackAnimationPlaying;


	public void setAnimation(String animation) {
		// A plain request drops controller ownership. setControllerAnimation sets the owner again
		// after this call returns.
		this.procedureControllerRequester = "";
		// "undefined" is the initial synced value, and it is treated like null or blank input.
		if (animation == null || animation.isBlank() || animation.equals("undefined")) {
			animation = "empty";
		}
		// A repeat of the current name within one tick of the last request is dropped and only
		// refreshes the tick, so calling this every tick does not restart the clip. The MIN_VALUE
		// test comes first because tickCount minus MIN_VALUE would overflow. Example: requests at
		// ticks 10 and 11 keep the clip, and the same name again at tick 13 restarts it.
		if (animation.equals(this.animationprocedure)
				&& this.lastAnimationRequestTick != Integer.MIN_VALUE
				&& this.tickCount - this.lastAnimationRequestTick <= 1) {
			this.lastAnimationRequestTick = this.tickCount;
			return;
		}
		this.lastAnimationRequestTick = this.tickCount;
		this.animationprocedure = animation;
		// Clearing prevAnim makes procedurePredicate restart the clip even when the name is
		// unchanged.
		this.prevAnim = "empty";
		// Written on the server, the synced value is sent to clients.
		this.entityData.set(ANIMATION, animation);
	}

	public void applySyncedControllerAnimations() {
	}

	public void setControllerAnimation(String controller, String animation) {
		if (animation == null || animation.isBlank()) {
			animation = "empty";
		}
		// A null controller counts as unnamed, so it may clear any animation.
		String slot = controller == null ? "" : controller;
		// An "empty" request from a named controller that did not start the current animation is
		// ignored, so it cannot cancel another controller's clip. An unnamed controller may always
		// clear.
		if ("empty".equals(animation)
			&& !slot.isBlank()
			&& !slot.equals(this.procedureControllerRequester)) {
			return;
		}
		this.setAnimation(animation);
		this.procedureControllerRequester = slot;
	}

	private static boolean animationFinished(AnimationController<?> controller) {
		return controller.hasAnimationFinished();
	}

	private static void resetController(AnimationController<?> controller) {
		// Stops the controller and forces a reset, so the next clip set on it starts fresh instead
		// of blending from the previous state.
		controller.stop();
		controller.forceAnimationReset();
	}

	/**
	 * Any mode other than the three named ones, including "PLAY_ONCE", plays the clip once.
	 */
	private void playAnimation(AnimationController<?> controller, String clip, String mode) {
		// LOOP repeats, HOLD stays on the last frame, and DEFAULT uses the clip's own loop
		// setting.
		RawAnimation animation = switch (mode) {
			case "LOOP" -> RawAnimation.begin().thenLoop(clip);
			case "HOLD" -> RawAnimation.begin().thenPlayAndHold(clip);
			case "DEFAULT" -> RawAnimation.begin().thenPlay(clip);
			default -> RawAnimation.begin().then(clip, LoopType.PLAY_ONCE);
		};
		controller.setAnimation(animation);
	}

	/**
	 * Yields to the procedure controller while any procedure animation is set. Otherwise the first
	 * matching state in this order picks the clip, with death before everything else.
	 */
	private PlayState movementPredicate(AnimationTest<SwarmSummonEntity> event) {
		if (!this.animationprocedure.equals("empty")) {
			return PlayState.STOP;
		}
		if (this.isDeadOrDying()) {
			playAnimation(event.controller(), "animation.mosquito.death", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		if (this.isInWater()) {
			playAnimation(event.controller(), "animation.mosquito.scurrying", "LOOP");
			return PlayState.CONTINUE;
		}
		// Sneaking reuses the water clip.
		if (this.isShiftKeyDown()) {
			playAnimation(event.controller(), "animation.mosquito.scurrying", "LOOP");
			return PlayState.CONTINUE;
		}
		if (this.isSprinting()) {
			playAnimation(event.controller(), "animation.mosquito.grab", "LOOP");
			return PlayState.CONTINUE;
		}
		// Any time off the ground shows the flying clip, before the motion check is reached.
		if (!this.onGround()) {
			playAnimation(event.controller(), "animation.mosquito.flying", "LOOP");
			return PlayState.CONTINUE;
		}

		// On the ground, the real change in position decides between the flying clip and idle.
		if (this.ultimateAnimationMoving(event.isMoving())) {
			playAnimation(event.controller(), "animation.mosquito.flying", "LOOP");
			return PlayState.CONTINUE;
		}
		playAnimation(event.controller(), "animation.mosquito.idle", "LOOP");
		return PlayState.CONTINUE;
	}

	/**
	 * A swing is detected the first time attack progress is above 0. It then counts as swinging
	 * for 7 game ticks. A clip already playing is allowed to finish before it is reset or
	 * restarted.
	 */
	private PlayState attackingPredicate(AnimationTest<SwarmSummonEntity> event) {
		// The swing start uses game time, while swing progress uses the render partial tick.
		// Example: a swing first seen at game time 100 stays active until 107.
		if (this.getAttackAnim(event.renderState().getPartialTick()) > 0f && !this.swinging) {
			this.swinging = true;
			this.lastSwing = this.level().getGameTime();
		}
		if (this.swinging && this.lastSwing + 7L <= this.level().getGameTime()) {
			this.swinging = false;
		}
		// Returns before any reset so an unfinished clip is never cut off by a new swing.
		if (this.attackAnimationPlaying && !animationFinished(event.controller())) {
			return PlayState.CONTINUE;
		}
		if (this.attackAnimationPlaying) {
			this.attackAnimationPlaying = false;
			resetController(event.controller());
		}
		// A swing that is still within its 7 ticks after the previous clip ends starts the clip
		// again.
		if (this.swinging) {
			this.attackAnimationPlaying = true;
			resetController(event.controller());
			playAnimation(event.controller(), "animation.mosquito.attack", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		return PlayState.STOP;
	}

	private String prevAnim = "empty";

	/**
	 * Starts a requested clip once, when the name changes. When it finishes, only the local
	 * animationprocedure is cleared. The synced ANIMATION keeps the name until the next request.
	 */
	private PlayState procedurePredicate(AnimationTest<SwarmSummonEntity> event) {
		String request = this.animationprocedure;
		if (request.equals("empty")) {
			this.prevAnim = "empty";
			// Reset on every call while nothing is requested, so the next request starts from the
			// first frame.
			resetController(event.controller());
			return PlayState.STOP;
		}
		if (!request.equals(this.prevAnim)) {
			resetController(event.controller());
			playAnimation(event.controller(), request, "DEFAULT");
			this.prevAnim = request;
			return PlayState.CONTINUE;
		}
		// Only the controller's own finished flag is checked here, with no loop-type test.
		if (animationFinished(event.controller())) {
			this.animationprocedure = "empty";
			this.prevAnim = "empty";
			resetController(event.controller());
			return PlayState.STOP;
		}
		return PlayState.CONTINUE;
	}

	/**
	 * The entity is removed on exactly the 20th call. The counter is tested for equality, so it is
	 * checked only once.
	 */
	@Override
	protected void tickDeath() {
		++this.deathTime;
		if (this.deathTime == 20) {
			this.remove(Entity.RemovalReason.KILLED);
		}
	}

	public String getSyncedAnimation() {
		return this.entityData.get(ANIMATION);
	}

	/**
	 * In preview mode only the preview controller is registered. A static preview (empty
	 * animation) registers none, so the model stays unanimated.
	 */
	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		if (geckoPreviewActive()) {
			if (!geckoPreviewStatic())
				data.add(new TransitionAnimationController<>("preview", 0, event -> event.setAndContinue(
						geckoPreviewOneShot
								? RawAnimation.begin().thenPlayAndHold(geckoPreviewAnimation)
								: RawAnimation.begin().thenLoop(geckoPreviewAnimation))));
			return;
		}
		// All three controllers share the same particle keyframe handler.
		data.add(new TransitionAnimationController<>("movement", 5, this::movementPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new TransitionAnimationController<>("attacking", 5, this::attackingPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new TransitionAnimationController<>("procedure", 5, this::procedurePredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
	}
	/**
	 * Static and shared by every instance, so each unknown effect id is logged only once per run.
	 */
	private static final Set<String> UNKNOWN_PARTICLE_EFFECTS = ConcurrentHashMap.newKeySet();
	private void spawnKeyframeParticle(KeyFrameEvent<SwarmSummonEntity, ParticleKeyframeData> event) {
		String effect = event.keyframeData().getEffect();
		Identifier id = Identifier.tryParse(effect);
		// Only a parsable id of a SimpleParticleType is spawned, at half the entity's height.
		// Particle types that need extra options fall through to the warning.
		if (id != null && BuiltInRegistries.PARTICLE_TYPE.getValue(id) instanceof SimpleParticleType particle) {
			this.level().addParticle(particle, this.getX(), this.getY() + (double) this.getBbHeight() * 0.5, this.getZ(), 0.0, 0.0, 0.0);
		} else if (UNKNOWN_PARTICLE_EFFECTS.add(effect)) {
			// The warning names the raw effect string, which is also the key that suppresses
			// repeats.
			LanvirelMod.LOGGER.warn("Particle keyframe effect \"{}\" in SwarmSummon animations is not a registered particle id, so nothing is spawned", effect);
		}
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}

	@Override
	public void makeStuckInBlock(BlockState state, Vec3 multiplier) {
		// Cobwebs do not slow this entity, while other blocks apply the usual slowdown.
		if (state.getBlock() instanceof WebBlock)
			return;
		super.makeStuckInBlock(state, multiplier);
	}

	/**
	 * Gives the immunity length in ticks, clamped to 0..12000. A non-finite duration gives 10, and
	 * the duration of 20.0 gives 20.
	 */
	private int ultimateDamageTicks(double damageamount, DamageSource source) {
		Entity sourceentity = source == null ? null : source.getEntity();
		Entity entity = this;
		Level world = this.level();
		double x = this.getX();
		double y = this.getY();
		double z = this.getZ();
		double duration = 20.0;
		return Double.isFinite(duration) ? (int) Math.max(0, Math.min(12000, Math.round(duration))) : 10;
	}

	/**
	 * expiresAt is the game time when the window closes. lastHit is the lastHurt value to load
	 * when this window becomes current again.
	 */
	private static final class DamageImmunityWindow {
		long expiresAt;
		float lastHit;
	}

	private final DamageImmunityWindow sourcedDamageWindow = new DamageImmunityWindow();

	private final DamageImmunityWindow unsourcedDamageWindow = new DamageImmunityWindow();

	/**
	 * Window whose values are currently loaded into invulnerableTime and lastHurt. It is null
	 * before the first hit.
	 */
	private DamageImmunityWindow currentDamageWindow;

	/**
	 * Dead target being waited on, and the number of ticks it has stayed dead, capped at 3.
	 */
	private LivingEntity lastDeadAttackTarget;

	private int deadAttackTargetTicks;

	/**
	 * Applies damage with separate immunity windows for damage that has a
	 * causing entity and damage that has none.
	 */
	private boolean ultimateDamageHit(ServerLevel level, DamageSource source, float amount) {
		// Example: a zombie's hit has a causing entity and uses sourcedDamageWindow, while a lava
		// hit has none and uses unsourcedDamageWindow.
		DamageImmunityWindow window = source.getEntity() == null
				? this.unsourcedDamageWindow
				: this.sourcedDamageWindow;
		// These saved values describe the window that was active before this call. The finally
		// block puts them back.
		DamageImmunityWindow previousWindow = this.currentDamageWindow;
		int previousTimer = this.invulnerableTime;
		float previousHit = this.lastHurt;
		long now = this.level().getGameTime();
		// The timer is shared by both windows, so the chosen window's remaining ticks are loaded
		// into it, plus 10 so the "above 10" immunity test still sees the window as open. Example:
		// expiresAt = now + 15 gives a timer of 25, and an expired window gives 0. The remaining
		// time is capped at 12000 ticks.
		if (window != previousWindow) {
			long remaining = Math.min(12000L, window.expiresAt - now);
			this.invulnerableTime = remaining > 0L ? (int) remaining + 10 : 0;
			// Brings back the chosen window's last hit, so a stronger hit inside the window is
			// measured against the hit this window took, not the other one.
			this.lastHurt = window.lastHit;
		}

		this.currentDamageWindow = window;
		try {
			int before = this.invulnerableTime;
			float healthBefore = this.getHealth();
			// A hit counts as fresh when the timer shows no open window (10 or less), or when the
			// source carries the tag tested here.
			boolean fresh = before <= 10 || source.is(DamageTypeTags.BYPASSES_COOLDOWN);
			// The base handling reads and may update invulnerableTime and lastHurt, which at this
			// point hold the chosen window's values.
			boolean accepted = super.hurtServer(level, source, amount);
			// The length is replaced only when the base handling has just opened a new window.
			// That shows as the timer rising above 10, with the hit either accepted or the timer
			// changed. Example: a duration of 20 sets the timer to 30 and expiresAt to now + 20. A
			// duration of 0 sets the timer to 0, so no immunity follows.
			if (fresh && this.invulnerableTime > 10
					&& (accepted || this.invulnerableTime != before)) {
				// Immunity length is based on the health actually lost.
				double damageamount = Math.max(0.0, healthBefore - this.getHealth());
				int duration = this.ultimateDamageTicks(damageamount, source);
				// A duration of 0 leaves no timer at all, while any other duration keeps the extra
				// 10 that the base immunity test needs.
				this.invulnerableTime = duration == 0 ? 0 : duration + 10;
				window.expiresAt = now + duration;
			}

			// Stored even for rejected hits, because the base handling may have changed the last
			// hit value.
			window.lastHit = this.lastHurt;
			return accepted;
		} finally {
			// Runs even if the base call throws, so later calls never see the other window as
			// current.
			this.currentDamageWindow = previousWindow;
			// Restore the other window's timer when switching between windows.
			if (previousWindow != null && previousWindow != window) {
				this.invulnerableTime = previousTimer;
				this.lastHurt = previousHit;
			}
		}
	}
	/**
	 * Applies only when the entity is tamed and has an owner UUID. It protects the owner and any
	 * ownable entity that has the same owner.
	 */
	private boolean isProtectedPetTarget(Entity target) {

		// An untamed entity protects nothing, and a null target is never protected.
		if (!this.isTame() || target == null) {

			return false;

		}

		// Without an owner reference there is no owner UUID, so nothing is protected.
		UUID owner = this.getOwnerReference() == null ? null : this.getOwnerReference().getUUID();

		if (owner == null) {

			return false;

		}

		if (owner.equals(target.getUUID())) {

			return true;

		}

		// Example: a tamed wolf with the same owner UUID is protected, while a wild wolf, whose
		// owner reference is null, is not.
		return target instanceof OwnableEntity owned && owner.equals((owned.getOwnerReference() == null ? null : owned.getOwnerReference().getUUID()));

	}

	@Override
	public boolean canAttack(LivingEntity target) {

		// Protected targets are refused first, and the base rules apply only to the rest.
		return !this.isProtectedPetTarget(target) && super.canAttack(target);

	}

	/**
	 * A protected target is turned into null rather than refused, so the previous target is
	 * cleared too.
	 */
	@Override
	public void setTarget(@Nullable LivingEntity target) {

		super.setTarget(this.isProtectedPetTarget(target) ? null : target);

	}

	@Override
	public boolean doHurtTarget(ServerLevel level, Entity target) {

		// Also refuses the hit itself, which covers a target that became protected after it was
		// chosen, for example through taming.
		return !this.isProtectedPetTarget(target) && super.doHurtTarget(level, target);

	}

	/**
	 * Creative and spectator players are dropped at once. A dead target is held for up to 3 ticks.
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

			// The count is tied to one target instance, so a different dead target starts again
			// from 0.
			if (target != this.lastDeadAttackTarget) {

				this.lastDeadAttackTarget = target;

				this.deadAttackTargetTicks = 0;

			}

			// The count stops at 3, so it never grows while the target stays set.
			if (this.deadAttackTargetTicks < 3) {

				this.deadAttackTargetTicks++;

			}

			// A dead target is released only after it has stayed dead for a few ticks.
			if (this.deadAttackTargetTicks >= 3) {

				// Example: a target that was already dying is counted 1, 2 and 3 over three
				// consecutive ticks and released on the third.
				this.setTarget(null);

			}

			return;

		}

		// A live or missing target resets the dead-target tracking.
		this.lastDeadAttackTarget = null;

		this.deadAttackTargetTicks = 0;

	}

}
