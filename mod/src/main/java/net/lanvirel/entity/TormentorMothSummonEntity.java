/*
 * Defines a flying, gravity-free monster with GeckoLib animations, filtered damage intake and
 * custom target pruning. Incoming damage first passes the type filter in hurtServer and then goes
 * to ultimateDamageHit. That method keeps separate invulnerability windows for hits with and
 * without a source entity, and GlobalDamageImmunityProcedure sets how long each window lasts. A
 * single BonusAttackHitbox part is moved onto the body every tick and forwards hits, interaction
 * and pushes to the owner. Two animation controllers share the animationprocedure field: the
 * movement clip loops while it is "empty", and the procedure controller plays any other requested
 * clip once and then resets the field.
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

import javax.annotation.Nullable;

import net.lanvirel.LanvirelMod;
import net.lanvirel.client.animation.TransitionAnimationController;
import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.procedures.AlwaysTrueProcedure;
import net.lanvirel.procedures.BossDeathProcedure;
import net.lanvirel.procedures.GlobalDamageImmunityProcedure;
import net.lanvirel.procedures.SpiderMothDwellerNaturalEntitySpawningConditionProcedure;
import net.lanvirel.procedures.TormentorMothSummonOnEntityTickUpdateProcedure;
import net.lanvirel.procedures.TormentorMothSummonOnInitialEntitySpawnProcedure;
import net.lanvirel.procedures.TormentorVoidlasherSummonEntityDiesProcedure;
import net.lanvirel.procedures.TormentorVoidlasherSummonEntityIsHurtProcedure;
import net.minecraft.core.BlockPos;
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
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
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
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.throwableitemprojectile.AbstractThrownPotion;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.WebBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.entity.PartEntity;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

import org.joml.Vector3f;

/**
 * Keeps its own block of entity ids: the constructor reserves one id for the body plus one per
 * hitbox part, and setId gives the parts the ids directly after the body's.
 */
public class TormentorMothSummonEntity extends Monster implements GeckoPreviewEntity, GeoEntity, DamageCapAccess, BonusHitboxDebugSource, AttackboxDimensions,
		IdleAnimationAccess {
	// Preview configuration (GeckoPreviewEntity): when active, registerControllers() registers a
	// single preview controller instead of the movement/procedure controllers.

	@Override
	public String geckoIdleAnimationName() {
		// Names the same clip that movementPredicate loops in every state, so the reported idle
		// clip matches what is actually played.
		return "animation.spider_moth_dweller.grabbing";
	}

	/**
	 * Read by the preview controller's predicate on each evaluation, choosing play-and-hold when
	 * true and a loop when false.
	 */
	@Override
	public void geckoSetPreviewOneShot(boolean once) {
		this.geckoPreviewOneShot = once;
	}

	private boolean geckoPreviewOneShot;
	/**
	 * Null means preview is off; an empty string means a static preview with no controller; any
	 * other value names the clip to preview.
	 */
	private String geckoPreviewAnimation = null;
	private float geckoPreviewScale = 1f;

	@Override
	public void geckoSetPreviewScale(float f) {
		this.geckoPreviewScale = f;
	}

	public float geckoPreviewScale() {
		return this.geckoPreviewScale;
	}

	@Override
	public void geckoPreviewConfigure(String animation) {
		// A null animation is stored as an empty string, which turns the preview on in its static
		// form rather than leaving it off.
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
	/**
	 * ANIMATION mirrors animationprocedure for clients and saves, TEXTURE names the skin, and
	 * changedir and playerspawned are saved and restored with it.
	 */
	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.defineId(TormentorMothSummonEntity.class, EntityDataSerializers.BOOLEAN);
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.defineId(TormentorMothSummonEntity.class, EntityDataSerializers.STRING);
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.defineId(TormentorMothSummonEntity.class, EntityDataSerializers.STRING);
	public static final EntityDataAccessor<Integer> DATA_changedir = SynchedEntityData.defineId(TormentorMothSummonEntity.class, EntityDataSerializers.INT);
	public static final EntityDataAccessor<Boolean> DATA_playerspawned = SynchedEntityData.defineId(TormentorMothSummonEntity.class, EntityDataSerializers.BOOLEAN);
	
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	private boolean swinging;
	private boolean lastloop;
	private long lastSwing;
	/**
	 * Clip requested for the procedure controller; "empty" means none, which is also the only
	 * state in which the movement controller plays.
	 */
	public String animationprocedure = "empty";
	/** Which generic controller last requested a procedure animation (setControllerAnimation). */
	private String procedureControllerRequester = "";

	/**
	 * Passes the position change since the previous tick; the last argument is false, so vertical
	 * motion never counts.
	 */
	private boolean ultimateAnimationMoving(boolean reported) {
		return ultimateActualMotion(reported, this.getX() - this.xo, this.getY() - this.yo, this.getZ() - this.zo, false);
	}

	/**
	 * Movement check for movement-triggered animations. The reported walk state is ignored; only the
	 * actual per-tick position delta counts, with the vertical delta included only when requested.
	 */
	private static boolean ultimateActualMotion(boolean reported, double deltaX, double deltaY, double deltaZ, boolean animatesVerticallyOnly) {
		// A non-finite delta, for example from a NaN position, counts as standing still.
		if (!Double.isFinite(deltaX) || !Double.isFinite(deltaY) || !Double.isFinite(deltaZ))
			return false;
		double actualDistanceSqr = deltaX * deltaX + deltaZ * deltaZ + (animatesVerticallyOnly ? deltaY * deltaY : 0.0);
		// The squared threshold 1.0E-6 equals a move of 0.001 blocks per tick: a delta of (0.0005,
		// 0, 0.0005) gives 5.0E-7 and counts as not moving.
		return actualDistanceSqr > 1.0E-6;
	}
	public TormentorMothSummonEntity(EntityType<TormentorMothSummonEntity> type, Level world) {
		super(type, world);
		// getAndAdd returns the old counter value and reserves the body's id plus one per part;
		// with the counter at 100 and one part, it returns 100 and advances to 102, the body gets
		// 101 and setId gives the part 102.
		this.setId(ENTITY_COUNTER.getAndAdd(this.bonusAttackHitboxes.length + 1) + 1);
		// Places the part on the body and copies that into its old position, so the first
		// interpolated frame does not start from a stale position.
		this.updateBonusAttackHitboxPosition();
		for (BonusAttackHitbox part : this.bonusAttackHitboxes)
			part.setOldPosAndRot();
		// Long.MIN_VALUE marks the yaw smoother as unsampled, so its first call seeds from the
		// rendered fallback yaw.
		this.ultimateVisualYawTick = Long.MIN_VALUE;
		this.sourcedDamageWindow = new DamageImmunityWindow();
		this.unsourcedDamageWindow = new DamageImmunityWindow();
		this.xpReward = 500;
		this.setNoAi(false);
		// Together with removeWhenFarAway returning false, this keeps the entity from despawning.
		this.setPersistenceRequired();
		// Flying move control with a maximum turn of 10 degrees and hovering enabled, paired with
		// the flying navigation created in createNavigation.
		this.moveControl = new FlyingMoveControl(this, 10, true);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(SHOOT, false);
		builder.define(ANIMATION, "undefined");
		builder.define(TEXTURE, "tormentmoth");
		builder.define(DATA_changedir, 0);
		builder.define(DATA_playerspawned, false);
	}

	public void setTexture(String texture) {
		this.entityData.set(TEXTURE, texture);
	}

	public String getTexture() {
		return this.entityData.get(TEXTURE);
	}

	@Override
	public boolean canCollideWith(Entity entity) {
		return true;
	}

	@Override
	public boolean canBeCollidedWith(Entity entity) {
		return AlwaysTrueProcedure.execute();
	}

	@Override
	protected PathNavigation createNavigation(Level world) {
		return new FlyingPathNavigation(this, world);
	}

	@Override
	protected void registerGoals() {
		super.registerGoals();
		// Targets whatever hurt it, and setAlertOthers makes nearby mobs of the same kind join in.
		this.targetSelector.addGoal(1, new HurtByTargetGoal(this).setAlertOthers());
	}

	@Override
	public boolean removeWhenFarAway(double distanceToClosestPlayer) {
		return false;
	}

	@Override
	protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float partialTick) {
		// Seats riders one block above the default attachment point.
		return super.getPassengerAttachmentPoint(passenger, dimensions, partialTick).add(0, 1, 0);
	}

	@Override
	public SoundEvent getAmbientSound() {
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("lanvirel:heartbeats"));
	}

	@Override
	public void playStepSound(BlockPos pos, BlockState blockIn) {
		this.playSound(BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("block.stone.break")), 0.15f, 1);
	}

	public SoundEvent getHurtSound(DamageSource ds) {
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("entity.generic.hurt"));
	}

	public SoundEvent getDeathSound() {
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("entity.wither.death"));
	}

	@Override
	public boolean causeFallDamage(double l, float d, DamageSource source) {
		return false;
	}

	
	/**
	 * TormentorVoidlasherSummonEntityIsHurtProcedure runs for every hit before any filtering, so
	 * it also sees hits that are then refused. The hit is refused when it is fire, a thrown
	 * potion, an area effect cloud, poison, fall, cactus, drowning, lightning, either explosion
	 * type, dragon breath, wither or wither skull. Any other damage goes through
	 * ultimateDamageHit.
	 */
	@Override
	public boolean hurtServer(ServerLevel level, DamageSource damagesource, float amount) {
		double x = this.getX();
		double y = this.getY();
		double z = this.getZ();
		Level world = this.level();
		Entity entity = this;
		Entity sourceentity = damagesource.getEntity();
		Entity immediatesourceentity = damagesource.getDirectEntity();

		TormentorVoidlasherSummonEntityIsHurtProcedure.execute(sourceentity);
		if (damagesource.is(DamageTypes.IN_FIRE))
			return false;
		if (!(immediatesourceentity instanceof AbstractThrownPotion) && !(immediatesourceentity instanceof AreaEffectCloud) && !damagesource.typeHolder().is(NeoForgeMod.POISON_DAMAGE)) {
			if (!damagesource.is(DamageTypes.FALL)) {
				if (!damagesource.is(DamageTypes.CACTUS)) {
					if (!damagesource.is(DamageTypes.DROWN)) {
						if (!damagesource.is(DamageTypes.LIGHTNING_BOLT)) {
							if (damagesource.is(DamageTypes.EXPLOSION) || damagesource.is(DamageTypes.PLAYER_EXPLOSION))
								return false;
							if (!damagesource.is(DamageTypes.DRAGON_BREATH)) {
								if (!damagesource.is(DamageTypes.WITHER) && !damagesource.is(DamageTypes.WITHER_SKULL))
									return ultimateDamageHit(level, damagesource, amount);
								return false;
							}
							return false;
						}
						return false;
					}
					return false;
				}
				return false;
			}
			return false;
		}
		return false;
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
	public void die(DamageSource source) {
		super.die(source);
		// Runs after the vanilla death handling and receives the killer entity, which is null for
		// damage without a source entity.
		TormentorVoidlasherSummonEntityDiesProcedure.execute(this.level(), this.getX(), this.getY(), this.getZ(), source.getEntity());
	}

	@Override
	public SpawnGroupData finalizeSpawn(ServerLevelAccessor world, DifficultyInstance difficulty, EntitySpawnReason reason, @Nullable SpawnGroupData livingdata) {
		// The spawn procedure runs after the superclass has finished its setup, and the
		// superclass's group data is returned unchanged.
		SpawnGroupData spawnGroupData = super.finalizeSpawn(world, difficulty, reason, livingdata);
		TormentorMothSummonOnInitialEntitySpawnProcedure.execute(world, this.getX(), this.getY(), this.getZ(), this);
		return spawnGroupData;
	}

	@Override
	public void addAdditionalSaveData(ValueOutput valueOutput) {
		super.addAdditionalSaveData(valueOutput);
		// Each synced value is saved under its own key; readAdditionalSaveData reads the same keys
		// back with the same defaults as defineSynchedData.
		valueOutput.putString("Texture", this.getTexture());
		valueOutput.putInt("Datachangedir", this.entityData.get(DATA_changedir));
		valueOutput.putBoolean("Dataplayerspawned", this.entityData.get(DATA_playerspawned));
		valueOutput.putString("AnimationProcedure", this.entityData.get(ANIMATION));
	}

	@Override
	public void readAdditionalSaveData(ValueInput valueInput) {
		super.readAdditionalSaveData(valueInput);
		this.setTexture(valueInput.getStringOr("Texture", "tormentmoth"));
		this.entityData.set(ANIMATION, valueInput.getStringOr("AnimationProcedure", "undefined"));
		this.entityData.set(DATA_changedir, valueInput.getIntOr("Datachangedir", 0));
		this.entityData.set(DATA_playerspawned, valueInput.getBooleanOr("Dataplayerspawned", false));
	}

	@Override
	public void baseTick() {
		// Stale targets are pruned on the server before the vanilla tick, and dimensions are
		// recomputed every tick after the tick procedure has run.
		if (!this.level().isClientSide())
			clearInvalidAttackTarget();
		super.baseTick();
		TormentorMothSummonOnEntityTickUpdateProcedure.execute(this.level(), this.getX(), this.getY(), this.getZ(), this);
		this.refreshDimensions();
	}

	@Override
	public EntityDimensions getDefaultDimensions(Pose pose) {
		// Doubles both the width and the height of the registered entity type's size.
		return super.getDefaultDimensions(pose).scale(2f);
	}

	@Override
	protected void checkFallDamage(double y, boolean onGroundIn, BlockState state, BlockPos pos) {
	}

	@Override
	public void setNoGravity(boolean ignored) {
		// Whatever value is requested, gravity stays off; aiStep reasserts this after every
		// vanilla AI step.
		super.setNoGravity(true);
	}

	@Override
	public void aiStep() {
		super.aiStep();
		this.setNoGravity(true);
	}
	public static void init(RegisterSpawnPlacementsEvent event) {
		// Replaces any placement registered earlier: the candidate position comes from ground
		// placement on the leaf-ignoring motion-blocking heightmap, and the condition procedure
		// makes the final decision from its block coordinates.
		event.register(LanvirelModEntities.TORMENTOR_MOTH_SUMMON.get(), SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
				(entityType, world, reason, pos, random) -> {
					int x = pos.getX();
					int y = pos.getY();
					int z = pos.getZ();
					return (SpiderMothDwellerNaturalEntitySpawningConditionProcedure.execute(world, x, y, z));
				}, RegisterSpawnPlacementsEvent.Operation.REPLACE);
	}

	public static AttributeSupplier.Builder createAttributes() {
		AttributeSupplier.Builder builder = Mob.createMobAttributes();
		builder = builder.add(Attributes.MOVEMENT_SPEED, 0.21);
		builder = builder.add(Attributes.MAX_HEALTH, 350);
		builder = builder.add(Attributes.ARMOR, 20);
		builder = builder.add(Attributes.ATTACK_DAMAGE, 19);
		builder = builder.add(Attributes.FOLLOW_RANGE, 130);
		builder = builder.add(Attributes.TEMPT_RANGE, 10);
		builder = builder.add(Attributes.STEP_HEIGHT, 0.6);
		builder = builder.add(Attributes.KNOCKBACK_RESISTANCE, 1.4);
		builder = builder.add(Attributes.ATTACK_KNOCKBACK, 0.1);
		// FLYING_SPEED is the speed used under the FlyingMoveControl set in the constructor, and
		// here it equals MOVEMENT_SPEED.
		builder = builder.add(Attributes.FLYING_SPEED, 0.21);
		return builder;
	}

	/**
	 * All three branches loop the same clip, so moving, airborne and idle look alike. Returning
	 * STOP whenever a procedure clip is requested leaves the procedure controller to animate
	 * alone.
	 */
	private PlayState movementPredicate(AnimationTest<TormentorMothSummonEntity> event) {
		if (animationprocedure.equals("empty")) {
			if (this.ultimateAnimationMoving(event.isMoving()) && this.onGround()) {
				return event.setAndContinue(RawAnimation.begin().thenLoop("animation.spider_moth_dweller.grabbing"));
			}
			if (!this.onGround()) {
				return event.setAndContinue(RawAnimation.begin().thenLoop("animation.spider_moth_dweller.grabbing"));
			}
			return event.setAndContinue(RawAnimation.begin().thenLoop("animation.spider_moth_dweller.grabbing"));
		}
		return PlayState.STOP;
	}
	/**
	 * Last clip started by the procedure controller; when it differs from animationprocedure, a
	 * new request has arrived.
	 */
	String prevAnim = "empty";
	/**
	 * A new request starts its clip once. On later ticks, a play-once clip that has ended resets
	 * both fields to "empty", which lets movementPredicate loop again on its next evaluation.
	 * Repeating the same name while the clip runs does not restart it.
	 */
	private PlayState procedurePredicate(AnimationTest<TormentorMothSummonEntity> event) {
		if (animationprocedure.equals("empty")) {
			prevAnim = "empty";
			return PlayState.STOP;
		}
		if (!animationprocedure.equals(prevAnim)) {
			// Start the newly requested procedure animation on this controller.
			TransitionAnimationController.play(event.controller(),
					RawAnimation.begin().thenPlay(animationprocedure));
			prevAnim = animationprocedure;
		} else {
			// A finished play-once clip is stopped so its final frame is not held until the next
			// procedure animation is requested.
			if (hasPlayOnceAnimationFinished(event.controller())) {
				animationprocedure = "empty";
				prevAnim = "empty";
				return PlayState.STOP;
			}
		}
		return PlayState.CONTINUE;
	}

	private static boolean hasAnimationPlaybackFinished(AnimationController<?> controller) {
		// Finished either at the controller level, or when the current point has finished and no
		// bones are being animated any more.
		if (controller.hasAnimationFinished())
			return true;
		AnimationPoint currentPoint = controller.getCurrentAnimationPoint();
		return currentPoint != null && currentPoint.hasFinished() && !controller.isAnimatingBones();
	}

	/**
	 * Counts as finished only for clips that end by themselves; looping and hold-on-last-frame
	 * clips never count, even if their playback reports finished.
	 */
	private static boolean hasPlayOnceAnimationFinished(AnimationController<?> controller) {
		if (!hasAnimationPlaybackFinished(controller))
			return false;
		AnimationPoint currentPoint = controller.getCurrentAnimationPoint();
		// With no current point there is nothing left to hold, so the clip is treated as done.
		if (currentPoint == null)
			return true;
		// DEFAULT on the point defers to the loop type stored in the animation itself.
		LoopType loopType = currentPoint.loopType() == LoopType.DEFAULT
				? currentPoint.animation().loopType()
				: currentPoint.loopType();
		return loopType != LoopType.HOLD_ON_LAST_FRAME && loopType != LoopType.LOOP;
	}
	/**
	 * Replaces the vanilla death tick without calling it: after 20 ticks of dying the entity is
	 * removed as killed, and only then does BossDeathProcedure run at its last position.
	 */
	@Override
	protected void tickDeath() {
		++this.deathTime;
		if (this.deathTime == 20) {
			this.remove(Entity.RemovalReason.KILLED);
			BossDeathProcedure.execute(this.level(), this.getX(), this.getY(), this.getZ(), this);
		}
	}

	public String getSyncedAnimation() {
		return this.entityData.get(ANIMATION);
	}

	/**
	 * Writes both the synced value and the local field, and clears the requester, so any
	 * controller's later "empty" request can stop this clip.
	 */
	public void setAnimation(String animation) {
		this.entityData.set(ANIMATION, animation);
		this.animationprocedure = animation;
		this.procedureControllerRequester = "";
	}

	/**
	 * Has nothing to apply, because every controller name maps to the single animationprocedure
	 * field.
	 */
	public void applySyncedControllerAnimations() {
	}

	/**
	 * A blank controller name sets the clip outright. Otherwise "empty" is accepted only from the
	 * controller that made the last request: after "a" requests "x", an "empty" from "b" is
	 * ignored, while "empty" from "a" clears it. A non-empty request from any controller replaces
	 * the clip and takes ownership.
	 */
	public void setControllerAnimation(String controller, String animation) {
		if (controller == null || controller.isBlank()) {
			setAnimation(animation);
			return;
		}
		switch (controller) {
			default -> {
				if ("empty".equals(animation) && !controller.equals(procedureControllerRequester))
					return;
				setAnimation(animation);
				this.procedureControllerRequester = controller;
			}
		}
	}

	/**
	 * Every name, blank or not, reads the same shared field.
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
	/**
	 * In preview mode only the preview controller is added, or none for a static preview, and the
	 * normal controllers are skipped.
	 */
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		if (this.geckoPreviewActive()) {
			if (!this.geckoPreviewStatic()) {
				data.add(new TransitionAnimationController<>("preview", 0, event -> event.setAndContinue(
						this.geckoPreviewOneShot
								? RawAnimation.begin().thenPlayAndHold(this.geckoPreviewAnimation)
								: RawAnimation.begin().thenLoop(this.geckoPreviewAnimation))));
			}
			return;
		}
		// Both controllers blend into new clips over 5 ticks and send particle keyframes to
		// spawnKeyframeParticle.
		data.add(new TransitionAnimationController<>("movement", 5, this::movementPredicate)
				.setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new TransitionAnimationController<>("procedure", 5, this::procedurePredicate)
				.setParticleKeyframeHandler(this::spawnKeyframeParticle));
	}

	/** Effect strings missing from the particle registry, so each is reported once. */
	private static final Set<String> UNKNOWN_PARTICLE_EFFECTS = ConcurrentHashMap.newKeySet();

	/**
	 * Spawns one particle for a particle keyframe at the entity's centre. The {@code effect} must
	 * match a registered simple particle id (e.g. {@code minecraft:flame}); unmatched ids log a
	 * one-time warning.
	 */
	private void spawnKeyframeParticle(KeyFrameEvent<TormentorMothSummonEntity, ParticleKeyframeData> keyframe) {
		String effect = keyframe.keyframeData().getEffect();
		// tryParse returns null for text that is not a valid identifier, which falls through to
		// the warning; so does a registered particle type that is not a SimpleParticleType.
		Identifier effectId = Identifier.tryParse(effect);
		if (effectId != null
				&& BuiltInRegistries.PARTICLE_TYPE.getValue(effectId) instanceof SimpleParticleType particle) {
			// Spawned at half the bounding box height with zero velocity.
			this.level().addParticle(particle, this.getX(), this.getY() + this.getBbHeight() * 0.5, this.getZ(), 0, 0, 0);
		} else if (UNKNOWN_PARTICLE_EFFECTS.add(effect)) {
			// The set is shared by all instances and add returns true only for a string not seen
			// before, so each bad effect logs once per run.
			LanvirelMod.LOGGER.warn("Particle keyframe effect \"{}\" in TormentorMothSummon animations is not a registered particle id, so nothing is spawned", effect);
		}
	}
	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return cache;
	}

	@Override
	public Entity geckoRendererBonusHitbox() {
		// Always the first part; the array holds exactly one.
		return this.bonusAttackHitboxes[0];
	}

	/** Bonus attack hitbox parts. */
	private final BonusAttackHitbox[] bonusAttackHitboxes = { new BonusAttackHitbox(this, "", 8f, 8f, 0.0, 0.0, 0.0, 1.0f, "", "") };	

	/** True while {@link #ultimateHurtBonus} re-enters the owner's normal hurt handling. */
	private boolean ultimateForwardingBonusDamage;

	/** Visual yaw smoothing: last sampled tick and interpolation endpoints. */
	private long ultimateVisualYawTick;
	private float ultimateVisualYawPrevious;
	private float ultimateVisualYawCurrent;
	/**
	 * Separate windows for hits with and without a source entity, swapped in and out by
	 * ultimateDamageHit.
	 */
	private final DamageImmunityWindow sourcedDamageWindow;
	private final DamageImmunityWindow unsourcedDamageWindow;
	/**
	 * Window whose values are currently loaded into invulnerableTime and lastHurt; null until the
	 * first hit passes through ultimateDamageHit.
	 */
	private DamageImmunityWindow currentDamageWindow;
	/**
	 * The dying target last seen and for how many consecutive server ticks it has been seen dying.
	 */
	private LivingEntity lastDeadAttackTarget;
	private int deadAttackTargetTicks;	

	@Override
	public boolean isMultipartEntity() {
		// Makes the game treat the parts from getParts as separate hit targets belonging to this
		// entity.
		return true;
	}

	@Override
	public PartEntity<?>[] getParts() {
		return this.bonusAttackHitboxes;
	}

	/**
	 * Each part takes the next id after the body, matching the block reserved in the constructor.
	 */
	@Override
	public void setId(int id) {
		super.setId(id);
		// The array is null when this runs from the superclass constructor, since field
		// initializers run only after it.
		if (this.bonusAttackHitboxes == null)
			return;
		for (int i = 0; i < this.bonusAttackHitboxes.length; ++i)
			this.bonusAttackHitboxes[i].setId(id + i + 1);
	}

	@Override
	public void setPos(double x, double y, double z) {
		super.setPos(x, y, z);
		this.updateBonusAttackHitboxPosition();
	}

	private void updateBonusAttackHitboxPosition() {
		// Same guard as in setId: setPos can be reached before the parts exist.
		if (this.bonusAttackHitboxes == null)
			return;
		// Rotates the part offsets by body yaw: at 0 degrees sin is 0 and cos is 1, giving x minus
		// right and z plus forward; at 90 degrees, x minus forward and z minus right. The only
		// part has zero offsets, so it sits on the owner.
		double radians = Math.toRadians(this.yBodyRot);
		double sin = Math.sin(radians);
		double cos = Math.cos(radians);
		for (BonusAttackHitbox part : this.bonusAttackHitboxes) {
			part.setPos(this.getX() - cos * part.right - sin * part.forward, this.getY() + part.up, this.getZ() - sin * part.right + cos * part.forward);
		}
	}

	@Override
	public void tick() {
		// Old positions are stored before the owner moves so render interpolation spans this
		// tick's move; the parts are repositioned after it.
		for (BonusAttackHitbox part : this.bonusAttackHitboxes)
			part.setOldPosAndRot();
		super.tick();
		this.updateBonusAttackHitboxPosition();
	}

	/** Hitbox part positioned relative to the owner; attacks on it are routed to the owner. */
	private static final class BonusAttackHitbox extends PartEntity<TormentorMothSummonEntity> implements AttackboxDimensions.Part {
		private final EntityDimensions size;
		private final String name;

		@Override
		public LivingEntity attackboxParent() {
			return this.getParent();
		}
		/**
		 * Offsets in the owner's body frame, applied by updateBonusAttackHitboxPosition.
		 */
		private final double right;
		private final double up;
		private final double forward;
		/**
		 * Scales the damage forwarded to the owner; 1.0 passes it through unchanged.
		 */
		private final float damageMultiplier;
		private final String bone;
		private final String controller;
		private boolean boneActive;
		private long ordinaryPoseStart;
		private int ordinaryBlendTicks;
		private Vector3f worldPose;
		private String ordinaryPoseClip = "";
		private Vector3f blendFrom;
		private Vector3f movementPose;

		private String sampledOverlay = "";
		private double sampledOverlayTime;
		private Vector3f pose;

		private BonusAttackHitbox(TormentorMothSummonEntity parent, String name, float width, float height, double right, double up, double forward, float damageMultiplier, String bone, String controller) {
			super(parent);
			this.name = name;
			this.bone = bone;
			this.controller = controller;
			// With no bone named, as for the single part, the part is active from the start and
			// can be picked whenever the owner is alive.
			this.boneActive = bone.isEmpty();
			this.size = EntityDimensions.fixed(width, height);
			this.right = right;
			this.up = up;
			this.forward = forward;
			this.damageMultiplier = damageMultiplier;
			// Applies the fixed size; getDimensions falls back to the superclass while size is
			// still unset.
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
			return this.size == null ? super.getDimensions(pose) : this.size;
		}

		@Override
		public boolean isPickable() {
			// Inactive parts and parts of a dead owner cannot be targeted, and interact and
			// hurtServer then decline as well.
			return this.boneActive && this.getParent().isAlive();
		}

		@Override
		public boolean isPushable() {
			return false;
		}

		@Override
		public boolean is(Entity target) {
			// Counts the owner as the same entity, so checks against the owner also match this
			// part.
			return this == target || this.getParent() == target;
		}

		@Override
		public InteractionResult interact(Player player, InteractionHand hand, Vec3 vector) {
			if (!this.isPickable())
				return InteractionResult.PASS;
			// The hit vector is shifted by the part's offset from the owner, so it is expressed
			// relative to the owner's position.
			return this.getParent().interact(player, hand,
					vector.add(this.getX() - this.getParent().getX(), this.getY() - this.getParent().getY(),
							this.getZ() - this.getParent().getZ()));
		}
		@Override
		public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
			// Refuses the hit when the part cannot be picked or AttackboxDimensions rejects the
			// source. Otherwise the scaled damage runs through the owner's full filtering while
			// the PartHit scope is open, and try-with-resources closes it even if the owner
			// throws.
			if (!this.isPickable() || !AttackboxDimensions.canReceiveAttack(this, source))
				return false;
			try (AttackboxDimensions.PartHit hit = AttackboxDimensions.PartHit.open(this)) {
				return this.getParent().ultimateHurtBonus(level, source,
						amount * this.damageMultiplier);
			}
		}

		@Override
		public boolean hurtClient(DamageSource source) {
			return true;
		}

		@Override
		public void push(double x, double y, double z) {
			// A horizontal push of (3, 4) gives length 5. knockback moves against the direction it
			// is given, so the negated components move the owner along the push; vertical push is
			// dropped.
			double length = Math.sqrt(x * x + z * z);
			if (length > 0.0 && this.getParent().isAlive())
				this.getParent().knockback(length, -x, -z);
		}

		@Override
		protected void defineSynchedData(SynchedEntityData.Builder builder) {
		}

		@Override
		protected void readAdditionalSaveData(ValueInput input) {
		}

		@Override
		protected void addAdditionalSaveData(ValueOutput output) {
		}

		@Override
		public boolean shouldBeSaved() {
			// Parts are never written to disk; the owner rebuilds them when it is created.
			return false;
		}
	}

	/**
	 * Routes part damage through this entity's own hurt handling and, on an accepted hit, records
	 * this entity as the attacker's last hurt mob.
	 */
	public boolean ultimateHurtBonus(ServerLevel level, DamageSource source, float amount) {
		// Saving and restoring the previous flag keeps it correct if forwarding nests.
		boolean previous = this.ultimateForwardingBonusDamage;
		this.ultimateForwardingBonusDamage = true;
		try {
			// Goes through the owner's own hurtServer, so the type filter and the immunity windows
			// apply to part hits too.
			boolean accepted = this.hurtServer(level, source, amount);
			// Credits the attacker only for an accepted hit of positive damage, and never this
			// entity itself.
			if (accepted && amount > 0.0F && source.getEntity() instanceof LivingEntity attacker && attacker != this)
				attacker.setLastHurtMob(this);
			return accepted;
		} finally {
			this.ultimateForwardingBonusDamage = previous;
		}
	}

	/**
	 * Limits the rate at which the rendered yaw follows the body rotation.
	 */
	public float ultimateSampleVisualYaw(float partial, float renderedFallbackDegrees) {
		// Dead, sleeping or riding entities show the renderer's yaw and reset the smoother, so it
		// reseeds when smoothing resumes.
		if (!this.isAlive() || this.isSleeping() || this.isPassenger()) {
			this.ultimateVisualYawTick = Long.MIN_VALUE;
			return renderedFallbackDegrees;
		}
		if (!Float.isFinite(renderedFallbackDegrees))
			renderedFallbackDegrees = 0.0F;
		// tickCount serves as the clock; a negative elapsed time, for example after a reload,
		// reseeds like a first sample.
		long worldTime = this.tickCount;
		long elapsedTicks = worldTime - this.ultimateVisualYawTick;
		float maxRate = 180.0F;
		if (!Float.isFinite(maxRate) || maxRate <= 0.0F)
			maxRate = 180.0F;
		if (this.ultimateVisualYawTick == Long.MIN_VALUE || elapsedTicks < 0L) {
			this.ultimateVisualYawPrevious = Mth.wrapDegrees(renderedFallbackDegrees);
			elapsedTicks = 1L;
		} else if (elapsedTicks > 0L) {
			// A skipped interval cannot be reconstructed exactly; limiting one ordinary step keeps
			// the same rate cap and avoids an artificial instantaneous rotation after a stall.
			this.ultimateVisualYawPrevious = this.ultimateVisualYawCurrent;
			elapsedTicks = 1L;
		}
		// Recomputes at most once per tick. The cap of 180 degrees per second allows 9 degrees per
		// tick: from 0 toward a body yaw of 30 the current yaw becomes 9; from 170 toward -170,
		// the wrapped difference is 20, so it becomes 179 rather than turning the long way.
		if (this.ultimateVisualYawTick != worldTime) {
			float targetYaw = this.yBodyRot;
			if (!Float.isFinite(targetYaw))
				targetYaw = renderedFallbackDegrees;
			float maxStep = maxRate / 20.0F * elapsedTicks;
			this.ultimateVisualYawCurrent = Mth.wrapDegrees(this.ultimateVisualYawPrevious
					+ Mth.clamp(Mth.wrapDegrees(targetYaw - this.ultimateVisualYawPrevious), -maxStep, maxStep));
			this.ultimateVisualYawTick = worldTime;
		}
		if (!Float.isFinite(partial))
			partial = 0.0F;
		// Blends within the tick: previous 0, current 9 and partial 0.5 give 4.5.
		float alpha = Mth.clamp(partial, 0.0F, 1.0F);
		return Mth.wrapDegrees(this.ultimateVisualYawPrevious
				+ Mth.wrapDegrees(this.ultimateVisualYawCurrent - this.ultimateVisualYawPrevious) * alpha);
	}

	/**
	 * Cobwebs do not slow this entity down.
	 */
	@Override
	public void makeStuckInBlock(BlockState state, Vec3 motionMultiplier) {
		if (state.getBlock() instanceof WebBlock)
			return;
		super.makeStuckInBlock(state, motionMultiplier);
	}

	private int ultimateDamageTicks(double damageamount, DamageSource source) {
		Entity sourceentity = source == null ? null : source.getEntity();
		Entity entity = this;
		Level world = this.level();
		double x = this.getX();
		double y = this.getY();
		double z = this.getZ();
		// The procedure chooses the immunity length in ticks from the damage actually taken; a
		// non-finite result falls back to 10.
		double duration = GlobalDamageImmunityProcedure.execute(entity, sourceentity, damageamount);
		if (!Double.isFinite(duration))
			duration = 10.0;
		// Rounds and clamps to 0 to 12000 ticks: 7.6 becomes 8, and -3 becomes 0.
		return (int) Math.max(0L, Math.min(12_000L, Math.round(duration)));
	}

	/** Minecraft's invulnerability timer is shared, so sourced and unsourced damage keep independent expiries. */
	private static final class DamageImmunityWindow {
		/**
		 * Game time when this window's immunity ends, and the lastHurt value from the last hit it
		 * received.
		 */
		long expiresAt;
		float lastHit;
	}	

	/**
	 * Swaps the shared invulnerability timer with the window for this kind of damage source around
	 * the vanilla hurt handling, then stores the resulting immunity in that window.
	 */
	private boolean ultimateDamageHit(ServerLevel level, DamageSource source, float amount) {
		// The window is chosen by whether the source has an entity, so a sourceless hit such as a
		// cactus tick does not consume the cooldown of a player's hit.
		DamageImmunityWindow window = source.getEntity() == null
				? this.unsourcedDamageWindow
				: this.sourcedDamageWindow;
		DamageImmunityWindow previousWindow = this.currentDamageWindow;
		int previousTimer = this.invulnerableTime;
		float previousHit = this.lastHurt;
		long now = this.level().getGameTime();
		// Loading another window converts its expiry into the vanilla timer, which treats values
		// above 10 as cooldown: a window ending 5 ticks from now gives 15, while an expired window
		// gives 0.
		if (window != previousWindow) {
			long remaining = Math.min(12_000L, window.expiresAt - now);
			this.invulnerableTime = remaining > 0L ? (int) remaining + 10 : 0;
			this.lastHurt = window.lastHit;
		}
		this.currentDamageWindow = window;
		try {
			int before = this.invulnerableTime;
			float healthBefore = this.getHealth();
			// Counts as a fresh hit when no cooldown is active, or when the damage type bypasses
			// the cooldown.
			boolean fresh = before <= 10 || source.is(DamageTypeTags.BYPASSES_COOLDOWN);
			boolean accepted = super.hurtServer(level, source, amount);
			// The vanilla handler raises the timer above 10 on a fresh hit; that value is then
			// replaced with the procedure's duration. A duration of 15 gives a timer of 25 and an
			// expiry 15 ticks from now, and 0 clears immunity entirely.
			if (fresh && this.invulnerableTime > 10 && (accepted || this.invulnerableTime != before)) {
				double damageamount = Math.max(0.0, (double) healthBefore - this.getHealth());
				int duration = this.ultimateDamageTicks(damageamount, source);
				this.invulnerableTime = duration == 0 ? 0 : duration + 10;
				window.expiresAt = now + duration;
			}
			// Saved after every hit, so cooldown damage in this window compares against its own
			// last hit.
			window.lastHit = this.lastHurt;
			return accepted;
		} finally {
			// Restores the other window's timer and lastHurt when this hit borrowed them, so both
			// windows keep independent expiries.
			this.currentDamageWindow = previousWindow;
			if (previousWindow != null && previousWindow != window) {
				this.invulnerableTime = previousTimer;
				this.lastHurt = previousHit;
			}
		}
	}

	public float ultimateApplyDamageCap(float damage) {
		// Applies the cap with no source, so the GENERIC_KILL pass-through cannot apply.
		return this.ultimateApplyDamageCap(damage, null);
	}

	@Override
	public float ultimateApplyDamageCap(float damage, DamageSource source) {
		// Huge values, kill damage, non-positive or non-finite damage, and damage fully soaked by
		// absorption pass through unchanged.
		if (damage >= 1.0E9F)
			return damage;
		if (source != null && source.is(DamageTypes.GENERIC_KILL))
			return damage;
		Entity sourceentity = source == null ? null : source.getEntity();
		if (damage <= 0.0F || !Float.isFinite(damage))
			return damage;
		double absorption = Math.max(0.0F, this.getAbsorptionAmount());
		double damageamount = Math.max(0.0, damage - absorption);
		if (damageamount <= 0.0)
			return damage;
		Entity entity = this;
		Level world = this.level();
		double cap = 40.0;
		if (!Double.isFinite(cap))
			return damage;
		// Caps health loss at 40 on top of absorption: 100 damage with 10 absorption becomes 50,
		// and 30 with no absorption stays 30.
		return (float) Math.min(damage, Math.max(0.0, cap) + absorption);
	}

	private void clearInvalidAttackTarget() {
		LivingEntity target = this.getTarget();
		// A creative or spectator player is dropped as a target immediately, and the dead-target
		// counter is reset.
		if (target instanceof Player player && (player.isCreative() || player.isSpectator())) {
			this.lastDeadAttackTarget = null;
			this.deadAttackTargetTicks = 0;
			this.setTarget(null);
			return;
		}
		// A living target or no target resets the counter, so only consecutive dying ticks count.
		if (target == null || !target.isDeadOrDying()) {
			this.lastDeadAttackTarget = null;
			this.deadAttackTargetTicks = 0;
			return;
		}
		// A different dying target restarts the count from zero.
		if (target != this.lastDeadAttackTarget) {
			this.lastDeadAttackTarget = target;
			this.deadAttackTargetTicks = 0;
		}
		// The target is cleared on the third consecutive server tick it is seen dying, and again
		// on every later tick while it stays that way.
		if (this.deadAttackTargetTicks < 3)
			++this.deadAttackTargetTicks;
		if (this.deadAttackTargetTicks >= 3)
			this.setTarget(null);
	}	
}
