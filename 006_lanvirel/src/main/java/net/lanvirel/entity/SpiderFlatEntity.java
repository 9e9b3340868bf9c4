/*
 * Defines a tamable mob that climbs walls, fights through goal-driven AI and is drawn by GeckoLib
 * through three animation controllers, with an optional preview mode that replaces them. Most
 * shared state lives in synchronized entity data declared in m_8097_: the sit and reskin values,
 * texture, model profile, glow override, the animation request with its sequence counter, the
 * climbing permission and the wall contact and face. On each m_6075_ call where m_5776_() is
 * false, the code recomputes climbing permission, drops invalid targets and updates wall contact.
 * Where m_5776_() is true, it copies a new animation request into animationprocedure, which
 * procedurePredicate plays once and then clears. The model profile remaps animation names and glow
 * textures, and taming takes five accepted feeds, counted and saved in NBT with the rest of the
 * state.
 */
package net.lanvirel.entity;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.lanvirel.LanvirelMod;
import net.lanvirel.client.animation.TotalAnimationController;
import net.lanvirel.entity.ai.SpacedFollowOwnerGoal;
import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.init.LanvirelModItems;
import net.lanvirel.procedures.LanviRelSpawnConfigProcedure;
import net.lanvirel.procedures.CheckOwnedProcedure;
import net.lanvirel.procedures.DisableClimbingProcedure;
import net.lanvirel.procedures.SittingFlatProcedure;
import net.lanvirel.procedures.SpiderBroodOnEntityTickUpdateProcedure;
import net.lanvirel.procedures.SpiderFlatEntityIsHurtProcedure;
import net.lanvirel.procedures.SpiderFlatOnInitialEntitySpawnProcedure;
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
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.BreedGoal;
import net.minecraft.world.entity.ai.goal.ClimbOnTopOfPowderSnowGoal;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LeapAtTargetGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.MoveBackToVillageGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.goal.target.OwnerHurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.OwnerHurtTargetGoal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.navigation.WallClimberNavigation;
import net.minecraft.world.entity.animal.Bee;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraftforge.event.ForgeEventFactory;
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
 * The preview members that follow switch registerControllers between a single preview controller
 * and the three gameplay controllers. Every gameplay clip name goes through profileAnimation
 * before it is played.
 */
public class SpiderFlatEntity extends TamableAnimal implements GeckoPreviewEntity, GeoEntity, DynamicGlowAccess, ModelProfileAccess, AwcEnabled, IdleAnimationAccess {
	// preview animation
	@Override
	public String geckoIdleAnimationName() { return profileAnimation("animation.spiderflat.idle"); }

	/**
	 * When true, the preview controller plays the clip once and holds its last frame; when false,
	 * it loops the clip.
	 */
	private boolean geckoPreviewOneShot;
	@Override
	public void geckoSetPreviewOneShot(boolean once) { this.geckoPreviewOneShot = once; }

	/**
	 * Has three states: null means no preview, "" means a static preview that registers no
	 * controller at all, and any other string is the clip the preview controller runs.
	 */
	private String geckoPreviewAnimation = null;
	/**
	 * Only stored and returned by the getter; nothing else in this class reads it.
	 */
	private float geckoPreviewScale = 1;
	@Override
	public void geckoSetPreviewScale(float scale) { this.geckoPreviewScale = scale; }
	public float geckoPreviewScale() { return this.geckoPreviewScale; }
	@Override
	public void geckoPreviewConfigure(String animation) {
		// A null request still turns preview on, as a static one, because it is stored as ""
		// rather than left null.
		this.geckoPreviewAnimation = animation == null ? "" : animation;
	}
	@Override
	public boolean geckoPreviewActive() { return this.geckoPreviewAnimation != null; }
	@Override
	public boolean geckoPreviewStatic() { return "".equals(this.geckoPreviewAnimation); }
	/**
	 * Given a default of false in m_8097_; this class does not read or write it anywhere else.
	 */
	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.m_135353_(SpiderFlatEntity.class, EntityDataSerializers.f_135035_);
	/**
	 * The synchronized animation request. setAnimation writes it and bumps PORT_BUILTIN_SEQUENCE,
	 * applyPortableBuiltinAnimation copies it into animationprocedure, and it is saved under
	 * AnimationProcedure.
	 */
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.m_135353_(SpiderFlatEntity.class, EntityDataSerializers.f_135030_);
	/**
	 * Defaults to "spiderflat". setModelProfile writes "spiderflat" back here whenever it applies
	 * a profile.
	 */
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.m_135353_(SpiderFlatEntity.class, EntityDataSerializers.f_135030_);
	/**
	 * The four DATA_ values are only defaulted, saved and loaded here. Each NBT key is the
	 * accessor name with the underscore after DATA removed; for example, DATA_sit is stored as
	 * "Datasit".
	 */
	public static final EntityDataAccessor<Boolean> DATA_sit = SynchedEntityData.m_135353_(SpiderFlatEntity.class, EntityDataSerializers.f_135035_);
	public static final EntityDataAccessor<Integer> DATA_patreon_reskin = SynchedEntityData.m_135353_(SpiderFlatEntity.class, EntityDataSerializers.f_135028_);
	public static final EntityDataAccessor<String> DATA_reskin_model = SynchedEntityData.m_135353_(SpiderFlatEntity.class, EntityDataSerializers.f_135030_);
	public static final EntityDataAccessor<String> DATA_test = SynchedEntityData.m_135353_(SpiderFlatEntity.class, EntityDataSerializers.f_135030_);
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	/**
	 * swinging and lastSwing belong to attackingPredicate. The latch is set when m_21324_ is above
	 * zero and is released 7 units of the level's m_46467_ value later.
	 */
	private boolean swinging;
	private boolean lastloop;
	private long lastSwing;
	/**
	 * The local copy of the current animation request, with "empty" meaning none. setAnimation and
	 * applyPortableBuiltinAnimation fill it, procedurePredicate clears it once the clip finishes,
	 * and movementPredicate stops while it holds anything else.
	 */
	public String animationprocedure = "empty";
	private String procedureControllerRequester = "";
	/**
	 * The f_19797_ value of the last real motion while m_6147_() was true. Long.MIN_VALUE means
	 * there has been none since climbing began.
	 */
	private long ultimateLastClimbMotionTick = Long.MIN_VALUE;
	/**
	 * The result feeds movementPredicate's choice between scurrying and idle. Displacement is
	 * measured as the difference between m_20185_/m_20186_/m_20189_ and
	 * f_19854_/f_19855_/f_19856_.
	 */
	private boolean ultimateAnimationMoving(boolean reported) {
		if (m_6147_()) {
			// Keep counting as moving for a few ticks after the last real motion
			// while climbing, so short pauses do not fall back to idle.
			if (ultimateActualMotion(reported, m_20185_() - f_19854_, m_20186_() - f_19855_, m_20189_() - f_19856_, true)) {
				ultimateLastClimbMotionTick = f_19797_;
				return true;
			}
			// There is a grace window covering the recorded value and the three counter values
			// after it. For example, motion recorded at 40 still counts at 43, because 43 - 3 =
			// 40, but it no longer counts at 44.
			if (ultimateLastClimbMotionTick <= f_19797_ && ultimateLastClimbMotionTick >= f_19797_ - 3L)
				return true;
		} else {
			// Resetting here stops an old climbing timestamp from granting grace when the next
			// climb starts.
			ultimateLastClimbMotionTick = Long.MIN_VALUE;
		}
		// This line is reached when the entity is not climbing, or when it is climbing with no
		// fresh motion and the grace window has passed.
		return ultimateActualMotion(reported, m_20185_() - f_19854_, m_20186_() - f_19855_, m_20189_() - f_19856_, true);
	}
	/**
	 * Returns false if any component is not finite. Otherwise it compares the squared length with
	 * 1.0E-6, which is a length of 0.001. For example, dx = dz = 0.0008 gives 1.28E-6, which
	 * counts as moving. dy counts only when climbing is true.
	 */
	private static boolean ultimateActualMotion(boolean reported, double dx, double dy, double dz, boolean climbing) {
		return Double.isFinite(dx) && Double.isFinite(dy) && Double.isFinite(dz)
				&& dx * dx + dz * dz + (climbing ? dy * dy : 0) > 1.0E-6D;
	}

	/**
	 * The packet's contents are not read; the entity is built from the registered SPIDER_FLAT
	 * type.
	 */
	public SpiderFlatEntity(PlayMessages.SpawnEntity packet, Level world) {
		this(LanvirelModEntities.SPIDER_FLAT.get(), world);
	}

	public SpiderFlatEntity(EntityType<SpiderFlatEntity> type, Level world) {
		super(type, world);
		f_21364_ = 20;
		m_21557_(false);
		m_274367_(0.6f);
	}

	/**
	 * Each synchronized accessor that this class reads or writes gets its default here, including
	 * the private ones declared further down. A new accessor needs its own line here as well.
	 */
	@Override
	protected void m_8097_() {
		super.m_8097_();
		this.f_19804_.m_135372_(CLIMBING_ALLOWED, false);
		this.f_19804_.m_135372_(SPIDER_WALL_CONTACT, false);
		// A value of -1 means no wall face, and syncedSpiderWallFace turns it into null.
		this.f_19804_.m_135372_(SPIDER_WALL_FACE, -1);
		this.f_19804_.m_135372_(PORT_BUILTIN_SEQUENCE, 0);
		this.f_19804_.m_135372_(SHOOT, false);
		// For both the profile and the glow, "" stands for the default: getModelProfile and
		// getGlowTexture report it as "default".
		this.f_19804_.m_135372_(MODEL_PROFILE, "");
		this.f_19804_.m_135372_(DYNAMIC_GLOW, "");
		this.f_19804_.m_135372_(ANIMATION, "undefined");
		this.f_19804_.m_135372_(TEXTURE, "spiderflat");
		this.f_19804_.m_135372_(DATA_sit, false);
		this.f_19804_.m_135372_(DATA_patreon_reskin, 0);
		this.f_19804_.m_135372_(DATA_reskin_model, "spiderflat");
		this.f_19804_.m_135372_(DATA_test, "");
	}


	/**
	 * No validation is done; any string is synchronized and later saved as "Texture".
	 */
	public void setTexture(String texture) {
		this.f_19804_.m_135381_(TEXTURE, texture);
	}

	public String getTexture() {
		return this.f_19804_.m_135370_(TEXTURE);
	}

	/**
	 * Uses Forge's NetworkHooks spawning packet rather than building one from this class.
	 */
	@Override
	public Packet<ClientGamePacketListener> m_5654_() {
		return NetworkHooks.getEntitySpawningPacket(this);
	}

	/**
	 * WallClimberNavigation lets pathing use the climbing decided by m_6147_ below.
	 */
	@Override
	protected PathNavigation m_6037_(Level world) {
		return new WallClimberNavigation(this, world);
	}

	/**
	 * The classes ending in TargetGoal go into f_21346_ and the rest into f_21345_. Priorities
	 * form one running sequence across both selectors, and within each selector a lower number is
	 * preferred.
	 */
	@Override
	protected void m_8099_() {
		super.m_8099_();
		// Starting and continuing both need super's own check and CheckOwnedProcedure. Because &&
		// short-circuits, the procedure is not called when super already fails.
		this.f_21346_.m_25352_(1, new OwnerHurtByTargetGoal(this) {
			@Override
			public boolean m_8036_() {
				double x = SpiderFlatEntity.this.m_20185_();
				double y = SpiderFlatEntity.this.m_20186_();
				double z = SpiderFlatEntity.this.m_20189_();
				Entity entity = SpiderFlatEntity.this;
				Level world = SpiderFlatEntity.this.m_9236_();
				return super.m_8036_() && CheckOwnedProcedure.execute(entity);
			}

			@Override
			public boolean m_8045_() {
				double x = SpiderFlatEntity.this.m_20185_();
				double y = SpiderFlatEntity.this.m_20186_();
				double z = SpiderFlatEntity.this.m_20189_();
				Entity entity = SpiderFlatEntity.this;
				Level world = SpiderFlatEntity.this.m_9236_();
				return super.m_8045_() && CheckOwnedProcedure.execute(entity);
			}
		});
		// Uses the same gating by CheckOwnedProcedure as the goal above.
		this.f_21346_.m_25352_(2, new OwnerHurtTargetGoal(this) {
			@Override
			public boolean m_8036_() {
				double x = SpiderFlatEntity.this.m_20185_();
				double y = SpiderFlatEntity.this.m_20186_();
				double z = SpiderFlatEntity.this.m_20189_();
				Entity entity = SpiderFlatEntity.this;
				Level world = SpiderFlatEntity.this.m_9236_();
				return super.m_8036_() && CheckOwnedProcedure.execute(entity);
			}

			@Override
			public boolean m_8045_() {
				double x = SpiderFlatEntity.this.m_20185_();
				double y = SpiderFlatEntity.this.m_20186_();
				double z = SpiderFlatEntity.this.m_20189_();
				Entity entity = SpiderFlatEntity.this;
				Level world = SpiderFlatEntity.this.m_9236_();
				return super.m_8045_() && CheckOwnedProcedure.execute(entity);
			}
		});
		this.f_21345_.m_25352_(3, new BreedGoal(this, 1));
		// Follows only while SittingFlatProcedure.execute returns true; the stroll goal below is
		// gated the same way.
		this.f_21345_.m_25352_(4, new SpacedFollowOwnerGoal(this, 1, 24, 14, true, 32, 12) {
			@Override
			public boolean m_8036_() {
				double x = SpiderFlatEntity.this.m_20185_();
				double y = SpiderFlatEntity.this.m_20186_();
				double z = SpiderFlatEntity.this.m_20189_();
				Entity entity = SpiderFlatEntity.this;
				Level world = SpiderFlatEntity.this.m_9236_();
				return super.m_8036_() && SittingFlatProcedure.execute(entity);
			}

			@Override
			public boolean m_8045_() {
				double x = SpiderFlatEntity.this.m_20185_();
				double y = SpiderFlatEntity.this.m_20186_();
				double z = SpiderFlatEntity.this.m_20189_();
				Entity entity = SpiderFlatEntity.this;
				Level world = SpiderFlatEntity.this.m_9236_();
				return super.m_8045_() && SittingFlatProcedure.execute(entity);
			}
		});
		this.f_21346_.m_25352_(5, new HurtByTargetGoal(this).m_26044_());
		// Each prey class gets its own goal, at priorities 6 through 10 in the order listed.
		this.f_21346_.m_25352_(6, new NearestAttackableTargetGoal(this, FlyFestererEntity.class, true, true));
		this.f_21346_.m_25352_(7, new NearestAttackableTargetGoal(this, Bee.class, true, true));
		this.f_21346_.m_25352_(8, new NearestAttackableTargetGoal(this, MaggotLarvaeEntity.class, true, true));
		this.f_21346_.m_25352_(9, new NearestAttackableTargetGoal(this, AntArsonistEntity.class, true, true));
		this.f_21346_.m_25352_(10, new NearestAttackableTargetGoal(this, RoachRiverspawnEntity.class, true, true));
		// Overrides m_6639_ with a fixed value of 2.56 for this goal.
		this.f_21345_.m_25352_(11, new MeleeAttackGoal(this, 1.2, false) {
			@Override
			protected double m_6639_(LivingEntity entity) {
				return 2.56;
			}
		});
		// Computes m_6639_ from the entity's own m_20205_() squared plus the target's m_20205_().
		// For example, widths of 1.2 and 0.6 give 1.44 + 0.6 = 2.04.
		this.f_21345_.m_25352_(12, new MeleeAttackGoal(this, 1.2, false) {
			@Override
			protected double m_6639_(LivingEntity entity) {
				return (double) (this.f_25540_.m_20205_() * this.f_25540_.m_20205_()) + entity.m_20205_();
			}
		});
		this.f_21345_.m_25352_(13, new LeapAtTargetGoal(this, (float) 0.1));
		this.f_21345_.m_25352_(14, new ClimbOnTopOfPowderSnowGoal(this, this.m_9236_()));
		this.f_21345_.m_25352_(15, new MoveBackToVillageGoal(this, 0.6, false));
		// Strolling is gated by SittingFlatProcedure in the same way as following the owner.
		this.f_21345_.m_25352_(16, new RandomStrollGoal(this, 1) {
			@Override
			public boolean m_8036_() {
				double x = SpiderFlatEntity.this.m_20185_();
				double y = SpiderFlatEntity.this.m_20186_();
				double z = SpiderFlatEntity.this.m_20189_();
				Entity entity = SpiderFlatEntity.this;
				Level world = SpiderFlatEntity.this.m_9236_();
				return super.m_8036_() && SittingFlatProcedure.execute(entity);
			}

			@Override
			public boolean m_8045_() {
				double x = SpiderFlatEntity.this.m_20185_();
				double y = SpiderFlatEntity.this.m_20186_();
				double z = SpiderFlatEntity.this.m_20189_();
				Entity entity = SpiderFlatEntity.this;
				Level world = SpiderFlatEntity.this.m_9236_();
				return super.m_8045_() && SittingFlatProcedure.execute(entity);
			}
		});
		// FloatGoal has the last priority number in the sequence.
		this.f_21345_.m_25352_(17, new FloatGoal(this));
	}

	@Override
	public MobType m_6336_() {
		return MobType.f_21642_;
	}

	/**
	 * After super's drops, every call adds one more stack of Items.f_42592_.
	 */
	@Override
	protected void m_7472_(DamageSource source, int looting, boolean recentlyHit) {
		super.m_7472_(source, looting, recentlyHit);
		this.m_19983_(new ItemStack(Items.f_42592_));
	}

	/**
	 * Each call looks the sound up by id in ForgeRegistries. The two spider ids below have no
	 * namespace, so ResourceLocation gives them the minecraft namespace.
	 */
	@Override
	public SoundEvent m_7515_() {
		return (SoundEvent) ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("lanvirel:creepy_arthropod"));
	}

	@Override
	public SoundEvent m_7975_(DamageSource ds) {
		return (SoundEvent) ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.spider.hurt"));
	}

	@Override
	public SoundEvent m_5592_() {
		return (SoundEvent) ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.spider.death"));
	}

	/**
	 * The procedure runs before any check, so it also runs for damage that is then refused.
	 * Sources whose direct entity is a ThrownPotion or AreaEffectCloud, and the four damage types
	 * listed, return false without reaching super.
	 */
	@Override
	public boolean m_6469_(DamageSource source, float amount) {
		SpiderFlatEntityIsHurtProcedure.execute(this.m_9236_(), this.m_20185_(), this.m_20186_(), this.m_20189_(), this);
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

	/**
	 * Super runs first, then the spawn procedure, and super's SpawnGroupData is returned
	 * unchanged. Breeding offspring also pass through here.
	 */
	@Override
	public SpawnGroupData m_6518_(ServerLevelAccessor world, DifficultyInstance difficulty, MobSpawnType reason, @Nullable SpawnGroupData livingdata, @Nullable CompoundTag tag) {
		SpawnGroupData retval = super.m_6518_(world, difficulty, reason, livingdata, tag);
		SpiderFlatOnInitialEntitySpawnProcedure.execute(world, this);
		return retval;
	}

	/**
	 * The glow is saved through getGlowTexture, so "" is stored as "default", which setGlowTexture
	 * maps back to "" on load.
	 */
	@Override
	public void m_7380_(CompoundTag compound) {
		super.m_7380_(compound);
		compound.m_128405_("GeckoRendererTamingFeeds", ultimateTamingFeeds);
		compound.m_128359_("ModelProfile", getModelProfile());
		compound.m_128359_("GlowTextureOverride", getGlowTexture());
		compound.m_128359_("Texture", this.getTexture());
		compound.m_128379_("Datasit", this.f_19804_.m_135370_(DATA_sit));
		compound.m_128405_("Datapatreon_reskin", this.f_19804_.m_135370_(DATA_patreon_reskin));
		compound.m_128359_("Datareskin_model", this.f_19804_.m_135370_(DATA_reskin_model));
		compound.m_128359_("Datatest", this.f_19804_.m_135370_(DATA_test));
		compound.m_128359_("AnimationProcedure", this.f_19804_.m_135370_(ANIMATION));
	}

	/**
	 * The feed count is clamped to 0..5; for example, a stored 9 loads as 5 and -2 loads as 0.
	 * setModelProfile runs before the glow and Texture are read, so the texture and glow it resets
	 * are then overwritten by the saved values. An unknown saved profile name leaves the profile
	 * unchanged.
	 */
	@Override
	public void m_7378_(CompoundTag compound) {
		super.m_7378_(compound);
		ultimateTamingFeeds = Math.max(0, Math.min(5, compound.m_128451_("GeckoRendererTamingFeeds")));
		setModelProfile(compound.m_128461_("ModelProfile"));
		setGlowTexture(compound.m_128461_("GlowTextureOverride"));
		if (compound.m_128441_("Texture"))
			this.setTexture(compound.m_128461_("Texture"));
		if (compound.m_128441_("AnimationProcedure"))
			this.f_19804_.m_135381_(ANIMATION, compound.m_128461_("AnimationProcedure"));
		if (compound.m_128441_("Datasit"))
			this.f_19804_.m_135381_(DATA_sit, compound.m_128471_("Datasit"));
		if (compound.m_128441_("Datapatreon_reskin"))
			this.f_19804_.m_135381_(DATA_patreon_reskin, compound.m_128451_("Datapatreon_reskin"));
		if (compound.m_128441_("Datareskin_model"))
			this.f_19804_.m_135381_(DATA_reskin_model, compound.m_128461_("Datareskin_model"));
		if (compound.m_128441_("Datatest"))
			this.f_19804_.m_135381_(DATA_test, compound.m_128461_("Datatest"));
	}

	/**
	 * Spawn eggs go straight to super. Where m_5776_() is true, only the result is predicted.
	 * Where it is false and m_21824_() is true, the owner can feed to heal while health is below
	 * m_21233_(). Otherwise a food item counts toward taming. A non-owner of a tamed entity gets
	 * the default result built on the next lines.
	 */
	@Override
	public InteractionResult m_6071_(Player sourceentity, InteractionHand hand) {
		ItemStack itemstack = sourceentity.m_21120_(hand);
		InteractionResult retval = InteractionResult.m_19078_(this.m_9236_().m_5776_());
		Item item = itemstack.m_41720_();
		if (itemstack.m_41720_() instanceof SpawnEggItem) {
			retval = super.m_6071_(sourceentity, hand);
		} else if (this.m_9236_().m_5776_()) {
			retval = (this.m_21824_() && this.m_21830_(sourceentity) || this.m_6898_(itemstack)) ? InteractionResult.m_19078_(this.m_9236_().m_5776_()) : InteractionResult.PASS;
		} else {
			if (this.m_21824_()) {
				if (this.m_21830_(sourceentity)) {
					// Items for which m_41472_() is true heal by the m_38744_() of their
					// m_41473_(). Other accepted food heals a flat 4.
					if (item.m_41472_() && this.m_6898_(itemstack) && this.m_21223_() < this.m_21233_()) {
						this.m_142075_(sourceentity, hand, itemstack);
						this.m_5634_((float) item.m_41473_().m_38744_());
						retval = InteractionResult.m_19078_(this.m_9236_().m_5776_());
					} else if (this.m_6898_(itemstack) && this.m_21223_() < this.m_21233_()) {
						this.m_142075_(sourceentity, hand, itemstack);
						this.m_5634_(4);
						retval = InteractionResult.m_19078_(this.m_9236_().m_5776_());
					} else {
						retval = super.m_6071_(sourceentity, hand);
					}
				}
			} else if (this.m_6898_(itemstack)) {
				this.m_142075_(sourceentity, hand, itemstack);
				// The tame only happens when ultimateTamingFeed reaches five and
				// ForgeEventFactory.onAnimalTame does not cancel it. A cancelled fifth feed leaves
				// the counter at 5, so the next feed tries again.
				if (ultimateTamingFeed() && !ForgeEventFactory.onAnimalTame(this, sourceentity)) {
					this.m_21828_(sourceentity);
					this.m_9236_().m_7605_(this, (byte) 7);
				} else {
					this.m_9236_().m_7605_(this, (byte) 6);
				}
				this.m_21530_();
				retval = InteractionResult.m_19078_(this.m_9236_().m_5776_());
			} else {
				retval = super.m_6071_(sourceentity, hand);
				if (retval == InteractionResult.SUCCESS || retval == InteractionResult.CONSUME)
					this.m_21530_();
			}
		}
		return retval;
	}

	/**
	 * The order matters: the climbing permission is written before geckoUpdateClimbingControls
	 * reads it, invalid targets are dropped before super runs, and wall contact is computed from
	 * the state that super leaves behind.
	 */
	@Override
	public void m_6075_() {
		// Update the synced climbing permission before the climbing controls read it.
		if (!this.m_9236_().m_5776_())
			this.f_19804_.m_135381_(CLIMBING_ALLOWED, evaluateClimbingCondition());
		geckoUpdateClimbingControls();
		if (!this.m_9236_().m_5776_())
			clearInvalidAttackTarget();
		super.m_6075_();
		if (!this.m_9236_().m_5776_()) {
			LivingEntity attackTarget = this.m_5448_();
			// For example, with this entity at y = 64, a target at 63.2 still allows wall contact
			// (63.2 >= 63), but a target at 62.5 drops it. A missing or non-m_6084_ target never
			// blocks contact.
			boolean targetWithinClimbHeight = attackTarget == null
					|| !attackTarget.m_6084_()
					|| attackTarget.m_20186_() >= this.m_20186_() - 1.0D;
			// Contact starts when f_19862_ is true. It is kept while the previous value was true,
			// m_20096_() is false and a face is still found. All of this also requires m_20159_()
			// false, the height test, climbing allowed and no active AWC.
			this.f_19804_.m_135381_(SPIDER_WALL_CONTACT, (this.f_19862_
					|| this.f_19804_.m_135370_(SPIDER_WALL_CONTACT) && !this.m_20096_()
							&& findSpiderWallContact() != null)
					&& !this.m_20159_() && targetWithinClimbHeight
					&& this.geckoClimbingAllowed() && !geckoAwcActive());
			// The face is searched only while contact is set, and the previous synced face is
			// preferred so the face does not jump between two equally close walls.
			SpiderWallContact face = this.f_19804_.m_135370_(SPIDER_WALL_CONTACT)
					? findSpiderWallContact(syncedSpiderWallFace())
					: null;
			// Sync the face of the wall currently touched, preferring the previous one.
			this.f_19804_.m_135381_(SPIDER_WALL_FACE,
					face == null ? -1 : face.direction().ordinal());
		}
		// applyPortableBuiltinAnimation picks up new requests from the synchronized ANIMATION
		// value on this side.
		if (this.m_9236_().m_5776_()) {
			applyPortableControllerAnimations();
			applyPortableBuiltinAnimation();
		}
		// The brood procedure runs on both sides on every call, after the wall state is updated.
		SpiderBroodOnEntityTickUpdateProcedure.execute(this.m_9236_(), this.m_20185_(), this.m_20186_(), this.m_20189_(), this);
		this.m_6210_();
	}

	/**
	 * Takes super's dimensions for the pose and passes 0.95F to m_20388_.
	 */
	@Override
	public EntityDimensions m_6972_(Pose pose) {
		EntityDimensions dimensions = super.m_6972_(pose);
		return dimensions.m_20388_(0.95F);
	}

	/**
	 * The offspring is a fresh SPIDER_FLAT, run through m_6518_ with MobSpawnType.BREEDING so that
	 * SpiderFlatOnInitialEntitySpawnProcedure also runs for it.
	 */
	@Override
	public AgeableMob m_142606_(ServerLevel serverWorld, AgeableMob ageable) {
		SpiderFlatEntity retval = LanvirelModEntities.SPIDER_FLAT.get().m_20615_(serverWorld);
		retval.m_6518_(serverWorld, serverWorld.m_6436_(retval.m_20183_()), MobSpawnType.BREEDING, null, null);
		return retval;
	}

	/**
	 * Accepts only these three mod items, compared by item. The list is rebuilt on each call.
	 */
	@Override
	public boolean m_6898_(ItemStack stack) {
		return List.of(LanvirelModItems.MAGGOT_GRUB.get(), LanvirelModItems.ROACH_NYMPH.get(), LanvirelModItems.LOCUST_LARVAE.get()).contains(stack.m_41720_());
	}

	@Override
	public void m_8107_() {
		super.m_8107_();
		this.m_21203_();
	}

	/**
	 * Calls SPIDER_FLAT.get(), so it can only run after that registry object is filled. The
	 * placement predicate passes the block coordinates to LanviRelSpawnConfigProcedure, and its
	 * result decides the spawn.
	 */
	public static void init() {
		SpawnPlacements.m_21754_(LanvirelModEntities.SPIDER_FLAT.get(), SpawnPlacements.Type.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (entityType, world, reason, pos, random) -> {
			int x = pos.m_123341_();
			int y = pos.m_123342_();
			int z = pos.m_123343_();
			return LanviRelSpawnConfigProcedure.execute(world, x, y, z);
		});
	}

	/**
	 * Starts from Mob.m_21552_() and sets six attributes to fixed values.
	 */
	public static AttributeSupplier.Builder createAttributes() {
		AttributeSupplier.Builder builder = Mob.m_21552_();
		builder = builder.m_22268_(Attributes.f_22279_, 0.38);
		builder = builder.m_22268_(Attributes.f_22276_, 60);
		builder = builder.m_22268_(Attributes.f_22284_, 0);
		builder = builder.m_22268_(Attributes.f_22281_, 2);
		builder = builder.m_22268_(Attributes.f_22277_, 80);
		builder = builder.m_22268_(Attributes.f_22282_, 0.2);
		return builder;
	}
	/**
	 * The controller slot that last set the request through setControllerAnimation. It becomes ""
	 * after a plain setAnimation call.
	 */
	private String portableProcedureOwner = "";
	/**
	 * Incremented by each accepted setAnimation call, so a repeat of the same clip name is still
	 * seen as new by applyPortableBuiltinAnimation. Because the comparison uses !=, integer
	 * wrap-around is harmless.
	 */
	private static final EntityDataAccessor<Integer> PORT_BUILTIN_SEQUENCE = SynchedEntityData.m_135353_(SpiderFlatEntity.class, EntityDataSerializers.f_135028_);
	/**
	 * Starts at 0, matching the default sequence, so nothing replays before the first request.
	 */
	private int portableBuiltinReceived;
	private int portableBuiltinLastRequest = Integer.MIN_VALUE;
	/**
	 * True while the attack one-shot is running in the attacking controller. profileRelease clears
	 * it.
	 */
	private boolean portableAttackPlaying;

	/**
	 * When the synced sequence differs from the last one seen, the request is copied and
	 * portablePreviousProcedure is reset. For example, going from 4 to 5 replays the clip even if
	 * its name is unchanged.
	 */
	public void applyPortableBuiltinAnimation() {
		int sequence = this.f_19804_.m_135370_(PORT_BUILTIN_SEQUENCE);
		if (sequence != portableBuiltinReceived) {
			portableBuiltinReceived = sequence;
			animationprocedure = this.f_19804_.m_135370_(ANIMATION);
			portablePreviousProcedure = "empty";
		}
	}

	/**
	 * Null, blank and "undefined" all mean "empty". Each collapsed request refreshes the
	 * timestamp, so requests at 10, 11 and 12 give one transition, while requests at 10 and 12 (a
	 * gap of 2) restart the clip.
	 */
	public void setAnimation(String animation) {
		portableProcedureOwner = "";
		if (animation == null || animation.isBlank() || animation.equals("undefined"))
			animation = "empty";
		if (animation.equals(animationprocedure)
				&& portableBuiltinLastRequest != Integer.MIN_VALUE
				&& f_19797_ - portableBuiltinLastRequest <= 1) {
			// Repeated equal requests in the same or the next tick collapse
			// into one transition.
			portableBuiltinLastRequest = f_19797_;
			return;
		}
		// An accepted request replaces the local copy, forces procedurePredicate to restart, and
		// only then updates ANIMATION and the sequence.
		portableBuiltinLastRequest = f_19797_;
		animationprocedure = animation;
		portablePreviousProcedure = "empty";
		this.f_19804_.m_135381_(ANIMATION, animation);
		this.f_19804_.m_135381_(PORT_BUILTIN_SEQUENCE, this.f_19804_.m_135370_(PORT_BUILTIN_SEQUENCE) + 1);
	}

	private void applyPortableControllerAnimations() {
	}

	/**
	 * Example: controller "a" starts "x", then "b" sends a blank request, which is ignored; only a
	 * blank request from "a" or from an empty slot stops "x". Null controllers count as "". After
	 * setAnimation clears the owner, the slot is stored as the new owner.
	 */
	public void setControllerAnimation(String controller, String animation) {
		if (animation == null || animation.isBlank()) {
			animation = "empty";
		}
		String slot = controller == null ? "" : controller;
		// An empty request only stops the animation when it comes from the
		// controller that started it.
		if ("empty".equals(animation) && !slot.isBlank()
				&& !slot.equals(portableProcedureOwner)) {
			return;
		}
		setAnimation(animation);
		portableProcedureOwner = slot;
	}

	public String getControllerAnimation(String controller) {
		if (controller == null) return animationprocedure;
		// Every controller reads the same synchronized request.
		return animationprocedure;
	}

	private static boolean portableFinished(AnimationController<?> controller) {
		return controller.hasAnimationFinished();
	}

	/**
	 * Stops the controller and forces an animation reset, so the next setAnimation starts from the
	 * first frame.
	 */
	private static void portableReset(AnimationController<?> controller) {
		controller.stop();
		controller.forceAnimationReset();
	}

	/**
	 * The clip name goes through profileAnimation; with profile "longlegs",
	 * "animation.spiderflat.idle" becomes "animation.longlegs.idle". LOOP, HOLD and DEFAULT pick
	 * their builders, and any other mode plays once.
	 */
	private void portablePlay(AnimationController<?> controller, String clip, String mode) {
		RawAnimation animation;
		switch (mode) {
			case "LOOP" -> animation = RawAnimation.begin().thenLoop(profileAnimation(clip));
			case "HOLD" -> animation = RawAnimation.begin().thenPlayAndHold(profileAnimation(clip));
			case "DEFAULT" -> animation = RawAnimation.begin().thenPlay(profileAnimation(clip));
			default -> animation = RawAnimation.begin().then(profileAnimation(clip), Animation.LoopType.PLAY_ONCE);
		}
		controller.setAnimation(animation);
	}

	/**
	 * While a procedure request is active, this controller stops. Otherwise the first true test
	 * among m_21224_(), m_20072_(), m_20142_() and ultimateAnimationMoving picks the clip, with
	 * idle as the fallback.
	 */
	private PlayState movementPredicate(AnimationState<SpiderFlatEntity> event) {
		profileGuard(event.getController());
		if (!(animationprocedure).equals("empty")) {
			return PlayState.STOP;
		}
		if (this.m_21224_()) {
			portablePlay(event.getController(), "animation.spiderflat.death", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		if (this.m_20072_()) {
			portablePlay(event.getController(), "animation.spiderflat.scurrying", "LOOP");
			return PlayState.CONTINUE;
		}
		if (this.m_20142_()) {
			portablePlay(event.getController(), "animation.spiderflat.aggressive", "LOOP");
			return PlayState.CONTINUE;
		}
		if (ultimateAnimationMoving(event.isMoving())) {
			portablePlay(event.getController(), "animation.spiderflat.scurrying", "LOOP");
			return PlayState.CONTINUE;
		}
		portablePlay(event.getController(), "animation.spiderflat.idle", "LOOP");
		return PlayState.CONTINUE;
	}

	/**
	 * For example, if the latch is set at time 1000, it stays set through 1006 and clears at 1007.
	 * A running attack clip is allowed to finish first; if the latch is still set when it ends,
	 * the clip restarts.
	 */
	private PlayState attackingPredicate(AnimationState<SpiderFlatEntity> event) {
		profileGuard(event.getController());
		if ((this.m_21324_(event.getPartialTick())) > 0f && !this.swinging) {
			this.swinging = true;
			this.lastSwing = this.m_9236_().m_46467_();
		}
		if (this.swinging && this.lastSwing + 7L <= this.m_9236_().m_46467_()) {
			this.swinging = false;
		}
		if (portableAttackPlaying && !portableFinished(event.getController())) {
			return PlayState.CONTINUE;
		}
		if (portableAttackPlaying) {
			portableAttackPlaying = false;
			portableReset(event.getController());
		}
		if (this.swinging) {
			portableAttackPlaying = true;
			portableReset(event.getController());
			portablePlay(event.getController(), "animation.spiderflat.attack", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		return PlayState.STOP;
	}

	/**
	 * The request that the procedure controller is currently playing. "empty" forces the next
	 * request to start from the beginning.
	 */
	private String portablePreviousProcedure = "empty";

	/**
	 * Procedure requests are played in DEFAULT mode. Clearing animationprocedure after a finish
	 * only changes the local copy; ANIMATION keeps the old name. Because setAnimation compares
	 * against the local copy, the same name can be requested again straight away.
	 */
	private PlayState procedurePredicate(AnimationState<SpiderFlatEntity> event) {
		profileGuard(event.getController());
		String request = animationprocedure;
		if (request.equals("empty")) {
			// No request: reset so the next request starts from the beginning.
			portablePreviousProcedure = "empty";
			portableReset(event.getController());
			return PlayState.STOP;
		}
		if (!request.equals(portablePreviousProcedure)) {
			portableReset(event.getController());
			portablePlay(event.getController(), request, "DEFAULT");
			portablePreviousProcedure = request;
			return PlayState.CONTINUE;
		}
		if (portableFinished(event.getController())) {
			// Consume the finished one-shot request locally.
			animationprocedure = "empty";
			portablePreviousProcedure = "empty";
			portableReset(event.getController());
			return PlayState.STOP;
		}
		return PlayState.CONTINUE;
	}

	/**
	 * Each call adds one to f_20919_. Removal with RemovalReason.KILLED fires only on the call
	 * where the value is exactly 30.
	 */
	@Override
	protected void m_6153_() {
		++this.f_20919_;
		if (this.f_20919_ == 30) {
			this.m_142687_(RemovalReason.KILLED);
		}
	}

	/**
	 * Can still show a request that procedurePredicate has already consumed locally.
	 */
	public String getSyncedAnimation() {
		return this.f_19804_.m_135370_(ANIMATION);
	}

	/**
	 * A preview returns before any gameplay controller is added, and a static preview adds nothing
	 * at all. The three gameplay controllers share a transition length of 6 and one particle
	 * handler, and procedure is registered last.
	 */
	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		if (geckoPreviewActive()) {
			if (!geckoPreviewStatic())
				data.add(new AnimationController<>(this, "preview", 0, event -> event.setAndContinue(
						this.geckoPreviewOneShot ? RawAnimation.begin().thenPlayAndHold(this.geckoPreviewAnimation)
								: RawAnimation.begin().thenLoop(this.geckoPreviewAnimation))));
			return;
		}
		data.add(new AnimationController<>(this, "movement", 6, this::movementPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new AnimationController<>(this, "attacking", 6, this::attackingPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new AnimationController<>(this, "procedure", 6, this::procedurePredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
	}

	/**
	 * Static and concurrent, so each distinct bad effect string is warned about once across all
	 * instances.
	 */
	private static final Set<String> UNKNOWN_PARTICLE_EFFECTS = ConcurrentHashMap.newKeySet();

	/**
	 * Only a SimpleParticleType is spawned, at half the entity's height with zero velocity; for
	 * example, y 64 and height 0.8 give 64.4. Any other result, including null from m_135820_,
	 * goes to the warning path.
	 */
	private void spawnKeyframeParticle(ParticleKeyframeEvent<SpiderFlatEntity> event) {
		String effect = event.getKeyframeData().getEffect();
		ResourceLocation id = ResourceLocation.m_135820_(effect);
		net.minecraft.core.particles.ParticleType<?> type = id == null ? null : BuiltInRegistries.f_257034_.m_7745_(id);
		if (type instanceof SimpleParticleType simple) {
			this.m_9236_().m_7106_(simple, this.m_20185_(), this.m_20186_() + this.m_20206_() * 0.5, this.m_20189_(), 0.0, 0.0, 0.0);
		} else if (UNKNOWN_PARTICLE_EFFECTS.add(effect)) {
			LanvirelMod.LOGGER.warn("Particle keyframe effect \"{}\" in SpiderFlat animations is not a registered particle id, so nothing is spawned", effect);
		}
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return cache;
	}

	// Renderer yaw easing, limited to a fixed turn rate per tick.
	private long ultimateVisualYawTick = Long.MIN_VALUE;
	private float ultimateVisualYawPrevious;
	private float ultimateVisualYawCurrent;
	/**
	 * Resets and returns the baseline when m_6084_() is false, m_5803_() is true or m_20159_() is
	 * true. The first call, or a counter that went backwards, seeds the previous value from the
	 * baseline.
	 */
	public float ultimateSampleVisualYaw(float partial, float baseline) {
		if (!this.m_6084_() || this.m_5803_() || this.m_20159_()) {
			ultimateVisualYawTick = Long.MIN_VALUE;
			return baseline;
		}
		if (!Float.isFinite(baseline)) baseline = 0F;
		long now = f_19797_;
		long elapsed = now - ultimateVisualYawTick;
		float rate = 180F;
		if (!Float.isFinite(rate) || rate <= 0F) rate = 180F;
		if (ultimateVisualYawTick == Long.MIN_VALUE || elapsed < 0L) {
			ultimateVisualYawPrevious = Mth.m_14177_(baseline);
			elapsed = 1L;
		} else if (elapsed > 0L) {
			ultimateVisualYawPrevious = ultimateVisualYawCurrent;
			elapsed = 1L;
		}
		if (ultimateVisualYawTick != now) {
			float desired = f_20883_;
			if (!Float.isFinite(desired)) desired = baseline;
			// Example: previous 0 and desired 30 give a current value of 9. The return below then
			// blends previous and current by the clamped partial, so a partial of 0.5 gives 4.5.
			float maximum = rate / 20f * elapsed;
			ultimateVisualYawCurrent = Mth.m_14177_(ultimateVisualYawPrevious
					+ Mth.m_14036_(Mth.m_14177_(desired - ultimateVisualYawPrevious), -maximum, maximum));
			ultimateVisualYawTick = now;
		}
		if (!Float.isFinite(partial)) partial = 0F;
		return Mth.m_14177_(ultimateVisualYawPrevious + Mth.m_14177_(ultimateVisualYawCurrent
				- ultimateVisualYawPrevious) * Mth.m_14036_(partial, 0F, 1F));
	}

	/**
	 * Holds "" for the default, "none", or a namespaced texture id produced by setGlowTexture.
	 */
	private static final EntityDataAccessor<String> DYNAMIC_GLOW = SynchedEntityData.m_135353_(SpiderFlatEntity.class, EntityDataSerializers.f_135030_);

	// The last request and its normalized selection, so a repeated request
	// is not validated again.
	private String lastGlowRequest;
	private String lastGlowSelection;
	/**
	 * These three fields cache the result of getDynamicGlowResource, keyed by both the synced
	 * selection and the model profile.
	 */
	private String cachedGlowKey;
	private String cachedGlowProfile;
	private ResourceLocation cachedGlowResource;
	/**
	 * "default" in any case, and blank input, become ""; "none" in any case becomes "none". A
	 * value longer than 256 characters, or one that m_135820_ rejects, returns without changing or
	 * caching anything. The synced value is written only when it differs.
	 */
	@Override
	public void setGlowTexture(String texture) {
		String selection;
		if (Objects.equals(texture, lastGlowRequest) && lastGlowSelection != null) {
			selection = lastGlowSelection;
		} else {
			selection = texture == null ? "" : texture.trim();
			if (selection.length() > 256)
				return;
			if (selection.isEmpty() || selection.equalsIgnoreCase("default"))
				selection = "";
			else if (selection.equalsIgnoreCase("none"))
				selection = "none";
			else {
				// A bare name is expanded into the mod namespace. Example: "eyes" becomes
				// "lanvirel:textures/entities/eyes.png", and "textures/x" becomes
				// "lanvirel:textures/x.png". Values that already contain a colon are kept as
				// written.
				if (selection.indexOf(':') < 0) {
					if (!selection.startsWith("textures/"))
						selection = "textures/entities/" + selection;
					if (!selection.endsWith(".png"))
						selection += ".png";
					selection = "lanvirel:" + selection;
				}
				if (ResourceLocation.m_135820_(selection) == null)
					return;
			}
			lastGlowRequest = texture;
			lastGlowSelection = selection;
		}
		if (!this.f_19804_.m_135370_(DYNAMIC_GLOW).equals(selection))
			this.f_19804_.m_135381_(DYNAMIC_GLOW, selection);
	}

	/**
	 * Reports "" as "default", which setGlowTexture maps back to "", so the saved value
	 * round-trips.
	 */
	@Override
	public String getGlowTexture() {
		String value = this.f_19804_.m_135370_(DYNAMIC_GLOW);
		return value.isEmpty() ? "default" : value;
	}

	/**
	 * Recomputes only when the selection or the profile changes. An empty selection starts from
	 * widowglow and then takes profileGlow's value; for example, spiderbrood becomes
	 * "lanvirel:textures/entities/spiderlarvaeglow.png". "none" yields null.
	 */
	public ResourceLocation getDynamicGlowResource() {
		String selection = this.f_19804_.m_135370_(DYNAMIC_GLOW);
		String key = selection;
		String profile = getModelProfile();
		if (!Objects.equals(key, cachedGlowKey)
				|| !Objects.equals(profile, cachedGlowProfile)) {
			cachedGlowProfile = profile;
			cachedGlowKey = key;
			String value = selection;
			if (value.isEmpty()) value = "lanvirel:textures/entities/widowglow.png";
			if (selection.isEmpty()) value = profileGlow(value);
			if (!value.equals("none") && !value.contains(":")) {
				if (!value.startsWith("textures/")) value = "textures/entities/" + value;
				if (!value.endsWith(".png")) value = value + ".png";
				value = "lanvirel:" + value;
			}
			cachedGlowResource = value.equals("none") ? null : ResourceLocation.m_135820_(value);
		}
		return cachedGlowResource;
	}

	private static final EntityDataAccessor<String> MODEL_PROFILE = SynchedEntityData.m_135353_(SpiderFlatEntity.class, EntityDataSerializers.f_135030_);
	/**
	 * Starts at "default", matching getModelProfile for an empty profile, so nothing is released
	 * on the first call.
	 */
	private String profileObserved = "default";
	/**
	 * Keyed by controller identity, holding the profile each controller saw last.
	 */
	private final Map<Object, String> profileControllers = new IdentityHashMap<>();
	/**
	 * Counts accepted taming feeds from 0 to 5; it is saved as GeckoRendererTamingFeeds.
	 */
	private int ultimateTamingFeeds;

	@Override
	public String getModelProfile() {
		String key = this.f_19804_.m_135370_(MODEL_PROFILE);
		return key.isEmpty() ? "default" : key;
	}

	/**
	 * Only the listed names are accepted, matched case-sensitively after trimming; for example, "
	 * longlegs " works but "LongLegs" is ignored. Texture and glow are reset when the profile
	 * changes, and on every call with "" even when nothing changed.
	 */
	@Override
	public void setModelProfile(String requested) {
		if (requested == null) requested = "";
		requested = requested.trim();
		if (requested.equalsIgnoreCase("default")) requested = "";
		switch (requested) {
			case "", "spiderbrood", "scorpionstriker", "longlegs", "waterroach", "centipedeevictor" -> {
				if (requested.isEmpty() || !this.f_19804_.m_135370_(MODEL_PROFILE).equals(requested)) {
					this.f_19804_.m_135381_(MODEL_PROFILE, requested);
					setTexture("spiderflat");
					setGlowTexture("");
				}
			}
		}
	}

	/**
	 * Names with no mapping under the profile pass through unchanged; for example, spiderbrood has
	 * no attack entry, so the spiderflat attack name is used as is.
	 */
	@Override
	public String profileAnimation(String original) {
		if (original == null) return null;
		return switch (getModelProfile()) {
			case "spiderbrood" -> switch (original) {
				case "animation.spiderflat.idle" -> "animation.spiderbrood.idle";
				case "animation.spiderflat.scurrying" -> "animation.spiderbrood.scurrying";
				case "animation.spiderflat.death" -> "animation.spiderbrood.death";
				case "animation.spiderflat.aggressive" -> "animation.spiderbrood.aggressive";
				case "animation.spiderflat.grab" -> "animation.spiderbrood.grab";
				default -> original;
			};
			case "scorpionstriker" -> switch (original) {
				case "animation.spiderflat.idle" -> "animation.scorpionstriker.idle";
				case "animation.spiderflat.scurrying" -> "animation.scorpionstriker.scurrying";
				case "animation.spiderflat.death" -> "animation.scorpionstriker.death";
				case "animation.spiderflat.attack" -> "animation.scorpionstriker.attack";
				case "animation.spiderflat.grab" -> "animation.scorpionstriker.grab";
				default -> original;
			};
			case "longlegs" -> switch (original) {
				case "animation.spiderflat.idle" -> "animation.longlegs.idle";
				case "animation.spiderflat.scurrying" -> "animation.longlegs.scurrying";
				case "animation.spiderflat.death" -> "animation.longlegs.death";
				case "animation.spiderflat.attack" -> "animation.longlegs.attack";
				case "animation.spiderflat.grab" -> "animation.longlegs.grab";
				default -> original;
			};
			case "waterroach" -> switch (original) {
				case "animation.spiderflat.idle" -> "animation.waterroach.idle";
				case "animation.spiderflat.scurrying" -> "animation.waterroach.scurrying";
				case "animation.spiderflat.death" -> "animation.waterroach.death";
				case "animation.spiderflat.grab" -> "animation.waterroach.grab";
				case "animation.spiderflat.attack" -> "animation.waterroach.none";
				default -> original;
			};
			case "centipedeevictor" -> switch (original) {
				case "animation.spiderflat.idle" -> "animation.centipedeevictor.idle";
				case "animation.spiderflat.scurrying" -> "animation.centipedeevictor.scurrying";
				case "animation.spiderflat.death" -> "animation.centipedeevictor.death";
				case "animation.spiderflat.attack" -> "animation.centipedeevictor.attacking";
				case "animation.spiderflat.grab" -> "animation.centipedeevictor.grab";
				default -> original;
			};
			default -> original;
		};
	}

	/**
	 * Returns a fixed texture name for each known profile and ignores the original, except for the
	 * default profile.
	 */
	public String profileTexture(String original) {
		return switch (getModelProfile()) {
			case "spiderbrood" -> "spiderbrood";
			case "scorpionstriker" -> "sunscorpion";
			case "longlegs" -> "longlegsmap";
			case "waterroach" -> "waterroach";
			case "centipedeevictor" -> "centipedeevictor";
			default -> original;
		};
	}

	/**
	 * Returns a bare name, which getDynamicGlowResource expands to a lanvirel texture path.
	 */
	public String profileGlow(String original) {
		return switch (getModelProfile()) {
			case "spiderbrood" -> "spiderlarvaeglow";
			case "scorpionstriker" -> "invisible";
			case "longlegs" -> "invisible";
			case "waterroach" -> "invisible";
			case "centipedeevictor" -> "invisible";
			default -> original;
		};
	}

	/**
	 * Runs at the start of every gameplay predicate. A controller whose recorded profile changed
	 * is passed to TotalAnimationController.clear on its own next call. The first predicate to
	 * notice a new profile releases the state of all three controllers.
	 */
	private void profileGuard(AnimationController controller) {
		String key = getModelProfile();
		String previous = profileControllers.get(controller);
		if (previous == null || !previous.equals(key)) profileControllers.put(controller, key);
		if (previous != null && !previous.equals(key)) TotalAnimationController.clear(controller);
		if (!key.equals(profileObserved)) {
			profileObserved = key;
			profileRelease("movement");
			profileRelease("attacking");
			profileRelease("procedure");
		}
	}

	/**
	 * "movement" holds no state here, so only the attacking latch and the procedure restart marker
	 * are reset.
	 */
	private void profileRelease(String controller) {
		switch (controller) {
			case "attacking" -> portableAttackPlaying = false;
			case "procedure" -> portablePreviousProcedure = "empty";
		}
	}

	@Override
	public boolean geckoAwcSmooth() { return true; }

	/**
	 * This matches the rate of 180 used in ultimateSampleVisualYaw.
	 */
	@Override
	public float geckoAwcTurnRate() { return 180f; }

	/**
	 * Example: starting from 0, the first four feeds return false and the fifth returns true. The
	 * count then stays at 5, so every later feed returns true.
	 */
	private boolean ultimateTamingFeed() {
		if (ultimateTamingFeeds < 5) ultimateTamingFeeds++;
		return ultimateTamingFeeds >= 5;
	}

	/**
	 * Written only where m_5776_() is false, once per m_6075_ call, and read on both sides.
	 */
	private static final EntityDataAccessor<Boolean> CLIMBING_ALLOWED = SynchedEntityData.m_135353_(SpiderFlatEntity.class, EntityDataSerializers.f_135035_);
	@Override
	public boolean geckoClimbingAllowed() { return this.f_19804_.m_135370_(CLIMBING_ALLOWED); }
	/**
	 * The result of DisableClimbingProcedure.execute is stored as-is into CLIMBING_ALLOWED.
	 */
	private boolean evaluateClimbingCondition() {
		Entity entity = this;
		Level world = this.m_9236_();
		double x = this.m_20185_();
		double y = this.m_20186_();
		double z = this.m_20189_();
		return DisableClimbingProcedure.execute(entity);
	}

	private static final EntityDataAccessor<Boolean> SPIDER_WALL_CONTACT =
			SynchedEntityData.m_135353_(SpiderFlatEntity.class, EntityDataSerializers.f_135035_);
	/**
	 * Without the climbing permission, only super decides. With the permission, an active AWC
	 * gives false; otherwise wall contact adds to super's result while m_20159_() is false.
	 * ultimateAnimationMoving reads this result.
	 */
	@Override
	public boolean m_6147_() {
		if (!geckoClimbingAllowed()) return super.m_6147_();
		if (geckoAwcActive()) return false;
		return super.m_6147_() || !this.m_20159_() && this.f_19804_.m_135370_(SPIDER_WALL_CONTACT);
	}

	// The wall pose fallback is used only when the awcapi mod is not loaded.
	private static final boolean HAS_AWC_WALL_POSE_API =
			ModList.get().isLoaded("awcapi");
	public boolean isSpiderWallPoseActive() {
		return !HAS_AWC_WALL_POSE_API && isUsingSpiderWallClimb();
	}

	/**
	 * Stores the Direction ordinal, or -1 when there is no contact.
	 */
	private static final EntityDataAccessor<Integer> SPIDER_WALL_FACE =
			SynchedEntityData.m_135353_(SpiderFlatEntity.class, EntityDataSerializers.f_135028_);
	/**
	 * These two fields count consecutive calls that saw the same dying target, for
	 * clearInvalidAttackTarget.
	 */
	private LivingEntity lastDeadAttackTarget;
	private int deadAttackTargetTicks;

	/**
	 * Turns the synced number back into a Direction with Direction.m_122376_; negative values give
	 * null.
	 */
	public Direction syncedSpiderWallFace() {
		int face = this.f_19804_.m_135370_(SPIDER_WALL_FACE);
		return face < 0 ? null : Direction.m_122376_(face);
	}

	public record SpiderWallContact(Direction direction, double gap) {}

	public SpiderWallContact findSpiderWallContact() { return findSpiderWallContact(null); }

	/**
	 * Finds the horizontal wall face touching the bounding box. The preferred
	 * direction is returned while it still touches; otherwise the nearest face.
	 */
	public SpiderWallContact findSpiderWallContact(Direction preferred) {
		AABB box = this.m_20191_();
		Level level = this.m_9236_();
		// Each probe reaches 0.125 beyond the bounding box toward one horizontal face. A gap equal
		// to reach means no wall, because the tests below are strict.
		double reach = 0.125;
		double nearest = reach;
		Direction wall = null;
		for (Direction direction : Direction.Plane.HORIZONTAL) {
			AABB probe = box.m_82363_(
					direction.m_122429_() * reach, 0, direction.m_122431_() * reach);
			// The gap comes from Shapes.m_193135_ over the collision shapes inside the probe,
			// using a signed distance of reach along the face's axis; Math.abs makes either sign a
			// distance.
			double gap = Math.abs(Shapes.m_193135_(
					direction.m_122434_(), box, level.m_186434_(this, probe),
					direction.m_122421_().m_122540_() * reach));
			// Example: preferred north with gap 0.1 is returned even if east has 0.05. With no
			// preference, east wins and ties keep the face found first.
			if (direction == preferred && gap < reach)
				return new SpiderWallContact(direction, gap);
			if (gap < nearest) {
				nearest = gap;
				wall = direction;
			}
		}
		return wall == null ? null : new SpiderWallContact(wall, nearest);
	}

	/**
	 * True while the entity is alive, climbing is allowed and it touches a wall.
	 */
	public boolean isUsingSpiderWallClimb() {
		return this.m_6084_() && !this.m_20159_()
				&& this.f_19804_.m_135370_(SPIDER_WALL_CONTACT)
				&& geckoClimbingAllowed();
	}

	// A tamed spider never targets its owner or the owner's other pets.
	private boolean isProtectedPetTarget(Entity target) {
		// Nothing is protected unless m_21824_() is true and an owner UUID exists. Any
		// OwnableEntity whose m_21805_ equals that UUID counts as a fellow pet.
		if (!m_21824_() || target == null) return false;
		UUID owner = m_21805_();
		if (owner == null) return false;
		return owner.equals(target.m_20148_())
				|| target instanceof OwnableEntity ownable && owner.equals(ownable.m_21805_());
	}

	@Override
	public boolean m_6779_(LivingEntity target) {
		return !isProtectedPetTarget(target) && super.m_6779_(target);
	}

	@Override
	public void m_6710_(@Nullable LivingEntity target) {
		// A protected entity is replaced with null, so no code path can store the owner or a
		// fellow pet as the target.
		super.m_6710_(isProtectedPetTarget(target) ? null : target);
	}

	@Override
	public boolean m_7327_(Entity target) {
		return !isProtectedPetTarget(target) && super.m_7327_(target);
	}

	/**
	 * A Player target for which m_7500_() or m_5833_() is true is cleared at once. A target for
	 * which m_21224_() is true is kept for two calls and dropped on the third in a row; a
	 * different dying target restarts the count.
	 */
	private void clearInvalidAttackTarget() {
		LivingEntity target = this.m_5448_();
		if (target instanceof Player player && (player.m_7500_() || player.m_5833_())) {
			lastDeadAttackTarget = null;
			deadAttackTargetTicks = 0;
			this.m_6710_(null);
			return;
		}
		// A dying target is kept for a few ticks, then dropped.
		if (target != null && target.m_21224_()) {
			if (target != lastDeadAttackTarget) {
				lastDeadAttackTarget = target;
				deadAttackTargetTicks = 0;
			}
			if (deadAttackTargetTicks < 3) deadAttackTargetTicks++;
			if (deadAttackTargetTicks >= 3) this.m_6710_(null);
			return;
		}
		lastDeadAttackTarget = null;
		deadAttackTargetTicks = 0;
	}
}
