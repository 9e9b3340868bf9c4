/*
 * Defines a flying hostile mob, animated with GeckoLib, that targets and chases players, rejects a
 * long list of damage sources and keeps gravity switched off. On the server, each baseTick first
 * drops creative, spectator and long-dead targets, then runs the super tick and
 * HallucinationScorpioidTickProcedure. Animation runs through three controllers. Movement picks a
 * clip from the mob's state, attacking plays the attack clip after each swing, and procedure plays
 * the clip named in animationprocedure, which setAnimation and setControllerAnimation write
 * together with the synchronized ANIMATION value. Preview mode, chosen in registerControllers,
 * replaces all three with one preview controller or none.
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
import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.procedures.ChaserScorpioidHallucinationSpawnProcedure;
import net.lanvirel.procedures.HallucinationScorpioidTickProcedure;
import net.lanvirel.procedures.ScorpioidNaturalSpawnProcedure;
import net.minecraft.core.BlockPos;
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
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.goal.BreathAirGoal;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.FollowMobGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.projectile.throwableitemprojectile.AbstractThrownPotion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

public class ScorpioidChaserHallucinationEntity extends Monster implements GeckoPreviewEntity, GeoEntity, IdleAnimationAccess {
	/**
	 * Read by the preview lambda on every call: true plays the preview clip once and holds the
	 * last frame, false loops it.
	 */
	private boolean geckoPreviewOneShot;

	@Override
	public String geckoIdleAnimationName() {
		return "animation.bloodscorpion.idle";
	}

	@Override
	public void geckoSetPreviewOneShot(boolean once) {
		this.geckoPreviewOneShot = once;
	}

	/**
	 * Three states: null means preview mode is off, "" means a static preview, and any other value
	 * is the preview clip name.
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
	public void geckoPreviewConfigure(String animation) {
		// A null animation becomes "", which marks a static preview. Null in the field means
		// preview mode is off.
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


	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.defineId(ScorpioidChaserHallucinationEntity.class, EntityDataSerializers.BOOLEAN);
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.defineId(ScorpioidChaserHallucinationEntity.class, EntityDataSerializers.STRING);
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.defineId(ScorpioidChaserHallucinationEntity.class, EntityDataSerializers.STRING);
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	/**
	 * Swing state read by attackingPredicate: swinging turns on when the attack animation value
	 * rises above zero, and lastSwing records the game time at which it did.
	 */
	private boolean swinging;
	private long lastSwing;
	public String animationprocedure = "empty";


	/**
	 * Vertical motion is passed but ignored, since climbing is false, so rising or sinking in
	 * place does not count as moving.
	 */
	private boolean ultimateAnimationMoving(boolean reported) {
		return ultimateActualMotion(reported, this.getX() - this.xo, this.getY() - this.yo, this.getZ() - this.zo, false);
	}


	/**
	 * The reported flag is ignored; only the position change counts. Vertical change counts only
	 * when climbing is true, and any non-finite delta reads as standing still. Example: dx 0.0008
	 * and dz 0.0006 give 6.4e-7 + 3.6e-7 = 1e-6, which is not above the threshold, so this is not
	 * moving.
	 */
	private static boolean ultimateActualMotion(boolean reported, double dx, double dy, double dz, boolean climbing) {
		return Double.isFinite(dx) && Double.isFinite(dy) && Double.isFinite(dz)
				&& dx * dx + dz * dz + (climbing ? dy * dy : 0.0D) > 1.0E-6D;
	}

	public ScorpioidChaserHallucinationEntity(EntityType<ScorpioidChaserHallucinationEntity> type, Level world) {
		super(type, world);
		// No experience is dropped on death.
		xpReward = 0;
		setNoAi(false);
		// Flying movement control with 10 as its turn limit; whatever value any caller passes to
		// setNoGravity, the override below keeps gravity off.
		this.moveControl = new FlyingMoveControl(this, 10, true);

	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(SHOOT, false);
		// "undefined" is treated as "empty" by setAnimation.
		builder.define(ANIMATION, "undefined");
		builder.define(TEXTURE, "scorpioidchaser");
	}

	public void setTexture(String texture) {
		this.entityData.set(TEXTURE, texture);
	}

	public String getTexture() {
		return this.entityData.get(TEXTURE);
	}

	@Override
	protected PathNavigation createNavigation(Level world) {
		// Path following through the air, matching the flying move control set in the constructor.
		return new FlyingPathNavigation(this, world);
	}

	@Override
	protected void registerGoals() {
		super.registerGoals();
		// Targets the nearest player; the two false flags turn off the must-see and must-reach
		// requirements.
		this.targetSelector.addGoal(1, new NearestAttackableTargetGoal(this, Player.class, false, false));
		// Moves to the target at speed factor 2.0 and does not keep chasing a target it cannot
		// see.
		this.goalSelector.addGoal(2, new MeleeAttackGoal(this, 2.0, false) {
			@Override
			protected boolean canPerformAttack(LivingEntity entity) {
				// Read as a squared distance, 12.25 is a reach of 3.5 blocks.
				return this.isTimeToAttack() && this.mob.distanceToSqr(entity) < 12.25 && this.mob.getSensing().hasLineOfSight(entity);
			}
		});
		this.goalSelector.addGoal(3, new BreathAirGoal(this));
		this.goalSelector.addGoal(5, new FloatGoal(this));
		// Follows nearby mobs at speed 1, with 50 as both the stop distance and the search area.
		this.goalSelector.addGoal(6, new FollowMobGoal(this, 1, 50, 50));
		// Strolls at speed factor 1.5 with an interval of 20.
		this.goalSelector.addGoal(7, new RandomStrollGoal(this, 1.5, 20) {
			@Override
			protected Vec3 getPosition() {
				RandomSource random = ScorpioidChaserHallucinationEntity.this.getRandom();
				// The stroll target is up to 16 blocks away on every axis, including height, since
				// the entity flies.
				double dir_x = ScorpioidChaserHallucinationEntity.this.getX() + ((random.nextFloat() * 2 - 1) * 16);
				// Example: nextFloat 0.75 gives (0.75 * 2 - 1) * 16 = 8, so the target is 8 blocks
				// above; 0 gives 16 blocks below.
				double dir_y = ScorpioidChaserHallucinationEntity.this.getY() + ((random.nextFloat() * 2 - 1) * 16);
				double dir_z = ScorpioidChaserHallucinationEntity.this.getZ() + ((random.nextFloat() * 2 - 1) * 16);
				return new Vec3(dir_x, dir_y, dir_z);
			}
		});
		// Looks at players up to 100 blocks away.
		this.goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, (float) 100));
		this.goalSelector.addGoal(9, new RandomLookAroundGoal(this));
	}


	@Override
	public SoundEvent getHurtSound(DamageSource source) {
		// Both sounds are looked up by id in the sound registry on each call.
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("lanvirel:silence"));
	}

	@Override
	public SoundEvent getDeathSound() {
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("lanvirel:creepy_arthropod"));
	}

	@Override
	public boolean causeFallDamage(double l, float d, DamageSource source) {
		// Fall damage is refused here, and checkFallDamage below is empty, so no fall handling
		// runs either.
		return false;
	}

	@Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
		// Returning false rejects the hit before super is called, so none of these sources deal
		// damage.
		if (source.is(DamageTypes.IN_FIRE)) {
			return false;
		}
		if (source.getDirectEntity() instanceof AbstractArrow) {
			return false;
		}
		// Any hit whose direct source is a player is rejected as well.
		if (source.getDirectEntity() instanceof Player) {
			return false;
		}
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
		if (source.is(DamageTypes.TRIDENT)) {
			return false;
		}
		if (source.is(DamageTypes.FALLING_ANVIL)) {
			return false;
		}
		if (source.is(DamageTypes.DRAGON_BREATH)) {
			return false;
		}
		if (source.is(DamageTypes.WITHER)) {
			return false;
		}
		if (source.is(DamageTypes.WITHER_SKULL)) {
			return false;
		}

		// Any source not rejected above, such as a melee hit from a non-player mob, goes through
		// super as usual.
		return super.hurtServer(level, source, amount);
	}

	@Override
	public SpawnGroupData finalizeSpawn(ServerLevelAccessor world, DifficultyInstance difficulty, EntitySpawnReason reason, @Nullable SpawnGroupData livingdata) {
		SpawnGroupData retval = super.finalizeSpawn(world, difficulty, reason, livingdata);

		// Runs after super has finished its spawn setup, and super's group data is returned
		// unchanged.
		ChaserScorpioidHallucinationSpawnProcedure.execute(world, this.getX(), this.getY(), this.getZ(), this);
		return retval;
	}

	@Override
	public void addAdditionalSaveData(ValueOutput compound) {
		super.addAdditionalSaveData(compound);
		// Saves the synced ANIMATION value, not the local animationprocedure field.
		compound.putString("Texture", this.getTexture());
		compound.putString("AnimationProcedure", this.entityData.get(ANIMATION));
	}

	@Override
	public void readAdditionalSaveData(ValueInput compound) {
		super.readAdditionalSaveData(compound);
		this.setTexture(compound.getStringOr("Texture", this.getTexture()));
		// Both keys are optional, so older saves without them keep the defined defaults.
		this.entityData.set(ANIMATION, compound.getStringOr("AnimationProcedure", this.entityData.get(ANIMATION)));
	}

	@Override
	public void baseTick() {
		// Invalid targets are cleared before the super tick runs, and only on one side. The
		// animation sync below runs only on the other side.
		if (!this.level().isClientSide()) {
			clearInvalidAttackTarget();
		}
		super.baseTick();
		HallucinationScorpioidTickProcedure.execute(this.level(), this.getX(), this.getY(), this.getZ(), this);
		// Recomputed every tick, so size changes made during the tick take effect at once.
		this.refreshDimensions();
	}

	@Override
	public EntityDimensions getDefaultDimensions(Pose pose) {
		// The hitbox is 90% of the type's size in every pose.
		return super.getDefaultDimensions(pose).scale(0.9f);
	}

	/**
	 * It cannot be pushed, and it pushes nothing, since doPush and pushEntities are empty.
	 */
	public boolean isPushable() {
		return false;
	}

	protected void doPush(Entity entityIn) {
	}

	protected void pushEntities() {
	}

	@Override
	protected void checkFallDamage(double y, boolean onGroundIn, BlockState state, BlockPos pos) {
	}

	// Gravity stays off whatever value is requested
	@Override
	public void setNoGravity(boolean ignored) {
		super.setNoGravity(true);
	}

	@Override
	public void aiStep() {
		super.aiStep();
		// Gravity is switched off again after every super call, on top of the override above.
		this.setNoGravity(true);
	}

	public static void init(RegisterSpawnPlacementsEvent event) {
		// Registered with REPLACE, so this predicate takes the place of any earlier one; placement
		// is ON_GROUND, measured on the motion-blocking-no-leaves heightmap.
		event.register(LanvirelModEntities.SCORPIOID_CHASER_HALLUCINATION.get(), SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (entityType, world, reason, pos, random) -> {
			int x = pos.getX();
			int y = pos.getY();
			int z = pos.getZ();
			// The spawn decision rests only on the procedure. The block position is not used.
			return (ScorpioidNaturalSpawnProcedure.execute(world));
		}, RegisterSpawnPlacementsEvent.Operation.REPLACE);
	}

	public static AttributeSupplier.Builder createAttributes() {
		// Extends the base attributes; movement speed and flying speed are both 0.3.
		AttributeSupplier.Builder builder = Mob.createMobAttributes();
		builder = builder.add(Attributes.MOVEMENT_SPEED, 0.3);
		builder = builder.add(Attributes.MAX_HEALTH, 60);
		builder = builder.add(Attributes.ARMOR, 2);
		builder = builder.add(Attributes.ATTACK_DAMAGE, 0);
		builder = builder.add(Attributes.FOLLOW_RANGE, 130);
		builder = builder.add(Attributes.KNOCKBACK_RESISTANCE, 100);
		builder = builder.add(Attributes.FLYING_SPEED, 0.3);
		builder = builder.add(Attributes.STEP_HEIGHT, 0.6);
		return builder;
	}

	/**
	 * Slot name of the last setControllerAnimation call, left blank after a direct setAnimation
	 * call; only this slot may later clear the clip with "empty".
	 */
	private String procedureControllerRequester = "";
	/**
	 * MIN_VALUE marks that no request has been made yet. setAnimation tests for it before
	 * subtracting, so tickCount minus this value is never computed in that case.
	 */
	private int lastAnimationRequestTick = Integer.MIN_VALUE;
	/**
	 * True from the start of an attack clip until attackingPredicate sees it finished.
	 */
	private boolean attackAnimationPlaying;



	public void setAnimation(String animation) {
		// Ownership is cleared here. setControllerAnimation sets it again only after this call
		// returns.
		this.procedureControllerRequester = "";
		if (animation == null || animation.isBlank() || animation.equals("undefined"))
			animation = "empty";
		// Repeated requests for the same animation on consecutive ticks are not resent
		if (animation.equals(this.animationprocedure) && this.lastAnimationRequestTick != Integer.MIN_VALUE && this.tickCount - this.lastAnimationRequestTick <= 1) {
			this.lastAnimationRequestTick = this.tickCount;
			return;
		}
		this.lastAnimationRequestTick = this.tickCount;
		this.animationprocedure = animation;
		// Resetting prevAnim makes the procedure controller treat the name as new and restart it,
		// even if it matches the clip already playing.
		this.prevAnim = "empty";
		// The local field and the synced value are written together.
		this.entityData.set(ANIMATION, animation);
	}

	public void applySyncedControllerAnimations() {}

	/**
	 * Example: slot "a" plays "roar" and becomes its owner. An "empty" from slot "b" is then
	 * ignored, while "empty" from "a" clears the clip and leaves "a" as owner.
	 */
	public void setControllerAnimation(String controller, String animation) {
		if (animation == null || animation.isBlank())
			animation = "empty";
		String slot = controller == null ? "" : controller;
		// A slot may only clear a clip it started itself. A null or blank slot may always clear,
		// and "empty" from another slot is ignored.
		if ("empty".equals(animation) && !slot.isBlank() && !slot.equals(this.procedureControllerRequester))
			return;
		this.setAnimation(animation);
		// This must follow setAnimation, because setAnimation resets the owner to blank.
		this.procedureControllerRequester = slot;
	}

	/**
	 * Relies on the controller's finished flag alone, with no loop-type check, so a looping clip
	 * ends the procedure only if the controller reports it finished.
	 */
	private static boolean animationFinished(AnimationController<?> controller) {
		return controller.hasAnimationFinished();
	}

	/**
	 * Stopping and then forcing a reset makes the next setAnimation start from the first frame
	 * instead of carrying on the old clip.
	 */
	private static void resetController(AnimationController<?> controller) {
		controller.stop();
		controller.forceAnimationReset();
	}

	/**
	 * Maps the mode string to a GeckoLib playback: LOOP repeats, DEFAULT plays with the clip's own
	 * loop setting, and HOLD stops on the last frame.
	 */
	private void playAnimation(AnimationController<?> controller, String clip, String mode) {
		RawAnimation animation;
		switch (mode) {
			case "LOOP" -> animation = RawAnimation.begin().thenLoop(clip);
			case "DEFAULT" -> animation = RawAnimation.begin().thenPlay(clip);
			case "HOLD" -> animation = RawAnimation.begin().thenPlayAndHold(clip);
			// Any mode not listed here, including "PLAY_ONCE", plays once.
			default -> animation = RawAnimation.begin().then(clip, LoopType.PLAY_ONCE);
		}
		controller.setAnimation(animation);
	}
	private PlayState movementPredicate(AnimationTest<ScorpioidChaserHallucinationEntity> event) {
		// While a procedure clip is active, movement yields to the procedure controller. The
		// checks below go in priority order, and the first match wins.
		if (!this.animationprocedure.equals("empty")) {
			return PlayState.STOP;
		}
		if (this.isDeadOrDying()) {
			// Dying plays the idle clip once rather than a separate death clip.
			playAnimation(event.controller(), "animation.bloodscorpion.idle", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		if (this.isShiftKeyDown()) {
			playAnimation(event.controller(), "animation.bloodscorpion.ground", "LOOP");
			return PlayState.CONTINUE;
		}
		if (this.isSprinting()) {
			playAnimation(event.controller(), "animation.bloodscorpion.crawl", "LOOP");
			return PlayState.CONTINUE;
		}
		// event.isMoving() is passed but ignored; chasing counts only when the position really
		// changed since the last tick.
		if (this.isAggressive() && ultimateAnimationMoving(event.isMoving())) {
			playAnimation(event.controller(), "animation.bloodscorpion.chase", "LOOP");
			return PlayState.CONTINUE;
		}
		playAnimation(event.controller(), "animation.bloodscorpion.idle", "LOOP");
		return PlayState.CONTINUE;
	}
	private PlayState attackingPredicate(AnimationTest<ScorpioidChaserHallucinationEntity> event) {
		// An attack animation value above zero, at this frame's partial tick, marks a swing; the
		// flag stops a held swing from restarting the timer.
		if (this.getAttackAnim(event.renderState().getPartialTick()) > 0 && !this.swinging) {
			this.swinging = true;
			this.lastSwing = this.level().getGameTime();
		}
		// A swing holds the attack state for 7 game ticks after it starts.
		if (this.swinging && this.lastSwing + 7L <= this.level().getGameTime()) {
			this.swinging = false;
		}
		// A running attack clip is never cut short. A new swing can start it again only after it
		// has finished.
		if (this.attackAnimationPlaying && !animationFinished(event.controller())) {
			return PlayState.CONTINUE;
		}
		// Once the clip is done, the flag is cleared and the controller reset before a new swing
		// is checked, so a still-active swing restarts the clip in the same call.
		if (this.attackAnimationPlaying) {
			this.attackAnimationPlaying = false;
			resetController(event.controller());
		}
		if (this.swinging) {
			this.attackAnimationPlaying = true;
			resetController(event.controller());
			playAnimation(event.controller(), "animation.bloodscorpion.attack", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		return PlayState.STOP;
	}
	private String prevAnim = "empty";
	private PlayState procedurePredicate(AnimationTest<ScorpioidChaserHallucinationEntity> event) {
		// Read once, so every check in this call sees the same request.
		String request = this.animationprocedure;
		if (request.equals("empty")) {
			this.prevAnim = "empty";
			resetController(event.controller());
			return PlayState.STOP;
		}
		// A new request resets the controller and plays the clip once. The same request on later
		// frames just keeps it running.
		if (!request.equals(this.prevAnim)) {
			resetController(event.controller());
			// DEFAULT plays with the clip's own loop type, so a looping clip runs until
			// animationFinished reports true.
			playAnimation(event.controller(), request, "DEFAULT");
			this.prevAnim = request;
			return PlayState.CONTINUE;
		}
		if (animationFinished(event.controller())) {
			// Only the local field is cleared when the clip ends. The synced ANIMATION value is
			// left as it was.
			this.animationprocedure = "empty";
			this.prevAnim = "empty";
			resetController(event.controller());
			return PlayState.STOP;
		}
		return PlayState.CONTINUE;
	}
	protected void tickDeath() {
		// Replaces the inherited death handling: only the counter runs, and removal happens here.
		++this.deathTime;
		// The entity is removed on exactly the 30th tick of the death counter. Later ticks do not
		// reach this branch again.
		if (this.deathTime == 30) {
			this.remove(Entity.RemovalReason.KILLED);
		}
	}

	public String getSyncedAnimation() {
		return this.entityData.get(ANIMATION);
	}

	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		// In preview mode no gameplay controllers are added. A static preview, with an empty
		// animation name, adds none at all.
		if (this.geckoPreviewActive()) {
			if (!this.geckoPreviewStatic()) {
				data.add(new TransitionAnimationController<>("preview", 0, event -> event.setAndContinue(
						this.geckoPreviewOneShot
								? RawAnimation.begin().thenPlayAndHold(this.geckoPreviewAnimation)
								: RawAnimation.begin().thenLoop(this.geckoPreviewAnimation))));
			}
			return;
		}
		// All three controllers share spawnKeyframeParticle, so particle keyframes in any of their
		// clips are handled the same way.
		data.add(new TransitionAnimationController<>("movement", 5, this::movementPredicate)
				.setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new TransitionAnimationController<>("attacking", 5, this::attackingPredicate)
				.setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new TransitionAnimationController<>("procedure", 5, this::procedurePredicate)
				.setParticleKeyframeHandler(this::spawnKeyframeParticle));
	}

	/**
	 * Static and concurrent, so each unknown effect string is warned about only once across all
	 * instances and threads.
	 */
	private static final Set<String> UNKNOWN_PARTICLE_EFFECTS = ConcurrentHashMap.newKeySet();
	/**
	 * The dead target being timed, and how many ticks it has been seen dead; both reset when the
	 * target is alive, absent or dropped.
	 */
	private LivingEntity lastDeadAttackTarget;
	private int deadAttackTargetTicks;


	private void spawnKeyframeParticle(KeyFrameEvent<ScorpioidChaserHallucinationEntity, ParticleKeyframeData> event) {
		String effect = event.keyframeData().getEffect();
		// tryParse gives null for a malformed string, which then falls to the warning branch.
		Identifier id = Identifier.tryParse(effect);
		// Only SimpleParticleType ids spawn, centred at half the entity height with zero velocity.
		if (id != null && BuiltInRegistries.PARTICLE_TYPE.getValue(id) instanceof SimpleParticleType particle) {
			this.level().addParticle(particle, getX(), getY() + getBbHeight() * 0.5, getZ(), 0.0, 0.0, 0.0);
		} else if (UNKNOWN_PARTICLE_EFFECTS.add(effect)) {
			LanvirelMod.LOGGER.warn(
					"Particle keyframe effect \"{}\" in ScorpioidChaserHallucination animations is not a registered particle id, so nothing is spawned",
					effect);
		}
	}


	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}

	/**
	 * Called only on the server, from baseTick. Example: a target dies and stays dead; the first
	 * call counts 1, the second 2, and the third reaches 3 and clears the target.
	 */
	private void clearInvalidAttackTarget() {
		LivingEntity target = this.getTarget();
		// A player target matching either check is dropped at once, and the dead-target tracking
		// is reset.
		if (target instanceof Player player && (player.isCreative() || player.isSpectator())) {
			this.lastDeadAttackTarget = null;
			this.deadAttackTargetTicks = 0;
			this.setTarget(null);
			return;
		}
		// A dead target is dropped after it has stayed dead for three ticks
		if (target != null && target.isDeadOrDying()) {
			if (target != this.lastDeadAttackTarget) {
				// A different dead target restarts the count from zero.
				this.lastDeadAttackTarget = target;
				this.deadAttackTargetTicks = 0;
			}
			// The counter stops at 3, so it does not keep growing while the target stays dead.
			if (this.deadAttackTargetTicks < 3) {
				this.deadAttackTargetTicks++;
			}
			if (this.deadAttackTargetTicks >= 3) {
				this.setTarget(null);
			}
			return;
		}
		// A live target, or no target at all, clears the dead-target tracking.
		this.lastDeadAttackTarget = null;
		this.deadAttackTargetTicks = 0;
	}
}
