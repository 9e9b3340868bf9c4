/*
 * Defines a tamable flying summon whose server side handles taming, targeting, mounting and
 * damage, while its client side drives three GeckoLib controllers from synced data. Animation
 * requests go through setAnimation or setControllerAnimation, which write the ANIMATION string and
 * bump a sequence counter. On each client base tick applyPortableBuiltinAnimation copies that name
 * into animationprocedure, and procedurePredicate plays it once and then clears it so the idle or
 * death loop can resume. A single part hitbox follows the body and routes its hits back into the
 * main damage path. Damage passes a filter of ignored sources, then per-source invulnerability
 * windows, then a cap of 50 above absorption.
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
import net.lanvirel.client.renderer.EntityTint;
import net.lanvirel.entity.ai.SpacedFollowOwnerGoal;
import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.procedures.CheckOwnedProcedure;
import net.lanvirel.procedures.GlobalDamageImmunityProcedure;
import net.lanvirel.procedures.OwnerProcedure;
import net.lanvirel.procedures.RideOffsetTsummonProcedure;
import net.lanvirel.procedures.SpiderMothSummonOnInitialEntitySpawnProcedure;
import net.lanvirel.procedures.TormentorSummonHitboxProcedure;
import net.lanvirel.procedures.TormentorSummonTickProcedure;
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
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.DamageTypeTags;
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
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.goal.BreathAirGoal;
import net.minecraft.world.entity.ai.goal.FollowOwnerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.OwnerHurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.OwnerHurtTargetGoal;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.WebBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.PartEntity;
import net.minecraftforge.event.ForgeEventFactory;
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

public class TormentorSummonEntity extends TamableAnimal
		implements GeckoPreviewEntity, GeoEntity, DynamicGlowAccess, ModelProfileAccess, RiderProjectileShield, AttackboxDimensions, IdleAnimationAccess {
	/**
	 * When true, the preview controller built in registerControllers plays the preview clip once
	 * and holds its last frame; when false it loops the clip.
	 */
	private boolean geckoPreviewOneShot;

	@Override
	public String geckoIdleAnimationName() {
		// Goes through profileAnimation, which only remaps the death clip, so every model profile
		// gets this idle name unchanged.
		return profileAnimation("animation.tormentor.idleride");
	}

	@Override
	public void geckoSetPreviewOneShot(boolean oneShot) {
		this.geckoPreviewOneShot = oneShot;
	}

	/**
	 * Three states: null means no preview, "" means a static preview that registers no controller,
	 * and any other text is the clip the preview controller plays.
	 */
	private String geckoPreviewAnimation = null;
	private float geckoPreviewScale = 1.0f;

	@Override
	public void geckoSetPreviewScale(float scale) {
		this.geckoPreviewScale = scale;
	}

	public float geckoPreviewScale() {
		return geckoPreviewScale;
	}

	@Override
	public void geckoPreviewConfigure(String preview) {
		// A null argument is stored as "", so configuring with null still turns preview mode on,
		// as a static preview.
		this.geckoPreviewAnimation = preview == null ? "" : preview;
	}

	@Override
	public boolean geckoPreviewActive() {
		return this.geckoPreviewAnimation != null;
	}

	@Override
	public boolean geckoPreviewStatic() {
		return "".equals(this.geckoPreviewAnimation);
	}

	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.m_135353_(TormentorSummonEntity.class,
			EntityDataSerializers.f_135035_);
	/**
	 * Synced clip name written by setAnimation and saved as "AnimationProcedure". Its default
	 * "undefined" is one of the values setAnimation normalises to "empty".
	 */
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData
			.m_135353_(TormentorSummonEntity.class, EntityDataSerializers.f_135030_);
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData
			.m_135353_(TormentorSummonEntity.class, EntityDataSerializers.f_135030_);
	public static final EntityDataAccessor<Integer> DATA_ownerkills = SynchedEntityData
			.m_135353_(TormentorSummonEntity.class, EntityDataSerializers.f_135028_);
	public static final EntityDataAccessor<Integer> DATA_patreon_reskin = SynchedEntityData
			.m_135353_(TormentorSummonEntity.class, EntityDataSerializers.f_135028_);
	public static final EntityDataAccessor<String> DATA_reskin_model = SynchedEntityData
			.m_135353_(TormentorSummonEntity.class, EntityDataSerializers.f_135030_);
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	/**
	 * swinging and lastSwing latch a swing in attackingPredicate for 7 game ticks after the swing
	 * progress first turns positive.
	 */
	private boolean swinging;
	private boolean lastloop;
	private long lastSwing;
	/**
	 * Clip the procedure controller should play. "empty" means none, and movementPredicate only
	 * plays its idle or death clip while it holds "empty".
	 */
	public String animationprocedure = "empty";
	private String procedureControllerRequester = "";
	/**
	 * Long.MIN_VALUE marks "never moved", which ultimateAnimationMoving checks before computing
	 * how long the entity has been stopped.
	 */
	private long ultimateLastMovementTick = Long.MIN_VALUE;
	private long ultimateLastFacingMovementTick = Long.MIN_VALUE;

	/**
	 * Reports movement from the position change since the previous tick, then keeps reporting it
	 * for a grace period after stopping. The grace is 10 ticks if a facing target existed at or
	 * shortly after the last movement, otherwise 3. Example with no target: last moved at tick
	 * 100, so tick 103 gives stopped 3 and true, and tick 104 gives false. With a target, true
	 * lasts through tick 110.
	 */
	private boolean ultimateAnimationMoving(boolean ignored) {
		long now = this.f_19797_;
		double deltaX = this.m_20185_() - this.f_19854_;
		double deltaY = this.m_20186_() - this.f_19855_;
		double deltaZ = this.m_20189_() - this.f_19856_;
		if (ultimateActualMotion(ignored, deltaX, deltaY, deltaZ, false)) {
			this.ultimateLastMovementTick = now;
			if (this.ultimateFacingTarget() != null)
				this.ultimateLastFacingMovementTick = now;
			return true;
		}
		// With no recorded movement, or a tick counter that went backwards, there is no stop
		// interval to measure, so the entity counts as still.
		if (this.ultimateLastMovementTick == Long.MIN_VALUE || now < this.ultimateLastMovementTick)
			return false;
		long stopped = now - this.ultimateLastMovementTick;
		// A target that shows up within 10 ticks of stopping upgrades that stop to the longer
		// window, because the facing tick is set equal to the movement tick that the final
		// comparison checks.
		if (stopped <= 10L && this.ultimateFacingTarget() != null)
			this.ultimateLastFacingMovementTick = this.ultimateLastMovementTick;
		return this.ultimateLastFacingMovementTick == this.ultimateLastMovementTick ? stopped <= 10L : stopped <= 3L;
	}

	/**
	 * Motion counts when the squared horizontal step exceeds 1.0E-6, a step of about 0.001 blocks.
	 * Vertical change counts only when verticalWalkOnly is set, and NaN or infinite deltas count
	 * as no motion. Example: dx = dz = 0.0008 gives 1.28E-6, so this returns true.
	 */
	private static boolean ultimateActualMotion(boolean ignored, double deltaX, double deltaY, double deltaZ, boolean verticalWalkOnly) {
		if (!Double.isFinite(deltaX) || !Double.isFinite(deltaY) || !Double.isFinite(deltaZ))
			return false;
		double horizontalSquared = deltaX * deltaX + deltaZ * deltaZ;
		double vertical = verticalWalkOnly ? deltaY * deltaY : 0.0D;
		return horizontalSquared + vertical > 1.0E-6D;
	}

	/**
	 * Constructor used for network spawning; it resolves the registered entity type and delegates
	 * to the main constructor.
	 */
	public TormentorSummonEntity(PlayMessages.SpawnEntity packet, Level world) {
		this(LanvirelModEntities.TORMENTOR_SUMMON.get(), world);
	}

	public TormentorSummonEntity(EntityType<TormentorSummonEntity> type, Level world) {
		super(type, world);
		// Reserve consecutive ids for this entity and its hitbox parts
		this.m_20234_(f_19843_.getAndAdd(this.bonusAttackHitboxes.length + 1) + 1);
		// Place the part at the body's offset, then record that position as the part's previous
		// one, so it does not interpolate from the world origin on its first frame.
		this.updateBonusAttackHitboxPosition();
		for (BonusAttackHitbox part : this.bonusAttackHitboxes) {
			part.m_146867_();
		}
		this.ultimateVisualYawTick = Long.MIN_VALUE;
		this.profileObserved = "default";
		// Keyed by controller identity, so profileGuard tracks each GeckoLib controller object
		// separately even if two of them compare equal.
		this.profileControllers = new IdentityHashMap<>();
		this.sourcedDamageWindow = new DamageImmunityWindow();
		this.unsourcedDamageWindow = new DamageImmunityWindow();
		this.f_19811_ = true;
		this.f_21364_ = 0;
		this.m_21557_(false);
		this.m_274367_(0.6f);
		this.m_21530_();
		// Flying movement control with a turn limit of 10 and hovering enabled. It pairs with the
		// flying navigation from m_6037_ and the gravity override that always disables gravity.
		this.f_21342_ = new FlyingMoveControl(this, 10, true);
	}

	@Override
	protected void m_8097_() {
		super.m_8097_();
		this.f_19804_.m_135372_(PORT_BUILTIN_SEQUENCE, 0);
		this.f_19804_.m_135372_(SHOOT, false);
		this.f_19804_.m_135372_(MODEL_PROFILE, "");
		this.f_19804_.m_135372_(DYNAMIC_GLOW, "");
		this.f_19804_.m_135372_(ULTIMATE_FACING_TARGET, -1);
		this.f_19804_.m_135372_(ANIMATION, "undefined");
		this.f_19804_.m_135372_(TEXTURE, "tormentorsummon");
		this.f_19804_.m_135372_(DATA_ownerkills, 0);
		this.f_19804_.m_135372_(DATA_patreon_reskin, 0);
		this.f_19804_.m_135372_(DATA_reskin_model, "tormentor");
	}

	public void setTexture(String texture) {
		this.f_19804_.m_135381_(TEXTURE, texture);
	}

	public String getTexture() {
		return (String) this.f_19804_.m_135370_(TEXTURE);
	}

	public Packet<ClientGamePacketListener> m_5654_() {
		return NetworkHooks.getEntitySpawningPacket(this);
	}

	protected PathNavigation m_6037_(Level world) {
		return new FlyingPathNavigation(this, world);
	}

	@Override
	protected void m_8099_() {
		super.m_8099_();
		// Owner-driven targeting goals check CheckOwnedProcedure both when they start and on every
		// continue check, so they drop out as soon as that procedure returns false.
		this.f_21346_.m_25352_(1, new OwnerHurtByTargetGoal(this) {
			@Override
			public boolean m_8036_() {
				double x = TormentorSummonEntity.this.m_20185_();
				double y = TormentorSummonEntity.this.m_20186_();
				double z = TormentorSummonEntity.this.m_20189_();
				Entity entity = TormentorSummonEntity.this;
				Level world = TormentorSummonEntity.this.m_9236_();
				return super.m_8036_() && CheckOwnedProcedure.execute(entity);
			}

			@Override
			public boolean m_8045_() {
				double x = TormentorSummonEntity.this.m_20185_();
				double y = TormentorSummonEntity.this.m_20186_();
				double z = TormentorSummonEntity.this.m_20189_();
				Entity entity = TormentorSummonEntity.this;
				Level world = TormentorSummonEntity.this.m_9236_();
				return super.m_8045_() && CheckOwnedProcedure.execute(entity);
			}
		});
		this.f_21346_.m_25352_(2, new OwnerHurtTargetGoal(this) {
			@Override
			public boolean m_8036_() {
				double x = TormentorSummonEntity.this.m_20185_();
				double y = TormentorSummonEntity.this.m_20186_();
				double z = TormentorSummonEntity.this.m_20189_();
				Entity entity = TormentorSummonEntity.this;
				Level world = TormentorSummonEntity.this.m_9236_();
				return super.m_8036_() && CheckOwnedProcedure.execute(entity);
			}

			@Override
			public boolean m_8045_() {
				double x = TormentorSummonEntity.this.m_20185_();
				double y = TormentorSummonEntity.this.m_20186_();
				double z = TormentorSummonEntity.this.m_20189_();
				Entity entity = TormentorSummonEntity.this;
				Level world = TormentorSummonEntity.this.m_9236_();
				return super.m_8045_() && CheckOwnedProcedure.execute(entity);
			}
		});
		// Two follow-owner goals at priorities 3 and 4; the second gets extra spacing arguments
		// (40, 20) that are passed to SpacedFollowOwnerGoal.
		this.f_21345_.m_25352_(3, new FollowOwnerGoal(this, 1, (float) 50, (float) 100, false));
		this.f_21345_.m_25352_(4, new SpacedFollowOwnerGoal(this, 1, 50, 100, true, 40, 20));
		this.f_21345_.m_25352_(5, new MeleeAttackGoal(this, 2, true) {
			@Override
			protected double m_6639_(LivingEntity entity) {
				return (double) (6f * 6f);
			}
		});
		// Retaliation against whoever hurt this entity only starts and continues while
		// OwnerProcedure returns true.
		this.f_21346_.m_25352_(6, new HurtByTargetGoal(this, new Class[0]) {
			@Override
			public boolean m_8036_() {
				double x = TormentorSummonEntity.this.m_20185_();
				double y = TormentorSummonEntity.this.m_20186_();
				double z = TormentorSummonEntity.this.m_20189_();
				Entity entity = TormentorSummonEntity.this;
				Level world = TormentorSummonEntity.this.m_9236_();
				return super.m_8036_() && OwnerProcedure.execute(entity);
			}

			@Override
			public boolean m_8045_() {
				double x = TormentorSummonEntity.this.m_20185_();
				double y = TormentorSummonEntity.this.m_20186_();
				double z = TormentorSummonEntity.this.m_20189_();
				Entity entity = TormentorSummonEntity.this;
				Level world = TormentorSummonEntity.this.m_9236_();
				return super.m_8045_() && OwnerProcedure.execute(entity);
			}
		});
		this.f_21345_.m_25352_(7, new BreathAirGoal(this));
	}

	@Override
	public MobType m_6336_() {
		return MobType.f_21640_;
	}

	/**
	 * Returning false here means distance from players never makes this entity despawn.
	 */
	public boolean m_6785_(double distanceToClosestPlayer) {
		return false;
	}

	@Override
	public double m_6048_() {
		// The procedure supplies the rider offset, which is added to the inherited value; NaN or
		// infinity falls back to 1.7.
		double result = RideOffsetTsummonProcedure.execute(this);
		if (!Double.isFinite(result))
			result = 1.7D;
		return super.m_6048_() + result;
	}

	public void m_7355_(BlockPos pos, BlockState blockIn) {
		this.m_5496_(ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("block.stone.break")), 0.15f, 1);
	}

	public SoundEvent m_7975_(DamageSource ds) {
		return ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.generic.hurt"));
	}

	public SoundEvent m_5592_() {
		return ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.wither.death"));
	}

	public boolean m_142535_(float fallDistance, float multiplier, DamageSource source) {
		return false;
	}

	@Override
	public boolean m_6469_(DamageSource source, float amount) {
		if (source.m_7639_() != null && this.m_20367_(source.m_7639_()))
			return false;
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
		if (source.m_276093_(DamageTypes.f_268526_))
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
	public SpawnGroupData m_6518_(ServerLevelAccessor world, DifficultyInstance difficulty, MobSpawnType reason,
			@Nullable SpawnGroupData livingdata, @Nullable CompoundTag tag) {
		// The inherited spawn setup runs first, and only then does the spawn procedure get this
		// entity and its position.
		SpawnGroupData retval = super.m_6518_(world, difficulty, reason, livingdata, tag);
		SpiderMothSummonOnInitialEntitySpawnProcedure.execute(world, this.m_20185_(), this.m_20186_(), this.m_20189_(),
				this);
		return retval;
	}

	@Override
	public void m_7380_(CompoundTag compound) {
		super.m_7380_(compound);
		compound.m_128359_("ModelProfile", this.getModelProfile());
		compound.m_128359_("GlowTextureOverride", this.getGlowTexture());
		compound.m_128359_("Texture", this.getTexture());
		compound.m_128405_("Dataownerkills", (this.f_19804_.m_135370_(DATA_ownerkills)));
		compound.m_128405_("Datapatreon_reskin", (this.f_19804_.m_135370_(DATA_patreon_reskin)));
		compound.m_128359_("Datareskin_model", (this.f_19804_.m_135370_(DATA_reskin_model)));
		compound.m_128359_("AnimationProcedure", (this.f_19804_.m_135370_(ANIMATION)));
	}

	@Override
	public void m_7378_(CompoundTag compound) {
		// Order matters here: setModelProfile resets the texture and glow, so the saved glow and
		// texture must be applied after it to win. A missing ModelProfile or GlowTextureOverride
		// key reads as "" and restores the defaults.
		super.m_7378_(compound);
		this.setModelProfile(compound.m_128461_("ModelProfile"));
		this.setGlowTexture(compound.m_128461_("GlowTextureOverride"));
		if (compound.m_128441_("Texture"))
			this.setTexture(compound.m_128461_("Texture"));
		if (compound.m_128441_("AnimationProcedure"))
			this.f_19804_.m_135381_(ANIMATION, compound.m_128461_("AnimationProcedure"));
		if (compound.m_128441_("Dataownerkills"))
			this.f_19804_.m_135381_(DATA_ownerkills, compound.m_128451_("Dataownerkills"));
		if (compound.m_128441_("Datapatreon_reskin"))
			this.f_19804_.m_135381_(DATA_patreon_reskin, compound.m_128451_("Datapatreon_reskin"));
		if (compound.m_128441_("Datareskin_model"))
			this.f_19804_.m_135381_(DATA_reskin_model, compound.m_128461_("Datareskin_model"));
	}

	@Override
	public InteractionResult m_6071_(Player sourceentity, InteractionHand hand) {
		ItemStack itemstack = sourceentity.m_21120_(hand);
		InteractionResult retval = InteractionResult.m_19078_(this.m_9236_().m_5776_());
		Item item = itemstack.m_41720_();
		if (itemstack.m_41720_() instanceof SpawnEggItem) {
			retval = super.m_6071_(sourceentity, hand);
		} else if (this.m_9236_().m_5776_()) {
			retval = this.m_21824_() && this.m_21830_(sourceentity)
					|| this.m_6898_(itemstack) ? InteractionResult.m_19078_(this.m_9236_().m_5776_())
							: InteractionResult.PASS;
		} else {
			if (this.m_21824_()) {
				if (this.m_21830_(sourceentity)) {
					if (item.m_41472_() && this.m_6898_(itemstack) && this.m_21223_() < this.m_21233_()) {
						this.m_142075_(sourceentity, hand, itemstack);
						this.m_5634_((float) item.m_41473_().m_38744_());
						retval = InteractionResult.m_19078_(this.m_9236_().m_5776_());
					} else if (this.m_6898_(itemstack) && this.m_21223_() < this.m_21233_()) {
						this.m_142075_(sourceentity, hand, itemstack);
						this.m_5634_((float) 4);
						retval = InteractionResult.m_19078_(this.m_9236_().m_5776_());
					} else {
						retval = super.m_6071_(sourceentity, hand);
					}
				}
			} else if (this.m_6898_(itemstack)) {
				this.m_142075_(sourceentity, hand, itemstack);
				// Taming succeeds one time in three unless the Forge tame event cancels it. Entity
				// event 7 is broadcast on success and 6 on failure, and in both cases the entity
				// is marked persistent.
				if (this.f_19796_.m_188503_(3) == 0 && !ForgeEventFactory.onAnimalTame(this, sourceentity)) {
					this.m_21828_(sourceentity);
					this.m_9236_().m_7605_(this, (byte) 7);
				} else {
					this.m_9236_().m_7605_(this, (byte) 6);
				}
				this.m_21530_();
				retval = InteractionResult.m_19078_(this.m_9236_().m_5776_());
			} else {
				retval = super.m_6071_(sourceentity, hand);
				if (retval == InteractionResult.SUCCESS || retval == InteractionResult.CONSUME) {
					this.m_21530_();
				}
			}
		}
		sourceentity.m_20329_(this);
		return retval;
	}

	@Override
	public void m_6075_() {
		if (!this.m_9236_().m_5776_())
			this.clearInvalidAttackTarget();
		super.m_6075_();
		if (this.m_9236_().m_5776_()) {
			this.applyPortableControllerAnimations();
			this.applyPortableBuiltinAnimation();
		}
		TormentorSummonTickProcedure.execute(this.m_9236_(), this.m_20185_(), this.m_20186_(), this.m_20189_(), this);
		this.m_6210_();
	}

	@Override
	public EntityDimensions m_6972_(Pose pose) {
		Entity entity = this;
		Level world = this.m_9236_();
		double x = this.m_20185_();
		double y = this.m_20186_();
		double z = this.m_20189_();
		return super.m_6972_(pose).m_20388_((float) TormentorSummonHitboxProcedure.execute(entity));
	}

	public AgeableMob m_142606_(ServerLevel serverWorld, AgeableMob ageable) {
		// The offspring is created fresh and runs the full spawn setup with BREEDING as the
		// reason, so the spawn procedure also runs for it.
		TormentorSummonEntity retval = (TormentorSummonEntity) LanvirelModEntities.TORMENTOR_SUMMON.get()
				.m_20615_(serverWorld);
		retval.m_6518_(serverWorld, serverWorld.m_6436_(retval.m_20183_()), MobSpawnType.BREEDING, null, null);
		return retval;
	}

	public boolean m_6898_(ItemStack stack) {
		return List.of().contains(stack.m_41720_());
	}

	public boolean m_6094_() {
		return false;
	}

	/**
	 * Both push hooks are empty, so colliding with other entities neither pushes them nor pushes
	 * this one.
	 */
	protected void m_7324_(Entity entityIn) {
	}

	protected void m_6138_() {
	}

	@Override
	public LivingEntity m_6688_() {
		// Only a player in the first passenger slot controls movement; otherwise the inherited
		// rule decides.
		return this.m_146895_() instanceof Player p ? p : super.m_6688_();
	}

	@Override
	protected void m_274498_(Player p_274475_, Vec3 p_274557_) {
		// Yaw follows the rider and pitch follows half the rider's pitch. Copying the yaw into the
		// head, body and previous-yaw fields keeps the model from easing toward the new heading.
		super.m_274498_(p_274475_, p_274557_);
		this.m_19915_(p_274475_.m_146908_(), p_274475_.m_146909_() * 0.5F);
		this.f_20885_ = this.m_146908_();
		this.f_20883_ = this.f_20885_;
		this.f_19859_ = this.f_20885_;
	}

	protected Vec3 m_274312_(Player p_273568_, Vec3 p_274248_) {
		// Ridden input takes the rider's strafe and forward values with no vertical part, so a
		// rider cannot climb or descend through this input.
		float f = p_273568_.f_20900_;
		float f1 = p_273568_.f_20902_;
		return new Vec3(f, 0.0D, f1);
	}

	protected float m_245547_(Player p_273558_) {
		// Ridden speed reads the same attribute that createAttributes sets to 0.31.
		return (float) this.m_21133_(Attributes.f_22279_);
	}

	protected void m_7840_(double y, boolean onGroundIn, BlockState state, BlockPos pos) {
	}

	@Override
	public void m_20242_(boolean p_20243_) {
		super.m_20242_(true);
	}

	@Override
	public void m_8107_() {
		// After the inherited AI step, the swing timer is advanced, gravity is turned off again
		// and the facing target is republished for clients.
		super.m_8107_();
		this.m_21203_();
		this.m_20242_(true);
		this.ultimateUpdateTargetFacing();
	}

	public static void init() {
	}

	public static AttributeSupplier.Builder createAttributes() {
		AttributeSupplier.Builder builder = Mob.m_21552_();
		builder = builder.m_22268_(Attributes.f_22279_, 0.31);
		builder = builder.m_22268_(Attributes.f_22276_, 1024);
		builder = builder.m_22268_(Attributes.f_22284_, 10);
		builder = builder.m_22268_(Attributes.f_22281_, 50);
		builder = builder.m_22268_(Attributes.f_22277_, 200);
		builder = builder.m_22268_(Attributes.f_22278_, 100);
		builder = builder.m_22268_(Attributes.f_22282_, 0.6);
		builder = builder.m_22268_(Attributes.f_22280_, 0.31);
		return builder;
	}

	private String portableProcedureOwner = "";
	/**
	 * Incremented on every accepted setAnimation. The client compares it with
	 * portableBuiltinReceived, so a repeated request for the same clip name still restarts it.
	 */
	private static final EntityDataAccessor<Integer> PORT_BUILTIN_SEQUENCE = SynchedEntityData
			.m_135353_(TormentorSummonEntity.class, EntityDataSerializers.f_135028_);
	private int portableBuiltinReceived;
	private int portableBuiltinLastRequest = Integer.MIN_VALUE;
	private boolean ultimateMountedIdle;
	private boolean portableAttackPlaying;

	/**
	 * Runs on the client. When the sequence has changed, it adopts the synced clip name and resets
	 * portablePreviousProcedure, which makes procedurePredicate restart the clip even if the name
	 * is unchanged. Example: "x" sent at ticks 50 and 60 moves the sequence 1 to 2, and the clip
	 * plays again.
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
	 * Clears the owning slot, which setControllerAnimation sets again afterwards. Example: "x"
	 * accepted at tick 50 bumps the sequence. "x" again at tick 51 only refreshes the timestamp.
	 * "x" at tick 53 is two ticks after 51, so it restarts the clip.
	 */
	public void setAnimation(String animation) {
		this.portableProcedureOwner = "";
		if (animation == null || animation.isBlank() || animation.equals("undefined"))
			animation = "empty";
		// Repeated requests for the same clip on consecutive ticks do not restart it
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
	 * Example: slot "a" starts "x", and then slot "b" asks for "" and is ignored. When "a" asks
	 * for "", the clip clears and "a" stays the owner. A blank slot can clear any clip.
	 */
	public void setControllerAnimation(String controller, String animation) {
		if (animation == null || animation.isBlank())
			animation = "empty";
		String slot = controller == null ? "" : controller;
		// Only the slot that started the current clip may clear it
		if ("empty".equals(animation) && !slot.isBlank() && !slot.equals(this.portableProcedureOwner))
			return;
		this.setAnimation(animation);
		this.portableProcedureOwner = slot;
	}

	/**
	 * The controller name is not used; one shared clip serves every caller.
	 */
	public String getControllerAnimation(String controller) {
		return this.animationprocedure;
	}

	private static boolean portableFinished(AnimationController<?> controller) {
		return controller.hasAnimationFinished();
	}

	/**
	 * Stopping alone would keep the controller's position in the clip, so a forced reset is also
	 * needed for the next clip to start from its first frame.
	 */
	private static void portableReset(AnimationController<?> controller) {
		controller.stop();
		controller.forceAnimationReset();
	}

	/**
	 * HOLD, LOOP and DEFAULT map to the matching GeckoLib builders; any other loop type plays
	 * once. Names go through profileAnimation, so t2 and t3 profiles get their own death clips.
	 */
	private void portablePlay(AnimationController<?> controller, String animation, String loopType) {
		RawAnimation raw = switch (loopType) {
			case "HOLD" -> RawAnimation.begin().thenPlayAndHold(this.profileAnimation(animation));
			case "LOOP" -> RawAnimation.begin().thenLoop(this.profileAnimation(animation));
			case "DEFAULT" -> RawAnimation.begin().thenPlay(this.profileAnimation(animation));
			default -> RawAnimation.begin().then(this.profileAnimation(animation), Animation.LoopType.PLAY_ONCE);
		};
		controller.setAnimation(raw);
	}

	public double getBoneResetTime() {
		// 24 ticks while idling with a passenger, otherwise 1; the 24 matches the transition
		// length movementPredicate sets in the same state.
		return this.ultimateMountedIdle && this.m_20160_() ? Math.max(24, 20) : 1.0D;
	}

	/**
	 * Yields with STOP while a procedure clip is active. Otherwise it plays the death clip once if
	 * dying, or loops the ride idle, with a 24-tick blend instead of 20 when carrying a passenger.
	 */
	private PlayState movementPredicate(AnimationState<TormentorSummonEntity> event) {
		event.getController().transitionLength(20);
		this.ultimateMountedIdle = false;
		this.profileGuard(event.getController());
		if (this.animationprocedure.equals("empty")) {
			if (this.m_21224_()) {
				this.portablePlay(event.getController(), "animation.tormentor.death", "PLAY_ONCE");
				return PlayState.CONTINUE;
			}
			this.ultimateMountedIdle = this.m_20160_();
			if (this.ultimateMountedIdle)
				event.getController().transitionLength(Math.max(24, 20));
			this.portablePlay(event.getController(), "animation.tormentor.idleride", "LOOP");
			return PlayState.CONTINUE;
		}
		return PlayState.STOP;
	}

	/**
	 * A swing starts when the swing progress turns positive and is latched in game time. Example:
	 * progress rises at game time 1000, so swinging lasts until 1007. An attack clip that has
	 * started runs to its end before another can start.
	 */
	private PlayState attackingPredicate(AnimationState<TormentorSummonEntity> event) {
		this.profileGuard(event.getController());
		if (this.m_21324_(event.getPartialTick()) > 0.0F && !this.swinging) {
			this.swinging = true;
			this.lastSwing = this.m_9236_().m_46467_();
		}
		if (this.swinging && this.lastSwing + 7L <= this.m_9236_().m_46467_())
			this.swinging = false;
		if (this.portableAttackPlaying && !portableFinished(event.getController()))
			return PlayState.CONTINUE;
		if (this.portableAttackPlaying) {
			this.portableAttackPlaying = false;
			portableReset(event.getController());
		}
		if (this.swinging) {
			this.portableAttackPlaying = true;
			portableReset(event.getController());
			this.portablePlay(event.getController(), "animation.tormentor.foldride", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		return PlayState.STOP;
	}

	private String portablePreviousProcedure = "empty";

	/**
	 * A small state machine: "empty" stops and resets, a new name restarts and plays once, and a
	 * finished clip sets animationprocedure back to "empty" locally, which lets movementPredicate
	 * resume.
	 */
	private PlayState procedurePredicate(AnimationState<TormentorSummonEntity> event) {
		this.profileGuard(event.getController());
		String requested = this.animationprocedure;
		if (requested.equals("empty")) {
			this.portablePreviousProcedure = "empty";
			portableReset(event.getController());
			return PlayState.STOP;
		}
		if (!requested.equals(this.portablePreviousProcedure)) {
			portableReset(event.getController());
			this.portablePlay(event.getController(), requested, "DEFAULT");
			this.portablePreviousProcedure = requested;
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

	protected void m_6153_() {
		// The death counter goes up once per call, and the entity is removed as killed when it
		// reaches 20.
		this.f_20919_++;
		if (this.f_20919_ == 20) {
			this.m_142687_(Entity.RemovalReason.KILLED);
		}
	}

	public String getSyncedAnimation() {
		return (String) this.f_19804_.m_135370_(ANIMATION);
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		// In preview mode, only a preview controller is registered, or none for a static preview.
		// Otherwise movement, attacking and procedure controllers are added, each with a 20-tick
		// transition and the same particle handler.
		if (geckoPreviewActive()) {
			if (!geckoPreviewStatic())
				data.add(new AnimationController[] { new AnimationController(this, "preview", 0, event -> event.setAndContinue(geckoPreviewOneShot ? RawAnimation.begin().thenPlayAndHold(geckoPreviewAnimation) : RawAnimation.begin().thenLoop(geckoPreviewAnimation))) });
			return;
		}
		data.add(new AnimationController[] { new AnimationController(this, "movement", 20, this::movementPredicate)
				.setParticleKeyframeHandler(this::spawnKeyframeParticle) });
		data.add(new AnimationController[] { new AnimationController(this, "attacking", 20, this::attackingPredicate)
				.setParticleKeyframeHandler(this::spawnKeyframeParticle) });
		data.add(new AnimationController[] { new AnimationController(this, "procedure", 20, this::procedurePredicate)
				.setParticleKeyframeHandler(this::spawnKeyframeParticle) });
	}

	/**
	 * Shared by every instance and thread-safe, so each unknown effect string is logged only once
	 * per run no matter how many entities hit it.
	 */
	private static final Set<String> UNKNOWN_PARTICLE_EFFECTS = ConcurrentHashMap.newKeySet();

	private void spawnKeyframeParticle(ParticleKeyframeEvent<TormentorSummonEntity> event) {
		// Only ids that parse and name a simple particle type spawn, at half the entity's height
		// with zero velocity. Anything else, including particle types that need extra parameters,
		// gets the one-time warning.
		String effect = event.getKeyframeData().getEffect();
		ResourceLocation id = ResourceLocation.m_135820_(effect);
		if (id != null && BuiltInRegistries.f_257034_.m_7745_(id) instanceof SimpleParticleType particle) {
			this.m_9236_().m_7106_(particle, this.m_20185_(), this.m_20186_() + this.m_20206_() * 0.5D, this.m_20189_(), 0.0D, 0.0D, 0.0D);
		} else if (UNKNOWN_PARTICLE_EFFECTS.add(effect)) {
			LanvirelMod.LOGGER.warn("Particle keyframe effect \"{}\" in TormentorSummon animations is not a registered particle id, so nothing is spawned", effect);
		}
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}

	@Override
	public Entity geckoRendererBonusHitbox() {
		return this.bonusAttackHitboxes[0];
	}

	public boolean isMultipartEntity() {
		return true;
	}

	public PartEntity<?>[] getParts() {
		return this.bonusAttackHitboxes;
	}

	@Override
	public void m_20234_(int id) {
		super.m_20234_(id);
		if (this.bonusAttackHitboxes == null)
			return;
		for (int index = 0; index < this.bonusAttackHitboxes.length; index++) {
			this.bonusAttackHitboxes[index].m_20234_(id + index + 1);
		}
	}

	@Override
	public void m_6034_(double x, double y, double z) {
		super.m_6034_(x, y, z);
		this.updateBonusAttackHitboxPosition();
	}

	/**
	 * Offsets are rotated by body yaw. Example: right 0, forward 2 at yaw 0 gives x unchanged and
	 * z + 2. At yaw 90 (cos 0, sin 1) it gives x - 2 and z unchanged. The one part here has all
	 * offsets 0, so it sits at the body's position.
	 */
	private void updateBonusAttackHitboxPosition() {
		if (this.bonusAttackHitboxes == null)
			return;
		double yaw = Math.toRadians(this.f_20883_);
		double cosine = Math.cos(yaw);
		double sine = Math.sin(yaw);
		for (BonusAttackHitbox part : this.bonusAttackHitboxes) {
			part.m_6034_(this.m_20185_() - cosine * part.right - sine * part.forward,
					this.m_20186_() + part.up,
					this.m_20189_() - sine * part.right + cosine * part.forward);
		}
	}

	@Override
	public void m_8119_() {
		for (BonusAttackHitbox part : this.bonusAttackHitboxes) {
			part.m_146867_();
		}
		super.m_8119_();
		this.updateBonusAttackHitboxPosition();
	}

	/**
	 * The only part: 2.5 by 2.5, no offset, a damage multiplier of 1 and an empty bone name, so it
	 * is active from construction.
	 */
	private final BonusAttackHitbox[] bonusAttackHitboxes = new BonusAttackHitbox[] { new BonusAttackHitbox(this, "", 2.5f, 2.5f, 0, 0, 0, (float) 1.0, "", "") };
	/**
	 * True only while ultimateHurtBonus is forwarding a part hit; the previous value is restored
	 * in a finally block, so nested forwards unwind correctly.
	 */
	private boolean ultimateForwardingBonusDamage;

	/**
	 * A part entity with no synced data and no saved fields that forwards interaction, damage and
	 * pushes to the body. It is only pickable while active and while the body is alive.
	 */
	private static final class BonusAttackHitbox extends PartEntity<TormentorSummonEntity> implements AttackboxDimensions.Part {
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

		private BonusAttackHitbox(TormentorSummonEntity parent, String name, float width, float height, double right, double up, double forward, float damageMultiplier, String bone, String controller) {
			super(parent);
			this.name = name;
			this.bone = bone;
			this.controller = controller;
			// A part with no bone name needs no bone to activate it, so it starts active.
			this.boneActive = bone.isEmpty();
			this.size = EntityDimensions.m_20398_(width, height);
			this.right = right;
			this.up = up;
			this.forward = forward;
			this.damageMultiplier = damageMultiplier;
			// Refreshes dimensions so the bounding box is built from size rather than from
			// whatever the superclass constructor computed while size was still unset.
			this.m_6210_();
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
		protected void m_8097_() {
		}

		@Override
		protected void m_7378_(CompoundTag compound) {
		}

		@Override
		protected void m_7380_(CompoundTag compound) {
		}

		@Override
		public EntityDimensions m_6972_(Pose pose) {
			// The superclass constructor asks for dimensions before size is assigned, so the null
			// case falls back to the inherited value.
			return this.size == null ? super.m_6972_(pose) : this.size;
		}

		@Override
		public boolean m_142391_() {
			return false;
		}

		@Override
		public boolean m_6087_() {
			return this.boneActive && this.getParent().m_6084_();
		}

		@Override
		public boolean m_6094_() {
			return false;
		}

		@Override
		public boolean m_7306_(Entity entity) {
			return this == entity || this.getParent() == entity;
		}

		@Override
		public boolean attackboxAllowsInteraction(Player player) {
			return player.m_20202_() != this.getParent();
		}

		@Override
		public InteractionResult m_6096_(Player player, InteractionHand hand) {
			if (player.m_20202_() == this.getParent())
				return InteractionResult.FAIL;
			return this.m_6087_() ? this.getParent().m_6096_(player, hand) : InteractionResult.PASS;
		}

		@Override
		public InteractionResult m_7111_(Player player, Vec3 location, InteractionHand hand) {
			if (player.m_20202_() == this.getParent())
				return InteractionResult.FAIL;
			// The hit location is shifted by the part's offset from the body, so the body receives
			// a location relative to itself. Example: part 2 blocks along +x, local hit (0.1, 1,
			// 0), and the body gets (2.1, 1, 0).
			return this.m_6087_() ? this.getParent().m_7111_(player, location.m_82520_(this.m_20185_() - this.getParent().m_20185_(), this.m_20186_() - this.getParent().m_20186_(), this.m_20189_() - this.getParent().m_20189_()), hand)
					: InteractionResult.PASS;
		}

		@Override
		public boolean m_6469_(DamageSource source, float amount) {
			if (this.m_6087_() && AttackboxDimensions.canReceiveAttack(this, source))
				try (AttackboxDimensions.PartHit hit = AttackboxDimensions.PartHit.open(this)) {
					return this.getParent().ultimateHurtBonus(source, amount * this.damageMultiplier);
				}
			return false;
		}

		@Override
		public void m_5997_(double x, double y, double z) {
			double scale = Math.sqrt(x * x + z * z);
			if (scale > 0.0D && this.getParent().m_6084_())
				this.getParent().m_147240_(scale, -x, -z);
		}
	}

	/**
	 * Sends the hit through the body's full damage path, so filtering, immunity windows and the
	 * cap all apply. On the server, an accepted positive hit from a living attacker also records
	 * this entity as that attacker's last hurt target.
	 */
	public boolean ultimateHurtBonus(DamageSource source, float amount) {
		boolean previous = this.ultimateForwardingBonusDamage;
		this.ultimateForwardingBonusDamage = true;
		try {
			boolean result = this.m_6469_(source, amount);
			if (!this.m_9236_().m_5776_() && result && amount > 0.0F
					&& source.m_7639_() instanceof LivingEntity attacker && attacker != this)
				attacker.m_21335_(this);
			return result;
		} finally {
			this.ultimateForwardingBonusDamage = previous;
		}
	}

	protected boolean m_8028_() {
		return false;
	}

	/**
	 * Synced id of the current attack target, or -1, so clients can turn toward a target they do
	 * not track themselves.
	 */
	private static final EntityDataAccessor<Integer> ULTIMATE_FACING_TARGET = SynchedEntityData
			.m_135353_(TormentorSummonEntity.class, EntityDataSerializers.f_135028_);
	private long ultimateVisualYawTick;
	private float ultimateVisualYawPrevious;
	private float ultimateVisualYawCurrent;

	/**
	 * Server only; a valid target requires both entities alive, this one not sleeping and not
	 * riding. The value is written only when it changes, to avoid a resync every tick.
	 */
	private void ultimateUpdateTargetFacing() {
		if (this.m_9236_().m_5776_())
			return;
		LivingEntity target = this.m_5448_();
		boolean valid = target != null && target.m_6084_() && this.m_6084_() && !this.m_5803_() && !this.m_20159_();
		int targetId = valid ? target.m_19879_() : -1;
		if (this.f_19804_.m_135370_(ULTIMATE_FACING_TARGET) != targetId)
			this.f_19804_.m_135381_(ULTIMATE_FACING_TARGET, targetId);
	}

	/**
	 * Resolves the synced id in the current level on either side, returning null while dead,
	 * sleeping or riding, or when the id no longer names a living entity that is alive.
	 */
	public LivingEntity ultimateFacingTarget() {
		if (!this.m_6084_() || this.m_5803_() || this.m_20159_())
			return null;
		Entity entity = this.m_9236_().m_6815_(this.f_19804_.m_135370_(ULTIMATE_FACING_TARGET));
		return entity instanceof LivingEntity living && living.m_6084_() ? living : null;
	}

	/**
	 * Turns the visual yaw toward the target by at most 40/20 = 2 degrees per tick and
	 * interpolates within the tick. Example: previous 0 and target 90 give current 2, and partial
	 * tick 0.5 returns 1. Elapsed time is forced to 1, so after a gap the yaw does not jump to
	 * catch up.
	 */
	public float ultimateSampleVisualYaw(float partialTick, float baseYaw) {
		if (!this.m_6084_() || this.m_5803_() || this.m_20159_()) {
			this.ultimateVisualYawTick = Long.MIN_VALUE;
			return baseYaw;
		}
		if (!Float.isFinite(baseYaw))
			baseYaw = 0.0F;
		long now = this.f_19797_;
		long elapsedTicks = now - this.ultimateVisualYawTick;
		float speed = 40.0F;
		if (!Float.isFinite(speed) || speed <= 0.0F)
			speed = 180.0F;
		// A first sample, or a tick counter that moved backwards, starts again from the given base
		// yaw; a later tick moves the last result into previous.
		if (this.ultimateVisualYawTick == Long.MIN_VALUE || elapsedTicks < 0L) {
			this.ultimateVisualYawPrevious = Mth.m_14177_(baseYaw);
			elapsedTicks = 1L;
		} else if (elapsedTicks > 0L) {
			this.ultimateVisualYawPrevious = this.ultimateVisualYawCurrent;
			elapsedTicks = 1L;
		}
		if (this.ultimateVisualYawTick != now) {
			float target = this.f_20883_;
			LivingEntity facingTarget = this.ultimateFacingTarget();
			boolean tracked = false;
			if (facingTarget != null) {
				double dx = facingTarget.m_20185_() - this.m_20185_();
				double dz = facingTarget.m_20189_() - this.m_20189_();
				if (dx * dx + dz * dz > 1.0E-10D) {
					// Converts the offset into the game's yaw convention: a target due +z gives 0
					// degrees, and one due -x gives 90.
					target = (float) Math.toDegrees(Math.atan2(-dx, dz));
					tracked = true;
				}
			}
			if (!Float.isFinite(target))
				target = baseYaw;
			// Turn toward the target by at most the per-tick rotation limit
			float maximumStep = speed / 20.0F * elapsedTicks;
			// The difference is wrapped to -180..180 before clamping, so the yaw takes the short
			// way round. Example: from 170 toward -170, the wrapped difference is +20, not -340.
			this.ultimateVisualYawCurrent = Mth.m_14177_(this.ultimateVisualYawPrevious
					+ Mth.m_14036_(Mth.m_14177_(target - this.ultimateVisualYawPrevious), -maximumStep, maximumStep));
			this.ultimateVisualYawTick = now;
		}
		if (!Float.isFinite(partialTick))
			partialTick = 0.0F;
		return Mth.m_14177_(this.ultimateVisualYawPrevious + Mth.m_14177_(this.ultimateVisualYawCurrent
				- this.ultimateVisualYawPrevious) * Mth.m_14036_(partialTick, 0.0F, 1.0F));
	}

	@Override
	public void m_7601_(BlockState state, Vec3 multiplier) {
		if (state.m_60734_() instanceof WebBlock)
			return;
		super.m_7601_(state, multiplier);
	}

	public int tintArgb() {
		return EntityTint.pack(0xFFFFFF, 0.60D);
	}

	private static final EntityDataAccessor<String> DYNAMIC_GLOW = SynchedEntityData
			.m_135353_(TormentorSummonEntity.class, EntityDataSerializers.f_135030_);
	/**
	 * lastGlowRequest and lastGlowSelection hold the last accepted raw request and its normalised
	 * form, so an identical repeat skips normalisation.
	 */
	private String lastGlowRequest;
	private String lastGlowSelection;
	private String cachedGlowKey;
	private String cachedGlowProfile;
	private ResourceLocation cachedGlowResource;

	@Override
	public void setGlowTexture(String path) {
		String selection;
		if (Objects.equals(path, this.lastGlowRequest) && this.lastGlowSelection != null) {
			selection = this.lastGlowSelection;
		} else {
			// Normalisation: strings over 256 characters are rejected, leaving the current glow
			// unchanged. "" or "default" become "", and "none" stays "none". A bare name such as
			// "eyes" becomes "lanvirel:textures/entities/eyes.png".
			selection = path == null ? "" : path.trim();
			if (selection.length() > 256)
				return;
			if (selection.isEmpty() || selection.equalsIgnoreCase("default")) {
				selection = "";
			} else if (selection.equalsIgnoreCase("none")) {
				selection = "none";
			} else {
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
			this.lastGlowRequest = path;
			this.lastGlowSelection = selection;
		}
		// Synced data is written only when the normalised value differs, so repeated calls do not
		// trigger network updates.
		if (!this.f_19804_.m_135370_(DYNAMIC_GLOW).equals(selection))
			this.f_19804_.m_135381_(DYNAMIC_GLOW, selection);
	}

	@Override
	public String getGlowTexture() {
		// Shows the stored "" as "default", which setGlowTexture maps back to "", so save and load
		// round-trip.
		String value = this.f_19804_.m_135370_(DYNAMIC_GLOW);
		return value.isEmpty() ? "default" : value;
	}

	/**
	 * Recomputes only when the synced selection or the model profile changes. An empty selection
	 * becomes "none" and then passes through profileGlow, which returns it unchanged for every
	 * profile, so it yields null, as "none" does. Other values get the same path completion as
	 * setGlowTexture.
	 */
	public ResourceLocation getDynamicGlowResource() {
		String selected = this.f_19804_.m_135370_(DYNAMIC_GLOW);
		String key = selected;
		String profile = this.getModelProfile();
		if (!Objects.equals(key, this.cachedGlowKey) || !Objects.equals(profile, this.cachedGlowProfile)) {
			this.cachedGlowProfile = profile;
			this.cachedGlowKey = key;
			String path = selected;
			if (path.isEmpty())
				path = "none";
			if (selected.isEmpty())
				path = this.profileGlow(path);
			if (!path.equals("none") && !path.contains(":")) {
				if (!path.startsWith("textures/"))
					path = "textures/entities/" + path;
				if (!path.endsWith(".png"))
					path += ".png";
				path = "lanvirel:" + path;
			}
			this.cachedGlowResource = path.equals("none") ? null : ResourceLocation.m_135820_(path);
		}
		return this.cachedGlowResource;
	}

	private static final EntityDataAccessor<String> MODEL_PROFILE = SynchedEntityData
			.m_135353_(TormentorSummonEntity.class, EntityDataSerializers.f_135030_);
	/**
	 * Profile last seen by profileGuard across all controllers; a mismatch triggers the release of
	 * the attack and procedure latches.
	 */
	private String profileObserved;
	private final Map<Object, String> profileControllers;
	private final DamageImmunityWindow sourcedDamageWindow;
	private final DamageImmunityWindow unsourcedDamageWindow;
	private DamageImmunityWindow currentDamageWindow;
	private LivingEntity lastDeadAttackTarget;
	private int deadAttackTargetTicks;

	@Override
	public String getModelProfile() {
		String profile = this.f_19804_.m_135370_(MODEL_PROFILE);
		return profile.isEmpty() ? "default" : profile;
	}

	@Override
	public void setModelProfile(String profile) {
		if (profile == null)
			profile = "";
		profile = profile.trim();
		if (profile.equalsIgnoreCase("default"))
			profile = "";
		switch (profile) {
			case "", "tormentor_t2", "tormentor_t3" -> {
				if (!profile.isEmpty() && this.f_19804_.m_135370_(MODEL_PROFILE).equals(profile))
					return;
				this.f_19804_.m_135381_(MODEL_PROFILE, profile);
				this.setTexture("tormentorsummon");
				this.setGlowTexture("");
			}
			default -> {
			}
		}
	}

	@Override
	public String profileAnimation(String animation) {
		if (animation == null)
			return null;
		return switch (this.getModelProfile()) {
			case "tormentor_t2" -> switch (animation) {
				case "animation.tormentor.death" -> "animation.tormentor_t2.death";
				default -> animation;
			};
			case "tormentor_t3" -> switch (animation) {
				case "animation.tormentor.death" -> "animation.tormentor_t3.death";
				default -> animation;
			};
			default -> animation;
		};
	}

	/**
	 * The t2 and t3 profiles use fixed texture names and ignore the argument; any other profile
	 * returns the argument unchanged.
	 */
	public String profileTexture(String texture) {
		return switch (this.getModelProfile()) {
			case "tormentor_t2" -> "tormentort2";
			case "tormentor_t3" -> "tormentort3";
			default -> texture;
		};
	}

	public String profileGlow(String glowTexture) {
		return switch (this.getModelProfile()) {
			default -> glowTexture;
		};
	}

	/**
	 * Called at the start of each predicate. A controller that last ran under a different profile
	 * is cleared through TotalAnimationController. The first controller to see a new profile also
	 * releases the attack latch and the procedure memory, so running clips restart on the new
	 * model.
	 */
	private void profileGuard(AnimationController controller) {
		String profile = this.getModelProfile();
		String oldProfile = this.profileControllers.get(controller);
		if (oldProfile == null || !oldProfile.equals(profile))
			this.profileControllers.put(controller, profile);
		if (oldProfile != null && !oldProfile.equals(profile))
			TotalAnimationController.clear(controller);
		if (profile.equals(this.profileObserved))
			return;
		this.profileObserved = profile;
		this.profileRelease("movement");
		this.profileRelease("attacking");
		this.profileRelease("procedure");
	}

	private void profileRelease(String slot) {
		if ("attacking".equals(slot))
			this.portableAttackPlaying = false;
		if ("procedure".equals(slot))
			this.portablePreviousProcedure = "empty";
	}

	/**
	 * The procedure's result is rounded and clamped to 0..12000 ticks, and NaN or infinity gives
	 * 10. Examples: 7.6 gives 8, -3 gives 0, and 20000 gives 12000.
	 */
	private int ultimateDamageTicks(double amount, net.minecraft.world.damagesource.DamageSource source) {
		Entity src = source == null ? null : source.m_7639_();
		double value = GlobalDamageImmunityProcedure.execute(this, src, amount);
		return Double.isFinite(value) ? (int) Math.max(0L, Math.min(12_000L, Math.round(value))) : 10;
	}

	/**
	 * expiresAt is the game time when the window ends, and lastHit is the last-hurt amount kept
	 * for the window, so the two damage kinds do not share cooldown state.
	 */
	private static final class DamageImmunityWindow {
		long expiresAt;
		float lastHit;
	}

	// Sourced and unsourced damage keep separate invulnerability windows
	private boolean ultimateDamageHit(net.minecraft.world.damagesource.DamageSource source, float amount) {
		// The client has no window state and uses the inherited behaviour.
		if (this.m_9236_().m_5776_())
			return super.m_6469_(source, amount);
		DamageImmunityWindow window = source.m_7639_() == null ? this.unsourcedDamageWindow
				: this.sourcedDamageWindow;
		DamageImmunityWindow previousOwner = this.currentDamageWindow;
		int previousTime = this.f_19802_;
		float previousLast = this.f_20898_;
		long now = this.m_9236_().m_46467_();
		// Outside a nested call currentDamageWindow is null, so each call loads the chosen window
		// here. The timer gets the remaining ticks plus 10, because the inherited damage code
		// treats a timer above 10 as still immune. Example: expiry 1050 at time 1040 gives a timer
		// of 20.
		if (window != previousOwner) {
			long remaining = Math.min(12_000L, window.expiresAt - now);
			this.f_19802_ = remaining > 0L ? (int) remaining + 10 : 0;
			this.f_20898_ = window.lastHit;
		}
		this.currentDamageWindow = window;
		try {
			int beforeTime = this.f_19802_;
			float beforeHealth = this.m_21223_();
			// A hit counts as fresh when the timer is at or below 10, or when the source carries
			// the damage-type tag checked here; only a fresh hit that raised the timer opens a new
			// window.
			boolean fresh = beforeTime <= 10 || source.m_269533_(DamageTypeTags.f_273918_);
			boolean accepted = super.m_6469_(source, amount);
			// Replaces the inherited cooldown with the procedure's length. Example: 15 ticks at
			// game time 2000 sets the timer to 25 and expiresAt to 2015. A result of 0 sets the
			// timer to 0, so the next hit is fresh.
			if (fresh && this.f_19802_ > 10 && (accepted || this.f_19802_ != beforeTime)) {
				double effective = Math.max(0.0D, beforeHealth - this.m_21223_());
				int ticks = this.ultimateDamageTicks(effective, source);
				this.f_19802_ = ticks == 0 ? 0 : ticks + 10;
				window.expiresAt = now + ticks;
			}
			window.lastHit = this.f_20898_;
			return accepted;
		} finally {
			// Only a nested call that switched windows restores the outer window's timer and
			// last-hit amount, so the outer hit resumes with its own state.
			this.currentDamageWindow = previousOwner;
			if (previousOwner != null && previousOwner != window) {
				this.f_19802_ = previousTime;
				this.f_20898_ = previousLast;
			}
		}
	}

	public float ultimateApplyDamageCap(float requested) {
		return this.ultimateApplyDamageCap(requested, null);
	}

	/**
	 * Caps damage at 50 above absorption. Example: 80 requested with 10 absorption gives min(80,
	 * 60) = 60. With 8 requested and 10 absorption, nothing reaches health, so 8 returns
	 * unchanged. Amounts of 1.0E9 or more, the exempt damage type, and values that are zero,
	 * negative or not finite pass through.
	 */
	public float ultimateApplyDamageCap(float requested, DamageSource source) {
		if (requested >= 1.0E9F
				|| source != null && source.m_276093_(DamageTypes.f_286979_))
			return requested;
		Entity attacker = source == null ? null : source.m_7639_();
		if (requested <= 0.0F || !Float.isFinite(requested))
			return requested;
		double absorption = Math.max(0.0F, this.m_6103_());
		double health = Math.max(0.0D, requested - absorption);
		if (health <= 0.0D)
			return requested;
		double cap = 50.0D;
		if (!Double.isFinite(cap))
			return requested;
		return (float) Math.min(requested, Math.max(0.0D, cap) + absorption);
	}

	@Override
	protected float m_6515_(DamageSource damageSource, float damageAmount) {
		return this.ultimateApplyDamageCap(super.m_6515_(damageSource, damageAmount),
				damageSource);
	}

	@Override
	public boolean ultimateIgnoreRiderProjectile(Entity shooter) {
		return shooter != null && this.m_20367_(shooter);
	}

	/**
	 * Only a tamed entity with an owner UUID protects anything: the owner, and any ownable entity
	 * with the same owner UUID.
	 */
	private boolean isProtectedPetTarget(Entity entity) {
		if (!this.m_21824_() || entity == null)
			return false;
		UUID owner = this.m_21805_();
		if (owner == null)
			return false;
		if (owner.equals(entity.m_20148_()))
			return true;
		return entity instanceof OwnableEntity ownable
				&& owner.equals(ownable.m_21805_());
	}

	@Override
	public boolean m_6779_(LivingEntity target) {
		return !this.isProtectedPetTarget(target) && super.m_6779_(target);
	}

	@Override
	public void m_6710_(@Nullable LivingEntity target) {
		// A protected target is swapped for null rather than refused, so the setter still runs and
		// clears any current target.
		super.m_6710_(this.isProtectedPetTarget(target) ? null : target);
	}

	@Override
	public boolean m_7327_(Entity entity) {
		return !this.isProtectedPetTarget(entity) && super.m_7327_(entity);
	}

	/**
	 * Runs on the server each base tick. Creative or spectator players are dropped at once. A
	 * dying target is dropped on the third consecutive check, so its death animation can finish
	 * first. Example: checks 1, 2 and 3 count up, and the third clears it. A new or living target
	 * resets the count.
	 */
	private void clearInvalidAttackTarget() {
		LivingEntity target = this.m_5448_();
		if (target instanceof Player player
				&& (player.m_7500_() || player.m_5833_())) {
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
		if (this.deadAttackTargetTicks < 3)
			this.deadAttackTargetTicks++;
		if (this.deadAttackTargetTicks >= 3)
			this.m_6710_(null);
	}

}
