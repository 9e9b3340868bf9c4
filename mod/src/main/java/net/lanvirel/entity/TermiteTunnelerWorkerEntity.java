/*
 * A hostile mob that climbs walls like a spider and drives GeckoLib animations through three
 * controllers. On the server, each base tick first drops invalid targets, then recomputes the
 * synced wall-contact flag and wall face. Then, on both sides, it runs the tick procedure and
 * refreshes dimensions; travel() reads that flag to steer along the wall instead of moving
 * normally. Animation requests from setAnimation and setControllerAnimation land in the synced
 * ANIMATION value and the local animationprocedure field, which the procedure controller plays and
 * resets to "empty". registerControllers reads the preview state, so preview configuration must
 * happen before controllers are registered.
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

import net.lanvirel.LanvirelMod;
import net.lanvirel.client.animation.TransitionAnimationController;
import net.lanvirel.procedures.AntArsonistWorkerEntityIsHurtProcedure;
import net.lanvirel.procedures.CheckOwnedProcedure;
import net.lanvirel.procedures.TermiteTunnelerWorkerOnEntityTickUpdateProcedure;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.AvoidEntityGoal;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.MoveBackToVillageGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.RandomSwimmingGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.navigation.WallClimberNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.throwableitemprojectile.AbstractThrownPotion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

@SuppressWarnings("unchecked")
public class TermiteTunnelerWorkerEntity extends Monster implements GeckoPreviewEntity, GeoEntity, IdleAnimationAccess {
	@Override
	public String geckoIdleAnimationName() {
		return "animation.termite.idle";
	}
	/**
	 * When true the preview animation plays once and holds its last frame; when false it loops.
	 */
	private boolean geckoPreviewOneShot;
	@Override
	public void geckoSetPreviewOneShot(boolean oneShot) {
		this.geckoPreviewOneShot = oneShot;
	}
	/**
	 * Three states: null turns preview off, "" turns preview on with no controller at all (static
	 * pose), and any other string is the animation the preview controller plays.
	 */
	private String geckoPreviewAnimation = null;
	private float geckoPreviewScale = 1f;
	@Override
	public void geckoSetPreviewScale(float scale) {
		this.geckoPreviewScale = scale;
	}
	public float geckoPreviewScale() {
		return this.geckoPreviewScale;
	}
	@Override
	public void geckoPreviewConfigure(String animation) {
		// A null argument still switches preview on, but as the static "" state rather than off.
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

	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.defineId(TermiteTunnelerWorkerEntity.class, EntityDataSerializers.BOOLEAN);
	/**
	 * Synced animation name, written to the save as "AnimationProcedure"; setAnimation keeps it in
	 * step with the local animationprocedure field.
	 */
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.defineId(TermiteTunnelerWorkerEntity.class, EntityDataSerializers.STRING);
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.defineId(TermiteTunnelerWorkerEntity.class, EntityDataSerializers.STRING);
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	/**
	 * Attack swing state for attackingPredicate: a swing opens when the attack animation starts
	 * and closes 7 game ticks after lastSwing.
	 */
	private boolean swinging;
	private boolean lastloop;
	private long lastSwing;
	/**
	 * "empty" means no procedure animation; movementPredicate only picks animations while it holds
	 * "empty", and procedurePredicate puts it back to "empty" once a play-once animation ends.
	 */
	public String animationprocedure = "empty";
	/**
	 * Name of the controller that last set a procedure animation; only that same name may later
	 * clear it with "empty", and setAnimation resets it to "".
	 */
	private String procedureControllerRequester = "";

	/**
	 * Tick of the last real motion while climbing; Long.MIN_VALUE means none, which can never fall
	 * inside the 3-tick grace window.
	 */
	private long ultimateLastClimbMotionTick = Long.MIN_VALUE;

	
	/**
	 * On a climbable surface vertical motion also counts, and the entity keeps counting as moving
	 * for 3 ticks after its last real climbing motion. For example, motion last seen at tick 100
	 * reports moving through tick 103, and at 104 falls back to the raw motion test.
	 */
	private boolean ultimateAnimationMoving(boolean limbSwingMoving) {
		if (onClimbable()) {
			if (ultimateActualMotion(limbSwingMoving, this.getX() - this.xo, this.getY() - this.yo, this.getZ() - this.zo, true)) {
				this.ultimateLastClimbMotionTick = this.tickCount;
				return true;
			}
			if (ultimateLastClimbMotionTick <= this.tickCount && ultimateLastClimbMotionTick >= this.tickCount - 3) {
				return true;
			}
		} else {
			// Leaving the wall drops the grace window, so it cannot carry over to a later climb.
			this.ultimateLastClimbMotionTick = Long.MIN_VALUE;
		}
		// Off a wall only horizontal displacement since the previous tick counts.
		return ultimateActualMotion(limbSwingMoving, this.getX() - this.xo, this.getY() - this.yo, this.getZ() - this.zo, this.onClimbable());
	}
	
	/**
	 * Compares squared displacement against 1.0E-6, so roughly more than 0.001 blocks per tick
	 * counts as movement. For example, dx = dz = 0.0008 gives 1.28E-6 and counts as moving. Any
	 * NaN or infinite delta makes the result false.
	 */
	private static boolean ultimateActualMotion(boolean limbSwingMoving, double dlx, double dly, double dlz, boolean onClimbable) {
		return Double.isFinite(dlx) && Double.isFinite(dly) && Double.isFinite(dlz)
				&& dlx * dlx + dlz * dlz + (onClimbable ? dly * dly : 0) > 1.0E-6;
	}
	public TermiteTunnelerWorkerEntity(EntityType<TermiteTunnelerWorkerEntity> type, Level world) {
		super(type, world);
		xpReward = 3;
		setNoAi(false);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		// Both wall values must be defined here because baseTick, onClimbable and
		// syncedSpiderWallFace read them; -1 stands for no face.
		builder.define(SPIDER_WALL_CONTACT, false);
		builder.define(SPIDER_WALL_FACE, -1);
		builder.define(SHOOT, false);
		builder.define(ANIMATION, "undefined");
		// Default texture name, which is also the fallback when a save has no "Texture" entry.
		builder.define(TEXTURE, "termiteworker");
	}

	public void setTexture(String texture) {
		this.entityData.set(TEXTURE, texture);
	}

	public String getTexture() {
		return this.entityData.get(TEXTURE);
	}

	@Override
	protected PathNavigation createNavigation(Level world) {
		// Wall-climber navigation lets paths run up walls, which onClimbable and travel then carry
		// out.
		return new WallClimberNavigation(this, world);
	}

	@Override
	protected void registerGoals() {
		super.registerGoals();
		// Flees AntArsonistSoldierEntity within 10 blocks, at walk speed 1 and sprint speed 1.2.
		this.goalSelector.addGoal(1, new AvoidEntityGoal(this, AntArsonistSoldierEntity.class, (float) 10, 1, 1.2));
		// Players are targeted without needing line of sight or a reachable path; the ant types
		// below require both.
		this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<Player>(this, Player.class, false, false));
		this.targetSelector.addGoal(3, new NearestAttackableTargetGoal<AntArsonistWorkerEntity>(this, AntArsonistWorkerEntity.class, true, true));
		this.targetSelector.addGoal(4, new NearestAttackableTargetGoal<AntArsonistAlateQueenEntity>(this, AntArsonistAlateQueenEntity.class, true, true));
		this.targetSelector.addGoal(5, new NearestAttackableTargetGoal<AntArsonistEntity>(this, AntArsonistEntity.class, true, true));
		this.goalSelector.addGoal(6, new MeleeAttackGoal(this, 1.2, false) {
			@Override
			protected boolean canPerformAttack(LivingEntity target) {
				// 2.25 is the squared reach, so the target must be within 1.5 blocks and in line
				// of sight.
				return this.isTimeToAttack() && this.mob.distanceToSqr(target) < 2.25f && this.mob.getSensing().hasLineOfSight(target);
			}
		});
		this.targetSelector.addGoal(7, new HurtByTargetGoal(this) {
			@Override
			public boolean canUse() {
				double x = TermiteTunnelerWorkerEntity.this.getX();
				double y = TermiteTunnelerWorkerEntity.this.getY();
				double z = TermiteTunnelerWorkerEntity.this.getZ();
				Entity entity = TermiteTunnelerWorkerEntity.this;
				Level world = TermiteTunnelerWorkerEntity.this.level();
				// Retaliation starts and continues only while CheckOwnedProcedure accepts this
				// entity; setAlertOthers also rouses nearby mobs of the same type.
				return super.canUse() && CheckOwnedProcedure.execute(entity);
			}

			@Override
			public boolean canContinueToUse() {
				double x = TermiteTunnelerWorkerEntity.this.getX();
				double y = TermiteTunnelerWorkerEntity.this.getY();
				double z = TermiteTunnelerWorkerEntity.this.getZ();
				Entity entity = TermiteTunnelerWorkerEntity.this;
				Level world = TermiteTunnelerWorkerEntity.this.level();
				return super.canContinueToUse() && CheckOwnedProcedure.execute(entity);
			}
		}.setAlertOthers());
		this.goalSelector.addGoal(8, new MoveBackToVillageGoal(this, 0.6, false));
		this.goalSelector.addGoal(9, new RandomStrollGoal(this, 1));
		this.goalSelector.addGoal(10, new RandomSwimmingGoal(this, 1, 40));
		this.goalSelector.addGoal(11, new RandomLookAroundGoal(this));
		this.goalSelector.addGoal(12, new FloatGoal(this));
	}

	@Override
	public SoundEvent getAmbientSound() {
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("lanvirel:creepy_arthropod_tiny"));
	}

	@Override
	public SoundEvent getHurtSound(DamageSource ds) {
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("lanvirel:silence"));
	}

	@Override
	public SoundEvent getDeathSound() {
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("entity.generic.death"));
	}

	@Override
	public boolean hurtServer(ServerLevel level, DamageSource damagesource, float amount) {
		double x = this.getX();
		double y = this.getY();
		double z = this.getZ();
		Entity entity = this;
		Level world = this.level();
		Entity sourceentity = damagesource.getEntity();
		Entity immediatesourceentity = damagesource.getDirectEntity();
		// The hurt procedure runs on every hit, before the immunity checks below, so it fires even
		// for damage that is then ignored.
		AntArsonistWorkerEntityIsHurtProcedure.execute(entity);
		// Potion hits, lingering clouds, poison, fall and cactus damage all return false, so they
		// deal no damage.
		if (immediatesourceentity instanceof AbstractThrownPotion || immediatesourceentity instanceof AreaEffectCloud) {
			return false;
		}
		if ((damagesource.typeHolder().is(NeoForgeMod.POISON_DAMAGE)))
			return false;
		if (damagesource.is(DamageTypes.FALL)) {
			return false;
		}
		if (damagesource.is(DamageTypes.CACTUS)) {
			return false;
		}
		return super.hurtServer(level, damagesource, amount);
	}

	@Override
	public void addAdditionalSaveData(ValueOutput valueOutput) {
		super.addAdditionalSaveData(valueOutput);
		valueOutput.putString("Texture", this.getTexture());
		valueOutput.putString("AnimationProcedure", this.entityData.get(ANIMATION));
	}

	@Override
	public void readAdditionalSaveData(ValueInput valueInput) {
		super.readAdditionalSaveData(valueInput);
		// The fallbacks match the defaults given in defineSynchedData.
		this.setTexture(valueInput.getStringOr("Texture", "termiteworker"));
		this.entityData.set(ANIMATION, valueInput.getStringOr("AnimationProcedure", "undefined"));
	}

	@Override
	public void baseTick() {
		if (!level().isClientSide()) {
			// Target cleanup runs before the vanilla tick, so the AI during this tick no longer
			// sees a dropped target.
			clearInvalidAttackTarget();
		}
		super.baseTick();
		if (!level().isClientSide()) {
			var attackTarget = getTarget();
			// True with no live target or when the target is no more than 1 block below. Example:
			// self at y 70 and target at 68.5 gives 68.5 < 69, so false and climbing stops,
			// letting the mob come down.
			boolean targetWithinClimbHeight = attackTarget == null || !attackTarget.isAlive()
					|| attackTarget.getY() >= getY() - 1.0D;
			// Contact starts on a horizontal collision and persists while airborne as long as some
			// wall is within 0.125 blocks; it is never set while riding.
			this.entityData.set(SPIDER_WALL_CONTACT,
					(horizontalCollision || (entityData.get(SPIDER_WALL_CONTACT) && !onGround() && findSpiderWallContact() != null))
					&& !isPassenger() && targetWithinClimbHeight);
			// The previously synced face is passed as preferred, so at a corner the face stays put
			// instead of switching between two touching walls.
			SpiderWallContact contact = this.entityData.get(SPIDER_WALL_CONTACT)
					? findSpiderWallContact(syncedSpiderWallFace()) : null;
			this.entityData.set(SPIDER_WALL_FACE, contact == null ? -1 : contact.direction().ordinal());
		}
		double x = this.getX();
		double y = this.getY();
		double z = this.getZ();
		Entity entity = this;
		Level world = this.level();
		// Unlike the wall logic above, the tick procedure runs on both client and server.
		TermiteTunnelerWorkerOnEntityTickUpdateProcedure.execute(world, x, y, z, entity);
		this.refreshDimensions();
	}

	@Override
	public EntityDimensions getDefaultDimensions(Pose pose) {
		// Every pose uses 0.8 times the size set for the entity type.
		return super.getDefaultDimensions(pose).scale((float) 0.8);
	}

	public static void init(RegisterSpawnPlacementsEvent event) {
	}

	public static AttributeSupplier.Builder createAttributes() {
		// Attributes start from the base mob set, and each add overrides or supplies one value.
		AttributeSupplier.Builder builder = Mob.createMobAttributes();
		builder = builder.add(Attributes.MOVEMENT_SPEED, 0.2);
		builder = builder.add(Attributes.MAX_HEALTH, 20);
		builder = builder.add(Attributes.ARMOR, 0);
		builder = builder.add(Attributes.ATTACK_DAMAGE, 3);
		builder = builder.add(Attributes.FOLLOW_RANGE, 20);
		builder = builder.add(Attributes.TEMPT_RANGE, 10);
		builder = builder.add(Attributes.STEP_HEIGHT, 0.6);
		builder = builder.add(Attributes.KNOCKBACK_RESISTANCE, 0.1);
		builder = builder.add(Attributes.ATTACK_KNOCKBACK, 0.2);
		return builder;
	}

	/**
	 * Priority order: moving and not sprinting scurries, dying plays death, in water scurries,
	 * sprinting tunnels, otherwise idle. The controller stops entirely while a procedure animation
	 * holds animationprocedure.
	 */
	private PlayState movementPredicate(AnimationTest<TermiteTunnelerWorkerEntity> event) {
		if (this.animationprocedure.equals("empty")) {

			if (ultimateAnimationMoving(event.isMoving()) && !this.isSprinting()) {
				return event.setAndContinue(RawAnimation.begin().thenLoop("animation.termite.scurrying"));
			}
			if (this.isDeadOrDying()) {
				return event.setAndContinue(RawAnimation.begin().thenPlay("animation.termite.death"));
			}
			if (this.isInWater()) {
				return event.setAndContinue(RawAnimation.begin().thenLoop("animation.termite.scurrying"));
			}
			if (this.isSprinting()) {
				return event.setAndContinue(RawAnimation.begin().thenLoop("animation.termite.tunneling"));
			}
			return event.setAndContinue(RawAnimation.begin().thenLoop("animation.termite.idle"));
		}
		return PlayState.STOP;
	}

	private PlayState attackingPredicate(AnimationTest<TermiteTunnelerWorkerEntity> event) {
		// A positive attack-swing progress opens a swing and stamps it with game time. Example:
		// swing opens at 1000, and the check below closes it at 1007.
		double d1 = this.getAttackAnim(event.renderState().getPartialTick());
		boolean flag = d1 > 0f;
		if (flag && !this.swinging) {
			this.swinging = true;
			this.lastSwing = this.level().getGameTime();
		}
		if (this.swinging && this.lastSwing + 7L <= this.level().getGameTime()) {
			this.swinging = false;
		}
		// The attack clip starts only when nothing is playing or the previous clip has ended, so
		// an ongoing swing is not restarted each frame.
		if (this.swinging && (event.controller().getCurrentAnimationPoint() == null || hasAnimationPlaybackFinished(event.controller()))) {
			TransitionAnimationController.play(event.controller(), RawAnimation.begin().then("animation.termite.attack", LoopType.PLAY_ONCE));
			return PlayState.CONTINUE;
		} else {
			if (hasAnimationPlaybackFinished(event.controller()))
				return PlayState.STOP;
		}
		// Keeps running while an animation point is still present, otherwise stops.
		return event.controller().getCurrentAnimationPoint() == null ? PlayState.STOP : PlayState.CONTINUE;
	}

	/**
	 * Last procedure animation started, so a name is only started when it changes.
	 */
	String prevAnim = "empty";
	private PlayState procedurePredicate(AnimationTest<TermiteTunnelerWorkerEntity> event) {
	if (animationprocedure.equals("empty")) {
		prevAnim = "empty";
		return PlayState.STOP;
	}
	// A new name starts via the transition controller. On later frames with the same name, only a
	// finished play-once clip resets both fields to "empty"; looping or hold-on-last-frame clips
	// stay until replaced.
	if (!animationprocedure.equals(prevAnim)) {
		TransitionAnimationController.play(event.controller(), RawAnimation.begin().thenPlay(animationprocedure));
		prevAnim = animationprocedure;
	} else {
		if (hasPlayOnceAnimationFinished(event.controller())) {
			animationprocedure = "empty";
			prevAnim = "empty";
			return PlayState.STOP;
		}
	}
		return PlayState.CONTINUE;
	}

	/**
	 * Finished means the controller reports it, or the current point has ended and no bones are
	 * still animating.
	 */
	private static boolean hasAnimationPlaybackFinished(AnimationController<?> controllerData) {
		if (controllerData.hasAnimationFinished())
			return true;
		AnimationPoint current = controllerData.getCurrentAnimationPoint();
		return current != null && current.hasFinished() && !controllerData.isAnimatingBones();
	}

	private static boolean hasPlayOnceAnimationFinished(AnimationController<?> controllerData) {
		if (!hasAnimationPlaybackFinished(controllerData))
			return false;
		AnimationPoint current = controllerData.getCurrentAnimationPoint();
		if (current == null)
			return true;
		// DEFAULT defers to the loop type stored on the animation itself.
		LoopType loopType = current.loopType() == LoopType.DEFAULT ? current.animation().loopType() : current.loopType();
		return loopType != LoopType.HOLD_ON_LAST_FRAME && loopType != LoopType.LOOP;
	}

	@Override
	protected void tickDeath() {
		// The body is removed when deathTime reaches 10, which is half a second at 20 ticks per
		// second; the equality test fires it exactly once.
		++this.deathTime;
		if (this.deathTime == 10) {
			this.remove(Entity.RemovalReason.KILLED);
		}
	}

	public String getSyncedAnimation() {
		return this.entityData.get(ANIMATION);
	}

	/**
	 * Writes both the synced value and the local field, and clears the requester so any controller
	 * may later reset it.
	 */
	public void setAnimation(String name) {
		entityData.set(ANIMATION, name);
		animationprocedure = name;
		procedureControllerRequester = "";
	}

	public void applySyncedControllerAnimations() {
	}

	/**
	 * A blank controller name goes straight to setAnimation. Otherwise "empty" is ignored unless
	 * it comes from the current requester: if "a" sets "dig", an "empty" from "b" is dropped, but
	 * one from "a" clears it.
	 */
	public void setControllerAnimation(String controllerName, String animationName) {
		if (controllerName == null || controllerName.isBlank()) {
			setAnimation(animationName);
			return;
		}
		switch (controllerName) {
			default -> {
				if ("empty".equals(animationName) && !controllerName.equals(procedureControllerRequester))
					return;
				setAnimation(animationName);
				procedureControllerRequester = controllerName;
			}
		}
	}

	/**
	 * Every controller name reads the same single procedure field.
	 */
	public String getControllerAnimation(String controllerName) {
		if (controllerName == null || controllerName.isBlank())
			return animationprocedure;
		switch (controllerName) {
			default -> {
				return animationprocedure;
			}
		}
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
	// In preview mode, only the preview controller is added (or none for the static state), and
	// the normal controllers are skipped.
	if (geckoPreviewActive()) {
		if (!geckoPreviewStatic()) {
			data.add(new TransitionAnimationController<>("preview", 0, event -> {
				return event.setAndContinue(geckoPreviewOneShot ? RawAnimation.begin().thenPlayAndHold(geckoPreviewAnimation) : RawAnimation.begin().thenLoop(geckoPreviewAnimation));
			}));
		}
		return;
	}
	// Three controllers with a 1-tick transition share one particle handler; movement yields to
	// procedure by stopping while animationprocedure is not "empty".
	data.add(new TransitionAnimationController<>("movement", 1, this::movementPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
	data.add(new TransitionAnimationController<>("attacking", 1, this::attackingPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
	data.add(new TransitionAnimationController<>("procedure", 1, this::procedurePredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));

	}

	/**
	 * Static and shared by all instances, with a concurrent key set, so each bad effect string is
	 * warned about at most once per run.
	 */
	private static final Set<String> UNKNOWN_PARTICLE_EFFECTS = java.util.concurrent.ConcurrentHashMap.newKeySet();

	// Spawns particle keyframe effects from this entity's GeckoLib animations; unknown ids are warned about once.
	private void spawnKeyframeParticle(KeyFrameEvent<TermiteTunnelerWorkerEntity, ParticleKeyframeData> event) {
		var data = event.keyframeData();
		String effect = data.getEffect();
		Identifier particleId = Identifier.tryParse(effect);
		// Only parameterless SimpleParticleType ids spawn; ids of particles needing options land
		// in the warning branch too.
		if (particleId == null || !(BuiltInRegistries.PARTICLE_TYPE.getValue(particleId) instanceof SimpleParticleType particle)) {
			if (UNKNOWN_PARTICLE_EFFECTS.add(effect)) {
				LanvirelMod.LOGGER.warn("Particle keyframe effect \"{}\" in TermiteTunnelerWorker animations is not a registered particle id, so nothing is spawned", effect);
			}
			return;
		}
		Level level = this.level();
		// Spawned at mid-height of the bounding box with zero velocity.
		level.addParticle(particle, this.getX(), this.getY() + this.getBbHeight() * 0.5, this.getZ(), 0, 0, 0);
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return cache;
	}

	private static final EntityDataAccessor<Boolean> SPIDER_WALL_CONTACT = SynchedEntityData.defineId(TermiteTunnelerWorkerEntity.class, EntityDataSerializers.BOOLEAN);

	@Override
	public boolean onClimbable() {
		// Vanilla climbables (ladders, vines) still count; wall contact counts only when not
		// riding.
		return super.onClimbable() || (!isPassenger() && entityData.get(SPIDER_WALL_CONTACT));
	}

	// When the "awcapi" mod is loaded, the own wall pose and wall steering are switched off.
	private static final boolean HAS_AWC_WALL_POSE_API = net.neoforged.fml.ModList.get().isLoaded("awcapi");

	/**
	 * The custom wall pose is reported only when awcapi is absent and the mob is alive, not riding
	 * and in wall contact.
	 */
	public boolean isSpiderWallPoseActive() {
		return !HAS_AWC_WALL_POSE_API && isUsingSpiderWallClimb();
	}

	private static final EntityDataAccessor<Integer> SPIDER_WALL_FACE = SynchedEntityData.defineId(TermiteTunnelerWorkerEntity.class, EntityDataSerializers.INT);

	/**
	 * Dead target seen last and how many ticks it has stayed targeted, used by
	 * clearInvalidAttackTarget.
	 */
	private LivingEntity lastDeadAttackTarget;

	private int deadAttackTargetTicks;

	// -1 means no wall contact; otherwise the synced value is the Direction ordinal of the wall face.
	public Direction syncedSpiderWallFace() {
		int face = entityData.get(SPIDER_WALL_FACE);
		return face < 0 ? null : Direction.from3DDataValue(face);
	}

	/**
	 * gap is how far the box can still move toward the wall face before touching it, below 0.125
	 * blocks.
	 */
	public record SpiderWallContact(Direction direction, double gap) {
	}

	public SpiderWallContact findSpiderWallContact() {
		return findSpiderWallContact(null);
	}

	// The preferred face is kept while it still touches a wall; otherwise the nearest horizontal face is returned.
	public SpiderWallContact findSpiderWallContact(Direction preferred) {
		// Each horizontal direction is probed by colliding the box up to 0.125 blocks that way.
		// Example: preferred east with gap 0.1 and north gap 0.02: north is seen first and becomes
		// best, then east matches the preferred check and is returned. Ties keep the direction met
		// first, since the comparison is strict.
		AABB boundingBox = this.getBoundingBox();
		Level world = this.level();
		double maxDist = 0.125D;
		double best = maxDist;
		Direction bestDir = null;
		for (Direction dir : Direction.Plane.HORIZONTAL) {
			AABB expanded = boundingBox.expandTowards(dir.getStepX() * maxDist, 0.0D, dir.getStepZ() * maxDist);
			double dist = Math.abs(Shapes.collide(dir.getAxis(), boundingBox, world.getBlockCollisions(this, expanded), dir.getAxisDirection().getStep() * maxDist));
			if (dir == preferred && dist < maxDist) {
				return new SpiderWallContact(dir, dist);
			}
			if (dist < best) {
				best = dist;
				bestDir = dir;
			}
		}
		return bestDir == null ? null : new SpiderWallContact(bestDir, best);
	}

	public boolean isUsingSpiderWallClimb() {
		return isAlive() && !isPassenger() && entityData.get(SPIDER_WALL_CONTACT);
	}

	private boolean steerAlongSpiderWall(Vec3 travelVector) {
		// Wall steering applies only to an airborne, unridden climber outside water, lava and
		// elytra flight, with AI active and awcapi absent.
		if (!HAS_AWC_WALL_POSE_API
				&& isEffectiveAi()
				&& !onGround()
				&& !isVehicle()
				&& !isInWater()
				&& !isInLava()
				&& !isFallFlying()
				&& isUsingSpiderWallClimb()) {
			// Input strength is capped at 1 and speed at 0.2. Example: full input with getSpeed()
			// 0.3 gives 0.2; near-zero input falls back to normal travel.
			double intent = Math.min(1.0D, Math.hypot(travelVector.x, travelVector.z));
			double speed = Math.min(0.2D, getSpeed() * intent);
			if (speed < 0.001D) {
				return false;
			}
			SpiderWallContact contact = findSpiderWallContact();
			if (contact == null) {
				return false;
			}
			Direction wall = contact.direction();
			Vec3 look = getViewVector(1.0F);
			// Motion follows the look vector with the component into the wall removed: against an
			// east wall (stepX 1) wx is 0 and wz is the look z.
			double wx = wall.getStepX() == 0 ? look.x : 0.0D;
			double wz = wall.getStepZ() == 0 ? look.z : 0.0D;
			double wy = look.y;
			LivingEntity target = getTarget();
			// A live target above shrinks the sideways drift to 65 percent and adds 0.25 upward,
			// biasing the path up the wall.
			if (target != null && target.isAlive() && target.getY() > getY()) {
				wx *= 0.65D;
				wz *= 0.65D;
				wy += 0.25D;
			}
			double length = Math.sqrt(wx * wx + wy * wy + wz * wz);
			// Scales the direction to the chosen speed; the 0.1 floor on length keeps a near-zero
			// look vector from producing a huge step.
			double move = speed / Math.max(0.1D, length);
			// Pushes into the wall by the current gap plus 0.01, so the box stays against the face
			// and next tick's contact probe still finds it.
			double pressure = contact.gap() + 0.01D;
			resetFallDistance();
			this.move(MoverType.SELF, new Vec3(wx * move + wall.getStepX() * pressure, wy * move, wz * move + wall.getStepZ() * pressure));
			// Velocity is zeroed after the manual move, so gravity and momentum do not build up
			// while on the wall.
			setDeltaMovement(Vec3.ZERO);
			calculateEntityAnimation(true);
			return true;
		}
		return false;
	}

	@Override
	public void travel(Vec3 travelVector) {
		// Vanilla travel runs only when wall steering did not move the entity this tick.
		if (!steerAlongSpiderWall(travelVector)) {
			super.travel(travelVector);
		}
	}

	/**
	 * Creative or spectator player targets are dropped at once. A dead or dying target is kept for
	 * 3 ticks and then dropped, with the counter capped at 3; a live target resets the tracking.
	 */
	private void clearInvalidAttackTarget() {
		LivingEntity target = getTarget();
		if (target instanceof Player player && (player.isCreative() || player.isSpectator())) {
			lastDeadAttackTarget = null;
			deadAttackTargetTicks = 0;
			setTarget(null);
			return;
		}
		if (target != null && target.isDeadOrDying()) {
			if (target != lastDeadAttackTarget) {
				lastDeadAttackTarget = target;
				deadAttackTargetTicks = 0;
			}
			if (deadAttackTargetTicks < 3) {
				deadAttackTargetTicks++;
			}
			if (deadAttackTargetTicks >= 3) {
				setTarget(null);
			}
			return;
		}
		lastDeadAttackTarget = null;
		deadAttackTargetTicks = 0;
	}
}
