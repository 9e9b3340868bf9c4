/*
 * Defines a large wall-climbing spider monster with its own AI goals, damage rules, wall steering
 * and GeckoLib animation controllers. On each server tick it drops invalid targets, then
 * recomputes whether it touches a wall and on which face, and syncs both. As a result, onClimbable
 * and travel agree on client and server, and travel steers along the wall instead of moving
 * normally while contact holds. Incoming damage first runs a hurt procedure, then a list of
 * rejected sources, then one of two immunity windows that is swapped into the inherited
 * invulnerability timer around the inherited hit. Three animation controllers share
 * animationprocedure: a requested procedure clip stops the movement controller, and the procedure
 * controller clears the request when the clip ends.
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
import net.lanvirel.client.animation.MovementSpeedController;
import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.procedures.GlobalDamageImmunityProcedure;
import net.lanvirel.procedures.LanviRelSpawnConfigProcedure;
import net.lanvirel.procedures.ProwlMoveProcedure;
import net.lanvirel.procedures.SpiderProwlerEntityIsHurtProcedure;
import net.lanvirel.procedures.SpiderWanderOnInitialEntitySpawnProcedure;
import net.lanvirel.procedures.WanderTickProcedure;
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
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.ClimbOnTopOfPowderSnowGoal;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LeapAtTargetGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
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
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

public class SpiderProwlerEntity extends Monster implements DamageCapAccess, GeckoPreviewEntity, GeoEntity, MovementAnimationAccess, IdleAnimationAccess {
	/**
	 * When true, the preview clip plays once and holds its last frame; otherwise it loops.
	 */
	private boolean geckoPreviewOneShot;
	@Override
	public String geckoIdleAnimationName() {
		return "animation.spiderwander.idle";
	}
	@Override
	public void geckoSetPreviewOneShot(boolean once) {
		this.geckoPreviewOneShot = once;
	}
	/**
	 * Null means preview is off, "" is a static preview with no controller, and any other value is
	 * the clip played in preview.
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
	 * Each synchronized slot gets its default in defineSynchedData. Values set on the server are
	 * sent to clients.
	 */
	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.<Boolean>defineId(SpiderProwlerEntity.class, EntityDataSerializers.BOOLEAN);
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.<String>defineId(SpiderProwlerEntity.class, EntityDataSerializers.STRING);
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.<String>defineId(SpiderProwlerEntity.class, EntityDataSerializers.STRING);
	public static final EntityDataAccessor<Integer> DATA_ontheprowl = SynchedEntityData.<Integer>defineId(SpiderProwlerEntity.class, EntityDataSerializers.INT);
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	/**
	 * Latches once getAttackAnim turns positive. lastSwing holds the game time of the latch, for
	 * the 7 tick expiry in attackingPredicate.
	 */
	private boolean swinging;
	private long lastSwing;
	/**
	 * The requested procedure clip, read by the movement and procedure predicates; "empty" means
	 * none. setAnimation is the path that also writes the synced ANIMATION value.
	 */
	public String animationprocedure = "empty";
	/**
	 * The tick of the last real motion while climbing, or Long.MIN_VALUE for none. It is reset
	 * every time the entity is checked off a climbable surface.
	 */
	private long ultimateLastClimbMotionTick = Long.MIN_VALUE;
	/**
	 * While the climb check holds, motion is reported for 3 ticks after the last real movement.
	 * This keeps the clip from flickering when the entity pauses briefly on a wall. The lower and
	 * upper bounds also reject a tick counter that went backwards.
	 */
	private boolean ultimateAnimationMoving(boolean reported) {
		if (this.onClimbable()) {
			if (ultimateActualMotion(reported, this.getX() - this.xo, this.getY() - this.yo, this.getZ() - this.zo, true)) {
				this.ultimateLastClimbMotionTick = this.tickCount;
				return true;
			}
			if (this.ultimateLastClimbMotionTick <= this.tickCount && this.ultimateLastClimbMotionTick >= this.tickCount - 3L)
				return true;
		} else {
			this.ultimateLastClimbMotionTick = Long.MIN_VALUE;
		}
		// Off the wall, or on it after the 3 tick grace has run out, the current position deltas
		// decide. Climbing is passed as true here, so vertical motion alone also counts. Example:
		// dy of 0.01 gives 1e-4, which is above 1e-6.
		return ultimateActualMotion(reported, this.getX() - this.xo, this.getY() - this.yo, this.getZ() - this.zo, true);
	}
	/**
	 * Squared horizontal speed, plus vertical speed when climbing is true, must exceed 1e-6. That
	 * means more than 0.001 blocks per tick: dx = 0.001 with no other motion does not count. NaN
	 * or infinite deltas never count as motion.
	 */
	private static boolean ultimateActualMotion(boolean reported, double dx, double dy, double dz, boolean climbing) {
		return Double.isFinite(dx) && Double.isFinite(dy) && Double.isFinite(dz) && dx * dx + dz * dz + (climbing ? dy * dy : 0D) > 1.0E-6D;
	}

	public SpiderProwlerEntity(EntityType<SpiderProwlerEntity> type, Level world) {
		super(type, world);
		// Killing this entity drops 100 experience.
		this.xpReward = 100;
		this.setNoAi(false);
	}

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // The wall slots are defined alongside the rest, because baseTick and onClimbable read
        // them from the first tick.
        builder.define(SPIDER_WALL_CONTACT, false);
        builder.define(SPIDER_WALL_FACE, -1);
        builder.define(SHOOT, false);
        builder.define(ANIMATION, "undefined");
        builder.define(TEXTURE, "spiderwander");
        builder.define(DATA_ontheprowl, 0);
    }

	public void setTexture(String texture) {
		this.entityData.set(TEXTURE, texture);
	}

	public String getTexture() {
		return this.entityData.get(TEXTURE);
	}


	@Override
	protected PathNavigation createNavigation(Level world) {
		// Wall climber navigation lets paths continue up vertical surfaces, matching the wall
		// contact kept in baseTick.
		return new WallClimberNavigation(this, world);
	}

	@Override
	protected void registerGoals() {
		super.registerGoals();
		// Players are the only type this goal picks. The two true flags require sight and
		// reachability.
		this.targetSelector.addGoal(1, new NearestAttackableTargetGoal(this, Player.class, true, true));
		// Two melee goals share a chase speed of 1.2 and differ only in reach. The lower-numbered
		// goal is chosen first when both can run.
		this.goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.2, false) {
			@Override
			protected boolean canPerformAttack(LivingEntity entity) {
				// 5.29 is 2.3 squared.
				return this.isTimeToAttack() && this.mob.distanceToSqr(entity) < 5.29 && this.mob.getSensing().hasLineOfSight(entity);
			}
		});
		// Example: an own width of 2.0 and a target width of 0.6 give 4.6, a reach of about 2.14
		// blocks.
		this.goalSelector.addGoal(3, new MeleeAttackGoal(this, 1.2, false) {
			@Override
			protected boolean canPerformAttack(LivingEntity entity) {
				// Own width squared plus target width.
				return this.isTimeToAttack() && this.mob.distanceToSqr(entity) < (this.mob.getBbWidth() * this.mob.getBbWidth() + entity.getBbWidth()) && this.mob.getSensing().hasLineOfSight(entity);
			}
		});
		// Attackers become targets, and nearby mobs of the same type are alerted too.
		this.targetSelector.addGoal(4, new HurtByTargetGoal(this).setAlertOthers());
		this.goalSelector.addGoal(5, new LeapAtTargetGoal(this, 0.5f));
		this.goalSelector.addGoal(6, new ClimbOnTopOfPowderSnowGoal(this, this.level()));
		this.goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 20f));
		this.goalSelector.addGoal(8, new MoveBackToVillageGoal(this, 0.6, false));
		// Strolling also needs ProwlMoveProcedure to allow it for this entity.
		this.goalSelector.addGoal(9, new RandomStrollGoal(this, 1) {
			@Override
			public boolean canUse() {
				double x = SpiderProwlerEntity.this.getX();
				double y = SpiderProwlerEntity.this.getY();
				double z = SpiderProwlerEntity.this.getZ();
				Entity entity = SpiderProwlerEntity.this;
				Level world = SpiderProwlerEntity.this.level();
				return super.canUse() && ProwlMoveProcedure.execute(entity);
			}
		});
		this.goalSelector.addGoal(10, new FloatGoal(this));
	}


	@Override
	public SoundEvent getAmbientSound() {
		// The ambient sound is a mod sound id; the hurt and death sounds reuse the vanilla spider
		// sounds.
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("lanvirel:creepy_arthropod_large"));
	}

	@Override
	public SoundEvent getHurtSound(DamageSource source) {
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("entity.spider.hurt"));
	}

	@Override
	public SoundEvent getDeathSound() {
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("entity.spider.death"));
	}

	@Override
	public boolean hurtServer(ServerLevel level, DamageSource damagesource, float amount) {
		// The hurt procedure runs before the immunity checks, so it also fires for hits that are
		// then rejected.
		SpiderProwlerEntityIsHurtProcedure.execute(this.level(), this.getX(), this.getY(), this.getZ(), this);
		// Hits whose direct cause is a thrown potion or an area effect cloud are always rejected.
		if (damagesource.getDirectEntity() instanceof AbstractThrownPotion || damagesource.getDirectEntity() instanceof AreaEffectCloud || damagesource.typeHolder().is(NeoForgeMod.POISON_DAMAGE))
			return false;
		// Fall, cactus, lightning, wither and wither skull damage are rejected outright, before
		// any immunity window is read or changed.
		if (damagesource.is(DamageTypes.FALL))
			return false;
		if (damagesource.is(DamageTypes.CACTUS))
			return false;
		if (damagesource.is(DamageTypes.LIGHTNING_BOLT))
			return false;
		if (damagesource.is(DamageTypes.WITHER))
			return false;
		if (damagesource.is(DamageTypes.WITHER_SKULL))
			return false;
		// Sources that were not rejected go through the per-kind immunity windows.
		return ultimateDamageHit(level, damagesource, amount);
	}

	@Override
	public SpawnGroupData finalizeSpawn(ServerLevelAccessor world, DifficultyInstance difficulty, EntitySpawnReason reason, @Nullable SpawnGroupData livingdata) {
		SpawnGroupData retval = super.finalizeSpawn(world, difficulty, reason, livingdata);
		// The spawn procedure runs after the inherited finalization, and the inherited return
		// value is passed through unchanged.
		SpiderWanderOnInitialEntitySpawnProcedure.execute(world, this.getX(), this.getY(), this.getZ(), this);
		return retval;
	}

	@Override
	public void addAdditionalSaveData(ValueOutput compound) {
		super.addAdditionalSaveData(compound);
		compound.putString("Texture", this.getTexture());
		// These key names must match readAdditionalSaveData, or the values are lost on load.
		compound.putInt("Dataontheprowl", this.entityData.get(DATA_ontheprowl));
		compound.putString("AnimationProcedure", this.entityData.get(ANIMATION));
	}

	@Override
	public void readAdditionalSaveData(ValueInput compound) {
		super.readAdditionalSaveData(compound);
		// A missing key keeps the current value, which for a new entity is the default from
		// defineSynchedData.
		this.setTexture(compound.getStringOr("Texture", this.getTexture()));
		this.entityData.set(ANIMATION, compound.getStringOr("AnimationProcedure", this.entityData.get(ANIMATION)));
		this.entityData.set(DATA_ontheprowl, compound.getIntOr("Dataontheprowl", this.entityData.get(DATA_ontheprowl)));
	}

	@Override
	public void baseTick() {
        // Invalid targets are dropped before the inherited tick runs, so this tick's logic never
        // acts on them.
        if (!this.level().isClientSide()) this.clearInvalidAttackTarget();
        super.baseTick();
        if (!this.level().isClientSide()) {
            LivingEntity attackTarget = this.getTarget();
            // Wall contact is kept only while the target is absent, dead, or no more than 1 block
            // below this entity. A target further down makes it let go of the wall.
            boolean targetWithinClimbHeight = attackTarget == null || !attackTarget.isAlive()
                    || attackTarget.getY() >= this.getY() - 1.0;
            // Contact starts from the flag checked first. It persists while off the ground only if
            // a wall is still found. It is always false when riding.
            this.entityData.set(SPIDER_WALL_CONTACT,
                    (this.horizontalCollision || (this.entityData.get(SPIDER_WALL_CONTACT) && !this.onGround() && this.findSpiderWallContact() != null))
                    && !this.isPassenger() && targetWithinClimbHeight);
            // The previously synced face is preferred, so contact stays on the same wall. -1 means
            // no face.
            SpiderWallContact face = this.entityData.get(SPIDER_WALL_CONTACT)
                    ? this.findSpiderWallContact(this.syncedSpiderWallFace()) : null;
            this.entityData.set(SPIDER_WALL_FACE, face == null ? -1 : face.direction().ordinal());
        }
		// The wander procedure runs on both sides every tick. On the server it runs after the wall
		// state has been updated.
		WanderTickProcedure.execute(this.level(), this.getX(), this.getY(), this.getZ(), this);
        // Recomputing every tick keeps the bounding box in step with getDefaultDimensions.
        this.refreshDimensions();
	}

	@Override
	public EntityDimensions getDefaultDimensions(Pose pose) {
		// Every pose is 1.4 times the size the base call returns.
		return super.getDefaultDimensions(pose).scale(1.4f);
	}

	public static void init(RegisterSpawnPlacementsEvent event) {
		// REPLACE overrides any earlier placement rule for this type. Whether a spawn is allowed
		// is left to LanviRelSpawnConfigProcedure, given the block position.
		event.register(LanvirelModEntities.SPIDER_PROWLER.get(), SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
				(entityType, world, reason, pos, random) -> {
					int x = pos.getX();
					int y = pos.getY();
					int z = pos.getZ();
					return LanviRelSpawnConfigProcedure.execute(world, x, y, z);
				}, RegisterSpawnPlacementsEvent.Operation.REPLACE);
	}

	public static AttributeSupplier.Builder createAttributes() {
		// These values override the base mob attributes. Example: a knockback resistance of 0.7
		// leaves 30 percent of knockback.
		AttributeSupplier.Builder builder = Mob.createMobAttributes();
		builder = builder.add(Attributes.MOVEMENT_SPEED, 0.35);
		builder = builder.add(Attributes.MAX_HEALTH, 250);
		builder = builder.add(Attributes.ARMOR, 3);
		builder = builder.add(Attributes.ATTACK_DAMAGE, 13);
		builder = builder.add(Attributes.FOLLOW_RANGE, 35);
		builder = builder.add(Attributes.KNOCKBACK_RESISTANCE, 0.7);
		builder = builder.add(Attributes.ATTACK_KNOCKBACK, 2);
		builder = builder.add(Attributes.STEP_HEIGHT, 0.6);
		return builder;
	}

	/**
	 * The slot name that last set the procedure clip through setControllerAnimation, or "" for a
	 * direct setAnimation call or the unnamed slot.
	 */
	private String procedureControllerRequester = "";
	/**
	 * The tick of the last setAnimation call; Integer.MIN_VALUE until the first one.
	 */
	private int lastAnimationRequestTick = Integer.MIN_VALUE;
	/**
	 * True from the start of an attack clip until the attacking controller sees that clip finish.
	 */
	private boolean attackAnimationPlaying;
	public void setAnimation(String animation) {
		// This clears the owner here; setControllerAnimation sets it again afterwards, so the
		// order of those two steps matters.
		this.procedureControllerRequester = "";
		if (animation == null || animation.isBlank() || animation.equals("undefined")) animation = "empty";
		// The check against Integer.MIN_VALUE treats the first call as never a repeat.
		if (animation.equals(this.animationprocedure) && this.lastAnimationRequestTick != Integer.MIN_VALUE && this.tickCount - this.lastAnimationRequestTick <= 1) {
			this.lastAnimationRequestTick = this.tickCount;
		} else {
			this.lastAnimationRequestTick = this.tickCount;
			this.animationprocedure = animation;
			// Setting prevAnim to "empty" makes procedurePredicate treat the name as new, so the
			// clip restarts from its first frame.
			this.prevAnim = "empty";
			// Writing the synced value sends the name to clients. The local field is what the
			// predicates read.
			this.entityData.set(ANIMATION, animation);
		}
	}
	public void applySyncedControllerAnimations() {
	}
	public void setControllerAnimation(String controller, String animation) {
		// A null or blank name becomes "empty". A null controller becomes the unnamed slot "",
		// which may always clear.
		if (animation == null || animation.isBlank()) animation = "empty";
		String slot = controller == null ? "" : controller;
		switch (slot) {}
		// An "empty" request from a named slot that does not own the current clip is ignored, so
		// it cannot stop another slot's clip.
		if ("empty".equals(animation) && !slot.isBlank() && !slot.equals(this.procedureControllerRequester)) return;
		setAnimation(animation);
		this.procedureControllerRequester = slot;
	}
	private static boolean animationFinished(AnimationController<?> controller) {
		return controller.hasAnimationFinished();
	}
	/**
	 * Stopping the controller and forcing a reset lets the next clip set on it start fresh.
	 */
	private static void resetController(AnimationController<?> controller) {
		controller.stop();
		controller.forceAnimationReset();
	}
	private void playAnimation(AnimationController<?> controller, String clip, String mode) {
		RawAnimation animation = switch (mode) {
			case "LOOP" -> RawAnimation.begin().thenLoop(clip);
			case "HOLD" -> RawAnimation.begin().thenPlayAndHold(clip);
			case "DEFAULT" -> RawAnimation.begin().thenPlay(clip);
			// Any unrecognised mode plays the clip once.
			default -> RawAnimation.begin().then(clip, LoopType.PLAY_ONCE);
		};
		controller.setAnimation(animation);
	}

	private PlayState movementPredicate(AnimationTest<SpiderProwlerEntity> event) {
		// While a procedure clip runs, the movement controller stops so the two cannot both drive
		// the model.
		if (!this.animationprocedure.equals("empty"))
			return PlayState.STOP;
		// Death comes before every motion clip.
		if (this.isDeadOrDying()) {
			this.playAnimation(event.controller(), "animation.spiderwander.death", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		// Sprinting and moving while ridden both play the ceiling clip.
		if (this.isSprinting()) {
			this.playAnimation(event.controller(), "animation.spiderwander.ceiling", "LOOP");
			return PlayState.CONTINUE;
		}
		if (this.isVehicle() && ultimateAnimationMoving(event.isMoving())) {
			this.playAnimation(event.controller(), "animation.spiderwander.ceiling", "LOOP");
			return PlayState.CONTINUE;
		}
		if (ultimateAnimationMoving(event.isMoving())) {
			this.playAnimation(event.controller(), "animation.spiderwander.scurrying", "LOOP");
			return PlayState.CONTINUE;
		}
		this.playAnimation(event.controller(), "animation.spiderwander.idle", "LOOP");
		return PlayState.CONTINUE;
	}

	/**
	 * A swing latches for 7 game-time ticks. A started attack clip runs until it finishes before
	 * any new swing is considered.
	 */
	private PlayState attackingPredicate(AnimationTest<SpiderProwlerEntity> event) {
		// Attack progress for this frame; any positive value latches a swing.
		double d1 = this.getAttackAnim(event.renderState().getPartialTick());
		if (d1 > 0 && !this.swinging) {
			this.swinging = true;
			this.lastSwing = this.level().getGameTime();
		}
		// Example: a swing latched at game time 100 clears at 107.
		if (this.swinging && this.lastSwing + 7 <= this.level().getGameTime()) {
			this.swinging = false;
		}
		if (this.attackAnimationPlaying && !animationFinished(event.controller())) return PlayState.CONTINUE;
		if (this.attackAnimationPlaying) {
			this.attackAnimationPlaying = false;
			// Resetting after a finished clip lets the next swing start from its first frame.
			resetController(event.controller());
		}
		if (this.swinging) {
			this.attackAnimationPlaying = true;
			resetController(event.controller());
			this.playAnimation(event.controller(), "animation.spiderwander.attack", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		return PlayState.STOP;
	}

	/**
	 * The name the procedure controller last started. setAnimation sets it to "empty" to force a
	 * restart.
	 */
	private String prevAnim = "empty";
	/**
	 * This plays each requested clip once. When the clip finishes, the request returns to "empty"
	 * and the controller is reset. A new name resets the controller before playing.
	 */
	private PlayState procedurePredicate(AnimationTest<SpiderProwlerEntity> event) {
		String request = this.animationprocedure;
		if (request.equals("empty")) {
			this.prevAnim = "empty";
			// Resetting on every call while idle keeps the controller stopped, so a later request
			// starts from its first frame.
			resetController(event.controller());
			return PlayState.STOP;
		}
		if (!request.equals(this.prevAnim)) {
			resetController(event.controller());
			playAnimation(event.controller(), request, "DEFAULT");
			this.prevAnim = request;
			return PlayState.CONTINUE;
		}
		if (animationFinished(event.controller())) {
			// Clearing the field ends the request on whichever side runs this predicate; the
			// synced ANIMATION value is left as it was.
			this.animationprocedure = "empty";
			this.prevAnim = "empty";
			resetController(event.controller());
			return PlayState.STOP;
		}
		return PlayState.CONTINUE;
	}

	/**
	 * The inherited death tick is not called, so only the counter and the removal below happen
	 * here.
	 */
	protected void tickDeath() {
		++this.deathTime;
		// At the 18th increment the entity is removed as KILLED.
		if (this.deathTime == 18) {
			this.remove(net.minecraft.world.entity.Entity.RemovalReason.KILLED);
		}
	}

	/**
	 * Reads the synced clip name, which on clients follows the server's last setAnimation.
	 */
	public String getSyncedAnimation() {
		return this.entityData.get(ANIMATION);
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		// In preview, null means off and "" means static with no controller. Gameplay controllers
		// are never added in preview.
		if (geckoPreviewActive()) {
			if (!geckoPreviewStatic())
				data.add(new MovementSpeedController<>("preview", 0, event -> event.setAndContinue(this.geckoPreviewOneShot
						? RawAnimation.begin().thenPlayAndHold(this.geckoPreviewAnimation) : RawAnimation.begin().thenLoop(this.geckoPreviewAnimation))));
			return;
		}
		// All three controllers use 4 and share one particle handler for keyframe particles.
		data.add(new MovementSpeedController<>("movement", 4, this::movementPredicate)
				.setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new MovementSpeedController<>("attacking", 4, this::attackingPredicate)
				.setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new MovementSpeedController<>("procedure", 4, this::procedurePredicate)
				.setParticleKeyframeHandler(this::spawnKeyframeParticle));
	}

	/**
	 * Holds the effect strings already warned about. Because the set is static, each bad string is
	 * logged once per game session, not once per entity.
	 */
	private static final Set<String> UNKNOWN_PARTICLE_EFFECTS = ConcurrentHashMap.newKeySet();

	private void spawnKeyframeParticle(KeyFrameEvent<SpiderProwlerEntity, ParticleKeyframeData> event) {
		String effect = event.keyframeData().getEffect();
		Identifier id = Identifier.tryParse(effect);
		// Effects that are not valid ids, or not simple particle types, spawn nothing. Each
		// distinct string is warned about once; the set is shared across all instances and
		// threads.
		if (id != null && BuiltInRegistries.PARTICLE_TYPE.getValue(id) instanceof SimpleParticleType particle) {
			// Particles spawn at the entity's mid-height with zero velocity.
			this.level().addParticle(particle, this.getX(), this.getY() + this.getBbHeight() * 0.5, this.getZ(), 0, 0, 0);
		} else if (UNKNOWN_PARTICLE_EFFECTS.add(effect)) {
			LanvirelMod.LOGGER.warn("Particle keyframe effect \"{}\" in SpiderProwler animations is not a registered particle id, so nothing is spawned", effect);
		}
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}
	/**
	 * The tick of the last target step, with the yaw before and after that step, which partial
	 * ticks blend between.
	 */
	private long ultimateVisualYawTick = Long.MIN_VALUE;
	private float ultimateVisualYawPrevious;
	private float ultimateVisualYawCurrent;
	/**
	 * This limits how fast the rendered yaw turns. The step is rate / 20 per tick, so 180 gives 9
	 * degrees per tick. It resets when the entity is not alive, is sleeping or is a passenger, and
	 * then returns the baseline unchanged.
	 */
	public float ultimateSampleVisualYaw(float partial, float baseline) {
		if (!this.isAlive() || this.isSleeping() || this.isPassenger()) {
			this.ultimateVisualYawTick = Long.MIN_VALUE;
			return baseline;
		}
		if (!Float.isFinite(baseline)) baseline = 0.0F;
		long now = this.tickCount;
		long elapsed = now - this.ultimateVisualYawTick;
		float rate = 180F;
		if (!Float.isFinite(rate) || rate <= 0.0F) rate = 180F;
		// On the first sample, or if the tick counter went backwards, this starts from the
		// baseline. Elapsed is always treated as one tick, so a long gap never allows one large
		// jump.
		if (this.ultimateVisualYawTick == Long.MIN_VALUE || elapsed < 0L) {
			this.ultimateVisualYawPrevious = net.minecraft.util.Mth.wrapDegrees(baseline);
			elapsed = 1L;
		} else {
			if (elapsed > 0L) {
				this.ultimateVisualYawPrevious = this.ultimateVisualYawCurrent;
				elapsed = 1L;
			}
		}
		// The target advances at most once per tick. Later calls in the same tick only
		// interpolate.
		if (this.ultimateVisualYawTick != now) {
			float desired = this.yBodyRot;
			if (!Float.isFinite(desired)) desired = baseline;
			// Example: a previous yaw of 0 and a body yaw of 30 with a limit of 9 give a current
			// yaw of 9, and the next tick moves on toward 18.
			float limit = rate / 20.0F * (float) elapsed;
			this.ultimateVisualYawCurrent = net.minecraft.util.Mth.wrapDegrees(this.ultimateVisualYawPrevious + net.minecraft.util.Mth.clamp(
					net.minecraft.util.Mth.wrapDegrees(desired - this.ultimateVisualYawPrevious), -limit, limit));
			this.ultimateVisualYawTick = now;
		}
		if (!Float.isFinite(partial)) partial = 0.0F;
		// Partial is bounded to 0..1 before blending between the previous and current yaw;
		// non-finite partial counts as 0.
		return net.minecraft.util.Mth.wrapDegrees(this.ultimateVisualYawPrevious + net.minecraft.util.Mth.wrapDegrees(this.ultimateVisualYawCurrent
				- this.ultimateVisualYawPrevious) * net.minecraft.util.Mth.clamp(partial, 0.0F, 1.0F));
	}
	@Override
	public void makeStuckInBlock(BlockState state, Vec3 multiplier) {
		// Web blocks never slow this entity.
		if (state.getBlock() instanceof net.minecraft.world.level.block.WebBlock) return;
		super.makeStuckInBlock(state, multiplier);
	}
	/**
	 * The window length comes from GlobalDamageImmunityProcedure, given this entity, the attacking
	 * entity and the health lost.
	 */
	private int ultimateDamageTicks(double damageamount, DamageSource source) {
		Entity sourceentity = source == null ? null : source.getEntity();
		Entity entity = this;
		Level world = this.level();
		double x = this.getX();
		double y = this.getY();
		double z = this.getZ();
		double duration = GlobalDamageImmunityProcedure.execute(entity, sourceentity, damageamount);
		// Non-finite results fall back to 10 ticks. Finite ones are rounded and bounded to
		// 0..12000. Example: 3.6 gives 4, and 20000 gives 12000.
		return Double.isFinite(duration) ? (int) Math.max(0L, Math.min(DAMAGE_DURATION_CAP, Math.round(duration))) : 10;
	}
	private static final long DAMAGE_DURATION_CAP = 12000L; // 10 min @ 20 TPS
	/**
	 * The remaining immunity for one kind of damage: the game time it ends and the last amount the
	 * inherited logic recorded.
	 */
	private static final class DamageImmunityWindow {
		long expiresAt;
		float lastHit;
	}
	private final DamageImmunityWindow sourcedDamageWindow = new DamageImmunityWindow();
	private final DamageImmunityWindow unsourcedDamageWindow = new DamageImmunityWindow();
	/**
	 * The window whose values are loaded in the inherited timer fields right now, or null before
	 * the first hit.
	 */
	private DamageImmunityWindow currentDamageWindow;
	/**
	 * Server-side hits use two separate immunity windows: one for damage with a source entity and
	 * one for damage without. Before the hit, this window's remaining time and last-hit amount are
	 * swapped into the entity's own timer fields. Afterwards they are restored, so one kind of
	 * damage never opens or closes the window of the other. The client path skips all of this.
	 */
	private boolean ultimateDamageHit(ServerLevel level, DamageSource source, float amount) {
		// Damage with no entity behind it uses its own window, separate from damage dealt by an
		// entity.
		DamageImmunityWindow window = source.getEntity() == null ? this.unsourcedDamageWindow : this.sourcedDamageWindow;
		DamageImmunityWindow previousWindow = this.currentDamageWindow;
		int previousTimer = this.invulnerableTime;
		float previousHit = this.lastHurt;
		long now = this.level().getGameTime();
		if (window != previousWindow) {
			// The +10 keeps the timer above 10 while the window is open, so the inherited hurt
			// logic sees a cooldown in progress. Example: expiresAt is now + 15, so the timer
			// becomes 25. A window that has already ended gives 0.
			long remaining = Math.min(DAMAGE_DURATION_CAP, window.expiresAt - now);
			this.invulnerableTime = remaining > 0L ? (int) remaining + 10 : 0;
			this.lastHurt = window.lastHit;
		}
		this.currentDamageWindow = window;
		try {
			int before = this.invulnerableTime;
			float healthBefore = this.getHealth();
			// A hit counts as fresh only when the timer is at 10 or below, or when the source
			// carries the checked damage-type tag. Only a fresh hit that leaves the timer above 10
			// starts a new window.
			boolean fresh = before <= 10 || source.is(DamageTypeTags.BYPASSES_COOLDOWN);
			boolean accepted = super.hurtServer(level, source, amount);
			// Either the hit was taken or the inherited logic changed the timer anyway, so the hit
			// opens a window.
			if (fresh && this.invulnerableTime > 10 && (accepted || this.invulnerableTime != before)) {
				// Damage is measured as the health actually lost, never below 0, so reductions and
				// absorption are already taken out.
				double damageamount = Math.max(0D, healthBefore - this.getHealth());
				int duration = this.ultimateDamageTicks(damageamount, source);
				// A duration of 0 clears the timer outright. Example: a duration of 20 sets the
				// timer to 30 and expiresAt to now + 20.
				this.invulnerableTime = duration == 0 ? 0 : duration + 10;
				window.expiresAt = now + duration;
			}
			// This is recorded even for rejected hits, so the window remembers the last amount the
			// inherited logic compared against.
			window.lastHit = this.lastHurt;
			return accepted;
		} finally {
			// The earlier window's values are put back only when that window differs. On the first
			// hit there is none, so this window's values stay loaded.
			this.currentDamageWindow = previousWindow;
			if (previousWindow != null && previousWindow != window) {
				this.invulnerableTime = previousTimer;
				this.lastHurt = previousHit;
			}
		}
	}
	public float ultimateApplyDamageCap(float reduced) {
		// Without a source, only the amount checks apply.
		return this.ultimateApplyDamageCap(reduced, null);
	}
	/**
	 * Damage left after reduction is limited to 80 plus current absorption. Example: 200 with 10
	 * absorption gives 90. Amounts of 1e9 or more, the checked damage type, zero, negative and
	 * non-finite amounts pass through unchanged.
	 */
	public float ultimateApplyDamageCap(float reduced, DamageSource source) {
		if (reduced >= 1000000000F || source != null && source.is(DamageTypes.GENERIC_KILL))
			return reduced;
		Entity sourceentity = source == null ? null : source.getEntity();
		if (reduced <= 0F || !Float.isFinite(reduced))
			return reduced;
		// Negative absorption counts as 0.
		double absorption = Math.max(0F, this.getAbsorptionAmount());
		double damageamount = Math.max(0D, (double) reduced - absorption);
		// If absorption covers the whole hit, no cap is needed.
		if (damageamount <= 0D)
			return reduced;
		Entity entity = this;
		Level world = this.level();
		double x = this.getX();
		double y = this.getY();
		double z = this.getZ();
		double cap = 80D;
		if (!Double.isFinite(cap))
			return reduced;
		// Example: 50 with no absorption is under the cap and comes back unchanged.
		return (float) Math.min(reduced, Math.max(0D, cap) + absorption);
	}
	@Override
	public double movementAnimationMultiplier(String clip) {
		// Only the scurrying clip is scaled by movement. A preview, a null clip and every other
		// clip give NaN.
		if (clip == null || this.geckoPreviewActive())
			return Double.NaN;
		if ("animation.spiderwander.scurrying".equals(clip)) {
			return MovementAnimationAccess.factor(this.getX() - this.xo, this.getY() - this.yo, this.getZ() - this.zo, true, 5D, 0D, 1.5D);
		}
		return Double.NaN;
	}

	// Spider wall climbing. Wall contact and face are synchronized to clients.
	private static final net.minecraft.network.syncher.EntityDataAccessor<Boolean> SPIDER_WALL_CONTACT = SynchedEntityData.<Boolean>defineId(
			SpiderProwlerEntity.class, EntityDataSerializers.BOOLEAN);
	@Override
	public boolean onClimbable() {
		// Wall contact counts as climbable only while not riding. Otherwise the inherited check
		// alone decides.
		return super.onClimbable() || !this.isPassenger() && this.entityData.get(SPIDER_WALL_CONTACT);
	}
	/**
	 * This is read once when the class loads.
	 */
	private static final boolean HAS_AWC_WALL_POSE_API = ModList.get().isLoaded("awcapi");
	/**
	 * The wall pose is reported only when the awcapi mod is absent.
	 */
	public boolean isSpiderWallPoseActive() {
		return !HAS_AWC_WALL_POSE_API && this.isUsingSpiderWallClimb();
	}
	private static final net.minecraft.network.syncher.EntityDataAccessor<Integer> SPIDER_WALL_FACE = SynchedEntityData.<Integer>defineId(
			SpiderProwlerEntity.class, EntityDataSerializers.INT);
	/**
	 * Gap is the distance to the wall on that side, below 0.125.
	 */
	public record SpiderWallContact(net.minecraft.core.Direction direction, double gap) {
	}
	public Direction syncedSpiderWallFace() {
		int face = this.entityData.get(SPIDER_WALL_FACE);
		// Negative values mean no face; baseTick writes -1 when there is no wall.
		return face < 0 ? null : Direction.from3DDataValue(face);
	}
	public SpiderWallContact findSpiderWallContact() {
		return this.findSpiderWallContact(null);
	}
	/**
	 * This probes 0.125 blocks out on each horizontal side. The preferred face wins whenever its
	 * gap is under 0.125, even if another face is nearer. Otherwise the nearest face wins, and
	 * null means no side is within reach.
	 */
	public SpiderWallContact findSpiderWallContact(Direction preferred) {
		AABB box = this.getBoundingBox();
		Level level = this.level();
		double reach = 0.125D;
		double nearest = reach;
		Direction wall = null;
		// Only a strictly smaller gap replaces the best so far, so ties go to the side that comes
		// first in horizontal order.
		for (Direction direction : Direction.Plane.HORIZONTAL) {
			AABB probe = box.expandTowards(direction.getStepX() * reach, 0.0D, direction.getStepZ() * reach);
			// The result is how far the box can move toward that side before it hits a block. A
			// wall flush against the box gives 0, and open space gives the full 0.125.
			double gap = Math.abs(Shapes.collide(direction.getAxis(), box, level.getBlockCollisions(this, probe), direction.getAxisDirection().getStep() * reach));
			if (direction == preferred && gap < reach) return new SpiderWallContact(direction, gap);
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

	/**
	 * Steering along the wall is skipped when the AWC wall API is loaded, and in the other states
	 * checked here; the caller then falls back to normal travel.
	 */
	private boolean steerAlongSpiderWall(Vec3 input) {
		if (HAS_AWC_WALL_POSE_API || !this.isEffectiveAi() || this.onGround() || this.isVehicle() || this.isInWater()
				|| this.isInLava() || this.isFallFlying() || !this.isUsingSpiderWallClimb())
			return false;
		double drive = Math.min(1.0D, Math.hypot(input.x, input.z));
		// Input strength is capped at 1 and speed at 0.20 blocks per tick. Below 0.001 nothing is
		// done.
		double speed = Math.min(0.20D, this.getSpeed() * drive);
		if (speed < 0.001D) return false;
		SpiderWallContact contact = this.findSpiderWallContact();
		if (contact == null) return false;
		Direction wall = contact.direction();
		Vec3 look = this.getViewVector(1.0F);
		// The look component pointing into the wall is dropped, so motion follows the wall
		// surface.
		double tangentX = wall.getStepX() == 0 ? look.x : 0.0D;
		double tangentZ = wall.getStepZ() == 0 ? look.z : 0.0D;
		double tangentY = look.y;
		LivingEntity target = this.getTarget();
		// With a living target above, horizontal motion is cut to 65% and 0.25 is added upward, so
		// the climb heads toward the target.
		if (target != null && target.isAlive() && target.getY() > this.getY()) {
			tangentX *= 0.65D;
			tangentZ *= 0.65D;
			tangentY += 0.25D;
		}
		double tangentLength = Math.sqrt(tangentX * tangentX + tangentY * tangentY + tangentZ * tangentZ);
		// Tangent length is floored at 0.1 to avoid a huge factor. Example: length 0.05 with speed
		// 0.2 gives factor 2, not 4.
		double factor = speed / Math.max(0.1D, tangentLength);
		// Moving the gap plus 0.01 toward the wall keeps the collision touching it on the next
		// probe.
		double contactPush = contact.gap() + 0.01D;
		// Fall distance is cleared so that wall steering never builds up a fall.
		this.resetFallDistance();
		this.move(MoverType.SELF, new Vec3(
				tangentX * factor + wall.getStepX() * contactPush,
				tangentY * factor,
				tangentZ * factor + wall.getStepZ() * contactPush));
		// Velocity is zeroed because the move above already happened; leftover velocity would push
		// the entity off the wall.
		this.setDeltaMovement(Vec3.ZERO);
		// Limb animation is updated as if the entity were walking, since the move did not go
		// through normal travel.
		this.calculateEntityAnimation(true);
		return true;
	}

	@Override
	public void travel(Vec3 input) {
		// Normal travel runs only when wall steering returns false.
		if (!this.steerAlongSpiderWall(input)) super.travel(input);
	}

	/**
	 * The dead target being counted, and how many ticks in a row it has stayed dead, capped at 3.
	 */
	private LivingEntity lastDeadAttackTarget;
	private int deadAttackTargetTicks;
	/**
	 * Players of the two checked kinds are dropped at once. A dead target is dropped after 3
	 * consecutive ticks, and the count restarts whenever the target changes.
	 */
	private void clearInvalidAttackTarget() {
		LivingEntity target = this.getTarget();
		if (target instanceof Player player && (player.isCreative() || player.isSpectator())) {
			this.lastDeadAttackTarget = null;
			this.deadAttackTargetTicks = 0;
			this.setTarget(null);
		} else if (target != null && target.isDeadOrDying()) {
			if (target != this.lastDeadAttackTarget) {
				this.lastDeadAttackTarget = target;
				this.deadAttackTargetTicks = 0;
			}
			// Example: a target dead on ticks 1, 2 and 3 is dropped on tick 3.
			if (this.deadAttackTargetTicks < 3) this.deadAttackTargetTicks++;
			if (this.deadAttackTargetTicks >= 3) this.setTarget(null);
		} else {
			this.lastDeadAttackTarget = null;
			this.deadAttackTargetTicks = 0;
		}
	}

}
