/*
 * A small ground monster with GeckoLib animations, whose behaviour is otherwise handed to external
 * procedures for spawn checks, initial spawn and every tick. Named animation requests go through
 * setAnimation or setControllerAnimation, which store the name in the ANIMATION data key and bump
 * PORT_BUILTIN_SEQUENCE. On the side where m_5776_ is true, applyPortableBuiltinAnimation copies
 * the name into animationprocedure whenever the sequence changes. The "procedure" controller plays
 * that name once, and the "movement" controller picks death, grab or scurrying loops only while no
 * procedure animation is pending. A preview mode, set before registerControllers runs, replaces
 * both controllers.
 */
package net.lanvirel.entity;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.lanvirel.LanvirelMod;
import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.procedures.LanviRelSpawnConfigProcedure;
import net.lanvirel.procedures.BeetleTickMiteOnEntityTickProcedure;
import net.lanvirel.procedures.BloodWormOnInitialEntitySpawnProcedure;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.SpawnPlacements;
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
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.network.PlayMessages;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.Animation;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.keyframe.event.ParticleKeyframeEvent;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

public class BeetleTickMiteEntity extends Monster implements GeckoPreviewEntity
,GeoEntity,IdleAnimationAccess
{
    /**
     * Chooses the preview clip mode: true plays the clip once and holds its last frame, false
     * loops it.
     */
    private boolean geckoPreviewOneShot;

    @Override
    public String geckoIdleAnimationName()
    {
        return "animation.beetletickmite."+"scurrying";
    }

    @Override
    public void geckoSetPreviewOneShot(boolean once)
    {
        this.geckoPreviewOneShot = once;
    }

    /**
     * Null means preview is off; "" means a preview with no controller at all; any other value is
     * the clip the preview controller plays.
     */
    private String geckoPreviewAnimation = null;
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
        // A null animation becomes "" so that the preview is still active but static, with no
        // controller registered.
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

	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.m_135353_(BeetleTickMiteEntity.class, EntityDataSerializers.f_135035_);
	/**
	 * ANIMATION holds the requested procedure animation name; it reads "undefined" until set, and
	 * the entity saves it under "AnimationProcedure".
	 */
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.m_135353_(BeetleTickMiteEntity.class, EntityDataSerializers.f_135030_);
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.m_135353_(BeetleTickMiteEntity.class, EntityDataSerializers.f_135030_);
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    private boolean swinging;
    private boolean lastloop;
    private long lastSwing;
    /**
     * Local copy of the procedure animation that procedurePredicate plays; "empty" means none, and
     * procedurePredicate sets it back to "empty" when a clip finishes.
     */
    public String animationprocedure = "empty";
    private String procedureControllerRequester = "";

    private boolean ultimateAnimationMoving(boolean defaultMoving)
    {
        // Passes the change in each coordinate (m_20185_ minus f_19854_ and so on) with climbing
        // false, so vertical change never counts here.
        return ultimateActualMotion(defaultMoving, m_20185_() - f_19854_, m_20186_() - f_19855_, m_20189_() - f_19856_, false);
    }

    // Vertical movement only counts while climbing
    private static boolean ultimateActualMotion(boolean defaultMoving, double x, double y, double z, boolean climbing)
    {
        // The squared horizontal step must exceed 0.000001, which is a step of 0.001. For example,
        // dx 0.0005 and dz 0.0008 give 0.00000089, so that counts as not moving; a non-finite
        // delta also counts as not moving.
        return Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z) && (x * x + z * z + (climbing ? y * y : 0D)) > 0.000001D;
    }

    public BeetleTickMiteEntity(PlayMessages.SpawnEntity packet, Level world)
    {
        // Client spawn constructor: ignores the packet contents and builds the entity from the
        // registered BEETLE_TICK_MITE type.
        this(LanvirelModEntities.BEETLE_TICK_MITE.get(), world);
    }

    public BeetleTickMiteEntity(EntityType<BeetleTickMiteEntity> type, Level world)
    {
        super(type, world);
        f_21364_ = 5;
        m_21557_(false);
        m_274367_(0.6f);
    }

    @Override
    protected void m_8097_()
    {
        // Registers default values for every synced key, including the sequence counter at 0 that
        // applyPortableBuiltinAnimation compares against.
        super.m_8097_();
        this.f_19804_.m_135372_(PORT_BUILTIN_SEQUENCE, 0);
		this.f_19804_.m_135372_(SHOOT, false);
		this.f_19804_.m_135372_(ANIMATION, "undefined");
		this.f_19804_.m_135372_(TEXTURE, "beetletickmite");
    }

    public void setTexture(String texture)
    {
        this.f_19804_.m_135381_(TEXTURE, texture);
    }

    public String getTexture()
    {
        return (String) this.f_19804_.m_135370_(TEXTURE);
    }

    public Packet<ClientGamePacketListener> m_5654_()
    {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    @Override
    protected void m_8099_()
    {
        super.m_8099_();
      // Target goals (f_21346_) take priorities 1 to 3, so retaliation outranks wolves and wolves
      // outrank players; movement goals (f_21345_) take 4 to 9.
      this.f_21346_.m_25352_(1, new HurtByTargetGoal(this).m_26044_());
      this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal(this, Wolf.class, true, true));
      this.f_21346_.m_25352_(3, new NearestAttackableTargetGoal(this, Player.class, true, true));
      this.f_21345_.m_25352_(4, new MeleeAttackGoal(this, 0.6, true)
        {
          @Override
          protected double m_6639_(LivingEntity entity)
          {
            // Returns a fixed 0.36 for every target, not the superclass value based on the target.
            return 0.36;
          }
        });
      this.f_21345_.m_25352_(5, new FollowMobGoal(this, 0.5, 30.0f, 3.0f));
      this.f_21345_.m_25352_(6, new MoveBackToVillageGoal(this, 0.6, false));
      this.f_21345_.m_25352_(7, new RandomStrollGoal(this, 1.0));
      this.f_21345_.m_25352_(8, new RandomLookAroundGoal(this));
      this.f_21345_.m_25352_(9, new FloatGoal(this));
    }

    @Override
  public MobType m_6336_()
  {
    return MobType.f_21642_;
  }

    @Override
    public boolean m_6469_(DamageSource source, float amount)
    {
        // The damage handler rejects three damage types outright, returning false before super is
        // reached; all other sources go through the normal handling.
        if (source.m_276093_(DamageTypes.f_268671_))
        {
            return false;
        }
        if (source.m_276093_(DamageTypes.f_268585_))
        {
            return false;
        }
        if (source.m_276093_(DamageTypes.f_268565_))
        {
            return false;
        }
        return super.m_6469_(source, amount);
    }

    @Override
    public SpawnGroupData m_6518_(ServerLevelAccessor world, DifficultyInstance difficulty, MobSpawnType reason, @Nullable SpawnGroupData livingdata, @Nullable CompoundTag tag)
    {
        SpawnGroupData retval = super.m_6518_(world, difficulty, reason, livingdata, tag);
        // Runs the external spawn procedure after the superclass has set up the mob, and returns
        // the superclass group data unchanged.
        BloodWormOnInitialEntitySpawnProcedure.execute(world, this);
        return retval;
    }

    @Override
    public void m_7380_(CompoundTag compound)
    {
        super.m_7380_(compound);
        compound.m_128359_("Texture", getTexture());
        compound.m_128359_("AnimationProcedure", (String) this.f_19804_.m_135370_(ANIMATION));
    }

    @Override
    public void m_7378_(CompoundTag compound)
    {
        super.m_7378_(compound);
        // Each key is applied only if present, so older saves without it keep the defaults set in
        // m_8097_.
        if (compound.m_128441_("Texture"))
            setTexture(compound.m_128461_("Texture"));
        if (compound.m_128441_("AnimationProcedure"))
            this.f_19804_.m_135381_(ANIMATION, compound.m_128461_("AnimationProcedure"));
    }

    @Override
    public void m_6075_()
    {
        // Target cleanup runs only where m_5776_ is false and before the superclass tick; the
        // animation sync below runs only where it is true and after that tick.
        if (!m_9236_().m_5776_())
        {
            clearInvalidAttackTarget();
        }
        super.m_6075_();
        if (m_9236_().m_5776_())
        {
            applyPortableControllerAnimations();
            applyPortableBuiltinAnimation();
        }
        // The external tick procedure runs on both sides on every tick, followed by m_6210_.
        BeetleTickMiteOnEntityTickProcedure.execute(this);
        this.m_6210_();
    }

    @Override
    public EntityDimensions m_6972_(Pose pose)
    {
        // Returns the superclass dimensions for the pose passed through m_20388_ with 0.4.
        return super.m_6972_(pose).m_20388_(0.4f);
    }

    public static void init()
    {
        // Spawn placement on the ground heightmap that ignores leaves; whether a spawn is allowed
        // depends only on the external config procedure, called with the block coordinates.
        SpawnPlacements.m_21754_(LanvirelModEntities.BEETLE_TICK_MITE.get(), SpawnPlacements.Type.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (entityType, world, reason, pos, random) ->
                {
                    int x = pos.m_123341_();
                    int y = pos.m_123342_();
                    int z = pos.m_123343_();
                    return LanviRelSpawnConfigProcedure.execute(world, x, y, z);
                });
    }

    public static AttributeSupplier.Builder createAttributes()
    {
        // Starts from the Mob defaults and overrides five attributes with fixed values.
        AttributeSupplier.Builder builder = Mob.m_21552_();
        builder = builder.m_22268_(Attributes.f_22279_, (double) 0.1);
        builder = builder.m_22268_(Attributes.f_22276_, (double) 2);
        builder = builder.m_22268_(Attributes.f_22284_, (double) 2);
        builder = builder.m_22268_(Attributes.f_22281_, (double) 1);
        builder = builder.m_22268_(Attributes.f_22277_, (double) 5);
        return builder;
    }

    /**
     * Controller slot that started the current procedure animation; setControllerAnimation uses it
     * so that only that slot can clear the animation with "empty".
     */
    private String portableProcedureOwner = "";
    /**
     * Incremented on every accepted setAnimation call, so the other side can tell a replay of the
     * same name from no change at all.
     */
    private static final EntityDataAccessor<Integer> PORT_BUILTIN_SEQUENCE = SynchedEntityData.m_135353_(BeetleTickMiteEntity.class, EntityDataSerializers.f_135028_);
    private int portableBuiltinReceived;
    /**
     * Value of f_19797_ at the last setAnimation request; MIN_VALUE means no request yet, which
     * turns off the repeat check.
     */
    private int portableBuiltinLastRequest = Integer.MIN_VALUE;

    public void applyPortableBuiltinAnimation()
    {
        int sequence = this.f_19804_.m_135370_(PORT_BUILTIN_SEQUENCE);
        // A change in the sequence, not in the name, triggers the copy, so a replay of the same
        // clip still restarts it. Resetting portablePreviousProcedure makes procedurePredicate
        // treat the clip as new.
        if (sequence != this.portableBuiltinReceived)
        {
            this.portableBuiltinReceived = sequence;
            animationprocedure = this.f_19804_.m_135370_(ANIMATION);
            portablePreviousProcedure = "empty";
        }
    }

    public void setAnimation(String animation)
    {
        this.portableProcedureOwner = "";
        // Null, blank and the initial "undefined" value all mean stopping the procedure animation.
        if (animation == null || animation.isBlank() || animation.equals("undefined"))
            animation = "empty";
        // The same name requested within one tick of the last request is dropped but still
        // refreshes the timestamp. Requests at ticks 10, 11 and 12 therefore give one play, while
        // ticks 10 and 13 give two, since 13 - 10 = 3 > 1.
        if (animation.equals(this.animationprocedure)
                && this.portableBuiltinLastRequest != Integer.MIN_VALUE
                && this.f_19797_ - this.portableBuiltinLastRequest <= 1)
        {
            this.portableBuiltinLastRequest = this.f_19797_;
            return;
        }
        this.portableBuiltinLastRequest = this.f_19797_;
        animationprocedure = animation;
        portablePreviousProcedure = "empty";
        this.f_19804_.m_135381_(ANIMATION, animation);
        // Bumping the counter after writing the name lets applyPortableBuiltinAnimation pick up
        // the new ANIMATION value.
        this.f_19804_.m_135381_(PORT_BUILTIN_SEQUENCE, this.f_19804_.m_135370_(PORT_BUILTIN_SEQUENCE) + 1);
    }

    private void applyPortableControllerAnimations()
    {
    }

    public void setControllerAnimation(String controller, String animation)
    {
        if (animation == null || animation.isBlank())
            animation = "empty";
        String slot = controller == null ? "" : controller;
        switch (slot)
        {
            default:
            {
                // A named slot's "empty" is ignored unless that slot started the current
                // animation. For example, slot "a" plays "bite", slot "b" sending "empty" does
                // nothing, and slot "a" sending "empty" stops it. A null or blank slot can always
                // clear.
                if ("empty".equals(animation) && !slot.isBlank() && !slot.equals(this.portableProcedureOwner))
                    return;
                setAnimation(animation);
                // The owner is set after setAnimation, because setAnimation clears it first.
                this.portableProcedureOwner = slot;
                return;
            }
        }
    }

    public String getControllerAnimation(String controller)
    {
        // Every controller name, and null, reads the same single procedure animation.
        if (controller == null)
            return animationprocedure;
        switch (controller)
        {
            default:
            {
                return animationprocedure;
            }
        }
    }

    private static boolean portableFinished(AnimationController<?> controller)
    {
        return controller.hasAnimationFinished();
    }

    private static void portableReset(AnimationController<?> controller)
    {
        // Stopping and then forcing a reset makes the next setAnimation start from the first
        // frame, even if the clip is the same one.
        controller.stop();
        controller.forceAnimationReset();
    }

    private void portablePlay(AnimationController<?> controller, String animation, String loop)
    {
        RawAnimation raw;
        // "DEFAULT" uses thenPlay, "HOLD" holds the last frame, "LOOP" repeats, and any other
        // string, such as "PLAY_ONCE", plays once explicitly.
        switch (loop)
        {
            case "LOOP" -> raw = RawAnimation.begin().thenLoop(animation);
            case "HOLD" -> raw = RawAnimation.begin().thenPlayAndHold(animation);
            case "DEFAULT" -> raw = RawAnimation.begin().thenPlay(animation);
            default -> raw = RawAnimation.begin().then(animation, Animation.LoopType.PLAY_ONCE);
        }
        controller.setAnimation(raw);
    }

    private PlayState movementPredicate(AnimationState<BeetleTickMiteEntity> event)
    {
        // Gives way completely while a procedure animation is pending, so the two controllers
        // never play at the same time.
        if (!this.animationprocedure.equals("empty"))
            return PlayState.STOP;
		// The death check comes first, so a dead entity plays death even when it is off the
		// ground.
		if (this.m_21224_())
		{
			portablePlay(event.getController(), "animation." + "beetletickmite" + ".death", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		if (!this.m_20096_())
		{
			portablePlay(event.getController(), "animation." + "beetletickmite" + "." + "grab", "LOOP");
			return PlayState.CONTINUE;
		}
		if (ultimateAnimationMoving(event.isMoving()))
		{
			portablePlay(event.getController(), "animation." + "beetletickmite" + "." + "scurrying", "LOOP");
			return PlayState.CONTINUE;
		}
		portablePlay(event.getController(), "animation." + "beetletickmite" + "." + "scurrying", "LOOP");
		return PlayState.CONTINUE;
    }

    /**
     * Name last started by procedurePredicate, used to tell a new request apart from one already
     * playing.
     */
    private String portablePreviousProcedure = "empty";

    private PlayState procedurePredicate(AnimationState<BeetleTickMiteEntity> event)
    {
        String requested = this.animationprocedure;
        // No request: resets the controller and stops it.
        if (requested.equals("empty"))
        {
            this.portablePreviousProcedure = "empty";
            portableReset(event.getController());
            return PlayState.STOP;
        }
        // A new name restarts the controller and plays the clip once through.
        if (!requested.equals(this.portablePreviousProcedure))
        {
            portableReset(event.getController());
            portablePlay(event.getController(), requested, "DEFAULT");
            this.portablePreviousProcedure = requested;
            return PlayState.CONTINUE;
        }
        // When the same clip has finished, the local request is cleared to "empty", so the
        // movement controller takes over on its next evaluation.
        if (portableFinished(event.getController()))
        {
            this.animationprocedure = "empty";
            this.portablePreviousProcedure = "empty";
            portableReset(event.getController());
            return PlayState.STOP;
        }
        return PlayState.CONTINUE;
    }
    @Override
  protected void m_6153_()
  {
    // Counts f_20919_ up on each call and removes the entity with reason KILLED only when the
    // count reaches exactly 30.
    ++this.f_20919_;
    if (this.f_20919_ == 30)
    {
      this.m_142687_(Entity.RemovalReason.KILLED);
    }
  }

    public String getSyncedAnimation()
    {
        return this.f_19804_.m_135370_(ANIMATION);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar data)
    {
        // Preview settings are read when this runs: a static preview registers nothing, and an
        // active preview registers only the "preview" controller with no transition ticks.
        if (geckoPreviewActive())
        {
            if (!geckoPreviewStatic())
                data.add(new AnimationController<>(this, "preview", 0,
                        state -> state.setAndContinue(geckoPreviewOneShot
                                ? RawAnimation.begin().thenPlayAndHold(geckoPreviewAnimation)
                                : RawAnimation.begin().thenLoop(geckoPreviewAnimation)))
                );
            return;
        }
        // Both normal controllers use a 4-tick transition and share one particle handler for
        // keyframe effects.
        data.add(new AnimationController<>(this, "movement", 4, this::movementPredicate)
                .setParticleKeyframeHandler(this::spawnKeyframeParticle));
        data.add(new AnimationController<>(this, "procedure", 4, this::procedurePredicate)
                .setParticleKeyframeHandler(this::spawnKeyframeParticle));
    }

    /**
     * Static and concurrent, so all instances share it and each unknown effect string is logged
     * only once.
     */
    private static final Set<String> UNKNOWN_PARTICLE_EFFECTS = ConcurrentHashMap.newKeySet();

    /**
     * Spawns the particle named by a GeckoLib particle keyframe and logs unknown effect names.
     */
    private void spawnKeyframeParticle(ParticleKeyframeEvent<BeetleTickMiteEntity> event)
    {
        String effect = event.getKeyframeData().getEffect();
        ResourceLocation effectId = ResourceLocation.m_135820_(effect);
        // Spawns only when the parsed id is non-null and the registry entry is a
        // SimpleParticleType, at the entity's x, y plus half of m_20206_, and z, with zero
        // velocity.
        if (effectId != null && BuiltInRegistries.f_257034_.m_7745_(effectId) instanceof SimpleParticleType particle)
        {
            this.m_9236_().m_7106_(particle, this.m_20185_(), this.m_20186_() + this.m_20206_() * 0.5, this.m_20189_(), 0, 0, 0);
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
     * Tracks which dead target is being counted, so that switching to a different dead target
     * restarts the count.
     */
    private LivingEntity lastDeadAttackTarget;
    private int deadAttackTargetTicks;

    // Drops creative/spectator targets at once and dead targets after a few ticks
    private void clearInvalidAttackTarget()
    {
        LivingEntity target = this.m_5448_();
        if (target instanceof Player player && (player.m_7500_() || player.m_5833_()))
        {
            this.lastDeadAttackTarget = null;
            this.deadAttackTargetTicks = 0;
            this.m_6710_(null);
            return;
        }
        // A dead target is cleared only after three calls in a row. The first call goes from 0 to
        // 1, the second to 2, and the third to 3, which clears it; the count never goes above 3.
        if (target != null && target.m_21224_())
        {
            if (target != this.lastDeadAttackTarget)
            {
                this.lastDeadAttackTarget = target;
                this.deadAttackTargetTicks = 0;
            }
            if (this.deadAttackTargetTicks < 3)
                this.deadAttackTargetTicks++;
            if (this.deadAttackTargetTicks >= 3)
                this.m_6710_(null);
            return;
        }
        // A live target, or no target, resets the dead-target tracking.
        this.lastDeadAttackTarget = null;
        this.deadAttackTargetTicks = 0;
    }

}
