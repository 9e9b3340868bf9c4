/*
 * Defines a flying, persistent monster that refuses most kinds of damage and drives its GeckoLib
 * animations from two controllers, or from a single preview controller when preview mode is on.
 * Procedures request clips through setAnimation or setControllerAnimation. These store the name in
 * animationprocedure and in the synced ANIMATION field. The procedure controller plays that clip
 * once, then resets the name to "empty", which lets the movement controller fall back to its own
 * loops. Synced fields get their defaults in defineSynchedData and are copied to and from save
 * data under fixed keys. On the server, each tick drops creative, spectator or dead targets before
 * the superclass tick, and external procedures run at spawn, every tick and when the death counter
 * reaches its limit.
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

import javax.annotation.Nullable;

import net.lanvirel.client.animation.TransitionAnimationController;
import net.lanvirel.procedures.TormentorTestDeathTimeIsReachedProcedure;
import net.lanvirel.procedures.TormentorTestOnEntityTickUpdateProcedure;
import net.lanvirel.procedures.TormentorTestOnInitialEntitySpawnProcedure;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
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
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.projectile.throwableitemprojectile.AbstractThrownPotion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

/**
 * The preview fields work on three states: geckoPreviewAnimation null means no preview, "" means a
 * static preview with no controllers, and any other string is played by the "preview" controller.
 */
public class TormentorTestEntity extends Monster implements GeckoPreviewEntity, GeoEntity, IdleAnimationAccess {
	/**
	 * When true, the preview controller plays the preview clip once and holds its last frame; when
	 * false, it loops the clip.
	 */
	private boolean geckoPreviewOneShot;

	@Override
	public String geckoIdleAnimationName() {
		// This clip matches the fallback loop in movementPredicate.
		return "animation.tormentor.splay";
	}

	@Override
	public void geckoSetPreviewOneShot(boolean once) {
		this.geckoPreviewOneShot = once;
	}
	/**
	 * Starts null, so a new entity begins outside preview mode.
	 */
	private String geckoPreviewAnimation = null;
	/**
	 * Defaults to 1.0, and any value, including zero or a negative one, is stored as given;
	 * nothing in this class applies it.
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
		// A null animation is stored as "", so configuring a preview always switches preview mode
		// on, at minimum as static.
		this.geckoPreviewAnimation = animation == null ? "" : animation;
	}
	/**
	 * Nothing here sets the field back to null, so once configured with any value, null included,
	 * the preview stays active.
	 */
	@Override
	public boolean geckoPreviewActive() {
		return this.geckoPreviewAnimation != null;
	}
	@Override
	public boolean geckoPreviewStatic() {
		return "".equals(this.geckoPreviewAnimation);
	}
	/**
	 * Their defaults are set in defineSynchedData, and every field except SHOOT is written in
	 * addAdditionalSaveData.
	 */
	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.defineId(TormentorTestEntity.class, EntityDataSerializers.BOOLEAN);
	/**
	 * Holds the last clip that setAnimation accepted; its default "undefined" becomes "empty" if
	 * passed back through setAnimation.
	 */
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.defineId(TormentorTestEntity.class, EntityDataSerializers.STRING);
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.defineId(TormentorTestEntity.class, EntityDataSerializers.STRING);
	public static final EntityDataAccessor<Integer> DATA_tormentswitch = SynchedEntityData.defineId(TormentorTestEntity.class, EntityDataSerializers.INT);
	public static final EntityDataAccessor<String> DATA_uuid_target = SynchedEntityData.defineId(TormentorTestEntity.class, EntityDataSerializers.STRING);
	public static final EntityDataAccessor<Integer> DATA_big_attack = SynchedEntityData.defineId(TormentorTestEntity.class, EntityDataSerializers.INT);
	/**
	 * Created once per entity and returned by getAnimatableInstanceCache, so GeckoLib keeps this
	 * instance's animation state here.
	 */
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	/**
	 * Holds the requested procedure clip, or "empty" when there is none; setAnimation writes it
	 * and procedurePredicate resets it to "empty" once the clip finishes.
	 */
	public String animationprocedure = "empty";

/**
 * True only when this entity moved horizontally since the previous tick.
 */
private boolean ultimateAnimationMoving(boolean reported) {
    // The xo, yo and zo fields hold the previous tick's position, so these differences are the
    // motion over one tick; climbing is passed as false, so vertical motion never counts.
    return ultimateActualMotion(reported, this.getX() - this.xo, this.getY() - this.yo, this.getZ() - this.zo, false);
}

/**
 * Non-finite deltas count as no motion. The vertical part is added only when climbing is true.
 */
private static boolean ultimateActualMotion(boolean reported, double horizontalX, double verticalY, double horizontalZ, boolean climbing) {
    // Returning before the sum keeps an infinite delta, whose square would pass the threshold,
    // from counting as motion.
    if (!Double.isFinite(horizontalX) || !Double.isFinite(verticalY) || !Double.isFinite(horizontalZ)) {
        return false;
    }
    // The squared length is compared directly, which avoids a square root.
    double horizontal = horizontalX * horizontalX + horizontalZ * horizontalZ;
    if (climbing) {
        horizontal += verticalY * verticalY;
    }
    // The threshold is on the squared length. dx=0.0008 and dz=0.0006 give 6.4e-7 + 3.6e-7 =
    // 1.0e-6, which is not greater, so this reports no motion.
    return horizontal > 1.0E-6D;
}


	/**
	 * xpReward 0 gives no base experience. Persistence plus removeWhenFarAway returning false keep
	 * the entity from despawning. FlyingMoveControl with a maximum turn of 10 and hovering set to
	 * true lets it hold its height without gravity.
	 */
	public TormentorTestEntity(EntityType<TormentorTestEntity> type, Level world) {
		super(type, world);
		xpReward = 0;
		setNoAi(false);
		setPersistenceRequired();
		moveControl = new FlyingMoveControl(this, 10, true);
	}

	/**
	 * Every accessor must get a default here or reading it later fails; the superclass must run
	 * first to define the inherited fields.
	 */
	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(SHOOT, false);
		builder.define(ANIMATION, "undefined");
		builder.define(TEXTURE, "tormentor");
		builder.define(DATA_tormentswitch, 0);
		builder.define(DATA_uuid_target, "none");
		builder.define(DATA_big_attack, 0);
	}
	/**
	 * Writing the synced field sends the value to clients, and addAdditionalSaveData saves it
	 * under "Texture".
	 */
	public void setTexture(String texture) {
		this.entityData.set(TEXTURE, texture);
	}
	public String getTexture() {
		return this.entityData.get(TEXTURE);
	}



	/**
	 * Flying navigation plans paths through air, matching the flying move control set in the
	 * constructor.
	 */
	@Override
	protected PathNavigation createNavigation(Level world) {
			return new FlyingPathNavigation(this, world);
	}

	/**
	 * No goals are added beyond those the superclass registers.
	 */
	@Override
	protected void registerGoals() {
		super.registerGoals();
	}


	@Override
	public boolean removeWhenFarAway(double distanceToClosestPlayer) {
		return false;
	}

	/**
	 * Ambient and hurt sounds share one id, which is looked up in the registry on every call.
	 */
	@Override
	public SoundEvent getAmbientSound() {
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("lanvirel:heartbeats"));
	}

	@Override
	public SoundEvent getHurtSound(DamageSource ds) {
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("lanvirel:heartbeats"));
	}

	@Override
	public SoundEvent getDeathSound() {
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("entity.generic.death"));
	}
	/**
	 * Fall damage is never taken: checkFallDamage is empty as well, and hurtServer refuses FALL
	 * damage.
	 */
	@Override
	public boolean causeFallDamage(double l, float d, DamageSource source) {
		return false;
	}

	@Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
		// Each listed source is refused before the superclass sees it, so it deals no damage and
		// returns false.
		if (source.is(DamageTypes.IN_FIRE))
			return false;
		// Checks on getDirectEntity test the projectile or attacker itself. A player's arrow or
		// melee hit is refused here, while a source whose direct entity is some other type goes on
		// to the later checks.
		if (source.getDirectEntity() instanceof AbstractArrow)
			return false;
		if (source.getDirectEntity() instanceof Player)
			return false;
		// Splash potions, lingering clouds and the NeoForge poison damage type are all refused by
		// this one check.
		if (source.getDirectEntity() instanceof AbstractThrownPotion || source.getDirectEntity() instanceof AreaEffectCloud || source.typeHolder().is(NeoForgeMod.POISON_DAMAGE))
			return false;
		if (source.is(DamageTypes.FALL))
			return false;
		if (source.is(DamageTypes.CACTUS))
			return false;
		if (source.is(DamageTypes.DROWN))
			return false;
		if (source.is(DamageTypes.LIGHTNING_BOLT))
			return false;
		if (source.is(DamageTypes.EXPLOSION) || source.is(DamageTypes.PLAYER_EXPLOSION))
			return false;
		if (source.is(DamageTypes.TRIDENT))
			return false;
		if (source.is(DamageTypes.FALLING_ANVIL))
			return false;
		if (source.is(DamageTypes.DRAGON_BREATH))
			return false;
		if (source.is(DamageTypes.WITHER))
			return false;
		if (source.is(DamageTypes.WITHER_SKULL))
			return false;
		// Only sources that pass every check reach the superclass, which applies the damage.
		return super.hurtServer(level, source, amount);
	}

	@Override
	@Nullable
	public SpawnGroupData finalizeSpawn(ServerLevelAccessor world, DifficultyInstance difficulty, EntitySpawnReason reason, @Nullable SpawnGroupData livingdata) {
		// The spawn procedure runs after the superclass has finished its setup. The superclass
		// result is returned unchanged.
		SpawnGroupData retval = super.finalizeSpawn(world, difficulty, reason, livingdata);
		TormentorTestOnInitialEntitySpawnProcedure.execute(world, this.getX(), this.getY(), this.getZ(), this);
		return retval;
	}

		/**
		 * These keys must match the ones read in readAdditionalSaveData. The reader falls back to
		 * the current value, so a renamed key would silently lose the saved value on load.
		 */
		@Override
		public void addAdditionalSaveData(ValueOutput compound) {
			super.addAdditionalSaveData(compound);
			compound.putString("Texture", this.getTexture());
			compound.putInt("Datatormentswitch", this.entityData.get(DATA_tormentswitch));
			compound.putString("Datauuid_target", this.entityData.get(DATA_uuid_target));
			compound.putInt("Databig_attack", this.entityData.get(DATA_big_attack));
			compound.putString("AnimationProcedure", this.entityData.get(ANIMATION));
		}

		@Override
		public void readAdditionalSaveData(ValueInput compound) {
			super.readAdditionalSaveData(compound);
			// Keys are read only when present, so a tag without them keeps the defaults from
			// defineSynchedData.
			this.setTexture(compound.getStringOr("Texture", this.getTexture()));
			// Writes ANIMATION directly rather than through setAnimation, so loading touches
			// neither animationprocedure nor the repeat-request tick.
			this.entityData.set(ANIMATION, compound.getStringOr("AnimationProcedure", this.entityData.get(ANIMATION)));
			this.entityData.set(DATA_tormentswitch, compound.getIntOr("Datatormentswitch", this.entityData.get(DATA_tormentswitch)));
			this.entityData.set(DATA_uuid_target, compound.getStringOr("Datauuid_target", this.entityData.get(DATA_uuid_target)));
			this.entityData.set(DATA_big_attack, compound.getIntOr("Databig_attack", this.entityData.get(DATA_big_attack)));
		}

	@Override
	public void baseTick() {
		// Target cleanup runs only on the server and before the superclass tick. Animation syncing
		// runs only on the client, after it.
		if (!this.level().isClientSide())
			clearInvalidAttackTarget();
		super.baseTick();
		// The tick procedure runs on both sides.
		TormentorTestOnEntityTickUpdateProcedure.execute(this.level(), this.getX(), this.getY(), this.getZ(), this);
		// Recomputes the bounding box from getDefaultDimensions every tick.
		this.refreshDimensions();
	}

	@Override
	public EntityDimensions getDefaultDimensions(Pose pose) {
		// scale(1) leaves width and height unchanged; the eye height is fixed at 10 blocks
		// whatever the pose.
		return super.getDefaultDimensions(pose).scale((float)1).withEyeHeight(10F);

	}
	/**
	 * Together with the empty doPush and pushEntities below, collisions never move this entity and
	 * it never moves others.
	 */
	@Override
	public boolean isPushable() {
		return false;
	}

	@Override
	protected void doPush(Entity entityIn) {
	}

	@Override
	protected void pushEntities() {
	}

	@Override
	protected void checkFallDamage(double y, boolean onGroundIn, BlockState state, BlockPos pos) {
	}

	@Override
	public void setNoGravity(boolean ignored) {
		// The argument is ignored; true is always passed on.
		super.setNoGravity(true);
	}

	@Override
	public void aiStep() {
		super.aiStep();
		// Re-applied after the superclass step, so the flag stays true whatever that step set.
		this.setNoGravity(true);
	}

	/**
	 * Registers no spawn placement, so this type gets no placement rule here.
	 */
	public static void init(RegisterSpawnPlacementsEvent event) {
	}

	/**
	 * Each value becomes a base value, and each attribute's own allowed range clamps it when read,
	 * so a value above a maximum acts as that maximum.
	 */
	public static AttributeSupplier.Builder createAttributes() {
		AttributeSupplier.Builder builder = Mob.createMobAttributes();
		builder = builder.add(Attributes.MOVEMENT_SPEED, 0.3);
		builder = builder.add(Attributes.MAX_HEALTH, 1024);
		builder = builder.add(Attributes.ARMOR, 100);
		builder = builder.add(Attributes.ATTACK_DAMAGE, 0);
		builder = builder.add(Attributes.FOLLOW_RANGE, 500);
		builder = builder.add(Attributes.KNOCKBACK_RESISTANCE, 10);
		builder = builder.add(Attributes.FLYING_SPEED, 0.3);
		builder = builder.add(Attributes.STEP_HEIGHT, 0.6F);
		return builder;
	}

	/**
	 * Holds the controller name that set the current clip; it is empty when the clip came from
	 * setAnimation directly or from an unnamed controller.
	 */
	private String procedureControllerRequester = "";
	/**
	 * Tick of the last accepted or repeated request. MIN_VALUE means none yet, and the check
	 * against it runs before the subtraction below, which keeps that subtraction from overflowing.
	 */
	private int lastAnimationRequestTick = Integer.MIN_VALUE;
	public void setAnimation(String animation) {
		// The owner is cleared here; setControllerAnimation records its owner after this call
		// returns.
		this.procedureControllerRequester = "";
		// Null, blank and the synced default "undefined" all mean no clip.
		if (animation == null || animation.isBlank() || animation.equals("undefined"))
			animation = "empty";
		// A repeat of the current clip within one tick of the last request only refreshes the
		// tick, so a caller asking every tick does not restart the clip. Example: requests at
		// tickCount 40 and 41 give 41 - 40 = 1, so the second is ignored; with a gap of 2 ticks
		// the request passes through and restarts the clip.
		if (animation.equals(this.animationprocedure) && this.lastAnimationRequestTick != Integer.MIN_VALUE && this.tickCount - this.lastAnimationRequestTick <= 1) {
			this.lastAnimationRequestTick = this.tickCount;
			return;
		}
		this.lastAnimationRequestTick = this.tickCount;
		this.animationprocedure = animation;
		// Clearing prevAnim makes procedurePredicate treat the clip as new, so it resets the
		// controller and plays from the start even when the name is unchanged.
		this.prevAnim = "empty";
		this.entityData.set(ANIMATION, animation);
	}
	public void applySyncedControllerAnimations() {}

	public void setControllerAnimation(String controller, String animation) {
		if (animation == null || animation.isBlank())
			animation = "empty";
		// A null controller counts as unnamed, and unnamed requests can always clear.
		String slot = controller == null ? "" : controller;
		// An "empty" request from a named controller only clears an animation that controller started
		if (!"empty".equals(animation) || slot.isBlank() || slot.equals(this.procedureControllerRequester)) {
			this.setAnimation(animation);
			this.procedureControllerRequester = slot;
		}
	}

	private static boolean animationFinished(AnimationController<?> controller) {
		return controller.hasAnimationFinished();
	}
	/**
	 * forceAnimationReset makes the controller reload on its next setAnimation, even if the same
	 * clip is given.
	 */
	private static void resetController(AnimationController<?> controller) {
		controller.stop();
		controller.forceAnimationReset();
	}
	/**
	 * LOOP repeats the clip, HOLD plays it once and keeps the last frame, and DEFAULT uses the
	 * loop setting stored with the clip.
	 */
	private void playAnimation(AnimationController<?> controller, String clip, String mode) {
		var anim = switch (mode) {
			case "LOOP" -> RawAnimation.begin().thenLoop(clip);
			case "HOLD" -> RawAnimation.begin().thenPlayAndHold(clip);
			case "DEFAULT" -> RawAnimation.begin().thenPlay(clip);
			// Any other mode, including "PLAY_ONCE", plays once.
			default -> RawAnimation.begin().then(clip, LoopType.PLAY_ONCE);
		};
		controller.setAnimation(anim);
	}

	private PlayState movementPredicate(AnimationTest<TormentorTestEntity> event) {
		// This runs only while no procedure clip is requested. The first matching check wins.
		if (this.animationprocedure.equals("empty")) {
					// Death is checked first, so an entity that is also sneaking or sprinting
					// still plays the death clip while dying.
					if (this.isDeadOrDying()) {
						playAnimation(event.controller(), "animation.tormentor.death", "PLAY_ONCE");
						return PlayState.CONTINUE;
					}
		if (this.isShiftKeyDown()) {
						playAnimation(event.controller(), "animation.tormentor.fold", "LOOP");
						return PlayState.CONTINUE;
					}
		if (this.isSprinting()) {
						playAnimation(event.controller(), "animation.tormentor.idle", "LOOP");
						return PlayState.CONTINUE;
					}

				playAnimation(event.controller(), "animation.tormentor.splay", "LOOP");
				return PlayState.CONTINUE;
		}
		// STOP halts this controller while a procedure clip is requested.
		return PlayState.STOP;
	}
	/**
	 * Holds the last clip the procedure controller started, or "empty"; it is compared with
	 * animationprocedure to detect a new request.
	 */
	private String prevAnim = "empty";
	/**
	 * Each call handles one of three states: no request stops and resets the controller; a new
	 * name restarts it with that clip; the same name keeps playing until finished and then clears
	 * the request. Example: setAnimation("attack") sets prevAnim to "empty", so the next call
	 * starts attack; when it ends, animationprocedure returns to "empty" and movementPredicate
	 * takes over again.
	 */
	private PlayState procedurePredicate(AnimationTest<TormentorTestEntity> event) {
		String request = this.animationprocedure;
		if(request.equals("empty")) {
			this.prevAnim = "empty";
			resetController(event.controller());
			return PlayState.STOP;
		} else if(!request.equals(this.prevAnim)) {
			resetController(event.controller());
			playAnimation(event.controller(), request, "DEFAULT");
			this.prevAnim = request;
			return PlayState.CONTINUE;
		} else if(animationFinished(event.controller())) {
			// Clearing the request here hands control back to the movement controller; without it,
			// the same name would keep this controller in CONTINUE.
			this.animationprocedure = "empty";
			this.prevAnim = "empty";
			resetController(event.controller());
			return PlayState.STOP;
		}
		return PlayState.CONTINUE;
	}
	/**
	 * Unlike the superclass, which removes a dead entity after 20 ticks, this keeps the body for
	 * 1300 ticks.
	 */
	protected void tickDeath() {
		// The actions fire only when the counter equals 1300, so they run once even if this keeps
		// being called.
		++this.deathTime;
		if (this.deathTime == 1300) {
			this.remove(Entity.RemovalReason.KILLED);
			// The procedure receives the position after removal; the position values are still
			// readable.
			TormentorTestDeathTimeIsReachedProcedure.execute(this.level(), this.getX(), this.getY(), this.getZ());
		}
	}
	/**
	 * Reads the synced field, so on a client it shows the server's last accepted request.
	 */
	public String getSyncedAnimation() {
		return this.entityData.get(ANIMATION);
	}
	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		if (this.geckoPreviewActive()) {
			// A static preview registers no controller at all. Either preview form skips the
			// movement and procedure controllers.
			if (!this.geckoPreviewStatic()) data.add(new TransitionAnimationController<>("preview", 0, event -> event.setAndContinue(this.geckoPreviewOneShot
					? RawAnimation.begin().thenPlayAndHold(this.geckoPreviewAnimation)
					: RawAnimation.begin().thenLoop(this.geckoPreviewAnimation))));
			return;
		}
		// Both controllers use a 60-tick transition.
		data.add(new TransitionAnimationController<>("movement", 60, this::movementPredicate)
				.setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new TransitionAnimationController<>("procedure", 60, this::procedurePredicate)
				.setParticleKeyframeHandler(this::spawnKeyframeParticle));
	}
	/**
	 * Shared by all instances and safe across threads. add returns false for a name already
	 * present, so each bad effect name is warned about only once.
	 */
	private static final java.util.Set<String> UNKNOWN_PARTICLE_EFFECTS = java.util.concurrent.ConcurrentHashMap.newKeySet();

	private void spawnKeyframeParticle(KeyFrameEvent<TormentorTestEntity, ParticleKeyframeData> event) {
		String effect = event.keyframeData().getEffect();
		Identifier effectLoc = Identifier.tryParse(effect);
		// A null parse result or a non-simple particle type falls through to the warning. The
		// particle spawns at half the entity height.
		if (effectLoc != null && BuiltInRegistries.PARTICLE_TYPE.getValue(effectLoc) instanceof SimpleParticleType type) {
			this.level().addParticle(type, this.getX(), this.getY() + this.getBbHeight() * 0.5, this.getZ(), 0, 0, 0);
		} else if (UNKNOWN_PARTICLE_EFFECTS.add(effect)) {
			net.lanvirel.LanvirelMod.LOGGER.warn("Particle keyframe effect \"{}\" in TormentorTest animations is not a registered particle id, so nothing is spawned", effect);
		}
	}
	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}
	public int tintArgb() {
		return net.lanvirel.client.renderer.EntityTint.pack(0xffffff, 1.0D);
	}

/**
 * Holds the target seen dead on the previous check; it is compared by identity to tell a new dead
 * target from the same one.
 */
private LivingEntity lastDeadAttackTarget;
/**
 * Counts the consecutive ticks the current target has been dead, from 0 to 3.
 */
private int deadAttackTargetTicks;

/**
 * Called each server tick from baseTick. Example: a target dies on tick 10; ticks 10, 11 and 12
 * raise the count to 1, 2 and 3, and the target is cleared on tick 12.
 */
private void clearInvalidAttackTarget() {
    LivingEntity target = this.getTarget();
    // Players matching either check are dropped at once, without the three-tick grace.
    if (target instanceof Player player && (player.isCreative() || player.isSpectator())) {
        this.lastDeadAttackTarget = null;
        this.deadAttackTargetTicks = 0;
        this.setTarget(null);
        return;
    }
    if (target != null && target.isDeadOrDying()) {
        // A different target that matches this check restarts the count.
        if (target != this.lastDeadAttackTarget) {
            this.lastDeadAttackTarget = target;
            this.deadAttackTargetTicks = 0;
        }
        if (this.deadAttackTargetTicks < 3) this.deadAttackTargetTicks++;
        // The target is dropped on the third consecutive tick of the check. The counter is capped
        // at 3.
        if (this.deadAttackTargetTicks >= 3) this.setTarget(null);
        return;
    }
    // A live or absent target resets the tracking, so a later dead target counts from zero.
    this.lastDeadAttackTarget = null;
    this.deadAttackTargetTicks = 0;
}

}
