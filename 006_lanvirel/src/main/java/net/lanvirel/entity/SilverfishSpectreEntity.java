/*
 * Defines a small wall-climbing Monster whose GeckoLib animations are driven by string requests.
 * Server code calls setAnimation or setControllerAnimation, which store the clip name in the
 * synced ANIMATION value and bump the synced PORT_BUILTIN_SEQUENCE counter. On each client tick,
 * applyPortableBuiltinAnimation copies that name into animationprocedure when the counter has
 * changed. Two controllers read that field: "movement" picks death, scurrying, grab or idle loops
 * while it is "empty", and "procedure" plays a requested clip once and then sets it back to
 * "empty". Preview settings replace both with a single "preview" controller, and the server tick
 * maintains the attack target and the SPIDER_WALL_CONTACT flag that m_6147_ reads.
 */
package net.lanvirel.entity;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.lanvirel.LanvirelMod;
import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.procedures.LanviRelSpawnConfigProcedure;
import net.lanvirel.procedures.BloodWormOnEntityTickUpdateProcedure;
import net.lanvirel.procedures.BloodWormOnInitialEntitySpawnProcedure;
import net.lanvirel.procedures.SilverfishSpectreThisEntityKillsAnotherOneProcedure;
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
import net.minecraft.world.entity.ai.goal.AvoidEntityGoal;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.FollowMobGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomSwimmingGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.navigation.WallClimberNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.levelgen.Heightmap;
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

public class SilverfishSpectreEntity extends Monster implements GeckoPreviewEntity, GeoEntity, AwcEnabled, IdleAnimationAccess {
	/**
	 * Read in registerControllers to choose whether the preview clip plays once and holds (true)
	 * or loops (false).
	 */
	private boolean geckoPreviewOneShot;

	@Override
	public String geckoIdleAnimationName() {
		return "animation.silverspectre.idle";
	}

	@Override
	public void geckoSetPreviewOneShot(boolean once) {
		this.geckoPreviewOneShot = once;
	}

	/**
	 * Three-state preview switch: null means no preview and the normal controllers are registered,
	 * "" means a static preview with no controller, and any other text is the clip the "preview"
	 * controller plays.
	 */
	private String geckoPreviewAnimation = null;
	/**
	 * Stored by geckoSetPreviewScale and only returned by geckoPreviewScale in this class; it
	 * defaults to 1.
	 */
	private float geckoPreviewScale = 1f;

	@Override
	public void geckoSetPreviewScale(float scale) {
		this.geckoPreviewScale = scale;
	}

	public float geckoPreviewScale() {
		return this.geckoPreviewScale;
	}

	@Override
	public void geckoPreviewConfigure(String animation) {
		// A null animation is stored as "", so this call always activates the preview; passing
		// null gives a static preview rather than turning the preview off.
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

	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.m_135353_(SilverfishSpectreEntity.class, EntityDataSerializers.f_135035_);
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.m_135353_(SilverfishSpectreEntity.class, EntityDataSerializers.f_135030_);
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.m_135353_(SilverfishSpectreEntity.class, EntityDataSerializers.f_135030_);
	public static final EntityDataAccessor<Integer> DATA_randomsize = SynchedEntityData.m_135353_(SilverfishSpectreEntity.class, EntityDataSerializers.f_135028_);
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	private boolean swinging;
	private boolean lastloop;
	private long lastSwing;
	/**
	 * Name of the clip currently requested for the "procedure" controller; "empty" means none,
	 * which lets the "movement" controller choose a state loop.
	 */
	public String animationprocedure = "empty";

	private String procedureControllerRequester = "";

	private long ultimateLastClimbMotionTick = Long.MIN_VALUE;

	/**
	 * Decides whether the "movement" controller should play scurrying. While m_6147_ is true, any
	 * motion stamps the current tick, and the entity still counts as moving for three more ticks.
	 * For example, motion last seen at tick 100 keeps ticks 101 to 103 moving, while tick 104 is
	 * idle unless it moves again. This keeps the scurrying loop running through brief still ticks
	 * during a climb.
	 */
	private boolean ultimateAnimationMoving(boolean reported) {
		if (this.m_6147_()) {
			if (net.lanvirel.entity.SilverfishSpectreEntity.ultimateActualMotion(
					reported,
					this.m_20185_() - this.f_19854_,
					this.m_20186_() - this.f_19855_,
					this.m_20189_() - this.f_19856_,
					true
			)) {
				this.ultimateLastClimbMotionTick = this.f_19797_;
				return true;
			}
	
			// keep counting as moving for a few ticks after the last climb motion
			if (this.ultimateLastClimbMotionTick <= this.f_19797_
					&& this.ultimateLastClimbMotionTick >= this.f_19797_ - 3L) {
				return true;
			}
		} else {
			// Leaving the climbing state clears the stamp, so a later climb starts without a grace
			// window.
			this.ultimateLastClimbMotionTick = Long.MIN_VALUE;
		}
	
		// Off the wall, or on it without recent motion, the answer comes straight from the
		// position change since the previous tick.
		return net.lanvirel.entity.SilverfishSpectreEntity.ultimateActualMotion(
				reported,
				this.m_20185_() - this.f_19854_,
				this.m_20186_() - this.f_19855_,
				this.m_20189_() - this.f_19856_,
				true
		);
	}

	/**
	 * Counts as motion when the squared distance moved this tick exceeds 1.0E-6, that is more than
	 * 0.001 blocks. For example, dx = dz = 0.0008 gives 1.28E-6 and passes, while 0.0005 each
	 * gives 5E-7 and fails. The vertical part is added only when climbing is true, and any NaN or
	 * infinite delta yields false.
	 */
	private static boolean ultimateActualMotion(boolean reported, double dx, double dy, double dz, boolean climbing) {
		return Double.isFinite(dx)
				&& Double.isFinite(dy)
				&& Double.isFinite(dz)
				&& dx * dx + dz * dz + (climbing ? dy * dy : 0D) > 1.0E-6D;
	}

	/**
	 * Client-side constructor used with the spawn packet; the packet contents are not read, and
	 * the type comes from LanvirelModEntities.SILVERFISH_SPECTRE.
	 */
	public SilverfishSpectreEntity(PlayMessages.SpawnEntity packet, Level world) {
		this(LanvirelModEntities.SILVERFISH_SPECTRE.get(), world);
	}

	public SilverfishSpectreEntity(EntityType<SilverfishSpectreEntity> type, Level world) {
		super(type, world);
		f_21364_ = 1;
		m_21557_(false);
		m_274367_(0.6f);

	}

	/**
	 * Each synced accessor read elsewhere in the class gets its starting value here. ANIMATION
	 * starts as "undefined", which setAnimation treats the same as "empty". PORT_BUILTIN_SEQUENCE
	 * starts at 0, matching the initial portableBuiltinReceived, so nothing is replayed on the
	 * first client tick.
	 */
	@Override
	protected void m_8097_() {
		super.m_8097_();
		this.f_19804_.m_135372_(SPIDER_WALL_CONTACT, false);
		this.f_19804_.m_135372_(PORT_BUILTIN_SEQUENCE, 0);
		this.f_19804_.m_135372_(SHOOT, false);
		this.f_19804_.m_135372_(ANIMATION, "undefined");
		this.f_19804_.m_135372_(TEXTURE, "silverfishspectre");
		this.f_19804_.m_135372_(DATA_randomsize, 1);
	}

	public void setTexture(String texture) {
		this.f_19804_.m_135381_(TEXTURE, texture);
	}

	public String getTexture() {
		return this.f_19804_.m_135370_(TEXTURE);
	}

	/**
	 * Forge's NetworkHooks builds the spawn packet sent to clients.
	 */
	@Override
	public Packet<ClientGamePacketListener> m_5654_() {
		return NetworkHooks.getEntitySpawningPacket(this);
	}

	@Override
	protected PathNavigation m_6037_(Level world) {
		return new WallClimberNavigation(this, world);
	}

	/**
	 * Smaller numbers win when goals compete, so fleeing the three spider types within 8 blocks
	 * takes precedence over the melee attack, and wandering, following and looking around come
	 * last.
	 */
	@Override
	protected void m_8099_() {
		super.m_8099_();
		this.f_21345_.m_25352_(1, new AvoidEntityGoal(this, SpiderSnatcherEntity.class, (float) 8, 1, 1.2));
		this.f_21345_.m_25352_(2, new AvoidEntityGoal(this, SpiderFunnelEntity.class, (float) 8, 1, 1.2));
		this.f_21345_.m_25352_(3, new AvoidEntityGoal(this, SpiderGoliathEntity.class, (float) 8, 1, 1.2));
		// The anonymous MeleeAttackGoal replaces m_6639_ with a fixed 0.25 for any target.
		this.f_21345_.m_25352_(4, new MeleeAttackGoal(this, 1.2, false) {
			@Override
			protected double m_6639_(LivingEntity entity) {
				return 0.25;
			}
		});
		// The retaliation goal goes into f_21346_, while every other goal here goes into f_21345_.
		this.f_21346_.m_25352_(5, new HurtByTargetGoal(this).m_26044_());
		this.f_21345_.m_25352_(6, new WaterAvoidingRandomStrollGoal(this, 1.5));
		this.f_21345_.m_25352_(7, new FollowMobGoal(this, 1, 50, 50));
		this.f_21345_.m_25352_(8, new FloatGoal(this));
		this.f_21345_.m_25352_(9, new RandomSwimmingGoal(this, 1, 40));
		this.f_21345_.m_25352_(10, new RandomLookAroundGoal(this));
	}

	@Override
	public MobType m_6336_() {
		return MobType.f_21642_;
	}

	@Override
	public SoundEvent m_7515_() {
		// m_7515_ and m_5592_ resolve the same lanvirel:creepy_arthropod_tiny id, and each call
		// looks the sound up in the Forge registry again.
		return (SoundEvent) ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("lanvirel:creepy_arthropod_tiny"));
	}

	@Override
	public SoundEvent m_7975_(DamageSource damagesource) {
		// The id has no namespace, so it resolves under the minecraft namespace.
		return (SoundEvent) ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.generic.hurt"));
	}

	@Override
	public SoundEvent m_5592_() {
		return (SoundEvent) ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("lanvirel:creepy_arthropod_tiny"));
	}

	@Override
	public boolean m_6469_(DamageSource damagesource, float amount) {
		// Damage of either DamageTypes key checked here is refused by returning false before the
		// parent handling runs.
		if (damagesource.m_276093_(DamageTypes.f_268671_))
			return false;
		if (damagesource.m_276093_(DamageTypes.f_268585_))
			return false;
		return super.m_6469_(damagesource, amount);
	}

	@Override
	public SpawnGroupData m_6518_(ServerLevelAccessor world, DifficultyInstance difficulty, MobSpawnType reason, @Nullable SpawnGroupData livingdata, @Nullable CompoundTag tag) {
		SpawnGroupData retval = super.m_6518_(world, difficulty, reason, livingdata, tag);
		// The procedure runs after the parent's spawn setup, and the parent's group data is passed
		// through unchanged.
		BloodWormOnInitialEntitySpawnProcedure.execute(world, this);
		return retval;
	}

	@Override
	public void m_7380_(CompoundTag compound) {
		super.m_7380_(compound);
		// The keys written here must match those read in m_7378_: Texture, Datarandomsize and
		// AnimationProcedure.
		compound.m_128359_("Texture", this.getTexture());
		compound.m_128405_("Datarandomsize", this.f_19804_.m_135370_(DATA_randomsize));
		compound.m_128359_("AnimationProcedure", this.f_19804_.m_135370_(ANIMATION));
	}

	@Override
	public void m_7378_(CompoundTag compound) {
		super.m_7378_(compound);
		// Each key is read only when present, so a tag without it keeps the default set in
		// m_8097_.
		if (compound.m_128441_("Texture"))
			this.setTexture(compound.m_128461_("Texture"));
		if (compound.m_128441_("AnimationProcedure"))
			this.f_19804_.m_135381_(ANIMATION, compound.m_128461_("AnimationProcedure"));
		if (compound.m_128441_("Datarandomsize"))
			this.f_19804_.m_135381_(DATA_randomsize, compound.m_128451_("Datarandomsize"));
	}

	@Override
	public void m_5993_(Entity entity, int i, DamageSource damageSource) {
		super.m_5993_(entity, i, damageSource);
		// After the parent handling, the kill procedure receives only the level and this entity's
		// coordinates, not the entity that was killed.
		SilverfishSpectreThisEntityKillsAnotherOneProcedure.execute(this.m_9236_(), this.m_20185_(), this.m_20186_(), this.m_20189_());
	}

	@Override
	public void m_6075_() {
		if (!this.m_9236_().m_5776_()) {
			// The target is checked before super runs, so the parent tick already sees the updated
			// target.
			this.clearInvalidAttackTarget();
		}
		super.m_6075_();
		if (!this.m_9236_().m_5776_()) {
			// only climb walls when the target is not clearly below
			LivingEntity attackTarget = this.m_5448_();
			// Example: a target at y 60 with this entity at y 62 fails 60 >= 61, so wall contact
			// stays false. With no target, or one for which m_6084_ is false, the check passes.
			boolean targetWithinClimbHeight = attackTarget == null
					|| !attackTarget.m_6084_()
					|| attackTarget.m_20186_() >= this.m_20186_() - 1.0D;
			// The flag is true only when f_19862_ is set, m_20159_ is false, the height check
			// passes and geckoAwcActive is false. It is synced, so clients see the same value
			// through m_6147_.
			this.f_19804_.m_135381_(SPIDER_WALL_CONTACT,
					this.f_19862_ && !this.m_20159_() && targetWithinClimbHeight && !this.geckoAwcActive());
		}
		// Animation requests are applied only on the client, where the controllers run.
		if (this.m_9236_().m_5776_()) {
			this.applyPortableControllerAnimations();
			this.applyPortableBuiltinAnimation();
		}
		// The tick procedure runs on both sides, after the server flag update and the client
		// animation sync.
		BloodWormOnEntityTickUpdateProcedure.execute(this.m_9236_(), this.m_20185_(), this.m_20186_(), this.m_20189_(), this);
		this.m_6210_();
	}

	@Override
	public EntityDimensions m_6972_(Pose pose) {
		return super.m_6972_(pose).m_20388_(0.6f);
	}

	public static void init() {
		// Spawn placement delegates to LanviRelSpawnConfigProcedure with the block coordinates of
		// the candidate position; the type, reason and random arguments are not used.
		SpawnPlacements.m_21754_(LanvirelModEntities.SILVERFISH_SPECTRE.get(), SpawnPlacements.Type.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (entityType, world, reason, pos,
				random) -> {
			int x = pos.m_123341_();
			int y = pos.m_123342_();
			int z = pos.m_123343_();
			return LanviRelSpawnConfigProcedure.execute(world, x, y, z);
		});
		// Also registers the entity as a dungeon spawner mob with weight 180.
		DungeonHooks.addDungeonMob(LanvirelModEntities.SILVERFISH_SPECTRE.get(), 180);

	}

	public static AttributeSupplier.Builder createAttributes() {
		AttributeSupplier.Builder builder = Mob.m_21552_();
		builder = builder.m_22268_(Attributes.f_22279_, 0.18);
		builder = builder.m_22268_(Attributes.f_22276_, 12);
		builder = builder.m_22268_(Attributes.f_22284_, 1);
		builder = builder.m_22268_(Attributes.f_22281_, 1);
		builder = builder.m_22268_(Attributes.f_22277_, 20);
		return builder;
	}

	/**
	 * Name of the controller that last set the animation through setControllerAnimation; it is ""
	 * when there is none or when setAnimation was called directly.
	 */
	private String portableProcedureOwner = "";

	/**
	 * Counter bumped on every accepted setAnimation. Clients react to a change in it rather than
	 * to the ANIMATION text, so asking for the same clip again still restarts it.
	 */
	private static final EntityDataAccessor<Integer> PORT_BUILTIN_SEQUENCE = SynchedEntityData.m_135353_(SilverfishSpectreEntity.class, EntityDataSerializers.f_135028_);

	/**
	 * Last counter value this client has applied; it starts at 0 like the synced default.
	 */
	private int portableBuiltinReceived;

	/**
	 * Tick of the last setAnimation call, where Integer.MIN_VALUE means none yet; used to drop
	 * repeated requests.
	 */
	private int portableBuiltinLastRequest = Integer.MIN_VALUE;

	/**
	 * Runs each client tick. The comparison uses !=, so the counter still registers a change after
	 * it wraps past Integer.MAX_VALUE. Resetting portablePreviousProcedure makes
	 * procedurePredicate restart the clip even if its name is unchanged.
	 */
	public void applyPortableBuiltinAnimation() {
		int sequence = this.f_19804_.m_135370_(PORT_BUILTIN_SEQUENCE);
		if (sequence != this.portableBuiltinReceived) {
			this.portableBuiltinReceived = sequence;
			this.animationprocedure = this.f_19804_.m_135370_(ANIMATION);
			this.portablePreviousProcedure = "empty";
		}
	}

	public void setAnimation(String animation) {
		this.portableProcedureOwner = "";
		// Null, blank and "undefined" are all normalised to "empty", which stops the "procedure"
		// controller.
		if (animation == null || animation.isBlank() || animation.equals("undefined"))
			animation = "empty";
		// ignore the same request repeated on consecutive ticks
		if (animation.equals(this.animationprocedure)
				&& this.portableBuiltinLastRequest != Integer.MIN_VALUE
				&& this.f_19797_ - this.portableBuiltinLastRequest <= 1) {
			// Example: "attack" requested at tick 50 is applied, and the same request at tick 51
			// is dropped but moves the stamp to 51. Calling it every tick therefore never restarts
			// the clip; only after a gap of at least two ticks, say tick 53, is it sent again.
			this.portableBuiltinLastRequest = this.f_19797_;
			return;
		}

		// An accepted request records its tick and resets procedure tracking locally, then updates
		// ANIMATION before incrementing the counter.
		this.portableBuiltinLastRequest = this.f_19797_;
		this.animationprocedure = animation;
		this.portablePreviousProcedure = "empty";
		this.f_19804_.m_135381_(ANIMATION, animation);
		this.f_19804_.m_135381_(PORT_BUILTIN_SEQUENCE, this.f_19804_.m_135370_(PORT_BUILTIN_SEQUENCE) + 1);
	}

	private void applyPortableControllerAnimations() {
	}

	/**
	 * Only the default branch exists, so every controller name shares the single
	 * animationprocedure. An "empty" request is applied only when the controller is null, blank or
	 * equal to portableProcedureOwner. For example, after "a" sets "attack", "b" asking for
	 * "empty" is ignored, while "a" asking for "empty" clears it. Any non-empty request is applied
	 * and makes its sender the owner.
	 */
	public void setControllerAnimation(String controller, String animation) {
		if (animation == null || animation.isBlank())
			animation = "empty";

		switch (controller == null ? "" : controller) {
			default -> {
				if ("empty".equals(animation) && !(controller == null ? "" : controller).isBlank()
						&& !(controller == null ? "" : controller).equals(this.portableProcedureOwner)) {
					return;
				}
				this.setAnimation(animation);
				// This runs even when setAnimation dropped a repeat, so ownership still moves to
				// the latest caller.
				this.portableProcedureOwner = controller == null ? "" : controller;
			}
		}
	}

	/**
	 * Every controller name, and null, gets the same animationprocedure value.
	 */
	public String getControllerAnimation(String controller) {
		if (controller == null)
			return this.animationprocedure;
		return switch (controller) {
		default:
			yield this.animationprocedure;
		};
	}

	private static boolean portableFinished(AnimationController<?> controller) {
		return controller.hasAnimationFinished();
	}

	/**
	 * Stopping and forcing a reset means the next clip set on this controller begins from its
	 * start.
	 */
	private static void portableReset(AnimationController<?> controller) {
		controller.stop();
		controller.forceAnimationReset();
	}

	/**
	 * Maps a mode word to a GeckoLib loop type: LOOP repeats, HOLD plays once and keeps the last
	 * frame, and DEFAULT uses thenPlay. Any other word, such as the "PLAY_ONCE" passed below,
	 * plays once.
	 */
	private void portablePlay(AnimationController<?> controller, String clip, String mode) {
		RawAnimation animation;
		switch (mode) {
			case "LOOP" -> animation = RawAnimation.begin().thenLoop(clip);
			case "HOLD" -> animation = RawAnimation.begin().thenPlayAndHold(clip);
			case "DEFAULT" -> animation = RawAnimation.begin().thenPlay(clip);
			default -> animation = RawAnimation.begin().then(clip, Animation.LoopType.PLAY_ONCE);
		}
		controller.setAnimation(animation);
	}

	/**
	 * While no clip is requested, the checks run in this priority order: the death clip when
	 * m_21224_ is true, scurrying when m_20072_ is true, grab when m_20096_ is false, scurrying
	 * when ultimateAnimationMoving reports motion, and otherwise idle.
	 */
	private PlayState movementPredicate(AnimationState<SilverfishSpectreEntity> event) {
		if (this.animationprocedure.equals("empty")) {
			if (this.m_21224_()) {
				this.portablePlay(event.getController(), "animation.silverspectre.death", "PLAY_ONCE");
				return PlayState.CONTINUE;
			}
			if (this.m_20072_()) {
				this.portablePlay(event.getController(), "animation.silverspectre.scurrying", "LOOP");
				return PlayState.CONTINUE;
			}
			if (!this.m_20096_()) {
				this.portablePlay(event.getController(), "animation.silverspectre.grab", "LOOP");
				return PlayState.CONTINUE;
			}
			if (this.ultimateAnimationMoving(event.isMoving())) {
				this.portablePlay(event.getController(), "animation.silverspectre.scurrying", "LOOP");
				return PlayState.CONTINUE;
			}
			this.portablePlay(event.getController(), "animation.silverspectre.idle", "LOOP");
			return PlayState.CONTINUE;
		}
		// A requested clip stops this controller, so only "procedure" animates the model.
		return PlayState.STOP;
	}

	/**
	 * Clip name that procedurePredicate last started; a mismatch with animationprocedure means a
	 * new request must be started.
	 */
	private String portablePreviousProcedure = "empty";

	/**
	 * Handles the lifecycle of a requested clip. A name that differs from
	 * portablePreviousProcedure resets the controller and starts the clip once. On later frames
	 * the clip keeps running until GeckoLib reports it finished. Then animationprocedure goes back
	 * to "empty", handing control to "movement".
	 */
	private PlayState procedurePredicate(AnimationState<SilverfishSpectreEntity> event) {
		String request = this.animationprocedure;
		if (request.equals("empty")) {
			this.portablePreviousProcedure = "empty";
			portableReset(event.getController());
			return PlayState.STOP;
		}
		if (!request.equals(this.portablePreviousProcedure)) {
			portableReset(event.getController());
			this.portablePlay(event.getController(), request, "DEFAULT");
			this.portablePreviousProcedure = request;
			return PlayState.CONTINUE;
		}
		if (portableFinished(event.getController())) {
			// Only the client-side field is cleared; the synced ANIMATION keeps the old name until
			// the server sends a new request.
			this.animationprocedure = "empty";
			this.portablePreviousProcedure = "empty";
			portableReset(event.getController());
			return PlayState.STOP;
		}
		return PlayState.CONTINUE;
	}

	/**
	 * Replaces the parent death handling: f_20919_ goes up once per call, and the entity is
	 * removed with reason KILLED when it reaches 20.
	 */
	@Override
	protected void m_6153_() {
		++this.f_20919_;
		if (this.f_20919_ == 20) {
			this.m_142687_(Entity.RemovalReason.KILLED);
		}
	}

	/**
	 * Reads the synced value, which can differ from animationprocedure once a clip has finished on
	 * the client.
	 */
	public String getSyncedAnimation() {
		return this.f_19804_.m_135370_(ANIMATION);
	}

	/**
	 * The preview settings decide which controllers exist, so they must be configured before this
	 * runs. A static preview registers nothing, an active one registers only "preview", and the
	 * normal path registers "movement" and "procedure", each with a 5-tick transition and the same
	 * particle handler.
	 */
	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		if (this.geckoPreviewActive()) {
			if (!this.geckoPreviewStatic()) {
				data.add(new AnimationController<>(this, "preview", 0,
					event -> event.setAndContinue(
						this.geckoPreviewOneShot
							? RawAnimation.begin().thenPlayAndHold(this.geckoPreviewAnimation)
							: RawAnimation.begin().thenLoop(this.geckoPreviewAnimation))));
			}
			return;
		}
		data.add(
				new AnimationController<>(this, "movement", 5, this::movementPredicate)
						.setParticleKeyframeHandler(this::spawnKeyframeParticle)
		);
		data.add(
				new AnimationController<>(this, "procedure", 5, this::procedurePredicate)
						.setParticleKeyframeHandler(this::spawnKeyframeParticle)
		);
	}

	/**
	 * Shared by all instances, so the warning below fires once per unknown effect string for the
	 * whole class.
	 */
	private static final Set<String> UNKNOWN_PARTICLE_EFFECTS = ConcurrentHashMap.newKeySet();

	private void spawnKeyframeParticle(ParticleKeyframeEvent<SilverfishSpectreEntity> event) {
		String effect = event.getKeyframeData().getEffect();
		// The effect text is parsed as an id. When that gives null, or the registry entry is not a
		// SimpleParticleType, the effect counts as unknown.
		ResourceLocation id = ResourceLocation.m_135820_(effect);
		if (id != null
				&& BuiltInRegistries.f_257034_.m_7745_(id) instanceof SimpleParticleType particle) {
			// The particle appears half of m_20206_ above the entity's position, with zero
			// velocity.
			this.m_9236_().m_7106_(particle, this.m_20185_(), this.m_20186_() + this.m_20206_() * 0.5D, this.m_20189_(), 0D, 0D, 0D);
		} else if (SilverfishSpectreEntity.UNKNOWN_PARTICLE_EFFECTS.add(effect)) {
			// warn only once per unknown effect
			LanvirelMod.LOGGER.warn("Particle keyframe effect \"{}\" in SilverfishSpectre animations is not a registered particle id, so nothing is spawned", effect);
		}
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}

	/**
	 * Tick of the last yaw sample, where Long.MIN_VALUE means reset; the two floats hold the yaw
	 * at the start and end of that tick for interpolation.
	 */
	private long ultimateVisualYawTick = Long.MIN_VALUE;
	private float ultimateVisualYawPrevious;
	private float ultimateVisualYawCurrent;

	// turns the rendered body yaw towards the real one at a limited rate per tick
	public float ultimateSampleVisualYaw(float partial, float baseline) {
		// While m_6084_ is false, or m_5803_ or m_20159_ is true, smoothing is skipped and reset,
		// so the next sample starts again from baseline.
		if (!this.m_6084_() || this.m_5803_() || this.m_20159_())
		{
			this.ultimateVisualYawTick = Long.MIN_VALUE;
			return baseline;
		}

		if (!Float.isFinite(baseline))
			baseline = 0.0F;

		long now = this.f_19797_;
		long elapsed = now - this.ultimateVisualYawTick;
		float rate = 180.0F;
		if (!Float.isFinite(rate) || rate <= 0.0F)
			rate = 180.0F;


		// On the first sample, or if the tick count went backwards, the start yaw is taken from
		// baseline, and on a new tick the previous end becomes the new start. Either way elapsed
		// is forced to 1, so even a long gap moves only one tick's worth.
		if (this.ultimateVisualYawTick == Long.MIN_VALUE || elapsed < 0L) {
			this.ultimateVisualYawPrevious = Mth.m_14177_(baseline);
			elapsed = 1L;
		} else if (elapsed > 0L) {
			this.ultimateVisualYawPrevious = this.ultimateVisualYawCurrent;
			elapsed = 1L;
		}

		// Within a single tick, later calls only interpolate. Example: rate 180 gives limit 180 /
		// 20 * 1 = 9, so with the start at 0 and f_20883_ at 30 the end yaw becomes 9, and a
		// partial of 0.5 returns 4.5.
		if (this.ultimateVisualYawTick != now) {
			float desired = this.f_20883_;
			if (!Float.isFinite(desired))
				desired = baseline;

			float limit = rate / 20.0F * elapsed;
			this.ultimateVisualYawCurrent = Mth.m_14177_(this.ultimateVisualYawPrevious + Mth.m_14036_(
					Mth.m_14177_(desired - this.ultimateVisualYawPrevious),
					-limit,
					limit
			));
			this.ultimateVisualYawTick = now;
		}

		// The partial value is clamped to 0..1 before blending between the start and end yaw.
		if (!Float.isFinite(partial))
			partial = 0.0F;

		return Mth.m_14177_(this.ultimateVisualYawPrevious + Mth.m_14177_(this.ultimateVisualYawCurrent - this.ultimateVisualYawPrevious) * Mth.m_14036_(partial, 0.0F, 1.0F));
	}

	@Override
	public boolean geckoAwcSmooth() {
		return true;
	}

	/**
	 * Matches the 180 used as the rate in ultimateSampleVisualYaw.
	 */
	@Override
	public float geckoAwcTurnRate() {
		return 180.0F;
	}

	/**
	 * Set on the server in m_6075_ and read on both sides by m_6147_.
	 */
	private static final EntityDataAccessor<Boolean> SPIDER_WALL_CONTACT = SynchedEntityData.m_135353_(SilverfishSpectreEntity.class, EntityDataSerializers.f_135035_);
	/**
	 * Compared by reference, so a different dead target restarts the count.
	 */
	private LivingEntity lastDeadAttackTarget;
	private int deadAttackTargetTicks;

	/**
	 * Returns false while geckoAwcActive is true; otherwise it returns the parent result, or the
	 * synced wall flag when m_20159_ is false.
	 */
	@Override
	public boolean m_6147_() {
		if (this.geckoAwcActive())
			return false;
		return super.m_6147_()
				|| !this.m_20159_() && this.f_19804_.m_135370_(SPIDER_WALL_CONTACT);
	}

	// drops creative or spectator targets at once and dead targets after a few ticks
	private void clearInvalidAttackTarget() {
		LivingEntity target = this.m_5448_();
		if (target instanceof Player player && (player.m_7500_() || player.m_5833_())) {
			// Clearing also resets the dead-target tracking, so a later target is counted from
			// zero.
			this.lastDeadAttackTarget = null;
			this.deadAttackTargetTicks = 0;
			this.m_6710_(null);
			return;
		}

		// A live target or no target clears the tracking, so the count only covers consecutive
		// ticks of one dead target.
		if (target == null || !target.m_21224_()) {
			this.lastDeadAttackTarget = null;
			this.deadAttackTargetTicks = 0;
			return;
		}

		if (target != this.lastDeadAttackTarget) {
			this.lastDeadAttackTarget = target;
			this.deadAttackTargetTicks = 0;
		}

		// The count stops at 3; for example, a dead target is kept on the first two checks and
		// cleared on the third.
		if (this.deadAttackTargetTicks < 3)
			this.deadAttackTargetTicks++;
		if (this.deadAttackTargetTicks >= 3)
			this.m_6710_(null);
	}
}
