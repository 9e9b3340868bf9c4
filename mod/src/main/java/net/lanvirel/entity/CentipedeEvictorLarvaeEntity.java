/*
 * Defines a hostile wall-climbing larva mob that takes several damage types as no-ops, hands
 * spawn, hurt, death and tick events to procedure classes, and draws its animations with GeckoLib
 * controllers. Each server tick clears unwanted targets, then works out whether the mob touches a
 * wall and on which face, and stores both in synced data. onClimbable and travel read that data,
 * so the mob steers along the wall instead of taking a normal step. Animation state passes from
 * animationprocedure and the synced ANIMATION value into three controllers. A preview mode
 * replaces them with at most one looping or held clip.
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
import net.lanvirel.client.animation.MovementSpeedController;
import net.lanvirel.client.animation.TransitionAnimationController;
import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.procedures.LanviRelSpawnConfigProcedure;
import net.lanvirel.procedures.CentipedeEvictorLarvaeEntityDiesProcedure;
import net.lanvirel.procedures.CentipedeEvictorLarvaeEntityIsHurtProcedure;
import net.lanvirel.procedures.CentipedeEvictorLarvaeOnInitialEntitySpawnProcedure;
import net.lanvirel.procedures.CentipedeEvictorOnEntityTickUpdateProcedure;
import net.lanvirel.procedures.NotShinyProcedure;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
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
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.MoveBackToVillageGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.navigation.WallClimberNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.throwableitemprojectile.AbstractThrownPotion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.WebBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

/**
 * In preview mode, set through the gecko* methods, registerControllers skips the movement,
 * attacking and procedure controllers.
 */
public class CentipedeEvictorLarvaeEntity extends Monster implements GeckoPreviewEntity, GeoEntity, MovementAnimationAccess, IdleAnimationAccess {
	/**
	 * Chooses a play-and-hold preview clip over a looping one. It is read only when the preview
	 * controller runs.
	 */
	private boolean geckoPreviewOneShot;

	@Override
	public String geckoIdleAnimationName() {
		return "animation.centipedeevictor.idle";
	}

	@Override
	public void geckoSetPreviewOneShot(boolean once) {
		this.geckoPreviewOneShot = once;
	}

	/**
	 * A null value means preview is off. geckoPreviewConfigure stores a null name as an empty
	 * name, which geckoPreviewStatic reads as a pose with no animation.
	 */
	private String geckoPreviewAnimation = null;
	private float geckoPreviewScale = 1F;

	@Override
	public void geckoSetPreviewScale(float scale) {
		this.geckoPreviewScale = scale;
	}

	public float geckoPreviewScale() {
		return this.geckoPreviewScale;
	}

	@Override
	public void geckoPreviewConfigure(String animation) {
		// After any call, even with null, geckoPreviewActive returns true, because the field is
		// never null again.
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
	 * Each defineId call takes the next data id for this class, in the order the static fields are
	 * initialised. Moving these declarations, or those of the two wall accessors further down,
	 * changes which id each value uses.
	 */
	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.defineId(CentipedeEvictorLarvaeEntity.class, EntityDataSerializers.BOOLEAN);
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.defineId(CentipedeEvictorLarvaeEntity.class, EntityDataSerializers.STRING);
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.defineId(CentipedeEvictorLarvaeEntity.class, EntityDataSerializers.STRING);
	public static final EntityDataAccessor<Boolean> DATA_stronger = SynchedEntityData.defineId(CentipedeEvictorLarvaeEntity.class, EntityDataSerializers.BOOLEAN);
	public static final EntityDataAccessor<Boolean> DATA_shinier = SynchedEntityData.defineId(CentipedeEvictorLarvaeEntity.class, EntityDataSerializers.BOOLEAN);
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	/**
	 * swinging and lastSwing keep a melee swing alive for seven game ticks, so the attack clip can
	 * start even when the swing progress is read between frames.
	 */
	private boolean swinging;
	private boolean lastloop;
	private long lastSwing;
	public String animationprocedure = "empty";
	/**
	 * Names the controller that last set animationprocedure through setControllerAnimation. Only
	 * that controller may reset it to "empty".
	 */
	private String procedureControllerRequester = "";
	/**
	 * Tick of the last real movement seen while climbing. Long.MIN_VALUE means none is recorded.
	 */
	private long ultimateLastClimbMotionTick = Long.MIN_VALUE;

	/**
	 * On a climbable surface, the mob still counts as moving for three ticks after its last real
	 * motion. Example: motion at tick 100 keeps this true up to tick 103 and false from tick 104.
	 * Leaving the surface clears the record, and only horizontal motion counts after that.
	 */
	private boolean ultimateAnimationMoving(boolean reported) {
		if (this.onClimbable()) {
			if (ultimateActualMotion(reported, this.getX() - this.xo, this.getY() - this.yo, this.getZ() - this.zo, true)) {
				this.ultimateLastClimbMotionTick = this.tickCount;
				return true;
			}
			if (this.ultimateLastClimbMotionTick <= this.tickCount && this.ultimateLastClimbMotionTick >= this.tickCount - 3L) {
				return true;
			}
		} else {
			this.ultimateLastClimbMotionTick = Long.MIN_VALUE;
		}
		// While climbing this repeats the failed test above and returns false. Off the surface it
		// tests horizontal motion only.
		return ultimateActualMotion(reported, this.getX() - this.xo, this.getY() - this.yo, this.getZ() - this.zo, this.onClimbable());
	}

	private static boolean ultimateActualMotion(boolean reported, double dx, double dy, double dz, boolean climbing) {
		// Squared distance over 1.0E-6 means more than 0.001 blocks per tick. Example: dx 0.0008
		// and dz 0 give 6.4E-7, so the mob counts as still. NaN or infinite deltas always count as
		// still. Vertical motion counts only while climbing.
		return Double.isFinite(dx) && Double.isFinite(dy) && Double.isFinite(dz) && (dx * dx + dz * dz + (climbing ? dy * dy : 0D)) > 1.0E-6D;
	}

	public CentipedeEvictorLarvaeEntity(EntityType<CentipedeEvictorLarvaeEntity> type, Level world) {
		super(type, world);
		xpReward = 25;
		setNoAi(false);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		// Both wall values start out as "no contact". A face of -1 is read back as null by
		// syncedSpiderWallFace.
		builder.define(SPIDER_WALL_CONTACT, false);
		builder.define(SPIDER_WALL_FACE, -1);
		builder.define(SHOOT, false);
		// These defaults match the fallbacks in readAdditionalSaveData, so a save without these
		// keys restores a fresh state.
		builder.define(ANIMATION, "undefined");
		builder.define(TEXTURE, "centipedeevictor");
		builder.define(DATA_stronger, false);
		builder.define(DATA_shinier, false);
	}

	public void setTexture(String texture) {
		this.entityData.set(TEXTURE, texture);
	}

	public String getTexture() {
		return this.entityData.get(TEXTURE);
	}

	protected PathNavigation createNavigation(Level world) {
		// WallClimberNavigation lets paths go up vertical surfaces. The wall contact flag and
		// travel then carry the mob along them.
		return new WallClimberNavigation(this, world);
	}

	@Override
	protected void registerGoals() {
		super.registerGoals();
		// Roach and player targeting only runs while NotShinyProcedure returns true, checked both
		// when the goal starts and on each continue check. Maggot larvae are targeted without that
		// check.
		this.targetSelector.addGoal(1, new NearestAttackableTargetGoal(this, RoachRiverspawnEntity.class, false, false) {
			@Override
			public boolean canUse() {
				double x = CentipedeEvictorLarvaeEntity.this.getX();
				double y = CentipedeEvictorLarvaeEntity.this.getY();
				double z = CentipedeEvictorLarvaeEntity.this.getZ();
				Entity entity = CentipedeEvictorLarvaeEntity.this;
				Level world = CentipedeEvictorLarvaeEntity.this.level();
				return super.canUse() && NotShinyProcedure.execute(entity);
			}

			@Override
			public boolean canContinueToUse() {
				double x = CentipedeEvictorLarvaeEntity.this.getX();
				double y = CentipedeEvictorLarvaeEntity.this.getY();
				double z = CentipedeEvictorLarvaeEntity.this.getZ();
				Entity entity = CentipedeEvictorLarvaeEntity.this;
				Level world = CentipedeEvictorLarvaeEntity.this.level();
				return super.canContinueToUse() && NotShinyProcedure.execute(entity);
			}
		});
		this.targetSelector.addGoal(2, new NearestAttackableTargetGoal(this, MaggotLarvaeEntity.class, false, false));
		this.targetSelector.addGoal(3, new NearestAttackableTargetGoal(this, Player.class, false, false) {
			@Override
			public boolean canUse() {
				double x = CentipedeEvictorLarvaeEntity.this.getX();
				double y = CentipedeEvictorLarvaeEntity.this.getY();
				double z = CentipedeEvictorLarvaeEntity.this.getZ();
				Entity entity = CentipedeEvictorLarvaeEntity.this;
				Level world = CentipedeEvictorLarvaeEntity.this.level();
				return super.canUse() && NotShinyProcedure.execute(entity);
			}

			@Override
			public boolean canContinueToUse() {
				double x = CentipedeEvictorLarvaeEntity.this.getX();
				double y = CentipedeEvictorLarvaeEntity.this.getY();
				double z = CentipedeEvictorLarvaeEntity.this.getZ();
				Entity entity = CentipedeEvictorLarvaeEntity.this;
				Level world = CentipedeEvictorLarvaeEntity.this.level();
				return super.canContinueToUse() && NotShinyProcedure.execute(entity);
			}
		});
		this.goalSelector.addGoal(4, new MeleeAttackGoal(this, 1.5, false) {
			protected boolean canPerformAttack(LivingEntity entity) {
				// Reach test in squared distance: own width squared plus the target's width, with
				// the second term not squared. Example: widths 1.0 and 0.6 allow a squared
				// distance below 1.6, about 1.26 blocks. Line of sight is also required.
				return this.isTimeToAttack() && this.mob.distanceToSqr(entity) < (this.mob.getBbWidth() * this.mob.getBbWidth() + entity.getBbWidth()) && this.mob.getSensing().hasLineOfSight(entity);
			}
		});
		this.goalSelector.addGoal(5, new MoveBackToVillageGoal(this, 0.6, false));
		this.goalSelector.addGoal(6, new RandomStrollGoal(this, 2.2));
		// Empty class arrays: the mob retaliates against any attacker and alerts no mob types.
		this.targetSelector.addGoal(7, (new HurtByTargetGoal(this, new Class[0])).setAlertOthers(new Class[0]));
		this.goalSelector.addGoal(8, new FloatGoal(this));
	}

	public SoundEvent getAmbientSound() {
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("lanvirel:creepy_arthropod"));
	}

	public SoundEvent getHurtSound(DamageSource ds) {
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("entity.generic.hurt"));
	}

	public SoundEvent getDeathSound() {
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("entity.generic.death"));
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
		// The hurt procedure runs before the filters below, so it fires even for damage that is
		// then ignored.
		CentipedeEvictorLarvaeEntityIsHurtProcedure.execute(entity, sourceentity);
		if (damagesource.is(DamageTypes.IN_FIRE))
			return false;
		// Splash or lingering potions and effect clouds deal no damage. Returning false also keeps
		// their damage from reaching the superclass.
		if ((damagesource.getDirectEntity()instanceof AbstractThrownPotion || damagesource.getDirectEntity()instanceof AreaEffectCloud)) {
			return false;
		}
		if (damagesource.typeHolder().is(NeoForgeMod.POISON_DAMAGE)) {
			return false;
		}
		if (damagesource.is(DamageTypes.FALL)) {
			return false;
		}
		if (damagesource.is(DamageTypes.CACTUS)) {
			return false;
		}
		if (damagesource.is(DamageTypes.LIGHTNING_BOLT)) {
			return false;
		}
		return super.hurtServer(level, damagesource, amount);
	}

	public boolean fireImmune() {
		return true;
	}

	@Override
	public void die(DamageSource source) {
		// The superclass death logic runs first, so the procedure sees the mob already marked as
		// dead.
		super.die(source);
		CentipedeEvictorLarvaeEntityDiesProcedure.execute(this.level(), this.getX(), this.getY(), this.getZ(), this);
	}

	@Override
	public SpawnGroupData finalizeSpawn(ServerLevelAccessor world, DifficultyInstance difficulty, EntitySpawnReason reason, @Nullable SpawnGroupData livingdata) {
		SpawnGroupData retval = super.finalizeSpawn(world, difficulty, reason, livingdata);
		// Runs after the superclass has finished setting up the spawn, so the procedure can
		// override anything it set.
		CentipedeEvictorLarvaeOnInitialEntitySpawnProcedure.execute(world, this.getX(), this.getY(), this.getZ(), this);
		return retval;
	}

	@Override
	public void addAdditionalSaveData(ValueOutput valueOutput) {
		super.addAdditionalSaveData(valueOutput);
		valueOutput.putString("Texture", this.getTexture());
		valueOutput.putBoolean("Datastronger", this.entityData.get(DATA_stronger));
		valueOutput.putBoolean("Datashinier", this.entityData.get(DATA_shinier));
		// Saves the synced ANIMATION value. On load it is written back only to synced data, so
		// animationprocedure stays "empty" and the procedure controller does not replay it.
		valueOutput.putString("AnimationProcedure", this.entityData.get(ANIMATION));
	}

	@Override
	public void readAdditionalSaveData(ValueInput valueInput) {
		super.readAdditionalSaveData(valueInput);
		this.setTexture(valueInput.getStringOr("Texture", "centipedeevictor"));
		this.entityData.set(ANIMATION, valueInput.getStringOr("AnimationProcedure", "undefined"));
		this.entityData.set(DATA_stronger, valueInput.getBooleanOr("Datastronger", false));
		this.entityData.set(DATA_shinier, valueInput.getBooleanOr("Datashinier", false));
	}

	@Override
	public void baseTick() {
		if (!this.level().isClientSide()) {
			// Drops creative or spectator targets and dead ones before the superclass tick, so AI
			// and the wall test below see the cleaned target.
			this.clearInvalidAttackTarget();
		}
		super.baseTick();
		if (!this.level().isClientSide()) {
			LivingEntity attackTarget = this.getTarget();
			// A target more than one block below ends wall contact, so the mob can drop toward it.
			// Example: mob at y 62 and target at y 60 gives 60 >= 61, which is false, so contact
			// is cleared.
			boolean targetWithinClimbHeight = attackTarget == null || !attackTarget.isAlive() || attackTarget.getY() >= this.getY() - 1;
			// Contact starts on a horizontal collision. It lasts while the mob is airborne and a
			// wall is still within 0.125 blocks. Riding always clears it.
			this.entityData.set(SPIDER_WALL_CONTACT, ((this.horizontalCollision || this.entityData.get(SPIDER_WALL_CONTACT) && !this.onGround() && this.findSpiderWallContact() != null) && !this.isPassenger()
					&& targetWithinClimbHeight));
			// Searching from the face already stored keeps the mob on the same wall at a corner
			// where two walls are within reach.
			SpiderWallContact face = this.entityData.get(SPIDER_WALL_CONTACT) ? this.findSpiderWallContact(this.syncedSpiderWallFace()) : null;
			this.entityData.set(SPIDER_WALL_FACE, face == null ? -1 : face.direction().ordinal());
		}
		// The tick procedure runs on client and server alike. refreshDimensions then applies any
		// change to the size it might have made.
		CentipedeEvictorOnEntityTickUpdateProcedure.execute(this.level(), this.getX(), this.getY(), this.getZ(), this);
		this.refreshDimensions();
	}

	@Override
	public EntityDimensions getDefaultDimensions(Pose pose) {
		return super.getDefaultDimensions(pose).scale((float) 0.95);
	}

	public static void init(RegisterSpawnPlacementsEvent event) {
		// REPLACE overrides any earlier placement rule for this type. Spawn checks go through
		// LanviRelSpawnConfigProcedure at the block position.
		event.register(LanvirelModEntities.CENTIPEDE_EVICTOR_LARVAE.get(), SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (entityType, world, reason, pos,
				random) -> {
			int x = pos.getX();
			int y = pos.getY();
			int z = pos.getZ();
			return LanviRelSpawnConfigProcedure.execute(world, x, y, z);
		}, RegisterSpawnPlacementsEvent.Operation.REPLACE);
	}

	public static AttributeSupplier.Builder createAttributes() {
		AttributeSupplier.Builder builder = Mob.createMobAttributes();
		builder = builder.add(Attributes.MOVEMENT_SPEED, 0.25);
		builder = builder.add(Attributes.MAX_HEALTH, 30);
		builder = builder.add(Attributes.ARMOR, 5);
		builder = builder.add(Attributes.ATTACK_DAMAGE, 3);
		builder = builder.add(Attributes.FOLLOW_RANGE, 40);
		builder = builder.add(Attributes.TEMPT_RANGE, 10);
		builder = builder.add(Attributes.STEP_HEIGHT, 0.6);
		builder = builder.add(Attributes.ATTACK_KNOCKBACK, 0.1);
		return builder;
	}

	private PlayState movementPredicate(AnimationTest<CentipedeEvictorLarvaeEntity> event) {
		// Returns STOP while a procedure animation is running, so only the procedure controller
		// drives the model. The checks run in priority order, so movement comes before death: a
		// dying mob that still moves shows scurrying.
		if (this.animationprocedure.equals("empty")) {
			if (this.ultimateAnimationMoving(event.isMoving()) && !this.isSprinting()) {
				return event.setAndContinue(RawAnimation.begin().thenLoop("animation.centipedeevictor.scurrying"));
			}
			if (this.isDeadOrDying()) {
				return event.setAndContinue(RawAnimation.begin().thenPlay("animation.centipedeevictor.death"));
			}
			if (this.isInWater()) {
				return event.setAndContinue(RawAnimation.begin().thenLoop("animation.centipedeevictor.scurrying"));
			}
			if (this.isSprinting()) {
				return event.setAndContinue(RawAnimation.begin().thenLoop("animation.centipedeevictor.attacking"));
			}
			return event.setAndContinue(RawAnimation.begin().thenLoop("animation.centipedeevictor.idle"));
		}
		return PlayState.STOP;
	}

	private PlayState attackingPredicate(AnimationTest<CentipedeEvictorLarvaeEntity> event) {
		// getAttackAnim is above zero during a swing. The first frame of it latches swinging and
		// records the game time.
		if (this.getAttackAnim(event.renderState().getPartialTick()) > 0f && !this.swinging) {
			this.swinging = true;
			this.lastSwing = this.level().getGameTime();
		}
		// Example: a swing latched at game time 1000 is released at 1007.
		if (this.swinging && this.lastSwing + 7L <= this.level().getGameTime()) {
			this.swinging = false;
		}
		// The attack clip starts only when the controller is idle or done, so a swing that stays
		// latched does not restart a clip that is still playing.
		if (this.swinging && (event.controller().getCurrentAnimationPoint() == null || hasAnimationPlaybackFinished(event.controller()))) {
			TransitionAnimationController.play(event.controller(), RawAnimation.begin().then("animation.centipedeevictor.attacking", LoopType.PLAY_ONCE));
			return PlayState.CONTINUE;
		}
		if (hasAnimationPlaybackFinished(event.controller()))
			return PlayState.STOP;
		return event.controller().getCurrentAnimationPoint() == null ? PlayState.STOP : PlayState.CONTINUE;
	}

	/**
	 * Last procedure clip started. It tells a new request apart from one already playing.
	 */
	String prevAnim = "empty";

	private PlayState procedurePredicate(AnimationTest<CentipedeEvictorLarvaeEntity> event) {
		if (this.animationprocedure.equals("empty")) {
			prevAnim = "empty";
			return PlayState.STOP;
		}
		// A changed name starts the clip at once. The same name is only checked for completion,
		// which resets the state to "empty". A looping or held clip never counts as finished, so
		// it runs until setAnimation replaces it.
		if (!this.animationprocedure.equals(prevAnim)) {
			TransitionAnimationController.play(event.controller(), RawAnimation.begin().thenPlay(this.animationprocedure));
			prevAnim = this.animationprocedure;
		} else if (hasPlayOnceAnimationFinished(event.controller())) {
			this.animationprocedure = "empty";
			prevAnim = "empty";
			return PlayState.STOP;
		}
		return PlayState.CONTINUE;
	}

	private static boolean hasAnimationPlaybackFinished(AnimationController<?> controller) {
		if (controller.hasAnimationFinished())
			return true;

		AnimationPoint currentPoint = controller.getCurrentAnimationPoint();
		// Also counts a point that has finished with no bones still moving, for cases where the
		// controller does not report the end itself.
		return currentPoint != null && currentPoint.hasFinished() && !controller.isAnimatingBones();
	}

	private static boolean hasPlayOnceAnimationFinished(AnimationController<?> controller) {
		if (!hasAnimationPlaybackFinished(controller))
			return false;

		AnimationPoint currentPoint = controller.getCurrentAnimationPoint();
		if (currentPoint == null)
			return true;

		// DEFAULT defers to the animation's own loop type. Only a resolved type other than LOOP or
		// HOLD_ON_LAST_FRAME counts as a finished one-shot.
		LoopType loopType = currentPoint.loopType() == LoopType.DEFAULT ? currentPoint.animation().loopType() : currentPoint.loopType();
		return loopType != LoopType.HOLD_ON_LAST_FRAME && loopType != LoopType.LOOP;
	}

	protected void tickDeath() {
		++this.deathTime;
		// Removes the entity at 20 ticks, one second, leaving time for the death clip that
		// movementPredicate selects.
		if (this.deathTime == 20) {
			this.remove(Entity.RemovalReason.KILLED);
		}
	}

	public String getSyncedAnimation() {
		return this.entityData.get(ANIMATION);
	}

	public void setAnimation(String animation) {
		this.entityData.set(ANIMATION, animation);
		// Sets the synced value and the local field together. The predicates read the local field
		// on this side.
		this.animationprocedure = animation;
		this.procedureControllerRequester = "";
	}

	public void applySyncedControllerAnimations() {
	}

	public void setControllerAnimation(String controller, String animation) {
		if (controller == null || controller.isBlank()) {
			this.setAnimation(animation);
			return;
		}
		switch (controller) {
			default -> {
				// A controller cannot clear an animation that another controller set. Example: "a"
				// sets "x", an "empty" request from "b" is ignored, and one from "a" clears it.
				// setAnimation clears the requester, then it is set again on the next line.
				if ("empty".equals(animation) && !controller.equals(this.procedureControllerRequester)) {
					return;
				}
				this.setAnimation(animation);
				this.procedureControllerRequester = controller;
			}
		}
	}

	public String getControllerAnimation(String controller) {
		if (controller == null || controller.isBlank()) {
			// All controller names share the single animationprocedure field.
			return this.animationprocedure;
		}
		switch (controller) {
			default -> {
				return this.animationprocedure;
			}
		}
	}

	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		// Preview mode registers only the preview controller, or none for a static pose, and
		// returns before the regular three.
		if (this.geckoPreviewActive()) {
			if (!this.geckoPreviewStatic()) {
				data.add(new MovementSpeedController<>("preview", 0, event -> event.setAndContinue(
						this.geckoPreviewOneShot ? RawAnimation.begin().thenPlayAndHold(this.geckoPreviewAnimation) : RawAnimation.begin().thenLoop(this.geckoPreviewAnimation))));
			}
			return;
		}
		data.add(new MovementSpeedController<>("movement", 4, this::movementPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new MovementSpeedController<>("attacking", 4, this::attackingPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new MovementSpeedController<>("procedure", 4, this::procedurePredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
	}

	/**
	 * Shared by all instances and thread-safe, so each unknown effect name is logged once per game
	 * session.
	 */
	private static final Set<String> UNKNOWN_PARTICLE_EFFECTS = ConcurrentHashMap.newKeySet();

	private void spawnKeyframeParticle(KeyFrameEvent<CentipedeEvictorLarvaeEntity, ParticleKeyframeData> event) {
		String effect = event.keyframeData().getEffect();
		Identifier id = Identifier.tryParse(effect);
		var particleType = id == null ? null : BuiltInRegistries.PARTICLE_TYPE.getValue(id);
		// Only parameterless particle types can be spawned here. They appear at mid-height with
		// zero velocity. Any other id, unparsable or not, takes the warning branch.
		if (particleType instanceof SimpleParticleType simpleParticle) {
			this.level().addParticle(simpleParticle, this.getX(), this.getY() + this.getBbHeight() * 0.5, this.getZ(), 0.0, 0.0, 0.0);
		} else if (UNKNOWN_PARTICLE_EFFECTS.add(effect)) {
			LanvirelMod.LOGGER.warn("Particle keyframe effect \"{}\" in CentipedeEvictorLarvae animations is not a registered particle id, so nothing is spawned", effect);
		}
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}

	private long ultimateVisualYawTick = Long.MIN_VALUE;
	private float ultimateVisualYawPrevious;
	private float ultimateVisualYawCurrent;

	/**
	 * Turns the rendered yaw toward yBodyRot at no more than 9 degrees per tick, which is 180 /
	 * 20, and interpolates by partial tick. Example: previous 0 and body 30 give current 9, and a
	 * partial of 0.5 returns 4.5.
	 */
	public float ultimateSampleVisualYaw(float partial, float baseline) {
		if (!this.isAlive() || this.isSleeping() || this.isPassenger()) {
			// Dead, sleeping or riding mobs show the baseline, and the next live call starts again
			// from it.
			this.ultimateVisualYawTick = Long.MIN_VALUE;
			return baseline;
		}
		if (!Float.isFinite(baseline))
			baseline = 0F;
		long now = this.tickCount;
		long elapsed = now - this.ultimateVisualYawTick;
		float maxDegrees = 180F;
		if (!Float.isFinite(maxDegrees) || maxDegrees <= 0F)
			maxDegrees = 180F;
		// First sample, or a tick counter that went backwards, starts from the baseline. Any gap
		// since the last update is treated as one tick, so the limit stays at 9 degrees per
		// update.
		if (this.ultimateVisualYawTick == Long.MIN_VALUE || elapsed < 0L) {
			this.ultimateVisualYawPrevious = Mth.wrapDegrees(baseline);
			elapsed = 1L;
		} else if (elapsed > 0L) {
			this.ultimateVisualYawPrevious = this.ultimateVisualYawCurrent;
			elapsed = 1L;
		}
		// A repeat call within the same tick only interpolates and does not advance the turn.
		if (this.ultimateVisualYawTick != now) {
			float target = this.yBodyRot;
			if (!Float.isFinite(target))
				target = baseline;
			float limit = maxDegrees / 20F * elapsed;
			this.ultimateVisualYawCurrent = Mth.wrapDegrees(this.ultimateVisualYawPrevious + Mth.clamp(Mth.wrapDegrees(target - this.ultimateVisualYawPrevious), -limit, limit));
			this.ultimateVisualYawTick = now;
		}
		if (!Float.isFinite(partial))
			partial = 0F;
		return Mth.wrapDegrees(this.ultimateVisualYawPrevious + Mth.wrapDegrees(this.ultimateVisualYawCurrent - this.ultimateVisualYawPrevious) * Mth.clamp(partial, 0F, 1F));
	}

	@Override
	public void makeStuckInBlock(BlockState state, Vec3 multiplier) {
		// Cobwebs do not slow this mob. All other blocks keep their normal slowdown.
		if (state.getBlock() instanceof WebBlock) {
			return;
		}
		super.makeStuckInBlock(state, multiplier);
	}

	@Override
	public double movementAnimationMultiplier(String clip) {
		// Only the scurrying clip gets a speed factor from the mob's motion. Other clips, and any
		// clip during preview, get NaN.
		if ((clip != null) && !this.geckoPreviewActive()) {
			return switch (clip) {
				case "animation.centipedeevictor.scurrying" -> MovementAnimationAccess.factor(this.getX() - this.xo, this.getY() - this.yo, this.getZ() - this.zo, this.onClimbable(), 5D, 0D, 1.6D);
				default -> Double.NaN;
			};
		}
		return Double.NaN;
	}

	private static final EntityDataAccessor<Boolean> SPIDER_WALL_CONTACT = SynchedEntityData.defineId(CentipedeEvictorLarvaeEntity.class, EntityDataSerializers.BOOLEAN);

	@Override
	public boolean onClimbable() {
		// Wall contact counts as climbable, which the superclass uses to stop the mob from falling
		// while on a wall.
		return super.onClimbable() || !this.isPassenger() && this.entityData.get(SPIDER_WALL_CONTACT);
	}

	// The wall pose and wall steering here are only used when awcapi is not loaded.
	private static final boolean HAS_AWC_WALL_POSE_API = ModList.get().isLoaded("awcapi");

	public boolean isSpiderWallPoseActive() {
		// With that mod loaded this is always false, and steerAlongSpiderWall also returns false
		// there.
		return !HAS_AWC_WALL_POSE_API && this.isUsingSpiderWallClimb();
	}

	private static final EntityDataAccessor<Integer> SPIDER_WALL_FACE = SynchedEntityData.defineId(CentipedeEvictorLarvaeEntity.class, EntityDataSerializers.INT);
	/**
	 * Counts ticks for which a dead target is kept before clearAttackTarget drops it.
	 */
	private LivingEntity lastDeadAttackTarget;
	private int deadAttackTargetTicks;

	public Direction syncedSpiderWallFace() {
		int face = this.entityData.get(SPIDER_WALL_FACE);
		// The stored value is the Direction ordinal, and -1 means no face.
		return face < 0 ? null : Direction.from3DDataValue(face);
	}

	public record SpiderWallContact(Direction direction, double gap) {
	}

	public SpiderWallContact findSpiderWallContact() {
		return this.findSpiderWallContact(null);
	}

	/**
	 * Each horizontal face is probed by sliding the box up to 0.125 blocks. Shapes.collide returns
	 * how far it can move before hitting blocks, and a gap under 0.125 means a wall. The preferred
	 * face wins as soon as it is in range. Otherwise the smallest gap wins. Example: north 0.05
	 * and east 0.1 pick north, and ties keep the face found first.
	 */
	public SpiderWallContact findSpiderWallContact(Direction preferred) {
		AABB box = this.getBoundingBox();
		Level level = this.level();
		double reach = 0.125D;
		double nearest = reach;
		Direction wall = null;
		for (Direction direction : Direction.Plane.HORIZONTAL) {
			AABB probe = box.expandTowards(direction.getStepX() * reach, 0D, direction.getStepZ() * reach);
			double gap = Math.abs(Shapes.collide(direction.getAxis(), box, level.getBlockCollisions(this, probe), direction.getAxisDirection().getStep() * reach));
			if (direction == preferred && gap < reach) {
				return new SpiderWallContact(direction, gap);
			}
			if (gap < nearest) {
				nearest = gap;
				wall = direction;
			}
		}
		return wall == null ? null : new SpiderWallContact(wall, nearest);
	}

	public boolean isUsingSpiderWallClimb() {
		return this.isAlive() && !this.isPassenger() && this.entityData.get(SPIDER_WALL_CONTACT);
	}

	// Moves the mob along the wall it touches instead of the normal travel step.
	private boolean steerAlongSpiderWall(Vec3 input) {
		if (!HAS_AWC_WALL_POSE_API && this.isEffectiveAi() && !this.onGround() && !this.isVehicle() && !this.isInWater() && !this.isInLava() && !this.isFallFlying() && this.isUsingSpiderWallClimb()) {
			// Input strength is capped at 1, and speed at 0.2 blocks per tick. Below 0.001 the
			// normal travel step runs.
			double drive = Math.min(1D, Math.hypot(input.x, input.z));
			double speed = Math.min(0.2D, this.getSpeed() * drive);
			if (speed < 0.001D) {
				return false;
			}
			SpiderWallContact contact = this.findSpiderWallContact();
			if (contact == null) {
				return false;
			}
			Direction wall = contact.direction();
			Vec3 look = this.getViewVector(1F);
			// The part of the look vector that points into the wall is zeroed. Example: for a wall
			// to the east the x part is dropped and the z and y parts are kept.
			double tangentX = wall.getStepX() == 0 ? look.x : 0D;
			double tangentZ = wall.getStepZ() == 0 ? look.z : 0D;
			double tangentY = look.y;
			LivingEntity target = this.getTarget();
			// A live target above shifts the motion from sideways toward upward.
			if (target != null && target.isAlive() && target.getY() > this.getY()) {
				tangentX *= 0.65D;
				tangentZ *= 0.65D;
				tangentY += 0.25D;
			}
			double tangentLength = Math.sqrt(tangentX * tangentX + tangentY * tangentY + tangentZ * tangentZ);
			// The length has a floor of 0.1, so a nearly zero direction is not scaled into a jump.
			// Example: length 0.05 gives factor speed / 0.1.
			double factor = speed / Math.max(0.1D, tangentLength);
			// Push slightly into the wall so the contact is kept.
			double contactPush = contact.gap() + 0.01D;
			// Wall climbing builds up no fall distance.
			this.resetFallDistance();
			this.move(MoverType.SELF, new Vec3(tangentX * factor + wall.getStepX() * contactPush, tangentY * factor, tangentZ * factor + wall.getStepZ() * contactPush));
			// Clear leftover motion so it does not carry the mob off the wall.
			this.setDeltaMovement(Vec3.ZERO);
			// Updates limb swing from this manual move, since super.travel does not run.
			this.calculateEntityAnimation(true);
			return true;
		}
		return false;
	}

	@Override
	public void travel(Vec3 input) {
		// Normal movement runs whenever wall steering does not apply or finds no wall.
		if (!this.steerAlongSpiderWall(input)) {
			super.travel(input);
		}
	}

	private void clearInvalidAttackTarget() {
		LivingEntity target = this.getTarget();
		// Creative and spectator players are dropped at once, and the dead-target count is reset.
		if (target instanceof Player player && (player.isCreative() || player.isSpectator())) {
			this.lastDeadAttackTarget = null;
			this.deadAttackTargetTicks = 0;
			this.setTarget(null);
			return;
		}
		// A dead or dying target is kept for three calls, one per server tick, and cleared on the
		// third. A new dead target restarts the count. Example: death at tick t gives counts 1, 2,
		// 3, so the target is cleared at t+2.
		if (target != null && target.isDeadOrDying()) {
			if (target != this.lastDeadAttackTarget) {
				this.lastDeadAttackTarget = target;
				this.deadAttackTargetTicks = 0;
			}
			if (this.deadAttackTargetTicks < 3) {
				this.deadAttackTargetTicks++;
			}
			if (this.deadAttackTargetTicks >= 3) {
				this.setTarget(null);
			}
			return;
		}
		// Reaching here means the target is live or absent, so any record of a dead target is
		// dropped.
		this.lastDeadAttackTarget = null;
		this.deadAttackTargetTicks = 0;
	}
}
