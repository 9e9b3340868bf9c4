/*
 * Defines a wall-climbing hostile mob that picks targets by priority, ignores several damage kinds
 * and drives three GeckoLib animation controllers from synced state. Callers of setAnimation write
 * a clip name into the synced ANIMATION field and bump PORT_BUILTIN_SEQUENCE. When the level's
 * m_5776_ check is true, each tick applyPortableBuiltinAnimation copies that name into
 * animationprocedure whenever the sequence has changed. procedurePredicate then plays the clip
 * once and resets animationprocedure to "empty", and the movement controller only animates while
 * it is "empty". SPIDER_WALL_CONTACT is computed each tick on the other side of that check and
 * feeds the overridden m_6147_, which ultimateAnimationMoving also consults.
 */
package net.lanvirel.entity;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.lanvirel.LanvirelMod;
import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.procedures.LanviRelSpawnConfigProcedure;
import net.lanvirel.procedures.CentipedeStalkerEntityIsHurtProcedure;
import net.lanvirel.procedures.CentipedeStalkerOnEntityTickUpdateProcedure;
import net.lanvirel.procedures.CentipedeStalkerOnInitialEntitySpawnProcedure;
import net.lanvirel.procedures.NonLevProcedure;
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
import net.minecraft.world.entity.ai.goal.FloatGoal;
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
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Silverfish;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.levelgen.Heightmap;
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
 * Implements the preview hooks. Once geckoPreviewConfigure has been called, registerControllers
 * installs at most a single preview controller instead of the three gameplay controllers.
 */
public class CentipedeStalkerEntity extends Monster implements GeckoPreviewEntity, GeoEntity, IdleAnimationAccess {
	/**
	 * When true the preview clip plays once and holds its last frame; otherwise it loops.
	 */
	private boolean geckoPreviewOneShot;
	@Override public String geckoIdleAnimationName() { return "animation.centistalker.idle"; }
	@Override public void geckoSetPreviewOneShot(boolean once) { this.geckoPreviewOneShot = once;}
	/**
	 * There are three states: null means no preview, "" means a static preview with no controller,
	 * and any other string is the clip to play.
	 */
	private String geckoPreviewAnimation = null;
	private float geckoPreviewScale = 1f;
	@Override public void geckoSetPreviewScale(float scale) { this.geckoPreviewScale = scale;}
	public float geckoPreviewScale() { return this.geckoPreviewScale;}
	/**
	 * A null argument gives a static preview, not an inactive one, so once this has been called
	 * geckoPreviewActive stays true.
	 */
	@Override public void geckoPreviewConfigure(String animation) { this.geckoPreviewAnimation = animation == null ? "" : animation; }
	@Override public boolean geckoPreviewActive() { return this.geckoPreviewAnimation != null; }
	@Override public boolean geckoPreviewStatic() { return "".equals(this.geckoPreviewAnimation); }
	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.m_135353_(CentipedeStalkerEntity.class, EntityDataSerializers.f_135035_);
	/**
	 * Holds the last name accepted by setAnimation. It is saved as "AnimationProcedure" and is
	 * copied into animationprocedure only when PORT_BUILTIN_SEQUENCE changes.
	 */
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.m_135353_(CentipedeStalkerEntity.class, EntityDataSerializers.f_135030_);
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.m_135353_(CentipedeStalkerEntity.class, EntityDataSerializers.f_135030_);
	/**
	 * Starts at 1 in m_8097_ and is persisted under the "Datarandomsize" key.
	 */
	public static final EntityDataAccessor<Integer> DATA_randomsize = SynchedEntityData.m_135353_(CentipedeStalkerEntity.class, EntityDataSerializers.f_135028_);
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	/**
	 * swinging latches true when the swing progress turns positive, and stays true until seven
	 * game-time ticks after lastSwing.
	 */
	private boolean swinging;
	private boolean lastloop;
	private long lastSwing;
	/**
	 * Local name of the current one-shot clip; "empty" means none. The movement controller returns
	 * STOP for any other value.
	 */
	public String animationprocedure = "empty";
	private String procedureControllerRequester = "";
	/**
	 * Tick of the last climbing frame with real motion. Long.MIN_VALUE means not climbing, which
	 * keeps the grace-window test false.
	 */
	private long ultimateLastClimbMotionTick = Long.MIN_VALUE;

	/**
	 * While m_6147_ is true, motion including vertical movement counts, and for three ticks after
	 * the last such motion the entity still counts as moving. Example: motion at tick 100 with
	 * none afterwards gives true through tick 103; at 104 the lower bound 101 excludes 100, so the
	 * result falls through to the motion check.
	 */
	private boolean ultimateAnimationMoving(boolean reportedMoving) {
		if (this.m_6147_()) {
			if (ultimateActualMotion(reportedMoving, this.m_20185_() - this.f_19854_, this.m_20186_() - this.f_19855_, this.m_20189_() - this.f_19856_, true)) {
				this.ultimateLastClimbMotionTick = this.f_19797_;
				return true;
			}
			// Both bounds are needed; the first rejects a stored tick that is ahead of the current
			// count.
			if (this.ultimateLastClimbMotionTick <= this.f_19797_ && this.ultimateLastClimbMotionTick >= this.f_19797_ - 3L)
				return true;
		} else {
			// Leaving the climbing state clears the stamp, so a grace window cannot carry over
			// into the next climb.
			this.ultimateLastClimbMotionTick = Long.MIN_VALUE;
		}
		// When m_6147_ is false only horizontal movement counts, so rising or falling in place
		// reads as standing still.
		return ultimateActualMotion(reportedMoving, this.m_20185_() - this.f_19854_, this.m_20186_() - this.f_19855_, this.m_20189_() - this.f_19856_, this.m_6147_());
	}

	/**
	 * Compares squared displacement with 1.0E-6, so the step must exceed 0.001 in total. Any
	 * non-finite delta counts as no motion.
	 */
	private static boolean ultimateActualMotion(boolean reportedMoving, double dx, double dy, double dz, boolean climbing) {
		return Double.isFinite(dx) && Double.isFinite(dy) && Double.isFinite(dz)
				&& dx * dx + dz * dz + (climbing ? dy * dy : 0.0D) > 1.0E-6D;
	}

	/**
	 * Constructor used for network spawns. It ignores the packet and builds the entity from the
	 * registered type.
	 */
	public CentipedeStalkerEntity(PlayMessages.SpawnEntity packet, Level world) {
		this(LanvirelModEntities.CENTIPEDE_STALKER.get(), world);
	}

	public CentipedeStalkerEntity(EntityType<CentipedeStalkerEntity> type, Level world) {
		super(type, world);
		f_21364_ = 10;
		m_21557_(false);
		m_274367_(0.6f);
	}

	/**
	 * Gives each synced accessor its starting value, including the two declared further down.
	 * PORT_BUILTIN_SEQUENCE starts at 0, the same as portableBuiltinReceived, so the initial
	 * "undefined" in ANIMATION is never copied into animationprocedure.
	 */
	@Override protected void m_8097_() { super.m_8097_(); this.f_19804_.m_135372_(SPIDER_WALL_CONTACT, false); this.f_19804_.m_135372_(PORT_BUILTIN_SEQUENCE, 0); this.f_19804_.m_135372_(SHOOT, false); this.f_19804_.m_135372_(ANIMATION, "undefined"); this.f_19804_.m_135372_(TEXTURE, "centistalker"); this.f_19804_.m_135372_(DATA_randomsize, 1); }
	public void setTexture(String texture) { this.f_19804_.m_135381_(TEXTURE, texture); }
	public String getTexture() { return (String) this.f_19804_.m_135370_(TEXTURE); }
	@Override public Packet<ClientGamePacketListener> m_5654_() { return NetworkHooks.getEntitySpawningPacket(this); }

	/**
	 * Paths may run up vertical surfaces. Actually staying on a wall also depends on
	 * SPIDER_WALL_CONTACT through m_6147_.
	 */
	@Override
	protected PathNavigation m_6037_(Level world) {
		return new WallClimberNavigation(this, world);
	}

	@Override protected void m_8099_() { super.m_8099_();
		// Target goals are tried in priority order, with the two mod entity classes ahead of
		// Player, and HurtByTargetGoal at 9 comes last among them.
		this.f_21346_.m_25352_(1, new NearestAttackableTargetGoal(this, RoachRiverspawnEntity.class, true, true));
		this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal(this, MaggotLarvaeEntity.class, true, true));
		this.f_21346_.m_25352_(3, new NearestAttackableTargetGoal(this, Player.class, true, true));
		this.f_21346_.m_25352_(4, new NearestAttackableTargetGoal(this, Bee.class, true, true));
		this.f_21346_.m_25352_(5, new NearestAttackableTargetGoal(this, FlyFestererEntity.class, true, true));
		this.f_21346_.m_25352_(6, new NearestAttackableTargetGoal(this, Bat.class, true, true));
		this.f_21346_.m_25352_(7, new NearestAttackableTargetGoal(this, Silverfish.class, true, true));
		this.f_21345_.m_25352_(8, new MeleeAttackGoal(this, 1.2, false) {
				// Returns a constant 2.25 whatever the target's size.
				@Override protected double m_6639_(LivingEntity entity) {
				return 2.25;
			}
		});

		this.f_21346_.m_25352_(9, new HurtByTargetGoal(this, new Class[0]).m_26044_(new Class[0]));
		this.f_21345_.m_25352_(10, new MoveBackToVillageGoal(this, 0.6, false));
		this.f_21345_.m_25352_(11, new RandomStrollGoal(this, 1.2) {
				@Override public boolean m_8036_() {
					double x = CentipedeStalkerEntity.this.m_20185_();
					double y = CentipedeStalkerEntity.this.m_20186_();
					double z = CentipedeStalkerEntity.this.m_20189_();
					Entity entity = CentipedeStalkerEntity.this;
					Level world = CentipedeStalkerEntity.this.m_9236_();
					// Both starting and continuing require NonLevProcedure, so a stroll already
					// under way ends as soon as it returns false.
					return super.m_8036_() && NonLevProcedure.execute(entity);
				}

				@Override public boolean m_8045_() {
					double x = CentipedeStalkerEntity.this.m_20185_();
					double y = CentipedeStalkerEntity.this.m_20186_();
					double z = CentipedeStalkerEntity.this.m_20189_();
					Entity entity = CentipedeStalkerEntity.this;
					Level world = CentipedeStalkerEntity.this.m_9236_();
					return super.m_8045_() && NonLevProcedure.execute(entity);
				}
			});
		this.f_21345_.m_25352_(12, new RandomLookAroundGoal(this) {
				@Override public boolean m_8036_() {
					double x = CentipedeStalkerEntity.this.m_20185_();
					double y = CentipedeStalkerEntity.this.m_20186_();
					double z = CentipedeStalkerEntity.this.m_20189_();
					Entity entity = CentipedeStalkerEntity.this;
					Level world = CentipedeStalkerEntity.this.m_9236_();
					// The same NonLevProcedure gate applies to looking around, both when it starts
					// and while it continues.
					return super.m_8036_() && NonLevProcedure.execute(entity);
				}

				@Override public boolean m_8045_() {
					double x = CentipedeStalkerEntity.this.m_20185_();
					double y = CentipedeStalkerEntity.this.m_20186_();
					double z = CentipedeStalkerEntity.this.m_20189_();
					Entity entity = CentipedeStalkerEntity.this;
					Level world = CentipedeStalkerEntity.this.m_9236_();
					return super.m_8045_() && NonLevProcedure.execute(entity);
				}
			});
		this.f_21345_.m_25352_(13, new FloatGoal(this));
	}

	@Override public MobType m_6336_() { return MobType.f_21642_; }
	@Override public SoundEvent m_7975_(DamageSource ds) { return (SoundEvent) ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.generic.hurt")); }
	@Override public SoundEvent m_5592_() { return (SoundEvent) ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.spider.death")); }
	/**
	 * CentipedeStalkerEntityIsHurtProcedure runs before any filtering, so it fires even for
	 * sources that are then rejected. Thrown potions, area effect clouds and the five listed
	 * damage types return false and never reach super.
	 */
	@Override public boolean m_6469_(DamageSource source, float amount) { CentipedeStalkerEntityIsHurtProcedure.execute(this);
		if (source.m_7640_() instanceof ThrownPotion || source.m_7640_() instanceof AreaEffectCloud)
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

	/**
	 * The spawn procedure runs after super has finished its setup, and super's result is returned
	 * unchanged.
	 */
	@Override public SpawnGroupData m_6518_(ServerLevelAccessor world, DifficultyInstance difficulty, MobSpawnType reason, @Nullable SpawnGroupData livingdata, @Nullable CompoundTag tag) { SpawnGroupData retval = super.m_6518_(world, difficulty, reason, livingdata, tag); CentipedeStalkerOnInitialEntitySpawnProcedure.execute(this); return retval; }
	/**
	 * These keys must match the ones read in m_7378_; the ANIMATION value is stored under
	 * "AnimationProcedure".
	 */
	@Override public void m_7380_(CompoundTag compound) { super.m_7380_(compound);
		compound.m_128359_("Texture", getTexture());
		compound.m_128405_("Datarandomsize", ((Integer) this.f_19804_.m_135370_(DATA_randomsize)).intValue());
		compound.m_128359_("AnimationProcedure", (String) this.f_19804_.m_135370_(ANIMATION));
	}

	/**
	 * Each key is optional, and data lacking one keeps the m_8097_ default. Restoring ANIMATION
	 * does not bump PORT_BUILTIN_SEQUENCE, so the loaded name is not copied into
	 * animationprocedure.
	 */
	@Override public void m_7378_(CompoundTag compound) { super.m_7378_(compound);
		if (compound.m_128441_("Texture"))
			setTexture(compound.m_128461_("Texture"));
		if (compound.m_128441_("AnimationProcedure"))
			this.f_19804_.m_135381_(ANIMATION, compound.m_128461_("AnimationProcedure"));
		if (compound.m_128441_("Datarandomsize"))
			this.f_19804_.m_135381_(DATA_randomsize, compound.m_128451_("Datarandomsize"));
	}

	/**
	 * Order matters here. Invalid targets are dropped before super runs, so this tick's goals do
	 * not act on them, and wall contact is computed after super from the state it has just
	 * updated.
	 */
	@Override public void m_6075_() {
		if (!this.m_9236_().m_5776_())
			clearInvalidAttackTarget();
		super.m_6075_();
		if (!this.m_9236_().m_5776_()) {
			LivingEntity attackTarget = this.m_5448_();
			// Wall contact is refused only when a live target is more than one block below.
			// Example: target at y 63 and self at y 65 gives 63 >= 64 false, so no climbing. A
			// null target, or one whose m_6084_ is false, always allows climbing.
			boolean targetWithinClimbHeight = attackTarget == null || !attackTarget.m_6084_()
					|| attackTarget.m_20186_() >= this.m_20186_() - 1.0D;
			this.f_19804_.m_135381_(SPIDER_WALL_CONTACT, this.f_19862_ && !this.m_20159_() && targetWithinClimbHeight);
		}
		if (this.m_9236_().m_5776_()) { applyPortableControllerAnimations(); applyPortableBuiltinAnimation(); }
		CentipedeStalkerOnEntityTickUpdateProcedure.execute(this.m_9236_(), this.m_20185_(), this.m_20186_(), this.m_20189_(), this);
		this.m_6210_();
	}

	/**
	 * Every pose's dimensions from super are scaled by m_20388_(0.9F).
	 */
	public EntityDimensions m_6972_(Pose pose) {
		EntityDimensions dimensions = super.m_6972_(pose);
		return dimensions.m_20388_(0.9F);
	}

	/**
	 * Spawns are ON_GROUND at the MOTION_BLOCKING_NO_LEAVES height. LanviRelSpawnConfigProcedure
	 * decides each position.
	 */
	public static void init() {
		SpawnPlacements.m_21754_(LanvirelModEntities.CENTIPEDE_STALKER.get(), SpawnPlacements.Type.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
		(entityType, world, reason, pos, random) -> {
			int x = pos.m_123341_();
			int y = pos.m_123342_();
			int z = pos.m_123343_();
			// Only the block coordinates reach the procedure; the entity type, spawn reason and
			// random are ignored.
			return LanviRelSpawnConfigProcedure.execute(world, x, y, z);
		});
	}

	public static AttributeSupplier.Builder createAttributes() {
		// Starts from Mob's base supplier and overrides seven attributes on it.
		AttributeSupplier.Builder builder = Mob.m_21552_();
		builder = builder.m_22268_(Attributes.f_22279_, 0.25);
		builder = builder.m_22268_(Attributes.f_22276_, 50);
		builder = builder.m_22268_(Attributes.f_22284_, 1);
		builder = builder.m_22268_(Attributes.f_22281_, 4);
		builder = builder.m_22268_(Attributes.f_22277_, 80);
		builder = builder.m_22268_(Attributes.f_22278_, 0.1);
		builder = builder.m_22268_(Attributes.f_22282_, 0.2);
		return builder;
	}
	private String portableProcedureOwner = "";
	/**
	 * Counter bumped on every accepted setAnimation. A change makes applyPortableBuiltinAnimation
	 * re-read ANIMATION even when the string is the same, so one clip can be replayed.
	 */
	private static final EntityDataAccessor<Integer> PORT_BUILTIN_SEQUENCE = SynchedEntityData.m_135353_(CentipedeStalkerEntity.class, EntityDataSerializers.f_135028_);
	private int portableBuiltinReceived;
	/**
	 * Tick of the last setAnimation call. Integer.MIN_VALUE means no call yet, which disables the
	 * duplicate check.
	 */
	private int portableBuiltinLastRequest = Integer.MIN_VALUE;
	private boolean portableAttackPlaying;
	/**
	 * Resetting portablePreviousProcedure makes procedurePredicate see the copied name as new, so
	 * the clip restarts from its first frame.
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
	 * A null, blank or "undefined" name becomes "empty", which stops the procedure controller.
	 * Repeating the current clip within one tick of the last request only refreshes the stamp, so
	 * calling every tick does not restart the clip. Example: the same name at ticks 40 and 41
	 * plays once, and each further call keeps being swallowed.
	 */
	public void setAnimation(String animation) {
		// Clearing the owner lets a direct call drop any controller's claim;
		// setControllerAnimation sets it again afterwards.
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
		// Only inequality with the last received value is tested, so even a wrapped counter still
		// registers as a change.
		this.f_19804_.m_135381_(PORT_BUILTIN_SEQUENCE, this.f_19804_.m_135370_(PORT_BUILTIN_SEQUENCE) + 1);
	}
	private void applyPortableControllerAnimations() {
	}
	/**
	 * An "empty" request from a named controller is ignored unless that controller made the last
	 * request. An unnamed controller (null or blank) can always stop the clip. Example: if
	 * "attack" owns the clip, "walk" sending "empty" does nothing, but "attack" sending it stops
	 * the clip and stays the owner.
	 */
	public void setControllerAnimation(String controller, String animation) {
		if (animation == null || animation.isBlank())
			animation = "empty";
		String slot = controller == null ? "" : controller;
		if ("empty".equals(animation) && !slot.isBlank() && !slot.equals(portableProcedureOwner))
			return;
		setAnimation(animation);
		portableProcedureOwner = slot;
	}
	/**
	 * Every controller name, including null, gets the one shared animationprocedure.
	 */
	public String getControllerAnimation(String controller) {
		if (controller == null)
			return this.animationprocedure;
		return this.animationprocedure;
	}
	private static boolean portableFinished(AnimationController<?> controller) {
		return controller.hasAnimationFinished();
	}
	/**
	 * Stopping and forcing a reset lets the next clip start from frame zero, even when it is the
	 * same clip.
	 */
	private static void portableReset(AnimationController<?> controller) {
		controller.stop();
		controller.forceAnimationReset();
	}
	/**
	 * "DEFAULT", "LOOP" and "HOLD" map to their own builder calls. Any other string, including the
	 * "PLAY_ONCE" passed by the predicates, plays once.
	 */
	private void portablePlay(AnimationController<?> controller, String clip, String mode) {
		RawAnimation animation = switch (mode) {
			case "DEFAULT" -> RawAnimation.begin().thenPlay(clip);
			case "LOOP" -> RawAnimation.begin().thenLoop(clip);
			case "HOLD" -> RawAnimation.begin().thenPlayAndHold(clip);
			default -> RawAnimation.begin().then(clip, Animation.LoopType.PLAY_ONCE);
		};
		controller.setAnimation(animation);
	}
	/**
	 * The first match wins. A pending procedure clip stops this controller, then m_21224_,
	 * m_20072_ and a false m_20096_ are checked in turn, then motion chooses chasing, and idle is
	 * the fallback.
	 */
	private PlayState movementPredicate(AnimationState<CentipedeStalkerEntity> event) {
		if (!this.animationprocedure.equals("empty")) {
			return PlayState.STOP;
		}
		if (this.m_21224_()) {
			portablePlay(event.getController(), "animation.centistalker.hang", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		if (this.m_20072_()) {
			portablePlay(event.getController(), "animation.centistalker.walking", "LOOP");
			return PlayState.CONTINUE;
		}
		if (!this.m_20096_()) {
			portablePlay(event.getController(), "animation.centistalker.hang", "LOOP");
			return PlayState.CONTINUE;
		}
		if (this.ultimateAnimationMoving(event.isMoving())) {
			portablePlay(event.getController(), "animation.centistalker.chasing", "LOOP");
			return PlayState.CONTINUE;
		}
		portablePlay(event.getController(), "animation.centistalker.idle", "LOOP");
		return PlayState.CONTINUE;
	}
	/**
	 * An attack clip that has started runs to the end, because CONTINUE is returned until the
	 * controller reports it finished. It is then reset, and if swinging still holds another clip
	 * starts. Example: a swing at game time 200 keeps swinging true through 206 and clears it at
	 * 207.
	 */
	private PlayState attackingPredicate(AnimationState<CentipedeStalkerEntity> event) {
		if (this.m_21324_(event.getPartialTick()) > 0 && !this.swinging) {
			this.swinging = true;
			this.lastSwing = this.m_9236_().m_46467_();
		}
		if (this.swinging && this.lastSwing + 7L <= this.m_9236_().m_46467_())
			this.swinging = false;
		if (portableAttackPlaying && !portableFinished(event.getController()))
			return PlayState.CONTINUE;
		if (portableAttackPlaying) { portableAttackPlaying = false; portableReset(event.getController()); }
		if (this.swinging) {
			portableAttackPlaying = true;
			portableReset(event.getController());
			portablePlay(event.getController(), "animation.centistalker.attacking", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		return PlayState.STOP;
	}
	private String portablePreviousProcedure = "empty";
	/**
	 * A name that differs from portablePreviousProcedure resets the controller and plays once.
	 * When the clip finishes, animationprocedure returns to "empty", which hands control back to
	 * the movement controller. Only the local field changes; ANIMATION keeps its value.
	 */
	private PlayState procedurePredicate(AnimationState<CentipedeStalkerEntity> event) {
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
	 * Each call increments f_20919_, and the entity is removed with KILLED when the count equals
	 * 30 after the increment.
	 */
	@Override protected void m_6153_() { ++this.f_20919_; if (this.f_20919_ == 30) { this.m_142687_(Entity.RemovalReason.KILLED); } }
	public String getSyncedAnimation() { return (String) this.f_19804_.m_135370_(ANIMATION); }
	/**
	 * In preview mode the gameplay controllers are skipped entirely, and a static preview adds no
	 * controller at all. The three gameplay controllers each use a five-tick transition and share
	 * one particle keyframe handler.
	 */
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		if (this.geckoPreviewActive()) {
			if (!this.geckoPreviewStatic()) {
				data.add(new AnimationController<>(this, "preview", 0, event -> event.setAndContinue(this.geckoPreviewOneShot
						? RawAnimation.begin().thenPlayAndHold(this.geckoPreviewAnimation)
						: RawAnimation.begin().thenLoop(this.geckoPreviewAnimation))));
			}
			return;
		}
		data.add(new AnimationController<>(this, "movement", 5, this::movementPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new AnimationController<>(this, "attacking", 5, this::attackingPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new AnimationController<>(this, "procedure", 5, this::procedurePredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
	}
	/**
	 * Static and concurrent, so each unknown effect string is logged once across all instances.
	 */
	private static final Set<String> UNKNOWN_PARTICLE_EFFECTS = ConcurrentHashMap.newKeySet();

	/**
	 * Spawns only SimpleParticleType particles, at mid-height with zero velocity. A null id or any
	 * other registry result falls into the warning branch.
	 */
	private void spawnKeyframeParticle(ParticleKeyframeEvent<CentipedeStalkerEntity> event) {
		String effect = event.getKeyframeData().getEffect();
		ResourceLocation id = ResourceLocation.m_135820_(effect);
		if (id != null && BuiltInRegistries.f_257034_.m_7745_(id) instanceof SimpleParticleType simpleParticle) {
			this.m_9236_().m_7106_(simpleParticle, this.m_20185_(), this.m_20186_() + this.m_20206_() * 0.5D, this.m_20189_(), 0.0D, 0.0D, 0.0D);
		} else if (UNKNOWN_PARTICLE_EFFECTS.add(effect)) {
			LanvirelMod.LOGGER.warn("Particle keyframe effect \"{}\" in CentipedeStalker animations is not a registered particle id, so nothing is spawned", effect);
		}
	}

	@Override public AnimatableInstanceCache getAnimatableInstanceCache() { return this.cache; }
	/**
	 * Computed each tick on the side where m_5776_ is false and then synced, so both sides agree
	 * on m_6147_.
	 */
	private static final EntityDataAccessor<Boolean> SPIDER_WALL_CONTACT = SynchedEntityData.m_135353_(CentipedeStalkerEntity.class, EntityDataSerializers.f_135035_);
	/**
	 * Remembers which dying target is being counted, so a different one restarts the count.
	 */
	private LivingEntity lastDeadAttackTarget;
	private int deadAttackTargetTicks;
	/**
	 * Adds the synced wall contact to the inherited check, except while m_20159_ is true.
	 */
	@Override public boolean m_6147_() {
		return super.m_6147_() || !this.m_20159_() && this.f_19804_.m_135370_(SPIDER_WALL_CONTACT);
	}

	/**
	 * A Player for whom m_7500_ or m_5833_ holds is dropped at once. A target for which m_21224_
	 * is true is kept for three calls (counts 1, 2, 3) and cleared on the third. The count caps at
	 * 3, and any other target resets the tracking.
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
