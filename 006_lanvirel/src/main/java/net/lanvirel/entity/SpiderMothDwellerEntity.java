/*
 * Defines a large hostile boss mob that combines GeckoLib animation, one extra hitbox part, a
 * purple boss bar, filtering of damage sources, separate damage-immunity windows and a per-hit
 * damage cap. Server code picks animations through setAnimation, which writes the synced ANIMATION
 * string and bumps a sequence counter. Each client tick notices the new sequence, copies the
 * string into animationprocedure, and the "procedure" controller plays it while the "movement"
 * controller stops. Hits on the part go through ultimateHurtBonus into the main damage override.
 * That override rejects listed sources and then runs ultimateDamageHit, which swaps the matching
 * immunity window into the vanilla timer. The reduced amount is clamped afterwards by
 * ultimateApplyDamageCap.
 */
package net.lanvirel.entity;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.lanvirel.LanvirelMod;
import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.procedures.BossDeathProcedure;
import net.lanvirel.procedures.ConstrictingUpwardsProcedure;
import net.lanvirel.procedures.DraconicTickProcedure;
import net.lanvirel.procedures.DraconicVoidlasherKillsAnotherEntityProcedure;
import net.lanvirel.procedures.GlobalDamageImmunityProcedure;
import net.lanvirel.procedures.VoidlasherDiesProcedure;
import net.lanvirel.procedures.VoidlasherHurtProcedure;
import net.lanvirel.procedures.VoidlasherNaturalSpawnProcedure;
import net.lanvirel.procedures.VoidlasherSpawnProcedure;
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
import net.minecraft.world.entity.ai.goal.BreathAirGoal;
import net.minecraft.world.entity.ai.goal.ClimbOnTopOfPowderSnowGoal;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.FollowMobGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.RandomSwimmingGoal;
import net.minecraft.world.entity.ai.goal.RemoveBlockGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Blocks;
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

public class SpiderMothDwellerEntity extends Monster implements GeckoPreviewEntity, GeoEntity, AttackboxDimensions, IdleAnimationAccess {

	/**
	 * When true, the preview controller plays its clip once and holds the last frame; when false
	 * it loops the clip.
	 */
	private boolean geckoPreviewOneShot;
	@Override
	public String geckoIdleAnimationName() { return "animation.dvl.idle"; }
	@Override
	public void geckoSetPreviewOneShot(boolean once) { this.geckoPreviewOneShot = once; }

	/**
	 * Three states: null means preview is off, an empty string means a static preview with no
	 * controller, and any other value is the clip the preview controller plays.
	 */
	private String geckoPreviewAnimation;
	private float geckoPreviewScale = 1.0F;

	@Override
	public void geckoSetPreviewScale(float scale) {
		this.geckoPreviewScale = scale;
	}

	public float geckoPreviewScale() {
		return geckoPreviewScale;
	}

	/**
	 * A null argument is stored as an empty string, so configuring with null gives a static
	 * preview rather than turning preview off.
	 */
	@Override
	public void geckoPreviewConfigure(String animation) {
		this.geckoPreviewAnimation = animation == null ? "" : animation;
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
	 * Keys for synced entity data; their default values are registered in m_8097_ and most of them
	 * are copied to and from NBT in m_7380_ and m_7378_.
	 */
	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.m_135353_(SpiderMothDwellerEntity.class, EntityDataSerializers.f_135035_);
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.m_135353_(SpiderMothDwellerEntity.class, EntityDataSerializers.f_135030_);
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.m_135353_(SpiderMothDwellerEntity.class, EntityDataSerializers.f_135030_);
	public static final EntityDataAccessor<String> DATA_currentattack = SynchedEntityData.m_135353_(SpiderMothDwellerEntity.class, EntityDataSerializers.f_135030_);
	public static final EntityDataAccessor<Integer> DATA_attacktimer = SynchedEntityData.m_135353_(SpiderMothDwellerEntity.class, EntityDataSerializers.f_135028_);
	public static final EntityDataAccessor<Boolean> DATA_primed = SynchedEntityData.m_135353_(SpiderMothDwellerEntity.class, EntityDataSerializers.f_135035_);
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	private boolean swinging;
	private boolean lastloop;
	private long lastSwing;
	/**
	 * Name of the clip the "procedure" controller should play, with "empty" meaning none; the
	 * server sets it through setAnimation and clients take it from ANIMATION when the sequence
	 * counter changes.
	 */
	public String animationprocedure = "empty";
	/**
	 * Holds the controller slot whose request last set animationprocedure, so an "empty" request
	 * from a different slot cannot cancel it.
	 */
	private String procedureControllerRequester = "";
	
	/**
	 * Built with the coloured display name when the entity is created; the server tick then
	 * refreshes the name, visibility and progress every tick.
	 */
	private final ServerBossEvent bossInfo = new ServerBossEvent(ultimateBossBarName(), BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.PROGRESS);

	/**
	 * Compares the current position with the previous-tick position fields, so movement is judged
	 * from actual displacement rather than from what the animation state reports.
	 */
	private boolean ultimateAnimationMoving(boolean reported) {
		return ultimateActualMotion(reported, this.m_20185_() - this.f_19854_, this.m_20186_() - this.f_19855_, this.m_20189_() - this.f_19856_, false);
	}

	/**
	 * Counts as moving when the squared horizontal step is above 1e-6, which is about 0.001
	 * blocks; dx = 0.002 with dz = 0 gives 4e-6 and counts as moving. dy is added only when
	 * vertical is true. Any non-finite delta counts as not moving.
	 */
	private static boolean ultimateActualMotion(boolean reported, double dx, double dy, double dz, boolean vertical) {
		return Double.isFinite(dx) && Double.isFinite(dy) && Double.isFinite(dz)
				 && (dx * dx + dz * dz + (vertical ? dy * dy : 0.0)) > 1.0e-6;
	}

	/**
	 * Client-side spawn constructor: the packet is not read, and the entity is built from the
	 * registered DRACONIC_VOIDLASHER type.
	 */
	public SpiderMothDwellerEntity(PlayMessages.SpawnEntity packet, Level world) {
		this(LanvirelModEntities.DRACONIC_VOIDLASHER.get(), world);
	}

	public SpiderMothDwellerEntity(EntityType<SpiderMothDwellerEntity> type, Level world) {
		super(type, world);
		// Reserve consecutive entity ids for the bonus hitbox parts
		this.m_20234_(f_19843_.getAndAdd(this.bonusAttackHitboxes.length + 1) + 1);
		// Parts are placed and then given m_146867_ here, so their stored previous state matches
		// their first position. Worked ids with one part: if getAndAdd(2) returns 41, the boss
		// gets 42, the overridden m_20234_ gives the part 43, and the counter is left at 43.
		this.updateBonusAttackHitboxPosition();
		for (BonusAttackHitbox part : this.bonusAttackHitboxes) {
			part.m_146867_();
		}
		// Long.MIN_VALUE marks the visual yaw as unsampled, so the first ultimateSampleVisualYaw
		// call starts from its baseline.
		this.ultimateVisualYawTick = Long.MIN_VALUE;
		this.sourcedDamageWindow = new DamageImmunityWindow();
		this.unsourcedDamageWindow = new DamageImmunityWindow();
		f_19811_ = true;
		f_21364_ = 600;
		m_21557_(false);
		m_274367_(0.6F);
		m_21530_();
	}

	/**
	 * Registers the defaults for every synced key, including the private animation sequence
	 * counter, which starts at 0 to match portableBuiltinReceived.
	 */
	@Override
	protected void m_8097_() {
		super.m_8097_();
		this.f_19804_.m_135372_(PORT_BUILTIN_SEQUENCE, 0);
		this.f_19804_.m_135372_(SHOOT, false);
		this.f_19804_.m_135372_(ANIMATION, "undefined");
		this.f_19804_.m_135372_(TEXTURE, "draconicvoidlasher");
		this.f_19804_.m_135372_(DATA_currentattack, "none");
		this.f_19804_.m_135372_(DATA_attacktimer, 0);
		this.f_19804_.m_135372_(DATA_primed, false);
	}

	public void setTexture(String texture) {
		this.f_19804_.m_135381_(TEXTURE, texture);
	}

	public String getTexture() {
		return this.f_19804_.m_135370_(TEXTURE);
	}

	/**
	 * Returns a fixed 3F for every pose and size.
	 */
	protected float m_6431_(Pose poseIn, EntityDimensions sizeIn) {
		return 3F;
	}


	@Override
	public Packet<ClientGamePacketListener> m_5654_() {
		return NetworkHooks.getEntitySpawningPacket(this);
	}

	/**
	 * Lower numbers take priority. Several goals only start or continue while
	 * ConstrictingUpwardsProcedure returns true for this entity.
	 */
	@Override
	protected void m_8099_() {
		super.m_8099_();
		this.f_21346_.m_25352_(1, new NearestAttackableTargetGoal<>(this, Player.class, false, false));
		// The anonymous subclass makes m_6639_ return a fixed 16 for any target, whatever its
		// size.
		this.f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1, true) {
			@Override
			protected double m_6639_(LivingEntity entity) {
				return 16;
			}
		});
		this.f_21346_.m_25352_(3, (new HurtByTargetGoal(this)).m_26044_());
		this.f_21345_.m_25352_(4, new LookAtPlayerGoal(this, Player.class, 127) {
			@Override
			public boolean m_8036_() {
				double x = SpiderMothDwellerEntity.this.m_20185_();
				double y = SpiderMothDwellerEntity.this.m_20186_();
				double z = SpiderMothDwellerEntity.this.m_20189_();
				Entity entity = SpiderMothDwellerEntity.this;
				Level world = SpiderMothDwellerEntity.this.m_9236_();
				return super.m_8036_() && ConstrictingUpwardsProcedure.execute(entity);
			}

			@Override
			public boolean m_8045_() {
				double x = SpiderMothDwellerEntity.this.m_20185_();
				double y = SpiderMothDwellerEntity.this.m_20186_();
				double z = SpiderMothDwellerEntity.this.m_20189_();
				Entity entity = SpiderMothDwellerEntity.this;
				Level world = SpiderMothDwellerEntity.this.m_9236_();
				return super.m_8045_() && ConstrictingUpwardsProcedure.execute(entity);
			}
		});
		// Goal parameters are the block to remove, this mob, a speed of 1 and a search range of 5.
		this.f_21345_.m_25352_(5, (new RemoveBlockGoal(Blocks.f_50490_, this, 1, 5)));
		this.f_21345_.m_25352_(6, new RandomStrollGoal(this, 1) {
			@Override
			public boolean m_8036_() {
				double x = SpiderMothDwellerEntity.this.m_20185_();
				double y = SpiderMothDwellerEntity.this.m_20186_();
				double z = SpiderMothDwellerEntity.this.m_20189_();
				Entity entity = SpiderMothDwellerEntity.this;
				Level world = SpiderMothDwellerEntity.this.m_9236_();
				return super.m_8036_() && ConstrictingUpwardsProcedure.execute(entity);
			}

			@Override
			public boolean m_8045_() {
				double x = SpiderMothDwellerEntity.this.m_20185_();
				double y = SpiderMothDwellerEntity.this.m_20186_();
				double z = SpiderMothDwellerEntity.this.m_20189_();
				Entity entity = SpiderMothDwellerEntity.this;
				Level world = SpiderMothDwellerEntity.this.m_9236_();
				return super.m_8045_() && ConstrictingUpwardsProcedure.execute(entity);
			}
		});
		this.f_21345_.m_25352_(7, new RandomLookAroundGoal(this) {
			@Override
			public boolean m_8036_() {
				double x = SpiderMothDwellerEntity.this.m_20185_();
				double y = SpiderMothDwellerEntity.this.m_20186_();
				double z = SpiderMothDwellerEntity.this.m_20189_();
				Entity entity = SpiderMothDwellerEntity.this;
				Level world = SpiderMothDwellerEntity.this.m_9236_();
				return super.m_8036_() && ConstrictingUpwardsProcedure.execute(entity);
			}

			@Override
			public boolean m_8045_() {
				double x = SpiderMothDwellerEntity.this.m_20185_();
				double y = SpiderMothDwellerEntity.this.m_20186_();
				double z = SpiderMothDwellerEntity.this.m_20189_();
				Entity entity = SpiderMothDwellerEntity.this;
				Level world = SpiderMothDwellerEntity.this.m_9236_();
				return super.m_8045_() && ConstrictingUpwardsProcedure.execute(entity);
			}
		});
		this.f_21345_.m_25352_(8, new RandomSwimmingGoal(this, 2, 40));
		this.f_21345_.m_25352_(9, new FloatGoal(this));
		this.f_21345_.m_25352_(10, new ClimbOnTopOfPowderSnowGoal(this, this.m_9236_()));
		this.f_21345_.m_25352_(11, new BreathAirGoal(this));
		// Arguments are a speed of 1, then 50 and 30 as the two distance values.
		this.f_21345_.m_25352_(12, new FollowMobGoal(this, (float) 1, (float) 50, (float) 30));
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
		return super.m_6048_() + 1;
	}

	@Override
	public SoundEvent m_7515_() {
		return (SoundEvent) (ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("lanvirel:heartbeats")));
	}

	@Override
	public void m_7355_(BlockPos pos, BlockState blockIn) {
		this.m_5496_((SoundEvent) ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("block.stone.break")), 0.15f, 1);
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
	 * The hurt procedure runs first, so it fires even for hits that are rejected below. Arrows,
	 * thrown potions, effect clouds and each listed damage type return false. Anything left goes
	 * to ultimateDamageHit.
	 */
	@Override
	public boolean m_6469_(DamageSource source, float amount) {
		VoidlasherHurtProcedure.execute(this);
		if (source.m_276093_(DamageTypes.f_268631_))
			return false;
		if (source.m_7640_() instanceof AbstractArrow)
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

	/**
	 * The death procedure runs after the superclass handling, using the position at the moment of
	 * death.
	 */
	@Override
	public void m_6667_(DamageSource source) {
		super.m_6667_(source);
		VoidlasherDiesProcedure.execute(this.m_9236_(), this.m_20185_(), this.m_20186_(), this.m_20189_());
	}

	/**
	 * Runs the spawn procedure after the superclass has set up spawn data, and returns the
	 * superclass result unchanged.
	 */
	@Override
	public SpawnGroupData m_6518_(ServerLevelAccessor world, DifficultyInstance difficulty, MobSpawnType reason, @Nullable SpawnGroupData livingdata, @Nullable CompoundTag tag) {
		SpawnGroupData retval = super.m_6518_(world, difficulty, reason, livingdata, tag);
		VoidlasherSpawnProcedure.execute(world, this.m_20185_(), this.m_20186_(), this.m_20189_(), this);
		return retval;
	}

	/**
	 * The animation sequence counter is not written, so after a reload it starts again from its
	 * default.
	 */
	@Override
	public void m_7380_(CompoundTag compound) {
		super.m_7380_(compound);
		compound.m_128359_("Texture", this.getTexture());
		compound.m_128359_("Datacurrentattack", this.f_19804_.m_135370_(DATA_currentattack));
		compound.m_128405_("Dataattacktimer", this.f_19804_.m_135370_(DATA_attacktimer));
		compound.m_128379_("Dataprimed", this.f_19804_.m_135370_(DATA_primed));
		compound.m_128359_("AnimationProcedure", this.f_19804_.m_135370_(ANIMATION));
	}


	/**
	 * Keys that are absent leave the defaults from m_8097_ in place, so older or partial tags
	 * still load.
	 */
	@Override
	public void m_7378_(CompoundTag compound) {
		super.m_7378_(compound);
		if (compound.m_128441_("Texture"))
			this.setTexture(compound.m_128461_("Texture"));
		if (compound.m_128441_("AnimationProcedure"))
			this.f_19804_.m_135381_(ANIMATION, compound.m_128461_("AnimationProcedure"));
		if (compound.m_128441_("Datacurrentattack"))
			this.f_19804_.m_135381_(DATA_currentattack, compound.m_128461_("Datacurrentattack"));
		if (compound.m_128441_("Dataattacktimer"))
			this.f_19804_.m_135381_(DATA_attacktimer, compound.m_128451_("Dataattacktimer"));
		if (compound.m_128441_("Dataprimed"))
			this.f_19804_.m_135381_(DATA_primed, compound.m_128471_("Dataprimed"));
		
	}

	/**
	 * The kill procedure is given the killed entity and this boss's own position.
	 */
	@Override
	public void m_5993_(Entity entity, int score, DamageSource damageSource) {
		super.m_5993_(entity, score, damageSource);
		DraconicVoidlasherKillsAnotherEntityProcedure.execute(this.m_9236_(), this.m_20185_(), this.m_20186_(), this.m_20189_(), entity);
	}

	/**
	 * Invalid targets are cleared before the superclass tick, so the AI in that tick does not act
	 * on a dead, creative or spectator player target.
	 */
	@Override
	public void m_6075_() {
		if (!this.m_9236_().m_5776_()) {
			this.clearInvalidAttackTarget();
		}
		super.m_6075_();
		if (!this.m_9236_().m_5776_()) {
			// Name and visibility are recomputed every tick, so a name change or health crossing
			// the 95% threshold shows on the bar right away.
			this.bossInfo.m_6456_(ultimateBossBarName());
			this.bossInfo.m_8321_(ultimateBossBarVisible());
			// Guards against a zero maximum health by showing 0 progress instead of dividing by
			// zero.
			this.bossInfo.m_142711_(this.m_21233_() > 0 ? (this.m_21223_() / this.m_21233_()) : 0);
		}
		// Client only: picks up a new server animation request before the GeckoLib controllers
		// next read animationprocedure.
		if (this.m_9236_().m_5776_()) { this.applyPortableControllerAnimations(); this.applyPortableBuiltinAnimation(); }
		DraconicTickProcedure.execute(this.m_9236_(), this.m_20185_(), this.m_20186_(), this.m_20189_(), this);
		this.m_6210_();
	}

	/**
	 * Scales the superclass size for the pose by 1.49 in both width and height.
	 */
	@Override
	public EntityDimensions m_6972_(Pose pose) {
		return super.m_6972_(pose).m_20388_((float) 1.49);
	}

	@Override
	public boolean m_6072_() {
		return false;
	}

	/**
	 * Visibility is refreshed before the player is added, so a boss at full health does not flash
	 * its bar on joining.
	 */
	@Override
	public void m_6457_(ServerPlayer player) {
		super.m_6457_(player);
		this.bossInfo.m_8321_(ultimateBossBarVisible());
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
		this.bossInfo.m_142711_(this.m_21223_() / this.m_21233_());
	}

	/**
	 * Natural spawns use on-ground placement against the motion-blocking-no-leaves heightmap;
	 * whether a block position is allowed is left to VoidlasherNaturalSpawnProcedure.
	 */
	public static void init() {
		SpawnPlacements.m_21754_(LanvirelModEntities.DRACONIC_VOIDLASHER.get(), SpawnPlacements.Type.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (entityType, world, reason, pos, random) -> {
			int x = pos.m_123341_();
			int y = pos.m_123342_();
			int z = pos.m_123343_();
			return VoidlasherNaturalSpawnProcedure.execute(world, x, y, z);
		});
	}

	/**
	 * Starts from the default Mob attributes and overrides seven of them; 800 is the value other
	 * code reads back as maximum health when filling the boss bar.
	 */
	public static AttributeSupplier.Builder createAttributes() {
		AttributeSupplier.Builder builder = Mob.m_21552_();
		builder = builder.m_22268_(Attributes.f_22279_, 0.15);
		builder = builder.m_22268_(Attributes.f_22276_, 800);
		builder = builder.m_22268_(Attributes.f_22284_, 10);
		builder = builder.m_22268_(Attributes.f_22281_, 17);
		builder = builder.m_22268_(Attributes.f_22277_, 130);
		builder = builder.m_22268_(Attributes.f_22278_, 100);
		builder = builder.m_22268_(Attributes.f_22282_, 0.1);
		return builder;
	}
	private String portableProcedureOwner = "";
	/**
	 * Counter that the server increments on each accepted setAnimation call. Clients compare it
	 * with portableBuiltinReceived to detect a new request, even when the clip name is unchanged.
	 */
	private static final EntityDataAccessor<Integer> PORT_BUILTIN_SEQUENCE = SynchedEntityData.m_135353_(SpiderMothDwellerEntity.class, EntityDataSerializers.f_135028_);
	private int portableBuiltinReceived;
	/**
	 * Tick count of the last setAnimation call; Integer.MIN_VALUE means no call has been made yet.
	 */
	private int portableBuiltinLastRequest = Integer.MIN_VALUE;
	private boolean portableAttackPlaying;
	/**
	 * Resetting portablePreviousProcedure to "empty" makes procedurePredicate restart the clip
	 * even if its name matches what was already playing.
	 */
	public void applyPortableBuiltinAnimation() { int sequence = this.f_19804_.m_135370_(PORT_BUILTIN_SEQUENCE); if (sequence != this.portableBuiltinReceived) { this.portableBuiltinReceived = sequence; this.animationprocedure = this.f_19804_.m_135370_(ANIMATION); this.portablePreviousProcedure = "empty"; } }
	/**
	 * Null, blank or "undefined" become "empty". A repeat of the current clip within one tick of
	 * the last request only refreshes the tick, so calling it every tick does not restart it.
	 * Example: calls at tick 40 and 41 with the same name change nothing, while a gap of two ticks
	 * writes ANIMATION again and increments the sequence.
	 */
	public void setAnimation(String animation) { this.portableProcedureOwner = ""; if (animation == null || animation.isBlank() || animation.equals("undefined")) animation = "empty"; if (animation.equals(this.animationprocedure) && this.portableBuiltinLastRequest != Integer.MIN_VALUE && this.f_19797_ - this.portableBuiltinLastRequest <= 1) { this.portableBuiltinLastRequest = this.f_19797_; return; } this.portableBuiltinLastRequest = this.f_19797_; this.animationprocedure = animation; this.portablePreviousProcedure = "empty"; this.f_19804_.m_135381_(ANIMATION, animation); this.f_19804_.m_135381_(PORT_BUILTIN_SEQUENCE, this.f_19804_.m_135370_(PORT_BUILTIN_SEQUENCE) + 1); }
	private void applyPortableControllerAnimations() { }
	/**
	 * An "empty" request from a named slot that does not own the current clip is ignored.
	 * Otherwise setAnimation runs, and only then is the slot recorded as owner, because
	 * setAnimation clears the owner.
	 */
	public void setControllerAnimation(String controller, String animation) { if (animation == null || animation.isBlank()) animation = "empty"; String slot = controller == null ? "" : controller; switch (slot) { } if ("empty".equals(animation) && !slot.isBlank() && !slot.equals(this.portableProcedureOwner)) return; this.setAnimation(animation); this.portableProcedureOwner = slot; }
	/**
	 * Returns animationprocedure for any controller name, including null.
	 */
	public String getControllerAnimation(String controller) { if (controller == null) return this.animationprocedure; switch (controller) { } return this.animationprocedure; }
	private static boolean portableFinished(AnimationController<?> controller) { return controller.hasAnimationFinished(); }
	private static void portableReset(AnimationController<?> controller) { controller.stop(); controller.forceAnimationReset(); }
	/**
	 * "LOOP" repeats the clip, "HOLD" plays it and holds the last frame, "DEFAULT" uses thenPlay,
	 * and any other mode plays the clip once.
	 */
	private void portablePlay(AnimationController<?> controller, String clip, String mode) { RawAnimation animation = switch (mode) { case "LOOP" -> RawAnimation.begin().thenLoop(clip); case "HOLD" -> RawAnimation.begin().thenPlayAndHold(clip); case "DEFAULT" -> RawAnimation.begin().thenPlay(clip); default -> RawAnimation.begin().then(clip, Animation.LoopType.PLAY_ONCE); }; controller.setAnimation(animation); }
	/**
	 * Gives way to procedure clips by stopping while animationprocedure is not "empty". The checks
	 * below run in order and the first match picks the clip, so the m_21224_ case wins over all
	 * movement states.
	 */
	private PlayState movementPredicate(AnimationState<SpiderMothDwellerEntity> event) {
		if (!this.animationprocedure.equals("empty"))
			return PlayState.STOP;
		if (this.m_21224_()) {
			this.portablePlay(event.getController(), "animation.dvl.idle", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		if (this.m_20072_()) {
			this.portablePlay(event.getController(), "animation.dvl.moving", "LOOP");
			return PlayState.CONTINUE;
		}
		if (this.m_6144_()) {
			this.portablePlay(event.getController(), "animation.dvl.power", "LOOP");
			return PlayState.CONTINUE;
		}
		if (this.m_20142_()) {
			this.portablePlay(event.getController(), "animation.dvl.idleaggro", "LOOP");
			return PlayState.CONTINUE;
		}
		
		if (!this.m_20096_()) {
			this.portablePlay(event.getController(), "animation.dvl.moving", "LOOP");
			return PlayState.CONTINUE;
		}
		// Reached only when m_20096_ is true; the displacement test then separates walking from
		// standing still.
		if (ultimateAnimationMoving(event.isMoving())) {
			this.portablePlay(event.getController(), "animation.dvl.moving", "LOOP");
			return PlayState.CONTINUE;
		}
		this.portablePlay(event.getController(), "animation.dvl.idle", "LOOP");
		return PlayState.CONTINUE;
	}

	/**
	 * A value above 0 from m_21324_ starts a swing timed on level game time. The swing ends 7
	 * ticks later, so one swing fires the attack clip only once.
	 */
	private PlayState attackingPredicate(AnimationState<SpiderMothDwellerEntity> event) {
		if (this.m_21324_(event.getPartialTick()) > 0f && !this.swinging) {
			this.swinging = true;
			this.lastSwing = this.m_9236_().m_46467_();
		}
		if (this.swinging && this.lastSwing + 7L <= this.m_9236_().m_46467_()) {
			this.swinging = false;
		}
		// While a started attack clip is unfinished it keeps playing, even after swinging has
		// ended.
		if (this.portableAttackPlaying && !portableFinished(event.getController()))
			return PlayState.CONTINUE;
		// The controller is reset once after the clip finishes, so the next swing can start it
		// from the first frame.
		if (this.portableAttackPlaying) {
			this.portableAttackPlaying = false;
			portableReset(event.getController());
		}
		if (this.swinging) {
			this.portableAttackPlaying = true;
			portableReset(event.getController());
			this.portablePlay(event.getController(), "animation.dvl.attack", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		return PlayState.STOP;
	}

	private String portablePreviousProcedure = "empty";

	/**
	 * Three-step cycle: "empty" stops and resets; a new name resets and plays it once; when that
	 * clip finishes, animationprocedure goes back to "empty" and the movement controller takes
	 * over again.
	 */
	private PlayState procedurePredicate(AnimationState<SpiderMothDwellerEntity> event) {
		String request = this.animationprocedure;
		if (request.equals("empty")) {
			this.portablePreviousProcedure = "empty";
			portableReset(event.getController());
			return PlayState.STOP;
		}
		if (!request.equals(this.portablePreviousProcedure)) {
			portableReset(event.getController());
			portablePlay(event.getController(), request, "DEFAULT");
			this.portablePreviousProcedure = request;
			return PlayState.CONTINUE;
		}
		// Clearing animationprocedure only changes this side's copy; the synced ANIMATION value is
		// left alone, and a new sequence number is what triggers the next clip.
		if (portableFinished(event.getController())) {
			this.animationprocedure = "empty";
			this.portablePreviousProcedure = "empty";
			portableReset(event.getController());
			return PlayState.STOP;
		}
		return PlayState.CONTINUE;
	}
	/**
	 * Replaces the default death handling with a counter: on the 100th call, about five seconds at
	 * 20 ticks per second, the entity is removed and the boss death procedure runs. The counter
	 * stops matching after that, so removal happens once.
	 */
	@Override
	protected void m_6153_() {
		++this.f_20919_;
		if (this.f_20919_ == 100) {
			this.m_142687_(Entity.RemovalReason.KILLED);
			BossDeathProcedure.execute(this.m_9236_(), this.m_20185_(), this.m_20186_(), this.m_20189_(), this);
		}
	}
public String getSyncedAnimation() {
	return this.f_19804_.m_135370_(ANIMATION);
}

	/**
	 * In preview mode only the preview controller is registered, and a static preview registers
	 * none. Otherwise the three gameplay controllers share a 20-tick transition and the same
	 * particle keyframe handler.
	 */
	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		if (this.geckoPreviewActive()) {
			if (!this.geckoPreviewStatic()) {
				data.add(new AnimationController<>(this, "preview", 0, event -> event.setAndContinue(this.geckoPreviewOneShot ? RawAnimation.begin().thenPlayAndHold(this.geckoPreviewAnimation) : RawAnimation.begin().thenLoop(this.geckoPreviewAnimation))));
			}
			return;
		}
		data.add(new AnimationController<>(this, "movement", 20, this::movementPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new AnimationController<>(this, "attacking", 20, this::attackingPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new AnimationController<>(this, "procedure", 20, this::procedurePredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
	}
	/**
	 * Shared across all instances and safe for concurrent adds, so each unknown effect string is
	 * logged once per run, not once per keyframe.
	 */
	private static final Set<String> UNKNOWN_PARTICLE_EFFECTS = ConcurrentHashMap.newKeySet();

	/**
	 * The effect string is parsed as a registry id. If it names a SimpleParticleType, one particle
	 * with zero velocity is spawned at half the entity's height; particles needing extra options
	 * fall through to the warning branch.
	 */
	private void spawnKeyframeParticle(ParticleKeyframeEvent<SpiderMothDwellerEntity> event) {
		String effect = event.getKeyframeData().getEffect();
		ResourceLocation id = ResourceLocation.m_135820_(effect);
		if (id != null && BuiltInRegistries.f_257034_.m_7745_(id) instanceof SimpleParticleType particle) {
			this.m_9236_().m_7106_(particle, this.m_20185_(), this.m_20186_() + this.m_20206_() * 0.5, this.m_20189_(), 0, 0, 0);
		} else if (UNKNOWN_PARTICLE_EFFECTS.add(effect)) {
			LanvirelMod.LOGGER.warn("Particle keyframe effect \"{}\" in SpiderMothDweller animations is not a registered particle id, so nothing is spawned", effect);
		}
	}
	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}

	/**
	 * Returns the only part; the array is built with exactly one element.
	 */
	@Override
	public Entity geckoRendererBonusHitbox() { return this.bonusAttackHitboxes[0]; }
	/**
	 * One part 4 wide and 5 high, with zero offsets and a 1.0 damage multiplier. The empty bone
	 * makes the part active from the start.
	 */
	private final BonusAttackHitbox[] bonusAttackHitboxes = { new BonusAttackHitbox(this, "", 4.0F, 5.0F, 0.0, 0.0, 0.0, 1.0F, "", "") };
	@Override public boolean isMultipartEntity() { return true; }
	@Override public PartEntity<?>[] getParts() { return this.bonusAttackHitboxes; }

	private boolean ultimateForwardingBonusDamage;

	private long ultimateVisualYawTick;
	private float ultimateVisualYawPrevious;
	private float ultimateVisualYawCurrent;
	/**
	 * Hits whose source has an attacking entity share one window, and hits without one share the
	 * other, so neither kind resets the other's immunity.
	 */
	private final DamageImmunityWindow sourcedDamageWindow;
	private final DamageImmunityWindow unsourcedDamageWindow;
	/**
	 * Set only while ultimateDamageHit runs, and restored to its previous value when that call
	 * returns.
	 */
	private DamageImmunityWindow currentDamageWindow;
	/**
	 * The dead target being counted, with the number of consecutive ticks it has been seen dead,
	 * capped at 3.
	 */
	private LivingEntity lastDeadAttackTarget;
	private int deadAttackTargetTicks;

	/**
	 * The null check covers calls made before field initialisers run, such as from the superclass
	 * constructor. Each part gets the next consecutive id after the parent's id.
	 */
	@Override
	public void m_20234_(int id) {
		super.m_20234_(id);
		if (this.bonusAttackHitboxes == null) return;
		for (int index = 0; index < this.bonusAttackHitboxes.length; index++) {
			this.bonusAttackHitboxes[index].m_20234_(id + index + 1);
		}
	}

	/**
	 * Keeps the part aligned whenever the parent is moved directly, not only during its tick.
	 */
	@Override
	public void m_6034_(double x, double y, double z) {
		super.m_6034_(x, y, z);
		this.updateBonusAttackHitboxPosition();
	}

	/**
	 * Offsets are turned by the f_20883_ angle: the part goes to x - cos·right - sin·forward and z
	 * - sin·right + cos·forward. At angle 0, right 1 and forward 2, it sits one block toward -x
	 * and two toward +z. Here the offsets are zero, so the part stays on the parent's position.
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

	/**
	 * Each part's m_146867_ runs before the parent's tick, and parts are repositioned after it, so
	 * they end each tick on the parent's new position.
	 */
	@Override
	public void m_8119_() {
		for (BonusAttackHitbox part : this.bonusAttackHitboxes) {
			part.m_146867_();
		}
		super.m_8119_();
		this.updateBonusAttackHitboxPosition();
	}

	/**
	 * A child collision box that sends interactions, damage and pushes to the parent boss. It has
	 * no synced data or save state of its own.
	 */
	private static final class BonusAttackHitbox extends PartEntity<SpiderMothDwellerEntity>
			implements AttackboxDimensions.Part {
		private final EntityDimensions size;
		private final String name;
		private final double right;
		private final double up;
		private final double forward;
		private final float damageMultiplier;
		@Override
		public LivingEntity attackboxParent() { return this.getParent(); }
		private final String bone;
		private final String controller;
		/**
		 * Starts true only when no bone name is given; the part can be picked, interacted with and
		 * damaged only while this is true.
		 */
		private boolean boneActive;
		private long ordinaryPoseStart;
		private int ordinaryBlendTicks;
		private String ordinaryPoseClip = "";
		private Vec3 blendFrom;
		private Vec3 movementPose;
		private String sampledOverlay = "";
		private double sampledOverlayTime;
		private Vec3 pose;
		private Vec3 worldPose;

		private BonusAttackHitbox(SpiderMothDwellerEntity parent, String name, float width, float height,
				double right, double up, double forward, float damageMultiplier, String bone, String controller) {
			super(parent);
			this.name = name;
			this.bone = bone;
			this.controller = controller;
			this.boneActive = bone.isEmpty();
			this.size = EntityDimensions.m_20398_(width, height);
			this.right = right;
			this.up = up;
			this.forward = forward;
			this.damageMultiplier = damageMultiplier;
			this.m_6210_();
		}

		@Override
		public String attackboxName() { return this.name; }
		@Override
		public float attackboxDamageMultiplier() { return this.damageMultiplier; }
		@Override
		public EntityDimensions m_6972_(Pose pose) { return this.size == null ? super.m_6972_(pose) : this.size; }
		/**
		 * Pickable only while active and while the parent's m_6084_ check holds, so a dead boss's
		 * part stops catching hits.
		 */
		@Override
		public boolean m_6087_() { return this.boneActive && this.getParent().m_6084_(); }
		@Override
		public boolean m_6094_() { return false; }
		/**
		 * Treats the parent as the same entity, so the boss's own checks do not count its part as
		 * a separate entity.
		 */
		@Override
		public boolean m_7306_(Entity other) { return this == other || this.getParent() == other; }
		@Override
		public InteractionResult m_6096_(Player player, InteractionHand hand) {
			return this.m_6087_() ? this.getParent().m_6096_(player, hand) : InteractionResult.PASS;
		}
		/**
		 * The hit location is shifted by the part's offset from the parent, so the parent receives
		 * it in its own local frame.
		 */
		@Override
		public InteractionResult m_7111_(Player player, Vec3 location, InteractionHand hand) {
			if (!this.m_6087_()) return InteractionResult.PASS;
			return this.getParent().m_7111_(player, location.m_82520_(
					this.m_20185_() - this.getParent().m_20185_(),
					this.m_20186_() - this.getParent().m_20186_(),
					this.m_20189_() - this.getParent().m_20189_()), hand);
		}
		/**
		 * Damage scaled by the part's multiplier goes through the parent's normal damage path.
		 * PartHit is closed on every exit, including exceptions, so its scope ends when the
		 * forwarded hit does.
		 */
		@Override
		public boolean m_6469_(DamageSource source, float amount) {
			if (!this.m_6087_() || !AttackboxDimensions.canReceiveAttack(this, source)) return false;
			try (AttackboxDimensions.PartHit hit = AttackboxDimensions.PartHit.open(this)) {
				return this.getParent().ultimateHurtBonus(source, amount * this.damageMultiplier);
			}
		}
		/**
		 * Only horizontal push counts. Its length becomes the knockback strength on the parent,
		 * and the direction components are negated for m_147240_. A zero-length push or a dead
		 * parent does nothing.
		 */
		@Override
		public void m_5997_(double x, double y, double z) {
			double strength = Math.sqrt(x * x + z * z);
			if (strength > 0.0 && this.getParent().m_6084_()) {
				this.getParent().m_147240_(strength, -x, -z);
			}
		}
		@Override
		public boolean m_142391_() { return false; }
		@Override
		protected void m_8097_() {}
		@Override
		protected void m_7378_(CompoundTag input) {}
		@Override
		protected void m_7380_(CompoundTag output) {}
	}

	/**
	 * The previous flag value is restored in finally, so nested forwarded hits unwind correctly.
	 * An accepted server-side hit with a living attacker other than this entity calls m_21335_ on
	 * that attacker with this boss.
	 */
	public boolean ultimateHurtBonus(DamageSource source, float amount) {
		boolean previous = this.ultimateForwardingBonusDamage;
		this.ultimateForwardingBonusDamage = true;
		try {
			boolean accepted = this.m_6469_(source, amount);
			if (!this.m_9236_().m_5776_() && accepted && amount > 0.0F
					&& source.m_7639_() instanceof LivingEntity attacker && attacker != this) {
				attacker.m_21335_(this);
			}
			return accepted;
		} finally {
			this.ultimateForwardingBonusDamage = previous;
		}
	}

	/**
	 * Smooths the rendered body yaw: it turns at most 180 degrees per second, which is 9 degrees
	 * per tick, toward f_20883_, then interpolates by the partial tick. While m_6084_ is false, or
	 * m_5803_ or m_20159_ holds, the baseline is returned and sampling starts over.
	 */
	public float ultimateSampleVisualYaw(float partial, float baseline) {
		if (!this.m_6084_() || this.m_5803_() || this.m_20159_()) {
			this.ultimateVisualYawTick = Long.MIN_VALUE;
			return baseline;
		}
		if (!Float.isFinite(baseline)) baseline = 0.0F;
		long now = this.f_19797_;
		long elapsed = now - this.ultimateVisualYawTick;
		float rate = 180.0F;
		if (!Float.isFinite(rate) || rate <= 0.0F) rate = 180.0F;
		// An unsampled state or a tick counter that went backwards starts from the baseline. Any
		// later tick advances one step from the last current value, because elapsed is forced to
		// 1.
		if (this.ultimateVisualYawTick == Long.MIN_VALUE || elapsed < 0L) {
			this.ultimateVisualYawPrevious = Mth.m_14177_(baseline);
			elapsed = 1L;
		} else if (elapsed > 0L) {
			this.ultimateVisualYawPrevious = this.ultimateVisualYawCurrent;
			elapsed = 1L;
		}
		// Advances at most once per game tick. Example: previous 0 and desired 30 give current 9,
		// and a partial tick of 0.5 renders 4.5.
		if (this.ultimateVisualYawTick != now) {
			float desired = this.f_20883_;
			if (!Float.isFinite(desired)) desired = baseline;
			float limit = rate / 20.0F * elapsed;
			this.ultimateVisualYawCurrent = Mth.m_14177_(this.ultimateVisualYawPrevious
					+ Mth.m_14036_(Mth.m_14177_(desired - this.ultimateVisualYawPrevious), -limit, limit));
			this.ultimateVisualYawTick = now;
		}
		if (!Float.isFinite(partial)) partial = 0.0F;
		return Mth.m_14177_(this.ultimateVisualYawPrevious + Mth.m_14177_(
				this.ultimateVisualYawCurrent - this.ultimateVisualYawPrevious) * Mth.m_14036_(partial, 0.0F, 1.0F));
	}

	// Separate invulnerability windows for damage with and without an attacking entity
	private static final class DamageImmunityWindow {
		/**
		 * Game time at which this window's immunity ends.
		 */
		private long expiresAt;
		/**
		 * The last damage amount recorded for this window, copied back into f_20898_ whenever the
		 * window becomes active.
		 */
		private float lastHit;
	}

	/**
	 * Shown once health drops below 95% of the maximum; with 800 maximum the bar appears below
	 * 760. A zero maximum keeps it hidden.
	 */
	private boolean ultimateBossBarVisible() {
		return this.m_21233_() > 0.0F && this.m_21223_() < this.m_21233_() * 95.0F / 100.0;
	}

	private Component ultimateBossBarName() {
		return this.ultimateBossColour(this.m_5446_());
	}

	/**
	 * Copies the component, sets colour 0x660099 on its style, and repeats this for each child in
	 * its m_7360_ list, so nested parts of the name share the colour.
	 */
	private MutableComponent ultimateBossColour(Component original) {
		MutableComponent copy = original.m_6881_();
		copy.m_6270_(copy.m_7383_().m_178520_(0x660099));
		for (int index = 0; index < copy.m_7360_().size(); index++) {
			copy.m_7360_().set(index, ultimateBossColour(copy.m_7360_().get(index)));
		}
		return copy;
	}

	/**
	 * Asks GlobalDamageImmunityProcedure for a duration, rounds it and clamps it to 0..12000
	 * ticks; 37.6 becomes 38. A non-finite result falls back to 10.
	 */
	private int ultimateDamageTicks(double damageamount, DamageSource source) {
		Entity sourceentity = source == null ? null : source.m_7639_();
		Entity entity = this;
		Level world = this.m_9236_();
		double x = this.m_20185_();
		double y = this.m_20186_();
		double z = this.m_20189_();
		double duration = GlobalDamageImmunityProcedure.execute(entity, sourceentity, damageamount);
		return Double.isFinite(duration) ? (int) Math.max(0L, Math.min(12000L, Math.round(duration))) : 10;
	}

	/**
	 * Client-side calls go straight to the superclass. On the server the window for the hit's kind
	 * is loaded into f_19802_ and f_20898_ before the vanilla damage logic, and the previous
	 * values are restored afterwards.
	 */
	private boolean ultimateDamageHit(DamageSource source, float amount) {
		if (this.m_9236_().m_5776_()) return super.m_6469_(source, amount);
		DamageImmunityWindow window = source.m_7639_() == null ? this.unsourcedDamageWindow : this.sourcedDamageWindow;
		DamageImmunityWindow previousWindow = this.currentDamageWindow;
		int previousTimer = this.f_19802_;
		float previousHit = this.f_20898_;
		long now = this.m_9236_().m_46467_();
		// Loads the window's remaining time plus 10. A window ending 25 ticks from now sets
		// f_19802_ to 35, and an expired window sets 0. The extra 10 lets the code treat values of
		// 10 or below as outside the window.
		if (window != previousWindow) {
			long remaining = Math.min(12000L, window.expiresAt - now);
			this.f_19802_ = remaining > 0L ? (int) remaining + 10 : 0;
			this.f_20898_ = window.lastHit;
		}
		this.currentDamageWindow = window;
		try {
			int before = this.f_19802_;
			float healthBefore = this.m_21223_();
			// A hit counts as fresh when the timer is 10 or less, or when the source carries the
			// tag checked here, so tagged sources can restart the window during immunity.
			boolean fresh = before <= 10 || source.m_269533_(DamageTypeTags.f_273918_);
			boolean accepted = super.m_6469_(source, amount);
			// Applies only when a fresh hit has just started the timer. The health actually lost
			// sets a new duration, f_19802_ gets duration plus 10 (or 0 when the duration is 0),
			// and the window's end time is stored.
			if (fresh && this.f_19802_ > 10 && (accepted || this.f_19802_ != before)) {
				double applied = Math.max(0.0, (double) healthBefore - this.m_21223_());
				int duration = this.ultimateDamageTicks(applied, source);
				this.f_19802_ = duration == 0 ? 0 : duration + 10;
				window.expiresAt = now + duration;
			}
			// Recorded even for rejected hits, so the next load of this window sees the current
			// f_20898_.
			window.lastHit = this.f_20898_;
			return accepted;
		} finally {
			// The timer and last-hit value are put back only when an outer call had a different
			// window active. At the top level previousWindow is null, so the values from this hit
			// stay.
			this.currentDamageWindow = previousWindow;
			if (previousWindow != null && previousWindow != window) {
				this.f_19802_ = previousTimer;
				this.f_20898_ = previousHit;
			}
		}
	}

	/**
	 * Same as the two-argument form with no source, so the type bypass does not apply.
	 */
	public float ultimateApplyDamageCap(float reduced) {
		return this.ultimateApplyDamageCap(reduced, null);
	}

	/**
	 * Limits one hit to 50 health plus current absorption. Example: 80 reduced damage with 4
	 * absorption returns 54. Amounts of 1e9 or more, the bypass damage type, non-positive or
	 * non-finite amounts, and hits fully covered by absorption pass through unchanged.
	 */
	public float ultimateApplyDamageCap(float reduced, DamageSource source) {
		if (reduced >= 1.0e9F || source != null && source.m_276093_(DamageTypes.f_286979_)) return reduced;
		Entity sourceentity = source == null ? null : source.m_7639_();
		if (reduced <= 0.0F || !Float.isFinite(reduced)) return reduced;
		double absorption = Math.max(0.0F, this.m_6103_());
		double damageamount = Math.max(0.0, (double) reduced - absorption);
		if (damageamount <= 0.0) return reduced;
		Entity entity = this;
		Level world = this.m_9236_();
		double x = this.m_20185_();
		double y = this.m_20186_();
		double z = this.m_20189_();
		double cap = 50.0;
		if (!Double.isFinite(cap)) return reduced;
		return (float) Math.min((double) reduced, Math.max(0.0, cap) + absorption);
	}

	/**
	 * The cap applies after the superclass reductions, so armour and effects lower damage before
	 * it is clamped.
	 */
	@Override
	protected float m_6515_(DamageSource source, float amount) {
		return this.ultimateApplyDamageCap(super.m_6515_(source, amount), source);
	}

	/**
	 * Runs each server tick before the AI. Creative or spectator player targets are dropped at
	 * once. A dead target is kept for a short grace period before being cleared.
	 */
	private void clearInvalidAttackTarget() {
		LivingEntity target = this.m_5448_();
		if (target instanceof Player player && (player.m_7500_() || player.m_5833_())) {
			this.lastDeadAttackTarget = null;
			this.deadAttackTargetTicks = 0;
			this.m_6710_(null);
			return;
		}
		// A missing or living target resets the dead-target counter, so only consecutive dead
		// ticks count.
		if (target == null || !target.m_21224_()) {
			this.lastDeadAttackTarget = null;
			this.deadAttackTargetTicks = 0;
			return;
		}
		if (target != this.lastDeadAttackTarget) {
			this.lastDeadAttackTarget = target;
			this.deadAttackTargetTicks = 0;
		}
		// The count stops at 3. The target is cleared on the third consecutive tick it is seen
		// dead: counts 1 and 2 keep it, count 3 clears it.
		if (this.deadAttackTargetTicks < 3) this.deadAttackTargetTicks++;
		if (this.deadAttackTargetTicks >= 3) this.m_6710_(null);
	}
}
