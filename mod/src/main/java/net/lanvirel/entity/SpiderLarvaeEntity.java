/*
 * Defines a small spider with custom targeting, damage filters, wall climbing and GeckoLib
 * animations. On the server, baseTick first drops invalid targets and then updates a synced
 * wall-contact flag. onClimbable reads that flag, and travel uses it to steer the spider along a
 * wall by hand unless the awcapi mod is loaded. Clip requests from setAnimation or
 * setControllerAnimation fill animationprocedure and the synced ANIMATION. The procedure
 * controller plays that clip and clears it when it finishes. While no clip is set, the movement
 * controller picks a state loop, and the attacking controller plays a clip on each swing.
 * Procedures hook into the hurt, death, first-spawn and tick events.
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

import javax.annotation.Nullable;

import net.lanvirel.client.animation.TransitionAnimationController;
import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.procedures.LanviRelSpawnConfigProcedure;
import net.lanvirel.procedures.NonShinyProcedure;
import net.lanvirel.procedures.SpiderLarvaeEntityDiesProcedure;
import net.lanvirel.procedures.SpiderLarvaeEntityIsHurtProcedure;
import net.lanvirel.procedures.SpiderLarvaeOnEntityTickUpdateProcedure;
import net.lanvirel.procedures.SpiderLarvaeOnInitialEntitySpawnProcedure;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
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
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LeapAtTargetGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.MoveBackToVillageGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.navigation.WallClimberNavigation;
import net.minecraft.world.entity.ambient.Bat;
import net.minecraft.world.entity.animal.bee.Bee;
import net.minecraft.world.entity.monster.spider.Spider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.throwableitemprojectile.AbstractThrownPotion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.DungeonHooks;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

/**
 * Preview state follows the same null / "" / clip-name scheme as the other entities that implement
 * GeckoPreviewEntity.
 */
public class SpiderLarvaeEntity extends Spider implements GeckoPreviewEntity, GeoEntity, IdleAnimationAccess {
	@Override
	public String geckoIdleAnimationName() {
		return "animation.spiderlarvae.idle";
	}

	/**
	 * True makes the preview play the clip once and hold its last frame; false loops it.
	 */
	private boolean geckoPreviewOneShot;

	@Override
	public void geckoSetPreviewOneShot(boolean once) {
		this.geckoPreviewOneShot = once;
	}

	private String geckoPreviewAnimation = null;

	/**
	 * Stored and returned through geckoPreviewScale; nothing else in this class reads it.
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
		// A null value is stored as "", meaning preview is on but no clip runs. A null field means
		// preview is off.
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
	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.defineId(SpiderLarvaeEntity.class, EntityDataSerializers.BOOLEAN);
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.defineId(SpiderLarvaeEntity.class, EntityDataSerializers.STRING);
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.defineId(SpiderLarvaeEntity.class, EntityDataSerializers.STRING);
	/**
	 * Saved and loaded under "Datashiny"; the value starts false.
	 */
	public static final EntityDataAccessor<Boolean> DATA_shiny = SynchedEntityData.defineId(SpiderLarvaeEntity.class, EntityDataSerializers.BOOLEAN);
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	/**
	 * swinging latches a detected swing, and lastSwing holds the game time it began;
	 * attackingPredicate uses both to time the attack clip.
	 */
	private boolean swinging;
	private long lastSwing;
	/**
	 * Requested procedure clip, with "empty" meaning none. setAnimation writes it, and
	 * procedurePredicate resets it to "empty" once the clip finishes.
	 */
	public String animationprocedure = "empty";
	/**
	 * Tick of the last real motion while climbing, or Long.MIN_VALUE while not on a wall.
	 */
	private long ultimateLastClimbMotionTick = Long.MIN_VALUE;

	/**
	 * Decides motion from the position change since the previous tick. Example: last climbing
	 * motion at tick 50 still counts as moving at tick 53 (53 - 3 = 50) but not at tick 54.
	 */
	private boolean ultimateAnimationMoving(boolean reported) {
		if (this.onClimbable()) {
			if (ultimateActualMotion(reported, this.getX() - this.xo, this.getY() - this.yo, this.getZ() - this.zo, true)) {
				this.ultimateLastClimbMotionTick = this.tickCount;
				return true;
			}
			// Keeps the moving clip for up to 3 ticks after the last real motion while onClimbable
			// holds, so short stalls on a wall do not flicker to idle. The Long.MIN_VALUE marker
			// never falls inside this window.
			if (this.ultimateLastClimbMotionTick <= this.tickCount && this.ultimateLastClimbMotionTick >= this.tickCount - 3)
				return true;
		} else {
			// Leaving the wall clears the grace window, so it never carries over to the next
			// climb.
			this.ultimateLastClimbMotionTick = Long.MIN_VALUE;
		}
		return ultimateActualMotion(reported, this.getX() - this.xo, this.getY() - this.yo, this.getZ() - this.zo, true);
	}

	/**
	 * Example: dx = dz = 0.0008 with dy = 0 gives 1.28e-6, which counts as moving; 0.0005 each
	 * gives 5e-7, which does not.
	 */
	private static boolean ultimateActualMotion(boolean reported, double dx, double dy, double dz, boolean climbing) {
		// The threshold is a squared distance, so motion counts only above 0.001 blocks per tick.
		// Vertical motion counts only when climbing is true, and every caller here passes true.
		// Non-finite deltas count as standing still.
		return Double.isFinite(dx) && Double.isFinite(dy) && Double.isFinite(dz) && dx * dx + dz * dz + (climbing ? dy * dy : 0.0D) > 0.000001D;
	}

	public SpiderLarvaeEntity(EntityType<SpiderLarvaeEntity> type, Level world) {
		super(type, world);
		// Gives 1 experience on death and keeps the AI enabled.
		this.xpReward = 1;
		this.setNoAi(false);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(SPIDER_WALL_CONTACT, Boolean.valueOf(false));
		builder.define(SHOOT, Boolean.valueOf(false));
		// "undefined" is the initial value; setAnimation treats it as "empty".
		builder.define(ANIMATION, "undefined");
		builder.define(TEXTURE, "spiderlarvae");
		builder.define(DATA_shiny, Boolean.valueOf(false));
	}

	public void setTexture(String texture) {
		this.entityData.set(TEXTURE, texture);
	}

	public String getTexture() {
		return this.entityData.get(TEXTURE);
	}

	/**
	 * Wall-climber navigation lets paths run up walls instead of only along the ground.
	 */
	protected PathNavigation createNavigation(Level world) {
		return new WallClimberNavigation(this, world);
	}

	@Override
	protected void registerGoals() {
		super.registerGoals();
		// The parent's goalSelector goals stay, but all of its targetSelector goals are removed,
		// so only the targets added below apply.
		this.targetSelector.removeAllGoals(goal -> true);
		// Players are targeted only while NonShinyProcedure returns true. The check runs both at
		// start and on every continue check, so a running chase ends as soon as it turns false.
		this.targetSelector.addGoal(1, new NearestAttackableTargetGoal(this, Player.class, true, true) {
			@Override
			public boolean canUse() {
				double x = SpiderLarvaeEntity.this.getX();
				double y = SpiderLarvaeEntity.this.getY();
				double z = SpiderLarvaeEntity.this.getZ();
				Entity entity = SpiderLarvaeEntity.this;
				Level world = SpiderLarvaeEntity.this.level();
				return (super.canUse() && NonShinyProcedure.execute(entity));
			}

			@Override
			public boolean canContinueToUse() {
				double x = SpiderLarvaeEntity.this.getX();
				double y = SpiderLarvaeEntity.this.getY();
				double z = SpiderLarvaeEntity.this.getZ();
				Entity entity = SpiderLarvaeEntity.this;
				Level world = SpiderLarvaeEntity.this.level();
				return (super.canContinueToUse() && NonShinyProcedure.execute(entity));
			}
		});
		// Other prey ranks after players, in this order of priority.
		this.targetSelector.addGoal(2, new NearestAttackableTargetGoal(this, FlyFestererEntity.class, true, true));
		this.targetSelector.addGoal(3, new NearestAttackableTargetGoal(this, MosquitoMorbidityEntity.class, true, true));
		this.targetSelector.addGoal(4, new NearestAttackableTargetGoal(this, Bee.class, true, true));
		this.targetSelector.addGoal(5, new NearestAttackableTargetGoal(this, Bat.class, true, true));
		// An attack lands only when the cooldown allows it, the squared distance is below 0.64
		// (under 0.8 blocks) and the target is in line of sight.
		this.goalSelector.addGoal(6, new MeleeAttackGoal(this, 1.2D, false) {
						protected boolean canPerformAttack(LivingEntity entity) {
				return this.isTimeToAttack() && this.mob.distanceToSqr(entity) < 0.64 && this.mob.getSensing().hasLineOfSight(entity);
			}
					});
		// Retaliation against an attacker ranks below all the prey goals.
		this.targetSelector.addGoal(7, new HurtByTargetGoal(this, new Class[0]).setAlertOthers(new Class[0]));
		this.goalSelector.addGoal(8, new LeapAtTargetGoal(this, 0.5F));
		this.goalSelector.addGoal(9, new MoveBackToVillageGoal(this, 0.6D, false));
		this.goalSelector.addGoal(10, new RandomStrollGoal(this, 1.3D));
		this.goalSelector.addGoal(11, new RandomLookAroundGoal(this));
		// FloatGoal has the lowest priority number range here.
		this.goalSelector.addGoal(12, new FloatGoal(this));
	}


	/**
	 * Each sound is looked up in the registry by id on every call.
	 */
	public SoundEvent getAmbientSound() {
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("lanvirel:creepy_arthropod_tiny"));
	}

	public SoundEvent getHurtSound(DamageSource ds) {
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("entity.spider.hurt"));
	}

	public SoundEvent getDeathSound() {
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("entity.spider.death"));
	}

	@Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
		// Runs for every hit that reaches this method.
		SpiderLarvaeEntityIsHurtProcedure.execute(level(), getX(), getY(), getZ(), this);
		// The hurt procedure runs before these filters, so it fires even for damage that is then
		// refused. Hits from thrown potions and area-effect clouds, and the listed damage types,
		// return false without any damage.
		if ((source.getDirectEntity() instanceof net.minecraft.world.entity.projectile.throwableitemprojectile.AbstractThrownPotion) || (source
				.getDirectEntity() instanceof net.minecraft.world.entity.AreaEffectCloud))
			return false;
		if (source.is(DamageTypes.FALL))
			return false;
		if (source.is(DamageTypes.CACTUS))
			return false;
		if (source.is(DamageTypes.LIGHTNING_BOLT))
			return false;
		if (source.is(DamageTypes.WITHER))
			return false;
		if (source.is(DamageTypes.WITHER_SKULL))
			return false;
		return super.hurtServer(level, source, amount);
	}

	@Override
	public void die(DamageSource source) {
		// The parent runs its death handling first.
		super.die(source);
		// The death procedure runs after the parent death handling.
		SpiderLarvaeEntityDiesProcedure.execute(level(), getX(), getY(), getZ(), this);
	}

	@Override
	public SpawnGroupData finalizeSpawn(ServerLevelAccessor world, DifficultyInstance difficulty, EntitySpawnReason reason, @Nullable SpawnGroupData spawnDataIn) {
		// The parent's spawn setup runs first, then the first-spawn procedure, and the parent's
		// group data is returned unchanged.
		SpawnGroupData retval = super.finalizeSpawn(world, difficulty, reason, spawnDataIn);
		SpiderLarvaeOnInitialEntitySpawnProcedure.execute(world, getX(), getY(), getZ(), this);
		return retval;
	}

	@Override
	public void addAdditionalSaveData(ValueOutput compound) {
		super.addAdditionalSaveData(compound);
		// These keys must match the ones read in readAdditionalSaveData.
		compound.putString("Texture", getTexture());
		compound.putBoolean("Datashiny", ((Boolean) this.entityData.get(DATA_shiny)).booleanValue());
		compound.putString("AnimationProcedure", this.entityData.get(ANIMATION));
	}

	@Override
	public void readAdditionalSaveData(ValueInput compound) {
		super.readAdditionalSaveData(compound);
		// Missing keys leave the values from defineSynchedData unchanged, so older saves still load.
		setTexture(compound.getStringOr("Texture", this.getTexture()));
		this.entityData.set(ANIMATION, compound.getStringOr("AnimationProcedure", this.entityData.get(ANIMATION)));
		this.entityData.set(DATA_shiny, Boolean.valueOf(compound.getBooleanOr("Datashiny", this.entityData.get(DATA_shiny))));
	}

	@Override
	public void baseTick() {
		// Invalid targets are dropped before the parent tick, so this tick's goals never act on
		// them.
		if (!level().isClientSide()) {
			clearInvalidAttackTarget();
		}
		super.baseTick();
		if (!level().isClientSide()) {
			LivingEntity attackTarget = getTarget();
			// Wall contact is refused while a live target is more than 1 block below, so the
			// spider drops toward it instead of staying on the wall.
			boolean targetWithinClimbHeight = (attackTarget == null || !attackTarget.isAlive() || attackTarget.getY() >= getY() - 1.0);
			// Contact starts from horizontalCollision. Once set, it survives while airborne only as long as a
			// wall is still within reach. It is always cleared while isPassenger holds.
			this.entityData.set(SPIDER_WALL_CONTACT, Boolean.valueOf(((this.horizontalCollision || (((Boolean) this.entityData.get(SPIDER_WALL_CONTACT)).booleanValue() && !onGround() && findSpiderWallContact() != null)) &&
					!isPassenger() && targetWithinClimbHeight)));
		}
		// The tick procedure runs on both client and server, after the parent tick and the
		// wall-contact update.
		SpiderLarvaeOnEntityTickUpdateProcedure.execute(level(), getX(), getY(), getZ(), this);
		// Size is recomputed every tick, so the scaled dimensions below stay current.
		refreshDimensions();
	}

	@Override
	public EntityDimensions getDefaultDimensions(Pose poseIn) {
		// The parent's size is scaled to 80%, with eye height fixed at 0.6.
		return super.getDefaultDimensions(poseIn).scale(0.8F).withEyeHeight(0.6F);
	}

	@Override
	public void aiStep() {
		super.aiStep();
		// updateSwingTime advances the swing progress that getAttackAnim reads in
		// attackingPredicate.
		updateSwingTime();
	}

	/**
	 * Replaces any earlier placement rule with a ground rule on the MOTION_BLOCKING_NO_LEAVES
	 * heightmap. LanviRelSpawnConfigProcedure decides each position from its block coordinates.
	 */
	public static void init(RegisterSpawnPlacementsEvent event) {
		event.register((EntityType) LanvirelModEntities.SPIDER_LARVAE.get(), SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (entityType, world, reason, pos, random) -> {
			int x = pos.getX();
			int y = pos.getY();
			int z = pos.getZ();
			return LanviRelSpawnConfigProcedure.execute(world, x, y, z);
		}, RegisterSpawnPlacementsEvent.Operation.REPLACE);
		// Registers this entity for dungeon spawners with weight 180.
		DungeonHooks.addDungeonMob(LanvirelModEntities.SPIDER_LARVAE.get(), 180);
	}

	/**
	 * 3 health and 1 attack damage make it fragile. Speed 0.25 is also what steerAlongSpiderWall
	 * multiplies by the input strength.
	 */
	public static AttributeSupplier.Builder createAttributes() {
		AttributeSupplier.Builder builder = Mob.createMobAttributes();
		builder = builder.add(Attributes.MOVEMENT_SPEED, 0.25D);
		builder = builder.add(Attributes.MAX_HEALTH, 3.0D);
		builder = builder.add(Attributes.ARMOR, 0.0D);
		builder = builder.add(Attributes.ATTACK_DAMAGE, 1.0D);
		builder = builder.add(Attributes.FOLLOW_RANGE, 12.0D);
		builder = builder.add(Attributes.KNOCKBACK_RESISTANCE, 100.0D);
		builder = builder.add(Attributes.ATTACK_KNOCKBACK, 0.1D);
		builder = builder.add(Attributes.STEP_HEIGHT, 0.6F);
		return builder;
	}

	/**
	 * Controller slot that set the current clip through setControllerAnimation; "" when set
	 * directly or cleared.
	 */
	private String procedureControllerRequester = "";
	/**
	 * Integer.MIN_VALUE until the first request, so the first request is never swallowed as a
	 * repeat.
	 */
	private int lastAnimationRequestTick = Integer.MIN_VALUE;
	/**
	 * True from the start of an attack clip until attackingPredicate sees it finished.
	 */
	private boolean attackAnimationPlaying;

	public void setAnimation(String animation) {
		// A direct call drops ownership. setControllerAnimation sets the owner again only after
		// this returns.
		procedureControllerRequester = "";
		// Null, blank and "undefined" all become "empty", the single "no clip" value the
		// predicates test for.
		if (animation == null || animation.isBlank() || animation.equals("undefined"))
			animation = "empty";
		if (animation.equals(animationprocedure) && lastAnimationRequestTick != Integer.MIN_VALUE &&
				tickCount - lastAnimationRequestTick <= 1) {
			lastAnimationRequestTick = tickCount;
			// A repeat request for the same name within one tick of the previous request is
			// swallowed, but the request tick is still refreshed. A caller repeating it every tick
			// therefore never restarts the clip. Example: requests at ticks 100 and 101 give one
			// start; a request at 103 (103 - 101 = 2) starts it again.
			return;
		}
		lastAnimationRequestTick = tickCount;
		this.animationprocedure = animation;
		// Resetting prevAnim makes procedurePredicate treat the name as new, so re-requesting the
		// same clip after the window restarts it.
		prevAnim = "empty";
		entityData.set(ANIMATION, animation);
	}

	public void applySyncedControllerAnimations() {}

	/**
	 * A null controller is treated as "". Example: controller "a" sets "x" and becomes owner; "b"
	 * then sending "empty" is ignored, while "a" or a blank controller clears it.
	 */
	public void setControllerAnimation(String controller, String animation) {
		if (animation == null || animation.isBlank()) animation = "empty";
		String slot = (controller == null) ? "" : controller;
		switch (slot) {
					default:
				// An "empty" sent through a named controller that does not own the current clip is
				// ignored, so it cannot cancel a clip started elsewhere. A null or blank
				// controller can always clear it.
				if ("empty".equals(animation) && !slot.isBlank() && !slot.equals(procedureControllerRequester)) return;
				setAnimation(animation);
				// Set after setAnimation, which clears the owner. It is also set when setAnimation
				// swallows a repeat.
				procedureControllerRequester = slot;
				return;
		}
	}

	private static boolean animationFinished(AnimationController<?> controller) { return controller.hasAnimationFinished(); }
	/**
	 * The controller is stopped and then force-reset, so the next setAnimation begins from the
	 * first frame.
	 */
	private static void resetController(AnimationController<?> controller) {
		controller.stop();
		controller.forceAnimationReset();
	}

	/**
	 * Maps the mode string to a RawAnimation. "DEFAULT" uses thenPlay, which leaves looping to the
	 * clip's own setting.
	 */
	private void playAnimation(AnimationController<?> controller, String clip, String mode) {
		RawAnimation animation;
		switch (mode) {
						case "LOOP" -> animation = RawAnimation.begin().thenLoop(clip);
			case "HOLD" -> animation = RawAnimation.begin().thenPlayAndHold(clip);
			case "DEFAULT" -> animation = RawAnimation.begin().thenPlay(clip);
			// Any other mode, including "PLAY_ONCE", plays a single time.
			default -> animation = RawAnimation.begin().then(clip, LoopType.PLAY_ONCE);
		}
		controller.setAnimation(animation);
	}

	private PlayState movementPredicate(AnimationTest<SpiderLarvaeEntity> event) {
		// While a procedure clip is requested, this controller yields to the procedure controller.
		if (!this.animationprocedure.equals("empty"))
			return PlayState.STOP;
		// Order sets priority: death first, then the other states, then moving, with idle as the
		// fallback.
		if (isDeadOrDying()) {
			playAnimation(event.controller(), "animation.spiderlarvae.death", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		if (isInWater()) {
			playAnimation(event.controller(), "animation.spiderlarvae.idle", "LOOP");
			return PlayState.CONTINUE;
		}
		if (isShiftKeyDown()) {
			playAnimation(event.controller(), "animation.spiderlarvae.grab", "LOOP");
			return PlayState.CONTINUE;
		}
		if (isSprinting()) {
			playAnimation(event.controller(), "animation.spiderlarvae.ceiling", "LOOP");
			return PlayState.CONTINUE;
		}
		// Uses position deltas plus the climbing grace window; the reported flag from the event
		// does not change the result.
		if (ultimateAnimationMoving(event.isMoving())) {
			playAnimation(event.controller(), "animation.spiderlarvae.scurrying", "LOOP");
			return PlayState.CONTINUE;
		}
		playAnimation(event.controller(), "animation.spiderlarvae.idle", "LOOP");
		return PlayState.CONTINUE;
	}

	/**
	 * A swing is latched when getAttackAnim becomes positive. Example: a swing at game time 1000
	 * keeps swinging true until time 1007.
	 */
	private PlayState attackingPredicate(AnimationTest<SpiderLarvaeEntity> event) {
		if (getAttackAnim(event.renderState().getPartialTick()) > 0.0F && !this.swinging) {
			this.swinging = true;
			this.lastSwing = level().getGameTime();
		}
		// The swing latch lasts 7 game-time ticks from its start.
		if (this.swinging && this.lastSwing + 7L <= level().getGameTime())
			this.swinging = false;
		// A running attack clip plays to its end before another swing can restart it.
		if (attackAnimationPlaying && !animationFinished(event.controller()))
			return PlayState.CONTINUE;
		// A finished attack clip is cleared before a new swing is checked, so a latch still open
		// can start the clip again.
		if (attackAnimationPlaying) {
			attackAnimationPlaying = false;
			resetController(event.controller());
		}
		if (this.swinging) {
			attackAnimationPlaying = true;
			resetController(event.controller());
			playAnimation(event.controller(), "animation.spiderlarvae.aggressive", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		// With no swing and no clip running, this controller stops.
		return PlayState.STOP;
	}

	/**
	 * Clip last started by the procedure controller; setAnimation resets it to "empty" to force a
	 * restart.
	 */
	private String prevAnim = "empty";

	/**
	 * Clips play in DEFAULT mode, so the clip's own loop setting decides whether animationFinished
	 * ever becomes true.
	 */
	private PlayState procedurePredicate(AnimationTest<SpiderLarvaeEntity> event) {
		String request = this.animationprocedure;
		if (request.equals("empty")) {
			prevAnim = "empty";
			resetController(event.controller());
			return PlayState.STOP;
		}
		// A new request restarts the controller so the new clip begins from its first frame.
		if (!request.equals(prevAnim)) {
			resetController(event.controller());
			playAnimation(event.controller(), request, "DEFAULT");
			prevAnim = request;
			return PlayState.CONTINUE;
		}
		// A finished clip clears the request on this side, which releases the movement controller.
		if (animationFinished(event.controller())) {
			// Only the local field is cleared; the synced ANIMATION keeps the finished name.
			this.animationprocedure = "empty";
			prevAnim = "empty";
			resetController(event.controller());
			return PlayState.STOP;
		}
		return PlayState.CONTINUE;
	}

	/**
	 * The parent's tickDeath is not called, so this counter alone decides removal: 30 calls after
	 * death, the entity is removed as KILLED.
	 */
	protected void tickDeath() {
		this.deathTime++;
		// The entity is removed exactly when the counter reaches 30.
		if (this.deathTime == 30) {
			remove(Entity.RemovalReason.KILLED);
		}
	}

	public String getSyncedAnimation() {
		return this.entityData.get(ANIMATION);
	}

	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		// In preview mode only the preview controller is registered, or none when static; the
		// gameplay controllers are skipped.
		if (geckoPreviewActive()) {
			if (!geckoPreviewStatic()) {
				data.add(new TransitionAnimationController<>("preview", 0, event -> event.setAndContinue(this.geckoPreviewOneShot
								? RawAnimation.begin().thenPlayAndHold(this.geckoPreviewAnimation)
								: RawAnimation.begin().thenLoop(this.geckoPreviewAnimation))));
			}
			return;
		}
		// All three gameplay controllers switch with no blend time and share one particle keyframe
		// handler.
		data.add((new TransitionAnimationController<>("movement", 0, this::movementPredicate))
				.setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add((new TransitionAnimationController<>("attacking", 0, this::attackingPredicate))
				.setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add((new TransitionAnimationController<>("procedure", 0, this::procedurePredicate))
				.setParticleKeyframeHandler(this::spawnKeyframeParticle));
	}

	/**
	 * Shared by all instances, so each unknown effect string is warned about once per run.
	 */
	private static final java.util.Set<String> UNKNOWN_PARTICLE_EFFECTS = java.util.concurrent.ConcurrentHashMap.newKeySet();

	/**
	 * Only ids that parse and resolve to a SimpleParticleType are spawned. Anything else,
	 * including particle types that need options, is logged once per distinct string.
	 */
	private void spawnKeyframeParticle(KeyFrameEvent<SpiderLarvaeEntity, ParticleKeyframeData> event) {
		String effect = event.keyframeData().getEffect();
		Identifier id = Identifier.tryParse(effect);
		if (id != null && BuiltInRegistries.PARTICLE_TYPE.getValue(id) instanceof net.minecraft.core.particles.SimpleParticleType particle) {
			// Spawned at half the entity's height, with no velocity.
			level().addParticle(particle, getX(), getY() + getBbHeight() * 0.5D, getZ(), 0.0D, 0.0D, 0.0D);
		} else if (UNKNOWN_PARTICLE_EFFECTS.add(effect)) {
			net.lanvirel.LanvirelMod.LOGGER.warn("Particle keyframe effect \"{}\" in SpiderLarvae animations is not a registered particle id, so nothing is spawned", effect);
		}
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}



	/**
	 * Set only on the server by baseTick, then read on both sides through onClimbable and
	 * isUsingSpiderWallClimb.
	 */
	private static final EntityDataAccessor<Boolean> SPIDER_WALL_CONTACT = SynchedEntityData.defineId(SpiderLarvaeEntity.class, EntityDataSerializers.BOOLEAN);

	@Override
	public boolean onClimbable() {
		// Reads the synced flag, so client and server agree on the climbing state.
		return !isPassenger() && ((Boolean) this.entityData.get(SPIDER_WALL_CONTACT)).booleanValue();
	}

	/**
	 * Evaluated once at class load; the result never changes during a session.
	 */
	private static final boolean HAS_AWC_WALL_POSE_API = ModList.get().isLoaded("awcapi");

	/**
	 * The built-in wall pose is reported only when awcapi is absent.
	 */
	public boolean isSpiderWallPoseActive() {
		return !HAS_AWC_WALL_POSE_API && isUsingSpiderWallClimb();
	}

	/**
	 * Gap is the free distance in blocks to the wall on that side, always below 0.125 when
	 * returned.
	 */
	public static record SpiderWallContact(net.minecraft.core.Direction direction, double gap) {
	}

	public SpiderWallContact findSpiderWallContact() {
		return findSpiderWallContact(null);
	}

	/**
	 * Returns null when every side's gap equals the full 0.125 reach.
	 */
	public SpiderWallContact findSpiderWallContact(net.minecraft.core.Direction preferred) {
		net.minecraft.world.phys.AABB box = getBoundingBox();
		net.minecraft.world.level.Level level = level();
		double reach = 0.125D;
		double nearest = reach;
		net.minecraft.core.Direction wall = null;
		for (net.minecraft.core.Direction direction : net.minecraft.core.Direction.Plane.HORIZONTAL) {
			net.minecraft.world.phys.AABB probe = box.expandTowards(direction.getStepX() * reach, 0.0D, direction.getStepZ() * reach);
			// The gap is how far the box can move toward the wall before colliding, capped at
			// reach. A value equal to reach means no wall on that side.
			double gap = Math.abs(net.minecraft.world.phys.shapes.Shapes.collide(direction.getAxis(), box, level.getBlockCollisions(this, probe), direction.getAxisDirection().getStep() * reach));
			// A preferred side in contact wins at once. Otherwise the smallest gap wins, and on a
			// tie the earlier horizontal direction is kept.
			if (direction == preferred && gap < reach)
				return new SpiderWallContact(direction, gap);
			if (gap < nearest) {
				nearest = gap;
				wall = direction;
			}
		}
		return wall == null ? null : new SpiderWallContact(wall, nearest);
	}

	/**
	 * A dead or riding spider never counts as wall-climbing, whatever the synced flag says.
	 */
	public boolean isUsingSpiderWallClimb() {
		return isAlive() && !isPassenger() && ((Boolean) this.entityData.get(SPIDER_WALL_CONTACT)).booleanValue();
	}

	// Moves the spider along the wall it touches, following its look direction and pressing it against the wall.
	private boolean steerAlongSpiderWall(Vec3 input) {
		// Wall steering is skipped when the awcapi mod handles wall poses, and in every state
		// where normal travel must run.
		if (HAS_AWC_WALL_POSE_API || !isEffectiveAi() || onGround() || isVehicle() || isInWater() || isInLava() || isFallFlying() || !isUsingSpiderWallClimb())
			return false;
		// Input strength is capped at 1 and the climb speed at 0.2. For example, a speed of 0.25
		// at full input becomes 0.2. Below 0.001 the normal travel code runs instead.
		double drive = Math.min(1.0D, Math.hypot(input.x, input.z));
		double speed = Math.min(0.2D, getSpeed() * drive);
		if (speed < 0.001D)
			return false;
		// The probe runs with no preferred side, so steering always follows the nearest wall.
		SpiderWallContact contact = findSpiderWallContact();
		if (contact == null)
			return false;
		net.minecraft.core.Direction wall = contact.direction();
		// The look vector taken at partial tick 1 gives the current-tick direction.
		Vec3 look = getViewVector(1.0F);
		// The look component along the wall's normal axis is dropped, so steering stays parallel
		// to the wall.
		double tangentX = wall.getStepX() == 0 ? look.x : 0.0D;
		double tangentZ = wall.getStepZ() == 0 ? look.z : 0.0D;
		double tangentY = look.y;
		LivingEntity target = getTarget();
		// With a live target higher up, sideways drift is cut to 65% and 0.25 is added upward,
		// biasing the climb toward the target.
		if (target != null && target.isAlive() && target.getY() > getY()) {
			tangentX *= 0.65D;
			tangentZ *= 0.65D;
			tangentY += 0.25D;
		}
		// With a target above, 0.25 added to the vertical component keeps the length well above
		// the 0.1 floor unless the spider is looking sharply down.
		double tangentLength = Math.sqrt(tangentX * tangentX + tangentY * tangentY + tangentZ * tangentZ);
		// The divisor is floored at 0.1 so a near-zero tangent cannot explode. A tangent of length
		// 0.05 gives factor = speed / 0.1, not speed / 0.05.
		double factor = speed / Math.max(0.1D, tangentLength);
		// Moving slightly more than the gap keeps the box pressed against the wall on the next
		// probe.
		double contactPush = contact.gap() + 0.01D;
		// Fall distance is reset on each wall step, so a later drop does not count the climb as a
		// fall.
		resetFallDistance();
		move(net.minecraft.world.entity.MoverType.SELF, new Vec3(
				tangentX * factor + wall.getStepX() * contactPush,
				tangentY * factor,
				tangentZ * factor + wall.getStepZ() * contactPush));
		// Velocity is zeroed after the manual move so the regular physics do not add a second
		// movement this tick.
		setDeltaMovement(Vec3.ZERO);
		// The limb animation is updated here because the normal travel path, which does this
		// otherwise, was skipped.
		calculateEntityAnimation(true);
		return true;
	}

	@Override
	public void travel(Vec3 input) {
		// Normal travel runs whenever wall steering refuses, so the two never move the entity in
		// the same tick.
		if (!steerAlongSpiderWall(input))
			super.travel(input);
	}

	/**
	 * Dead target last seen and the number of consecutive ticks it has been seen, capped at 3.
	 */
	private LivingEntity lastDeadAttackTarget;
	private int deadAttackTargetTicks;

	private void clearInvalidAttackTarget() {
		LivingEntity target = getTarget();
		// A player target for which isCreative or isSpectator holds is dropped at once.
		if (target instanceof Player player && (player.isCreative() || player.isSpectator())) {
			this.lastDeadAttackTarget = null;
			this.deadAttackTargetTicks = 0;
			setTarget(null);
			return;
		}
		// No target or a living one resets the count, so the three ticks must be consecutive.
		if (target == null || !target.isDeadOrDying()) {
			this.lastDeadAttackTarget = null;
			this.deadAttackTargetTicks = 0;
			return;
		}
		// A different dead target restarts the count.
		if (target != this.lastDeadAttackTarget) {
			// Switching to a different dead target starts the count again from zero.
			this.lastDeadAttackTarget = target;
			this.deadAttackTargetTicks = 0;
		}
		if (this.deadAttackTargetTicks < 3)
			this.deadAttackTargetTicks++;
		// A dead target is cleared only on the third consecutive tick it is seen, and the count is
		// capped at 3.
		if (this.deadAttackTargetTicks >= 3) {
			setTarget(null);
		}
	}

}
