/*
 * Defines a tameable, rideable, fire-immune ant soldier mob. Its AI, taming, riding and damage
 * rules run on the server, and GeckoLib controllers drive its animation. Values that both sides
 * need are kept in synced entity data and written to and read from save data: the animation name,
 * texture, glow override, model profile and two boolean flags. Clip names pass through
 * profileAnimation, so the one non-default model profile swaps in termite clips, and profileGuard
 * resets controller state whenever the profile changes. A procedure animation set through
 * setAnimation or setControllerAnimation holds back the movement clips until it has played once.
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
import net.lanvirel.client.animation.MovementSpeedController;
import net.lanvirel.client.animation.TotalAnimationController;
import net.lanvirel.client.animation.TransitionAnimationController;
import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.procedures.AntArsonistSoldierEntityIsHurtProcedure;
import net.lanvirel.procedures.AntArsonistSoldierOnEntityTickUpdateProcedure;
import net.lanvirel.procedures.SoldierSpawnProcedure;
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
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.MoveBackToVillageGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomSwimmingGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.goal.target.OwnerHurtByTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

public class AntArsonistSoldierEntity extends TamableAnimal implements GeckoPreviewEntity, GeoEntity, DynamicGlowAccess, ModelProfileAccess, MovementAnimationAccess, IdleAnimationAccess {
	/**
	 * When true, the preview controller plays its clip once and holds the last frame instead of
	 * looping it.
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
	 * null means preview mode is off, "" means a static preview with no controllers, and any other
	 * value is the clip the preview controller plays.
	 */
	private String geckoPreviewAnimation = null;
	private float geckoPreviewScale = 1.0F;
	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.defineId(AntArsonistSoldierEntity.class, EntityDataSerializers.BOOLEAN);
	@Override
	public void geckoSetPreviewScale(float scale) {
		this.geckoPreviewScale = scale;
		

	}

	public float geckoPreviewScale() {
		return this.geckoPreviewScale;
		
	}


	@Override
	public void geckoPreviewConfigure(String animation) {
		// A null argument is stored as "", so any call turns preview mode on, and a null animation
		// gives a static preview.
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

	/**
	 * Synced copy of the procedure animation name, written by setAnimation and saved under
	 * "AnimationProcedure".
	 */
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.defineId(AntArsonistSoldierEntity.class, EntityDataSerializers.STRING);
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.defineId(AntArsonistSoldierEntity.class, EntityDataSerializers.STRING);
	public static final EntityDataAccessor<Boolean> DATA_larvae = SynchedEntityData.defineId(AntArsonistSoldierEntity.class, EntityDataSerializers.BOOLEAN);
	/**
	 * The cache field at the end of this line holds the per-instance GeckoLib animation state
	 * returned by getAnimatableInstanceCache.
	 */
	public static final EntityDataAccessor<Boolean> DATA_patreon_reskin = SynchedEntityData.defineId(AntArsonistSoldierEntity.class, EntityDataSerializers.BOOLEAN);private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	/**
	 * Latched by attackingPredicate when an arm swing starts and released 7 game ticks later, so
	 * one swing starts the attack clip only once.
	 */
	private boolean swinging;
	private boolean lastloop;
	private long lastSwing;
	/**
	 * "empty" is the sentinel for no procedure animation. Any other value stops the movement
	 * controller and is played once by the procedure controller.
	 */
	public String animationprocedure = "empty";
	/**
	 * Name of the controller that set the current procedure animation. Only that controller may
	 * clear it with "empty".
	 */
	private String procedureControllerRequester = "";

	private boolean ultimateAnimationMoving(boolean vanillaWalkingFlag) {
		// Measures motion as the change from the previous tick's position rather than trusting the
		// walking flag, and ignores vertical motion.
		return ultimateActualMotion(vanillaWalkingFlag, getX() - xo, getY() - yo, getZ() - zo, false);

	}

	/**
	 * Counts the entity as moving when squared displacement exceeds 1e-6, which is 0.001 blocks
	 * per tick. For example, dx = dz = 0.0005 gives 5e-7, which counts as still. Non-finite deltas
	 * count as still.
	 */
	private static boolean ultimateActualMotion(boolean walkingFlag, double dx, double dy, double dz, boolean flyingOrSwimming) {
		if (!Double.isFinite(dx) || !Double.isFinite(dy) || !Double.isFinite(dz)) {
			return false;
		}
		double horizontalSq = dx * dx + dz * dz;
		double totalSq = horizontalSq + (flyingOrSwimming ? dy * dy : 0.0D);
		return totalSq > 1.0E-6D;
	}

	public AntArsonistSoldierEntity(EntityType<AntArsonistSoldierEntity> type, Level world) {
		super(type, world);
		xpReward = 3;
		setNoAi(false);

	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		// Every accessor needs a default here before it can be read or set. An empty profile and
		// an empty glow both read back as "default".
		builder.define(SHOOT, false);
		builder.define(MODEL_PROFILE, "");
		builder.define(DYNAMIC_GLOW, "");
		builder.define(ANIMATION, "undefined");
		builder.define(TEXTURE, "antsoldier");
		builder.define(DATA_larvae, false);
		builder.define(DATA_patreon_reskin, false);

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
		// Lower numbers win. Revenge for the owner comes first, then its own attacker (alerting
		// nearby allies), then the nearest Monster.
		this.targetSelector.addGoal(1, new OwnerHurtByTargetGoal(this));
		this.targetSelector.addGoal(2, (new HurtByTargetGoal(this)).setAlertOthers());		this.targetSelector.addGoal(3, new NearestAttackableTargetGoal(this, Monster.class, false, false));

		this.goalSelector.addGoal(4, new MeleeAttackGoal(this, 1.8D, false) {
			protected boolean canPerformAttack(LivingEntity entity) {
				// The squared distance below 16 lets it strike only within 4 blocks and with line
				// of sight, on top of the attack cooldown.
				return this.isTimeToAttack() && this.mob.distanceToSqr(entity) < 16.0F && this.mob.getSensing().hasLineOfSight(entity);
			}
		});
		this.goalSelector.addGoal(5, new MoveBackToVillageGoal(this, 0.6D, false));
		this.goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 2));
		this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
		this.goalSelector.addGoal(8, new RandomSwimmingGoal(this, 1.0D, 40));
		this.goalSelector.addGoal(9, new FloatGoal(this));
	}

	@Override
protected Vec3 getPassengerAttachmentPoint(Entity entity, EntityDimensions dimensions, float partialTick) {
	
	
		// Seats riders 0.1 blocks lower than the parent class would.
		return super.getPassengerAttachmentPoint(entity, dimensions, partialTick).add(0.0D, -0.1F, 0.0D);
	}

	public SoundEvent getAmbientSound() {
		// Looks the sound up in the registry by id on each call.
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("lanvirel:creepy_arthropod"));

	}

	public SoundEvent getDeathSound() {
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("entity.generic.death"));

	}

	@Override
	public boolean hurtServer(ServerLevel level, DamageSource damagesource, float amount) {
		net.minecraft.world.entity.Entity sourceentity = damagesource.getEntity();
		net.minecraft.world.entity.Entity immediatesourceentity = damagesource.getDirectEntity();
		double x = this.getX();
		double y = this.getY();
		double z = this.getZ();
		Entity entity = this;
		Level world = this.level();
		// The hurt procedure runs before the immunity checks, so it fires even for the fire, fall
		// and cactus damage that is then ignored.
		AntArsonistSoldierEntityIsHurtProcedure.execute(world, entity);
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
		// Together with the IN_FIRE check in hurtServer, this keeps fire from harming the entity.
		return true;

	}

	@Override
	public @Nullable SpawnGroupData finalizeSpawn(ServerLevelAccessor world, DifficultyInstance difficulty, EntitySpawnReason reason, @Nullable SpawnGroupData entityData) {
		// The spawn procedure runs after vanilla finalisation, and the parent's group data is
		// passed through unchanged.
		SpawnGroupData retval = super.finalizeSpawn(world, difficulty, reason, entityData);
		double x = this.getX();
		double y = this.getY();
		double z = this.getZ();
		SoldierSpawnProcedure.execute(world, x, y, z, this);
		return retval;

	}

	public void addAdditionalSaveData(ValueOutput valueOutput) {
		super.addAdditionalSaveData(valueOutput);
		// These keys must match those read in readAdditionalSaveData. The glow is saved in its
		// readable form, so an empty override is stored as "default".
		valueOutput.putString("ModelProfile", this.getModelProfile());

		valueOutput.putString("GlowTextureOverride", this.getGlowTexture());

		valueOutput.putString("Texture", this.getTexture());

		valueOutput.putBoolean("Datalarvae", this.entityData.get(DATA_larvae));

		valueOutput.putBoolean("Datapatreon_reskin", this.entityData.get(DATA_patreon_reskin));

		valueOutput.putString("AnimationProcedure", this.entityData.get(ANIMATION));
	}

	public void readAdditionalSaveData(ValueInput valueInput) {
		super.readAdditionalSaveData(valueInput);
		// Order matters: setModelProfile resets the texture and glow, so the saved texture and
		// glow must be applied after it or they would be overwritten.
		this.setModelProfile(valueInput.getStringOr("ModelProfile", "default"));

		this.setGlowTexture(valueInput.getStringOr("GlowTextureOverride", "default"));

		this.setTexture(valueInput.getStringOr("Texture", "antsoldier"));
		this.entityData.set(ANIMATION, valueInput.getStringOr("AnimationProcedure", "undefined"));
		this.entityData.set(DATA_larvae, valueInput.getBooleanOr("Datalarvae", false));
		this.entityData.set(DATA_patreon_reskin, valueInput.getBooleanOr("Datapatreon_reskin", false));
	}

	@Override
	public InteractionResult mobInteract(Player sourceentity, InteractionHand hand) {
		ItemStack itemstack = sourceentity.getItemInHand(hand);
		InteractionResult retval = InteractionResult.SUCCESS;
		Item item = itemstack.getItem();
		// Spawn eggs go straight to the parent class, which handles spawning from an egg.
		if (itemstack.getItem() instanceof SpawnEggItem) {
			retval = super.mobInteract(sourceentity, hand);
		} else if (this.level().isClientSide()) {
			// The client only predicts whether the click is consumed. The real outcome is decided
			// on the server.
			retval = this.isTame() && this.isOwnedBy(sourceentity) || this.isFood(itemstack) ? InteractionResult.SUCCESS : InteractionResult.PASS;
		} else {
			if (this.isTame()) {
				if (this.isOwnedBy(sourceentity)) {
					// Healing uses the item's food nutrition, or 1 point if it has no food
					// component.
					if (this.isFood(itemstack) && this.getHealth() < this.getMaxHealth()) {
						this.usePlayerItem(sourceentity, hand, itemstack);
						FoodProperties foodproperties = itemstack.get(DataComponents.FOOD);
						float nutrition = foodproperties != null ? (float) foodproperties.nutrition() : 1;
						this.heal(nutrition);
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
				// A 1 in 3 chance to tame, unless the NeoForge tame event vetoes it. Entity event
				// 7 shows the success effect to clients and 6 the failure effect.
				if (this.random.nextInt(3) == 0 && !EventHooks.onAnimalTame(this, sourceentity)) {
					this.tame(sourceentity);
					this.level().broadcastEntityEvent(this, (byte) 7);
				} else {
					this.level().broadcastEntityEvent(this, (byte) 6);
				}
				// Feeding makes the entity persistent, so it will not despawn whether or not
				// taming succeeded.
				this.setPersistenceRequired();
				retval = InteractionResult.SUCCESS;

			} else {
				retval = super.mobInteract(sourceentity, hand);
				if (retval == InteractionResult.SUCCESS || retval == InteractionResult.CONSUME)
					this.setPersistenceRequired();

			}

		}

		// Every path, including PASS results and spawn-egg use, ends with the player starting to
		// ride this entity.
		sourceentity.startRiding(this);

		return retval;
	}

	@Override
	public void baseTick() {
		// Drops creative, spectator and dead targets on the server before the parent tick runs its
		// AI with them.
		if (!this.level().isClientSide()) {
			this.clearInvalidAttackTarget();
		}

		super.baseTick();
		AntArsonistSoldierOnEntityTickUpdateProcedure.execute(this.level(), this.getX(), this.getY(), this.getZ(), this);
		// Recomputes the bounding box every tick so any change to the dimensions takes effect
		// without waiting for a pose change.
		this.refreshDimensions();
	}

	@Override
	public EntityDimensions getDefaultDimensions(Pose pose) {
		// Every pose's hitbox is 1.2 times the size registered for the entity type.
		return super.getDefaultDimensions(pose).scale((float) 1.2);
	}@Override
	public AgeableMob getBreedOffspring(ServerLevel serverWorld, AgeableMob ageable) {
		// Breeding always yields a fresh entity of this same registered type.
		return LanvirelModEntities.ANT_ARSONIST_SOLDIER.get().create(serverWorld, EntitySpawnReason.BREEDING);
	}

	public boolean isFood(ItemStack stack) {
		return false;
	}

	@Override
	public LivingEntity getControllingPassenger() {
		// A player in the first seat steers. Otherwise control is left to the parent class.
		return this.getFirstPassenger() instanceof Player passenger ? passenger : super.getControllingPassenger();

	}

	@Override
	protected void tickRidden(Player controller, Vec3 input) {
		super.tickRidden(controller, input);
		// Copies the rider's yaw and half the pitch. Setting the head, body and previous yaw to
		// the same value stops the body from lagging behind the camera.
		this.setRot(controller.getYRot(), controller.getXRot() * 0.5F);
		float yRot = this.getYRot();
		this.yHeadRot = yRot;
		this.yBodyRot = yRot;
		this.yRotO = yRot;

	}

	protected Vec3 getRiddenInput(Player controller, Vec3 selfInput) {
		// Only strafe and forward input from the rider are used. Vertical input is always zero.
		return new Vec3(controller.xxa, 0.0D, controller.zza);

	}

	protected float getRiddenSpeed(Player controller) {
		// Ridden speed equals the movement speed attribute, 0.22 by default.
		return (float) this.getAttributeValue(Attributes.MOVEMENT_SPEED);

	}

	@Override
	public void aiStep() {
		super.aiStep();
		// Advances vanilla swing progress each AI step. attackingPredicate reads that progress
		// through getAttackAnim.
		this.updateSwingTime();
	}

	public static void init(RegisterSpawnPlacementsEvent event) {
	}

	public static AttributeSupplier.Builder createAttributes() {
		// Starts from the vanilla mob defaults and overrides these values. The entity type must be
		// registered with these attributes.
		AttributeSupplier.Builder builder = Mob.createMobAttributes();
		builder = builder.add(Attributes.MOVEMENT_SPEED, 0.22);
		builder = builder.add(Attributes.MAX_HEALTH, 100);
		builder = builder.add(Attributes.ARMOR, 6);
		builder = builder.add(Attributes.ATTACK_DAMAGE, 10);
		builder = builder.add(Attributes.FOLLOW_RANGE, 60);
		builder = builder.add(Attributes.TEMPT_RANGE, 10);
		builder = builder.add(Attributes.STEP_HEIGHT, 0.6);
		builder = builder.add(Attributes.KNOCKBACK_RESISTANCE, 0.5);
		builder = builder.add(Attributes.ATTACK_KNOCKBACK, 0.2);
		return builder;
	}

	private PlayState movementPredicate(AnimationTest<AntArsonistSoldierEntity> event) {
		// A one-tick blend by default. The vehicle branch below widens it to 24 ticks while it
		// carries a passenger.
		event.controller().setTransitionTicks(1);
		profileGuard(event.controller());
		if (this.animationprocedure.equals("empty")) {
			// Walking plays scurrying unless the entity is sprinting without a player rider. In
			// that case the sprint check further down picks the larvae clip instead.
			if ((this.ultimateAnimationMoving(event.isMoving()) && (!isSprinting() || this.getFirstPassenger() instanceof Player))) {
				return event.setAndContinue(RawAnimation.begin().thenLoop(profileAnimation("animation.antgiant.scurrying")));
			}
			if (this.isDeadOrDying()) {
				return event.setAndContinue(RawAnimation.begin().thenPlay(profileAnimation("animation.antgiant.death")));
			}
			if (this.isInWater()) {
				return event.setAndContinue(RawAnimation.begin().thenLoop(profileAnimation("animation.antgiant.scurrying")));
			}
			// Sprinting with no player rider maps to the larvae clip.
			if (((this.isSprinting() && !(this.getFirstPassenger() instanceof Player)))) {
				return event.setAndContinue(RawAnimation.begin().thenLoop(profileAnimation("animation.antgiant.larvae")));
			}
			if (isVehicle()) {
				event.controller().setTransitionTicks(Math.max(24, 1));

			}

			return event.setAndContinue(RawAnimation.begin().thenLoop(profileAnimation("animation.antgiant.idle")));
		}
		// Stops while a procedure animation is active, so the procedure controller has no
		// competing movement clip.
		return PlayState.STOP;
	}

	private PlayState attackingPredicate(AnimationTest<AntArsonistSoldierEntity> event) {
		profileGuard(event.controller());
		// Starts a swing when vanilla swing progress rises above zero, then latches it so the clip
		// is not restarted every frame.
		if ((this.getAttackAnim(event.renderState().getPartialTick()) > 0f && !this.swinging)) {
			this.swinging = true;
			this.lastSwing = this.level().getGameTime();
		}
		if (this.swinging && this.lastSwing + 7L <= this.level().getGameTime()) {
			this.swinging = false;
		}
		// Starts the attack clip only when no clip is loaded or the previous one has finished, so
		// a running attack is never cut short.
		if (this.swinging && (event.controller().getCurrentAnimationPoint() == null || hasAnimationPlaybackFinished(event.controller()))) {
			TransitionAnimationController.play(event.controller(), RawAnimation.begin().then(profileAnimation("animation.antgiant.attack"), LoopType.PLAY_ONCE));
			return PlayState.CONTINUE;
		}
		if (hasAnimationPlaybackFinished(event.controller())) {
			return PlayState.STOP;
		}
		return event.controller().getCurrentAnimationPoint() == null ? PlayState.STOP : PlayState.CONTINUE;
	}

	/**
	 * Last procedure clip started, compared with animationprocedure to detect a new request.
	 * profileRelease resets it to force a replay.
	 */
	String prevAnim = "empty";

	private PlayState procedurePredicate(AnimationTest<AntArsonistSoldierEntity> event) {
		profileGuard(event.controller());
		if (this.animationprocedure.equals("empty")) {
			prevAnim = "empty";
			return PlayState.STOP;
		}
		// A new name starts playback at once. The same name is left running until it has played
		// through.
		if (!this.animationprocedure.equals(prevAnim)) {
			TransitionAnimationController.play(event.controller(), RawAnimation.begin().thenPlay(profileAnimation(this.animationprocedure)));
			prevAnim = this.animationprocedure;
		} else {
			// When a play-once clip ends, the request is cleared so the movement controller takes
			// over again.
			if (hasPlayOnceAnimationFinished(event.controller())) {
				this.animationprocedure = "empty";
				prevAnim = "empty";
				return PlayState.STOP;
			}
		}
		return PlayState.CONTINUE;
	}

	private static boolean hasAnimationPlaybackFinished(AnimationController<?> controller) {
		if (controller.hasAnimationFinished()) return true;
		AnimationPoint point = controller.getCurrentAnimationPoint();
		// A point can report finished while bones are still blending. The check waits for both
		// before treating playback as done.
		return point != null && point.hasFinished() && !controller.isAnimatingBones();
	}

	private static boolean hasPlayOnceAnimationFinished(AnimationController<?> controller) {
		if (!hasAnimationPlaybackFinished(controller)) return false;
		AnimationPoint point = controller.getCurrentAnimationPoint();
		if (point == null) return true;
		// A DEFAULT loop type on the point defers to the animation's own loop type. Looping and
		// hold-on-last-frame clips never count as finished.
		var loopType = point.loopType() == LoopType.DEFAULT ? point.animation().loopType() : point.loopType();
		return loopType != LoopType.HOLD_ON_LAST_FRAME && loopType != LoopType.LOOP;
	}

	@Override


	protected void tickDeath() {
		// The entity is removed once deathTime reaches 10, so the death clip has about half a
		// second to show.
		++this.deathTime;
		if (this.deathTime == 10) {
			this.remove(Entity.RemovalReason.KILLED);
		}

	}

	public String getSyncedAnimation() {

		return this.entityData.get(ANIMATION);
	}

	public void setAnimation(String animation) {

		this.entityData.set(ANIMATION, animation);
		// Updates both the synced value and the local field, and clears the requester, so an
		// anonymous request can be cleared by any controller.
		this.animationprocedure = animation;
		this.procedureControllerRequester = "";

	}

	public void applySyncedControllerAnimations() {

	}

	public void setControllerAnimation(String controller, String animation) {
		if (controller == null || controller.isBlank()) {
			this.setAnimation(animation);
			return;
		}
		switch (controller) {
			default -> {
				// An "empty" request from a controller that did not start the current animation is
				// ignored, so it cannot cancel another controller's clip.
				if ("empty".equals(animation) && !controller.equals(this.procedureControllerRequester)) {
					return;
				}
				this.setAnimation(animation);
				this.procedureControllerRequester = controller;
			}
		}
	}

	public String getControllerAnimation(String controller) {
		if (controller == null || controller.isBlank()) {
			return this.animationprocedure;
		}
		// Each controller name reads the same single procedure animation.
		return switch (controller) {
			default -> this.animationprocedure;
		};
	}

	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		// In preview mode, a static preview registers no controllers and any other preview
		// registers only one "preview" controller. The three gameplay controllers are skipped.
		if (this.geckoPreviewActive()) {
			if (this.geckoPreviewStatic()) {
				return;
			}

			data.add(new MovementSpeedController<>("preview", 0, event ->
					event.setAndContinue(this.geckoPreviewOneShot
							? RawAnimation.begin().thenPlayAndHold(this.geckoPreviewAnimation)
							: RawAnimation.begin().thenLoop(this.geckoPreviewAnimation))));
			return;
		}

		// Three controllers run side by side: movement, attack swings and procedure clips. All
		// three share the particle keyframe handler.
		data.add(new MovementSpeedController<>("movement", 1, this::movementPredicate)
				.setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new MovementSpeedController<>("attacking", 1, this::attackingPredicate)
				.setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new MovementSpeedController<>("procedure", 1, this::procedurePredicate)
				.setParticleKeyframeHandler(this::spawnKeyframeParticle));
	}

	// Logs each unresolvable particle effect id only once
	private static final Set<String> UNKNOWN_PARTICLE_EFFECTS = ConcurrentHashMap.newKeySet();

	private void spawnKeyframeParticle(KeyFrameEvent<AntArsonistSoldierEntity, ParticleKeyframeData> event) {
		String effect = event.keyframeData().getEffect();
		var id = Identifier.tryParse(effect);
		if (id != null && BuiltInRegistries.PARTICLE_TYPE.getValue(id) instanceof SimpleParticleType particle) {
			var level = this.level();
			// Spawns the particle at the entity's mid-height with zero velocity. Only simple
			// particle types with no extra options are spawned.
			level.addParticle(particle, this.getX(), this.getY() + this.getBbHeight() * 0.5, this.getZ(), 0.0, 0.0, 0.0);
		} else if (UNKNOWN_PARTICLE_EFFECTS.add(effect)) {
			LanvirelMod.LOGGER.warn("Particle keyframe effect \"{}\" in AntArsonistSoldier animations is not a registered particle id, so nothing is spawned", effect);
		}
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {

		return this.cache;
	}
	/**
	 * Long.MIN_VALUE marks that there is no yaw sample yet, forcing the next call to start from
	 * the render yaw.
	 */
	private long ultimateVisualYawTick = Long.MIN_VALUE;
	private float ultimateVisualYawPrevious;
	private float ultimateVisualYawCurrent;

	/**
	 * Eases the rendered body yaw toward yBodyRot at up to 180 degrees per second, which is 9
	 * degrees per tick, then blends within the tick. Example: previous 0, body yaw 90, gives
	 * current 9, and partialTick 0.5 returns 4.5. Dead, sleeping or riding entities reset the
	 * sample and use the render yaw as is.
	 */
	public float ultimateSampleVisualYaw(float partialTick, float renderYaw) {
		if (!this.isAlive() || this.isSleeping() || this.isPassenger()) {
			this.ultimateVisualYawTick = Long.MIN_VALUE;
			return renderYaw;
		}
		if (!Float.isFinite(renderYaw)) {
			renderYaw = 0.0F;
		}

		long currentTick = this.tickCount;
		long elapsed = currentTick - this.ultimateVisualYawTick;
		float maxSpeed = 180.0F;
		if (!Float.isFinite(maxSpeed) || maxSpeed <= 0.0F) {
			maxSpeed = 180.0F;
		}
		// A fresh start or a tickCount that went backwards restarts from the render yaw. Any
		// forward jump advances by one step only, because elapsed is forced to 1.
		if (this.ultimateVisualYawTick == Long.MIN_VALUE || elapsed < 0L) {
			this.ultimateVisualYawPrevious = Mth.wrapDegrees(renderYaw);
			elapsed = 1L;
		} else if (elapsed > 0L) {
			this.ultimateVisualYawPrevious = this.ultimateVisualYawCurrent;
			elapsed = 1L;
		}

		// The target is sampled once per tick. Later frames in the same tick only interpolate
		// between the stored previous and current values.
		if (this.ultimateVisualYawTick != currentTick) {
			float actualYaw = this.yBodyRot;
			if (!Float.isFinite(actualYaw)) {
				actualYaw = renderYaw;
			}
			float maxStep = maxSpeed / 20.0F * elapsed;
			float step = Mth.clamp(Mth.wrapDegrees(actualYaw - this.ultimateVisualYawPrevious), -maxStep, maxStep);
			this.ultimateVisualYawCurrent = Mth.wrapDegrees(this.ultimateVisualYawPrevious + step);
			this.ultimateVisualYawTick = currentTick;
		}

		if (!Float.isFinite(partialTick)) {
			partialTick = 0.0F;
		}
		float delta = Mth.wrapDegrees(this.ultimateVisualYawCurrent - this.ultimateVisualYawPrevious);
		return Mth.wrapDegrees(this.ultimateVisualYawPrevious + delta * Mth.clamp(partialTick, 0.0F, 1.0F));
	}
	/**
	 * Synced glow override: "" means use the profile glow, "none" means no glow, and anything else
	 * is a resource id.
	 */
	private static final EntityDataAccessor<String> DYNAMIC_GLOW = SynchedEntityData.defineId(AntArsonistSoldierEntity.class, EntityDataSerializers.STRING);

	private String lastGlowRequest;
	private String lastGlowSelection;
	/**
	 * The key and profile used for the last getDynamicGlowResource result. The id is rebuilt only
	 * when one of them changes.
	 */
	private String cachedGlowKey;
	private String cachedGlowProfile;
	private Identifier cachedGlowResource;

	/**
	 * Normalises a glow request: blank or "default" becomes "", "none" stays, and a bare name such
	 * as "eyes" becomes "lanvirel:textures/entities/eyes.png". Inputs over 256 characters, or that
	 * do not parse as an id, are dropped and leave the current glow unchanged.
	 */
	@Override
	public void setGlowTexture(String texture) {
		String requested;
		// Repeating the last raw request reuses its normalised result and skips parsing again.
		if (Objects.equals(texture, this.lastGlowRequest) && this.lastGlowSelection != null) {
			requested = this.lastGlowSelection;
		} else {
			requested = (texture == null ? "" : texture.trim());
			if (requested.length() > 256) return;
			if (requested.isEmpty() || requested.equalsIgnoreCase("default")) {
				requested = "";
			} else if (requested.equalsIgnoreCase("none")) {
				requested = "none";
			} else {
				// Ids that already contain a namespace are kept as given. Only bare paths get the
				// default folder, extension and namespace.
				if (requested.indexOf(':') < 0) {
					if (!requested.startsWith("textures/")) requested = "textures/entities/" + requested;
					if (!requested.endsWith(".png")) requested = requested + ".png";
					requested = "lanvirel:" + requested;
				}
				if (Identifier.tryParse(requested) == null) return;
			}
			this.lastGlowRequest = texture;
			this.lastGlowSelection = requested;
		}
		// Writes only on change, so repeat calls do not mark the data dirty for syncing.
		if (!this.entityData.get(DYNAMIC_GLOW).equals(requested)) {
			this.entityData.set(DYNAMIC_GLOW, requested);
		}
	}

	@Override
	public String getGlowTexture() {
		String glow = this.entityData.get(DYNAMIC_GLOW);
		return glow.isEmpty() ? "default" : glow;
	}

	public Identifier getDynamicGlowResource() {
		String glowKey = this.entityData.get(DYNAMIC_GLOW);
		String key = glowKey;
		String profile = this.getModelProfile();
		// The profile is part of the cache key because an empty override resolves through
		// profileGlow.
		if (!Objects.equals(key, this.cachedGlowKey) || !Objects.equals(profile, this.cachedGlowProfile)) {
			this.cachedGlowProfile = profile;
			this.cachedGlowKey = key;
			String glow;
			glow = key;
			if (glow.isEmpty()) glow = "none";
			// An empty override falls back to profileGlow("none"). Every profile currently returns
			// that unchanged, so the result is no glow.
			if (glowKey.isEmpty()) {
				glow = profileGlow(glow);
			}
			if (glow.equals("none") || glow.contains(":")) {
			} else {
				if (!glow.startsWith("textures/")) glow = "textures/entities/" + glow;
				if (!glow.endsWith(".png")) glow = glow + ".png";
				glow = "lanvirel:" + glow;
			}
			// "none" yields null. A string that fails to parse also yields null, and that null is
			// cached like a valid result.
			this.cachedGlowResource = glow.equals("none") ? null : Identifier.tryParse(glow);
		}
		return this.cachedGlowResource;
	}

	private static final EntityDataAccessor<String> MODEL_PROFILE =
			SynchedEntityData.defineId(AntArsonistSoldierEntity.class, EntityDataSerializers.STRING);

	private String profileObserved = "default";
	/**
	 * Identity-keyed, so each controller object keeps its own profile record regardless of how
	 * controllers compare by equals.
	 */
	private final Map<Object, String> profileControllers = new IdentityHashMap<>();

	@Override
	public String getModelProfile() {
		String p = this.entityData.get(MODEL_PROFILE);
		return p.isEmpty() ? "default" : p;
	}

	@Override
	public void setModelProfile(String profile) {
		// Null and "default" become "". Only the registered profile names are stored, and any
		// other name is ignored.
		if (profile == null) {
			profile = "";
		}
		profile = profile.trim();
		if (profile.equalsIgnoreCase("default")) {
			profile = "";
		}
		switch (profile) {
			case "", "patreon_reskin" -> {
				// Setting the default profile always resets texture and glow. A named profile
				// skips the reset when it is already active.
				if (!profile.isEmpty() && this.entityData.get(MODEL_PROFILE).equals(profile)) return;
				this.entityData.set(MODEL_PROFILE, profile);
				this.setTexture("antsoldier");
				this.setGlowTexture("");
			}
			default -> {
				// Ignore profile IDs that are not registered in this entity instead of storing unknown model state.
			}
		}
	}

	@Override
	public String profileAnimation(String original) {
		if (original == null) {
			return null;
		}
		// Only clip names known to the alternate profile are remapped. Any other name passes
		// through unchanged.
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
	 * The alternate profile always uses the termite texture, whatever name is passed in.
	 */
	public String profileTexture(String original) {
		return switch (this.getModelProfile()) {
			case "patreon_reskin" -> "termitesoldier";
			default -> original;
		};
	}

	public String profileGlow(String original) {
		return switch (this.getModelProfile()) {
			
			default -> original;
		};
	}

	private void profileGuard(AnimationController controller) {
		String profile = this.getModelProfile();
		// Compares with the profile this controller last ran under. A change clears the controller
		// so clips from the old profile do not keep playing.
		String previous = this.profileControllers.get(controller);
		if (previous == null || !previous.equals(profile)) {
			this.profileControllers.put(controller, profile);
		}
		if (previous != null && !previous.equals(profile)) {
			TotalAnimationController.clear(controller);
		}

		// The profile change seen first by any controller releases per-controller state once for
		// all three.
		if (!profile.equals(this.profileObserved)) {
			this.profileObserved = profile;
			this.profileRelease("movement");
			this.profileRelease("attacking");
			this.profileRelease("procedure");
		}
	}

	private void profileRelease(String frame) {
		// Only the procedure controller holds state to release. Resetting prevAnim makes the
		// active procedure clip restart under the new profile's names.
		switch (frame) {
			default -> {
				break;
			}
			case "procedure" -> {
				this.prevAnim = "empty";
			}
		}
	}

	@Override
	public double movementAnimationMultiplier(String vanillaAnimation) {
		// NaN means no speed scaling. Preview mode and every clip except scurrying, under either
		// profile's name, get NaN.
		if (vanillaAnimation == null || this.geckoPreviewActive()) return Double.NaN;
		if ("animation.antgiant.scurrying".equals(vanillaAnimation)
				|| profileAnimation("animation.antgiant.scurrying").equals(vanillaAnimation)) {
			return MovementAnimationAccess.factor(getX() - xo, getY() - yo, getZ() - zo, false, 8.0, 0.0, 2.0);
		}
		return Double.NaN;
	}

	private boolean isProtectedPetTarget(Entity target) {
		if (!this.isTame() || target == null) return false;
		EntityReference<LivingEntity> owner = this.getOwnerReference();
		if (owner == null) return false;
		// Both the owner and any entity with the same owner count as protected.
		if (owner.getUUID().equals(target.getUUID())) return true;
		return target instanceof OwnableEntity owned && owned.getOwnerReference() != null
				&& owner.getUUID().equals(owned.getOwnerReference().getUUID());
	}

	@Override
	public boolean canAttack(LivingEntity target) {
		return !this.isProtectedPetTarget(target) && super.canAttack(target);
	}

	@Override
	public void setTarget(@Nullable LivingEntity target) {
		// A protected target is turned into null, so no goal or caller can aim this entity at its
		// owner or fellow pets.
		super.setTarget(this.isProtectedPetTarget(target) ? null : target);
	}

	@Override
	public boolean doHurtTarget(ServerLevel level, Entity target) {
		return !this.isProtectedPetTarget(target) && super.doHurtTarget(level, target);
	}

	private LivingEntity lastDeadAttackTarget;
	private int deadAttackTargetTicks;

	private void clearInvalidAttackTarget() {
		LivingEntity target = this.getTarget();
		// Creative and spectator players are dropped at once and the dead-target counter is reset.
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
			if (this.deadAttackTargetTicks < 3) {
				this.deadAttackTargetTicks++;
			}
			// A dying target is kept for 3 server ticks before it is cleared. For example, the
			// counter goes 1, 2, then 3, and the target is cleared on the third tick. A different
			// dying target restarts the count.
			if (this.deadAttackTargetTicks >= 3) {
				this.setTarget(null);
			}
		} else {
			this.lastDeadAttackTarget = null;
			this.deadAttackTargetTicks = 0;
		}
	}
}
