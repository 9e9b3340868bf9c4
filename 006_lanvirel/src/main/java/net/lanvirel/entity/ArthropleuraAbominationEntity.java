/*
 * Defines a tamable, rideable entity whose two GeckoLib controllers, movement and procedure, pick
 * clips from synced data, and which can also be shown in a static or animated preview. Server code
 * calls setAnimation or setControllerAnimation, which writes the clip name to ANIMATION and bumps
 * PORT_BUILTIN_SEQUENCE; each client tick, applyPortableBuiltinAnimation copies the new name into
 * animationprocedure for the controllers. Incoming damage passes through a fixed set of
 * immunities, then two separate cooldown windows and a damage cap. Taming takes three feedings,
 * and a tamed entity attacks only under CheckOwnedProcedure and never its owner or the owner's
 * pets.
 */
package net.lanvirel.entity;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.lanvirel.LanvirelMod;
import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.init.LanvirelModItems;
import net.lanvirel.procedures.CheckOwnedProcedure;
import net.lanvirel.procedures.GlobalDamageImmunityProcedure;
import net.lanvirel.procedures.NotTamedConditionProcedure;
import net.lanvirel.procedures.SegmentedHeadOnEntityTickUpdateProcedure;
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
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.AvoidEntityGoal;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.goal.target.OwnerHurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.OwnerHurtTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.WebBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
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

public class ArthropleuraAbominationEntity extends TamableAnimal
		implements GeckoPreviewEntity, GeoEntity, IdleAnimationAccess {
	/**
	 * When true, the animated preview controller plays its clip once and holds the last frame
	 * instead of looping it.
	 */
	private boolean geckoPreviewOneShot;

	@Override
	public String geckoIdleAnimationName() {
		return "animation.arthropleura_head.idle";
	}

	@Override
	public void geckoSetPreviewOneShot(boolean once) {
		this.geckoPreviewOneShot = once;
	}

	/**
	 * Null means no preview is active; an empty string means a static preview that registers no
	 * controller.
	 */
	private String geckoPreviewAnimation = null;

	private float geckoPreviewScale = 1;

	@Override
	public void geckoSetPreviewScale(float scale) {
		this.geckoPreviewScale = scale;
	}

	public float geckoPreviewScale() {
		return geckoPreviewScale;
	}

	@Override
	public void geckoPreviewConfigure(String animation) {
		// A null clip is stored as "", so configuring a preview always activates it, in static
		// form when no clip is given.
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
	 * Defines the synced values registered in m_8097_ and stored under matching keys by m_7380_
	 * and m_7378_.
	 */
	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData
			.m_135353_(ArthropleuraAbominationEntity.class, EntityDataSerializers.f_135035_);
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData
			.m_135353_(ArthropleuraAbominationEntity.class, EntityDataSerializers.f_135030_);
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData
			.m_135353_(ArthropleuraAbominationEntity.class, EntityDataSerializers.f_135030_);
	public static final EntityDataAccessor<Integer> DATA_rotationlimiter = SynchedEntityData
			.m_135353_(ArthropleuraAbominationEntity.class, EntityDataSerializers.f_135028_);
	public static final EntityDataAccessor<Integer> DATA_cooldown_head = SynchedEntityData
			.m_135353_(ArthropleuraAbominationEntity.class, EntityDataSerializers.f_135028_);
	public static final EntityDataAccessor<String> DATA_uuidmap = SynchedEntityData
			.m_135353_(ArthropleuraAbominationEntity.class, EntityDataSerializers.f_135030_);
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	private boolean swinging;
	private boolean lastloop;
	private long lastSwing;
	/**
	 * Client-side copy of the current procedure clip; "empty" means no procedure clip runs and the
	 * movement controller is free.
	 */
	public String animationprocedure = "empty";
	/**
	 * Unlike portableProcedureOwner below, this field is never read or written in the shown code.
	 */
	private String procedureControllerRequester = "";

	/**
	 * Measures the displacement since the previous tick from the current and previous positions,
	 * not the flag GeckoLib reports.
	 */
	private boolean ultimateAnimationMoving(boolean reported) {
		return ultimateActualMotion(reported, m_20185_() - f_19854_, m_20186_() - f_19855_, m_20189_() - f_19856_, false);
	}

	/**
	 * Only horizontal movement counts unless climbing is set. For example, dx=0.0005 and dz=0 give
	 * 2.5e-7, which is not above 1e-6, so the entity counts as standing still. NaN or infinite
	 * deltas also count as not moving.
	 */
	private static boolean ultimateActualMotion(boolean reported, double dx, double dy, double dz, boolean climbing) {
		return Double.isFinite(dx) && Double.isFinite(dy) && Double.isFinite(dz)
				&& dx * dx + dz * dz + (climbing ? dy * dy : 0) > 1.0e-6;
	}

	public ArthropleuraAbominationEntity(PlayMessages.SpawnEntity packet, Level world) {
		this(LanvirelModEntities.ARTHROPLEURA_ABOMINATION.get(), world);
	}

	public ArthropleuraAbominationEntity(EntityType<ArthropleuraAbominationEntity> type, Level world) {
		super(type, world);
		// Sets f_21364_ to 250, disables no-AI with m_21557_(false), and sets m_274367_ to 1.1.
		f_21364_ = 250;
		m_21557_(false);
		m_274367_(1.1f);
	}

	@Override
	protected void m_8097_() {
		super.m_8097_();
		// PORT_BUILTIN_SEQUENCE starts at 0, the same as the client's portableBuiltinReceived, so
		// no clip is applied until the first setAnimation call.
		this.f_19804_.m_135372_(PORT_BUILTIN_SEQUENCE, 0);
		this.f_19804_.m_135372_(SHOOT, false);
		this.f_19804_.m_135372_(ANIMATION, "undefined");
		this.f_19804_.m_135372_(TEXTURE, "arthropleura");
		this.f_19804_.m_135372_(DATA_rotationlimiter, 0);
		this.f_19804_.m_135372_(DATA_cooldown_head, 20);
		this.f_19804_.m_135372_(DATA_uuidmap, "none");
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
	protected void m_8099_() {
		super.m_8099_();
		// Priorities 1, 2, 4, 5 and 6 go to the target selector (f_21346_); 3, 7, 8 and 9 go to
		// the goal selector (f_21345_).
		this.f_21346_.m_25352_(1, new OwnerHurtTargetGoal(this));
		this.f_21346_.m_25352_(2, new OwnerHurtByTargetGoal(this));
		// Melee attacks start and continue only while CheckOwnedProcedure allows them for this
		// entity.
		this.f_21345_.m_25352_(3, new MeleeAttackGoal(this, 1.2, false) {
			@Override
			protected double m_6639_(LivingEntity entity) {
				return 9.0;
			}

			@Override
			public boolean m_8036_() {
				double x = ArthropleuraAbominationEntity.this.m_20185_();
				double y = ArthropleuraAbominationEntity.this.m_20186_();
				double z = ArthropleuraAbominationEntity.this.m_20189_();
				Entity entity = ArthropleuraAbominationEntity.this;
				Level world = ArthropleuraAbominationEntity.this.m_9236_();
				return super.m_8036_() && CheckOwnedProcedure.execute(entity);
			}

			@Override
			public boolean m_8045_() {
				double x = ArthropleuraAbominationEntity.this.m_20185_();
				double y = ArthropleuraAbominationEntity.this.m_20186_();
				double z = ArthropleuraAbominationEntity.this.m_20189_();
				Entity entity = ArthropleuraAbominationEntity.this;
				Level world = ArthropleuraAbominationEntity.this.m_9236_();
				return super.m_8045_() && CheckOwnedProcedure.execute(entity);
			}
		});
		// Players are hunted only while NotTamedConditionProcedure holds, so a tamed entity drops
		// players it was targeting.
		this.f_21346_.m_25352_(4, new NearestAttackableTargetGoal<>(this, Player.class, false, false) {
			@Override
			public boolean m_8036_() {
				double x = ArthropleuraAbominationEntity.this.m_20185_();
				double y = ArthropleuraAbominationEntity.this.m_20186_();
				double z = ArthropleuraAbominationEntity.this.m_20189_();
				Entity entity = ArthropleuraAbominationEntity.this;
				Level world = ArthropleuraAbominationEntity.this.m_9236_();
				return super.m_8036_() && NotTamedConditionProcedure.execute(entity);
			}

			@Override
			public boolean m_8045_() {
				double x = ArthropleuraAbominationEntity.this.m_20185_();
				double y = ArthropleuraAbominationEntity.this.m_20186_();
				double z = ArthropleuraAbominationEntity.this.m_20189_();
				Entity entity = ArthropleuraAbominationEntity.this;
				Level world = ArthropleuraAbominationEntity.this.m_9236_();
				return super.m_8045_() && NotTamedConditionProcedure.execute(entity);
			}
		});
		this.f_21346_.m_25352_(5, new HurtByTargetGoal(this) {
			@Override
			public boolean m_8036_() {
				double x = ArthropleuraAbominationEntity.this.m_20185_();
				double y = ArthropleuraAbominationEntity.this.m_20186_();
				double z = ArthropleuraAbominationEntity.this.m_20189_();
				Entity entity = ArthropleuraAbominationEntity.this;
				Level world = ArthropleuraAbominationEntity.this.m_9236_();
				return super.m_8036_() && CheckOwnedProcedure.execute(entity);
			}

			@Override
			public boolean m_8045_() {
				double x = ArthropleuraAbominationEntity.this.m_20185_();
				double y = ArthropleuraAbominationEntity.this.m_20186_();
				double z = ArthropleuraAbominationEntity.this.m_20189_();
				Entity entity = ArthropleuraAbominationEntity.this;
				Level world = ArthropleuraAbominationEntity.this.m_9236_();
				return super.m_8045_() && CheckOwnedProcedure.execute(entity);
			}
		});
		this.f_21346_.m_25352_(6, new NearestAttackableTargetGoal<>(this, RoachRiverspawnEntity.class, false, false));
		// While untamed, flees SegmentedBodyEntity instances found within 6 blocks.
		this.f_21345_.m_25352_(7, new AvoidEntityGoal<>(this, SegmentedBodyEntity.class, 6, 1, 1.2) {
			@Override
			public boolean m_8036_() {
				double x = ArthropleuraAbominationEntity.this.m_20185_();
				double y = ArthropleuraAbominationEntity.this.m_20186_();
				double z = ArthropleuraAbominationEntity.this.m_20189_();
				Entity entity = ArthropleuraAbominationEntity.this;
				Level world = ArthropleuraAbominationEntity.this.m_9236_();
				return super.m_8036_() && NotTamedConditionProcedure.execute(entity);
			}

			@Override
			public boolean m_8045_() {
				double x = ArthropleuraAbominationEntity.this.m_20185_();
				double y = ArthropleuraAbominationEntity.this.m_20186_();
				double z = ArthropleuraAbominationEntity.this.m_20189_();
				Entity entity = ArthropleuraAbominationEntity.this;
				Level world = ArthropleuraAbominationEntity.this.m_9236_();
				return super.m_8045_() && NotTamedConditionProcedure.execute(entity);
			}
		});
		// Wandering is also limited to the untamed state.
		this.f_21345_.m_25352_(8, new RandomStrollGoal(this, 1.6) {
			@Override
			public boolean m_8036_() {
				double x = ArthropleuraAbominationEntity.this.m_20185_();
				double y = ArthropleuraAbominationEntity.this.m_20186_();
				double z = ArthropleuraAbominationEntity.this.m_20189_();
				Entity entity = ArthropleuraAbominationEntity.this;
				Level world = ArthropleuraAbominationEntity.this.m_9236_();
				return super.m_8036_() && NotTamedConditionProcedure.execute(entity);
			}

			@Override
			public boolean m_8045_() {
				double x = ArthropleuraAbominationEntity.this.m_20185_();
				double y = ArthropleuraAbominationEntity.this.m_20186_();
				double z = ArthropleuraAbominationEntity.this.m_20189_();
				Entity entity = ArthropleuraAbominationEntity.this;
				Level world = ArthropleuraAbominationEntity.this.m_9236_();
				return super.m_8045_() && NotTamedConditionProcedure.execute(entity);
			}
		});
		this.f_21345_.m_25352_(9, new FloatGoal(this));
	}

	@Override
	public MobType m_6336_() {
		return MobType.f_21642_;
	}

	@Override
	public double m_6048_() {
		return super.m_6048_() + 0.2;
	}

	@Override
	public SoundEvent m_7975_(DamageSource ds) {
		return (SoundEvent) ForgeRegistries.SOUND_EVENTS
				.getValue(new ResourceLocation("entity.generic.hurt"));
	}

	@Override
	public SoundEvent m_5592_() {
		return (SoundEvent) ForgeRegistries.SOUND_EVENTS
				.getValue(new ResourceLocation("entity.generic.death"));
	}

	@Override
	public boolean m_6469_(DamageSource source, float amount) {
		// Each listed damage type, and any damage whose direct source is a thrown potion or an
		// area effect cloud, is refused before any cooldown or health change.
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
		if (source.m_276093_(DamageTypes.f_268493_))
			return false;
		if (source.m_276093_(DamageTypes.f_268641_))
			return false;
		// The remaining damage goes through the split cooldown windows.
		return ultimateDamageHit(source, amount);
	}

	@Override
	public void m_7380_(CompoundTag compound) {
		super.m_7380_(compound);
		// The feeding count is saved with the synced fields so that partial taming progress
		// survives reloading.
		compound.m_128405_("GeckoRendererTamingFeeds", ultimateTamingFeeds);
		compound.m_128359_("Texture", this.getTexture());
		compound.m_128405_("Datarotationlimiter", this.f_19804_.m_135370_(DATA_rotationlimiter));
		compound.m_128405_("Datacooldown_head", this.f_19804_.m_135370_(DATA_cooldown_head));
		compound.m_128359_("Datauuidmap", this.f_19804_.m_135370_(DATA_uuidmap));
		compound.m_128359_("AnimationProcedure", this.f_19804_.m_135370_(ANIMATION));
	}

	@Override
	public void m_7378_(CompoundTag compound) {
		super.m_7378_(compound);
		// Clamped to 0..3; a missing key reads as 0, which restarts the taming count.
		ultimateTamingFeeds = Math.max(0, Math.min(3, compound.m_128451_("GeckoRendererTamingFeeds")));
		// Each key is applied only if present, so data without a key keeps the default set in
		// m_8097_.
		if (compound.m_128441_("Texture"))
			this.setTexture(compound.m_128461_("Texture"));
		if (compound.m_128441_("AnimationProcedure"))
			this.f_19804_.m_135381_(ANIMATION, compound.m_128461_("AnimationProcedure"));
		if (compound.m_128441_("Datarotationlimiter"))
			this.f_19804_.m_135381_(DATA_rotationlimiter, compound.m_128451_("Datarotationlimiter"));
		if (compound.m_128441_("Datacooldown_head"))
			this.f_19804_.m_135381_(DATA_cooldown_head, compound.m_128451_("Datacooldown_head"));
		if (compound.m_128441_("Datauuidmap"))
			this.f_19804_.m_135381_(DATA_uuidmap, compound.m_128461_("Datauuidmap"));
	}

	@Override
	public InteractionResult m_6071_(Player sourceentity, InteractionHand hand) {
		ItemStack itemstack = sourceentity.m_21120_(hand);
		// Client-side success is the default; each branch below replaces it.
		InteractionResult retval = InteractionResult.m_19078_(this.m_9236_().m_5776_());
		Item item = itemstack.m_41720_();
		// Spawn eggs are passed straight to the superclass.
		if (itemstack.m_41720_() instanceof SpawnEggItem) {
			retval = super.m_6071_(sourceentity, hand);
		} else if (this.m_9236_().m_5776_()) {
			// On the client, predicts success for the owner of a tamed entity or for food, and
			// otherwise passes.
			retval = (this.m_21824_() && this.m_21830_(sourceentity) || this.m_6898_(itemstack)) ? InteractionResult.m_19078_(this.m_9236_().m_5776_()) : InteractionResult.PASS;
		} else {
			if (this.m_21824_()) {
				if (this.m_21830_(sourceentity)) {
					// The owner can heal the entity only below max health: by the item's own
					// nutrition when it has food properties, otherwise by a flat 4.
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
				// Each food item given to an untamed entity is consumed, even when taming does not
				// happen yet.
				this.m_142075_(sourceentity, hand, itemstack);
				// taming succeeds only after enough feedings
				if (ultimateTamingFeed() && !ForgeEventFactory.onAnimalTame(this, sourceentity)) {
					// On success the player becomes owner and entity event 7 is broadcast; event 6
					// is sent for a feeding that does not tame, including one a Forge tame event
					// cancels.
					this.m_21828_(sourceentity);
					this.m_9236_().m_7605_(this, (byte) 7);
				} else {
					this.m_9236_().m_7605_(this, (byte) 6);
				}
				this.m_21530_();
				retval = InteractionResult.m_19078_(this.m_9236_().m_5776_());
			} else {
				// Non-food interaction with an untamed entity falls back to the superclass.
				retval = super.m_6071_(sourceentity, hand);
				if (retval == InteractionResult.SUCCESS || retval == InteractionResult.CONSUME)
					this.m_21530_();
			}
		}
		// Runs after every branch, so interacting with any item, including a heal or a failed
		// feeding, also seats the player on this entity.
		sourceentity.m_20329_(this);
		return retval;
	}

	@Override
	public void m_6075_() {
		// Invalid targets are cleared before the superclass tick, so AI in this tick never acts on
		// them.
		if (!m_9236_().m_5776_())
			clearInvalidAttackTarget();
		super.m_6075_();
		// On the client, synced animation changes are picked up after the superclass tick and
		// before the per-tick procedure.
		if (this.m_9236_().m_5776_()) {
			applyPortableControllerAnimations();
			applyPortableBuiltinAnimation();
		}
		// Runs on both logical sides every tick, followed by a refresh of the entity's dimensions.
		SegmentedHeadOnEntityTickUpdateProcedure.execute(this.m_9236_(), this.m_20185_(), this.m_20186_(), this.m_20189_(), this);
		this.m_6210_();
	}

	@Override
	public EntityDimensions m_6972_(Pose pose) {
		return super.m_6972_(pose).m_20388_(1f);
	}

	@Override
	public AgeableMob m_142606_(ServerLevel serverWorld, AgeableMob ageable) {
		// The offspring is a fresh instance of this type, spawned with MobSpawnType.BREEDING and
		// no extra spawn data.
		ArthropleuraAbominationEntity retval = LanvirelModEntities.ARTHROPLEURA_ABOMINATION.get().m_20615_(serverWorld);
		retval.m_6518_(serverWorld, serverWorld.m_6436_(retval.m_20183_()), MobSpawnType.BREEDING,
				null, null);
		return retval;
	}

	@Override
	public boolean m_6898_(ItemStack stack) {
		// PURPLE_SCARAB is the only item accepted as food for taming, healing and breeding checks.
		List<Item> items = List.of(LanvirelModItems.PURPLE_SCARAB.get());
		return items.contains(stack.m_41720_());
	}

	@Override
	public LivingEntity m_6688_() {
		// Only a player passenger controls movement; any other passenger falls back to the
		// superclass's choice.
		return this.m_146895_() instanceof Player player ? player : super.m_6688_();
	}

	@Override
	protected void m_274498_(Player controller, Vec3 input) {
		super.m_274498_(controller, input);
		// The entity copies the rider's yaw and half the rider's pitch, and its body, head and
		// previous yaw all snap to that yaw, so it turns at once with the rider.
		this.m_19915_(controller.m_146908_(), controller.m_146909_() * 0.5F);
		f_20883_ = f_20885_ = f_19859_ = this.m_146908_();
	}

	@Override
	protected Vec3 m_274312_(Player controller, Vec3 selfInput) {
		// Only the rider's forward input is used; sideways and vertical input are dropped, so the
		// entity cannot strafe.
		return new Vec3(0, 0, controller.f_20902_);
	}

	@Override
	protected float m_245547_(Player controller) {
		// Ridden speed equals the f_22279_ attribute, set to 0.3 in createAttributes.
		return (float) this.m_21133_(Attributes.f_22279_);
	}

	@Override
	public void m_8107_() {
		super.m_8107_();
		this.m_21203_();
	}

	public static void init() {
	}

	public static AttributeSupplier.Builder createAttributes() {
		// Builds on the base mob attributes; f_22279_ (0.3) is also used as the ridden speed.
		AttributeSupplier.Builder builder = Mob.m_21552_();
		builder = builder.m_22268_(Attributes.f_22279_, 0.3);
		builder = builder.m_22268_(Attributes.f_22276_, 400);
		builder = builder.m_22268_(Attributes.f_22284_, 10);
		builder = builder.m_22268_(Attributes.f_22281_, 15);
		builder = builder.m_22268_(Attributes.f_22277_, 64);
		builder = builder.m_22268_(Attributes.f_22278_, 0.3);
		builder = builder.m_22268_(Attributes.f_22282_, 0.2);
		return builder;
	}
	private String portableProcedureOwner = "";
	/**
	 * Bumped by every accepted setAnimation call so clients replay a clip even when its name has
	 * not changed.
	 */
	private static final EntityDataAccessor<Integer> PORT_BUILTIN_SEQUENCE =
			SynchedEntityData.m_135353_(ArthropleuraAbominationEntity.class, EntityDataSerializers.f_135028_);
	/**
	 * Last sequence value this client applied; compared each client tick with the synced value.
	 */
	private int portableBuiltinReceived;
	/**
	 * Tick of the most recent setAnimation request; MIN_VALUE means there has been none yet.
	 */
	private int portableBuiltinLastRequest = Integer.MIN_VALUE;
	private boolean ultimateMountedIdle;
	/**
	 * Runs on the client each tick. A changed sequence number, not a changed name, triggers the
	 * update, and clearing portablePreviousProcedure makes procedurePredicate restart the clip
	 * from the start.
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
	 * Null, blank or "undefined" requests all mean "empty", which stops the procedure controller
	 * on clients.
	 */
	public void setAnimation(String animation) {
		portableProcedureOwner = "";
		if (animation == null || animation.isBlank() || animation.equals("undefined")) {
			animation = "empty";
		}
		// ignore repeated requests for the same animation on consecutive ticks
		if (animation.equals(animationprocedure) && portableBuiltinLastRequest != Integer.MIN_VALUE
				&& this.f_19797_ - portableBuiltinLastRequest <= 1) {
			// Refreshing the timestamp means a request repeated every tick never restarts its
			// clip. For example, requests at ticks 100, 101 and 102 for the same clip bump the
			// sequence only once, at tick 100.
			portableBuiltinLastRequest = this.f_19797_;
			return;
		}
		// Stores the name before bumping the sequence, so a client that sees the new sequence also
		// gets the name with it.
		portableBuiltinLastRequest = this.f_19797_;
		animationprocedure = animation;
		portablePreviousProcedure = "empty";
		this.f_19804_.m_135381_(ANIMATION, animation);
		// A plain read-then-write increment of the synced counter.
		this.f_19804_.m_135381_(PORT_BUILTIN_SEQUENCE, this.f_19804_.m_135370_(PORT_BUILTIN_SEQUENCE) + 1);
	}
	private void applyPortableControllerAnimations() {
	}
	/**
	 * The slot that last set a clip owns it. An "empty" request from a different non-blank slot
	 * returns early, so one controller cannot clear another's clip, while a null or blank slot can
	 * always clear it.
	 */
	public void setControllerAnimation(String controller, String animation) {
		if (animation == null || animation.isBlank()) {
			animation = "empty";
		}
		String slot = controller == null ? "" : controller;
		switch (slot) {

			default -> {
				if ("empty".equals(animation) && !slot.isBlank() && !slot.equals(portableProcedureOwner))
					return;
				setAnimation(animation);
				portableProcedureOwner = slot;
			}
		}
	}
	/**
	 * Every controller name, including null, returns the same shared procedure clip.
	 */
	public String getControllerAnimation(String controller) {
		if (controller == null)
			return animationprocedure;
		switch (controller) {

			default -> {
				return animationprocedure;
			}
		}
	}
	private static boolean portableFinished(AnimationController<?> controller) {
		return controller.hasAnimationFinished();
	}
	private static void portableReset(AnimationController<?> controller) {
		controller.stop();
		controller.forceAnimationReset();
	}
	/**
	 * LOOP repeats the clip, HOLD freezes on its last frame, DEFAULT uses thenPlay, and any other
	 * mode plays it once.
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
	 * 24 ticks while idle with a passenger, otherwise 1, matching the longer idle transition
	 * chosen in movementPredicate.
	 */
	public double getBoneResetTime() {
		return ultimateMountedIdle && this.m_20160_() ? Math.max(24, 4) : 1;
	}

	/**
	 * Resets the transition to 4 ticks and clears the mounted-idle flag on each call, so both only
	 * change again through the idle branch below.
	 */
	private PlayState movementPredicate(AnimationState<ArthropleuraAbominationEntity> event) {
		event.getController().transitionLength(4);
		ultimateMountedIdle = false;
		// Stops while a procedure clip is set, so the two controllers never play at the same time.
		if (!this.animationprocedure.equals("empty"))
			return PlayState.STOP;
		if (ultimateAnimationMoving(event.isMoving())) {
			portablePlay(event.getController(), "animation.arthropleura_head.scurrying", "LOOP");
			return PlayState.CONTINUE;
		}
		// With a passenger, the idle blend widens to 24 ticks.
		ultimateMountedIdle = this.m_20160_();
		if (ultimateMountedIdle)
			event.getController().transitionLength(Math.max(24, 4));
		portablePlay(event.getController(), "animation.arthropleura_head.idle", "LOOP");
		return PlayState.CONTINUE;
	}
	private String portablePreviousProcedure = "empty";
	/**
	 * A per-controller state machine: a new request resets the controller and plays the clip, an
	 * unchanged request keeps playing, and a finished clip returns animationprocedure to "empty"
	 * so movementPredicate resumes.
	 */
	private PlayState procedurePredicate(AnimationState<ArthropleuraAbominationEntity> event) {
		String request = this.animationprocedure;
		// Resetting on "empty" means the next request starts from a clean controller.
		if (request.equals("empty")) {
			portablePreviousProcedure = "empty";
			portableReset(event.getController());
			return PlayState.STOP;
		}
		// Because applyPortableBuiltinAnimation sets portablePreviousProcedure to "empty", a
		// replayed clip with the same name also takes this branch.
		if (!request.equals(portablePreviousProcedure)) {
			portableReset(event.getController());
			portablePlay(event.getController(), request, "DEFAULT");
			portablePreviousProcedure = request;
			return PlayState.CONTINUE;
		}
		// Clearing animationprocedure here happens only on the client; the synced ANIMATION value
		// keeps the old name until the next setAnimation.
		if (portableFinished(event.getController())) {
			this.animationprocedure = "empty";
			portablePreviousProcedure = "empty";
			portableReset(event.getController());
			return PlayState.STOP;
		}
		return PlayState.CONTINUE;
	}

	@Override
	protected void m_6153_() {
		++this.f_20919_;
		if (this.f_20919_ == 40) {
			this.m_142687_(Entity.RemovalReason.KILLED);
		}
	}

	public String getSyncedAnimation() {
		return this.f_19804_.m_135370_(ANIMATION);
	}

	/**
	 * Preview and normal controllers exclude each other: an active preview adds at most one
	 * preview controller and returns before movement and procedure are added.
	 */
	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		// A static preview adds no controller, so the model stays unanimated.
		if (geckoPreviewActive()) {
			if (!geckoPreviewStatic()) {
				data.add(new AnimationController(this, "preview", 0,
						event -> event.setAndContinue(geckoPreviewOneShot
								? RawAnimation.begin().thenPlayAndHold(geckoPreviewAnimation)
								: RawAnimation.begin().thenLoop(geckoPreviewAnimation))));
			}
			return;
		}
		data.add(new AnimationController(this, "movement", 4, this::movementPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new AnimationController(this, "procedure", 4, this::procedurePredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
	}

	/**
	 * Shared by every instance and thread-safe, so each unknown effect string is logged only once
	 * per run.
	 */
	private static final Set<String> UNKNOWN_PARTICLE_EFFECTS = ConcurrentHashMap.newKeySet();

	private void spawnKeyframeParticle(ParticleKeyframeEvent<ArthropleuraAbominationEntity> event) {
		String effect = event.getKeyframeData().getEffect();
		// The keyframe's effect text is parsed as a resource id; text that does not parse yields
		// null and goes to the warning path.
		ResourceLocation id = ResourceLocation.m_135820_(effect);
		// Only plain particle types without extra options can spawn; they appear at half the
		// entity's height with zero velocity.
		if (id != null && BuiltInRegistries.f_257034_.m_7745_(id) instanceof SimpleParticleType simple) {
			this.m_9236_().m_7106_(simple, this.m_20185_(), this.m_20186_() + this.m_20206_() * 0.5, this.m_20189_(), 0, 0, 0);
		} else if (UNKNOWN_PARTICLE_EFFECTS.add(effect)) {
			LanvirelMod.LOGGER.warn("Particle keyframe effect \"{}\" in ArthropleuraAbomination animations is not a registered particle id, so nothing is spawned", effect);
		}
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}

	/**
	 * Tick of the last yaw sample; MIN_VALUE means the next sample starts fresh from the baseline.
	 */
	private long ultimateVisualYawTick = Long.MIN_VALUE;

	private float ultimateVisualYawPrevious;
	private float ultimateVisualYawCurrent;
	private int ultimateTamingFeeds;

	// Limits the rendered body yaw to a fixed turn rate per tick, interpolated by the partial tick.
	public float ultimateSampleVisualYaw(float partial, float baseline) {
		// While dead, sleeping or riding something, the limiter resets and the caller's yaw is
		// used as-is.
		if (!this.m_6084_() || this.m_5803_() || this.m_20159_()) {
			ultimateVisualYawTick = Long.MIN_VALUE;
			return baseline;
		}
		if (!Float.isFinite(baseline))
			baseline = 0;
		// The step is fixed at 1 whatever the number of ticks between samples, so a gap of several
		// ticks still allows only one step.
		long now = this.f_19797_;
		long elapsed = now - ultimateVisualYawTick;
		float rate = 180.0F;
		if (!Float.isFinite(rate) || rate <= 0)
			rate = 180.0F;
		// A first sample or a tick counter that went backwards restarts from the baseline instead
		// of the stored yaw.
		if (ultimateVisualYawTick == Long.MIN_VALUE || elapsed < 0) {
			ultimateVisualYawPrevious = Mth.m_14177_(baseline);
			elapsed = 1;
		} else if (elapsed > 0) {
			ultimateVisualYawPrevious = ultimateVisualYawCurrent;
			elapsed = 1;
		}
		// Samples within the same tick reuse the step already computed and only change the
		// interpolation.
		if (ultimateVisualYawTick != now) {
			float desired = this.f_20883_;
			if (!Float.isFinite(desired))
				desired = baseline;
			// 180 degrees per second over 20 ticks gives at most 9 degrees per tick. For example,
			// previous 0 and body yaw 30 give current 9; a partial tick of 0.5 then returns 4.5.
			float limit = rate / 20 * elapsed;
			ultimateVisualYawCurrent = Mth.m_14177_(ultimateVisualYawPrevious
					+ Mth.m_14036_(Mth.m_14177_(desired - ultimateVisualYawPrevious), -limit, limit));
			ultimateVisualYawTick = now;
		}
		if (!Float.isFinite(partial))
			partial = 0;
		// Interpolates along the shorter way around the circle, with partial clamped to 0..1.
		return Mth.m_14177_(ultimateVisualYawPrevious
				+ Mth.m_14177_(ultimateVisualYawCurrent - ultimateVisualYawPrevious) * Mth.m_14036_(partial, 0, 1));
	}

	@Override
	public void m_7601_(BlockState state, Vec3 multiplier) {
		// Web blocks return before the superclass, so cobwebs apply no movement multiplier to this
		// entity.
		if (state.m_60734_() instanceof WebBlock)
			return;
		super.m_7601_(state, multiplier);
	}

	/**
	 * Each feeding adds one until the count reaches 3. The count is not reset when a Forge event
	 * cancels taming, so the next food item tries again.
	 */
	private boolean ultimateTamingFeed() {
		if (ultimateTamingFeeds < 3)
			ultimateTamingFeeds++;
		return ultimateTamingFeeds >= 3;
	}

	/**
	 * Asks GlobalDamageImmunityProcedure how many ticks of immunity this hit grants, given the
	 * attacker and the health actually lost.
	 */
	private int ultimateDamageTicks(double damageamount, DamageSource source) {
		Entity sourceentity = source == null ? null : source.m_7639_();
		Entity entity = this;
		Level world = this.m_9236_();
		double x = this.m_20185_();
		double y = this.m_20186_();
		double z = this.m_20189_();
		double duration = GlobalDamageImmunityProcedure.execute(entity, sourceentity, damageamount);
		// Rounds and clamps the result to 0..12000 ticks; a NaN or infinite result falls back to
		// 10. For example, 15.4 gives 15.
		return Double.isFinite(duration) ? (int) Math.max(0, Math.min(12000, Math.round(duration))) : 10;
	}

	/**
	 * Cooldown state for one kind of damage: the game tick when it ends and the size of the last
	 * hit taken in it.
	 */
	private static final class DamageImmunityWindow {
		long expiresAt;
		float lastHit;
	}

	/**
	 * One window for damage with an attacking entity and one for damage without one, so a hit of
	 * one kind does not block the other.
	 */
	private final DamageImmunityWindow sourcedDamageWindow = new DamageImmunityWindow();
	private final DamageImmunityWindow unsourcedDamageWindow = new DamageImmunityWindow();
	/**
	 * Set only while ultimateDamageHit runs; it lets a nested damage call know which window was
	 * active, and is null again once the outer call returns.
	 */
	private DamageImmunityWindow currentDamageWindow;

	// Damage with and without an attacking entity use separate invulnerability timers.
	private boolean ultimateDamageHit(DamageSource source, float amount) {
		if (this.m_9236_().m_5776_())
			return super.m_6469_(source, amount);
		// On the client the superclass decides alone; the windows exist only on the server.
		DamageImmunityWindow window = source.m_7639_() == null ? unsourcedDamageWindow : sourcedDamageWindow;
		DamageImmunityWindow previousWindow = currentDamageWindow;
		int previousTimer = this.f_19802_;
		float previousHit = this.f_20898_;
		long now = this.m_9236_().m_46467_();
		// At an outer call the previous window is null, so the timer and last-hit amount are
		// always reloaded from the chosen window. Remaining ticks get 10 added, so the superclass
		// sees the same cooldown it would have seen. For example, 5 ticks left gives a timer of
		// 15; an expired window gives 0.
		if (window != previousWindow) {
			long remaining = Math.min(12000, window.expiresAt - now);
			this.f_19802_ = remaining > 0 ? (int) remaining + 10 : 0;
			this.f_20898_ = window.lastHit;
		}
		currentDamageWindow = window;
		try {
			int before = this.f_19802_;
			float healthBefore = this.m_21223_();
			// A hit is fresh when the cooldown has run down to 10 or less, or when the source has
			// the f_273918_ damage-type tag.
			boolean fresh = before <= 10 || source.m_269533_(DamageTypeTags.f_273918_);
			boolean accepted = super.m_6469_(source, amount);
			// A fresh hit that started a new cooldown has its length replaced by the procedure's
			// duration. For example, a duration of 15 sets the timer to 25 and makes the window
			// expire 15 ticks from now; a duration of 0 clears the timer at once.
			if (fresh && this.f_19802_ > 10 && (accepted || this.f_19802_ != before)) {
				double damageamount = Math.max(0D, (double) healthBefore - this.m_21223_());
				int duration = ultimateDamageTicks(damageamount, source);
				this.f_19802_ = duration == 0 ? 0 : duration + 10;
				window.expiresAt = now + duration;
			}
			// Stored even for rejected hits, so a later hit in this window is compared with the
			// right amount.
			window.lastHit = this.f_20898_;
			return accepted;
		} finally {
			// A nested call that used the other window puts back the outer window's timer and
			// last-hit value, so the outer call goes on unaffected.
			currentDamageWindow = previousWindow;
			if (previousWindow != null && previousWindow != window) {
				this.f_19802_ = previousTimer;
				this.f_20898_ = previousHit;
			}
		}
	}

	/**
	 * Same as the two-argument form with no source, so no damage type can skip the cap.
	 */
	public float ultimateApplyDamageCap(float reduced) {
		return ultimateApplyDamageCap(reduced, null);
	}

	public float ultimateApplyDamageCap(float reduced, DamageSource source) {
		// Amounts of 1e9 or more, f_286979_ damage, zero or negative amounts and NaN or infinite
		// amounts all pass through uncapped.
		if (reduced >= 1e9F
				|| source != null && source.m_276093_(DamageTypes.f_286979_))
			return reduced;
		Entity sourceentity = source == null ? null : source.m_7639_();
		if (reduced <= 0 || !Float.isFinite(reduced))
			return reduced;

			// If the amount does not exceed m_6103_ it is returned unchanged, since the cap could
			// not lower it.
			double damageamount = Math.max(0, reduced - Math.max(0, this.m_6103_()));
			if (damageamount <= 0)
				return reduced;
		Entity entity = this;
		Level world = this.m_9236_();
		double x = this.m_20185_();
		double y = this.m_20186_();
		double z = this.m_20189_();
		double cap = 80;
		if (!Double.isFinite(cap))
			return reduced;
		// Caps the amount at 80 plus m_6103_. For example, 200 with m_6103_ at 0 becomes 80, and
		// with m_6103_ at 20 it becomes 100.
		return (float) Math.min(reduced, Math.max(0, cap) + Math.max(0, this.m_6103_()));
	}

	@Override
	protected float m_6515_(DamageSource source, float amount) {
		return ultimateApplyDamageCap(super.m_6515_(source, amount), source);
	}

	/**
	 * Only a tamed entity with a known owner protects anyone; untamed entities treat every target
	 * normally.
	 */
	private boolean isProtectedPetTarget(Entity target) {
		if (!this.m_21824_() || target == null)
			return false;
		UUID owner = this.m_21805_();
		if (owner == null)
			return false;
		// The owner is protected by UUID match, whatever kind of entity it is.
		if (owner.equals(target.m_20148_()))
			return true;
		// Any ownable entity with the same owner is protected as well.
		return target instanceof OwnableEntity owned && owner.equals(owned.m_21805_());
	}

	@Override
	public boolean m_6779_(LivingEntity target) {
		return !isProtectedPetTarget(target) && super.m_6779_(target);
	}

	@Override
	public void m_6710_(@Nullable LivingEntity target) {
		super.m_6710_(isProtectedPetTarget(target) ? null : target);
	}

	@Override
	public boolean m_7327_(Entity target) {
		return !isProtectedPetTarget(target) && super.m_7327_(target);
	}

	private LivingEntity lastDeadAttackTarget;
	private int deadAttackTargetTicks;

	/**
	 * Runs on the server each tick before AI runs.
	 */
	private void clearInvalidAttackTarget() {
		LivingEntity target = this.m_5448_();
		// A player for whom m_7500_ or m_5833_ is true is dropped at once.
		if (target instanceof Player player && (player.m_7500_() || player.m_5833_())) {
			lastDeadAttackTarget = null;
			deadAttackTargetTicks = 0;
			this.m_6710_(null);
			return;
		}
		// A target that is absent or not dying resets the counter.
		if (target == null || !target.m_21224_()) {
			lastDeadAttackTarget = null;
			deadAttackTargetTicks = 0;
			return;
		}
		// Switching to a different dying target restarts the count.
		if (target != lastDeadAttackTarget) {
			lastDeadAttackTarget = target;
			deadAttackTargetTicks = 0;
		}
		// A dying target is kept for up to 3 ticks in a row and dropped on the third, and the
		// counter stops at 3.
		if (deadAttackTargetTicks < 3)
			deadAttackTargetTicks++;
		if (deadAttackTargetTicks >= 3)
			this.m_6710_(null);
	}

}
