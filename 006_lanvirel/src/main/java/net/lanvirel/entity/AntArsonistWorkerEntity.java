/*
 * Defines a tamable, wall-climbing ant mob that targets two termite entity types, shields its
 * owner and the owner's pets, and is animated through GeckoLib. On the server, each m_6075_ tick
 * refreshes the synced climbing permission, prunes bad targets, recomputes wall contact and its
 * face, and then runs an external tick procedure. While contact holds, m_7023_ replaces normal
 * travel with a wall-hugging move. Procedure animations reach clients as a synced name plus a
 * sequence counter, and the client copies them into animationprocedure for the three GeckoLib
 * controllers to read. A synced model profile remaps clip names and the texture, and a synced glow
 * selection is resolved lazily into a cached resource.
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
import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.procedures.AntArsonistWorkerEntityDiesProcedure;
import net.lanvirel.procedures.AntArsonistWorkerEntityIsHurtProcedure;
import net.lanvirel.procedures.AntArsonistWorkerOnEntityTickUpdateProcedure;
import net.lanvirel.procedures.AntArsonistWorkerOnInitialEntitySpawnProcedure;
import net.lanvirel.procedures.AntOwnedProcedure;
import net.lanvirel.procedures.CheckOwnedProcedure;
import net.lanvirel.procedures.NotTamedConditionProcedure;
import net.lanvirel.procedures.WorkerFollowProcedure;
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
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.EatBlockGoal;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.FollowOwnerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.MoveBackToVillageGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.RandomSwimmingGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.goal.target.OwnerHurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.OwnerHurtTargetGoal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.navigation.WallClimberNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraftforge.common.DungeonHooks;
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
 * Most of its synced state lives in SynchedEntityData accessors declared as static fields
 * throughout the class, and every one of them gets its default in m_8097_.
 */
public class AntArsonistWorkerEntity extends TamableAnimal implements GeckoPreviewEntity, GeoEntity, DynamicGlowAccess, ModelProfileAccess, IdleAnimationAccess {

	@Override
	public String geckoIdleAnimationName() {
		// The idle clip name goes through profileAnimation, so the reskin profile reports the
		// termite idle clip instead.
		return profileAnimation("animation.antgiant.idle");
	}

	/**
	 * When true, the preview controller plays its clip once and holds the last frame; otherwise it
	 * loops.
	 */
	private boolean geckoPreviewOneShot;
	@Override public void geckoSetPreviewOneShot(boolean once) { geckoPreviewOneShot = once; }

	/**
	 * Null means no preview is configured. An empty string means a static preview, for which
	 * registerControllers adds no controller at all.
	 */
	private String geckoPreviewAnimation = null;
	private float geckoPreviewScale = 1.0F;
	@Override public void geckoSetPreviewScale(float scale) { geckoPreviewScale = scale; }
	public float geckoPreviewScale() { return geckoPreviewScale; }
	/**
	 * A null animation is stored as "", so configuring with null still turns preview on, but only
	 * as a static pose.
	 */
	@Override public void geckoPreviewConfigure(String animation) { geckoPreviewAnimation = animation == null ? "" : animation; }
	@Override public boolean geckoPreviewActive() { return geckoPreviewAnimation != null; }
	@Override public boolean geckoPreviewStatic() { return "".equals(geckoPreviewAnimation); }

	/**
	 * Each accessor must get a default in m_8097_ before it is read or written, because
	 * SynchedEntityData rejects undefined entries.
	 */
	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.m_135353_(AntArsonistWorkerEntity.class, EntityDataSerializers.f_135035_);
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.m_135353_(AntArsonistWorkerEntity.class, EntityDataSerializers.f_135030_);
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.m_135353_(AntArsonistWorkerEntity.class, EntityDataSerializers.f_135030_);
	public static final EntityDataAccessor<Boolean> DATA_following = SynchedEntityData.m_135353_(AntArsonistWorkerEntity.class, EntityDataSerializers.f_135035_);
	public static final EntityDataAccessor<Boolean> DATA_larvae = SynchedEntityData.m_135353_(AntArsonistWorkerEntity.class, EntityDataSerializers.f_135035_);
	public static final EntityDataAccessor<Boolean> DATA_patreon_reskin = SynchedEntityData.m_135353_(AntArsonistWorkerEntity.class, EntityDataSerializers.f_135035_);
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	private boolean swinging;
	private boolean lastloop;
	private long lastSwing;
	/**
	 * Procedure clip the client's "procedure" controller plays; "empty" means none. On the client
	 * it is overwritten from ANIMATION whenever the sequence counter moves, and procedurePredicate
	 * sets it back to "empty" once the clip finishes.
	 */
	public String animationprocedure = "empty";
	private String procedureControllerRequester = "";
	/**
	 * Tick of the most recent detected motion while m_6147_ was true. Long.MIN_VALUE marks none,
	 * so the grace window cannot match it.
	 */
	private long ultimateLastClimbMotionTick = Long.MIN_VALUE;

	/**
	 * Decides whether the movement controller shows the scurry loop. While m_6147_ is true,
	 * vertical motion counts too, and the entity still counts as moving for three ticks after its
	 * last real motion, so brief stalls on a wall don't flicker to idle. Example: motion last seen
	 * at tick 100 and now tick 103 puts 100 inside [100, 103], so it returns true; at tick 104 the
	 * window is [101, 104] and it falls through.
	 */
	private boolean ultimateAnimationMoving(boolean reported) {
		if (m_6147_()) {
			if (ultimateActualMotion(reported, m_20185_() - f_19854_, m_20186_() - f_19855_, m_20189_() - f_19856_, true)) {
				ultimateLastClimbMotionTick = f_19797_;
				return true;
			}
			if (ultimateLastClimbMotionTick <= f_19797_ && ultimateLastClimbMotionTick >= f_19797_ - 3L) {
				return true;
			}
		} else {
			// Leaving the climbing state drops the grace tick, so a later climb starts without a
			// stale window.
			ultimateLastClimbMotionTick = Long.MIN_VALUE;
		}
		return ultimateActualMotion(reported, m_20185_() - f_19854_, m_20186_() - f_19855_, m_20189_() - f_19856_, m_6147_());
	}

	/**
	 * Compares the squared per-tick displacement with 1.0E-6, which is a step of about 0.001
	 * blocks. Example: dx = dz = 0.0005 with climbing false gives 5.0E-7, which counts as still.
	 * Non-finite deltas count as no motion.
	 */
	private static boolean ultimateActualMotion(boolean reported, double dx, double dy, double dz, boolean climbing) {
		if (!Double.isFinite(dx) || !Double.isFinite(dy) || !Double.isFinite(dz)) return false;
		return dx * dx + dz * dz + (climbing ? dy * dy : 0.0D) > 1.0E-6D;
	}

	/**
	 * Forge's client spawn-message constructor. It ignores the packet contents and builds the
	 * entity from the registered type.
	 */
	public AntArsonistWorkerEntity(PlayMessages.SpawnEntity packet, Level world) {
		this(LanvirelModEntities.ANT_ARSONIST_WORKER.get(), world);
	}

	public AntArsonistWorkerEntity(EntityType<AntArsonistWorkerEntity> type, Level world) {
		super(type, world);
		f_21364_ = 3;
		m_21557_(false);
		m_274367_(0.6f);
	}

	/**
	 * Registers defaults for every synced accessor, including those declared further down.
	 * SPIDER_WALL_FACE starts at -1, which syncedSpiderWallFace reads as no face. ANIMATION starts
	 * at "undefined", but the sequence counter starts at 0, matching portableBuiltinReceived, so
	 * the client never copies that first value into animationprocedure.
	 */
	@Override
	protected void m_8097_() {
		super.m_8097_();
		this.f_19804_.m_135372_(CLIMBING_ALLOWED, false);
		this.f_19804_.m_135372_(SPIDER_WALL_CONTACT, false);
		this.f_19804_.m_135372_(SPIDER_WALL_FACE, -1);
		this.f_19804_.m_135372_(PORT_BUILTIN_SEQUENCE, 0);
		this.f_19804_.m_135372_(SHOOT, false);
		this.f_19804_.m_135372_(MODEL_PROFILE, "");
		this.f_19804_.m_135372_(DYNAMIC_GLOW, "");
		this.f_19804_.m_135372_(ANIMATION, "undefined");
		this.f_19804_.m_135372_(TEXTURE, "antgiant");
		this.f_19804_.m_135372_(DATA_following, false);
		this.f_19804_.m_135372_(DATA_larvae, false);
		this.f_19804_.m_135372_(DATA_patreon_reskin, false);
	}

	public void setTexture(String texture) {
		this.f_19804_.m_135381_(TEXTURE, texture);
	}

	public String getTexture() {
		return this.f_19804_.m_135370_(TEXTURE);
	}

	/**
	 * Forge's spawning packet is what makes the packet-based constructor above run on the client.
	 */
	public Packet<ClientGamePacketListener> m_5654_() {
		return NetworkHooks.getEntitySpawningPacket(this);
	}

	/**
	 * WallClimberNavigation lets paths run up walls; the actual movement along a wall is done by
	 * steerAlongSpiderWall.
	 */
	@Override
	protected PathNavigation m_6037_(Level world) {
		return new WallClimberNavigation(this, world);
	}

	/**
	 * Lower numbers win inside each selector. Goals added to f_21346_ choose targets, and the rest
	 * drive movement and combat. Each anonymous subclass keeps the vanilla checks and adds a
	 * procedure gate to both overridden checks, so the gate turning false also ends a goal that is
	 * already running.
	 */
	@Override
	protected void m_8099_() {
		super.m_8099_();
		// The vanilla owner-follow checks run first, and WorkerFollowProcedure must also agree
		// before the goal starts or keeps going.
		this.f_21345_.m_25352_(1, new FollowOwnerGoal(this, 1, (float) 5, (float) 20, false) {
			@Override
			public boolean m_8036_() {
				double x = AntArsonistWorkerEntity.this.m_20185_();
				double y = AntArsonistWorkerEntity.this.m_20186_();
				double z = AntArsonistWorkerEntity.this.m_20189_();
				Entity entity = AntArsonistWorkerEntity.this;
				Level world = AntArsonistWorkerEntity.this.m_9236_();
				return super.m_8036_() && WorkerFollowProcedure.execute(entity);
			}

			@Override
			public boolean m_8045_() {
				double x = AntArsonistWorkerEntity.this.m_20185_();
				double y = AntArsonistWorkerEntity.this.m_20186_();
				double z = AntArsonistWorkerEntity.this.m_20189_();
				Entity entity = AntArsonistWorkerEntity.this;
				Level world = AntArsonistWorkerEntity.this.m_9236_();
				return super.m_8045_() && WorkerFollowProcedure.execute(entity);
			}
		});
		// Joins the owner's attacks only while AntOwnedProcedure allows it.
		this.f_21346_.m_25352_(2, new OwnerHurtTargetGoal(this) {
			@Override
			public boolean m_8036_() {
				double x = AntArsonistWorkerEntity.this.m_20185_();
				double y = AntArsonistWorkerEntity.this.m_20186_();
				double z = AntArsonistWorkerEntity.this.m_20189_();
				Entity entity = AntArsonistWorkerEntity.this;
				Level world = AntArsonistWorkerEntity.this.m_9236_();
				return super.m_8036_() && AntOwnedProcedure.execute(entity);
			}

			@Override
			public boolean m_8045_() {
				double x = AntArsonistWorkerEntity.this.m_20185_();
				double y = AntArsonistWorkerEntity.this.m_20186_();
				double z = AntArsonistWorkerEntity.this.m_20189_();
				Entity entity = AntArsonistWorkerEntity.this;
				Level world = AntArsonistWorkerEntity.this.m_9236_();
				return super.m_8045_() && AntOwnedProcedure.execute(entity);
			}
		});
		this.f_21346_.m_25352_(3, new OwnerHurtByTargetGoal(this));
		// Both termite target goals pass true, true, so a target must be both visible and
		// reachable.
		this.f_21346_.m_25352_(4, new NearestAttackableTargetGoal(this, TermiteTunnelerWorkerEntity.class, true, true));
		this.f_21346_.m_25352_(5, new NearestAttackableTargetGoal(this, TermiteTunnelerAlateEntity.class, true, true));
		this.f_21345_.m_25352_(6, new EatBlockGoal(this));
		// m_6639_ returns a fixed 1.96 instead of a value derived from the target's size, so the
		// melee threshold is the same for every target.
		this.f_21345_.m_25352_(7, new MeleeAttackGoal(this, 1.2, false) {
			@Override
			protected double m_6639_(LivingEntity entity) {
				return 1.96;
			}
		});
		// Retaliation is gated by CheckOwnedProcedure in both checks, and m_26044_ is applied to
		// the goal before it is registered.
		this.f_21346_.m_25352_(8, (new HurtByTargetGoal(this, new Class[0]) {
			@Override
			public boolean m_8036_() {
				double x = AntArsonistWorkerEntity.this.m_20185_();
				double y = AntArsonistWorkerEntity.this.m_20186_();
				double z = AntArsonistWorkerEntity.this.m_20189_();
				Entity entity = AntArsonistWorkerEntity.this;
				Level world = AntArsonistWorkerEntity.this.m_9236_();
				return super.m_8036_() && CheckOwnedProcedure.execute(entity);
			}

			@Override
			public boolean m_8045_() {
				double x = AntArsonistWorkerEntity.this.m_20185_();
				double y = AntArsonistWorkerEntity.this.m_20186_();
				double z = AntArsonistWorkerEntity.this.m_20189_();
				Entity entity = AntArsonistWorkerEntity.this;
				Level world = AntArsonistWorkerEntity.this.m_9236_();
				return super.m_8045_() && CheckOwnedProcedure.execute(entity);
			}
		}).m_26044_());
		this.f_21345_.m_25352_(9, new MoveBackToVillageGoal(this, 0.6, false));
		this.f_21345_.m_25352_(10, new RandomStrollGoal(this, 1));
		this.f_21345_.m_25352_(11, new RandomSwimmingGoal(this, 1, 40));
		this.f_21345_.m_25352_(12, new RandomLookAroundGoal(this));
		this.f_21345_.m_25352_(13, new FloatGoal(this));
	}

	@Override
	public MobType m_6336_() {
		return MobType.f_21642_;
	}

	/**
	 * Looks the sound up by id in the Forge sound registry each time it is asked for.
	 */
	public SoundEvent m_5592_() {
		return ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.generic.death"));
	}

	/**
	 * The hurt procedure runs before the immunity checks, so it fires even for the three damage
	 * types that are then refused by returning false without reaching super.
	 */
	@Override
	public boolean m_6469_(DamageSource source, float amount) {
		AntArsonistWorkerEntityIsHurtProcedure.execute(this);
		if (source.m_276093_(DamageTypes.f_268631_))
			return false;
		if (source.m_276093_(DamageTypes.f_268671_))
			return false;
		if (source.m_276093_(DamageTypes.f_268585_))
			return false;
		return super.m_6469_(source, amount);
	}

	/**
	 * The death procedure runs after super has handled the death, using the entity's position at
	 * that moment.
	 */
	@Override
	public void m_6667_(DamageSource source) {
		super.m_6667_(source);
		AntArsonistWorkerEntityDiesProcedure.execute(this.m_9236_(), this.m_20185_(), this.m_20186_(), this.m_20189_(), this);
	}

	/**
	 * Super's spawn setup runs first and the spawn procedure second. The breeding path in
	 * m_142606_ also passes through here.
	 */
	@Override
	public SpawnGroupData m_6518_(ServerLevelAccessor world, DifficultyInstance difficulty, MobSpawnType reason, @Nullable SpawnGroupData livingdata, @Nullable CompoundTag tag) {
		SpawnGroupData retval = super.m_6518_(world, difficulty, reason, livingdata, tag);
		AntArsonistWorkerOnInitialEntitySpawnProcedure.execute(world, this.m_20185_(), this.m_20186_(), this.m_20189_(), this);
		return retval;
	}

	/**
	 * Writes the profile, glow, texture, the three flags and the animation name. SHOOT, the
	 * sequence counter and the climbing accessors are not saved, so they fall back to their
	 * m_8097_ defaults on load.
	 */
	@Override
	public void m_7380_(CompoundTag compound) {
		super.m_7380_(compound);
		compound.m_128359_("ModelProfile", this.getModelProfile());
		compound.m_128359_("GlowTextureOverride", this.getGlowTexture());
		compound.m_128359_("Texture", this.getTexture());
		compound.m_128379_("Datafollowing", this.f_19804_.m_135370_(DATA_following));
		compound.m_128379_("Datalarvae", this.f_19804_.m_135370_(DATA_larvae));
		compound.m_128379_("Datapatreon_reskin", this.f_19804_.m_135370_(DATA_patreon_reskin));
		compound.m_128359_("AnimationProcedure", this.f_19804_.m_135370_(ANIMATION));
	}

	/**
	 * Order matters here. setModelProfile resets the texture and glow to profile defaults, so the
	 * saved glow and texture are applied after it to restore their stored values. A missing
	 * ModelProfile or GlowTextureOverride key reads as "", which means the default profile and
	 * default glow; the other keys are applied only when present.
	 */
	@Override
	public void m_7378_(CompoundTag compound) {
		super.m_7378_(compound);
		this.setModelProfile(compound.m_128461_("ModelProfile"));
		this.setGlowTexture(compound.m_128461_("GlowTextureOverride"));
		if (compound.m_128441_("Texture"))
			this.setTexture(compound.m_128461_("Texture"));
		if (compound.m_128441_("AnimationProcedure"))
			this.f_19804_.m_135381_(ANIMATION, compound.m_128461_("AnimationProcedure"));
		if (compound.m_128441_("Datafollowing"))
			this.f_19804_.m_135381_(DATA_following, compound.m_128471_("Datafollowing"));
		if (compound.m_128441_("Datalarvae"))
			this.f_19804_.m_135381_(DATA_larvae, compound.m_128471_("Datalarvae"));
		if (compound.m_128441_("Datapatreon_reskin"))
			this.f_19804_.m_135381_(DATA_patreon_reskin, compound.m_128471_("Datapatreon_reskin"));
	}

	/**
	 * On the client it only predicts success or PASS and changes nothing. On the server, a tamed
	 * entity reacts only to its owner: a matching item heals it while below max health, by the
	 * amount m_41473_ reports for m_41472_ items or by 4 otherwise, and anything else goes to
	 * super. An untamed entity given a matching item runs a taming roll. Spawn eggs always go to
	 * super.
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
				// ForgeEventFactory.onAnimalTame returns true when a listener cancels the tame, so
				// m_21828_ runs only on a one-in-three roll that nobody cancelled. Entity event 7
				// is broadcast on success and 6 otherwise.
				if (this.f_19796_.m_188503_(3) == 0 && !ForgeEventFactory.onAnimalTame(this, sourceentity)) {
					this.m_21828_(sourceentity);
					this.m_9236_().m_7605_(this, (byte) 7);
				} else {
					this.m_9236_().m_7605_(this, (byte) 6);
				}
				// m_21530_ runs after every feeding attempt, whether or not it tamed.
				this.m_21530_();
				retval = InteractionResult.m_19078_(this.m_9236_().m_5776_());
			} else {
				retval = super.m_6071_(sourceentity, hand);
				// m_21530_ also follows any other interaction that super reports as SUCCESS or
				// CONSUME.
				if (retval == InteractionResult.SUCCESS || retval == InteractionResult.CONSUME)
					this.m_21530_();
			}
		}
		return retval;
	}

	/**
	 * On the server, climbing permission and target pruning are done before super so the AI inside
	 * super sees them. Wall contact is worked out after super, from this tick's collision state.
	 */
	@Override
	public void m_6075_() {
		if (!this.m_9236_().m_5776_()) {
			this.f_19804_.m_135381_(CLIMBING_ALLOWED, this.evaluateClimbingCondition());
		}
		if (!this.m_9236_().m_5776_()) {
			this.clearInvalidAttackTarget();
		}
		super.m_6075_();
		if (!this.m_9236_().m_5776_()) {
			LivingEntity attackTarget = this.m_5448_();
			// A target more than one block below stops the entity from clinging. Example: own y
			// 70.0 and target y 68.5 fails 68.5 >= 69.0, so contact is set false and the entity
			// drops toward it.
			boolean targetWithinClimbHeight = attackTarget == null || !attackTarget.m_6084_() || attackTarget.m_20186_() >= this.m_20186_() - 1.0D;

			// Contact starts on f_19862_, or persists while it is already set, m_20096_ is false
			// and a wall is still within 0.125 blocks. It is always refused while m_20159_ is true
			// or climbing is not allowed.
			this.f_19804_.m_135381_(SPIDER_WALL_CONTACT, (this.f_19862_ ||
					this.f_19804_.m_135370_(SPIDER_WALL_CONTACT) && !this.m_20096_() &&
							this.findSpiderWallContact() != null) && !this.m_20159_() &&
					targetWithinClimbHeight && this.geckoClimbingAllowed());
			// The previous face is passed as preferred, so the face stays put while that wall
			// remains in reach instead of flipping to a marginally closer one at corners.
			SpiderWallContact face = this.f_19804_.m_135370_(SPIDER_WALL_CONTACT) ?
					this.findSpiderWallContact(this.syncedSpiderWallFace()) : null;
			this.f_19804_.m_135381_(SPIDER_WALL_FACE, face == null ? -1 : face.direction().ordinal());
		}
		// Only the client turns synced state into animation fields. If several requests arrive
		// between two ticks, only the latest name is picked up.
		if (this.m_9236_().m_5776_()) {
			this.applyPortableControllerAnimations();
			this.applyPortableBuiltinAnimation();
		}
		// The tick procedure runs on both sides after everything else, and m_6210_ follows it.
		AntArsonistWorkerOnEntityTickUpdateProcedure.execute(this.m_9236_(), this.m_20185_(), this.m_20186_(), this.m_20189_(), this);
		this.m_6210_();
	}

	/**
	 * The hitbox for every pose is the base size passed through m_20388_ with 0.9.
	 */
	@Override
	public EntityDimensions m_6972_(Pose pose) {
		return super.m_6972_(pose).m_20388_(0.9F);
	}

	/**
	 * Offspring are a fresh instance given spawn setup with MobSpawnType.BREEDING, so the
	 * initial-spawn procedure runs for them as well. The partner argument is not used.
	 */
	@Override
	public AgeableMob m_142606_(ServerLevel serverWorld, AgeableMob ageable) {
		AntArsonistWorkerEntity retval = LanvirelModEntities.ANT_ARSONIST_WORKER.get().m_20615_(serverWorld);
		retval.m_6518_(serverWorld, serverWorld.m_6436_(retval.m_20183_()), MobSpawnType.BREEDING, null, null);
		return retval;
	}

	/**
	 * The list searched is List.of(), which holds nothing, so every stack yields false.
	 */
	@Override
	public boolean m_6898_(ItemStack stack) {
		return List.of().contains(stack.m_41720_());
	}

	/**
	 * super runs first and m_21203_ follows it on every call.
	 */
	@Override
	public void m_8107_() {
		super.m_8107_();
		this.m_21203_();
	}

	/**
	 * Adds the registered type to Forge's dungeon spawner pool with weight 180. It calls get() on
	 * the registry object, so it can only run once entity registration has happened.
	 */
	public static void init() {
		DungeonHooks.addDungeonMob(LanvirelModEntities.ANT_ARSONIST_WORKER.get(), 180);
	}

	/**
	 * Starts from the Mob defaults and overrides seven attributes.
	 */
	public static AttributeSupplier.Builder createAttributes() {
		AttributeSupplier.Builder builder = Mob.m_21552_();
		builder = builder.m_22268_(Attributes.f_22279_, 0.35);
		builder = builder.m_22268_(Attributes.f_22276_, 35);
		builder = builder.m_22268_(Attributes.f_22284_, 1);
		builder = builder.m_22268_(Attributes.f_22281_, 4);
		builder = builder.m_22268_(Attributes.f_22277_, 60);
		builder = builder.m_22268_(Attributes.f_22278_, 0.1);
		builder = builder.m_22268_(Attributes.f_22282_, 0.2);

		return builder;
	}

	// Procedure animation requests reach the client through the synced ANIMATION value and a sequence counter.
	private String portableProcedureOwner = "";
	/**
	 * setAnimation bumps it on each accepted request, and the client compares it with
	 * portableBuiltinReceived, so sending the same clip name again still restarts the clip.
	 */
	private static final EntityDataAccessor<Integer> PORT_BUILTIN_SEQUENCE = SynchedEntityData.m_135353_(AntArsonistWorkerEntity.class, EntityDataSerializers.f_135028_);
	/**
	 * Last sequence value seen on this side. It starts at 0 to match the synced default.
	 */
	private int portableBuiltinReceived;
	/**
	 * Tick of the latest setAnimation call, with Integer.MIN_VALUE meaning none yet. That sentinel
	 * check also keeps the subtraction in setAnimation from overflowing.
	 */
	private int portableBuiltinLastRequest = Integer.MIN_VALUE;
	/**
	 * True from the start of an attack clip until the attacking controller reports it finished.
	 */
	private boolean portableAttackPlaying;

	/**
	 * Client-side copy step. When the counter has moved, it takes the synced name and clears
	 * portablePreviousProcedure, so procedurePredicate restarts the clip even if the name equals
	 * the last one.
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
	 * Server-side entry for procedure clips. Null, blank and "undefined" become "empty", which
	 * stops the procedure controller. A repeat of the current name within one tick of the previous
	 * call only refreshes the timestamp, so a caller asking every tick keeps a single playthrough
	 * going. Example: "dig" at tick 50 bumps the counter to 1, a repeat at 51 (gap 1) is absorbed,
	 * and a repeat at tick 53 (gap 2 from 51) bumps the counter to 2 and restarts the clip.
	 */
	public void setAnimation(String animation) {
		// A direct call always clears ownership; setControllerAnimation sets it again right after.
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

	private void applyPortableControllerAnimations() {
	}

	/**
	 * Every controller name falls to the default branch. An "empty" request from a named
	 * controller is ignored unless that controller made the current request, so one caller cannot
	 * stop another's clip, while a null or blank controller may always clear. Example: "left"
	 * starts "x" and becomes owner, "right" sending "empty" is dropped, and "left" sending "empty"
	 * clears it.
	 */
	public void setControllerAnimation(String controller, String animation) {
		if (animation == null || animation.isBlank()) animation = "empty";
		String slot = controller == null ? "" : controller;
		switch (slot) {
		
		default -> {
			if ("empty".equals(animation) && !slot.isBlank() && !slot.equals(this.portableProcedureOwner)) return;
			this.setAnimation(animation);
			this.portableProcedureOwner = slot;
		}
	}
	}

	/**
	 * Every controller, including null, gets the single animationprocedure value.
	 */
	public String getControllerAnimation(String controller) {
		if (controller == null) return this.animationprocedure;
		switch (controller) {
		
		default -> {
			return this.animationprocedure;
		}
	}
	}

	private static boolean portableFinished(AnimationController<?> controller) {
		return controller.hasAnimationFinished();
	}

	/**
	 * Stopping and forcing a reset together let the next setAnimation start from frame zero, even
	 * when the same clip was the last one played.
	 */
	private static void portableReset(AnimationController<?> controller) {
		controller.stop();
		controller.forceAnimationReset();
	}

	/**
	 * Every clip name first passes through profileAnimation. "LOOP" loops, "HOLD" plays and holds
	 * the last frame, "DEFAULT" uses thenPlay, and any other mode, such as "PLAY_ONCE", plays once
	 * explicitly.
	 */
	private void portablePlay(AnimationController<?> controller, String clip, String mode) {
		RawAnimation animation;
		switch (mode) {
			case "LOOP" -> animation = RawAnimation.begin().thenLoop(this.profileAnimation(clip));
			case "HOLD" -> animation = RawAnimation.begin().thenPlayAndHold(this.profileAnimation(clip));
			case "DEFAULT" -> animation = RawAnimation.begin().thenPlay(this.profileAnimation(clip));
			default -> animation = RawAnimation.begin().then(this.profileAnimation(clip), Animation.LoopType.PLAY_ONCE);
		}
		controller.setAnimation(animation);
	}

	/**
	 * Yields to any procedure clip by stopping. Otherwise the first matching state wins, in this
	 * order: m_21224_ gives death, m_20072_ gives scurrying, m_20142_ the larvae loop, detected
	 * motion scurrying, and idle is the fallback.
	 */
	private PlayState movementPredicate(AnimationState<AntArsonistWorkerEntity> event) {
		this.profileGuard(event.getController());
		if (!this.animationprocedure.equals("empty"))
			return PlayState.STOP;
		if (this.m_21224_()) {
			this.portablePlay(event.getController(), "animation.antgiant.death", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		if (this.m_20072_()) {
			this.portablePlay(event.getController(), "animation.antgiant.scurrying", "LOOP");
			return PlayState.CONTINUE;
		}
		if (this.m_20142_()) {
			this.portablePlay(event.getController(), "animation.antgiant.larvae", "LOOP");
			return PlayState.CONTINUE;
		}
		if (ultimateAnimationMoving(event.isMoving())) {
			this.portablePlay(event.getController(), "animation.antgiant.scurrying", "LOOP");
			return PlayState.CONTINUE;
		}
		this.portablePlay(event.getController(), "animation.antgiant.idle", "LOOP");
		return PlayState.CONTINUE;
	}

	/**
	 * Detects a swing from m_21324_ and holds it for seven game-time ticks, so a swing seen at
	 * game time 1000 stays flagged until 1007. A playing attack clip is never interrupted. Once it
	 * finishes, the controller is reset and the clip starts again from the beginning if the entity
	 * is still swinging.
	 */
	private PlayState attackingPredicate(AnimationState<AntArsonistWorkerEntity> event) {
		this.profileGuard(event.getController());
		if (this.m_21324_(event.getPartialTick()) > 0f && !this.swinging) {
			this.swinging = true;
			this.lastSwing = this.m_9236_().m_46467_();
		}
		if (this.swinging && this.lastSwing + 7L <= this.m_9236_().m_46467_()) {
			this.swinging = false;
		}
		if (this.portableAttackPlaying && !portableFinished(event.getController()))
			return PlayState.CONTINUE;
		if (this.portableAttackPlaying) {
			this.portableAttackPlaying = false;
			portableReset(event.getController());
		}
		if (this.swinging) {
			this.portableAttackPlaying = true;
			portableReset(event.getController());
			this.portablePlay(event.getController(), "animation.antgiant.attack", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		return PlayState.STOP;
	}

	/**
	 * Name procedurePredicate last started. "empty" forces the next non-empty request to start
	 * fresh.
	 */
	private String portablePreviousProcedure = "empty";
	/**
	 * Plays each request once. A new name resets the controller and starts the clip. Once GeckoLib
	 * reports it finished, animationprocedure goes back to "empty" on this side, which also lets
	 * movementPredicate take over again. An "empty" request resets the controller and stops it.
	 */
	private PlayState procedurePredicate(AnimationState<AntArsonistWorkerEntity> event) {
		this.profileGuard(event.getController());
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

	/**
	 * Counts calls in f_20919_ without calling super and removes the entity with KILLED when the
	 * count reaches 10, giving the death clip ten ticks.
	 */
	@Override
	protected void m_6153_() {
		++f_20919_;
		if (f_20919_ == 10) {
			m_142687_(Entity.RemovalReason.KILLED);
		}
	}

	/**
	 * Reads the synced name directly, unlike animationprocedure, which the client clears when a
	 * clip ends.
	 */
	public String getSyncedAnimation() {
		return this.f_19804_.m_135370_(ANIMATION);
	}

	/**
	 * Preview mode replaces the gameplay controllers. An animated preview gets one controller with
	 * transition 0 that plays the raw name without profile remapping, and a static preview gets
	 * none. Otherwise three controllers with transition 1 run independently and share the particle
	 * handler.
	 */
	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		if (this.geckoPreviewActive()) {
			if (!this.geckoPreviewStatic()) {
				data.add(new AnimationController<>(this, "preview", 0,
				event -> event.setAndContinue(this.geckoPreviewOneShot
						? RawAnimation.begin().thenPlayAndHold(this.geckoPreviewAnimation)
						: RawAnimation.begin().thenLoop(this.geckoPreviewAnimation))));
			}
			return;
		}
//GeckoAnimations begin
data.add(new AnimationController<>(this, "movement", 1, this::movementPredicate)
		.setParticleKeyframeHandler(this::spawnKeyframeParticle));
data.add(new AnimationController<>(this, "attacking", 1, this::attackingPredicate)
		.setParticleKeyframeHandler(this::spawnKeyframeParticle));
data.add(new AnimationController<>(this, "procedure", 1, this::procedurePredicate)
		.setParticleKeyframeHandler(this::spawnKeyframeParticle));
//GeckoAnimations end
	}

	/**
	 * Shared by all instances and threads, so each unknown effect string is logged once per run
	 * instead of at every keyframe.
	 */
	private static final Set<String> UNKNOWN_PARTICLE_EFFECTS = ConcurrentHashMap.newKeySet();

	/**
	 * Effect strings are parsed as resource ids, and only SimpleParticleType entries spawn, at
	 * mid-height with zero velocity. Unparsable ids, unknown ids and particle types that need
	 * extra options all fall to the warning branch.
	 */
	private void spawnKeyframeParticle(ParticleKeyframeEvent<AntArsonistWorkerEntity> event) {
		String effect = event.getKeyframeData().getEffect();
		ResourceLocation id = ResourceLocation.m_135820_(effect);
		if (id != null && BuiltInRegistries.f_257034_.m_7745_(id) instanceof SimpleParticleType particle) {
			this.m_9236_().m_7106_(particle, this.m_20185_(), this.m_20186_() + this.m_20206_() * 0.5D, this.m_20189_(),
					0.0D, 0.0D, 0.0D);
		} else if (UNKNOWN_PARTICLE_EFFECTS.add(effect)) {
			LanvirelMod.LOGGER.warn("Particle keyframe effect \"{}\" in AntArsonistWorker animations is not a registered particle id, so nothing is spawned", effect);
		}
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}

	private static final EntityDataAccessor<String> DYNAMIC_GLOW = SynchedEntityData.m_135353_(AntArsonistWorkerEntity.class, EntityDataSerializers.f_135030_);
	/**
	 * Last raw request and its normalized result, so a repeated request skips the parsing work.
	 */
	private String lastGlowRequest;
	private String lastGlowSelection;
	/**
	 * Keys of the cached glow resource: the synced selection and the profile it was resolved
	 * under.
	 */
	private String cachedGlowKey, cachedGlowProfile;
	private ResourceLocation cachedGlowResource;

	/**
	 * Normalizes the request. Blank or "default" become empty, "none" is kept, and a bare name
	 * like "eyes" becomes "lanvirel:textures/entities/eyes.png". Over 256 characters or unparsable
	 * leaves the current value untouched, and such requests aren't cached. The synced value is
	 * written only when it changes.
	 */
	@Override
	public void setGlowTexture(String texture) {
		String selected;
		// The cache is hit only after a successful normalization. A request rejected by the length
		// or parse checks never updates it.
		if (Objects.equals(texture, lastGlowRequest) && lastGlowSelection != null) {
			selected = lastGlowSelection;
		} else {
			selected = texture == null ? "" : texture.trim();
		if (selected.length() > 256)
			return;
		if (selected.isEmpty() || selected.equalsIgnoreCase("default"))
			selected = "";
		else if (selected.equalsIgnoreCase("none"))
			selected = "none";
		else {
			// Ids that already contain a namespace are left unchanged and only checked by the
			// parse below. Example: "textures/glow" gains only the extension and namespace and
			// becomes "lanvirel:textures/glow.png".
			if (selected.indexOf(':') < 0) {
				if (!selected.startsWith("textures/"))
					selected = "textures/entities/" + selected;
				if (!selected.endsWith(".png"))
					selected += ".png";
				selected = "lanvirel:" + selected;
			}
			if (ResourceLocation.m_135820_(selected) == null)
				return;
		}
			lastGlowRequest = texture;
			lastGlowSelection = selected;
		}
		if (!this.f_19804_.m_135370_(DYNAMIC_GLOW).equals(selected))
			this.f_19804_.m_135381_(DYNAMIC_GLOW, selected);
	}

	/**
	 * Empty storage is reported as "default", which setGlowTexture maps back to "", so a save and
	 * load round trip keeps the default.
	 */
	@Override
	public String getGlowTexture() {
		String value = this.f_19804_.m_135370_(DYNAMIC_GLOW);
		return value.isEmpty() ? "default" : value;
	}

	/**
	 * Recomputed only when the synced selection or the profile changes. An empty selection asks
	 * profileGlow about "none", which it returns unchanged, so the result is null; "none" itself
	 * also gives null. Any other value is normalized as in setGlowTexture and then parsed, and
	 * that parse may also yield null.
	 */
	public ResourceLocation getDynamicGlowResource() {
		String selection = this.f_19804_.m_135370_(DYNAMIC_GLOW);
		String key = selection;
		String profile = this.getModelProfile();
		if (!Objects.equals(key, this.cachedGlowKey) || !Objects.equals(profile, this.cachedGlowProfile)) {
			this.cachedGlowProfile = profile;
			this.cachedGlowKey = key;
			String value = selection;
			if (value.isEmpty()) value = "none";
			if (selection.isEmpty()) value = this.profileGlow(value);
			if (!value.equals("none") && !value.contains(":")) {
				if (!value.startsWith("textures/")) value = "textures/entities/" + value;
				if (!value.endsWith(".png")) value += ".png";
				value = "lanvirel:" + value;
			}
			this.cachedGlowResource = value.equals("none") ? null : ResourceLocation.m_135820_(value);
		}
		return this.cachedGlowResource;
	}

	/**
	 * The empty string is the stored form of the default profile.
	 */
	private static final EntityDataAccessor<String> MODEL_PROFILE = SynchedEntityData.m_135353_(AntArsonistWorkerEntity.class, EntityDataSerializers.f_135030_);
	/**
	 * Profile last seen by profileGuard; a change releases per-controller playback state.
	 */
	private String profileObserved = "default";
	/**
	 * Identity keys, so each controller object is tracked separately.
	 */
	private final Map<Object, String> profileControllers = new IdentityHashMap<>();

	@Override
	public String getModelProfile() {
		String key = this.f_19804_.m_135370_(MODEL_PROFILE);
		return key.isEmpty() ? "default" : key;
	}

	/**
	 * Input is trimmed, and "default" in any letter case folds to "". The default always rewrites
	 * the profile and resets the texture to "antgiant" and the glow to default, even when already
	 * set. The reskin profile does the same resets only when it is not already active. Any other
	 * key is ignored and changes nothing.
	 */
	@Override
	public void setModelProfile(String requested) {
		if (requested == null)
			requested = "";
		requested = requested.trim();
		if (requested.equalsIgnoreCase("default"))
			requested = "";
	switch (requested) {
	case "" -> {
		this.f_19804_.m_135381_(MODEL_PROFILE, requested);
		this.setTexture("antgiant");
		this.setGlowTexture("");
	}
	case "patreon_reskin" -> {
		if (this.f_19804_.m_135370_(MODEL_PROFILE).equals(requested))
			return;
		this.f_19804_.m_135381_(MODEL_PROFILE, requested);
		this.setTexture("antgiant");
		this.setGlowTexture("");
	}
	default -> {
		return;
	}
	}
	}

	/**
	 * In the reskin profile each antgiant clip maps to the termite clip with the same suffix.
	 * Other names, and every name under other profiles, pass through unchanged; null stays null.
	 */
	@Override
	public String profileAnimation(String original) {
		if (original == null) {
			return null;
		}
		switch (this.getModelProfile()) {
		case "patreon_reskin" -> {
			switch (original) {
			case "animation.antgiant.idle" -> {
				return "animation.termite.idle";
			}
			case "animation.antgiant.scurrying" -> {
				return "animation.termite.scurrying";
			}
			case "animation.antgiant.death" -> {
				return "animation.termite.death";
			}
			case "animation.antgiant.attack" -> {
				return "animation.termite.attack";
			}
			case "animation.antgiant.larvae" -> {
				return "animation.termite.larvae";
			}
			default -> {
				return original;
			}
			}
		}
		default -> {
			return original;
		}
		}
	}

	/**
	 * The reskin profile always answers "termiteworker", whatever texture is passed in.
	 */
	public String profileTexture(String original) {
		switch (this.getModelProfile()) {
			case "patreon_reskin" -> {
				return "termiteworker";
			}
			default -> {
				return original;
			}
		}
	}

	public String profileGlow(String original) {
		switch (this.getModelProfile()) {
			default -> {
				return original;
			}
		}
	}

	/**
	 * Called at the top of every predicate. When this controller last ran under a different
	 * profile, it is handed to TotalAnimationController.clear; the first time a controller is
	 * seen, only its profile is recorded. A change of the entity's observed profile also drops the
	 * attack and procedure playback flags, so those clips start again under the new names.
	 */
	private void profileGuard(AnimationController controller) {
		String key = this.getModelProfile();
		String previous = this.profileControllers.get(controller);
		if (previous == null || !previous.equals(key)) this.profileControllers.put(controller, key);
		if (previous != null && !previous.equals(key)) TotalAnimationController.clear(controller);
		if (!key.equals(this.profileObserved)) {
			this.profileObserved = key;
			this.profileRelease("movement");
			this.profileRelease("attacking");
			this.profileRelease("procedure");
		}
	}

	/**
	 * Only attacking and procedure keep playback state; movement has none to drop.
	 */
	private void profileRelease(String controller) {
		if ("attacking".equals(controller)) this.portableAttackPlaying = false;
		if ("procedure".equals(controller)) this.portablePreviousProcedure = "empty";
	}

	/**
	 * Written on the server from NotTamedConditionProcedure every tick. It gates clinging, m_6147_
	 * and wall steering on both sides.
	 */
	private static final EntityDataAccessor<Boolean> CLIMBING_ALLOWED = SynchedEntityData.m_135353_(AntArsonistWorkerEntity.class, EntityDataSerializers.f_135035_);

	public boolean geckoClimbingAllowed() {
		return this.f_19804_.m_135370_(CLIMBING_ALLOWED);
	}

	private boolean evaluateClimbingCondition() {
		return (boolean) NotTamedConditionProcedure.execute(this);
	}

	private static final EntityDataAccessor<Boolean> SPIDER_WALL_CONTACT = SynchedEntityData.m_135353_(AntArsonistWorkerEntity.class, EntityDataSerializers.f_135035_);

	/**
	 * With climbing allowed, wall contact also counts unless m_20159_ is true; otherwise only
	 * super decides.
	 */
	@Override
	public boolean m_6147_() {
		if (!this.geckoClimbingAllowed())
			return super.m_6147_();
		return super.m_6147_() || !this.m_20159_() && this.f_19804_.m_135370_(SPIDER_WALL_CONTACT);
	}

	/**
	 * Read once at class load. When the mod id checked here is loaded, this class's own wall pose
	 * and wall steering are turned off.
	 */
	private static final boolean HAS_AWC_WALL_POSE_API = ModList.get().isLoaded("awcapi");

	public boolean isSpiderWallPoseActive() {
		return !HAS_AWC_WALL_POSE_API && this.isUsingSpiderWallClimb();
	}

	/**
	 * Ordinal of the horizontal Direction of the wall being held, or -1 for none.
	 */
	private static final EntityDataAccessor<Integer> SPIDER_WALL_FACE = SynchedEntityData.m_135353_(AntArsonistWorkerEntity.class, EntityDataSerializers.f_135028_);
	/**
	 * Dead target being waited on, and how many ticks it has been seen dead.
	 */
	private LivingEntity lastDeadAttackTarget;
	private int deadAttackTargetTicks;

	/**
	 * Negative means no wall; other values come from Direction.ordinal() written during the server
	 * tick.
	 */
	public Direction syncedSpiderWallFace() {
		int face = this.f_19804_.m_135370_(SPIDER_WALL_FACE);
		return face < 0 ? null : Direction.m_122376_(face);
	}

	/**
	 * Horizontal direction of the wall from the entity and the free distance to it, from 0 up to
	 * below the 0.125 reach.
	 */
	public record SpiderWallContact(Direction direction, double gap)
	{
	}

	public SpiderWallContact findSpiderWallContact()
	{
		return this.findSpiderWallContact(null);
	}

	/**
	 * For each horizontal direction, the box is expanded 0.125 blocks that way, and
	 * Shapes.m_193135_ gets the collision shapes found there together with a 0.125 offset along
	 * that axis; the absolute result is taken as the gap, and a gap under 0.125 means a wall is in
	 * reach. Example: a wall 0.05 blocks east gives a gap of 0.05, so EAST is chosen unless a
	 * preferred face is also in reach.
	 */
	public SpiderWallContact findSpiderWallContact(Direction preferred)
	{
		AABB box = this.m_20191_();
		Level level = this.m_9236_();
		double reach = 0.125D;
		double nearest = reach;
		Direction wall = null;
		for (Direction direction : Direction.Plane.HORIZONTAL)
		{
			AABB probe = box.m_82363_(direction.m_122429_() * reach, 0.0D, direction.m_122431_() * reach);
			double gap = Math.abs(Shapes.m_193135_(direction.m_122434_(), box, level.m_186434_(this, probe), direction.m_122421_().m_122540_() * reach));
			if (direction == preferred && gap < reach) return new SpiderWallContact(direction, gap);
			if (gap < nearest)
			{
				nearest = gap;
				wall = direction;
			}
		}
		// The preferred face wins while it is in reach; otherwise the nearest horizontal face is used.
		return wall == null ? null : new SpiderWallContact(wall, nearest);
	}

	/**
	 * Needs m_6084_, no m_20159_, synced contact and climbing permission all at once. Every input
	 * is synced or local, so clients get the same answer.
	 */
	public boolean isUsingSpiderWallClimb()
	{
		return this.m_6084_() && !this.m_20159_() && this.f_19804_.m_135370_(SPIDER_WALL_CONTACT) && this.geckoClimbingAllowed();
	}

	// Moves along the wall being clung to, keeping a slight push into it.
	private boolean steerAlongSpiderWall(Vec3 input)
	{
		// Any of these states hands movement back to normal travel, and so does the presence of
		// the pose API mod.
		if (HAS_AWC_WALL_POSE_API || !this.m_21515_() || this.m_20096_() || this.m_20160_() ||
			this.m_20069_() || this.m_20077_() || this.m_21255_() || !this.isUsingSpiderWallClimb())
			return false;
		// Only horizontal input sets the drive, capped at 1, and the speed is capped at 0.20 per
		// call. Below 0.001, normal travel handles the step.
		double drive = Math.min(1.0D, Math.hypot(input.f_82479_, input.f_82481_));
		double speed = Math.min(0.20D, this.m_6113_() * drive);
		if (speed < 0.001D) return false;
		SpiderWallContact contact = this.findSpiderWallContact();
		if (contact == null) return false;
		Direction wall = contact.direction();
		Vec3 look = this.m_20252_(1.0F);
		// The look component along the wall's normal axis is dropped, leaving motion parallel to
		// the wall. Example: a wall to the east with look (0.6, 0.2, 0.77) gives the tangent (0,
		// 0.2, 0.77).
		double tangentX = wall.m_122429_() == 0 ? look.f_82479_ : 0.0D;
		double tangentZ = wall.m_122431_() == 0 ? look.f_82481_ : 0.0D;
		double tangentY = look.f_82480_;
		LivingEntity target = this.m_5448_();
		// A live target above tilts motion upward: the horizontal parts shrink to 65% and 0.25 is
		// added to the vertical part.
		if (target != null && target.m_6084_() && target.m_20186_() > this.m_20186_())
		{
			tangentX *= 0.65D;
			tangentZ *= 0.65D;
			tangentY += 0.25D;
		}
		double tangentLength = Math.sqrt(tangentX * tangentX + tangentY * tangentY + tangentZ * tangentZ);
		// Scales the tangent to the chosen speed. The 0.1 floor keeps near-zero tangents, such as
		// looking straight into the wall, from being blown up. Example: speed 0.2 and length 0.795
		// give a factor of about 0.25, so the step is about (0, 0.05, 0.19) plus the push.
		double factor = speed / Math.max(0.1D, tangentLength);
		// Moving 0.01 past the measured gap keeps the box pressed against the wall, so the next
		// contact probe still finds it.
		double contactPush = contact.gap() + 0.01D;
		this.m_183634_();
		this.m_6478_(MoverType.SELF, new Vec3(
			tangentX * factor + wall.m_122429_() * contactPush,
			tangentY * factor,
			tangentZ * factor + wall.m_122431_() * contactPush));
		// Velocity is zeroed because this move stands in for the physics step, and no velocity
		// should carry into the next tick.
		this.m_20256_(Vec3.f_82478_);
		this.m_267651_(true);
		return true;
	}

	/**
	 * When wall steering applies, it takes over the whole travel step; otherwise super handles the
	 * input.
	 */
	@Override
	public void m_7023_(Vec3 input)
	{
		if (!this.steerAlongSpiderWall(input)) super.m_7023_(input);
	}

	/**
	 * Only a tamed entity with an owner UUID protects anything: the owner itself, and any
	 * OwnableEntity that has the same owner.
	 */
	private boolean isProtectedPetTarget(Entity target)
	{
		if (!this.m_21824_() || target == null) return false;
		UUID owner = this.m_21805_();
		if (owner == null) return false;
		if (owner.equals(target.m_20148_())) return true;
		return target instanceof OwnableEntity owned && owner.equals(owned.m_21805_());
	}

	/**
	 * The same check guards three paths: m_6779_, m_6710_, where a protected target is replaced by
	 * null, and m_7327_, so targeting through these hooks can't aim this entity at its owner or at
	 * the owner's pets.
	 */
	@Override
	public boolean m_6779_(LivingEntity target)
	{
		return !this.isProtectedPetTarget(target) && super.m_6779_(target);
	}

	@Override
	public void m_6710_(@Nullable LivingEntity target)
	{
		super.m_6710_(this.isProtectedPetTarget(target) ? null : target);
	}

	@Override
	public boolean m_7327_(Entity target)
	{
		return !this.isProtectedPetTarget(target) && super.m_7327_(target);
	}

	/**
	 * Runs on the server before super each tick. A Player for whom m_7500_ or m_5833_ is true is
	 * dropped at once. A target with m_21224_ true is kept until the third consecutive tick it is
	 * seen that way and then cleared, and any other state resets the counter. Example: the first
	 * dead tick counts 1, the second 2, and the third reaches 3 and sets the target to null.
	 */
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
		if (target != null && target.m_21224_())
		{
			if (target != this.lastDeadAttackTarget)
			{
				this.lastDeadAttackTarget = target;
				this.deadAttackTargetTicks = 0;
			}
			// The counter stops at 3, so it cannot keep growing while the target stays set.
			if (this.deadAttackTargetTicks < 3) ++this.deadAttackTargetTicks;
			if (this.deadAttackTargetTicks >= 3) this.m_6710_(null);
			return;
		}
		this.lastDeadAttackTarget = null;
		this.deadAttackTargetTicks = 0;
	}

}
