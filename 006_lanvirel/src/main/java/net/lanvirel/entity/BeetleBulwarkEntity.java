/*
 * Defines a wall-climbing beetle mob built on the Spider base class and animated through GeckoLib.
 * Ticks where the level's m_5776_ is false drop invalid attack targets and publish wall contact
 * and wall face through synced entity data. While on a wall and given movement input,
 * steerAlongSpiderWall replaces normal travel. Animation requests go through setAnimation, which
 * writes the synced ANIMATION string and bumps a sequence counter; ticks where m_5776_ is true
 * copy that string into animationprocedure whenever the counter changes. Three GeckoLib
 * controllers read animationprocedure and the wall state each frame, and a preview mode replaces
 * them with a single controller.
 */
package net.lanvirel.entity;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.lanvirel.LanvirelMod;
import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.procedures.LanviRelSpawnConfigProcedure;
import net.lanvirel.procedures.BeetleBulwarkEntityDiesProcedure;
import net.lanvirel.procedures.BeetleBulwarkOnInitialEntitySpawnProcedure;
import net.lanvirel.procedures.RhinoBeetleEntityTickProcedure;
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
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LeapAtTargetGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.MoveBackToVillageGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.navigation.WallClimberNavigation;
import net.minecraft.world.entity.monster.Spider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.levelgen.Heightmap;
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

public class BeetleBulwarkEntity extends Spider implements GeckoPreviewEntity, GeoEntity, AwcEnabled, IdleAnimationAccess {



	/**
	 * When true, the preview controller plays the clip once and holds its last frame; otherwise it
	 * loops the clip.
	 */
	private boolean geckoPreviewOneShot;

	@Override
	public String geckoIdleAnimationName() {
		return "animation.beetlerhino.idle";
	}
@Override
	public void geckoSetPreviewOneShot(boolean once) {
		this.geckoPreviewOneShot = once;
	}

	/**
	 * Null means no preview, and registerControllers adds the normal three controllers. The name
	 * stored by geckoPreviewConfigure(null) means a static preview with no controller at all. Any
	 * other value is the clip the preview controller plays.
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
		// Null is replaced before storing, so any call turns preview on; after a null argument
		// geckoPreviewStatic reports true.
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

	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.m_135353_(BeetleBulwarkEntity.class, EntityDataSerializers.f_135035_);
	/**
	 * Written by setAnimation and saved under AnimationProcedure. It is copied into
	 * animationprocedure only when PORT_BUILTIN_SEQUENCE changes.
	 */
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.m_135353_(BeetleBulwarkEntity.class, EntityDataSerializers.f_135030_);
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.m_135353_(BeetleBulwarkEntity.class, EntityDataSerializers.f_135030_);
	/**
	 * Synced integer with default 1, saved and loaded under the Datarandsize key.
	 */
	public static final EntityDataAccessor<Integer> DATA_randsize = SynchedEntityData.m_135353_(BeetleBulwarkEntity.class, EntityDataSerializers.f_135028_);
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	private boolean swinging;
	private boolean lastloop;
	private long lastSwing;
	/**
	 * Clip the procedure controller plays, or "empty" for none. While it holds anything else, the
	 * movement controller stops; procedurePredicate sets it back to "empty" when the clip
	 * finishes.
	 */
	public String animationprocedure = "empty";
	private String procedureControllerRequester = "";
	/**
	 * Value of f_19797_ on the last climbing tick with real motion; Long.MIN_VALUE means no recent
	 * climbing.
	 */
	private long ultimateLastClimbMotionTick = Long.MIN_VALUE;

	/**
	 * Decides whether the movement controller plays the scurrying clip. While m_6147_ reports
	 * climbing, a tick with real motion stamps the counter, and a stalled tick still counts as
	 * moving while the stamp is at most 3 ticks old. Example: motion is stamped at tick 100 and
	 * the beetle stalls; at 103 the test 100 < 100 fails, so it returns true; at 104 the test 100
	 * < 101 holds, so it falls back to the real motion test. A stamp ahead of the counter also
	 * forces the real test.
	 */
	private boolean ultimateAnimationMoving(boolean reported) {
		if (this.m_6147_()) {
			if (ultimateActualMotion(reported, this.m_20185_() - this.f_19854_, this.m_20186_() - this.f_19855_, this.m_20189_() - this.f_19856_, true)) {
				ultimateLastClimbMotionTick = this.f_19797_;

				return true;
			}

			// keeps the climbing animation running through short stalls on the wall
			if (ultimateLastClimbMotionTick > this.f_19797_ || ultimateLastClimbMotionTick < this.f_19797_ - 3L) {
				return ultimateActualMotion(reported, this.m_20185_() - this.f_19854_, this.m_20186_() - this.f_19855_, this.m_20189_() - this.f_19856_, true);
			}

			return true;
		}

		// Leaving the wall clears the stamp, so a later climb starts without the grace period.
		ultimateLastClimbMotionTick = Long.MIN_VALUE;
		return ultimateActualMotion(reported, this.m_20185_() - this.f_19854_, this.m_20186_() - this.f_19855_, this.m_20189_() - this.f_19856_, true);
	}

	/**
	 * Moving means a squared displacement above 1.0E-6, i.e. more than 0.001 blocks per tick. The
	 * vertical term counts only when climbing is true, and any non-finite delta gives false.
	 */
	private static boolean ultimateActualMotion(boolean reported, double dx, double dy, double dz, boolean climbing) {
		return Double.isFinite(dx) && Double.isFinite(dy) && Double.isFinite(dz) && dx * dx + dz * dz + (climbing ? dy * dy : 0.0D) > 1.0E-6D;
	}

	/**
	 * The packet itself is not read; the entity is built from the registered BEETLE_BULWARK type.
	 */
	public BeetleBulwarkEntity(PlayMessages.SpawnEntity packet, Level world) {
		this(LanvirelModEntities.BEETLE_BULWARK.get(), world);
	}

	public BeetleBulwarkEntity(EntityType<BeetleBulwarkEntity> type, Level world) {
		super(type, world);
		f_21364_ = 0;
		m_21557_(false);
		m_274367_(0.6f);

	}

	/**
	 * Gives every synced key a default; each key read or set elsewhere in this class must be
	 * registered here first. A wall face of -1 means no face, which syncedSpiderWallFace turns
	 * into null.
	 */
	@Override
	protected void m_8097_() {
		super.m_8097_();
		this.f_19804_.m_135372_(SPIDER_WALL_CONTACT, false);
		this.f_19804_.m_135372_(SPIDER_WALL_FACE, -1);
		this.f_19804_.m_135372_(PORT_BUILTIN_SEQUENCE, 0);

		this.f_19804_.m_135372_(SHOOT, false);

		this.f_19804_.m_135372_(ANIMATION, "undefined");
		this.f_19804_.m_135372_(TEXTURE, "scarab2");
		this.f_19804_.m_135372_(DATA_randsize, 1);

	}

	public void setTexture(String texture) {
		this.f_19804_.m_135381_(TEXTURE, texture);
	}

	public String getTexture() {
		return this.f_19804_.m_135370_(TEXTURE);
	}

	@Override
	protected float m_6431_(Pose poseIn, EntityDimensions sizeIn) {
		return 0.4f;
	}



	@Override
	public Packet<ClientGamePacketListener> m_5654_() {
		return NetworkHooks.getEntitySpawningPacket(this);
	}

	/**
	 * WallClimberNavigation lets path following use walls, in line with the wall contact logic in
	 * m_6075_.
	 */
	@Override
	protected PathNavigation m_6037_(Level world) {
		return new WallClimberNavigation(this, world);
	}

	/**
	 * Target goals retaliate against attackers first, then seek BeetleTickMiteEntity instances.
	 * Lower numbers mean higher priority in the goal selector, so FloatGoal at 8 ranks last. The
	 * anonymous MeleeAttackGoal overrides m_6639_ to a constant 0.49 for every target, so target
	 * size has no effect on it.
	 */
	@Override
	protected void m_8099_() {
		super.m_8099_();
		this.f_21346_.m_25352_(1, (new HurtByTargetGoal(this)).m_26044_());
		this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<BeetleTickMiteEntity>(this, BeetleTickMiteEntity.class, true, true));
		this.f_21345_.m_25352_(3, new MeleeAttackGoal(this, 0.6, true) {
			@Override
			protected double m_6639_(LivingEntity entity) {
				return 0.49;
			}
		});
		this.f_21345_.m_25352_(4, new LeapAtTargetGoal(this, (float) 0.5F));
		this.f_21345_.m_25352_(5, new MoveBackToVillageGoal(this, 0.6, false));
		this.f_21345_.m_25352_(6, new RandomStrollGoal(this, 0.5));
		this.f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
		this.f_21345_.m_25352_(8, new FloatGoal(this));

	}

	@Override
	public MobType m_6336_() {
		return MobType.f_21642_;
	}

	@Override
	public SoundEvent m_7515_() {
		// Each sound is looked up by id in the Forge registry on every call rather than held as a
		// field.
		return (SoundEvent) ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("lanvirel:creepy_arthropod_tiny"));
	}

	@Override
	public SoundEvent m_7975_(DamageSource ds) {
		return (SoundEvent) ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.generic.hurt"));
	}

	@Override
	public SoundEvent m_5592_() {
		return (SoundEvent) ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.generic.death"));
	}


	/**
	 * Returns false without calling super for six listed damage types and for any source whose
	 * m_7640_ is a ThrownPotion or AreaEffectCloud. Everything else goes to the Spider handling.
	 */
	@Override
	public boolean m_6469_(DamageSource source, float amount) {
		if (source.m_276093_(DamageTypes.f_268631_))
			return false;
		if (source.m_7640_()instanceof ThrownPotion || source.m_7640_()instanceof AreaEffectCloud)
			return false;
		if (source.m_276093_(DamageTypes.f_268671_))
			return false;
		if (source.m_276093_(DamageTypes.f_268585_))
			return false;
		if (source.m_276093_(DamageTypes.f_268565_))
			return false;
		if (source.m_276093_(DamageTypes.f_268493_))
			return false;
		if (source.m_276093_(DamageTypes.f_268641_))
			return false;
		return super.m_6469_(source, amount);
	}

	/**
	 * The base death handling runs first, then the death procedure with the level and current
	 * position.
	 */
	public void m_6667_(DamageSource source) {
		super.m_6667_(source);
		BeetleBulwarkEntityDiesProcedure.execute(this.m_9236_(), this.m_20185_(), this.m_20186_(), this.m_20189_(), this);
	}

	/**
	 * The procedure runs after the base spawn setup finishes, and the group data from super is
	 * returned as is.
	 */
	@Override
	public SpawnGroupData m_6518_(ServerLevelAccessor world, DifficultyInstance difficulty, MobSpawnType reason, @Nullable SpawnGroupData livingdata, @Nullable CompoundTag tag) {
		SpawnGroupData retval = super.m_6518_(world, difficulty, reason, livingdata, tag);
		BeetleBulwarkOnInitialEntitySpawnProcedure.execute(world, this.m_20185_(), this.m_20186_(), this.m_20189_(), this);
		return retval;
	}

	/**
	 * Saves texture, size and the synced ANIMATION string under the three keys that m_7378_ reads
	 * back.
	 */
	@Override
	public void m_7380_(CompoundTag compound) {
		super.m_7380_(compound);
		compound.m_128359_("Texture", this.getTexture());
		compound.m_128405_("Datarandsize", this.f_19804_.m_135370_(DATA_randsize));
		compound.m_128359_("AnimationProcedure", this.f_19804_.m_135370_(ANIMATION));
	}

	/**
	 * Each key is read only if present, so a tag missing a key keeps the default set in m_8097_.
	 */
	@Override
	public void m_7378_(CompoundTag compound) {
		super.m_7378_(compound);
		if (compound.m_128441_("Texture"))
			this.setTexture(compound.m_128461_("Texture"));
		if (compound.m_128441_("AnimationProcedure"))
			this.f_19804_.m_135381_(ANIMATION, compound.m_128461_("AnimationProcedure"));
		if (compound.m_128441_("Datarandsize"))
			this.f_19804_.m_135381_(DATA_randsize, compound.m_128451_("Datarandsize"));
	}

	/**
	 * Invalid targets are cleared before super runs, so the base tick works with the corrected
	 * target. After super, the wall flag is set on f_19862_, or stays set while m_20096_ is false
	 * and a wall is still within reach. It is forced false when m_20159_ is true, when AWC is
	 * active, or when a live target is more than a block below. Example: at Y 64 a target at 62.5
	 * fails 62.5 >= 63, so the flag clears.
	 */
	@Override
	public void m_6075_() {
		if (!this.m_9236_().m_5776_()) {
			this.clearInvalidAttackTarget();
		}

		super.m_6075_();
		if (!this.m_9236_().m_5776_()) {
			LivingEntity attackTarget = this.m_5448_();
			boolean targetWithinClimbHeight = attackTarget == null || !attackTarget.m_6084_() || attackTarget.m_20186_() >= this.m_20186_() - 1.0;
			this.f_19804_.m_135381_(SPIDER_WALL_CONTACT, (this.f_19862_ || (this.f_19804_.m_135370_(SPIDER_WALL_CONTACT) && !this.m_20096_() && this.findSpiderWallContact() != null))
					&& !this.m_20159_() && targetWithinClimbHeight && !this.geckoAwcActive());
			// Passing the previously synced face as preferred keeps the same side while it stays
			// in reach, even if another side is nearer. Without contact, -1 is stored.
			SpiderWallContact face = this.f_19804_.m_135370_(SPIDER_WALL_CONTACT) ? this.findSpiderWallContact(this.syncedSpiderWallFace()) : null;
			this.f_19804_.m_135381_(SPIDER_WALL_FACE, face == null ? -1 : face.direction().ordinal());
		}

		if (this.m_9236_().m_5776_()) {

			this.applyPortableControllerAnimations();
			this.applyPortableBuiltinAnimation();
		}
		// The tick procedure runs on both sides of the m_5776_ check every tick, after the wall
		// state is updated.
		RhinoBeetleEntityTickProcedure.execute(this.m_9236_(), this.m_20185_(), this.m_20186_(), this.m_20189_(), this);
		this.m_6210_();

	}

	/**
	 * Scales the base Spider dimensions by 0.8 for every pose.
	 */
	@Override
	public EntityDimensions m_6972_(Pose pose) {
		return super.m_6972_(pose).m_20388_(0.8f);
	}



	@Override
	public void m_8107_() {
		super.m_8107_();
		this.m_21203_();
	}



	/**
	 * The placement predicate ignores type, reason and random, and leaves the spawn decision to
	 * the config procedure at the block's coordinates.
	 */
	public static void init() {
		SpawnPlacements.m_21754_(LanvirelModEntities.BEETLE_BULWARK.get(), SpawnPlacements.Type.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
				(entityType, world, reason, pos, random) -> (LanviRelSpawnConfigProcedure.execute(world, pos.m_123341_(), pos.m_123342_(), pos.m_123343_())));
	}

	/**
	 * Starts from the Mob base attributes and overrides seven values.
	 */
	public static AttributeSupplier.Builder m_33815_() {
		AttributeSupplier.Builder builder = Mob.m_21552_();
		builder = builder.m_22268_(Attributes.f_22279_, 0.27);
		builder = builder.m_22268_(Attributes.f_22276_, 30);
		builder = builder.m_22268_(Attributes.f_22284_, 5);
		builder = builder.m_22268_(Attributes.f_22281_, 2);
		builder = builder.m_22268_(Attributes.f_22277_, 30);
		builder = builder.m_22268_(Attributes.f_22278_, 0.3);
		builder = builder.m_22268_(Attributes.f_22282_, 1.5);
		return builder;
	}

 	/**
 	 * Controller name that last set the procedure clip through setControllerAnimation.
 	 * setAnimation clears it, so a direct call releases ownership.
 	 */
 	private String portableProcedureOwner = "";
	/**
	 * Bumped on every accepted setAnimation call, so a repeated request is detected by comparing
	 * it with portableBuiltinReceived even when the clip name is unchanged.
	 */
	private static final EntityDataAccessor<Integer> PORT_BUILTIN_SEQUENCE = SynchedEntityData.m_135353_(BeetleBulwarkEntity.class, EntityDataSerializers.f_135028_);
	private int portableBuiltinReceived = 0;
	/**
	 * Tick of the last setAnimation call; Integer.MIN_VALUE until the first call, which also
	 * guards the subtraction in setAnimation.
	 */
	private int portableBuiltinLastRequest = Integer.MIN_VALUE;
	/**
	 * True while the attack clip started by attackingPredicate is still playing.
	 */
	private boolean portableAttackPlaying = false;

	/**
	 * Setting portablePreviousProcedure to "empty" makes procedurePredicate see a changed request
	 * and restart the clip, even when the name equals the one already playing.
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
	 * Null, blank and "undefined" all map to "empty", which stops the procedure controller.
	 * Example: calls at ticks 40, 41 and 42 with the same clip start it once, because each call
	 * refreshes the request tick; a call at 44, after a two-tick gap, bumps the counter and
	 * restarts it.
	 */
	public void setAnimation(String animation) {
		this.portableProcedureOwner = "";
		if (animation == null || animation.isBlank() || animation.equals("undefined"))
			animation = "empty";
		// repeated requests for the same clip on consecutive ticks do not restart it
		if (animation.equals(this.animationprocedure) && this.portableBuiltinLastRequest != Integer.MIN_VALUE && this.f_19797_ - this.portableBuiltinLastRequest <= 1) {
			this.portableBuiltinLastRequest = this.f_19797_;
			return;
		}
		// Only accepted requests write the synced name and bump the counter; the counter is read
		// before it is incremented.
		this.portableBuiltinLastRequest = this.f_19797_;
		this.animationprocedure = animation;
		this.portablePreviousProcedure = "empty";
		this.f_19804_.m_135381_(ANIMATION, animation);
		this.f_19804_.m_135381_(PORT_BUILTIN_SEQUENCE, this.f_19804_.m_135370_(PORT_BUILTIN_SEQUENCE) + 1);
	}

	private void applyPortableControllerAnimations() {
	}

	/**
	 * Every controller name goes to the single default branch. An "empty" request from a named
	 * controller that is not the current owner is ignored, so one caller cannot clear another's
	 * clip, while a null or blank controller can always clear it. The owner is recorded after
	 * setAnimation because setAnimation resets it.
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
	 * Returns animationprocedure for every controller name, null included.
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
	 * Stops the controller and forces a reset, so the next clip set on it starts from the
	 * beginning.
	 */
	private static void portableReset(AnimationController<?> controller) {
		controller.stop();
		controller.forceAnimationReset();
	}

	/**
	 * Modes other than LOOP, HOLD and DEFAULT, such as the "PLAY_ONCE" passed by the predicates,
	 * play once through an explicit loop type.
	 */
	private void portablePlay(AnimationController<?> controller, String clip, String mode) {
		RawAnimation animation;
		switch (mode) {
		case "LOOP" -> animation = RawAnimation.begin().thenLoop(clip);
		case "HOLD" -> animation = RawAnimation.begin().thenPlayAndHold(clip);
		case "DEFAULT" -> animation = RawAnimation.begin().thenPlay(clip);
		default -> animation = RawAnimation.begin().then(clip, Animation.LoopType.PLAY_ONCE);
		}
		controller.setAnimation(animation);
	}

	/**
	 * A pending procedure clip stops this controller entirely. Otherwise the checks run in order:
	 * m_21224_ plays the death clip, m_20072_ plays scurrying, wall pose or m_20096_ plays
	 * scurrying or idle by motion, and anything else plays the flying loop.
	 */
	private PlayState movementPredicate(AnimationState<BeetleBulwarkEntity> event) {
		if (!this.animationprocedure.equals("empty"))
			return PlayState.STOP;
		if (this.m_21224_()) {
			portablePlay(event.getController(), "animation.beetlerhino.death", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		if (this.m_20072_()) {
			portablePlay(event.getController(), "animation.beetlerhino.scurrying", "LOOP");
			return PlayState.CONTINUE;
		}
		if (this.isSpiderWallPoseActive() || this.m_20096_()) {
			if (this.ultimateAnimationMoving(event.isMoving())) {
				portablePlay(event.getController(), "animation.beetlerhino.scurrying", "LOOP");
				return PlayState.CONTINUE;
			}
			portablePlay(event.getController(), "animation.beetlerhino.idle", "LOOP");
			return PlayState.CONTINUE;
		}
		portablePlay(event.getController(), "animation.beetlerhino.flying", "LOOP");
		return PlayState.CONTINUE;
	}

	/**
	 * A swing seen through m_21324_ stays latched for 7 units of the level's m_46467_ value, so
	 * short swings still register; a swing at 1000 stays latched through 1006 and clears at 1007.
	 * A started attack clip is always left to finish, and only then is the controller reset and a
	 * new clip started if the latch is still set.
	 */
	private PlayState attackingPredicate(AnimationState<BeetleBulwarkEntity> event) {
		if (this.m_21324_(event.getPartialTick()) > 0f && !this.swinging) {
			this.swinging = true;
			this.lastSwing = this.m_9236_().m_46467_();
		}
		if (this.swinging && this.lastSwing + 7L <= this.m_9236_().m_46467_())
			this.swinging = false;
		if (this.portableAttackPlaying && !portableFinished(event.getController()))
			return PlayState.CONTINUE;
		if (this.portableAttackPlaying) {
			this.portableAttackPlaying = false;
			portableReset(event.getController());
		}
		if (this.swinging) {
			this.portableAttackPlaying = true;
			portableReset(event.getController());
			portablePlay(event.getController(), "animation.beetlerhino.attack", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		return PlayState.STOP;
	}

	/**
	 * Last clip procedurePredicate started; setting it to "empty" forces the next frame to restart
	 * the current request.
	 */
	private String portablePreviousProcedure = "empty";

	/**
	 * When the clip finishes, both animationprocedure and the marker return to "empty", which also
	 * frees the movement controller. The synced ANIMATION value is left unchanged here.
	 */
	private PlayState procedurePredicate(AnimationState<BeetleBulwarkEntity> event) {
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

	/**
	 * Raises f_20919_ on each call and removes the entity with KILLED once it reaches exactly 20.
	 */
	@Override
	protected void m_6153_() {
		++this.f_20919_;
		if (this.f_20919_ == 20) {
			this.m_142687_(Entity.RemovalReason.KILLED);
		}
	}

	/**
	 * Reads the synced name, which can still hold a clip after procedurePredicate has reset
	 * animationprocedure locally.
	 */
	public String getSyncedAnimation() {
		return this.f_19804_.m_135370_(ANIMATION);
	}

 	/**
 	 * In preview mode only the preview controller is added, or none for a static preview.
 	 * Otherwise the three controllers are added with a 4-tick transition and one shared particle
 	 * handler; procedure and movement clips exclude each other only through the check at the top
 	 * of movementPredicate.
 	 */
 	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		if (this.geckoPreviewActive()) {
			if (!this.geckoPreviewStatic())
				data.add(new AnimationController<>(this, "preview", 0, event -> event.setAndContinue(this.geckoPreviewOneShot ? RawAnimation.begin().thenPlayAndHold(this.geckoPreviewAnimation) : RawAnimation.begin().thenLoop(this.geckoPreviewAnimation))));
			return;
		}
		data.add(new AnimationController<>(this, "movement", 4, this::movementPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new AnimationController<>(this, "attacking", 4, this::attackingPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new AnimationController<>(this, "procedure", 4, this::procedurePredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
	}

	/**
	 * Static and shared by every instance, so each unknown effect name is logged once, not once
	 * per beetle.
	 */
	private static final Set<String> UNKNOWN_PARTICLE_EFFECTS = ConcurrentHashMap.newKeySet();

	/**
	 * Parses the keyframe effect as a resource id. A particle is spawned only when it resolves to
	 * a registered SimpleParticleType: one particle at half the body height, with zero velocity.
	 */
	private void spawnKeyframeParticle(ParticleKeyframeEvent<BeetleBulwarkEntity> event) {
		String effect = event.getKeyframeData().getEffect();
		ResourceLocation id = ResourceLocation.m_135820_(effect);
		if (id == null || !(BuiltInRegistries.f_257034_.m_7745_(id) instanceof SimpleParticleType particle)) {
			// each unknown effect is reported only once
			if (UNKNOWN_PARTICLE_EFFECTS.add(effect))
				LanvirelMod.LOGGER.warn("Particle keyframe effect \"{}\" in BeetleBulwark animations is not a registered particle id, so nothing is spawned", effect);
			return;
		}
		this.m_9236_().m_7106_(particle, this.m_20185_(), this.m_20186_() + this.m_20206_() * 0.5, this.m_20189_(), 0, 0, 0);
	}

	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}


	/**
	 * State for ultimateSampleVisualYaw: the tick it last advanced, Long.MIN_VALUE after a reset,
	 * and the yaw at the start and end of that tick.
	 */
	private long ultimateVisualYawTick = Long.MIN_VALUE;
	private float ultimateVisualYawPrevious;
	private float ultimateVisualYawCurrent;

	// body yaw for rendering, turned at most by the turn rate per tick and interpolated between ticks
	public float ultimateSampleVisualYaw(float partial, float baseline) {
		// When m_6084_ is false or m_5803_ or m_20159_ is true, the baseline is returned and the
		// state is reset, so the next live sample starts from the baseline instead of from a stale
		// yaw.
		if (!this.m_6084_() || this.m_5803_() || this.m_20159_()) {
			this.ultimateVisualYawTick = Long.MIN_VALUE;
			return baseline;
		}

		if (!Float.isFinite(baseline))
			baseline = 0.0F;

		long now = this.f_19797_;
		long elapsed = now - this.ultimateVisualYawTick;
		float rate = 180.0F;
		if (!Float.isFinite(rate) || rate <= 0.0F)
			rate = 180.0F;

		// A first sample, or a counter that went backwards, restarts from the wrapped baseline; a
		// new tick moves the old end yaw to the start. Both branches set elapsed to 1, so each
		// step covers one tick. Later samples in the same tick skip both branches and reuse the
		// stored pair.
		if (this.ultimateVisualYawTick == Long.MIN_VALUE || elapsed < 0L) {
			this.ultimateVisualYawPrevious = Mth.m_14177_(baseline);
			elapsed = 1L;
		} else if (elapsed > 0L) {
			this.ultimateVisualYawPrevious = this.ultimateVisualYawCurrent;
			elapsed = 1L;
		}

		if (this.ultimateVisualYawTick != now) {
			float desired = this.f_20883_;
			if (!Float.isFinite(desired))
				desired = baseline;

			// At 180 degrees per 20 ticks the limit is 9 degrees per tick. Example: previous 0
			// with desired 30 gives 9; previous 170 with desired -170 wraps the difference to 20,
			// which clamps to 9 and gives 179.
			float limit = rate / 20.0F * elapsed;
			this.ultimateVisualYawCurrent = Mth.m_14177_(this.ultimateVisualYawPrevious + Mth.m_14036_(Mth.m_14177_(desired - this.ultimateVisualYawPrevious), -limit, limit));
			this.ultimateVisualYawTick = now;
		}

		if (!Float.isFinite(partial))
			partial = 0.0F;

		// Interpolates over the wrapped difference with the clamped partial tick, so crossing 180
		// never turns the long way. Example: previous 179, current -172 (a 9-degree step), partial
		// 0.5 gives 183.5, wrapped to -176.5.
		return Mth.m_14177_(this.ultimateVisualYawPrevious + Mth.m_14177_(this.ultimateVisualYawCurrent - this.ultimateVisualYawPrevious) * Mth.m_14036_(partial, 0.0F, 1.0F));
	}

	@Override
 	public boolean geckoAwcSmooth() {
		return true;
	}

	@Override
	public float geckoAwcTurnRate() {
		return 180.0F;
	}

 	/**
 	 * Computed in m_6075_ and read by m_6147_, isUsingSpiderWallClimb and the animation code.
 	 */
 	private static final EntityDataAccessor<Boolean> SPIDER_WALL_CONTACT = SynchedEntityData.m_135353_(BeetleBulwarkEntity.class, EntityDataSerializers.f_135035_);


	/**
	 * Reads only the synced flag, so both sides of the m_5776_ check give the same answer.
	 */
	@Override
	public boolean m_6147_() {
		if (this.geckoAwcActive())
			return false;
		return !this.m_20159_() && this.f_19804_.m_135370_(SPIDER_WALL_CONTACT);
	}


	/**
	 * Read once when the class loads. When ModList reports this id as loaded, both the built-in
	 * wall pose and steerAlongSpiderWall are turned off.
	 */
	private static final boolean HAS_AWC_WALL_POSE_API = ModList.get().isLoaded("awcapi");

	public boolean isSpiderWallPoseActive() {
		return !HAS_AWC_WALL_POSE_API && this.isUsingSpiderWallClimb();
	}

	/**
	 * Ordinal of the wall's Direction, or -1 when there is no contact.
	 */
	private static final EntityDataAccessor<Integer> SPIDER_WALL_FACE = SynchedEntityData.m_135353_(BeetleBulwarkEntity.class, EntityDataSerializers.f_135028_);
	/**
	 * Together with deadAttackTargetTicks, tracks the dying target seen last and how many ticks it
	 * has been dying.
	 */
	private LivingEntity lastDeadAttackTarget;

	private int deadAttackTargetTicks;

	public Direction syncedSpiderWallFace() {
		int face = this.f_19804_.m_135370_(SPIDER_WALL_FACE);
		return face < 0 ? null : Direction.m_122376_(face);
	}

	/**
	 * Side of the wall and the gap to it; findSpiderWallContact only returns gaps below its 0.125
	 * reach.
	 */
	public record SpiderWallContact(Direction direction, double gap) {
	}

	public SpiderWallContact findSpiderWallContact() {
		return this.findSpiderWallContact(null);
	}

	// nearest horizontal wall within reach; the preferred side wins whenever it is in reach
 	public SpiderWallContact findSpiderWallContact(Direction preferred) {
		AABB box = this.m_20191_();
		Level level = this.m_9236_();
		double reach = 0.125D;
		double nearest = reach;
		Direction wall = null;
		for (Direction direction : Direction.Plane.HORIZONTAL) {
			AABB probe = box.m_82363_(direction.m_122429_() * reach, 0.0D, direction.m_122431_() * reach);
			// The probe extends the box 0.125 toward one horizontal side. The absolute offset from
			// Shapes.m_193135_ against the collision shapes found there is taken as the gap. The
			// checks are strict, so a gap equal to the reach counts as no wall.
			double gap = Math.abs(Shapes.m_193135_(direction.m_122434_(), box, level.m_186434_(this, probe), direction.m_122421_().m_122540_() * reach));
			if (direction == preferred && gap < reach)
				return new SpiderWallContact(direction, gap);
			// Strict less-than means that on a tie the side that comes first in the horizontal
			// plane's order wins.
			if (gap < nearest) {
				nearest = gap;
				wall = direction;
			}
		}
		return wall == null ? null : new SpiderWallContact(wall, nearest);
	}

	/**
	 * Unlike m_6147_, this also requires m_6084_ and does not look at AWC activity.
	 */
	public boolean isUsingSpiderWallClimb() {
		return this.m_6084_() && !this.m_20159_() && this.f_19804_.m_135370_(SPIDER_WALL_CONTACT);
	}


	// moves along the wall surface while pressing against it instead of using normal travel
	private boolean steerAlongSpiderWall(Vec3 input) {
		// When any listed condition holds, it returns false and m_7023_ falls back to the base
		// travel.
		if (HAS_AWC_WALL_POSE_API || !this.m_21515_() || this.m_20096_() || this.m_20160_() || this.m_20069_() || this.m_20077_() || this.m_21255_() || this.isUsingSpiderWallClimb() == false)
			return false;

		// Input strength is capped at 1 and speed at 0.20 blocks per tick, and anything below
		// 0.001 counts as no input. Example: input (0.6, 0.8) gives drive 1.0, so if m_6113_
		// returns 0.15 the speed is 0.15.
		double drive = Math.min(1.0D, Math.hypot(input.f_82479_, input.f_82481_));
		double speed = Math.min(0.20D, this.m_6113_() * drive);
		if (speed < 0.001D)
			return false;

		SpiderWallContact contact = this.findSpiderWallContact();
		if (contact == null)
			return false;

		Direction wall = contact.direction();
		Vec3 look = this.m_20252_(1.0F);
		// Projects the look vector onto the wall plane by zeroing the part that points into the
		// wall. A north or south wall keeps X, and an east or west wall keeps Z.
		double tangentX = wall.m_122429_() == 0 ? look.f_82479_ : 0.0D;
		double tangentZ = wall.m_122431_() == 0 ? look.f_82481_ : 0.0D;
		double tangentY = look.f_82480_;
		LivingEntity target = this.m_5448_();
		// With a live target above, horizontal drift drops to 65% and a 0.25 upward bias is added.
		if (target != null && target.m_6084_() && target.m_20186_() > this.m_20186_()) {
			tangentX *= 0.65D;
			tangentZ *= 0.65D;
			tangentY += 0.25D;
		}

		double tangentLength = Math.sqrt(tangentX * tangentX + tangentY * tangentY + tangentZ * tangentZ);
		// The 0.10 floor caps the factor for tiny tangents. Example: speed 0.2 with tangent length
		// 0.05 gives factor 2, not 4.
		double factor = speed / Math.max(0.10D, tangentLength);
		// Moving into the wall by the gap plus 0.01 keeps the box touching it for the next contact
		// check.
		double contactPush = contact.gap() + 0.01D;
		this.m_183634_();
		this.m_6478_(MoverType.SELF, new Vec3(tangentX * factor + wall.m_122429_() * contactPush, tangentY * factor, tangentZ * factor + wall.m_122431_() * contactPush));
		this.m_20256_(Vec3.f_82478_);
		this.m_267651_(true);
		return true;
	}

	/**
	 * When wall steering handles the tick, base travel is skipped for that tick.
	 */
	@Override
	public void m_7023_(Vec3 input) {
		if (this.steerAlongSpiderWall(input))
			return;
		super.m_7023_(input);
	}

	// drops creative or spectator targets at once and dying targets after three ticks
	private void clearInvalidAttackTarget() {
		LivingEntity target = this.m_5448_();
 		if (target instanceof Player player && (player.m_7500_() || player.m_5833_())) {
			this.lastDeadAttackTarget = null;
			this.deadAttackTargetTicks = 0;
			this.m_6710_(null);
			return;
		}

		// A dying target is kept for three calls: the first sets the count to 1 and the third
		// reaches 3 and clears the target. A different dying target restarts the count.
		if (target != null && target.m_21224_()) {
			if (target != this.lastDeadAttackTarget) {
				this.lastDeadAttackTarget = target;
				this.deadAttackTargetTicks = 0;
			}

			if (this.deadAttackTargetTicks < 3)
				this.deadAttackTargetTicks++;

			if (this.deadAttackTargetTicks >= 3)
				this.m_6710_(null);

			return;
		}

		// Any other case resets the tracking, so a later death starts a fresh count.
		this.lastDeadAttackTarget = null;
		this.deadAttackTargetTicks = 0;
	}

}
