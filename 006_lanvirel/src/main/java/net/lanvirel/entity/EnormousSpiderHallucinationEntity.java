/*
 * A flying, hover-locked monster entity whose animations are driven by GeckoLib controllers and a
 * name-based animation request that the server syncs to clients. The server calls setAnimation or
 * setControllerAnimation, which write ANIMATION and bump PORT_BUILTIN_SEQUENCE. Each client tick,
 * applyPortableBuiltinAnimation copies the name into animationprocedure when the sequence changes.
 * procedurePredicate then plays it once and resets it to "empty", and movementPredicate loops the
 * scurrying clip only while it is "empty". A separate preview mode, chosen by the gecko* setters
 * before controllers are registered, replaces both controllers with one fixed clip or none.
 */
package net.lanvirel.entity;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.lanvirel.LanvirelMod;
import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.procedures.EnormousSpiderHallucinationOnEntityTickUpdateProcedure;
import net.lanvirel.procedures.EnormousSpiderHallucinationOnInitialEntitySpawnProcedure;
import net.lanvirel.procedures.HallucinationLanviRelSpawnConfigProcedure;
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
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.network.PlayMessages;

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

public class EnormousSpiderHallucinationEntity extends Monster implements GeckoPreviewEntity, GeoEntity, IdleAnimationAccess {
	private boolean geckoPreviewOneShot;
	@Override public String geckoIdleAnimationName() { return "animation.spiderreaper.scurrying2"; }

	@Override public void geckoSetPreviewOneShot(boolean once) { this.geckoPreviewOneShot = once; }

	/**
	 * null means no preview, "" means a static preview with no controller, and any other value is
	 * the clip the preview controller plays.
	 */
	private String geckoPreviewAnimation = null;
	private float geckoPreviewScale = 1.0F;

	@Override public void geckoSetPreviewScale(float scale) { this.geckoPreviewScale = scale; }

	public float geckoPreviewScale() { return geckoPreviewScale; }

	@Override public void geckoPreviewConfigure(String animation) { geckoPreviewAnimation = animation == null ? "" : animation; }

	@Override public boolean geckoPreviewActive() { return geckoPreviewAnimation != null; }

	@Override public boolean geckoPreviewStatic() { return "".equals(geckoPreviewAnimation); }

	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.m_135353_(EnormousSpiderHallucinationEntity.class, EntityDataSerializers.f_135035_);
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.m_135353_(EnormousSpiderHallucinationEntity.class, EntityDataSerializers.f_135030_);
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.m_135353_(EnormousSpiderHallucinationEntity.class, EntityDataSerializers.f_135030_);
	public static final EntityDataAccessor<Integer> DATA_size = SynchedEntityData.m_135353_(EnormousSpiderHallucinationEntity.class, EntityDataSerializers.f_135028_);
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	private boolean swinging;
	private boolean lastloop;
	private long lastSwing;
	public String animationprocedure = "empty";
	private String procedureControllerRequester = "";

	private boolean ultimateAnimationMoving(boolean reported) {
		return ultimateActualMotion(reported, this.m_20185_() - this.f_19854_, this.m_20186_() - this.f_19855_, this.m_20189_() - this.f_19856_, false);
	}

	private static boolean ultimateActualMotion(boolean reported, double dx, double dy, double dz, boolean climbing) {
		return Double.isFinite(dx) && Double.isFinite(dy) && Double.isFinite(dz) && dx * dx + dz * dz + (climbing ? dy * dy : 0.0D) > 1.0E-6D;
	}

	public EnormousSpiderHallucinationEntity(PlayMessages.SpawnEntity packet, Level world) {
		this(LanvirelModEntities.ENORMOUS_SPIDER_HALLUCINATION.get(), world);
	}

	public EnormousSpiderHallucinationEntity(EntityType<EnormousSpiderHallucinationEntity> type, Level world) {
		super(type, world);
		f_21364_ = 0;
		m_21557_(false);
		m_274367_(0.6f);
		m_21530_();
		// FlyingMoveControl is given a maximum turn of 10 and hovering set to true.
		f_21342_ = new FlyingMoveControl(this, 10, true);
	}

	@Override
	protected void m_8097_() {
		super.m_8097_();
		// The sequence starts at 0, matching portableBuiltinReceived, so clients replay nothing
		// until the first setAnimation bump.
		this.f_19804_.m_135372_(PORT_BUILTIN_SEQUENCE, 0);
		this.f_19804_.m_135372_(EnormousSpiderHallucinationEntity.SHOOT, false);
		this.f_19804_.m_135372_(EnormousSpiderHallucinationEntity.ANIMATION, "undefined");
		this.f_19804_.m_135372_(EnormousSpiderHallucinationEntity.TEXTURE, "spidermothlarvae");
		this.f_19804_.m_135372_(DATA_size, 0);
	}

	public void setTexture(String texture) {
		this.f_19804_.m_135381_(EnormousSpiderHallucinationEntity.TEXTURE, texture);
	}

	public String getTexture() {
		return (String) this.f_19804_.m_135370_(EnormousSpiderHallucinationEntity.TEXTURE);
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
		this.f_21345_.m_25352_(1, new RandomStrollGoal(this, 0.8));
	}

	@Override
	public MobType m_6336_() {
		return MobType.f_21640_;
	}

	@Override
	public boolean m_6785_(double distanceToClosestPlayer) {
		return false;
	}

	@Override
	public boolean m_142535_(float distance, float damageMultiplier, DamageSource source) {
		return false;
	}

	@Override
	public boolean m_6469_(DamageSource source, float amount) {
		// Damage of each listed type, and damage whose direct source is a thrown potion or area
		// effect cloud, is refused with false before super runs. Every other source falls through
		// to the normal handling.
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
		if (source.m_276093_(DamageTypes.f_268526_))
			return false;
		if (source.m_276093_(DamageTypes.f_268482_))
			return false;
		if (source.m_276093_(DamageTypes.f_268493_))
			return false;
		if (source.m_276093_(DamageTypes.f_268641_))
			return false;
		return super.m_6469_(source, amount);
	}

	@Override
	public SpawnGroupData m_6518_(ServerLevelAccessor world, DifficultyInstance difficulty, MobSpawnType reason, @Nullable SpawnGroupData livingdata, @Nullable CompoundTag tag) {
		SpawnGroupData retval = super.m_6518_(world, difficulty, reason, livingdata, tag);
		// The spawn procedure runs after super has finished initial setup, and super's group data
		// is returned unchanged.
		EnormousSpiderHallucinationOnInitialEntitySpawnProcedure.execute(this);
		return retval;
	}

	@Override
	public void m_7380_(CompoundTag compound) {
		// The saved animation is read from the synced ANIMATION value, not from the local
		// animationprocedure field.
		super.m_7380_(compound);
		compound.m_128359_("Texture", this.getTexture());
		compound.m_128405_("Datasize", this.f_19804_.m_135370_(DATA_size));
		compound.m_128359_("AnimationProcedure", this.f_19804_.m_135370_(ANIMATION));
	}

	@Override
	public void m_7378_(CompoundTag compound) {
		// Each key is optional, so a missing key keeps the default from m_8097_. Loading ANIMATION
		// here does not bump the sequence, so it does not make clients replay the clip.
		super.m_7378_(compound);
		if (compound.m_128441_("Texture"))
			this.setTexture(compound.m_128461_("Texture"));
		if (compound.m_128441_("AnimationProcedure"))
			this.f_19804_.m_135381_(ANIMATION, compound.m_128461_("AnimationProcedure"));
		if (compound.m_128441_("Datasize"))
			this.f_19804_.m_135381_(DATA_size, compound.m_128451_("Datasize"));
	}

	@Override
	public void m_6075_() {
		// Target checks run only on the server and before super, so the rest of the tick sees the
		// cleared target.
		if (!this.m_9236_().m_5776_())
			clearInvalidAttackTarget();
		super.m_6075_();
		// Client side only: synced animation requests are picked up after super and before the
		// tick procedure runs.
		if (this.m_9236_().m_5776_()) {
			applyPortableControllerAnimations();
			applyPortableBuiltinAnimation();
		}
		EnormousSpiderHallucinationOnEntityTickUpdateProcedure.execute(this.m_9236_(), this.m_20185_(), this.m_20186_(), this.m_20189_(), this);
		this.m_6210_();
	}

	@Override
	public EntityDimensions m_6972_(Pose pose) {
		// Whatever size super reports for the pose is scaled by 3f.
		return super.m_6972_(pose).m_20388_(3f);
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

	@Override
	public void m_20242_(boolean ignored) {
		super.m_20242_(true);
	}

	@Override
	public void m_8107_() {
		super.m_8107_();
		this.m_20242_(true);
	}

	public static void init() {
		// The placement predicate passes only the block coordinates and level to the config
		// procedure, and its boolean result decides the spawn.
		SpawnPlacements.m_21754_(LanvirelModEntities.ENORMOUS_SPIDER_HALLUCINATION.get(), SpawnPlacements.Type.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
				(entityType, world, reason, pos, random) -> {
			int x = pos.m_123341_();
			int y = pos.m_123342_();
			int z = pos.m_123343_();
			return HallucinationLanviRelSpawnConfigProcedure.execute(world, x, y, z);
		});
	}

	public static AttributeSupplier.Builder createAttributes() {
		AttributeSupplier.Builder builder = Mob.m_21552_();
		builder = builder.m_22268_(Attributes.f_22279_, 0.3);
		builder = builder.m_22268_(Attributes.f_22276_, 1);
		builder = builder.m_22268_(Attributes.f_22284_, 0);
		builder = builder.m_22268_(Attributes.f_22281_, 0);
		builder = builder.m_22268_(Attributes.f_22277_, 100);
		builder = builder.m_22268_(Attributes.f_22278_, 150);
		builder = builder.m_22268_(Attributes.f_22280_, 0.3);
		return builder;
	}

	private String portableProcedureOwner = "";
	private static final EntityDataAccessor<Integer> PORT_BUILTIN_SEQUENCE = SynchedEntityData.m_135353_(EnormousSpiderHallucinationEntity.class, EntityDataSerializers.f_135028_);
	private int portableBuiltinReceived;
	private int portableBuiltinLastRequest = Integer.MIN_VALUE;

	/**
	 * Example: the server bumps the sequence from 4 to 5 while this client holds 4. The name is
	 * copied and portablePreviousProcedure is reset to "empty", so procedurePredicate treats it as
	 * a new request and restarts it even when the name is unchanged.
	 */
	public void applyPortableBuiltinAnimation() {
		final int sequence = this.f_19804_.m_135370_(PORT_BUILTIN_SEQUENCE);
		if (sequence != this.portableBuiltinReceived) {
			this.portableBuiltinReceived = sequence;
			this.animationprocedure = this.f_19804_.m_135370_(ANIMATION);
			this.portablePreviousProcedure = "empty";
		}
	}

	// Bumps the synced sequence so clients replay the animation even when the name is unchanged.
	public void setAnimation(String animation) {
		this.portableProcedureOwner = "";
		// null, blank and the synced default "undefined" all become "empty", which stops the
		// procedure clip.
		if (animation == null || animation.isBlank() || animation.equals("undefined"))
			animation = "empty";
		// A repeat of the current name within one tick of the last request is dropped but still
		// refreshes the timestamp. Example: "bite" at tick 10 bumps the sequence; calls at ticks
		// 11, 12 and 13 are dropped. A request at tick 15 after the one at 13 replays, because 2
		// is more than 1.
		if (animation.equals(this.animationprocedure) && this.portableBuiltinLastRequest != Integer.MIN_VALUE && this.f_19797_ - this.portableBuiltinLastRequest <= 1) {
			this.portableBuiltinLastRequest = this.f_19797_;
			return;
		}
		this.portableBuiltinLastRequest = this.f_19797_;
		this.animationprocedure = animation;
		this.portablePreviousProcedure = "empty";
		// ANIMATION is written before the sequence bump, so a client that sees the new sequence
		// also reads the new name.
		this.f_19804_.m_135381_(ANIMATION, animation);
		this.f_19804_.m_135381_(PORT_BUILTIN_SEQUENCE, this.f_19804_.m_135370_(PORT_BUILTIN_SEQUENCE) + 1);
	}

	private void applyPortableControllerAnimations() {
	}

	/**
	 * Every controller name reaches the default branch, so all controllers share the single
	 * animationprocedure slot.
	 */
	public void setControllerAnimation(String controller, String animation) {
		if (animation == null || animation.isBlank())
			animation = "empty";
		final String slot = controller == null ? "" : controller;
		switch (slot) {
			default -> {
				// A named controller's "empty" request is ignored unless that controller made the
				// last request, so one controller cannot clear another's clip. Example: after
				// owner "attack", "walk" sending "empty" does nothing, while "attack" sending
				// "empty" clears it. A null or blank controller is never blocked.
				if ("empty".equals(animation) && !slot.isBlank() && !slot.equals(this.portableProcedureOwner))
					return;
				setAnimation(animation);
				// The owner is set after setAnimation because setAnimation clears it first.
				this.portableProcedureOwner = slot;
			}
		}
	}

	/**
	 * The controller argument does not change the result; any name, or null, returns the shared
	 * request.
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

	private static void portableReset(AnimationController<?> controller) {
		controller.stop();
		controller.forceAnimationReset();
	}

	private void portablePlay(AnimationController<?> controller, String clip, String mode) {
		// "LOOP" repeats the clip and "HOLD" freezes it on its last frame. "DEFAULT" uses the
		// clip's own loop setting, and any other mode plays once.
		final RawAnimation animation = switch (mode) {
			case "LOOP" -> RawAnimation.begin().thenLoop(clip);
			case "HOLD" -> RawAnimation.begin().thenPlayAndHold(clip);
			case "DEFAULT" -> RawAnimation.begin().thenPlay(clip);
			default -> RawAnimation.begin().then(clip, Animation.LoopType.PLAY_ONCE);
		};
		controller.setAnimation(animation);
	}

	private PlayState movementPredicate(AnimationState<EnormousSpiderHallucinationEntity> event) {
		// While a procedure clip is requested, the movement controller stops so the two clips do
		// not play over each other.
		if (!this.animationprocedure.equals("empty"))
			return PlayState.STOP;
		this.portablePlay(event.getController(), "animation.spiderreaper.scurrying2", "LOOP");
		return PlayState.CONTINUE;
	}

	private String portablePreviousProcedure = "empty";

	/**
	 * This has three states. "empty" resets and stops. A name differing from
	 * portablePreviousProcedure is restarted from its start. The same name keeps playing until the
	 * controller reports it finished, when the request reverts to "empty" and movementPredicate
	 * resumes looping.
	 */
	private PlayState procedurePredicate(AnimationState<EnormousSpiderHallucinationEntity> event) {
		final String request = this.animationprocedure;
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
			this.animationprocedure = "empty";
			this.portablePreviousProcedure = "empty";
			portableReset(event.getController());
			return PlayState.STOP;
		}
		return PlayState.CONTINUE;
	}

	/**
	 * The counter advances on each call, but only the call that makes it 1 removes the entity.
	 * Later calls do nothing else.
	 */
	@Override protected void m_6153_() {
		++this.f_20919_;
		if (this.f_20919_ == 1) {
			this.m_142687_(Entity.RemovalReason.KILLED);
		}
	}
	/**
	 * Before any request is stored this returns the default "undefined", not "empty".
	 */
	public String getSyncedAnimation() { return this.f_19804_.m_135370_(EnormousSpiderHallucinationEntity.ANIMATION); }
	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		// Preview mode is decided at registration, so the gecko preview setters must be called
		// before GeckoLib registers controllers. A static preview registers no controller at all.
		if (geckoPreviewActive()) {
			if (!geckoPreviewStatic()) {
				data.add(new AnimationController<>(this, "preview", 0, event ->
						event.setAndContinue(geckoPreviewOneShot ? RawAnimation.begin().thenPlayAndHold(geckoPreviewAnimation) : RawAnimation.begin().thenLoop(geckoPreviewAnimation))));
			}
			return;
		}
		// Both controllers use a 4-tick transition and share the same particle keyframe handler.
		data.add(new AnimationController<>(this, "movement", 4, this::movementPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new AnimationController<>(this, "procedure", 4, this::procedurePredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
	}

	/**
	 * The set is shared by all instances and is safe to use across threads, so each unknown effect
	 * string is logged only once per run.
	 */
	private static final Set<String> UNKNOWN_PARTICLE_EFFECTS = ConcurrentHashMap.newKeySet();

	private void spawnKeyframeParticle(ParticleKeyframeEvent<EnormousSpiderHallucinationEntity> event) {
		final String effect = event.getKeyframeData().getEffect();
		// An unparsable string gives null here and a name missing from the registry fails the
		// instanceof check. Both fall through to the one-time warning.
		final ResourceLocation id = ResourceLocation.m_135820_(effect);
		if (id != null && BuiltInRegistries.f_257034_.m_7745_(id) instanceof SimpleParticleType particle) {
			// Only particle types that need no extra options can be spawned this way. They appear
			// at mid-height of the entity with zero velocity.
			this.m_9236_().m_7106_(particle, this.m_20185_(), this.m_20186_() + this.m_20206_() * 0.5D, this.m_20189_(), 0D, 0D, 0D);
			return;
		}
		if (UNKNOWN_PARTICLE_EFFECTS.add(effect))
			LanvirelMod.LOGGER.warn("Particle keyframe effect \"{}\" in EnormousSpiderHallucination animations is not a registered particle id, so nothing is spawned", effect);
	}
	@Override public AnimatableInstanceCache getAnimatableInstanceCache() { return this.cache; }

	private long ultimateVisualYawTick = Long.MIN_VALUE;
	private float ultimateVisualYawPrevious;
	private float ultimateVisualYawCurrent;
	private LivingEntity lastDeadAttackTarget;
	private int deadAttackTargetTicks;

	// Body yaw for rendering, turned at a capped rate per tick and interpolated by the partial tick.
	public float ultimateSampleVisualYaw(float partial, float baseline) {
		// When any of the three state checks fails, the cache is cleared and the renderer's
		// baseline is returned unchanged. The next valid sample then starts fresh from that
		// baseline.
		if (!this.m_6084_() || this.m_5803_() || this.m_20159_()) {
			this.ultimateVisualYawTick = Long.MIN_VALUE;
			return baseline;
		}

		if (!Float.isFinite(baseline))
			baseline = 0.0F;

		final long now = this.f_19797_;
		long elapsedTicks = now - this.ultimateVisualYawTick;
		float degreesPerSecond = 180.0F;
		if (!Float.isFinite(degreesPerSecond) || degreesPerSecond <= 0.0F)
			degreesPerSecond = 180.0F;

		// A first sample, or a tick counter that went backwards, reseeds from the wrapped
		// baseline. A new tick shifts current into previous. A repeat call in the same tick leaves
		// elapsedTicks at 0 and skips the update below.
		if (this.ultimateVisualYawTick == Long.MIN_VALUE || elapsedTicks < 0L) {
			this.ultimateVisualYawPrevious = Mth.m_14177_(baseline);
			elapsedTicks = 1L;
		} else if (elapsedTicks > 0L) {
			this.ultimateVisualYawPrevious = this.ultimateVisualYawCurrent;
			elapsedTicks = 1L;
		}

		if (this.ultimateVisualYawTick != now) {
			float oncoming = this.f_20883_;
			if (!Float.isFinite(oncoming))
				oncoming = baseline;
			// At 180 degrees per second and 20 ticks per second the turn is capped at 9 degrees
			// per tick. Example: previous 170 and f_20883_ -170 give a wrapped difference of 20,
			// clamped to 9, so current becomes 179.
			final float maximum = degreesPerSecond / 20.0F * (float) elapsedTicks;
			this.ultimateVisualYawCurrent = Mth.m_14177_(this.ultimateVisualYawPrevious + Mth.m_14036_(Mth.m_14177_(oncoming - this.ultimateVisualYawPrevious), -maximum, maximum));
			this.ultimateVisualYawTick = now;
		}

		if (!Float.isFinite(partial))
			partial = 0.0F;
		// The result is interpolated along the shortest wrapped arc. Example: previous 0, current
		// 9 and partial 0.5 return 4.5. Partial is clamped to 0–1, and a non-finite partial counts
		// as 0.
		return Mth.m_14177_(this.ultimateVisualYawPrevious + Mth.m_14177_(this.ultimateVisualYawCurrent - this.ultimateVisualYawPrevious) * Mth.m_14036_(partial, 0.0F, 1.0F));
	}

	private void clearInvalidAttackTarget() {
		final LivingEntity target = this.m_5448_();
		// Players for whom either check holds are dropped at once, and the dead-target counter is
		// reset.
		if (target instanceof Player player && (player.m_7500_() || player.m_5833_())) {
			this.lastDeadAttackTarget = null;
			this.deadAttackTargetTicks = 0;
			this.m_6710_(null);
			return;
		}
		// A target that fails m_21224_ is kept for three consecutive server ticks and then cleared
		// on the third. Switching to a different such target restarts the count. Any live target,
		// or no target, resets it.
		if (target != null && target.m_21224_()) {
			if (target != this.lastDeadAttackTarget) {
				this.lastDeadAttackTarget = target;
				this.deadAttackTargetTicks = 0;
			}
			if (this.deadAttackTargetTicks < 3)
				++this.deadAttackTargetTicks;
			if (this.deadAttackTargetTicks >= 3)
				this.m_6710_(null);
		} else {
			this.lastDeadAttackTarget = null;
			this.deadAttackTargetTicks = 0;
		}
	}
}
