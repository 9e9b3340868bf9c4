/*
 * Defines a rideable, tameable creature driven by GeckoLib animation controllers and synced entity
 * data. On the server it runs goals, damage filtering, saving and taming. Each tick it drops bad
 * attack targets, runs the external tick procedure and recomputes its size. On the client it picks
 * up server-requested animations through a synced sequence counter. A separate preview mode
 * replaces the normal controllers with a single preview controller. A synced seat height lets a
 * player rider sit at a custom height: the client predicts it, the server accepts it at most once
 * per game tick, and positionRider reads it back.
 */
package net.lanvirel.entity;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.lanvirel.LanvirelMod;
import net.lanvirel.client.animation.MovementSpeedController;
import net.lanvirel.entity.ai.SpacedFollowOwnerGoal;
import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.procedures.CheckOwnedProcedure;
import net.lanvirel.procedures.KingFollowProcedure;
import net.lanvirel.procedures.TermiteTunnelerKingOnEntityTickUpdateProcedure;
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
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.MoveBackToVillageGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomSwimmingGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.OwnerHurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.OwnerHurtTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.Level;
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

public class TermiteTunnelerKingEntity extends TamableAnimal implements GeckoPreviewEntity, GeoEntity, RiderBoneMount, MovementAnimationAccess, IdleAnimationAccess {
	/**
	 * When true, the preview controller plays its clip once and holds the last frame instead of
	 * looping it.
	 */
	private boolean geckoPreviewOneShot;
	@Override
	public String geckoIdleAnimationName(){
		return "animation.termite.idle";
	}
	@Override
	public void geckoSetPreviewOneShot(boolean once) {
		this.geckoPreviewOneShot = once;
	}


	/**
	 * Three preview states: null means no preview, an empty string means a static preview with no
	 * clip, and any other value is the clip to play.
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
	public void geckoPreviewConfigure(String animation) {
		// Null is stored as an empty string, so configuring always turns preview on; a null
		// argument gives a static preview with no animation.
		this.geckoPreviewAnimation = (animation == null ? "" : animation);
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
	 * Synced rider seat offset above this entity's Y. It is only applied while the rider id below
	 * matches the first passenger.
	 */
	private static final EntityDataAccessor<Float> ULTIMATE_SEAT_Y = SynchedEntityData.m_135353_(TermiteTunnelerKingEntity.class, EntityDataSerializers.f_135029_);
	private static final EntityDataAccessor<Integer> ULTIMATE_SEAT_RIDER = SynchedEntityData.m_135353_(TermiteTunnelerKingEntity.class, EntityDataSerializers.f_135028_);
	/**
	 * Game tick of the last accepted seat update on the server. The low start value makes the
	 * stale check in positionRider clear the seat until the first update arrives.
	 */
	private long ultimateSeatUpdateTick = -1000L;

	@Override
	public void ultimatePredictSeatHeight(Player rider, float height) {
		// Client-side prediction only: the player must be both this entity's first passenger and
		// riding this entity. The values set here are local until the server's copy arrives.
		if (!this.m_9236_().m_5776_() || rider != this.m_146895_() || rider.m_20202_() != this) {
			return;
		}

		// Accepts NaN or a finite value with magnitude up to 256. For example 1.5 is stored, 300
		// or infinity is ignored, and NaN resets the seat to 0 with rider -1.
		if (!Float.isInfinite(height) && (!Float.isFinite(height) || (!(Math.abs(height) > 256.0F)))) {
			this.f_19804_.m_135381_(ULTIMATE_SEAT_Y, Float.isNaN(height) ? 0.0F : height);

			this.f_19804_.m_135381_(ULTIMATE_SEAT_RIDER, Float.isNaN(height) ? -1 : rider.m_19879_());
			this.m_7332_(rider);
		}
	}

	@Override
	public void ultimateAcceptSeatHeight(Player rider, float height) {
		// Server counterpart of the prediction, with the same rider checks but only when not on
		// the client.
		if (this.m_9236_().m_5776_() || rider != this.m_146895_() || rider.m_20202_() != this) {
			return;
		}

		long now = this.m_9236_().m_46467_();
		// Takes at most one update per game tick, so repeated packets in one tick after the first
		// are dropped. The same range rule as the client applies.
		if (now != this.ultimateSeatUpdateTick) {
			if (!Float.isInfinite(height) && (!Float.isFinite(height) || (!(Math.abs(height) > 256.0F)))) {
				this.ultimateSeatUpdateTick = now;
				this.f_19804_.m_135381_(ULTIMATE_SEAT_Y, Float.isNaN(height) ? 0.0F : height);

				this.f_19804_.m_135381_(ULTIMATE_SEAT_RIDER, Float.isNaN(height) ? -1 : rider.m_19879_());
				this.m_7332_(rider);
			}
		}
	}

	@Override
	protected void m_20351_(Entity passenger) {
		super.m_20351_(passenger);
		// Clears the seat only if the passenger leaving is the one it was set for, so another
		// passenger's seat is left alone.
		if (this.f_19804_.m_135370_(ULTIMATE_SEAT_RIDER) == passenger.m_19879_()) {
			this.f_19804_.m_135381_(ULTIMATE_SEAT_RIDER, -1);
			this.f_19804_.m_135381_(ULTIMATE_SEAT_Y, 0.0F);
		}
	}

	@Override
	protected void m_19956_(Entity passenger, Entity.MoveFunction move) {
		super.m_19956_(passenger, move);
		// If no update was accepted for more than 20 game ticks, the server resets the seat. A
		// rider must keep sending heights to stay at a custom offset.
		if (!this.m_9236_().m_5776_() && this.m_9236_().m_46467_() - this.ultimateSeatUpdateTick > 20L) {
			this.f_19804_.m_135381_(ULTIMATE_SEAT_RIDER, -1);
			this.f_19804_.m_135381_(ULTIMATE_SEAT_Y, 0.0F);
		}
		// The stored height replaces only the vertical position set by the default placement, and
		// only for the player whose id is stored. X and Z stay where super placed them.
		if (passenger instanceof Player && passenger == this.m_146895_()
				&& this.f_19804_.m_135370_(ULTIMATE_SEAT_RIDER) == passenger.m_19879_()) {
			float height = this.f_19804_.m_135370_(ULTIMATE_SEAT_Y);
			if (Float.isFinite(height)) {
				move.m_20372_(passenger, passenger.m_20185_(), this.m_20186_() + height, passenger.m_20189_());
			}
		}
	}
	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.m_135353_(TermiteTunnelerKingEntity.class,
			EntityDataSerializers.f_135035_);
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.m_135353_(TermiteTunnelerKingEntity.class,
			EntityDataSerializers.f_135030_);
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.m_135353_(TermiteTunnelerKingEntity.class,
			EntityDataSerializers.f_135030_);
	public static final EntityDataAccessor<Boolean> DATA_larvae = SynchedEntityData.m_135353_(TermiteTunnelerKingEntity.class,
			EntityDataSerializers.f_135035_);
	public static final EntityDataAccessor<Boolean> DATA_following = SynchedEntityData.m_135353_(TermiteTunnelerKingEntity.class,
			EntityDataSerializers.f_135035_);
	/**
	 * GeckoLib per-instance animation state returned by getAnimatableInstanceCache.
	 */
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	private boolean swinging;
	private boolean lastloop;
	private long lastSwing;
	/**
	 * Animation clip currently requested by procedures, or "empty" when none is running. It is
	 * read by all three controllers and reset by procedurePredicate when a clip finishes.
	 */
	public String animationprocedure = "empty";
	/**
	 * Not read or written anywhere in this class; controller slot ownership is tracked in
	 * portableProcedureOwner instead.
	 */
	private String procedureControllerRequester = "";

	/**
	 * Measures movement from the previous-tick position to the current one instead of trusting
	 * GeckoLib's moving flag.
	 */
	private boolean ultimateAnimationMoving(boolean reported) {
		return ultimateActualMotion(reported, this.m_20185_() - this.f_19854_, this.m_20186_() - this.f_19855_, this.m_20189_() - this.f_19856_, false);
	}

	/**
	 * Counts as moving when horizontal squared displacement exceeds 1e-6, which is about 0.001
	 * blocks per tick. Vertical motion counts only when climbing is true, so falling alone never
	 * triggers it. Non-finite deltas count as still.
	 */
	private static boolean ultimateActualMotion(boolean reported, double dx, double dy, double dz, boolean climbing) {
		return Double.isFinite(dx) && Double.isFinite(dy) && Double.isFinite(dz)
				&& dx * dx + dz * dz + (climbing ? dy * dy : 0.0) > 0.000001;
	}


	/**
	 * Client spawn-packet constructor: it ignores the packet and builds the entity from the
	 * registered type.
	 */
	public TermiteTunnelerKingEntity(PlayMessages.SpawnEntity packet, Level world) {
		this(LanvirelModEntities.TERMITE_TUNNELER_KING.get(), world);
	}

	public TermiteTunnelerKingEntity(EntityType<TermiteTunnelerKingEntity> type, Level world) {
		super(type, world);
		// Sets the experience reward to 8, keeps AI enabled and sets a 0.6 block step height.
		this.f_21364_ = 8;
		this.m_21557_(false);
		this.m_274367_(0.6f);
	}

	@Override
	protected void m_8097_() {
		super.m_8097_();
		// The seat values start at "no rider". The animation sequence starts at 0, matching the
		// default of portableBuiltinReceived, so no clip is replayed on spawn.
		this.f_19804_.m_135372_(ULTIMATE_SEAT_Y, 0.0F);
		this.f_19804_.m_135372_(ULTIMATE_SEAT_RIDER, -1);
		this.f_19804_.m_135372_(PORT_BUILTIN_SEQUENCE, 0);

		this.f_19804_.m_135372_(SHOOT, false);
		this.f_19804_.m_135372_(ANIMATION, "undefined");
		this.f_19804_.m_135372_(TEXTURE, "termiteking");
		this.f_19804_.m_135372_(DATA_larvae, false);
		// Following starts true and larvae false. Both are saved under the Data* keys in
		// addAdditionalSaveData.
		this.f_19804_.m_135372_(DATA_following, true);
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
		// Follow-owner goal at priority 1. Both starting and continuing also require
		// KingFollowProcedure to return true, so the procedure can stop following mid-path.
		this.f_21345_.m_25352_(1, new SpacedFollowOwnerGoal(this, (double) 2,
				(double) 20, (double) 12, true, 45.0, 16.0) {
			@Override
			public boolean m_8036_() {
				Entity entity = TermiteTunnelerKingEntity.this;
				Level world = TermiteTunnelerKingEntity.this.m_9236_();
				return super.m_8036_() && KingFollowProcedure.execute(entity);
			}

			@Override
			public boolean m_8045_() {
				Entity entity = TermiteTunnelerKingEntity.this;
				Level world = TermiteTunnelerKingEntity.this.m_9236_();
				return super.m_8045_() && KingFollowProcedure.execute(entity);
			}
		});
		// Each target goal repeats this pattern: its normal condition must hold and
		// CheckOwnedProcedure must agree, both when starting and when continuing.
		this.f_21346_.m_25352_(2, new OwnerHurtTargetGoal(this) {
			@Override
			public boolean m_8036_() {
				Entity entity = TermiteTunnelerKingEntity.this;
				Level world = TermiteTunnelerKingEntity.this.m_9236_();
				return super.m_8036_() && CheckOwnedProcedure.execute(entity);
			}

			@Override
			public boolean m_8045_() {
				Entity entity = TermiteTunnelerKingEntity.this;
				Level world = TermiteTunnelerKingEntity.this.m_9236_();
				return super.m_8045_() && CheckOwnedProcedure.execute(entity);
			}
		});
		this.f_21346_.m_25352_(3, new OwnerHurtByTargetGoal(this) {
			@Override
			public boolean m_8036_() {
				Entity entity = TermiteTunnelerKingEntity.this;
				Level world = TermiteTunnelerKingEntity.this.m_9236_();
				return super.m_8036_() && CheckOwnedProcedure.execute(entity);
			}

			@Override
			public boolean m_8045_() {
				Entity entity = TermiteTunnelerKingEntity.this;
				Level world = TermiteTunnelerKingEntity.this.m_9236_();
				return super.m_8045_() && CheckOwnedProcedure.execute(entity);
			}
		});
		// Retaliation goal, with alerting of others enabled by the trailing call.
		this.f_21346_.m_25352_(4, new HurtByTargetGoal(this) {
			@Override
			public boolean m_8036_() {
				Entity entity = TermiteTunnelerKingEntity.this;
				Level world = TermiteTunnelerKingEntity.this.m_9236_();
				return super.m_8036_() && CheckOwnedProcedure.execute(entity);
			}

			@Override
			public boolean m_8045_() {
				Entity entity = TermiteTunnelerKingEntity.this;
				Level world = TermiteTunnelerKingEntity.this.m_9236_();
				return super.m_8045_() && CheckOwnedProcedure.execute(entity);
			}
		}.m_26044_());
		// Melee attack at speed 1.8 without keeping the path while the target is unseen. Reach is
		// a fixed 4.5 blocks, returned as a squared value of 20.25.
		this.f_21345_.m_25352_(5, new MeleeAttackGoal(this, 1.8, false) {
			@Override
			protected double m_6639_(LivingEntity entity) {
				return (double) (4.5f * 4.5f);
			}
		});
		this.f_21345_.m_25352_(6, new MoveBackToVillageGoal(this, 0.6, false));
		this.f_21345_.m_25352_(7, new WaterAvoidingRandomStrollGoal(this, 1.1));
		this.f_21345_.m_25352_(8, new RandomLookAroundGoal(this));
		this.f_21345_.m_25352_(9, new RandomSwimmingGoal(this, 1, 40));
		this.f_21345_.m_25352_(10, new FloatGoal(this));
	}

	@Override
	public MobType m_6336_() {
		return MobType.f_21642_;
	}

	@Override
	public double m_6048_() {
		// Lowers the riding offset by 0.4 blocks compared with the default.
		return super.m_6048_() + (double) -0.4;
	}

	@Override
	public SoundEvent m_7515_() {
		return (SoundEvent) ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("lanvirel:creepy_arthropod_large"));
	}

	@Override
	public SoundEvent m_5592_() {
		return (SoundEvent) ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.generic.death"));
	}

	/**
	 * Damage from thrown potions or lingering effect clouds is ignored completely, as are the two
	 * damage types below. Everything else goes through normal handling.
	 */
	@Override
	public boolean m_6469_(DamageSource source, float amount) {
		if (source.m_7640_() instanceof ThrownPotion || source.m_7640_() instanceof AreaEffectCloud)
			return false;
		if (source.m_276093_(DamageTypes.f_268671_))
			return false;
		if (source.m_276093_(DamageTypes.f_268585_))
			return false;
		return super.m_6469_(source, amount);
	}


	@Override
	public void m_7380_(CompoundTag compound) {
		// Texture and the animation name are stored as strings; the two flags are stored as
		// booleans.
		super.m_7380_(compound);
		compound.m_128359_("Texture", (String) this.getTexture());
		compound.m_128379_("Datalarvae", this.f_19804_.m_135370_(DATA_larvae));
		compound.m_128379_("Datafollowing", this.f_19804_.m_135370_(DATA_following));
		compound.m_128359_("AnimationProcedure", this.f_19804_.m_135370_(ANIMATION));
	}

	@Override
	public void m_7378_(CompoundTag compound) {
		super.m_7378_(compound);
		// Each key is restored only if present, so a tag without a key keeps the default from
		// defineSynchedData.
		if (compound.m_128441_("Texture"))
			this.setTexture(compound.m_128461_("Texture"));
		if (compound.m_128441_("AnimationProcedure"))
			this.f_19804_.m_135381_(ANIMATION, compound.m_128461_("AnimationProcedure"));
		if (compound.m_128441_("Datalarvae"))
			this.f_19804_.m_135381_(DATA_larvae, compound.m_128471_("Datalarvae"));
		if (compound.m_128441_("Datafollowing"))
			this.f_19804_.m_135381_(DATA_following, compound.m_128471_("Datafollowing"));
	}

	@Override
	public InteractionResult m_6071_(Player sourceentity, InteractionHand hand) {
		ItemStack itemstack = sourceentity.m_21120_(hand);
		// Default result is the side-appropriate success value. Every branch below either keeps it
		// or replaces it.
		InteractionResult retval = InteractionResult.m_19078_(this.m_9236_().m_5776_());
		Item item = itemstack.m_41720_();
		// Spawn eggs always go to the default handling, for example to spawn a child.
		if (itemstack.m_41720_() instanceof SpawnEggItem) {
			retval = super.m_6071_(sourceentity, hand);
		} else if (this.m_9236_().m_5776_()) {
			// The client only predicts the outcome: success when its owner interacts with it while
			// tame, or for food, and PASS otherwise.
			retval = (this.m_21824_() && this.m_21830_(sourceentity) || this.m_6898_(itemstack) ? InteractionResult.m_19078_(this.m_9236_().m_5776_()) : InteractionResult.PASS);
		} else {
			if (this.m_21824_()) {
				if (this.m_21830_(sourceentity)) {
					// Owner feeding while hurt: edible items heal by their nutrition value and
					// other accepted foods heal a flat 4. At full health it falls through to
					// default handling.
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
				// Untamed feeding tames on a 1-in-3 roll unless the Forge tame event is cancelled.
				// Event 7 shows taming success and event 6 shows failure.
				if (this.f_19796_.m_188503_(3) == 0 && !ForgeEventFactory.onAnimalTame(this, sourceentity)) {
					this.m_21828_(sourceentity);
					this.m_9236_().m_7605_(this, (byte) 7);
				} else {
					this.m_9236_().m_7605_(this, (byte) 6);
				}
				// Any feeding attempt, successful or not, marks the entity as persistent so it
				// won't despawn.
				this.m_21530_();
				retval = InteractionResult.m_19078_(this.m_9236_().m_5776_());
			} else {
				retval = super.m_6071_(sourceentity, hand);
				if (retval == InteractionResult.SUCCESS || retval == InteractionResult.CONSUME)
					this.m_21530_();
			}

		}
		// Runs after every branch on both sides, so each interaction also tries to mount the
		// player on this entity, whatever result is returned.
		sourceentity.m_20329_(this);
		return retval;
	}

	@Override
	public void m_6075_() {
		// Target cleanup runs before the base tick so a dropped target does not reach this tick's
		// logic.
		if (!this.m_9236_().m_5776_()) {
			this.clearInvalidAttackTarget();
		}
		super.m_6075_();
		// Client-only: picks up server-requested animations after the base tick has run.
		if (this.m_9236_().m_5776_()) {
			this.applyPortableControllerAnimations();
			this.applyPortableBuiltinAnimation();
		}
		// Runs on both sides every tick, then refreshDimensions recomputes the hitbox from
		// getDimensions.
		TermiteTunnelerKingOnEntityTickUpdateProcedure.execute(this.m_9236_(), this.m_20185_(), this.m_20186_(), this.m_20189_(), this);
		this.m_6210_();
	}
	@Override
	public EntityDimensions m_6972_(Pose pose) {
		EntityDimensions base = super.m_6972_(pose);
		// Every pose's hitbox is scaled up by 1.2 in both width and height.
		return base.m_20388_((float) 1.2);
	}


	/**
	 * Breeding offspring is a fresh instance of the same registered type, finalized as a breeding
	 * spawn at its position.
	 */
	public AgeableMob m_142606_(ServerLevel serverWorld, AgeableMob ageable) {
		TermiteTunnelerKingEntity retval = (TermiteTunnelerKingEntity) LanvirelModEntities.TERMITE_TUNNELER_KING.get().m_20615_(serverWorld);
		retval.m_6518_(serverWorld, serverWorld.m_6436_(retval.m_20183_()), MobSpawnType.BREEDING, null, null);
		return retval;
	}

	public boolean m_6898_(ItemStack stack) {
		return List.of().contains(stack.m_41720_());
	}

	@Override
	public LivingEntity m_6688_() {
		// Any player in the first passenger slot steers; otherwise the default controller is used.
		return this.m_146895_() instanceof Player player ? player : super.m_6688_();
	}

	@Override
	protected void m_274498_(Player controller, Vec3 input) {
		super.m_274498_(controller, input);
		// Takes the rider's yaw and half the rider's pitch. The previous, body and head yaw are
		// then all matched so the turn shows at once without interpolation.
		this.m_19915_(controller.m_146908_(), controller.m_146909_() * 0.5f);
		this.f_19859_ = this.f_20883_ = this.f_20885_ = this.m_146908_();
	}

	@Override
	protected Vec3 m_274312_(Player controller, Vec3 selfInput) {
		// Uses the rider's strafe and forward input only, so riding input never moves it
		// vertically.
		return new Vec3(controller.f_20900_, 0.0, controller.f_20902_);
	}

	@Override
	protected float m_245547_(Player controller) {
		// Ridden speed equals the movement speed attribute, 0.25 by default.
		return (float) this.m_21133_(Attributes.f_22279_);
	}

	@Override
	public void m_8107_() {
		super.m_8107_();
		// Updates swing progress every AI step; attackingPredicate reads that progress to start
		// the attack clip.
		this.m_21203_();
	}

	public static void init() {
	}

	/**
	 * Base mob attributes with movement speed 0.25, max health 250, armor 5, attack damage 9,
	 * follow range 50, knockback resistance 0.3 and attack knockback 0.2.
	 */
	public static AttributeSupplier.Builder createAttributes() {
		AttributeSupplier.Builder builder = Mob.m_21552_();
		builder = builder.m_22268_(Attributes.f_22279_, 0.25);
		builder = builder.m_22268_(Attributes.f_22276_, 250);
		builder = builder.m_22268_(Attributes.f_22284_, 5);
		builder = builder.m_22268_(Attributes.f_22281_, 9);
		builder = builder.m_22268_(Attributes.f_22277_, 50);
		builder = builder.m_22268_(Attributes.f_22278_, 0.3);
		builder = builder.m_22268_(Attributes.f_22282_, 0.2);
		return builder;
	}

	/**
	 * Controller slot that last started the current procedure animation. setAnimation clears it
	 * and setControllerAnimation sets it right after.
	 */
	private String portableProcedureOwner = "";
	/**
	 * Counter bumped on the server for each new animation request. Clients compare it to
	 * portableBuiltinReceived to notice a request even when the clip name is unchanged.
	 */
	private static final EntityDataAccessor<Integer> PORT_BUILTIN_SEQUENCE = SynchedEntityData.m_135353_(TermiteTunnelerKingEntity.class, EntityDataSerializers.f_135028_);
	private int portableBuiltinReceived;
	/**
	 * Tick of the last setAnimation call. The MIN_VALUE start means no request has been made yet,
	 * so the duplicate check cannot match.
	 */
	private int portableBuiltinLastRequest = Integer.MIN_VALUE;

	/**
	 * Set by movementPredicate when idling with a passenger, and read by getBoneResetTime.
	 */
	private boolean ultimateMountedIdle;

	/**
	 * True while the attack clip started by attackingPredicate is still running, so new swings
	 * don't restart it.
	 */
	private boolean portableAttackPlaying;

	/**
	 * When the synced counter changes, the client copies the synced clip name and clears the
	 * previous-procedure marker. procedurePredicate then restarts the clip even if the name is the
	 * same.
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
	 * Blank, null or "undefined" requests become "empty". For a real change the clip name and
	 * bumped counter are written to synced data.
	 */
	public void setAnimation(String animation) {
		this.portableProcedureOwner = "";
		if (animation == null || animation.isBlank() || animation.equals("undefined"))
			animation = "empty";
		// Requests for the same clip on consecutive ticks count as one continuous request. For
		// example, "x" at ticks 100 and 101 only moves the tick forward, while "x" again at tick
		// 103 replays it and bumps the counter.
		if (animation.equals(this.animationprocedure)
				&& this.portableBuiltinLastRequest != Integer.MIN_VALUE
				&& this.f_19797_ - this.portableBuiltinLastRequest <= 1)
			this.portableBuiltinLastRequest = this.f_19797_;
		else {
			this.portableBuiltinLastRequest = this.f_19797_;
			this.animationprocedure = animation;
			this.portablePreviousProcedure = "empty";
			this.f_19804_.m_135381_(ANIMATION, animation);
			this.f_19804_.m_135381_(PORT_BUILTIN_SEQUENCE, this.f_19804_.m_135370_(PORT_BUILTIN_SEQUENCE) + 1);
		}
	}

	private void applyPortableControllerAnimations() {
	}

	/**
	 * Routes a request from a named controller slot into the single procedure channel. A null slot
	 * is treated as the empty slot.
	 */
	public void setControllerAnimation(String controller, String animation) {
		if (animation == null || animation.isBlank())
			animation = "empty";
		String slot = controller == null ? "" : controller;
		switch (slot) {
			default -> {
				// An "empty" request from a named slot that doesn't own the current clip is
				// ignored, so one slot can't cancel another slot's animation. The empty slot can
				// always clear it.
				if ("empty".equals(animation) && !slot.isBlank() && !slot.equals(this.portableProcedureOwner))
					return;
				this.setAnimation(animation);
				this.portableProcedureOwner = slot;
			}
		}
	}

	/**
	 * All slots share one channel, so every controller name returns the same current procedure
	 * clip.
	 */
	public String getControllerAnimation(String controller) {
		if (controller == null)
			return this.animationprocedure;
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
		controller.stop();
		controller.forceAnimationReset();
	}

	/**
	 * LOOP repeats the clip, HOLD stops on its last frame, DEFAULT uses GeckoLib's plain play, and
	 * any other mode plays it once.
	 */
	private void portablePlay(AnimationController<?> controller, String clip, String mode) {
		RawAnimation animation;
		switch (mode) {
			case "LOOP" -> animation = RawAnimation.begin().thenLoop(clip);
			case "HOLD" -> animation = RawAnimation.begin().thenPlayAndHold(clip);
			case "DEFAULT" -> animation = RawAnimation.begin().thenPlay(clip);
			default -> animation = RawAnimation.begin().then(clip, Animation.LoopType.PLAY_ONCE);
		}
		controller.setAnimation(animation);
	}

	@Override
	public double getBoneResetTime() {
		// Bones return to rest over 24 ticks while idling with a passenger; otherwise the reset
		// takes 1 tick.
		return this.ultimateMountedIdle && this.m_20160_() ? Math.max(24, 3) : 1.0;
	}

	/**
	 * Checked in order: a running procedure clip stops this controller, then death, water,
	 * riderless sprinting, actual motion and finally idle. The first match wins.
	 */
	private PlayState movementPredicate(AnimationState<TermiteTunnelerKingEntity> event) {
		event.getController().transitionLength(3);
		this.ultimateMountedIdle = false;
		if (!this.animationprocedure.equals("empty"))
			return PlayState.STOP;
		if (this.m_21224_()) {
			this.portablePlay(event.getController(), "animation.termite.death", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		if (this.m_20072_()) {
			this.portablePlay(event.getController(), "animation.termite.scurrying", "LOOP");
			return PlayState.CONTINUE;
		}
		// Sprinting without a player rider plays the larvae clip; a ridden sprint falls through to
		// the motion check.
		if (this.m_20142_() && !(this.m_146895_() instanceof Player)) {
			this.portablePlay(event.getController(), "animation.termite.larvae", "LOOP");
			return PlayState.CONTINUE;
		}
		if (this.ultimateAnimationMoving(event.isMoving())) {
			this.portablePlay(event.getController(), "animation.termite.scurrying", "LOOP");
			return PlayState.CONTINUE;
		}
		// While carrying a rider, the idle pose eases in over a longer transition
		this.ultimateMountedIdle = this.m_20160_();
		if (this.ultimateMountedIdle)
			event.getController().transitionLength(Math.max(24, 3));
		this.portablePlay(event.getController(), "animation.termite.idle", "LOOP");
		return (PlayState.CONTINUE);
	}

	/**
	 * A swing starts a 7 game-tick swinging window. Swings inside the window are not restarted
	 * until it ends and the running clip finishes.
	 */
	private PlayState attackingPredicate(AnimationState<TermiteTunnelerKingEntity> event) {
		if ((this.m_21324_(event.getPartialTick()) > 0f) && !this.swinging) {
			this.swinging = true;
			this.lastSwing = this.m_9236_().m_46467_();
		}
		// Example: a swing seen at game time 100 stays latched until time 107, when swinging
		// clears.
		if (this.swinging && this.lastSwing + 7 <= this.m_9236_().m_46467_())
			this.swinging = false;
		// The attack clip runs to the end before anything else. After it ends, the controller is
		// reset before a new swing can start.
		if (this.portableAttackPlaying && !portableFinished(event.getController()))
			return PlayState.CONTINUE;
		if (this.portableAttackPlaying) {
			this.portableAttackPlaying = false;
			portableReset(event.getController());
		}
		if (this.swinging) {
			this.portableAttackPlaying = true;
			portableReset(event.getController());
			this.portablePlay(event.getController(), "animation.termite.attack", "PLAY_ONCE");
			return (PlayState.CONTINUE);
		}
		return (PlayState.STOP);
	}

	private String portablePreviousProcedure = "empty";

	/**
	 * Plays the requested procedure clip once. Afterwards it clears the request to "empty" so
	 * movement animations take over again.
	 */
	private PlayState procedurePredicate(AnimationState<TermiteTunnelerKingEntity> event) {
		String request = this.animationprocedure;
		if (request.equals("empty")) {
			this.portablePreviousProcedure = "empty";
			portableReset(event.getController());
			return PlayState.STOP;
		}
		// A new or re-sent request resets the controller first, so the clip always starts from its
		// first frame.
		if (!request.equals(this.portablePreviousProcedure)) {
			portableReset(event.getController());
			this.portablePlay(event.getController(), request, "DEFAULT");
			this.portablePreviousProcedure = request;
			return PlayState.CONTINUE;
		}
		// A finished clip clears the request locally. That is why a later identical request needs
		// the sequence bump to play again.
		if (portableFinished(event.getController())) {
			this.animationprocedure = "empty";
			this.portablePreviousProcedure = "empty";
			portableReset(event.getController());
			return PlayState.STOP;
		}
		return PlayState.CONTINUE;
	}

	/**
	 * Removes the body when the death counter reaches 10 ticks, in place of the default death
	 * handling.
	 */
	@Override
	protected void m_6153_() {
		++this.f_20919_;
		if (this.f_20919_ == 10) {
			this.m_142687_(Entity.RemovalReason.KILLED);
		}
	}

	public String getSyncedAnimation() {
		return this.f_19804_.m_135370_(ANIMATION);
	}

	/**
	 * In preview mode only the preview controller is added, or none for a static preview, and
	 * normal controllers are skipped. Otherwise movement, attack and procedure controllers each
	 * use a 3-tick transition and share the particle handler.
	 */
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		if (this.geckoPreviewActive()) {
			if (!this.geckoPreviewStatic()) {
				data.add(new MovementSpeedController<>(this, "preview", 0, event -> event.setAndContinue(this.geckoPreviewOneShot ? RawAnimation.begin().thenPlayAndHold(this.geckoPreviewAnimation) : RawAnimation.begin().thenLoop(this.geckoPreviewAnimation))));
			}
			return;
		}
		data.add(new MovementSpeedController<>(this, "movement", 3, this::movementPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new MovementSpeedController<>(this, "attacking", 3, this::attackingPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new MovementSpeedController<>(this, "procedure", 3, this::procedurePredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
	}
	/**
	 * Shared by all instances and safe for concurrent use, so each bad effect string is logged
	 * once per run rather than every keyframe.
	 */
	private static final Set<String> UNKNOWN_PARTICLE_EFFECTS = ConcurrentHashMap.newKeySet();
	/**
	 * These two fields track how long the current attack target has been dead, for
	 * clearInvalidAttackTarget.
	 */
	private LivingEntity lastDeadAttackTarget;
	private int deadAttackTargetTicks;

	/**
	 * Spawns a motionless particle at half the entity's height if the keyframe effect parses as a
	 * registered simple particle id. Particle types that need extra options, or unparsable
	 * strings, only produce the warning.
	 */
	private void spawnKeyframeParticle(ParticleKeyframeEvent<TermiteTunnelerKingEntity> event) {
		String effect = event.getKeyframeData().getEffect();
		ResourceLocation id = ResourceLocation.m_135820_(effect);
		if (id != null && BuiltInRegistries.f_257034_.m_7745_(id) instanceof SimpleParticleType particle) {
			this.m_9236_().m_7106_(particle, this.m_20185_(), this.m_20186_() + this.m_20206_() * 0.5, this.m_20189_(),
					0.0, 0.0, 0.0);
		} else if (UNKNOWN_PARTICLE_EFFECTS.add(effect)) {
			LanvirelMod.LOGGER.warn("Particle keyframe effect \"{}\" in TermiteTunnelerKing animations is not a registered particle id, so nothing is spawned", effect);
		}
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}

	@Override
	public String ultimateRiderBone() {
		return "innerabdomen";
	}

	@Override
	public boolean ultimateRiderCameraFollow() {
		return true;
	}

	@Override
	public double movementAnimationMultiplier(String clip) {
		// NaN means no speed scaling; it is returned when the clip is null, while previewing and
		// for every clip except scurrying.
		if (clip == null || this.geckoPreviewActive()) {
			return Double.NaN;
		}

		if ("animation.termite.scurrying".equals(clip)) {
			return MovementAnimationAccess.factor(this.m_20185_() - this.f_19854_, this.m_20186_() - this.f_19855_,
					this.m_20189_() - this.f_19856_, false, 10.0, 0.0, 2.0);
		}

		return Double.NaN;

	}
	/**
	 * A target is protected only when this entity is tame and has an owner UUID, and the target is
	 * that owner or another entity with the same owner.
	 */
	private boolean isProtectedPetTarget(Entity target) {
		if (!this.m_21824_() || target == null) {
			return false;
		}
		UUID owner = this.m_21805_();
		if (owner == null) {
			return false;
		}
		if (owner.equals(target.m_20148_())) {
			return true;
		}
		return target instanceof OwnableEntity owned && owner.equals(owned.m_21805_());
	}
	@Override
	public boolean m_6779_(LivingEntity target) {
		return !this.isProtectedPetTarget(target) && super.m_6779_(target);
	}
	@Override
	public void m_6710_(@Nullable LivingEntity target) {
		super.m_6710_(this.isProtectedPetTarget(target) ? null : target);
	}

	/**
	 * Melee hits are blocked on protected targets even if one was set another way.
	 */
	@Override
	public boolean m_7327_(Entity target) {
		return !this.isProtectedPetTarget(target) && super.m_7327_(target);
	}
	/**
	 * Runs on the server every tick. Creative or spectator players are dropped at once; a dying
	 * target is dropped after 3 straight ticks.
	 */
	private void clearInvalidAttackTarget() {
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
			if (this.deadAttackTargetTicks < 3) {
				this.deadAttackTargetTicks++;
			}
			if (this.deadAttackTargetTicks >= 3) {
				this.m_6710_(null);
			}
		} else {
			this.lastDeadAttackTarget = null;
			this.deadAttackTargetTicks = 0;
		}
	}
}
