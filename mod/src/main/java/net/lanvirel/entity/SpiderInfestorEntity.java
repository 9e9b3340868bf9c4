/*
 * Defines a large hostile spider-like monster with GeckoLib animation, one extra hit box that
 * moves with its body, filtered damage and a custom hurt-immunity scheme. Incoming damage passes
 * through hurtServer, which drops several damage types and sends the rest to ultimateDamageHit;
 * hits on the extra hit box are scaled and re-enter hurtServer through ultimateHurtBonus. Three
 * animation controllers share state. The animationprocedure string, set through setAnimation or
 * setControllerAnimation, drives the procedure controller, and while it holds a name other than
 * "empty" the movement controller stops. Calling geckoPreviewConfigure before registerControllers
 * swaps all of this for a single preview controller.
 */
package net.lanvirel.entity;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.LoopType;
import com.geckolib.animation.object.PlayState;
import com.geckolib.animation.state.AnimationPoint;
import com.geckolib.animation.state.AnimationTest;
import com.geckolib.animation.state.KeyFrameEvent;
import com.geckolib.cache.animation.keyframeevent.ParticleKeyframeData;
import com.geckolib.util.GeckoLibUtil;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.lanvirel.LanvirelMod;
import net.lanvirel.client.animation.TransitionAnimationController;
import net.lanvirel.procedures.GlobalDamageImmunityProcedure;
import net.lanvirel.procedures.ReturnNoSprintProcedure;
import net.lanvirel.procedures.SpiderInfestorEntityIsHurtProcedure;
import net.lanvirel.procedures.SpiderInfestorOnEntityTickUpdateProcedure;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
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
import net.minecraft.world.entity.projectile.throwableitemprojectile.AbstractThrownPotion;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.WebBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.entity.PartEntity;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

import org.joml.Vector3f;

/**
 * Acts as a GeckoLib animatable, a preview target, a damage-cap source and the owner of attack
 * boxes exposed for debugging and size queries.
 */
public class SpiderInfestorEntity extends Monster
		implements GeckoPreviewEntity, GeoEntity, DamageCapAccess, BonusHitboxDebugSource, AttackboxDimensions, IdleAnimationAccess {
	@Override
	public String geckoIdleAnimationName() {
		return "animation.spider_infestor.idle";
	}

	/**
	 * When true, the preview controller plays its clip once and holds the last frame; when false,
	 * it loops the clip.
	 */
	private boolean geckoPreviewOneShot;

	@Override
	public void geckoSetPreviewOneShot(boolean isPreviewOneShot) {
		this.geckoPreviewOneShot = isPreviewOneShot;
	}

	/**
	 * Null means no preview. An empty string means a static preview with no controllers. Any other
	 * value names the clip the preview controller plays.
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
	public void geckoPreviewConfigure(String previewAnimationName) {
		// Null becomes an empty string, so a preview configured without a name still counts as
		// active but static.
		this.geckoPreviewAnimation = previewAnimationName == null ? "" : previewAnimationName;
	}

	@Override
	public boolean geckoPreviewActive() {
		return this.geckoPreviewAnimation != null;
	}

	@Override
	public boolean geckoPreviewStatic() {
		return "".equals(this.geckoPreviewAnimation);
	}

	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.defineId(SpiderInfestorEntity.class,
			EntityDataSerializers.BOOLEAN);
	/**
	 * Carries the current procedure animation name to clients and is saved as
	 * "AnimationProcedure"; its default is "undefined".
	 */
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.defineId(SpiderInfestorEntity.class,
			EntityDataSerializers.STRING);
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.defineId(SpiderInfestorEntity.class,
			EntityDataSerializers.STRING);
	/**
	 * These two integers are synced and persisted with a default of 0; in this class they are only
	 * defined, saved and loaded.
	 */
	public static final EntityDataAccessor<Integer> DATA_ontheprowl = SynchedEntityData.defineId(SpiderInfestorEntity.class,
			EntityDataSerializers.INT);
	public static final EntityDataAccessor<Integer> DATA_timehiding = SynchedEntityData.defineId(SpiderInfestorEntity.class,
			EntityDataSerializers.INT);
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	/**
	 * The swing latch read by attackingPredicate. It is set when the attack animation starts and
	 * cleared 7 game ticks after lastSwing.
	 */
	private boolean swinging;
	private boolean lastloop;
	private long lastSwing;
	/**
	 * The local name of the procedure animation, where "empty" means none. procedurePredicate
	 * resets it to "empty" once a play-once clip ends, which lets the movement controller run
	 * again.
	 */
	public String animationprocedure = "empty";
	/**
	 * The controller that last set an animation through setControllerAnimation; only that
	 * controller may clear the animation with "empty".
	 */
	private String procedureControllerRequester = "";

	/**
	 * Decides whether the entity is moving from its position change since the previous tick, with
	 * the vertical change left out.
	 */
	private boolean ultimateAnimationMoving(boolean vanillaMoving) {
		return ultimateActualMotion(vanillaMoving, this.getX() - this.xo, this.getY() - this.yo, this.getZ() - this.zo, false);
	}

	/**
	 * Counts the entity as moving when the squared horizontal step is above 1e-6, which is just
	 * over 0.001 blocks per tick. For example, dx = dz = 0.0008 gives 1.28e-6, so the entity is
	 * moving. Vertical motion counts only when ladder is set, and any non-finite delta counts as
	 * not moving.
	 */
	private static boolean ultimateActualMotion(boolean vanillaMoving, double dx, double dy, double dz, boolean ladder) {
		if (!Double.isFinite(dx) || !Double.isFinite(dy) || !Double.isFinite(dz))
			return false;
		return dx * dx + dz * dz + (ladder ? dy * dy : 0.0D) > 1.0E-6D;
	}

	public SpiderInfestorEntity(EntityType<SpiderInfestorEntity> type, Level world) {
		super(type, world);
		// Reserves one id for the entity plus one for each part. If getAndAdd returns v, the
		// entity takes v+1 and the overridden setId gives the single part v+2, which leaves the
		// counter at v+2.
		this.setId(ENTITY_COUNTER.getAndAdd(bonusAttackHitboxes.length + 1) + 1);
		// Places the part and copies its position into its old position, so the first rendered
		// frame does not interpolate from the origin.
		updateBonusAttackHitboxPosition();
		for (BonusAttackHitbox part : bonusAttackHitboxes)
			part.setOldPosAndRot();
		// Long.MIN_VALUE marks the visual yaw as never sampled, which makes
		// ultimateSampleVisualYaw start from the yaw it is given.
		ultimateVisualYawTick = Long.MIN_VALUE;
		sourcedDamageWindow = new DamageImmunityWindow();
		unsourcedDamageWindow = new DamageImmunityWindow();
		this.xpReward = 200;
		this.setNoAi(false);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(SHOOT, false);
		builder.define(ANIMATION, "undefined");
		builder.define(TEXTURE, "sandspider");
		builder.define(DATA_ontheprowl, 0);
		builder.define(DATA_timehiding, 0);
	}

	public void setTexture(String texture) {
		this.entityData.set(TEXTURE, texture);
	}

	public String getTexture() {
		return this.entityData.get(TEXTURE);
	}

	@Override
	protected void registerGoals() {
		super.registerGoals();
		// Targets players first and ScorpionStrikerEntity second, and neither goal requires line
		// of sight.
		this.targetSelector.addGoal(1, new NearestAttackableTargetGoal(this, Player.class, false, false));
		this.targetSelector.addGoal(2, new NearestAttackableTargetGoal(this, ScorpionStrikerEntity.class, false, false));
		// The first melee goal attacks when the squared distance is below 16, that is within 4
		// blocks, and the target is in sight.
		this.goalSelector.addGoal(3, new MeleeAttackGoal(this, 1.2, false) {
			@Override
			protected boolean canPerformAttack(LivingEntity entity) {
				return this.isTimeToAttack() && this.mob.distanceToSqr(entity) < 16 && this.mob.getSensing().hasLineOfSight(entity);
			}
		});
		// The fallback melee goal uses this entity's width squared plus the target's width, not
		// squared. A width of 2 and a target width of 0.6 give a limit of 4.6, about 2.14 blocks.
		this.goalSelector.addGoal(4, new MeleeAttackGoal(this, 1.2, false) {
			@Override
			protected boolean canPerformAttack(LivingEntity entity) {
				return this.isTimeToAttack()
						&& this.mob.distanceToSqr(entity) < this.mob.getBbWidth() * this.mob.getBbWidth() + entity.getBbWidth()
						&& this.mob.getSensing().hasLineOfSight(entity);
			}
		});
		// An empty ignore list turns on alerting for nearby mobs of the same type, with no type
		// excluded.
		this.targetSelector.addGoal(5, new HurtByTargetGoal(this).setAlertOthers(new Class[0]));
		this.goalSelector.addGoal(6, new LeapAtTargetGoal(this, 0.5f));
		this.goalSelector.addGoal(7, new ClimbOnTopOfPowderSnowGoal(this, this.level()));
		this.goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, (float) 20));
		// Random strolling starts and continues only while ReturnNoSprintProcedure approves the
		// entity, and it also requires the normal stroll conditions.
		this.goalSelector.addGoal(9, new RandomStrollGoal(this, 1) {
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
	protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float scale) {
		// Seats riders one block above the default attachment point.
		return super.getPassengerAttachmentPoint(passenger, dimensions, scale).add(0, 1, 0);
	}

	@Override
	public SoundEvent getAmbientSound() {
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("lanvirel:creepy_arthropod_large"));
	}

	@Override
	public SoundEvent getHurtSound(DamageSource ds) {
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("entity.spider.hurt"));
	}

	@Override
	public SoundEvent getDeathSound() {
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("entity.spider.death"));
	}

	@Override
	public boolean hurtServer(ServerLevel level, DamageSource damagesource, float amount) {
		double x = this.getX();
		double y = this.getY();
		double z = this.getZ();
		Level world = this.level();
		Entity entity = this;
		Entity sourceentity = damagesource.getEntity();
		Entity immediatesourceentity = damagesource.getDirectEntity();
		// The hurt procedure runs on every hit, including the hits that the checks below then
		// reject.
		SpiderInfestorEntityIsHurtProcedure.execute(world, x, y, z, entity);
		if (damagesource.is(DamageTypes.IN_FIRE))
			return false;
		// Rejects damage from thrown potions, area-effect clouds and NeoForge poison outright.
		// Fall, cactus, lightning, explosion and wither damage are also rejected. Every other type
		// goes through the immunity-window logic.
		if (!(damagesource.getDirectEntity() instanceof AbstractThrownPotion) && !(damagesource.getDirectEntity() instanceof AreaEffectCloud)
				&& !damagesource.typeHolder().is(NeoForgeMod.POISON_DAMAGE)) {
			if (damagesource.is(DamageTypes.FALL)) {
				return false;
			} else if (damagesource.is(DamageTypes.CACTUS)) {
				return false;
			} else if (damagesource.is(DamageTypes.LIGHTNING_BOLT)) {
				return false;
			} else if (damagesource.is(DamageTypes.EXPLOSION) || damagesource.is(DamageTypes.PLAYER_EXPLOSION)) {
				return false;
			} else if (damagesource.is(DamageTypes.WITHER) || damagesource.is(DamageTypes.WITHER_SKULL)) {
				return false;
			} else {
				return this.ultimateDamageHit(level, damagesource, amount);
			}
		} else {
			return false;
		}
	}

	@Override
	public boolean ignoreExplosion(Explosion explosion) {
		return true;
	}

	@Override
	public boolean fireImmune() {
		return true;
	}

	@Override
	public void addAdditionalSaveData(ValueOutput compound) {
		super.addAdditionalSaveData(compound);
		// The keys and fallback values here match readAdditionalSaveData and the defaults in
		// defineSynchedData, so an old save without these keys loads the defaults.
		compound.putString("Texture", this.getTexture());
		compound.putInt("Dataontheprowl", this.entityData.get(DATA_ontheprowl));
		compound.putInt("Datatimehiding", this.entityData.get(DATA_timehiding));
		compound.putString("AnimationProcedure", this.entityData.get(ANIMATION));
	}

	@Override
	public void readAdditionalSaveData(ValueInput compound) {
		super.readAdditionalSaveData(compound);
		this.setTexture(compound.getStringOr("Texture", "sandspider"));
		this.entityData.set(ANIMATION, compound.getStringOr("AnimationProcedure", "undefined"));
		this.entityData.set(DATA_ontheprowl, compound.getIntOr("Dataontheprowl", 0));
		this.entityData.set(DATA_timehiding, compound.getIntOr("Datatimehiding", 0));
	}

	@Override
	public void baseTick() {
		// Drops invalid targets on the server before the vanilla base tick runs, so goals never
		// act on a spectator, a creative player or a target that has stayed dead.
		if (!this.level().isClientSide())
			this.clearInvalidAttackTarget();
		super.baseTick();
		SpiderInfestorOnEntityTickUpdateProcedure.execute(this.level(), this.getX(), this.getY(), this.getZ(), this);
		// Dimensions are refreshed every tick, so a change in size or pose takes effect without
		// waiting for a vanilla trigger.
		this.refreshDimensions();
	}

	@Override
	public EntityDimensions getDefaultDimensions(Pose pose) {
		// Every pose uses the entity type's size scaled by 1.4.
		return super.getDefaultDimensions(pose).scale((float) 1.4);
	}

	public static void init(RegisterSpawnPlacementsEvent event) {
	}

	public static AttributeSupplier.Builder createAttributes() {
		AttributeSupplier.Builder builder = Mob.createMobAttributes();
		builder = builder.add(Attributes.MOVEMENT_SPEED, 0.37);
		builder = builder.add(Attributes.MAX_HEALTH, 300);
		builder = builder.add(Attributes.ARMOR, 8);
		builder = builder.add(Attributes.ATTACK_DAMAGE, 15);
		builder = builder.add(Attributes.FOLLOW_RANGE, 50);
		builder = builder.add(Attributes.TEMPT_RANGE, 10);
		builder = builder.add(Attributes.STEP_HEIGHT, 0.7);
		builder = builder.add(Attributes.KNOCKBACK_RESISTANCE, 0.9);
		builder = builder.add(Attributes.ATTACK_KNOCKBACK, 1.0);
		return builder;
	}

	/**
	 * Drives animation only while no procedure animation is set. The checks run in this order:
	 * moving without sprinting plays prowling, dying plays death once, sprinting loops digging
	 * whether or not the entity moves, and otherwise idle loops.
	 */
	private PlayState movementPredicate(AnimationTest<SpiderInfestorEntity> event) {
		if (animationprocedure.equals("empty")) {
			if (this.ultimateAnimationMoving(event.isMoving()) && !this.isSprinting()) {
				return event.setAndContinue(RawAnimation.begin().thenLoop("animation.spider_infestor.prowling"));
			}
			if ((this.isDeadOrDying())) {
				return event.setAndContinue(RawAnimation.begin().thenPlay("animation.spider_infestor.death"));
			}
			if (this.isSprinting()) {
				return event.setAndContinue(RawAnimation.begin().thenLoop("animation.spider_infestor.digging"));
			}
			return event.setAndContinue(RawAnimation.begin().thenLoop("animation.spider_infestor.idle"));
		}
		return PlayState.STOP;
	}

	/**
	 * A swing latch makes a brief attack animation play the full clip. While the latch is set, the
	 * attack clip restarts whenever the controller is idle or its clip has ended. A swing at game
	 * time 100 keeps the latch until time 107.
	 */
	private PlayState attackingPredicate(AnimationTest<SpiderInfestorEntity> event) {
		float partialTicks = event.renderState().getPartialTick();
		if (this.getAttackAnim(partialTicks) > 0f && !this.swinging) {
			this.swinging = true;
			this.lastSwing = this.level().getGameTime();
		}
		if (this.swinging && this.lastSwing + 7L <= this.level().getGameTime()) {
			this.swinging = false;
		}
		if (this.swinging
				&& (event.controller().getCurrentAnimationPoint() == null || hasAnimationPlaybackFinished(event.controller()))) {
			TransitionAnimationController.play(event.controller(),
					RawAnimation.begin().then("animation.spider_infestor.attack", LoopType.PLAY_ONCE));

			return PlayState.CONTINUE;
		}
		if (hasAnimationPlaybackFinished(event.controller())) {
			return PlayState.STOP;
		}
		return (event.controller().getCurrentAnimationPoint()) == null ? PlayState.STOP : PlayState.CONTINUE;
	}

	String prevAnim = "empty";

	/**
	 * Starts the named clip once when the name changes. When that play-once clip ends, it clears
	 * both names so the movement controller resumes. Looping and hold-on-last-frame clips never
	 * clear themselves and stay until a new name replaces them.
	 */
	private PlayState procedurePredicate(AnimationTest<SpiderInfestorEntity> event) {
		if (animationprocedure.equals("empty")) {
			prevAnim = "empty";
			return PlayState.STOP;
		}
		if (!animationprocedure.equals(prevAnim)) {
			TransitionAnimationController.play(event.controller(), RawAnimation.begin().thenPlay(animationprocedure));
			prevAnim = animationprocedure;
		} else {
			if (hasPlayOnceAnimationFinished(event.controller())) {
				animationprocedure = "empty";
				prevAnim = "empty";
				return PlayState.STOP;
			}
		}
		return PlayState.CONTINUE;
	}

	/**
	 * Counts an animation as finished when the controller says so, or when the current point has
	 * finished and the controller is no longer moving bones.
	 */
	private static boolean hasAnimationPlaybackFinished(AnimationController<?> controller) {
		if (controller.hasAnimationFinished())
			return true;
		AnimationPoint currentAnimation = controller.getCurrentAnimationPoint();
		return currentAnimation != null && currentAnimation.hasFinished() && !controller.isAnimatingBones();
	}

	private static boolean hasPlayOnceAnimationFinished(AnimationController<?> controller) {
		if (!hasAnimationPlaybackFinished(controller))
			return false;
		AnimationPoint currentAnimation = controller.getCurrentAnimationPoint();
		if (currentAnimation == null)
			return true;
		// A DEFAULT loop type on the point defers to the loop type stored in the animation itself.
		LoopType loopType = currentAnimation.loopType() == LoopType.DEFAULT ? currentAnimation.animation().loopType()
				: currentAnimation.loopType();
		return loopType != LoopType.HOLD_ON_LAST_FRAME && loopType != LoopType.LOOP;
	}

	@Override
	protected void tickDeath() {
		++this.deathTime;
		if (this.deathTime == 35) {
			this.remove(Entity.RemovalReason.KILLED);
		}
	}

	public String getSyncedAnimation() {
		return this.entityData.get(ANIMATION);
	}

	/**
	 * Writes both the synced name and the local name, and clears the requester, so any controller
	 * may then clear it.
	 */
	public void setAnimation(String animation) {
		this.entityData.set(ANIMATION, animation);
		this.animationprocedure = animation;
		this.procedureControllerRequester = "";
	}

	public void applySyncedControllerAnimations() {
	}

	/**
	 * For a named controller, an "empty" request is ignored unless that controller made the last
	 * request, so one caller cannot cancel another's animation. If "a" sets "roar" and "b" then
	 * sends "empty", nothing changes; if "a" sends "empty", the animation clears. A null or blank
	 * controller name always applies.
	 */
	public void setControllerAnimation(String controller, String animation) {
		if (controller != null && !controller.isBlank()) {
			if ("empty".equals(animation) && !controller.equals(this.procedureControllerRequester))
				return;
			this.setAnimation(animation);
			this.procedureControllerRequester = controller;
			return;
		}
		this.setAnimation(animation);
	}

	public String getControllerAnimation(String controller) {
		return this.animationprocedure;
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		// In preview mode, the normal controllers are never registered; a static preview registers
		// none at all.
		if (this.geckoPreviewActive()) {
			if (!this.geckoPreviewStatic()) {
				data.add(new TransitionAnimationController<>("preview", 0, event -> event.setAndContinue(geckoPreviewOneShot
						? RawAnimation.begin().thenPlayAndHold(geckoPreviewAnimation)
						: RawAnimation.begin().thenLoop(geckoPreviewAnimation))));
			}

			return;
		}

		// Each controller blends over 10 ticks and spawns particles from keyframes through the
		// same handler.
		data.add(new TransitionAnimationController<>("movement", 10, this::movementPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new TransitionAnimationController<>("attacking", 10, this::attackingPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new TransitionAnimationController<>("procedure", 10, this::procedurePredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
	}

	// Keyframe particle effects are read as particle ids; an unknown id is warned about once.
	private static final Set<String> UNKNOWN_PARTICLE_EFFECTS = ConcurrentHashMap.newKeySet();

	/**
	 * Spawns a keyframe particle at mid-height with zero velocity, and only when the effect parses
	 * to a registered simple particle type. Any other effect string is logged once per distinct
	 * string, because the set is static and shared by every instance.
	 */
	private void spawnKeyframeParticle(KeyFrameEvent<SpiderInfestorEntity, ParticleKeyframeData> event) {
		String effect = event.keyframeData().getEffect();
		Identifier particleId = Identifier.tryParse(effect);
		if (particleId != null && BuiltInRegistries.PARTICLE_TYPE.getValue(particleId) instanceof SimpleParticleType particleType) {
			this.level().addParticle(particleType, this.getX(), this.getY() + this.getBbHeight() * 0.5D, this.getZ(), 0.0D, 0.0D, 0.0D);
		} else if (UNKNOWN_PARTICLE_EFFECTS.add(effect)) {
			LanvirelMod.LOGGER.warn("Particle keyframe effect \"{}\" in SpiderInfestor animations is not a registered particle id, so nothing is spawned", effect);
		}
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}

	@Override
	public Entity geckoRendererBonusHitbox() {
		// Returns the only bonus hit box.
		return this.bonusAttackHitboxes[0];
	}

	/**
	 * A single 3 by 3 box centred on the entity with a damage multiplier of 1. It has no bone, so
	 * it is always active.
	 */
	private final BonusAttackHitbox[] bonusAttackHitboxes = {new BonusAttackHitbox(this, "", 3, 3, 0, 0,
			0, 1f, "", "")};
	/**
	 * True while ultimateHurtBonus is forwarding a part hit; the previous value is restored
	 * afterwards so nested calls unwind correctly.
	 */
	private boolean ultimateForwardingBonusDamage;
	private long ultimateVisualYawTick;
	private float ultimateVisualYawPrevious;
	private float ultimateVisualYawCurrent;
	private final DamageImmunityWindow sourcedDamageWindow;
	private final DamageImmunityWindow unsourcedDamageWindow;
	/**
	 * The immunity window whose values invulnerableTime and lastHurt currently hold; it is set
	 * only for the length of one ultimateDamageHit call.
	 */
	private DamageImmunityWindow currentDamageWindow;
	/**
	 * Tracks how many consecutive server ticks the current target has been dead, for
	 * clearInvalidAttackTarget.
	 */
	private LivingEntity lastDeadAttackTarget;
	private int deadAttackTargetTicks;

	@Override
	public boolean isMultipartEntity() {
		// Declaring the entity multipart exposes the parts from getParts to NeoForge, so each part
		// can be picked and hit on its own.
		return true;
	}

	@Override
	public net.neoforged.neoforge.entity.PartEntity<?>[] getParts() {
		return this.bonusAttackHitboxes;
	}

	@Override
	public void setId(int id) {
		super.setId(id);
		// The array can still be unassigned if this runs during superclass construction, so the
		// guard skips the parts until they exist.
		if (this.bonusAttackHitboxes == null)
			return;
		// Part ids follow the parent's id in sequence, which matches the block the constructor
		// reserves.
		for (int subEntityIndex = 0; subEntityIndex < this.bonusAttackHitboxes.length; subEntityIndex++)
			this.bonusAttackHitboxes[subEntityIndex].setId(id + subEntityIndex + 1);
	}

	@Override
	public void setPos(double x, double y, double z) {
		super.setPos(x, y, z);
		this.updateBonusAttackHitboxPosition();
	}

	private void updateBonusAttackHitboxPosition() {
		// setPos also runs before the field initialisers, while the array is still null.
		if (this.bonusAttackHitboxes == null)
			return;
		// Rotates each part's right and forward offsets by the body yaw. At yaw 0, x becomes X
		// minus right and z becomes Z plus forward. At yaw 90, x becomes X minus forward and z
		// becomes Z minus right.
		double rotation = Math.toRadians(this.yBodyRot);
		double sin = Math.sin(rotation);
		double cos = Math.cos(rotation);
		for (BonusAttackHitbox part : this.bonusAttackHitboxes) {
			part.setPos(this.getX() - cos * part.right - sin * part.forward, this.getY() + part.up,
					this.getZ() - sin * part.right + cos * part.forward);
		}
	}

	@Override
	public void tick() {
		// Saves the parts' old positions before the tick and moves them after it, so the renderer
		// interpolates them along with the body.
		for (BonusAttackHitbox part : this.bonusAttackHitboxes)
			part.setOldPosAndRot();
		super.tick();
		this.updateBonusAttackHitboxPosition();
	}

	/**
	 * An attack box that forwards hits, interactions and pushes to its parent spider. It is
	 * repositioned every tick and never saved.
	 */
	private static final class BonusAttackHitbox extends net.neoforged.neoforge.entity.PartEntity<SpiderInfestorEntity>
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
		private Vector3f worldPose;

		@Override
		public LivingEntity attackboxParent() {
			return this.getParent();
		}

		private String ordinaryPoseClip = "";
		private Vector3f blendFrom;
		private Vector3f movementPose;
		private String sampledOverlay = "";
		private double sampledOverlayTime;
		private Vector3f pose;

		private BonusAttackHitbox(SpiderInfestorEntity parent, String name, float width, float height, double right, double up, double forward,
				float damageMultiplier, String bone, String controller) {
			super(parent);
			this.name = name;
			this.bone = bone;
			this.controller = controller;
			// A part with no bone counts as active from the start.
			this.boneActive = bone.isEmpty();
			this.size = EntityDimensions.fixed(width, height);
			this.right = right;
			this.up = up;
			this.forward = forward;
			this.damageMultiplier = damageMultiplier;
			this.refreshDimensions();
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
		public EntityDimensions getDimensions(Pose pose) {
			// Falls back to the default size while size is still unassigned during construction.
			return this.size == null ? super.getDimensions(pose) : this.size;
		}

		@Override
		public boolean isPickable() {
			// The part can be targeted only while it is active and its parent is alive; both
			// hurtServer and interact depend on this check.
			return this.boneActive && this.getParent().isAlive();
		}

		public boolean isPushable() {
			return false;
		}

		public boolean is(Entity entity) {
			// Counts the parent as the same entity, so checks that compare entities do not treat
			// the spider and its part as two separate targets.
			return this == entity || this.getParent() == entity;
		}

		/**
		 * Forwards the interaction with the hit position moved into the parent's frame. A part 1
		 * block east of the parent that is clicked at offset 0.2 passes 1.2 to the parent.
		 */
		public InteractionResult interact(Player player, InteractionHand hand, Vec3 position) {
			if (!this.isPickable())
				return InteractionResult.PASS;
			return this.getParent().interact(player, hand, position.add(this.getX() - this.getParent().getX(),
					this.getY() - this.getParent().getY(), this.getZ() - this.getParent().getZ()));
		}

		@Override
		public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
			// Scales the damage by the part's multiplier and sends it through the parent's normal
			// damage path. The PartHit scope opened here closes once forwarding is done.
			if (this.isPickable() && AttackboxDimensions.canReceiveAttack(this, source))
				try (AttackboxDimensions.PartHit ignored = AttackboxDimensions.PartHit.open(this)) {
					return this.getParent().ultimateHurtBonus(level, source, amount * this.damageMultiplier);
				}
			return false;
		}

		public boolean hurtClient(DamageSource source) {
			return true;
		}

		/**
		 * Turns a push into knockback on the parent. The direction is negated because knockback
		 * moves away from the direction it is given, so the parent ends up moving along dx and dz.
		 * A push of (0.3, 0.4) gives a strength of 0.5.
		 */
		public void push(double dx, double dy, double dz) {
			double horizontal = Math.sqrt(dx * dx + dz * dz);
			if (horizontal > 0.0D && this.getParent().isAlive())
				this.getParent().knockback(horizontal, -dx, -dz);
		}

		@Override
		protected void defineSynchedData(SynchedEntityData.Builder builder) {
		}

		@Override
		protected void readAdditionalSaveData(ValueInput compound) {
		}

		@Override
		protected void addAdditionalSaveData(ValueOutput compound) {
		}

		@Override
		public boolean shouldBeSaved() {
			return false;
		}
	}

	/**
	 * Applies a part hit through hurtServer, so the same damage filters apply. When the hit lands,
	 * the living attacker's last-hurt mob is set to this spider, so a hit on the part still counts
	 * as hitting the spider.
	 */
	public boolean ultimateHurtBonus(ServerLevel level, DamageSource source, float amount) {
		boolean previous = this.ultimateForwardingBonusDamage;
		this.ultimateForwardingBonusDamage = true;
		try {
			boolean hurt = this.hurtServer(level, source, amount);
			if (hurt && amount > 0.0F && source.getEntity() instanceof LivingEntity attacker && attacker != this)
				attacker.setLastHurtMob(this);
			return hurt;
		} finally {
			this.ultimateForwardingBonusDamage = previous;
		}
	}

	/**
	 * Smooths the rendered body yaw by turning at most 180 degrees per second, which is 9 degrees
	 * per tick. If the previous yaw is 0 and yBodyRot is 30, the current yaw becomes 9, and a
	 * partial tick of 0.5 returns 4.5. A dead, sleeping or riding entity resets the state and
	 * returns the yaw it was given.
	 */
	public float ultimateSampleVisualYaw(float partialTick, float yaw) {
		if (!this.isAlive() || this.isSleeping() || this.isPassenger()) {
			this.ultimateVisualYawTick = Long.MIN_VALUE;
			return yaw;
		}
		if (!Float.isFinite(yaw))
			yaw = 0.0F;
		long tick = this.tickCount;
		long elapsed = tick - this.ultimateVisualYawTick;
		float speed = 180.0F;
		if (!Float.isFinite(speed) || speed <= 0.0F)
			speed = 180.0F;
		// On the first sample, or if the tick count goes backwards, smoothing starts from the
		// given yaw. On each new tick, the previous yaw takes the last current yaw. Either way the
		// step is limited to a single tick.
		if (this.ultimateVisualYawTick == Long.MIN_VALUE || elapsed < 0L) {
			this.ultimateVisualYawPrevious = Mth.wrapDegrees(yaw);
			elapsed = 1L;
		} else if (elapsed > 0L) {
			this.ultimateVisualYawPrevious = this.ultimateVisualYawCurrent;
			elapsed = 1L;
		}
		if (this.ultimateVisualYawTick != tick) {
			float target = this.yBodyRot;
			if (!Float.isFinite(target))
				target = yaw;
			float maxStep = speed / 20.0F * elapsed;
			this.ultimateVisualYawCurrent = Mth
					.wrapDegrees(this.ultimateVisualYawPrevious + Mth.clamp(Mth.wrapDegrees(target - this.ultimateVisualYawPrevious), -maxStep, maxStep));
			this.ultimateVisualYawTick = tick;
		}
		if (!Float.isFinite(partialTick))
			partialTick = 0.0F;
		return Mth.wrapDegrees(this.ultimateVisualYawPrevious
				+ Mth.wrapDegrees(this.ultimateVisualYawCurrent - this.ultimateVisualYawPrevious) * Mth.clamp(partialTick, 0.0F, 1.0F));
	}

	@Override
	public void makeStuckInBlock(BlockState state, Vec3 motionMultiplier) {
		// Cobwebs never slow this entity; every other block keeps the vanilla slowdown.
		if (state.getBlock() instanceof WebBlock)
			return;
		super.makeStuckInBlock(state, motionMultiplier);
	}

	/**
	 * Asks GlobalDamageImmunityProcedure how many immunity ticks this hit earns from the damage
	 * actually applied. A non-finite answer becomes 10, and any other answer is rounded and
	 * clamped to 0 to 12000.
	 */
	private int ultimateDamageTicks(double amount, DamageSource source) {
		Entity attacker = source == null ? null : source.getEntity();
		Entity entity = this;
		Level world = this.level();
		double x = this.getX();
		double y = this.getY();
		double z = this.getZ();
		double ticks = GlobalDamageImmunityProcedure.execute(entity, attacker, amount);
		if (!Double.isFinite(ticks))
			return 10;
		return (int) Math.max(0L, Math.min(12000L, Math.round(ticks)));
	}

	/**
	 * Stores the game time when a window's immunity ends, and the lastHurt value to restore when
	 * the window is used again.
	 */
	private static final class DamageImmunityWindow {
		long expiresAt;
		float lastHit;
	}

	/**
	 * Keeps separate immunity for hits that have an attacker and hits that have none, so
	 * environmental damage and attacker damage do not block each other. Switching windows loads
	 * the remaining time plus 10 into invulnerableTime, because vanilla treats values above 10 as
	 * an active cooldown. A window that ends in 25 ticks gives 35.
	 */
	private boolean ultimateDamageHit(ServerLevel level, DamageSource source, float amount) {
		DamageImmunityWindow window = source.getEntity() == null ? this.unsourcedDamageWindow : this.sourcedDamageWindow;
		DamageImmunityWindow previousWindow = this.currentDamageWindow;
		int previousInvulnerability = this.invulnerableTime;
		float previousLastHurt = this.lastHurt;
		long now = this.level().getGameTime();
		if (window != previousWindow) {
			long remaining = Math.min(12000L, window.expiresAt - now);
			this.invulnerableTime = remaining > 0L ? (int) remaining + 10 : 0;
			this.lastHurt = window.lastHit;
		}
		this.currentDamageWindow = window;
		try {
			int before = this.invulnerableTime;
			float healthBefore = this.getHealth();
			// An entity already in cooldown takes only damage above lastHurt; such a hit must not
			// restart the window.
			boolean immuneToSameInstant = before > 10 && !source.is(DamageTypeTags.BYPASSES_COOLDOWN);
			boolean result = super.hurtServer(level, source, amount);
			// A fresh hit that started vanilla's cooldown has its length replaced by the ticks
			// from the procedure. For example, 15 ticks gives an invulnerableTime of 25 and an end
			// time of now plus 15. A result of 0 removes immunity altogether.
			if (!immuneToSameInstant && this.invulnerableTime > 10 && (result || this.invulnerableTime != before)) {
				double appliedDamage = Math.max(0.0D, (double) healthBefore - this.getHealth());
				int ticks = this.ultimateDamageTicks(appliedDamage, source);
				this.invulnerableTime = ticks == 0 ? 0 : ticks + 10;
				window.expiresAt = now + ticks;
			}
			window.lastHit = this.lastHurt;
			return result;
		} finally {
			// If a different window was active before this call, its invulnerability and lastHurt
			// are put back, so a nested call leaves the outer state unchanged.
			this.currentDamageWindow = previousWindow;
			if (previousWindow != null && previousWindow != window) {
				this.invulnerableTime = previousInvulnerability;
				this.lastHurt = previousLastHurt;
			}
		}
	}

	public float ultimateApplyDamageCap(float amount) {
		return ultimateApplyDamageCap(amount, null);
	}

	@Override
	public float ultimateApplyDamageCap(float amount, DamageSource source) {
		if (amount >= 1000000000.0F || source != null && source.is(DamageTypes.GENERIC_KILL))
			return amount;
		Entity attacker = source == null ? null : source.getEntity();
		if (amount <= 0.0F || !Float.isFinite(amount))
			return amount;
		double absorption = Math.max(0.0F, this.getAbsorptionAmount());
		double damage = Math.max(0.0D, amount - absorption);
		if (damage <= 0.0D)
			return amount;
		Entity entity = this;
		Level world = this.level();
		double x = this.getX();
		double y = this.getY();
		double z = this.getZ();
		double perHit = 60.0D;
		if (!Double.isFinite(perHit))
			return amount;
		return (float) Math.min(amount, Math.max(0.0D, perHit) + absorption);
	}

	/**
	 * Drops a creative or spectator player target at once. A dead or dying target is dropped after
	 * 3 consecutive server ticks. The counter starts again whenever the target changes or is
	 * alive.
	 */
	private void clearInvalidAttackTarget() {
		LivingEntity currentTarget = this.getTarget();
		if (currentTarget instanceof Player player && (player.isCreative() || player.isSpectator())) {
			this.lastDeadAttackTarget = null;
			this.deadAttackTargetTicks = 0;
			this.setTarget(null);
			return;
		}
		if (currentTarget != null && currentTarget.isDeadOrDying()) {
			if (currentTarget != this.lastDeadAttackTarget) {
				this.lastDeadAttackTarget = currentTarget;
				this.deadAttackTargetTicks = 0;
			}
			if (this.deadAttackTargetTicks < 3)
				++this.deadAttackTargetTicks;
			if (this.deadAttackTargetTicks >= 3)
				this.setTarget(null);
		} else {
			this.lastDeadAttackTarget = null;
			this.deadAttackTargetTicks = 0;
		}
	}
}
