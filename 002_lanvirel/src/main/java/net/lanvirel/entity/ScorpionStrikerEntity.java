/*
 * A hostile mob that climbs walls, ignores several kinds of damage, carries a separate hitbox
 * entity that forwards hits to it, and drives its model through three GeckoLib controllers. On the
 * server, baseTick drops invalid targets, resets the synced animation request and works out the
 * synced wall-contact flag and face; onClimbable and travel then use that flag to let the mob
 * cling to walls and steer along them. A name written through setAnimation reaches clients through
 * the ANIMATION field and is copied into animationprocedure. The procedure controller plays that
 * clip once and then sets it back to "empty", which hands control back to the movement controller.
 * A preview mode swaps the normal controllers for a single preview controller, and the static init
 * registers biome spawns and a placement check.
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

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.lanvirel.LanvirelMod;
import net.lanvirel.client.animation.MovementSpeedController;
import net.lanvirel.client.animation.TransitionAnimationController;
import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.mixin.UltimateSpawnPlacementsAccessor;
import net.lanvirel.procedures.LanviRelSpawnConfigProcedure;
import net.lanvirel.procedures.HitboxScaleStrikerProcedure;
import net.lanvirel.procedures.SunScorpionOnEntityTickUpdateProcedure;
import net.lanvirel.procedures.SunScorpionOnInitialEntitySpawnProcedure;
import net.fabricmc.fabric.api.biome.v1.BiomeModifications;
import net.fabricmc.fabric.api.biome.v1.BiomeSelectionContext;
import net.fabricmc.fabric.api.biome.v1.BiomeSelectors;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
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
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.MoveBackToVillageGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.navigation.WallClimberNavigation;
import net.minecraft.world.entity.animal.frog.Frog;
import net.minecraft.world.entity.animal.rabbit.Rabbit;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Silverfish;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.throwableitemprojectile.AbstractThrownPotion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;

import org.jetbrains.annotations.Nullable;

public class ScorpionStrikerEntity extends Monster implements GeckoPreviewEntity, GeoEntity, UltimateBonusHitbox.Owner, BonusHitboxDebugSource, MovementAnimationAccess, AttackboxDimensions, IdleAnimationAccess {
	/**
	 * When true, the preview controller plays the clip once and holds its last frame; when false
	 * it loops the clip.
	 */
	private boolean geckoPreviewOneShot;

	@Override
	public String geckoIdleAnimationName() {
		return "animation.scorpionstriker.idle";
	}

	@Override
	public void geckoSetPreviewOneShot(boolean once) {
		this.geckoPreviewOneShot = once;
	}
	/**
	 * Null means no preview. An empty string means a static preview that has no controller. Any
	 * other value is the clip to preview.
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
		// A null argument becomes "", so every configured preview counts as active, and a null one
		// is static.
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
	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.defineId(ScorpionStrikerEntity.class, EntityDataSerializers.BOOLEAN);
	/**
	 * "undefined" is the resting value; any other value is a one-shot animation request that
	 * clients pick up in baseTick.
	 */
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.defineId(ScorpionStrikerEntity.class, EntityDataSerializers.STRING);
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.defineId(ScorpionStrikerEntity.class, EntityDataSerializers.STRING);
	public static final EntityDataAccessor<Integer> DATA_size_random = SynchedEntityData.defineId(ScorpionStrikerEntity.class, EntityDataSerializers.INT);
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	private boolean swinging;
	private boolean lastloop;
	/**
	 * Game time when the current attack swing was first seen; the swing flag stays set for 7 ticks
	 * after it.
	 */
	private long lastSwing;
	/**
	 * "empty" means no procedure clip is running; only then does movementPredicate choose the
	 * clip.
	 */
	public String animationprocedure = "empty";
	/**
	 * Name of the controller that made the last request through setControllerAnimation; only that
	 * name may clear the clip with "empty".
	 */
	private String procedureControllerRequester = "";
	/**
	 * Long.MIN_VALUE is the sentinel for no climbing motion recorded.
	 */
	private long ultimateLastClimbMotionTick = Long.MIN_VALUE;

	// While climbing, motion counts as ongoing for a few ticks after the last real movement.
	private boolean ultimateAnimationMoving(boolean reported) {
		if (this.onClimbable()) {
			if (ultimateActualMotion(reported, this.getX() - this.xo, this.getY() - this.yo, this.getZ() - this.zo, true)) {
				this.ultimateLastClimbMotionTick = this.tickCount;
				return true;
			}
			// A grace window of four ticks: if the last motion was at tick 10, ticks 10 through 13
			// still count as moving, and tick 14 does not.
			if (this.ultimateLastClimbMotionTick <= this.tickCount
					&& this.ultimateLastClimbMotionTick >= this.tickCount - 3L)
				return true;
		} else {
			// Resetting when off the wall keeps an old climb tick from extending the next climb.
			this.ultimateLastClimbMotionTick = Long.MIN_VALUE;
		}
		// Off a climbable surface, vertical change is ignored, so falling or jumping in place does
		// not count as moving.
		return ultimateActualMotion(reported, this.getX() - this.xo, this.getY() - this.yo, this.getZ() - this.zo,
				this.onClimbable());
	}

	/**
	 * Moving means the squared displacement is above 1.0e-6, which is more than 0.001 blocks per
	 * tick. For example, dx = dz = 0.0008 gives 1.28e-6, which counts as moving. Vertical distance
	 * counts only while climbing, and non-finite deltas always count as still.
	 */
	private static boolean ultimateActualMotion(boolean reported, double dx, double dy, double dz, boolean climbing) {
		return Double.isFinite(dx) && Double.isFinite(dy) && Double.isFinite(dz)
				&& dx * dx + dz * dz + (climbing ? dy * dy : 0D) > 1.0e-6D;
	}

	public ScorpionStrikerEntity(EntityType<ScorpionStrikerEntity> type, Level world) {
		super(type, world);
		xpReward = 10;
		setNoAi(false);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		// Every accessor read or written later must get its default here. -1 marks both no wall
		// face and no bonus hitbox.
		super.defineSynchedData(builder);
		builder.define(SPIDER_WALL_CONTACT, false);
		builder.define(SPIDER_WALL_FACE, -1);
		builder.define(SHOOT, false);
		builder.define(ULTIMATE_BONUS_ID, -1);
		builder.define(ANIMATION, "undefined");
		builder.define(TEXTURE, "sunscorpion");
		builder.define(DATA_size_random, 30);
	}
	public void setTexture(String texture) {
		this.entityData.set(TEXTURE, texture);
	}

	public String getTexture() {
		return this.entityData.get(TEXTURE);
	}

	protected PathNavigation createNavigation(Level world) {
		// Wall-climbing navigation lets paths go up vertical faces; onClimbable and travel carry
		// out the actual climb.
		return new WallClimberNavigation(this, world);
	}

	@Override
	protected void registerGoals() {
		super.registerGoals();
		// Target priority runs as follows: first the attacker (alerting nearby allies), then
		// players, silverfish, rabbits and frogs, all with line-of-sight checks.
		this.targetSelector.addGoal(1, new HurtByTargetGoal(this).setAlertOthers());
		this.targetSelector.addGoal(2, new NearestAttackableTargetGoal(this, Player.class, true, true));
		this.targetSelector.addGoal(3, new NearestAttackableTargetGoal(this, Silverfish.class, true, true));
		this.targetSelector.addGoal(4, new NearestAttackableTargetGoal(this, Rabbit.class, true, true));
		this.targetSelector.addGoal(5, new NearestAttackableTargetGoal(this, Frog.class, true, true));
		this.goalSelector.addGoal(6, new MeleeAttackGoal(this, 1.2, true) {
			@Override
			protected boolean canPerformAttack(LivingEntity entity) {
				// Reach is squared: 1.44 is 1.2 blocks. A target 1.1 blocks away gives 1.21 and is
				// hit, while one 1.3 blocks away gives 1.69 and is not. The attack also needs the
				// cooldown to be ready and line of sight.
				return this.isTimeToAttack() && this.mob.distanceToSqr(entity) < 1.44D && this.mob.getSensing().hasLineOfSight(entity);
			}
		});
		this.goalSelector.addGoal(7, new MoveBackToVillageGoal(this, 0.6, false));
		this.goalSelector.addGoal(8, new RandomStrollGoal(this, 1));
		this.goalSelector.addGoal(9, new LookAtPlayerGoal(this, Player.class, (float) 100));
		this.goalSelector.addGoal(10, new RandomLookAroundGoal(this));
		this.goalSelector.addGoal(11, new FloatGoal(this));
	}

	public SoundEvent getAmbientSound() {
		return (SoundEvent) BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("lanvirel:creepy_arthropod"));
	}

	public SoundEvent getHurtSound(DamageSource ds) {
		return (SoundEvent) BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("entity.generic.hurt"));
	}

	public SoundEvent getDeathSound() {
		return (SoundEvent) BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("entity.spider.death"));
	}

	@Override
	public boolean hurtServer(ServerLevel level, DamageSource damagesource, float amount) {
		// Each rejected source returns false before super runs, so no health is lost. Bonus-hitbox
		// damage also passes through here, so the same immunities apply to it.
		if (damagesource.is(DamageTypes.IN_FIRE))
			return false;
		// Splash or lingering potions and effect clouds are matched by their direct entity, not by
		// damage type.
		if (damagesource.getDirectEntity() instanceof AbstractThrownPotion || damagesource.getDirectEntity() instanceof AreaEffectCloud)
			return false;
		if (damagesource.is(DamageTypes.FALL))
			return false;
		if (damagesource.is(DamageTypes.CACTUS))
			return false;
		if (damagesource.is(DamageTypes.DROWN))
			return false;
		if (damagesource.is(DamageTypes.LIGHTNING_BOLT))
			return false;
		if (damagesource.is(DamageTypes.WITHER) || damagesource.is(DamageTypes.WITHER_SKULL))
			return false;
		return super.hurtServer(level, damagesource, amount);
	}

	@Override
	public boolean fireImmune() {
		return true;
	}

	@Override
	public SpawnGroupData finalizeSpawn(ServerLevelAccessor world, DifficultyInstance difficulty, EntitySpawnReason reason, @Nullable SpawnGroupData livingdata) {
		// The spawn procedure runs after vanilla setup, and the vanilla group data is returned
		// unchanged.
		SpawnGroupData retval = super.finalizeSpawn(world, difficulty, reason, livingdata);
		SunScorpionOnInitialEntitySpawnProcedure.execute(this);
		return retval;
	}

	@Override
	public void addAdditionalSaveData(ValueOutput valueOutput) {
		super.addAdditionalSaveData(valueOutput);
		valueOutput.putString("Texture", this.getTexture());
		valueOutput.putInt("Datasize_random", this.entityData.get(DATA_size_random));
		valueOutput.putString("AnimationProcedure", this.entityData.get(ANIMATION));
	}

	@Override
	public void readAdditionalSaveData(ValueInput valueInput) {
		super.readAdditionalSaveData(valueInput);
		this.setTexture(valueInput.getStringOr("Texture", "sunscorpion"));
		this.entityData.set(ANIMATION, valueInput.getStringOr("AnimationProcedure", "undefined"));
		this.entityData.set(DATA_size_random, valueInput.getIntOr("Datasize_random", 0));
	}

	@Override
	public void baseTick() {
		// On the client, a pending request is moved into animationprocedure and the local synced
		// copy is reset, so the same value is not applied again on the next tick.
		if (this.level().isClientSide()) {
			String synced = this.getSyncedAnimation();
			if (!"undefined".equals(synced)) {
				this.entityData.set(ANIMATION, "undefined");
				this.animationprocedure = synced;
			}
			this.applySyncedControllerAnimations();
		}
		if (!this.level().isClientSide()) {
			// Target clean-up runs before super.baseTick, so the rest of this tick already sees
			// the cleared target.
			this.clearInvalidAttackTarget();
			// A requested animation has been sent to clients by now, so the server returns its
			// synced value to "undefined" and a repeated request changes the value again.
			if (!"undefined".equals(this.getSyncedAnimation())) {
				this.entityData.set(ANIMATION, "undefined");
			}
		}
		super.baseTick();
		if (!this.level().isClientSide()) {
			LivingEntity attackTarget = this.getTarget();
			// A living target more than one block below ends wall contact so the mob can come
			// down. For example, with the target at y=60 and the mob at y=62, 60 >= 61 is false.
			boolean targetWithinClimbHeight = attackTarget == null || !attackTarget.isAlive() || attackTarget.getY() >= this.getY() - 1D;
			// Contact starts on a horizontal collision. It continues only while already in
			// contact, airborne and still finding a wall within probe reach, and it never holds
			// while riding.
			this.entityData.set(SPIDER_WALL_CONTACT, (this.horizontalCollision || this.entityData.get(SPIDER_WALL_CONTACT) && !this.onGround() && this.findSpiderWallContact() != null)
					&& !this.isPassenger() && targetWithinClimbHeight);
			// Passing the previous synced face keeps the same wall at corners where two sides
			// touch, instead of flipping between them.
			SpiderWallContact face = this.entityData.get(SPIDER_WALL_CONTACT) ? this.findSpiderWallContact(this.syncedSpiderWallFace()) : null;
			this.entityData.set(SPIDER_WALL_FACE, face == null ? -1 : face.direction().ordinal());
		}
		SunScorpionOnEntityTickUpdateProcedure.execute(this.level(), this.getX(), this.getY(), this.getZ(), this);
		// Dimensions are recomputed every tick, so changes in the hitbox scale procedure take
		// effect at once.
		this.refreshDimensions();
	}

	@Override
	public EntityDimensions getDefaultDimensions(Pose pose) {
		Entity entity = this;
		EntityDimensions ed = super.getDefaultDimensions(pose);
		// Vanilla dimensions for the pose are multiplied by the procedure's scale factor, which is
		// narrowed to float.
		return ed.scale((float) HitboxScaleStrikerProcedure.execute(entity));
	}
	/**
	 * Thirteen biome ids; ids without a namespace parse into the minecraft namespace.
	 */
	private static final Predicate<BiomeSelectionContext> GENERATE_BIOMES = BiomeSelectors.includeByKey(List
			.of(ResourceKey.create(Registries.BIOME, Identifier.parse("desert")), ResourceKey.create(Registries.BIOME, Identifier.parse("basalt_deltas")), ResourceKey.create(Registries.BIOME, Identifier.parse("badlands")),
					ResourceKey.create(Registries.BIOME, Identifier.parse("beach")), ResourceKey.create(Registries.BIOME, Identifier.parse("river")),
					ResourceKey.create(Registries.BIOME, Identifier.parse("dark_forest")), ResourceKey.create(Registries.BIOME, Identifier.parse("deep_dark")),
					ResourceKey.create(Registries.BIOME, Identifier.parse("dripstone_caves")), ResourceKey.create(Registries.BIOME, Identifier.parse("wooded_badlands")),
					ResourceKey.create(Registries.BIOME, Identifier.parse("swamp")), ResourceKey.create(Registries.BIOME, Identifier.parse("soul_sand_valley")),
					ResourceKey.create(Registries.BIOME, Identifier.parse("nether_wastes")), ResourceKey.create(Registries.BIOME, Identifier.parse("crimson_forest"))));

	@Override
	public boolean checkSpawnRules(LevelAccessor level, EntitySpawnReason reason) {
		// This checks the entity's own level, not the accessor argument. The overworld uses the
		// vanilla rules, and every other dimension passes.
		if (level().dimension() == Level.OVERWORLD) {
			return super.checkSpawnRules(level, reason);
		} else {
			return true;
		}
	}

	public static void init() {
		// Spawn weight 16, in groups of one to three. Placement is on the ground against the
		// motion-blocking-no-leaves heightmap, and the final decision is made by the config
		// procedure at the block coordinates.
		BiomeModifications.addSpawn(GENERATE_BIOMES, MobCategory.MONSTER, LanvirelModEntities.SCORPION_STRIKER, 16, 1, 3);
		UltimateSpawnPlacementsAccessor.ultimateRegister(LanvirelModEntities.SCORPION_STRIKER, SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
				(entityType, world, reason, pos, random) -> {
					int x = pos.getX();
					int y = pos.getY();
					int z = pos.getZ();
					return LanviRelSpawnConfigProcedure.execute(world, x, y, z);
				});
	}

	public static AttributeSupplier.Builder createAttributes() {
		AttributeSupplier.Builder builder = Mob.createMobAttributes();
		builder = builder.add(Attributes.MOVEMENT_SPEED, 0.25);
		builder = builder.add(Attributes.MAX_HEALTH, 40);
		builder = builder.add(Attributes.ARMOR, 3);
		builder = builder.add(Attributes.ATTACK_DAMAGE, 6);
		builder = builder.add(Attributes.FOLLOW_RANGE, 30);
		builder = builder.add(Attributes.TEMPT_RANGE, 10);
		builder = builder.add(Attributes.STEP_HEIGHT, 0.6);
		// Knockback resistance 0.5 halves vanilla knockback strength.
		builder = builder.add(Attributes.KNOCKBACK_RESISTANCE, 0.5);
		return builder;
	}

	private PlayState movementPredicate(AnimationTest<ScorpionStrikerEntity> event) {
		// While a procedure clip is active this controller stops, so the two never drive the model
		// together.
		if (this.animationprocedure.equals("empty")) {
			// Motion is tested before death, so a dying body that is still sliding keeps
			// scurrying. In water the scurry clip plays even when still.
			if (this.ultimateAnimationMoving(event.isMoving())) {
				return event.setAndContinue(RawAnimation.begin().thenLoop("animation.scorpionstriker.scurrying"));
			}
			if (this.isDeadOrDying()) {
				return event.setAndContinue(RawAnimation.begin().thenPlay("animation.scorpionstriker.death"));
			}
			if (this.isInWater()) {
				return event.setAndContinue(RawAnimation.begin().thenLoop("animation.scorpionstriker.scurrying"));
			}
			return event.setAndContinue(RawAnimation.begin().thenLoop("animation.scorpionstriker.idle"));
		}
		return PlayState.STOP;
	}

	private PlayState attackingPredicate(AnimationTest<ScorpionStrikerEntity> event) {
		// A positive attack-animation value means a swing is in progress. The first frame that
		// sees it latches the swing and records the game time.
		if (this.getAttackAnim(event.renderState().getPartialTick()) > 0f && !this.swinging) {
			this.swinging = true;
			this.lastSwing = this.level().getGameTime();
		}
		// The latch lasts 7 game ticks: a swing first seen at tick 100 clears at tick 107.
		if (this.swinging && this.lastSwing + 7L <= this.level().getGameTime()) {
			this.swinging = false;
		}
		// The attack clip starts only when nothing is loaded or the previous clip has finished, so
		// repeated swings do not restart it mid-play.
		if (this.swinging && (event.controller().getCurrentAnimationPoint() == null || ScorpionStrikerEntity.hasAnimationPlaybackFinished(event.controller()))) {
			TransitionAnimationController.play(event.controller(), RawAnimation.begin().then("animation.scorpionstriker.attack", LoopType.PLAY_ONCE));
			return PlayState.CONTINUE;
		}
		if (ScorpionStrikerEntity.hasAnimationPlaybackFinished(event.controller())) {
			return PlayState.STOP;
		}
		return event.controller().getCurrentAnimationPoint() == null ? PlayState.STOP : PlayState.CONTINUE;
	}
	/**
	 * The procedure clip this controller last started; comparing against it tells a new request
	 * from one already playing.
	 */
	String prevAnim = "empty";

	/**
	 * A new name starts with a transition. The same name keeps playing until a play-once clip
	 * finishes, and then animationprocedure returns to "empty" and the movement controller
	 * resumes. Looping or holding clips never finish here, so they stay until replaced or set to
	 * "empty".
	 */
	private PlayState procedurePredicate(AnimationTest<ScorpionStrikerEntity> event) {
		if (this.animationprocedure.equals("empty")) {
			prevAnim = "empty";
			return PlayState.STOP;
		}
		if (!this.animationprocedure.equals(prevAnim)) {
			TransitionAnimationController.play(event.controller(), RawAnimation.begin().thenPlay(this.animationprocedure));
			prevAnim = this.animationprocedure;
		} else {
			if (ScorpionStrikerEntity.hasPlayOnceAnimationFinished(event.controller())) {
				this.animationprocedure = "empty";
				prevAnim = "empty";
				return PlayState.STOP;
			}
		}
		return PlayState.CONTINUE;
	}

	private static boolean hasAnimationPlaybackFinished(AnimationController<?> controller) {
		// The second check covers a point that has finished while the controller has not flagged
		// it but no bones are moving any more.
		if (controller.hasAnimationFinished())
			return true;
		AnimationPoint point = controller.getCurrentAnimationPoint();
		return point != null && point.hasFinished() && !controller.isAnimatingBones();
	}

	// Looping and hold-on-last-frame animations never count as finished.
	private static boolean hasPlayOnceAnimationFinished(AnimationController<?> controller) {
		if (!ScorpionStrikerEntity.hasAnimationPlaybackFinished(controller))
			return false;
		AnimationPoint point = controller.getCurrentAnimationPoint();
		if (point == null)
			return true;
		// A DEFAULT loop type on the point defers to the animation's own loop type.
		LoopType loopType = point.loopType() == LoopType.DEFAULT ? point.animation().loopType() : point.loopType();
		return loopType != LoopType.HOLD_ON_LAST_FRAME && loopType != LoopType.LOOP;
	}

	@Override
	protected void tickDeath() {
		// The body is removed at deathTime 30, 1.5 seconds, which leaves time for the death clip;
		// this replaces the vanilla death handling.
		++this.deathTime;
		if (this.deathTime == 30) {
			this.remove(Entity.RemovalReason.KILLED);
		}
	}

	public String getSyncedAnimation() {
		return this.entityData.get(ANIMATION);
	}

	/**
	 * Sets both the synced request and the local clip, and clears the requester so that any caller
	 * may clear this clip.
	 */
	public void setAnimation(String animation) {
		this.entityData.set(ANIMATION, animation);
		this.animationprocedure = animation;
		this.procedureControllerRequester = "";
	}

	public void applySyncedControllerAnimations() {
	}

	/**
	 * For a named controller, "empty" is ignored unless that controller made the last request. For
	 * example, if A sets "bite" and B sends "empty", nothing happens; when A sends "empty", the
	 * clip is cleared. A null or blank name sets the clip unconditionally.
	 */
	public void setControllerAnimation(String controller, String animation) {
		if (controller != null && !controller.isBlank()) {
			switch (controller) {
				default -> {
					if ("empty".equals(animation) && !controller.equals(this.procedureControllerRequester)) {
						return;
					}
					this.setAnimation(animation);
					this.procedureControllerRequester = controller;
				}
			}
			return;
		}
		this.setAnimation(animation);
	}

	/**
	 * Every controller name reads the same single procedure slot.
	 */
	public String getControllerAnimation(String controller) {
		if (controller != null && !controller.isBlank()) {
			switch (controller) {
				default -> {
					return this.animationprocedure;
				}
			}
		}
		return this.animationprocedure;
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		// Preview mode registers at most one controller, with no transition ticks, and skips all
		// gameplay controllers. Otherwise three controllers with 4-tick transitions share one
		// particle handler.
		if (this.geckoPreviewActive()) {
			if (!this.geckoPreviewStatic()) {
				data.add(new MovementSpeedController<>("preview", 0, event -> event.setAndContinue(this.geckoPreviewOneShot ? RawAnimation.begin().thenPlayAndHold(this.geckoPreviewAnimation) : RawAnimation.begin().thenLoop(this.geckoPreviewAnimation))));
			}
			return;
		}
		data.add(new MovementSpeedController<>("movement", 4, this::movementPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new MovementSpeedController<>("attacking", 4, this::attackingPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new MovementSpeedController<>("procedure", 4, this::procedurePredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
	}
	/**
	 * Shared by all instances and thread-safe, so each distinct bad effect string is warned about
	 * only once per run.
	 */
	private static final Set<String> UNKNOWN_PARTICLE_EFFECTS = ConcurrentHashMap.newKeySet();

	/**
	 * Only parameterless particle types are spawned, at mid-body height with zero velocity.
	 * Unparseable ids, unregistered ids and types that need options all fall through to the
	 * warning branch.
	 */
	private void spawnKeyframeParticle(KeyFrameEvent<ScorpionStrikerEntity, ParticleKeyframeData> event) {
		String effect = event.keyframeData().getEffect();
		Identifier id = Identifier.tryParse(effect);
		net.minecraft.core.particles.ParticleType<?> type = id == null ? null : BuiltInRegistries.PARTICLE_TYPE.getValue(id);
		if (type instanceof SimpleParticleType particle) {
			this.level().addParticle(particle, this.getX(), this.getY() + this.getBbHeight() * 0.5, this.getZ(), 0.0, 0.0, 0.0);
		} else if (UNKNOWN_PARTICLE_EFFECTS.add(effect)) {
			LanvirelMod.LOGGER.warn("Particle keyframe effect \"{}\" in ScorpionStriker animations is not a registered particle id, so nothing is spawned", effect);
		}
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}

	@Override
	public Entity geckoRendererBonusHitbox() {
		// Clients resolve the hitbox through the synced entity id; the server returns its own
		// reference.
		if (this.level().isClientSide()) {
			Entity tracked = this.level().getEntity(this.entityData.get(ULTIMATE_BONUS_ID));
			return tracked instanceof UltimateBonusHitbox && !tracked.isRemoved() ? tracked : null;
		}
		return this.bonusAttackHitbox;
	}

	/**
	 * Entity id of the hitbox for clients; -1 until the server adds one.
	 */
	private static final EntityDataAccessor<Integer> ULTIMATE_BONUS_ID = SynchedEntityData.defineId(ScorpionStrikerEntity.class, EntityDataSerializers.INT);
	private UltimateBonusHitbox bonusAttackHitbox;
	/**
	 * Set while hitbox damage is being applied; it is saved and restored so that nested forwarding
	 * keeps the outer value.
	 */
	private boolean ultimateForwardingBonusDamage;

	public boolean isMultipartEntity() {
		return true;
	}

	public UltimateBonusHitbox[] getParts() {
		UltimateBonusHitbox part = this.bonusAttackHitbox;
		if (this.level().isClientSide()) {
			Entity e = this.level().getEntity(this.entityData.get(ULTIMATE_BONUS_ID));
			part = e instanceof UltimateBonusHitbox ub ? ub : null;
		}
		// Returns at most one part, and an empty array when the hitbox is missing or removed.
		return part == null || part.isRemoved() ? new UltimateBonusHitbox[0] : new UltimateBonusHitbox[] { part };
	}

	@Override
	public void tick() {
		// The server respawns the hitbox whenever it is missing or removed.
		super.tick();
		if (this.level() instanceof ServerLevel level && this.isAlive() && !this.isRemoved()) {
			if (this.bonusAttackHitbox == null || this.bonusAttackHitbox.isRemoved()) {
				UltimateBonusHitbox part = new UltimateBonusHitbox(this, 1.5F, 1.3F, 0.0F, 0.0F, 0.0F);
				// The field and the synced id change only if the entity was actually added, so a
				// failed add is retried on the next tick.
				if (level.addFreshEntity(part)) {
					this.bonusAttackHitbox = part;
					this.entityData.set(ULTIMATE_BONUS_ID, part.getId());
				}
			}
			if (this.bonusAttackHitbox != null) {
				// The hitbox is moved to follow the body every tick after the body's own movement.
				this.bonusAttackHitbox.followParent();
			}
		}
	}

	@Override
	public void remove(Entity.RemovalReason reason) {
		// The hitbox is discarded first so it is not left behind in the level.
		if (this.bonusAttackHitbox != null) {
			this.bonusAttackHitbox.discard();
		}
		super.remove(reason);
	}

	@Override
	public boolean ultimateHurtBonus(ServerLevel level, DamageSource source, float amount) {
		boolean previous = this.ultimateForwardingBonusDamage;
		this.ultimateForwardingBonusDamage = true;
		try {
			// Forwarded damage goes through hurtServer, so the hitbox shares the body's
			// immunities. Only an accepted positive hit from another living entity records this
			// mob as the attacker's last target.
			boolean accepted = this.hurtServer(level, source, amount);
			if (accepted && amount > 0.0F && source.getEntity() instanceof LivingEntity attacker && attacker != this)
				attacker.setLastHurtMob(this);
			return accepted;
		} finally {
			this.ultimateForwardingBonusDamage = previous;
		}
	}
	/**
	 * Tick of the last sample, and the yaw at the start and end of that tick.
	 */
	private long ultimateVisualYawTick = Long.MIN_VALUE;
	private float ultimateVisualYawPrevious;
	private float ultimateVisualYawCurrent;

	// Turns the rendered yaw toward the body rotation at a limited rate per tick.
	public float ultimateSampleVisualYaw(float partial, float baseline) {
		// Dead, sleeping or riding mobs use the baseline, and the reset makes the next sample
		// start again from the baseline.
		if (!this.isAlive() || this.isSleeping() || this.isPassenger()) {
			this.ultimateVisualYawTick = Long.MIN_VALUE;
			return baseline;
		}
		if (!Float.isFinite(baseline)) {
			baseline = 0.0F;
		}
		long now = this.tickCount;
		long elapsed = now - this.ultimateVisualYawTick;
		float rate = 180.0F;
		// The rate of 180 degrees per second becomes 9 degrees per tick after dividing by 20.
		if (!Float.isFinite(rate) || rate <= 0.0F) {
			rate = 180.0F;
		}
		if (this.ultimateVisualYawTick != Long.MIN_VALUE && elapsed >= 0) {
			// Elapsed is capped at 1, so a long gap between samples still turns at most 9 degrees.
			if (elapsed > 0) {
				this.ultimateVisualYawPrevious = this.ultimateVisualYawCurrent;
				elapsed = 1L;
			}
		} else {
			this.ultimateVisualYawPrevious = Mth.wrapDegrees(baseline);
			elapsed = 1L;
		}
		// Several render frames per tick reuse one update. For example, from 0 toward a body yaw
		// of 30, the current yaw goes 9, 18, 27, 30.
		if (this.ultimateVisualYawTick != now) {
			float desired = this.yBodyRot;
			if (!Float.isFinite(desired)) {
				desired = baseline;
			}
			float limit = rate / 20.0F * elapsed;
			this.ultimateVisualYawCurrent = Mth.wrapDegrees(this.ultimateVisualYawPrevious
					+ Mth.clamp(Mth.wrapDegrees(desired - this.ultimateVisualYawPrevious), -limit, limit));
			this.ultimateVisualYawTick = now;
		}
		if (!Float.isFinite(partial)) {
			partial = 0.0F;
		}
		// The partial tick blends from previous to current along the shortest arc, clamped to 0
		// through 1.
		return Mth.wrapDegrees(this.ultimateVisualYawPrevious
				+ Mth.wrapDegrees(this.ultimateVisualYawCurrent - this.ultimateVisualYawPrevious)
						* Mth.clamp(partial, 0.0F, 1.0F));
	}

	@Override
	public double movementAnimationMultiplier(String clip) {
		// NaN means no speed scaling; only the scurry clip outside preview is scaled, using the
		// mob's displacement this tick.
		if (clip == null || this.geckoPreviewActive())
			return Double.NaN;
		if ("animation.scorpionstriker.scurrying".equals(clip)) {
			return MovementAnimationAccess.factor(this.getX() - this.xo, this.getY() - this.yo, this.getZ() - this.zo,
					this.onClimbable(), 5.0D, 0.0D, 1.2D);
		}
		return Double.NaN;
	}
	private static final EntityDataAccessor<Boolean> SPIDER_WALL_CONTACT = SynchedEntityData.defineId(ScorpionStrikerEntity.class, EntityDataSerializers.BOOLEAN);

	@Override
	public boolean onClimbable() {
		// The synced flag makes wall contact count as climbable on both sides, except while
		// riding.
		return super.onClimbable() || !this.isPassenger() && this.entityData.get(SPIDER_WALL_CONTACT);
	}
	/**
	 * Read once at class load; when that mod is present, the wall pose and wall steering here are
	 * off.
	 */
	private static final boolean HAS_AWC_WALL_POSE_API = FabricLoader.getInstance()
			.isModLoaded("awcapi");

	public boolean isSpiderWallPoseActive() {
		return !HAS_AWC_WALL_POSE_API && this.isUsingSpiderWallClimb();
	}
	private static final EntityDataAccessor<Integer> SPIDER_WALL_FACE = SynchedEntityData.defineId(ScorpionStrikerEntity.class, EntityDataSerializers.INT);
	/**
	 * Dead target being timed, and how many ticks it has been held.
	 */
	private LivingEntity lastDeadAttackTarget;
	private int deadAttackTargetTicks;

	public Direction syncedSpiderWallFace() {
		int face = this.entityData.get(SPIDER_WALL_FACE);
		// The stored value is a Direction ordinal, which matches the 3D data value order.
		return face < 0 ? null : Direction.from3DDataValue(face);
	}

	public record SpiderWallContact(Direction direction, double gap) {
	}

	public SpiderWallContact findSpiderWallContact() {
		return this.findSpiderWallContact(null);
	}

	// Probes each horizontal side for a nearby block; the preferred side wins if it touches.
	public SpiderWallContact findSpiderWallContact(Direction preferred) {
		AABB box = this.getBoundingBox();
		Level level = this.level();
		double reach = 0.125D;
		double nearest = reach;
		Direction wall = null;
		for (Direction direction : Direction.Plane.HORIZONTAL) {
			AABB probe = box.expandTowards(direction.getStepX() * reach, 0.0D, direction.getStepZ() * reach);
			double gap = Math.abs(Shapes.collide(direction.getAxis(), box,
					level.getBlockCollisions(this, probe), direction.getAxisDirection().getStep() * reach));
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

	private boolean steerAlongSpiderWall(Vec3 input) {
		if (HAS_AWC_WALL_POSE_API || !this.isEffectiveAi() || this.onGround() || this.isVehicle() || this.isInWater()
				|| this.isInLava() || this.isFallFlying() || !this.isUsingSpiderWallClimb()) {
			return false;
		}
		// Speed is the mob speed times the input size, capped at 0.2, and below 0.001 the mob does
		// not steer at all.
		double drive = Math.min(1.0D, Math.hypot(input.x, input.z));
		double speed = Math.min(0.2D, this.getSpeed() * drive);
		if (speed < 0.001D)
			return false;
		SpiderWallContact contact = this.findSpiderWallContact();
		if (contact == null)
			return false;
		Direction wall = contact.direction();
		Vec3 look = this.getViewVector(1.0F);
		// The look component pointing into the wall is dropped, which leaves motion along the wall
		// plus the vertical part of the look.
		double tangentX = wall.getStepX() == 0 ? look.x : 0.0D;
		double tangentZ = wall.getStepZ() == 0 ? look.z : 0.0D;
		double tangentY = look.y;
		LivingEntity target = this.getTarget();
		// With a living target above, horizontal drift is cut to 65% and 0.25 of upward lift is
		// added.
		if (target != null && target.isAlive() && target.getY() > this.getY()) {
			tangentX *= 0.65D;
			tangentZ *= 0.65D;
			tangentY += 0.25D;
		}
		double tangentLength = Math.sqrt(tangentX * tangentX + tangentY * tangentY + tangentZ * tangentZ);
		// The tangent is scaled to length speed, and the length floor of 0.1 stops near-zero
		// tangents from being blown up.
		double factor = speed / Math.max(0.1D, tangentLength);
		// The extra push closes the gap plus 0.01, so the next probe still finds the wall.
		double contactPush = contact.gap() + 0.01D;
		this.resetFallDistance();
		this.move(MoverType.SELF, new Vec3(tangentX * factor + wall.getStepX() * contactPush, tangentY * factor,
				tangentZ * factor + wall.getStepZ() * contactPush));
		// Clearing the velocity stops gravity and momentum from building while the mob clings;
		// limb animation is still updated.
		this.setDeltaMovement(Vec3.ZERO);
		this.calculateEntityAnimation(true);
		return true;
	}

	@Override
	public void travel(Vec3 input) {
		// Vanilla travel runs only when wall steering did not move the mob.
		if (!this.steerAlongSpiderWall(input)) {
			super.travel(input);
		}
	}

	// Drops creative/spectator targets at once and dead targets after a few ticks.
	private void clearInvalidAttackTarget() {
		LivingEntity target = this.getTarget();
		if (target instanceof Player player && (player.isCreative() || player.isSpectator())) {
			this.lastDeadAttackTarget = null;
			this.deadAttackTargetTicks = 0;
			this.setTarget(null);
			return;
		}
		// A dead target survives two calls and is cleared on the third. A different dead target
		// restarts the count.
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
		// A live target or no target resets the counter.
		this.lastDeadAttackTarget = null;
		this.deadAttackTargetTicks = 0;
	}
}
