/*
 * A small spider mob that adds GeckoLib-driven animation, synced texture and flag data, target
 * goals filtered by procedures, damage immunities, and its own wall-climbing movement. On the
 * server, setAnimation writes the clip name to ANIMATION and bumps PORT_BUILTIN_SEQUENCE. Each
 * client tick, applyPortableBuiltinAnimation copies that name into animationprocedure, where the
 * "procedure" controller plays it once and then resets it to "empty". While it is "empty", the
 * "movement" controller takes over. The server recomputes the synced SPIDER_WALL_CONTACT flag
 * every tick, and m_6147_, the animation code and steerAlongSpiderWall all read it.
 */
package net.lanvirel.entity;

import javax.annotation.Nullable;

import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.procedures.LanviRelSpawnConfigProcedure;
import net.lanvirel.procedures.NonShinyProcedure;
import net.lanvirel.procedures.SpiderLarvaeEntityDiesProcedure;
import net.lanvirel.procedures.SpiderLarvaeEntityIsHurtProcedure;
import net.lanvirel.procedures.SpiderLarvaeOnEntityTickUpdateProcedure;
import net.lanvirel.procedures.SpiderLarvaeOnInitialEntitySpawnProcedure;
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
import net.minecraft.world.entity.ambient.Bat;
import net.minecraft.world.entity.animal.Bee;
import net.minecraft.world.entity.monster.Spider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.levelgen.Heightmap;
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
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * geckoPreviewAnimation is effectively three-state. Null means no preview, "" means a static
 * preview with no controllers, and any other value is a clip that the preview controller loops or
 * holds.
 */
public class SpiderLarvaeEntity extends Spider implements GeckoPreviewEntity, GeoEntity, AwcEnabled, IdleAnimationAccess {
	@Override
	public String geckoIdleAnimationName() {
		return "animation.spiderlarvae.idle";
	}

	/**
	 * Chosen by registerControllers: true plays the preview clip and holds its last frame, false
	 * loops it.
	 */
	private boolean geckoPreviewOneShot;

	@Override
	public void geckoSetPreviewOneShot(boolean once) {
		this.geckoPreviewOneShot = once;
	}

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
		// A null clip becomes "", so configuring a preview always activates it. With null,
		// geckoPreviewStatic is true and no controller is added.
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
	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.m_135353_(SpiderLarvaeEntity.class, EntityDataSerializers.f_135035_);
	/**
	 * ANIMATION carries the last requested procedure clip to clients and is saved as
	 * "AnimationProcedure". TEXTURE defaults to "spiderlarvae" and is saved as "Texture".
	 */
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.m_135353_(SpiderLarvaeEntity.class, EntityDataSerializers.f_135030_);
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.m_135353_(SpiderLarvaeEntity.class, EntityDataSerializers.f_135030_);
	public static final EntityDataAccessor<Boolean> DATA_shiny = SynchedEntityData.m_135353_(SpiderLarvaeEntity.class, EntityDataSerializers.f_135035_);
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	private boolean swinging;
	private boolean lastloop;
	private long lastSwing;
	/**
	 * Local clip request. "empty" means no procedure clip, which lets movementPredicate run.
	 * procedurePredicate sets it back to "empty" when the clip finishes.
	 */
	public String animationprocedure = "empty";
	private String procedureControllerRequester = "";
	/**
	 * Tick of the last real motion while m_6147_ was true. It is set to Long.MIN_VALUE whenever
	 * that is false, so the grace window below cannot match.
	 */
	private long ultimateLastClimbMotionTick = Long.MIN_VALUE;

	/**
	 * While m_6147_ is true, any position change since the previous tick counts as moving and
	 * stamps the tick. A stall also counts as moving for 3 ticks afterwards, so the scurrying clip
	 * does not flicker on the wall. Example: motion at tick 100 keeps this true through tick 103,
	 * and it turns false at 104.
	 */
	private boolean ultimateAnimationMoving(boolean reported) {
		if (this.m_6147_()) {
			if (ultimateActualMotion(reported, this.m_20185_() - this.f_19854_, this.m_20186_() - this.f_19855_, this.m_20189_() - this.f_19856_, true)) {
				this.ultimateLastClimbMotionTick = this.f_19797_;
				return true;
			}
			if (this.ultimateLastClimbMotionTick <= this.f_19797_ && this.ultimateLastClimbMotionTick >= this.f_19797_ - 3)
				return true;
		} else {
			this.ultimateLastClimbMotionTick = Long.MIN_VALUE;
		}
		return ultimateActualMotion(reported, this.m_20185_() - this.f_19854_, this.m_20186_() - this.f_19855_, this.m_20189_() - this.f_19856_, true);
	}

	/**
	 * Moving means squared displacement above 1e-6, which is more than 0.001 blocks. Vertical
	 * change counts only when climbing is true, and every caller passes true. NaN or infinite
	 * deltas give false. Example: dx = dz = 0.0005, dy = 0 gives 5e-7, which is not moving.
	 */
	private static boolean ultimateActualMotion(boolean reported, double dx, double dy, double dz, boolean climbing) {
		return Double.isFinite(dx) && Double.isFinite(dy) && Double.isFinite(dz) && dx * dx + dz * dz + (climbing ? dy * dy : 0.0D) > 0.000001D;
	}

	/**
	 * Client-side constructor for the spawn packet. It ignores the packet and builds the entity
	 * from the registered SPIDER_LARVAE type.
	 */
	public SpiderLarvaeEntity(PlayMessages.SpawnEntity packet, Level world) {
		this(LanvirelModEntities.SPIDER_LARVAE.get(), world);
	}

	public SpiderLarvaeEntity(EntityType<SpiderLarvaeEntity> type, Level world) {
		super(type, world);
		this.f_21364_ = 1;
		this.m_21557_(false);
		this.m_274367_(0.6F);
	}

	@Override
	protected void m_8097_() {
		// Every synced key must be defined here with its default before it can be read or set. The
		// two static accessors declared further down are already initialised, because static
		// fields are set before any instance exists.
		super.m_8097_();
		this.f_19804_.m_135372_(SPIDER_WALL_CONTACT, Boolean.valueOf(false));
		this.f_19804_.m_135372_(PORT_BUILTIN_SEQUENCE, Integer.valueOf(0));
		this.f_19804_.m_135372_(SHOOT, Boolean.valueOf(false));
		this.f_19804_.m_135372_(ANIMATION, "undefined");
		this.f_19804_.m_135372_(TEXTURE, "spiderlarvae");
		this.f_19804_.m_135372_(DATA_shiny, Boolean.valueOf(false));
	}

	public void setTexture(String texture) {
		this.f_19804_.m_135381_(TEXTURE, texture);
	}

	public String getTexture() {
		return (String) this.f_19804_.m_135370_(TEXTURE);
	}

	/**
	 * Returns a fixed 0.6 for every pose and size.
	 */
	protected float m_6431_(Pose poseIn, EntityDimensions sizeIn) {
		return 0.6F;
	}

	/**
	 * Uses Forge's spawn packet for this entity instead of the vanilla one.
	 */
	public Packet<ClientGamePacketListener> m_5654_() {
		return NetworkHooks.getEntitySpawningPacket(this);
	}

	/**
	 * Wall-climber navigation lets paths run up vertical surfaces, which matches the wall-contact
	 * logic below.
	 */
	protected PathNavigation m_6037_(Level world) {
		return new WallClimberNavigation(this, world);
	}

	@Override
	protected void m_8099_() {
		// Spider's own goals are registered first. f_21346_ then receives the target-finding goals
		// and f_21345_ the movement and attack goals, with lower numbers taking priority.
		super.m_8099_();
		// Player targeting requires NonShinyProcedure in both the start check and the continue
		// check. If it turns false during a chase, the goal stops on the next check.
		this.f_21346_.m_25352_(1, new NearestAttackableTargetGoal(this, Player.class, true, true) {
			@Override
			public boolean m_8036_() {
				double x = SpiderLarvaeEntity.this.m_20185_();
				double y = SpiderLarvaeEntity.this.m_20186_();
				double z = SpiderLarvaeEntity.this.m_20189_();
				Entity entity = SpiderLarvaeEntity.this;
				Level world = SpiderLarvaeEntity.this.m_9236_();
				return (super.m_8036_() && NonShinyProcedure.execute(entity));
			}

			@Override
			public boolean m_8045_() {
				double x = SpiderLarvaeEntity.this.m_20185_();
				double y = SpiderLarvaeEntity.this.m_20186_();
				double z = SpiderLarvaeEntity.this.m_20189_();
				Entity entity = SpiderLarvaeEntity.this;
				Level world = SpiderLarvaeEntity.this.m_9236_();
				return (super.m_8045_() && NonShinyProcedure.execute(entity));
			}
		});
		this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal(this, FlyFestererEntity.class, true, true));
		this.f_21346_.m_25352_(3, new NearestAttackableTargetGoal(this, MosquitoMorbidityEntity.class, true, true));
		this.f_21346_.m_25352_(4, new NearestAttackableTargetGoal(this, Bee.class, true, true));
		this.f_21346_.m_25352_(5, new NearestAttackableTargetGoal(this, Bat.class, true, true));
		// The overridden reach method returns a fixed 0.64 whatever the target's size.
		this.f_21345_.m_25352_(6, new MeleeAttackGoal(this, 1.2D, false) {
						protected double m_6639_(LivingEntity entity) {
							return 0.64;
						}
					});
		// Empty class arrays mean no attacker type is excluded from retaliation.
		this.f_21346_.m_25352_(7, new HurtByTargetGoal(this, new Class[0]).m_26044_(new Class[0]));
		this.f_21345_.m_25352_(8, new LeapAtTargetGoal(this, 0.5F));
		this.f_21345_.m_25352_(9, new MoveBackToVillageGoal(this, 0.6D, false));
		this.f_21345_.m_25352_(10, new RandomStrollGoal(this, 1.3D));
		this.f_21345_.m_25352_(11, new RandomLookAroundGoal(this));
		this.f_21345_.m_25352_(12, new FloatGoal(this));
	}

	@Override
	public MobType m_6336_() {
		return MobType.f_21642_;
	}

	public SoundEvent m_7515_() {
		// The sound is looked up by id on every call. The two ids below have no namespace, so they
		// resolve under "minecraft".
		return ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("lanvirel:creepy_arthropod_tiny"));
	}

	public SoundEvent m_7975_(DamageSource ds) {
		return (SoundEvent) ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.spider.hurt"));
	}

	public SoundEvent m_5592_() {
		return (SoundEvent) ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.spider.death"));
	}

	@Override
	public boolean m_6469_(DamageSource source, float amount) {
		// The hurt procedure runs for every incoming hit, including the ones rejected below.
		// Potion and area-cloud sources and five damage types return false without reaching super,
		// so no damage is applied.
		SpiderLarvaeEntityIsHurtProcedure.execute(m_9236_(), m_20185_(), m_20186_(), m_20189_(), this);
		if ((source.m_7640_() instanceof net.minecraft.world.entity.projectile.ThrownPotion) || (source
				.m_7640_() instanceof net.minecraft.world.entity.AreaEffectCloud))
			return false;
		if (source.m_276093_(DamageTypes.f_268671_))
			return false;
		if (source.m_276093_(DamageTypes.f_268585_))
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
	public void m_6667_(DamageSource source) {
		// super runs first, so the procedure sees the entity after vanilla death handling.
		super.m_6667_(source);
		SpiderLarvaeEntityDiesProcedure.execute(m_9236_(), m_20185_(), m_20186_(), m_20189_(), this);
	}

	@Override
	public SpawnGroupData m_6518_(ServerLevelAccessor world, DifficultyInstance difficulty, MobSpawnType reason, @Nullable SpawnGroupData spawnDataIn, @Nullable CompoundTag dataTag) {
		// The procedure runs after super has filled in spawn data, and super's group data is
		// returned unchanged.
		SpawnGroupData retval = super.m_6518_(world, difficulty, reason, spawnDataIn, dataTag);
		SpiderLarvaeOnInitialEntitySpawnProcedure.execute(world, m_20185_(), m_20186_(), m_20189_(), this);
		return retval;
	}

	@Override
	public void m_7380_(CompoundTag compound) {
		// Values are read from synced data, not from local fields. The saved animation is
		// ANIMATION, not animationprocedure.
		super.m_7380_(compound);
		compound.m_128359_("Texture", getTexture());
		compound.m_128379_("Datashiny", ((Boolean) this.f_19804_.m_135370_(DATA_shiny)).booleanValue());
		compound.m_128359_("AnimationProcedure", (String) this.f_19804_.m_135370_(ANIMATION));
	}

	@Override
	public void m_7378_(CompoundTag compound) {
		// Only keys present in the tag are applied. Missing keys keep the defaults set in m_8097_.
		super.m_7378_(compound);
		if (compound.m_128441_("Texture")) {
			setTexture(compound.m_128461_("Texture"));
		}
		if (compound.m_128441_("AnimationProcedure")) {
			this.f_19804_.m_135381_(ANIMATION, compound.m_128461_("AnimationProcedure"));
		}
		if (compound.m_128441_("Datashiny")) {
			this.f_19804_.m_135381_(DATA_shiny, Boolean.valueOf(compound.m_128471_("Datashiny")));
		}
	}

	@Override
	public void m_6075_() {
		// On the server, the invalid target is cleared before super runs, so this tick's AI never
		// acts on a dropped target.
		if (!m_9236_().m_5776_()) {
			clearInvalidAttackTarget();
		}
		super.m_6075_();
		if (!m_9236_().m_5776_()) {
			LivingEntity attackTarget = m_5448_();
			// A live target more than 1 block below stops climbing so the spider can drop to it.
			// Example: own y 70 and target y 68.5 gives 68.5 < 69, so the value is false.
			boolean targetWithinClimbHeight = (attackTarget == null || !attackTarget.m_6084_() || attackTarget.m_20186_() >= m_20186_() - 1.0);
			// Contact starts when f_19862_ is set, and persists while the flag is already set, the
			// spider is off the ground and a wall is within reach. m_20159_ and an active AWC both
			// clear it.
			this.f_19804_.m_135381_(SPIDER_WALL_CONTACT, Boolean.valueOf(((this.f_19862_ || (((Boolean) this.f_19804_.m_135370_(SPIDER_WALL_CONTACT)).booleanValue() && !m_20096_() && findSpiderWallContact() != null)) &&
					!m_20159_() && targetWithinClimbHeight &&
					!geckoAwcActive())));
		}
		// Animation state is client-side only. The tick procedure and m_6210_ run on both sides
		// every tick.
		if (m_9236_().m_5776_()) {
			applyPortableControllerAnimations();
			applyPortableBuiltinAnimation();
		}
		SpiderLarvaeOnEntityTickUpdateProcedure.execute(m_9236_(), m_20185_(), m_20186_(), m_20189_(), this);
		m_6210_();
	}

	@Override
	public EntityDimensions m_6972_(Pose poseIn) {
		// Scales Spider's size for each pose to 0.8 in both directions.
		return super.m_6972_(poseIn).m_20388_(0.8F);
	}

	@Override
	public void m_8107_() {
		super.m_8107_();
		m_21203_();
	}

	public static void init() {
		// Spawns on ground at the heightmap surface. The block coordinates go to the shared
		// spawn-config procedure, which decides.
		SpawnPlacements.m_21754_((EntityType) LanvirelModEntities.SPIDER_LARVAE.get(), SpawnPlacements.Type.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (entityType, world, reason, pos, random) -> {
			int x = pos.m_123341_();
			int y = pos.m_123342_();
			int z = pos.m_123343_();
			return LanviRelSpawnConfigProcedure.execute(world, x, y, z);
		});
		// Adds the type to Forge's dungeon spawner pool with weight 180.
		DungeonHooks.addDungeonMob(LanvirelModEntities.SPIDER_LARVAE.get(), 180);
	}

	public static AttributeSupplier.Builder m_33815_() {
		// Starts from the base mob attributes and overrides seven values.
		AttributeSupplier.Builder builder = Mob.m_21552_();
		builder = builder.m_22268_(Attributes.f_22279_, 0.25D);
		builder = builder.m_22268_(Attributes.f_22276_, 3.0D);
		builder = builder.m_22268_(Attributes.f_22284_, 0.0D);
		builder = builder.m_22268_(Attributes.f_22281_, 1.0D);
		builder = builder.m_22268_(Attributes.f_22277_, 12.0D);
		builder = builder.m_22268_(Attributes.f_22278_, 100.0D);
		builder = builder.m_22268_(Attributes.f_22282_, 0.1D);
		return builder;
	}

	private String portableProcedureOwner = "";
	/**
	 * Incremented on each accepted setAnimation, so clients notice a new request even when the
	 * clip name is unchanged.
	 */
	private static final EntityDataAccessor<Integer> PORT_BUILTIN_SEQUENCE = SynchedEntityData.m_135353_(SpiderLarvaeEntity.class, EntityDataSerializers.f_135028_);
	/**
	 * Last sequence value applied on this side. It starts at 0, the synced default, so nothing
	 * replays at spawn.
	 */
	private int portableBuiltinReceived;
	/**
	 * Tick of the last setAnimation call. Integer.MIN_VALUE means never, and the check below tests
	 * for it before subtracting, so the subtraction cannot overflow.
	 */
	private int portableBuiltinLastRequest = Integer.MIN_VALUE;
	private boolean portableAttackPlaying;

	public void applyPortableBuiltinAnimation() {
		int sequence = ((Integer) f_19804_.m_135370_(PORT_BUILTIN_SEQUENCE)).intValue();
		// Resetting portablePreviousProcedure makes procedurePredicate restart the clip even if
		// its name matches the one already playing.
		if (sequence != portableBuiltinReceived) {
			portableBuiltinReceived = sequence;
			animationprocedure = (String) f_19804_.m_135370_(ANIMATION);
			portablePreviousProcedure = "empty";
		}
	}

	/**
	 * Null, blank and "undefined" all become "empty". A repeat of the current clip within 1 tick
	 * of the previous request is dropped, but still refreshes the timestamp, so calling it every
	 * tick never restarts the clip. Example: calls at ticks 50 and 51 keep the clip, while a call
	 * at tick 55 restarts it. Ownership is cleared here and set again by setControllerAnimation.
	 */
	public void setAnimation(String animation) {
		portableProcedureOwner = "";
		if (animation == null || animation.isBlank() || animation.equals("undefined"))
			animation = "empty";
		if (animation.equals(animationprocedure) && portableBuiltinLastRequest != Integer.MIN_VALUE &&
				f_19797_ - portableBuiltinLastRequest <= 1) {
			portableBuiltinLastRequest = f_19797_;
			return;
		}
		portableBuiltinLastRequest = f_19797_;
		this.animationprocedure = animation;
		portablePreviousProcedure = "empty";
		f_19804_.m_135381_(ANIMATION, animation);
		f_19804_.m_135381_(PORT_BUILTIN_SEQUENCE, Integer.valueOf(((Integer) this.f_19804_.m_135370_(PORT_BUILTIN_SEQUENCE)).intValue() + 1));
	}

	private void applyPortableControllerAnimations() {}

	public void setControllerAnimation(String controller, String animation) {
		if (animation == null || animation.isBlank()) animation = "empty";
		String slot = (controller == null) ? "" : controller;
		// Every controller name falls into the default branch. An "empty" request from a named
		// controller that is not the current owner is ignored, so it cannot cancel another
		// requester's clip. A null or blank name may always clear.
		switch (slot) {
					default:
				if ("empty".equals(animation) && !slot.isBlank() && !slot.equals(portableProcedureOwner)) return;
				setAnimation(animation);
				portableProcedureOwner = slot;
				return;
		}
	}

	public String getControllerAnimation(String controller) {
		// Every controller name, and null, reads the single shared animationprocedure.
		if (controller == null) return animationprocedure;
		switch (controller) {
					default:
				return animationprocedure;
		}
	}

	private static boolean portableFinished(AnimationController<?> controller) { return controller.hasAnimationFinished(); }
	/**
	 * Stops the controller and forces a reset, so the next clip set on it starts from its first
	 * frame.
	 */
	private static void portableReset(AnimationController<?> controller) {
		controller.stop();
		controller.forceAnimationReset();
	}

	private void portablePlay(AnimationController<?> controller, String clip, String mode) {
		RawAnimation animation;
		// "LOOP" loops, "HOLD" plays and holds, and "DEFAULT" uses thenPlay. Any other mode,
		// including the "PLAY_ONCE" the callers pass, plays once.
		switch (mode) {
						case "LOOP" -> animation = RawAnimation.begin().thenLoop(clip);
			case "HOLD" -> animation = RawAnimation.begin().thenPlayAndHold(clip);
			case "DEFAULT" -> animation = RawAnimation.begin().thenPlay(clip);
			default -> animation = RawAnimation.begin().then(clip, Animation.LoopType.PLAY_ONCE);
		}
		controller.setAnimation(animation);
	}

	private PlayState movementPredicate(AnimationState<SpiderLarvaeEntity> event) {
		// Returns STOP while a procedure clip is active, so only the procedure controller drives
		// the model. Below, the first matching state wins: m_21224_, m_20072_, m_6144_, m_20142_,
		// motion, then idle.
		if (!this.animationprocedure.equals("empty"))
			return PlayState.STOP;
		if (m_21224_()) {
			portablePlay(event.getController(), "animation.spiderlarvae.death", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		if (m_20072_()) {
			portablePlay(event.getController(), "animation.spiderlarvae.idle", "LOOP");
			return PlayState.CONTINUE;
		}
		if (m_6144_()) {
			portablePlay(event.getController(), "animation.spiderlarvae.grab", "LOOP");
			return PlayState.CONTINUE;
		}
		if (m_20142_()) {
			portablePlay(event.getController(), "animation.spiderlarvae.ceiling", "LOOP");
			return PlayState.CONTINUE;
		}
		if (ultimateAnimationMoving(event.isMoving())) {
			portablePlay(event.getController(), "animation.spiderlarvae.scurrying", "LOOP");
			return PlayState.CONTINUE;
		}
		portablePlay(event.getController(), "animation.spiderlarvae.idle", "LOOP");
		return PlayState.CONTINUE;
	}

	private PlayState attackingPredicate(AnimationState<SpiderLarvaeEntity> event) {
		// The first nonzero m_21324_ starts a swing window stamped with game time. The window
		// closes 7 game ticks later. Example: a swing at 1000 stays active until 1007.
		if (m_21324_(event.getPartialTick()) > 0.0F && !this.swinging) {
			this.swinging = true;
			this.lastSwing = m_9236_().m_46467_();
		}
		if (this.swinging && this.lastSwing + 7L <= m_9236_().m_46467_())
			this.swinging = false;
		// A started aggressive clip always plays to its end. It is then reset, and replays only if
		// the swing window is still open.
		if (portableAttackPlaying && !portableFinished(event.getController()))
			return PlayState.CONTINUE;
		if (portableAttackPlaying) {
			portableAttackPlaying = false;
			portableReset(event.getController());
		}
		if (this.swinging) {
			portableAttackPlaying = true;
			portableReset(event.getController());
			portablePlay(event.getController(), "animation.spiderlarvae.aggressive", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		return PlayState.STOP;
	}

	/**
	 * Clip that the procedure controller is currently playing. Setting it to "empty" forces the
	 * next request to restart.
	 */
	private String portablePreviousProcedure = "empty";

	private PlayState procedurePredicate(AnimationState<SpiderLarvaeEntity> event) {
		String request = this.animationprocedure;
		// With no request, the controller is reset and stopped, so a later clip starts cleanly.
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
		// When the clip finishes, only the local field goes back to "empty", which hands control
		// back to movementPredicate. The synced ANIMATION keeps the name.
		if (portableFinished(event.getController())) {
			this.animationprocedure = "empty";
			portablePreviousProcedure = "empty";
			portableReset(event.getController());
			return PlayState.STOP;
		}
		return PlayState.CONTINUE;
	}

	protected void m_6153_() {
		// The equality check removes the entity once, on the 30th call after the counter starts at
		// zero.
		this.f_20919_++;
		if (this.f_20919_ == 30) {
			m_142687_(Entity.RemovalReason.KILLED);
		}
	}

	public String getSyncedAnimation() {
		return (String) this.f_19804_.m_135370_(ANIMATION);
	}

	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		// Preview mode replaces all normal controllers. A static preview registers none, and a
		// clip preview registers only "preview".
		if (geckoPreviewActive()) {
			if (!geckoPreviewStatic()) {
				data.add(new AnimationController[] {
						new AnimationController(this, "preview", 0, event -> event.setAndContinue(this.geckoPreviewOneShot
								? RawAnimation.begin().thenPlayAndHold(this.geckoPreviewAnimation)
								: RawAnimation.begin().thenLoop(this.geckoPreviewAnimation)))
					});
			}
			return;
		}
		// The three controllers run independently. Movement and procedure exclude each other
		// through animationprocedure, while attacking plays on top of either.
		data.add(new AnimationController[] { (new AnimationController(this, "movement", 0, this::movementPredicate))
				.setParticleKeyframeHandler(this::spawnKeyframeParticle) });
		data.add(new AnimationController[] { (new AnimationController(this, "attacking", 0, this::attackingPredicate))
				.setParticleKeyframeHandler(this::spawnKeyframeParticle) });
		data.add(new AnimationController[] { (new AnimationController(this, "procedure", 0, this::procedurePredicate))
				.setParticleKeyframeHandler(this::spawnKeyframeParticle) });
	}

	/**
	 * Effect strings already warned about. The set is static and shared by all instances, so each
	 * bad id is logged once per run.
	 */
	private static final java.util.Set<String> UNKNOWN_PARTICLE_EFFECTS = java.util.concurrent.ConcurrentHashMap.newKeySet();

	private void spawnKeyframeParticle(software.bernie.geckolib.core.keyframe.event.ParticleKeyframeEvent<SpiderLarvaeEntity> event) {
		String effect = event.getKeyframeData().getEffect();
		// An unparseable effect gives null and falls through to the warning. Only simple particle
		// types are spawned, at mid-height with zero velocity.
		ResourceLocation id = ResourceLocation.m_135820_(effect);
		if (id != null && BuiltInRegistries.f_257034_.m_7745_(id) instanceof net.minecraft.core.particles.SimpleParticleType particle) {
			m_9236_().m_7106_(particle, m_20185_(), m_20186_() + m_20206_() * 0.5D, m_20189_(), 0.0D, 0.0D, 0.0D);
		} else if (UNKNOWN_PARTICLE_EFFECTS.add(effect)) {
			net.lanvirel.LanvirelMod.LOGGER.warn("Particle keyframe effect \"{}\" in SpiderLarvae animations is not a registered particle id, so nothing is spawned", effect);
		}
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}

	@Override public boolean geckoAwcSmooth() { return false; }

	@Override public float geckoAwcTurnRate() { return 180.0F; }

	private static final EntityDataAccessor<Boolean> SPIDER_WALL_CONTACT = SynchedEntityData.m_135353_(SpiderLarvaeEntity.class, EntityDataSerializers.f_135035_);

	/**
	 * Always false while AWC is active. Otherwise it returns the server-computed synced flag,
	 * unless m_20159_ is true.
	 */
	@Override
	public boolean m_6147_() {
		if (geckoAwcActive()) {
			return false;
		}
		return !m_20159_() && ((Boolean) this.f_19804_.m_135370_(SPIDER_WALL_CONTACT)).booleanValue();
	}

	/**
	 * Evaluated once at class load. When "awcapi" is loaded, isSpiderWallPoseActive and
	 * steerAlongSpiderWall both step aside.
	 */
	private static final boolean HAS_AWC_WALL_POSE_API = net.minecraftforge.fml.ModList.get().isLoaded("awcapi");

	public boolean isSpiderWallPoseActive() {
		return !HAS_AWC_WALL_POSE_API && isUsingSpiderWallClimb();
	}

	/**
	 * Wall side and distance to it, in blocks, up to 0.125.
	 */
	public static record SpiderWallContact(net.minecraft.core.Direction direction, double gap) {
	}

	public SpiderWallContact findSpiderWallContact() {
		return findSpiderWallContact(null);
	}

	/**
	 * For each horizontal side, the box is stretched 0.125 that way and collision shapes clip how
	 * far it could move. A clipped distance below 0.125 means a wall is there. A preferred side
	 * within reach wins at once; otherwise the nearest wins. Example: east 0.05 and north 0.1 give
	 * east. With no collider, the distance stays at 0.125, which is not less than reach, so the
	 * result is null.
	 */
	public SpiderWallContact findSpiderWallContact(net.minecraft.core.Direction preferred) {
		net.minecraft.world.phys.AABB box = m_20191_();
		net.minecraft.world.level.Level level = m_9236_();
		double reach = 0.125D;
		double nearest = reach;
		net.minecraft.core.Direction wall = null;
		for (net.minecraft.core.Direction direction : net.minecraft.core.Direction.Plane.HORIZONTAL) {
			net.minecraft.world.phys.AABB probe = box.m_82363_(direction.m_122429_() * reach, 0.0D, direction.m_122431_() * reach);
			double gap = Math.abs(net.minecraft.world.phys.shapes.Shapes.m_193135_(direction.m_122434_(), box, level.m_186434_(this, probe), direction.m_122421_().m_122540_() * reach));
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
		return m_6084_() && !m_20159_() && ((Boolean) this.f_19804_.m_135370_(SPIDER_WALL_CONTACT)).booleanValue();
	}

	// Moves the spider along the wall it touches, following its look direction and pressing it against the wall.
	private boolean steerAlongSpiderWall(Vec3 input) {
		// Any failed condition returns false, and m_7023_ then runs normal travel instead.
		if (HAS_AWC_WALL_POSE_API || !m_21515_() || m_20096_() || m_20160_() || m_20069_() || m_20077_() || m_21255_() || !isUsingSpiderWallClimb())
			return false;
		// Drive is the horizontal input length capped at 1, and speed is capped at 0.2. Example:
		// input (0.6, 0, 0.8) gives drive 1; with m_6113_ at 0.25, speed is min(0.2, 0.25) = 0.2.
		double drive = Math.min(1.0D, Math.hypot(input.f_82479_, input.f_82481_));
		double speed = Math.min(0.2D, m_6113_() * drive);
		if (speed < 0.001D)
			return false;
		SpiderWallContact contact = findSpiderWallContact();
		if (contact == null)
			return false;
		net.minecraft.core.Direction wall = contact.direction();
		Vec3 look = m_20252_(1.0F);
		// The look component that points into the wall is dropped, so motion stays along its face.
		// The vertical part comes straight from the look vector.
		double tangentX = wall.m_122429_() == 0 ? look.f_82479_ : 0.0D;
		double tangentZ = wall.m_122431_() == 0 ? look.f_82481_ : 0.0D;
		double tangentY = look.f_82480_;
		LivingEntity target = m_5448_();
		// When the target is above, sideways motion is damped to 65% and 0.25 is added upward, so
		// the spider heads up the wall.
		if (target != null && target.m_6084_() && target.m_20186_() > m_20186_()) {
			tangentX *= 0.65D;
			tangentZ *= 0.65D;
			tangentY += 0.25D;
		}
		double tangentLength = Math.sqrt(tangentX * tangentX + tangentY * tangentY + tangentZ * tangentZ);
		// Scales the tangent to the speed. The 0.1 floor keeps the factor bounded when looking
		// almost straight into the wall. Example: length 0.05 with speed 0.2 gives a factor of 2,
		// so the motion length is 0.1, not 0.2.
		double factor = speed / Math.max(0.1D, tangentLength);
		// Moves into the wall by the gap plus 0.01, so the box touches it again and contact
		// survives the next tick.
		double contactPush = contact.gap() + 0.01D;
		m_183634_();
		m_6478_(net.minecraft.world.entity.MoverType.SELF, new Vec3(
				tangentX * factor + wall.m_122429_() * contactPush,
				tangentY * factor,
				tangentZ * factor + wall.m_122431_() * contactPush));
		// Velocity is zeroed so the vanilla physics adds no leftover motion, and returning true
		// skips super.
		m_20256_(Vec3.f_82478_);
		m_267651_(true);
		return true;
	}

	@Override
	public void m_7023_(Vec3 input) {
		if (!steerAlongSpiderWall(input))
			super.m_7023_(input);
	}

	private LivingEntity lastDeadAttackTarget;
	private int deadAttackTargetTicks;

	/**
	 * m_7500_ or m_5833_ players are dropped at once. A target with m_21224_ true is dropped on
	 * the third consecutive tick. Example: it is counted 1, 2 and 3, and cleared on the third
	 * call. Switching to another dead target restarts the count, and the counter never exceeds 3.
	 */
	private void clearInvalidAttackTarget() {
		LivingEntity target = m_5448_();
		if (target instanceof Player player && (player.m_7500_() || player.m_5833_())) {
			this.lastDeadAttackTarget = null;
			this.deadAttackTargetTicks = 0;
			m_6710_(null);
			return;
		}
		if (target == null || !target.m_21224_()) {
			this.lastDeadAttackTarget = null;
			this.deadAttackTargetTicks = 0;
			return;
		}
		if (target != this.lastDeadAttackTarget) {
			this.lastDeadAttackTarget = target;
			this.deadAttackTargetTicks = 0;
		}
		if (this.deadAttackTargetTicks < 3)
			this.deadAttackTargetTicks++;
		if (this.deadAttackTargetTicks >= 3) {
			m_6710_(null);
		}
	}

}
