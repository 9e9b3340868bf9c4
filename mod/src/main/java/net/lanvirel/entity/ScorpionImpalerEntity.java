/*
 * Defines a large tamable, rideable creature for Minecraft on NeoForge, animated with GeckoLib and
 * shown with a boss bar. Server damage first passes hurtServer's list of refused damage types. It
 * then goes to ultimateDamageHit, which keeps separate immunity windows for hits that have an
 * attacking entity and hits that don't. A single PartEntity hitbox sends its clicks, damage and
 * pushes back into the body through ultimateHurtBonus. Synced entity data carries the rider's seat
 * height, the facing target, the texture and animation requests from server to clients. Outside
 * preview mode, four GeckoLib controllers read the fields written by setControllerAnimation and by
 * the motion and turn samplers.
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
import net.lanvirel.entity.ai.SpacedMeleeAttackGoal;
import net.lanvirel.init.LanvirelModItems;
import net.lanvirel.procedures.GlobalDamageImmunityProcedure;
import net.lanvirel.procedures.HasAttackTargetReturnProcedure;
import net.lanvirel.procedures.NotTamedConditionProcedure;
import net.lanvirel.procedures.ScorpionImpalerOnEntityTickUpdateProcedure;
import net.lanvirel.procedures.ScorpionImpalerOnInitialEntitySpawnProcedure;
import net.lanvirel.procedures.ScorpionImpalerRightclickedOnEntityProcedure;
import net.lanvirel.procedures.SpiderMatriarchEntityIsHurtProcedure;
import net.lanvirel.procedures.TamedBySourceProcedure;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.ClimbOnTopOfPowderSnowGoal;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.goal.target.OwnerHurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.OwnerHurtTargetGoal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.throwableitemprojectile.AbstractThrownPotion;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.WebBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.entity.PartEntity;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

import org.joml.Vector3f;

/**
 * Extends TamableAnimal and implements the mod's render, ride and hitbox interfaces; the
 * geckoPreview members let a preview render replace every normal controller with at most one clip.
 */
public class ScorpionImpalerEntity extends TamableAnimal implements GeckoPreviewEntity, GeoEntity, DamageCapAccess,
        RiderBoneMount, BonusHitboxDebugSource, RiderProjectileShield, MovementAnimationAccess,
        ControllerBoneMaskAccess, AttackboxDimensions, IdleAnimationAccess {
    @Override
    public String geckoIdleAnimationName() {
        return "idle";
    }
    /**
     * When true the preview clip plays once and holds its last frame; otherwise it loops.
     */
    private boolean geckoPreviewOneShot;

    @Override
    public void geckoSetPreviewOneShot(boolean oneShot) {
        this.geckoPreviewOneShot = oneShot;
    }
    /**
     * Null means no preview; an empty string means a static preview with no controller at all; any
     * other value names the clip to play.
     */
    private String geckoPreviewAnimation = null;
    private float geckoPreviewScale = 1.0F;

    @Override
    public void geckoSetPreviewScale(float scale) {
        this.geckoPreviewScale = scale;
    }

    public float geckoPreviewScale() {
        return geckoPreviewScale;
    }

    @Override
    public void geckoPreviewConfigure(String animationName) {
        // A null name is stored as the empty string, so any call turns preview mode on; null gives
        // the static form.
        this.geckoPreviewAnimation = animationName == null ? "" : animationName;
    }

    @Override
    public boolean geckoPreviewActive() {
        return geckoPreviewAnimation != null;
    }

    @Override
    public boolean geckoPreviewStatic() {
        return "".equals(geckoPreviewAnimation);
    }
    /**
     * Synced seat height above the body's feet, applied only to the rider whose id is in
     * ULTIMATE_SEAT_RIDER; -1 there means no override, and positionRider keeps the default seat.
     */
    private static final EntityDataAccessor<Float> ULTIMATE_SEAT_Y = SynchedEntityData.defineId(
            ScorpionImpalerEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> ULTIMATE_SEAT_RIDER = SynchedEntityData.defineId(
            ScorpionImpalerEntity.class, EntityDataSerializers.INT);
    /**
     * Game tick of the last seat update the server accepted; it starts far in the past, so the
     * 20-tick staleness check in positionRider clears any seat at once.
     */
    private long ultimateSeatUpdateTick = -1000L;

    @Override
    public void ultimatePredictSeatHeight(net.minecraft.world.entity.player.Player rider, float height) {
        // Runs only on the client, and only for the player who is both the first passenger and
        // riding this body, so the local seat moves before the server confirms it.
        if (!level().isClientSide() || rider != getFirstPassenger() || rider.getVehicle() != this) {
            return;
        }
        // Infinite heights, and finite heights more than 256 blocks up or down, are ignored; NaN
        // gets through and becomes a cleared seat below (height 0, rider -1). For example 300 is
        // dropped and -12.5 is applied.
        if (Float.isInfinite(height) || Float.isFinite(height) && Math.abs(height) > 256.0F) {
            return;
        }
        entityData.set(ULTIMATE_SEAT_Y, Float.isNaN(height) ? 0.0F : height);
        entityData.set(ULTIMATE_SEAT_RIDER, Float.isNaN(height) ? -1 : rider.getId());
        positionRider(rider);
    }

    @Override
    public void ultimateAcceptSeatHeight(net.minecraft.world.entity.player.Player rider, float height) {
        if (level().isClientSide() || rider != getFirstPassenger() || rider.getVehicle() != this) {
            return;
        }
        long now = level().getGameTime();
        // At most one update per game tick is accepted; a second call in the same tick returns
        // before touching the synced data.
        if (now == ultimateSeatUpdateTick) {
            return;
        }
        if (Float.isInfinite(height) || Float.isFinite(height) && Math.abs(height) > 256.0F) {
            return;
        }
        // The timestamp is set only after the height passes validation, so a rejected value cannot
        // keep an old seat alive past its 20-tick window.
        ultimateSeatUpdateTick = now;
        entityData.set(ULTIMATE_SEAT_Y, Float.isNaN(height) ? 0.0F : height);
        entityData.set(ULTIMATE_SEAT_RIDER, Float.isNaN(height) ? -1 : rider.getId());
        positionRider(rider);
    }

    @Override
    protected void removePassenger(net.minecraft.world.entity.Entity passenger) {
        super.removePassenger(passenger);
        // The seat is cleared only when the passenger leaving is the one it was set for, so
        // another passenger dismounting leaves the driver's seat in place.
        if (entityData.get(ULTIMATE_SEAT_RIDER) == passenger.getId()) {
            entityData.set(ULTIMATE_SEAT_RIDER, -1);
            entityData.set(ULTIMATE_SEAT_Y, 0.0F);
        }
    }

    @Override
    protected void positionRider(net.minecraft.world.entity.Entity passenger,
            net.minecraft.world.entity.Entity.MoveFunction move) {
        super.positionRider(passenger, move);
        // On the server, a seat not refreshed for more than 20 ticks is reset, and the rider falls
        // back to the default seat. For example, with the last update at tick 100, at tick 121 the
        // difference 21 exceeds 20 and the seat is cleared.
        if (!level().isClientSide() && level().getGameTime() - ultimateSeatUpdateTick > 20L) {
            entityData.set(ULTIMATE_SEAT_RIDER, -1);
            entityData.set(ULTIMATE_SEAT_Y, 0.0F);
        }
        // Only a player in the first seat whose id matches the synced rider gets the override;
        // other passengers keep the position super just gave them.
        if (!(passenger instanceof Player)
                || passenger != getFirstPassenger()
                || entityData.get(ULTIMATE_SEAT_RIDER) != passenger.getId()) {
            return;
        }
        float height = entityData.get(ULTIMATE_SEAT_Y);
        if (!Float.isFinite(height)) {
            return;
        }
        // Only Y is replaced; X and Z stay where super.positionRider put them.
        move.accept(passenger, passenger.getX(), getY() + height, passenger.getZ());
    }

    /**
     * Synced values read by procedures and renderers; ANIMATION and ANIMATION_SPRAY use undefined
     * as their no-request value, and TEXTURE defaults to scorpion_impaler.
     */
    public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.defineId(ScorpionImpalerEntity.class,
            EntityDataSerializers.BOOLEAN);
    public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.defineId(ScorpionImpalerEntity.class,
            EntityDataSerializers.STRING);
    public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.defineId(ScorpionImpalerEntity.class,
            EntityDataSerializers.STRING);
    public static final EntityDataAccessor<String> ANIMATION_SPRAY = SynchedEntityData.defineId(
            ScorpionImpalerEntity.class, EntityDataSerializers.STRING);
    public static final EntityDataAccessor<Integer> DATA_spit_time = SynchedEntityData.defineId(
            ScorpionImpalerEntity.class, EntityDataSerializers.INT);

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Swing state for attackingPredicate: set when the vanilla attack animation begins and cleared
     * 7 game ticks after lastSwing.
     */
    private boolean swinging;
    private boolean lastloop;
    private long lastSwing;
    /**
     * Clip the procedure controller should play, with empty meaning none; setAnimation writes both
     * this field and the synced ANIMATION value.
     */
    public String animationprocedure = "empty";
    /**
     * Controller name that last started a procedure clip through setControllerAnimation; in that
     * path, only this name may stop the clip with empty.
     */
    private String procedureControllerRequester = "";
    /**
     * Current spray request, possibly tagged as name#counter so that asking for the same clip
     * again still differs from prevAnim_spray.
     */
    public String animation_spray = "empty";
    private String prevAnim_spray = "empty";
    /**
     * Starts at -100 so the first spray request can never count as a repeat within one tick.
     */
    private int lastRequestTick_spray = -100;
    private static final String ANIMATION_REQUEST_SEPARATOR = "#";
    private int animationRequestCounter;
    /**
     * Server-side boss bar; baseTick refreshes its name, visibility and progress, and players are
     * added or removed as they start or stop tracking the body.
     */
    private final ServerBossEvent bossInfo = new ServerBossEvent(Mth.createInsecureUUID(random),
            ultimateBossBarName(), BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.PROGRESS);

    /**
     * Tick stamps in tickCount units for ultimateAnimationMoving; MIN_VALUE means no movement has
     * been seen yet.
     */
    private long ultimateLastMovementTick = Long.MIN_VALUE;
    private long ultimateLastFacingMovementTick = Long.MIN_VALUE;
    /**
     * Set by movementPredicate when walk plays only because the body is turning in place;
     * movementAnimationMultiplier then plays walk at a fixed speed of 1.
     */
    private boolean ultimatePlayingDefaultTurn;

    /**
     * Decides whether walk should keep playing, with a short grace after motion stops so brief
     * pauses don't flicker to idle. Horizontal motion since last tick counts as moving. Once
     * stopped, walk lingers 10 ticks if the last movement happened while facing a target,
     * otherwise 3. For example, if it last moved at tick 40 with no target, it still counts as
     * moving at 43 but not at 44.
     */
    private boolean ultimateAnimationMoving(boolean reported) {
        long tick = tickCount;
        if (ultimateActualMotion(reported, getX() - xo, getY() - yo, getZ() - zo, false)) {
            ultimateLastMovementTick = tick;
            if (ultimateFacingTarget() != null) {
                ultimateLastFacingMovementTick = tick;
            }
            return true;
        }
        // A tick count below the last movement tick can only mean tickCount went backwards; like
        // the never-moved case it reports no motion.
        if (ultimateLastMovementTick == Long.MIN_VALUE || tick < ultimateLastMovementTick) {
            return false;
        }
        long stoppedFor = tick - ultimateLastMovementTick;
        // A target that appears within the first 10 stopped ticks upgrades the grace to the longer
        // 10-tick window.
        if (stoppedFor <= 10L && ultimateFacingTarget() != null) {
            ultimateLastFacingMovementTick = ultimateLastMovementTick;
        }
        return ultimateLastFacingMovementTick == ultimateLastMovementTick
                ? stoppedFor <= 10L
                : stoppedFor <= 3L;
    }

    private static boolean ultimateActualMotion(boolean reported, double dx, double dy, double dz, boolean climbing) {
        // Motion counts only above a squared distance of 0.000001, that is 0.001 blocks per tick.
        // Vertical motion counts only when climbing is true, and any non-finite delta counts as no
        // motion.
        return Double.isFinite(dx) && Double.isFinite(dy) && Double.isFinite(dz)
                && dx * dx + dz * dz + (climbing ? dy * dy : 0.0D) > 0.000001D;
    }

    public ScorpionImpalerEntity(EntityType<ScorpionImpalerEntity> type, Level world) {
        super(type, world);
        // Reserve one id for the body and one for each bonus hitbox that follows it.
        setId(ENTITY_COUNTER
                .getAndAdd(bonusAttackHitboxes.length + 1) + 1);
        // The part is placed before its first tick and its old position is set to match, so the
        // first rendered frame doesn't interpolate from a stale old position.
        updateBonusAttackHitboxPosition();
        for (BonusAttackHitbox part : bonusAttackHitboxes) {
            part.setOldPosAndRot();
        }
        // These start unset; MIN_VALUE tells the yaw and turn samplers to seed themselves from the
        // current pose on first use.
        ultimateVisualYawTick = Long.MIN_VALUE;
        ultimateTurningTick = Long.MIN_VALUE;
        ultimateTurningRiderId = -1;
        // Source-specific immunity windows are mutually exclusive, so stale vanilla
        // i-frames from one damage family cannot suppress another.
        sourcedDamageWindow = new DamageImmunityWindow();
        unsourcedDamageWindow = new DamageImmunityWindow();
        // Persistence is required, and removeWhenFarAway also returns false, so the body never
        // despawns by distance.
        xpReward = 500;
        setNoAi(false);
        setPersistenceRequired();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {

        // Each accessor declared in this class is given its default here, including
        // ULTIMATE_FACING_TARGET, which is declared further down.
        super.defineSynchedData(builder);
        builder.define(ULTIMATE_SEAT_Y, 0.0F);
        builder.define(ULTIMATE_SEAT_RIDER, -1);
        builder.define(SHOOT, false);
        builder.define(ULTIMATE_FACING_TARGET, -1);
        builder.define(ANIMATION, "undefined");
        builder.define(TEXTURE, "scorpion_impaler");
        builder.define(ANIMATION_SPRAY, "undefined");
        builder.define(DATA_spit_time, 0);
    }

    public void setTexture(String texture) {
        this.entityData.set(TEXTURE, texture);
    }

    public String getTexture() {
        return this.entityData.get(TEXTURE);
    }

    @Override
    protected void registerGoals() {
        // Target goals run in priority order: strike what the owner hits, defend the owner, hunt
        // players, then retaliate. Movement goals are melee, a gated stroll, powder-snow climbing
        // and floating.
        super.registerGoals();
        this.targetSelector.addGoal(1, new OwnerHurtTargetGoal(this));
        this.targetSelector.addGoal(2, new OwnerHurtByTargetGoal(this));
        // Players are targeted only while NotTamedConditionProcedure returns true for this body,
        // checked both when the goal starts and on every continue.
        this.targetSelector.addGoal(3, new NearestAttackableTargetGoal(this, Player.class, false, false) {
            @Override
            public boolean canUse() {
                double x = ScorpionImpalerEntity.this.getX();
                double y = ScorpionImpalerEntity.this.getY();
                double z = ScorpionImpalerEntity.this.getZ();
                Entity entity = ScorpionImpalerEntity.this;
                Level world = ScorpionImpalerEntity.this.level();
                return super.canUse() && NotTamedConditionProcedure.execute(entity);
            }

            @Override
            public boolean canContinueToUse() {
                double x = ScorpionImpalerEntity.this.getX();
                double y = ScorpionImpalerEntity.this.getY();
                double z = ScorpionImpalerEntity.this.getZ();
                Entity entity = ScorpionImpalerEntity.this;
                Level world = ScorpionImpalerEntity.this.level();
                return super.canContinueToUse() && NotTamedConditionProcedure.execute(entity);
            }
        });
        this.goalSelector.addGoal(4, new SpacedMeleeAttackGoal(this, 1.2, true, 9));
        // Calling setAlertOthers with an empty list turns on alerting nearby mobs of the same type
        // and exempts none.
        this.targetSelector.addGoal(5,
                new HurtByTargetGoal(this, new Class[0])
                        .setAlertOthers(new Class[0]));
        // Strolling is allowed only while HasAttackTargetReturnProcedure returns true, both on
        // start and on continue.
        this.goalSelector.addGoal(6, new RandomStrollGoal(this, 1) {
            @Override
            public boolean canUse() {
                double x = ScorpionImpalerEntity.this.getX();
                double y = ScorpionImpalerEntity.this.getY();
                double z = ScorpionImpalerEntity.this.getZ();
                Entity entity = ScorpionImpalerEntity.this;
                Level world = ScorpionImpalerEntity.this.level();
                return super.canUse() && HasAttackTargetReturnProcedure.execute(entity);
            }

            @Override
            public boolean canContinueToUse() {
                double x = ScorpionImpalerEntity.this.getX();
                double y = ScorpionImpalerEntity.this.getY();
                double z = ScorpionImpalerEntity.this.getZ();
                Entity entity = ScorpionImpalerEntity.this;
                Level world = ScorpionImpalerEntity.this.level();
                return super.canContinueToUse() && HasAttackTargetReturnProcedure.execute(entity);
            }
        });
        this.goalSelector.addGoal(7, new ClimbOnTopOfPowderSnowGoal(this, this.level()));
        this.goalSelector.addGoal(8, new FloatGoal(this));
    }

    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        return false;
    }

    public SoundEvent getAmbientSound() {
        // Each sound is looked up in the registry by id on every call.
        return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("lanvirel:creepy_arthropod_large"));
    }

    public SoundEvent getHurtSound(DamageSource ds) {
        return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("entity.spider.hurt"));
    }

    public SoundEvent getDeathSound() {
        return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("entity.spider.death"));
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Damage from anything carried on this body, directly or through another mount, is refused
        // before anything else. The hurt procedure then runs for every other hit, including those
        // the type checks below go on to refuse.
        if (source.getEntity() != null && this.hasIndirectPassenger(source.getEntity())) {
            return false;
        }
        double x = this.getX();
        double y = this.getY();
        double z = this.getZ();
        Level world = this.level();
        Entity entity = this;
        Entity sourceentity = source.getEntity();
        Entity immediatesourceentity = source.getDirectEntity();
        SpiderMatriarchEntityIsHurtProcedure.execute(world, x, y, z, entity);
        // Fire, thrown potions, effect clouds, NeoForge poison, falls, cactus, drowning,
        // explosions, dragon breath and wither damage are all refused without any health change.
        if (source.is(DamageTypes.IN_FIRE))
            return false;
        if (source.getDirectEntity() instanceof AbstractThrownPotion
                || source.getDirectEntity() instanceof AreaEffectCloud || source.typeHolder().is(NeoForgeMod.POISON_DAMAGE))
            return false;
        if (source.is(DamageTypes.FALL))
            return false;
        if (source.is(DamageTypes.CACTUS))
            return false;
        if (source.is(DamageTypes.DROWN))
            return false;
        if (source.is(DamageTypes.EXPLOSION) || source.is(DamageTypes.PLAYER_EXPLOSION))
            return false;
        if (source.is(DamageTypes.DRAGON_BREATH))
            return false;
        if (source.is(DamageTypes.WITHER) || source.is(DamageTypes.WITHER_SKULL))
            return false;
        // Every other hit goes through the per-family immunity windows.
        return ultimateDamageHit(level, source, amount);
    }

    public boolean ignoreExplosion(Explosion explosion) {
        return true;
    }

    public boolean fireImmune() {
        return true;
    }

    public SpawnGroupData finalizeSpawn(ServerLevelAccessor world, DifficultyInstance difficulty,
            EntitySpawnReason reason, @Nullable SpawnGroupData livingdata) {
        // The spawn procedure runs after vanilla's setup, so it sees the final position and spawn
        // state.
        SpawnGroupData retval = super.finalizeSpawn(world, difficulty, reason, livingdata);
        ScorpionImpalerOnInitialEntitySpawnProcedure.execute(world, this.getX(), this.getY(), this.getZ(), this);
        return retval;
    }

    @Override
    public void addAdditionalSaveData(ValueOutput valueOutput) {
        // Saves the taming feed count, texture, spit timer and the two synced animation slots; the
        // plain animationprocedure field is restored only through the synced ANIMATION value.
        super.addAdditionalSaveData(valueOutput);
        valueOutput.putInt("GeckoRendererTamingFeeds", ultimateTamingFeeds);
        valueOutput.putString("Texture", this.getTexture());
        valueOutput.putInt("Dataspit_time", this.entityData.get(DATA_spit_time));
        valueOutput.putString("AnimationProcedure", this.entityData.get(ANIMATION));
        valueOutput.putString("AnimationSpray", this.entityData.get(ANIMATION_SPRAY));
    }

    @Override
    public void readAdditionalSaveData(ValueInput valueInput) {
        super.readAdditionalSaveData(valueInput);
        // The feed count is clamped to 0..1 on load, in line with the one-feed taming rule;
        // missing keys fall back to the same defaults defineSynchedData uses.
        ultimateTamingFeeds = Math.max(0,
                Math.min(1, valueInput.getIntOr("GeckoRendererTamingFeeds", 0)));
        this.setTexture(valueInput.getStringOr("Texture", "scorpion_impaler"));
        this.entityData.set(ANIMATION, valueInput.getStringOr("AnimationProcedure", "undefined"));
        this.entityData.set(ANIMATION_SPRAY, valueInput.getStringOr("AnimationSpray", "undefined"));
        this.entityData.set(DATA_spit_time, valueInput.getIntOr("Dataspit_time", 0));
    }

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        ItemStack itemstack = player.getItemInHand(hand);
        InteractionResult retval = InteractionResult.SUCCESS;
        Item item = itemstack.getItem();
        // Spawn eggs go to vanilla. On the client, owners and anyone holding food get SUCCESS and
        // everyone else gets PASS. On the server, an owner's food heals, a stranger's food
        // attempts taming, and anything else falls to vanilla.
        if (itemstack.getItem() instanceof SpawnEggItem) {
            retval = super.mobInteract(player, hand);
        } else if (this.level().isClientSide()) {
            retval = (this.isTame() && this.isOwnedBy(player) || this.isFood(itemstack)) ? InteractionResult.SUCCESS
                    : InteractionResult.PASS;
        } else {
            if (this.isTame()) {
                if (this.isOwnedBy(player)) {
                    // An owner's golden scarab heals only below max health, by the item's food
                    // nutrition, or by 1 if the stack has no food component.
                    if (this.isFood(itemstack) && this.getHealth() < this.getMaxHealth()) {
                        this.usePlayerItem(player, hand, itemstack);
                        FoodProperties foodproperties = itemstack.get(DataComponents.FOOD);
                        float nutrition = foodproperties != null ? (float) foodproperties.nutrition() : 1;
                        this.heal(nutrition);
                        retval = InteractionResult.SUCCESS;
                    } else if (this.isFood(itemstack) && this.getHealth() < this.getMaxHealth()) {
                        this.usePlayerItem(player, hand, itemstack);
                        this.heal((float) 4);
                        retval = InteractionResult.SUCCESS;
                    } else {
                        retval = super.mobInteract(player, hand);
                    }
                }
            } else if (this.isFood(itemstack)) {
                this.usePlayerItem(player, hand, itemstack);
                // ultimateTamingFeed counts the feed first, and a NeoForge tame event that returns
                // true leaves the body untamed. Entity events 7 and 6 are vanilla's heart and
                // smoke signals for success and failure.
                if (ultimateTamingFeed() && !EventHooks.onAnimalTame(this, player)) {
                    this.tame(player);
                    this.level().broadcastEntityEvent(this, (byte) 7);
                } else {
                    this.level().broadcastEntityEvent(this, (byte) 6);
                }
                this.setPersistenceRequired();
                retval = InteractionResult.SUCCESS;
            } else {
                retval = super.mobInteract(player, hand);
                if (retval == InteractionResult.SUCCESS || retval == InteractionResult.CONSUME)
                    this.setPersistenceRequired();
            }
        }
        // Every server-side interaction then tries to mount the player, whatever its result;
        // canAddPassenger decides whether the mount succeeds.
        if (!this.level().isClientSide())
            player.startRiding(this);
        double x = this.getX();
        double y = this.getY();
        double z = this.getZ();
        Entity entity = this;
        Level world = this.level();
        // The right-click procedure runs on both sides, after the mount attempt.
        ScorpionImpalerRightclickedOnEntityProcedure.execute(world, entity, player);
        return retval;
    }

    @Override
    public void baseTick() {
        // Stale targets are dropped before the vanilla tick, so AI in this tick doesn't act on
        // them.
        if (!this.level().isClientSide()) this.clearInvalidAttackTarget();
        super.baseTick();
        if (!this.level().isClientSide()) {
            bossInfo.setName(this.ultimateBossBarName());
            bossInfo.setVisible(this.ultimateBossBarVisible());
            // A zero max health gives progress 0 instead of dividing by zero.
            bossInfo.setProgress(this.getMaxHealth() > 0 ? this.getHealth() / this.getMaxHealth() : 0);
        }
        ScorpionImpalerOnEntityTickUpdateProcedure.execute(this.level(), this);
        // Dimensions are recomputed every tick, so the scaled size from getDefaultDimensions
        // follows any pose change at once.
        this.refreshDimensions();
    }

    @Override
    public EntityDimensions getDefaultDimensions(Pose pose) {
        // The entity type's size is scaled by 1.99 in both width and height.
        return super.getDefaultDimensions(pose).scale((float) 1.99);
    }

    public boolean canFallInLove() {
        return false;
    }

    public boolean canMate(Animal partner) {
        return false;
    }

    public boolean isFood(ItemStack stack) {
        // Only the golden scarab item counts as food, for both healing and taming.
        return Ingredient.of(LanvirelModItems.GOLDEN_SCARAB.get()).test(stack);
    }

    @Nullable
    @Override
    public AgeableMob getBreedOffspring(ServerLevel serverWorld, AgeableMob ageable) {
        return null;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    /**
     * These empty overrides, together with isPushable returning false, mean the body neither
     * pushes other entities nor is pushed by them.
     */
    @Override
    protected void doPush(Entity entityIn) {
    }

    @Override
    protected void pushEntities() {
    }

    @Override
    public void startSeenByPlayer(ServerPlayer player) {
        super.startSeenByPlayer(player);
        this.bossInfo.setVisible(this.ultimateBossBarVisible());
        this.bossInfo.addPlayer(player);
    }

    @Override
    public void stopSeenByPlayer(ServerPlayer player) {
        super.stopSeenByPlayer(player);
        this.bossInfo.removePlayer(player);
    }

    @Override
    public void customServerAiStep(ServerLevel serverLevel) {
        super.customServerAiStep(serverLevel);
        // Progress is also updated during the server AI step, after vanilla AI has run.
        this.bossInfo.setProgress(this.getHealth() / this.getMaxHealth());
    }

    @Override
    public @Nullable LivingEntity getControllingPassenger() {
        // A player in the first seat always controls movement; otherwise vanilla decides.
        return this.getFirstPassenger() instanceof Player player ? player : super.getControllingPassenger();
    }

    @Override
    protected void tickRidden(Player controller, Vec3 input) {
        super.tickRidden(controller, input);
        // The body takes the rider's yaw and half the rider's pitch, and head, body and previous
        // yaw all snap to it so the body doesn't lag behind the rider's view.
        this.setRot(controller.getYRot(), controller.getXRot() * 0.5F);
        float yRot = this.getYRot();
        this.yHeadRot = yRot;
        this.yBodyRot = yRot;
        this.yRotO = yRot;
    }

    @Override
    protected Vec3 getRiddenInput(Player controller, Vec3 selfInput) {
        // Only strafe and forward input are used; vertical input is dropped.
        return new Vec3(controller.xxa, 0, controller.zza);
    }

    @Override
    protected float getRiddenSpeed(Player controller) {
        // Ridden speed is the MOVEMENT_SPEED attribute, 0.28 unless modified.
        return (float) this.getAttributeValue(Attributes.MOVEMENT_SPEED);
    }

    @Override
    public void aiStep() {
        super.aiStep();
        this.updateSwingTime();
        // The facing target is republished after vanilla AI may have changed the target this tick.
        this.ultimateUpdateTargetFacing();
    }

    public static void init(RegisterSpawnPlacementsEvent event) {

    }

    public static AttributeSupplier.Builder createAttributes() {
        AttributeSupplier.Builder builder = Mob.createMobAttributes();
        builder = builder.add(Attributes.MOVEMENT_SPEED, 0.28);
        builder = builder.add(Attributes.MAX_HEALTH, 600);
        builder = builder.add(Attributes.ARMOR, 20);
        builder = builder.add(Attributes.ATTACK_DAMAGE, 65);
        builder = builder.add(Attributes.FOLLOW_RANGE, 200);
        builder = builder.add(Attributes.TEMPT_RANGE, 10);
        builder = builder.add(Attributes.STEP_HEIGHT, 3);
        builder = builder.add(Attributes.KNOCKBACK_RESISTANCE, 1.0);
        builder = builder.add(Attributes.ATTACK_KNOCKBACK, 1);
        return builder;
    }

    private PlayState movementPredicate(AnimationTest<ScorpionImpalerEntity> event) {
        // Picks the base clip with a default 19-tick blend, and plays nothing while a procedure
        // clip is requested, so procedure clips own the body. The order is: ridden turn, moving,
        // dying, in water, unridden turn, idle.
        ultimatePlayingDefaultTurn = false;
        event.controller().setTransitionTicks(19);
        // Called once up front to sample this tick's turn state; later calls in the same game tick
        // return the cached result.
        isStationaryTurning();
        if (this.animationprocedure.equals("empty")) {
            // A ridden body turning in place plays the walk clip with a short blend.
            if (this.getFirstPassenger() instanceof Player && this.isStationaryTurning()) {
                // Math.min(2, 19) gives a 2-tick blend, so turning under a rider switches to walk
                // almost at once.
                event.controller().setTransitionTicks(Math.min(2, 19));
                ultimatePlayingDefaultTurn = true;
                return event.setAndContinue(RawAnimation.begin().thenLoop("walk"));
            }
            if (ultimateAnimationMoving(event.isMoving())) {
                return event.setAndContinue(RawAnimation.begin().thenLoop("walk"));
            }
            // Keep a death clip active from its first frame through the final frame rather than
            // falling through to also loop idle in the same tick.
            if (this.isDeadOrDying()) {
                // Death is checked only after movement, so a body still sliding while it dies
                // keeps walking until it stops.
                return event.setAndContinue(RawAnimation.begin().thenPlay("death"));
            }
            // Mobs don't have a native water animation, so reuse walk instead of leaving an airborne idle pose while swimming.
            if (this.isInWater()) {
                return event.setAndContinue(RawAnimation.begin().thenLoop("walk"));
            }
            if (this.isStationaryTurning()) {
                ultimatePlayingDefaultTurn = true;
                return event.setAndContinue(RawAnimation.begin().thenLoop("walk"));
            }
            // A stationary mount blends into idle more slowly.
            if (this.isVehicle()) {
                // Math.max(24, 19) gives a 24-tick blend into idle while carrying a passenger.
                event.controller().setTransitionTicks(Math.max(24, 19));
            }
            return event.setAndContinue(RawAnimation.begin().thenLoop("idle"));
        }
        return PlayState.STOP;
    }

    private PlayState attackingPredicate(AnimationTest<ScorpionImpalerEntity> event) {
        // A positive vanilla attack animation starts a swing, and each swing lasts 7 game ticks.
        // While swinging, the attack clip restarts whenever the controller has no clip or has
        // finished one, so repeated swings play it back to back.
        if (this.getAttackAnim(event.renderState().getPartialTick()) > 0f && !this.swinging) {
            this.swinging = true;
            this.lastSwing = this.level().getGameTime();
        }
        if (this.swinging && this.lastSwing + 7L <= this.level().getGameTime()) {
            this.swinging = false;
        }
        if (this.swinging && event.controller().getCurrentAnimationPoint() == null
                || this.swinging && hasAnimationPlaybackFinished(event.controller())) {
            TransitionAnimationController.play(event.controller(),
                    RawAnimation.begin().then("attack", LoopType.PLAY_ONCE));
            return PlayState.CONTINUE;
        }
        // Once the swing is over, the controller stops only after its clip ends instead of cutting
        // it off.
        if (hasAnimationPlaybackFinished(event.controller())) {
            return PlayState.STOP;
        }
        return event.controller().getCurrentAnimationPoint() == null ? PlayState.STOP : PlayState.CONTINUE;
    }
    /**
     * Last procedure clip started; comparing it with animationprocedure detects a new request.
     */
    String prevAnim = "empty";

    private PlayState procedurePredicate(AnimationTest<ScorpionImpalerEntity> event) {
        // Starts a clip when animationprocedure changes. When a play-once clip finishes, the
        // request resets to empty, so setting the same name again replays it; looping and holding
        // clips stay until something else clears them.
        if (this.animationprocedure.equals("empty")) {
            prevAnim = "empty";
            return PlayState.STOP;
        }
        if (!this.animationprocedure.equals(prevAnim)) {
            TransitionAnimationController.play(event.controller(),
                    RawAnimation.begin().thenPlay(this.animationprocedure));
            prevAnim = this.animationprocedure;
        } else if (hasPlayOnceAnimationFinished(event.controller())) {
            this.animationprocedure = "empty";
            prevAnim = "empty";
            return PlayState.STOP;
        }
        return PlayState.CONTINUE;
    }

    private static boolean hasAnimationPlaybackFinished(AnimationController<?> controller) {
        // Finished when GeckoLib says so, or when the current point has finished and no bones are
        // still animating.
        if (controller.hasAnimationFinished()) {
            return true;
        }
        AnimationPoint point = controller.getCurrentAnimationPoint();
        return point != null && point.hasFinished() && !controller.isAnimatingBones();
    }

    private static boolean hasPlayOnceAnimationFinished(AnimationController<?> controller) {
        // True only for clips that end by themselves: a DEFAULT loop type defers to the clip's own
        // type, and LOOP or HOLD_ON_LAST_FRAME never count as finished. Having no current point
        // counts as finished.
        if (!hasAnimationPlaybackFinished(controller)) {
            return false;
        }
        AnimationPoint point = controller.getCurrentAnimationPoint();
        if (point == null) {
            return true;
        }
        LoopType loopType = point.loopType() == LoopType.DEFAULT ? point.animation().loopType() : point.loopType();
        return loopType != LoopType.HOLD_ON_LAST_FRAME && loopType != LoopType.LOOP;
    }
    private PlayState controllerPredicate_spray(AnimationTest<ScorpionImpalerEntity> event) {
        // Follows the same scheme as procedurePredicate, but strips the #counter tag before
        // playing, so a request such as X#3 plays clip X.
        if (this.animation_spray.equals("empty")) {
            prevAnim_spray = "empty";
            return PlayState.STOP;
        }
        if (!this.animation_spray.equals(prevAnim_spray)) {
            TransitionAnimationController.play(event.controller(),
                    RawAnimation.begin().thenPlay(stripAnimationRequest(this.animation_spray)));
            prevAnim_spray = this.animation_spray;
            return PlayState.CONTINUE;
        } else if (hasPlayOnceAnimationFinished(event.controller())) {
            this.animation_spray = "empty";
            prevAnim_spray = "empty";
            return PlayState.STOP;
        }
        return PlayState.CONTINUE;
    }

    @Override
    protected void tickDeath() {
        // Replaces vanilla's death tick, which removes the body after 20 ticks. Here removal with
        // KILLED waits for the 50th death tick, leaving time for the death clip.
        ++this.deathTime;
        if (this.deathTime == 50) {
            this.remove(RemovalReason.KILLED);
        }
    }

    public String getSyncedAnimation() {
        return this.entityData.get(ANIMATION);
    }

    public void setAnimation(String animation) {
        // The requester is cleared, so after a direct call a named controller cannot reset the
        // clip to empty; only another direct call or a blank controller name can.
        this.entityData.set(ANIMATION, animation);
        this.animationprocedure = animation;
        this.procedureControllerRequester = "";
    }

    /**
     * Apply a pending synced spray animation and clear the synced slot. "undefined"
     * is the synced data no-op; "empty" remains a legitimate controller transition.
     */
    public void applySyncedControllerAnimations() {
        String synced_spray = this.entityData.get(ANIMATION_SPRAY);
        // Writes undefined back before applying, so the same synced value is not applied again on
        // the next call.
        if (!synced_spray.equals("undefined")) {
            this.entityData.set(ANIMATION_SPRAY, "undefined");
            this.animation_spray = synced_spray;
        }
    }

    private String tagAnimationRequest(String animationName) {
        // Null, blank or empty requests become plain empty. Other names get #n from a per-body
        // counter that increments before use, so after two tagged requests the next walk request
        // becomes walk#3.
        if (animationName == null || animationName.isBlank() || animationName.equals("empty")) {
            return "empty";
        }
        return animationName + ANIMATION_REQUEST_SEPARATOR + ++animationRequestCounter;
    }

    private static String stripAnimationRequest(String synchronizedAnimation) {
        // Returns everything before the first #, or the whole string if it has none.
        int separator = synchronizedAnimation.indexOf(ANIMATION_REQUEST_SEPARATOR);
        return separator < 0 ? synchronizedAnimation : synchronizedAnimation.substring(0, separator);
    }

    /**
     * Treat a request for the same animation within one tick of the previous one as a repeat.
     */
    private boolean isRepeatedRequest(String synchronizedAnimation, String newAnimation, int lastRequestTick) {
        // Names are compared without their tags, and an empty request never counts as a repeat, so
        // stopping always goes through. For example, the same name at ticks 10 and 11 is a repeat;
        // at 10 and 12 it is new.
        return newAnimation != null && !newAnimation.equals("empty")
                && stripAnimationRequest(synchronizedAnimation).equals(newAnimation)
                && this.tickCount - lastRequestTick <= 1;
    }

    public void setControllerAnimation(String controllerName, String animationName) {
        // Blank controller names go straight to the procedure slot. spray has its own slot with
        // repeat suppression; any other name drives the shared procedure slot.
        if (controllerName == null || controllerName.isBlank()) {
            setAnimation(animationName);
            return;
        }
        switch (controllerName) {

            case "spray":
                boolean repeated_spray = isRepeatedRequest(this.animation_spray, animationName, this.lastRequestTick_spray);
                // The request tick is stamped even for a suppressed repeat, so calls arriving
                // every tick keep being suppressed.
                this.lastRequestTick_spray = this.tickCount;
                if (repeated_spray) return;
                // Tag the request so repeating the same name is still a change.
                String tagged_spray = tagAnimationRequest(animationName);
                this.entityData.set(ANIMATION_SPRAY, tagged_spray);
                this.animation_spray = tagged_spray;
                return;
            default:
                // Only the controller that requested the current procedure animation may stop it.
                if ("empty".equals(animationName)
                        && !controllerName.equals(procedureControllerRequester)) {
                    return;
                }
                this.setAnimation(animationName);
                procedureControllerRequester = controllerName;
                break;
        }
    }

    public String getControllerAnimation(String controllerName) {
        // The spray slot is reported without its tag; unknown names report the procedure clip.
        if (controllerName == null || controllerName.isBlank()) {
            return this.animationprocedure;
        }
        return switch (controllerName) {

            case "spray" -> stripAnimationRequest(this.animation_spray);
            default -> this.animationprocedure;
        };

    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar data) {

        // In preview mode only the preview controller is added, or none for a static preview, so
        // the normal predicates never run. Otherwise spray blends in 0 ticks and the other three
        // in 19, and all four share the particle keyframe handler.
        if (this.geckoPreviewActive()) {
            if (!this.geckoPreviewStatic()) {
                data.add(new MovementSpeedController<>("preview", 0,
                        event -> event.setAndContinue(this.geckoPreviewOneShot
                                ? RawAnimation.begin().thenPlayAndHold(this.geckoPreviewAnimation)
                                : RawAnimation.begin().thenLoop(this.geckoPreviewAnimation))));
            }
            return;
        }

        data.add(new MovementSpeedController<>("spray", 0, this::controllerPredicate_spray).setParticleKeyframeHandler(this::spawnKeyframeParticle));
        data.add(new MovementSpeedController<>("movement", 19, this::movementPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
        data.add(new MovementSpeedController<>("attacking", 19, this::attackingPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
        data.add(new MovementSpeedController<>("procedure", 19, this::procedurePredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));

    }

    /**
     * Shared across instances and safe for concurrent adds, so each unrecognised effect id is
     * logged once per run.
     */
    private static final Set<String> UNKNOWN_PARTICLE_EFFECTS = ConcurrentHashMap.newKeySet();

    private void spawnKeyframeParticle(KeyFrameEvent<ScorpionImpalerEntity, ParticleKeyframeData> event) {
        // Particles spawn at the body's mid-height with zero velocity; only ids that resolve to a
        // SimpleParticleType spawn anything.
        String effect = event.keyframeData().getEffect();
        Identifier id = Identifier.tryParse(effect);
        if (id != null && BuiltInRegistries.PARTICLE_TYPE.getValue(id) instanceof SimpleParticleType particle) {
            this.level().addParticle(particle, this.getX(), this.getY() + this.getBbHeight() * 0.5, this.getZ(), 0.0D, 0.0D, 0.0D);
        } else if (UNKNOWN_PARTICLE_EFFECTS.add(effect)) {
            LanvirelMod.LOGGER.warn("Particle keyframe effect \"{}\" in ScorpionImpaler animations is not a registered particle id, so nothing is spawned", effect);
        }
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }

    @Override
    public Entity geckoRendererBonusHitbox() {
        // Exposes the first and only bonus hitbox for debug rendering.
        return this.bonusAttackHitboxes[0];
    }

    /**
     * A fixed-size NeoForge part placed at right, up and forward offsets from the body. It hands
     * clicks, damage and pushes to the parent and is never saved.
     */
    private static final class BonusAttackHitbox extends PartEntity<ScorpionImpalerEntity>
            implements AttackboxDimensions.Part {
        private final EntityDimensions size;
        private final String name;
        private final double right;
        private final double up;
        private final double forward;
        private final float damageMultiplier;
        private final String bone;
        private final String controller;
        private boolean boneActive;
        private long ordinaryPoseStart;
        private int ordinaryBlendTicks;
        private Vector3f worldPose;

        @Override
        public LivingEntity attackboxParent() {
            return this.getParent();
        }

        private String ordinaryPoseClip = "";
        private Vector3f blendFrom;
        private Vector3f movementPose;
        private String sampledOverlay = "";
        private double sampledOverlayTime;
        private Vector3f pose;

        private BonusAttackHitbox(ScorpionImpalerEntity parent, String name, float width, float height, double right, double up,
                double forward, float damageMultiplier, String bone, String controller) {
            super(parent);
            this.name = name;
            this.bone = bone;
            this.controller = controller;
            // An empty bone name makes the hitbox active from the start; a named bone starts
            // inactive.
            this.boneActive = bone.isEmpty();
            this.size = EntityDimensions.fixed(width, height);
            this.right = right;
            this.up = up;
            this.forward = forward;
            this.damageMultiplier = damageMultiplier;
            // getDimensions falls back to super whenever size is still null, so this refresh must
            // come after size is assigned.
            this.refreshDimensions();
        }

        @Override
        public String attackboxName() {
            return this.name;
        }

        @Override
        public float attackboxDamageMultiplier() {
            return this.damageMultiplier;
        }

        @Override
        public EntityDimensions getDimensions(Pose pose) {
            return this.size == null ? super.getDimensions(pose) : this.size;
        }

        @Override
        public boolean isPickable() {
            // The part can only be hit or clicked while it is active and its parent is alive.
            return this.boneActive && this.getParent().isAlive();
        }

        @Override
        public boolean isPushable() {
            return false;
        }

        @Override
        public boolean is(Entity other) {
            // The part counts as the same entity as its parent, so identity checks treat a hit on
            // the part like a hit on the body.
            return this == other || this.getParent() == other;
        }

        @Override
        public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
            // A player riding the parent gets FAIL, so the mount can't be clicked through its own
            // part.
            if (player.getVehicle() == this.getParent())
                return InteractionResult.FAIL;
            if (!this.isPickable())
                return InteractionResult.PASS;
            // The click location is shifted by the part's offset from the parent, so the parent
            // receives it relative to its own position.
            return this.getParent().interact(player, hand,
                    location.add(this.getX() - this.getParent().getX(), this.getY() - this.getParent().getY(),
                            this.getZ() - this.getParent().getZ()));
        }

        @Override
        public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
            // The PartHit scope wraps the forwarded hit and is closed by try-with-resources even
            // if the parent throws; the damage is scaled by the part's multiplier, which is 1 for
            // the only part here.
            if (this.isPickable() && AttackboxDimensions.canReceiveAttack(this, source)) {
                try (AttackboxDimensions.PartHit hit = AttackboxDimensions.PartHit.open(this)) {
                    return this.getParent().ultimateHurtBonus(level, source, amount * this.damageMultiplier);
                }
            }
            return false;
        }

        @Override
        public boolean hurtClient(DamageSource source) {
            return true;
        }

        @Override
        public void push(double x, double y, double z) {
            // A push on the part becomes knockback on the parent with the push's horizontal
            // strength. Vanilla knockback moves an entity away from the given direction, so
            // negating x and z moves the parent along the push.
            double strength = Math.sqrt(x * x + z * z);
            if (strength > 0 && this.getParent().isAlive()) {
                this.getParent().knockback(strength, -x, -z);
            }
        }

        @Override
        protected void defineSynchedData(SynchedEntityData.Builder builder) {
        }

        @Override
        protected void readAdditionalSaveData(ValueInput input) {
        }

        @Override
        protected void addAdditionalSaveData(ValueOutput output) {
        }

        @Override
        public boolean shouldBeSaved() {
            // Parts are rebuilt by the body's constructor, so they are never written to the save.
            return false;
        }
    }

    @Override
    public String ultimateRiderBone() {
        return "ride";
    }

    @Override
    public boolean ultimateRiderCameraFollow() {
        return Boolean.parseBoolean("true");
    }

    /** Route damage taken by a bonus hitbox through the body's own hurt handling.
     * The forwarded flag marks damage arriving through a bonus hitbox. */
    public boolean ultimateHurtBonus(ServerLevel level, DamageSource source, float amount) {
        // The previous flag is restored in finally, so nested or throwing calls leave it as it
        // was.
        boolean previous = this.ultimateForwardingBonusDamage;
        this.ultimateForwardingBonusDamage = true;
        try {
            boolean accepted = this.hurtServer(level, source, amount);
            // Only an accepted hit with a positive amount from another living entity credits the
            // attacker.
            if (accepted && amount > 0.0F && source.getEntity() instanceof LivingEntity attacker && attacker != this) {
                // Credit the attacker with hitting the body.
                attacker.setLastHurtMob(this);
            }
            return accepted;
        } finally {
            this.ultimateForwardingBonusDamage = previous;
        }
    }

    // Synced id of the target the body turns to face.
    private static final EntityDataAccessor<Integer> ULTIMATE_FACING_TARGET = SynchedEntityData
            .defineId(ScorpionImpalerEntity.class, EntityDataSerializers.INT);
    /**
     * State for ultimateSampleVisualYaw: the yaw at the start and end of the current tick, and the
     * tick they belong to.
     */
    private long ultimateVisualYawTick;
    private float ultimateVisualYawPrevious;
    private float ultimateVisualYawCurrent;
    /**
     * State for isStationaryTurning: the last sampled game tick, yaw and horizontal position, the
     * remaining turn hold, the rider seen last, and the cached answer.
     */
    private long ultimateTurningTick;
    private float ultimateTurningYaw;
    private double ultimateTurningX;
    private double ultimateTurningZ;
    private int ultimateTurningHold;
    private int ultimateTurningRiderId;
    private boolean ultimateTurningActive;

    /**
     * Number of taming feeds so far, kept between 0 and 1 and saved with the entity.
     */
    private int ultimateTamingFeeds;


    /**
     * Immunity windows for damage with an attacking entity and without one; currentDamageWindow is
     * non-null only while ultimateDamageHit runs.
     */
    private final DamageImmunityWindow sourcedDamageWindow;
    private final DamageImmunityWindow unsourcedDamageWindow;
    private DamageImmunityWindow currentDamageWindow;
    /**
     * The dying target being watched and how many server ticks it has stayed dying, used by
     * clearInvalidAttackTarget.
     */
    private LivingEntity lastDeadAttackTarget;
    private int deadAttackTargetTicks;

    /** Publish the current attack target once per server tick for every renderer. */
    private void ultimateUpdateTargetFacing() {
        // The synced id is written only when it changes, so it is not resent every tick. It is -1
        // when there is no living target, or when the body is dead, asleep or riding something.
        if (this.level().isClientSide())
            return;
        LivingEntity target = this.getTarget();
        boolean allowed = target != null && target.isAlive() && this.isAlive()
                && !this.isSleeping() && !this.isPassenger();
        int id = allowed ? target.getId() : -1;
        if (this.entityData.get(ULTIMATE_FACING_TARGET) != id) {
            this.entityData.set(ULTIMATE_FACING_TARGET, id);
        }
    }

    /** @return the live attack target this body should face, otherwise {@code null}. */
    public LivingEntity ultimateFacingTarget() {
        if (!this.isAlive() || this.isSleeping() || this.isPassenger())
            return null;
        // Client and server each resolve the synced id in their own level, so this works the same
        // on both sides.
        Entity target = this.level().getEntity(this.entityData.get(ULTIMATE_FACING_TARGET));
        return target instanceof LivingEntity living && living.isAlive() ? living : null;
    }

    /** Sample a rate-limited body facing instead of vanilla's abrupt yaw. */
    public float ultimateSampleVisualYaw(float partialTicks, float fallbackYaw) {
        // Turns toward the facing target, or toward body yaw, at up to 90 degrees per second (4.5
        // per tick), then blends last tick's and this tick's yaw by partialTicks. For example,
        // from 0 with a target at 30, this tick reaches 4.5, and partial 0.5 returns 2.25.
        if (!this.isAlive() || this.isSleeping() || this.isPassenger()) {
            this.ultimateVisualYawTick = Long.MIN_VALUE;
            return fallbackYaw;
        }
        if (!Float.isFinite(fallbackYaw)) {
            fallbackYaw = 0.0F;
        }
        long now = this.tickCount;
        long elapsed = now - this.ultimateVisualYawTick;
        float rate = 90.0F;
        if (!Float.isFinite(rate) || rate <= 0.0F) {
            rate = 180.0F;
        }
        // First use, or a tick counter that went backwards, seeds the previous yaw from the
        // fallback; a new tick moves current into previous. In both cases the step is limited to
        // one tick's worth.
        if (this.ultimateVisualYawTick == Long.MIN_VALUE || elapsed < 0L) {
            this.ultimateVisualYawPrevious = Mth.wrapDegrees(fallbackYaw);
            elapsed = 1L;
        } else if (elapsed > 0L) {
            this.ultimateVisualYawPrevious = this.ultimateVisualYawCurrent;
            elapsed = 1L;
        }
        if (this.ultimateVisualYawTick != now) {
            float desired = this.yBodyRot;
            LivingEntity target = this.ultimateFacingTarget();
            boolean facing = false;
            if (target != null) {
                double dx = target.getX() - this.getX();
                double dz = target.getZ() - this.getZ();
                // Targets closer than 0.00001 blocks horizontally leave the desired yaw at body
                // yaw rather than an angle with no meaningful direction.
                if (dx * dx + dz * dz > 1.0E-10D) {
                    // atan2(-dx, dz) follows Minecraft's yaw convention, where 0 faces +Z and 90
                    // faces -X.
                    desired = (float) Math.toDegrees(Math.atan2(-dx, dz));
                    facing = true;
                }
            }
            if (!Float.isFinite(desired)) {
                desired = fallbackYaw;
            }
            float limit = rate / 20.0F * elapsed;
            this.ultimateVisualYawCurrent = Mth.wrapDegrees(this.ultimateVisualYawPrevious
                    + Mth.clamp(Mth.wrapDegrees(desired - this.ultimateVisualYawPrevious), -limit, limit));
            this.ultimateVisualYawTick = now;
        }
        if (!Float.isFinite(partialTicks)) {
            partialTicks = 0.0F;
        }
        return Mth.wrapDegrees(this.ultimateVisualYawPrevious + Mth.wrapDegrees(
                this.ultimateVisualYawCurrent - this.ultimateVisualYawPrevious) * Mth.clamp(partialTicks, 0.0F, 1.0F));
    }

    /** Whether the body is turning in place on the ground; sampled once per game tick. */
    private boolean isStationaryTurning() {
        // Decides once per game tick whether the body is turning on the spot, using the rider's
        // yaw when a player rides, else the rate-limited visual yaw. A turn of at least half a
        // degree sets a hold of 5 mounted or 3 unmounted, which counts down each sample. For
        // example, unmounted: a turn at tick 10 stays active at 11 and 12 and ends at 13.
        long tick = this.level().getGameTime();
        if (this.ultimateTurningTick != tick) {
            float yaw = this.yBodyRot;
            // Sampling with partial 1 returns the end-of-tick yaw and also advances the visual yaw
            // state for this tick.
            float desired = this.ultimateSampleVisualYaw(1.0F, this.yBodyRot);
            yaw = desired;
            Entity rider = this.getFirstPassenger();
            int riderId = rider instanceof Player ? rider.getId() : -1;
            if (riderId != -1)
                yaw = rider.getYRot();
            // Rider identity is part of the temporal delta; otherwise a different
            // player's heading and position are compared with the previous rider's.
            boolean sameRider = riderId == this.ultimateTurningRiderId;
            this.ultimateTurningRiderId = riderId;
            long elapsed = this.ultimateTurningTick == Long.MIN_VALUE ? 0L : tick - this.ultimateTurningTick;
            double dx = this.getX() - this.ultimateTurningX;
            double dz = this.getZ() - this.ultimateTurningZ;
            // Unmounted, only a sample exactly one tick after the last, with under 0.01 blocks of
            // horizontal drift, counts as stationary.
            boolean stationary = elapsed == 1L && dx * dx + dz * dz < 0.0001D;
            // For a ridden sample 2 ticks after the last, the limit is 0.0016 squared, that is up
            // to 0.04 blocks of drift.
            if (riderId != -1) {
                // A ridden body may be sampled less than once per tick, so allow a small
                // position envelope that grows with the elapsed ticks.
                stationary = sameRider && elapsed >= 1L && elapsed <= 4L
                        && dx * dx + dz * dz < 0.0004D * elapsed * elapsed;
            } else if (!sameRider) {
                stationary = false;
            }
            // Turning in place is only allowed on the ground.
            boolean eligible = stationary && this.onGround()
                    && this.isAlive() && !this.isSleeping() && !this.isPassenger();
            float turn = Math.abs(Mth.wrapDegrees(yaw - this.ultimateTurningYaw));
            if (eligible && Float.isFinite(yaw)) {
                if (turn >= 0.5F) {
                    // Mounted turns hold longer than unmounted ones.
                    this.ultimateTurningHold = riderId != -1 ? 5 : 3;
                } else if (this.ultimateTurningHold > 0) {
                    // Let the hold run down while no further turn arrives.
                    this.ultimateTurningHold--;
                }
            } else {
                // Leaving the ground or moving cancels the turn state at once.
                this.ultimateTurningHold = 0;
            }
            this.ultimateTurningActive = eligible && this.ultimateTurningHold > 0;
            // Tick, yaw and position are stored on every sample, so the next turn is measured from
            // this one.
            this.ultimateTurningTick = tick;
            this.ultimateTurningYaw = yaw;
            this.ultimateTurningX = this.getX();
            this.ultimateTurningZ = this.getZ();
        }
        return this.ultimateTurningActive;
    }

    private boolean ultimateBossBarVisible() {
        // Shown only while NotTamedConditionProcedure passes and health is below 95% of max; at
        // 600 max health that means below 570.
        Entity entity = this;
        Level world = this.level();
        double x = this.getX();
        double y = this.getY();
        double z = this.getZ();
        if (!(NotTamedConditionProcedure.execute(entity)))
            return false;
        return this.getMaxHealth() > 0 && this.getHealth() < this.getMaxHealth() * 95d / 100d;
    }

    private Component ultimateBossBarName() {
        return this.getDisplayName();
    }

    @Override
    public void makeStuckInBlock(BlockState blockstate, Vec3 motionMultiplier) {
        // Cobwebs do not slow this body.
        if (blockstate.getBlock() instanceof WebBlock)
            return;
        super.makeStuckInBlock(blockstate, motionMultiplier);
    }

    /** One feed is enough to attempt taming Scorpion Impaler. */
     private boolean ultimateTamingFeed() {
    // The count stops at 1, so every feed from the first onward reports enough feeds.
    if (this.ultimateTamingFeeds < 1) this.ultimateTamingFeeds++;
    return this.ultimateTamingFeeds >= 1;
}



    private int ultimateDamageTicks(double damageamount, DamageSource source) {
        // Asks GlobalDamageImmunityProcedure for a window length in ticks, rounds it and clamps it
        // to 0..12000; a non-finite answer gives 10. For example, 7.6 becomes 8 and -3 becomes 0.
        Entity sourceentity = source == null ? null : source.getEntity();
        Entity entity = this;
        Level world = this.level();
        double x = this.getX();
        double y = this.getY();
        double z = this.getZ();
        double duration = GlobalDamageImmunityProcedure.execute(
                entity, sourceentity, damageamount);
        return Double.isFinite(duration)
                ? (int) Math.max(0L, Math.min(12_000L, Math.round(duration)))
                : 10;
    }

    /**
     * One record per damage family: the game tick its window ends and its last damage amount,
     * loaded into vanilla's lastHurt when that family is active.
     */
    private static final class DamageImmunityWindow {
        long expiresAt;
        float lastHit;
    }

    /** Apply one damage family's reusable window, then expose it to vanilla's
     * single comparison. */
    private boolean ultimateDamageHit(ServerLevel level, DamageSource source,
            float amount) {
        // The window depends on whether the source has an attacking entity. On a switch, vanilla's
        // invulnerableTime and lastHurt are loaded from that family's window, so one family's
        // cooldown does not block the other. currentDamageWindow is null outside this method, so
        // each top-level hit reloads from its window.
        DamageImmunityWindow window = source.getEntity() == null
                ? this.unsourcedDamageWindow : this.sourcedDamageWindow;
        DamageImmunityWindow previousWindow = this.currentDamageWindow;
        int previousTimer = this.invulnerableTime;
        float previousHit = this.lastHurt;
        long now = this.level().getGameTime();
        if (window != previousWindow) {
            // For example, a window ending at tick 1030 seen at tick 1000 leaves 30 ticks, so
            // invulnerableTime becomes 40; an expired window gives 0.
            long remaining = Math.min(12_000L, window.expiresAt - now);
            // Vanilla's timer counts an extra 10 ticks on top of the window.
            this.invulnerableTime =
                    remaining > 0L ? (int) remaining + 10 : 0;
            this.lastHurt = window.lastHit;
        }
        this.currentDamageWindow = window;
        try {
            int before = this.invulnerableTime;
            float healthBefore = this.getHealth();
            // Vanilla treats a timer above 10 as a repeat hit that deals only the excess over
            // lastHurt; fresh means this hit is outside that cooldown or bypasses it.
            boolean fresh = before <= 10
                    || source.is(DamageTypeTags.BYPASSES_COOLDOWN);
            boolean accepted = super.hurtServer(level, source, amount);
            if (fresh) {
                // Only when vanilla began a new cooldown (timer now above 10) is it replaced by
                // the procedure's duration, based on the health actually lost; a duration of 0
                // leaves no cooldown at all. For example, a duration of 20 sets the timer to 30
                // and ends the window 20 ticks from now.
                if (this.invulnerableTime > 10 && (accepted
                        || this.invulnerableTime != before)) {
                    // A shield may accept the callback yet deliberately block
                    // the damage. That challenge still creates the anti-repeat
                    // cooldown, while health remains the measured-dose signal.
                    double damageamount = Math.max(0.0D,
                            healthBefore - (double) this.getHealth());
                    int duration = this.ultimateDamageTicks(
                            damageamount, source);
                    this.invulnerableTime =
                            duration == 0 ? 0 : duration + 10;
                    window.expiresAt = now + duration;
                }
            }
            // lastHurt is copied back whether or not the hit was fresh, so the window keeps
            // vanilla's repeat-hit baseline.
            window.lastHit = this.lastHurt;
            return accepted;
        } finally {
            this.currentDamageWindow = previousWindow;
            // Only when this call ran inside another one for a different family are that family's
            // timer and lastHurt put back.
            if (previousWindow != null && previousWindow != window) {
                this.invulnerableTime = previousTimer;
                this.lastHurt = previousHit;
            }
        }
    }

    /** Applies the damage cap without a known damage source. */
    public float ultimateApplyDamageCap(float originalDamage) {
        return this.ultimateApplyDamageCap(originalDamage, null);
    }

    @Override public float ultimateApplyDamageCap(float originalDamage, DamageSource source) {
        // Damage of 1e9 or more, and generic kill, pass uncapped. Otherwise the amount left after
        // absorption is capped at 60: 100 damage with 10 absorption returns 70, that is 10
        // absorbed and 60 to health.
        if (originalDamage >= 1.0E9F || source != null && source.is(DamageTypes.GENERIC_KILL))
            return originalDamage;
        Entity sourceentity = source == null ? null : source.getEntity();
        // Non-positive, NaN and infinite amounts are returned unchanged.
        if (!(originalDamage > 0.0F) || !Float.isFinite(originalDamage)) return originalDamage;
        // Absorption is spent before health, so the cap applies to the remainder.
        double absorption = Math.max(0.0F, this.getAbsorptionAmount());
        double damageamount = Math.max(0.0D, (double) originalDamage - absorption);
        // Damage that absorption fully covers is returned uncapped.
        if (!(damageamount > 0.0D)) return originalDamage;
        Entity entity = this; Level world = this.level(); double x = this.getX(); double y = this.getY(); double z = this.getZ();
        double cap = 60.0;
        if (!Double.isFinite(cap)) return originalDamage;
        return (float) Math.min(originalDamage, Math.max(0.0D, cap) + absorption);
    }

    /** On the server, mounting also requires TamedBySourceProcedure to accept the rider. */
    @Override
    protected boolean canAddPassenger(Entity passenger) {
        if (!super.canAddPassenger(passenger))
            return false;
        // The client accepts any passenger vanilla allows and leaves the procedure check to the
        // server.
        if (this.level().isClientSide())
            return true;
        Entity entity = this;
        Level world = this.level();
        double x = this.getX();
        double y = this.getY();
        double z = this.getZ();
        return TamedBySourceProcedure.execute(entity, passenger);
    }

    @Override
    public boolean ultimateIgnoreRiderProjectile(Entity owner) {
        // Projectiles from anyone riding the body, directly or through another mount, are ignored.
        return owner != null && this.hasIndirectPassenger(owner);
    }

    /** Scale the walk clip's playback speed to the body's ground movement. */
     @Override
    public double movementAnimationMultiplier(String clip) {
        // NaN means no speed override; that applies in preview mode and for every clip except
        // walk.
        if (clip == null || this.geckoPreviewActive())
            return Double.NaN;
        // Turning in place plays walk at normal speed, because there is no ground motion to scale
        // by.
        if (this.ultimatePlayingDefaultTurn && "walk".equals(clip))
            return 1.0;
        if ("walk".equals(clip)) {
            return MovementAnimationAccess.factor(this.getX() - this.xo, this.getY() - this.yo,
                    this.getZ() - this.zo, false, 5.0D,
                    0.0D, 1.5D);
        }
return Double.NaN;
    }

    @Override
    public String controllerBoneMask(String controllerName) {
        // The spray controller is limited to the back bone together with its children; every other
        // controller gets an empty mask string.
        if ("spray".equalsIgnoreCase(controllerName)) {
            return "back";
        }
        return "";
    }

    @Override
    public boolean controllerBoneMaskChildren(String controllerName) {
        if ("spray".equalsIgnoreCase(controllerName)) {
            return true;
        }
        return true;
    }

    private boolean isProtectedPetTarget(Entity target) {
        // A tame body protects its owner and any entity with the same owner, compared by UUID; an
        // untamed body, or one without an owner reference, protects no one.
        if (!this.isTame() || target == null) {
            return false;
        }
        EntityReference<LivingEntity> owner = this.getOwnerReference();
        if (owner == null) {
            return false;
        }
        if (owner.getUUID().equals(target.getUUID())) {
            return true;
        }
        // Extend the same protection to tamed companions of that owner.
        return target instanceof OwnableEntity ownable
                && ownable.getOwnerReference() != null
                && owner.getUUID().equals(ownable.getOwnerReference().getUUID());
    }

    @Override
    public boolean canAttack(LivingEntity target) {
        // The same check guards attack permission, target setting and the actual hit, so a
        // protected target is filtered whichever path sets it.
        return !this.isProtectedPetTarget(target) && super.canAttack(target);
    }

    @Override
    public void setTarget(@Nullable LivingEntity target) {
        super.setTarget(this.isProtectedPetTarget(target) ? null : target);
    }

    @Override
    public boolean doHurtTarget(ServerLevel level, Entity target) {
        return !this.isProtectedPetTarget(target) && super.doHurtTarget(level, target);
    }

    private void clearInvalidAttackTarget() {
        // Creative and spectator players are dropped at once. A dying target is dropped on its
        // third consecutive check: if it starts dying at tick 100, the counts are 1, 2 and 3, and
        // it is cleared at tick 102.
        LivingEntity target = this.getTarget();
        if (target instanceof Player player && (player.isCreative() || player.isSpectator())) {
            this.lastDeadAttackTarget = null;
            this.deadAttackTargetTicks = 0;
            this.setTarget(null);
            return;
        }
        if (target != null && target.isDeadOrDying()) {
            // A different dying target restarts the count.
            if (target != this.lastDeadAttackTarget) {
                this.lastDeadAttackTarget = target;
                this.deadAttackTargetTicks = 0;
            }
            if (this.deadAttackTargetTicks < 3) {
                this.deadAttackTargetTicks++;
            }
            if (this.deadAttackTargetTicks >= 3) {
                this.setTarget(null);
            }
            return;
        }
        this.lastDeadAttackTarget = null;
        this.deadAttackTargetTicks = 0;
    }

    /**
     * One 8-by-4 box with zero offsets, no bone and damage multiplier 1. As a field initializer it
     * does not exist yet while the Entity constructor runs.
     */
    private final BonusAttackHitbox[] bonusAttackHitboxes = new BonusAttackHitbox[] {
            new BonusAttackHitbox(this, "", 8, 4, 0, 0, 0, 1f, "", ""), };
    /**
     * True while ultimateHurtBonus is forwarding a hit from a part.
     */
    private boolean ultimateForwardingBonusDamage;

    @Override
    public boolean isMultipartEntity() {
        // Marks the body as multipart, so NeoForge tracks the entities returned by getParts.
        return true;
    }

    @Override
    public net.neoforged.neoforge.entity.PartEntity<?>[] getParts() {
        return this.bonusAttackHitboxes;
    }

    @Override
    public void setId(int id) {
        super.setId(id);
        // The Entity constructor calls setId before this class's fields are initialised, when the
        // array is still null; the body's constructor calls it again once the parts exist.
        if (this.bonusAttackHitboxes == null) {
            return;
        }
        for (int i = 0; i < this.bonusAttackHitboxes.length; i++) {
            // Parts take the ids right after the body's, matching the block reserved in the
            // constructor: body 501 gives the part 502.
            this.bonusAttackHitboxes[i].setId(id + i + 1);
        }
    }

    @Override
    public void setPos(double x, double y, double z) {
        super.setPos(x, y, z);
        this.updateBonusAttackHitboxPosition();
    }

    private void updateBonusAttackHitboxPosition() {
        // Also null during the Entity constructor, which calls setPos too.
        if (this.bonusAttackHitboxes == null) {
            return;
        }
        // Offsets are rotated by body yaw, with forward along (-sin, cos) and right along (-cos,
        // -sin) in Minecraft's yaw convention. With the zero offsets used here, the part sits on
        // the body's position.
        double yaw = Math.toRadians(this.yBodyRot);
        double sin = Math.sin(yaw);
        double cos = Math.cos(yaw);
        for (BonusAttackHitbox part : this.bonusAttackHitboxes) {
            part.setPos(this.getX() - cos * part.right - sin * part.forward,
                    this.getY() + part.up,
                    this.getZ() - sin * part.right + cos * part.forward);
        }
    }

    @Override
    public void tick() {
        // Old positions are saved before the tick moves the body, and the new position is applied
        // after it, so renderers interpolate the part between the two.
        for (BonusAttackHitbox part : this.bonusAttackHitboxes) {
            part.setOldPosAndRot();
        }
        super.tick();
        this.updateBonusAttackHitboxPosition();
    }
}
