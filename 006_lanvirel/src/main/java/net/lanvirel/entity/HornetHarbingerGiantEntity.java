/*
 * Implements a Monster subclass that moves with flying navigation and adds damage filters, a spawn
 * hook and a per-tick procedure, with GeckoLib animation controllers for its looks. Animation
 * requests enter through setAnimation, which stores the clip name in the synced ANIMATION value
 * and increments the synced PORT_BUILTIN_SEQUENCE counter. When m_5776_ is true, each tick
 * applyPortableBuiltinAnimation copies that name into animationprocedure when the counter has
 * changed. The movement, attacking and procedure controllers all read animationprocedure: the
 * procedure controller plays it once and then resets it to "empty", and the movement controller
 * runs only while it is "empty". A preview mode, set through the gecko preview methods, replaces
 * the three controllers with one looping or held clip, or with none.
 */
package net.lanvirel.entity;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.lanvirel.LanvirelMod;
import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.procedures.LanvirelSpawnConfigSurfaceProcedure;
import net.lanvirel.procedures.GiantHornetHarbingerSpawnProcedure;
import net.lanvirel.procedures.HornetTickProcedure;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.AreaEffectCloud;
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
import net.minecraft.world.entity.animal.Bee;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.network.PlayMessages;
import net.minecraftforge.registries.ForgeRegistries;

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

public class HornetHarbingerGiantEntity extends Monster implements GeckoPreviewEntity, GeoEntity, IdleAnimationAccess {
    /**
     * When true, the preview controller plays its clip once and holds the last frame instead of
     * looping it.
     */
    private boolean geckoPreviewOneShot;

    @Override public String geckoIdleAnimationName() { return "animation.hornet.idle"; }

    @Override public void geckoSetPreviewOneShot(boolean once) { this.geckoPreviewOneShot = once; }

    /**
     * Three states: null means no preview and the normal controllers are registered, an empty
     * string means a preview with no controller at all, and any other value is the clip the
     * preview controller plays.
     */
    private String geckoPreviewAnimation = null;
    private float geckoPreviewScale = 1f;


    @Override public void geckoSetPreviewScale(float scale) { this.geckoPreviewScale = scale; }

    public float geckoPreviewScale() { return this.geckoPreviewScale; }

    /**
     * A null argument becomes the empty string, so configuring with null still turns preview on,
     * in its static form with no controller.
     */
    @Override public void geckoPreviewConfigure(String animation) { this.geckoPreviewAnimation = animation == null ? "" : animation; }

    @Override public boolean geckoPreviewActive() { return this.geckoPreviewAnimation != null; }

    @Override public boolean geckoPreviewStatic() { return "".equals(this.geckoPreviewAnimation); }



    public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.<Boolean>m_135353_(HornetHarbingerGiantEntity.class, EntityDataSerializers.f_135035_);
    /**
     * Defaults to "undefined", a value setAnimation never stores because it maps that word to
     * "empty".
     */
    public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.<String>m_135353_(HornetHarbingerGiantEntity.class, EntityDataSerializers.f_135030_);
    public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.<String>m_135353_(HornetHarbingerGiantEntity.class, EntityDataSerializers.f_135030_);
    public static final EntityDataAccessor<Integer> DATA_randomsize = SynchedEntityData.<Integer>m_135353_(HornetHarbingerGiantEntity.class, EntityDataSerializers.f_135028_);
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    private boolean swinging;
    private boolean lastloop;
    private long lastSwing;
    /**
     * Holds the clip the procedure controller should play, or "empty" for none. setAnimation and
     * applyPortableBuiltinAnimation set it, and procedurePredicate resets it once the clip
     * finishes.
     */
    public String animationprocedure = "empty";
    private String procedureControllerRequester = "";
    // Moving is judged from the horizontal position change since the previous tick.
    private boolean ultimateAnimationMoving(boolean reported) {
        return ultimateActualMotion(reported, this.m_20185_() - this.f_19854_, this.m_20186_() - this.f_19855_, this.m_20189_() - this.f_19856_, false);
    }

    /**
     * Only the horizontal terms count, because climbing is passed as false. For example dx = 0.002
     * and dz = 0 gives 0.000004, which is above the 0.000001 threshold, so the mob counts as
     * moving; dx = 0.001 gives exactly 0.000001 and does not. Any non-finite delta yields false.
     */
    private static boolean ultimateActualMotion(boolean reported, double dx, double dy, double dz, boolean climbing) {
        if (!Double.isFinite(dx) || !Double.isFinite(dy) || !Double.isFinite(dz))
            return false;
        return dx * dx + dz * dz + (climbing ? dy * dy : 0) > 0.000001d;
    }


    /**
     * The packet is not read; the instance is built from the registered entity type and the level
     * alone.
     */
    public HornetHarbingerGiantEntity(PlayMessages.SpawnEntity packet, Level world) {
        this(LanvirelModEntities.HORNET_HARBINGER_GIANT.get(), world);
    }

    public HornetHarbingerGiantEntity(EntityType<HornetHarbingerGiantEntity> type, Level world) {
        super(type, world);
        f_21364_ = 55;
        m_21557_(false);
        m_274367_(0.6f);
        // FlyingMoveControl gets a max turn of 10 with hovering on, which pairs with the
        // FlyingPathNavigation that m_6037_ returns.
        this.f_21342_ = new FlyingMoveControl(this, 10, true);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // The sequence starts at 0, the same as portableBuiltinReceived, so no clip is replayed on
        // the first tick of a new copy.
        this.f_19804_.m_135372_(PORT_BUILTIN_SEQUENCE, 0);
        this.f_19804_.m_135372_(SHOOT, false);
        this.f_19804_.m_135372_(ANIMATION, "undefined");
        this.f_19804_.m_135372_(TEXTURE, "hornetharbinger2");
        this.f_19804_.m_135372_(DATA_randomsize, 1);
    }

    public void setTexture(String texture) {
        this.f_19804_.m_135381_(TEXTURE, texture);
    }

    public String getTexture() {
        return this.f_19804_.m_135370_(TEXTURE);
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    @Override
    protected PathNavigation m_6037_(Level world) {
        return new FlyingPathNavigation(this, world);
    }

    @Override
    protected void m_8099_() {
        super.m_8099_();
        this.f_21345_.m_25352_(1, new MeleeAttackGoal(this, 1.2, false) {
            @Override
            protected double m_6639_(LivingEntity entity) {
                // The result is the mob's m_20205_ squared plus the target's m_20205_. For example
                // 2.0 and 0.6 give 4.0 + 0.6 = 4.6.
                return (double) (this.f_25540_.m_20205_() * this.f_25540_.m_20205_() + entity.m_20205_());
            }
        });
        // Targets are chosen by priority: whoever hurt it first, then the nearest Bee, then the
        // nearest Player, with both flags false on the two nearest-target goals.
        this.f_21346_.m_25352_(2, new HurtByTargetGoal(this).m_26044_(new Class[0]));
        this.f_21346_.m_25352_(3, new NearestAttackableTargetGoal(this, Bee.class, false, false));
        this.f_21346_.m_25352_(4, new NearestAttackableTargetGoal(this, Player.class, false, false));
        this.f_21345_.m_25352_(5, new RandomStrollGoal(this, 0.8, 20) {
            @Override
            protected Vec3 m_7037_() {
                RandomSource random = HornetHarbingerGiantEntity.this.m_217043_();
                // Each axis is offset by (r × 2 − 1) × 16 from the current position. For example r
                // = 0.75 gives +8 and r = 0.25 gives −8, so the point also varies vertically.
                double dir_x = HornetHarbingerGiantEntity.this.m_20185_() + (double) ((random.m_188501_() * 2.0F - 1.0F) * 16.0F);
                double dir_y = HornetHarbingerGiantEntity.this.m_20186_() + (double) ((random.m_188501_() * 2.0F - 1.0F) * 16.0F);
                double dir_z = HornetHarbingerGiantEntity.this.m_20189_() + (double) ((random.m_188501_() * 2.0F - 1.0F) * 16.0F);
                return new Vec3(dir_x, dir_y, dir_z);
            }
        });
        this.f_21345_.m_25352_(6, new FollowMobGoal(this, 1, (float) 50, (float) 50));
        this.f_21345_.m_25352_(7, new FloatGoal(this));
        this.f_21345_.m_25352_(8, new RandomSwimmingGoal(this, 1, 40));
        this.f_21345_.m_25352_(9, new RandomLookAroundGoal(this));
    }

    @Override
    public MobType m_6336_() {
        return MobType.f_21642_;
    }

    /**
     * This method and the next look up the same sound id on every call.
     */
    public SoundEvent m_7975_(DamageSource source) {
        return ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("lanvirel:creepy_arthropod_tiny"));
    }

    public SoundEvent m_5592_() {
        return ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("lanvirel:creepy_arthropod_tiny"));
    }

    @Override
    public boolean m_142535_(float fallDistance, float multiplier, DamageSource source) {
        // Returns false for every fall without calling the superclass.
        return false;
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Returns false without reaching the superclass when the direct source is a thrown potion
        // or an effect cloud, or when the type matches either of the two listed damage types. All
        // other damage is passed through unchanged.
        if (source.m_7640_() instanceof ThrownPotion || source.m_7640_() instanceof AreaEffectCloud)
            return false;
        if (source.m_276093_(DamageTypes.f_268671_))
            return false;
        if (source.m_276093_(DamageTypes.f_268585_))
            return false;
        return super.m_6469_(source, amount);
    }

    @Override
    public SpawnGroupData m_6518_(ServerLevelAccessor world, DifficultyInstance difficulty, MobSpawnType reason, @Nullable SpawnGroupData livingdata, @Nullable CompoundTag tag) {
        SpawnGroupData retval = super.m_6518_(world, difficulty, reason, livingdata, tag);
        // Runs after the superclass setup, so the procedure sees the final spawn position. It
        // returns the superclass result untouched.
        GiantHornetHarbingerSpawnProcedure.execute(world, this.m_20185_(), this.m_20186_(), this.m_20189_(), this);
        return retval;
    }

    @Override
    public void m_7380_(CompoundTag compound) {
        super.m_7380_(compound);
        // These three keys must match the ones read back in m_7378_.
        compound.m_128359_("Texture", this.getTexture());
        compound.m_128405_("Datarandomsize", (Integer) this.f_19804_.m_135370_(DATA_randomsize));
        compound.m_128359_("AnimationProcedure", (String) this.f_19804_.m_135370_(ANIMATION));
    }

    @Override
    public void m_7378_(CompoundTag compound) {
        super.m_7378_(compound);
        // Each key is applied only if present, so a tag without it keeps the defaults set in
        // m_8097_.
        if (compound.m_128441_("Texture"))
            this.setTexture(compound.m_128461_("Texture"));
        if (compound.m_128441_("AnimationProcedure"))
            this.f_19804_.m_135381_(ANIMATION, compound.m_128461_("AnimationProcedure"));
        if (compound.m_128441_("Datarandomsize"))
            this.f_19804_.m_135381_(DATA_randomsize, compound.m_128451_("Datarandomsize"));
    }

    @Override
    public void m_6075_() {
        // Target cleanup runs only when m_5776_ is false, and the animation sync runs only when it
        // is true; the tick procedure and m_6210_ run in both cases, after the superclass.
        if (!this.m_9236_().m_5776_())
            this.clearInvalidAttackTarget();
        super.m_6075_();
        if (this.m_9236_().m_5776_()) {
            this.applyPortableControllerAnimations();
            this.applyPortableBuiltinAnimation();
        }
        HornetTickProcedure.execute(this.m_9236_(), this.m_20185_(), this.m_20186_(), this.m_20189_(), this);
        this.m_6210_();
    }

    @Override
    public EntityDimensions m_6972_(Pose pose) {
        EntityDimensions dimensions = super.m_6972_(pose);
        // Takes the superclass dimensions for the pose and passes them through m_20388_ with 0.99.
        return dimensions.m_20388_(0.99f);
    }

    /**
     * Left empty, so the superclass handling of this call never runs.
     */
    @Override
    protected void m_7840_(double y, boolean onGroundIn, BlockState state, BlockPos pos) {
    }

    @Override
    public void m_20242_(boolean ignored) {
        // The argument is ignored; the superclass always receives true.
        super.m_20242_(true);
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
        // Reapplies true after the superclass step on every call.
        this.m_20242_(true);
    }

    public static void init() {
        // The spawn check passes the block x, y and z of the candidate position to the
        // surface-config procedure and uses its result.
        SpawnPlacements.m_21754_(LanvirelModEntities.HORNET_HARBINGER_GIANT.get(), SpawnPlacements.Type.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (entityType, world, reason, pos,
                                                                                                                                                                                 random) -> (LanvirelSpawnConfigSurfaceProcedure.execute(world, pos.m_123341_(), pos.m_123342_(), pos.m_123343_())));
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Starts from Mob's base builder and overrides seven attributes. Each m_22268_ call
        // returns the builder, which is reassigned and returned for registration.
        AttributeSupplier.Builder builder = Mob.m_21552_();
        builder = builder.m_22268_(Attributes.f_22279_, 0.15);
        builder = builder.m_22268_(Attributes.f_22276_, 45);
        builder = builder.m_22268_(Attributes.f_22284_, 1);
        builder = builder.m_22268_(Attributes.f_22281_, 3);
        builder = builder.m_22268_(Attributes.f_22277_, 70);
        builder = builder.m_22268_(Attributes.f_22278_, 2);
        builder = builder.m_22268_(Attributes.f_22280_, 0.15);
        return builder;
    }

    private String portableProcedureOwner = "";
    private static final EntityDataAccessor<Integer> PORT_BUILTIN_SEQUENCE =
            SynchedEntityData.m_135353_(HornetHarbingerGiantEntity.class, EntityDataSerializers.f_135028_);
    /**
     * The last sequence value this copy acted on; it is compared with the synced counter in
     * applyPortableBuiltinAnimation.
     */
    private int portableBuiltinReceived;
    /**
     * Integer.MIN_VALUE marks that no request has been made yet, which turns off the repeat check
     * in setAnimation.
     */
    private int portableBuiltinLastRequest = Integer.MIN_VALUE;
    private boolean portableAttackPlaying;

    public void applyPortableBuiltinAnimation() {
        int sequence = this.f_19804_.m_135370_(PORT_BUILTIN_SEQUENCE);
        // A changed counter means a new request, even when the clip name is the same. Resetting
        // portablePreviousProcedure makes procedurePredicate restart the clip instead of treating
        // it as already playing.
        if (sequence != this.portableBuiltinReceived) {
            this.portableBuiltinReceived = sequence;
            this.animationprocedure = this.f_19804_.m_135370_(ANIMATION);
            this.portablePreviousProcedure = "empty";
        }
    }

    public void setAnimation(String animation) {
        // The owner is cleared first; setControllerAnimation sets it again after this call
        // returns.
        this.portableProcedureOwner = "";
        if (animation == null || animation.isBlank() || animation.equals("undefined"))
            animation = "empty";
        // A repeat of the current clip within one tick of the last request only refreshes the
        // timestamp. For example "sting" at tick 100 and again at 101 returns early, and a call at
        // 103 after that restarts it because 103 − 101 = 2.
        if (animation.equals(this.animationprocedure) && this.portableBuiltinLastRequest != Integer.MIN_VALUE && this.f_19797_ - this.portableBuiltinLastRequest <= 1) {
            this.portableBuiltinLastRequest = this.f_19797_;
            return;
        }
        this.portableBuiltinLastRequest = this.f_19797_;
        this.animationprocedure = animation;
        this.portablePreviousProcedure = "empty";
        this.f_19804_.m_135381_(ANIMATION, animation);
        // Incrementing the counter is what makes other copies pick up the request, including a
        // repeat of the same name.
        this.f_19804_.m_135381_(PORT_BUILTIN_SEQUENCE, this.f_19804_.m_135370_(PORT_BUILTIN_SEQUENCE) + 1);
    }

    private void applyPortableControllerAnimations() {
    }

    // Every controller shares the procedure slot; "empty" only clears it when sent by the
    // controller that last set it (or by an unnamed controller).
    public void setControllerAnimation(String controller, String animation) {
        // A null or blank animation is treated as a request to clear.
        if (animation == null || animation.isBlank())
            animation = "empty";
        String controllerId = controller == null ? "" : controller;
        switch (controllerId) {
            default -> {
                // For example, "movement" sets "x" and becomes owner. An "empty" from "attacking"
                // is then ignored, while an "empty" from "movement" or from an unnamed controller
                // clears the slot.
                if ("empty".equals(animation) && !controllerId.isBlank() && !controllerId.equals(this.portableProcedureOwner))
                    return;
                this.setAnimation(animation);
                this.portableProcedureOwner = controllerId;
            }
        }
    }

    /**
     * Every controller name, and null, maps to the single shared animationprocedure value.
     */
    public String getControllerAnimation(String controller) {
        if (controller == null)
            return this.animationprocedure;
        return switch (controller) {
            case "movement", "attacking", "procedure" -> this.animationprocedure;
            default -> this.animationprocedure;
        };
    }

    private static boolean portableFinished(AnimationController<?> controller) {
        return controller.hasAnimationFinished();
    }

    private static void portableReset(AnimationController<?> controller) {
        // The controller is stopped and then forced to reset, so the next setAnimation starts from
        // the first frame.
        controller.stop();
        controller.forceAnimationReset();
    }

    private void portablePlay(AnimationController<?> controller, String clip, String mode) {
        // "LOOP" repeats, "HOLD" stops on the last frame, and "DEFAULT" uses the library's default
        // play. Any other mode, such as "PLAY_ONCE", plays once.
        RawAnimation animation = switch (mode) {
            case "LOOP" -> RawAnimation.begin().thenLoop(clip);
            case "HOLD" -> RawAnimation.begin().thenPlayAndHold(clip);
            case "DEFAULT" -> RawAnimation.begin().thenPlay(clip);
            default -> RawAnimation.begin().then(clip, Animation.LoopType.PLAY_ONCE);
        };
        controller.setAnimation(animation);
    }

    private PlayState movementPredicate(AnimationState<HornetHarbingerGiantEntity> event) {
        // Stops while a procedure clip is requested. Otherwise the checks run in order and the
        // first that is true picks the clip: m_21224_, m_20072_, m_6144_, m_20142_, then not
        // m_20096_, then motion, with idle as the fallback.
        if (!(this.animationprocedure.equals("empty"))) {
            return PlayState.STOP;
        }
        if (this.m_21224_()) {
            portablePlay(event.getController(), "animation.hornet.death", "PLAY_ONCE");
            return PlayState.CONTINUE;
        }
        if (this.m_20072_()) {
            portablePlay(event.getController(), "animation.hornet.scurrying", "LOOP");
            return PlayState.CONTINUE;
        }
        if (this.m_6144_()) {
            portablePlay(event.getController(), "animation.hornet.scurrying", "LOOP");
            return PlayState.CONTINUE;
        }
        if (this.m_20142_()) {
            portablePlay(event.getController(), "animation.hornet.grab", "LOOP");
            return PlayState.CONTINUE;
        }
        if (!(this.m_20096_())) {
            portablePlay(event.getController(), "animation.hornet.flying", "LOOP");
            return PlayState.CONTINUE;
        }
        // Reaching this point means m_20096_ is true, so flying is played here only when there is
        // real horizontal motion.
        if ((ultimateAnimationMoving(event.isMoving()))) {
            portablePlay(event.getController(), "animation.hornet.flying", "LOOP");
            return PlayState.CONTINUE;
        } else {
            portablePlay(event.getController(), "animation.hornet.idle", "LOOP");
            return PlayState.CONTINUE;
        }
    }

    private PlayState attackingPredicate(AnimationState<HornetHarbingerGiantEntity> event) {
        // A swing opens a window of 7 game-time units. For example, a swing seen at time 1000
        // keeps swinging true until the time reaches 1007.
        if (this.m_21324_(event.getPartialTick()) > 0F && !this.swinging) {
            this.swinging = true;
            this.lastSwing = this.m_9236_().m_46467_();
        }
        if (this.swinging && this.lastSwing + 7 <= this.m_9236_().m_46467_()) {
            this.swinging = false;
        }
        // While the sting is playing it runs to its end no matter how swinging has changed. Once
        // finished, the controller is reset before deciding again.
        if (this.portableAttackPlaying && !portableFinished(event.getController()))
            return PlayState.CONTINUE;
        if (this.portableAttackPlaying) {
            this.portableAttackPlaying = false;
            portableReset(event.getController());
        }
        if (!this.swinging)
            return PlayState.STOP;
        // The sting clip plays to its last frame before the controller is released.
        this.portableAttackPlaying = true;
        portableReset(event.getController());
        portablePlay(event.getController(), "animation.hornet.sting", "PLAY_ONCE");
        return PlayState.CONTINUE;
    }

    private String portablePreviousProcedure = "empty";

    /**
     * Acts as a small state machine over animationprocedure. "empty" stops the controller, a new
     * name restarts it with that clip, and a finished clip resets both fields to "empty" so
     * movementPredicate takes over again.
     */
    private PlayState procedurePredicate(AnimationState<HornetHarbingerGiantEntity> event) {
        String request = this.animationprocedure;
        if (request.equals("empty")) {
            this.portablePreviousProcedure = "empty";
            portableReset(event.getController());
            return PlayState.STOP;
        }
        // portablePreviousProcedure records which clip was started, so the same request on later
        // frames does not restart it.
        if (!request.equals(this.portablePreviousProcedure)) {
            portableReset(event.getController());
            portablePlay(event.getController(), request, "DEFAULT");
            this.portablePreviousProcedure = request;
            return PlayState.CONTINUE;
        }
        // Clearing animationprocedure here affects only this copy; the synced ANIMATION value
        // keeps the old name.
        if (portableFinished(event.getController())) {
            this.animationprocedure = "empty";
            this.portablePreviousProcedure = "empty";
            portableReset(event.getController());
            return PlayState.STOP;
        }
        return PlayState.CONTINUE;
    }

    @Override
    protected void m_6153_() {
        // Counts one per call and removes the entity with reason KILLED when the count is exactly
        // 20. Because the check is an equality, it does not fire again past that count.
        this.f_20919_++;
        if (this.f_20919_ == 20) {
            this.m_142687_(Entity.RemovalReason.KILLED);

        }
    }

    public String getSyncedAnimation() {
        return this.f_19804_.m_135370_(ANIMATION);
    }


    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar data) {
        // Preview state is read only here, and a preview registers none of the three normal
        // controllers.
        if (this.geckoPreviewActive()) {
            if (!this.geckoPreviewStatic()) {
                data.add(new AnimationController<>(this, "preview", 0, event ->
                        event.setAndContinue(this.geckoPreviewOneShot
                                ? RawAnimation.begin().thenPlayAndHold(this.geckoPreviewAnimation)
                                : RawAnimation.begin().thenLoop(this.geckoPreviewAnimation))));
            }
            return;
        }
        // All three controllers use a transition of 5 and share one particle keyframe handler.
        data.add(new AnimationController<>(this, "movement", 5, this::movementPredicate)
                .setParticleKeyframeHandler(this::spawnKeyframeParticle));
        data.add(new AnimationController<>(this, "attacking", 5, this::attackingPredicate)
                .setParticleKeyframeHandler(this::spawnKeyframeParticle));
        data.add(new AnimationController<>(this, "procedure", 5, this::procedurePredicate)
                .setParticleKeyframeHandler(this::spawnKeyframeParticle));
    }

    // Animation particle keyframe: the effect is a particle registry id. Only registered simple
    // particle types are spawned; an unknown effect name is warned about once.
    private static final Set<String> UNKNOWN_PARTICLE_EFFECTS = ConcurrentHashMap.newKeySet();

    /**
     * The parse can yield null, so an unparsable effect falls through to the warning branch just
     * like an unregistered one.
     */
    private void spawnKeyframeParticle(ParticleKeyframeEvent<HornetHarbingerGiantEntity> event) {
        String effect = event.getKeyframeData().getEffect();
        ResourceLocation id = ResourceLocation.m_135820_(effect);
        if (id != null && BuiltInRegistries.f_257034_.m_7745_(id) instanceof SimpleParticleType particle) {
            // The particle appears at the entity's x and z, halfway up its m_20206_ height, with
            // zero velocity.
            this.m_9236_().m_7106_(particle, this.m_20185_(), this.m_20186_() + this.m_20206_() * 0.5D, this.m_20189_(), 0.0D, 0.0D, 0.0D);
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
     * For example, a dead target seen on three ticks in a row counts 1, 2 and 3 and is dropped on
     * the third. Switching to another dead target restarts the count, and a living or absent
     * target resets it to 0.
     */
    private void clearInvalidAttackTarget() {
        LivingEntity target = this.m_5448_();
        if (target instanceof Player player && (player.m_7500_() || player.m_5833_())) {
            this.lastDeadAttackTarget = null;
            this.deadAttackTargetTicks = 0;
            this.m_6710_(null);
        } else if (target != null && target.m_21224_()) {
            // The counter is tied to one target instance, so a new dead target does not inherit
            // the earlier count.
            if (target != this.lastDeadAttackTarget) {
                this.lastDeadAttackTarget = target;
                this.deadAttackTargetTicks = 0;
            }
            if (this.deadAttackTargetTicks < 3)
                this.deadAttackTargetTicks++;
            if (this.deadAttackTargetTicks >= 3)
                this.m_6710_(null);
        } else {
            this.lastDeadAttackTarget = null;
            this.deadAttackTargetTicks = 0;
        }
    }
}
