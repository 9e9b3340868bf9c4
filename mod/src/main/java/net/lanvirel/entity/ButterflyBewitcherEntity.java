/*
 * Defines a small flying, breedable, flower-eating mob whose model GeckoLib animates through two
 * controllers. Callers use setAnimation or setControllerAnimation, which store a clip name in the
 * local animationprocedure field and in the synced ANIMATION key. The procedure controller plays
 * that clip once and then clears the local field, and whenever no clip is pending, the movement
 * controller picks a looping clip from the entity's state. Preview mode must be configured before
 * registerControllers runs, because it is read there and swaps both controllers for a single
 * preview controller. Each tick the server first drops creative, spectator or long-dead targets,
 * then the parent tick and the tick procedure run and the bounding box is rebuilt.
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

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import javax.annotation.Nullable;

import net.lanvirel.LanvirelMod;
import net.lanvirel.client.animation.TransitionAnimationController;
import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.procedures.BloodWormEntityIsHurtProcedure;
import net.lanvirel.procedures.ButterflyBewitcherOnInitialEntitySpawnProcedure;
import net.lanvirel.procedures.ButterflyTickProcedure;
import net.lanvirel.procedures.LanviRelSpawnConfigProcedure;
import net.lanvirel.procedures.StillCondButterflyProcedure;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.AgeableMob;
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
import net.minecraft.world.entity.ai.goal.BreedGoal;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.throwableitemprojectile.AbstractThrownPotion;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

public class ButterflyBewitcherEntity extends Animal implements GeckoPreviewEntity, GeoEntity, IdleAnimationAccess {
	@Override
	public String geckoIdleAnimationName() {
		return "animation.butterfly.idle";
	}

	/**
	 * When true the preview controller plays its clip once and holds the last frame; when false it
	 * loops the clip.
	 */
	private boolean geckoPreviewOneShot = false;

	@Override
	public void geckoSetPreviewOneShot(boolean once) {
		this.geckoPreviewOneShot = once;
	}

	/**
	 * The clip name for the preview controller; its null and empty states are exactly what
	 * geckoPreviewActive and geckoPreviewStatic test.
	 */
	private String geckoPreviewAnimation = null;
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
		// A null name becomes "". The preview is then active but static, while a null field means
		// no preview.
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
	 * Synced keys carry their values from server to client. ANIMATION holds the requested clip
	 * name, TEXTURE the texture name and DATA_randomsize an integer that is saved with the entity.
	 */
	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.defineId(ButterflyBewitcherEntity.class, EntityDataSerializers.BOOLEAN);
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.defineId(ButterflyBewitcherEntity.class, EntityDataSerializers.STRING);
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.defineId(ButterflyBewitcherEntity.class, EntityDataSerializers.STRING);
	public static final EntityDataAccessor<Integer> DATA_randomsize = SynchedEntityData.defineId(ButterflyBewitcherEntity.class, EntityDataSerializers.INT);
	/**
	 * GeckoLib's per-instance animation state, returned by getAnimatableInstanceCache.
	 */
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	/**
	 * The pending procedure clip on this side, where "empty" means none. setAnimation sets it and
	 * procedurePredicate resets it once the clip ends, so it can differ from the synced ANIMATION
	 * value.
	 */
	public String animationprocedure = "empty";

	/**
	 * The deltas are between the current coordinates and the stored previous ones.
	 */
	private boolean ultimateAnimationMoving(boolean reported) {
		// xo, yo and zo hold the position from the start of the tick, so each delta is one tick's
		// movement; for example, moving from x 10.00 to 10.02 gives dx 0.02.
		double dx = this.getX() - this.xo;
		double dy = this.getY() - this.yo;
		double dz = this.getZ() - this.zo;
		// Climbing is passed as false, so only horizontal movement counts. dx 0.02 squares to
		// 0.0004 and reads as moving, while a pure vertical drop of 0.5 gives 0 and reads as
		// still.
		return ultimateActualMotion(reported, dx, dy, dz, false);
	}

	// Horizontal movement only, unless climbing, where vertical movement counts too
	private static boolean ultimateActualMotion(boolean reported, double dx, double dy, double dz, boolean climbing) {
		// Any NaN or infinite delta reads as still. A squared length above 1e-06 means more than
		// 0.001 blocks in one tick.
		return Double.isFinite(dx) && Double.isFinite(dy) && Double.isFinite(dz)
				&& dx * dx + dz * dz + (climbing ? dy * dy : 0.0) > 1e-06;
	}

	public ButterflyBewitcherEntity(EntityType<ButterflyBewitcherEntity> type, Level world) {
		super(type, world);
		// Base experience granted when the mob is killed.
		this.xpReward = 3;
		this.setNoAi(false);
		// Turns at most 10 degrees per tick. With hoversInPlace true, the control never switches
		// gravity back on while idle, which fits the flying navigation below and the forced
		// no-gravity flag.
		this.moveControl = new FlyingMoveControl(this, 10, true);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		// ANIMATION starts as "undefined", which setAnimation maps to "empty", and TEXTURE starts
		// as "butterfly10" until setTexture or loaded save data replaces it.
		builder.define(SHOOT, false);
		builder.define(ANIMATION, "undefined");
		builder.define(TEXTURE, "butterfly10");
		builder.define(DATA_randomsize, 1);
	}

	/**
	 * Writing the synced key sends the change to the client; readAdditionalSaveData restores the
	 * texture through this method.
	 */
	public void setTexture(String texture) {
		this.entityData.set(TEXTURE, texture);
	}

	public String getTexture() {
		return this.entityData.get(TEXTURE);
	}


	@Override
	protected PathNavigation createNavigation(Level world) {
		// Flying navigation plans routes through the air and is paired with the FlyingMoveControl
		// set in the constructor.
		return new FlyingPathNavigation(this, world);
	}

	@Override
	protected void registerGoals() {
		// When goals compete, the lower number runs first: breeding, then wandering, then swimming
		// up in water, then looking around.
		super.registerGoals();
		this.goalSelector.addGoal(1, new BreedGoal(this, 1.0));
		// Wanders at speed modifier 0.8 with interval 20; the overrides pick the target point and
		// add the procedure condition.
		this.goalSelector.addGoal(2, new RandomStrollGoal(this, 0.8, 20) {
			@Override
			protected Vec3 getPosition() {
				// Each axis is offset by a value in [-16, 16). For example, a random value of 0.75
				// gives (1.5 - 1) * 16 = +8 blocks.
				RandomSource random = ButterflyBewitcherEntity.this.getRandom();
				double dir_x = ButterflyBewitcherEntity.this.getX() + (double) ((random.nextFloat() * 2.0F - 1.0F) * 16.0F);
				double dir_y = ButterflyBewitcherEntity.this.getY() + (double) ((random.nextFloat() * 2.0F - 1.0F) * 16.0F);
				double dir_z = ButterflyBewitcherEntity.this.getZ() + (double) ((random.nextFloat() * 2.0F - 1.0F) * 16.0F);
				return new Vec3(dir_x, dir_y, dir_z);
			}

			@Override
			public boolean canUse() {
				double x = ButterflyBewitcherEntity.this.getX();
				double y = ButterflyBewitcherEntity.this.getY();
				double z = ButterflyBewitcherEntity.this.getZ();
				Entity entity = ButterflyBewitcherEntity.this;
				Level world = ButterflyBewitcherEntity.this.level();
				// super.canUse runs first, so the stroll's own chance and position checks gate the
				// procedure call. The same pairing in canContinueToUse lets the procedure end a
				// stroll early.
				return super.canUse() && StillCondButterflyProcedure.execute(entity);
			}

			@Override
			public boolean canContinueToUse() {
				double x = ButterflyBewitcherEntity.this.getX();
				double y = ButterflyBewitcherEntity.this.getY();
				double z = ButterflyBewitcherEntity.this.getZ();
				Entity entity = ButterflyBewitcherEntity.this;
				Level world = ButterflyBewitcherEntity.this.level();
				return super.canContinueToUse() && StillCondButterflyProcedure.execute(entity);
			}
		});
		this.goalSelector.addGoal(3, new FloatGoal(this));
		this.goalSelector.addGoal(4, new RandomLookAroundGoal(this));
	}


	@Override
	public SoundEvent getDeathSound() {
		// The sound is looked up by id in the sound registry on every call.
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("lanvirel:creepy_arthropod_tiny"));
	}

	@Override
	public boolean causeFallDamage(double distance, float damageMultiplier, DamageSource source) {
		// Returning false reports that no fall damage was taken; with the empty checkFallDamage
		// below, falls never hurt this mob.
		return false;
	}

	@Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
		BloodWormEntityIsHurtProcedure.execute(this.level(), this.getX(), this.getY(), this.getZ());
		// Hits from thrown potions and effect clouds, and from the two damage types below, are
		// rejected before the parent runs. The procedure above still runs for every hit.
		if (source.getDirectEntity() instanceof AbstractThrownPotion || source.getDirectEntity() instanceof AreaEffectCloud || source.typeHolder().is(NeoForgeMod.POISON_DAMAGE)) {
			// Returning false without calling the parent means the hit causes no health loss,
			// knockback or hurt reaction.
			return false;
		} else if (source.is(DamageTypes.FALL)) {
			return false;
		} else if (source.is(DamageTypes.CACTUS)) {
			return false;
		} else {
			return super.hurtServer(level, source, amount);
		}
	}

	@Override
	public SpawnGroupData finalizeSpawn(ServerLevelAccessor world, DifficultyInstance difficulty, EntitySpawnReason reason, @Nullable SpawnGroupData livingdata) {
		// The spawn procedure runs only after the parent has set the entity up, and the parent's
		// group data is returned unchanged.
		SpawnGroupData retval = super.finalizeSpawn(world, difficulty, reason, livingdata);
		ButterflyBewitcherOnInitialEntitySpawnProcedure.execute(world, this.getX(), this.getY(), this.getZ(), this);
		return retval;
	}

	@Override
	public void addAdditionalSaveData(ValueOutput compound) {
		super.addAdditionalSaveData(compound);
		compound.putString("Texture", this.getTexture());
		// The synced int is stored under "Datarandomsize", and readAdditionalSaveData reads these
		// three keys back.
		compound.putInt("Datarandomsize", (Integer) this.entityData.get(DATA_randomsize));
		// The synced animation name is saved, not the local procedure field.
		compound.putString("AnimationProcedure", this.entityData.get(ANIMATION));
	}

	@Override
	public void readAdditionalSaveData(ValueInput compound) {
		super.readAdditionalSaveData(compound);
		// Each key is read only if present, so saves without it keep the defaults from the synced
		// data.
		this.setTexture(compound.getStringOr("Texture", this.getTexture()));
		// The loaded name goes straight into the synced key, not through setAnimation, so the
		// local animationprocedure field is not changed here.
		this.entityData.set(ANIMATION, compound.getStringOr("AnimationProcedure", this.entityData.get(ANIMATION)));
		this.entityData.set(DATA_randomsize, compound.getIntOr("Datarandomsize", this.entityData.get(DATA_randomsize)));
	}

	@Override
	public void baseTick() {
		// Target cleanup runs on the server only, before the parent tick uses the target.
		if (!this.level().isClientSide()) {
			this.clearInvalidAttackTarget();
		}
		super.baseTick();
		// Synced animation state is applied on the client after the parent tick.
		ButterflyTickProcedure.execute(this.level(), this.getX(), this.getY(), this.getZ(), this);
		// Rebuilt every tick, so the bounding box follows any size change made during the tick.
		this.refreshDimensions();
	}

	@Override
	public EntityDimensions getDefaultDimensions(Pose pose) {
		// Shrinks the type's size to 70 percent; for example, a 1.0 by 1.0 box becomes 0.7 by 0.7.
		return super.getDefaultDimensions(pose).scale(0.7F);
	}

	@Override
	public AgeableMob getBreedOffspring(ServerLevel serverWorld, AgeableMob ageable) {
		ButterflyBewitcherEntity retval = (ButterflyBewitcherEntity) LanvirelModEntities.BUTTERFLY_BEWITCHER.get().create(serverWorld, EntitySpawnReason.BREEDING);
		// Offspring go through the same initial-spawn path as natural spawns, tagged as breeding.
		retval.finalizeSpawn(serverWorld, serverWorld.getCurrentDifficultyAt(retval.blockPosition()), EntitySpawnReason.BREEDING, null);
		return retval;
	}

	@Override
	public boolean isFood(ItemStack stack) {
		// A fresh list of thirteen flower items is built on every call and matched by item only,
		// so stack size and components don't matter. Animal's breeding interaction uses this to
		// accept food.
		return List.of(Blocks.DANDELION.asItem(), Blocks.POPPY.asItem(), Blocks.BLUE_ORCHID.asItem(), Blocks.ALLIUM.asItem(), Blocks.AZURE_BLUET.asItem(), Blocks.RED_TULIP.asItem(), Blocks.ORANGE_TULIP.asItem(), Blocks.WHITE_TULIP.asItem(), Blocks.PINK_TULIP.asItem(), Blocks.OXEYE_DAISY.asItem(), Blocks.CORNFLOWER.asItem(), Blocks.TORCHFLOWER.asItem(), Blocks.SUNFLOWER.asItem())
				.contains(stack.getItem());
	}

	/**
	 * Left empty, so the parent's fall checks do not run when the mob touches down.
	 */
	@Override
	protected void checkFallDamage(double y, boolean onGroundIn, BlockState state, BlockPos pos) {
	}

	/**
	 * The argument is ignored, and the parent always receives true.
	 */
	@Override
	public void setNoGravity(boolean ignored) {
		super.setNoGravity(true);
	}

	@Override
	public void aiStep() {
		super.aiStep();
		this.updateSwingTime();
		// The flag is set again after each AI step so nothing in the parent can leave it false.
		this.setNoGravity(true);
	}

	public static void init(RegisterSpawnPlacementsEvent event) {
		// Natural spawns use ground placement on the surface found by the
		// MOTION_BLOCKING_NO_LEAVES heightmap, and the procedure decides at each block position.
		// REPLACE discards any placement rule registered earlier for this type.
		event.register(LanvirelModEntities.BUTTERFLY_BEWITCHER.get(), SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (entityType, world, reason, pos, random) -> {
			int x = pos.getX();
			int y = pos.getY();
			int z = pos.getZ();
			return LanviRelSpawnConfigProcedure.execute(world, x, y, z);
		}, RegisterSpawnPlacementsEvent.Operation.REPLACE);
	}

	public static AttributeSupplier.Builder createAttributes() {
		// Starts from the base mob attributes and overrides them. FLYING_SPEED drives airborne
		// movement under the flying move control and equals the ground speed of 0.15, and
		// FOLLOW_RANGE 60 is how far targets are tracked.
		AttributeSupplier.Builder builder = Mob.createMobAttributes();
		builder = builder.add(Attributes.MOVEMENT_SPEED, 0.15);
		builder = builder.add(Attributes.MAX_HEALTH, 10.0);
		builder = builder.add(Attributes.ARMOR, 0.0);
		builder = builder.add(Attributes.ATTACK_DAMAGE, 3.0);
		builder = builder.add(Attributes.FOLLOW_RANGE, 60.0);
		builder = builder.add(Attributes.FLYING_SPEED, 0.15);
		builder = builder.add(Attributes.STEP_HEIGHT, 0.6F);
		return builder;
	}

	/**
	 * The controller slot that made the current request, or "" for none or a blank slot.
	 * setControllerAnimation reads it to decide whether an "empty" request may cancel the clip.
	 */
	private String procedureControllerRequester = "";
	/**
	 * Tick of the last setAnimation call. Integer.MIN_VALUE marks that no request has been made
	 * yet, so the first call is never treated as a repeat.
	 */
	private int lastAnimationRequestTick = Integer.MIN_VALUE;

	public void setAnimation(String animation) {
		// Every direct call drops the owning slot, and setControllerAnimation sets it again after
		// this method returns.
		procedureControllerRequester = "";

		// Null, blank and the synced default "undefined" all mean no clip, so requesting any of
		// them clears a pending clip.
		if (animation == null || animation.isBlank() || animation.equals("undefined"))
			animation = "empty";

		// A repeat of the current name within one tick of the last request only refreshes the
		// request tick, so per-tick callers don't restart the clip. For example, calls at tick 100
		// and 101 play once, and a call at tick 103 replays it. The MIN_VALUE check comes first
		// because the subtraction would overflow against it.
		if (animation.equals(animationprocedure) && lastAnimationRequestTick != Integer.MIN_VALUE &&
				tickCount - lastAnimationRequestTick <= 1) {
			lastAnimationRequestTick = tickCount;
			return;
		}

		// For a new or stale request, the tick is recorded, prevAnim is reset so
		// procedurePredicate sees a change and restarts the clip, and the name is published to the
		// client through ANIMATION.
		lastAnimationRequestTick = tickCount;
		animationprocedure = animation;
		prevAnim = "empty";
		entityData.set(ANIMATION, animation);
	}

	public void applySyncedControllerAnimations() {
	}

	public void setControllerAnimation(String controller, String animation) {
		if (animation == null || animation.isBlank())
			animation = "empty";

		// A null controller becomes "", the unnamed slot, which passes the blank check below and
		// so may always clear a clip.
		String slot = controller == null ? "" : controller;

		switch (slot) {
			// An "empty" request from a named controller is ignored unless that controller started
			// the current animation, so one slot can't cancel another's clip. The owner is set
			// after setAnimation because setAnimation clears it.
			default -> {
				if ("empty".equals(animation) && !slot.isBlank() && !slot.equals(procedureControllerRequester))
					return;

				setAnimation(animation);
				procedureControllerRequester = slot;
			}
		}
	}

	/**
	 * True once a play-once clip has run to its end; procedurePredicate uses this to hand control
	 * back to the movement controller.
	 */
	private static boolean animationFinished(AnimationController<?> controller) {
		return controller.hasAnimationFinished();
	}

	private static void resetController(AnimationController<?> controller) {
		// stop halts the running clip, and forceAnimationReset makes the next setAnimation start
		// from the first frame, even when the same clip name is played again.
		controller.stop();
		controller.forceAnimationReset();
	}

	private void playAnimation(AnimationController<?> controller, String clip, String mode) {
		RawAnimation animation;

		// LOOP repeats the clip, HOLD plays it once and stays on the last frame, and DEFAULT plays
		// it once.
		switch (mode) {
			case "LOOP" -> animation = RawAnimation.begin().thenLoop(clip);
			case "HOLD" -> animation = RawAnimation.begin().thenPlayAndHold(clip);
			case "DEFAULT" -> animation = RawAnimation.begin().thenPlay(clip);
			// Any mode other than the three named ones, such as "PLAY_ONCE", plays once through
			// this branch.
			default -> animation = RawAnimation.begin().then(clip, LoopType.PLAY_ONCE);
		}

		// GeckoLib restarts only when the new animation differs from the running one, so calling
		// this every frame with the same clip keeps it playing smoothly.
		controller.setAnimation(animation);
	}

	/**
	 * The checks run in order and the first match wins: dead, in water, crouching, sprinting,
	 * airborne, moving on the ground, then idle. For example, a dying mob in water plays the death
	 * clip, and a mob in the air plays flying even when it is not moving.
	 */
	private PlayState movementPredicate(AnimationTest<ButterflyBewitcherEntity> event) {
		// Any pending procedure animation silences this controller, so the two controllers never
		// drive the model at once.
		if (!animationprocedure.equals("empty")) {
			return PlayState.STOP;
		} else if (this.isDeadOrDying()) {
			this.playAnimation(event.controller(), "animation.butterfly.death", "PLAY_ONCE");
			return PlayState.CONTINUE;
		} else if (this.isInWater()) {
			this.playAnimation(event.controller(), "animation.butterfly.scurrying", "LOOP");
			return PlayState.CONTINUE;
		} else if (this.isShiftKeyDown()) {
			this.playAnimation(event.controller(), "animation.butterfly.idle", "LOOP");
			return PlayState.CONTINUE;
		} else if (this.isSprinting()) {
			this.playAnimation(event.controller(), "animation.butterfly.grab", "LOOP");
			return PlayState.CONTINUE;
		} else if (!this.onGround()) {
			this.playAnimation(event.controller(), "animation.butterfly.flying", "LOOP");
			return PlayState.CONTINUE;
		} else if (this.ultimateAnimationMoving(event.isMoving())) {
			this.playAnimation(event.controller(), "animation.butterfly.flying", "LOOP");
			return PlayState.CONTINUE;
		} else {
			this.playAnimation(event.controller(), "animation.butterfly.idle", "LOOP");
			return PlayState.CONTINUE;
		}
	}

	/**
	 * Name of the clip the procedure controller last started, or "empty". Comparing it with
	 * animationprocedure tells procedurePredicate whether a new request has arrived.
	 */
	private String prevAnim = "empty";

	/**
	 * There are three states. "empty" stops and resets the controller; a new name resets and plays
	 * once; when the same clip finishes, the request is cleared locally so the movement controller
	 * takes over again.
	 */
	private PlayState procedurePredicate(AnimationTest<ButterflyBewitcherEntity> event) {
		// The request is read once into a local so every branch sees the same value. Example:
		// after setAnimation("animation.butterfly.grab"), the first pass resets and starts the
		// clip and later passes return CONTINUE until it ends. The local field then returns to
		// "empty" while the synced ANIMATION still holds the name.
		final String request = animationprocedure;

		if (request.equals("empty")) {
			prevAnim = "empty";
			resetController(event.controller());
			return PlayState.STOP;
		} else if (!request.equals(prevAnim)) {
			resetController(event.controller());
			playAnimation(event.controller(), request, "DEFAULT");
			prevAnim = request;
			return PlayState.CONTINUE;
		} else if (animationFinished(event.controller())) {
			animationprocedure = "empty";
			prevAnim = "empty";
			resetController(event.controller());
			return PlayState.STOP;
		}

		return PlayState.CONTINUE;
	}

	@Override
	protected void tickDeath() {
		// The body is removed on the 20th call, and the death step follows the removal.
		++this.deathTime;
		// The parent's tickDeath is not called, so this counter alone decides when the body goes;
		// at 20 ticks per second that is about one second.
		if (this.deathTime == 20) {
			this.remove(RemovalReason.KILLED);
		}
	}

	public String getSyncedAnimation() {
		// Returns the synced name, which can still hold a clip after the local animationprocedure
		// has been reset to "empty".
		return this.entityData.get(ANIMATION);
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		// In preview mode the movement and procedure controllers are never added. An empty preview
		// name registers no controller at all, which leaves the model static.
		if (geckoPreviewActive()) {
			if (!geckoPreviewStatic()) {
				data.add(new TransitionAnimationController<>("preview", 0, event -> event.setAndContinue(this.geckoPreviewOneShot ? RawAnimation.begin().thenPlayAndHold(this.geckoPreviewAnimation) : RawAnimation.begin().thenLoop(this.geckoPreviewAnimation))));
			}
			return;
		}

		// Both controllers use a transition length of 0, so clips switch without blending, and
		// they share one particle handler.
		data.add(
				new TransitionAnimationController<>("movement", 0, this::movementPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));

		data.add(
				new TransitionAnimationController<>("procedure", 0, this::procedurePredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
	}

	/**
	 * This set is shared by all instances and safe across threads, so each unknown effect string
	 * is logged once per run rather than on every keyframe.
	 */
	private static final java.util.Set<String> UNKNOWN_PARTICLE_EFFECTS = java.util.concurrent.ConcurrentHashMap.newKeySet();

	private void spawnKeyframeParticle(KeyFrameEvent<ButterflyBewitcherEntity, ParticleKeyframeData> event) {
		String effect = event.keyframeData().getEffect();
		// tryParse returns null instead of throwing on a malformed string, and that case falls to
		// the warning branch.
		Identifier id = Identifier.tryParse(effect);
		// Only plain particle types can be spawned without extra data. They appear at half the
		// entity's height with no velocity.
		if (id != null && BuiltInRegistries.PARTICLE_TYPE.getValue(id) instanceof SimpleParticleType particle) {
			this.level().addParticle(particle, this.getX(), this.getY() + (double) this.getBbHeight() * 0.5D, this.getZ(), 0.0D, 0.0D, 0.0D);
		} else if (UNKNOWN_PARTICLE_EFFECTS.add(effect)) {
			LanvirelMod.LOGGER.warn("Particle keyframe effect \"{}\" in ButterflyBewitcher animations is not a registered particle id, so nothing is spawned", effect);
		}
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}

	/**
	 * The dead target being counted, and how many server ticks it has been seen dead;
	 * clearInvalidAttackTarget resets both.
	 */
	private LivingEntity lastDeadAttackTarget;
	private int deadAttackTargetTicks;

	/**
	 * A targeted player who passes either check is dropped at once. A dead target is kept for up
	 * to three calls and cleared on the third. The counter is capped at 3, and it restarts
	 * whenever the dead target changes or the target is alive.
	 */
	private void clearInvalidAttackTarget() {
		LivingEntity target = this.getTarget();

		if (target instanceof Player player && (player.isCreative() || player.isSpectator())) {
			this.lastDeadAttackTarget = null;
			this.deadAttackTargetTicks = 0;
			this.setTarget(null);
			return;
		}

		// Example: the first call sees dead target A and counts 1, the second counts 2, and the
		// third counts 3 and clears it. If a different dead target B replaces A on the second
		// call, the count restarts at 1 for B.
		if (target != null && target.isDeadOrDying()) {
			if (target != this.lastDeadAttackTarget) {
				this.lastDeadAttackTarget = target;
				this.deadAttackTargetTicks = 0;
			}

			if (this.deadAttackTargetTicks < 3)
				++this.deadAttackTargetTicks;

			if (this.deadAttackTargetTicks >= 3)
				this.setTarget(null);
			return;
		}

		// When the target is alive or absent, the counting state is dropped so a later death
		// starts a fresh count.
		this.lastDeadAttackTarget = null;
		this.deadAttackTargetTicks = 0;
	}
}
