/*
 * Defines a spider-based mob that climbs walls using its own synced contact state and steering,
 * shrugs off several damage types, and drives three GeckoLib animation controllers. On the server,
 * each baseTick first drops invalid targets. It then recomputes the wall-contact flag and wall
 * face into synced data, which both sides read through onClimbable and isSpiderWallPoseActive.
 * travel tries steerAlongSpiderWall first and falls back to normal Spider movement. The plain
 * field animationprocedure is shared state: setAnimation and setControllerAnimation write it,
 * movementPredicate stands aside while it is not "empty", and procedurePredicate plays it and
 * resets it when a play-once clip ends. In preview mode, registerControllers installs at most one
 * preview controller instead of the three gameplay controllers.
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
import net.lanvirel.client.animation.TransitionAnimationController;
import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.procedures.LanviRelSpawnConfigProcedure;
import net.lanvirel.procedures.BeetleBulwarkEntityDiesProcedure;
import net.lanvirel.procedures.BeetleBulwarkOnInitialEntitySpawnProcedure;
import net.lanvirel.procedures.RhinoBeetleEntityTickProcedure;
import net.minecraft.core.Direction;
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
import net.minecraft.world.entity.monster.spider.Spider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.throwableitemprojectile.AbstractThrownPotion;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

public class BeetleBulwarkEntity extends Spider implements GeckoPreviewEntity, GeoEntity, IdleAnimationAccess {

    /**
     * Chooses between thenPlayAndHold and thenLoop in the preview controller, and is read every
     * time that controller's predicate runs.
     */
    private boolean geckoPreviewOneShot;

    @Override
    public String geckoIdleAnimationName() {
        // The same clip name that movementPredicate falls back to when nothing else applies.
        return "animation.beetlerhino.idle";
    }

    /** Play the preview animation once and hold the last frame instead of looping. */
    public void geckoSetPreviewOneShot(boolean once) {
        this.geckoPreviewOneShot = once;
    }

    /**
     * Three states: null means no preview, "" means a static preview with no controller at all,
     * and any other value is the clip name the preview controller plays.
     */
    private String geckoPreviewAnimation = null;
    private float geckoPreviewScale = 1.0F;

    public void geckoSetPreviewScale(float s) {
        this.geckoPreviewScale = s;
    }

    public float geckoPreviewScale() {
        return geckoPreviewScale;
    }

    public void geckoPreviewConfigure(String animation) {
        // A null argument becomes "", so configuring with null still turns preview on, but as the
        // static kind.
        this.geckoPreviewAnimation = animation == null ? "" : animation;
    }

    public boolean geckoPreviewActive() {
        return geckoPreviewAnimation != null;
    }

    /**
     * When this is true, registerControllers adds no controller, so nothing animates the preview
     * model.
     */
    public boolean geckoPreviewStatic() {
        return "".equals(geckoPreviewAnimation);
    }

    public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.defineId(BeetleBulwarkEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Synced copy of the animation name. setAnimation writes it and it is saved under
     * "AnimationProcedure", but the predicates read the plain field animationprocedure instead.
     */
    public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.defineId(BeetleBulwarkEntity.class, EntityDataSerializers.STRING);
    /**
     * Defaults to "scarab2", both when defined here and when a save has no "Texture" key.
     */
    public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.defineId(BeetleBulwarkEntity.class, EntityDataSerializers.STRING);
    /**
     * Defined with 1 but read back as 0 when a save lacks "Datarandsize"; apart from saving,
     * nothing in this class reads it.
     */
    public static final EntityDataAccessor<Integer> DATA_randsize = SynchedEntityData.defineId(BeetleBulwarkEntity.class, EntityDataSerializers.INT);
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * swinging and lastSwing latch one attack swing for 7 game ticks inside attackingPredicate, so
     * the attack clip is not re-triggered while getAttackAnim is still above zero.
     */
    private boolean swinging;
    private boolean lastloop;
    private long lastSwing;
    /**
     * "empty" means no procedure clip is active; any other value blocks movementPredicate and is
     * played by procedurePredicate.
     */
    public String animationprocedure = "empty";
    // Which controller last set the animation. Only that controller may reset it to "empty",
    // so another controller's finished state cannot cut off a clip it does not own.
    private String procedureControllerRequester = "";
    // Last tick with real motion while climbing; the moving state is kept for a few ticks
    // afterwards so the climb animation does not flicker between walking and idle.
    private long ultimateLastClimbMotionTick = Long.MIN_VALUE;

    /**
     * While climbing, real motion stamps the tick, and the moving state then holds for 3 more
     * ticks; for example, with motion last seen at tick 100, ticks 101 to 103 still count as
     * moving and tick 104 does not. Leaving the wall clears the stamp, so a later climb starts
     * with no grace period. Off the wall, only horizontal motion counts.
     */
    private boolean ultimateAnimationMoving(boolean animationMoving) {
        if (this.onClimbable()) {
            if (ultimateActualMotion(
                animationMoving,
                this.getX() - this.xo,
                this.getY() - this.yo,
                this.getZ() - this.zo,
                true
            )) {
                this.ultimateLastClimbMotionTick = this.tickCount;
                return true;
            }
            if (this.ultimateLastClimbMotionTick <= this.tickCount
                && this.ultimateLastClimbMotionTick >= this.tickCount - 3L) {
                return true;
            }
        } else {
            this.ultimateLastClimbMotionTick = Long.MIN_VALUE;
        }
        return ultimateActualMotion(
            animationMoving,
            this.getX() - this.xo,
            this.getY() - this.yo,
            this.getZ() - this.zo,
            this.onClimbable()
        );
    }

    /**
     * The threshold is a squared distance, roughly 0.001 blocks per tick; for example x=0.0008 and
     * z=0 give 6.4e-7, which counts as still. Any non-finite delta also counts as still.
     */
    private static boolean ultimateActualMotion(boolean animationMoving, double x, double y, double z, boolean climbing) {
        // The controller's own moving flag is ignored; only the actual position change counts,
        // including vertical motion while climbing.
        return Double.isFinite(x)
            && Double.isFinite(y)
            && Double.isFinite(z)
            && (x * x + z * z + (climbing ? y * y : 0.0)) > 1.0E-6;
    }

    public BeetleBulwarkEntity(EntityType<BeetleBulwarkEntity> type, Level world) {
        // No experience is dropped, and AI is explicitly enabled.
        super(type, world);
        xpReward = 0;
        setNoAi(false);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // The two wall accessors are defined here together with the class's own values, because
        // entityData can only get and set accessors that were defined in this builder.
        builder.define(SPIDER_WALL_CONTACT, false);
        builder.define(SPIDER_WALL_FACE, -1);
        builder.define(SHOOT, false);
        builder.define(ANIMATION, "undefined");
        builder.define(TEXTURE, "scarab2");
        builder.define(DATA_randsize, 1);
    }

    public void setTexture(String texture) {
        this.entityData.set(TEXTURE, texture);
    }

    public String getTexture() {
        return this.entityData.get(TEXTURE);
    }

    @Override
    protected PathNavigation createNavigation(Level world) {
        // Spider-style climber navigation, so paths may lead up walls, which the wall-contact
        // logic in baseTick and travel then carries out.
        return new WallClimberNavigation(this, world);
    }

    @Override
    protected void registerGoals() {
        // Spider's own goals stay registered; the goals below are added to the same selectors at
        // their own priorities.
        super.registerGoals();
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this).setAlertOthers());
        // Targets BeetleTickMiteEntity only when it can be both seen and reached.
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, BeetleTickMiteEntity.class, true, true));
        this.goalSelector.addGoal(3, new MeleeAttackGoal(this, 0.6, true) {
            @Override
            protected boolean canPerformAttack(LivingEntity entity) {
                // 0.49 is a squared distance, so a hit lands only within 0.7 blocks, once the
                // attack cooldown is ready and the target is in line of sight.
                return this.isTimeToAttack() && this.mob.distanceToSqr(entity) < 0.49 && this.mob.getSensing().hasLineOfSight(entity);
            }
        });
        this.goalSelector.addGoal(4, new LeapAtTargetGoal(this, 0.5f));
        this.goalSelector.addGoal(5, new MoveBackToVillageGoal(this, 0.6, false));
        this.goalSelector.addGoal(6, new RandomStrollGoal(this, 0.5));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        this.goalSelector.addGoal(8, new FloatGoal(this));
    }

    public SoundEvent getAmbientSound() {
        // Looked up by id in the sound registry on every call.
        return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("lanvirel:creepy_arthropod_tiny"));
    }

    public SoundEvent getHurtSound(DamageSource ds) {
        return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("entity.generic.hurt"));
    }

    public SoundEvent getDeathSound() {
        return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("entity.generic.death"));
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource damagesource, float amount) {
        // Each rejected type returns false before super runs, so no damage and no hurt effects
        // apply. The rejected sources are fire, potions, lingering clouds, poison, falling,
        // cactus, explosions and wither.
        if (damagesource.is(DamageTypes.IN_FIRE))
            return false;
        if (damagesource.getDirectEntity() instanceof AbstractThrownPotion || damagesource.getDirectEntity() instanceof AreaEffectCloud || damagesource.typeHolder().is(NeoForgeMod.POISON_DAMAGE))
            return false;
        if (damagesource.is(DamageTypes.FALL))
            return false;
        if (damagesource.is(DamageTypes.CACTUS))
            return false;
        if (damagesource.is(DamageTypes.EXPLOSION) || damagesource.is(DamageTypes.PLAYER_EXPLOSION))
            return false;
        if (damagesource.is(DamageTypes.WITHER) || damagesource.is(DamageTypes.WITHER_SKULL))
            return false;
        return super.hurtServer(level, damagesource, amount);
    }

    @Override
    public boolean ignoreExplosion(Explosion explosion) {
        return true;
    }

    @Override
    public boolean fireImmune() {
        return true;
    }

    @Override
    public void die(DamageSource source) {
        super.die(source);
        // The death procedure runs after vanilla death handling, at the position the entity died.
        BeetleBulwarkEntityDiesProcedure.execute(this.level(), this.getX(), this.getY(), this.getZ(), this);
    }

    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor world, DifficultyInstance difficulty, EntitySpawnReason reason, @Nullable SpawnGroupData livingdata) {
        SpawnGroupData retval = super.finalizeSpawn(world, difficulty, reason, livingdata);
        // The spawn procedure runs after super has finished initialising, and super's group data
        // is passed through unchanged.
        BeetleBulwarkOnInitialEntitySpawnProcedure.execute(world, this.getX(), this.getY(), this.getZ(), this);
        return retval;
    }

    @Override
    public void addAdditionalSaveData(ValueOutput valueOutput) {
        super.addAdditionalSaveData(valueOutput);
        valueOutput.putString("Texture", this.getTexture());
        valueOutput.putInt("Datarandsize", this.entityData.get(DATA_randsize));
        // Saves the synced ANIMATION value, not the live animationprocedure field.
        valueOutput.putString("AnimationProcedure", this.entityData.get(ANIMATION));
    }

    @Override
    public void readAdditionalSaveData(ValueInput valueInput) {
        super.readAdditionalSaveData(valueInput);
        this.setTexture(valueInput.getStringOr("Texture", "scarab2"));
        // Only the synced ANIMATION is restored; animationprocedure keeps its constructor value of
        // "empty".
        this.entityData.set(ANIMATION, valueInput.getStringOr("AnimationProcedure", "undefined"));
        this.entityData.set(DATA_randsize, valueInput.getIntOr("Datarandsize", 0));
    }

    @Override
    public void baseTick() {
        // Drop creative/spectator players and dead targets before the regular tick runs.
        if (!this.level().isClientSide()) {
            this.clearInvalidAttackTarget();
        }
        super.baseTick();
        if (!this.level().isClientSide()) {
            LivingEntity target = this.getTarget();
            // Climbing is allowed unless a live target is more than 1 block below; for example, at
            // y=70 a target at 68.5 fails 68.5 >= 69, so contact is dropped and the beetle comes
            // off the wall.
            boolean targetWithinClimbHeight = target == null
                || !target.isAlive()
                || target.getY() >= this.getY() - 1.0;
            // A horizontal collision starts contact. Once set, contact is kept while airborne as
            // long as some wall lies within 0.125 blocks. It is always cleared while riding or
            // when a target is below the climb height.
            this.entityData.set(SPIDER_WALL_CONTACT,
                (this.horizontalCollision
                    || this.entityData.get(SPIDER_WALL_CONTACT)
                        && !this.onGround()
                        && this.findSpiderWallContact() != null)
                    && !this.isPassenger()
                    && targetWithinClimbHeight
            );
            // Passing the last synced face makes findSpiderWallContact keep that face while it
            // still touches, so a beetle at a corner touching two walls does not switch faces
            // between ticks.
            SpiderWallContact contact = this.entityData.get(SPIDER_WALL_CONTACT)
                ? this.findSpiderWallContact(this.syncedSpiderWallFace())
                : null;
            // The ordinal is decoded by syncedSpiderWallFace with from3DDataValue, which uses the
            // same 0 to 5 order for Direction; -1 means no face.
            this.entityData.set(SPIDER_WALL_FACE, contact == null ? -1 : contact.direction().ordinal());
        }
        // Runs on both client and server every tick, after all the vanilla base updates.
        RhinoBeetleEntityTickProcedure.execute(this.level(), this.getX(), this.getY(), this.getZ(), this);
        // The bounding box is recomputed every tick, so a changed pose or scale applies
        // immediately.
        this.refreshDimensions();
    }

    @Override
    public EntityDimensions getDefaultDimensions(Pose pose) {
        // 0.8 times the Spider size, with the eye height fixed at 0.4 blocks.
        return super.getDefaultDimensions(pose).scale(0.8F).withEyeHeight(0.4F);
    }

    @Override
    public void aiStep() {
        super.aiStep();
        // Advances the swing progress that getAttackAnim reports to attackingPredicate.
        this.updateSwingTime();
    }

    public static void init(RegisterSpawnPlacementsEvent event) {
        // REPLACE overrides any earlier placement rule for this type, and the block-coordinate
        // check is left entirely to the spawn config procedure.
        event.register(LanvirelModEntities.BEETLE_BULWARK.get(), SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (entityType, world, reason, pos, random) -> {
            int x = pos.getX();
            int y = pos.getY();
            int z = pos.getZ();
            return LanviRelSpawnConfigProcedure.execute(world, x, y, z);
        }, RegisterSpawnPlacementsEvent.Operation.REPLACE);
    }



    public static AttributeSupplier.Builder createAttributes() {
        AttributeSupplier.Builder builder = Mob.createMobAttributes();
        // These values are layered over the defaults from Mob.createMobAttributes.
        builder = builder.add(Attributes.MOVEMENT_SPEED, 0.27);
        builder = builder.add(Attributes.MAX_HEALTH, 30);
        builder = builder.add(Attributes.ARMOR, 5);
        builder = builder.add(Attributes.ATTACK_DAMAGE, 2);
        builder = builder.add(Attributes.FOLLOW_RANGE, 30);
        builder = builder.add(Attributes.TEMPT_RANGE, 10.0);
        builder = builder.add(Attributes.STEP_HEIGHT, 0.6);
        builder = builder.add(Attributes.KNOCKBACK_RESISTANCE, 0.3);
        builder = builder.add(Attributes.ATTACK_KNOCKBACK, 1.5);
        return builder;
    }

    /**
     * Checks run in order: moving on a wall or on the ground gives scurrying, then dying gives
     * death, then water gives scurrying, then being airborne off a wall gives flying, and anything
     * else gives idle. Returning STOP while a procedure clip is active leaves the model to the
     * procedure controller.
     */
    private PlayState movementPredicate(AnimationTest<BeetleBulwarkEntity> event) {
        // Movement, death and idle animations only play while no procedure animation is active.
        if (animationprocedure.equals("empty")) {
            if (this.ultimateAnimationMoving(event.isMoving()) && (this.isSpiderWallPoseActive() || onGround())) {
                return event.setAndContinue(RawAnimation.begin().thenLoop("animation.beetlerhino.scurrying"));
            }
            if (this.isDeadOrDying()) {
                return event.setAndContinue(RawAnimation.begin().thenPlay("animation.beetlerhino.death"));
            }
            if (this.isInWater()) {
                return event.setAndContinue(RawAnimation.begin().thenLoop("animation.beetlerhino.scurrying"));
            }
    		else if (!this.isSpiderWallPoseActive() && !onGround())
    			return event.setAndContinue(RawAnimation.begin().thenLoop("animation.beetlerhino.flying"));
            return event.setAndContinue(RawAnimation.begin().thenLoop("animation.beetlerhino.idle"));
        }
        return PlayState.STOP;
    }

    private PlayState attackingPredicate(AnimationTest<BeetleBulwarkEntity> event) {
        // Starts the latch on the first frame where the swing is under way and records the game
        // time.
        if (getAttackAnim(event.renderState().getPartialTick()) > 0f && !this.swinging) {
            this.swinging = true;
            this.lastSwing = this.level().getGameTime();
        }
        // For example, a swing seen at game time 500 stays latched until time 507, when 500 + 7 <=
        // 507 releases it.
        if (this.swinging && this.lastSwing + 7L <= this.level().getGameTime()) {
            this.swinging = false;
        }
        // The attack clip starts only when nothing is playing or the last clip has finished, so a
        // swing during a running attack does not restart it.
        if (this.swinging && (event.controller().getCurrentAnimationPoint() == null || hasAnimationPlaybackFinished(event.controller()))) {
            TransitionAnimationController.play(event.controller(), RawAnimation.begin().then("animation.beetlerhino.attack", LoopType.PLAY_ONCE));
            return PlayState.CONTINUE;
        } else {
            if (hasAnimationPlaybackFinished(event.controller())) {
                return PlayState.STOP;
            }
            // Keeps the current clip until it finishes; with no clip at all, the controller stops.
            return (event.controller().getCurrentAnimationPoint() == null) ? PlayState.STOP : PlayState.CONTINUE;
        }
    }

    // Procedure animations are started once when animationprocedure changes; once a play-once
    // clip has finished, animationprocedure is reset to "empty".
    String prevAnim = "empty";

    /**
     * For example, after setAnimation("x") the next call sees "x" differ from prevAnim "empty",
     * plays it and stores it. Later calls continue until hasPlayOnceAnimationFinished reports
     * true, then both fields reset to "empty". Re-requesting the same name while it plays does not
     * restart it, and a looping or held clip never resets by itself.
     */
    private PlayState procedurePredicate(AnimationTest<BeetleBulwarkEntity> event) {
        if (animationprocedure.equals("empty")) {
            prevAnim = "empty";
            return PlayState.STOP;
        } else if (!animationprocedure.equals(prevAnim)) {
            TransitionAnimationController.play(event.controller(), RawAnimation.begin().thenPlay(animationprocedure));
            prevAnim = animationprocedure;
        } else if (hasPlayOnceAnimationFinished(event.controller())) {
            animationprocedure = "empty";
            prevAnim = "empty";
            return PlayState.STOP;
        }
        return PlayState.CONTINUE;
    }

    private static boolean hasAnimationPlaybackFinished(AnimationController<?> animationController) {
        // A clip also counts as finished when its animation point is done and no bones are still
        // moving, even if the controller has not yet flagged it.
        if (animationController.hasAnimationFinished()) {
            return true;
        }
        AnimationPoint animationPoint = animationController.getCurrentAnimationPoint();
        return animationPoint != null && animationPoint.hasFinished() && !animationController.isAnimatingBones();
    }

    private static boolean hasPlayOnceAnimationFinished(AnimationController<?> animationController) {
        if (!hasAnimationPlaybackFinished(animationController)) {
            return false;
        }

        AnimationPoint animationPoint = animationController.getCurrentAnimationPoint();
        if (animationPoint == null) {
            return true;
        }

        // DEFAULT defers to the loop type stored in the animation itself; LOOP and
        // HOLD_ON_LAST_FRAME clips never count as finished, so they are never auto-reset.
        LoopType loopType = animationPoint.loopType();
        if (loopType == LoopType.DEFAULT) {
            loopType = animationPoint.animation().loopType();
        }
        return loopType != LoopType.HOLD_ON_LAST_FRAME && loopType != LoopType.LOOP;
    }

    @Override
    protected void tickDeath() {
        // Replaces the inherited death timing: the entity is removed as KILLED when the counter
        // reaches exactly 20, giving the death clip one second.
        ++this.deathTime;
        if (this.deathTime == 20) {
            this.remove(Entity.RemovalReason.KILLED);
        }
    }

    public String getSyncedAnimation() {
        return this.entityData.get(ANIMATION);
    }

    public void setAnimation(String animation) {
        this.entityData.set(ANIMATION, animation);
        // Both the synced copy and the live field change together; clearing the requester lets any
        // controller reset this clip afterwards.
        animationprocedure = animation;
        procedureControllerRequester = "";
    }

    public void applySyncedControllerAnimations() {
    }

    public void setControllerAnimation(String controller, String animation) {
        if (controller != null && !controller.isBlank()) {
            switch (controller) {
                default -> {
                    // For example, if controller "a" sets "roar", a later "empty" from "b" is
                    // ignored, while "empty" from "a" goes through and "a" stays the requester.
                    // Any controller's non-empty request takes over ownership.
                    if ("empty".equals(animation) && !controller.equals(procedureControllerRequester)) {
                        // Only the controller that started the clip may reset it.
                        return;
                    }
                    setAnimation(animation);
                    procedureControllerRequester = controller;
                }
            }
            return;
        }
        // With a null or blank controller name the request is applied directly, and ownership is
        // cleared by setAnimation.
        setAnimation(animation);
    }

    public String getControllerAnimation(String controller) {
        if (controller != null && !controller.isBlank()) {
            switch (controller) {
                default -> {
                    // Every controller name shares the same animationprocedure value.
                    return animationprocedure;
                }
            }
        }
        return animationprocedure;
    }

    public void registerControllers(AnimatableManager.ControllerRegistrar data) {
        // Preview mode replaces the gameplay controllers entirely: it adds a single preview
        // controller, or none when the preview is static.
        if (this.geckoPreviewActive()) {
            if (!this.geckoPreviewStatic()) {
                data.add(new TransitionAnimationController<>("preview", 0,
                        event -> event.setAndContinue(this.geckoPreviewOneShot
                                ? RawAnimation.begin().thenPlayAndHold(this.geckoPreviewAnimation)
                                : RawAnimation.begin().thenLoop(this.geckoPreviewAnimation))));
            }
            return;
        }
        // All three gameplay controllers share the same particle keyframe handler, so keyframe
        // particles behave the same whichever clip fires them.
        data.add(new TransitionAnimationController<>("movement", 4, this::movementPredicate)
                 .setParticleKeyframeHandler(this::spawnKeyframeParticle));
        data.add(new TransitionAnimationController<>("attacking", 4, this::attackingPredicate)
            .setParticleKeyframeHandler(this::spawnKeyframeParticle));
        data.add(new TransitionAnimationController<>("procedure", 4, this::procedurePredicate)
            .setParticleKeyframeHandler(this::spawnKeyframeParticle));
    }

    /**
     * Shared by all instances and safe for concurrent adds; add returns true only the first time,
     * so each bad effect name is logged once per run.
     */
    private static final Set<String> UNKNOWN_PARTICLE_EFFECTS = ConcurrentHashMap.newKeySet();

    // Spawn the particle named by an animation particle keyframe at the entity. Only
    // SimpleParticleType effects can be spawned this way; any other effect is warned about
    // once and skipped.
    private void spawnKeyframeParticle(KeyFrameEvent<BeetleBulwarkEntity, ParticleKeyframeData> event) {
        String effect = event.keyframeData().getEffect();
        // tryParse returns null for a malformed id, which then falls through to the warning
        // branch.
        net.minecraft.resources.Identifier id = net.minecraft.resources.Identifier.tryParse(effect);
        // Registered types that are not SimpleParticleType also go to the warning branch, because
        // they cannot be built without extra options.
        if (id != null && BuiltInRegistries.PARTICLE_TYPE.getValue(id) instanceof SimpleParticleType type) {
            // Spawned at half the bounding-box height with zero velocity.
            this.level().addParticle(type, this.getX(), this.getY() + this.getBbHeight() * 0.5, this.getZ(), 0.0, 0.0, 0.0);
        } else if (UNKNOWN_PARTICLE_EFFECTS.add(effect)) {
            LanvirelMod.LOGGER.warn("Particle keyframe effect \"{}\" in BeetleBulwark animations is not a registered particle id, so nothing is spawned", effect);
        }
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }

    /**
     * Keeps the body yaw sampled on the previous and current tick, plus the tick it was last
     * computed on; Long.MIN_VALUE means it must be reseeded.
     */
    private long ultimateVisualYawTick = Long.MIN_VALUE;
    private float ultimateVisualYawPrevious;
    private float ultimateVisualYawCurrent;

    public float ultimateSampleVisualYaw(float partialTick, float entityYaw) {
        // Rendered body yaw that turns at most 180 degrees per second and is interpolated
        // by the partial tick. Dead, sleeping or riding entities use the given yaw directly.
        if (!this.isAlive()
            || this.isSleeping()
            || this.isPassenger()) {
            // Clearing the tick makes the next live sample snap straight to the entity yaw instead
            // of turning from a stale angle.
            this.ultimateVisualYawTick = Long.MIN_VALUE;
            return entityYaw;
        }
        if (!Float.isFinite(entityYaw)) {
            entityYaw = 0.0F;
        }

        long tick = this.tickCount;
        long ticksSinceStart = tick - this.ultimateVisualYawTick;
        float maximumYawTurnSpeed = 180.0F;
        if (!Float.isFinite(maximumYawTurnSpeed) || maximumYawTurnSpeed <= 0.0F) {
            maximumYawTurnSpeed = 180.0F;
        }
        long deltaTicks;
        // On the first sample, or if tickCount has gone backwards, turning starts from the given
        // yaw.
        if (this.ultimateVisualYawTick == Long.MIN_VALUE || ticksSinceStart < 0L) {
            this.ultimateVisualYawPrevious = Mth.wrapDegrees(entityYaw);
            deltaTicks = 1L;
        } else if (ticksSinceStart > 0L) {
            // When a new tick starts, the last computed yaw becomes the starting point for this
            // tick's turn.
            this.ultimateVisualYawPrevious = this.ultimateVisualYawCurrent;
            // A longer gap between samples still counts as a single tick of turning.
            deltaTicks = 1L;
        } else {
            deltaTicks = 1L;
        }

        // The turn is computed once per tick; later calls in the same tick only interpolate
        // between the stored angles.
        if (this.ultimateVisualYawTick != tick) {
            float target = this.yBodyRot;
            if (!Float.isFinite(target)) {
                target = entityYaw;
            }
            // At 180 degrees per second this allows 9 degrees per tick.
            float maxDeltaPerTick = maximumYawTurnSpeed / 20.0F * deltaTicks;
            // For example, starting at 0 with yBodyRot at 90 gives a step of 9, so current becomes
            // 9; wrapping means going from 350 to 10 is a step of +20, not -340.
            float step = Mth.clamp(
                Mth.wrapDegrees(target - this.ultimateVisualYawPrevious),
                -maxDeltaPerTick,
                maxDeltaPerTick
            );
            this.ultimateVisualYawCurrent =
                Mth.wrapDegrees(this.ultimateVisualYawPrevious + step);
            this.ultimateVisualYawTick = tick;
        }

        if (!Float.isFinite(partialTick)) {
            partialTick = 0.0F;
        }
        float interpolationDelta = Mth.wrapDegrees(
            this.ultimateVisualYawCurrent - this.ultimateVisualYawPrevious
        );
        float interpolationAmount = Mth.clamp(partialTick, 0.0F, 1.0F);
        // Continuing the example, a partial tick of 0.5 returns 4.5 degrees.
        return Mth.wrapDegrees(
            this.ultimateVisualYawPrevious + interpolationDelta * interpolationAmount
        );
    }

    private static final EntityDataAccessor<Boolean> SPIDER_WALL_CONTACT = SynchedEntityData.defineId(
        BeetleBulwarkEntity.class,
        EntityDataSerializers.BOOLEAN
    );

    /**
     * Climbing follows the synced wall-contact flag instead of Spider's own climbing state.
     */
    @Override
    public boolean onClimbable() {
        // Climbing requires the synced contact flag and not riding anything; Spider's own climbing
        // flag is ignored.
        return !this.isPassenger() && this.entityData.get(SPIDER_WALL_CONTACT);
    }

    /** The built-in wall pose and wall steering are disabled when awcapi is loaded. */
    private static final boolean HAS_AWC_WALL_POSE_API = ModList.get()
        .isLoaded("awcapi");

    public boolean isSpiderWallPoseActive() {
        // movementPredicate and steerAlongSpiderWall both check this, so the built-in wall
        // behaviour is off whenever awcapi is loaded.
        return !HAS_AWC_WALL_POSE_API && this.isUsingSpiderWallClimb();
    }

    private static final EntityDataAccessor<Integer> SPIDER_WALL_FACE = SynchedEntityData.defineId(
        BeetleBulwarkEntity.class,
        EntityDataSerializers.INT
    );
    /**
     * Remembers a dying target and how many consecutive ticks it has stayed dying, for
     * clearInvalidAttackTarget.
     */
    private LivingEntity lastDeadAttackTarget;
    private int deadAttackTargetTicks;

    /** The wall face set on the last server tick, or null if there is none. */
    public Direction syncedSpiderWallFace() {
        int rawFace = this.entityData.get(SPIDER_WALL_FACE);
        // A negative value means no face; any other value decodes the ordinal written in baseTick.
        return rawFace < 0 ? null : Direction.from3DDataValue(rawFace);
    }

    /**
     * direction is the probed side, and gap is how far the box could move toward that side before
     * hitting a block; it is always below 0.125.
     */
    public record SpiderWallContact(Direction direction, double gap) {
    }

    public SpiderWallContact findSpiderWallContact() {
        // With no preferred face, the nearest touching face wins.
        return this.findSpiderWallContact(null);
    }

    /**
     * Probes each horizontal side of the bounding box a short distance for block collisions.
     * Returns the preferred face if it is in contact, otherwise the nearest touching face.
     */
    public SpiderWallContact findSpiderWallContact(Direction preferredFace) {
        AABB bounds = this.getBoundingBox();
        Level level = this.level();
        // Only blocks within 0.125 blocks of a side count as contact.
        double checkDistance = 0.125;
        double nearestGap = checkDistance;
        Direction nearestFace = null;
        for (Direction face : Direction.Plane.HORIZONTAL) {
            AABB swept = bounds.expandTowards(
                face.getStepX() * checkDistance,
                0.0,
                face.getStepZ() * checkDistance
            );
            // Shapes.collide gives the distance the box can actually move along the face's axis.
            // For example, a wall 0.05 away clips the move to 0.05, which is a contact, while open
            // air returns the full 0.125, which is not.
            double clippedMovement = Shapes.collide(
                face.getAxis(),
                bounds,
                level.getBlockCollisions(this, swept),
                face.getAxisDirection().getStep() * checkDistance
            );
            double gap = Math.abs(clippedMovement);
            // The preferred face wins as soon as it touches, even if another face is nearer.
            if (face == preferredFace && gap < checkDistance) {
                return new SpiderWallContact(face, gap);
            }
            // With a strict comparison, equal gaps keep the face found first in horizontal-plane
            // order.
            if (gap < nearestGap) {
                nearestGap = gap;
                nearestFace = face;
            }
        }
        return nearestFace == null ? null : new SpiderWallContact(nearestFace, nearestGap);
    }

    public boolean isUsingSpiderWallClimb() {
        return this.isAlive() && !this.isPassenger() && this.entityData.get(SPIDER_WALL_CONTACT);
    }

    /**
     * Moves the entity along the wall it is touching at up to 0.2 blocks per tick, pressed
     * against the wall and rising more steeply toward a target above it. Returns false when
     * normal travel should be used instead.
     */
    private boolean steerAlongSpiderWall(Vec3 travelVector) {
        // Normal travel takes over when the external wall API is loaded, when movement is not
        // controlled here, on the ground, when carrying a rider, in water or lava, when gliding,
        // or without wall contact.
        if (HAS_AWC_WALL_POSE_API
            || !this.isEffectiveAi()
            || this.onGround()
            || this.isVehicle()
            || this.isInWater()
            || this.isInLava()
            || this.isFallFlying()
            || !this.isUsingSpiderWallClimb()) {
            return false;
        }

        double inputSpeed = Math.min(1.0, Math.hypot(travelVector.x, travelVector.z));
        // For example, getSpeed 0.27 at full input gives 0.27, which is capped to 0.2.
        double horizontalSpeed = Math.min(0.2, this.getSpeed() * inputSpeed);
        if (horizontalSpeed < 0.001) {
            return false;
        }

        SpiderWallContact contact = this.findSpiderWallContact();
        if (contact == null) {
            return false;
        }

        Direction face = contact.direction();
        Vec3 view = this.getViewVector(1.0F);
        // Drops the view component that points into or away from the wall; for an EAST face (stepX
        // 1), only view.z is kept sideways.
        double tangentialX = face.getStepX() == 0 ? view.x : 0.0;
        double tangentialZ = face.getStepZ() == 0 ? view.z : 0.0;
        double climbY = view.y;
        LivingEntity target = this.getTarget();
        // A live target higher up turns the path steeper: sideways motion falls to 65 percent and
        // 0.25 is added to the vertical part.
        if (target != null && target.isAlive() && target.getY() > this.getY()) {
            tangentialX *= 0.65;
            tangentialZ *= 0.65;
            climbY += 0.25;
        }
        double planarLengthSquared = tangentialX * tangentialX + climbY * climbY + tangentialZ * tangentialZ;
        // Scales the path to horizontalSpeed, and the 0.1 floor keeps a near-zero direction from
        // producing a huge scale. For example, a direction of (0, 0.25, 0.65) has length 0.696,
        // giving scale 0.287 and a move of 0.072 up and 0.187 along z.
        double tangentialScale = horizontalSpeed / Math.max(0.1, Math.sqrt(planarLengthSquared));
        // Moving the full gap plus 0.01 into the wall keeps the box pressed against it, and
        // collision clips the extra.
        double contactDistance = contact.gap() + 0.01;
        // Fall distance never accumulates while on the wall.
        this.resetFallDistance();
        this.move(MoverType.SELF, new Vec3(
            tangentialX * tangentialScale + face.getStepX() * contactDistance,
            climbY * tangentialScale,
            tangentialZ * tangentialScale + face.getStepZ() * contactDistance
        ));
        // Zeroing the velocity stops leftover momentum or gravity from carrying into the next
        // tick.
        this.setDeltaMovement(Vec3.ZERO);
        // The walk animation updates as if the beetle walked, even though super.travel was
        // skipped.
        this.calculateEntityAnimation(true);
        return true;
    }

    @Override
    public void travel(Vec3 travelVector) {
        if (!this.steerAlongSpiderWall(travelVector)) {
            super.travel(travelVector);
        }
    }

    private void clearInvalidAttackTarget() {
        LivingEntity target = this.getTarget();
        // Creative or spectator players are dropped immediately and the dead-target counter is
        // cleared.
        if (target instanceof Player player && (player.isCreative() || player.isSpectator())) {
            this.lastDeadAttackTarget = null;
            this.deadAttackTargetTicks = 0;
            this.setTarget(null);
            return;
        }

        // A live target, or none at all, resets the counter, so the delay below only counts
        // consecutive dying ticks.
        if (target == null || !target.isDeadOrDying()) {
            this.lastDeadAttackTarget = null;
            this.deadAttackTargetTicks = 0;
            return;
        }

        // A different dying target restarts the count from zero.
        if (target != this.lastDeadAttackTarget) {
            this.lastDeadAttackTarget = target;
            this.deadAttackTargetTicks = 0;
        }
        if (this.deadAttackTargetTicks < 3) {
            ++this.deadAttackTargetTicks;
        }
        // For example, a target that dies counts 1, 2, then 3 on successive ticks, and is cleared
        // on the third; the counter stops at 3.
        if (this.deadAttackTargetTicks >= 3) {
            this.setTarget(null);
        }
    }
}
