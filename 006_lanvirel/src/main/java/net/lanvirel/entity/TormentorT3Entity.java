/*
 * Defines a flying hostile creature whose hurt handling drops damage from arrows, players,
 * potions, area clouds and ten listed damage types, and which drives two GeckoLib animation
 * controllers from a shared animation name. Scripted procedures call setAnimation or
 * setControllerAnimation, which write the name into synced data and bump a sequence counter. On
 * the other side, each tick, applyPortableBuiltinAnimation copies the name into
 * animationprocedure. The procedure controller plays that name once, and the movement controller
 * takes over whenever the field reads "empty". Each tick also runs an external update procedure
 * and drops attack targets that are players passing m_7500_ or m_5833_, or entities reporting
 * m_21224_.
 */
package net.lanvirel.entity;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.lanvirel.LanvirelMod;
import net.lanvirel.client.renderer.EntityTint;
import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.procedures.TormentorTestDeathTimeIsReachedProcedure;
import net.lanvirel.procedures.TormentorTestOnEntityTickUpdateProcedure;
import net.lanvirel.procedures.TormentorTestOnInitialEntitySpawnProcedure;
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
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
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

public class TormentorT3Entity extends Monster implements GeckoPreviewEntity, GeoEntity, net.lanvirel.entity.IdleAnimationAccess {

	/**
	 * Names the same "splay" animation that movementPredicate falls back to when no other state
	 * check matches.
	 */
	@Override
	public String geckoIdleAnimationName() {
		return "animation.tormentor_t3.splay";
	}

	/**
	 * When set, the preview controller plays its animation once and holds the last frame instead
	 * of looping.
	 */
	private boolean geckoPreviewOneShot;

	@Override
	public void geckoSetPreviewOneShot(boolean once) {
		this.geckoPreviewOneShot = once;
	}

	/**
	 * Static and concurrent, so each unresolved particle effect string is logged once for the
	 * whole process, across all instances and threads.
	 */
	private static final Set<String> UNKNOWN_PARTICLE_EFFECTS = ConcurrentHashMap.newKeySet();
	/**
	 * Null means no preview and the normal controllers are used; an empty string means a preview
	 * with no animation controller at all.
	 */
	private String geckoPreviewAnimation = null;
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
		// A null animation is stored as "", which makes geckoPreviewActive true and
		// geckoPreviewStatic true.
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

	/**
	 * Track how many consecutive target checks have seen the same target reporting m_21224_, so
	 * clearInvalidAttackTarget can wait three checks before dropping it.
	 */
	private LivingEntity lastDeadAttackTarget;
	private int deadAttackTargetTicks;

	/**
	 * Synced accessors whose default values are registered in m_8097_; every accessor but SHOOT is
	 * also written to and read from NBT under the keys used in m_7380_ and m_7378_.
	 */
	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.m_135353_(TormentorT3Entity.class, EntityDataSerializers.f_135035_);
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.m_135353_(TormentorT3Entity.class, EntityDataSerializers.f_135030_);
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.m_135353_(TormentorT3Entity.class, EntityDataSerializers.f_135030_);
	public static final EntityDataAccessor<Integer> DATA_tormentswitch = SynchedEntityData.m_135353_(TormentorT3Entity.class, EntityDataSerializers.f_135028_);
	public static final EntityDataAccessor<String> DATA_uuid_target = SynchedEntityData.m_135353_(TormentorT3Entity.class, EntityDataSerializers.f_135030_);
	public static final EntityDataAccessor<Integer> DATA_big_attack = SynchedEntityData.m_135353_(TormentorT3Entity.class, EntityDataSerializers.f_135028_);
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	private boolean swinging;
	private boolean lastloop;
	private long lastSwing;
	/**
	 * The animation name the procedure controller currently serves; "empty" hands control to the
	 * movement controller.
	 */
	public String animationprocedure = "empty";
	/**
	 * Holds the controller slot that last set the procedure animation; setAnimation resets it to
	 * "".
	 */
	private String procedureControllerRequester = "";

	/**
	 * Measures this tick's displacement as current position minus the f_19854_, f_19855_ and
	 * f_19856_ fields, passing flying as false so vertical motion is ignored.
	 */
	private boolean ultimateAnimationMoving(boolean strict) {
		return ultimateActualMotion(strict, this.m_20185_() - this.f_19854_, this.m_20186_() - this.f_19855_, this.m_20189_() - this.f_19856_, false);
	}

	/**
	 * Any non-finite component counts as not moving. Otherwise the squared horizontal distance,
	 * plus dy squared only when flying, must exceed 1.0E-6, which means more than 0.001 blocks.
	 * For example, dx = 0.001 and dz = 0 gives exactly 1.0E-6, which is not greater, so the result
	 * is false.
	 */
	private static boolean ultimateActualMotion(boolean strict, double dx, double dy, double dz, boolean flying) {
		if (!Double.isFinite(dx) || !Double.isFinite(dy) || !Double.isFinite(dz))
			return false;
		return dx * dx + dz * dz + (flying ? dy * dy : 0.0D) > 1.0E-6D;
	}

	public TormentorT3Entity(PlayMessages.SpawnEntity packet, Level world) {
		this(LanvirelModEntities.TORMENTOR_T_3.get(), world);
	}

	public TormentorT3Entity(EntityType<TormentorT3Entity> type, Level world) {
		super(type, world);
		f_21364_ = 0;
		m_21557_(false);
		m_274367_(0.6F);
		m_21530_();
		// Flying movement control paired with the FlyingPathNavigation returned from m_6037_.
		this.f_21342_ = new FlyingMoveControl(this, 10, true);
	}

	@Override
	protected void m_8097_() {
		super.m_8097_();
		// PORT_BUILTIN_SEQUENCE starts at 0, matching the initial value of
		// portableBuiltinReceived, so no animation is applied until setAnimation first bumps it.
		this.f_19804_.m_135372_(PORT_BUILTIN_SEQUENCE, 0);

		this.f_19804_.m_135372_(SHOOT, false);
		this.f_19804_.m_135372_(ANIMATION, "undefined");
		this.f_19804_.m_135372_(TEXTURE, "tormentort3");
		this.f_19804_.m_135372_(DATA_tormentswitch, 0);
		this.f_19804_.m_135372_(DATA_uuid_target, "none");
		this.f_19804_.m_135372_(DATA_big_attack, 0);
	}

	public void setTexture(String texture) {
		this.f_19804_.m_135381_(TEXTURE, texture);
	}

	public String getTexture() {
		return this.f_19804_.m_135370_(TEXTURE);
	}

	@Override
	protected float m_6431_(Pose poseIn, EntityDimensions sizeIn) {
		// Returns a fixed 10 for every pose and size.
		return 10f;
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
	public SoundEvent m_7515_() {
		// Sounds are looked up in the Forge registry by id on every call rather than cached.
		return (SoundEvent) ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("lanvirel:heartbeats"));
	}

	@Override
	public SoundEvent m_7975_(DamageSource ds) {
		return (SoundEvent) ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("lanvirel:heartbeats"));
	}

	@Override
	public SoundEvent m_5592_() {
		return (SoundEvent) ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.generic.death"));
	}

	@Override
	public boolean m_142535_(float l, float d, DamageSource source) {
		return false;
	}

	@Override
	public boolean m_6469_(DamageSource source, float amount) {
		// Each rejected source returns false before the parent runs, so no damage is dealt. Only
		// sources that pass every check reach super.
		if (source.m_276093_(DamageTypes.f_268631_))
			return false;
		if (source.m_7640_() instanceof AbstractArrow)
			return false;
		if (source.m_7640_() instanceof Player)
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
		return super.m_6469_(source, amount);
	}

	@Override
	public SpawnGroupData m_6518_(ServerLevelAccessor world, DifficultyInstance difficulty, MobSpawnType reason, @Nullable SpawnGroupData livingdata, @Nullable CompoundTag tag) {
		// The parent finalizes spawning first. The spawn procedure then runs at the final
		// position, and the parent's group data is returned unchanged.
		SpawnGroupData retval = super.m_6518_(world, difficulty, reason, livingdata, tag);
		TormentorTestOnInitialEntitySpawnProcedure.execute(world, this.m_20185_(), this.m_20186_(), this.m_20189_(), this);
		return retval;
	}

	@Override
	public void m_7380_(CompoundTag compound) {
		super.m_7380_(compound);
		compound.m_128359_("Texture", this.getTexture());
		compound.m_128405_("Datatormentswitch", this.f_19804_.m_135370_(DATA_tormentswitch));
		compound.m_128359_("Datauuid_target", this.f_19804_.m_135370_(DATA_uuid_target));
		compound.m_128405_("Databig_attack", this.f_19804_.m_135370_(DATA_big_attack));
		compound.m_128359_("AnimationProcedure", this.f_19804_.m_135370_(ANIMATION));
	}

	@Override
	public void m_7378_(CompoundTag compound) {
		// Each key is applied only if present, so tags without it keep the defaults from m_8097_.
		// Restoring AnimationProcedure writes only the synced value and does not bump the sequence
		// counter or set animationprocedure.
		super.m_7378_(compound);
		if (compound.m_128441_("Texture"))
			this.setTexture(compound.m_128461_("Texture"));
		if (compound.m_128441_("AnimationProcedure"))
			this.f_19804_.m_135381_(ANIMATION, compound.m_128461_("AnimationProcedure"));
		if (compound.m_128441_("Datatormentswitch"))
			this.f_19804_.m_135381_(DATA_tormentswitch, compound.m_128451_("Datatormentswitch"));
		if (compound.m_128441_("Datauuid_target"))
			this.f_19804_.m_135381_(DATA_uuid_target, compound.m_128461_("Datauuid_target"));
		if (compound.m_128441_("Databig_attack"))
			this.f_19804_.m_135381_(DATA_big_attack, compound.m_128451_("Databig_attack"));
	}

	@Override
	public void m_6075_() {
		// Target cleanup runs before the parent tick when m_5776_ is false. When it is true,
		// synced animation requests are applied after the parent tick.
		if (!this.m_9236_().m_5776_())
			clearInvalidAttackTarget();
		super.m_6075_();
		if (this.m_9236_().m_5776_()) {
			applyPortableControllerAnimations();
			applyPortableBuiltinAnimation();
		}
		// Runs on both sides every tick, followed by m_6210_.
		TormentorTestOnEntityTickUpdateProcedure.execute(this.m_9236_(), this.m_20185_(), this.m_20186_(), this.m_20189_(), this);
		this.m_6210_();
	}

	@Override
	public EntityDimensions m_6972_(Pose pose) {
		// Scaling by 1 keeps the parent's dimensions unchanged.
		return super.m_6972_(pose).m_20388_((float) 1);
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
		// Whatever argument is passed, the parent always receives true, so the flag cannot be
		// cleared through this method.
		super.m_20242_(true);
	}

	@Override
	public void m_8107_() {
		super.m_8107_();
		// Re-applied after the parent step in case that step changed the flag.
		this.m_20242_(true);
	}

	public static void init() {
	}

	public static AttributeSupplier.Builder createAttributes() {
		// Starts from the Mob base builder; each m_22268_ call sets one attribute's base value on
		// the returned builder.
		AttributeSupplier.Builder builder = Mob.m_21552_();
		builder = builder.m_22268_(Attributes.f_22279_, 0.3);
		builder = builder.m_22268_(Attributes.f_22276_, 1024);
		builder = builder.m_22268_(Attributes.f_22284_, 100);
		builder = builder.m_22268_(Attributes.f_22281_, 0);
		builder = builder.m_22268_(Attributes.f_22277_, 500);
		builder = builder.m_22268_(Attributes.f_22278_, 10);
		builder = builder.m_22268_(Attributes.f_22280_, 0.3);
		return builder;
	}
	private String portableProcedureOwner = "";
	/**
	 * Synced counter incremented by every accepted setAnimation call, so replaying the same name
	 * is still seen as a new request on the receiving side.
	 */
	private static final EntityDataAccessor<Integer> PORT_BUILTIN_SEQUENCE = SynchedEntityData.m_135353_(TormentorT3Entity.class, EntityDataSerializers.f_135028_);
	private int portableBuiltinReceived;

	/**
	 * Integer.MIN_VALUE marks "never requested". It is tested before the subtraction, which would
	 * otherwise overflow.
	 */
	private int portableBuiltinLastRequest = Integer.MIN_VALUE;
	/**
	 * Acts only when the synced sequence differs from the last one seen. It then copies the synced
	 * name into animationprocedure and resets portablePreviousProcedure so the procedure
	 * controller restarts the animation.
	 */
	public void applyPortableBuiltinAnimation() {int sequence = this.f_19804_.m_135370_(PORT_BUILTIN_SEQUENCE);if(sequence != portableBuiltinReceived) {portableBuiltinReceived = sequence;animationprocedure = this.f_19804_.m_135370_(ANIMATION); portablePreviousProcedure = "empty";}}
	/**
	 * Null, blank or "undefined" become "empty". A repeat of the current name within one tick of
	 * the previous request only refreshes the timestamp. For example, "x" at tick 100 and again at
	 * tick 101 gives 101 − 100 = 1, so nothing restarts; "x" again at tick 105 gives 4, which is
	 * greater than 1, so it replays and the sequence rises by one.
	 */
	public void setAnimation(String animation) {portableProcedureOwner = "";if(animation == null || animation.isBlank() || animation.equals("undefined")) animation = "empty"; if(animation.equals(animationprocedure) && portableBuiltinLastRequest != Integer.MIN_VALUE && this.f_19797_ - portableBuiltinLastRequest <= 1) {portableBuiltinLastRequest = this.f_19797_; return;} portableBuiltinLastRequest = this.f_19797_; animationprocedure = animation; portablePreviousProcedure = "empty"; this.f_19804_.m_135381_(ANIMATION, animation);this.f_19804_.m_135381_(PORT_BUILTIN_SEQUENCE, this.f_19804_.m_135370_(PORT_BUILTIN_SEQUENCE) + 1);}
	private void applyPortableControllerAnimations() {
	}
	/**
	 * A named slot asking for "empty" is ignored unless it owns the current animation, so one slot
	 * cannot cancel another's. The owner is assigned after setAnimation, because setAnimation
	 * clears it.
	 */
	public void setControllerAnimation(String controller, String animation) {if(animation == null || animation.isBlank()) animation = "empty"; String slot = controller == null ? "" : controller; switch(slot) {default:if("empty".equals(animation) && !slot.isBlank() && !slot.equals(portableProcedureOwner)) return; setAnimation(animation); portableProcedureOwner = slot; break;}}
	/**
	 * Every slot, including null, reads the same shared animationprocedure.
	 */
	public String getControllerAnimation(String controller) {if(controller == null) return animationprocedure; switch(controller) {default: return animationprocedure;}}

	private static boolean portableFinished(AnimationController<?> controller) { return controller.hasAnimationFinished();}

	/**
	 * Stopping and forcing a reset makes the next setAnimation start from the first frame even
	 * when the name is unchanged.
	 */
	private static void portableReset(AnimationController<?> controller) { controller.stop(); controller.forceAnimationReset(); }

	/**
	 * LOOP loops, HOLD plays once and holds, DEFAULT uses thenPlay, and any other string, such as
	 * "PLAY_ONCE", plays once through the explicit loop type.
	 */
	private void portablePlay(AnimationController<?> controller, String animation, String transition) {RawAnimation raw; switch(transition) {case "LOOP": raw = RawAnimation.begin().thenLoop(animation); break; case "HOLD": raw = RawAnimation.begin().thenPlayAndHold(animation); break; case "DEFAULT": raw = RawAnimation.begin().thenPlay(animation); break; default: raw = RawAnimation.begin().then(animation, Animation.LoopType.PLAY_ONCE);} controller.setAnimation(raw);}

	/**
	 * Runs only while no procedure animation is set. It checks m_21224_, then m_6144_, then
	 * m_20142_, plays the first match, and otherwise loops splay. It returns STOP whenever a
	 * procedure animation is active.
	 */
	private PlayState movementPredicate(AnimationState<TormentorT3Entity> event) {
		if ((this.animationprocedure).equals("empty")) {
			if (this.m_21224_()) { portablePlay(event.getController(), "animation.tormentor_t3.death", "PLAY_ONCE");return PlayState.CONTINUE;
			}
			if (this.m_6144_()) { portablePlay(event.getController(), "animation.tormentor_t3.fold", "LOOP");return PlayState.CONTINUE;
			}
			if (this.m_20142_()) { portablePlay(event.getController(), "animation.tormentor_t3.idle", "LOOP");return PlayState.CONTINUE;
			}
			portablePlay(event.getController(), "animation.tormentor_t3.splay", "LOOP");
			return PlayState.CONTINUE;
		}
		return PlayState.STOP;
	}

	private String portablePreviousProcedure = "empty";
	private PlayState procedurePredicate(AnimationState<TormentorT3Entity> event) {
		String request = this.animationprocedure;
		// An "empty" request clears the remembered name so the same animation can restart later.
		if((request).equals("empty")) { portablePreviousProcedure = "empty"; portableReset(event.getController()); return PlayState.STOP; }
		// A name different from the last one played resets the controller and plays the new name
		// once.
		if(!request.equals(portablePreviousProcedure)) { portableReset(event.getController()); portablePlay(event.getController(), request, "DEFAULT"); portablePreviousProcedure = request; return PlayState.CONTINUE; }
		// When the one-shot ends, only the local field returns to "empty", letting
		// movementPredicate resume. The synced ANIMATION value is left as is.
		if(portableFinished(event.getController())) { this.animationprocedure = "empty"; portablePreviousProcedure = "empty"; portableReset(event.getController()); return PlayState.STOP; }
		return PlayState.CONTINUE;
	}

	@Override
	protected void m_6153_() {
		// Counts once per call. At exactly 1300 the entity is removed as KILLED, and the death
		// procedure then runs at the position it still holds.
		this.f_20919_++;
		if (this.f_20919_ == 1300) {
			this.m_142687_(Entity.RemovalReason.KILLED);
			TormentorTestDeathTimeIsReachedProcedure.execute(this.m_9236_(), this.m_20185_(), this.m_20186_(), this.m_20189_());
		}
	}

	public String getSyncedAnimation() {
		return this.f_19804_.m_135370_(ANIMATION);
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		// The preview choice is made when controllers are registered, so it depends on the preview
		// state at that moment.
		if (this.geckoPreviewActive()) {
			if (!this.geckoPreviewStatic())
				data.add(new AnimationController<>(this, "preview", 0, event -> event.setAndContinue(this.geckoPreviewOneShot ? RawAnimation.begin().thenPlayAndHold(this.geckoPreviewAnimation) : RawAnimation.begin().thenLoop(this.geckoPreviewAnimation))));
			return;
		}
		// Both controllers use a 60-tick transition and share the particle keyframe handler.
		data.add((new AnimationController<>(this, "movement", 60, this::movementPredicate)).setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add((new AnimationController<>(this, "procedure", 60, this::procedurePredicate)).setParticleKeyframeHandler(this::spawnKeyframeParticle));
	}
	private void spawnKeyframeParticle(ParticleKeyframeEvent<TormentorT3Entity> event) {
		String effect = event.getKeyframeData().getEffect();
		// Keyframe effects are parsed as resource ids; a null id or one that is not a
		// SimpleParticleType falls through to the one-time warning.
		ResourceLocation id = ResourceLocation.m_135820_(effect);
		if (id != null && BuiltInRegistries.f_257034_.m_7745_(id) instanceof SimpleParticleType particle) {
			// Spawns at half the m_20206_ height above the entity's position, with zero velocity.
			this.m_9236_().m_7106_(particle, this.m_20185_(), this.m_20186_() + this.m_20206_() * 0.5D, this.m_20189_(), 0.0D, 0.0D, 0.0D);
		} else if (UNKNOWN_PARTICLE_EFFECTS.add(effect)) {
			LanvirelMod.LOGGER.warn("Particle keyframe effect \"{}\" in TormentorT3 animations is not a registered particle id, so nothing is spawned", effect);
		}
	}
	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}
	public int tintArgb() {return EntityTint.pack(0x00FFFFFF, 1.0D);}

	private void clearInvalidAttackTarget() {
		LivingEntity target = this.m_5448_();
		// Players passing m_7500_ or m_5833_ are dropped at once and the dead-target tracking is
		// reset.
		if (target instanceof Player player && (player.m_7500_() || player.m_5833_())) {
			lastDeadAttackTarget = null;
			deadAttackTargetTicks = 0;
			this.m_6710_(null);
			return;
		}
		// A target reporting m_21224_ is dropped on the third consecutive call. For example, calls
		// one, two and three raise the count to 1, 2 and 3, and the third clears the target. A
		// different target restarts the count at 0, and the count never goes above 3.
		if (target != null && target.m_21224_()) {
			if (target != lastDeadAttackTarget) {
				lastDeadAttackTarget = target;
				deadAttackTargetTicks = 0;
			}
			if (deadAttackTargetTicks < 3)
				deadAttackTargetTicks++;
			if (deadAttackTargetTicks >= 3)
				this.m_6710_(null);
			return;
		}
		// Any other target, or none, resets the tracking so a later target starts counting from
		// zero.
		lastDeadAttackTarget = null;
		deadAttackTargetTicks = 0;
	}

}
