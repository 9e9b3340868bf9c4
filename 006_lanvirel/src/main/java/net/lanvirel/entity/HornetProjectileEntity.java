/*
 * A flying, tamable mob drawn with GeckoLib, whose server-side code can ask clients to play a
 * one-off animation clip. setAnimation writes the clip name into the synced ANIMATION string and
 * increments the synced PORT_BUILTIN_SEQUENCE counter. On the client, each tick
 * applyPortableBuiltinAnimation copies the clip into animationprocedure when the counter has
 * changed, and the "procedure" controller plays it once and then clears it back to "empty". While
 * a clip is set, the "movement" controller stops; the "attacking" controller runs on its own
 * schedule, and preview mode replaces all three controllers with one preview controller or none.
 * Targeting hooks keep it from attacking its owner or the owner's other ownable entities.
 */
package net.lanvirel.entity;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.lanvirel.LanvirelMod;
import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.procedures.HornetProjectileOnEntityTickUpdateProcedure;
import net.lanvirel.procedures.HornetProjectileOnInitialEntitySpawnProcedure;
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
import net.minecraft.util.RandomSource;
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
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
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

/**
 * Implements the preview hooks and the idle-clip name used by code outside this class, and owns
 * the GeckoLib cache and controllers.
 */
public class HornetProjectileEntity extends TamableAnimal implements GeckoPreviewEntity, GeoEntity, IdleAnimationAccess {
	/**
	 * When true, the preview controller plays the clip and holds its last frame instead of looping
	 * it.
	 */
	private boolean geckoPreviewOneShot;
	public String geckoIdleAnimationName() { return "animation.hornet.idle"; }

	public void geckoSetPreviewOneShot(boolean once) {
			this.geckoPreviewOneShot = once;
	}
	/**
	 * Three states: null means no preview and the normal controllers are registered; "" means a
	 * static preview with no controller; any other value is the clip the preview controller plays.
	 */
	private String geckoPreviewAnimation = null;
	private float geckoPreviewScale = 1.0F;

	public void geckoSetPreviewScale(float scale) {
			this.geckoPreviewScale = scale;
	}

	public float geckoPreviewScale() {
			return this.geckoPreviewScale;
	}

	/**
	 * A null argument is stored as "", so once configured the entity stays in preview mode, only
	 * as a static pose.
	 */
	public void geckoPreviewConfigure(String animation) {
			this.geckoPreviewAnimation = animation == null ? "" : animation;
	}

	public boolean geckoPreviewActive() {
			return this.geckoPreviewAnimation != null;
	}

	public boolean geckoPreviewStatic() {
			return "".equals(this.geckoPreviewAnimation);
	}

	private boolean ultimateAnimationMoving(boolean reported) {
		// Horizontal movement since the previous tick decides whether the mob counts as moving.
		return ultimateActualMotion(reported, this.m_20185_() - this.f_19854_, this.m_20186_() - this.f_19855_, this.m_20189_() - this.f_19856_, false);
	}

	/**
	 * The squared horizontal step, plus the vertical step only when climbing, must exceed 1.0E-6,
	 * about 0.001 blocks per tick; dx=0.002, dz=0 gives 4.0E-6 and counts as moving. Non-finite
	 * deltas count as not moving.
	 */
	private static boolean ultimateActualMotion(boolean reported, double dx, double dy, double dz, boolean climbing) {
		return Double.isFinite(dx) && Double.isFinite(dy) && Double.isFinite(dz)
				&& (dx * dx + dz * dz + (climbing ? dy * dy : 0)) > 1.0E-6;
	}

	/**
	 * All four accessors, plus PORT_BUILTIN_SEQUENCE further down, get their defaults in m_8097_;
	 * each must be defined there before any read or write.
	 */
	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.m_135353_(HornetProjectileEntity.class, EntityDataSerializers.f_135035_);
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.m_135353_(HornetProjectileEntity.class, EntityDataSerializers.f_135030_);
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.m_135353_(HornetProjectileEntity.class, EntityDataSerializers.f_135030_);
	public static final EntityDataAccessor<Integer> DATA_scale_switch = SynchedEntityData.m_135353_(HornetProjectileEntity.class, EntityDataSerializers.f_135028_);
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	private boolean swinging;
	private boolean lastloop;
	private long lastSwing;
	/**
	 * The clip the procedure controller should play, "empty" for none; setAnimation and
	 * applyPortableBuiltinAnimation set it, and procedurePredicate clears it once the clip has
	 * finished.
	 */
	public String animationprocedure = "empty";
	private String procedureControllerRequester = "";
	// Controller slot that last requested the procedure animation.
	private String portableProcedureOwner = "";
	/**
	 * Constructor used for spawn packets; it ignores the packet and builds from the registered
	 * type.
	 */
	public HornetProjectileEntity(PlayMessages.SpawnEntity packet, Level world) {
		this(LanvirelModEntities.HORNET_PROJECTILE.get(), world);
	}

	public HornetProjectileEntity(EntityType<HornetProjectileEntity> type, Level world) {
		super(type, world);
		f_21364_ = 0;
		m_21557_(false);
		m_274367_(0.6f);
		// A FlyingMoveControl with a turn limit of 10 and hovering enabled, paired with the
		// FlyingPathNavigation from m_6037_.
		this.f_21342_ = new FlyingMoveControl(this, 10, true);
	}

	/**
	 * Registers defaults for every synced value; ANIMATION starts as "undefined", which
	 * setAnimation treats the same as "empty".
	 */
	@Override
	protected void m_8097_() {
		super.m_8097_();
		this.f_19804_.m_135372_(PORT_BUILTIN_SEQUENCE, 0);
		this.f_19804_.m_135372_(SHOOT, false);
		this.f_19804_.m_135372_(ANIMATION, "undefined");
		this.f_19804_.m_135372_(TEXTURE, "hornetharbinger2");
		this.f_19804_.m_135372_(DATA_scale_switch, 0);
	}

	public void setTexture(String texture) {
		this.f_19804_.m_135381_(TEXTURE, texture);
	}

	public String getTexture() {
		return (String)this.f_19804_.m_135370_(TEXTURE);
	}

	@Override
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
		// The reach override returns own width squared plus target width; with widths 0.5 and 0.6
		// that is 0.25 + 0.6 = 0.85.
		this.f_21345_.m_25352_(1, new MeleeAttackGoal(this, 1.2, false) {
			@Override
			protected double m_6639_(LivingEntity entity) {
				return (double) (this.f_25540_.m_20205_() * this.f_25540_.m_20205_() + entity.m_20205_());
			}
		});
		// Wander targets are offset on all three axes, vertical included, so the flyer picks
		// points in the air; each offset is (r*2-1)*16, so r=0.75 gives +8.
		this.f_21345_.m_25352_(2, new RandomStrollGoal(this, 0.8, 20) {
			@Override
			protected Vec3 m_7037_() {
				RandomSource random = HornetProjectileEntity.this.m_217043_();
				double dir_x = HornetProjectileEntity.this.m_20185_() + ((random.m_188501_() * 2 - 1) * 16);
				double dir_y = HornetProjectileEntity.this.m_20186_() + ((random.m_188501_() * 2 - 1) * 16);
				double dir_z = HornetProjectileEntity.this.m_20189_() + ((random.m_188501_() * 2 - 1) * 16);
				return new Vec3(dir_x, dir_y, dir_z);
			}
		});
		this.f_21345_.m_25352_(3, new FloatGoal(this));
		this.f_21345_.m_25352_(4, new RandomLookAroundGoal(this));
	}

	@Override
	public MobType m_6336_() {
		return MobType.f_21642_;
	}

	@Override
	public void m_7355_(BlockPos pos, BlockState blockIn) {
		// The sound is looked up by id on every step, at 0.15 and 1.
		this.m_5496_((SoundEvent) ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("lanvirel:hornetbuzzshort")), 0.15f, 1);
	}

	@Override
	public SoundEvent m_7975_(DamageSource ds) {
		return (SoundEvent) ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("lanvirel:hornetbuzzshort"));
	}

	@Override
	public SoundEvent m_5592_() {
		return (SoundEvent) ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("lanvirel:creepy_arthropod_tiny"));
	}

	@Override
	public boolean m_142535_(float l, float d, DamageSource source) {
		return false;
	}

	@Override
	public boolean m_6469_(DamageSource source, float amount) {
		// Damage whose direct source is a thrown potion or an area effect cloud is refused before
		// the damage-type checks and before super sees it.
		if (source.m_7640_() instanceof ThrownPotion || source.m_7640_() instanceof AreaEffectCloud) {
			return false;
		}
		if (source.m_276093_(DamageTypes.f_268671_)) {
			return false;
		}
		if (source.m_276093_(DamageTypes.f_268585_)) {
			return false;
		}
		return super.m_6469_(source, amount);
	}

	@Override
	public SpawnGroupData m_6518_(ServerLevelAccessor world, DifficultyInstance difficulty, MobSpawnType reason, @Nullable SpawnGroupData livingdata,
			@Nullable CompoundTag tag) {
		// super runs first so the spawn procedure sees the entity after the standard
		// initialisation; super's group data is returned unchanged.
		SpawnGroupData retval = super.m_6518_(world, difficulty, reason, livingdata, tag);
		HornetProjectileOnInitialEntitySpawnProcedure.execute(this);
		return retval;
	}

	@Override
	public void m_7380_(CompoundTag compound) {
		super.m_7380_(compound);
		// The value stored under "AnimationProcedure" is the synced ANIMATION string, not the
		// client-side animationprocedure field.
		compound.m_128359_("Texture", this.getTexture());
		compound.m_128405_("Datascale_switch", (this.f_19804_.m_135370_(DATA_scale_switch)));
		compound.m_128359_("AnimationProcedure", this.f_19804_.m_135370_(ANIMATION));
	}

	@Override
	public void m_7378_(CompoundTag compound) {
		super.m_7378_(compound);
		// Each key is applied only if present, so a tag missing one keeps the default from
		// m_8097_. Loading ANIMATION does not increment PORT_BUILTIN_SEQUENCE; only setAnimation
		// does that.
		if (compound.m_128441_("Texture")) {
			this.setTexture(compound.m_128461_("Texture"));
		}
		if (compound.m_128441_("AnimationProcedure")) {
			this.f_19804_.m_135381_(ANIMATION, compound.m_128461_("AnimationProcedure"));
		}
		if (compound.m_128441_("Datascale_switch")) {
			this.f_19804_.m_135381_(DATA_scale_switch, compound.m_128451_("Datascale_switch"));
		}
	}

	@Override
	public InteractionResult m_6071_(Player sourceentity, InteractionHand hand) {
		ItemStack itemstack = sourceentity.m_21120_(hand);
		// Starting value; it stays as is for a tamed entity clicked by someone who is not its
		// owner on the server.
		InteractionResult retval = InteractionResult.m_19078_(this.m_9236_().m_5776_());
		Item item = itemstack.m_41720_();
		if (itemstack.m_41720_() instanceof SpawnEggItem) {
			retval = super.m_6071_(sourceentity, hand);
		} else if (this.m_9236_().m_5776_()) {
			// The client only predicts the outcome: success when tamed and owned, or when m_6898_
			// accepts the stack, since && binds before ||.
			retval = (this.m_21824_() && (this.m_21830_(sourceentity)) || (this.m_6898_(itemstack)) ? InteractionResult.m_19078_(this.m_9236_().m_5776_()) : InteractionResult.PASS);
		} else {
			if (this.m_21824_()) {
				if ((this.m_21830_(sourceentity))) {
					// Owner feeding while below full health: an item with m_41472_ heals by its
					// m_38744_ value, any other accepted item heals a flat 4.
					if (item.m_41472_() && (this.m_6898_(itemstack)) && this.m_21223_() < this.m_21233_()) {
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
				// Taming succeeds when m_188503_(3) is 0, one outcome in three, and only if the
				// Forge tame event is not cancelled; entity event 7 or 6 is broadcast for success
				// or failure.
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
				// m_21530_ also runs after a super interaction that returned SUCCESS or CONSUME.
				if (retval == InteractionResult.SUCCESS || retval == InteractionResult.CONSUME)
					this.m_21530_();
			}
		}
		return retval;
	}

	@Override
	public void m_6075_() {
		// Stale targets are cleared before super ticks, so the AI goals in super never act on
		// them.
		if (!this.m_9236_().m_5776_()) {
			this.clearInvalidAttackTarget();
		}
		super.m_6075_();
		// Client-side only: applies a newly synced clip before the tick procedure runs on either
		// side.
		if (this.m_9236_().m_5776_()) {
			applyPortableControllerAnimations();
			applyPortableBuiltinAnimation();
		}
		HornetProjectileOnEntityTickUpdateProcedure.execute(this.m_9236_(), this.m_20185_(), this.m_20186_(), this.m_20189_(), this);
		this.m_6210_();
	}

	@Override
	public EntityDimensions m_6972_(Pose pose) {
		EntityDimensions sizeIn = super.m_6972_(pose);
		// Every pose gets super's size times 0.8; a 1.0-wide box becomes 0.8 wide.
		return sizeIn.m_20388_((float) ((float) 0.8));
	}

	@Override
	public AgeableMob m_142606_(ServerLevel serverWorld, AgeableMob ageable) {
		HornetProjectileEntity retval = LanvirelModEntities.HORNET_PROJECTILE.get().m_20615_(serverWorld);
		// The offspring is finalised with the BREEDING reason, so the spawn procedure also runs
		// for it.
		retval.m_6518_(serverWorld, serverWorld.m_6436_(retval.m_20183_()), MobSpawnType.BREEDING, null, null);
		return retval;
	}

	@Override
	public boolean m_6898_(ItemStack stack) {
		ItemStack itemstack = stack;
		return List.of().contains(itemstack.m_41720_());
	}

	@Override
	protected void m_7840_(double y, boolean onGroundIn, BlockState state, BlockPos pos) {
	}

	@Override
	public void m_20242_(boolean ignored) {
		// The argument is ignored and true is always passed up, so every caller, the call in
		// m_8107_ included, ends in the same state.
		super.m_20242_(true);
	}

	@Override
	public void m_8107_() {
		super.m_8107_();
		this.m_21203_();
		this.m_20242_(true);
	}

	public static void init() {
	}

	public static AttributeSupplier.Builder createAttributes() {
		// Adds seven attribute values to the builder from Mob.m_21552_(), among them 10, 3 and 70.
		AttributeSupplier.Builder builder = Mob.m_21552_();
		builder = builder.m_22268_(Attributes.f_22279_, 0.15);
		builder = builder.m_22268_(Attributes.f_22276_, 10);
		builder = builder.m_22268_(Attributes.f_22284_, 0);
		builder = builder.m_22268_(Attributes.f_22281_, 3);
		builder = builder.m_22268_(Attributes.f_22277_, 70);
		builder = builder.m_22268_(Attributes.f_22282_, 0.1);
		builder = builder.m_22268_(Attributes.f_22280_, 0.15);
		return builder;
	}
	/**
	 * The clip the procedure controller last started; comparing against it tells a new request
	 * from one already playing.
	 */
	private String portablePreviousProcedure = "empty";
	private static final EntityDataAccessor<Integer> PORT_BUILTIN_SEQUENCE = SynchedEntityData.m_135353_(HornetProjectileEntity.class, EntityDataSerializers.f_135028_);
	/**
	 * Last counter value the client applied; it starts at 0, matching the synced default, so
	 * nothing is applied before the first setAnimation.
	 */
	private int portableBuiltinReceived;
	/**
	 * Tick count of the last setAnimation call; Integer.MIN_VALUE means it was never called, which
	 * skips the repeat check.
	 */
	private int portableBuiltinLastRequest = Integer.MIN_VALUE;
	/**
	 * True while the sting clip is playing, so swings during it do not restart the clip.
	 */
	private boolean portableAttackPlaying;

	/**
	 * If the server moves the counter from 3 to 4 while 3 is stored here, the client takes
	 * ANIMATION into animationprocedure and clears portablePreviousProcedure, so the procedure
	 * controller restarts even when the clip name is the same as before.
	 */
	public void applyPortableBuiltinAnimation() {
		int sequence = this.f_19804_.m_135370_(PORT_BUILTIN_SEQUENCE);
		if (sequence == this.portableBuiltinReceived) return;
		this.portableBuiltinReceived = sequence;
		this.animationprocedure = this.f_19804_.m_135370_(ANIMATION);
		this.portablePreviousProcedure = "empty";
	}

	public void setAnimation(String animation) {
		// A repeated request for the current animation within one tick is not synced again.
		this.portableProcedureOwner = "";
		if (animation == null || animation.isBlank() || animation.equals("undefined")) {
			animation = "empty";
		}
		// The request tick is refreshed even when skipped, so a clip requested every tick stays
		// suppressed: "x" at tick 100 and again at 101 is skipped, but at 103 (gap 2) it syncs
		// again with the counter incremented.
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
	 * An "empty" request from a named slot that did not start the current clip is ignored, so one
	 * slot cannot cancel another's clip; a null or blank slot can always clear it. The owner is
	 * recorded after setAnimation because setAnimation resets it.
	 */
	public void setControllerAnimation(String controller, String animation) {
		if (animation == null || animation.isBlank()) {
			animation = "empty";
		}
		String slot = controller == null ? "" : controller;
		if ("empty".equals(animation) && !slot.isBlank() && !slot.equals(this.portableProcedureOwner)) {
			return;
		}
		this.setAnimation(animation);
		this.portableProcedureOwner = slot;
	}

	/**
	 * Every controller name, null included, gets the same shared clip.
	 */
	public String getControllerAnimation(String controller) {
		if (controller == null)
			return this.animationprocedure;
		return switch (controller) {
			default -> this.animationprocedure;
		};
	}

	private static boolean portableFinished(AnimationController<?> controller) {
		return controller.hasAnimationFinished();
	}

	/**
	 * Stopping and force-resetting lets the next clip start from its first frame instead of
	 * blending from where the old one stopped.
	 */
	private static void portableReset(AnimationController<?> controller) {
		controller.stop();
		controller.forceAnimationReset();
	}

	/**
	 * Any mode other than the three named ones, "PLAY_ONCE" included, plays once.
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
	 * Yields entirely while a procedure clip is set. Otherwise checks run in order: the m_21224_
	 * death clip, then scurrying under m_20072_, then flying when not m_20096_ or when moving,
	 * else idle.
	 */
	private PlayState movementPredicate(AnimationState<HornetProjectileEntity> event) {
		if (!this.animationprocedure.equals("empty")) {
			return PlayState.STOP;
		}
		if (this.m_21224_()) {
			portablePlay(event.getController(), "animation.hornet.death", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		if (this.m_20072_()) {
			portablePlay(event.getController(), "animation.hornet.scurrying", "LOOP");
			return PlayState.CONTINUE;
		}
		if (!this.m_20096_()) {
			portablePlay(event.getController(), "animation.hornet.flying", "LOOP");
			return PlayState.CONTINUE;
		}
		if (ultimateAnimationMoving(event.isMoving())) {
			portablePlay(event.getController(), "animation.hornet.flying", "LOOP");
			return PlayState.CONTINUE;
		}
		portablePlay(event.getController(), "animation.hornet.idle", "LOOP");
		return PlayState.CONTINUE;
	}

	private PlayState attackingPredicate(AnimationState<HornetProjectileEntity> event) {
		// A positive m_21324_ starts a swing stamped with m_46467_; it lapses 7 ticks later, so a
		// swing at 1000 stays active until 1007.
		if (this.m_21324_(event.getPartialTick()) > 0f && !this.swinging) {
			this.swinging = true;
			this.lastSwing = this.m_9236_().m_46467_();
		}
		if (this.swinging && this.lastSwing + 7 <= this.m_9236_().m_46467_()) {
			this.swinging = false;
		}
		// A sting already playing runs to its end; after that the controller is reset, and it is
		// restarted only if a swing is still active.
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
			portablePlay(event.getController(), "animation.hornet.sting", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		return PlayState.STOP;
	}

	/**
	 * Plays each new request once, then sets animationprocedure back to "empty" on this side only;
	 * the synced ANIMATION keeps the old name, and the cleared field frees the movement
	 * controller.
	 */
	private PlayState procedurePredicate(AnimationState<HornetProjectileEntity> event) {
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

	@Override
	protected void m_6153_() {
		// The counter goes up once per call, and removal with KILLED happens on the call that
		// reaches 20.
		++this.f_20919_;
		if (this.f_20919_ == 20) {
			this.m_142687_(Entity.RemovalReason.KILLED);
		}
	}
	/**
	 * Can differ from animationprocedure, which the client clears after a clip finishes without
	 * touching the synced value.
	 */
	public String getSyncedAnimation() {
		return this.f_19804_.m_135370_(ANIMATION);
	}
	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		// In preview mode none of the three gameplay controllers is added.
		if (this.geckoPreviewActive()) {
			if (!this.geckoPreviewStatic()) {
				data.add(new AnimationController<>(this, "preview", 0, event -> event.setAndContinue(this.geckoPreviewOneShot ? RawAnimation.begin().thenPlayAndHold(this.geckoPreviewAnimation) : RawAnimation.begin().thenLoop(this.geckoPreviewAnimation))));
			}
			return;
		}
		// All three controllers use a 5-tick transition and share one particle keyframe handler.
		data.add(new AnimationController<>(this, "movement", 5, this::movementPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new AnimationController<>(this, "attacking", 5, this::attackingPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new AnimationController<>(this, "procedure", 5, this::procedurePredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
	}

	/**
	 * Shared by all instances and safe for concurrent adds; each unknown effect string is logged
	 * only the first time it is seen.
	 */
	private static final Set<String> UNKNOWN_PARTICLE_EFFECTS = ConcurrentHashMap.newKeySet();

	private LivingEntity lastDeadAttackTarget;
	private int deadAttackTargetTicks;

	private void spawnKeyframeParticle(ParticleKeyframeEvent<HornetProjectileEntity> event) {
		String effect = event.getKeyframeData().getEffect();
		// A string that cannot be parsed gives null here, and so does a registry entry that is not
		// a SimpleParticleType; both go to the logging branch.
		ResourceLocation id = ResourceLocation.m_135820_(effect);
		if (id != null && BuiltInRegistries.f_257034_.m_7745_(id) instanceof SimpleParticleType particle) {
			// The particle is spawned at the entity's mid-height with zero velocity.
			this.m_9236_().m_7106_(particle, this.m_20185_(), this.m_20186_() + this.m_20206_() * 0.5, this.m_20189_(),
					0.0, 0.0, 0.0);
		} else if (UNKNOWN_PARTICLE_EFFECTS.add(effect)) {
			LanvirelMod.LOGGER.warn("Particle keyframe effect \"{}\" in HornetProjectile animations is not a registered particle id, so nothing is spawned", effect);
		}
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}

	/**
	 * Only a tamed entity with a known owner protects anything: the owner, and any OwnableEntity
	 * with the same owner UUID.
	 */
	private boolean isProtectedPetTarget(@Nullable Entity target) {
		if (!this.m_21824_() || target == null)
			return false;

		UUID owner = this.m_21805_();
		if (owner == null)
			return false;
		if (owner.equals(target.m_20148_()))
			return true;
		if (target instanceof OwnableEntity ownableTarget)
			return owner.equals(ownableTarget.m_21805_());
		return false;
	}

	@Override
	public boolean m_6779_(LivingEntity target) {
		return !isProtectedPetTarget(target) && super.m_6779_(target);
	}

	@Override
	public void m_6710_(@Nullable LivingEntity target) {
		// A protected target is swapped for null before super stores it, so code calling m_6710_
		// cannot aim it at the owner's side.
		super.m_6710_(isProtectedPetTarget(target) ? null : target);
	}

	@Override
	public boolean m_7327_(Entity target) {
		return !isProtectedPetTarget(target) && super.m_7327_(target);
	}

	private void clearInvalidAttackTarget() {
		LivingEntity target = this.m_5448_();
		// A player target for which either check holds is dropped at once and the dead-target
		// count is reset.
		if (target instanceof Player player && (player.m_7500_() || player.m_5833_())) {
			this.lastDeadAttackTarget = null;
			this.deadAttackTargetTicks = 0;
			this.m_6710_(null);
			return;
		}
		// A target for which m_21224_ holds is dropped on the third straight server tick (counts
		// 1, 2, 3); a different such target restarts the count, and the count is capped at 3.
		if (target != null && target.m_21224_()) {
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
			return;
		}
		// A live target or no target clears the tracking, so the three ticks must follow one
		// another.
		this.lastDeadAttackTarget = null;
		this.deadAttackTargetTicks = 0;
	}
}
