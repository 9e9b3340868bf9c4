/*
 * Defines a hostile mob that ignores many damage sources, flees and stalks players, and drives its
 * GeckoLib animations from a synced animation name. Server code calls setAnimation or
 * setControllerAnimation, which write the name into ANIMATION and bump PORT_BUILTIN_SEQUENCE. On
 * the side where m_5776_ is true, the per-tick method copies that name into animationprocedure
 * whenever the sequence changes. Two controllers then read animationprocedure: "procedure" plays
 * the requested clip once, and "movement" picks a looping clip only while the request is "empty".
 * A separate preview mode replaces both controllers when geckoPreviewConfigure has been called.
 */
package net.lanvirel.entity;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.lanvirel.LanvirelMod;
import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.procedures.PureStalkingEntityIsHurtProcedure;
import net.lanvirel.procedures.PureStalkingOnEntityTickUpdateProcedure;
import net.lanvirel.procedures.PureStalkingOnInitialEntitySpawnProcedure;
import net.lanvirel.procedures.SpiderMothDwellerNaturalEntitySpawningConditionProcedure;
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
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.AvoidEntityGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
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

public class PureStalkingEntity extends Monster implements GeckoPreviewEntity, GeoEntity, IdleAnimationAccess {
	/**
	 * When true, the preview controller plays its clip once and holds the last frame; otherwise it
	 * loops.
	 */
	private boolean geckoPreviewOneShot = false;

	@Override
	public String geckoIdleAnimationName() {
		return "animation.spider_moth_dweller.stalking";
	}

	@Override
	public void geckoSetPreviewOneShot(boolean once) {
		this.geckoPreviewOneShot = once;
	}

	/**
	 * Null means no preview, an empty string means a preview with no controller at all, and any
	 * other value is the clip the preview controller plays.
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
	public void geckoPreviewConfigure(@Nullable String animation) {
		// A null argument becomes "", so any call turns preview mode on; null can only come from
		// the initial field value.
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
	 * Keys are created against this class, so their ids follow any keys the superclass defines and
	 * the order of these declarations.
	 */
	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.m_135353_(PureStalkingEntity.class, EntityDataSerializers.f_135035_);
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.m_135353_(PureStalkingEntity.class, EntityDataSerializers.f_135030_);
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.m_135353_(PureStalkingEntity.class, EntityDataSerializers.f_135030_);
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	private boolean swinging;
	private boolean lastloop;
	private long lastSwing;
	/**
	 * Client-side copy of the requested procedure clip; "empty" means none, which is the only
	 * state in which movementPredicate picks a clip.
	 */
	public String animationprocedure = "empty";
	private String procedureControllerRequester = "";

	/**
	 * Uses the position change since the previous tick; climbing is passed as false, so vertical
	 * motion never counts.
	 */
	private boolean ultimateAnimationMoving(boolean reported) {
		return ultimateActualMotion(reported, this.m_20185_() - this.f_19854_, this.m_20186_() - this.f_19855_, this.m_20189_() - this.f_19856_, false);
	}

	// Treats the entity as moving only when its actual position change since the last tick is above a small threshold
	private static boolean ultimateActualMotion(boolean reported, double dx, double dy, double dz, boolean climbing) {
		// Example: dx 0.001 and dz 0 give 1.0E-6, which is not above the threshold, so the entity
		// is still; dx 0.002 gives 4.0E-6 and counts as moving. NaN or infinite deltas also count
		// as still.
		return Double.isFinite(dx) && Double.isFinite(dy) && Double.isFinite(dz)
				&& dx * dx + dz * dz + (climbing ? dy * dy : 0.0D) > 1.0E-6D;
	}

	/**
	 * The packet's contents are not read; the type always comes from the registered PURE_STALKING
	 * entry.
	 */
	public PureStalkingEntity(PlayMessages.SpawnEntity packet, Level world) {
		this(LanvirelModEntities.PURE_STALKING.get(), world);
	}

	public PureStalkingEntity(EntityType<PureStalkingEntity> type, Level world) {
		super(type, world);
		f_21364_ = 0;
		m_21557_(false);
		(this).m_274367_(0.6F);
	}

	@Override
	protected void m_8097_() {
		super.m_8097_();
		// The sequence starts at 0, matching portableBuiltinReceived, so the default "undefined"
		// name is never copied into animationprocedure until a setAnimation call bumps the
		// counter.
		this.f_19804_.m_135372_(PORT_BUILTIN_SEQUENCE, 0);
		this.f_19804_.m_135372_(SHOOT, false);
		this.f_19804_.m_135372_(ANIMATION, "undefined");
		this.f_19804_.m_135372_(TEXTURE, "fullshadow");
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
		// Lower numbers win when goals compete: avoiding players within 60 blocks (speed modifiers
		// 2 and 1.2) outranks looking at them, melee and strolling.
		this.f_21345_.m_25352_(1, new AvoidEntityGoal(this, Player.class, (float) 60, 2, 1.2));
		this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal(this, Player.class, false, false));
		this.f_21345_.m_25352_(3, new LookAtPlayerGoal(this, Player.class, (float) 100));
		this.f_21345_.m_25352_(4, new MeleeAttackGoal(this, 1.2, false) {
			@Override
			protected double m_6639_(LivingEntity entity) {
				// Attack reach is the attacker's m_20205_ squared plus the target's m_20205_; for
				// example 1.0 and 0.6 give 1.6.
				return (double) (this.f_25540_.m_20205_() * this.f_25540_.m_20205_() + entity.m_20205_());
			}
		});
		this.f_21345_.m_25352_(5, new RandomStrollGoal(this, 1));
	}

	@Override
	public MobType m_6336_() {
		return MobType.f_21640_;
	}

	@Override
	public SoundEvent m_7515_() {
		// The sound is looked up by id in the Forge registry on every call rather than cached.
		return (SoundEvent) ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("lanvirel:heartbeats"));
	}

	@Override
	public boolean m_6469_(DamageSource source, float amount) {
		// The procedure runs before any source is filtered, so it fires even for damage that is
		// then rejected.
		PureStalkingEntityIsHurtProcedure.execute(this.m_9236_(), this.m_20185_(), this.m_20186_(), this.m_20189_(), this);

		// Each matching source returns false without calling super, so no damage is taken; this
		// covers arrows, hits whose direct entity is a player, thrown potions, effect clouds and
		// the listed damage types.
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
		// The superclass result is kept and returned, and the procedure runs after the superclass
		// setup has finished.
		SpawnGroupData retval = super.m_6518_(world, difficulty, reason, livingdata, tag);
		PureStalkingOnInitialEntitySpawnProcedure.execute(world, this.m_20185_(), this.m_20186_(), this.m_20189_(), this);
		return retval;
	}

	@Override
	public void m_7380_(CompoundTag compound) {
		super.m_7380_(compound);
		// Saves the synced ANIMATION value, not the local animationprocedure, under the key
		// "AnimationProcedure".
		compound.m_128359_("Texture", getTexture());
		compound.m_128359_("AnimationProcedure", this.f_19804_.m_135370_(ANIMATION));
	}

	@Override
	public void m_7378_(CompoundTag compound) {
		super.m_7378_(compound);
		// Missing keys leave the synced defaults in place. Loading ANIMATION does not bump
		// PORT_BUILTIN_SEQUENCE, so clients do not replay the loaded name.
		if (compound.m_128441_("Texture"))
			setTexture(compound.m_128461_("Texture"));
		if (compound.m_128441_("AnimationProcedure"))
			this.f_19804_.m_135381_(ANIMATION, compound.m_128461_("AnimationProcedure"));
	}

	@Override
	public void m_6075_() {
		// Target cleanup runs only where m_5776_ is false, and before the superclass tick so that
		// tick already sees the cleared target.
		if (!this.m_9236_().m_5776_()) this.clearInvalidAttackTarget();
		super.m_6075_();
		if (this.m_9236_().m_5776_()) {this.applyPortableControllerAnimations();this.applyPortableBuiltinAnimation();
		}
		// The tick procedure runs on both sides on every tick.
		PureStalkingOnEntityTickUpdateProcedure.execute(this.m_9236_(), this.m_20185_(), this.m_20186_(), this.m_20189_(), this);
		this.m_6210_();
	}

	@Override
	public EntityDimensions m_6972_(Pose pose) {
		// Every pose's dimensions are shrunk to 90 percent of the registered size.
		return super.m_6972_(pose).m_20388_(0.9F);
	}

	public static void init() {
		// Natural spawning is limited to ground positions on the chosen heightmap and is further
		// gated by the spawning-condition procedure, which receives the integer block coordinates.
		SpawnPlacements.m_21754_(LanvirelModEntities.PURE_STALKING.get(), SpawnPlacements.Type.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (entityType, world, reason, pos,
				random) -> {
			int x = pos.m_123341_();
			int y = pos.m_123342_();
			int z = pos.m_123343_();
			return SpiderMothDwellerNaturalEntitySpawningConditionProcedure.execute(world, x, y, z);
		});
	}

	/**
	 * Values are layered on the Mob.m_21552_ defaults; each call returns the builder, which is
	 * reassigned so the chain stays explicit.
	 */
	public static AttributeSupplier.Builder createAttributes() {
		AttributeSupplier.Builder builder = Mob.m_21552_();
		builder = builder.m_22268_(Attributes.f_22279_, 0.3);
		builder = builder.m_22268_(Attributes.f_22276_, 350);
		builder = builder.m_22268_(Attributes.f_22284_, 10);
		builder = builder.m_22268_(Attributes.f_22281_, 3);
		builder = builder.m_22268_(Attributes.f_22277_, 120);
		return builder;
	}

	private String portableProcedureOwner = "";

	/**
	 * Counter bumped on every accepted setAnimation, so clients can tell a replay of the same name
	 * apart from no change.
	 */
	private static final EntityDataAccessor<Integer> PORT_BUILTIN_SEQUENCE = SynchedEntityData.m_135353_(PureStalkingEntity.class, EntityDataSerializers.f_135028_);

	private int portableBuiltinReceived;

	/**
	 * Integer.MIN_VALUE means no request has been made yet, which disables the duplicate check on
	 * the first call.
	 */
	private int portableBuiltinLastRequest = Integer.MIN_VALUE;

	/**
	 * Runs on the side where m_5776_ is true. Resetting portablePreviousProcedure forces
	 * procedurePredicate to restart the clip even when the name is unchanged.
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
		// The owner is cleared first; setControllerAnimation sets it again after this returns.
		// Null, blank and "undefined" all mean "empty".
		if (animation == null || animation.isBlank() || animation.equals("undefined"))
			animation = "empty";
		// Ignore repeated requests for the same animation on consecutive ticks
		if (animation.equals(this.animationprocedure) && this.portableBuiltinLastRequest != Integer.MIN_VALUE && this.f_19797_ - this.portableBuiltinLastRequest <= 1) {
			this.portableBuiltinLastRequest = this.f_19797_;
			return;
		}
		this.portableBuiltinLastRequest = this.f_19797_;
		this.animationprocedure = animation;
		this.portablePreviousProcedure = "empty";
		this.f_19804_.m_135381_(ANIMATION, animation);
		// Equality is all clients check, so wrap-around on int overflow still reads as a change.
		this.f_19804_.m_135381_(PORT_BUILTIN_SEQUENCE, this.f_19804_.m_135370_(PORT_BUILTIN_SEQUENCE) + 1);
	}

	private void applyPortableControllerAnimations() {
	}

	/**
	 * Any controller name, including null mapped to "", takes the default branch. A named
	 * controller asking for "empty" is ignored unless it made the current request, so one caller
	 * cannot clear another's animation.
	 */
	public void setControllerAnimation(String controller, String animation) {
		if (animation == null || animation.isBlank())
			animation = "empty";
		String slot = controller == null ? "" : controller;
		switch (slot) {
			default -> {
				if ("empty".equals(animation) && !slot.isBlank() && !slot.equals(this.portableProcedureOwner))
					return;
				this.setAnimation(animation);
				this.portableProcedureOwner = slot;
			}
		}
	}

	/**
	 * Any controller name, including null, gets the single shared procedure request.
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

	/**
	 * Stopping and then forcing a reset makes the next portablePlay start from the first frame.
	 */
	private static void portableReset(AnimationController<?> controller) {
		controller.stop();
		controller.forceAnimationReset();
	}

	/**
	 * "DEFAULT" uses thenPlay, which keeps the clip's own loop type, while any unrecognized mode
	 * forces PLAY_ONCE.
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
	 * The checks run in a fixed order, so a later state such as walking is chosen only when every
	 * earlier check has failed; STOP lets the procedure controller own the model while a request
	 * is active.
	 */
	private PlayState movementPredicate(AnimationState<PureStalkingEntity> event) {
		if ((this.animationprocedure).equals("empty")) {
			if (this.m_20072_()) {
				this.portablePlay(event.getController(), "animation.spider_moth_dweller.grabbing", "LOOP");
				return PlayState.CONTINUE;
			}
			if (this.m_6144_()) {
				this.portablePlay(event.getController(), "animation.spider_moth_dweller.crawling", "LOOP");
				return PlayState.CONTINUE;
			}
			if (!this.m_20096_()) {
				this.portablePlay(event.getController(), "animation.spider_moth_dweller.grabbing", "LOOP");
				return PlayState.CONTINUE;
			}
			if (this.ultimateAnimationMoving(event.isMoving())) {
				this.portablePlay(event.getController(), "animation.spider_moth_dweller.walking", "LOOP");
				return PlayState.CONTINUE;
			}
			this.portablePlay(event.getController(), "animation.spider_moth_dweller.stalking", "LOOP");
			return PlayState.CONTINUE;
		}
		return PlayState.STOP;
	}

	private String portablePreviousProcedure = "empty";

	/**
	 * The controller moves from idle to started to finished. A new name restarts playback, and a
	 * finished clip returns to "empty" so movement resumes.
	 */
	private PlayState procedurePredicate(AnimationState<PureStalkingEntity> event) {
		String request = this.animationprocedure;
		if (request.equals("empty")) {
			this.portablePreviousProcedure = "empty";
			this.portableReset(event.getController());
			return PlayState.STOP;
		}
		if (!request.equals(this.portablePreviousProcedure)) {
			this.portableReset(event.getController());
			this.portablePlay(event.getController(), request, "DEFAULT");
			this.portablePreviousProcedure = request;
			return PlayState.CONTINUE;
		}
		if (this.portableFinished(event.getController())) {
			// Only the local copy is cleared; the synced ANIMATION keeps the old name, but it is
			// not replayed until the sequence changes.
			this.animationprocedure = "empty";
			this.portablePreviousProcedure = "empty";
			this.portableReset(event.getController());
			return PlayState.STOP;
		}
		return PlayState.CONTINUE;
	}

	@Override
	protected void m_6153_() {
		// Removal happens once the counter reaches exactly 20, so a counter that already starts
		// above 20 is never removed here.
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
		// In preview mode no movement or procedure controller is added; a "" preview adds no
		// controller at all, which leaves the model in its resting pose.
		if (this.geckoPreviewActive()) {
			if (!this.geckoPreviewStatic()) {
				data.add(new AnimationController<>(this, "preview", 0, event -> event.setAndContinue(this.geckoPreviewOneShot
						? RawAnimation.begin().thenPlayAndHold(this.geckoPreviewAnimation)
						: RawAnimation.begin().thenLoop(this.geckoPreviewAnimation))));
			}
			return;
		}
		// Both controllers blend over 4 ticks and share the same particle handler.
		data.add(new AnimationController<>(this, "movement", 4, this::movementPredicate)
				.setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new AnimationController<>(this, "procedure", 4, this::procedurePredicate)
				.setParticleKeyframeHandler(this::spawnKeyframeParticle));
	}

	/**
	 * Shared by every instance and safe for concurrent adds, so each unknown effect name is logged
	 * once per game session.
	 */
	private static final Set<String> UNKNOWN_PARTICLE_EFFECTS = ConcurrentHashMap.newKeySet();

	private void spawnKeyframeParticle(ParticleKeyframeEvent<PureStalkingEntity> event) {
		String effect = event.getKeyframeData().getEffect();
		// An effect that does not parse gives a null id, which is checked before the registry
		// lookup. Only SimpleParticleType effects are spawned, at mid-height with zero velocity.
		ResourceLocation id = ResourceLocation.m_135820_(effect);
		net.minecraft.core.particles.ParticleType<?> type = id == null ? null : BuiltInRegistries.f_257034_.m_7745_(id);
		if (type instanceof SimpleParticleType simpleType) {
			this.m_9236_().m_7106_(simpleType, this.m_20185_(), this.m_20186_() + this.m_20206_() * 0.5, this.m_20189_(), 0.0, 0.0, 0.0);
		} else if (UNKNOWN_PARTICLE_EFFECTS.add(effect)) {
			// Each unknown effect is reported only once
			LanvirelMod.LOGGER.warn("Particle keyframe effect \"{}\" in PureStalking animations is not a registered particle id, so nothing is spawned", effect);
		}
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}

	/**
	 * Remembers which dead target is being counted, so switching to a different dead target
	 * restarts the count.
	 */
	private LivingEntity lastDeadAttackTarget;
	private int deadAttackTargetTicks;

	// Drops creative or spectator targets at once and dead targets after they stay dead for a few ticks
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
		// The count is capped at 3 so it cannot grow without bound. Example: the target dies, the
		// count reads 1, then 2, and on the third tick it reaches 3 and the target is cleared.
		if (this.deadAttackTargetTicks < 3) {
			this.deadAttackTargetTicks++;
		}
		if (this.deadAttackTargetTicks >= 3) {
			this.m_6710_(null);
		}
	}
}
