/*
 * Defines a large hostile climbing spider mob with GeckoLib animation, one extra damage-forwarding
 * hitbox, and its own damage-immunity and damage-cap rules. Each tick the server works out wall
 * contact and face and syncs them, while the client reads the synced animation name and sequence
 * counter into animationprocedure. Three controllers choose clips from that shared string:
 * movement, attack, and a procedure slot that, while busy, silences movement; an active preview
 * replaces all three. Incoming damage is filtered in the damage entry, then run through separate
 * immunity windows for hits with and without a source entity. Hits on the bonus part re-enter that
 * same entry with a scaled amount.
 */
package net.lanvirel.entity;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.lanvirel.LanvirelMod;
import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.procedures.LanviRelSpawnConfigProcedure;
import net.lanvirel.procedures.GlobalDamageImmunityProcedure;
import net.lanvirel.procedures.ProwlMoveProcedure;
import net.lanvirel.procedures.ReaperTickProcedure;
import net.lanvirel.procedures.SpiderProwlerEntityIsHurtProcedure;
import net.lanvirel.procedures.SpiderWanderOnInitialEntitySpawnProcedure;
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
import net.minecraft.world.entity.ai.goal.ClimbOnTopOfPowderSnowGoal;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LeapAtTargetGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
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

public class SpiderReaperEntity extends Monster implements GeckoPreviewEntity, GeoEntity, AttackboxDimensions, IdleAnimationAccess {
	/**
	 * When true the preview clip plays once and holds its last frame; otherwise it loops.
	 */
	private boolean geckoPreviewOneShot;

	@Override
	public String geckoIdleAnimationName() {
		return "animation.spiderreaper.idle";
	}

	@Override
	public void geckoSetPreviewOneShot(boolean once) {
		this.geckoPreviewOneShot = once;
	}
	/**
	 * Null means no preview, an empty string means a static preview with no controller, and any
	 * other value is the clip name to play.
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
		// A null clip becomes an empty string, so any configure call turns preview on, showing it
		// static when no clip is given.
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
	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.m_135353_(SpiderReaperEntity.class, EntityDataSerializers.f_135035_);
	/**
	 * Synced name of the requested procedure clip, defaulting to "undefined" (which setAnimation
	 * treats as "empty"); it is saved to NBT as AnimationProcedure.
	 */
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.m_135353_(SpiderReaperEntity.class, EntityDataSerializers.f_135030_);
	/**
	 * Synced texture name, defaulting to "spiderreaper" and saved under the Texture key.
	 */
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.m_135353_(SpiderReaperEntity.class, EntityDataSerializers.f_135030_);
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

	/**
	 * swinging latches a started attack swing for 7 game ticks from lastSwing, so a short swing
	 * still triggers the full attack clip.
	 */
	private boolean swinging;
	private boolean lastloop;
	private long lastSwing;
	/**
	 * Local copy of the requested procedure clip; "empty" means none, and any other value makes
	 * the movement controller stop.
	 */
	public String animationprocedure = "empty";
	private String procedureControllerRequester = "";

	// while climbing, movement keeps being reported for a few ticks after the last real motion
	// so the climbing animation does not flicker between moving and idle
	private long ultimateLastClimbMotionTick = Long.MIN_VALUE;

	/**
	 * Compares the current position with the previous-position fields. While climbing, vertical
	 * motion counts, and moving stays reported for up to 3 ticks after the last real motion:
	 * motion at tick 100 keeps ticks 100 to 103 moving.
	 */
	private boolean ultimateAnimationMoving(boolean reported) {
		if (this.m_6147_()) {
			if (ultimateActualMotion(reported, this.m_20185_() - this.f_19854_, this.m_20186_() - this.f_19855_, this.m_20189_() - this.f_19856_, true)) {
				this.ultimateLastClimbMotionTick = this.f_19797_;
				return true;
			}
			if (this.ultimateLastClimbMotionTick <= this.f_19797_ && this.ultimateLastClimbMotionTick >= this.f_19797_ - 3L)
				return true;
		} else {
			// Forgetting the last climb tick off the wall stops an old value from granting grace
			// ticks when climbing starts again later.
			this.ultimateLastClimbMotionTick = Long.MIN_VALUE;
		}
		// Reached when no grace applies; off the wall only horizontal motion is tested.
		return ultimateActualMotion(reported, this.m_20185_() - this.f_19854_, this.m_20186_() - this.f_19855_, this.m_20189_() - this.f_19856_, this.m_6147_());
	}

	/**
	 * Non-finite deltas count as not moving, and the squared-distance threshold equals 0.001
	 * blocks per tick: dx = dz = 0.0005 gives 5e-7, which is below 1e-6, so it reports still.
	 */
	private static boolean ultimateActualMotion(boolean reported, double dx, double dy, double dz, boolean climbing) {
		return Double.isFinite(dx) && Double.isFinite(dy) && Double.isFinite(dz)
				&& dx * dx + dz * dz + (climbing ? dy * dy : 0.0) > 1.0E-6D;
	}
	/**
	 * Client-side constructor used for Forge spawn packets; it resolves the registered entity
	 * type.
	 */
	public SpiderReaperEntity(PlayMessages.SpawnEntity packet, Level world) {
		this(LanvirelModEntities.SPIDER_REAPER.get(), world);
	}

	public SpiderReaperEntity(EntityType<SpiderReaperEntity> type, Level world) {
		super(type, world);
		// Reserves one ID for the mob plus one per part: the counter's old value v yields parent
		// ID v+1, and the override below gives parts v+2 onward, so the counter advances by
		// parts+1 (2 here).
		this.m_20234_(f_19843_.getAndAdd(this.bonusAttackHitboxes.length + 1) + 1);
		// Places the parts around the parent at once, since field initializers have run by now and
		// the array exists.
		this.updateBonusAttackHitboxPosition();
		for (BonusAttackHitbox part : this.bonusAttackHitboxes) {
			part.m_146867_();
		}
		// Long.MIN_VALUE marks that no visual yaw has been sampled yet.
		this.ultimateVisualYawTick = Long.MIN_VALUE;
		this.sourcedDamageWindow = new DamageImmunityWindow();
		this.unsourcedDamageWindow = new DamageImmunityWindow();
		this.f_19811_ = true;
		this.f_21364_ = 200;
		this.m_21557_(false);
		this.m_274367_(0.6f);
	}

	@Override
	protected void m_8097_() {
		super.m_8097_();
		// Every synced key read by this class is defined here, including those declared further
		// down; static accessors exist before any instance, so declaration order does not matter.
		// Face -1 means no wall, and the sequence starts at 0.
		this.f_19804_.m_135372_(SPIDER_WALL_CONTACT, false);
		this.f_19804_.m_135372_(SPIDER_WALL_FACE, -1);
		this.f_19804_.m_135372_(PORT_BUILTIN_SEQUENCE, 0);
		this.f_19804_.m_135372_(SHOOT, false);
		this.f_19804_.m_135372_(ANIMATION, "undefined");
		this.f_19804_.m_135372_(TEXTURE, "spiderreaper");
	}

	public void setTexture(String texture) {
		this.f_19804_.m_135381_(TEXTURE, texture);
	}

	public String getTexture() {
		return (String) this.f_19804_.m_135370_(TEXTURE);
	}

	@Override
	public Packet<ClientGamePacketListener> m_5654_() {
		return NetworkHooks.getEntitySpawningPacket(this);
	}

	@Override
	protected PathNavigation m_6037_(Level world) {
		// Wall-climber navigation lets paths run up vertical surfaces, which the wall-contact
		// logic then follows.
		return new WallClimberNavigation(this, world);
	}

	@Override
	protected void m_8099_() {
		super.m_8099_();
		this.f_21346_.m_25352_(1, new NearestAttackableTargetGoal<>(this, Player.class, true, true));
		// Fixed reach: 4.0 * 4.0 is a squared distance of 16, meaning 4 blocks.
		this.f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.2, false) {
			@Override
			protected double m_6639_(LivingEntity entity) {
				return 4.0 * 4.0;
			}
		});
		// Lower-priority melee with width-based reach: own width 2.0 and target width 0.6 give 4.0
		// + 0.6 = 4.6 squared, about 2.1 blocks.
		this.f_21345_.m_25352_(3, new MeleeAttackGoal(this, 1.2, false) {
			@Override
			protected double m_6639_(LivingEntity entity) {
				return this.f_25540_.m_20205_() * this.f_25540_.m_20205_() + entity.m_20205_();
			}
		});
		this.f_21346_.m_25352_(4, (new HurtByTargetGoal(this)).m_26044_());
		this.f_21345_.m_25352_(5, new LeapAtTargetGoal(this, 0.5F));
		this.f_21345_.m_25352_(6, new ClimbOnTopOfPowderSnowGoal(this, this.m_9236_()));
		this.f_21345_.m_25352_(7, new LookAtPlayerGoal(this, Player.class, 20.0F));
		this.f_21345_.m_25352_(8, new MoveBackToVillageGoal(this, 0.6D, false));
		// Strolling starts only when the normal stroll check passes and ProwlMoveProcedure also
		// agrees.
		this.f_21345_.m_25352_(9, new RandomStrollGoal(this, 1.0D) {
			@Override
			public boolean m_8036_() {
				double x = SpiderReaperEntity.this.m_20185_();
				double y = SpiderReaperEntity.this.m_20186_();
				double z = SpiderReaperEntity.this.m_20189_();
				Entity entity = SpiderReaperEntity.this;
				Level world = SpiderReaperEntity.this.m_9236_();
				return super.m_8036_() && ProwlMoveProcedure.execute(entity);
			}
		});
		this.f_21345_.m_25352_(10, new FloatGoal(this));
	}

	@Override
	public MobType m_6336_() {
		return MobType.f_21642_;
	}

	@Override
	public SoundEvent m_7515_() {
		// Sounds are looked up by ID on each call; ambient uses the mod's own sound, while hurt
		// and death reuse vanilla spider sounds.
		return (SoundEvent) ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("lanvirel:creepy_arthropod_large"));
	}

	@Override
	public SoundEvent m_7975_(DamageSource ds) {
		return (SoundEvent) ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.spider.hurt"));
	}

	@Override
	public SoundEvent m_5592_() {
		return (SoundEvent) ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.spider.death"));
	}

	@Override
	public boolean m_6469_(DamageSource source, float amount) {
		// The hurt procedure runs on every call before any filtering, including calls rejected
		// below and hits forwarded from the bonus part.
		SpiderProwlerEntityIsHurtProcedure.execute(this.m_9236_(), this.m_20185_(), this.m_20186_(), this.m_20189_(), this);
		// Damage delivered by a thrown potion or a lingering effect cloud is rejected outright, as
		// are the six damage types tested next.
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
		// Anything left is handled by the split immunity windows instead of going straight to the
		// superclass.
		return ultimateDamageHit(source, amount);
	}

	@Override
	public SpawnGroupData m_6518_(ServerLevelAccessor world, DifficultyInstance difficulty,
			MobSpawnType reason, @Nullable SpawnGroupData livingdata, @Nullable CompoundTag tag) {
		SpawnGroupData retval = super.m_6518_(world, difficulty, reason, livingdata, tag);
		// Runs after vanilla spawn setup; the superclass's group data is returned unchanged.
		SpiderWanderOnInitialEntitySpawnProcedure.execute(world, this.m_20185_(), this.m_20186_(), this.m_20189_(), this);
		return retval;
	}

	@Override
	public void m_7380_(CompoundTag compound) {
		super.m_7380_(compound);
		// The synced animation name is saved so a running procedure clip name survives a reload.
		compound.m_128359_("Texture", this.getTexture());
		compound.m_128359_("AnimationProcedure", this.f_19804_.m_135370_(ANIMATION));
	}

	@Override
	public void m_7378_(CompoundTag compound) {
		super.m_7378_(compound);
		// Only keys present in the tag overwrite the defaults, so older saves keep the default
		// texture and animation.
		if (compound.m_128441_("Texture"))
			this.setTexture(compound.m_128461_("Texture"));
		if (compound.m_128441_("AnimationProcedure"))
			this.f_19804_.m_135381_(ANIMATION, compound.m_128461_("AnimationProcedure"));
	}

	@Override
	public void m_6075_() {
		// A creative, spectator or dead target is cleared before the superclass tick runs, so AI
		// this tick does not chase it.
		if (!this.m_9236_().m_5776_())
			this.clearInvalidAttackTarget();
		super.m_6075_();
		if (!this.m_9236_().m_5776_()) {
			LivingEntity target = this.m_5448_();
			// Climbing is allowed only when there is no live target, or the target is no more than
			// one block below: at y 70 a target at 68.5 is below 69, so wall contact turns off.
			boolean targetWithinClimbHeight = target == null
					|| !target.m_6084_()
					|| target.m_20186_() >= this.m_20186_() - 1.0D;
			// Contact starts on a horizontal collision. It persists while airborne and a wall
			// stays within reach, and it never applies while riding another entity.
			this.f_19804_.m_135381_(SPIDER_WALL_CONTACT,
					(this.f_19862_ || (Boolean) this.f_19804_.m_135370_(SPIDER_WALL_CONTACT) && !this.m_20096_() && this.findSpiderWallContact() != null)
							&& !this.m_20159_() && targetWithinClimbHeight);
			// The previously synced face is preferred so that in a corner the face does not flip
			// between two walls from tick to tick.
			SpiderWallContact face = (Boolean) this.f_19804_.m_135370_(SPIDER_WALL_CONTACT)
					? this.findSpiderWallContact(this.syncedSpiderWallFace())
					: null;
			this.f_19804_.m_135381_(SPIDER_WALL_FACE, face == null ? -1 : face.direction().ordinal());
		}
		// Clients pick up the synced procedure animation here; applyPortableControllerAnimations
		// has an empty body.
		if (this.m_9236_().m_5776_()) {
			this.applyPortableControllerAnimations();
			this.applyPortableBuiltinAnimation();
		}
		// The reaper procedure runs each tick on both sides, followed by a dimension refresh so
		// size changes take effect.
		ReaperTickProcedure.execute(this.m_9236_(), this.m_20185_(), this.m_20186_(), this.m_20189_(), this);
		this.m_6210_();
	}

	@Override
	public EntityDimensions m_6972_(Pose pose) {
		// Every pose's size is scaled by 1.4: a box 1.0 wide becomes 1.4 wide.
		return super.m_6972_(pose).m_20388_(1.4F);
	}

	public static void init() {
		// Ground spawns use the motion-blocking-without-leaves heightmap, and
		// LanviRelSpawnConfigProcedure has the final say at each position.
		SpawnPlacements.m_21754_(LanvirelModEntities.SPIDER_REAPER.get(), SpawnPlacements.Type.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (entityType, world, reason, pos, random) -> {
			int x = pos.m_123341_();
			int y = pos.m_123342_();
			int z = pos.m_123343_();
			return LanviRelSpawnConfigProcedure.execute(world, x, y, z);
		});
	}


	public static AttributeSupplier.Builder createAttributes() {
		AttributeSupplier.Builder builder = Mob.m_21552_();
		builder = builder.m_22268_(Attributes.f_22279_, 0.35)
				.m_22268_(Attributes.f_22276_, 275)
				.m_22268_(Attributes.f_22284_, 3)
				.m_22268_(Attributes.f_22281_, 13)
				.m_22268_(Attributes.f_22277_, 35)
				.m_22268_(Attributes.f_22278_, 0.7)
				.m_22268_(Attributes.f_22282_, 4);
		return builder;
	}

	/**
	 * Controller slot that last set the procedure clip; setAnimation clears it, and
	 * setControllerAnimation then fills it in.
	 */
	private String portableProcedureOwner = "";
	/**
	 * Bumped on each accepted setAnimation so clients restart a clip even when its name has not
	 * changed.
	 */
	private static final EntityDataAccessor<Integer> PORT_BUILTIN_SEQUENCE = SynchedEntityData.m_135353_(SpiderReaperEntity.class, EntityDataSerializers.f_135028_);
	private int portableBuiltinReceived;
	/**
	 * Tick of the last setAnimation request, or Integer.MIN_VALUE if there has been none.
	 */
	private int portableBuiltinLastRequest = Integer.MIN_VALUE;
	private boolean portableAttackPlaying;

	/**
	 * When the synced sequence differs from the last one seen (4 versus 3), the client adopts the
	 * synced name. It also clears the previous-procedure marker so procedurePredicate restarts the
	 * clip.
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
	 * Null, blank and "undefined" all become "empty". Asking again for the current clip within one
	 * tick of the last request only refreshes the timestamp, so requests made every tick never
	 * restart it. A gap of two ticks (50 then 52) restarts it.
	 */
	public void setAnimation(String animation) {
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
		// Raising the sequence is what tells clients a new request arrived.
		this.f_19804_.m_135381_(PORT_BUILTIN_SEQUENCE, this.f_19804_.m_135370_(PORT_BUILTIN_SEQUENCE) + 1);
	}

	private void applyPortableControllerAnimations() {
	}

	/**
	 * Every controller name takes the default branch, and null is treated as "". An "empty"
	 * request from a named slot that does not own the current clip is ignored, so one slot cannot
	 * cancel another's animation.
	 */
	public void setControllerAnimation(String controller, String animation) {
		if (animation == null || animation.isBlank())
			animation = "empty";
		String slot = controller == null ? "" : controller;
		switch (slot) {
		default:
			if ("empty".equals(animation) && !slot.isBlank() && !slot.equals(this.portableProcedureOwner))
				return;
			this.setAnimation(animation);
			this.portableProcedureOwner = slot;
			return;
		}
	}

	/**
	 * Each controller name, including null, reads the same shared procedure string.
	 */
	public String getControllerAnimation(String controller) {
		if (controller == null)
			return this.animationprocedure;
		switch (controller) {
		default:
			return this.animationprocedure;
		}
	}

	private static boolean portableFinished(AnimationController<?> controller) {
		return controller.hasAnimationFinished();
	}

	/**
	 * Stopping before forcing a reset makes the next setAnimation start from the first frame.
	 */
	private static void portableReset(AnimationController<?> controller) {
		controller.stop();
		controller.forceAnimationReset();
	}

	/**
	 * LOOP repeats the clip and HOLD freezes on its last frame. DEFAULT uses GeckoLib's default
	 * loop type, which defers to the clip's own setting; any other mode, such as PLAY_ONCE, plays
	 * once.
	 */
	private void portablePlay(AnimationController<?> controller, String clip, String mode) {
		RawAnimation animation;
		switch (mode) {
			case "LOOP":
				animation = RawAnimation.begin().thenLoop(clip);
				break;
			case "HOLD":
				animation = RawAnimation.begin().thenPlayAndHold(clip);
				break;
			case "DEFAULT":
				animation = RawAnimation.begin().thenPlay(clip);
				break;
			default:
				animation = RawAnimation.begin().then(clip, Animation.LoopType.PLAY_ONCE);
				break;
		}
		controller.setAnimation(animation);
	}
	/**
	 * A pending procedure clip stops this controller first. After that the order is death clip,
	 * ceiling loop while the sprint flag is set, the aggressive scurry while moving, the calmer
	 * scurry while moving, and finally idle.
	 */
	private PlayState movementPredicate(AnimationState<SpiderReaperEntity> event) {
		if (!this.animationprocedure.equals("empty"))
			return PlayState.STOP;
		if (this.m_21224_()) {
			portablePlay(event.getController(), "animation.spiderreaper.death", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		if (this.m_20142_()) {
			portablePlay(event.getController(), "animation.spiderreaper.ceiling", "LOOP");
			return PlayState.CONTINUE;
		}
		if (this.m_5912_() && ultimateAnimationMoving(event.isMoving())) {
			portablePlay(event.getController(), "animation.spiderreaper.scurrying", "LOOP");
			return PlayState.CONTINUE;
		}
		if (ultimateAnimationMoving(event.isMoving())) {
			portablePlay(event.getController(), "animation.spiderreaper.scurrying2", "LOOP");
			return PlayState.CONTINUE;
		}
		portablePlay(event.getController(), "animation.spiderreaper.idle", "LOOP");
		return PlayState.CONTINUE;
	}

	private PlayState attackingPredicate(AnimationState<SpiderReaperEntity> event) {
		// A positive attack-swing progress starts the latch once; a swing at game time 1000 keeps
		// it set until 1007.
		if (this.m_21324_(event.getPartialTick()) > 0) {
			if (!this.swinging) {
				this.swinging = true;
				this.lastSwing = this.m_9236_().m_46467_();
			}
		}
		if (this.swinging && lastSwing + 7L <= this.m_9236_().m_46467_())
			this.swinging = false;
		// A running attack clip is left to finish before new swings are considered, and it is
		// reset once it ends.
		if (this.portableAttackPlaying && !portableFinished(event.getController()))
			return PlayState.CONTINUE;
		if (this.portableAttackPlaying) {
			this.portableAttackPlaying = false;
			portableReset(event.getController());
		}
		// A latch still set after reset starts the clip again from the beginning.
		if (this.swinging) {
			this.portableAttackPlaying = true;
			portableReset(event.getController());
			portablePlay(event.getController(), "animation.spiderreaper.attack", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		return PlayState.STOP;
	}

	private String portablePreviousProcedure = "empty";

	/**
	 * "empty" stops this slot, and a new name restarts the clip from frame zero. When the clip
	 * finishes, the request is cleared back to "empty" so the movement controller takes over
	 * again.
	 */
	private PlayState procedurePredicate(AnimationState<SpiderReaperEntity> event) {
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
	 * Death time counts up each tick, and the mob is removed exactly once, when it reaches 20.
	 */
	protected void m_6153_() {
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
		// Preview mode replaces the three normal controllers; a static preview registers none. The
		// normal controllers blend over 10 ticks.
		if (this.geckoPreviewActive()) {
			if (!this.geckoPreviewStatic())
				data.add(new AnimationController(this, "preview", 0,
						event -> event.setAndContinue(this.geckoPreviewOneShot
								? RawAnimation.begin().thenPlayAndHold(geckoPreviewAnimation)
								: RawAnimation.begin().thenLoop(geckoPreviewAnimation))));
			return;
		}
		data.add(new AnimationController(this, "movement", 10, this::movementPredicate)
			.setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new AnimationController(this, "attacking", 10, this::attackingPredicate)
			.setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new AnimationController(this, "procedure", 10, this::procedurePredicate)
			.setParticleKeyframeHandler(this::spawnKeyframeParticle));
	}

	/**
	 * Shared by all instances so each unresolvable effect name is warned about only once; a
	 * concurrent set is used because that state is shared.
	 */
	private static final Set<String> UNKNOWN_PARTICLE_EFFECTS = ConcurrentHashMap.newKeySet();

	private void spawnKeyframeParticle(ParticleKeyframeEvent<SpiderReaperEntity> event) {
		String effect = event.getKeyframeData().getEffect();
		// Unparseable names give a null ID. Only options-free particle types can be spawned here,
		// at the mob's mid-height with zero velocity; anything else falls through to the warning.
		ResourceLocation id = ResourceLocation.m_135820_(effect);
		if (id != null && BuiltInRegistries.f_257034_.m_7745_(id) instanceof SimpleParticleType particle)
			this.m_9236_().m_7106_(particle, this.m_20185_(), this.m_20186_() + this.m_20206_() * 0.5, this.m_20189_(), 0.0, 0.0, 0.0);
		else if (UNKNOWN_PARTICLE_EFFECTS.add(effect))
			LanvirelMod.LOGGER.warn("Particle keyframe effect \"{}\" in SpiderReaper animations is not a registered particle id, so nothing is spawned", effect);
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}

	/**
	 * The renderer is given the first and only bonus part.
	 */
	@Override
	public Entity geckoRendererBonusHitbox() {
		return this.bonusAttackHitboxes[0];
	}

	/**
	 * One 4-wide, 2.5-tall part with zero offsets and a damage multiplier of 1; its empty bone
	 * name keeps it always active.
	 */
	private final BonusAttackHitbox[] bonusAttackHitboxes = {
			new BonusAttackHitbox(this, "", 4.0F, 2.5F, 0, 0, 0, 1, "", "")};
	private boolean ultimateForwardingBonusDamage;
	private long ultimateVisualYawTick;
	private float ultimateVisualYawPrevious;
	private float ultimateVisualYawCurrent;
	private final DamageImmunityWindow sourcedDamageWindow;
	private final DamageImmunityWindow unsourcedDamageWindow;
	/**
	 * The window whose values are currently loaded into the shared invulnerability timer and
	 * last-hit fields; null before the first hit.
	 */
	private DamageImmunityWindow currentDamageWindow;

	@Override
	public boolean isMultipartEntity() {
		return true;
	}

	@Override
	public PartEntity<?>[] getParts() {
		return this.bonusAttackHitboxes;
	}

	@Override
	public void m_20234_(int pId) {
		super.m_20234_(pId);
		// Field initializers run only after the superclass constructor, so a call from that
		// constructor sees a null array and skips the parts.
		if (this.bonusAttackHitboxes == null)
			return;
		// Parts take the IDs that directly follow the parent's, matching the block reserved in the
		// constructor.
		for (int i = 0; i < this.bonusAttackHitboxes.length; i++)
			this.bonusAttackHitboxes[i].m_20234_(pId + i + 1);
	}

	@Override
	public void m_6034_(double x, double y, double z) {
		// Each position set also moves the parts, keeping them attached during teleports and spawn
		// placement.
		super.m_6034_(x, y, z);
		this.updateBonusAttackHitboxPosition();
	}

	private void updateBonusAttackHitboxPosition() {
		if (this.bonusAttackHitboxes == null)
			return;
		// Offsets rotate with body yaw: forward maps to (-sin, cos) and right to (-cos, -sin). At
		// yaw 0 forward is +z; at yaw 90 forward is -x.
		double yaw = Math.toRadians(this.f_20883_);
		double sin = Math.sin(yaw);
		double cos = Math.cos(yaw);
		for (BonusAttackHitbox part : this.bonusAttackHitboxes) {
			part.m_6034_(this.m_20185_() - cos * part.right - sin * part.forward,
					this.m_20186_() + part.up,
					this.m_20189_() - sin * part.right + cos * part.forward);
		}
	}

	@Override
	public void m_8119_() {
		// Each part gets its per-tick call before the parent moves and is repositioned afterwards,
		// so it ends each tick aligned with the parent.
		for (BonusAttackHitbox part : this.bonusAttackHitboxes) {
			part.m_146867_();
		}
		super.m_8119_();
		this.updateBonusAttackHitboxPosition();
	}

	/**
	 * Extra hitbox fixed at right, up and forward offsets from the parent. It forwards
	 * interaction, damage and pushes to the parent.
	 */
	private static final class BonusAttackHitbox extends PartEntity<SpiderReaperEntity> implements AttackboxDimensions.Part {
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

		@Override
		public LivingEntity attackboxParent() {
			return (LivingEntity) this.getParent();
		}
		private String ordinaryPoseClip = "";
		private Vec3 blendFrom;
		private Vec3 movementPose;
		private String sampledOverlay = "";
		private double sampledOverlayTime;
		private Vec3 pose;

		private BonusAttackHitbox(SpiderReaperEntity parent, String name, float width, float height,
				double right, double up, double forward, float damageMultiplier, String bone, String controller) {
			super(parent);
			this.name = name;
			this.bone = bone;
			this.controller = controller;
			// An empty bone name makes the part always active.
			this.boneActive = bone.isEmpty();
			this.size = EntityDimensions.m_20398_(width, height);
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
		public float attackboxDamageMultiplier() {
			return this.damageMultiplier;
		}

		@Override
		public EntityDimensions m_6972_(Pose pose) {
			// size is still null if this runs during the superclass constructor, so the
			// superclass's size is used until assignment.
			return this.size == null ? super.m_6972_(pose) : this.size;
		}

		@Override
		public boolean m_6087_() {
			// The part can only be picked while active and while the parent is alive.
			return this.boneActive && this.getParent().m_6084_();
		}

		@Override
		public boolean m_6094_() {
			return false;
		}

		@Override
		public boolean m_7306_(Entity other) {
			// Counting the parent as the same entity stops the part from treating its own mob as a
			// separate collision or target.
			return this == other || this.getParent() == other;
		}

		@Override
		public InteractionResult m_6096_(Player player, InteractionHand hand) {
			return this.m_6087_() ? this.getParent().m_6096_(player, hand) : InteractionResult.PASS;
		}

		@Override
		public InteractionResult m_7111_(Player player, Vec3 location, InteractionHand hand) {
			if (!this.m_6087_())
				return InteractionResult.PASS;
			// The hit location is shifted by the part's offset from the parent, so the parent
			// receives it relative to its own position.
			return this.getParent().m_7111_(player, location.m_82520_(
					this.m_20185_() - this.getParent().m_20185_(),
					this.m_20186_() - this.getParent().m_20186_(),
					this.m_20189_() - this.getParent().m_20189_()), hand);
		}

		@Override
		public boolean m_6469_(DamageSource source, float amount) {
			// Try-with-resources closes the part-hit scope even if the damage call throws; the
			// amount is scaled by the part's multiplier before forwarding.
			if (!this.m_6087_() || !AttackboxDimensions.canReceiveAttack(this, source))
				return false;
			try (AttackboxDimensions.PartHit hit = AttackboxDimensions.PartHit.open(this)) {
				return this.getParent().ultimateHurtBonus(source, amount * this.damageMultiplier);
			}
		}

		@Override
		public void m_5997_(double x, double y, double z) {
			// Only the horizontal push length is used, so x 0.3 and z 0.4 give knockback strength
			// 0.5 on a living parent; the vertical component is dropped.
			double strength = Math.sqrt(x * x + z * z);
			if (strength > 0.0D && this.getParent().m_6084_())
				this.getParent().m_147240_(strength, -x, -z);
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

	/**
	 * Routes part damage through this mob's full damage entry. When the server accepts a positive
	 * hit from a living attacker other than itself, this mob is recorded on that attacker. The
	 * forwarding flag is saved and restored so nested calls keep the outer value.
	 */
	public boolean ultimateHurtBonus(DamageSource source, float amount) {
		boolean previous = this.ultimateForwardingBonusDamage;
		this.ultimateForwardingBonusDamage = true;
		try {
			boolean accepted = this.m_6469_(source, amount);
			if (!this.m_9236_().m_5776_() && accepted && amount > 0.0F && source.m_7639_() instanceof LivingEntity attacker && attacker != this)
				attacker.m_21335_(this);
			return accepted;
		} finally {
			this.ultimateForwardingBonusDamage = previous;
		}
	}

	/**
	 * Limits the rendered yaw to 180 degrees per second (9 per tick), sampled once per tick and
	 * interpolated by partial tick. From 0 toward a body yaw of 30 the current yaw becomes 9, and
	 * partial 0.5 draws 4.5. It resets while dead, sleeping or riding.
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
		float rate = 180.0F;
		if (!Float.isFinite(rate) || rate <= 0.0F)
			rate = 180.0F;
		// A first sample or a tick counter that went backwards restarts from the baseline; any
		// forward gap is treated as one tick.
		if (this.ultimateVisualYawTick == Long.MIN_VALUE || elapsed < 0L) {
			this.ultimateVisualYawPrevious = Mth.m_14177_(baseline);
			elapsed = 1L;
		} else if (elapsed > 0L) {
			this.ultimateVisualYawPrevious = this.ultimateVisualYawCurrent;
			elapsed = 1L;
		}
		// The target is advanced only once per tick, so several frames in the same tick share the
		// same previous and current pair.
		if (this.ultimateVisualYawTick != now) {
			float desired = this.f_20883_;
			if (!Float.isFinite(desired))
				desired = baseline;
			float limit = rate / 20.0F * elapsed;
			this.ultimateVisualYawCurrent = Mth.m_14177_(this.ultimateVisualYawPrevious + Mth.m_14036_(Mth.m_14177_(desired - this.ultimateVisualYawPrevious), -limit, limit));
			this.ultimateVisualYawTick = now;
		}
		if (!Float.isFinite(partial))
			partial = 0.0F;
		return Mth.m_14177_(this.ultimateVisualYawPrevious + Mth.m_14177_(this.ultimateVisualYawCurrent - this.ultimateVisualYawPrevious) * Mth.m_14036_(partial, 0.0F, 1.0F));
	}

	/**
	 * The procedure returns the immunity length in ticks, rounded and clamped to 0..12000 (3.6
	 * becomes 4), with 10 used when the result is not finite.
	 */
	private int ultimateDamageTicks(double damageamount, DamageSource source) {
		Entity sourceentity = source == null ? null : source.m_7639_();
		Entity entity = this;
		Level world = this.m_9236_();
		double x = this.m_20185_();
		double y = this.m_20186_();
		double z = this.m_20189_();
		double duration = GlobalDamageImmunityProcedure.execute(entity, sourceentity, damageamount);
		return Double.isFinite(duration) ? (int) Math.max(0L, Math.min(12000L, Math.round(duration))) : 10;
	}

	/**
	 * expiresAt is the game time when immunity ends; lastHit is the last damage amount, used for
	 * comparison during immunity.
	 */
	private static final class DamageImmunityWindow {
		long expiresAt;
		float lastHit;
	}

	// damage with and without a source entity keeps separate invulnerability windows
	private boolean ultimateDamageHit(DamageSource source, float amount) {
		// The client skips window bookkeeping and defers to the superclass.
		if (this.m_9236_().m_5776_())
			return super.m_6469_(source, amount);
		DamageImmunityWindow window = source.m_7639_() == null ? this.unsourcedDamageWindow : this.sourcedDamageWindow;
		DamageImmunityWindow previousWindow = this.currentDamageWindow;
		int previousTimer = this.f_19802_;
		float previousHit = this.f_20898_;
		long now = this.m_9236_().m_46467_();
		// On a window switch, the remaining time is loaded with a +10 offset, because vanilla only
		// applies larger hits while its timer is above 10. Expiry at 1050 with now at 1045 gives
		// 5, so the timer becomes 15.
		if (window != previousWindow) {
			long remaining = Math.min(12000L, window.expiresAt - now);
			this.f_19802_ = remaining > 0L ? (int) remaining + 10 : 0;
			this.f_20898_ = window.lastHit;
		}
		this.currentDamageWindow = window;
		try {
			int before = this.f_19802_;
			float healthBefore = this.m_21223_();
			// A hit is fresh when the timer is 10 or less, or when its type carries the tested
			// damage-type tag.
			boolean fresh = before <= 10 || source.m_269533_(DamageTypeTags.f_273918_);
			boolean accepted = super.m_6469_(source, amount);
			// After a fresh hit where vanilla raised the timer above 10, the computed duration
			// replaces vanilla's. A duration of 4 gives a timer of 14 and expiry at now+4, while 0
			// clears the timer.
			if (fresh && this.f_19802_ > 10 && (accepted || this.f_19802_ != before)) {
				double damageamount = Math.max(0.0, (double) healthBefore - this.m_21223_());
				int duration = ultimateDamageTicks(damageamount, source);
				this.f_19802_ = duration == 0 ? 0 : duration + 10;
				window.expiresAt = now + duration;
			}
			window.lastHit = this.f_20898_;
			return accepted;
		} finally {
			// When windows were switched, the other window's timer and last hit are put back, so
			// sourced and unsourced damage never shorten each other's immunity.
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
	 * Damage at or above 1.0E9, or of the exempt type, passes uncapped, as does non-positive,
	 * non-finite or fully absorbed damage. Otherwise health loss is capped at 60 above absorption:
	 * 100 with absorption 8 becomes min(100, 68) = 68.
	 */
	public float ultimateApplyDamageCap(float reduced, DamageSource source) {
		if (reduced >= 1.0E9F || source != null && source.m_276093_(DamageTypes.f_286979_))
			return reduced;
		Entity sourceentity = source == null ? null : source.m_7639_();
		if (reduced <= 0.0F || !Float.isFinite(reduced))
			return reduced;
		double absorption = Math.max(0.0F, this.m_6103_());
		double damageamount = Math.max(0.0D, reduced - absorption);
		if (damageamount <= 0.0D)
			return reduced;
		Entity entity = this;
		Level world = this.m_9236_();
		double x = this.m_20185_();
		double y = this.m_20186_();
		double z = this.m_20189_();
		double cap = 60.0D;
		if (!Double.isFinite(cap))
			return reduced;
		return (float) Math.min(reduced, Math.max(0.0D, cap) + absorption);
	}

	@Override
	protected float m_6515_(DamageSource source, float amount) {
		// The cap is applied to the amount left after the superclass's own reduction step.
		return this.ultimateApplyDamageCap(super.m_6515_(source, amount), source);
	}

	private static final EntityDataAccessor<Boolean> SPIDER_WALL_CONTACT = SynchedEntityData.m_135353_(SpiderReaperEntity.class, EntityDataSerializers.f_135035_);

	@Override
	public boolean m_6147_() {
		// Climbing also counts while the synced wall-contact flag is set and the mob is not
		// riding, so clients see the same state as the server.
		return super.m_6147_() || !this.m_20159_() && (Boolean) this.f_19804_.m_135370_(SPIDER_WALL_CONTACT);
	}
	/**
	 * When the awcapi mod is loaded, the built-in wall pose and wall steering turn off.
	 */
	private static final boolean HAS_AWC_WALL_POSE_API = ModList.get().isLoaded("awcapi");

	public boolean isSpiderWallPoseActive() {
		return !HAS_AWC_WALL_POSE_API && this.isUsingSpiderWallClimb();
	}

	private static final EntityDataAccessor<Integer> SPIDER_WALL_FACE = SynchedEntityData.m_135353_(SpiderReaperEntity.class, EntityDataSerializers.f_135028_);
	private LivingEntity lastDeadAttackTarget;
	private int deadAttackTargetTicks;

	public Direction syncedSpiderWallFace() {
		int face = this.f_19804_.m_135370_(SPIDER_WALL_FACE);
		// A negative stored face means no wall; otherwise the stored ordinal is turned back into a
		// Direction.
		return face < 0 ? null : Direction.m_122376_(face);
	}
	public record SpiderWallContact(Direction direction, double gap) {
	}

	public SpiderWallContact findSpiderWallContact() {
		return findSpiderWallContact(null);
	}

	/**
	 * Probes each horizontal side 0.125 blocks out and measures how far the box could move toward
	 * a collision there; a gap below that reach counts as a wall. The preferred side is returned
	 * as soon as it qualifies; otherwise the nearest wins (east at 0.05 beats north at 0.1).
	 */
	public SpiderWallContact findSpiderWallContact(Direction preferred) {
		AABB box = this.m_20191_();
		Level level = this.m_9236_();
		double reach = 0.125D;
		double nearest = reach;
		Direction wall = null;
		for (Direction direction : Direction.Plane.HORIZONTAL) {
			AABB probe = box.m_82363_(direction.m_122429_() * reach, 0.0D, direction.m_122431_() * reach);
			double gap = Math.abs(Shapes.m_193135_(direction.m_122434_(), box, level.m_186434_(this, probe), direction.m_122421_().m_122540_() * reach));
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
		return this.m_6084_() && !this.m_20159_() && (Boolean) this.f_19804_.m_135370_(SPIDER_WALL_CONTACT);
	}

	/**
	 * Drive is capped at 1 and speed at 0.2, and anything below 0.001 skips steering.
	 */
	private boolean steerAlongSpiderWall(Vec3 input) {
		if (HAS_AWC_WALL_POSE_API || !this.m_21515_() || this.m_20096_() || this.m_20160_() || this.m_20069_()
				|| this.m_20077_() || this.m_21255_() || !this.isUsingSpiderWallClimb())
			return false;
		double drive = Math.min(1.0D, Math.hypot(input.f_82479_, input.f_82481_));
		double speed = Math.min(0.2D, this.m_6113_() * drive);
		if (speed < 0.001D)
			return false;
		SpiderWallContact contact = this.findSpiderWallContact();
		if (contact == null)
			return false;
		Direction wall = contact.direction();
		Vec3 look = this.m_20252_(1.0F);
		// The look component along the wall normal is zeroed, so movement runs along the wall
		// face.
		double tangentX = wall.m_122429_() == 0 ? look.f_82479_ : 0.0D;
		double tangentZ = wall.m_122431_() == 0 ? look.f_82481_ : 0.0D;
		double tangentY = look.f_82480_;
		LivingEntity target = this.m_5448_();
		// With a live target above, horizontal drift is scaled by 0.65 and 0.25 upward is added.
		// Facing +z on an east wall, that gives (0, 0.25, 0.65), about 0.696 long.
		if (target != null && target.m_6084_() && target.m_20186_() > this.m_20186_()) {
			tangentX *= 0.65D;
			tangentZ *= 0.65D;
			tangentY += 0.25D;
		}
		double tangentLength = Math.sqrt(tangentX * tangentX + tangentY * tangentY + tangentZ * tangentZ);
		// Scales the tangent to the chosen speed; the 0.1 floor stops a near-zero tangent from
		// inflating the step.
		double factor = speed / Math.max(0.1D, tangentLength);
		// Moving into the wall by the measured gap plus 0.01 keeps the box touching it, so contact
		// is found again next tick.
		double contactPush = contact.gap() + 0.01D;
		this.m_183634_();
		this.m_6478_(MoverType.SELF, new Vec3(
				tangentX * factor + wall.m_122429_() * contactPush,
				tangentY * factor,
				tangentZ * factor + wall.m_122431_() * contactPush));
		// Velocity is zeroed because the move was already applied directly, so gravity or momentum
		// cannot pull the mob off the wall.
		this.m_20256_(Vec3.f_82478_);
		this.m_267651_(true);
		return true;
	}

	@Override
	public void m_7023_(Vec3 input) {
		// Normal travel runs whenever wall steering declines.
		if (!this.steerAlongSpiderWall(input))
			super.m_7023_(input);
	}

	/**
	 * Creative or spectator player targets are dropped at once. A dying target is kept for up to 3
	 * consecutive ticks and cleared on the third; a different dying target restarts the count.
	 */
	private void clearInvalidAttackTarget() {
		LivingEntity target = this.m_5448_();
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
		if (target != this.lastDeadAttackTarget) {
			this.lastDeadAttackTarget = target;
			this.deadAttackTargetTicks = 0;
		}
		if (this.deadAttackTargetTicks < 3)
			this.deadAttackTargetTicks++;
		if (this.deadAttackTargetTicks >= 3)
			this.m_6710_(null);
	}
}
