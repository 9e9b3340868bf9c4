/*
 * Defines a spider-like monster whose damage handling, animation choice and hitbox all hang off
 * one entity. Incoming damage passes a fixed filter in hurtServer, then ultimateDamageHit, which
 * keeps separate immunity timers for hits with and without a source entity; a single attack part
 * forwards scaled damage into the same path through ultimateHurtBonus. Each server tick, baseTick
 * recomputes a synced wall-contact flag and face, which onClimbable, the wall steering in travel
 * and the movement animation all read. Animation requests go into one procedure slot that three
 * GeckoLib controllers read each frame, and preview mode replaces those controllers entirely.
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
import net.lanvirel.procedures.GlobalDamageImmunityProcedure;
import net.lanvirel.procedures.LanviRelSpawnConfigProcedure;
import net.lanvirel.procedures.ProwlMoveProcedure;
import net.lanvirel.procedures.ReaperTickProcedure;
import net.lanvirel.procedures.SpiderProwlerEntityIsHurtProcedure;
import net.lanvirel.procedures.SpiderWanderOnInitialEntitySpawnProcedure;
import net.minecraft.core.Direction;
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
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.ClimbOnTopOfPowderSnowGoal;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LeapAtTargetGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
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
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.entity.PartEntity;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

/**
 * Spider monster with one attack hitbox part, synced animation requests, wall climbing, and
 * separate damage immunity windows.
 */
public class SpiderReaperEntity extends Monster implements DamageCapAccess, GeckoPreviewEntity, GeoEntity, AttackboxDimensions, IdleAnimationAccess {
	/**
	 * When true, the preview controller plays its clip once and holds the last frame instead of
	 * looping it.
	 */
	private boolean geckoPreviewOneShot;

	@Override
	public String geckoIdleAnimationName() {
		// This is the same clip the movement predicate falls back to when nothing else applies.
		return "animation.spiderreaper.idle";
	}

	@Override
	public void geckoSetPreviewOneShot(boolean once) {
		this.geckoPreviewOneShot = once;
	}
	/**
	 * Null means preview mode is off. Any configured value, including "", makes
	 * registerControllers build only the preview controller.
	 */
	private String geckoPreviewAnimation = null;
	/**
	 * Stored for callers of geckoPreviewScale. The default of 1 leaves the model unscaled.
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
	public void geckoPreviewConfigure(String animation) {
		// Null becomes "", which marks a static preview. The field stays null only while no
		// preview has been configured.
		this.geckoPreviewAnimation = animation == null ? "" : animation;
	}

	@Override
	public boolean geckoPreviewActive() {
		return this.geckoPreviewAnimation != null;
	}

	@Override
	public boolean geckoPreviewStatic() {
		// Comparing from the literal keeps a null field from throwing and makes it count as not
		// static.
		return "".equals(this.geckoPreviewAnimation);
	}
	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.defineId(SpiderReaperEntity.class, EntityDataSerializers.BOOLEAN);
	/**
	 * Holds the synced clip name. setAnimation writes it, getSyncedAnimation reads it and the save
	 * data stores it under "AnimationProcedure".
	 */
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.defineId(SpiderReaperEntity.class, EntityDataSerializers.STRING);
	/**
	 * The texture name defaults to "spiderreaper" and is saved under "Texture".
	 */
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.defineId(SpiderReaperEntity.class, EntityDataSerializers.STRING);
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

	/**
	 * This latch is set while an attack swing is in progress, and lastSwing holds the game time at
	 * which it started.
	 */
	private boolean swinging;
	private long lastSwing;
	/**
	 * The procedure slot. "empty" means no request, any other value makes the movement controller
	 * stop, and procedurePredicate sets it back to "empty" once the clip finishes.
	 */
	public String animationprocedure = "empty";

	// while climbing, movement keeps being reported for a few ticks after the last real motion
	// so the climbing animation does not flicker between moving and idle
	private long ultimateLastClimbMotionTick = Long.MIN_VALUE;

	/**
	 * While onClimbable holds, vertical motion counts and a moving result is held for 3 more ticks.
	 * Motion at tick 100 still reports moving through tick 103.
	 */
	private boolean ultimateAnimationMoving(boolean reported) {
		if (this.onClimbable()) {
			if (ultimateActualMotion(reported, this.getX() - this.xo, this.getY() - this.yo, this.getZ() - this.zo, true)) {
				this.ultimateLastClimbMotionTick = this.tickCount;
				return true;
			}
			if (this.ultimateLastClimbMotionTick <= this.tickCount && this.ultimateLastClimbMotionTick >= this.tickCount - 3L)
				return true;
		} else {
			// Leaving the climb clears the hold, so it cannot carry over into the next climb.
			this.ultimateLastClimbMotionTick = Long.MIN_VALUE;
		}
		// When not climbing, only horizontal motion counts. When still climbing, this point is
		// reached only after the motion test and the hold have failed, so the result is false.
		return ultimateActualMotion(reported, this.getX() - this.xo, this.getY() - this.yo, this.getZ() - this.zo, this.onClimbable());
	}

	/**
	 * Squared distance per tick is compared against 1e-6, i.e. 0.001 blocks per tick. Vertical
	 * motion counts only while climbing. Non-finite deltas count as standing still.
	 */
	private static boolean ultimateActualMotion(boolean reported, double dx, double dy, double dz, boolean climbing) {
		return Double.isFinite(dx) && Double.isFinite(dy) && Double.isFinite(dz)
				&& dx * dx + dz * dz + (climbing ? dy * dy : 0.0) > 1.0E-6D;
	}

	public SpiderReaperEntity(EntityType<SpiderReaperEntity> type, Level world) {
		super(type, world);
		// Reserves one id for this entity, and one after it for each part, in a single atomic
		// step. With one part and the counter at 500, the counter becomes 502, this entity gets
		// 501 and the part gets 502.
		this.setId(ENTITY_COUNTER.getAndAdd(this.bonusAttackHitboxes.length + 1) + 1);
		// Places the part on the parent and copies that position to its old position, so the first
		// interpolated frame does not start from a stale spot.
		this.updateBonusAttackHitboxPosition();
		for (BonusAttackHitbox part : this.bonusAttackHitboxes) {
			part.setOldPosAndRot();
		}
		// Marks the visual yaw as unsampled, so the first call to ultimateSampleVisualYaw starts
		// from its baseline.
		this.ultimateVisualYawTick = Long.MIN_VALUE;
		// Hits with a source entity and hits without one each get their own window. Both start
		// expired at game time 0.
		this.sourcedDamageWindow = new DamageImmunityWindow();
		this.unsourcedDamageWindow = new DamageImmunityWindow();
		// Sets the experience this mob drops when killed.
		this.xpReward = 200;
		this.setNoAi(false);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		// Defaults are no wall contact and face -1, meaning no face.
		builder.define(SPIDER_WALL_CONTACT, false);
		builder.define(SPIDER_WALL_FACE, -1);
		builder.define(SHOOT, false);
		// "undefined" is the unset marker. setAnimation maps it, like null and blank, to "empty".
		builder.define(ANIMATION, "undefined");
		builder.define(TEXTURE, "spiderreaper");
	}

	public void setTexture(String texture) {
		this.entityData.set(TEXTURE, texture);
	}

	public String getTexture() {
		return this.entityData.get(TEXTURE);
	}


	@Override
	protected PathNavigation createNavigation(Level world) {
		// Wall-climber navigation lets paths go up vertical surfaces, which works together with
		// the onClimbable override below.
		return new WallClimberNavigation(this, world);
	}

	@Override
	protected void registerGoals() {
		super.registerGoals();
		// Targets the nearest player that it must be able to see and to reach.
		this.targetSelector.addGoal(1, new NearestAttackableTargetGoal<>(this, Player.class, true, true));
		// This melee check reaches any target within 4 blocks (squared 16) and runs at a higher
		// priority than the width-based one below.
		this.goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.2, false) {
			@Override
			protected boolean canPerformAttack(LivingEntity entity) {
				return this.isTimeToAttack() && this.mob.distanceToSqr(entity) < 4.0 * 4.0 && this.mob.getSensing().hasLineOfSight(entity);
			}
		});
		this.goalSelector.addGoal(3, new MeleeAttackGoal(this, 1.2, false) {
			@Override
			protected boolean canPerformAttack(LivingEntity entity) {
				// This check compares squared distance with own width squared plus the target's
				// width. Example: width 2 and a target width of 0.6 give 4.6, which is about 2.14
				// blocks.
				return this.isTimeToAttack() && this.mob.distanceToSqr(entity) < this.mob.getBbWidth() * this.mob.getBbWidth() + entity.getBbWidth() && this.mob.getSensing().hasLineOfSight(entity);
			}
		});
		// When hurt, it retaliates and calls nearby mobs of its kind onto the attacker.
		this.targetSelector.addGoal(4, (new HurtByTargetGoal(this)).setAlertOthers());
		// Leaps at the target with an upward speed of 0.5.
		this.goalSelector.addGoal(5, new LeapAtTargetGoal(this, 0.5F));
		this.goalSelector.addGoal(6, new ClimbOnTopOfPowderSnowGoal(this, this.level()));
		this.goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 20.0F));
		this.goalSelector.addGoal(8, new MoveBackToVillageGoal(this, 0.6D, false));
		this.goalSelector.addGoal(9, new RandomStrollGoal(this, 1.0D) {
			@Override
			public boolean canUse() {
				double x = SpiderReaperEntity.this.getX();
				double y = SpiderReaperEntity.this.getY();
				double z = SpiderReaperEntity.this.getZ();
				Entity entity = SpiderReaperEntity.this;
				Level world = SpiderReaperEntity.this.level();
				// Strolling also requires ProwlMoveProcedure to allow it.
				return super.canUse() && ProwlMoveProcedure.execute(entity);
			}
		});
		// FloatGoal keeps the mob swimming up in liquid.
		this.goalSelector.addGoal(10, new FloatGoal(this));
	}


	@Override
	public SoundEvent getAmbientSound() {
		// Sounds are looked up by id from the registry on every call.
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

	/**
	 * SpiderProwlerEntityIsHurtProcedure runs for every call, including ones rejected below.
	 */
	@Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
		SpiderProwlerEntityIsHurtProcedure.execute(this.level(), this.getX(), this.getY(), this.getZ(), this);
		// Thrown potions and effect clouds are rejected by their direct entity, whatever the
		// damage type.
		if (source.getDirectEntity() instanceof AbstractThrownPotion || source.getDirectEntity() instanceof AreaEffectCloud || source.typeHolder().is(NeoForgeMod.POISON_DAMAGE))
			return false;
		// These damage types are rejected before any immunity window is touched.
		if (source.is(DamageTypes.FALL))
			return false;
		if (source.is(DamageTypes.CACTUS))
			return false;
		if (source.is(DamageTypes.DROWN))
			return false;
		if (source.is(DamageTypes.LIGHTNING_BOLT))
			return false;
		if (source.is(DamageTypes.WITHER))
			return false;
		if (source.is(DamageTypes.WITHER_SKULL))
			return false;
		// Anything not rejected above goes through the per-source immunity windows.
		return ultimateDamageHit(level, source, amount);
	}

	@Override
	public SpawnGroupData finalizeSpawn(ServerLevelAccessor world, DifficultyInstance difficulty, EntitySpawnReason reason, @Nullable SpawnGroupData livingdata) {
		// Vanilla setup runs first. The wander procedure then runs, and the vanilla result is
		// returned unchanged.
		SpawnGroupData retval = super.finalizeSpawn(world, difficulty, reason, livingdata);
		SpiderWanderOnInitialEntitySpawnProcedure.execute(world, this.getX(), this.getY(), this.getZ(), this);
		return retval;
	}

	@Override
	public void addAdditionalSaveData(ValueOutput compound) {
		super.addAdditionalSaveData(compound);
		// The synced ANIMATION value is saved, not animationprocedure.
		compound.putString("Texture", this.getTexture());
		compound.putString("AnimationProcedure", this.entityData.get(ANIMATION));
	}

	@Override
	public void readAdditionalSaveData(ValueInput compound) {
		super.readAdditionalSaveData(compound);
		// Missing keys keep the defaults.
		this.setTexture(compound.getStringOr("Texture", this.getTexture()));
		this.entityData.set(ANIMATION, compound.getStringOr("AnimationProcedure", this.entityData.get(ANIMATION)));
	}

	/**
	 * The target check runs before super, and the wall flags are updated after it.
	 */
	@Override
	public void baseTick() {
		if (!this.level().isClientSide())
			this.clearInvalidAttackTarget();
		super.baseTick();
		if (!this.level().isClientSide()) {
			LivingEntity target = this.getTarget();
			// No target, or a dead one, does not block climbing. A live target more than 1 block
			// below does.
			boolean targetWithinClimbHeight = target == null
					|| !target.isAlive()
					|| target.getY() >= this.getY() - 1.0D;
			// The flag turns on from horizontalCollision and stays on only while onGround is false and a wall
			// is still within reach. isPassenger always clears it.
			this.entityData.set(SPIDER_WALL_CONTACT,
					(this.horizontalCollision || (Boolean) this.entityData.get(SPIDER_WALL_CONTACT) && !this.onGround() && this.findSpiderWallContact() != null)
							&& !this.isPassenger() && targetWithinClimbHeight);
			// The previous face is preferred, so the reported wall does not swap when two walls
			// are within reach.
			SpiderWallContact face = (Boolean) this.entityData.get(SPIDER_WALL_CONTACT)
					? this.findSpiderWallContact(this.syncedSpiderWallFace())
					: null;
			// Faces sync as ordinals, with -1 meaning none.
			this.entityData.set(SPIDER_WALL_FACE, face == null ? -1 : face.direction().ordinal());
		}
		// Runs on both sides every tick, after the wall flags are updated on the server.
		ReaperTickProcedure.execute(this.level(), this.getX(), this.getY(), this.getZ(), this);
		// Recomputes the size every tick from getDefaultDimensions.
		this.refreshDimensions();
	}

	@Override
	public EntityDimensions getDefaultDimensions(Pose pose) {
		// Scales the type's size by 1.4 in both width and height. Example: 1 by 0.9 becomes 1.4 by
		// 1.26.
		return super.getDefaultDimensions(pose).scale(1.4F);
	}

	public static void init(RegisterSpawnPlacementsEvent event) {
		// REPLACE overrides any placement already registered for this type. The placement check
		// passes the block coordinates to LanviRelSpawnConfigProcedure, which decides.
		event.register(LanvirelModEntities.SPIDER_REAPER.get(), SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (entityType, world, reason, pos, random) -> {
			int x = pos.getX();
			int y = pos.getY();
			int z = pos.getZ();
			return LanviRelSpawnConfigProcedure.execute(world, x, y, z);
		}, RegisterSpawnPlacementsEvent.Operation.REPLACE);
	}


	public static AttributeSupplier.Builder createAttributes() {
		AttributeSupplier.Builder builder = Mob.createMobAttributes();
		// Sets 275 health, 3 armour, 13 attack damage, a 35 block follow range and 0.7 knockback
		// resistance.
		builder = builder.add(Attributes.MOVEMENT_SPEED, 0.35)
				.add(Attributes.MAX_HEALTH, 275)
				.add(Attributes.ARMOR, 3)
				.add(Attributes.ATTACK_DAMAGE, 13)
				.add(Attributes.FOLLOW_RANGE, 35)
				.add(Attributes.KNOCKBACK_RESISTANCE, 0.7)
				.add(Attributes.ATTACK_KNOCKBACK, 4);
		// Lets it walk up steps 0.6 high without jumping.
		builder = builder.add(Attributes.STEP_HEIGHT, 0.6);
		return builder;
	}

	/**
	 * Holds the controller name that made the current request, or "" when setAnimation was called
	 * directly.
	 */
	private String procedureControllerRequester = "";
	/**
	 * Integer.MIN_VALUE means no request has been made yet.
	 */
	private int lastAnimationRequestTick = Integer.MIN_VALUE;
	/**
	 * True from the start of the attack clip until attackingPredicate sees it finish.
	 */
	private boolean attackAnimationPlaying;


	public void setAnimation(String animation) {
		// A direct call drops controller ownership, and setControllerAnimation assigns it again
		// afterwards.
		this.procedureControllerRequester = "";
		if (animation == null || animation.isBlank() || animation.equals("undefined"))
			animation = "empty";
		// Repeating the current clip within one tick of the last request only refreshes the tick,
		// so a caller asking every tick does not restart the clip. Example: requests at 50 and 51
		// leave it playing, but a request at 53 after one at 51 restarts it.
		if (animation.equals(this.animationprocedure) && this.lastAnimationRequestTick != Integer.MIN_VALUE
				&& this.tickCount - this.lastAnimationRequestTick <= 1) {
			this.lastAnimationRequestTick = this.tickCount;
			return;
		}
		this.lastAnimationRequestTick = this.tickCount;
		this.animationprocedure = animation;
		// Clearing prevAnim makes procedurePredicate treat the slot as new and reset the
		// controller, even when the clip name is the same.
		this.prevAnim = "empty";
		this.entityData.set(ANIMATION, animation);
	}

	public void applySyncedControllerAnimations() {
	}

	/**
	 * All controller names share the single procedure slot. A named controller may clear it with
	 * "empty" only if it owns the current clip, while a null or blank controller always may. The
	 * owner is set after setAnimation because setAnimation clears it.
	 */
	public void setControllerAnimation(String controller, String animation) {
		if (animation == null || animation.isBlank())
			animation = "empty";
		String slot = controller == null ? "" : controller;
		// The switch has only a default branch, so every controller name takes the same path.
		switch (slot) {
		default:
			if ("empty".equals(animation) && !slot.isBlank() && !slot.equals(this.procedureControllerRequester))
				return;
			this.setAnimation(animation);
			this.procedureControllerRequester = slot;
			return;
		}
	}

	private static boolean animationFinished(AnimationController<?> controller) {
		return controller.hasAnimationFinished();
	}

	private static void resetController(AnimationController<?> controller) {
		// Stopping and then forcing a reset makes the next setAnimation start from the first frame
		// instead of continuing.
		controller.stop();
		controller.forceAnimationReset();
	}

	/**
	 * Unknown modes, including "PLAY_ONCE", fall to a single play.
	 */
	private void playAnimation(AnimationController<?> controller, String clip, String mode) {
		RawAnimation animation;
		switch (mode) {
			case "LOOP":
				animation = RawAnimation.begin().thenLoop(clip);
				break;
			case "HOLD":
				animation = RawAnimation.begin().thenPlayAndHold(clip);
				break;
			// DEFAULT follows the loop setting in the animation file itself.
			case "DEFAULT":
				animation = RawAnimation.begin().thenPlay(clip);
				break;
			default:
				animation = RawAnimation.begin().then(clip, LoopType.PLAY_ONCE);
				break;
		}
		controller.setAnimation(animation);
	}
	/**
	 * Checked in order: procedure clip, death, sprinting, aggressive and moving, moving, then
	 * idle. Only the first match plays.
	 */
	private PlayState movementPredicate(AnimationTest<SpiderReaperEntity> event) {
		// Movement yields while a procedure clip is set.
		if (!this.animationprocedure.equals("empty"))
			return PlayState.STOP;
		if (this.isDeadOrDying()) {
			playAnimation(event.controller(), "animation.spiderreaper.death", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		// The "ceiling" clip loops whenever the sprint flag is set, whether or not it is moving.
		if (this.isSprinting()) {
			playAnimation(event.controller(), "animation.spiderreaper.ceiling", "LOOP");
			return PlayState.CONTINUE;
		}
		if (this.isAggressive() && ultimateAnimationMoving(event.isMoving())) {
			playAnimation(event.controller(), "animation.spiderreaper.scurrying", "LOOP");
			return PlayState.CONTINUE;
		}
		if (ultimateAnimationMoving(event.isMoving())) {
			playAnimation(event.controller(), "animation.spiderreaper.scurrying2", "LOOP");
			return PlayState.CONTINUE;
		}
		playAnimation(event.controller(), "animation.spiderreaper.idle", "LOOP");
		return PlayState.CONTINUE;
	}

	/**
	 * getAttackAnim above 0 starts a swing latch that stays set for 7 game-time ticks.
	 */
	private PlayState attackingPredicate(AnimationTest<SpiderReaperEntity> event) {
		// The attack progress is sampled at the render partial tick, so this runs per frame and
		// not per game tick.
		if (this.getAttackAnim(event.renderState().getPartialTick()) > 0) {
			if (!this.swinging) {
				this.swinging = true;
				this.lastSwing = this.level().getGameTime();
			}
		}
		// Example: a swing starting at game time 1000 releases the latch at 1007.
		if (this.swinging && lastSwing + 7L <= this.level().getGameTime())
			this.swinging = false;
		// A started attack clip plays to its end before a new swing can restart it.
		if (this.attackAnimationPlaying && !animationFinished(event.controller()))
			return PlayState.CONTINUE;
		if (this.attackAnimationPlaying) {
			this.attackAnimationPlaying = false;
			resetController(event.controller());
		}
		// A swing still latched after a clip ends starts the clip again from the beginning.
		if (this.swinging) {
			this.attackAnimationPlaying = true;
			resetController(event.controller());
			playAnimation(event.controller(), "animation.spiderreaper.attack", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		return PlayState.STOP;
	}

	/**
	 * Holds the clip procedurePredicate last started, used to tell a new request from one already
	 * playing.
	 */
	private String prevAnim = "empty";

	/**
	 * Plays a requested clip once, then returns the slot to "empty". A new request resets the
	 * controller first, so one clip can replace another mid-play.
	 */
	private PlayState procedurePredicate(AnimationTest<SpiderReaperEntity> event) {
		String request = this.animationprocedure;
		if (request.equals("empty")) {
			this.prevAnim = "empty";
			resetController(event.controller());
			return PlayState.STOP;
		}
		// A different request, or one reset by setAnimation, restarts the controller and plays the
		// clip with its file's loop setting.
		if (!request.equals(this.prevAnim)) {
			resetController(event.controller());
			playAnimation(event.controller(), request, "DEFAULT");
			this.prevAnim = request;
			return PlayState.CONTINUE;
		}
		// When the clip ends, the slot is cleared here rather than by the caller, so movement
		// animations take over next frame.
		if (animationFinished(event.controller())) {
			this.animationprocedure = "empty";
			this.prevAnim = "empty";
			resetController(event.controller());
			return PlayState.STOP;
		}
		return PlayState.CONTINUE;
	}

	/**
	 * Removal with reason KILLED happens only when the counter reaches exactly 20.
	 */
	protected void tickDeath() {
		// The counter rises every call, and since the check is for exactly 20, removal happens
		// once.
		++this.deathTime;
		if (this.deathTime == 20) {
			this.remove(Entity.RemovalReason.KILLED);
		}
	}

	public String getSyncedAnimation() {
		return this.entityData.get(ANIMATION);
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		// In preview mode only the preview controller exists. An empty clip name means a static
		// model with no controller at all.
		if (this.geckoPreviewActive()) {
			if (!this.geckoPreviewStatic())
				data.add(new TransitionAnimationController<>("preview", 0,
						event -> event.setAndContinue(this.geckoPreviewOneShot
								? RawAnimation.begin().thenPlayAndHold(geckoPreviewAnimation)
								: RawAnimation.begin().thenLoop(geckoPreviewAnimation))));
			return;
		}
		// Three controllers run together, each with a 10-tick blend and the same particle keyframe
		// handler. Which clips play depends on how their predicates return STOP or CONTINUE.
		data.add(new TransitionAnimationController<>("movement", 10, this::movementPredicate)
			.setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new TransitionAnimationController<>("attacking", 10, this::attackingPredicate)
			.setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new TransitionAnimationController<>("procedure", 10, this::procedurePredicate)
			.setParticleKeyframeHandler(this::spawnKeyframeParticle));
	}

	/**
	 * This set is static and shared by all instances, and add returning true makes each unknown
	 * effect warn only once.
	 */
	private static final Set<String> UNKNOWN_PARTICLE_EFFECTS = ConcurrentHashMap.newKeySet();

	private void spawnKeyframeParticle(KeyFrameEvent<SpiderReaperEntity, ParticleKeyframeData> event) {
		String effect = event.keyframeData().getEffect();
		Identifier id = Identifier.tryParse(effect);
		// Only SimpleParticleType entries spawn, at half height with zero velocity. A null id or
		// any other type goes to the warning.
		if (id != null && BuiltInRegistries.PARTICLE_TYPE.getValue(id) instanceof SimpleParticleType particle)
			this.level().addParticle(particle, this.getX(), this.getY() + this.getBbHeight() * 0.5, this.getZ(), 0.0, 0.0, 0.0);
		else if (UNKNOWN_PARTICLE_EFFECTS.add(effect))
			LanvirelMod.LOGGER.warn("Particle keyframe effect \"{}\" in SpiderReaper animations is not a registered particle id, so nothing is spawned", effect);
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}

	/**
	 * The renderer gets the first part, so the array must never be empty.
	 */
	@Override
	public Entity geckoRendererBonusHitbox() {
		return this.bonusAttackHitboxes[0];
	}

	/**
	 * One 4 by 2.5 part centred on the parent, with damage multiplier 1 and no bone, so it is
	 * always active.
	 */
	private final BonusAttackHitbox[] bonusAttackHitboxes = {
			new BonusAttackHitbox(this, "", 4.0F, 2.5F, 0, 0, 0, 1, "", "")};
	/**
	 * True only while ultimateHurtBonus is forwarding a part's damage into hurtServer.
	 */
	private boolean ultimateForwardingBonusDamage;
	/**
	 * The tick of the last visual yaw step, or Long.MIN_VALUE when unsampled.
	 * ultimateVisualYawPrevious and ultimateVisualYawCurrent are the two ends that frames
	 * interpolate between.
	 */
	private long ultimateVisualYawTick;
	private float ultimateVisualYawPrevious;
	private float ultimateVisualYawCurrent;
	private final DamageImmunityWindow sourcedDamageWindow;
	private final DamageImmunityWindow unsourcedDamageWindow;
	/**
	 * Holds the window whose values are in invulnerableTime and lastHurt now. It is null before
	 * the first hit and between top-level calls.
	 */
	private DamageImmunityWindow currentDamageWindow;

	@Override
	public boolean isMultipartEntity() {
		return true;
	}

	@Override
	public PartEntity<?>[] getParts() {
		// The part array itself is returned, so the part order matches the ids given in setId.
		return this.bonusAttackHitboxes;
	}

	@Override
	public void setId(int pId) {
		super.setId(pId);
		// The null check covers a call made before the array field is assigned.
		if (this.bonusAttackHitboxes == null)
			return;
		// Part i gets the parent id plus i + 1, which matches the block of ids reserved in the
		// constructor.
		for (int i = 0; i < this.bonusAttackHitboxes.length; i++)
			this.bonusAttackHitboxes[i].setId(pId + i + 1);
	}

	@Override
	public void setPos(double x, double y, double z) {
		super.setPos(x, y, z);
		this.updateBonusAttackHitboxPosition();
	}

	/**
	 * If setPos runs before the field initializers, the array is null and nothing is moved.
	 */
	private void updateBonusAttackHitboxPosition() {
		if (this.bonusAttackHitboxes == null)
			return;
		// Offsets rotate with yBodyRot in degrees. At 0, x = parentX - right and z = parentZ +
		// forward. At 90, x = parentX - forward and z = parentZ - right. The one part here has all
		// offsets at 0, so it sits on the parent.
		double yaw = Math.toRadians(this.yBodyRot);
		double sin = Math.sin(yaw);
		double cos = Math.cos(yaw);
		for (BonusAttackHitbox part : this.bonusAttackHitboxes) {
			part.setPos(this.getX() - cos * part.right - sin * part.forward,
					this.getY() + part.up,
					this.getZ() - sin * part.right + cos * part.forward);
		}
	}

	/**
	 * Parts get setOldPosAndRot before the parent's tick and are moved after it, so they end each tick
	 * at the parent's new position.
	 */
	@Override
	public void tick() {
		for (BonusAttackHitbox part : this.bonusAttackHitboxes) {
			part.setOldPosAndRot();
		}
		super.tick();
		this.updateBonusAttackHitboxPosition();
	}

	/**
	 * An attack hitbox that takes no damage itself and forwards hits, interactions and pushes to
	 * the parent. Its offsets are relative to the parent's body yaw, and its size is fixed.
	 */
	private static final class BonusAttackHitbox extends PartEntity<SpiderReaperEntity> implements AttackboxDimensions.Part {
		private final EntityDimensions size;
		private final String name;
		private final double right;
		private final double up;
		private final double forward;
		private final float damageMultiplier;
		private final String bone;
		private final String controller;
		private boolean boneActive;

		@Override
		public LivingEntity attackboxParent() {
			return (LivingEntity) this.getParent();
		}

		private BonusAttackHitbox(SpiderReaperEntity parent, String name, float width, float height,
				double right, double up, double forward, float damageMultiplier, String bone, String controller) {
			super(parent);
			this.name = name;
			this.bone = bone;
			this.controller = controller;
			// A part with no bone name starts active. Nothing shown here changes boneActive later.
			this.boneActive = bone.isEmpty();
			this.size = EntityDimensions.fixed(width, height);
			this.right = right;
			this.up = up;
			this.forward = forward;
			this.damageMultiplier = damageMultiplier;
			// Applies the fixed size at once, since getDimensions now returns it.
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
			// The fallback applies only if dimensions are asked for before the constructor sets
			// size.
			return this.size == null ? super.getDimensions(pose) : this.size;
		}

		/**
		 * A part with an empty bone is always active, and it takes hits only while the parent is
		 * alive.
		 */
		@Override
		public boolean isPickable() {
			return this.boneActive && this.getParent().isAlive();
		}

		@Override
		public boolean isPushable() {
			// The part is never pushed by collisions, and the parent handles its own pushing.
			return false;
		}

		/**
		 * The parent and the part compare as the same entity.
		 */
		@Override
		public boolean is(Entity other) {
			return this == other || this.getParent() == other;
		}


		/**
		 * The hit location is shifted by the part's offset from the parent before forwarding.
		 */
		@Override
		public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
			if (!this.isPickable())
				return InteractionResult.PASS;
			// The hit point is moved into the parent's frame, so the parent sees where on its body
			// the click landed.
			return this.getParent().interact(player, hand, location.add(
					this.getX() - this.getParent().getX(),
					this.getY() - this.getParent().getY(),
					this.getZ() - this.getParent().getZ()));
		}

		/**
		 * Damage is scaled by the part's multiplier and routed to the parent. The PartHit is
		 * closed even if the parent throws.
		 */
		@Override
		public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
			// The part ignores hits while it is inactive, while the parent is dead, or when
			// canReceiveAttack refuses the source.
			if (!this.isPickable() || !AttackboxDimensions.canReceiveAttack(this, source))
				return false;
			try (AttackboxDimensions.PartHit hit = AttackboxDimensions.PartHit.open(this)) {
				// With the multiplier of 1 used here, the parent receives the full amount. A
				// multiplier of 0.5 would turn 10 into 5.
				return this.getParent().ultimateHurtBonus(level, source, amount * this.damageMultiplier);
			}
		}

		/**
		 * A push on the part moves the parent, using the horizontal strength with the direction
		 * negated and dropping the vertical part.
		 */
		@Override
		public void push(double x, double y, double z) {
			// Example: a push of (0.3, y, 0.4) gives strength 0.5. Knockback subtracts its
			// direction from velocity, so negating x and z moves the parent the way the push
			// points, with its knockback resistance still applied.
			double strength = Math.sqrt(x * x + z * z);
			if (strength > 0.0D && this.getParent().isAlive())
				this.getParent().knockback(strength, -x, -z);
		}

		/**
		 * Parts keep no synced or saved data, and the parent repositions them every tick.
		 */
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
			// Parts are rebuilt with the parent and never written to disk.
			return false;
		}
	}

	/**
	 * The flag is saved and restored so that nested forwarding keeps the outer value. On the
	 * server, accepted positive damage from a living attacker other than this entity calls
	 * setLastHurtMob on that attacker.
	 */
	public boolean ultimateHurtBonus(ServerLevel level, DamageSource source, float amount) {
		boolean previous = this.ultimateForwardingBonusDamage;
		this.ultimateForwardingBonusDamage = true;
		try {
			// Forwarded damage goes through the same filter and immunity windows as a direct hit.
			boolean accepted = this.hurtServer(level, source, amount);
			// Crediting the attacker happens only for accepted hits with a positive amount and a
			// living source other than this entity.
			if (!this.level().isClientSide() && accepted && amount > 0.0F && source.getEntity() instanceof LivingEntity attacker && attacker != this)
				attacker.setLastHurtMob(this);
			return accepted;
		} finally {
			this.ultimateForwardingBonusDamage = previous;
		}
	}

	/**
	 * Yaw turns toward yBodyRot at 180 degrees per second, which is 9 per tick. Elapsed is forced
	 * to 1, so a long gap cannot allow a bigger jump. Example: previous 0 and target 30 give 9
	 * this tick, and partial 0.5 returns 4.5.
	 */
	public float ultimateSampleVisualYaw(float partial, float baseline) {
		// The baseline is returned and the state reset, so the next sample starts from it.
		if (!this.isAlive() || this.isSleeping() || this.isPassenger()) {
			this.ultimateVisualYawTick = Long.MIN_VALUE;
			return baseline;
		}
		if (!Float.isFinite(baseline))
			baseline = 0.0F;
		long now = this.tickCount;
		long elapsed = now - this.ultimateVisualYawTick;
		// The turn rate is fixed at 180 degrees per second.
		float rate = 180.0F;
		if (!Float.isFinite(rate) || rate <= 0.0F)
			rate = 180.0F;
		// A first sample, or a tick counter that went backwards, starts from the baseline.
		if (this.ultimateVisualYawTick == Long.MIN_VALUE || elapsed < 0L) {
			this.ultimateVisualYawPrevious = Mth.wrapDegrees(baseline);
			elapsed = 1L;
		} else if (elapsed > 0L) {
			// On a new tick the previous end takes over the last target, so the turn continues
			// from where it stopped.
			this.ultimateVisualYawPrevious = this.ultimateVisualYawCurrent;
			elapsed = 1L;
		}
		// The step is computed once per tick, and later calls in the same tick only interpolate.
		if (this.ultimateVisualYawTick != now) {
			float desired = this.yBodyRot;
			if (!Float.isFinite(desired))
				desired = baseline;
			// At 20 ticks per second this limit is 9 degrees, because elapsed is always 1 by this
			// point.
			float limit = rate / 20.0F * elapsed;
			// The turn takes the shortest way around. Example: previous 170 and desired -170 give
			// a difference of 20, which is clamped to 9, so current becomes 179.
			this.ultimateVisualYawCurrent = Mth.wrapDegrees(this.ultimateVisualYawPrevious + Mth.clamp(Mth.wrapDegrees(desired - this.ultimateVisualYawPrevious), -limit, limit));
			this.ultimateVisualYawTick = now;
		}
		if (!Float.isFinite(partial))
			partial = 0.0F;
		// The result interpolates along the shortest arc between the two ends. Partial is clamped
		// to 0..1, so frames never overshoot current.
		return Mth.wrapDegrees(this.ultimateVisualYawPrevious + Mth.wrapDegrees(this.ultimateVisualYawCurrent - this.ultimateVisualYawPrevious) * Mth.clamp(partial, 0.0F, 1.0F));
	}

	private int ultimateDamageTicks(double damageamount, DamageSource source) {
		Entity sourceentity = source == null ? null : source.getEntity();
		Entity entity = this;
		Level world = this.level();
		double x = this.getX();
		double y = this.getY();
		double z = this.getZ();
		// The immunity length comes from the global procedure, given this entity, the source
		// entity and the health lost.
		double duration = GlobalDamageImmunityProcedure.execute(entity, sourceentity, damageamount);
		// The procedure's result is rounded and clamped to 0..12000 ticks, and a non-finite result
		// gives 10. Example: 15.6 gives 16, -3 gives 0 and 20000 gives 12000.
		return Double.isFinite(duration) ? (int) Math.max(0L, Math.min(12000L, Math.round(duration))) : 10;
	}

	/**
	 * expiresAt is in game time, and lastHit holds this window's lastHurt.
	 */
	private static final class DamageImmunityWindow {
		/**
		 * Both fields start at 0, so a new window counts as expired with no last hit.
		 */
		long expiresAt;
		float lastHit;
	}

	// damage with and without a source entity keeps separate invulnerability windows
	private boolean ultimateDamageHit(ServerLevel level, DamageSource source, float amount) {
		// The window is chosen by whether the source has a causing entity, not by the direct
		// entity.
		DamageImmunityWindow window = source.getEntity() == null ? this.unsourcedDamageWindow : this.sourcedDamageWindow;
		DamageImmunityWindow previousWindow = this.currentDamageWindow;
		// Saves the shared timer and last hit so they can be restored if this call is nested
		// inside one using the other window.
		int previousTimer = this.invulnerableTime;
		float previousHit = this.lastHurt;
		long now = this.level().getGameTime();
		if (window != previousWindow) {
			// Switching windows loads this window's remaining time into the shared timer, capped
			// at 12000 ticks, plus 10. Example: expiresAt 140 and now 100 give remaining 40 and a
			// timer of 50. An expired window gives 0.
			long remaining = Math.min(12000L, window.expiresAt - now);
			this.invulnerableTime = remaining > 0L ? (int) remaining + 10 : 0;
			// The vanilla lastHurt comparison inside super then works against this window's own
			// last hit.
			this.lastHurt = window.lastHit;
		}
		this.currentDamageWindow = window;
		try {
			// The values before the call let the code tell whether super started a new immunity
			// period.
			int before = this.invulnerableTime;
			float healthBefore = this.getHealth();
			// A hit starts a new window only when the timer is at 10 or below, or when the source
			// carries the BYPASSES_COOLDOWN tag.
			boolean fresh = before <= 10 || source.is(DamageTypeTags.BYPASSES_COOLDOWN);
			// Vanilla damage handling runs with this window's timer and last hit loaded into the
			// shared fields.
			boolean accepted = super.hurtServer(level, source, amount);
			// The window is rewritten only when super raised the timer above 10 and either
			// accepted the hit or changed the timer. Its length comes from the health actually
			// lost, so absorbed or capped damage counts as less.
			if (fresh && this.invulnerableTime > 10 && (accepted || this.invulnerableTime != before)) {
				double damageamount = Math.max(0.0, (double) healthBefore - this.getHealth());
				int duration = ultimateDamageTicks(damageamount, source);
				// Zero leaves the entity open to hits. Otherwise the timer carries the same
				// 10-tick offset. Example: duration 20 gives a timer of 30 and expiresAt of now +
				// 20.
				this.invulnerableTime = duration == 0 ? 0 : duration + 10;
				// expiresAt stores the end without the 10-tick offset, which is added back when
				// the window is loaded again.
				window.expiresAt = now + duration;
			}
			// The window keeps lastHurt from every call, accepted or not, so switching back to it
			// restores that value.
			window.lastHit = this.lastHurt;
			return accepted;
		} finally {
			// When a nested call, such as one through ultimateHurtBonus, used the other window,
			// the outer timer and last hit come back here. With no outer window, this window's
			// values stay in the fields.
			this.currentDamageWindow = previousWindow;
			// Restoring only when the windows differ keeps a nested call on the same window from
			// undoing its own update.
			if (previousWindow != null && previousWindow != window) {
				this.invulnerableTime = previousTimer;
				this.lastHurt = previousHit;
			}
		}
	}

	public float ultimateApplyDamageCap(float reduced) {
		// Without a source, neither the GENERIC_KILL bypass nor the source entity applies.
		return this.ultimateApplyDamageCap(reduced, null);
	}

	public float ultimateApplyDamageCap(float reduced, DamageSource source) {
		// Values of 1e9 or more, and GENERIC_KILL damage, pass through uncapped.
		if (reduced >= 1.0E9F || source != null && source.is(DamageTypes.GENERIC_KILL))
			return reduced;
		Entity sourceentity = source == null ? null : source.getEntity();
		// Zero, negative and NaN amounts pass through unchanged.
		if (reduced <= 0.0F || !Float.isFinite(reduced))
			return reduced;
		// A negative absorption counts as zero, so it cannot lower the cap.
		double absorption = Math.max(0.0F, this.getAbsorptionAmount());
		double damageamount = Math.max(0.0D, reduced - absorption);
		// Damage that absorption fully covers is returned unchanged.
		if (damageamount <= 0.0D)
			return reduced;
		Entity entity = this;
		Level world = this.level();
		double x = this.getX();
		double y = this.getY();
		double z = this.getZ();
		double cap = 60.0D;
		if (!Double.isFinite(cap))
			return reduced;
		// Only the part beyond absorption is capped at 60. Example: reduced 100 with absorption 10
		// gives min(100, 60 + 10) = 70, while reduced 50 passes as 50.
		return (float) Math.min(reduced, Math.max(0.0D, cap) + absorption);
	}


	private static final EntityDataAccessor<Boolean> SPIDER_WALL_CONTACT = SynchedEntityData.defineId(SpiderReaperEntity.class, EntityDataSerializers.BOOLEAN);

	@Override
	public boolean onClimbable() {
		// Reading the synced flag makes clients agree with the server on climbing, but a passenger
		// never climbs through it.
		return super.onClimbable() || !this.isPassenger() && (Boolean) this.entityData.get(SPIDER_WALL_CONTACT);
	}
	/**
	 * With "awcapi" loaded, the built-in wall pose and steering are off, though the contact flag
	 * is still computed.
	 */
	private static final boolean HAS_AWC_WALL_POSE_API = ModList.get().isLoaded("awcapi");

	public boolean isSpiderWallPoseActive() {
		// The built-in wall pose needs the contact flag and the "awcapi" mod to be absent.
		return !HAS_AWC_WALL_POSE_API && this.isUsingSpiderWallClimb();
	}

	private static final EntityDataAccessor<Integer> SPIDER_WALL_FACE = SynchedEntityData.defineId(SpiderReaperEntity.class, EntityDataSerializers.INT);
	/**
	 * These fields track the current dead target and how many consecutive ticks it has stayed
	 * dead.
	 */
	private LivingEntity lastDeadAttackTarget;
	private int deadAttackTargetTicks;

	public Direction syncedSpiderWallFace() {
		int face = this.entityData.get(SPIDER_WALL_FACE);
		// The face is stored from ordinal and read with from3DDataValue, which for Direction uses
		// the same numbering.
		return face < 0 ? null : Direction.from3DDataValue(face);
	}
	/**
	 * The gap is the free distance, in blocks, between the bounding box and the wall on that side.
	 */
	public record SpiderWallContact(Direction direction, double gap) {
	}

	public SpiderWallContact findSpiderWallContact() {
		return findSpiderWallContact(null);
	}

	/**
	 * Probes 0.125 blocks out on each horizontal side. The preferred side wins as soon as it is
	 * within reach. Otherwise the nearest gap wins, with the first direction taking ties. A gap
	 * equal to reach means no wall.
	 */
	public SpiderWallContact findSpiderWallContact(Direction preferred) {
		AABB box = this.getBoundingBox();
		Level level = this.level();
		double reach = 0.125D;
		double nearest = reach;
		Direction wall = null;
		// Checks all four horizontal sides in Plane.HORIZONTAL order, which decides ties.
		for (Direction direction : Direction.Plane.HORIZONTAL) {
			AABB probe = box.expandTowards(direction.getStepX() * reach, 0.0D, direction.getStepZ() * reach);
			// Shapes.collide returns how far the box can move toward that side, up to reach.
			// Example: a wall 0.05 away gives 0.05, and open space gives 0.125.
			double gap = Math.abs(Shapes.collide(direction.getAxis(), box, level.getBlockCollisions(this, probe), direction.getAxisDirection().getStep() * reach));
			if (direction == preferred && gap < reach)
				return new SpiderWallContact(direction, gap);
			if (gap < nearest) {
				nearest = gap;
				wall = direction;
			}
		}
		return wall == null ? null : new SpiderWallContact(wall, nearest);
	}

	public boolean isUsingSpiderWallClimb() {
		// Like onClimbable's flag check, but a dead entity never counts as wall-climbing.
		return this.isAlive() && !this.isPassenger() && (Boolean) this.entityData.get(SPIDER_WALL_CONTACT);
	}

	/**
	 * Returning false falls back to normal travel. Speed is the input magnitude, at most 1, times
	 * getSpeed, capped at 0.2. Below 0.001 there is no wall move.
	 */
	private boolean steerAlongSpiderWall(Vec3 input) {
		if (HAS_AWC_WALL_POSE_API || !this.isEffectiveAi() || this.onGround() || this.isVehicle() || this.isInWater()
				|| this.isInLava() || this.isFallFlying() || !this.isUsingSpiderWallClimb())
			return false;
		double drive = Math.min(1.0D, Math.hypot(input.x, input.z));
		// Example: input magnitude 1.2 is capped at 1, and getSpeed 0.35 gives 0.35, which is
		// capped at 0.2.
		double speed = Math.min(0.2D, this.getSpeed() * drive);
		if (speed < 0.001D)
			return false;
		SpiderWallContact contact = this.findSpiderWallContact();
		if (contact == null)
			return false;
		Direction wall = contact.direction();
		// The look vector at partial tick 1 sets the direction of travel, so the mob moves where
		// it faces.
		Vec3 look = this.getViewVector(1.0F);
		// The look component pointing into the wall is dropped, leaving motion along the wall. A
		// live target above scales horizontal motion by 0.65 and adds 0.25 upward.
		double tangentX = wall.getStepX() == 0 ? look.x : 0.0D;
		double tangentZ = wall.getStepZ() == 0 ? look.z : 0.0D;
		double tangentY = look.y;
		LivingEntity target = this.getTarget();
		// Only a live target higher than this entity's feet tilts the climb upward.
		if (target != null && target.isAlive() && target.getY() > this.getY()) {
			tangentX *= 0.65D;
			tangentZ *= 0.65D;
			tangentY += 0.25D;
		}
		double tangentLength = Math.sqrt(tangentX * tangentX + tangentY * tangentY + tangentZ * tangentZ);
		// Scales the tangent to the length given by speed. Example: speed 0.2 and length 0.5 give
		// a factor of 0.4. Lengths under 0.1 count as 0.1, so a near-zero tangent gives a shorter
		// step.
		double factor = speed / Math.max(0.1D, tangentLength);
		// Moving gap + 0.01 into the wall keeps the box touching it for the next contact check.
		double contactPush = contact.gap() + 0.01D;
		// Wall movement never builds up fall distance, so leaving the wall does not count the
		// climb as a fall.
		this.resetFallDistance();
		this.move(MoverType.SELF, new Vec3(
				tangentX * factor + wall.getStepX() * contactPush,
				tangentY * factor,
				tangentZ * factor + wall.getStepZ() * contactPush));
		// Velocity is zeroed because the step above has already moved the entity.
		this.setDeltaMovement(Vec3.ZERO);
		// Passing true includes vertical motion in the limb swing, so climbing straight up still
		// animates the legs.
		this.calculateEntityAnimation(true);
		return true;
	}

	@Override
	public void travel(Vec3 input) {
		// Normal travel runs only when wall steering declines to move the entity.
		if (!this.steerAlongSpiderWall(input))
			super.travel(input);
	}

	/**
	 * Players matching isCreative or isSpectator are dropped at once. A dead target is dropped after 3
	 * consecutive ticks, and a change of target restarts the count.
	 */
	private void clearInvalidAttackTarget() {
		LivingEntity target = this.getTarget();
		if (target instanceof Player player && (player.isCreative() || player.isSpectator())) {
			this.lastDeadAttackTarget = null;
			this.deadAttackTargetTicks = 0;
			// Setting the target to null also clears the climb-height check in baseTick.
			this.setTarget(null);
			return;
		}
		if (target == null || !target.isDeadOrDying()) {
			this.lastDeadAttackTarget = null;
			this.deadAttackTargetTicks = 0;
			return;
		}
		// A different dead target starts its own count from zero.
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
