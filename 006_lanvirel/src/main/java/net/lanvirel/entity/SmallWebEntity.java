/*
 * Defines a monster with flying movement control and path navigation whose appearance is driven by
 * GeckoLib animations picked on the server and replayed on clients. setAnimation or
 * setControllerAnimation stores an animation name in the synced ANIMATION value and increments a
 * synced sequence number. On each client tick, applyPortableBuiltinAnimation copies that name into
 * animationprocedure when the sequence has changed. Two controllers read animationprocedure: one
 * plays it once and clears it, the other loops a pose animation only while nothing is requested. A
 * preview mode swaps both controllers for one fixed animation.
 */
package net.lanvirel.entity;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.lanvirel.LanvirelMod;
import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.procedures.GiantWebOnInitialEntitySpawnProcedure;
import net.lanvirel.procedures.SmallWebTickProcedure;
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
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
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

public class SmallWebEntity extends Monster implements GeckoPreviewEntity, GeoEntity, IdleAnimationAccess {

	@Override
	public String geckoIdleAnimationName() {
		return "animation.giantweb.3";
	}

	/**
	 * When true, the preview controller plays its animation once and holds the last frame instead
	 * of looping it.
	 */
	private boolean geckoPreviewOneShot = false;

	@Override
	public void geckoSetPreviewOneShot(boolean oneShot) {
		this.geckoPreviewOneShot = oneShot;
	}

	/**
	 * Preview has three states: null means preview is off, an empty string means a static preview
	 * with no controller, and any other value names the animation the preview controller plays.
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
	public void geckoPreviewConfigure(String anim) {
		// A null argument becomes the empty string, so any call turns preview on, at least as a
		// static preview.
		this.geckoPreviewAnimation = anim == null ? "" : anim;
	}

	@Override
	public boolean geckoPreviewActive() {
		return this.geckoPreviewAnimation != null;
	}

	@Override
	public boolean geckoPreviewStatic() {
		return "".equals(this.geckoPreviewAnimation);
	}
	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.m_135353_(SmallWebEntity.class, EntityDataSerializers.f_135035_);
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.m_135353_(SmallWebEntity.class, EntityDataSerializers.f_135030_);
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.m_135353_(SmallWebEntity.class, EntityDataSerializers.f_135030_);
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	private boolean swinging;
	private boolean lastloop;
	private long lastSwing;
	public String animationprocedure = "empty";
	private String procedureControllerRequester = "";

	private boolean ultimateAnimationMoving(boolean ultimateLegacyRun) {
		return ultimateActualMotion(ultimateLegacyRun, this.m_20185_() - this.f_19854_, this.m_20186_() - this.f_19855_, this.m_20189_() - this.f_19856_, false);
	}

	/**
	 * Counts only the squared horizontal distance unless climbing is true, and treats any
	 * non-finite delta as no motion. The 0.000001 threshold is on the squared distance, so dx = dz
	 * = 0.0005 gives 5e-7 and counts as still, while dx = 0.001, dz = 0.0005 gives 1.25e-6 and
	 * counts as moving.
	 */
	private static boolean ultimateActualMotion(boolean ultimateLegacyRun, double dx, double dy, double dz, boolean climbing) {
		if (!Double.isFinite(dx) || !Double.isFinite(dy) || !Double.isFinite(dz))
			return false;
		double horizontal = dx * dx + dz * dz;
		// vertical motion only counts while climbing
		double total = horizontal + (climbing ? dy * dy : 0.0D);
		return total > 0.000001D;
	}

	/**
	 * Ignores the packet's contents and builds the entity from the registered SMALL_WEB type.
	 */
	public SmallWebEntity(PlayMessages.SpawnEntity packet, Level world) {
		this(LanvirelModEntities.SMALL_WEB.get(), world);
	}

	public SmallWebEntity(EntityType<SmallWebEntity> type, Level world) {
		super(type, world);
		f_21364_ = 0;
		m_21557_(true);
		m_274367_(0.6f);
		// FlyingMoveControl with a maximum turn of 10 and hovering enabled replaces the default
		// move control.
		this.f_21342_ = new FlyingMoveControl(this, 10, true);
	}

	@Override
	protected void m_8097_() {
		super.m_8097_();
		// The sequence starts at 0, the same value the client-side portableBuiltinReceived starts
		// at, so the default "undefined" name is never copied into animationprocedure until the
		// first setAnimation call bumps the sequence.
		this.f_19804_.m_135372_(PORT_BUILTIN_SEQUENCE, 0);
		this.f_19804_.m_135372_(SHOOT, false);
		this.f_19804_.m_135372_(ANIMATION, "undefined");
		this.f_19804_.m_135372_(TEXTURE, "giantweb");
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
	public MobType m_6336_() {
		return MobType.f_21640_;
	}

	@Override
	protected void m_7472_(DamageSource source, int looting, boolean recentlyHitIn) {
		super.m_7472_(source, looting, recentlyHitIn);
		// Runs after the inherited drops, so this one extra stack is added each time on top of
		// whatever super produced.
		this.m_19983_(new ItemStack(Blocks.f_50033_));
	}

	@Override
	public SoundEvent m_7975_(DamageSource ds) {
		// The sound event is looked up in the Forge registry by id on every call rather than
		// cached.
		return ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.generic.hurt"));
	}

	@Override
	public SoundEvent m_5592_() {
		return ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.generic.death"));
	}

	@Override
	public boolean m_142535_(float l, float d, DamageSource source) {
		return false;
	}

	@Override
	public boolean m_6469_(DamageSource source, float amount) {
		// Rejects damage whose direct entity is a thrown potion or an effect cloud, and five
		// specific damage types, before the inherited handling runs. Returning false reports that
		// no damage was taken.
		if (source.m_7640_() instanceof ThrownPotion || source.m_7640_() instanceof AreaEffectCloud)
			return false;
		if (source.m_276093_(DamageTypes.f_268585_))
			return false;
		if (source.m_276093_(DamageTypes.f_268450_))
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
		SpawnGroupData retval = super.m_6518_(world, difficulty, reason, livingdata, tag);
		// The spawn procedure runs after the inherited setup, so it sees the initialized entity,
		// and the inherited return value is passed through unchanged.
		GiantWebOnInitialEntitySpawnProcedure.execute(this);
		return retval;
	}

	@Override
	public void m_7380_(CompoundTag compound) {
		super.m_7380_(compound);
		compound.m_128359_("Texture", this.getTexture());
		// Saves the synced ANIMATION name, not the client-side animationprocedure field.
		compound.m_128359_("AnimationProcedure", this.f_19804_.m_135370_(ANIMATION));
	}

	@Override
	public void m_7378_(CompoundTag compound) {
		super.m_7378_(compound);
		// Each key is restored only if present, so tags without them keep the defaults from
		// m_8097_.
		if (compound.m_128441_("Texture"))
			this.setTexture(compound.m_128461_("Texture"));
		if (compound.m_128441_("AnimationProcedure"))
			this.f_19804_.m_135381_(ANIMATION, compound.m_128461_("AnimationProcedure"));
	}

	@Override
	public void m_6075_() {
		// The target check runs before the inherited tick and only when m_5776_ is false. The two
		// animation sync calls run only when it is true.
		if (!this.m_9236_().m_5776_())
			this.clearInvalidAttackTarget();
		super.m_6075_();
		if (this.m_9236_().m_5776_()) {
			this.applyPortableControllerAnimations();
			this.applyPortableBuiltinAnimation();
		}
		// The tick procedure runs on both sides, after the inherited tick and the animation sync.
		SmallWebTickProcedure.execute(this.m_9236_(), this.m_20185_(), this.m_20186_(), this.m_20189_(), this);
		this.m_6210_();
	}

	@Override
	public EntityDimensions m_6972_(Pose p_33597_) {
		// Shrinks whatever size the parent reports for the pose by 1%, in every dimension.
		return super.m_6972_(p_33597_).m_20388_((float) 0.99);
	}

	public boolean m_6094_() {
		return false;
	}

	/**
	 * These empty overrides replace the inherited behavior with nothing.
	 */
	protected void m_7324_(Entity entityIn) {
	}

	protected void m_6138_() {
	}

	protected void m_7840_(double y, boolean onGroundIn, BlockState state, BlockPos pos) {
	}

	@Override
	public void m_20242_(boolean ignored) {
		// The argument is discarded, so any caller, including inherited code, always ends up
		// passing true to the parent.
		super.m_20242_(true);
	}

	@Override
	public void m_8107_() {
		super.m_8107_();
		// Reapplied after every inherited call, in case that call changed the flag.
		this.m_20242_(true);
	}

	public static void init() {
	}

	public static AttributeSupplier.Builder createAttributes() {
		// Starts from the base Mob attributes and overrides seven of them with fixed values.
		AttributeSupplier.Builder builder = Mob.m_21552_();
		builder = builder.m_22268_(Attributes.f_22279_, 0);
		builder = builder.m_22268_(Attributes.f_22276_, 40);
		builder = builder.m_22268_(Attributes.f_22284_, 0);
		builder = builder.m_22268_(Attributes.f_22281_, 0);
		builder = builder.m_22268_(Attributes.f_22277_, 16);
		builder = builder.m_22268_(Attributes.f_22278_, 99);
		builder = builder.m_22268_(Attributes.f_22280_, 0);
		return builder;
	}

	private String portableProcedureOwner = "";
	private static final EntityDataAccessor<Integer> PORT_BUILTIN_SEQUENCE = SynchedEntityData.m_135353_(SmallWebEntity.class, EntityDataSerializers.f_135028_);
	/**
	 * Last sequence number this instance has applied, compared against PORT_BUILTIN_SEQUENCE to
	 * spot new requests.
	 */
	private int portableBuiltinReceived;

	/**
	 * Tick of the last setAnimation request. Integer.MIN_VALUE marks "no request yet".
	 */
	private int portableBuiltinLastRequest = Integer.MIN_VALUE;

	public void applyPortableBuiltinAnimation() {
		int serverSequence = this.f_19804_.m_135370_(PORT_BUILTIN_SEQUENCE);
		// Fires only when the server has bumped the sequence, so a replay of the same name is
		// still picked up. Resetting portablePreviousProcedure makes procedurePredicate restart
		// it.
		if (serverSequence != this.portableBuiltinReceived) {
			this.portableBuiltinReceived = serverSequence;
			this.animationprocedure = this.f_19804_.m_135370_(SmallWebEntity.ANIMATION);
			this.portablePreviousProcedure = "empty";
		}
	}

	public void setAnimation(String animation) {
		// A direct call clears any controller ownership; setControllerAnimation sets the owner
		// again after this returns.
		this.portableProcedureOwner = "";
		if (animation == null || animation.isBlank()) {
			animation = "empty";
		}
		if ("undefined".equals(animation)) {
			animation = "empty";
		}
		// ignore the same request repeated within one tick
		if (animation.equals(this.animationprocedure) && this.portableBuiltinLastRequest != Integer.MIN_VALUE
				&& this.f_19797_ - this.portableBuiltinLastRequest <= 1) {
			this.portableBuiltinLastRequest = this.f_19797_;
			return;
		}
		this.portableBuiltinLastRequest = this.f_19797_;
		this.animationprocedure = animation;
		// Clearing the previous name forces procedurePredicate to restart the animation even when
		// the name is unchanged.
		this.portablePreviousProcedure = "empty";
		this.f_19804_.m_135381_(SmallWebEntity.ANIMATION, animation);
		// bumping the sequence makes clients replay the animation
		this.f_19804_.m_135381_(PORT_BUILTIN_SEQUENCE, this.f_19804_.m_135370_(PORT_BUILTIN_SEQUENCE) + 1);
	}

	private void applyPortableControllerAnimations() {
	}

	public void setControllerAnimation(String controller, String animation) {
		if (animation == null || animation.isBlank()) {
			animation = "empty";
		}
		String canonicalController = controller == null ? "" : controller;

		switch (canonicalController) {
			default:
				// An "empty" request from a named controller that does not own the current
				// animation is ignored. So if "a" set "x", "b" cannot clear it, but "a" or a blank
				// controller can.
				if ("empty".equals(animation) && !canonicalController.isBlank() && !canonicalController.equals(this.portableProcedureOwner)) {
					return;
				}
				this.setAnimation(animation);
				this.portableProcedureOwner = canonicalController;
				return;
		}
	}

	public String getControllerAnimation(String controller) {
		if (controller == null) {
			return this.animationprocedure;
		}
		// Every controller name, including null, currently maps to the single animationprocedure
		// value.
		switch (controller) {

			default:
				return this.animationprocedure;
		}
	}

	private static boolean portableFinished(AnimationController<?> controller) {
		return controller.hasAnimationFinished();
	}

	private static void portableReset(AnimationController<?> controller) {
		controller.stop();
		controller.forceAnimationReset();
	}

	@SuppressWarnings("deprecation")
	private void portablePlay(AnimationController<?> controller, String animation, String loopType) {
		// An unrecognized loop type falls back to playing once.
		RawAnimation anim = switch (loopType) {
			case "LOOP" -> RawAnimation.begin().thenLoop(animation);
			case "HOLD" -> RawAnimation.begin().thenPlayAndHold(animation);
			case "DEFAULT" -> RawAnimation.begin().thenPlay(animation);
			default -> RawAnimation.begin().then(animation, Animation.LoopType.PLAY_ONCE);
		};
		controller.setAnimation(anim);
	}

	private PlayState movementPredicate(AnimationState<SmallWebEntity> event) {
		// Whenever a procedure animation is requested, this controller stops, so the procedure
		// animation is never blended with a pose loop.
		if (!this.animationprocedure.equals("empty")) {
			return PlayState.STOP;
		}
		if (this.m_6144_()) {
			// Pose choice follows the order m_6144_, then m_20142_, then the idle loop, which
			// matches geckoIdleAnimationName.
			this.portablePlay(event.getController(), "animation.giantweb.1", "LOOP");
			return PlayState.CONTINUE;
		}
		if (this.m_20142_()) {
			this.portablePlay(event.getController(), "animation.giantweb.2", "LOOP");
			return PlayState.CONTINUE;
		}
		this.portablePlay(event.getController(), "animation.giantweb.3", "LOOP");
		return PlayState.CONTINUE;
	}

	/**
	 * Name procedurePredicate last started. It tells a new request apart from one already playing.
	 */
	private String portablePreviousProcedure = "empty";

	private PlayState procedurePredicate(AnimationState<SmallWebEntity> event) {
		String request = this.animationprocedure;
		if (request.equals("empty")) {
			this.portablePreviousProcedure = "empty";
			this.portableReset(event.getController());
			return PlayState.STOP;
		}

		// A changed request interrupts whatever was playing and starts the new one once.
		if (!request.equals(this.portablePreviousProcedure)) {
			this.portableReset(event.getController());
			this.portablePlay(event.getController(), request, "DEFAULT");
			this.portablePreviousProcedure = request;
			return PlayState.CONTINUE;
		}

		// Finishing clears only the local animationprocedure; the synced ANIMATION keeps the old
		// name, and the unchanged sequence stops it from being copied back.
		if (this.portableFinished(event.getController())) {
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
		// The death counter is checked for exactly 20, so the entity is removed on the twentieth
		// death tick.
		if (this.f_20919_ == 20) {
			this.m_142687_(Entity.RemovalReason.KILLED);
		}
	}

	public String getSyncedAnimation() {
		return this.f_19804_.m_135370_(ANIMATION);
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		// The mode is decided when this method runs, so switching preview on or off later does not
		// change which controllers exist. The lambda still reads the current preview name and
		// one-shot flag each time it is evaluated.
		if (this.geckoPreviewActive()) {
			if (!this.geckoPreviewStatic()) {
				data.add(new AnimationController<>(this, "preview", 0,
						event -> event.setAndContinue(
								this.geckoPreviewOneShot
										? RawAnimation.begin().thenPlayAndHold(this.geckoPreviewAnimation)
										: RawAnimation.begin().thenLoop(this.geckoPreviewAnimation))));
			}
			return;
		}
		// Both controllers use a 4-tick transition and share one particle handler.
		data.add(new AnimationController<>(this, "movement", 4, this::movementPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new AnimationController<>(this, "procedure", 4, this::procedurePredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
	}

	/**
	 * Static and concurrent, so the set of effect strings already warned about is shared by all
	 * instances.
	 */
	private static final Set<String> UNKNOWN_PARTICLE_EFFECTS = ConcurrentHashMap.newKeySet();
	private LivingEntity lastDeadAttackTarget;
	private int deadAttackTargetTicks;

	private void spawnKeyframeParticle(ParticleKeyframeEvent<SmallWebEntity> event) {
		String effect = event.getKeyframeData().getEffect();
		ResourceLocation id = ResourceLocation.m_135820_(effect);
		// Only ids that parse and resolve to a simple particle type spawn anything, at zero
		// velocity and raised by half of m_20206_().
		if (id != null && BuiltInRegistries.f_257034_.m_7745_(id) instanceof SimpleParticleType particle) {
			this.m_9236_().m_7106_(particle, this.m_20185_(), this.m_20186_() + this.m_20206_() * 0.5, this.m_20189_(), 0.0, 0.0, 0.0);
			return;
		}
		// warn only once per unknown effect
		if (UNKNOWN_PARTICLE_EFFECTS.add(effect)) {
			LanvirelMod.LOGGER.warn("Particle keyframe effect \"{}\" in SmallWeb animations is not a registered particle id, so nothing is spawned", effect);
		}
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}

	private void clearInvalidAttackTarget() {
		LivingEntity target = this.m_5448_();
		// A player target for which either check holds is dropped at once, with no grace period.
		if (target instanceof Player player && (player.m_7500_() || player.m_5833_())) {
			this.lastDeadAttackTarget = null;
			this.deadAttackTargetTicks = 0;
			this.m_6710_(null);
			return;
		}
		// A missing target, or one for which m_21224_ is false, resets the tracking so a later
		// dying target starts counting from zero.
		if (target == null || !target.m_21224_()) {
			this.lastDeadAttackTarget = null;
			this.deadAttackTargetTicks = 0;
			return;
		}
		// drop a dying target after it has been dying for a few ticks
		if (target != this.lastDeadAttackTarget) {
			this.lastDeadAttackTarget = target;
			this.deadAttackTargetTicks = 0;
		}
		// The counter is capped at 3. A target that stays in this state is cleared on the third
		// consecutive call (counts 1, 2, 3), and the next call sees a null target and resets.
		if (this.deadAttackTargetTicks < 3) {
			++this.deadAttackTargetTicks;
		}
		if (this.deadAttackTargetTicks >= 3)
			this.m_6710_(null);
	}
}
