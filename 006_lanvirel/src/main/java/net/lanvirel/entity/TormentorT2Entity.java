/*
 * Defines a GeckoLib-animated flying monster whose animation is driven by a single procedure
 * animation name. On the server, setAnimation or setControllerAnimation stores the name in the
 * synced ANIMATION value and bumps a sequence counter. Each client tick,
 * applyPortableBuiltinAnimation copies the name into animationprocedure when the counter has
 * changed. The "procedure" controller plays that clip once and clears it when it finishes, while
 * the "movement" controller stops during a procedure clip and otherwise picks a looping state
 * clip. The class also filters incoming damage, saves its synced values to NBT and removes itself
 * 1300 ticks into its death.
 */
package net.lanvirel.entity;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.lanvirel.LanvirelMod;
import net.lanvirel.client.renderer.EntityTint;
import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.procedures.TormentorTestDeathTimeIsReachedProcedure;
import net.lanvirel.procedures.TormentorTestOnEntityTickUpdateProcedure;
import net.lanvirel.procedures.TormentorTestOnInitialEntitySpawnProcedure;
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
import net.minecraft.world.DifficultyInstance;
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
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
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

public class TormentorT2Entity extends Monster implements GeckoPreviewEntity, GeoEntity, IdleAnimationAccess {
	@Override public String geckoIdleAnimationName() { return "animation.tormentor_t2.splay"; }

	/**
	 * In preview mode, true makes the preview clip play once and hold its last frame; false loops
	 * it.
	 */
	private boolean geckoPreviewOneShot;
	@Override public void geckoSetPreviewOneShot(boolean once) { geckoPreviewOneShot = once; }
	/**
	 * Three states: null means no preview, so the normal controllers are registered; "" means a
	 * static preview with no controller; any other name is the clip the preview controller plays.
	 * geckoPreviewConfigure maps null to "", so once it is called, preview mode is always active.
	 */
	private String geckoPreviewAnimation = null;
	private float geckoPreviewScale = 1.0F;
	@Override public void geckoSetPreviewScale(float scale) { this.geckoPreviewScale = scale; }
	public float geckoPreviewScale() { return this.geckoPreviewScale; }
	@Override public void geckoPreviewConfigure(String name) { this.geckoPreviewAnimation = name == null ? "" : name; }
	@Override public boolean geckoPreviewActive() { return this.geckoPreviewAnimation != null; }
	@Override public boolean geckoPreviewStatic() { return "".equals(this.geckoPreviewAnimation); }
	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.m_135353_(TormentorT2Entity.class, EntityDataSerializers.f_135035_);
	/**
	 * Holds the procedure animation name. setAnimation writes it on the server and
	 * applyPortableBuiltinAnimation reads it on the client. Its default of "undefined" is treated
	 * as "empty" by setAnimation, and it is saved under "AnimationProcedure".
	 */
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.m_135353_(TormentorT2Entity.class, EntityDataSerializers.f_135030_);
	/**
	 * Starts as "tormentort2", is read and written through getTexture/setTexture and is saved
	 * under "Texture".
	 */
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.m_135353_(TormentorT2Entity.class, EntityDataSerializers.f_135030_);

	/**
	 * Defaults to 0 in m_8097_ and is saved and loaded under "Datatormentswitch".
	 */
	public static final EntityDataAccessor<Integer> DATA_tormentswitch = SynchedEntityData.m_135353_(TormentorT2Entity.class, EntityDataSerializers.f_135028_);

	/**
	 * Defaults to the string "none" and is stored as text under "Datauuid_target".
	 */
	public static final EntityDataAccessor<String> DATA_uuid_target = SynchedEntityData.m_135353_(TormentorT2Entity.class, EntityDataSerializers.f_135030_);

	/**
	 * Defaults to 0 and is saved and loaded under "Databig_attack".
	 */
	public static final EntityDataAccessor<Integer> DATA_big_attack = SynchedEntityData.m_135353_(TormentorT2Entity.class, EntityDataSerializers.f_135028_);
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	private boolean swinging;
	private boolean lastloop;
	private long lastSwing;
	/**
	 * Local copy of the current procedure clip, where "empty" means none. The movement controller
	 * stops whenever this is not "empty", and procedurePredicate resets it to "empty" once the
	 * clip finishes.
	 */
	public String animationprocedure = "empty";
	private String procedureControllerRequester = "";

	private boolean ultimateAnimationMoving(boolean reported) {
		return ultimateActualMotion(reported, m_20185_() - f_19854_, m_20186_() - f_19855_, m_20189_() - f_19856_, false);
	}

	/** True when the horizontal movement (plus vertical when climbing) is finite and not negligible. */
	private static boolean ultimateActualMotion(boolean reported, double dx, double dy, double dz, boolean climbing) {
		// Only squared distance is compared. For example, dx = dz = 0.0005 gives 5e-7, which is
		// below 1e-6, so this counts as no motion. NaN or infinite deltas also count as no motion.
		return Double.isFinite(dx) && Double.isFinite(dy) && Double.isFinite(dz)
				&& dx * dx + dz * dz + (climbing ? dy * dy : 0.0) > 0.000001;
	}

	/**
	 * Constructor used for the spawn packet; it builds the entity from the registered
	 * TORMENTOR_T_2 type.
	 */
	public TormentorT2Entity(PlayMessages.SpawnEntity packet, Level world) {
		this(LanvirelModEntities.TORMENTOR_T_2.get(), world);
	}

	public TormentorT2Entity(EntityType<TormentorT2Entity> type, Level world) {
		super(type, world);
		f_21364_ = 0;
		m_21557_(false);
		m_274367_(0.6f);
		m_21530_();
		// Pairs with the FlyingPathNavigation from m_6037_ so paths and movement both use flying
		// rules.
		this.f_21342_ = new FlyingMoveControl(this, 10, true);
	}

	// Bumped on every accepted animation request so clients pick up a replay of the same clip.
	private static final EntityDataAccessor<Integer> PORT_BUILTIN_SEQUENCE =
			SynchedEntityData.m_135353_(TormentorT2Entity.class, EntityDataSerializers.f_135028_);
	/**
	 * Last PORT_BUILTIN_SEQUENCE value the client acted on. It starts at 0, matching the synced
	 * default, so a fresh entity copies nothing.
	 */
	private int portableBuiltinReceived;
	/**
	 * Tick of the last setAnimation call. MIN_VALUE marks "never" and is checked first, so the
	 * subtraction is never done on it.
	 */
	private int portableBuiltinLastRequest = Integer.MIN_VALUE;

	public void applyPortableBuiltinAnimation() {
		// Comparing the counter rather than the name lets a repeat of the same clip replay.
		// Resetting portablePreviousProcedure makes procedurePredicate restart the clip from frame
		// one.
		int sequence = this.f_19804_.m_135370_(PORT_BUILTIN_SEQUENCE);
		if (sequence != this.portableBuiltinReceived) {
			this.portableBuiltinReceived = sequence;
			this.animationprocedure = this.f_19804_.m_135370_(ANIMATION);
			this.portablePreviousProcedure = "empty";
		}
	}

	/**
	 * Starts the given procedure animation. A repeat of the current animation
	 * requested on consecutive ticks is ignored so it does not restart every tick.
	 */
	public void setAnimation(String animation) {
		// Direct callers leave no owner; setControllerAnimation sets the owner again after this
		// call returns.
		this.portableProcedureOwner = "";
		if (animation == null || animation.isBlank() || animation.equals("undefined")) animation = "empty";
		// Example: "attack" requested at tick 100 and again at 101 gives 101-100=1, so the second
		// request is ignored but the stamp moves to 101. Requests every tick therefore keep
		// suppressing restarts, and only a gap of 2 or more ticks replays the clip.
		if (animation.equals(this.animationprocedure)
				&& this.portableBuiltinLastRequest != Integer.MIN_VALUE
				&& this.f_19797_ - this.portableBuiltinLastRequest <= 1) {
			this.portableBuiltinLastRequest = this.f_19797_;
			return;
		}
		this.portableBuiltinLastRequest = this.f_19797_;
		this.animationprocedure = animation;
		this.portablePreviousProcedure = "empty";
		// ANIMATION is written before the counter is bumped, so a client that sees the new count
		// reads the new name.
		this.f_19804_.m_135381_(ANIMATION, animation);
		this.f_19804_.m_135381_(PORT_BUILTIN_SEQUENCE, this.f_19804_.m_135370_(PORT_BUILTIN_SEQUENCE) + 1);
	}

	private void applyPortableControllerAnimations() {
	}

	/**
	 * All controllers share the single procedure animation. An empty request from a
	 * named controller only clears it when that controller set the current animation.
	 */
	public void setControllerAnimation(String controller, String animation) {
		if (animation == null || animation.isBlank()) animation = "empty";
		String slot = controller == null ? "" : controller;
		switch (slot) {
			default -> {
				// Example: controller "a" starts "attack" and becomes owner; an "empty" request
				// from "b" is ignored, while one from "a" clears it. A blank or null controller
				// clears regardless of owner.
				if ("empty".equals(animation) && !slot.isBlank() && !slot.equals(this.portableProcedureOwner)) return;
				this.setAnimation(animation);
				this.portableProcedureOwner = slot;
			}
		}
	}

	/**
	 * Every controller name, and null, returns the same shared procedure animation.
	 */
	public String getControllerAnimation(String controller) {
		if (controller == null) return this.animationprocedure;
		return switch (controller) {
			default -> this.animationprocedure;
		};
	}

	private static boolean portableFinished(AnimationController<?> controller) { return controller.hasAnimationFinished(); }
	private static void portableReset(AnimationController<?> controller) {
		// Stopping and forcing a reset makes the next setAnimation start from the first keyframe.
		controller.stop();
		controller.forceAnimationReset();
	}
	// Plays a single clip with the given loop mode; unknown modes play once.
	private void portablePlay(AnimationController<?> controller, String animation, String type) {
		// "DEFAULT" plays once via thenPlay. Unrecognised types such as the "PLAY_ONCE" passed by
		// movementPredicate fall to the default and also play once.
		RawAnimation raw = switch (type) {
			case "DEFAULT" -> RawAnimation.begin().thenPlay(animation);
			case "LOOP" -> RawAnimation.begin().thenLoop(animation);
			case "HOLD" -> RawAnimation.begin().thenPlayAndHold(animation);
			default -> RawAnimation.begin().then(animation, Animation.LoopType.PLAY_ONCE);
		};
		controller.setAnimation(raw);
	}

	/**
	 * Checks run in priority order: a procedure clip suppresses this controller entirely; then
	 * m_21224_ gives death, m_6144_ gives fold, m_20142_ gives idle, and anything else gives the
	 * splay loop.
	 */
	private PlayState movementPredicate(AnimationState<TormentorT2Entity> event) {
		if (!this.animationprocedure.equals("empty")) {
			return PlayState.STOP;
		}
		if (this.m_21224_()) {
			portablePlay(event.getController(), "animation.tormentor_t2.death", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		if (this.m_6144_()) {
			portablePlay(event.getController(), "animation.tormentor_t2.fold", "LOOP");
			return PlayState.CONTINUE;
		}
		if (this.m_20142_()) {
			portablePlay(event.getController(), "animation.tormentor_t2.idle", "LOOP");
			return PlayState.CONTINUE;
		}
		portablePlay(event.getController(), "animation.tormentor_t2.splay", "LOOP");
		return PlayState.CONTINUE;
	}

	private String portablePreviousProcedure = "empty";

	/**
	 * A new name resets the controller and plays the clip once. The same name continues until
	 * GeckoLib reports it finished. Then only the local animationprocedure is cleared; ANIMATION
	 * and the sequence stay as they were, so the clip is not copied in again.
	 */
	private PlayState procedurePredicate(AnimationState<TormentorT2Entity> event) {
		String anim = this.animationprocedure;
		if (anim.equals("empty")) {
			this.portablePreviousProcedure = "empty";
			portableReset(event.getController());
			return PlayState.STOP;
		}
		if (!anim.equals(this.portablePreviousProcedure)) {
			portableReset(event.getController());
			portablePlay(event.getController(), anim, "DEFAULT");
			this.portablePreviousProcedure = anim;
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
	public void m_6075_() {
		// Target clearing runs only where m_5776_ is false. The synced-animation copy runs where
		// it is true, after super so it uses that tick's synced data.
		if (!this.m_9236_().m_5776_())
			this.clearInvalidAttackTarget();
		super.m_6075_();
		if (this.m_9236_().m_5776_()) {
			this.applyPortableControllerAnimations();
			this.applyPortableBuiltinAnimation();
		}
		// The tick procedure runs on both sides every tick, with the current position.
		TormentorTestOnEntityTickUpdateProcedure.execute(this.m_9236_(), this.m_20185_(), this.m_20186_(), this.m_20189_(), this);
		this.m_6210_();
	}

	@Override
	public EntityDimensions m_6972_(Pose pose) {
		EntityDimensions dims = super.m_6972_(pose);
		// Scaling by 1.0 returns the base dimensions for the pose unchanged.
		return dims.m_20388_(1.0f);
	}

	@Override
	protected float m_6431_(Pose pose, EntityDimensions sizeIn) {
		// The same value of 10 is returned for every pose and size.
		return 10f;
	}

	@Override
	public Packet<ClientGamePacketListener> m_5654_() {
		return NetworkHooks.getEntitySpawningPacket(this);
	}

	public static void init() {
	}

	@Override
	protected PathNavigation m_6037_(Level world) {
		// Flying navigation matches the FlyingMoveControl set in the constructor.
		return new FlyingPathNavigation(this, world);
	}

	@Override
	protected void m_8099_() {
		super.m_8099_();
	}

	@Override
	public MobType m_6336_() {
		return MobType.f_21640_;
	}

	@Override
	public boolean m_6785_(double distanceToClosestPlayer) {
		// Returns false for any distance.
		return false;
	}

	@Override
	public SoundEvent m_7515_() {
		return (SoundEvent) ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("lanvirel:heartbeats"));
	}

	@Override
	public SoundEvent m_7975_(DamageSource ds) {
		// Hurt and ambient sounds both resolve the same "lanvirel:heartbeats" id on each call.
		return (SoundEvent) ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("lanvirel:heartbeats"));
	}

	@Override
	public SoundEvent m_5592_() {
		return (SoundEvent) ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.generic.death"));
	}

	@Override
	public boolean m_142535_(float fallDistance, float multiplier, DamageSource source) {
		// Returns false for every fall, whatever the distance or multiplier.
		return false;
	}

	/**
	 * Empty body, so the superclass handling is skipped.
	 */
	@Override
	protected void m_6138_() {
	}

	/**
	 * Empty body, so the superclass handling of this call is skipped.
	 */
	@Override
	protected void m_7840_(double y, boolean onGroundIn, BlockState state, BlockPos pos) {
	}

	@Override
	public boolean m_6469_(DamageSource source, float amount) {
		// The first matching check returns false and no damage is applied. The entity checks test
		// m_7640_ directly, so a player's arrow is caught by the arrow check and a player's direct
		// hit by the player check. Only sources that pass every check reach super.
		if (source.m_276093_(DamageTypes.f_268631_))
			return false;
		if (source.m_7640_() instanceof AbstractArrow)
			return false;
		if (source.m_7640_() instanceof Player)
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
		if (source.m_276093_(DamageTypes.f_268714_))
			return false;
		if (source.m_276093_(DamageTypes.f_268526_))
			return false;
		if (source.m_276093_(DamageTypes.f_268482_))
			return false;
		if (source.m_276093_(DamageTypes.f_268493_))
			return false;
		if (source.m_276093_(DamageTypes.f_268641_))
			return false;
		return super.m_6469_(source, amount);
	}

	@Override
	public SpawnGroupData m_6518_(ServerLevelAccessor world, DifficultyInstance difficulty, MobSpawnType reason, @Nullable SpawnGroupData livingdata, @Nullable CompoundTag tag) {
		// Super runs first. The spawn procedure then gets the final position, and super's group
		// data is returned unchanged.
		SpawnGroupData retval = super.m_6518_(world, difficulty, reason, livingdata, tag);
		TormentorTestOnInitialEntitySpawnProcedure.execute(world, this.m_20185_(), this.m_20186_(), this.m_20189_(), this);
		return retval;
	}

	/**
	 * Empty body, so the superclass handling for the colliding entity is skipped.
	 */
	@Override
	protected void m_7324_(Entity entityIn) {
	}

	@Override
	public void m_20242_(boolean ignored) {
		// Any argument is replaced by true; for example, m_20242_(false) still forwards true.
		super.m_20242_(true);
	}

	@Override
	public void m_7380_(CompoundTag compound) {
		super.m_7380_(compound);
		compound.m_128359_("Texture", this.getTexture());
		compound.m_128405_("Datatormentswitch", this.f_19804_.m_135370_(DATA_tormentswitch));
		compound.m_128359_("Datauuid_target", this.f_19804_.m_135370_(DATA_uuid_target));
		compound.m_128405_("Databig_attack", this.f_19804_.m_135370_(DATA_big_attack));
		// The synced ANIMATION value is saved, not the local animationprocedure, which the client
		// may already have cleared.
		compound.m_128359_("AnimationProcedure", this.f_19804_.m_135370_(ANIMATION));
	}

	@Override
	public void m_7378_(CompoundTag compound) {
		// Every key is optional; a missing key keeps the default from m_8097_. Loading ANIMATION
		// here neither bumps PORT_BUILTIN_SEQUENCE nor sets animationprocedure.
		super.m_7378_(compound);
		if (compound.m_128441_("Texture"))
			this.setTexture(compound.m_128461_("Texture"));
		if (compound.m_128441_("AnimationProcedure"))
			this.f_19804_.m_135381_(ANIMATION, compound.m_128461_("AnimationProcedure"));
		if (compound.m_128441_("Datatormentswitch"))
			this.f_19804_.m_135381_(DATA_tormentswitch, compound.m_128451_("Datatormentswitch"));
		if (compound.m_128441_("Datauuid_target"))
			this.f_19804_.m_135381_(DATA_uuid_target, compound.m_128461_("Datauuid_target"));
		if (compound.m_128441_("Databig_attack"))
			this.f_19804_.m_135381_(DATA_big_attack, compound.m_128451_("Databig_attack"));
	}

	@Override
	protected void m_8097_() {
		super.m_8097_();
		// Every synced accessor used by this class is given its starting value here, before any
		// get or set on it.
		this.f_19804_.m_135372_(PORT_BUILTIN_SEQUENCE, 0);
		this.f_19804_.m_135372_(SHOOT, false);
		this.f_19804_.m_135372_(ANIMATION, "undefined");
		this.f_19804_.m_135372_(TEXTURE, "tormentort2");
		this.f_19804_.m_135372_(DATA_tormentswitch, 0);
		this.f_19804_.m_135372_(DATA_uuid_target, "none");
		this.f_19804_.m_135372_(DATA_big_attack, 0);
	}

	public void setTexture(String texture) {
		this.f_19804_.m_135381_(TEXTURE, texture);
	}

	public String getTexture() {
		return (String) this.f_19804_.m_135370_(TEXTURE);
	}

	public static AttributeSupplier.Builder createAttributes() {
		// Starts from the Mob defaults and overrides seven attributes.
		AttributeSupplier.Builder builder = Mob.m_21552_();
		builder = builder.m_22268_(Attributes.f_22279_, 0.3);
		builder = builder.m_22268_(Attributes.f_22276_, 1024);
		builder = builder.m_22268_(Attributes.f_22284_, 100);
		builder = builder.m_22268_(Attributes.f_22281_, 0);
		builder = builder.m_22268_(Attributes.f_22277_, 500);
		builder = builder.m_22268_(Attributes.f_22278_, 10);
		builder = builder.m_22268_(Attributes.f_22280_, 0.3);
		return builder;
	}

	/**
	 * Controller that last set the procedure clip through setControllerAnimation; "" after a
	 * direct setAnimation or a blank controller.
	 */
	private String portableProcedureOwner = "";

	/**
	 * May still name a clip after procedurePredicate has cleared animationprocedure locally.
	 */
	public String getSyncedAnimation() {
		return (String) this.f_19804_.m_135370_(ANIMATION);
	}

	@Override
	public void m_8107_() {
		super.m_8107_();
		// Reasserts m_20242_(true) after super on every call.
		this.m_20242_(true);
	}

	/**
	 * Static and concurrent, so all instances share it. add returns true only for a name's first
	 * failure, which limits the warning to once per name.
	 */
	private static final Set<String> UNKNOWN_PARTICLE_EFFECTS = ConcurrentHashMap.newKeySet();

	/** Spawns the named particle for an animation particle keyframe;
	 * warns once on a name that is not a registered particle id. */
	private void spawnKeyframeParticle(ParticleKeyframeEvent<TormentorT2Entity> event) {
		String name = event.getKeyframeData().getEffect();
		ResourceLocation id = ResourceLocation.m_135820_(name);
		// A null id or an id that is not a SimpleParticleType both fall through to the warning
		// branch.
		if (id != null && BuiltInRegistries.f_257034_.m_7745_(id) instanceof SimpleParticleType particle) {
			// Spawned at half the entity's height with zero velocity.
			this.m_9236_().m_7106_(particle, this.m_20185_(), this.m_20186_() + this.m_20206_() * 0.5, this.m_20189_(), 0, 0, 0);
		} else if (UNKNOWN_PARTICLE_EFFECTS.add(name)) {
			LanvirelMod.LOGGER.warn("Particle keyframe effect \"{}\" in TormentorT2 animations is not a registered particle id, so nothing is spawned", name);
		}
	}

	protected void m_6153_() {
		// Incremented once per call; the removal below depends on the exact value 1300.
		++this.f_20919_;
		// The check uses == on a counter that keeps rising, so the removal and the death procedure
		// run once, at exactly 1300 ticks (65 s at 20 ticks per second). The position passed to
		// the procedure is read after the m_142687_ call.
		if (this.f_20919_ == 1300) {
			this.m_142687_(RemovalReason.KILLED);
			TormentorTestDeathTimeIsReachedProcedure.execute(this.m_9236_(), this.m_20185_(), this.m_20186_(), this.m_20189_());
		}
	}

	@Override
	public boolean m_6094_() {
		// Returns false unconditionally.
		return false;
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		// Preview mode replaces the movement and procedure controllers entirely, and a static
		// preview registers no controller at all.
		if (this.geckoPreviewActive()) {
			if (!this.geckoPreviewStatic())
				data.add(new AnimationController<>(this, "preview", 0, event -> event.setAndContinue(this.geckoPreviewOneShot
						? RawAnimation.begin().thenPlayAndHold(this.geckoPreviewAnimation)
						: RawAnimation.begin().thenLoop(this.geckoPreviewAnimation))));
		} else {
			// Both controllers use a 60-tick transition and send particle keyframes to the same
			// handler.
			data.add(new AnimationController<>(this, "movement", 60, this::movementPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
			data.add(new AnimationController<>(this, "procedure", 60, this::procedurePredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
		}
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}

	/**
	 * Constant: white at full opacity.
	 */
	public int tintArgb() { return EntityTint.pack(0xFFFFFF, 1.0); }

	/**
	 * Dead target being counted; a different dead target restarts the count.
	 */
	private LivingEntity lastDeadAttackTarget;

	private int deadAttackTargetTicks;

	/**
	 * Drops creative or spectator players as attack target at once, and a dead
	 * target after it has stayed dead for 3 ticks.
	 */
	private void clearInvalidAttackTarget() {
		// Example: the target dies and the count goes 1, 2, 3 over three ticks, so it is dropped
		// on the third. The count is capped at 3 and resets when the target is alive or absent.
		LivingEntity target = this.m_5448_();
		if (target instanceof Player bypass
				&& (bypass.m_7500_() || bypass.m_5833_())) {
			this.lastDeadAttackTarget = null;
			this.deadAttackTargetTicks = 0;
			this.m_6710_(null);
			return;
		}
		if (target != null && target.m_21224_()) {
			if (target != this.lastDeadAttackTarget) {
				this.lastDeadAttackTarget = target;
				this.deadAttackTargetTicks = 0;
			}
			if (this.deadAttackTargetTicks < 3) this.deadAttackTargetTicks++;
			if (this.deadAttackTargetTicks >= 3) this.m_6710_(null);
		} else {
			this.lastDeadAttackTarget = null;
			this.deadAttackTargetTicks = 0;
		}
	}
}
