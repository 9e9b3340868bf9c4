/*
 * Defines a tameable flying summon that fights nearby monsters and animals only while
 * CheckOwnedProcedure allows it, and that refuses to target its owner or the owner's other pets.
 * Incoming damage passes through a set of outright refusals and then through two separate immunity
 * windows: one for hits that have a causing entity and one for hits that have none. Animation
 * state is chosen on the server by setAnimation and reaches clients through the ANIMATION string
 * and a sequence counter. On the client, three GeckoLib controllers then play movement, attack
 * swing and one-shot procedure clips. When a preview has been configured, only a preview
 * controller is registered, or none at all.
 */
package net.lanvirel.entity;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.lanvirel.LanvirelMod;
import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.procedures.CheckOwnedProcedure;
import net.lanvirel.procedures.HornetHarbingerOnInitialEntitySpawnProcedure;
import net.lanvirel.procedures.HornetTickProcedure;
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
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomSwimmingGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.monster.Monster;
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
import net.minecraftforge.common.DungeonHooks;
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

public class SwarmSummonEntity extends TamableAnimal implements GeckoPreviewEntity, GeoEntity, IdleAnimationAccess {
	/**
	 * Preview fields are read only by registerControllers. A null geckoPreviewAnimation means no
	 * preview, "" means a static preview with no controllers, and any other value names the clip
	 * to play.
	 */
	private boolean geckoPreviewOneShot;
	public String geckoIdleAnimationName() { return "animation.mosquito.idle"; }
	public void geckoSetPreviewOneShot(boolean once) { this.geckoPreviewOneShot = once; }
	private String geckoPreviewAnimation = null;
	private float geckoPreviewScale = 1.0F;
	public void geckoSetPreviewScale(float scale) { this.geckoPreviewScale = scale; }
	public float geckoPreviewScale() { return this.geckoPreviewScale; }
	public void geckoPreviewConfigure(String animation) { this.geckoPreviewAnimation = animation == null ? "" : animation; }
	public boolean geckoPreviewActive() { return this.geckoPreviewAnimation != null; }
	public boolean geckoPreviewStatic() { return "".equals(this.geckoPreviewAnimation); }
	/**
	 * The three synced keys, together with PORT_BUILTIN_SEQUENCE further down, are all registered
	 * in the data-definition method. Static fields initialise in file order before any instance
	 * exists, so declaring the sequence key later in the file is still in time.
	 */
	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.m_135353_(SwarmSummonEntity.class, EntityDataSerializers.f_135035_);
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.m_135353_(SwarmSummonEntity.class, EntityDataSerializers.f_135030_);
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.m_135353_(SwarmSummonEntity.class, EntityDataSerializers.f_135030_);
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	private boolean swinging;
	private boolean lastloop;
	private long lastSwing;
	/**
	 * This is the procedure clip the client is playing right now, or "empty". setAnimation writes
	 * it, applyPortableBuiltinAnimation copies it from synced data, and procedurePredicate clears
	 * it when the clip ends.
	 */
	public String animationprocedure = "empty";
	private String procedureControllerRequester = "";
	/**
	 * Decides movement from the change in position since the previous tick. The boolean argument
	 * does not change the result.
	 */
	private boolean ultimateAnimationMoving(boolean reported) {
		return ultimateActualMotion(reported, this.m_20185_() - this.f_19854_, this.m_20186_() - this.f_19855_, this.m_20189_() - this.f_19856_, false);
	}
	/**
	 * Vertical motion counts only when climbing is true. Take dx = 0.002 and dz = 0: the squared
	 * length is 4e-6, which is above 1e-6, so the entity counts as moving. Any non-finite delta
	 * gives false.
	 */
	private static boolean ultimateActualMotion(boolean reported, double dx, double dy, double dz, boolean climbing) {
		return Double.isFinite(dx) && Double.isFinite(dy) && Double.isFinite(dz)
				&& dx * dx + dz * dz + (climbing ? dy * dy : 0) > 1.0E-6;
	}

	/**
	 * Client spawn-packet constructor. It ignores the packet and builds the entity from the
	 * registered SWARM_SUMMON type.
	 */
	public SwarmSummonEntity(PlayMessages.SpawnEntity packet, Level world) {
		this(LanvirelModEntities.SWARM_SUMMON.get(), world);
	}

	public SwarmSummonEntity(EntityType<SwarmSummonEntity> type, Level world) {
		super(type, world);
		f_21364_ = 0;
		m_21557_(false);
		m_274367_(0.6f);
		// The move control is replaced after super() runs, so flying movement takes over from
		// whatever control the superclass set up.
		this.f_21342_ = new FlyingMoveControl(this, 10, true);
	}

	@Override
	protected void m_8097_() {
		super.m_8097_();
		// Every synced key must be defined here with its default before it is read. Otherwise
		// getTexture, setAnimation and applyPortableBuiltinAnimation would fail on first access.
		this.f_19804_.m_135372_(PORT_BUILTIN_SEQUENCE, 0);
		this.f_19804_.m_135372_(SHOOT, false);
		this.f_19804_.m_135372_(ANIMATION, "undefined");
		this.f_19804_.m_135372_(TEXTURE, "mosquito_summon");
	}

	public void setTexture(String texture) {
		this.f_19804_.m_135381_(TEXTURE, texture);
	}

	public String getTexture() {
		return this.f_19804_.m_135370_(TEXTURE);
	}

	/**
	 * Uses the Forge spawning packet so that the client rebuilds the entity through the packet
	 * constructor above.
	 */
	public Packet<ClientGamePacketListener> m_5654_() {
		return NetworkHooks.getEntitySpawningPacket(this);
	}

	@Override
	protected PathNavigation m_6037_(Level world) {
		return new FlyingPathNavigation(this, world);
	}

	@Override
	protected void m_8099_() {
		super.m_8099_();
		// Priority 1 melee goal. Each goal below checks CheckOwnedProcedure both when starting and
		// when continuing, so once that check turns false a running attack or targeting goal stops
		// on its next check.
		this.f_21345_.m_25352_(1, new MeleeAttackGoal(this, 1.2, false) {
			@Override
			protected double m_6639_(LivingEntity entity) {
				// The reach threshold is this entity's width squared plus the target's width. For
				// example, a width of 0.5 against a target of width 0.6 gives 0.25 + 0.6 = 0.85.
				return this.f_25540_.m_20205_() * this.f_25540_.m_20205_() + entity.m_20205_();
			}

			@Override
			public boolean m_8036_() {
				double x = SwarmSummonEntity.this.m_20185_();
				double y = SwarmSummonEntity.this.m_20186_();
				double z = SwarmSummonEntity.this.m_20189_();
				Entity entity = SwarmSummonEntity.this;
				Level world = SwarmSummonEntity.this.m_9236_();
				return super.m_8036_() && CheckOwnedProcedure.execute(entity);
			}

			@Override
			public boolean m_8045_() {
				double x = SwarmSummonEntity.this.m_20185_();
				double y = SwarmSummonEntity.this.m_20186_();
				double z = SwarmSummonEntity.this.m_20189_();
				Entity entity = SwarmSummonEntity.this;
				Level world = SwarmSummonEntity.this.m_9236_();
				return super.m_8045_() && CheckOwnedProcedure.execute(entity);
			}
		});
		// Monsters are searched at priority 2, ahead of animals at priority 3. Both searches pass
		// through setTarget below, which filters out protected pets.
		this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal(this, Monster.class, false, false) {
			@Override
			public boolean m_8036_() {
				double x = SwarmSummonEntity.this.m_20185_();
				double y = SwarmSummonEntity.this.m_20186_();
				double z = SwarmSummonEntity.this.m_20189_();
				Entity entity = SwarmSummonEntity.this;
				Level world = SwarmSummonEntity.this.m_9236_();
				return super.m_8036_() && CheckOwnedProcedure.execute(entity);
			}

			@Override
			public boolean m_8045_() {
				double x = SwarmSummonEntity.this.m_20185_();
				double y = SwarmSummonEntity.this.m_20186_();
				double z = SwarmSummonEntity.this.m_20189_();
				Entity entity = SwarmSummonEntity.this;
				Level world = SwarmSummonEntity.this.m_9236_();
				return super.m_8045_() && CheckOwnedProcedure.execute(entity);
			}
		});
		this.f_21346_.m_25352_(3, new NearestAttackableTargetGoal(this, Animal.class, false, false) {
			@Override
			public boolean m_8036_() {
				double x = SwarmSummonEntity.this.m_20185_();
				double y = SwarmSummonEntity.this.m_20186_();
				double z = SwarmSummonEntity.this.m_20189_();
				Entity entity = SwarmSummonEntity.this;
				Level world = SwarmSummonEntity.this.m_9236_();
				return super.m_8036_() && CheckOwnedProcedure.execute(entity);
			}

			@Override
			public boolean m_8045_() {
				double x = SwarmSummonEntity.this.m_20185_();
				double y = SwarmSummonEntity.this.m_20186_();
				double z = SwarmSummonEntity.this.m_20189_();
				Entity entity = SwarmSummonEntity.this;
				Level world = SwarmSummonEntity.this.m_9236_();
				return super.m_8045_() && CheckOwnedProcedure.execute(entity);
			}
		});
		this.f_21345_.m_25352_(4, new WaterAvoidingRandomStrollGoal(this, 1.5));
		this.f_21345_.m_25352_(5, new FloatGoal(this));
		this.f_21345_.m_25352_(6, new RandomSwimmingGoal(this, 1, 40));
		this.f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
	}

	@Override
	public MobType m_6336_() {
		return MobType.f_21642_;
	}

	public SoundEvent m_7975_(DamageSource ds) {
		// Hurt and ambient sounds both look up the same registered sound id.
		return ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("lanvirel:creepy_arthropod_tiny"));
	}

	public SoundEvent m_5592_() {
		return ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("lanvirel:creepy_arthropod_tiny"));
	}

	/**
	 * Always returns false without calling the superclass, so this three-argument landing callback
	 * never deals damage.
	 */
	public boolean m_142535_(float l, float d, DamageSource source) {
		return false;
	}

	@Override
	public boolean m_6469_(DamageSource damagesource, float amount) {
		// Each early return refuses the hit before any health or immunity state changes. Besides
		// the damage types listed, a hit is refused when its direct entity is a player, a thrown
		// potion or an area effect cloud.
		if (damagesource.m_276093_(DamageTypes.f_268631_)) {
			return false;
		}
		if (damagesource.m_7640_() instanceof Player)
			return false;
		if (damagesource.m_7640_() instanceof ThrownPotion || damagesource.m_7640_() instanceof AreaEffectCloud)
			return false;
		if (damagesource.m_276093_(DamageTypes.f_268671_)) {
			return false;
		}
		if (damagesource.m_276093_(DamageTypes.f_268585_)) {
			return false;
		}
		if (damagesource.m_276093_(DamageTypes.f_268722_)) {
			return false;
		}
		if (damagesource.m_276093_(DamageTypes.f_268450_)) {
			return false;
		}
		if (damagesource.m_276093_(DamageTypes.f_268565_)) {
			return false;
		}
		// Everything that gets past the refusals goes through the split immunity windows.
		return ultimateDamageHit(damagesource, amount);
	}

	@Override
	public SpawnGroupData m_6518_(ServerLevelAccessor world, DifficultyInstance difficulty, MobSpawnType reason, @Nullable SpawnGroupData livingdata, @Nullable CompoundTag tag) {
		SpawnGroupData retval = super.m_6518_(world, difficulty, reason, livingdata, tag);
		// The spawn procedure runs after the superclass has finished its own spawn setup, and the
		// superclass's group data is returned unchanged.
		HornetHarbingerOnInitialEntitySpawnProcedure.execute(world, this.m_20185_(), this.m_20186_(), this.m_20189_(), this);
		return retval;
	}

	@Override
	public void m_7380_(CompoundTag compound) {
		super.m_7380_(compound);
		compound.m_128359_("Texture", this.getTexture());
		// The synced ANIMATION value is saved, not the client-side animationprocedure field.
		compound.m_128359_("AnimationProcedure", this.f_19804_.m_135370_(ANIMATION));
	}

	@Override
	public void m_7378_(CompoundTag compound) {
		super.m_7378_(compound);
		// Only keys present in the tag are applied, so older saves without them keep the defaults
		// set in the data-definition method.
		if (compound.m_128441_("Texture"))
			this.setTexture(compound.m_128461_("Texture"));
		if (compound.m_128441_("AnimationProcedure")) {
			this.f_19804_.m_135381_(ANIMATION, compound.m_128461_("AnimationProcedure"));
		}
	}

	@Override
	public InteractionResult m_6071_(Player sourceentity, InteractionHand hand) {
		ItemStack itemstack = sourceentity.m_21120_(hand);
		InteractionResult retval = InteractionResult.m_19078_(this.m_9236_().m_5776_());
		Item item = itemstack.m_41720_();
		// Spawn eggs always go to the superclass. On the client, the result only predicts success,
		// for an owner of a tamed entity or for a food item. The server then heals, tames or falls
		// back to the superclass.
		if (itemstack.m_41720_() instanceof SpawnEggItem) {
			retval = super.m_6071_(sourceentity, hand);
		} else if (this.m_9236_().m_5776_()) {
			retval = (this.m_21824_() && this.m_21830_(sourceentity) || this.m_6898_(itemstack)) ? InteractionResult.m_19078_(this.m_9236_().m_5776_()) : InteractionResult.PASS;
		} else {
			if (this.m_21824_()) {
				if (this.m_21830_(sourceentity)) {
					// Food items heal by their own nutrition value, and other accepted items heal
					// a flat 4. Both heal only when health is below its maximum.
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
				// Taming succeeds on a 1-in-3 roll, and only when the Forge tame event does not
				// cancel it. Event 7 is broadcast after a successful tame and 6 after a failed
				// one.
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
				// A plain interaction that the superclass reports as SUCCESS or CONSUME also
				// triggers the same call as the feeding branch.
				if (retval == InteractionResult.SUCCESS || retval == InteractionResult.CONSUME)
					this.m_21530_();
			}
		}
		return retval;
	}

	@Override
	public void m_6075_() {
		// Invalid targets are cleared on the server before the superclass tick, so AI in that tick
		// no longer sees them. On the client, synced animation changes are picked up after the
		// superclass tick.
		if (!this.m_9236_().m_5776_()) {
			this.clearInvalidAttackTarget();
		}
		super.m_6075_();
		if (this.m_9236_().m_5776_()) {
			this.applyPortableControllerAnimations();
			this.applyPortableBuiltinAnimation();
		}
		// The tick procedure runs on both sides every tick. Dimensions are then recomputed so the
		// 0.8 scale below stays in effect.
		HornetTickProcedure.execute(this.m_9236_(), this.m_20185_(), this.m_20186_(), this.m_20189_(), this);
		this.m_6210_();
	}

	@Override
	public EntityDimensions m_6972_(Pose p_33597_) {
		// Every pose's dimensions are scaled to 80%.
		return super.m_6972_(p_33597_).m_20388_(0.8f);
	}

	@Override
	public AgeableMob m_142606_(ServerLevel serverWorld, AgeableMob ageable) {
		// Offspring are created from the registered type and finalised with the BREEDING reason,
		// so they also run the spawn procedure.
		SwarmSummonEntity retval = LanvirelModEntities.SWARM_SUMMON.get().m_20615_(serverWorld);
		retval.m_6518_(serverWorld, serverWorld.m_6436_(retval.m_20183_()), MobSpawnType.BREEDING, (SpawnGroupData) null, (CompoundTag) null);
		return retval;
	}

	@Override
	public boolean m_6898_(ItemStack itemstack) {
		// The list is empty, so no item stack is accepted here.
		return List.of().contains(itemstack.m_41720_());
	}

	@Override
	protected void m_7840_(double y, boolean onGroundIn, BlockState state, BlockPos pos) {
	}

	@Override
	public void m_20242_(boolean ignored) {
		// The argument is ignored and true is always passed to the superclass. aiStep also calls
		// this each tick.
		super.m_20242_(true);
	}

	@Override
	public void m_8107_() {
		super.m_8107_();
		this.m_21203_();
		this.m_20242_(true);
	}

	public static void init() {
		// Registers this type as a dungeon mob with weight 180.
		DungeonHooks.addDungeonMob(LanvirelModEntities.SWARM_SUMMON.get(), 180);
	}

	public static AttributeSupplier.Builder createAttributes() {
		// Builds on the plain mob defaults and sets six attribute base values.
		AttributeSupplier.Builder builder = Mob.m_21552_();
		builder = builder.m_22268_(Attributes.f_22279_, 0.15);
		builder = builder.m_22268_(Attributes.f_22276_, 20);
		builder = builder.m_22268_(Attributes.f_22284_, 1);
		builder = builder.m_22268_(Attributes.f_22281_, 3);
		builder = builder.m_22268_(Attributes.f_22277_, 50);
		builder = builder.m_22268_(Attributes.f_22280_, 0.15);
		return builder;
	}

	private String portableProcedureOwner = "";
	/**
	 * This integer is increased each time setAnimation accepts a request. Because the value
	 * changes, clients notice even a repeat of the same clip name.
	 */
	private static final EntityDataAccessor<Integer> PORT_BUILTIN_SEQUENCE = SynchedEntityData.m_135353_(SwarmSummonEntity.class, EntityDataSerializers.f_135028_);
	private int portableBuiltinReceived;
	/**
	 * Integer.MIN_VALUE means no request has been made yet, which keeps the first request from
	 * being treated as a duplicate.
	 */
	private int portableBuiltinLastRequest = Integer.MIN_VALUE;
	private boolean portableAttackPlaying;

	/**
	 * Client side. Acts only when the synced sequence differs from the last value seen, then
	 * copies the synced clip name in. Resetting portablePreviousProcedure makes procedurePredicate
	 * restart the clip even if its name has not changed.
	 */
	public void applyPortableBuiltinAnimation() {
		int sequence = this.f_19804_.m_135370_(PORT_BUILTIN_SEQUENCE);
		if (sequence == this.portableBuiltinReceived) {
			return;
		}
		this.portableBuiltinReceived = sequence;
		this.animationprocedure = this.f_19804_.m_135370_(ANIMATION);
		this.portablePreviousProcedure = "empty";
	}

	/**
	 * Null, blank and "undefined" all count as a stop request ("empty"). Clearing the owner here
	 * means a direct call releases any controller ownership.
	 */
	public void setAnimation(String animation) {
		this.portableProcedureOwner = "";
		if (animation == null || animation.isBlank() || animation.equals("undefined")) {
			animation = "empty";
		}
		// A repeat of the current clip within one tick of the previous request is dropped but
		// still refreshes the timestamp. With requests at ticks 50, 51 and 52, only tick 50 bumps
		// the sequence. A repeat at tick 55 plays the clip again.
		if (animation.equals(this.animationprocedure)
				&& this.portableBuiltinLastRequest != Integer.MIN_VALUE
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
	 * An "empty" request from a named controller is ignored unless that controller made the last
	 * accepted request. This stops one caller from cancelling another's clip. Non-empty requests
	 * always go through and take ownership.
	 */
	public void setControllerAnimation(String controller, String animation) {
		if (animation == null || animation.isBlank()) {
			animation = "empty";
		}
		String slot = controller == null ? "" : controller;
		if ("empty".equals(animation)
			&& !slot.isBlank()
			&& !slot.equals(this.portableProcedureOwner)) {
			return;
		}
		this.setAnimation(animation);
		this.portableProcedureOwner = slot;
	}

	/**
	 * Returns the single shared procedure clip, whichever controller is asked.
	 */
	public String getControllerAnimation(String controller) {
		return this.animationprocedure;
	}

	private static boolean portableFinished(AnimationController<?> controller) {
		return controller.hasAnimationFinished();
	}

	/**
	 * Stopping and then forcing a reset lets the next setAnimation start from the first frame,
	 * even when the clip is the same.
	 */
	private static void portableReset(AnimationController<?> controller) {
		controller.stop();
		controller.forceAnimationReset();
	}

	private void portablePlay(AnimationController<?> controller, String clip, String mode) {
		// Any mode other than the three named ones, including "PLAY_ONCE", plays the clip once.
		RawAnimation animation = switch (mode) {
			case "LOOP" -> RawAnimation.begin().thenLoop(clip);
			case "HOLD" -> RawAnimation.begin().thenPlayAndHold(clip);
			case "DEFAULT" -> RawAnimation.begin().thenPlay(clip);
			default -> RawAnimation.begin().then(clip, Animation.LoopType.PLAY_ONCE);
		};
		controller.setAnimation(animation);
	}

	private PlayState movementPredicate(AnimationState<SwarmSummonEntity> event) {
		// While a procedure clip is active, the movement controller stops so the two do not
		// overlap. Otherwise the first matching check, top to bottom, picks the clip.
		if (!this.animationprocedure.equals("empty")) {
			return PlayState.STOP;
		}
		if (this.m_21224_()) {
			portablePlay(event.getController(), "animation.mosquito.death", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		if (this.m_20072_()) {
			portablePlay(event.getController(), "animation.mosquito.scurrying", "LOOP");
			return PlayState.CONTINUE;
		}
		if (this.m_6144_()) {
			portablePlay(event.getController(), "animation.mosquito.scurrying", "LOOP");
			return PlayState.CONTINUE;
		}
		if (this.m_20142_()) {
			portablePlay(event.getController(), "animation.mosquito.grab", "LOOP");
			return PlayState.CONTINUE;
		}
		if (!this.m_20096_()) {
			portablePlay(event.getController(), "animation.mosquito.flying", "LOOP");
			return PlayState.CONTINUE;
		}

		if (this.ultimateAnimationMoving(event.isMoving())) {
			portablePlay(event.getController(), "animation.mosquito.flying", "LOOP");
			return PlayState.CONTINUE;
		}
		portablePlay(event.getController(), "animation.mosquito.idle", "LOOP");
		return PlayState.CONTINUE;
	}

	private PlayState attackingPredicate(AnimationState<SwarmSummonEntity> event) {
		// A swing progress above zero starts a swing latched to game time. The latch clears 7 game
		// ticks later. For example, a swing seen at time 100 stays active until time 107.
		if (this.m_21324_(event.getPartialTick()) > 0f && !this.swinging) {
			this.swinging = true;
			this.lastSwing = this.m_9236_().m_46467_();
		}
		if (this.swinging && this.lastSwing + 7L <= this.m_9236_().m_46467_()) {
			this.swinging = false;
		}
		// A running attack clip is always allowed to finish. After it ends the controller is
		// reset, and a new clip starts only if the swing latch is still set.
		if (this.portableAttackPlaying && !portableFinished(event.getController())) {
			return PlayState.CONTINUE;
		}
		if (this.portableAttackPlaying) {
			this.portableAttackPlaying = false;
			portableReset(event.getController());
		}
		if (this.swinging) {
			this.portableAttackPlaying = true;
			portableReset(event.getController());
			portablePlay(event.getController(), "animation.mosquito.attack", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		return PlayState.STOP;
	}

	/**
	 * The last procedure clip started on this controller. Comparing it with animationprocedure
	 * tells a new request apart from one already playing.
	 */
	private String portablePreviousProcedure = "empty";

	private PlayState procedurePredicate(AnimationState<SwarmSummonEntity> event) {
		String request = this.animationprocedure;
		// The procedure controller goes through three states: idle when "empty", start on a new
		// name, and clear back to "empty" once a started clip finishes. Clearing also returns the
		// movement controller to control.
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

	@Override
	protected void m_6153_() {
		// The entity is removed on the 20th death tick. The check is for equality, so it fires
		// once as the counter passes 20.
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
		// When a preview is configured, the normal controllers are never registered. A static
		// preview registers nothing. Otherwise the preview holds its last frame in one-shot mode
		// or loops.
		if (geckoPreviewActive()) {
			if (!geckoPreviewStatic())
				data.add(new AnimationController<>(this, "preview", 0, event -> event.setAndContinue(
						geckoPreviewOneShot
								? RawAnimation.begin().thenPlayAndHold(geckoPreviewAnimation)
								: RawAnimation.begin().thenLoop(geckoPreviewAnimation))));
			return;
		}
		// All three controllers blend over 5 ticks and share one particle keyframe handler.
		data.add(new AnimationController<>(this, "movement", 5, this::movementPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new AnimationController<>(this, "attacking", 5, this::attackingPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new AnimationController<>(this, "procedure", 5, this::procedurePredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
	}
	/**
	 * Shared across all instances and safe for concurrent adds, so each unknown effect string is
	 * logged only once per run.
	 */
	private static final Set<String> UNKNOWN_PARTICLE_EFFECTS = ConcurrentHashMap.newKeySet();
	private void spawnKeyframeParticle(ParticleKeyframeEvent<SwarmSummonEntity> event) {
		String effect = event.getKeyframeData().getEffect();
		// An effect string that is not a valid resource location parses to null. Both that case
		// and ids that are not simple particle types fall through to the one-time warning.
		ResourceLocation id = ResourceLocation.m_135820_(effect);
		if (id != null && BuiltInRegistries.f_257034_.m_7745_(id) instanceof SimpleParticleType particle) {
			// The particle spawns at the entity's mid height with zero velocity.
			this.m_9236_().m_7106_(particle, this.m_20185_(), this.m_20186_() + (double) this.m_20206_() * 0.5, this.m_20189_(), 0.0, 0.0, 0.0);
		} else if (UNKNOWN_PARTICLE_EFFECTS.add(effect)) {
			LanvirelMod.LOGGER.warn("Particle keyframe effect \"{}\" in SwarmSummon animations is not a registered particle id, so nothing is spawned", effect);
		}
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}

	@Override
	public void m_7601_(BlockState state, Vec3 multiplier) {
		// Web blocks never slow this entity. Other blocks keep the superclass behaviour.
		if (state.m_60734_() instanceof WebBlock)
			return;
		super.m_7601_(state, multiplier);
	}

	private int ultimateDamageTicks(double damageamount, DamageSource source) {
		Entity sourceentity = source == null ? null : source.m_7639_();
		Entity entity = this;
		Level world = this.m_9236_();
		double x = this.m_20185_();
		double y = this.m_20186_();
		double z = this.m_20189_();
		// The duration is fixed at 20.0, so this returns 20 ticks. A value is clamped to 0..12000,
		// and a non-finite one would yield 10.
		double duration = 20.0;
		return Double.isFinite(duration) ? (int) Math.max(0, Math.min(12000, Math.round(duration))) : 10;
	}

	/**
	 * Saved per window: the game time its immunity ends and the last hit amount that the
	 * superclass compares against while the timer runs.
	 */
	private static final class DamageImmunityWindow {
		long expiresAt;
		float lastHit;
	}

	private final DamageImmunityWindow sourcedDamageWindow = new DamageImmunityWindow();

	private final DamageImmunityWindow unsourcedDamageWindow = new DamageImmunityWindow();

	/**
	 * Non-null only during a ultimateDamageHit call. The finally block puts back the previous
	 * value, so a top-level call always reloads the timer from its own window.
	 */
	private DamageImmunityWindow currentDamageWindow;

	private LivingEntity lastDeadAttackTarget;

	private int deadAttackTargetTicks;

	/**
	 * Applies damage with separate immunity windows for damage that has a
	 * causing entity and damage that has none.
	 */
	private boolean ultimateDamageHit(DamageSource source, float amount) {
		// Client-side hits skip the windows and go straight to the superclass.
		if (this.m_9236_().m_5776_()) {
			return super.m_6469_(source, amount);
		}
		DamageImmunityWindow window = source.m_7639_() == null
				? this.unsourcedDamageWindow
				: this.sourcedDamageWindow;
		DamageImmunityWindow previousWindow = this.currentDamageWindow;
		int previousTimer = this.f_19802_;
		float previousHit = this.f_20898_;
		long now = this.m_9236_().m_46467_();
		if (window != previousWindow) {
			// The remaining window time is clamped to 12000 and stored with a +10 offset. This
			// matches the "10 or less means fresh" test below. For example, an unsourced window
			// ending at 120, met by an unsourced hit at 110, loads 20, so that hit is not fresh. A
			// sourced hit at 110 loads its own expired window, gets 0, and lands independently.
			long remaining = Math.min(12000L, window.expiresAt - now);
			this.f_19802_ = remaining > 0L ? (int) remaining + 10 : 0;
			this.f_20898_ = window.lastHit;
		}

		this.currentDamageWindow = window;
		try {
			int before = this.f_19802_;
			float healthBefore = this.m_21223_();
			// A hit is fresh when the loaded timer is 10 or less, or when the source carries the
			// tag checked here.
			boolean fresh = before <= 10 || source.m_269533_(DamageTypeTags.f_273918_);
			boolean accepted = super.m_6469_(source, amount);
			// The window is restarted only when a fresh hit left the superclass timer above 10,
			// and the hit was accepted or the timer moved. A hit at time 100 then sets expiresAt
			// to 120 and the timer to 30.
			if (fresh && this.f_19802_ > 10
					&& (accepted || this.f_19802_ != before)) {
				// Immunity length is based on the health actually lost.
				double damageamount = Math.max(0.0, healthBefore - this.m_21223_());
				int duration = this.ultimateDamageTicks(damageamount, source);
				this.f_19802_ = duration == 0 ? 0 : duration + 10;
				window.expiresAt = now + duration;
			}

			window.lastHit = this.f_20898_;
			return accepted;
		} finally {
			this.currentDamageWindow = previousWindow;
			// Restore the other window's timer when switching between windows.
			if (previousWindow != null && previousWindow != window) {
				this.f_19802_ = previousTimer;
				this.f_20898_ = previousHit;
			}
		}
	}
	/**
	 * True for a tamed entity whose owner is the target itself, or an ownable entity with the same
	 * owner. Untamed or ownerless summons protect nothing.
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

		// Attack checks, target assignment and hit delivery all pass through the pet filter. A
		// protected target is replaced by null rather than set.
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

		// A player target for which either of the checked flags holds is dropped at once, and the
		// dead-target tracking is reset.
		if (target instanceof Player player && (player.m_7500_() || player.m_5833_())) {

			this.lastDeadAttackTarget = null;

			this.deadAttackTargetTicks = 0;

			this.m_6710_(null);

			return;

		}

		if (target != null && target.m_21224_()) {

			// The counter restarts when a different dead target appears and is capped at 3. A
			// target seen dead on three ticks in a row is released on the third.
			if (target != this.lastDeadAttackTarget) {

				this.lastDeadAttackTarget = target;

				this.deadAttackTargetTicks = 0;

			}

			if (this.deadAttackTargetTicks < 3) {

				this.deadAttackTargetTicks++;

			}

			// A dead target is released only after it has stayed dead for a few ticks.
			if (this.deadAttackTargetTicks >= 3) {

				this.m_6710_(null);

			}

			return;

		}

		// Any live target, or no target, clears the tracking so that a later death starts counting
		// from zero.
		this.lastDeadAttackTarget = null;

		this.deadAttackTargetTicks = 0;

	}

}
