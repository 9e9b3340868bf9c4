/*
 * Defines a flying, persistent monster animated through GeckoLib with two layers: a movement
 * controller that picks a looping pose from the entity's state, and a procedure controller that
 * plays a one-shot animation requested by name. Requests go through setAnimation or
 * setControllerAnimation, which write the name and bump a sequence counter in synced data. On the
 * client each tick, applyPortableBuiltinAnimation copies that name into animationprocedure; the
 * procedure controller plays it once and then resets it to "empty", which lets the movement
 * controller resume. A preview mode replaces both controllers. External procedures run at spawn,
 * every tick and when the death timer ends, and many kinds of damage are refused.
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

public class TormentorT5Entity extends Monster implements GeckoPreviewEntity, GeoEntity, IdleAnimationAccess {
	@Override
	public String geckoIdleAnimationName() {
		return "animation.tormentor.splay";
	}

	/**
	 * In preview mode, true plays the preview animation once and holds its last frame; false loops
	 * it.
	 */
	private boolean geckoPreviewOneShot;

	public void geckoSetPreviewOneShot(boolean oneShot) {
		this.geckoPreviewOneShot = oneShot;
	}

	/**
	 * Three states: null means preview is off, "" means a static preview with no controller, and
	 * any other value names the animation the preview controller plays.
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
		// A null request still turns preview on, as a static preview, because it is stored as ""
		// rather than null.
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

	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.m_135353_(TormentorT5Entity.class, EntityDataSerializers.f_135035_);
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.m_135353_(TormentorT5Entity.class, EntityDataSerializers.f_135030_);
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.m_135353_(TormentorT5Entity.class, EntityDataSerializers.f_135030_);
	public static final EntityDataAccessor<Integer> DATA_tormentswitch = SynchedEntityData.m_135353_(TormentorT5Entity.class, EntityDataSerializers.f_135028_);
	public static final EntityDataAccessor<String> DATA_uuid_target = SynchedEntityData.m_135353_(TormentorT5Entity.class, EntityDataSerializers.f_135030_);
	public static final EntityDataAccessor<Integer> DATA_big_attack = SynchedEntityData.m_135353_(TormentorT5Entity.class, EntityDataSerializers.f_135028_);
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	private boolean swinging;
	private boolean lastloop;
	private long lastSwing;
	public String animationprocedure = "empty";
	private String procedureControllerRequester = "";
	/**
	 * Compares the current position with the previous-tick fields and ignores vertical motion, so
	 * an entity that only rises or falls counts as not moving. The movingFlag argument does not
	 * affect the result.
	 */
	private boolean ultimateAnimationMoving(boolean movingFlag) {
    return ultimateActualMotion(
        movingFlag,
        this.m_20185_() - this.f_19854_,
        this.m_20186_() - this.f_19855_,
        this.m_20189_() - this.f_19856_,
        false
    );
}

/**
 * Returns true only when all three deltas are finite and the squared distance exceeds 1e-6. With
 * includeVertical false, dy is only checked for finiteness. Example: dx=0.001, dz=0 gives exactly
 * 1e-6, which is not greater, so the result is false; dx=0.002 gives 4e-6, which is true.
 */
private static boolean ultimateActualMotion(boolean movingFlag, double dx, double dy, double dz, boolean includeVertical) {
    double horizontalMove = dx * dx + dz * dz;
    double threeDMove = horizontalMove + (includeVertical ? dy * dy : 0);

    return Double.isFinite(dx)
        && Double.isFinite(dy)
        && Double.isFinite(dz)
        && threeDMove > 0.000001;
}

	public TormentorT5Entity(PlayMessages.SpawnEntity packet, Level world) {
		this(LanvirelModEntities.TORMENTOR_T_5.get(), world);
	}

	public TormentorT5Entity(EntityType<TormentorT5Entity> type, Level world) {
		super(type, world);
		// No experience reward, AI left enabled, a step height of 0.6, and persistence required so
		// the mob is kept.
		f_21364_ = 0;
		m_21557_(false);
		this.m_274367_(0.6f);
		this.m_21530_();
		// Replaces the default move control with a FlyingMoveControl that has a turn limit of 10
		// and hovers in place. This pairs with the FlyingPathNavigation from m_6037_ and with
		// gravity being forced off.
		this.f_21342_ = new FlyingMoveControl(this, 10, true);
	}

	@Override
	protected void m_8097_() {
		super.m_8097_();
		// Every synced accessor must be defined here with a default before any get or set, or the
		// synced data lookup fails. PORT_BUILTIN_SEQUENCE starts at 0, matching
		// portableBuiltinReceived, so a new client does not replay an animation at first.
		this.f_19804_.m_135372_(PORT_BUILTIN_SEQUENCE, 0);
		this.f_19804_.m_135372_(SHOOT, false);
		this.f_19804_.m_135372_(ANIMATION, "undefined");
		this.f_19804_.m_135372_(TEXTURE, "tormentor");
		this.f_19804_.m_135372_(DATA_tormentswitch, 0);
		this.f_19804_.m_135372_(DATA_uuid_target, "none");
		this.f_19804_.m_135372_(DATA_big_attack, 0);
};

	public void setTexture(String texture) {
		this.f_19804_.m_135381_(TEXTURE, texture);
	}

	public String getTexture() {
		return this.f_19804_.m_135370_(TEXTURE);
	}

	@Override
	protected float m_6431_(Pose p_21131_, EntityDimensions p_21132_) {
		// Eye height is fixed at 10 for every pose and size.
		return 10.0f;
	};

	@Override
	public Packet<ClientGamePacketListener> m_5654_() {
		return NetworkHooks.getEntitySpawningPacket(this);
	}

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

	
	/**
	 * Returns false at every distance, so distance from players never makes this mob a despawn
	 * candidate.
	 */
	public boolean m_6785_(double distanceToClosestPlayer) {
		return false;
	}

	public SoundEvent m_7515_() {
		return (SoundEvent) ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("lanvirel:heartbeats"));
	}

	public SoundEvent m_7975_(DamageSource ds) {
		return (SoundEvent) ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("lanvirel:heartbeats"));
	}

	public SoundEvent m_5592_() {
		return (SoundEvent) ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.generic.death"));
	}

	public boolean m_142535_(float fallDistance, float multiplier, DamageSource source) {
		return false;
	}

	/**
	 * Refuses damage in two ways: by the type of the source entity (arrows, players, thrown
	 * potions, effect clouds) and by any of the eleven listed damage types. Only damage that
	 * passes every check reaches the normal handling.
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
	public SpawnGroupData m_6518_(ServerLevelAccessor world, DifficultyInstance difficulty, MobSpawnType reason, @Nullable SpawnGroupData livingdata, @Nullable CompoundTag tag) {
		SpawnGroupData retval = super.m_6518_(world, difficulty, reason, livingdata, tag);
		// Runs after the base spawn setup, so the procedure sees the entity already placed and
		// initialised; the base result is returned unchanged.
		TormentorTestOnInitialEntitySpawnProcedure.execute(world, this.m_20185_(), this.m_20186_(), this.m_20189_(), TormentorT5Entity.this);
		return retval;
	}

	@Override
	public void m_7380_(CompoundTag compound) {
		super.m_7380_(compound);
		// Saves the texture, the two integer fields, the target string and the current synced
		// animation name. The sequence counter is not saved, so after a reload it starts again at
		// its default of 0.
		compound.m_128359_("Texture", this.getTexture());
		compound.m_128405_("Datatormentswitch", this.f_19804_.m_135370_(DATA_tormentswitch));
		compound.m_128359_("Datauuid_target", this.f_19804_.m_135370_(DATA_uuid_target));
		compound.m_128405_("Databig_attack", this.f_19804_.m_135370_(DATA_big_attack));
		compound.m_128359_("AnimationProcedure", this.f_19804_.m_135370_(ANIMATION));
	}

	@Override
	public void m_7378_(CompoundTag compound) {
		super.m_7378_(compound);
		// Each key is optional. A missing key keeps the default set in m_8097_, so data saved
		// without a key still loads.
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
		// Target cleanup runs only on the server, before the base tick; animation syncing runs
		// only on the client, after it. The tick procedure runs on both sides.
		if (!this.m_9236_().m_5776_()) {
			this.clearInvalidAttackTarget();
		}
		super.m_6075_();
		if (this.m_9236_().m_5776_()) {
			this.applyPortableControllerAnimations();
			this.applyPortableBuiltinAnimation();
		}
		TormentorTestOnEntityTickUpdateProcedure.execute(this.m_9236_(), this.m_20185_(), this.m_20186_(), this.m_20189_(), this);
		// Runs after the tick procedure, so any change that procedure makes is picked up in the
		// same tick.
		this.m_6210_();
	}

	@Override
	public EntityDimensions m_6972_(Pose pose) {
		return super.m_6972_(pose).m_20388_(1f);
	}

	public boolean m_6094_() {
		return false;
	}

	protected void m_7324_(Entity entityIn) {
	}

	protected void m_6138_() {
	}

	protected void m_7840_(double y, boolean onGroundIn, BlockState state, BlockPos pos) {
	}

	// Gravity stays off no matter what is requested.
	@Override
	public void m_20242_(boolean ignored) {
		// Ignores the argument and always passes true, so no caller can turn gravity back on.
		super.m_20242_(true);
	}

	@Override
	public void m_8107_() {
		super.m_8107_();
		// Reapplies no-gravity on every AI step, after the base logic.
		this.m_20242_(true);
	}

	public static void init() {
	}

	 public static AttributeSupplier.Builder createAttributes() {
  // Starts from the base Mob attribute set and overrides seven of its values.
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
	private static final EntityDataAccessor<Integer> PORT_BUILTIN_SEQUENCE =
  SynchedEntityData.m_135353_(TormentorT5Entity.class, EntityDataSerializers.f_135028_);
	/**
	 * Last sequence value this client acted on; it starts at 0 to match the synced default.
	 */
	private int portableBuiltinReceived;
	/**
	 * Tick of the last setAnimation call. Integer.MIN_VALUE marks that no request has been made
	 * yet, so the first request is never treated as a repeat.
	 */
	private int portableBuiltinLastRequest = Integer.MIN_VALUE;
	
	/**
	 * Acts only when the synced sequence changes, so the same name requested twice still restarts.
	 * Example: received is 0, the server bumps to 1, the client copies ANIMATION and clears
	 * portablePreviousProcedure, which makes procedurePredicate start it from the beginning.
	 */
	public void applyPortableBuiltinAnimation() {
		int seq = this.f_19804_.m_135370_(PORT_BUILTIN_SEQUENCE);
		if (seq != this.portableBuiltinReceived) {
			this.portableBuiltinReceived = seq;
			this.animationprocedure = this.f_19804_.m_135370_(ANIMATION);
			this.portablePreviousProcedure = "empty";
		}
	}

	public void setAnimation(String animation) {
		this.portableProcedureOwner = "";
		// "undefined" is the synced default from m_8097_, so it is treated like no animation.
		if (animation == null || animation.isBlank() || animation.equals("undefined"))
			animation = "empty";
		// The same animation requested again within a tick is not restarted.
		if (animation.equals(this.animationprocedure)
			&& this.portableBuiltinLastRequest != Integer.MIN_VALUE
			&& this.f_19797_ - this.portableBuiltinLastRequest <= 1) {
			// Updating the stamp even on a skipped request means a caller that repeats the request
			// every tick keeps it from restarting. Example: requests at ticks 100 and 101 play
			// once, and a request at tick 103 restarts it.
			this.portableBuiltinLastRequest = this.f_19797_;
			return;
		}
		this.portableBuiltinLastRequest = this.f_19797_;
		this.animationprocedure = animation;
		this.portablePreviousProcedure = "empty";
		this.f_19804_.m_135381_(ANIMATION, animation);
		// The counter is bumped even when the name is unchanged; that change is the only signal
		// clients use to restart.
		this.f_19804_.m_135381_(PORT_BUILTIN_SEQUENCE, this.f_19804_.m_135370_(PORT_BUILTIN_SEQUENCE) + 1);
	}

	public void setControllerAnimation(String controller, String animation) {
		if (animation == null || animation.isBlank())
			animation = "empty";
		// A null controller is treated as "", an anonymous caller that may always clear.
		String owner = controller == null ? "" : controller;
		switch (owner) {
		}
		// Only the controller that started the animation may clear it.
		if ("empty".equals(animation) && !owner.isBlank() && !owner.equals(this.portableProcedureOwner))
			return;
		// setAnimation clears the owner first, so the owner is set only afterwards. A blocked
		// clear returns before either step.
		this.setAnimation(animation);
		this.portableProcedureOwner = owner;
	}

	/**
	 * Every controller name, and null, gets the same shared animationprocedure value.
	 */
	public String getControllerAnimation(String controller) {
		if (controller == null)
			return this.animationprocedure;
		switch (controller) {
		}
		return this.animationprocedure;
	}

	private void applyPortableControllerAnimations() {
	}

	private static boolean portableFinished(AnimationController<?> controller) {
		return controller.hasAnimationFinished();
	}

	private static void portableReset(AnimationController<?> controller) {
		// Stops the controller and forces a reset, so the next setAnimation starts from frame zero
		// instead of blending from the old state.
		controller.stop();
		controller.forceAnimationReset();
	}

	private void portablePlay(AnimationController<?> controller, String animation, String mode) {
		// "HOLD" keeps the last frame, "LOOP" repeats, and "DEFAULT" plays once. Any other string,
		// such as the "PLAY_ONCE" passed for the death animation, reaches the default branch and
		// plays once.
		RawAnimation raw = switch (mode) {
			case "HOLD" -> RawAnimation.begin().thenPlayAndHold(animation);
			case "LOOP" -> RawAnimation.begin().thenLoop(animation);
			case "DEFAULT" -> RawAnimation.begin().thenPlay(animation);
			default -> RawAnimation.begin().then(animation, Animation.LoopType.PLAY_ONCE);
		};
		controller.setAnimation(raw);
	}

	/**
	 * Yields to the procedure layer while a named animation is active. Otherwise it checks the
	 * states in this order: dying, then m_6144_, then m_20142_, and falls back to the looping
	 * "splay" pose. The first match wins.
	 */
	private PlayState movementPredicate(AnimationState<TormentorT5Entity> event) {
		if (!this.animationprocedure.equals("empty"))
			return PlayState.STOP;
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

	/**
	 * The procedure animation this client last started. Setting it to "empty" forces the next
	 * predicate call to restart the current name.
	 */
	private String portablePreviousProcedure = "empty";

	/**
	 * Works as a small state machine. "empty" stops and resets. A new name resets the controller
	 * and plays the animation once. A finished animation clears animationprocedure back to
	 * "empty", which hands control back to movementPredicate on its next call.
	 */
	private PlayState procedurePredicate(AnimationState<TormentorT5Entity> event) {
		String animation = this.animationprocedure;
		if (animation.equals("empty")) {
			this.portablePreviousProcedure = "empty";
			portableReset(event.getController());
			return PlayState.STOP;
		}
		if (!animation.equals(this.portablePreviousProcedure)) {
			portableReset(event.getController());
			portablePlay(event.getController(), animation, "DEFAULT");
			this.portablePreviousProcedure = animation;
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
		// Counts death ticks. At exactly 1300 (65 seconds at 20 ticks per second) the entity is
		// removed as killed, and the death procedure runs at its last position.
		++this.f_20919_;
		if (this.f_20919_ == 1300) {
			this.m_142687_(Entity.RemovalReason.KILLED);
			TormentorTestDeathTimeIsReachedProcedure.execute(this.m_9236_(), this.m_20185_(), this.m_20186_(), this.m_20189_());
		}
	}

	public String getSyncedAnimation() {
		return this.f_19804_.m_135370_(ANIMATION);
	}

	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		// In preview mode only the preview controller is added, or none for a static preview. The
		// movement and procedure controllers are never registered, so the synced animation state
		// has no effect there.
		if (this.geckoPreviewActive()) {
			if (!this.geckoPreviewStatic()) {
				data.add(new AnimationController<>(this, "preview", 0, event -> event.setAndContinue(
						this.geckoPreviewOneShot ? RawAnimation.begin().thenPlayAndHold(this.geckoPreviewAnimation) : RawAnimation.begin().thenLoop(this.geckoPreviewAnimation))));
			}
			return;
		}
		// Both normal controllers blend over 60 ticks, and both share one particle keyframe
		// handler.
		data.add(new AnimationController<>(this, "movement", 60, this::movementPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new AnimationController<>(this, "procedure", 60, this::procedurePredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
	}
	/**
	 * Shared across all instances and safe for concurrent adds, so each unknown effect string is
	 * logged only once per run.
	 */
	private static final Set<String> UNKNOWN_PARTICLE_EFFECTS = ConcurrentHashMap.newKeySet();
	/**
	 * The dead target being timed by clearInvalidAttackTarget, so a change of target restarts the
	 * count.
	 */
	private LivingEntity lastDeadAttackTarget;
	private int deadAttackTargetTicks;
	private void spawnKeyframeParticle(ParticleKeyframeEvent<TormentorT5Entity> event) {
		String effect = event.getKeyframeData().getEffect();
		// An effect string that does not parse gives null and falls to the warning branch.
		ResourceLocation id = ResourceLocation.m_135820_(effect);
		// Only particle types that need no extra parameters can be spawned this way. They appear
		// at half the entity's height with zero velocity. A registered id of any other particle
		// type is also treated as unknown.
		if (id != null && BuiltInRegistries.f_257034_.m_7745_(id) instanceof SimpleParticleType particle) {
			this.m_9236_().m_7106_(particle, this.m_20185_(), this.m_20186_() + this.m_20206_() * 0.5, this.m_20189_(), 0.0, 0.0, 0.0);
		} else if (UNKNOWN_PARTICLE_EFFECTS.add(effect)) {
			LanvirelMod.LOGGER.warn("Particle keyframe effect \"{}\" in TormentorT5 animations is not a registered particle id, so nothing is spawned", effect);
		}
	}
	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}

	public int tintArgb() {
		// Fully opaque white, which leaves the texture colours unchanged.
		return EntityTint.pack(0xFFFFFF, 1.0);
	}

	// Drops creative or spectator targets at once, and dead targets after a few ticks.
	private void clearInvalidAttackTarget() {
		LivingEntity target = this.m_5448_();
		// Creative or spectator players are dropped in the same call, and the dead-target timer
		// resets.
		if (target instanceof Player player && (player.m_7500_() || player.m_5833_())) {
			this.lastDeadAttackTarget = null;
			this.deadAttackTargetTicks = 0;
			this.m_6710_(null);
			return;
		}
		// A missing or living target clears the timer so a later death starts counting from zero.
		if (target == null || !target.m_21224_()) {
			this.lastDeadAttackTarget = null;
			this.deadAttackTargetTicks = 0;
			return;
		}
		if (target != this.lastDeadAttackTarget) {
			this.lastDeadAttackTarget = target;
			this.deadAttackTargetTicks = 0;
		}
		// The counter stops at 3. Example: a dead target seen on three ticks in a row counts 1, 2,
		// 3 and is cleared on the third; a new dead target restarts at 0 and then counts to 1.
		if (this.deadAttackTargetTicks < 3) {
			this.deadAttackTargetTicks++;
		}
		if (this.deadAttackTargetTicks >= 3) {
			this.m_6710_(null);
		}
	}

}
