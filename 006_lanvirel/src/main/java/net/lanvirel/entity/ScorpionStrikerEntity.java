/*
 * Defines a hostile, GeckoLib-animated monster that climbs walls, with one extra attack hitbox
 * that follows it and passes hits on to it. The server stores wall contact, wall face, texture, a
 * size value and animation requests in synced entity data. Each client tick copies a new request
 * into animationprocedure, and the three animation controllers read and clear that field. Outside
 * procedures run spawn setup, per-tick logic, spawn rules and hitbox scale. When wall contact is
 * set and "awcapi" is not loaded, m_7023_ hands movement to steerAlongSpiderWall, which moves the
 * mob along the wall.
 */
package net.lanvirel.entity;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.lanvirel.LanvirelMod;
import net.lanvirel.client.animation.MovementSpeedController;
import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.procedures.LanviRelSpawnConfigProcedure;
import net.lanvirel.procedures.HitboxScaleStrikerProcedure;
import net.lanvirel.procedures.SunScorpionOnEntityTickUpdateProcedure;
import net.lanvirel.procedures.SunScorpionOnInitialEntitySpawnProcedure;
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
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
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
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.MoveBackToVillageGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.navigation.WallClimberNavigation;
import net.minecraft.world.entity.animal.Rabbit;
import net.minecraft.world.entity.animal.frog.Frog;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Silverfish;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraftforge.entity.PartEntity;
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

public class ScorpionStrikerEntity extends Monster implements GeckoPreviewEntity, GeoEntity, MovementAnimationAccess, AttackboxDimensions, IdleAnimationAccess {
	private boolean geckoPreviewOneShot;
	@Override public String geckoIdleAnimationName() { return "animation.scorpionstriker.idle"; }
	@Override public void geckoSetPreviewOneShot(boolean once) { this.geckoPreviewOneShot = once; }
	/**
	 * Preview state has three cases. null means no preview. "" means a static preview with no
	 * controllers. Any other string is the clip the preview controller plays.
	 */
	private String geckoPreviewAnimation = null;
	private float geckoPreviewScale = 1.0F;
	@Override public void geckoSetPreviewScale(float scale) { this.geckoPreviewScale = scale; }
	public float geckoPreviewScale() { return this.geckoPreviewScale; }
	/**
	 * A null clip still switches preview on, stored as "" so the preview is static.
	 */
	@Override public void geckoPreviewConfigure(String animation) { this.geckoPreviewAnimation = animation == null ? "" : animation; }
	@Override public boolean geckoPreviewActive() { return this.geckoPreviewAnimation != null; }
	@Override public boolean geckoPreviewStatic() { return "".equals(this.geckoPreviewAnimation); }
	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.m_135353_(ScorpionStrikerEntity.class, EntityDataSerializers.f_135035_);
	/**
	 * Holds the last name accepted by setAnimation. The default "undefined" is treated by
	 * setAnimation the same as "empty".
	 */
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.m_135353_(ScorpionStrikerEntity.class, EntityDataSerializers.f_135030_);
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.m_135353_(ScorpionStrikerEntity.class, EntityDataSerializers.f_135030_);
	/**
	 * Defaults to 30 in m_8097_ and is saved and loaded under "Datasize_random".
	 */
	public static final EntityDataAccessor<Integer> DATA_size_random = SynchedEntityData.m_135353_(ScorpionStrikerEntity.class, EntityDataSerializers.f_135028_);
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	/**
	 * swinging latches the attack clip. Once set, it stays true until 7 units of m_46467_ time
	 * have passed since lastSwing.
	 */
	private boolean swinging;
	private boolean lastloop;
	private long lastSwing;
	/**
	 * The clip requested on this side. "empty" means no procedure clip, which lets the movement
	 * controller run.
	 */
	public String animationprocedure = "empty";

	/**
	 * While m_6147_ holds, vertical motion also counts, and each moving tick is stamped. After
	 * motion stops there is a 3-tick grace period. For example, motion at tick 100 keeps reporting
	 * moving at ticks 101 to 103 and stops at 104. Leaving m_6147_ clears the stamp, so the next
	 * climb starts without grace.
	 */
	private boolean ultimateAnimationMoving(boolean reported) {
		if (this.m_6147_()) {
			if (ultimateActualMotion(reported, this.m_20185_() - this.f_19854_, this.m_20186_() - this.f_19855_, this.m_20189_() - this.f_19856_, true)) {
				this.ultimateLastClimbMotionTick = this.f_19797_;
				return true;
			}
			if (this.ultimateLastClimbMotionTick <= this.f_19797_ && this.ultimateLastClimbMotionTick >= this.f_19797_ - 3L) return true;
		} else {
			this.ultimateLastClimbMotionTick = Long.MIN_VALUE;
		}
		return ultimateActualMotion(reported, this.m_20185_() - this.f_19854_, this.m_20186_() - this.f_19855_, this.m_20189_() - this.f_19856_, this.m_6147_());
	}

	/**
	 * Compares squared displacement with 1.0E-6, which is 0.001 blocks. For example, dx = dz =
	 * 0.0005 gives 5.0E-7, which counts as still. Non-finite deltas never count as motion.
	 */
	private static boolean ultimateActualMotion(boolean reported, double dx, double dy, double dz, boolean climbing) {
		return Double.isFinite(dx) && Double.isFinite(dy) && Double.isFinite(dz) && dx * dx + dz * dz + (climbing ? dy * dy : 0D) > 1.0E-6D;
	}

	private String procedureControllerRequester = "";
	/**
	 * Long.MIN_VALUE means no recent climbing motion, and it always fails the >= now - 3 test.
	 */
	private long ultimateLastClimbMotionTick = Long.MIN_VALUE;

	/**
	 * Client-side spawn constructor. It rebuilds the entity from the registered type.
	 */
	public ScorpionStrikerEntity(PlayMessages.SpawnEntity packet, Level world) {

		this(LanvirelModEntities.SCORPION_STRIKER.get(), world);
	}

	public ScorpionStrikerEntity(EntityType<ScorpionStrikerEntity> type, Level world) {

		super(type, world);
		// Reserves length + 1 consecutive ids from the shared counter: one for this entity, then
		// one for each part. For example, a counter at 50 with one part returns 50 and becomes 52.
		// The entity takes 51, and the m_20234_ override gives the part 52.
		this.m_20234_(f_19843_.getAndAdd(bonusAttackHitboxes.length + 1) + 1);
		this.updateBonusAttackHitboxPosition();
		for (BonusAttackHitbox part : this.bonusAttackHitboxes) {
			part.m_146867_();
		}
		// With no sample tick, the first ultimateSampleVisualYaw call starts from its baseline.
		this.ultimateVisualYawTick = Long.MIN_VALUE;
		f_21364_ = 10;

		m_21557_(false);
		this.m_274367_(0.6f);
	}

	@Override
	protected void m_8097_() {
		// Every accessor read or written elsewhere in this class is registered here. A face of -1
		// means no wall face.
		super.m_8097_();
		this.f_19804_.m_135372_(SPIDER_WALL_CONTACT, false);
		this.f_19804_.m_135372_(SPIDER_WALL_FACE, -1);
		this.f_19804_.m_135372_(PORT_BUILTIN_SEQUENCE, 0);
		this.f_19804_.m_135372_(SHOOT, false);
		this.f_19804_.m_135372_(ANIMATION, "undefined");
		this.f_19804_.m_135372_(TEXTURE, "sunscorpion");
		this.f_19804_.m_135372_(DATA_size_random, 30);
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
		// Wall-climber navigation lets paths go up walls, which the wall-contact flag and
		// steerAlongSpiderWall then carry out.
		return new WallClimberNavigation(this, world);
	}

	@Override
	protected void m_8099_() {
		super.m_8099_();
		// Target selectors, where a lower number takes precedence. Retaliation comes first, then
		// players, silverfish, rabbits and frogs.
		this.f_21346_.m_25352_(1, new HurtByTargetGoal(this).m_26044_());
		this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<Player>(this, Player.class, true, true));
		this.f_21346_.m_25352_(3, new NearestAttackableTargetGoal<Silverfish>(this, Silverfish.class, true, true));
		this.f_21346_.m_25352_(4, new NearestAttackableTargetGoal<Rabbit>(this, Rabbit.class, true, true));
		this.f_21346_.m_25352_(5, new NearestAttackableTargetGoal<Frog>(this, Frog.class, true, true));
		// Movement goals use priorities 6 to 11. The melee goal's m_6639_ returns a fixed 1.44
		// whatever the target is.
		this.f_21345_.m_25352_(6, new MeleeAttackGoal(this, 1.2, true) {
			@Override
			protected double m_6639_(LivingEntity entity) {
				return 1.44;
			}
		});
		this.f_21345_.m_25352_(7, new MoveBackToVillageGoal(this, 0.6, false));
		this.f_21345_.m_25352_(8, new RandomStrollGoal(this, 1.0));
		this.f_21345_.m_25352_(9, new LookAtPlayerGoal(this, Player.class, 100f));
		this.f_21345_.m_25352_(10, new RandomLookAroundGoal(this));
		this.f_21345_.m_25352_(11, new FloatGoal(this));
	}

	@Override
	public MobType m_6336_() {
		return MobType.f_21642_;
	}

	@Override
	public SoundEvent m_7515_() {
		// Each sound is looked up in the Forge registry on every call. The two ids without a
		// namespace resolve under "minecraft".
		return ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("lanvirel:creepy_arthropod"));
	}

	@Override
	public SoundEvent m_7975_(DamageSource ds) {
		return ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.generic.hurt"));
	}

	@Override
	public SoundEvent m_5592_() {
		return ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.spider.death"));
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
		if (source.m_276093_(DamageTypes.f_268450_))
			return false;
		if (source.m_276093_(DamageTypes.f_268493_))
			return false;
		if (source.m_276093_(DamageTypes.f_268641_))
			return false;
		return super.m_6469_(source, amount);
	}

	@Override
	public SpawnGroupData m_6518_(ServerLevelAccessor world, DifficultyInstance difficulty, MobSpawnType reason, @Nullable SpawnGroupData livingdata, @Nullable CompoundTag tag) {
		// The superclass spawn setup finishes before the spawn procedure runs on this entity.
		SpawnGroupData retval = super.m_6518_(world, difficulty, reason, livingdata, tag);
		SunScorpionOnInitialEntitySpawnProcedure.execute(this);
		return retval;
	}

	@Override
	public void m_7380_(CompoundTag compound) {
		super.m_7380_(compound);
		compound.m_128359_("Texture", this.getTexture());
		compound.m_128405_("Datasize_random", this.f_19804_.m_135370_(DATA_size_random));
		// The key "AnimationProcedure" stores the synced ANIMATION value, not the local
		// animationprocedure field.
		compound.m_128359_("AnimationProcedure", this.f_19804_.m_135370_(ANIMATION));
	}

	@Override
	public void m_7378_(CompoundTag compound) {
		// Each key is optional. A missing key leaves the default registered in m_8097_.
		super.m_7378_(compound);
		if (compound.m_128441_("Texture"))
			this.setTexture(compound.m_128461_("Texture"));
		if (compound.m_128441_("AnimationProcedure"))
			this.f_19804_.m_135381_(ANIMATION, compound.m_128461_("AnimationProcedure"));
		if (compound.m_128441_("Datasize_random"))
			this.f_19804_.m_135381_(DATA_size_random, compound.m_128451_("Datasize_random"));
	}

	@Override
	public void m_6075_() {
		// Runs on the server only, and before super, so the superclass tick already sees the
		// cleared target.
		if (!this.m_9236_().m_5776_())
			this.clearInvalidAttackTarget();
		super.m_6075_();
		if (!this.m_9236_().m_5776_()) {
			LivingEntity attackTarget = this.m_5448_();
			// Wall contact is dropped while a live target is more than 1 block below. For example,
			// at y = 64 a target at 62.5 fails the 63 limit, so the mob lets go of the wall.
			boolean targetWithinClimbHeight = attackTarget == null || !attackTarget.m_6084_() || attackTarget.m_20186_() >= this.m_20186_() - 1.0D;
			// Contact begins when f_19862_ is set. It continues while the flag is already set,
			// m_20096_ is false and a wall is still found. In both cases m_20159_ must be false.
			this.f_19804_.m_135381_(SPIDER_WALL_CONTACT, (this.f_19862_ || this.f_19804_.m_135370_(SPIDER_WALL_CONTACT) && !this.m_20096_() && this.findSpiderWallContact() != null)
					&& !this.m_20159_() && targetWithinClimbHeight);
			// Passing the previous face as preferred keeps the mob on the same wall while that
			// wall stays in reach.
			SpiderWallContact face = this.f_19804_.m_135370_(SPIDER_WALL_CONTACT) ? this.findSpiderWallContact(this.syncedSpiderWallFace()) : null;
			this.f_19804_.m_135381_(SPIDER_WALL_FACE, face == null ? -1 : face.direction().ordinal());
		}
		if (this.m_9236_().m_5776_()) {
			// Client side only: applyPortableBuiltinAnimation picks up a new server request by
			// comparing sequence numbers.
			applyPortableControllerAnimations();
			applyPortableBuiltinAnimation();
		}
		SunScorpionOnEntityTickUpdateProcedure.execute(this.m_9236_(), this.m_20185_(), this.m_20186_(), this.m_20189_(), this);
		this.m_6210_();
	}

	@Override
	public EntityDimensions m_6972_(Pose pose) {
		Entity entity = this;
		Level world = entity.m_9236_();
		double x = entity.m_20185_();
		double y = entity.m_20186_();
		double z = entity.m_20189_();
		// Passes the scale from HitboxScaleStrikerProcedure, narrowed to float, to m_20388_ on the
		// superclass dimensions.
		return super.m_6972_(pose).m_20388_((float) HitboxScaleStrikerProcedure.execute(entity));
	}

	public static void init() {
		// LanvirelModEntities.SCORPION_STRIKER must already be registered when this runs. The
		// spawn predicate hands the block coordinates to LanviRelSpawnConfigProcedure.
		SpawnPlacements.m_21754_(LanvirelModEntities.SCORPION_STRIKER.get(), SpawnPlacements.Type.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
				(entityType, world, reason, pos, random) -> {
					int x = pos.m_123341_();
					int y = pos.m_123342_();
					int z = pos.m_123343_();
					return LanviRelSpawnConfigProcedure.execute(world, x, y, z);
				});
	}

	public static AttributeSupplier.Builder createAttributes() {
		// Starts from the base Mob attribute set and overrides six attributes.
		AttributeSupplier.Builder builder = Mob.m_21552_();
		builder = builder.m_22268_(Attributes.f_22279_, 0.25);
		builder = builder.m_22268_(Attributes.f_22276_, 40);
		builder = builder.m_22268_(Attributes.f_22284_, 3);
		builder = builder.m_22268_(Attributes.f_22281_, 6);
		builder = builder.m_22268_(Attributes.f_22277_, 30);
		builder = builder.m_22268_(Attributes.f_22278_, 0.5);
		return builder;
	}

	private String portableProcedureOwner = "";
	/**
	 * Rises by one with each accepted setAnimation. Clients compare it with
	 * portableBuiltinReceived, so a repeated request for the same clip name is still seen as new.
	 */
	private static final EntityDataAccessor<Integer> PORT_BUILTIN_SEQUENCE = SynchedEntityData.m_135353_(ScorpionStrikerEntity.class, EntityDataSerializers.f_135028_);
	private int portableBuiltinReceived;
	/**
	 * Tick of the latest setAnimation call. Integer.MIN_VALUE means there has been none.
	 */
	private int portableBuiltinLastRequest = Integer.MIN_VALUE;
	/**
	 * True while the attack controller is playing a one-shot attack clip that must finish first.
	 */
	private boolean portableAttackPlaying;

	public void applyPortableBuiltinAnimation() {
		// Starts at the default 0, as does portableBuiltinReceived, so nothing is copied until the
		// first accepted request. Resetting portablePreviousProcedure makes procedurePredicate
		// restart the clip even when the name is unchanged.
		int sequence = this.f_19804_.m_135370_(PORT_BUILTIN_SEQUENCE);
		if (sequence != this.portableBuiltinReceived) {
			this.portableBuiltinReceived = sequence;
			this.animationprocedure = this.f_19804_.m_135370_(ANIMATION);
			this.portablePreviousProcedure = "empty";
		}
	}

	/**
	 * Every direct call drops controller ownership. setControllerAnimation sets the owner again
	 * after calling this.
	 */
	public void setAnimation(String animation) {
		this.portableProcedureOwner = "";
		// null, blank and "undefined" all become "empty", which stops the procedure clip.
		if (animation == null || animation.isBlank() || animation.equals("undefined"))
			animation = "empty";
		// Repeating the same name within 1 tick of the previous request only refreshes the
		// timestamp. For example, calls for "a" at ticks 10, 11 and 12 start the clip once, while
		// calls at 10 and 12 start it twice.
		if (animation.equals(this.animationprocedure) && this.portableBuiltinLastRequest != Integer.MIN_VALUE && this.f_19797_ - this.portableBuiltinLastRequest <= 1) {
			this.portableBuiltinLastRequest = this.f_19797_;
			return;
		}
		this.portableBuiltinLastRequest = this.f_19797_;
		this.animationprocedure = animation;
		this.portablePreviousProcedure = "empty";
		this.f_19804_.m_135381_(ANIMATION, animation);
		this.f_19804_.m_135381_(PORT_BUILTIN_SEQUENCE, this.f_19804_.m_135370_(PORT_BUILTIN_SEQUENCE) + 1);
	}

	private void applyPortableControllerAnimations() {}

	/**
	 * All controller names share the single animationprocedure.
	 */
	public void setControllerAnimation(String controller, String animation) {
		if (animation == null || animation.isBlank())
			animation = "empty";
		String key = controller == null ? "" : controller;
		switch (key) {
			default:
				// A named controller can only stop a clip it owns. If A requests "x", a stop from
				// B is ignored, while a stop from A or from an unnamed caller goes through.
				if ("empty".equals(animation) && !key.isBlank() && !key.equals(this.portableProcedureOwner))
					return;
				this.setAnimation(animation);
				this.portableProcedureOwner = key;
				break;
		}
	}

	/**
	 * Every controller name, including null, gets the same shared value.
	 */
	public String getControllerAnimation(String controller) {
		if (controller == null) return this.animationprocedure;
		switch (controller) {
			default:
				return this.animationprocedure;
		}
	}

	private static boolean portableFinished(AnimationController<?> controller) {
		return controller.hasAnimationFinished();
	}

	/**
	 * Stopping and then forcing a reset makes the next clip start from its first frame.
	 */
	private static void portableReset(AnimationController<?> controller) {
		controller.stop();
		controller.forceAnimationReset();
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private void portablePlay(AnimationController<?> controller, String clip, String mode) {
		RawAnimation animation;
		switch (mode) {
			case "LOOP": animation = RawAnimation.begin().thenLoop(clip); break;
			case "HOLD": animation = RawAnimation.begin().thenPlayAndHold(clip); break;
			case "DEFAULT": animation = RawAnimation.begin().thenPlay(clip); break;
			default: animation = RawAnimation.begin().then(clip, Animation.LoopType.PLAY_ONCE); break;
		}
		controller.setAnimation(animation);
	}

	private PlayState movementPredicate(AnimationState<ScorpionStrikerEntity> event) {
		// Gives way to the procedure controller whenever a procedure clip is requested.
		if (!this.animationprocedure.equals("empty")) {
			return PlayState.STOP;
		}
		// Checks run in order: death clip, then the scurrying loop when m_20072_ holds or the mob
		// is moving, otherwise the idle loop.
		if (this.m_21224_()) {
			this.portablePlay(event.getController(), "animation.scorpionstriker.death", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		if (this.m_20072_()) {
			this.portablePlay(event.getController(), "animation.scorpionstriker.scurrying", "LOOP");
			return PlayState.CONTINUE;
		}
		if (this.ultimateAnimationMoving(event.isMoving())) {
			this.portablePlay(event.getController(), "animation.scorpionstriker.scurrying", "LOOP");
			return PlayState.CONTINUE;
		}
		this.portablePlay(event.getController(), "animation.scorpionstriker.idle", "LOOP");
		return PlayState.CONTINUE;
	}

	private PlayState attackingPredicate(AnimationState<ScorpionStrikerEntity> event) {
		// Latches a swing when m_21324_ is positive. For example, a swing at time 1000 stays
		// latched until the check at 1007.
		if (this.m_21324_(event.getPartialTick()) > 0 && !this.swinging) {
			this.swinging = true;
			this.lastSwing = this.m_9236_().m_46467_();
		}
		if (this.swinging && this.lastSwing + 7L <= this.m_9236_().m_46467_()) {
			this.swinging = false;
		}
		// A started attack clip always plays to its end before anything else happens. If the latch
		// is still on when it finishes, the clip plays again.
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
			this.portablePlay(event.getController(), "animation.scorpionstriker.attack", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		return PlayState.STOP;
	}

	/**
	 * The clip the procedure controller last started. "empty" forces a restart on the next request
	 * that is not empty.
	 */
	private String portablePreviousProcedure = "empty";

	/**
	 * There are three cases. No request stops the controller. A new name restarts it. A finished
	 * clip clears animationprocedure locally, so movementPredicate takes over on the next frame.
	 */
	private PlayState procedurePredicate(AnimationState<ScorpionStrikerEntity> event) {
		final String request = this.animationprocedure;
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
		// f_20919_ rises by one per call, so the equality test is reached once and the entity is
		// removed with reason KILLED at 30.
		++this.f_20919_;
		if (this.f_20919_ == 30) {
			this.m_142687_(RemovalReason.KILLED);
		}
	}

	public String getSyncedAnimation() {
		return this.f_19804_.m_135370_(ANIMATION);
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		// The branch depends on the preview state when this is called. A static preview registers
		// no controller at all.
		if (this.geckoPreviewActive()) {
			if (!this.geckoPreviewStatic()) {
				data.add(new MovementSpeedController<>(this, "preview", 0, event -> event.setAndContinue(this.geckoPreviewOneShot ? RawAnimation.begin().thenPlayAndHold(this.geckoPreviewAnimation) : RawAnimation.begin().thenLoop(this.geckoPreviewAnimation))));
			}
			return;
		}
		// The three controllers each use a transition of 4 and run side by side. Movement and
		// attack can overlap, while movementPredicate steps aside for procedure clips.
		data.add(
			new MovementSpeedController<>(this, "movement", 4, this::movementPredicate)
				.setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(
			new MovementSpeedController<>(this, "attacking", 4, this::attackingPredicate)
				.setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(
			new MovementSpeedController<>(this, "procedure", 4, this::procedurePredicate)
				.setParticleKeyframeHandler(this::spawnKeyframeParticle));
	}

	/**
	 * Shared by all instances and safe for concurrent use. Because add returns false for
	 * duplicates, each unknown effect string is logged only once.
	 */
	private static final Set<String> UNKNOWN_PARTICLE_EFFECTS = ConcurrentHashMap.newKeySet();

	private void spawnKeyframeParticle(ParticleKeyframeEvent<ScorpionStrikerEntity> event) {
		String effect = event.getKeyframeData().getEffect();
		// m_135820_ may give null, which is checked here. Only SimpleParticleType entries are
		// spawned, at half height with zero velocity, and any other effect string is logged.
		ResourceLocation particleId = ResourceLocation.m_135820_(effect);
		if (particleId != null
				&& BuiltInRegistries.f_257034_.m_7745_(particleId) instanceof SimpleParticleType type) {
			this.m_9236_().m_7106_(type, this.m_20185_(), this.m_20186_() + this.m_20206_() * 0.5, this.m_20189_(), 0.0, 0.0, 0.0);
		} else if (UNKNOWN_PARTICLE_EFFECTS.add(effect)) {
			LanvirelMod.LOGGER.warn("Particle keyframe effect \"{}\" in ScorpionStriker animations is not a registered particle id, so nothing is spawned", effect);
		}
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return cache;
	}

	@Override
	public Entity geckoRendererBonusHitbox() {
		return this.bonusAttackHitboxes[0];
	}

	/**
	 * A single part, 1.5 wide and 1.3 tall, with zero offsets and a damage multiplier of 1.0. Its
	 * empty bone name makes it active from the start.
	 */
	private final BonusAttackHitbox bonusAttackHitboxes[] = {
		new BonusAttackHitbox(this, "", 1.5f, 1.3f, 0.0d, 0.000d, 0.0d, 1.0f, "", ""),
	};

	/**
	 * True while ultimateHurtBonus forwards a hit from a part. The earlier value is put back so
	 * nested calls unwind correctly.
	 */
	private boolean ultimateForwardingBonusDamage;
	/**
	 * Tick of the last yaw sample. Long.MIN_VALUE means unseeded.
	 */
	private long ultimateVisualYawTick;
	private float ultimateVisualYawPrevious;
	private float ultimateVisualYawCurrent;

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
		// Superclass constructor calls can reach this override before the field initializers run,
		// when the array is still null.
		if (this.bonusAttackHitboxes == null) {
			return;
		}
		for (int i = 0; i < this.bonusAttackHitboxes.length; i++) {
			// Parts follow the parent's id in order, matching the block reserved in the
			// constructor.
			this.bonusAttackHitboxes[i].m_20234_(id + i + 1);
		}

	}

	@Override
	public void m_6034_(double x, double y, double z) {
		super.m_6034_(x, y, z);
		// Every position change moves the parts with the entity.
		this.updateBonusAttackHitboxPosition();
	}

	private void updateBonusAttackHitboxPosition() {
		if (this.bonusAttackHitboxes == null) {
			return;
		}
		// Offsets are rotated by the angle f_20883_. At 0 degrees the part lands at x - right and
		// z + forward. With the current all-zero offsets it sits exactly on the parent.
		double yaw = Math.toRadians(this.f_20883_);
		double xOff = Math.sin(yaw);
		double zOff = Math.cos(yaw);
		for (BonusAttackHitbox part : this.bonusAttackHitboxes) {
			part.m_6034_(this.m_20185_() - zOff * part.right - xOff * part.forward,
					this.m_20186_() + part.up,
					this.m_20189_() - xOff * part.right + zOff * part.forward);
		}

	}

	@Override
	public void m_8119_() {
		// Parts get m_146867_ before the parent's tick and are moved after it, so they end at this
		// tick's final position and angle.
		for (BonusAttackHitbox part : this.bonusAttackHitboxes) {
			part.m_146867_();
		}
		super.m_8119_();
		this.updateBonusAttackHitboxPosition();
	}

	/**
	 * A part entity with no data or save state of its own. Interaction, damage and knockback are
	 * all redirected to the parent.
	 */
	private static final class BonusAttackHitbox extends PartEntity<ScorpionStrikerEntity> implements AttackboxDimensions.Part {
		private final EntityDimensions size;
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
		private Vec3 worldPose;
		@Override public LivingEntity attackboxParent() { return this.getParent(); }
		private String ordinaryPoseClip = "";
		private Vec3 blendFrom;
		private Vec3 movementPose;
		private String sampledOverlay = "";
		private double sampledOverlayTime;
		private Vec3 pose;

		private BonusAttackHitbox(ScorpionStrikerEntity parent, String name, float width, float height, double right, double up, double forward, float damageMultiplier, String bone, String controller) {
			super(parent);
			this.name = name;
			this.bone = bone;
			this.controller = controller;
			// A part with no bone name is always active.
			this.boneActive = bone.isEmpty();
			this.size = EntityDimensions.m_20398_(width, height);
			this.right = right;
			this.up = up;
			this.forward = forward;
			this.damageMultiplier = damageMultiplier;
			this.m_6210_();
		}

		@Override
		public String attackboxName() { return this.name; }

@Override
		public float attackboxDamageMultiplier() { return this.damageMultiplier; }

		@Override
		public EntityDimensions m_6972_(Pose pose) {
			// size is null until the constructor assigns it, so any earlier call falls back to the
			// superclass dimensions.
			return this.size == null ? super.m_6972_(pose) : this.size;
		}

		@Override
		public boolean m_6087_() {
			// Active only while the parent passes m_6084_. This gates both interaction and damage
			// below.
			return this.boneActive && ((ScorpionStrikerEntity) this.getParent()).m_6084_();
		}

		@Override
		public boolean m_6094_() {
			return false;
		}

		@Override
		public boolean m_7306_(Entity other) {
			// Counts the parent as the same entity.
			return this == other || this.getParent() == other;
		}

		@Override
		public InteractionResult m_6096_(Player player, InteractionHand hand) {
			return this.m_6087_() ? ((ScorpionStrikerEntity) this.getParent()).m_6096_(player, hand) : InteractionResult.PASS;
		}

		@Override
		public InteractionResult m_7111_(Player player, Vec3 location, InteractionHand hand) {
			if (!this.m_6087_())
				return InteractionResult.PASS;
			// Moves the hit location by the part's offset from the parent before passing it on.
			return ((ScorpionStrikerEntity) this.getParent()).m_7111_(player, location.m_82520_(this.m_20185_() - ((ScorpionStrikerEntity) this.getParent()).m_20185_(), this.m_20186_() - ((ScorpionStrikerEntity) this.getParent()).m_20186_(), this.m_20189_() - ((ScorpionStrikerEntity) this.getParent()).m_20189_()),
					hand);
		}

		@Override
		public boolean m_6469_(DamageSource source, float amount) {
			if (!this.m_6087_() || !AttackboxDimensions.canReceiveAttack(this, source)) {
				return false;
			}
			// The damage is scaled by the multiplier and forwarded inside a PartHit scope, which
			// try-with-resources closes even if the forward throws.
			try (AttackboxDimensions.PartHit hit = AttackboxDimensions.PartHit.open(this)) {
				return ((ScorpionStrikerEntity) this.getParent()).ultimateHurtBonus(source, amount * this.damageMultiplier);
			}
		}

			@Override
		public void m_5997_(double x, double y, double z) {
			// Only horizontal push is passed on, with its components reversed. For example, x =
			// 0.3 and z = 0.4 give a strength of 0.5 with arguments -0.3 and -0.4.
			double strength = Math.sqrt(x * x + z * z);
			if (strength > 0 && ((ScorpionStrikerEntity) this.getParent()).m_6084_()) {
				((ScorpionStrikerEntity) this.getParent()).m_147240_(strength, -x, -z);
			}
		}

		@Override
		protected void m_8097_() {
		}

		@Override
		protected void m_7378_(CompoundTag input) {
		}

		@Override
		protected void m_7380_(CompoundTag output) {
		}

			@Override
		public boolean m_142391_() {
			return false;
		}
	}

	public boolean ultimateHurtBonus(DamageSource source, float amount) {
		boolean previous = this.ultimateForwardingBonusDamage;
		this.ultimateForwardingBonusDamage = true;
		try {
			boolean accepted = this.m_6469_(source, amount);
			// Only on the server, and only for accepted positive damage from a living source other
			// than itself, does the attacker get m_21335_ called with this mob.
			if (!this.m_9236_().m_5776_() && accepted && amount > 0 && source.m_7639_() instanceof LivingEntity attacker && attacker != this) {
				attacker.m_21335_(this);
			}
			return accepted;
		} finally {
			this.ultimateForwardingBonusDamage = previous;
		}
	}

// BEGIN ANTI-SNAP AGGRESSIVE TURN SMOOTHING
	public float ultimateSampleVisualYaw(float partial, float baseline) {
		// Returns the baseline unchanged while the mob fails m_6084_ or passes m_5803_ or
		// m_20159_. It also unseeds, so the next valid sample starts fresh.
		if (!this.m_6084_() || this.m_5803_() || this.m_20159_()) {
			this.ultimateVisualYawTick = Long.MIN_VALUE;
			return baseline;
		}
		if (!Float.isFinite(baseline)) {
			baseline = 0.0F;
		}
		long now = this.f_19797_;
		long elapsed = now - this.ultimateVisualYawTick;
		float rate = 180.0F;
		if (!Float.isFinite(rate) || rate <= 0.0F) {
			rate = 180.0F;
		}
		// Seeds from the baseline when there is no sample yet, or when the tick counter has gone
		// backwards.
		if (this.ultimateVisualYawTick == Long.MIN_VALUE || elapsed < 0L) {
			this.ultimateVisualYawPrevious = Mth.m_14177_(baseline);
			elapsed = 1L;
		} else if (elapsed > 0L) {
			this.ultimateVisualYawPrevious = this.ultimateVisualYawCurrent;
			elapsed = 1L;
		}
		if (this.ultimateVisualYawTick != now) {
			float desired = this.f_20883_;
			if (!Float.isFinite(desired)) {
				desired = baseline;
			}
			// 180 / 20 allows 9 degrees per tick. For example, previous 0 and desired 90 give a
			// current value of 9.
			float limit = rate / 20.0F * elapsed;
			this.ultimateVisualYawCurrent = Mth.m_14177_(this.ultimateVisualYawPrevious + Mth.m_14036_(Mth.m_14177_(desired - this.ultimateVisualYawPrevious), -limit, limit));
			this.ultimateVisualYawTick = now;
		}
		if (!Float.isFinite(partial)) {
			partial = 0.0F;
		}
		// Blends previous toward current by partial, clamped to the range 0 to 1. With 0 and 9, a
		// partial of 0.5 returns 4.5.
		return Mth.m_14177_(this.ultimateVisualYawPrevious + Mth.m_14177_(this.ultimateVisualYawCurrent - this.ultimateVisualYawPrevious) * Mth.m_14036_(partial, 0.0F, 1.0F));
	}
// END ANTI-SNAP AGGRESSIVE TURN SMOOTHING

	@Override
	public double movementAnimationMultiplier(String clip) {
		// Gives NaN for a null clip, for any clip other than scurrying, and whenever a preview is
		// active.
		if (clip == null || this.geckoPreviewActive()) return Double.NaN;
		if ("animation.scorpionstriker.scurrying".equals(clip)) {
			return MovementAnimationAccess.factor(this.m_20185_() - this.f_19854_, this.m_20186_() - this.f_19855_, this.m_20189_() - this.f_19856_, this.m_6147_(), 5.0D, 0.0D, 1.2D);
		}
		return Double.NaN;
	}

	private static final EntityDataAccessor<Boolean> SPIDER_WALL_CONTACT = SynchedEntityData.m_135353_(ScorpionStrikerEntity.class, EntityDataSerializers.f_135035_);

// BEGIN CLIMBABLE ANIMATION SPEED SYNC
	@Override
	public boolean m_6147_() {
		// The synced wall flag also satisfies this check while m_20159_ is false, so clients see
		// climbing too. That feeds the climbing branch of ultimateAnimationMoving.
		return super.m_6147_() || !this.m_20159_() && this.f_19804_.m_135370_(SPIDER_WALL_CONTACT);
	}

	/**
	 * Read once when the class loads. When "awcapi" is loaded, both the wall pose and
	 * steerAlongSpiderWall are turned off here.
	 */
	private static final boolean HAS_AWC_WALL_POSE_API = ModList.get().isLoaded("awcapi");

	public boolean isSpiderWallPoseActive() {
		// api_spider_pose_owner
		return !HAS_AWC_WALL_POSE_API && this.isUsingSpiderWallClimb();
	}
// END CLIMBABLE ANIMATION SPEED SYNC
	private static final EntityDataAccessor<Integer> SPIDER_WALL_FACE = SynchedEntityData.m_135353_(ScorpionStrikerEntity.class, EntityDataSerializers.f_135028_);

	public Direction syncedSpiderWallFace() {
		// api_spider_direction
		int face = this.f_19804_.m_135370_(SPIDER_WALL_FACE);
		// -1 becomes null. Otherwise the stored ordinal goes through Direction.m_122376_.
		return face < 0 ? null : Direction.m_122376_(face);
	}

	public record SpiderWallContact(Direction direction, double gap) {
	}

	public SpiderWallContact findSpiderWallContact() {
		return this.findSpiderWallContact(null);
	}

	public SpiderWallContact findSpiderWallContact(Direction preferred) {
		// api_spider_detection
		AABB box = this.m_20191_();
		Level level = this.m_9236_();
		double reach = 0.125D;
		double nearest = reach;
		Direction wall = null;
		// Probes each horizontal side up to 0.125 blocks out. A gap below that reach counts as a
		// wall.
		for (Direction direction : Direction.Plane.HORIZONTAL) {
			AABB probe = box.m_82363_(direction.m_122429_() * reach, 0.0D, direction.m_122431_() * reach);
			double gap = Math.abs(Shapes.m_193135_(direction.m_122434_(), box, level.m_186434_(this, probe), direction.m_122421_().m_122540_() * reach));
			// The preferred side wins whenever it is within reach, even if another side is closer.
			if (direction == preferred && gap < reach) return new SpiderWallContact(direction, gap);
			// Otherwise the smallest gap wins, and on a tie the side checked first keeps it. For
			// example, east at 0.05 beats north at 0.1.
			if (gap < nearest) {
				nearest = gap;
				wall = direction;
			}
		}
		return wall == null ? null : new SpiderWallContact(wall, nearest);
	}

	public boolean isUsingSpiderWallClimb() {
		return this.m_6084_() && !this.m_20159_() && this.f_19804_.m_135370_(SPIDER_WALL_CONTACT);
	}

	private boolean steerAlongSpiderWall(Vec3 input) {
		// api_spider_movement
		if (HAS_AWC_WALL_POSE_API || !this.m_21515_() || this.m_20096_() || this.m_20160_() || this.m_20069_() || this.m_20077_() || this.m_21255_() || !this.isUsingSpiderWallClimb())
			return false;
		// Input strength is capped at 1 and speed at 0.2. A result below 0.001 falls back to
		// normal movement.
		double drive = Math.min(1.0D, Math.hypot(input.f_82479_, input.f_82481_));
		double speed = Math.min(0.2D, this.m_6113_() * drive);
		if (speed < 0.001D) return false;
		SpiderWallContact contact = this.findSpiderWallContact();
		if (contact == null) return false;
		Direction wall = contact.direction();
		// Follow the look direction along the wall plane, leaning upward while the attack target stands above.
		Vec3 look = this.m_20252_(1.0F);
		// Drops the look component along the wall's normal. For example, on an east wall, looking
		// along +z keeps tangentZ = 1 and tangentX = 0.
		double tangentX = wall.m_122429_() == 0 ? look.f_82479_ : 0.0D;
		double tangentZ = wall.m_122431_() == 0 ? look.f_82481_ : 0.0D;
		double tangentY = look.f_82480_;
		LivingEntity target = this.m_5448_();
		if (target != null && target.m_6084_() && target.m_20186_() > this.m_20186_()) {
			tangentX *= 0.65D;
			tangentZ *= 0.65D;
			tangentY += 0.25D;
		}
		double tangentLength = Math.sqrt(tangentX * tangentX + tangentY * tangentY + tangentZ * tangentZ);
		// Scales the tangent to the chosen speed, with a floor of 0.1 on the length. In the
		// east-wall example with a target above: z = 0.65 and y = 0.25 give a length of about
		// 0.696, so at speed 0.2 the move is about 0.187 along z and 0.072 up.
		double factor = speed / Math.max(0.1D, tangentLength);
		// Deliberate glue into the wall: collision zeroes this delta instead of pushing off.
		double contactPush = contact.gap() + 0.01D;
		this.m_183634_();
		this.m_6478_(MoverType.SELF, new Vec3(tangentX * factor + wall.m_122429_() * contactPush, tangentY * factor, tangentZ * factor + wall.m_122431_() * contactPush));
		this.m_20256_(Vec3.f_82478_);
		// Update the walk animation, counting vertical movement too.
		this.m_267651_(true);
		return true;
	}

	@Override
	public void m_7023_(Vec3 input) {
		// Normal movement runs only when wall steering declines.
		if (!this.steerAlongSpiderWall(input)) {
			super.m_7023_(input);
		}
	}

	/**
	 * The last dead target seen and how many calls it has been kept, which gives a short grace
	 * period before it is dropped.
	 */
	private LivingEntity lastDeadAttackTarget;
	private int deadAttackTargetTicks;

	private void clearInvalidAttackTarget() {
		LivingEntity target = this.m_5448_();
		// A player target passing m_7500_ or m_5833_ is dropped at once.
		if (target instanceof Player player && (player.m_7500_() || player.m_5833_())) {
			this.lastDeadAttackTarget = null;
			this.deadAttackTargetTicks = 0;
			this.m_6710_(null);
			return;
		}
		if (target == null || !target.m_21224_()) {
			this.lastDeadAttackTarget = null;
			this.deadAttackTargetTicks = 0;
			return;
		}
		// A different dead target restarts the count. The third call in a row with the same one
		// clears the target.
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
	}
}
