/*
 * A hostile GeckoLib-animated monster that hunts players, pufferfish and BloodWormEntity, takes no
 * damage from potions, effect clouds, poison or drowning, and keeps a synced texture and animation
 * name that are saved with the entity. Two controllers run side by side: "movement" loops
 * scurrying or idle while animationprocedure is "empty", and "procedure" plays whatever name
 * setAnimation stored, then hands control back once a play-once clip ends. If
 * geckoPreviewConfigure is called before controllers are registered, a single preview controller
 * replaces both, or none for a static preview. Each server tick drops unsuitable targets before
 * the base tick and the tick procedure run.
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
import net.lanvirel.procedures.SpiderLurkerOnEntityTickUpdateProcedure;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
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
import net.minecraft.world.entity.ai.goal.LeapAtTargetGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.TryFindWaterGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.animal.fish.Pufferfish;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.throwableitemprojectile.AbstractThrownPotion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

public class SpiderLurkerEntity extends Monster implements GeckoPreviewEntity, GeoEntity, IdleAnimationAccess {
	@Override
	public String geckoIdleAnimationName() {
		// The same clip movementPredicate loops while the entity stands still.
		return "animation.spidersea.idle";
	}

	/**
	 * True makes the preview controller play the clip once and hold its last frame instead of
	 * looping it.
	 */
	private boolean geckoPreviewOneShot;

	@Override
	public void geckoSetPreviewOneShot(boolean oneShot) {
		this.geckoPreviewOneShot = oneShot;
	}

	/**
	 * Null means no preview, an empty string means a static preview with no controller, and any
	 * other value is the clip the preview controller plays.
	 */
	private String geckoPreviewAnimation = null;
	private float geckoPreviewScale = 1.0f;

	@Override
	public void geckoSetPreviewScale(float scale) {
		this.geckoPreviewScale = scale;
	}

	public float geckoPreviewScale() {
		return this.geckoPreviewScale;
	}

	@Override
	public void geckoPreviewConfigure(String animationName) {
		// A null name becomes "", so a null request still turns the preview on, as a static pose.
		this.geckoPreviewAnimation = animationName == null ? "" : animationName;
	}

	@Override
	public boolean geckoPreviewActive() {
		return this.geckoPreviewAnimation != null;
	}

	@Override
	public boolean geckoPreviewStatic() {
		return "".equals(this.geckoPreviewAnimation);
	}
	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.defineId(SpiderLurkerEntity.class, EntityDataSerializers.BOOLEAN);
	/**
	 * Saved under "AnimationProcedure"; setAnimation writes it together with the local
	 * animationprocedure field that the controllers read.
	 */
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.defineId(SpiderLurkerEntity.class, EntityDataSerializers.STRING);
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.defineId(SpiderLurkerEntity.class, EntityDataSerializers.STRING);
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	private boolean swinging;
	private boolean lastloop;
	private long lastSwing;
	/**
	 * "empty" means no procedure clip is playing; movementPredicate only animates while this
	 * holds, and procedurePredicate resets it to "empty" when a play-once clip finishes.
	 */
	public String animationprocedure = "empty";
	/**
	 * The controller name that last set the animation through setControllerAnimation; only that
	 * name may clear it with "empty", and setAnimation resets it to "".
	 */
	private String procedureControllerRequester = "";

	private boolean ultimateAnimationMoving(boolean fallback) {
		// Movement is judged from the position change since the previous tick, horizontal only.
		return ultimateActualMotion(fallback, getX() - xo, getY() - yo, getZ() - zo, false);
	}

	/**
	 * Non-finite deltas count as standing still. The threshold applies to the squared distance, so
	 * dx = 0.002 and dz = 0 gives 4e-6 > 1e-6, which counts as moving, while 0.0005 per tick does
	 * not.
	 */
	private static boolean ultimateActualMotion(boolean fallback, double dx, double dy, double dz, boolean includeVertical) {
		if (!Double.isFinite(dx) || !Double.isFinite(dy) || !Double.isFinite(dz))
			return false;
		double sqr = dx * dx + dz * dz + (includeVertical ? dy * dy : 0.0);
		return sqr > 1.0E-6;
	}

	public SpiderLurkerEntity(EntityType<SpiderLurkerEntity> type, Level world) {
		super(type, world);
		xpReward = 3;
		setNoAi(false);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		// These defaults match the fallbacks used in readAdditionalSaveData, so a fresh entity and
		// one loaded without these keys look the same.
		super.defineSynchedData(builder);
		builder.define(SHOOT, false);
		builder.define(ANIMATION, "undefined");
		builder.define(TEXTURE, "seaspider");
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
		// Lower numbers win within each selector: players are preferred over pufferfish, then
		// BloodWormEntity, and retaliation at 6 comes last.
		this.targetSelector.addGoal(1, new NearestAttackableTargetGoal(this, Player.class, true, true));
		this.targetSelector.addGoal(2, new NearestAttackableTargetGoal(this, Pufferfish.class, true, true));
		this.targetSelector.addGoal(3, new NearestAttackableTargetGoal(this, BloodWormEntity.class, true, true));
		this.goalSelector.addGoal(4, new MeleeAttackGoal(this, 1.2, false) {
			@Override
			protected boolean canPerformAttack(LivingEntity entity) {
				// Reach is own width squared plus the target's unsquared width. For example, width
				// 1.4 and target width 0.6 give 1.96 + 0.6 = 2.56, so hits land within 1.6 blocks,
				// and only with line of sight once the attack cooldown allows.
				return this.isTimeToAttack() && this.mob.distanceToSqr(entity) < (double) (this.mob.getBbWidth() * this.mob.getBbWidth() + entity.getBbWidth()) && this.mob.getSensing().hasLineOfSight(entity);
			}
		});
		this.goalSelector.addGoal(5, new LeapAtTargetGoal(this, 0.1f));
		this.targetSelector.addGoal(6, new HurtByTargetGoal(this).setAlertOthers());
		this.goalSelector.addGoal(7, new TryFindWaterGoal(this));
		this.goalSelector.addGoal(8, new RandomStrollGoal(this, 1.0));
		this.goalSelector.addGoal(9, new RandomLookAroundGoal(this));
	}

	@Override
	public SoundEvent getHurtSound(DamageSource ds) {
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("lanvirel:creepy_arthropod"));
	}

	@Override
	public SoundEvent getDeathSound() {
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("entity.spider.death"));
	}

	@Override
	public boolean hurtServer(ServerLevel level, DamageSource damagesource, float amount) {
		// Returning false skips the damage entirely: direct hits from thrown potions or effect
		// clouds, the poison damage type, and drowning.
		if(damagesource.getDirectEntity() instanceof AbstractThrownPotion || damagesource.getDirectEntity() instanceof AreaEffectCloud || damagesource.typeHolder().is(NeoForgeMod.POISON_DAMAGE))
			return false;
		if(damagesource.is(DamageTypes.DROWN)) {
			return false;
		}

		return super.hurtServer(level, damagesource, amount);
	}

	@Override
	public void addAdditionalSaveData(ValueOutput valueOutput) {
		super.addAdditionalSaveData(valueOutput);
		valueOutput.putString("Texture", this.getTexture());
		valueOutput.putString("AnimationProcedure", this.entityData.get(ANIMATION));
	}

	@Override
	public void readAdditionalSaveData(ValueInput valueInput) {
		super.readAdditionalSaveData(valueInput);
		// Missing keys fall back to the same values defineSynchedData uses.
		this.setTexture(valueInput.getStringOr("Texture", "seaspider"));
		this.entityData.set(ANIMATION, valueInput.getStringOr("AnimationProcedure", "undefined"));
	}

	@Override
	public void baseTick() {
		// Runs on the server before super.baseTick, so the rest of the tick and the goals see the
		// cleared target.
		if (!level().isClientSide())
			clearInvalidAttackTarget();
		super.baseTick();
		SpiderLurkerOnEntityTickUpdateProcedure
				.execute(this.level(), this);
		// Recomputes the bounding box each tick from getDefaultDimensions and the current pose.
		this.refreshDimensions();
	}

	@Override
	public EntityDimensions getDefaultDimensions(Pose pose) {
		// The type's normal size scaled by 1.99, so a box 1.0 wide becomes 1.99 wide.
		return super.getDefaultDimensions(pose).scale(1.99f);
	}


	/**
	 * Registers no spawn placement rule for this entity.
	 */
	public static void init(RegisterSpawnPlacementsEvent event) {

	}

	public static AttributeSupplier.Builder createAttributes() {
		AttributeSupplier.Builder builder = Mob.createMobAttributes();
		// The base speed that MeleeAttackGoal's 1.2 modifier multiplies while chasing.
		builder = builder.add(Attributes.MOVEMENT_SPEED, 0.5);
		builder = builder.add(Attributes.MAX_HEALTH, 15);
		builder = builder.add(Attributes.ARMOR, 0);
		builder = builder.add(Attributes.ATTACK_DAMAGE, 4);
		builder = builder.add(Attributes.FOLLOW_RANGE, 30);
		builder = builder.add(Attributes.TEMPT_RANGE, 10);
		builder = builder.add(Attributes.STEP_HEIGHT, 0.6);
		builder = builder.add(Attributes.KNOCKBACK_RESISTANCE, 0.9);
		builder = builder.add(Attributes.ATTACK_KNOCKBACK, 0.2);
		return builder;
	}


	/**
	 * Yields to the procedure controller whenever a procedure clip is set, by stopping instead of
	 * picking scurry or idle.
	 */
	private PlayState movementPredicate(AnimationTest<SpiderLurkerEntity> event) {
		if (this.animationprocedure.equals("empty")) {
			if (this.ultimateAnimationMoving(event.isMoving())) {
				return event.setAndContinue(RawAnimation.begin().thenLoop("animation.spidersea.scurrying"));
			}
			return event.setAndContinue(RawAnimation.begin().thenLoop("animation.spidersea.idle"));
		}
		return PlayState.STOP;
	}

	/**
	 * The procedure name this controller already started, so a new name restarts playback and an
	 * unchanged one is only polled for completion.
	 */
	String prevAnim = "empty";

	/**
	 * Example: setAnimation("bite") makes the next call start "bite" and record it, later calls
	 * poll it, and once a play-once clip ends both fields return to "empty" so movement resumes. A
	 * looping or held clip never clears itself and stays until something sets "empty".
	 */
	private PlayState procedurePredicate(AnimationTest<SpiderLurkerEntity> event) {
		if (this.animationprocedure.equals("empty")) {
			prevAnim = "empty";
			return PlayState.STOP;
		}

		if (!this.animationprocedure.equals(prevAnim)) {
			TransitionAnimationController.play(event.controller(), RawAnimation.begin().thenPlay(this.animationprocedure));
			prevAnim = this.animationprocedure;
		} else {
			if (hasPlayOnceAnimationFinished(event.controller())) {
				this.animationprocedure = "empty";
				prevAnim = "empty";
				return PlayState.STOP;
			}
		}

		return PlayState.CONTINUE;
	}

	/**
	 * A controller counts as finished if it says so, or if its current point has finished and no
	 * bones are still being animated.
	 */
	private static boolean hasAnimationPlaybackFinished(AnimationController<?> controller) {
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
		// DEFAULT defers to the loop type stored in the animation itself. Only clips that neither
		// loop nor hold count as play-once.
		LoopType loopType = point.loopType() == LoopType.DEFAULT ? point.animation().loopType() : point.loopType();
		return loopType != LoopType.HOLD_ON_LAST_FRAME && loopType != LoopType.LOOP;
	}

	@Override
	protected void tickDeath() {
		// Replaces the usual death handling: the body stays for 30 ticks (1.5 seconds at 20 ticks
		// per second) and is then removed as killed.
		++this.deathTime;
		if (this.deathTime == 30) {
			this.remove(Entity.RemovalReason.KILLED);
		}
	}

	public String getSyncedAnimation() {
		return this.entityData.get(ANIMATION);
	}

	public void setAnimation(String animation) {
		// Both the synced value and the local field are set, and the requester is cleared so any
		// controller may clear this animation next.
		this.entityData.set(ANIMATION, animation);
		this.animationprocedure = animation;
		this.procedureControllerRequester = "";
	}

	public void applySyncedControllerAnimations() {
		// Controller-scoped procedures use the same synchronized animation field as global procedures.
	}

	public void setControllerAnimation(String controller, String animation) {
		// A null or blank controller name acts as a plain setAnimation.
		if (controller == null || controller.isBlank()) {
			this.setAnimation(animation);
			return;
		}
		switch (controller) {
			default -> {
				// Every name reaches this branch, so all controllers share one slot. If controller
				// "a" sets "bite", a later "empty" from "b" is ignored and only "a" can clear it.
				// Non-empty names from any controller overwrite it.
				if ("empty".equals(animation) && !controller.equals(this.procedureControllerRequester))
					return;
				this.setAnimation(animation);
				this.procedureControllerRequester = controller;
			}
		}
	}

	public String getControllerAnimation(String controller) {
		// Every controller name reads the same shared field.
		if (controller == null || controller.isBlank())
			return this.animationprocedure;
		switch (controller) {
			default -> {
				return this.animationprocedure;
			}
		}
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		// The preview choice is made once, at registration; changing the preview afterwards does
		// not swap controllers.
		if (geckoPreviewActive()) {
			if (!geckoPreviewStatic())
				data.add(new TransitionAnimationController<>("preview", 0, event -> event.setAndContinue(geckoPreviewOneShot ? RawAnimation.begin().thenPlayAndHold(geckoPreviewAnimation) : RawAnimation.begin().thenLoop(geckoPreviewAnimation))));
			return;
		}
		// Both controllers blend over 5 ticks and send particle keyframes from either clip to
		// spawnKeyframeParticle.
		data.add(new TransitionAnimationController<>("movement", 5, this::movementPredicate)
				.setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new TransitionAnimationController<>("procedure", 5, this::procedurePredicate)
				.setParticleKeyframeHandler(this::spawnKeyframeParticle));
	}

	/**
	 * Shared by all instances and threads; each unrecognised effect string is recorded once, so
	 * its warning is logged only the first time.
	 */
	private static final Set<String> UNKNOWN_PARTICLE_EFFECTS = ConcurrentHashMap.newKeySet();

	private void spawnKeyframeParticle(KeyFrameEvent<SpiderLurkerEntity, ParticleKeyframeData> event) {
		String effect = event.keyframeData().getEffect();
		Identifier particleId = Identifier.tryParse(effect);
		// Only SimpleParticleType particles are spawned, at mid-height with zero velocity; ids
		// that fail to parse, are unregistered, or need extra options fall through to the warning.
		if (particleId != null && BuiltInRegistries.PARTICLE_TYPE.getValue(particleId) instanceof SimpleParticleType particle) {
			this.level().addParticle(particle, this.getX(), this.getY() + this.getBbHeight() * 0.5, this.getZ(), 0.0, 0.0, 0.0);
		} else if (UNKNOWN_PARTICLE_EFFECTS.add(effect)) {
			LanvirelMod.LOGGER.warn("Particle keyframe effect \"{}\" in SpiderLurker animations is not a registered particle id, so nothing is spawned", effect);
		}
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}

	// Body yaw for rendering, turned toward yBodyRot at a limited rate per tick.
	private long ultimateVisualYawTick = Long.MIN_VALUE;

	/**
	 * Yaw at the start of the current tick; rendering interpolates from here toward
	 * ultimateVisualYawCurrent.
	 */
	private float ultimateVisualYawPrevious;

	private float ultimateVisualYawCurrent;

	/**
	 * The first call, or a call after a reset or a backward tickCount, starts from the fallback
	 * yaw. Each new tick moves current toward yBodyRot by at most 180 / 20 = 9 degrees. Example:
	 * previous 0 and yBodyRot 30 give current 9, and partialTick 0.5 returns 4.5. Dead, sleeping
	 * or riding entities reset and return the fallback.
	 */
	public float ultimateSampleVisualYaw(float partialTick, float fallbackBodyYaw) {
		if (!this.isAlive() || this.isSleeping() || this.isPassenger()) {
			this.ultimateVisualYawTick = Long.MIN_VALUE;
			return fallbackBodyYaw;
		}
		float fallback = Float.isFinite(fallbackBodyYaw) ? fallbackBodyYaw : 0.0F;
		long tick = this.tickCount;
		long dt = tick - this.ultimateVisualYawTick;
		float turnDegreesPerSecond = 180.0f;
		if (!Float.isFinite(turnDegreesPerSecond) || turnDegreesPerSecond <= 0.0F)
			turnDegreesPerSecond = 180.0f;
		boolean primed = this.ultimateVisualYawTick != Long.MIN_VALUE && dt >= 0L;
		if (!primed) {
			this.ultimateVisualYawPrevious = Mth.wrapDegrees(fallback);
			dt = 1L;
		} else if (dt > 0L) {
			this.ultimateVisualYawPrevious = this.ultimateVisualYawCurrent;
			dt = 1L;
		}
		if (this.ultimateVisualYawTick != tick) {
			float desired = this.yBodyRot;
			if (!Float.isFinite(desired))
				desired = fallback;
			float maxStep = turnDegreesPerSecond / 20.0f * dt;
			float delta = Mth.clamp(Mth.wrapDegrees(desired - this.ultimateVisualYawPrevious), -maxStep, maxStep);
			this.ultimateVisualYawCurrent = Mth.wrapDegrees(this.ultimateVisualYawPrevious + delta);
			this.ultimateVisualYawTick = tick;
		}
		float alpha = Float.isFinite(partialTick) ? partialTick : 0.0F;
		// Wrapping the difference takes the short way across ±180: previous 170 and current -175
		// differ by 15, so halfway returns 177.5.
		return Mth.wrapDegrees(this.ultimateVisualYawPrevious + Mth.wrapDegrees(this.ultimateVisualYawCurrent - this.ultimateVisualYawPrevious) * Mth.clamp(alpha, 0.0F, 1.0F));
	}

	/**
	 * The dead target being counted, so a different dead target restarts the count at zero.
	 */
	private LivingEntity lastDeadAttackTarget;
	private int deadAttackTargetTicks;

	/**
	 * Creative or spectator players are dropped at once. A dead or dying target is dropped on the
	 * third consecutive tick it is seen so, and a live target or no target resets the counter.
	 */
	private void clearInvalidAttackTarget() {
		LivingEntity target = this.getTarget();
		if (target instanceof Player player && (player.isCreative() || player.isSpectator())) {
			this.lastDeadAttackTarget = null;
			this.deadAttackTargetTicks = 0;
			this.setTarget(null);
			return;
		}
		if (target != null && target.isDeadOrDying()) {
			if (target != this.lastDeadAttackTarget) {
				this.lastDeadAttackTarget = target;
				this.deadAttackTargetTicks = 0;
			}
			if (this.deadAttackTargetTicks < 3)
				this.deadAttackTargetTicks++;
			if (this.deadAttackTargetTicks >= 3)
				this.setTarget(null);
			return;
		}
		this.lastDeadAttackTarget = null;
		this.deadAttackTargetTicks = 0;
	}

}
