/*
 * A large hostile arthropod mob that climbs walls, animates through GeckoLib and ignores several
 * damage types. On the server, tick drops invalid attack targets, then updates two synced values:
 * whether the mob is touching a wall and which face it touches. travel and onClimbable read the
 * contact value to move the mob up and along walls. setAnimation on the server stores a named
 * animation request and bumps a synced counter; each client copies the request once per counter
 * change. The single "movement" controller then picks the highest-priority matching rule through
 * RulePlaybackState. In preview mode the preview settings replace that controller.
 */
package net.lanvirel.entity;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.lanvirel.LanvirelMod;
import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.procedures.LanviRelSpawnConfigProcedure;
import net.lanvirel.procedures.ProwlMoveProcedure;
import net.lanvirel.procedures.SpiderGoliathEntityIsHurtProcedure;
import net.lanvirel.procedures.SpiderGoliathOnEntityTickUpdateProcedure;
import net.lanvirel.procedures.SpiderGoliathOnInitialEntitySpawnProcedure;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.ClimbOnTopOfPowderSnowGoal;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LeapAtTargetGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.MoveBackToVillageGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.navigation.WallClimberNavigation;
import net.minecraft.world.entity.ambient.Bat;
import net.minecraft.world.entity.animal.Bee;
import net.minecraft.world.entity.animal.Parrot;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Silverfish;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.network.PlayMessages;
import net.minecraftforge.registries.ForgeRegistries;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.Animation;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.keyframe.event.ParticleKeyframeEvent;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * The Gecko preview interfaces are served by the geckoPreview* members, which registerControllers
 * reads when building the animation controllers.
 */
public class SpiderGoliathEntity extends Monster implements GeckoPreviewEntity, GeoEntity, IdleAnimationAccess {

	/**
	 * When true, the preview controller plays its animation once and holds the last frame; when
	 * false it loops.
	 */
	private boolean geckoPreviewOneShot;

	@Override
	public String geckoIdleAnimationName() {
		return "animation.spidertarantula.idle";
	}

	@Override
	public void geckoSetPreviewOneShot(boolean once) {
		this.geckoPreviewOneShot = once;
	}

	/**
	 * Null means preview is off. Any non-null value turns preview on. A name given as null is
	 * stored blank, which makes the preview static, so registerControllers adds no controller at
	 * all.
	 */
	private String geckoPreviewAnimation = null;
	private float geckoPreviewScale = 1.0f;

	@Override
	public void geckoSetPreviewScale(float scale) {
		this.geckoPreviewScale = scale;
	}

	public float geckoPreviewScale() {
		return this.geckoPreviewScale;
	}

	@Override
	public void geckoPreviewConfigure(String name) {
		// Stores a null name as blank so that preview stays active without playing any animation.
		this.geckoPreviewAnimation = name == null ? "" : name;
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
	 * ANIMATION carries the server's animation request to clients. DATA_attackingtime is only
	 * saved and loaded in this class; SHOOT is defined but not read here.
	 */
	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.defineId(SpiderGoliathEntity.class, EntityDataSerializers.BOOLEAN);
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.defineId(SpiderGoliathEntity.class, EntityDataSerializers.STRING);
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.defineId(SpiderGoliathEntity.class, EntityDataSerializers.STRING);
	public static final EntityDataAccessor<Integer> DATA_attackingtime = SynchedEntityData.defineId(SpiderGoliathEntity.class, EntityDataSerializers.INT);
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	private boolean swinging;
	private boolean lastloop;
	private long lastSwing;
	/**
	 * The local animation request. "empty" means none; rule 0 of the movement controller matches
	 * only while this holds a real name.
	 */
	public String animationprocedure = "empty";
	private String procedureControllerRequester = "";
	/**
	 * Long.MIN_VALUE marks "no climbing motion recorded", so the three-tick grace window in
	 * ultimateAnimationMoving cannot match.
	 */
	private long ultimateLastClimbMotionTick = Long.MIN_VALUE;

	// While climbing, vertical motion counts as movement and short pauses (up to 3 ticks) are bridged
	private boolean ultimateAnimationMoving(boolean gecko) {
		if (this.onClimbable()) {
			boolean motion = ultimateActualMotion(gecko, this.getX() - this.xo, this.getY() - this.yo, this.getZ() - this.zo, true);
			if (motion) {
				this.ultimateLastClimbMotionTick = this.tickCount;
				return true;
			}
			// Bridges short stalls on a wall: if motion was last seen at tick 100, the mob still
			// counts as moving at ticks 100 to 103.
			if (this.ultimateLastClimbMotionTick <= this.tickCount && this.ultimateLastClimbMotionTick >= this.tickCount - 3L)
				return true;
		} else {
			// Leaving the wall clears the record, so a later climb never reuses an old motion
			// tick.
			this.ultimateLastClimbMotionTick = Long.MIN_VALUE;
		}
		// Off a wall, onClimbable is false here, so only horizontal motion counts.
		return ultimateActualMotion(gecko, this.getX() - this.xo, this.getY() - this.yo, this.getZ() - this.zo, this.onClimbable());
	}

	/**
	 * The squared threshold 1e-6 means about 0.001 blocks per tick; NaN or infinite deltas count
	 * as standing still.
	 */
	private static boolean ultimateActualMotion(boolean gecko, double dx, double dy, double dz, boolean climbing) {
		return Double.isFinite(dx) && Double.isFinite(dy) && Double.isFinite(dz) && dx * dx + dz * dz + (climbing ? dy * dy : 0.0) > 1.0e-6;
	}

	/**
	 * Used when a client builds the mob from a spawn message; it takes the registered type and
	 * ignores the packet contents.
	 */
	public SpiderGoliathEntity(PlayMessages.SpawnEntity packet, Level world) {
		this(LanvirelModEntities.SPIDER_GOLIATH.get(), world);
	}

	public SpiderGoliathEntity(EntityType<SpiderGoliathEntity> type, Level world) {
		super(type, world);
		xpReward = 18;
		setNoAi(false);
		setMaxUpStep(0.6f);
	}

	@Override
	protected void defineSynchedData() {
		super.defineSynchedData();
		this.entityData.define(SPIDER_WALL_CONTACT, false);
		this.entityData.define(SPIDER_WALL_FACE, -1);
		this.entityData.define(PORT_BUILTIN_SEQUENCE, 0);
		this.entityData.define(SHOOT, false);
		this.entityData.define(ANIMATION, "undefined");
		this.entityData.define(TEXTURE, "tarantula1");
		this.entityData.define(DATA_attackingtime, 0);
	}

	public void setTexture(String texture) {
		this.entityData.set(TEXTURE, texture);
	}

	public String getTexture() {
		return this.entityData.get(TEXTURE);
	}

	@Override
	public Packet<ClientGamePacketListener> getAddEntityPacket() {
		return NetworkHooks.getEntitySpawningPacket(this);
	}

	@Override
	protected PathNavigation createNavigation(Level world) {
		// Wall-climber navigation accepts paths that go up vertical surfaces, which pairs with the
		// wall-contact flag set in tick.
		return new WallClimberNavigation(this, world);
	}

	@Override
	protected void registerGoals() {
		super.registerGoals();
		this.targetSelector.addGoal(1, new NearestAttackableTargetGoal(this, Player.class, false, false));
		this.targetSelector.addGoal(2, new HurtByTargetGoal(this).setAlertOthers());
		this.targetSelector.addGoal(3, new NearestAttackableTargetGoal(this, MothMoontrackerEntity.class, false, false));
		this.targetSelector.addGoal(4, new NearestAttackableTargetGoal(this, Silverfish.class, true, true));
		this.targetSelector.addGoal(5, new NearestAttackableTargetGoal(this, SilverfishSpectreEntity.class, true, true));
		this.targetSelector.addGoal(6, new NearestAttackableTargetGoal(this, Bee.class, true, true));
		this.targetSelector.addGoal(7, new NearestAttackableTargetGoal(this, Parrot.class, true, true));
		this.targetSelector.addGoal(8, new NearestAttackableTargetGoal(this, Bat.class, true, true));
		// A fixed reach of 5.76 squared is 2.4 blocks.
		this.goalSelector.addGoal(9, new MeleeAttackGoal(this, 1.2, false) {
			@Override
			protected double getAttackReachSqr(LivingEntity entity) {
				return 5.76;
			}
		});
		// Reach grows with this mob's scaled width squared plus the target's width.
		this.goalSelector.addGoal(10, new MeleeAttackGoal(this, 1.2, false) {
			@Override
			protected double getAttackReachSqr(LivingEntity entity) {
				return this.mob.getBbWidth() * this.mob.getBbWidth() + entity.getBbWidth();
			}
		});
		this.goalSelector.addGoal(11, new LeapAtTargetGoal(this, 0.01f));
		this.goalSelector.addGoal(12, new ClimbOnTopOfPowderSnowGoal(this, this.level()));
		this.goalSelector.addGoal(13, new MoveBackToVillageGoal(this, 0.6, false));
		// Random strolling also needs ProwlMoveProcedure's approval on each check.
		this.goalSelector.addGoal(14, new RandomStrollGoal(this, 1) {
			@Override
			public boolean canUse() {
				double x = SpiderGoliathEntity.this.getX();
				double y = SpiderGoliathEntity.this.getY();
				double z = SpiderGoliathEntity.this.getZ();
				Entity entity = SpiderGoliathEntity.this;
				Level world = SpiderGoliathEntity.this.level();
				return super.canUse() && ProwlMoveProcedure.execute(entity);
			}
		});
		this.goalSelector.addGoal(15, new RandomLookAroundGoal(this));
		this.goalSelector.addGoal(16, new FloatGoal(this));
	}

	@Override
	public MobType getMobType() {
		return MobType.ARTHROPOD;
	}

	@Override
	public SoundEvent getAmbientSound() {
		return ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("lanvirel:creepy_arthropod_large"));
	}

	@Override
	public SoundEvent getHurtSound(DamageSource ds) {
		return ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("lanvirel:creepy_arthropod"));
	}

	@Override
	public SoundEvent getDeathSound() {
		return ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.spider.death"));
	}

	@Override
	public boolean hurt(DamageSource source, float amount) {
		SpiderGoliathEntityIsHurtProcedure.execute(this.level(), this.getX(), this.getY(), this.getZ(), this);
		// Potions, lingering clouds, drowning, suffocation, freezing, cramming, falling and dragon
		// breath all deal no damage; returning false reports that the hit did not apply.
		if (source.getDirectEntity() instanceof ThrownPotion || source.getDirectEntity() instanceof AreaEffectCloud)
			return false;
		if (source.is(DamageTypes.DROWN))
			return false;
		if (source.is(DamageTypes.IN_WALL))
			return false;
		if (source.is(DamageTypes.FREEZE))
			return false;
		if (source.is(DamageTypes.CRAMMING))
			return false;
		if (source.is(DamageTypes.FALL))
			return false;
		if (source.is(DamageTypes.DRAGON_BREATH))
			return false;
		return super.hurt(source, amount);
	}

	@Override
	public SpawnGroupData finalizeSpawn(ServerLevelAccessor world, DifficultyInstance difficulty, MobSpawnType reason, @Nullable SpawnGroupData livingdata, @Nullable CompoundTag tag) {
		SpawnGroupData retval = super.finalizeSpawn(world, difficulty, reason, livingdata, tag);
		SpiderGoliathOnInitialEntitySpawnProcedure.execute(this);
		return retval;
	}

	@Override
	public void addAdditionalSaveData(CompoundTag compound) {
		super.addAdditionalSaveData(compound);
		compound.putString("Texture", this.getTexture());
		compound.putInt("Dataattackingtime", this.entityData.get(DATA_attackingtime));
		compound.putString("AnimationProcedure", this.entityData.get(ANIMATION));
	}

	@Override
	public void readAdditionalSaveData(CompoundTag compound) {
		// Each key is optional, so saves that lack one keep the defaults from defineSynchedData.
		super.readAdditionalSaveData(compound);
		if (compound.contains("Texture"))
			this.setTexture(compound.getString("Texture"));
		if (compound.contains("AnimationProcedure"))
			this.entityData.set(ANIMATION, compound.getString("AnimationProcedure"));
		if (compound.contains("Dataattackingtime"))
			this.entityData.set(DATA_attackingtime, compound.getInt("Dataattackingtime"));
	}

	@Override
	public void tick() {
		if (!this.level().isClientSide())
			clearInvalidAttackTarget();
		super.tick();
		if (!this.level().isClientSide()) {
			LivingEntity attackTarget = this.getTarget();
			// Climbing is allowed only while there is no live target or the target is no more than
			// one block below the mob's feet, so the mob does not climb away from prey beneath it.
			boolean targetWithinClimbHeight = attackTarget == null || !attackTarget.isAlive() || attackTarget.getY() >= this.getY() - 1.0;
			// Contact starts on a horizontal collision. It stays on while airborne only if a wall
			// is still within reach, and is always off while riding.
			this.entityData.set(SPIDER_WALL_CONTACT, (this.horizontalCollision
					|| this.entityData.get(SPIDER_WALL_CONTACT) && !this.onGround() && findSpiderWallContact() != null)
					&& !this.isPassenger()
					&& targetWithinClimbHeight);
			// The face found last tick is preferred, so a mob touching two walls in a corner does
			// not flip between them each tick.
			SpiderWallContact face = this.entityData.get(SPIDER_WALL_CONTACT)
					? findSpiderWallContact(syncedSpiderWallFace())
					: null;
			// The face is stored as its Direction ordinal, which syncedSpiderWallFace decodes with
			// from3DDataValue; this works only because Direction's ordinal order equals its 3D
			// data order.
			this.entityData.set(SPIDER_WALL_FACE, face == null ? -1 : face.direction().ordinal());
		}
		if (this.level().isClientSide()) {
			// Client only: picks up a new server animation request.
			applyPortableControllerAnimations();
			applyPortableBuiltinAnimation();
		}
		// The tick procedure runs on both sides. refreshDimensions then reapplies the scaled size.
		SpiderGoliathOnEntityTickUpdateProcedure.execute(this.level(), this.getX(), this.getY(), this.getZ(), this);
		this.refreshDimensions();
	}

	@Override
	public EntityDimensions getDimensions(Pose pose) {
		// Every pose uses the registered size enlarged by 1.4.
		return super.getDimensions(pose).scale(1.4f);
	}

	public static void init() {
		// Ground spawns need LanviRelSpawnConfigProcedure to allow the block position.
		SpawnPlacements.register(LanvirelModEntities.SPIDER_GOLIATH.get(), SpawnPlacements.Type.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (entityType, world, reason, pos, random) -> {
			int x = pos.getX();
			int y = pos.getY();
			int z = pos.getZ();
			return LanviRelSpawnConfigProcedure.execute(world, x, y, z);
		});
	}

	/**
	 * 200 health, 9 attack damage, 64 follow range, a knockback of 2.5 and 0.3 knockback
	 * resistance.
	 */
	public static AttributeSupplier.Builder createAttributes() {
		AttributeSupplier.Builder builder = Mob.createMobAttributes();
		builder = builder.add(Attributes.MOVEMENT_SPEED, 0.35);
		builder = builder.add(Attributes.MAX_HEALTH, 200);
		builder = builder.add(Attributes.ARMOR, 3);
		builder = builder.add(Attributes.ATTACK_DAMAGE, 9);
		builder = builder.add(Attributes.FOLLOW_RANGE, 64);
		builder = builder.add(Attributes.KNOCKBACK_RESISTANCE, 0.3);
		builder = builder.add(Attributes.ATTACK_KNOCKBACK, 2.5);
		return builder;
	}

	/**
	 * Tracks one controller's rule selection across frames. active and activeKey describe the rule
	 * now playing. consumed[i] holds the key of a PLAY_ONCE rule that already finished and must
	 * not replay while it still matches. repeatWhenMatched lets a finished one-shot restart at
	 * once.
	 */
	static final class RulePlaybackState {
		int active = -1;
		int completed = -1;
		String activeKey = "";
		String[] consumed;
		boolean changed;
		final boolean[] repeatWhenMatched;

		RulePlaybackState(int ruleCount) {
			this(ruleCount, new boolean[ruleCount]);
		}

		RulePlaybackState(int ruleCount, boolean[] repeatWhenMatched) {
			consumed = new String[ruleCount];
			this.repeatWhenMatched = repeatWhenMatched;
		}

		// Picks the first matching rule; finished PLAY_ONCE rules are skipped until they stop matching
		int choose(boolean[] matched, String[] keys, String[] modes, boolean[] finishOnExit, boolean animationFinished) {
			// completed and changed describe only this call, so they are cleared first.
			completed = -1;
			changed = false;
			// A rule that stops matching forgets its consumed key, so it can play again once it
			// matches again.
			for (int i = 0; i < matched.length; i++)
				if (!matched[i])
					consumed[i] = null;

			// A finished one-shot is marked done. It is consumed unless it may repeat; the loop
			// below can still select it, and changed then forces a restart.
			if (active >= 0 && "PLAY_ONCE".equals(modes[active]) && animationFinished) {
				if (!repeatWhenMatched[active])
					consumed[active] = activeKey;
				completed = active;
			} else if (active >= 0 && "PLAY_ONCE".equals(modes[active]) && finishOnExit[active]) {
				// With finishOnExit, a running one-shot keeps the controller until it ends,
				// whatever else matches.
				return active;
			}

			int selected = -1;
			for (int i = 0; i < matched.length; i++) {
				// The first matching rule wins. Null or blank keys are skipped, as are one-shots
				// whose current key was consumed.
				if (matched[i] && keys[i] != null && !keys[i].isBlank() && (!"PLAY_ONCE".equals(modes[i]) || !keys[i].equals(consumed[i]))) {
					selected = i;
					break;
				}
			}

			String key = selected < 0 ? "" : keys[selected];
			// Example for the attack rule, which may repeat: it finishes while swinging is still
			// true, so it is selected again with the same key. Because selected equals completed,
			// changed is true and the attack restarts.
			changed = selected != active || !key.equals(activeKey) || selected >= 0 && selected == completed && repeatWhenMatched[selected];
			active = selected;
			activeKey = key;
			return active;
		}
	}

	private String portableProcedureOwner = "";
	/**
	 * A counter the server raises on each setAnimation call. Clients compare it with
	 * portableBuiltinReceived, so asking for the same name twice still restarts the animation.
	 */
	private static final EntityDataAccessor<Integer> PORT_BUILTIN_SEQUENCE = SynchedEntityData.defineId(SpiderGoliathEntity.class, EntityDataSerializers.INT);
	private int portableBuiltinReceived;
	private int portableBuiltinLastRequest = Integer.MIN_VALUE;

	/**
	 * When the counter differs from the last value seen, the synced name is copied into
	 * animationprocedure. portablePreviousProcedure is reset so a procedure-driven controller
	 * treats it as a new request.
	 */
	public void applyPortableBuiltinAnimation() {
		int sequence = this.entityData.get(PORT_BUILTIN_SEQUENCE);
		if (sequence != this.portableBuiltinReceived) {
			this.portableBuiltinReceived = sequence;
			this.animationprocedure = this.entityData.get(ANIMATION);
			this.portablePreviousProcedure = "empty";
		}
	}

	/**
	 * Blank, null and "undefined" names become "empty". A request that names the current animation
	 * within one tick of the previous request is ignored but refreshes the timestamp. So calls at
	 * ticks 10, 11 and 12 start the animation once, while a call at tick 14 restarts it.
	 */
	public void setAnimation(String animation) {
		this.portableProcedureOwner = "";
		if (animation == null || animation.isBlank() || animation.equals("undefined"))
			animation = "empty";
		if (animation.equals(this.animationprocedure) && this.portableBuiltinLastRequest != Integer.MIN_VALUE && this.tickCount - this.portableBuiltinLastRequest <= 1) {
			this.portableBuiltinLastRequest = this.tickCount;
			return;
		}
		this.portableBuiltinLastRequest = this.tickCount;
		this.animationprocedure = animation;
		this.portablePreviousProcedure = "empty";
		this.entityData.set(ANIMATION, animation);
		// If the int counter overflows it wraps around, and the new value still differs from the
		// old one, which is all that clients check.
		this.entityData.set(PORT_BUILTIN_SEQUENCE, this.entityData.get(PORT_BUILTIN_SEQUENCE) + 1);
	}

	private void applyPortableControllerAnimations() {

	}

	/**
	 * Every controller name reaches the default branch. A named slot that does not own the current
	 * request cannot clear it with "empty". The owner is recorded after setAnimation because
	 * setAnimation blanks it.
	 */
	public void setControllerAnimation(String controller, String animation) {
		if (animation == null || animation.isBlank())
			animation = "empty";
		String slot = controller == null ? "" : controller;
		switch (slot) {
			default -> {
				if ("empty".equals(animation) && !slot.isBlank() && !slot.equals(this.portableProcedureOwner))
					return;
				this.setAnimation(animation);
				this.portableProcedureOwner = slot;
			}

		}
	}

	/**
	 * Every controller name, and null, reads the same shared request.
	 */
	public String getControllerAnimation(String controller) {
		if (controller == null)
			return this.animationprocedure;
		switch (controller) {
			default -> {
				return this.animationprocedure;
			}

		}
	}

	private static boolean portableFinished(AnimationController<?> controller) {
		return controller.hasAnimationFinished();
	}

	/**
	 * Stopping and then forcing a reset makes the next setAnimation start from the first frame
	 * instead of blending from where it stopped.
	 */
	private static void portableReset(AnimationController<?> controller) {
		controller.stop();
		controller.forceAnimationReset();
	}

	/**
	 * Maps a mode to a GeckoLib sequence: HOLD freezes on the last frame, LOOP repeats, DEFAULT
	 * uses the animation file's own loop setting, and any other mode plays once. The raw cast is
	 * needed because the controller's type is a wildcard.
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	private void portablePlay(AnimationController<?> controller, String animation, String mode) {
		RawAnimation raw = switch (mode) {
			case "HOLD" -> RawAnimation.begin().thenPlayAndHold(animation);
			case "LOOP" -> RawAnimation.begin().thenLoop(animation);
			case "DEFAULT" -> RawAnimation.begin().thenPlay(animation);
			default -> RawAnimation.begin().then(animation, Animation.LoopType.PLAY_ONCE);
		};
		((AnimationController) controller).setAnimation(raw);
	}

	/**
	 * Seven rules in priority order: procedure request, attack, death, water, moving, sprinting,
	 * fallback idle. Only the attack rule may restart while it still matches. Keys and matches are
	 * kept per instance because rule 0's key follows animationprocedure.
	 */
	private final RulePlaybackState ruleState_movement = new RulePlaybackState(7, new boolean[]{false, true, false, false, false, false, false});
	private final boolean[] ruleMatches_movement = new boolean[7];
	private final String[] ruleKeys_movement = new String[7];
	private static final String[] ruleModes_movement = new String[]{"PLAY_ONCE", "PLAY_ONCE", "PLAY_ONCE", "LOOP", "LOOP", "LOOP", "LOOP"};
	private static final boolean[] ruleFinish_movement = new boolean[]{false, false, false, false, false, false, false};
	/**
	 * Runs each animation frame. It rebuilds every rule's match from live state, lets
	 * ruleState_movement choose, and restarts the controller only when the choice changed, so a
	 * looping animation is not reset every frame.
	 */
	@SuppressWarnings("unchecked")

	private PlayState orderedRules_movement(AnimationState<SpiderGoliathEntity> event) {
		Entity entity = this;
		Level world = this.level();
		double x = this.getX();
		double y = this.getY();
		double z = this.getZ();
		// Swinging is latched for 7 game ticks after the attack animation begins, so a short swing
		// still matches the attack rule.
		if (this.getAttackAnim(event.getPartialTick()) > 0 && !this.swinging) {
			this.swinging = true;
			this.lastSwing = world.getGameTime();
		}
		if (this.swinging && this.lastSwing + 7 <= world.getGameTime())
			this.swinging = false;
		boolean done = portableFinished(event.getController());
		ruleMatches_movement[0] = !this.animationprocedure.equals("empty");
		ruleKeys_movement[0] = this.animationprocedure;
		// The attack rule stays matched while it is the active rule and unfinished, so a started
		// attack plays to its end after swinging ends.
		ruleMatches_movement[1] = this.ruleState_movement.active == 1 && !done || this.swinging;
		ruleKeys_movement[1] = "animation.spidertarantula.attack";
		ruleMatches_movement[2] = this.isDeadOrDying();
		ruleKeys_movement[2] = "animation.spidertarantula.death";
		ruleMatches_movement[3] = this.isInWaterOrBubble();
		ruleKeys_movement[3] = "animation.spidertarantula.idle";
		ruleMatches_movement[4] = this.ultimateAnimationMoving(event.isMoving());
		ruleKeys_movement[4] = "animation.spidertarantula.scurrying";
		ruleMatches_movement[5] = this.isSprinting();
		ruleKeys_movement[5] = "animation.spidertarantula.aggressive";
		// The last rule always matches, so idle plays when nothing else applies.
		ruleMatches_movement[6] = true;
		ruleKeys_movement[6] = "animation.spidertarantula.idle";
		int selected = this.ruleState_movement.choose(ruleMatches_movement, ruleKeys_movement, ruleModes_movement, ruleFinish_movement, done);
		// Once a one-shot procedure request finishes and is consumed, the local request is
		// cleared, letting lower rules take over.
		if (this.ruleState_movement.completed == 0 && ruleKeys_movement[0].equals(this.ruleState_movement.consumed[0]))
			this.animationprocedure = "empty";
		if (selected < 0) {
			portableReset(event.getController());

			return PlayState.STOP;
		}
		if (this.ruleState_movement.changed) {
			portableReset(event.getController());
			portablePlay(event.getController(), ruleKeys_movement[selected], ruleModes_movement[selected]);
		}

		return PlayState.CONTINUE;
	}

	/**
	 * Fixed-order fallback: it gives way to any procedure request, then chooses death, water idle,
	 * sprint, scurry or idle. Unlike the rule list, sprinting is checked before movement.
	 */
	@SuppressWarnings("unchecked")
	private PlayState movementPredicate(AnimationState<SpiderGoliathEntity> event) {
		if (!this.animationprocedure.equals("empty"))
			return PlayState.STOP;
		if (this.isDeadOrDying()) {
			portablePlay(event.getController(), "animation.spidertarantula.death", "PLAY_ONCE");

			return PlayState.CONTINUE;
		}
		if (this.isInWaterOrBubble()) {
			portablePlay(event.getController(), "animation.spidertarantula.idle", "LOOP");

			return PlayState.CONTINUE;
		}
		if (this.isSprinting()) {
			portablePlay(event.getController(), "animation.spidertarantula.aggressive", "LOOP");

			return PlayState.CONTINUE;
		}
		if (this.ultimateAnimationMoving(event.isMoving())) {
			portablePlay(event.getController(), "animation.spidertarantula.scurrying", "LOOP");

			return PlayState.CONTINUE;
		}
		portablePlay(event.getController(), "animation.spidertarantula.idle", "LOOP");

		return PlayState.CONTINUE;
	}

	private boolean portableAttackPlaying;
	/**
	 * While a started attack is unfinished it keeps running. Once finished the controller is
	 * reset, and a new attack starts only if the swing latch is still set.
	 */
	@SuppressWarnings("unchecked")

	private PlayState attackingPredicate(AnimationState<SpiderGoliathEntity> event) {
		if (this.getAttackAnim(event.getPartialTick()) > 0 && !this.swinging) {
			this.swinging = true;
			this.lastSwing = this.level().getGameTime();
		}
		if (this.swinging && this.lastSwing + 7 <= this.level().getGameTime())
			this.swinging = false;
		if (this.portableAttackPlaying && !portableFinished(event.getController()));
		else {
			if (this.portableAttackPlaying) {
				this.portableAttackPlaying = false;
				portableReset(event.getController());
			}
			if (this.swinging) {
				this.portableAttackPlaying = true;
				portableReset(event.getController());
				portablePlay(event.getController(), "animation.spidertarantula.attack", "PLAY_ONCE");

				return PlayState.CONTINUE;
			}

			return PlayState.STOP;
		}

		return PlayState.CONTINUE;
	}

	private String portablePreviousProcedure = "empty";
	/**
	 * Plays the requested procedure animation once with its default loop setting. When the same
	 * request has finished, the request is cleared to "empty" and the controller stops.
	 */
	@SuppressWarnings("unchecked")

	private PlayState procedurePredicate(AnimationState<SpiderGoliathEntity> event) {
		String request = this.animationprocedure;
		if (request.equals("empty")) {
			this.portablePreviousProcedure = "empty";
			portableReset(event.getController());

			return PlayState.STOP;
		}
		if (!request.equals(this.portablePreviousProcedure)) {
			portableReset(event.getController());
			portablePlay(event.getController(), request, "DEFAULT");
			this.portablePreviousProcedure = request;

			return PlayState.CONTINUE;
		}
		if (portableFinished(event.getController())) {
			this.animationprocedure = "empty";
			this.portablePreviousProcedure = "empty";
			portableReset(event.getController());

			return PlayState.STOP;
		}

		return PlayState.CONTINUE;
	}

	@Override
	protected void tickDeath() {
		this.deathTime++;
		// Removal happens exactly at 20 ticks.
		if (this.deathTime == 20) {
			this.remove(Entity.RemovalReason.KILLED);
		}
	}

	/**
	 * Returns the last name the server synced, which can differ from animationprocedure after the
	 * client clears a finished request locally.
	 */
	public String getSyncedAnimation() {
		return this.entityData.get(ANIMATION);
	}

	/**
	 * In preview mode the preview controller replaces the gameplay controller, and a static
	 * preview registers none. The movement controller blends over 4 ticks and spawns particles
	 * from keyframes.
	 */
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		if (this.geckoPreviewActive()) {
			if (!this.geckoPreviewStatic())
				data.add(new AnimationController<>(this, "preview", 0, event -> event.setAndContinue(this.geckoPreviewOneShot ? RawAnimation.begin().thenPlayAndHold(this.geckoPreviewAnimation) : RawAnimation.begin().thenLoop(this.geckoPreviewAnimation))));
			return;
		}
		data.add(new AnimationController<>(this, "movement", 4, this::orderedRules_movement).setParticleKeyframeHandler(this::spawnKeyframeParticle));
	}

	/**
	 * A concurrent set, so each unknown effect id is logged once for the life of the class rather
	 * than every frame.
	 */
	private static final Set<String> UNKNOWN_PARTICLE_EFFECTS = ConcurrentHashMap.newKeySet();

	/**
	 * Only particle types without options can be spawned from a bare id. They appear at mid-height
	 * with zero velocity. Ids that cannot be parsed or are not simple particle types go to the
	 * one-time warning instead.
	 */
	@SuppressWarnings("unchecked")
	private void spawnKeyframeParticle(ParticleKeyframeEvent<SpiderGoliathEntity> event) {
		String effect = event.getKeyframeData().getEffect();
		ResourceLocation id = ResourceLocation.tryParse(effect);
		if (id != null && BuiltInRegistries.PARTICLE_TYPE.get(id) instanceof SimpleParticleType particle) {
			this.level().addParticle(particle, this.getX(), this.getY() + this.getBbHeight() * 0.5D, this.getZ(), 0.0D, 0.0D, 0.0D);
		} else if (UNKNOWN_PARTICLE_EFFECTS.add(effect)) {
			LanvirelMod.LOGGER.warn("Particle keyframe effect \"{}\" in SpiderGoliath animations is not a registered particle id, so nothing is spawned", effect);
		}
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}

	/**
	 * The yaw shown last tick, the yaw shown this tick, and the tick at which the yaw was last
	 * computed.
	 */
	private long ultimateVisualYawTick = Long.MIN_VALUE;
	private float ultimateVisualYawPrevious;
	private float ultimateVisualYawCurrent;

	// Turns the rendered body yaw towards the real body yaw at no more than 180 degrees per second
	public float ultimateSampleVisualYaw(float partial, float actual) {
		// Dead, sleeping or riding mobs show the real yaw, and the next sample starts over from
		// it.
		if (!this.isAlive() || this.isSleeping() || this.isPassenger()) {
			this.ultimateVisualYawTick = Long.MIN_VALUE;
			return actual;
		}
		if (!Float.isFinite(actual))
			actual = 0.0F;
		long tick = this.tickCount;
		long elapsed = tick - this.ultimateVisualYawTick;
		float maximum = 180.0F;
		if (!Float.isFinite(maximum) || maximum <= 0.0F)
			maximum = 180.0F;
		// On the first sample, or if tickCount went backwards, smoothing starts from the given
		// yaw. On a later tick the old current yaw becomes the previous one. elapsed is always 1,
		// so skipped ticks are not made up.
		if (this.ultimateVisualYawTick == Long.MIN_VALUE || elapsed < 0L) {
			this.ultimateVisualYawPrevious = Mth.wrapDegrees(actual);
			elapsed = 1L;
		} else if (elapsed > 0L) {
			this.ultimateVisualYawPrevious = this.ultimateVisualYawCurrent;
			elapsed = 1L;
		}
		// The target is computed once per tick, however many frames sample it.
		if (this.ultimateVisualYawTick != tick) {
			float desired = this.yBodyRot;
			if (!Float.isFinite(desired))
				desired = actual;
			// 180 degrees per second over 20 ticks allows 9 degrees per tick. With previous 0 and
			// body yaw 30, current becomes 9; a partial of 0.5 then renders 4.5.
			float allowed = maximum / 20.0F * elapsed;
			float delta = Mth.wrapDegrees(desired - this.ultimateVisualYawPrevious);
			this.ultimateVisualYawCurrent = Mth.wrapDegrees(this.ultimateVisualYawPrevious + Mth.clamp(delta, -allowed, allowed));
			this.ultimateVisualYawTick = tick;
		}
		if (!Float.isFinite(partial))
			partial = 0.0F;
		partial = Mth.clamp(partial, 0.0F, 1.0F);
		// The difference is wrapped, so turning from 170 to -170 goes 20 degrees through 180
		// rather than 340 degrees the other way.
		return Mth.wrapDegrees(this.ultimateVisualYawPrevious + Mth.wrapDegrees(this.ultimateVisualYawCurrent - this.ultimateVisualYawPrevious) * partial);
	}

	/**
	 * Set on the server in tick and read on both sides by onClimbable, travel and the pose checks.
	 */
	private static final EntityDataAccessor<Boolean> SPIDER_WALL_CONTACT = SynchedEntityData.defineId(SpiderGoliathEntity.class, EntityDataSerializers.BOOLEAN);

	@Override
	public boolean onClimbable() {
		// Wall contact counts as climbable only while not riding, which gives vanilla's climbing
		// behaviour on walls too.
		return super.onClimbable() || !this.isPassenger() && this.entityData.get(SPIDER_WALL_CONTACT);
	}

	/**
	 * Read once when the class loads. While the mod "awcapi" is loaded, this class's own wall
	 * steering and wall pose are switched off.
	 */
	private static final boolean HAS_AWC_WALL_POSE_API = ModList.get().isLoaded("awcapi");

	public boolean isSpiderWallPoseActive() {
		return !HAS_AWC_WALL_POSE_API && this.isUsingSpiderWallClimb();
	}

	/**
	 * Holds a Direction ordinal, or -1 when no wall face is touched.
	 */
	private static final EntityDataAccessor<Integer> SPIDER_WALL_FACE = SynchedEntityData.defineId(SpiderGoliathEntity.class, EntityDataSerializers.INT);
	/**
	 * The dead target being timed and how many ticks it has been dead, used by
	 * clearInvalidAttackTarget.
	 */
	private LivingEntity lastDeadAttackTarget;
	private int deadAttackTargetTicks;

	public Direction syncedSpiderWallFace() {
		int face = this.entityData.get(SPIDER_WALL_FACE);
		return face < 0 ? null : Direction.from3DDataValue(face);
	}

	/**
	 * gap is the free distance to the wall in blocks, always below the 0.125 probe reach.
	 */
	public record SpiderWallContact(Direction direction, double gap) {
	}

	public SpiderWallContact findSpiderWallContact() {
		return findSpiderWallContact(null);
	}

	// Finds the nearest horizontal wall within reach; the preferred face wins whenever it is in reach
	public SpiderWallContact findSpiderWallContact(Direction preferred) {
		// Each horizontal side is probed 0.125 blocks out. Shapes.collide returns how far the box
		// can move before hitting a block, so a full 0.125 means no wall on that side. Ties keep
		// the earlier side in the iteration order because the comparison is strict. For a wall
		// 0.05 blocks east, the result is EAST with a gap of 0.05.
		AABB box = this.getBoundingBox();
		Level level = this.level();
		double reach = 0.125;
		double nearest = reach;
		Direction wall = null;
		for (Direction direction : Direction.Plane.HORIZONTAL) {
			AABB probe = box.expandTowards(direction.getStepX() * reach, 0.0, direction.getStepZ() * reach);
			double gap = Math.abs(Shapes.collide(direction.getAxis(), box, level.getBlockCollisions(this, probe), direction.getAxisDirection().getStep() * reach));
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

	/**
	 * Living, not riding, and flagged as touching a wall.
	 */
	public boolean isUsingSpiderWallClimb() {
		return this.isAlive() && !this.isPassenger() && this.entityData.get(SPIDER_WALL_CONTACT);
	}

	// Moves along the touched wall in the look direction while pressing against it
	private boolean steerAlongSpiderWall(Vec3 input) {
		// Normal movement is used on the ground, when carrying riders, in fluids, while gliding,
		// when wall steering is switched off, or without wall contact.
		if (HAS_AWC_WALL_POSE_API || !this.isEffectiveAi() || this.onGround() || this.isVehicle() || this.isInWater() || this.isInLava() || this.isFallFlying() || !this.isUsingSpiderWallClimb())
			return false;
		// Input strength is capped at 1, and speed at 0.2 blocks per tick. Almost no input means
		// the mob does not move along the wall.
		double drive = Math.min(1.0, Math.hypot(input.x, input.z));
		double speed = Math.min(0.2, this.getSpeed() * drive);
		if (speed < 0.001)
			return false;
		SpiderWallContact contact = findSpiderWallContact();
		if (contact == null)
			return false;
		Direction wall = contact.direction();
		Vec3 look = this.getViewVector(1.0f);
		// The part of the look vector that points into the wall is dropped. For a wall to the
		// east, x is zeroed and the mob slides along z and y.
		double tangentX = wall.getStepX() == 0 ? look.x : 0.0;
		double tangentZ = wall.getStepZ() == 0 ? look.z : 0.0;
		double tangentY = look.y;
		LivingEntity target = this.getTarget();
		// With a live target above, sideways drift is cut to 65% and upward drive is raised, so
		// the mob climbs towards it.
		if (target != null && target.isAlive() && target.getY() > this.getY()) {
			tangentX *= 0.65;
			tangentZ *= 0.65;
			tangentY += 0.25;
		}
		double tangentLength = Math.sqrt(tangentX * tangentX + tangentY * tangentY + tangentZ * tangentZ);
		// Scales the tangent to the target speed; the 0.1 floor stops a near-zero tangent from
		// producing a huge step.
		double factor = speed / Math.max(0.1, tangentLength);
		// Pushes a little past the measured gap so the box keeps touching the wall and contact
		// survives the next probe.
		double contactPush = contact.gap() + 0.01;
		this.resetFallDistance();
		this.move(MoverType.SELF, new Vec3(
			tangentX * factor + wall.getStepX() * contactPush,
			tangentY * factor,
			tangentZ * factor + wall.getStepZ() * contactPush));
		// Clearing velocity stops gravity and momentum from building up between wall steps. Falls
		// do not build up either, because fall distance is reset before the move.
		this.setDeltaMovement(Vec3.ZERO);
		// Updates the limb animation with vertical motion included, since the move bypasses
		// vanilla travel.
		this.calculateEntityAnimation(true);
		return true;
	}

	@Override
	public void travel(Vec3 input) {
		if (!steerAlongSpiderWall(input))
			super.travel(input);
	}

	// Drops creative/spectator targets at once and dead targets after 3 ticks
	private void clearInvalidAttackTarget() {
		// Creative and spectator players are dropped at once. A dying target is counted per
		// instance: if it dies at tick 0, the counter reads 1, 2, then 3, and the target is
		// cleared on that third call. A different dying target restarts the count.
		LivingEntity target = this.getTarget();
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
			if (this.deadAttackTargetTicks < 3)
				this.deadAttackTargetTicks++;
			if (this.deadAttackTargetTicks >= 3)
				this.setTarget(null);
			return;
		}
		// A healthy or absent target resets the count, so a later death starts from zero.
		this.lastDeadAttackTarget = null;
		this.deadAttackTargetTicks = 0;
	}
}
