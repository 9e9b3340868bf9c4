/*
 * A flying hostile mob whose server-side logic (AI goals, damage filtering, spawn rules, saved
 * data) feeds GeckoLib animations on the client. A one-shot clip is requested through
 * setAnimation, which writes the clip name to the synced ANIMATION value and increments
 * PORT_BUILTIN_SEQUENCE. On the client each tick, applyPortableBuiltinAnimation copies that name
 * into animationprocedure when the counter changes. The "procedure" controller then plays the clip
 * once and sets it back to "empty", and the "movement" controller only runs while it is "empty".
 * Preview mode replaces both controllers with a single preview controller.
 */
package net.lanvirel.entity;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.lanvirel.LanvirelMod;
import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.procedures.LanviRelSpawnConfigProcedure;
import net.lanvirel.procedures.FlyFestererEntityIsHurtProcedure;
import net.lanvirel.procedures.FlyFestererOnInitialEntitySpawnProcedure;
import net.lanvirel.procedures.FlyFestererTickProcedure;
import net.lanvirel.procedures.MaggotPlayerCollidesWithThisEntityProcedure;
import net.minecraft.core.BlockPos;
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
import net.minecraft.util.RandomSource;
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
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.SpawnPlacements;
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
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.DungeonHooks;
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
 * Combines a Monster with GeckoLib rendering and the preview and idle-animation hooks used when
 * the model is shown outside the world.
 */
public class FlyFestererEntity extends Monster implements GeckoPreviewEntity, GeoEntity, IdleAnimationAccess {

	@Override
	public String geckoIdleAnimationName() {
		return "animation.fly.idle";
	}

	/**
	 * Picks play-and-hold (true) or looping (false) for the preview clip in registerControllers.
	 */
	private boolean geckoPreviewOneShot;

	@Override
	public void geckoSetPreviewOneShot(boolean once) {
		this.geckoPreviewOneShot = once;
	}

	/**
	 * Null means preview is off, an empty string means a static preview with no controllers, and
	 * any other value is the clip the preview controller plays.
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
	public void geckoPreviewConfigure(String animation) {
		// Null is stored as "", so any call turns preview on, and a null argument gives a static
		// pose.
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
	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.m_135353_(FlyFestererEntity.class, EntityDataSerializers.f_135035_);
	/**
	 * Carries a requested one-shot clip name from server to client; the sequence counter lets the
	 * same name be requested again and still restart.
	 */
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.m_135353_(FlyFestererEntity.class, EntityDataSerializers.f_135030_);
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.m_135353_(FlyFestererEntity.class, EntityDataSerializers.f_135030_);
	/**
	 * Defaults to 1 in the synced-data setup and is saved under "Datarandomsize".
	 */
	public static final EntityDataAccessor<Integer> DATA_randomsize = SynchedEntityData.m_135353_(FlyFestererEntity.class, EntityDataSerializers.f_135028_);
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

	private boolean swinging;

	private boolean lastloop;

	private long lastSwing;

	/**
	 * Local copy of the active one-shot clip; "empty" means none, and the movement controller
	 * stops while it holds anything else.
	 */
	public String animationprocedure = "empty";

	private String procedureControllerRequester = "";
	/**
	 * Measures movement as the change between the current position and the previous-tick position
	 * fields, with vertical change ignored.
	 */
	private boolean ultimateAnimationMoving(boolean reported) {
		return ultimateActualMotion(reported, this.m_20185_() - this.f_19854_, this.m_20186_() - this.f_19855_, this.m_20189_() - this.f_19856_, false);
	}
	/**
	 * Non-finite deltas count as still; the squared horizontal distance must exceed 1e-6, so
	 * dx=0.002, dz=0 gives 4e-6 and counts as moving.
	 */
	private static boolean ultimateActualMotion(boolean reported, double dx, double dy, double dz, boolean climbing) {
		if (!Double.isFinite(dx) || !Double.isFinite(dy) || !Double.isFinite(dz))
			return false;
		double threshold = climbing ? 0.000001 : 0.000001;
		return dx * dx + dz * dz + (climbing ? dy * dy : 0.0) > threshold;
	}

	/**
	 * Used when the client builds the entity from a spawn packet; the packet contents are not
	 * read, only the registered type.
	 */
	public FlyFestererEntity(PlayMessages.SpawnEntity packet, Level world) {
		this(LanvirelModEntities.FLY_FESTERER.get(), world);
	}

	public FlyFestererEntity(EntityType<FlyFestererEntity> type, Level world) {
		super(type, world);

		f_21364_ = 10;
		m_21557_(false);
		m_274367_(0.6f);
		// A flying move control with a turn limit of 10 and hovering enabled, matching the flying
		// navigation created below.
		this.f_21342_ = new FlyingMoveControl(this, 10, true);
	}

	@Override
	protected void m_8097_() {
		super.m_8097_();
		// The counter starts at 0, the same as portableBuiltinReceived, so clients see no request
		// until the first setAnimation call.
		this.f_19804_.m_135372_(PORT_BUILTIN_SEQUENCE, 0);
		this.f_19804_.m_135372_(SHOOT, false);
		this.f_19804_.m_135372_(ANIMATION, "undefined");
		this.f_19804_.m_135372_(TEXTURE, "flyfesterer");
		this.f_19804_.m_135372_(DATA_randomsize, 1);

	}

	/**
	 * Written through synced data so clients pick up texture changes.
	 */
	public void setTexture(String texture) {
		this.f_19804_.m_135381_(TEXTURE, texture);
	}

	public String getTexture() {
		return this.f_19804_.m_135370_(TEXTURE);
	}

	@Override
	public Packet<ClientGamePacketListener> m_5654_() {
		return NetworkHooks.getEntitySpawningPacket(this);
	}

	@Override
	protected PathNavigation m_6037_(Level world) {
		return new FlyingPathNavigation(this, world);
	}

	@Override
	protected void m_8099_() {
		super.m_8099_();
		this.f_21345_.m_25352_(1, new RandomLookAroundGoal(this));
		this.f_21345_.m_25352_(2, new RandomLookAroundGoal(this));
		// The stroll target is a random point up to 16 blocks away on each axis, vertical
		// included; from y=64, a roll of 0.75 gives 64 + (0.5 × 16) = 72.
		this.f_21345_.m_25352_(3, new RandomStrollGoal(this, 1, 20) {
			@Override
			protected Vec3 m_7037_() {
				RandomSource random = FlyFestererEntity.this.m_217043_();
				double dir_x = FlyFestererEntity.this.m_20185_() + ((random.m_188501_() * 2 - 1) * 16);
				double dir_y = FlyFestererEntity.this.m_20186_() + ((random.m_188501_() * 2 - 1) * 16);
				double dir_z = FlyFestererEntity.this.m_20189_() + ((random.m_188501_() * 2 - 1) * 16);
				return new Vec3(dir_x, dir_y, dir_z);
			}
		});
		this.f_21345_.m_25352_(4, new FloatGoal(this));
		this.f_21345_.m_25352_(5, new RandomSwimmingGoal(this, 1, 40));
	}

	@Override
	public MobType m_6336_() {
		return MobType.f_21642_;
	}

	@Override
	public SoundEvent m_7975_(DamageSource ds) {
		// The same sound id serves both this damage-source sound and the ambient sound below.
		return ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("lanvirel:creepy_arthropod_tiny"));
	}

	@Override
	public SoundEvent m_5592_() {
		return ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("lanvirel:creepy_arthropod_tiny"));
	}

	@Override
	public boolean m_142535_(float distance, float damageMultiplier, DamageSource source) {
		// Reports no fall handling for every fall.
		return false;
	}

	@Override
	public boolean m_6469_(DamageSource damagesource, float amount) {
		// Runs before the filters below, so the procedure fires even for hits that are then
		// refused.
		FlyFestererEntityIsHurtProcedure.execute(this);
		if (damagesource.m_7640_() instanceof ThrownPotion || damagesource.m_7640_() instanceof AreaEffectCloud)
			return false;
		// Two specific damage types are refused outright, as are hits whose direct source is a
		// thrown potion or an effect cloud.
		if (damagesource.m_276093_(DamageTypes.f_268671_))
			return false;
		if (damagesource.m_276093_(DamageTypes.f_268585_))
			return false;
		return super.m_6469_(damagesource, amount);
	}

	@Override
	public SpawnGroupData m_6518_(ServerLevelAccessor world, DifficultyInstance difficulty, MobSpawnType reason, @Nullable SpawnGroupData livingdata, @Nullable CompoundTag tag) {
		SpawnGroupData retval = super.m_6518_(world, difficulty, reason, livingdata, tag);
		// Runs after the superclass setup and passes its group data back unchanged.
		FlyFestererOnInitialEntitySpawnProcedure.execute(world, this.m_20185_(), this.m_20186_(), this.m_20189_(), this);
		return retval;
	}

	@Override
	public void m_7380_(CompoundTag compound) {
		super.m_7380_(compound);
		// The sequence counter is not saved, so after loading it starts again from 0.
		compound.m_128359_("Texture", getTexture());
		compound.m_128405_("Datarandomsize", this.f_19804_.m_135370_(DATA_randomsize));
		compound.m_128359_("AnimationProcedure", this.f_19804_.m_135370_(ANIMATION));
}

	@Override
	public void m_7378_(CompoundTag compound) {
		super.m_7378_(compound);

		if (compound.m_128441_("Texture"))
			setTexture(compound.m_128461_("Texture"));
		if (compound.m_128441_("AnimationProcedure"))
			this.f_19804_.m_135381_(ANIMATION,compound.m_128461_("AnimationProcedure"));
		if (compound.m_128441_("Datarandomsize"))
			this.f_19804_.m_135381_(DATA_randomsize, compound.m_128451_("Datarandomsize"));
	}

	@Override
	public void m_6075_() {
		// Target clean-up runs on the server before the superclass tick, while the animation sync
		// runs on the client after it.
		if (!this.m_9236_().m_5776_())
			clearInvalidAttackTarget();
		super.m_6075_();
		if (this.m_9236_().m_5776_()){
			applyPortableControllerAnimations();
			applyPortableBuiltinAnimation();
		}
		// The tick procedure runs on both sides every tick.
		FlyFestererTickProcedure.execute(this.m_9236_(), this.m_20185_(), this.m_20186_(), this.m_20189_(), this);
		this.m_6210_();
	}

	@Override
	public EntityDimensions m_6972_(Pose p_33597_) {
		// Every pose uses the superclass size scaled by 0.8.
		return super.m_6972_(p_33597_).m_20388_(0.8f);
	}

	@Override
	public void m_6123_(Player entity) {
		super.m_6123_(entity);
		// The procedure gets only the level and this entity's position, not the colliding player.
		MaggotPlayerCollidesWithThisEntityProcedure.execute(this.m_9236_(), this.m_20185_(), this.m_20186_(), this.m_20189_());
	}

	@Override
	protected void m_7840_(double y, boolean onGroundIn, BlockState state, BlockPos pos) {
	}

	@Override
	public void m_20242_(boolean noclip) {
		// Whatever argument is passed, true is forwarded; the AI step below reasserts it every
		// tick.
		super.m_20242_(true);
	}

	@Override
	public void m_8107_() {
		super.m_8107_();
		this.m_20242_(true);
	}

	public static void init() {
		// Ground placement on the motion-blocking-no-leaves heightmap, with the final decision
		// left to the config procedure at the block coordinates. It needs the entity type already
		// registered because of the get() call.
		SpawnPlacements.m_21754_(LanvirelModEntities.FLY_FESTERER.get(), SpawnPlacements.Type.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
				(entityType, world, reason, pos, random) -> {
					int x = pos.m_123341_();
					int y = pos.m_123342_();
					int z = pos.m_123343_();
					return LanviRelSpawnConfigProcedure.execute(world, x, y, z);
				});
				// Also adds the mob to dungeon spawner choices with weight 180.
				DungeonHooks.addDungeonMob(LanvirelModEntities.FLY_FESTERER.get(), 180);
	}

	public static AttributeSupplier.Builder createAttributes() {
		// Starts from the base Mob attributes and overrides six of them; each call returns the
		// builder that is kept.
		AttributeSupplier.Builder builder = Mob.m_21552_();
		builder = builder.m_22268_(Attributes.f_22279_, 0.15);
		builder = builder.m_22268_(Attributes.f_22276_, 3);
		builder = builder.m_22268_(Attributes.f_22284_, 1);
		builder = builder.m_22268_(Attributes.f_22281_, 2);
		builder = builder.m_22268_(Attributes.f_22277_, 10);
		builder = builder.m_22268_(Attributes.f_22280_, 0.15);
		return builder;
	}

	private String portableProcedureOwner = "";
	/**
	 * Request counter bumped by setAnimation; it is the only signal clients use to notice a new or
	 * repeated one-shot request.
	 */
	private static final EntityDataAccessor<Integer> PORT_BUILTIN_SEQUENCE = SynchedEntityData.m_135353_(FlyFestererEntity.class, EntityDataSerializers.f_135028_);
	/**
	 * Last counter value this side has acted on.
	 */
	private int portableBuiltinReceived;
	/**
	 * Integer.MIN_VALUE marks that no request has been made yet.
	 */
	private int portableBuiltinLastRequest = Integer.MIN_VALUE;

	public void applyPortableBuiltinAnimation() {
		// Called on the client each tick; while the counter is unchanged nothing happens.
		int sequence = this.f_19804_.m_135370_(PORT_BUILTIN_SEQUENCE);
		if (sequence == this.portableBuiltinReceived)
			return;
		this.portableBuiltinReceived = sequence;
		this.animationprocedure = this.f_19804_.m_135370_(ANIMATION);
		// Clearing the previous name makes the procedure controller restart the clip even when the
		// new name matches the old one, such as "grab" requested at counter 3 and again at 4.
		this.portablePreviousProcedure = "empty";
	}

	public void setAnimation(String animation) {
		// Ownership is dropped here; setControllerAnimation sets it again right after its call.
		this.portableProcedureOwner = "";
		// Null, blank and "undefined" all mean no one-shot clip.
		if (animation == null || animation.isBlank() || animation.equals("undefined"))
			animation = "empty";
		// A repeat of the active name within one tick of the last request only refreshes the
		// timestamp. Requests at ticks 10 and 11 bump once, while a repeat at tick 13, two ticks
		// after 11, bumps again and restarts the clip.
		if (animation.equals(this.animationprocedure) && this.portableBuiltinLastRequest != Integer.MIN_VALUE
				&& this.f_19797_ - this.portableBuiltinLastRequest <= 1) {
			this.portableBuiltinLastRequest = this.f_19797_;
			return;
		}
		this.portableBuiltinLastRequest = this.f_19797_;
		this.animationprocedure = animation;
		this.portablePreviousProcedure = "empty";
		this.f_19804_.m_135381_(ANIMATION, animation);
		// Incrementing even for an unchanged name lets clients tell a new request from the old
		// one.
		this.f_19804_.m_135381_(PORT_BUILTIN_SEQUENCE, this.f_19804_.m_135370_(PORT_BUILTIN_SEQUENCE) + 1);
	}

	private void applyPortableControllerAnimations() {
	}

	/**
	 * An "empty" request from a named controller is ignored unless that controller made the last
	 * request. With owner "attack", "walk" sending "empty" is dropped, while "attack" sending it
	 * clears the clip.
	 */
	public void setControllerAnimation(String controller, String animation) {
		if (animation == null || animation.isBlank())
			animation = "empty";
		// Every controller name reaches the same branch, so all of them share the single
		// animationprocedure slot.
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
	 * Every controller name, null included, reads the same shared slot.
	 */
	public String getControllerAnimation(String controller) {
		if (controller == null)
			return this.animationprocedure;
		return switch (controller) {
			default -> this.animationprocedure;
		};
	}

	private static boolean portableFinished(AnimationController<?> controller) {
		return controller.hasAnimationFinished();
	}
	/**
	 * Stopping and forcing a reset makes the next clip start from its first frame instead of
	 * blending from the old state.
	 */
	private static void portableReset(AnimationController<?> controller) {
		controller.stop();
		controller.forceAnimationReset();
	}
	/**
	 * Maps mode strings to GeckoLib playback; any other string, such as "PLAY_ONCE", plays the
	 * clip once.
	 */
	private void portablePlay(AnimationController<?> controller, String clip, String mode) {
		RawAnimation animation = switch (mode) {
			case "LOOP" -> RawAnimation.begin().thenLoop(clip);
			case "HOLD" -> RawAnimation.begin().thenPlayAndHold(clip);
			case "DEFAULT" -> RawAnimation.begin().thenPlay(clip);
			default -> RawAnimation.begin().then(clip, Animation.LoopType.PLAY_ONCE);
		};
		controller.setAnimation(animation);
	}
	/**
	 * Checks run in a fixed priority: an active one-shot clip stops this controller, then death,
	 * the two scurrying states, grab, airborne flight, ground movement, and finally idle.
	 */
	private PlayState movementPredicate(AnimationState<FlyFestererEntity> event) {
		if (!this.animationprocedure.equals("empty"))
			return PlayState.STOP;
		if (this.m_21224_()) {
			this.portablePlay(event.getController(), "animation.fly.death", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		if (this.m_20072_()) {
			this.portablePlay(event.getController(), "animation.fly.scurrying", "LOOP");
			return PlayState.CONTINUE;
		}
		if (this.m_6144_()) {
			this.portablePlay(event.getController(), "animation.fly.scurrying", "LOOP");
			return PlayState.CONTINUE;
		} else if (this.m_20142_()) {
			this.portablePlay(event.getController(), "animation.fly.grab", "LOOP");
			return PlayState.CONTINUE;
		}
		if (!this.m_20096_()) {
			this.portablePlay(event.getController(), "animation.fly.flying", "LOOP");
			return PlayState.CONTINUE;
		}
		// Reached only on the ground; motion is decided by the position delta rather than the
		// reported flag.
		if (this.ultimateAnimationMoving(event.isMoving())) {
			this.portablePlay(event.getController(), "animation.fly.flying", "LOOP");
			return PlayState.CONTINUE;
		}
		this.portablePlay(event.getController(), "animation.fly.idle", "LOOP");
		return PlayState.CONTINUE;
	}

	private String portablePreviousProcedure = "empty";
	/**
	 * Per-request state machine: a new name resets and starts the clip, an unchanged name keeps
	 * playing, and a finished clip clears the slot so the movement controller takes over again.
	 */
	private PlayState procedurePredicate(AnimationState<FlyFestererEntity> event) {
		String request = this.animationprocedure;
		if (request.equals("empty")) {
			this.portablePreviousProcedure = "empty";
			this.portableReset(event.getController());
			return PlayState.STOP;
		}
		if (!request.equals(this.portablePreviousProcedure)) {
			this.portableReset(event.getController());
			this.portablePlay(event.getController(), request, "DEFAULT");
			this.portablePreviousProcedure = request;
			return PlayState.CONTINUE;
		}
		if (this.portableFinished(event.getController())) {
			// Only the local slot is cleared; the synced ANIMATION value keeps the old name until
			// the next setAnimation call.
			this.animationprocedure = "empty";
			this.portablePreviousProcedure = "empty";
			this.portableReset(event.getController());
			return PlayState.STOP;
		}
		return PlayState.CONTINUE;
	}

	@Override
	protected void m_6153_() {
		// Counts death ticks and removes the entity on the 20th, about one second at 20 ticks per
		// second, leaving time for the death clip.
		this.f_20919_++;
		if (this.f_20919_ == 20) {
			this.m_142687_(Entity.RemovalReason.KILLED);
		}
	}
	public String getSyncedAnimation() {
		return this.f_19804_.m_135370_(ANIMATION);
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		// A static preview registers no controllers; an animated preview gets one controller with
		// no transition ticks.
		if (this.geckoPreviewActive()) {
			if (geckoPreviewStatic())
				return;
			AnimationController<?> previewController = new AnimationController<>(this, "preview",
				0, event -> event.setAndContinue(this.geckoPreviewOneShot
				? RawAnimation.begin().thenPlayAndHold(this.geckoPreviewAnimation)
				: RawAnimation.begin().thenLoop(this.geckoPreviewAnimation)));
			data.add(previewController);
		return;
		}
		// Both world controllers blend over 5 ticks and share the particle keyframe handler.
		AnimationController<?> movementController = new AnimationController<>(this, "movement",
				5, this::movementPredicate)
			.setParticleKeyframeHandler(this::spawnKeyframeParticle);
		data.add(movementController);
		AnimationController<?> proceduralController = new AnimationController<>(this, "procedure",
				5, this::procedurePredicate)
			.setParticleKeyframeHandler(this::spawnKeyframeParticle);
		data.add(proceduralController);
	}

	/**
	 * Shared by all instances and safe across threads, so each unknown effect id is warned about
	 * only once per run.
	 */
	private static final Set<String> UNKNOWN_PARTICLE_EFFECTS = ConcurrentHashMap.newKeySet();
	private void spawnKeyframeParticle(ParticleKeyframeEvent<FlyFestererEntity> event) {
		String effect = event.getKeyframeData().getEffect();
		// The parse returns null for a malformed id, which falls through to the warning branch.
		ResourceLocation id = ResourceLocation.m_135820_(effect);
		if (id != null && BuiltInRegistries.f_257034_.m_7745_(id) instanceof SimpleParticleType particle) {
			// Only simple particle types are spawned, at half the entity height with zero
			// velocity.
			this.m_9236_().m_7106_(particle, this.m_20185_(), this.m_20186_() + this.m_20206_() * 0.5, this.m_20189_(), 0, 0, 0);
		} else if (UNKNOWN_PARTICLE_EFFECTS.add(effect)) {
			LanvirelMod.LOGGER.warn("Particle keyframe effect \"{}\" in FlyFesterer animations is not a registered particle id, so nothing is spawned", effect);
		}
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}

/**
 * Smoothed body-yaw state for rendering: the tick of the last sample, and the yaw before and after
 * that tick's capped turn.
 */
private long ultimateVisualYawTick = Long.MIN_VALUE;
private float ultimateVisualYawPrevious;
private float ultimateVisualYawCurrent;
private LivingEntity lastDeadAttackTarget;
private int deadAttackTargetTicks;

	/**
	 * Turns the rendered yaw toward the body yaw by at most 180/20 = 9 degrees per tick, then
	 * blends by the partial tick. From 0 toward 30, the current yaw becomes 9, and a partial of
	 * 0.5 returns 4.5. It resets and returns the baseline when the living check fails or the
	 * entity is sleeping or riding.
	 */
	public float ultimateSampleVisualYaw(float partial, float baseline) {
		if (!this.m_6084_() || this.m_5803_() || this.m_20159_()) {
			this.ultimateVisualYawTick = Long.MIN_VALUE;
			return baseline;
		}
		if (!Float.isFinite(baseline))
			baseline = 0.0f;
		long now = this.f_19797_;
		long elapsed = now - this.ultimateVisualYawTick;
		float rate = 180.0f;
		if (!Float.isFinite(rate) || rate <= 0.0f)
			rate = 180.0f;
		// A first sample or a tick count that went backwards restarts from the baseline; elapsed
		// time is always treated as one tick.
		if (this.ultimateVisualYawTick == Long.MIN_VALUE || elapsed < 0) {
			this.ultimateVisualYawPrevious = Mth.m_14177_(baseline);
			elapsed = 1;
		} else if (elapsed > 0) {
			this.ultimateVisualYawPrevious = this.ultimateVisualYawCurrent;
			elapsed = 1;
		}
		// The capped step is computed at most once per tick, however many frames sample it.
		if (this.ultimateVisualYawTick != now) {
			float desired = this.f_20883_;
			if (!Float.isFinite(desired))
				desired = baseline;
			float limit = rate / 20.0f * elapsed;
			float delta = Mth.m_14036_(Mth.m_14177_(desired - this.ultimateVisualYawPrevious), -limit, limit);
			this.ultimateVisualYawCurrent = Mth.m_14177_(this.ultimateVisualYawPrevious + delta);
			this.ultimateVisualYawTick = now;
		}
		if (!Float.isFinite(partial))
			partial = 0.0f;
		float amount = Mth.m_14036_(partial, 0.0f, 1.0f);
		float delta = Mth.m_14177_(this.ultimateVisualYawCurrent - this.ultimateVisualYawPrevious);
		return Mth.m_14177_(this.ultimateVisualYawPrevious + delta * amount);
	}

	/**
	 * Runs on the server each tick. A player target matching either player-state check is dropped
	 * at once. A dead target is kept for three ticks, the count reaching 1, 2 and then 3, when it
	 * is cleared. Any other target resets the count.
	 */
	private void clearInvalidAttackTarget() {
		LivingEntity target = this.m_5448_();
		if (target instanceof Player player && (player.m_7500_() || player.m_5833_())) {
			this.lastDeadAttackTarget = null;
			this.deadAttackTargetTicks = 0;
			this.m_6710_(null);
		} else if (target != null && target.m_21224_()) {
			// A different dead target restarts the three-tick count.
			if (target != this.lastDeadAttackTarget) {
				this.lastDeadAttackTarget = target;
				this.deadAttackTargetTicks = 0;
			}
			if (this.deadAttackTargetTicks < 3)
				this.deadAttackTargetTicks++;
			if (this.deadAttackTargetTicks >= 3)
				this.m_6710_(null);
		} else {
			this.lastDeadAttackTarget = null;
			this.deadAttackTargetTicks = 0;
		}
	}

}
