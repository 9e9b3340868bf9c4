/*
 * A flying GeckoLib-animated monster with a single part hitbox, filtered and capped damage,
 * per-source immunity windows and a smoothed visual yaw toward its target. Server code calls
 * setAnimation or setControllerAnimation, which write the clip name to the synced ANIMATION key
 * and bump PORT_BUILTIN_SEQUENCE; each client tick applyPortableBuiltinAnimation copies a changed
 * request into animationprocedure. procedurePredicate then plays that clip once and resets
 * animationprocedure to "empty", after which movementPredicate loops the idle clip. Damage on the
 * part goes through ultimateHurtBonus into m_6469_, whose type filter hands accepted hits to
 * ultimateDamageHit, while m_6515_ passes the reduced amount through ultimateApplyDamageCap. If
 * geckoPreviewConfigure has been called, registerControllers installs a preview controller, or
 * none, in place of the two normal controllers.
 */
package net.lanvirel.entity;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.lanvirel.LanvirelMod;
import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.procedures.GlobalDamageImmunityProcedure;
import net.lanvirel.procedures.TormentLarvaeTickProcedure;
import net.lanvirel.procedures.TormentorLarvaeBoundingBoxScaleProcedure;
import net.lanvirel.procedures.TormentorLarvaeOnInitialEntitySpawnProcedure;
import net.lanvirel.procedures.TormentorVoidlasherSummonEntityIsHurtProcedure;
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
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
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
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.WebBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.PartEntity;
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

public class TormentorLarvaeEntity extends Monster implements GeckoPreviewEntity, GeoEntity, AttackboxDimensions, IdleAnimationAccess {

	/**
	 * When true the preview clip plays once and holds its last frame; when false it loops (see
	 * registerControllers).
	 */
	private boolean geckoPreviewOneShot;

	@Override
	public String geckoIdleAnimationName() {
		return "animation.tinytormentor.idle";
	}

	@Override
	public void geckoSetPreviewOneShot(boolean once) {
		this.geckoPreviewOneShot = once;
	}

	/**
	 * Null means preview mode is off, "" means a static preview with no controller, and any other
	 * value is the clip the preview controller plays.
	 */
	private String geckoPreviewAnimation = null;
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
		// A null argument becomes "", so the preview still counts as active but is static.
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

	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.m_135353_(TormentorLarvaeEntity.class, EntityDataSerializers.f_135035_);
	/**
	 * Carries the clip name from setAnimation; clients copy it into animationprocedure only when
	 * PORT_BUILTIN_SEQUENCE changes, so a repeated name still restarts the clip.
	 */
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.m_135353_(TormentorLarvaeEntity.class, EntityDataSerializers.f_135030_);
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.m_135353_(TormentorLarvaeEntity.class, EntityDataSerializers.f_135030_);
	public static final EntityDataAccessor<Integer> DATA_sizevar = SynchedEntityData.m_135353_(TormentorLarvaeEntity.class, EntityDataSerializers.f_135028_);
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	private boolean swinging;
	private boolean lastloop;
	private long lastSwing;
	/**
	 * "empty" means no one-shot clip is pending; on the client procedurePredicate sets it back to
	 * "empty" once a clip finishes.
	 */
	public String animationprocedure = "empty";
	private String procedureControllerRequester = "";

	/**
	 * Long.MIN_VALUE marks that no movement has been recorded yet.
	 */
	private long ultimateLastMovementTick = Long.MIN_VALUE;
	private long ultimateLastFacingMovementTick = Long.MIN_VALUE;

	/**
	 * Reports walking with a grace period: true on any tick with real horizontal motion, and after
	 * stopping still true for up to 10 ticks if the last motion happened while a facing target
	 * existed, otherwise for up to 3 ticks. Example: motion last seen at tick 100 with no target,
	 * so ticks 101 to 103 return true and tick 104 returns false.
	 */
	private boolean ultimateAnimationMoving(boolean reported) {
		long tick = this.f_19797_;
		if (ultimateActualMotion(reported, this.m_20185_() - this.f_19854_, this.m_20186_() - this.f_19855_, this.m_20189_() - this.f_19856_, false)) {
			this.ultimateLastMovementTick = tick;
			if (this.ultimateFacingTarget() != null)
				this.ultimateLastFacingMovementTick = tick;
			return true;
		}
		// A tick count below the recorded tick (the counter went backwards) is treated as not
		// moving rather than yielding a negative stoppedFor.
		if (this.ultimateLastMovementTick == Long.MIN_VALUE || tick < this.ultimateLastMovementTick)
			return false;
		long stoppedFor = tick - this.ultimateLastMovementTick;
		// A target that appears within 10 ticks of stopping upgrades the last movement to facing
		// movement, extending the grace period to 10 ticks.
		if (stoppedFor <= 10L && this.ultimateFacingTarget() != null)
			this.ultimateLastFacingMovementTick = this.ultimateLastMovementTick;
		if (this.ultimateLastFacingMovementTick == this.ultimateLastMovementTick)
			return stoppedFor <= 10L;
		return stoppedFor <= 3L;
	}

	/**
	 * Compares squared horizontal displacement with 1e-6, i.e. about 0.001 blocks per tick; dy
	 * only counts when climbing is true, and non-finite deltas count as no motion.
	 */
	private static boolean ultimateActualMotion(boolean reported, double dx, double dy, double dz, boolean climbing) {
		
		if (!Double.isFinite(dx) || !Double.isFinite(dy) || !Double.isFinite(dz))
			return false;
		return dx * dx + dz * dz + (climbing ? dy * dy : 0d) > 1.0e-6d;
	}

	public TormentorLarvaeEntity(PlayMessages.SpawnEntity packet, Level world) {
		this(LanvirelModEntities.TORMENTOR_LARVAE.get(), world);
	}

	public TormentorLarvaeEntity(EntityType<TormentorLarvaeEntity> type, Level world) {
		super(type, world);
		// Reserves a run of ids, one for this entity and one for each part: getAndAdd returns the
		// old counter value and the override of m_20234_ gives part i the id id+i+1. Example:
		// counter 41 with one part becomes 43; the entity gets 42 and the part 43.
		this.m_20234_(f_19843_.getAndAdd(this.bonusAttackHitboxes.length + 1) + 1);
		// Places the parts at their offsets before the first tick.
		this.updateBonusAttackHitboxPosition();
		for (BonusAttackHitbox part : this.bonusAttackHitboxes)
			part.m_146867_();
		// Long.MIN_VALUE makes the first ultimateSampleVisualYaw call start from the baseline yaw.
		this.ultimateVisualYawTick = Long.MIN_VALUE;
		this.sourcedDamageWindow = new DamageImmunityWindow();
		this.unsourcedDamageWindow = new DamageImmunityWindow();
		this.f_19811_ = true;
		this.f_21364_ = 50;
		this.m_21557_(false);
		this.m_274367_(0.6f);
		
		// Flying move control; together with the flying navigation from m_6037_ and m_20242_ being
		// forced to true, the mob travels through the air.
		this.f_21342_ = new FlyingMoveControl(this, 10, true);

	}

	@Override
	protected void m_8097_() {
		super.m_8097_();
		// Defaults for every synced key, including the private ones declared further down;
		// "undefined" for ANIMATION is treated as "empty" by setAnimation.
		this.f_19804_.m_135372_(PORT_BUILTIN_SEQUENCE, 0);
		this.f_19804_.m_135372_(SHOOT, false);
		this.f_19804_.m_135372_(ULTIMATE_FACING_TARGET, -1);
		this.f_19804_.m_135372_(ANIMATION, "undefined");
		this.f_19804_.m_135372_(TEXTURE, "tinytormentor");
		this.f_19804_.m_135372_(DATA_sizevar, 1);
	}

	public void setTexture(String texture) {
		this.f_19804_.m_135381_(TEXTURE, texture);
	}

	public String getTexture() {
		return (String) this.f_19804_.m_135370_(TEXTURE);
	}

	/**
	 * Spawn packet built through Forge; clients construct the entity through the PlayMessages
	 * constructor above.
	 */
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
		// Melee goal at speed 1.2; the override returns a fixed 16 for the reach check, so the
		// target's size does not change it.
		this.f_21345_.m_25352_(1, new MeleeAttackGoal(this, 1.2, false) {
			@Override
			protected double m_6639_(LivingEntity entity) {
				return 16;
			}
		});
		this.f_21346_.m_25352_(2, (new HurtByTargetGoal(this)).m_26044_(new Class[0]));
		// Wander goal whose target point lies within 16 blocks on each axis, vertical included.
		// Example: a random float of 0.75 gives (0.75*2-1)*16 = 8 blocks.
		this.f_21345_.m_25352_(3, new RandomStrollGoal(this, 0.8, 20) {
			@Override
			protected Vec3 m_7037_() {
				RandomSource random = TormentorLarvaeEntity.this.m_217043_();
				double dir_x = TormentorLarvaeEntity.this.m_20185_() + (double) ((random.m_188501_() * 2.0F - 1.0F) * 16.0F);
				double dir_y = TormentorLarvaeEntity.this.m_20186_() + (double) ((random.m_188501_() * 2.0F - 1.0F) * 16.0F);
				double dir_z = TormentorLarvaeEntity.this.m_20189_() + (double) ((random.m_188501_() * 2.0F - 1.0F) * 16.0F);
				return new Vec3(dir_x, dir_y, dir_z);
			}
		});
		this.f_21345_.m_25352_(4, new RandomLookAroundGoal(this));
	}

	@Override
	public MobType m_6336_() {
		return MobType.f_21640_;
	}

	
	/**
	 * Looks the hurt sound up by id in the Forge registry on every call.
	 */
	@Override
	public SoundEvent m_7975_(DamageSource source) {
		return (SoundEvent) ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.generic.hurt"));
	}

	
	/**
	 * Always returns false, so falls never apply damage.
	 */
	@Override
	public boolean m_142535_(float fallDistance, float damageMultiplier, DamageSource source) {
		return false;
	}

	
	
	/**
	 * Runs the summon hurt procedure with the causing entity first, even for hits rejected below,
	 * then returns false for the listed damage types and for thrown potions or effect clouds as
	 * the direct entity; everything else goes to ultimateDamageHit.
	 */
	@Override
	public boolean m_6469_(DamageSource source, float amount) {
		TormentorVoidlasherSummonEntityIsHurtProcedure.execute(source.m_7639_());
		if (source.m_276093_(DamageTypes.f_268631_))
			return false;
		if (source.m_7640_() instanceof ThrownPotion || source.m_7640_() instanceof AreaEffectCloud)
			return false;
		if (source.m_276093_(DamageTypes.f_268671_))
			return false;
		if (source.m_276093_(DamageTypes.f_268585_))
			return false;
		if (source.m_276093_(DamageTypes.f_268722_))
			return false;
		if (source.m_276093_(DamageTypes.f_268450_))
			return false;
		if (source.m_276093_(DamageTypes.f_268565_))
			return false;
		if (source.m_276093_(DamageTypes.f_268714_))
			return false;
		if (source.m_276093_(DamageTypes.f_268526_))
			return false;
		if (source.m_276093_(DamageTypes.f_268482_))
			return false;
		if (source.m_276093_(DamageTypes.f_268493_))
			return false;
		if (source.m_276093_(DamageTypes.f_268641_))
			return false;
		return this.ultimateDamageHit(source, amount);
	}

	
	/**
	 * Runs super first, then the spawn procedure at the current position, and returns super's
	 * group data unchanged.
	 */
	@Override
	public SpawnGroupData m_6518_(ServerLevelAccessor world, DifficultyInstance difficulty, MobSpawnType reason, @Nullable SpawnGroupData livingdata, @Nullable CompoundTag tag) {
		SpawnGroupData retval = super.m_6518_(world, difficulty, reason, livingdata, tag);
		TormentorLarvaeOnInitialEntitySpawnProcedure.execute(world, this.m_20185_(), this.m_20186_(), this.m_20189_(), this);
		return retval;
	}

	
	/**
	 * Persists the texture, size variable and the synced ANIMATION value, not the local
	 * animationprocedure.
	 */
	@Override
	public void m_7380_(CompoundTag compound) {
		super.m_7380_(compound);
		compound.m_128359_("Texture", this.getTexture());
		compound.m_128405_("Datasizevar", (Integer) this.f_19804_.m_135370_(DATA_sizevar));
		compound.m_128359_("AnimationProcedure", (String) this.f_19804_.m_135370_(ANIMATION));
	}

	
	/**
	 * Each key is restored only when present, so a tag missing a key keeps the defaults from
	 * m_8097_.
	 */
	@Override
	public void m_7378_(CompoundTag compound) {
		super.m_7378_(compound);
		if (compound.m_128441_("Texture"))
			this.setTexture(compound.m_128461_("Texture"));
		if (compound.m_128441_("AnimationProcedure"))
			this.f_19804_.m_135381_(ANIMATION, compound.m_128461_("AnimationProcedure"));
		if (compound.m_128441_("Datasizevar"))
			this.f_19804_.m_135381_(DATA_sizevar, compound.m_128451_("Datasizevar"));
	}

	/**
	 * Server side the target is checked before super so the rest of the tick sees the cleared
	 * target; client side synced animation requests are applied after super; the tick procedure
	 * runs on both sides, and m_6210_ is called each tick so a changed scale from m_6972_ is
	 * picked up.
	 */
	@Override
	public void m_6075_() {
		if (!this.m_9236_().m_5776_()) {
			this.clearInvalidAttackTarget();
		}
		super.m_6075_();
		if (this.m_9236_().m_5776_()) {
			this.applyPortableControllerAnimations();
			this.applyPortableBuiltinAnimation();
			
		}
		TormentLarvaeTickProcedure.execute(this.m_9236_(), this.m_20185_(), this.m_20186_(), this.m_20189_(), this);
		this.m_6210_();
	}

	/**
	 * Scales the base dimensions by the value from TormentorLarvaeBoundingBoxScaleProcedure, read
	 * afresh on every call.
	 */
	@Override
	public EntityDimensions m_6972_(Pose pose) {
		Entity entity = this;
		Level world = entity.m_9236_();
		double x = entity.m_20185_();
		double y = entity.m_20186_();
		double z = entity.m_20189_();
		return super.m_6972_(pose).m_20388_((float) TormentorLarvaeBoundingBoxScaleProcedure.execute(entity));
	}

	
	@Override
	public boolean m_6094_() {
		return false;
	}

	@Override
	protected void m_7324_(Entity entityIn) {
	}

	@Override
	protected void m_6138_() {
	}

	@Override
	protected void m_7840_(double y, boolean onGroundIn, BlockState state, BlockPos pos) {
	}

	/**
	 * Ignores its argument and always passes true to super; m_8107_ calls it every step as well.
	 */
	@Override
	public void m_20242_(boolean ignored) {
		super.m_20242_(true);
	}

	/**
	 * After super, keeps the forced flag set and republishes the facing target for clients.
	 */
	@Override
	public void m_8107_() {
		super.m_8107_();
		this.m_20242_(true);
		this.ultimateUpdateTargetFacing();

	}

	public static void init() {
	}

	/**
	 * Starts from the Mob.m_21552_() defaults and overrides six attribute values.
	 */
	public static AttributeSupplier.Builder createAttributes() {
		AttributeSupplier.Builder builder = Mob.m_21552_();
		builder = builder.m_22268_(Attributes.f_22279_, 0.15);
		builder = builder.m_22268_(Attributes.f_22276_, 150);
		builder = builder.m_22268_(Attributes.f_22284_, 1);
		builder = builder.m_22268_(Attributes.f_22281_, 60);
		builder = builder.m_22268_(Attributes.f_22277_, 80);
		builder = builder.m_22268_(Attributes.f_22280_, 0.15);
		return builder;
	}

	private String portableProcedureOwner = "";
	/**
	 * Counter bumped on every accepted setAnimation call; clients compare it with
	 * portableBuiltinReceived to detect a new request even for an unchanged name.
	 */
	private static final EntityDataAccessor<Integer> PORT_BUILTIN_SEQUENCE =
			SynchedEntityData.m_135353_(TormentorLarvaeEntity.class, EntityDataSerializers.f_135028_);
	/**
	 * Last sequence value this client has applied.
	 */
	private int portableBuiltinReceived;
	/**
	 * Tick of the last setAnimation request; Integer.MIN_VALUE means none has been made.
	 */
	private int portableBuiltinLastRequest = Integer.MIN_VALUE;

	/**
	 * Client side: on a new sequence, takes the synced name and clears portablePreviousProcedure
	 * so procedurePredicate restarts the clip from the start.
	 */
	public void applyPortableBuiltinAnimation() {
		int sequence = (Integer) this.f_19804_.m_135370_(PORT_BUILTIN_SEQUENCE);
		if (sequence == this.portableBuiltinReceived)
			return;
		this.portableBuiltinReceived = sequence;
		this.animationprocedure = (String) this.f_19804_.m_135370_(ANIMATION);
		this.portablePreviousProcedure = "empty";
	}
	/**
	 * Clears the controller owner, maps null, blank or "undefined" to "empty", then publishes the
	 * clip and bumps the sequence.
	 */
	public void setAnimation(String animation) {
		this.portableProcedureOwner = "";
		if (animation == null || animation.isBlank() || animation.equals("undefined"))
			animation = "empty";
		// A repeat of the current clip within one tick of the previous request is dropped but
		// refreshes the timestamp, so calling every tick never restarts the clip. Example:
		// requests at ticks 50, 51 and 52 only trigger at 50; after a gap, a request at tick 55
		// restarts it.
		if (animation.equals(this.animationprocedure) && this.portableBuiltinLastRequest != Integer.MIN_VALUE
				&& this.f_19797_ - this.portableBuiltinLastRequest <= 1) {
			this.portableBuiltinLastRequest = this.f_19797_;
			return;
		}
		this.portableBuiltinLastRequest = this.f_19797_;
		this.animationprocedure = animation;
		this.portablePreviousProcedure = "empty";
		this.f_19804_.m_135381_(ANIMATION, animation);
		this.f_19804_.m_135381_(PORT_BUILTIN_SEQUENCE, (Integer) this.f_19804_.m_135370_(PORT_BUILTIN_SEQUENCE) + 1);
}
	private void applyPortableControllerAnimations() {
}
	/**
	 * All controller names share the single animationprocedure slot; the name given becomes the
	 * owner after setAnimation clears it.
	 */
	public void setControllerAnimation(String controller, String animation) {
		if (animation == null || animation.isBlank())
			animation = "empty";
		String slot = controller == null ? "" : controller;
		switch (slot) {
			default -> {
				// An "empty" request from a named controller that does not own the clip is
				// ignored, so one caller cannot stop another's clip. Example: owner "attack",
				// "move" asks for empty and nothing happens; "attack" asking for empty clears it.
				// A null or blank name always gets through.
				if ("empty".equals(animation) && !slot.isBlank() && !slot.equals(this.portableProcedureOwner))
					return;
				this.setAnimation(animation);
				this.portableProcedureOwner = slot;
			}
		}
}
	/**
	 * Every controller name, and null, reads the same shared slot.
	 */
	public String getControllerAnimation(String controller) {
		if (controller == null)
			return this.animationprocedure;
		String key = controller;
		switch (key) {

			default -> {
				return this.animationprocedure;
			}
		}
	}

	private static boolean portableFinished(AnimationController<?> controller) {
		return controller.hasAnimationFinished();
	}

	/**
	 * Stops and forces a reset so the next clip set on this controller starts from its first
	 * frame.
	 */
	private static void portableReset(AnimationController<?> controller) {
		controller.stop();
		controller.forceAnimationReset();
	}

	/**
	 * LOOP repeats, HOLD plays once and keeps the last frame, DEFAULT uses thenPlay, and any other
	 * mode plays once.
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
	 * Loops idle only while no one-shot clip is pending; otherwise it stops and leaves the model
	 * to the procedure controller.
	 */
	private PlayState movementPredicate(AnimationState<TormentorLarvaeEntity> event) {

		if (this.animationprocedure.equals("empty")) {
			this.portablePlay(event.getController(), "animation.tinytormentor.idle", "LOOP");
			return PlayState.CONTINUE;
		}
		return PlayState.STOP;
	}

	private String portablePreviousProcedure = "empty";

	/**
	 * Three states: "empty" resets and stops; a name differing from portablePreviousProcedure
	 * resets and starts it once; the same name keeps playing until finished.
	 */
	private PlayState procedurePredicate(AnimationState<TormentorLarvaeEntity> event) {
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
		// Once finished, the local request drops back to "empty" so movementPredicate resumes
		// idle; the synced ANIMATION still holds the old name, which is why restarts rely on the
		// sequence counter.
		if (this.portableFinished(event.getController())) {
			this.animationprocedure = "empty";
			this.portablePreviousProcedure = "empty";
			this.portableReset(event.getController());
			return PlayState.STOP;
		}
		return PlayState.CONTINUE;
	}

	/**
	 * Increments f_20919_ on each call and removes the entity as KILLED when it reaches exactly
	 * 20.
	 */
	@Override
	protected void m_6153_() {
		++this.f_20919_;
		if (this.f_20919_ == 20) {
			this.m_142687_(Entity.RemovalReason.KILLED);
		}
	}

	/**
	 * Returns the synced name, which on a client can differ from animationprocedure once a clip
	 * has finished locally.
	 */
	public String getSyncedAnimation() {
		return this.f_19804_.m_135370_(ANIMATION);
	}

	
	/**
	 * Preview mode adds only the "preview" controller, or nothing when static, and skips the
	 * normal controllers; otherwise both normal controllers use a 5-tick transition and share the
	 * particle handler.
	 */
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {

		if (this.geckoPreviewActive()) {

			if (!this.geckoPreviewStatic())
				data.add(new AnimationController<>(this, "preview", 0,

					event -> event.setAndContinue(this.geckoPreviewOneShot ? RawAnimation.begin().thenPlayAndHold(this.geckoPreviewAnimation) : RawAnimation.begin().thenLoop(this.geckoPreviewAnimation)))

				);
			return;
		}
		data.add((new AnimationController<>(this, "movement", 5, this::movementPredicate)).setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add((new AnimationController<>(this, "procedure", 5, this::procedurePredicate)).setParticleKeyframeHandler(this::spawnKeyframeParticle));

	}

	/**
	 * Static and concurrent, so each unknown effect id is warned about once for all instances.
	 */
	private static final Set<String> UNKNOWN_PARTICLE_EFFECTS = ConcurrentHashMap.newKeySet();

	/**
	 * Parses the keyframe effect as a resource id and spawns that particle at half the entity's
	 * height with zero velocity.
	 */
	private void spawnKeyframeParticle(ParticleKeyframeEvent<TormentorLarvaeEntity> event) {
		String effect = event.getKeyframeData().getEffect();
		ResourceLocation id = ResourceLocation.m_135820_(effect);
		// A null id, an unregistered id, or a particle that is not a SimpleParticleType all fall
		// through to the one-time warning.
		if (id != null && BuiltInRegistries.f_257034_.m_7745_(id) instanceof SimpleParticleType particle) {
			this.m_9236_().m_7106_(particle, this.m_20185_(), this.m_20186_() + this.m_20206_() * 0.5D, this.m_20189_(), 0D, 0D, 0D);
		} else if (UNKNOWN_PARTICLE_EFFECTS.add(effect)) {
			LanvirelMod.LOGGER.warn("Particle keyframe effect \"{}\" in TormentorLarvae animations is not a registered particle id, so nothing is spawned", effect);
		}
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}

	/**
	 * The renderer receives the first and only part.
	 */
	@Override
	public Entity geckoRendererBonusHitbox() {
		return this.bonusAttackHitboxes[0];
	}

	/**
	 * One part: 8 wide, 20 high, zero offset, damage multiplier 1, and an empty bone, so it is
	 * always active.
	 */
	private final BonusAttackHitbox[] bonusAttackHitboxes = new BonusAttackHitbox[] { new BonusAttackHitbox(this,

			"", 8F, 20F, 0D, 0D, 0D, 1F,

			"",

			"") };

	/**
	 * True while ultimateHurtBonus forwards a part hit; the previous value is restored in finally,
	 * so nested forwards unwind correctly.
	 */
	private boolean ultimateForwardingBonusDamage;

	@Override
	public boolean isMultipartEntity() {
		return true;
	}

	@Override
	public PartEntity<?>[] getParts() {
		return this.bonusAttackHitboxes;
	}

	/**
	 * The null check covers any call that arrives before the array field initializer has run; each
	 * part gets the next id after this entity's.
	 */
	@Override
	public void m_20234_(int id) {
		super.m_20234_(id);
		if (this.bonusAttackHitboxes == null)
			return;
		for (int i = 0; i < this.bonusAttackHitboxes.length; i++)
			this.bonusAttackHitboxes[i].m_20234_(id + i + 1);
	}

	/**
	 * Moves the parts every time the entity's position is set.
	 */
	@Override
	public void m_6034_(double x, double y, double z) {
		super.m_6034_(x, y, z);
		this.updateBonusAttackHitboxPosition();
	}

	/**
	 * Rotates each part's right and forward offsets by f_20883_. Example: at yaw 0 sin is 0 and
	 * cos is 1, giving x - right and z + forward; at yaw 90 it gives x - forward and z - right.
	 */
	private void updateBonusAttackHitboxPosition() {
		if (this.bonusAttackHitboxes == null)
			return;
		double yaw = Math.toRadians(this.f_20883_);
		double sin = Math.sin(yaw);
		double cos = Math.cos(yaw);
		for (BonusAttackHitbox part : this.bonusAttackHitboxes)
			part.m_6034_(this.m_20185_() - cos * part.right - sin * part.forward,
					this.m_20186_() + part.up,
					this.m_20189_() - sin * part.right + cos * part.forward);
	}

	/**
	 * Parts call m_146867_ before super moves the entity and are repositioned afterwards, so they
	 * end the tick at the entity's new position.
	 */
	@Override
	public void m_8119_() {
		for (BonusAttackHitbox part : this.bonusAttackHitboxes)
			part.m_146867_();
		super.m_8119_();
		this.updateBonusAttackHitboxPosition();
	}

	/**
	 * Part entity that takes no damage itself, forwarding interactions, hits and pushes to the
	 * parent.
	 */
	private static final class BonusAttackHitbox extends PartEntity<TormentorLarvaeEntity> implements AttackboxDimensions.Part {

		private final EntityDimensions size;
		private final String name;
		private final double right;
		private final double up;
		private final double forward;
		private final float damageMultiplier;
		private final String bone;
		private final String controller;
		private boolean boneActive;
		private long ordinaryPoseStart;
		private int ordinaryBlendTicks;
		private Vec3 worldPose;

		@Override
		public LivingEntity attackboxParent() {
			return this.getParent();
		}

		private String ordinaryPoseClip = "";
		private Vec3 blendFrom;
		private Vec3 movementPose;
		private String sampledOverlay = "";
		private double sampledOverlayTime;
		private Vec3 pose;
		private BonusAttackHitbox(TormentorLarvaeEntity parent, String name, float width, float height, double right, double up, double forward, float damageMultiplier, String bone, String controller) {
			super(parent);
			this.name = name;
			this.bone = bone;
			this.controller = controller;
			// An empty bone name marks the part as active from the start.
			this.boneActive = bone.isEmpty();
			this.size = EntityDimensions.m_20398_(width, height);
			this.right = right;
			this.up = up;
			this.forward = forward;
			this.damageMultiplier = damageMultiplier;
			this.m_6210_();
		}

		@Override
		public String attackboxName() {
			return this.name;
		}

		@Override
		public float attackboxDamageMultiplier() {
			return this.damageMultiplier;
		}

		@Override
		public EntityDimensions m_6972_(Pose pose) {
			return this.size == null ? super.m_6972_(pose) : this.size;
		}

		/**
		 * The part only reacts while active and while the parent's m_6084_ is true.
		 */
		@Override
		public boolean m_6087_() {
			return this.boneActive && this.getParent().m_6084_();
		}

		
		@Override
		public boolean m_6094_() {
			return false;
		}

		/**
		 * Treats the part and its parent as the same entity.
		 */
		@Override
		public boolean m_7306_(Entity other) {
			return this == other || this.getParent() == other;
		}

		
		/**
		 * Forwards to the parent only while active, otherwise returns PASS.
		 */
		@Override
		public InteractionResult m_6096_(Player player, InteractionHand hand) {
			return this.m_6087_() ? this.getParent().m_6096_(player, hand) : InteractionResult.PASS;
		}

		
		/**
		 * Shifts the part-relative hit location by the part's offset from the parent, so the
		 * parent gets a location relative to itself.
		 */
		@Override
		public InteractionResult m_7111_(Player player, Vec3 location, InteractionHand hand) {
			if (!this.m_6087_())
				return InteractionResult.PASS;
			return this.getParent().m_7111_(player,
					location.m_82520_(this.m_20185_() - this.getParent().m_20185_(),
							this.m_20186_() - this.getParent().m_20186_(),
							this.m_20189_() - this.getParent().m_20189_()),
					hand);
		}

		
		/**
		 * Forwards the scaled amount only if active and AttackboxDimensions.canReceiveAttack
		 * allows it; the PartHit resource is closed by try-with-resources even if the forward
		 * throws.
		 */
		@Override
		public boolean m_6469_(DamageSource source, float amount) {
			if (this.m_6087_() && AttackboxDimensions.canReceiveAttack(this, source))
				try (AttackboxDimensions.PartHit hit = AttackboxDimensions.PartHit.open(this))

				{
					return this.getParent().ultimateHurtBonus(source, amount * this.damageMultiplier);
				}
			return false;
		}

		
		/**
		 * Only the horizontal strength is forwarded, with the components negated for the parent's
		 * m_147240_; zero strength or a parent whose m_6084_ is false does nothing.
		 */
		@Override
		public void m_5997_(double x, double y, double z) {

			double strength = Math.sqrt(x * x + z * z);
			if (strength > 0d && this.getParent().m_6084_())
				this.getParent().m_147240_(strength, -x, -z);
		}

		/**
		 * The part has no synced data and saves nothing.
		 */
		@Override
		protected void m_8097_() {
		}

		@Override
		protected void m_7378_(CompoundTag input) {
		}

		@Override
		protected void m_7380_(CompoundTag output) {
		}

		@Override
		public boolean m_142391_() {
			return false;
		}

	}

	/**
	 * Sends part damage through the full m_6469_ filter path with the forwarding flag set.
	 */
	public boolean ultimateHurtBonus(DamageSource source, float amount) {
		boolean previous = this.ultimateForwardingBonusDamage;
		this.ultimateForwardingBonusDamage = true;
		try {
			boolean accepted = this.m_6469_(source, amount);
			// Server side only: an accepted positive hit from a living attacker other than this
			// entity calls m_21335_ on that attacker with this entity.
			if (!this.m_9236_().m_5776_() && accepted && amount > 0f && source.m_7639_() instanceof LivingEntity attacker && attacker != this)
				attacker.m_21335_(this);
			return accepted;
		} finally {
			this.ultimateForwardingBonusDamage = previous;
		}
	}

	/**
	 * Entity id of the target to face, or -1 for none; written on the server and read on both
	 * sides.
	 */
	private static final EntityDataAccessor<Integer> ULTIMATE_FACING_TARGET = SynchedEntityData.m_135353_(TormentorLarvaeEntity.class,
			EntityDataSerializers.f_135028_);
	private long ultimateVisualYawTick;
	private float ultimateVisualYawPrevious;
	private float ultimateVisualYawCurrent;
	private final DamageImmunityWindow sourcedDamageWindow;
	private final DamageImmunityWindow unsourcedDamageWindow;
	private DamageImmunityWindow currentDamageWindow;
	private LivingEntity lastDeadAttackTarget;
	private int deadAttackTargetTicks;

	/**
	 * Server only: publishes the target id while the target and this entity are alive and neither
	 * m_5803_ nor m_20159_ holds, otherwise -1.
	 */
	private void ultimateUpdateTargetFacing() {
		if (this.m_9236_().m_5776_())
			return;
		LivingEntity target = this.m_5448_();
		boolean allowed = target != null && target.m_6084_() && this.m_6084_()
				&& !this.m_5803_() && !this.m_20159_();
		int id = allowed ? target.m_19879_() : -1;
		// Writes only on change, so no sync update is sent while the value stays the same.
		if (this.f_19804_.m_135370_(ULTIMATE_FACING_TARGET) != id)
			this.f_19804_.m_135381_(ULTIMATE_FACING_TARGET, id);
	}

	/**
	 * Resolves the synced id in the local level and returns null if this entity is blocked, or the
	 * id does not resolve to a living entity that is alive.
	 */
	public LivingEntity ultimateFacingTarget() {
		if (!this.m_6084_() || this.m_5803_() || this.m_20159_())
			return null;
		Entity target = this.m_9236_().m_6815_(this.f_19804_.m_135370_(ULTIMATE_FACING_TARGET));
		return target instanceof LivingEntity living && living.m_6084_() ? living : null;
	}

	/**
	 * Advances the visual yaw once per tick toward the target by at most 90/20 = 4.5 degrees, then
	 * interpolates between the previous and current values using partial. Example: previous 0 and
	 * desired 30 gives current 4.5, and partial 0.5 returns 2.25.
	 */
	public float ultimateSampleVisualYaw(float partial, float baseline) {
		if (!this.m_6084_() || this.m_5803_() || this.m_20159_()) {
			this.ultimateVisualYawTick = Long.MIN_VALUE;
			return baseline;
		}
		if (!Float.isFinite(baseline))
			baseline = 0f;
		long now = this.f_19797_;
		long elapsed = now - this.ultimateVisualYawTick;
		float rate = (float) 90;
		if (!Float.isFinite(rate) || rate <= 0f)
			rate = 180f;
		// Both branches clamp elapsed to 1, so however many ticks pass between samples only one
		// tick's turn is applied.
		if (this.ultimateVisualYawTick == Long.MIN_VALUE || elapsed < 0L) {
			this.ultimateVisualYawPrevious = Mth.m_14177_(baseline);
			elapsed = 1L;
		} else if (elapsed > 0L) {
			this.ultimateVisualYawPrevious = this.ultimateVisualYawCurrent;
			elapsed = 1L;
		}
		if (this.ultimateVisualYawTick != now) {
			float desired = this.f_20883_;
			LivingEntity target = this.ultimateFacingTarget();
			boolean facing = false;
			if (target != null) {
				double dx = target.m_20185_() - this.m_20185_();
				double dz = target.m_20189_() - this.m_20189_();
				if (dx * dx + dz * dz > 1.0e-10d) {
					// Yaw with 0 facing +z: a target at dx=1, dz=0 gives atan2(-1, 0) = -90
					// degrees.
					desired = (float) Math.toDegrees(Math.atan2(-dx, dz));
					facing = true;
				}
			}
			if (!Float.isFinite(desired))
				desired = baseline;
			// turn toward the desired yaw by at most rate degrees per second
			float limit = rate / 20f * elapsed;
			this.ultimateVisualYawCurrent = Mth.m_14177_(this.ultimateVisualYawPrevious
					+ Mth.m_14036_(Mth.m_14177_(desired - this.ultimateVisualYawPrevious), -limit, limit));
			this.ultimateVisualYawTick = now;
		}
		if (!Float.isFinite(partial))
			partial = 0f;
		// Partial is clamped to 0..1 and the difference is wrapped first, so interpolation takes
		// the short way across the ±180 boundary.
		return Mth.m_14177_(this.ultimateVisualYawPrevious
				+ Mth.m_14177_(this.ultimateVisualYawCurrent - this.ultimateVisualYawPrevious) * Mth.m_14036_(partial, 0f, 1f));
	}

	
	/**
	 * Returns early for web blocks, so the super behavior never runs for webs.
	 */
	@Override
	public void m_7601_(BlockState state, Vec3 multiplier) {

		if (state.m_60734_() instanceof WebBlock)
			return;
		super.m_7601_(state, multiplier);
	}

	/**
	 * Takes the immunity length from GlobalDamageImmunityProcedure, given the causing entity and
	 * the health lost.
	 */
	private int ultimateDamageTicks(double damageAmount, DamageSource source) {
		Entity sourceEntity = source == null ? null : source.m_7639_();
		
		
		Entity entity = this;
		Level world = entity.m_9236_();
		double x = entity.m_20185_();
		double y = entity.m_20186_();
		double z = entity.m_20189_();
		

		double duration = GlobalDamageImmunityProcedure.execute(entity, sourceEntity, damageAmount);
		// Rounds and clamps to 0..12000 ticks; a non-finite result gives 10. Example: 7.6 becomes
		// 8, and 20000 becomes 12000.
		return Double.isFinite(duration) ? (int) Math.max(0L, Math.min(12000L, Math.round(duration))) : 10;
	}

	/**
	 * expiresAt is in game time ticks; lastHit stores the f_20898_ value from this window's last
	 * hit.
	 */
	private static final class DamageImmunityWindow {

		long expiresAt;
		float lastHit;
	}

	/**
	 * Client calls go straight to super; on the server each hit runs against the timer and
	 * last-hit value of its own window.
	 */
	private boolean ultimateDamageHit(DamageSource source, float amount) {

		if (this.m_9236_().m_5776_())
			return super.m_6469_(source, amount);
		// attacks with and without a source entity keep separate invulnerability windows
		DamageImmunityWindow window = source.m_7639_() == null ? this.unsourcedDamageWindow : this.sourcedDamageWindow;
		DamageImmunityWindow previousWindow = this.currentDamageWindow;
		int previousTimer = this.f_19802_;
		float previousHit = this.f_20898_;
		long now = this.m_9236_().m_46467_();
		// At the outermost call currentDamageWindow is null, so the timer and last hit are always
		// loaded from the chosen window.
		if (window != previousWindow) {
			long remaining = Math.min(12000L, window.expiresAt - now);
			// The timer is stored 10 above the ticks remaining, so 10 or less counts as expired.
			// Example: expiresAt now+5 loads 15, which is not fresh.
			this.f_19802_ = remaining > 0L ? (int) remaining + 10 : 0;
			this.f_20898_ = window.lastHit;
		}
		this.currentDamageWindow = window;
		try {
			int before = this.f_19802_;
			float healthBefore = this.m_21223_();
			// A hit is fresh when the timer is at or below 10, or its damage type is in the
			// DamageTypeTags.f_273918_ tag.
			boolean fresh = before <= 10 || source.m_269533_(DamageTypeTags.f_273918_);
			boolean accepted = super.m_6469_(source, amount);
			// After a fresh hit that super accepted, or that changed the timer, the procedure's
			// duration replaces the timer. Example: duration 20 sets the timer to 30 and expiresAt
			// to now+20.
			if (fresh && this.f_19802_ > 10 && (accepted || this.f_19802_ != before)) {
				double damageAmount = Math.max(0d, healthBefore - this.m_21223_());
				int duration = this.ultimateDamageTicks(damageAmount, source);
				// A duration of 0 leaves the timer at 0, giving no immunity after the hit.
				this.f_19802_ = duration == 0 ? 0 : duration + 10;
				window.expiresAt = now + duration;
			}
			window.lastHit = this.f_20898_;
			return accepted;
		} finally {
			this.currentDamageWindow = previousWindow;
			// The saved timer and last hit are only put back for a nested call that switched to a
			// different window.
			if (previousWindow != null && previousWindow != window) {
				this.f_19802_ = previousTimer;
				this.f_20898_ = previousHit;
			}
		}
	}

	/**
	 * Limits the reduced damage to 34 plus the m_6103_ amount, so health drops by at most 34 per
	 * hit.
	 */
	public float ultimateApplyDamageCap(float reduced) {
		return this.ultimateApplyDamageCap(reduced, null);
	}

	public float ultimateApplyDamageCap(float reduced, DamageSource source) {
		if (reduced >= 1.0e9f)
			return reduced;

		if (source != null && source.m_276093_(DamageTypes.f_286979_))
			return reduced;
		Entity sourceEntity = source == null ? null : source.m_7639_();
		
		
		if (reduced <= 0f || !Float.isFinite(reduced))
			return reduced;
		// Returns the amount unchanged when the m_6103_ amount alone covers it. Example: reduced
		// 50 with 4 gives min(50, 34+4) = 38.
		double absorption = Math.max(0f, this.m_6103_());
		double damageAmount = Math.max(0d, reduced - absorption);
		if (damageAmount <= 0d)
			return reduced;
		
		

		Entity entity = this;
		Level world = entity.m_9236_();
		double x = entity.m_20185_();
		double y = entity.m_20186_();
		double z = entity.m_20189_();
		

		double cap = 34d;
		if (!Double.isFinite(cap))
			return reduced;
		// Amounts of 1e9 or more, the f_286979_ type, and non-positive or non-finite amounts
		// return before this line uncapped.
		return (float) Math.min(reduced, Math.max(0d, cap) + absorption);
	}

	/**
	 * Applies the cap to the amount after super's reductions.
	 */
	@Override
	protected float m_6515_(DamageSource source, float amount) {
		return this.ultimateApplyDamageCap(super.m_6515_(source, amount), source);
	}

	/**
	 * Server side, runs before each tick: clears the target at once for a player for whom m_7500_
	 * or m_5833_ holds, and clears a target for which m_21224_ holds on the third consecutive
	 * check.
	 */
	private void clearInvalidAttackTarget() {
		LivingEntity target = this.m_5448_();
		// A player target that fails the check also resets the counter, so a later target starts
		// counting from zero.
		if (target instanceof Player player && (player.m_7500_() || player.m_5833_())) {
			this.lastDeadAttackTarget = null;
			this.deadAttackTargetTicks = 0;
			this.m_6710_(null);
			return;
		}
		if (target == null || !target.m_21224_()) {
			this.lastDeadAttackTarget = null;
			this.deadAttackTargetTicks = 0;
			return;
		}
		if (target != this.lastDeadAttackTarget) {
			this.lastDeadAttackTarget = target;
			this.deadAttackTargetTicks = 0;
		}
		// Counts calls for the same target. Example: calls one and two keep it, call three clears
		// it; a different target resets the count.
		if (this.deadAttackTargetTicks < 3)
			this.deadAttackTargetTicks++;
		if (this.deadAttackTargetTicks >= 3)
			this.m_6710_(null);
	}

}
