/*
 * A Spider subclass animated through GeckoLib, with a boss bar, a hurt filter that rejects many
 * damage sources, and a channel for playing named animations. setAnimation or
 * setControllerAnimation writes the name into the ANIMATION entity data and bumps
 * PORT_BUILTIN_SEQUENCE. In the branch where the level's m_5776_ is true, each tick copies that
 * name into animationprocedure through applyPortableBuiltinAnimation. Two controllers read
 * animationprocedure: "movement" loops the idle animation only while it is "empty", and
 * "procedure" plays the requested name and sets it back to "empty" once finished. Preview mode
 * replaces both controllers, so geckoPreviewConfigure must run before registerControllers.
 */
package net.lanvirel.entity;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.lanvirel.LanvirelMod;
import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.procedures.ReaperTickProcedure;
import net.lanvirel.procedures.SpiderProwlerEntityIsHurtProcedure;
import net.lanvirel.procedures.SpiderWanderOnInitialEntitySpawnProcedure;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.BossEvent;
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
import net.minecraft.world.entity.monster.Spider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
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

public class GiantEnemySpiderEntity extends Spider implements GeckoPreviewEntity, GeoEntity, IdleAnimationAccess {
	@Override
	public String geckoIdleAnimationName() {
		// Same idle id that movementPredicate loops.
		return "animation.giantenemyspider.idle";
	}
	/**
	 * When true the preview controller plays once and holds the last frame; otherwise it loops.
	 */
	private boolean geckoPreviewOneShot;
	@Override
	public void geckoSetPreviewOneShot(boolean once) {
		this.geckoPreviewOneShot = once;
	}

	/**
	 * Three states: null means preview is off, "" means preview is on but static with no
	 * controller, and any other string is the animation to preview.
	 */
	private String geckoPreviewAnimation = null;
	/**
	 * Only stored and returned here; nothing in this class applies it.
	 */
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
		// A null argument still turns preview on, in static mode, rather than leaving it off.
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
	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.<Boolean>m_135353_(GiantEnemySpiderEntity.class, EntityDataSerializers.f_135035_);
	/**
	 * Name of the last requested animation, copied into animationprocedure only when the sequence
	 * counter changes.
	 */
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.<String>m_135353_(GiantEnemySpiderEntity.class, EntityDataSerializers.f_135030_);
	/**
	 * Defaults to "giant_enemy_spider" and is persisted under the "Texture" key.
	 */
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.<String>m_135353_(GiantEnemySpiderEntity.class, EntityDataSerializers.f_135030_);
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	private boolean swinging;
	private boolean lastloop;
	private long lastSwing;
	/**
	 * Current animation on this side; "empty" means none. It is written by setAnimation and
	 * applyPortableBuiltinAnimation, and cleared by procedurePredicate.
	 */
	public String animationprocedure = "empty";
	private String procedureControllerRequester = "";
	/**
	 * Built during field initialisation, so m_5446_ runs before the constructor body; m_6075_
	 * refreshes the name every tick.
	 */
	private final ServerBossEvent bossInfo = new ServerBossEvent(this.ultimateBossBarName(), BossEvent.BossBarColor.PINK, BossEvent.BossBarOverlay.PROGRESS);

	private boolean ultimateAnimationMoving(boolean moving) {
		// Position deltas come from the current coordinates minus f_19854_, f_19855_ and f_19856_;
		// flying is false, so vertical motion never counts.
		return ultimateActualMotion(moving, this.m_20185_() - this.f_19854_, this.m_20186_() - this.f_19855_, this.m_20189_() - this.f_19856_, false);
	}

	/**
	 * True only when all deltas are finite and the squared step exceeds 1.0E-6. For example,
	 * dx=0.0005 and dz=0.0005 give 5e-7, so false, while dx=0.002 gives 4e-6, so true. The result
	 * never depends on the moving argument.
	 */
	private static boolean ultimateActualMotion(boolean moving, double dx, double dy, double dz, boolean flying) {
		return Double.isFinite(dx) && Double.isFinite(dy) && Double.isFinite(dz)
				&& dx * dx + dz * dz + (flying ? dy * dy : 0.0D) > 1.0E-6D;
	}

	public GiantEnemySpiderEntity(PlayMessages.SpawnEntity packet, Level world) {
		// The packet's contents are not read; the entity is built from the registered type.
		this(LanvirelModEntities.GIANT_ENEMY_SPIDER.get(), world);
	}

	public GiantEnemySpiderEntity(EntityType<GiantEnemySpiderEntity> type, Level world) {
		super(type, world);
		f_21364_ = 200;
		m_21557_(true);
		m_274367_(0.6F);
		m_21530_();
	}

	@Override
	protected void m_8097_() {
		super.m_8097_();
		// Every accessor needs its default defined here before any get or set. The sequence starts
		// at 0, matching portableBuiltinReceived's default, so nothing is copied until the first
		// request.
		this.f_19804_.m_135372_(PORT_BUILTIN_SEQUENCE, 0);
		this.f_19804_.m_135372_(SHOOT, false);
		this.f_19804_.m_135372_(ANIMATION, "undefined");
		this.f_19804_.m_135372_(TEXTURE, "giant_enemy_spider");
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
	public MobType m_6336_() {
		return MobType.f_21642_;
	}

	@Override
	public boolean m_6785_(double distanceToClosestPlayer) {
		return false;
	}

	@Override
	public SoundEvent m_7515_() {
		// Each call looks the sound up in the registry by id.
		return (SoundEvent) ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("lanvirel:creepy_arthropod_large"));
	}

	@Override
	public SoundEvent m_7975_(DamageSource ds) {
		return (SoundEvent) ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.spider.hurt"));
	}

	@Override
	public SoundEvent m_5592_() {
		return (SoundEvent) ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.spider.death"));
	}

	@Override
	public boolean m_6469_(DamageSource damagesource, float amount) {
		// Runs before every check, so the procedure fires even for sources rejected below.
		SpiderProwlerEntityIsHurtProcedure.execute(m_9236_(), this.m_20185_(), this.m_20186_(), this.m_20189_(), this);
		if (damagesource.m_276093_(DamageTypes.f_268631_))
			return false;
		// When the direct entity from m_7640_ is a Player, ThrownPotion or AreaEffectCloud, or the
		// type matches any listed key, false is returned and the superclass is never reached.
		if (damagesource.m_7640_() instanceof Player)
			return false;
		if (damagesource.m_7640_() instanceof ThrownPotion || damagesource.m_7640_() instanceof AreaEffectCloud)
			return false;
		if (damagesource.m_276093_(DamageTypes.f_268671_))
			return false;
		if (damagesource.m_276093_(DamageTypes.f_268585_))
			return false;
		if (damagesource.m_276093_(DamageTypes.f_268722_))
			return false;
		if (damagesource.m_276093_(DamageTypes.f_268450_))
			return false;
		if (damagesource.m_276093_(DamageTypes.f_268565_))
			return false;
		if (damagesource.m_276093_(DamageTypes.f_268714_))
			return false;
		if (damagesource.m_276093_(DamageTypes.f_268526_))
			return false;
		if (damagesource.m_276093_(DamageTypes.f_268482_))
			return false;
		if (damagesource.m_276093_(DamageTypes.f_268493_))
			return false;
		if (damagesource.m_276093_(DamageTypes.f_268641_))
			return false;
		return super.m_6469_(damagesource, amount);
	}

	@Override
	public SpawnGroupData m_6518_(ServerLevelAccessor world, DifficultyInstance difficulty, MobSpawnType reason, @Nullable SpawnGroupData livingdata, @Nullable CompoundTag tag) {
		SpawnGroupData retval = super.m_6518_(world, difficulty, reason, livingdata, tag);
		// Runs after the superclass setup; the superclass's return value passes through unchanged.
		SpiderWanderOnInitialEntitySpawnProcedure.execute(world, this.m_20185_(), this.m_20186_(), this.m_20189_(), this);
		return retval;
	}

	@Override
	public void m_7380_(CompoundTag compound) {
		super.m_7380_(compound);
		// Both values are read back by m_7378_; a missing key there leaves the default in place.
		compound.m_128359_("Texture", this.getTexture());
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
	public void m_6075_() {
		if (!this.m_9236_().m_5776_()) {
			// Runs before the superclass tick so that tick sees an already-cleared target.
			this.clearInvalidAttackTarget();
		}
		super.m_6075_();
		if (!this.m_9236_().m_5776_()) {
			this.bossInfo.m_6456_(ultimateBossBarName());
			this.bossInfo.m_8321_(ultimateBossBarVisible());
			// Guards a zero maximum by using 0; for example, 512 of 1024 gives 0.5.
			this.bossInfo.m_142711_(this.m_21233_() > 0 ? this.m_21223_() / this.m_21233_() : 0);
		}
		if (this.m_9236_().m_5776_()) {
			this.applyPortableControllerAnimations();
			this.applyPortableBuiltinAnimation();
		}
		// Runs every tick in both branches.
		ReaperTickProcedure.execute(this.m_9236_(), this.m_20185_(), this.m_20186_(), this.m_20189_(), this);
		this.m_6210_();
	}

	@Override
	public EntityDimensions m_6972_(Pose p_33597_) {
		// A factor of 1 keeps the superclass dimensions unchanged.
		return super.m_6972_(p_33597_).m_20388_((float) 1);
	}

	@Override
	public boolean m_6072_() {
		return false;
	}

	@Override
	public void m_6457_(ServerPlayer player) {
		super.m_6457_(player);
		// Visibility is refreshed before the player is added, so the bar appears in its current
		// state.
		this.bossInfo.m_8321_(ultimateBossBarVisible());
		this.bossInfo.m_6543_(player);
	}

	@Override
	public void m_6452_(ServerPlayer player) {
		super.m_6452_(player);
		this.bossInfo.m_6539_(player);
	}

	@Override
	public void m_8024_() {
		super.m_8024_();
		// Unlike m_6075_, this update has no zero-maximum guard.
		this.bossInfo.m_142711_(this.m_21223_() / this.m_21233_());
	}

	@Override
	public void m_8107_() {
		super.m_8107_();
		this.m_21203_();
	}

	public static void init() {
	}

	/**
	 * Starts from Mob.m_21552_ instead of a Spider builder, so only these seven values sit on top
	 * of the Mob defaults.
	 */
	public static AttributeSupplier.Builder m_33815_() {
		AttributeSupplier.Builder builder = Mob.m_21552_();
		builder = builder.m_22268_(Attributes.f_22279_, 0.0);
		builder = builder.m_22268_(Attributes.f_22276_, 1024);
		builder = builder.m_22268_(Attributes.f_22284_, 3);
		builder = builder.m_22268_(Attributes.f_22281_, 0);
		builder = builder.m_22268_(Attributes.f_22277_, 35);
		builder = builder.m_22268_(Attributes.f_22278_, 1);
		builder = builder.m_22268_(Attributes.f_22282_, 4);
		return builder;
	}

	/**
	 * Slot that last set an animation through setControllerAnimation; every setAnimation call
	 * clears it, including direct ones.
	 */
	private String portableProcedureOwner = "";
	// Bumped on every new animation request so clients pick it up even when the name repeats
	private static final EntityDataAccessor<Integer> PORT_BUILTIN_SEQUENCE = SynchedEntityData.<Integer>m_135353_(GiantEnemySpiderEntity.class, EntityDataSerializers.f_135028_);
	private int portableBuiltinReceived;
	/**
	 * Integer.MIN_VALUE means no request yet, which disables the repeat check on the first call.
	 */
	private int portableBuiltinLastRequest = Integer.MIN_VALUE;

	public void applyPortableBuiltinAnimation() {
		int seen = this.f_19804_.m_135370_(PORT_BUILTIN_SEQUENCE);
		// A bump with an unchanged name still counts as a change, and resetting
		// portablePreviousProcedure makes procedurePredicate restart it. For example, "attack"
		// requested twice far apart moves the sequence from 1 to 2, so it replays.
		if (seen != this.portableBuiltinReceived) {
			this.portableBuiltinReceived = seen;
			this.animationprocedure = this.f_19804_.m_135370_(ANIMATION);
			this.portablePreviousProcedure = "empty";
		}
	}

	public void setAnimation(String animation) {
		this.portableProcedureOwner = "";
		// Null, blank and the "undefined" default all map to "empty", which stops the procedure
		// controller.
		if (animation == null || animation.isBlank() || animation.equals("undefined"))
			animation = "empty";
		// Repeated requests for the same animation on consecutive ticks do not restart it
		if (animation.equals(this.animationprocedure) && this.portableBuiltinLastRequest != Integer.MIN_VALUE
				&& this.f_19797_ - this.portableBuiltinLastRequest <= 1) {
			this.portableBuiltinLastRequest = this.f_19797_;
			return;
		}
		this.portableBuiltinLastRequest = this.f_19797_;
		this.animationprocedure = animation;
		this.portablePreviousProcedure = "empty";
		this.f_19804_.m_135381_(ANIMATION, animation);
		// Incremented even when the name is unchanged, so the other side sees a new request.
		this.f_19804_.m_135381_(PORT_BUILTIN_SEQUENCE, this.f_19804_.m_135370_(PORT_BUILTIN_SEQUENCE) + 1);
	}

	private void applyPortableControllerAnimations() {
	}

	/**
	 * Every controller name reaches the default branch. "empty" from a named slot that is not the
	 * current owner is ignored, so one slot cannot stop another's animation, while a null or blank
	 * slot can always clear. The owner is set after setAnimation because setAnimation clears it.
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
	 * Returns animationprocedure for every controller name, null included.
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

	private static void portableReset(AnimationController<?> controller) {
		// Stopping and then forcing a reset makes the next setAnimation start from the first
		// frame.
		controller.stop();
		controller.forceAnimationReset();
	}

	private void portablePlay(AnimationController<?> controller, String animation, String direction) {
		// "LOOP", "HOLD" and "DEFAULT" map to loop, play-and-hold and plain play; any other string
		// plays once.
		RawAnimation raw = switch(direction) { case "LOOP" -> RawAnimation.begin().thenLoop(animation); case "HOLD" -> RawAnimation.begin().thenPlayAndHold(animation); case "DEFAULT" -> RawAnimation.begin().thenPlay(animation); default -> RawAnimation.begin().then(animation, Animation.LoopType.PLAY_ONCE); }
	;
		controller.setAnimation(raw);
	}

	private PlayState movementPredicate(AnimationState<GiantEnemySpiderEntity> event) {
		// Stops while a procedure animation is set, so idle and procedure never play together.
		if (!this.animationprocedure.equals("empty"))
			return PlayState.STOP;
		this.portablePlay(event.getController(), "animation.giantenemyspider.idle", "LOOP");
		return PlayState.CONTINUE;
	}

	/**
	 * Name procedurePredicate last started; "empty" forces a restart on the next non-empty
	 * request.
	 */
	private String portablePreviousProcedure = "empty";

	private PlayState procedurePredicate(AnimationState<GiantEnemySpiderEntity> event) {
		String requested = this.animationprocedure;
		if (requested.equals("empty")) {
			this.portablePreviousProcedure = "empty";
			this.portableReset(event.getController());
			return PlayState.STOP;
		}
		// A new name resets the controller before playing, so the old animation does not carry
		// over.
		if (!requested.equals(this.portablePreviousProcedure)) {
			this.portableReset(event.getController());
			this.portablePlay(event.getController(), requested, "DEFAULT");
			this.portablePreviousProcedure = requested;
			return PlayState.CONTINUE;
		}
		if (this.portableFinished(event.getController())) {
			// Setting "empty" lets movementPredicate resume the idle loop on the next pass.
			this.animationprocedure = "empty";
			this.portablePreviousProcedure = "empty";
			this.portableReset(event.getController());
			return PlayState.STOP;
		}
		return PlayState.CONTINUE;
	}

	@Override
	protected void m_6153_() {
		++this.f_20919_;
		// The entity is removed on the 20th call, after 20 increments.
		if (this.f_20919_ == 20) {
			this.m_142687_(Entity.RemovalReason.KILLED);
		}
	}
	public String getSyncedAnimation() {
		// Raw synced value; it reads "undefined" until the first request.
		return this.f_19804_.m_135370_(ANIMATION);
	}

	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		// A static preview adds no controller at all; an animated preview adds one "preview"
		// controller with no transition ticks; otherwise two controllers with 10 transition ticks
		// share one particle handler.
		if (this.geckoPreviewActive()) {
			if (!this.geckoPreviewStatic()) {
				data.add(new AnimationController[]{new AnimationController(this, "preview", 0, event -> event.setAndContinue(this.geckoPreviewOneShot
							? RawAnimation.begin().thenPlayAndHold(this.geckoPreviewAnimation)
							: RawAnimation.begin().thenLoop(this.geckoPreviewAnimation)))});
			}
			return;
		}
		data.add(new AnimationController[]{(new AnimationController(this, "movement", 10, this::movementPredicate)).setParticleKeyframeHandler(this::spawnKeyframeParticle)});
		data.add(new AnimationController[]{(new AnimationController(this, "procedure", 10, this::procedurePredicate)).setParticleKeyframeHandler(this::spawnKeyframeParticle)});
	}

	/**
	 * Shared by all instances and safe for concurrent adds; add returns true only the first time,
	 * so each unknown effect is logged once.
	 */
	private static final Set<String> UNKNOWN_PARTICLE_EFFECTS = ConcurrentHashMap.newKeySet();

	private void spawnKeyframeParticle(ParticleKeyframeEvent<GiantEnemySpiderEntity> state) {
		String effect = state.getKeyframeData().getEffect();
		ResourceLocation effectId = ResourceLocation.m_135820_(effect);
		// Spawns at half the entity's height with zero velocity. Any effect that does not yield a
		// SimpleParticleType, a null id included, goes to the logging branch.
		if (effectId != null && BuiltInRegistries.f_257034_.m_7745_(effectId) instanceof SimpleParticleType particle)
			this.m_9236_().m_7106_(particle, this.m_20185_(), this.m_20186_() + (double) this.m_20206_() * 0.5D, this.m_20189_(), 0D, 0D, 0D);
		else if (UNKNOWN_PARTICLE_EFFECTS.add(effect))
			LanvirelMod.LOGGER.warn("Particle keyframe effect \"{}\" in GiantEnemySpider animations is not a registered particle id, so nothing is spawned", effect);
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}

	private boolean ultimateBossBarVisible() {
		// Always true, so every tracking player is shown the bar.
		return true;
	}

	private Component ultimateBossBarName() {
		// The bar name follows m_5446_ because m_6075_ re-reads it each tick.
		return this.m_5446_();
	}
	private LivingEntity lastDeadAttackTarget;
	private int deadAttackTargetTicks;

	private void clearInvalidAttackTarget() {
		LivingEntity target = this.m_5448_();
		// A player whose m_7500_ or m_5833_ is true is dropped at once and the counter reset.
		if (target instanceof Player player && (player.m_7500_() || player.m_5833_())) {
			this.lastDeadAttackTarget = null;
			this.deadAttackTargetTicks = 0;
			this.m_6710_(null);
		} else if (target != null && target.m_21224_()) {
			// Counts consecutive calls for one target whose m_21224_ is true, capped at 3. Calls
			// 1, 2 and 3 give counts 1, 2 and 3, and the target is cleared on the third. Switching
			// to a different target restarts the count at 0.
			if (target != this.lastDeadAttackTarget) {
				this.lastDeadAttackTarget = target;
				this.deadAttackTargetTicks = 0;
			}
			if (this.deadAttackTargetTicks < 3) {
				++this.deadAttackTargetTicks;
			}
			if (this.deadAttackTargetTicks >= 3) {
				this.m_6710_(null);
			}
		} else {
			// Any other case resets the counter, so only an unbroken run reaches 3.
			this.lastDeadAttackTarget = null;
			this.deadAttackTargetTicks = 0;
		}
	}
}
