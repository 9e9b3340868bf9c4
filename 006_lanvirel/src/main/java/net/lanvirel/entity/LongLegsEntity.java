/*
 * Defines a hostile mob whose wall climbing, damage immunities, AI goals and GeckoLib animations
 * are driven by per-tick server logic and synced entity data. On the server, each tick stores a
 * climbing permission from DisableClimbingProcedure, drops invalid targets, and then probes for a
 * nearby wall to set the synced contact flag and face, which the climbing override and the pose
 * helpers read. Named clip requests go through setAnimation, which writes a synced name and bumps
 * a synced counter. The client copies that name into animationprocedure, where the movement,
 * attacking and procedure controllers pick clips. A preview mode replaces those controllers with
 * at most one looping or held clip.
 */
package net.lanvirel.entity;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.lanvirel.LanvirelMod;
import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.procedures.LanviRelSpawnConfigProcedure;
import net.lanvirel.procedures.DisableClimbingProcedure;
import net.lanvirel.procedures.LongLegsOnInitialEntitySpawnProcedure;
import net.lanvirel.procedures.SunScorpionOnEntityTickUpdateProcedure;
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
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.FollowMobGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.MoveBackToVillageGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.navigation.WallClimberNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Silverfish;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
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

public class LongLegsEntity extends Monster implements GeckoPreviewEntity, GeoEntity, IdleAnimationAccess {
	@Override
	public String geckoIdleAnimationName() {
		return "animation.longlegs.idle";
	}

	/**
	 * When true the preview clip plays once and holds its last frame; otherwise
	 * registerControllers loops it.
	 */
	private boolean geckoPreviewOneShot;

	@Override
	public void geckoSetPreviewOneShot(boolean oneShot) {
		this.geckoPreviewOneShot = oneShot;
	}
	/**
	 * Null means preview is off, an empty string means preview is on but static (no controller is
	 * added), and any other value is the clip name the preview controller plays.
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
		// A null argument is stored as an empty string, so any call here turns preview on; there
		// is no way to switch it back off through this method.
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
	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.m_135353_(LongLegsEntity.class, EntityDataSerializers.f_135035_);
	/**
	 * Synced name of the last requested procedure clip; its initial value "undefined" is treated
	 * as "empty" by setAnimation.
	 */
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.m_135353_(LongLegsEntity.class, EntityDataSerializers.f_135030_);
	/**
	 * Synced texture name, written to and read from NBT under "Texture", so a saved mob keeps its
	 * texture across reloads.
	 */
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.m_135353_(LongLegsEntity.class, EntityDataSerializers.f_135030_);
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	/**
	 * swinging and lastSwing latch an attack swing in attackingPredicate; the latch is cleared
	 * once 7 ticks of world game time have passed since lastSwing.
	 */
	private boolean swinging;
	private boolean lastloop;
	private long lastSwing;
	/**
	 * Clip that the procedure controller should play; "empty" means none, and the movement
	 * controller only runs while it is "empty".
	 */
	public String animationprocedure = "empty";
	private String procedureControllerRequester = "";
	/**
	 * Long.MIN_VALUE means no climbing motion has been recorded, so the grace window check below
	 * cannot pass.
	 */
	private long ultimateLastClimbMotionTick = Long.MIN_VALUE;

	/**
	 * Decides whether the movement controller shows the scurry loop. While m_6147_ is true, a real
	 * move marks the tick, and the mob keeps counting as moving for three more ticks. For example,
	 * with the last climbing motion at tick 100, ticks 101 to 103 still return true, but at tick
	 * 104 the check 100 >= 101 fails.
	 */
	private boolean ultimateAnimationMoving(boolean reported) {
		if (this.m_6147_()) {
			if (ultimateActualMotion(reported, this.m_20185_() - this.f_19854_, this.m_20186_() - this.f_19855_, this.m_20189_() - this.f_19856_, true)) {
				this.ultimateLastClimbMotionTick = this.f_19797_;
				return true;
			}
			// Keep the moving state for a few ticks after the last climbing motion
			if (this.ultimateLastClimbMotionTick <= this.f_19797_ && this.ultimateLastClimbMotionTick >= this.f_19797_ - 3L)
				return true;
		} else {
			// Leaving the climbing state clears the marker, so a later climb does not inherit an
			// old grace window.
			this.ultimateLastClimbMotionTick = Long.MIN_VALUE;
		}
		// Off a wall, vertical change is ignored, so a fall or jump alone does not play the scurry
		// clip. After the climbing branch, this repeats the same test, which already failed, so it
		// yields false.
		return ultimateActualMotion(reported, this.m_20185_() - this.f_19854_, this.m_20186_() - this.f_19855_, this.m_20189_() - this.f_19856_, this.m_6147_());
	}

	/**
	 * Compares the squared step length with 1e-06, which is a step of 0.001 blocks. For example,
	 * dx = 0.0005 and dz = 0 gives 2.5e-07, which counts as standing still. Any non-finite delta
	 * also counts as still.
	 */
	private static boolean ultimateActualMotion(boolean reported, double dx, double dy, double dz, boolean climbing) {
		return Double.isFinite(dx) && Double.isFinite(dy) && Double.isFinite(dz)
				&& dx * dx + dz * dz + (climbing ? dy * dy : 0.0) > 1e-06;
	}

	/**
	 * Client spawn constructor: it builds the mob from the registered type and does not read
	 * anything from the packet.
	 */
	public LongLegsEntity(PlayMessages.SpawnEntity packet, Level world) {
		this(LanvirelModEntities.LONG_LEGS.get(), world);
	}

	public LongLegsEntity(EntityType<LongLegsEntity> type, Level world) {
		super(type, world);
		f_21364_ = 5;
		m_21557_(false);
		m_274367_(0.6f);
	}

	@Override
	protected void m_8097_() {
		// Each synced key read or written below needs a default here before first use.
		// SPIDER_WALL_FACE starts at -1, which syncedSpiderWallFace reads as no face.
		super.m_8097_();
		this.f_19804_.m_135372_(CLIMBING_ALLOWED, false);
		this.f_19804_.m_135372_(SPIDER_WALL_CONTACT, false);
		this.f_19804_.m_135372_(SPIDER_WALL_FACE, -1);
		this.f_19804_.m_135372_(PORT_BUILTIN_SEQUENCE, 0);
		this.f_19804_.m_135372_(SHOOT, false);
		this.f_19804_.m_135372_(ANIMATION, "undefined");
		this.f_19804_.m_135372_(TEXTURE, "longlegs2");
	}

	public void setTexture(String texture) {
		// Writing through the synced data makes the new name reach tracking clients as well as the
		// server.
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
		// WallClimberNavigation lets path following continue when a path runs up a wall, matching
		// the climbing override of m_6147_.
		return new WallClimberNavigation(this, world);
	}

	@Override
	protected void m_8099_() {
		super.m_8099_();
		// Target selection first retaliates against whatever hurt the mob, then seeks the nearest
		// Silverfish.
		this.f_21346_.m_25352_(1, (new HurtByTargetGoal(this)).m_26044_());
		this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal(this, Silverfish.class, true, true));
		// The overridden method returns a constant 1.0 whatever the target's size.
		this.f_21345_.m_25352_(3, new MeleeAttackGoal(this, 0.6D, true) {
			@Override
			protected double m_6639_(LivingEntity entity) {
				return 1.0;
			}
		});
		this.f_21345_.m_25352_(4, new FollowMobGoal(this, 0.6D, 30.0F, 3F));
		this.f_21345_.m_25352_(5, new MoveBackToVillageGoal(this, 0.6D, false));
		this.f_21345_.m_25352_(6, new RandomStrollGoal(this, 1D));
		this.f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
		this.f_21345_.m_25352_(8, new FloatGoal(this));
	}

	@Override
	public MobType m_6336_() {
		return MobType.f_21642_;
	}

	@Override
	public SoundEvent m_7515_() {
		return ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("lanvirel:creepy_arthropod_tiny"));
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
		// Returning false rejects the hit entirely. Potion and area-cloud sources are checked
		// first, then six damage types, before any remaining damage goes to the normal handling.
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
		// The base spawn setup runs first, so the spawn procedure sees the finished mob; the group
		// data from super is passed back unchanged.
		SpawnGroupData retval = super.m_6518_(world, difficulty, reason, livingdata, tag);
		LongLegsOnInitialEntitySpawnProcedure.execute(world, this.m_20185_(), this.m_20186_(), this.m_20189_(), this);
		return retval;
	}

	@Override
	public void m_7380_(CompoundTag compound) {
		super.m_7380_(compound);
		compound.m_128359_("Texture", this.getTexture());
		// Saves the synced ANIMATION name, not animationprocedure, so a clip that already finished
		// locally can still be saved.
		compound.m_128359_("AnimationProcedure", this.f_19804_.m_135370_(ANIMATION));
	}

	@Override
	public void m_7378_(CompoundTag compound) {
		super.m_7378_(compound);
		// Each key is optional; a missing key keeps the default from the synced-data setup.
		if (compound.m_128441_("Texture"))
			this.setTexture(compound.m_128461_("Texture"));
		if (compound.m_128441_("AnimationProcedure"))
			this.f_19804_.m_135381_(ANIMATION, compound.m_128461_("AnimationProcedure"));
	}

	@Override
	public void m_6075_() {
		// Climbing permission and target cleanup run before super's tick, so the AI and movement
		// in this tick already see them.
		if (!this.m_9236_().m_5776_()) {
			this.f_19804_.m_135381_(CLIMBING_ALLOWED, evaluateClimbingCondition());
		}
		if (!this.m_9236_().m_5776_()) {
			clearInvalidAttackTarget();
		}
		super.m_6075_();
		// Wall contact is worked out after super's tick, so it uses this tick's collision results.
		// The flag is raised by f_19862_, or kept while it is already set, m_20096_ is false and a
		// wall is still within the 0.125 probe. It also needs m_20159_ false, the target check and
		// climbing permission.
		if (!this.m_9236_().m_5776_()) {
			LivingEntity attackTarget = this.m_5448_();
			// Climbing stops while a live target is more than one block below. For example, with
			// the mob at y 64 and the target at y 62.5, 62.5 < 63 makes this false, which drops
			// wall contact.
			boolean targetWithinClimbHeight = attackTarget == null
					|| !attackTarget.m_6084_()
					|| attackTarget.m_20186_() >= this.m_20186_() - 1.0;
			this.f_19804_.m_135381_(SPIDER_WALL_CONTACT, (this.f_19862_
					|| (this.f_19804_.m_135370_(SPIDER_WALL_CONTACT) && !this.m_20096_() && findSpiderWallContact() != null))
							&& !this.m_20159_()
							&& targetWithinClimbHeight
							&& geckoClimbingAllowed());
			// Passing the previously synced face keeps the same wall while it stays within reach,
			// instead of switching to another wall that is nearer.
			SpiderWallContact face = this.f_19804_.m_135370_(SPIDER_WALL_CONTACT)
					? findSpiderWallContact(syncedSpiderWallFace())
					: null;
			this.f_19804_.m_135381_(SPIDER_WALL_FACE, face == null ? -1 : face.direction().ordinal());
		}
		// Clients only pick up the synced request; the controller hook it calls first has an empty
		// body.
		if (this.m_9236_().m_5776_()) {
			applyPortableControllerAnimations();
			applyPortableBuiltinAnimation();
		}
		// Runs on both the server and the client every tick, after the side-specific work above.
		SunScorpionOnEntityTickUpdateProcedure.execute(this.m_9236_(), this.m_20185_(), this.m_20186_(), this.m_20189_(), this);
		m_6210_();
	}

	@Override
	public EntityDimensions m_6972_(Pose pose) {
		// Every pose uses the base dimensions scaled by 0.9.
		return super.m_6972_(pose).m_20388_(0.9f);
	}

	public static void init() {
		// Needs LONG_LEGS to be registered, because it calls get(). Spawns are placed on the
		// ground using the heightmap, and the final decision is passed to
		// LanviRelSpawnConfigProcedure with the block coordinates.
		SpawnPlacements.m_21754_(LanvirelModEntities.LONG_LEGS.get(), SpawnPlacements.Type.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
				(entityType, world, reason, pos, random) -> {
					int x = pos.m_123341_();
					int y = pos.m_123342_();
					int z = pos.m_123343_();
					return LanviRelSpawnConfigProcedure.execute(world, x, y, z);
				});
	}

	public static AttributeSupplier.Builder createAttributes() {
		// Starts from the Mob defaults and overrides six attributes; each m_22268_ call replaces
		// the value for its attribute.
		AttributeSupplier.Builder builder = Mob.m_21552_();
		builder = builder.m_22268_(Attributes.f_22279_, 0.25);
		builder = builder.m_22268_(Attributes.f_22276_, 10);
		builder = builder.m_22268_(Attributes.f_22284_, 3);
		builder = builder.m_22268_(Attributes.f_22281_, 1);
		builder = builder.m_22268_(Attributes.f_22277_, 10);
		builder = builder.m_22268_(Attributes.f_22282_, 2);
		return builder;
	}
	private String portableProcedureOwner = "";
	/**
	 * Counter bumped by each accepted setAnimation. Requesting the same name again does not change
	 * the ANIMATION string, so this change is what tells clients to restart the clip. The int may
	 * wrap on overflow, which is harmless because it is only compared for inequality.
	 */
	private static final EntityDataAccessor<Integer> PORT_BUILTIN_SEQUENCE = SynchedEntityData.m_135353_(LongLegsEntity.class, EntityDataSerializers.f_135028_);
	private int portableBuiltinReceived;
	/**
	 * Integer.MIN_VALUE means no request has been made yet, so the de-duplication check in
	 * setAnimation cannot match.
	 */
	private int portableBuiltinLastRequest = Integer.MIN_VALUE;
	private boolean portableAttackPlaying;
	/**
	 * Client side: a new sequence value copies the synced name into animationprocedure. It also
	 * resets portablePreviousProcedure, so procedurePredicate restarts the clip even when the name
	 * is unchanged.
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
		// Clearing the owner here means a direct call gives up controller ownership;
		// setControllerAnimation sets it again after this returns.
		this.portableProcedureOwner = "";
		// Null, blank and "undefined" all normalize to "empty", which stops the procedure
		// controller.
		if (animation == null || animation.isBlank() || animation.equals("undefined"))
			animation = "empty";
		// The same clip asked for again within one tick of the previous request is ignored, but
		// the timestamp still moves. For example, calls at ticks 10, 11 and 12 start the clip
		// once, while a further call at tick 15 (15 - 12 = 3) restarts it. Once the clip has ended
		// and animationprocedure is "empty", the next request always passes.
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
		this.f_19804_.m_135381_(PORT_BUILTIN_SEQUENCE,
				this.f_19804_.m_135370_(PORT_BUILTIN_SEQUENCE) + 1);
	}
	private void applyPortableControllerAnimations() {
	}
	/**
	 * Any controller name goes to the default branch. An "empty" request from a named controller
	 * that does not own the current clip is dropped, so it cannot stop another caller's clip. A
	 * null or blank name may always clear the clip. For example, while "jump" owns the clip,
	 * ("walk", "empty") changes nothing, but ("jump", "empty") clears it.
	 */
	public void setControllerAnimation(String controller, String animation) {
		if (animation == null || animation.isBlank())
			animation = "empty";
		String slot = controller == null ? "" : controller;
		switch (slot) {
			default -> {
				if ("empty".equals(animation) && !slot.isBlank()
						&& !slot.equals(this.portableProcedureOwner))
					return;
				setAnimation(animation);
				this.portableProcedureOwner = slot;
			}
		}
	}
	/**
	 * Every controller name, and null, reads the same single procedure slot.
	 */
	public String getControllerAnimation(String controller) {
		if (controller == null)
			return this.animationprocedure;
		return switch (controller) {
			default -> this.animationprocedure;
		};
	}
	private static boolean portableFinished(AnimationController<?> controller) {
		return controller.hasAnimationFinished();
	}
	/**
	 * Stopping and forcing a reset makes the next setAnimation on this controller start from its
	 * first frame rather than carry on from an old state.
	 */
	private static void portableReset(AnimationController<?> controller) {
		controller.stop();
		controller.forceAnimationReset();
	}
	/**
	 * "LOOP" loops, "HOLD" plays and holds the last frame, and "DEFAULT" plays once. Any other
	 * mode, such as the "PLAY_ONCE" used in this class, falls to an explicit PLAY_ONCE loop type.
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
	 * Yields to the procedure controller while a clip is requested. Otherwise the checks run in
	 * order: m_21224_ gives the death clip, then m_20072_ or real movement gives the scurry loop,
	 * and the idle loop is the fallback.
	 */
	private PlayState movementPredicate(AnimationState<LongLegsEntity> event) {
		if (!(this.animationprocedure).equals("empty")) {
			return PlayState.STOP;
		}
		if (this.m_21224_()) {
			portablePlay(event.getController(), "animation.longlegs.death", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		if (this.m_20072_()) {
			portablePlay(event.getController(), "animation.longlegs.scurrying", "LOOP");
			return PlayState.CONTINUE;
		}
		if (ultimateAnimationMoving(event.isMoving())) {
			portablePlay(event.getController(), "animation.longlegs.scurrying", "LOOP");
			return PlayState.CONTINUE;
		}
		portablePlay(event.getController(), "animation.longlegs.idle", "LOOP");
		return PlayState.CONTINUE;
	}

	private PlayState attackingPredicate(AnimationState<LongLegsEntity> event) {
		// A positive m_21324_ value starts a swing latch stamped with world game time. For
		// example, with lastSwing = 200, the latch clears once game time reaches 207.
		if (this.m_21324_(event.getPartialTick()) > 0f && !this.swinging) {
			this.swinging = true;
			this.lastSwing = this.m_9236_().m_46467_();
		}
		if (this.swinging && this.lastSwing + 7L <= this.m_9236_().m_46467_()) {
			this.swinging = false;
		}
		// An attack clip that is playing runs to its end before anything else is decided here.
		if (this.portableAttackPlaying && !portableFinished(event.getController()))
			return PlayState.CONTINUE;
		// When the clip has finished, the controller is reset. If the latch is still set, the
		// block below starts the clip again.
		if (this.portableAttackPlaying) {
			this.portableAttackPlaying = false;
			portableReset(event.getController());
		}
		if (this.swinging) {
			this.portableAttackPlaying = true;
			portableReset(event.getController());
			portablePlay(event.getController(), "animation.longlegs.attack", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		return PlayState.STOP;
	}

	/**
	 * Last clip that procedurePredicate started; the value "empty" forces the next non-empty
	 * request to start fresh.
	 */
	private String portablePreviousProcedure = "empty";
	/**
	 * An "empty" request stops and resets the controller. A new name restarts the clip from the
	 * beginning. When the current clip finishes, animationprocedure is set back to "empty", which
	 * hands control back to movementPredicate. That reset is local only, so the synced ANIMATION
	 * value keeps the old name.
	 */
	private PlayState procedurePredicate(AnimationState<LongLegsEntity> event) {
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

	@Override
	protected void m_6153_() {
		// Replaces the inherited death handling: the counter rises each call, and the mob is
		// removed when it reaches exactly 30, which leaves 30 calls for the death clip.
		++this.f_20919_;
		if (this.f_20919_ == 30) {
			this.m_142687_(Entity.RemovalReason.KILLED);
		}
	}
	public String getSyncedAnimation() {
		// Returns the synced name, which can differ from animationprocedure once a clip has ended
		// locally.
		return this.f_19804_.m_135370_(ANIMATION);
	}
	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		// Preview state is checked only here, when the controllers are registered. A static
		// preview registers nothing, and any active preview skips the three normal controllers.
		if (geckoPreviewActive()) {
			if (!geckoPreviewStatic()) {
				data.add(new AnimationController<>(this, "preview", 0, event -> event.setAndContinue(this.geckoPreviewOneShot
						? RawAnimation.begin().thenPlayAndHold(geckoPreviewAnimation)
						: RawAnimation.begin().thenLoop(geckoPreviewAnimation))));
			}
			return;
		}
		// All three controllers use a 4-tick transition and send particle keyframes to the same
		// handler.
		data.add(new AnimationController<LongLegsEntity>(this, "movement", 4, this::movementPredicate)
				.setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new AnimationController<LongLegsEntity>(this, "attacking", 4, this::attackingPredicate)
				.setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new AnimationController<LongLegsEntity>(this, "procedure", 4, this::procedurePredicate)
				.setParticleKeyframeHandler(this::spawnKeyframeParticle));
	}

	/**
	 * Shared by all instances and safe across threads; add returns true only the first time, so
	 * each unknown effect name is logged once.
	 */
	private static final Set<String> UNKNOWN_PARTICLE_EFFECTS = ConcurrentHashMap.newKeySet();

	private void spawnKeyframeParticle(ParticleKeyframeEvent<LongLegsEntity> event) {
		String effect = event.getKeyframeData().getEffect();
		// An unparseable effect string gives a null id, and an id that does not map to a
		// SimpleParticleType takes the warning branch. A valid particle spawns at half the mob's
		// height with zero velocity.
		ResourceLocation id = ResourceLocation.m_135820_(effect);
		if (id != null && BuiltInRegistries.f_257034_.m_7745_(id) instanceof SimpleParticleType particle) {
			this.m_9236_().m_7106_(particle, this.m_20185_(), this.m_20186_() + this.m_20206_() * 0.5, this.m_20189_(), 0.0, 0.0, 0.0);
		} else if (UNKNOWN_PARTICLE_EFFECTS.add(effect)) {
			LanvirelMod.LOGGER.warn("Particle keyframe effect \"{}\" in LongLegs animations is not a registered particle id, so nothing is spawned", effect);
		}
	}
	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}

	// Body yaw for rendering, turned towards the real body yaw at a limited rate per tick
	// and interpolated by the partial tick.
	private long ultimateVisualYawTick = Long.MIN_VALUE;
	/**
	 * Yaw at the previous and the current sampled tick; the value returned is interpolated between
	 * them.
	 */
	private float ultimateVisualYawPrevious;
	private float ultimateVisualYawCurrent;

	/**
	 * With the turn speed of 180, the visual yaw can move at most 180 / 20 = 9 degrees per tick.
	 * For example, from 0 toward a body yaw of 30, the next tick gives 9, and a partial tick of
	 * 0.5 returns 4.5. When m_6084_ is false, or m_5803_ or m_20159_ is true, the raw rotation is
	 * returned and the state is reset, so the next sample starts from it again.
	 */
	public float ultimateSampleVisualYaw(float partialTick, float rawBodyRot) {
		if (!this.m_6084_() || this.m_5803_() || this.m_20159_()) {
			this.ultimateVisualYawTick = Long.MIN_VALUE;
			return rawBodyRot;
		}

		if (!Float.isFinite(rawBodyRot)) {
			rawBodyRot = 0.0F;
		}

		long gameTick = this.f_19797_;
		long tickDelta = gameTick - this.ultimateVisualYawTick;
		float turnSpeed = 180.0F;
		if (!Float.isFinite(turnSpeed) || turnSpeed <= 0.0F) {
			turnSpeed = 180.0F;
		}

		// On the first sample, or if the tick counter goes backwards, the start is taken from the
		// raw rotation. Any forward gap counts as a single tick, so a long pause still turns at
		// most 9 degrees.
		if (this.ultimateVisualYawTick == Long.MIN_VALUE || tickDelta < 0L) {
			this.ultimateVisualYawPrevious = Mth.m_14177_(rawBodyRot);
			tickDelta = 1L;
		} else if (tickDelta > 0L) {
			this.ultimateVisualYawPrevious = this.ultimateVisualYawCurrent;
			tickDelta = 1L;
		}

		// Several render frames within one tick reuse the same target step; only the interpolation
		// below changes between them.
		if (this.ultimateVisualYawTick != gameTick) {
			float targetYaw = this.f_20883_;
			if (!Float.isFinite(targetYaw)) {
				targetYaw = rawBodyRot;
			}
			float maxStep = turnSpeed / 20.0F * tickDelta;
			float delta = Mth.m_14036_(
					Mth.m_14177_(targetYaw - this.ultimateVisualYawPrevious),
					-maxStep,
					maxStep);
			this.ultimateVisualYawCurrent = Mth.m_14177_(this.ultimateVisualYawPrevious + delta);
			this.ultimateVisualYawTick = gameTick;
		}

		if (!Float.isFinite(partialTick)) {
			partialTick = 0.0F;
		}
		float blendedDelta = Mth.m_14177_(this.ultimateVisualYawCurrent - this.ultimateVisualYawPrevious);
		return Mth.m_14177_(this.ultimateVisualYawPrevious
				+ blendedDelta * Mth.m_14036_(partialTick, 0.0F, 1.0F));
	}


	/**
	 * On the server this is set each tick to the result of DisableClimbingProcedure, and a true
	 * value is what allows climbing here.
	 */
	private static final EntityDataAccessor<Boolean> CLIMBING_ALLOWED = SynchedEntityData.m_135353_(LongLegsEntity.class, EntityDataSerializers.f_135035_);

	public boolean geckoClimbingAllowed() {
		return this.f_19804_.m_135370_(CLIMBING_ALLOWED);
	}

	private boolean evaluateClimbingCondition() {
		Entity entity = this;
		Level world = this.m_9236_();
		double x = this.m_20185_();
		double y = this.m_20186_();
		double z = this.m_20189_();
		return DisableClimbingProcedure.execute(entity);
	}
	private static final EntityDataAccessor<Boolean> SPIDER_WALL_CONTACT = SynchedEntityData.m_135353_(LongLegsEntity.class,
			EntityDataSerializers.f_135035_);
	@Override
	public boolean m_6147_() {
		// Without permission, only the inherited check applies. With permission, the synced wall
		// contact also counts unless m_20159_ is true, so client and server give the same answer.
		if (!geckoClimbingAllowed())
			return super.m_6147_();
		return super.m_6147_()
				|| !this.m_20159_() && this.f_19804_.m_135370_(SPIDER_WALL_CONTACT);
	}

	/**
	 * Read once when the class loads; with "awcapi" loaded, isSpiderWallPoseActive is always
	 * false.
	 */
	private static final boolean HAS_AWC_WALL_POSE_API = ModList.get().isLoaded("awcapi");

	public boolean isSpiderWallPoseActive() {
		return !HAS_AWC_WALL_POSE_API && this.isUsingSpiderWallClimb();
	}
	private static final EntityDataAccessor<Integer> SPIDER_WALL_FACE = SynchedEntityData.m_135353_(LongLegsEntity.class,
			EntityDataSerializers.f_135028_);
	/**
	 * Tracks how many server ticks the current target has been seen in the m_21224_ state, and
	 * resets when the target changes.
	 */
	private LivingEntity lastDeadAttackTarget;
	private int deadAttackTargetTicks;

	public Direction syncedSpiderWallFace() {
		int face = this.f_19804_.m_135370_(SPIDER_WALL_FACE);
		// Negative values, such as the default -1, mean no wall; otherwise the ordinal written in
		// the tick is turned back into a Direction.
		return face < 0 ? null : Direction.m_122376_(face);
	}

	/**
	 * gap is the measured distance to the wall, always less than the 0.125 probe.
	 */
	public record SpiderWallContact(Direction direction, double gap) {
	}

	public SpiderWallContact findSpiderWallContact() {
		return findSpiderWallContact(null);
	}

	/**
	 * Each horizontal direction is probed by pushing the box 0.125 blocks that way; the absolute
	 * result from Shapes.m_193135_ is taken as the gap. The preferred direction is returned as
	 * soon as its gap is under the probe. Otherwise the smallest gap wins, and a tie keeps the
	 * earlier direction. For example, with north at 0.05 and east at 0.02, preferring north gives
	 * north, while no preference gives east. Null means nothing is within 0.125.
	 */
	public SpiderWallContact findSpiderWallContact(Direction preferred) {
		final double probe = 0.125D;
		AABB box = this.m_20191_();
		Level level = this.m_9236_();
		Direction best = null;
		double bestGap = probe;
		for (Direction direction : Direction.Plane.HORIZONTAL) {
			AABB probeBox = box.m_82363_(direction.m_122429_() * probe, 0.0D, direction.m_122431_() * probe);
			double gap = Math.abs(Shapes.m_193135_(direction.m_122434_(), box,
					level.m_186434_(this, probeBox), direction.m_122421_().m_122540_() * probe));
			if (direction == preferred && gap < probe)
				return new SpiderWallContact(direction, gap);
			if (gap < bestGap) {
				bestGap = gap;
				best = direction;
			}
		}
		return best == null ? null : new SpiderWallContact(best, bestGap);
	}

	public boolean isUsingSpiderWallClimb() {
		// All four conditions come from synced or shared state, so the client can call this for
		// rendering.
		return this.m_6084_() && !this.m_20159_()
				&& this.f_19804_.m_135370_(SPIDER_WALL_CONTACT)
				&& this.geckoClimbingAllowed();
	}

	// Drops creative/spectator targets at once and dead targets after a short grace period
	private void clearInvalidAttackTarget() {
		LivingEntity target = this.m_5448_();
		// A creative or spectator player target is dropped in the same tick.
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
			// For example, a target seen in the m_21224_ state at ticks t, t+1 and t+2 is cleared
			// at t+2; the cap at 3 stops the count from growing if the clear does not take.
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
