/*
 * Implements a flying monster with one extra hitbox part, filtered and capped damage intake, and
 * GeckoLib animations driven by synced data. Incoming damage passes the type filters in m_6469_,
 * then ultimateDamageHit, which keeps separate immunity windows for hits with and without an
 * attacker. m_6515_ limits each hit through ultimateApplyDamageCap, and hits on the hitbox part
 * re-enter the same path through ultimateHurtBonus. Requests to setAnimation write the clip name
 * and a bumped sequence number into synced data; applyPortableBuiltinAnimation copies the name
 * each tick, and the procedure controller plays it while the movement controller stands down.
 * Every AI goal is also gated by GoToTormentorProcedure, and targets that fail the player or death
 * checks are dropped in clearInvalidAttackTarget.
 */
package net.lanvirel.entity;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.lanvirel.LanvirelMod;
import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.procedures.BossDeathProcedure;
import net.lanvirel.procedures.GlobalDamageImmunityProcedure;
import net.lanvirel.procedures.GoToTormentorProcedure;
import net.lanvirel.procedures.TormentorScorpioidSummonOnEntityTickUpdateProcedure;
import net.lanvirel.procedures.TormentorScorpioidSummonOnInitialEntitySpawnProcedure;
import net.lanvirel.procedures.TormentorVoidlasherSummonEntityDiesProcedure;
import net.lanvirel.procedures.TormentorVoidlasherSummonEntityIsHurtProcedure;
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
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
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
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.goal.BreathAirGoal;
import net.minecraft.world.entity.ai.goal.FollowMobGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.WebBlock;
import net.minecraft.world.level.block.state.BlockState;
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
 * Besides GeoEntity, implements the preview, attack-box and idle-animation interfaces. When
 * preview is active, registerControllers installs only a preview controller instead of the three
 * gameplay controllers.
 */
public class TormentorScorpioidSummonEntity extends Monster implements GeckoPreviewEntity, GeoEntity,
		AttackboxDimensions, IdleAnimationAccess {
	@Override
	public String geckoIdleAnimationName() {
		// The same clip id that movementPredicate plays when no other state matches, so preview
		// idle and in-world idle use one animation.
		return "animation.bloodscorpion.idle";
	}

	@Override
	public void geckoSetPreviewOneShot(boolean oneShot) {
		// Read only inside the preview controller lambda. True plays the preview clip once and
		// holds its last frame; false loops it.
		this.geckoPreviewOneShot = oneShot;
	}

	private boolean geckoPreviewOneShot;
	/**
	 * Three states: null means preview is off, the empty string means preview with no controller
	 * at all, and any other value is the clip the preview controller plays.
	 */
	private String geckoPreviewAnimation = null;
	private float geckoPreviewScale = 1.0F;

	@Override
	public void geckoSetPreviewScale(float scale) {
		this.geckoPreviewScale = scale;
	}

	public float geckoPreviewScale() {
		return this.geckoPreviewScale;
	}

	@Override
	public void geckoPreviewConfigure(String name) {
		// A null name becomes the empty string, so configuring with null still turns preview on,
		// but in the static form with no controller.
		this.geckoPreviewAnimation = name == null ? "" : name;
	}

	@Override
	public boolean geckoPreviewActive() {
		return this.geckoPreviewAnimation != null;
	}

	@Override
	public boolean geckoPreviewStatic() {
		return "".equals(this.geckoPreviewAnimation);
	}

	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData
			.m_135353_(TormentorScorpioidSummonEntity.class, EntityDataSerializers.f_135035_);
	/**
	 * Carries the requested procedure clip name between sides. It is paired with
	 * PORT_BUILTIN_SEQUENCE, so a repeat request for the same name is still noticed.
	 */
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData
			.m_135353_(TormentorScorpioidSummonEntity.class, EntityDataSerializers.f_135030_);
	/**
	 * Defaults to "tormentluster" in m_8097_ and is saved and loaded under the "Texture" key.
	 */
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData
			.m_135353_(TormentorScorpioidSummonEntity.class, EntityDataSerializers.f_135030_);
	/**
	 * Saved under the key "Dataflee_mode", which m_7378_ must match exactly.
	 */
	public static final EntityDataAccessor<Boolean> DATA_flee_mode = SynchedEntityData
			.m_135353_(TormentorScorpioidSummonEntity.class, EntityDataSerializers.f_135035_);
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	/**
	 * swinging and lastSwing together form the 7-tick swing latch in attackingPredicate.
	 */
	private boolean swinging;
	private boolean lastloop;
	private long lastSwing;

	/**
	 * Local copy of the procedure clip, where "empty" means none. movementPredicate stops while
	 * this holds anything else, and procedurePredicate sets it back to "empty" when the clip
	 * finishes.
	 */
	public String animationprocedure = "empty";
	private String procedureControllerRequester = "";

	// Moving when the horizontal displacement since the previous tick is not negligible.
	private boolean ultimateAnimationMoving(boolean timelineMoving) {
		// Compares the current coordinates with the previous-tick coordinate fields. Vertical
		// movement is ignored because flying is passed as false.
		return ultimateActualMotion(timelineMoving, this.m_20185_() - this.f_19854_, this.m_20186_() - this.f_19855_,
				this.m_20189_() - this.f_19856_, false);
	}

	private static boolean ultimateActualMotion(boolean timelineMoving, double dx, double dy, double dz,
			boolean flying) {
		// Any non-finite delta counts as not moving, rather than letting NaN reach the comparison
		// below.
		if (!Double.isFinite(dx) || !Double.isFinite(dy) || !Double.isFinite(dz))
			return false;
		double speed = dx * dx + dz * dz + (flying ? dy * dy : 0.0);
		// The threshold applies to squared distance, so horizontal motion must exceed about 0.001
		// per tick. For example, dx = dz = 0.0005 gives 5.0E-7, which still reads as idle.
		return speed > 1.0E-6D;
	}

	public TormentorScorpioidSummonEntity(PlayMessages.SpawnEntity packet, Level world) {
		// Builds the entity from the registered type; the packet contents are not read.
		this(LanvirelModEntities.TORMENTOR_SCORPIOID_SUMMON.get(), world);
	}

	public TormentorScorpioidSummonEntity(EntityType<TormentorScorpioidSummonEntity> type, Level world) {
		super(type, world);
		// Reserves one id for the entity plus one per part from the shared counter f_19843_, then
		// hands the first id to the m_20234_ override, which numbers the parts id+1 onward. With
		// one part, getAndAdd(2) returning 41 gives the entity 42 and the part 43, and leaves the
		// counter at 43.
		this.m_20234_(f_19843_.getAndAdd(bonusAttackHitboxes.length + 1) + 1);
		updateBonusAttackHitboxPosition();
		// The same per-part call that m_8119_ makes at the start of every tick, applied once after
		// the first placement.
		for (BonusAttackHitbox part : bonusAttackHitboxes) {
			part.m_146867_();
		}
		// Long.MIN_VALUE marks "no yaw sample yet", which makes ultimateSampleVisualYaw start from
		// the supplied body yaw.
		this.ultimateVisualYawTick = Long.MIN_VALUE;
		this.sourcedDamageWindow = new DamageImmunityWindow();
		this.unsourcedDamageWindow = new DamageImmunityWindow();
		f_21364_ = 500;
		m_21557_(false);
		m_274367_(0.6F);
		m_21530_();
		// Works together with the flying navigation from m_6037_ and the m_20242_ override, which
		// forces true.
		this.f_21342_ = new FlyingMoveControl(this, 10, true);

	}

	@Override
	protected void m_8097_() {
		// Defines every synced key, including PORT_BUILTIN_SEQUENCE, which is declared further
		// down. The sequence starts at 0, matching portableBuiltinReceived, so nothing is applied
		// until the first setAnimation. ANIMATION starts as "undefined", which setAnimation treats
		// as "empty".
		super.m_8097_();
		this.f_19804_.m_135372_(PORT_BUILTIN_SEQUENCE, 0);
		this.f_19804_.m_135372_(SHOOT, false);
		this.f_19804_.m_135372_(ANIMATION, "undefined");
		this.f_19804_.m_135372_(TEXTURE, "tormentluster");
		this.f_19804_.m_135372_(DATA_flee_mode, false);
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

	protected PathNavigation m_6037_(Level world) {
		return new FlyingPathNavigation(this, world);
	}

	@Override
	protected void m_8099_() {
		super.m_8099_();
		// The target goal sits in the f_21346_ selector and the remaining goals sit in f_21345_ at
		// priorities 2 to 7. In every goal, both the start check and the continue check also
		// require GoToTormentorProcedure.execute(entity). When that procedure returns false, no
		// listed goal can start and any running one stops.
		this.f_21346_.m_25352_(1, new HurtByTargetGoal(this) {
			public boolean m_8036_() {
				double x = TormentorScorpioidSummonEntity.this.m_20185_();
				double y = TormentorScorpioidSummonEntity.this.m_20186_();
				double z = TormentorScorpioidSummonEntity.this.m_20189_();
				Entity entity = TormentorScorpioidSummonEntity.this;
				Level world = TormentorScorpioidSummonEntity.this.m_9236_();
				return super.m_8036_() && GoToTormentorProcedure.execute(entity);
			}

			public boolean m_8045_() {
				double x = TormentorScorpioidSummonEntity.this.m_20185_();
				double y = TormentorScorpioidSummonEntity.this.m_20186_();
				double z = TormentorScorpioidSummonEntity.this.m_20189_();
				Entity entity = TormentorScorpioidSummonEntity.this;
				Level world = TormentorScorpioidSummonEntity.this.m_9236_();
				return super.m_8045_() && GoToTormentorProcedure.execute(entity);
			}
		}.m_26044_());
		this.f_21345_.m_25352_(2, new MeleeAttackGoal(this, 2.0, false) {
			// Returns a fixed 100.0 for every target, in place of a value worked out from the
			// entities.
			protected double m_6639_(LivingEntity entity) {
				return 100.0;
			}

			@Override
			public boolean m_8036_() {
				double x = TormentorScorpioidSummonEntity.this.m_20185_();
				double y = TormentorScorpioidSummonEntity.this.m_20186_();
				double z = TormentorScorpioidSummonEntity.this.m_20189_();
				Entity entity = TormentorScorpioidSummonEntity.this;
				Level world = TormentorScorpioidSummonEntity.this.m_9236_();
				return super.m_8036_() && GoToTormentorProcedure.execute(entity);
			}

			@Override
			public boolean m_8045_() {
				double x = TormentorScorpioidSummonEntity.this.m_20185_();
				double y = TormentorScorpioidSummonEntity.this.m_20186_();
				double z = TormentorScorpioidSummonEntity.this.m_20189_();
				Entity entity = TormentorScorpioidSummonEntity.this;
				Level world = TormentorScorpioidSummonEntity.this.m_9236_();
				return super.m_8045_() && GoToTormentorProcedure.execute(entity);
			}
		});
		this.f_21345_.m_25352_(3, new BreathAirGoal(this) {
			@Override
			public boolean m_8036_() {
				double x = TormentorScorpioidSummonEntity.this.m_20185_();
				double y = TormentorScorpioidSummonEntity.this.m_20186_();
				double z = TormentorScorpioidSummonEntity.this.m_20189_();
				Entity entity = TormentorScorpioidSummonEntity.this;
				Level world = TormentorScorpioidSummonEntity.this.m_9236_();
				return super.m_8036_() && GoToTormentorProcedure.execute(entity);
			}

			@Override
			public boolean m_8045_() {
				double x = TormentorScorpioidSummonEntity.this.m_20185_();
				double y = TormentorScorpioidSummonEntity.this.m_20186_();
				double z = TormentorScorpioidSummonEntity.this.m_20189_();
				Entity entity = TormentorScorpioidSummonEntity.this;
				Level world = TormentorScorpioidSummonEntity.this.m_9236_();
				return super.m_8045_() && GoToTormentorProcedure.execute(entity);
			}
		});
		// Follows other mobs at speed 1, with both distance arguments set to 50.
		this.f_21345_.m_25352_(4, new FollowMobGoal(this, 1, (float) 50, (float) 50) {
			@Override
			public boolean m_8036_() {
				double x = TormentorScorpioidSummonEntity.this.m_20185_();
				double y = TormentorScorpioidSummonEntity.this.m_20186_();
				double z = TormentorScorpioidSummonEntity.this.m_20189_();
				Entity entity = TormentorScorpioidSummonEntity.this;
				Level world = TormentorScorpioidSummonEntity.this.m_9236_();
				return super.m_8036_() && GoToTormentorProcedure.execute(entity);
			}

			@Override
			public boolean m_8045_() {
				double x = TormentorScorpioidSummonEntity.this.m_20185_();
				double y = TormentorScorpioidSummonEntity.this.m_20186_();
				double z = TormentorScorpioidSummonEntity.this.m_20189_();
				Entity entity = TormentorScorpioidSummonEntity.this;
				Level world = TormentorScorpioidSummonEntity.this.m_9236_();
				return super.m_8045_() && GoToTormentorProcedure.execute(entity);
			}
		});
		this.f_21345_.m_25352_(5, new RandomStrollGoal(this, 1.5, 20) {
			@Override
			protected Vec3 m_7037_() {
				RandomSource random = TormentorScorpioidSummonEntity.this.m_217043_();

				// Each axis offset is (r * 2 - 1) * 16 for a fresh random r, so r = 0.75 adds 8
				// and r = 0.25 subtracts 8. The vertical axis is included because the entity
				// flies.
				double dir_x = TormentorScorpioidSummonEntity.this.m_20185_() + ((random.m_188501_() * 2 - 1) * 16);

				double dir_y = TormentorScorpioidSummonEntity.this.m_20186_() + ((random.m_188501_() * 2 - 1) * 16);

				double dir_z = TormentorScorpioidSummonEntity.this.m_20189_() + ((random.m_188501_() * 2 - 1) * 16);

				return new Vec3(dir_x, dir_y, dir_z);

			}

			@Override
			public boolean m_8036_() {
				double x = TormentorScorpioidSummonEntity.this.m_20185_();
				double y = TormentorScorpioidSummonEntity.this.m_20186_();
				double z = TormentorScorpioidSummonEntity.this.m_20189_();
				Entity entity = TormentorScorpioidSummonEntity.this;
				Level world = TormentorScorpioidSummonEntity.this.m_9236_();
				return super.m_8036_() && GoToTormentorProcedure.execute(entity);
			}

			@Override
			public boolean m_8045_() {
				double x = TormentorScorpioidSummonEntity.this.m_20185_();
				double y = TormentorScorpioidSummonEntity.this.m_20186_();
				double z = TormentorScorpioidSummonEntity.this.m_20189_();
				Entity entity = TormentorScorpioidSummonEntity.this;
				Level world = TormentorScorpioidSummonEntity.this.m_9236_();
				return super.m_8045_() && GoToTormentorProcedure.execute(entity);
			}
		});
		this.f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, (float) 100) {
			@Override
			public boolean m_8036_() {
				double x = TormentorScorpioidSummonEntity.this.m_20185_();
				double y = TormentorScorpioidSummonEntity.this.m_20186_();
				double z = TormentorScorpioidSummonEntity.this.m_20189_();
				Entity entity = TormentorScorpioidSummonEntity.this;
				Level world = TormentorScorpioidSummonEntity.this.m_9236_();
				return super.m_8036_() && GoToTormentorProcedure.execute(entity);
			}

			@Override
			public boolean m_8045_() {
				double x = TormentorScorpioidSummonEntity.this.m_20185_();
				double y = TormentorScorpioidSummonEntity.this.m_20186_();
				double z = TormentorScorpioidSummonEntity.this.m_20189_();
				Entity entity = TormentorScorpioidSummonEntity.this;
				Level world = TormentorScorpioidSummonEntity.this.m_9236_();
				return super.m_8045_() && GoToTormentorProcedure.execute(entity);
			}
		});
		this.f_21345_.m_25352_(7, new RandomLookAroundGoal(this) {
			@Override
			public boolean m_8036_() {
				double x = TormentorScorpioidSummonEntity.this.m_20185_();
				double y = TormentorScorpioidSummonEntity.this.m_20186_();
				double z = TormentorScorpioidSummonEntity.this.m_20189_();
				Entity entity = TormentorScorpioidSummonEntity.this;
				Level world = TormentorScorpioidSummonEntity.this.m_9236_();
				return super.m_8036_() && GoToTormentorProcedure.execute(entity);
			}

			@Override
			public boolean m_8045_() {
				double x = TormentorScorpioidSummonEntity.this.m_20185_();
				double y = TormentorScorpioidSummonEntity.this.m_20186_();
				double z = TormentorScorpioidSummonEntity.this.m_20189_();
				Entity entity = TormentorScorpioidSummonEntity.this;
				Level world = TormentorScorpioidSummonEntity.this.m_9236_();
				return super.m_8045_() && GoToTormentorProcedure.execute(entity);
			}
		});
	}

	@Override
	public MobType m_6336_() {
		return MobType.f_21642_;
	}

	@Override
	public boolean m_6785_(double d) {
		return false;
	}

	@Override
	public SoundEvent m_7515_() {
		// Looks the sound up by id on every call rather than caching it.
		return (SoundEvent) ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("lanvirel:creepy_arthropod_large"));
	}

	@Override
	public SoundEvent m_7975_(DamageSource ds) {
		return (SoundEvent) ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("lanvirel:heartbeats"));
	}

	@Override
	public SoundEvent m_5592_() {
		// An id without a namespace resolves in the minecraft namespace, unlike the two lanvirel
		// ids above.
		return (SoundEvent) ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.wither.death"));
	}

	@Override
	public boolean m_142535_(float l, float d, DamageSource source) {
		return false;
	}

	@Override
	public boolean m_6469_(DamageSource source, float amount) {
		// Runs before any filtering, so the procedure sees every incoming hit, including the ones
		// rejected just below.
		TormentorVoidlasherSummonEntityIsHurtProcedure
				.execute(source.m_7639_());
		if (source.m_276093_(DamageTypes.f_268631_)) {
			return false;
		}
		// Potions and effect clouds are matched by the direct entity of the source, whatever their
		// damage type.
		if (source.m_7640_() instanceof ThrownPotion || source.m_7640_() instanceof AreaEffectCloud) {
			return false;
		}
		// Together with the checks around it, eight damage types are refused outright, so they
		// never touch the immunity windows.
		if (source.m_276093_(DamageTypes.f_268671_)) {
			return false;
		}
		if (source.m_276093_(DamageTypes.f_268585_)) {
			return false;
		}
		if (source.m_276093_(DamageTypes.f_268722_)) {
			return false;
		}
		if (source.m_276093_(DamageTypes.f_268450_)) {
			return false;
		}
		if (source.m_276093_(DamageTypes.f_268565_)) {
			return false;
		}
		if (source.m_276093_(DamageTypes.f_268493_)) {
			return false;
		}
		if (source.m_276093_(DamageTypes.f_268641_)) {
			return false;
		}
		// Only damage that passes every filter reaches the immunity-window logic.
		return this.ultimateDamageHit(source, amount);
	}

	@Override
	public void m_6667_(DamageSource source) {
		super.m_6667_(source);
		// Runs after the inherited handling, with the position and the attacker of the killing
		// source.
		TormentorVoidlasherSummonEntityDiesProcedure.execute(this.m_9236_(), this.m_20185_(), this.m_20186_(),
				this.m_20189_(), source.m_7639_());
	}

	@Override
	public SpawnGroupData m_6518_(ServerLevelAccessor world, DifficultyInstance difficulty, MobSpawnType reason,
			@Nullable SpawnGroupData livingdata, @Nullable CompoundTag tag) {
		SpawnGroupData retval = super.m_6518_(world, difficulty, reason, livingdata, tag);
		// Called after the inherited setup, so the procedure can override what it set.
		TormentorScorpioidSummonOnInitialEntitySpawnProcedure.execute(world, this.m_20185_(), this.m_20186_(), this.m_20189_(), this);
		return retval;
	}

	@Override
	public void m_7380_(CompoundTag compound) {
		super.m_7380_(compound);
		// Saves the synced values; each key written here must match the one read in m_7378_.
		compound.m_128359_("Texture", this.getTexture());
		compound.m_128379_("Dataflee_mode", this.f_19804_.m_135370_(DATA_flee_mode));
		compound.m_128359_("AnimationProcedure", this.f_19804_.m_135370_(ANIMATION));
	}

	@Override
	public void m_7378_(CompoundTag compound) {
		super.m_7378_(compound);
		// Each key is optional, so data without it keeps the default set in m_8097_.
		if (compound.m_128441_("Texture"))
			this.setTexture(compound.m_128461_("Texture"));
		if (compound.m_128441_("AnimationProcedure"))
			this.f_19804_.m_135381_(ANIMATION, compound.m_128461_("AnimationProcedure"));
		if (compound.m_128441_("Dataflee_mode"))
			this.f_19804_.m_135381_(DATA_flee_mode, compound.m_128471_("Dataflee_mode"));
	}

	@Override
	public void m_6075_() {
		// Target cleanup runs on the side where m_5776_ is false, before the inherited tick, so
		// the AI does not act on a stale target during that tick.
		if (!this.m_9236_().m_5776_())
			clearInvalidAttackTarget();
		super.m_6075_();
		// Copies the synced animation request after the inherited tick, on the side where the
		// GeckoLib controllers run.
		if (this.m_9236_().m_5776_()) {
			applyPortableControllerAnimations();
			applyPortableBuiltinAnimation();
		}
		// Runs on both sides, every tick.
		TormentorScorpioidSummonOnEntityTickUpdateProcedure.execute(this.m_9236_(), this.m_20185_(), this.m_20186_(),
				this.m_20189_(), this);
		this.m_6210_();
	}

	@Override
	public EntityDimensions m_6972_(Pose p_33597_) {
		// A scale factor of 1 leaves the inherited dimensions unchanged.
		return super.m_6972_(p_33597_).m_20388_((float) 1);
	}

	/**
	 * Left empty, so none of the inherited handling for this call runs.
	 */
	@Override
	protected void m_7840_(double y, boolean onGroundIn, BlockState state, BlockPos pos) {
	}

	@Override
	public void m_20242_(boolean ignored) {
		// Ignores the argument and always passes true; m_8107_ reasserts it after its own
		// inherited work.
		super.m_20242_(true);
	}

	@Override
	public void m_8107_() {
		super.m_8107_();
		this.m_20242_(true);
	}

	public static void init() {
	}

	public static AttributeSupplier.Builder createAttributes() {
		// Starts from the Mob base builder and overrides seven attribute base values.
		AttributeSupplier.Builder builder = Mob.m_21552_();
		builder = builder.m_22268_(Attributes.f_22279_, 0.3);
		builder = builder.m_22268_(Attributes.f_22276_, 450);
		builder = builder.m_22268_(Attributes.f_22284_, 20);
		builder = builder.m_22268_(Attributes.f_22281_, 60);
		builder = builder.m_22268_(Attributes.f_22277_, 200);
		builder = builder.m_22268_(Attributes.f_22278_, 1.10);
		builder = builder.m_22268_(Attributes.f_22280_, 0.3);
		return builder;
	}

	/**
	 * Name of the controller that last set the procedure clip through setControllerAnimation.
	 * setAnimation clears it, so a direct setAnimation call leaves no owner.
	 */
	private String portableProcedureOwner = "";
	/**
	 * Bumped on every accepted setAnimation. A change in this number, not in ANIMATION, is what
	 * makes applyPortableBuiltinAnimation take the name, so requesting the same clip twice replays
	 * it.
	 */
	private static final EntityDataAccessor<Integer> PORT_BUILTIN_SEQUENCE = SynchedEntityData
			.m_135353_(TormentorScorpioidSummonEntity.class, EntityDataSerializers.f_135028_);
	private int portableBuiltinReceived;
	/**
	 * Tick count of the last setAnimation request; Integer.MIN_VALUE means there has been none.
	 */
	private int portableBuiltinLastRequest = Integer.MIN_VALUE;
	private boolean portableAttackPlaying;

	public void applyPortableBuiltinAnimation() {
		// Acts only when the sequence differs from the last one seen. Resetting
		// portablePreviousProcedure makes procedurePredicate restart the clip even when the name
		// is unchanged.
		int sequence = this.f_19804_.m_135370_(PORT_BUILTIN_SEQUENCE);
		if (sequence == this.portableBuiltinReceived)
			return;
		this.portableBuiltinReceived = sequence;
		this.animationprocedure = this.f_19804_.m_135370_(ANIMATION);
		this.portablePreviousProcedure = "empty";
	}

	public void setAnimation(String animation) {
		this.portableProcedureOwner = "";
		// Null, blank and the initial "undefined" all normalise to "empty", the value every
		// predicate treats as no clip.
		if (animation == null || animation.isBlank() || animation.equals("undefined"))
			animation = "empty";
		// A repeat of the current clip within one tick of the previous request is dropped, but it
		// still refreshes the timestamp. For example, requests at ticks 100, 101 and 102 bump the
		// sequence only once, while a further request at 104 is two ticks after 102 and replays.
		if (animation.equals(this.animationprocedure) && this.portableBuiltinLastRequest != Integer.MIN_VALUE
				&& this.f_19797_ - this.portableBuiltinLastRequest <= 1) {
			this.portableBuiltinLastRequest = this.f_19797_;
			return;
		}
		this.portableBuiltinLastRequest = this.f_19797_;
		this.animationprocedure = animation;
		this.portablePreviousProcedure = "empty";
		this.f_19804_.m_135381_(ANIMATION, animation);
		// The bump is what the other side watches, so it must happen on every accepted request.
		this.f_19804_.m_135381_(PORT_BUILTIN_SEQUENCE, this.f_19804_.m_135370_(PORT_BUILTIN_SEQUENCE) + 1);
	}

	private void applyPortableControllerAnimations() {
	}

	public void setControllerAnimation(String controllerName, String animationName) {
		if (animationName == null || animationName.isBlank())
			animationName = "empty";
		String controller = controllerName == null ? "" : controllerName;
		// Every controller name takes the default branch. A null name becomes "" and a blank clip
		// becomes "empty".
		switch (controller) {
			default -> {
				// Only the controller that started the procedure animation may clear it.
				if ("empty".equals(animationName) && !controller.isBlank()
						&& !controller.equals(this.portableProcedureOwner))
					return;
				this.setAnimation(animationName);
				// Set after setAnimation, because setAnimation clears the owner.
				this.portableProcedureOwner = controller;
			}
		}
	}

	public String getControllerAnimation(String controllerName) {
		// Every controller name, null included, reads the single shared procedure clip.
		if (controllerName == null)
			return this.animationprocedure;
		String controller = controllerName;
		switch (controller) {
			default -> {
				return this.animationprocedure;
			}
		}
	}

	private static boolean portableFinished(AnimationController<?> controller) {
		return controller.hasAnimationFinished();
	}

	private static void portableReset(AnimationController<?> controller) {
		// Stopping and then forcing a reset makes the next setAnimation start from the clip's
		// first frame instead of resuming.
		controller.stop();
		controller.forceAnimationReset();
	}

	private void portablePlay(AnimationController<?> controller, String name, String loop) {
		// "PLAY_ONCE", and any string not listed, falls to the default branch. "DEFAULT" uses
		// thenPlay, which leaves the loop type to the animation's own setting.
		controller.setAnimation(switch (loop) {
			case "LOOP" -> RawAnimation.begin().thenLoop(name);
			case "HOLD" -> RawAnimation.begin().thenPlayAndHold(name);
			case "DEFAULT" -> RawAnimation.begin().thenPlay(name);
			default -> RawAnimation.begin().then(name, Animation.LoopType.PLAY_ONCE);
		});
	}

	private PlayState movementPredicate(AnimationState<TormentorScorpioidSummonEntity> event) {
		// Checks run in order and the first match wins: an active procedure clip stops this
		// controller, followed by the m_21224_, m_6144_ and m_20142_ states, then chase while
		// m_5912_ holds and the entity is moving, and finally the looping idle.
		if (!(animationprocedure).equals("empty"))
			return PlayState.STOP;
		if (this.m_21224_()) {
			this.portablePlay(event.getController(), "animation.bloodscorpion.idle", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		if (this.m_6144_()) {
			this.portablePlay(event.getController(), "animation.bloodscorpion.ground", "LOOP");
			return PlayState.CONTINUE;
		}
		if (this.m_20142_()) {
			this.portablePlay(event.getController(), "animation.bloodscorpion.crawl", "LOOP");
			return PlayState.CONTINUE;
		}
		if (this.m_5912_()
				&& (this.ultimateAnimationMoving(event.isMoving()))) {
			this.portablePlay(event.getController(), "animation.bloodscorpion.chase", "LOOP");
			return PlayState.CONTINUE;
		}
		this.portablePlay(event.getController(), "animation.bloodscorpion.idle", "LOOP");
		return PlayState.CONTINUE;
	}

	private PlayState attackingPredicate(AnimationState<TormentorScorpioidSummonEntity> event) {
		// A positive m_21324_ value opens a latch stamped with the game time. The latch closes 7
		// ticks later, so a swing seen at time 200 stays latched until the check at 207.
		if (this.m_21324_(event.getPartialTick()) > 0f && !this.swinging) {
			this.swinging = true;
			this.lastSwing = this.m_9236_().m_46467_();
		}
		if (this.swinging && this.lastSwing + 7L <= this.m_9236_().m_46467_())
			this.swinging = false;
		// Once started, the attack clip always runs to its end before this controller reacts to
		// anything else.
		if (this.portableAttackPlaying && !portableFinished(event.getController()))
			return PlayState.CONTINUE;
		if (this.portableAttackPlaying) {
			this.portableAttackPlaying = false;
			portableReset(event.getController());
		}
		// Still within the 7-tick latch, so the clip restarts from its first frame.
		if (this.swinging) {
			this.portableAttackPlaying = true;
			portableReset(event.getController());
			this.portablePlay(event.getController(), "animation.bloodscorpion.attack", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		return PlayState.STOP;
	}

	/**
	 * The last clip procedurePredicate started. Setting it to "empty" forces a restart on the next
	 * evaluation.
	 */
	private String portablePreviousProcedure = "empty";

	private PlayState procedurePredicate(AnimationState<TormentorScorpioidSummonEntity> event) {
		String requested = this.animationprocedure;
		// No request, so the controller is reset and released, which lets movementPredicate
		// resume.
		if (requested.equals("empty")) {
			this.portablePreviousProcedure = "empty";
			portableReset(event.getController());
			return PlayState.STOP;
		}
		// A new name, or a restart forced by setAnimation or applyPortableBuiltinAnimation, resets
		// the controller and plays the clip with its own loop setting.
		if (!requested.equals(this.portablePreviousProcedure)) {
			portableReset(event.getController());
			this.portablePlay(event.getController(), requested, "DEFAULT");
			this.portablePreviousProcedure = requested;
			return PlayState.CONTINUE;
		}
		// On completion the local request is cleared, so movementPredicate takes over. The synced
		// ANIMATION value is left as it was.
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
		// Counts up on every call and acts only when the count reaches exactly 100. Removal comes
		// first and BossDeathProcedure runs afterwards with the final position.
		++this.f_20919_;
		if (this.f_20919_ == 100) {
			this.m_142687_(Entity.RemovalReason.KILLED);
			BossDeathProcedure.execute(this.m_9236_(), this.m_20185_(), this.m_20186_(), this.m_20189_(),
					this);
		}
	}

	public String getSyncedAnimation() {
		// Can differ from animationprocedure, which procedurePredicate clears locally when a clip
		// ends.
		return this.f_19804_.m_135370_(ANIMATION);
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		// In preview mode the three gameplay controllers are never registered. A static preview
		// registers no controller at all.
		if (geckoPreviewActive()) {
			if (!geckoPreviewStatic())
				data.add(new AnimationController<>(this, "preview", 0, event -> event.setAndContinue(
						geckoPreviewOneShot ? RawAnimation.begin().thenPlayAndHold(geckoPreviewAnimation)
								: RawAnimation.begin().thenLoop(geckoPreviewAnimation))));
			return;
		}
		// All three controllers use a 3-tick transition and share the same particle keyframe
		// handler.
		data.add(
				new AnimationController<>(this, "movement", 3, this::movementPredicate)
						.setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new AnimationController<>(this, "attacking", 3, this::attackingPredicate)
				.setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new AnimationController<>(this, "procedure", 3, this::procedurePredicate)
				.setParticleKeyframeHandler(this::spawnKeyframeParticle));
	}

	/**
	 * Static and concurrent, so it is shared by every instance, and each unknown effect name is
	 * logged only once per run.
	 */
	private static final Set<String> UNKNOWN_PARTICLE_EFFECTS = ConcurrentHashMap.newKeySet();

	private void spawnKeyframeParticle(ParticleKeyframeEvent<TormentorScorpioidSummonEntity> event) {
		final String effect = event.getKeyframeData().getEffect();
		// A string that m_135820_ cannot parse gives null, which falls through to the warning
		// branch.
		ResourceLocation id = ResourceLocation.m_135820_(effect);
		// Only SimpleParticleType entries can be spawned this way. A registered particle that
		// needs options also goes to the warning branch.
		if (id != null && BuiltInRegistries.f_257034_
				.m_7745_(id) instanceof SimpleParticleType particle) {
			// Spawns at half the entity's height, with zero velocity in all three axes.
			this.m_9236_().m_7106_(particle, this.m_20185_(), this.m_20186_() + this.m_20206_() * 0.5, this.m_20189_(), 0,
					0, 0);
		} else if (UNKNOWN_PARTICLE_EFFECTS.add(effect)) {
			LanvirelMod.LOGGER.warn(
					"Particle keyframe effect \"{}\" in TormentorScorpioidSummon animations is not a registered particle id, so nothing is spawned",
					effect);
		}
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}

	@Override
	public Entity geckoRendererBonusHitbox() {
		// Returns the live part held in slot 0 of the array.
		return bonusAttackHitboxes[0];
	}

	/**
	 * A single 8 by 8 part with zero offset and a multiplier of 1. Its empty bone name makes
	 * boneActive true from construction. As a field initializer it only exists after the
	 * superclass constructor returns.
	 */
	private final BonusAttackHitbox[] bonusAttackHitboxes = new BonusAttackHitbox[] {
			new BonusAttackHitbox(this, "", 8f, 8f, 0, 0, 0, 1f, "", "") };
	/**
	 * True while ultimateHurtBonus is forwarding a part hit. The previous value is restored in a
	 * finally block, so nested forwards unwind correctly.
	 */
	private boolean ultimateForwardingBonusDamage;
	private long ultimateVisualYawTick;
	private float ultimateVisualYawPrevious;
	private float ultimateVisualYawCurrent;
	private final DamageImmunityWindow sourcedDamageWindow;
	private final DamageImmunityWindow unsourcedDamageWindow;
	/**
	 * The window whose state was last loaded into the inherited timer; it is restored to its
	 * earlier value when each ultimateDamageHit call ends.
	 */
	private DamageImmunityWindow currentDamageWindow;
	/**
	 * Identifies which dead target deadAttackTargetTicks is counting for, so a new target restarts
	 * the count.
	 */
	private LivingEntity lastDeadAttackTarget;
	private int deadAttackTargetTicks;
	public boolean isMultipartEntity() {
		return true;
	}

	public PartEntity<?>[] getParts() {
		// Returns the array itself, the same one that m_20234_ renumbers and that the movement
		// code repositions.
		return bonusAttackHitboxes;
	}

	@Override
	public void m_20234_(int id) {
		super.m_20234_(id);
		// Any call made during the superclass constructor runs before the array field is
		// initialised and sees null.
		if (bonusAttackHitboxes == null) {
			return;
		}
		for (int i = 0; i < bonusAttackHitboxes.length; i++) {
			// Keeps each part's id directly after the parent's, matching the block of ids the
			// constructor reserved.
			bonusAttackHitboxes[i].m_20234_(id + i + 1);
		}
	}

	@Override
	public void m_6034_(double x, double y, double z) {
		super.m_6034_(x, y, z);
		// Moves the parts on every position change, not only during a tick.
		updateBonusAttackHitboxPosition();
	}

	private void updateBonusAttackHitboxPosition() {
		// Null during the superclass constructor, for the same reason as in m_20234_.
		if (bonusAttackHitboxes == null) {
			return;
		}
		// Rotates each part's right and forward offsets by f_20883_. For example, at 90 degrees
		// sin is 1 and cos is 0, so x becomes the parent x minus forward and z becomes the parent
		// z minus right. With this entity's zero offsets the part sits exactly on the parent.
		double yawRadians = Math.toRadians(this.f_20883_);
		double sin = Math.sin(yawRadians);
		double cos = Math.cos(yawRadians);
		for (BonusAttackHitbox part : bonusAttackHitboxes) {
			part.m_6034_(this.m_20185_() - cos * part.right - sin * part.forward, this.m_20186_() + part.up,
					this.m_20189_() - sin * part.right + cos * part.forward);
		}
	}

	@Override
	public void m_8119_() {
		// The per-part call runs before the inherited tick; repositioning runs after it, so the
		// part follows the position reached during this tick.
		for (BonusAttackHitbox part : bonusAttackHitboxes) {
			part.m_146867_();
		}
		super.m_8119_();
		updateBonusAttackHitboxPosition();
	}

	/**
	 * A hitbox attached to the parent that holds no saved or synced state of its own; it passes
	 * hits and interactions to the parent when active.
	 */
	private static final class BonusAttackHitbox extends PartEntity<TormentorScorpioidSummonEntity>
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
		private Vec3 worldPose;

		@Override
		public LivingEntity attackboxParent() {
			return this.getParent();
		}

		private String ordinaryPoseClip = "";
		private Vec3 blendFrom;
		private Vec3 movementPose;
		private String sampledOverlay = "";
		private double sampledOverlayTime;
		private Vec3 pose;

		private BonusAttackHitbox(TormentorScorpioidSummonEntity parent, String name, float width, float height,
				double right, double up, double forward, float damageMultiplier, String bone, String controller) {
			super(parent);
			this.name = name;
			this.bone = bone;
			this.controller = controller;
			// An empty bone name makes the part active immediately; a named bone starts inactive.
			this.boneActive = bone.isEmpty();
			this.size = EntityDimensions.m_20398_(width, height);
			this.right = right;
			this.up = up;
			this.forward = forward;
			this.damageMultiplier = damageMultiplier;
			m_6210_();
		}

		@Override
		public String attackboxName() {
			return name;
		}

		@Override
		public float attackboxDamageMultiplier() {
			return damageMultiplier;
		}

		@Override
		public EntityDimensions m_6972_(Pose pose) {
			// Falls back when size is still null, which happens if the superclass constructor asks
			// for dimensions before this field is assigned.
			return size == null ? super.m_6972_(pose) : size;
		}

		@Override
		public boolean m_6087_() {
			// Acts as the gate for interaction and damage below, so nothing reaches the parent
			// once it fails m_6084_.
			return boneActive && getParent().m_6084_();
		}

		@Override
		public boolean m_6094_() {
			return false;
		}

		@Override
		public boolean m_7306_(Entity entity) {
			// Treating the parent as the same entity keeps the part and its parent from being
			// counted as two separate entities against each other.
			return this == entity || getParent() == entity;
		}

		@Override
		public InteractionResult m_6096_(Player player, InteractionHand hand) {
			return m_6087_() ? getParent().m_6096_(player, hand) : InteractionResult.PASS;
		}

		@Override
		public InteractionResult m_7111_(Player player, Vec3 location, InteractionHand hand) {
			if (!m_6087_()) {
				return InteractionResult.PASS;
			}
			// Shifts the location by the part's offset from the parent. A location of (0, 1, 0) on
			// a part sitting 2 above its parent becomes (0, 3, 0).
			return getParent().m_7111_(player,
					location.m_82520_(this.m_20185_() - getParent().m_20185_(), this.m_20186_() - getParent().m_20186_(),
							this.m_20189_() - getParent().m_20189_()),
					hand);
		}

		@Override
		public boolean m_6469_(DamageSource source, float amount) {
			if (!m_6087_() || !AttackboxDimensions.canReceiveAttack(this, source)) {
				return false;
			}
			// The try-with-resources closes the part-hit marker even if the forward throws. The
			// multiplier scales the amount first, so 0.5 would turn 12 into 6.
			try (AttackboxDimensions.PartHit hit = AttackboxDimensions.PartHit.open(this)) {
				return getParent().ultimateHurtBonus(source, amount * damageMultiplier);
			}
		}

		// Pushes on the hitbox are forwarded to the parent as knockback.
		@Override
		public void m_5997_(double x, double y, double z) {
			// Only horizontal push counts. A push of (3, 0, 4) gives a length of 5 and passes (5,
			// -3, -4) to the parent; vertical push is dropped.
			double length = Math.sqrt(x * x + z * z);
			if (length > 0 && getParent().m_6084_()) {
				getParent().m_147240_(length, -x, -z);
			}
		}

		/**
		 * The part carries no synced data and no saved state, so these three hooks stay empty.
		 */
		@Override
		protected void m_8097_() {
		}

		@Override
		protected void m_7378_(CompoundTag input) {
		}

		@Override
		protected void m_7380_(CompoundTag output) {
		}

		@Override
		public boolean m_142391_() {
			return false;
		}
	}

	public boolean ultimateHurtBonus(DamageSource source, float amount) {
		boolean previous = this.ultimateForwardingBonusDamage;
		this.ultimateForwardingBonusDamage = true;
		try {
			// Goes through the parent's full damage path, including the filters, the windows and
			// the cap, so a part hit cannot bypass them.
			boolean accepted = this.m_6469_(source, amount);
			// Only on the side where m_5776_ is false, and only for an accepted positive hit from
			// a living attacker other than this entity.
			if (!this.m_9236_().m_5776_() && accepted && amount > 0.0F
					&& source.m_7639_() instanceof LivingEntity attacker && attacker != this) {
				attacker.m_21335_(this);
			}
			return accepted;
		} finally {
			this.ultimateForwardingBonusDamage = previous;
		}
	}

	// Turns the rendered body yaw towards the real body yaw at a limited rate per tick.
	public float ultimateSampleVisualYaw(float partialTick, float bodyYaw) {
		// While not alive, in the m_5803_ state or in the m_20159_ state, the real body yaw is
		// returned directly and sampling restarts afterwards.
		if (!this.m_6084_() || this.m_5803_() || this.m_20159_()) {
			this.ultimateVisualYawTick = Long.MIN_VALUE;
			return bodyYaw;
		}
		if (!Float.isFinite(bodyYaw))
			bodyYaw = 0.0F;
		long tick = this.f_19797_;
		long elapsed = tick - this.ultimateVisualYawTick;
		// A fixed 180 degrees per second, which works out to 9 degrees per tick.
		float maxSpeed = 180.0F;
		if (!Float.isFinite(maxSpeed) || maxSpeed <= 0.0F)
			maxSpeed = 180.0F;
		// The first sample, or a tick count that went backwards, starts smoothing from the
		// supplied body yaw.
		if (this.ultimateVisualYawTick == Long.MIN_VALUE || elapsed < 0L) {
			this.ultimateVisualYawPrevious = Mth.m_14177_(bodyYaw);
			elapsed = 1L;
		} else if (elapsed > 0L) {
			this.ultimateVisualYawPrevious = this.ultimateVisualYawCurrent;
			elapsed = 1L;
		}
		// The target step is worked out once per tick; later calls in the same tick only
		// interpolate. From a previous yaw of 0 and a target of 30, the difference is limited to
		// 9, so current becomes 9.
		if (this.ultimateVisualYawTick != tick) {
			float rawTarget = this.f_20883_;
			if (!Float.isFinite(rawTarget))
				rawTarget = bodyYaw;
			float target = Mth.m_14177_(rawTarget);
			float startRef = Mth.m_14177_(this.ultimateVisualYawPrevious);
			float difference = Mth.m_14177_(target - startRef);
			float maximumChange = maxSpeed / 20.0F * elapsed;
			float smoothedDifference = Mth.m_14036_(difference, -maximumChange, maximumChange);
			this.ultimateVisualYawCurrent = Mth
					.m_14177_(Mth.m_14177_(this.ultimateVisualYawPrevious) + smoothedDifference);
			this.ultimateVisualYawTick = tick;
		}
		float alpha = Float.isFinite(partialTick) ? partialTick : 0.0F;
		// Interpolates from previous to current by partialTick, clamped to the range 0 to 1.
		// Continuing the example, a partialTick of 0.5 returns 4.5.
		return Mth.m_14177_(Mth.m_14177_(this.ultimateVisualYawPrevious) + Mth.m_14177_(
				Mth.m_14177_(this.ultimateVisualYawCurrent) - Mth.m_14177_(this.ultimateVisualYawPrevious))
				* Mth.m_14036_(alpha, 0.0F, 1.0F));
	}

	@Override
	public void m_7601_(BlockState state, Vec3 multiplier) {
		// Web block states return before the inherited handling, so webs have no effect on this
		// entity.
		if (state.m_60734_() instanceof WebBlock)
			return;
		super.m_7601_(state, multiplier);
	}

	private int ultimateDamageTicks(double damageAmount, DamageSource source) {
		Entity attacker = source == null ? null : source.m_7639_();
		Entity target = this;
		Level world = this.m_9236_();
		double x = this.m_20185_();
		double y = this.m_20186_();
		double z = this.m_20189_();
		// The procedure decides how many ticks of immunity a hit earns, based on the health
		// actually lost.
		double requested = GlobalDamageImmunityProcedure.execute(target, attacker, damageAmount);
		// A non-finite answer falls back to 10 ticks.
		if (!Double.isFinite(requested))
			return 10;
		// Rounds and then clamps to the range 0 to 12000. For example, 25.6 gives 26, -3 gives 0
		// and 50000 gives 12000.
		return (int) Math.max(0L, Math.min(12000L, Math.round(requested)));
	}

	private static final class DamageImmunityWindow {
		/**
		 * expiresAt is a game time; lastHit is copied to and from f_20898_ when this window is
		 * loaded or saved.
		 */
		long expiresAt;
		float lastHit;
	}

	// Damage with and without an attacking entity uses separate invulnerability windows.
	private boolean ultimateDamageHit(DamageSource source, float amount) {
		// On the side where m_5776_ is true, the inherited handling runs with no window
		// bookkeeping.
		if (this.m_9236_().m_5776_()) {
			return super.m_6469_(source, amount);
		}

		// The attacker entity of the source picks the window, so a hit with an attacker never
		// resets immunity from hits without one, and the reverse.
		DamageImmunityWindow window = source.m_7639_() == null ? this.unsourcedDamageWindow
				: this.sourcedDamageWindow;
		DamageImmunityWindow previousWindow = this.currentDamageWindow;
		int previousTimer = this.f_19802_;
		float previousHit = this.f_20898_;
		long now = this.m_9236_().m_46467_();
		// Loads the chosen window into the inherited timer with a 10-tick offset. With expiresAt
		// at 1020 and now at 1005, remaining is 15 and the timer becomes 25; an expired window
		// gives 0. currentDamageWindow is restored in the finally block, so an outermost call
		// always finds it at its earlier value.
		if (window != previousWindow) {
			long remaining = Math.min(12000L, window.expiresAt - now);
			this.f_19802_ = remaining > 0L ? (int) remaining + 10 : 0;
			this.f_20898_ = window.lastHit;
		}
		this.currentDamageWindow = window;

		try {
			int before = this.f_19802_;
			float healthBefore = this.m_21223_();
			// A hit counts as fresh when the timer is at most 10, or when the source carries the
			// DamageTypeTags.f_273918_ tag.
			boolean fresh = before <= 10 || source.m_269533_(DamageTypeTags.f_273918_);
			boolean accepted = super.m_6469_(source, amount);

			// When a fresh hit raised the timer past 10, the length is recomputed from the health
			// actually lost. A 20-tick answer gives a timer of 30 and expiresAt of now + 20. A
			// 0-tick answer leaves the timer at 0, so the next hit lands.
			if (fresh && this.f_19802_ > 10 && (accepted || this.f_19802_ != before)) {
				double damageAmount = Math.max(0.0D, (double) healthBefore - this.m_21223_());
				int duration = ultimateDamageTicks(damageAmount, source);
				this.f_19802_ = duration == 0 ? 0 : duration + 10;
				window.expiresAt = now + duration;
			}
			// Recorded whether or not the hit was accepted, so the window's last-hit value is kept
			// current.
			window.lastHit = this.f_20898_;
			return accepted;
		} finally {
			this.currentDamageWindow = previousWindow;
			// When a different window was loaded before this call, its timer and last hit are put
			// back, so the two windows stay independent.
			if (previousWindow != null && previousWindow != window) {
				this.f_19802_ = previousTimer;
				this.f_20898_ = previousHit;
			}
		}
	}

	public float ultimateApplyDamageCap(float amount) {
		return ultimateApplyDamageCap(amount, null);
	}

	// Limits the damage of a single hit to 40 on top of the current absorption.
	public float ultimateApplyDamageCap(float amount, DamageSource source) {
		// Amounts of 1e9 or more, and sources of the f_286979_ damage type, are never capped.
		if (amount >= 1000000000.0F
				|| source != null && source.m_276093_(DamageTypes.f_286979_)) {
			return amount;
		}
		Entity attacker = source == null ? null : source.m_7639_();
		// Zero, negative and non-finite amounts pass through unchanged.
		if (amount <= 0.0F || !Float.isFinite(amount))
			return amount;

		double absorption = Math.max(0.0F, this.m_6103_());
		// When absorption alone covers the hit, no cap applies.
		double pending = Math.max(0.0D, amount - absorption);
		if (pending <= 0.0D)
			return amount;

		Entity target = this;
		Level world = this.m_9236_();
		double x = this.m_20185_();
		double y = this.m_20186_();
		double z = this.m_20189_();
		double requested = 40;
		if (!Double.isFinite(requested))
			return amount;

		// The ceiling is 40 plus the current absorption. With 8 absorption, a hit of 100 becomes
		// 48, while a hit of 30 stays 30.
		double ceiling = Math.max(0.0D, requested) + absorption;
		return (float) Math.min(amount, ceiling);
	}

	@Override
	protected float m_6515_(DamageSource source, float amount) {
		// The cap applies to the result of the inherited calculation, so it is the last step that
		// changes each hit's amount.
		return ultimateApplyDamageCap(super.m_6515_(source, amount), source);
	}

	private void clearInvalidAttackTarget() {
		LivingEntity target = this.m_5448_();
		// A player target in the m_7500_ or m_5833_ state is dropped at once, and the dead-target
		// count is reset.
		if (target instanceof Player player && (player.m_7500_() || player.m_5833_())) {
			this.lastDeadAttackTarget = null;
			this.deadAttackTargetTicks = 0;
			this.m_6710_(null);
			return;
		}
		// A dead target is kept for up to three consecutive calls and then dropped on the third.
		// The count restarts whenever a different dead target appears.
		if (target != null && target.m_21224_()) {
			if (target != this.lastDeadAttackTarget) {
				this.lastDeadAttackTarget = target;
				this.deadAttackTargetTicks = 0;
			}
			if (this.deadAttackTargetTicks < 3)
				this.deadAttackTargetTicks++;
			if (this.deadAttackTargetTicks >= 3)
				this.m_6710_(null);
			return;
		}
		// A live target, or no target at all, clears the dead-target tracking.
		this.lastDeadAttackTarget = null;
		this.deadAttackTargetTicks = 0;
	}
}
