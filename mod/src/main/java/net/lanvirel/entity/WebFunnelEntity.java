/*
 * Defines a GeckoLib-animated monster that has its AI turned off and plays animations on request.
 * setAnimation and setControllerAnimation store a name in animationprocedure and in the synced
 * ANIMATION entry. On each evaluation, the movement controller loops the idle animation while that
 * name is "empty"; otherwise the procedure controller plays the name once and then clears it back
 * to "empty". In baseTick, the server first drops creative, spectator or lingering dead targets;
 * then the superclass tick, the tick procedure and a bounding-box refresh follow. The mob ignores
 * potion, poison, fall and wither damage, is removed after 20 death ticks, and spawns only where
 * the spawn config procedure allows.
 */
package net.lanvirel.entity;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.LoopType;
import com.geckolib.animation.object.PlayState;
import com.geckolib.animation.state.AnimationTest;
import com.geckolib.animation.state.KeyFrameEvent;
import com.geckolib.cache.animation.keyframeevent.ParticleKeyframeData;
import com.geckolib.util.GeckoLibUtil;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.lanvirel.LanvirelMod;
import net.lanvirel.client.animation.TransitionAnimationController;
import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.procedures.FunnelWebOnEntityTickUpdateProcedure;
import net.lanvirel.procedures.LanviRelSpawnConfigProcedure;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.throwableitemprojectile.AbstractThrownPotion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

/**
 * Monster with GeckoLib animations. In preview mode it registers at most one preview controller.
 * Otherwise a "procedure" animation is requested by name and sent to clients as a synced string
 * plus a synced counter.
 */
public class WebFunnelEntity extends Monster implements GeckoPreviewEntity, GeoEntity, IdleAnimationAccess {
	/**
	 * Read only by the preview controller lambda: true plays the preview once and holds it, false
	 * loops it.
	 */
	private boolean geckoPreviewOneShot;
	/**
	 * The movement controller loops this same name through playAnimation.
	 */
	@Override
	public String geckoIdleAnimationName() { return "animation.maggot.idle"; }
	@Override
	public void geckoSetPreviewOneShot(boolean once) { this.geckoPreviewOneShot = once; }
	/**
	 * null means preview is off. An empty string means a static preview with no controller. Any
	 * other value is the preview animation. geckoPreviewConfigure turns null into "", so once it
	 * is called, preview stays active.
	 */
	private String geckoPreviewAnimation = null;
	/**
	 * Stored and handed back by geckoPreviewScale; no other code here reads it.
	 */
	private float geckoPreviewScale = 1.0f;
	@Override
	public void geckoSetPreviewScale(float scale) { this.geckoPreviewScale = scale; }
	public float geckoPreviewScale() { return this.geckoPreviewScale; }
	@Override
	public void geckoPreviewConfigure(String animation) { this.geckoPreviewAnimation = animation == null ? "" : animation; }
	@Override
	public boolean geckoPreviewActive() { return this.geckoPreviewAnimation != null; }
	@Override
	public boolean geckoPreviewStatic() { return "".equals(this.geckoPreviewAnimation); }
	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.defineId(WebFunnelEntity.class, EntityDataSerializers.BOOLEAN);
	/**
	 * Written only through setAnimation, where it always mirrors animationprocedure. Its
	 * "undefined" default is one of the values setAnimation maps to "empty".
	 */
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.defineId(WebFunnelEntity.class, EntityDataSerializers.STRING);
	/**
	 * Starts as "invisible", which is also the fallback when a save has no Texture key.
	 */
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.defineId(WebFunnelEntity.class, EntityDataSerializers.STRING);
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	/**
	 * Local, unsynced request that both predicates read on each evaluation; "empty" means no
	 * procedure animation.
	 */
	public String animationprocedure = "empty";
	private boolean ultimateAnimationMoving(boolean reported) {
		return ultimateActualMotion(reported, this.getX() - this.xo, this.getY() - this.yo, this.getZ() - this.zo, false);
	}
	/**
	 * Vertical motion counts only when climbing. NaN or infinite deltas mean not moving. Example:
	 * dx=0.001, dz=0 gives exactly 1.0E-6, which is not above the threshold, so the entity is not
	 * moving.
	 */
	private static boolean ultimateActualMotion(boolean reported, double dx, double dy, double dz, boolean climbing) {
		// Moving when the real displacement since the last tick is above a small threshold.
		return Double.isFinite(dx) && Double.isFinite(dy) && Double.isFinite(dz) && dx * dx + dz * dz + (climbing ? dy * dy : 0.0) > 1.0E-6;
	}

	public WebFunnelEntity(EntityType<WebFunnelEntity> type, Level world) {
		super(type, world);
		// No experience is dropped when the mob is killed.
		xpReward = 0;
		// Turns off the mob's own AI.
		setNoAi(true);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(SHOOT, false);
		builder.define(ANIMATION, "undefined");
		builder.define(TEXTURE, "invisible");
	}

	public void setTexture(String texture) {
		this.entityData.set(TEXTURE, texture);
	}

	public String getTexture() {
		return this.entityData.get(TEXTURE);
	}

	/**
	 * REPLACE overrides any spawn predicate registered earlier for WEB_FUNNEL. Placement is on the
	 * ground at the MOTION_BLOCKING_NO_LEAVES height, and the yes or no answer comes entirely from
	 * LanviRelSpawnConfigProcedure with the block coordinates.
	 */
	public static void init(RegisterSpawnPlacementsEvent event) {
		event.register(LanvirelModEntities.WEB_FUNNEL.get(), SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
				(entityType, world, reason, pos, random) -> {
					int x = pos.getX();
					int y = pos.getY();
					int z = pos.getZ();
					return LanviRelSpawnConfigProcedure.execute(world, x, y, z);
				}, RegisterSpawnPlacementsEvent.Operation.REPLACE);
	}

	public static AttributeSupplier.Builder createAttributes() {
		AttributeSupplier.Builder builder = Mob.createMobAttributes();
		builder = builder.add(Attributes.MOVEMENT_SPEED, 0.3);
		builder = builder.add(Attributes.MAX_HEALTH, 100);
		builder = builder.add(Attributes.ARMOR, 0);
		builder = builder.add(Attributes.ATTACK_DAMAGE, 3);
		builder = builder.add(Attributes.FOLLOW_RANGE, 50);
		// Knockback resistance is a ranged attribute capped at 1, so 100 is held at full
		// resistance.
		builder = builder.add(Attributes.KNOCKBACK_RESISTANCE, 100);
		builder = builder.add(Attributes.STEP_HEIGHT, 0.6);
		return builder;
	}
	/**
	 * Last counter value this instance applied. Only inequality is compared, so the counter still
	 * works if it wraps past Integer.MAX_VALUE.
	 */
	/**
	 * MIN_VALUE means no request yet. The check in setAnimation tests it before subtracting, so
	 * the first request is never treated as a duplicate and the subtraction never overflows.
	 */
	private int lastAnimationRequestTick = Integer.MIN_VALUE;

	public void setAnimation(String animname) {
		this.procedureControllerRequester = "";
		// "empty" is the no-procedure value. null, blank and "undefined" all map to it.
		if (animname == null || animname.isBlank()
		 || animname.equals("undefined"))
			animname = "empty";
		// Example: "bite" is requested at tickCount 100 and again at 101, giving 101 - 100 = 1, so
		// the second call only moves the stamp to 101. A request at 103 (a gap of 2) restarts the
		// animation, as does any repeat after the predicate has cleared animationprocedure to
		// "empty".
		if (animname.equals(this.animationprocedure) && this.lastAnimationRequestTick != Integer.MIN_VALUE
		 && this.tickCount - this.lastAnimationRequestTick <= 1) {
			this.lastAnimationRequestTick = this.tickCount;
			return;
		}
		this.lastAnimationRequestTick = this.tickCount;
		this.animationprocedure = animname;
		// Resetting prevAnim makes procedurePredicate treat even the same name as new, so a
		// restarted request plays from its start.
		this.prevAnim = "empty";
		this.entityData.set(ANIMATION, animname);
		// ANIMATION is written before the counter, so a client that sees the new counter reads the
		// new name.
	}
	public void applySyncedControllerAnimations() {
			// no named controllers in this model
	}
	/**
	 * A named controller may clear with "empty" only while it owns the current animation. A null
	 * or blank controller may always clear. Ownership is recorded after setAnimation, because
	 * setAnimation resets it.
	 */
	public void setControllerAnimation(String controller, String animation) {
		if (animation == null || animation.isBlank())
			animation = "empty";
		// The switch has only a default branch, so every controller name, with null treated as "",
		// follows the same path.
		switch (controller == null ? "" : controller) {
			default -> {
					// Example: controller "jaw" sets "bite" and becomes owner. An "empty" from
					// "legs" is then ignored, while an "empty" from "jaw" clears the request.
					if ("empty".equals(animation) && controller != null && !controller.isBlank()
					 && !controller.equals(this.procedureControllerRequester))
						return;
					this.setAnimation(animation);
					this.procedureControllerRequester = controller == null ? "" : controller;
				}
		}
	}
	/**
	 * Holds the owning controller name, or "" when there is none. With "", an "empty" from a named
	 * controller is ignored, because no named controller equals "".
	 */
	private String procedureControllerRequester = "";
	/**
	 * The movement controller loops the idle animation only while no procedure animation is
	 * requested.
	 */
	private PlayState movementPredicate(AnimationTest<WebFunnelEntity> event) {
		if (!animationprocedure.equals("empty")) {
			return PlayState.STOP;
		}
		// The loop is issued again on every evaluation while no procedure animation is requested.
		playAnimation(event.controller(), "animation.maggot.idle", "LOOP");
		return PlayState.CONTINUE;
	}
	
	/**
	 * Unrecognised play modes play once.
	 */
	private void playAnimation(AnimationController<?> controller, String animation, String playMode) {
		RawAnimation rawAnimation;
		switch (playMode) {
			case "LOOP":
				rawAnimation = RawAnimation.begin().thenLoop(animation);
				break;
			case "HOLD":
				rawAnimation = RawAnimation.begin().thenPlayAndHold(animation);
				break;
			// thenPlay leaves the loop type as DEFAULT, which uses the loop setting stored with
			// the animation itself.
			case "DEFAULT":
				rawAnimation = RawAnimation.begin().thenPlay(animation);
				break;
			default:
				rawAnimation = RawAnimation.begin().then(animation, LoopType.PLAY_ONCE);
		}
		controller.setAnimation(rawAnimation);
	}
	/**
	 * Uses only the controller's finished flag; unlike the check elsewhere, it does not inspect
	 * the loop type.
	 */
	private static boolean animationFinished(AnimationController<?> controller) {
		return controller.hasAnimationFinished();
	}
	/**
	 * Runs before every new procedure animation and whenever the request clears, so each new name
	 * starts on a stopped, reset controller.
	 */
	private static void resetController(AnimationController<?> controller) {
		controller.stop();
		controller.forceAnimationReset();
	}
	/**
	 * Holds the name the procedure controller last started; it is set back to "empty" whenever the
	 * request clears or setAnimation runs.
	 */
	private String prevAnim = "empty";
	/**
	 * A new name resets the controller and plays once. The same name continues until it finishes,
	 * then clears the request.
	 */
	private PlayState procedurePredicate(AnimationTest<WebFunnelEntity> event) {
		String procedure = animationprocedure;
		if (procedure.equals("empty")) {
			// While nothing is requested, the controller is stopped and reset on every evaluation.
			prevAnim = "empty";
			resetController(event.controller());
			return PlayState.STOP;
		}
		// Example: with prevAnim "empty" and a request for "bite", the controller resets, starts
		// "bite" with DEFAULT looping and records prevAnim "bite". Later evaluations with "bite"
		// fall through to the finished check.
		if (!procedure.equals(prevAnim)) {
			resetController(event.controller());
			playAnimation(event.controller(), procedure, "DEFAULT");
			prevAnim = procedure;
			return PlayState.CONTINUE;
		}
		if (animationFinished(event.controller())) {
			// Animation finished: clear the request so the movement controller takes over again.
			this.animationprocedure = "empty";
			prevAnim = "empty";
			resetController(event.controller());
			return PlayState.STOP;
		}
		return PlayState.CONTINUE;
	}
	@Override
	public void baseTick() {
		// Server only. Target cleanup runs before the superclass tick, so this tick's logic does
		// not act on a dropped target.
		if (!this.level().isClientSide())
			this.clearInvalidAttackTarget();
		super.baseTick();
		// Client only. The synced animation is applied after the superclass tick.
		FunnelWebOnEntityTickUpdateProcedure.execute(this.level(), this.getX(), this.getY(), this.getZ(), this);
		// Recomputes the bounding box every tick from the 0.99-scaled size in
		// getDefaultDimensions.
		this.refreshDimensions();
	}

	@Override
	protected void tickDeath() {
		// Neither the count nor the removal checks the side, so client and server copies each
		// remove themselves.
		++this.deathTime;
		// Uses == so the removal runs exactly once, on the 20th call.
		if (this.deathTime == 20) {
			this.remove(Entity.RemovalReason.KILLED);
		}
	}

	/**
	 * Returns the synced name, which may read "undefined" on a fresh entity even while
	 * animationprocedure reads "empty".
	 */
	public String getSyncedAnimation() {
		return this.entityData.get(ANIMATION);
	}

	@Override
	public void addAdditionalSaveData(ValueOutput compound) {
		super.addAdditionalSaveData(compound);
		compound.putString("Texture", this.getTexture());
		// Saves the synced name, not the local animationprocedure.
		compound.putString("AnimationProcedure", this.entityData.get(ANIMATION));
	}

	@Override
	public void readAdditionalSaveData(ValueInput compound) {
		super.readAdditionalSaveData(compound);
		// The fallbacks are the current values, so missing keys keep the defaults from
		// defineSynchedData.
		this.setTexture(compound.getStringOr("Texture", this.getTexture()));
		// Only the synced entry is restored; animationprocedure stays "empty" until setAnimation
		// is called.
		this.entityData.set(ANIMATION, compound.getStringOr("AnimationProcedure", this.entityData.get(ANIMATION)));
	}


	@Override
	public SoundEvent getDeathSound() {
		// Looks the sound up in the registry by its id on every call.
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("entity.generic.death"));
	}

	@Override
	public boolean hurtServer(ServerLevel level, DamageSource damagesource, float amount) {
		// Hits whose direct source is a thrown potion or an area effect cloud are ignored, as are
		// the three listed damage types.
		if ((damagesource.getDirectEntity() instanceof AbstractThrownPotion) || (damagesource.getDirectEntity() instanceof AreaEffectCloud || damagesource.typeHolder().is(NeoForgeMod.POISON_DAMAGE)))
			return false;
		if (damagesource.is(DamageTypes.FALL))
			return false;
		if (damagesource.is(DamageTypes.WITHER))
			return false;
		if (damagesource.is(DamageTypes.WITHER_SKULL))
			return false;
		return super.hurtServer(level, damagesource, amount);
	}

	@Override
	public EntityDimensions getDefaultDimensions(Pose pose) {
		// The superclass dimensions are scaled by 0.99.
		return super.getDefaultDimensions(pose).scale(0.99f);
	}

	
	/**
	 * Shared by all instances and threads. It records each bad effect string, so the warning is
	 * logged once per string.
	 */
	private static final Set<String> UNKNOWN_PARTICLE_EFFECTS = ConcurrentHashMap.newKeySet();

	/**
	 * Holds the target most recently seen dead or dying, compared by identity to detect a switch
	 * to another target.
	 */
	private LivingEntity lastDeadAttackTarget;
	/**
	 * Counts consecutive server ticks with that target dying, from 0 up to 3; reaching 3 clears
	 * the target.
	 */
	private int deadAttackTargetTicks;

	private void spawnKeyframeParticle(KeyFrameEvent<WebFunnelEntity, ParticleKeyframeData> event) {
		// Identifier.tryParse returns null for malformed text instead of throwing, so a bad effect
		// string only leads to the warning below.
		String effect = event.keyframeData().getEffect();
		Identifier particleId = Identifier.tryParse(effect);
		// A null id or a non-simple particle type both fall through to the one-time warning.
		if (particleId != null && BuiltInRegistries.PARTICLE_TYPE.getValue(particleId) instanceof SimpleParticleType particleType) {
			// Spawned at mid-height of the entity with zero velocity.
			this.level().addParticle(
					particleType,
					this.getX(), this.getY() + this.getBbHeight() * 0.5, this.getZ(),
					0.0, 0.0, 0.0
			);
		} else if (UNKNOWN_PARTICLE_EFFECTS.add(effect)) {
			LanvirelMod.LOGGER.warn("Particle keyframe effect \"{}\" in WebFunnel animations is not a registered particle id, so nothing is spawned", effect);
		}
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		// Preview replaces the movement and procedure controllers. A one-shot preview holds its
		// last frame; otherwise the preview loops.
		if (this.geckoPreviewActive()) {
			if (!this.geckoPreviewStatic()) {
				// The lambda reads geckoPreviewOneShot and geckoPreviewAnimation each time it
				// runs, rather than copying them at registration.
				data.add(new TransitionAnimationController<>("preview", 0, event ->
						event.setAndContinue(
								this.geckoPreviewOneShot
										? RawAnimation.begin().thenPlayAndHold(this.geckoPreviewAnimation)
										: RawAnimation.begin().thenLoop(this.geckoPreviewAnimation))));
			}
			return;
		}
		// Both controllers use a 4-tick transition and share the particle handler.
		data.add(new TransitionAnimationController<>("movement", 4, this::movementPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new TransitionAnimationController<>("procedure", 4, this::procedurePredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}

	private void clearInvalidAttackTarget() {
		LivingEntity target = this.getTarget();
		// Creative or spectator player targets are dropped at once, and the tracking is reset.
		if (target instanceof Player player
				&& (player.isCreative() || player.isSpectator())) {
			this.lastDeadAttackTarget = null;
			this.deadAttackTargetTicks = 0;
			this.setTarget(null);
			return;
		}
		// A null or living target resets both fields, so the count only builds over an unbroken
		// run of ticks with a dying target.
		if (target == null || !target.isDeadOrDying()) {
			this.lastDeadAttackTarget = null;
			this.deadAttackTargetTicks = 0;
			return;
		}
		// A different flagged target restarts the count.
		if (target != this.lastDeadAttackTarget) {
			this.lastDeadAttackTarget = target;
			this.deadAttackTargetTicks = 0;
		}
		// The counter stops at 3, so it cannot grow without bound. A target flagged on 3
		// consecutive server ticks is cleared on the third.
		if (this.deadAttackTargetTicks < 3)
			++this.deadAttackTargetTicks;
		// Example: once the third tick clears the target, the next call sees null and resets the
		// fields to null and 0.
		if (this.deadAttackTargetTicks >= 3)
			this.setTarget(null);
	}
}
