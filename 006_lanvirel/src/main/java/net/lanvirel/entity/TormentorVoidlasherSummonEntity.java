/*
 * Defines a flying, GeckoLib-animated monster with one extra attack hitbox part. Damage arrives
 * through m_6469_, which drops a fixed list of damage types and passes the rest to
 * ultimateDamageHit; that method keeps separate immunity windows for hits with and without an
 * attacking entity, and m_6515_ caps each hit at 40 plus absorption. Hits on the hitbox part are
 * scaled and sent back through the same m_6469_ path by ultimateHurtBonus. Animation requests made
 * with setAnimation are synced as a clip name plus a sequence counter, copied into
 * animationprocedure on the client, and read by three controllers that take turns. A synced target
 * id drives a turn-rate-limited visual yaw, and external procedures run on spawn, tick, hurt and
 * death.
 */
package net.lanvirel.entity;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.lanvirel.LanvirelMod;
import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.procedures.BossDeathProcedure;
import net.lanvirel.procedures.GlobalDamageImmunityProcedure;
import net.lanvirel.procedures.TormentorVoidlasherSummonEntityDiesProcedure;
import net.lanvirel.procedures.TormentorVoidlasherSummonEntityIsHurtProcedure;
import net.lanvirel.procedures.TormentorVoidlasherSummonOnEntityTickUpdateProcedure;
import net.lanvirel.procedures.TormentorVoidlasherSummonOnInitialEntitySpawnProcedure;
import net.lanvirel.procedures.VoidlasherNaturalSpawnProcedure;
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
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.entity.PartEntity;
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

public class TormentorVoidlasherSummonEntity extends Monster implements GeckoPreviewEntity, GeoEntity, AttackboxDimensions, IdleAnimationAccess {
	/**
	 * Same looping clip that movementPredicate falls back to when no other state applies.
	 */
	@Override public String geckoIdleAnimationName() {
		return "animation.dvl.aggressivefly";
	}

/**
 * When true, the preview controller plays the clip once and holds its last frame instead of
 * looping it; read when the preview controller is built in registerControllers.
 */
private boolean geckoPreviewOneShot;

	@Override
	public void geckoSetPreviewOneShot(boolean once) {
		this.geckoPreviewOneShot = once;
	}

	/**
	 * Three states: null means no preview, so the normal controllers are registered; "" means a
	 * static preview with no controller at all; any other string is the clip the preview
	 * controller plays.
	 */
	private String geckoPreviewAnimation = null;
	private float geckoPreviewScale = 1f;

	@Override
	public void geckoSetPreviewScale(float scale) {
		this.geckoPreviewScale = scale;
	}

	public float geckoPreviewScale() {
		return this.geckoPreviewScale;
	}

	@Override
	public void geckoPreviewConfigure(String animation) {
		// A null clip maps to "", so configuring with null still turns preview on, as a static
		// pose.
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
	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.m_135353_(TormentorVoidlasherSummonEntity.class, EntityDataSerializers.f_135035_);
	/**
	 * Carries the procedure clip name from server to clients; it only replays on a client when
	 * PORT_BUILTIN_SEQUENCE also changes.
	 */
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.m_135353_(TormentorVoidlasherSummonEntity.class, EntityDataSerializers.f_135030_);
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.m_135353_(TormentorVoidlasherSummonEntity.class, EntityDataSerializers.f_135030_);
	/**
	 * This value and DATA_attacktimer are synced and persisted in NBT under "Datacurrentattack"
	 * and "Dataattacktimer".
	 */
	public static final EntityDataAccessor<String> DATA_currentattack = SynchedEntityData.m_135353_(TormentorVoidlasherSummonEntity.class, EntityDataSerializers.f_135030_);
	public static final EntityDataAccessor<Integer> DATA_attacktimer = SynchedEntityData.m_135353_(TormentorVoidlasherSummonEntity.class, EntityDataSerializers.f_135028_);
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	/**
	 * swinging and lastSwing latch a detected swing for 7 game-time ticks in attackingPredicate.
	 */
	private boolean swinging;
	private boolean lastloop;
	private long lastSwing;
	/**
	 * Local copy of the procedure clip; "empty" means none. The client refreshes it from ANIMATION
	 * when the sequence changes, and procedurePredicate sets it back to "empty" when the clip
	 * finishes, which lets movementPredicate resume.
	 */
	public String animationprocedure = "empty";

	private String procedureControllerRequester = "";
	/**
	 * Long.MIN_VALUE means no movement has been recorded yet.
	 */
	private long ultimateLastMovementTick = Long.MIN_VALUE;
	private long ultimateLastFacingMovementTick = Long.MIN_VALUE;
	/**
	 * Reports motion from the displacement between the current position and the stored
	 * f_19854_/f_19855_/f_19856_ coordinates. After motion stops, it stays true for 10 ticks if
	 * the last movement happened while facing a target, and for 3 ticks otherwise. For example, if
	 * the last movement was at tick 100 with no target, it is still true at 103 and false at 104.
	 */
	private boolean ultimateAnimationMoving(boolean reported) {
	long tick = this.f_19797_;
	if (ultimateActualMotion(reported, this.m_20185_() - this.f_19854_, this.m_20186_() - this.f_19855_, this.m_20189_() - this.f_19856_, false)) {
	this.ultimateLastMovementTick = tick;
	if (this.ultimateFacingTarget() != null)
	this.ultimateLastFacingMovementTick = tick;
	return true;
	}
	// If the tick counter is now behind the recorded movement tick, this counts as not moving
	// rather than producing a negative stopped time.
	if (this.ultimateLastMovementTick == Long.MIN_VALUE || tick < this.ultimateLastMovementTick)
	return false;
	// Keep the moving state briefly after motion stops, longer while facing a target
	long stoppedFor = tick - this.ultimateLastMovementTick;
	// Gaining a facing target within 10 ticks of stopping upgrades the grace period to the longer
	// 10-tick one.
	if (stoppedFor <= 10L && this.ultimateFacingTarget() != null)
	this.ultimateLastFacingMovementTick = this.ultimateLastMovementTick;
	if (this.ultimateLastFacingMovementTick == this.ultimateLastMovementTick)
	return stoppedFor <= 10L;
	return stoppedFor <= 3L;
	}
	/**
	 * With climbing false, only horizontal displacement counts. A squared distance above 1.0E-6
	 * means more than 0.001 blocks per tick, and a NaN or infinite delta counts as no motion.
	 */
	private static boolean ultimateActualMotion(boolean reported, double dx, double dy, double dz, boolean climbing) {
	return Double.isFinite(dx)
	&& Double.isFinite(dy)
	&& Double.isFinite(dz)
	&& (dx * dx + dz * dz + (climbing ? dy * dy : 0D)) > 1.0E-6D;
	}


	public TormentorVoidlasherSummonEntity(PlayMessages.SpawnEntity packet, Level world) {
		// Spawn-packet constructor used on the client; it delegates to the registered entity type.
		this(LanvirelModEntities.TORMENTOR_VOIDLASHER_SUMMON.get(), world);
	}

	public TormentorVoidlasherSummonEntity(EntityType<TormentorVoidlasherSummonEntity> type, Level world) {
		super(type, world);
// Reserves a block of ids: getAndAdd(length + 1) returns the old counter value, the parent takes
// that value plus one and each part takes the next. With one part and the counter at 41, the
// parent gets 42, the part gets 43, and the counter ends at 43.
m_20234_(f_19843_.getAndAdd(bonusAttackHitboxes.length + 1) + 1);
// The hitbox array is already set here because field initializers run after super() returns, so
// the part can be placed on the parent and its per-tick step run once before first use.
updateBonusAttackHitboxPosition();
for (BonusAttackHitbox part : bonusAttackHitboxes) part.m_146867_();
this.ultimateVisualYawTick = Long.MIN_VALUE;
this.sourcedDamageWindow = new DamageImmunityWindow();
this.unsourcedDamageWindow = new DamageImmunityWindow();
		f_21364_ = 500;
		m_21557_(false);
		m_274367_(0.6f);
		m_21530_();
		// Flying move control with a maximum turn of 10 that hovers in place; it pairs with the
		// flying navigation and the forced no-gravity below.
		this.f_21342_ = new FlyingMoveControl(this, 10, true);
	}

	@Override
	protected void m_8097_() {
		// Every accessor read elsewhere must get a default here, including PORT_BUILTIN_SEQUENCE
		// and ULTIMATE_FACING_TARGET, which are declared further down; -1 means no facing target.
		super.m_8097_();
		this.f_19804_.m_135372_(PORT_BUILTIN_SEQUENCE, 0);
		this.f_19804_.m_135372_(SHOOT, false);
		this.f_19804_.m_135372_(ULTIMATE_FACING_TARGET, -1);
		this.f_19804_.m_135372_(ANIMATION, "undefined");
		this.f_19804_.m_135372_(TEXTURE, "tormentlasher");
		this.f_19804_.m_135372_(DATA_currentattack, "none");
		this.f_19804_.m_135372_(DATA_attacktimer, 0);
	}

	public void setTexture(String texture) {
		// Synced to clients and saved under "Texture" in m_7380_.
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
		// Flying navigation matches the FlyingMoveControl and the forced no-gravity in m_20242_.
		return new FlyingPathNavigation(this, world);
	}

	@Override
	protected void m_8099_() {
		super.m_8099_();
		// The only goal this class adds is HurtByTargetGoal at priority 1, so targets it picks
		// come from whoever hurt it.
		this.f_21346_.m_25352_(1, (new HurtByTargetGoal(this)).m_26044_(new Class[0]));
	}

	@Override
	public MobType m_6336_() {
		return MobType.f_21642_;
	}

	@Override
	public boolean m_6785_(double distanceToClosestPlayer) {
		// Returns false whatever the distance to the nearest player.
		return false;
	}

	@Override
	public double m_6048_() {
		return super.m_6048_() + 1;
	}

	@Override
	public SoundEvent m_7515_() {
		return (SoundEvent) ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("lanvirel:heartbeats"));
	}

	@Override
	public void m_7355_(BlockPos pos, BlockState blockIn) {
		this.m_5496_((SoundEvent) ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("block.stone.break")), 0.15f, 1);
	}

	@Override
	public SoundEvent m_7975_(DamageSource ds) {
		return (SoundEvent) ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.generic.hurt"));
	}

	@Override
	public SoundEvent m_5592_() {
		return (SoundEvent) ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.wither.death"));
	}

	@Override
	public boolean m_142535_(float fallDistance, float multiplier, DamageSource source) {
		return false;
	}

	@Override
	public boolean m_6469_(DamageSource source, float amount) {
	// The hurt procedure runs for every attempt, on either side, before any filtering, so it also
	// fires for hits that are rejected below.
	TormentorVoidlasherSummonEntityIsHurtProcedure.execute(source.m_7639_());
		// Each listed damage type, and any potion or area-cloud direct source, is refused
		// outright; everything else goes to ultimateDamageHit. Part hits pass through the same
		// checks via ultimateHurtBonus.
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
		if (source.m_276093_(DamageTypes.f_268450_))
			return false;
		if (source.m_276093_(DamageTypes.f_268565_))
			return false;
		if (source.m_276093_(DamageTypes.f_268482_))
			return false;
		if (source.m_276093_(DamageTypes.f_268493_))
			return false;
		if (source.m_276093_(DamageTypes.f_268641_))
			return false;
return ultimateDamageHit(source, amount);
	}

	@Override
	public void m_6667_(DamageSource source) {
		super.m_6667_(source);
	// Runs after super, so the base death handling is already done; the killer entity passed in
	// may be null.
	TormentorVoidlasherSummonEntityDiesProcedure.execute(this.m_9236_(), this.m_20185_(), this.m_20186_(), this.m_20189_(), source.m_7639_());
	}

	@Override
	public SpawnGroupData m_6518_(ServerLevelAccessor world, DifficultyInstance difficulty, MobSpawnType reason, @Nullable SpawnGroupData livingdata, @Nullable CompoundTag tag) {
		SpawnGroupData retval = super.m_6518_(world, difficulty, reason, livingdata, tag);
		// Runs after super's initialization; the returned spawn data is super's, unchanged.
		TormentorVoidlasherSummonOnInitialEntitySpawnProcedure.execute(world, this.m_20185_(), this.m_20186_(), this.m_20189_(), this);
		return retval;
	}

	@Override
	public void m_7380_(CompoundTag compound) {
		super.m_7380_(compound);
		compound.m_128359_("Texture", getTexture());
		compound.m_128359_("Datacurrentattack", this.f_19804_.m_135370_(DATA_currentattack));
		compound.m_128405_("Dataattacktimer", this.f_19804_.m_135370_(DATA_attacktimer));
		// Saves the synced ANIMATION value, not the local animationprocedure, which may already
		// have been reset to "empty".
		compound.m_128359_("AnimationProcedure", this.f_19804_.m_135370_(ANIMATION));
	}

	@Override
	public void m_7378_(CompoundTag compound) {
		super.m_7378_(compound);
		if (compound.m_128441_("Texture"))
			this.setTexture(compound.m_128461_("Texture"));
		if (compound.m_128441_("AnimationProcedure"))
			this.f_19804_.m_135381_(ANIMATION, compound.m_128461_("AnimationProcedure"));
		if (compound.m_128441_("Datacurrentattack"))
			this.f_19804_.m_135381_(DATA_currentattack, compound.m_128461_("Datacurrentattack"));
		if (compound.m_128441_("Dataattacktimer"))
			this.f_19804_.m_135381_(DATA_attacktimer, compound.m_128451_("Dataattacktimer"));
	}

	@Override
	public void m_6075_() {
// On the server, invalid targets are dropped before the superclass tick so this tick's AI does not
// act on them; on the client, animation state is refreshed after it. The tick procedure then runs
// on both sides, and dimensions are refreshed every tick.
if (!this.m_9236_().m_5776_()) this.clearInvalidAttackTarget();
		super.m_6075_();
		if (this.m_9236_().m_5776_()) {
			this.applyPortableControllerAnimations();
			this.applyPortableBuiltinAnimation();
		}
	TormentorVoidlasherSummonOnEntityTickUpdateProcedure.execute(this.m_9236_(), this.m_20185_(), this.m_20186_(), this.m_20189_(), this);
	this.m_6210_();
	}

	@Override
	public EntityDimensions m_6972_(Pose pose) {
		return super.m_6972_(pose).m_20388_(1f);
	}

	@Override
	protected void m_7840_(double y, boolean onGroundIn, BlockState state, BlockPos pos) {
	}
@Override
	public void m_20242_(boolean ignored) {
		// Ignores its argument and always passes true; aiStep calls it every step as well.
		super.m_20242_(true);
	}

@Override
	public void m_8107_() {
		super.m_8107_();
		this.m_20242_(true);
		// Runs after the superclass aiStep so the synced facing id reflects the target chosen this
		// step.
		this.ultimateUpdateTargetFacing();
	}

	public static void init() {
		// Natural spawns are allowed only where VoidlasherNaturalSpawnProcedure accepts the block
		// coordinates of the candidate position.
		SpawnPlacements.m_21754_(LanvirelModEntities.TORMENTOR_VOIDLASHER_SUMMON.get(), SpawnPlacements.Type.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (entityType, world, reason, pos,
				random) -> {
			int x = pos.m_123341_();
			int y = pos.m_123342_();
			int z = pos.m_123343_();
			return VoidlasherNaturalSpawnProcedure.execute(world, x, y, z);
		});
	}

	public static AttributeSupplier.Builder createAttributes() {
		// Starts from the Mob defaults and sets eight fixed attribute values.
		AttributeSupplier.Builder builder = Mob.m_21552_();
		builder = builder.m_22268_(Attributes.f_22279_, 0.15);
		builder = builder.m_22268_(Attributes.f_22276_, 500);
		builder = builder.m_22268_(Attributes.f_22284_, 20);
		builder = builder.m_22268_(Attributes.f_22281_, 100);
		builder = builder.m_22268_(Attributes.f_22277_, 130);
		builder = builder.m_22268_(Attributes.f_22278_, 100);
		builder = builder.m_22268_(Attributes.f_22282_, 0.1);
		builder = builder.m_22268_(Attributes.f_22280_, 0.15);
		return builder;
	}


/**
 * Controller slot that last started the shared clip through setControllerAnimation; setAnimation
 * clears it and the caller sets it again afterwards.
 */
private String portableProcedureOwner = "";
/**
 * Counter bumped on each accepted setAnimation, so clients replay a clip even when the same name
 * is requested again.
 */
private static final EntityDataAccessor<Integer>	PORT_BUILTIN_SEQUENCE	= SynchedEntityData.m_135353_(TormentorVoidlasherSummonEntity.class, EntityDataSerializers.f_135028_);

/**
 * Last sequence value this side has applied; it starts at 0, matching the synced default.
 */
private int	portableBuiltinReceived;

/**
 * Tick of the last setAnimation request; Integer.MIN_VALUE means none yet.
 */
private int	portableBuiltinLastRequest			= Integer.MIN_VALUE;

/**
 * True while the attack clip runs; it keeps attackingPredicate from restarting the clip.
 */
private boolean portableAttackPlaying;

/**
 * Run on the client each tick. When the sequence differs from the last one applied, it copies the
 * synced clip and resets portablePreviousProcedure so procedurePredicate restarts it even if the
 * name is unchanged. For example, two server requests for "x" give sequences 1 and 2, and the clip
 * plays twice.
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
	// null, blank and "undefined" all count as "empty", which stops the procedure controller.
	if (animation == null || animation.isBlank() || animation.equals("undefined"))
		animation = "empty";
	// Ignore the same request repeated on consecutive ticks
	if (animation.equals(this.animationprocedure)  && this.portableBuiltinLastRequest != Integer.MIN_VALUE && this.f_19797_ - this.portableBuiltinLastRequest <= 1) {
		this.portableBuiltinLastRequest = this.f_19797_;
		return;
	}
	this.portableBuiltinLastRequest = this.f_19797_;
	this.animationprocedure = animation;
	this.portablePreviousProcedure = "empty";
	this.f_19804_.m_135381_(ANIMATION, animation);
	// The bump comes after ANIMATION is set, so a client that sees the new sequence reads the new
	// name.
	this.f_19804_.m_135381_(PORT_BUILTIN_SEQUENCE, this.f_19804_.m_135370_(PORT_BUILTIN_SEQUENCE) + 1);
}
private void applyPortableControllerAnimations() {
}

	/**
	 * The switch has no cases, so every controller name maps to the single shared procedure clip.
	 * An "empty" request from a named slot that does not own the current clip is ignored: if slot
	 * "a" plays "x", "empty" from "b" does nothing, while "empty" from "a" stops it.
	 */
	public void setControllerAnimation(String controller, String animation) {
		if (animation == null || animation.isBlank())
			animation = "empty";
		String slot = controller == null ? "" : controller;
		String key = slot;
		int index = -1;
		switch (key) {
		}
				if ("empty".equals(animation) && !slot.isBlank() && !slot.equals(this.portableProcedureOwner))
			return;
		this.setAnimation(animation);
		// Set after setAnimation because setAnimation clears the owner.
		this.portableProcedureOwner = slot;
	}

	public String getControllerAnimation(String controller) {
		// Every controller name, including null, reads the same shared clip.
		if (controller == null)
			return this.animationprocedure;
		String key = controller;
		int index = -1;
		switch (key) {
		}
				return this.animationprocedure;
	}

	private static boolean portableFinished(AnimationController<?> controller) {
		return controller.hasAnimationFinished();
	}

	private static void portableReset(AnimationController<?> controller) {
		// Stopping and forcing a reset makes the next setAnimation start from the first frame
		// instead of blending from the old state.
		controller.stop();
		controller.forceAnimationReset();
	}

	private void portablePlay(AnimationController<?> controller, String clip, String mode) {
		RawAnimation animation;
		// Maps a mode word to a loop type; unknown modes play once, just like "PLAY_ONCE".
		switch (mode) {
		case "LOOP" -> animation = RawAnimation.begin().thenLoop(clip);
		case "HOLD" -> animation = RawAnimation.begin().thenPlayAndHold(clip);
		case "DEFAULT" -> animation = RawAnimation.begin().thenPlay(clip);
		case "PLAY_ONCE" -> animation = RawAnimation.begin().then(clip, Animation.LoopType.PLAY_ONCE);
		default -> animation = RawAnimation.begin().then(clip, Animation.LoopType.PLAY_ONCE);
		}

		controller.setAnimation(animation);
	}

	private PlayState movementPredicate(AnimationState<TormentorVoidlasherSummonEntity> event) {
	// Returns STOP while a procedure clip is active, so the procedure controller takes over.
	// Otherwise the first matching state check picks the clip.
	if (!this.animationprocedure.equals("empty"))
	return PlayState.STOP;
	if (this.m_21224_()) {
	this.portablePlay(event.getController(), "animation.dvl.idle", "PLAY_ONCE");
	return PlayState.CONTINUE;
	} else {
	if (this.m_20072_()) {
	this.portablePlay(event.getController(), "animation.dvl.moving", "LOOP");
	return PlayState.CONTINUE;
	} else {
	if (this.m_6144_()) {
	this.portablePlay(event.getController(), "animation.dvl.power", "LOOP");
	return PlayState.CONTINUE;
	} else {
	if (this.m_20142_()) {
	this.portablePlay(event.getController(), "animation.dvl.idleaggro", "LOOP");
	return PlayState.CONTINUE;
	} else {
	if (!this.m_20096_()) {
	this.portablePlay(event.getController(), "animation.dvl.aggressivefly", "LOOP");
	return PlayState.CONTINUE;
	} else {
	// ultimateAnimationMoving is evaluated only in this branch, and updates its movement
	// timestamps as a side effect; both outcomes play the same looping clip.
	if (this.ultimateAnimationMoving(event.isMoving())) {
	this.portablePlay(event.getController(), "animation.dvl.aggressivefly", "LOOP");
	return PlayState.CONTINUE;
	} else {
	this.portablePlay(event.getController(), "animation.dvl.aggressivefly", "LOOP");
	return PlayState.CONTINUE;
	} } } } } }
	}

	private PlayState attackingPredicate(AnimationState<TormentorVoidlasherSummonEntity> event) {
		// A positive m_21324_ value starts a swing stamped with the level game time, and the swing
		// ends once 7 game ticks have passed. For example, a swing detected at 1000 is cleared on
		// the check at 1007.
		if (this.m_21324_(event.getPartialTick()) > 0 && !this.swinging) {
			this.swinging = true;
			this.lastSwing = this.m_9236_().m_46467_();
		}

		if (this.swinging && this.lastSwing + 7 <= this.m_9236_().m_46467_()) {
			this.swinging = false;
		}

		// While the attack clip is still running it is left alone, so swings detected meanwhile do
		// not restart it. Once it finishes, the controller is reset, and if the 7-tick swing is
		// still latched the clip plays again.
		if (this.portableAttackPlaying && !portableFinished(event.getController())) {
			return PlayState.CONTINUE;
		} else if (this.portableAttackPlaying) {
			this.portableAttackPlaying = false;
			portableReset(event.getController());
		}

		if (this.swinging) {
			this.portableAttackPlaying = true;
			portableReset(event.getController());
			this.portablePlay(event.getController(), "animation.dvl.attack", "PLAY_ONCE");

			return PlayState.CONTINUE;
		}
		return PlayState.STOP;
	}
	/**
	 * Last clip started by procedurePredicate; "empty" forces the next non-empty request to start
	 * fresh.
	 */
	private String portablePreviousProcedure = "empty";

	/**
	 * With no request it stops the controller; with a new name it restarts it in DEFAULT mode;
	 * when the started clip finishes it clears animationprocedure so movementPredicate resumes on
	 * the next frame.
	 */
	private PlayState procedurePredicate(AnimationState<TormentorVoidlasherSummonEntity> event) {
		String request = this.animationprocedure;
		if (request.equals("empty")) {
			this.portablePreviousProcedure = "empty";
			portableReset(event.getController());
			return PlayState.STOP;
		} else if (!request.equals(this.portablePreviousProcedure)) {
			portableReset(event.getController());
			this.portablePlay(event.getController(), request, "DEFAULT");
			this.portablePreviousProcedure = request;
			return PlayState.CONTINUE;
		} else if (portableFinished(event.getController())) {
			this.animationprocedure = "empty";
			this.portablePreviousProcedure = "empty";
			portableReset(event.getController());
			return PlayState.STOP;
		}
		return PlayState.CONTINUE;
	}
	@Override
	protected void m_6153_() {
		// Counts death ticks; at exactly 100 the entity is removed and the boss death procedure
		// runs once, since the equality check fires a single time.
		++this.f_20919_;
		if (this.f_20919_ == 100) {
			m_142687_(Entity.RemovalReason.KILLED);
			BossDeathProcedure.execute(this.m_9236_(), this.m_20185_(), this.m_20186_(), this.m_20189_(), this);
		}
	}

	public String getSyncedAnimation() {
		// Returns the synced name, which can differ from the local animationprocedure after
		// procedurePredicate has cleared it.
		return this.f_19804_.m_135370_(ANIMATION);
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
	// Which controllers exist is decided here from the preview fields, so preview configuration
	// must be set before registration; the preview controller reads its clip fields live. A static
	// preview registers no controller.
	if (geckoPreviewActive()) {
		if (!geckoPreviewStatic()) {
			data.add(new AnimationController<>(this, "preview", 0, (event) -> event.setAndContinue(
					geckoPreviewOneShot ?
					RawAnimation.begin().thenPlayAndHold(geckoPreviewAnimation) :
					RawAnimation.begin().thenLoop(geckoPreviewAnimation))));
		}
		return;
	}
		// All three normal controllers use a 20-tick transition and share the same particle
		// keyframe handler.
		data.add(new AnimationController<>(this, "movement", 20, this::movementPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));

		data.add(new AnimationController<>(this, "attacking", 20, this::attackingPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));

		data.add(new AnimationController<>(this, "procedure", 20, this::procedurePredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
	}
	/**
	 * Static and concurrent, so it is shared by every instance; Set.add returns true only the
	 * first time, so each bad effect name is logged once per run.
	 */
	private static final Set<String> UNKNOWN_PARTICLE_EFFECTS = ConcurrentHashMap.newKeySet();

	/**
	 * Spawns the particle at mid-height with zero velocity. Only SimpleParticleType entries spawn;
	 * an id that fails to parse, or a registered particle of another type, takes the warning
	 * branch.
	 */
	private void spawnKeyframeParticle(ParticleKeyframeEvent<TormentorVoidlasherSummonEntity> event) {
		String effect = event.getKeyframeData().getEffect();
		ResourceLocation id = ResourceLocation.m_135820_(effect);
		if (id != null && BuiltInRegistries.f_257034_.m_7745_(id) instanceof SimpleParticleType particle) {
			this.m_9236_().m_7106_(particle, this.m_20185_(), this.m_20186_() + this.m_20206_() * 0.5, this.m_20189_(), 0, 0, 0);
		} else if (UNKNOWN_PARTICLE_EFFECTS.add(effect)) {
			LanvirelMod.LOGGER.warn("Particle keyframe effect \"{}\" in TormentorVoidlasherSummon animations is not a registered particle id, so nothing is spawned", effect);
		}
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}
/**
 * The renderer is given the single hitbox part.
 */
@Override public Entity geckoRendererBonusHitbox(){return bonusAttackHitboxes[0];}

/**
 * One 8 by 8 part with zero offsets and a damage multiplier of 1; its empty bone name makes it
 * always active.
 */
private final BonusAttackHitbox[] bonusAttackHitboxes = new BonusAttackHitbox[]{new BonusAttackHitbox(this, "", 8f, 8f, 0d, 0d, 0d, 1f, "", "")};

/**
 * True only while ultimateHurtBonus forwards a part hit; the old value is restored in a finally
 * block so nested forwards keep the outer value.
 */
private boolean ultimateForwardingBonusDamage;

	@Override
	public boolean isMultipartEntity() {
		return true;
	}

	@Override
	public PartEntity<?>[] getParts() {
		return this.bonusAttackHitboxes;
	}

	@Override
	public void m_20234_(int id) {
		super.m_20234_(id);
		// The null check covers calls made before field initializers have run, such as any from
		// the superclass constructor; part ids follow the parent id consecutively, as reserved in
		// the constructor.
		if (this.bonusAttackHitboxes == null)
			return;
		for (int i = 0; i < this.bonusAttackHitboxes.length; i++)
			this.bonusAttackHitboxes[i].m_20234_(id + i + 1);
	}

	@Override
	public void m_6034_(double x, double y, double z) {
		super.m_6034_(x, y, z);
		// Parts move whenever the parent's position is set, not only once per tick.
		this.updateBonusAttackHitboxPosition();
	}

	private void updateBonusAttackHitboxPosition() {
		if (this.bonusAttackHitboxes == null)
			return;
		// Offsets are rotated by the yaw in f_20883_: "right" runs along (-cos, -sin) and
		// "forward" along (-sin, cos). At yaw 0 a forward of 1 lands at z+1; at yaw 90 it lands at
		// x-1. With the zero offsets used here, the part sits on the parent's position.
		double yaw = Math.toRadians(this.f_20883_);
		double sin = Math.sin(yaw);
		double cos = Math.cos(yaw);
		for (BonusAttackHitbox part : this.bonusAttackHitboxes)
			part.m_6034_(this.m_20185_() - cos * part.right - sin * part.forward,
					this.m_20186_() + part.up,
					this.m_20189_() - sin * part.right + cos * part.forward);
	}

	@Override
	public void m_8119_() {
		// Parts run their per-tick step before the parent ticks, and are repositioned after it so
		// they follow this tick's movement.
		for (BonusAttackHitbox part : this.bonusAttackHitboxes)
			part.m_146867_();
		super.m_8119_();
		this.updateBonusAttackHitboxPosition();
	}

	// Extra hitbox that forwards interactions and damage to the parent entity
	private static final class BonusAttackHitbox extends PartEntity<TormentorVoidlasherSummonEntity> implements AttackboxDimensions.Part {
		private final net.minecraft.world.entity.EntityDimensions size;
		private final String name;
		private final double right;
		private final double up;
		private final double forward;
		private final float damageMultiplier;
		private final String bone;
		private final String controller;
		private boolean boneActive;
		private long ordinaryPoseStart;
		private int ordinaryBlendTicks;
		private String ordinaryPoseClip = "";
		private net.minecraft.world.phys.Vec3 blendFrom;
		private net.minecraft.world.phys.Vec3 movementPose;
		private String sampledOverlay = "";
		private double sampledOverlayTime;
		private net.minecraft.world.phys.Vec3 pose;
		private net.minecraft.world.phys.Vec3 worldPose;

		private BonusAttackHitbox(TormentorVoidlasherSummonEntity parent, String name, float width, float height,
				double right, double up, double forward, float damageMultiplier, String bone, String controller) {
			super(parent);
			this.name = name;
			this.bone = bone;
			this.controller = controller;
			// Starts active only when no bone name is given.
			this.boneActive = bone.isEmpty();
			this.size = net.minecraft.world.entity.EntityDimensions.m_20398_(width, height);
			this.right = right;
			this.up = up;
			this.forward = forward;
			this.damageMultiplier = damageMultiplier;
			this.m_6210_();
		}

		@Override
		public String attackboxName() {
			return this.name;
		}

		@Override
		public LivingEntity attackboxParent() {
			return (LivingEntity) this.getParent();
		}

		@Override
		public float attackboxDamageMultiplier() {
			return this.damageMultiplier;
		}

		@Override
		public net.minecraft.world.entity.EntityDimensions m_6972_(net.minecraft.world.entity.Pose pose) {
			// The null check covers size queries made by the superclass constructor before size is
			// assigned.
			return this.size == null ? super.m_6972_(pose) : this.size;
		}

		@Override
		public boolean m_6087_() {
			// Clicks and hits count only while the bone is active and the parent passes m_6084_.
			return this.boneActive && this.getParent().m_6084_();
		}

		@Override
		public boolean m_6094_() {
			return false;
		}

		@Override
		public boolean m_7306_(Entity other) {
			// Treats the parent as the same entity, so comparisons between the part and its owner
			// match.
			return this == other || this.getParent() == other;
		}

		@Override
		public net.minecraft.world.InteractionResult m_6096_(net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) {
			return this.m_6087_() ? this.getParent().m_6096_(player, hand) : net.minecraft.world.InteractionResult.PASS;
		}

		@Override
		public net.minecraft.world.InteractionResult m_7111_(net.minecraft.world.entity.player.Player player, net.minecraft.world.phys.Vec3 location, net.minecraft.world.InteractionHand hand) {
			// Turns the click location into one relative to the parent by adding the part's
			// offset. A part 2 blocks east of the parent, clicked at local x 0.5, reports x 2.5 to
			// the parent.
			if (!this.m_6087_())
				return net.minecraft.world.InteractionResult.PASS;
			return this.getParent().m_7111_(player, location.m_82520_(this.m_20185_() - this.getParent().m_20185_(), this.m_20186_() - this.getParent().m_20186_(), this.m_20189_() - this.getParent().m_20189_()), hand);
		}

		@Override
		public boolean m_6469_(net.minecraft.world.damagesource.DamageSource source, float amount) {
			// The try-with-resources block closes the PartHit scope even if the forwarded hurt
			// throws; the scaled amount then goes through the parent's full damage filters.
			if (!this.m_6087_() || !AttackboxDimensions.canReceiveAttack(this, source))
				return false;
			try (AttackboxDimensions.PartHit hit = AttackboxDimensions.PartHit.open(this)) {
				return this.getParent().ultimateHurtBonus(source, amount * this.damageMultiplier);
			}
		}

		@Override
		public void m_5997_(double x, double y, double z) {
			// Uses only the horizontal strength and pushes the parent with the direction reversed;
			// for x 3 and z 4 the strength is 5.
			double strength = Math.sqrt(x * x + z * z);
			if (strength > 0 && this.getParent().m_6084_())
				this.getParent().m_147240_(strength, -x, -z);
		}

		@Override
		protected void m_8097_() {
		}

		@Override
		protected void m_7378_(net.minecraft.nbt.CompoundTag input) {
		}

		@Override
		protected void m_7380_(net.minecraft.nbt.CompoundTag output) {
		}

		@Override
		public boolean m_142391_() {
			return false;
		}
	}

	/**
	 * Runs the parent's normal hurt path. On the server, an accepted positive hit from a living
	 * attacker other than this entity is also recorded on the attacker through m_21335_.
	 */
	public boolean ultimateHurtBonus(DamageSource source, float amount) {
		boolean previous = this.ultimateForwardingBonusDamage;
		this.ultimateForwardingBonusDamage = true;
		try {
			boolean accepted = this.m_6469_(source, amount);
			if (!this.m_9236_().m_5776_() && accepted && amount > 0F && source.m_7639_() instanceof LivingEntity attacker && attacker != this)
				attacker.m_21335_(this);
			return accepted;
		} finally {
			this.ultimateForwardingBonusDamage = previous;
		}
	}
/**
 * Synced id of the entity to face; -1 means none.
 */
private static final EntityDataAccessor<Integer> ULTIMATE_FACING_TARGET = SynchedEntityData.m_135353_(TormentorVoidlasherSummonEntity.class, EntityDataSerializers.f_135028_);
/**
 * Long.MIN_VALUE means no yaw sample yet; it is also reset while sampling is suppressed, so the
 * next sample restarts from the baseline.
 */
private long ultimateVisualYawTick;
private float ultimateVisualYawPrevious;
private float ultimateVisualYawCurrent;

	private void ultimateUpdateTargetFacing() {
		// Written only on the server and only when the id changes, so no redundant sync updates
		// are sent.
		if (this.m_9236_().m_5776_())
			return;
		LivingEntity target = this.m_5448_();
		boolean allowed = target != null && target.m_6084_() && this.m_6084_() && !this.m_5803_() && !this.m_20159_();
		int id = allowed ? target.m_19879_() : -1;
		if (this.f_19804_.m_135370_(ULTIMATE_FACING_TARGET) != id)
			this.f_19804_.m_135381_(ULTIMATE_FACING_TARGET, id);
	}

	public LivingEntity ultimateFacingTarget() {
		// Resolves the synced id through the level on either side; an unknown id, a non-living
		// entity, or one failing m_6084_ gives null.
		if (!this.m_6084_() || this.m_5803_() || this.m_20159_())
			return null;
		Entity target = this.m_9236_().m_6815_(this.f_19804_.m_135370_(ULTIMATE_FACING_TARGET));
		return target instanceof LivingEntity living && living.m_6084_() ? living : null;
	}

	// Turns the rendered body toward the synced target at a limited rate per tick
	public float ultimateSampleVisualYaw(float partial, float baseline) {
		if (!this.m_6084_() || this.m_5803_() || this.m_20159_()) {
			this.ultimateVisualYawTick = Long.MIN_VALUE;
			return baseline;
		}
		if (!Float.isFinite(baseline))
			baseline = 0F;
		long now = this.f_19797_;
		// Elapsed is forced to 1 whenever the tick has advanced, so each step turns by at most one
		// tick's worth of rotation regardless of gaps.
		long elapsed = now - this.ultimateVisualYawTick;
		float rate = (float) 180d;
		if (!Float.isFinite(rate) || rate <= 0F)
			rate = 180F;
		if (this.ultimateVisualYawTick == Long.MIN_VALUE || elapsed < 0L) {
			this.ultimateVisualYawPrevious = Mth.m_14177_(baseline);
			elapsed = 1L;
		} else if (elapsed > 0L) {
			this.ultimateVisualYawPrevious = this.ultimateVisualYawCurrent;
			elapsed = 1L;
		}
		if (this.ultimateVisualYawTick != now) {
			float desired = this.f_20883_;
			LivingEntity target = this.ultimateFacingTarget();
			boolean facing = false;
			if (target != null) {
				double dx = target.m_20185_() - this.m_20185_();
				double dz = target.m_20189_() - this.m_20189_();
				if (dx * dx + dz * dz > 1.0E-10D) {
					// atan2(-dx, dz) gives 0 for a target at +z and 90 for a target at -x; a
					// target closer than 1.0E-5 blocks horizontally keeps the body yaw.
					desired = (float) Math.toDegrees(Math.atan2(-dx, dz));
					facing = true;
				}
			}
			if (!Float.isFinite(desired))
				desired = baseline;
			// 180 degrees per second divided by 20 gives a limit of 9 degrees per tick: turning
			// from 0 toward a target at 90 reaches 9 after one tick.
			float limit = rate / 20F * elapsed;
			this.ultimateVisualYawCurrent = Mth.m_14177_(this.ultimateVisualYawPrevious
					+ Mth.m_14036_(Mth.m_14177_(desired - this.ultimateVisualYawPrevious), -limit, limit));
			this.ultimateVisualYawTick = now;
		}
		if (!Float.isFinite(partial))
			partial = 0F;
		// Interpolates between the previous and current sampled yaw by the partial tick, clamped
		// to 0..1; at partial 0.5 the 0-to-9 step above gives 4.5.
		return Mth.m_14177_(this.ultimateVisualYawPrevious
				+ Mth.m_14177_(this.ultimateVisualYawCurrent - this.ultimateVisualYawPrevious) * Mth.m_14036_(partial, 0F, 1F));
	}
/**
 * A WebBlock state returns before super, so webs apply no multiplier to this entity.
 */
@Override public void m_7601_(net.minecraft.world.level.block.state.BlockState state, net.minecraft.world.phys.Vec3 multiplier) { if (state.m_60734_() instanceof net.minecraft.world.level.block.WebBlock) return; super.m_7601_(state, multiplier); }

/**
 * Window used for hits with an attacking entity; unsourcedDamageWindow covers hits without one.
 */
private final DamageImmunityWindow sourcedDamageWindow;

	private final DamageImmunityWindow unsourcedDamageWindow;

	/**
	 * Window whose values are currently loaded into f_19802_ and f_20898_; null before the first
	 * hit on the server.
	 */
	private DamageImmunityWindow currentDamageWindow;

	private static final class DamageImmunityWindow {
		/**
		 * expiresAt is a game time, and lastHit keeps the f_20898_ value saved for that window.
		 */
		long expiresAt;

		float lastHit;
	}

	private int ultimateDamageTicks(double damageAmount, DamageSource source) {
		Entity sourceEntity = source == null ? null : source.m_7639_();
		Entity entity = this;
		LevelAccessor world = this.m_9236_();
		double x = this.m_20185_();
		double y = this.m_20186_();
		double z = this.m_20189_();
		double duration = GlobalDamageImmunityProcedure.execute(entity, sourceEntity, damageAmount);
		// A NaN or infinite duration becomes 10 ticks; otherwise it is rounded and clamped to
		// 0..12000, so 12.6 gives 13, -5 gives 0 and 1e9 gives 12000.
		return !Double.isFinite(duration) ? 10 : (int) Math.max(0L, Math.min(200L * 60L, Math.round(duration)));
	}

	// Keeps separate invulnerability timers for hits with and without an attacking entity
	private boolean ultimateDamageHit(DamageSource source, float amount) {
		if (this.m_9236_().m_5776_())
			return super.m_6469_(source, amount);
		DamageImmunityWindow window = source.m_7639_() == null ? this.unsourcedDamageWindow : this.sourcedDamageWindow;
		DamageImmunityWindow previousWindow = this.currentDamageWindow;
		int previousTimer = this.f_19802_;
		float previousHit = this.f_20898_;
		long now = this.m_9236_().m_46467_();
		// Switching windows loads that window's remaining time into f_19802_ with a 10-tick
		// offset: expiresAt 1030 at time 1000 gives 40, and an expired window gives 0. Values at
		// or below 10 count as free to hit.
		if (window != previousWindow) {
			long remaining = Math.min((long) (200 * 60), window.expiresAt - now);
			this.f_19802_ = remaining > 0L ? (int) remaining + 10 : 0;
			this.f_20898_ = window.lastHit;
		}
		this.currentDamageWindow = window;
		try {
			int before = this.f_19802_;
			float healthBefore = this.m_21223_();
			// A hit is fresh when the loaded timer is 10 or less, or when the source carries the
			// DamageTypeTags.f_273918_ tag.
			boolean fresh = before <= 10 || source.m_269533_(DamageTypeTags.f_273918_);
			boolean accepted = super.m_6469_(source, amount);
			// After a fresh hit raises the timer, the procedure's duration replaces it. If health
			// went from 100 to 80 and the procedure returns 15, the timer becomes 25 and the
			// window expires 15 ticks later. A duration of 0 sets the timer to 0, so the next hit
			// is not blocked.
			if (fresh && this.f_19802_ > 10 && (accepted || this.f_19802_ != before)) {
				double damageamount = Math.max(0D, (double) healthBefore - this.m_21223_());
				int duration = this.ultimateDamageTicks(damageamount, source);
				this.f_19802_ = duration == 0 ? 0 : duration + 10;
				window.expiresAt = now + duration;
			}
			window.lastHit = this.f_20898_;
			return accepted;
		} finally {
			// Restores the previously loaded window's timer and hit value when a different window
			// was used, so one window's hit never changes the other's timer.
			this.currentDamageWindow = previousWindow;
			if (previousWindow != null && previousWindow != window) {
				this.f_19802_ = previousTimer;
				this.f_20898_ = previousHit;
			}
		}
	}


	public float ultimateApplyDamageCap(float reduced) { return this.ultimateApplyDamageCap(reduced, null); }
	public float ultimateApplyDamageCap(float reduced, DamageSource source) {
		// Huge amounts of 1.0E9 or more, and the DamageTypes.f_286979_ type, bypass the cap; zero,
		// negative and NaN amounts pass through unchanged.
		if (reduced >= 1.0E9F || source != null && source.m_276093_(DamageTypes.f_286979_))
			return reduced;
		Entity sourceEntity = source == null ? null : source.m_7639_();
		if (!(reduced > 0F) || !Float.isFinite(reduced))
			return reduced;
		double absorption = Math.max(0F, this.m_6103_());
		// Only damage beyond the m_6103_ amount is capped: 100 with 8 absorption becomes 40 + 8 =
		// 48, 30 stays 30, and 45 with 50 absorption returns 45 because nothing gets past
		// absorption.
		double damageAmount = Math.max(0D, reduced - absorption);
		if (damageAmount <= 0D)
			return reduced;
		Entity entity = this;
		LevelAccessor world = this.m_9236_();
		double x = this.m_20185_();
		double y = this.m_20186_();
		double z = this.m_20189_();
		double cap = (double) 40;
		if (!Double.isFinite(cap))
			return reduced;
		return (float) Math.min(reduced, Math.max(0D, cap) + absorption);
	}

	@Override
	protected float m_6515_(DamageSource source, float amount) {
		// The cap is applied after the superclass reduction, to the amount that would actually be
		// dealt.
		return this.ultimateApplyDamageCap(super.m_6515_(source, amount), source);
	}
/**
 * Together with deadAttackTargetTicks, this tracks how long the same target has failed the
 * m_21224_ check.
 */
private LivingEntity lastDeadAttackTarget;

private int deadAttackTargetTicks;

private void clearInvalidAttackTarget() {
	LivingEntity target = this.m_5448_();
	// A player target in the m_7500_ or m_5833_ state is dropped immediately.
	if (target instanceof net.minecraft.world.entity.player.Player player && (player.m_7500_() || player.m_5833_())) {
		this.lastDeadAttackTarget = null;
		this.deadAttackTargetTicks = 0;
		this.m_6710_(null);
		return;
	}
	// A target failing m_21224_ is kept for up to three ticks: the count reaches 1, 2, 3 and the
	// target is cleared on the third tick. The count restarts when the target changes, and resets
	// once the target passes the check again.
	if (target != null && target.m_21224_()) {
		if (target != this.lastDeadAttackTarget) {
			this.lastDeadAttackTarget = target;
			this.deadAttackTargetTicks = 0;
		}
		if (this.deadAttackTargetTicks < 3)
			++this.deadAttackTargetTicks;
		if (this.deadAttackTargetTicks >= 3)
			this.m_6710_(null);
		return;
	}
	this.lastDeadAttackTarget = null;
	this.deadAttackTargetTicks = 0;
}
}
