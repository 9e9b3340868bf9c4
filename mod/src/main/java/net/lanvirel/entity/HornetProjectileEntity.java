/*
 * Defines a small flying tameable mob that fights in melee, wanders in three dimensions and never
 * targets or hurts its owner or pets with the same owner. It shares the giant hornet's animation
 * scheme: setControllerAnimation and setAnimation write the local and synced procedure clip, the
 * procedure controller plays it while the movement controller stops, and the attacking controller
 * plays a sting whenever a swing is seen. Each tick, baseTick drops invalid targets on the server,
 * runs the parent tick and HornetProjectileOnEntityTickUpdateProcedure, then refreshes the
 * 0.8-scaled hitbox. aiStep advances the swing timer and keeps gravity off, and preview mode must
 * be configured before controllers are registered.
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
import net.lanvirel.procedures.HornetProjectileOnEntityTickUpdateProcedure;
import net.lanvirel.procedures.HornetProjectileOnInitialEntitySpawnProcedure;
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
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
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
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

/**
 * Taming and the owner reference come from TamableAnimal. This class adds owner-protection checks
 * in canAttack, setTarget and doHurtTarget.
 */
public class HornetProjectileEntity extends TamableAnimal implements GeckoPreviewEntity, GeoEntity, IdleAnimationAccess {
	/**
	 * Selects holding the last frame instead of looping for a non-static preview clip.
	 */
	private boolean geckoPreviewOneShot;
	public String geckoIdleAnimationName() { return "animation.hornet.idle"; }

	public void geckoSetPreviewOneShot(boolean once) {
			this.geckoPreviewOneShot = once;
	}
	/**
	 * Null until geckoPreviewConfigure runs. registerControllers reads it once, when the
	 * controllers are built.
	 */
	private String geckoPreviewAnimation = null;
	/**
	 * Stored and returned only; this class never applies it.
	 */
	private float geckoPreviewScale = 1.0F;

	public void geckoSetPreviewScale(float scale) {
			this.geckoPreviewScale = scale;
	}

	public float geckoPreviewScale() {
			return this.geckoPreviewScale;
	}

	public void geckoPreviewConfigure(String animation) {
			// A null animation becomes "" and selects a static preview. Any call to this method,
			// even one with null, turns preview mode on.
			this.geckoPreviewAnimation = animation == null ? "" : animation;
	}

	public boolean geckoPreviewActive() {
			return this.geckoPreviewAnimation != null;
	}

	public boolean geckoPreviewStatic() {
			return "".equals(this.geckoPreviewAnimation);
	}

	private boolean ultimateAnimationMoving(boolean reported) {
		// Horizontal movement since the previous tick decides whether the mob counts as moving.
		return ultimateActualMotion(reported, this.getX() - this.xo, this.getY() - this.yo, this.getZ() - this.zo, false);
	}

	private static boolean ultimateActualMotion(boolean reported, double dx, double dy, double dz, boolean climbing) {
		// A non-finite delta counts as not moving. The vertical part counts only when climbing,
		// and the threshold applies to the squared distance. For example, dx = dz = 0.0005 gives
		// 5.0E-7, which is still not moving. The reported flag is not read.
		return Double.isFinite(dx) && Double.isFinite(dy) && Double.isFinite(dz)
				&& (dx * dx + dz * dz + (climbing ? dy * dy : 0)) > 1.0E-6;
	}

	/**
	 * These values start as set in defineSynchedData. DATA_scale_switch starts at 0 and is saved
	 * under "Datascale_switch" together with the texture and animation name.
	 */
	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.defineId(HornetProjectileEntity.class, EntityDataSerializers.BOOLEAN);
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.defineId(HornetProjectileEntity.class, EntityDataSerializers.STRING);
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.defineId(HornetProjectileEntity.class, EntityDataSerializers.STRING);
	public static final EntityDataAccessor<Integer> DATA_scale_switch = SynchedEntityData.defineId(HornetProjectileEntity.class, EntityDataSerializers.INT);
	/**
	 * Returned to GeckoLib from getAnimatableInstanceCache.
	 */
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	/**
	 * Swing latch for attackingPredicate, with lastSwing holding the game time at which it turned
	 * on.
	 */
	private boolean swinging;
	private long lastSwing;
	/**
	 * Local procedure clip name, where "empty" means none. It can differ from the synced ANIMATION
	 * after procedurePredicate clears it.
	 */
	public String animationprocedure = "empty";
	// Controller slot that last requested the procedure animation.
	private String procedureControllerRequester = "";

	/**
	 * The mob gives no experience, keeps AI on and gets flight movement that holds position when
	 * idle.
	 */
	public HornetProjectileEntity(EntityType<HornetProjectileEntity> type, Level world) {
		super(type, world);
		xpReward = 0;
		setNoAi(false);
		this.moveControl = new FlyingMoveControl(this, 10, true);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(SHOOT, false);
		builder.define(ANIMATION, "undefined");
		builder.define(TEXTURE, "hornetharbinger2");
		builder.define(DATA_scale_switch, 0);
	}

	public void setTexture(String texture) {
		this.entityData.set(TEXTURE, texture);
	}

	public String getTexture() {
		return this.entityData.get(TEXTURE);
	}


	@Override
	protected PathNavigation createNavigation(Level world) {
		// Flying navigation pairs with the flying move control set in the constructor.
		return new FlyingPathNavigation(this, world);
	}

	@Override
	protected void registerGoals() {
		// This method adds no target-selector goals, and any target given through setTarget is
		// filtered for owner protection.
		super.registerGoals();
		this.goalSelector.addGoal(1, new MeleeAttackGoal(this, 1.2, false) {
			@Override
			protected boolean canPerformAttack(LivingEntity entity) {
				// Reach is this mob's value squared plus the target's value. For example, 0.5 and
				// 0.6 give 0.25 + 0.6 = 0.85.
				return this.isTimeToAttack() && this.mob.distanceToSqr(entity) < ((double) (this.mob.getBbWidth() * this.mob.getBbWidth() + entity.getBbWidth())) && this.mob.getSensing().hasLineOfSight(entity);
			}
		});
		// The stroll runs at speed 0.8 with an interval of 20, and its target is a point in a cube
		// around the mob rather than a ground position.
		this.goalSelector.addGoal(2, new RandomStrollGoal(this, 0.8, 20) {
			@Override
			protected Vec3 getPosition() {
				RandomSource random = HornetProjectileEntity.this.getRandom();
				// Each axis gets an offset of (draw × 2 − 1) × 16, the vertical axis included. A
				// draw of 0.75 gives +8 blocks.
				double dir_x = HornetProjectileEntity.this.getX() + ((random.nextFloat() * 2 - 1) * 16);
				double dir_y = HornetProjectileEntity.this.getY() + ((random.nextFloat() * 2 - 1) * 16);
				double dir_z = HornetProjectileEntity.this.getZ() + ((random.nextFloat() * 2 - 1) * 16);
				return new Vec3(dir_x, dir_y, dir_z);
			}
		});
		this.goalSelector.addGoal(3, new FloatGoal(this));
		this.goalSelector.addGoal(4, new RandomLookAroundGoal(this));
	}


	@Override
	public void playStepSound(BlockPos pos, BlockState blockIn) {
		// Each step plays the short buzz at volume 0.15 and pitch 1.
		this.playSound(BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("lanvirel:hornetbuzzshort")), 0.15f, 1);
	}

	@Override
	public SoundEvent getHurtSound(DamageSource ds) {
		// Hurt uses the short buzz, while death uses a different sound below.
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("lanvirel:hornetbuzzshort"));
	}

	@Override
	public SoundEvent getDeathSound() {
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("lanvirel:creepy_arthropod_tiny"));
	}

	/**
	 * Fall damage is also refused in hurtServer, and checkFallDamage is left empty.
	 */
	@Override
	public boolean causeFallDamage(double l, float d, DamageSource source) {
		return false;
	}

	@Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
		// Damage from thrown potions and effect clouds is refused before the damage-type checks.
		if (source.getDirectEntity() instanceof AbstractThrownPotion || source.getDirectEntity() instanceof AreaEffectCloud || source.typeHolder().is(NeoForgeMod.POISON_DAMAGE)) {
			return false;
		}
		if (source.is(DamageTypes.FALL)) {
			return false;
		}
		if (source.is(DamageTypes.CACTUS)) {
			return false;
		}
		return super.hurtServer(level, source, amount);
	}

	@Override
	public SpawnGroupData finalizeSpawn(ServerLevelAccessor world, DifficultyInstance difficulty, EntitySpawnReason reason, @Nullable SpawnGroupData livingdata) {
		// getBreedOffspring calls this as well, so bred young also run the initial spawn
		// procedure.
		SpawnGroupData retval = super.finalizeSpawn(world, difficulty, reason, livingdata);
		HornetProjectileOnInitialEntitySpawnProcedure.execute(this);
		return retval;
	}

	@Override
	public void addAdditionalSaveData(ValueOutput compound) {
		super.addAdditionalSaveData(compound);
		compound.putString("Texture", this.getTexture());
		compound.putInt("Datascale_switch", (this.entityData.get(DATA_scale_switch)));
		compound.putString("AnimationProcedure", this.entityData.get(ANIMATION));
	}

	@Override
	public void readAdditionalSaveData(ValueInput compound) {
		super.readAdditionalSaveData(compound);
		// Missing keys leave the values set in the data definition in place.
		this.setTexture(compound.getStringOr("Texture", this.getTexture()));
			// Only the synced string is restored. animationprocedure stays "empty", so no saved
			// clip replays on its own.
			this.entityData.set(ANIMATION, compound.getStringOr("AnimationProcedure", this.entityData.get(ANIMATION)));
		this.entityData.set(DATA_scale_switch, compound.getIntOr("Datascale_switch", this.entityData.get(DATA_scale_switch)));
	}

	@Override
	public InteractionResult mobInteract(Player sourceentity, InteractionHand hand) {
		// A spawn egg always goes to the parent handler. Otherwise the client only predicts the
		// result, and the server does the feeding and taming.
		ItemStack itemstack = sourceentity.getItemInHand(hand);
		InteractionResult retval = InteractionResult.SUCCESS;
		Item item = itemstack.getItem();
		if (itemstack.getItem() instanceof SpawnEggItem) {
			retval = super.mobInteract(sourceentity, hand);
		} else if (this.level().isClientSide()) {
			// && binds tighter than ||, so the client answers SUCCESS when the player owns this
			// tame mob or holds food, and PASS otherwise.
			retval = (this.isTame() && (this.isOwnedBy(sourceentity)) || (this.isFood(itemstack)) ? InteractionResult.SUCCESS : InteractionResult.PASS);
		} else {
			// A tame mob clicked by anyone other than its owner takes no action and returns the
			// initial SUCCESS.
			if (this.isTame()) {
				if ((this.isOwnedBy(sourceentity))) {
					// Food with a food component heals by its nutrition; for example, nutrition 6
					// restores 6 health. Healing is tried only below max health.
					if (itemstack.get(DataComponents.FOOD) != null && (this.isFood(itemstack)) && this.getHealth() < this.getMaxHealth()) {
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
				// Taming succeeds on a 1 in 3 roll, and only if the tame event is not
				// cancelled. Entity event 7 is sent on success and 6 on failure.
				if (this.random.nextInt(3) == 0 && !EventHooks.onAnimalTame(this, sourceentity)) {
					this.tame(sourceentity);
					this.level().broadcastEntityEvent(this, (byte) 7);
				} else {
					this.level().broadcastEntityEvent(this, (byte) 6);
				}
				// Persistence is set on every food use, whether or not taming succeeded, so the
				// mob is kept from despawning.
				this.setPersistenceRequired();
				retval = InteractionResult.SUCCESS;
			} else {
				retval = super.mobInteract(sourceentity, hand);
				// A successful or consuming parent interaction also makes the mob persistent.
				if (retval == InteractionResult.SUCCESS || retval == InteractionResult.CONSUME)
					this.setPersistenceRequired();
			}
		}
		return retval;
	}

	@Override
	public void baseTick() {
		// Target cleanup runs on the server before the parent tick, and client animation sync runs
		// after it. The tick procedure runs on both sides.
		if (!this.level().isClientSide()) {
			this.clearInvalidAttackTarget();
		}
		super.baseTick();
		// The tick procedure runs on both sides with the mob's current position.
		HornetProjectileOnEntityTickUpdateProcedure.execute(this.level(), this.getX(), this.getY(), this.getZ(), this);
		// Dimensions are recomputed every tick, so changes to getDefaultDimensions apply at once.
		this.refreshDimensions();
	}

	@Override
	public EntityDimensions getDefaultDimensions(Pose pose) {
		EntityDimensions sizeIn = super.getDefaultDimensions(pose);
		// Every pose is scaled to 0.8; for example, a 1.0-wide type becomes 0.8 wide.
		return sizeIn.scale((float) ((float) 0.8));
	}

	@Override
	public AgeableMob getBreedOffspring(ServerLevel serverWorld, AgeableMob ageable) {
		// The offspring is created from the registered type with BREEDING as the spawn reason.
		HornetProjectileEntity retval = LanvirelModEntities.HORNET_PROJECTILE.get().create(serverWorld, EntitySpawnReason.BREEDING);
		// The new mob runs the same spawn setup, including the initial spawn procedure, with
		// BREEDING as the reason.
		retval.finalizeSpawn(serverWorld, serverWorld.getCurrentDifficultyAt(retval.blockPosition()), EntitySpawnReason.BREEDING, null);
		return retval;
	}

	@Override
	public boolean isFood(ItemStack stack) {
		ItemStack itemstack = stack;
		return List.of().contains(itemstack.getItem());
	}

	/**
	 * Empty, so none of the parent's fall handling runs.
	 */
	@Override
	protected void checkFallDamage(double y, boolean onGroundIn, BlockState state, BlockPos pos) {
	}

	@Override
	public void setNoGravity(boolean ignored) {
		// The argument is ignored and true is always passed up, and the AI step below sets it
		// again every tick.
		super.setNoGravity(true);
	}

	@Override
	public void aiStep() {
		super.aiStep();
		// Advancing the swing timer updates the attack progress that getAttackAnim reports, which
		// attackingPredicate reads.
		this.updateSwingTime();
		this.setNoGravity(true);
	}

	/**
	 * Registers nothing, so no spawn placement rule is added for this type here.
	 */
	public static void init(RegisterSpawnPlacementsEvent event) {
	}

	/**
	 * Starts from base mob attributes. Health is 10 with no armor, and hits add 0.1 knockback.
	 */
	public static AttributeSupplier.Builder createAttributes() {
		AttributeSupplier.Builder builder = Mob.createMobAttributes();
		builder = builder.add(Attributes.MOVEMENT_SPEED, 0.15);
		builder = builder.add(Attributes.MAX_HEALTH, 10);
		builder = builder.add(Attributes.ARMOR, 0);
		builder = builder.add(Attributes.ATTACK_DAMAGE, 3);
		builder = builder.add(Attributes.FOLLOW_RANGE, 70);
		builder = builder.add(Attributes.ATTACK_KNOCKBACK, 0.1);
		builder = builder.add(Attributes.FLYING_SPEED, 0.15);
		builder = builder.add(Attributes.STEP_HEIGHT, 0.6);
		return builder;
	}
	/**
	 * Last clip the procedure controller started. It is compared with animationprocedure to spot a
	 * new request.
	 */
	private String prevAnim = "empty";
	/**
	 * Tick stamp of the last setAnimation call, used to drop repeats within one tick.
	 */
	private int lastAnimationRequestTick = Integer.MIN_VALUE;
	/**
	 * Stays true while a sting plays, so a new swing cannot restart it early.
	 */
	private boolean attackAnimationPlaying;

	public void setAnimation(String animation) {
		// A repeated request for the current animation within one tick is not synced again.
		this.procedureControllerRequester = "";
		if (animation == null || animation.isBlank() || animation.equals("undefined")) {
			animation = "empty";
		}
		// A repeat within a tick only refreshes the timestamp, so a caller that asks every tick
		// keeps being dropped. The Integer.MIN_VALUE check keeps the very first request from ever
		// counting as a repeat.
		if (animation.equals(this.animationprocedure) && this.lastAnimationRequestTick != Integer.MIN_VALUE
				&& this.tickCount - this.lastAnimationRequestTick <= 1) {
			this.lastAnimationRequestTick = this.tickCount;
			return;
		}
		this.lastAnimationRequestTick = this.tickCount;
		// Clearing prevAnim makes the procedure controller restart the clip, even when its name is
		// unchanged.
		this.animationprocedure = animation;
		this.prevAnim = "empty";
		// The synced write is what carries the clip name to clients and into save data.
		this.entityData.set(ANIMATION, animation);
	}

	public void applySyncedControllerAnimations() {
	}

	/**
	 * For example, after slot "a" sets "x", ("b", "empty") is ignored, while ("a", "empty") clears
	 * it. setAnimation empties the owner first, and this method then records the new slot.
	 */
	public void setControllerAnimation(String controller, String animation) {
		if (animation == null || animation.isBlank()) {
			animation = "empty";
		}
		String slot = controller == null ? "" : controller;
		// An "empty" request from a named slot that does not own the current animation is ignored,
		// so one slot cannot cancel another slot's clip. A null or blank slot is never blocked.
		if ("empty".equals(animation) && !slot.isBlank() && !slot.equals(this.procedureControllerRequester)) {
			return;
		}
		this.setAnimation(animation);
		this.procedureControllerRequester = slot;
	}

	private static boolean animationFinished(AnimationController<?> controller) {
		return controller.hasAnimationFinished();
	}

	/**
	 * Stopping and forcing a reset lets the next animation set on this controller begin at its
	 * first frame.
	 */
	private static void resetController(AnimationController<?> controller) {
		controller.stop();
		controller.forceAnimationReset();
	}

	/**
	 * Each call builds a fresh RawAnimation from the clip name and mode string.
	 */
	private void playAnimation(AnimationController<?> controller, String clip, String mode) {
		RawAnimation animation = switch (mode) {
		case "LOOP" -> RawAnimation.begin().thenLoop(clip);
		case "HOLD" -> RawAnimation.begin().thenPlayAndHold(clip);
		case "DEFAULT" -> RawAnimation.begin().thenPlay(clip);
		// Any mode other than the three named ones, including "PLAY_ONCE", plays the clip once.
		default -> RawAnimation.begin().then(clip, LoopType.PLAY_ONCE);
		};
		controller.setAnimation(animation);
	}

	/**
	 * For example, a dying mob in water plays death, and an airborne mob in water plays scurrying,
	 * because the water check comes first.
	 */
	private PlayState movementPredicate(AnimationTest<HornetProjectileEntity> event) {
		// The procedure controller has priority. This controller yields whenever a procedure
		// animation is set, and otherwise the first check that holds picks the clip.
		if (!this.animationprocedure.equals("empty")) {
			return PlayState.STOP;
		}
		if (this.isDeadOrDying()) {
			playAnimation(event.controller(), "animation.hornet.death", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		if (this.isInWater()) {
			playAnimation(event.controller(), "animation.hornet.scurrying", "LOOP");
			return PlayState.CONTINUE;
		}
		if (!this.onGround()) {
			playAnimation(event.controller(), "animation.hornet.flying", "LOOP");
			return PlayState.CONTINUE;
		}
		// Only the horizontal movement test decides between the flight loop and idle on the
		// ground. The reported flag is passed but not used.
		if (ultimateAnimationMoving(event.isMoving())) {
			playAnimation(event.controller(), "animation.hornet.flying", "LOOP");
			return PlayState.CONTINUE;
		}
		playAnimation(event.controller(), "animation.hornet.idle", "LOOP");
		return PlayState.CONTINUE;
	}

	/**
	 * For example, a swing first seen at game time 200 stays latched until 207. A sting that has
	 * finished during that window starts again.
	 */
	private PlayState attackingPredicate(AnimationTest<HornetProjectileEntity> event) {
		if (this.getAttackAnim(event.renderState().getPartialTick()) > 0f && !this.swinging) {
			this.swinging = true;
			this.lastSwing = this.level().getGameTime();
		}
		// A swing stays latched for 7 world ticks after it is first seen, so a short swing still
		// reaches the check below.
		if (this.swinging && this.lastSwing + 7 <= this.level().getGameTime()) {
			this.swinging = false;
		}
		// A sting that has started always runs to its end before another can begin.
		if (this.attackAnimationPlaying && !animationFinished(event.controller())) {
			return PlayState.CONTINUE;
		}
		if (this.attackAnimationPlaying) {
			this.attackAnimationPlaying = false;
			resetController(event.controller());
		}
		if (this.swinging) {
			this.attackAnimationPlaying = true;
			// The controller is reset before playing so that the same sting clip restarts from its
			// first frame.
			resetController(event.controller());
			playAnimation(event.controller(), "animation.hornet.sting", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		return PlayState.STOP;
	}

	/**
	 * For example, after setAnimation("x") the first pass starts x because prevAnim is "empty".
	 * Later passes continue until x finishes, then clear both names and stop.
	 */
	private PlayState procedurePredicate(AnimationTest<HornetProjectileEntity> event) {
		String request = this.animationprocedure;
		if (request.equals("empty")) {
			this.prevAnim = "empty";
			resetController(event.controller());
			return PlayState.STOP;
		}
		if (!request.equals(this.prevAnim)) {
			resetController(event.controller());
			playAnimation(event.controller(), request, "DEFAULT");
			this.prevAnim = request;
			return PlayState.CONTINUE;
		}
		// When the clip ends, only the local name goes back to "empty". The synced value stays
		// until setAnimation is called again.
		if (animationFinished(event.controller())) {
			this.animationprocedure = "empty";
			this.prevAnim = "empty";
			resetController(event.controller());
			return PlayState.STOP;
		}
		return PlayState.CONTINUE;
	}

	/**
	 * super is not called, so removal at 20 is the only action taken at that point.
	 */
	@Override
	protected void tickDeath() {
		++this.deathTime;
		// The equality check means removal fires exactly once, on the 20th tick of the death
		// counter.
		if (this.deathTime == 20) {
			this.remove(Entity.RemovalReason.KILLED);
		}
	}
	/**
	 * This may still hold a clip that procedurePredicate has already cleared locally.
	 */
	public String getSyncedAnimation() {
		return this.entityData.get(ANIMATION);
	}
	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		// Preview mode registers only the preview controller, or none at all for a static preview,
		// and skips the three normal controllers.
		if (this.geckoPreviewActive()) {
			if (!this.geckoPreviewStatic()) {
				// A transition length of 0 means the preview clip starts without blending.
				data.add(new TransitionAnimationController<>("preview", 0, event -> event.setAndContinue(this.geckoPreviewOneShot ? RawAnimation.begin().thenPlayAndHold(this.geckoPreviewAnimation) : RawAnimation.begin().thenLoop(this.geckoPreviewAnimation))));
			}
			return;
		}
		data.add(new TransitionAnimationController<>("movement", 5, this::movementPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new TransitionAnimationController<>("attacking", 5, this::attackingPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new TransitionAnimationController<>("procedure", 5, this::procedurePredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
	}

	/**
	 * This set is static and concurrent, so each bad effect string is warned about once across all
	 * instances and threads.
	 */
	private static final Set<String> UNKNOWN_PARTICLE_EFFECTS = ConcurrentHashMap.newKeySet();

	/**
	 * Remembers the dead target being counted and how many cleanup calls it has lasted.
	 */
	private LivingEntity lastDeadAttackTarget;
	private int deadAttackTargetTicks;

	private void spawnKeyframeParticle(KeyFrameEvent<HornetProjectileEntity, ParticleKeyframeData> event) {
		String effect = event.keyframeData().getEffect();
		Identifier id = Identifier.tryParse(effect);
		// Only effects that resolve to a SimpleParticleType are spawned, at half the entity's
		// height. An id that fails to parse or names any other particle type goes to the warning
		// path.
		if (id != null && BuiltInRegistries.PARTICLE_TYPE.getValue(id) instanceof SimpleParticleType particle) {
			this.level().addParticle(particle, this.getX(), this.getY() + this.getBbHeight() * 0.5, this.getZ(),
					0.0, 0.0, 0.0);
		} else if (UNKNOWN_PARTICLE_EFFECTS.add(effect)) {
			LanvirelMod.LOGGER.warn("Particle keyframe effect \"{}\" in HornetProjectile animations is not a registered particle id, so nothing is spawned", effect);
		}
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}

	/**
	 * For example, with owner id A, the owner and a pet whose owner is A are protected. A pet with
	 * no owner gives null, which never equals A, so it is not protected.
	 */
	private boolean isProtectedPetTarget(@Nullable Entity target) {
		// Protection applies only when this mob is tame and has an owner id. It covers the owner
		// and any ownable entity with the same owner id.
		if (!this.isTame() || target == null)
			return false;

		// The owner reference can be absent even on a tame mob, and then nothing is protected.
		UUID owner = this.getOwnerReference() == null ? null : this.getOwnerReference().getUUID();
		if (owner == null)
			return false;
		if (owner.equals(target.getUUID()))
			return true;
		if (target instanceof OwnableEntity ownableTarget)
			return owner.equals((ownableTarget.getOwnerReference() == null ? null : ownableTarget.getOwnerReference().getUUID()));
		return false;
	}

	/**
	 * A protected target fails here before the parent's checks run.
	 */
	@Override
	public boolean canAttack(LivingEntity target) {
		return !isProtectedPetTarget(target) && super.canAttack(target);
	}

	@Override
	public void setTarget(@Nullable LivingEntity target) {
		// A protected target is replaced with null rather than rejected, so the call always clears
		// or sets a target.
		super.setTarget(isProtectedPetTarget(target) ? null : target);
	}

	/**
	 * The check is repeated when a hit lands, so a target that became protected after it was
	 * chosen is still not hurt.
	 */
	@Override
	public boolean doHurtTarget(ServerLevel level, Entity target) {
		return !isProtectedPetTarget(target) && super.doHurtTarget(level, target);
	}

	/**
	 * Runs once per server baseTick. setTarget(null) passes through the override, and null is
	 * never protected, so the target is always cleared.
	 */
	private void clearInvalidAttackTarget() {
		LivingEntity target = this.getTarget();
		// Players matching either of these checks are dropped at once, and the dead-target count
		// is reset.
		if (target instanceof Player player && (player.isCreative() || player.isSpectator())) {
			this.lastDeadAttackTarget = null;
			this.deadAttackTargetTicks = 0;
			this.setTarget(null);
			return;
		}
		// A dead target is kept for 3 server ticks before it is cleared. The count restarts when
		// the target changes and is capped at 3.
		if (target != null && target.isDeadOrDying()) {
			if (target != this.lastDeadAttackTarget) {
				this.lastDeadAttackTarget = target;
				this.deadAttackTargetTicks = 0;
			}
			if (this.deadAttackTargetTicks < 3) {
				this.deadAttackTargetTicks++;
			}
			if (this.deadAttackTargetTicks >= 3) {
				this.setTarget(null);
			}
			return;
		}
		// A live or absent target resets the tracking, so the next death starts a new count.
		this.lastDeadAttackTarget = null;
		this.deadAttackTargetTicks = 0;
	}
}
