/*
 * A GeckoLib-animated flying monster whose animations are driven by a clip name that the server
 * writes into synced entity data. setAnimation stores the name in ANIMATION and bumps a private
 * sequence counter. On each client tick, applyPortableBuiltinAnimation copies the name into
 * animationprocedure when the counter has changed. The "procedure" controller then plays that clip
 * once and resets it to "empty", so the "movement" controller's looping clips resume. Preview
 * mode, set through the Gecko preview methods, replaces both controllers. Server ticks also drop
 * unwanted attack targets, and external procedures run on spawn, on each tick and when the death
 * timer reaches 1300.
 */
package net.lanvirel.entity;

import javax.annotation.Nullable;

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
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.keyframe.event.ParticleKeyframeEvent;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Preview state lives in plain fields, so it is neither synced to clients nor saved with the
 * entity.
 */
public class TormentorTestEntity extends Monster implements GeckoPreviewEntity, GeoEntity, IdleAnimationAccess {
	/**
	 * When true, the preview controller plays its clip once and holds the last frame; when false,
	 * it loops the clip.
	 */
	private boolean geckoPreviewOneShot;

	@Override
	public String geckoIdleAnimationName() {
		return "animation.tormentor.splay";
	}

	@Override
	public void geckoSetPreviewOneShot(boolean once) {
		this.geckoPreviewOneShot = once;
	}
	/**
	 * Three states: null means preview is off, "" means a static preview with no controllers, and
	 * any other value is the clip the preview controller plays.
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
		// A null argument is stored as "", so configuring with null still turns preview on, but in
		// its static form.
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
	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.m_135353_(TormentorTestEntity.class, EntityDataSerializers.f_135035_);
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.m_135353_(TormentorTestEntity.class, EntityDataSerializers.f_135030_);
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.m_135353_(TormentorTestEntity.class, EntityDataSerializers.f_135030_);
	/**
	 * This class only defines, saves and reloads DATA_tormentswitch, DATA_uuid_target and
	 * DATA_big_attack; it never reads them for its own logic.
	 */
	public static final EntityDataAccessor<Integer> DATA_tormentswitch = SynchedEntityData.m_135353_(TormentorTestEntity.class, EntityDataSerializers.f_135028_);
	public static final EntityDataAccessor<String> DATA_uuid_target = SynchedEntityData.m_135353_(TormentorTestEntity.class, EntityDataSerializers.f_135030_);
	public static final EntityDataAccessor<Integer> DATA_big_attack = SynchedEntityData.m_135353_(TormentorTestEntity.class, EntityDataSerializers.f_135028_);
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	private boolean swinging;
	private boolean lastloop;
	private long lastSwing;
	/**
	 * Holds the clip the procedure controller is playing or about to play, where "empty" means
	 * none. On clients it is overwritten from ANIMATION whenever the sequence counter changes.
	 */
	public String animationprocedure = "empty";
	private String procedureControllerRequester = "";

/**
 * True only when this entity moved horizontally since the previous tick.
 */
private boolean ultimateAnimationMoving(boolean reported) {
    return ultimateActualMotion(reported, this.m_20185_() - this.f_19854_, this.m_20186_() - this.f_19855_, this.m_20189_() - this.f_19856_, false);
}

/**
 * Non-finite deltas count as no motion, and the vertical delta only counts when climbing. The test
 * compares squared distance against 1.0E-6, so dx = dz = 0.0008 gives 1.28E-6 and counts as
 * moving.
 */
private static boolean ultimateActualMotion(boolean reported, double horizontalX, double verticalY, double horizontalZ, boolean climbing) {
    if (!Double.isFinite(horizontalX) || !Double.isFinite(verticalY) || !Double.isFinite(horizontalZ)) {
        return false;
    }
    double horizontal = horizontalX * horizontalX + horizontalZ * horizontalZ;
    if (climbing) {
        horizontal += verticalY * verticalY;
    }
    return horizontal > 1.0E-6D;
}

/**
 * Builds the entity on the client from the spawn packet that m_5654_ sends.
 */
public TormentorTestEntity(PlayMessages.SpawnEntity packet, Level world) {
		this(LanvirelModEntities.TORMENTOR_TEST.get(), world);
	}

	public TormentorTestEntity(EntityType<TormentorTestEntity> type, Level world) {
		super(type, world);
		f_21364_ = 0;
		m_21557_(false);
		m_274367_(0.6F);
		m_21530_();
		// A FlyingMoveControl with a maximum turn of 10 and hovering enabled; it pairs with the
		// flying navigation from m_6037_.
		f_21342_ = new FlyingMoveControl(this, 10, true);
	}

	@Override
	protected void m_8097_() {
		super.m_8097_();
		// Every accessor read or written later needs a default here, otherwise reading it fails.
		// The sequence starts at 0, matching portableBuiltinReceived's initial 0, so a freshly
		// spawned client does not replay anything. ANIMATION starts at "undefined", which
		// setAnimation treats as "empty".
		this.f_19804_.m_135372_(PORT_BUILTIN_SEQUENCE, 0);
		this.f_19804_.m_135372_(SHOOT, false);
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
		// Returns a fixed 10F for every pose and size.
		return 10F;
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

	@Override
	public SoundEvent m_7515_() {
		return (SoundEvent) ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("lanvirel:heartbeats"));
	}

	@Override
	public SoundEvent m_7975_(DamageSource ds) {
		return (SoundEvent) ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("lanvirel:heartbeats"));
	}

	@Override
	public SoundEvent m_5592_() {
		// The id has no namespace, so it resolves in the default minecraft namespace, unlike the
		// two lanvirel sounds above.
		return (SoundEvent) ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.generic.death"));
	}
	@Override
	public boolean m_142535_(float l, float d, DamageSource source) {
		// Returns false for any distance, multiplier and source.
		return false;
	}

	/**
	 * Damage is refused, by returning false before the superclass runs, when the source matches
	 * any listed damage type or when m_7640_ yields an arrow, a player, a thrown potion or an area
	 * effect cloud. All other damage goes to the superclass.
	 */
	@Override
	public boolean m_6469_(DamageSource source, float amount) {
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
	@Nullable
	public SpawnGroupData m_6518_(ServerLevelAccessor world, DifficultyInstance difficulty, MobSpawnType reason, @Nullable SpawnGroupData livingdata, @Nullable CompoundTag tag) {
		SpawnGroupData retval = super.m_6518_(world, difficulty, reason, livingdata, tag);
		// Runs after superclass finalization so the procedure sees the set-up entity; the
		// superclass result is returned unchanged.
		TormentorTestOnInitialEntitySpawnProcedure.execute(world, this.m_20185_(), this.m_20186_(), this.m_20189_(), this);
		return retval;
	}

		@Override
		public void m_7380_(CompoundTag compound) {
			super.m_7380_(compound);
			// Saves the texture, the three data entries and the synced animation name. SHOOT and
			// the sequence counter are not saved.
			compound.m_128359_("Texture", this.getTexture());
			compound.m_128405_("Datatormentswitch", this.f_19804_.m_135370_(DATA_tormentswitch));
			compound.m_128359_("Datauuid_target", this.f_19804_.m_135370_(DATA_uuid_target));
			compound.m_128405_("Databig_attack", this.f_19804_.m_135370_(DATA_big_attack));
			compound.m_128359_("AnimationProcedure", this.f_19804_.m_135370_(ANIMATION));
		}

		@Override
		public void m_7378_(CompoundTag compound) {
			super.m_7378_(compound);
			// Each key is restored only if present, so an older tag leaves the defaults in place.
			// ANIMATION is written directly, without touching animationprocedure or the sequence,
			// so a loaded clip is not replayed on clients.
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
	public void m_6075_() {
		// The target check runs on the server before the superclass tick. The client copies
		// animation state after the superclass tick, and the procedure runs on both sides.
		if (!this.m_9236_().m_5776_())
			clearInvalidAttackTarget();
		super.m_6075_();
		if (this.m_9236_().m_5776_()) {
			applyPortableControllerAnimations();
			applyPortableBuiltinAnimation();
		}
		TormentorTestOnEntityTickUpdateProcedure.execute(this.m_9236_(), this.m_20185_(), this.m_20186_(), this.m_20189_(), this);
		this.m_6210_();
	}

	@Override
	public EntityDimensions m_6972_(Pose pose) {
		// Scaling by 1 leaves the superclass dimensions unchanged.
		return super.m_6972_(pose).m_20388_((float)1);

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
		// The argument is ignored and true is always passed on; m_8107_ also re-applies it after
		// each superclass call.
		super.m_20242_(true);
	}

	@Override
	public void m_8107_() {
		super.m_8107_();
		this.m_20242_(true);
	}

	public static void init() {
	}

	public static AttributeSupplier.Builder createAttributes() {
		// Starts from the Mob defaults and overrides seven attribute values.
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
	 * Increments on every accepted setAnimation, so a clip requested again after the one-tick
	 * window still reaches clients as a new request, which comparing the name alone would miss.
	 */
	private static final EntityDataAccessor<Integer> PORT_BUILTIN_SEQUENCE = SynchedEntityData.m_135353_(TormentorTestEntity.class, EntityDataSerializers.f_135028_);
	private int portableBuiltinReceived;
	/**
	 * Tick of the last setAnimation call; Integer.MIN_VALUE means it has never been called.
	 */
	private int portableBuiltinLastRequest = Integer.MIN_VALUE;
	/**
	 * Example: the server's setAnimation moves the sequence from 0 to 1. The client sees 1 ≠ 0,
	 * copies ANIMATION, and clears portablePreviousProcedure so procedurePredicate restarts the
	 * clip even if its name is unchanged.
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
		// Cleared first so a direct call forgets any controller ownership; setControllerAnimation
		// assigns the owner again afterwards.
		this.portableProcedureOwner = "";
		if (animation == null || animation.isBlank() || animation.equals("undefined"))
			animation = "empty";
		// A repeat of the current clip within one tick of the last request is dropped but
		// refreshes the timestamp. Calls at ticks 10, 11 and 12 bump the sequence only at 10,
		// while calls at 10 then 13 (13 − 10 = 3 > 1) restart the clip.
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
	private void applyPortableControllerAnimations() {}

	public void setControllerAnimation(String controller, String animation) {
		if (animation == null || animation.isBlank())
			animation = "empty";
		// Example: controller "a" sets "clip", so the owner becomes "a". An "empty" request from
		// "b" is then ignored, while one from "a", or from a blank or null controller, clears it.
		String slot = controller == null ? "" : controller;
		// An "empty" request from a named controller only clears an animation that controller started
		if (!"empty".equals(animation) || slot.isBlank() || slot.equals(this.portableProcedureOwner)) {
			this.setAnimation(animation);
			this.portableProcedureOwner = slot;
		}
	}

	public String getControllerAnimation(String controller) {
		if (controller == null)
			return this.animationprocedure;
		return this.animationprocedure;
	}
	private static boolean portableFinished(AnimationController<?> controller) {
		return controller.hasAnimationFinished();
	}
	private static void portableReset(AnimationController<?> controller) {
		controller.stop();
		controller.forceAnimationReset();
	}
	private void portablePlay(AnimationController<?> controller, String clip, String mode) {
		// Only "LOOP", "HOLD" and "DEFAULT" are matched; any other mode, including "PLAY_ONCE",
		// plays the clip once.
		var anim = switch (mode) {
			case "LOOP" -> software.bernie.geckolib.core.animation.RawAnimation.begin().thenLoop(clip);
			case "HOLD" -> software.bernie.geckolib.core.animation.RawAnimation.begin().thenPlayAndHold(clip);
			case "DEFAULT" -> software.bernie.geckolib.core.animation.RawAnimation.begin().thenPlay(clip);
			default -> software.bernie.geckolib.core.animation.RawAnimation.begin().then(clip, software.bernie.geckolib.core.animation.Animation.LoopType.PLAY_ONCE);
		};
		controller.setAnimation(anim);
	}

	private PlayState movementPredicate(AnimationState<TormentorTestEntity> event) {
		// Runs only while no procedure clip is set, and the first matching check wins: m_21224_
		// plays the death clip once, then m_6144_ gives fold, m_20142_ gives idle, and otherwise
		// splay loops. Returning STOP leaves the model to the procedure controller.
		if (this.animationprocedure.equals("empty")) {
					if (this.m_21224_()) {
						portablePlay(event.getController(), "animation.tormentor.death", "PLAY_ONCE");
						return PlayState.CONTINUE;
					}
		if (this.m_6144_()) {
						portablePlay(event.getController(), "animation.tormentor.fold", "LOOP");
						return PlayState.CONTINUE;
					}
		if (this.m_20142_()) {
						portablePlay(event.getController(), "animation.tormentor.idle", "LOOP");
						return PlayState.CONTINUE;
					}

				portablePlay(event.getController(), "animation.tormentor.splay", "LOOP");
				return PlayState.CONTINUE;
		}
		return PlayState.STOP;
	}
	private String portablePreviousProcedure = "empty";
	private PlayState procedurePredicate(AnimationState<TormentorTestEntity> event) {
		// "empty" stops and resets the controller. A new name resets it and plays the clip from
		// the start. When the same clip has finished, the name is cleared to "empty" so the
		// movement controller takes over.
		String request = this.animationprocedure;
		if(request.equals("empty")) {
			this.portablePreviousProcedure = "empty";
			portableReset(event.getController());
			return PlayState.STOP;
		} else if(!request.equals(this.portablePreviousProcedure)) {
			portableReset(event.getController());
			portablePlay(event.getController(), request, "DEFAULT");
			this.portablePreviousProcedure = request;
			return PlayState.CONTINUE;
		} else if(portableFinished(event.getController())) {
			this.animationprocedure = "empty";
			this.portablePreviousProcedure = "empty";
			portableReset(event.getController());
			return PlayState.STOP;
		}
		return PlayState.CONTINUE;
	}
	/**
	 * Replaces the superclass death tick. The counter rises once per call and the entity is
	 * removed only at exactly 1300, which is 65 seconds at 20 ticks per second. The procedure then
	 * runs at the same position.
	 */
	protected void m_6153_() {
		++this.f_20919_;
		if (this.f_20919_ == 1300) {
			this.m_142687_(Entity.RemovalReason.KILLED);
			TormentorTestDeathTimeIsReachedProcedure.execute(this.m_9236_(), this.m_20185_(), this.m_20186_(), this.m_20189_());
		}
	}
	public String getSyncedAnimation() {
		return this.f_19804_.m_135370_(ANIMATION);
	}
	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		// In a static preview no controller is added at all; otherwise one "preview" controller
		// with no transition is added. Either way, the normal controllers are skipped.
		if (this.geckoPreviewActive()) {
			if (!this.geckoPreviewStatic()) data.add(new software.bernie.geckolib.core.animation.AnimationController<>(this, "preview", 0, event -> event.setAndContinue(this.geckoPreviewOneShot
					? software.bernie.geckolib.core.animation.RawAnimation.begin().thenPlayAndHold(this.geckoPreviewAnimation)
					: software.bernie.geckolib.core.animation.RawAnimation.begin().thenLoop(this.geckoPreviewAnimation))));
			return;
		}
		// Both controllers use a 60-tick transition and share the particle handler.
		data.add(new AnimationController<>(this, "movement", 60, this::movementPredicate)
				.setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new AnimationController<>(this, "procedure", 60, this::procedurePredicate)
				.setParticleKeyframeHandler(this::spawnKeyframeParticle));
	}
	/**
	 * A concurrent set, so each unknown effect id is warned about once per run across all
	 * instances and threads.
	 */
	private static final java.util.Set<String> UNKNOWN_PARTICLE_EFFECTS = java.util.concurrent.ConcurrentHashMap.newKeySet();

	private void spawnKeyframeParticle(ParticleKeyframeEvent<TormentorTestEntity> event) {
		String effect = event.getKeyframeData().getEffect();
		ResourceLocation effectLoc = ResourceLocation.m_135820_(effect);
		// A null parse result and an id that is not a SimpleParticleType both fall through to the
		// warning. Valid particles spawn at mid-height with zero velocity.
		if (effectLoc != null && BuiltInRegistries.f_257034_.m_7745_(effectLoc) instanceof SimpleParticleType type) {
			this.m_9236_().m_7106_(type, this.m_20185_(), this.m_20186_() + this.m_20206_() * 0.5, this.m_20189_(), 0, 0, 0);
		} else if (UNKNOWN_PARTICLE_EFFECTS.add(effect)) {
			net.lanvirel.LanvirelMod.LOGGER.warn("Particle keyframe effect \"{}\" in TormentorTest animations is not a registered particle id, so nothing is spawned", effect);
		}
	}
	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}
	public int tintArgb() {
		// Opaque white: colour 0xffffff with alpha 1.0.
		return net.lanvirel.client.renderer.EntityTint.pack(0xffffff, 1.0D);
	}

private LivingEntity lastDeadAttackTarget;
private int deadAttackTargetTicks;

private void clearInvalidAttackTarget() {
    LivingEntity target = this.m_5448_();
    // A player matching m_7500_ or m_5833_ is dropped at once and resets the counter.
    if (target instanceof Player player && (player.m_7500_() || player.m_5833_())) {
        this.lastDeadAttackTarget = null;
        this.deadAttackTargetTicks = 0;
        this.m_6710_(null);
        return;
    }
    // A target matching m_21224_ is dropped on its third consecutive tick: ticks t, t+1 and t+2
    // take the counter to 1, 2 and 3. A different such target restarts the count, and the count
    // stops at 3.
    if (target != null && target.m_21224_()) {
        if (target != this.lastDeadAttackTarget) {
            this.lastDeadAttackTarget = target;
            this.deadAttackTargetTicks = 0;
        }
        if (this.deadAttackTargetTicks < 3) this.deadAttackTargetTicks++;
        if (this.deadAttackTargetTicks >= 3) this.m_6710_(null);
        return;
    }
    // Any other target, or no target, resets the counter so the next occurrence starts from zero.
    this.lastDeadAttackTarget = null;
    this.deadAttackTargetTicks = 0;
}

}
