/*
 * A hostile GeckoLib-animated mob that filters incoming damage, keeps its own hit-cooldown windows
 * and caps the health lost per hit. It also keeps a companion bonus hitbox entity that follows it.
 * Animation requests go through setAnimation: the server writes the name into the synced ANIMATION
 * string and resets it to "undefined" at its next baseTick. Each client copies any non-"undefined"
 * value into animationprocedure, where the "procedure" controller plays it once and then returns
 * it to "empty". While nothing is requested, the "movement" and "attacking" controllers drive the
 * model, and preview mode replaces all three with a single "preview" controller.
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

public class SpiderInfestorEntity extends Monster implements GeckoPreviewEntity, GeoEntity, UltimateBonusHitbox.Owner,
		BonusHitboxDebugSource, AttackboxDimensions, IdleAnimationAccess {

	@Override
	public String geckoIdleAnimationName() {
		// The same animation is the looping fallback that movementPredicate plays when the mob is
		// not moving, dying or sprinting.
		return "animation.spider_infestor.idle";
	}

	@Override
	public void geckoSetPreviewOneShot(boolean once) {
		// Chooses in registerControllers whether the preview animation plays once and holds its
		// last frame (true) or loops (false).
		this.geckoPreviewOneShot = once;
	}

	private boolean geckoPreviewOneShot;
	/**
	 * Three states: null means preview is off and the normal controllers are registered; "" means
	 * a static preview with no controller; any other value is the animation name the "preview"
	 * controller plays.
	 */
	private String geckoPreviewAnimation = null;
	/**
	 * Only stored and returned by geckoPreviewScale; this class does not apply it.
	 */
	private float geckoPreviewScale = 1.0f;

	@Override
	public void geckoSetPreviewScale(float scale) {
		this.geckoPreviewScale = scale;
	}

	public float geckoPreviewScale() {
		return this.geckoPreviewScale;
	}

	@Override
	public void geckoPreviewConfigure(String preview) {
		// A null argument becomes "", so configuring with null still turns preview on, but as a
		// static pose.
		this.geckoPreviewAnimation = preview == null ? "" : preview;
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
	 * Carries one-shot animation requests from server to clients; "undefined" means no request is
	 * pending.
	 */
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.defineId(SpiderInfestorEntity.class,
			EntityDataSerializers.STRING);
	/**
	 * Defaults to "sandspider" and is saved under the "Texture" key, falling back to the same
	 * value when the key is absent.
	 */
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.defineId(SpiderInfestorEntity.class,
			EntityDataSerializers.STRING);
	/**
	 * This class and DATA_timehiding below are only defined, saved and loaded here, both
	 * defaulting to 0.
	 */
	public static final EntityDataAccessor<Integer> DATA_ontheprowl = SynchedEntityData.defineId(SpiderInfestorEntity.class,
			EntityDataSerializers.INT);
	public static final EntityDataAccessor<Integer> DATA_timehiding = SynchedEntityData.defineId(SpiderInfestorEntity.class,
			EntityDataSerializers.INT);
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	/**
	 * With lastSwing, holds the attack animation for 7 game ticks after a swing is first seen in
	 * attackingPredicate.
	 */
	private boolean swinging;
	private boolean lastloop;
	private long lastSwing;
	/**
	 * Name of the animation the "procedure" controller should play; "empty" means none, which lets
	 * the movement controller run.
	 */
	public String animationprocedure = "empty";
	/**
	 * The controller name that made the last setControllerAnimation request; setAnimation clears
	 * it, so only that requester can later cancel with "empty".
	 */
	private String procedureControllerRequester = "";

	/**
	 * Decides movement from the position change since the previous tick (xo, yo, zo) with vertical
	 * motion ignored; the result does not depend on the moving argument.
	 */
	private boolean ultimateAnimationMoving(boolean moving) {
		return ultimateActualMotion(moving, this.getX() - this.xo, this.getY() - this.yo, this.getZ() - this.zo, false);
	}

	/**
	 * Horizontal speed must exceed 0.001 blocks per tick (squared 0.000001), e.g. dx 0.0005 and dz
	 * 0 give 2.5e-7 and count as still; any non-finite delta also counts as still.
	 */
	private static boolean ultimateActualMotion(boolean moving, double dx, double dy, double dz, boolean climbing) {
		return Double.isFinite(dx) && Double.isFinite(dy) && Double.isFinite(dz) && dx * dx + dz * dz
				+ (climbing ? dy * dy : 0.0D) > 0.000001D;
	}

	public SpiderInfestorEntity(EntityType<SpiderInfestorEntity> type, Level world) {
		super(type, world);
		xpReward = 200;
		setNoAi(false);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(SHOOT, false);
		// -1 stands for "no hitbox yet"; tick() replaces it with the spawned hitbox's entity id so
		// clients can look the hitbox up.
		builder.define(ULTIMATE_BONUS_ID, -1);
		builder.define(ANIMATION, "undefined");
		builder.define(TEXTURE, "sandspider");
		builder.define(DATA_ontheprowl, 0);
		builder.define(DATA_timehiding, 0);
	}

	public void setTexture(String texture) {
		this.entityData.set(TEXTURE, texture);
	}

	public String getTexture() {
		return (String) this.entityData.get(TEXTURE);
	}

	@Override
	protected void registerGoals() {
		super.registerGoals();
		this.targetSelector.addGoal(1, new NearestAttackableTargetGoal(this, Player.class, false, false));
		this.targetSelector.addGoal(2, new NearestAttackableTargetGoal(this, ScorpionStrikerEntity.class, false, false));
		// Fixed reach: attacks only when the squared distance is below 16, i.e. within 4 blocks,
		// with line of sight.
		this.goalSelector.addGoal(3, new MeleeAttackGoal(this, 1.2, false) {
			@Override
			protected boolean canPerformAttack(LivingEntity entity) {
				return this.isTimeToAttack() && this.mob.distanceToSqr(entity) < (double) 4 * 4
						&& this.mob.getSensing().hasLineOfSight(entity);
			}
		});
		// Reach is own width squared plus the target's width (not squared): a width of 2 and a
		// 0.6-wide target give 4.6, about 2.14 blocks.
		this.goalSelector.addGoal(4, new MeleeAttackGoal(this, 1.2, false) {
			@Override
			protected boolean canPerformAttack(LivingEntity entity) {
				return this.isTimeToAttack()
						&& this.mob.distanceToSqr(entity) < this.mob.getBbWidth() * this.mob.getBbWidth()
								+ entity.getBbWidth()
						&& this.mob.getSensing().hasLineOfSight(entity);
			}
		});
		// setAlertOthers with an empty class list also alerts nearby mobs of the same type, with
		// no type excluded.
		this.targetSelector.addGoal(5, new HurtByTargetGoal(this).setAlertOthers(new Class[0]));
		this.goalSelector.addGoal(6, new LeapAtTargetGoal(this, (float) 0.5));
		this.goalSelector.addGoal(7, new ClimbOnTopOfPowderSnowGoal(this, this.level()));
		this.goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, (float) 20));
		// Wandering is allowed, and continues, only while ReturnNoSprintProcedure.execute returns
		// true for this entity.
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
	protected Vec3 getPassengerAttachmentPoint(Entity rider, EntityDimensions dimensions, float f) {
		// Riders sit one block higher than the default attachment point.
		return super.getPassengerAttachmentPoint(rider, dimensions, f).add((double) 0, (double) 1, (double) 0);
	}

	public SoundEvent getAmbientSound() {
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("lanvirel:creepy_arthropod_large"));
	}

	public SoundEvent getHurtSound(DamageSource source) {
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("entity.spider.hurt"));
	}

	public SoundEvent getDeathSound() {
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("entity.spider.death"));
	}

	@Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
		double x = this.getX();
		double y = this.getY();
		double z = this.getZ();
		Level world = this.level();
		Entity entity = this;
		Entity sourceentity = source.getEntity();
		Entity immediatesourceentity = source.getDirectEntity();
		SpiderInfestorEntityIsHurtProcedure.execute(world, x, y, z, entity);
		if (source.is(DamageTypes.IN_FIRE))
			return false;
		if ((source.getDirectEntity()) instanceof AbstractThrownPotion)
			return false;
		if ((source.getDirectEntity()) instanceof AreaEffectCloud)
			return false;
		if (source.is(DamageTypes.FALL))
			return false;
		if (source.is(DamageTypes.CACTUS))
			return false;
		if (source.is(DamageTypes.LIGHTNING_BOLT))
			return false;
		if (source.is(DamageTypes.EXPLOSION))
			return false;
		if (source.is(DamageTypes.PLAYER_EXPLOSION))
			return false;
		if (source.is(DamageTypes.WITHER))
			return false;
		if (source.is(DamageTypes.WITHER_SKULL))
			return false;
		return ultimateDamageHit(level, source, amount);
	}

	@Override
	public boolean ignoreExplosion(Explosion explosion) {
		// Explosions neither damage nor push this entity, matching the explosion types rejected in
		// hurtServer.
		return true;
	}

	@Override
	public boolean fireImmune() {
		return true;
	}

	@Override
	public void addAdditionalSaveData(ValueOutput valueOutput) {
		super.addAdditionalSaveData(valueOutput);
		valueOutput.putString("Texture", this.getTexture());
		valueOutput.putInt("Dataontheprowl", this.entityData.get(DATA_ontheprowl));
		valueOutput.putInt("Datatimehiding", this.entityData.get(DATA_timehiding));
		valueOutput.putString("AnimationProcedure", this.entityData.get(ANIMATION));
	}

	@Override
	public void readAdditionalSaveData(ValueInput valueInput) {
		super.readAdditionalSaveData(valueInput);
		this.setTexture(valueInput.getStringOr("Texture", "sandspider"));
		this.entityData.set(ANIMATION, valueInput.getStringOr("AnimationProcedure", "undefined"));
		this.entityData.set(DATA_ontheprowl, valueInput.getIntOr("Dataontheprowl", 0));
		this.entityData.set(DATA_timehiding, valueInput.getIntOr("Datatimehiding", 0));
	}

	@Override
	public void baseTick() {
		// On the client a pending request is consumed: it is copied into animationprocedure, and
		// the local synced copy is reset so the same request is not applied twice.
		if (this.level().isClientSide()) {
			String synced = this.getSyncedAnimation();
			if (!"undefined".equals(synced)) {
				this.entityData.set(ANIMATION, "undefined");
				this.animationprocedure = synced;
			}
			this.applySyncedControllerAnimations();
		}
		if (!this.level().isClientSide()) {
			// Runs before super.baseTick so a creative, spectator or long-dead target is dropped
			// before the tick's other logic.
			this.clearInvalidAttackTarget();
			// A requested animation has been sent to clients by now, so the server returns its
			// synced value to "undefined" and a repeated request changes the value again.
			this.entityData.set(ANIMATION, "undefined");
		}
		super.baseTick();
		SpiderInfestorOnEntityTickUpdateProcedure.execute(this.level(), this.getX(), this.getY(), this.getZ(), this);
		// Recomputes the bounding box each tick so the 1.4x scale from getDefaultDimensions stays
		// applied.
		this.refreshDimensions();
	}

	@Override
	public EntityDimensions getDefaultDimensions(Pose pose) {
		// Every pose uses the registered size scaled by 1.4 in width and height.
		return super.getDefaultDimensions(pose).scale(1.4f);
	}

	/**
	 * Intentionally empty; calling it only ensures the class has loaded.
	 */
	public static void init() {
	}

	/**
	 * Base stats: 300 health, 8 armor, 15 attack damage, 0.9 knockback resistance and a 50-block
	 * follow range.
	 */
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
		builder = builder.add(Attributes.ATTACK_KNOCKBACK, 1);
		return builder;
	}

	private PlayState movementPredicate(AnimationTest<SpiderInfestorEntity> event) {
		// Runs only while no procedure animation is set; otherwise it returns STOP so the
		// procedure controller owns the model. Checks go in order: moving without sprinting plays
		// prowling, then dying plays death once, then sprinting loops digging, else idle.
		if (this.animationprocedure.equals("empty")) {
			if (ultimateAnimationMoving(event.isMoving()) && !(this.isSprinting())) {
				return event.setAndContinue(RawAnimation.begin().thenLoop("animation.spider_infestor.prowling"));
			}
			if (this.isDeadOrDying()) {
				return event.setAndContinue(RawAnimation.begin().thenPlay("animation.spider_infestor.death"));
			}
			if (this.isSprinting()) {
				return event.setAndContinue(RawAnimation.begin().thenLoop("animation.spider_infestor.digging"));
			}
			return event.setAndContinue(RawAnimation.begin().thenLoop("animation.spider_infestor.idle"));
		}
		return PlayState.STOP;
	}

	private PlayState attackingPredicate(AnimationTest<SpiderInfestorEntity> event) {
		// A swing is seen when the vanilla attack animation value is positive; e.g. a swing first
		// seen at game time 100 keeps swinging true until time 107.
		if (this.getAttackAnim(event.renderState().getPartialTick()) > 0f && !this.swinging) {
			this.swinging = true;
			this.lastSwing = this.level().getGameTime();
		}
		if (this.swinging && this.lastSwing + 7L <= this.level().getGameTime()) {
			this.swinging = false;
		}
		// The attack is started only when nothing plays or the previous run finished, so a swing
		// does not restart an attack already in progress.
		if (this.swinging && (event.controller().getCurrentAnimationPoint() == null
				|| hasAnimationPlaybackFinished(event.controller()))) {
			TransitionAnimationController.play(event.controller(), RawAnimation.begin().then("animation.spider_infestor.attack", LoopType.PLAY_ONCE));
			return PlayState.CONTINUE;
		}
		if (hasAnimationPlaybackFinished(event.controller())) {
			return PlayState.STOP;
		}
		return event.controller().getCurrentAnimationPoint() == null ? PlayState.STOP : PlayState.CONTINUE;
	}

	/**
	 * Last procedure animation this controller started; comparing against it starts each new name
	 * once instead of restarting it every frame.
	 */
	String prevAnim = "empty";

	private PlayState procedurePredicate(AnimationTest<SpiderInfestorEntity> event) {
		if (this.animationprocedure.equals("empty")) {
			this.prevAnim = "empty";
			return PlayState.STOP;
		}
		if (!this.animationprocedure.equals(this.prevAnim)) {
			TransitionAnimationController.play(event.controller(), RawAnimation.begin().thenPlay(this.animationprocedure));
			this.prevAnim = this.animationprocedure;
		} else if (hasPlayOnceAnimationFinished(event.controller())) {
			this.animationprocedure = "empty";
			this.prevAnim = "empty";
			return PlayState.STOP;
		}
		return PlayState.CONTINUE;
	}

	private static boolean hasAnimationPlaybackFinished(AnimationController<?> controller) {
		// Counts as finished if the controller says so, or the current point has finished and no
		// bones are still being animated.
		if (controller.hasAnimationFinished())
			return true;
		AnimationPoint point = controller.getCurrentAnimationPoint();
		return point != null && point.hasFinished() && !controller.isAnimatingBones();
	}

	private static boolean hasPlayOnceAnimationFinished(AnimationController<?> controller) {
		if (!hasAnimationPlaybackFinished(controller))
			return false;
		AnimationPoint point = controller.getCurrentAnimationPoint();
		if (point == null)
			return true;
		// DEFAULT defers to the animation's own loop type. Looping and hold-on-last-frame
		// animations never count as finished, so such a procedure animation stays until another
		// request replaces it.
		LoopType loopType = point.loopType() == LoopType.DEFAULT ? point.animation().loopType()
				: point.loopType();
		return loopType != LoopType.HOLD_ON_LAST_FRAME && loopType != LoopType.LOOP;
	}

	@Override
	protected void tickDeath() {
		// Replaces vanilla death handling: the body is removed when deathTime reaches 35, leaving
		// that many ticks for the death animation.
		++this.deathTime;
		if (this.deathTime == 35) {
			this.remove(Entity.RemovalReason.KILLED);
		}
	}

	public String getSyncedAnimation() {
		return this.entityData.get(ANIMATION);
	}

	public void setAnimation(String animation) {
		// Sets both the synced request and the local field, so the caller's side plays it at once
		// and clients get it through the synced value.
		this.entityData.set(ANIMATION, animation);
		this.animationprocedure = animation;
		this.procedureControllerRequester = "";
	}

	public void applySyncedControllerAnimations() {
	}

	public void setControllerAnimation(String control, String animation) {
		// Any non-blank control name takes the same default branch. An "empty" request from a
		// controller other than the last requester is ignored, so one source cannot cancel
		// another's animation.
		if (control != null && !control.isBlank()) {
			switch (control) {
				default -> {
					if ("empty".equals(animation) && !control.equals(this.procedureControllerRequester))
						return;
					this.setAnimation(animation);
					this.procedureControllerRequester = control;
					return;
				}
			}
		}
		// A null or blank control goes straight to setAnimation, which also clears the stored
		// requester.
		this.setAnimation(animation);
	}

	public String getControllerAnimation(String control) {
		// All controller names read the single shared animationprocedure field.
		if (control != null && !control.isBlank()) {
			switch (control) {
				default -> {
					return this.animationprocedure;
				}
			}
		}
		return this.animationprocedure;
	}

	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		// In preview mode only the preview controller is added, or none for a static preview, so
		// the movement, attacking and procedure predicates never run.
		if (this.geckoPreviewActive()) {
			if (!this.geckoPreviewStatic())
				data.add(new TransitionAnimationController<>("preview", 0, event -> event.setAndContinue(
						this.geckoPreviewOneShot
								? RawAnimation.begin().thenPlayAndHold(this.geckoPreviewAnimation)
								: RawAnimation.begin().thenLoop(this.geckoPreviewAnimation))));
			return;
		}
		// All three normal controllers use a 10-tick transition and share one particle keyframe
		// handler.
		data.add(new TransitionAnimationController<>("movement", 10, this::movementPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new TransitionAnimationController<>("attacking", 10, this::attackingPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new TransitionAnimationController<>("procedure", 10, this::procedurePredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
	}

	/**
	 * Static and shared by all instances, hence a concurrent set; add returns true only the first
	 * time, so each bad effect id is logged once.
	 */
	private static final Set<String> UNKNOWN_PARTICLE_EFFECTS = ConcurrentHashMap.newKeySet();

	private void spawnKeyframeParticle(KeyFrameEvent<SpiderInfestorEntity, ParticleKeyframeData> event) {
		// Only ids naming a SimpleParticleType spawn anything, at mid-height of the bounding box
		// with zero velocity.
		String effect = ((ParticleKeyframeData) event.keyframeData()).getEffect();
		Identifier id = Identifier.tryParse(effect);
		if (id != null && BuiltInRegistries.PARTICLE_TYPE.getValue(id) instanceof SimpleParticleType particle) {
			this.level().addParticle(particle, this.getX(), this.getY() + this.getBbHeight() * 0.5, this.getZ(), 0.0D, 0.0D, 0.0D);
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
		// Clients resolve the hitbox from the synced id and ignore anything removed or of another
		// type; the server returns its own field.
		if (this.level().isClientSide()) {
			Entity entity = this.level().getEntity(this.entityData.get(net.lanvirel.entity.SpiderInfestorEntity.ULTIMATE_BONUS_ID));
			return entity instanceof net.lanvirel.entity.UltimateBonusHitbox && !entity.isRemoved() ? entity : null;
		}
		return this.bonusAttackHitbox;
	}

	private static final EntityDataAccessor<Integer> ULTIMATE_BONUS_ID = SynchedEntityData.defineId(SpiderInfestorEntity.class,
			EntityDataSerializers.INT);
	private UltimateBonusHitbox bonusAttackHitbox;
	private boolean ultimateForwardingBonusDamage;

	@Override
	public boolean isMultipartEntity() {
		return true;
	}

	@Override
	public UltimateBonusHitbox[] getParts() {
		UltimateBonusHitbox part = this.bonusAttackHitbox;
		if (this.level().isClientSide()) {
			Entity entity = this.level().getEntity(this.entityData.get(net.lanvirel.entity.SpiderInfestorEntity.ULTIMATE_BONUS_ID));
			part = entity instanceof net.lanvirel.entity.UltimateBonusHitbox hitbox ? hitbox : null;
		}
		return part == null || part.isRemoved() ? new net.lanvirel.entity.UltimateBonusHitbox[0]
				: new net.lanvirel.entity.UltimateBonusHitbox[]{part};
	}

	@Override
	public void tick() {
		// After the normal tick the server replaces a missing or removed hitbox with a new 3 by 3
		// one. The field and synced id change only if the world accepts the entity, and
		// followParent then keeps it on this mob each tick.
		super.tick();
		if (this.level() instanceof ServerLevel level && this.isAlive() && !this.isRemoved()) {
			if (this.bonusAttackHitbox == null || this.bonusAttackHitbox.isRemoved()) {
				UltimateBonusHitbox part = new net.lanvirel.entity.UltimateBonusHitbox(this, 3.0F, 3.0F, 0.0F,
						0.0F, 0.0F);
				if (level.addFreshEntity(part)) {
					this.bonusAttackHitbox = part;
					this.entityData.set(net.lanvirel.entity.SpiderInfestorEntity.ULTIMATE_BONUS_ID, part.getId());
				}
			}
			if (this.bonusAttackHitbox != null)
				this.bonusAttackHitbox.followParent();
		}
	}

	@Override
	public void remove(Entity.RemovalReason reason) {
		// The hitbox is discarded first so it does not outlive its parent whatever the removal
		// reason.
		if (this.bonusAttackHitbox != null)
			this.bonusAttackHitbox.discard();
		super.remove(reason);
	}

	@Override
	public boolean ultimateHurtBonus(ServerLevel level, DamageSource source, float amount) {
		// The flag is set while a hit forwarded from the bonus hitbox is processed and restored in
		// finally, so nested or throwing calls leave the outer value intact. The attacker is
		// credited only for a hit that landed with a positive amount.
		boolean previous = this.ultimateForwardingBonusDamage;
		this.ultimateForwardingBonusDamage = true;
		try {
			boolean hit = this.hurtServer(level, source, amount);
			if (hit && amount > 0.0F && source.getEntity() instanceof LivingEntity attacker && attacker != this)
				attacker.setLastHurtMob(this);
			return hit;
		} finally {
			this.ultimateForwardingBonusDamage = previous;
		}
	}

	private long ultimateVisualYawTick = Long.MIN_VALUE;
	private float ultimateVisualYawPrevious;
	private float ultimateVisualYawCurrent;

	/** Visual body yaw that turns toward yBodyRot at a limited rate per tick. */
	public float ultimateSampleVisualYaw(float partialTick, float entityRenderYaw) {
		// Dead, sleeping or riding entities use the renderer's yaw, and the reset makes the next
		// sample start fresh from that yaw.
		if (!this.isAlive() || this.isSleeping() || this.isPassenger()) {
			this.ultimateVisualYawTick = Long.MIN_VALUE;
			return entityRenderYaw;
		}
		float fallback = Float.isFinite(entityRenderYaw) ? entityRenderYaw : 0.0F;
		long currentTick = this.tickCount;
		long elapsedTicks = currentTick - this.ultimateVisualYawTick;
		float turnSpeed = 180.0F;
		if (!Float.isFinite(turnSpeed) || turnSpeed <= 0.0F)
			turnSpeed = 180.0F;
		// A first sample, or a tick counter that went backwards, starts from the render yaw; a new
		// tick moves the last result into previous. Both cases step one tick only.
		if (this.ultimateVisualYawTick == Long.MIN_VALUE || elapsedTicks < 0L) {
			this.ultimateVisualYawPrevious = Mth.wrapDegrees(fallback);
			elapsedTicks = 1L;
		} else if (elapsedTicks > 0L) {
			this.ultimateVisualYawPrevious = this.ultimateVisualYawCurrent;
			elapsedTicks = 1L;
		}
		// The target is computed once per tick, so several frames in the same tick only
		// interpolate between the same two values.
		if (this.ultimateVisualYawTick != currentTick) {
			float body = this.yBodyRot;
			if (!Float.isFinite(body))
				body = fallback;
			// 180 degrees per second over 20 ticks gives 9 degrees per tick: previous 0 and body
			// 30 give current 9, and a partial tick of 0.5 then returns 4.5.
			float maxStep = (turnSpeed / 20.0F) * (float) elapsedTicks;
			float delta = Mth.wrapDegrees(body - this.ultimateVisualYawPrevious);
			float step = Mth.clamp(delta, -maxStep, maxStep);
			this.ultimateVisualYawCurrent = Mth.wrapDegrees(this.ultimateVisualYawPrevious + step);
			this.ultimateVisualYawTick = currentTick;
		}
		float alpha = Float.isFinite(partialTick) ? partialTick : 0.0F;
		alpha = Mth.clamp(alpha, 0.0F, 1.0F);
		float sampledDelta = Mth.wrapDegrees(this.ultimateVisualYawCurrent - this.ultimateVisualYawPrevious);
		return Mth.wrapDegrees(this.ultimateVisualYawPrevious + sampledDelta * alpha);
	}

	@Override
	public void makeStuckInBlock(BlockState state, Vec3 multiplier) {
		// Cobwebs do not slow this mob; other blocks apply their usual slowdown.
		if (state.getBlock() instanceof WebBlock)
			return;
		super.makeStuckInBlock(state, multiplier);
	}

	private int ultimateDamageTicks(double damage, DamageSource source) {
		// The procedure's duration is rounded and clamped to 0..12000 ticks, e.g. 3.6 becomes 4; a
		// non-finite result falls back to 10.
		Entity sourceentity = source == null ? null : source.getEntity();
		double duration = GlobalDamageImmunityProcedure.execute(this, sourceentity, damage);
		return Double.isFinite(duration) ? (int) Math.max(0L, Math.min(12000L, Math.round(duration)))
				: 10;
	}

	/**
	 * One cooldown window: the game time it ends and the vanilla lastHurt value recorded at the
	 * last hit.
	 */
	private static final class DamageImmunityWindow {
		long expiresAt;
		float lastHit;
	}

	/**
	 * Hits with and without a source entity keep separate cooldowns, so a cooldown started by one
	 * kind does not block the other.
	 */
	private final DamageImmunityWindow sourcedDamageWindow = new DamageImmunityWindow();
	private final DamageImmunityWindow unsourcedDamageWindow = new DamageImmunityWindow();
	private DamageImmunityWindow currentDamageWindow;
	private LivingEntity lastDeadAttackTarget;
	private int deadAttackTargetTicks;

	private boolean ultimateDamageHit(ServerLevel level, DamageSource source, float amount) {
		// Switching windows rebuilds the vanilla timer from that window's remaining ticks plus 10,
		// because vanilla treats a timer above 10 as an active cooldown. For example, 5 ticks left
		// gives 15, while an expired window gives 0.
		DamageImmunityWindow window = source.getEntity() == null ? this.unsourcedDamageWindow
				: this.sourcedDamageWindow;
		DamageImmunityWindow previousWindow = this.currentDamageWindow;
		int previousTimer = this.invulnerableTime;
		float previousHit = this.lastHurt;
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
			// A hit is fresh when no cooldown is active or its type bypasses cooldowns. Only a
			// fresh hit that starts a vanilla cooldown has that cooldown replaced by the
			// procedure's duration: 15 becomes a timer of 25 and an expiry 15 ticks ahead, and 0
			// removes it.
			boolean fresh = before <= 10 || source.is(DamageTypeTags.BYPASSES_COOLDOWN);
			boolean hit = super.hurtServer(level, source, amount);
			if (fresh && this.invulnerableTime > 10 && (hit || this.invulnerableTime != before)) {
				double damage = Math.max(0.0D, (double) healthBefore - this.getHealth());
				int duration = this.ultimateDamageTicks(damage, source);
				this.invulnerableTime = duration == 0 ? 0 : duration + 10;
				window.expiresAt = now + duration;
			}
			window.lastHit = this.lastHurt;
			return hit;
		} finally {
			this.currentDamageWindow = previousWindow;
			// A nested call on the other window puts back the outer window's timer and lastHurt so
			// the outer hit continues unchanged.
			if (previousWindow != null && previousWindow != window) {
				this.invulnerableTime = previousTimer;
				this.lastHurt = previousHit;
			}
		}
	}

	public float ultimateApplyDamageCap(float amount) {
		return this.ultimateApplyDamageCap(amount, null);
	}

	public float ultimateApplyDamageCap(float amount, DamageSource source) {
		// Kill commands and amounts of 1e9 or more pass through uncapped, as do zero, negative,
		// non-finite and fully absorbed amounts.
		if (amount >= 1.0E9F || source != null && source.is(DamageTypes.GENERIC_KILL))
			return amount;
		if (amount <= 0.0F || !Float.isFinite(amount))
			return amount;
		double absorption = Math.max(0.0F, this.getAbsorptionAmount());
		double previousHealthDamage = Math.max(0.0D, amount - absorption);
		if (previousHealthDamage <= 0.0D)
			return amount;
		double cap = 60.0;
		if (!Double.isFinite(cap))
			return amount;
		// Health loss is capped at 60 above absorption: 100 damage with 10 absorption becomes 70,
		// so 10 is absorbed and 60 taken from health.
		return (float) Math.min(amount, Math.max(0.0D, cap) + absorption);
	}

	@Override
	protected float getDamageAfterMagicAbsorb(DamageSource source, float amount) {
		// The cap applies to the amount left after vanilla's armor, enchantment and effect
		// reductions.
		return this.ultimateApplyDamageCap(super.getDamageAfterMagicAbsorb(source, amount), source);
	}

	private void clearInvalidAttackTarget() {
		LivingEntity target = this.getTarget();
		// Creative or spectator players are dropped at once. A dying target is dropped on the
		// third consecutive server tick it is seen dead, and the count restarts when the target
		// changes or is alive.
		if (target instanceof Player player && (player.isCreative() || player.isSpectator())) {
			this.lastDeadAttackTarget = null;
			this.deadAttackTargetTicks = 0;
			this.setTarget(null);
			return;
		}
		if (target == null || !target.isDeadOrDying()) {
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
			this.setTarget(null);
	}
}
