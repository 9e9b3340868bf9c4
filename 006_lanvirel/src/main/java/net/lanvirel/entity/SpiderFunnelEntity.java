/*
 * Defines a GeckoLib-animated spider mob with wall-clinging movement, its own target list,
 * filtered damage and three animation controllers. On the server, each tick computes a synced
 * wall-contact flag, and both m_6147_ and the steering in m_7023_ read it. On the client, each
 * tick copies the synced ANIMATION string into animationprocedure whenever the synced sequence
 * counter changes. setAnimation and setControllerAnimation write both the string and the counter.
 * The "procedure" controller plays that clip once and then resets it to "empty", which hands
 * control back to the "movement" controller. If a preview is configured before registerControllers
 * runs, one preview controller replaces all three.
 */
package net.lanvirel.entity;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.lanvirel.LanvirelMod;
import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.procedures.ProwlMoveProcedure;
import net.lanvirel.procedures.SpiderFunnelEntityIsHurtProcedure;
import net.lanvirel.procedures.SpiderFunnelOnEntityTickUpdateProcedure;
import net.lanvirel.procedures.SpiderFunnelOnInitialEntitySpawnProcedure;
import net.minecraft.core.Direction;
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
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.ClimbOnTopOfPowderSnowGoal;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.MoveBackToVillageGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.navigation.WallClimberNavigation;
import net.minecraft.world.entity.monster.Silverfish;
import net.minecraft.world.entity.monster.Spider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraftforge.fml.ModList;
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

public class SpiderFunnelEntity extends Spider implements GeckoPreviewEntity, GeoEntity, AwcEnabled, IdleAnimationAccess {
	/**
	 * When true, the preview clip plays once and holds its last frame instead of looping.
	 */
	private boolean geckoPreviewOneShot;

	@Override
	public String geckoIdleAnimationName() {
		return "animation.spiderfunnel.idle";
	}

	@Override
	public void geckoSetPreviewOneShot(boolean once) {
		this.geckoPreviewOneShot = once;
	}
	/**
	 * null means no preview, "" means a preview with no controller at all, and any other value is
	 * the clip the preview controller plays.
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
		// A null clip becomes "", so configuring with null still turns the preview on, in its
		// static form.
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

	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.m_135353_(
			SpiderFunnelEntity.class, EntityDataSerializers.f_135035_);
	/**
	 * Carries the requested procedure clip to clients. The default "undefined" is never copied
	 * into animationprocedure at spawn, because PORT_BUILTIN_SEQUENCE also starts at 0, the same
	 * value as portableBuiltinReceived.
	 */
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.m_135353_(
			SpiderFunnelEntity.class, EntityDataSerializers.f_135030_);
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.m_135353_(
			SpiderFunnelEntity.class, EntityDataSerializers.f_135030_);
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	private boolean swinging;
	private boolean lastloop;
	private long lastSwing;
	/**
	 * "empty" means no procedure clip is requested; movementPredicate only drives animation while
	 * this holds "empty".
	 */
	public String animationprocedure = "empty";
	private String procedureControllerRequester = "";

	/**
	 * Long.MIN_VALUE marks "no recent climb motion", which keeps the three-tick window check below
	 * false.
	 */
	private long ultimateLastClimbMotionTick = Long.MIN_VALUE;

	/**
	 * Motion is measured from the position change since the previous tick, not from the reported
	 * flag. While m_6147_ is true, a move refreshes the marker, and the spider still counts as
	 * moving for three ticks afterwards, so the scurry loop does not flicker between wall steps.
	 * For example, a move at tick 100 keeps the result true through tick 103. Both calls pass
	 * climbing as true, so vertical movement counts even off the wall.
	 */
	private boolean ultimateAnimationMoving(boolean reported) {
		if (m_6147_()) {
			if (ultimateActualMotion(reported, this.m_20185_() - this.f_19854_,
					this.m_20186_() - this.f_19855_, this.m_20189_() - this.f_19856_, true)) {
				this.ultimateLastClimbMotionTick = this.f_19797_;
				return true;
			}
			if (this.ultimateLastClimbMotionTick <= this.f_19797_
					&& this.ultimateLastClimbMotionTick >= this.f_19797_ - 3L) {
				return true;
			}
		} else {
			this.ultimateLastClimbMotionTick = Long.MIN_VALUE;
		}
		return ultimateActualMotion(reported, this.m_20185_() - this.f_19854_,
				this.m_20186_() - this.f_19855_, this.m_20189_() - this.f_19856_, true);
	}

	/**
	 * The threshold is a squared distance, about 0.001 blocks per tick. A delta of dx 0.0008 and
	 * dz 0 gives 6.4e-7, which counts as still. Any non-finite delta also counts as still.
	 */
	private static boolean ultimateActualMotion(boolean reported, double dx, double dy, double dz, boolean climbing) {
		return Double.isFinite(dx) && Double.isFinite(dy) && Double.isFinite(dz)
				&& dx * dx + dz * dz + (climbing ? dy * dy : 0.0D) > 1.0E-6D;
	}

	/**
	 * The contents of the spawn packet are ignored; the entity is built from the registered
	 * SPIDER_FUNNEL type.
	 */
	public SpiderFunnelEntity(PlayMessages.SpawnEntity packet, Level world) {
		this(LanvirelModEntities.SPIDER_FUNNEL.get(), world);
	}

	public SpiderFunnelEntity(EntityType<SpiderFunnelEntity> type, Level world) {
		super(type, world);
		f_21364_ = 8;
		m_21557_(false);
		m_274367_(0.6f);
	}

	@Override
	protected void m_8097_() {
		super.m_8097_();
		this.f_19804_.m_135372_(SPIDER_WALL_CONTACT, false);
		this.f_19804_.m_135372_(PORT_BUILTIN_SEQUENCE, 0);
		this.f_19804_.m_135372_(SpiderFunnelEntity.SHOOT, false);
		this.f_19804_.m_135372_(SpiderFunnelEntity.ANIMATION, "undefined");
		this.f_19804_.m_135372_(SpiderFunnelEntity.TEXTURE, "spiderfunnel");
	}

	/**
	 * Writes the synced TEXTURE value, so clients see the change. m_7380_ saves it under
	 * "Texture".
	 */
	public void setTexture(String texture) {
		this.f_19804_.m_135381_(SpiderFunnelEntity.TEXTURE, texture);
	}

	public String getTexture() {
		return (String) this.f_19804_.m_135370_(SpiderFunnelEntity.TEXTURE);
	}

	@Override
	public Packet<ClientGamePacketListener> m_5654_() {
		return NetworkHooks.getEntitySpawningPacket(this);
	}

	@Override
	protected PathNavigation m_6037_(Level world) {
		return new WallClimberNavigation(this, world);
	}

	@Override
	protected void m_8099_() {
		super.m_8099_();
		this.f_21346_.m_25352_(1, new NearestAttackableTargetGoal(this, Player.class, false, false));
		this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal(this, MothMoontrackerEntity.class, true, true));
		this.f_21346_.m_25352_(3, new NearestAttackableTargetGoal(this, ButterflyBewitcherEntity.class, true, true));
		this.f_21346_.m_25352_(4, new NearestAttackableTargetGoal(this, Silverfish.class, true, true));
		this.f_21346_.m_25352_(5, new NearestAttackableTargetGoal(this, SilverfishSpectreEntity.class, true, true));
		// The range method is overridden to return the constant 1 for every target.
		this.f_21345_.m_25352_(6, new MeleeAttackGoal(this, 1.2D, true) {
			@Override
			protected double m_6639_(LivingEntity entity) {
				return 1;
			}
		});
		this.f_21346_.m_25352_(7, new HurtByTargetGoal(this).m_26044_(new Class[0]));
		this.f_21345_.m_25352_(8, new ClimbOnTopOfPowderSnowGoal(this, this.m_9236_()));
		this.f_21345_.m_25352_(9, new MoveBackToVillageGoal(this, 0.6, false));
		// Wandering may start only when the superclass condition and
		// ProwlMoveProcedure.execute(entity) both return true.
		this.f_21345_.m_25352_(10, new RandomStrollGoal(this, 1) {
			@Override
			public boolean m_8036_() {
				double x = SpiderFunnelEntity.this.m_20185_();
				double y = SpiderFunnelEntity.this.m_20186_();
				double z = SpiderFunnelEntity.this.m_20189_();
				Entity entity = SpiderFunnelEntity.this;
				Level world = SpiderFunnelEntity.this.m_9236_();
				return super.m_8036_() && (ProwlMoveProcedure.execute(entity));
			}
		});
		this.f_21345_.m_25352_(11, new RandomLookAroundGoal(this));
		this.f_21345_.m_25352_(12, new FloatGoal(this));
	}

	@Override
	public MobType m_6336_() {
		return MobType.f_21642_;
	}

	@Override
	public SoundEvent m_7515_() {
		return ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("lanvirel:creepy_arthropod_large"));
	}

	@Override
	public SoundEvent m_7975_(DamageSource ds) {
		return ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.spider.hurt"));
	}

	@Override
	public SoundEvent m_5592_() {
		return ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.spider.death"));
	}

	@Override
	public boolean m_6469_(DamageSource source, float amount) {
		SpiderFunnelEntityIsHurtProcedure.execute(this.m_9236_(), this);
		if (source.m_7640_() instanceof ThrownPotion)
			return false;
		if (source.m_7640_() instanceof AreaEffectCloud)
			return false;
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
	public SpawnGroupData m_6518_(ServerLevelAccessor world, DifficultyInstance difficulty, MobSpawnType reason,
			@Nullable SpawnGroupData livingdata, @Nullable CompoundTag tag) {
		SpawnGroupData retval = super.m_6518_(world, difficulty, reason, livingdata, tag);
		SpiderFunnelOnInitialEntitySpawnProcedure.execute(this);
		return retval;
	}

	@Override
	public void m_7380_(CompoundTag compound) {
		super.m_7380_(compound);
		compound.m_128359_("Texture", this.getTexture());
		compound.m_128359_("AnimationProcedure", this.f_19804_.m_135370_(SpiderFunnelEntity.ANIMATION));
	}

	@Override
	public void m_7378_(CompoundTag compound) {
		// Each key is applied only when present, so a tag without it keeps the defaults. A
		// restored animation reaches clients through ANIMATION, but clients copy it into
		// animationprocedure only when PORT_BUILTIN_SEQUENCE changes.
		super.m_7378_(compound);
		if (compound.m_128441_("Texture"))
			this.setTexture(compound.m_128461_("Texture"));
		if (compound.m_128441_("AnimationProcedure"))
			this.f_19804_.m_135381_(SpiderFunnelEntity.ANIMATION,
					compound.m_128461_("AnimationProcedure"));
	}

	@Override
	public void m_6075_() {
		if (!this.m_9236_().m_5776_()) {
			this.clearInvalidAttackTarget();
		}
		super.m_6075_();
		if (!this.m_9236_().m_5776_()) {
			LivingEntity spiderTarget = this.m_5448_();
			boolean targetWithinClimbHeight = spiderTarget == null || !spiderTarget.m_6084_()
					|| spiderTarget.m_20186_() >= this.m_20186_() - 1.0D;
			this.f_19804_.m_135381_(SPIDER_WALL_CONTACT,
					(this.f_19862_
							|| this.f_19804_.m_135370_(SPIDER_WALL_CONTACT) && !this.m_20096_()
									&& this.findSpiderWallContact() != null)
							&& !this.m_20159_() && targetWithinClimbHeight && !this.geckoAwcActive());
		}
		if (this.m_9236_().m_5776_()) {
			this.applyPortableControllerAnimations();
			this.applyPortableBuiltinAnimation();
		}
		SpiderFunnelOnEntityTickUpdateProcedure.execute(this.m_9236_(), this.m_20185_(), this.m_20186_(),
				this.m_20189_(), this);
		this.m_6210_();
	}

	@Override
	public EntityDimensions m_6972_(Pose pose) {
		return super.m_6972_(pose).m_20388_(0.9f);
	}

	@Override
	public void m_8107_() {
		super.m_8107_();
		this.m_21203_();
	}

	public static void init() {
	}

	public static AttributeSupplier.Builder m_33815_() {
		AttributeSupplier.Builder builder = Mob.m_21552_();
		builder = builder.m_22268_(Attributes.f_22279_, 0.33);
		builder = builder.m_22268_(Attributes.f_22276_, 40);
		builder = builder.m_22268_(Attributes.f_22284_, 3);
		builder = builder.m_22268_(Attributes.f_22281_, 5);
		builder = builder.m_22268_(Attributes.f_22277_, 35);
		builder = builder.m_22268_(Attributes.f_22282_, 2);
		return builder;
	}

	/**
	 * Holds the controller slot that last set a procedure through setControllerAnimation;
	 * setAnimation clears it.
	 */
	private String portableProcedureOwner = "";

	/**
	 * Incremented on each accepted setAnimation, so clients restart a clip even when its name
	 * matches the previous request.
	 */
	private static final EntityDataAccessor<Integer> PORT_BUILTIN_SEQUENCE = SynchedEntityData.m_135353_(
			SpiderFunnelEntity.class, EntityDataSerializers.f_135028_);
	private int portableBuiltinReceived;
	/**
	 * Integer.MIN_VALUE means no request has been seen yet, so the first request is never treated
	 * as a repeat.
	 */
	private int portableBuiltinLastRequest = Integer.MIN_VALUE;
	private boolean portableAttackPlaying;

	/**
	 * Runs on the client each tick. When the counter changes, clearing portablePreviousProcedure
	 * makes procedurePredicate restart the clip even if the name is unchanged.
	 */
	public void applyPortableBuiltinAnimation() {
		int sequence = this.f_19804_.m_135370_(PORT_BUILTIN_SEQUENCE);
		if (sequence != this.portableBuiltinReceived) {
			this.portableBuiltinReceived = sequence;
			this.animationprocedure = this.f_19804_.m_135370_(SpiderFunnelEntity.ANIMATION);
			this.portablePreviousProcedure = "empty";
		}
	}

	public void setAnimation(String animation) {
		this.portableProcedureOwner = "";
		if (animation == null || animation.isBlank() || animation.equals("undefined"))
			animation = "empty";
		// Ignore the same request repeated on consecutive ticks so the clip is not restarted
		if (animation.equals(this.animationprocedure) && this.portableBuiltinLastRequest != Integer.MIN_VALUE
				&& this.f_19797_ - this.portableBuiltinLastRequest <= 1) {
			// The timestamp is refreshed even when the request is ignored, so a request sent every
			// tick never restarts the clip. Calls at ticks 50, 51 and 52 send one update; a
			// further call at tick 54 sends another.
			this.portableBuiltinLastRequest = this.f_19797_;
			return;
		}
		this.portableBuiltinLastRequest = this.f_19797_;
		this.animationprocedure = animation;
		this.portablePreviousProcedure = "empty";
		this.f_19804_.m_135381_(SpiderFunnelEntity.ANIMATION, animation);
		// Bumping the counter after writing the name is what makes clients pick up the new value.
		this.f_19804_.m_135381_(PORT_BUILTIN_SEQUENCE, this.f_19804_.m_135370_(PORT_BUILTIN_SEQUENCE) + 1);
	}

	private void applyPortableControllerAnimations() {
	}

	/**
	 * Every slot name falls into the default branch. An "empty" request from a named slot that
	 * does not own the current procedure is dropped, so one slot cannot clear another slot's clip,
	 * while a null or blank slot can always clear it. The owner is recorded after setAnimation
	 * because setAnimation resets it. Example: slot "a" plays "x", then slot "b" sends "empty" and
	 * is ignored; when "a" sends "empty", the clip clears.
	 */
	public void setControllerAnimation(String controller, String animation) {
		if (animation == null || animation.isBlank())
			animation = "empty";
		String slot = controller == null ? "" : controller;
		switch (slot) {
		default: {
			if ("empty".equals(animation) && !slot.isBlank() && !slot.equals(this.portableProcedureOwner))
				return;
			this.setAnimation(animation);
			this.portableProcedureOwner = slot;
			return;
		}
		}
	}

	/**
	 * Returns animationprocedure for any controller name, null included.
	 */
	public String getControllerAnimation(String controller) {
		if (controller == null)
			return this.animationprocedure;
		switch (controller) {
		default:
			return this.animationprocedure;
		}
	}

	private static boolean portableFinished(AnimationController<?> controller) {
		return controller.hasAnimationFinished();
	}

	/**
	 * Stopping and then forcing a reset makes the next clip begin from its first frame instead of
	 * blending from a half-played one.
	 */
	private static void portableReset(AnimationController<?> controller) {
		controller.stop();
		controller.forceAnimationReset();
	}

	/**
	 * Unknown modes, including the "PLAY_ONCE" string the predicates pass, fall to the default
	 * branch and play once.
	 */
	private void portablePlay(AnimationController<?> controller, String clip, String mode) {
		RawAnimation animation = switch (mode) {
			case "LOOP" -> RawAnimation.begin().thenLoop(clip);
			case "DEFAULT" -> RawAnimation.begin().thenPlay(clip);
			case "HOLD" -> RawAnimation.begin().thenPlayAndHold(clip);
			default -> RawAnimation.begin().then(clip, Animation.LoopType.PLAY_ONCE);
		};
		controller.setAnimation(animation);
	}

	/**
	 * Stops whenever a procedure clip is requested. Otherwise the order is: death when m_21224_ is
	 * true, then aggressive when m_20142_ is true, then scurrying when moving, then idle.
	 */
	private PlayState movementPredicate(AnimationState<SpiderFunnelEntity> event) {
		if (!(this.animationprocedure.equals("empty"))) {
			return PlayState.STOP;
		}
		if (this.m_21224_()) {
			this.portablePlay(event.getController(), "animation.spiderfunnel.death", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		if (this.m_20142_()) {
			this.portablePlay(event.getController(), "animation.spiderfunnel.aggressive", "LOOP");
			return PlayState.CONTINUE;
		}
		if (ultimateAnimationMoving(event.isMoving())) {
			this.portablePlay(event.getController(), "animation.spiderfunnel.scurrying", "LOOP");
			return PlayState.CONTINUE;
		}
		this.portablePlay(event.getController(), "animation.spiderfunnel.idle", "LOOP");
		return PlayState.CONTINUE;
	}

	/**
	 * A swing latches when m_21324_ turns positive and unlatches seven game-time ticks later; a
	 * swing at 1000 stays latched until 1007. An attack clip already running plays to its end
	 * before it is reset. If the latch is still set at that point, the clip starts again.
	 */
	private PlayState attackingPredicate(AnimationState<SpiderFunnelEntity> event) {
		if (this.m_21324_(event.getPartialTick()) > 0f && !this.swinging) {
			this.swinging = true;
			this.lastSwing = this.m_9236_().m_46467_();
		}
		if (this.swinging && this.lastSwing + 7L <= this.m_9236_().m_46467_()) {
			this.swinging = false;
		}
		if (this.portableAttackPlaying && !portableFinished(event.getController())) {
			return PlayState.CONTINUE;
		}
		if (this.portableAttackPlaying) {
			this.portableAttackPlaying = false;
			portableReset(event.getController());
		}
		if (this.swinging) {
			this.portableAttackPlaying = true;
			portableReset(event.getController());
			this.portablePlay(event.getController(), "animation.spiderfunnel.attack", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		return PlayState.STOP;
	}

	/**
	 * The procedure clip currently playing; "empty" forces the next request to start from the
	 * beginning.
	 */
	private String portablePreviousProcedure = "empty";

	/**
	 * A new name resets the controller and plays the clip once. When the same clip finishes,
	 * animationprocedure becomes "empty" on this side only, the synced ANIMATION is left as it
	 * was, and movementPredicate takes over on its next call.
	 */
	private PlayState procedurePredicate(AnimationState<SpiderFunnelEntity> event) {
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
		this.f_20919_++;
		if (this.f_20919_ == 20) {
			this.m_142687_(Entity.RemovalReason.KILLED);
		}
	}

	/**
	 * This can differ from animationprocedure after the client clears a finished clip locally.
	 */
	public String getSyncedAnimation() {
		return this.f_19804_.m_135370_(SpiderFunnelEntity.ANIMATION);
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		if (this.geckoPreviewActive()) {
			if (!this.geckoPreviewStatic())
				data.add(new AnimationController(this, "preview", 0,
						event -> event.setAndContinue(geckoPreviewOneShot ? RawAnimation.begin().thenPlayAndHold(geckoPreviewAnimation)
								: RawAnimation.begin().thenLoop(geckoPreviewAnimation))));
			return;
		}
		data.add(new AnimationController<>(this, "movement", 4, this::movementPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new AnimationController<>(this, "attacking", 4, this::attackingPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new AnimationController<>(this, "procedure", 4, this::procedurePredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
	}

	/**
	 * Shared by all instances and safe for concurrent adds. add returns false for repeats, so each
	 * unknown effect string is logged once per run.
	 */
	private static final Set<String> UNKNOWN_PARTICLE_EFFECTS = ConcurrentHashMap.newKeySet();

	/**
	 * A particle is spawned only when the effect parses to a non-null id that the registry maps to
	 * a SimpleParticleType. It appears at half of m_20206_ above the position, with zero for the
	 * three trailing arguments. Any other effect, including particle types that need options, goes
	 * to the warning path.
	 */
	private void spawnKeyframeParticle(ParticleKeyframeEvent<SpiderFunnelEntity> event) {
		String effect = event.getKeyframeData().getEffect();
		ResourceLocation id = ResourceLocation.m_135820_(effect);
		if (id != null && BuiltInRegistries.f_257034_.m_7745_(id) instanceof SimpleParticleType particle) {
			m_9236_().m_7106_(particle, m_20185_(), m_20186_() + m_20206_() * 0.5D, m_20189_(), 0.0D, 0.0D,
					0.0D);
		} else if (UNKNOWN_PARTICLE_EFFECTS.add(effect)) {
			LanvirelMod.LOGGER.warn("Particle keyframe effect \"{}\" in SpiderFunnel animations is not a registered particle id, so nothing is spawned", effect);
		}
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}

	@Override
	public boolean geckoAwcSmooth() {
		return false;
	}

	@Override
	public float geckoAwcTurnRate() {
		return 180.0f;
	}

	/**
	 * Computed on the server in m_6075_ and synced, so both sides agree on m_6147_ and on
	 * steering.
	 */
	private static final EntityDataAccessor<Boolean> SPIDER_WALL_CONTACT = SynchedEntityData
			.m_135353_(SpiderFunnelEntity.class, EntityDataSerializers.f_135035_);
	@Override
	public boolean m_6147_() {
		if (this.geckoAwcActive()) {
			return false;
		}
		return !this.m_20159_() && this.f_19804_.m_135370_(SPIDER_WALL_CONTACT);
	}

	/**
	 * Read once when the class loads. With "awcapi" loaded, isSpiderWallPoseActive always returns
	 * false and steerAlongSpiderWall never steers.
	 */
	private static final boolean HAS_AWC_WALL_POSE_API = ModList.get().isLoaded("awcapi");
	/**
	 * Remembers which m_21224_ target is being counted, so the count restarts when the target
	 * changes.
	 */
	private LivingEntity lastDeadAttackTarget;
	private int deadAttackTargetTicks;

	public boolean isSpiderWallPoseActive() {
		return !HAS_AWC_WALL_POSE_API && this.isUsingSpiderWallClimb();
	}

	/**
	 * The side a wall touches and the distance still left before contact.
	 */
	public record SpiderWallContact(Direction direction, double gap) {
	}

	public SpiderWallContact findSpiderWallContact() {
		return this.findSpiderWallContact(null);
	}

	/**
	 * Each horizontal side is probed by stretching the box 0.125 toward it and asking
	 * Shapes.m_193135_ how far the box may move along that axis. A gap below 0.125 means a wall on
	 * that side. A preferred side is returned as soon as it touches; otherwise the smallest gap
	 * wins, and ties keep the first side found. Example: north 0.05 and east 0.02 give east, or
	 * north when north is preferred. No gap under 0.125 returns null.
	 */
	public SpiderWallContact findSpiderWallContact(Direction preferred) {
		AABB box = this.m_20191_();
		Level level = this.m_9236_();
		double reach = 0.125D;
		double nearest = reach;
		Direction wall = null;
		for (Direction direction : Direction.Plane.HORIZONTAL) {
			AABB probe = box.m_82363_(direction.m_122429_() * reach, 0.0D, direction.m_122431_() * reach);
			double gap = Math.abs(Shapes.m_193135_(direction.m_122434_(), box, level.m_186434_(this, probe),
					direction.m_122421_().m_122540_() * reach));
			if (direction == preferred && gap < reach) {
				return new SpiderWallContact(direction, gap);
			}
			if (gap < nearest) {
				nearest = gap;
				wall = direction;
			}
		}
		return wall == null ? null : new SpiderWallContact(wall, nearest);
	}

	public boolean isUsingSpiderWallClimb() {
		return this.m_6084_() && !this.m_20159_() && this.f_19804_.m_135370_(SPIDER_WALL_CONTACT);
	}

	/**
	 * Speed is the horizontal input strength capped at 1, times m_6113_, capped at 0.20. With
	 * m_6113_ 0.3 and input (0.6, 0, 0.8), drive is 1 and speed is 0.2. The look vector loses its
	 * component along the wall's axis. A live target above scales the horizontal part by 0.65 and
	 * adds 0.25 upward. Dividing by at least 0.1 bounds the step: a tangent of length 0.05 gives
	 * factor 2 and a step of 0.1. Each step also moves gap + 0.01 toward the wall to keep contact.
	 * Motion is then zeroed, and returning true stops m_7023_ from calling the superclass travel.
	 */
	private boolean steerAlongSpiderWall(Vec3 input) {
		if (HAS_AWC_WALL_POSE_API || !this.m_21515_() || this.m_20096_() || this.m_20160_() || this.m_20069_()
				|| this.m_20077_() || this.m_21255_() || !this.isUsingSpiderWallClimb()) {
			return false;
		}
		double drive = Math.min(1.0D, Math.hypot(input.f_82479_, input.f_82481_));
		double speed = Math.min(0.20D, this.m_6113_() * drive);
		if (speed < 0.001D) {
			return false;
		}
		SpiderWallContact contact = this.findSpiderWallContact();
		if (contact == null) {
			return false;
		}
		Direction wall = contact.direction();
		Vec3 look = this.m_20252_(1.0F);
		double tangentX = wall.m_122429_() == 0 ? look.f_82479_ : 0.0D;
		double tangentZ = wall.m_122431_() == 0 ? look.f_82481_ : 0.0D;
		double tangentY = look.f_82480_;
		LivingEntity target = this.m_5448_();
		if (target != null && target.m_6084_() && target.m_20186_() > this.m_20186_()) {
			tangentX *= 0.65D;
			tangentZ *= 0.65D;
			tangentY += 0.25D;
		}
		double tangentLength = Math.sqrt(tangentX * tangentX + tangentY * tangentY + tangentZ * tangentZ);
		double factor = speed / Math.max(0.1D, tangentLength);
		double contactPush = contact.gap() + 0.01D;
		this.m_183634_();
		this.m_6478_(MoverType.SELF, new Vec3(tangentX * factor + wall.m_122429_() * contactPush,
				tangentY * factor, tangentZ * factor + wall.m_122431_() * contactPush));
		this.m_20256_(Vec3.f_82478_);
		this.m_267651_(true);
		return true;
	}

	@Override
	public void m_7023_(Vec3 input) {
		if (!this.steerAlongSpiderWall(input)) {
			super.m_7023_(input);
		}
	}

	/**
	 * A player target with m_7500_ or m_5833_ is dropped at once. A target with m_21224_ is kept
	 * for two ticks and cleared on the third consecutive tick, with the counter capped at 3. Any
	 * other target resets the tracking.
	 */
	private void clearInvalidAttackTarget() {
		LivingEntity target = this.m_5448_();
		if (target instanceof Player player && (player.m_7500_() || player.m_5833_())) {
			this.lastDeadAttackTarget = null;
			this.deadAttackTargetTicks = 0;
			this.m_6710_(null);
			return;
		}
		if (target != null && target.m_21224_()) {
			if (target != this.lastDeadAttackTarget) {
				this.lastDeadAttackTarget = target;
				this.deadAttackTargetTicks = 0;
			}
			if (this.deadAttackTargetTicks < 3) {
				this.deadAttackTargetTicks++;
			}
			if (this.deadAttackTargetTicks >= 3) {
				this.m_6710_(null);
			}
			return;
		}
		this.lastDeadAttackTarget = null;
		this.deadAttackTargetTicks = 0;
	}
}
