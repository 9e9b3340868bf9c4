/*
 * Defines a tamable, rideable mob whose behaviour spreads across synced entity data, GeckoLib
 * animation controllers, one extra part hitbox and custom damage rules. Server code requests clips
 * through setAnimation or setControllerAnimation, which write a clip name and bump a sequence
 * counter. Each client tick copies changed requests into local fields, and the controller
 * predicates play those clips and drop them back to "empty" once they finish. Damage reaches
 * m_6469_ directly or through the part via ultimateHurtBonus, then ultimateDamageHit, which keeps
 * separate immunity windows for sourced and unsourced hits. Rider seat height travels the same
 * way: predicted on the client, accepted on the server, then applied when the passenger is
 * positioned.
 */
package net.lanvirel.entity;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.lanvirel.LanvirelMod;
import net.lanvirel.client.animation.MovementSpeedController;
import net.lanvirel.entity.ai.SpacedMeleeAttackGoal;
import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.init.LanvirelModItems;
import net.lanvirel.procedures.GlobalDamageImmunityProcedure;
import net.lanvirel.procedures.HasAttackTargetReturnProcedure;
import net.lanvirel.procedures.NotTamedConditionProcedure;
import net.lanvirel.procedures.ScorpionImpalerOnEntityTickUpdateProcedure;
import net.lanvirel.procedures.ScorpionImpalerOnInitialEntitySpawnProcedure;
import net.lanvirel.procedures.ScorpionImpalerRightclickedOnEntityProcedure;
import net.lanvirel.procedures.SpiderMatriarchEntityIsHurtProcedure;
import net.lanvirel.procedures.TamedBySourceProcedure;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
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
import net.minecraft.world.entity.ai.goal.ClimbOnTopOfPowderSnowGoal;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.goal.target.OwnerHurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.OwnerHurtTargetGoal;
import net.minecraft.world.entity.animal.Animal;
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

/**
 * Besides the vanilla tamable base, the class supplies the data that the implemented interfaces
 * ask for: preview state, rider bone and seat height, projectile filtering, movement-speed
 * scaling, per-controller bone masks and attack boxes.
 */
public class ScorpionImpalerEntity extends TamableAnimal implements GeckoPreviewEntity, GeoEntity, RiderBoneMount,
		RiderProjectileShield, MovementAnimationAccess, ControllerBoneMaskAccess, AttackboxDimensions,
		IdleAnimationAccess {
	/** Whether the preview clip plays once and holds instead of looping. */
	private boolean geckoPreviewOneShot;

	@Override
	public String geckoIdleAnimationName() { return "idle"; }

	@Override
	public void geckoSetPreviewOneShot(boolean once) { this.geckoPreviewOneShot = once; }

	/** When non-null, the entity is rendering a preview instead of its real animations. */
	private String geckoPreviewAnimation = null;

	/** Scale override applied while previewing. */
	private float geckoPreviewScale = 1.0F;

	@Override
	public void geckoSetPreviewScale(float scale) { this.geckoPreviewScale = scale; }

	public float geckoPreviewScale() { return geckoPreviewScale; }

	@Override
	public void geckoPreviewConfigure(String animation) {
		// A null animation is stored as "" rather than null, so the preview still counts as active
		// while geckoPreviewStatic reports it as static; registerControllers then adds no
		// controller at all.
		this.geckoPreviewAnimation = (animation == null) ? "" : animation;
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
	 * The pair holds a seat height offset above this entity's Y and the id of the rider it belongs
	 * to; rider -1 means no custom seat, and m_19956_ applies the height only when the stored id
	 * matches the current controlling player.
	 */
	private static final EntityDataAccessor<Float> ULTIMATE_SEAT_Y = SynchedEntityData
			.m_135353_(ScorpionImpalerEntity.class, EntityDataSerializers.f_135029_);
	private static final EntityDataAccessor<Integer> ULTIMATE_SEAT_RIDER = SynchedEntityData
			.m_135353_(ScorpionImpalerEntity.class, EntityDataSerializers.f_135028_);
	// Game time of the last accepted seat height; stale values are cleared after 20 ticks.
	private long ultimateSeatUpdateTick = -1000L;

	@Override
	public void ultimatePredictSeatHeight(Player rider, float height) {
		// Works only where m_5776_() is true, and only for the player who is both this entity's
		// first passenger and riding this entity, so other players' predictions are dropped.
		if (!this.m_9236_().m_5776_() || rider != this.m_146895_() || rider.m_20202_() != this)
			return;
		// Infinite heights and finite heights above 256 in either direction are ignored; NaN
		// passes and clears the seat instead, writing height 0 and rider -1. For example 300 is
		// dropped, while NaN resets the seat.
		if (Float.isInfinite(height) || Float.isFinite(height) && Math.abs(height) > 256.0F)
			return;
		this.m_20088_().m_135381_(ULTIMATE_SEAT_Y, Float.isNaN(height) ? 0.0F : height);
		this.m_20088_().m_135381_(ULTIMATE_SEAT_RIDER, Float.isNaN(height) ? -1 : rider.m_19879_());
		this.m_7332_(rider);
	}

	@Override
	public void ultimateAcceptSeatHeight(Player rider, float height) {
		// Server-side twin of the prediction: same rider checks, but only one update is accepted
		// per game time value, and that time is recorded so m_19956_ can clear seats that stop
		// being refreshed.
		if (this.m_9236_().m_5776_() || rider != this.m_146895_() || rider.m_20202_() != this)
			return;
		long now = this.m_9236_().m_46467_();
		if (now == ultimateSeatUpdateTick)
			return;
		if (Float.isInfinite(height) || Float.isFinite(height) && Math.abs(height) > 256.0F)
			return;
		ultimateSeatUpdateTick = now;
		this.m_20088_().m_135381_(ULTIMATE_SEAT_Y, Float.isNaN(height) ? 0.0F : height);
		this.m_20088_().m_135381_(ULTIMATE_SEAT_RIDER, Float.isNaN(height) ? -1 : rider.m_19879_());
		this.m_7332_(rider);
	}

	@Override
	protected void m_20351_(Entity passenger) {
		super.m_20351_(passenger);
		if (this.m_20088_().m_135370_(ULTIMATE_SEAT_RIDER).intValue() == passenger.m_19879_()) {
			this.m_20088_().m_135381_(ULTIMATE_SEAT_RIDER, -1);
			this.m_20088_().m_135381_(ULTIMATE_SEAT_Y, 0.0F);
		}
	}

	@Override
	protected void m_19956_(Entity passenger, Entity.MoveFunction move) {
		// The passenger is placed by super first; the code below can only override that position,
		// never skip it.
		super.m_19956_(passenger, move);
		// Server side clears the seat once more than 20 game ticks pass without an accepted
		// update: with the last update at tick 100, the seat is still kept at 120 and cleared at
		// 121. The initial -1000 makes a fresh entity start cleared.
		if (!this.m_9236_().m_5776_() && this.m_9236_().m_46467_() - ultimateSeatUpdateTick > 20L) {
			this.m_20088_().m_135381_(ULTIMATE_SEAT_RIDER, -1);
			this.m_20088_().m_135381_(ULTIMATE_SEAT_Y, 0.0F);
		}
		// Only the controlling player whose id matches the synced rider gets the custom height;
		// any other passenger keeps the position super gave it.
		if (!(passenger instanceof Player) || passenger != this.m_146895_()
				|| this.m_20088_().m_135370_(ULTIMATE_SEAT_RIDER).intValue() != passenger.m_19879_())
			return;
		float height = this.m_20088_().m_135370_(ULTIMATE_SEAT_Y).floatValue();
		if (Float.isFinite(height))
			move.m_20372_(passenger, passenger.m_20185_(), this.m_20186_() + height, passenger.m_20189_());
	}

	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.m_135353_(ScorpionImpalerEntity.class,
			EntityDataSerializers.f_135035_);
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.m_135353_(ScorpionImpalerEntity.class,
			EntityDataSerializers.f_135030_);
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.m_135353_(ScorpionImpalerEntity.class,
			EntityDataSerializers.f_135030_);
	/**
	 * Registered with a default, saved under "Dataspit_time" and restored on load; nothing else in
	 * this class reads it.
	 */
	public static final EntityDataAccessor<Integer> DATA_spit_time = SynchedEntityData
			.m_135353_(ScorpionImpalerEntity.class, EntityDataSerializers.f_135028_);
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	/**
	 * Together with lastSwing, this marks a swing started within the last 7 game ticks;
	 * attackingPredicate sets and clears both.
	 */
	private boolean swinging;
	private boolean lastloop;
	private long lastSwing;
	/**
	 * Local copy of the clip on the procedure channel, with "empty" meaning none;
	 * movementPredicate steps aside while it holds anything else, and procedurePredicate resets it
	 * to "empty" when the clip finishes.
	 */
	public String animationprocedure = "empty";
	/**
	 * Name of the controller slot that last started a clip through setControllerAnimation's
	 * default branch; only that slot, or a blank one, may later stop the clip with "empty".
	 */
	private String procedureControllerRequester = "";
	private final ServerBossEvent bossInfo = new ServerBossEvent(this.ultimateBossBarName(),
			BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.PROGRESS);
	/**
	 * Long.MIN_VALUE means no motion has been seen yet; both fields hold tickCount values written
	 * by ultimateAnimationMoving.
	 */
	private long ultimateLastMovementTick = Long.MIN_VALUE;
	private long ultimateLastFacingMovementTick = Long.MIN_VALUE;

	/**
	 * Movement clips keep playing for a short grace window after motion stops:
	 * 10 ticks when the entity was moving while facing a target, otherwise 3.
	 */
	private boolean ultimateAnimationMoving(boolean reported) {
		// Example: motion ends at tick 100 while a target is faced, so walk keeps playing up to
		// tick 110 and stops at 111; without a target it plays to 103 and stops at 104.
		long tick = this.tickCount;
		boolean actualMotion = ultimateActualMotion(reported, this.m_20185_() - this.f_19854_,
				this.m_20186_() - this.f_19855_, this.m_20189_() - this.f_19856_, false);
		if (actualMotion) {
			this.ultimateLastMovementTick = tick;
			if (this.ultimateFacingTarget() != null)
				this.ultimateLastFacingMovementTick = tick;
			return true;
		}
		// A tick counter below the stored tick, as after a reset of tickCount, is treated as no
		// recent motion rather than a negative gap.
		if (this.ultimateLastMovementTick == Long.MIN_VALUE || tick < this.ultimateLastMovementTick)
			return false;
		long stoppedFor = tick - this.ultimateLastMovementTick;
		// A target acquired within 10 ticks of stopping moves that stop into the longer 10-tick
		// window.
		if (stoppedFor <= 10L && this.ultimateFacingTarget() != null)
			this.ultimateLastFacingMovementTick = this.ultimateLastMovementTick;
		if (this.ultimateLastFacingMovementTick == this.ultimateLastMovementTick)
			return stoppedFor <= 10L;
		return stoppedFor <= 3L;
	}

	private static boolean ultimateActualMotion(boolean reported, double dx, double dy, double dz,
			boolean climbing) {
		// A non-finite delta counts as no motion, so a broken position never leaves the walk clip
		// running.
		if (!Double.isFinite(dx) || !Double.isFinite(dy) || !Double.isFinite(dz)) return false;
		// Only horizontal travel counts unless climbing is true, and the only caller here passes
		// false. The 1.0E-6 threshold on the squared distance means about 0.001 block per tick.
		double displacement = dx * dx + dz * dz + (climbing ? dy * dy : 0.0D);
		return displacement > 1.0E-6D;
	}

	public ScorpionImpalerEntity(PlayMessages.SpawnEntity packet, Level world) {
		this(LanvirelModEntities.SCORPION_IMPALER.get(), world);
	}

	public ScorpionImpalerEntity(EntityType<ScorpionImpalerEntity> type, Level world) {
		super(type, world);
		// Advances the shared counter f_19843_ by the part count plus one and takes the first of
		// those values, so the m_20234_ override can give the parts the ids that follow. With one
		// part and the counter at 40, the entity gets 41, the part 42, and the counter ends at 42.
		this.m_20234_(f_19843_.getAndAdd(this.bonusAttackHitboxes.length + 1) + 1);
		this.updateBonusAttackHitboxPosition();
		for (var part : this.bonusAttackHitboxes)
			part.m_146867_();
		// These fields are set in the constructor body because the immunity windows are final and
		// have no initializer of their own.
		this.ultimateVisualYawTick = Long.MIN_VALUE;
		this.ultimateTurningTick = Long.MIN_VALUE;
		this.ultimateTurningRiderId = -1;
		this.sourcedDamageWindow = new DamageImmunityWindow();
		this.unsourcedDamageWindow = new DamageImmunityWindow();
		this.f_19811_ = true;
		this.f_21364_ = 500;
		this.m_21557_(false);
		this.m_274367_(3);
		this.m_21530_();
	}

	@Override
	protected void m_8097_() {
		super.m_8097_();
		this.m_20088_().m_135372_(ULTIMATE_SEAT_Y, 0.0F);
		this.m_20088_().m_135372_(ULTIMATE_SEAT_RIDER, -1);
		this.m_20088_().m_135372_(PORT_BUILTIN_SEQUENCE, 0);
		this.m_20088_().m_135372_(PORT_ANIM_SPRAY, "empty");
		this.m_20088_().m_135372_(PORT_SEQ_SPRAY, 0);
		this.m_20088_().m_135372_(SHOOT, false);
		this.m_20088_().m_135372_(ULTIMATE_FACING_TARGET, -1);
		this.m_20088_().m_135372_(ANIMATION, "undefined");
		this.m_20088_().m_135372_(TEXTURE, "scorpion_impaler");
		this.m_20088_().m_135372_(DATA_spit_time, 0);
	}

	public void setTexture(String texture) {
		this.m_20088_().m_135381_(TEXTURE, texture);
	}

	public String getTexture() {
		return this.m_20088_().m_135370_(TEXTURE);
	}

	public Packet<ClientGamePacketListener> m_5654_() {
		return NetworkHooks.getEntitySpawningPacket(this);
	}

	@Override
	protected void m_8099_() {
		super.m_8099_();
		this.f_21346_.m_25352_(1, new OwnerHurtTargetGoal(this));
		this.f_21346_.m_25352_(2, new OwnerHurtByTargetGoal(this));
		// Player targeting checks NotTamedConditionProcedure both when it would start and while it
		// continues, so taming the entity ends a chase that is already running.
		this.f_21346_.m_25352_(3, new NearestAttackableTargetGoal<>(this, Player.class, false, false) {
			@Override
			public boolean m_8036_() {
				double x = ScorpionImpalerEntity.this.m_20185_();
				double y = ScorpionImpalerEntity.this.m_20186_();
				double z = ScorpionImpalerEntity.this.m_20189_();
				Entity entity = ScorpionImpalerEntity.this;
				Level world = ScorpionImpalerEntity.this.m_9236_();
				return super.m_8036_() && NotTamedConditionProcedure.execute(entity);
			}

			@Override
			public boolean m_8045_() {
				double x = ScorpionImpalerEntity.this.m_20185_();
				double y = ScorpionImpalerEntity.this.m_20186_();
				double z = ScorpionImpalerEntity.this.m_20189_();
				Entity entity = ScorpionImpalerEntity.this;
				Level world = ScorpionImpalerEntity.this.m_9236_();
				return super.m_8045_() && NotTamedConditionProcedure.execute(entity);
			}
		});
		this.f_21345_.m_25352_(4, new SpacedMeleeAttackGoal(this, 1.2D, true, 9.0D));
		this.f_21346_.m_25352_(5,
				new HurtByTargetGoal(this, new Class[0]).m_26044_(new Class[0]));
		// Random strolling also needs HasAttackTargetReturnProcedure to pass, both at start and on
		// every continuation check.
		this.f_21345_.m_25352_(6, new RandomStrollGoal(this, 1) {
			@Override
			public boolean m_8036_() {
				double x = ScorpionImpalerEntity.this.m_20185_();
				double y = ScorpionImpalerEntity.this.m_20186_();
				double z = ScorpionImpalerEntity.this.m_20189_();
				Entity entity = ScorpionImpalerEntity.this;
				Level world = ScorpionImpalerEntity.this.m_9236_();
				return super.m_8036_() && HasAttackTargetReturnProcedure.execute(entity);
			}

			@Override
			public boolean m_8045_() {
				double x = ScorpionImpalerEntity.this.m_20185_();
				double y = ScorpionImpalerEntity.this.m_20186_();
				double z = ScorpionImpalerEntity.this.m_20189_();
				Entity entity = ScorpionImpalerEntity.this;
				Level world = ScorpionImpalerEntity.this.m_9236_();
				return super.m_8045_() && HasAttackTargetReturnProcedure.execute(entity);
			}
		});
		this.f_21345_.m_25352_(7, new ClimbOnTopOfPowderSnowGoal(this, this.m_9236_()));
		this.f_21345_.m_25352_(8, new FloatGoal(this));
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
		// All three sounds are looked up by id in the Forge sound registry on every call.
		return ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("lanvirel:creepy_arthropod_large"));
	}

	@Override
	public SoundEvent m_7975_(DamageSource ds) {
		return ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.spider.hurt"));
	}

	@Override
	public SoundEvent m_5592_() {
		return ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.spider.death"));
	}

	@Override
	public boolean m_6469_(DamageSource source, float amount) {
		// Damage whose causing entity passes m_20367_ is refused outright, the same test
		// ultimateIgnoreRiderProjectile applies to a projectile's owner.
		if (source.m_7639_() != null && this.m_20367_(source.m_7639_()))
			return false;
		// The hurt procedure runs before the damage-type checks, so it fires even for the hits
		// refused just below.
		SpiderMatriarchEntityIsHurtProcedure.execute(this.m_9236_(), this.m_20185_(), this.m_20186_(),
				this.m_20189_(), this);
		if (source.m_276093_(DamageTypes.f_268631_))
			return false;
		// Anything delivered by a thrown potion or an area effect cloud is refused, whatever its
		// damage type.
		if (source.m_7640_() instanceof ThrownPotion || source.m_7640_() instanceof AreaEffectCloud)
			return false;
		if (source.m_276093_(DamageTypes.f_268671_))
			return false;
		if (source.m_276093_(DamageTypes.f_268585_))
			return false;
		if (source.m_276093_(DamageTypes.f_268722_))
			return false;
		if (source.m_276093_(DamageTypes.f_268565_))
			return false;
		if (source.m_276093_(DamageTypes.f_268482_))
			return false;
		if (source.m_276093_(DamageTypes.f_268493_))
			return false;
		if (source.m_276093_(DamageTypes.f_268641_))
			return false;
		// Damage that passes every filter goes through the immunity-window logic rather than
		// straight to super.
		return this.ultimateDamageHit(source, amount);
	}

	@Override
	public SpawnGroupData m_6518_(ServerLevelAccessor world, DifficultyInstance difficulty, MobSpawnType reason,
			@Nullable SpawnGroupData livingdata, @Nullable CompoundTag tag) {
		// The spawn procedure runs after super has finished its setup, and super's group data is
		// returned unchanged.
		SpawnGroupData retval = super.m_6518_(world, difficulty, reason, livingdata, tag);
		ScorpionImpalerOnInitialEntitySpawnProcedure.execute(world, this.m_20185_(), this.m_20186_(), this.m_20189_(),
				this);
		return retval;
	}

	@Override
	public void m_7380_(CompoundTag compound) {
		super.m_7380_(compound);
		// The taming feed count and the synced procedure clip name are saved next to the texture
		// and spit time.
		compound.m_128405_("GeckoRendererTamingFeeds", this.ultimateTamingFeeds);
		compound.m_128359_("Texture", this.getTexture());
		compound.m_128405_("Dataspit_time", this.m_20088_().m_135370_(DATA_spit_time).intValue());
		compound.m_128359_("AnimationProcedure", this.m_20088_().m_135370_(ANIMATION));
	}

	@Override
	public void m_7378_(CompoundTag compound) {
		super.m_7378_(compound);
		// The feed count is clamped to 0..1, the same cap ultimateTamingFeed keeps, so a saved
		// value outside that range cannot make taming take more or fewer feeds.
		this.ultimateTamingFeeds = Math.max(0, Math.min(1, compound.m_128451_("GeckoRendererTamingFeeds")));
		// Each key is applied only when present, so older saves keep the defaults registered in
		// m_8097_.
		if (compound.m_128441_("Texture"))
			this.setTexture(compound.m_128461_("Texture"));
		if (compound.m_128441_("AnimationProcedure"))
			this.m_20088_().m_135381_(ANIMATION, compound.m_128461_("AnimationProcedure"));
		if (compound.m_128441_("Dataspit_time"))
			this.m_20088_().m_135381_(DATA_spit_time, compound.m_128451_("Dataspit_time"));
	}

	@Override
	public InteractionResult m_6071_(Player sourceentity, InteractionHand hand) {
		ItemStack itemstack = sourceentity.m_21120_(hand);
		// Default result for branches that set nothing else, for example a tamed entity clicked by
		// a player who is not its owner.
		InteractionResult retval = InteractionResult.m_19078_(this.m_9236_().m_5776_());
		Item item = itemstack.m_41720_();
		if (itemstack.m_41720_() instanceof SpawnEggItem)
			retval = super.m_6071_(sourceentity, hand);
		else if (this.m_9236_().m_5776_()) {
			// The client only predicts the outcome: success for the owner of a tamed entity or for
			// a food item, PASS otherwise, without changing any state.
			retval = (this.m_21824_() && this.m_21830_(sourceentity)
					|| this.m_6898_(itemstack)) ? InteractionResult.m_19078_(this.m_9236_().m_5776_())
							: InteractionResult.PASS;
		} else if (this.m_21824_()) {
			if (this.m_21830_(sourceentity)) {
				// Food items heal by their own food value; an accepted item with no food data
				// heals a fixed 4 instead. Either way healing happens only below max health.
				if (item.m_41472_() && this.m_6898_(itemstack) && this.m_21223_() < this.m_21233_()) {
					this.m_142075_(sourceentity, hand, itemstack);
					this.m_5634_(item.m_41473_().m_38744_());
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
			// ultimateTamingFeed returns true from the first feed on, so a single golden scarab
			// tames unless the Forge taming event cancels it; event 7 is sent on success and event
			// 6 on failure.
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
			if (retval == InteractionResult.SUCCESS || retval == InteractionResult.CONSUME) {
				this.m_21530_();
			}
		}
		// On this side m_20329_(this) is called on the clicking player after every branch,
		// including healing and taming.
		if (!this.m_9236_().f_46443_) {
			sourceentity.m_20329_(this);
		}
		double x = this.m_20185_();
		double y = this.m_20186_();
		double z = this.m_20189_();
		Entity entity = this;
		Level world = this.m_9236_();
		// The right-click procedure runs on both sides, after the result is decided, and cannot
		// change it.
		ScorpionImpalerRightclickedOnEntityProcedure.execute(world, entity, sourceentity);
		return retval;
	}

	@Override
	public void m_6075_() {
		// An invalid target is dropped before super ticks, so nothing in that tick acts on it.
		if (!this.m_9236_().m_5776_()) this.clearInvalidAttackTarget();
		super.m_6075_();
		if (!this.m_9236_().m_5776_()) {
			this.bossInfo.m_6456_(this.ultimateBossBarName());
			this.bossInfo.m_8321_(this.ultimateBossBarVisible());
			// A max health of 0 shows an empty bar rather than dividing by zero.
			this.bossInfo.m_142711_(this.m_21233_() > 0.0F ? this.m_21223_() / this.m_21233_() : 0.0F);
		}
		if (this.m_9236_().m_5776_()) {
			// Synced animation requests are copied into local fields before the tick procedure
			// runs and before the controllers next read them.
			this.applyPortableControllerAnimations();
			this.applyPortableBuiltinAnimation();
		}
		ScorpionImpalerOnEntityTickUpdateProcedure.execute(this.m_9236_(), this);
		this.m_6210_();
	}

	@Override
	public EntityDimensions m_6972_(Pose pose) {
		// Every pose's size is scaled by 1.99 from the base dimensions.
		return super.m_6972_(pose).m_20388_(1.99f);
	}

	@Override
	public boolean m_5957_() {
		return false;
	}

	@Override
	public boolean m_7848_(Animal partner) {
		return false;
	}

	@Override
	public AgeableMob m_142606_(ServerLevel serverWorld, AgeableMob ageable) {
		return null;
	}

	public boolean m_6898_(ItemStack stack) {
		// Only the golden scarab counts as food; it is used both for taming and for the owner's
		// healing in m_6071_.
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

	@Override
	public void m_6457_(ServerPlayer player) {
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
		this.bossInfo.m_142711_(this.m_21223_() / this.m_21233_());
	}

	@Override
	public LivingEntity m_6688_() {
		// The controlling passenger is the first passenger only when it is a player; any other
		// passenger falls back to super.
		return this.m_146895_() instanceof Player player ? player : super.m_6688_();
	}

	@Override
	public String ultimateRiderBone() {
		return "ride";
	}

	@Override
	public boolean ultimateRiderCameraFollow() {
		return true;
	}

	@Override
	protected void m_274498_(Player controller, Vec3 input) {
		super.m_274498_(controller, input);
		// The entity takes the rider's yaw and half the rider's pitch; copying the yaw into
		// f_20885_, f_20883_ and f_19859_ keeps all three equal, so head and body do not trail the
		// rider's view.
		this.m_19915_(controller.m_146908_(), controller.m_146909_() * 0.5f);
		this.f_20885_ = this.m_146908_();
		this.f_20883_ = this.f_20885_;
		this.f_19859_ = this.f_20885_;
	}

	@Override
	protected Vec3 m_274312_(Player controller, Vec3 selfInput) {
		// Ridden movement uses the controller's strafe and forward input only; vertical input is
		// always 0.
		return new Vec3(controller.f_20900_, 0, controller.f_20902_);
	}

	@Override
	protected float m_245547_(Player controller) {
		// Ridden speed is the same attribute createAttributes sets to 0.28.
		return (float) this.m_21133_(Attributes.f_22279_);
	}

	@Override
	public void m_8107_() {
		super.m_8107_();
		this.m_21203_();
		// The synced facing target is updated after super, so it reflects the target chosen during
		// this step.
		this.ultimateUpdateTargetFacing();
	}

	public static void init() {
	}

	public static AttributeSupplier.Builder createAttributes() {
		// Values: 0.28, 600, 20, 65, 200 and 1.0 twice, applied on top of the Mob defaults.
		AttributeSupplier.Builder builder = Mob.m_21552_();
		builder = builder.m_22268_(Attributes.f_22279_, 0.28);
		builder = builder.m_22268_(Attributes.f_22276_, 600);
		builder = builder.m_22268_(Attributes.f_22284_, 20);
		builder = builder.m_22268_(Attributes.f_22281_, 65);
		builder = builder.m_22268_(Attributes.f_22277_, 200);
		builder = builder.m_22268_(Attributes.f_22278_, 1.0);
		builder = builder.m_22268_(Attributes.f_22282_, 1.0);
		return builder;
	}

	// Sequence counters let clients replay an animation request even when the clip name repeats.
	private static final EntityDataAccessor<Integer> PORT_BUILTIN_SEQUENCE = SynchedEntityData.m_135353_(
			ScorpionImpalerEntity.class, EntityDataSerializers.f_135028_);
	/**
	 * Last sequence value this copy has applied; it starts at 0, the registered default, so
	 * nothing is applied until the server bumps it.
	 */
	private int portableBuiltinReceived;
	/**
	 * Tick of the last setAnimation call; Integer.MIN_VALUE means none yet, which turns the
	 * one-tick repeat filter off.
	 */
	private int portableBuiltinLastRequest = Integer.MIN_VALUE;

	/**
	 * Reached where m_5776_() is true. A changed sequence reloads the clip name and clears
	 * portablePreviousProcedure, so procedurePredicate restarts the clip even when its name
	 * matches the previous one; two "sting" requests still give two plays.
	 */
	public void applyPortableBuiltinAnimation() {
		int sequence = this.m_20088_().m_135370_(PORT_BUILTIN_SEQUENCE);
		if (sequence != this.portableBuiltinReceived) {
			this.portableBuiltinReceived = sequence;
			this.animationprocedure = this.m_20088_().m_135370_(ANIMATION);
			this.portablePreviousProcedure = "empty";
		}
	}

	public void setAnimation(String animation) {
		this.procedureControllerRequester = "";
		// Null, blank and "undefined" all become "empty", which stops the procedure channel.
		if (animation == null || animation.isBlank() || animation.equals("undefined"))
			animation = "empty";
		// Repeating the current clip within one tick of the last request only refreshes the
		// timestamp. A caller sending "sting" every tick from tick 50 therefore starts it once,
		// while a gap such as ticks 50 and 53 restarts it.
		if (animation.equals(this.animationprocedure) && this.portableBuiltinLastRequest != Integer.MIN_VALUE
				&& this.f_19797_ - this.portableBuiltinLastRequest <= 1) {
			this.portableBuiltinLastRequest = this.f_19797_;
			return;
		}
		this.portableBuiltinLastRequest = this.f_19797_;
		this.animationprocedure = animation;
		this.portablePreviousProcedure = "empty";
		this.m_20088_().m_135381_(ANIMATION, animation);
		// Bumping the sequence after writing the name makes clients pick up the request even when
		// the name did not change.
		this.m_20088_().m_135381_(PORT_BUILTIN_SEQUENCE, this.m_20088_().m_135370_(PORT_BUILTIN_SEQUENCE)
				.intValue() + 1);
	}

	private static final EntityDataAccessor<String> PORT_ANIM_SPRAY = SynchedEntityData.m_135353_(
			ScorpionImpalerEntity.class, EntityDataSerializers.f_135030_);
	private static final EntityDataAccessor<Integer> PORT_SEQ_SPRAY = SynchedEntityData.m_135353_(
			ScorpionImpalerEntity.class, EntityDataSerializers.f_135028_);
	private String portableAnimation_spray = "empty";
	private int portableReceived_spray;
	private int portableLastRequest_spray = Integer.MIN_VALUE;

	/**
	 * Client-side copy for the "spray" channel, following the same sequence rule as
	 * applyPortableBuiltinAnimation.
	 */
	private void applyPortableControllerAnimations() {
		int seq_spray = this.m_20088_().m_135370_(PORT_SEQ_SPRAY);
		if (seq_spray != this.portableReceived_spray) {
			this.portableReceived_spray = seq_spray;
			this.portableAnimation_spray = this.m_20088_().m_135370_(PORT_ANIM_SPRAY);
			this.portablePrevious_spray = "empty";
		}
	}

	/**
	 * "spray" has its own synced channel with the same one-tick repeat filter as setAnimation; any
	 * other slot name, including null as "", drives the shared procedure channel.
	 */
	public void setControllerAnimation(String controller, String animation) {
		if (animation == null || animation.isBlank())
			animation = "empty";
		String slot = controller == null ? "" : controller;
		switch (slot) {
			case "spray" -> {
				if (animation.equals(this.portableAnimation_spray) && this.f_19797_ - this.portableLastRequest_spray <= 1 && this.portableLastRequest_spray != Integer.MIN_VALUE) {
					this.portableLastRequest_spray = this.f_19797_;
					return;
				}
				this.portableLastRequest_spray = this.f_19797_;
				this.portableAnimation_spray = animation;
				this.portablePrevious_spray = "empty";
				this.m_20088_().m_135381_(PORT_ANIM_SPRAY, animation);
				this.m_20088_().m_135381_(PORT_SEQ_SPRAY, this.m_20088_().m_135370_(PORT_SEQ_SPRAY).intValue() + 1);
			}
			default -> {
				// A named slot may stop the procedure channel only if it started the current clip:
				// if slot "a" plays "roar", "empty" from slot "b" is ignored, while "empty" from
				// "a" or a blank slot stops it.
				if ("empty".equals(animation) && !slot.isBlank() && !slot.equals(this.procedureControllerRequester))
					return;
				this.setAnimation(animation);
				this.procedureControllerRequester = slot;
			}
		}
	}

	public String getControllerAnimation(String controller) {
		// Returns the local request, which can already be "empty" after a clip finished even
		// though the synced value still names it.
		return switch (controller == null ? "" : controller) {
			case "spray" -> this.portableAnimation_spray;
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

	private void portablePlay(AnimationController<?> controller, String clip, String mode) {
		// "LOOP" repeats, "HOLD" freezes on the last frame, "DEFAULT" uses thenPlay, and any other
		// mode, such as "PLAY_ONCE", plays once.
		RawAnimation animation = switch (mode) {
			case "LOOP" -> RawAnimation.begin().thenLoop(clip);
			case "HOLD" -> RawAnimation.begin().thenPlayAndHold(clip);
			case "DEFAULT" -> RawAnimation.begin().thenPlay(clip);
			default -> RawAnimation.begin().then(clip, Animation.LoopType.PLAY_ONCE);
		};
		controller.setAnimation(animation);
	}

	private String portablePrevious_spray = "empty";
	private boolean ultimateMountedIdle;
	private boolean ultimatePlayingDefaultTurn;
	private boolean portableAttackPlaying;

	/**
	 * Plays each new spray request once from the start; when it finishes, the local request
	 * returns to "empty" and the controller stops, while the synced name is left unchanged.
	 */
	private PlayState portableController_spray(AnimationState<ScorpionImpalerEntity> event) {
		String request = this.portableAnimation_spray;
		if ("empty".equals(request)) {
			this.portablePrevious_spray = "empty";
			portableReset(event.getController());
			return PlayState.STOP;
		}
		if (!request.equals(this.portablePrevious_spray)) {
			portableReset(event.getController());
			this.portablePlay(event.getController(), request, "DEFAULT");
			this.portablePrevious_spray = request;
		} else if (portableFinished(event.getController())) {
			this.portableAnimation_spray = "empty";
			this.portablePrevious_spray = "empty";
			portableReset(event.getController());
			return PlayState.STOP;
		}
		return PlayState.CONTINUE;
	}

	/** Mounted idle uses a longer bone reset time than other states. */
	public double getBoneResetTime() {
		// Math.max(24, 19) is 24, so the slower reset applies only while the mounted-idle pose
		// from movementPredicate is active and the entity has passengers.
		return this.ultimateMountedIdle && this.m_20160_()
				? Math.max(24, 19)
				: 1.0D;
	}
	private PlayState movementPredicate(
			AnimationState<ScorpionImpalerEntity> event) {
		this.ultimatePlayingDefaultTurn = false;
		// Transition length is reset to 19 on every evaluation, since some branches below shorten
		// or lengthen it.
		event.getController().transitionLength(19);
		this.ultimateMountedIdle = false;
		// Refreshes the cached turning sample for this tick.
		this.isStationaryTurning();
		// While a procedure clip is active this controller stops and leaves the body to the
		// procedure controller.
		if (!this.animationprocedure.equals("empty")) {
			return PlayState.STOP;
		}
		if (this.m_21224_()) {
			this.portablePlay(event.getController(), "death", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		// The branch order sets priority: death, then m_20072_, then a player turning in place,
		// then real motion, then turning without a rider, then idle.
		if (this.m_20072_()) {
			this.portablePlay(event.getController(), "walk", "LOOP");
			return PlayState.CONTINUE;
		}
		if (this.m_146895_() instanceof Player
				&& this.isStationaryTurning()) {
			// Math.min(2, 19) is 2, so a ridden turn blends in within 2 ticks instead of 19.
			event.getController().transitionLength(Math.min(2, 19));
			// Turning in place plays walk at a fixed speed.
			this.ultimatePlayingDefaultTurn = true;
			this.portablePlay(event.getController(), "walk", "LOOP");
			return PlayState.CONTINUE;
		}
		if (this.ultimateAnimationMoving(event.isMoving())
				) {
			this.portablePlay(event.getController(), "walk", "LOOP");
			return PlayState.CONTINUE;
		}
		if (this.isStationaryTurning()) {
			this.ultimatePlayingDefaultTurn = true;
			this.portablePlay(event.getController(), "walk", "LOOP");
			return PlayState.CONTINUE;
		}
		// Idle while carrying passengers blends over 24 ticks and flags the longer bone reset used
		// by getBoneResetTime.
		this.ultimateMountedIdle = this.m_20160_();
		if (this.ultimateMountedIdle)
			event.getController().transitionLength(
					Math.max(24, 19));
		this.portablePlay(event.getController(), "idle", "LOOP");
		return PlayState.CONTINUE;
	}

	private PlayState attackingPredicate(AnimationState<ScorpionImpalerEntity> event) {
		// A positive swing progress starts a 7-tick swing window measured in game time; the window
		// closes when that time has passed.
		if (this.m_21324_((float) event.getPartialTick()) > 0f && !this.swinging) {
			this.swinging = true;
			this.lastSwing = this.m_9236_().m_46467_();
		}
		if (this.swinging && this.lastSwing + 7L <= this.m_9236_().m_46467_()) {
			this.swinging = false;
		}
		// An attack clip already running always plays to its end before anything new starts.
		if (this.portableAttackPlaying && !portableFinished(event.getController())) {
			return PlayState.CONTINUE;
		}
		if (this.portableAttackPlaying) {
			this.portableAttackPlaying = false;
			portableReset(event.getController());
		}
		// A clip that ends while the window is still open starts again: a swing at 200 whose clip
		// ends at 205 replays, since the window lasts until 207.
		if (this.swinging) {
			this.portableAttackPlaying = true;
			portableReset(event.getController());
			this.portablePlay(event.getController(), "attack", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		return PlayState.STOP;
	}

	private String portablePreviousProcedure = "empty";

	/**
	 * Same pattern as the spray controller, but it returns CONTINUE right after starting a clip,
	 * so the finish check waits for a later evaluation.
	 */
	private PlayState procedurePredicate(AnimationState<ScorpionImpalerEntity> event) {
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
		// The death counter rises once per call, and removal happens on exactly the 50th.
		++this.f_20919_;
		if (this.f_20919_ == 50) {
			this.m_142687_(Entity.RemovalReason.KILLED);
		}
	}

	public String getSyncedAnimation() {
		// Reads the synced name, which can differ from animationprocedure after the local copy has
		// finished and reset to "empty".
		return this.m_20088_().m_135370_(ANIMATION);
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		// In preview mode only the preview controller is added (none for a static preview), and
		// the live controllers are skipped completely.
		if (this.geckoPreviewActive()) {
			if (!this.geckoPreviewStatic())
				data.add(new MovementSpeedController<>(this, "preview", 0,
						event -> event.setAndContinue(this.geckoPreviewOneShot
								? RawAnimation.begin().thenPlayAndHold(this.geckoPreviewAnimation)
								: RawAnimation.begin().thenLoop(this.geckoPreviewAnimation))));
			return;
		}
		// Spray switches clips with no blend, while the other three blend over 19 ticks; all four
		// share the particle keyframe handler.
		data.add(new MovementSpeedController<>(this, "spray", 0, this::portableController_spray)
				.setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new MovementSpeedController<>(this, "movement", 19, this::movementPredicate)
				.setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new MovementSpeedController<>(this, "attacking", 19, this::attackingPredicate)
				.setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new MovementSpeedController<>(this, "procedure", 19, this::procedurePredicate)
				.setParticleKeyframeHandler(this::spawnKeyframeParticle));
	}

	/** Effect ids already warned about, so each unknown id is logged only once. */
	private static final Set<String> UNKNOWN_PARTICLE_EFFECTS = ConcurrentHashMap.newKeySet();

	/**
	 * Spawns the keyframe's particle at the body's mid-height; effect ids that
	 * are not registered simple particles are logged once.
	 */
	private void spawnKeyframeParticle(ParticleKeyframeEvent<ScorpionImpalerEntity> event) {
		String effect = event.getKeyframeData().getEffect();
		// An effect string that does not parse gives a null id and also ends in the warning
		// branch.
		ResourceLocation id = ResourceLocation.m_135820_(effect);
		if (id != null && BuiltInRegistries.f_257034_.m_7745_(id) instanceof SimpleParticleType simple) {
			Level level = this.m_9236_();
			// Spawned with zero velocity, at the same height on every side; the check above means
			// only parameterless simple particle types can be spawned here.
			level.m_7106_(simple, this.m_20185_(), this.m_20186_() + this.m_20206_() * 0.5, this.m_20189_(),
					0, 0, 0);
		} else if (UNKNOWN_PARTICLE_EFFECTS.add(effect)) {
			LanvirelMod.LOGGER.warn(
					"Particle keyframe effect \"{}\" in ScorpionImpaler animations is not a registered particle id, so nothing is spawned",
					effect);
		}
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}

	@Override
	public Entity geckoRendererBonusHitbox() {
		// The array has a single element, so index 0 is always that part.
		return this.bonusAttackHitboxes[0];
	}

	/**
	 * One box, 8 wide and 4 tall: right 0, up 0.0, forward 0, damage multiplier 1 and an empty
	 * bone, so it sits on the entity's position and is never switched off by a bone.
	 */
	private final BonusAttackHitbox[] bonusAttackHitboxes = new BonusAttackHitbox[] {
		new BonusAttackHitbox(this, "", 8, 4, 0, 0.0, 0, 1, "", "")
	};

	// Set while a part forwards damage to this entity.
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
		super.m_20234_(id);
		// Field initializers run only after the superclass constructor returns, so any earlier
		// call sees a null array; the check lets it set this entity's id alone.
		if (this.bonusAttackHitboxes == null) return;
		// Part ids follow this entity's id directly: with id 41, the part gets 42.
		for (int index = 0; index < this.bonusAttackHitboxes.length; index++)
			this.bonusAttackHitboxes[index].m_20234_(id + index + 1);
	}

	@Override
	public void m_6034_(double x, double y, double z) {
		super.m_6034_(x, y, z);
		this.updateBonusAttackHitboxPosition();
	}

	private void updateBonusAttackHitboxPosition() {
		if (this.bonusAttackHitboxes == null) return;
		// Offsets turn with the body yaw f_20883_. At yaw 0, sin is 0 and cos is 1, so x = X -
		// right and z = Z + forward; with the single part's zero offsets the box stays on the
		// entity at every yaw.
		double yaw = Math.toRadians(this.f_20883_);
		double sin = Math.sin(yaw);
		double cos = Math.cos(yaw);
		for (BonusAttackHitbox part : this.bonusAttackHitboxes) {
			double x = this.m_20185_() - cos * part.right - sin * part.forward;
			double y = this.m_20186_() + part.up;
			double z = this.m_20189_() - sin * part.right + cos * part.forward;
			part.m_6034_(x, y, z);
		}
	}

	@Override
	public void m_8119_() {
		// Parts get m_146867_ before super ticks and are moved after it, so they follow the
		// movement made during this tick.
		for (BonusAttackHitbox part : this.bonusAttackHitboxes) {
			part.m_146867_();
		}
		super.m_8119_();
		updateBonusAttackHitboxPosition();
	}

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
		private Vec3 worldPose;
		private String ordinaryPoseClip = "";
		private Vec3 blendFrom;
		private Vec3 movementPose;
		private String sampledOverlay = "";
		private double sampledOverlayTime;
		private Vec3 pose;

		@Override
		public LivingEntity attackboxParent() {
			return getParent();
		}

		private BonusAttackHitbox(ScorpionImpalerEntity parent, String name, float width, float height,
				double right, double up, double forward, float damageMultiplier, String bone, String controller) {
			super(parent);
			this.name = name;
			this.bone = bone;
			this.controller = controller;
			// A part with no bone name is always active; nothing in this class changes boneActive
			// afterwards.
			this.boneActive = bone.isEmpty();
			this.size = EntityDimensions.m_20398_(width, height);
			this.right = right;
			this.up = up;
			this.forward = forward;
			this.damageMultiplier = damageMultiplier;
			m_6210_();
		}

		@Override
		public String attackboxName() {return this.name;}

		@Override
		public float attackboxDamageMultiplier() {return this.damageMultiplier;}

		@Override
		public EntityDimensions m_6972_(Pose pose) {return this.size == null ? super.m_6972_(pose) : this.size;}

		/**
		 * The part can be picked only while active and while the parent passes m_6084_.
		 */
		@Override
		public boolean m_6087_() {return this.boneActive && getParent().m_6084_();}

		@Override
		public boolean m_6094_() {return false;}

		/**
		 * Matches both itself and its parent, so identity checks treat a hit on the part as a hit
		 * on the parent.
		 */
		@Override
		public boolean m_7306_(Entity other) {return this == other || getParent() == other;}

		@Override
		public boolean attackboxAllowsInteraction(Player player) {
			// The parent's own rider cannot interact through the part, so clicks from the saddle
			// never land on the mount's box.
			return player.m_20202_() != getParent();
		}

		@Override
		public InteractionResult m_6096_(Player player, InteractionHand hand) {
			if (player.m_20202_() == getParent()) return InteractionResult.FAIL;
			return m_6087_() ? getParent().m_6096_(player, hand) : InteractionResult.PASS;
		}

		@Override
		public InteractionResult m_7111_(Player player, Vec3 location, InteractionHand hand) {
			if (player.m_20202_() == getParent()) return InteractionResult.FAIL;
			if (!m_6087_()) return InteractionResult.PASS;
			// The click location is shifted by the part's offset from the parent before
			// forwarding; the offsets are zero here, so the location arrives unchanged.
			return getParent().m_7111_(player, location.m_82520_(
					m_20185_() - getParent().m_20185_(),
					m_20186_() - getParent().m_20186_(),
					m_20189_() - getParent().m_20189_()), hand);
		}

		@Override
		public boolean m_6469_(DamageSource source, float amount) {
			// Hits are refused when the part is inactive or when
			// AttackboxDimensions.canReceiveAttack rejects the source.
			if (!m_6087_() || !AttackboxDimensions.canReceiveAttack(this, source)) return false;
			// PartHit stays open for the whole forwarded call and closes even if that call throws.
			try (AttackboxDimensions.PartHit ignored = AttackboxDimensions.PartHit.open(this)) {
				return getParent().ultimateHurtBonus(source, amount * this.damageMultiplier);
			}
		}

		@Override
		public void m_5997_(double x, double y, double z) {
			// Only horizontal strength is forwarded, with the direction reversed, and only while
			// the parent passes m_6084_: x 3, z 4 give a strength of 5 toward (-3, -4), and y is
			// ignored.
			double strength = Math.sqrt(x * x + z * z);
			if (strength > 0.0D && getParent().m_6084_())
				getParent().m_147240_(strength, -x, -z);
		}

		/**
		 * Parts hold no synced or saved data; they exist only alongside the parent.
		 */
		@Override protected void m_8097_() {}
		@Override protected void m_7378_(CompoundTag input) {}
		@Override protected void m_7380_(CompoundTag output) {}
		@Override public boolean m_142391_() {return false;}
	}

	public boolean ultimateHurtBonus(DamageSource source, float amount) {
		// The flag is saved and restored in finally, so nested forwarding restores the outer value
		// even when the damage call throws.
		boolean previous = this.ultimateForwardingBonusDamage;
		this.ultimateForwardingBonusDamage = true;
		try {
			boolean accepted = this.m_6469_(source, amount);
			// Only on the side where m_5776_() is false, after accepted positive damage from a
			// living attacker other than itself, the attacker's m_21335_ receives this entity.
			if (!this.m_9236_().m_5776_() && accepted && amount > 0.0F
					&& source.m_7639_() instanceof LivingEntity attacker
					&& attacker != this)
				attacker.m_21335_(this);
			return accepted;
		} finally {
			this.ultimateForwardingBonusDamage = previous;
		}
	}

	/** Entity id of the target the body turns toward, or -1. */
	private static final EntityDataAccessor<Integer> ULTIMATE_FACING_TARGET =
			SynchedEntityData.m_135353_(ScorpionImpalerEntity.class, EntityDataSerializers.f_135028_);
	/**
	 * Game tick of the last visual yaw step; Long.MIN_VALUE means the next sample reseeds from the
	 * caller's baseline.
	 */
	private long ultimateVisualYawTick;
	private float ultimateVisualYawPrevious;
	private float ultimateVisualYawCurrent;

	// Cached once-per-tick turning-in-place sample; a short hold keeps it active
	// across brief pauses in the yaw change.
	private long ultimateTurningTick;
	private float ultimateTurningYaw;
	private double ultimateTurningX;
	private double ultimateTurningZ;
	private int ultimateTurningHold;
	private int ultimateTurningRiderId;
	private boolean ultimateTurningActive;

	// Number of taming feeds received.
	private int ultimateTamingFeeds;
	// Separate hurt-immunity windows for damage with and without a source entity.
	private final DamageImmunityWindow sourcedDamageWindow;
	private final DamageImmunityWindow unsourcedDamageWindow;
	/**
	 * Non-null only while ultimateDamageHit is running, since its finally block restores the
	 * previous value; so every outermost hit loads the timer from its own window.
	 */
	private DamageImmunityWindow currentDamageWindow;
	/**
	 * The dying target being counted and how many consecutive ticks it has been seen, used by
	 * clearInvalidAttackTarget.
	 */
	private LivingEntity lastDeadAttackTarget;
	private int deadAttackTargetTicks;

	private void ultimateUpdateTargetFacing() {
		// Only the side where m_5776_() is false writes the facing target; clients read it through
		// ultimateFacingTarget.
		if (this.m_9236_().m_5776_()) return;
		LivingEntity target = this.m_5448_();
		boolean allowed = target != null && target.m_6084_()
				&& this.m_6084_()
				&& !this.m_5803_() && !this.m_20159_();
		// -1 is written whenever there is no live target, this entity is not alive, or m_5803_ or
		// m_20159_ holds.
		int id = allowed ? target.m_19879_() : -1;
		// Writing only on change avoids resending an unchanged id every tick.
		if (this.m_20088_().m_135370_(ULTIMATE_FACING_TARGET).intValue() != id)
			this.m_20088_().m_135381_(ULTIMATE_FACING_TARGET, id);
	}

	/** The living target the body should face, or null. */
	public LivingEntity ultimateFacingTarget() {
		if (!this.m_6084_() || this.m_5803_() || this.m_20159_()) return null;
		// The synced id is resolved through the level on either side; an unknown id or a target
		// that is not alive gives null.
		Entity target = this.m_9236_().m_6815_(this.m_20088_().m_135370_(ULTIMATE_FACING_TARGET));
		return target instanceof LivingEntity living && living.m_6084_() ? living : null;
	}

	public float ultimateSampleVisualYaw(float partial, float baseline) {
		// When the entity cannot face anything the caller's baseline is returned and the sample is
		// reset, so the next sample starts from the baseline again.
		if (!this.m_6084_() || this.m_5803_() || this.m_20159_()) {
			this.ultimateVisualYawTick = Long.MIN_VALUE;
			return baseline;
		}
		if (!Float.isFinite(baseline)) baseline = 0.0F;
		long now = this.f_19797_;
		long elapsed = now - this.ultimateVisualYawTick;
		// 90 degrees per second allows 4.5 degrees per tick, since each step counts as exactly one
		// tick however many have passed.
		float rate = 90.0F;
		if (!Float.isFinite(rate) || rate <= 0.0F) rate = 180.0F;
		if (this.ultimateVisualYawTick == Long.MIN_VALUE || elapsed < 0L) {
			this.ultimateVisualYawPrevious = Mth.m_14177_(baseline);
			elapsed = 1L;
		} else if (elapsed > 0L) {
			this.ultimateVisualYawPrevious = this.ultimateVisualYawCurrent;
			elapsed = 1L;
		}
		// The target yaw is advanced at most once per tick value; later calls in the same tick
		// only interpolate between the stored previous and current values.
		if (this.ultimateVisualYawTick != now) {
			float desired = this.f_20883_;
			LivingEntity target = this.ultimateFacingTarget();
			boolean facing = target != null;
			if (facing) {
				double dx = target.m_20185_() - this.m_20185_();
				double dz = target.m_20189_() - this.m_20189_();
				if (dx * dx + dz * dz > 1.0E-10D) {
					// atan2(-dx, dz) gives 0 degrees for a target straight along +z and 90 for one
					// along -x.
					desired = (float) Math.toDegrees(Math.atan2(-dx, dz));
				} else {
					// A target closer than 1.0E-5 blocks horizontally gives no usable direction,
					// so the body yaw is kept.
					facing = false;
				}
			}
			if (!Float.isFinite(desired)) desired = baseline;
			float limit = rate / 20.0F * elapsed;
			// Example: previous 0 and desired 30 give current 4.5; a partial of 0.5 then returns
			// 2.25. Every value is wrapped to -180..180 so turns take the short way round.
			this.ultimateVisualYawCurrent = Mth.m_14177_(this.ultimateVisualYawPrevious
					+ Mth.m_14036_(Mth.m_14177_(desired - this.ultimateVisualYawPrevious), -limit, limit));
			this.ultimateVisualYawTick = now;
		}
		if (!Float.isFinite(partial)) partial = 0.0F;
		return Mth.m_14177_(this.ultimateVisualYawPrevious
				+ Mth.m_14177_(this.ultimateVisualYawCurrent - this.ultimateVisualYawPrevious)
				* Mth.m_14036_(partial, 0.0F, 1.0F));
	}

	private boolean isStationaryTurning() {
		// Cached per game time, so the three calls in movementPredicate compute it once and the
		// later calls reuse the result.
		long tick = this.m_9236_().m_46467_();
		if (this.ultimateTurningTick != tick) {
			float yaw = this.f_20883_;
			// Sampling the visual yaw also advances it, and a player rider's own yaw replaces the
			// sample.
			yaw = this.ultimateSampleVisualYaw(1.0F, this.f_20883_);
			Entity rider = this.m_146895_();
			int riderId = rider instanceof Player ? rider.m_19879_() : -1;
			if (riderId != -1) yaw = rider.m_146908_();
			boolean sameRider = riderId == this.ultimateTurningRiderId;
			this.ultimateTurningRiderId = riderId;
			long elapsed = this.ultimateTurningTick == Long.MIN_VALUE ? 0L : tick - this.ultimateTurningTick;
			double dx = this.m_20185_() - this.ultimateTurningX;
			double dz = this.m_20189_() - this.ultimateTurningZ;
			// Without a rider, the entity must have moved under 0.01 blocks over exactly one tick.
			boolean stationary = elapsed == 1L && dx * dx + dz * dz < 1.0E-4D;
			if (riderId != -1)
				stationary = sameRider && elapsed >= 1L && elapsed <= 4L
						&& dx * dx + dz * dz < 4.0E-4D * elapsed * elapsed;
			else if (!sameRider)
				stationary = false;
			stationary = stationary && this.m_20096_() && this.m_6084_() && !this.m_5803_() && !this.m_20159_();
			float turn = Math.abs(Mth.m_14177_(yaw - this.ultimateTurningYaw));
			if (stationary && Float.isFinite(yaw)) {
				// Turning at least 0.5 degrees refills the hold to 5 ticks with a rider or 3
				// without. Unridden, a turn at tick 10 keeps turning active through tick 12 and
				// ends at 13.
				if (turn >= 0.5F) this.ultimateTurningHold = riderId != -1 ? 5 : 3;
				else if (this.ultimateTurningHold > 0) this.ultimateTurningHold--;
			} else {
				this.ultimateTurningHold = 0;
			}
			this.ultimateTurningActive = stationary && this.ultimateTurningHold > 0;
			this.ultimateTurningTick = tick;
			this.ultimateTurningYaw = yaw;
			this.ultimateTurningX = this.m_20185_();
			this.ultimateTurningZ = this.m_20189_();
		}
		return this.ultimateTurningActive;
	}

	private boolean ultimateBossBarVisible() {
		Entity entity = this;
		Level world = this.m_9236_();
		double x = this.m_20185_();
		double y = this.m_20186_();
		double z = this.m_20189_();
		// The boss bar hides for a tamed entity and otherwise appears only below 95 percent
		// health: with 600 max health it shows below 570.
		if (!NotTamedConditionProcedure.execute(entity)) return false;
		return this.m_21233_() > 0.0F && this.m_21223_() < this.m_21233_() * 95.0D / 100.0D;
	}

	private Component ultimateBossBarName() {
		return this.m_5446_();
	}

	@Override
	public void m_7601_(BlockState state, Vec3 multiplier) {
		// States whose block is a WebBlock never reach super, so webs leave this entity's movement
		// unchanged.
		if (state.m_60734_() instanceof WebBlock) return;
		super.m_7601_(state, multiplier);
	}

	private boolean ultimateTamingFeed() {
		// The count is capped at 1, so this returns true from the first feed on.
		if (this.ultimateTamingFeeds < 1) this.ultimateTamingFeeds++;
		return this.ultimateTamingFeeds >= 1;
	}

	private int ultimateDamageTicks(double damageamount, DamageSource source) {
		Entity sourceentity = source == null ? null : source.m_7639_();
		Entity entity = this;
		Level world = this.m_9236_();
		double x = this.m_20185_();
		double y = this.m_20186_();
		double z = this.m_20189_();
		double duration = GlobalDamageImmunityProcedure.execute(entity, sourceentity, damageamount);
		// The procedure's duration is rounded and clamped to 0..12000 ticks; a NaN or infinite
		// result gives 10.
		return Double.isFinite(duration) ? (int) Math.max(0L, Math.min(12000L, Math.round(duration))) : 10;
	}

	/**
	 * expiresAt is the game time when the window's immunity ends; lastHit keeps the f_20898_ value
	 * from that window's last hit.
	 */
	private static final class DamageImmunityWindow {
		long expiresAt;
		float lastHit;
	}

	/**
	 * Swaps the hurt-immunity timer for the window matching the damage kind, and
	 * sets a fresh window's length from GlobalDamageImmunityProcedure.
	 */
	private boolean ultimateDamageHit(DamageSource source, float amount) {
		// Where m_5776_() is true the damage goes straight to super with no window handling.
		if (this.m_9236_().m_5776_()) return super.m_6469_(source, amount);
		// Damage with no causing entity uses its own window, so environmental hits and attacks do
		// not share one immunity timer.
		DamageImmunityWindow window = source.m_7639_() == null ? this.unsourcedDamageWindow : this.sourcedDamageWindow;
		DamageImmunityWindow previousWindow = this.currentDamageWindow;
		int previousTimer = this.f_19802_;
		float previousHit = this.f_20898_;
		long now = this.m_9236_().m_46467_();
		if (window != previousWindow) {
			long remaining = Math.min(12000L, window.expiresAt - now);
			// The timer is loaded as remaining ticks plus 10, matching the rule below that a timer
			// above 10 means still immune. Expiry at 1050 checked at 1040 gives 20; a window
			// already past its expiry gives 0.
			this.f_19802_ = remaining > 0L ? (int) remaining + 10 : 0;
			this.f_20898_ = window.lastHit;
		}
		this.currentDamageWindow = window;
		try {
			int before = this.f_19802_;
			float healthBefore = this.m_21223_();
			// Only a hit that starts a new window gets its duration recalculated.
			boolean fresh = before <= 10 || source.m_269533_(DamageTypeTags.f_273918_);
			boolean accepted = super.m_6469_(source, amount);
			// The procedure's duration replaces the inherited one only when the hit was accepted
			// or changed the timer. Losing 30 health with a 15-tick answer gives a timer of 25 and
			// an expiry 15 ticks later; a 0 answer clears the timer.
			if (fresh && this.f_19802_ > 10 && (accepted || this.f_19802_ != before)) {
				// The duration depends on health actually lost, not on the requested amount, so
				// absorbed or reduced damage counts less.
				double damageamount = Math.max(0.0D, healthBefore - (double) this.m_21223_());
				int duration = this.ultimateDamageTicks(damageamount, source);
				this.f_19802_ = duration == 0 ? 0 : duration + 10;
				window.expiresAt = now + duration;
			}
			window.lastHit = this.f_20898_;
			return accepted;
		} finally {
			this.currentDamageWindow = previousWindow;
			// Only a nested call restores the outer window's timer and last hit; at the outermost
			// level previousWindow is null, so the new timer stays in place.
			if (previousWindow != null && previousWindow != window) {
				this.f_19802_ = previousTimer;
				this.f_20898_ = previousHit;
			}
		}
	}

	public float ultimateApplyDamageCap(float reduced) {
		return this.ultimateApplyDamageCap(reduced, null);
	}

	public float ultimateApplyDamageCap(float reduced, DamageSource source) {
		// Amounts of 1.0E9 or more and damage of type f_286979_ pass uncapped; zero, negative and
		// non-finite amounts are also returned unchanged.
		if (reduced >= 1.0E9F
				|| source != null && source.m_276093_(DamageTypes.f_286979_)) return reduced;
		Entity sourceentity = source == null ? null : source.m_7639_();
		if (reduced <= 0.0F || !Float.isFinite(reduced)) return reduced;
		double absorption = Math.max(0.0F, this.m_6103_());
		double damageamount = Math.max(0.0, reduced - absorption);
		// Damage that absorption covers in full is never capped.
		if (damageamount <= 0.0) return reduced;
		Entity entity = this;
		Level world = this.m_9236_();
		double x = this.m_20185_();
		double y = this.m_20186_();
		double z = this.m_20189_();
		double cap = 60.0;
		if (!Double.isFinite(cap)) return reduced;
		// Health loss per hit is held to 60 on top of absorption: 100 damage with 8 absorption
		// becomes 68, while 50 stays 50.
		return (float) Math.min(reduced, Math.max(0.0D, cap) + absorption);
	}

	@Override
	protected float m_6515_(DamageSource source, float amount) {
		// The cap applies after super's reductions, so it limits what is left after them.
		return this.ultimateApplyDamageCap(super.m_6515_(source, amount), source);
	}

	@Override
	protected boolean m_7310_(Entity sourceentity) {
		// Super's check must pass first; after that the client always allows, while the server
		// defers to TamedBySourceProcedure.
		if (!super.m_7310_(sourceentity)) return false;
		if (this.m_9236_().f_46443_) return true;
		Entity entity = this;
		Level world = this.m_9236_();
		double x = this.m_20185_();
		double y = this.m_20186_();
		double z = this.m_20189_();
		return TamedBySourceProcedure.execute(entity, sourceentity);
	}

	@Override
	public boolean ultimateIgnoreRiderProjectile(Entity owner) {
		return owner != null && this.m_20367_(owner);
	}

	@Override
	public double movementAnimationMultiplier(String clip) {
		// NaN means the clip gets no speed scaling; preview mode and a null clip always give NaN.
		if (clip == null || this.geckoPreviewActive()) return Double.NaN;
		// Walk played for turning in place runs at a fixed speed of 1.0 instead of following
		// movement.
		if (this.ultimatePlayingDefaultTurn && "walk".equals(clip)) return 1.0D;
		double dx = this.m_20185_() - this.f_19854_;
		double dy = this.m_20186_() - this.f_19855_;
		double dz = this.m_20189_() - this.f_19856_;
		if (!"walk".equals(clip)) return Double.NaN;
		// Only the walk clip is scaled by movement speed.
		return MovementAnimationAccess.factor(dx, dy, dz, false, 5.0D, 0.0D, 1.5D);
	}

	@Override
	public String controllerBoneMask(String controller) {
		// Only the "spray" controller is masked, to the "back" bone; every other controller gets
		// an empty mask.
		if ("spray".equalsIgnoreCase(controller)) return "back";
		return "";
	}

	@Override
	public boolean controllerBoneMaskChildren(String controller) {
		// Children are included for every controller, "spray" or not.
		if ("spray".equalsIgnoreCase(controller)) return true;
		return true;
	}

	/**
	 * Only for a tamed entity with an owner: protects the owner and any OwnableEntity that shares
	 * that owner's UUID.
	 */
	private boolean isProtectedPetTarget(Entity target) {
		if (!this.m_21824_() || target == null) return false;
		UUID owner = this.m_21805_();
		if (owner == null) return false;
		if (owner.equals(target.m_20148_())) return true;
		return target instanceof OwnableEntity owned && owner.equals(owned.m_21805_());
	}

	@Override
	public boolean m_6779_(LivingEntity target) {
		// Protected targets are refused here, passed as null to the target setter and refused in
		// m_7327_, so no route lets the entity attack them.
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

	private void clearInvalidAttackTarget() {
		LivingEntity target = this.m_5448_();
		// Players for whom m_7500_ or m_5833_ holds are dropped at once and reset the dying-target
		// count.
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
		// A new dying target restarts the count, so the count belongs to one target.
		if (target != this.lastDeadAttackTarget) {
			this.lastDeadAttackTarget = target;
			this.deadAttackTargetTicks = 0;
		}
		if (this.deadAttackTargetTicks < 3) ++this.deadAttackTargetTicks;
		// A target dying for three straight ticks is dropped on the third: with death at tick 100,
		// the count reads 1, 2, 3 and the target clears at tick 102.
		if (this.deadAttackTargetTicks >= 3) this.m_6710_(null);
	}

}
