/*
 * A GeckoLib-animated monster whose one-shot animations travel from server to client through a
 * synced name plus a synced counter. setAnimation writes the name into ANIMATION and bumps
 * PORT_BUILTIN_SEQUENCE. On the client, each tick applyPortableBuiltinAnimation copies the name
 * into animationprocedure whenever the counter has moved. The "procedure" controller plays that
 * name once and resets it to "empty" when it finishes, and the "movement" controller loops the
 * idle animation only while it is "empty". The gecko* preview methods replace both controllers,
 * and on the server each tick also drops attack targets that should no longer be chased.
 */
package net.lanvirel.entity;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.lanvirel.LanvirelMod;
import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.procedures.LanviRelSpawnConfigProcedure;
import net.lanvirel.procedures.FunnelWebOnEntityTickUpdateProcedure;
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
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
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

public class WebFunnelEntity extends Monster implements GeckoPreviewEntity, GeoEntity, IdleAnimationAccess {
	private boolean geckoPreviewOneShot;
	@Override
	public String geckoIdleAnimationName() { return "animation.maggot.idle"; }
	@Override
	public void geckoSetPreviewOneShot(boolean once) { this.geckoPreviewOneShot = once; }
	/**
	 * Three states: null means preview is off, "" means a static preview with no controller at
	 * all, and any other string is the preview animation to loop or hold.
	 */
	private String geckoPreviewAnimation = null;
	private float geckoPreviewScale = 1.0f;
	@Override
	public void geckoSetPreviewScale(float scale) { this.geckoPreviewScale = scale; }
	public float geckoPreviewScale() { return this.geckoPreviewScale; }
	@Override
	public void geckoPreviewConfigure(String animation) { this.geckoPreviewAnimation = animation == null ? "" : animation; }
	@Override
	public boolean geckoPreviewActive() { return this.geckoPreviewAnimation != null; }
	@Override
	public boolean geckoPreviewStatic() { return "".equals(this.geckoPreviewAnimation); }
	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.m_135353_(WebFunnelEntity.class, EntityDataSerializers.f_135035_);
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.m_135353_(WebFunnelEntity.class, EntityDataSerializers.f_135030_);
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.m_135353_(WebFunnelEntity.class, EntityDataSerializers.f_135030_);
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	private boolean swinging;
	private boolean lastloop;
	private long lastSwing;
	public String animationprocedure = "empty";
	private String procedureControllerRequester = "";
	/**
	 * Compares the current position with the previous-tick position fields; the climbing flag is
	 * passed as false, so vertical movement alone never counts.
	 */
	private boolean ultimateAnimationMoving(boolean reported) {
		return ultimateActualMotion(reported, this.m_20185_() - this.f_19854_, this.m_20186_() - this.f_19855_, this.m_20189_() - this.f_19856_, false);
	}
	/**
	 * Example: dx = 0.0005 and dz = 0.0005 give 5.0E-7, below the 1.0E-6 limit, so this is not
	 * movement; that limit is roughly 0.001 blocks per tick horizontally. A NaN or infinite delta
	 * always yields false.
	 */
	private static boolean ultimateActualMotion(boolean reported, double dx, double dy, double dz, boolean climbing) {
		// Moving when the real displacement since the last tick is above a small threshold.
		return Double.isFinite(dx) && Double.isFinite(dy) && Double.isFinite(dz) && dx * dx + dz * dz + (climbing ? dy * dy : 0.0) > 1.0E-6;
	}
	public WebFunnelEntity(PlayMessages.SpawnEntity packet, Level world) {
		this(LanvirelModEntities.WEB_FUNNEL.get(), world);
	}

	public WebFunnelEntity(EntityType<WebFunnelEntity> type, Level world) {
		super(type, world);
		f_21364_ = 0;
		m_21557_(true);
		m_274367_(0.6f);
	}

	@Override
	protected void m_8097_() {
		super.m_8097_();
		// The sequence starts at 0, the same as portableBuiltinReceived's initial value, so the
		// client applies nothing until the first setAnimation bumps it.
		this.f_19804_.m_135372_(PORT_BUILTIN_SEQUENCE, 0);
		this.f_19804_.m_135372_(SHOOT, false);
		this.f_19804_.m_135372_(ANIMATION, "undefined");
		this.f_19804_.m_135372_(TEXTURE, "invisible");
	}

	public void setTexture(String texture) {
		this.f_19804_.m_135381_(TEXTURE, texture);
	}

	public String getTexture() {
		return (String) this.f_19804_.m_135370_(TEXTURE);
	}

	public static void init() {
		// Spawns use ground placement on the motion-blocking-no-leaves heightmap, and the yes/no
		// decision is handed to LanviRelSpawnConfigProcedure with the candidate block coordinates.
		SpawnPlacements.m_21754_(LanvirelModEntities.WEB_FUNNEL.get(), SpawnPlacements.Type.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
				(entityType, world, reason, pos, random) -> {
					int x = pos.m_123341_();
					int y = pos.m_123342_();
					int z = pos.m_123343_();
					return LanviRelSpawnConfigProcedure.execute(world, x, y, z);
				});
	}

	public static AttributeSupplier.Builder createAttributes() {
		// Starts from Mob's base attribute set and overrides six values on it.
		AttributeSupplier.Builder builder = Mob.m_21552_();
		builder = builder.m_22268_(Attributes.f_22279_, 0.3);
		builder = builder.m_22268_(Attributes.f_22276_, 100);
		builder = builder.m_22268_(Attributes.f_22284_, 0);
		builder = builder.m_22268_(Attributes.f_22281_, 3);
		builder = builder.m_22268_(Attributes.f_22277_, 50);
		builder = builder.m_22268_(Attributes.f_22278_, 100);
		return builder;
	}

	// Synced counter bumped by every new setAnimation request; the client applies the synced
	// animation whenever the counter moves.
	private static final EntityDataAccessor<Integer> PORT_BUILTIN_SEQUENCE = SynchedEntityData.m_135353_(WebFunnelEntity.class, EntityDataSerializers.f_135028_);
	/**
	 * Last sequence value this instance has applied; it is only compared and updated on the client
	 * path in m_6075_.
	 */
	private int portableBuiltinReceived;
	/**
	 * Integer.MIN_VALUE marks "no request yet", so the very first setAnimation can never be
	 * dropped as a duplicate.
	 */
	private int portableBuiltinLastRequest = Integer.MIN_VALUE;
	/**
	 * Example: after three requests the server holds 3 while the client still has 2, so the client
	 * copies ANIMATION, stores 3, and clears portablePreviousProcedure so the procedure controller
	 * restarts even when the name is the same as before.
	 */
	public void applyPortableBuiltinAnimation() {
		int seq = this.f_19804_.m_135370_(PORT_BUILTIN_SEQUENCE);
		if (seq != portableBuiltinReceived) {
			portableBuiltinReceived = seq;
			this.animationprocedure = this.f_19804_.m_135370_(ANIMATION);
			portablePreviousProcedure = "empty";
		}
	}

	public void setAnimation(String animname) {
		// Clears any controller ownership. A same-name request repeated within a tick of the previous
		// one is treated as a duplicate and dropped without bumping the sequence.
		this.portableProcedureOwner = "";
		if (animname == null || animname.isBlank()
		 || animname.equals("undefined"))
			animname = "empty";
		// Example: setAnimation("attack") at tick 100 is applied; a second call at tick 101 is
		// dropped because 101 - 100 <= 1. The dropped call still moves the timestamp to 101, so
		// calls made every tick keep being dropped until a gap of two or more ticks.
		if (animname.equals(this.animationprocedure) && this.portableBuiltinLastRequest != Integer.MIN_VALUE
		 && this.f_19797_ - this.portableBuiltinLastRequest <= 1) {
			this.portableBuiltinLastRequest = this.f_19797_;
			return;
		}
		this.portableBuiltinLastRequest = this.f_19797_;
		this.animationprocedure = animname;
		this.portablePreviousProcedure = "empty";
		this.f_19804_.m_135381_(ANIMATION, animname);
		// Bumping the counter is what lets a restart of the same name reach the client, since
		// ANIMATION alone would not change value.
		this.f_19804_.m_135381_(PORT_BUILTIN_SEQUENCE, this.f_19804_.m_135370_(PORT_BUILTIN_SEQUENCE) + 1);
	}
	private void applyPortableControllerAnimations() {
			// no named controllers in this model
	}
	/**
	 * The controller name only decides ownership. An "empty" request from a named controller that
	 * does not currently own the animation is ignored, so it cannot cancel another owner's
	 * animation. Otherwise the request goes through setAnimation, which clears the owner, and this
	 * caller is then recorded as the new owner. A null or blank controller leaves the owner as "".
	 */
	public void setControllerAnimation(String controller, String animation) {
		if (animation == null || animation.isBlank())
			animation = "empty";
		switch (controller == null ? "" : controller) {
			default -> {
					if ("empty".equals(animation) && controller != null && !controller.isBlank()
					 && !controller.equals(this.portableProcedureOwner))
						return;
					this.setAnimation(animation);
					this.portableProcedureOwner = controller == null ? "" : controller;
				}
		}
	}
	public String getControllerAnimation(String controller) {
		// All controller names, and null, map to the single animationprocedure field.
		return controller == null ? this.animationprocedure : switch (controller) {
			default -> this.animationprocedure;
		};
	}
	private String portableProcedureOwner = "";
	private PlayState movementPredicate(AnimationState<WebFunnelEntity> event) {
		// Yields to the procedure controller: idle stops as soon as any one-shot animation is
		// requested.
		if (!animationprocedure.equals("empty")) {
			return PlayState.STOP;
		}
		portablePlay(event.getController(), "animation.maggot.idle", "LOOP");
		return PlayState.CONTINUE;
	}
	
	/**
	 * "LOOP", "HOLD" and "DEFAULT" map to GeckoLib loop types, and any other string falls back to
	 * playing once.
	 */
	private void portablePlay(AnimationController<?> controller, String animation, String playMode) {
		RawAnimation rawAnimation;
		switch (playMode) {
			case "LOOP":
				rawAnimation = RawAnimation.begin().thenLoop(animation);
				break;
			case "HOLD":
				rawAnimation = RawAnimation.begin().thenPlayAndHold(animation);
				break;
			case "DEFAULT":
				rawAnimation = RawAnimation.begin().thenPlay(animation);
				break;
			default:
				rawAnimation = RawAnimation.begin().then(animation, Animation.LoopType.PLAY_ONCE);
		}
		controller.setAnimation(rawAnimation);
	}
	private static boolean portableFinished(AnimationController<?> controller) {
		return controller.hasAnimationFinished();
	}
	private static void portableReset(AnimationController<?> controller) {
		controller.stop();
		controller.forceAnimationReset();
	}
	private String portablePreviousProcedure = "empty";
	/**
	 * Works as a small state machine keyed on portablePreviousProcedure. "empty" resets and stops;
	 * a new name resets the controller and plays it once; a finished play clears the request back
	 * to "empty" so movementPredicate resumes on its next evaluation.
	 */
	private PlayState procedurePredicate(AnimationState<WebFunnelEntity> event) {
		String procedure = animationprocedure;
		if (procedure.equals("empty")) {
			portablePreviousProcedure = "empty";
			portableReset(event.getController());
			return PlayState.STOP;
		}
		// applyPortableBuiltinAnimation and setAnimation both clear portablePreviousProcedure, so
		// a repeated request for the same name still counts as new here and replays.
		if (!procedure.equals(portablePreviousProcedure)) {
			portableReset(event.getController());
			portablePlay(event.getController(), procedure, "DEFAULT");
			portablePreviousProcedure = procedure;
			return PlayState.CONTINUE;
		}
		if (portableFinished(event.getController())) {
			// Animation finished: clear the request so the movement controller takes over again.
			this.animationprocedure = "empty";
			portablePreviousProcedure = "empty";
			portableReset(event.getController());
			return PlayState.STOP;
		}
		return PlayState.CONTINUE;
	}
	@Override
	public void m_6075_() {
		// Target cleanup runs only where m_5776_ is false, and synced animations are applied only
		// where it is true; the tick procedure and m_6210_ run on both sides.
		if (!this.m_9236_().m_5776_())
			this.clearInvalidAttackTarget();
		super.m_6075_();
		if (this.m_9236_().m_5776_()) {
			this.applyPortableControllerAnimations();
			this.applyPortableBuiltinAnimation();
		}
		FunnelWebOnEntityTickUpdateProcedure.execute(this.m_9236_(), this.m_20185_(), this.m_20186_(), this.m_20189_(), this);
		this.m_6210_();
	}

	@Override
	protected void m_6153_() {
		++this.f_20919_;
		// The equality test fires removal exactly once, on the tick the counter reaches 20.
		if (this.f_20919_ == 20) {
			this.m_142687_(Entity.RemovalReason.KILLED);
		}
	}

	public String getSyncedAnimation() {
		return (String) this.f_19804_.m_135370_(ANIMATION);
	}

	@Override
	public void m_7380_(CompoundTag compound) {
		super.m_7380_(compound);
		compound.m_128359_("Texture", this.getTexture());
		// Saves the synced ANIMATION value, not the local animationprocedure field.
		compound.m_128359_("AnimationProcedure", (String) this.f_19804_.m_135370_(ANIMATION));
	}

	@Override
	public void m_7378_(CompoundTag compound) {
		super.m_7378_(compound);
		if (compound.m_128441_("Texture"))
			this.setTexture(compound.m_128461_("Texture"));
		if (compound.m_128441_("AnimationProcedure"))
			this.f_19804_.m_135381_(ANIMATION, compound.m_128461_("AnimationProcedure"));
	}

	@Override
	public MobType m_6336_() {
		return MobType.f_21640_;
	}

	@Override
	public SoundEvent m_5592_() {
		return ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.generic.death"));
	}

	@Override
	public boolean m_6469_(DamageSource damagesource, float amount) {
		// Hits from thrown potions or area effect clouds, and three listed damage types, are
		// refused before the inherited handling runs.
		if ((damagesource.m_7640_() instanceof ThrownPotion) || (damagesource.m_7640_() instanceof AreaEffectCloud))
			return false;
		if (damagesource.m_276093_(DamageTypes.f_268671_))
			return false;
		if (damagesource.m_276093_(DamageTypes.f_268493_))
			return false;
		if (damagesource.m_276093_(DamageTypes.f_268641_))
			return false;
		return super.m_6469_(damagesource, amount);
	}

	@Override
	public EntityDimensions m_6972_(Pose pose) {
		// Uses the inherited dimensions for the pose, scaled to 99 percent.
		return super.m_6972_(pose).m_20388_(0.99f);
	}

	@Override
	public Packet<ClientGamePacketListener> m_5654_() {
		return NetworkHooks.getEntitySpawningPacket(this);
	}
	
	/**
	 * Static and concurrent, so it is shared by every instance and each unrecognised effect string
	 * is logged once per process.
	 */
	private static final Set<String> UNKNOWN_PARTICLE_EFFECTS = ConcurrentHashMap.newKeySet();

	private LivingEntity lastDeadAttackTarget;
	private int deadAttackTargetTicks;

	private void spawnKeyframeParticle(ParticleKeyframeEvent<WebFunnelEntity> event) {
		String effect = event.getKeyframeData().getEffect();
		ResourceLocation particleId = ResourceLocation.m_135820_(effect);
		// Spawns only simple particle types, at mid-body height with zero velocity; ids that fail
		// to parse, and registered particles that are not simple, both fall through to the
		// one-time warning.
		if (particleId != null && BuiltInRegistries.f_257034_.m_7745_(particleId) instanceof SimpleParticleType particleType) {
			this.m_9236_().m_7106_(
					particleType,
					this.m_20185_(), this.m_20186_() + this.m_20206_() * 0.5, this.m_20189_(),
					0.0, 0.0, 0.0
			);
		} else if (UNKNOWN_PARTICLE_EFFECTS.add(effect)) {
			LanvirelMod.LOGGER.warn("Particle keyframe effect \"{}\" in WebFunnel animations is not a registered particle id, so nothing is spawned", effect);
		}
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		// A preview instance registers at most the preview controller and returns early, so the
		// movement and procedure controllers never exist for it.
		if (this.geckoPreviewActive()) {
			if (!this.geckoPreviewStatic()) {
				data.add(new AnimationController(this, "preview", 0, event ->
						event.setAndContinue(
								this.geckoPreviewOneShot
										? RawAnimation.begin().thenPlayAndHold(this.geckoPreviewAnimation)
										: RawAnimation.begin().thenLoop(this.geckoPreviewAnimation))));
			}
			return;
		}
		// Both controllers use a 4-tick transition and share the same particle keyframe handler.
		data.add(new AnimationController(this, "movement", 4, this::movementPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new AnimationController(this, "procedure", 4, this::procedurePredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}

	/**
	 * Example: a target that reports m_21224_ at tick t counts 1, then 2 at t+1, then 3 at t+2,
	 * and is cleared on that tick. Switching to a different dying target restarts the count, and a
	 * player for whom m_7500_ or m_5833_ holds is cleared at once.
	 */
	private void clearInvalidAttackTarget() {
		LivingEntity target = this.m_5448_();
		if (target instanceof Player player
				&& (player.m_7500_() || player.m_5833_())) {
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
			++this.deadAttackTargetTicks;
		if (this.deadAttackTargetTicks >= 3)
			this.m_6710_(null);
	}
}
