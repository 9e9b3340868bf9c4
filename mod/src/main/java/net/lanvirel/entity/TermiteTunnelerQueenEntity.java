/*
 * A stationary boss creature, animated with GeckoLib, whose AI is switched off and which never
 * despawns. It ignores potion, poison, fall and cactus damage. A server boss bar tracks its health
 * and becomes visible once health drops below 95%. Tick and death behaviour is passed to external
 * procedures. Animations are driven by a string: setAnimation writes it to synced data and to
 * animationprocedure, and the "procedure" controller plays it once and then resets it, handing
 * control back to the idle loop. Preview mode replaces the normal controllers with a single
 * preview controller, or with none at all.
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
import net.lanvirel.procedures.TermiteTunnelerQueenEntityDiesProcedure;
import net.lanvirel.procedures.TermiteTunnelerQueenOnEntityTickUpdateProcedure;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.throwableitemprojectile.AbstractThrownPotion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

public class TermiteTunnelerQueenEntity extends PathfinderMob implements GeckoPreviewEntity, GeoEntity, IdleAnimationAccess {
	@Override
	public String geckoIdleAnimationName() {
		// The same looping animation name is played by movementPredicate while no procedure
		// animation is set.
		return "animation.termite.queen";
	}

	/**
	 * When true, the preview controller plays the animation once and holds its last frame. When
	 * false, it loops the animation.
	 */
	private boolean geckoPreviewOneShot;

	@Override
	public void geckoSetPreviewOneShot(boolean geckoPreviewOneShot) {
		this.geckoPreviewOneShot = geckoPreviewOneShot;
	}
	/**
	 * Null means preview is off. An empty string means a static preview with no controller. Any
	 * other value is the animation that the preview controller plays.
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
	public void geckoPreviewConfigure(String animationName) {
		// A null name is mapped to "" so that configuring always turns preview on, falling back to
		// a static preview.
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

	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.defineId(TermiteTunnelerQueenEntity.class,EntityDataSerializers.BOOLEAN);
	/**
	 * Synced animation name, saved under "AnimationProcedure". setAnimation keeps it in step with
	 * animationprocedure.
	 */
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.defineId(TermiteTunnelerQueenEntity.class, EntityDataSerializers.STRING);
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.defineId(TermiteTunnelerQueenEntity.class, EntityDataSerializers.STRING);
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	private boolean swinging;
	private boolean lastloop;
	private long lastSwing;
	/**
	 * "empty" lets the movement controller loop the idle animation. Any other value is played once
	 * by the procedure controller, which then sets this back to "empty".
	 */
	public String animationprocedure = "empty";
	/**
	 * Name of the controller that last set an animation through setControllerAnimation. Only this
	 * controller may clear the animation with "empty".
	 */
	private String procedureControllerRequester = "";
	/**
	 * The boss bar starts with a random UUID and the coloured display name. baseTick refreshes its
	 * name, visibility and progress every server tick.
	 */
	private final ServerBossEvent bossInfo = new ServerBossEvent(Mth.createInsecureUUID(this.random), this.ultimateBossBarName(),
			BossEvent.BossBarColor.YELLOW, BossEvent.BossBarOverlay.PROGRESS);

	/**
	 * Compares the position with the previous tick's position and counts only horizontal movement,
	 * since requireVerticalMotion is false.
	 */
	private boolean ultimateAnimationMoving(boolean vanillaFallback) {
		return ultimateActualMotion(vanillaFallback,
				this.getX() - this.xo,
				this.getY() - this.yo,
				this.getZ() - this.zo,
				false);
	}

	/**
	 * Non-finite deltas count as no motion. The threshold is a squared distance: dx=0.001, dz=0
	 * gives 1.0E-6, which is not moving, while dx=0.002 gives 4.0E-6, which is moving.
	 */
	private static boolean ultimateActualMotion(boolean vanillaFallback, double dx, double dy, double dz,
			boolean requireVerticalMotion) {
		if (!Double.isFinite(dx) || !Double.isFinite(dy) || !Double.isFinite(dz))
			return false;
		double horizontalSq = dx * dx + dz * dz;
		double movementSq = horizontalSq + (requireVerticalMotion ? dy * dy : 0.0D);
		return movementSq > 1.0E-6D;
	}

	public TermiteTunnelerQueenEntity(EntityType<TermiteTunnelerQueenEntity> type, Level world) {
		super(type, world);
		xpReward = 8;
		// Together with setPersistenceRequired and removeWhenFarAway returning false, this keeps
		// the entity in place and in the world.
		setNoAi(true);
		this.setPersistenceRequired();
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(SHOOT, false);
		builder.define(ANIMATION, "undefined");
		builder.define(TEXTURE, "termitequeen");
	}

	public void setTexture(String texture) {
		entityData.set(TEXTURE, texture);
	}

	public String getTexture() {
		return entityData.get(TEXTURE);
	}

	@Override
	public boolean removeWhenFarAway(double distanceToClosestPlayer) {
		return false;
	}

	@Override
    protected Vec3 getPassengerAttachmentPoint(Entity entity, EntityDimensions dimensions, float partialTick) {
        // Lowers the rider seat by 0.4 blocks from the vanilla attachment point.
        return super.getPassengerAttachmentPoint(entity, dimensions, partialTick).add(0F, -0.4000000059604645F, 0F);
    }

	public SoundEvent getAmbientSound() {
		// The sound is looked up by id in the registry on every call.
		return BuiltInRegistries.SOUND_EVENT
				.getValue(Identifier.parse("lanvirel:creepy_arthropod_large"));
	}

	public SoundEvent getDeathSound() {
		return BuiltInRegistries.SOUND_EVENT
				.getValue(Identifier.parse("entity.generic.death"));
	}

	@Override
	public boolean hurtServer(ServerLevel level, DamageSource damagesource, float amount) {
		// Returning false cancels the hit before any vanilla damage handling. This covers thrown
		// potions, lingering clouds and NeoForge poison damage.
		if (damagesource.getDirectEntity() instanceof AbstractThrownPotion
				|| damagesource.getDirectEntity() instanceof AreaEffectCloud
				|| damagesource.typeHolder().is(NeoForgeMod.POISON_DAMAGE))
			return false;
		if (damagesource.is(DamageTypes.FALL))
			return false;
		if (damagesource.is(DamageTypes.CACTUS))
			return false;
		return super.hurtServer(level, damagesource, amount);
	}

	@Override
	public void die(DamageSource source) {
		super.die(source);
		// The death procedure runs after vanilla death handling, at the entity's current position.
		TermiteTunnelerQueenEntityDiesProcedure.execute(this.level(),this.getX(),this.getY(),this.getZ(),this);
	}

	@Override
	public void addAdditionalSaveData(ValueOutput valueOutput) {
		super.addAdditionalSaveData(valueOutput);
		valueOutput.putString("Texture", this.getTexture());
		valueOutput.putString("AnimationProcedure", entityData.get(ANIMATION));
	}

	@Override
	public void readAdditionalSaveData(ValueInput valueInput) {
		super.readAdditionalSaveData(valueInput);
		// The fallback values match the defaults in defineSynchedData, so older saves without
		// these keys load the default texture and animation.
		this.setTexture(valueInput.getStringOr("Texture", "termitequeen"));
		this.entityData.set(ANIMATION, valueInput.getStringOr("AnimationProcedure", "undefined"));
	}

	@Override
    public void baseTick() {
        if (!this.level().isClientSide()) {
			// Invalid targets are dropped before the vanilla tick runs, so the tick never acts on
			// them.
			this.clearInvalidAttackTarget();
		}
        super.baseTick();
        if (!this.level().isClientSide()) {
            this.bossInfo.setName(this.ultimateBossBarName());
            this.bossInfo.setVisible(this.ultimateBossBarVisible());
            // Guards against a zero max health. For example, 175 of 350 health gives progress 0.5.
            this.bossInfo.setProgress(this.getMaxHealth() > 0.0F ? this.getHealth() / this.getMaxHealth() : 0.0F);
        }
        // Runs every tick on both client and server. refreshDimensions then recomputes the
        // bounding box from getDefaultDimensions.
        TermiteTunnelerQueenOnEntityTickUpdateProcedure.execute(this.level(),this.getX(),this.getY(),this.getZ(),this);
        this.refreshDimensions();
    }

	@Override
	public EntityDimensions getDefaultDimensions(Pose pose) {
		// The bounding box is 1.4 times the entity type's base size in every pose.
		return super.getDefaultDimensions(pose).scale((float) 1.4);
	}

	@Override
	public boolean isPushable() {
		// Together with the empty doPush and pushEntities, the queen neither gets pushed nor
		// pushes other entities.
		return false;
	}

	@Override
	protected void doPush(Entity entityIn) {
	}

	@Override
	protected void pushEntities() {
	}

	@Override
	public void startSeenByPlayer(ServerPlayer player) {
		super.startSeenByPlayer(player);
		// Visibility is refreshed before the player is added, so a newly tracking player sees the
		// bar in its current state.
		this.bossInfo.setVisible(this.ultimateBossBarVisible());
		this.bossInfo.addPlayer(player);
	}

	@Override
	public void stopSeenByPlayer(ServerPlayer player) {
		super.stopSeenByPlayer(player);
		this.bossInfo.removePlayer(player);
	}

    @Override
    public void customServerAiStep(ServerLevel serverLevel) {
		super.customServerAiStep(serverLevel);

        // Update boss bar progress
		bossInfo.setProgress(getHealth() / getMaxHealth());
	}

	@Override
	public void aiStep() {
		super.aiStep();
		this.updateSwingTime();
	}

	public static void init(RegisterSpawnPlacementsEvent event) {
	}

	public static AttributeSupplier.Builder createAttributes() {
		AttributeSupplier.Builder builder = Mob.createMobAttributes();
		builder = builder.add(Attributes.MOVEMENT_SPEED, 0.25);
		// A max health of 350 combined with knockback resistance 1 means hits never knock the
		// queen back.
		builder = builder.add(Attributes.MAX_HEALTH, 350);
		builder = builder.add(Attributes.ARMOR, 5);
		builder = builder.add(Attributes.ATTACK_DAMAGE, 9);
		builder = builder.add(Attributes.FOLLOW_RANGE, 50);
		builder = builder.add(Attributes.TEMPT_RANGE, 10);
		builder = builder.add(Attributes.STEP_HEIGHT, 0.6);
		builder = builder.add(Attributes.KNOCKBACK_RESISTANCE, 1);
		builder = builder.add(Attributes.ATTACK_KNOCKBACK, 0.2);
		return builder;
	}

	/**
	 * Stops whenever a procedure animation is set, so the procedure controller drives the bones
	 * without the idle loop competing.
	 */
	private PlayState movementPredicate(AnimationTest<TermiteTunnelerQueenEntity> event) {
				if (this.animationprocedure.equals("empty")) {
			return event.setAndContinue(RawAnimation.begin().thenLoop("animation.termite.queen"));
		}
		return PlayState.STOP;
	}
	/**
	 * The last animation the procedure controller started. It tells a new request apart from one
	 * already playing.
	 */
	String prevAnim = "empty";

	/**
	 * When a new name appears, it is started once and remembered. On later ticks with the same
	 * name, the controller waits for it to finish and then resets both fields to "empty", which
	 * restarts the idle loop. For example, setAnimation("roar") plays on the first tick, continues
	 * until done, then stops.
	 */
	private PlayState procedurePredicate(AnimationTest<TermiteTunnelerQueenEntity> event) {
		if (animationprocedure.equals("empty")) {
			prevAnim = "empty";
			return PlayState.STOP;
		}

		if (!animationprocedure.equals(prevAnim)) {
			TransitionAnimationController.play(event.controller(), RawAnimation.begin().thenPlay(animationprocedure));
			prevAnim = animationprocedure;
		} else {
			if (hasPlayOnceAnimationFinished(event.controller())) {
				this.animationprocedure = "empty";
				this.prevAnim = "empty";
				return PlayState.STOP;
			}
		}
		return PlayState.CONTINUE;
	}

	/**
	 * Finished either when the controller says so, or when its current point has finished and no
	 * bones are still animating.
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
		// A DEFAULT loop type defers to the animation's own loop type. Hold-on-last-frame and
		// looping animations never count as finished, so they keep playing until a different name
		// replaces them.
		LoopType loopType = point.loopType() == LoopType.DEFAULT ? point.animation().loopType() : point.loopType();
		return loopType != LoopType.HOLD_ON_LAST_FRAME && loopType != LoopType.LOOP;
	}

    @Override
    protected void tickDeath() {
        // Replaces vanilla death handling. The body stays in the world for 100 ticks and is then
        // removed as killed.
        ++this.deathTime;
        if (this.deathTime == 100) {
            remove(Entity.RemovalReason.KILLED);
        }
    }

	public String getSyncedAnimation() {
		return this.entityData.get(ANIMATION);
	}

	/**
	 * Writes the synced value and the local field together, and clears the requester so that any
	 * controller may later reset it.
	 */
	public void setAnimation(String name) {
		this.entityData.set(ANIMATION, name);
		this.animationprocedure = name;
		this.procedureControllerRequester = "";
	}

	public void applySyncedControllerAnimations() {
	}

	/**
	 * A blank controller name sets the animation directly. Otherwise "empty" from a controller
	 * that did not make the last request is ignored. For example, if A sets "roar" and B sends
	 * "empty", B's request is ignored; if A then sends "empty", the animation is cleared.
	 */
	public void setControllerAnimation(String controller, String animationName) {
		if (controller == null || controller.isBlank()) {
			setAnimation(animationName);
			return;
		}
		switch (controller) {
			default -> {
				if ("empty".equals(animationName) && !controller.equals(this.procedureControllerRequester))
					return;
				setAnimation(animationName);
				this.procedureControllerRequester = controller;
			}
		}
	}

	/**
	 * Every controller name, including blank, reads the same single animation field.
	 */
	public String getControllerAnimation(String controller) {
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
		// A static preview registers no controllers, so the model stays unanimated.
		if (geckoPreviewActive()) {
			if (!geckoPreviewStatic())
				data.add(new TransitionAnimationController<>("preview", 0, event -> event.setAndContinue(geckoPreviewOneShot
								? RawAnimation.begin().thenPlayAndHold(geckoPreviewAnimation)
								: RawAnimation.begin().thenLoop(geckoPreviewAnimation))));
			return;
		}
		// Both controllers share the keyframe particle handler, so particle keyframes in either
		// animation spawn particles.
		data.add(new TransitionAnimationController<>("movement", 1, this::movementPredicate)
				.setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(
				new TransitionAnimationController<>("procedure", 1, this::procedurePredicate)
						.setParticleKeyframeHandler(this::spawnKeyframeParticle));
	}

	/**
	 * Shared by all instances, so each unknown effect string is logged only once per run.
	 */
	private static final Set<String> UNKNOWN_PARTICLE_EFFECTS = ConcurrentHashMap.newKeySet();
	private LivingEntity lastDeadAttackTarget;
	private int deadAttackTargetTicks;

	private void spawnKeyframeParticle(KeyFrameEvent<TermiteTunnelerQueenEntity, ParticleKeyframeData> event) {
		String effect = event.keyframeData().getEffect();
		Identifier particleId = Identifier.tryParse(effect);
		// Only simple particle types are spawned, at half the entity's height with zero velocity.
		// Other ids fall through to the warning branch.
		if (particleId != null && BuiltInRegistries.PARTICLE_TYPE.getValue(particleId) instanceof SimpleParticleType particle) {
			this.level().addParticle(particle, this.getX(), this.getY() + this.getBbHeight() * 0.5, this.getZ(), 0, 0, 0);
		} else if (UNKNOWN_PARTICLE_EFFECTS.add(effect)) {
			LanvirelMod.LOGGER.warn("Particle keyframe effect \"{}\" in TermiteTunnelerQueen animations is not a registered particle id, so nothing is spawned", effect);
		}
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}

	private boolean ultimateBossBarVisible() {
		// For 350 max health, the bar appears once health falls below 332.5.
		return this.getMaxHealth() > 0.0F && this.getHealth() < this.getMaxHealth() * 95.0F / 100.0D;
	}

	private Component ultimateBossBarName() {
		return this.ultimateBossColour(this.getDisplayName());
	}

	/**
	 * Colours a copy of the component, then recursively replaces each sibling in the copy with a
	 * recoloured copy, so every nested part gets the same colour.
	 */
	private MutableComponent ultimateBossColour(Component original) {
		MutableComponent coloured = original.copy();
		coloured.setStyle(coloured.getStyle().withColor(10129001));

		for (int i = 0; i < coloured.getSiblings().size(); i++) {
			coloured.getSiblings().set(i, this.ultimateBossColour(coloured.getSiblings().get(i)));
		}

		return coloured;
	}

	private void clearInvalidAttackTarget() {
		LivingEntity target = this.getTarget();
		// Creative and spectator players are dropped at once, and the dead-target counter is
		// reset.
		if (target instanceof Player player && (player.isCreative() || player.isSpectator())) {
			this.lastDeadAttackTarget = null;
			this.deadAttackTargetTicks = 0;
			this.setTarget(null);
			return;
		}
		// Drop a dying target after it has stayed dead for a few ticks
		if (target != null && target.isDeadOrDying()) {
			// A different dying target restarts the count, so each one gets its own three ticks.
			if (target != this.lastDeadAttackTarget) {
				this.lastDeadAttackTarget = target;
				this.deadAttackTargetTicks = 0;
			}
			if (this.deadAttackTargetTicks < 3)
				this.deadAttackTargetTicks++;
			// The counter stops at 3. The target is cleared on the third tick it is seen dead (1,
			// 2, 3) and on every tick after that while it is still set.
			if (this.deadAttackTargetTicks >= 3)
				this.setTarget(null);
			return;
		}
		// A live target, or no target, resets the tracking.
		this.lastDeadAttackTarget = null;
		this.deadAttackTargetTicks = 0;
	}
}
