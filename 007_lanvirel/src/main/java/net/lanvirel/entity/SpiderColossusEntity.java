/*
 * Implements a large rideable, tameable spider mob that animates through GeckoLib controllers,
 * carries one extra attack hitbox part, and shows a boss bar while NotTamedConditionProcedure
 * passes and its health is below 95% of max. Server code writes synced entity data, such as the
 * animation name with a sequence counter, the facing target id, the seat height with its rider,
 * and the texture. Client ticks compare the counters so the movement, attacking and procedure
 * predicates can pick up new requests. Damage arrives directly or through the hitbox part, passes
 * type filters, then ultimateDamageHit, which keeps separate immunity windows for hits with and
 * without an attacking entity. A per-hit cap limits how much health a single hit can take.
 */
package net.lanvirel.entity;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.lanvirel.client.animation.MovementSpeedController;
import net.lanvirel.entity.ai.SpacedMeleeAttackGoal;
import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.init.LanvirelModItems;
import net.lanvirel.procedures.ColossusRightClickedProcedure;
import net.lanvirel.procedures.GlobalDamageImmunityProcedure;
import net.lanvirel.procedures.HasAttackTargetReturnProcedure;
import net.lanvirel.procedures.NotTamedConditionProcedure;
import net.lanvirel.procedures.SpiderMatriarchEntityIsHurtProcedure;
import net.lanvirel.procedures.SpiderPatriarchOnEntityTickUpdateProcedure;
import net.lanvirel.procedures.SpiderPatriarchOnInitialEntitySpawnProcedure;
import net.lanvirel.procedures.TamedBySourceProcedure;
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
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.goal.target.OwnerHurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.OwnerHurtTargetGoal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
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
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Combines vanilla tameable behaviour with the mod interfaces for previews, rider bone mounting,
 * rider projectile shielding, movement animation speed, attack boxes and idle animation; the
 * overrides below supply each interface's hooks.
 */
public class SpiderColossusEntity extends TamableAnimal implements GeckoPreviewEntity, GeoEntity, RiderBoneMount, RiderProjectileShield, MovementAnimationAccess, AttackboxDimensions, IdleAnimationAccess {

	@Override
	public String geckoIdleAnimationName() {
		// Same clip name that movementPredicate loops when no other branch applies.
		return "idle";
	}

	@Override
	public void geckoSetPreviewOneShot(boolean once) {
		// Picks, in the preview controller of registerControllers, between playing the clip once
		// and holding it (true) and looping it (false).
		geckoPreviewOneShot = once;
	}

	private boolean geckoPreviewOneShot;

	/**
	 * Null means no preview, the empty string means a static preview with no controller at all,
	 * and any other value is the clip the preview controller plays.
	 */
	private String geckoPreviewAnimation = null;
	private float geckoPreviewScale = 1.0F;

	// Must run before the synced data accessors are defined
	static {
		HealthLimitSupport.raise();
	}

	/**
	 * Height above this entity's y at which the matching riding player is placed; 0 when no
	 * reported height applies.
	 */
	private static final EntityDataAccessor<Float> ULTIMATE_SEAT_Y = SynchedEntityData.m_135353_(SpiderColossusEntity.class, EntityDataSerializers.f_135029_);
	/**
	 * Entity id of the rider the seat height belongs to, or -1 for none, so the height is only
	 * ever applied to that one passenger.
	 */
	private static final EntityDataAccessor<Integer> ULTIMATE_SEAT_RIDER = SynchedEntityData.m_135353_(SpiderColossusEntity.class, EntityDataSerializers.f_135028_);

	@Override
	public void geckoSetPreviewScale(float scale) {
		this.geckoPreviewScale = scale;
	}

	public float geckoPreviewScale() {
		return this.geckoPreviewScale;
	}

	@Override
	public void geckoPreviewConfigure(String animation) {
		// Null is stored as the empty string, so any call activates the preview; a null or empty
		// name gives a static preview.
		this.geckoPreviewAnimation = animation == null ? "" : animation;
	}

	@Override
	public boolean geckoPreviewActive() {
		return this.geckoPreviewAnimation != null;
	}

	@Override
	public boolean geckoPreviewStatic() {
		return "".equals(this.geckoPreviewAnimation);
	}

	/**
	 * Game time of the last accepted server seat update; starting at -1000 makes the 20-tick
	 * staleness test in m_7332_ treat the seat as stale until a height is accepted.
	 */
	private long ultimateSeatUpdateTick = -1000L;
	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.m_135353_(SpiderColossusEntity.class, EntityDataSerializers.f_135035_);
	/**
	 * Name of the requested procedure clip; setAnimation writes it and the client copies it into
	 * animationprocedure when a sequence counter changes.
	 */
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.m_135353_(SpiderColossusEntity.class, EntityDataSerializers.f_135030_);
	/**
	 * Defaults to "mega_goliath" in m_8097_ and is saved and loaded under the "Texture" key.
	 */
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.m_135353_(SpiderColossusEntity.class, EntityDataSerializers.f_135030_);
	public static final EntityDataAccessor<Integer> DATA_ride_attack_cooldown = SynchedEntityData.m_135353_(SpiderColossusEntity.class, EntityDataSerializers.f_135028_);

	/**
	 * Client-side prediction: writes the seat data locally so the rider is moved before the
	 * server's value arrives.
	 */
	@Override
	public void ultimatePredictSeatHeight(Player rider, float height) {
		// Accepts only a rider that is the passenger returned by m_146895_ and whose vehicle is
		// this entity.
		if (!this.f_19853_.m_5776_() || rider != this.m_146895_() || rider.m_20202_() != this) return;
		// Infinite heights and finite ones beyond 256 in either direction are dropped; NaN passes
		// this check and acts as a reset, giving height 0 and rider -1.
		if (Float.isInfinite(height) || Float.isFinite(height) && Math.abs(height) > 256.0F) return;
		this.f_19804_.m_135381_(ULTIMATE_SEAT_Y, Float.isNaN(height) ? 0.0F : height);
		this.f_19804_.m_135381_(ULTIMATE_SEAT_RIDER, Float.isNaN(height) ? -1 : rider.m_19879_());
		// Re-running passenger positioning applies the new height at once instead of on the next
		// positioning pass.
		this.m_7332_(rider);
	}

	@Override
	public void ultimateAcceptSeatHeight(Player rider, float height) {
		// Server counterpart of the prediction, with the same rider checks.
		if (this.f_19853_.m_5776_() || rider != this.m_146895_() || rider.m_20202_() != this) return;
		long now = this.f_19853_.m_46467_();
		// At most one accepted update per game tick; a second call within the same tick is
		// ignored, so the first value of that tick wins.
		if (now == this.ultimateSeatUpdateTick) return;
		if (Float.isInfinite(height) || Float.isFinite(height) && Math.abs(height) > 256.0F) return;
		// Recorded before the writes so the staleness test in m_7332_ sees this update as fresh.
		this.ultimateSeatUpdateTick = now;
		this.f_19804_.m_135381_(ULTIMATE_SEAT_Y, Float.isNaN(height) ? 0.0F : height);
		this.f_19804_.m_135381_(ULTIMATE_SEAT_RIDER, Float.isNaN(height) ? -1 : rider.m_19879_());
		this.m_7332_(rider);
	}

	/**
	 * After the superclass handles the passenger, the seat data is reset only when it belonged to
	 * that passenger, so another rider's height is kept.
	 */
	@Override
	protected void m_20351_(Entity passenger) {
		super.m_20351_(passenger);
		if (this.f_19804_.m_135370_(ULTIMATE_SEAT_RIDER) == passenger.m_19879_()) {
			this.f_19804_.m_135381_(ULTIMATE_SEAT_RIDER, -1);
			this.f_19804_.m_135381_(ULTIMATE_SEAT_Y, 0.0F);
		}
	}

	@Override
	public void m_7332_(Entity passenger) {
		super.m_7332_(passenger);
		// On the server a seat height with no accepted update for more than 20 game ticks is
		// cleared; for example, last update at 1000 and current time 1021 gives 21 > 20, so the
		// rider becomes -1 and the height 0.
		if (!this.f_19853_.m_5776_() && this.f_19853_.m_46467_() - this.ultimateSeatUpdateTick > 20L) {
			this.f_19804_.m_135381_(ULTIMATE_SEAT_RIDER, -1);
			this.f_19804_.m_135381_(ULTIMATE_SEAT_Y, 0.0F);
		}
		// Only a player who is the first passenger and whose id matches ULTIMATE_SEAT_RIDER is
		// moved; x and z keep what the superclass set, and y becomes this entity's y plus the
		// height.
		if (passenger instanceof Player && passenger == this.m_146895_() && this.f_19804_.m_135370_(ULTIMATE_SEAT_RIDER) == passenger.m_19879_()) {
			float height = this.f_19804_.m_135370_(ULTIMATE_SEAT_Y);
			if (Float.isFinite(height)) passenger.m_6034_(passenger.m_20185_(), this.m_20186_() + height, passenger.m_20189_());
		}
	}

	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	private boolean swinging;
	private boolean lastloop;
	private long lastSwing;
	public String animationprocedure = "empty";
	private static final EntityDataAccessor<Integer> ANIMATION_SEQUENCE = SynchedEntityData.m_135353_(SpiderColossusEntity.class, EntityDataSerializers.f_135028_);
	private int lastReceivedAnimationSequence;
	private boolean procedureAnimationDirty;

	/**
	 * Copies ANIMATION only when ANIMATION_SEQUENCE differs from the last value seen, so a request
	 * repeating the same name still registers whenever the counter advances.
	 */
	public void applySyncedAnimation() {
		int sequence = this.f_19804_.m_135370_(ANIMATION_SEQUENCE);
		if (sequence == this.lastReceivedAnimationSequence) return;
		this.lastReceivedAnimationSequence = sequence;
		this.animationprocedure = this.f_19804_.m_135370_(ANIMATION);
		this.procedureAnimationDirty = true;
	}

	/**
	 * Red progress bar whose name, visibility and progress are refreshed on every server tick in
	 * m_6075_.
	 */
	private final ServerBossEvent bossInfo = new ServerBossEvent(ultimateBossBarName(), BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.PROGRESS);
	/**
	 * Value of f_19797_ when motion was last detected; Long.MIN_VALUE means none yet.
	 */
	private long ultimateLastMovementTick = Long.MIN_VALUE;
	private long ultimateLastFacingMovementTick = Long.MIN_VALUE;

	/**
	 * Decides movement from the position change since the previous tick and keeps answering true
	 * for a short time after motion stops: 10 ticks if the last motion happened while a facing
	 * target existed, otherwise 3. Example: moving at tick 100 with no target gives true up to
	 * tick 103 and false at 104; with a target at tick 100 it stays true up to 110.
	 */
	private boolean ultimateAnimationMoving(boolean reported) {
		long tick = this.f_19797_;
		double dx = this.m_20185_() - this.f_19854_;
		double dy = this.m_20186_() - this.f_19855_;
		double dz = this.m_20189_() - this.f_19856_;
		if (ultimateActualMotion(reported, dx, dy, dz, false)) {
			this.ultimateLastMovementTick = tick;
			if (this.ultimateFacingTarget() != null) this.ultimateLastFacingMovementTick = tick;
			return true;
		}
		// No motion recorded yet, or a counter that went backwards, counts as stopped.
		if (this.ultimateLastMovementTick == Long.MIN_VALUE || tick < this.ultimateLastMovementTick) return false;
		long stoppedFor = tick - this.ultimateLastMovementTick;
		// A facing target present within 10 ticks after stopping upgrades the grace period to 10
		// ticks.
		if (stoppedFor <= 10L && this.ultimateFacingTarget() != null) this.ultimateLastFacingMovementTick = this.ultimateLastMovementTick;
		long limit = this.ultimateLastFacingMovementTick == this.ultimateLastMovementTick ? 10L : 3L;
		return stoppedFor <= limit;
	}

	/**
	 * Non-finite deltas count as no motion. Only horizontal travel counts unless climbing, and the
	 * squared length must exceed 1.0E-6; for example, dx and dz of 0.0008 each give 1.28E-6, which
	 * counts as moving.
	 */
	private static boolean ultimateActualMotion(boolean reported, double dx, double dy, double dz, boolean climbing) {
		if (!Double.isFinite(dx) || !Double.isFinite(dy) || !Double.isFinite(dz)) return false;
		return dx * dx + dz * dz + (climbing ? dy * dy : 0.0D) > 1.0E-6D;
	}

	/**
	 * Ignores the packet contents and builds the entity from the registered SPIDER_COLOSSUS type.
	 */
	public SpiderColossusEntity(PlayMessages.SpawnEntity packet, Level world) {
		this(LanvirelModEntities.SPIDER_COLOSSUS.get(), world);
	}

	public SpiderColossusEntity(EntityType<SpiderColossusEntity> type, Level world) {
		super(type, world);
		// Reserves one id for this entity plus one per hitbox part from the counter f_19843_; the
		// m_20234_ override then numbers the parts after it. With one part, getAndAdd(2) returning
		// 500 gives this entity 501 and the part 502.
		this.m_20234_(f_19843_.getAndAdd(this.bonusAttackHitboxes.length + 1) + 1);
		// Places the part at its offset before the first tick, then calls m_146867_ on each part.
		this.updateBonusAttackHitboxPosition();
		for (BonusAttackHitbox part : this.bonusAttackHitboxes)
			part.m_146867_();
		// Long.MIN_VALUE marks the visual yaw and turning samplers as having no earlier sample,
		// and -1 means no rider has been seen.
		this.ultimateVisualYawTick = Long.MIN_VALUE;
		this.ultimateTurningTick = Long.MIN_VALUE;
		this.ultimateTurningRiderId = -1;
		this.sourcedDamageWindow = new DamageImmunityWindow();
		this.unsourcedDamageWindow = new DamageImmunityWindow();
		this.f_19811_ = true;
		this.f_21364_ = 1200;
		this.m_21557_(false);
		this.f_19793_ = 4.0f;
		this.m_21530_();
	}

	@Override
	protected void m_8097_() {
		// Sets a default for every accessor this class reads through f_19804_; seat rider and
		// facing target start at -1 for none, and ANIMATION starts as "undefined", which
		// setAnimation treats as "empty".
		super.m_8097_();
		this.f_19804_.m_135372_(ULTIMATE_SEAT_Y, 0.0F);
		this.f_19804_.m_135372_(ULTIMATE_SEAT_RIDER, -1);
		this.f_19804_.m_135372_(PORT_BUILTIN_SEQUENCE, 0);
		this.f_19804_.m_135372_(SHOOT, false);
		this.f_19804_.m_135372_(ULTIMATE_FACING_TARGET, -1);
		this.f_19804_.m_135372_(ANIMATION, "undefined");
		this.f_19804_.m_135372_(ANIMATION_SEQUENCE, 0);
		this.f_19804_.m_135372_(TEXTURE, "mega_goliath");
		this.f_19804_.m_135372_(DATA_ride_attack_cooldown, 0);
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

	/**
	 * Target goals go into f_21346_ and behaviour goals into f_21345_; lower numbers take
	 * precedence within each selector.
	 */
	@Override
	protected void m_8099_() {
		super.m_8099_();
		this.f_21346_.m_25352_(1, new OwnerHurtTargetGoal(this));
		this.f_21346_.m_25352_(2, new OwnerHurtByTargetGoal(this));
		// Both the start check and the continue check also require NotTamedConditionProcedure, so
		// a player chosen as target is dropped as soon as that procedure fails.
		this.f_21346_.m_25352_(3, new NearestAttackableTargetGoal(this, Player.class, false, false) {
			@Override
			public boolean m_8036_() {
				double x = SpiderColossusEntity.this.m_20185_();
				double y = SpiderColossusEntity.this.m_20186_();
				double z = SpiderColossusEntity.this.m_20189_();
				Entity entity = SpiderColossusEntity.this;
				Level world = SpiderColossusEntity.this.f_19853_;
				return super.m_8036_() && NotTamedConditionProcedure.execute(entity);
			}

			@Override
			public boolean m_8045_() {
				double x = SpiderColossusEntity.this.m_20185_();
				double y = SpiderColossusEntity.this.m_20186_();
				double z = SpiderColossusEntity.this.m_20189_();
				Entity entity = SpiderColossusEntity.this;
				Level world = SpiderColossusEntity.this.f_19853_;
				return super.m_8045_() && NotTamedConditionProcedure.execute(entity);
			}
		});
		this.f_21345_.m_25352_(4, new SpacedMeleeAttackGoal(this, 1.2, true, 6.0));
		this.f_21346_.m_25352_(5, new HurtByTargetGoal(this, new Class[0]));
		// Wandering starts and continues only while HasAttackTargetReturnProcedure returns true.
		this.f_21345_.m_25352_(6, new RandomStrollGoal(this, 1.0D) {
			@Override
			public boolean m_8036_() {
				double x = SpiderColossusEntity.this.m_20185_();
				double y = SpiderColossusEntity.this.m_20186_();
				double z = SpiderColossusEntity.this.m_20189_();
				Entity entity = SpiderColossusEntity.this;
				Level world = SpiderColossusEntity.this.f_19853_;
				return super.m_8036_() && HasAttackTargetReturnProcedure.execute(entity);
			}

			@Override
			public boolean m_8045_() {
				double x = SpiderColossusEntity.this.m_20185_();
				double y = SpiderColossusEntity.this.m_20186_();
				double z = SpiderColossusEntity.this.m_20189_();
				Entity entity = SpiderColossusEntity.this;
				Level world = SpiderColossusEntity.this.f_19853_;
				return super.m_8045_() && HasAttackTargetReturnProcedure.execute(entity);
			}
		});
		this.f_21345_.m_25352_(7, new FloatGoal(this));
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
	public SoundEvent m_7515_() {
		// Each sound is looked up in the Forge registry on every call; the hurt and death names
		// carry no namespace and so resolve in the default minecraft one.
		return ForgeRegistries.SOUND_EVENTS.getValue((new ResourceLocation("lanvirel:creepy_arthropod_large")));
	}

	@Override
	public SoundEvent m_7975_(DamageSource source) {
		return ForgeRegistries.SOUND_EVENTS.getValue((new ResourceLocation("entity.spider.hurt")));
	}

	@Override
	public SoundEvent m_5592_() {
		return ForgeRegistries.SOUND_EVENTS.getValue((new ResourceLocation("entity.spider.death")));
	}

	/**
	 * Filters run in a fixed order, and a false return means the hit is refused.
	 */
	@Override
	public boolean m_6469_(DamageSource source, float amount) {
		// Hits whose causing entity passes m_20367_ are refused first, before any procedure runs.
		if (source.m_7639_() != null && this.m_20367_(source.m_7639_())) return false;
		// Projectile-like hits (type f_268464_, tag f_268524_ or a Projectile as direct entity)
		// are refused unless ProjectileImpact.allowsDamage allows them or tag f_268415_ applies;
		// this whole filter is skipped while the hitbox part forwards damage.
		if (!this.ultimateForwardingBonusDamage && !ProjectileImpact.allowsDamage(this, source) && (source.m_276093_(DamageTypes.f_268464_) || source.m_269533_(DamageTypeTags.f_268524_) || source.m_7640_() instanceof Projectile) && !source.m_269533_(DamageTypeTags.f_268415_)) return false;
		double x = this.m_20185_();
		double y = this.m_20186_();
		double z = this.m_20189_();
		// Runs before the type checks below, so it fires even for hits those checks then refuse.
		SpiderMatriarchEntityIsHurtProcedure.execute(this.f_19853_, x, y, z, this);
		// The listed damage types and hits delivered by a thrown potion or an area effect cloud
		// never reach ultimateDamageHit.
		if (source.m_276093_(DamageTypes.f_268631_)) {
			return false;
		} else if (source.m_7640_() instanceof ThrownPotion || source.m_7640_() instanceof AreaEffectCloud) {
			return false;
		} else if (source.m_276093_(DamageTypes.f_268671_)) {
			return false;
		} else if (source.m_276093_(DamageTypes.f_268585_)) {
			return false;
		} else if (source.m_276093_(DamageTypes.f_268722_)) {
			return false;
		} else if (source.m_276093_(DamageTypes.f_268565_)) {
			return false;
		} else if (source.m_276093_(DamageTypes.f_268482_)) {
			return false;
		} else if (source.m_276093_(DamageTypes.f_268493_)) {
			return false;
		} else if (source.m_276093_(DamageTypes.f_268641_)) {
			return false;
		}
		return this.ultimateDamageHit(source, amount);
	}

	/**
	 * The superclass result is returned unchanged; the spawn procedure runs afterwards at the
	 * current position.
	 */
	@Override
	public SpawnGroupData m_6518_(ServerLevelAccessor world, DifficultyInstance difficulty, MobSpawnType reason, @Nullable SpawnGroupData livingdata, @Nullable CompoundTag tag) {
		SpawnGroupData retval = super.m_6518_(world, difficulty, reason, livingdata, tag);
		SpiderPatriarchOnInitialEntitySpawnProcedure.execute(world, this.m_20185_(), this.m_20186_(), this.m_20189_(), this);
		return retval;
	}

	@Override
	public void m_7380_(CompoundTag compound) {
		super.m_7380_(compound);
		// Taming feed count, texture and ride attack cooldown are saved alongside the superclass
		// data under the same keys m_7378_ reads.
		compound.m_128405_("GeckoRendererTamingFeeds", this.ultimateTamingFeeds);
		compound.m_128359_("Texture", this.getTexture());
		compound.m_128405_("Dataride_attack_cooldown", this.f_19804_.m_135370_(DATA_ride_attack_cooldown));
	}

	@Override
	public void m_7378_(CompoundTag compound) {
		super.m_7378_(compound);
		// Clamped to 0..2, so a stored 5 loads as 2 and a negative value as 0; a missing key reads
		// as 0.
		this.ultimateTamingFeeds = Math.max(0, Math.min(2, compound.m_128451_("GeckoRendererTamingFeeds")));
		// Texture and cooldown are overwritten only when their key exists, so tags without them
		// keep the defaults from m_8097_.
		if (compound.m_128441_("Texture")) this.setTexture(compound.m_128461_("Texture"));
		if (compound.m_128441_("Dataride_attack_cooldown")) this.f_19804_.m_135381_(DATA_ride_attack_cooldown, compound.m_128451_("Dataride_attack_cooldown"));
	}

	/**
	 * Branches in this order: spawn eggs go to the superclass, the client only predicts a result,
	 * a tamed entity heals when its owner feeds it, an untamed one counts a taming feed, and
	 * anything else goes to the superclass. After every branch the server mounts the player and
	 * ColossusRightClickedProcedure runs, so feeding clicks mount as well.
	 */
	@Override
	public InteractionResult m_6071_(Player sourceentity, InteractionHand hand) {
		ItemStack itemstack = sourceentity.m_21120_(hand);
		// Kept as the result when a non-owner clicks a tamed entity, since that branch assigns
		// nothing.
		InteractionResult retval = InteractionResult.m_19078_(this.f_19853_.m_5776_());
		Item item = itemstack.m_41720_();
		if (itemstack.m_41720_() instanceof SpawnEggItem) {
			retval = super.m_6071_(sourceentity, hand);
		} else if (this.f_19853_.m_5776_()) {
			retval = this.m_21824_() && this.m_21830_(sourceentity) || this.m_6898_(itemstack) ? InteractionResult.m_19078_(this.f_19853_.m_5776_()) : InteractionResult.PASS;
		} else if (this.m_21824_()) {
			if (this.m_21830_(sourceentity)) {
				// When m_41472_ is true the heal amount comes from the item's m_41473_ properties;
				// otherwise an accepted item heals a flat 4. Both paths need health below max.
				if (item.m_41472_() && this.m_6898_(itemstack) && this.m_21223_() < this.m_21233_()) {
					this.m_142075_(sourceentity, hand, itemstack);
					this.m_5634_((float) item.m_41473_().m_38744_());
					retval = InteractionResult.m_19078_(this.f_19853_.m_5776_());
				} else if (this.m_6898_(itemstack) && this.m_21223_() < this.m_21233_()) {
					this.m_142075_(sourceentity, hand, itemstack);
					this.m_5634_(4);
					retval = InteractionResult.m_19078_(this.f_19853_.m_5776_());
				} else {
					retval = super.m_6071_(sourceentity, hand);
				}
			}
		} else if (this.m_6898_(itemstack)) {
			this.m_142075_(sourceentity, hand, itemstack);
			// Taming happens only once two feeds are counted and ForgeEventFactory.onAnimalTame
			// does not cancel it; the first feed sends event byte 6, and the second sends 7 if
			// taming goes ahead. A cancelled second feed keeps the count at 2, so the next feed
			// tries again.
			if (this.ultimateTamingFeed() && !ForgeEventFactory.onAnimalTame(this, sourceentity)) {
				this.m_21828_(sourceentity);
				this.f_19853_.m_7605_(this, (byte) 7);
			} else {
				this.f_19853_.m_7605_(this, (byte) 6);
			}
			this.m_21530_();
			retval = InteractionResult.m_19078_(this.f_19853_.m_5776_());
		} else {
			retval = super.m_6071_(sourceentity, hand);
			// The superclass result triggers m_21530_ only when it is SUCCESS or CONSUME.
			if (retval == InteractionResult.SUCCESS || retval == InteractionResult.CONSUME)
				this.m_21530_();
		}
		if (!this.f_19853_.f_46443_) sourceentity.m_20329_(this);
		double x = this.m_20185_();
		double y = this.m_20186_();
		double z = this.m_20189_();
		Entity entity = this;
		Level world = this.f_19853_;
		ColossusRightClickedProcedure.execute(world, entity, sourceentity);
		return retval;
	}

	/**
	 * On the server the attack target is checked before the superclass update and the boss bar is
	 * refreshed after it; on the client synced animation requests are applied; the tick procedure
	 * runs on both sides.
	 */
	@Override
	public void m_6075_() {
		if (!this.f_19853_.m_5776_()) this.clearInvalidAttackTarget();
		super.m_6075_();
		if (!this.f_19853_.m_5776_()) {
			this.bossInfo.m_6456_(ultimateBossBarName());
			this.bossInfo.m_8321_(ultimateBossBarVisible());
			// Progress falls back to 0 when max health is not positive, so the division never uses
			// a zero or negative divisor.
			this.bossInfo.m_142711_(this.m_21233_() > 0.0F ? this.m_21223_() / this.m_21233_() : 0.0F);
		}
		if (this.f_19853_.m_5776_()) {
			this.applyPortableControllerAnimations();
			this.applyPortableBuiltinAnimation();
		}
		SpiderPatriarchOnEntityTickUpdateProcedure.execute(this.f_19853_, this.m_20185_(), this.m_20186_(), this.m_20189_(), this);
		m_6210_();
	}

	@Override
	public EntityDimensions m_6972_(Pose pose) {
		// Each pose's size is the superclass size scaled by 1.99; for example, a 2 by 1 base
		// becomes 3.98 by 1.99.
		return super.m_6972_(pose).m_20388_((float) 1.99);
	}

	@Override
	public boolean m_5957_() {
		return false;
	}

	@Override
	public boolean m_7848_(Animal ageable) {
		return false;
	}

	@Override
	public AgeableMob m_142606_(ServerLevel serverWorld, AgeableMob ageable) {
		return null;
	}

	@Override
	public boolean m_6898_(ItemStack stack) {
		// Only GOLDEN_SCARAB is accepted; this check drives both healing and taming in m_6071_.
		return List.of(LanvirelModItems.GOLDEN_SCARAB.get()).contains(stack.m_41720_());
	}

	@Override
	public boolean m_6094_() {
		return false;
	}

	@Override
	protected void m_7324_(Entity entityIn) {
	}

	@Override
	protected void m_6138_() {
	}

	@Override
	public boolean m_6072_() {
		return false;
	}

	/**
	 * Visibility is recomputed before the player is added to the bar; m_6452_ removes the player
	 * again.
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

	@Override
	public LivingEntity m_6688_() {
		// A player first passenger is returned as the controller; otherwise the superclass
		// decides.
		return this.m_146895_() instanceof Player player ? player : super.m_6688_();
	}

	@Override
	protected void m_274498_(LivingEntity controller, Vec3 input) {
		super.m_274498_(controller, input);
		// Takes the controller's yaw and half its pitch (40 becomes 20), then sets the other yaw
		// fields to the same value so body and head match the rider at once.
		this.m_19915_(controller.m_146908_(), controller.m_146909_() * 0.5F);
		f_20885_ = this.f_20883_ = this.f_19859_ = this.m_146908_();
	}

	@Override
	protected Vec3 m_274312_(LivingEntity controller, Vec3 selfInput) {
		// Strafe and forward input come from the controller; vertical input is always 0.
		return new Vec3(controller.f_20900_, 0.0D, controller.f_20902_);
	}

	@Override
	protected float m_245547_(LivingEntity controller) {
		// Ridden speed reads the same attribute that createAttributes sets to 0.28, so any
		// modifiers on it apply when ridden too.
		return (float) this.m_21133_(Attributes.f_22279_);
	}

	@Override
	public void m_8107_() {
		super.m_8107_();
		this.m_21203_();
		// Publishes the facing target only after the superclass AI step has run for this tick.
		this.ultimateUpdateTargetFacing();
	}

	public static void init() {
	}

	public static AttributeSupplier.Builder createAttributes() {
		AttributeSupplier.Builder builder = Mob.m_21552_();
		builder = builder.m_22268_(Attributes.f_22279_, 0.28);
		builder = builder.m_22268_(Attributes.f_22276_, 1200);
		builder = builder.m_22268_(Attributes.f_22284_, 15);
		builder = builder.m_22268_(Attributes.f_22281_, 60);
		builder = builder.m_22268_(Attributes.f_22277_, 200);
		builder = builder.m_22268_(Attributes.f_22278_, 1);
		builder = builder.m_22268_(Attributes.f_22282_, 1);
		return builder;
	}

	/**
	 * Controller name that last started a procedure clip through setControllerAnimation;
	 * setAnimation clears it, and only this controller may clear the clip by name.
	 */
	private String portableProcedureOwner = "";
	/**
	 * Bumped on every accepted setAnimation so clients notice a request even when the name
	 * repeats.
	 */
	private static final EntityDataAccessor<Integer> PORT_BUILTIN_SEQUENCE = SynchedEntityData.m_135353_(SpiderColossusEntity.class, EntityDataSerializers.f_135028_);
	private int portableBuiltinReceived;
	/**
	 * Value of f_19797_ at the last setAnimation call; Integer.MIN_VALUE means no call yet.
	 */
	private int portableBuiltinLastRequest = Integer.MIN_VALUE;
	private boolean ultimateMountedIdle;
	private boolean ultimatePlayingDefaultTurn;
	private boolean portableAttackPlaying;

	/**
	 * Resetting portablePreviousProcedure to "empty" makes procedurePredicate restart the clip
	 * even when the name matches the one already playing.
	 */
	public void applyPortableBuiltinAnimation() {
		int sequence = this.f_19804_.m_135370_(PORT_BUILTIN_SEQUENCE);
		if (sequence == this.portableBuiltinReceived) return;
		this.portableBuiltinReceived = sequence;
		this.animationprocedure = this.f_19804_.m_135370_(ANIMATION);
		this.portablePreviousProcedure = "empty";
	}

	/**
	 * Null, blank or "undefined" names become "empty". The same name asked for again within one
	 * tick of the previous request only refreshes the request tick, so a caller repeating it every
	 * tick never restarts it; for example, "roar" at tick 50 and again at 51 is skipped, while
	 * another call at 53 bumps the sequence and restarts it.
	 */
	public void setAnimation(String animation) {
		this.portableProcedureOwner = "";
		if (animation == null || animation.isBlank() || animation.equals("undefined")) animation = "empty";
		if (animation.equals(this.animationprocedure) && this.portableBuiltinLastRequest != Integer.MIN_VALUE && this.f_19797_ - this.portableBuiltinLastRequest <= 1) {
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
	 * Every controller name takes the default branch. Example: controller "a" starts "roar" and
	 * becomes owner; "b" asking for "empty" is ignored; "a" or a blank controller can clear it.
	 */
	public void setControllerAnimation(String controller, String animation) {
		if (animation == null || animation.isBlank()) animation = "empty";
		String slot = controller == null ? "" : controller;
		switch (slot) {
			default -> {
				// Only the controller that started the animation may clear it
				if ("empty".equals(animation) && !slot.isBlank() && !slot.equals(this.portableProcedureOwner)) return;
				this.setAnimation(animation);
				// Set after setAnimation, which has just cleared the owner.
				this.portableProcedureOwner = slot;
			}
		}
	}

	/**
	 * Any controller name, or null, returns the one shared procedure name.
	 */
	public String getControllerAnimation(String controller) {
		if (controller == null) return this.animationprocedure;
		String s = controller;
		return switch (s) {
			default -> this.animationprocedure;
		};
	}

	private static boolean portableFinished(AnimationController<?> controller) {
		return controller.hasAnimationFinished();
	}

	private static void portableReset(AnimationController<?> controller) {
		controller.stop();
		controller.forceAnimationReset();
	}

	/**
	 * "LOOP" loops, "HOLD" plays and holds the last frame, "DEFAULT" uses thenPlay, and any other
	 * mode, such as "PLAY_ONCE", plays once through an explicit loop type.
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
	 * Math.max(24, 15) always gives 24, so bones reset over 24 ticks while mounted-idle with a
	 * passenger, and over 1 tick otherwise.
	 */
	@Override
	public double getBoneResetTime() {
		return this.ultimateMountedIdle && this.m_20160_() ? Math.max(24, 15) : 1.0D;
	}

	/**
	 * Flags are cleared each call and set again by the chosen branch. Priority: a procedure clip
	 * stops this controller, then death, then charge when m_20142_ is true without a player rider,
	 * then turning in place under a player rider, then real movement, then turning in place
	 * without a rider, then idle.
	 */
	private PlayState movementPredicate(AnimationState<SpiderColossusEntity> event) {
		this.ultimatePlayingDefaultTurn = false;
		event.getController().transitionLength(15);
		this.ultimateMountedIdle = false;
		// Samples the turning state on every call, even when an early branch returns, so the
		// per-tick history that isStationaryTurning compares against stays one tick old.
		this.isStationaryTurning();
		if (!this.animationprocedure.equals("empty")) return PlayState.STOP;
		if (this.m_21224_()) {
			portablePlay(event.getController(), "death", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		if (this.m_20142_() && !(this.m_146895_() instanceof Player)) {
			portablePlay(event.getController(), "charge", "LOOP");
			return PlayState.CONTINUE;
		}
		if (this.m_146895_() instanceof Player && this.isStationaryTurning()) {
			// Math.min(2, 15) gives a 2-tick blend, so the rider's turn shows almost at once.
			event.getController().transitionLength(Math.min(2, 15));
			this.ultimatePlayingDefaultTurn = true;
			portablePlay(event.getController(), "walking", "LOOP");
			return PlayState.CONTINUE;
		}
		if (this.ultimateAnimationMoving(event.isMoving())) {
			portablePlay(event.getController(), "walking", "LOOP");
			return PlayState.CONTINUE;
		}
		if (this.isStationaryTurning()) {
			this.ultimatePlayingDefaultTurn = true;
			portablePlay(event.getController(), "walking", "LOOP");
			return PlayState.CONTINUE;
		}
		this.ultimateMountedIdle = this.m_20160_();
		// Mounted idle blends over 24 ticks, matching getBoneResetTime.
		if (this.ultimateMountedIdle) event.getController().transitionLength(Math.max(24, 15));
		portablePlay(event.getController(), "idle", "LOOP");
		return PlayState.CONTINUE;
	}

	/**
	 * A positive m_21324_ at the partial tick starts a swing that lasts 7 game ticks; the attack
	 * clip then plays once and is not interrupted until the controller reports it finished.
	 * Example: a swing seen at game time 200 keeps swinging set until 207.
	 */
	private PlayState attackingPredicate(AnimationState<SpiderColossusEntity> event) {
		if (this.m_21324_(event.getPartialTick()) > 0f && !this.swinging) {
			this.swinging = true;
			this.lastSwing = this.f_19853_.m_46467_();
		}
		if (this.swinging && this.lastSwing + 7L <= this.f_19853_.m_46467_()) this.swinging = false;
		if (this.portableAttackPlaying && !portableFinished(event.getController())) return PlayState.CONTINUE;
		if (this.portableAttackPlaying) {
			this.portableAttackPlaying = false;
			portableReset(event.getController());
		}
		if (this.swinging) {
			this.portableAttackPlaying = true;
			portableReset(event.getController());
			portablePlay(event.getController(), "attack", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		return PlayState.STOP;
	}

	/**
	 * Clip that procedurePredicate last started; "empty" forces the next non-empty request to
	 * start from the beginning.
	 */
	private String portablePreviousProcedure = "empty";

	/**
	 * A new name resets the controller and plays the clip; the same name continues until it
	 * finishes, then animationprocedure returns to "empty" so movementPredicate resumes.
	 */
	private PlayState procedurePredicate(AnimationState<SpiderColossusEntity> event) {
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
		if (portableFinished(event.getController())) {
			this.animationprocedure = "empty";
			this.portablePreviousProcedure = "empty";
			portableReset(event.getController());
			return PlayState.STOP;
		}
		return PlayState.CONTINUE;
	}

	/**
	 * Counts calls in f_20919_; on the hundredth, the entity is removed as KILLED.
	 */
	@Override
	protected void m_6153_() {
		f_20919_++;
		if (f_20919_ == 100) {
			this.m_142687_(RemovalReason.KILLED);
		}
	}

	/**
	 * Reads the synced value instead of animationprocedure, which the client clears when a clip
	 * finishes.
	 */
	public String getSyncedAnimation() {
		return this.f_19804_.m_135370_(ANIMATION);
	}

	private String procedureControllerRequester = "";

	/**
	 * With a preview active, only a "preview" controller is added, or none for a static preview.
	 * Otherwise three controllers with 15-tick blends are added, and movement returns STOP
	 * whenever a procedure name is set, leaving that clip to the procedure controller.
	 */
	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		if (this.geckoPreviewActive()) {
			if (!this.geckoPreviewStatic()) data.add(new MovementSpeedController<>(this, "preview", 0, event -> event.setAndContinue(this.geckoPreviewOneShot ? RawAnimation.begin().thenPlayAndHold(this.geckoPreviewAnimation) : RawAnimation.begin().thenLoop(this.geckoPreviewAnimation))));
			return;
		}
		data.add(new MovementSpeedController<>(this, "movement", 15, this::movementPredicate));
		data.add(new MovementSpeedController<>(this, "attacking", 15, this::attackingPredicate));
		data.add(new MovementSpeedController<>(this, "procedure", 15, this::procedurePredicate));
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}

	@Override
	public Entity geckoRendererBonusHitbox() {
		// The array built below holds a single part, so index 0 is always it.
		return this.bonusAttackHitboxes[0];
	}

	/**
	 * One part, 7 wide and 5 tall, 4.5 above this entity's y with no side or forward offset and
	 * damage multiplier 1; its empty bone name makes it active from the start.
	 */
	private final BonusAttackHitbox[] bonusAttackHitboxes = {new BonusAttackHitbox(this, "", 7.0F, 5.0F, 0.0, 4.5, 0.0, 1.0F, "", "")};
	/**
	 * Set while ultimateHurtBonus forwards a part's damage so m_6469_ skips its projectile filter.
	 */
	private boolean ultimateForwardingBonusDamage;
	/**
	 * Synced id of the target the visuals turn towards, or -1 for none.
	 */
	private static final EntityDataAccessor<Integer> ULTIMATE_FACING_TARGET = SynchedEntityData.m_135353_(SpiderColossusEntity.class, EntityDataSerializers.f_135028_);
	private long ultimateVisualYawTick;
	private float ultimateVisualYawPrevious;
	private float ultimateVisualYawCurrent;
	private long ultimateTurningTick;
	private float ultimateTurningYaw;
	private double ultimateTurningX;
	private double ultimateTurningZ;
	private int ultimateTurningHold;
	private int ultimateTurningRiderId;
	private boolean ultimateTurningActive;
	/**
	 * Feeds counted towards taming, kept within 0..2.
	 */
	private int ultimateTamingFeeds;
	private final DamageImmunityWindow sourcedDamageWindow;
	private final DamageImmunityWindow unsourcedDamageWindow;
	/**
	 * Window whose values f_19802_ and f_20898_ hold during a running ultimateDamageHit call; null
	 * outside any call.
	 */
	private DamageImmunityWindow currentDamageWindow;
	private LivingEntity lastDeadAttackTarget;
	private int deadAttackTargetTicks;

	@Override
	public boolean isMultipartEntity() {
		return true;
	}

	@Override
	public PartEntity<?>[] getParts() {
		return this.bonusAttackHitboxes;
	}

	/**
	 * Each part gets the next consecutive id after this one, matching the block reserved in the
	 * constructor.
	 */
	@Override
	public void m_20234_(int id) {
		super.m_20234_(id);
		// Calls made while the superclass constructor runs come before the array field is
		// initialized, so it can still be null here.
		if (this.bonusAttackHitboxes == null) return;
		for (int i = 0; i < this.bonusAttackHitboxes.length; i++)
			this.bonusAttackHitboxes[i].m_20234_(id + i + 1);
	}

	@Override
	public void m_6034_(double x, double y, double z) {
		// Parts are moved along with every position change, not only on ticks.
		super.m_6034_(x, y, z);
		this.updateBonusAttackHitboxPosition();
	}

	// Places each hitbox at its offset, rotated by the body yaw
	private void updateBonusAttackHitboxPosition() {
		if (this.bonusAttackHitboxes == null) return;
		// With body yaw 0, sin is 0 and cos is 1, so a part with forward 3 sits 3 blocks along +z;
		// at yaw 90 the same part sits 3 blocks along -x.
		double yaw = Math.toRadians(this.f_20883_);
		double sin = Math.sin(yaw);
		double cos = Math.cos(yaw);
		for (BonusAttackHitbox part : this.bonusAttackHitboxes)
			part.m_6034_(this.m_20185_() - cos * part.right - sin * part.forward, this.m_20186_() + part.up, this.m_20189_() - sin * part.right + cos * part.forward);
	}

	/**
	 * Parts call m_146867_ before the superclass tick and are placed at their new offset after it,
	 * once the body yaw for this tick is known.
	 */
	@Override
	public void m_8119_() {
		for (BonusAttackHitbox part : this.bonusAttackHitboxes)
			part.m_146867_();
		super.m_8119_();
		this.updateBonusAttackHitboxPosition();
	}

	/**
	 * Part entity that follows the parent at a yaw-rotated offset and passes interactions, damage
	 * and knockback on to the parent.
	 */
	private static final class BonusAttackHitbox extends PartEntity<SpiderColossusEntity> implements AttackboxDimensions.Part {
		private final EntityDimensions size;
		private final String name;
		private final double right;
		private final double up;
		private final double forward;
		private final float damageMultiplier;
		private final String bone;
		private final String controller;
		/**
		 * True when the part has no bone name; m_6087_, interaction and damage forwarding all
		 * depend on it.
		 */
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

		private BonusAttackHitbox(SpiderColossusEntity parent, String name, float width, float height, double right, double up, double forward, float damageMultiplier, String bone, String controller) {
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
		public String attackboxName() {
			return this.name;
		}

		@Override
		public float attackboxDamageMultiplier() {
			return this.damageMultiplier;
		}

		@Override
		public EntityDimensions m_6972_(Pose pose) {
			// Size is final and set in the constructor, so it can be null only while the part is
			// still being constructed.
			return this.size == null ? super.m_6972_(pose) : this.size;
		}

		@Override
		public boolean m_6087_() {
			// The part is pickable only while active and while its parent passes m_6084_.
			return this.boneActive && this.getParent().m_6084_();
		}

		@Override
		public boolean m_6094_() {
			return false;
		}

		@Override
		public boolean m_7306_(Entity other) {
			// Treats itself and its parent as the same entity.
			return this == other || this.getParent() == other;
		}

		@Override
		public InteractionResult m_6096_(Player player, InteractionHand hand) {
			// A player whose vehicle is the parent gets FAIL, so clicks on the part from the
			// saddle do nothing.
			if (player.m_20202_() == this.getParent()) return InteractionResult.FAIL;
			return this.m_6087_() ? this.getParent().m_6096_(player, hand) : InteractionResult.PASS;
		}

		@Override
		public InteractionResult m_7111_(Player player, Vec3 location, InteractionHand hand) {
			if (player.m_20202_() == this.getParent()) return InteractionResult.FAIL;
			if (!this.m_6087_()) return InteractionResult.PASS;
			// Shifts the hit location by the part's offset from the parent; a point (0, 1, 0) on a
			// part 4.5 above the parent reaches the parent as (0, 5.5, 0).
			return this.getParent().m_7111_(player, location.m_82520_(this.m_20185_() - this.getParent().m_20185_(), this.m_20186_() - this.getParent().m_20186_(), this.m_20189_() - this.getParent().m_20189_()), hand);
		}

		@Override
		public boolean m_6469_(DamageSource source, float amount) {
			// Refused when inactive or when AttackboxDimensions.canReceiveAttack rejects the
			// source; otherwise the amount is multiplied, e.g. 10 × 1.0 = 10 for the part built
			// here, inside a PartHit scope that closes even if the parent throws.
			if (!this.m_6087_() || !AttackboxDimensions.canReceiveAttack(this, source)) return false;
			try (AttackboxDimensions.PartHit hit = AttackboxDimensions.PartHit.open(this)) {
				return this.getParent().ultimateHurtBonus(source, amount * this.damageMultiplier);
			}
		}

		@Override
		public void m_5997_(double x, double y, double z) {
			// Horizontal strength is the length of (x, z), and the parent is pushed with the
			// direction negated; x 0.3 and z 0.4 give m_147240_(0.5, -0.3, -0.4). Zero or NaN
			// strength, or a parent failing m_6084_, does nothing.
			double strength = Math.sqrt(x * x + z * z);
			if (!(strength > 0.0D) || !this.getParent().m_6084_()) return;
			this.getParent().m_147240_(strength, -x, -z);
		}

		/**
		 * The part syncs no data of its own and saves nothing.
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

	@Override
	public String ultimateRiderBone() {
		return "ride_bone";
	}

	@Override
	public boolean ultimateRiderCameraFollow() {
		return true;
	}

	/**
	 * The flag is restored in finally, so nested forwards keep the outer value and an exception
	 * never leaves it set. On the server, an accepted positive hit from a living attacker other
	 * than this entity calls m_21335_ on the attacker with this entity.
	 */
	public boolean ultimateHurtBonus(DamageSource source, float amount) {
		boolean previous = this.ultimateForwardingBonusDamage;
		this.ultimateForwardingBonusDamage = true;
		try {
			boolean accepted = this.m_6469_(source, amount);
			if (!this.f_19853_.m_5776_() && accepted && amount > 0.0F && source.m_7639_() instanceof LivingEntity attacker && attacker != this) attacker.m_21335_(this);
			return accepted;
		} finally {
			this.ultimateForwardingBonusDamage = previous;
		}
	}

	/**
	 * Always false for the parent itself, while its part answers from its own active flag and
	 * forwards to the parent.
	 */
	@Override
	public boolean m_6087_() {
		return false;
	}

	@Override
	public boolean m_6097_() {
		return false;
	}

	@Override
	public boolean m_7337_(Entity other) {
		return false;
	}

	@Override
	public boolean m_5829_() {
		return false;
	}

	@Override
	public void m_7334_(Entity other) {
	}

	/**
	 * Server only; the synced id is written only when it changes, and -1 is used for a missing or
	 * dead target or while this entity fails m_6084_, m_5803_ or m_20159_.
	 */
	private void ultimateUpdateTargetFacing() {
		if (this.f_19853_.m_5776_()) return;
		LivingEntity target = this.m_5448_();
		boolean allowed = target != null && target.m_6084_() && this.m_6084_() && !this.m_5803_() && !this.m_20159_();
		int id = allowed ? target.m_19879_() : -1;
		if (this.f_19804_.m_135370_(ULTIMATE_FACING_TARGET) != id) this.f_19804_.m_135381_(ULTIMATE_FACING_TARGET, id);
	}

	/**
	 * Resolves the synced id on either side and repeats the local checks; an id of -1, an unknown
	 * id or a target failing m_6084_ gives null.
	 */
	public LivingEntity ultimateFacingTarget() {
		if (!this.m_6084_() || this.m_5803_() || this.m_20159_()) return null;
		Entity target = this.f_19853_.m_6815_(this.f_19804_.m_135370_(ULTIMATE_FACING_TARGET));
		return target instanceof LivingEntity living && living.m_6084_() ? living : null;
	}

	// Turns the visual yaw towards the facing target at a limited rate per tick
	public float ultimateSampleVisualYaw(float partial, float baseline) {
		if (!this.m_6084_() || this.m_5803_() || this.m_20159_()) {
			this.ultimateVisualYawTick = Long.MIN_VALUE;
			return baseline;
		}
		// A non-finite baseline becomes 0.
		if (!Float.isFinite(baseline)) baseline = 0.0F;
		long now = this.f_19797_;
		long elapsed = now - this.ultimateVisualYawTick;
		float rate = 100.0F;
		if (!Float.isFinite(rate) || rate <= 0.0F) rate = 180.0F;
		// No earlier sample, or a counter that went back, restarts from the baseline; any new tick
		// moves the last result into previous. Either way a step is limited to one tick's worth of
		// turning.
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
				// A target within 1.0E-5 blocks horizontally (squared 1.0E-10) keeps the body yaw
				// as the goal.
				if (dx * dx + dz * dz > 1.0E-10D) {
					// atan2(-dx, dz) gives 0 for a target along +z and -90 for one along +x.
					desired = (float) Math.toDegrees(Math.atan2(-dx, dz));
					facing = true;
				}
			}
			if (!Float.isFinite(desired)) desired = baseline;
			// 100 degrees per second over 20 ticks allows 5 degrees per tick; previous 0 with a
			// target at 90 gives current 5, and partial 0.5 then returns 2.5.
			float limit = rate / 20.0F * (float) elapsed;
			this.ultimateVisualYawCurrent = Mth.m_14177_(this.ultimateVisualYawPrevious + Mth.m_14036_(Mth.m_14177_(desired - this.ultimateVisualYawPrevious), -limit, limit));
			this.ultimateVisualYawTick = now;
		}
		if (!Float.isFinite(partial)) partial = 0.0F;
		return Mth.m_14177_(this.ultimateVisualYawPrevious + Mth.m_14177_(this.ultimateVisualYawCurrent - this.ultimateVisualYawPrevious) * Mth.m_14036_(partial, 0.0F, 1.0F));
	}

	/**
	 * Cached per game time, so the up to three calls per frame from movementPredicate share one
	 * result. Without a rider, it counts as stationary when exactly one tick has passed and
	 * movement is under 0.01 blocks. With a player rider, it needs the same rider, 1 to 4 elapsed
	 * ticks and a squared move under 0.0004 times elapsed squared. A turn of 0.5 degrees or more
	 * sets a hold of 5 ticks with a rider or 3 without.
	 */
	private boolean isStationaryTurning() {
		long tick = this.f_19853_.m_46467_();
		if (this.ultimateTurningTick == tick) return this.ultimateTurningActive;
		float yaw = this.f_20883_;
		// Sampling at partial 1 takes the full turn reached this tick and also advances the visual
		// yaw sampler.
		yaw = this.ultimateSampleVisualYaw(1.0F, this.f_20883_);
		Entity rider = this.m_146895_();
		int riderId = rider instanceof Player ? rider.m_19879_() : -1;
		// A player rider's own yaw is compared instead, so turning follows where the rider looks.
		if (riderId != -1) yaw = rider.m_146908_();
		boolean sameRider = riderId == this.ultimateTurningRiderId;
		this.ultimateTurningRiderId = riderId;
		long elapsed = this.ultimateTurningTick == Long.MIN_VALUE ? 0L : tick - this.ultimateTurningTick;
		double dx = this.m_20185_() - this.ultimateTurningX;
		double dz = this.m_20189_() - this.ultimateTurningZ;
		boolean stationary = elapsed == 1L && dx * dx + dz * dz < 0.0001D;
		// Example with a rider: 2 elapsed ticks allow a squared move under 0.0016, i.e. under 0.04
		// blocks in total.
		if (riderId != -1) stationary = sameRider && elapsed >= 1L && elapsed <= 4L && dx * dx + dz * dz < 0.0004D * elapsed * elapsed;
		else if (!sameRider) stationary = false;
		boolean eligible = stationary && this.m_20096_() && this.m_6084_() && !this.m_5803_() && !this.m_20159_();
		float turn = Math.abs(Mth.m_14177_(yaw - this.ultimateTurningYaw));
		// Hold 5 counts down 4, 3, 2, 1 over the next samples without turning, so turning stays
		// active for four more samples before ending at 0.
		if (!eligible || !Float.isFinite(yaw)) this.ultimateTurningHold = 0;
		else if (turn >= 0.5F) this.ultimateTurningHold = riderId != -1 ? 5 : 3;
		else if (this.ultimateTurningHold > 0) this.ultimateTurningHold--;
		this.ultimateTurningActive = eligible && this.ultimateTurningHold > 0;
		this.ultimateTurningTick = tick;
		this.ultimateTurningYaw = yaw;
		this.ultimateTurningX = this.m_20185_();
		this.ultimateTurningZ = this.m_20189_();
		return this.ultimateTurningActive;
	}

	private boolean ultimateBossBarVisible() {
		Entity entity = this;
		Level world = this.f_19853_;
		double x = this.m_20185_();
		double y = this.m_20186_();
		double z = this.m_20189_();
		if (!NotTamedConditionProcedure.execute(entity)) return false;
		// With max health 1200, the bar shows below 1140 health.
		return this.m_21233_() > 0.0F && this.m_21223_() < this.m_21233_() * 95.0F / 100.0;
	}

	private Component ultimateBossBarName() {
		return this.ultimateBossColour(this.m_5446_());
	}

	/**
	 * Copies the component, applies the colour value 16758681 to its style and recurses into each
	 * entry of m_7360_, so nested parts of the name share the colour.
	 */
	private MutableComponent ultimateBossColour(Component original) {
		MutableComponent copy = original.m_6881_();
		copy.m_6270_(copy.m_7383_().m_178520_(16758681));
		for (int i = 0; i < copy.m_7360_().size(); i++)
			copy.m_7360_().set(i, this.ultimateBossColour(copy.m_7360_().get(i)));
		return copy;
	}

	@Override
	public void m_7601_(BlockState state, Vec3 multiplier) {
		// For a WebBlock state the superclass is never called, so webs have no effect through this
		// hook.
		if (state.m_60734_() instanceof WebBlock) return;
		super.m_7601_(state, multiplier);
	}

	/**
	 * Counts up to 2 and stays there; it returns false on the first feed and true from the second
	 * onwards.
	 */
	private boolean ultimateTamingFeed() {
		if (this.ultimateTamingFeeds < 2) this.ultimateTamingFeeds++;
		return this.ultimateTamingFeeds >= 2;
	}

	private int ultimateDamageTicks(double damageamount, DamageSource source) {
		Entity sourceentity = source == null ? null : source.m_7639_();
		Entity entity = this;
		Level world = this.f_19853_;
		double x = this.m_20185_();
		double y = this.m_20186_();
		double z = this.m_20189_();
		double duration = GlobalDamageImmunityProcedure.execute(entity, sourceentity, damageamount);
		// The procedure's result is rounded and clamped to 0..12000 ticks; 25.6 gives 26, -3 gives
		// 0, 20000 gives 12000, and a non-finite result gives 10.
		return Double.isFinite(duration) ? (int) Math.max(0L, Math.min(12000L, Math.round(duration))) : 10;
	}

	// Separate invulnerability timers for damage with and without an attacking entity
	private static final class DamageImmunityWindow {
		/**
		 * Game time at which this window's immunity ends.
		 */
		long expiresAt;
		/**
		 * Value of f_20898_ left by the last hit in this window.
		 */
		float lastHit;
	}

	/**
	 * On the client the superclass decides alone. On the server, each hit first loads f_19802_ and
	 * f_20898_ from the window matching its source, so hits with and without an attacking entity
	 * do not block each other.
	 */
	private boolean ultimateDamageHit(DamageSource source, float amount) {
		if (this.f_19853_.m_5776_()) return super.m_6469_(source, amount);
		DamageImmunityWindow window = source.m_7639_() == null ? this.unsourcedDamageWindow : this.sourcedDamageWindow;
		DamageImmunityWindow previousWindow = this.currentDamageWindow;
		int previousTimer = this.f_19802_;
		float previousHit = this.f_20898_;
		long now = this.f_19853_.m_46467_();
		if (window != previousWindow) {
			long remaining = Math.min(12000L, window.expiresAt - now);
			// Stored expiry becomes remaining ticks plus 10, matching the fresh test below, which
			// treats 10 or less as expired; expiry 1030 at time 1010 gives remaining 20 and a
			// timer of 30.
			this.f_19802_ = remaining > 0L ? (int) remaining + 10 : 0;
			this.f_20898_ = window.lastHit;
		}
		this.currentDamageWindow = window;
		try {
			int before = this.f_19802_;
			float healthBefore = this.m_21223_();
			// A hit is fresh when the timer is 10 or less or the source carries tag f_273918_.
			boolean fresh = before <= 10 || source.m_269533_(DamageTypeTags.f_273918_);
			boolean accepted = super.m_6469_(source, amount);
			// Only a fresh hit after which the timer is above 10, and which was accepted or
			// changed the timer, starts a new window.
			if (fresh && this.f_19802_ > 10 && (accepted || this.f_19802_ != before)) {
				// Damage is measured as the health drop, never below 0.
				double damageamount = Math.max(0.0D, (double) healthBefore - this.m_21223_());
				int duration = this.ultimateDamageTicks(damageamount, source);
				// A duration of 0 means no immunity at all; otherwise 30 ticks at time 1000 gives
				// a timer of 40 and an expiry of 1030.
				this.f_19802_ = duration == 0 ? 0 : duration + 10;
				window.expiresAt = now + duration;
			}
			// Stored on every call, accepted or not, so the next load from this window resumes
			// from this value.
			window.lastHit = this.f_20898_;
			return accepted;
		} finally {
			this.currentDamageWindow = previousWindow;
			// Only a nested call that switched windows restores the outer call's values; a
			// top-level call leaves this window's values in the fields.
			if (previousWindow != null && previousWindow != window) {
				this.f_19802_ = previousTimer;
				this.f_20898_ = previousHit;
			}
		}
	}

	public float ultimateApplyDamageCap(float reduced) {
		return this.ultimateApplyDamageCap(reduced, null);
	}

	// Limits a single hit to the cap plus current absorption
	public float ultimateApplyDamageCap(float reduced, DamageSource source) {
		// Values of 1.0E9 or more pass unchanged, as do zero, negative and non-finite ones.
		if (reduced >= 1.0E9F) return reduced;
		Entity sourceentity = source == null ? null : source.m_7639_();
		if (reduced <= 0.0F || !Float.isFinite(reduced)) return reduced;
		double absorption = Math.max(0.0F, this.m_6103_());
		double damageamount = Math.max(0.0D, reduced - absorption);
		// Damage that absorption alone covers is left as is; 8 with absorption 10 returns 8.
		if (damageamount <= 0.0D) return reduced;
		Entity entity = this;
		Level world = this.f_19853_;
		double x = this.m_20185_();
		double y = this.m_20186_();
		double z = this.m_20189_();
		double cap = 60.0;
		if (!Double.isFinite(cap)) return reduced;
		// 100 with absorption 10 gives min(100, 60 + 10) = 70; 50 with no absorption stays 50.
		return (float) Math.min(reduced, Math.max(0.0D, cap) + absorption);
	}

	/**
	 * The cap is applied to the superclass result, after its own reductions.
	 */
	@Override
	protected float m_6515_(DamageSource source, float amount) {
		return this.ultimateApplyDamageCap(super.m_6515_(source, amount), source);
	}

	@Override
	protected boolean m_7310_(Entity sourceentity) {
		if (!super.m_7310_(sourceentity)) return false;
		// The client accepts whatever the superclass allows; the server also needs
		// TamedBySourceProcedure to pass for this entity and the candidate.
		if (this.f_19853_.f_46443_) return true;
		Entity entity = this;
		Level world = this.f_19853_;
		double x = this.m_20185_();
		double y = this.m_20186_();
		double z = this.m_20189_();
		return TamedBySourceProcedure.execute(entity, sourceentity);
	}

	@Override
	public boolean ultimateIgnoreRiderProjectile(Entity owner) {
		// Uses the same m_20367_ check that makes m_6469_ refuse hits caused by that entity.
		return owner != null && this.m_20367_(owner);
	}

	@Override
	public double movementAnimationMultiplier(String clip) {
		// NaN for a null clip, during a preview and for any clip but "walking"; turning in place
		// plays walking at 1.0, and otherwise the speed comes from this tick's position change
		// through MovementAnimationAccess.factor.
		if (clip == null || this.geckoPreviewActive()) return Double.NaN;
		if (this.ultimatePlayingDefaultTurn && "walking".equals(clip)) return 1.0D;
		if (!"walking".equals(clip)) return Double.NaN;
		return MovementAnimationAccess.factor(this.m_20185_() - this.f_19854_, this.m_20186_() - this.f_19855_, this.m_20189_() - this.f_19856_, false, (double) (4), (double) (0), (double) (1.3));
	}

	/**
	 * Only a tamed entity with an owner id protects anything: the owner itself, or any
	 * OwnableEntity with the same owner id.
	 */
	private boolean isProtectedPetTarget(Entity target) {
		if (!this.m_21824_() || target == null) return false;
		UUID owner = this.m_21805_();
		if (owner == null) return false;
		if (owner.equals(target.m_20148_())) return true;
		return target instanceof OwnableEntity owned && owner.equals(owned.m_21805_());
	}

	/**
	 * Together with m_6710_ and m_7327_ below, this keeps protected entities out of the target
	 * check, the target setter and the attack itself.
	 */
	@Override
	public boolean m_6779_(LivingEntity target) {
		return !this.isProtectedPetTarget(target) && super.m_6779_(target);
	}

	@Override
	public void m_6710_(@Nullable LivingEntity target) {
		super.m_6710_(this.isProtectedPetTarget(target) ? null : target);
	}

	@Override
	public boolean m_7327_(Entity target) {
		return !this.isProtectedPetTarget(target) && super.m_7327_(target);
	}

	/**
	 * A player target for which m_7500_ or m_5833_ is true is dropped at once. A target for which
	 * m_21224_ is true is kept until the third straight tick and then dropped; a different such
	 * target restarts the count at 0.
	 */
	private void clearInvalidAttackTarget() {
		LivingEntity target = this.m_5448_();
		if (target instanceof Player player && (player.m_7500_() || player.m_5833_())) {
			this.lastDeadAttackTarget = null;
			this.deadAttackTargetTicks = 0;
			this.m_6710_(null);
			return;
		}
		// Any valid or absent target resets the tracking, so the count only runs over consecutive
		// ticks.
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
		// Example: the first tick with such a target gives count 1, the second 2, and the third 3,
		// which clears the target.
		if (this.deadAttackTargetTicks >= 3) this.m_6710_(null);
	}
}
