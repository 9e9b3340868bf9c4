/*
 * A Monster that moves with flying navigation, plays GeckoLib animations, and passes its spawn,
 * per-tick and death-timer logic to the TormentorTest procedure classes. A request through
 * setAnimation or setControllerAnimation writes the name into the synced ANIMATION entry and bumps
 * PORT_BUILTIN_SEQUENCE. When m_5776_() is true, m_6075_ notices the new sequence and copies the
 * name into animationprocedure. Two controllers read that field each frame: "procedure" plays it
 * once and then clears it back to "empty", while "movement" stops whenever it is not "empty" and
 * otherwise loops a state-based animation. Preview mode, set through the gecko preview setters
 * before registerControllers runs, replaces both controllers with one fixed animation or with
 * none.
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

public class TormentorT4Entity extends Monster
		implements GeckoPreviewEntity, GeoEntity, IdleAnimationAccess {

	@Override
	public String geckoIdleAnimationName() {
		return "animation.tormentor.splay";
	}

	/**
	 * When true, a preview plays its animation once and holds the last frame; when false, it
	 * loops.
	 */
	private boolean geckoPreviewOneShot;

	@Override
	public void geckoSetPreviewOneShot(boolean oneShot) {
		this.geckoPreviewOneShot = oneShot;
	}

	/**
	 * A null value means no preview, "" means a preview with no animation controller at all, and
	 * any other value is the animation the preview controller plays.
	 */
	private String geckoPreviewAnimation = null;
	private float geckoPreviewScale = 1F;

	@Override
	public void geckoSetPreviewScale(float scale) {
		this.geckoPreviewScale = scale;
	}

	public float geckoPreviewScale() {
		return this.geckoPreviewScale;
	}

	@Override
	public void geckoPreviewConfigure(String animationName) {
		// A null name is stored as "", so configuring with null still turns the preview on, but in
		// its static form.
		this.geckoPreviewAnimation = animationName == null ? "" : animationName;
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
	 * ANIMATION, TEXTURE and the three DATA_ entries are persisted by m_7380_ and restored by
	 * m_7378_; all of them get their defaults in m_8097_.
	 */
	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.m_135353_(TormentorT4Entity.class,
			EntityDataSerializers.f_135035_);
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.m_135353_(TormentorT4Entity.class,
			EntityDataSerializers.f_135030_);
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.m_135353_(TormentorT4Entity.class,
			EntityDataSerializers.f_135030_);
	public static final EntityDataAccessor<Integer> DATA_tormentswitch = SynchedEntityData
			.m_135353_(TormentorT4Entity.class, EntityDataSerializers.f_135028_);
	public static final EntityDataAccessor<String> DATA_uuid_target = SynchedEntityData
			.m_135353_(TormentorT4Entity.class, EntityDataSerializers.f_135030_);
	public static final EntityDataAccessor<Integer> DATA_big_attack = SynchedEntityData
			.m_135353_(TormentorT4Entity.class, EntityDataSerializers.f_135028_);
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	private boolean swinging;
	private boolean lastloop;
	private long lastSwing;
	/**
	 * Names the one-shot animation the "procedure" controller should play, or "empty" for none. It
	 * is filled from ANIMATION when PORT_BUILTIN_SEQUENCE changes, and procedurePredicate clears
	 * it once the animation ends.
	 */
	public String animationprocedure = "empty";
	private String procedureControllerRequester = "";

	private boolean ultimateAnimationMoving(boolean ignoredCaptureFlag) {
		return ultimateActualMotion(ignoredCaptureFlag, this.m_20185_() - this.f_19854_, this.m_20186_() - this.f_19855_, this.m_20189_() - this.f_19856_, false);
	}

	private static boolean ultimateActualMotion(boolean ignoredGlobalCaptureFlag, double dx, double dy, double dz,
			boolean includeVertical) {
		if (!Double.isFinite(dx) || !Double.isFinite(dy) || !Double.isFinite(dz)) {
			return false;
		}
		double horizontalDistanceSquared = dx * dx + dz * dz;
		double movementDistanceSquared = horizontalDistanceSquared + (includeVertical ? dy * dy : 0.0D);
		return movementDistanceSquared > 1.0e-6D;
	}

	/**
	 * The packet is not read; the entity is built from the registered TORMENTOR_T_4 type.
	 */
	public TormentorT4Entity(PlayMessages.SpawnEntity packet, Level world) {
		this(LanvirelModEntities.TORMENTOR_T_4.get(), world);
	}

	public TormentorT4Entity(EntityType<TormentorT4Entity> type, Level world) {
		super(type, world);
		f_21364_ = 0;
		m_21557_(false);
		m_274367_(0.6f);
		m_21530_();
		// Replaces the move control set up by the superclass constructor with a FlyingMoveControl,
		// matching the FlyingPathNavigation returned by m_6037_.
		this.f_21342_ = new FlyingMoveControl(this, 10, true);
	}

	@Override
	protected void m_8097_() {
		super.m_8097_();
		// The sequence must be defined here because setAnimation and applyPortableBuiltinAnimation
		// read it. It starts at 0, matching portableBuiltinReceived's default, so nothing plays
		// until the first request.
		this.f_19804_.m_135372_(PORT_BUILTIN_SEQUENCE, 0);
		this.f_19804_.m_135372_(SHOOT, false);
		// setAnimation treats "undefined" the same as "empty", so this default means no requested
		// animation.
		this.f_19804_.m_135372_(ANIMATION, "undefined");
		this.f_19804_.m_135372_(TEXTURE, "tormentor");
		this.f_19804_.m_135372_(DATA_tormentswitch, 0);
		this.f_19804_.m_135372_(DATA_uuid_target, "none");
		this.f_19804_.m_135372_(DATA_big_attack, 0);
	}

	public void setTexture(String texture) {
		this.f_19804_.m_135381_(TEXTURE, texture);
	}

	public String getTexture() {
		return this.f_19804_.m_135370_(TEXTURE);
	}

	@Override
	protected float m_6431_(Pose poseIn, EntityDimensions sizeIn) {
		// Returns the same constant for every pose and size.
		return 10.0F;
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
	}

	@Override
	public MobType m_6336_() {
		return MobType.f_21640_;
	}

	@Override
	public boolean m_6785_(double distanceToClosestPlayer) {
		return false;
	}

	/**
	 * Each call looks the sound up in the Forge registry by id; the hurt sound below uses the same
	 * id.
	 */
	public SoundEvent m_7515_() {
		return (SoundEvent) ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("lanvirel:heartbeats"));
	}

	public SoundEvent m_7975_(DamageSource ds) {
		return (SoundEvent) ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("lanvirel:heartbeats"));
	}

	public SoundEvent m_5592_() {
		return (SoundEvent) ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.generic.death"));
	}

	@Override
	public boolean m_142535_(float l, float d, DamageSource source) {
		return false;
	}

	@Override
	public boolean m_6469_(DamageSource damagesource, float amount) {
		// Any source that matches one of the listed DamageTypes, or whose m_7640_ is an
		// AbstractArrow, Player, ThrownPotion or AreaEffectCloud, returns false without reaching
		// super.m_6469_. Every branch returns the same value, so the order of the checks does not
		// change the outcome.
		if (damagesource.m_276093_(DamageTypes.f_268631_)) {
			return false;
		}
		if (damagesource.m_7640_() instanceof AbstractArrow) {
			return false;
		}
		if (damagesource.m_7640_() instanceof Player) {
			return false;
		}
		if (damagesource.m_7640_() instanceof ThrownPotion || damagesource.m_7640_() instanceof AreaEffectCloud) {
			return false;
		}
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
		if (damagesource.m_276093_(DamageTypes.f_268714_)) {
			return false;
		}
		if (damagesource.m_276093_(DamageTypes.f_268526_)) {
			return false;
		}
		if (damagesource.m_276093_(DamageTypes.f_268482_)) {
			return false;
		}
		if (damagesource.m_276093_(DamageTypes.f_268493_)) {
			return false;
		}
		if (damagesource.m_276093_(DamageTypes.f_268641_)) {
			return false;
		}
		// Only sources that pass every check above get the superclass handling and its result.
		return super.m_6469_(damagesource, amount);
	}

	@Override
	public SpawnGroupData m_6518_(ServerLevelAccessor world, DifficultyInstance difficulty, MobSpawnType reason,
			@Nullable SpawnGroupData livingdata, @Nullable CompoundTag tag) {
		// The superclass result is kept and returned after the spawn procedure has run with the
		// current position.
		SpawnGroupData retval = super.m_6518_(world, difficulty, reason, livingdata, tag);
		TormentorTestOnInitialEntitySpawnProcedure.execute(world, this.m_20185_(), this.m_20186_(), this.m_20189_(), this);
		return retval;
	}

	@Override
	public void m_7380_(CompoundTag compound) {
		super.m_7380_(compound);
		// These keys must match those read in m_7378_; ANIMATION is stored under
		// "AnimationProcedure".
		compound.m_128359_("Texture", this.getTexture());
		compound.m_128405_("Datatormentswitch", this.f_19804_.m_135370_(DATA_tormentswitch));
		compound.m_128359_("Datauuid_target", this.f_19804_.m_135370_(DATA_uuid_target));
		compound.m_128405_("Databig_attack", this.f_19804_.m_135370_(DATA_big_attack));
		compound.m_128359_("AnimationProcedure", this.f_19804_.m_135370_(ANIMATION));
	}

	@Override
	public void m_7378_(CompoundTag compound) {
		super.m_7378_(compound);
		// Each key is applied only if present, so a tag lacking one keeps the default set in
		// m_8097_.
		if (compound.m_128441_("Texture"))
			this.setTexture(compound.m_128461_("Texture"));
		if (compound.m_128441_("AnimationProcedure")) {
			this.f_19804_.m_135381_(ANIMATION, compound.m_128461_("AnimationProcedure"));
		}
		if (compound.m_128441_("Datatormentswitch"))
			this.f_19804_.m_135381_(DATA_tormentswitch, compound.m_128451_("Datatormentswitch"));
		if (compound.m_128441_("Datauuid_target"))
			this.f_19804_.m_135381_(DATA_uuid_target, compound.m_128461_("Datauuid_target"));
		if (compound.m_128441_("Databig_attack"))
			this.f_19804_.m_135381_(DATA_big_attack, compound.m_128451_("Databig_attack"));
	}

	@Override
	public void m_6075_() {
		// When m_5776_() is false, an invalid attack target is dropped before the superclass tick
		// runs, so that tick works with the cleared target.
		if (!this.m_9236_().m_5776_()) {
			this.clearInvalidAttackTarget();
		}

		super.m_6075_();
		// When m_5776_() is true, a newly synced animation request is picked up after the
		// superclass tick, ready for the controllers' next predicate calls.
		if (this.m_9236_().m_5776_()) {
			this.applyPortableControllerAnimations();
			this.applyPortableBuiltinAnimation();
		}
		// The tick procedure runs whatever m_5776_() returns, and is passed the current position;
		// m_6210_ follows it on every tick.
		TormentorTestOnEntityTickUpdateProcedure.execute(this.m_9236_(), this.m_20185_(), this.m_20186_(), this.m_20189_(), this);
		this.m_6210_();
	}

	@Override
	public EntityDimensions m_6972_(Pose p_33597_) {
		// Scaling by 1 leaves the superclass dimensions unchanged.
		return super.m_6972_(p_33597_).m_20388_((float) 1);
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
	protected void m_7840_(double y, boolean onGroundIn, BlockState state, BlockPos pos) {
	}

	@Override
	public void m_20242_(boolean ignored) {
		// The argument is ignored and true is always passed on, so no caller can set false through
		// this entity.
		super.m_20242_(true);
	}

	@Override
	public void m_8107_() {
		super.m_8107_();
		// Re-applied after the superclass call every time, so true wins over whatever
		// super.m_8107_ set.
		this.m_20242_(true);
	}
	public static void init() {
	}

	public static AttributeSupplier.Builder createAttributes() {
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
	private String portableProcedureOwner = "";
	/**
	 * setAnimation increments this counter on every accepted call. The receiving side compares it
	 * with portableBuiltinReceived to tell a new request apart, even a repeat of the same name.
	 */
	private static final EntityDataAccessor<Integer> PORT_BUILTIN_SEQUENCE = SynchedEntityData.m_135353_(TormentorT4Entity.class, EntityDataSerializers.f_135028_);
	private int portableBuiltinReceived;
	/**
	 * Integer.MIN_VALUE marks that setAnimation has never run, which disables the repeat check on
	 * the first call.
	 */
	private int portableBuiltinLastRequest = Integer.MIN_VALUE;

	/**
	 * Called from m_6075_ when m_5776_() is true. Only a change in sequence copies ANIMATION into
	 * animationprocedure. Resetting portablePreviousProcedure makes procedurePredicate restart the
	 * animation even when its name equals the one already playing.
	 */
	public void applyPortableBuiltinAnimation() {
		int sequence = this.f_19804_.m_135370_(PORT_BUILTIN_SEQUENCE);
		if (sequence != this.portableBuiltinReceived) {
			this.portableBuiltinReceived = sequence;
			this.animationprocedure = this.f_19804_.m_135370_(ANIMATION);
			this.portablePreviousProcedure = "empty";
		}
	}

	public void setAnimation(String animation) {
		// Because the owner is cleared here, setControllerAnimation must set it after this call
		// returns.
		this.portableProcedureOwner = "";
		if (animation == null || animation.isBlank() || animation.equals("undefined"))
			animation = "empty";
		// A repeat of the current animation within one tick of the last request is absorbed. With
		// the last request at f_19797_ 100, the same name at 101 gives 1 and only moves the marker
		// to 101, while at 103 it gives 2 and is resent. Since the marker moves each time, calling
		// with the same name every tick never resends it while animationprocedure still holds that
		// name.
		if (animation.equals(this.animationprocedure) && this.portableBuiltinLastRequest != Integer.MIN_VALUE && this.f_19797_ - this.portableBuiltinLastRequest <= 1) {
			this.portableBuiltinLastRequest = this.f_19797_;
			return;
		}
		this.portableBuiltinLastRequest = this.f_19797_;
		this.animationprocedure = animation;
		this.portablePreviousProcedure = "empty";
		this.f_19804_.m_135381_(ANIMATION, animation);
		// Bumping the sequence, rather than relying on the name changing, is what lets the
		// receiving side restart an animation with the same name.
		this.f_19804_.m_135381_(PORT_BUILTIN_SEQUENCE, this.f_19804_.m_135370_(PORT_BUILTIN_SEQUENCE) + 1);
	}

	private void applyPortableControllerAnimations() {
		return;
	}

	public void setControllerAnimation(String controller, String animation) {
		if (animation == null || animation.isBlank())
			animation = "empty";
		String portableController = controller == null ? "" : controller;
		final String controller_switch = portableController;
		switch(controller_switch) {
		}
		// A named controller asking for "empty" is ignored unless it owns the current animation,
		// so it cannot cancel one started by another controller. A null or blank controller can
		// always clear.
		if ("empty".equals(animation) && !portableController.isBlank() && !portableController.equals(this.portableProcedureOwner))
			return;
		this.setAnimation(animation);
		// This runs after setAnimation has cleared the owner, so the requester becomes the new
		// owner.
		this.portableProcedureOwner = portableController;
	}

	/**
	 * Every path returns animationprocedure, whatever controller is named.
	 */
	public String getControllerAnimation(String controller) {
		if (controller == null)
			return this.animationprocedure;
		String portableController = controller;
		final String controller_switch = portableController;
		switch(controller_switch) {
		}
		return this.animationprocedure;
	}

	private static boolean portableFinished(AnimationController<?> controller) {
		return controller.hasAnimationFinished();
	}

	private static void portableReset(AnimationController<?> controller) {
		controller.stop();
		controller.forceAnimationReset();
	}

	private void portablePlay(AnimationController<?> controller, String animation, String loopType) {
		RawAnimation playback;
		// "PLAY_ONCE" and any unlisted string fall to the default, which plays the animation once.
		switch (loopType) {
			case "LOOP" -> playback = RawAnimation.begin().thenLoop(animation);
			case "HOLD" -> playback = RawAnimation.begin().thenPlayAndHold(animation);
			case "DEFAULT" -> playback = RawAnimation.begin().thenPlay(animation);
			default -> playback = RawAnimation.begin().then(animation, Animation.LoopType.PLAY_ONCE);
		}
		controller.setAnimation(playback);
	}
	/**
	 * The "movement" controller yields entirely while a procedure animation is set. Otherwise the
	 * first true check among m_21224_, m_6144_ and m_20142_ picks death, fold or idle. The
	 * fallback loops "animation.tormentor.splay", the same name geckoIdleAnimationName reports.
	 */
	private PlayState movementPredicate(AnimationState<TormentorT4Entity> event) {
		String portableAnimation = this.animationprocedure;
		if (!portableAnimation.equals("empty")) {
			return PlayState.STOP;
		}
		if (this.m_21224_()) {
			this.portablePlay(event.getController(), "animation.tormentor.death", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		if (this.m_6144_()) {
			this.portablePlay(event.getController(), "animation.tormentor.fold", "LOOP");
			return PlayState.CONTINUE;
		}
		if (this.m_20142_()) {
			this.portablePlay(event.getController(), "animation.tormentor.idle", "LOOP");
			return PlayState.CONTINUE;
		}
		this.portablePlay(event.getController(), "animation.tormentor.splay", "LOOP");
		return PlayState.CONTINUE;
	}

	private String portablePreviousProcedure = "empty";

	/**
	 * Handles three cases on each call. "empty" resets the controller and stops. A name different
	 * from portablePreviousProcedure resets the controller and plays the name once via thenPlay.
	 * The same name whose animation has finished clears animationprocedure and stops, letting
	 * movementPredicate take over on its next call. Only the local field is cleared; the synced
	 * ANIMATION keeps the old name.
	 */
	private PlayState procedurePredicate(AnimationState<TormentorT4Entity> event) {
		String portableAnimation = this.animationprocedure;
		if (portableAnimation.equals("empty")) {
			this.portablePreviousProcedure = "empty";
			portableReset(event.getController());
			return PlayState.STOP;
		} else if (!portableAnimation.equals(this.portablePreviousProcedure)) {
			// Resetting before play restarts the controller from the beginning, even if it was
			// part-way through another animation.
			portableReset(event.getController());
			this.portablePlay(event.getController(), portableAnimation, "DEFAULT");
			this.portablePreviousProcedure = portableAnimation;
			return PlayState.CONTINUE;
		} else if (portableFinished(event.getController())) {
			this.animationprocedure = "empty";
			this.portablePreviousProcedure = "empty";
			portableReset(event.getController());
			return PlayState.STOP;
		}
		return PlayState.CONTINUE;
	}

	@Override
	protected void m_6153_() {
		// The counter rises by one per call and the check uses ==, so removal and the death
		// procedure happen once, on the call where the counter reaches 1300.
		++this.f_20919_;
		if (this.f_20919_ == 1300) {
			this.m_142687_(Entity.RemovalReason.KILLED);
			// The procedure is given only the level and position, after removal has been
			// requested.
			TormentorTestDeathTimeIsReachedProcedure.execute(this.m_9236_(), this.m_20185_(), this.m_20186_(), this.m_20189_());
		}
	}

	public String getSyncedAnimation() {
		return this.f_19804_.m_135370_(ANIMATION);
	}

	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		// Preview mode replaces the normal controllers. A non-static preview gets a single
		// "preview" controller with a transition of 0, and a static one gets no controller at all.
		if (this.geckoPreviewActive()) {
			if (!this.geckoPreviewStatic()) {
				data.add(new AnimationController[] { new AnimationController(this, "preview", 0, event -> event.setAndContinue(this.geckoPreviewOneShot
						? RawAnimation.begin().thenPlayAndHold(this.geckoPreviewAnimation)
						: RawAnimation.begin().thenLoop(this.geckoPreviewAnimation))) });
			}
			return;
		}
		// Both normal controllers use a transition length of 60 and share the same particle
		// keyframe handler.
		data.add(new AnimationController[] { new AnimationController(this, "movement", 60, this::movementPredicate)
				.setParticleKeyframeHandler(this::spawnKeyframeParticle) });
		data.add(new AnimationController[] { new AnimationController(this, "procedure", 60, this::procedurePredicate)
				.setParticleKeyframeHandler(this::spawnKeyframeParticle) });
	}

	/**
	 * Shared by every instance and safe for concurrent adds. add returns true only the first time
	 * an effect string is seen, which limits the warning to once per effect for the whole process.
	 */
	private static final Set<String> UNKNOWN_PARTICLE_EFFECTS = ConcurrentHashMap.newKeySet();
	private LivingEntity lastDeadAttackTarget;
	/**
	 * Counts consecutive calls on which the same target had m_21224_ true, capped at 3.
	 */
	private int deadAttackTargetTicks;

	// Spawns the effect named by a particle keyframe. Only registered particle
	// ids are spawned, and a bad effect warns once instead of flooding the log
	// every frame.
	private void spawnKeyframeParticle(ParticleKeyframeEvent<TormentorT4Entity> event) {
		String effect = event.getKeyframeData().getEffect();
		ResourceLocation id = ResourceLocation.m_135820_(effect);
		if (id != null && BuiltInRegistries.f_257034_.m_7745_(id) instanceof SimpleParticleType particle) {
			this.m_9236_().m_7106_(particle, this.m_20185_(), this.m_20186_() + this.m_20206_() * 0.5D, this.m_20189_(), 0.0D, 0.0D, 0.0D);
		} else if (UNKNOWN_PARTICLE_EFFECTS.add(effect)) {
			LanvirelMod.LOGGER.warn("Particle keyframe effect \"{}\" in TormentorT4 animations is not a registered particle id, so nothing is spawned", effect);
		}
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}

	public int tintArgb() {
		return EntityTint.pack(0x00FFFFFF, 1.0D);
	}

	private void clearInvalidAttackTarget() {
		LivingEntity target = this.m_5448_();
		// A Player target for which m_7500_ or m_5833_ is true is dropped at once, with no delay.
		if (target instanceof Player player && (player.m_7500_() || player.m_5833_())) {
			this.lastDeadAttackTarget = null;
			this.deadAttackTargetTicks = 0;
			this.m_6710_((LivingEntity) null);
			return;
		}
		// A target with m_21224_ true is kept briefly. The counter restarts for a new target,
		// reaches 1, 2 and 3 on successive calls, and on the third call the target is set to null.
		// Called from m_6075_, that takes three ticks.
		if (target != null && target.m_21224_()) {
			if (target != this.lastDeadAttackTarget) {
				this.lastDeadAttackTarget = target;
				this.deadAttackTargetTicks = 0;
			}
			if (this.deadAttackTargetTicks < 3) {
				++this.deadAttackTargetTicks;
			}
			if (this.deadAttackTargetTicks >= 3) {
				this.m_6710_((LivingEntity) null);
			}
			return;
		}
		// Every other case, including no target, resets the tracking so a later dead target starts
		// counting from zero.
		this.lastDeadAttackTarget = null;
		this.deadAttackTargetTicks = 0;
	}
}
