/*
 * Large monster with GeckoLib animation, its own damage filtering and a preview mode. Each server
 * tick first drops invalid targets, then runs the inherited tick, the tick procedure and a size
 * refresh. hurtServer refuses several damage kinds and sends the rest through two separate
 * immunity windows, whose length comes from GlobalDamageImmunityProcedure. setAnimation and
 * setControllerAnimation write animationprocedure and the synced ANIMATION value, and three
 * controllers read that state each evaluation: the procedure controller plays a request once and
 * clears it, the movement controller yields while a request is pending, and the attacking
 * controller plays one clip per swing.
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
import net.lanvirel.procedures.GlobalDamageImmunityProcedure;
import net.lanvirel.procedures.NonLevProcedure;
import net.lanvirel.procedures.SpiderAmbusherEntityIsHurtProcedure;
import net.lanvirel.procedures.SpiderAmbusherOnEntityTickUpdateProcedure;
import net.lanvirel.procedures.SpiderAmbusherOnInitialEntitySpawnProcedure;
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
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.MoveBackToVillageGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.projectile.throwableitemprojectile.AbstractThrownPotion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.WebBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

public class SpiderAmbusherEntity extends Monster implements DamageCapAccess, GeckoPreviewEntity, GeoEntity, IdleAnimationAccess {

	/**
	 * When true, the preview controller plays the preview clip once and holds its last frame; when
	 * false it loops the clip.
	 */
	private boolean geckoPreviewOneShot;

	@Override
	public String geckoIdleAnimationName() {
		// The same clip name that movementPredicate falls back to when no other state matches.
		return "animation.spider_ambusher.idle";
	}

	@Override
	public void geckoSetPreviewOneShot(boolean once) {
		this.geckoPreviewOneShot = once;
	}
	/**
	 * null means no preview, an empty string means a static preview with no controller, and any
	 * other value is the clip the preview controller plays.
	 */
	private String geckoPreviewAnimation = null;
	/**
	 * Starts at 1.0, the unscaled size, until geckoSetPreviewScale changes it.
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
		// A null request still turns the preview on, in its static form.
		this.geckoPreviewAnimation = animation == null ? "" : animation;
	}

	/**
	 * Any configured value counts as active, including "", and nothing in this class sets the
	 * field back to null, so once configured the preview stays on.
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
	 * These values live in entity data so that a value set on the server reaches clients; each one
	 * gets its starting value in defineSynchedData.
	 */
	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData
			.defineId(SpiderAmbusherEntity.class, EntityDataSerializers.BOOLEAN);
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData
			.defineId(SpiderAmbusherEntity.class, EntityDataSerializers.STRING);
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData
			.defineId(SpiderAmbusherEntity.class, EntityDataSerializers.STRING);
	/**
	 * Both integers are saved and loaded under the keys "Datarandomsize" and "Datatime_in_air".
	 */
	public static final EntityDataAccessor<Integer> DATA_randomsize = SynchedEntityData
			.defineId(SpiderAmbusherEntity.class, EntityDataSerializers.INT);
	public static final EntityDataAccessor<Integer> DATA_time_in_air = SynchedEntityData
			.defineId(SpiderAmbusherEntity.class, EntityDataSerializers.INT);
	/**
	 * GeckoLib's per-instance animation state, handed out through getAnimatableInstanceCache.
	 */
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	/**
	 * Latch for attackingPredicate: swinging is set on the first frame of a swing, and lastSwing
	 * holds the game time of that frame.
	 */
	private boolean swinging;
	private long lastSwing;
	/**
	 * The current procedure clip request, where "empty" means none. setAnimation writes it, and
	 * procedurePredicate sets it back to "empty" when the clip ends without touching ANIMATION.
	 */
	public String animationprocedure = "empty";


	/**
	 * Compares the current position with the previous tick's xo, yo and zo with climbing off, so
	 * only horizontal travel decides the result.
	 */
	private boolean ultimateAnimationMoving(boolean reported) {
		return ultimateActualMotion(reported, getX() - xo, getY() - yo, getZ() - zo, false);
	}

	// Horizontal movement only counts unless climbing, where vertical movement is included too.
	private static boolean ultimateActualMotion(boolean reported, double dx, double dy, double dz, boolean climbing) {
		// Non-finite deltas count as not moving. The threshold applies to a squared distance, so
		// 1.0E-6 means about 0.001 blocks of travel since the last position.
		return Double.isFinite(dx) && Double.isFinite(dy) && Double.isFinite(dz)
				&& dx * dx + dz * dz + (climbing ? dy * dy : 0.0) > 1.0E-6;
	}

	public SpiderAmbusherEntity(EntityType<SpiderAmbusherEntity> type, Level world) {
		super(type, world);
		// Ten experience points are the base reward for killing this mob.
		xpReward = 10;
		setNoAi(false);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		// Starting values: no shot, "undefined" for the animation (setAnimation reads that as
		// "empty"), the default texture name, a size value of 1 and zero air time.
		super.defineSynchedData(builder);
		builder.define(SHOOT, false);
		builder.define(ANIMATION, "undefined");
		builder.define(TEXTURE, "spider_ambusher");
		builder.define(DATA_randomsize, 1);
		builder.define(DATA_time_in_air, 0);
	}

	/**
	 * The texture name is synced, so clients pick up a change, and it is written to the save under
	 * "Texture".
	 */
	public void setTexture(String texture) {
		this.entityData.set(TEXTURE, texture);
	}

	public String getTexture() {
		return this.entityData.get(TEXTURE);
	}

	@Override
	protected void registerGoals() {
		super.registerGoals();
		// The two false arguments mean a target is picked without needing line of sight or a
		// reachable path.
		this.targetSelector.addGoal(1,
				new NearestAttackableTargetGoal(this, Player.class, false, false) {
					@Override
					public boolean canContinueToUse() {
						double x = SpiderAmbusherEntity.this.getX();
						double y = SpiderAmbusherEntity.this.getY();
						double z = SpiderAmbusherEntity.this.getZ();
						Entity entity = SpiderAmbusherEntity.this;
						Level world = SpiderAmbusherEntity.this.level();
						// The target is kept only while the inherited checks pass and
						// NonLevProcedure.execute also returns true for this entity.
						return super.canContinueToUse() && NonLevProcedure.execute(entity);
					}
				});
		this.targetSelector.addGoal(2,
				new NearestAttackableTargetGoal(this, LongLegsFlyEntity.class, false, false) {
					@Override
					public boolean canContinueToUse() {
						double x = SpiderAmbusherEntity.this.getX();
						double y = SpiderAmbusherEntity.this.getY();
						double z = SpiderAmbusherEntity.this.getZ();
						Entity entity = SpiderAmbusherEntity.this;
						Level world = SpiderAmbusherEntity.this.level();
						// The same gate as the player goal, applied to LongLegsFlyEntity targets
						// at the next priority.
						return super.canContinueToUse() && NonLevProcedure.execute(entity);
					}
				});
		// 1.2 is the chase speed multiplier, and false means the goal does not keep chasing a
		// target it cannot see.
		this.goalSelector.addGoal(3, new MeleeAttackGoal(this, 1.2, false) {
			@Override
			protected boolean canPerformAttack(LivingEntity entity) {
				// 5.76 is 2.4 squared, so a hit lands only within 2.4 blocks, with line of sight,
				// and once the attack cooldown is ready.
				return this.isTimeToAttack() && this.mob.distanceToSqr(entity) < 5.76 && this.mob.getSensing().hasLineOfSight(entity);
			}
		});
		// setAlertOthers makes nearby mobs of the same type also target whoever hurt this one.
		this.targetSelector.addGoal(4, (new HurtByTargetGoal(this)).setAlertOthers());
		this.goalSelector.addGoal(5, new MoveBackToVillageGoal(this, 0.6, false));
		// Wandering both starts and continues only while NonLevProcedure.execute returns true, so
		// the procedure can hold the mob still.
		this.goalSelector.addGoal(6, new RandomStrollGoal(this, 1) {
			@Override
			public boolean canUse() {
				double x = SpiderAmbusherEntity.this.getX();
				double y = SpiderAmbusherEntity.this.getY();
				double z = SpiderAmbusherEntity.this.getZ();
				Entity entity = SpiderAmbusherEntity.this;
				Level world = SpiderAmbusherEntity.this.level();
				return super.canUse() && NonLevProcedure.execute(entity);
			}

			@Override
			public boolean canContinueToUse() {
				double x = SpiderAmbusherEntity.this.getX();
				double y = SpiderAmbusherEntity.this.getY();
				double z = SpiderAmbusherEntity.this.getZ();
				Entity entity = SpiderAmbusherEntity.this;
				Level world = SpiderAmbusherEntity.this.level();
				return super.canContinueToUse() && NonLevProcedure.execute(entity);
			}
		});
		// Swimming to stay afloat has the lowest priority here.
		this.goalSelector.addGoal(7, new FloatGoal(this));
	}


	@Override
	public SoundEvent getHurtSound(DamageSource ds) {
		// The id is parsed and looked up in the sound registry on every call.
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("entity.generic.hurt"));
	}

	@Override
	public SoundEvent getDeathSound() {
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("entity.spider.death"));
	}

	/**
	 * The hurt procedure runs before any of the rejections below, so it fires even for hits that
	 * are then refused.
	 */
	@Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
		SpiderAmbusherEntityIsHurtProcedure.execute(this);
		// Arrows, potions, effect clouds, poison and the listed damage types are refused before
		// any immunity handling, so they never change either damage window.
		if (source.getDirectEntity() instanceof AbstractArrow)
			return false;
		if (source.getDirectEntity() instanceof AbstractThrownPotion || source.getDirectEntity() instanceof AreaEffectCloud || source.typeHolder().is(NeoForgeMod.POISON_DAMAGE))
			return false;
		if (source.is(DamageTypes.FALL))
			return false;
		if (source.is(DamageTypes.CACTUS))
			return false;
		if (source.is(DamageTypes.LIGHTNING_BOLT))
			return false;
		if (source.is(DamageTypes.WITHER))
			return false;
		if (source.is(DamageTypes.WITHER_SKULL))
			return false;
		// Everything left goes through the two immunity windows, which in turn call the inherited
		// hurtServer.
		return this.ultimateDamageHit(level, source, amount);
	}

	@Override
	public SpawnGroupData finalizeSpawn(ServerLevelAccessor world, DifficultyInstance difficulty, EntitySpawnReason reason, @Nullable SpawnGroupData livingdata) {
		// The spawn procedure runs after the inherited setup, and the inherited spawn data is
		// returned unchanged.
		SpawnGroupData retval = super.finalizeSpawn(world, difficulty, reason, livingdata);
		SpiderAmbusherOnInitialEntitySpawnProcedure.execute(world, this);
		return retval;
	}

	@Override
	public void addAdditionalSaveData(ValueOutput compound) {
		super.addAdditionalSaveData(compound);
		// The keys written here must match the ones readAdditionalSaveData reads.
		compound.putString("Texture", this.getTexture());

		compound.putInt("Datarandomsize", this.entityData.get(DATA_randomsize));
		compound.putInt("Datatime_in_air", this.entityData.get(DATA_time_in_air));

		// The synced ANIMATION value is saved, not animationprocedure, and loading does not copy
		// it back into animationprocedure.
		compound.putString("AnimationProcedure", this.entityData.get(ANIMATION));
	}

	@Override
	public void readAdditionalSaveData(ValueInput compound) {
		// Keys missing from the tag leave the defaults set in defineSynchedData in place.
		super.readAdditionalSaveData(compound);
		this.setTexture(compound.getStringOr("Texture", this.getTexture()));

		this.entityData.set(ANIMATION, compound.getStringOr("AnimationProcedure", this.entityData.get(ANIMATION)));

		this.entityData.set(DATA_randomsize, compound.getIntOr("Datarandomsize", this.entityData.get(DATA_randomsize)));


		this.entityData.set(DATA_time_in_air, compound.getIntOr("Datatime_in_air", this.entityData.get(DATA_time_in_air)));
	}

	@Override
	public void baseTick() {
		// Target cleanup runs only when isClientSide() is false, and it runs ahead of the inherited
		// tick.
		if (!this.level().isClientSide()) {
			this.clearInvalidAttackTarget();
		}
		super.baseTick();
		// Synced animation requests are read only when isClientSide() is true.
		SpiderAmbusherOnEntityTickUpdateProcedure.execute(this.level(), this.getX(), this.getY(), this.getZ(), this);
		// The bounding box is recomputed from getDefaultDimensions every tick, so a size change
		// takes effect on the next tick.
		this.refreshDimensions();
	}

	@Override
	public EntityDimensions getDefaultDimensions(Pose p_33597_) {
		// Width and height of the inherited size are both scaled by 1.4, so a 1.0 by 1.0 base
		// becomes 1.4 by 1.4.
		return super.getDefaultDimensions(p_33597_).scale((float) 1.4);
	}

	public static void init(RegisterSpawnPlacementsEvent event) {
	}

	/**
	 * Each add returns the builder itself, so the reassignments act like one chain.
	 */
	public static AttributeSupplier.Builder createAttributes() {
		AttributeSupplier.Builder builder = Mob.createMobAttributes();
		builder = builder.add(Attributes.MOVEMENT_SPEED, 0.35);
		builder = builder.add(Attributes.MAX_HEALTH, 120);
		builder = builder.add(Attributes.ARMOR, 3);
		builder = builder.add(Attributes.ATTACK_DAMAGE, 10);
		builder = builder.add(Attributes.FOLLOW_RANGE, 80);
		// A knockback resistance of 0.1 cancels a tenth of incoming knockback, and a step height
		// of 0.6 climbs slabs but not full blocks.
		builder = builder.add(Attributes.KNOCKBACK_RESISTANCE, 0.1);
		builder = builder.add(Attributes.ATTACK_KNOCKBACK, 0.2);
		builder = builder.add(Attributes.STEP_HEIGHT, 0.6);
		return builder;
	}

	/**
	 * The name of the controller that owns the current request, where "" means no named owner;
	 * setAnimation clears it and setControllerAnimation sets it.
	 */
	private String procedureControllerRequester = "";
	/**
	 * The tickCount of the last setAnimation call. Integer.MIN_VALUE means no call yet, which
	 * keeps the repeat check from matching the first request.
	 */
	private int lastAnimationRequestTick = Integer.MIN_VALUE;
	/**
	 * True from the start of an attack clip until attackingPredicate sees that clip finished.
	 */
	private boolean attackAnimationPlaying;


	public void setAnimation(String animation) {
		this.procedureControllerRequester = "";
		// Null, blank and "undefined" all mean no procedure animation.
		if (animation == null || animation.isBlank() || animation.equals("undefined")) {
			animation = "empty";
		}
		// Repeated requests for the same animation on consecutive ticks do not restart it.
		if (animation.equals(this.animationprocedure)
				&& this.lastAnimationRequestTick != Integer.MIN_VALUE
				&& this.tickCount - this.lastAnimationRequestTick <= 1) {
			this.lastAnimationRequestTick = this.tickCount;
			return;
		}
		this.lastAnimationRequestTick = this.tickCount;
		this.animationprocedure = animation;
		// Resetting prevAnim makes procedurePredicate treat the request as new and start it from
		// the beginning, even when the name is unchanged.
		this.prevAnim = "empty";
		// Called on the server, this write carries the request to clients.
		this.entityData.set(ANIMATION, animation);
	}

	public void applySyncedControllerAnimations() {
	}

	/**
	 * An "empty" request from a named controller is ignored unless that controller owns the
	 * current animation, so one controller cannot cancel another's clip. A null controller is
	 * treated as unnamed.
	 */
	public void setControllerAnimation(String controller, String animation) {
		if (animation == null || animation.isBlank()) {
			animation = "empty";
		}
		String slot = controller == null ? "" : controller;
		// For example, if controller "a" started a clip, "empty" from "b" is ignored, while
		// "empty" from "a" or from an unnamed caller clears it.
		if ("empty".equals(animation) && !slot.isBlank()
				&& !slot.equals(this.procedureControllerRequester)) {
			return;
		}
		// The owner is set after setAnimation because setAnimation clears it.
		this.setAnimation(animation);
		this.procedureControllerRequester = slot;
	}

	private static boolean animationFinished(AnimationController<?> controller) {
		return controller.hasAnimationFinished();
	}

	/**
	 * Used before every fresh start and after every finish, so no clip carries over into the next
	 * one.
	 */
	private static void resetController(AnimationController<?> controller) {
		controller.stop();
		controller.forceAnimationReset();
	}

	/**
	 * Maps a mode name to a play style: HOLD keeps the last frame, LOOP repeats, DEFAULT uses
	 * thenPlay, and any other string, such as "PLAY_ONCE", plays once.
	 */
	private void playAnimation(AnimationController<?> controller, String clip, String mode) {
		RawAnimation animation = switch (mode) {
			case "HOLD" -> RawAnimation.begin().thenPlayAndHold(clip);
			case "LOOP" -> RawAnimation.begin().thenLoop(clip);
			case "DEFAULT" -> RawAnimation.begin().thenPlay(clip);
			default -> RawAnimation.begin().then(clip, LoopType.PLAY_ONCE);
		};
		controller.setAnimation(animation);
	}

	/**
	 * Yields entirely while a procedure animation is requested. Otherwise the checks run in a
	 * fixed order (death, then the two state checks, then movement, then idle), and the first
	 * match wins.
	 */
	private PlayState movementPredicate(AnimationTest<SpiderAmbusherEntity> event) {
		if (!this.animationprocedure.equals("empty")) {
			return PlayState.STOP;
		}
		if (this.isDeadOrDying()) {
			playAnimation(event.controller(),"animation.spider_ambusher.death", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		// Water selects the prowling loop even when the mob is not moving.
		if (this.isInWater()) {
			playAnimation(event.controller(),"animation.spider_ambusher.prowling", "LOOP");
			return PlayState.CONTINUE;
		}
		// The crouching flag selects the ambushing loop ahead of the movement test.
		if (this.isShiftKeyDown()) {
			playAnimation(event.controller(),"animation.spider_ambusher.ambushing", "LOOP");
			return PlayState.CONTINUE;
		}
		if (this.ultimateAnimationMoving(event.isMoving())) {
			playAnimation(event.controller(),"animation.spider_ambusher.prowling", "LOOP");
			return PlayState.CONTINUE;
		}
		playAnimation(event.controller(),"animation.spider_ambusher.idle", "LOOP");
		return PlayState.CONTINUE;
	}

	/**
	 * Plays the attack clip once per swing and never cuts a running attack clip short.
	 */
	private PlayState attackingPredicate(AnimationTest<SpiderAmbusherEntity> event) {
		// getAttackAnim above 0 means a swing is in progress. Only the first frame that sees it
		// sets the latch, so one swing gives one trigger.
		if (this.getAttackAnim(event.renderState().getPartialTick()) > 0 && !swinging) {
			swinging = true;
			lastSwing = level().getGameTime();
		}
		// A swing counts as active for 7 game-time ticks from its start.
		if (swinging && lastSwing + 7 <= level().getGameTime()) {
			swinging = false;
		}
		// While an attack clip is still playing, new swings do not restart it.
		if (this.attackAnimationPlaying && !animationFinished(event.controller())) {
			return PlayState.CONTINUE;
		}
		// A finished clip is reset once here, before a new swing can start another.
		if (this.attackAnimationPlaying) {
			this.attackAnimationPlaying = false;
			resetController(event.controller());
		}
		if (swinging) {
			this.attackAnimationPlaying = true;
			resetController(event.controller());
			playAnimation(event.controller(),"animation.spider_ambusher.attack","PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		// STOP leaves the model to the other controllers when no attack is due.
		return PlayState.STOP;
	}

	/**
	 * The clip the procedure controller last started, or "empty" for none; it differs from
	 * animationprocedure only until the controller picks up a new request.
	 */
	private String prevAnim = "empty";

	/**
	 * Plays a requested procedure clip once and clears the request when the clip finishes.
	 */
	private PlayState procedurePredicate(AnimationTest<SpiderAmbusherEntity> event) {
		String request = this.animationprocedure;
		// With no request, the controller is reset on every evaluation, so a later request always
		// starts from its first frame.
		if (request.equals("empty")) {
			this.prevAnim = "empty";
			resetController(event.controller());
			return PlayState.STOP;
		}
		// A new name, or a repeat after setAnimation has reset prevAnim, restarts the clip.
		if (!request.equals(this.prevAnim)) {
			resetController(event.controller());
			playAnimation(event.controller(), request, "DEFAULT");
			this.prevAnim = request;
			return PlayState.CONTINUE;
		}
		// Clearing the request here lets movementPredicate take over again on the next evaluation.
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
		// Replaces the inherited death tick: the count goes up once per call and the entity is
		// removed on the 30th call, 1.5 seconds at 20 ticks per second.
		++this.deathTime;
		if (this.deathTime == 30) {
			this.remove(RemovalReason.KILLED);
		}
	}
 
	/**
	 * The last requested name as held in entity data; it is not cleared when the local clip
	 * finishes.
	 */
	public String getSyncedAnimation() {
		return this.entityData.get(ANIMATION);
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		// In preview mode only the preview controller is registered, and none at all for a static
		// preview, so the gameplay controllers never run there.
		if (geckoPreviewActive()) {
			if (!geckoPreviewStatic()) {
				data.add(new TransitionAnimationController<>("preview", 0, event -> event.setAndContinue(
						this.geckoPreviewOneShot ? RawAnimation.begin().thenPlayAndHold(this.geckoPreviewAnimation)
								: RawAnimation.begin().thenLoop(this.geckoPreviewAnimation))));
			}
			return;
		}
		// All three controllers run together with a 15-tick transition. Movement and procedure
		// hand over through animationprocedure, and attacking runs alongside both.
		data.add(new TransitionAnimationController<>("movement", 15, this::movementPredicate)
				.setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new TransitionAnimationController<>("attacking", 15, this::attackingPredicate)
				.setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new TransitionAnimationController<>("procedure", 15, this::procedurePredicate)
				.setParticleKeyframeHandler(this::spawnKeyframeParticle));
	}

	/**
	 * This set is shared across all instances, so each unknown effect string is logged once per
	 * run rather than at every keyframe.
	 */
	private static final Set<String> UNKNOWN_PARTICLE_EFFECTS = ConcurrentHashMap.newKeySet();

	/**
	 * Handles particle keyframes in the clips of all three gameplay controllers.
	 */
	private void spawnKeyframeParticle(KeyFrameEvent<SpiderAmbusherEntity, ParticleKeyframeData> event) {
		String effect = event.keyframeData().getEffect();
		Identifier id = Identifier.tryParse(effect);
		// Only ids that resolve to a SimpleParticleType spawn anything, and they spawn with zero
		// velocity.
		if (id != null && BuiltInRegistries.PARTICLE_TYPE.getValue(id) instanceof SimpleParticleType particle) {
			this.level().addParticle(particle, this.getX(), this.getY() + this.getBbHeight() * 0.5D, this.getZ(),
					0.0D, 0.0D, 0.0D);
		} else if (UNKNOWN_PARTICLE_EFFECTS.add(effect)) {
			LanvirelMod.LOGGER.warn(
					"Particle keyframe effect \"{}\" in SpiderAmbusher animations is not a registered particle id, so nothing is spawned",
					effect);
		}
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}

	/**
	 * Cache for ultimateSampleVisualYaw: the tick of the last new target (Long.MIN_VALUE for none)
	 * and the yaw at the start and end of that tick.
	 */
	private long ultimateVisualYawTick = Long.MIN_VALUE;
	private float ultimateVisualYawPrevious;
	private float ultimateVisualYawCurrent;

	// Turns the rendered body yaw towards the actual body rotation at a limited rate per tick.
	public float ultimateSampleVisualYaw(float partial, float baseline) {
		// Dead, sleeping or riding entities use the caller's baseline and drop the cache, so the
		// next live sample starts fresh.
		if (!this.isAlive() || this.isSleeping() || this.isPassenger()) {
			this.ultimateVisualYawTick = Long.MIN_VALUE;
			return baseline;
		}
		if (!Float.isFinite(baseline)) {
			baseline = 0.0F;
		}
		// The first sample, or a tick counter that has gone backwards, starts again from the
		// baseline.
		long now = this.tickCount;
		long elapsed = now - this.ultimateVisualYawTick;
		float rate = 180.0F;
		if (!Float.isFinite(rate) || rate <= 0.0F) {
			rate = 180.0F;
		}
		if (this.ultimateVisualYawTick == Long.MIN_VALUE || elapsed < 0L) {
			this.ultimateVisualYawPrevious = Mth.wrapDegrees(baseline);
			elapsed = 1L;
		} else if (elapsed > 0L) {
			this.ultimateVisualYawPrevious = this.ultimateVisualYawCurrent;
			elapsed = 1L;
		}
		// Only the first call in a tick computes a new target. Later frames in the same tick
		// interpolate between the same two values.
		if (this.ultimateVisualYawTick != now) {
			float desired = this.yBodyRot;
			if (!Float.isFinite(desired)) {
				desired = baseline;
			}
			// At 180 degrees per second and 20 ticks per second the limit is 9 degrees. With
			// previous 0 and desired 30, current becomes 9, and partial 0.5 returns 4.5.
			float limit = rate / 20.0F * elapsed;
			// wrapDegrees on the difference takes the shorter way round: from 170 to -170 the
			// delta is 20, not -340.
			this.ultimateVisualYawCurrent = Mth.wrapDegrees(this.ultimateVisualYawPrevious
					+ Mth.clamp(Mth.wrapDegrees(desired - this.ultimateVisualYawPrevious), -limit, limit));
			this.ultimateVisualYawTick = now;
		}
		// A non-finite partial falls back to 0, which returns the start yaw.
		if (!Float.isFinite(partial)) {
			partial = 0.0F;
		}
		// The wrapped delta is scaled by the partial tick, clamped to 0..1, so frames within a
		// tick move smoothly from the start yaw to the end yaw.
		return Mth.wrapDegrees(this.ultimateVisualYawPrevious + Mth.wrapDegrees(
				this.ultimateVisualYawCurrent - this.ultimateVisualYawPrevious) * Mth.clamp(partial, 0.0F, 1.0F));
	}

	@Override
	public void makeStuckInBlock(BlockState state, Vec3 multiplier) {
		// Cobwebs do not slow this entity; any other block still applies its slowdown through the
		// inherited method.
		if (state.getBlock() instanceof WebBlock)
			return;
		super.makeStuckInBlock(state, multiplier);
	}

	// Separate invulnerability timers for hits with and without an attacking entity.
	private static final class DamageImmunityWindow {
		/**
		 * The game time at which this window's immunity ends.
		 */
		long expiresAt;
		/**
		 * During immunity the inherited hurt applies only damage above lastHurt, so each window
		 * keeps its own copy to restore on a switch.
		 */
		float lastHit;
	}

	private final DamageImmunityWindow sourcedDamageWindow = new DamageImmunityWindow();
	private final DamageImmunityWindow unsourcedDamageWindow = new DamageImmunityWindow();
	/**
	 * The window whose values are loaded into invulnerableTime and lastHurt; null before the first
	 * hit, and set back to its earlier value after every hit.
	 */
	private DamageImmunityWindow currentDamageWindow;
	/**
	 * The dying target being counted and the number of ticks it has been seen, used by
	 * clearInvalidAttackTarget.
	 */
	private LivingEntity lastDeadAttackTarget;
	private int deadAttackTargetTicks;

	/**
	 * Asks the global procedure for the immunity length after a hit of the given size.
	 */
	private int ultimateDamageTicks(double damageamount, DamageSource source) {
		Entity sourceentity = source == null ? null : source.getEntity();
		Entity entity = this;
		Level world = this.level();
		double x = this.getX();
		double y = this.getY();
		double z = this.getZ();
		// The procedure receives the health actually lost and returns the immunity length in
		// ticks.
		double duration = GlobalDamageImmunityProcedure.execute(entity, sourceentity, damageamount);
		// The result is rounded and clamped to 0..12000 ticks, and a NaN or infinite result falls
		// back to 10. For example, 37.6 gives 38, -5 gives 0 and 20000 gives 12000.
		return Double.isFinite(duration) ? (int) Math.max(0, Math.min(12_000, Math.round(duration))) : 10;
	}

	/**
	 * Keeps one immunity window for hits whose source has an attacking entity and another for hits
	 * without one. Each hit runs against its own window's timer and last-hit value.
	 */
	private boolean ultimateDamageHit(ServerLevel level, DamageSource source, float amount) {
		// getEntity is the entity responsible for the hit, so a melee attacker makes the hit
		// sourced, while damage with no responsible entity uses the other window.
		DamageImmunityWindow window = source.getEntity() == null ? this.unsourcedDamageWindow : this.sourcedDamageWindow;
		// The earlier window, timer and last-hit value are kept so the finally block can put the
		// other window's state back.
		DamageImmunityWindow previousWindow = this.currentDamageWindow;
		int previousTimer = this.invulnerableTime;
		float previousHit = this.lastHurt;
		long now = this.level().getGameTime();
		// Switching windows loads invulnerableTime from that window's remaining time plus 10. With 15
		// ticks left it becomes 25, and an expired window gives 0. The remaining time is capped at
		// 12000.
		if (window != previousWindow) {
			long remaining = Math.min(12_000L, window.expiresAt - now);
			this.invulnerableTime = remaining > 0L ? (int) remaining + 10 : 0;
			this.lastHurt = window.lastHit;
		}
		this.currentDamageWindow = window;
		try {
			// Comparing against this value after the inherited call shows whether that call
			// started a new cooldown.
			int before = this.invulnerableTime;
			float healthBefore = this.getHealth();
			// A hit opens a new window only when the timer is 10 or less, or when the source
			// carries the BYPASSES_COOLDOWN tag.
			boolean fresh = before <= 10 || source.is(DamageTypeTags.BYPASSES_COOLDOWN);
			boolean accepted = super.hurtServer(level, source, amount);
			// The duration is based on the health actually lost. The timer is set to duration + 10
			// so that the "10 or less" test above lines up with expiry. For example, a duration of
			// 20 gives a timer of 30 and expiresAt of now + 20, while a duration of 0 leaves no
			// immunity.
			if (fresh && this.invulnerableTime > 10 && (accepted || this.invulnerableTime != before)) {
				// For example, a hit that drops health from 100 to 88 gives 12, whatever the raw
				// amount was before armour and absorption.
				double damageamount = Math.max(0.0D, healthBefore - this.getHealth());
				int duration = this.ultimateDamageTicks(damageamount, source);
				this.invulnerableTime = duration == 0 ? 0 : duration + 10;
				// expiresAt is stored without the extra 10, and the switch rule above adds it
				// back.
				window.expiresAt = now + duration;
			}
			// The last-hit value is stored even for refused hits, so the next switch back into
			// this window sees it.
			window.lastHit = this.lastHurt;
			return accepted;
		} finally {
			// Restores the other window's timer and last-hit value, so a hit of one kind never
			// shortens or extends the other window. When there was no previous window, the new
			// window's values stay in place.
			this.currentDamageWindow = previousWindow;
			if (previousWindow != null && previousWindow != window) {
				this.invulnerableTime = previousTimer;
				this.lastHurt = previousHit;
			}
		}
	}

	public float ultimateApplyDamageCap(float reduced) {
		// With no source, the GENERIC_KILL test is skipped and only the amount rules apply.
		return this.ultimateApplyDamageCap(reduced, null);
	}

	// Limits the health lost from a single hit to the cap, on top of any absorption.
	public float ultimateApplyDamageCap(float reduced, DamageSource source) {
		// Amounts of 1e9 or more, the GENERIC_KILL damage type, and non-positive or non-finite
		// amounts all pass through unchanged.
		if (reduced >= 1_000_000_000.0F
				|| source != null && source.is(DamageTypes.GENERIC_KILL))
			return reduced;
		Entity sourceentity = source == null ? null : source.getEntity();
		if (reduced <= 0.0F || !Float.isFinite(reduced)) {
			return reduced;
		}
		Entity entity = this;
		Level world = this.level();
		double x = this.getX();
		double y = this.getY();
		double z = this.getZ();
		// A negative absorption amount counts as none.
		double absorption = Math.max(0.0F, this.getAbsorptionAmount());
		double damageamount = Math.max(0.0D, reduced - absorption);
		// Damage fully covered by absorption is never capped.
		if (damageamount <= 0.0D)
			return reduced;
		double cap = 100;
		if (!Double.isFinite(cap))
			return reduced;
		// Health loss is capped at 100 beyond absorption. For example, 150 with 20 absorption
		// gives 120, and 80 gives 80.
		return (float) Math.min(reduced, Math.max(0.0D, cap) + absorption);
	}


	// Drops creative or spectator targets at once and dead targets after a few ticks.
	private void clearInvalidAttackTarget() {
		LivingEntity target = this.getTarget();
		// Creative or spectator player targets are dropped on the same tick.
		if (target instanceof Player player && (player.isCreative() || player.isSpectator())) {
			this.lastDeadAttackTarget = null;
			this.deadAttackTargetTicks = 0;
			this.setTarget(null);
			return;
		}
		// A missing or living target resets the dead-target count.
		if (target == null || !target.isDeadOrDying()) {
			this.lastDeadAttackTarget = null;
			this.deadAttackTargetTicks = 0;
			return;
		}
		// A different dead target restarts the count.
		if (target != this.lastDeadAttackTarget) {
			this.lastDeadAttackTarget = target;
			this.deadAttackTargetTicks = 0;
		}
		// The count stops at 3, so the target is cleared on the third tick the same dead target is
		// seen, and on every tick after that.
		if (this.deadAttackTargetTicks < 3) {
			this.deadAttackTargetTicks++;
		}
		if (this.deadAttackTargetTicks >= 3) {
			this.setTarget(null);
		}
	}

}
