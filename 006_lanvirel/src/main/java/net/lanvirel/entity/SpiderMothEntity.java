/*
 * Drives a large hostile mob that has GeckoLib animations, a red boss bar, one extra hitbox part
 * that forwards damage, separate damage-immunity windows and a per-hit damage cap. Animation
 * requests start on the server in setAnimation, which writes the clip name to ANIMATION and bumps
 * PORT_BUILTIN_SEQUENCE. Each client tick copies a changed request into animationprocedure, and
 * the three controllers read that field. Damage enters the hurt override, passes a type filter,
 * then goes through ultimateDamageHit and the cap. Hits on the part come in through
 * ultimateHurtBonus. Facing works the same way: the server stores the target id in
 * ULTIMATE_FACING_TARGET after each AI step, and ultimateSampleVisualYaw turns toward it at a
 * limited rate.
 */
package net.lanvirel.entity;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.lanvirel.LanvirelMod;
import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.procedures.BossDeathProcedure;
import net.lanvirel.procedures.GlobalDamageImmunityProcedure;
import net.lanvirel.procedures.MothLookConditionProcedure;
import net.lanvirel.procedures.OnGroundReturnProcedure;
import net.lanvirel.procedures.SpiderMothDwellerEntityIsHurtProcedure;
import net.lanvirel.procedures.SpiderMothDwellerNaturalEntitySpawningConditionProcedure;
import net.lanvirel.procedures.SpiderMothDwellerOnInitialEntitySpawnProcedure;
import net.lanvirel.procedures.SpiderMothDwellerThisEntityKillsAnotherOneProcedure;
import net.lanvirel.procedures.SpiderMothEntityDiesProcedure;
import net.lanvirel.procedures.SpiderMothTickProcedure;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerBossEvent;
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
import net.minecraft.world.entity.ai.goal.BreakDoorGoal;
import net.minecraft.world.entity.ai.goal.BreathAirGoal;
import net.minecraft.world.entity.ai.goal.ClimbOnTopOfPowderSnowGoal;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.FollowMobGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.MoveBackToVillageGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.RandomSwimmingGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.util.GoalUtils;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.WebBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.PartEntity;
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

/**
 * The preview hooks let a renderer show the mob with one fixed clip instead of its normal
 * controllers; registerControllers picks between the two paths.
 */
public class SpiderMothEntity extends Monster implements GeckoPreviewEntity, GeoEntity, AttackboxDimensions, IdleAnimationAccess {
	/**
	 * When true, the preview clip plays once and holds its last frame; when false, it loops.
	 */
	private boolean geckoPreviewOneShot;
	@Override public String geckoIdleAnimationName() {return "animation.spider_moth_dweller.staring";}

	@Override public void geckoSetPreviewOneShot(boolean once) {this.geckoPreviewOneShot = once;}
	/**
	 * Null means no preview, an empty string means a static preview with no controller, and any
	 * other value names the clip; geckoPreviewConfigure maps null to "", so once it has been
	 * called the preview is always active.
	 */
	private String geckoPreviewAnimation = null;
	private float geckoPreviewScale = 1;
	@Override public void geckoSetPreviewScale(float scale) { this.geckoPreviewScale = scale; }
	public float geckoPreviewScale() { return this.geckoPreviewScale; }
	@Override public void geckoPreviewConfigure(String animation) { this.geckoPreviewAnimation = animation == null ? "" : animation; }
	@Override public boolean geckoPreviewActive() { return this.geckoPreviewAnimation != null; }
	@Override public boolean geckoPreviewStatic() { return "".equals(this.geckoPreviewAnimation); }
	/**
	 * Each accessor gets its default in m_8097_; only TEXTURE, ANIMATION, DATA_growattack and
	 * DATA_moth_limit are written to NBT.
	 */
	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.m_135353_(SpiderMothEntity.class, EntityDataSerializers.f_135035_);
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.m_135353_(SpiderMothEntity.class, EntityDataSerializers.f_135030_);
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.m_135353_(SpiderMothEntity.class, EntityDataSerializers.f_135030_);
	public static final EntityDataAccessor<Boolean> DATA_growattack = SynchedEntityData.m_135353_(SpiderMothEntity.class, EntityDataSerializers.f_135035_);
	public static final EntityDataAccessor<Integer> DATA_moth_limit = SynchedEntityData.m_135353_(SpiderMothEntity.class, EntityDataSerializers.f_135028_);
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	/**
	 * Latched when swing progress first goes above zero and cleared 7 world ticks after lastSwing,
	 * which gives the attack controller a stable trigger.
	 */
	private boolean swinging;
	private boolean lastloop;
	private long lastSwing;
	/**
	 * Client-side copy of the requested procedure clip; "empty" means none. While it holds a clip,
	 * the movement controller stops and the procedure controller plays it.
	 */
	public String animationprocedure = "empty";
	private String procedureControllerRequester = "";
	/**
	 * The name comes from the display name recoloured by ultimateBossColour; the server tick
	 * refreshes its name, visibility and progress.
	 */
	private final ServerBossEvent bossInfo = new ServerBossEvent(this.ultimateBossBarName(), BossEvent.BossBarColor.RED,
			BossEvent.BossBarOverlay.PROGRESS);
	/**
	 * Long.MIN_VALUE marks that no movement has been seen yet.
	 */
	private long ultimateLastMovementTick = Long.MIN_VALUE;
	private long ultimateLastFacingMovementTick = Long.MIN_VALUE;
	/**
	 * Decides from the position change since the previous tick, then adds a grace period so brief
	 * stops do not flicker the walk clip. If the last movement happened while a facing target
	 * existed, the result stays true for 10 ticks after stopping, otherwise for 3. Example: moving
	 * with no target at tick 100 gives true at tick 103 and false at tick 104; with a target it
	 * stays true through tick 110.
	 */
	private boolean ultimateAnimationMoving(boolean reported) {
		long tick = this.f_19797_;
		if (ultimateActualMotion(reported, this.m_20185_() - this.f_19854_, this.m_20186_() - this.f_19855_,
				this.m_20189_() - this.f_19856_, false)) {
			this.ultimateLastMovementTick = tick;
			if (this.ultimateFacingTarget() != null) this.ultimateLastFacingMovementTick = tick;
			return true;
		}
		// A tick count lower than the stored one, as after the counter is reset, is treated as not
		// moving rather than giving a negative gap.
		if (this.ultimateLastMovementTick == Long.MIN_VALUE || tick < this.ultimateLastMovementTick) return false;
		long stoppedFor = tick - this.ultimateLastMovementTick;
		// A target acquired within the first 10 stopped ticks upgrades that stop to the longer
		// grace.
		if (stoppedFor <= 10L && this.ultimateFacingTarget() != null)
			this.ultimateLastFacingMovementTick = this.ultimateLastMovementTick;
		if (this.ultimateLastFacingMovementTick == this.ultimateLastMovementTick) return stoppedFor <= 10L;
		return stoppedFor <= 3L;
	}

	/**
	 * Counts horizontal motion only unless climbing is true, and every caller here passes false.
	 * The threshold of 1.0E-6 on the squared distance equals 0.001 blocks per tick. A non-finite
	 * delta counts as no motion.
	 */
	private static boolean ultimateActualMotion(boolean reported, double dx, double dy, double dz, boolean climbing) {
		return Double.isFinite(dx) && Double.isFinite(dy) && Double.isFinite(dz)
				&& (dx * dx + dz * dz + (climbing ? dy * dy : 0.0)) > 1.0E-6;
	}

	/**
	 * Client spawn-packet constructor; it ignores the packet and builds through the registered
	 * type.
	 */
	public SpiderMothEntity(PlayMessages.SpawnEntity packet, Level world) {
		this(LanvirelModEntities.SPIDER_MOTH.get(), world);
	}

	/**
	 * Reserves a block of entity ids, one for this entity and one per part, by advancing the
	 * shared counter by parts + 1. Example: the counter reads 41, so this entity gets 42 and the
	 * single part gets 43 through the m_20234_ override.
	 */
	public SpiderMothEntity(EntityType<SpiderMothEntity> type, Level world) {
		super(type, world);
		int id = f_19843_.getAndAdd(this.bonusAttackHitboxes.length + 1) + 1;
		this.m_20234_(id);
		this.updateBonusAttackHitboxPosition();
		// Runs the same per-part call that the tick runs before the parent moves, so the parts
		// start from the position just assigned.
		for (BonusAttackHitbox part : this.bonusAttackHitboxes) part.m_146867_();
		this.ultimateVisualYawTick = Long.MIN_VALUE;
		this.sourcedDamageWindow = new DamageImmunityWindow();
		this.unsourcedDamageWindow = new DamageImmunityWindow();
		this.f_19811_ = true;
		this.f_21364_ = 200;
		this.m_21557_(false);
		this.m_274367_(0.6f);
		this.m_21530_();
	}


	/**
	 * Registers the default for every synced accessor the class reads or writes. ANIMATION starts
	 * as "undefined", which setAnimation treats as "empty".
	 */
	@Override
	protected void m_8097_() {
		super.m_8097_();
		this.f_19804_.m_135372_(PORT_BUILTIN_SEQUENCE, 0);
		this.f_19804_.m_135372_(SHOOT, false);
		this.f_19804_.m_135372_(ULTIMATE_FACING_TARGET, -1);
		this.f_19804_.m_135372_(ANIMATION, "undefined");
		this.f_19804_.m_135372_(TEXTURE, "horrormothfixed");
		this.f_19804_.m_135372_(DATA_growattack, false);
		this.f_19804_.m_135372_(DATA_moth_limit, 0);
	}

	/**
	 * Synced so the client can read it. It is stored under "Texture" on save.
	 */
	public void setTexture(String texture) {
		this.f_19804_.m_135381_(TEXTURE, texture);
	}

	public String getTexture() {
		return this.f_19804_.m_135370_(TEXTURE);
	}

	@Override
	public Packet<ClientGamePacketListener> m_5654_() {
		// The Forge spawning packet makes the client build the entity through the packet
		// constructor above.
		return NetworkHooks.getEntitySpawningPacket(this);
	}

	/**
	 * Target selection puts players first at priority 1 and retaliation second. The movement goals
	 * run from melee at 3 down to strolling at 12.
	 */
	@Override
	protected void m_8099_() {
		super.m_8099_();
		this.f_21346_.m_25352_(1, new NearestAttackableTargetGoal(this, Player.class, false, false));
		this.f_21346_.m_25352_(2, new HurtByTargetGoal(this, new Class[0]).m_26044_(new Class[0]));
		// The melee reach override returns a fixed 5.76, whatever the target's size.
		this.f_21345_.m_25352_(3, new MeleeAttackGoal(this, 2, true) {
			@Override
			protected double m_6639_(LivingEntity entity) {
				return 5.76;
			}
		});
		// Door breaking is registered only when this GoalUtils check passes for the mob at
		// goal-registration time.
		if (GoalUtils.m_26894_(this)) {
			this.f_21345_.m_25352_(4, new BreakDoorGoal(this, e -> true));
		}
		this.f_21345_.m_25352_(5, new MoveBackToVillageGoal(this, 0.6, false));
		this.f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 127f));
		this.f_21345_.m_25352_(7, new RandomSwimmingGoal(this, 2, 40));
		this.f_21345_.m_25352_(8, new FloatGoal(this));
		this.f_21345_.m_25352_(9, new ClimbOnTopOfPowderSnowGoal(this, this.m_9236_()));
		this.f_21345_.m_25352_(10, new BreathAirGoal(this));
		this.f_21345_.m_25352_(11, new FollowMobGoal(this, 1, (float) 50, (float) 30));
		// Strolling can only start, and only continues, while OnGroundReturnProcedure returns true
		// for this entity.
		this.f_21345_.m_25352_(12, new RandomStrollGoal(this, 0.5) {
			@Override
			public boolean m_8036_() {
				double x = SpiderMothEntity.this.m_20185_();
				double y = SpiderMothEntity.this.m_20186_();
				double z = SpiderMothEntity.this.m_20189_();
				Entity entity = SpiderMothEntity.this;
				Level world = SpiderMothEntity.this.m_9236_();
				return super.m_8036_() && OnGroundReturnProcedure.execute(entity);
			}

			@Override
			public boolean m_8045_() {
				double x = SpiderMothEntity.this.m_20185_();
				double y = SpiderMothEntity.this.m_20186_();
				double z = SpiderMothEntity.this.m_20189_();
				Entity entity = SpiderMothEntity.this;
				Level world = SpiderMothEntity.this.m_9236_();
				return super.m_8045_() && OnGroundReturnProcedure.execute(entity);
			}
		});
	}


	@Override
	public MobType m_6336_() {
		return MobType.f_21642_;
	}

	@Override
	public boolean m_6785_(double distanceToClosestPlayer) {
		return false;
	}

	@Override
	public double m_6048_() {
		return super.m_6048_() + 0.4;
	}

	@Override
	public SoundEvent m_7515_() {
		// Each sound is looked up by id in the Forge registry on every call instead of being
		// cached.
		return (SoundEvent) ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("lanvirel:heartbeats"));
	}

	@Override
	public void m_7355_(BlockPos pos, BlockState blockIn) {
		this.m_5496_((SoundEvent) ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("block.stone.break")), 0.15f,
				1);
	}

	@Override
	public SoundEvent m_7975_(DamageSource ds) {
		return (SoundEvent) ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.generic.hurt"));
	}

	@Override
	public SoundEvent m_5592_() {
		return (SoundEvent) ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.wither.death"));
	}

	/**
	 * The hurt procedure runs before any filtering, so it fires even for hits rejected below.
	 * Potion and effect-cloud direct sources and the listed damage types return false without
	 * changing health; anything else goes through the immunity windows in ultimateDamageHit.
	 */
	@Override
	public boolean m_6469_(DamageSource source, float amount) {
		SpiderMothDwellerEntityIsHurtProcedure.execute(this.m_9236_(), this.m_20185_(), this.m_20186_(), this.m_20189_(),
				this);
		if (source.m_276093_(DamageTypes.f_268631_))
			return false;
		if (source.m_7640_() instanceof ThrownPotion || source.m_7640_() instanceof AreaEffectCloud)
			return false;
		if (source.m_276093_(DamageTypes.f_268671_))
			return false;
		if (source.m_276093_(DamageTypes.f_268585_))
			return false;
		if (source.m_276093_(DamageTypes.f_268722_))
			return false;
		if (source.m_276093_(DamageTypes.f_268450_))
			return false;
		if (source.m_276093_(DamageTypes.f_268565_))
			return false;
		if (source.m_276093_(DamageTypes.f_268482_))
			return false;
		if (source.m_276093_(DamageTypes.f_268493_))
			return false;
		if (source.m_276093_(DamageTypes.f_268641_))
			return false;
		return this.ultimateDamageHit(source, amount);
	}

	@Override
	public void m_6667_(DamageSource source) {
		// The inherited death handling runs first, then the mod's death procedure at the current
		// position.
		super.m_6667_(source);
		SpiderMothEntityDiesProcedure.execute(this.m_9236_(), this.m_20185_(), this.m_20186_(), this.m_20189_(), this);
	}

	@Override
	public SpawnGroupData m_6518_(ServerLevelAccessor world, DifficultyInstance difficulty, MobSpawnType reason,
			@Nullable SpawnGroupData livingdata, @Nullable CompoundTag tag) {
		// The inherited spawn setup runs first, so the spawn procedure sees a fully initialised
		// entity; the inherited result is returned unchanged.
		SpawnGroupData retval = super.m_6518_(world, difficulty, reason, livingdata, tag);
		SpiderMothDwellerOnInitialEntitySpawnProcedure.execute(world, this.m_20185_(), this.m_20186_(), this.m_20189_(),
				this);
		return retval;
	}

	@Override
	public void m_7380_(CompoundTag compound) {
		super.m_7380_(compound);
		compound.m_128359_("Texture", this.getTexture());
		compound.m_128379_("Datagrowattack", this.f_19804_.m_135370_(DATA_growattack));
		compound.m_128405_("Datamoth_limit", this.f_19804_.m_135370_(DATA_moth_limit));
		compound.m_128359_("AnimationProcedure", this.f_19804_.m_135370_(ANIMATION));
	}

	@Override
	public void m_7378_(CompoundTag compound) {
		super.m_7378_(compound);
		if (compound.m_128441_("Texture"))
			this.setTexture(compound.m_128461_("Texture"));
		if (compound.m_128441_("AnimationProcedure"))
			this.f_19804_.m_135381_(ANIMATION, compound.m_128461_("AnimationProcedure"));
		if (compound.m_128441_("Datagrowattack"))
			this.f_19804_.m_135381_(DATA_growattack, compound.m_128471_("Datagrowattack"));
		if (compound.m_128441_("Datamoth_limit"))
			this.f_19804_.m_135381_(DATA_moth_limit, compound.m_128451_("Datamoth_limit"));
	}

	@Override
	public void m_5993_(Entity entity, int score, DamageSource damageSource) {
		super.m_5993_(entity, score, damageSource);
		// The procedure receives the killed entity, not this one.
		SpiderMothDwellerThisEntityKillsAnotherOneProcedure.execute(this.m_9236_(), this.m_20185_(), this.m_20186_(),
				this.m_20189_(), entity);
	}

	@Override
	public void m_6075_() {
		// Clearing a dead or excluded target before the inherited tick means the AI in that tick
		// already runs without it.
		if (!this.m_9236_().m_5776_()) this.clearInvalidAttackTarget();
		super.m_6075_();
		if (!this.m_9236_().m_5776_()) {
			this.bossInfo.m_6456_(this.ultimateBossBarName());
			this.bossInfo.m_8321_(this.ultimateBossBarVisible());
			// Progress is guarded against a maximum health of zero and set to 0 in that case.
			this.bossInfo.m_142711_(this.m_21233_() > 0.0F ? this.m_21223_() / this.m_21233_() : 0.0F);
		}
		// Only clients take in newly synced animation requests, once per tick.
		if (this.m_9236_().m_5776_()) {
			this.applyPortableControllerAnimations();
			this.applyPortableBuiltinAnimation();
		}
		SpiderMothTickProcedure.execute(this.m_9236_(), this.m_20185_(), this.m_20186_(), this.m_20189_(), this);
		// Dimensions are refreshed every tick, so size changes apply at once.
		this.m_6210_();
	}

	@Override
	public EntityDimensions m_6972_(Pose p_33597_) {
		// Every pose uses the inherited size scaled by 1.48.
		return super.m_6972_(p_33597_).m_20388_(1.48f);
	}

	@Override
	public boolean m_6072_() {
		return false;
	}



	@Override
	public void m_6457_(ServerPlayer player) {
		// Visibility is set before the player is added, so a newly tracking player sees the
		// current state.
		super.m_6457_(player);
		this.bossInfo.m_8321_(this.ultimateBossBarVisible());
		this.bossInfo.m_6543_(player);
	}

	@Override
	public void m_6452_(ServerPlayer player) {
		super.m_6452_(player);
		this.bossInfo.m_6539_(player);
	}

	@Override
	public void m_8024_() {
		super.m_8024_();
		// Also refreshes boss-bar progress during the server AI step.
		this.bossInfo.m_142711_(this.m_21223_() / this.m_21233_());
	}

	@Override
	public void m_8107_() {
		super.m_8107_();
		// The facing target is written after the inherited AI step, so it reflects the target
		// chosen in this tick.
		this.ultimateUpdateTargetFacing();
	}

	public static void init() {
		// Natural spawns use the on-ground placement, and the spawn-condition procedure decides at
		// the block coordinates.
		SpawnPlacements.m_21754_(LanvirelModEntities.SPIDER_MOTH.get(), SpawnPlacements.Type.ON_GROUND,
				Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (entityType, world, reason, pos, random) -> {
					int x = pos.m_123341_();
					int y = pos.m_123342_();
					int z = pos.m_123343_();
					return SpiderMothDwellerNaturalEntitySpawningConditionProcedure.execute(world, x, y, z);
				});
	}

	/**
	 * Base attributes for the entity type, built on the shared mob defaults.
	 */
	public static AttributeSupplier.Builder createAttributes() {
		AttributeSupplier.Builder builder = Mob.m_21552_();
		builder = builder.m_22268_(Attributes.f_22279_, 0.21);
		builder = builder.m_22268_(Attributes.f_22276_, 500);
		builder = builder.m_22268_(Attributes.f_22284_, 10);
		builder = builder.m_22268_(Attributes.f_22281_, 12);
		builder = builder.m_22268_(Attributes.f_22277_, 130);
		builder = builder.m_22268_(Attributes.f_22278_, 1.4);
		builder = builder.m_22268_(Attributes.f_22282_, 0.1);
		return builder;
	}

	/**
	 * Names the controller that last started a clip through setControllerAnimation; a direct
	 * setAnimation clears it.
	 */
	private String portableProcedureOwner = "";
	/**
	 * Bumped on each accepted request, so clients notice even when the same clip name is requested
	 * again.
	 */
	private static final EntityDataAccessor<Integer> PORT_BUILTIN_SEQUENCE = SynchedEntityData.m_135353_(SpiderMothEntity.class, EntityDataSerializers.f_135028_);
	private int portableBuiltinReceived;
	/**
	 * Integer.MIN_VALUE means no request has been made yet, which disables the repeat check in
	 * setAnimation.
	 */
	private int portableBuiltinLastRequest = Integer.MIN_VALUE;

	private boolean portableAttackPlaying;
	/**
	 * Client side, this compares the synced sequence with the last one seen. On a change it copies
	 * the clip name and resets portablePreviousProcedure, so procedurePredicate restarts the clip
	 * even if the name is unchanged. Example: the sequence goes from 4 to 5 with the same name,
	 * and the clip replays from the start.
	 */
	public void applyPortableBuiltinAnimation() {
		int sequence = this.f_19804_.m_135370_(PORT_BUILTIN_SEQUENCE);
		if (sequence != this.portableBuiltinReceived) {
			this.portableBuiltinReceived = sequence;
			this.animationprocedure = this.f_19804_.m_135370_(ANIMATION);
			this.portablePreviousProcedure = "empty";
		}
	}

	/**
	 * Server-side request entry point. Null, blank and "undefined" become "empty". A repeat of the
	 * current clip within one tick of the previous request is dropped and only refreshes the
	 * timestamp. A caller asking every tick therefore never restarts the clip, while a request at
	 * tick 50 and again at tick 52 restarts it.
	 */
	public void setAnimation(String animation) {
		this.portableProcedureOwner = "";
		if (animation == null || animation.isBlank() || animation.equals("undefined")) animation = "empty";
		if (animation.equals(this.animationprocedure) && this.portableBuiltinLastRequest != Integer.MIN_VALUE
				&& this.f_19797_ - this.portableBuiltinLastRequest <= 1) {
			this.portableBuiltinLastRequest = this.f_19797_;
			return;
		}
		this.portableBuiltinLastRequest = this.f_19797_;
		this.animationprocedure = animation;
		this.portablePreviousProcedure = "empty";
		this.f_19804_.m_135381_(ANIMATION, animation);
		this.f_19804_.m_135381_(PORT_BUILTIN_SEQUENCE, this.f_19804_.m_135370_(PORT_BUILTIN_SEQUENCE) + 1);
	}

	private void applyPortableControllerAnimations() {}
	/**
	 * Null or blank becomes "empty", and a null controller becomes "". A named controller's clear
	 * request is ignored unless that controller started the current clip, while the blank owner
	 * can always clear. The owner is assigned after setAnimation because setAnimation blanks it.
	 */
	public void setControllerAnimation(String controller, String animation) {
		if (animation == null || animation.isBlank()) animation = "empty";
		String procedureOwner = controller == null ? "" : controller;
		switch (procedureOwner) { default -> {
			// Only the controller that started the animation may clear it
			if ("empty".equals(animation) && !procedureOwner.isBlank() && !procedureOwner.equals(this.portableProcedureOwner)) return;
			this.setAnimation(animation);
			this.portableProcedureOwner = procedureOwner;
		}}
	}

	/**
	 * Every controller name, including null, maps to the same single procedure field.
	 */
	public String getControllerAnimation(String controller) {
		if (controller == null) return this.animationprocedure;
		switch (controller) { default -> { return this.animationprocedure; }}
	}

	private static boolean portableFinished(AnimationController<?> controller) {return controller.hasAnimationFinished();}

	/**
	 * Stopping the controller and forcing a reset together make the next setAnimation start from
	 * the clip's first frame.
	 */
	private static void portableReset(AnimationController<?> controller) {controller.stop(); controller.forceAnimationReset();}

	/**
	 * LOOP loops, HOLD plays once and holds the last frame, and DEFAULT uses the loop type set in
	 * the animation file. Any other mode, such as the "PLAY_ONCE" passed below, plays once.
	 */
	private void portablePlay(AnimationController<?> controller, String clip, String mode) {
		RawAnimation animation = switch (mode) {
			case "LOOP" -> RawAnimation.begin().thenLoop(clip);
			case "HOLD" -> RawAnimation.begin().thenPlayAndHold(clip);
			case "DEFAULT" -> RawAnimation.begin().thenPlay(clip);
			default -> RawAnimation.begin().then(clip, Animation.LoopType.PLAY_ONCE);
		};
		controller.setAnimation(animation);
	}

	/**
	 * Checks run in a fixed order, and the first match picks the clip. An active procedure clip
	 * stops this controller. After that come the m_21224_ state, the water check, being off the
	 * ground, aggressive movement (charging), plain movement (walking), and finally idle staring.
	 */
	private PlayState movementPredicate(AnimationState<SpiderMothEntity> event) {
		if (!this.animationprocedure.equals("empty")) return PlayState.STOP;
		if (this.m_21224_()) { this.portablePlay(event.getController(), "animation.spider_moth_dweller.staring", "PLAY_ONCE"); return PlayState.CONTINUE; }
		if (this.m_20072_()) { this.portablePlay(event.getController(), "animation.spider_moth_dweller.walking", "LOOP"); return PlayState.CONTINUE; }
		if (!this.m_20096_()) { this.portablePlay(event.getController(), "animation.spider_moth_dweller.grabbing", "LOOP"); return PlayState.CONTINUE; }
		if ((this.m_5912_()) && (this.ultimateAnimationMoving(event.isMoving()))) { this.portablePlay(event.getController(), "animation.spider_moth_dweller.charging", "LOOP"); return PlayState.CONTINUE; }
		if ((this.ultimateAnimationMoving(event.isMoving()))) { this.portablePlay(event.getController(), "animation.spider_moth_dweller.walking", "LOOP"); return PlayState.CONTINUE; }
		this.portablePlay(event.getController(), "animation.spider_moth_dweller.staring", "LOOP");
		return PlayState.CONTINUE;
	}

	/**
	 * A swing latches for 7 world ticks. Once a stab starts it plays to the end even if the latch
	 * clears. After it finishes, the controller is reset, and a still-latched swing starts another
	 * stab at once. Example: a swing at game time 1000 keeps swinging true through 1006.
	 */
	private PlayState attackingPredicate(AnimationState<SpiderMothEntity> event) {
		if (this.m_21324_(event.getPartialTick()) > 0f && !this.swinging) { this.swinging = true; this.lastSwing = this.m_9236_().m_46467_(); }
		if (this.swinging && this.lastSwing + 7L <= this.m_9236_().m_46467_()) this.swinging = false;
		if (this.portableAttackPlaying && !portableFinished(event.getController())) return PlayState.CONTINUE;
		if (this.portableAttackPlaying) { this.portableAttackPlaying = false; portableReset(event.getController()); }
		if (this.swinging) { this.portableAttackPlaying = true; portableReset(event.getController()); this.portablePlay(event.getController(), "animation.spider_moth_dweller.fullstab", "PLAY_ONCE"); return PlayState.CONTINUE; }
		return PlayState.STOP;
	}

	private String portablePreviousProcedure = "empty";
	/**
	 * Plays the requested clip once per new request. It restarts when the name changes, and on
	 * completion it sets the field back to "empty" on this client, which lets the movement
	 * controller resume.
	 */
	private PlayState procedurePredicate(AnimationState<SpiderMothEntity> event) {
		String request = this.animationprocedure;
		if (request.equals("empty")) {
			this.portablePreviousProcedure = "empty";
			portableReset(event.getController());
			return PlayState.STOP;
		}
		if (!request.equals(this.portablePreviousProcedure)) {
			portableReset(event.getController());
			this.portablePlay(event.getController(), request, "DEFAULT");
			this.portablePreviousProcedure = request;
			return PlayState.CONTINUE;
		}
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
		this.f_20919_++;
		if (this.f_20919_ == 100) {
			this.m_142687_(Entity.RemovalReason.KILLED);
			BossDeathProcedure.execute(this.m_9236_(), this.m_20185_(), this.m_20186_(), this.m_20189_(), this);
		}
	}

	public String getSyncedAnimation() {return this.f_19804_.m_135370_(ANIMATION);}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		if (this.geckoPreviewActive()) {
			if (!this.geckoPreviewStatic()) data.add(new AnimationController(this, "preview", 0, event -> event.setAndContinue(this.geckoPreviewOneShot ? RawAnimation.begin().thenPlayAndHold(this.geckoPreviewAnimation) : RawAnimation.begin().thenLoop(this.geckoPreviewAnimation))));
			return;
		}
		data.add(new AnimationController(this, "movement", 2, this::movementPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new AnimationController(this, "attacking", 2, this::attackingPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new AnimationController(this, "procedure", 2, this::procedurePredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
	}

	/**
	 * Effect strings already warned about, shared by all instances, so each unknown id is logged
	 * only once.
	 */
	private static final Set<String> UNKNOWN_PARTICLE_EFFECTS = ConcurrentHashMap.newKeySet();

	/**
	 * Spawns only particle types without extra options, at mid-height of the entity with zero
	 * velocity. Ids that fail to parse or are not simple types are logged instead.
	 */
	private void spawnKeyframeParticle(ParticleKeyframeEvent<SpiderMothEntity> event) {
		String effect = event.getKeyframeData().getEffect();
		ResourceLocation id = ResourceLocation.m_135820_(effect);
		if (id != null && BuiltInRegistries.f_257034_.m_7745_(id) instanceof SimpleParticleType particle) {
			this.m_9236_().m_7106_(particle, this.m_20185_(), this.m_20186_() + this.m_20206_() * 0.5, this.m_20189_(), 0, 0, 0);
		} else if (UNKNOWN_PARTICLE_EFFECTS.add(effect)) {
			LanvirelMod.LOGGER.warn("Particle keyframe effect \"{}\" in SpiderMoth animations is not a registered particle id, so nothing is spawned", effect);
		}
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}

	/**
	 * The renderer treats the first part as the bonus hitbox.
	 */
	@Override public Entity geckoRendererBonusHitbox() { return this.bonusAttackHitboxes[0]; }

	/**
	 * Extra hitbox parts with their own dimensions and entity IDs that forward
	 * interactions, knockback and damage to this entity.
	 */
	private final BonusAttackHitbox[] bonusAttackHitboxes = { new BonusAttackHitbox(this, "", 1.5f, 2.5f, 0.0, 0.0, 0.0, 1.0f, "", "") };
	/**
	 * True while damage from a part is being forwarded. ultimateHurtBonus restores the previous
	 * value, so nested calls keep the outer state.
	 */
	private boolean ultimateForwardingBonusDamage;

	@Override public boolean isMultipartEntity() { return true; }
	@Override public PartEntity<?>[] getParts() { return this.bonusAttackHitboxes; }

	@Override
	public void m_20234_(int id) {
		super.m_20234_(id);
		// The array field is null during the superclass constructor, so any call made before the
		// field is initialised skips the parts.
		if (this.bonusAttackHitboxes == null) return;
		for (int i = 0; i < this.bonusAttackHitboxes.length; i++)
			this.bonusAttackHitboxes[i].m_20234_(id + i + 1);
	}

	@Override
	public void m_6034_(double x, double y, double z) {
		super.m_6034_(x, y, z);
		this.updateBonusAttackHitboxPosition();
	}

	/**
	 * Rotates each part's right/forward offsets by the yaw in f_20883_. Example: at yaw 0, sin is
	 * 0 and cos is 1, so x becomes x - right and z becomes z + forward. With all offsets at zero,
	 * as for the one part here, the part sits at the entity's own position.
	 */
	private void updateBonusAttackHitboxPosition() {
		if (this.bonusAttackHitboxes == null) return;
		double yaw = Math.toRadians(this.f_20883_);
		double sin = Math.sin(yaw);
		double cos = Math.cos(yaw);
		for (BonusAttackHitbox part : this.bonusAttackHitboxes) {
			part.m_6034_(
					this.m_20185_() - cos * part.right - sin * part.forward,
					this.m_20186_() + part.up,
					this.m_20189_() - sin * part.right + cos * part.forward);
		}
	}

	@Override
	public void m_8119_() {
		// The per-part call runs before the parent moves, and repositioning runs after, so the
		// parts end each tick on the parent's final position.
		for (BonusAttackHitbox part : this.bonusAttackHitboxes) part.m_146867_();
		super.m_8119_();
		this.updateBonusAttackHitboxPosition();
	}


	/**
	 * A child entity with its own box that answers picks, interactions, hits and pushes by
	 * forwarding them to the parent.
	 */
	private static final class BonusAttackHitbox extends PartEntity<SpiderMothEntity> implements AttackboxDimensions.Part {
		private final EntityDimensions size;
		private final String name;
		private final double right, up, forward;
		private final float damageMultiplier;
		private final String bone;
		private final String controller;
		private boolean boneActive;
		private long ordinaryPoseStart;
		private int ordinaryBlendTicks;
		private Vec3 worldPose;
		@Override public LivingEntity attackboxParent() { return (LivingEntity) this.getParent(); }
		private String ordinaryPoseClip = "";
		private Vec3 movementPose, blendFrom;
		private String sampledOverlay = "";
		private double sampledOverlayTime;
		private Vec3 pose;

		private BonusAttackHitbox(SpiderMothEntity parent, String name, float width, float height, double right, double up, double forward, float damageMultiplier, String bone, String controller) {
			super(parent);
			this.name = name;
			this.bone = bone;
			this.controller = controller;
			// With an empty bone name the part is active from the start; every part built here
			// passes "".
			this.boneActive = bone.isEmpty();
			this.size = EntityDimensions.m_20398_(width, height);
			this.right = right;
			this.up = up;
			this.forward = forward;
			this.damageMultiplier = damageMultiplier;
			this.m_6210_();
		}

		@Override public String attackboxName() { return this.name; }
		@Override public float attackboxDamageMultiplier() { return this.damageMultiplier; }
		@Override public EntityDimensions m_6972_(Pose suppliedPose) {
			return this.size == null ? super.m_6972_(suppliedPose) : this.size;
		}
		/**
		 * Pickable only while active and while the parent passes m_6084_.
		 */
		@Override public boolean m_6087_() { return this.boneActive && this.getParent().m_6084_(); }
		@Override public boolean m_6094_() { return false; }
		/**
		 * Treats the parent as the same entity, so checks for this part also match the parent.
		 */
		@Override public boolean m_7306_(Entity other) { return this == other || this.getParent() == other; }
		@Override public InteractionResult m_6096_(Player player, InteractionHand hand) { return this.m_6087_() ? this.getParent().m_6096_(player, hand) : InteractionResult.PASS; }
		@Override public InteractionResult m_7111_(Player player, Vec3 location, InteractionHand hand) {
			if (!this.m_6087_()) return InteractionResult.PASS;
			// The hit location is shifted by the part's offset from the parent, which expresses it
			// relative to the parent.
			return this.getParent().m_7111_(player, location.m_82520_(this.m_20185_() - this.getParent().m_20185_(), this.m_20186_() - this.getParent().m_20186_(), this.m_20189_() - this.getParent().m_20189_()), hand);
		}
		@Override public boolean m_6469_(DamageSource source, float amount) {
			// Rejected hits return false before opening the scope. Try-with-resources closes the
			// PartHit scope even if the forwarded hurt throws. Damage is scaled by the multiplier,
			// which is 1.0 here.
			if (!this.m_6087_() || !AttackboxDimensions.canReceiveAttack(this, source)) return false;
			try (AttackboxDimensions.PartHit hit = AttackboxDimensions.PartHit.open(this)) {
				return this.getParent().ultimateHurtBonus(source, amount * this.damageMultiplier);
			}
		}
		/**
		 * Horizontal push becomes knockback on the parent with the push length as strength and the
		 * direction negated; vertical push is dropped. Example: x 0.3 and z 0.4 give strength 0.5
		 * with direction (-0.3, -0.4).
		 */
		@Override public void m_5997_(double x, double y, double z) {
			double strength = Math.sqrt(x * x + z * z);
			if (strength > 0.0 && this.getParent().m_6084_()) this.getParent().m_147240_(strength, -x, -z);
		}
		/**
		 * The part has no synced data and stores nothing.
		 */
		@Override protected void m_8097_() {}
		@Override protected void m_7378_(CompoundTag input) {}
		@Override protected void m_7380_(CompoundTag output) {}
		@Override public boolean m_142391_() { return false; }
	}

	/**
	 * Runs the full hurt path of the parent. On the server, an accepted positive hit from a living
	 * attacker other than this mob also calls m_21335_ on the attacker with this mob.
	 */
	public boolean ultimateHurtBonus(DamageSource source, float amount) {
		boolean previous = this.ultimateForwardingBonusDamage;
		this.ultimateForwardingBonusDamage = true;
		try {
			boolean accepted = this.m_6469_(source, amount);
			if (!this.m_9236_().m_5776_() && accepted && amount > 0.0f && source.m_7639_() instanceof LivingEntity attacker && attacker != this) attacker.m_21335_(this);
			return accepted;
		} finally {
			this.ultimateForwardingBonusDamage = previous;
		}
	}

	/**
	 * Holds the entity id of the target to face, or -1 for none.
	 */
	private static final EntityDataAccessor<Integer> ULTIMATE_FACING_TARGET = SynchedEntityData.m_135353_(SpiderMothEntity.class, EntityDataSerializers.f_135028_);
	private long ultimateVisualYawTick;
	private float ultimateVisualYawPrevious;
	private float ultimateVisualYawCurrent;

	/**
	 * expiresAt is the game time when immunity for that kind of source ends; lastHit is the hurt
	 * amount carried over between hits.
	 */
	private static final class DamageImmunityWindow {
		long expiresAt;
		float lastHit;
	}

	private final DamageImmunityWindow sourcedDamageWindow;
	private final DamageImmunityWindow unsourcedDamageWindow;
	/**
	 * The window whose timer is loaded while a hurt call is in progress; it is null between
	 * top-level calls.
	 */
	private DamageImmunityWindow currentDamageWindow;
	private LivingEntity lastDeadAttackTarget;
	private int deadAttackTargetTicks;

	/**
	 * Server only. The id is written only when it changes, so an unchanged value is not marked for
	 * sync again.
	 */
	private void ultimateUpdateTargetFacing() {
		if (this.m_9236_().m_5776_()) return;
		LivingEntity target = this.m_5448_();
		boolean allowed = target != null && target.m_6084_() && this.m_6084_() && !this.m_5803_() && !this.m_20159_() && MothLookConditionProcedure.execute(this);
		int id = allowed ? target.m_19879_() : -1;
		if (this.f_19804_.m_135370_(ULTIMATE_FACING_TARGET) != id) this.f_19804_.m_135381_(ULTIMATE_FACING_TARGET, id);
	}

	/**
	 * Readable on either side. It resolves the synced id in the level and returns null while this
	 * mob is inactive or the entity is missing, not living, or not alive.
	 */
	public LivingEntity ultimateFacingTarget() {
		if (!this.m_6084_() || this.m_5803_() || this.m_20159_()) return null;
		Entity target = this.m_9236_().m_6815_(this.f_19804_.m_135370_(ULTIMATE_FACING_TARGET));
		return target instanceof LivingEntity living && living.m_6084_() ? living : null;
	}

	/**
	 * Turns the visual yaw toward the facing target at no more than 180 degrees per second, 9
	 * degrees per tick, and interpolates by partial. Example: from 0 toward a target at 90, the
	 * next tick holds 9, and partial 0.5 returns 4.5. A gap of several ticks still advances only
	 * one step, because elapsed is forced to 1.
	 */
	public float ultimateSampleVisualYaw(float partial, float baseline) {
		if (!this.m_6084_() || this.m_5803_() || this.m_20159_()) {
			// Resetting here makes the next sample start from the caller's baseline.
			this.ultimateVisualYawTick = Long.MIN_VALUE;
			return baseline;
		}
		if (!Float.isFinite(baseline)) baseline = 0.0f;
		long now = this.f_19797_;
		long elapsed = now - this.ultimateVisualYawTick;
		// Maximum visual turn rate in degrees per second
		float rate = 180.0f;
		if (!Float.isFinite(rate) || rate <= 0.0f) rate = 180.0f;
		if (this.ultimateVisualYawTick == Long.MIN_VALUE || elapsed < 0L) {
			this.ultimateVisualYawPrevious = Mth.m_14177_(baseline);
			elapsed = 1L;
		} else if (elapsed > 0L) {
			this.ultimateVisualYawPrevious = this.ultimateVisualYawCurrent;
			elapsed = 1L;
		}
		if (this.ultimateVisualYawTick != now) {
			float desired = this.f_20883_;
			LivingEntity target = this.ultimateFacingTarget();
			boolean facing = false;
			if (target != null) {
				double dx = target.m_20185_() - this.m_20185_();
				double dz = target.m_20189_() - this.m_20189_();
				// atan2(-dx, dz) gives 0 for a target straight along +z and -90 for one along +x.
				// Targets closer than 1.0E-5 horizontally keep the body yaw.
				if (dx * dx + dz * dz > 1.0E-10) { desired = (float) Math.toDegrees(Math.atan2(-dx, dz)); facing = true; }
			}
			if (!Float.isFinite(desired)) desired = baseline;
			float limit = rate / 20.0f * elapsed;
			this.ultimateVisualYawCurrent = Mth.m_14177_(this.ultimateVisualYawPrevious
					+ Mth.m_14036_(Mth.m_14177_(desired - this.ultimateVisualYawPrevious), -limit, limit));
			this.ultimateVisualYawTick = now;
		}
		if (!Float.isFinite(partial)) partial = 0.0f;
		return Mth.m_14177_(this.ultimateVisualYawPrevious
				+ Mth.m_14177_(this.ultimateVisualYawCurrent - this.ultimateVisualYawPrevious)
				* Mth.m_14036_(partial, 0.0f, 1.0f));
	}

	/**
	 * The bar shows only below 95% health. Example: with 500 maximum health it appears below 475.
	 */
	private boolean ultimateBossBarVisible() {return this.m_21233_() > 0.0F && this.m_21223_() < this.m_21233_() * 95.0F / 100.0;}

	private Component ultimateBossBarName() {return this.ultimateBossColour(this.m_5446_());}

	/**
	 * Copies the component, colours its style, then recurses into each sibling so they all get the
	 * same colour.
	 */
	private MutableComponent ultimateBossColour(Component original) {
		MutableComponent copy = original.m_6881_();
		copy.m_6270_(copy.m_7383_().m_178520_(0xFF9999));
		for (int i = 0; i < copy.m_7360_().size(); i++)
			copy.m_7360_().set(i, ultimateBossColour(copy.m_7360_().get(i)));
		return copy;
	}

	/**
	 * Cobwebs never slow this mob; other blocks use the inherited behaviour.
	 */
	@Override public void m_7601_(BlockState state, Vec3 multiplier) {if (state.m_60734_() instanceof WebBlock) return; super.m_7601_(state, multiplier);}

	/**
	 * Takes the procedure's result as ticks, rounds it, and clamps it to 0..12000; a non-finite
	 * result falls back to 10.
	 */
	private int ultimateDamageTicks(double damageamount, DamageSource source) {
		Entity sourceentity = source == null ? null : source.m_7639_();
		double duration = GlobalDamageImmunityProcedure.execute(this, sourceentity, damageamount);
		return Double.isFinite(duration) ? (int) Math.max(0L, Math.min(12000L, Math.round(duration))) : 10;
	}

	/**
	 * Keeps separate immunity for hits with and without a source entity by swapping the inherited
	 * timer and last-hurt amount in and out per window. This code treats a timer of 10 or less as
	 * not immune, so stored ticks are offset by 10. Example: a hit removes 12 health, and the
	 * procedure returns 20, so the timer becomes 30. A sourced hit 5 ticks later reloads 15 + 10
	 * and is not fresh, while an unsourced hit uses the other window.
	 */
	private boolean ultimateDamageHit(DamageSource source, float amount) {
		if (this.m_9236_().m_5776_()) return super.m_6469_(source, amount);
		DamageImmunityWindow window = source.m_7639_() == null ? this.unsourcedDamageWindow : this.sourcedDamageWindow;
		DamageImmunityWindow previousWindow = this.currentDamageWindow;
		int previousTimer = this.f_19802_;
		float previousHit = this.f_20898_;
		long now = this.m_9236_().m_46467_();
		// Because currentDamageWindow is null between top-level calls, every top-level hit reloads
		// its timer from its window.
		if (window != previousWindow) {
			long remaining = Math.min(12000L, window.expiresAt - now);
			this.f_19802_ = remaining > 0L ? (int) remaining + 10 : 0;
			this.f_20898_ = window.lastHit;
		}
		this.currentDamageWindow = window;
		try {
			int before = this.f_19802_;
			float healthBefore = this.m_21223_();
			// A hit counts as fresh when no immunity is running or when its source is in the
			// tested damage-type tag.
			boolean fresh = before <= 10 || source.m_269533_(DamageTypeTags.f_273918_);
			boolean accepted = super.m_6469_(source, amount);
			// The duration is recomputed only when this hit started immunity, and it is based on
			// the health actually lost. A duration of 0 leaves the timer at 0, so the next hit is
			// not blocked.
			if (fresh && this.f_19802_ > 10 && (accepted || this.f_19802_ != before)) {
				double damageamount = Math.max(0.0, (double)healthBefore - this.m_21223_());
				int duration = this.ultimateDamageTicks(damageamount, source);
				this.f_19802_ = duration == 0 ? 0 : duration + 10;
				window.expiresAt = now + duration;
			}
			window.lastHit = this.f_20898_;
			return accepted;
		} finally {
			this.currentDamageWindow = previousWindow;
			// Restores the outer window's timer and amount only for a nested call that used a
			// different window.
			if (previousWindow != null && previousWindow != window) { this.f_19802_ = previousTimer; this.f_20898_ = previousHit; }
		}
	}

	public float ultimateApplyDamageCap(float reduced) {return this.ultimateApplyDamageCap(reduced, null);}

	/**
	 * Limits health damage per hit to 50 on top of any absorption. Values of 1.0E9 or more, the
	 * exempt damage type, and non-positive or non-finite amounts pass unchanged. Example: 80
	 * damage with 10 absorption returns min(80, 60) = 60; 30 damage returns 30.
	 */
	public float ultimateApplyDamageCap(float reduced, DamageSource source) {
		if (reduced >= 1.0E9F || source != null && source.m_276093_(DamageTypes.f_286979_)) return reduced;
		Entity sourceentity = source == null ? null : source.m_7639_();
		if (reduced <= 0.0f || !Float.isFinite(reduced)) return reduced;
		double absorption = Math.max(0.0f, this.m_6103_());
		double damageamount = Math.max(0.0, reduced - absorption);
		if (damageamount <= 0.0) return reduced;
		double cap = 50.0;
		if (!Double.isFinite(cap)) return reduced;
		return (float) Math.min(reduced, Math.max(0.0, cap) + absorption);
	}

	/**
	 * The cap applies to the value the inherited reduction step returns for this hit.
	 */
	@Override protected float m_6515_(DamageSource damageSource, float damageAmount) { return this.ultimateApplyDamageCap(super.m_6515_(damageSource, damageAmount), damageSource); }

	/**
	 * Player targets failing the m_7500_ or m_5833_ checks are dropped at once. Any other target
	 * in the m_21224_ state is dropped on the third straight tick it is seen, and switching to a
	 * different such target restarts the count. Example: counts 1 and 2 keep it, and count 3
	 * clears it.
	 */
	private void clearInvalidAttackTarget() {
		LivingEntity target = this.m_5448_();
		if (target instanceof Player player && (player.m_7500_() || player.m_5833_())) {
			this.lastDeadAttackTarget = null;
			this.deadAttackTargetTicks = 0;
			this.m_6710_(null);
			return;
		}
		if (target == null || !target.m_21224_()) {
			this.lastDeadAttackTarget = null;
			this.deadAttackTargetTicks = 0;
			return;
		}
		if (target != this.lastDeadAttackTarget) {
			this.lastDeadAttackTarget = target;
			this.deadAttackTargetTicks = 0;
		}
		if (this.deadAttackTargetTicks < 3) this.deadAttackTargetTicks++;
		if (this.deadAttackTargetTicks >= 3) this.m_6710_(null);
	}
}
