/*
 * Defines a GeckoLib-animated monster that uses flying navigation and movement control, and that
 * hands its hurt, spawn, look-around and per-tick logic to the mod's procedure classes. The server
 * chooses a one-shot procedure animation through setAnimation. That call writes the name into
 * synced entity data and bumps a sequence number. Each client tick, applyPortableBuiltinAnimation
 * copies the name into animationprocedure when the sequence changes. Two GeckoLib controllers then
 * read that field: the procedure controller plays it once and clears it, and the movement
 * controller runs only while it is "empty". Preview mode replaces both controllers with a single
 * preview controller.
 */
package net.lanvirel.entity;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.lanvirel.LanvirelMod;
import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.procedures.AlwaysTrueProcedure;
import net.lanvirel.procedures.EnormousSpiderHallucinationOnInitialEntitySpawnProcedure;
import net.lanvirel.procedures.TormentorInitialEntityIsHurtProcedure;
import net.lanvirel.procedures.TormentorInitialOnEntityTickUpdateProcedure;
import net.lanvirel.procedures.TormentorLookAroundProcedure;
import net.lanvirel.procedures.TormentorSpawnConditionProcedure;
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
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.WebBlock;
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
 * Also implements the preview and idle-name interfaces, so the same entity can drive a standalone
 * preview instead of its normal animation controllers.
 */
public class TormentorInitialEntity extends Monster implements GeckoPreviewEntity, GeoEntity, IdleAnimationAccess {
	/**
	 * Animation name this entity reports as its idle animation through IdleAnimationAccess.
	 */
	@Override public String geckoIdleAnimationName() { return "animation.tormentor.idle"; }
	@Override public void geckoSetPreviewOneShot(boolean once) { this.geckoPreviewOneShot = once; }
	private boolean geckoPreviewOneShot;
	/**
	 * Null means preview mode is off. An empty string means a static preview with no controller.
	 * Any other value is the animation id that the preview controller plays.
	 */
	private String geckoPreviewAnimation = null;
	private float geckoPreviewScale = 1f;
	static {
		HealthLimitSupport.raise();
	}
	/**
	 * Synced data keys shared between server and client. ANIMATION carries the procedure animation
	 * name set by setAnimation. DATA_tormenttimer and DATA_tormentcycle are also written to and
	 * read from NBT.
	 */
	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.m_135353_(TormentorInitialEntity.class, EntityDataSerializers.f_135035_);
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.m_135353_(TormentorInitialEntity.class, EntityDataSerializers.f_135030_);
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.m_135353_(TormentorInitialEntity.class, EntityDataSerializers.f_135030_);
	public static final EntityDataAccessor<Integer> DATA_tormenttimer = SynchedEntityData.m_135353_(TormentorInitialEntity.class, EntityDataSerializers.f_135028_);
	public static final EntityDataAccessor<String> DATA_tormentcycle = SynchedEntityData.m_135353_(TormentorInitialEntity.class, EntityDataSerializers.f_135030_);
	@Override public void geckoSetPreviewScale(float scale) { this.geckoPreviewScale = scale; }
	public float geckoPreviewScale() { return this.geckoPreviewScale; }
	/**
	 * A null id is stored as "", which turns preview mode on but marks it static, so
	 * registerControllers adds no preview controller.
	 */
	@Override public void geckoPreviewConfigure(String id) { this.geckoPreviewAnimation = id == null ? "" : id; }
	@Override public boolean geckoPreviewActive() { return this.geckoPreviewAnimation != null; }
	@Override public boolean geckoPreviewStatic() { return "".equals(this.geckoPreviewAnimation); }
	/**
	 * GeckoLib's per-instance animation cache, handed back unchanged by
	 * getAnimatableInstanceCache.
	 */
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	private boolean swinging;
	private boolean lastloop;
	private long lastSwing;
	/**
	 * Name of the one-shot procedure animation, where "empty" means none. The server sets it in
	 * setAnimation, the client copies it from ANIMATION, and procedurePredicate resets it to
	 * "empty" once the animation finishes.
	 */
	public String animationprocedure = "empty";
	private String procedureControllerRequester = "";
	private boolean ultimateAnimationMoving(boolean lanvirelClassicMoving) {
		return ultimateActualMotion(lanvirelClassicMoving, this.m_20185_() - this.f_19854_, this.m_20186_() - this.f_19855_, this.m_20189_() - this.f_19856_, false);
	}
	/**
	 * Counts as motion when the squared displacement is above 1e-6, about 0.001 blocks. Y is
	 * included only when canFly is true. Example: dx = dz = 0.0008 gives 6.4e-7 + 6.4e-7 =
	 * 1.28e-6, which counts as moving. Any non-finite component counts as not moving.
	 */
	private static boolean ultimateActualMotion(boolean reported, double horizontalX, double horizontalY, double horizontalZ, boolean canFly) {
		return Double.isFinite(horizontalX) && Double.isFinite(horizontalY) && Double.isFinite(horizontalZ)
				&& horizontalX * horizontalX + horizontalZ * horizontalZ + (canFly ? horizontalY * horizontalY : 0.0D) > 1.0E-6D;
	}
	/**
	 * Client spawn-packet constructor. It ignores the packet and builds the entity from the
	 * registered TORMENTOR_INITIAL type.
	 */
	public TormentorInitialEntity(PlayMessages.SpawnEntity packet, Level world) {
		this(LanvirelModEntities.TORMENTOR_INITIAL.get(), world);
	}

	public TormentorInitialEntity(EntityType<TormentorInitialEntity> type, Level world) {
		super(type, world);
		f_21364_ = 10000;
		m_21557_(false);
				this.m_274367_(0.6f);
				this.m_21530_();
				// Swaps in a FlyingMoveControl, to match the FlyingPathNavigation returned by
				// m_6037_.
				this.f_21342_ = new FlyingMoveControl(this, 10, true);
	}

	@Override
	protected void m_8097_() {
		super.m_8097_();
		// PORT_BUILTIN_SEQUENCE starts at 0, the same as portableBuiltinReceived. A fresh client
		// therefore applies nothing until the server's first setAnimation bumps it.
		this.f_19804_.m_135372_(PORT_BUILTIN_SEQUENCE, 0);
		this.f_19804_.m_135372_(SHOOT, false);
		// ANIMATION starts as "undefined". setAnimation treats that value like "empty", but
		// applyPortableBuiltinAnimation copies ANIMATION as-is.
		this.f_19804_.m_135372_(ANIMATION, "undefined");
		this.f_19804_.m_135372_(TEXTURE,"invisible");
		this.f_19804_.m_135372_(DATA_tormenttimer, 0);
		this.f_19804_.m_135372_(DATA_tormentcycle, "none");
	}


	public void setTexture(String texture) {
		this.f_19804_.m_135381_(TEXTURE,texture);
	}

	public String getTexture() {
		return this.f_19804_.m_135370_(TEXTURE);
	}

	@Override
	protected float m_6431_(Pose poseIn, EntityDimensions sizeIn) {
		return 10;
	}

	@Override
	public boolean m_7337_(Entity entityIn) {
		return true;
	}

	@Override
	public boolean m_5829_() {
		{
			Entity _ent = this;
			Level world = _ent.m_9236_();
			double x = _ent.m_20185_();
			double y = _ent.m_20186_();
			double z = _ent.m_20189_();
		}
		// The result depends only on AlwaysTrueProcedure. The position values read above are not
		// passed to it.
		return AlwaysTrueProcedure.execute();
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
		// The look-around goal starts and continues only while both the vanilla condition and
		// TormentorLookAroundProcedure return true for this entity.
		this.f_21345_.m_25352_(1, new RandomLookAroundGoal(this) {
			@Override
			public boolean m_8036_() {
				double x = TormentorInitialEntity.this.m_20185_();
				double y = TormentorInitialEntity.this.m_20186_();
				double z = TormentorInitialEntity.this.m_20189_();
				Entity entity = TormentorInitialEntity.this;
				Level world = TormentorInitialEntity.this.m_9236_();
				return super.m_8036_() && TormentorLookAroundProcedure.execute(entity);
			}

			@Override
			public boolean m_8045_() {
				double x = TormentorInitialEntity.this.m_20185_();
				double y = TormentorInitialEntity.this.m_20186_();
				double z = TormentorInitialEntity.this.m_20189_();
				Entity entity = TormentorInitialEntity.this;
				Level world = TormentorInitialEntity.this.m_9236_();
				return super.m_8045_() && TormentorLookAroundProcedure.execute(entity);
			}
		});
	}

	@Override
	public MobType m_6336_() {
		return MobType.f_21640_;
	}

	@Override
	public boolean m_6785_(double distanceToClosestPlayer) {
		return false;
	}

	@Override
	public SoundEvent m_7515_() {
		// Looks the sound up by id in the Forge sound registry on every call.
		return (SoundEvent) ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("lanvirel:heartbeats"));
	}

	@Override
	public SoundEvent m_7975_(DamageSource ds) {
		return (SoundEvent) ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("lanvirel:heartbeats"));
	}

	@Override
	public SoundEvent m_5592_() {
		return (SoundEvent) ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.generic.death"));
	}




	@Override
	public boolean m_142535_(float l, float d, DamageSource source) {
		return false;
	}

	/**
	 * Runs TormentorInitialEntityIsHurtProcedure before any filtering, so it fires even for damage
	 * that is then rejected. Damage whose direct source is a Player, ThrownPotion or
	 * AreaEffectCloud is refused, as is each listed DamageTypes key. Anything else goes to the
	 * superclass.
	 */
	@Override
	public boolean m_6469_(DamageSource damagesource, float amount) {
		TormentorInitialEntityIsHurtProcedure.execute(this);
		if (damagesource.m_276093_(DamageTypes.f_268631_))
			return false;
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
		// Calls the superclass first so vanilla spawn setup finishes before the spawn procedure
		// runs. The superclass's group data is returned unchanged.
		SpawnGroupData retval = super.m_6518_(world, difficulty, reason, livingdata, tag);
		EnormousSpiderHallucinationOnInitialEntitySpawnProcedure.execute(this);
		return retval;
	}

	@Override
	public void m_7380_(CompoundTag compound) {
		super.m_7380_(compound);
		// Saves the texture, both tormentor values and the synced ANIMATION name.
		// PORT_BUILTIN_SEQUENCE is not saved.
		compound.m_128359_("Texture", this.getTexture());
		compound.m_128405_("Datatormenttimer", this.f_19804_.m_135370_(DATA_tormenttimer));
		compound.m_128359_("Datatormentcycle", this.f_19804_.m_135370_(DATA_tormentcycle));
		compound.m_128359_("AnimationProcedure", this.f_19804_.m_135370_(ANIMATION));
	}

	@Override
	public void m_7378_(CompoundTag compound) {
		super.m_7378_(compound);
		// Each key is applied only if present, so a tag missing a key leaves that field at its
		// m_8097_ default.
		if (compound.m_128441_("Texture"))
			this.setTexture(compound.m_128461_("Texture"));
		if (compound.m_128441_("AnimationProcedure"))
			this.f_19804_.m_135381_(ANIMATION, compound.m_128461_("AnimationProcedure"));
		if (compound.m_128441_("Datatormenttimer"))
			this.f_19804_.m_135381_(DATA_tormenttimer, compound.m_128451_("Datatormenttimer"));
		if (compound.m_128441_("Datatormentcycle"))
			this.f_19804_.m_135381_(DATA_tormentcycle, compound.m_128461_("Datatormentcycle"));
	}

	@Override
	public void m_6075_() {
		// The attack-target check runs only off the client and before the superclass tick, so the
		// rest of this tick already sees a cleared target.
		if (!this.m_9236_().m_5776_()) clearInvalidAttackTarget();
		super.m_6075_();
		if (this.m_9236_().m_5776_()) {
			// Apply animation requests synced from the server.
			applyPortableControllerAnimations();
			// Client only: after the superclass tick, a new server animation request is picked up
			// before the tick procedure runs.
			applyPortableBuiltinAnimation();
		}
		// Runs on both sides every tick, after the client animation sync.
		TormentorInitialOnEntityTickUpdateProcedure.execute(this.m_9236_(), this.m_20185_(), this.m_20186_(), this.m_20189_(), this);
		this.m_6210_();
	}

	@Override
	public EntityDimensions m_6972_(Pose p_33597_) {
		return super.m_6972_(p_33597_).m_20388_((float) 1);
	}

	@Override
	public boolean m_6094_() {
		return false;
	}

	@Override
	protected void m_7324_(Entity entityIn) {
	}

	@Override
	protected void m_6138_() {
	}

	@Override
	protected void m_7840_(double y, boolean onGroundIn, BlockState state, BlockPos pos) {

	}

	@Override
	public void m_20242_(boolean ignored) {
		super.m_20242_(true);
	}

	@Override
	public void m_8107_() {
		super.m_8107_();
		this.m_20242_(true);
	}

	/**
	 * Registers the spawn placement with ON_GROUND and the MOTION_BLOCKING_NO_LEAVES heightmap.
	 * The predicate ignores type, reason, position and random, and asks only
	 * TormentorSpawnConditionProcedure.
	 */
	public static void init() {
		SpawnPlacements.m_21754_(LanvirelModEntities.TORMENTOR_INITIAL.get(), SpawnPlacements.Type.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (entityType, world, reason, pos,
				random) -> {
			int x = pos.m_123341_();
			int y = pos.m_123342_();
			int z = pos.m_123343_();
			return TormentorSpawnConditionProcedure.execute(world);
		});
	}





	public static AttributeSupplier.Builder createAttributes() {
		// Starts from Mob's base attribute builder and overrides eight attributes with fixed
		// values.
		AttributeSupplier.Builder builder = Mob.m_21552_();
		builder = builder.m_22268_(Attributes.f_22279_, 0.3);
		builder = builder.m_22268_(Attributes.f_22276_, 10000);
		builder = builder.m_22268_(Attributes.f_22284_, 100);
		builder = builder.m_22268_(Attributes.f_22281_, 70);
		builder = builder.m_22268_(Attributes.f_22277_, 500);
		builder = builder.m_22268_(Attributes.f_22278_, 10);
		builder = builder.m_22268_(Attributes.f_22282_, 20);
		builder = builder.m_22268_(Attributes.f_22280_, 0.3);
		return builder;
	}


	// Lanvirel portable animation state: apply it only on the client that receives it.
	private String portableProcedureOwner = "";
	/**
	 * Counter that the server increments on each accepted setAnimation. Because it changes, the
	 * client replays a request even when the animation name is the same as before.
	 */
	private static final EntityDataAccessor<Integer> PORT_BUILTIN_SEQUENCE = SynchedEntityData.m_135353_(TormentorInitialEntity.class, EntityDataSerializers.f_135028_);
	private int portableBuiltinReceived;
	/**
	 * Tick of the last setAnimation request, or Integer.MIN_VALUE when none has been made yet,
	 * which also disables the repeat check.
	 */
	private int portableBuiltinLastRequest = Integer.MIN_VALUE;
	/**
	 * Client side: when the synced sequence differs from the last one seen, copies ANIMATION into
	 * animationprocedure. It also resets portablePreviousProcedure so procedurePredicate restarts
	 * the animation even if the name is unchanged.
	 */
	public void applyPortableBuiltinAnimation() {
		int sequence = this.f_19804_.m_135370_(PORT_BUILTIN_SEQUENCE);
		if (sequence != this.portableBuiltinReceived) {
			this.portableBuiltinReceived = sequence;
			this.animationprocedure = this.f_19804_.m_135370_(ANIMATION);
			this.portablePreviousProcedure = "empty";
		}
	}
	public void setAnimation(String s) {
		this.portableProcedureOwner = "";
		String t = s;
		// Null, blank and "undefined" all become "empty", which stops the procedure animation.
		if (t == null || t.isBlank() || t.equals("undefined")) {
			t = "empty";
		}
		// Repeat requests for the current animation within one tick of the previous request only
		// refresh the timestamp. Example: "x" at tick 100, then "x" at tick 101, is skipped and
		// the stamp becomes 101. A third "x" at tick 103 gives 103 - 101 = 2, so it replays and
		// the sequence is bumped.
		if (t.equals(this.animationprocedure) && this.portableBuiltinLastRequest != Integer.MIN_VALUE && this.f_19797_ - this.portableBuiltinLastRequest <= 1) {
			this.portableBuiltinLastRequest = this.f_19797_;
			return;
		}
		this.portableBuiltinLastRequest = this.f_19797_;
		this.animationprocedure = t;
		this.portablePreviousProcedure = "empty";
		this.f_19804_.m_135381_(ANIMATION, t);
		this.f_19804_.m_135381_(PORT_BUILTIN_SEQUENCE, this.f_19804_.m_135370_(PORT_BUILTIN_SEQUENCE) + 1);
	}
	private void applyPortableControllerAnimations() {
		// No active controller; base movement keeps running.
	}
	/**
	 * The switch has only a default branch, so every controller name is handled the same way. An
	 * "empty" request from a named controller that is not the current owner is ignored. Example:
	 * controller "a" plays "x" and becomes the owner. Then "b" asking for "empty" does nothing,
	 * while "a" asking for "empty" stops it.
	 */
	public void setControllerAnimation(String controller, String animation) {
		String t = animation == null || animation.isBlank() ? "empty" : animation;
		String controllerName = controller == null ? "" : controller;
		switch (controllerName) {
			default -> {
				if ("empty".equals(t) && !controllerName.isBlank() && !controllerName.equals(this.portableProcedureOwner)) {
					return;
				}
				this.setAnimation(t);
				// Set after setAnimation, because setAnimation clears the owner.
				this.portableProcedureOwner = controllerName;
			}
		}
	}
	/**
	 * Returns the single shared animationprocedure whatever controller is named.
	 */
	public String getControllerAnimation(String controller) {
		return switch (controller == null ? "" : controller) {
			default -> this.animationprocedure;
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
	 * Unrecognized modes, including the "PLAY_ONCE" passed by movementPredicate, fall to the
	 * default and play once.
	 */
	private void portablePlay(AnimationController<?> controller, String animation, String mode) {
		RawAnimation playAnimation = switch (mode) {
			case "LOOP" -> RawAnimation.begin().thenLoop(animation);
			case "HOLD" -> RawAnimation.begin().thenPlayAndHold(animation);
			case "DEFAULT" -> RawAnimation.begin().thenPlay(animation);
			default -> RawAnimation.begin().then(animation, Animation.LoopType.PLAY_ONCE);
		};
		controller.setAnimation(playAnimation);
	}
	/**
	 * Yields entirely while a procedure animation is active. Otherwise the checks run in order and
	 * the first match wins: death, then m_6144_ (fold), then m_20142_ (splay), then idle.
	 */
	private PlayState movementPredicate(AnimationState<TormentorInitialEntity> event) {
		if (!this.animationprocedure.equals("empty")) {
			return PlayState.STOP;
		}
		if (this.m_21224_()) {
			this.portablePlay(event.getController(), "animation.tormentor.death", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		if (this.m_6144_()) {
			this.portablePlay(event.getController(), "animation.tormentor.fold", "LOOP");
			return PlayState.CONTINUE;
		}
		if (this.m_20142_()) {
			this.portablePlay(event.getController(), "animation.tormentor.splay", "LOOP");
			return PlayState.CONTINUE;
		}
		this.portablePlay(event.getController(), "animation.tormentor.idle", "LOOP");
		return PlayState.CONTINUE;
	}
	// Lanvirel custom one-shot procedure animation state.
	private String portablePreviousProcedure = "empty";
	/**
	 * Static and concurrent, so a bad particle id is logged only once across all instances and
	 * threads.
	 */
	private static final Set<String> UNKNOWN_PARTICLE_EFFECTS = ConcurrentHashMap.newKeySet();
	/**
	 * Three states. On "empty" it resets and stops. On a new name it resets and plays the name
	 * once. On the same name, once the controller finishes, it clears animationprocedure to
	 * "empty" on this side only and stops.
	 */
	private PlayState procedurePredicate(AnimationState<TormentorInitialEntity> event) {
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
		// The counter is compared for equality, so removal with reason KILLED happens only on the
		// tick it reaches 1252.
		++this.f_20919_;
		if (this.f_20919_ == 1252) {
			this.m_142687_(Entity.RemovalReason.KILLED);
		}
	}

	public String getSyncedAnimation() {
		return this.f_19804_.m_135370_(ANIMATION);
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		// In preview mode, only the preview controller is registered, or none when the preview is
		// static. The normal controllers are skipped.
		if (geckoPreviewActive()) {
			// A one-shot preview plays and holds its last frame; otherwise the preview loops.
			if (!geckoPreviewStatic()) { data.add(new AnimationController<>(this, "preview", 0, event -> event.setAndContinue(geckoPreviewOneShot ? RawAnimation.begin().thenPlayAndHold(geckoPreviewAnimation) : RawAnimation.begin().thenLoop(geckoPreviewAnimation)))); }
			return;
		}
		// Both controllers use a 60-tick transition and share the particle keyframe handler.
		data.add(new AnimationController<>(this, "movement", 60, this::movementPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new AnimationController<>(this, "procedure", 60, this::procedurePredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
	}

	private void spawnKeyframeParticle(ParticleKeyframeEvent<TormentorInitialEntity> event) {
		String effect = event.getKeyframeData().getEffect();
		ResourceLocation id = ResourceLocation.m_135820_(effect);
		// Spawns only registered SimpleParticleType ids, at the entity's mid-height with zero
		// velocity. Every other effect is logged the first time it is seen.
		if (id != null && BuiltInRegistries.f_257034_.m_7745_(id) instanceof SimpleParticleType simple) {
			this.m_9236_().m_7106_(simple, this.m_20185_(), this.m_20186_() + this.m_20206_() * 0.5, this.m_20189_(), 0.0, 0.0, 0.0);
		} else if (UNKNOWN_PARTICLE_EFFECTS.add(effect)) {
			LanvirelMod.LOGGER.warn("Particle keyframe effect \"{}\" in TormentorInitial animations is not a registered particle id, so nothing is spawned", effect);
		}
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}

	@Override
	public void m_7601_(BlockState blockstate, Vec3 motionmultiplier) {
		// For a WebBlock state it returns without calling the superclass; every other block goes
		// through the normal path.
		if (blockstate.m_60734_() instanceof WebBlock)
			return;
		super.m_7601_(blockstate, motionmultiplier);
	}

	/**
	 * The dead target being counted, and for how many consecutive ticks. Together they delay the
	 * release of a dead target.
	 */
	private LivingEntity lastDeadAttackTarget;
	private int deadAttackTargetTicks;
	private void clearInvalidAttackTarget() {
		LivingEntity target = this.m_5448_();
		// A Player target for which m_7500_ or m_5833_ is true is dropped at once, and the
		// dead-target count resets.
		if (target instanceof Player player && (player.m_7500_() || player.m_5833_())) {
			this.lastDeadAttackTarget = null;
			this.deadAttackTargetTicks = 0;
			this.m_6710_(null);
			return;
		}
		// A target for which m_21224_ is true is kept until it has been seen on three consecutive
		// ticks, then cleared. Example: counts 1, 2, 3 means it is cleared on the third tick. A
		// different dead target restarts the count, and a live or null target resets it. The count
		// stops at 3.
		if (target != null && target.m_21224_()) {
			if (target != this.lastDeadAttackTarget) {
				this.lastDeadAttackTarget = target;
				this.deadAttackTargetTicks = 0;
			}
			if (this.deadAttackTargetTicks < 3) this.deadAttackTargetTicks++;
			if (this.deadAttackTargetTicks >= 3) {
				this.m_6710_(null);
			}
		} else {
			this.lastDeadAttackTarget = null;
			this.deadAttackTargetTicks = 0;
		}
	}

}
