/*
 * A hostile GeckoLib-animated mob. Its server side picks targets, filters and rate-limits incoming
 * damage, and passes hurt, spawn and tick events to procedure classes, while its client side turns
 * synced state into animations. Server code requests a one-shot procedure clip through
 * setAnimation, which writes the ANIMATION name and bumps PORT_BUILTIN_SEQUENCE. On each client
 * tick, applyPortableBuiltinAnimation copies that name into animationprocedure whenever the
 * sequence changes. Three controllers then read that field: the procedure controller plays the
 * clip once and clears it, the movement controller stays stopped until the field is "empty" again,
 * and the attack controller follows swing progress. Damage first passes the hurt override's
 * exclusions, then per-source invulnerability windows, then a cap on the health lost per hit.
 */
package net.lanvirel.entity;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.lanvirel.LanvirelMod;
import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.procedures.GlobalDamageImmunityProcedure;
import net.lanvirel.procedures.NonLevProcedure;
import net.lanvirel.procedures.SpiderAmbusherEntityIsHurtProcedure;
import net.lanvirel.procedures.SpiderAmbusherOnEntityTickUpdateProcedure;
import net.lanvirel.procedures.SpiderAmbusherOnInitialEntitySpawnProcedure;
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
import net.minecraft.util.Mth;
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
import net.minecraft.world.entity.ai.goal.MoveBackToVillageGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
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

public class SpiderAmbusherEntity extends Monster implements GeckoPreviewEntity, GeoEntity, IdleAnimationAccess {

	/**
	 * Set by the preview host: true plays the preview clip once and holds its last frame, false
	 * loops it.
	 */
	private boolean geckoPreviewOneShot;

	@Override
	public String geckoIdleAnimationName() {
		// Same clip that movementPredicate loops when no other state applies.
		return "animation.spider_ambusher.idle";
	}

	@Override
	public void geckoSetPreviewOneShot(boolean once) {
		this.geckoPreviewOneShot = once;
	}
	/**
	 * null means no preview, so the normal controllers are registered. An empty string means a
	 * static preview with no controller at all. Any other value is the clip the preview controller
	 * plays.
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
		// A null clip is stored as the empty string, which makes the preview static rather than
		// switching preview off.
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
	 * Values synced to clients. Their defaults are set in m_8097_, and only TEXTURE, ANIMATION and
	 * the two DATA_ integers are written to saves.
	 */
	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData
			.m_135353_(SpiderAmbusherEntity.class, EntityDataSerializers.f_135035_);
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData
			.m_135353_(SpiderAmbusherEntity.class, EntityDataSerializers.f_135030_);
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData
			.m_135353_(SpiderAmbusherEntity.class, EntityDataSerializers.f_135030_);
	public static final EntityDataAccessor<Integer> DATA_randomsize = SynchedEntityData
			.m_135353_(SpiderAmbusherEntity.class, EntityDataSerializers.f_135028_);
	public static final EntityDataAccessor<Integer> DATA_time_in_air = SynchedEntityData
			.m_135353_(SpiderAmbusherEntity.class, EntityDataSerializers.f_135028_);
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	/**
	 * Swing tracking for attackingPredicate: swinging stays true for 7 game ticks after lastSwing,
	 * the game time when swing progress was first seen above zero.
	 */
	private boolean swinging;
	private boolean lastloop;
	private long lastSwing;
	/**
	 * Name of the procedure clip being played, with "empty" meaning none. On clients it is filled
	 * by applyPortableBuiltinAnimation and reset to "empty" by procedurePredicate when the clip
	 * ends.
	 */
	public String animationprocedure = "empty";

	private String procedureControllerRequester = "";

	/**
	 * Movement is measured from the change against the stored previous position rather than from
	 * GeckoLib's reported flag, which does not affect the result.
	 */
	private boolean ultimateAnimationMoving(boolean reported) {
		return ultimateActualMotion(reported, m_20185_() - f_19854_, m_20186_() - f_19855_, m_20189_() - f_19856_, false);
	}

	// Horizontal movement only counts unless climbing, where vertical movement is included too.
	private static boolean ultimateActualMotion(boolean reported, double dx, double dy, double dz, boolean climbing) {
		// Non-finite deltas count as no movement. The threshold is a squared distance of 1.0E-6,
		// so dx = 0.001 with dz = 0 gives exactly 1.0E-6 and is not moving.
		return Double.isFinite(dx) && Double.isFinite(dy) && Double.isFinite(dz)
				&& dx * dx + dz * dz + (climbing ? dy * dy : 0.0) > 1.0E-6;
	}

	/**
	 * Client-side constructor for Forge's spawn message (see m_5654_). The packet contents are not
	 * read and the registered entity type is used.
	 */
	public SpiderAmbusherEntity(PlayMessages.SpawnEntity packet, Level world) {
		this(LanvirelModEntities.SPIDER_AMBUSHER.get(), world);
	}

	public SpiderAmbusherEntity(EntityType<SpiderAmbusherEntity> type, Level world) {
		super(type, world);
		f_21364_ = 10;
		m_21557_(false);
		m_274367_(0.6f);
	}

	@Override
	protected void m_8097_() {
		// Every accessor this class reads needs a default here, including PORT_BUILTIN_SEQUENCE.
		// ANIMATION starts as "undefined", which setAnimation treats the same as "empty".
		super.m_8097_();
		this.f_19804_.m_135372_(PORT_BUILTIN_SEQUENCE, 0);
		this.f_19804_.m_135372_(SHOOT, false);
		this.f_19804_.m_135372_(ANIMATION, "undefined");
		this.f_19804_.m_135372_(TEXTURE, "spider_ambusher");
		this.f_19804_.m_135372_(DATA_randomsize, 1);
		this.f_19804_.m_135372_(DATA_time_in_air, 0);
	}

	public void setTexture(String texture) {
		this.f_19804_.m_135381_(TEXTURE, texture);
	}

	public String getTexture() {
		return this.f_19804_.m_135370_(TEXTURE);
	}

	/**
	 * Forge's spawning packet is what makes clients build the entity through the PlayMessages
	 * constructor.
	 */
	public Packet<ClientGamePacketListener> m_5654_() {
		return NetworkHooks.getEntitySpawningPacket(this);
	}

	@Override
	protected void m_8099_() {
		super.m_8099_();
		// Target goals sit at priorities 1, 2 and 4, and movement goals at 3, 5, 6 and 7, with
		// lower numbers tried first. For both target goals only the keep-running check is gated by
		// NonLevProcedure, so a goal can still start and then stops at its next check.
		this.f_21346_.m_25352_(1,
				new NearestAttackableTargetGoal(this, Player.class, false, false) {
					@Override
					public boolean m_8045_() {
						double x = SpiderAmbusherEntity.this.m_20185_();
						double y = SpiderAmbusherEntity.this.m_20186_();
						double z = SpiderAmbusherEntity.this.m_20189_();
						Entity entity = SpiderAmbusherEntity.this;
						Level world = SpiderAmbusherEntity.this.m_9236_();
						return super.m_8045_() && NonLevProcedure.execute(entity);
					}
				});
		this.f_21346_.m_25352_(2,
				new NearestAttackableTargetGoal(this, LongLegsFlyEntity.class, false, false) {
					@Override
					public boolean m_8045_() {
						double x = SpiderAmbusherEntity.this.m_20185_();
						double y = SpiderAmbusherEntity.this.m_20186_();
						double z = SpiderAmbusherEntity.this.m_20189_();
						Entity entity = SpiderAmbusherEntity.this;
						Level world = SpiderAmbusherEntity.this.m_9236_();
						return super.m_8045_() && NonLevProcedure.execute(entity);
					}
				});
		this.f_21345_.m_25352_(3, new MeleeAttackGoal(this, 1.2, false) {
			@Override
			protected double m_6639_(LivingEntity entity) {
				return 5.76;
			}
		});
		this.f_21346_.m_25352_(4, (new HurtByTargetGoal(this)).m_26044_());
		this.f_21345_.m_25352_(5, new MoveBackToVillageGoal(this, 0.6, false));
		// Unlike the target goals, wandering is gated by NonLevProcedure both when starting and
		// when continuing.
		this.f_21345_.m_25352_(6, new RandomStrollGoal(this, 1) {
			@Override
			public boolean m_8036_() {
				double x = SpiderAmbusherEntity.this.m_20185_();
				double y = SpiderAmbusherEntity.this.m_20186_();
				double z = SpiderAmbusherEntity.this.m_20189_();
				Entity entity = SpiderAmbusherEntity.this;
				Level world = SpiderAmbusherEntity.this.m_9236_();
				return super.m_8036_() && NonLevProcedure.execute(entity);
			}

			@Override
			public boolean m_8045_() {
				double x = SpiderAmbusherEntity.this.m_20185_();
				double y = SpiderAmbusherEntity.this.m_20186_();
				double z = SpiderAmbusherEntity.this.m_20189_();
				Entity entity = SpiderAmbusherEntity.this;
				Level world = SpiderAmbusherEntity.this.m_9236_();
				return super.m_8045_() && NonLevProcedure.execute(entity);
			}
		});
		this.f_21345_.m_25352_(7, new FloatGoal(this));
	}

	@Override
	public MobType m_6336_() {
		return MobType.f_21642_;
	}

	@Override
	public SoundEvent m_7975_(DamageSource ds) {
		// The sound is looked up by name in Forge's registry on every call, and every damage
		// source gets the same generic hurt sound.
		return ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.generic.hurt"));
	}

	@Override
	public SoundEvent m_5592_() {
		return ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.spider.death"));
	}

	@Override
	public boolean m_6469_(DamageSource source, float amount) {
		// The hurt procedure runs for every hit before any exclusion below, so it also fires for
		// hits that are then refused.
		SpiderAmbusherEntityIsHurtProcedure.execute(this);
		// Arrows, thrown potions, effect clouds and five specific damage types are refused here
		// without reaching the base damage code. Everything else goes through the per-source
		// immunity windows.
		if (source.m_7640_() instanceof AbstractArrow)
			return false;
		if (source.m_7640_() instanceof ThrownPotion || source.m_7640_() instanceof AreaEffectCloud)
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
		return this.ultimateDamageHit(source, amount);
	}

	@Override
	public SpawnGroupData m_6518_(ServerLevelAccessor world, DifficultyInstance difficulty, MobSpawnType reason,
			@Nullable SpawnGroupData livingdata, @Nullable CompoundTag tag) {
		// The spawn procedure runs after the base spawn setup, and the base result is returned
		// unchanged.
		SpawnGroupData retval = super.m_6518_(world, difficulty, reason, livingdata, tag);
		SpiderAmbusherOnInitialEntitySpawnProcedure.execute(world, this);
		return retval;
	}

	@Override
	public void m_7380_(CompoundTag compound) {
		// SHOOT and PORT_BUILTIN_SEQUENCE are not saved; only texture, both DATA_ values and the
		// synced animation name are.
		super.m_7380_(compound);
		compound.m_128359_("Texture", this.getTexture());

		compound.m_128405_("Datarandomsize", this.f_19804_.m_135370_(DATA_randomsize));
		compound.m_128405_("Datatime_in_air", this.f_19804_.m_135370_(DATA_time_in_air));

		compound.m_128359_("AnimationProcedure", this.f_19804_.m_135370_(ANIMATION));
	}

	@Override
	public void m_7378_(CompoundTag compound) {
		// Each key is restored only when present, so a tag without it keeps the default from
		// m_8097_.
		super.m_7378_(compound);
		if (compound.m_128441_("Texture"))
			this.setTexture(compound.m_128461_("Texture"));

		if (compound.m_128441_("AnimationProcedure"))
			this.f_19804_.m_135381_(ANIMATION, compound.m_128461_("AnimationProcedure"));

		if (compound.m_128441_("Datarandomsize"))
			this.f_19804_.m_135381_(DATA_randomsize, compound.m_128451_("Datarandomsize"));


		if (compound.m_128441_("Datatime_in_air")) {
			this.f_19804_.m_135381_(DATA_time_in_air, compound.m_128451_("Datatime_in_air"));
		}
	}

	@Override
	public void m_6075_() {
		// Invalid targets are dropped on the server before the base tick runs.
		if (!this.m_9236_().m_5776_()) {
			this.clearInvalidAttackTarget();
		}
		super.m_6075_();
		// Client only, after the base tick: picks up any newly synced procedure clip so the
		// controllers see it.
		if (this.m_9236_().m_5776_()) {
			this.applyPortableControllerAnimations();
			this.applyPortableBuiltinAnimation();
		}
		// The tick procedure runs on both sides with the current position, and m_6210_ is then
		// called every tick after it.
		SpiderAmbusherOnEntityTickUpdateProcedure.execute(this.m_9236_(), this.m_20185_(), this.m_20186_(), this.m_20189_(), this);
		this.m_6210_();
	}

	@Override
	public EntityDimensions m_6972_(Pose p_33597_) {
		// Every pose's dimensions are the base size scaled by 1.4.
		return super.m_6972_(p_33597_).m_20388_((float) 1.4);
	}

	public static void init() {
	}

	/**
	 * Starts from Mob.m_21552_() and overrides seven attribute values.
	 */
	public static AttributeSupplier.Builder createAttributes() {
		AttributeSupplier.Builder builder = Mob.m_21552_();
		builder = builder.m_22268_(Attributes.f_22279_, 0.35);
		builder = builder.m_22268_(Attributes.f_22276_, 120);
		builder = builder.m_22268_(Attributes.f_22284_, 3);
		builder = builder.m_22268_(Attributes.f_22281_, 10);
		builder = builder.m_22268_(Attributes.f_22277_, 80);
		builder = builder.m_22268_(Attributes.f_22278_, 0.1);
		builder = builder.m_22268_(Attributes.f_22282_, 0.2);
		return builder;
	}

	/**
	 * Controller slot that last set the procedure clip through setControllerAnimation. It is ""
	 * after a direct setAnimation call.
	 */
	private String portableProcedureOwner = "";
	/**
	 * Bumped on every accepted setAnimation, so clients replay a clip even when the same name is
	 * requested again later.
	 */
	private static final EntityDataAccessor<Integer> PORT_BUILTIN_SEQUENCE =
			SynchedEntityData.m_135353_(SpiderAmbusherEntity.class,
					EntityDataSerializers.f_135028_);
	/**
	 * Last sequence value this client has seen. It starts at 0, matching the synced default.
	 */
	private int portableBuiltinReceived;
	/**
	 * Tick of the last setAnimation request. MIN_VALUE means none yet, so the first request is
	 * never treated as a repeat.
	 */
	private int portableBuiltinLastRequest = Integer.MIN_VALUE;
	/**
	 * True while the attack clip plays, so a new swing cannot restart it before it finishes.
	 */
	private boolean portableAttackPlaying;

	// Picks up a procedure animation requested on the server once its sequence number changes.
	public void applyPortableBuiltinAnimation() {
		int sequence = this.f_19804_.m_135370_(PORT_BUILTIN_SEQUENCE);
		if (sequence != this.portableBuiltinReceived) {
			this.portableBuiltinReceived = sequence;
			this.animationprocedure = this.f_19804_.m_135370_(ANIMATION);
			// Clearing the marker makes procedurePredicate restart the clip even when the name
			// equals the one just played.
			this.portablePreviousProcedure = "empty";
		}
	}

	public void setAnimation(String animation) {
		this.portableProcedureOwner = "";
		// null, blank and "undefined" (the synced default) all mean no procedure clip.
		if (animation == null || animation.isBlank() || animation.equals("undefined")) {
			animation = "empty";
		}
		// Repeated requests for the same animation on consecutive ticks do not restart it.
		if (animation.equals(this.animationprocedure)
				&& this.portableBuiltinLastRequest != Integer.MIN_VALUE
				&& this.f_19797_ - this.portableBuiltinLastRequest <= 1) {
			// Example: "roar" requested at ticks 100 and 101 plays once, and the second request
			// only moves the request tick to 101. A request at tick 103 is two ticks later and
			// restarts it.
			this.portableBuiltinLastRequest = this.f_19797_;
			return;
		}
		this.portableBuiltinLastRequest = this.f_19797_;
		this.animationprocedure = animation;
		this.portablePreviousProcedure = "empty";
		this.f_19804_.m_135381_(ANIMATION, animation);
		// Bumping the sequence after writing the name ensures a client that sees the new number
		// also reads the new name.
		this.f_19804_.m_135381_(PORT_BUILTIN_SEQUENCE, this.f_19804_.m_135370_(PORT_BUILTIN_SEQUENCE) + 1);
	}

	private void applyPortableControllerAnimations() {
	}

	/**
	 * A named slot may clear only a clip it set itself. After slot "a" sets "roar", an "empty"
	 * from "b" is ignored, while one from "a", or from a null or blank slot, clears it. Any
	 * non-empty request wins whoever the owner is.
	 */
	public void setControllerAnimation(String controller, String animation) {
		if (animation == null || animation.isBlank()) {
			animation = "empty";
		}
		String slot = controller == null ? "" : controller;
		if ("empty".equals(animation) && !slot.isBlank()
				&& !slot.equals(this.portableProcedureOwner)) {
			return;
		}
		this.setAnimation(animation);
		// Set after setAnimation, because setAnimation resets the owner to "".
		this.portableProcedureOwner = slot;
	}

	/**
	 * Every controller name, including null, returns the single procedure field.
	 */
	public String getControllerAnimation(String controller) {
		if (controller == null) {
			return animationprocedure;
		}
		switch (controller) {
			case "procedure":
				return animationprocedure;
			default:
				return animationprocedure;
		}
	}

	private static boolean portableFinished(AnimationController<?> controller) {
		return controller.hasAnimationFinished();
	}

	/**
	 * Stopping and forcing a reset makes the next clip start from its first frame, even when it is
	 * the same clip.
	 */
	private static void portableReset(AnimationController<?> controller) {
		controller.stop();
		controller.forceAnimationReset();
	}

	/**
	 * "DEFAULT" defers to the loop setting stored with the clip. Any unlisted mode, such as
	 * "PLAY_ONCE", plays the clip once.
	 */
	private void portablePlay(AnimationController<?> controller, String clip, String mode) {
		RawAnimation animation = switch (mode) {
			case "HOLD" -> RawAnimation.begin().thenPlayAndHold(clip);
			case "LOOP" -> RawAnimation.begin().thenLoop(clip);
			case "DEFAULT" -> RawAnimation.begin().thenPlay(clip);
			default -> RawAnimation.begin().then(clip, Animation.LoopType.PLAY_ONCE);
		};
		controller.setAnimation(animation);
	}

	/**
	 * Returns STOP while a procedure clip is active. Otherwise the first match wins in this order:
	 * dying (death clip), the m_20072_ state (prowling), the m_6144_ state (ambushing), actual
	 * movement (prowling), and finally idle.
	 */
	private PlayState movementPredicate(AnimationState<SpiderAmbusherEntity> event) {
		if (!this.animationprocedure.equals("empty")) {
			return PlayState.STOP;
		}
		if (this.m_21224_()) {
			portablePlay(event.getController(),"animation.spider_ambusher.death", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		if (this.m_20072_()) {
			portablePlay(event.getController(),"animation.spider_ambusher.prowling", "LOOP");
			return PlayState.CONTINUE;
		}
		if (this.m_6144_()) {
			portablePlay(event.getController(),"animation.spider_ambusher.ambushing", "LOOP");
			return PlayState.CONTINUE;
		}
		if (this.ultimateAnimationMoving(event.isMoving())) {
			portablePlay(event.getController(),"animation.spider_ambusher.prowling", "LOOP");
			return PlayState.CONTINUE;
		}
		portablePlay(event.getController(),"animation.spider_ambusher.idle", "LOOP");
		return PlayState.CONTINUE;
	}

	/**
	 * Example: swing progress above zero at game time 200 sets lastSwing to 200, and from 207
	 * swinging is false. A started attack clip always runs to its end; if swinging is still true
	 * then, the clip is reset and played again.
	 */
	private PlayState attackingPredicate(AnimationState<SpiderAmbusherEntity> event) {
		if (this.m_21324_(event.getPartialTick()) > 0 && !swinging) {
			swinging = true;
			lastSwing = m_9236_().m_46467_();
		}
		if (swinging && lastSwing + 7 <= m_9236_().m_46467_()) {
			swinging = false;
		}
		if (this.portableAttackPlaying && !portableFinished(event.getController())) {
			return PlayState.CONTINUE;
		}
		if (this.portableAttackPlaying) {
			this.portableAttackPlaying = false;
			portableReset(event.getController());
		}
		if (swinging) {
			this.portableAttackPlaying = true;
			portableReset(event.getController());
			portablePlay(event.getController(),"animation.spider_ambusher.attack","PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		return PlayState.STOP;
	}

	private String portablePreviousProcedure = "empty";

	/**
	 * Plays each new request once with the clip's own loop setting. When it finishes, the field
	 * goes back to "empty", which lets movementPredicate take over again. A request equal to the
	 * one just played keeps running rather than restarting.
	 */
	private PlayState procedurePredicate(AnimationState<SpiderAmbusherEntity> event) {
		String request = this.animationprocedure;
		if (request.equals("empty")) {
			this.portablePreviousProcedure = "empty";
			portableReset(event.getController());
			return PlayState.STOP;
		}
		if (!request.equals(this.portablePreviousProcedure)) {
			portableReset(event.getController());
			portablePlay(event.getController(), request, "DEFAULT");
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
		// The entity is removed as killed on the 30th call to this death-tick override.
		++this.f_20919_;
		if (this.f_20919_ == 30) {
			this.m_142687_(RemovalReason.KILLED);
		}
	}
 
	public String getSyncedAnimation() {
		return this.f_19804_.m_135370_(ANIMATION);
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		// Preview state is read only here, when the controllers are registered.
		if (geckoPreviewActive()) {
			if (!geckoPreviewStatic()) {
				data.add(new AnimationController<>(this, "preview", 0, event -> event.setAndContinue(
						this.geckoPreviewOneShot ? RawAnimation.begin().thenPlayAndHold(this.geckoPreviewAnimation)
								: RawAnimation.begin().thenLoop(this.geckoPreviewAnimation))));
			}
			return;
		}
		// Normal play registers three controllers, each with a 15-tick transition, all sharing one
		// particle keyframe handler.
		data.add(new AnimationController<>(this, "movement", 15, this::movementPredicate)
				.setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new AnimationController<>(this, "attacking", 15, this::attackingPredicate)
				.setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new AnimationController<>(this, "procedure", 15, this::procedurePredicate)
				.setParticleKeyframeHandler(this::spawnKeyframeParticle));
	}

	/**
	 * Shared by all instances and thread-safe, so each unrecognised effect string is logged at
	 * most once for the life of the process.
	 */
	private static final Set<String> UNKNOWN_PARTICLE_EFFECTS = ConcurrentHashMap.newKeySet();

	private void spawnKeyframeParticle(ParticleKeyframeEvent<SpiderAmbusherEntity> event) {
		String effect = event.getKeyframeData().getEffect();
		// A string that is not a valid resource location gives null and falls through to the
		// warning. Only registered SimpleParticleType particles are spawned, at mid-height with
		// zero velocity.
		ResourceLocation id = ResourceLocation.m_135820_(effect);
		if (id != null && BuiltInRegistries.f_257034_.m_7745_(id) instanceof SimpleParticleType particle) {
			this.m_9236_().m_7106_(particle, this.m_20185_(), this.m_20186_() + this.m_20206_() * 0.5D, this.m_20189_(),
					0.0D, 0.0D, 0.0D);
		} else if (UNKNOWN_PARTICLE_EFFECTS.add(effect)) {
			LanvirelMod.LOGGER.warn(
					"Particle keyframe effect \"{}\" in SpiderAmbusher animations is not a registered particle id, so nothing is spawned",
					effect);
		}
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}

	/**
	 * Cache for ultimateSampleVisualYaw: the tick last sampled (MIN_VALUE after a reset) and the
	 * yaw at the start and end of that tick's step.
	 */
	private long ultimateVisualYawTick = Long.MIN_VALUE;
	private float ultimateVisualYawPrevious;
	private float ultimateVisualYawCurrent;

	// Turns the rendered body yaw towards the actual body rotation at a limited rate per tick.
	public float ultimateSampleVisualYaw(float partial, float baseline) {
		// The baseline is returned unchanged and the cached step is forgotten when m_6084_ is
		// false or when m_5803_ or m_20159_ holds. The next sample then starts again from the
		// baseline.
		if (!this.m_6084_() || this.m_5803_() || this.m_20159_()) {
			this.ultimateVisualYawTick = Long.MIN_VALUE;
			return baseline;
		}
		if (!Float.isFinite(baseline)) {
			baseline = 0.0F;
		}
		long now = this.f_19797_;
		long elapsed = now - this.ultimateVisualYawTick;
		float rate = 180.0F;
		if (!Float.isFinite(rate) || rate <= 0.0F) {
			rate = 180.0F;
		}
		// elapsed is forced to 1 in both branches, so a gap of several ticks still moves at most
		// one step of 180 / 20 = 9 degrees.
		if (this.ultimateVisualYawTick == Long.MIN_VALUE || elapsed < 0L) {
			this.ultimateVisualYawPrevious = Mth.m_14177_(baseline);
			elapsed = 1L;
		} else if (elapsed > 0L) {
			this.ultimateVisualYawPrevious = this.ultimateVisualYawCurrent;
			elapsed = 1L;
		}
		if (this.ultimateVisualYawTick != now) {
			float desired = this.f_20883_;
			if (!Float.isFinite(desired)) {
				desired = baseline;
			}
			float limit = rate / 20.0F * elapsed;
			// The turn takes the short way across ±180. Example: previous 175 and body yaw -175
			// give a wrapped difference of 10, limited to 9, so the result is 184, which wraps to
			// -176.
			this.ultimateVisualYawCurrent = Mth.m_14177_(this.ultimateVisualYawPrevious
					+ Mth.m_14036_(Mth.m_14177_(desired - this.ultimateVisualYawPrevious), -limit, limit));
			this.ultimateVisualYawTick = now;
		}
		if (!Float.isFinite(partial)) {
			partial = 0.0F;
		}
		// Blends from previous to current by partial clamped to 0..1: previous 0, current 9 and
		// partial 0.5 give 4.5.
		return Mth.m_14177_(this.ultimateVisualYawPrevious + Mth.m_14177_(
				this.ultimateVisualYawCurrent - this.ultimateVisualYawPrevious) * Mth.m_14036_(partial, 0.0F, 1.0F));
	}

	@Override
	public void m_7601_(BlockState state, Vec3 multiplier) {
		// For web blocks the base handling and its multiplier are skipped entirely; every other
		// block uses the base behaviour.
		if (state.m_60734_() instanceof WebBlock)
			return;
		super.m_7601_(state, multiplier);
	}

	// Separate invulnerability timers for hits with and without an attacking entity.
	private static final class DamageImmunityWindow {
		/**
		 * Game time when this window's immunity ends, and the last hurt amount recorded while it
		 * was in use. Both start at zero, so a fresh window grants no immunity.
		 */
		long expiresAt;
		float lastHit;
	}

	private final DamageImmunityWindow sourcedDamageWindow = new DamageImmunityWindow();
	private final DamageImmunityWindow unsourcedDamageWindow = new DamageImmunityWindow();
	/**
	 * The window in use during an ultimateDamageHit call. It is null between calls, so each outer
	 * hit reloads the shared timer from its own window.
	 */
	private DamageImmunityWindow currentDamageWindow;
	/**
	 * The dead target being counted by clearInvalidAttackTarget, and how many server ticks it has
	 * stayed dead, capped at 3.
	 */
	private LivingEntity lastDeadAttackTarget;
	private int deadAttackTargetTicks;

	/**
	 * Asks GlobalDamageImmunityProcedure how many ticks of immunity this hit earns, given the
	 * health actually lost. The result is rounded and clamped to 0..12,000, so 7.4 gives 7; NaN or
	 * an infinite value gives 10.
	 */
	private int ultimateDamageTicks(double damageamount, DamageSource source) {
		Entity sourceentity = source == null ? null : source.m_7639_();
		Entity entity = this;
		Level world = this.m_9236_();
		double x = this.m_20185_();
		double y = this.m_20186_();
		double z = this.m_20189_();
		double duration = GlobalDamageImmunityProcedure.execute(entity, sourceentity, damageamount);
		return Double.isFinite(duration) ? (int) Math.max(0, Math.min(12_000, Math.round(duration))) : 10;
	}

	private boolean ultimateDamageHit(DamageSource source, float amount) {
		// On clients the hit goes straight to the base handling; the windows are kept only on the
		// server.
		if (this.m_9236_().m_5776_())
			return super.m_6469_(source, amount);
		// Hits with an attacker entity and hits without one use separate windows, so one kind does
		// not block the other.
		DamageImmunityWindow window = source.m_7639_() == null ? this.unsourcedDamageWindow : this.sourcedDamageWindow;
		DamageImmunityWindow previousWindow = this.currentDamageWindow;
		int previousTimer = this.f_19802_;
		float previousHit = this.f_20898_;
		long now = this.m_9236_().m_46467_();
		if (window != previousWindow) {
			long remaining = Math.min(12_000L, window.expiresAt - now);
			// The base code treats a timer above 10 as still immune, so the timer is loaded as
			// remaining ticks plus 10: 5 ticks left gives 15, and an expired window gives 0.
			this.f_19802_ = remaining > 0L ? (int) remaining + 10 : 0;
			this.f_20898_ = window.lastHit;
		}
		this.currentDamageWindow = window;
		try {
			int before = this.f_19802_;
			float healthBefore = this.m_21223_();
			// A hit is fresh when the timer is at most 10 or the source carries one specific tag.
			// Only fresh hits that the base code accepted, or that changed the timer, set a new
			// window length.
			boolean fresh = before <= 10 || source.m_269533_(DamageTypeTags.f_273918_);
			boolean accepted = super.m_6469_(source, amount);
			if (fresh && this.f_19802_ > 10 && (accepted || this.f_19802_ != before)) {
				double damageamount = Math.max(0.0D, healthBefore - this.m_21223_());
				int duration = this.ultimateDamageTicks(damageamount, source);
				// Example: a duration of 7 sets the timer to 17 and ends the window 7 ticks from
				// now. A duration of 0 leaves the mob open to the next hit at once.
				this.f_19802_ = duration == 0 ? 0 : duration + 10;
				window.expiresAt = now + duration;
			}
			// The hurt amount is stored even for refused hits, so it is restored the next time
			// this window is loaded.
			window.lastHit = this.f_20898_;
			return accepted;
		} finally {
			// For a nested call using the other window, the outer window's timer and hurt amount
			// are put back. For an outer call the fields keep this window's values.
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

	// Limits the health lost from a single hit to the cap, on top of any absorption.
	public float ultimateApplyDamageCap(float reduced, DamageSource source) {
		// Values of at least 1e9 and one damage type are never capped. Zero, negative and
		// non-finite amounts pass through unchanged as well.
		if (reduced >= 1_000_000_000.0F
				|| source != null && source.m_276093_(DamageTypes.f_286979_))
			return reduced;
		Entity sourceentity = source == null ? null : source.m_7639_();
		if (reduced <= 0.0F || !Float.isFinite(reduced)) {
			return reduced;
		}
		Entity entity = this;
		Level world = this.m_9236_();
		double x = this.m_20185_();
		double y = this.m_20186_();
		double z = this.m_20189_();
		double absorption = Math.max(0.0F, this.m_6103_());
		double damageamount = Math.max(0.0D, reduced - absorption);
		// If absorption covers the whole hit, no health is lost and the amount is returned as it
		// is.
		if (damageamount <= 0.0D)
			return reduced;
		double cap = 100;
		if (!Double.isFinite(cap))
			return reduced;
		// Example: 150 damage with 20 absorption leaves 130 for health, so the result is min(150,
		// 100 + 20) = 120. A hit of 50 returns 50.
		return (float) Math.min(reduced, Math.max(0.0D, cap) + absorption);
	}

	@Override
	protected float m_6515_(DamageSource source, float amount) {
		// The cap is applied to whatever the base reduction step returns, so it limits the amount
		// left after those reductions.
		return this.ultimateApplyDamageCap(super.m_6515_(source, amount), source);
	}

	// Drops creative or spectator targets at once and dead targets after a few ticks.
	private void clearInvalidAttackTarget() {
		LivingEntity target = this.m_5448_();
		// Creative and spectator players are dropped at once, which also resets the dead-target
		// counter.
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
		// Counting restarts whenever a different dead target appears. Example: a target dead on
		// ticks t, t+1 and t+2 counts 1, 2 and 3, and is cleared on t+2.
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
	}

}
