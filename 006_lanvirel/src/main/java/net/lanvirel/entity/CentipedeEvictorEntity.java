/*
 * Defines a large hostile mob that climbs walls, plays GeckoLib animations, and filters and limits
 * incoming damage. On the server, each tick checks whether the attack target is still valid and
 * whether the mob touches a wall. It also records which target it faces, and it stores these
 * results as synced data so clients can read them. A procedure animation is requested through
 * setAnimation, which stores the clip name and bumps a sequence counter. On the client,
 * applyPortableBuiltinAnimation sees the new counter and hands the clip to the procedure
 * controller. Hits first pass a type filter in m_6469_ and then ultimateDamageHit's per-source
 * immunity windows, and m_6515_ caps the amount that gets through.
 */
package net.lanvirel.entity;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.lanvirel.LanvirelMod;
import net.lanvirel.client.animation.MovementSpeedController;
import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.procedures.CentipedeEvictorEntityIsHurtProcedure;
import net.lanvirel.procedures.CentipedeEvictorOnEntityTickUpdateProcedure;
import net.lanvirel.procedures.CentipedeEvictorOnInitialEntitySpawnProcedure;
import net.lanvirel.procedures.GlobalDamageImmunityProcedure;
import net.lanvirel.procedures.PlayerRangeProcedure;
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
import net.minecraft.world.entity.MoverType;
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
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.navigation.WallClimberNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.WebBlock;
import net.minecraft.world.level.block.state.BlockState;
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

/**
 * Three GeckoLib controllers drive the animations, unless a preview was configured before
 * registerControllers ran, in which case at most one preview controller is built.
 */
public class CentipedeEvictorEntity extends Monster implements GeckoPreviewEntity, GeoEntity, MovementAnimationAccess, IdleAnimationAccess {
	@Override
	public String geckoIdleAnimationName() {
		return "animation.centipedeevictor.idle";
	}
	/**
	 * When true, the preview controller plays its clip once and holds the last frame instead of
	 * looping it.
	 */
	private boolean geckoPreviewOneShot;
	@Override
	public void geckoSetPreviewOneShot(boolean once) {
		this.geckoPreviewOneShot = once;
	}
	/**
	 * Null means preview mode is off, an empty string means a static preview with no controller,
	 * and any other value is the clip that preview plays.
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
		// Null is stored as an empty string, so configuring with null still turns preview on, in
		// its static form.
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
	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.m_135353_(CentipedeEvictorEntity.class, EntityDataSerializers.f_135035_);
	/**
	 * Carries the procedure clip name from server to client, read only when PORT_BUILTIN_SEQUENCE
	 * changes; it is saved under "AnimationProcedure".
	 */
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.m_135353_(CentipedeEvictorEntity.class, EntityDataSerializers.f_135030_);
	/**
	 * Synced texture key, defaulting to "centipedeevictorboss" and saved under "Texture".
	 */
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.m_135353_(CentipedeEvictorEntity.class, EntityDataSerializers.f_135030_);
	/**
	 * Synced integer with default 0, saved and restored under "Dataevictor_limit".
	 */
	public static final EntityDataAccessor<Integer> DATA_evictor_limit = SynchedEntityData.m_135353_(CentipedeEvictorEntity.class, EntityDataSerializers.f_135028_);
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	private boolean swinging;
	private boolean lastloop;
	private long lastSwing;
	/**
	 * "empty" means no procedure clip. While it holds any other name, movementPredicate stops, and
	 * procedurePredicate plays the clip and resets this field to "empty" when it ends.
	 */
	public String animationprocedure = "empty";
	private String procedureControllerRequester = "";
	/**
	 * These three tick stamps use Long.MIN_VALUE to mean no movement has been recorded yet.
	 */
	private long ultimateLastMovementTick = Long.MIN_VALUE;
	private long ultimateLastFacingMovementTick = Long.MIN_VALUE;
	private long ultimateLastClimbMotionTick = Long.MIN_VALUE;
	/**
	 * Decides whether the scurrying clip should play, with grace periods so short pauses do not
	 * flicker to idle. If it stopped at tick 100 with no facing target, this returns true through
	 * tick 103 and false at 104. If a facing target exists during the first 10 stopped ticks, it
	 * stays true through tick 110.
	 */
	private boolean ultimateAnimationMoving(boolean reported) {
		if (this.m_6147_()) {
			if (ultimateActualMotion(reported, this.m_20185_() - this.f_19854_, this.m_20186_() - this.f_19855_, this.m_20189_() - this.f_19856_, true)) {
				this.ultimateLastClimbMotionTick = this.f_19797_;
				return true;
			}
			// While m_6147_ holds, motion seen in the last 3 ticks still counts as moving, so
			// pauses between climb steps keep the scurry clip.
			if (this.ultimateLastClimbMotionTick <= this.f_19797_ && this.ultimateLastClimbMotionTick >= this.f_19797_ - 3L)
				return true;
		} else {
			// Clearing the stamp off the wall stops an old climb from granting grace the next time
			// climbing starts.
			this.ultimateLastClimbMotionTick = Long.MIN_VALUE;
		}
		long tick = this.f_19797_;
		if (ultimateActualMotion(reported, this.m_20185_() - this.f_19854_, this.m_20186_() - this.f_19855_, this.m_20189_() - this.f_19856_, this.m_6147_())) {
			this.ultimateLastMovementTick = tick;
			if (this.ultimateFacingTarget() != null)
				this.ultimateLastFacingMovementTick = tick;
			return true;
		}
		// No recorded movement, or a counter lower than the stamp, counts as standing still
		// instead of giving a negative stop time.
		if (this.ultimateLastMovementTick == Long.MIN_VALUE || tick < this.ultimateLastMovementTick)
			return false;
		long stoppedFor = tick - this.ultimateLastMovementTick;
		// A target appearing while briefly stopped upgrades the pause to the 10-tick grace,
		// because the facing stamp then matches the movement stamp.
		if (stoppedFor <= 10L && this.ultimateFacingTarget() != null)
			this.ultimateLastFacingMovementTick = this.ultimateLastMovementTick;
		if (this.ultimateLastFacingMovementTick == this.ultimateLastMovementTick)
			return stoppedFor <= 10L;
		return stoppedFor <= 3L;
	}
	/**
	 * Compares the squared horizontal delta, plus the vertical part only when climbing, with
	 * 1.0E-6, roughly 0.001 blocks per tick. For example dx 0.0008 and dz 0 give 6.4E-7, which
	 * counts as still. Non-finite deltas never count as motion.
	 */
	private static boolean ultimateActualMotion(boolean reported, double dx, double dy, double dz, boolean climbing) {
		return Double.isFinite(dx) && Double.isFinite(dy) && Double.isFinite(dz)
				&& dx * dx + dz * dz + (climbing ? dy * dy : 0.0) > 1.0E-6;
	}
	/**
	 * Client-side spawn path; it ignores the packet contents and builds the entity from the
	 * registered CENTIPEDE_EVICTOR type.
	 */
	public CentipedeEvictorEntity(PlayMessages.SpawnEntity packet, Level world) {
		this(LanvirelModEntities.CENTIPEDE_EVICTOR.get(), world);
	}
	public CentipedeEvictorEntity(EntityType<CentipedeEvictorEntity> type, Level world) {
		super(type, world);
		this.f_21364_ = 100;
		this.m_21557_(false);
		m_274367_(0.6f);
	}
	@Override
	protected void m_8097_() {
		super.m_8097_();
	    this.f_19804_.m_135372_(SPIDER_WALL_CONTACT, false);
	    this.f_19804_.m_135372_(SPIDER_WALL_FACE, -1);
	    this.f_19804_.m_135372_(PORT_BUILTIN_SEQUENCE, 0);
		this.f_19804_.m_135372_(SHOOT, false);
		this.f_19804_.m_135372_(ULTIMATE_FACING_TARGET, -1);
		this.f_19804_.m_135372_(ANIMATION, "undefined");
		this.f_19804_.m_135372_(TEXTURE, "centipedeevictorboss");
		this.f_19804_.m_135372_(DATA_evictor_limit, 0);
	}
	/**
	 * Writing through synced data lets clients see a texture change, not just the server copy.
	 */
	public void setTexture(String texture) {
		this.f_19804_.m_135381_(TEXTURE, texture);
	}
	public String getTexture() {
		return this.f_19804_.m_135370_(TEXTURE);
	}
	@Override
	protected float m_6431_(Pose poseIn, EntityDimensions sizeIn) {
		return 0.8F;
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
		this.f_21346_.m_25352_(1, new NearestAttackableTargetGoal(this, RoachRiverspawnEntity.class, false, false));
		this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal(this, MaggotLarvaeEntity.class, false, false));
		this.f_21346_.m_25352_(3, new NearestAttackableTargetGoal(this, Player.class, false, false));
		this.f_21346_.m_25352_(4, new HurtByTargetGoal(this).m_26044_());
		this.f_21345_.m_25352_(5, new MeleeAttackGoal(this, 1.4, true) {
			@Override
			protected double m_6639_(LivingEntity entity) {
				return 30.25;
			}

			@Override
			public boolean m_8036_() {
				double x = CentipedeEvictorEntity.this.m_20185_();
				double y = CentipedeEvictorEntity.this.m_20186_();
				double z = CentipedeEvictorEntity.this.m_20189_();
				Entity entity = CentipedeEvictorEntity.this;
				Level world = CentipedeEvictorEntity.this.m_9236_();
				return super.m_8036_() && PlayerRangeProcedure.execute(entity);
			}

			@Override
			public boolean m_8045_() {
				double x = CentipedeEvictorEntity.this.m_20185_();
				double y = CentipedeEvictorEntity.this.m_20186_();
				double z = CentipedeEvictorEntity.this.m_20189_();
				Entity entity = CentipedeEvictorEntity.this;
				Level world = CentipedeEvictorEntity.this.m_9236_();
				return super.m_8045_() && PlayerRangeProcedure.execute(entity);
			}
		});
		this.f_21345_.m_25352_(6, new MeleeAttackGoal(this, 1.4, true) {
			@Override
			protected double m_6639_(LivingEntity entity) {
				return 16.0;
			}
		});
		this.f_21345_.m_25352_(7, new MoveBackToVillageGoal(this, 0.6, false));
		this.f_21345_.m_25352_(8, new RandomStrollGoal(this, 1.5));
		this.f_21345_.m_25352_(9, new FloatGoal(this));
	}

	@Override
	public MobType m_6336_() {
		return MobType.f_21642_;
	}
	@Override
	public SoundEvent m_7515_() {
		// Each sound is looked up by id in the Forge registry on every call.
		return (SoundEvent) ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("lanvirel:heartbeats"));
	}

	@Override
	public SoundEvent m_7975_(DamageSource ds) {
		return (SoundEvent) ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("lanvirel:creepy_arthropod_large"));
	}
	@Override
	public SoundEvent m_5592_() {
		return (SoundEvent) ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.generic.death"));
	}
	@Override
	public boolean m_6469_(DamageSource source, float amount) {
		CentipedeEvictorEntityIsHurtProcedure.execute(this.m_9236_(), this.m_20185_(), this.m_20186_(), this.m_20189_(), this, source.m_7639_());
		if (source.m_276093_(DamageTypes.f_268631_))
			return false;
		if (source.m_7640_() instanceof ThrownPotion || source.m_7640_() instanceof AreaEffectCloud)
			return false;
		if (source.m_276093_(DamageTypes.f_268671_))
			return false;
		if (source.m_276093_(DamageTypes.f_268585_))
			return false;
		if (source.m_276093_(DamageTypes.f_268450_))
			return false;
		return ultimateDamageHit(source, amount);
	}
	@Override
	public SpawnGroupData m_6518_(ServerLevelAccessor world, DifficultyInstance difficulty, MobSpawnType reason, @Nullable SpawnGroupData livingdata, @Nullable CompoundTag tag) {
		SpawnGroupData retval = super.m_6518_(world, difficulty, reason, livingdata, tag);
		CentipedeEvictorOnInitialEntitySpawnProcedure.execute(this);
		return retval;
	}
	@Override
	public void m_7380_(CompoundTag compound) {
		super.m_7380_(compound);
		compound.m_128359_("Texture", this.getTexture());
		compound.m_128405_("Dataevictor_limit", this.f_19804_.m_135370_(DATA_evictor_limit));
		compound.m_128359_("AnimationProcedure", this.f_19804_.m_135370_(ANIMATION));
	}
	@Override
	public void m_7378_(CompoundTag compound) {
		super.m_7378_(compound);
		if (compound.m_128441_("Texture"))
			this.setTexture(compound.m_128461_("Texture"));
		if (compound.m_128441_("AnimationProcedure"))
			this.f_19804_.m_135381_(ANIMATION, compound.m_128461_("AnimationProcedure"));
		if (compound.m_128441_("Dataevictor_limit"))
			this.f_19804_.m_135381_(DATA_evictor_limit, compound.m_128451_("Dataevictor_limit"));
	}
	@Override
	public void m_6075_() {
		if (!this.m_9236_().m_5776_())
			this.clearInvalidAttackTarget();
		super.m_6075_();
		if (!this.m_9236_().m_5776_()) {
			LivingEntity attackTarget = this.m_5448_();
			// A target more than 1 block below blocks climbing. With the mob at y 64 and the
			// target at 62.5, the test 62.5 >= 63 fails, so contact is cleared and the mob does
			// not climb away from a target beneath it.
			boolean targetWithinClimbHeight = attackTarget == null || !attackTarget.m_6084_()
					|| attackTarget.m_20186_() >= this.m_20186_() - 1.0;
			// Contact starts when f_19862_ is set. It is kept only while an earlier contact still
			// finds a wall within reach and m_20096_ is false, and it is always dropped while
			// m_20159_ holds.
			this.f_19804_.m_135381_(SPIDER_WALL_CONTACT, (this.f_19862_
					|| this.f_19804_.m_135370_(SPIDER_WALL_CONTACT) && !this.m_20096_() && this.findSpiderWallContact() != null)
					&& !this.m_20159_() && targetWithinClimbHeight);
			// The last synced face is passed as preferred, so the reported face does not switch
			// between two walls that are both in reach.
			SpiderWallContact face = this.f_19804_.m_135370_(SPIDER_WALL_CONTACT)
					? this.findSpiderWallContact(this.syncedSpiderWallFace()) : null;
			this.f_19804_.m_135381_(SPIDER_WALL_FACE, face == null ? -1 : face.direction().ordinal());
		}
		// Only clients pick up procedure requests; the server already set animationprocedure in
		// setAnimation.
		if (this.m_9236_().m_5776_()) {
			this.applyPortableControllerAnimations();
			this.applyPortableBuiltinAnimation();
		}
		// The tick procedure runs on both sides, after the wall and animation updates.
		CentipedeEvictorOnEntityTickUpdateProcedure.execute(this.m_9236_(), this.m_20185_(), this.m_20186_(), this.m_20189_(), this);
		this.m_6210_();
	}
	@Override
	public EntityDimensions m_6972_(Pose pose) {
		return super.m_6972_(pose).m_20388_(1.95f);
	}
	@Override
	public void m_8107_() {
		super.m_8107_();
		this.ultimateUpdateTargetFacing();
	}
	public static void init() {
	}
	public static AttributeSupplier.Builder createAttributes() {
		AttributeSupplier.Builder builder = Mob.m_21552_();
		builder = builder.m_22268_(Attributes.f_22279_, 0.25);
		builder = builder.m_22268_(Attributes.f_22276_, 350);
		builder = builder.m_22268_(Attributes.f_22284_, 8);
		builder = builder.m_22268_(Attributes.f_22281_, 15);
		builder = builder.m_22268_(Attributes.f_22277_, 50);
		builder = builder.m_22268_(Attributes.f_22278_, 0.5);
		builder = builder.m_22268_(Attributes.f_22282_, 0.5);
		return builder;
	}
	/**
	 * Holds the controller slot that last set a procedure clip; setControllerAnimation uses it so
	 * another slot's "empty" request cannot cancel it.
	 */
	private String portableProcedureOwner = "";
	/**
	 * A counter raised on every accepted setAnimation. A change, not its value, tells clients to
	 * restart the clip, so wrapping past the integer range is harmless.
	 */
	private static final EntityDataAccessor<Integer> PORT_BUILTIN_SEQUENCE =
	        SynchedEntityData.m_135353_(CentipedeEvictorEntity.class, EntityDataSerializers.f_135028_);
	/**
	 * Holds the last counter value this client acted on.
	 */
	private int portableBuiltinReceived;
	/**
	 * Holds the tick of the last setAnimation call, with Integer.MIN_VALUE meaning none yet.
	 */
	private int portableBuiltinLastRequest = Integer.MIN_VALUE;
	private boolean portableAttackPlaying;

	/**
	 * Picks up the synced procedure animation whenever the synced sequence
	 * counter changes.
	 */
	public void applyPortableBuiltinAnimation() {
		// Resetting portablePreviousProcedure makes procedurePredicate restart the clip even when
		// the same name is requested again.
		int sequence = this.f_19804_.m_135370_(PORT_BUILTIN_SEQUENCE);
		if (sequence != this.portableBuiltinReceived) {
			this.portableBuiltinReceived = sequence;
			this.animationprocedure = this.f_19804_.m_135370_(ANIMATION);
			this.portablePreviousProcedure = "empty";
		}
	}

	/**
	 * Null, blank and "undefined" become "empty". A request equal to the current clip made one
	 * tick or less after the previous call is ignored apart from refreshing the stamp, so a clip
	 * requested every tick does not restart. For example, "roar" at tick 50 then at 51 is skipped,
	 * while a third call at 53 (difference 2) restarts it.
	 */
	public void setAnimation(String animation) {
		// Cleared here because direct calls have no owner; setControllerAnimation sets the owner
		// again after calling this.
		this.portableProcedureOwner = "";
		if (animation == null || animation.isBlank() || animation.equals("undefined"))
			animation = "empty";
		if (animation.equals(this.animationprocedure) && this.portableBuiltinLastRequest != Integer.MIN_VALUE
				&& this.f_19797_ - this.portableBuiltinLastRequest <= 1) {
			this.portableBuiltinLastRequest = this.f_19797_;
			return;
		}
		this.portableBuiltinLastRequest = this.f_19797_;
		this.animationprocedure = animation;
		this.portablePreviousProcedure = "empty";
		this.f_19804_.m_135381_(ANIMATION, animation);
		this.f_19804_.m_135381_(PORT_BUILTIN_SEQUENCE, this.f_19804_.m_135370_(PORT_BUILTIN_SEQUENCE) + 1);
	}

	private void applyPortableControllerAnimations() {
	}

	/**
	 * Every controller name falls to the same branch. An "empty" request from a named slot is
	 * ignored unless that slot set the current clip, while a null or blank slot can always clear
	 * it.
	 */
	public void setControllerAnimation(String controller, String animation) {
		if (animation == null || animation.isBlank())
			animation = "empty";
		String slot = controller == null ? "" : controller;
		switch (slot) {
			default -> {
				if ("empty".equals(animation) && !slot.isBlank() && !slot.equals(this.portableProcedureOwner))
					return;
				this.setAnimation(animation);
				this.portableProcedureOwner = slot;
			}
		}
	}

	/**
	 * The controller name is not used to choose a result; the current procedure clip is returned
	 * for every name, null included.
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

	/**
	 * Stopping and then forcing a reset makes the next setAnimation start from the first frame
	 * instead of blending from the old state.
	 */
	private static void portableReset(AnimationController<?> controller) {
		controller.stop();
		controller.forceAnimationReset();
	}

	/**
	 * LOOP, HOLD and DEFAULT map to the matching builder calls. Any other mode, such as the
	 * "PLAY_ONCE" passed in this class, plays once through the explicit loop type.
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
	 * A procedure clip suppresses this controller. Otherwise the order is death, then m_20072_,
	 * then real movement, then idle.
	 */
	private PlayState movementPredicate(AnimationState<CentipedeEvictorEntity> event) {
		if (!this.animationprocedure.equals("empty"))
			return PlayState.STOP;
		if (this.m_21224_()) {
			this.portablePlay(event.getController(), "animation.centipedeevictor.death", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		if (this.m_20072_()) {
			this.portablePlay(event.getController(), "animation.centipedeevictor.scurrying", "LOOP");
			return PlayState.CONTINUE;
		}
		if (this.ultimateAnimationMoving(event.isMoving())) {
			this.portablePlay(event.getController(), "animation.centipedeevictor.scurrying", "LOOP");
			return PlayState.CONTINUE;
		}
		this.portablePlay(event.getController(), "animation.centipedeevictor.idle", "LOOP");
		return PlayState.CONTINUE;
	}
	/**
	 * A positive m_21324_ latches a swing for 7 game-time ticks. If it first goes positive at time
	 * 1000, the swing flag clears at 1007. An attack clip that has started plays to its end before
	 * another swing can restart it.
	 */
	private PlayState attackingPredicate(AnimationState<CentipedeEvictorEntity> event) {
		if (this.m_21324_(event.getPartialTick()) > 0 && !this.swinging) {
			this.swinging = true;
			this.lastSwing = this.m_9236_().m_46467_();
		}
		if (this.swinging && this.lastSwing + 7 <= this.m_9236_().m_46467_())
			this.swinging = false;
		// While the attack clip runs, this returns early, so a new swing cannot cut it off.
		if (this.portableAttackPlaying && !portableFinished(event.getController()))
			return PlayState.CONTINUE;
		if (this.portableAttackPlaying) {
			this.portableAttackPlaying = false;
			portableReset(event.getController());
		}
		if (this.swinging) {
			this.portableAttackPlaying = true;
			portableReset(event.getController());
			this.portablePlay(event.getController(), "animation.centipedeevictor.attacking", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		return PlayState.STOP;
	}
	/**
	 * Holds the clip procedurePredicate last started, so it can tell a new request from one that
	 * is already playing.
	 */
	private String portablePreviousProcedure = "empty";

	/**
	 * A new or changed request resets the controller and plays the clip once. When it finishes,
	 * the request is cleared to "empty", which also lets movementPredicate run again.
	 */
	private PlayState procedurePredicate(AnimationState<CentipedeEvictorEntity> event) {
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
		++this.f_20919_;
		if (this.f_20919_ == 20) {
			this.m_142687_(Entity.RemovalReason.KILLED);
		}
	}

	/**
	 * Reads the synced value, which can differ from animationprocedure after the procedure
	 * controller has cleared its local copy.
	 */
	public String getSyncedAnimation() {
		return this.f_19804_.m_135370_(ANIMATION);
	}
	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		if (this.geckoPreviewActive()) {
			if (!this.geckoPreviewStatic())
				data.add(new MovementSpeedController<>(this, "preview", 0, e -> e.setAndContinue(this.geckoPreviewOneShot
						? RawAnimation.begin().thenPlayAndHold(this.geckoPreviewAnimation)
						: RawAnimation.begin().thenLoop(this.geckoPreviewAnimation))));
			return;
		}
		data.add(new MovementSpeedController<>(this, "movement", 4, this::movementPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new MovementSpeedController<>(this, "attacking", 4, this::attackingPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new MovementSpeedController<>(this, "procedure", 4, this::procedurePredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
	}

	/**
	 * Static, so each unknown effect name is logged once for the whole run, however many of these
	 * mobs play it.
	 */
	private static final Set<String> UNKNOWN_PARTICLE_EFFECTS = ConcurrentHashMap.newKeySet();

	/**
	 * The keyframe effect is parsed as a resource id. Only a registered simple particle is
	 * spawned, once at half the entity's height with zero velocity. Anything else is warned about
	 * the first time it appears.
	 */
	private void spawnKeyframeParticle(ParticleKeyframeEvent<CentipedeEvictorEntity> event) {
		String effect = event.getKeyframeData().getEffect();
		ResourceLocation id = ResourceLocation.m_135820_(effect);
		if (id != null && BuiltInRegistries.f_257034_.m_7745_(id) instanceof SimpleParticleType particle)
			this.m_9236_().m_7106_(particle, this.m_20185_(), this.m_20186_() + this.m_20206_() * 0.5, this.m_20189_(), 0.0, 0.0, 0.0);
		else if (UNKNOWN_PARTICLE_EFFECTS.add(effect))
			LanvirelMod.LOGGER.warn("Particle keyframe effect \"{}\" in CentipedeEvictor animations is not a registered particle id, so nothing is spawned", effect);
	}
	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}
	/**
	 * Holds the entity id of the target being faced, with -1 for none. The server writes it and
	 * both sides read it.
	 */
	private static final EntityDataAccessor<Integer> ULTIMATE_FACING_TARGET = SynchedEntityData.m_135353_(
			CentipedeEvictorEntity.class, EntityDataSerializers.f_135028_);

	/**
	 * Runs on the server only, and writes the synced id only when it changes, so unchanged ids
	 * cause no new sync.
	 */
	private void ultimateUpdateTargetFacing() {
		if (this.m_9236_().m_5776_())
			return;
		LivingEntity target = this.m_5448_();
		boolean allowed = target != null && target.m_6084_() && this.m_6084_() && !this.m_5803_() && !this.m_20159_();
		int id = allowed ? target.m_19879_() : -1;
		if (this.f_19804_.m_135370_(ULTIMATE_FACING_TARGET) != id)
			this.f_19804_.m_135381_(ULTIMATE_FACING_TARGET, id);
	}
	/**
	 * Resolves the synced id in the local level and returns null when the id is -1, the entity is
	 * missing or not alive, or this mob is in one of the excluded states.
	 */
	public LivingEntity ultimateFacingTarget() {
		if (!this.m_6084_() || this.m_5803_() || this.m_20159_())
			return null;
		Entity target = this.m_9236_().m_6815_(this.f_19804_.m_135370_(ULTIMATE_FACING_TARGET));
		return target instanceof LivingEntity living && living.m_6084_() ? living : null;
	}
	private long ultimateVisualYawTick = Long.MIN_VALUE;
	private float ultimateVisualYawPrevious;
	private float ultimateVisualYawCurrent;
	/**
	 * Produces a render yaw that turns toward the facing target at no more than 70 degrees per
	 * second, which is 3.5 degrees per tick, and blends within the tick by partial. From previous
	 * 0 toward desired 90, current becomes 3.5, and partial 0.5 returns 1.75. In excluded states
	 * it returns the baseline and resets, so the next sample starts again from the baseline.
	 */
	public float ultimateSampleVisualYaw(float partial, float baseline) {
		if (!this.m_6084_() || this.m_5803_() || this.m_20159_()) {
			this.ultimateVisualYawTick = Long.MIN_VALUE;
			return baseline;
		}
		if (!Float.isFinite(baseline))
			baseline = 0.0F;
		long now = this.f_19797_;
		long elapsed = now - this.ultimateVisualYawTick;
		float rate = 70.0F;
		if (!Float.isFinite(rate) || rate <= 0.0F)
			rate = 180.0F;
		// The first sample, or a counter that went backwards, seeds the start from the baseline.
		if (this.ultimateVisualYawTick == Long.MIN_VALUE || elapsed < 0L) {
			this.ultimateVisualYawPrevious = Mth.m_14177_(baseline);
			elapsed = 1L;
		} else if (elapsed > 0L) {
			this.ultimateVisualYawPrevious = this.ultimateVisualYawCurrent;
			elapsed = 1L;
		}
		// The target yaw is recomputed once per tick; later frames in the same tick only
		// interpolate.
		if (this.ultimateVisualYawTick != now) {
			float desired = this.f_20883_;
			LivingEntity target = this.ultimateFacingTarget();
			boolean facing = false;
			if (target != null) {
				double dx = target.m_20185_() - this.m_20185_();
				double dz = target.m_20189_() - this.m_20189_();
				if (dx * dx + dz * dz > 1.0E-10) {
					// atan2(-dx, dz) gives 0 degrees for a target straight along +z, and 90
					// degrees for one along -x (dx -1, dz 0).
					desired = (float) Math.toDegrees(Math.atan2(-dx, dz));
					facing = true;
				}
			}
			if (!Float.isFinite(desired))
				desired = baseline;
			float limit = rate / 20.0F * elapsed;
			this.ultimateVisualYawCurrent = Mth.m_14177_(this.ultimateVisualYawPrevious
					+ Mth.m_14036_(Mth.m_14177_(desired - this.ultimateVisualYawPrevious), -limit, limit));
			this.ultimateVisualYawTick = now;
		}
		if (!Float.isFinite(partial))
			partial = 0.0F;
		return Mth.m_14177_(this.ultimateVisualYawPrevious + Mth.m_14177_(this.ultimateVisualYawCurrent - this.ultimateVisualYawPrevious)
				* Mth.m_14036_(partial, 0.0F, 1.0F));
	}
	@Override
	public void m_7601_(BlockState state, Vec3 multiplier) {
		if (state.m_60734_() instanceof WebBlock)
			return;
		super.m_7601_(state, multiplier);
	}
	/**
	 * The immunity procedure's result is rounded and clamped to 0 to 12000 ticks, so 25.6 gives
	 * 26. A non-finite result falls back to 10.
	 */
	private int ultimateDamageTicks(double damageamount, DamageSource source) {
		Entity sourceentity = source == null ? null : source.m_7639_();
		double duration = GlobalDamageImmunityProcedure.execute(this, sourceentity, damageamount);
		return Double.isFinite(duration) ? (int) Math.max(0, Math.min(12000, Math.round(duration))) : 10;
	}
	/**
	 * Holds one damage-immunity timer: the game time when it expires and the last hit amount seen
	 * in it.
	 */
	private static final class DamageImmunityWindow {
		long expiresAt;
		float lastHit;
	}
	private final DamageImmunityWindow sourcedDamageWindow = new DamageImmunityWindow();
	private final DamageImmunityWindow unsourcedDamageWindow = new DamageImmunityWindow();
	private DamageImmunityWindow currentDamageWindow;
	/**
	 * Hits with an attacker and hits without one keep separate immunity, so one kind cannot block
	 * the other. The chosen window's remaining time is loaded into f_19802_ with 10 added (30
	 * ticks left gives 40), which matches the "before <= 10" freshness test. After a fresh hit,
	 * the procedure's duration replaces the inherited timer.
	 */
	private boolean ultimateDamageHit(DamageSource source, float amount) {
		if (this.m_9236_().m_5776_())
			return super.m_6469_(source, amount);
		DamageImmunityWindow window = source.m_7639_() == null ? this.unsourcedDamageWindow : this.sourcedDamageWindow;
		DamageImmunityWindow previousWindow = this.currentDamageWindow;
		int previousTimer = this.f_19802_;
		float previousHit = this.f_20898_;
		long now = this.m_9236_().m_46467_();
		if (window != previousWindow) {
			long remaining = Math.min(12000L, window.expiresAt - now);
			this.f_19802_ = remaining > 0L ? (int) remaining + 10 : 0;
			this.f_20898_ = window.lastHit;
		}
		this.currentDamageWindow = window;
		try {
			int before = this.f_19802_;
			float healthBefore = this.m_21223_();
			boolean fresh = before <= 10 || source.m_269533_(DamageTypeTags.f_273918_);
			boolean accepted = super.m_6469_(source, amount);
			// The timer must have risen above 10 on this hit and either been accepted or have
			// changed, which marks it as a new hit and not one absorbed during immunity.
			if (fresh && this.f_19802_ > 10 && (accepted || this.f_19802_ != before)) {
				double damageamount = Math.max(0.0, (double) healthBefore - this.m_21223_());
				int duration = this.ultimateDamageTicks(damageamount, source);
				// A duration of 0 leaves the timer at 0, so the very next hit is fresh again.
				this.f_19802_ = duration == 0 ? 0 : duration + 10;
				window.expiresAt = now + duration;
			}
			// The last hit amount is stored even for rejected hits, so the next switch back to
			// this window restores the current value.
			window.lastHit = this.f_20898_;
			return accepted;
		} finally {
			// When this call is nested inside a hit using the other window, the outer hit's timer
			// and last hit amount are restored so it continues unchanged.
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
	 * Limits a single hit to 60 plus the current absorption value. For example, 100 with
	 * absorption 10 becomes 70, and 50 stays 50. Amounts of 1.0E9 or more, one listed damage type,
	 * and zero, negative or non-finite amounts pass through unchanged.
	 */
	public float ultimateApplyDamageCap(float reduced, DamageSource source) {
		if (reduced >= 1.0E9F || source != null && source.m_276093_(DamageTypes.f_286979_))
			return reduced;
		Entity sourceentity = source == null ? null : source.m_7639_();
		if (reduced <= 0.0F || !Float.isFinite(reduced))
			return reduced;
		double absorption = Math.max(0.0F, this.m_6103_());
		double damageamount = Math.max(0.0, reduced - absorption);
		if (damageamount <= 0.0)
			return reduced;
		double cap = 60.0;
		if (!Double.isFinite(cap))
			return reduced;
		return (float) Math.min(reduced, Math.max(0.0, cap) + absorption);
	}
	@Override
	protected float m_6515_(DamageSource source, float amount) {
		return this.ultimateApplyDamageCap(super.m_6515_(source, amount), source);
	}
	@Override
	public double movementAnimationMultiplier(String clip) {
		if (clip == null || this.geckoPreviewActive())
			return Double.NaN;
		if ("animation.centipedeevictor.scurrying".equals(clip))
			return MovementAnimationAccess.factor(this.m_20185_() - this.f_19854_, this.m_20186_() - this.f_19855_, this.m_20189_() - this.f_19856_, this.m_6147_(), 5.0, 0.0, 1.4);
		return Double.NaN;
	}
	/**
	 * Holds the server-computed wall contact that m_6147_, the climbing steer and the wall pose
	 * read.
	 */
	private static final EntityDataAccessor<Boolean> SPIDER_WALL_CONTACT =
	        SynchedEntityData.m_135353_(CentipedeEvictorEntity.class, EntityDataSerializers.f_135035_);
	@Override
	public boolean m_6147_() {
	    return super.m_6147_()
	            || !this.m_20159_() && this.f_19804_.m_135370_(SPIDER_WALL_CONTACT);
	}
	/**
	 * Checked once when the class loads. With the awcapi mod present, both the wall pose and the
	 * custom wall steering here are turned off.
	 */
	private static final boolean HAS_AWC_WALL_POSE_API = ModList.get().isLoaded("awcapi");
	public boolean isSpiderWallPoseActive() {
	    return !HAS_AWC_WALL_POSE_API
	            && this.isUsingSpiderWallClimb();
	}
	private static final EntityDataAccessor<Integer> SPIDER_WALL_FACE =
	        SynchedEntityData.m_135353_(CentipedeEvictorEntity.class, EntityDataSerializers.f_135028_);
	/**
	 * A stored index of -1 means no wall face and returns null.
	 */
	public Direction syncedSpiderWallFace() {
	    int index = this.f_19804_.m_135370_(SPIDER_WALL_FACE);
	    return index < 0 ? null : Direction.m_122376_(index);
	}
	public record SpiderWallContact(Direction direction, double gap) {}
	public SpiderWallContact findSpiderWallContact() {
	    return this.findSpiderWallContact(null);
	}
	/**
	 * Sweeps the box 0.125 outward in each horizontal direction and measures how far it can move
	 * before hitting blocks. The preferred face wins as soon as it is within reach; otherwise the
	 * smallest gap below 0.125 wins. With north at 0.05, east at 0.02 and north preferred, north
	 * is returned; with no preference, east is returned. A gap equal to the reach means no wall.
	 */
	public SpiderWallContact findSpiderWallContact(Direction preferred) {
	    AABB box = this.m_20191_();
	    Level level = this.m_9236_();
	    double reach = 0.125D;
	    double nearest = reach;
	    Direction wall = null;
	    for (Direction direction : Direction.Plane.HORIZONTAL) {
	        AABB probe = box.m_82363_(direction.m_122429_() * reach, 0.0D, direction.m_122431_() * reach);
	        double gap = Math.abs(Shapes.m_193135_(
                direction.m_122434_(),
                box,
                level.m_186434_(this, probe),
                direction.m_122421_().m_122540_() * reach));
	        if (direction == preferred && gap < reach)
	            return new SpiderWallContact(direction, gap);
	        if (gap < nearest) {
	            nearest = gap;
	            wall = direction;
	        }
	    }
	    return wall == null ? null : new SpiderWallContact(wall, nearest);
	}
	public boolean isUsingSpiderWallClimb() {
	    return this.m_6084_()
	            && !this.m_20159_()
	            && this.f_19804_.m_135370_(SPIDER_WALL_CONTACT);
	}
	/**
	 * Moves the mob along the wall face it touches instead of using normal travel. The look vector
	 * loses its component into the wall. A living target above shifts it upward, and the step is
	 * scaled to at most 0.2 per tick. With an east wall, look (0.6, 0, 0.8) and a target above,
	 * the tangent becomes (0, 0.25, 0.52), length 0.577, and the step is about (push, 0.087,
	 * 0.18).
	 */
	private boolean steerAlongSpiderWall(Vec3 input) {
	    if (HAS_AWC_WALL_POSE_API
	            || !this.m_21515_()
	            || this.m_20096_()
	            || this.m_20160_()
	            || this.m_20069_()
	            || this.m_20077_()
	            || this.m_21255_()
	            || !this.isUsingSpiderWallClimb())
	        return false;
	    // Input magnitude is capped at 1, so diagonal input cannot make the step faster than
	    // straight input.
	    double drive = Math.min(1.0D, Math.hypot(input.f_82479_, input.f_82481_));
	    double speed = Math.min(0.2D, this.m_6113_() * drive);
	    if (speed < 0.001D)
	        return false;
	    SpiderWallContact contact = this.findSpiderWallContact();
	    if (contact == null)
	        return false;
	    Direction wall = contact.direction();
	    Vec3 look = this.m_20252_(1.0F);
	    double tangentX = wall.m_122429_() == 0 ? look.f_82479_ : 0.0D;
	    double tangentZ = wall.m_122431_() == 0 ? look.f_82481_ : 0.0D;
	    double tangentY = look.f_82480_;
	    LivingEntity target = this.m_5448_();
	    if (target != null
	            && target.m_6084_()
	            && target.m_20186_() > this.m_20186_()) {
	        tangentX *= 0.65D;
	        tangentZ *= 0.65D;
	        tangentY += 0.25D;
	    }
	    double tangentLength = Math.sqrt(tangentX * tangentX + tangentY * tangentY + tangentZ * tangentZ);
	    // Lengths below 0.1 are treated as 0.1, so a nearly flat tangent cannot blow the factor
	    // up.
	    double factor = speed / Math.max(0.1D, tangentLength);
	    // Pushing into the wall by the measured gap plus 0.01 keeps the box touching it, so
	    // contact is found again on the next tick.
	    double contactPush = contact.gap() + 0.01D;
	    this.m_183634_();
	    this.m_6478_(MoverType.SELF, new Vec3(
	            tangentX * factor + wall.m_122429_() * contactPush,
	            tangentY * factor,
	            tangentZ * factor + wall.m_122431_() * contactPush));
	    // The stored velocity is cleared because this method moves the mob directly, and leftover
	    // velocity would add a second movement.
	    this.m_20256_(Vec3.f_82478_);
	    this.m_267651_(true);
	    return true;
	}
	@Override
	public void m_7023_(Vec3 input) {
	    if (!this.steerAlongSpiderWall(input))
	        super.m_7023_(input);
	}
	private LivingEntity lastDeadAttackTarget;
	private int deadAttackTargetTicks;
	/**
	 * Runs on the server before each tick. A player target for which m_7500_ or m_5833_ holds is
	 * dropped at once. A target for which m_21224_ holds is dropped on the third tick in a row it
	 * is seen that way. A different target, or a valid one, restarts that count.
	 */
	private void clearInvalidAttackTarget() {
	    LivingEntity target = this.m_5448_();
	    if (target instanceof Player player && (player.m_7500_() || player.m_5833_())) {
	        this.lastDeadAttackTarget = null;
	        this.deadAttackTargetTicks = 0;
	        this.m_6710_(null);
	    } else if (target != null && target.m_21224_()) {
	        if (target != this.lastDeadAttackTarget) {
	            this.lastDeadAttackTarget = target;
	            this.deadAttackTargetTicks = 0;
	        }
	        if (this.deadAttackTargetTicks < 3)
	            this.deadAttackTargetTicks++;
	        if (this.deadAttackTargetTicks >= 3)
	            this.m_6710_(null);
	    } else {
	        this.lastDeadAttackTarget = null;
	        this.deadAttackTargetTicks = 0;
	    }
	}
}
