/*
 * Defines a flying melee mob that plays its animations through three GeckoLib controllers:
 * movement, attacking and procedure. A one-shot procedure animation is requested on one side
 * through setAnimation, which writes the name into synced entity data and bumps a sequence
 * counter; on the side where m_5776_ is true, the tick copies the name into animationprocedure,
 * and procedurePredicate plays it once and then clears it. A synced model profile renames
 * animation clips and textures, and profileGuard resets controller state when the profile changes.
 * Glow texture names are normalised before syncing and resolved lazily into a cached resource id.
 * The tick also drops creative or spectator player targets and dead targets.
 */
package net.lanvirel.entity;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.lanvirel.LanvirelMod;
import net.lanvirel.client.animation.TotalAnimationController;
import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.procedures.DroneTickProcedure;
import net.minecraft.core.BlockPos;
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
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.RandomSwimmingGoal;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.DungeonHooks;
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

/**
 * Besides the mob logic, it answers the preview, glow, profile and idle-animation interfaces, and
 * all of these read the same synced profile key.
 */
public class AntArsonistDroneEntity extends PathfinderMob implements GeckoPreviewEntity, GeoEntity, DynamicGlowAccess, ModelProfileAccess, IdleAnimationAccess {
	@Override
	public String geckoIdleAnimationName() {
		return profileAnimation("animation.antalate.idle");
	}
	/**
	 * When true, the preview controller plays its clip once and holds the last frame; when false,
	 * it loops the clip.
	 */
	private boolean geckoPreviewOneShot;
	@Override
	public void geckoSetPreviewOneShot(boolean once) {
		this.geckoPreviewOneShot = once;
	}
	/**
	 * Three states: null means no preview, an empty string means a static preview with no
	 * controllers, and any other value is the clip to preview.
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
		// A null argument becomes "", so configuring with null still turns preview on, but as a
		// static preview.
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
	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.m_135353_(AntArsonistDroneEntity.class, EntityDataSerializers.f_135035_);
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.m_135353_(AntArsonistDroneEntity.class, EntityDataSerializers.f_135030_);
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.m_135353_(AntArsonistDroneEntity.class, EntityDataSerializers.f_135030_);
	public static final EntityDataAccessor<Boolean> DATA_patreon_reskin = SynchedEntityData.m_135353_(AntArsonistDroneEntity.class, EntityDataSerializers.f_135035_);
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	private boolean swinging;
	private boolean lastloop;
	private long lastSwing;
	/**
	 * "empty" is the sentinel for no procedure animation, and both the movement and procedure
	 * predicates test for it.
	 */
	public String animationprocedure = "empty";
	private String procedureControllerRequester = "";
	/**
	 * Only horizontal movement counts here, because the climbing flag is passed as false.
	 */
	private boolean ultimateAnimationMoving(boolean reported) {
		return ultimateActualMotion(reported, this.m_20185_() - this.f_19854_, this.m_20186_() - this.f_19855_, this.m_20189_() - this.f_19856_, false);
	}
	/**
	 * Movement is the squared distance over one tick, tested against 1.0E-6, so a step of about
	 * 0.001 blocks is the threshold. For example, dx = 0.002 and dz = 0 give 4.0E-6, which counts
	 * as moving. A NaN or infinite delta counts as still.
	 */
	private static boolean ultimateActualMotion(boolean reported, double dx, double dy, double dz, boolean climbing) {
		return Double.isFinite(dx) && Double.isFinite(dy) && Double.isFinite(dz)
				&& dx * dx + dz * dz + (climbing ? dy * dy : 0.0D) > 1.0E-6D;
	}
	/**
	 * The spawn packet is ignored, and the entity is built from the registered entity type.
	 */
	public AntArsonistDroneEntity(PlayMessages.SpawnEntity packet, Level world) {
		this(LanvirelModEntities.ANT_ARSONIST_DRONE.get(), world);
	}

	public AntArsonistDroneEntity(EntityType<AntArsonistDroneEntity> type, Level world) {
		super(type, world);
		f_21364_ = 3;
		m_21557_(false);
		m_274367_(0.6f);
		// The move control is replaced with a FlyingMoveControl built with 10 and true, and it
		// works together with the flying navigation from m_6037_.
		this.f_21342_ = new FlyingMoveControl(this, 10, true);
	}

	@Override
	protected void m_8097_() {
		// Every accessor read in this class is defined here, including the private ones declared
		// further down. The ANIMATION default "undefined" is one of the values that setAnimation
		// treats as "empty".
		super.m_8097_();
		this.f_19804_.m_135372_(PORT_BUILTIN_SEQUENCE, 0);
		this.f_19804_.m_135372_(SHOOT, false);
		this.f_19804_.m_135372_(MODEL_PROFILE, "");
		this.f_19804_.m_135372_(DYNAMIC_GLOW, "");
		this.f_19804_.m_135372_(ANIMATION, "undefined");
		this.f_19804_.m_135372_(TEXTURE, "antalate");
		this.f_19804_.m_135372_(DATA_patreon_reskin, false);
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
	protected PathNavigation m_6037_(Level world) {
		return new FlyingPathNavigation(this, world);
	}

	@Override
	protected void m_8099_() {
		super.m_8099_();
		// Goals with lower priority numbers come first, so attacking at 1 outranks wandering at 2.
		this.f_21345_.m_25352_(1, new MeleeAttackGoal(this, 1.2, false) {
			@Override
			protected double m_6639_(LivingEntity entity) {
				// The reach is the drone's m_20205_ squared plus the target's m_20205_. For
				// example, 0.5 and 0.6 give 0.25 + 0.6 = 0.85.
				return (double) (this.f_25540_.m_20205_() * this.f_25540_.m_20205_() + entity.m_20205_());
			}
		});
		this.f_21345_.m_25352_(2, new RandomStrollGoal(this, 0.8, 20) {
			@Override
			protected Vec3 m_7037_() {
				RandomSource random = AntArsonistDroneEntity.this.m_217043_();
				// Each axis offset is (r * 2 - 1) * 16, so as r goes from 0 to 1 the offset runs
				// from -16 to 16. Y is included, so wander points lie in a cube 32 blocks wide
				// centred on the drone.
				double dir_x = AntArsonistDroneEntity.this.m_20185_() + (double) ((random.m_188501_() * 2.0F - 1.0F) * 16.0F);
				double dir_y = AntArsonistDroneEntity.this.m_20186_() + (double) ((random.m_188501_() * 2.0F - 1.0F) * 16.0F);
				double dir_z = AntArsonistDroneEntity.this.m_20189_() + (double) ((random.m_188501_() * 2.0F - 1.0F) * 16.0F);
				return new Vec3(dir_x, dir_y, dir_z);
			}
		});
		this.f_21345_.m_25352_(3, new RandomLookAroundGoal(this));
		this.f_21345_.m_25352_(4, new FloatGoal(this));
		this.f_21345_.m_25352_(5, new RandomSwimmingGoal(this, 1, 40));
	}

	@Override
	public MobType m_6336_() {
		return MobType.f_21642_;
	}

	@Override
	public double m_6048_() {
		// The value from super is lowered by a fixed 0.4.
		return super.m_6048_() + -0.4;
	}

	@Override
	public SoundEvent m_7515_() {
		return (SoundEvent) ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("lanvirel:creepy_arthropod_tiny"));
	}

	@Override
	public SoundEvent m_5592_() {
		return (SoundEvent) ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.generic.death"));
	}

	/**
	 * This always returns false and never calls super.
	 */
	@Override
	public boolean m_142535_(float fallDistance, float multiplier, DamageSource source) {
		return false;
	}

	@Override
	public boolean m_6469_(DamageSource source, float amount) {
		// Four kinds of source are refused before super is reached: three damage types and any
		// source whose m_7640_ is an AbstractArrow. All other sources go to super.
		if (source.m_276093_(DamageTypes.f_268631_))
			return false;
		if (source.m_7640_() instanceof AbstractArrow)
			return false;
		if (source.m_276093_(DamageTypes.f_268671_))
			return false;
		if (source.m_276093_(DamageTypes.f_268585_))
			return false;
		return super.m_6469_(source, amount);
	}

	/**
	 * The saved "GlowTextureOverride" comes from getGlowTexture, so an empty selection is written
	 * as "default". Reading it back through setGlowTexture turns it into "" again.
	 */
	@Override
	public void m_7380_(CompoundTag compound) {
		super.m_7380_(compound);
		compound.m_128359_("ModelProfile", this.getModelProfile());
		compound.m_128359_("GlowTextureOverride", this.getGlowTexture());
		compound.m_128359_("Texture", this.getTexture());
		compound.m_128379_("Datapatreon_reskin", (boolean) this.f_19804_.m_135370_(DATA_patreon_reskin));
		compound.m_128359_("AnimationProcedure", (String) this.f_19804_.m_135370_(ANIMATION));
	}

	@Override
	public void m_7378_(CompoundTag compound) {
		// The profile has to be applied first, because setModelProfile resets the texture and
		// glow. Applying the saved texture and glow afterwards keeps those saved values.
		super.m_7378_(compound);
		this.setModelProfile(compound.m_128461_("ModelProfile"));
		this.setGlowTexture(compound.m_128461_("GlowTextureOverride"));
		if (compound.m_128441_("Texture"))
			this.setTexture(compound.m_128461_("Texture"));
		if (compound.m_128441_("AnimationProcedure"))
			this.f_19804_.m_135381_(ANIMATION, compound.m_128461_("AnimationProcedure"));
		if (compound.m_128441_("Datapatreon_reskin"))
			this.f_19804_.m_135381_(DATA_patreon_reskin, compound.m_128471_("Datapatreon_reskin"));
	}

	@Override
	public void m_6075_() {
		// Target cleanup runs before super, and only on the side where m_5776_ is false.
		if (!this.m_9236_().m_5776_())
			clearInvalidAttackTarget();
		super.m_6075_();
		// The synced animation name is applied only on the side where m_5776_ is true, which is
		// the side that runs the controller predicates. DroneTickProcedure runs on both sides.
		if (this.m_9236_().m_5776_()) {
			applyPortableControllerAnimations();
			applyPortableBuiltinAnimation();
		}
		DroneTickProcedure.execute(this.m_9236_(), this.m_20185_(), this.m_20186_(), this.m_20189_(), this);
		this.m_6210_();
	}

	@Override
	public EntityDimensions m_6972_(Pose pose) {
		// The dimensions from super are passed through m_20388_ with 0.75.
		return super.m_6972_(pose).m_20388_(0.75f);
	}

	/**
	 * The body is empty on purpose, so super's version of this callback never runs.
	 */
	@Override
	protected void m_7840_(double y, boolean onGroundIn, BlockState state, BlockPos pos) {
	}

	/**
	 * True is always passed to super, whatever the caller asked for. m_8107_ repeats this call on
	 * every invocation.
	 */
	@Override
	public void m_20242_(boolean ignored) {
		super.m_20242_(true);
	}

	@Override
	public void m_8107_() {
		super.m_8107_();
		this.m_21203_();
		this.m_20242_(true);
	}

	public static void init() {
		// LanvirelModEntities.ANT_ARSONIST_DRONE.get() has to resolve before this runs. The drone
		// is added to Forge's dungeon mob list with weight 180.
		DungeonHooks.addDungeonMob(LanvirelModEntities.ANT_ARSONIST_DRONE.get(), 180);
	}

	public static AttributeSupplier.Builder createAttributes() {
		// Starts from Mob.m_21552_ defaults and overrides eight attributes.
		AttributeSupplier.Builder builder = Mob.m_21552_();
		builder = builder.m_22268_(Attributes.f_22279_, 0.35);
		builder = builder.m_22268_(Attributes.f_22276_, 20);
		builder = builder.m_22268_(Attributes.f_22284_, 3);
		builder = builder.m_22268_(Attributes.f_22281_, 5);
		builder = builder.m_22268_(Attributes.f_22277_, 60);
		builder = builder.m_22268_(Attributes.f_22278_, 0.2);
		builder = builder.m_22268_(Attributes.f_22282_, 0.2);
		builder = builder.m_22268_(Attributes.f_22280_, 0.35);
		return builder;
	}
	private String portableProcedureOwner = "";
	/**
	 * The sequence counter lets the same animation name be replayed. A new request always changes
	 * this value even when ANIMATION keeps its text.
	 */
	private static final EntityDataAccessor<Integer> PORT_BUILTIN_SEQUENCE = SynchedEntityData.m_135353_(AntArsonistDroneEntity.class, EntityDataSerializers.f_135028_);
	/**
	 * Starts at 0, matching the synced default, so nothing is applied until the first request
	 * bumps the counter.
	 */
	private int portableBuiltinReceived;
	/**
	 * Integer.MIN_VALUE means no request has been made yet, which turns off the duplicate check in
	 * setAnimation.
	 */
	private int portableBuiltinLastRequest = Integer.MIN_VALUE;
	private boolean portableAttackPlaying;

	/**
	 * A changed sequence copies the synced name into animationprocedure. Resetting
	 * portablePreviousProcedure makes procedurePredicate restart the clip even when the name
	 * matches the one before.
	 */
	public void applyPortableBuiltinAnimation() {
		int sequence = this.f_19804_.m_135370_(PORT_BUILTIN_SEQUENCE);
		if (sequence != this.portableBuiltinReceived) {
			this.portableBuiltinReceived = sequence;
			this.animationprocedure = this.f_19804_.m_135370_(ANIMATION);
			this.portablePreviousProcedure = "empty";
		}
	}

	/**
	 * Clearing the owner here means a direct call drops ownership; setControllerAnimation puts the
	 * owner back after this returns.
	 */
	public void setAnimation(String animation) {
		this.portableProcedureOwner = "";
		if (animation == null || animation.isBlank() || animation.equals("undefined"))
			animation = "empty";
		// A repeat of the current name within one tick of the last request is absorbed but still
		// moves the timestamp forward. For example, requests for "x" at ticks 100, 101 and 102
		// start the clip only once, while a request at 104 after one at 102 starts it again.
		if (animation.equals(this.animationprocedure) && this.portableBuiltinLastRequest != Integer.MIN_VALUE
				&& this.f_19797_ - this.portableBuiltinLastRequest <= 1) {
			this.portableBuiltinLastRequest = this.f_19797_;
			return;
		}
		this.portableBuiltinLastRequest = this.f_19797_;
		this.animationprocedure = animation;
		this.portablePreviousProcedure = "empty";
		this.f_19804_.m_135381_(ANIMATION, animation);
		// The sequence is bumped after ANIMATION is written, so the receiver reads the new name
		// when it sees the new count.
		this.f_19804_.m_135381_(PORT_BUILTIN_SEQUENCE, this.f_19804_.m_135370_(PORT_BUILTIN_SEQUENCE) + 1);
	}

	private void applyPortableControllerAnimations() {
	}

	/**
	 * null or blank animations become "empty", and a null controller becomes the blank slot "".
	 */
	public void setControllerAnimation(String controller, String animation) {
		if (animation == null || animation.isBlank()) animation = "empty";
		String slot = controller == null ? "" : controller;
		switch (slot) {
			default -> {
				// A named slot can clear only an animation it owns. For example, if "a" starts
				// "x", an "empty" from "b" is ignored, while an "empty" from "a" or from the blank
				// slot clears it.
				if ("empty".equals(animation) && !slot.isBlank() && !slot.equals(this.portableProcedureOwner))
					return;
				this.setAnimation(animation);
				this.portableProcedureOwner = slot;
			}
		}
	}

	/**
	 * Every controller name, null included, returns the same single procedure slot.
	 */
	public String getControllerAnimation(String controller) {
		if (controller == null) return this.animationprocedure;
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
	 * Stopping and forcing a reset makes the next setAnimation start from the first frame instead
	 * of carrying on a finished clip.
	 */
	private static void portableReset(AnimationController<?> controller) {
		controller.stop();
		controller.forceAnimationReset();
	}

	/**
	 * Clip names pass through profileAnimation first. "LOOP", "HOLD" and "DEFAULT" each have their
	 * own builder call, and any other mode, such as the "PLAY_ONCE" used by callers, falls to
	 * then(..., PLAY_ONCE).
	 */
	private void portablePlay(AnimationController<?> controller, String clip, String mode) {
		controller.setAnimation(switch (mode) {
			case "LOOP" -> RawAnimation.begin().thenLoop(profileAnimation(clip));
			case "HOLD" -> RawAnimation.begin().thenPlayAndHold(profileAnimation(clip));
			case "DEFAULT" -> RawAnimation.begin().thenPlay(profileAnimation(clip));
			default -> RawAnimation.begin().then(profileAnimation(clip), Animation.LoopType.PLAY_ONCE);
		});
	}

	/**
	 * The checks run in order and the first match wins, so death comes before every movement state
	 * and idle comes last.
	 */
	private PlayState movementPredicate(AnimationState<AntArsonistDroneEntity> event) {
		profileGuard(event.getController());
		// The movement controller stops while a procedure animation is active, which leaves the
		// model to the procedure controller.
		if (!this.animationprocedure.equals("empty"))
			return PlayState.STOP;
		if (this.m_21224_()) {
			portablePlay(event.getController(), "animation.antgiant.death", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		if (this.m_20072_()) {
			portablePlay(event.getController(), "animation.antgiant.scurrying", "LOOP");
			return PlayState.CONTINUE;
		}
		if (this.m_6144_()) {
			portablePlay(event.getController(), "animation.antgiant.scurrying", "LOOP");
			return PlayState.CONTINUE;
		}
		if (this.m_20142_()) {
			portablePlay(event.getController(), "animation.antgiant.grab", "LOOP");
			return PlayState.CONTINUE;
		}
		if (!this.m_20096_()) {
			portablePlay(event.getController(), "animation.antgiant.flying", "LOOP");
			return PlayState.CONTINUE;
		}
		if (ultimateAnimationMoving(event.isMoving())) {
			portablePlay(event.getController(), "animation.antgiant.flying", "LOOP");
			return PlayState.CONTINUE;
		}
		portablePlay(event.getController(), "animation.antalate.idle", "LOOP");
		return PlayState.CONTINUE;
	}

	/**
	 * A swing is latched for 7 ticks of m_46467_ time. For example, a swing seen at time 1000
	 * stays active until 1007. The attack clip is never cut short: it plays to the end, is reset,
	 * and is started again only if the latch is still set.
	 */
	private PlayState attackingPredicate(AnimationState<AntArsonistDroneEntity> event) {
		profileGuard(event.getController());
		// The swing starts only when the m_21324_ value for this partial tick is above zero and no
		// swing is already latched, so lastSwing marks the first frame of each swing.
		if (this.m_21324_(event.getPartialTick()) > 0 && !this.swinging) {
			this.swinging = true;
			this.lastSwing = this.m_9236_().m_46467_();
		}
		if (this.swinging && this.lastSwing + (long) 7 <= this.m_9236_().m_46467_())
			this.swinging = false;
		// While the attack clip is still running, the controller keeps it whatever the swing state
		// is.
		if (this.portableAttackPlaying && !portableFinished(event.getController()))
			return PlayState.CONTINUE;
		if (this.portableAttackPlaying) {
			this.portableAttackPlaying = false;
			portableReset(event.getController());
		}
		// Reset comes before play, so a second swing right after the first restarts the clip from
		// frame zero.
		if (this.swinging) {
			this.portableAttackPlaying = true;
			portableReset(event.getController());
			portablePlay(event.getController(), "animation.antgiant.attack", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		return PlayState.STOP;
	}

	private String portablePreviousProcedure = "empty";

	/**
	 * This is a small state machine. "empty" stops and resets the controller. A new name resets it
	 * and plays the clip once. The same name keeps playing until the clip finishes, and then
	 * animationprocedure returns to "empty".
	 */
	private PlayState procedurePredicate(AnimationState<AntArsonistDroneEntity> event) {
		profileGuard(event.getController());
		String request = this.animationprocedure;
		if (request.equals("empty")) {
			this.portablePreviousProcedure = "empty";
			portableReset(event.getController());
			return PlayState.STOP;
		}
		// portablePreviousProcedure remembers what is already playing. Setting it to "empty"
		// elsewhere forces a restart here on the next evaluation.
		if (!request.equals(this.portablePreviousProcedure)) {
			portableReset(event.getController());
			portablePlay(event.getController(), request, "DEFAULT");
			this.portablePreviousProcedure = request;
			return PlayState.CONTINUE;
		}
		// Finishing also clears animationprocedure, which lets movementPredicate take over on its
		// next evaluation.
		if (portableFinished(event.getController())) {
			this.animationprocedure = "empty";
			this.portablePreviousProcedure = "empty";
			portableReset(event.getController());
			return PlayState.STOP;
		}
		return PlayState.CONTINUE;
	}

	/**
	 * The counter is checked with ==, so removal with RemovalReason.KILLED happens once, on the
	 * tenth call. super is not called.
	 */
	@Override
	protected void m_6153_() {
		this.f_20919_++;
		if (this.f_20919_ == 10) {
			this.m_142687_(Entity.RemovalReason.KILLED);
		}
	}

	/**
	 * This is the last synced request, which can still hold a name after procedurePredicate has
	 * put animationprocedure back to "empty".
	 */
	public String getSyncedAnimation() {
		return (String) this.f_19804_.m_135370_(ANIMATION);
	}

	/**
	 * Preview mode takes the place of the normal controllers. A static preview registers none, and
	 * an animated preview registers one controller whose clip does not go through
	 * profileAnimation.
	 */
	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		if (this.geckoPreviewActive()) {
			if (!this.geckoPreviewStatic()) {
				data.add(new AnimationController(this, "preview", 0, event -> event.setAndContinue(this.geckoPreviewOneShot
					? RawAnimation.begin().thenPlayAndHold(this.geckoPreviewAnimation)
					: RawAnimation.begin().thenLoop(this.geckoPreviewAnimation))));
			}
			return;
		}
		// The three controllers are registered with a transition length of 5 and share one
		// particle keyframe handler.
		data.add(new AnimationController<>(this, "movement", 5, this::movementPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new AnimationController<>(this, "attacking", 5, this::attackingPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new AnimationController<>(this, "procedure", 5, this::procedurePredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
	}

	/**
	 * The set is static and concurrent, so each unknown effect id is logged once across all
	 * drones. add returns false for ids already logged.
	 */
	private static final Set<String> UNKNOWN_PARTICLE_EFFECTS = ConcurrentHashMap.newKeySet();

	/**
	 * Spawns the particle named by an animation keyframe's {@code effect} id at the entity's mid-height;
	 * ids that are not registered simple particles are logged once.
	 */
	private void spawnKeyframeParticle(ParticleKeyframeEvent<AntArsonistDroneEntity> event) {
		String effect = event.getKeyframeData().getEffect();
		ResourceLocation id = ResourceLocation.m_135820_(effect);
		if (id != null && BuiltInRegistries.f_257034_.m_7745_(id) instanceof SimpleParticleType particle) {
			this.m_9236_().m_7106_(particle, this.m_20185_(), this.m_20186_() + this.m_20206_() * 0.5D, this.m_20189_(), 0.0D, 0.0D, 0.0D);
		} else if (UNKNOWN_PARTICLE_EFFECTS.add(effect)) {
			LanvirelMod.LOGGER.warn("Particle keyframe effect \"{}\" in AntArsonistDrone animations is not a registered particle id, so nothing is spawned", effect);
		}
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}
	/**
	 * Long.MIN_VALUE means no sample yet. It is also restored whenever the entity is in a state
	 * where the baseline is returned directly.
	 */
	private long ultimateVisualYawTick = Long.MIN_VALUE;
	private float ultimateVisualYawPrevious;
	private float ultimateVisualYawCurrent;

	/**
	 * The returned yaw moves toward f_20883_ by at most rate / 20 * elapsed degrees per tick.
	 * elapsed is always set to 1, so the limit is 180 / 20 = 9 degrees. For example, with previous
	 * 0 and target 30, current becomes 9, and a partial tick of 0.5 returns 4.5.
	 */
	public float ultimateSampleVisualYaw(float partial, float baseline) {
		// Any of these conditions resets the state, so the next normal call starts again from the
		// baseline with no easing.
		if (!this.m_6084_() || this.m_5803_() || this.m_20159_()) {
			this.ultimateVisualYawTick = Long.MIN_VALUE;
			return baseline;
		}
		if (!Float.isFinite(baseline))
			baseline = 0.0F;
		long now = this.f_19797_;
		long elapsed = now - this.ultimateVisualYawTick;
		// Rendered body yaw turns toward the real body yaw at a bounded rate per tick.
		float rate = 180.0F;
		if (!Float.isFinite(rate) || rate <= 0.0F)
			rate = 180.0F;
		// This is the first sample, or the tick counter went backwards. Either way the start point
		// snaps to the baseline instead of easing from stale state.
		if (this.ultimateVisualYawTick == Long.MIN_VALUE || elapsed < 0L) {
			this.ultimateVisualYawPrevious = Mth.m_14177_(baseline);
			elapsed = 1L;
		} else if (elapsed > 0L) {
			this.ultimateVisualYawPrevious = this.ultimateVisualYawCurrent;
			elapsed = 1L;
		}
		// Only the first call in a tick takes a step; later calls in the same tick only
		// interpolate between previous and current.
		if (this.ultimateVisualYawTick != now) {
			float target = this.f_20883_;
			if (!Float.isFinite(target))
				target = baseline;
			float maximum = rate / 20.0F * elapsed;
			float difference = Mth.m_14036_(Mth.m_14177_(target - this.ultimateVisualYawPrevious), -maximum, maximum);
			this.ultimateVisualYawCurrent = Mth.m_14177_(this.ultimateVisualYawPrevious + difference);
			this.ultimateVisualYawTick = now;
		}
		if (!Float.isFinite(partial))
			partial = 0.0F;
		// The partial tick is clamped to 0..1, so the result always lies on the step between
		// previous and current.
		float difference = Mth.m_14177_(this.ultimateVisualYawCurrent - this.ultimateVisualYawPrevious);
		return Mth.m_14177_(this.ultimateVisualYawPrevious + difference * Mth.m_14036_(partial, 0.0F, 1.0F));
	}
	/**
	 * Holds the normalised selection: "" for the profile default, "none", or a full resource id.
	 */
	private static final EntityDataAccessor<String> DYNAMIC_GLOW = SynchedEntityData.m_135353_(AntArsonistDroneEntity.class, EntityDataSerializers.f_135030_);
	private String lastGlowRequest;
	private String lastGlowSelection;
	private String cachedGlowKey;
	private String cachedGlowProfile;
	private ResourceLocation cachedGlowResource;

	/**
	 * Normalises a glow name before syncing it. Blank or "default" become "", "none" stays "none",
	 * and a name without a namespace is expanded, e.g. "eyes" becomes
	 * "lanvirel:textures/entities/eyes.png". A name over 256 characters, or one that does not parse
	 * as an id, is ignored and the current value stays. The last request is memoised so a repeat
	 * skips the work.
	 */
	@Override
	public void setGlowTexture(String glowTexture) {
		String selected;
		// The lastGlowSelection null check stops a first call with null from matching the initial
		// null lastGlowRequest.
		if (Objects.equals(glowTexture, this.lastGlowRequest) && this.lastGlowSelection != null) {
			selected = this.lastGlowSelection;
		} else {
			selected = glowTexture == null ? "" : glowTexture.trim();
			if (selected.length() > 256)
				return;
			if (selected.isEmpty() || selected.equalsIgnoreCase("default"))
				selected = "";
			else if (selected.equalsIgnoreCase("none"))
				selected = "none";
			else {
				if (selected.indexOf(':') < 0) {
					if (!selected.startsWith("textures/"))
						selected = "textures/entities/" + selected;
					if (!selected.endsWith(".png"))
						selected += ".png";
					selected = "lanvirel:" + selected;
				}
				if (ResourceLocation.m_135820_(selected) == null)
					return;
			}
			this.lastGlowRequest = glowTexture;
			this.lastGlowSelection = selected;
		}
		// The synced value is written only when it changes.
		if (!this.f_19804_.m_135370_(DYNAMIC_GLOW).equals(selected))
			this.f_19804_.m_135381_(DYNAMIC_GLOW, selected);
	}

	/**
	 * An empty selection is shown as "default", the word setGlowTexture maps back to "".
	 */
	@Override
	public String getGlowTexture() {
		String value = this.f_19804_.m_135370_(DYNAMIC_GLOW);
		return value.isEmpty() ? "default" : value;
	}

	/**
	 * The result is cached against the pair of selection and profile and recomputed only when one
	 * of them changes. A "none" result gives null.
	 */
	public ResourceLocation getDynamicGlowResource() {
		String selection = this.f_19804_.m_135370_(DYNAMIC_GLOW);
		String key = selection;
		String profile = this.getModelProfile();
		if (!Objects.equals(key, this.cachedGlowKey) || !Objects.equals(profile, this.cachedGlowProfile)) {
			this.cachedGlowProfile = profile;
			this.cachedGlowKey = key;
			String value = selection;
			// An empty selection becomes "none" and then goes through profileGlow. A value that
			// stays "none" resolves to null.
			if (value.isEmpty())
				value = "none";
			if (selection.isEmpty())
				value = this.profileGlow(value);
			if (!value.equals("none") && !value.contains(":")) {
				if (!value.startsWith("textures/"))
					value = "textures/entities/" + value;
				if (!value.endsWith(".png"))
					value += ".png";
				value = "lanvirel:" + value;
			}
			// ResourceLocation.m_135820_ can give null here too, for a value that does not parse.
			this.cachedGlowResource = value.equals("none") ? null : ResourceLocation.m_135820_(value);
		}
		return this.cachedGlowResource;
	}
	private static final EntityDataAccessor<String> MODEL_PROFILE = SynchedEntityData.m_135353_(AntArsonistDroneEntity.class, EntityDataSerializers.f_135030_);
	private String profileObserved = "default";
	/**
	 * Keyed by controller identity, this records the profile each controller last ran under.
	 */
	private final Map<Object, String> profileControllers = new IdentityHashMap<>();
	/**
	 * Together with deadAttackTargetTicks, this counts how many calls in a row have seen the same
	 * dead target.
	 */
	private LivingEntity lastDeadAttackTarget;
	private int deadAttackTargetTicks;

	@Override
	public String getModelProfile() {
		String key = this.f_19804_.m_135370_(MODEL_PROFILE);
		return key.isEmpty() ? "default" : key;
	}

	/**
	 * Only "" and one named reskin key are accepted, and any other key is ignored. Setting ""
	 * always rewrites the key and resets the texture and glow. Setting the named key again does
	 * nothing.
	 */
	@Override
	public void setModelProfile(String key) {
		if (key == null)
			key = "";
		key = key.trim();
		// "default" in any letter case is the same as the empty key.
		if (key.equalsIgnoreCase("default"))
			key = "";
		switch (key) {
			case "", "patreon_reskin" -> {
				if (!key.isEmpty() && this.f_19804_.m_135370_(MODEL_PROFILE).equals(key))
					return;
				this.f_19804_.m_135381_(MODEL_PROFILE, key);
				this.setTexture("antalate");
				this.setGlowTexture("");
			}
		}
	}

	/**
	 * Under the reskin profile, six named clips are swapped for their counterparts. All other
	 * names, and all names under the default profile, come back unchanged. null returns null.
	 */
	@Override
	public String profileAnimation(String animation) {
		if (animation == null)
			return null;
		switch (getModelProfile()) {
			case "patreon_reskin" -> {
				switch (animation) {
					case "animation.antalate.idle":
						return "animation.termite.idle";
					case "animation.antgiant.flying":
						return "animation.termite.flying";
					case "animation.antgiant.death":
						return "animation.termite.death";
					case "animation.antgiant.attack":
						return "animation.termite.attack";
					case "animation.antgiant.scurrying":
						return "animation.termite.scurrying";
					case "animation.antgiant.grab":
						return "animation.termite.grab";
					default:
				}
			}
			default -> {
			}
		}
		return animation;
	}

	/**
	 * Under the reskin profile this returns a fixed texture name whatever the argument is;
	 * otherwise the argument comes back unchanged.
	 */
	public String profileTexture(String texture) {
		switch (getModelProfile()) {
			case "patreon_reskin" -> {
				return "termitealate";
			}
			default -> {
			}
		}
		return texture;
	}

	public String profileGlow(String glow) {
		switch (getModelProfile()) {
		}
		return glow;
	}

	/**
	 * This runs at the start of every predicate. When the profile has changed since a controller
	 * last ran, that controller is passed to TotalAnimationController.clear. The first profile
	 * change seen by any controller also resets the attack and procedure state once for all three.
	 */
	private void profileGuard(AnimationController<?> controller) {
		String key = this.getModelProfile();
		String previous = this.profileControllers.get(controller);
		if (previous == null || !previous.equals(key))
			this.profileControllers.put(controller, key);
		// A controller seen for the first time is only recorded, not cleared.
		if (previous != null && !previous.equals(key))
			TotalAnimationController.clear(controller);
		if (!key.equals(this.profileObserved)) {
			this.profileObserved = key;
			this.profileRelease("movement");
			this.profileRelease("attacking");
			this.profileRelease("procedure");
		}
	}

	/**
	 * "movement" keeps no state of its own, so releasing it changes nothing.
	 */
	private void profileRelease(String controller) {
		if ("attacking".equals(controller))
			this.portableAttackPlaying = false;
		if ("procedure".equals(controller))
			this.portablePreviousProcedure = "empty";
	}

	/**
	 * Creative or spectator player targets, meaning m_7500_ or m_5833_ is true, are dropped at
	 * once. A dead target is dropped on the third consecutive call that sees it: the counts run 1,
	 * 2, 3, and the target is cleared at 3. Any live target, or no target, resets the count.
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
			// The counter stops at 3, so it cannot overflow however long the dead target stays.
			if (this.deadAttackTargetTicks < 3)
				this.deadAttackTargetTicks++;
			if (this.deadAttackTargetTicks >= 3)
				this.m_6710_(null);
			return;
		}
		this.lastDeadAttackTarget = null;
		this.deadAttackTargetTicks = 0;
	}

}
