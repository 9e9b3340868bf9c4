/*
 * Defines a small flying Monster whose gravity is always off and which ignores fall, cactus,
 * poison and potion damage. It hands its hurt, spawn, tick and player-touch events to procedure
 * classes. Its look is driven by GeckoLib: a movement controller picks a looping clip from the
 * entity's state, and a procedure controller plays one-off clips. Those clips are requested
 * through setAnimation or setControllerAnimation, which write the local animationprocedure field
 * and the synced ANIMATION value. While animationprocedure holds a clip name the movement
 * controller stops, and once the clip finishes the procedure controller sets it back to "empty".
 * Each server tick first drops attack targets that are creative or spectator players or that have
 * been dying for 3 ticks.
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
import net.lanvirel.procedures.FlyFestererEntityIsHurtProcedure;
import net.lanvirel.procedures.FlyFestererOnInitialEntitySpawnProcedure;
import net.lanvirel.procedures.FlyFestererTickProcedure;
import net.lanvirel.procedures.LanviRelSpawnConfigProcedure;
import net.lanvirel.procedures.MaggotPlayerCollidesWithThisEntityProcedure;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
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
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.RandomSwimmingGoal;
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
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.DungeonHooks;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

public class FlyFestererEntity extends Monster implements GeckoPreviewEntity, GeoEntity, IdleAnimationAccess {

	@Override
	public String geckoIdleAnimationName() {
		return "animation.fly.idle";
	}

	/**
	 * Chooses play-and-hold over looping for the preview clip.
	 */
	private boolean geckoPreviewOneShot;

	@Override
	public void geckoSetPreviewOneShot(boolean once) {
		this.geckoPreviewOneShot = once;
	}

	/**
	 * Null means a normal entity, "" means a static preview with no controllers, and any other
	 * text names the preview clip.
	 */
	private String geckoPreviewAnimation = null;
	/**
	 * Stored here and returned by geckoPreviewScale only; nothing in this class applies it.
	 */
	private float geckoPreviewScale = 1.0f;

	@Override
	public void geckoSetPreviewScale(float scale) {
		this.geckoPreviewScale = scale;
	}

	public float geckoPreviewScale() {
		return this.geckoPreviewScale;
	}

	@Override
	public void geckoPreviewConfigure(String animation) {
		// A null name becomes "", which makes the preview active and static. Only the initial null
		// means no preview.
		this.geckoPreviewAnimation = animation == null ? "" : animation;
	}
	@Override
	public boolean geckoPreviewActive() {
		return this.geckoPreviewAnimation != null;
	}

	@Override
	public boolean geckoPreviewStatic() {
		return this.geckoPreviewAnimation != null && "".equals(this.geckoPreviewAnimation);
	}
	/**
	 * SHOOT defaults to false and is not saved. DATA_randomsize defaults to 1 and is saved under
	 * "Datarandomsize".
	 */
	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.defineId(FlyFestererEntity.class, EntityDataSerializers.BOOLEAN);
	/**
	 * Synced copy of the clip request, written by setAnimation. The predicates read
	 * animationprocedure instead.
	 */
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.defineId(FlyFestererEntity.class, EntityDataSerializers.STRING);
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.defineId(FlyFestererEntity.class, EntityDataSerializers.STRING);
	public static final EntityDataAccessor<Integer> DATA_randomsize = SynchedEntityData.defineId(FlyFestererEntity.class, EntityDataSerializers.INT);
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);




	/**
	 * Local clip request read by both predicates. "empty" means no request and lets the movement
	 * controller run.
	 */
	public String animationprocedure = "empty";

	/**
	 * The reported flag is ignored. Motion is judged only from the position change since the
	 * previous tick.
	 */
	private boolean ultimateAnimationMoving(boolean reported) {
		return ultimateActualMotion(reported, this.getX() - this.xo, this.getY() - this.yo, this.getZ() - this.zo, false);
	}
	/**
	 * Any non-finite delta counts as not moving. Vertical motion counts only when climbing is
	 * true, and this class always passes false. Example: dx = dz = 0.0008 gives 1.28e-6, which is
	 * above 1e-6, so the entity counts as moving.
	 */
	private static boolean ultimateActualMotion(boolean reported, double dx, double dy, double dz, boolean climbing) {
		if (!Double.isFinite(dx) || !Double.isFinite(dy) || !Double.isFinite(dz))
			return false;
		double threshold = climbing ? 0.000001 : 0.000001;
		// Example: dx = dz = 0.0005 gives 5e-7, which is below the threshold, so the entity counts
		// as still.
		return dx * dx + dz * dz + (climbing ? dy * dy : 0.0) > threshold;
	}

	public FlyFestererEntity(EntityType<FlyFestererEntity> type, Level world) {
		super(type, world);

		xpReward = 10;
		setNoAi(false);
		// The flying move control turns at most 10 degrees per step, and the true flag keeps the
		// entity hovering when it has no move target.
		this.moveControl = new FlyingMoveControl(this, 10, true);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(SHOOT, false);
		builder.define(ANIMATION, "undefined");
		builder.define(TEXTURE, "flyfesterer");
		builder.define(DATA_randomsize, 1);

	}

	public void setTexture(String texture) {
		this.entityData.set(TEXTURE, texture);
	}

	public String getTexture() {
		return this.entityData.get(TEXTURE);
	}


	@Override
	protected PathNavigation createNavigation(Level world) {
		// Flying navigation pairs with the flying move control, so paths may leave the ground.
		return new FlyingPathNavigation(this, world);
	}

	@Override
	protected void registerGoals() {
		super.registerGoals();
		// Lower numbers run first when goals compete, and the same look-around goal is added at
		// both priority 1 and priority 2.
		this.goalSelector.addGoal(1, new RandomLookAroundGoal(this));
		this.goalSelector.addGoal(2, new RandomLookAroundGoal(this));
		// Each axis is offset by a uniform value in [-16, 16). Example: a draw of 0.75 gives +8
		// blocks.
		this.goalSelector.addGoal(3, new RandomStrollGoal(this, 1, 20) {
			@Override
			protected Vec3 getPosition() {
				RandomSource random = FlyFestererEntity.this.getRandom();
				double dir_x = FlyFestererEntity.this.getX() + ((random.nextFloat() * 2 - 1) * 16);
				// The vertical offset uses the same range, so stroll targets can lie up to 16
				// blocks above or below the entity.
				double dir_y = FlyFestererEntity.this.getY() + ((random.nextFloat() * 2 - 1) * 16);
				double dir_z = FlyFestererEntity.this.getZ() + ((random.nextFloat() * 2 - 1) * 16);
				return new Vec3(dir_x, dir_y, dir_z);
			}
		});
		// FloatGoal keeps it swimming upward in water. RandomSwimmingGoal uses speed 1 and a roll
		// interval of 40 ticks.
		this.goalSelector.addGoal(4, new FloatGoal(this));
		this.goalSelector.addGoal(5, new RandomSwimmingGoal(this, 1, 40));
	}


	@Override
	public SoundEvent getHurtSound(DamageSource ds) {
		// Hurt and death share one sound, which is looked up in the registry by id on every call.
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("lanvirel:creepy_arthropod_tiny"));
	}

	@Override
	public SoundEvent getDeathSound() {
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("lanvirel:creepy_arthropod_tiny"));
	}

	@Override
	public boolean causeFallDamage(double distance, float damageMultiplier, DamageSource source) {
		// Together with the empty checkFallDamage and the FALL check in hurtServer, this means
		// falling never deals damage.
		return false;
	}

	/**
	 * The hurt procedure runs before the filters, so it fires even for damage that is then
	 * rejected. Hits whose direct source is a thrown potion or an area effect cloud are rejected.
	 */
	@Override
	public boolean hurtServer(ServerLevel level, DamageSource damagesource, float amount) {
		FlyFestererEntityIsHurtProcedure.execute(this);
		// Damage of NeoForge's poison type is rejected too, whatever its source.
		if (damagesource.getDirectEntity() instanceof AbstractThrownPotion || damagesource.getDirectEntity() instanceof AreaEffectCloud || damagesource.typeHolder().is(NeoForgeMod.POISON_DAMAGE))
			return false;
		if (damagesource.is(DamageTypes.FALL))
			return false;
		// Cactus contact never hurts it.
		if (damagesource.is(DamageTypes.CACTUS))
			return false;
		// Only damage that passes every filter reaches the base damage handling.
		return super.hurtServer(level, damagesource, amount);
	}

	@Override
	public SpawnGroupData finalizeSpawn(ServerLevelAccessor world, DifficultyInstance difficulty, EntitySpawnReason reason, @Nullable SpawnGroupData livingdata) {
		// The procedure runs after the base spawn setup and cannot change the returned group data.
		SpawnGroupData retval = super.finalizeSpawn(world, difficulty, reason, livingdata);
		FlyFestererOnInitialEntitySpawnProcedure.execute(world, this.getX(), this.getY(), this.getZ(), this);
		return retval;
	}

	@Override
	public void addAdditionalSaveData(ValueOutput compound) {
		super.addAdditionalSaveData(compound);
		// The keys written here must match the ones readAdditionalSaveData looks up.
		compound.putString("Texture", getTexture());
		compound.putInt("Datarandomsize", this.entityData.get(DATA_randomsize));
		compound.putString("AnimationProcedure", this.entityData.get(ANIMATION));
}

	@Override
	public void readAdditionalSaveData(ValueInput compound) {
		// Each key is optional, and a missing key keeps the default set when the synced data was
		// defined.
		super.readAdditionalSaveData(compound);

		setTexture(compound.getStringOr("Texture", this.getTexture()));
		this.entityData.set(ANIMATION,compound.getStringOr("AnimationProcedure", this.entityData.get(ANIMATION)));
		this.entityData.set(DATA_randomsize, compound.getIntOr("Datarandomsize", this.entityData.get(DATA_randomsize)));
	}

	@Override
	public void baseTick() {
		// Target cleanup runs on the server before the rest of the tick, so a dropped target is
		// already gone when the tick procedure runs.
		if (!this.level().isClientSide())
			clearInvalidAttackTarget();
		super.baseTick();
		if (this.level().isClientSide()){
		}
		// Runs every tick on both client and server, after the base tick.
		FlyFestererTickProcedure.execute(this.level(), this.getX(), this.getY(), this.getZ(), this);
		// Recomputes the bounding box on every tick, not only when the pose changes.
		this.refreshDimensions();
	}

	@Override
	public EntityDimensions getDefaultDimensions(Pose p_33597_) {
		// Shrinks the registered size by a factor of 0.8; for example, a 0.5 block width becomes
		// 0.4.
		return super.getDefaultDimensions(p_33597_).scale(0.8f);
	}

	@Override
	public void playerTouch(Player entity) {
		super.playerTouch(entity);
		// The procedure gets only the level and this entity's position, not the touching player.
		MaggotPlayerCollidesWithThisEntityProcedure.execute(this.level(), this.getX(), this.getY(), this.getZ());
	}

	@Override
	protected void checkFallDamage(double y, boolean onGroundIn, BlockState state, BlockPos pos) {
	}

	@Override
	public void setNoGravity(boolean noclip) {
		// The argument is ignored and true is always passed.
		super.setNoGravity(true);
	}

	@Override
	public void aiStep() {
		super.aiStep();
		// Reapplied on every AI step.
		this.setNoGravity(true);
	}

	public static void init(RegisterSpawnPlacementsEvent event) {
		// Spawns on the ground surface found by the heightmap that ignores leaves. Whether a spot
		// is allowed is left to the config procedure, which is given the block coordinates.
		// REPLACE discards any placement predicate registered earlier for this type.
		event.register(LanvirelModEntities.FLY_FESTERER.get(), SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
				(entityType, world, reason, pos, random) -> {
					int x = pos.getX();
					int y = pos.getY();
					int z = pos.getZ();
					return LanviRelSpawnConfigProcedure.execute(world, x, y, z);
				}, RegisterSpawnPlacementsEvent.Operation.REPLACE);
				// Also adds the entity to the dungeon spawner mob pool with weight 180.
				DungeonHooks.addDungeonMob(LanvirelModEntities.FLY_FESTERER.get(), 180);
	}

	public static AttributeSupplier.Builder createAttributes() {
		// Starts from the base mob attributes and adds these overrides. 3 health is one and a half
		// hearts, and flying speed matches walking speed at 0.15.
		AttributeSupplier.Builder builder = Mob.createMobAttributes();
		builder = builder.add(Attributes.MOVEMENT_SPEED, 0.15);
		builder = builder.add(Attributes.MAX_HEALTH, 3);
		builder = builder.add(Attributes.ARMOR, 1);
		builder = builder.add(Attributes.ATTACK_DAMAGE, 2);
		builder = builder.add(Attributes.FOLLOW_RANGE, 10);
		builder = builder.add(Attributes.FLYING_SPEED, 0.15);
		builder = builder.add(Attributes.STEP_HEIGHT, 0.6);
		return builder;
	}

	/**
	 * Name of the controller whose request set the current clip. It is "" when the clip came
	 * through setAnimation directly or when no clip is set.
	 */
	private String procedureControllerRequester = "";
	/**
	 * Tick of the last setAnimation call, used to tell a repeated request from a new one.
	 */
	private int lastAnimationRequestTick = Integer.MIN_VALUE;


	/**
	 * Null, blank and "undefined" all become "empty". The same name asked for again within one
	 * tick of the last request only refreshes the timestamp. So a caller repeating it every tick
	 * does not restart the clip. Example: "x" at tick 100 and 101 is kept running, while "x" at
	 * 100 and then 103 replays it.
	 */
	public void setAnimation(String animation) {
		// Cleared first, so a direct call takes ownership away from any controller;
		// setControllerAnimation restores the owner afterwards.
		this.procedureControllerRequester = "";
		if (animation == null || animation.isBlank() || animation.equals("undefined"))
			animation = "empty";
		// The Integer.MIN_VALUE sentinel means no request yet, so the first call is never skipped.
		if (animation.equals(this.animationprocedure) && this.lastAnimationRequestTick != Integer.MIN_VALUE
				&& this.tickCount - this.lastAnimationRequestTick <= 1) {
			this.lastAnimationRequestTick = this.tickCount;
			return;
		}
		this.lastAnimationRequestTick = this.tickCount;
		this.animationprocedure = animation;
		// Resetting prevAnim makes procedurePredicate treat the name as new, so replaying the same
		// clip restarts it. For example, "x" asked for again at tick 103 finds prevAnim "empty",
		// which differs from "x".
		this.prevAnim = "empty";
		// Clients and saves see the request through this value. procedurePredicate later clears
		// only the local field.
		this.entityData.set(ANIMATION, animation);
	}

	public void applySyncedControllerAnimations() {
	}

	/**
	 * An "empty" request from a named controller is ignored unless that controller started the
	 * current clip. A null or blank controller may always clear it.
	 */
	public void setControllerAnimation(String controller, String animation) {
		if (animation == null || animation.isBlank())
			animation = "empty";
		String slot = controller == null ? "" : controller;
		// Every controller name takes the same default path.
		switch (slot) {
			default -> {
                // Example: controller "attack" starts "bite". If "walk" then sends "empty" it is
                // ignored, while "attack" sending "empty" clears the clip.
                if ("empty".equals(animation) && !slot.isBlank() && !slot.equals(this.procedureControllerRequester))
			return;
		this.setAnimation(animation);
		// Must follow setAnimation, which clears the owner.
		this.procedureControllerRequester = slot;
			}
		}
	}

	private static boolean animationFinished(AnimationController<?> controller) {
		return controller.hasAnimationFinished();
	}
	/**
	 * Stopping and then forcing a reset makes the next setAnimation start its clip from the first
	 * frame.
	 */
	private static void resetController(AnimationController<?> controller) {
		controller.stop();
		controller.forceAnimationReset();
	}
	/**
	 * Unknown modes, including "PLAY_ONCE", fall through to an explicit play-once.
	 */
	private void playAnimation(AnimationController<?> controller, String clip, String mode) {
		// LOOP repeats the clip, HOLD stops on its last frame, and DEFAULT uses the loop type
		// stored with the clip.
		RawAnimation animation = switch (mode) {
			case "LOOP" -> RawAnimation.begin().thenLoop(clip);
			case "HOLD" -> RawAnimation.begin().thenPlayAndHold(clip);
			case "DEFAULT" -> RawAnimation.begin().thenPlay(clip);
			default -> RawAnimation.begin().then(clip, LoopType.PLAY_ONCE);
		};
		controller.setAnimation(animation);
	}
	/**
	 * Yields to the procedure controller whenever a procedure clip is set. Otherwise the first
	 * matching state wins, top to bottom, so the death clip outranks all the others.
	 */
	private PlayState movementPredicate(AnimationTest<FlyFestererEntity> event) {
		if (!this.animationprocedure.equals("empty"))
			return PlayState.STOP;
		if (this.isDeadOrDying()) {
			// Death uses an explicit play-once, so the clip plays a single time while tickDeath
			// counts down to removal.
			this.playAnimation(event.controller(), "animation.fly.death", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		if (this.isInWater()) {
			this.playAnimation(event.controller(), "animation.fly.scurrying", "LOOP");
			return PlayState.CONTINUE;
		}
		// Sneaking reuses the water clip, and sprinting plays the grab loop.
		if (this.isShiftKeyDown()) {
			this.playAnimation(event.controller(), "animation.fly.scurrying", "LOOP");
			return PlayState.CONTINUE;
		} else if (this.isSprinting()) {
			this.playAnimation(event.controller(), "animation.fly.grab", "LOOP");
			return PlayState.CONTINUE;
		}
		// Any airborne state plays the flying loop, and so does moving on the ground; only
		// standing still on the ground plays idle.
		if (!this.onGround()) {
			this.playAnimation(event.controller(), "animation.fly.flying", "LOOP");
			return PlayState.CONTINUE;
		}
		if (this.ultimateAnimationMoving(event.isMoving())) {
			this.playAnimation(event.controller(), "animation.fly.flying", "LOOP");
			return PlayState.CONTINUE;
		}
		this.playAnimation(event.controller(), "animation.fly.idle", "LOOP");
		return PlayState.CONTINUE;
	}

	private String prevAnim = "empty";
	/**
	 * A new name resets the controller and plays the clip once. When it finishes,
	 * animationprocedure goes back to "empty" locally and the movement controller takes over
	 * again. The synced ANIMATION value is left untouched.
	 */
	private PlayState procedurePredicate(AnimationTest<FlyFestererEntity> event) {
		// Read once, so every check below uses the same value.
		String request = this.animationprocedure;
		if (request.equals("empty")) {
			this.prevAnim = "empty";
			// The controller is reset on every tick while no clip is requested, which keeps it
			// idle.
			this.resetController(event.controller());
			return PlayState.STOP;
		}
		if (!request.equals(this.prevAnim)) {
			this.resetController(event.controller());
			// DEFAULT lets the clip's own loop type decide whether it ends.
			this.playAnimation(event.controller(), request, "DEFAULT");
			this.prevAnim = request;
			return PlayState.CONTINUE;
		}
		// Only the controller's own finished flag ends the clip here.
		if (this.animationFinished(event.controller())) {
			this.animationprocedure = "empty";
			this.prevAnim = "empty";
			this.resetController(event.controller());
			return PlayState.STOP;
		}
		return PlayState.CONTINUE;
	}

	/**
	 * The counter rises on each call and the removal fires only when it equals 20. That is one
	 * second at 20 ticks per second, and the removal happens just once.
	 */
	@Override
	protected void tickDeath() {
		this.deathTime++;
		if (this.deathTime == 20) {
			this.remove(Entity.RemovalReason.KILLED);
		}
	}
	/**
	 * Returns the synced request, which can still hold a clip that the procedure controller has
	 * already finished locally.
	 */
	public String getSyncedAnimation() {
		return this.entityData.get(ANIMATION);
	}

	/**
	 * A preview entity gets only the preview controller. A static preview (an empty animation
	 * name) gets no controller at all.
	 */
	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		if (this.geckoPreviewActive()) {
			if (geckoPreviewStatic())
				return;
			// Zero transition ticks, so the preview clip shows without blending.
			AnimationController<?> previewController = new TransitionAnimationController<>("preview",
				0, event -> event.setAndContinue(this.geckoPreviewOneShot
				? RawAnimation.begin().thenPlayAndHold(this.geckoPreviewAnimation)
				: RawAnimation.begin().thenLoop(this.geckoPreviewAnimation)));
			data.add(previewController);
		return;
		}
		// Both controllers blend over 5 ticks and send particle keyframes to
		// spawnKeyframeParticle.
		AnimationController<?> movementController = new TransitionAnimationController<>("movement",
				5, this::movementPredicate)
			.setParticleKeyframeHandler(this::spawnKeyframeParticle);
		data.add(movementController);
		AnimationController<?> proceduralController = new TransitionAnimationController<>("procedure",
				5, this::procedurePredicate)
			.setParticleKeyframeHandler(this::spawnKeyframeParticle);
		data.add(proceduralController);
	}

	/**
	 * Shared across all instances and concurrent-safe. It makes each unknown effect string warn
	 * once per run, and it grows with every distinct bad name.
	 */
	private static final Set<String> UNKNOWN_PARTICLE_EFFECTS = ConcurrentHashMap.newKeySet();
	private void spawnKeyframeParticle(KeyFrameEvent<FlyFestererEntity, ParticleKeyframeData> event) {
		// The effect string from the particle keyframe, used as a registry id.
		String effect = event.keyframeData().getEffect();
		// A malformed id gives null and drops to the warning branch, the same as an id that is not
		// a SimpleParticleType.
		Identifier id = Identifier.tryParse(effect);
		if (id != null && BuiltInRegistries.PARTICLE_TYPE.getValue(id) instanceof SimpleParticleType particle) {
			// Only simple particle types are spawned, at half the bounding-box height with zero
			// velocity.
			this.level().addParticle(particle, this.getX(), this.getY() + this.getBbHeight() * 0.5, this.getZ(), 0, 0, 0);
		} else if (UNKNOWN_PARTICLE_EFFECTS.add(effect)) {
			LanvirelMod.LOGGER.warn("Particle keyframe effect \"{}\" in FlyFesterer animations is not a registered particle id, so nothing is spawned", effect);
		}
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}

/**
 * Long.MIN_VALUE means there has been no sample yet or a reset; any other value is the tick of the
 * last target step.
 */
private long ultimateVisualYawTick = Long.MIN_VALUE;
/**
 * Yaws at the start and end of the latest one-tick step; partial ticks interpolate between them.
 */
private float ultimateVisualYawPrevious;
private float ultimateVisualYawCurrent;
/**
 * The dying target being counted, and how many consecutive ticks it has been seen dying.
 */
private LivingEntity lastDeadAttackTarget;
private int deadAttackTargetTicks;

	/**
	 * Turns the visual yaw toward the body yaw at no more than 180 degrees per second, which is 9
	 * degrees per tick. A new target is computed once per tick, and calls within the same tick
	 * only interpolate. Example: previous 0 and desired 30 give current 9, and partial 0.5 returns
	 * 4.5.
	 */
	public float ultimateSampleVisualYaw(float partial, float baseline) {
		if (!this.isAlive() || this.isSleeping() || this.isPassenger()) {
			// Clearing the tick makes the next sample start again from the baseline instead of
			// turning toward it.
			this.ultimateVisualYawTick = Long.MIN_VALUE;
			return baseline;
		}
		if (!Float.isFinite(baseline))
			baseline = 0.0f;
		long now = this.tickCount;
		// Tick gap since the last step. It is negative if tickCount went back, and that case is
		// handled as a fresh start.
		long elapsed = now - this.ultimateVisualYawTick;
		float rate = 180.0f;
		if (!Float.isFinite(rate) || rate <= 0.0f)
			rate = 180.0f;
		if (this.ultimateVisualYawTick == Long.MIN_VALUE || elapsed < 0) {
			// A fresh start begins from the baseline yaw and then turns at most 9 degrees toward
			// the body yaw.
			this.ultimateVisualYawPrevious = Mth.wrapDegrees(baseline);
			// elapsed is forced to 1 in both branches, so a gap of several ticks still allows only
			// one tick's turn.
			elapsed = 1;
		} else if (elapsed > 0) {
			this.ultimateVisualYawPrevious = this.ultimateVisualYawCurrent;
			elapsed = 1;
		}
		if (this.ultimateVisualYawTick != now) {
			float desired = this.yBodyRot;
			if (!Float.isFinite(desired))
				desired = baseline;
			// Because elapsed is always 1 here, the limit is 180 / 20 = 9 degrees.
			float limit = rate / 20.0f * elapsed;
			// Wrapping finds the short way round. Previous 170 and desired -170 give a difference
			// of 20, which is clamped to 9, so the new yaw is 179.
			float delta = Mth.clamp(Mth.wrapDegrees(desired - this.ultimateVisualYawPrevious), -limit, limit);
			this.ultimateVisualYawCurrent = Mth.wrapDegrees(this.ultimateVisualYawPrevious + delta);
			this.ultimateVisualYawTick = now;
		}
		if (!Float.isFinite(partial))
			partial = 0.0f;
		// Partial values outside 0..1 are clamped, so the result never extrapolates past the
		// tick's target.
		float amount = Mth.clamp(partial, 0.0f, 1.0f);
		float delta = Mth.wrapDegrees(this.ultimateVisualYawCurrent - this.ultimateVisualYawPrevious);
		return Mth.wrapDegrees(this.ultimateVisualYawPrevious + delta * amount);
	}

	/**
	 * Server-side only. A player target that matches the first check is dropped at once. A target
	 * that passes the dying check is dropped only after 3 consecutive ticks, and the count starts
	 * over when the target changes. The count is capped at 3, so it never grows past that.
	 */
	private void clearInvalidAttackTarget() {
		LivingEntity target = this.getTarget();
		// Creative and spectator players are dropped at once, and this also resets the dying
		// counter.
		if (target instanceof Player player && (player.isCreative() || player.isSpectator())) {
			this.lastDeadAttackTarget = null;
			this.deadAttackTargetTicks = 0;
			this.setTarget(null);
		} else if (target != null && target.isDeadOrDying()) {
			if (target != this.lastDeadAttackTarget) {
				this.lastDeadAttackTarget = target;
				this.deadAttackTargetTicks = 0;
			}
			if (this.deadAttackTargetTicks < 3)
				this.deadAttackTargetTicks++;
			// Example: a target seen dying on ticks 1, 2 and 3 is dropped on tick 3.
			if (this.deadAttackTargetTicks >= 3)
				this.setTarget(null);
		} else {
			// A live or missing target clears the dying count.
			this.lastDeadAttackTarget = null;
			this.deadAttackTargetTicks = 0;
		}
	}

}
