/*
 * Defines a flying GeckoLib-animated monster that carries one extra hit-box part entity and routes
 * its spawning, ticking, hurt, death and final death-animation events to lanvirel procedure
 * classes. Named animation clips are chosen on the server through setAnimation, synced to clients
 * through the ANIMATION string and a PORT_BUILTIN_SEQUENCE counter, and played once by the
 * "procedure" controller, while the "movement" controller loops a default clip whenever no clip is
 * requested. Incoming damage first passes a list of rejected sources, then a two-window immunity
 * scheme whose length comes from GlobalDamageImmunityProcedure, and finally a cap of 40 beyond
 * absorption. Hits on the part are multiplied and forwarded to the parent's hurt path, and the
 * part is moved to the parent's body yaw after every tick and every position change.
 */
package net.lanvirel.entity;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.lanvirel.LanvirelMod;
import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.procedures.AlwaysTrueProcedure;
import net.lanvirel.procedures.BossDeathProcedure;
import net.lanvirel.procedures.GlobalDamageImmunityProcedure;
import net.lanvirel.procedures.SpiderMothDwellerNaturalEntitySpawningConditionProcedure;
import net.lanvirel.procedures.TormentorMothSummonOnEntityTickUpdateProcedure;
import net.lanvirel.procedures.TormentorMothSummonOnInitialEntitySpawnProcedure;
import net.lanvirel.procedures.TormentorVoidlasherSummonEntityDiesProcedure;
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
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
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
import net.minecraft.world.level.levelgen.Heightmap;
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

/**
 * Implements the GeckoLib animatable contract plus the project's preview, attack-box and
 * idle-animation interfaces, so one instance serves both as a live mob and as a preview model.
 */
public class TormentorMothSummonEntity extends Monster implements GeckoPreviewEntity, GeoEntity, AttackboxDimensions, IdleAnimationAccess {
	/**
	 * When true, a preview plays its clip once and holds the last frame; when false, the preview
	 * clip loops.
	 */
	private boolean geckoPreviewOneShot;
	@Override
	public String geckoIdleAnimationName() {
		return "animation.spider_moth_dweller.grabbing";
	}
	@Override
	public void geckoSetPreviewOneShot(boolean once) {
		geckoPreviewOneShot = once;
	}
	/**
	 * Preview state has three values: null means not in preview, an empty string means a static
	 * preview with no controller, and any other value names the preview clip.
	 */
	private String geckoPreviewAnimation = null;
	private float geckoPreviewScale = 1.0F;
	@Override
	public void geckoSetPreviewScale(float scale) {
		geckoPreviewScale = scale;
	}
	public float geckoPreviewScale() {
		return geckoPreviewScale;
	}
	@Override
	public void geckoPreviewConfigure(String animation) {
		// A null clip becomes the empty string, so configuring a preview always makes
		// geckoPreviewActive true, and a null request gives a static preview rather than no
		// preview.
		geckoPreviewAnimation = animation == null ? "" : animation;
	}
	@Override
	public boolean geckoPreviewActive() {
		return geckoPreviewAnimation != null;
	}
	@Override
	public boolean geckoPreviewStatic() {
		return "".equals(geckoPreviewAnimation);
	}
	/**
	 * Accessors are created in the order their static fields are declared, including
	 * PORT_BUILTIN_SEQUENCE further down; all of them receive their defaults in m_8097_.
	 */
	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.m_135353_(TormentorMothSummonEntity.class, EntityDataSerializers.f_135035_);
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.m_135353_(TormentorMothSummonEntity.class, EntityDataSerializers.f_135030_);
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.m_135353_(TormentorMothSummonEntity.class, EntityDataSerializers.f_135030_);
	public static final EntityDataAccessor<Integer> DATA_changedir = SynchedEntityData.m_135353_(TormentorMothSummonEntity.class, EntityDataSerializers.f_135028_);
	public static final EntityDataAccessor<Boolean> DATA_playerspawned = SynchedEntityData.m_135353_(TormentorMothSummonEntity.class, EntityDataSerializers.f_135035_);
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	private boolean swinging;
	private boolean lastloop;
	private long lastSwing;
	/**
	 * Clip currently requested for the "procedure" controller; "empty" means none, which lets the
	 * "movement" controller run.
	 */
	public String animationprocedure = "empty";
	private String procedureControllerRequester = "";
	/**
	 * Compares the current position with the previous-tick fields f_19854_, f_19855_ and f_19856_;
	 * the reported flag is passed on but does not affect the result.
	 */
	private boolean ultimateAnimationMoving(boolean reported) {
		return ultimateActualMotion(reported, m_20185_() - f_19854_, m_20186_() - f_19855_, m_20189_() - f_19856_, false);
	}
	/**
	 * Counts only horizontal motion unless climbing is true. For example, dx 0.0005 and dz 0 give
	 * 2.5E-7, which is below the 1.0E-6 threshold and counts as standing still; any non-finite
	 * delta also reads as not moving.
	 */
	private static boolean ultimateActualMotion(boolean reported, double dx, double dy, double dz, boolean climbing) {
		return Double.isFinite(dx) && Double.isFinite(dy) && Double.isFinite(dz) && dx * dx + dz * dz + (climbing ? dy * dy : 0.0) > 1.0E-6;
	}

	/**
	 * Spawn-packet constructor that ignores the packet and builds the mob from the registered
	 * entity type.
	 */
	public TormentorMothSummonEntity(PlayMessages.SpawnEntity packet, Level world) {
		this(LanvirelModEntities.TORMENTOR_MOTH_SUMMON.get(), world);
	}

	public TormentorMothSummonEntity(EntityType<TormentorMothSummonEntity> type, Level world) {
		super(type, world);
		// Reserve consecutive entity ids for this mob and its hitbox parts
		m_20234_(f_19843_.getAndAdd(bonusAttackHitboxes.length + 1) + 1);
		// Places the part at the mob's position before the first tick, then m_146867_ is applied
		// to each part so it starts from that position.
		updateBonusAttackHitboxPosition();
		for (BonusAttackHitbox part : bonusAttackHitboxes)
			part.m_146867_();

		// Long.MIN_VALUE marks "no yaw sampled yet", so the first ultimateSampleVisualYaw call
		// starts from the renderer's baseline.
		ultimateVisualYawTick = Long.MIN_VALUE;
		sourcedDamageWindow = new DamageImmunityWindow();
		unsourcedDamageWindow = new DamageImmunityWindow();
		// Sets the experience reward, keeps the AI enabled, sets a step height of 0.6, keeps the
		// mob from despawning, and installs a flying move control with a turn limit of 10 that
		// hovers in place.
		f_21364_ = 500;
		m_21557_(false);
		m_274367_(0.6f);
		m_21530_();
		f_21342_ = new FlyingMoveControl(this, 10, true);
	}

	@Override
	protected void m_8097_() {
		super.m_8097_();
		this.f_19804_.m_135372_(PORT_BUILTIN_SEQUENCE, 0);
		this.f_19804_.m_135372_(SHOOT, false);
		this.f_19804_.m_135372_(ANIMATION, "undefined");
		this.f_19804_.m_135372_(TEXTURE, "tormentmoth");
		this.f_19804_.m_135372_(DATA_changedir, 0);
		this.f_19804_.m_135372_(DATA_playerspawned, false);
	}

	public void setTexture(String texture) {
		this.f_19804_.m_135381_(TEXTURE, texture);
	}

	public String getTexture() {
		return this.f_19804_.m_135370_(TEXTURE);
	}

	@Override
	public boolean m_7337_(Entity entity) {
		return true;
	}

	@Override
	public boolean m_5829_() {
		TormentorMothSummonEntity entity = this;
		Level world = entity.m_9236_();
		double x = entity.m_20185_();
		double y = entity.m_20186_();
		double z = entity.m_20189_();
		return AlwaysTrueProcedure.execute();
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
		this.f_21346_.m_25352_(1, new HurtByTargetGoal(this).m_26044_(new Class[0]));
	}

	@Override
	public MobType m_6336_() {
		return MobType.f_21642_;
	}

	@Override
	public boolean m_6785_(double distanceToClosestPlayer) {
		return false;
	}
	@Override
	public double m_6048_() {
		return super.m_6048_() + 1;
	}
	@Override
	public SoundEvent m_7515_() {
		return (SoundEvent) ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("lanvirel:heartbeats"));
	}

	@Override
	public void m_7355_(BlockPos pos, BlockState blockIn) {
		this.m_5496_((SoundEvent) ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("block.stone.break")), 0.15f, 1);
	}

	@Override
	public SoundEvent m_7975_(DamageSource ds) {
		return (SoundEvent) ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.generic.hurt"));
	}
	@Override
	public SoundEvent m_5592_() {
		return (SoundEvent) ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.wither.death"));
	}
	@Override
	public boolean m_142535_(float fallDistance, float multiplier, DamageSource source) {
		return false;
	}

	@Override
	public boolean m_6469_(DamageSource source, float amount) {
		Entity sourceentity = source.m_7639_();
		TormentorVoidlasherSummonEntityIsHurtProcedure.execute(sourceentity);
		if (source.m_276093_(DamageTypes.f_268631_))
			return false;
		// Damage delivered by a thrown potion or an area effect cloud is refused outright,
		// whatever its damage type.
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
		if (source.m_276093_(DamageTypes.f_268482_))
			return false;
		if (source.m_276093_(DamageTypes.f_268493_))
			return false;
		if (source.m_276093_(DamageTypes.f_268641_))
			return false;
		// Only sources that pass every rejection above reach the immunity-window logic.
		return ultimateDamageHit(source, amount);
	}
	@Override
	public void m_6667_(DamageSource source) {
		// The death procedure runs after the superclass death handling and receives the entity
		// responsible for the damage, which may be null.
		super.m_6667_(source);
		Entity sourceentity = source.m_7639_();
		TormentorVoidlasherSummonEntityDiesProcedure.execute(this.m_9236_(), this.m_20185_(), this.m_20186_(), this.m_20189_(), sourceentity);
	}

	@Override
	public SpawnGroupData m_6518_(ServerLevelAccessor world, DifficultyInstance difficulty, MobSpawnType reason, @Nullable SpawnGroupData livingdata, @Nullable CompoundTag tag) {
		// The spawn procedure runs after the superclass has finished its own spawn setup, and the
		// superclass's group data is returned unchanged.
		SpawnGroupData retval = super.m_6518_(world, difficulty, reason, livingdata, tag);
		TormentorMothSummonOnInitialEntitySpawnProcedure.execute(world, this.m_20185_(), this.m_20186_(), this.m_20189_(), this);
		return retval;
	}

	@Override
	public void m_7380_(CompoundTag compound) {
		// Saves texture, direction, player-spawned flag and the synced clip name; the sequence
		// counter is not saved.
		super.m_7380_(compound);
		compound.m_128359_("Texture", this.getTexture());
		compound.m_128405_("Datachangedir", (int) this.f_19804_.m_135370_(DATA_changedir));
		compound.m_128379_("Dataplayerspawned", (boolean) this.f_19804_.m_135370_(DATA_playerspawned));
		compound.m_128359_("AnimationProcedure", this.f_19804_.m_135370_(ANIMATION));
	}

	@Override
	public void m_7378_(CompoundTag compound) {
		// Each key is read only if present, so older saves keep the defaults from m_8097_.
		super.m_7378_(compound);
		if (compound.m_128441_("Texture"))
			this.setTexture(compound.m_128461_("Texture"));
		if (compound.m_128441_("AnimationProcedure"))
			this.f_19804_.m_135381_(ANIMATION, compound.m_128461_("AnimationProcedure"));
		if (compound.m_128441_("Datachangedir"))
			this.f_19804_.m_135381_(DATA_changedir, compound.m_128451_("Datachangedir"));
		if (compound.m_128441_("Dataplayerspawned"))
			this.f_19804_.m_135381_(DATA_playerspawned, compound.m_128471_("Dataplayerspawned"));
	}

	@Override
	public void m_6075_() {
		if (!this.m_9236_().m_5776_())
			this.clearInvalidAttackTarget();
		super.m_6075_();
		if (this.m_9236_().m_5776_()) {
			this.applyPortableControllerAnimations();
			this.applyPortableBuiltinAnimation();
		}
		TormentorMothSummonOnEntityTickUpdateProcedure.execute(this.m_9236_(), this.m_20185_(), this.m_20186_(), this.m_20189_(), this);
		m_6210_();
	}
	@Override
	public EntityDimensions m_6972_(Pose pose) {
		return super.m_6972_(pose).m_20388_(2f);
	}
	/**
	 * Empty override together with m_142535_ returning false means the mob neither builds up nor
	 * takes fall damage.
	 */
	@Override
	protected void m_7840_(double y, boolean onGroundIn, BlockState state, BlockPos pos) {
	}

	@Override
	public void m_20242_(boolean ignored) {
		super.m_20242_(true);
	}

	@Override
	public void m_8107_() {
		super.m_8107_();
		m_20242_(true);
	}

	public static void init() {
		// Natural spawns are placed on the ground using the motion-blocking, no-leaves heightmap;
		// the final decision is delegated to the spawning-condition procedure with the block
		// coordinates.
		SpawnPlacements.m_21754_(LanvirelModEntities.TORMENTOR_MOTH_SUMMON.get(), SpawnPlacements.Type.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (entityType, world, reason, pos, random) -> {
			int x = pos.m_123341_();
			int y = pos.m_123342_();
			int z = pos.m_123343_();
			return SpiderMothDwellerNaturalEntitySpawningConditionProcedure.execute(world, x, y, z);
		});
	}

	public static AttributeSupplier.Builder createAttributes() {
		// Starts from the Mob defaults and overrides eight base attribute values.
		AttributeSupplier.Builder builder = Mob.m_21552_();
		builder = builder.m_22268_(Attributes.f_22279_, 0.21);
		builder = builder.m_22268_(Attributes.f_22276_, 350);
		builder = builder.m_22268_(Attributes.f_22284_, 20);
		builder = builder.m_22268_(Attributes.f_22281_, 19);
		builder = builder.m_22268_(Attributes.f_22277_, 130);
		builder = builder.m_22268_(Attributes.f_22278_, 1.4);
		builder = builder.m_22268_(Attributes.f_22282_, 0.1);
		builder = builder.m_22268_(Attributes.f_22280_, 0.21);
		return builder;
	}

	private String portableProcedureOwner = "";
	/**
	 * Incremented by every accepted setAnimation call, so clients replay a clip even when the same
	 * name is requested again.
	 */
	private static final EntityDataAccessor<Integer> PORT_BUILTIN_SEQUENCE = SynchedEntityData.m_135353_(TormentorMothSummonEntity.class, EntityDataSerializers.f_135028_);
	private int portableBuiltinReceived;
	/**
	 * Integer.MIN_VALUE means no request has been made yet, which disables the duplicate check for
	 * the first call.
	 */
	private int portableBuiltinLastRequest = Integer.MIN_VALUE;

	/**
	 * Runs on the client each tick: when the synced sequence differs from the last one seen, the
	 * synced clip is copied in and the previous-procedure marker is reset, so procedurePredicate
	 * restarts the controller.
	 */
	public void applyPortableBuiltinAnimation() {
		int sequence = this.f_19804_.m_135370_(PORT_BUILTIN_SEQUENCE);
		if (sequence != this.portableBuiltinReceived) {
			this.portableBuiltinReceived = sequence;
			this.animationprocedure = this.f_19804_.m_135370_(ANIMATION);
			this.portablePreviousProcedure = "empty";
		}
	}

	/**
	 * Clears controller ownership first; setControllerAnimation sets it again after this call
	 * returns.
	 */
	public void setAnimation(String animation) {
		this.portableProcedureOwner = "";
		// Null, blank and "undefined" all mean no clip, and "undefined" is also the default value
		// of the synced ANIMATION string.
		if (animation == null || animation.isBlank() || animation.equals("undefined"))
			animation = "empty";
		// Repeating the current clip within one tick of the last request only refreshes the
		// timestamp. Requests at ticks 100 and 101 send once; calling every tick keeps the clip
		// from restarting, while a request at tick 103 sends it again.
		if (animation.equals(this.animationprocedure) && this.portableBuiltinLastRequest != Integer.MIN_VALUE && this.f_19797_ - this.portableBuiltinLastRequest <= 1) {
			this.portableBuiltinLastRequest = this.f_19797_;
			return;
		}
		this.portableBuiltinLastRequest = this.f_19797_;
		this.animationprocedure = animation;
		this.portablePreviousProcedure = "empty";
		// Writes the name and then bumps the sequence, so the client sees a new sequence together
		// with the new name.
		this.f_19804_.m_135381_(ANIMATION, animation);
		this.f_19804_.m_135381_(PORT_BUILTIN_SEQUENCE, this.f_19804_.m_135370_(PORT_BUILTIN_SEQUENCE) + 1);
	}

	private void applyPortableControllerAnimations() {
	}

	/**
	 * Only the default branch exists, so every controller name shares the single procedure slot.
	 */
	public void setControllerAnimation(String controller, String animation) {
		if (animation == null || animation.isBlank())
			animation = "empty";
		final String slot = controller == null ? "" : controller;
		switch (slot) {

			default -> {
				// An "empty" request from a named controller that does not own the current clip is
				// ignored, so one controller cannot stop a clip another one started; a blank
				// controller name can always clear it.
				if ("empty".equals(animation) && !slot.isBlank() && !slot.equals(this.portableProcedureOwner))
					return;
				this.setAnimation(animation);
				this.portableProcedureOwner = slot;
			}
		}
	}

	/**
	 * Returns the shared procedure clip for any controller name, including null.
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

	private static void portableReset(AnimationController<?> controller) {
		controller.stop();
		controller.forceAnimationReset();
	}

	/**
	 * HOLD keeps the last frame, LOOP repeats, DEFAULT uses thenPlay, and any other mode plays
	 * once through an explicit PLAY_ONCE loop type.
	 */
	private void portablePlay(AnimationController<?> controller, String clip, String mode) {
		RawAnimation animation = switch (mode) {
			case "HOLD" -> RawAnimation.begin().thenPlayAndHold(clip);
			case "LOOP" -> RawAnimation.begin().thenLoop(clip);
			case "DEFAULT" -> RawAnimation.begin().thenPlay(clip);
			default -> RawAnimation.begin().then(clip, Animation.LoopType.PLAY_ONCE);
		};
		controller.setAnimation(animation);
	}

	/**
	 * Stops while a procedure clip is requested; otherwise loops the "grabbing" clip whether the
	 * mob is airborne, moving or idle.
	 */
	private PlayState movementPredicate(AnimationState<TormentorMothSummonEntity> event) {
		if (!this.animationprocedure.equals("empty"))
			return PlayState.STOP;
		if (!this.m_20096_()) {
			this.portablePlay(event.getController(), "animation.spider_moth_dweller.grabbing", "LOOP");
			return PlayState.CONTINUE;
		}
		if (this.ultimateAnimationMoving(event.isMoving())) {
			this.portablePlay(event.getController(), "animation.spider_moth_dweller.grabbing", "LOOP");
			return PlayState.CONTINUE;
		}
		this.portablePlay(event.getController(), "animation.spider_moth_dweller.grabbing", "LOOP");
		return PlayState.CONTINUE;
	}

	private String portablePreviousProcedure = "empty";

	/**
	 * Acts as a small state machine: "empty" resets and stops, a new name resets the controller
	 * and plays the clip once, and the same name keeps playing until it finishes.
	 */
	private PlayState procedurePredicate(AnimationState<TormentorMothSummonEntity> event) {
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
		// When the clip finishes, the request falls back to "empty" locally, which hands playback
		// back to movementPredicate on the next evaluation.
		if (this.portableFinished(event.getController())) {
			this.animationprocedure = "empty";
			this.portablePreviousProcedure = "empty";
			this.portableReset(event.getController());
			return PlayState.STOP;
		}
		return PlayState.CONTINUE;
	}

	@Override
	protected void m_6153_() {
		f_20919_++;
		if (f_20919_ == 20) {
			this.m_142687_(RemovalReason.KILLED);
			BossDeathProcedure.execute(this.m_9236_(), this.m_20185_(), this.m_20186_(), this.m_20189_(), this);
		}
	}

	public String getSyncedAnimation() {
		return this.f_19804_.m_135370_(ANIMATION);
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		// A static preview registers no controller, and returning early keeps the movement and
		// procedure controllers out of preview models.
		if (this.geckoPreviewActive()) {
			if (!this.geckoPreviewStatic())
			data.add(new AnimationController<>(this, "preview", 0, event -> {
				return event.setAndContinue(this.geckoPreviewOneShot ? RawAnimation.begin().thenPlayAndHold(this.geckoPreviewAnimation) : RawAnimation.begin().thenLoop(this.geckoPreviewAnimation));
			}));
			return;
		}
		// Both controllers blend over 5 ticks and send particle keyframes to the same handler.
		data.add(new AnimationController<TormentorMothSummonEntity>(this, "movement", 5, this::movementPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new AnimationController<TormentorMothSummonEntity>(this, "procedure", 5, this::procedurePredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
	}

	/**
	 * Shared by all instances and thread-safe, so each unrecognised effect string is logged once
	 * per game session, not once per mob or frame.
	 */
	private static final Set<String> UNKNOWN_PARTICLE_EFFECTS =
			ConcurrentHashMap.newKeySet();

	/**
	 * ResourceLocation.m_135820_ returns null for a malformed id; only particle types without
	 * extra options can be spawned, and they appear at half the mob's height with zero velocity.
	 */
	private void spawnKeyframeParticle(ParticleKeyframeEvent<TormentorMothSummonEntity> event) {
		String effect = event.getKeyframeData().getEffect();
		ResourceLocation id = ResourceLocation.m_135820_(effect);
		if (id != null && BuiltInRegistries.f_257034_.m_7745_(id) instanceof SimpleParticleType particle) {
			this.m_9236_().m_7106_(particle, this.m_20185_(), this.m_20186_() + this.m_20206_() * 0.5, this.m_20189_(), 0.0, 0.0, 0.0);
		} else if (UNKNOWN_PARTICLE_EFFECTS.add(effect)) {
			LanvirelMod.LOGGER.warn("Particle keyframe effect \"{}\" in TormentorMothSummon animations is not a registered particle id, so nothing is spawned", effect);
		}
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}

	@Override
	public Entity geckoRendererBonusHitbox() {
		return this.bonusAttackHitboxes[0];
	}
	/**
	 * The single part is 8 by 8, sits at zero offsets on the mob, takes damage at a multiplier of
	 * 1, and has an empty bone name, so it is always active.
	 */
	private final BonusAttackHitbox[] bonusAttackHitboxes = {
			new BonusAttackHitbox(this, "", 8, 8, 0, 0, 0, 1, "", "")
	};
	/**
	 * Set to true for the duration of a forwarded part hit and then restored.
	 */
	private boolean ultimateForwardingBonusDamage;
	private long ultimateVisualYawTick;
	private float ultimateVisualYawPrevious;
	private float ultimateVisualYawCurrent;
	/**
	 * Separate windows for damage with an attacking entity and damage without one;
	 * currentDamageWindow tracks which window is active during a nested hurt call.
	 */
	private final DamageImmunityWindow sourcedDamageWindow;
	private final DamageImmunityWindow unsourcedDamageWindow;
	private DamageImmunityWindow currentDamageWindow;
	/**
	 * Tracks how many ticks the current target has been seen dead, so it can be dropped after
	 * three.
	 */
	private LivingEntity lastDeadAttackTarget;
	private int deadAttackTargetTicks;
	@Override
	public boolean isMultipartEntity() {
		return true;
	}
	@Override
	public PartEntity<?>[] getParts() {
		return this.bonusAttackHitboxes;
	}
	@Override
	public void m_20234_(int id) {
		super.m_20234_(id);
		// m_20234_ can run before the array initializer has been assigned, while the superclass
		// constructor is still running.
		if (bonusAttackHitboxes == null)
			return;
		for (int i = 0; i < this.bonusAttackHitboxes.length; i++)
			this.bonusAttackHitboxes[i].m_20234_(id + i + 1);
	}
	@Override
	public void m_6034_(double x, double y, double z) {
		super.m_6034_(x, y, z);
		this.updateBonusAttackHitboxPosition();
	}
	/**
	 * Rotates the part's right and forward offsets by body yaw f_20883_.
	 */
	private void updateBonusAttackHitboxPosition() {
		if (this.bonusAttackHitboxes == null)
			return;
		double yaw = Math.toRadians(this.f_20883_);
		double sin = Math.sin(yaw);
		double cos = Math.cos(yaw);
		for (BonusAttackHitbox part : this.bonusAttackHitboxes) {
			// At yaw 0 (sin 0, cos 1) the part sits at x minus right and z plus forward; at yaw 90
			// (sin 1, cos 0) it sits at x minus forward and z minus right.
			part.m_6034_(this.m_20185_() - cos * part.right - sin * part.forward, this.m_20186_() + part.up, this.m_20189_() - sin * part.right + cos * part.forward);
		}
	}
	@Override
	public void m_8119_() {
		for (BonusAttackHitbox part : this.bonusAttackHitboxes)
			part.m_146867_();
		super.m_8119_();
		this.updateBonusAttackHitboxPosition();
	}
	/**
	 * Part entity that owns no state of its own: clicks, hits and pushes are forwarded to the
	 * parent, and it is neither saved nor pushable.
	 */
	private static final class BonusAttackHitbox extends PartEntity<TormentorMothSummonEntity> implements AttackboxDimensions.Part {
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
		private BonusAttackHitbox(TormentorMothSummonEntity parent, String name, float width, float height, double right, double up, double forward, float damageMultiplier, String bone, String controller) {
			super(parent);
			this.name = name;
			this.bone = bone;
			this.controller = controller;
			// An empty bone name makes the part active from creation; bone, controller and the
			// pose fields are not read anywhere in this class.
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

		@Override
		public boolean m_6087_() {
			return this.boneActive && this.getParent().m_6084_();
		}

		@Override
		public boolean m_6094_() {
			return false;
		}

		@Override
		public boolean m_7306_(Entity other) {
			return this == other || this.getParent() == other;
		}

		@Override
		public InteractionResult m_6096_(Player player, InteractionHand hand) {
			return this.m_6087_() ? this.getParent().m_6096_(player, hand) : InteractionResult.PASS;
		}

		@Override
		public InteractionResult m_7111_(Player player, Vec3 location, InteractionHand hand) {
			if (!this.m_6087_())
				return InteractionResult.PASS;
			return this.getParent().m_7111_(player, location.m_82520_(this.m_20185_() - this.getParent().m_20185_(), this.m_20186_() - this.getParent().m_20186_(), this.m_20189_() - this.getParent().m_20189_()), hand);
		}

		@Override
		public boolean m_6469_(DamageSource source, float amount) {
			if (this.m_6087_() && AttackboxDimensions.canReceiveAttack(this, source)) {
				try (AttackboxDimensions.PartHit hit = AttackboxDimensions.PartHit.open(this)) {
					return this.getParent().ultimateHurtBonus(source, amount * this.damageMultiplier);
				}
			}
			return false;
		}

		@Override
		public void m_5997_(double x, double y, double z) {
			double strength = Math.sqrt(x * x + z * z);
			if (strength > 0.0 && this.getParent().m_6084_())
				this.getParent().m_147240_(strength, -x, -z);
		}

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
	 * Restores the previous flag value in finally, so nested forwarded hits unwind correctly.
	 */
	public boolean ultimateHurtBonus(DamageSource source, float amount) {
		boolean previous = this.ultimateForwardingBonusDamage;
		this.ultimateForwardingBonusDamage = true;
		try {
			boolean accepted = this.m_6469_(source, amount);
			// The hit landed on the part, so on the server the attacker records the parent through
			// m_21335_ after an accepted hit with positive damage, as long as the attacker is not
			// the mob itself.
			if (!this.m_9236_().m_5776_() && accepted && amount > 0.0F && source.m_7639_() instanceof LivingEntity attacker && attacker != this)
				attacker.m_21335_(this);
			return accepted;
		} finally {
			this.ultimateForwardingBonusDamage = previous;
		}
	}
	/**
	 * Limits the rendered body yaw to 180 degrees per second, which is 9 degrees per tick, and
	 * interpolates within a tick by the partial value.
	 */
	public float ultimateSampleVisualYaw(float partial, float baseline) {
		// Dead, m_5803_ or riding states return the baseline and clear the sample, so smoothing
		// restarts cleanly afterwards.
		if (!this.m_6084_() || this.m_5803_() || this.m_20159_()) {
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
		// On a first sample or a clock that ran backwards the sample restarts from the baseline;
		// on a later tick the previous value becomes the last current value, and either way only
		// one tick's step is allowed.
		if (this.ultimateVisualYawTick == Long.MIN_VALUE || elapsed < 0L) {
			this.ultimateVisualYawPrevious = Mth.m_14177_(baseline);
			elapsed = 1L;
		} else if (elapsed > 0L) {
			this.ultimateVisualYawPrevious = this.ultimateVisualYawCurrent;
			elapsed = 1L;
		}
		if (this.ultimateVisualYawTick != now) {
			float desired = this.f_20883_;
			if (!Float.isFinite(desired))
				desired = baseline;
			// From a previous yaw of 170 and a desired yaw of -170, the wrapped difference is 20,
			// clamped to 9, giving 179.
			float limit = rate / 20.0F * elapsed;
			this.ultimateVisualYawCurrent = Mth.m_14177_(this.ultimateVisualYawPrevious + Mth.m_14036_(Mth.m_14177_(desired - this.ultimateVisualYawPrevious), -limit, limit));
			this.ultimateVisualYawTick = now;
		}
		if (!Float.isFinite(partial))
			partial = 0.0F;
		// With previous 0, current 9 and partial 0.5 the result is 4.5; partial is clamped to the
		// range 0 to 1.
		return Mth.m_14177_(this.ultimateVisualYawPrevious + Mth.m_14177_(this.ultimateVisualYawCurrent - this.ultimateVisualYawPrevious) * Mth.m_14036_(partial, 0.0F, 1.0F));
	}
	@Override
	public void m_7601_(BlockState state, Vec3 multiplier) {
		if (state.m_60734_() instanceof WebBlock)
			return;
		super.m_7601_(state, multiplier);
	}
	/**
	 * Rounds the procedure's result and clamps it to 0 to 12000 ticks: 15.6 becomes 16, -3 becomes
	 * 0 and 20000 becomes 12000, while NaN or infinity becomes 10.
	 */
	private int ultimateDamageTicks(double damageamount, DamageSource source) {
		Entity sourceentity = source == null ? null : source.m_7639_();
		double duration = GlobalDamageImmunityProcedure.execute(this, sourceentity, damageamount);
		return Double.isFinite(duration) ? (int) Math.max(0, Math.min(12000, Math.round(duration))) : 10;
	}
	/**
	 * Per-window expiry game time and the last damage amount, which is restored into f_20898_ when
	 * the window becomes active.
	 */
	private static final class DamageImmunityWindow {
		long expiresAt;
		float lastHit;
	}

	// Keeps separate invulnerability timers for damage with and without an attacking entity
	private boolean ultimateDamageHit(DamageSource source, float amount) {
		// Clients use the plain superclass hurt logic; the windows are kept only on the server.
		if (this.m_9236_().m_5776_())
			return super.m_6469_(source, amount);
		// A hit with no attacking entity uses the unsourced window, so melee immunity does not
		// block environmental damage and the reverse.
		DamageImmunityWindow window = source.m_7639_() == null ? this.unsourcedDamageWindow : this.sourcedDamageWindow;
		DamageImmunityWindow previousWindow = this.currentDamageWindow;
		int previousTimer = this.f_19802_;
		float previousHit = this.f_20898_;
		long now = this.m_9236_().m_46467_();
		// Loads the window into f_19802_, adding 10 so the timer sits above the threshold of 10
		// until expiry. A window expiring in 5 ticks gives 15; an expired one gives 0.
		if (window != previousWindow) {
			long remaining = Math.min(12000L, window.expiresAt - now);
			this.f_19802_ = remaining > 0L ? (int) remaining + 10 : 0;
			this.f_20898_ = window.lastHit;
		}
		this.currentDamageWindow = window;
		try {
			int before = this.f_19802_;
			float healthBefore = this.m_21223_();
			// A hit counts as fresh when the timer is at 10 or below, or when the source carries
			// the tag in DamageTypeTags.f_273918_.
			boolean fresh = before <= 10 || source.m_269533_(DamageTypeTags.f_273918_);
			boolean accepted = super.m_6469_(source, amount);
			// After a fresh hit that started a timer, the vanilla length is replaced by the
			// procedure's duration based on the health actually lost; with a duration of 20 the
			// timer becomes 30 and the window expires 20 ticks from now.
			if (fresh && this.f_19802_ > 10 && (accepted || this.f_19802_ != before)) {
				double damageamount = Math.max(0.0, (double) healthBefore - this.m_21223_());
				int duration = this.ultimateDamageTicks(damageamount, source);
				this.f_19802_ = duration == 0 ? 0 : duration + 10;
				window.expiresAt = now + duration;
			}
			// Saved even for rejected hits, so the next load of this window restores the latest
			// value.
			window.lastHit = this.f_20898_;
			return accepted;
		} finally {
			// Timer and last-hit values are put back only in a nested call that switched windows,
			// so the outer call keeps its own window's state.
			this.currentDamageWindow = previousWindow;
			if (previousWindow != null && previousWindow != window) {
				this.f_19802_ = previousTimer;
				this.f_20898_ = previousHit;
			}
		}
	}
	public float ultimateApplyDamageCap(float reduced) {
		return this.ultimateApplyDamageCap(reduced, null);
	}
	/**
	 * Allows at most 40 damage past absorption: with 100 incoming and 4 absorption the result is
	 * 44, while 30 incoming stays 30.
	 */
	public float ultimateApplyDamageCap(float reduced, DamageSource source) {
		// Amounts of 1.0E9 or more and f_286979_ damage pass uncapped, as do zero, negative and
		// non-finite amounts checked next.
		if (reduced >= 1.0E9F || source != null && source.m_276093_(DamageTypes.f_286979_))
			return reduced;
		Entity sourceentity = source == null ? null : source.m_7639_();
		if (reduced <= 0.0F || !Float.isFinite(reduced))
			return reduced;
		// Damage that absorption covers entirely is returned unchanged.
		double absorption = Math.max(0.0F, this.m_6103_());
		double damageamount = Math.max(0.0, reduced - absorption);
		if (damageamount <= 0.0)
			return reduced;
		double cap = 40.0;
		if (!Double.isFinite(cap))
			return reduced;
		return (float) Math.min(reduced, Math.max(0.0, cap) + absorption);
	}
	@Override
	protected float m_6515_(DamageSource source, float amount) {
		return this.ultimateApplyDamageCap(super.m_6515_(source, amount), source);
	}
	/**
	 * Server-side check run before each tick: creative and spectator players are dropped at once,
	 * and a dead target is dropped on the third consecutive tick it is seen dead.
	 */
	private void clearInvalidAttackTarget() {
		LivingEntity target = this.m_5448_();
		if (target instanceof Player player && (player.m_7500_() || player.m_5833_())) {
			this.lastDeadAttackTarget = null;
			this.deadAttackTargetTicks = 0;
			this.m_6710_(null);
			return;
		}
		// A different dead target restarts the count, which stops at 3, so the target is cleared
		// on the third call and on every call after that.
		if (target != null && target.m_21224_()) {
			if (target != this.lastDeadAttackTarget) {
				this.lastDeadAttackTarget = target;
				this.deadAttackTargetTicks = 0;
			}
			if (this.deadAttackTargetTicks < 3)
				this.deadAttackTargetTicks++;
			if (this.deadAttackTargetTicks >= 3)
				this.m_6710_(null);
			return;
		}
		this.lastDeadAttackTarget = null;
		this.deadAttackTargetTicks = 0;
	}
}
