/*
 * Defines a flying hostile hornet mob whose spawn rules, AI goals, damage filtering, saved data
 * and GeckoLib animations share a few fields and synced data entries. A call to setAnimation or
 * setControllerAnimation stores the animation name in synced data and increments a sequence
 * counter. On the client, applyPortableBuiltinAnimation runs each tick, notices the changed
 * counter and copies the name into animationprocedure. The procedure controller then plays that
 * animation once and sets the field back to "empty". The movement controller only runs while that
 * field is "empty", and the attacking controller plays a sting whenever a swing is detected. A
 * preview mode replaces all three controllers with one fixed animation, or with none.
 */
package net.lanvirel.entity;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.lanvirel.LanvirelMod;
import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.procedures.LanvirelSpawnConfigSurfaceProcedure;
import net.lanvirel.procedures.HornetHarbingerOnInitialEntitySpawnProcedure;
import net.lanvirel.procedures.HornetShinyProcedure;
import net.lanvirel.procedures.HornetTickProcedure;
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
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.FollowMobGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.RandomSwimmingGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.animal.Bee;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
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
 * Extends the base monster class and implements the preview and idle-animation contracts used
 * elsewhere in the mod. It is also the GeckoLib animatable whose controllers are registered below.
 */
public class HornetHarbingerEntity extends Monster implements GeckoPreviewEntity,
		GeoEntity,
		IdleAnimationAccess {
	@Override
	public String geckoIdleAnimationName() {
		return "animation.hornet.idle";
	}

	/**
	 * When true, a preview plays its animation once and holds the last frame instead of looping
	 * it.
	 */
	private boolean geckoPreviewOneShot;

	@Override
	public void geckoSetPreviewOneShot(boolean oneShot) {
		this.geckoPreviewOneShot = oneShot;
	}

	/**
	 * Preview mode has three states: null means preview is off, an empty string means a static
	 * preview with no controller, and any other value names the looping or one-shot preview
	 * animation.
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
		// A null argument becomes "" rather than null, so calling this always turns preview on, in
		// its static form at least.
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
	 * Each accessor is defined on this class in declaration order. Each one must be given a
	 * default in the synced-data setup before it can be read.
	 */
	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.m_135353_(
			HornetHarbingerEntity.class, EntityDataSerializers.f_135035_);
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.m_135353_(
			HornetHarbingerEntity.class, EntityDataSerializers.f_135030_);
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.m_135353_(
			HornetHarbingerEntity.class, EntityDataSerializers.f_135030_);
	public static final EntityDataAccessor<Integer> DATA_randomsize = SynchedEntityData.m_135353_(
			HornetHarbingerEntity.class, EntityDataSerializers.f_135028_);
	public static final EntityDataAccessor<Boolean> DATA_shiny = SynchedEntityData.m_135353_(
			HornetHarbingerEntity.class, EntityDataSerializers.f_135035_);

	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	private boolean swinging;
	private boolean lastloop;
	private long lastSwing;
	/**
	 * Client-side copy of the procedure animation the procedure controller plays; "empty" means
	 * none is requested.
	 */
	public String animationprocedure = "empty";
	/**
	 * Owner of the current procedure animation, as recorded by setControllerAnimation; "" means no
	 * owner.
	 */
	private String procedureControllerRequester = "";

	// === Ultimate animation state parity helpers ===
	private boolean ultimateAnimationMoving(boolean moving) {
		// Motion is measured from the previous-tick position to the current position, so it
		// reflects real displacement rather than the controller's own moving flag.
		return ultimateActualMotion(moving, this.m_20185_() - this.f_19854_, this.m_20186_() - this.f_19855_, this.m_20189_() - this.f_19856_, false);
	}

	/**
	 * Flying motion only counts vertical movement when canFly is true. Here, with dx=0.002 and
	 * dz=0, the squared sum 4.0E-6 exceeds 1.0E-6 and counts as moving; dx=0.001 gives exactly
	 * 1.0E-6 and does not. Any NaN or infinite delta yields false.
	 */
	private static boolean ultimateActualMotion(boolean moving, double dx, double dy, double dz, boolean canFly) {
		return Double.isFinite(dx) && Double.isFinite(dy) && Double.isFinite(dz)
				&& dx * dx + dz * dz + (canFly ? dy * dy : 0.0) > 1.0E-6;
	}

	/**
	 * Used when the client builds the entity from a Forge spawn packet; it resolves the registered
	 * type and delegates to the main constructor.
	 */
	public HornetHarbingerEntity(PlayMessages.SpawnEntity packet, Level world) {
		this(LanvirelModEntities.HORNET_HARBINGER.get(), world);
	}

	public HornetHarbingerEntity(EntityType<HornetHarbingerEntity> type, Level world) {
		super(type, world);
		f_21364_ = 10;
		m_21557_(false);
		m_274367_(0.6F);
		// A flying move control replaces the default ground movement. Together with the flying
		// navigation and the forced no-gravity flag, it lets the hornet path through the air.
		this.f_21342_ = new FlyingMoveControl(this, 10, true);
	}

	@Override
	protected void m_8097_() {
		super.m_8097_();
		// The sequence counter starts at 0, and the client-side received copy also starts at 0. A
		// freshly spawned entity therefore does not replay an animation until setAnimation
		// increments it.
		this.f_19804_.m_135372_(PORT_BUILTIN_SEQUENCE, 0);
		this.f_19804_.m_135372_(SHOOT, false);
		this.f_19804_.m_135372_(ANIMATION, "undefined");
		this.f_19804_.m_135372_(TEXTURE, "hornetharbinger");
		this.f_19804_.m_135372_(DATA_randomsize, 1);
		this.f_19804_.m_135372_(DATA_shiny, false);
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
		// The attack reach overrides the default: the hornet's width squared plus the target's
		// width. For example, a width of 1.0 against a target of width 0.6 gives 1.0 + 0.6 = 1.6.
		this.f_21345_.m_25352_(1, new MeleeAttackGoal(this, 1.2, false) {
			@Override
			protected double m_6639_(LivingEntity entity) {
				return this.f_25540_.m_20205_() * this.f_25540_.m_20205_() + entity.m_20205_();
			}
		});
		// Retaliation is the highest-priority target goal, so a hornet that is hit turns on its
		// attacker before it looks for bees or players.
		this.f_21346_.m_25352_(2, new HurtByTargetGoal(this).m_26044_());
		this.f_21346_.m_25352_(3, new NearestAttackableTargetGoal<>(this, Bee.class, false, false));
		// Players are only chosen as targets, and a chase is only kept up, while
		// HornetShinyProcedure returns true for this hornet. A false result at any check drops the
		// goal.
		this.f_21346_.m_25352_(4, new NearestAttackableTargetGoal<>(this, Player.class, false, false) {
			@Override
			public boolean m_8036_() {
				double x = HornetHarbingerEntity.this.m_20185_();
				double y = HornetHarbingerEntity.this.m_20186_();
				double z = HornetHarbingerEntity.this.m_20189_();
				Entity entity = HornetHarbingerEntity.this;
				Level world = HornetHarbingerEntity.this.m_9236_();
				return super.m_8036_() && HornetShinyProcedure.execute(entity);
			}

			@Override
			public boolean m_8045_() {
				double x = HornetHarbingerEntity.this.m_20185_();
				double y = HornetHarbingerEntity.this.m_20186_();
				double z = HornetHarbingerEntity.this.m_20189_();
				Entity entity = HornetHarbingerEntity.this;
				Level world = HornetHarbingerEntity.this.m_9236_();
				return super.m_8045_() && HornetShinyProcedure.execute(entity);
			}
		});
		// The stroll target is a random point up to 16 blocks away on each axis, including
		// vertically, which suits a flier. For example, a random value of 0.75 gives (0.75*2-1)*16
		// = +8 blocks.
		this.f_21345_.m_25352_(5, new RandomStrollGoal(this, 0.8, 20) {
			@Override
			protected Vec3 m_7037_() {
				RandomSource random = HornetHarbingerEntity.this.m_217043_();
				double dir_x = HornetHarbingerEntity.this.m_20185_()
						+ ((random.m_188501_() * 2 - 1) * 16);
				double dir_y = HornetHarbingerEntity.this.m_20186_()
						+ ((random.m_188501_() * 2 - 1) * 16);
				double dir_z = HornetHarbingerEntity.this.m_20189_()
						+ ((random.m_188501_() * 2 - 1) * 16);
				return new Vec3(dir_x, dir_y, dir_z);
			}
		});
		this.f_21345_.m_25352_(6, new FollowMobGoal(this, 1, 50, 50));
		this.f_21345_.m_25352_(7, new FloatGoal(this));
		this.f_21345_.m_25352_(8, new RandomSwimmingGoal(this, 1, 40));
		this.f_21345_.m_25352_(9, new RandomLookAroundGoal(this));
	}

	@Override
	public MobType m_6336_() {
		return MobType.f_21642_;
	}

	@Override
	public SoundEvent m_7975_(DamageSource ds) {
		return (SoundEvent) ForgeRegistries.SOUND_EVENTS
				.getValue(new ResourceLocation("lanvirel:creepy_arthropod_tiny"));
	}

	@Override
	public SoundEvent m_5592_() {
		return (SoundEvent) ForgeRegistries.SOUND_EVENTS
				.getValue(new ResourceLocation("lanvirel:creepy_arthropod_tiny"));
	}

	@Override
	public boolean m_142535_(float l, float d, DamageSource source) {
		return false;
	}

	@Override
	public boolean m_6469_(DamageSource damagesource, float amount) {
		// Damage whose direct source is a thrown potion or a lingering area cloud is ignored
		// completely, as are the two damage types checked next. All other damage goes through the
		// normal handling.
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

	@Override
	public SpawnGroupData m_6518_(ServerLevelAccessor world, DifficultyInstance difficulty, MobSpawnType reason,
			@Nullable SpawnGroupData livingdata, @Nullable CompoundTag tag) {
		SpawnGroupData retval = super.m_6518_(world, difficulty, reason, livingdata, tag);
		// The spawn procedure runs after the superclass setup, so it sees the entity with its
		// default spawn initialisation already applied. The superclass result is returned
		// unchanged.
		HornetHarbingerOnInitialEntitySpawnProcedure.execute(world, this.m_20185_(), this.m_20186_(), this.m_20189_(),
				this);
		return retval;
	}

	@Override
	public void m_7380_(CompoundTag compound) {
		super.m_7380_(compound);
		// The synced animation name is saved under "AnimationProcedure". The sequence counter is
		// not saved, so a reloaded entity restores the name without triggering a replay.
		compound.m_128359_("Texture", this.getTexture());
		compound.m_128405_("Datarandomsize", (this.f_19804_.m_135370_(DATA_randomsize)));
		compound.m_128379_("Datashiny", (this.f_19804_.m_135370_(DATA_shiny)));
		compound.m_128359_("AnimationProcedure", (this.f_19804_.m_135370_(ANIMATION)));
	}

	@Override
	public void m_7378_(CompoundTag compound) {
		super.m_7378_(compound);
		// Each key is only read if present, so older or partial tags keep the defaults from the
		// synced-data setup.
		if (compound.m_128441_("Texture"))
			this.setTexture(compound.m_128461_("Texture"));
		if (compound.m_128441_("AnimationProcedure"))
			this.f_19804_.m_135381_(ANIMATION, compound.m_128461_("AnimationProcedure"));
		if (compound.m_128441_("Datarandomsize"))
			this.f_19804_.m_135381_(DATA_randomsize, compound.m_128451_("Datarandomsize"));
		if (compound.m_128441_("Datashiny"))
			this.f_19804_.m_135381_(DATA_shiny, compound.m_128471_("Datashiny"));
	}

	@Override
	public void m_6075_() {
		// On the server, dead or exempt targets are dropped before the superclass tick, so the AI
		// does not act on them during this tick.
		if (!this.m_9236_().m_5776_()) {
			this.clearInvalidAttackTarget();
		}

		super.m_6075_();
		if (this.m_9236_().m_5776_()) {
			// On the client, the animation sync runs after the superclass tick, so the predicates
			// that GeckoLib evaluates for this frame see the latest synced request.
			this.applyPortableControllerAnimations();

			this.applyPortableBuiltinAnimation();
		}
		// The tick procedure runs on both sides. Dimensions are then recalculated every tick.
		HornetTickProcedure.execute(this.m_9236_(), this.m_20185_(), this.m_20186_(), this.m_20189_(), this);
		this.m_6210_();
	}

	@Override
	public EntityDimensions m_6972_(Pose p_33597_) {
		// Every pose uses the superclass size scaled to 80 percent, which also shrinks the hitbox
		// that the attack reach is based on.
		return super.m_6972_(p_33597_).m_20388_((float) 0.8);
	}

	@Override
	protected void m_7840_(double y, boolean onGroundIn, BlockState state, BlockPos pos) {
	}

	@Override
	public void m_20242_(boolean ignored) {
		// The argument is ignored and true is always passed on, so nothing can turn the no-gravity
		// flag off through this method.
		super.m_20242_(true);
	}

	@Override
	public void m_8107_() {
		super.m_8107_();
		// Reasserts the no-gravity flag on every AI step, in case other code changed it directly.
		this.m_20242_(true);
	}

	public static void init() {
		// Registers a ground spawn placement based on the heightmap that ignores leaves. Whether a
		// position is allowed is decided entirely by the surface spawn-config procedure.
		SpawnPlacements.m_21754_(LanvirelModEntities.HORNET_HARBINGER.get(), SpawnPlacements.Type.ON_GROUND,
				Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
				(entityType, world, reason, pos, random) -> {
					int x = pos.m_123341_();
					int y = pos.m_123342_();
					int z = pos.m_123343_();
					return LanvirelSpawnConfigSurfaceProcedure.execute(world, x, y, z);
				});
	}

	/**
	 * Starts from the base mob attributes and overrides six values. The builder must be registered
	 * for this entity type before any instance is created.
	 */
	public static AttributeSupplier.Builder createAttributes() {
		AttributeSupplier.Builder builder = Mob.m_21552_();
		builder = builder.m_22268_(Attributes.f_22279_, 0.15);
		builder = builder.m_22268_(Attributes.f_22276_, 10);
		builder = builder.m_22268_(Attributes.f_22284_, 1);
		builder = builder.m_22268_(Attributes.f_22281_, 2);
		builder = builder.m_22268_(Attributes.f_22277_, 70);
		builder = builder.m_22268_(Attributes.f_22280_, 0.15);
		return builder;
	}

	private String portableProcedureOwner = "";
	private static final EntityDataAccessor<Integer> PORT_BUILTIN_SEQUENCE = SynchedEntityData.m_135353_(
			HornetHarbingerEntity.class, EntityDataSerializers.f_135028_);
	private int portableBuiltinReceived;
	private int portableBuiltinLastRequest = Integer.MIN_VALUE;
	private boolean portableAttackPlaying;

	/**
	 * A client-side poll: an unchanged sequence means nothing new, and a changed one copies the
	 * synced name and clears the previous-procedure marker. This clearing lets the procedure
	 * controller restart even when the same animation is requested twice in a row.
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
	 * Any direct call clears the procedure owner, so ownership is only kept when
	 * setControllerAnimation sets it again right afterwards. A null, blank or "undefined" name is
	 * treated as "empty".
	 */
	public void setAnimation(String animation) {
		this.portableProcedureOwner = "";
		if (animation == null || animation.isBlank() || "undefined".equals(animation)) {
			animation = "empty";
		}
		// Repeats of the same animation within one tick of the last request are absorbed without
		// bumping the sequence. For example, "sting" at tick 100 and again at tick 101 gives
		// 101-100=1, which is ignored and refreshes the stamp to 101; at tick 103, 103-101=2
		// replays it. Repeating the request every tick therefore never replays.
		if (animation.equals(this.animationprocedure)
				&& this.portableBuiltinLastRequest != Integer.MIN_VALUE
				&& this.f_19797_ - this.portableBuiltinLastRequest <= 1) {
			this.portableBuiltinLastRequest = this.f_19797_;
			return;
		}
		this.portableBuiltinLastRequest = this.f_19797_;
		this.animationprocedure = animation;
		this.portablePreviousProcedure = "empty";
		this.f_19804_.m_135381_(ANIMATION, animation);
		// Incrementing the counter is what signals clients to pick the animation up, even when the
		// name is unchanged.
		this.f_19804_.m_135381_(PORT_BUILTIN_SEQUENCE, this.f_19804_.m_135370_(PORT_BUILTIN_SEQUENCE) + 1);
	}

	private void applyPortableControllerAnimations() {
	}

	/**
	 * Null or blank names become "empty", and a null requester becomes "". A named requester may
	 * start any animation and becomes its owner. It may only clear the animation with "empty" if
	 * it is the current owner. An empty requester may always clear.
	 */
	public void setControllerAnimation(String requester, String animation) {
		if (animation == null || animation.isBlank()) {
			animation = "empty";
		}
		String resolvedRequester = requester == null ? "" : requester;
		switch (resolvedRequester) {
			default -> {
				if ("empty".equals(animation)
						&& !resolvedRequester.isBlank()
						&& !resolvedRequester.equals(this.portableProcedureOwner)) {
					// Only the requester that started the current procedure may clear it.
					return;
				}
				this.setAnimation(animation);
				this.portableProcedureOwner = resolvedRequester;
			}
		}
	}

	/**
	 * Whatever the requester, this returns the local procedure field, not the synced value.
	 */
	public String getControllerAnimation(String requester) {
		String resolvedRequester = requester == null ? "" : requester;
		return switch (resolvedRequester) {
			default -> this.animationprocedure;
		};
	}

	private static boolean portableFinished(AnimationController<?> controller) {
		return controller.hasAnimationFinished();
	}

	/**
	 * Stopping and forcing a reset makes the next setAnimation start from its first frame instead
	 * of blending into the old one.
	 */
	private static void portableReset(AnimationController<?> controller) {
		controller.stop();
		controller.forceAnimationReset();
	}

	private void portablePlay(AnimationController<?> controller, String animation, String loopMode) {
		// "LOOP", "HOLD" and "DEFAULT" map to the matching GeckoLib builders. Any other mode, such
		// as "PLAY_ONCE", plays once without holding.
		RawAnimation raw = switch (loopMode) {
			case "LOOP" -> RawAnimation.begin().thenLoop(animation);
			case "HOLD" -> RawAnimation.begin().thenPlayAndHold(animation);
			case "DEFAULT" -> RawAnimation.begin().thenPlay(animation);
			default -> RawAnimation.begin().then(animation, Animation.LoopType.PLAY_ONCE);
		};
		controller.setAnimation(raw);
	}

	/**
	 * While a procedure animation is requested, this controller stops so the two do not fight.
	 * Otherwise states are checked in a fixed priority order: dying, then two states using
	 * scurrying, then grab, then flying when not on the ground or when actually moving, and idle
	 * as the fallback.
	 */
	private PlayState movementPredicate(AnimationState<HornetHarbingerEntity> event) {
		if (!this.animationprocedure.equals("empty")) {
			return PlayState.STOP;
		}
		if (this.m_21224_()) {
			this.portablePlay(event.getController(), "animation.hornet.death", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		if (this.m_20072_()) {
			this.portablePlay(event.getController(), "animation.hornet.scurrying", "LOOP");
			return PlayState.CONTINUE;
		}
		if (this.m_6144_()) {
			this.portablePlay(event.getController(), "animation.hornet.scurrying", "LOOP");
			return PlayState.CONTINUE;
		}
		if (this.m_20142_()) {
			this.portablePlay(event.getController(), "animation.hornet.grab", "LOOP");
			return PlayState.CONTINUE;
		}
		if (this.m_20096_() == false) {
			this.portablePlay(event.getController(), "animation.hornet.flying", "LOOP");
			return PlayState.CONTINUE;
		}
		if (this.ultimateAnimationMoving(event.isMoving())) {
			this.portablePlay(event.getController(), "animation.hornet.flying", "LOOP");
			return PlayState.CONTINUE;
		}
		this.portablePlay(event.getController(), "animation.hornet.idle", "LOOP");
		return PlayState.CONTINUE;
	}

	private PlayState attackingPredicate(AnimationState<HornetHarbingerEntity> event) {
		// A swing is latched once when the attack progress first becomes positive. It stays active
		// for 7 game ticks: a swing at game time 1000 remains active until time 1007.
		if (this.m_21324_(event.getPartialTick()) > 0f && !this.swinging) {
			this.swinging = true;
			this.lastSwing = this.m_9236_().m_46467_();
		}
		if (this.swinging && this.lastSwing + 7L <= this.m_9236_().m_46467_()) {
			this.swinging = false;
		}
		// A sting already playing is allowed to finish before any new one starts. When it
		// finishes, the controller is reset so the next swing starts cleanly.
		if (this.portableAttackPlaying && !portableFinished(event.getController())) {
			return PlayState.CONTINUE;
		}
		else if (this.portableAttackPlaying) {
			this.portableAttackPlaying = false;
			portableReset(event.getController());
		}
		if (this.swinging) {
			this.portableAttackPlaying = true;
			portableReset(event.getController());
			this.portablePlay(event.getController(), "animation.hornet.sting", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		// Stopping when there is no swing lets the movement controller show without a sting
		// layered over it.
		return PlayState.STOP;
	}

	/**
	 * Last procedure animation the controller started, used to tell a new request apart from one
	 * still playing.
	 */
	private String portablePreviousProcedure = "empty";

	/**
	 * Moves through three states. An "empty" request resets and stops. A name different from the
	 * last one started is played once from the start. When the same animation finishes, the field
	 * is set back to "empty", which gives control back to movement.
	 */
	private PlayState procedurePredicate(AnimationState<HornetHarbingerEntity> event) {
		String requested = this.animationprocedure;
		if (requested.equals("empty")) {
			this.portablePreviousProcedure = "empty";
			portableReset(event.getController());
			return PlayState.STOP;
		}
		if (!requested.equals(this.portablePreviousProcedure)) {
			portableReset(event.getController());
			this.portablePlay(event.getController(), requested, "DEFAULT");
			this.portablePreviousProcedure = requested;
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
		// Each call advances the death counter. On the 20th call the entity is removed as killed,
		// which leaves time for the death animation to play.
		++this.f_20919_;
		if (this.f_20919_ == 20) {
			this.m_142687_(Entity.RemovalReason.KILLED);
		}
	}

	public String getSyncedAnimation() {
		return this.f_19804_.m_135370_(ANIMATION);
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		// In preview mode no gameplay controllers are added. A static preview has no controller at
		// all, and any other preview has one controller that loops the named animation or plays it
		// once and holds it.
		if (this.geckoPreviewActive()) {
			if (!this.geckoPreviewStatic()) {
				data.add(new AnimationController<>(this, "preview", 0, event -> event.setAndContinue(
						geckoPreviewOneShot
						? RawAnimation.begin().thenPlayAndHold(this.geckoPreviewAnimation)
						: RawAnimation.begin().thenLoop(this.geckoPreviewAnimation))));
			}
			return;
		}
		// All three gameplay controllers use a 5-tick transition and share the same particle
		// keyframe handler.
		data.add(new AnimationController<HornetHarbingerEntity>(this, "movement", 5, this::movementPredicate)
				.setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new AnimationController<HornetHarbingerEntity>(this, "attacking", 5, this::attackingPredicate)
				.setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new AnimationController<HornetHarbingerEntity>(this, "procedure", 5, this::procedurePredicate)
				.setParticleKeyframeHandler(this::spawnKeyframeParticle));
	}

	/**
	 * Shared across all hornets and safe for concurrent adds. It records effect strings already
	 * warned about, so each unknown effect is logged once per run.
	 */
	private static final Set<String> UNKNOWN_PARTICLE_EFFECTS =
			ConcurrentHashMap.newKeySet();

	private LivingEntity lastDeadAttackTarget;

	/**
	 * Consecutive ticks the current dead target has been seen dead; it is capped at 3.
	 */
	private int deadAttackTargetTicks;

	private void spawnKeyframeParticle(ParticleKeyframeEvent<HornetHarbingerEntity> event) {
		String effect = event.getKeyframeData().getEffect();
		// An effect string that does not parse gives null. A parsed id is only used if the
		// registry entry is a simple particle type, which can be spawned without extra data.
		ResourceLocation id = ResourceLocation.m_135820_(effect);
		if (id != null
				&& BuiltInRegistries.f_257034_.m_7745_(id) instanceof SimpleParticleType particle) {
			// One particle is spawned at the entity's mid-height with zero velocity.
			this.m_9236_().m_7106_(particle, this.m_20185_(), this.m_20186_() + this.m_20206_() * 0.5D,
					this.m_20189_(), 0.0D, 0.0D, 0.0D);
		} else if (UNKNOWN_PARTICLE_EFFECTS.add(effect)) {
			LanvirelMod.LOGGER.warn(
					"Particle keyframe effect \"{}\" in HornetHarbinger animations is not a registered particle id, so nothing is spawned",
					effect);
		}
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}

	private void clearInvalidAttackTarget() {
		LivingEntity target = this.m_5448_();
		// Creative or spectator players are dropped at once, and the dead-target tracking is
		// reset.
		if (target instanceof Player player && (player.m_7500_() || player.m_5833_())) {
			this.lastDeadAttackTarget = null;
			this.deadAttackTargetTicks = 0;
			this.m_6710_(null);
			return;
		}
		// A dying target is kept for a short grace period before it is cleared. If it is seen dead
		// for three straight server ticks, it goes 1, 2, 3 and the target is cleared on the third.
		// A different dead target restarts the count at zero.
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
		// A living target, or no target at all, resets the tracking so that a later death starts a
		// fresh count.
		this.lastDeadAttackTarget = null;
		this.deadAttackTargetTicks = 0;
	}
}
