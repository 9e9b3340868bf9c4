/*
 * Defines a flying GeckoLib monster: the constructor installs a flying move control,
 * createNavigation supplies a flying path navigation, and aiStep together with the setNoGravity
 * override keeps gravity off. Its goals melee-attack at close reach and target bees, and also
 * players when HornetShinyProcedure allows it, while hurtServer, causeFallDamage and
 * checkFallDamage screen out potion, poison, fall and cactus harm. Each baseTick first drops
 * creative, spectator or three-tick-dead targets on the server, then runs the vanilla tick,
 * HornetTickProcedure and a dimension refresh. Animation runs through movement, attacking and
 * procedure controllers that share animationprocedure: setAnimation and setControllerAnimation
 * write it together with the synced ANIMATION value, and procedurePredicate plays a request once
 * before handing control back to movement. A configured preview replaces all three controllers.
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
import net.lanvirel.procedures.HornetHarbingerOnInitialEntitySpawnProcedure;
import net.lanvirel.procedures.HornetShinyProcedure;
import net.lanvirel.procedures.HornetTickProcedure;
import net.lanvirel.procedures.LanvirelSpawnConfigSurfaceProcedure;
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
import net.minecraft.world.entity.ai.goal.FollowMobGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.RandomSwimmingGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.animal.bee.Bee;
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
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

public class HornetHarbingerEntity extends Monster implements GeckoPreviewEntity,
		GeoEntity,
		IdleAnimationAccess {
	@Override
	public String geckoIdleAnimationName() {
		return "animation.hornet.idle";
	}

	/**
	 * Chooses play-and-hold over looping for the preview controller, and is read each time its
	 * lambda runs.
	 */
	private boolean geckoPreviewOneShot;

	@Override
	public void geckoSetPreviewOneShot(boolean oneShot) {
		this.geckoPreviewOneShot = oneShot;
	}

	/**
	 * Null means no preview. Active and static are decided once in registerControllers; after
	 * that, the preview lambda still reads the current name on every call.
	 */
	private String geckoPreviewAnimation = null;
	/**
	 * Only stored here and handed back by geckoPreviewScale in this class.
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
		// Null is stored as "" so the preview still counts as active but static. Only a null field
		// means no preview.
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

	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.defineId(
			HornetHarbingerEntity.class, EntityDataSerializers.BOOLEAN);
	/**
	 * Mirrors animationprocedure for syncing and saving. Its default "undefined" is one of the
	 * values setAnimation turns into "empty".
	 */
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.defineId(
			HornetHarbingerEntity.class, EntityDataSerializers.STRING);
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.defineId(
			HornetHarbingerEntity.class, EntityDataSerializers.STRING);
	/**
	 * Defaults to 1 and is saved and loaded under "Datarandomsize"; this class only stores it.
	 */
	public static final EntityDataAccessor<Integer> DATA_randomsize = SynchedEntityData.defineId(
			HornetHarbingerEntity.class, EntityDataSerializers.INT);
	/**
	 * Defaults to false and is saved and loaded under "Datashiny".
	 */
	public static final EntityDataAccessor<Boolean> DATA_shiny = SynchedEntityData.defineId(
			HornetHarbingerEntity.class, EntityDataSerializers.BOOLEAN);

	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	/**
	 * Set by attackingPredicate when a swing begins. lastSwing holds the game time of that moment,
	 * and the window closes 7 ticks later.
	 */
	private boolean swinging;
	private long lastSwing;
	/**
	 * Holds the name the procedure controller plays, or "empty" for none. setAnimation writes the
	 * same name into ANIMATION, but when procedurePredicate clears this field to "empty" it does
	 * not touch ANIMATION.
	 */
	public String animationprocedure = "empty";

	// === Ultimate animation state parity helpers ===
	private boolean ultimateAnimationMoving(boolean moving) {
		// Passes canFly as false, so only the horizontal step since the previous tick, taken from
		// xo and zo, decides.
		return ultimateActualMotion(moving, this.getX() - this.xo, this.getY() - this.yo, this.getZ() - this.zo, false);
	}

	/**
	 * Counts as moving only when the squared step exceeds 1.0E-6, i.e. about 0.001 blocks per
	 * tick. With dx 0.0008 and dz 0.0006 the sum is exactly 1.0E-6, so that step is not movement.
	 * Non-finite deltas count as still, and vertical motion is ignored unless canFly is true.
	 */
	private static boolean ultimateActualMotion(boolean moving, double dx, double dy, double dz, boolean canFly) {
		return Double.isFinite(dx) && Double.isFinite(dy) && Double.isFinite(dz)
				&& dx * dx + dz * dz + (canFly ? dy * dy : 0.0) > 1.0E-6;
	}

	public HornetHarbingerEntity(EntityType<HornetHarbingerEntity> type, Level world) {
		super(type, world);
		xpReward = 10;
		setNoAi(false);
		// Uses the vanilla flying control with a turn limit of 10 and hovering in place enabled;
		// createNavigation supplies the matching flying path navigation.
		this.moveControl = new FlyingMoveControl(this, 10, true);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(SHOOT, false);
		builder.define(ANIMATION, "undefined");
		builder.define(TEXTURE, "hornetharbinger");
		builder.define(DATA_randomsize, 1);
		builder.define(DATA_shiny, false);
	}

	public void setTexture(String texture) {
		this.entityData.set(TEXTURE, texture);
	}

	public String getTexture() {
		return this.entityData.get(TEXTURE);
	}


	@Override
	protected PathNavigation createNavigation(Level world) {
		return new FlyingPathNavigation(this, world);
	}

	@Override
	protected void registerGoals() {
		super.registerGoals();
		// Lower numbers take precedence in the goal selector. The speed modifier is 1.2, and false
		// means the goal does not keep chasing a target it has lost sight of.
		this.goalSelector.addGoal(1, new MeleeAttackGoal(this, 1.2, false) {
			@Override
			protected boolean canPerformAttack(LivingEntity entity) {
				// Reach is the squared own width plus the target's width. A width of 0.8 against a
				// target of 0.6 gives 0.64 + 0.6 = 1.24.
				return this.isTimeToAttack() && this.mob.distanceToSqr(entity) < (this.mob.getBbWidth() * this.mob.getBbWidth() + entity.getBbWidth()) && this.mob.getSensing().hasLineOfSight(entity);
			}
		});
		// setAlertOthers makes a hornet that is hit also call nearby mobs of its type onto the
		// attacker.
		this.targetSelector.addGoal(2, new HurtByTargetGoal(this).setAlertOthers());
		// Targets bees with no line-of-sight or reachability requirement, since both flags are
		// false.
		this.targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(this, Bee.class, false, false));
		// Players are only chosen or kept as targets while HornetShinyProcedure returns true for
		// this hornet.
		this.targetSelector.addGoal(4, new NearestAttackableTargetGoal<>(this, Player.class, false, false) {
			@Override
			public boolean canUse() {
				double x = HornetHarbingerEntity.this.getX();
				double y = HornetHarbingerEntity.this.getY();
				double z = HornetHarbingerEntity.this.getZ();
				Entity entity = HornetHarbingerEntity.this;
				Level world = HornetHarbingerEntity.this.level();
				// super.canUse runs first, so the procedure is called only after a player
				// candidate has been found.
				return super.canUse() && HornetShinyProcedure.execute(entity);
			}

			@Override
			public boolean canContinueToUse() {
				double x = HornetHarbingerEntity.this.getX();
				double y = HornetHarbingerEntity.this.getY();
				double z = HornetHarbingerEntity.this.getZ();
				Entity entity = HornetHarbingerEntity.this;
				Level world = HornetHarbingerEntity.this.level();
				return super.canContinueToUse() && HornetShinyProcedure.execute(entity);
			}
		});
		// Uses speed 0.8, and interval 20 controls how often a stroll is tried.
		this.goalSelector.addGoal(5, new RandomStrollGoal(this, 0.8, 20) {
			@Override
			protected Vec3 getPosition() {
				// Each axis is offset by up to 16 blocks either way, vertical included, because
				// the float is mapped from [0, 1) to [-1, 1).
				RandomSource random = HornetHarbingerEntity.this.getRandom();
				double dir_x = HornetHarbingerEntity.this.getX()
						+ ((random.nextFloat() * 2 - 1) * 16);
				double dir_y = HornetHarbingerEntity.this.getY()
						+ ((random.nextFloat() * 2 - 1) * 16);
				double dir_z = HornetHarbingerEntity.this.getZ()
						+ ((random.nextFloat() * 2 - 1) * 16);
				return new Vec3(dir_x, dir_y, dir_z);
			}
		});
		// Passes speed 1, a stop distance of 50 and a search area of 50.
		this.goalSelector.addGoal(6, new FollowMobGoal(this, 1, 50, 50));
		this.goalSelector.addGoal(7, new FloatGoal(this));
		// Tries a random swim on interval 40, and only in water.
		this.goalSelector.addGoal(8, new RandomSwimmingGoal(this, 1, 40));
		this.goalSelector.addGoal(9, new RandomLookAroundGoal(this));
	}


	@Override
	public SoundEvent getHurtSound(DamageSource ds) {
		// Hurt and death share the same sound id, which is looked up in the sound registry on
		// every call.
		return BuiltInRegistries.SOUND_EVENT
				.getValue(Identifier.parse("lanvirel:creepy_arthropod_tiny"));
	}

	@Override
	public SoundEvent getDeathSound() {
		return BuiltInRegistries.SOUND_EVENT
				.getValue(Identifier.parse("lanvirel:creepy_arthropod_tiny"));
	}

	@Override
	public boolean causeFallDamage(double l, float d, DamageSource source) {
		return false;
	}

	@Override
	public boolean hurtServer(ServerLevel level, DamageSource damagesource, float amount) {
		// Damage from thrown potions, lingering clouds and the two listed damage types is ignored
		// entirely. Anything else goes to super.
		if (damagesource.getDirectEntity() instanceof AbstractThrownPotion || damagesource.getDirectEntity() instanceof AreaEffectCloud || damagesource.typeHolder().is(NeoForgeMod.POISON_DAMAGE)) {
			return false;
		}
		// Fall and cactus damage are refused here too; returning false means no damage is taken.
		if (damagesource.is(DamageTypes.FALL)) {
			return false;
		}
		if (damagesource.is(DamageTypes.CACTUS)) {
			return false;
		}
		return super.hurtServer(level, damagesource, amount);
	}

	@Override
	public SpawnGroupData finalizeSpawn(ServerLevelAccessor world, DifficultyInstance difficulty, EntitySpawnReason reason, @Nullable SpawnGroupData livingdata) {
		SpawnGroupData retval = super.finalizeSpawn(world, difficulty, reason, livingdata);
		// Runs after super so the procedure sees the finished spawn setup. The value from super is
		// returned unchanged.
		HornetHarbingerOnInitialEntitySpawnProcedure.execute(world, this.getX(), this.getY(), this.getZ(),
				this);
		return retval;
	}

	@Override
	public void addAdditionalSaveData(ValueOutput compound) {
		super.addAdditionalSaveData(compound);
		compound.putString("Texture", this.getTexture());
		compound.putInt("Datarandomsize", (this.entityData.get(DATA_randomsize)));
		compound.putBoolean("Datashiny", (this.entityData.get(DATA_shiny)));
		compound.putString("AnimationProcedure", (this.entityData.get(ANIMATION)));
	}

	@Override
	public void readAdditionalSaveData(ValueInput compound) {
		super.readAdditionalSaveData(compound);
		// Missing keys leave the values from defineSynchedData in place, so older saves load with defaults.
		this.setTexture(compound.getStringOr("Texture", this.getTexture()));
		this.entityData.set(ANIMATION, compound.getStringOr("AnimationProcedure", this.entityData.get(ANIMATION)));
		this.entityData.set(DATA_randomsize, compound.getIntOr("Datarandomsize", this.entityData.get(DATA_randomsize)));
		this.entityData.set(DATA_shiny, compound.getBooleanOr("Datashiny", this.entityData.get(DATA_shiny)));
	}

	@Override
	public void baseTick() {
		// Runs before super so the rest of this tick sees the cleared target.
		if (!this.level().isClientSide()) {
			this.clearInvalidAttackTarget();
		}

		super.baseTick();
		// Runs on both client and server every tick, after the vanilla tick, with the current
		// position.
		HornetTickProcedure.execute(this.level(), this.getX(), this.getY(), this.getZ(), this);
		// Recomputes the bounding box every tick, after the tick procedure, so any size change
		// made during this tick takes effect at once.
		this.refreshDimensions();
	}

	/**
	 * A base size of 1.0 wide by 0.5 tall becomes 0.8 by 0.4.
	 */
	@Override
	public EntityDimensions getDefaultDimensions(Pose p_33597_) {
		// All poses use 0.8 times the type's base size.
		return super.getDefaultDimensions(p_33597_).scale((float) 0.8);
	}

	/**
	 * Left empty, so landing does no fall-distance handling here. Together with causeFallDamage
	 * returning false and FALL being refused in hurtServer, falling never hurts.
	 */
	@Override
	protected void checkFallDamage(double y, boolean onGroundIn, BlockState state, BlockPos pos) {
	}

	@Override
	public void setNoGravity(boolean ignored) {
		// The argument is ignored and true is always passed. aiStep reapplies it after super each
		// step, so the flag stays set.
		super.setNoGravity(true);
	}

	@Override
	public void aiStep() {
		super.aiStep();
		this.setNoGravity(true);
	}

	public static void init(RegisterSpawnPlacementsEvent event) {
		// Registers an ON_GROUND placement on the MOTION_BLOCKING_NO_LEAVES heightmap. REPLACE
		// puts this predicate in place of any registered earlier for this type.
		event.register(LanvirelModEntities.HORNET_HARBINGER.get(), SpawnPlacementTypes.ON_GROUND,
				Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
				(entityType, world, reason, pos, random) -> {
					int x = pos.getX();
					int y = pos.getY();
					int z = pos.getZ();
					// The spawn check is delegated entirely to the surface config procedure at the
					// block position.
					return LanvirelSpawnConfigSurfaceProcedure.execute(world, x, y, z);
				}, RegisterSpawnPlacementsEvent.Operation.REPLACE);
	}

	/**
	 * FOLLOW_RANGE 70 also bounds how far the target goals search for bees and players. MAX_HEALTH
	 * 10 is five hearts.
	 */
	public static AttributeSupplier.Builder createAttributes() {
		AttributeSupplier.Builder builder = Mob.createMobAttributes();
		builder = builder.add(Attributes.MOVEMENT_SPEED, 0.15);
		builder = builder.add(Attributes.MAX_HEALTH, 10);
		builder = builder.add(Attributes.ARMOR, 1);
		builder = builder.add(Attributes.ATTACK_DAMAGE, 2);
		builder = builder.add(Attributes.FOLLOW_RANGE, 70);
		builder = builder.add(Attributes.FLYING_SPEED, 0.15);
		builder = builder.add(Attributes.STEP_HEIGHT, 0.6F);
		return builder;
	}

	/**
	 * Holds the requester that started the current procedure, or "" when it came from setAnimation
	 * directly or nothing has been requested.
	 */
	private String procedureControllerRequester = "";
	/**
	 * Holds the tick of the latest setAnimation request and backs the one-tick repeat window.
	 */
	private int lastAnimationRequestTick = Integer.MIN_VALUE;
	/**
	 * True from the start of a sting until attackingPredicate sees the controller finish it.
	 */
	private boolean attackAnimationPlaying;

	public void setAnimation(String animation) {
		// A direct call takes the procedure away from any controller requester.
		this.procedureControllerRequester = "";
		// Null, blank and "undefined" all mean no procedure. "undefined" is the synced default.
		if (animation == null || animation.isBlank() || "undefined".equals(animation)) {
			animation = "empty";
		}
		// A repeat of the current animation within one tick of the last request only refreshes the
		// timestamp. Requests at ticks 100 and 101 play once, but a request at tick 103 restarts
		// it. Integer.MIN_VALUE marks that nothing has been requested yet.
		if (animation.equals(this.animationprocedure)
				&& this.lastAnimationRequestTick != Integer.MIN_VALUE
				&& this.tickCount - this.lastAnimationRequestTick <= 1) {
			this.lastAnimationRequestTick = this.tickCount;
			return;
		}
		// prevAnim goes back to "empty" so procedurePredicate restarts the controller for this
		// request, even when the name is unchanged.
		this.lastAnimationRequestTick = this.tickCount;
		this.animationprocedure = animation;
		this.prevAnim = "empty";
		this.entityData.set(ANIMATION, animation);
	}

	public void applySyncedControllerAnimations() {
	}

	/**
	 * Any non-empty request replaces the current procedure whatever its owner and hands ownership
	 * to the caller. For example, if "a" starts "x", a clear from "b" is ignored, while a clear
	 * from "a" or from a blank requester goes through. "undefined" is not mapped here, but
	 * setAnimation maps it to "empty".
	 */
	public void setControllerAnimation(String requester, String animation) {
		if (animation == null || animation.isBlank()) {
			animation = "empty";
		}
		String resolvedRequester = requester == null ? "" : requester;
		switch (resolvedRequester) {
			default -> {
				// A blank or null requester may always clear. A named requester may clear only the
				// procedure it started.
				if ("empty".equals(animation)
						&& !resolvedRequester.isBlank()
						&& !resolvedRequester.equals(this.procedureControllerRequester)) {
					// Only the requester that started the current procedure may clear it.
					return;
				}
				this.setAnimation(animation);
				// Set after setAnimation, because setAnimation clears the owner.
				this.procedureControllerRequester = resolvedRequester;
			}
		}
	}

	/**
	 * Counts only the controller's own finished flag.
	 */
	private static boolean animationFinished(AnimationController<?> controller) {
		return controller.hasAnimationFinished();
	}

	private static void resetController(AnimationController<?> controller) {
		// Stopping and then forcing a reset makes a replay of the same animation start from its
		// first frame.
		controller.stop();
		controller.forceAnimationReset();
	}

	/**
	 * Maps loopMode to a loop type: LOOP repeats, HOLD stops on the last frame, and DEFAULT uses
	 * the loop setting stored in the animation.
	 */
	private void playAnimation(AnimationController<?> controller, String animation, String loopMode) {
		RawAnimation raw = switch (loopMode) {
			case "LOOP" -> RawAnimation.begin().thenLoop(animation);
			case "HOLD" -> RawAnimation.begin().thenPlayAndHold(animation);
			case "DEFAULT" -> RawAnimation.begin().thenPlay(animation);
			// Any unrecognised loop mode, including "PLAY_ONCE", plays once.
			default -> RawAnimation.begin().then(animation, LoopType.PLAY_ONCE);
		};
		controller.setAnimation(raw);
	}

	private PlayState movementPredicate(AnimationTest<HornetHarbingerEntity> event) {
		// While a procedure animation is set, the movement controller yields entirely.
		if (!this.animationprocedure.equals("empty")) {
			return PlayState.STOP;
		}
		// Checks run in order and the first match wins: death, water, sneaking, sprinting,
		// airborne, moving, then idle. A hornet sprinting in water therefore plays scurrying, not
		// grab.
		if (this.isDeadOrDying()) {
			this.playAnimation(event.controller(), "animation.hornet.death", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		if (this.isInWater()) {
			this.playAnimation(event.controller(), "animation.hornet.scurrying", "LOOP");
			return PlayState.CONTINUE;
		}
		if (this.isShiftKeyDown()) {
			this.playAnimation(event.controller(), "animation.hornet.scurrying", "LOOP");
			return PlayState.CONTINUE;
		}
		if (this.isSprinting()) {
			this.playAnimation(event.controller(), "animation.hornet.grab", "LOOP");
			return PlayState.CONTINUE;
		}
		// Checked before the motion test, so any time onGround is false, flying plays even when
		// still.
		if (this.onGround() == false) {
			this.playAnimation(event.controller(), "animation.hornet.flying", "LOOP");
			return PlayState.CONTINUE;
		}
		if (this.ultimateAnimationMoving(event.isMoving())) {
			this.playAnimation(event.controller(), "animation.hornet.flying", "LOOP");
			return PlayState.CONTINUE;
		}
		this.playAnimation(event.controller(), "animation.hornet.idle", "LOOP");
		return PlayState.CONTINUE;
	}

	private PlayState attackingPredicate(AnimationTest<HornetHarbingerEntity> event) {
		// A swing opens a 7-game-tick window. The sting starts once per window and is not cut off
		// by a new swing until it finishes.
		if (this.getAttackAnim(event.renderState().getPartialTick()) > 0f && !this.swinging) {
			// Latches once per swing: getAttackAnim above zero at this partial tick opens the
			// window, and lastSwing records when it opened.
			this.swinging = true;
			this.lastSwing = this.level().getGameTime();
		}
		// A swing seen at game time 100 keeps the window open through 106; at 107, swinging turns
		// false.
		if (this.swinging && this.lastSwing + 7L <= this.level().getGameTime()) {
			this.swinging = false;
		}
		if (this.attackAnimationPlaying && !animationFinished(event.controller())) {
			return PlayState.CONTINUE;
		}
		else if (this.attackAnimationPlaying) {
			// Resetting after the sting ends lets the next one start from its first frame.
			this.attackAnimationPlaying = false;
			resetController(event.controller());
		}
		if (this.swinging) {
			this.attackAnimationPlaying = true;
			resetController(event.controller());
			this.playAnimation(event.controller(), "animation.hornet.sting", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		return PlayState.STOP;
	}

	private String prevAnim = "empty";

	private PlayState procedurePredicate(AnimationTest<HornetHarbingerEntity> event) {
		String requested = this.animationprocedure;
		if (requested.equals("empty")) {
			this.prevAnim = "empty";
			// Resetting on "empty" means the next request starts on a clean controller.
			resetController(event.controller());
			return PlayState.STOP;
		}
		// A new name resets the controller and plays it once. When it finishes, animationprocedure
		// falls back to "empty", which hands control back to movementPredicate.
		if (!requested.equals(this.prevAnim)) {
			resetController(event.controller());
			// DEFAULT follows the loop setting stored in the requested animation itself.
			this.playAnimation(event.controller(), requested, "DEFAULT");
			this.prevAnim = requested;
			return PlayState.CONTINUE;
		}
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
		++this.deathTime;
		// The entity is removed on the 20th death tick. The counter keeps rising if called again,
		// so == fires only once.
		if (this.deathTime == 20) {
			this.remove(Entity.RemovalReason.KILLED);
		}
	}

	public String getSyncedAnimation() {
		return this.entityData.get(ANIMATION);
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		// A preview replaces the normal controllers. A static preview registers none at all.
		if (this.geckoPreviewActive()) {
			if (!this.geckoPreviewStatic()) {
				data.add(new TransitionAnimationController<>("preview", 0, event -> event.setAndContinue(
						geckoPreviewOneShot
						? RawAnimation.begin().thenPlayAndHold(this.geckoPreviewAnimation)
						: RawAnimation.begin().thenLoop(this.geckoPreviewAnimation))));
			}
			return;
		}
		// All three controllers send particle keyframes to spawnKeyframeParticle, and each
		// evaluates its own predicate independently.
		data.add(new TransitionAnimationController<>("movement", 5, this::movementPredicate)
				.setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new TransitionAnimationController<>("attacking", 5, this::attackingPredicate)
				.setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new TransitionAnimationController<>("procedure", 5, this::procedurePredicate)
				.setParticleKeyframeHandler(this::spawnKeyframeParticle));
	}

	/**
	 * Shared by all instances and concurrent, so each unknown effect name is logged once per run.
	 */
	private static final Set<String> UNKNOWN_PARTICLE_EFFECTS =
			ConcurrentHashMap.newKeySet();

	/**
	 * Holds the dead target seen on earlier ticks; reference identity decides whether the dead
	 * target has changed.
	 */
	private LivingEntity lastDeadAttackTarget;

	/**
	 * Counts the consecutive ticks that target has been dead, capped at 3.
	 */
	private int deadAttackTargetTicks;

	private void spawnKeyframeParticle(KeyFrameEvent<HornetHarbingerEntity, ParticleKeyframeData> event) {
		String effect = event.keyframeData().getEffect();
		Identifier id = Identifier.tryParse(effect);
		// Unparseable ids and particle types that are not SimpleParticleType both fall to the
		// warning branch. Particles spawn at half the entity's height.
		if (id != null
				&& BuiltInRegistries.PARTICLE_TYPE.getValue(id) instanceof SimpleParticleType particle) {
			// Each particle is spawned with zero velocity.
			this.level().addParticle(particle, this.getX(), this.getY() + this.getBbHeight() * 0.5D,
					this.getZ(), 0.0D, 0.0D, 0.0D);
		} else if (UNKNOWN_PARTICLE_EFFECTS.add(effect)) {
			LanvirelMod.LOGGER.warn(
					"Particle keyframe effect \"{}\" in HornetHarbinger animations is not a registered particle id, so nothing is spawned",
					effect);
		}
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}

	private void clearInvalidAttackTarget() {
		LivingEntity target = this.getTarget();
		// For players matching isCreative or isSpectator, the target is dropped at once.
		if (target instanceof Player player && (player.isCreative() || player.isSpectator())) {
			this.lastDeadAttackTarget = null;
			this.deadAttackTargetTicks = 0;
			this.setTarget(null);
			return;
		}
		// A dead target is kept for 3 consecutive ticks, then cleared. The counter stops at 3 and
		// restarts when the dead target changes.
		if (target != null && target.isDeadOrDying()) {
			if (target != this.lastDeadAttackTarget) {
				this.lastDeadAttackTarget = target;
				this.deadAttackTargetTicks = 0;
			}
			// A target that dies at tick 50 reaches counts 1, 2 and 3 on ticks 50, 51 and 52, and
			// is cleared on tick 52.
			if (this.deadAttackTargetTicks < 3) {
				this.deadAttackTargetTicks++;
			}
			if (this.deadAttackTargetTicks >= 3) {
				this.setTarget(null);
			}
			return;
		}
		// Any live or absent target resets the dead-target tracking.
		this.lastDeadAttackTarget = null;
		this.deadAttackTargetTicks = 0;
	}
}
