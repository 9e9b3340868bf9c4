/*
 * A small spider mob whose GeckoLib animations are driven by synced entity data and local state.
 * setAnimation writes a clip id into ANIMATION and bumps PORT_BUILTIN_SEQUENCE.
 * applyPortableBuiltinAnimation, run each tick when m_5776_() is true, copies the id into
 * animationprocedure whenever the counter changes. Three controllers read that shared state:
 * movement, attacking and procedure. The procedure controller plays the requested clip once and
 * then sets it back to "empty", which lets the movement controller resume. In preview mode a
 * single preview controller, or none, replaces all three, and the tick also drops attack targets
 * that are no longer valid.
 */
package net.lanvirel.entity;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.lanvirel.LanvirelMod;
import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.procedures.SpiderLarvaeEntityDiesProcedure;
import net.lanvirel.procedures.SpiderLarvaeOnEntityTickUpdateProcedure;
import net.lanvirel.procedures.SpiderLarvaeTinyOnInitialEntitySpawnProcedure;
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
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LeapAtTargetGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.MoveBackToVillageGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ambient.Bat;
import net.minecraft.world.entity.animal.Bee;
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

public class SpiderLarvaeTinyEntity extends Spider implements GeckoPreviewEntity, GeoEntity, IdleAnimationAccess {

	/**
	 * In the preview controller, true plays the clip once and holds its last frame, and false
	 * loops it.
	 */
	private boolean geckoPreviewOneShot;

	@Override
	public String geckoIdleAnimationName() {
		return "animation.spiderlarvae.idle";
	}

	@Override
	public void geckoSetPreviewOneShot(boolean once) {
		this.geckoPreviewOneShot = once;
	}

	/**
	 * Three states: null means preview is off, "" means a static preview with no controller, and
	 * any other value is the clip the preview controller plays.
	 */
	private String geckoPreviewAnimation = null;
	private float geckoPreviewScale = 1.0f;

	@Override
	public void geckoSetPreviewScale(float scale) {
		this.geckoPreviewScale = scale;
	}

	public float geckoPreviewScale() {
		return this.geckoPreviewScale;
	}

	@Override
	public void geckoPreviewConfigure(String animation) {
		// A null clip is stored as "", so preview stays active but becomes static rather than
		// being switched off.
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

	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.m_135353_(SpiderLarvaeTinyEntity.class, EntityDataSerializers.f_135035_);

	/**
	 * Holds the last requested clip id, starting as "undefined". It is saved under the
	 * AnimationProcedure tag and read into animationprocedure when the sequence counter changes.
	 */
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.m_135353_(SpiderLarvaeTinyEntity.class, EntityDataSerializers.f_135030_);
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.m_135353_(SpiderLarvaeTinyEntity.class, EntityDataSerializers.f_135030_);
	/**
	 * Returned by getAnimatableInstanceCache.
	 */
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	/**
	 * swinging and lastSwing form the attack window in attackingPredicate: a swing stays active
	 * until 7 units of m_46467_() have passed since lastSwing.
	 */
	private boolean swinging;
	private boolean lastloop;
	private long lastSwing;
	/**
	 * "empty" means no procedure clip is pending. While it holds anything else, the movement
	 * controller stops and the procedure controller plays it.
	 */
	public String animationprocedure = "empty";
	private String procedureControllerRequester = "";

	/**
	 * Passes the position change since the previous tick with climbing false, so only horizontal
	 * motion can count.
	 */
	private boolean ultimateAnimationMoving(boolean reported) {
		return ultimateActualMotion(reported, this.m_20185_() - this.f_19854_, this.m_20186_() - this.f_19855_, this.m_20189_() - this.f_19856_, false);
	}

	// Horizontal movement since the last tick counts as moving; vertical movement only while climbing.
	private static boolean ultimateActualMotion(boolean reported, double dx, double dy, double dz, boolean climbing) {
		// Example: dx = 0.001 and dz = 0 give 1.0E-6, which is not greater than the limit, so not
		// moving. dx = 0.002 gives 4.0E-6, so moving. Any NaN or infinite delta gives false.
		return Double.isFinite(dx) && Double.isFinite(dy) && Double.isFinite(dz)
				&& (dx * dx + dz * dz + (climbing ? dy * dy : 0.0D)) > 1.0E-6D;
	}

	/**
	 * The packet's contents are not read; construction goes to the registered SPIDER_LARVAE_TINY
	 * type.
	 */
	public SpiderLarvaeTinyEntity(PlayMessages.SpawnEntity packet, Level world) {
		this(LanvirelModEntities.SPIDER_LARVAE_TINY.get(), world);
	}

	public SpiderLarvaeTinyEntity(EntityType<SpiderLarvaeTinyEntity> type, Level world) {
		super(type, world);
		this.f_21364_ = 0;
		m_21557_(false);
		this.m_274367_(0.6f);
	}

	@Override
	protected void m_8097_() {
		super.m_8097_();
		// The counter starts at 0, equal to portableBuiltinReceived's default, so nothing is
		// copied into animationprocedure until the first setAnimation bumps it.
		this.f_19804_.m_135372_(PORT_BUILTIN_SEQUENCE, 0);
		this.f_19804_.m_135372_(SHOOT, false);
		this.f_19804_.m_135372_(ANIMATION, "undefined");
		this.f_19804_.m_135372_(TEXTURE, "spiderlarvae");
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
		// Target goals at priorities 1 to 4 look for players, FlyFesterer, bees and bats, in that
		// order of preference.
		this.f_21346_.m_25352_(1, new NearestAttackableTargetGoal<>(this, Player.class, true, true));
		this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, FlyFestererEntity.class, true, true));
		this.f_21346_.m_25352_(3, new NearestAttackableTargetGoal<>(this, Bee.class, true, true));
		this.f_21346_.m_25352_(4, new NearestAttackableTargetGoal<>(this, Bat.class, true, true));
		this.f_21345_.m_25352_(5, new MeleeAttackGoal(this, 1.2, false) {
			@Override
			protected double m_6639_(LivingEntity entity) {
				// Melee reach follows the default, which accounts for both bodies' widths.
				return super.m_6639_(entity);
			}
		});
		// Both class arrays are empty, so no attacker type is excluded from retaliation.
		this.f_21346_.m_25352_(6, new HurtByTargetGoal(this, new Class[0]).m_26044_(new Class[0]));
		this.f_21345_.m_25352_(7, new LeapAtTargetGoal(this, 0.5f));
		this.f_21345_.m_25352_(8, new MoveBackToVillageGoal(this, 0.6, false));
		this.f_21345_.m_25352_(9, new RandomStrollGoal(this, 1.3));
		this.f_21345_.m_25352_(10, new RandomLookAroundGoal(this));
		this.f_21345_.m_25352_(11, new FloatGoal(this));
	}

	@Override
	public MobType m_6336_() {
		return MobType.f_21642_;
	}

	@Override
	public SoundEvent m_7975_(DamageSource ds) {
		// The sound is looked up by id in the Forge registry on every call.
		return ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.spider.hurt"));
	}

	@Override
	public SoundEvent m_5592_() {
		return ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.spider.death"));
	}

	@Override
	public boolean m_6469_(DamageSource source, float amount) {
		// The damage is refused when its direct entity is a thrown potion or an effect cloud, so
		// these never reach super.
		if (source.m_7640_() instanceof ThrownPotion || source.m_7640_() instanceof AreaEffectCloud)
			return false;
		// Five more damage types are refused the same way, returning false before super is called.
		if (source.m_276093_(DamageTypes.f_268671_))
			return false;
		if (source.m_276093_(DamageTypes.f_268585_))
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
	public void m_6667_(DamageSource source) {
		super.m_6667_(source);
		// The death procedure runs after super, with the entity's current level and coordinates.
		SpiderLarvaeEntityDiesProcedure.execute(this.m_9236_(), this.m_20185_(), this.m_20186_(), this.m_20189_(), this);
	}

	@Override
	public SpawnGroupData m_6518_(ServerLevelAccessor world, DifficultyInstance difficulty, MobSpawnType reason, @Nullable SpawnGroupData livingdata, @Nullable CompoundTag tag) {
		SpawnGroupData retval = super.m_6518_(world, difficulty, reason, livingdata, tag);
		// The spawn procedure runs after super's setup, and super's group data is returned
		// unchanged.
		SpiderLarvaeTinyOnInitialEntitySpawnProcedure.execute(world, this.m_20185_(), this.m_20186_(), this.m_20189_(), this);
		return retval;
	}

	@Override
	public void m_7380_(CompoundTag compound) {
		super.m_7380_(compound);
		// Stores the texture and the synced clip id under the keys that m_7378_ reads back.
		compound.m_128359_("Texture", this.getTexture());
		compound.m_128359_("AnimationProcedure", this.f_19804_.m_135370_(ANIMATION));
	}

	@Override
	public void m_7378_(CompoundTag compound) {
		super.m_7378_(compound);
		// Each key is checked first, so a tag without it keeps the defaults "spiderlarvae" and
		// "undefined" set in m_8097_.
		if (compound.m_128441_("Texture"))
			this.setTexture(compound.m_128461_("Texture"));
		if (compound.m_128441_("AnimationProcedure"))
			this.f_19804_.m_135381_(ANIMATION, compound.m_128461_("AnimationProcedure"));
	}

	@Override
	public void m_6075_() {
		// Invalid targets are cleared before super's tick, so this tick's AI does not act on them.
		if (!this.m_9236_().m_5776_())
			this.clearInvalidAttackTarget();
		super.m_6075_();
		// The animation state is updated after super's tick, so the controllers see this tick's
		// synced values.
		if (this.m_9236_().m_5776_()) {
			this.applyPortableControllerAnimations();
			this.applyPortableBuiltinAnimation();
		}
		// The tick procedure runs on every tick, whatever m_5776_() returns.
		SpiderLarvaeOnEntityTickUpdateProcedure.execute(this.m_9236_(), this.m_20185_(), this.m_20186_(), this.m_20189_(), this);
		this.m_6210_();
	}

	@Override
	public EntityDimensions m_6972_(Pose pose) {
		// Every pose's dimensions from super are scaled by 0.6.
		return super.m_6972_(pose).m_20388_(0.6f);
	}

	@Override
	public void m_8107_() {
		super.m_8107_();
		this.m_21203_();
	}

	public static void init() {
	}

	/**
	 * Starts from Mob's default attributes and overrides six values.
	 */
	public static AttributeSupplier.Builder m_33815_() {
		AttributeSupplier.Builder builder = Mob.m_21552_();
		builder = builder.m_22268_(Attributes.f_22279_, 0.15);
		builder = builder.m_22268_(Attributes.f_22276_, 1);
		builder = builder.m_22268_(Attributes.f_22284_, 0);
		builder = builder.m_22268_(Attributes.f_22281_, 1);
		builder = builder.m_22268_(Attributes.f_22277_, 20);
		builder = builder.m_22268_(Attributes.f_22278_, 100);
		return builder;
	}

	/**
	 * Animation requests made through setAnimation() / setControllerAnimation().
	 * {@code animationprocedure} holds the requested clip; {@code portableProcedureOwner}
	 * records which controller name made the current request.
	 */
	private String portableProcedureOwner = "";

	/**
	 * A change counter that signals a new request even when the clip id is the same string as
	 * before.
	 */
	private static final EntityDataAccessor<Integer> PORT_BUILTIN_SEQUENCE =
			SynchedEntityData.m_135353_(SpiderLarvaeTinyEntity.class, EntityDataSerializers.f_135028_);
	/**
	 * The last counter value copied into animationprocedure on this side.
	 */
	private int portableBuiltinReceived;
	/**
	 * Integer.MIN_VALUE marks that setAnimation has never run, so the repeat check cannot match
	 * the first request.
	 */
	private int portableBuiltinLastRequest = Integer.MIN_VALUE;
	/**
	 * True while the attack clip started by attackingPredicate is still playing.
	 */
	private boolean portableAttackPlaying;

	public void applyPortableBuiltinAnimation() {
		// Example: the counter is 3 and received is 2, so received becomes 3 and ANIMATION is
		// copied. The next tick sees 3 == 3 and does nothing.
		int sequence = this.f_19804_.m_135370_(PORT_BUILTIN_SEQUENCE);
		if (sequence != this.portableBuiltinReceived) {
			this.portableBuiltinReceived = sequence;
			this.animationprocedure = this.f_19804_.m_135370_(ANIMATION);
			// Clearing the previous clip makes procedurePredicate restart it, even when the new id
			// equals the old one.
			this.portablePreviousProcedure = "empty";
		}
	}

	public void setAnimation(String animation) {
		this.portableProcedureOwner = "";
		// Clearing the owner here means a direct call releases any controller's claim. Null, blank
		// and "undefined" all mean no clip.
		if (animation == null || animation.isBlank() || animation.equals("undefined"))
			animation = "empty";
		// A repeat of the same request on consecutive ticks does not restart the clip.
		if (animation.equals(this.animationprocedure) && this.portableBuiltinLastRequest != Integer.MIN_VALUE && this.f_19797_ - this.portableBuiltinLastRequest <= 1) {
			// Example: "x" is requested at tick 10 and again at tick 11. The difference is 1, so
			// only the timestamp moves. A request at tick 13 differs by 2, so the clip restarts
			// and the counter is bumped.
			this.portableBuiltinLastRequest = this.f_19797_;
			return;
		}
		this.portableBuiltinLastRequest = this.f_19797_;
		this.animationprocedure = animation;
		this.portablePreviousProcedure = "empty";
		this.f_19804_.m_135381_(ANIMATION, animation);
		// Bumping the counter after writing the id lets applyPortableBuiltinAnimation see both in
		// the same tick.
		this.f_19804_.m_135381_(PORT_BUILTIN_SEQUENCE, this.f_19804_.m_135370_(PORT_BUILTIN_SEQUENCE) + 1);
	}

	private void applyPortableControllerAnimations() {
	}

	/**
	 * Every controller name goes to the default branch. An "empty" request from a named controller
	 * that is not the current owner is ignored, so it cannot clear another controller's clip. A
	 * null or blank controller always applies. The owner is set after setAnimation because
	 * setAnimation clears it.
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

	public String getControllerAnimation(String controller) {
		// Every controller name, and null, returns the one shared clip.
		if (controller == null)
			return this.animationprocedure;
		return switch (controller) {
			default -> this.animationprocedure;
		};
	}

	private static boolean portableFinished(AnimationController<?> animationController) {
		return animationController.hasAnimationFinished();
	}

	private static void portableReset(AnimationController<?> animationController) {
		// Stopping and then forcing a reset makes the next clip start from its first frame.
		animationController.stop();
		animationController.forceAnimationReset();
	}

	private void portablePlay(AnimationController<?> animationController, String animation, String loopType) {
		// "LOOP" loops the clip, "HOLD" holds its last frame and "DEFAULT" uses thenPlay. Any
		// other string, such as "PLAY_ONCE", plays the clip once.
		RawAnimation rawAnimation = switch (loopType) {
			case "LOOP" -> RawAnimation.begin().thenLoop(animation);
			case "HOLD" -> RawAnimation.begin().thenPlayAndHold(animation);
			case "DEFAULT" -> RawAnimation.begin().thenPlay(animation);
			default -> RawAnimation.begin().then(animation, Animation.LoopType.PLAY_ONCE);
		};
		animationController.setAnimation(rawAnimation);
	}

	private PlayState movementPredicate(AnimationState<SpiderLarvaeTinyEntity> event) {
		// While a procedure clip is pending this controller stops. Otherwise the first check that
		// passes picks the clip, in this order: death, then idle, grab, ceiling, scurrying, and
		// finally idle.
		if (!this.animationprocedure.equals("empty"))
			return PlayState.STOP;
		if (this.m_21224_()) {
			this.portablePlay(event.getController(), "animation.spiderlarvae.death", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		if (this.m_20072_()) {
			this.portablePlay(event.getController(), "animation.spiderlarvae.idle", "LOOP");
			return PlayState.CONTINUE;
		}
		if (this.m_6144_()) {
			this.portablePlay(event.getController(), "animation.spiderlarvae.grab", "LOOP");
			return PlayState.CONTINUE;
		}
		if (this.m_20142_()) {
			this.portablePlay(event.getController(), "animation.spiderlarvae.ceiling", "LOOP");
			return PlayState.CONTINUE;
		}
		if (this.ultimateAnimationMoving(event.isMoving())) {
			this.portablePlay(event.getController(), "animation.spiderlarvae.scurrying", "LOOP");
			return PlayState.CONTINUE;
		}
		this.portablePlay(event.getController(), "animation.spiderlarvae.idle", "LOOP");
		return PlayState.CONTINUE;
	}

	private PlayState attackingPredicate(AnimationState<SpiderLarvaeTinyEntity> event) {
		// A positive m_21324_ value starts a swing stamped with m_46467_(). A swing that is
		// already running is not restamped.
		if (this.m_21324_(event.getPartialTick()) > 0 && !this.swinging) {
			this.swinging = true;
			this.lastSwing = this.m_9236_().m_46467_();
		}
		// Example: lastSwing is 100, so the swing ends once m_46467_() reaches 107.
		if (this.swinging && this.lastSwing + 7L <= this.m_9236_().m_46467_())
			this.swinging = false;
		// A running attack clip plays to its end before anything else is decided. Once it finishes
		// the controller is reset, and if a swing is still active the clip starts again.
		if (this.portableAttackPlaying && !portableFinished(event.getController()))
			return PlayState.CONTINUE;
		if (this.portableAttackPlaying) {
			this.portableAttackPlaying = false;
			portableReset(event.getController());
		}
		if (this.swinging) {
			this.portableAttackPlaying = true;
			portableReset(event.getController());
			this.portablePlay(event.getController(), "animation.spiderlarvae.aggressive", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		return PlayState.STOP;
	}

	private String portablePreviousProcedure = "empty";

	private PlayState procedurePredicate(AnimationState<SpiderLarvaeTinyEntity> event) {
		// A new request resets the controller and plays the clip once. Once the clip finishes,
		// animationprocedure returns to "empty" locally while the synced ANIMATION keeps the id,
		// and the movement controller takes over again.
		String request = this.animationprocedure;
		if (request.equals("empty")) {
			this.portablePreviousProcedure = "empty";
			portableReset(event.getController());
			return PlayState.STOP;
		}
		if (!request.equals(this.portablePreviousProcedure)) {
			portableReset(event.getController());
			this.portablePlay(event.getController(), request, "DEFAULT");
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
		// Counts up each call; removal happens only on the call where the counter equals 30.
		this.f_20919_++;
		if (this.f_20919_ == 30) {
			this.m_142687_(Entity.RemovalReason.KILLED);
		}
	}

	/**
	 * Returns the animation id currently stored in the synced ANIMATION entity-data slot.
	 */
	public String getSyncedAnimation() {
		return this.f_19804_.m_135370_(ANIMATION);
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		// Preview mode replaces all normal controllers. A static preview registers none, so the
		// model stays unanimated.
		if (this.geckoPreviewActive()) {
			if (!this.geckoPreviewStatic())
				data.add(new AnimationController(this, "preview", 0, event ->
						event.setAndContinue(this.geckoPreviewOneShot
								? RawAnimation.begin().thenPlayAndHold(this.geckoPreviewAnimation)
								: RawAnimation.begin().thenLoop(this.geckoPreviewAnimation))));
			return;
		}
		// All three controllers use a transition length of 4 and share the particle keyframe
		// handler.
		data.add(new AnimationController(this, "movement", 4, this::movementPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new AnimationController(this, "attacking", 4, this::attackingPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new AnimationController(this, "procedure", 4, this::procedurePredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
	}

	/**
	 * Static and concurrent, so one set serves every instance, and each unknown effect is warned
	 * about once per run.
	 */
	private static final Set<String> UNKNOWN_PARTICLE_EFFECTS = ConcurrentHashMap.newKeySet();
	/**
	 * The dead target being timed, and how many ticks it has been seen dead (capped at 3).
	 */
	private LivingEntity lastDeadAttackTarget;
	private int deadAttackTargetTicks;

	/**
	 * Resolves the keyframe's effect as a particle id and spawns it at the entity centre.
	 * Effects that are not registered simple particles are logged once each.
	 */
	private void spawnKeyframeParticle(ParticleKeyframeEvent<SpiderLarvaeTinyEntity> event) {
		String effect = event.getKeyframeData().getEffect();
		// A particle spawns only when the id is non-null and names a SimpleParticleType. It
		// appears at half the entity's height with zero velocity.
		ResourceLocation id = ResourceLocation.m_135820_(effect);
		if (id != null && BuiltInRegistries.f_257034_.m_7745_(id) instanceof SimpleParticleType particleType) {
			this.m_9236_().m_7106_(particleType, this.m_20185_(), this.m_20186_() + this.m_20206_() * 0.5, this.m_20189_(), 0.0, 0.0, 0.0);
		} else if (UNKNOWN_PARTICLE_EFFECTS.add(effect)) {
			LanvirelMod.LOGGER.warn("Particle keyframe effect \"{}\" in SpiderLarvaeTiny animations is not a registered particle id, so nothing is spawned", effect);
		}
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}

	private void clearInvalidAttackTarget() {
		LivingEntity target = this.m_5448_();
		// A player target that passes either check is dropped at once and the dead-target timer is
		// reset.
		if (target instanceof Player player && (player.m_7500_() || player.m_5833_())) {
			this.lastDeadAttackTarget = null;
			this.deadAttackTargetTicks = 0;
			this.m_6710_(null);
			return;
		}
		// A dead target is dropped after it has stayed dead for three ticks.
		if (target != null && target.m_21224_()) {
			// Example: a new dead target takes the count to 1, the next tick makes it 2, and the
			// third tick reaches 3 and clears the target.
			if (target != this.lastDeadAttackTarget) {
				this.lastDeadAttackTarget = target;
				this.deadAttackTargetTicks = 0;
			}
			if (this.deadAttackTargetTicks < 3)
				this.deadAttackTargetTicks++;
			if (this.deadAttackTargetTicks >= 3)
				this.m_6710_(null);
			return;
		}
		// A live target or no target resets the timer.
		this.lastDeadAttackTarget = null;
		this.deadAttackTargetTicks = 0;
	}
}
