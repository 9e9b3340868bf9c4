/*
 * Defines a large hostile mob animated with GeckoLib, whose AI goals stay active only while
 * ConstrictingUpwardsProcedure agrees. Damage goes through three steps: a filter by damage type,
 * separate immunity windows for hits with and without a causing entity, and a cap of 60 per hit.
 * On the server, setAnimation writes the clip name to ANIMATION and bumps PORT_BUILTIN_SEQUENCE.
 * Each client tick, applyPortableBuiltinAnimation copies that name into animationprocedure, the
 * "procedure" controller plays it once, and the "movement" controller resumes when it resets to
 * "empty". The AI step syncs the target's id so clients can turn the rendered yaw toward it
 * through ultimateSampleVisualYaw.
 */
package net.lanvirel.entity;

import net.lanvirel.entity.ai.SpacedMeleeAttackGoal;
import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.procedures.ConstrictingUpwardsProcedure;
import net.lanvirel.procedures.CrabConstrictorEntityDiesProcedure;
import net.lanvirel.procedures.CrabConstrictorOnEntityTickUpdateProcedure;
import net.lanvirel.procedures.GlobalDamageImmunityProcedure;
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
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.RandomSwimmingGoal;
import net.minecraft.world.entity.ai.goal.TryFindWaterGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.WebBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.network.PlayMessages;
import net.minecraftforge.registries.ForgeRegistries;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

public class CrabConstrictorEntity extends Monster implements GeckoPreviewEntity, GeoEntity, IdleAnimationAccess {
	@Override
	public String geckoIdleAnimationName() {
		return "animation.crabconstrictor.idle";
	}
	/**
	 * Chooses how the preview controller plays its clip: play once and hold the last frame when
	 * true, loop when false.
	 */
	private boolean geckoPreviewOneShot;
	@Override
	public void geckoSetPreviewOneShot(boolean once) { this.geckoPreviewOneShot = once; }

	/**
	 * null means preview mode is off, "" means preview is on but no controller is added, and any
	 * other value is the clip the preview controller plays.
	 */
	private String geckoPreviewAnimation = null;
	private float geckoPreviewScale = 1.0f;

	@Override
	public void geckoSetPreviewScale(float scale) { this.geckoPreviewScale = scale; }

	public float geckoPreviewScale() { return this.geckoPreviewScale; }

	@Override
	public void geckoPreviewConfigure(String animation) {
		// A null request still turns preview on, as the static "" case, because geckoPreviewActive
		// only tests for null.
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

	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.m_135353_(CrabConstrictorEntity.class, EntityDataSerializers.f_135035_);
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.m_135353_(CrabConstrictorEntity.class, EntityDataSerializers.f_135030_);
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.m_135353_(CrabConstrictorEntity.class, EntityDataSerializers.f_135030_);
	/**
	 * This class only syncs these two counters and writes them to and reads them from NBT.
	 */
	public static final EntityDataAccessor<Integer> DATA_grabbingtime = SynchedEntityData.m_135353_(CrabConstrictorEntity.class, EntityDataSerializers.f_135028_);
	public static final EntityDataAccessor<Integer> DATA_grabwait = SynchedEntityData.m_135353_(CrabConstrictorEntity.class, EntityDataSerializers.f_135028_);

	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	private boolean swinging;
	private boolean lastloop;
	private long lastSwing;
	/**
	 * "empty" means no procedure clip is requested; while it holds anything else the movement
	 * controller stops and the procedure controller plays that clip.
	 */
	public String animationprocedure = "empty";
	private String procedureControllerRequester = "";
	/**
	 * Long.MIN_VALUE marks that no movement has been seen since the entity was created.
	 */
	private long ultimateLastMovementTick = Long.MIN_VALUE;
	private long ultimateLastFacingMovementTick = Long.MIN_VALUE;

	// Keeps the moving animation briefly after motion stops; longer when the stop happened while facing a target
	private boolean ultimateAnimationMoving(boolean reported) {
		long tick = this.f_19797_;
		// Only the horizontal change in position since last tick counts, because climbing is
		// passed as false; the reported flag does not affect the result.
		if (ultimateActualMotion(reported, this.m_20185_() - this.f_19854_, this.m_20186_() - this.f_19855_,
				this.m_20189_() - this.f_19856_, false)) {
			this.ultimateLastMovementTick = tick;
			if (this.ultimateFacingTarget() != null)
				this.ultimateLastFacingMovementTick = tick;
			return true;
		}
		// A tick counter lower than the stored tick is treated as not moving, so the subtraction
		// below is never negative.
		if (this.ultimateLastMovementTick == Long.MIN_VALUE || tick < this.ultimateLastMovementTick)
			return false;
		long stoppedFor = tick - this.ultimateLastMovementTick;
		// Example: motion stops at tick 100 with a facing target, so both stamps become 100 and
		// the scurry lasts through tick 110; with no target it ends after tick 103.
		if (stoppedFor <= 10L && this.ultimateFacingTarget() != null)
			this.ultimateLastFacingMovementTick = this.ultimateLastMovementTick;
		if (this.ultimateLastFacingMovementTick == this.ultimateLastMovementTick)
			return stoppedFor <= 10L;
		return stoppedFor <= 3L;
	}

	/**
	 * The threshold 0.000001 on the squared distance equals 0.001 blocks moved per tick; a NaN or
	 * infinite delta counts as no motion.
	 */
	private static boolean ultimateActualMotion(boolean reported, double dx, double dy, double dz, boolean climbing) {
		return Double.isFinite(dx) && Double.isFinite(dy) && Double.isFinite(dz)
				&& dx * dx + dz * dz + (climbing ? dy * dy : 0.0D) > 0.000001D;
	}

	/**
	 * Client constructor used by the Forge spawn packet; it resolves the registered type and
	 * defers to the main constructor.
	 */
	public CrabConstrictorEntity(PlayMessages.SpawnEntity packet, Level world) {
		this(LanvirelModEntities.CRAB_CONSTRICTOR.get(), world);
	}

	public CrabConstrictorEntity(EntityType<CrabConstrictorEntity> type, Level world) {
		super(type, world);
		f_21364_ = 300;
		m_21557_(false);
		m_274367_(0.6f);
		m_21530_();
	}

	@Override
	protected void m_8097_() {
		super.m_8097_();
		this.f_19804_.m_135372_(PORT_BUILTIN_SEQUENCE, 0);this.f_19804_.m_135372_(SHOOT, false);
		this.f_19804_.m_135372_(ULTIMATE_FACING_TARGET, -1);
		this.f_19804_.m_135372_(ANIMATION, "undefined");
		this.f_19804_.m_135372_(TEXTURE, "crabconstrictor");
		this.f_19804_.m_135372_(DATA_grabbingtime, 0);
		this.f_19804_.m_135372_(DATA_grabwait, 0);
	}

	public void setTexture(String texture) {
		this.f_19804_.m_135381_(TEXTURE, texture);
	}

	public String getTexture() {
		return (String) this.f_19804_.m_135370_(TEXTURE);
	}

	@Override
	protected float m_6431_(Pose poseIn, EntityDimensions sizeIn) {
		// Eye height is a fixed 1.9 for every pose and size.
		return 1.9f;
	}

	@Override
	public Packet<ClientGamePacketListener> m_5654_() {
		return NetworkHooks.getEntitySpawningPacket(this);
	}

	@Override
	protected void m_8099_() {
		super.m_8099_();
		// Priority 1 uses the project's own spaced melee goal; the plain melee goal below is the
		// fallback at priority 2.
		this.f_21345_.m_25352_(1, new SpacedMeleeAttackGoal(this, 1.2, true, 13.0));
		// The reach override returns 13 * 13 = 169 because it is compared with a squared distance,
		// which gives about 13 blocks.
		this.f_21345_.m_25352_(2, new MeleeAttackGoal(this, 0.5, false) {
			@Override
			protected double m_6639_(LivingEntity entity) {
				return 13 * 13;
			}

			@Override
			public boolean m_8036_() {
				double x = CrabConstrictorEntity.this.m_20185_();
				double y = CrabConstrictorEntity.this.m_20186_();
				double z = CrabConstrictorEntity.this.m_20189_();
				Entity entity = CrabConstrictorEntity.this;
				Level world = CrabConstrictorEntity.this.m_9236_();
				// The goal starts only when both the base condition and the procedure return true;
				// the x, y, z and world locals are not passed on.
				return super.m_8036_() && ConstrictingUpwardsProcedure.execute(entity);
			}

			@Override
			public boolean m_8045_() {
				double x = CrabConstrictorEntity.this.m_20185_();
				double y = CrabConstrictorEntity.this.m_20186_();
				double z = CrabConstrictorEntity.this.m_20189_();
				Entity entity = CrabConstrictorEntity.this;
				Level world = CrabConstrictorEntity.this.m_9236_();
				// The same check runs on every continue test, so the goal drops out on the first
				// tick the procedure returns false.
				return super.m_8045_() && ConstrictingUpwardsProcedure.execute(entity);
			}
		});
		// Targets players with both boolean checks off, so it does not need to see the player to
		// pick it.
		this.f_21346_.m_25352_(3, new NearestAttackableTargetGoal(this, Player.class, false, false));
		this.f_21346_.m_25352_(4, new HurtByTargetGoal(this) {
			@Override
			public boolean m_8036_() {
				double x = CrabConstrictorEntity.this.m_20185_();
				double y = CrabConstrictorEntity.this.m_20186_();
				double z = CrabConstrictorEntity.this.m_20189_();
				Entity entity = CrabConstrictorEntity.this;
				Level world = CrabConstrictorEntity.this.m_9236_();
				return super.m_8036_() && ConstrictingUpwardsProcedure.execute(entity);
			}

			@Override
			public boolean m_8045_() {
				double x = CrabConstrictorEntity.this.m_20185_();
				double y = CrabConstrictorEntity.this.m_20186_();
				double z = CrabConstrictorEntity.this.m_20189_();
				Entity entity = CrabConstrictorEntity.this;
				Level world = CrabConstrictorEntity.this.m_9236_();
				return super.m_8045_() && ConstrictingUpwardsProcedure.execute(entity);
			}
		}.m_26044_(new Class[] {}));
		// Watches players up to 60 blocks away.
		this.f_21345_.m_25352_(5, new LookAtPlayerGoal(this, Player.class, (float) 60));
		this.f_21345_.m_25352_(6, new RandomSwimmingGoal(this, 2, 40) {
			@Override
			public boolean m_8036_() {
				double x = CrabConstrictorEntity.this.m_20185_();
				double y = CrabConstrictorEntity.this.m_20186_();
				double z = CrabConstrictorEntity.this.m_20189_();
				Entity entity = CrabConstrictorEntity.this;
				Level world = CrabConstrictorEntity.this.m_9236_();
				return super.m_8036_() && ConstrictingUpwardsProcedure.execute(entity);
			}

			@Override
			public boolean m_8045_() {
				double x = CrabConstrictorEntity.this.m_20185_();
				double y = CrabConstrictorEntity.this.m_20186_();
				double z = CrabConstrictorEntity.this.m_20189_();
				Entity entity = CrabConstrictorEntity.this;
				Level world = CrabConstrictorEntity.this.m_9236_();
				return super.m_8045_() && ConstrictingUpwardsProcedure.execute(entity);
			}
		});
		this.f_21345_.m_25352_(7, new RandomStrollGoal(this, 0.3) {
			@Override
			public boolean m_8036_() {
				double x = CrabConstrictorEntity.this.m_20185_();
				double y = CrabConstrictorEntity.this.m_20186_();
				double z = CrabConstrictorEntity.this.m_20189_();
				Entity entity = CrabConstrictorEntity.this;
				Level world = CrabConstrictorEntity.this.m_9236_();
				return super.m_8036_() && ConstrictingUpwardsProcedure.execute(entity);
			}

			@Override
			public boolean m_8045_() {
				double x = CrabConstrictorEntity.this.m_20185_();
				double y = CrabConstrictorEntity.this.m_20186_();
				double z = CrabConstrictorEntity.this.m_20189_();
				Entity entity = CrabConstrictorEntity.this;
				Level world = CrabConstrictorEntity.this.m_9236_();
				return super.m_8045_() && ConstrictingUpwardsProcedure.execute(entity);
			}
		});
		// TryFindWaterGoal is the only goal that gets no procedure check.
		this.f_21345_.m_25352_(8, new TryFindWaterGoal(this));
	}

	@Override
	public MobType m_6336_() {
		return MobType.f_21642_;
	}

	@Override
	public boolean m_6785_(double distanceToClosestPlayer) {
		// Returning false for every distance keeps the mob from despawning when players are far
		// away.
		return false;
	}

	@Override
	public SoundEvent m_7975_(DamageSource ds) {
		return ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("lanvirel:creepy_arthropod_large"));
	}

	@Override
	public SoundEvent m_5592_() {
		return ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("lanvirel:creepy_arthropod_large"));
	}

	@Override
	public boolean m_6469_(DamageSource source, float amount) {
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
		// The base death handling runs first, then the procedure runs at the position of death.
		super.m_6667_(source);
		CrabConstrictorEntityDiesProcedure.execute(this.m_9236_(), this.m_20185_(), this.m_20186_(), this.m_20189_());
	}

	@Override
	public void m_7380_(CompoundTag compound) {
		super.m_7380_(compound);
		compound.m_128359_("Texture", getTexture());
		compound.m_128405_("Datagrabbingtime", (this.f_19804_.m_135370_(DATA_grabbingtime)));
		compound.m_128405_("Datagrabwait", (this.f_19804_.m_135370_(DATA_grabwait)));compound.m_128359_("AnimationProcedure", (this.f_19804_.m_135370_(ANIMATION)));
	}

	@Override
	public void m_7378_(CompoundTag compound) {
		super.m_7378_(compound);
		if (compound.m_128441_("Texture"))
			setTexture(compound.m_128461_("Texture"));
		if (compound.m_128441_("AnimationProcedure"))
			this.f_19804_.m_135381_(ANIMATION, compound.m_128461_("AnimationProcedure"));
		if (compound.m_128441_("Datagrabbingtime"))
			this.f_19804_.m_135381_(DATA_grabbingtime, compound.m_128451_("Datagrabbingtime"));if (compound.m_128441_("Datagrabwait"))
			this.f_19804_.m_135381_(DATA_grabwait, compound.m_128451_("Datagrabwait"));
	}

	@Override
	public void m_6075_() {
		if (!this.m_9236_().m_5776_())
			clearInvalidAttackTarget();
		super.m_6075_();
		if (this.m_9236_().m_5776_()) { applyPortableControllerAnimations();applyPortableBuiltinAnimation(); }
		CrabConstrictorOnEntityTickUpdateProcedure.execute(this.m_9236_(), this.m_20185_(), this.m_20186_(), this.m_20189_(), this);
		// The size is recomputed every tick so the 1.99 scale below stays in force.
		this.m_6210_();
	}

	@Override
	public EntityDimensions m_6972_(Pose pose) {
		// Every pose uses the base size scaled by 1.99.
		return super.m_6972_(pose).m_20388_(1.99f);
	}

/**
 * The facing target is updated after the AI step so it matches the target chosen this tick.
 */
@Override public void m_8107_() { super.m_8107_(); ultimateUpdateTargetFacing(); }
@SuppressWarnings("unused") public static void init() {
}

	/**
	 * Starts from the base mob attribute set and overrides seven values; it returns the builder
	 * without building it so registration can finish it.
	 */
	public static AttributeSupplier.Builder createAttributes() {
		AttributeSupplier.Builder builder = Mob.m_21552_();
		builder = builder.m_22268_(Attributes.f_22279_, 0.5);
		builder = builder.m_22268_(Attributes.f_22276_, 500);
		builder = builder.m_22268_(Attributes.f_22284_, 20);
		builder = builder.m_22268_(Attributes.f_22281_, 16);
		builder = builder.m_22268_(Attributes.f_22277_, 150);
		builder = builder.m_22268_(Attributes.f_22278_, 1);
		builder = builder.m_22268_(Attributes.f_22282_, 0.2);
		return builder;
	}

	/**
	 * On the client, a new sequence number means the server made a new request, so the synced name
	 * is copied and portablePreviousProcedure is cleared; this restarts the clip even when the
	 * name is the same as before.
	 */
	private String portableProcedureOwner = "";private static final net.minecraft.network.syncher.EntityDataAccessor<Integer> PORT_BUILTIN_SEQUENCE = net.minecraft.network.syncher.SynchedEntityData.m_135353_(CrabConstrictorEntity.class, net.minecraft.network.syncher.EntityDataSerializers.f_135028_);private int portableBuiltinReceived;private int portableBuiltinLastRequest = Integer.MIN_VALUE;private boolean portableAttackPlaying;public void applyPortableBuiltinAnimation() {int sequence = this.f_19804_.m_135370_(PORT_BUILTIN_SEQUENCE);if (sequence != this.portableBuiltinReceived) {this.portableBuiltinReceived = sequence;
// null, blank and "undefined" all become "empty", and any direct call drops the controller owner.
this.animationprocedure = this.f_19804_.m_135370_(ANIMATION);this.portablePreviousProcedure = "empty";};}public void setAnimation(String animation) { this.portableProcedureOwner = "";if (animation == null || animation.isBlank() || animation.equals("undefined")) animation = "empty";
// A repeat of the current clip within one tick of the last request only moves the timestamp.
// Example: requests at ticks 50, 51 and 52 play the clip once, since each one is one tick after
// the one before.
if (animation.equals(this.animationprocedure) && this.portableBuiltinLastRequest != Integer.MIN_VALUE && this.f_19797_ - this.portableBuiltinLastRequest <= 1) { this.portableBuiltinLastRequest = this.f_19797_; return; }this.portableBuiltinLastRequest = this.f_19797_;
this.animationprocedure = animation;this.portablePreviousProcedure = "empty";
this.f_19804_.m_135381_(ANIMATION, animation);
// Bumping the sequence is what makes clients copy the new name; changing ANIMATION alone does not.
this.f_19804_.m_135381_(PORT_BUILTIN_SEQUENCE, this.f_19804_.m_135370_(PORT_BUILTIN_SEQUENCE) + 1);};private void applyPortableControllerAnimations() {};
/**
 * An "empty" request from a named controller that does not own the current clip is ignored, so it
 * cannot cancel another caller's clip; a null or blank controller can always clear it.
 */
public void setControllerAnimation(String controller, String animation) {if (animation == null || animation.isBlank()) animation = "empty";String slot = controller == null ? "" : controller;if ("empty".equals(animation) && !slot.isBlank() && !slot.equals(this.portableProcedureOwner)) return;setAnimation(animation);this.portableProcedureOwner = slot;
};
/**
 * Every controller name maps to the single animationprocedure slot.
 */
public String getControllerAnimation(String controller) {if (controller == null) return this.animationprocedure;switch (controller) { default: return this.animationprocedure;}}
private static boolean portableFinished(software.bernie.geckolib.core.animation.AnimationController<?> controller) { return controller.hasAnimationFinished(); }
private static void portableReset(software.bernie.geckolib.core.animation.AnimationController<?> controller) { controller.stop(); controller.forceAnimationReset(); }
/**
 * Handles "LOOP", "HOLD" and "DEFAULT" by name; any other mode, such as "PLAY_ONCE", plays the
 * clip once.
 */
private void portablePlay(software.bernie.geckolib.core.animation.AnimationController<?> controller, String clip, String mode) { software.bernie.geckolib.core.animation.RawAnimation animation; switch (mode) { case "LOOP": animation = software.bernie.geckolib.core.animation.RawAnimation.begin().thenLoop(clip); break; case "HOLD": animation = software.bernie.geckolib.core.animation.RawAnimation.begin().thenPlayAndHold(clip); break; case "DEFAULT": animation = software.bernie.geckolib.core.animation.RawAnimation.begin().thenPlay(clip); break; default: animation = software.bernie.geckolib.core.animation.RawAnimation.begin().then(clip, software.bernie.geckolib.core.animation.Animation.LoopType.PLAY_ONCE); } controller.setAnimation(animation); }

	private PlayState movementPredicate(AnimationState<CrabConstrictorEntity> event) {
		// Stops whenever a procedure clip is requested, so that clip plays without a movement clip
		// on top.
		if (!animationprocedure.equals("empty") ) {
			return PlayState.STOP;
		}
		// The checks run in priority order and the first match wins: death, then the two pose
		// flags, then movement, then idle as the fallback.
		if(this.m_21224_()){
			portablePlay(event.getController(), "animation.crabconstrictor.death", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		if (this.m_6144_()) {
			portablePlay(event.getController(), "animation.crabconstrictor.grabbing", "LOOP");
			return PlayState.CONTINUE;
		}
		if (this.m_20142_()) {
			portablePlay(event.getController(), "animation.crabconstrictor.grabbingup", "LOOP");
			return PlayState.CONTINUE;
		}
		if (ultimateAnimationMoving(event.isMoving())){
			portablePlay(event.getController(), "animation.crabconstrictor.scurrying", "LOOP");
			return PlayState.CONTINUE;
		}
		portablePlay(event.getController(), "animation.crabconstrictor.idle", "LOOP");
		return PlayState.CONTINUE;
	}

	private PlayState attackingPredicate(AnimationState<CrabConstrictorEntity> event) {
		// A swing progress above zero opens a swing window stamped with the level's game time, so
		// a swing that lasts one tick is still seen.
		if (this.m_21324_(event.getPartialTick()) > 0 && !this.swinging) {
			this.swinging = true;
			this.lastSwing = this.m_9236_().m_46467_();
		}
		// The window closes 7 game ticks after it opened.
		if (this.swinging && this.lastSwing + 7L <= this.m_9236_().m_46467_())
			this.swinging = false;
		// A running attack clip plays to its end before a new swing can restart it; once finished,
		// the controller is reset so the next swing starts from frame zero.
		if (this.portableAttackPlaying && !portableFinished(event.getController())) return PlayState.CONTINUE; if (this.portableAttackPlaying) { this.portableAttackPlaying = false; portableReset(event.getController()); } if (this.swinging) { this.portableAttackPlaying = true; portableReset(event.getController());
		 portablePlay(event.getController(), "animation.crabconstrictor.attack", "PLAY_ONCE");
		return PlayState.CONTINUE;
		}
		return PlayState.STOP;
	}

	/**
	 * The procedure clip last started on the procedure controller; "empty" when none is playing.
	 */
	private String portablePreviousProcedure = "empty";
	private PlayState procedurePredicate(AnimationState<CrabConstrictorEntity> event) {
		String current = this.animationprocedure, request = current;
		// With no request, the controller is reset and stopped so a later request starts clean.
		if (request.equals("empty")) { this.portablePreviousProcedure = "empty"; portableReset(event.getController()); return PlayState.STOP; }
		// A new name, or one cleared by applyPortableBuiltinAnimation, restarts the controller and
		// plays the clip once.
		if (!request.equals(this.portablePreviousProcedure)) { portableReset(event.getController()); portablePlay(event.getController(), request, "DEFAULT"); this.portablePreviousProcedure = request; return PlayState.CONTINUE; }
		// When the clip ends, animationprocedure returns to "empty" on this side, which lets the
		// movement controller run again.
		if (portableFinished(event.getController())) { this.animationprocedure = "empty"; this.portablePreviousProcedure = "empty"; portableReset(event.getController()); return PlayState.STOP; }
		return PlayState.CONTINUE;
	}

	@Override
	protected void m_6153_() {
		// The entity is removed after 90 ticks of dying, not at once, which leaves time for the
		// death animation.
		this.f_20919_++;
		if (this.f_20919_ == 90) {
			this.m_142687_(Entity.RemovalReason.KILLED);
		}
	}
	public String getSyncedAnimation() { return this.f_19804_.m_135370_(ANIMATION); }

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		// In preview mode only the preview controller is added, and only when a clip is named;
		// otherwise no controllers are added.
		if (geckoPreviewActive()) {
			if (!geckoPreviewStatic()) {
				data.add(new AnimationController(this, "preview", 0,
						event -> event.setAndContinue(geckoPreviewOneShot
								? RawAnimation.begin().thenPlayAndHold(geckoPreviewAnimation)
								: RawAnimation.begin().thenLoop(geckoPreviewAnimation))));
			}
			return;
		}
		// The three normal controllers blend over 10 ticks and share one handler for particle
		// keyframes.
		data.add(new AnimationController(this, "movement", 10, this::movementPredicate)
				.setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new AnimationController(this, "attacking", 10, this::attackingPredicate)
				.setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new AnimationController(this, "procedure", 10, this::procedurePredicate)
				.setParticleKeyframeHandler(this::spawnKeyframeParticle));
	}

/**
 * The keyframe effect is parsed as a resource id; a registered simple particle is spawned once at
 * mid-height with no speed. Other effects are logged once per distinct string, using a set shared
 * by all instances that is safe to use from several threads.
 */
private static final java.util.Set<String> UNKNOWN_PARTICLE_EFFECTS = java.util.concurrent.ConcurrentHashMap.newKeySet();private void spawnKeyframeParticle(software.bernie.geckolib.core.keyframe.event.ParticleKeyframeEvent<CrabConstrictorEntity> event) { String effect = event.getKeyframeData().getEffect(); net.minecraft.resources.ResourceLocation id = net.minecraft.resources.ResourceLocation.m_135820_(effect); if (id != null && net.minecraft.core.registries.BuiltInRegistries.f_257034_.m_7745_(id) instanceof net.minecraft.core.particles.SimpleParticleType particle) { this.m_9236_().m_7106_(particle, this.m_20185_(), this.m_20186_() + this.m_20206_() * 0.5D, this.m_20189_(), 0D, 0D, 0D); } else if (UNKNOWN_PARTICLE_EFFECTS.add(effect)) { net.lanvirel.LanvirelMod.LOGGER.warn("Particle keyframe effect \"{}\" in CrabConstrictor animations is not a registered particle id, so nothing is spawned", effect); } }
	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}
	/**
	 * Synced id of the entity this mob faces; -1 means none.
	 */
	private static final EntityDataAccessor<Integer> ULTIMATE_FACING_TARGET = SynchedEntityData.m_135353_(CrabConstrictorEntity.class, EntityDataSerializers.f_135028_);

/**
 * Runs on the server only. The id is written only when it changes, so an unchanged target does not
 * send new data each tick.
 */
private void ultimateUpdateTargetFacing() {
if (this.m_9236_().m_5776_()) return;
LivingEntity target = this.m_5448_();
boolean allowed = target != null && target.m_6084_() && this.m_6084_()
&& !this.m_5803_() && !this.m_20159_() && !((LivingEntity) this).f_20911_;
int id = allowed ? target.m_19879_() : -1;
if (this.f_19804_.m_135370_(ULTIMATE_FACING_TARGET) != id) this.f_19804_.m_135381_(ULTIMATE_FACING_TARGET, id);
if (allowed) {
double dx = target.m_20185_() - this.m_20185_();
double dz = target.m_20189_() - this.m_20189_();
if (dx * dx + dz * dz > 1.0E-10D) {
// Minecraft yaw is atan2(-dx, dz) in degrees. Example: a target one block toward +x (dx 1, dz 0)
// gives -90; gaps under 1e-5 blocks keep the old yaw.
float yaw = (float)(Math.toDegrees(Math.atan2(-dx, dz)));
this.m_146922_(yaw);
// Body and head yaw are set to the same value so the model does not twist against its rotation.
this.f_20883_ = yaw;
this.f_20885_ = yaw;
}}}
/**
 * Resolves the synced id through the level, so it works on both sides; it returns null while the
 * mob is dead, in one of the blocked states, or when the id no longer names a living entity.
 */
public LivingEntity ultimateFacingTarget() {
if (!this.m_6084_() || this.m_5803_() || this.m_20159_() || ((LivingEntity) this).f_20911_)
return null;
Entity target = this.m_9236_().m_6815_(this.f_19804_.m_135370_(ULTIMATE_FACING_TARGET));
return target instanceof LivingEntity living && living.m_6084_() ? living : null;
}
private long ultimateVisualYawTick = Long.MIN_VALUE;
private float ultimateVisualYawPrevious;
private float ultimateVisualYawCurrent;

// Turns the rendered yaw toward the facing target at a limited rate per tick, interpolated by the partial tick
public float ultimateSampleVisualYaw(float partial, float baseline) {
if (!this.m_6084_() || this.m_5803_() || this.m_20159_()) {
this.ultimateVisualYawTick = Long.MIN_VALUE;
return baseline;
}
if (!Float.isFinite(baseline)) baseline = 0.0F;
long now = this.f_19797_;
long elapsed = now - this.ultimateVisualYawTick;
// 90 degrees per second is 4.5 degrees per tick after the division by 20 below.
float rate = 90.0F;
if (!Float.isFinite(rate) || rate <= 0.0F) rate = 180.0F;
// On the first sample, or if the tick counter went backwards, turning starts from the baseline
// yaw.
if (this.ultimateVisualYawTick == Long.MIN_VALUE || elapsed < 0L) {
this.ultimateVisualYawPrevious = Mth.m_14177_(baseline);
elapsed = 1L;
} else if (elapsed > 0L) {
this.ultimateVisualYawPrevious = this.ultimateVisualYawCurrent;
elapsed = 1L;
}
// The target is computed once per tick; later frames in the same tick reuse it and only
// interpolate.
if (this.ultimateVisualYawTick != now) {
float desired = this.f_20883_;
LivingEntity target = this.ultimateFacingTarget();
boolean facing = false;
if (target != null) {
double dx = target.m_20185_() - this.m_20185_();
double dz = target.m_20189_() - this.m_20189_();
if (dx * dx + dz * dz > 1.0E-10D) {
desired = (float)(Math.toDegrees(Math.atan2(-dx, dz)));
facing = true;
}
}
if (!Float.isFinite(desired)) desired = baseline;
// Example: start 0, desired 90, limit 4.5, so current becomes 4.5; the difference is wrapped
// first, so 350 to 10 turns forward by 4.5, not back by 340.
float limit = rate / 20.0F * elapsed;
this.ultimateVisualYawCurrent = Mth.m_14177_(
this.ultimateVisualYawPrevious + Mth.m_14036_(
Mth.m_14177_(desired - this.ultimateVisualYawPrevious), -limit, limit));
this.ultimateVisualYawTick = now;
}
if (!Float.isFinite(partial)) partial = 0.0F;
// Blends from the previous to the current yaw by the clamped partial tick; with the example above,
// partial 0.5 returns 2.25.
return Mth.m_14177_(this.ultimateVisualYawPrevious
+ Mth.m_14177_(this.ultimateVisualYawCurrent - this.ultimateVisualYawPrevious)
* Mth.m_14036_(partial, 0.0F, 1.0F));
}
@Override
public void m_7601_(BlockState state, Vec3 multiplier) {
// Cobweb blocks do not slow this mob; all other blocks use the normal handling.
if (state.m_60734_() instanceof WebBlock) return;
super.m_7601_(state, multiplier);
}
/**
 * The procedure's duration is rounded and clamped to 0 through 12000 ticks; NaN or infinite values
 * fall back to 10.
 */
private int ultimateDamageTicks(double damageamount, DamageSource source) {
Entity sourceentity = source == null ? null : source.m_7639_();
Entity entity = this;
Level world = this.m_9236_();
double x = this.m_20185_();
double y = this.m_20186_();
double z = this.m_20189_();
double duration = GlobalDamageImmunityProcedure.execute(entity, sourceentity, damageamount);
return Double.isFinite(duration) ? (int) Math.max(0L, Math.min(12000L, Math.round(duration))) : 10;
}
/**
 * Game time when a window's immunity ends, and the last hit amount used to compare later hits
 * within it.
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
// Damage with and without a causing entity uses separate invulnerability windows
private boolean ultimateDamageHit(DamageSource source, float amount) {
// Clients skip the window handling and use the base damage handling directly.
if (this.m_9236_().m_5776_()) return super.m_6469_(source, amount);
DamageImmunityWindow window = source.m_7639_() == null ? this.unsourcedDamageWindow : this.sourcedDamageWindow;
DamageImmunityWindow previousWindow = this.currentDamageWindow;
int previousTimer = this.f_19802_;
float previousHit = this.f_20898_;
long now = this.m_9236_().m_46467_();
// At the top level previousWindow is null, so each outer call loads the timer from the chosen
// window. The +10 matches the fresh-hit test below, where 10 or less means expired. Example:
// expiry 1020 at time 1000 gives a timer of 30.
if (window != previousWindow) {
long remaining = Math.min(12000L, window.expiresAt - now);
this.f_19802_ = remaining > 0L ? (int) remaining + 10 : 0;
this.f_20898_ = window.lastHit;
}
this.currentDamageWindow = window;
try {
int before = this.f_19802_;
float healthBefore = this.m_21223_();
// A hit is fresh when the timer has run out, or when the source carries the checked damage-type
// tag.
boolean fresh = before <= 10 || source.m_269533_(DamageTypeTags.f_273918_);
boolean accepted = super.m_6469_(source, amount);
// Only a fresh hit that raised the timer above 10 replaces it with the procedure's duration. A
// duration of 0 sets the timer to 0, so the next hit lands at once.
if (fresh && this.f_19802_ > 10 && (accepted || this.f_19802_ != before)) {
double damageamount = Math.max(0.0D, (double)healthBefore - this.m_21223_());
int duration = ultimateDamageTicks(damageamount, source);
this.f_19802_ = duration == 0 ? 0 : duration + 10;
window.expiresAt = now + duration;
}
// Each window keeps its own last hit amount, so hits with and without a causing entity are
// compared only within their own kind.
window.lastHit = this.f_20898_;
return accepted;
} finally {
// For a nested hit on the other window, the outer call's timer and last hit are put back so the
// inner hit does not change them.
this.currentDamageWindow = previousWindow;
if (previousWindow != null && previousWindow != window) {
this.f_19802_ = previousTimer;
this.f_20898_ = previousHit;
}
}
}
/**
 * Applies the same cap without a damage source.
 */
public float ultimateApplyDamageCap(float reduced) { return ultimateApplyDamageCap(reduced, null); }
// Limits damage beyond absorption to a fixed cap per hit
public float ultimateApplyDamageCap(float reduced, DamageSource source) {
// Amounts of 1e9 or more, and the exempt damage type, pass uncapped; zero, negative and non-finite
// amounts are returned unchanged.
if (reduced >= 1.0E9F) return reduced;
if (source != null && source.m_276093_(DamageTypes.f_286979_)) return reduced;
Entity sourceentity = source == null ? null : source.m_7639_();
if (!(reduced > 0.0F) || !Float.isFinite(reduced))
return reduced;
double absorption = Math.max(0.0F, this.m_6103_());
double damageamount = Math.max(0.0D, (double)reduced - absorption);
if (damageamount <= 0.0D)
return reduced;
Entity entity = this;
Level world = this.m_9236_();
double x = this.m_20185_();
double y = this.m_20186_();
double z = this.m_20189_();
double cap = 60;
if (!Double.isFinite(cap))
return reduced;
// Absorption is not capped. Example: 100 damage with 10 absorption returns min(100, 60 + 10) = 70;
// 50 damage is returned as is.
return (float)Math.min((double)reduced, Math.max(0.0D, cap) + absorption);
}
@Override
protected float m_6515_(DamageSource source, float amount) {
// The cap applies after the base class has reduced the amount.
return ultimateApplyDamageCap(super.m_6515_(source, amount), source);
}
// Drops creative or spectator targets at once and dead targets after a few ticks
private void clearInvalidAttackTarget() {
LivingEntity target = this.m_5448_();
// Creative or spectator players are dropped at once and the dead-target counter is reset.
if (target instanceof Player player && (player.m_7500_() || player.m_5833_())) {
this.lastDeadAttackTarget = null;
this.deadAttackTargetTicks = 0;
this.m_6710_(null);
return;
}
if (target != null && target.m_21224_()) {
// A newly dead target restarts the count. Example: it is dead on ticks 1, 2 and 3, and the count
// reaching 3 clears it on the third.
if (target != this.lastDeadAttackTarget) {
this.lastDeadAttackTarget = target;
this.deadAttackTargetTicks = 0;
}
if (this.deadAttackTargetTicks < 3) this.deadAttackTargetTicks++;
if (this.deadAttackTargetTicks >= 3) this.m_6710_(null);
return;
}
// A living target or no target resets the tracking, so a later death is counted from zero.
this.lastDeadAttackTarget = null;
this.deadAttackTargetTicks = 0;
}
}
