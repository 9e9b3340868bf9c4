/*
 * Defines a large flying hostile mob that hunts bees and players, refuses several kinds of damage
 * and drives three GeckoLib animation controllers from its own state. Each tick, baseTick drops
 * invalid targets on the server, runs the parent tick and HornetTickProcedure, then refreshes the
 * scaled hitbox, while aiStep keeps gravity off. Procedure animations enter through
 * setControllerAnimation or setAnimation, which write animationprocedure and the synced ANIMATION
 * string. The procedure controller then plays that clip while the movement controller stops, and
 * it clears the clip locally once it ends. A preview mode must be configured through
 * geckoPreviewConfigure before controllers are registered, and it replaces all three controllers
 * with a single preview controller.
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
import net.lanvirel.procedures.GiantHornetHarbingerSpawnProcedure;
import net.lanvirel.procedures.HornetTickProcedure;
import net.lanvirel.procedures.LanvirelSpawnConfigSurfaceProcedure;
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
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.FollowMobGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.RandomSwimmingGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.animal.bee.Bee;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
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

/**
 * The preview interface is backed by the geckoPreview fields below, and registerControllers is the
 * only place that reads the preview state back.
 */
public class HornetHarbingerGiantEntity extends Monster implements GeckoPreviewEntity, GeoEntity, IdleAnimationAccess {
    /**
     * When this is true, a non-static preview plays its clip once and holds the last frame;
     * otherwise the clip loops. It is read only inside the preview controller's predicate.
     */
    private boolean geckoPreviewOneShot;

    @Override public String geckoIdleAnimationName() { return "animation.hornet.idle"; }

    @Override public void geckoSetPreviewOneShot(boolean once) { this.geckoPreviewOneShot = once; }

    /**
     * Clip name for the preview controller. It stays null, meaning preview mode is off, until
     * geckoPreviewConfigure is first called.
     */
    private String geckoPreviewAnimation = null;
    /**
     * The scale is only stored and returned here; nothing in this class applies it to dimensions
     * or rendering.
     */
    private float geckoPreviewScale = 1f;


    @Override public void geckoSetPreviewScale(float scale) { this.geckoPreviewScale = scale; }

    public float geckoPreviewScale() { return this.geckoPreviewScale; }

    /**
     * Null is stored as "", which still counts as an active preview but a static one with no
     * controllers. Only the initial null means no preview.
     */
    @Override public void geckoPreviewConfigure(String animation) { this.geckoPreviewAnimation = animation == null ? "" : animation; }

    @Override public boolean geckoPreviewActive() { return this.geckoPreviewAnimation != null; }

    /**
     * A static preview registers no controllers at all, so the model stays in its bind pose.
     */
    @Override public boolean geckoPreviewStatic() { return "".equals(this.geckoPreviewAnimation); }



    /**
     * Each of these synced values gets its starting value in defineSynchedData. TEXTURE, ANIMATION
     * and DATA_randomsize are also written to and read from save data.
     */
    public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.<Boolean>defineId(HornetHarbingerGiantEntity.class, EntityDataSerializers.BOOLEAN);
    public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.<String>defineId(HornetHarbingerGiantEntity.class, EntityDataSerializers.STRING);
    public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.<String>defineId(HornetHarbingerGiantEntity.class, EntityDataSerializers.STRING);
    public static final EntityDataAccessor<Integer> DATA_randomsize = SynchedEntityData.<Integer>defineId(HornetHarbingerGiantEntity.class, EntityDataSerializers.INT);
    /**
     * Built from this instance and handed to GeckoLib through getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * This is a latch for attackingPredicate: it turns on when attack progress is first seen, and
     * lastSwing records the game time at that moment.
     */
    private boolean swinging;
    private long lastSwing;
    /**
     * Local name of the procedure clip, where "empty" means none. setAnimation writes it together
     * with the synced ANIMATION, but procedurePredicate resets only this field when a clip ends.
     */
    public String animationprocedure = "empty";
    // Moving is judged from the horizontal position change since the previous tick.
    private boolean ultimateAnimationMoving(boolean reported) {
        return ultimateActualMotion(reported, this.getX() - this.xo, this.getY() - this.yo, this.getZ() - this.zo, false);
    }

    private static boolean ultimateActualMotion(boolean reported, double dx, double dy, double dz, boolean climbing) {
        // A non-finite delta, for example from an unset previous position, counts as not moving.
        if (!Double.isFinite(dx) || !Double.isFinite(dy) || !Double.isFinite(dz))
            return false;
        // The threshold is a squared distance, so moving 0.001 blocks or less per tick counts as
        // standing still. Vertical change counts only when climbing is true, and it is always
        // false here.
        return dx * dx + dz * dz + (climbing ? dy * dy : 0) > 0.000001d;
    }

    /**
     * Sets an experience reward of 55 and keeps AI on, then swaps in flight movement to match the
     * flying navigation from createNavigation.
     */
    public HornetHarbingerGiantEntity(EntityType<HornetHarbingerGiantEntity> type, Level world) {
        super(type, world);
        xpReward = 55;
        setNoAi(false);
        // This is a flying move control with a turn limit of 10 that holds position when idle.
        this.moveControl = new FlyingMoveControl(this, 10, true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // These are the defaults a freshly created entity starts with before any save data is
        // loaded.
        builder.define(SHOOT, false);
        builder.define(ANIMATION, "undefined");
        builder.define(TEXTURE, "hornetharbinger2");
        builder.define(DATA_randomsize, 1);
    }

    /**
     * Writing through the synced data sends the name to clients, and addAdditionalSaveData saves
     * it under "Texture".
     */
    public void setTexture(String texture) {
        this.entityData.set(TEXTURE, texture);
    }

    public String getTexture() {
        return this.entityData.get(TEXTURE);
    }


    @Override
    protected PathNavigation createNavigation(Level world) {
        // Flying navigation lets paths leave the ground. It works together with the
        // FlyingMoveControl set in the constructor.
        return new FlyingPathNavigation(this, world);
    }

    @Override
    protected void registerGoals() {
        // When goals compete for the same control, the lower number wins, so melee at 1 outranks
        // wandering, following, floating and looking around.
        super.registerGoals();
        this.goalSelector.addGoal(1, new MeleeAttackGoal(this, 1.2, false) {
            @Override
            protected boolean canPerformAttack(LivingEntity entity) {
                // The reach value is own width squared plus the target's width. For example, own
                // width 2 and target width 0.6 give 2*2+0.6 = 4.6.
                return this.isTimeToAttack() && this.mob.distanceToSqr(entity) < ((double) (this.mob.getBbWidth() * this.mob.getBbWidth() + entity.getBbWidth())) && this.mob.getSensing().hasLineOfSight(entity);
            }
        });
        // The mob retaliates against whatever hurt it. Alerting of other mobs is switched on, and
        // the empty class array excludes no types from that alert.
        this.targetSelector.addGoal(2, new HurtByTargetGoal(this).setAlertOthers(new Class[0]));
        // Bees rank above players. With both flags false, a target needs neither line of sight nor
        // a reachable path to be chosen.
        this.targetSelector.addGoal(3, new NearestAttackableTargetGoal(this, Bee.class, false, false));
        this.targetSelector.addGoal(4, new NearestAttackableTargetGoal(this, Player.class, false, false));
        // The stroll runs at speed 0.8 with an interval of 20. Its target is replaced with a point
        // in a cube around the mob, height included, which suits a flyer.
        this.goalSelector.addGoal(5, new RandomStrollGoal(this, 0.8, 20) {
            @Override
            protected Vec3 getPosition() {
                RandomSource random = HornetHarbingerGiantEntity.this.getRandom();
                // Each axis picks an offset in [-16, 16). For example, a random float of 0.75
                // gives (1.5-1)*16 = 8.
                double dir_x = HornetHarbingerGiantEntity.this.getX() + (double) ((random.nextFloat() * 2.0F - 1.0F) * 16.0F);
                double dir_y = HornetHarbingerGiantEntity.this.getY() + (double) ((random.nextFloat() * 2.0F - 1.0F) * 16.0F);
                double dir_z = HornetHarbingerGiantEntity.this.getZ() + (double) ((random.nextFloat() * 2.0F - 1.0F) * 16.0F);
                return new Vec3(dir_x, dir_y, dir_z);
            }
        });
        // Follows other nearby mobs, with the stop distance and the search area both set to 50.
        this.goalSelector.addGoal(6, new FollowMobGoal(this, 1, (float) 50, (float) 50));
        this.goalSelector.addGoal(7, new FloatGoal(this));
        // Random swimming runs at speed 1 with an interval of 40, below floating at priority 7.
        this.goalSelector.addGoal(8, new RandomSwimmingGoal(this, 1, 40));
        this.goalSelector.addGoal(9, new RandomLookAroundGoal(this));
    }


    public SoundEvent getHurtSound(DamageSource source) {
        // The sound is looked up by id on every call, and the same sound serves both hurt and
        // death.
        return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("lanvirel:creepy_arthropod_tiny"));
    }

    public SoundEvent getDeathSound() {
        return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("lanvirel:creepy_arthropod_tiny"));
    }

    /**
     * Falls are ignored here, in hurtServer and in checkFallDamage, so no path applies fall
     * damage.
     */
    @Override
    public boolean causeFallDamage(double fallDistance, float multiplier, DamageSource source) {
        return false;
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Damage whose direct source is a thrown potion or an area effect cloud is refused, as are
        // the two damage types below. Everything else goes to the parent handler.
        if (source.getDirectEntity() instanceof AbstractThrownPotion || source.getDirectEntity() instanceof AreaEffectCloud || source.typeHolder().is(NeoForgeMod.POISON_DAMAGE))
            return false;
        if (source.is(DamageTypes.FALL))
            return false;
        if (source.is(DamageTypes.CACTUS))
            return false;
        // Only damage that passes every refusal above reaches armor, health and the normal hurt
        // handling.
        return super.hurtServer(level, source, amount);
    }

    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor world, DifficultyInstance difficulty, EntitySpawnReason reason, @Nullable SpawnGroupData livingdata) {
        SpawnGroupData retval = super.finalizeSpawn(world, difficulty, reason, livingdata);
        // The spawn procedure runs after the parent's spawn setup, and the parent's result is
        // returned unchanged.
        GiantHornetHarbingerSpawnProcedure.execute(world, this.getX(), this.getY(), this.getZ(), this);
        return retval;
    }

    @Override
    public void addAdditionalSaveData(ValueOutput compound) {
        // The synced ANIMATION value is saved, not animationprocedure, so a clip name can be saved
        // even after procedurePredicate has cleared it locally.
        super.addAdditionalSaveData(compound);
        compound.putString("Texture", this.getTexture());
        compound.putInt("Datarandomsize", (Integer) this.entityData.get(DATA_randomsize));
        compound.putString("AnimationProcedure", this.entityData.get(ANIMATION));
    }

    @Override
    public void readAdditionalSaveData(ValueInput compound) {
        super.readAdditionalSaveData(compound);
        // Each key is read only if present, so an older save keeps the defaults registered in
        // defineSynchedData.
        this.setTexture(compound.getStringOr("Texture", this.getTexture()));
        // Loading restores only the synced string. animationprocedure stays "empty", so a reloaded
        // mob does not replay the saved clip unless setAnimation is called.
        this.entityData.set(ANIMATION, compound.getStringOr("AnimationProcedure", this.entityData.get(ANIMATION)));
        this.entityData.set(DATA_randomsize, compound.getIntOr("Datarandomsize", this.entityData.get(DATA_randomsize)));
    }

    @Override
    public void baseTick() {
        // Invalid targets are dropped on the server only, before the parent tick runs. Animation
        // state is applied on the client only.
        if (!this.level().isClientSide())
            this.clearInvalidAttackTarget();
        super.baseTick();
        // The procedure runs on both sides after the parent tick, with this mob's current
        // position.
        HornetTickProcedure.execute(this.level(), this.getX(), this.getY(), this.getZ(), this);
        // Recomputing every tick makes any change in what getDefaultDimensions returns take effect
        // at once.
        this.refreshDimensions();
    }

    @Override
    public EntityDimensions getDefaultDimensions(Pose pose) {
        EntityDimensions dimensions = super.getDefaultDimensions(pose);
        // Every pose's dimensions are scaled to 99% of the parent's.
        return dimensions.scale(0.99f);
    }

    /**
     * Left empty, so none of the parent's fall handling runs.
     */
    @Override
    protected void checkFallDamage(double y, boolean onGroundIn, BlockState state, BlockPos pos) {
    }

    @Override
    public void setNoGravity(boolean ignored) {
        // The argument is ignored and true is always passed on. The tick below sets it again every
        // tick.
        super.setNoGravity(true);
    }

    @Override
    public void aiStep() {
        super.aiStep();
        this.setNoGravity(true);
    }

    public static void init(RegisterSpawnPlacementsEvent event) {
        // Placement uses ground type on the motion-blocking, no-leaves heightmap. The final say is
        // left to the surface config procedure.
        event.register(LanvirelModEntities.HORNET_HARBINGER_GIANT.get(), SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (entityType, world, reason, pos,
                                                                                                                                                                                 random) -> (LanvirelSpawnConfigSurfaceProcedure.execute(world, pos.getX(), pos.getY(), pos.getZ())), RegisterSpawnPlacementsEvent.Operation.REPLACE);
    }

    /**
     * Starts from the base mob attributes and sets each value. Flying speed matches ground
     * movement speed at 0.15.
     */
    public static AttributeSupplier.Builder createAttributes() {
        AttributeSupplier.Builder builder = Mob.createMobAttributes();
        builder = builder.add(Attributes.MOVEMENT_SPEED, 0.15);
        builder = builder.add(Attributes.MAX_HEALTH, 45);
        builder = builder.add(Attributes.ARMOR, 1);
        builder = builder.add(Attributes.ATTACK_DAMAGE, 3);
        builder = builder.add(Attributes.FOLLOW_RANGE, 70);
        builder = builder.add(Attributes.KNOCKBACK_RESISTANCE, 2);
        builder = builder.add(Attributes.FLYING_SPEED, 0.15);
		builder = builder.add(Attributes.STEP_HEIGHT, 0.6);
        return builder;
    }

    /**
     * Id of the controller that last set the procedure clip through setControllerAnimation. It is
     * "" after a direct setAnimation call or a request from an unnamed controller.
     */
    private String procedureControllerRequester = "";
    /**
     * Integer.MIN_VALUE marks that no request has been made yet, so the first request is never
     * treated as a repeat.
     */
    private int lastAnimationRequestTick = Integer.MIN_VALUE;
    /**
     * True from when a sting starts until attackingPredicate sees the controller finish it.
     */
    private boolean attackAnimationPlaying;

    public void setAnimation(String animation) {
        // The owner is cleared here; setControllerAnimation sets it again only after this call
        // returns.
        this.procedureControllerRequester = "";
        // Null, blank and the synced default "undefined" all mean no procedure animation.
        if (animation == null || animation.isBlank() || animation.equals("undefined"))
            animation = "empty";
        // For example, the same clip requested at tickCount 40 and again at 41 is dropped and only
        // moves the stamp to 41. A request at 43 is then more than one tick later, so it is set
        // and synced again.
        if (animation.equals(this.animationprocedure) && this.lastAnimationRequestTick != Integer.MIN_VALUE && this.tickCount - this.lastAnimationRequestTick <= 1) {
            this.lastAnimationRequestTick = this.tickCount;
            return;
        }
        this.lastAnimationRequestTick = this.tickCount;
        this.animationprocedure = animation;
        // Resetting prevAnim makes procedurePredicate treat the request as new, so even an
        // unchanged clip name restarts from its first frame.
        this.prevAnim = "empty";
        this.entityData.set(ANIMATION, animation);
    }

    public void applySyncedControllerAnimations() {
    }

    // Every controller shares the procedure slot; "empty" only clears it when sent by the
    // controller that last set it (or by an unnamed controller).
    public void setControllerAnimation(String controller, String animation) {
        if (animation == null || animation.isBlank())
            animation = "empty";
        // For example, once controller "a" sets "x", a later ("b", "empty") is ignored, while
        // ("a", "empty") or (null, "empty") clears the clip.
        String controllerId = controller == null ? "" : controller;
        // Only the default branch exists, so every controller id is handled the same way.
        switch (controllerId) {
            default -> {
                // An "empty" from a named controller that does not own the slot is ignored. This
                // stops one controller from clearing another's animation.
                if ("empty".equals(animation) && !controllerId.isBlank() && !controllerId.equals(this.procedureControllerRequester))
                    return;
                this.setAnimation(animation);
                this.procedureControllerRequester = controllerId;
            }
        }
    }

    private static boolean animationFinished(AnimationController<?> controller) {
        return controller.hasAnimationFinished();
    }

    /**
     * Stopping the controller and forcing a reset lets the next animation set on it start from its
     * first frame, even when it has the same name.
     */
    private static void resetController(AnimationController<?> controller) {
        controller.stop();
        controller.forceAnimationReset();
    }

    /**
     * Each call builds a new RawAnimation from the clip name and the mode string.
     */
    private void playAnimation(AnimationController<?> controller, String clip, String mode) {
        RawAnimation animation = switch (mode) {
            case "LOOP" -> RawAnimation.begin().thenLoop(clip);
            case "HOLD" -> RawAnimation.begin().thenPlayAndHold(clip);
            case "DEFAULT" -> RawAnimation.begin().thenPlay(clip);
            // Any mode other than LOOP, HOLD and DEFAULT, including "PLAY_ONCE", plays the clip
            // once.
            default -> RawAnimation.begin().then(clip, LoopType.PLAY_ONCE);
        };
        controller.setAnimation(animation);
    }

    /**
     * For example, a dying mob in water plays the death clip, and a mob that is both in water and
     * airborne plays scurrying, because the water check comes first.
     */
    private PlayState movementPredicate(AnimationTest<HornetHarbingerGiantEntity> event) {
        // While a procedure animation runs, this controller stops so it does not blend over it.
        // The checks below are in priority order and the first match wins.
        if (!(this.animationprocedure.equals("empty"))) {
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
        if (this.isShiftKeyDown()) {
            playAnimation(event.controller(), "animation.hornet.scurrying", "LOOP");
            return PlayState.CONTINUE;
        }
        if (this.isSprinting()) {
            playAnimation(event.controller(), "animation.hornet.grab", "LOOP");
            return PlayState.CONTINUE;
        }
        if (!(this.onGround())) {
            playAnimation(event.controller(), "animation.hornet.flying", "LOOP");
            return PlayState.CONTINUE;
        }
        // Only the horizontal movement test decides whether the grounded mob plays the flight loop
        // or idles. The reported isMoving flag is passed in but not read.
        if ((ultimateAnimationMoving(event.isMoving()))) {
            playAnimation(event.controller(), "animation.hornet.flying", "LOOP");
            return PlayState.CONTINUE;
        } else {
            playAnimation(event.controller(), "animation.hornet.idle", "LOOP");
            return PlayState.CONTINUE;
        }
    }

    /**
     * getAttackAnim above zero at the frame's partial tick means an attack swing is under way.
     */
    private PlayState attackingPredicate(AnimationTest<HornetHarbingerGiantEntity> event) {
        if (this.getAttackAnim(event.renderState().getPartialTick()) > 0F && !this.swinging) {
            this.swinging = true;
            this.lastSwing = this.level().getGameTime();
        }
        // A swing stays latched for 7 game ticks after it is first seen. For example, a swing seen
        // at game time 100 ends at 107.
        if (this.swinging && this.lastSwing + 7 <= this.level().getGameTime()) {
            this.swinging = false;
        }
        // Once started, the sting is not interrupted or restarted by a new swing until the
        // controller reports it finished.
        if (this.attackAnimationPlaying && !animationFinished(event.controller()))
            return PlayState.CONTINUE;
        // A finished sting is cleared and the controller reset. If the swing latch is still on at
        // that point, the sting starts again straight away.
        if (this.attackAnimationPlaying) {
            this.attackAnimationPlaying = false;
            resetController(event.controller());
        }
        if (!this.swinging)
            return PlayState.STOP;
        // The sting clip plays to its last frame before the controller is released.
        this.attackAnimationPlaying = true;
        resetController(event.controller());
        playAnimation(event.controller(), "animation.hornet.sting", "PLAY_ONCE");
        return PlayState.CONTINUE;
    }

    /**
     * Last clip the procedure controller started. It is compared with animationprocedure to detect
     * a new request.
     */
    private String prevAnim = "empty";

    /**
     * For example, after setAnimation("x") the first pass sees "x" differ from prevAnim "empty"
     * and starts x. Later passes continue until x finishes, then clear both names and stop.
     */
    private PlayState procedurePredicate(AnimationTest<HornetHarbingerGiantEntity> event) {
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
        // When a procedure clip ends, only this side's copy is cleared. The synced value stays as
        // it was until the next setAnimation.
        if (animationFinished(event.controller())) {
            this.animationprocedure = "empty";
            this.prevAnim = "empty";
            resetController(event.controller());
            return PlayState.STOP;
        }
        return PlayState.CONTINUE;
    }

    @Override
    protected void tickDeath() {
        // super is not called, so removal when the counter reaches 20 is all that happens here at
        // that point.
        this.deathTime++;
        // Removal happens exactly when the counter reaches 20. The counter is incremented before
        // the check, so this is on the 20th call.
        if (this.deathTime == 20) {
            this.remove(Entity.RemovalReason.KILLED);

        }
    }

    /**
     * This can still return a clip name that procedurePredicate has already cleared from
     * animationprocedure.
     */
    public String getSyncedAnimation() {
        return this.entityData.get(ANIMATION);
    }


    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar data) {
        // A preview entity gets at most the single preview controller. The movement, attacking and
        // procedure controllers are never added to it.
        if (this.geckoPreviewActive()) {
            if (!this.geckoPreviewStatic()) {
                // A transition length of 0 starts the preview clip with no blending.
                data.add(new TransitionAnimationController<>("preview", 0, event ->
                        event.setAndContinue(this.geckoPreviewOneShot
                                ? RawAnimation.begin().thenPlayAndHold(this.geckoPreviewAnimation)
                                : RawAnimation.begin().thenLoop(this.geckoPreviewAnimation))));
            }
            return;
        }
        // All three controllers blend over 5 ticks and share one particle keyframe handler.
        data.add(new TransitionAnimationController<>("movement", 5, this::movementPredicate)
                .setParticleKeyframeHandler(this::spawnKeyframeParticle));
        data.add(new TransitionAnimationController<>("attacking", 5, this::attackingPredicate)
                .setParticleKeyframeHandler(this::spawnKeyframeParticle));
        data.add(new TransitionAnimationController<>("procedure", 5, this::procedurePredicate)
                .setParticleKeyframeHandler(this::spawnKeyframeParticle));
    }

    // Animation particle keyframe: the effect is a particle registry id. Only registered simple
    // particle types are spawned; an unknown effect name is warned about once.
    private static final Set<String> UNKNOWN_PARTICLE_EFFECTS = ConcurrentHashMap.newKeySet();

    private void spawnKeyframeParticle(KeyFrameEvent<HornetHarbingerGiantEntity, ParticleKeyframeData> event) {
        String effect = event.keyframeData().getEffect();
        // A malformed id gives null, which falls through to the warning branch.
        Identifier id = Identifier.tryParse(effect);
        if (id != null && BuiltInRegistries.PARTICLE_TYPE.getValue(id) instanceof SimpleParticleType particle) {
            // The particle is spawned at the entity's mid-height with zero velocity.
            this.level().addParticle(particle, this.getX(), this.getY() + this.getBbHeight() * 0.5D, this.getZ(), 0.0D, 0.0D, 0.0D);
        } else if (UNKNOWN_PARTICLE_EFFECTS.add(effect)) {
            LanvirelMod.LOGGER.warn("Particle keyframe effect \"{}\" in HornetHarbingerGiant animations is not a registered particle id, so nothing is spawned", effect);
        }
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }

    // Drops a creative or spectator player target at once, and a dead target after three ticks.
    private LivingEntity lastDeadAttackTarget;
    private int deadAttackTargetTicks;

    /**
     * Called once per baseTick on the server. For example, a target that dies stays targeted on
     * the first two calls and is cleared on the third.
     */
    private void clearInvalidAttackTarget() {
        LivingEntity target = this.getTarget();
        // A player target in either of these two states is dropped at once, whatever the
        // dead-target count is.
        if (target instanceof Player player && (player.isCreative() || player.isSpectator())) {
            this.lastDeadAttackTarget = null;
            this.deadAttackTargetTicks = 0;
            this.setTarget(null);
        } else if (target != null && target.isDeadOrDying()) {
            // Switching to a different dead target restarts the three-tick count. The counter is
            // capped at 3.
            if (target != this.lastDeadAttackTarget) {
                this.lastDeadAttackTarget = target;
                this.deadAttackTargetTicks = 0;
            }
            if (this.deadAttackTargetTicks < 3)
                this.deadAttackTargetTicks++;
            if (this.deadAttackTargetTicks >= 3)
                this.setTarget(null);
        } else {
            // A live or absent target resets the tracking, so a later death starts a fresh count.
            this.lastDeadAttackTarget = null;
            this.deadAttackTargetTicks = 0;
        }
    }
}
