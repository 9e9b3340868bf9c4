/*
 * Defines a wall-climbing spider mob whose animations run through GeckoLib and whose body carries
 * one extra hit box that forwards damage to it. Each server tick decides whether the spider
 * touches a wall, stores that flag and the wall side in synced entity data, and the travel
 * override then steers the spider along that wall instead of running normal movement. Procedure
 * clips are requested through setAnimation, which writes the clip name and bumps a synced sequence
 * counter. Each client copies the clip into animationprocedure when it sees the new counter value.
 * Three animation controllers read that shared field to pick movement, attack or procedure clips.
 */
package net.lanvirel.entity;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.lanvirel.LanvirelMod;
import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.procedures.LanvirelSpawnConfigUndergroundProcedure;
import net.lanvirel.procedures.LooklimRecluseProcedure;
import net.lanvirel.procedures.OnFireProcedure;
import net.lanvirel.procedures.RecluseHitboxScaleProcedure;
import net.lanvirel.procedures.SpiderFunnelEntityIsHurtProcedure;
import net.lanvirel.procedures.SpiderRecluseOnInitialEntitySpawnProcedure;
import net.lanvirel.procedures.SpiderRecluseTickProcedure;
import net.minecraft.core.Direction;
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
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.AvoidEntityGoal;
import net.minecraft.world.entity.ai.goal.ClimbOnTopOfPowderSnowGoal;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.MoveBackToVillageGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.navigation.WallClimberNavigation;
import net.minecraft.world.entity.ambient.Bat;
import net.minecraft.world.entity.monster.Silverfish;
import net.minecraft.world.entity.monster.Spider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.WebBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraftforge.entity.PartEntity;
import net.minecraftforge.fml.ModList;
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
 * Adds GeckoLib animation, preview hooks and a multipart attack box on top of the vanilla spider.
 */
public class SpiderRecluseEntity extends Spider implements GeckoPreviewEntity, GeoEntity, AwcEnabled, AttackboxDimensions, IdleAnimationAccess {
	@Override
	public String geckoIdleAnimationName() {
		return "animation.spider_recluse.idle";
	}

	private boolean geckoPreviewOneShot;
	@Override public void geckoSetPreviewOneShot(boolean once) { this.geckoPreviewOneShot = once; }
	/**
	 * A null value means preview mode is off, an empty string means a static preview with no clip,
	 * and any other value is the clip that registerControllers plays in preview.
	 */
	private String geckoPreviewAnimation = null;
	private float geckoPreviewScale = 1f;

	@Override public void geckoSetPreviewScale(float scaleAmount) { this.geckoPreviewScale = scaleAmount; }
	public float geckoPreviewScale() { return this.geckoPreviewScale; }
	@Override public void geckoPreviewConfigure(String animationName) {
		// A null name still switches preview on, as the static case, because it is stored as an
		// empty string rather than null.
		this.geckoPreviewAnimation = animationName == null ? "" : animationName;
	}
	@Override public boolean geckoPreviewActive() { return this.geckoPreviewAnimation != null; }
	@Override public boolean geckoPreviewStatic() { return "".equals(this.geckoPreviewAnimation); }
	/**
	 * These keys only get default values in m_8097_, which runs before any get or set. TEXTURE,
	 * ANIMATION and the three DATA_ integers are also written to and read from saves.
	 */
	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.m_135353_(SpiderRecluseEntity.class, EntityDataSerializers.f_135035_);
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.m_135353_(SpiderRecluseEntity.class, EntityDataSerializers.f_135030_);
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.m_135353_(SpiderRecluseEntity.class, EntityDataSerializers.f_135030_);
	public static final EntityDataAccessor<Integer> DATA_size = SynchedEntityData.m_135353_(SpiderRecluseEntity.class, EntityDataSerializers.f_135028_);
	public static final EntityDataAccessor<Integer> DATA_anim_cycle = SynchedEntityData.m_135353_(SpiderRecluseEntity.class, EntityDataSerializers.f_135028_);
	public static final EntityDataAccessor<Integer> DATA_hangweb = SynchedEntityData.m_135353_(SpiderRecluseEntity.class, EntityDataSerializers.f_135028_);
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	/**
	 * swinging and lastSwing latch a melee swing for attackingPredicate, measured in game time.
	 */
	private boolean swinging;
	private boolean lastloop;
	private long lastSwing;
	/**
	 * Local clip request shared by the three controllers: "empty" means no procedure clip, and any
	 * other value makes movementPredicate stop so procedurePredicate can play it.
	 */
	public String animationprocedure = "empty";
	private String procedureControllerRequester = "";
	/**
	 * Long.MIN_VALUE marks that no climbing motion has been recorded since the spider last left a
	 * wall.
	 */
	private long ultimateLastClimbMotionTick = Long.MIN_VALUE;
	// While climbing, keeps reporting movement for a few ticks after the last real motion so the walk cycle does not flicker.
	private boolean ultimateAnimationMoving(boolean walkAnimationMoving) {
		if (this.m_6147_()) {
			if (ultimateActualMotion(walkAnimationMoving, this.m_20185_() - this.f_19854_, this.m_20186_() - this.f_19855_, this.m_20189_() - this.f_19856_, true)) {
				this.ultimateLastClimbMotionTick = this.f_19797_;
				return true;
			}
			// Keeps the walk cycle for three ticks after the last real motion. For example, motion
			// last seen at tick 100 keeps reporting movement through tick 103. The upper bound
			// rejects a recorded tick that lies ahead of the current one.
			if (this.ultimateLastClimbMotionTick <= this.f_19797_ && this.ultimateLastClimbMotionTick >= this.f_19797_ - 3L)
				return true;
		} else {
			this.ultimateLastClimbMotionTick = Long.MIN_VALUE;
		}
		// Both calls pass true as the last argument, so vertical displacement counts as movement
		// on and off walls.
		return ultimateActualMotion(walkAnimationMoving, this.m_20185_() - this.f_19854_, this.m_20186_() - this.f_19855_, this.m_20189_() - this.f_19856_, true);
	}
	private static boolean ultimateActualMotion(boolean walkAnimationMoving, double dx, double dy, double dz, boolean climbing) {
		// The threshold is on squared distance, about 0.001 blocks per tick. For example, dx = dz
		// = 0.0005 gives 5e-7, which counts as still. Any NaN or infinite delta counts as not
		// moving.
		return Double.isFinite(dx) && Double.isFinite(dy) && Double.isFinite(dz) && dx * dx + dz * dz + (climbing ? dy * dy : 0.0) > 1.0E-6;
	}
	/**
	 * The client spawn packet carries no settings of its own here, so the registered type is used
	 * directly.
	 */
	public SpiderRecluseEntity(PlayMessages.SpawnEntity packet, Level world) {
		this(LanvirelModEntities.SPIDER_RECLUSE.get(), world);
	}
	public SpiderRecluseEntity(EntityType<SpiderRecluseEntity> type, Level world) {
		super(type, world);
		// Reserve consecutive ids for the hitbox parts right after this entity's id.
		m_20234_(f_19843_.getAndAdd(bonusAttackHitboxes.length + 1) + 1);
		updateBonusAttackHitboxPosition();
		// Placing the parts and then resetting their old position keeps them from interpolating in
		// from the world origin on their first rendered frame.
		for (BonusAttackHitbox part : bonusAttackHitboxes)
			part.m_146867_();
		// Experience reward of 5, AI enabled and a step height of 0.6 blocks.
		f_21364_ = 5;
		m_21557_(false);
		this.m_274367_(0.6f);
	}
	@Override
	protected void m_8097_() {
		// A sequence default of 0 equals portableBuiltinReceived's initial 0, so a fresh client
		// does not copy the "undefined" ANIMATION default as a clip. A wall face of -1 means no
		// wall.
		super.m_8097_();
		this.f_19804_.m_135372_(SPIDER_WALL_CONTACT, false);
		this.f_19804_.m_135372_(SPIDER_WALL_FACE, -1);
		this.f_19804_.m_135372_(SpiderRecluseEntity.PORT_BUILTIN_SEQUENCE, 0);
		this.f_19804_.m_135372_(SHOOT, false);
		this.f_19804_.m_135372_(ANIMATION, "undefined");
		this.f_19804_.m_135372_(TEXTURE, "spider_recluse_2");
		this.f_19804_.m_135372_(DATA_size, 5);
		this.f_19804_.m_135372_(DATA_anim_cycle, 0);
		this.f_19804_.m_135372_(DATA_hangweb, 0);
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
		// Wall-climber navigation lets paths continue up vertical surfaces, which the wall-contact
		// logic below then uses.
		return new WallClimberNavigation(this, world);
	}
	@Override
	protected void m_8099_() {
		// The parent spider's own goals stay registered, and the goals below are added alongside
		// them.
		super.m_8099_();
		// Flees players within 20 blocks at 1.6 or 1.2 speed modifiers, but only while
		// OnFireProcedure passes, both to start and to keep going.
		this.f_21345_.m_25352_(1, new AvoidEntityGoal<Player>(this, Player.class, (float) 20, 1.6, 1.2) {
			@Override
			public boolean m_8036_() {
				double x = SpiderRecluseEntity.this.m_20185_();
				double y = SpiderRecluseEntity.this.m_20186_();
				double z = SpiderRecluseEntity.this.m_20189_();
				Entity entity = SpiderRecluseEntity.this;
				Level world = SpiderRecluseEntity.this.m_9236_();
				return super.m_8036_() && OnFireProcedure.execute(entity);
			}
			@Override
			public boolean m_8045_() {
				double x = SpiderRecluseEntity.this.m_20185_();
				double y = SpiderRecluseEntity.this.m_20186_();
				double z = SpiderRecluseEntity.this.m_20189_();
				Entity entity = SpiderRecluseEntity.this;
				Level world = SpiderRecluseEntity.this.m_9236_();
				return super.m_8045_() && OnFireProcedure.execute(entity);
			}
		});
		// Players are targeted without needing sight or a reachable path; the prey types below
		// require both.
		this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal(this, Player.class, false, false));
		this.f_21346_.m_25352_(3, new NearestAttackableTargetGoal(this, Bat.class, true, true));
		this.f_21346_.m_25352_(4, new NearestAttackableTargetGoal(this, Silverfish.class, true, true));
		this.f_21346_.m_25352_(5, new NearestAttackableTargetGoal(this, MosquitoMorbidityEntity.class, true, true));
		this.f_21346_.m_25352_(6, new NearestAttackableTargetGoal(this, FlyFestererEntity.class, true, true));
		this.f_21346_.m_25352_(7, new NearestAttackableTargetGoal(this, SilverfishSpectreEntity.class, true, true));
		// The reach value 2.56 is a squared distance, so attacks land within about 1.6 blocks
		// regardless of the spider's hitbox size.
		this.f_21345_.m_25352_(8, new MeleeAttackGoal(this, 1.2, false) {
			@Override
			protected double m_6639_(LivingEntity entity) {
				return 2.56;
			}
		});
		// Retaliates against whatever hurt it and alerts nearby mobs of its kind.
		this.f_21346_.m_25352_(9, new HurtByTargetGoal(this).m_26044_());
		this.f_21345_.m_25352_(10, new ClimbOnTopOfPowderSnowGoal(this, this.m_9236_()));
		this.f_21345_.m_25352_(11, new MoveBackToVillageGoal(this, 0.6, false));
		// Wandering and idle looking both start and continue only while LooklimRecluseProcedure
		// passes.
		this.f_21345_.m_25352_(12, new RandomStrollGoal(this, 1) {
			@Override
			public boolean m_8036_() {
				double x = SpiderRecluseEntity.this.m_20185_();
				double y = SpiderRecluseEntity.this.m_20186_();
				double z = SpiderRecluseEntity.this.m_20189_();
				Entity entity = SpiderRecluseEntity.this;
				Level world = SpiderRecluseEntity.this.m_9236_();
				return super.m_8036_() && LooklimRecluseProcedure.execute(entity);
			}
			@Override
			public boolean m_8045_() {
				double x = SpiderRecluseEntity.this.m_20185_();
				double y = SpiderRecluseEntity.this.m_20186_();
				double z = SpiderRecluseEntity.this.m_20189_();
				Entity entity = SpiderRecluseEntity.this;
				Level world = SpiderRecluseEntity.this.m_9236_();
				return super.m_8045_() && LooklimRecluseProcedure.execute(entity);
			}
		});
		this.f_21345_.m_25352_(13, new RandomLookAroundGoal(this) {
			@Override
			public boolean m_8036_() {
				double x = SpiderRecluseEntity.this.m_20185_();
				double y = SpiderRecluseEntity.this.m_20186_();
				double z = SpiderRecluseEntity.this.m_20189_();
				Entity entity = SpiderRecluseEntity.this;
				Level world = SpiderRecluseEntity.this.m_9236_();
				return super.m_8036_() && LooklimRecluseProcedure.execute(entity);
			}
			@Override
			public boolean m_8045_() {
				double x = SpiderRecluseEntity.this.m_20185_();
				double y = SpiderRecluseEntity.this.m_20186_();
				double z = SpiderRecluseEntity.this.m_20189_();
				Entity entity = SpiderRecluseEntity.this;
				Level world = SpiderRecluseEntity.this.m_9236_();
				return super.m_8045_() && LooklimRecluseProcedure.execute(entity);
			}
		});
		this.f_21345_.m_25352_(14, new FloatGoal(this));
	}
	@Override
	public MobType m_6336_() {
		return MobType.f_21642_;
	}
	@Override
	public SoundEvent m_7515_() {
		// Each call looks the sound up in the Forge registry by id rather than caching it.
		return (SoundEvent) ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("lanvirel:creepy_arthropod_large"));
	}
	@Override
	public SoundEvent m_7975_(DamageSource ds) {
		return (SoundEvent) ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.spider.hurt"));
	}
	@Override
	public SoundEvent m_5592_() {
		return (SoundEvent) ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.spider.death"));
	}
	@Override
	public boolean m_6469_(DamageSource source, float amount) {
		// The procedure runs before any filtering, so it fires even for hits that are rejected
		// just below.
		SpiderFunnelEntityIsHurtProcedure.execute(this.m_9236_(), this);
		// Hits delivered directly by a thrown potion or a lingering cloud are refused, as are the
		// four damage types checked next. Refused hits never reach the parent's handler.
		if (source.m_7640_() instanceof ThrownPotion || source.m_7640_() instanceof AreaEffectCloud)
			return false;
		if (source.m_276093_(DamageTypes.f_268671_))
			return false;
		if (source.m_276093_(DamageTypes.f_268585_))
			return false;
		if (source.m_276093_(DamageTypes.f_268493_))
			return false;
		if (source.m_276093_(DamageTypes.f_268641_))
			return false;
		return super.m_6469_(source, amount);
	}
	@Override
	public SpawnGroupData m_6518_(ServerLevelAccessor world, DifficultyInstance difficulty, MobSpawnType reason, @Nullable SpawnGroupData livingdata, @Nullable CompoundTag tag) {
		// The parent's spawn setup runs first, so the procedure sees a fully initialised mob; the
		// parent's group data is returned unchanged.
		SpawnGroupData retval = super.m_6518_(world, difficulty, reason, livingdata, tag);
		SpiderRecluseOnInitialEntitySpawnProcedure.execute(this);
		return retval;
	}
	@Override
	public void m_7380_(CompoundTag compound) {
		// Tag names here must match the reads in m_7378_. Wall contact, wall face and the sequence
		// counter are not saved and restart from their defaults.
		super.m_7380_(compound);
		compound.m_128359_("Texture", this.getTexture());
		compound.m_128405_("Datasize", this.f_19804_.m_135370_(DATA_size));
		compound.m_128405_("Dataanim_cycle", this.f_19804_.m_135370_(DATA_anim_cycle));
		compound.m_128405_("Datahangweb", this.f_19804_.m_135370_(DATA_hangweb));
		compound.m_128359_("AnimationProcedure", this.f_19804_.m_135370_(ANIMATION));
	}
	@Override
	public void m_7378_(CompoundTag compound) {
		// Each key is read only if present, so older saves keep the defaults from m_8097_.
		// Restoring ANIMATION does not bump the sequence counter, so clients do not replay the
		// restored clip.
		super.m_7378_(compound);
		if (compound.m_128441_("Texture"))
			this.setTexture(compound.m_128461_("Texture"));
		if (compound.m_128441_("AnimationProcedure"))
			this.f_19804_.m_135381_(ANIMATION, compound.m_128461_("AnimationProcedure"));
		if (compound.m_128441_("Datasize"))
			this.f_19804_.m_135381_(DATA_size, compound.m_128451_("Datasize"));
		if (compound.m_128441_("Dataanim_cycle"))
			this.f_19804_.m_135381_(DATA_anim_cycle, compound.m_128451_("Dataanim_cycle"));
		if (compound.m_128441_("Datahangweb"))
			this.f_19804_.m_135381_(DATA_hangweb, compound.m_128451_("Datahangweb"));
	}
	@Override
	public void m_6075_() {
		// Invalid targets are dropped before the parent tick runs, so the AI does not act on them
		// during this tick.
		if (!this.m_9236_().m_5776_())
			this.clearInvalidAttackTarget();
		super.m_6075_();
		if (!this.m_9236_().m_5776_()) {
			LivingEntity attackTarget = this.m_5448_();
			// Climbing stays allowed unless a living target is more than one block below the
			// spider.
			boolean targetWithinClimbHeight = attackTarget == null || !attackTarget.m_6084_() || attackTarget.m_20186_() >= m_20186_() - 1.0;
			// Contact starts on a horizontal collision. While airborne it is kept as long as a
			// wall is still within probe reach. It is always off while riding, while a target is
			// below, or while geckoAwcActive is true.
			this.f_19804_.m_135381_(SPIDER_WALL_CONTACT,
					(this.f_19862_ || ((Boolean) this.f_19804_.m_135370_(SPIDER_WALL_CONTACT) && !this.m_20096_() && findSpiderWallContact() != null))
							&& !this.m_20159_() && targetWithinClimbHeight && !this.geckoAwcActive());
			// Passing the last synced face as preferred keeps the reported side stable when two
			// walls are equally close, as in a corner.
			SpiderWallContact face = ((Boolean) this.f_19804_.m_135370_(SPIDER_WALL_CONTACT)).booleanValue() ? findSpiderWallContact(syncedSpiderWallFace()) : null;
			this.f_19804_.m_135381_(SPIDER_WALL_FACE, face == null ? -1 : face.direction().ordinal());
		}
		// Only clients turn the synced sequence counter into a local clip request; the server
		// already set animationprocedure in setAnimation.
		if (this.m_9236_().m_5776_()) {
			this.applyPortableControllerAnimations();
			this.applyPortableBuiltinAnimation();
		}
		double x = this.m_20185_();
		double y = this.m_20186_();
		double z = this.m_20189_();
		Entity entity = this;
		Level world = this.m_9236_();
		// The tick procedure runs on both sides after all of the above.
		SpiderRecluseTickProcedure.execute(world, x, y, z, this);
		// Dimensions are refreshed every tick because the scale from RecluseHitboxScaleProcedure
		// can change at any time.
		this.m_6210_();
	}
	@Override
	public EntityDimensions m_6972_(Pose pose) {
		Entity entity = this;
		Level world = this.m_9236_();
		double x = this.m_20185_();
		double y = this.m_20186_();
		double z = this.m_20189_();
		// The parent's size for the pose is multiplied by the procedure's scale, so a result of 1
		// keeps the vanilla spider size.
		return super.m_6972_(pose).m_20388_((float) RecluseHitboxScaleProcedure.execute(entity));
	}
	@Override
	public void m_8107_() {
		super.m_8107_();
		// Advances the arm-swing timer after the parent's AI step; attackingPredicate reads that
		// timer through m_21324_.
		this.m_21203_();
	}
	public static void init() {
		// Ground spawns use the motion-blocking-without-leaves heightmap, and
		// LanvirelSpawnConfigUndergroundProcedure alone decides whether a position is allowed.
		SpawnPlacements.m_21754_(LanvirelModEntities.SPIDER_RECLUSE.get(), SpawnPlacements.Type.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (entityType, world, reason, pos,
				random) -> {
			int x = pos.m_123341_();
			int y = pos.m_123342_();
			int z = pos.m_123343_();
			return LanvirelSpawnConfigUndergroundProcedure.execute(world, x, y, z);
		});
	}
	/**
	 * Starts from the base Mob attributes and overrides six values, replacing the vanilla spider
	 * set.
	 */
	public static AttributeSupplier.Builder m_33815_() {
		AttributeSupplier.Builder builder = Mob.m_21552_();
		builder = builder.m_22268_(Attributes.f_22279_, 0.28);
		builder = builder.m_22268_(Attributes.f_22276_, 50);
		builder = builder.m_22268_(Attributes.f_22284_, 0);
		builder = builder.m_22268_(Attributes.f_22281_, 6);
		builder = builder.m_22268_(Attributes.f_22277_, 20);
		builder = builder.m_22268_(Attributes.f_22282_, 1);
		return builder;
	}
	/**
	 * Name of the controller that made the last request; an "empty" request from any other named
	 * controller is ignored.
	 */
	private String portableProcedureOwner = "";
	/**
	 * Incremented for each accepted setAnimation call, so clients notice a request even when the
	 * clip name has not changed.
	 */
	private static final EntityDataAccessor<Integer> PORT_BUILTIN_SEQUENCE = SynchedEntityData.m_135353_(SpiderRecluseEntity.class, EntityDataSerializers.f_135028_);
	private int portableBuiltinReceived;
	/**
	 * Integer.MIN_VALUE means no request has been made yet, which also avoids overflow in the tick
	 * difference below.
	 */
	private int portableBuiltinLastRequest = Integer.MIN_VALUE;
	private boolean portableAttackPlaying;

	// Client side: picks up a new procedure animation whenever the server bumps the sequence counter.
	public void applyPortableBuiltinAnimation() {
		int sequence = this.f_19804_.m_135370_(PORT_BUILTIN_SEQUENCE);
		if (sequence != this.portableBuiltinReceived) {
			this.portableBuiltinReceived = sequence;
			this.animationprocedure = this.f_19804_.m_135370_(ANIMATION);
			// Clearing the previous clip makes procedurePredicate restart the clip even if it has
			// the same name as the last one.
			this.portablePreviousProcedure = "empty";
		}
	}
	public void setAnimation(String animation) {
		this.portableProcedureOwner = "";
		// Null, blank and "undefined" all mean no clip, matching the "undefined" synced default.
		if (animation == null || animation.isBlank() || animation.equals("undefined"))
			animation = "empty";
		// Repeated requests for the same clip on consecutive ticks do not restart it.
		if (animation.equals(this.animationprocedure) && this.portableBuiltinLastRequest != Integer.MIN_VALUE && this.f_19797_ - this.portableBuiltinLastRequest <= 1) {
			this.portableBuiltinLastRequest = this.f_19797_;
			return;
		}
		this.portableBuiltinLastRequest = this.f_19797_;
		this.animationprocedure = animation;
		this.portablePreviousProcedure = "empty";
		this.f_19804_.m_135381_(ANIMATION, animation);
		// Bumping after writing ANIMATION means a client that sees the new count also reads the
		// new name.
		this.f_19804_.m_135381_(PORT_BUILTIN_SEQUENCE, this.f_19804_.m_135370_(PORT_BUILTIN_SEQUENCE) + 1);
	}
	private void applyPortableControllerAnimations() {
	}
	public void setControllerAnimation(String controllerName, String animation) {
		// Every controller name reaches the same branch, so all controllers share the single
		// animationprocedure.
		String controller = controllerName == null ? "" : controllerName;
		if (animation == null || animation.isBlank())
			animation = "empty";
		switch (controller) {
			case "":
			case "movement":
			case "attacking":
			case "procedure":
			default:
				// For example, if "attacking" started a clip, an "empty" request from "movement"
				// is ignored, while an empty or blank controller name can always clear it.
				if ("empty".equals(animation) && !controller.isBlank() && !controller.equals(this.portableProcedureOwner))
					return;
				// setAnimation resets the owner to "", so the owner must be assigned after this
				// call.
				this.setAnimation(animation);
				this.portableProcedureOwner = controller;
		}
	}
	public String getControllerAnimation(String controllerName) {
		// All names, including null, report the same shared clip.
		if (controllerName == null)
			return this.animationprocedure;
		switch (controllerName) {
			case "movement":
			case "attacking":
			case "procedure":
			default:
				return this.animationprocedure;
		}
	}
	private static boolean portableFinished(AnimationController<?> controller) {
		return controller.hasAnimationFinished();
	}
	private static void portableReset(AnimationController<?> controller) {
		// Stopping and then forcing a reset makes the next clip start from its first frame rather
		// than blending from where the last one stopped.
		controller.stop();
		controller.forceAnimationReset();
	}
	private void portablePlay(AnimationController<?> controller, String animation, String loopType) {
		// "DEFAULT" plays once and "HOLD" stays on the last frame. Any other value, such as
		// "PLAY_ONCE", falls to the default branch and plays once.
		RawAnimation rawAnimation = switch (loopType) {
			case "DEFAULT" -> RawAnimation.begin().thenPlay(animation);
			case "HOLD" -> RawAnimation.begin().thenPlayAndHold(animation);
			case "LOOP" -> RawAnimation.begin().thenLoop(animation);
			default -> RawAnimation.begin().then(animation, Animation.LoopType.PLAY_ONCE);
		};
		controller.setAnimation(rawAnimation);
	}
	private PlayState movementPredicate(AnimationState<SpiderRecluseEntity> event) {
		// Any procedure clip takes priority, then death, then the next state check. Only after
		// those does actual movement choose between prowling and idle.
		if (!this.animationprocedure.equals("empty"))
			return PlayState.STOP;
		if (this.m_21224_()) {
			this.portablePlay(event.getController(), "animation.spider_recluse.death", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		if (this.m_20072_()) {
			this.portablePlay(event.getController(), "animation.spider_recluse.prowling", "LOOP");
			return PlayState.CONTINUE;
		}
		if (this.ultimateAnimationMoving(event.isMoving())) {
			this.portablePlay(event.getController(), "animation.spider_recluse.prowling", "LOOP");
			return PlayState.CONTINUE;
		}
		this.portablePlay(event.getController(), "animation.spider_recluse.idle", "LOOP");
		return PlayState.CONTINUE;
	}
	private PlayState attackingPredicate(AnimationState<SpiderRecluseEntity> event) {
		// A nonzero swing progress latches swinging once, stamped with game time. For example, a
		// swing latched at time 1000 is released at time 1007.
		if (this.m_21324_(event.getPartialTick()) > 0 && !this.swinging) {
			this.swinging = true;
			this.lastSwing = this.m_9236_().m_46467_();
		}
		if (this.swinging && this.lastSwing + 7L <= this.m_9236_().m_46467_())
			this.swinging = false;
		// A running attack clip is always played to its end. After that the controller is reset,
		// and it restarts only if swinging is still latched.
		if (this.portableAttackPlaying && !portableFinished(event.getController()))
			return PlayState.CONTINUE;
		if (this.portableAttackPlaying) {
			this.portableAttackPlaying = false;
			portableReset(event.getController());
		}
		if (this.swinging) {
			this.portableAttackPlaying = true;
			portableReset(event.getController());
			this.portablePlay(event.getController(), "animation.spider_recluse.attack", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		return PlayState.STOP;
	}
	private String portablePreviousProcedure = "empty";
	private PlayState procedurePredicate(AnimationState<SpiderRecluseEntity> event) {
		// Works as a small state machine: no request stops the controller, and a new name resets
		// it and plays the clip once. When the clip finishes, the request is cleared locally to
		// "empty", which lets movementPredicate take over again. The synced ANIMATION value is
		// left as it is.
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
		// The death counter is incremented before it is compared, so the body is removed on the
		// twentieth death tick, leaving time for the death clip.
		++this.f_20919_;
		if (this.f_20919_ == 20) {
			this.m_142687_(Entity.RemovalReason.KILLED);
		}
	}
	public String getSyncedAnimation() {
		return this.f_19804_.m_135370_(ANIMATION);
	}
	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		// In preview mode the regular controllers are never added. A static preview adds no
		// controller at all, so the model stays in its rest pose.
		if (this.geckoPreviewActive()) {
			if (!this.geckoPreviewStatic())
				data.add(new AnimationController[]{new AnimationController(this, "preview", 0, event -> event.setAndContinue(geckoPreviewOneShot ? RawAnimation.begin().thenPlayAndHold(geckoPreviewAnimation) : RawAnimation.begin().thenLoop(geckoPreviewAnimation)))});
			return;
		}
		// Movement, attack and procedure controllers all use a 5-tick transition and the same
		// particle handler.
		data.add(new AnimationController[]{new AnimationController(this, "movement", 5, this::movementPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle)});
		data.add(new AnimationController[]{new AnimationController(this, "attacking", 5, this::attackingPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle)});
		data.add(new AnimationController[]{new AnimationController(this, "procedure", 5, this::procedurePredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle)});
	}
	/**
	 * Shared by every instance and thread-safe, so each unknown effect name is warned about only
	 * once per run.
	 */
	private static final Set<String> UNKNOWN_PARTICLE_EFFECTS = ConcurrentHashMap.newKeySet();

	private void spawnKeyframeParticle(ParticleKeyframeEvent<SpiderRecluseEntity> event) {
		String effect = event.getKeyframeData().getEffect();
		// Names that do not parse give null and fall through to the warning.
		ResourceLocation id = ResourceLocation.m_135820_(effect);
		// Only simple particle types can be spawned without extra options. They appear at half the
		// entity's height with zero velocity.
		if (id != null && BuiltInRegistries.f_257034_.m_7745_(id) instanceof SimpleParticleType particle)
			this.m_9236_().m_7106_(particle, this.m_20185_(), this.m_20186_() + this.m_20206_() * 0.5, this.m_20189_(), 0.0, 0.0, 0.0);
		else if (UNKNOWN_PARTICLE_EFFECTS.add(effect))
			LanvirelMod.LOGGER.warn("Particle keyframe effect \"{}\" in SpiderRecluse animations is not a registered particle id, so nothing is spawned", effect);
	}
	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}
	@Override
	public Entity geckoRendererBonusHitbox() {
		return this.bonusAttackHitboxes[0];
	}
	/**
	 * A single 1.8 by 2.5 box with zero offsets, so it stays centred on the spider. Its damage
	 * multiplier is 1, and its empty bone name keeps it active.
	 */
	private final BonusAttackHitbox[] bonusAttackHitboxes = new BonusAttackHitbox[]{new BonusAttackHitbox(this, "", 1.8F, 2.5F, 0.0, 0.0, 0.0, 1.0F, "", "")};
	/**
	 * True only while ultimateHurtBonus is forwarding a part hit into m_6469_.
	 */
	private boolean ultimateForwardingBonusDamage;
	@Override
	public boolean isMultipartEntity() {
		return true;
	}
	@Override
	public PartEntity<?>[] getParts() {
		return this.bonusAttackHitboxes;
	}
	@Override
	public void m_20234_(int id) {
		// Each part takes the ids directly after the spider's, matching the block the constructor
		// reserved.
		super.m_20234_(id);
		// Called from the super constructor before the part array is initialised.
		if (this.bonusAttackHitboxes == null)
			return;
		for (int i = 0; i < this.bonusAttackHitboxes.length; ++i)
			this.bonusAttackHitboxes[i].m_20234_(id + i + 1);
	}
	@Override
	public void m_6034_(double x, double y, double z) {
		// Moving the spider directly also moves its parts, so they follow teleports and position
		// resets.
		super.m_6034_(x, y, z);
		this.updateBonusAttackHitboxPosition();
	}
	private void updateBonusAttackHitboxPosition() {
		if (this.bonusAttackHitboxes == null)
			return;
		// Offsets are rotated by body yaw: right is subtracted along the cosine and forward added
		// along the sine. At yaw 0 this gives x minus right and z plus forward, so zero offsets
		// put the part at the spider's own position.
		double yaw = Math.toRadians(this.f_20883_);
		double sin = Math.sin(yaw);
		double cos = Math.cos(yaw);
		for (BonusAttackHitbox part : this.bonusAttackHitboxes)
			part.m_6034_(this.m_20185_() - cos * part.right - sin * part.forward, this.m_20186_() + part.up, this.m_20189_() - sin * part.right + cos * part.forward);
	}
	@Override
	public void m_8119_() {
		// Part old positions are saved before the parent moves and the parts are placed again
		// afterwards, so they render smoothly and end each tick on the spider's new position.
		for (BonusAttackHitbox part : this.bonusAttackHitboxes)
			part.m_146867_();
		super.m_8119_();
		this.updateBonusAttackHitboxPosition();
	}
	/**
	 * Parts have no AI or saved state; they only pass interaction, damage and knockback on to the
	 * spider.
	 */
	private static final class BonusAttackHitbox extends PartEntity<SpiderRecluseEntity> implements AttackboxDimensions.Part {
		private final EntityDimensions size;
		private final String name;
		private final double right;
		private final double up;
		private final double forward;
		private final float damageMultiplier;
		@Override
		public String attackboxName() {
			return this.name;
		}
		@Override
		public float attackboxDamageMultiplier() {
			return this.damageMultiplier;
		}
		@Override
		public LivingEntity attackboxParent() {
			return this.getParent();
		}
		private final String bone;
		private final String controller;
		private boolean boneActive;
		@Override
		public EntityDimensions m_6972_(Pose pose) {
			return this.size == null ? super.m_6972_(pose) : this.size;
		}
		private BonusAttackHitbox(SpiderRecluseEntity parent, String name, float width, float height, double right, double up, double forward, float damageMultiplier, String bone,
				String controller) {
			super(parent);
			this.name = name;
			this.bone = bone;
			this.controller = controller;
			// An empty bone name makes the part active from construction onward.
			this.boneActive = bone.isEmpty();
			this.size = EntityDimensions.m_20398_(width, height);
			this.right = right;
			this.up = up;
			this.forward = forward;
			this.damageMultiplier = damageMultiplier;
			// Dimensions are refreshed once size is set, because the parent class constructor ran
			// before this field existed.
			this.m_6210_();
		}
		@Override
		public boolean m_6087_() {
			// The part can be targeted only while active and while the spider is alive.
			return this.boneActive && this.getParent().m_6084_();
		}
		private long ordinaryPoseStart;
		private int ordinaryBlendTicks;
		private String ordinaryPoseClip = "";
		private Vec3 blendFrom;
		private Vec3 worldPose;
		private Vec3 movementPose;
		private String sampledOverlay = "";
		private double sampledOverlayTime;
		private Vec3 pose;
		@Override
		public boolean m_6094_() {
			return false;
		}
		@Override
		public boolean m_7306_(Entity other) {
			// Treats the spider as the same entity as this part.
			return this == other || this.getParent() == other;
		}
		@Override
		public InteractionResult m_6096_(Player player, InteractionHand hand) {
			return this.m_6087_() ? this.getParent().m_6096_(player, hand) : InteractionResult.PASS;
		}
		@Override
		public InteractionResult m_7111_(Player player, Vec3 location, InteractionHand hand) {
			if (!this.m_6087_())
				return InteractionResult.PASS;
			// The hit location is shifted by the part's offset from the spider, so the spider
			// receives a position relative to itself.
			return this.getParent().m_7111_(player,
					location.m_82520_(this.m_20185_() - this.getParent().m_20185_(), this.m_20186_() - this.getParent().m_20186_(), this.m_20189_() - this.getParent().m_20189_()),
					hand);
		}
		@Override
		public boolean m_6469_(DamageSource source, float amount) {
			// Hits are gated by AttackboxDimensions, and the PartHit scope is closed after
			// forwarding even if the spider's handler throws. Damage is scaled by the part's
			// multiplier, so 10 damage at 1.0 stays 10.
			if (!this.m_6087_() || !AttackboxDimensions.canReceiveAttack(this, source))
				return false;
			try (AttackboxDimensions.PartHit hit = AttackboxDimensions.PartHit.open(this)) {
				return this.getParent().ultimateHurtBonus(source, amount * this.damageMultiplier);
			}
		}
		@Override
		public boolean m_142391_() {
			// Parts are never written to the world save; the constructor recreates them.
			return false;
		}
		@Override
		public void m_5997_(double x, double y, double z) {
			// The horizontal push becomes knockback on the spider, with direction negated. For
			// example, a push of (0.3, 0, 0.4) gives strength 0.5.
			double strength = Math.sqrt(x * x + z * z);
			if (strength > 0.0 && this.getParent().m_6084_())
				this.getParent().m_147240_(strength, -x, -z);
		}
		@Override
		protected void m_8097_() {
		}
		@Override
		protected void m_7378_(CompoundTag input) {
		}
		@Override
		protected void m_7380_(CompoundTag output) {
		}
	}
	public boolean ultimateHurtBonus(DamageSource source, float amount) {
		// The previous flag value is saved and restored in finally, so nested or failing calls
		// leave it as it was.
		boolean previous = this.ultimateForwardingBonusDamage;
		this.ultimateForwardingBonusDamage = true;
		try {
			boolean accepted = this.m_6469_(source, amount);
			// Only on the server, for an accepted positive hit from another living entity, does
			// the attacker record this spider as the mob it last hurt.
			if (!this.m_9236_().m_5776_() && accepted && amount > 0.0F && source.m_7639_() instanceof LivingEntity attacker && attacker != this)
				attacker.m_21335_(this);
			return accepted;
		} finally {
			this.ultimateForwardingBonusDamage = previous;
		}
	}
	@Override
	public void m_7601_(BlockState state, Vec3 multiplier) {
		// Cobwebs never slow this spider; every other block passes through to the parent.
		if (state.m_60734_() instanceof WebBlock)
			return;
		super.m_7601_(state, multiplier);
	}
	@Override
	public boolean geckoAwcSmooth() { return false; }
	@Override
	public float geckoAwcTurnRate() { return 180.0F; }
	private static final EntityDataAccessor<Boolean> SPIDER_WALL_CONTACT = SynchedEntityData.m_135353_(SpiderRecluseEntity.class, EntityDataSerializers.f_135035_);
	@Override
	public boolean m_6147_() {
		if (this.geckoAwcActive())
			return false;
		return !this.m_20159_() && this.f_19804_.m_135370_(SPIDER_WALL_CONTACT).booleanValue();
	}
	/**
	 * The mod check runs once when the class loads.
	 */
	private static final boolean HAS_AWC_WALL_POSE_API = ModList.get().isLoaded("awcapi");
	public boolean isSpiderWallPoseActive() {
		// The built-in wall pose applies only when the awcapi mod is absent.
		return !HAS_AWC_WALL_POSE_API && this.isUsingSpiderWallClimb();
	}
	private static final EntityDataAccessor<Integer> SPIDER_WALL_FACE = SynchedEntityData.m_135353_(SpiderRecluseEntity.class, EntityDataSerializers.f_135028_);

	public Direction syncedSpiderWallFace() {
		int face = this.f_19804_.m_135370_(SPIDER_WALL_FACE);
		// Stored values are Direction ordinals, and -1 means no wall.
		return face < 0 ? null : Direction.m_122376_(face);
	}
	public record SpiderWallContact(Direction direction, double gap) {
	}

	public SpiderWallContact findSpiderWallContact() {
		return this.findSpiderWallContact(null);
	}
	// Probes each horizontal side for a nearby wall; the preferred side wins whenever it is within reach.
	public SpiderWallContact findSpiderWallContact(Direction preferred) {
		AABB box = this.m_20191_();
		Level level = this.m_9236_();
		// The probe box extends 0.125 blocks toward each side. The collision helper returns how
		// far the box can move that way, which is the gap. For example, a wall 0.05 blocks east
		// gives a gap of 0.05, while an open side gives the full 0.125 and is never chosen.
		double reach = 0.125;
		double nearest = reach;
		Direction wall = null;
		// A preferred side within reach returns at once. Otherwise the smallest gap wins, and ties
		// keep the first side in the horizontal iteration order.
		for (Direction direction : Direction.Plane.HORIZONTAL) {
			AABB probe = box.m_82363_(direction.m_122429_() * reach, 0.0, direction.m_122431_() * reach);
			double gap = Math.abs(Shapes.m_193135_(direction.m_122434_(), box, level.m_186434_(this, probe), direction.m_122421_().m_122540_() * reach));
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
		return this.m_6084_() && !this.m_20159_() && this.f_19804_.m_135370_(SPIDER_WALL_CONTACT).booleanValue();
	}
	// Moves along the wall plane following the look direction while pressing slightly into the wall.
	private boolean steerAlongSpiderWall(Vec3 input) {
		// Any of these states hands movement back to normal travel for this tick.
		if (HAS_AWC_WALL_POSE_API || !this.m_21515_() || this.m_20096_() || this.m_20160_() || this.m_20069_() || this.m_20077_() || this.m_21255_() || !this.isUsingSpiderWallClimb())
			return false;
		// Input strength is capped at 1 and speed at 0.2. For example, a current speed of 0.28
		// with full input is capped to 0.2.
		double drive = Math.min(1.0, Math.hypot(input.f_82479_, input.f_82481_));
		double speed = Math.min(0.2, this.m_6113_() * drive);
		if (speed < 0.001)
			return false;
		SpiderWallContact contact = this.findSpiderWallContact();
		if (contact == null)
			return false;
		Direction wall = contact.direction();
		Vec3 look = this.m_20252_(1.0f);
		// The component pointing into the wall is dropped, so motion stays in the wall plane while
		// the vertical part follows look pitch.
		double tangentX = wall.m_122429_() == 0 ? look.f_82479_ : 0.0;
		double tangentZ = wall.m_122431_() == 0 ? look.f_82481_ : 0.0;
		double tangentY = look.f_82480_;
		LivingEntity target = this.m_5448_();
		// With a living target higher up, horizontal drift shrinks and the climb is biased upward.
		if (target != null && target.m_6084_() && target.m_20186_() > this.m_20186_()) {
			tangentX *= 0.65;
			tangentZ *= 0.65;
			tangentY += 0.25;
		}
		double tangentLength = Math.sqrt(tangentX * tangentX + tangentY * tangentY + tangentZ * tangentZ);
		// Scales the tangent to the chosen speed; the 0.1 floor stops a look that is almost
		// straight into the wall from inflating the step. For example, a length of 0.05 gives a
		// factor of 0.2 / 0.1 = 2.
		double factor = speed / Math.max(0.1, tangentLength);
		// Pressing in by the gap plus 0.01 keeps the box touching the wall, so the next contact
		// probe still finds it.
		double contactPush = contact.gap() + 0.01;
		// Fall distance is cleared, and stored velocity is zeroed after the move so no momentum
		// carries into the next tick. The walk animation is then updated.
		this.m_183634_();
		this.m_6478_(MoverType.SELF, new Vec3(tangentX * factor + wall.m_122429_() * contactPush, tangentY * factor, tangentZ * factor + wall.m_122431_() * contactPush));
		this.m_20256_(Vec3.f_82478_);
		this.m_267651_(true);
		return true;
	}
	@Override
	public void m_7023_(Vec3 input) {
		if (!this.steerAlongSpiderWall(input))
			super.m_7023_(input);
	}
	private LivingEntity lastDeadAttackTarget;
	private int deadAttackTargetTicks;
	// Drops creative or spectator players at once and dead targets after a few ticks.
	private void clearInvalidAttackTarget() {
		// For example, a target that dies is counted on three successive ticks and dropped on the
		// third. A different dead target restarts the count, and the counter is capped at 3.
		LivingEntity target = this.m_5448_();
		if (target instanceof Player player && (player.m_7500_() || player.m_5833_())) {
			this.lastDeadAttackTarget = null;
			this.deadAttackTargetTicks = 0;
			this.m_6710_(null);
		} else if (target != null && target.m_21224_()) {
			if (target != this.lastDeadAttackTarget) {
				this.lastDeadAttackTarget = target;
				this.deadAttackTargetTicks = 0;
			}
			if (this.deadAttackTargetTicks < 3)
				++this.deadAttackTargetTicks;
			if (this.deadAttackTargetTicks >= 3)
				this.m_6710_(null);
		} else {
			this.lastDeadAttackTarget = null;
			this.deadAttackTargetTicks = 0;
		}
	}
}
