/*
 * Defines a hostile mob that hunts several of the mod's other creatures, ignores a fixed set of
 * damage sources and drives three GeckoLib animation controllers from synced entity data. Callers
 * request a procedure clip through setAnimation or setControllerAnimation, which write the
 * ANIMATION string and bump a sequence counter. In ticks where m_5776_ is true,
 * applyPortableBuiltinAnimation copies that string into animationprocedure. procedurePredicate
 * then plays the clip once, and movementPredicate stays stopped until it ends. attackingPredicate
 * runs on its own from swing progress, and a preview mode set through the gecko* methods replaces
 * all three controllers.
 */
package net.lanvirel.entity;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.lanvirel.LanvirelMod;
import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.procedures.LanviRelSpawnConfigProcedure;
import net.lanvirel.procedures.CentipedeStalkerOnInitialEntitySpawnProcedure;
import net.lanvirel.procedures.MillipedeTickProcedure;
import net.lanvirel.procedures.NonLevProcedure;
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
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.MoveBackToVillageGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.levelgen.Heightmap;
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

public class MillipedeMarauderEntity extends Monster implements GeckoPreviewEntity, GeoEntity, IdleAnimationAccess {
	@Override
	public String geckoIdleAnimationName() {
		return "animation.millipede.idle";
	}

	@Override
	public void geckoSetPreviewOneShot(boolean once) {
		geckoPreviewOneShot = once;
	}

	/**
	 * Null means preview mode is off. geckoPreviewConfigure turns a null name into "", which marks
	 * an active but static preview that registers no controller at all.
	 */
	private String geckoPreviewAnimation = null;
	private float geckoPreviewScale = 1f;

	@Override
	public void geckoSetPreviewScale(float s) {
		geckoPreviewScale = s;
	}

	public float geckoPreviewScale() {
		return geckoPreviewScale;
	}

	@Override
	public void geckoPreviewConfigure(String animationName) {
		geckoPreviewAnimation = animationName == null ? "" : animationName;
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
	 * When true the preview clip plays once and holds its last frame; when false it loops.
	 */
	private boolean geckoPreviewOneShot;

	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.m_135353_(MillipedeMarauderEntity.class, EntityDataSerializers.f_135035_);
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.m_135353_(MillipedeMarauderEntity.class, EntityDataSerializers.f_135030_);
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.m_135353_(MillipedeMarauderEntity.class, EntityDataSerializers.f_135030_);
	/**
	 * Defaults to 1 and is saved and loaded under "Datarandomsize".
	 */
	public static final EntityDataAccessor<Integer> DATA_randomsize = SynchedEntityData.m_135353_(MillipedeMarauderEntity.class, EntityDataSerializers.f_135028_);

	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	/**
	 * Set when swing progress first rises above zero; attackingPredicate clears it once seven
	 * ticks of m_46467_ time have passed since lastSwing.
	 */
	private boolean swinging;
	private boolean lastloop;
	private long lastSwing;
	/**
	 * Name of the procedure clip being shown; "empty" means none, which is the only state in which
	 * movementPredicate plays anything.
	 */
	public String animationprocedure = "empty";
	private String procedureControllerRequester = "";

	/**
	 * Measures movement as the difference between the current coordinates and the stored f_19854_,
	 * f_19855_ and f_19856_ values. wantsToMove is passed on but does not affect the result.
	 */
	private boolean ultimateAnimationMoving(boolean wantsToMove) {
		return ultimateActualMotion(wantsToMove, m_20185_() - f_19854_, m_20186_() - f_19855_, m_20189_() - f_19856_, false);
	}

	/**
	 * With flying false, only horizontal speed counts. For example, dx = dz = 0.0005 gives 5e-7
	 * and reads as still, and dx = 0.002 gives 4e-6 and reads as moving. Any non-finite delta
	 * reads as not moving.
	 */
	private static boolean ultimateActualMotion(boolean wantsToMove, double dx, double dy, double dz, boolean flying) {
		double horizontal = dx * dx + dz * dz;
		double vertical = flying ? dy * dy : 0;
		return Double.isFinite(dx) && Double.isFinite(dy) && Double.isFinite(dz) && horizontal + vertical > 0.000001D;
	}

	/**
	 * Entities created from a network spawn message are built with the same registered type as the
	 * regular constructor.
	 */
	public MillipedeMarauderEntity(PlayMessages.SpawnEntity packet, Level world) {
		this(LanvirelModEntities.MILLIPEDE_MARAUDER.get(), world);
	}

	public MillipedeMarauderEntity(EntityType<MillipedeMarauderEntity> type, Level world) {
		super(type, world);
		f_21364_ = 10;
		m_21557_(false);
		m_274367_(0.6f);
	}

	@Override
	protected void m_8097_() {
		// The sequence starts at 0, which equals portableBuiltinReceived's initial value, so a new
		// entity does not replay a procedure on its first tick. "undefined" is later treated as
		// "empty" by setAnimation.
		super.m_8097_();
		this.f_19804_.m_135372_(PORT_BUILTIN_SEQUENCE, 0);
		this.f_19804_.m_135372_(SHOOT, false);
		this.f_19804_.m_135372_(ANIMATION, "undefined");
		this.f_19804_.m_135372_(TEXTURE, "millipede");
		this.f_19804_.m_135372_(DATA_randomsize, 1);
	}

	public void setTexture(String texture) {
		this.f_19804_.m_135381_(TEXTURE, texture);
	}

	public String getTexture() {
		return (String) this.f_19804_.m_135370_(TEXTURE);
	}

	@Override
	public Packet<ClientGamePacketListener> m_5654_() {
		return NetworkHooks.getEntitySpawningPacket(this);
	}

	@Override
	protected void m_8099_() {
		super.m_8099_();
		// Lower numbers win in a goal selector: retaliation comes first, then nearest-target goals
		// for five of the mod's entity classes, and none of these target players.
		this.f_21346_.m_25352_(1, (new HurtByTargetGoal(this)).m_26044_());
		this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, AntArsonistEntity.class, false, false));
		this.f_21346_.m_25352_(3, new NearestAttackableTargetGoal<>(this, SilverfishSpectreEntity.class, false, false));
		this.f_21346_.m_25352_(4, new NearestAttackableTargetGoal<>(this, BeetleTickMiteEntity.class, false, false));
		this.f_21346_.m_25352_(5, new NearestAttackableTargetGoal<>(this, MosquitoMorbidityEntity.class, false, false));
		this.f_21346_.m_25352_(6, new NearestAttackableTargetGoal<>(this, RoachRiverspawnEntity.class, false, false));
		// The override gives a fixed reach value of 2.25 for every target, whatever its size.
		this.f_21345_.m_25352_(7, new MeleeAttackGoal(this, 1.2, false) {
			@Override
			protected double m_6639_(LivingEntity entity) {
				return 2.25;
			}
		});
		this.f_21345_.m_25352_(8, new MoveBackToVillageGoal(this, 0.6, false));
		this.f_21345_.m_25352_(9, new RandomStrollGoal(this, 1.2));
		// Looking around only starts, and only continues, while both the base goal and
		// NonLevProcedure allow it.
		this.f_21345_.m_25352_(10, new RandomLookAroundGoal(this) {
			@Override
			public boolean m_8036_() {
				double x = MillipedeMarauderEntity.this.m_20185_();
				double y = MillipedeMarauderEntity.this.m_20186_();
				double z = MillipedeMarauderEntity.this.m_20189_();
				Entity entity = MillipedeMarauderEntity.this;
				Level world = MillipedeMarauderEntity.this.m_9236_();
				return super.m_8036_() && NonLevProcedure.execute(entity);
			}

			@Override
			public boolean m_8045_() {
				double x = MillipedeMarauderEntity.this.m_20185_();
				double y = MillipedeMarauderEntity.this.m_20186_();
				double z = MillipedeMarauderEntity.this.m_20189_();
				Entity entity = MillipedeMarauderEntity.this;
				Level world = MillipedeMarauderEntity.this.m_9236_();
				return super.m_8045_() && NonLevProcedure.execute(entity);
			}
		});
		this.f_21345_.m_25352_(11, new FloatGoal(this));
	}

	@Override
	public MobType m_6336_() {
		return MobType.f_21642_;
	}

	@Override
	public SoundEvent m_7975_(DamageSource ds) {
		return ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.generic.hurt"));
	}

	@Override
	public SoundEvent m_5592_() {
		return ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.spider.death"));
	}

	@Override
	public boolean m_6469_(DamageSource damagesource, float amount) {
		// Arrows, thrown potions, effect clouds and five damage types are rejected by returning
		// false before the superclass sees them, so they deal no damage.
		if (damagesource.m_7640_() instanceof AbstractArrow)
			return false;
		if (damagesource.m_7640_() instanceof ThrownPotion || damagesource.m_7640_() instanceof AreaEffectCloud)
			return false;
		if (damagesource.m_276093_(DamageTypes.f_268671_))
			return false;
		if (damagesource.m_276093_(DamageTypes.f_268585_))
			return false;
		if (damagesource.m_276093_(DamageTypes.f_268450_))
			return false;
		if (damagesource.m_276093_(DamageTypes.f_268493_))
			return false;
		if (damagesource.m_276093_(DamageTypes.f_268641_))
			return false;
		return super.m_6469_(damagesource, amount);
	}

	@Override
	public SpawnGroupData m_6518_(ServerLevelAccessor world, DifficultyInstance difficulty, MobSpawnType reason, @Nullable SpawnGroupData livingdata,
			@Nullable CompoundTag tag) {
		// The spawn procedure runs after the superclass has finished its setup, and the
		// superclass's group data is returned unchanged.
		SpawnGroupData retval = super.m_6518_(world, difficulty, reason, livingdata, tag);
		CentipedeStalkerOnInitialEntitySpawnProcedure.execute(this);
		return retval;
	}

	@Override
	public void m_7380_(CompoundTag compound) {
		// The texture, size value and synced animation name are saved under fixed keys. m_7378_
		// reads the same keys back.
		super.m_7380_(compound);
		compound.m_128359_("Texture", this.getTexture());
		compound.m_128405_("Datarandomsize", this.f_19804_.m_135370_(DATA_randomsize));
		compound.m_128359_("AnimationProcedure", this.f_19804_.m_135370_(ANIMATION));
	}

	@Override
	public void m_7378_(CompoundTag compound) {
		// Each key is applied only if present, so a tag without it keeps the default from m_8097_.
		super.m_7378_(compound);
		if (compound.m_128441_("Texture"))
			this.setTexture(compound.m_128461_("Texture"));
		if (compound.m_128441_("AnimationProcedure"))
			this.f_19804_.m_135381_(ANIMATION, compound.m_128461_("AnimationProcedure"));
		if (compound.m_128441_("Datarandomsize"))
			this.f_19804_.m_135381_(DATA_randomsize, compound.m_128451_("Datarandomsize"));
	}

	@Override
	public void m_6075_() {
		// Stale targets are cleared before the superclass tick runs. In ticks where m_5776_ is
		// true, synced animation requests are applied after it, and the tick procedure runs in
		// every tick.
		if (!this.m_9236_().m_5776_()) {
			clearInvalidAttackTarget();
		}
		super.m_6075_();
		if (this.m_9236_().m_5776_()) {
			applyPortableControllerAnimations();
			applyPortableBuiltinAnimation();
		}
		double x = this.m_20185_();
		double y = this.m_20186_();
		double z = this.m_20189_();
		Level world = this.m_9236_();
		MillipedeTickProcedure.execute(world, x, y, z, this);
		this.m_6210_();
	}

	@Override
	public EntityDimensions m_6972_(Pose pose) {
		// Scales the superclass dimensions for every pose by 0.99.
		return super.m_6972_(pose).m_20388_((float) 0.99f);
	}

	public static void init() {
		// Registers a ground spawn rule on the MOTION_BLOCKING_NO_LEAVES heightmap, whose final
		// check is delegated to the spawn config procedure with the block coordinates.
		SpawnPlacements.m_21754_(LanvirelModEntities.MILLIPEDE_MARAUDER.get(), SpawnPlacements.Type.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
				(entityType, world, reason, pos, random) -> {
					int x = pos.m_123341_();
					int y = pos.m_123342_();
					int z = pos.m_123343_();
					return LanviRelSpawnConfigProcedure.execute(world, x, y, z);
				});
	}

	public static AttributeSupplier.Builder createAttributes() {
		// Starts from the base mob attribute builder and overrides seven attributes; the returned
		// builder is not yet built.
		AttributeSupplier.Builder builder = Mob.m_21552_();
		builder = builder.m_22268_(Attributes.f_22279_, 0.15);
		builder = builder.m_22268_(Attributes.f_22276_, 40);
		builder = builder.m_22268_(Attributes.f_22284_, 3);
		builder = builder.m_22268_(Attributes.f_22281_, 3);
		builder = builder.m_22268_(Attributes.f_22277_, 40);
		builder = builder.m_22268_(Attributes.f_22278_, 0.9);
		builder = builder.m_22268_(Attributes.f_22282_, 0.2);
		return builder;
	}
	private String portableProcedureOwner = "";
	/**
	 * Counter bumped by every accepted setAnimation call. It makes a repeated request for the same
	 * clip name visible to observers, which would not see a change in ANIMATION alone.
	 */
	private static final EntityDataAccessor<Integer> PORT_BUILTIN_SEQUENCE = SynchedEntityData.m_135353_(MillipedeMarauderEntity.class, EntityDataSerializers.f_135028_);
	private int portableBuiltinReceived;
	/**
	 * Tick of the last setAnimation request, used to merge requests on consecutive ticks.
	 * MIN_VALUE means no request yet.
	 */
	private int portableBuiltinLastRequest = Integer.MIN_VALUE;
	/**
	 * True while the attack clip started by attackingPredicate has not finished.
	 */
	private boolean portableAttackPlaying;

	public void applyPortableBuiltinAnimation() {
		// Acts only when the sequence has changed. Resetting portablePreviousProcedure makes
		// procedurePredicate restart the clip even when the name matches the previous one.
		int sequence = this.f_19804_.m_135370_(PORT_BUILTIN_SEQUENCE);
		if (sequence != portableBuiltinReceived) {
			portableBuiltinReceived = sequence;
			animationprocedure = this.f_19804_.m_135370_(ANIMATION);
			portablePreviousProcedure = "empty";
		}
	}

	public void setAnimation(String animation) {
		// A direct call clears any controller ownership. setControllerAnimation sets the owner
		// again after this returns.
		portableProcedureOwner = "";
		if (animation == null || animation.isBlank() || animation.equals("undefined")) animation = "empty";
		// A repeat of the current clip within one tick of the last request only refreshes the
		// timestamp. For example, "x" requested at ticks 100 and 101 starts once, and a request at
		// 103 starts it again because 103 - 101 = 2.
		if (animation.equals(animationprocedure) && portableBuiltinLastRequest != Integer.MIN_VALUE && this.f_19797_ - portableBuiltinLastRequest <= 1) {
			portableBuiltinLastRequest = this.f_19797_;
			return;
		}
		portableBuiltinLastRequest = this.f_19797_;
		animationprocedure = animation;
		portablePreviousProcedure = "empty";
		this.f_19804_.m_135381_(ANIMATION, animation);
		// The sequence increment must follow the ANIMATION write so that an observer seeing the
		// new count reads the new name.
		this.f_19804_.m_135381_(PORT_BUILTIN_SEQUENCE, this.f_19804_.m_135370_(PORT_BUILTIN_SEQUENCE) + 1);
	}

	private void applyPortableControllerAnimations() {
	
	}

	public void setControllerAnimation(String controller, String animation) {
		if (animation == null || animation.isBlank()) animation = "empty";
		String owner = controller == null ? "" : controller;
		// An "empty" request from a controller that does not own the running animation is ignored
		if ("empty".equals(animation) && !owner.isBlank() && !owner.equals(portableProcedureOwner)) return;
		// setAnimation clears the owner, so the owner is stored only after it returns. A null or
		// blank controller records a blank owner, and a blank owner may clear any running
		// animation.
		setAnimation(animation);
		portableProcedureOwner = owner;
	}

	public String getControllerAnimation(String controller) {
		// Every controller name, known or not, returns the same single animationprocedure value.
		if (controller == null) return animationprocedure;
		return switch (controller) {
			case "movement" -> animationprocedure;
			case "attacking" -> animationprocedure;
			case "procedure" -> animationprocedure;
			default			-> animationprocedure;
		};
	}

	private static boolean portableFinished(AnimationController<?> controller) {
		return controller.hasAnimationFinished();
	}

	private static void portableReset(AnimationController<?> controller) {
		controller.stop();
		controller.forceAnimationReset();
	}

	/**
	 * Unrecognized modes, including the "PLAY_ONCE" string used by the predicates, fall to the
	 * default case and play the clip once.
	 */
	private void portablePlay(AnimationController<?> controller, String clip, String mode) {
		switch (mode) {
			case "LOOP" -> controller.setAnimation(RawAnimation.begin().thenLoop(clip));
			case "HOLD" -> controller.setAnimation(RawAnimation.begin().thenPlayAndHold(clip));
			case "DEFAULT" -> controller.setAnimation(RawAnimation.begin().thenPlay(clip));
			default -> controller.setAnimation(RawAnimation.begin().then(clip, Animation.LoopType.PLAY_ONCE));
		}
	}
	private PlayState movementPredicate(AnimationState<MillipedeMarauderEntity> event) {
		// The movement controller stops while a procedure clip runs, so the two never play at the
		// same time.
		if (!this.animationprocedure.equals("empty"))
			return PlayState.STOP;
		// Checks run in order: the m_21224_ state plays the hang clip once, m_20072_ and m_6144_
		// both loop walking, then measured motion decides between walking and idle.
		if (this.m_21224_()) {
			portablePlay(event.getController(), "animation.millipede.hang", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		if (this.m_20072_()) {
			portablePlay(event.getController(), "animation.millipede.walking", "LOOP");
			return PlayState.CONTINUE;
		}
		if (this.m_6144_()) {
			portablePlay(event.getController(), "animation.millipede.walking", "LOOP");
			return PlayState.CONTINUE;
		}
				if (ultimateAnimationMoving(event.isMoving())) {
		portablePlay(event.getController(), "animation.millipede.walking", "LOOP");
		return PlayState.CONTINUE;
		}
		portablePlay(event.getController(), "animation.millipede.idle", "LOOP");
		return PlayState.CONTINUE;
	}
	private PlayState attackingPredicate(AnimationState<MillipedeMarauderEntity> event) {
		// m_21324_ is sampled at the render partial tick. Only its rising above zero starts a
		// swing.
		double d1 = this.m_21324_(event.getPartialTick());
		if (d1 > 0 && !this.swinging) {
			this.swinging = true;
			this.lastSwing = this.m_9236_().m_46467_();
		}
		if (this.swinging && this.lastSwing + 7L <= this.m_9236_().m_46467_())
			this.swinging = false;
		// An attack clip already playing runs to its end even after swinging has cleared. Only
		// then is the controller reset, and a new clip starts if a swing is still active.
		if (portableAttackPlaying && !portableFinished(event.getController()))
			return PlayState.CONTINUE;
		if (portableAttackPlaying) {
			portableAttackPlaying = false;
			portableReset(event.getController());
		}
		if (this.swinging) {
			this.portableAttackPlaying = true;
			portableReset(event.getController());
			portablePlay(event.getController(), "animation.millipede.attacking", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		return PlayState.STOP;
	}
	private String portablePreviousProcedure = "empty";
	private PlayState procedurePredicate(AnimationState<MillipedeMarauderEntity> event) {
		String animation = this.animationprocedure;
		// With no procedure, the controller is reset so that a later request starts from the first
		// frame.
		if (animation.equals("empty")) {
			portablePreviousProcedure = "empty";
			portableReset(event.getController());
			return PlayState.STOP;
		}
		// A new name restarts the controller and plays the clip once in "DEFAULT" mode. A matching
		// name just continues.
		if (!animation.equals(portablePreviousProcedure)) {
			portableReset(event.getController());
			portablePlay(event.getController(), animation, "DEFAULT");
			portablePreviousProcedure = animation;
			return PlayState.CONTINUE;
		}
		if (portableFinished(event.getController())) {
			// On finishing, only the local field is set to "empty", which hands control back to
			// movementPredicate; the synced ANIMATION value is left as it was.
			this.animationprocedure = "empty";
			portablePreviousProcedure = "empty";
			portableReset(event.getController());
			return PlayState.STOP;
		}
		return PlayState.CONTINUE;
	}

	@Override
	protected void m_6153_() {
		// The counter is never reset here, so removal with reason KILLED happens on exactly the
		// 30th call.
		++this.f_20919_;
		if (this.f_20919_ == 30) {
			this.m_142687_(Entity.RemovalReason.KILLED);
		}
	}
	public String getSyncedAnimation() {
		return this.f_19804_.m_135370_(ANIMATION);
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		// In preview mode, no normal controller is registered. A static preview, configured with
		// "" or null, registers nothing.
		if (geckoPreviewActive()) {
			if (!geckoPreviewStatic()) {
				data.add(new AnimationController<>(this, "preview", 0,
						event -> event.setAndContinue(geckoPreviewOneShot
								? RawAnimation.begin().thenPlayAndHold(geckoPreviewAnimation)
								: RawAnimation.begin().thenLoop(geckoPreviewAnimation))));
			}
			return;
		}

		// All three controllers blend over 5 ticks and share the particle keyframe handler.
		data.add(new AnimationController<>(this, "movement", 5, this::movementPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new AnimationController<>(this, "attacking", 5, this::attackingPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new AnimationController<>(this, "procedure", 5, this::procedurePredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
	}

	/**
	 * Shared by all instances and thread-safe, so each unknown effect string is warned about only
	 * once per run.
	 */
	private static final Set<String> UNKNOWN_PARTICLE_EFFECTS = ConcurrentHashMap.newKeySet();

	private void spawnKeyframeParticle(ParticleKeyframeEvent<MillipedeMarauderEntity> event) {
		String effect = event.getKeyframeData().getEffect();
		ResourceLocation id = ResourceLocation.m_135820_(effect);
		// A null id, or one that does not resolve to a simple particle type, spawns nothing. Valid
		// particles appear at half the entity's height with zero velocity.
		if (id != null && BuiltInRegistries.f_257034_.m_7745_(id) instanceof SimpleParticleType particle) {
			m_9236_().m_7106_(particle, m_20185_(), m_20186_() + m_20206_() * 0.5D, m_20189_(), 0.0D, 0.0D, 0.0D);
		} else if (UNKNOWN_PARTICLE_EFFECTS.add(effect)) {
			LanvirelMod.LOGGER.warn("Particle keyframe effect \"{}\" in MillipedeMarauder animations is not a registered particle id, so nothing is spawned", effect);
		}
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}
	private long ultimateVisualYawTick = Long.MIN_VALUE;
	private float ultimateVisualYawPrevious;
	private float ultimateVisualYawCurrent;
	private LivingEntity lastDeadAttackTarget;
	private int deadAttackTargetTicks;

	/**
	 * Turns the visual yaw toward f_20883_ by at most 180/20 = 9 degrees per tick and interpolates
	 * within the tick. For example, with previous 0 and target 30, current becomes 9, and a
	 * partialTick of 0.5 returns 4.5.
	 */
	public float ultimateSampleVisualYaw(float partialTick, float bodyYaw) {
		// In any of these three states the sample is dropped and bodyYaw is returned as given. The
		// sentinel makes the next valid call start from bodyYaw again.
		if (!this.m_6084_() || this.m_5803_() || this.m_20159_()) {
			ultimateVisualYawTick = Long.MIN_VALUE;
			return bodyYaw;
		}
		if (!Float.isFinite(bodyYaw)) bodyYaw = 0.0F;
		long tick = this.f_19797_;
		long elapsed = tick - ultimateVisualYawTick;
		float turnSpeed = 180.0F;
		if (!Float.isFinite(turnSpeed) || turnSpeed <= 0.0F) turnSpeed = 180.0F;
		// On the first sample, or if the tick counter went backwards, the yaw starts from bodyYaw.
		// Every later tick starts from the previous tick's result, so elapsed is always treated as
		// one tick.
		if (ultimateVisualYawTick == Long.MIN_VALUE || elapsed < 0) {
			ultimateVisualYawPrevious = Mth.m_14177_(bodyYaw);
			elapsed = 1;
		} else if (elapsed > 0) {
			ultimateVisualYawPrevious = ultimateVisualYawCurrent;
			elapsed = 1;
		}
		if (ultimateVisualYawTick != tick) {
			float target = Float.isFinite(this.f_20883_) ? this.f_20883_ : bodyYaw;
			// The step limit is computed only once per tick. Repeat calls within the same tick
			// reuse ultimateVisualYawCurrent and only change the interpolation.
			float maximum = turnSpeed / 20.0F * elapsed;
			float delta = Mth.m_14177_(target - ultimateVisualYawPrevious);
			delta = Mth.m_14036_(delta, -maximum, maximum);
			ultimateVisualYawCurrent = Mth.m_14177_(ultimateVisualYawPrevious + delta);
			ultimateVisualYawTick = tick;
		}
		if (!Float.isFinite(partialTick)) partialTick = 0.0F;
		// partialTick is clamped to 0..1, so values outside that range never overshoot the current
		// tick's yaw.
		float yaw = ultimateVisualYawPrevious + Mth.m_14177_(ultimateVisualYawCurrent - ultimateVisualYawPrevious) * Mth.m_14036_(partialTick, 0.0F, 1.0F);
		return Mth.m_14177_(yaw);
	}

	private void clearInvalidAttackTarget() {
		LivingEntity target = this.m_5448_();
		// A player target in either the m_7500_ or m_5833_ state is dropped at once and the
		// counter is reset.
		if (target instanceof Player player && (player.m_7500_() || player.m_5833_())) {
			lastDeadAttackTarget = null;
			deadAttackTargetTicks = 0;
			this.m_6710_(null);
			return;
		}
		// A missing target, or one not in the m_21224_ state, resets the count.
		if (target == null || !target.m_21224_()) {
			lastDeadAttackTarget = null;
			deadAttackTargetTicks = 0;
			return;
		}
		// Counting restarts when the target in the m_21224_ state changes. The same target must
		// stay in that state for three calls in a row before it is cleared on the third call.
		if (target != lastDeadAttackTarget) {
			lastDeadAttackTarget = target;
			deadAttackTargetTicks = 0;
		}
		if (deadAttackTargetTicks < 3) {
			deadAttackTargetTicks++;
		}
		if (deadAttackTargetTicks >= 3) {
			this.m_6710_(null);
		}
	}
}
