/*
 * A stationary web monster that spawns with AI switched off and gravity forced off, ignores
 * potion, poison, lightning, wither and a few other damage sources, and drops a cobweb when
 * killed. Animation requests go through setControllerAnimation into setAnimation, which writes
 * both the local animationprocedure field and the synced ANIMATION value. The procedure controller
 * plays any name other than "empty" once and then clears the local field, while the movement
 * controller loops an idle clip whenever that field is "empty". registerControllers reads the
 * preview settings at the moment it runs, so preview mode takes effect only if it is configured
 * before then. On the server each tick also drops player targets in creative or spectator mode and
 * targets that keep dying.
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
import javax.annotation.Nullable;

import net.lanvirel.LanvirelMod;
import net.lanvirel.client.animation.TransitionAnimationController;
import net.lanvirel.procedures.GiantWebOnInitialEntitySpawnProcedure;
import net.lanvirel.procedures.SmallWebTickProcedure;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.throwableitemprojectile.AbstractThrownPotion;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

public class SmallWebEntity extends Monster implements GeckoPreviewEntity, GeoEntity, IdleAnimationAccess {

	@Override
	public String geckoIdleAnimationName() {
		// Same clip movementPredicate falls back to, so the reported idle name matches what plays
		// when no procedure animation is set.
		return "animation.giantweb.3";
	}

	/**
	 * When true the preview controller plays the clip and holds its last frame instead of looping
	 * it; only registerControllers reads it.
	 */
	private boolean geckoPreviewOneShot = false;

	@Override
	public void geckoSetPreviewOneShot(boolean oneShot) {
		this.geckoPreviewOneShot = oneShot;
	}

	/**
	 * null means preview is off, "" means a static preview with no controller, and any other value
	 * is the clip name the preview controller plays.
	 */
	private String geckoPreviewAnimation = null;
	/**
	 * Exposed through geckoPreviewScale for callers; nothing in this class applies it itself.
	 */
	private float geckoPreviewScale = 1.0F;

	@Override
	public void geckoSetPreviewScale(float scale) {
		this.geckoPreviewScale = scale;
	}

	public float geckoPreviewScale() {
		return this.geckoPreviewScale;
	}

	@Override
	public void geckoPreviewConfigure(String anim) {
		// Null maps to "", which marks a static preview; a null field means preview is off.
		this.geckoPreviewAnimation = anim == null ? "" : anim;
	}

	@Override
	public boolean geckoPreviewActive() {
		return this.geckoPreviewAnimation != null;
	}

	@Override
	public boolean geckoPreviewStatic() {
		return "".equals(this.geckoPreviewAnimation);
	}
	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.defineId(SmallWebEntity.class, EntityDataSerializers.BOOLEAN);
	/**
	 * Synced animation name, persisted as "AnimationProcedure"; its initial "undefined" is treated
	 * by setAnimation as "empty".
	 */
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.defineId(SmallWebEntity.class, EntityDataSerializers.STRING);
	/**
	 * Synced texture key, persisted as "Texture", with "giantweb" as the default from
	 * defineSynchedData.
	 */
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.defineId(SmallWebEntity.class, EntityDataSerializers.STRING);
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	/**
	 * Local request read by both controllers: "empty" lets movementPredicate loop its clips, and
	 * any other name is played once by procedurePredicate.
	 */
	public String animationprocedure = "empty";

	private boolean ultimateAnimationMoving(boolean ultimateLegacyRun) {
		// Uses the position change since the previous tick (xo, yo, zo), so the result reflects
		// one tick of movement.
		return ultimateActualMotion(ultimateLegacyRun, this.getX() - this.xo, this.getY() - this.yo, this.getZ() - this.zo, false);
	}

	/**
	 * Non-finite deltas count as no motion. The threshold applies to the squared distance: dx =
	 * 0.001 gives 1e-6, which is not above it, so movement must exceed about 0.001 blocks per
	 * tick. Vertical motion never counts from ultimateAnimationMoving, which passes false.
	 */
	private static boolean ultimateActualMotion(boolean ultimateLegacyRun, double dx, double dy, double dz, boolean climbing) {
		if (!Double.isFinite(dx) || !Double.isFinite(dy) || !Double.isFinite(dz))
			return false;
		double horizontal = dx * dx + dz * dz;
		// vertical motion only counts while climbing
		double total = horizontal + (climbing ? dy * dy : 0.0D);
		return total > 0.000001D;
	}

	public SmallWebEntity(EntityType<SmallWebEntity> type, Level world) {
		// Killing it gives no experience, and it starts with AI disabled; the flying move control
		// and flying navigation are installed anyway.
		super(type, world);
		xpReward = 0;
		setNoAi(true);
		this.moveControl = new FlyingMoveControl(this, 10, true);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		// Every accessor read or written in this class must be defined here with its default.
		builder.define(SHOOT, false);
		builder.define(ANIMATION, "undefined");
		builder.define(TEXTURE, "giantweb");
	}

	public void setTexture(String texture) {
		// Goes through synced data, so clients receive the value and addAdditionalSaveData saves
		// it.
		this.entityData.set(TEXTURE, texture);
	}

	public String getTexture() {
		return this.entityData.get(TEXTURE);
	}


	@Override
	protected PathNavigation createNavigation(Level world) {
		return new FlyingPathNavigation(this, world);
	}


	/**
	 * Drops one extra item on top of whatever super drops.
	 */
	@Override
	protected void dropCustomDeathLoot(ServerLevel serverLevel, DamageSource source, boolean recentlyHitIn) {
		super.dropCustomDeathLoot(serverLevel, source, recentlyHitIn);
		this.spawnAtLocation(serverLevel, new ItemStack(Blocks.COBWEB));
	}

	@Override
	public SoundEvent getHurtSound(DamageSource ds) {
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("entity.generic.hurt"));
	}

	@Override
	public SoundEvent getDeathSound() {
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("entity.generic.death"));
	}

	@Override
	public boolean causeFallDamage(double l, float d, DamageSource source) {
		// Returning false applies no fall damage, and checkFallDamage below is empty, so falling
		// never hurts this entity.
		return false;
	}

	/**
	 * Potion, area-cloud and the five listed damage types return false without reaching super.
	 */
	@Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
		// The checks use the direct entity, so a thrown potion or lingering cloud is refused no
		// matter who caused it.
		if (source.getDirectEntity() instanceof AbstractThrownPotion || source.getDirectEntity() instanceof AreaEffectCloud || source.typeHolder().is(NeoForgeMod.POISON_DAMAGE))
			return false;
		if (source.is(DamageTypes.CACTUS))
			return false;
		if (source.is(DamageTypes.LIGHTNING_BOLT))
			return false;
		if (source.is(DamageTypes.DRAGON_BREATH))
			return false;
		if (source.is(DamageTypes.WITHER))
			return false;
		if (source.is(DamageTypes.WITHER_SKULL))
			return false;
		return super.hurtServer(level, source, amount);
	}

	/**
	 * The spawn procedure runs after super has set up the entity, and super's result is returned
	 * unchanged.
	 */
	@Override
	public SpawnGroupData finalizeSpawn(ServerLevelAccessor world, DifficultyInstance difficulty, EntitySpawnReason reason, @Nullable SpawnGroupData livingdata) {
		SpawnGroupData retval = super.finalizeSpawn(world, difficulty, reason, livingdata);
		GiantWebOnInitialEntitySpawnProcedure.execute(this);
		return retval;
	}

	@Override
	public void addAdditionalSaveData(ValueOutput compound) {
		super.addAdditionalSaveData(compound);
		// These keys must match the ones readAdditionalSaveData looks up.
		compound.putString("Texture", this.getTexture());
		compound.putString("AnimationProcedure", this.entityData.get(ANIMATION));
	}

	@Override
	public void readAdditionalSaveData(ValueInput compound) {
		super.readAdditionalSaveData(compound);
		// A missing key keeps the current synced value, for example the "giantweb" texture
		// default. Only the synced ANIMATION is restored; animationprocedure keeps its field
		// default until setAnimation is called.
		this.setTexture(compound.getStringOr("Texture", this.getTexture()));
		this.entityData.set(ANIMATION, compound.getStringOr("AnimationProcedure", this.entityData.get(ANIMATION)));
	}

	@Override
	public void baseTick() {
		// Runs before super so the rest of the tick sees the cleaned target.
		if (!this.level().isClientSide())
			this.clearInvalidAttackTarget();
		super.baseTick();
		// Client only: pulls animation requests synced from the server after super's update.
		// Runs on both client and server.
		SmallWebTickProcedure.execute(this.level(), this.getX(), this.getY(), this.getZ(), this);
		// Recomputes the bounding box every tick, so the scaled size from getDefaultDimensions is
		// always the one in use.
		this.refreshDimensions();
	}

	@Override
	public EntityDimensions getDefaultDimensions(Pose p_33597_) {
		// Every pose is scaled to 99% of super's size.
		return super.getDefaultDimensions(p_33597_).scale((float) 0.99);
	}

	/**
	 * With pushing off here and doPush and pushEntities empty, other entities neither move this
	 * one nor get moved by it.
	 */
	public boolean isPushable() {
		return false;
	}

	protected void doPush(Entity entityIn) {
	}

	protected void pushEntities() {
	}

	/**
	 * Empty override, so the base fall-distance handling never runs.
	 */
	protected void checkFallDamage(double y, boolean onGroundIn, BlockState state, BlockPos pos) {
	}

	/**
	 * The argument is ignored, so this always passes true.
	 */
	@Override
	public void setNoGravity(boolean ignored) {
		super.setNoGravity(true);
	}

	@Override
	public void aiStep() {
		// Re-applied after super so nothing in super's step leaves it false.
		super.aiStep();
		this.setNoGravity(true);
	}

	public static void init(RegisterSpawnPlacementsEvent event) {
	}

	public static AttributeSupplier.Builder createAttributes() {
		AttributeSupplier.Builder builder = Mob.createMobAttributes();
		// Zero movement and flying speed keep it in place. Knockback resistance is clamped to its
		// attribute range, so 99 gives full resistance.
		builder = builder.add(Attributes.MOVEMENT_SPEED, 0);
		builder = builder.add(Attributes.MAX_HEALTH, 40);
		builder = builder.add(Attributes.ARMOR, 0);
		builder = builder.add(Attributes.ATTACK_DAMAGE, 0);
		builder = builder.add(Attributes.FOLLOW_RANGE, 16);
		builder = builder.add(Attributes.KNOCKBACK_RESISTANCE, 99);
		builder = builder.add(Attributes.FLYING_SPEED, 0);
		builder = builder.add(Attributes.STEP_HEIGHT, 0.6);
		return builder;
	}

	/**
	 * Controller name that started the current animation; "" after a direct setAnimation call or a
	 * request from a null or blank controller.
	 */
	private String procedureControllerRequester = "";

	/**
	 * Integer.MIN_VALUE means no request yet, and the repeat check tests for it before
	 * subtracting, which keeps tickCount minus it from overflowing.
	 */
	private int lastAnimationRequestTick = Integer.MIN_VALUE;


	/**
	 * Null, blank and "undefined" all become "empty". "undefined" is the initial synced value, so
	 * loading it means no animation. The owner is cleared here, and setControllerAnimation sets it
	 * again only after this call returns.
	 */
	public void setAnimation(String animation) {
		this.procedureControllerRequester = "";
		if (animation == null || animation.isBlank()) {
			animation = "empty";
		}
		if ("undefined".equals(animation)) {
			animation = "empty";
		}
		// ignore the same request repeated within one tick
		if (animation.equals(this.animationprocedure) && this.lastAnimationRequestTick != Integer.MIN_VALUE
				&& this.tickCount - this.lastAnimationRequestTick <= 1) {
			// Because the stamp moves forward, a request repeated every tick stays ignored: "a"
			// sent at ticks 10, 11 and 12 starts the clip only at tick 10.
			this.lastAnimationRequestTick = this.tickCount;
			return;
		}
		this.lastAnimationRequestTick = this.tickCount;
		this.animationprocedure = animation;
		// Resetting prevAnim makes procedurePredicate treat the name as new and restart the clip,
		// even if it matches the one that just finished.
		this.prevAnim = "empty";
		// The synced value is what gets saved; the controllers read only the local field.
		this.entityData.set(SmallWebEntity.ANIMATION, animation);
	}

	public void applySyncedControllerAnimations() {
	}

	/**
	 * A named controller may clear ("empty") only an animation it started, so one controller
	 * cannot cancel another's. A null or blank controller can always clear.
	 */
	public void setControllerAnimation(String controller, String animation) {
		if (animation == null || animation.isBlank()) {
			animation = "empty";
		}
		String canonicalController = controller == null ? "" : controller;

		switch (canonicalController) {
			default:
				// Example: controller "attack" starts "bite"; "walk" then sending "empty" is
				// ignored, while "attack" sending "empty" clears it.
				if ("empty".equals(animation) && !canonicalController.isBlank() && !canonicalController.equals(this.procedureControllerRequester)) {
					return;
				}
				this.setAnimation(animation);
				// Set after setAnimation, which clears the owner first, so this controller ends up
				// as owner even when setAnimation ignored a repeated request.
				this.procedureControllerRequester = canonicalController;
				return;
		}
	}

	private static boolean animationFinished(AnimationController<?> controller) {
		return controller.hasAnimationFinished();
	}

	private static void resetController(AnimationController<?> controller) {
		// Stops the running clip and forces a reset, so the next clip set on this controller
		// starts over.
		controller.stop();
		controller.forceAnimationReset();
	}

	/**
	 * Any loop type other than the three named ones plays once.
	 */
	@SuppressWarnings("deprecation")
	private void playAnimation(AnimationController<?> controller, String animation, String loopType) {
		RawAnimation anim = switch (loopType) {
			// LOOP repeats the clip and HOLD stays on its last frame; DEFAULT (thenPlay) uses the
			// loop type defined in the animation itself.
			case "LOOP" -> RawAnimation.begin().thenLoop(animation);
			case "HOLD" -> RawAnimation.begin().thenPlayAndHold(animation);
			case "DEFAULT" -> RawAnimation.begin().thenPlay(animation);
			default -> RawAnimation.begin().then(animation, LoopType.PLAY_ONCE);
		};
		controller.setAnimation(anim);
	}

	/**
	 * Yields to the procedure controller whenever a procedure animation is set. Otherwise it loops
	 * one of three clips, checked in this order.
	 */
	private PlayState movementPredicate(AnimationTest<SmallWebEntity> event) {
		if (!this.animationprocedure.equals("empty")) {
			return PlayState.STOP;
		}
		if (this.isShiftKeyDown()) {
			// Shift is checked before sprinting, so a crouching and sprinting web plays
			// animation.giantweb.1.
			this.playAnimation(event.controller(), "animation.giantweb.1", "LOOP");
			return PlayState.CONTINUE;
		}
		if (this.isSprinting()) {
			this.playAnimation(event.controller(), "animation.giantweb.2", "LOOP");
			return PlayState.CONTINUE;
		}
		this.playAnimation(event.controller(), "animation.giantweb.3", "LOOP");
		return PlayState.CONTINUE;
	}

	/**
	 * Last name procedurePredicate started; comparing it with animationprocedure is how a new
	 * request is detected.
	 */
	private String prevAnim = "empty";

	/**
	 * Procedure controller states. "empty" resets and stops. A new name resets and plays it once.
	 * When it finishes, the local request falls back to "empty" so movementPredicate takes over
	 * again. The synced ANIMATION value is not cleared here.
	 */
	private PlayState procedurePredicate(AnimationTest<SmallWebEntity> event) {
		String request = this.animationprocedure;
		if (request.equals("empty")) {
			this.prevAnim = "empty";
			this.resetController(event.controller());
			return PlayState.STOP;
		}

		if (!request.equals(this.prevAnim)) {
			this.resetController(event.controller());
			this.playAnimation(event.controller(), request, "DEFAULT");
			this.prevAnim = request;
			return PlayState.CONTINUE;
		}

		// Reached only on a later call for the same request, because the branch above returns
		// right after starting the clip.
		if (this.animationFinished(event.controller())) {
			this.animationprocedure = "empty";
			this.prevAnim = "empty";
			this.resetController(event.controller());
			return PlayState.STOP;
		}

		return PlayState.CONTINUE;
	}

	/**
	 * Removal happens on the 20th call, once the counter reaches exactly 20.
	 */
	@Override
	protected void tickDeath() {
		++this.deathTime;
		if (this.deathTime == 20) {
			this.remove(Entity.RemovalReason.KILLED);
		}
	}

	/**
	 * Returns the synced name, which is separate from the local animationprocedure field the
	 * controllers use.
	 */
	public String getSyncedAnimation() {
		return this.entityData.get(ANIMATION);
	}

	/**
	 * In preview mode the movement and procedure controllers are never registered. A static
	 * preview (empty name) registers no controller at all.
	 */
	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		if (this.geckoPreviewActive()) {
			if (!this.geckoPreviewStatic()) {
				// A transition length of 0 makes the preview clip show at once instead of blending
				// in.
				data.add(new TransitionAnimationController<>("preview", 0,
						event -> event.setAndContinue(
								this.geckoPreviewOneShot
										? RawAnimation.begin().thenPlayAndHold(this.geckoPreviewAnimation)
										: RawAnimation.begin().thenLoop(this.geckoPreviewAnimation))));
			}
			return;
		}
		// Both controllers use a 4-tick transition and the same particle keyframe handler.
		data.add(new TransitionAnimationController<>("movement", 4, this::movementPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new TransitionAnimationController<>("procedure", 4, this::procedurePredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
	}

	/**
	 * Static and concurrent because all instances share it; it grows by one entry per distinct
	 * unrecognised effect.
	 */
	private static final Set<String> UNKNOWN_PARTICLE_EFFECTS = ConcurrentHashMap.newKeySet();
	/**
	 * Dying target being counted and the number of consecutive server ticks it has been seen
	 * dying; both reset when the target is alive, absent or changes.
	 */
	private LivingEntity lastDeadAttackTarget;
	private int deadAttackTargetTicks;

	/**
	 * Spawns at mid-height with zero velocity. Ids that are null or not a SimpleParticleType fall
	 * through to the warning.
	 */
	private void spawnKeyframeParticle(KeyFrameEvent<SmallWebEntity, ParticleKeyframeData> event) {
		String effect = event.keyframeData().getEffect();
		// tryParse gives null for a malformed id instead of throwing, so a bad effect string
		// reaches the warning path.
		Identifier id = Identifier.tryParse(effect);
		if (id != null && BuiltInRegistries.PARTICLE_TYPE.getValue(id) instanceof SimpleParticleType particle) {
			// Example: with a bounding box 0.99 tall the particle appears 0.495 above the entity's
			// feet.
			this.level().addParticle(particle, this.getX(), this.getY() + this.getBbHeight() * 0.5, this.getZ(), 0.0, 0.0, 0.0);
			return;
		}
		// warn only once per unknown effect
		if (UNKNOWN_PARTICLE_EFFECTS.add(effect)) {
			LanvirelMod.LOGGER.warn("Particle keyframe effect \"{}\" in SmallWeb animations is not a registered particle id, so nothing is spawned", effect);
		}
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}

	/**
	 * Player targets matching either check are dropped at once. Any other target matching the
	 * check on the same line is dropped on the third consecutive call. The counter is capped at 3
	 * and restarts when the target changes.
	 */
	private void clearInvalidAttackTarget() {
		LivingEntity target = this.getTarget();
		if (target instanceof Player player && (player.isCreative() || player.isSpectator())) {
			this.lastDeadAttackTarget = null;
			this.deadAttackTargetTicks = 0;
			this.setTarget(null);
			return;
		}
		// A live or absent target resets the count, so a later dying target starts counting from
		// zero.
		if (target == null || !target.isDeadOrDying()) {
			this.lastDeadAttackTarget = null;
			this.deadAttackTargetTicks = 0;
			return;
		}
		// drop a dying target after it has been dying for a few ticks
		if (target != this.lastDeadAttackTarget) {
			this.lastDeadAttackTarget = target;
			this.deadAttackTargetTicks = 0;
		}
		if (this.deadAttackTargetTicks < 3) {
			++this.deadAttackTargetTicks;
		}
		// If the same dying target is set again afterwards, the count is already 3 and the target
		// is dropped again at once.
		if (this.deadAttackTargetTicks >= 3)
			this.setTarget(null);
	}
}
