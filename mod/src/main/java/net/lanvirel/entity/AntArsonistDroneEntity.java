/*
 * Defines a flying melee mob whose looks are driven by GeckoLib animation controllers, with a
 * switchable model profile and a glow texture override. Each tick, baseTick drops invalid targets
 * on the server, runs DroneTickProcedure on both sides and recomputes the bounding box. Synced
 * entity data carries the procedure clip name, texture, glow selection and model profile, and all
 * of these are saved and loaded. The movement, attacking and procedure controllers share the
 * animationprocedure field and the swing timing. Every predicate first calls profileGuard, and
 * every clip name passes through profileAnimation, so a profile change remaps clips and drops
 * stale clip state. setModelProfile resets texture and glow, so it must run before they are
 * restored.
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

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.lanvirel.LanvirelMod;
import net.lanvirel.client.animation.TotalAnimationController;
import net.lanvirel.client.animation.TransitionAnimationController;
import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.procedures.DroneTickProcedure;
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
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.RandomSwimmingGoal;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.DungeonHooks;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

/**
 * Flight comes from FlyingMoveControl, FlyingPathNavigation and gravity being forced off, while
 * the interfaces expose preview, glow, profile and idle hooks.
 */
public class AntArsonistDroneEntity extends PathfinderMob implements GeckoPreviewEntity, GeoEntity, DynamicGlowAccess, ModelProfileAccess, IdleAnimationAccess {
	@Override
	public String geckoIdleAnimationName() {
		// Passing the name through profileAnimation gives the reskin profile its own idle clip
		// name.
		return profileAnimation("animation.antalate.idle");
	}
	/**
	 * Chooses between play-and-hold and loop for the preview controller in registerControllers.
	 */
	private boolean geckoPreviewOneShot;
	@Override
	public void geckoSetPreviewOneShot(boolean once) {
		this.geckoPreviewOneShot = once;
	}
	private String geckoPreviewAnimation = null;
	/**
	 * Only stored and returned by this class; no other shown method reads it.
	 */
	private float geckoPreviewScale = 1.0f;

	@Override
	public void geckoSetPreviewScale(float scale) {
		this.geckoPreviewScale = scale;
	}

	public float geckoPreviewScale() {
		return this.geckoPreviewScale;
	}

	/**
	 * Null becomes "", which marks a static preview: active but with no clip. The field stays null
	 * until this is called, so preview mode is off by default.
	 */
	@Override
	public void geckoPreviewConfigure(String animation) {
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
	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.defineId(AntArsonistDroneEntity.class, EntityDataSerializers.BOOLEAN);
	/**
	 * Mirrors the procedure clip name for syncing and saving. Its default "undefined" is one of
	 * the values setAnimation treats as "empty".
	 */
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.defineId(AntArsonistDroneEntity.class, EntityDataSerializers.STRING);
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.defineId(AntArsonistDroneEntity.class, EntityDataSerializers.STRING);
	/**
	 * Saved and loaded, but setModelProfile neither reads nor writes it, so it does not pick the
	 * model profile.
	 */
	public static final EntityDataAccessor<Boolean> DATA_patreon_reskin = SynchedEntityData.defineId(AntArsonistDroneEntity.class, EntityDataSerializers.BOOLEAN);
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	/**
	 * Set by attackingPredicate when a swing is seen, and held for a fixed number of game-time
	 * ticks.
	 */
	private boolean swinging;
	private long lastSwing;
	/**
	 * Name of the procedure clip to play; "empty" means none. movementPredicate stops while this
	 * is set, and procedurePredicate puts it back to "empty" when the clip finishes.
	 */
	public String animationprocedure = "empty";
	private boolean ultimateAnimationMoving(boolean reported) {
		// xo, yo and zo hold the previous tick's position, so the deltas are the last tick's
		// movement. The reported flag plays no part in the result.
		return ultimateActualMotion(reported, this.getX() - this.xo, this.getY() - this.yo, this.getZ() - this.zo, false);
	}
	/**
	 * dy counts only when climbing, and the only caller passes false, so only horizontal travel
	 * matters. The bound applies to the squared distance: 1.0E-6 is about 0.001 blocks per tick.
	 * Non-finite deltas count as not moving.
	 */
	private static boolean ultimateActualMotion(boolean reported, double dx, double dy, double dz, boolean climbing) {
		return Double.isFinite(dx) && Double.isFinite(dy) && Double.isFinite(dz)
				&& dx * dx + dz * dz + (climbing ? dy * dy : 0.0D) > 1.0E-6D;
	}

	public AntArsonistDroneEntity(EntityType<AntArsonistDroneEntity> type, Level world) {
		super(type, world);
		// FlyingMoveControl takes a maximum turn of 10 degrees per tick, and true lets it hover in
		// place.
		xpReward = 3;
		setNoAi(false);
		this.moveControl = new FlyingMoveControl(this, 10, true);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		// Every synced field this class declares must be defined here before it is read or set.
		builder.define(SHOOT, false);
		// Both keys use "" for the default: getModelProfile reports it as "default", and the glow
		// methods fall back to the profile glow.
		builder.define(MODEL_PROFILE, "");
		builder.define(DYNAMIC_GLOW, "");
		builder.define(ANIMATION, "undefined");
		// setModelProfile restores this same value whenever a profile is applied.
		builder.define(TEXTURE, "antalate");
		builder.define(DATA_patreon_reskin, false);
	}

	public void setTexture(String texture) {
		// No validation is done here; the value is synced and saved as given.
		this.entityData.set(TEXTURE, texture);
	}

	public String getTexture() {
		return this.entityData.get(TEXTURE);
	}


	@Override
	protected PathNavigation createNavigation(Level world) {
		// Paired with FlyingMoveControl so paths are planned through the air rather than along the
		// ground.
		return new FlyingPathNavigation(this, world);
	}

	@Override
	protected void registerGoals() {
		super.registerGoals();
		// Reach is this entity's width squared plus the target's width.
		this.goalSelector.addGoal(1, new MeleeAttackGoal(this, 1.2, false) {
			@Override
			protected boolean canPerformAttack(LivingEntity entity) {
				// For example, if both widths were 0.6 the bound is 0.36 + 0.6 = 0.96, so the
				// target must be within about 0.98 blocks, be in line of sight, and the attack
				// cooldown must have run out.
				return this.isTimeToAttack() && this.mob.distanceToSqr(entity) < (double) (this.mob.getBbWidth() * this.mob.getBbWidth() + entity.getBbWidth()) && this.mob.getSensing().hasLineOfSight(entity);
			}
		});
		// Speed 0.8 with interval 20; the getPosition override below replaces the usual
		// ground-based target choice.
		this.goalSelector.addGoal(2, new RandomStrollGoal(this, 0.8, 20) {
			// Picks a point anywhere in a 32-block cube centred on the entity, vertical offset
			// included.
			@Override
			protected Vec3 getPosition() {
				RandomSource random = AntArsonistDroneEntity.this.getRandom();
				// Each axis offset is (r * 2 - 1) * 16 with r in [0, 1), so it falls in [-16, 16).
				double dir_x = AntArsonistDroneEntity.this.getX() + (double) ((random.nextFloat() * 2.0F - 1.0F) * 16.0F);
				double dir_y = AntArsonistDroneEntity.this.getY() + (double) ((random.nextFloat() * 2.0F - 1.0F) * 16.0F);
				double dir_z = AntArsonistDroneEntity.this.getZ() + (double) ((random.nextFloat() * 2.0F - 1.0F) * 16.0F);
				return new Vec3(dir_x, dir_y, dir_z);
			}
		});
		// Lower numbers have higher priority, so attacking outranks strolling and looking around.
		this.goalSelector.addGoal(3, new RandomLookAroundGoal(this));
		this.goalSelector.addGoal(4, new FloatGoal(this));
		this.goalSelector.addGoal(5, new RandomSwimmingGoal(this, 1, 40));
	}


	@Override
	protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float scale) {
		// Lowers the seat by 0.4 blocks from the attachment point that super computes.
		return super.getPassengerAttachmentPoint(passenger, dimensions, scale).add(0, -0.4, 0);
	}

	@Override
	public SoundEvent getAmbientSound() {
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("lanvirel:creepy_arthropod_tiny"));
	}

	@Override
	public SoundEvent getDeathSound() {
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("entity.generic.death"));
	}

	@Override
	public boolean causeFallDamage(double fallDistance, float multiplier, DamageSource source) {
		// Falls never hurt this mob: this returns false, checkFallDamage is empty and FALL damage
		// is refused in hurtServer.
		return false;
	}

	/**
	 * Three damage types, and any damage whose getDirectEntity source is an arrow, are refused before
	 * super sees them.
	 */
	@Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
		// Returning false reports that no damage was taken, and super is never reached for these
		// sources.
		if (source.is(DamageTypes.IN_FIRE))
			return false;
		if (source.getDirectEntity() instanceof AbstractArrow)
			return false;
		if (source.is(DamageTypes.FALL))
			return false;
		if (source.is(DamageTypes.CACTUS))
			return false;
		return super.hurtServer(level, source, amount);
	}

	@Override
	public void addAdditionalSaveData(ValueOutput compound) {
		super.addAdditionalSaveData(compound);
		// The keys written here must match the ones readAdditionalSaveData looks up.
		compound.putString("ModelProfile", this.getModelProfile());
		compound.putString("GlowTextureOverride", this.getGlowTexture());
		compound.putString("Texture", this.getTexture());
		compound.putBoolean("Datapatreon_reskin", this.entityData.get(DATA_patreon_reskin));
		// The synced ANIMATION value is saved, not the local animationprocedure field.
		compound.putString("AnimationProcedure", this.entityData.get(ANIMATION));
	}

	@Override
	public void readAdditionalSaveData(ValueInput compound) {
		super.readAdditionalSaveData(compound);
		// setModelProfile resets texture and glow, so the profile must load before them or the
		// saved values would be overwritten. A missing key reads as "" here, which means the
		// default profile and glow.
		this.setModelProfile(compound.getStringOr("ModelProfile", ""));
		this.setGlowTexture(compound.getStringOr("GlowTextureOverride", ""));
		// A missing key keeps the current texture, which setModelProfile has just reset to
		// "antalate".
		this.setTexture(compound.getStringOr("Texture", this.getTexture()));
		// Only the synced field is restored; animationprocedure is not set here.
		this.entityData.set(ANIMATION, compound.getStringOr("AnimationProcedure", this.entityData.get(ANIMATION)));
		this.entityData.set(DATA_patreon_reskin, compound.getBooleanOr("Datapatreon_reskin", this.entityData.get(DATA_patreon_reskin)));
	}

	/**
	 * Target cleanup is server only and runs before super. Clip syncing is client only and runs
	 * after super.
	 */
	@Override
	public void baseTick() {
		if (!this.level().isClientSide())
			clearInvalidAttackTarget();
		super.baseTick();
		// No side check is made, so the procedure runs on both client and server, after super has
		// ticked.
		DroneTickProcedure.execute(this.level(), this.getX(), this.getY(), this.getZ(), this);
		// Recomputes the bounding box every tick from getDefaultDimensions.
		this.refreshDimensions();
	}

	/**
	 * Every pose uses the default dimensions scaled by 0.75.
	 */
	@Override
	public EntityDimensions getDefaultDimensions(Pose pose) {
		return super.getDefaultDimensions(pose).scale(0.75f);
	}

	/**
	 * Left empty, so super's landing check never runs.
	 */
	@Override
	protected void checkFallDamage(double y, boolean onGroundIn, BlockState state, BlockPos pos) {
	}

	/**
	 * The argument is ignored and true is always passed on; aiStep also sets it again each call.
	 */
	@Override
	public void setNoGravity(boolean ignored) {
		super.setNoGravity(true);
	}

	@Override
	public void aiStep() {
		// updateSwingTime advances the arm-swing progress that getAttackAnim reads in
		// attackingPredicate.
		super.aiStep();
		this.updateSwingTime();
		// Goes through the override above, so gravity stays off whatever any other caller passed.
		this.setNoGravity(true);
	}

	public static void init(RegisterSpawnPlacementsEvent event) {
		// 180 is this mob's weight among dungeon spawner mobs.
		DungeonHooks.addDungeonMob(LanvirelModEntities.ANT_ARSONIST_DRONE.get(), 180);
	}

	public static AttributeSupplier.Builder createAttributes() {
		AttributeSupplier.Builder builder = Mob.createMobAttributes();
		builder = builder.add(Attributes.MOVEMENT_SPEED, 0.35);
		builder = builder.add(Attributes.MAX_HEALTH, 20);
		builder = builder.add(Attributes.ARMOR, 3);
		builder = builder.add(Attributes.ATTACK_DAMAGE, 5);
		builder = builder.add(Attributes.FOLLOW_RANGE, 60);
		builder = builder.add(Attributes.KNOCKBACK_RESISTANCE, 0.2);
		builder = builder.add(Attributes.ATTACK_KNOCKBACK, 0.2);
		// FLYING_SPEED is the speed FlyingMoveControl uses while airborne, and MOVEMENT_SPEED
		// applies on the ground.
		builder = builder.add(Attributes.FLYING_SPEED, 0.35);
		builder = builder.add(Attributes.STEP_HEIGHT, 0.6);
		return builder;
	}
	/**
	 * Slot name recorded by setControllerAnimation for the clip now set; a direct setAnimation
	 * resets it to "".
	 */
	private String procedureControllerRequester = "";
	/**
	 * Integer.MIN_VALUE marks that no request has been made yet, so the repeat check cannot pass
	 * on the first call.
	 */
	private int lastAnimationRequestTick = Integer.MIN_VALUE;
	/**
	 * True from the moment the attack clip starts until the controller reports it finished or a
	 * profile change releases it.
	 */
	private boolean attackAnimationPlaying;


	/**
	 * Server-side request for a one-shot procedure clip. Null, blank and "undefined" all mean
	 * "empty". Asking again for the clip already set, within one tick of the last request, only
	 * refreshes the timestamp. A caller that re-requests every tick therefore does not restart the
	 * clip every tick.
	 */
	public void setAnimation(String animation) {
		// Cleared first; setControllerAnimation writes its slot back after this returns.
		this.procedureControllerRequester = "";
		if (animation == null || animation.isBlank() || animation.equals("undefined"))
			animation = "empty";
		// Example: "bite" requested at tick 100 and again at tick 101 gives 1 <= 1, so only the
		// timestamp moves. A repeat at tick 103 gives 2 and restarts the clip.
		if (animation.equals(this.animationprocedure) && this.lastAnimationRequestTick != Integer.MIN_VALUE
				&& this.tickCount - this.lastAnimationRequestTick <= 1) {
			this.lastAnimationRequestTick = this.tickCount;
			return;
		}
		this.lastAnimationRequestTick = this.tickCount;
		this.animationprocedure = animation;
		// Resetting prevAnim makes procedurePredicate start the clip from the top, even when the
		// name is unchanged.
		this.prevAnim = "empty";
		// Writing the synced field is what reaches clients and what addAdditionalSaveData saves.
		this.entityData.set(ANIMATION, animation);
	}

	public void applySyncedControllerAnimations() {
	}

	/**
	 * Only the slot that started the current clip may end it with "empty"; an "empty" from any
	 * other named slot is dropped. The owner is recorded after setAnimation because setAnimation
	 * clears it.
	 */
	public void setControllerAnimation(String controller, String animation) {
		if (animation == null || animation.isBlank()) animation = "empty";
		String slot = controller == null ? "" : controller;
		// Only a default branch exists, so every slot name follows the same rule.
		switch (slot) {
			default -> {
				// Example: slot "a" starts "x", and then "empty" from slot "b" is dropped while
				// "empty" from "a" clears it. A null or blank slot's "empty" always passes.
				if ("empty".equals(animation) && !slot.isBlank() && !slot.equals(this.procedureControllerRequester))
					return;
				this.setAnimation(animation);
				this.procedureControllerRequester = slot;
			}
		}
	}

	private static boolean animationFinished(AnimationController<?> controller) {
		return controller.hasAnimationFinished();
	}

	private static void resetController(AnimationController<?> controller) {
		// Stopping and then forcing a reset makes the next setAnimation start from the first frame
		// instead of blending from the old position.
		controller.stop();
		controller.forceAnimationReset();
	}

	/**
	 * The mode picks the loop type; any unknown mode plays once.
	 */
	private void playAnimation(AnimationController<?> controller, String clip, String mode) {
		// profileAnimation is applied here, so every clip played through this method follows the
		// active profile's names.
		controller.setAnimation(switch (mode) {
			case "LOOP" -> RawAnimation.begin().thenLoop(profileAnimation(clip));
			case "HOLD" -> RawAnimation.begin().thenPlayAndHold(profileAnimation(clip));
			case "DEFAULT" -> RawAnimation.begin().thenPlay(profileAnimation(clip));
			// "PLAY_ONCE" has no case of its own and lands here.
			default -> RawAnimation.begin().then(profileAnimation(clip), LoopType.PLAY_ONCE);
		});
	}

	/**
	 * Stops whenever a procedure clip is set. The checks run in priority order, so the first state
	 * that holds wins, and idle is the fallback.
	 */
	private PlayState movementPredicate(AnimationTest<AntArsonistDroneEntity> event) {
		// The guard runs before any decision, so a controller that saw an older profile is cleared
		// before a new clip is chosen.
		profileGuard(event.controller());
		if (!this.animationprocedure.equals("empty"))
			return PlayState.STOP;
		if (this.isDeadOrDying()) {
			playAnimation(event.controller(), "animation.antgiant.death", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		// Water and sneaking both give scurrying, and sprinting gives the grab loop.
		if (this.isInWater()) {
			playAnimation(event.controller(), "animation.antgiant.scurrying", "LOOP");
			return PlayState.CONTINUE;
		}
		if (this.isShiftKeyDown()) {
			playAnimation(event.controller(), "animation.antgiant.scurrying", "LOOP");
			return PlayState.CONTINUE;
		}
		if (this.isSprinting()) {
			playAnimation(event.controller(), "animation.antgiant.grab", "LOOP");
			return PlayState.CONTINUE;
		}
		// Being airborne and moving on the ground both give the flying loop, so idle plays only
		// when grounded and still.
		if (!this.onGround()) {
			playAnimation(event.controller(), "animation.antgiant.flying", "LOOP");
			return PlayState.CONTINUE;
		}
		if (ultimateAnimationMoving(event.isMoving())) {
			playAnimation(event.controller(), "animation.antgiant.flying", "LOOP");
			return PlayState.CONTINUE;
		}
		playAnimation(event.controller(), "animation.antalate.idle", "LOOP");
		return PlayState.CONTINUE;
	}

	/**
	 * swinging stays set for 7 game-time ticks after a swing is seen, so a brief swing still
	 * starts the attack clip. A started attack clip plays to its end before another may begin.
	 */
	private PlayState attackingPredicate(AnimationTest<AntArsonistDroneEntity> event) {
		profileGuard(event.controller());
		// getAttackAnim is above zero only during an arm swing, and the check on swinging keeps
		// lastSwing at the swing's first sighting.
		if (this.getAttackAnim(event.renderState().getPartialTick()) > 0 && !this.swinging) {
			this.swinging = true;
			this.lastSwing = this.level().getGameTime();
		}
		// Example: a swing first seen at game time 1000 clears swinging at 1007.
		if (this.swinging && this.lastSwing + (long) 7 <= this.level().getGameTime())
			this.swinging = false;
		if (this.attackAnimationPlaying && !animationFinished(event.controller()))
			return PlayState.CONTINUE;
		// The finished clip is reset so a new swing starts cleanly; without a new swing the method
		// falls through to STOP.
		if (this.attackAnimationPlaying) {
			this.attackAnimationPlaying = false;
			resetController(event.controller());
		}
		if (this.swinging) {
			this.attackAnimationPlaying = true;
			resetController(event.controller());
			playAnimation(event.controller(), "animation.antgiant.attack", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		return PlayState.STOP;
	}

	/**
	 * Last clip name that procedurePredicate started; "empty" means nothing is running, so any set
	 * name starts fresh.
	 */
	private String prevAnim = "empty";

	/**
	 * On "empty" it resets and stops. A new name is reset and played once. When that clip
	 * finishes, animationprocedure goes back to "empty", which hands control back to
	 * movementPredicate.
	 */
	private PlayState procedurePredicate(AnimationTest<AntArsonistDroneEntity> event) {
		profileGuard(event.controller());
		String request = this.animationprocedure;
		if (request.equals("empty")) {
			this.prevAnim = "empty";
			resetController(event.controller());
			return PlayState.STOP;
		}
		if (!request.equals(this.prevAnim)) {
			resetController(event.controller());
			// "DEFAULT" uses thenPlay, which leaves the loop behaviour to the clip itself.
			playAnimation(event.controller(), request, "DEFAULT");
			this.prevAnim = request;
			return PlayState.CONTINUE;
		}
		if (animationFinished(event.controller())) {
			// Only the local field is cleared; the synced ANIMATION keeps the last name.
			this.animationprocedure = "empty";
			this.prevAnim = "empty";
			resetController(event.controller());
			return PlayState.STOP;
		}
		return PlayState.CONTINUE;
	}

	/**
	 * Removes the entity on the tenth call, when deathTime reaches 10.
	 */
	@Override
	protected void tickDeath() {
		// Replaces super entirely and removes the entity after 10 ticks.
		this.deathTime++;
		if (this.deathTime == 10) {
			this.remove(Entity.RemovalReason.KILLED);
		}
	}

	/**
	 * Returns the raw synced value, which can be "undefined" before any request and "empty" after
	 * one.
	 */
	public String getSyncedAnimation() {
		return this.entityData.get(ANIMATION);
	}

	/**
	 * In preview mode no gameplay controller is added; a static preview gets no controller at all.
	 * Otherwise three controllers share the particle handler and a 5-tick transition.
	 */
	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		if (this.geckoPreviewActive()) {
			if (!this.geckoPreviewStatic()) {
				// A transition of 0 ticks swaps straight to the preview clip, and its name is used
				// without profile mapping.
				data.add(new TransitionAnimationController<>("preview", 0, event -> event.setAndContinue(this.geckoPreviewOneShot
					? RawAnimation.begin().thenPlayAndHold(this.geckoPreviewAnimation)
					: RawAnimation.begin().thenLoop(this.geckoPreviewAnimation))));
			}
			return;
		}
		// These controller names must match the strings passed to profileRelease in profileGuard.
		data.add(new TransitionAnimationController<>("movement", 5, this::movementPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new TransitionAnimationController<>("attacking", 5, this::attackingPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new TransitionAnimationController<>("procedure", 5, this::procedurePredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
	}

	/**
	 * Static and shared by all instances, hence the concurrent set. add returns true only on first
	 * sight, so each unknown id is logged once.
	 */
	private static final Set<String> UNKNOWN_PARTICLE_EFFECTS = ConcurrentHashMap.newKeySet();

	/**
	 * Spawns the particle named by an animation keyframe's {@code effect} id at the entity's mid-height;
	 * ids that are not registered simple particles are logged once.
	 */
	private void spawnKeyframeParticle(KeyFrameEvent<AntArsonistDroneEntity, ParticleKeyframeData> event) {
		String effect = event.keyframeData().getEffect();
		// tryParse yields null for a malformed id instead of throwing. Particle types that need
		// options fail the SimpleParticleType check and are logged too.
		Identifier id = Identifier.tryParse(effect);
		if (id != null && BuiltInRegistries.PARTICLE_TYPE.getValue(id) instanceof SimpleParticleType particle) {
			// Zero velocity, so the particle starts still at the entity's centre height.
			this.level().addParticle(particle, this.getX(), this.getY() + this.getBbHeight() * 0.5D, this.getZ(), 0.0D, 0.0D, 0.0D);
		} else if (UNKNOWN_PARTICLE_EFFECTS.add(effect)) {
			LanvirelMod.LOGGER.warn("Particle keyframe effect \"{}\" in AntArsonistDrone animations is not a registered particle id, so nothing is spawned", effect);
		}
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}
	/**
	 * Long.MIN_VALUE means no sample has been taken; Previous and Current are the yaws at the
	 * start and end of the last stepped tick.
	 */
	private long ultimateVisualYawTick = Long.MIN_VALUE;
	private float ultimateVisualYawPrevious;
	private float ultimateVisualYawCurrent;

	/**
	 * Turns the rendered yaw toward yBodyRot by at most rate / 20 degrees per tick: 180 / 20 = 9.
	 * Going from 0 toward 90 reaches 9 after one tick, and partial 0.5 renders 4.5. elapsed is
	 * clamped to 1, so a gap of several ticks still moves only 9 degrees. When the first check
	 * fails the state is cleared, so the next sample starts again from baseline.
	 */
	public float ultimateSampleVisualYaw(float partial, float baseline) {
		if (!this.isAlive() || this.isSleeping() || this.isPassenger()) {
			this.ultimateVisualYawTick = Long.MIN_VALUE;
			return baseline;
		}
		if (!Float.isFinite(baseline))
			baseline = 0.0F;
		long now = this.tickCount;
		long elapsed = now - this.ultimateVisualYawTick;
		// Rendered body yaw turns toward the real body yaw at a bounded rate per tick.
		float rate = 180.0F;
		if (!Float.isFinite(rate) || rate <= 0.0F)
			rate = 180.0F;
		// A first sample, or a tick counter that went backwards, restarts from baseline.
		if (this.ultimateVisualYawTick == Long.MIN_VALUE || elapsed < 0L) {
			this.ultimateVisualYawPrevious = Mth.wrapDegrees(baseline);
			elapsed = 1L;
		} else if (elapsed > 0L) {
			this.ultimateVisualYawPrevious = this.ultimateVisualYawCurrent;
			elapsed = 1L;
		}
		// The step is taken once per tick; further calls in the same tick only interpolate.
		if (this.ultimateVisualYawTick != now) {
			float target = this.yBodyRot;
			if (!Float.isFinite(target))
				target = baseline;
			float maximum = rate / 20.0F * elapsed;
			// Example: from 170 toward -170, wrapDegrees(-340) is 20, clamped to 9, so the next
			// yaw is 179 and the turn goes through 180.
			float difference = Mth.clamp(Mth.wrapDegrees(target - this.ultimateVisualYawPrevious), -maximum, maximum);
			this.ultimateVisualYawCurrent = Mth.wrapDegrees(this.ultimateVisualYawPrevious + difference);
			this.ultimateVisualYawTick = now;
		}
		if (!Float.isFinite(partial))
			partial = 0.0F;
		float difference = Mth.wrapDegrees(this.ultimateVisualYawCurrent - this.ultimateVisualYawPrevious);
		return Mth.wrapDegrees(this.ultimateVisualYawPrevious + difference * Mth.clamp(partial, 0.0F, 1.0F));
	}
	/**
	 * Holds "" for the profile default, "none" for no glow, or a full namespaced texture id; only
	 * setGlowTexture writes it after definition.
	 */
	private static final EntityDataAccessor<String> DYNAMIC_GLOW = SynchedEntityData.defineId(AntArsonistDroneEntity.class, EntityDataSerializers.STRING);
	/**
	 * Raw last request and its normalised result, used to skip the normalisation on a repeat.
	 */
	private String lastGlowRequest;
	private String lastGlowSelection;
	/**
	 * Cache keys and result for getDynamicGlowResource, checked against both the selection and the
	 * model profile.
	 */
	private String cachedGlowKey;
	private String cachedGlowProfile;
	private Identifier cachedGlowResource;

	/**
	 * Normalises a glow name before syncing it. Blank or "default" become "", "none" stays "none",
	 * and a name without a namespace is expanded, e.g. "eyes" becomes
	 * "lanvirel:textures/entities/eyes.png". A name over 256 characters, or one that does not parse
	 * as an id, is ignored and the current value stays. The last request is memoised so a repeat
	 * skips the work.
	 */
	@Override
	public void setGlowTexture(String glowTexture) {
		String selected;
		// Requests that returned early for length or a failed parse are never memoised, so they
		// are checked again each time.
		if (Objects.equals(glowTexture, this.lastGlowRequest) && this.lastGlowSelection != null) {
			selected = this.lastGlowSelection;
		} else {
			selected = glowTexture == null ? "" : glowTexture.trim();
			if (selected.length() > 256)
				return;
			if (selected.isEmpty() || selected.equalsIgnoreCase("default"))
				selected = "";
			else if (selected.equalsIgnoreCase("none"))
				selected = "none";
			else {
				// Example: "glow" becomes "lanvirel:textures/entities/glow.png", while
				// "textures/glow" only gains the namespace and ".png".
				if (selected.indexOf(':') < 0) {
					if (!selected.startsWith("textures/"))
						selected = "textures/entities/" + selected;
					if (!selected.endsWith(".png"))
						selected += ".png";
					selected = "lanvirel:" + selected;
				}
				// Identifier paths allow only lowercase letters, digits and a few symbols, so
				// "Eyes" expanded to "lanvirel:textures/entities/Eyes.png" fails here and is
				// ignored.
				if (Identifier.tryParse(selected) == null)
					return;
			}
			this.lastGlowRequest = glowTexture;
			this.lastGlowSelection = selected;
		}
		// Writes only on change, so an unchanged value causes no sync.
		if (!this.entityData.get(DYNAMIC_GLOW).equals(selected))
			this.entityData.set(DYNAMIC_GLOW, selected);
	}

	@Override
	public String getGlowTexture() {
		String value = this.entityData.get(DYNAMIC_GLOW);
		// Because "" is reported as "default", saving writes "default", and setGlowTexture turns
		// it back into "" on load.
		return value.isEmpty() ? "default" : value;
	}

	/**
	 * The result is cached per selection and model profile. An empty selection falls back to
	 * profileGlow("none"), and "none" yields null, meaning no glow texture.
	 */
	public Identifier getDynamicGlowResource() {
		String selection = this.entityData.get(DYNAMIC_GLOW);
		String key = selection;
		String profile = this.getModelProfile();
		if (!Objects.equals(key, this.cachedGlowKey) || !Objects.equals(profile, this.cachedGlowProfile)) {
			this.cachedGlowProfile = profile;
			this.cachedGlowKey = key;
			String value = selection;
			if (value.isEmpty())
				value = "none";
			if (selection.isEmpty())
				value = this.profileGlow(value);
			// Values written by setGlowTexture are already full ids, so this expansion only
			// changes names that come back from profileGlow.
			if (!value.equals("none") && !value.contains(":")) {
				if (!value.startsWith("textures/"))
					value = "textures/entities/" + value;
				if (!value.endsWith(".png"))
					value += ".png";
				value = "lanvirel:" + value;
			}
			this.cachedGlowResource = value.equals("none") ? null : Identifier.tryParse(value);
		}
		return this.cachedGlowResource;
	}
	private static final EntityDataAccessor<String> MODEL_PROFILE = SynchedEntityData.defineId(AntArsonistDroneEntity.class, EntityDataSerializers.STRING);
	/**
	 * Starts at "default", matching what getModelProfile reports for the initial "".
	 */
	private String profileObserved = "default";
	/**
	 * Identity keys let each controller instance keep its own last-seen profile, even where
	 * controllers compare equal.
	 */
	private final Map<Object, String> profileControllers = new IdentityHashMap<>();
	/**
	 * Tracks the dead target being counted by clearInvalidAttackTarget and how many consecutive
	 * ticks it has been dead.
	 */
	private LivingEntity lastDeadAttackTarget;
	private int deadAttackTargetTicks;

	@Override
	public String getModelProfile() {
		String key = this.entityData.get(MODEL_PROFILE);
		// The stored "" is reported as "default", so profile switches only need cases for named
		// profiles.
		return key.isEmpty() ? "default" : key;
	}

	/**
	 * Only "" (the default) and the reskin key are accepted; other keys are ignored. Applying a
	 * profile resets the texture to "antalate" and the glow to default. Repeating the current
	 * non-default key does nothing, but "" always resets.
	 */
	@Override
	public void setModelProfile(String key) {
		if (key == null)
			key = "";
		key = key.trim();
		if (key.equalsIgnoreCase("default"))
			key = "";
		switch (key) {
			case "", "patreon_reskin" -> {
				// Example: calling "patreon_reskin" twice leaves the second call without effect,
				// while "" or "default" always resets texture and glow.
				if (!key.isEmpty() && this.entityData.get(MODEL_PROFILE).equals(key))
					return;
				this.entityData.set(MODEL_PROFILE, key);
				// Texture and glow are reset after the profile is stored, which is why
				// readAdditionalSaveData restores them afterwards.
				this.setTexture("antalate");
				this.setGlowTexture("");
			}
		}
	}

	/**
	 * Maps the default clip names to the reskin's names. Unmapped names, and every name under the
	 * default profile, pass through unchanged. Null stays null.
	 */
	@Override
	public String profileAnimation(String animation) {
		if (animation == null)
			return null;
		// getModelProfile reports "default" rather than "", so only named profiles have cases.
		switch (getModelProfile()) {
			case "patreon_reskin" -> {
				switch (animation) {
					case "animation.antalate.idle":
						return "animation.termite.idle";
					case "animation.antgiant.flying":
						return "animation.termite.flying";
					case "animation.antgiant.death":
						return "animation.termite.death";
					case "animation.antgiant.attack":
						return "animation.termite.attack";
					case "animation.antgiant.scurrying":
						return "animation.termite.scurrying";
					case "animation.antgiant.grab":
						return "animation.termite.grab";
					default:
				}
			}
			default -> {
			}
		}
		return animation;
	}

	/**
	 * Under the reskin profile the argument is ignored and "termitealate" is always returned;
	 * otherwise the argument passes through.
	 */
	public String profileTexture(String texture) {
		switch (getModelProfile()) {
			case "patreon_reskin" -> {
				return "termitealate";
			}
			default -> {
			}
		}
		return texture;
	}

	public String profileGlow(String glow) {
		// With no cases, every profile returns the argument unchanged.
		switch (getModelProfile()) {
		}
		return glow;
	}

	/**
	 * Runs at the start of every predicate. The map compares controllers by identity, one entry
	 * each. A controller that had seen an older profile is passed to
	 * TotalAnimationController.clear. Attack and procedure state is dropped once per profile
	 * change, so no clip from the old profile carries over.
	 */
	private void profileGuard(AnimationController<?> controller) {
		String key = this.getModelProfile();
		String previous = this.profileControllers.get(controller);
		// An entry is written only when missing or changed, so the map holds one entry per
		// controller.
		if (previous == null || !previous.equals(key))
			this.profileControllers.put(controller, key);
		if (previous != null && !previous.equals(key))
			TotalAnimationController.clear(controller);
		// profileObserved is shared across all controllers, so only the first predicate to see a
		// new profile releases the state.
		if (!key.equals(this.profileObserved)) {
			this.profileObserved = key;
			this.profileRelease("movement");
			this.profileRelease("attacking");
			this.profileRelease("procedure");
		}
	}

	private void profileRelease(String controller) {
		// The movement controller keeps no state of its own, so only attacking and procedure are
		// changed.
		if ("attacking".equals(controller))
			this.attackAnimationPlaying = false;
		if ("procedure".equals(controller))
			this.prevAnim = "empty";
	}

	/**
	 * Server side. A player for which isCreative or isSpectator holds is dropped at once. A target for
	 * which isDeadOrDying holds is dropped on its third consecutive tick, and the count restarts when
	 * the target changes.
	 */
	private void clearInvalidAttackTarget() {
		LivingEntity target = this.getTarget();
		// Creative and spectator players are dropped at once and the dead-target count is cleared
		// with them.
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
			// Example: the target is first seen dead at tick T (count 1), then at T+1 (2) and T+2
			// (3), when it is dropped; the count stays capped at 3.
			if (this.deadAttackTargetTicks < 3)
				this.deadAttackTargetTicks++;
			if (this.deadAttackTargetTicks >= 3)
				this.setTarget(null);
			return;
		}
		// Any live or missing target clears the count, so ticks of being dead must be consecutive.
		this.lastDeadAttackTarget = null;
		this.deadAttackTargetTicks = 0;
	}

}
