/*
 * Defines a hostile mob that navigates and moves through the air, with a boss bar, GeckoLib
 * animation controllers and custom damage handling. A call to setAnimation writes the clip name to
 * the synced ANIMATION value and bumps PORT_BUILTIN_SEQUENCE. On each client tick,
 * applyPortableBuiltinAnimation copies that name into animationprocedure, which the procedure
 * controller plays once while the movement controller stands down. Incoming damage passes the type
 * filter in m_6469_, then ultimateDamageHit, which keeps separate immunity timers for damage with
 * and without a causing entity; m_6515_ then caps the reduced amount. Tick, spawn, hurt, kill and
 * death hooks hand off to external procedure classes.
 */
package net.lanvirel.entity;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.lanvirel.LanvirelMod;
import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.procedures.BossDeathProcedure;
import net.lanvirel.procedures.GlobalDamageImmunityProcedure;
import net.lanvirel.procedures.ScorpioidBloodlusterEntityDiesProcedure;
import net.lanvirel.procedures.ScorpioidBloodlusterEntityIsHurtProcedure;
import net.lanvirel.procedures.ScorpioidBloodlusterEntityVisualScaleProcedure;
import net.lanvirel.procedures.ScorpioidBloodlusterOnEntityTickUpdateProcedure;
import net.lanvirel.procedures.ScorpioidBloodlusterOnInitialEntitySpawnProcedure;
import net.lanvirel.procedures.ScorpioidKillProcedure;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.RandomSource;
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
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.goal.BreathAirGoal;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.FollowMobGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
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

public class ScorpioidBloodlusterEntity extends Monster implements GeckoPreviewEntity, GeoEntity, IdleAnimationAccess {
	public String geckoIdleAnimationName() {
		return "animation.bloodscorpion.idle";
	}

	/**
	 * When true, the preview controller plays its clip once and holds the last frame; otherwise it
	 * loops the clip.
	 */
	private boolean geckoPreviewOneShot;

	public void geckoSetPreviewOneShot(boolean once) {
		this.geckoPreviewOneShot = once;
	}

	/**
	 * A null value means preview mode is off. An empty string means preview mode with no
	 * controller at all. Any other value is the clip the preview controller plays.
	 * registerControllers picks its branch from this value.
	 */
	private String geckoPreviewAnimation = null;
	private float geckoPreviewScale = 1f;

	public void geckoSetPreviewScale(float scale) {
		this.geckoPreviewScale = scale;
	}

	public float geckoPreviewScale() {
		return this.geckoPreviewScale;
	}

	/**
	 * A null animation is stored as the empty string, so every call turns preview mode on; null or
	 * empty input gives the static form.
	 */
	public void geckoPreviewConfigure(String animation) {
		this.geckoPreviewAnimation = animation == null ? "" : animation;
	}

	public boolean geckoPreviewActive() {
		return this.geckoPreviewAnimation != null;
	}

	public boolean geckoPreviewStatic() {
		return "".equals(this.geckoPreviewAnimation);
	}

	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.m_135353_(ScorpioidBloodlusterEntity.class, EntityDataSerializers.f_135035_);
	/**
	 * ANIMATION carries the current procedure clip name to clients, and TEXTURE holds the texture
	 * name that is saved under the "Texture" key.
	 */
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.m_135353_(ScorpioidBloodlusterEntity.class, EntityDataSerializers.f_135030_);
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.m_135353_(ScorpioidBloodlusterEntity.class, EntityDataSerializers.f_135030_);
	public static final EntityDataAccessor<Boolean> DATA_smaller = SynchedEntityData.m_135353_(ScorpioidBloodlusterEntity.class, EntityDataSerializers.f_135035_);
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	/**
	 * Attack-controller state: swinging stays set for 7 game-time ticks after a swing is first
	 * seen, counted from lastSwing.
	 */
	private boolean swinging;
	private boolean lastloop;
	private long lastSwing;
	/**
	 * Name of the procedure clip being played, or "empty" for none. The movement controller only
	 * runs while this is "empty", and procedurePredicate sets it back to "empty" when the clip
	 * finishes.
	 */
	public String animationprocedure = "empty";

	private String procedureControllerRequester = "";

	/**
	 * Boss bar whose name, visibility and progress are refreshed on every server tick in m_6075_;
	 * players are passed to it in m_6457_ and m_6452_.
	 */
	private final ServerBossEvent bossInfo = new ServerBossEvent(ultimateBossBarName(), BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.PROGRESS);

	/**
	 * Uses the difference between the current coordinates and f_19854_, f_19855_ and f_19856_, and
	 * passes flying as false, so only horizontal displacement counts.
	 */
	private boolean ultimateAnimationMoving(boolean walkAnimationMoving) {
		return ultimateActualMotion(walkAnimationMoving, this.m_20185_() - this.f_19854_, this.m_20186_() - this.f_19855_, this.m_20189_() - this.f_19856_, false);
	}

	/**
	 * Squared displacement must exceed 1e-6 (0.001 blocks). For example, dx = 0.0005 and dz =
	 * 0.0005 give 5e-7, which counts as not moving. Any non-finite delta also gives false.
	 */
	private static boolean ultimateActualMotion(boolean walkAnimationMoving, double deltaX, double deltaY, double deltaZ, boolean flying) {
		return Double.isFinite(deltaX) && Double.isFinite(deltaY) && Double.isFinite(deltaZ) && deltaX * deltaX + deltaZ * deltaZ + (flying ? deltaY * deltaY : 0D) > 1e-6D;
	}

	public ScorpioidBloodlusterEntity(PlayMessages.SpawnEntity packet, Level world) {
		this(LanvirelModEntities.SCORPIOID_BLOODLUSTER.get(), world);
	}

	/**
	 * FlyingMoveControl together with the FlyingPathNavigation from m_6037_ lets the mob path and
	 * move through the air.
	 */
	public ScorpioidBloodlusterEntity(EntityType<ScorpioidBloodlusterEntity> type, Level world) {
		super(type, world);
		f_21364_ = 400;
		m_21557_(false);
		m_274367_(0.6F);
		m_21530_();
		this.f_21342_ = new FlyingMoveControl(this, 10, true);
	}

	@Override
	protected void m_8097_() {
		// Each synced value is registered with its default. PORT_BUILTIN_SEQUENCE starts at 0, the
		// same as the initial portableBuiltinReceived, so a fresh client does not treat the
		// default as a new request.
		super.m_8097_();
		this.f_19804_.m_135372_(PORT_BUILTIN_SEQUENCE, 0);
		this.f_19804_.m_135372_(ScorpioidBloodlusterEntity.SHOOT, false);
		this.f_19804_.m_135372_(ScorpioidBloodlusterEntity.ANIMATION, "undefined");
		this.f_19804_.m_135372_(ScorpioidBloodlusterEntity.TEXTURE, "scorpioidbloodluster");
		this.f_19804_.m_135372_(ScorpioidBloodlusterEntity.DATA_smaller, false);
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

	protected PathNavigation m_6037_(Level world) {
		return new FlyingPathNavigation(this, world);
	}

	@Override
	protected void m_8099_() {
		super.m_8099_();
		// The target goals at priorities 1 and 2 choose players and retaliate against attackers;
		// the lower-priority goals below handle movement and looking.
		this.f_21346_.m_25352_(1, new NearestAttackableTargetGoal(this, Player.class, false, false));
		this.f_21346_.m_25352_(2, new HurtByTargetGoal(this).m_26044_());
		this.f_21345_.m_25352_(3, new MeleeAttackGoal(this, 2, false) {
			// Returns a fixed 9 (3 * 3), whatever the target.
			@Override
			protected double m_6639_(LivingEntity entity) {
				return 3 * 3;
			}
		});
		this.f_21345_.m_25352_(4, new BreathAirGoal(this));
		this.f_21345_.m_25352_(6, new FloatGoal(this));
		this.f_21345_.m_25352_(7, new FollowMobGoal(this, 1, (float) 50, (float) 50));
		this.f_21345_.m_25352_(8, new RandomStrollGoal(this, 1.5, 20) {
			@Override
			protected Vec3 m_7037_() {
				RandomSource random = ScorpioidBloodlusterEntity.this.m_217043_();
				// Each axis gets an offset of (r * 2 - 1) * 16 from the current position, so r =
				// 0.25 gives -8 and r = 0.75 gives +8. The vertical axis is randomised too, which
				// the flying navigation can follow.
				double dir_x = ScorpioidBloodlusterEntity.this.m_20185_() + ((random.m_188501_() * 2 - 1) * 16);
				double dir_y = ScorpioidBloodlusterEntity.this.m_20186_() + ((random.m_188501_() * 2 - 1) * 16);
				double dir_z = ScorpioidBloodlusterEntity.this.m_20189_() + ((random.m_188501_() * 2 - 1) * 16);
				return new Vec3(dir_x, dir_y, dir_z);
			}
		});
		this.f_21345_.m_25352_(9, new LookAtPlayerGoal(this, Player.class, (float) 100));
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
		return (SoundEvent) ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("lanvirel:creepy_arthropod_large"));
	}

	@Override
	public SoundEvent m_7975_(DamageSource ds) {
		return (SoundEvent) ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("lanvirel:heartbeats"));
	}

	@Override
	public SoundEvent m_5592_() {
		return (SoundEvent) ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.wither.death"));
	}

	@Override
	public boolean m_142535_(float l, float d, DamageSource source) {
		return false;
	}

	@Override
	public boolean m_6469_(DamageSource source, float amount) {
		// The hurt procedure runs before any filter, so it sees every incoming source, including
		// the types rejected below. Listed damage types, and sources whose m_7640_ is a
		// ThrownPotion or AreaEffectCloud, return false without reaching ultimateDamageHit.
		ScorpioidBloodlusterEntityIsHurtProcedure.execute(m_9236_(), this.m_20185_(), this.m_20186_(), this.m_20189_(), this, source.m_7639_());
		if (source.m_276093_(DamageTypes.f_268631_))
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
		if (source.m_276093_(DamageTypes.f_268493_))
			return false;
		if (source.m_276093_(DamageTypes.f_268641_))
			return false;
		return ultimateDamageHit(source, amount);
	}

	@Override
	public void m_6667_(DamageSource source) {
		// super runs before the death procedure.
		super.m_6667_(source);
		ScorpioidBloodlusterEntityDiesProcedure.execute(m_9236_(), this.m_20185_(), this.m_20186_(), this.m_20189_());
	}

	@Override
	public SpawnGroupData m_6518_(ServerLevelAccessor world, DifficultyInstance difficulty, MobSpawnType reason, @Nullable SpawnGroupData livingdata, @Nullable CompoundTag tag) {
		// The spawn procedure runs after super, and super's group data is returned unchanged.
		SpawnGroupData retval = super.m_6518_(world, difficulty, reason, livingdata, tag);
		ScorpioidBloodlusterOnInitialEntitySpawnProcedure.execute(world, this.m_20185_(), this.m_20186_(), this.m_20189_(), this);
		return retval;
	}

	@Override
	public void m_7380_(CompoundTag compound) {
		// Stores the texture, DATA_smaller and ANIMATION values; m_7378_ reads back the same three
		// keys.
		super.m_7380_(compound);
		compound.m_128359_("Texture", this.getTexture());
		compound.m_128379_("Datasmaller", this.f_19804_.m_135370_(DATA_smaller));
		compound.m_128359_("AnimationProcedure", this.f_19804_.m_135370_(ANIMATION));
	}

	@Override
	public void m_7378_(CompoundTag compound) {
		// Each key is applied only when present, so a missing key keeps the default from m_8097_.
		// A restored ANIMATION value goes to synced data only; animationprocedure and
		// PORT_BUILTIN_SEQUENCE are not touched.
		super.m_7378_(compound);
		if (compound.m_128441_("Texture"))
			this.setTexture(compound.m_128461_("Texture"));
		if (compound.m_128441_("AnimationProcedure"))
			this.f_19804_.m_135381_(ANIMATION, compound.m_128461_("AnimationProcedure"));
		if (compound.m_128441_("Datasmaller"))
			this.f_19804_.m_135381_(DATA_smaller, compound.m_128471_("Datasmaller"));
	}

	@Override
	public void m_5993_(Entity entity, int score, DamageSource damageSource) {
		super.m_5993_(entity, score, damageSource);
		ScorpioidKillProcedure.execute(m_9236_(), this.m_20185_(), this.m_20186_(), this.m_20189_(), entity);
	}

	@Override
	public void m_6075_() {
		// On the server, target cleanup runs before super and the boss bar is refreshed after it.
		// Progress falls back to 0 instead of dividing when m_21233_ is not positive.
		if (!this.m_9236_().m_5776_())
			clearInvalidAttackTarget();
		super.m_6075_();
		if (!this.m_9236_().m_5776_()) {
			bossInfo.m_6456_(ultimateBossBarName());
			bossInfo.m_8321_(ultimateBossBarVisible());
			bossInfo.m_142711_(this.m_21233_() > 0F ? this.m_21223_() / this.m_21233_() : 0F);
		}
		// Only clients turn the synced request into animationprocedure; the tick procedure below
		// runs on both sides, followed by m_6210_.
		if (this.m_9236_().m_5776_()) {
			applyPortableControllerAnimations();
			applyPortableBuiltinAnimation();
		}

		ScorpioidBloodlusterOnEntityTickUpdateProcedure.execute(m_9236_(), this.m_20185_(), this.m_20186_(), this.m_20189_(), this);
		this.m_6210_();
	}

	@Override
	public EntityDimensions m_6972_(Pose pose) {
		// The visual-scale procedure is consulted on every call, and its result, cast to float,
		// goes to m_20388_ on the base dimensions for the pose.
		Entity entity = this;
		Level world = entity.m_9236_();
		double x = entity.m_20185_();
		double y = entity.m_20186_();
		double z = entity.m_20189_();
		return super.m_6972_(pose).m_20388_((float) ScorpioidBloodlusterEntityVisualScaleProcedure.execute(entity));
	}

	@Override
	public boolean m_6072_() {
		return false;
	}

	@Override
	public void m_6457_(ServerPlayer player) {
		// Visibility is recomputed before the player is handed to bossInfo, so it matches the
		// current m_21223_ value.
		super.m_6457_(player);
		bossInfo.m_8321_(ultimateBossBarVisible());
		bossInfo.m_6543_(player);
	}

	@Override
	public void m_6452_(ServerPlayer player) {
		super.m_6452_(player);
		bossInfo.m_6539_(player);
	}

	@Override
	public void m_8024_() {
		super.m_8024_();
		// Sets progress from the same ratio that m_6075_ uses.
		this.bossInfo.m_142711_(this.m_21223_() / this.m_21233_());
	}

	/**
	 * The empty body means nothing from the superclass runs for these arguments.
	 */
	@Override
	protected void m_7840_(double y, boolean onGroundIn, BlockState state, BlockPos pos) {

	}

	/**
	 * Ignores its argument and always passes true to super; m_8107_ also calls it every time it
	 * runs.
	 */
	public void m_20242_(boolean ignored) {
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
		// Starts from Mob.m_21552_ and sets seven attributes to fixed values.
		AttributeSupplier.Builder builder = Mob.m_21552_();
		builder = builder.m_22268_(Attributes.f_22279_, 0.3);
		builder = builder.m_22268_(Attributes.f_22276_, 600);
		builder = builder.m_22268_(Attributes.f_22284_, 10);
		builder = builder.m_22268_(Attributes.f_22281_, 14);
		builder = builder.m_22268_(Attributes.f_22277_, 100);
		builder = builder.m_22268_(Attributes.f_22278_, 1.1);
		builder = builder.m_22268_(Attributes.f_22280_, 0.3);
		return builder;
	}

	/**
	 * Controller name that started the current procedure clip through setControllerAnimation.
	 * setAnimation clears it, so a direct call leaves the clip unowned.
	 */
	private String portableProcedureOwner = "";
	/**
	 * Counter bumped on every accepted setAnimation request, so clients can tell a repeat of the
	 * same clip name apart from no change.
	 */
	private static final EntityDataAccessor<Integer> PORT_BUILTIN_SEQUENCE = SynchedEntityData.<Integer>m_135353_(ScorpioidBloodlusterEntity.class, EntityDataSerializers.f_135028_);
	/**
	 * Last counter value this instance has applied.
	 */
	private int portableBuiltinReceived;

	/**
	 * f_19797_ value at the last setAnimation call; MIN_VALUE means there has been no call yet,
	 * which disables the repeat check.
	 */
	private int portableBuiltinLastRequest = Integer.MIN_VALUE;
	/**
	 * True while the attack clip started by attackingPredicate has not finished.
	 */
	private boolean portableAttackPlaying;

	/**
	 * A changed counter copies the synced name and resets portablePreviousProcedure.
	 * procedurePredicate then restarts the clip from the beginning, even when the name equals the
	 * one already playing.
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
		// Null, blank or "undefined" requests become "empty", which stops the procedure clip.
		if (animation == null || animation.isBlank() || animation.equals("undefined"))
			animation = "empty";
		// Ignore the same request repeated on consecutive ticks
		if (animation.equals(this.animationprocedure) && this.portableBuiltinLastRequest != Integer.MIN_VALUE && this.f_19797_ - this.portableBuiltinLastRequest <= 1) {
			// The tick is stamped even when a request is ignored, so a request repeated on every
			// tick stays ignored. Calls at 40, 41 and 42 start the clip once, while a call at 44
			// after one at 42 starts it again.
			this.portableBuiltinLastRequest = this.f_19797_;
			return;
		}
		this.portableBuiltinLastRequest = this.f_19797_;
		this.animationprocedure = animation;
		this.portablePreviousProcedure = "empty";
		this.f_19804_.m_135381_(ANIMATION, animation);
		// Bumping the counter after the name is written lets clients restart a clip that is
		// requested again after a gap.
		this.f_19804_.m_135381_(PORT_BUILTIN_SEQUENCE, this.f_19804_.m_135370_(PORT_BUILTIN_SEQUENCE) + 1);
	}

	private void applyPortableControllerAnimations() {
	}

	/**
	 * Every controller name falls to the same branch. An "empty" request from a named controller
	 * that does not own the current clip is ignored, so one controller cannot stop another's clip.
	 * A null or blank controller can always clear the clip. The owner is assigned after
	 * setAnimation because setAnimation resets it.
	 */
	public void setControllerAnimation(String controller, String animation) {
		if (animation == null || animation.isBlank())
			animation = "empty";
		String procedureController = controller == null ? "" : controller;
		switch (procedureController) {
			default -> {
				if ("empty".equals(animation) && !procedureController.isBlank() && !procedureController.equals(this.portableProcedureOwner))
					return;
				this.setAnimation(animation);
				this.portableProcedureOwner = procedureController;
			}
		}
	}

	/**
	 * Every controller name, and null, returns the single shared animationprocedure.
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
		controller.stop();
		controller.forceAnimationReset();
	}

	/**
	 * "LOOP" loops, "HOLD" plays and holds the last frame, and "DEFAULT" uses thenPlay. Any other
	 * text, such as the "PLAY_ONCE" used in this class, plays once.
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

	private PlayState movementPredicate(AnimationState<ScorpioidBloodlusterEntity> event) {
		// A procedure clip takes priority, so this controller stops while one is set. Otherwise
		// the first matching check wins: m_21224_, then m_6144_, then m_20142_, then m_5912_
		// combined with actual movement, and finally the looping idle clip.
		if (!this.animationprocedure.equals("empty"))
			return PlayState.STOP;
		if (this.m_21224_()) {
			this.portablePlay(event.getController(), "animation.bloodscorpion.idle", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}

		if (this.m_6144_()) {
			this.portablePlay(event.getController(), "animation.bloodscorpion.ground", "LOOP");
			return PlayState.CONTINUE;
		}

		if (this.m_20142_()) {
			this.portablePlay(event.getController(), "animation.bloodscorpion.crawl", "LOOP");
			return PlayState.CONTINUE;
		}

		if (this.m_5912_() && ultimateAnimationMoving(event.isMoving())) {
			this.portablePlay(event.getController(), "animation.bloodscorpion.chase", "LOOP");
			return PlayState.CONTINUE;
		}
		this.portablePlay(event.getController(), "animation.bloodscorpion.idle", "LOOP");
		return PlayState.CONTINUE;
	}

	private PlayState attackingPredicate(AnimationState<ScorpioidBloodlusterEntity> event) {
		// A positive m_21324_ value starts a swing and records the game time. A swing seen at time
		// 100 is cleared at 107.
		double d1 = this.m_21324_(event.getPartialTick());
		if (d1 > 0F && !this.swinging) {
			this.swinging = true;
			this.lastSwing = m_9236_().m_46467_();
		}
		if (this.swinging && this.lastSwing + 7L <= m_9236_().m_46467_())
			this.swinging = false;
		// A running attack clip always plays to its end before another can start; a finished clip
		// resets the controller. If swinging is still set, the clip starts again at once.
		if (this.portableAttackPlaying && !portableFinished(event.getController()))
			return PlayState.CONTINUE;
		if (this.portableAttackPlaying) {
			this.portableAttackPlaying = false;
			portableReset(event.getController());
		}
		if (this.swinging) {
			this.portableAttackPlaying = true;
			portableReset(event.getController());
			this.portablePlay(event.getController(), "animation.bloodscorpion.attack", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		return PlayState.STOP;
	}

	/**
	 * The clip procedurePredicate last started; comparing against it tells a new request from one
	 * already playing. Setting it to "empty" elsewhere forces the next request to start from the
	 * beginning.
	 */
	private String portablePreviousProcedure = "empty";

	/**
	 * A new name resets the controller and starts the clip. Later ticks with the same name keep it
	 * running until it finishes, and then animationprocedure returns to "empty" so movement takes
	 * over again. For example, "x" starts on one tick, continues while playing, and becomes
	 * "empty" on the tick the clip is seen as finished.
	 */
	private PlayState procedurePredicate(AnimationState<ScorpioidBloodlusterEntity> event) {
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
		// Acts only when f_20919_ reaches exactly 100: the entity is removed as KILLED, and then
		// the boss death procedure runs with this entity and its position. Earlier calls only
		// increment the counter.
		++this.f_20919_;
		if (this.f_20919_ == 100) {
			this.m_142687_(ScorpioidBloodlusterEntity.RemovalReason.KILLED);
			BossDeathProcedure.execute(this.m_9236_(), this.m_20185_(), this.m_20186_(), this.m_20189_(), this);
		}
	}

	/**
	 * Reads the synced value, which can still hold a clip name on a client after
	 * procedurePredicate has reset animationprocedure to "empty".
	 */
	public String getSyncedAnimation() {
		return this.f_19804_.m_135370_(ANIMATION);
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		// In preview mode, a static preview registers no controller and any other preview
		// registers one "preview" controller. Otherwise the three controllers below share
		// animationprocedure and attack state, each with a transition length of 3.
		if (this.geckoPreviewActive()) {
			if (!this.geckoPreviewStatic())
				data.add(new AnimationController<ScorpioidBloodlusterEntity>(this, "preview", 0,
						event -> event.setAndContinue(this.geckoPreviewOneShot
								? RawAnimation.begin().thenPlayAndHold(this.geckoPreviewAnimation)
								: RawAnimation.begin().thenLoop(this.geckoPreviewAnimation))));
			return;
		}
		data.add(new AnimationController<>(this, "movement", 3, this::movementPredicate)
				.setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new AnimationController<>(this, "attacking", 3, this::attackingPredicate)
				.setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new AnimationController<>(this, "procedure", 3, this::procedurePredicate)
				.setParticleKeyframeHandler(this::spawnKeyframeParticle));
	}

	/**
	 * Shared by all instances, so each unknown effect string is warned about only once per run,
	 * even from several threads.
	 */
	private static final Set<String> UNKNOWN_PARTICLE_EFFECTS = ConcurrentHashMap.newKeySet();

	private void spawnKeyframeParticle(ParticleKeyframeEvent<ScorpioidBloodlusterEntity> event) {
		// Only ids that resolve to a SimpleParticleType spawn a particle, at the entity's x and z
		// and half of m_20206_ above its y, with zero velocity. A null id or another particle type
		// falls to the warning branch.
		String effect = event.getKeyframeData().getEffect();
		ResourceLocation id = ResourceLocation.m_135820_(effect);
		if (id != null && BuiltInRegistries.f_257034_.m_7745_(id) instanceof SimpleParticleType particle)
			this.m_9236_().m_7106_(particle, this.m_20185_(), this.m_20186_() + this.m_20206_() * 0.5, this.m_20189_(), 0.0, 0.0, 0.0);
		else if (UNKNOWN_PARTICLE_EFFECTS.add(effect))
			LanvirelMod.LOGGER.warn("Particle keyframe effect \"{}\" in ScorpioidBloodluster animations is not a registered particle id, so nothing is spawned", effect);
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}

	private boolean ultimateBossBarVisible() {
		// With m_21233_ returning 600, the bar shows only once m_21223_ drops below 570, 95
		// percent of the maximum.
		return this.m_21233_() > 0F && this.m_21223_() < this.m_21233_() * 95F / 100D;
	}

	private Component ultimateBossBarName() {
		// The name is rebuilt on every server tick, so a changed m_5446_ value shows on the bar.
		return ultimateBossColour(this.m_5446_());
	}

	private MutableComponent ultimateBossColour(Component original) {
		// Copies the component, applies the fixed colour value, and recurses into every sibling,
		// so nested parts get the colour too.
		MutableComponent copy = original.m_6881_();
		copy.m_6270_(copy.m_7383_().m_178520_(6495774));
		for (int i = 0; i < copy.m_7360_().size(); i++)
			copy.m_7360_().set(i, this.ultimateBossColour(copy.m_7360_().get(i)));
		return copy;
	}

	@Override
	public void m_7601_(BlockState state, Vec3 multiplier) {
		// Web blocks are skipped, so they never reach the superclass handling.
		if (state.m_60734_() instanceof WebBlock)
			return;
		super.m_7601_(state, multiplier);
	}

	private int ultimateDamageTicks(double damageamount, DamageSource source) {
		Entity sourceentity = source == null ? null : source.m_7639_();
		Entity entity = this;
		Level world = entity.m_9236_();
		double x = entity.m_20185_();
		double y = entity.m_20186_();
		double z = entity.m_20189_();
		// The procedure result is rounded and clamped to 0 through 12000. For example, 37.6 gives
		// 38, -5 gives 0, 20000 gives 12000, and NaN or infinity gives 10.
		double duration = GlobalDamageImmunityProcedure.execute(entity, sourceentity, damageamount);
		return Double.isFinite(duration) ? (int) Math.max(0L, Math.min(12_000L, Math.round(duration))) : 10;
	}

	/**
	 * expiresAt is the game time at which the window ends; lastHit keeps the f_20898_ value
	 * recorded for that window.
	 */
	private static final class DamageImmunityWindow {
		long expiresAt;
		float lastHit;
	}

	/**
	 * One window is for sources with a causing entity and one for sources without.
	 */
	private final DamageImmunityWindow sourcedDamageWindow = new DamageImmunityWindow();
	private final DamageImmunityWindow unsourcedDamageWindow = new DamageImmunityWindow();
	/**
	 * Set only while ultimateDamageHit runs and restored on exit, so outside a call it is back to
	 * its earlier value; only nested calls see a non-null previous window.
	 */
	private DamageImmunityWindow currentDamageWindow;

	/**
	 * Tracks how many consecutive ticks the same target has satisfied m_21224_.
	 */
	private LivingEntity lastDeadAttackTarget;
	private int deadAttackTargetTicks;

	// Damage with and without a causing entity keeps separate invulnerability timers
	private boolean ultimateDamageHit(DamageSource source, float amount) {
		// On the client the call goes straight to super with no window bookkeeping.
		if (this.m_9236_().m_5776_())
			return super.m_6469_(source, amount);
		DamageImmunityWindow window = source.m_7639_() == null ? this.unsourcedDamageWindow : this.sourcedDamageWindow;
		DamageImmunityWindow previousWindow = this.currentDamageWindow;
		int previousTimer = this.f_19802_;
		float previousHit = this.f_20898_;
		long now = this.m_9236_().m_46467_();
		// Switching windows loads that window's remaining time plus 10 into f_19802_. A window
		// expiring at 1020, checked at 1005, gives 25; an expired window gives 0.
		if (window != previousWindow) {
			long remaining = Math.min(12_000L, window.expiresAt - now);
			this.f_19802_ = remaining > 0L ? (int) remaining + 10 : 0;
			this.f_20898_ = window.lastHit;
		}
		this.currentDamageWindow = window;
		try {
			int before = this.f_19802_;
			float healthBefore = this.m_21223_();
			// A hit is fresh when the loaded timer is 10 or less, or when the source carries the
			// DamageTypeTags.f_273918_ tag.
			boolean fresh = before <= 10 || source.m_269533_(DamageTypeTags.f_273918_);
			boolean accepted = super.m_6469_(source, amount);
			// After a fresh hit that changed or kept a timer above 10, the timer is rebuilt from
			// the m_21223_ drop. A 20-tick result at time 1000 sets f_19802_ to 30 and expiresAt
			// to 1020; a result of 0 sets the timer to 0.
			if (fresh && this.f_19802_ > 10 && (accepted || this.f_19802_ != before)) {
				double damageamount = Math.max(0D, (double) healthBefore - this.m_21223_());
				int duration = ultimateDamageTicks(damageamount, source);
				this.f_19802_ = duration == 0 ? 0 : duration + 10;
				window.expiresAt = now + duration;
			}
			// lastHit is saved whether or not the hit was accepted, so the next load of this
			// window restores it.
			window.lastHit = this.f_20898_;
			return accepted;
		} finally {
			// A nested call for the other window gets the outer call's timer and lastHit back, so
			// the inner bookkeeping does not leak out.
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

	/**
	 * The value is returned unchanged when it is 1e9 or more, comes from DamageTypes.f_286979_, is
	 * not positive or finite, or is fully covered by m_6103_.
	 */
	public float ultimateApplyDamageCap(float reduced, DamageSource source) {
		if (reduced >= 1e9F || source != null && source.m_276093_(DamageTypes.f_286979_))
			return reduced;
		Entity sourceentity = source == null ? null : source.m_7639_();
		if (reduced <= 0F || !Float.isFinite(reduced))
			return reduced;
		double absorption = Math.max(0F, this.m_6103_());
		double damageamount = Math.max(0D, reduced - absorption);
		if (damageamount <= 0D)
			return reduced;
		Entity entity = this;
		Level world = entity.m_9236_();
		double x = entity.m_20185_();
		double y = entity.m_20186_();
		double z = entity.m_20189_();
		double cap = 50D;
		if (!Double.isFinite(cap))
			return reduced;
		// The cap is 50 plus m_6103_. For example, 80 with 4 from m_6103_ becomes min(80, 54) =
		// 54, while 30 stays 30.
		return (float) Math.min(reduced, Math.max(0D, cap) + absorption);
	}

	@Override
	protected float m_6515_(DamageSource source, float amount) {
		// The cap applies to super's already reduced amount.
		return this.ultimateApplyDamageCap(super.m_6515_(source, amount), source);
	}

	private void clearInvalidAttackTarget() {
		LivingEntity target = this.m_5448_();
		// A player target that passes m_7500_ or m_5833_ is dropped at once and the counter is
		// cleared.
		if (target instanceof Player player && (player.m_7500_() || player.m_5833_())) {
			this.lastDeadAttackTarget = null;
			this.deadAttackTargetTicks = 0;
			this.m_6710_(null);
			return;
		}
		// A target that satisfies m_21224_ is kept for two ticks and cleared on the third
		// consecutive tick (counts 1, 2, 3); a different target restarts the count.
		if (target != null && target.m_21224_()) {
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
		// A valid target, or no target, resets the tracking.
		this.lastDeadAttackTarget = null;
		this.deadAttackTargetTicks = 0;
	}
}
