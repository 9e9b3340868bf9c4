/*
 * A stationary boss spider. Its AI is disabled, its movement speed and attack damage are zero, and
 * it is never despawned. It shows a pink boss bar to every player tracking it, refuses many kinds
 * of damage, and runs mod procedures on spawn, on hurt and every tick. Animation requests go
 * through setAnimation or setControllerAnimation, which write both the local animationprocedure
 * and the synced ANIMATION value. The procedure controller plays the local name once and then
 * clears only the local field, while the movement controller loops idle whenever that field is
 * "empty". If a preview has been configured, both of these controllers are replaced.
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
import net.lanvirel.procedures.ReaperTickProcedure;
import net.lanvirel.procedures.SpiderProwlerEntityIsHurtProcedure;
import net.lanvirel.procedures.SpiderWanderOnInitialEntitySpawnProcedure;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.BossEvent;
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
import net.minecraft.world.entity.monster.spider.Spider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.throwableitemprojectile.AbstractThrownPotion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

public class GiantEnemySpiderEntity extends Spider implements GeckoPreviewEntity, GeoEntity, IdleAnimationAccess {
	@Override
	public String geckoIdleAnimationName() {
		// Matches the loop that movementPredicate plays.
		return "animation.giantenemyspider.idle";
	}
	/**
	 * Read on every run of the preview lambda: true plays once and holds, false loops.
	 */
	private boolean geckoPreviewOneShot;
	@Override
	public void geckoSetPreviewOneShot(boolean once) {
		this.geckoPreviewOneShot = once;
	}

	/**
	 * null means normal controllers, "" means a static preview, and any other value is the name to
	 * preview.
	 */
	private String geckoPreviewAnimation = null;
	/**
	 * Stored and returned only within this class.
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
		// Null is stored as "", so once this has been called the preview stays active.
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
	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.<Boolean>defineId(GiantEnemySpiderEntity.class, EntityDataSerializers.BOOLEAN);
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.<String>defineId(GiantEnemySpiderEntity.class, EntityDataSerializers.STRING);
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.<String>defineId(GiantEnemySpiderEntity.class, EntityDataSerializers.STRING);
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	/**
	 * Local and unsynced. setAnimation sets it, and procedurePredicate clears it to "empty" once a
	 * one-shot play finishes.
	 */
	public String animationprocedure = "empty";
	/**
	 * Starts with the display name at construction; baseTick replaces the name every server tick.
	 */
	private final ServerBossEvent bossInfo = new ServerBossEvent(this.ultimateBossBarName(), BossEvent.BossBarColor.PINK, BossEvent.BossBarOverlay.PROGRESS);

	/**
	 * Compares the current position with the previous tick's xo/yo/zo. Because flying is false,
	 * only horizontal displacement counts.
	 */
	private boolean ultimateAnimationMoving(boolean moving) {
		return ultimateActualMotion(moving, this.getX() - this.xo, this.getY() - this.yo, this.getZ() - this.zo, false);
	}

	/**
	 * The dy term counts only when flying. Any non-finite delta counts as not moving. A threshold
	 * of 1.0E-6 on the squared distance means about 0.001 blocks per tick.
	 */
	private static boolean ultimateActualMotion(boolean moving, double dx, double dy, double dz, boolean flying) {
		// Example: dx = dz = 0.0008 gives 6.4e-7 + 6.4e-7 = 1.28e-6, which is above 1.0e-6, so the
		// spider counts as moving; dx = dz = 0.0007 gives 9.8e-7, which counts as not moving.
		return Double.isFinite(dx) && Double.isFinite(dy) && Double.isFinite(dz)
				&& dx * dx + dz * dz + (flying ? dy * dy : 0.0D) > 1.0E-6D;
	}

	public GiantEnemySpiderEntity(EntityType<GiantEnemySpiderEntity> type, Level world) {
		super(type, world);
		// Experience dropped on death.
		xpReward = 200;
		// With AI off, no goals or navigation run; this matches the zero movement speed set in
		// createAttributes.
		setNoAi(true);
		// Together with removeWhenFarAway returning false, this keeps the boss from despawning.
		setPersistenceRequired();
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		// readAdditionalSaveData falls back to whatever values are current, so these defaults
		// survive a save that lacks the keys.
		builder.define(SHOOT, false);
		builder.define(ANIMATION, "undefined");
		builder.define(TEXTURE, "giant_enemy_spider");
	}

	public void setTexture(String texture) {
		this.entityData.set(TEXTURE, texture);
	}

	public String getTexture() {
		return this.entityData.get(TEXTURE);
	}



	@Override
	public boolean removeWhenFarAway(double distanceToClosestPlayer) {
		return false;
	}

	@Override
	public SoundEvent getAmbientSound() {
		// Each call resolves the sound from the registry by id; the ambient sound uses a mod id,
		// while hurt and death use the vanilla spider sounds.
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
	 * The procedure runs before any filtering, so it also runs for damage that is then refused.
	 */
	@Override
	public boolean hurtServer(ServerLevel level, DamageSource damagesource, float amount) {
		SpiderProwlerEntityIsHurtProcedure.execute(level(), this.getX(), this.getY(), this.getZ(), this);
		// Only IN_FIRE is refused here; other fire-related damage types are not listed and reach
		// super.
		if (damagesource.is(DamageTypes.IN_FIRE))
			return false;
		// Refuses the damage when the source's getDirectEntity entity is a Player, a thrown potion or an
		// AreaEffectCloud.
		if (damagesource.getDirectEntity() instanceof Player)
			return false;
		// Poison damage is refused by its type, whatever the direct entity is.
		if (damagesource.getDirectEntity() instanceof AbstractThrownPotion || damagesource.getDirectEntity() instanceof AreaEffectCloud || damagesource.typeHolder().is(NeoForgeMod.POISON_DAMAGE))
			return false;
		if (damagesource.is(DamageTypes.FALL))
			return false;
		if (damagesource.is(DamageTypes.CACTUS))
			return false;
		if (damagesource.is(DamageTypes.DROWN))
			return false;
		if (damagesource.is(DamageTypes.LIGHTNING_BOLT))
			return false;
		if (damagesource.is(DamageTypes.EXPLOSION) || damagesource.is(DamageTypes.PLAYER_EXPLOSION))
			return false;
		if (damagesource.is(DamageTypes.TRIDENT))
			return false;
		if (damagesource.is(DamageTypes.FALLING_ANVIL))
			return false;
		if (damagesource.is(DamageTypes.DRAGON_BREATH))
			return false;
		if (damagesource.is(DamageTypes.WITHER))
			return false;
		if (damagesource.is(DamageTypes.WITHER_SKULL))
			return false;
		// Anything not refused above goes through the normal Spider damage handling.
		return super.hurtServer(level, damagesource, amount);
	}

	@Override
	public SpawnGroupData finalizeSpawn(ServerLevelAccessor world, DifficultyInstance difficulty, EntitySpawnReason reason, @Nullable SpawnGroupData livingdata) {
		// super runs first, so the procedure sees the entity after vanilla spawn setup; super's
		// group data is returned unchanged.
		SpawnGroupData retval = super.finalizeSpawn(world, difficulty, reason, livingdata);
		SpiderWanderOnInitialEntitySpawnProcedure.execute(world, this.getX(), this.getY(), this.getZ(), this);
		return retval;
	}

	@Override
	public void addAdditionalSaveData(ValueOutput compound) {
		super.addAdditionalSaveData(compound);
		// Stores the synced name, not the local animationprocedure, which the client may already
		// have cleared.
		compound.putString("Texture", this.getTexture());
		compound.putString("AnimationProcedure", this.entityData.get(ANIMATION));
	}

	@Override
	public void readAdditionalSaveData(ValueInput compound) {
		// Missing keys leave the defaults set in defineSynchedData in place.
		super.readAdditionalSaveData(compound);
		this.setTexture(compound.getStringOr("Texture", this.getTexture()));
		this.entityData.set(ANIMATION, compound.getStringOr("AnimationProcedure", this.entityData.get(ANIMATION)));
	}

	/**
	 * Invalid targets are cleared before super runs, so the rest of this tick already sees no
	 * target.
	 */
	@Override
	public void baseTick() {
		// Target cleanup and boss bar updates run only on the server.
		if (!this.level().isClientSide()) {
			this.clearInvalidAttackTarget();
		}
		super.baseTick();
		if (!this.level().isClientSide()) {
			// The name and visibility are set again every tick so the bar follows name changes.
			// Progress falls back to 0 when the maximum is not positive.
			this.bossInfo.setName(ultimateBossBarName());
			this.bossInfo.setVisible(ultimateBossBarVisible());
			// Example: 512 health out of 1024 gives a bar at 0.5.
			this.bossInfo.setProgress(this.getMaxHealth() > 0 ? this.getHealth() / this.getMaxHealth() : 0);
		}
		// Runs on both client and server, every tick, after super.
		ReaperTickProcedure.execute(this.level(), this.getX(), this.getY(), this.getZ(), this);
		// Dimensions are recomputed every tick.
		this.refreshDimensions();
	}

	@Override
	public EntityDimensions getDefaultDimensions(Pose p_33597_) {
		// A scale of 1 leaves the inherited spider dimensions unchanged.
		return super.getDefaultDimensions(p_33597_).scale((float) 1);
	}

	@Override
	public boolean canBeLeashed() {
		return false;
	}

	/**
	 * Visibility is refreshed before the player is added to the bar.
	 */
	@Override
	public void startSeenByPlayer(ServerPlayer player) {
		super.startSeenByPlayer(player);
		this.bossInfo.setVisible(ultimateBossBarVisible());
		this.bossInfo.addPlayer(player);
	}

	@Override
	public void stopSeenByPlayer(ServerPlayer player) {
		super.stopSeenByPlayer(player);
		// Removing the player keeps the bar from staying on screen after the spider leaves that
		// player's tracking range.
		this.bossInfo.removePlayer(player);
	}

	@Override
	public void customServerAiStep(ServerLevel serverLevel) {
		super.customServerAiStep(serverLevel);
		// Updates progress again during the server AI step, as health divided by max health.
		this.bossInfo.setProgress(this.getHealth() / this.getMaxHealth());
	}

	@Override
	public void aiStep() {
		super.aiStep();
		// Advances the swing animation state after the normal living-entity update.
		this.updateSwingTime();
	}

	public static void init(RegisterSpawnPlacementsEvent event) {
	}

	/**
	 * Speed 0 and attack damage 0 keep it harmless in place, and knockback resistance 1 means hits
	 * do not push it.
	 */
	public static AttributeSupplier.Builder createAttributes() {
		AttributeSupplier.Builder builder = Mob.createMobAttributes();
		builder = builder.add(Attributes.MOVEMENT_SPEED, 0.0);
		builder = builder.add(Attributes.MAX_HEALTH, 1024);
		builder = builder.add(Attributes.ARMOR, 3);
		builder = builder.add(Attributes.ATTACK_DAMAGE, 0);
		builder = builder.add(Attributes.FOLLOW_RANGE, 35);
		builder = builder.add(Attributes.KNOCKBACK_RESISTANCE, 1);
		builder = builder.add(Attributes.ATTACK_KNOCKBACK, 4);
		builder = builder.add(Attributes.STEP_HEIGHT, 0.6F);
		return builder;
	}

	/**
	 * The controller name that made the current request; "" means no owner, which leaves the
	 * animation open to any stop request.
	 */
	private String procedureControllerRequester = "";
	/**
	 * MIN_VALUE marks that no request has been made yet; the check in setAnimation tests it before
	 * subtracting, which avoids overflow.
	 */
	private int lastAnimationRequestTick = Integer.MIN_VALUE;


	/**
	 * Null, blank and "undefined" all become "empty", which stops the procedure controller. A
	 * request always clears the controller owner. setControllerAnimation sets it again afterwards.
	 */
	public void setAnimation(String animation) {
		this.procedureControllerRequester = "";
		if (animation == null || animation.isBlank() || animation.equals("undefined"))
			animation = "empty";
		// Repeated requests for the same animation on consecutive ticks do not restart it
		if (animation.equals(this.animationprocedure) && this.lastAnimationRequestTick != Integer.MIN_VALUE
				&& this.tickCount - this.lastAnimationRequestTick <= 1) {
			this.lastAnimationRequestTick = this.tickCount;
			return;
		}
		this.lastAnimationRequestTick = this.tickCount;
		this.animationprocedure = animation;
		// Clearing prevAnim makes procedurePredicate treat the name as new, so a repeat request
		// after a gap of two or more ticks restarts the animation from the beginning.
		this.prevAnim = "empty";
		// Keeps the synced and saved value in step with the local request.
		this.entityData.set(ANIMATION, animation);
	}

	public void applySyncedControllerAnimations() {
	}

	public void setControllerAnimation(String controller, String animation) {
		if (animation == null || animation.isBlank())
			animation = "empty";
		// A null controller is treated as "", which counts as blank and so is never blocked.
		String slot = controller == null ? "" : controller;
		switch (slot) {
			// A named controller asking for "empty" is ignored unless it owns the current
			// animation, so one requester cannot stop another's. A null or blank controller is
			// never blocked.
			default -> {
				// Example: if "attack" requested "bite", a later request for "empty" from "walk"
				// is ignored, while the same request from "attack" stops the animation.
				if ("empty".equals(animation) && !slot.isBlank() && !slot.equals(this.procedureControllerRequester))
					return;
				this.setAnimation(animation);
				// Set after setAnimation, because setAnimation clears the owner.
				this.procedureControllerRequester = slot;
			}
		}
	}

	private static boolean animationFinished(AnimationController<?> controller) {
		return controller.hasAnimationFinished();
	}

	/**
	 * Stopping and then forcing a reset means the next animation set on this controller starts
	 * from its first frame.
	 */
	private static void resetController(AnimationController<?> controller) {
		controller.stop();
		controller.forceAnimationReset();
	}

	private void playAnimation(AnimationController<?> controller, String animation, String direction) {
		// Any direction other than LOOP, HOLD or DEFAULT plays once.
		RawAnimation raw = switch(direction) { case "LOOP" -> RawAnimation.begin().thenLoop(animation); case "HOLD" -> RawAnimation.begin().thenPlayAndHold(animation); case "DEFAULT" -> RawAnimation.begin().thenPlay(animation); default -> RawAnimation.begin().then(animation, LoopType.PLAY_ONCE); }
	;
		controller.setAnimation(raw);
	}

	/**
	 * The idle loop plays only while no procedure animation is set. The two controllers never play
	 * at once.
	 */
	private PlayState movementPredicate(AnimationTest<GiantEnemySpiderEntity> event) {
		if (!this.animationprocedure.equals("empty"))
			return PlayState.STOP;
		// The same looping idle animation is set on every evaluation while no procedure name is
		// set.
		this.playAnimation(event.controller(), "animation.giantenemyspider.idle", "LOOP");
		return PlayState.CONTINUE;
	}

	private String prevAnim = "empty";

	/**
	 * Three states. "empty" resets and stops. A new name resets and plays once. When that play
	 * finishes, the animation is cleared to "empty" locally, while the synced name keeps the old
	 * value.
	 */
	private PlayState procedurePredicate(AnimationTest<GiantEnemySpiderEntity> event) {
		String requested = this.animationprocedure;
		if (requested.equals("empty")) {
			this.prevAnim = "empty";
			this.resetController(event.controller());
			return PlayState.STOP;
		}
		// Example: after a request for "bite", prevAnim is "empty", so the controller resets and
		// plays "bite" and prevAnim becomes "bite"; later frames then skip to the finished check.
		if (!requested.equals(this.prevAnim)) {
			this.resetController(event.controller());
			this.playAnimation(event.controller(), requested, "DEFAULT");
			this.prevAnim = requested;
			return PlayState.CONTINUE;
		}
		// A finish counts only when the controller itself reports that the animation has finished.
		if (this.animationFinished(event.controller())) {
			// Clearing the local field lets movementPredicate resume the idle loop on its next
			// evaluation.
			this.animationprocedure = "empty";
			this.prevAnim = "empty";
			this.resetController(event.controller());
			return PlayState.STOP;
		}
		return PlayState.CONTINUE;
	}

	/**
	 * Replaces the inherited death handling: the counter goes up once per call, and the entity is
	 * removed as KILLED when it reaches 20.
	 */
	@Override
	protected void tickDeath() {
		++this.deathTime;
		if (this.deathTime == 20) {
			this.remove(Entity.RemovalReason.KILLED);
		}
	}
	public String getSyncedAnimation() {
		return this.entityData.get(ANIMATION);
	}

	/**
	 * A null preview animation means normal controllers are used. An empty string means a static
	 * preview with no controllers at all. Any other name gets one preview controller that loops
	 * it, or plays it once and holds when the one-shot flag is set.
	 */
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		if (this.geckoPreviewActive()) {
			if (!this.geckoPreviewStatic()) {
				data.add(new TransitionAnimationController<>("preview", 0, event -> event.setAndContinue(this.geckoPreviewOneShot
							? RawAnimation.begin().thenPlayAndHold(this.geckoPreviewAnimation)
							: RawAnimation.begin().thenLoop(this.geckoPreviewAnimation))));
			}
			return;
		}
		// Both controllers use 10 and send particle keyframes to spawnKeyframeParticle.
		data.add((new TransitionAnimationController<>("movement", 10, this::movementPredicate)).setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add((new TransitionAnimationController<>("procedure", 10, this::procedurePredicate)).setParticleKeyframeHandler(this::spawnKeyframeParticle));
	}

	/**
	 * The set is static and concurrent, so each unknown effect string is logged once across all
	 * instances and threads.
	 */
	private static final Set<String> UNKNOWN_PARTICLE_EFFECTS = ConcurrentHashMap.newKeySet();

	/**
	 * Only ids resolving to a SimpleParticleType spawn a particle, at half the entity's height.
	 * Anything else, including a string that fails to parse, falls to the warning.
	 */
	private void spawnKeyframeParticle(KeyFrameEvent<GiantEnemySpiderEntity, ParticleKeyframeData> state) {
		String effect = state.keyframeData().getEffect();
		Identifier effectId = Identifier.tryParse(effect);
		if (effectId != null && BuiltInRegistries.PARTICLE_TYPE.getValue(effectId) instanceof SimpleParticleType particle)
			this.level().addParticle(particle, this.getX(), this.getY() + (double) this.getBbHeight() * 0.5D, this.getZ(), 0D, 0D, 0D);
		else if (UNKNOWN_PARTICLE_EFFECTS.add(effect))
			LanvirelMod.LOGGER.warn("Particle keyframe effect \"{}\" in GiantEnemySpider animations is not a registered particle id, so nothing is spawned", effect);
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}

	private boolean ultimateBossBarVisible() {
		// Always true, so the bar is shown to every tracking player.
		return true;
	}

	private Component ultimateBossBarName() {
		return this.getDisplayName();
	}
	/**
	 * The dying target currently being counted, and how many consecutive calls it has been seen
	 * dying.
	 */
	private LivingEntity lastDeadAttackTarget;
	private int deadAttackTargetTicks;

	/**
	 * A Player matching isCreative or isSpectator is dropped at once. A target for which isDeadOrDying holds
	 * is dropped after three consecutive calls. Switching to a different such target restarts the
	 * count, and a valid target resets it.
	 */
	private void clearInvalidAttackTarget() {
		LivingEntity target = this.getTarget();
		if (target instanceof Player player && (player.isCreative() || player.isSpectator())) {
			this.lastDeadAttackTarget = null;
			this.deadAttackTargetTicks = 0;
			this.setTarget(null);
		} else if (target != null && target.isDeadOrDying()) {
			if (target != this.lastDeadAttackTarget) {
				this.lastDeadAttackTarget = target;
				this.deadAttackTargetTicks = 0;
			}
			// The count stops at 3. Example: a target dies, and the calls from baseTick move the
			// count to 1, then 2, then 3, and the target is cleared on that third call.
			if (this.deadAttackTargetTicks < 3) {
				++this.deadAttackTargetTicks;
			}
			if (this.deadAttackTargetTicks >= 3) {
				this.setTarget(null);
			}
		} else {
			this.lastDeadAttackTarget = null;
			this.deadAttackTargetTicks = 0;
		}
	}
}
