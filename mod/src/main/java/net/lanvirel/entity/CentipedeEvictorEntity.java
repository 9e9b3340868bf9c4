/*
 * Defines a large hostile monster that GeckoLib animates and that can cling to and crawl along
 * walls. On the server, baseTick first drops invalid attack targets, then recomputes the synced
 * wall-contact flag and face. onClimbable, travel and the wall-pose check read these back, and
 * aiStep syncs the id of the target to face, which ultimateFacingTarget and the visual-yaw sampler
 * resolve on either side. Damage is filtered by type in hurtServer, then runs through two immunity
 * windows, one for hits with a source entity and one for hits without, and a separate per-hit cap.
 * Three animation controllers share the animationprocedure string: the movement controller plays
 * only while it is "empty", and the procedure controller plays it and clears it. Preview settings
 * replace all controllers, but only if set before registerControllers runs, since they are read
 * only there.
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
import net.lanvirel.procedures.CentipedeEvictorEntityIsHurtProcedure;
import net.lanvirel.procedures.CentipedeEvictorOnEntityTickUpdateProcedure;
import net.lanvirel.procedures.CentipedeEvictorOnInitialEntitySpawnProcedure;
import net.lanvirel.procedures.GlobalDamageImmunityProcedure;
import net.lanvirel.procedures.PlayerRangeProcedure;
import net.minecraft.core.Direction;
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
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.MoveBackToVillageGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.navigation.WallClimberNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.throwableitemprojectile.AbstractThrownPotion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.WebBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

public class CentipedeEvictorEntity extends Monster implements GeckoPreviewEntity, GeoEntity, DamageCapAccess, MovementAnimationAccess, IdleAnimationAccess {

	@Override
	public String geckoIdleAnimationName() {
		return "animation.centipedeevictor.idle";
	}
	/**
	 * When true, the preview controller plays its clip once and holds the last frame; otherwise it
	 * loops the clip.
	 */
	private boolean geckoPreviewOneShot;

	@Override
	public void geckoSetPreviewOneShot(boolean once) {
		this.geckoPreviewOneShot = once;
	}
	/**
	 * Three states: null means no preview, "" means a static preview that registers no controller,
	 * and any other value is the clip to preview.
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
		// A null request is stored as "", so configuring always turns preview on, in its static
		// form for null.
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
	 * Each defineId call takes the next id in the order these static initializers run, which is
	 * their textual order, so reordering or inserting accessors changes the ids.
	 */
	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.defineId(CentipedeEvictorEntity.class, EntityDataSerializers.BOOLEAN);
	/**
	 * Synced and saved copy of the procedure animation, written together with animationprocedure
	 * in setAnimation.
	 */
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.defineId(CentipedeEvictorEntity.class, EntityDataSerializers.STRING);
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.defineId(CentipedeEvictorEntity.class, EntityDataSerializers.STRING);
	public static final EntityDataAccessor<Integer> DATA_evictor_limit = SynchedEntityData.defineId(CentipedeEvictorEntity.class, EntityDataSerializers.INT);
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	/**
	 * swinging and lastSwing drive attackingPredicate's 7-tick swing window, measured in game
	 * time.
	 */
	private boolean swinging;
	private boolean lastloop;
	private long lastSwing;
	/**
	 * "empty" means no procedure animation is requested; the movement controller plays only in
	 * that state, and the procedure controller resets the field to "empty" when a play-once clip
	 * ends.
	 */
	public String animationprocedure = "empty";
	/**
	 * Name of the controller that last set the procedure animation through setControllerAnimation;
	 * "" after a direct setAnimation.
	 */
	private String procedureControllerRequester = "";
	/**
	 * Long.MIN_VALUE marks "never moved" for these three tick stamps.
	 */
	private long ultimateLastMovementTick = Long.MIN_VALUE;
	private long ultimateLastFacingMovementTick = Long.MIN_VALUE;
	private long ultimateLastClimbMotionTick = Long.MIN_VALUE;

	// Treats the entity as moving for a few ticks after its last actual motion,
	// longer while it has a target to face.
	private boolean ultimateAnimationMoving(boolean reported) {
		// While climbing, vertical motion also counts, and a 3-tick grace keeps the animation
		// going through brief pauses on the wall.
		if (this.onClimbable()) {
			if (ultimateActualMotion(reported, this.getX() - this.xo, this.getY() - this.yo, this.getZ() - this.zo, true)) {
				this.ultimateLastClimbMotionTick = this.tickCount;
				return true;
			}
			// True when the last climb motion lies within the last 3 ticks; the upper bound guards
			// against tickCount being lower than the stored stamp.
			if (this.ultimateLastClimbMotionTick <= this.tickCount && this.ultimateLastClimbMotionTick >= this.tickCount - 3L)
				return true;
		} else {
			// Clearing the climb stamp on leaving the wall stops an old stamp from granting grace
			// on the next climb.
			this.ultimateLastClimbMotionTick = Long.MIN_VALUE;
		}

		long tick = this.tickCount;
		if (ultimateActualMotion(reported, this.getX() - this.xo, this.getY() - this.yo, this.getZ() - this.zo, this.onClimbable())) {
			this.ultimateLastMovementTick = tick;
			if (this.ultimateFacingTarget() != null)
				this.ultimateLastFacingMovementTick = tick;
			return true;
		}
		// No motion recorded yet, or a stamp newer than the current tick, counts as standing
		// still.
		if (this.ultimateLastMovementTick == Long.MIN_VALUE || tick < this.ultimateLastMovementTick)
			return false;
		long stoppedFor = tick - this.ultimateLastMovementTick;
		// A target seen within 10 ticks of stopping marks the stop as a facing stop, extending the
		// grace period from 3 to 10 ticks. Example: last motion at tick 100 with no target reports
		// moving through tick 103 and stops at 104; with a target it reports moving through tick
		// 110.
		if (stoppedFor <= 10L && this.ultimateFacingTarget() != null)
			this.ultimateLastFacingMovementTick = this.ultimateLastMovementTick;
		if (this.ultimateLastFacingMovementTick == this.ultimateLastMovementTick)
			return stoppedFor <= 10L;
		return stoppedFor <= 3L;
	}

	/**
	 * The threshold compares squared distance per tick, so moves below 0.001 blocks count as
	 * still. Vertical motion counts only when climbing, and non-finite deltas count as still.
	 */
	private static boolean ultimateActualMotion(boolean reported, double dx, double dy, double dz, boolean climbing) {
		return Double.isFinite(dx) && Double.isFinite(dy) && Double.isFinite(dz) && dx * dx + dz * dz + (climbing ? dy * dy : 0.0D) > 0.000001D;
	}
	public CentipedeEvictorEntity(EntityType<CentipedeEvictorEntity> type, Level world) {
		super(type, world);
		// xpReward is the experience dropped on death.
		xpReward = 100;
		setNoAi(false);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
    	// Each accessor must be registered here before any get or set. -1 means "no wall face" and
    	// "no facing target".
    	builder.define(SPIDER_WALL_CONTACT, false);
    	builder.define(SPIDER_WALL_FACE, -1);
		builder.define(SHOOT, false);
    	builder.define(ULTIMATE_FACING_TARGET, -1);
		builder.define(ANIMATION, "undefined");
		builder.define(TEXTURE, "centipedeevictorboss");
		builder.define(DATA_evictor_limit, 0);
	}

	public void setTexture(String texture) {
		this.entityData.set(TEXTURE, texture);
	}

	public String getTexture() {
		return this.entityData.get(TEXTURE);
	}
	/**
	 * Wall-climber navigation lets paths lead up vertical surfaces, matching the wall-clinging
	 * movement in travel.
	 */
	protected PathNavigation createNavigation(Level world) {
		return new WallClimberNavigation(this, world);
	}

	@Override
	protected void registerGoals() {
		// Lower priority numbers win: roach and maggot targets are chosen before players, and
		// retaliation comes last. The two false flags mean targets need neither be visible nor
		// reachable.
		super.registerGoals();
		this.targetSelector.addGoal(1, new NearestAttackableTargetGoal(this, RoachRiverspawnEntity.class, false, false));
		this.targetSelector.addGoal(2, new NearestAttackableTargetGoal(this, MaggotLarvaeEntity.class, false, false));
		this.targetSelector.addGoal(3, new NearestAttackableTargetGoal(this, Player.class, false, false));
		this.targetSelector.addGoal(4, (new HurtByTargetGoal(this)).setAlertOthers(new Class[0]));
		// Melee with a 5.5-block reach (30.25 is 5.5 squared), used only while
		// PlayerRangeProcedure returns true both to start and to keep going.
		this.goalSelector.addGoal(5, new MeleeAttackGoal(this, 1.4, true) {
			protected boolean canPerformAttack(LivingEntity entity) {
				return this.isTimeToAttack() && this.mob.distanceToSqr(entity) < 30.25D && this.mob.getSensing().hasLineOfSight(entity);
			}

			public boolean canUse() {
				double x = CentipedeEvictorEntity.this.getX();
				double y = CentipedeEvictorEntity.this.getY();
				double z = CentipedeEvictorEntity.this.getZ();
				Entity entity = CentipedeEvictorEntity.this;
				Level world = CentipedeEvictorEntity.this.level();
				return super.canUse() && PlayerRangeProcedure.execute(entity);
			}

			public boolean canContinueToUse() {
				double x = CentipedeEvictorEntity.this.getX();
				double y = CentipedeEvictorEntity.this.getY();
				double z = CentipedeEvictorEntity.this.getZ();
				Entity entity = CentipedeEvictorEntity.this;
				Level world = CentipedeEvictorEntity.this.level();
				return super.canContinueToUse() && PlayerRangeProcedure.execute(entity);
			}
		});
		// Fallback melee with a 4-block reach (16 squared) and no range condition, so it runs
		// whenever the priority-5 goal is not using its flags.
		this.goalSelector.addGoal(6, new MeleeAttackGoal(this, 1.4, true) {
			protected boolean canPerformAttack(LivingEntity entity) {
				return this.isTimeToAttack() && this.mob.distanceToSqr(entity) < 16.0D && this.mob.getSensing().hasLineOfSight(entity);
			}
		});
		// Village return and strolling run only when neither melee goal is active.
		this.goalSelector.addGoal(7, new MoveBackToVillageGoal(this, 0.6, false));
		this.goalSelector.addGoal(8, new RandomStrollGoal(this, 1.5));
		this.goalSelector.addGoal(9, new FloatGoal(this));
	}


	public SoundEvent getAmbientSound() {
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("lanvirel:heartbeats"));
	}

	@Override
	public SoundEvent getHurtSound(DamageSource ds) {
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("lanvirel:creepy_arthropod_large"));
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
		Level world = level();
		Entity entity = this;
		Entity sourceentity = damagesource.getEntity();
		Entity immediatesourceentity = damagesource.getDirectEntity();
		CentipedeEvictorEntityIsHurtProcedure.execute(world, x, y, z, entity, sourceentity);
		if (damagesource.is(DamageTypes.IN_FIRE))
			return false;
		// Splash or lingering potion hits, effect-cloud hits and poison damage are ignored
		// entirely.
		if ((damagesource.getDirectEntity() instanceof AbstractThrownPotion) || (damagesource.getDirectEntity() instanceof AreaEffectCloud) || damagesource.typeHolder().is(NeoForgeMod.POISON_DAMAGE))
			return false;
		if (damagesource.is(DamageTypes.FALL))
			return false;
		if (damagesource.is(DamageTypes.CACTUS))
			return false;
		if (damagesource.is(DamageTypes.LIGHTNING_BOLT))
			return false;
		// Accepted damage goes through the per-category immunity windows instead of straight to
		// vanilla handling.
		return ultimateDamageHit(level, damagesource, amount);
	}

	public boolean fireImmune() {
		return true;
	}

	@Override
	public SpawnGroupData finalizeSpawn(ServerLevelAccessor world, DifficultyInstance difficulty, EntitySpawnReason reason, @Nullable SpawnGroupData livingdata) {
		// The spawn procedure runs after vanilla spawn setup, so it can override values that setup
		// assigned.
		SpawnGroupData retval = super.finalizeSpawn(world, difficulty, reason, livingdata);
		CentipedeEvictorOnInitialEntitySpawnProcedure.execute(this);
		return retval;
	}
	
	@Override
	public void addAdditionalSaveData(ValueOutput valueOutput) {
		super.addAdditionalSaveData(valueOutput);
		// The save keys here must match those read back in readAdditionalSaveData.
		valueOutput.putString("Texture", this.getTexture());
		valueOutput.putInt("Dataevictor_limit", this.entityData.get(DATA_evictor_limit));
		valueOutput.putString("AnimationProcedure", this.entityData.get(ANIMATION));
	}

	@Override
	public void readAdditionalSaveData(ValueInput valueInput) {
		super.readAdditionalSaveData(valueInput);
		// The fallback values equal the defaults from defineSynchedData, so entities saved without
		// these keys load as newly spawned.
		this.setTexture(valueInput.getStringOr("Texture", "centipedeevictorboss"));
		this.entityData.set(ANIMATION, valueInput.getStringOr("AnimationProcedure", "undefined"));
		this.entityData.set(DATA_evictor_limit, valueInput.getIntOr("Dataevictor_limit", 0));
	}

	@Override
	public void baseTick() {
		// Invalid targets are cleared before the vanilla tick so the wall check below and the AI
		// in this tick both see the updated target.
		if (!this.level().isClientSide()) this.clearInvalidAttackTarget();
		super.baseTick();
   
		if (!this.level().isClientSide()) {
   
			LivingEntity clingTarget = this.getTarget();
			// A living target more than one block below the feet blocks wall contact, so the mob
			// lets go and drops towards it.
			boolean targetWithinClimbHeight = clingTarget == null || !clingTarget.isAlive() || clingTarget.getY() >= this.getY() - 1.0D;
   
			// Cling only to genuine wall faces. Air beside an overhang or ledge
			// is not contact, even while the mob is airborne.
			this.entityData.set(SPIDER_WALL_CONTACT, (this.horizontalCollision || this.entityData.get(SPIDER_WALL_CONTACT) && !this.onGround() && this.findSpiderWallContact() != null) && !this.isPassenger() && targetWithinClimbHeight);
			// Passing the previously synced face keeps contact on the same wall at corners where
			// two faces are in reach.
			SpiderWallContact contact = this.entityData.get(SPIDER_WALL_CONTACT) ? this.findSpiderWallContact(this.syncedSpiderWallFace()) : null;
			// Stores the face's ordinal, or -1 for none; syncedSpiderWallFace converts it back
			// with from3DDataValue.
			this.entityData.set(SPIDER_WALL_FACE, contact == null ? -1 : contact.direction().ordinal());
   
		}
		double x = this.getX();
		double y = this.getY();
		double z = this.getZ();
		Level world = this.level();
		Entity entity = this;
		// The tick procedure runs on both client and server every tick.
		CentipedeEvictorOnEntityTickUpdateProcedure.execute(world, x, y, z, entity);
		// Dimensions are recomputed each tick so pose or scale changes apply to the hitbox at
		// once.
		this.refreshDimensions();
	}

	@Override
	public EntityDimensions getDefaultDimensions(Pose pose) {
		// Scales the type's base hitbox by 1.95 and fixes the eye height at 0.80 blocks.
		return super.getDefaultDimensions(pose).scale(1.95f).withEyeHeight(0.80f);
	}

	@Override
	public void aiStep() {
		super.aiStep();
		// Facing is synced after the AI step so it reflects any target chosen in this step.
		this.ultimateUpdateTargetFacing();
	}

	public static void init(RegisterSpawnPlacementsEvent event) {
	}

	public static AttributeSupplier.Builder createAttributes() {
		AttributeSupplier.Builder builder = Mob.createMobAttributes();
		builder = builder.add(Attributes.MOVEMENT_SPEED, 0.25);
		builder = builder.add(Attributes.MAX_HEALTH, 350);
		builder = builder.add(Attributes.ARMOR, 8);
		builder = builder.add(Attributes.ATTACK_DAMAGE, 15);
		builder = builder.add(Attributes.FOLLOW_RANGE, 50);
		builder = builder.add(Attributes.TEMPT_RANGE, 10);
		// A step height of 0.6 lets the mob walk up slabs but not full blocks without climbing.
		builder = builder.add(Attributes.STEP_HEIGHT, 0.6);
		builder = builder.add(Attributes.KNOCKBACK_RESISTANCE, 0.5);
		builder = builder.add(Attributes.ATTACK_KNOCKBACK, 0.5);
		return builder;
	}

	private PlayState movementPredicate(AnimationTest<CentipedeEvictorEntity> event) {
		if (animationprocedure.equals("empty")) {
			// Movement is checked before death, so a corpse still sliding shows scurrying; the
			// death clip plays once it comes to rest.
			if ((ultimateAnimationMoving(event.isMoving()))) {
				return event.setAndContinue(RawAnimation.begin().thenLoop("animation.centipedeevictor.scurrying"));
			}
			if (this.isDeadOrDying()) {
				return event.setAndContinue(RawAnimation.begin().thenPlay("animation.centipedeevictor.death"));
			}
			// Scurrying also loops while the mob is in water, even when it is not moving.
			if (this.isInWater()) {
				return event.setAndContinue(RawAnimation.begin().thenLoop("animation.centipedeevictor.scurrying"));
			}
			return event.setAndContinue(RawAnimation.begin().thenLoop("animation.centipedeevictor.idle"));
		}

		// While a procedure animation is set, this controller stops, so its clips do not play over
		// that animation.
		return PlayState.STOP;
	}
	private PlayState attackingPredicate(AnimationTest<CentipedeEvictorEntity> event) {
		// A positive attack animation value opens a swing window stamped with game time. Example:
		// a swing seen at game time 200 keeps swinging true until 207.
		if ((this.getAttackAnim(event.renderState().getPartialTick()) > 0f) && !this.swinging) {
			this.swinging = true;
			this.lastSwing = level().getGameTime();
		}
		if (this.swinging && this.lastSwing + 7L <= level().getGameTime()) {
			this.swinging = false;
		}
		if (this.swinging) {
			// The attack clip starts only when nothing is playing or the last clip has finished,
			// so a swing never restarts the clip mid-play.
			if ((event.controller().getCurrentAnimationPoint() == null || hasAnimationPlaybackFinished(event.controller()))) {
				TransitionAnimationController.play(event.controller(), RawAnimation.begin().then("animation.centipedeevictor.attacking", LoopType.PLAY_ONCE));
				return PlayState.CONTINUE;
			}
		}
		// Once the attack clip finishes, or if none was started, the controller stops until the
		// next swing.
		if (hasAnimationPlaybackFinished(event.controller()))
			return PlayState.STOP;
		if (event.controller().getCurrentAnimationPoint() == null)
			return PlayState.STOP;
		return PlayState.CONTINUE;
	}
	/**
	 * The procedure clip this controller last started; a difference from animationprocedure
	 * triggers a new play.
	 */
	String prevAnim = "empty";

	private PlayState procedurePredicate(AnimationTest<CentipedeEvictorEntity> event) {
		if (animationprocedure.equals("empty")) {
			prevAnim = "empty";
			return PlayState.STOP;
		}
		// A newly requested name starts its clip once; when that clip finishes as a play-once
		// clip, the request resets to "empty" so movement animations resume. Looping or held clips
		// stay until something else changes the request.
		if (!animationprocedure.equals(prevAnim)) {
			TransitionAnimationController.play(event.controller(), RawAnimation.begin().thenPlay(animationprocedure));
			prevAnim = animationprocedure;
		} else if (hasPlayOnceAnimationFinished(event.controller())) {
			animationprocedure = "empty";
			prevAnim = "empty";
			return PlayState.STOP;
		}
		return PlayState.CONTINUE;
	}

	private static boolean hasAnimationPlaybackFinished(AnimationController<?> controller) {
		// Playback counts as finished when the controller reports it, or when the current point
		// has finished and no bones are still being animated.
		if (controller.hasAnimationFinished())
			return true;
		AnimationPoint point = controller.getCurrentAnimationPoint();
		return point != null && point.hasFinished() && !controller.isAnimatingBones();
	}

	private static boolean hasPlayOnceAnimationFinished(AnimationController<?> controller) {
		if (!hasAnimationPlaybackFinished(controller))
			return false;
		AnimationPoint point = controller.getCurrentAnimationPoint();
		if (point == null)
			return true;
		// DEFAULT defers to the loop type stored on the animation itself; only loop or hold clips
		// count as never finishing.
		LoopType loopType = point.loopType() == LoopType.DEFAULT ? point.animation().loopType() : point.loopType();
		return loopType != LoopType.HOLD_ON_LAST_FRAME && loopType != LoopType.LOOP;
	}

	@Override
	protected void tickDeath() {
		++this.deathTime;
		// Removes the body on the 20th death tick; the death clip has that long to play.
		if (this.deathTime == 20) {
			this.remove(CentipedeEvictorEntity.RemovalReason.KILLED);
		}
	}

	public String getSyncedAnimation() {
		return this.entityData.get(ANIMATION);
	}

	public void setAnimation(String animation) {
		// Writes the synced value and the local field together and clears the requester, so a
		// later "empty" from a named controller is ignored until that controller sets an animation
		// itself.
		this.entityData.set(ANIMATION, animation);
		this.animationprocedure = animation;
		this.procedureControllerRequester = "";
	}

	public void applySyncedControllerAnimations() {
	}

	/**
	 * Sets the procedure animation on behalf of a controller. An "empty" request
	 * only clears the animation if it comes from the controller that set it.
	 */
	public void setControllerAnimation(String controller, String animation) {
		// A null or blank controller name acts like a direct setAnimation and records no
		// requester.
		if (controller == null || controller.isBlank()) {
				this.setAnimation(animation);
				return;
			}
		switch (controller) {
			default -> {
				// Example: if controller "a" set the clip, "empty" from "b" is ignored while
				// "empty" from "a" clears it.
				if ("empty".equals(animation) && !controller.equals(this.procedureControllerRequester)) return;
				this.setAnimation(animation);
				// The requester is recorded after setAnimation because setAnimation resets it to
				// "".
				this.procedureControllerRequester = controller;
			}
		}
	}

	/**
	 * Read the current override value for a controller (empty if none).
	 */
	public String getControllerAnimation(String controller) {
		// Every controller name reads the same shared field.
		if (controller == null || controller.isBlank()) {
				return this.animationprocedure;
			}
		switch (controller) {
			default -> {
				return this.animationprocedure;
			}
		}
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		// Preview mode registers one controller for a named clip, or none for a static preview,
		// and skips the normal controllers.
		if (this.geckoPreviewActive()) {
			if (!this.geckoPreviewStatic()) {
				data.add(new MovementSpeedController<>("preview", 0, event -> event.setAndContinue(this.geckoPreviewOneShot ? RawAnimation.begin().thenPlayAndHold(this.geckoPreviewAnimation) : RawAnimation.begin().thenLoop(this.geckoPreviewAnimation))));
			}
			return;
		}
		// All three normal controllers use a 4-tick transition and the same particle keyframe
		// handler.
		data.add(new MovementSpeedController<>("movement", 4, this::movementPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new MovementSpeedController<>("attacking", 4, this::attackingPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new MovementSpeedController<>("procedure", 4, this::procedurePredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
	}

	/**
	 * Static and concurrent so that each unknown effect string is warned about only once across
	 * all instances and threads.
	 */
	private static final Set<String> UNKNOWN_PARTICLE_EFFECTS = ConcurrentHashMap.newKeySet();

	private void spawnKeyframeParticle(KeyFrameEvent<CentipedeEvictorEntity, ParticleKeyframeData> event) {
		String effect = event.keyframeData().getEffect();
		Identifier id = Identifier.tryParse(effect);
		// Only ids resolving to a simple particle type spawn anything, at half the hitbox height
		// with no velocity; every other string is logged once.
		if (id != null && BuiltInRegistries.PARTICLE_TYPE.getValue(id) instanceof SimpleParticleType particle) {
			this.level().addParticle(particle, this.getX(), this.getY() + this.getBbHeight() * 0.5D, this.getZ(), 0.0D, 0.0D, 0.0D);
		} else if (UNKNOWN_PARTICLE_EFFECTS.add(effect)) {
			LanvirelMod.LOGGER.warn("Particle keyframe effect \"{}\" in CentipedeEvictor animations is not a registered particle id, so nothing is spawned", effect);
		}
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}

	/**
	 * Holds the entity id of the target to face, or -1; the server writes it in aiStep and both
	 * sides read it through ultimateFacingTarget.
	 */
	private static final EntityDataAccessor<Integer> ULTIMATE_FACING_TARGET = SynchedEntityData.defineId(CentipedeEvictorEntity.class, EntityDataSerializers.INT);

	// Syncs the id of the entity to face (-1 for none) to clients.
	private void ultimateUpdateTargetFacing() {
		// Only the server writes the id; clients receive it through entity data sync.
		if (this.level().isClientSide())
			return;
		LivingEntity target = this.getTarget();
		boolean allowed = target != null && target.isAlive() && this.isAlive() && !this.isSleeping() && !this.isPassenger();
		int id = allowed ? target.getId() : -1;
		// Writes only when the id changes.
		if (this.entityData.get(ULTIMATE_FACING_TARGET).intValue() != id)
			this.entityData.set(ULTIMATE_FACING_TARGET, id);
	}

	public LivingEntity ultimateFacingTarget() {
		if (!this.isAlive() || this.isSleeping() || this.isPassenger())
			return null;
		// The id is resolved in the local level, so on a client the result is null if that entity
		// is not loaded there.
		Entity target = this.level().getEntity(this.entityData.get(ULTIMATE_FACING_TARGET).intValue());
		return target instanceof LivingEntity living && living.isAlive() ? living : null;
	}

	// Visual yaw turns towards the facing target at a limited rate per tick
	// and is interpolated between ticks.
	private long ultimateVisualYawTick = Long.MIN_VALUE;
	private float ultimateVisualYawPrevious;
	private float ultimateVisualYawCurrent;

	/**
	 * Returns a yaw in degrees for rendering, with partial as the fraction of the current tick.
	 * baseline is used to start fresh and to replace a non-finite desired angle. Turning is
	 * limited to 70 / 20 = 3.5 degrees per tick. Example: starting at 0 with a target due east
	 * (desired -90), the next tick's yaw is -3.5, and partial 0.5 gives -1.75.
	 */
	public float ultimateSampleVisualYaw(float partial, float baseline) {
		if (!this.isAlive() || this.isSleeping() || this.isPassenger()) {
			// Resetting the stamp makes the next live sample restart from baseline instead of
			// turning from a stale angle.
			this.ultimateVisualYawTick = Long.MIN_VALUE;
			return baseline;
		}
		if (!Float.isFinite(baseline))
			baseline = 0.0F;

		long now = this.tickCount;
		long elapsed = now - this.ultimateVisualYawTick;
		float turnRate = 70.0F;
		if (!Float.isFinite(turnRate) || turnRate <= 0.0F)
			turnRate = 180.0F;

		// The first sample, or one taken after tickCount went backwards, restarts from baseline.
		if (this.ultimateVisualYawTick != Long.MIN_VALUE && elapsed >= 0L) {
			if (elapsed > 0L) {
				this.ultimateVisualYawPrevious = this.ultimateVisualYawCurrent;
				// Turn by at most one tick's worth, however many ticks passed.
				elapsed = 1L;
			}
		} else {
			this.ultimateVisualYawPrevious = Mth.wrapDegrees(baseline);
			elapsed = 1L;
		}

		// The target yaw is recomputed once per tick; later samples in the same tick only
		// interpolate.
		if (this.ultimateVisualYawTick != now) {
			float desired = this.yBodyRot;
			LivingEntity facingTarget = this.ultimateFacingTarget();
			boolean targeted = false;
			if (facingTarget != null) {
				double dx = facingTarget.getX() - this.getX();
				double dz = facingTarget.getZ() - this.getZ();
				if (dx * dx + dz * dz > 1.0E-10D) {
					// atan2(-dx, dz) follows the game's yaw convention: a target at dz = 1 gives 0
					// and one at dx = 1 gives -90.
					desired = (float) Math.toDegrees(Math.atan2(-dx, dz));
					targeted = true;
				}
			}
			if (!Float.isFinite(desired))
				desired = baseline;
			float maximumTurn = turnRate / 20.0F * elapsed;
			// The wrapped difference turns the shorter way around, and the clamp limits the step
			// to maximumTurn.
			this.ultimateVisualYawCurrent = Mth.wrapDegrees(this.ultimateVisualYawPrevious
					+ Mth.clamp(Mth.wrapDegrees(desired - this.ultimateVisualYawPrevious), -maximumTurn, maximumTurn));
			this.ultimateVisualYawTick = now;
		}

		if (!Float.isFinite(partial))
			partial = 0.0F;
		float alpha = Mth.clamp(partial, 0.0F, 1.0F);
		// Interpolates along the shorter arc between the previous and current tick yaws.
		return Mth.wrapDegrees(this.ultimateVisualYawPrevious + Mth.wrapDegrees(this.ultimateVisualYawCurrent - this.ultimateVisualYawPrevious) * alpha);
	}
	@Override
	public void makeStuckInBlock(BlockState state, Vec3 multiplier) {
		// Cobwebs never slow this mob.
		if (state.getBlock() instanceof WebBlock) return;
		super.makeStuckInBlock(state, multiplier);
	}

	// Immunity duration in ticks from the global procedure, clamped to 0..12000.
	private int ultimateDamageTicks(double damageamount, DamageSource source) {
		Entity sourceentity = source == null ? null : source.getEntity();
		Entity entity = this;
		Level world = this.level();
		double x = this.getX();
		double y = this.getY();
		double z = this.getZ();
		double duration = GlobalDamageImmunityProcedure.execute(entity, sourceentity, damageamount);
		// Rounds and clamps the procedure's result; a non-finite result falls back to 10 ticks.
		// Example: 25.6 gives 26 and -5 gives 0.
		return Double.isFinite(duration) ? (int) Math.max(0L, Math.min(12000L, Math.round(duration))) : 10;
	}

	// Separate immunity windows for hits with and without a source entity.
	private static final class DamageImmunityWindow {
		/**
		 * expiresAt is the game time when the window's immunity ends; lastHit stores that window's
		 * lastHurt value.
		 */
		long expiresAt;
		float lastHit;
	}

	private final DamageImmunityWindow sourcedDamageWindow = new DamageImmunityWindow();
	private final DamageImmunityWindow unsourcedDamageWindow = new DamageImmunityWindow();
	/**
	 * The window whose timer invulnerableTime currently holds; null before the first hit.
	 */
	private DamageImmunityWindow currentDamageWindow;

	private boolean ultimateDamageHit(ServerLevel level, DamageSource source, float amount) {
		// Hits with a source entity and hits without one each use their own timer, so one kind of
		// hit does not block the other.
		DamageImmunityWindow window = source.getEntity() == null ? this.unsourcedDamageWindow : this.sourcedDamageWindow;
		DamageImmunityWindow previousWindow = this.currentDamageWindow;
		int previousTimer = this.invulnerableTime;
		float previousHit = this.lastHurt;
		long now = this.level().getGameTime();
		// On switching windows, the timer is rebuilt from that window's expiry, plus the 10-tick
		// offset used by vanilla's cooldown check. Example: expiresAt 115 at time 105 gives
		// invulnerableTime 20; an already expired window gives 0.
		if (window != previousWindow) {
			long remaining = Math.min(12000L, window.expiresAt - now);
			this.invulnerableTime = remaining > 0L ? (int) remaining + 10 : 0;
			this.lastHurt = window.lastHit;
		}
		this.currentDamageWindow = window;
		try {
			int before = this.invulnerableTime;
			float healthBefore = this.getHealth();
			// Values of 10 or below mean vanilla's cooldown is over, so the hit counts as fresh.
			boolean fresh = before <= 10 || source.is(DamageTypeTags.BYPASSES_COOLDOWN);
			boolean accepted = super.hurtServer(level, source, amount);
			// After a fresh hit lands, vanilla's cooldown is replaced by the procedure's duration,
			// using the actual health lost. Example: a duration of 15 sets invulnerableTime to 25,
			// which leaves 15 ticks of cooldown above the threshold; a duration of 0 removes the
			// cooldown.
			if (fresh && this.invulnerableTime > 10 && (accepted || this.invulnerableTime != before)) {
				double damageamount = Math.max(0.0D, (double) healthBefore - this.getHealth());
				int duration = this.ultimateDamageTicks(damageamount, source);
				this.invulnerableTime = duration == 0 ? 0 : duration + 10;
				window.expiresAt = now + duration;
			}
			// Saving lastHurt lets later hits during this window be compared with the hit that
			// opened it.
			window.lastHit = this.lastHurt;
			return accepted;
		} finally {
			this.currentDamageWindow = previousWindow;
			// If this hit used the other window, the timer and lastHurt of the window that was
			// active before are restored, so that window's cooldown is unaffected.
			if (previousWindow != null && previousWindow != window) {
				this.invulnerableTime = previousTimer;
				this.lastHurt = previousHit;
			}
		}
	}

	public float ultimateApplyDamageCap(float reduced) {
		return this.ultimateApplyDamageCap(reduced, null);
	}

	@Override
	public float ultimateApplyDamageCap(float reduced, DamageSource source) {
		// Damage of 1e9 or more and generic kill damage bypass the cap.
		if (reduced >= 1.0E9F || source != null && source.is(DamageTypes.GENERIC_KILL))
			return reduced;
		Entity sourceentity = source == null ? null : source.getEntity();
		if (reduced <= 0.0F || !Float.isFinite(reduced))
			return reduced;
		// Absorption is added to the cap, so absorption hearts are used up and health still loses
		// at most 60 per hit. Example: 100 damage with 10 absorption becomes 70; 5 damage with 10
		// absorption is returned unchanged.
		double absorption = Math.max(0.0F, this.getAbsorptionAmount());
		double damageamount = Math.max(0.0D, reduced - absorption);
		if (damageamount <= 0.0D)
			return reduced;
		Entity entity = this;
		Level world = this.level();
		double x = this.getX();
		double y = this.getY();
		double z = this.getZ();
		double cap = 60;
		if (!Double.isFinite(cap))
			return reduced;
		return (float) Math.min(reduced, Math.max(0.0D, cap) + absorption);
	}

	@Override
	public double movementAnimationMultiplier(String clip) {
		// NaN means no speed multiplier for this clip; only scurrying is scaled, from the per-tick
		// movement, while preview mode is off.
		if (clip == null || this.geckoPreviewActive())
			return Double.NaN;
		if ("animation.centipedeevictor.scurrying".equals(clip))
			return MovementAnimationAccess.factor(this.getX() - this.xo, this.getY() - this.yo, this.getZ() - this.zo, this.onClimbable(), 5.0D, 0.0D, 1.4D);
		return Double.NaN;
	}
	private static final EntityDataAccessor<Boolean> SPIDER_WALL_CONTACT = SynchedEntityData.defineId(CentipedeEvictorEntity.class, EntityDataSerializers.BOOLEAN);

	@Override
	public boolean onClimbable() {
		// Wall contact counts as climbable unless riding; this feeds vanilla climbing physics and
		// the climb branch of ultimateAnimationMoving.
		return super.onClimbable() || !this.isPassenger() && this.entityData.get(SPIDER_WALL_CONTACT);
	}

	/**
	 * Checked once when the class loads; when "awcapi" is loaded, the custom wall steering in
	 * steerAlongSpiderWall is also turned off.
	 */
	private static final boolean HAS_AWC_WALL_POSE_API = ModList.get().isLoaded("awcapi");

	// The fallback wall pose is used only when the "awcapi" mod is not loaded.
	public boolean isSpiderWallPoseActive() {
		return !HAS_AWC_WALL_POSE_API && this.isUsingSpiderWallClimb();
	}
	private static final EntityDataAccessor<Integer> SPIDER_WALL_FACE = SynchedEntityData.defineId(CentipedeEvictorEntity.class, EntityDataSerializers.INT);
	/**
	 * The dying target being timed, and the number of ticks it has been seen dying.
	 */
	private LivingEntity lastDeadAttackTarget;
	private int deadAttackTargetTicks;

	public Direction syncedSpiderWallFace() {
		int face = this.entityData.get(SPIDER_WALL_FACE);
		// -1 decodes to no face.
		return face < 0 ? null : Direction.from3DDataValue(face);
	}

	/**
	 * gap is the free distance to the wall in that direction, always below the probe reach.
	 */
	public record SpiderWallContact(Direction direction, double gap) { }

	public SpiderWallContact findSpiderWallContact() {
		return this.findSpiderWallContact(null);
	}

	/**
	 * Probes each horizontal side 0.125 blocks out; Shapes.collide returns how far the box can
	 * move before hitting a block. A free side returns the full reach and is skipped. A preferred
	 * face within reach wins at once; otherwise the nearest wins, and for equal gaps the first one
	 * checked is kept.
	 */
	public SpiderWallContact findSpiderWallContact(Direction preferred) {
		AABB box = this.getBoundingBox();
		Level level = this.level();
		double reach = 0.125D;
		double nearest = reach;
		Direction wall = null;
		for (Direction direction : Direction.Plane.HORIZONTAL) {
			AABB probe = box.expandTowards(direction.getStepX() * reach, 0.0D, direction.getStepZ() * reach);
			double gap = Math.abs(Shapes.collide(direction.getAxis(), box, level.getBlockCollisions(this, probe), direction.getAxisDirection().getStep() * reach));
			if (direction == preferred && gap < reach)
				return new SpiderWallContact(direction, gap);
			if (gap < nearest) {
				nearest = gap;
				wall = direction;
			}
		}
		return wall == null ? null : new SpiderWallContact(wall, nearest);
	}

	public boolean isUsingSpiderWallClimb() {
		return this.isAlive() && !this.isPassenger() && this.entityData.get(SPIDER_WALL_CONTACT);
	}

	// Moves along the wall plane in the look direction, biased upwards towards a
	// higher target, while pushing into the wall to stay in contact.
	private boolean steerAlongSpiderWall(Vec3 input) {
		// Returning false hands movement to vanilla travel: the same happens with the API mod
		// loaded, on the ground, in liquids, while ridden, while gliding or without wall contact.
		if (HAS_AWC_WALL_POSE_API || !this.isEffectiveAi() || this.onGround()
				|| this.isVehicle() || this.isInWater() || this.isInLava()
				|| this.isFallFlying() || !this.isUsingSpiderWallClimb())
			return false;
		double drive = Math.min(1.0D, Math.hypot(input.x, input.z));
		// Speed per tick scales with input strength and is capped at 0.2 blocks.
		double speed = Math.min(0.2D, this.getSpeed() * drive);
		if (speed < 0.001D)
			return false;
		SpiderWallContact contact = this.findSpiderWallContact();
		if (contact == null)
			return false;
		Direction wall = contact.direction();
		Vec3 look = this.getViewVector(1.0F);
		// Drops the look component that points into or away from the wall. Example: against an
		// east wall, X is dropped and the step runs along Z and Y.
		double tangentX = wall.getStepX() == 0 ? look.x : 0.0D;
		double tangentZ = wall.getStepZ() == 0 ? look.z : 0.0D;
		double tangentY = look.y;
		LivingEntity target = this.getTarget();
		if (target != null && target.isAlive() && target.getY() > this.getY()) {
			tangentX *= 0.65D;
			tangentZ *= 0.65D;
			tangentY += 0.25D;
		}
		double tangentLength = Math.sqrt(tangentX * tangentX + tangentY * tangentY + tangentZ * tangentZ);
		// Normalizes the tangent to the chosen speed; the 0.1 floor keeps a nearly zero tangent
		// from being scaled up into a large jump.
		double factor = speed / Math.max(0.1D, tangentLength);
		// Pushing the remaining gap plus 0.01 into the wall keeps the box touching it, so the
		// contact check next tick still finds the wall.
		double contactPush = contact.gap() + 0.01D;
		// Resetting fall distance on each wall step stops fall damage from building up while on
		// the wall.
		this.resetFallDistance();
		this.move(MoverType.SELF, new Vec3(tangentX * factor + wall.getStepX() * contactPush, tangentY * factor, tangentZ * factor + wall.getStepZ() * contactPush));
		// Clearing velocity stops gravity or leftover momentum from pulling the mob off the wall
		// between steps.
		this.setDeltaMovement(Vec3.ZERO);
		// Updates the walk animation values even though vanilla travel is skipped.
		this.calculateEntityAnimation(true);
		return true;
	}

	@Override
	public void travel(Vec3 input) {
		if (!this.steerAlongSpiderWall(input))
			super.travel(input);
	}

	// Drops creative or spectator players at once, and dying targets after three ticks.
	private void clearInvalidAttackTarget() {
		LivingEntity target = this.getTarget();
		// Creative or spectator players are dropped at once and the dying-target timer resets.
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
		// A different dying target restarts the count.
		if (target != this.lastDeadAttackTarget) {
			this.lastDeadAttackTarget = target;
			this.deadAttackTargetTicks = 0;
		}
		// The counter stops at 3, and the target is cleared on the third consecutive tick it is
		// seen dying.
		if (this.deadAttackTargetTicks < 3)
			++this.deadAttackTargetTicks;
		if (this.deadAttackTargetTicks >= 3)
			this.setTarget(null);
	}
}
