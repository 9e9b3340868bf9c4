/*
 * Defines a wall-climbing Monster whose GeckoLib animations are driven by three controllers,
 * "movement", "attacking" and "procedure", which all read shared fields such as
 * animationprocedure. On the side where m_9236_().m_5776_() is false, each tick drops invalid
 * targets and works out wall contact, writing it to the SPIDER_WALL_CONTACT and SPIDER_WALL_FACE
 * synced entries. setAnimation publishes a clip name in ANIMATION and bumps PORT_BUILTIN_SEQUENCE.
 * On the m_5776_ side, applyPortableBuiltinAnimation copies the name into animationprocedure
 * whenever the counter changes. m_7023_ sends movement through steerAlongSpiderWall while
 * climbing. A configured preview replaces all three controllers with one preview controller.
 */
package net.lanvirel.entity;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.lanvirel.LanvirelMod;
import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.procedures.AntArsonistWorkerEntityIsHurtProcedure;
import net.lanvirel.procedures.CheckOwnedProcedure;
import net.lanvirel.procedures.TermiteTunnelerWorkerOnEntityTickUpdateProcedure;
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
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.AvoidEntityGoal;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.MoveBackToVillageGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.RandomSwimmingGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.navigation.WallClimberNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.level.Level;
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

public class TermiteTunnelerWorkerEntity extends Monster implements GeckoPreviewEntity,GeoEntity, IdleAnimationAccess {


	@Override
	public String geckoIdleAnimationName() {
	    return "animation.termite.idle";
	}

/**
 * When true, the preview controller plays its clip once and holds the last frame. When false, it
 * loops the clip.
 */
private boolean geckoPreviewOneShot;
	@Override
	public void geckoSetPreviewOneShot(boolean once) {
		geckoPreviewOneShot = once;
	}

	/**
	 * Three states: null means preview is off, an empty string means a static preview with no
	 * controller, and any other value is the clip the preview controller plays.
	 */
	private String geckoPreviewAnimation = null;
	private float geckoPreviewScale = 1.0f;

	@Override
	public void geckoSetPreviewScale(float scale) {
		geckoPreviewScale = scale;
	}

	public float geckoPreviewScale() {
		return geckoPreviewScale;
	}

	
	@Override
	public void geckoPreviewConfigure(String animation) {
		// A null animation is stored as "", so calling this always turns preview on, even when no
		// clip is given.
		geckoPreviewAnimation = animation == null ? "" : animation;
	}

	
	@Override
	public boolean geckoPreviewActive() {
		return geckoPreviewAnimation != null;
	}

	
	@Override
	public boolean geckoPreviewStatic() {
		return "".equals(geckoPreviewAnimation);
	}


	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.m_135353_(TermiteTunnelerWorkerEntity.class, EntityDataSerializers.f_135035_);

	/**
	 * Synced clip name, defaulting to "undefined". setAnimation writes it,
	 * applyPortableBuiltinAnimation reads it, and it is saved under the "AnimationProcedure" key.
	 */
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.m_135353_(TermiteTunnelerWorkerEntity.class, EntityDataSerializers.f_135030_);


	/**
	 * Synced texture key, defaulting to "termiteworker" and saved under "Texture".
	 */
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.m_135353_(TermiteTunnelerWorkerEntity.class, EntityDataSerializers.f_135030_);


	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	/**
	 * swinging and lastSwing are set and read only in attackingPredicate.
	 */
	private boolean swinging;
	private boolean lastloop;
	private long lastSwing;
	/**
	 * "empty" means no procedure clip is requested. Any other value makes movementPredicate stop
	 * and procedurePredicate play that clip.
	 */
	public String animationprocedure = "empty";
	private String procedureControllerRequester = "";

	// While climbing, motion counts as moving for up to 3 ticks after the last real movement.
	private long ultimateLastClimbMotionTick = Long.MIN_VALUE;

	/**
	 * While m_6147_() is true, vertical change also counts as motion. The tick of the last real
	 * motion is kept so short pauses still read as moving. For example, after motion at tick 100,
	 * ticks 101 to 103 still return true, and tick 104 does not.
	 */
	private boolean ultimateAnimationMoving(boolean reported) {
		if (m_6147_()) {
			if (ultimateActualMotion(reported,
					m_20185_() - f_19854_,
					m_20186_() - f_19855_,
					m_20189_() - f_19856_, true)) {
				ultimateLastClimbMotionTick = f_19797_;
				return true;
			}
			// The upper bound ignores a stored tick ahead of f_19797_. A stored Long.MIN_VALUE
			// never passes the lower bound, so there is no grace time then.
			if (ultimateLastClimbMotionTick <= f_19797_
					&& ultimateLastClimbMotionTick >= f_19797_ - 3L)
				return true;
		} else {
			// The timestamp is reset when not climbing, so grace time from an earlier climb cannot
			// carry over to a later one.
			ultimateLastClimbMotionTick = Long.MIN_VALUE;
		}
		return ultimateActualMotion(reported,
				m_20185_() - f_19854_,
				m_20186_() - f_19855_,
				m_20189_() - f_19856_, m_6147_());
	}

	/**
	 * Squares the horizontal deltas, and adds dy squared only when climbing. The sum must exceed
	 * 1.0e-6. For example, dx = dz = 0.0005 gives 5.0e-7, which is not motion. Any NaN or infinite
	 * delta gives false.
	 */
	private static boolean ultimateActualMotion(boolean reported,
			double dx,
			double dy,
			double dz,
			boolean climbing) {
		return Double.isFinite(dx) && Double.isFinite(dy) && Double.isFinite(dz)
				&& dx * dx + dz * dz
				+ (climbing ? dy * dy : 0.0) > 1.0e-6;
	}
	/**
	 * Used when the entity is built from a Forge spawn message. It delegates to the registered
	 * TERMITE_TUNNELER_WORKER type.
	 */
	public TermiteTunnelerWorkerEntity(PlayMessages.SpawnEntity packet, Level world) {
		this(LanvirelModEntities.TERMITE_TUNNELER_WORKER.get(), world);
	}

	public TermiteTunnelerWorkerEntity(EntityType<TermiteTunnelerWorkerEntity> type, Level world) {
		super(type, world);
		f_21364_ = 3;
		m_21557_(false);
		m_274367_(0.6f);

	}

	@Override
	protected void m_8097_() {
		super.m_8097_();
		f_19804_.m_135372_(SPIDER_WALL_CONTACT, false);
		f_19804_.m_135372_(SPIDER_WALL_FACE, -1);
		f_19804_.m_135372_(PORT_BUILTIN_SEQUENCE, 0);
		f_19804_.m_135372_(SHOOT, false);
		f_19804_.m_135372_(ANIMATION, "undefined");

		f_19804_.m_135372_(TEXTURE, "termiteworker");



	}

	public void setTexture(String texture) {
		f_19804_.m_135381_(TEXTURE, texture);
	}

	public String getTexture() {
		return (String) f_19804_.m_135370_(TEXTURE);
	}

	public Packet<ClientGamePacketListener> m_5654_() {
		return NetworkHooks.getEntitySpawningPacket(this);
	}

	
	protected PathNavigation m_6037_(Level world) {
		// WallClimberNavigation is the vanilla navigation that builds paths able to go up walls.
		return new WallClimberNavigation(this, world);
	}

	
	/**
	 * Lower numbers take precedence. Slot 1 flees AntArsonistSoldierEntity within 10 blocks, at
	 * speed 1 or 1.2. Players are targeted without sight or reach checks, while the three ant
	 * types require both.
	 */
	protected void m_8099_() {
		super.m_8099_();

		this.f_21345_.m_25352_(1, new AvoidEntityGoal<>(this,AntArsonistSoldierEntity.class, 10, 1, 1.2));
		this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, false, false));
		this.f_21346_.m_25352_(3, new NearestAttackableTargetGoal<>(this, AntArsonistWorkerEntity.class, true, true));
		this.f_21346_.m_25352_(4, new NearestAttackableTargetGoal<>(this, AntArsonistAlateQueenEntity.class, true, true));
		this.f_21346_.m_25352_(5, new NearestAttackableTargetGoal<>(this, AntArsonistEntity.class, true, true));
		this.f_21345_.m_25352_(6, new MeleeAttackGoal(this, 1.2, false) {

			// Returns a constant 2.25, so this value no longer depends on the target passed in.
			protected double m_6639_(LivingEntity p_179512_) {
				return (double) (2.25f);
			}
		});
		// Retaliation starts and continues only while CheckOwnedProcedure.execute returns true.
		// Both m_8036_ and m_8045_ add that check on top of the superclass result.
		this.f_21346_.m_25352_(7, (new HurtByTargetGoal(this) {
			
			public boolean m_8036_() {
				double x = TermiteTunnelerWorkerEntity.this.m_20185_();
				double y = TermiteTunnelerWorkerEntity.this.m_20186_();
				double z = TermiteTunnelerWorkerEntity.this.m_20189_();
				Entity entity = TermiteTunnelerWorkerEntity.this;
				Level world = TermiteTunnelerWorkerEntity.this.m_9236_();
				return super.m_8036_() && CheckOwnedProcedure.execute(entity);
			}

			
			public boolean m_8045_() {
				double x = TermiteTunnelerWorkerEntity.this.m_20185_();
				double y = TermiteTunnelerWorkerEntity.this.m_20186_();
				double z = TermiteTunnelerWorkerEntity.this.m_20189_();
				Entity entity = TermiteTunnelerWorkerEntity.this;
				Level world = TermiteTunnelerWorkerEntity.this.m_9236_();
				return super.m_8045_() && CheckOwnedProcedure.execute(entity);
			}
		}).m_26044_());
		this.f_21345_.m_25352_(8, new MoveBackToVillageGoal(this, 0.6, false));
		this.f_21345_.m_25352_(9, new RandomStrollGoal(this, 1));
		this.f_21345_.m_25352_(10, new RandomSwimmingGoal(this, 1, 40));
		this.f_21345_.m_25352_(11, new RandomLookAroundGoal(this));
		this.f_21345_.m_25352_(12, new FloatGoal(this));
	}

	
	public MobType m_6336_() {
		return MobType.f_21642_;
	}

	
	public SoundEvent m_7515_() {
		// The sound is looked up by id in Forge's sound registry on each call, not cached.
		SoundEvent _ent = (SoundEvent) ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("lanvirel:creepy_arthropod_tiny"));
		return _ent;

	}

	
	public SoundEvent m_7975_(DamageSource ds) {
		SoundEvent _ent = (SoundEvent) ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("lanvirel:silence"));
		return _ent;

	}

	
	public SoundEvent m_5592_() {
		SoundEvent _ent = (SoundEvent) ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.generic.death"));
		return _ent;

	}

	
	/**
	 * The hurt procedure runs before any filtering, so it fires even for damage that is then
	 * refused. Damage is refused when m_7640_() is a ThrownPotion or AreaEffectCloud, or when the
	 * source matches either listed DamageTypes key.
	 */
	public boolean m_6469_(DamageSource damagesource, float amount) {
		AntArsonistWorkerEntityIsHurtProcedure.execute(this);
		if (damagesource.m_7640_() instanceof ThrownPotion || damagesource.m_7640_() instanceof AreaEffectCloud) {
			return false;
		}
		if (damagesource.m_276093_(DamageTypes.f_268671_)) {
			return false;
		}
		if (damagesource.m_276093_(DamageTypes.f_268585_)) {
			return false;
		}
		return super.m_6469_(damagesource, amount);
	}


	public void m_7380_(CompoundTag compound) {
		// The synced ANIMATION value is saved, not the local animationprocedure, which the
		// procedure controller may already have reset.
		super.m_7380_(compound);
		compound.m_128359_("Texture", this.getTexture());
		compound.m_128359_("AnimationProcedure", this.f_19804_.m_135370_(ANIMATION));

	}


	public void m_7378_(CompoundTag compound) {
		// Missing keys leave the defaults from m_8097_. ANIMATION is set without bumping
		// PORT_BUILTIN_SEQUENCE, so loading does not make applyPortableBuiltinAnimation replay a
		// clip.
		super.m_7378_(compound);
		if (compound.m_128441_("Texture"))
			this.setTexture(compound.m_128461_("Texture"));
		if (compound.m_128441_("AnimationProcedure"))
			this.f_19804_.m_135381_(ANIMATION, compound.m_128461_("AnimationProcedure"));
	}

	
	public void m_6075_() {
		// Runs before super.m_6075_() so that the rest of the tick already sees any cleared
		// target.
		if (!m_9236_().m_5776_()) {
			clearInvalidAttackTarget();
		}
		super.m_6075_();
		if (!m_9236_().m_5776_()) {
			LivingEntity spiderWallTarget = m_5448_();
			// Climbing is blocked only while a target that passes m_6084_() is more than one block
			// below. For example, with own m_20186_() at 64, a target at 63 allows climbing and
			// one at 62.9 does not.
			boolean spiderWallHeightAllowed = spiderWallTarget == null
					|| !spiderWallTarget.m_6084_()
					|| spiderWallTarget.m_20186_() >= m_20186_() - 1.0D;
			// Contact holds when f_19862_ is set, or when the previous contact flag, a false
			// m_20096_() and a found wall face all agree. It is refused when m_20159_() is true or
			// the height rule fails.
			boolean spiderWallClimbing = (f_19862_
					|| (Boolean) f_19804_.m_135370_(SPIDER_WALL_CONTACT) && !m_20096_()
							&& findSpiderWallContact() != null)
					&& !m_20159_() && spiderWallHeightAllowed;
			f_19804_.m_135381_(SPIDER_WALL_CONTACT, spiderWallClimbing);
			// The last synced face is passed as preferred, so a corner touching two walls keeps
			// the same face while it stays within reach. The face is stored as a Direction
			// ordinal, or -1 when there is none.
			SpiderWallContact spiderWallContact = spiderWallClimbing ? findSpiderWallContact(syncedSpiderWallFace()) : null;
			f_19804_.m_135381_(SPIDER_WALL_FACE, spiderWallContact == null ? -1 : spiderWallContact.direction().ordinal());
		}
		// Only on the m_5776_ side is the synced request turned into the local animationprocedure
		// that the controllers read.
		if (m_9236_().m_5776_()) {
			applyPortableControllerAnimations();
			applyPortableBuiltinAnimation();
		}

		// Unlike the blocks above, the tick procedure runs on both sides.
		TermiteTunnelerWorkerOnEntityTickUpdateProcedure.execute(this.m_9236_(), this.m_20185_(), this.m_20186_(), this.m_20189_(), this);
		this.m_6210_();
	}

	
	public EntityDimensions m_6972_(Pose pose) {
		// Every pose uses the superclass dimensions scaled by 0.8.
		return super.m_6972_(pose).m_20388_(0.8f);
	}

	public static void init() {
	}

	public static AttributeSupplier.Builder createAttributes() {
		// Starts from Mob.m_21552_() and overrides seven attribute values.
		AttributeSupplier.Builder builder = Mob.m_21552_();
		builder = builder.m_22268_(Attributes.f_22279_, (double) 0.2);
		builder = builder.m_22268_(Attributes.f_22276_, (double) 20);
		builder = builder.m_22268_(Attributes.f_22284_, (double) 0);
		builder = builder.m_22268_(Attributes.f_22281_, (double) 3);
		builder = builder.m_22268_(Attributes.f_22277_, (double) 20);
		builder = builder.m_22268_(Attributes.f_22278_, (double) 0.1);
		builder = builder.m_22268_(Attributes.f_22282_, (double) 0.2);
		return builder;
	}

	/**
	 * Controller slot that last started a clip through setControllerAnimation. setAnimation clears
	 * it.
	 */
	private String portableProcedureOwner = "";
	/**
	 * Counter raised by each accepted setAnimation call. Because it changes even when the clip
	 * name repeats, the clip can restart.
	 */
	private static final EntityDataAccessor<Integer> PORT_BUILTIN_SEQUENCE = SynchedEntityData.m_135353_(TermiteTunnelerWorkerEntity.class, EntityDataSerializers.f_135028_);
	private int portableBuiltinReceived;
	/**
	 * Integer.MIN_VALUE marks that setAnimation has not yet accepted any request.
	 */
	private int portableBuiltinLastRequest = Integer.MIN_VALUE;
	/**
	 * True from the start of the attack clip until the attacking controller reports it finished.
	 */
	private boolean portableAttackPlaying;

	/**
	 * Compares the synced counter with the last value seen. Resetting portablePreviousProcedure
	 * makes procedurePredicate restart the clip even when the name is unchanged. For example, a
	 * counter going from 4 to 5 with the same name "x" still replays "x".
	 */
	public void applyPortableBuiltinAnimation() {
		int sequence = (Integer) f_19804_.m_135370_(PORT_BUILTIN_SEQUENCE);
		if (sequence != portableBuiltinReceived) {
			portableBuiltinReceived = sequence;
			animationprocedure = (String) f_19804_.m_135370_(ANIMATION);
			portablePreviousProcedure = "empty";
		}
	}

	/**
	 * null, blank and "undefined" all become "empty". Repeating the current name within one tick
	 * of the previous request only refreshes the timestamp. For example, a request at tick 50
	 * repeated at tick 51 is ignored, and one at tick 52 is sent again. A name requested every
	 * tick is therefore never restarted.
	 */
	public void setAnimation(String animation) {
		portableProcedureOwner = "";
		if (animation == null || animation.isBlank() || animation.equals("undefined"))
			animation = "empty";
		if (animation.equals(animationprocedure) && portableBuiltinLastRequest != Integer.MIN_VALUE
				&& f_19797_ - portableBuiltinLastRequest <= 1) {
			portableBuiltinLastRequest = f_19797_;
			return;
		}
		portableBuiltinLastRequest = f_19797_;
		animationprocedure = animation;
		portablePreviousProcedure = "empty";
		f_19804_.m_135381_(ANIMATION, animation);
		// Bumping the counter is what lets the m_5776_ side detect a repeat of an identical name.
		f_19804_.m_135381_(PORT_BUILTIN_SEQUENCE, ((Integer) f_19804_.m_135370_(PORT_BUILTIN_SEQUENCE)).intValue() + 1);
	}

	private void applyPortableControllerAnimations() {
	}

	/**
	 * Only the default branch exists, so every slot is handled the same way. An "empty" request
	 * from a named slot that does not own the current clip is dropped, so it cannot cancel another
	 * slot's clip. A null or blank slot always goes through. For example, slot "a" starts "dig",
	 * and "empty" from "b" is ignored while "empty" from "a" clears it.
	 */
	public void setControllerAnimation(String controller, String animation) {
		if (animation == null || animation.isBlank()) animation = "empty";
		String slot = controller == null ? "" : controller;
		switch (slot) {
			default -> {
			if ("empty".equals(animation) && !slot.isBlank() && !slot.equals(portableProcedureOwner)) return;
			setAnimation(animation);
			portableProcedureOwner = slot;
		}
			
		}
	}

	/**
	 * Every controller name, and null, returns the single shared animationprocedure.
	 */
	public String getControllerAnimation(String controller) {
		if (controller == null) return animationprocedure;
		return switch (controller) {
			default -> animationprocedure;
		};
	}

	private static boolean portableFinished(AnimationController<?> controller) {
		return controller.hasAnimationFinished();
	}

	private static void portableReset(AnimationController<?> controller) {
		controller.stop();
		controller.forceAnimationReset();
	}

	/**
	 * Maps "LOOP", "HOLD" and "DEFAULT" to the matching RawAnimation builder call. Any other mode,
	 * including "PLAY_ONCE", uses Animation.LoopType.PLAY_ONCE.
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
	 * Order decides which clip is shown. A pending procedure clip stops this controller. Otherwise
	 * it checks, in turn, m_21224_() for the death clip, m_20072_() for scurrying, m_20142_() for
	 * tunneling, then motion for scurrying, and falls back to idle.
	 */
	private PlayState movementPredicate(AnimationState<TermiteTunnelerWorkerEntity> event) {
		if (!(this.animationprocedure.equals("empty"))) {
			return PlayState.STOP;
		}
		if (this.m_21224_()) {
			portablePlay(event.getController(), "animation.termite.death", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		if (this.m_20072_()) {
			portablePlay(event.getController(), "animation.termite.scurrying", "LOOP");
			return PlayState.CONTINUE;
		}
		if (this.m_20142_()) {
			portablePlay(event.getController(), "animation.termite.tunneling", "LOOP");
			return PlayState.CONTINUE;
		}
		if (ultimateAnimationMoving(event.isMoving())) {
			portablePlay(event.getController(), "animation.termite.scurrying", "LOOP");
			return PlayState.CONTINUE;
		}
		portablePlay(event.getController(), "animation.termite.idle", "LOOP");
		return PlayState.CONTINUE;
	}

	private PlayState attackingPredicate(AnimationState<TermiteTunnelerWorkerEntity> event) {
		// A positive m_21324_ value starts a swing stamped with game time. The swing ends 7 ticks
		// later. For example, lastSwing 200 stays active until time 207.
		double attackAnim = this.m_21324_(event.getPartialTick());
		if (attackAnim > 0 && !this.swinging) {
			this.swinging = true;
			this.lastSwing = this.m_9236_().m_46467_();
		}
		if (this.swinging && this.lastSwing + 7L <= this.m_9236_().m_46467_()) {
			this.swinging = false;
		}
		// A running attack clip is never cut short. Once it finishes, the controller is reset. If
		// the swing is still active, the clip starts again.
		if (portableAttackPlaying && !portableFinished(event.getController())) return PlayState.CONTINUE;
		if (portableAttackPlaying) {
			portableAttackPlaying = false;
			portableReset(event.getController());
		}
		if (this.swinging) {
			portableAttackPlaying = true;
			portableReset(event.getController());
			portablePlay(event.getController(), "animation.termite.attack", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		return PlayState.STOP;
	}

	private String portablePreviousProcedure = "empty";

	/**
	 * Each new request resets the controller and plays the clip once. When it finishes,
	 * animationprocedure returns to "empty", which hands display back to the movement controller.
	 * The synced ANIMATION is left unchanged.
	 */
	private PlayState procedurePredicate(AnimationState<TermiteTunnelerWorkerEntity> event) {
		String request = animationprocedure;
		if (request.equals("empty")) {
			portablePreviousProcedure = "empty";
			portableReset(event.getController());
			return PlayState.STOP;
		}
		if (!request.equals(portablePreviousProcedure)) {
			portableReset(event.getController());
			portablePlay(event.getController(), request, "DEFAULT");
			portablePreviousProcedure = request;
			return PlayState.CONTINUE;
		}
		if (portableFinished(event.getController())) {
			animationprocedure = "empty";
			portablePreviousProcedure = "empty";
			portableReset(event.getController());
			return PlayState.STOP;
		}
		return PlayState.CONTINUE;
	}

	/**
	 * f_20919_ rises by one per call. Removal with KILLED happens only when it equals exactly 10.
	 */
	protected void m_6153_() {
		++this.f_20919_;
		if (this.f_20919_ == 10) {
			this.m_142687_(Entity.RemovalReason.KILLED);
		}
	}

	/**
	 * Can differ from animationprocedure, which procedurePredicate resets locally once its clip
	 * ends.
	 */
	public String getSyncedAnimation() {
		return (String) this.f_19804_.m_135370_(ANIMATION);
	}

	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		// In preview mode only the preview controller is registered (none for a static preview).
		if (geckoPreviewActive()) {
			if (!geckoPreviewStatic())
				data.add(new AnimationController<GeoEntity>(this, "preview", 0, event -> event.setAndContinue(geckoPreviewOneShot ? RawAnimation.begin().thenPlayAndHold(geckoPreviewAnimation) : RawAnimation.begin().thenLoop(geckoPreviewAnimation))));
			return;
		}
		// All three controllers use a one-tick transition and share the same particle keyframe
		// handler.
		data.add(new AnimationController<>(this, "movement", 1, this::movementPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new AnimationController<>(this, "attacking", 1, this::attackingPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new AnimationController<>(this, "procedure", 1, this::procedurePredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
	}

	/**
	 * Static and shared by every instance, so each unresolved effect string is warned about only
	 * once while the class stays loaded.
	 */
	private static final Set<String> UNKNOWN_PARTICLE_EFFECTS = ConcurrentHashMap.newKeySet();

	/**
	 * A particle is spawned only when the effect parses to an id that maps to a
	 * SimpleParticleType. It appears at the entity's x and z, raised by half of m_20206_(), with
	 * zero velocity. Otherwise a warning is logged.
	 */
	private void spawnKeyframeParticle(ParticleKeyframeEvent<TermiteTunnelerWorkerEntity> event) {
		String effect = event.getKeyframeData().getEffect();
		ResourceLocation id = ResourceLocation.m_135820_(effect);
		if (id != null && BuiltInRegistries.f_257034_.m_7745_(id) instanceof SimpleParticleType particle) {
			m_9236_().m_7106_(particle, m_20185_(), m_20186_() + m_20206_() * 0.5D, m_20189_(), 0.0D, 0.0D, 0.0D);
		} else if (UNKNOWN_PARTICLE_EFFECTS.add(effect)) {
			LanvirelMod.LOGGER.warn("Particle keyframe effect \"{}\" in TermiteTunnelerWorker animations is not a registered particle id, so nothing is spawned", effect);
		}
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}

	/**
	 * Synced so both sides agree on m_6147_() and on the climbing animation state.
	 */
	private static final EntityDataAccessor<Boolean> SPIDER_WALL_CONTACT =
            SynchedEntityData.m_135353_(TermiteTunnelerWorkerEntity.class,
                    EntityDataSerializers.f_135035_);

	/**
	 * Adds wall climbing: true when super is true, or when m_20159_() is false and the synced
	 * contact flag is set.
	 */
	public boolean m_6147_() {
		return super.m_6147_()
                || !m_20159_()
                && (Boolean) f_19804_.m_135370_(SPIDER_WALL_CONTACT);
	}

	/** Whether the awcapi mod is loaded. */
	private static final boolean HAS_AWC_WALL_POSE_API =
            ModList.get().isLoaded("awcapi");

	/** True only while wall-climbing and awcapi is not loaded. */
	public boolean isSpiderWallPoseActive() {
		return !HAS_AWC_WALL_POSE_API && isUsingSpiderWallClimb();
	}

	/**
	 * Holds a horizontal Direction ordinal, or -1 when there is no wall face.
	 */
	private static final EntityDataAccessor<Integer> SPIDER_WALL_FACE =
            SynchedEntityData.m_135353_(TermiteTunnelerWorkerEntity.class, EntityDataSerializers.f_135028_);
	// Tracks how many ticks a dead attack target has been held before it is cleared.
	private LivingEntity lastDeadAttackTarget;
	/**
	 * Counts up to 3 while the same dead target is held. Resets on any other target.
	 */
	private int deadAttackTargetTicks;

	public Direction syncedSpiderWallFace() {
		int encoded = (Integer) f_19804_.m_135370_(SPIDER_WALL_FACE);
		return encoded < 0 ? null : Direction.m_122376_(encoded);
	}

	/**
	 * gap is the distance measured toward the wall along that direction, always below the 0.125
	 * threshold.
	 */
	public record SpiderWallContact(Direction direction, double gap) {}

	public SpiderWallContact findSpiderWallContact() { return findSpiderWallContact(null); }

	/**
	 * For each horizontal direction, grows the box by 0.125 on that side and collects the
	 * collision shapes in that probe. The absolute value from Shapes.m_193135_ is taken as the
	 * gap. Only gaps below 0.125 count. The preferred face is returned as soon as it qualifies.
	 * Otherwise the smallest gap wins, and the earlier direction keeps ties. For example, with
	 * north at 0.05 and east at 0.02, preferring north returns north, and no preference returns
	 * east.
	 */
	public SpiderWallContact findSpiderWallContact(Direction preferred) {
		AABB bounds = m_20191_();
		Level level = m_9236_();
		double threshold = 0.125D;
		double bestGap = threshold;
		Direction best = null;
		for (Direction direction : Direction.Plane.HORIZONTAL) {
			AABB probe = bounds.m_82363_(direction.m_122429_() * threshold, 0.0D,
					direction.m_122431_() * threshold);
			double gap = Math.abs(Shapes.m_193135_(direction.m_122434_(), bounds,
					level.m_186434_(this, probe), direction.m_122421_().m_122540_() * threshold));
			if (direction == preferred && gap < threshold)
				return new SpiderWallContact(direction, gap);
			if (gap < bestGap) { bestGap = gap; best = direction; }
		}
		return best == null ? null : new SpiderWallContact(best, bestGap);
	}

	/**
	 * Same flag as m_6147_ adds, but also requires m_6084_().
	 */
	public boolean isUsingSpiderWallClimb() {
		return m_6084_() && !m_20159_()
				&& (Boolean) f_19804_.m_135370_(SPIDER_WALL_CONTACT);
	}

	private boolean steerAlongSpiderWall(Vec3 travelVector) {
		// Returns false, leaving vanilla movement to run, when the awcapi mod is loaded, when any
		// listed state check fails, or when not climbing.
		if (HAS_AWC_WALL_POSE_API || !m_21515_() || m_20096_() || m_20160_()
				|| m_20069_() || m_20077_() || m_21255_()
				|| !isUsingSpiderWallClimb())
			return false;
		// Speed scales with input strength and is capped at 0.20. For example, m_6113_() of 0.3
		// with magnitude 0.5 gives 0.15. Below 0.001 no steering happens.
		double magnitude = Math.min(1.0D, Math.hypot(travelVector.f_82479_, travelVector.f_82481_));
		double climbSpeed = Math.min(0.20D, m_6113_() * magnitude);
		if (climbSpeed < 0.001D) return false;
		SpiderWallContact contact = findSpiderWallContact();
		if (contact == null) return false;
		Direction wall = contact.direction();
		Vec3 look = m_20252_(1.0F);
		// Horizontal motion runs along the wall; vertical motion climbs or descends it.
		double climbX = wall.m_122429_() == 0 ? look.f_82479_ : 0.0D;
		double climbZ = wall.m_122431_() == 0 ? look.f_82481_ : 0.0D;
		double climbY = look.f_82480_;
		LivingEntity target = m_5448_();
		// With a live target higher up, sideways motion shrinks to 65% and 0.25 is added upward,
		// so the climb leans toward the target.
		if (target != null && target.m_6084_() && target.m_20186_() > m_20186_()) {
			climbX *= 0.65D;
			climbZ *= 0.65D;
			climbY += 0.25D;
		}
		double climbLength = Math.sqrt(climbX * climbX + climbY * climbY + climbZ * climbZ);
		// Normalises the direction to climbSpeed. The 0.1 floor stops a near-zero look vector from
		// making the step huge. For example, a length of 0.05 is divided by 0.1 instead.
		double scale = climbSpeed / Math.max(0.1D, climbLength);
		// Moving an extra gap plus 0.01 into the wall keeps the box touching it, so the contact
		// check still passes on the next tick.
		double stickToWall = contact.gap() + 0.01D;
		m_183634_();
		m_6478_(MoverType.SELF,
				new Vec3(climbX * scale + wall.m_122429_() * stickToWall,
						climbY * scale,
						climbZ * scale + wall.m_122431_() * stickToWall));
		// The move was applied directly, so the stored velocity is cleared.
		m_20256_(Vec3.f_82478_);
		m_267651_(true);
		return true;
	}

	@Override
	public void m_7023_(Vec3 travelVector) {
		// Vanilla travel runs only when wall steering did not move the entity.
		if (!steerAlongSpiderWall(travelVector)) super.m_7023_(travelVector);
	}

	/** Drops creative or spectator player targets at once and dead targets after 3 ticks. */
	private void clearInvalidAttackTarget() {
		LivingEntity target = m_5448_();
		// Creative or spectator players are dropped at once, and the dead-target counter is reset
		// too.
		if (target instanceof Player player && (player.m_7500_() || player.m_5833_())) {
			lastDeadAttackTarget = null;
			deadAttackTargetTicks = 0;
			m_6710_(null);
			return;
		}
		if (target == null || !target.m_21224_()) {
			lastDeadAttackTarget = null;
			deadAttackTargetTicks = 0;
			return;
		}
		// A different dead target restarts the count. For example, a target first seen dead gives
		// counts 1, 2, then 3, and it is cleared on that third call.
		if (target != lastDeadAttackTarget) {
			lastDeadAttackTarget = target;
			deadAttackTargetTicks = 0;
		}
		if (deadAttackTargetTicks < 3) deadAttackTargetTicks++;
		if (deadAttackTargetTicks >= 3) m_6710_(null);
	}

}
