/*
 * Defines a small flying hostile mob. Its server AI steers a flying move control at a target's
 * eyes, strolls to random points in a 16-block cube, ignores fall and cactus damage, and keeps
 * gravity forced off. Texture, a random-size integer and an animation name are synced entity data
 * and are saved to the entity tag. Animation requests arrive through setControllerAnimation and
 * setAnimation, which write animationprocedure. The single GeckoLib controller reads that field
 * every frame through orderedRules_movement, which fills nine ordered rules and lets
 * RulePlaybackState pick and restart clips. A rendering yaw smoother and a per-tick check of the
 * two blocks below feed the visuals, and dead, creative or spectator targets are dropped before
 * each server tick.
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

import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import javax.annotation.Nullable;

import net.lanvirel.LanvirelMod;
import net.lanvirel.client.animation.TransitionAnimationController;
import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.procedures.BloodWormOnInitialEntitySpawnProcedure;
import net.lanvirel.procedures.LanviRelSpawnConfigProcedure;
import net.lanvirel.procedures.LocustTickProcedure;
import net.minecraft.core.BlockPos;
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
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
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
import net.minecraft.world.entity.ai.goal.BreathAirGoal;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.FollowMobGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.DungeonHooks;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

/**
 * GeckoPreviewEntity supplies the preview hooks below, and GeoEntity requires registerControllers
 * and getAnimatableInstanceCache, which both appear further down.
 */
public class LocustLandscourgeEntity extends Monster implements GeckoPreviewEntity, GeoEntity, IdleAnimationAccess {
	/**
	 * When true, the preview controller plays the configured clip once and holds its last frame
	 * instead of looping it.
	 */
	private boolean geckoPreviewOneShot;
	@Override public String geckoIdleAnimationName() { return "animation.locust.idle"; }
	@Override public void geckoSetPreviewOneShot(boolean once) { this.geckoPreviewOneShot = once; }
	/**
	 * registerControllers reads this to choose between the preview controller and the normal
	 * movement controller.
	 */
	private String geckoPreviewAnimation = null;
	private float geckoPreviewScale = 1.0F;
	@Override public void geckoSetPreviewScale(float scale) { this.geckoPreviewScale = scale; }
	public float geckoPreviewScale() { return this.geckoPreviewScale; }
	/**
	 * Null is stored as "", which marks a static preview. A null field means preview is off.
	 */
	@Override public void geckoPreviewConfigure(String animation) { this.geckoPreviewAnimation = animation == null ? "" : animation; }
	@Override public boolean geckoPreviewActive() { return this.geckoPreviewAnimation != null; }
	@Override public boolean geckoPreviewStatic() { return "".equals(this.geckoPreviewAnimation); }
	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.defineId(LocustLandscourgeEntity.class, EntityDataSerializers.BOOLEAN);
	/**
	 * Holds the last name accepted by setAnimation. Only this synced value is saved and restored,
	 * not animationprocedure.
	 */
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.defineId(LocustLandscourgeEntity.class, EntityDataSerializers.STRING);
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.defineId(LocustLandscourgeEntity.class, EntityDataSerializers.STRING);
	/**
	 * Defaults to 1 and is stored under Datarandomsize; this class only saves and restores it.
	 */
	public static final EntityDataAccessor<Integer> DATA_randomsize = SynchedEntityData.defineId(LocustLandscourgeEntity.class, EntityDataSerializers.INT);
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	/**
	 * Latched attack-swing flag, with lastSwing holding the game time it latched. Both are set
	 * from the rendering-side attack animation value and drive rule 2.
	 */
	private boolean swinging;
	private long lastSwing;
	/**
	 * Clip requested by procedures, "empty" when there is none. Rule 1 matches whenever it differs
	 * from "empty", and the movement controller sets it back to "empty" once the clip is consumed.
	 */
	public String animationprocedure = "empty";

	private boolean ultimateAnimationMoving(boolean reported) {
		// Uses the previous and current positions, so this measures the last tick's step, with
		// climbing always false.
		return ultimateActualMotion(reported, this.getX() - this.xo, this.getY() - this.yo, this.getZ() - this.zo, false);
	}

	private static boolean ultimateActualMotion(boolean reported, double dx, double dy, double dz, boolean climbing) {
		// Non-finite deltas count as not moving. Movement at or below 0.000001 squared, which is
		// 0.001 blocks per tick, counts as standing still. dy counts only when climbing.
		if (!Double.isFinite(dx) || !Double.isFinite(dy) || !Double.isFinite(dz)) return false;
		double movement = dx * dx + dz * dz + (climbing ? dy * dy : 0.0);
		// Example: dx and dz of 0.0008 each give 0.00000128, which counts as moving; 0.0005 each
		// gives 0.0000005, which does not.
		if (movement <= 0.000001) return false;
		return true;
	}

	public LocustLandscourgeEntity(EntityType<LocustLandscourgeEntity> type, Level world) {
		super(type, world);
		xpReward = 1;
		setNoAi(false);
		// Receives a maximum turn argument of 10 and the hover flag. It pairs with the flying
		// navigation from createNavigation, so both path planning and steering work in three
		// dimensions.
		this.moveControl = new FlyingMoveControl(this, 10, true);
	}

	/**
	 * Sets the defaults that every entityData read in this class depends on. ANIMATION starts as
	 * "undefined", which setAnimation would turn into "empty".
	 */
	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(SHOOT, false);
		builder.define(ANIMATION, "undefined");
		builder.define(TEXTURE, "locust_landscourge");
		builder.define(DATA_randomsize, 1);
	}

	/**
	 * When called on the server, the new name reaches clients through entity data sync and is
	 * saved under Texture.
	 */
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
		// Starts while there is a target and hasWanted is false. Continues while hasWanted is true
		// and the target passes isAlive. Each tick it hits on bounding-box overlap, and otherwise
		// re-aims only while dist is below 16.
		this.goalSelector.addGoal(1, new Goal() {
			{
				this.setFlags(EnumSet.of(Goal.Flag.MOVE));
			}

			@Override
			public boolean canUse() {
				if (LocustLandscourgeEntity.this.getTarget() != null && !LocustLandscourgeEntity.this.getMoveControl().hasWanted()) {
					return true;
				} else {
					return false;
				}
			}

			@Override
			public boolean canContinueToUse() {
				return LocustLandscourgeEntity.this.getMoveControl().hasWanted() && LocustLandscourgeEntity.this.getTarget() != null && LocustLandscourgeEntity.this.getTarget().isAlive();
			}

			@Override
			public void start() {
				// The wanted position set here makes hasWanted true, which canContinueToUse needs
				// in order to keep the goal running.
				LivingEntity entity = LocustLandscourgeEntity.this.getTarget();
				Vec3 vec3d = entity.getEyePosition(1);
				LocustLandscourgeEntity.this.moveControl.setWantedPosition(vec3d.x, vec3d.y, vec3d.z, 1.0);
			}

			@Override
			public void tick() {
				LivingEntity entity = LocustLandscourgeEntity.this.getTarget();
				if (LocustLandscourgeEntity.this.getBoundingBox().intersects(entity.getBoundingBox())) {
					// Goals tick in the server AI step, which is why the level can be cast to
					// ServerLevel here.
					LocustLandscourgeEntity.this.doHurtTarget((ServerLevel) LocustLandscourgeEntity.this.level(), entity);
				} else {
					double dist = LocustLandscourgeEntity.this.distanceToSqr(entity);
					// dist is a squared distance, so 16 means within 4 blocks. Farther away, the
					// wanted position set earlier stays in place until the move control stops
					// wanting it, which ends the goal; canUse can then start it again aimed at the
					// target's current eyes.
					if (dist < 16) {
						Vec3 vec3d = entity.getEyePosition(1);
						LocustLandscourgeEntity.this.moveControl.setWantedPosition(vec3d.x, vec3d.y, vec3d.z, 1.0);
					}
				}
			}
		});
		// This is the only target goal registered here, so a target comes from something hurting
		// this mob. Without a target, the chase goal at priority 1 never starts.
		this.targetSelector.addGoal(2, new HurtByTargetGoal(this));
		// getPosition is replaced, so a stroll may pick any point up to 16 blocks away on each
		// axis, above and below included. Example: random floats 0.75, 0.5 and 0.0 from x 100, y
		// 64, z 0 give 108, 64 and -16.
		this.goalSelector.addGoal(3, new RandomStrollGoal(this, 1.3, 20) {
			@Override
			protected Vec3 getPosition() {
				RandomSource random = LocustLandscourgeEntity.this.getRandom();
				double dir_x = LocustLandscourgeEntity.this.getX() + ((random.nextFloat() * 2 - 1) * 16);
				double dir_y = LocustLandscourgeEntity.this.getY() + ((random.nextFloat() * 2 - 1) * 16);
				double dir_z = LocustLandscourgeEntity.this.getZ() + ((random.nextFloat() * 2 - 1) * 16);
				return new Vec3(dir_x, dir_y, dir_z);
			}
		});
		this.goalSelector.addGoal(4, new FollowMobGoal(this, (float) 1, (float) 50, (float) 50));
		this.goalSelector.addGoal(5, new BreathAirGoal(this));
		this.goalSelector.addGoal(6, new FloatGoal(this));
		this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
	}


	@Override
	public SoundEvent getAmbientSound() {
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("lanvirel:hornetbuzzlong"));
	}

	@Override
	public SoundEvent getHurtSound(DamageSource ds) {
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("entity.generic.hurt"));
	}

	@Override
	public SoundEvent getDeathSound() {
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("lanvirel:creepy_arthropod_tiny"));
	}

	/**
	 * Applies nothing and returns false. checkFallDamage also does nothing and hurtServer refuses
	 * FALL damage, so no path here lets falling hurt this mob.
	 */
	@Override
	public boolean causeFallDamage(double l, float d, DamageSource source) {
		return false;
	}

	/**
	 * Damage of these two types is refused with false before the parent runs. All other damage
	 * passes through unchanged.
	 */
	@Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
		if (source.is(DamageTypes.FALL))
			return false;
		if (source.is(DamageTypes.CACTUS))
			return false;
		return super.hurtServer(level, source, amount);
	}

	@Override
	@Nullable
	public SpawnGroupData finalizeSpawn(ServerLevelAccessor world, DifficultyInstance difficulty, EntitySpawnReason reason, @Nullable SpawnGroupData livingdata) {
		// The parent's result is kept and returned after the procedure runs, so the procedure
		// cannot change the group data that is passed on.
		SpawnGroupData retval = super.finalizeSpawn(world, difficulty, reason, livingdata);
		BloodWormOnInitialEntitySpawnProcedure.execute(world, this);
		return retval;
	}

	/**
	 * The animation key stores the synced name. On reading, each key is applied only if present,
	 * so a tag without it keeps the defaults.
	 */
	@Override
	public void addAdditionalSaveData(ValueOutput compound) {
		super.addAdditionalSaveData(compound);
		compound.putString("Texture", this.getTexture());
		compound.putInt("Datarandomsize", this.entityData.get(DATA_randomsize));
		// The synced value is written here, while animationprocedure is not saved and starts again
		// at "empty" after loading.
		compound.putString("AnimationProcedure", this.entityData.get(ANIMATION));
	}

	@Override
	public void readAdditionalSaveData(ValueInput compound) {
		super.readAdditionalSaveData(compound);
		this.setTexture(compound.getStringOr("Texture", this.getTexture()));
		this.entityData.set(ANIMATION, compound.getStringOr("AnimationProcedure", this.entityData.get(ANIMATION)));
		this.entityData.set(DATA_randomsize, compound.getIntOr("Datarandomsize", this.entityData.get(DATA_randomsize)));
	}

	/**
	 * Targets are checked before the parent tick and client animation state is refreshed after it.
	 * The tick procedure then runs on both sides.
	 */
	@Override
	public void baseTick() {
		if (!this.level().isClientSide())
			this.clearInvalidAttackTarget();
		super.baseTick();
		LocustTickProcedure.execute(this.level(), this.getX(), this.getY(), this.getZ(), this);
		// Recomputes the bounding box every tick from getDefaultDimensions.
		this.refreshDimensions();
	}

	/**
	 * Every pose uses the parent size scaled by 0.6.
	 */
	@Override
	public EntityDimensions getDefaultDimensions(Pose pose) {
		return super.getDefaultDimensions(pose).scale((float) 0.6);
	}

	@Override
	protected void checkFallDamage(double y, boolean onGroundIn, BlockState state, BlockPos pos) {
		return;
	}

	/**
	 * The argument is ignored and true is always passed, so callers cannot switch this flag off.
	 * aiStep re-asserts it on every call.
	 */
	@Override
	public void setNoGravity(boolean ignored) {
		super.setNoGravity(true);
	}

	@Override
	public void aiStep() {
		super.aiStep();
		this.setNoGravity(true);
	}

	/**
	 * The spawn check passes the block coordinates to LanviRelSpawnConfigProcedure. The entity is
	 * also added as a dungeon mob with weight 180.
	 */
	public static void init(RegisterSpawnPlacementsEvent event) {
		// Uses ON_GROUND placement and the heightmap that ignores leaves. REPLACE drops any
		// predicate registered earlier for this type, so only the procedure decides whether a
		// spawn may happen.
		event.register(LanvirelModEntities.LOCUST_LANDSCOURGE.get(), SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (entityType, world, reason, pos, random) -> {
			int x = pos.getX();
			int y = pos.getY();
			int z = pos.getZ();
			return LanviRelSpawnConfigProcedure.execute(world, x, y, z);
		}, RegisterSpawnPlacementsEvent.Operation.REPLACE);
		DungeonHooks.addDungeonMob(LanvirelModEntities.LOCUST_LANDSCOURGE.get(), 180);
	}

	public static AttributeSupplier.Builder createAttributes() {
		// These values are added on top of the base mob attributes. FLYING_SPEED is the speed
		// FlyingMoveControl uses while airborne, and FOLLOW_RANGE 10 limits target tracking and
		// path search.
		AttributeSupplier.Builder builder = Mob.createMobAttributes();
		builder = builder.add(Attributes.MOVEMENT_SPEED, 0.15);
		builder = builder.add(Attributes.MAX_HEALTH, 8);
		builder = builder.add(Attributes.ARMOR, 1);
		builder = builder.add(Attributes.ATTACK_DAMAGE, 1);
		builder = builder.add(Attributes.FOLLOW_RANGE, 10);
		builder = builder.add(Attributes.FLYING_SPEED, 0.15);
		builder = builder.add(Attributes.STEP_HEIGHT, 0.6);
		return builder;
	}

	/** Picks the first matching rule in order, skipping play-once clips that already finished while still matched. */
	static final class RulePlaybackState {
		/**
		 * active is the rule now playing, and completed is the rule whose play-once clip finished
		 * during the last choose call; -1 means none.
		 */
		int active = -1, completed = -1;
		/**
		 * The key the active rule was started with. A rule whose key changes while it stays
		 * active, such as rule 1 with a new procedure name, therefore counts as changed.
		 */
		String activeKey = "";
		/**
		 * Per rule, the key of a finished play-once clip that must not restart while the rule
		 * keeps matching; null when no key is blocked.
		 */
		String[] consumed;
		/**
		 * Tells the caller to reset the controller and start the selected clip.
		 */
		boolean changed;
		/**
		 * Per rule. When true, a finished play-once clip is not consumed and restarts while the
		 * rule still matches.
		 */
		final boolean[] repeatWhenMatched;
		RulePlaybackState(int count) { this(count, new boolean[count]); }
		RulePlaybackState(int count, boolean[] repeatWhenMatched) {
			this.consumed = new String[count]; this.repeatWhenMatched = repeatWhenMatched;
		}
		/**
		 * Expects matches, keys, modes and finish to be as long as the count given to the
		 * constructor. Returns the index to play, or -1 when nothing qualifies. completed and
		 * changed are reset on every call, so they describe only this call.
		 */
		int choose(boolean[] matches, String[] keys, String[] modes, boolean[] finish, boolean finished) {
			completed = -1;
			changed = false;
			// A rule that stops matching forgets its consumed key, so its play-once clip can play
			// again the next time the rule matches.
			for (int i = 0; i < matches.length; i++) if (!matches[i]) consumed[i] = null;
			// A play-once clip that just finished is consumed under the key it ran with, unless
			// its rule repeats while matched. Either way it is reported in completed.
			if (active >= 0 && "PLAY_ONCE".equals(modes[active]) && finished) {
				if (!repeatWhenMatched[active]) consumed[active] = activeKey;
				completed = active;
			} else if (active >= 0 && "PLAY_ONCE".equals(modes[active]) && finish[active]) return active;
			int selected = -1;
			for (int i = 0; i < matches.length; i++)
				if (matches[i] && keys[i] != null && !keys[i].isBlank() && (!"PLAY_ONCE".equals(modes[i]) || !keys[i].equals(consumed[i]))) { selected = i; break; }
			String key = selected < 0 ? "" : keys[selected];
			// A repeatable play-once rule that completed and is picked again counts as changed,
			// which makes the caller restart the clip. Example: rule 2 finishes while still
			// matched, so completed is 2, selected is 2 and changed is true.
			changed = selected != active || !key.equals(activeKey) || (selected >= 0 && selected == completed && repeatWhenMatched[selected]);
			active = selected; activeKey = key; return active;
		}
	}

	/**
	 * The controller name that last set a clip through setControllerAnimation. setAnimation clears
	 * it, so a direct setAnimation call leaves no owner.
	 */
	private String procedureControllerRequester = "";

	/**
	 * The tick of the last setAnimation call. Integer.MIN_VALUE until the first call, which keeps
	 * the first request from being treated as a repeat.
	 */
	private int lastAnimationRequestTick = Integer.MIN_VALUE;


	/**
	 * Null, blank and "undefined" all become "empty". A repeat of the current name within one tick
	 * of the previous request only refreshes the timestamp, so a caller that requests the same
	 * clip every tick starts it once.
	 */
	public void setAnimation(String animation) {
		procedureControllerRequester = "";
		if (animation == null || animation.isBlank() || animation.equals("undefined"))
			animation = "empty";
		// Example: the same name at ticks 10 and 11 only moves the timestamp to 11. At ticks 10
		// and 12 the gap is 2, so the name, prevAnim and the synced data are written again.
		if (animation.equals(animationprocedure) && lastAnimationRequestTick != Integer.MIN_VALUE && this.tickCount - lastAnimationRequestTick <= 1) {
			lastAnimationRequestTick = this.tickCount;
			return;
		}
		lastAnimationRequestTick = this.tickCount;
		animationprocedure = animation;
		// Resetting prevAnim makes procedurePredicate, which compares the request against it,
		// treat this as a new request.
		prevAnim = "empty";
		this.entityData.set(ANIMATION, animation);
	}

	public void applySyncedControllerAnimations() {
	}

	public void setControllerAnimation(String controller, String animation) {
		if (animation == null || animation.isBlank()) animation = "empty";
		// The switch has only a default branch, so every controller name, null included, takes the
		// same path.
		switch (controller == null ? "" : controller) {
			default -> {
				// A named controller may clear the clip only if it owns the current one, so one
				// caller's "empty" cannot cancel another caller's request. A null or blank
				// controller always applies.
				if ("empty".equals(animation) && controller != null && !controller.isBlank() && !controller.equals(procedureControllerRequester)) return;
				setAnimation(animation);
				// Ownership is recorded after setAnimation because setAnimation clears it.
				procedureControllerRequester = controller == null ? "" : controller;
			}
		}
	}

	private static boolean animationFinished(AnimationController<?> controller) {
		return controller.hasAnimationFinished();
	}

	/**
	 * stop followed by forceAnimationReset discards the current clip and its progress, so the next
	 * setAnimation starts from the first frame.
	 */
	private static void resetController(AnimationController<?> controller) {
		controller.stop();
		controller.forceAnimationReset();
	}

	private void playAnimation(AnimationController<?> controller, String clip, String mode) {
		// Unknown modes, "PLAY_ONCE" among them, fall through to the default branch and play once.
		RawAnimation animation = switch (mode) {
			case "LOOP" -> RawAnimation.begin().thenLoop(clip);
			case "DEFAULT" -> RawAnimation.begin().thenPlay(clip);
			case "HOLD" -> RawAnimation.begin().thenPlayAndHold(clip);
			default -> RawAnimation.begin().then(clip, LoopType.PLAY_ONCE);
		};
		controller.setAnimation(animation);
	}

	/**
	 * Nine movement rules, indexed as in orderedRules_movement. Only rule 2, the attack clip,
	 * repeats while it stays matched.
	 */
	private final RulePlaybackState ruleState_movement = new RulePlaybackState(9,
			new boolean[] {false, false, true, false, false, false, false, false, false});
	/**
	 * Reused every frame instead of allocated. orderedRules_movement overwrites every slot before
	 * choose reads them.
	 */
	private final boolean[] ruleMatches_movement = new boolean[9];
	private final String[] ruleKeys_movement = new String[9];
	private static final String[] ruleModes_movement = {"LOOP", "PLAY_ONCE", "PLAY_ONCE", "PLAY_ONCE", "LOOP", "LOOP", "LOOP", "LOOP", "LOOP"};
	/**
	 * All false, so a running play-once clip is replaced whenever an earlier rule matches or its
	 * own rule stops matching.
	 */
	private static final boolean[] ruleFinish_movement = new boolean[] {false, false, false, false, false, false, false, false, false};
	private boolean attackAnimationPlaying;

	private PlayState orderedRules_movement(AnimationTest<LocustLandscourgeEntity> event) {
		final var entity = this;
		final var world = this.level();
		final double x = this.getX();
		final double y = this.getY();
		final double z = this.getZ();
		// The swing flag latches when the reading is above zero. It clears once 7 game-time ticks
		// have passed since it latched.
		if (entity.getAttackAnim(event.renderState().getPartialTick()) > 0f && !this.swinging) {
			this.swinging = true;
			this.lastSwing = world.getGameTime();
		}
		// Example: a swing latched at game time 100 is cleared on the first call at 107 or later.
		if (this.swinging && this.lastSwing + 7L <= world.getGameTime())
			this.swinging = false;
		// Read once before choose, so the attack rule and choose both judge the same finished
		// state.
		boolean finished = animationFinished(event.controller());
		// Rules are tested in index order and the first qualifying one plays. Rule 8 always
		// matches with a fixed key.
		boolean[] matches = ruleMatches_movement;
		// Rule 0 is first, so it outranks every later rule, procedure clip, attack and death
		// included, whenever the two blocks below are clear.
		matches[0] = (this.isHighFlightActive()); ruleKeys_movement[0] = ("animation.locust.flying");
		// The key is the procedure name itself, so a new name counts as a key change in choose and
		// restarts the clip.
		matches[1] = (!(this.animationprocedure.equals("empty"))); ruleKeys_movement[1] = (this.animationprocedure);
		// Once the attack clip is active it stays matched until the controller reports it
		// finished, so the 7-tick swing window closing does not cut it short.
		matches[2] = (ruleState_movement.active == 2 && !finished || this.swinging); ruleKeys_movement[2] = ("animation.locust.attack");
		matches[3] = (entity.isDeadOrDying()); ruleKeys_movement[3] = ("animation.locust.death");
		matches[4] = (entity.isInWater()); ruleKeys_movement[4] = ("animation.locust.scurrying");
		matches[5] = (entity.isShiftKeyDown()); ruleKeys_movement[5] = ("animation.locust.grab");
		matches[6] = (entity.isSprinting()); ruleKeys_movement[6] = ("animation.locust.scurrying");
		matches[7] = (this.ultimateAnimationMoving(event.isMoving())); ruleKeys_movement[7] = ("animation.locust.flying");
		matches[8] = (true); ruleKeys_movement[8] = ("animation.locust.idle");
		int selected = ruleState_movement.choose(matches, ruleKeys_movement, ruleModes_movement, ruleFinish_movement, finished);
		// A consumed procedure clip clears animationprocedure so rule 1 stops matching. Its
		// consumed key then resets, and the same name can be requested again later.
		if (ruleState_movement.completed == 1 && ruleKeys_movement[1].equals(ruleState_movement.consumed[1])) this.animationprocedure = "empty";
		if (selected < 0) { resetController(event.controller()); return PlayState.STOP; }
		// The controller is reset and given a new clip only when the choice changed. Otherwise the
		// running clip keeps its progress across frames.
		if (ruleState_movement.changed) { resetController(event.controller());
			playAnimation(event.controller(), ruleKeys_movement[selected], ruleModes_movement[selected]); }
		return PlayState.CONTINUE;
	}

	private PlayState movementPredicate(AnimationTest<LocustLandscourgeEntity> event) {
		final var entity = this;
		if (!this.animationprocedure.equals("empty")) {
			return PlayState.STOP;
		}
		if (entity.isDeadOrDying()) {
			playAnimation(event.controller(), "aanimation.locust.death", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		if (entity.isInWater()) {
			playAnimation(event.controller(), "animation.locust.scurrying", "LOOP");
			return PlayState.CONTINUE;
		}
		if (entity.isShiftKeyDown()) {
			playAnimation(event.controller(), "animation.locust.grab", "LOOP");
			return PlayState.CONTINUE;
		}
		if (entity.isSprinting()) {
			playAnimation(event.controller(), "animation.locust.scurrying", "LOOP");
			return PlayState.CONTINUE;
		}
		if (this.isHighFlightActive()) {
					playAnimation(event.controller(), "animation.locust.flying", "LOOP");
					return PlayState.CONTINUE;
				}
		if (this.ultimateAnimationMoving(event.isMoving())) {
					playAnimation(event.controller(), "animation.locust.flying", "LOOP");
					return PlayState.CONTINUE;
				}
		playAnimation(event.controller(), "animation.locust.idle", "LOOP");
		return PlayState.CONTINUE;
	}

	private PlayState attackingPredicate(AnimationTest<LocustLandscourgeEntity> event) {
		final var entity = this;
		if (entity.getAttackAnim(event.renderState().getPartialTick()) > 0f && !this.swinging) {
			this.swinging = true;
			this.lastSwing = this.level().getGameTime();
		}
		if (this.swinging && this.lastSwing + 7L <= this.level().getGameTime())
			this.swinging = false;
		if (this.attackAnimationPlaying && !animationFinished(event.controller())) {
			return PlayState.CONTINUE;
		}
		if (this.attackAnimationPlaying) { this.attackAnimationPlaying = false; resetController(event.controller()); }
		if (this.swinging) {
			this.attackAnimationPlaying = true;
			resetController(event.controller());
			playAnimation(event.controller(), "animation.locust.attack", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		return PlayState.STOP;
	}

	/**
	 * setAnimation resets this to "empty", so procedurePredicate sees even a repeated name as a
	 * new request.
	 */
	private String prevAnim = "empty";

	private PlayState procedurePredicate(AnimationTest<LocustLandscourgeEntity> event) {
		final String request = this.animationprocedure;
		if (request.equals("empty")) {
			this.prevAnim = "empty";
			resetController(event.controller());
			return PlayState.STOP;
		}
		if (!request.equals(this.prevAnim)) {
			resetController(event.controller());
			playAnimation(event.controller(), request, "DEFAULT");
			this.prevAnim = request;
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

	/**
	 * The counter goes up once per call. At exactly 20 the entity is removed as KILLED.
	 */
	@Override
	protected void tickDeath() {
		++this.deathTime;
		// The parent's death handling is not called; this method replaces it. Removal on the 20th
		// call bounds how long the death rule's clip can show.
		if (this.deathTime == 20) {
			this.remove(Entity.RemovalReason.KILLED);
		}
	}

	/**
	 * Returns the synced name, so on clients it reflects the last setAnimation made on the server.
	 */
	public String getSyncedAnimation() {
		return this.entityData.get(ANIMATION);
	}

	/**
	 * In preview mode only the preview controller is registered, and none at all for a static
	 * preview. The preview clip either plays once and holds, or loops.
	 */
	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		if (this.geckoPreviewActive()) {
			if (!this.geckoPreviewStatic()) data.add(new TransitionAnimationController<>("preview", 0, event ->
				event.setAndContinue(this.geckoPreviewOneShot ? RawAnimation.begin().thenPlayAndHold(this.geckoPreviewAnimation) : RawAnimation.begin().thenLoop(this.geckoPreviewAnimation))));
			return;
		}
		// This is the only controller outside preview mode, so orderedRules_movement decides every
		// clip. Particle keyframes from its animations go to spawnKeyframeParticle.
		data.add(new TransitionAnimationController<>("movement", 5, this::orderedRules_movement).setParticleKeyframeHandler(this::spawnKeyframeParticle));
	}

	/**
	 * Shared by all instances and never cleared, so each unknown effect string warns once for the
	 * life of the process.
	 */
	private static final Set<String> UNKNOWN_PARTICLE_EFFECTS = ConcurrentHashMap.newKeySet();

	/**
	 * Particles spawn at the entity's mid-height with zero velocity. The set is static, so an
	 * effect string that is not a simple particle id is logged once across all instances.
	 */
	private void spawnKeyframeParticle(KeyFrameEvent<LocustLandscourgeEntity, ParticleKeyframeData> event) {
		String effect = event.keyframeData().getEffect();
		Identifier id = Identifier.tryParse(effect);
		// Only ids that resolve to a SimpleParticleType spawn anything. An unparsable string, or a
		// particle type that needs options, takes the warning branch.
		if (id != null && BuiltInRegistries.PARTICLE_TYPE.getValue(id) instanceof SimpleParticleType particleType)
			this.level().addParticle(particleType, this.getX(), this.getY() + (double) this.getBbHeight() * 0.5D, this.getZ(), 0.0D, 0.0D, 0.0D);
		else if (UNKNOWN_PARTICLE_EFFECTS.add(effect))
			LanvirelMod.LOGGER.warn("Particle keyframe effect \"{}\" in LocustLandscourge animations is not a registered particle id, so nothing is spawned", effect);
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}

	/**
	 * Long.MIN_VALUE means there is no sample yet. ultimateSampleVisualYaw resets it to that while
	 * the mob is dead, sleeping or riding.
	 */
	private long ultimateVisualYawTick = Long.MIN_VALUE;
	/**
	 * Yaw at the start and at the end of the current tick's turn. The returned value lies between
	 * them according to partial.
	 */
	private float ultimateVisualYawPrevious;
	private float ultimateVisualYawCurrent;

	/**
	 * Returns a yaw that turns toward yBodyRot by at most 9 degrees per tick (180 over 20 ticks)
	 * and is interpolated by partial within the tick. Example: previous 170, desired -170; the
	 * wrapped step is 20, clamped to 9, so current becomes 179.
	 */
	public float ultimateSampleVisualYaw(float partial, float baseline) {
		// In any of these three states the cached yaw is dropped and baseline is returned. The
		// next sample starts again from baseline.
		if (!this.isAlive() || this.isSleeping() || this.isPassenger()) {
			this.ultimateVisualYawTick = Long.MIN_VALUE;
			return baseline;
		}
		if (!Float.isFinite(baseline)) baseline = 0.0F;
		long now = this.tickCount;
		long elapsed = now - this.ultimateVisualYawTick;
		float rate = 180.0F;
		if (!Float.isFinite(rate) || rate <= 0.0F) rate = 180.0F;
		// On the first sample, or when the tick counter moved backwards, turning starts from the
		// wrapped baseline.
		if (this.ultimateVisualYawTick == Long.MIN_VALUE || elapsed < 0L) {
			this.ultimateVisualYawPrevious = Mth.wrapDegrees(baseline);
			elapsed = 1L;
		} else if (elapsed > 0L) {
			this.ultimateVisualYawPrevious = this.ultimateVisualYawCurrent;
			elapsed = 1L;
		}
		// Calls within the same tick reuse the computed target and only re-interpolate with
		// partial.
		if (this.ultimateVisualYawTick != now) {
			float desired = this.yBodyRot;
			if (!Float.isFinite(desired)) desired = baseline;
			float limit = rate / 20.0F * elapsed;
			float step = Mth.wrapDegrees(desired - this.ultimateVisualYawPrevious);
			this.ultimateVisualYawCurrent = Mth.wrapDegrees(this.ultimateVisualYawPrevious + Mth.clamp(step, -limit, limit));
			this.ultimateVisualYawTick = now;
		}
		if (!Float.isFinite(partial)) partial = 0.0F;
		// The wrapped delta makes the interpolation take the short way across the ±180 seam.
		float delta = Mth.wrapDegrees(this.ultimateVisualYawCurrent - this.ultimateVisualYawPrevious);
		// Example: previous 179, current -175 and partial 0.5 give a wrapped delta of 6, so 179 +
		// 3 = 182, which wraps to -178.
		return Mth.wrapDegrees(this.ultimateVisualYawPrevious + delta * Mth.clamp(partial, 0.0F, 1.0F));
	}

	private long highFlightCheckTick = Long.MIN_VALUE;
	private boolean highFlightClear;
	/**
	 * The dead target seen last, and how many consecutive calls it has been seen dead. Both reset
	 * whenever the target is alive, absent, or a creative or spectator player.
	 */
	private LivingEntity lastDeadAttackTarget;
	private int deadAttackTargetTicks;

	/**
	 * Cached per game time, so repeated calls in one tick scan blocks only once. This is true only
	 * when both blocks directly below the entity's block position have empty collision shapes.
	 * Example: at y 70 it checks 69 and 68.
	 */
	private boolean isHighFlightActive() {
		// On the ground the cached value is neither read nor refreshed, so the next airborne call
		// in a new tick scans again.
		if (this.onGround()) return false;
		long tick = this.level().getGameTime();
		if (this.highFlightCheckTick != tick) {
			Level level = this.level();
			// A mutable copy lets move step downward in place without allocating new positions.
			BlockPos.MutableBlockPos below = this.blockPosition().mutable();
			this.highFlightClear = true;
			for (int i = 0; i < 2; i++) {
				below.move(Direction.DOWN);
				// The scan stops at the first block with any collision shape, partial shapes such
				// as slabs included.
				if (!level.getBlockState(below).getCollisionShape(level, below).isEmpty()) {
					this.highFlightClear = false;
					break;
				}
			}
			this.highFlightCheckTick = tick;
		}
		return this.highFlightClear;
	}

	/**
	 * Runs on the server before the parent tick, so the rest of the tick sees the cleared target.
	 * A player target with either flag is dropped at once. A dead target is kept for 3 calls,
	 * counted per target, and then dropped. Any other target resets the count.
	 */
	private void clearInvalidAttackTarget() {
		var target = this.getTarget();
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
			// The count is capped at 3, so it cannot overflow while a dead target lingers.
			// Example: the first call that sees the target dead sets 1, the second sets 2, and the
			// third reaches 3 and clears the target.
			if (this.deadAttackTargetTicks < 3) ++this.deadAttackTargetTicks;
			if (this.deadAttackTargetTicks >= 3) this.setTarget(null);
			return;
		}
		this.lastDeadAttackTarget = null;
		this.deadAttackTargetTicks = 0;
	}

}
