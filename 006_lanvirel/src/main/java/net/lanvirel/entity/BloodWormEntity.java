/*
 * Defines a GeckoLib-animated monster whose hurt, spawn and tick hooks also run the matching
 * BloodWorm procedure classes, and whose look is driven by three animation controllers. Server
 * code asks for a one-off clip through setAnimation, which writes the clip name to the synced
 * ANIMATION value and bumps the synced PORT_BUILTIN_SEQUENCE counter. Each client tick,
 * applyPortableBuiltinAnimation sees the new counter and copies the name into animationprocedure.
 * The procedure controller then plays that clip once and resets the field to "empty", and the
 * movement controller stops while it is anything else. A preview mode swaps all three controllers
 * for a single "preview" controller, or for none.
 */
package net.lanvirel.entity;

import javax.annotation.Nullable;

import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.procedures.BloodWormEntityIsHurtProcedure;
import net.lanvirel.procedures.BloodWormOnEntityTickUpdateProcedure;
import net.lanvirel.procedures.BloodWormOnInitialEntitySpawnProcedure;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.AreaEffectCloud;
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
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.MoveBackToVillageGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.TryFindWaterGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.animal.TropicalFish;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Silverfish;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.network.PlayMessages;
import net.minecraftforge.registries.ForgeRegistries;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.Animation;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

public class BloodWormEntity extends Monster implements GeckoPreviewEntity, GeoEntity, IdleAnimationAccess {
	/**
	 * When true, the preview controller plays its clip and holds the last frame instead of looping
	 * it.
	 */
	private boolean geckoPreviewOneShot;

	@Override public String geckoIdleAnimationName() { return "animation.bloodworm.idle"; }

	@Override
	public void geckoSetPreviewOneShot(boolean once) {
		this.geckoPreviewOneShot = once;
	}

	/**
	 * Preview state: null means preview is off, "" means a static preview with no controller, any
	 * other value is the clip to play.
	 */
	private String geckoPreviewAnimation = null;
	private float geckoPreviewScale = 1F;

	@Override
	public void geckoSetPreviewScale(float scale) {
		this.geckoPreviewScale = scale;
	}

	/** Preview visual scale; 1.0 by default. */
	public float geckoPreviewScale() {
		return geckoPreviewScale;
	}

	@Override
	public void geckoPreviewConfigure(String animation) {
		// A null animation becomes "", so configuring preview always activates it, and a null name
		// gives the static form.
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
	 * Synced values registered here get their defaults in m_8097_; DATA_randomsize and TEXTURE are
	 * also written to and read from NBT.
	 */
	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.m_135353_(BloodWormEntity.class, EntityDataSerializers.f_135035_);
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.m_135353_(BloodWormEntity.class, EntityDataSerializers.f_135030_);
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.m_135353_(BloodWormEntity.class, EntityDataSerializers.f_135030_);
	public static final EntityDataAccessor<Integer> DATA_randomsize = SynchedEntityData.m_135353_(BloodWormEntity.class, EntityDataSerializers.f_135028_);
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	/**
	 * Set when an attack swing is seen and cleared 7 world-time units later; attackingPredicate
	 * owns this and lastSwing.
	 */
	private boolean swinging;
	private boolean lastloop;
	private long lastSwing;
	/**
	 * "empty" means no procedure clip is pending or playing; any other value makes
	 * movementPredicate stop and procedurePredicate play it.
	 */
	public String animationprocedure = "empty";
	private String procedureControllerRequester = "";

	/**
	 * Motion is taken from the change in position since the previous tick, not from GeckoLib's own
	 * moving flag.
	 */
	private boolean ultimateAnimationMoving(boolean reported) {
		return ultimateActualMotion(reported,
				this.m_20185_() - this.f_19854_,
				this.m_20186_() - this.f_19855_,
				this.m_20189_() - this.f_19856_,
				false);
	}

	/**
	 * Compares squared horizontal distance (plus squared vertical when climbing) with 1.0E-6, i.e.
	 * about 0.001 blocks per tick; dx = dz = 0.0005 gives 5.0E-7 and counts as standing still.
	 * Non-finite deltas count as not moving.
	 */
	private static boolean ultimateActualMotion(boolean reported, double dx, double dy, double dz, boolean climbing) {
		if (!Double.isFinite(dx) || !Double.isFinite(dy) || !Double.isFinite(dz)) return false;
		double planarSpeed = dx * dx + dz * dz;
		double verticalSpeed = climbing ? dy * dy : 0D;
		return planarSpeed + verticalSpeed > 1.0E-6D;
	}

	/**
	 * Client-side spawn path; it delegates to the registered entity type so both sides run the
	 * same setup.
	 */
	public BloodWormEntity(PlayMessages.SpawnEntity packet, Level world) {
		this(LanvirelModEntities.BLOOD_WORM.get(), world);
	}

	public BloodWormEntity(EntityType<BloodWormEntity> type, Level world) {
		super(type, world);
		f_21364_ = 3;
		m_21557_(false);
		m_274367_(0.6f);
	}

	@Override
	protected void m_8097_() {
		super.m_8097_();
		// The sequence starts at 0, matching portableBuiltinReceived's initial 0, so clients apply
		// nothing until setAnimation first increments it.
		this.f_19804_.m_135372_(PORT_BUILTIN_SEQUENCE, 0);
		this.f_19804_.m_135372_(SHOOT, false);
		this.f_19804_.m_135372_(ANIMATION, "undefined");
		this.f_19804_.m_135372_(TEXTURE, "bloodworm");
		this.f_19804_.m_135372_(DATA_randomsize, 1);
	}

	public void setTexture(String texture) {
		this.f_19804_.m_135381_(TEXTURE, texture);
	}

	public String getTexture() {
		return this.f_19804_.m_135370_(TEXTURE);
	}

	public Packet<ClientGamePacketListener> m_5654_() {
		return NetworkHooks.getEntitySpawningPacket(this);
	}

	@Override
	protected void m_8099_() {
		super.m_8099_();

		// Targeting goals go in f_21346_ and action goals in f_21345_; within each selector a
		// lower number is tried first.
		this.f_21346_.m_25352_(1, new NearestAttackableTargetGoal(this, Player.class, true, true));
		this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal(this, TropicalFish.class, true, true));
		this.f_21346_.m_25352_(3, new NearestAttackableTargetGoal(this, Silverfish.class, true, true));
		this.f_21346_.m_25352_(4, new NearestAttackableTargetGoal(this, TropicalFish.class, true, true));
		this.f_21345_.m_25352_(5, new MeleeAttackGoal(this, 1.2, false) {
			@Override
			protected double m_6639_(LivingEntity entity) {
				// Reach is the worm's m_20205_ value squared plus the target's; with 0.4 and 0.6
				// that is 0.16 + 0.6 = 0.76.
				return this.f_25540_.m_20205_() * this.f_25540_.m_20205_() + entity.m_20205_();
			}
		});
		this.f_21346_.m_25352_(6, (new HurtByTargetGoal(this)).m_26044_());
		this.f_21345_.m_25352_(7, new TryFindWaterGoal(this));
		this.f_21345_.m_25352_(8, new MoveBackToVillageGoal(this, 0.6, false));
		this.f_21345_.m_25352_(9, new RandomStrollGoal(this, 1.2));
		this.f_21345_.m_25352_(10, new RandomLookAroundGoal(this));
	}

	@Override
	public MobType m_6336_() {
		return MobType.f_21642_;
	}

	@Override
	public SoundEvent m_7515_() {
		return ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("lanvirel:creepy_arthropod_tiny"));
	}

	@Override
	public SoundEvent m_5592_() {
		return ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.generic.death"));
	}

	@Override
	public boolean m_6469_(DamageSource source, float amount) {
		// The procedure runs on every call, including those that the checks below then reject.
		BloodWormEntityIsHurtProcedure.execute(this.m_9236_(), this.m_20185_(), this.m_20186_(), this.m_20189_());
		// Damage from potions and effect clouds, and from the six listed damage types, is refused
		// with false before super is reached.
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
		if (source.m_276093_(DamageTypes.f_268493_))
			return false;
		if (source.m_276093_(DamageTypes.f_268641_))
			return false;
		return super.m_6469_(source, amount);
	}

	@Override
	public SpawnGroupData m_6518_(ServerLevelAccessor world, DifficultyInstance difficulty, MobSpawnType reason, @Nullable SpawnGroupData livingdata, @Nullable CompoundTag tag) {
		// Super runs first so the spawn procedure sees a fully initialised entity; super's group
		// data is returned unchanged.
		SpawnGroupData retval = super.m_6518_(world, difficulty, reason, livingdata, tag);
		BloodWormOnInitialEntitySpawnProcedure.execute(world, this);
		return retval;
	}

	@Override
	public void m_7380_(CompoundTag compound) {
		super.m_7380_(compound);
		compound.m_128359_("Texture", this.getTexture());
		compound.m_128405_("Datarandomsize", this.f_19804_.m_135370_(DATA_randomsize));
		// The procedure clip is saved from the synced ANIMATION value; the sequence counter itself
		// is not stored.
		compound.m_128359_("AnimationProcedure", this.f_19804_.m_135370_(ANIMATION));
	}

	@Override
	public void m_7378_(CompoundTag compound) {
		super.m_7378_(compound);
		// Each key is applied only if present, so a tag without it leaves the default from m_8097_
		// in place.
		if (compound.m_128441_("Texture"))
			this.setTexture(compound.m_128461_("Texture"));
		if (compound.m_128441_("AnimationProcedure"))
			this.f_19804_.m_135381_(ANIMATION, compound.m_128461_("AnimationProcedure"));
		if (compound.m_128441_("Datarandomsize"))
			this.f_19804_.m_135381_(DATA_randomsize, compound.m_128451_("Datarandomsize"));
	}

	@Override
	public void m_6075_() {
		// Target cleanup runs only where m_5776_ is false, before super's tick, so the goals work
		// on an updated target.
		if (!this.m_9236_().m_5776_())
			clearInvalidAttackTarget();
		super.m_6075_();
		// Animation state is pulled from synced data only where m_5776_ is true, after super's
		// tick.
		if (this.m_9236_().m_5776_()) {
			applyPortableControllerAnimations();
			applyPortableBuiltinAnimation();
		}
		BloodWormOnEntityTickUpdateProcedure.execute(this.m_9236_(), this.m_20185_(), this.m_20186_(), this.m_20189_(), this);
		this.m_6210_();
	}

	@Override
	public EntityDimensions m_6972_(Pose pose) {
		return super.m_6972_(pose).m_20388_(0.9f);
	}

	public static void init() {
	}

	public static AttributeSupplier.Builder createAttributes() {
		// Starts from the Mob builder and overrides seven attribute values.
		AttributeSupplier.Builder builder = Mob.m_21552_();
		builder = builder.m_22268_(Attributes.f_22279_, 0.15);
		builder = builder.m_22268_(Attributes.f_22276_, 5);
		builder = builder.m_22268_(Attributes.f_22284_, 0);
		builder = builder.m_22268_(Attributes.f_22281_, 1);
		builder = builder.m_22268_(Attributes.f_22277_, 60);
		builder = builder.m_22268_(Attributes.f_22278_, 0.9);
		builder = builder.m_22268_(Attributes.f_22282_, 0.2);
		return builder;
	}

	private String portableProcedureOwner = "";
	private static final EntityDataAccessor<Integer> PORT_BUILTIN_SEQUENCE =
			SynchedEntityData.m_135353_(BloodWormEntity.class, EntityDataSerializers.f_135028_);
	private int portableBuiltinReceived;
	/**
	 * Integer.MIN_VALUE means no request has been made yet, so the first call is never treated as
	 * a repeat.
	 */
	private int portableBuiltinLastRequest = Integer.MIN_VALUE;
	/**
	 * True while the attack clip is running, so attackingPredicate lets it finish before it resets
	 * or restarts.
	 */
	private boolean portableAttackPlaying;

	/** When the synced sequence number changes, plays the latest synced animation string in one transition. */
	public void applyPortableBuiltinAnimation() {
		int sequence = this.f_19804_.m_135370_(PORT_BUILTIN_SEQUENCE);
		if (sequence == this.portableBuiltinReceived) return;
		this.portableBuiltinReceived = sequence;
		this.animationprocedure = this.f_19804_.m_135370_(ANIMATION);
		// Clearing the previous clip makes procedurePredicate restart the clip even when its name
		// matches the one that just played.
		this.portablePreviousProcedure = "empty";
	}

	/** Requests a procedure animation; the synchronized counter lets clients apply it once. Repeats within a tick are ignored. */
	public void setAnimation(String animation) {
		// Ownership is dropped on every request; setControllerAnimation sets it again after this
		// returns.
		this.portableProcedureOwner = "";
		// Null, blank and "undefined" all mean "no clip", and the sequence is bumped as for any
		// other request.
		if (animation == null || animation.isBlank() || animation.equals("undefined")) animation = "empty";
		// Same clip within one tick of the last request only moves the timestamp: a request at
		// tick 100 and again at 101 sends once, but a repeat at tick 103 bumps the sequence and
		// replays.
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
		// Bumping the counter is what clients react to, so repeating a name still replays it.
		this.f_19804_.m_135381_(PORT_BUILTIN_SEQUENCE, this.f_19804_.m_135370_(PORT_BUILTIN_SEQUENCE) + 1);
	}

	private void applyPortableControllerAnimations() {
	}

	/** An empty request from a slot that does not own the current animation is ignored. */
	public void setControllerAnimation(String controller, String animation) {
		// Example: controller "a" requests "bite" and becomes owner; an "empty" from "b" is
		// dropped, while an "empty" from "a" or from a blank controller clears the clip.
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

	public String getControllerAnimation(String controller) {
		// Every controller name reads the same single procedure field.
		if (controller == null) return this.animationprocedure;
		switch (controller) {
			default -> { return this.animationprocedure; }
		}
	}

	private static boolean portableFinished(AnimationController<?> controller) {
		return controller.hasAnimationFinished();
	}

	private static void portableReset(AnimationController<?> controller) {
		controller.stop();
		// Stopping and forcing a reset makes the next clip set on this controller begin from its
		// start instead of blending from the old one.
		controller.forceAnimationReset();
	}

	/**
	 * Modes LOOP, HOLD and DEFAULT map to GeckoLib builders; any other string, such as the
	 * "PLAY_ONCE" passed by the predicates, falls to an explicit PLAY_ONCE loop type.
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

	private PlayState movementPredicate(AnimationState<BloodWormEntity> event) {
		// A pending procedure clip takes precedence; after that the checks run in order: m_21224_,
		// m_20072_, m_6144_, actual motion, then idle.
		if (!this.animationprocedure.equals("empty"))
			return PlayState.STOP;
		if (this.m_21224_()) {
			portablePlay(event.getController(), "animation.bloodworm.death", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		if (this.m_20072_()) {
			portablePlay(event.getController(), "animation.bloodworm.chasing", "LOOP");
			return PlayState.CONTINUE;
		}
		if (this.m_6144_()) {
			portablePlay(event.getController(), "animation.bloodworm.hang", "LOOP");
			return PlayState.CONTINUE;
		}
		if (ultimateAnimationMoving(event.isMoving())) {
			portablePlay(event.getController(), "animation.bloodworm.chasing", "LOOP");
			return PlayState.CONTINUE;
		}
		portablePlay(event.getController(), "animation.bloodworm.idle", "LOOP");
		return PlayState.CONTINUE;
	}

	private PlayState attackingPredicate(AnimationState<BloodWormEntity> event) {
		// Any positive m_21324_ value at this partial tick starts a swing stamped with world time
		// m_46467_; a swing starting at 1000 stays active until 1007.
		double attackAnim = this.m_21324_(event.getPartialTick());
		if (attackAnim > 0 && !this.swinging) {
			this.swinging = true;
			this.lastSwing = this.m_9236_().m_46467_();
		}
		if (this.swinging && this.lastSwing + 7L <= this.m_9236_().m_46467_())
			this.swinging = false;
		// An attack clip already playing runs to its end even if the swing window has closed.
		if (this.portableAttackPlaying && !portableFinished(event.getController()))
			return PlayState.CONTINUE;
		if (this.portableAttackPlaying) {
			this.portableAttackPlaying = false;
			portableReset(event.getController());
		}
		// A swing still active after the clip ends restarts the clip from the beginning.
		if (this.swinging) {
			this.portableAttackPlaying = true;
			portableReset(event.getController());
			portablePlay(event.getController(), "animation.bloodworm.attacking", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		return PlayState.STOP;
	}

	/**
	 * The clip procedurePredicate last started; comparing the request against it separates a new
	 * request from one already running.
	 */
	private String portablePreviousProcedure = "empty";

	/** Plays the requested procedure animation once, then falls back to "empty". */
	private PlayState procedurePredicate(AnimationState<BloodWormEntity> event) {
		// Three cases: "empty" stops and resets; a new name starts with mode DEFAULT; the same
		// name runs until GeckoLib reports it finished, then the field returns to "empty".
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

	protected void m_6153_() {
		this.f_20919_++;
		// The check uses ==, so removal with KILLED happens on exactly the 30th call.
		if (this.f_20919_ == 30) {
			this.m_142687_(net.minecraft.world.entity.Entity.RemovalReason.KILLED);
		}
	}

	public String getSyncedAnimation() {
		return this.f_19804_.m_135370_(ANIMATION);
	}

	@Override
	public void registerControllers(software.bernie.geckolib.core.animation.AnimatableManager.ControllerRegistrar data) {
		// In preview mode only the preview controller is added, or none when static, so movement,
		// attack and procedure clips do not run.
		if (geckoPreviewActive()) {
			if (!geckoPreviewStatic()) {
				data.add(new AnimationController<>(this, "preview", 0,
						event -> event.setAndContinue(this.geckoPreviewOneShot
								? RawAnimation.begin().thenPlayAndHold(this.geckoPreviewAnimation)
								: RawAnimation.begin().thenLoop(this.geckoPreviewAnimation))));
			}
			return;
		}
		// All three controllers share a transition length of 1 and the same particle keyframe
		// handler.
		data.add(new AnimationController<>(this, "movement", 1, this::movementPredicate)
				.setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new AnimationController<>(this, "attacking", 1, this::attackingPredicate)
				.setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new AnimationController<>(this, "procedure", 1, this::procedurePredicate)
				.setParticleKeyframeHandler(this::spawnKeyframeParticle));
	}

	/**
	 * Static and concurrent, so the set of reported effect strings is shared by every BloodWorm
	 * instance.
	 */
	private static final java.util.Set<String> UNKNOWN_PARTICLE_EFFECTS = java.util.concurrent.ConcurrentHashMap.newKeySet();

	/**
	 * A keyframe effect string is treated as a resource-location id and spawned in the entity's world
	 * at mid-height; an effect that does not resolve spawns nothing and is reported once.
	 */
	private void spawnKeyframeParticle(software.bernie.geckolib.core.keyframe.event.ParticleKeyframeEvent<BloodWormEntity> event) {
		String effect = event.getKeyframeData().getEffect();
		net.minecraft.resources.ResourceLocation id = net.minecraft.resources.ResourceLocation.m_135820_(effect);
		if (id != null && net.minecraft.core.registries.BuiltInRegistries.f_257034_.m_7745_(id) instanceof net.minecraft.core.particles.SimpleParticleType particle) {
			this.m_9236_().m_7106_(particle, this.m_20185_(), this.m_20186_() + (double) this.m_20206_() * 0.5D, this.m_20189_(), 0D, 0D, 0D);
		} else if (UNKNOWN_PARTICLE_EFFECTS.add(effect)) {
			net.lanvirel.LanvirelMod.LOGGER.warn("Particle keyframe effect \"{}\" in BloodWorm animations is not a registered particle id, so nothing is spawned", effect);
		}
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}

	/**
	 * Long.MIN_VALUE marks that no yaw has been sampled yet; it is set again whenever sampling
	 * pauses.
	 */
	private long ultimateVisualYawTick = Long.MIN_VALUE;
	private float ultimateVisualYawPrevious;
	private float ultimateVisualYawCurrent;

	public float ultimateSampleVisualYaw(float partial, float baseline) {
		// While m_6084_ is false, or m_5803_ or m_20159_ is true, the baseline is returned and the
		// history is dropped, so sampling later restarts from the baseline.
		if (!this.m_6084_() || this.m_5803_() || this.m_20159_()) {
			this.ultimateVisualYawTick = Long.MIN_VALUE;
			return baseline;
		}
		if (!Float.isFinite(baseline)) baseline = 0F;
		long now = this.f_19797_;
		long elapsed = now - this.ultimateVisualYawTick;
		float rate = 180F;
		if (!Float.isFinite(rate) || rate <= 0F) rate = 180F;
		// First sample or a tick counter that went backwards seeds the previous yaw from the
		// baseline; a new tick moves current into previous. Elapsed is set to 1 in both cases, so
		// skipped ticks never widen the turn limit.
		if (this.ultimateVisualYawTick == Long.MIN_VALUE || elapsed < 0L) {
			this.ultimateVisualYawPrevious = Mth.m_14177_(baseline);
			elapsed = 1L;
		} else if (elapsed > 0L) {
			this.ultimateVisualYawPrevious = this.ultimateVisualYawCurrent;
			elapsed = 1L;
		}
		// The target yaw is computed once per tick; later calls in the same tick only
		// re-interpolate with a new partial.
		if (this.ultimateVisualYawTick != now) {
			float desired = this.f_20883_;
			if (!Float.isFinite(desired)) desired = baseline;
			// With rate 180 the limit is 180 / 20 * 1 = 9 per tick: from previous 0 toward
			// f_20883_ of 30, current becomes 9, and partial 0.5 returns 4.5.
			float limit = rate / 20F * elapsed;
			float delta = Mth.m_14036_(Mth.m_14177_(desired - this.ultimateVisualYawPrevious), -limit, limit);
			this.ultimateVisualYawCurrent = Mth.m_14177_(this.ultimateVisualYawPrevious + delta);
			this.ultimateVisualYawTick = now;
		}
		if (!Float.isFinite(partial)) partial = 0F;
		return Mth.m_14177_(this.ultimateVisualYawPrevious
				+ Mth.m_14177_(this.ultimateVisualYawCurrent - this.ultimateVisualYawPrevious) * Mth.m_14036_(partial, 0F, 1F));
	}

	private LivingEntity lastDeadAttackTarget;
	private int deadAttackTargetTicks;

	/**
	 * Runs each server tick. A player target for which m_7500_ or m_5833_ is true is dropped at
	 * once. A target with m_21224_ true is dropped after three calls in a row, so a count of 1, 2,
	 * 3 clears it on the third. Switching to another such target restarts the count.
	 */
	private void clearInvalidAttackTarget() {
		LivingEntity target = this.m_5448_();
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
