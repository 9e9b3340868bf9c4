/*
 * A small hostile mob animated with GeckoLib. A movement controller picks death, airborne or
 * scurrying loops from the entity's state, and a procedure controller plays one-shot animations
 * requested through setAnimation or setControllerAnimation. The request is kept in
 * animationprocedure: the setters write it, procedurePredicate clears it when a run ends, and
 * movementPredicate stops while it is set. Once preview settings are configured,
 * registerControllers adds at most one preview controller instead. On each server tick, invalid
 * targets are pruned before the base tick, then the tick procedure runs and the bounding box is
 * refreshed.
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
import net.lanvirel.procedures.BeetleTickMiteOnEntityTickProcedure;
import net.lanvirel.procedures.BloodWormOnInitialEntitySpawnProcedure;
import net.lanvirel.procedures.LanviRelSpawnConfigProcedure;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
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
import net.minecraft.world.entity.ai.goal.FollowMobGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.MoveBackToVillageGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

public class BeetleTickMiteEntity extends Monster implements GeckoPreviewEntity
,GeoEntity,IdleAnimationAccess
{
    /**
     * Read by registerControllers: true plays the preview once and holds its last frame, false
     * loops it.
     */
    private boolean geckoPreviewOneShot;

    @Override
    public String geckoIdleAnimationName()
    {
        // The same name that movementPredicate loops while the entity is on the ground.
        return "animation.beetletickmite."+"scurrying";
    }

    @Override
    public void geckoSetPreviewOneShot(boolean once)
    {
        this.geckoPreviewOneShot = once;
    }

    /**
     * Three states are read by registerControllers: null means no preview, an empty string means a
     * static preview, and any other value is the preview animation name.
     */
    private String geckoPreviewAnimation = null;
    /**
     * Stored here and returned by geckoPreviewScale; nothing else in this class reads it.
     */
    private float geckoPreviewScale = 1.0f;

    @Override
    public void geckoSetPreviewScale(float scale)
    {
        this.geckoPreviewScale = scale;
    }

    public float geckoPreviewScale()
    {
        return this.geckoPreviewScale;
    }

    @Override
    public void geckoPreviewConfigure(String animation)
    {
        // A null animation is stored as "" so the preview stays active but static; only a
        // never-configured entity has a null value.
        this.geckoPreviewAnimation = animation == null ? "" : animation;
    }

    @Override
    public boolean geckoPreviewActive()
    {
        return this.geckoPreviewAnimation != null;
    }

    @Override
    public boolean geckoPreviewStatic()
    {
        return "".equals(this.geckoPreviewAnimation);
    }

	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.defineId(BeetleTickMiteEntity.class, EntityDataSerializers.BOOLEAN);
	/**
	 * Written by setAnimation and on load, and saved under the "AnimationProcedure" key. The local
	 * animationprocedure field is what the controllers actually read.
	 */
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.defineId(BeetleTickMiteEntity.class, EntityDataSerializers.STRING);
	/**
	 * Saved under the "Texture" key, and defaults to "beetletickmite" when no saved value exists.
	 */
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.defineId(BeetleTickMiteEntity.class, EntityDataSerializers.STRING);
    /**
     * Built from this entity and handed to GeckoLib through getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * The local, unsynced name of the current procedure animation, where "empty" means none.
     * Besides the setters, procedurePredicate resets it to "empty" when a run finishes.
     */
    public String animationprocedure = "empty";

    /**
     * The delta is the position change since the previous tick (xo, yo, zo to the current x, y,
     * z), not the movement flag GeckoLib supplies.
     */
    private boolean ultimateAnimationMoving(boolean defaultMoving)
    {
        return ultimateActualMotion(defaultMoving, getX() - xo, getY() - yo, getZ() - zo, false);
    }

    // Vertical movement only counts while climbing
    private static boolean ultimateActualMotion(boolean defaultMoving, double x, double y, double z, boolean climbing)
    {
        // Compares squared distance per tick, so the threshold is 0.001 blocks. For example, dx =
        // dz = 0.0008 gives 1.28e-6, which counts as moving. defaultMoving is not consulted, and
        // the caller always passes climbing as false, so vertical motion is ignored. Non-finite
        // deltas count as still.
        return Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z) && (x * x + z * z + (climbing ? y * y : 0D)) > 0.000001D;
    }

    public BeetleTickMiteEntity(EntityType<BeetleTickMiteEntity> type, Level world)
    {
        super(type, world);
        // Experience dropped on a player kill.
        xpReward = 5;
        setNoAi(false);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Every accessor must be defined here before entityData.get or set touches it, otherwise
        // those calls fail.
        super.defineSynchedData(builder);
		builder.define(SHOOT, false);
		// "undefined" marks no request yet, and setAnimation turns it into "empty".
		builder.define(ANIMATION, "undefined");
		builder.define(TEXTURE, "beetletickmite");
    }

    public void setTexture(String texture)
    {
        this.entityData.set(TEXTURE, texture);
    }

    public String getTexture()
    {
        return this.entityData.get(TEXTURE);
    }

    @Override
    protected void registerGoals()
    {
        // Lower numbers win when goals compete. Targets come first from whoever hurt it (alerting
        // others of its type), then wolves, then players, each needing sight and a reachable path.
        super.registerGoals();
      this.targetSelector.addGoal(1, new HurtByTargetGoal(this).setAlertOthers());
      this.targetSelector.addGoal(2, new NearestAttackableTargetGoal(this, Wolf.class, true, true));
      this.targetSelector.addGoal(3, new NearestAttackableTargetGoal(this, Player.class, true, true));
      this.goalSelector.addGoal(4, new MeleeAttackGoal(this, 0.6, true)
        {
          // 0.36 is a squared distance, so a hit lands only when the target's position is within
          // 0.6 blocks.
          @Override
          protected boolean canPerformAttack(LivingEntity entity) {
            // A fixed value, independent of the target's size.
            return this.isTimeToAttack() && this.mob.distanceToSqr(entity) < 0.36 && this.mob.getSensing().hasLineOfSight(entity);
          }
        });
      this.goalSelector.addGoal(5, new FollowMobGoal(this, 0.5, 30.0f, 3.0f));
      this.goalSelector.addGoal(6, new MoveBackToVillageGoal(this, 0.6, false));
      this.goalSelector.addGoal(7, new RandomStrollGoal(this, 1.0));
      this.goalSelector.addGoal(8, new RandomLookAroundGoal(this));
      this.goalSelector.addGoal(9, new FloatGoal(this));
    }


    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount)
    {
        // Each of these three damage types returns false before reaching super, so none of them
        // can hurt this entity.
        if (source.is(DamageTypes.FALL))
        {
            return false;
        }
        if (source.is(DamageTypes.CACTUS))
        {
            return false;
        }
        if (source.is(DamageTypes.EXPLOSION) || source.is(DamageTypes.PLAYER_EXPLOSION))
        {
            return false;
        }
        // All other damage types take the normal path.
        return super.hurtServer(level, source, amount);
    }

    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor world, DifficultyInstance difficulty, EntitySpawnReason reason, @Nullable SpawnGroupData livingdata)
    {
        SpawnGroupData retval = super.finalizeSpawn(world, difficulty, reason, livingdata);
        // Runs after super, so the returned spawn data is whatever super produced.
        BloodWormOnInitialEntitySpawnProcedure.execute(world, this);
        return retval;
    }

    @Override
    public void addAdditionalSaveData(ValueOutput compound)
    {
        super.addAdditionalSaveData(compound);
        // Written under the same key that readAdditionalSaveData looks up.
        compound.putString("Texture", getTexture());
        // Saves the synced ANIMATION value, not the local animationprocedure.
        compound.putString("AnimationProcedure", this.entityData.get(ANIMATION));
    }

    @Override
    public void readAdditionalSaveData(ValueInput compound)
    {
        super.readAdditionalSaveData(compound);
        // Keys are read only if present, so tags without them keep the defaults set in defineSynchedData.
        setTexture(compound.getStringOr("Texture", this.getTexture()));
        this.entityData.set(ANIMATION, compound.getStringOr("AnimationProcedure", this.entityData.get(ANIMATION)));
    }

    @Override
    public void baseTick()
    {
        // Targets are pruned before the super call so that call sees an already cleared target.
        // The client branch runs after it.
        if (!level().isClientSide())
        {
            clearInvalidAttackTarget();
        }
        super.baseTick();
        if (level().isClientSide())
        {
        }
        // No side check surrounds this, so the tick procedure runs on both client and server,
        // every tick, after the base tick.
        BeetleTickMiteOnEntityTickProcedure.execute(this);
        // Recomputes the bounding box every tick from getDefaultDimensions and the current pose.
        this.refreshDimensions();
    }

    /**
     * Example: a type registered 0.5 blocks wide and 0.5 tall ends up 0.2 by 0.2.
     */
    @Override
    public EntityDimensions getDefaultDimensions(Pose pose)
    {
        // All poses are scaled by 0.4 from the type's base size.
        return super.getDefaultDimensions(pose).scale(0.4f);
    }

    /**
     * REPLACE discards any spawn predicate already registered for this type, so whether a spawn
     * position passes depends on the config procedure alone, on top of the ON_GROUND placement
     * rule.
     */
    public static void init(RegisterSpawnPlacementsEvent event) {
        event.register(LanvirelModEntities.BEETLE_TICK_MITE.get(), SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (entityType, world, reason, pos, random) ->
                {
                    int x = pos.getX();
                    int y = pos.getY();
                    int z = pos.getZ();
                    // Only the block coordinates reach the procedure; the entity type, spawn
                    // reason and random source are ignored.
                    return LanviRelSpawnConfigProcedure.execute(world, x, y, z);
                }, RegisterSpawnPlacementsEvent.Operation.REPLACE);
    }

    public static AttributeSupplier.Builder createAttributes()
    {
        // Values added to the base mob attributes override the defaults. Health 2 is one heart,
        // and a follow range of 5 limits how far away it looks for a target.
        AttributeSupplier.Builder builder = Mob.createMobAttributes();
        builder = builder.add(Attributes.MOVEMENT_SPEED, 0.1);
        builder = builder.add(Attributes.MAX_HEALTH, 2);
        builder = builder.add(Attributes.ARMOR, 2);
        builder = builder.add(Attributes.ATTACK_DAMAGE, 1);
        builder = builder.add(Attributes.FOLLOW_RANGE, 5);
		builder = builder.add(Attributes.STEP_HEIGHT, 0.6);
        return builder;
    }

    /**
     * The controller name that last started an animation through setControllerAnimation. It is ""
     * after a direct setAnimation call.
     */
    private String procedureControllerRequester = "";
    /**
     * Integer.MIN_VALUE marks that no request has been made yet, so the repeat check cannot match
     * on the very first call.
     */
    private int lastAnimationRequestTick = Integer.MIN_VALUE;

    public void setAnimation(String animation)
    {
        // Any direct call gives up controller ownership, repeats included.
        this.procedureControllerRequester = "";
        // "undefined" is the initial synced value, so it is treated the same as no animation.
        if (animation == null || animation.isBlank() || animation.equals("undefined"))
            animation = "empty";
        // A repeat of the same name within one tick only refreshes the timestamp. Example: "x"
        // requested on tick 10 and again on tick 11 gives 11 - 10 = 1, so it is ignored and the
        // stamp becomes 11; asking every tick therefore never restarts it. Asked again on tick 13,
        // it passes through and restarts.
        if (animation.equals(this.animationprocedure)
                && this.lastAnimationRequestTick != Integer.MIN_VALUE
                && this.tickCount - this.lastAnimationRequestTick <= 1)
        {
            this.lastAnimationRequestTick = this.tickCount;
            return;
        }
        this.lastAnimationRequestTick = this.tickCount;
        animationprocedure = animation;
        // Resetting prevAnim makes procedurePredicate see a new name, so even an unchanged name
        // replays from the start.
        prevAnim = "empty";
        this.entityData.set(ANIMATION, animation);
    }

    public void applySyncedControllerAnimations()
    {
    }

    /**
     * A null or blank animation becomes an "empty" request, and a null controller becomes "".
     */
    public void setControllerAnimation(String controller, String animation)
    {
        if (animation == null || animation.isBlank())
            animation = "empty";
        String slot = controller == null ? "" : controller;
        // Every controller name takes the default branch. Example: controller "left" starts "x"
        // and becomes owner; then "right" sends "empty" and is ignored; then "left" sends "empty",
        // which clears it.
        switch (slot)
        {
            default:
            {
                // An "empty" request from a named controller that is not the current owner is
                // ignored, so it cannot cancel an animation another controller started. A null or
                // blank controller may always clear.
                if ("empty".equals(animation) && !slot.isBlank() && !slot.equals(this.procedureControllerRequester))
                    return;
                setAnimation(animation);
                // Set after setAnimation, because setAnimation wipes the owner.
                this.procedureControllerRequester = slot;
                return;
            }
        }
    }

    private static boolean animationFinished(AnimationController<?> controller)
    {
        return controller.hasAnimationFinished();
    }

    /**
     * Stopping and then forcing a reset makes the next animation set on this controller start over
     * instead of carrying on from the previous state.
     */
    private static void resetController(AnimationController<?> controller)
    {
        controller.stop();
        controller.forceAnimationReset();
    }

    /**
     * "DEFAULT" uses thenPlay, which follows the loop setting stored with the animation itself.
     */
    private void playAnimation(AnimationController<?> controller, String animation, String loop)
    {
        RawAnimation raw;
        switch (loop)
        {
            case "LOOP" -> raw = RawAnimation.begin().thenLoop(animation);
            case "HOLD" -> raw = RawAnimation.begin().thenPlayAndHold(animation);
            case "DEFAULT" -> raw = RawAnimation.begin().thenPlay(animation);
            // Any unrecognised loop name, "PLAY_ONCE" included, plays once.
            default -> raw = RawAnimation.begin().then(animation, LoopType.PLAY_ONCE);
        }
        controller.setAnimation(raw);
    }

    private PlayState movementPredicate(AnimationTest<BeetleTickMiteEntity> event)
    {
        // Movement is stopped whenever a procedure animation is active. Death, then airborne, then
        // moving take priority; moving and idle both play scurrying.
        if (!this.animationprocedure.equals("empty"))
            return PlayState.STOP;
		if (this.isDeadOrDying())
		{
			// tickDeath removes the entity on its 30th death tick (1.5 seconds at 20 ticks per
			// second), which is all the time this animation gets.
			playAnimation(event.controller(), "animation." + "beetletickmite" + ".death", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		if (!this.onGround())
		{
			// Any tick off the ground, jumps included, loops this animation.
			playAnimation(event.controller(), "animation." + "beetletickmite" + "." + "grab", "LOOP");
			return PlayState.CONTINUE;
		}
		// Decided from the position change since the last tick; the GeckoLib moving flag is only
		// passed along.
		if (ultimateAnimationMoving(event.isMoving()))
		{
			playAnimation(event.controller(), "animation." + "beetletickmite" + "." + "scurrying", "LOOP");
			return PlayState.CONTINUE;
		}
		playAnimation(event.controller(), "animation." + "beetletickmite" + "." + "scurrying", "LOOP");
		return PlayState.CONTINUE;
    }

    /**
     * The name procedurePredicate last started, or "empty" when it is idle. setAnimation resets it
     * to force a replay.
     */
    private String prevAnim = "empty";

    /**
     * Cycle: a new name resets and plays once, the same name keeps running, and a finished run
     * falls back to "empty" so movementPredicate resumes.
     */
    private PlayState procedurePredicate(AnimationTest<BeetleTickMiteEntity> event)
    {
        // This reads the local field, not the synced ANIMATION value.
        String requested = this.animationprocedure;
        if (requested.equals("empty"))
        {
            this.prevAnim = "empty";
            resetController(event.controller());
            return PlayState.STOP;
        }
        if (!requested.equals(this.prevAnim))
        {
            resetController(event.controller());
            // An animation whose own setting loops never reports finished, so it keeps running
            // until another request replaces it.
            playAnimation(event.controller(), requested, "DEFAULT");
            this.prevAnim = requested;
            return PlayState.CONTINUE;
        }
        if (animationFinished(event.controller()))
        {
            // Clearing the field lets movementPredicate resume on the next evaluation. The synced
            // ANIMATION value still holds the finished name.
            this.animationprocedure = "empty";
            this.prevAnim = "empty";
            resetController(event.controller());
            return PlayState.STOP;
        }
        return PlayState.CONTINUE;
    }
    @Override
  protected void tickDeath()
  {
    ++this.deathTime;
    // Compared with == so the removal runs once, on the 30th death tick.
    if (this.deathTime == 30)
    {
      this.remove(Entity.RemovalReason.KILLED);
    }
  }

    /**
     * After a one-shot ends, this can differ from animationprocedure, which has already been reset
     * to "empty".
     */
    public String getSyncedAnimation()
    {
        return this.entityData.get(ANIMATION);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar data)
    {
        // Preview entities get at most one controller and never the movement and procedure
        // controllers. A static preview gets none.
        if (geckoPreviewActive())
        {
            // The transition length of 0 means the preview switches without blending.
            if (!geckoPreviewStatic())
                data.add(new TransitionAnimationController<>("preview", 0,
                        state -> state.setAndContinue(geckoPreviewOneShot
                                ? RawAnimation.begin().thenPlayAndHold(geckoPreviewAnimation)
                                : RawAnimation.begin().thenLoop(geckoPreviewAnimation)))
                );
            return;
        }
        // Both controllers blend over 4 ticks and share one particle keyframe handler.
        data.add(new TransitionAnimationController<>("movement", 4, this::movementPredicate)
                .setParticleKeyframeHandler(this::spawnKeyframeParticle));
        data.add(new TransitionAnimationController<>("procedure", 4, this::procedurePredicate)
                .setParticleKeyframeHandler(this::spawnKeyframeParticle));
    }

    /**
     * A static, concurrent set, so each unknown effect name is logged once for all instances,
     * whichever thread reports it.
     */
    private static final Set<String> UNKNOWN_PARTICLE_EFFECTS = ConcurrentHashMap.newKeySet();

    /**
     * Spawns the particle named by a GeckoLib particle keyframe and logs unknown effect names.
     */
    private void spawnKeyframeParticle(KeyFrameEvent<BeetleTickMiteEntity, ParticleKeyframeData> event)
    {
        String effect = event.keyframeData().getEffect();
        Identifier effectId = Identifier.tryParse(effect);
        // A malformed id parses to null, and only SimpleParticleType can be spawned without extra
        // parameters; both cases fall to the warning.
        if (effectId != null && BuiltInRegistries.PARTICLE_TYPE.getValue(effectId) instanceof SimpleParticleType particle)
        {
            // Spawned at half the bounding-box height with zero velocity.
            this.level().addParticle(particle, this.getX(), this.getY() + this.getBbHeight() * 0.5, this.getZ(), 0, 0, 0);
        } else if (UNKNOWN_PARTICLE_EFFECTS.add(effect))
        {
            LanvirelMod.LOGGER.warn("Particle keyframe effect \"{}\" in BeetleTickMite animations is not a registered particle id, so nothing is spawned", effect);
        }
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache()
    {
        return this.cache;
    }

    /**
     * Compared by identity, so the dead-target tick count only keeps growing while the same entity
     * stays targeted.
     */
    private LivingEntity lastDeadAttackTarget;
    private int deadAttackTargetTicks;

    // Drops creative/spectator targets at once and dead targets after a few ticks
    private void clearInvalidAttackTarget()
    {
        // Called only on the server, from baseTick, before super.baseTick.
        LivingEntity target = this.getTarget();
        // Creative or spectator players are dropped at once and reset the dead-target tracking.
        if (target instanceof Player player && (player.isCreative() || player.isSpectator()))
        {
            this.lastDeadAttackTarget = null;
            this.deadAttackTargetTicks = 0;
            this.setTarget(null);
            return;
        }
        if (target != null && target.isDeadOrDying())
        {
            if (target != this.lastDeadAttackTarget)
            {
                this.lastDeadAttackTarget = target;
                this.deadAttackTargetTicks = 0;
            }
            // The count is capped at 3 so it cannot grow while the same dead target stays set. A
            // different dead target restarts it. The target is kept for 3 ticks and dropped on the
            // third.
            if (this.deadAttackTargetTicks < 3)
                this.deadAttackTargetTicks++;
            if (this.deadAttackTargetTicks >= 3)
                this.setTarget(null);
            return;
        }
        // A living target, or no target at all, resets the dead-target tracking.
        this.lastDeadAttackTarget = null;
        this.deadAttackTargetTicks = 0;
    }

}
