/*
 * Defines a GeckoLib-animated monster that moves with FlyingMoveControl and FlyingPathNavigation,
 * targets players, refuses a fixed list of damage sources and runs mod procedures on spawn and on
 * every tick. Animation requests enter through setAnimation or setControllerAnimation, which write
 * the clip name to the synced ANIMATION value and increment PORT_BUILTIN_SEQUENCE. On the m_5776_
 * side each tick, applyPortableBuiltinAnimation copies the name into animationprocedure when the
 * sequence has changed. Three controllers read that field: procedure plays it once, movement stays
 * stopped while it is set, and attacking plays a swing clip on its own. A preview configured
 * through the GeckoPreviewEntity methods replaces those controllers with a single preview
 * controller, or with none.
 */
package net.lanvirel.entity;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.lanvirel.LanvirelMod;
import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.procedures.ChaserScorpioidHallucinationSpawnProcedure;
import net.lanvirel.procedures.HallucinationScorpioidTickProcedure;
import net.lanvirel.procedures.ScorpioidNaturalSpawnProcedure;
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
import net.minecraft.util.RandomSource;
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
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.goal.BreathAirGoal;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.FollowMobGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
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

/**
 * Implements the preview, GeckoLib and idle-name interfaces on top of Monster, keeping all
 * animation state in the fields below.
 */
public class ScorpioidChaserHallucinationEntity extends Monster implements GeckoPreviewEntity, GeoEntity, IdleAnimationAccess {
	/**
	 * When true, the preview controller plays its clip once and holds the last frame; when false
	 * it loops the clip.
	 */
	private boolean geckoPreviewOneShot;

	@Override
	public String geckoIdleAnimationName() {
		return "animation.bloodscorpion.idle";
	}

	@Override
	public void geckoSetPreviewOneShot(boolean once) {
		this.geckoPreviewOneShot = once;
	}

	/**
	 * Has three states: null means no preview, an empty string means a static preview with no
	 * controller, and any other value is the clip that the preview controller plays.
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
		// Null is mapped to an empty string, so any call here turns preview mode on; with no clip
		// given the preview is static.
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


	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.m_135353_(ScorpioidChaserHallucinationEntity.class, EntityDataSerializers.f_135035_);
	/**
	 * Starts as "undefined", which setAnimation treats the same as "empty"; it is saved and loaded
	 * under the key AnimationProcedure.
	 */
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.m_135353_(ScorpioidChaserHallucinationEntity.class, EntityDataSerializers.f_135030_);
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.m_135353_(ScorpioidChaserHallucinationEntity.class, EntityDataSerializers.f_135030_);
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	private boolean swinging;
	private boolean lastloop;
	private long lastSwing;
	/**
	 * The clip the controllers act on. The sentinel "empty" means no procedure clip is pending,
	 * and movementPredicate only animates while it holds that value.
	 */
	public String animationprocedure = "empty";
	private String procedureControllerRequester = "";


	private boolean ultimateAnimationMoving(boolean reported) {
		return ultimateActualMotion(reported, this.m_20185_() - this.f_19854_, this.m_20186_() - this.f_19855_, this.m_20189_() - this.f_19856_, false);
	}


	/**
	 * Returns false when any delta is NaN or infinite. Otherwise it tests squared horizontal
	 * speed, plus dy squared only when climbing, against 1e-6. For example, dx=0.001 and dz=0 give
	 * exactly 1e-6, which is not moving; dx=0.002 gives 4e-6, which is moving.
	 */
	private static boolean ultimateActualMotion(boolean reported, double dx, double dy, double dz, boolean climbing) {
		return Double.isFinite(dx) && Double.isFinite(dy) && Double.isFinite(dz)
				&& dx * dx + dz * dz + (climbing ? dy * dy : 0.0D) > 1.0E-6D;
	}

	/**
	 * The packet's contents are not read; the entity is always built from the registered
	 * SCORPIOID_CHASER_HALLUCINATION type.
	 */
	public ScorpioidChaserHallucinationEntity(PlayMessages.SpawnEntity packet, Level world) {
		this(LanvirelModEntities.SCORPIOID_CHASER_HALLUCINATION.get(), world);
	}

	public ScorpioidChaserHallucinationEntity(EntityType<ScorpioidChaserHallucinationEntity> type, Level world) {
		super(type, world);
		f_21364_ = 0;
		m_21557_(false);
		m_274367_(0.6f);
		// Swaps the default move control for a flying one built with arguments 10 and true; it is
		// paired with the FlyingPathNavigation returned by m_6037_.
		this.f_21342_ = new FlyingMoveControl(this, 10, true);

	}

	/**
	 * Every accessor must be defined here before it is read or written. The sequence starts at 0,
	 * matching portableBuiltinReceived's default, so a fresh entity does not treat that starting
	 * value as a request.
	 */
	@Override
	protected void m_8097_() {
		super.m_8097_();
		this.f_19804_.m_135372_(PORT_BUILTIN_SEQUENCE, 0);
		this.f_19804_.m_135372_(SHOOT, false);
		this.f_19804_.m_135372_(ANIMATION, "undefined");
		this.f_19804_.m_135372_(TEXTURE, "scorpioidchaser");
	}

	public void setTexture(String texture) {
		this.f_19804_.m_135381_(TEXTURE, texture);
	}

	public String getTexture() {
		return this.f_19804_.m_135370_(TEXTURE);
	}

	public Packet<ClientGamePacketListener> m_5654_() {
		return NetworkHooks.getEntitySpawningPacket(this);
	}

	@Override
	protected PathNavigation m_6037_(Level world) {
		return new FlyingPathNavigation(this, world);
	}

	/**
	 * Lower numbers take precedence: the player-target goal sits in the target selector, and the
	 * movement goals are ordered from melee attack (2) down to random look-around (9).
	 */
	@Override
	protected void m_8099_() {
		super.m_8099_();
		this.f_21346_.m_25352_(1, new NearestAttackableTargetGoal(this, Player.class, false, false));
		this.f_21345_.m_25352_(2, new MeleeAttackGoal(this, 2.0, false) {
			@Override
			protected double m_6639_(LivingEntity entity) {
				// Returns a fixed 12.25 (3.5 squared) whatever the size of the target.
				return 12.25;
			}
		});
		this.f_21345_.m_25352_(3, new BreathAirGoal(this));
		this.f_21345_.m_25352_(5, new FloatGoal(this));
		this.f_21345_.m_25352_(6, new FollowMobGoal(this, 1, 50, 50));
		this.f_21345_.m_25352_(7, new RandomStrollGoal(this, 1.5, 20) {
			@Override
			protected Vec3 m_7037_() {
				// Picks a point up to 16 blocks away on each axis, vertical included. Each random
				// draw in [0,1) becomes (r*2-1)*16; for example, r=0.75 gives an offset of +8 and
				// r=0.25 gives -8.
				RandomSource random = ScorpioidChaserHallucinationEntity.this.m_217043_();
				double dir_x = ScorpioidChaserHallucinationEntity.this.m_20185_() + ((random.m_188501_() * 2 - 1) * 16);
				double dir_y = ScorpioidChaserHallucinationEntity.this.m_20186_() + ((random.m_188501_() * 2 - 1) * 16);
				double dir_z = ScorpioidChaserHallucinationEntity.this.m_20189_() + ((random.m_188501_() * 2 - 1) * 16);
				return new Vec3(dir_x, dir_y, dir_z);
			}
		});
		this.f_21345_.m_25352_(8, new LookAtPlayerGoal(this, Player.class, (float) 100));
		this.f_21345_.m_25352_(9, new RandomLookAroundGoal(this));
	}

	@Override
	public MobType m_6336_() {
		return MobType.f_21642_;
	}

	@Override
	public SoundEvent m_7975_(DamageSource source) {
		return ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("lanvirel:silence"));
	}

	@Override
	public SoundEvent m_5592_() {
		return ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("lanvirel:creepy_arthropod"));
	}

	@Override
	public boolean m_142535_(float l, float d, DamageSource source) {
		return false;
	}

	/**
	 * Each listed damage type, and each direct source that is an arrow, player, thrown potion or
	 * effect cloud, returns false before the superclass runs. Only sources matching none of these
	 * reach super.
	 */
	@Override
	public boolean m_6469_(DamageSource source, float amount) {
		if (source.m_276093_(DamageTypes.f_268631_)) {
			return false;
		}
		if (source.m_7640_() instanceof AbstractArrow) {
			return false;
		}
		if (source.m_7640_() instanceof Player) {
			return false;
		}
		if (source.m_7640_() instanceof ThrownPotion || source.m_7640_() instanceof AreaEffectCloud) {
			return false;
		}
		if (source.m_276093_(DamageTypes.f_268671_)) {
			return false;
		}
		if (source.m_276093_(DamageTypes.f_268585_)) {
			return false;
		}
		if (source.m_276093_(DamageTypes.f_268722_)) {
			return false;
		}
		if (source.m_276093_(DamageTypes.f_268450_)) {
			return false;
		}
		if (source.m_276093_(DamageTypes.f_268565_)) {
			return false;
		}
		if (source.m_276093_(DamageTypes.f_268714_)) {
			return false;
		}
		if (source.m_276093_(DamageTypes.f_268526_)) {
			return false;
		}
		if (source.m_276093_(DamageTypes.f_268482_)) {
			return false;
		}
		if (source.m_276093_(DamageTypes.f_268493_)) {
			return false;
		}
		if (source.m_276093_(DamageTypes.f_268641_)) {
			return false;
		}

		return super.m_6469_(source, amount);
	}

	@Override
	public SpawnGroupData m_6518_(ServerLevelAccessor world, DifficultyInstance difficulty, MobSpawnType reason,
			@Nullable SpawnGroupData livingdata, @Nullable CompoundTag tag) {
		// The superclass runs first, so the procedure sees the final spawn position; its result is
		// returned unchanged.
		SpawnGroupData retval = super.m_6518_(world, difficulty, reason, livingdata, tag);

		ChaserScorpioidHallucinationSpawnProcedure.execute(world, this.m_20185_(), this.m_20186_(), this.m_20189_(), this);
		return retval;
	}

	@Override
	public void m_7380_(CompoundTag compound) {
		super.m_7380_(compound);
		// Stores the texture and the synced clip name, not animationprocedure, so a clip the
		// client has already cleared is still written if ANIMATION holds it.
		compound.m_128359_("Texture", this.getTexture());
		compound.m_128359_("AnimationProcedure", this.f_19804_.m_135370_(ANIMATION));
	}

	@Override
	public void m_7378_(CompoundTag compound) {
		super.m_7378_(compound);
		// Each key is applied only when present, so data missing a key keeps the default set in
		// m_8097_. Loading ANIMATION does not increment PORT_BUILTIN_SEQUENCE, so
		// applyPortableBuiltinAnimation does not copy it until the next setAnimation call.
		if (compound.m_128441_("Texture"))
			this.setTexture(compound.m_128461_("Texture"));
		if (compound.m_128441_("AnimationProcedure"))
			this.f_19804_.m_135381_(ANIMATION, compound.m_128461_("AnimationProcedure"));
	}

	@Override
	public void m_6075_() {
		// Target cleanup runs before the superclass tick, so goals never see a target this method
		// has just dropped. The animation sync runs afterwards, and only when m_5776_ is true.
		if (!this.m_9236_().m_5776_()) {
			clearInvalidAttackTarget();
		}
		super.m_6075_();
		if (this.m_9236_().m_5776_()) {
			applyPortableControllerAnimations();
			applyPortableBuiltinAnimation();
		}
		// The tick procedure runs on both sides, after the animation state has been updated;
		// m_6210_ is called last of all.
		HallucinationScorpioidTickProcedure.execute(this.m_9236_(), this.m_20185_(), this.m_20186_(), this.m_20189_(), this);
		this.m_6210_();
	}

	@Override
	public EntityDimensions m_6972_(Pose pose) {
		// Scales the pose dimensions from the superclass by 0.9 in every pose.
		return super.m_6972_(pose).m_20388_(0.9f);
	}

	public boolean m_6094_() {
		return false;
	}

	protected void m_7324_(Entity entityIn) {
	}

	protected void m_6138_() {
	}

	@Override
	protected void m_7840_(double y, boolean onGroundIn, BlockState state, BlockPos pos) {
	}

	// Gravity stays off whatever value is requested
	@Override
	public void m_20242_(boolean ignored) {
		// Calling the superclass here, rather than this override, avoids recursing back into this
		// method.
		super.m_20242_(true);
	}

	@Override
	public void m_8107_() {
		super.m_8107_();
		// Reasserts the flag after each m_8107_ pass in case the superclass changed it.
		this.m_20242_(true);
	}

	public static void init() {
		// The placement test depends only on ScorpioidNaturalSpawnProcedure's answer for the
		// world; the candidate position does not affect the result.
		SpawnPlacements.m_21754_(LanvirelModEntities.SCORPIOID_CHASER_HALLUCINATION.get(), SpawnPlacements.Type.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (entityType, world, reason, pos, random) -> {
			int x = pos.m_123341_();
			int y = pos.m_123342_();
			int z = pos.m_123343_();
			return (ScorpioidNaturalSpawnProcedure.execute(world));
		});
	}

	public static AttributeSupplier.Builder createAttributes() {
		// Starts from Mob's base attribute set and overrides seven attribute values on it.
		AttributeSupplier.Builder builder = Mob.m_21552_();
		builder = builder.m_22268_(Attributes.f_22279_, 0.3);
		builder = builder.m_22268_(Attributes.f_22276_, 60);
		builder = builder.m_22268_(Attributes.f_22284_, 2);
		builder = builder.m_22268_(Attributes.f_22281_, 0);
		builder = builder.m_22268_(Attributes.f_22277_, 130);
		builder = builder.m_22268_(Attributes.f_22278_, 100);
		builder = builder.m_22268_(Attributes.f_22280_, 0.3);
		return builder;
	}

	/**
	 * The controller slot that made the current request through setControllerAnimation;
	 * setAnimation clears it, so a direct call leaves no owner.
	 */
	private String portableProcedureOwner = "";
	/**
	 * Incremented on every accepted request, so the same clip name can be replayed and still be
	 * seen as new.
	 */
	private static final EntityDataAccessor<Integer> PORT_BUILTIN_SEQUENCE = SynchedEntityData.m_135353_(ScorpioidChaserHallucinationEntity.class, EntityDataSerializers.f_135028_);
	private int portableBuiltinReceived;
	/**
	 * Integer.MIN_VALUE marks that no request has been made yet, which disables the repeat check
	 * on the first call.
	 */
	private int portableBuiltinLastRequest = Integer.MIN_VALUE;
	private boolean portableAttackPlaying;


	/**
	 * Acts only when the synced sequence differs from the last one seen. For example, if the
	 * sequence goes from 4 to 5, the client copies ANIMATION and resets portablePreviousProcedure,
	 * so procedurePredicate restarts the clip even when its name has not changed.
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
		if (animation == null || animation.isBlank() || animation.equals("undefined"))
			animation = "empty";
		// Repeated requests for the same animation on consecutive ticks are not resent
		if (animation.equals(this.animationprocedure) && this.portableBuiltinLastRequest != Integer.MIN_VALUE && this.f_19797_ - this.portableBuiltinLastRequest <= 1) {
			// A skipped repeat still refreshes the timestamp. Requests at counter 100, 101 and 102
			// therefore send only the first; a gap of two or more sends again and restarts the
			// clip.
			this.portableBuiltinLastRequest = this.f_19797_;
			return;
		}
		this.portableBuiltinLastRequest = this.f_19797_;
		this.animationprocedure = animation;
		// Clearing the previous clip makes procedurePredicate treat this request as new on this
		// side.
		this.portablePreviousProcedure = "empty";
		this.f_19804_.m_135381_(ANIMATION, animation);
		this.f_19804_.m_135381_(PORT_BUILTIN_SEQUENCE, this.f_19804_.m_135370_(PORT_BUILTIN_SEQUENCE) + 1);
	}

	private void applyPortableControllerAnimations() {}

	/**
	 * An "empty" request from a named slot that does not own the current clip is ignored, so one
	 * controller cannot cancel another's clip. A blank or null slot always gets through. For
	 * example, if slot a plays x and slot b then sends empty, nothing changes; if slot a sends
	 * empty, the clip stops.
	 */
	public void setControllerAnimation(String controller, String animation) {
		if (animation == null || animation.isBlank())
			animation = "empty";
		String slot = controller == null ? "" : controller;
		if ("empty".equals(animation) && !slot.isBlank() && !slot.equals(this.portableProcedureOwner))
			return;
		this.setAnimation(animation);
		// Ownership is set after setAnimation, because that call clears it first.
		this.portableProcedureOwner = slot;
	}

	public String getControllerAnimation(String controller) {
		// Returns the single shared request whichever controller name is passed in.
		return this.animationprocedure;
	}

	private static boolean portableFinished(AnimationController<?> controller) {
		return controller.hasAnimationFinished();
	}

	private static void portableReset(AnimationController<?> controller) {
		controller.stop();
		// Stops the controller and forces a reset, so the next setAnimation starts from the first
		// frame.
		controller.forceAnimationReset();
	}

	/**
	 * Any mode other than LOOP, DEFAULT or HOLD, including the literal PLAY_ONCE, falls to the
	 * default branch and plays once.
	 */
	private void portablePlay(AnimationController<?> controller, String clip, String mode) {
		RawAnimation animation;
		switch (mode) {
			case "LOOP" -> animation = RawAnimation.begin().thenLoop(clip);
			case "DEFAULT" -> animation = RawAnimation.begin().thenPlay(clip);
			case "HOLD" -> animation = RawAnimation.begin().thenPlayAndHold(clip);
			default -> animation = RawAnimation.begin().then(clip, Animation.LoopType.PLAY_ONCE);
		}
		controller.setAnimation(animation);
	}
	/**
	 * Yields while a procedure clip is pending. Otherwise the first matching state wins, checked
	 * in this order: m_21224_, m_6144_, m_20142_, then chase when m_5912_ is true and the entity
	 * has actually moved, and idle in every other case.
	 */
	private PlayState movementPredicate(AnimationState<ScorpioidChaserHallucinationEntity> event) {
		if (!this.animationprocedure.equals("empty")) {
			return PlayState.STOP;
		}
		if (this.m_21224_()) {
			portablePlay(event.getController(), "animation.bloodscorpion.idle", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		if (this.m_6144_()) {
			portablePlay(event.getController(), "animation.bloodscorpion.ground", "LOOP");
			return PlayState.CONTINUE;
		}
		if (this.m_20142_()) {
			portablePlay(event.getController(), "animation.bloodscorpion.crawl", "LOOP");
			return PlayState.CONTINUE;
		}
		if (this.m_5912_() && ultimateAnimationMoving(event.isMoving())) {
			portablePlay(event.getController(), "animation.bloodscorpion.chase", "LOOP");
			return PlayState.CONTINUE;
		}
		portablePlay(event.getController(), "animation.bloodscorpion.idle", "LOOP");
		return PlayState.CONTINUE;
	}
	/**
	 * Latches a swing when m_21324_ is positive and releases the latch once m_46467_ has advanced
	 * by 7 (set at 1000, cleared at 1007 or later). A started attack clip runs to completion
	 * before the controller is reset. If the latch is still set at that point, the clip plays
	 * again.
	 */
	private PlayState attackingPredicate(AnimationState<ScorpioidChaserHallucinationEntity> event) {
		if (this.m_21324_(event.getPartialTick()) > 0 && !this.swinging) {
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
			portablePlay(event.getController(), "animation.bloodscorpion.attack", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		return PlayState.STOP;
	}
	/**
	 * The clip the procedure controller last started, used to tell a new request apart from one
	 * that is already playing.
	 */
	private String portablePreviousProcedure = "empty";
	/**
	 * A new name resets the controller and plays it once. When it finishes, only the local
	 * animationprocedure returns to "empty", which lets movementPredicate take over again; the
	 * synced ANIMATION value keeps the old name.
	 */
	private PlayState procedurePredicate(AnimationState<ScorpioidChaserHallucinationEntity> event) {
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
	protected void m_6153_() {
		// Increments the counter on each call and removes the entity with reason KILLED when the
		// counter equals 30.
		++this.f_20919_;
		if (this.f_20919_ == 30) {
			this.m_142687_(Entity.RemovalReason.KILLED);
		}
	}

	public String getSyncedAnimation() {
		return this.f_19804_.m_135370_(ANIMATION);
	}

	/**
	 * In preview mode only the preview controller is added, or no controller for a static preview.
	 * Otherwise three controllers with transition length 5 are added, all sharing the particle
	 * handler.
	 */
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		if (this.geckoPreviewActive()) {
			if (!this.geckoPreviewStatic()) {
				data.add(new AnimationController<>(this, "preview", 0, event -> event.setAndContinue(
						this.geckoPreviewOneShot
								? RawAnimation.begin().thenPlayAndHold(this.geckoPreviewAnimation)
								: RawAnimation.begin().thenLoop(this.geckoPreviewAnimation))));
			}
			return;
		}
		data.add(new AnimationController<>(this, "movement", 5, this::movementPredicate)
				.setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new AnimationController<>(this, "attacking", 5, this::attackingPredicate)
				.setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new AnimationController<>(this, "procedure", 5, this::procedurePredicate)
				.setParticleKeyframeHandler(this::spawnKeyframeParticle));
	}

	/**
	 * Shared by every instance and safe for concurrent adds; add returns true only the first time,
	 * so each unknown effect name is logged once per run.
	 */
	private static final Set<String> UNKNOWN_PARTICLE_EFFECTS = ConcurrentHashMap.newKeySet();
	private LivingEntity lastDeadAttackTarget;
	private int deadAttackTargetTicks;


	private void spawnKeyframeParticle(ParticleKeyframeEvent<ScorpioidChaserHallucinationEntity> event) {
		String effect = event.getKeyframeData().getEffect();
		ResourceLocation id = ResourceLocation.m_135820_(effect);
		// Spawns the particle at the entity's x and z and at half its height above y, with zero
		// velocity. Anything that does not resolve to a SimpleParticleType goes to the warning
		// branch.
		if (id != null && BuiltInRegistries.f_257034_.m_7745_(id) instanceof SimpleParticleType particle) {
			this.m_9236_().m_7106_(particle, m_20185_(), m_20186_() + m_20206_() * 0.5, m_20189_(), 0.0, 0.0, 0.0);
		} else if (UNKNOWN_PARTICLE_EFFECTS.add(effect)) {
			LanvirelMod.LOGGER.warn(
					"Particle keyframe effect \"{}\" in ScorpioidChaserHallucination animations is not a registered particle id, so nothing is spawned",
					effect);
		}
	}


	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}

	private void clearInvalidAttackTarget() {
		LivingEntity target = this.m_5448_();
		// A player target for which m_7500_ or m_5833_ is true is dropped at once, and dead-target
		// tracking is reset.
		if (target instanceof Player player && (player.m_7500_() || player.m_5833_())) {
			this.lastDeadAttackTarget = null;
			this.deadAttackTargetTicks = 0;
			this.m_6710_(null);
			return;
		}
		// A dead target is dropped after it has stayed dead for three ticks
		if (target != null && target.m_21224_()) {
			// A different dead target restarts the count. The count is capped at 3: the first call
			// gives 1, the second 2, and the third gives 3 and clears the target.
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
		// Any live target, or no target, resets tracking, so a later dead spell counts from zero.
		this.lastDeadAttackTarget = null;
		this.deadAttackTargetTicks = 0;
	}
}
