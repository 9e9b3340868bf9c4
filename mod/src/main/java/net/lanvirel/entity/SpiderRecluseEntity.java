/*
 * Defines a spider mob that extends the vanilla spider with GeckoLib animation, one extra attack
 * hitbox part and its own wall-climbing movement. On the server, baseTick decides whether the
 * spider touches a wall and which face it holds, and syncs both through entity data. travel then
 * either steers along that wall or falls back to vanilla travel, and the movement animation reads
 * the same contact. Procedure classes decide fleeing, strolling, spawn setup, hitbox scale and
 * per-tick behaviour. Animation requests go through setAnimation into a local field and a synced
 * string that three controllers read each frame, and hits on the part are passed to the parent
 * through ultimateHurtBonus.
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
import net.lanvirel.procedures.LanvirelSpawnConfigUndergroundProcedure;
import net.lanvirel.procedures.LooklimRecluseProcedure;
import net.lanvirel.procedures.OnFireProcedure;
import net.lanvirel.procedures.RecluseHitboxScaleProcedure;
import net.lanvirel.procedures.SpiderFunnelEntityIsHurtProcedure;
import net.lanvirel.procedures.SpiderRecluseOnInitialEntitySpawnProcedure;
import net.lanvirel.procedures.SpiderRecluseTickProcedure;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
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
import net.minecraft.world.entity.ai.goal.AvoidEntityGoal;
import net.minecraft.world.entity.ai.goal.ClimbOnTopOfPowderSnowGoal;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.MoveBackToVillageGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.navigation.WallClimberNavigation;
import net.minecraft.world.entity.ambient.Bat;
import net.minecraft.world.entity.monster.Silverfish;
import net.minecraft.world.entity.monster.spider.Spider;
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
import net.neoforged.neoforge.entity.PartEntity;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

/**
 * Adds preview, attack-box and idle-animation access on top of the vanilla spider. Wall contact is
 * kept in synced data, so clients see the same climbing state the server decided.
 */
public class SpiderRecluseEntity extends Spider implements GeckoPreviewEntity, GeoEntity, AttackboxDimensions, IdleAnimationAccess {
	@Override
	public String geckoIdleAnimationName() {
		// The looping idle clip, the same one movementPredicate plays when the spider is not
		// moving.
		return "animation.spider_recluse.idle";
	}

	/**
	 * Chooses between hold and loop for the preview clip: true plays it once and holds the last
	 * frame, false loops it.
	 */
	private boolean geckoPreviewOneShot;
	@Override public void geckoSetPreviewOneShot(boolean once) { this.geckoPreviewOneShot = once; }
	/**
	 * Read by registerControllers to decide whether to add only a preview controller (non-empty
	 * name) or no controller at all (empty name).
	 */
	private String geckoPreviewAnimation = null;
	/**
	 * Stored and returned by geckoPreviewScale; nothing else in this class reads it.
	 */
	private float geckoPreviewScale = 1f;

	@Override public void geckoSetPreviewScale(float scaleAmount) { this.geckoPreviewScale = scaleAmount; }
	public float geckoPreviewScale() { return this.geckoPreviewScale; }
	@Override public void geckoPreviewConfigure(String animationName) {
		// A null name becomes "" (static preview); a null field means preview is off.
		this.geckoPreviewAnimation = animationName == null ? "" : animationName;
	}
	@Override public boolean geckoPreviewActive() { return this.geckoPreviewAnimation != null; }
	@Override public boolean geckoPreviewStatic() { return "".equals(this.geckoPreviewAnimation); }
	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.defineId(SpiderRecluseEntity.class, EntityDataSerializers.BOOLEAN);
	/**
	 * Carries the current procedure clip name to clients and is saved under "AnimationProcedure";
	 * it starts as "undefined", which setAnimation treats as no request.
	 */
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.defineId(SpiderRecluseEntity.class, EntityDataSerializers.STRING);
	/**
	 * Defaults to "spider_recluse_2" and is saved under "Texture"; setTexture changes it for every
	 * client.
	 */
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.defineId(SpiderRecluseEntity.class, EntityDataSerializers.STRING);
	/**
	 * These three ints are synced and saved under "Datasize", "Dataanim_cycle" and "Datahangweb";
	 * missing keys keep their defaults of 5, 0 and 0.
	 */
	public static final EntityDataAccessor<Integer> DATA_size = SynchedEntityData.defineId(SpiderRecluseEntity.class, EntityDataSerializers.INT);
	public static final EntityDataAccessor<Integer> DATA_anim_cycle = SynchedEntityData.defineId(SpiderRecluseEntity.class, EntityDataSerializers.INT);
	public static final EntityDataAccessor<Integer> DATA_hangweb = SynchedEntityData.defineId(SpiderRecluseEntity.class, EntityDataSerializers.INT);
	/**
	 * Per-instance GeckoLib animation state, handed out by getAnimatableInstanceCache.
	 */
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	/**
	 * swinging and lastSwing belong to attackingPredicate: lastSwing holds the game time when a
	 * swing was first seen, and swinging ends seven ticks later.
	 */
	private boolean swinging;
	private long lastSwing;
	/**
	 * The procedure clip playing on this side, with "empty" meaning none. setAnimation sets it,
	 * and procedurePredicate sets it back to "empty" once the clip ends.
	 */
	public String animationprocedure = "empty";
	/**
	 * Tick of the last real motion while climbing; Long.MIN_VALUE means none is recorded.
	 */
	private long ultimateLastClimbMotionTick = Long.MIN_VALUE;
	// While climbing, keeps reporting movement for a few ticks after the last real motion so the walk cycle does not flicker.
	private boolean ultimateAnimationMoving(boolean walkAnimationMoving) {
		if (this.onClimbable()) {
			// Vertical motion counts here, so sliding straight up or down a wall still plays the
			// walk cycle.
			if (ultimateActualMotion(walkAnimationMoving, this.getX() - this.xo, this.getY() - this.yo, this.getZ() - this.zo, true)) {
				this.ultimateLastClimbMotionTick = this.tickCount;
				return true;
			}
			// True for the three ticks after the last real motion at tick T (ticks T+1 to T+3).
			// The Long.MIN_VALUE sentinel fails the lower bound, so it never counts.
			if (this.ultimateLastClimbMotionTick <= this.tickCount && this.ultimateLastClimbMotionTick >= this.tickCount - 3L)
				return true;
		} else {
			// The sentinel is restored off the wall so an old climb tick cannot extend the next
			// climb.
			this.ultimateLastClimbMotionTick = Long.MIN_VALUE;
		}
		// Past the grace window, or off the wall, the plain displacement test decides. Vertical
		// motion counts in both cases because climbing is passed as true.
		return ultimateActualMotion(walkAnimationMoving, this.getX() - this.xo, this.getY() - this.yo, this.getZ() - this.zo, true);
	}
	/**
	 * With dx = 0.0005, dz = 0.0005 and dy = 0, the squared step is 5.0E-7, below 1.0E-6, so this
	 * returns false.
	 */
	private static boolean ultimateActualMotion(boolean walkAnimationMoving, double dx, double dy, double dz, boolean climbing) {
		// A squared step above 1.0E-6 means moving more than 0.001 blocks in a tick; NaN or
		// infinite deltas count as not moving.
		return Double.isFinite(dx) && Double.isFinite(dy) && Double.isFinite(dz) && dx * dx + dz * dz + (climbing ? dy * dy : 0.0) > 1.0E-6;
	}
	public SpiderRecluseEntity(EntityType<SpiderRecluseEntity> type, Level world) {
		super(type, world);
		// Reserve consecutive ids for the hitbox parts right after this entity's id.
		setId(ENTITY_COUNTER.getAndAdd(bonusAttackHitboxes.length + 1) + 1);
		// Placing the parts and copying their old positions right away makes their first
		// interpolation start at the spider, not at the world origin.
		updateBonusAttackHitboxPosition();
		for (BonusAttackHitbox part : bonusAttackHitboxes)
			part.setOldPosAndRot();
		// Experience dropped on death.
		xpReward = 5;
		setNoAi(false);
	}
	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		// Wall contact starts false, so a fresh spider does not climb until baseTick finds a wall.
		builder.define(SPIDER_WALL_CONTACT, false);
		// -1 means no wall face.
		builder.define(SPIDER_WALL_FACE, -1);
		builder.define(SHOOT, false);
		builder.define(ANIMATION, "undefined");
		builder.define(TEXTURE, "spider_recluse_2");
		builder.define(DATA_size, 5);
		builder.define(DATA_anim_cycle, 0);
		builder.define(DATA_hangweb, 0);
	}
	public void setTexture(String texture) {
		this.entityData.set(TEXTURE, texture);
	}
	public String getTexture() {
		return this.entityData.get(TEXTURE);
	}
	@Override
	protected PathNavigation createNavigation(Level world) {
		return new WallClimberNavigation(this, world);
	}
	@Override
	protected void registerGoals() {
		// The spider's inherited goals come first; the goals below are added with their own
		// priorities, where a lower number wins when goals compete.
		super.registerGoals();
		// Players are avoided only while OnFireProcedure returns true.
		this.goalSelector.addGoal(1, new AvoidEntityGoal<Player>(this, Player.class, (float) 20, 1.6, 1.2) {
			@Override
			public boolean canUse() {
				double x = SpiderRecluseEntity.this.getX();
				double y = SpiderRecluseEntity.this.getY();
				double z = SpiderRecluseEntity.this.getZ();
				Entity entity = SpiderRecluseEntity.this;
				Level world = SpiderRecluseEntity.this.level();
				return super.canUse() && OnFireProcedure.execute(entity);
			}
			@Override
			public boolean canContinueToUse() {
				double x = SpiderRecluseEntity.this.getX();
				double y = SpiderRecluseEntity.this.getY();
				double z = SpiderRecluseEntity.this.getZ();
				Entity entity = SpiderRecluseEntity.this;
				Level world = SpiderRecluseEntity.this.level();
				return super.canContinueToUse() && OnFireProcedure.execute(entity);
			}
		});
		// Players are targeted without needing line of sight or a reachable path, while the other
		// prey types below need both.
		this.targetSelector.addGoal(2, new NearestAttackableTargetGoal(this, Player.class, false, false));
		this.targetSelector.addGoal(3, new NearestAttackableTargetGoal(this, Bat.class, true, true));
		this.targetSelector.addGoal(4, new NearestAttackableTargetGoal(this, Silverfish.class, true, true));
		this.targetSelector.addGoal(5, new NearestAttackableTargetGoal(this, MosquitoMorbidityEntity.class, true, true));
		this.targetSelector.addGoal(6, new NearestAttackableTargetGoal(this, FlyFestererEntity.class, true, true));
		this.targetSelector.addGoal(7, new NearestAttackableTargetGoal(this, SilverfishSpectreEntity.class, true, true));
		// Chases the target at 1.2 times base speed and gives up the chase when the target cannot
		// be seen.
		this.goalSelector.addGoal(8, new MeleeAttackGoal(this, 1.2, false) {
			@Override
			protected boolean canPerformAttack(LivingEntity entity) {
				// 2.56 is a squared distance, so the melee reach is 1.6 blocks.
				return this.isTimeToAttack() && this.mob.distanceToSqr(entity) < 2.56 && this.mob.getSensing().hasLineOfSight(entity);
			}
		});
		// Retaliates against whatever hurt it and calls nearby mobs of its kind to the same
		// target.
		this.targetSelector.addGoal(9, new HurtByTargetGoal(this).setAlertOthers());
		this.goalSelector.addGoal(10, new ClimbOnTopOfPowderSnowGoal(this, this.level()));
		// Walks back toward a village at 0.6 times base speed, with no daytime restriction.
		this.goalSelector.addGoal(11, new MoveBackToVillageGoal(this, 0.6, false));
		this.goalSelector.addGoal(12, new RandomStrollGoal(this, 1) {
			@Override
			public boolean canUse() {
				double x = SpiderRecluseEntity.this.getX();
				double y = SpiderRecluseEntity.this.getY();
				double z = SpiderRecluseEntity.this.getZ();
				Entity entity = SpiderRecluseEntity.this;
				Level world = SpiderRecluseEntity.this.level();
				return super.canUse() && LooklimRecluseProcedure.execute(entity);
			}
			@Override
			public boolean canContinueToUse() {
				double x = SpiderRecluseEntity.this.getX();
				double y = SpiderRecluseEntity.this.getY();
				double z = SpiderRecluseEntity.this.getZ();
				Entity entity = SpiderRecluseEntity.this;
				Level world = SpiderRecluseEntity.this.level();
				return super.canContinueToUse() && LooklimRecluseProcedure.execute(entity);
			}
		});
		this.goalSelector.addGoal(13, new RandomLookAroundGoal(this) {
			@Override
			public boolean canUse() {
				double x = SpiderRecluseEntity.this.getX();
				double y = SpiderRecluseEntity.this.getY();
				double z = SpiderRecluseEntity.this.getZ();
				Entity entity = SpiderRecluseEntity.this;
				Level world = SpiderRecluseEntity.this.level();
				return super.canUse() && LooklimRecluseProcedure.execute(entity);
			}
			@Override
			public boolean canContinueToUse() {
				double x = SpiderRecluseEntity.this.getX();
				double y = SpiderRecluseEntity.this.getY();
				double z = SpiderRecluseEntity.this.getZ();
				Entity entity = SpiderRecluseEntity.this;
				Level world = SpiderRecluseEntity.this.level();
				return super.canContinueToUse() && LooklimRecluseProcedure.execute(entity);
			}
		});
		this.goalSelector.addGoal(14, new FloatGoal(this));
	}
	@Override
	public SoundEvent getAmbientSound() {
		// Each sound is looked up in the registry by id every time it is needed.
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
	public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
		// The hurt procedure runs before the immunity checks, so it fires even for hits that are
		// then ignored.
		SpiderFunnelEntityIsHurtProcedure.execute(this.level(), this);
		// Immune to damage carried by thrown potions and lingering clouds.
		if (source.getDirectEntity() instanceof AbstractThrownPotion || source.getDirectEntity() instanceof AreaEffectCloud || source.typeHolder().is(NeoForgeMod.POISON_DAMAGE))
			return false;
		// Fall, cactus, wither and wither-skull damage are ignored; returning false tells the
		// caller the hit did nothing.
		if (source.is(DamageTypes.FALL))
			return false;
		if (source.is(DamageTypes.CACTUS))
			return false;
		if (source.is(DamageTypes.WITHER))
			return false;
		if (source.is(DamageTypes.WITHER_SKULL))
			return false;
		// Every other damage type goes through vanilla handling, which applies armour,
		// invulnerability frames and death.
		return super.hurtServer(level, source, amount);
	}
	@Override
	public SpawnGroupData finalizeSpawn(ServerLevelAccessor world, DifficultyInstance difficulty, EntitySpawnReason reason, @Nullable SpawnGroupData livingdata) {
		// The spawn procedure runs after vanilla spawn setup, so it can change whatever that setup
		// assigned.
		SpawnGroupData retval = super.finalizeSpawn(world, difficulty, reason, livingdata);
		SpiderRecluseOnInitialEntitySpawnProcedure.execute(this);
		return retval;
	}
	@Override
	public void addAdditionalSaveData(ValueOutput compound) {
		super.addAdditionalSaveData(compound);
		compound.putString("Texture", this.getTexture());
		compound.putInt("Datasize", this.entityData.get(DATA_size));
		compound.putInt("Dataanim_cycle", this.entityData.get(DATA_anim_cycle));
		compound.putInt("Datahangweb", this.entityData.get(DATA_hangweb));
		compound.putString("AnimationProcedure", this.entityData.get(ANIMATION));
	}
	@Override
	public void readAdditionalSaveData(ValueInput compound) {
		super.readAdditionalSaveData(compound);
		// Missing keys keep the defaults set in defineSynchedData.
		this.setTexture(compound.getStringOr("Texture", this.getTexture()));
		this.entityData.set(ANIMATION, compound.getStringOr("AnimationProcedure", this.entityData.get(ANIMATION)));
		this.entityData.set(DATA_size, compound.getIntOr("Datasize", this.entityData.get(DATA_size)));
		this.entityData.set(DATA_anim_cycle, compound.getIntOr("Dataanim_cycle", this.entityData.get(DATA_anim_cycle)));
		this.entityData.set(DATA_hangweb, compound.getIntOr("Datahangweb", this.entityData.get(DATA_hangweb)));
	}
	@Override
	public void baseTick() {
		// Target cleanup runs before the base tick so that tick already sees the cleared target.
		if (!this.level().isClientSide())
			this.clearInvalidAttackTarget();
		super.baseTick();
		if (!this.level().isClientSide()) {
			LivingEntity attackTarget = this.getTarget();
			// Climbing stays allowed with no target, a dead target, or a target no more than one
			// block below. A spider at y 70 chasing a target at y 68.5 lets go of the wall.
			boolean targetWithinClimbHeight = attackTarget == null || !attackTarget.isAlive() || attackTarget.getY() >= getY() - 1.0;
			// Contact persists while airborne with a wall within probe reach, even without a
			// horizontal collision. It is dropped while riding.
			this.entityData.set(SPIDER_WALL_CONTACT,
					(this.horizontalCollision || ((Boolean) this.entityData.get(SPIDER_WALL_CONTACT) && !this.onGround() && findSpiderWallContact() != null))
							&& !this.isPassenger() && targetWithinClimbHeight);
			// Passing the last synced face keeps the chosen side stable in corners, where two
			// walls are in reach.
			SpiderWallContact face = ((Boolean) this.entityData.get(SPIDER_WALL_CONTACT)).booleanValue() ? findSpiderWallContact(syncedSpiderWallFace()) : null;
			// -1 encodes no face; otherwise the Direction ordinal, read back by
			// syncedSpiderWallFace.
			this.entityData.set(SPIDER_WALL_FACE, face == null ? -1 : face.direction().ordinal());
		}
		double x = this.getX();
		double y = this.getY();
		double z = this.getZ();
		Entity entity = this;
		Level world = this.level();
		// Runs on both the client and the server each tick with the current position.
		SpiderRecluseTickProcedure.execute(world, x, y, z, this);
		// Dimensions are refreshed every tick because getDimensions scales them by
		// RecluseHitboxScaleProcedure's current result.
		this.refreshDimensions();
	}
	@Override
	public EntityDimensions getDefaultDimensions(Pose pose) {
		Entity entity = this;
		Level world = this.level();
		double x = this.getX();
		double y = this.getY();
		double z = this.getZ();
		return super.getDefaultDimensions(pose).scale((float) RecluseHitboxScaleProcedure.execute(entity));
	}
	@Override
	public void aiStep() {
		// updateSwingTime advances the attack swing, which getAttackAnim in attackingPredicate
		// later reads.
		super.aiStep();
		this.updateSwingTime();
	}
	public static void init(RegisterSpawnPlacementsEvent event) {
		// Ground spawns are checked against the motion-blocking-without-leaves heightmap. REPLACE
		// makes this predicate the only rule for this entity type, and its answer comes from the
		// underground spawn procedure.
		event.register(LanvirelModEntities.SPIDER_RECLUSE.get(), SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (entityType, world, reason, pos,
				random) -> {
			int x = pos.getX();
			int y = pos.getY();
			int z = pos.getZ();
			return LanvirelSpawnConfigUndergroundProcedure.execute(world, x, y, z);
		}, RegisterSpawnPlacementsEvent.Operation.REPLACE);
	}
	public static AttributeSupplier.Builder createAttributes() {
		// Starts from the generic mob attributes and sets this spider's values: 50 health, 6
		// attack damage, a 20-block follow range and 0.28 speed.
		AttributeSupplier.Builder builder = Mob.createMobAttributes();
		builder = builder.add(Attributes.MOVEMENT_SPEED, 0.28);
		builder = builder.add(Attributes.MAX_HEALTH, 50);
		builder = builder.add(Attributes.ARMOR, 0);
		builder = builder.add(Attributes.ATTACK_DAMAGE, 6);
		builder = builder.add(Attributes.FOLLOW_RANGE, 20);
		builder = builder.add(Attributes.ATTACK_KNOCKBACK, 1);
		builder = builder.add(Attributes.STEP_HEIGHT, 0.6);
		return builder;
	}
	/**
	 * Name of the controller that made the current procedure request; setAnimation clears it and
	 * setControllerAnimation sets it.
	 */
	private String procedureControllerRequester = "";
	/**
	 * Tick of the last setAnimation call; Integer.MIN_VALUE means no call has happened yet, so the
	 * first request is never merged.
	 */
	private int lastAnimationRequestTick = Integer.MIN_VALUE;
	/**
	 * True from the start of an attack clip until attackingPredicate sees that it has finished.
	 */
	private boolean attackAnimationPlaying;

	public void setAnimation(String animation) {
		this.procedureControllerRequester = "";
		// "undefined" is the initial synced value, so it is treated the same as no request.
		if (animation == null || animation.isBlank() || animation.equals("undefined"))
			animation = "empty";
		// Repeated requests for the same clip on consecutive ticks do not restart it.
		if (animation.equals(this.animationprocedure) && this.lastAnimationRequestTick != Integer.MIN_VALUE && this.tickCount - this.lastAnimationRequestTick <= 1) {
			this.lastAnimationRequestTick = this.tickCount;
			return;
		}
		this.lastAnimationRequestTick = this.tickCount;
		this.animationprocedure = animation;
		// Clearing prevAnim makes procedurePredicate treat even a repeat of the same name as new
		// and restart it.
		this.prevAnim = "empty";
		this.entityData.set(ANIMATION, animation);
	}
	public void applySyncedControllerAnimations() {
	}
	public void setControllerAnimation(String controllerName, String animation) {
		// A null controller name becomes the unnamed controller, so such a request can always
		// clear the clip.
		String controller = controllerName == null ? "" : controllerName;
		if (animation == null || animation.isBlank())
			animation = "empty";
		switch (controller) {
			case "":
			case "movement":
			case "attacking":
			case "procedure":
			default:
				// All names share one body. An "empty" request from a named controller clears the
				// clip only if that controller started it; an unnamed request always clears.
				if ("empty".equals(animation) && !controller.isBlank() && !controller.equals(this.procedureControllerRequester))
					return;
				this.setAnimation(animation);
				// Set after setAnimation because setAnimation clears the owner.
				this.procedureControllerRequester = controller;
		}
	}
	private static boolean animationFinished(AnimationController<?> controller) {
		// Only true once the controller has played its current clip to the end.
		return controller.hasAnimationFinished();
	}
	/**
	 * Stopping and then forcing a reset makes the next setAnimation call start the clip from its
	 * first frame.
	 */
	private static void resetController(AnimationController<?> controller) {
		controller.stop();
		controller.forceAnimationReset();
	}
	private void playAnimation(AnimationController<?> controller, String animation, String loopType) {
		RawAnimation rawAnimation = switch (loopType) {
			// DEFAULT plays the clip once; HOLD plays it once and stays on its last frame; LOOP
			// repeats it.
			case "DEFAULT" -> RawAnimation.begin().thenPlay(animation);
			case "HOLD" -> RawAnimation.begin().thenPlayAndHold(animation);
			case "LOOP" -> RawAnimation.begin().thenLoop(animation);
			// Any other loop type, such as "PLAY_ONCE", plays the clip once.
			default -> RawAnimation.begin().then(animation, LoopType.PLAY_ONCE);
		};
		controller.setAnimation(rawAnimation);
	}
	private PlayState movementPredicate(AnimationTest<SpiderRecluseEntity> event) {
		// Movement clips pause while a procedure clip plays.
		if (!this.animationprocedure.equals("empty"))
			return PlayState.STOP;
		// Death wins over water and movement, so a dying spider always plays its death clip.
		if (this.isDeadOrDying()) {
			this.playAnimation(event.controller(), "animation.spider_recluse.death", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		// In water the prowling loop plays even while the spider is still.
		if (this.isInWater()) {
			this.playAnimation(event.controller(), "animation.spider_recluse.prowling", "LOOP");
			return PlayState.CONTINUE;
		}
		// GeckoLib's own moving flag is passed through, but climbing motion is judged from the
		// spider's position change.
		if (this.ultimateAnimationMoving(event.isMoving())) {
			this.playAnimation(event.controller(), "animation.spider_recluse.prowling", "LOOP");
			return PlayState.CONTINUE;
		}
		this.playAnimation(event.controller(), "animation.spider_recluse.idle", "LOOP");
		return PlayState.CONTINUE;
	}
	private PlayState attackingPredicate(AnimationTest<SpiderRecluseEntity> event) {
		// A swing counts as active for 7 game ticks from when it is first seen.
		if (this.getAttackAnim(event.renderState().getPartialTick()) > 0 && !this.swinging) {
			this.swinging = true;
			this.lastSwing = this.level().getGameTime();
		}
		if (this.swinging && this.lastSwing + 7L <= this.level().getGameTime())
			this.swinging = false;
		// A running attack clip finishes before another can start, then the controller is reset so
		// it can replay.
		if (this.attackAnimationPlaying && !animationFinished(event.controller()))
			return PlayState.CONTINUE;
		if (this.attackAnimationPlaying) {
			this.attackAnimationPlaying = false;
			resetController(event.controller());
		}
		// A swing seen while no attack clip is running starts the clip from a reset controller.
		if (this.swinging) {
			this.attackAnimationPlaying = true;
			resetController(event.controller());
			this.playAnimation(event.controller(), "animation.spider_recluse.attack", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		return PlayState.STOP;
	}
	/**
	 * The procedure request this controller last started, used to spot new requests.
	 */
	private String prevAnim = "empty";
	private PlayState procedurePredicate(AnimationTest<SpiderRecluseEntity> event) {
		String request = this.animationprocedure;
		// No request: the controller is reset, so a later request starts from the beginning.
		if (request.equals("empty")) {
			this.prevAnim = "empty";
			resetController(event.controller());
			return PlayState.STOP;
		}
		// A new request restarts the controller.
		if (!request.equals(this.prevAnim)) {
			resetController(event.controller());
			this.playAnimation(event.controller(), request, "DEFAULT");
			this.prevAnim = request;
			return PlayState.CONTINUE;
		}
		// A finished clip resets the procedure to "empty" on this side, letting movement clips
		// resume.
		if (animationFinished(event.controller())) {
			this.animationprocedure = "empty";
			this.prevAnim = "empty";
			resetController(event.controller());
			return PlayState.STOP;
		}
		return PlayState.CONTINUE;
	}
	@Override
	protected void tickDeath() {
		// deathTime rises by one each tick with no client or server check, so both sides count it.
		++this.deathTime;
		// Removed after 20 death ticks.
		if (this.deathTime == 20) {
			this.remove(Entity.RemovalReason.KILLED);
		}
	}
	public String getSyncedAnimation() {
		// The synced request name, which may still be "undefined" before any request is made.
		return this.entityData.get(ANIMATION);
	}
	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		// Preview mode registers only the preview controller, or none when the preview is static.
		if (this.geckoPreviewActive()) {
			if (!this.geckoPreviewStatic())
				data.add(new TransitionAnimationController<>("preview", 0, event -> event.setAndContinue(geckoPreviewOneShot ? RawAnimation.begin().thenPlayAndHold(geckoPreviewAnimation) : RawAnimation.begin().thenLoop(geckoPreviewAnimation))));
			return;
		}
		// Each controller blends into a new clip over 5 ticks, and all three send particle
		// keyframes to the same handler.
		data.add(new TransitionAnimationController<>("movement", 5, this::movementPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new TransitionAnimationController<>("attacking", 5, this::attackingPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new TransitionAnimationController<>("procedure", 5, this::procedurePredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
	}
	/**
	 * Shared by every instance, so each unknown effect is logged only once.
	 */
	private static final Set<String> UNKNOWN_PARTICLE_EFFECTS = ConcurrentHashMap.newKeySet();

	/**
	 * Keyframe effects are read as registry ids; only simple particle types spawn, with zero
	 * velocity, and a string that does not parse gives a null id and falls through to the warning.
	 */
	private void spawnKeyframeParticle(KeyFrameEvent<SpiderRecluseEntity, ParticleKeyframeData> event) {
		String effect = event.keyframeData().getEffect();
		Identifier id = Identifier.tryParse(effect);
		// Particles spawn at half the entity's height.
		if (id != null && BuiltInRegistries.PARTICLE_TYPE.getValue(id) instanceof SimpleParticleType particle)
			this.level().addParticle(particle, this.getX(), this.getY() + this.getBbHeight() * 0.5, this.getZ(), 0.0, 0.0, 0.0);
		else if (UNKNOWN_PARTICLE_EFFECTS.add(effect))
			LanvirelMod.LOGGER.warn("Particle keyframe effect \"{}\" in SpiderRecluse animations is not a registered particle id, so nothing is spawned", effect);
	}
	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}
	@Override
	public Entity geckoRendererBonusHitbox() {
		// The renderer gets the first and only part.
		return this.bonusAttackHitboxes[0];
	}
	/**
	 * One part: 1.8 wide, 2.5 tall, no offset, damage multiplier 1.0. Its empty bone name makes it
	 * active from construction.
	 */
	private final BonusAttackHitbox[] bonusAttackHitboxes = new BonusAttackHitbox[]{new BonusAttackHitbox(this, "", 1.8F, 2.5F, 0.0, 0.0, 0.0, 1.0F, "", "")};
	/**
	 * True only while ultimateHurtBonus is passing part damage on; the previous value is restored
	 * in a finally block, so nested calls unwind in order.
	 */
	private boolean ultimateForwardingBonusDamage;
	@Override
	public boolean isMultipartEntity() {
		// Tells NeoForge to use getParts, so the part can be hit separately from the main body.
		return true;
	}
	@Override
	public PartEntity<?>[] getParts() {
		return this.bonusAttackHitboxes;
	}
	@Override
	public void setId(int id) {
		super.setId(id);
		// Called from the super constructor before the part array is initialised.
		if (this.bonusAttackHitboxes == null)
			return;
		// Part i gets id + i + 1. With entity id 40 the single part gets 41, the block reserved in
		// the constructor.
		for (int i = 0; i < this.bonusAttackHitboxes.length; ++i)
			this.bonusAttackHitboxes[i].setId(id + i + 1);
	}
	@Override
	public void setPos(double x, double y, double z) {
		// Every position change moves the parts with it, so they never lag behind a teleport.
		super.setPos(x, y, z);
		this.updateBonusAttackHitboxPosition();
	}
	private void updateBonusAttackHitboxPosition() {
		if (this.bonusAttackHitboxes == null)
			return;
		// Offsets rotate with the body yaw. At yBodyRot 0, sin is 0 and cos is 1, so a part lands
		// at x minus right and z plus forward; the single part here has zero offsets and sits on
		// the spider.
		double yaw = Math.toRadians(this.yBodyRot);
		double sin = Math.sin(yaw);
		double cos = Math.cos(yaw);
		for (BonusAttackHitbox part : this.bonusAttackHitboxes)
			part.setPos(this.getX() - cos * part.right - sin * part.forward, this.getY() + part.up, this.getZ() - sin * part.right + cos * part.forward);
	}
	@Override
	public void tick() {
		// Old part positions are copied before the parent moves, and the parts move after it, so
		// rendering can interpolate between the two.
		for (BonusAttackHitbox part : this.bonusAttackHitboxes)
			part.setOldPosAndRot();
		super.tick();
		this.updateBonusAttackHitboxPosition();
	}
	/**
	 * An extra hit box that follows the parent, forwards hits, knockback and interaction to it,
	 * and is never saved.
	 */
	private static final class BonusAttackHitbox extends PartEntity<SpiderRecluseEntity> implements AttackboxDimensions.Part {
		private final EntityDimensions size;
		private final String name;
		private final double right;
		private final double up;
		private final double forward;
		private final float damageMultiplier;
		@Override
		public String attackboxName() {
			return this.name;
		}
		@Override
		public float attackboxDamageMultiplier() {
			return this.damageMultiplier;
		}
		@Override
		public LivingEntity attackboxParent() {
			return this.getParent();
		}
		private final String bone;
		private final String controller;
		private boolean boneActive;
		@Override
		public EntityDimensions getDimensions(Pose pose) {
			// size is null only while the superclass constructor runs, before this constructor
			// assigns it, so the superclass dimensions cover that short window.
			return this.size == null ? super.getDimensions(pose) : this.size;
		}
		private BonusAttackHitbox(SpiderRecluseEntity parent, String name, float width, float height, double right, double up, double forward, float damageMultiplier, String bone,
				String controller) {
			super(parent);
			this.name = name;
			this.bone = bone;
			this.controller = controller;
			// Only an empty bone name starts the part active.
			this.boneActive = bone.isEmpty();
			this.size = EntityDimensions.fixed(width, height);
			this.right = right;
			this.up = up;
			this.forward = forward;
			this.damageMultiplier = damageMultiplier;
			// Applies the fixed size to the bounding box straight after it is set.
			this.refreshDimensions();
		}
		@Override
		public boolean isPickable() {
			// Cannot be targeted once inactive or once the parent is dead, so a corpse's part
			// blocks no hits.
			return this.boneActive && this.getParent().isAlive();
		}
		@Override
		public boolean isPushable() {
			// Other entities cannot push the part; only its parent moves it.
			return false;
		}
		@Override
		public boolean is(Entity other) {
			// The part counts as the same entity as its parent.
			return this == other || this.getParent() == other;
		}
		@Override
		public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
			if (!this.isPickable())
				return InteractionResult.PASS;
			// The hit location is shifted by the part's offset from the parent.
			return this.getParent().interact(player,
					hand, location.add(this.getX() - this.getParent().getX(), this.getY() - this.getParent().getY(), this.getZ() - this.getParent().getZ()));
		}
		@Override
		public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
			// Hits on the part go to the parent scaled by the multiplier; 10 damage at 1.0 stays
			// 10.
			if (!this.isPickable() || !AttackboxDimensions.canReceiveAttack(this, source))
				return false;
			// The part-hit scope closes even if the parent's hurt call throws.
			try (AttackboxDimensions.PartHit hit = AttackboxDimensions.PartHit.open(this)) {
				return this.getParent().ultimateHurtBonus(level, source, amount * this.damageMultiplier);
			}
		}
		@Override
		public boolean shouldBeSaved() {
			// Parts are rebuilt by the parent's constructor, so none is written to disk.
			return false;
		}
		@Override
		public void push(double x, double y, double z) {
			// Knockback on the part goes to the parent with its horizontal strength and reversed
			// direction.
			double strength = Math.sqrt(x * x + z * z);
			if (strength > 0.0 && this.getParent().isAlive())
				this.getParent().knockback(strength, -x, -z);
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
	}
	/**
	 * Part damage runs through this entity's own hurtServer, so the hurt procedure and all
	 * immunities apply as for a direct hit.
	 */
	public boolean ultimateHurtBonus(ServerLevel level, DamageSource source, float amount) {
		boolean previous = this.ultimateForwardingBonusDamage;
		this.ultimateForwardingBonusDamage = true;
		try {
			boolean accepted = this.hurtServer(level, source, amount);
			// Only on the server, for accepted positive damage from a living attacker other than
			// this entity.
			if (!this.level().isClientSide() && accepted && amount > 0.0F && source.getEntity() instanceof LivingEntity attacker && attacker != this)
				attacker.setLastHurtMob(this);
			return accepted;
		} finally {
			this.ultimateForwardingBonusDamage = previous;
		}
	}
	@Override
	public void makeStuckInBlock(BlockState state, Vec3 multiplier) {
		// Webs never slow this entity.
		if (state.getBlock() instanceof WebBlock)
			return;
		super.makeStuckInBlock(state, multiplier);
	}
	/**
	 * Written only by baseTick on the server and read on both sides through synced data.
	 */
	private static final EntityDataAccessor<Boolean> SPIDER_WALL_CONTACT = SynchedEntityData.defineId(SpiderRecluseEntity.class, EntityDataSerializers.BOOLEAN);
	@Override
	public boolean onClimbable() {
		// No climbing while riding.
		return !this.isPassenger() && this.entityData.get(SPIDER_WALL_CONTACT).booleanValue();
	}
	/**
	 * Checked once when the class loads; when that mod is loaded, the built-in pose and wall
	 * steering are both switched off.
	 */
	private static final boolean HAS_AWC_WALL_POSE_API = ModList.get().isLoaded("awcapi");
	public boolean isSpiderWallPoseActive() {
		// The built-in wall pose is used only when the awcapi mod is not loaded.
		return !HAS_AWC_WALL_POSE_API && this.isUsingSpiderWallClimb();
	}
	private static final EntityDataAccessor<Integer> SPIDER_WALL_FACE = SynchedEntityData.defineId(SpiderRecluseEntity.class, EntityDataSerializers.INT);

	public Direction syncedSpiderWallFace() {
		int face = this.entityData.get(SPIDER_WALL_FACE);
		// Negative values mean no face. Otherwise the stored ordinal is read back with
		// from3DDataValue, which follows the same order, so EAST at 5 comes back as EAST.
		return face < 0 ? null : Direction.from3DDataValue(face);
	}
	/**
	 * A wall side together with its measured distance from the bounding box, between 0 and just
	 * under 0.125.
	 */
	public record SpiderWallContact(Direction direction, double gap) {
	}

	public SpiderWallContact findSpiderWallContact() {
		return this.findSpiderWallContact(null);
	}
	// Probes each horizontal side for a nearby wall; the preferred side wins whenever it is within reach.
	public SpiderWallContact findSpiderWallContact(Direction preferred) {
		AABB box = this.getBoundingBox();
		Level level = this.level();
		// Only a side within 0.125 blocks counts as a wall. The preferred side returns at once;
		// otherwise the closest side wins.
		double reach = 0.125;
		double nearest = reach;
		Direction wall = null;
		// The comparison is strict, so when two sides are equally close the one found first is
		// kept.
		for (Direction direction : Direction.Plane.HORIZONTAL) {
			AABB probe = box.expandTowards(direction.getStepX() * reach, 0.0, direction.getStepZ() * reach);
			// The collision distance equals the full reach when nothing blocks that side, so such
			// a side fails the gap < reach test.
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
		// Needs a living spider that is not riding and whose synced wall contact is set.
		return this.isAlive() && !this.isPassenger() && this.entityData.get(SPIDER_WALL_CONTACT).booleanValue();
	}
	// Moves along the wall plane following the look direction while pressing slightly into the wall.
	private boolean steerAlongSpiderWall(Vec3 input) {
		// Wall steering is skipped on the ground, in fluids, while gliding, while carrying a
		// rider, and on sides without effective AI; vanilla travel then takes over.
		if (HAS_AWC_WALL_POSE_API || !this.isEffectiveAi() || this.onGround() || this.isVehicle() || this.isInWater() || this.isInLava() || this.isFallFlying() || !this.isUsingSpiderWallClimb())
			return false;
		// Input length is clamped to 1, and speed is capped at 0.2 per tick. A speed attribute of
		// 0.28 at full input gives 0.2.
		double drive = Math.min(1.0, Math.hypot(input.x, input.z));
		// Input shorter than 1 slows the spider: at 0.28 speed and half input, speed is 0.14.
		double speed = Math.min(0.2, this.getSpeed() * drive);
		// Too little drive falls back to normal travel.
		if (speed < 0.001)
			return false;
		// Searches with no preferred side, so the closest wall decides the direction of the push.
		SpiderWallContact contact = this.findSpiderWallContact();
		if (contact == null)
			return false;
		Direction wall = contact.direction();
		Vec3 look = this.getViewVector(1.0f);
		// The look component along the wall normal is zeroed, so movement follows the wall plane.
		double tangentX = wall.getStepX() == 0 ? look.x : 0.0;
		double tangentZ = wall.getStepZ() == 0 ? look.z : 0.0;
		double tangentY = look.y;
		LivingEntity target = this.getTarget();
		// A target above the spider tilts movement upward: horizontal parts scaled by 0.65, 0.25
		// added to vertical.
		if (target != null && target.isAlive() && target.getY() > this.getY()) {
			tangentX *= 0.65;
			tangentZ *= 0.65;
			tangentY += 0.25;
		}
		double tangentLength = Math.sqrt(tangentX * tangentX + tangentY * tangentY + tangentZ * tangentZ);
		// The 0.1 floor stops a near-zero direction from inflating the step. A tangent length of
		// 0.05 still gives factor = speed / 0.1.
		double factor = speed / Math.max(0.1, tangentLength);
		// Pushes the measured gap plus 0.01 into the wall so contact is still found next tick.
		double contactPush = contact.gap() + 0.01;
		// The spider lands with no fall damage from time spent on the wall.
		this.resetFallDistance();
		this.move(MoverType.SELF, new Vec3(tangentX * factor + wall.getStepX() * contactPush, tangentY * factor, tangentZ * factor + wall.getStepZ() * contactPush));
		// Velocity is cleared so this tick's motion comes only from the move call above.
		this.setDeltaMovement(Vec3.ZERO);
		// Keeps the limb-swing animation moving even though vanilla travel did not run.
		this.calculateEntityAnimation(true);
		return true;
	}
	@Override
	public void travel(Vec3 input) {
		// Vanilla travel runs only when wall steering declines the tick.
		if (!this.steerAlongSpiderWall(input))
			super.travel(input);
	}
	/**
	 * The dead target being timed and how many ticks it has stayed dead; both reset when the
	 * target changes or becomes valid.
	 */
	private LivingEntity lastDeadAttackTarget;
	private int deadAttackTargetTicks;
	// Drops creative or spectator players at once and dead targets after a few ticks.
	private void clearInvalidAttackTarget() {
		LivingEntity target = this.getTarget();
		// Creative or spectator players are dropped immediately, with no delay.
		if (target instanceof Player player && (player.isCreative() || player.isSpectator())) {
			this.lastDeadAttackTarget = null;
			this.deadAttackTargetTicks = 0;
			this.setTarget(null);
		} else if (target != null && target.isDeadOrDying()) {
			// A different dead target, even one just swapped in, starts its own count from zero.
			if (target != this.lastDeadAttackTarget) {
				this.lastDeadAttackTarget = target;
				this.deadAttackTargetTicks = 0;
			}
			// A dead target is dropped on the third consecutive tick; switching to another dead
			// target restarts the count.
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
