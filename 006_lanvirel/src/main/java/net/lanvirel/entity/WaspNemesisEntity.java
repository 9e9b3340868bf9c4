/*
 * Defines a GeckoLib-animated hostile monster whose animations, damage intake and targeting are
 * tuned around shared state. Server code requests a one-off animation through setAnimation, which
 * writes the name into ANIMATION and bumps PORT_BUILTIN_SEQUENCE. Each client tick compares that
 * counter and copies the name into animationprocedure, which the procedure controller plays and
 * which silences the movement controller. Damage passes a type filter, then one of two immunity
 * windows whose length comes from GlobalDamageImmunityProcedure, then a cap of 60 above
 * absorption. A preview mode replaces all three controllers with a single one.
 */
package net.lanvirel.entity;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.lanvirel.LanvirelMod;
import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.procedures.GlobalDamageImmunityProcedure;
import net.lanvirel.procedures.WaspNemesisHitboxProcedure;
import net.lanvirel.procedures.WaspNemesisOnEntityTickUpdateProcedure;
import net.lanvirel.procedures.WaspNemesisOnInitialEntitySpawnProcedure;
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
import net.minecraft.tags.DamageTypeTags;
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
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.WebBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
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

public class WaspNemesisEntity extends Monster implements GeckoPreviewEntity, GeoEntity, IdleAnimationAccess {

	@Override
	public String geckoIdleAnimationName() {
		return "animation.wasp_nemesis.idle";
	}

	@Override
	public void geckoSetPreviewOneShot(boolean oneShot) {
		this.geckoPreviewOneShot = oneShot;
	}


private boolean geckoPreviewOneShot = false;

	/**
	 * Null means preview is off; "" means preview is on with no controller at all; any other value
	 * is the animation the preview controller plays.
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
	public void geckoPreviewConfigure(String animationName) {
		// A null name still turns preview on, as a static one, because it is stored as "" rather
		// than null.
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
	 * DATA_size defaults to 18 and is saved under "Datasize"; nothing shown here reads it besides
	 * save and load.
	 */
	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.<Boolean>m_135353_(WaspNemesisEntity.class, EntityDataSerializers.f_135035_);
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.<String>m_135353_(WaspNemesisEntity.class, EntityDataSerializers.f_135030_);
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.<String>m_135353_(WaspNemesisEntity.class, EntityDataSerializers.f_135030_);
	public static final EntityDataAccessor<Integer> DATA_size = SynchedEntityData.<Integer>m_135353_(WaspNemesisEntity.class, EntityDataSerializers.f_135028_);
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	/**
	 * swinging and lastSwing form a latch that stays set for 7 game-time ticks after a swing is
	 * seen.
	 */
	private boolean swinging;
	private boolean lastloop;
	private long lastSwing;
	/**
	 * "empty" means no procedure animation is requested; any other value is an animation name for
	 * the procedure controller.
	 */
	public String animationprocedure = "empty";

	private String procedureControllerRequester = "";

	private boolean ultimateAnimationMoving(boolean geckoIsMoving) {
		return ultimateActualMotion(geckoIsMoving, this.m_20185_() - this.f_19854_, this.m_20186_() - this.f_19855_, this.m_20189_() - this.f_19856_, false);
	}

	/**
	 * Non-finite deltas count as not moving. Vertical motion counts only when flying is true, and
	 * every shown caller passes false. With a threshold of 1.0E-6 on the squared distance, deltaX
	 * 0.001 with deltaZ 0 gives exactly 1.0E-6 and is not movement.
	 */
	private static boolean ultimateActualMotion(boolean geckoIsMoving, double deltaX, double deltaY, double deltaZ, boolean flying) {
		if (!Double.isFinite(deltaX) || !Double.isFinite(deltaY) || !Double.isFinite(deltaZ))
			return false;
		double horizontal = deltaX * deltaX + deltaZ * deltaZ;
		double movementSquared = flying ? horizontal + deltaY * deltaY : horizontal;
		return movementSquared > 1.0E-6;
	}

	/**
	 * The packet contents are ignored; the entity is rebuilt from the registered type.
	 */
	public WaspNemesisEntity(PlayMessages.SpawnEntity packet, Level world) {
		this(LanvirelModEntities.WASP_NEMESIS.get(), world);
	}

	public WaspNemesisEntity(EntityType<WaspNemesisEntity> type, Level world) {
		super(type, world);
		f_21364_ = 140;
		m_21557_(false);
		m_274367_(0.6f);
	}

	@Override
	protected void m_8097_() {
		super.m_8097_();
		// The sequence starts at 0, matching portableBuiltinReceived, so a fresh client does not
		// treat the default ANIMATION as a new request.
		this.f_19804_.m_135372_(PORT_BUILTIN_SEQUENCE, 0);
		this.f_19804_.m_135372_(SHOOT, false);
		this.f_19804_.m_135372_(ANIMATION, "undefined");
		this.f_19804_.m_135372_(TEXTURE, "wasp_nemesis");
		this.f_19804_.m_135372_(DATA_size, 18);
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
		this.f_21346_.m_25352_(1, new NearestAttackableTargetGoal(this, Player.class, false, false));
		this.f_21346_.m_25352_(2, (new HurtByTargetGoal(this)).m_26044_());
		this.f_21346_.m_25352_(3, new NearestAttackableTargetGoal(this, SpiderGoliathEntity.class, false, false));
		// The anonymous subclass returns a fixed 9 from m_6639_ in place of the size-based value.
		this.f_21345_.m_25352_(4, new MeleeAttackGoal(this, 1.2, true) {
			@Override
			protected double m_6639_(LivingEntity entity) {
				return 9;
			}
		});
		this.f_21345_.m_25352_(5, new FloatGoal(this));
	}

	@Override
	public MobType m_6336_() {
		return MobType.f_21642_;
	}

	@Override
	public SoundEvent m_7975_(DamageSource ds) {
		return ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("lanvirel:creepy_arthropod_large"));
	}

	@Override
	public boolean m_6469_(DamageSource damagesource, float amount) {
		// The five listed damage types, plus any damage whose direct entity is a thrown potion or
		// an effect cloud, are refused before any immunity-window state is touched.
		if (damagesource.m_276093_(DamageTypes.f_268631_))
			return false;
		if (damagesource.m_7640_() instanceof ThrownPotion || damagesource.m_7640_() instanceof AreaEffectCloud)
			return false;
		if (damagesource.m_276093_(DamageTypes.f_268671_))
			return false;
		if (damagesource.m_276093_(DamageTypes.f_268585_))
			return false;
		if (damagesource.m_276093_(DamageTypes.f_268722_))
			return false;
		if (damagesource.m_276093_(DamageTypes.f_268565_))
			return false;
		return this.ultimateDamageHit(damagesource, amount);
	}

	@Override
	public SpawnGroupData m_6518_(ServerLevelAccessor world, DifficultyInstance difficulty, MobSpawnType reason, @Nullable SpawnGroupData livingdata, @Nullable CompoundTag tag) {
		SpawnGroupData retval = super.m_6518_(world, difficulty, reason, livingdata, tag);
		// The procedure runs after the superclass setup, and the superclass result is returned
		// unchanged.
		WaspNemesisOnInitialEntitySpawnProcedure.execute(this);
		return retval;
	}

	@Override
	public void m_7380_(CompoundTag compound) {
		super.m_7380_(compound);
		compound.m_128359_("Texture", (String) this.getTexture());
		compound.m_128405_("Datasize", this.f_19804_.m_135370_(DATA_size));
		compound.m_128359_("AnimationProcedure", this.f_19804_.m_135370_(ANIMATION));
	}

	@Override
	public void m_7378_(CompoundTag compound) {
		super.m_7378_(compound);
		// Only keys that are present overwrite values, so missing keys leave the registered
		// defaults. The saved animation restores only the synced value, not the sequence counter.
		if (compound.m_128441_("Texture"))
			this.setTexture(compound.m_128461_("Texture"));
		if (compound.m_128441_("AnimationProcedure"))
			this.f_19804_.m_135381_(ANIMATION, compound.m_128461_("AnimationProcedure"));
		if (compound.m_128441_("Datasize"))
			this.f_19804_.m_135381_(DATA_size, compound.m_128451_("Datasize"));
	}

	@Override
	public void m_6075_() {
		// On the server, stale targets are dropped before the superclass tick so that AI in that
		// tick never sees them. The client applies synced animations after it. The tick procedure
		// runs on both sides, and m_6210_ comes last, so this tick's hitbox procedure result takes
		// effect.
		if (!this.m_9236_().m_5776_())
			this.clearInvalidAttackTarget();
		super.m_6075_();
		if (this.m_9236_().m_5776_()) {
			this.applyPortableControllerAnimations();
			this.applyPortableBuiltinAnimation();
		}
		WaspNemesisOnEntityTickUpdateProcedure.execute(this.m_9236_(), this.m_20185_(), this.m_20186_(), this.m_20189_(), this);
		this.m_6210_();
	}

	@Override
	public EntityDimensions m_6972_(Pose pose) {
		Level world = this.m_9236_();
		double x = this.m_20185_();
		double y = this.m_20186_();
		double z = this.m_20189_();
		Entity entity = this;
		// The base dimensions for the pose are scaled by WaspNemesisHitboxProcedure's result, cast
		// to float.
		return super.m_6972_(pose).m_20388_((float) WaspNemesisHitboxProcedure.execute(entity));
	}

	public static void init() {
	}

	public static AttributeSupplier.Builder createAttributes() {
		// Starts from the Mob defaults and overrides seven attributes with fixed values.
		AttributeSupplier.Builder builder = Mob.m_21552_();
		builder = builder.m_22268_(Attributes.f_22279_, 0);
		builder = builder.m_22268_(Attributes.f_22276_, 250);
		builder = builder.m_22268_(Attributes.f_22284_, 3);
		builder = builder.m_22268_(Attributes.f_22281_, 19);
		builder = builder.m_22268_(Attributes.f_22277_, 50);
		builder = builder.m_22268_(Attributes.f_22278_, 0.3);
		builder = builder.m_22268_(Attributes.f_22282_, 0.4);
		return builder;
	}

	private String portableProcedureOwner = "";
	/**
	 * The server increments this counter once for each accepted setAnimation call; clients react
	 * only when it differs from the last value they saw.
	 */
	private static final EntityDataAccessor<Integer> PORT_BUILTIN_SEQUENCE = SynchedEntityData.m_135353_(WaspNemesisEntity.class, EntityDataSerializers.f_135028_);
	private int portableBuiltinReceived;
	/**
	 * Integer.MIN_VALUE marks "no request yet", which disables duplicate suppression for the first
	 * call.
	 */
	private int portableBuiltinLastRequest = Integer.MIN_VALUE;
	private boolean portableAttackPlaying;


	/**
	 * Example: the server requests "a" and the sequence goes from 0 to 1. The client sees 1 ≠ 0,
	 * copies "a" into animationprocedure and resets portablePreviousProcedure, so the procedure
	 * controller restarts even if "a" was already playing.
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
		this.portableProcedureOwner = "";
		// Null, blank and "undefined" requests all collapse into "empty", which stops the
		// procedure animation.
		if (animation == null || animation.isBlank() || animation.equals("undefined")) animation = "empty";

		// A repeat of the current name within one tick of the last request only refreshes the
		// timestamp, so calling this every tick does not restart the animation. Requests at ticks
		// 100, 101 and 102 sync once; after a gap, 104 following 102 restarts it.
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

	private void applyPortableControllerAnimations() {
	}

	public void setControllerAnimation(String controller, String animation) {
		if (animation == null || animation.isBlank()) animation = "empty";
		// The controller name never selects a different channel, since only the default branch
		// exists. An "empty" request from a named requester that does not own the current
		// animation is ignored, so one requester cannot cancel another's. setAnimation clears the
		// owner and the requester then takes ownership.
		String requester = controller == null ? "" : controller; String r_key = requester; switch (r_key == null ? "" : r_key) { default: { if ("empty".equals(animation) && !requester.isBlank() && !requester.equals(this.portableProcedureOwner)) return; this.setAnimation(animation); this.portableProcedureOwner = requester; return; }
		}
	}

	public String getControllerAnimation(String controller) {
		// Every controller name, including null, reads the same single animationprocedure.
		if (controller == null) return this.animationprocedure; String controller_key = controller; switch (controller_key == null ? "" : controller_key) { default: { return this.animationprocedure; } }
	}

	private static boolean portableFinished(final AnimationController<?> controller) { return controller.hasAnimationFinished();
	}
	private static void portableReset(final AnimationController<?> controller) { controller.stop();
		controller.forceAnimationReset();
	}
	/**
	 * "LOOP", "HOLD" and "DEFAULT" map to their RawAnimation builders; any other string, such as
	 * "PLAY_ONCE", plays the animation once.
	 */
	private void portablePlay(final AnimationController<?> controller, final String animation, final String behavior) { final RawAnimation playAnimation = switch (behavior) { case "LOOP" -> RawAnimation.begin().thenLoop(animation); case "HOLD" -> RawAnimation.begin().thenPlayAndHold(animation); case "DEFAULT" -> RawAnimation.begin().thenPlay(animation); default -> RawAnimation.begin().then(animation, Animation.LoopType.PLAY_ONCE);
		}; controller.setAnimation(playAnimation);
	}

	/**
	 * Precedence: a requested procedure animation stops this controller; otherwise death plays
	 * once, airborne or horizontally moving plays the flying loop, and anything else idles.
	 */
	private PlayState movementPredicate(AnimationState<WaspNemesisEntity> event) {
		if (!animationprocedure.equals("empty"))
			return PlayState.STOP;
		if (this.m_21224_()) {
			portablePlay(event.getController(), "animation.wasp_nemesis.death", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		if (!this.m_20096_()) {
			portablePlay(event.getController(), "animation.wasp_nemesis.flying", "LOOP");
			return PlayState.CONTINUE;
		}
		if (ultimateAnimationMoving(event.isMoving())) {
			portablePlay(event.getController(), "animation.wasp_nemesis.flying", "LOOP");
			return PlayState.CONTINUE;
		}

		portablePlay(event.getController(), "animation.wasp_nemesis.idle", "LOOP");
		return PlayState.CONTINUE;
	}

	private PlayState attackingPredicate(AnimationState<WaspNemesisEntity> event) {
		// m_21324_ above 0 opens the latch at the current game time; it closes once 7 game-time
		// ticks have passed, e.g. a swing at 1000 clears at 1007.
		if (this.m_21324_(event.getPartialTick()) > 0 && !this.swinging) {
			this.swinging = true;
			this.lastSwing = this.m_9236_().m_46467_();
		}
		if (this.swinging && this.lastSwing + 7 <= this.m_9236_().m_46467_())
			this.swinging = false;
		// A started attack animation is never cut short. Once it finishes, the controller is
		// reset, and if the latch is still set the attack replays from the start.
		if (portableAttackPlaying && !portableFinished(event.getController()))
			return PlayState.CONTINUE;
		if (portableAttackPlaying) { portableAttackPlaying = false; portableReset(event.getController()); }
		if (this.swinging) {
			portableAttackPlaying = true;
			portableReset(event.getController());
			portablePlay(event.getController(), "animation.wasp_nemesis.attacking", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		return PlayState.STOP;
	}

	/**
	 * The procedure animation last started by the procedure controller; setting it to "empty"
	 * forces the next predicate call to restart playback.
	 */
	private String portablePreviousProcedure = "empty";

	private PlayState procedurePredicate(AnimationState<WaspNemesisEntity> event) {
		String requested = animationprocedure;
		if (requested.equals("empty")) { portablePreviousProcedure = "empty"; portableReset(event.getController()); return PlayState.STOP; }
		// Each new name causes a reset and a single play. When it finishes, animationprocedure is
		// cleared locally so the movement controller resumes, without touching the synced value.
		if (!requested.equals(portablePreviousProcedure)) { portableReset(event.getController()); portablePlay(event.getController(), requested, "DEFAULT"); portablePreviousProcedure = requested; return PlayState.CONTINUE; }
		if (portableFinished(event.getController())) { this.animationprocedure = "empty"; portablePreviousProcedure = "empty"; portableReset(event.getController()); return PlayState.STOP; }
		return PlayState.CONTINUE;
	}

	protected void m_6153_() {
		// The counter rises once per call, and the entity is removed with KILLED exactly when it
		// reaches 80.
		++this.f_20919_;
		if (this.f_20919_ == 80) {
			m_142687_(Entity.RemovalReason.KILLED);
		}
	}

	public String getSyncedAnimation() {
		return this.f_19804_.m_135370_(ANIMATION);
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		// In preview mode, a static preview registers no controller and any other preview
		// registers one. Nothing else is added, so the three gameplay predicates never run.
		if (this.geckoPreviewActive()) {
			if (!this.geckoPreviewStatic())
				data.add(new AnimationController<>(this, "preview", 0,
						event -> event.setAndContinue(this.geckoPreviewOneShot
								? RawAnimation.begin().thenPlayAndHold(this.geckoPreviewAnimation)
								: RawAnimation.begin().thenLoop(this.geckoPreviewAnimation))));
			return;
		}
		// All three controllers use a 12-tick transition and share the same particle keyframe
		// handler.
		data.add(new AnimationController<>(this, "movement", 12, this::movementPredicate)
				.setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new AnimationController<>(this, "attacking", 12, this::attackingPredicate)
				.setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new AnimationController<>(this, "procedure", 12, this::procedurePredicate)
				.setParticleKeyframeHandler(this::spawnKeyframeParticle));
	}

	/**
	 * A concurrent set that records effects already warned about, so each unknown effect string is
	 * logged once per game session.
	 */
	private static final Set<String> UNKNOWN_PARTICLE_EFFECTS = ConcurrentHashMap.newKeySet();

	private void spawnKeyframeParticle(ParticleKeyframeEvent<WaspNemesisEntity> event) {
		var keyframe = event.getKeyframeData();
		String effect = keyframe.getEffect();
		ResourceLocation effectId = ResourceLocation.m_135820_(effect);
		// Only SimpleParticleType entries are spawned, at half the entity's height with zero
		// velocity. A null parse or any other particle type falls through to the one-time warning.
		if (effectId != null && BuiltInRegistries.f_257034_.m_7745_(effectId) instanceof SimpleParticleType particle) {
			this.m_9236_().m_7106_(particle, this.m_20185_(), this.m_20186_() + this.m_20206_() * 0.5, this.m_20189_(), 0, 0, 0);
		} else if (UNKNOWN_PARTICLE_EFFECTS.add(effect)) {
			LanvirelMod.LOGGER.warn("Particle keyframe effect \"{}\" in WaspNemesis animations is not a registered particle id, so nothing is spawned", effect);
		}
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return cache;
	}

	@Override
	public void m_7601_(BlockState blockstate, Vec3 motionMultiplier) {
		// Web blocks are ignored here, so they apply no motion multiplier to this entity.
		if (blockstate.m_60734_() instanceof WebBlock)
			return;
		super.m_7601_(blockstate, motionMultiplier);
	}

	private int ultimateDamageTicks(double damageamount, DamageSource source) {
		Entity sourceentity = source == null ? null : source.m_7639_();
		Entity entity = this;
		double duration = GlobalDamageImmunityProcedure.execute(entity, sourceentity, damageamount);
		// The procedure's tick count is rounded and clamped to 0..12000, and non-finite results
		// fall back to 10. For example, 35.6 gives 36, -5 gives 0 and 20000 gives 12000.
		return Double.isFinite(duration) ? (int) Math.max(0L, Math.min(12000L, Math.round(duration))) : 10;
	}

	/**
	 * Holds the game time when a window ends and the f_20898_ value from the last hit handled in
	 * it.
	 */
	private static final class DamageImmunityWindow {
		long expiresAt;
		float lastHit;
	}

	private final DamageImmunityWindow sourcedDamageWindow = new DamageImmunityWindow();

	private final DamageImmunityWindow unsourcedDamageWindow = new DamageImmunityWindow();

	private DamageImmunityWindow currentDamageWindow;

	private LivingEntity lastDeadAttackTarget;

	private int deadAttackTargetTicks;

	private boolean ultimateDamageHit(DamageSource source, float amount) {
		if (this.m_9236_().m_5776_())
			return super.m_6469_(source, amount);

		// Hits with no causing entity use one window and all other hits use the other, so they do
		// not block each other.
		DamageImmunityWindow window = source.m_7639_() == null ? this.unsourcedDamageWindow : this.sourcedDamageWindow;
		DamageImmunityWindow previousWindow = this.currentDamageWindow;
		int previousTimer = this.f_19802_;
		float previousHit = this.f_20898_;
		long now = this.m_9236_().m_46467_();
		// The chosen window is loaded into the shared fields. Its remaining time plus 10 becomes
		// f_19802_, so a window ending at 520 checked at 510 gives 20, while an expired window
		// gives 0. Timer values above 10 count as inside a window here.
		if (window != previousWindow) {
			long remaining = Math.min(12000L, window.expiresAt - now);
			this.f_19802_ = remaining > 0L ? (int) remaining + 10 : 0;
			this.f_20898_ = window.lastHit;
		}
		this.currentDamageWindow = window;
		try {
			int before = this.f_19802_;
			float healthBefore = this.m_21223_();
			// A hit is fresh when no window is running or the source carries the bypass tag; only
			// fresh hits may start a new window.
			boolean fresh = before <= 10 || source.m_269533_(DamageTypeTags.f_273918_);
			boolean accepted = super.m_6469_(source, amount);
			// After a fresh hit that raised the timer, the window length is derived from the
			// health actually lost. If the procedure returns 20 at time 500, the timer becomes 30
			// and expiresAt becomes 520; a return of 0 leaves no window.
			if (fresh && this.f_19802_ > 10 && (accepted || this.f_19802_ != before)) {
				double damageamount = Math.max(0.0, (double) healthBefore - this.m_21223_());
				int duration = this.ultimateDamageTicks(damageamount, source);
				this.f_19802_ = duration == 0 ? 0 : duration + 10;
				window.expiresAt = now + duration;
			}
			window.lastHit = this.f_20898_;
			return accepted;
		} finally {
			// currentDamageWindow goes back to its value from before the call. Only when that was
			// a different, non-null window are its timer and hit value restored, so the other
			// window's state is not overwritten.
			this.currentDamageWindow = previousWindow;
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
		// Very large amounts, the f_286979_ type, non-positive or non-finite amounts, and hits
		// that absorption fully covers all pass through uncapped.
		if (reduced >= 1.0E9F || source != null && source.m_276093_(DamageTypes.f_286979_))
			return reduced;
		Entity sourceentity = source == null ? null : source.m_7639_();
		if (reduced <= 0.0F || !Float.isFinite(reduced))
			return reduced;
		double absorption = Math.max(0.0f, this.m_6103_());
		double damageamount = Math.max(0.0, reduced - absorption);
		if (damageamount <= 0.0)
			return reduced;
		Entity entity = this;
		double cap = 60.0;
		if (!Double.isFinite(cap))
			return reduced;
		// The cap counts only damage beyond absorption, e.g. 100 damage with 8 absorption becomes
		// min(100, 60 + 8) = 68.
		return (float) Math.min(reduced, Math.max(0.0, cap) + absorption);
	}

	@Override
	protected float m_6515_(DamageSource source, float amount) {
		// The cap is applied to the value after the superclass's own reductions.
		return this.ultimateApplyDamageCap(super.m_6515_(source, amount), source);
	}

	private void clearInvalidAttackTarget() {
		LivingEntity target = this.m_5448_();
		// Players for which m_7500_ or m_5833_ holds are dropped at once, and the dead-target
		// counter is cleared with them.
		if (target instanceof Player player && (player.m_7500_() || player.m_5833_())) {
			this.lastDeadAttackTarget = null;
			this.deadAttackTargetTicks = 0;
			this.m_6710_(null);
			return;
		}
		// A target for which m_21224_ holds is dropped on the third consecutive call. A different
		// such target restarts the count, and any other target resets it.
		if (target != null && target.m_21224_()) {
			if (target != this.lastDeadAttackTarget) {
				this.lastDeadAttackTarget = target;
				this.deadAttackTargetTicks = 0;
			}
			if (this.deadAttackTargetTicks < 3)
				this.deadAttackTargetTicks++;
			if (this.deadAttackTargetTicks >= 3)
				this.m_6710_(null);
		} else {
			this.lastDeadAttackTarget = null;
			this.deadAttackTargetTicks = 0;
		}
	}
}
