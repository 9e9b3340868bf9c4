/*
 * A flying boss monster that animates through GeckoLib, syncs a set of named values that are saved
 * to and loaded from NBT, shows a red boss bar and carries one extra part hitbox that forwards
 * damage to the body. m_6469_ runs the hurt procedure, refuses a fixed list of damage types and
 * potion or cloud sources, then hands off to ultimateDamageHit. That method keeps separate
 * immunity windows for hits with and without a causing entity, and m_6515_ later caps the reduced
 * amount. Animation requests go through setAnimation, which writes ANIMATION and bumps
 * PORT_BUILTIN_SEQUENCE. Each client tick reacts to a changed sequence, the "procedure" controller
 * plays that clip once, and the "movement" controller loops the idle clip while no procedure clip
 * is set.
 */
package net.lanvirel.entity;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.lanvirel.LanvirelMod;
import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.procedures.AlwaysTrueProcedure;
import net.lanvirel.procedures.TORMENTOREntityDiesProcedure;
import net.lanvirel.procedures.TORMENTOREntityIsHurtProcedure;
import net.lanvirel.procedures.TORMENTOROnInitialEntitySpawnProcedure;
import net.lanvirel.procedures.TORMENTORThisEntityKillsAnotherOneProcedure;
import net.lanvirel.procedures.TormentorLookAroundProcedure;
import net.lanvirel.procedures.TranscendentalTormentorOnEntityTickUpdateProcedure;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.BossEvent;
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
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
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

/**
 * Besides the GeckoLib interfaces, this implements the preview hooks below and exposes its part
 * hitbox through the attack-box interfaces.
 */
public class TORMENTOREntity extends Monster implements GeckoPreviewEntity, GeoEntity, AttackboxDimensions, IdleAnimationAccess {
	/**
	 * In registerControllers, true makes the preview clip play once and hold, and false makes it
	 * loop.
	 */
	private boolean geckoPreviewOneShot;
	@Override public String geckoIdleAnimationName() { return "animation.maggot.idle"; }
	@Override public void geckoSetPreviewOneShot(boolean once) { this.geckoPreviewOneShot = once; }
	/**
	 * null means no preview, "" means a static preview with no controller, and any other value is
	 * the clip the preview controller plays.
	 */
	private String geckoPreviewAnimation = null;
	private float geckoPreviewScale = 1f;
	static {
		// Runs once when the class is first loaded, before any instance is constructed or
		// createAttributes is called.
		HealthLimitSupport.raise();
	}
	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.m_135353_(TORMENTOREntity.class, EntityDataSerializers.f_135035_);
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.m_135353_(TORMENTOREntity.class, EntityDataSerializers.f_135030_);
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.m_135353_(TORMENTOREntity.class, EntityDataSerializers.f_135030_);
	/**
	 * These DATA_ values and ANIMATION are written by m_7380_ and read back by m_7378_ under
	 * "Data" plus the field suffix.
	 */
	public static final EntityDataAccessor<Integer> DATA_tormenttimer = SynchedEntityData.m_135353_(TORMENTOREntity.class, EntityDataSerializers.f_135028_);
	public static final EntityDataAccessor<String> DATA_tormentcycle = SynchedEntityData.m_135353_(TORMENTOREntity.class, EntityDataSerializers.f_135030_);
	public static final EntityDataAccessor<Integer> DATA_tormentswitch = SynchedEntityData.m_135353_(TORMENTOREntity.class, EntityDataSerializers.f_135028_);
	public static final EntityDataAccessor<Integer> DATA_time_since_attacked = SynchedEntityData.m_135353_(TORMENTOREntity.class, EntityDataSerializers.f_135028_);
	public static final EntityDataAccessor<Integer> DATA_supernova_timer = SynchedEntityData.m_135353_(TORMENTOREntity.class, EntityDataSerializers.f_135028_);
	public static final EntityDataAccessor<Integer> DATA_alt_superattack = SynchedEntityData.m_135353_(TORMENTOREntity.class, EntityDataSerializers.f_135028_);
	@Override public void geckoSetPreviewScale(float scale) { this.geckoPreviewScale = scale; }
	public float geckoPreviewScale() { return this.geckoPreviewScale; }
	/**
	 * A null clip is stored as "", so geckoPreviewActive becomes true while geckoPreviewStatic
	 * also reports true.
	 */
	@Override public void geckoPreviewConfigure(String animation) { this.geckoPreviewAnimation = animation == null ? "" : animation; }
	@Override public boolean geckoPreviewActive() { return this.geckoPreviewAnimation != null; }
	@Override public boolean geckoPreviewStatic() { return "".equals(this.geckoPreviewAnimation); }
	/**
	 * Cache returned to GeckoLib by getAnimatableInstanceCache.
	 */
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	private boolean swinging;
	private boolean lastloop;
	private long lastSwing;
	/**
	 * "empty" means no procedure clip: movementPredicate plays idle only in that state, and
	 * procedurePredicate sets it back to "empty" when a clip finishes.
	 */
	public String animationprocedure = "empty";
	private String procedureControllerRequester = "";
	/**
	 * The name is built once here and refreshed on every server tick in m_6075_.
	 */
	private final ServerBossEvent bossInfo = new ServerBossEvent(ultimateBossBarName(),
			BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.NOTCHED_20);
	/**
	 * Compares the current position with the previous-position fields and ignores vertical motion.
	 * For example, offsets of 0.001 on both x and z give 2.0E-6, which is above 1.0E-6 and counts
	 * as moving.
	 */
	private boolean ultimateAnimationMoving(boolean walking) { return ultimateActualMotion(walking, m_20185_() - this.f_19854_, m_20186_() - this.f_19855_, m_20189_() - this.f_19856_, false); }
	/**
	 * Any non-finite component makes the result false, whatever the other offsets are.
	 */
	private static boolean ultimateActualMotion(boolean walking, double x, double y, double z, boolean climbing) {
		// Vertical motion only counts while climbing
		return Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z) && x * x + z * z + (climbing ? y * y : 0d) > 1.0E-6d;
	}
	/**
	 * The packet contents are not read, and the entity is built from the registered type just as a
	 * server-side spawn would be.
	 */
	public TORMENTOREntity(PlayMessages.SpawnEntity packet, Level world) {
		this(LanvirelModEntities.TORMENTOR.get(), world);
	}
	public TORMENTOREntity(EntityType<TORMENTOREntity> type, Level world) {
		super(type, world);
		// Reserves bonusAttackHitboxes.length + 1 consecutive ids. The body takes the first, and
		// the overridden m_20234_ gives each part the ids that follow. With one part and a counter
		// at 41, the body gets 42, the part gets 43, and the counter is left at 43.
		this.m_20234_(TORMENTOREntity.f_19843_.getAndAdd(bonusAttackHitboxes.length + 1) + 1);
		// Places the parts at the spawn position before their first tick, then makes the same
		// per-part call that m_8119_ makes before each tick.
		updateBonusAttackHitboxPosition();
		for (BonusAttackHitbox part : bonusAttackHitboxes) part.m_146867_();
		// Created after the superclass constructor returns, so both windows exist before any
		// damage reaches ultimateDamageHit.
		sourcedDamageWindow = new DamageImmunityWindow();
		unsourcedDamageWindow = new DamageImmunityWindow();
		this.f_21364_ = 10000;
		this.m_21557_(false);
		this.m_274367_(0.6f);
		m_21530_();
		// Paired with the FlyingPathNavigation from m_6037_ and the always-true argument forced in
		// m_20242_.
		this.f_21342_ = new FlyingMoveControl(this, 10, true);
	}
	@Override
	protected void m_8097_() {
		super.m_8097_();
		this.f_19804_.m_135372_(PORT_BUILTIN_SEQUENCE, 0);
		this.f_19804_.m_135372_(SHOOT, false);
		this.f_19804_.m_135372_(ANIMATION, "undefined");
		this.f_19804_.m_135372_(TEXTURE, "invisible");
		this.f_19804_.m_135372_(DATA_tormenttimer, 0);
		this.f_19804_.m_135372_(DATA_tormentcycle, "none");
		this.f_19804_.m_135372_(DATA_tormentswitch, 0);
		// Starts at 12000 rather than 0; m_7378_ replaces it only when the saved key is present.
		this.f_19804_.m_135372_(DATA_time_since_attacked, 12000);
		this.f_19804_.m_135372_(DATA_supernova_timer, 0);
		this.f_19804_.m_135372_(DATA_alt_superattack, 0);
	}
	public void setTexture(String texture) {
		this.f_19804_.m_135381_(TEXTURE, texture);
	}
	public String getTexture() {
		return this.f_19804_.m_135370_(TEXTURE);
	}
	@Override
	protected float m_6431_(Pose poseIn, EntityDimensions sizeIn) {
		return 5.0F;
	}
	@Override
	public boolean m_7337_(Entity entity) {
		return true;
	}
	/**
	 * The result comes only from the procedure, and the position and world locals are not passed
	 * to it.
	 */
	@Override
	public boolean m_5829_() {
		Entity entity = this;
		Level world = this.m_9236_();
		double x = this.m_20185_();
		double y = this.m_20186_();
		double z = this.m_20189_();
		return AlwaysTrueProcedure.execute();
	}
	@Override
	public Packet<ClientGamePacketListener> m_5654_() {
		return NetworkHooks.getEntitySpawningPacket(this);
	}
	@Override
	protected PathNavigation m_6037_(Level world) {
		return new FlyingPathNavigation(this, world);
	} // Flying
	@Override
	protected void m_8099_() {
		super.m_8099_();
		// Both the start and the continue checks also require the procedure, so a false result
		// from it stops a look-around that is already running.
		this.f_21345_.m_25352_(1, new RandomLookAroundGoal(this) {
			@Override
			public boolean m_8036_() {
				double x = TORMENTOREntity.this.m_20185_();
				double y = TORMENTOREntity.this.m_20186_();
				double z = TORMENTOREntity.this.m_20189_();
				Entity entity = TORMENTOREntity.this;
				Level world = TORMENTOREntity.this.m_9236_();
				return super.m_8036_() && TormentorLookAroundProcedure.execute(entity);
			}

			@Override
			public boolean m_8045_() {
				double x = TORMENTOREntity.this.m_20185_();
				double y = TORMENTOREntity.this.m_20186_();
				double z = TORMENTOREntity.this.m_20189_();
				Entity entity = TORMENTOREntity.this;
				Level world = TORMENTOREntity.this.m_9236_();
				return super.m_8045_() && TormentorLookAroundProcedure.execute(entity);
			}
		});
	}
	@Override
	public MobType m_6336_() {
		return MobType.f_21640_;
	}
	// Never despawns when far from players
	@Override
	public boolean m_6785_(double distanceToClosestPlayer) {
		return false;
	}
	@Override
	public SoundEvent m_7515_() {
		// The ambient sound and the hurt sound use the same mod sound id, looked up in the
		// registry on each call.
		return (SoundEvent) ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("lanvirel:heartbeats"));
	}

	@Override
	public SoundEvent m_7975_(DamageSource ds) {
		return (SoundEvent) ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("lanvirel:heartbeats"));
	}

	@Override
	public SoundEvent m_5592_() {
		// No namespace is given, so ResourceLocation resolves this id under the default minecraft
		// namespace.
		return (SoundEvent) ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.generic.death"));
	}
	@Override
	public boolean m_142535_(float fallDistance, float damageMultiplier, DamageSource source) {
		return false;
	}
	@Override
	public boolean m_6469_(DamageSource source, float amount) {
		// The hurt procedure runs before any filtering, so it fires even for hits refused below,
		// including hits forwarded from the part hitbox.
		TORMENTOREntityIsHurtProcedure.execute(this.m_9236_(), this.m_20185_(), this.m_20186_(), this.m_20189_(), this);
		if (source.m_276093_(DamageTypes.f_268631_))
			return false;
		// A source whose direct entity is a thrown potion or an area effect cloud is refused,
		// whatever its damage type.
		if ((source.m_7640_() instanceof ThrownPotion || source.m_7640_() instanceof AreaEffectCloud))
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
		// Only damage that passes every filter above reaches the immunity-window logic.
		return ultimateDamageHit(source, amount);
	}
	@Override
	public void m_6667_(DamageSource source) {
		super.m_6667_(source);
		// The procedure runs after the base death handling and receives only the level and the
		// position.
		TORMENTOREntityDiesProcedure.execute(this.m_9236_(), this.m_20185_(), this.m_20186_(), this.m_20189_());
	}
	@Override
	public SpawnGroupData m_6518_(ServerLevelAccessor world, DifficultyInstance difficulty, MobSpawnType reason, @Nullable SpawnGroupData livingdata, @Nullable CompoundTag tag) {
		SpawnGroupData retval = super.m_6518_(world, difficulty, reason, livingdata, tag);
		// Runs after the base spawn setup, and the superclass's group data is returned unchanged.
		TORMENTOROnInitialEntitySpawnProcedure.execute(world, this.m_20185_(), this.m_20186_(), this.m_20189_(), this);
		return retval;
	}
	@Override
	public void m_7380_(CompoundTag compound) {
		super.m_7380_(compound);
		// PORT_BUILTIN_SEQUENCE and SHOOT are not saved, so they start again from their m_8097_
		// defaults after a reload.
		compound.m_128359_("Texture", this.getTexture());
		compound.m_128405_("Datatormenttimer", (Integer) this.f_19804_.m_135370_(DATA_tormenttimer));
		compound.m_128359_("Datatormentcycle", (String) this.f_19804_.m_135370_(DATA_tormentcycle));
		compound.m_128405_("Datatormentswitch", (Integer) this.f_19804_.m_135370_(DATA_tormentswitch));
		compound.m_128405_("Datatime_since_attacked", (Integer) this.f_19804_.m_135370_(DATA_time_since_attacked));
		compound.m_128405_("Datasupernova_timer", (Integer) this.f_19804_.m_135370_(DATA_supernova_timer));
		compound.m_128405_("Dataalt_superattack", (Integer) this.f_19804_.m_135370_(DATA_alt_superattack));
		compound.m_128359_("AnimationProcedure", (String) this.f_19804_.m_135370_(ANIMATION));
	}
	@Override
	public void m_7378_(CompoundTag compound) {
		super.m_7378_(compound);
		if (compound.m_128441_("Texture"))
			this.setTexture(compound.m_128461_("Texture"));
		if (compound.m_128441_("AnimationProcedure"))
			this.f_19804_.m_135381_(ANIMATION, compound.m_128461_("AnimationProcedure"));
		if (compound.m_128441_("Datatormenttimer"))
			this.f_19804_.m_135381_(DATA_tormenttimer, compound.m_128451_("Datatormenttimer"));
		if (compound.m_128441_("Datatormentcycle"))
			this.f_19804_.m_135381_(DATA_tormentcycle, compound.m_128461_("Datatormentcycle"));
		if (compound.m_128441_("Datatormentswitch"))
			this.f_19804_.m_135381_(DATA_tormentswitch, compound.m_128451_("Datatormentswitch"));
		if (compound.m_128441_("Datatime_since_attacked"))
			this.f_19804_.m_135381_(DATA_time_since_attacked, compound.m_128451_("Datatime_since_attacked"));
		if (compound.m_128441_("Datasupernova_timer"))
			this.f_19804_.m_135381_(DATA_supernova_timer, compound.m_128451_("Datasupernova_timer"));
		if (compound.m_128441_("Dataalt_superattack"))
			this.f_19804_.m_135381_(DATA_alt_superattack, compound.m_128451_("Dataalt_superattack"));
	}
	@Override
	public void m_5993_(Entity entity, int score, DamageSource damageSource) {
		super.m_5993_(entity, score, damageSource);
		// The procedure receives only the level, not the victim or the damage source.
		TORMENTORThisEntityKillsAnotherOneProcedure.execute(this.m_9236_());
	}
	@Override
	public void m_6075_() {
		// Runs on the server before the base tick, so the base update already sees a cleared
		// target.
		if (!this.m_9236_().m_5776_()) clearInvalidAttackTarget();
		super.m_6075_();
		if (!this.m_9236_().m_5776_()) {
			bossInfo.m_6456_(ultimateBossBarName());
			bossInfo.m_8321_(ultimateBossBarVisible());
			// Progress is health divided by max health, with a max health of 0 mapped to 0f. For
			// example, 2500 of 10000 gives 0.25.
			bossInfo.m_142711_(this.m_21233_() > 0 ? this.m_21223_() / this.m_21233_() : 0f);
		}
		if (this.m_9236_().m_5776_()) {
			// On the client, a sequence change seen here drives the procedure controller on the
			// next animation pass.
			applyPortableControllerAnimations();
			applyPortableBuiltinAnimation();
		}
		// Runs on both client and server after the side-specific work above.
		TranscendentalTormentorOnEntityTickUpdateProcedure.execute(this.m_9236_(), this.m_20185_(), this.m_20186_(), this.m_20189_(), this);
		this.m_6210_();
	}
	@Override
	public EntityDimensions m_6972_(Pose pose) {
		// A factor of 1.0 gives the base dimensions unchanged.
		return super.m_6972_(pose).m_20388_(1.0f);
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
	public boolean m_6072_() {
		return false;
	}
	@Override
	public void m_6457_(ServerPlayer player) {
		super.m_6457_(player);
		// Visibility is refreshed before the player is added, so a newly tracked player sees the
		// current state.
		this.bossInfo.m_8321_(ultimateBossBarVisible());
		this.bossInfo.m_6543_(player);
	}
	@Override
	public void m_6452_(ServerPlayer player) {
		super.m_6452_(player);
		// Removes the player from the bar when the base call finishes.
		this.bossInfo.m_6539_(player);
	}
	@Override
	public void m_8024_() {
		super.m_8024_();
		// Progress is set again after the base call, in addition to the per-tick update in
		// m_6075_.
		this.bossInfo.m_142711_(this.m_21223_() / this.m_21233_());
	}
	@Override
	protected void m_7840_(double y, boolean onGroundIn, BlockState state, BlockPos pos) {
	}
	@Override
	public void m_20242_(boolean ignored) {
		// The argument is ignored and true is always passed up.
		super.m_20242_(true);
	}
	@Override
	public void m_8107_() {
		super.m_8107_();
		// Re-applies true after each base call, in case that call changed the value.
		m_20242_(true);
	}
	public static void init() {
	}
	/**
	 * Starts from the Mob defaults and overrides eight attributes; registration of the result is
	 * not done here.
	 */
	public static AttributeSupplier.Builder createAttributes() {
		AttributeSupplier.Builder builder = Mob.m_21552_();
		builder = builder.m_22268_(Attributes.f_22279_, 0.3);
		builder = builder.m_22268_(Attributes.f_22276_, 10000);
		builder = builder.m_22268_(Attributes.f_22284_, 100);
		builder = builder.m_22268_(Attributes.f_22281_, 70);
		builder = builder.m_22268_(Attributes.f_22277_, 500);
		builder = builder.m_22268_(Attributes.f_22278_, 10);
		builder = builder.m_22268_(Attributes.f_22282_, 20);
		builder = builder.m_22268_(Attributes.f_22280_, 0.3);
		return builder;
	}

	private String portableProcedureOwner = "";
	/**
	 * A counter that setAnimation bumps on every accepted request, so clients can tell when the
	 * same clip name is requested again.
	 */
	private static final EntityDataAccessor<Integer> PORT_BUILTIN_SEQUENCE = SynchedEntityData.m_135353_(TORMENTOREntity.class,
			EntityDataSerializers.f_135028_);
	/**
	 * The last sequence value this client has acted on.
	 */
	private int portableBuiltinReceived;
	/**
	 * MIN_VALUE marks that no request has been made yet, so the first setAnimation call is never
	 * treated as a repeat.
	 */
	private int portableBuiltinLastRequest = Integer.MIN_VALUE;
	/**
	 * When the sequence differs from the last one seen, copies ANIMATION into animationprocedure
	 * and clears the previous procedure. That makes procedurePredicate restart even an unchanged
	 * clip: "attack" sent at sequence 4 and again at 5 replays from the start.
	 */
	public void applyPortableBuiltinAnimation() {
		int packed = this.f_19804_.m_135370_(PORT_BUILTIN_SEQUENCE);
		if (packed != portableBuiltinReceived) {
			portableBuiltinReceived = packed;
			animationprocedure = this.f_19804_.m_135370_(ANIMATION);
			portablePreviousProcedure = "empty";
		}
	}

	/**
	 * Clears the controller owner, then maps null, blank and "undefined" to "empty".
	 */
	public void setAnimation(String animation) {
		portableProcedureOwner = "";
		if (animation == null || animation.isBlank() || animation.equals("undefined")) animation = "empty";
		// A repeat of the current clip within one tick of the last request is swallowed and only
		// moves the timestamp. Requests at ticks 100 and 101 play once, while ticks 100 and 103
		// replay the clip. Requests sent every tick therefore never replay it.
		if (animation.equals(this.animationprocedure) && portableBuiltinLastRequest != Integer.MIN_VALUE
				&& this.f_19797_ - portableBuiltinLastRequest <= 1) {
			portableBuiltinLastRequest = this.f_19797_;
			return;
		}
		portableBuiltinLastRequest = this.f_19797_;
		this.animationprocedure = animation;
		portablePreviousProcedure = "empty";
		this.f_19804_.m_135381_(ANIMATION, animation);
		// Bumping the sequence is what makes clients restart the clip.
		this.f_19804_.m_135381_(PORT_BUILTIN_SEQUENCE, this.f_19804_.m_135370_(PORT_BUILTIN_SEQUENCE) + 1);
	}
	private void applyPortableControllerAnimations() {
	}

	/**
	 * All controller names take the default branch. An "empty" sent under a named controller that
	 * does not own the current clip is ignored, so it cannot stop a clip another caller started,
	 * while a blank controller name can always stop it.
	 */
	public void setControllerAnimation(String controller, String animation) {
		if (animation == null || animation.isBlank()) animation = "empty";
		String requestedController = controller == null ? "" : controller;
		controller = requestedController;
		switch (controller) {
		default -> {
			if ("empty".equals(animation) && !requestedController.isBlank() && !requestedController.equals(portableProcedureOwner))
				return;
			setAnimation(animation);
			// The owner is set after setAnimation because setAnimation clears it.
			portableProcedureOwner = requestedController;
		}
		}
	}

	/**
	 * Returns the same value for every controller name, including null.
	 */
	public String getControllerAnimation(String controller) {
		if (controller == null) return animationprocedure;
		switch (controller) {
		default -> {
			return animationprocedure;
		}
		}
	}

	private static boolean portableFinished(AnimationController<?> controller) { return controller.hasAnimationFinished(); }
	private static void portableReset(AnimationController<?> controller) {
		controller.stop();
		controller.forceAnimationReset();
	}
	/**
	 * "LOOP" loops the clip, "HOLD" plays it and holds the last frame, "DEFAULT" uses thenPlay,
	 * and any other value plays it once.
	 */
	private void portablePlay(AnimationController<?> controller, String source, String transition) {
		String animation = source;
		RawAnimation state = switch (transition) {
			case "LOOP" -> RawAnimation.begin().thenLoop(animation);
			case "HOLD" -> RawAnimation.begin().thenPlayAndHold(animation);
			case "DEFAULT" -> RawAnimation.begin().thenPlay(animation);
			default -> RawAnimation.begin().then(animation, Animation.LoopType.PLAY_ONCE);
		};
		controller.setAnimation(state);
	}
	/**
	 * Stops while any procedure clip is set, so the idle loop and a procedure clip never run
	 * together.
	 */
	private PlayState movementPredicate(AnimationState<TORMENTOREntity> event) {
		if (!animationprocedure.equals("empty"))
			return PlayState.STOP;
		portablePlay(event.getController(),"animation.maggot.idle", "LOOP");
		return PlayState.CONTINUE;
	}
	private String portablePreviousProcedure = "empty";
	/**
	 * Static and concurrent, so each unknown effect string is logged once across all instances.
	 */
	private static final Set<String> UNKNOWN_PARTICLE_EFFECTS = ConcurrentHashMap.newKeySet();
	/**
	 * Four cases: "empty" resets and stops; a newly requested clip resets the controller and
	 * starts it; a finished clip clears animationprocedure and stops; otherwise the clip keeps
	 * playing. Clearing on finish changes only this side's field, while the synced ANIMATION keeps
	 * the old name.
	 */
	private PlayState procedurePredicate(AnimationState<TORMENTOREntity> event) {
		final String requested = animationprocedure;
		if (requested.equals("empty")) {
			portablePreviousProcedure = "empty";
			portableReset(event.getController());
			return PlayState.STOP;
		}
		if (!requested.equals(portablePreviousProcedure)) {
			portableReset(event.getController());
			portablePlay(event.getController(), requested, "DEFAULT");
			portablePreviousProcedure = requested;
			return PlayState.CONTINUE;
		}
		if (portableFinished(event.getController())) {
			this.animationprocedure = "empty";
			portablePreviousProcedure = "empty";
			portableReset(event.getController());
			return PlayState.STOP;
		}
		return PlayState.CONTINUE;
	}
	@Override
	protected void m_6153_() {
		// Replaces the base handling entirely and removes the entity once the counter reaches
		// exactly 1300, about 65 seconds at 20 ticks per second.
		this.f_20919_++;
		if (this.f_20919_ == 1300) {
			m_142687_(Entity.RemovalReason.KILLED);
		}
	}

	public String getSyncedAnimation() {
		return this.f_19804_.m_135370_(ANIMATION);
	}
	/**
	 * A preview registers at most the single "preview" controller, and none when it is static.
	 * Otherwise two controllers with 60-tick transitions share the particle handler.
	 */
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		if (geckoPreviewActive()) {
			if (!geckoPreviewStatic()) data.add(new AnimationController<>(this, "preview", 0, event -> event.setAndContinue(geckoPreviewOneShot ? RawAnimation.begin().thenPlayAndHold(geckoPreviewAnimation) : RawAnimation.begin().thenLoop(geckoPreviewAnimation))));
			return;
		}
		data.add(new AnimationController<>(this, "movement", 60, this::movementPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new AnimationController<>(this, "procedure", 60, this::procedurePredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
	}
	/**
	 * Only effects that parse to an id and resolve to a SimpleParticleType are spawned, at the
	 * body's mid-height with zero velocity; anything else triggers a one-time warning.
	 */
	private void spawnKeyframeParticle(ParticleKeyframeEvent<TORMENTOREntity> event) {
		String effect = event.getKeyframeData().getEffect();
		ResourceLocation id = ResourceLocation.m_135820_(effect);
		if (id != null && BuiltInRegistries.f_257034_.m_7745_(id) instanceof SimpleParticleType type) {
			this.m_9236_().m_7106_(type, this.m_20185_(), this.m_20186_() + this.m_20206_() * 0.5D, this.m_20189_(), 0.0D, 0.0D, 0.0D);
		} else if (UNKNOWN_PARTICLE_EFFECTS.add(effect)) {
			LanvirelMod.LOGGER.warn("Particle keyframe effect \"{}\" in TORMENTOR animations is not a registered particle id, so nothing is spawned", effect);
		}
	}
	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}
	@Override
	public Entity geckoRendererBonusHitbox() { return this.bonusAttackHitboxes[0]; }
	/**
	 * One part: empty name, 10 by 10 in size, zero offsets, damage multiplier 1 and an empty bone,
	 * so it sits at the body's position and is always active.
	 */
	private final BonusAttackHitbox[] bonusAttackHitboxes = new BonusAttackHitbox[]{new BonusAttackHitbox(this, "",10f,10f,0,0,0,1f,"","")};
	/**
	 * Set only while ultimateHurtBonus runs; the old value is saved and restored so nested calls
	 * leave the outer value intact.
	 */
	private boolean ultimateForwardingBonusDamage;
	private final DamageImmunityWindow sourcedDamageWindow;
	private final DamageImmunityWindow unsourcedDamageWindow;
	/**
	 * The window of the damage call in progress, or null outside one.
	 */
	private DamageImmunityWindow currentDamageWindow;
	/**
	 * With deadAttackTargetTicks, counts how many server ticks the current target has stayed dead.
	 */
	private LivingEntity lastDeadAttackTarget;
	private int deadAttackTargetTicks;
	/**
	 * A part entity with no saved data of its own. It forwards interaction, damage and knockback
	 * to the parent body.
	 */
	private static final class BonusAttackHitbox extends PartEntity<TORMENTOREntity> implements AttackboxDimensions.Part {
		@Override public LivingEntity attackboxParent() { return (LivingEntity) super.getParent(); }
		private final EntityDimensions size;
		private final String name;
		private final double right;
		private final double up;
		private final double forward;
		private final float damageMultiplier;
		private final String bone;
		private final String controller;
		private String ordinaryPoseClip = "";
		private boolean boneActive;
		private long ordinaryPoseStart;
		private int ordinaryBlendTicks;
		private Vec3 worldPose;
		private Vec3 blendFrom;
		private Vec3 movementPose;
		private String sampledOverlay = "";
		private double sampledOverlayTime;
		private Vec3 pose;
		private BonusAttackHitbox(TORMENTOREntity parent, String name, float width, float height, double right, double up, double forward, float damageMultiplier, String bone, String controller) {
			super(parent);
			this.name = name;
			this.bone = bone;
			this.controller = controller;
			// An empty bone name means the part is active from the start.
			this.boneActive = bone.isEmpty();
			this.size = EntityDimensions.m_20398_(width, height);
			this.right = right;
			this.up = up;
			this.forward = forward;
			this.damageMultiplier = damageMultiplier;
			this.m_6210_();
		}
		@Override public String attackboxName() { return this.name; }
		@Override public float attackboxDamageMultiplier() { return this.damageMultiplier; }
		/**
		 * Falls back to the base size if this is called before the constructor has assigned size.
		 */
		@Override public EntityDimensions m_6972_(Pose pose) { return this.size == null ? super.m_6972_(pose) : this.size; }
		/**
		 * The part can only be picked while its bone is active and the parent's m_6084_ check
		 * holds.
		 */
		@Override public boolean m_6087_() { return this.boneActive && ((TORMENTOREntity)this.getParent()).m_6084_(); }
		@Override public boolean m_6094_() { return false; }
		/**
		 * Counts the parent as the same entity as this part.
		 */
		@Override public boolean m_7306_(Entity other) { return this == other || this.getParent() == other; }
		@Override public InteractionResult m_6096_(Player player, InteractionHand hand) { return this.m_6087_() ? ((TORMENTOREntity)this.getParent()).m_6096_(player, hand) : InteractionResult.PASS; }
		@Override public InteractionResult m_7111_(Player player, Vec3 location, InteractionHand hand) {
			if (!this.m_6087_()) return InteractionResult.PASS;
			// Shifts the hit location by the part-to-parent offset before forwarding. For example,
			// with the part at x 10.5, the parent at x 10 and a location x of 0.2, the parent
			// receives 0.7.
			return ((TORMENTOREntity)this.getParent()).m_7111_(player, location.m_82520_(this.m_20185_() - ((TORMENTOREntity)this.getParent()).m_20185_(), this.m_20186_() - ((TORMENTOREntity)this.getParent()).m_20186_(), this.m_20189_() - ((TORMENTOREntity)this.getParent()).m_20189_()), hand);
		}
		@Override public boolean m_6469_(DamageSource source, float amount) {
			// Damage is scaled by the multiplier and sent through ultimateHurtBonus. The PartHit
			// scope is closed even if that call throws.
			if (this.m_6087_() && AttackboxDimensions.canReceiveAttack(this, source)) try (AttackboxDimensions.PartHit ignored = AttackboxDimensions.PartHit.open(this)) { return ((TORMENTOREntity)this.getParent()).ultimateHurtBonus(source, amount * this.damageMultiplier); }
			return false;
		}
		/**
		 * Forwards only horizontal knockback, using the vector length as strength with the
		 * direction negated. For x 3 and z 4 the strength is 5, and zero horizontal input does
		 * nothing.
		 */
		@Override public void m_5997_(double x, double y, double z) { double strength = Math.sqrt(x * x + z * z); if (strength > 0 && ((TORMENTOREntity)this.getParent()).m_6084_()) ((TORMENTOREntity)this.getParent()).m_147240_(strength, -x, -z); }
		@Override protected void m_8097_() {}
		@Override protected void m_7378_(CompoundTag input) {}
		@Override protected void m_7380_(CompoundTag output) {}
		@Override public boolean m_142391_() { return false; }
	}
	/**
	 * Both methods let the platform treat the body and its part array as one multipart entity.
	 */
	public boolean isMultipartEntity() { return true; }
	public PartEntity<?>[] getParts() { return this.bonusAttackHitboxes; }
	@Override public void m_20234_(int id) {
		super.m_20234_(id);
		// Returns early when called before the array field is initialised, which covers any call
		// made from inside the superclass constructor.
		if (this.bonusAttackHitboxes == null) return;
		// Parts take the ids right after the body's id, matching the block reserved in the
		// constructor.
		for (int i = 0; i < this.bonusAttackHitboxes.length; i++) this.bonusAttackHitboxes[i].m_20234_(id + i + 1);
	}
	@Override public void m_6034_(double x, double y, double z) { super.m_6034_(x, y, z); this.updateBonusAttackHitboxPosition(); }
	private void updateBonusAttackHitboxPosition() {
		if (this.bonusAttackHitboxes == null) return;
		// Rotates each part's right and forward offsets by the f_20883_ angle. At 0 degrees a part
		// moves to x minus right and z plus forward; at 90 degrees it moves to x minus forward and
		// z minus right.
		double yaw = Math.toRadians(this.f_20883_);
		double sin = Math.sin(yaw);
		double cos = Math.cos(yaw);
		for (BonusAttackHitbox part : this.bonusAttackHitboxes) part.m_6034_(this.m_20185_() - cos * part.right - sin * part.forward, this.m_20186_() + part.up, this.m_20189_() - sin * part.right + cos * part.forward);
	}
	/**
	 * The per-part call runs before the base tick, and positions are refreshed after it so the
	 * parts follow that tick's movement.
	 */
	@Override public void m_8119_() { for (BonusAttackHitbox part : this.bonusAttackHitboxes) part.m_146867_(); super.m_8119_(); this.updateBonusAttackHitboxPosition(); }
	/**
	 * Runs part damage through the full m_6469_ path. On the server, an accepted hit above 0 from
	 * a living attacker other than this entity then calls m_21335_ on the attacker.
	 */
	public boolean ultimateHurtBonus(DamageSource source, float amount) {
		boolean previous = this.ultimateForwardingBonusDamage;
		this.ultimateForwardingBonusDamage = true;
		try {
			boolean accepted = this.m_6469_(source, amount);
			if (!this.m_9236_().m_5776_() && accepted && amount > 0f && source.m_7639_() instanceof LivingEntity attacker && attacker != this) attacker.m_21335_(this);
			return accepted;
		} finally { this.ultimateForwardingBonusDamage = previous; }
	}
	/**
	 * Always true, so every tracked player sees the bar.
	 */
	private boolean ultimateBossBarVisible() { return true; }
	private Component ultimateBossBarName() { return ultimateBossColour(this.m_5446_()); }
	private MutableComponent ultimateBossColour(Component original) {
		// Recolours the name and all of its siblings red
		MutableComponent copy = original.m_6881_();
		// Recolours the result and then, recursively, each of its siblings.
		copy.m_6270_(copy.m_7383_().m_178520_(0xcc0000));
		for (int i = 0; i < copy.m_7360_().size(); i++) copy.m_7360_().set(i, ultimateBossColour(copy.m_7360_().get(i)));
		return copy;
	}
	@Override public void m_7601_(BlockState state, Vec3 multiplier) {
		// Returns before the base call whenever the block is a WebBlock.
		if (state.m_60734_() instanceof WebBlock) return;
		super.m_7601_(state, multiplier);
	}
	/**
	 * Always returns 10, whatever the damage amount or source. The clamp keeps any value between 0
	 * and 12000, and a non-finite value also gives 10.
	 */
	private int ultimateDamageTicks(double damageAmount, DamageSource source) {
		LivingEntity target = this;
		Entity sourceEntity = source == null ? null : source.m_7639_();
		Level world = target.m_9236_();
		double x = target.m_20185_();
		double y = target.m_20186_();
		double z = target.m_20189_();
		double duration = (10);
		if (!Double.isFinite(duration)) return 10;
		return (int) Math.max(0L, Math.min(12000L, Math.round(duration)));
	}
	/**
	 * On the client, hits go straight to super. On the server, a hit uses the window for sources
	 * with a causing entity or the one for sources without. The field is null again after each
	 * call, so every top-level hit loads its timer from the chosen window.
	 */
	private boolean ultimateDamageHit(DamageSource source, float amount) {
		if (this.m_9236_().m_5776_()) return super.m_6469_(source, amount);
		DamageImmunityWindow window = source.m_7639_() == null ? this.unsourcedDamageWindow : this.sourcedDamageWindow;
		DamageImmunityWindow previousWindow = this.currentDamageWindow;
		int previousTimer = this.f_19802_;
		float previousHit = this.f_20898_;
		long now = this.m_9236_().m_46467_();
		if (window != previousWindow) {
			// Loads the timer as the remaining ticks plus 10, capped at 12000 ticks, or 0 once the
			// window has expired. For example, expiry at 1005 and now at 1000 gives 5 remaining
			// and a timer of 15.
			long remaining = Math.min(12000L, window.expiresAt - now);
			this.f_19802_ = remaining > 0L ? (int) remaining + 10 : 0;
			this.f_20898_ = window.lastHit;
		}
		this.currentDamageWindow = window;
		try {
			int before = this.f_19802_;
			float healthBefore = this.m_21223_();
			// A timer of 10 or less, or a source carrying the checked tag, counts as a fresh hit.
			boolean fresh = before <= 10 || source.m_269533_(DamageTypeTags.f_273918_);
			boolean accepted = super.m_6469_(source, amount);
			// When a fresh hit raises the timer above 10, it is replaced with the 10-tick duration
			// plus 10, giving 20, and the window expires 10 ticks from now.
			if (fresh && this.f_19802_ > 10 && (accepted || this.f_19802_ != before)) {
				double damageAmount = Math.max(0.0D, (double) healthBefore - this.m_21223_());
				int duration = this.ultimateDamageTicks(damageAmount, source);
				this.f_19802_ = duration == 0 ? 0 : duration + 10;
				window.expiresAt = now + duration;
			}
			window.lastHit = this.f_20898_;
			return accepted;
		} finally {
			this.currentDamageWindow = previousWindow;
			// Restores the outer timer and last hit only for a nested call that switched windows,
			// so one window's hit cannot overwrite another's state.
			if (previousWindow != null && previousWindow != window) { this.f_19802_ = previousTimer; this.f_20898_ = previousHit; }
		}
	}
	public float ultimateApplyDamageCap(float reduced) { return ultimateApplyDamageCap(reduced, null); }
	/**
	 * Passes the amount through unchanged when it is at least 1.0E9, for the one exempt damage
	 * type, and for zero, negative or non-finite amounts. Otherwise it caps the amount at 500 plus
	 * absorption. For example, 800 with 100 absorption gives 600, while 550 stays 550.
	 */
	public float ultimateApplyDamageCap(float reduced, DamageSource source) {
		if (reduced >= 1.0E9F || source != null && source.m_276093_(DamageTypes.f_286979_)) return reduced;
		LivingEntity target = this;
		Entity sourceEntity = source == null ? null : source.m_7639_();
		if (reduced <= 0f || !Float.isFinite(reduced)) return reduced;
		double absorption = Math.max(0f, target.m_6103_());
		double damageAmount = Math.max(0.0D, reduced - absorption);
		// An amount that absorption fully covers is returned unchanged.
		if (damageAmount <= 0.0D) return reduced;
		Level world = target.m_9236_();
		double x = target.m_20185_();
		double y = target.m_20186_();
		double z = target.m_20189_();
		double configuredCap = (500);
		double cap = configuredCap;
		if (!Double.isFinite(cap)) return reduced;
		return (float) Math.min(reduced, Math.max(0.0D, cap) + absorption);
	}
	@Override protected float m_6515_(DamageSource source, float amount) {
		// The cap is applied to the amount after the superclass has reduced it.
		return ultimateApplyDamageCap(super.m_6515_(source, amount), source);
	}
	/**
	 * Drops a player target at once when either of the player checks is true. A dead target is
	 * dropped on the third consecutive server tick it stays dead, and the count restarts when the
	 * target changes or is alive.
	 */
	private void clearInvalidAttackTarget() {
		LivingEntity target = this.m_5448_();
		if (target instanceof Player player && (player.m_7500_() || player.m_5833_())) { this.lastDeadAttackTarget = null; this.deadAttackTargetTicks = 0; this.m_6710_(null); return; }
		if (target != null && target.m_21224_()) {
			if (target != this.lastDeadAttackTarget) { this.lastDeadAttackTarget = target; this.deadAttackTargetTicks = 0; }
			if (this.deadAttackTargetTicks < 3) this.deadAttackTargetTicks++;
			if (this.deadAttackTargetTicks >= 3) this.m_6710_(null);
			return;
		}
		this.lastDeadAttackTarget = null;
		this.deadAttackTargetTicks = 0;
	}
	/**
	 * expiresAt holds a game-time tick and lastHit the last value of f_20898_. Both start at 0, so
	 * the first hit finds the window already expired.
	 */
	private static final class DamageImmunityWindow { long expiresAt; float lastHit; }
}
