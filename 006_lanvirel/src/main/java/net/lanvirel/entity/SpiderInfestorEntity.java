/*
 * Defines a large hostile arthropod mob whose animations run on GeckoLib controllers and whose
 * damage passes through custom filters, cooldowns and a cap. The server requests a one-off clip
 * with setAnimation, which writes the synced ANIMATION string and bumps a sequence counter. Each
 * client tick copies that clip into animationprocedure, which the procedure controller plays once
 * and then clears so the movement controller can resume. Damage flows from hurt, or from the
 * single forwarding hitbox part, into ultimateDamageHit. That method keeps separate immunity
 * windows for hits with and without a source entity. Vanilla damage handling then calls
 * getDamageAfterMagicAbsorb, which caps health loss per hit.
 */
package net.lanvirel.entity;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.lanvirel.LanvirelMod;
import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.procedures.GlobalDamageImmunityProcedure;
import net.lanvirel.procedures.ReturnNoSprintProcedure;
import net.lanvirel.procedures.SpiderInfestorEntityIsHurtProcedure;
import net.lanvirel.procedures.SpiderInfestorOnEntityTickUpdateProcedure;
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
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.ClimbOnTopOfPowderSnowGoal;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LeapAtTargetGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.WebBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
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

public class SpiderInfestorEntity extends Monster
		implements GeckoPreviewEntity, GeoEntity, AttackboxDimensions, IdleAnimationAccess {
	/**
	 * Names the same idle clip that the movement controller loops when nothing else applies.
	 */
	@Override
	public String geckoIdleAnimationName() {
		return "animation.spider_infestor.idle";
	}

	/**
	 * When true, the preview controller plays the clip once and holds its last frame; otherwise it
	 * loops the clip.
	 */
	private boolean geckoPreviewOneShot;

	@Override
	public void geckoSetPreviewOneShot(boolean oneShot) {
		this.geckoPreviewOneShot = oneShot;
	}

	/**
	 * Null means preview mode is off. An empty string means a static preview with no controller.
	 * Any other value is the clip to preview.
	 */
	private String geckoPreviewAnimation = null;
	private float geckoPreviewScale = 1f;

	@Override
	public void geckoSetPreviewScale(float scale) {
		this.geckoPreviewScale = scale;
	}

	public float geckoPreviewScale() {
		return geckoPreviewScale;
	}

	@Override
	public void geckoPreviewConfigure(String clip) {
		// Any call turns preview mode on, because null is stored as the empty string and so gives
		// a static preview.
		this.geckoPreviewAnimation = clip == null ? "" : clip;
	}

	@Override
	public boolean geckoPreviewActive() {
		return geckoPreviewAnimation != null;
	}

	@Override
	public boolean geckoPreviewStatic() {
		return "".equals(geckoPreviewAnimation);
	}

	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.defineId(SpiderInfestorEntity.class,
			EntityDataSerializers.BOOLEAN);
	/**
	 * Synced clip request written by setAnimation; clients read it only when PORT_BUILTIN_SEQUENCE
	 * changes.
	 */
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.defineId(SpiderInfestorEntity.class,
			EntityDataSerializers.STRING);
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.defineId(SpiderInfestorEntity.class,
			EntityDataSerializers.STRING);
	/**
	 * These two synced integers are stored in save data but are not read anywhere else in this
	 * class.
	 */
	public static final EntityDataAccessor<Integer> DATA_ontheprowl = SynchedEntityData.defineId(
			SpiderInfestorEntity.class, EntityDataSerializers.INT);
	public static final EntityDataAccessor<Integer> DATA_timehiding = SynchedEntityData.defineId(
			SpiderInfestorEntity.class, EntityDataSerializers.INT);
	/**
	 * Holds GeckoLib's per-instance animation state, which getAnimatableInstanceCache hands back.
	 */
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	/**
	 * Swing latch for attackingPredicate: set when a swing starts and cleared 7 game ticks after
	 * lastSwing.
	 */
	private boolean swinging;
	private boolean lastloop;
	private long lastSwing;
	/**
	 * Clip currently requested for the procedure controller. The value "empty" means none, and the
	 * movement controller plays only while it holds "empty".
	 */
	public String animationprocedure = "empty";
	private String procedureControllerRequester = "";

	/**
	 * The locomotion flag passed in is ignored. Movement counts only when the horizontal
	 * displacement since the previous tick has a squared length above 1e-6. For example, dx 0.0008
	 * and dz 0.0006 give exactly 1e-6, which counts as standing still.
	 */
	private boolean ultimateAnimationMoving(boolean locomotionMoving) {
		return ultimateActualMotion(locomotionMoving,
				getX() - xo,
				getY() - yo,
				getZ() - zo,
				false);
	}

	private static boolean ultimateActualMotion(boolean locomotionMoving, double dx, double dy, double dz,
			boolean allowVertical) {
		// Treats NaN or infinite deltas as no motion, so a bad position cannot select the prowling
		// clip.
		if (!Double.isFinite(dx) || !Double.isFinite(dy) || !Double.isFinite(dz))
			return false;
		double horizontal = dx * dx + dz * dz;
		double movementSquared = horizontal + (allowVertical ? dy * dy : 0d);
		return movementSquared > 1.0e-6d;
	}

	/**
	 * Used when a client builds the entity from the spawn packet; it delegates to the registered
	 * entity type.
	 */
	public SpiderInfestorEntity(PlayMessages.SpawnEntity packet, Level world) {
		this(LanvirelModEntities.SPIDER_INFESTOR.get(), world);
	}

	public SpiderInfestorEntity(EntityType<SpiderInfestorEntity> type, Level world) {
		super(type, world);
		// reserve consecutive ids for the bonus hitbox parts
		setId(ENTITY_COUNTER.getAndAdd(bonusAttackHitboxes.length + 1) + 1);
		// Places the parts and then copies their current positions into their old positions, so
		// the first rendered frame does not interpolate from the origin.
		updateBonusAttackHitboxPosition();
		for (BonusAttackHitbox part : bonusAttackHitboxes)
			part.setOldPosAndRot();
		// Long.MIN_VALUE marks the yaw sampler as unseeded, so its first call starts from the
		// fallback yaw.
		ultimateVisualYawTick = Long.MIN_VALUE;
		// The windows are final fields without initializers, so they must be created here, before
		// any damage can arrive.
		sourcedDamageWindow = new DamageImmunityWindow();
		unsourcedDamageWindow = new DamageImmunityWindow();
		xpReward = 200;
		setNoAi(false);
		setMaxUpStep(0.7F);
	}

	@Override
	protected void defineSynchedData() {
		super.defineSynchedData();
		// PORT_BUILTIN_SEQUENCE must be defined here along with the other synced keys, or get and
		// set on it would fail.
		this.entityData.define(PORT_BUILTIN_SEQUENCE, 0);
		this.entityData.define(SHOOT, false);
		this.entityData.define(ANIMATION, "undefined");
		this.entityData.define(TEXTURE, "sandspider");
		this.entityData.define(DATA_ontheprowl, 0);
		this.entityData.define(DATA_timehiding, 0);
	}

	public void setTexture(String texture) {
		this.entityData.set(TEXTURE, texture);
	}

	public String getTexture() {
		return this.entityData.get(TEXTURE);
	}

	@Override
	public Packet<ClientGamePacketListener> getAddEntityPacket() {
		return NetworkHooks.getEntitySpawningPacket(this);
	}

	@Override
	protected void registerGoals() {
		super.registerGoals();
		// Players are preferred over ScorpionStrikerEntity targets. Both goals pass false, false,
		// so neither requires sight of the target or a reachable path to it.
		this.targetSelector.addGoal(1, new NearestAttackableTargetGoal(this, Player.class, false, false));
		this.targetSelector.addGoal(2, new NearestAttackableTargetGoal(this, ScorpionStrikerEntity.class, false, false));
		// Reach is a fixed squared distance of 16, meaning 4 blocks whatever the sizes of the two
		// entities.
		this.goalSelector.addGoal(3, new MeleeAttackGoal(this, 1.2, false) {
			@Override
			protected double getAttackReachSqr(LivingEntity entity) {
				return 16;
			}
		});
		this.goalSelector.addGoal(4, new MeleeAttackGoal(this, 1.2, false) {
			@Override
			protected double getAttackReachSqr(LivingEntity entity) {
				// Squares only this mob's width and adds the target's width unsquared. A width of
				// 2 against a 0.6-wide target gives 4 + 0.6 = 4.6.
				return this.mob.getBbWidth() * this.mob.getBbWidth() + entity.getBbWidth();
			}
		});
		// setAlertOthers lets nearby mobs of this type join in against whoever hurt this one.
		this.targetSelector.addGoal(5, new HurtByTargetGoal(this).setAlertOthers());
		this.goalSelector.addGoal(6, new LeapAtTargetGoal(this, 0.5f));
		this.goalSelector.addGoal(7, new ClimbOnTopOfPowderSnowGoal(this, this.level()));
		this.goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, 20));
		// Wandering may start, and may keep going, only while ReturnNoSprintProcedure returns
		// true.
		this.goalSelector.addGoal(9, new RandomStrollGoal(this, 1.0) {
			@Override
			public boolean canUse() {
				double x = SpiderInfestorEntity.this.getX();
				double y = SpiderInfestorEntity.this.getY();
				double z = SpiderInfestorEntity.this.getZ();
				Entity entity = SpiderInfestorEntity.this;
				Level world = SpiderInfestorEntity.this.level();
				return super.canUse() && ReturnNoSprintProcedure.execute(entity);
			}

			@Override
			public boolean canContinueToUse() {
				double x = SpiderInfestorEntity.this.getX();
				double y = SpiderInfestorEntity.this.getY();
				double z = SpiderInfestorEntity.this.getZ();
				Entity entity = SpiderInfestorEntity.this;
				Level world = SpiderInfestorEntity.this.level();
				return super.canContinueToUse() && ReturnNoSprintProcedure.execute(entity);
			}
		});
		this.goalSelector.addGoal(10, new FloatGoal(this));
	}

	@Override
	public MobType getMobType() {
		return MobType.ARTHROPOD;
	}

	@Override
	public double getMyRidingOffset() {
		return super.getMyRidingOffset() + 1;
	}

	@Override
	public SoundEvent getAmbientSound() {
		// Each sound is looked up in the Forge registry by id on every call.
		return (SoundEvent) ForgeRegistries.SOUND_EVENTS
				.getValue(new ResourceLocation("lanvirel:creepy_arthropod_large"));
	}

	@Override
	public SoundEvent getHurtSound(DamageSource ds) {
		return (SoundEvent) ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.spider.hurt"));
	}

	@Override
	public SoundEvent getDeathSound() {
		return (SoundEvent) ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.spider.death"));
	}

	@Override
	public boolean hurt(DamageSource damagesource, float amount) {
		// The hurt procedure runs on every call, before any filtering, so damage that is then
		// rejected still triggers it.
		SpiderInfestorEntityIsHurtProcedure.execute(this.level(), this.getX(), this.getY(), this.getZ(), this);
		if (damagesource.is(DamageTypes.f_268631_))
			return false;
		// Damage delivered directly by a thrown potion or a lingering cloud is rejected outright,
		// along with the fixed set of damage types checked below.
		if (damagesource.getDirectEntity() instanceof ThrownPotion
				|| damagesource.getDirectEntity() instanceof AreaEffectCloud)
			return false;
		if (damagesource.is(DamageTypes.f_268671_))
			return false;
		if (damagesource.is(DamageTypes.f_268585_))
			return false;
		if (damagesource.is(DamageTypes.f_268450_))
			return false;
		if (damagesource.is(DamageTypes.f_268565_))
			return false;
		if (damagesource.is(DamageTypes.f_268493_))
			return false;
		if (damagesource.is(DamageTypes.f_268641_))
			return false;
		// Any damage still accepted goes through the per-source immunity windows.
		return ultimateDamageHit(damagesource, amount);
	}

	@Override
	public void addAdditionalSaveData(CompoundTag compound) {
		super.addAdditionalSaveData(compound);
		// The synced clip is saved under "AnimationProcedure" and restored from that key by
		// readAdditionalSaveData.
		compound.putString("Texture", this.getTexture());
		compound.putInt("Dataontheprowl", this.entityData.get(DATA_ontheprowl));
		compound.putInt("Datatimehiding", this.entityData.get(DATA_timehiding));
		compound.putString("AnimationProcedure", this.entityData.get(ANIMATION));
	}

	@Override
	public void readAdditionalSaveData(CompoundTag compound) {
		super.readAdditionalSaveData(compound);
		if (compound.contains("Texture"))
			this.setTexture(compound.getString("Texture"));
		if (compound.contains("AnimationProcedure"))
			this.entityData.set(ANIMATION, compound.getString("AnimationProcedure"));
		if (compound.contains("Dataontheprowl"))
			this.entityData.set(DATA_ontheprowl, compound.getInt("Dataontheprowl"));
		if (compound.contains("Datatimehiding"))
			this.entityData.set(DATA_timehiding, compound.getInt("Datatimehiding"));
	}

	@Override
	public void baseTick() {
		// Runs before the superclass tick so a creative, spectator or long-dead target is dropped
		// before this tick's AI work.
		if (!this.level().isClientSide())
			clearInvalidAttackTarget();
		super.baseTick();
		if (this.level().isClientSide()) {
			// Only clients pick up synced clip requests. The tick procedure below runs on both
			// sides.
			applyPortableControllerAnimations();
			applyPortableBuiltinAnimation();
		}
		SpiderInfestorOnEntityTickUpdateProcedure.execute(this.level(), this.getX(), this.getY(), this.getZ(), this);
		// Dimensions are recomputed every tick, which keeps the 1.4 scale in effect.
		refreshDimensions();
	}

	@Override
	public EntityDimensions getDimensions(Pose p_33597_) {
		// Scales both width and height of the type's base size by 1.4.
		return super.getDimensions(p_33597_).scale((float) 1.4);
	}

	public static void init() {
	}

	public static AttributeSupplier.Builder createAttributes() {
		AttributeSupplier.Builder builder = Mob.createMobAttributes();
		builder = builder.add(Attributes.MOVEMENT_SPEED, 0.37);
		builder = builder.add(Attributes.MAX_HEALTH, 300);
		builder = builder.add(Attributes.ARMOR, 8);
		builder = builder.add(Attributes.ATTACK_DAMAGE, 15);
		builder = builder.add(Attributes.FOLLOW_RANGE, 50);
		builder = builder.add(Attributes.KNOCKBACK_RESISTANCE, 0.9);
		builder = builder.add(Attributes.ATTACK_KNOCKBACK, 1);
		return builder;
	}

	/**
	 * Name of the controller that most recently started a clip through setControllerAnimation.
	 * setAnimation clears it, and setControllerAnimation then sets it again.
	 */
	private String portableProcedureOwner = "";
	/**
	 * Incremented on every accepted setAnimation, so clients replay a clip even when the same name
	 * is requested again.
	 */
	private static final EntityDataAccessor<Integer> PORT_BUILTIN_SEQUENCE = SynchedEntityData
			.defineId(SpiderInfestorEntity.class, EntityDataSerializers.INT);
	/**
	 * The last sequence value applied on this side.
	 */
	private int portableBuiltinReceived;
	/**
	 * Tick of the last setAnimation request; Integer.MIN_VALUE means there has been none yet.
	 */
	private int portableBuiltinLastRequest = Integer.MIN_VALUE;
	/**
	 * True while the attack clip runs; it blocks new attack clips until the current one finishes.
	 */
	private boolean portableAttackPlaying;

	/**
	 * Applies a synced request at most once per sequence value. Resetting
	 * portablePreviousProcedure makes procedurePredicate restart the clip even when its name is
	 * unchanged.
	 */
	public void applyPortableBuiltinAnimation() {
		int sequence = this.entityData.get(PORT_BUILTIN_SEQUENCE);
		if (sequence == portableBuiltinReceived)
			return;
		portableBuiltinReceived = sequence;
		animationprocedure = this.entityData.get(ANIMATION);
		portablePreviousProcedure = "empty";
	}

	/**
	 * Null, blank and "undefined" all become "empty", and an "empty" request stops the procedure
	 * clip on clients. If the same clip is requested again within one tick of the last request,
	 * only the timestamp moves. For example, "attack" at tick 100 plays, at tick 101 it is
	 * absorbed, and at tick 103 it restarts.
	 */
	public void setAnimation(String clip) {
		portableProcedureOwner = "";
		if (clip == null || clip.isBlank() || clip.equals("undefined"))
			clip = "empty";
		if (clip.equals(animationprocedure) && portableBuiltinLastRequest != Integer.MIN_VALUE
				&& tickCount - portableBuiltinLastRequest <= 1) {
			portableBuiltinLastRequest = tickCount;
			return;
		}
		portableBuiltinLastRequest = tickCount;
		animationprocedure = clip;
		portablePreviousProcedure = "empty";
		this.entityData.set(ANIMATION, clip);
		this.entityData.set(PORT_BUILTIN_SEQUENCE, this.entityData.get(PORT_BUILTIN_SEQUENCE) + 1);
	}

	private void applyPortableControllerAnimations() {
	}

	/**
	 * A blank or null clip means "empty". Only the owner that started a clip may clear it. If
	 * "bite" asked for a clip, a clear from "walk" is ignored, while a clear with a blank owner
	 * always goes through.
	 */
	public void setControllerAnimation(String controller, String clip) {
		if (clip == null || clip.isBlank())
			clip = "empty";
		String owner = controller == null ? "" : controller;
		// only the controller that started the clip may clear it
		if ("empty".equals(clip) && !owner.isBlank() && !owner.equals(portableProcedureOwner))
			return;
		setAnimation(clip);
		portableProcedureOwner = owner;
	}

	/**
	 * Returns the single shared procedure clip whatever controller name is passed, null included.
	 */
	public String getControllerAnimation(String controller) {
		if (controller == null)
			return animationprocedure;
		return animationprocedure;
	}

	private static boolean portableFinished(AnimationController<?> controller) {
		return controller.hasAnimationFinished();
	}

	/**
	 * Stopping the controller and forcing a reset makes the next clip start from its first frame,
	 * not from where the previous one left off.
	 */
	private static void portableReset(AnimationController<?> controller) {
		controller.stop();
		controller.forceAnimationReset();
	}

	/**
	 * "LOOP", "HOLD" and "DEFAULT" map to loop, play-and-hold and plain play. Any other mode, such
	 * as "PLAY_ONCE", plays the clip once.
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
	 * Checks in priority order: an active procedure clip stops this controller; then death,
	 * sprinting (the digging clip), horizontal motion (prowling), and finally idle.
	 */
	private PlayState movementPredicate(AnimationState<SpiderInfestorEntity> event) {

		if (!(this.animationprocedure.equals("empty"))) {
			return PlayState.STOP;
		}
		if (this.isDeadOrDying()) {
			portablePlay(event.getController(), "animation.spider_infestor.death", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		if (this.isSprinting()) {
			portablePlay(event.getController(), "animation.spider_infestor.digging", "LOOP");
			return PlayState.CONTINUE;
		}
		if (ultimateAnimationMoving(event.isMoving())) {
			portablePlay(event.getController(), "animation.spider_infestor.prowling", "LOOP");
			return PlayState.CONTINUE;
		}
		portablePlay(event.getController(), "animation.spider_infestor.idle", "LOOP");
		return PlayState.CONTINUE;
	}

	/**
	 * A swing that is visible at this frame's partial tick starts the latch. After the latch
	 * starts at game time 500, it stays set until time 507.
	 */
	private PlayState attackingPredicate(AnimationState<SpiderInfestorEntity> event) {
		if (this.getAttackAnim(event.getPartialTick()) > 0.0F && !this.swinging) {
			this.swinging = true;
			this.lastSwing = this.level().getGameTime();
		}
		if (this.swinging && this.lastSwing + 7L <= this.level().getGameTime()) {
			this.swinging = false;
		}
		// Once started, the attack clip runs to completion. Its controller is then reset before a
		// new swing can begin.
		if (portableAttackPlaying && !portableFinished(event.getController()))
			return PlayState.CONTINUE;
		if (portableAttackPlaying) {
			portableAttackPlaying = false;
			portableReset(event.getController());
		}
		if (this.swinging) {
			portableAttackPlaying = true;
			portableReset(event.getController());
			portablePlay(event.getController(), "animation.spider_infestor.attack", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		return PlayState.STOP;
	}

	/**
	 * Clip most recently started on the procedure controller, used to tell a new request apart
	 * from one already playing.
	 */
	private String portablePreviousProcedure = "empty";

	/**
	 * A new request restarts the controller and plays the clip once. When the clip finishes,
	 * animationprocedure returns to "empty" on this side only, while the synced ANIMATION keeps
	 * its value. That lets movementPredicate take over again.
	 */
	private PlayState procedurePredicate(AnimationState<SpiderInfestorEntity> event) {
		String request = this.animationprocedure;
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
		if (portableFinished(event.getController())) {
			animationprocedure = "empty";
			portablePreviousProcedure = "empty";
			portableReset(event.getController());
			return PlayState.STOP;
		}
		return PlayState.CONTINUE;
	}

	/**
	 * Replaces the default death handling. The body is removed on exactly the 35th death tick,
	 * which gives the death clip time to play.
	 */
	@Override
	protected void tickDeath() {
		++this.deathTime;
		if (this.deathTime == 35) {
			this.remove(Entity.RemovalReason.KILLED);
		}
	}

	/**
	 * May differ from animationprocedure, which procedurePredicate clears once a clip finishes.
	 */
	public String getSyncedAnimation() {
		return this.entityData.get(ANIMATION);
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		// Preview mode replaces the normal controllers: one preview controller for a named clip,
		// or none for a static preview.
		if (geckoPreviewActive()) {
			if (!geckoPreviewStatic()) {
				data.add(new AnimationController<>(this, "preview", 0,
						event -> event.setAndContinue(geckoPreviewOneShot
								? RawAnimation.begin().thenPlayAndHold(geckoPreviewAnimation)
								: RawAnimation.begin().thenLoop(geckoPreviewAnimation))));
			}
			return;
		}

		// All three controllers use a 10-tick transition and share one particle keyframe handler.
		data.add(new AnimationController<>(this, "movement", 10, this::movementPredicate)
				.setParticleKeyframeHandler(this::spawnKeyframeParticle));

		data.add(new AnimationController<>(this, "attacking", 10, this::attackingPredicate)
				.setParticleKeyframeHandler(this::spawnKeyframeParticle));

		data.add(new AnimationController<>(this, "procedure", 10, this::procedurePredicate)
				.setParticleKeyframeHandler(this::spawnKeyframeParticle));
	}

	/**
	 * Shared by all instances and safe across threads, so each unusable effect string is warned
	 * about once per run.
	 */
	private static final Set<String> UNKNOWN_PARTICLE_EFFECTS = ConcurrentHashMap.newKeySet();

	private void spawnKeyframeParticle(ParticleKeyframeEvent<SpiderInfestorEntity> event) {
		String effect = event.getKeyframeData().getEffect();
		// Only ids that parse and resolve to a particle type needing no options are spawned, at
		// mid-height with zero velocity. Anything else falls through to the one-time warning.
		ResourceLocation particleId = ResourceLocation.tryParse(effect);
		if (particleId != null
				&& BuiltInRegistries.PARTICLE_TYPE.get(particleId) instanceof SimpleParticleType type) {
			this.level().addParticle(type, this.getX(), this.getY() + this.getBbHeight() * 0.5D, this.getZ(), 0, 0, 0);
		} else if (UNKNOWN_PARTICLE_EFFECTS.add(effect)) {
			LanvirelMod.LOGGER.warn("Particle keyframe effect \"{}\" in SpiderInfestor animations is not a "
					+ "registered particle id, so nothing is spawned", effect);
		}
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}

	@Override
	public Entity geckoRendererBonusHitbox() {
		return bonusAttackHitboxes[0];
	}

	/**
	 * A single 3-by-3 part with zero offsets and a 1.0 multiplier. Its empty bone name makes
	 * boneActive true from construction.
	 */
	private final BonusAttackHitbox[] bonusAttackHitboxes = new BonusAttackHitbox[] {
		new BonusAttackHitbox(this, "", 3.0F, 3.0F, 0.0, 0.0, 0.0, 1.0F, "", "" ) };
	/**
	 * True while ultimateHurtBonus forwards a part hit. The previous value is restored afterwards,
	 * so nested forwards keep the outer state.
	 */
	private boolean ultimateForwardingBonusDamage;
	private long ultimateVisualYawTick;
	private float ultimateVisualYawPrevious;
	private float ultimateVisualYawCurrent;
	private final DamageImmunityWindow sourcedDamageWindow;
	private final DamageImmunityWindow unsourcedDamageWindow;
	/**
	 * The window whose timer invulnerableTime currently holds. It is non-null only while
	 * ultimateDamageHit is running.
	 */
	private DamageImmunityWindow currentDamageWindow;
	/**
	 * Tracks the target that is dead or dying so clearInvalidAttackTarget can count how long it
	 * has stayed that way.
	 */
	private LivingEntity lastDeadAttackTarget;
	private int deadAttackTargetTicks;

	@Override
	public boolean isMultipartEntity() {
		return true;
	}

	@Override
	public PartEntity<?>[] getParts() {
		return bonusAttackHitboxes;
	}

	@Override
	public void setId(int id) {
		super.setId(id);
		// Calls can arrive during the superclass constructor, before the part array is assigned;
		// those are skipped.
		if (bonusAttackHitboxes == null)
			return;
		for (int i = 0; i < bonusAttackHitboxes.length; i++)
			bonusAttackHitboxes[i].setId(id + i + 1);
	}

	@Override
	public void setPos(double x, double y, double z) {
		super.setPos(x, y, z);
		updateBonusAttackHitboxPosition();
	}

	/**
	 * Offsets rotate with the body yaw. At yaw 0 a part with right 1 and forward 2 sits at (x-1,
	 * y+up, z+2). At yaw 90 the same part sits at (x-2, y+up, z-1).
	 */
	private void updateBonusAttackHitboxPosition() {
		if (bonusAttackHitboxes == null)
			return;
		double radians = Math.toRadians(this.yBodyRot);
		double forwardX = Math.sin(radians);
		double forwardZ = Math.cos(radians);
		for (BonusAttackHitbox part : bonusAttackHitboxes) {
			part.setPos(getX() - forwardZ * part.right - forwardX * part.forward,
					getY() + part.up,
					getZ() - forwardX * part.right + forwardZ * part.forward);
		}
	}

	@Override
	public void tick() {
		// Old positions are stored before movement and the parts are moved after it, so clients
		// interpolate each part between two consecutive ticks.
		for (BonusAttackHitbox part : bonusAttackHitboxes)
			part.setOldPosAndRot();
		super.tick();
		updateBonusAttackHitboxPosition();
	}

	/**
	 * A body part that forwards picks, interactions, damage and pushes to the parent entity. It
	 * carries no synced data and is never saved.
	 */
	private static final class BonusAttackHitbox extends PartEntity<SpiderInfestorEntity>
			implements AttackboxDimensions.Part {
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
			return getParent();
		}

		private String ordinaryPoseClip = "";
		private Vec3 blendFrom;
		private Vec3 movementPose;
		private String sampledOverlay = "";
		private double sampledOverlayTime;
		private Vec3 pose;

		private BonusAttackHitbox(SpiderInfestorEntity parent, String name, float width, float height, double right,
				double up, double forward, float damageMultiplier, String bone, String controller) {
			super(parent);
			this.name = name;
			this.bone = bone;
			this.controller = controller;
			this.boneActive = bone.isEmpty();
			this.size = EntityDimensions.scalable(width, height);
			this.right = right;
			this.up = up;
			this.forward = forward;
			this.damageMultiplier = damageMultiplier;
			this.refreshDimensions();
		}

		@Override
		public String attackboxName() {
			return name;
		}

		@Override
		public float attackboxDamageMultiplier() {
			return damageMultiplier;
		}

		@Override
		public EntityDimensions getDimensions(Pose pose) {
			// size is null only while the superclass constructor runs, before this constructor
			// assigns it.
			return size == null ? super.getDimensions(pose) : size;
		}

		@Override
		public boolean isPickable() {
			return boneActive && getParent().isAlive();
		}

		@Override
		public boolean isPushable() {
			return false;
		}

		@Override
		public boolean is(Entity other) {
			// Counts the parent as the same entity as this part, so identity checks between the
			// two match.
			return this == other || getParent() == other;
		}

		@Override
		public InteractionResult interact(Player player, InteractionHand hand) {
			return isPickable() ? getParent().interact(player, hand) : InteractionResult.PASS;
		}

		@Override
		public InteractionResult interactAt(Player player, Vec3 location, InteractionHand hand) {
			if (!isPickable())
				return InteractionResult.PASS;
			// Shifts the hit point from part-relative to parent-relative. If the part sits 1 block
			// east of the parent, a local hit at (0.2, 0, 0) becomes (1.2, 0, 0).
			return getParent().interactAt(player,
					location.add(getX() - getParent().getX(), getY() - getParent().getY(),
							getZ() - getParent().getZ()),
					hand);
		}

		@Override
		public boolean hurt(DamageSource source, float amount) {
			if (!isPickable() || !AttackboxDimensions.canReceiveAttack(this, source))
				return false;
			// PartHit stays open only while the parent processes the scaled hit; 10 damage with
			// the 1.0 multiplier forwards 10.
			try (AttackboxDimensions.PartHit hit = AttackboxDimensions.PartHit.open(this)) {
				return getParent().ultimateHurtBonus(source, amount * damageMultiplier);
			}
		}

		@Override
		public void push(double x, double y, double z) {
			// Only horizontal force counts. A push of x 0.3 and z 0.4 gives a strength of 0.5 that
			// knocks the parent back along the same direction.
			double strength = Math.sqrt(x * x + z * z);
			if (strength > 0 && getParent().isAlive())
				getParent().knockback(strength, -x, -z);
		}

		@Override
		protected void defineSynchedData() {
		}

		@Override
		protected void readAdditionalSaveData(CompoundTag input) {
		}

		@Override
		protected void addAdditionalSaveData(CompoundTag output) {
		}

		@Override
		public boolean shouldBeSaved() {
			return false;
		}
	}

	/**
	 * Routes part damage through this entity's own hurt, so its filters, immunity windows and
	 * damage cap all apply. Only an accepted, positive hit on the server records this mob as the
	 * attacker's last hurt target.
	 */
	public boolean ultimateHurtBonus(DamageSource source, float amount) {
		boolean previous = ultimateForwardingBonusDamage;
		ultimateForwardingBonusDamage = true;
		try {
			boolean accepted = hurt(source, amount);
			if (!level().isClientSide() && accepted && amount > 0
					&& source.getEntity() instanceof LivingEntity attacker && attacker != this)
				attacker.setLastHurtMob(this);
			return accepted;
		} finally {
			ultimateForwardingBonusDamage = previous;
		}
	}

	/**
	 * Turning is limited to 180 degrees per second, or 9 per tick. Gaps longer than one tick still
	 * allow only one step. From 0 toward a body yaw of 30, the sampler reaches 9 and returns 4.5
	 * at partial tick 0.5. From 170 toward -170 the wrapped delta is 20, so the next value is 179.
	 */
	public float ultimateSampleVisualYaw(float partialTick, float fallback) {
		if (!isAlive() || isSleeping() || isPassenger()) {
			// Returns the fallback and clears the seed, so sampling later starts fresh from the
			// body yaw.
			ultimateVisualYawTick = Long.MIN_VALUE;
			return fallback;
		}
		if (!Float.isFinite(fallback))
			fallback = 0f;
		long time = tickCount;
		long elapsedTicks = time - ultimateVisualYawTick;
		float maxTurnPerSecond = 180f;
		if (!Float.isFinite(maxTurnPerSecond) || maxTurnPerSecond <= 0f)
			maxTurnPerSecond = 180f;
		if (ultimateVisualYawTick == Long.MIN_VALUE || elapsedTicks < 0) {
			ultimateVisualYawPrevious = Mth.wrapDegrees(fallback);
			elapsedTicks = 1;
		} else if (elapsedTicks > 0) {
			ultimateVisualYawPrevious = ultimateVisualYawCurrent;
			elapsedTicks = 1;
		}
		// Repeated calls within the same tick reuse the step already computed and only
		// interpolate.
		if (ultimateVisualYawTick != time) {
			float target = Float.isFinite(yBodyRot) ? yBodyRot : fallback;
			float maxStep = maxTurnPerSecond / 20f * elapsedTicks;
			float delta = Mth.wrapDegrees(target - ultimateVisualYawPrevious);
			ultimateVisualYawCurrent = Mth.wrapDegrees(ultimateVisualYawPrevious
					+ Mth.clamp(delta, -maxStep, maxStep));
			ultimateVisualYawTick = time;
		}
		if (!Float.isFinite(partialTick))
			partialTick = 0f;
		float current = ultimateVisualYawPrevious
				+ Mth.wrapDegrees(ultimateVisualYawCurrent - ultimateVisualYawPrevious)
				* Mth.clamp(partialTick, 0.0F, 1.0F);
		return Mth.wrapDegrees(current);
	}

	@Override
	public void makeStuckInBlock(BlockState blockstate, Vec3 multiplier) {
		// Cobwebs do not slow this mob; every other block keeps the normal behaviour.
		if (blockstate.getBlock() instanceof WebBlock)
			return;
		super.makeStuckInBlock(blockstate, multiplier);
	}

	/**
	 * Rounds the procedure's duration and clamps it to 0 through 12,000 ticks. A duration of 37.6
	 * gives 38, and a NaN or infinite result gives 10.
	 */
	private int ultimateDamageTicks(double damageamount, DamageSource source) {
		Entity sourceentity = source == null ? null : source.getEntity();
		Entity entity = this;
		Level world = this.level();
		double x = this.getX();
		double y = this.getY();
		double z = this.getZ();
		double duration = GlobalDamageImmunityProcedure.execute(entity, sourceentity, damageamount);
		return Double.isFinite(duration) ? (int) Math.max(0, Math.min(12_000, Math.round(duration))) : 10;
	}

	/**
	 * expiresAt is an absolute game time; lastHit is the damage amount that vanilla's in-cooldown
	 * comparison uses.
	 */
	private static final class DamageImmunityWindow {
		long expiresAt;
		float lastHit;
	}

	private boolean ultimateDamageHit(DamageSource source, float amount) {
		if (this.level().isClientSide())
			return super.hurt(source, amount);
		// Hits with a source entity and hits without one keep separate cooldowns, so one kind does
		// not block the other.
		DamageImmunityWindow window = source.getEntity() == null ? unsourcedDamageWindow : sourcedDamageWindow;
		DamageImmunityWindow previousWindow = currentDamageWindow;
		int previousTimer = this.invulnerableTime;
		float previousHit = this.lastHurt;
		long now = this.level().getGameTime();
		// Loads the window into vanilla's timer. Vanilla treats a timer above 10 as in cooldown,
		// so the remaining time is offset by 10. If the window expires at time 1005 and it is now
		// 1000, the timer becomes 15. A window that has already expired gives 0.
		if (window != previousWindow) {
			long remaining = Math.min(12_000L, window.expiresAt - now);
			this.invulnerableTime = remaining > 0 ? (int) remaining + 10 : 0;
			this.lastHurt = window.lastHit;
		}
		currentDamageWindow = window;
		try {
			int before = this.invulnerableTime;
			float healthBefore = this.getHealth();
			boolean fresh = before <= 10 || source.is(DamageTypeTags.BYPASSES_COOLDOWN);
			boolean accepted = super.hurt(source, amount);
			// When vanilla has just started a new cooldown, its length is replaced with the
			// procedure's duration. A duration of 0 leaves no immunity at all. The damage measured
			// is actual health lost, so a hit fully taken by absorption counts as 0.
			if (fresh && this.invulnerableTime > 10 && (accepted || this.invulnerableTime != before)) {
				double damageamount = Math.max(0D, (double) healthBefore - this.getHealth());
				int duration = ultimateDamageTicks(damageamount, source);
				this.invulnerableTime = duration == 0 ? 0 : duration + 10;
				window.expiresAt = now + duration;
			}
			window.lastHit = this.lastHurt;
			return accepted;
		} finally {
			currentDamageWindow = previousWindow;
			// A nested call that used the other window puts back the outer call's timer and last
			// hit.
			if (previousWindow != null && previousWindow != window) {
				this.invulnerableTime = previousTimer;
				this.lastHurt = previousHit;
			}
		}
	}

	public float ultimateApplyDamageCap(float amount) {
		return ultimateApplyDamageCap(amount, null);
	}

	/**
	 * Kill-level amounts, generic kill damage, and non-positive or non-finite amounts pass
	 * unchanged. Otherwise health loss is capped at 60 on top of any absorption. For example, 100
	 * damage with 20 absorption becomes 80, so absorption takes 20 and health loses 60.
	 */
	public float ultimateApplyDamageCap(float amount, DamageSource source) {
		if (amount >= 1_000_000_000F || source != null && source.is(DamageTypes.GENERIC_KILL))
			return amount;
		Entity sourceentity = source == null ? null : source.getEntity();
		if (amount <= 0F || !Float.isFinite(amount))
			return amount;
		double absorption = Math.max(0F, this.getAbsorptionAmount());
		double damageamount = Math.max(0D, amount - absorption);
		if (damageamount <= 0D)
			return amount;
		Entity entity = this;
		Level world = this.level();
		double x = this.getX();
		double y = this.getY();
		double z = this.getZ();
		double cap = 60;
		if (!Double.isFinite(cap))
			return amount;
		return (float) Math.min(amount, Math.max(0D, cap) + absorption);
	}

	@Override
	protected float getDamageAfterMagicAbsorb(DamageSource source, float amount) {
		// Applied after armor and magic reductions and before absorption hearts are spent, so the
		// cap limits health lost from the reduced amount.
		return ultimateApplyDamageCap(super.getDamageAfterMagicAbsorb(source, amount), source);
	}

	/**
	 * Creative or spectator targets are dropped at once. A dead or dying target is dropped on the
	 * third consecutive server tick it stays that way. The count restarts whenever the target
	 * changes or is alive again.
	 */
	private void clearInvalidAttackTarget() {
		LivingEntity target = getTarget();
		if (target instanceof Player player && (player.isCreative() || player.isSpectator())) {
			lastDeadAttackTarget = null;
			deadAttackTargetTicks = 0;
			setTarget(null);
			return;
		}
		if (target == null || !target.isDeadOrDying()) {
			lastDeadAttackTarget = null;
			deadAttackTargetTicks = 0;
			return;
		}
		if (target != lastDeadAttackTarget) {
			lastDeadAttackTarget = target;
			deadAttackTargetTicks = 0;
		}
		if (deadAttackTargetTicks < 3)
			deadAttackTargetTicks++;
		if (deadAttackTargetTicks >= 3)
			setTarget(null);
	}
}
