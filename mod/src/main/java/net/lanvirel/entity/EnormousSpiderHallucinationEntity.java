/*
 * Defines a flying, never-despawning hallucination mob with 1 max health. It refuses a long list
 * of damage sources, has its hitbox scaled by 3, and has gravity forced off every tick. Callers
 * request clips through setControllerAnimation or setAnimation, which write animationprocedure and
 * the synced ANIMATION. procedurePredicate plays the clip from its first frame and clears it when
 * it finishes, which lets movementPredicate resume the scurrying loop. On the server, each base
 * tick first drops creative, spectator or dead targets. It then runs the tick procedure and
 * refreshes dimensions. Spawn placement is delegated to a config procedure, and a preview mode
 * swaps the normal controllers for a single preview controller.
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
import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.procedures.EnormousSpiderHallucinationOnEntityTickUpdateProcedure;
import net.lanvirel.procedures.EnormousSpiderHallucinationOnInitialEntitySpawnProcedure;
import net.lanvirel.procedures.HallucinationLanviRelSpawnConfigProcedure;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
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
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.throwableitemprojectile.AbstractThrownPotion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

public class EnormousSpiderHallucinationEntity extends Monster implements GeckoPreviewEntity, GeoEntity, IdleAnimationAccess {
	/**
	 * Makes the preview controller play and hold its clip instead of looping it. The preview
	 * lambda reads this on every evaluation.
	 */
	private boolean geckoPreviewOneShot;
	@Override public String geckoIdleAnimationName() { return "animation.spiderreaper.scurrying2"; }

	@Override public void geckoSetPreviewOneShot(boolean once) { this.geckoPreviewOneShot = once; }

	private String geckoPreviewAnimation = null;
	/**
	 * Stored here and only read back through geckoPreviewScale.
	 */
	private float geckoPreviewScale = 1.0F;

	@Override public void geckoSetPreviewScale(float scale) { this.geckoPreviewScale = scale; }

	public float geckoPreviewScale() { return geckoPreviewScale; }

	/**
	 * A null field means preview is off. A null argument becomes "", which marks an active preview
	 * with no animation.
	 */
	@Override public void geckoPreviewConfigure(String animation) { geckoPreviewAnimation = animation == null ? "" : animation; }

	@Override public boolean geckoPreviewActive() { return geckoPreviewAnimation != null; }

	@Override public boolean geckoPreviewStatic() { return "".equals(geckoPreviewAnimation); }

	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.defineId(EnormousSpiderHallucinationEntity.class, EntityDataSerializers.BOOLEAN);
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.defineId(EnormousSpiderHallucinationEntity.class, EntityDataSerializers.STRING);
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.defineId(EnormousSpiderHallucinationEntity.class, EntityDataSerializers.STRING);
	/**
	 * Synced integer with default 0, saved and loaded under the key "Datasize".
	 */
	public static final EntityDataAccessor<Integer> DATA_size = SynchedEntityData.defineId(EnormousSpiderHallucinationEntity.class, EntityDataSerializers.INT);
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	/**
	 * Shared request read by both predicates. "empty" means no procedure clip, and setAnimation
	 * maps null, blank and "undefined" to it.
	 */
	public String animationprocedure = "empty";

	/**
	 * Compares the current position with the previous tick's position. Example: a move of 0.002
	 * along x gives 4.0E-6, which is above the threshold and counts as moving.
	 */
	private boolean ultimateAnimationMoving(boolean reported) {
		return ultimateActualMotion(reported, this.getX() - this.xo, this.getY() - this.yo, this.getZ() - this.zo, false);
	}

	/**
	 * Non-finite deltas count as not moving. 1.0E-6 is a squared distance, so the threshold is
	 * 0.001 blocks. Vertical motion counts only when climbing is true, and this class always
	 * passes false.
	 */
	private static boolean ultimateActualMotion(boolean reported, double dx, double dy, double dz, boolean climbing) {
		return Double.isFinite(dx) && Double.isFinite(dy) && Double.isFinite(dz) && dx * dx + dz * dz + (climbing ? dy * dy : 0.0D) > 1.0E-6D;
	}

	public EnormousSpiderHallucinationEntity(EntityType<EnormousSpiderHallucinationEntity> type, Level world) {
		super(type, world);
		// No experience is dropped on death, and persistence keeps it from being despawned as an
		// ordinary hostile mob.
		xpReward = 0;
		setNoAi(false);
		setPersistenceRequired();
		// FlyingMoveControl with a turn limit of 10 and hovering on matches the flying navigation
		// created below and the gravity that is always off.
		moveControl = new FlyingMoveControl(this, 10, true);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(EnormousSpiderHallucinationEntity.SHOOT, false);
		builder.define(EnormousSpiderHallucinationEntity.ANIMATION, "undefined");
		builder.define(EnormousSpiderHallucinationEntity.TEXTURE, "spidermothlarvae");
		// These values are also the fallbacks readAdditionalSaveData uses, because it reads the
		// current synced values as defaults.
		builder.define(DATA_size, 0);
	}

	public void setTexture(String texture) {
		this.entityData.set(EnormousSpiderHallucinationEntity.TEXTURE, texture);
	}

	public String getTexture() {
		return this.entityData.get(EnormousSpiderHallucinationEntity.TEXTURE);
	}


	@Override
	protected PathNavigation createNavigation(Level world) {
		return new FlyingPathNavigation(this, world);
	}

	@Override
	protected void registerGoals() {
		super.registerGoals();
		// A random stroll at speed 0.8 is the only goal this class adds. With flying navigation,
		// its targets are not limited to the ground.
		this.goalSelector.addGoal(1, new RandomStrollGoal(this, 0.8));
	}


	/**
	 * Together with setPersistenceRequired, this keeps the entity from being removed for being far
	 * from players.
	 */
	@Override
	public boolean removeWhenFarAway(double distanceToClosestPlayer) {
		return false;
	}

	@Override
	public boolean causeFallDamage(double distance, float damageMultiplier, DamageSource source) {
		return false;
	}

	/**
	 * Each listed source is refused and reports no damage. The poison check catches thrown potions
	 * and lingering clouds by their direct entity, as well as NeoForge's poison damage type. All
	 * other sources go to the base handling, where a max health of 1 and no armor make one point
	 * of damage lethal.
	 */
	@Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
		if (source.is(DamageTypes.IN_FIRE))
			return false;
		if (source.getDirectEntity() instanceof AbstractThrownPotion || source.getDirectEntity() instanceof AreaEffectCloud || source.typeHolder().is(NeoForgeMod.POISON_DAMAGE))
			return false;
		if (source.is(DamageTypes.FALL))
			return false;
		if (source.is(DamageTypes.CACTUS))
			return false;
		if (source.is(DamageTypes.DROWN))
			return false;
		if (source.is(DamageTypes.LIGHTNING_BOLT))
			return false;
		if (source.is(DamageTypes.EXPLOSION) || source.is(DamageTypes.PLAYER_EXPLOSION))
			return false;
		if (source.is(DamageTypes.FALLING_ANVIL))
			return false;
		if (source.is(DamageTypes.DRAGON_BREATH))
			return false;
		if (source.is(DamageTypes.WITHER))
			return false;
		if (source.is(DamageTypes.WITHER_SKULL))
			return false;
		return super.hurtServer(level, source, amount);
	}

	@Override
	public SpawnGroupData finalizeSpawn(ServerLevelAccessor world, DifficultyInstance difficulty, EntitySpawnReason reason, @Nullable SpawnGroupData livingdata) {
		// The spawn procedure runs after the base initialisation, and the base result is returned
		// unchanged.
		SpawnGroupData retval = super.finalizeSpawn(world, difficulty, reason, livingdata);
		EnormousSpiderHallucinationOnInitialEntitySpawnProcedure.execute(this);
		return retval;
	}

	@Override
	public void addAdditionalSaveData(ValueOutput compound) {
		super.addAdditionalSaveData(compound);
		compound.putString("Texture", this.getTexture());
		// Saves the texture, the synced size and the synced animation name. animationprocedure and
		// the controller owner are not written.
		compound.putInt("Datasize", this.entityData.get(DATA_size));
		compound.putString("AnimationProcedure", this.entityData.get(ANIMATION));
	}

	@Override
	public void readAdditionalSaveData(ValueInput compound) {
		super.readAdditionalSaveData(compound);
		// Keys absent from the tag keep the defaults set when the synced data is defined.
		this.setTexture(compound.getStringOr("Texture", this.getTexture()));
		this.entityData.set(ANIMATION, compound.getStringOr("AnimationProcedure", this.entityData.get(ANIMATION)));
		this.entityData.set(DATA_size, compound.getIntOr("Datasize", this.entityData.get(DATA_size)));
	}

	@Override
	public void baseTick() {
		// Target validation runs on the server before the base tick. Animation sync runs on the
		// client after it.
		if (!this.level().isClientSide())
			clearInvalidAttackTarget();
		super.baseTick();
		// The tick procedure runs on both sides every tick, after the base tick, with the entity's
		// current position.
		EnormousSpiderHallucinationOnEntityTickUpdateProcedure.execute(this.level(), this.getX(), this.getY(), this.getZ(), this);
		// Recomputes the bounding box every tick, after the procedure has run.
		this.refreshDimensions();
	}

	@Override
	public EntityDimensions getDefaultDimensions(Pose pose) {
		// Every pose's size is scaled by 3.
		return super.getDefaultDimensions(pose).scale(3f);
	}

	/**
	 * With doPush and pushEntities empty as well, the entity neither pushes others nor gets pushed
	 * by collisions.
	 */
	@Override
	public boolean isPushable() {
		return false;
	}

	@Override
	protected void doPush(Entity entityIn) {
	}

	@Override
	protected void pushEntities() {
	}

	/**
	 * Skipping fall tracking, refusing FALL damage and returning false from causeFallDamage all
	 * keep falling harmless.
	 */
	@Override
	protected void checkFallDamage(double y, boolean onGroundIn, BlockState state, BlockPos pos) {
	}

	@Override
	public void setNoGravity(boolean ignored) {
		// The argument is ignored, so this always passes true.
		super.setNoGravity(true);
	}

	@Override
	public void aiStep() {
		super.aiStep();
		// Re-applied after the base step so it holds every tick.
		this.setNoGravity(true);
	}

	public static void init(RegisterSpawnPlacementsEvent event) {
		// Ground placement is decided entirely by the config procedure, using the candidate block
		// coordinates.
		event.register(LanvirelModEntities.ENORMOUS_SPIDER_HALLUCINATION.get(), SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
				(entityType, world, reason, pos, random) -> {
			int x = pos.getX();
			int y = pos.getY();
			int z = pos.getZ();
			return HallucinationLanviRelSpawnConfigProcedure.execute(world, x, y, z);
		}, RegisterSpawnPlacementsEvent.Operation.REPLACE);
	}

	public static AttributeSupplier.Builder createAttributes() {
		AttributeSupplier.Builder builder = Mob.createMobAttributes();
		builder = builder.add(Attributes.MOVEMENT_SPEED, 0.3);
		// A max health of 1 with armor 0 means one point of damage that gets past hurtServer's
		// filters kills it. tickDeath then removes it at once.
		builder = builder.add(Attributes.MAX_HEALTH, 1);
		builder = builder.add(Attributes.ARMOR, 0);
		builder = builder.add(Attributes.ATTACK_DAMAGE, 0);
		// A follow range of 100 lets targeting reach far. Movement and flying speed are both 0.3.
		builder = builder.add(Attributes.FOLLOW_RANGE, 100);
		builder = builder.add(Attributes.KNOCKBACK_RESISTANCE, 150);
		builder = builder.add(Attributes.FLYING_SPEED, 0.3);
		builder = builder.add(Attributes.STEP_HEIGHT, 0.6);
		return builder;
	}

	/**
	 * Slot name of the controller that last set a clip through setControllerAnimation. "" means no
	 * owner.
	 */
	private String procedureControllerRequester = "";
	/**
	 * Integer.MIN_VALUE is the sentinel for no request so far.
	 */
	private int lastAnimationRequestTick = Integer.MIN_VALUE;


	public void setAnimation(String animation) {
		// The owner is cleared first because setControllerAnimation assigns it right after this
		// call. Calling this directly leaves no owner.
		this.procedureControllerRequester = "";
		if (animation == null || animation.isBlank() || animation.equals("undefined"))
			animation = "empty";
		// The sentinel check matters because the tick counter minus Integer.MIN_VALUE overflows to
		// a negative value, which is at most 1, so without it the very first request would be
		// swallowed. A repeat of the current name within one tick of the last request only
		// refreshes the timestamp. A caller asking every tick therefore never restarts the clip,
		// while a gap of two or more ticks replays it.
		if (animation.equals(this.animationprocedure) && this.lastAnimationRequestTick != Integer.MIN_VALUE && this.tickCount - this.lastAnimationRequestTick <= 1) {
			this.lastAnimationRequestTick = this.tickCount;
			return;
		}
		// Example: "attack" requested at tick 10 and again at tick 11 only refreshes the
		// timestamp. A third request at tick 14 gives 14 - 11 = 3, which is more than 1, so the
		// clip is stored again and replays.
		this.lastAnimationRequestTick = this.tickCount;
		this.animationprocedure = animation;
		// Putting prevAnim back to "empty" makes procedurePredicate treat the name as new on its
		// next call, so repeating the same name restarts the clip from frame one.
		this.prevAnim = "empty";
		// The synced value follows every accepted request, including "empty".
		this.entityData.set(ANIMATION, animation);
	}

	public void applySyncedControllerAnimations() {
	}

	/**
	 * Example: controller "bite" asks for "chomp" and becomes owner. A request of "empty" from
	 * "walk" is ignored, while one from "bite" clears the clip. Any non-empty request is always
	 * accepted and takes ownership.
	 */
	public void setControllerAnimation(String controller, String animation) {
		if (animation == null || animation.isBlank())
			animation = "empty";
		// A null controller is treated as the blank slot.
		final String slot = controller == null ? "" : controller;
		// The switch has only a default branch, so every slot name takes the same path.
		switch (slot) {
			default -> {
				// An "empty" request from a named controller that does not own the current clip is
				// ignored, so it cannot stop another controller's animation. A blank or null
				// controller can always clear it.
				if ("empty".equals(animation) && !slot.isBlank() && !slot.equals(this.procedureControllerRequester))
					return;
				setAnimation(animation);
				// Assigned after setAnimation because that call blanks the owner first. A clear
				// from the owning slot keeps that slot as owner.
				this.procedureControllerRequester = slot;
			}
		}
	}

	private static boolean animationFinished(AnimationController<?> controller) {
		return controller.hasAnimationFinished();
	}

	/**
	 * Stopping and forcing a reset makes the next clip start from its first frame rather than
	 * blend from the old one.
	 */
	private static void resetController(AnimationController<?> controller) {
		controller.stop();
		controller.forceAnimationReset();
	}

	/**
	 * Mode strings are matched case-sensitively, so "loop" falls to the play-once branch.
	 */
	private void playAnimation(AnimationController<?> controller, String clip, String mode) {
		// Any mode other than LOOP, HOLD or DEFAULT plays once.
		final RawAnimation animation = switch (mode) {
			case "LOOP" -> RawAnimation.begin().thenLoop(clip);
			case "HOLD" -> RawAnimation.begin().thenPlayAndHold(clip);
			case "DEFAULT" -> RawAnimation.begin().thenPlay(clip);
			default -> RawAnimation.begin().then(clip, LoopType.PLAY_ONCE);
		};
		controller.setAnimation(animation);
	}

	/**
	 * The scurrying loop plays only while no procedure clip is requested. Its clip name matches
	 * geckoIdleAnimationName.
	 */
	private PlayState movementPredicate(AnimationTest<EnormousSpiderHallucinationEntity> event) {
		if (!this.animationprocedure.equals("empty"))
			return PlayState.STOP;
		this.playAnimation(event.controller(), "animation.spiderreaper.scurrying2", "LOOP");
		return PlayState.CONTINUE;
	}

	/**
	 * Last name started on the procedure controller. setAnimation resets it so that a repeated
	 * request is treated as new.
	 */
	private String prevAnim = "empty";

	/**
	 * A small state machine. "empty" stops the controller, a new name restarts from the first
	 * frame, and a finished clip returns to "empty".
	 */
	private PlayState procedurePredicate(AnimationTest<EnormousSpiderHallucinationEntity> event) {
		final String request = this.animationprocedure;
		if (request.equals("empty")) {
			this.prevAnim = "empty";
			// The controller is stopped and reset on every evaluation while no clip is requested,
			// not just the first one.
			resetController(event.controller());
			return PlayState.STOP;
		}
		if (!request.equals(this.prevAnim)) {
			resetController(event.controller());
			// Example: request "lunge" with prevAnim "empty" resets the controller, plays "lunge"
			// and records it. Later evaluations continue until the controller reports the clip
			// finished, then both names clear.
			this.playAnimation(event.controller(), request, "DEFAULT");
			this.prevAnim = request;
			return PlayState.CONTINUE;
		}
		// Going back to "empty" here is what lets movementPredicate resume its loop, since that
		// predicate stops while any procedure clip is set.
		if (animationFinished(event.controller())) {
			// This reset touches only the local fields. The synced ANIMATION keeps the last name
			// that setAnimation stored.
			this.animationprocedure = "empty";
			this.prevAnim = "empty";
			resetController(event.controller());
			return PlayState.STOP;
		}
		return PlayState.CONTINUE;
	}

	/**
	 * The counter advances on each call, but only the call that makes it 1 removes the entity. Later calls do nothing else.
	 */
	@Override protected void tickDeath() {
		++this.deathTime;
		if (this.deathTime == 1) {
			this.remove(Entity.RemovalReason.KILLED);
		}
	}
	/**
	 * Returns the synced name. It matches the last value setAnimation accepted, not a reset made
	 * inside procedurePredicate.
	 */
	public String getSyncedAnimation() { return this.entityData.get(EnormousSpiderHallucinationEntity.ANIMATION); }
	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		// In preview mode at most one looping or hold-once controller is added. A static preview
		// adds none, and the movement and procedure controllers are never registered.
		if (geckoPreviewActive()) {
			if (!geckoPreviewStatic()) {
				data.add(new TransitionAnimationController<>("preview", 0, event ->
						event.setAndContinue(geckoPreviewOneShot ? RawAnimation.begin().thenPlayAndHold(geckoPreviewAnimation) : RawAnimation.begin().thenLoop(geckoPreviewAnimation))));
			}
			return;
		}
		// Both normal controllers send particle keyframes to spawnKeyframeParticle. The preview
		// controller has no particle handler.
		data.add(new TransitionAnimationController<>("movement", 4, this::movementPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new TransitionAnimationController<>("procedure", 4, this::procedurePredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
	}

	/**
	 * The set is shared by all instances and safe across threads. add returns true only the first
	 * time, so each bad effect id is logged once per run.
	 */
	private static final Set<String> UNKNOWN_PARTICLE_EFFECTS = ConcurrentHashMap.newKeySet();

	private void spawnKeyframeParticle(KeyFrameEvent<EnormousSpiderHallucinationEntity, ParticleKeyframeData> event) {
		// The effect string from the keyframe is used both to parse the particle id and as the
		// once-only log key.
		final String effect = event.keyframeData().getEffect();
		final Identifier id = Identifier.tryParse(effect);
		// An id that does not parse, or a particle type that is not simple, falls through to the
		// warning.
		if (id != null && BuiltInRegistries.PARTICLE_TYPE.getValue(id) instanceof SimpleParticleType particle) {
			// Spawned at mid-height with zero velocity.
			this.level().addParticle(particle, this.getX(), this.getY() + this.getBbHeight() * 0.5D, this.getZ(), 0D, 0D, 0D);
			return;
		}
		if (UNKNOWN_PARTICLE_EFFECTS.add(effect))
			LanvirelMod.LOGGER.warn("Particle keyframe effect \"{}\" in EnormousSpiderHallucination animations is not a registered particle id, so nothing is spawned", effect);
	}
	@Override public AnimatableInstanceCache getAnimatableInstanceCache() { return this.cache; }

	private long ultimateVisualYawTick = Long.MIN_VALUE;
	private float ultimateVisualYawPrevious;
	private float ultimateVisualYawCurrent;
	/**
	 * The dead target last seen and how many consecutive ticks it has been seen dead, used by
	 * clearInvalidAttackTarget.
	 */
	private LivingEntity lastDeadAttackTarget;
	private int deadAttackTargetTicks;

	// Body yaw for rendering, turned at a capped rate per tick and interpolated by the partial tick.
	public float ultimateSampleVisualYaw(float partial, float baseline) {
		// When any of these checks holds, the cached tick is dropped, so the next sample restarts
		// from the baseline instead of turning from a stale yaw.
		if (!this.isAlive() || this.isSleeping() || this.isPassenger()) {
			this.ultimateVisualYawTick = Long.MIN_VALUE;
			return baseline;
		}

		if (!Float.isFinite(baseline))
			baseline = 0.0F;

		final long now = this.tickCount;
		// The sentinel is tested before this difference is used, because now minus Long.MIN_VALUE
		// overflows to a negative number. Either way the yaw reseeds from the baseline.
		long elapsedTicks = now - this.ultimateVisualYawTick;
		float degreesPerSecond = 180.0F;
		if (!Float.isFinite(degreesPerSecond) || degreesPerSecond <= 0.0F)
			degreesPerSecond = 180.0F;

		// A missing or backwards tick count reseeds from the baseline. Any positive gap counts as
		// one tick, so a long pause still turns at most 9 degrees.
		if (this.ultimateVisualYawTick == Long.MIN_VALUE || elapsedTicks < 0L) {
			this.ultimateVisualYawPrevious = Mth.wrapDegrees(baseline);
			elapsedTicks = 1L;
		} else if (elapsedTicks > 0L) {
			this.ultimateVisualYawPrevious = this.ultimateVisualYawCurrent;
			elapsedTicks = 1L;
		}

		// The target yaw is advanced at most once per tick. Further frames in the same tick only
		// interpolate between previous and current.
		if (this.ultimateVisualYawTick != now) {
			float oncoming = this.yBodyRot;
			if (!Float.isFinite(oncoming))
				oncoming = baseline;
			// With 180 degrees per second and elapsedTicks forced to 1, this is 9 degrees.
			// Example: previous 170 and body yaw -170 give a wrapped difference of 20, clamped to
			// 9, so current is 179.
			final float maximum = degreesPerSecond / 20.0F * (float) elapsedTicks;
			this.ultimateVisualYawCurrent = Mth.wrapDegrees(this.ultimateVisualYawPrevious + Mth.clamp(Mth.wrapDegrees(oncoming - this.ultimateVisualYawPrevious), -maximum, maximum));
			this.ultimateVisualYawTick = now;
		}

		if (!Float.isFinite(partial))
			partial = 0.0F;
		// The wrapped difference keeps interpolation on the short arc. Previous 175 and current
		// -176 differ by 9, so a partial tick of 0.5 gives 179.5.
		return Mth.wrapDegrees(this.ultimateVisualYawPrevious + Mth.wrapDegrees(this.ultimateVisualYawCurrent - this.ultimateVisualYawPrevious) * Mth.clamp(partial, 0.0F, 1.0F));
	}

	/**
	 * A dead target is dropped only on the third consecutive tick it is seen dead. A different
	 * target restarts the count, so a target that dies at tick t is cleared at t+2.
	 */
	private void clearInvalidAttackTarget() {
		final LivingEntity target = this.getTarget();
		// A player matching either check is dropped at once, and the dead-target counter is reset.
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
			// The cap holds the counter at 3 while the same dead target stays set.
			if (this.deadAttackTargetTicks < 3)
				++this.deadAttackTargetTicks;
			if (this.deadAttackTargetTicks >= 3)
				this.setTarget(null);
		} else {
			// A living or absent target clears the tracking, so a target seen dead, then alive,
			// then dead again starts counting from zero.
			this.lastDeadAttackTarget = null;
			this.deadAttackTargetTicks = 0;
		}
	}
}
