/*
 * A hostile flying mob with GeckoLib animations. Its animation state comes from the shared string
 * animationprocedure. On the server, setAnimation writes the synced ANIMATION name and bumps
 * PORT_BUILTIN_SEQUENCE. On the client, the tick copies that name into animationprocedure whenever
 * the sequence changes. The "procedure" controller then plays the clip once and resets the field
 * to "empty", which hands control back to the "movement" controller, while the "attacking"
 * controller runs on its own swing latch. Preview mode is chosen when registerControllers runs, so
 * preview settings must be made before that call to change which controllers exist.
 */
package net.lanvirel.entity;

import javax.annotation.Nullable;

import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.procedures.ScorpioidCloneOnInitialEntitySpawnProcedure;
import net.lanvirel.procedures.ScorpioidCloneTickProcedure;
import net.lanvirel.procedures.ScorpioidKillProcedure;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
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
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.goal.BreathAirGoal;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.FollowMobGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.network.PlayMessages;
import net.minecraftforge.registries.ForgeRegistries;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

public class ScorpioidCloneEntity extends Monster implements GeckoPreviewEntity, GeoEntity, IdleAnimationAccess {

	/**
	 * Read only by the preview controller: true plays the clip and holds its last frame, false
	 * loops it.
	 */
	private boolean geckoPreviewOneShot;
	

	@Override
	public String geckoIdleAnimationName() {
		return "animation.bloodscorpion.idle";
	}

	@Override
	public void geckoSetPreviewOneShot(boolean once) {
		this.geckoPreviewOneShot = once;
	}


	/**
	 * Three states: null means no preview, "" means a static preview with no controllers, and any
	 * other string is the clip the preview plays.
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
		// A null argument still turns preview on. For example, geckoPreviewConfigure(null) stores
		// "", so geckoPreviewActive and geckoPreviewStatic both return true.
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
	 * ANIMATION carries the procedure clip name to clients and TEXTURE the texture name; both are
	 * also written to saved data.
	 */
	public final static EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.m_135353_(ScorpioidCloneEntity.class, EntityDataSerializers.f_135035_);
	public final static EntityDataAccessor<String> ANIMATION = SynchedEntityData.m_135353_(ScorpioidCloneEntity.class, EntityDataSerializers.f_135030_);
	public final static EntityDataAccessor<String> TEXTURE = SynchedEntityData.m_135353_(ScorpioidCloneEntity.class, EntityDataSerializers.f_135030_);
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	/**
	 * swinging and lastSwing form a latch in attackingPredicate that stays set for 7 world-time
	 * units after a swing is first seen.
	 */
	private boolean swinging;
	private boolean lastloop;
	private long lastSwing;
	/**
	 * The value "empty" means no procedure clip. movementPredicate animates only while it holds
	 * "empty", and procedurePredicate plays any other value once.
	 */
	public String animationprocedure = "empty";
	private String procedureControllerRequester = "";

	/**
	 * Movement is decided from the difference between the current coordinates and the stored
	 * f_19854_, f_19855_ and f_19856_ values, not from the reported flag.
	 */
	private boolean ultimateAnimationMoving(boolean reported) {


		double dx = this.m_20185_() - this.f_19854_;

		double dy = this.m_20186_() - this.f_19855_;

		double dz = this.m_20189_() - this.f_19856_;

		return ultimateActualMotion(reported, dx, dy, dz, false);

	}

	/**
	 * The test counts horizontal squared distance, plus dy² only when climbing. For example, dx =
	 * dz = 0.0008 gives 1.28e-6 and counts as moving, while 0.0005 each gives 5e-7 and does not.
	 * Any NaN or infinite component returns false.
	 */
	private static boolean ultimateActualMotion(boolean reported, double dx, double dy, double dz, boolean climbing) {

		return Double.isFinite(dx) && Double.isFinite(dy) && Double.isFinite(dz)

				&& dx * dx + dz * dz + (climbing ? dy * dy : 0) > 1.0E-6;

	}


	/**
	 * Client-side construction from a spawn packet reuses the registered entity type.
	 */
	public ScorpioidCloneEntity(PlayMessages.SpawnEntity packet, Level world) {
		this(LanvirelModEntities.SCORPIOID_CLONE.get(), world);
	}

	public ScorpioidCloneEntity(EntityType<ScorpioidCloneEntity> type, Level world) {
		super(type, world);
		f_21364_ = 0;
		m_21557_(false);
		m_274367_(0.6f);
		// A flying move control with a turn value of 10, matched by the FlyingPathNavigation built
		// in m_6037_.
		this.f_21342_ = new FlyingMoveControl(this, 10, true);
	}

	@Override
	protected void m_8097_() {
		super.m_8097_();
		this.f_19804_.m_135372_(SHOOT, false);
		this.f_19804_.m_135372_(ScorpioidCloneEntity.ANIMATION, "undefined");
		this.f_19804_.m_135372_(TEXTURE, "scorpioidbloodluster");


		// The sequence starts at 0, the same as the client's default portableBuiltinReceived. The
		// client therefore replays nothing until the server first calls setAnimation.
		this.f_19804_.m_135372_(ScorpioidCloneEntity.PORT_BUILTIN_SEQUENCE, 0);
	}

	public void setTexture(String texture) {
		this.f_19804_.m_135381_(ScorpioidCloneEntity.TEXTURE, texture);
	}

	public String getTexture() {
		return this.f_19804_.m_135370_(ScorpioidCloneEntity.TEXTURE);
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
		// Targets players; the two false flags are passed straight to NearestAttackableTargetGoal.
		this.f_21346_.m_25352_(1, new NearestAttackableTargetGoal<>(this, Player.class, false, false));
		this.f_21345_.m_25352_(2, new MeleeAttackGoal(this, 2.0D, false) {
			@Override
			protected double m_6639_(LivingEntity entity) {
				// Returns a fixed 12.25 whatever the target is.
				return 12.25;
			}
		});
		this.f_21345_.m_25352_(3, new BreathAirGoal(this));
		this.f_21345_.m_25352_(5, new FloatGoal(this));
		this.f_21345_.m_25352_(6, new FollowMobGoal(this, 1, (float) 50, (float) 50));
		this.f_21345_.m_25352_(7, new RandomStrollGoal(this, 1.5, 20) {
			@Override
			protected Vec3 m_7037_() {
				RandomSource random = ScorpioidCloneEntity.this.m_217043_();
				double dir_x = ScorpioidCloneEntity.this.m_20185_() + ((random.m_188501_() * 2 - 1) * 16);
				double dir_y = ScorpioidCloneEntity.this.m_20186_() + ((random.m_188501_() * 2 - 1) * 16);
				double dir_z = ScorpioidCloneEntity.this.m_20189_() + ((random.m_188501_() * 2 - 1) * 16);
				return new Vec3(dir_x, dir_y, dir_z);
			}
		});
		this.f_21345_.m_25352_(8, new LookAtPlayerGoal(this, Player.class, 100));
		this.f_21345_.m_25352_(9, new RandomLookAroundGoal(this));
	}

	public MobType m_6336_() {
		return MobType.f_21642_;
	}


	@Override
	public net.minecraft.sounds.SoundEvent m_7515_() {
		return (net.minecraft.sounds.SoundEvent) ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("lanvirel:flyingmoth1"));
	}


	@Override
	public SoundEvent m_5592_() {
		return (net.minecraft.sounds.SoundEvent) ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("lanvirel:creepy_arthropod"));
	}

	@Override
	public boolean m_142535_(float fallDistance, float multiplier, DamageSource source) {
		return false;
	}

	@Override
	public boolean m_6469_(DamageSource source, float amount) {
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
		if (source.m_276093_(DamageTypes.f_268493_))
			return false;
		if (source.m_276093_(DamageTypes.f_268641_))
			return false;
		return super.m_6469_(source, amount);
	}

	@Override
	public SpawnGroupData m_6518_(ServerLevelAccessor world, DifficultyInstance difficulty, MobSpawnType reason, @Nullable SpawnGroupData livingdata, @Nullable CompoundTag tag) {
		// Super runs first, so the spawn procedure sees a fully initialised mob, and super's group
		// data is returned unchanged.
		SpawnGroupData retval = super.m_6518_(world, difficulty, reason, livingdata, tag);
		ScorpioidCloneOnInitialEntitySpawnProcedure.execute(world, this.m_20185_(), this.m_20186_(), this.m_20189_(), this);
		return retval;
	}

	@Override
	public void m_7380_(CompoundTag compound) {
		super.m_7380_(compound);
		compound.m_128359_("Texture", this.getTexture());


		// Saves the synced ANIMATION value, not the local animationprocedure field.
		compound.m_128359_("AnimationProcedure", (String) this.f_19804_.m_135370_(ANIMATION));

	}

	@Override
	public void m_7378_(CompoundTag compound) {
		super.m_7378_(compound);
		// Each key is restored only if present, otherwise the defaults stay. Loading does not bump
		// PORT_BUILTIN_SEQUENCE, so clients will not replay a restored animation name.
		if (compound.m_128441_("Texture"))
			this.setTexture(compound.m_128461_("Texture"));
		if (compound.m_128441_("AnimationProcedure"))
			this.f_19804_.m_135381_(ANIMATION, compound.m_128461_("AnimationProcedure"));
	}

	@Override
	public void m_5993_(Entity entity, int looting, DamageSource source) {
		super.m_5993_(entity, looting, source);
		// Runs after super, passing the entity argument and this mob's position to
		// ScorpioidKillProcedure.
		ScorpioidKillProcedure.execute(this.m_9236_(), this.m_20185_(), this.m_20186_(), this.m_20189_(), entity);
	}

	@Override
	public void m_6075_() {
		// Серверная очистка недоступных целей (Creative/Spectator режим, мёртвые цели)
		if (!this.m_9236_().m_5776_()) {
			// Runs before super so that the rest of the tick sees an already cleared target.
			this.clearInvalidAttackTarget();
		}

		// 1. Базовый тик
		super.m_6075_();

		// 2. Клиентский блок: синхронизация анимаций
		if (this.m_9236_().m_5776_()) {
			// Picks up any new server request before the procedure controller next evaluates its
			// predicate.
			this.applyPortableControllerAnimations();
			this.applyPortableBuiltinAnimation();
		}

		// 3. Процедура тика
		ScorpioidCloneTickProcedure.execute(this.m_9236_(), this.m_20185_(), this.m_20186_(), this.m_20189_(), this);

		// 4. Обновление размеров хитбокса
		this.m_6210_();
	}

	@Override
	public EntityDimensions m_6972_(Pose pose) {
		EntityDimensions entitydimensions = super.m_6972_(pose);
		// A factor of 1 keeps super's dimensions as they are.
		return entitydimensions.m_20388_(1f);
	}

	@Override
	protected void m_7840_(double y, boolean onGroundIn, BlockState state, BlockPos pos) {
	}

	@Override
	public void m_20242_(boolean ignored) {
		// Гравитация всегда отключена
		super.m_20242_(true);
	}

	@Override
	public void m_8107_() {
		super.m_8107_();
		// Sets the flag again after the super step, which keeps it on whatever that step did.
		this.m_20242_(true);
	}

	public static void init() {
	}

	public static AttributeSupplier.Builder createAttributes() {
		AttributeSupplier.Builder builder = Mob.m_21552_();
		builder = builder.m_22268_(Attributes.f_22279_, 0.3);
		builder = builder.m_22268_(Attributes.f_22276_, 60);
		builder = builder.m_22268_(Attributes.f_22284_, 2);
		builder = builder.m_22268_(Attributes.f_22281_, 10);
		builder = builder.m_22268_(Attributes.f_22277_, 130);
		builder = builder.m_22268_(Attributes.f_22278_, 100);
			builder = builder.m_22268_(Attributes.f_22280_, 0.3);
		return builder;
	}

	// controller name that last set the procedure animation
	private String portableProcedureOwner = "";

	/**
	 * Clients react to a change in this counter, not to its value. That is how a repeated request
	 * for the same clip name can still restart playback.
	 */
	private static final net.minecraft.network.syncher.EntityDataAccessor<Integer> PORT_BUILTIN_SEQUENCE
			= net.minecraft.network.syncher.SynchedEntityData.m_135353_(ScorpioidCloneEntity.class, net.minecraft.network.syncher.EntityDataSerializers.f_135028_);

	// last synced sequence value applied on the client
	private int portableBuiltinReceived;
	/**
	 * Integer.MIN_VALUE marks that setAnimation has never been called on this instance.
	 */
	private int portableBuiltinLastRequest = Integer.MIN_VALUE;

	public void applyPortableBuiltinAnimation() {
		int seq = this.f_19804_.m_135370_(PORT_BUILTIN_SEQUENCE);
		// For example, two server requests for "roar" several ticks apart give sequence values 1
		// and 2, so the client restarts "roar" each time.
		if (seq != this.portableBuiltinReceived) {
			this.portableBuiltinReceived = seq;
			this.animationprocedure = this.f_19804_.m_135370_(ANIMATION);
			// restart the procedure controller even if the same animation is requested again
			this.portablePreviousProcedure = "empty";
		}
	}

	// server-side helper: sets the builtin animation and replicates it to the client via the synced int
	public void setAnimation(String value) {
		// The owner is cleared first. setControllerAnimation therefore has to record its slot
		// after this call returns.
		this.portableProcedureOwner = "";
		if (value == null || value.isBlank() || value.equals("undefined")) value = "empty";
		// repeated requests on consecutive ticks don't restart the animation
		if (value.equals(this.animationprocedure) && this.portableBuiltinLastRequest != Integer.MIN_VALUE
				&& this.f_19797_ - this.portableBuiltinLastRequest <= 1) {
			this.portableBuiltinLastRequest = this.f_19797_;
			return;
		}
		this.portableBuiltinLastRequest = this.f_19797_;
		this.animationprocedure = value;
		this.portablePreviousProcedure = "empty";
		// The name is written before the counter, so a client that sees the new sequence also
		// reads the new name.
		this.f_19804_.m_135381_(ANIMATION, value);
		this.f_19804_.m_135381_(PORT_BUILTIN_SEQUENCE, this.f_19804_.m_135370_(PORT_BUILTIN_SEQUENCE) + 1);
	}

	private void applyPortableControllerAnimations() {
	}

	// named-controller API: every controller name maps onto the single procedure slot
	public void setControllerAnimation(String controllerName, String value) {
		if (value == null || value.isBlank()) value = "empty";
		String slot = controllerName == null ? "" : controllerName;
		switch (slot) {
			default -> {
				// a named "empty" request only clears the slot when that name owns it
				if ("empty".equals(value) && !slot.isBlank() && !slot.equals(this.portableProcedureOwner))
					return;
				this.setAnimation(value);
				this.portableProcedureOwner = slot;
			}
		}
	}
	public String getControllerAnimation(String controllerName) {
		// Every controller name, and null, returns the same shared value.
		if (controllerName == null) return this.animationprocedure;
		switch (controllerName) {
			default -> { return this.animationprocedure; }
		}
	}

	private static boolean portableFinished(AnimationController<?> controller) {
		return controller.hasAnimationFinished();
	}

	private static void portableReset(AnimationController<?> controller) {
		controller.stop();
		// Stopping and forcing a reset lets the next setAnimation begin from the first frame.
		controller.forceAnimationReset();
	}
	private void portablePlay(AnimationController<?> controller, String animation, String loop) {
		// Any loop string other than LOOP, HOLD or DEFAULT falls to PLAY_ONCE. "PLAY_ONCE", as
		// passed by the predicates, takes this default branch.
		software.bernie.geckolib.core.animation.RawAnimation raw = switch (loop) {
			case "LOOP" -> software.bernie.geckolib.core.animation.RawAnimation.begin().thenLoop(animation);
			case "HOLD" -> software.bernie.geckolib.core.animation.RawAnimation.begin().thenPlayAndHold(animation);
			case "DEFAULT" -> software.bernie.geckolib.core.animation.RawAnimation.begin().thenPlay(animation);
			default -> software.bernie.geckolib.core.animation.RawAnimation.begin().then(animation, software.bernie.geckolib.core.animation.Animation.LoopType.PLAY_ONCE);
		};
		controller.setAnimation(raw);
	}

	private PlayState movementPredicate(AnimationState<ScorpioidCloneEntity> event) {
		// Returns STOP while a procedure clip is set, leaving that clip to the procedure
		// controller.
		if (this.animationprocedure.equals("empty")) {
			// Checks run in order and the first true one wins: m_21224_, m_6144_, m_20142_, then
			// m_5912_ together with real movement, and finally the looping idle clip.
			if (this.m_21224_()) {
				this.portablePlay(event.getController(), "animation.bloodscorpion.idle", "PLAY_ONCE");
				return PlayState.CONTINUE;
			}	if(this.m_6144_()){
				this.portablePlay(event.getController(), "animation.bloodscorpion.ground", "LOOP");
				return PlayState.CONTINUE;
			}	if(this.m_20142_()){
				this.portablePlay(event.getController(), "animation.bloodscorpion.crawl", "LOOP");
				return PlayState.CONTINUE;
			}			if (this.m_5912_() && this.ultimateAnimationMoving(event.isMoving())) {
				this.portablePlay(event.getController(), "animation.bloodscorpion.chase", "LOOP");
				return PlayState.CONTINUE;
			}
			this.portablePlay(event.getController(), "animation.bloodscorpion.idle", "LOOP");
			return PlayState.CONTINUE;
		}
		return PlayState.STOP;
	}
	private boolean portableAttackPlaying;
	private PlayState attackingPredicate(AnimationState<ScorpioidCloneEntity> event) {
		// The latch turns on when m_21324_ is positive and turns off 7 units of m_46467_ later.
		// For example, a swing seen at 200 stays latched until 207.
		double d1 = this.m_21324_(event.getPartialTick());
		if (d1 > 0 && !this.swinging) {
			this.swinging = true;
			this.lastSwing = this.m_9236_().m_46467_();
		}
		if (this.swinging && this.lastSwing + 7L <= this.m_9236_().m_46467_()) {
			this.swinging = false;
		}
		// Once started, the attack clip runs to the end even after the latch expires.
		if (this.portableAttackPlaying && !portableFinished(event.getController()))
			return PlayState.CONTINUE;
		if (this.portableAttackPlaying) {
			this.portableAttackPlaying = false;
			portableReset(event.getController());
		}
		// If the latch is still set when a clip finishes, the attack clip starts over.
		if (this.swinging) {
			this.portableAttackPlaying = true;
			portableReset(event.getController());
			this.portablePlay(event.getController(), "animation.bloodscorpion.attack", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		return PlayState.STOP;
	}

	/**
	 * Holds the clip the procedure controller last started, so the predicate can tell a new
	 * request from one already playing.
	 */
	private String portablePreviousProcedure = "empty";
	/**
	 * The predicate handles three cases: "empty" stops and resets the controller, a changed name
	 * restarts it in DEFAULT mode, and a finished clip sets animationprocedure back to "empty".
	 * That last change is local only and lets movementPredicate take over on the next evaluation.
	 */
	private PlayState procedurePredicate(AnimationState<ScorpioidCloneEntity> event) {
		String portableAnimation = this.animationprocedure;
		if (portableAnimation.equals("empty")) {
			this.portablePreviousProcedure = "empty";
			portableReset(event.getController());
			return PlayState.STOP;
		}
		if (!portableAnimation.equals(this.portablePreviousProcedure)) {
			portableReset(event.getController());
			this.portablePlay(event.getController(), portableAnimation, "DEFAULT");
			this.portablePreviousProcedure = portableAnimation;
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
	protected void m_6153_() {
		// The == test fires once: removal with KILLED happens on the call that brings f_20919_ to
		// exactly 30.
		++this.f_20919_;
		if (this.f_20919_ == 30) {
			this.m_142687_(net.minecraft.world.entity.Entity.RemovalReason.KILLED);
		}
	}

	/**
	 * On a client this can differ from animationprocedure, because procedurePredicate clears only
	 * the local field.
	 */
	public String getSyncedAnimation() {
		return this.f_19804_.m_135370_(ANIMATION);
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		// Gecko previews play one fixed clip, optionally looping (default) or playing once and holding.
		// Static-pose entities configure no animation at all, so no controllers are registered and they stay idle.
		if (this.geckoPreviewActive()) {
			if (!this.geckoPreviewStatic()) {
				data.add(new AnimationController<>(this, "preview", 0, event -> event.setAndContinue(this.geckoPreviewOneShot
						? software.bernie.geckolib.core.animation.RawAnimation.begin().thenPlayAndHold(this.geckoPreviewAnimation)
						: software.bernie.geckolib.core.animation.RawAnimation.begin().thenLoop(this.geckoPreviewAnimation))));
			}
		} else {
			// The three gameplay controllers each use a transition length of 5 and share one
			// particle keyframe handler.
			data.add(new AnimationController<>(this, "movement", 5, y -> movementPredicate
					((AnimationState<ScorpioidCloneEntity>) y)).setParticleKeyframeHandler(this::spawnKeyframeParticle));
			data.add(new AnimationController<>(this, "attacking", 5, y -> attackingPredicate
					((AnimationState<ScorpioidCloneEntity>) y)).setParticleKeyframeHandler(this::spawnKeyframeParticle));
			data.add(new AnimationController<>(this, "procedure", 5, y -> procedurePredicate
					((AnimationState<ScorpioidCloneEntity>) y)).setParticleKeyframeHandler(this::spawnKeyframeParticle));
		}
	}
	// dedupe unregistered effect ids so a bad keyframe warns once instead of every animation tick
	private static final java.util.Set<String> UNKNOWN_PARTICLE_EFFECTS = java.util.concurrent.ConcurrentHashMap.newKeySet();

	/**
	 * If the effect string resolves in the particle registry to a SimpleParticleType, one particle
	 * spawns at half height with zero velocity. Any other result takes the logging branch, and the
	 * static set is shared by all instances, so each distinct string is logged once per run.
	 */
	private void spawnKeyframeParticle(software.bernie.geckolib.core.keyframe.event.ParticleKeyframeEvent<ScorpioidCloneEntity> event) {
		String effect = event.getKeyframeData().getEffect();
		net.minecraft.resources.ResourceLocation id = net.minecraft.resources.ResourceLocation.m_135820_(effect);
		if (id != null && net.minecraft.core.registries.BuiltInRegistries.f_257034_.m_7745_(id)
				instanceof net.minecraft.core.particles.SimpleParticleType type) {
			// point particle at the middle of the body
			this.m_9236_().m_7106_(type, this.m_20185_(), this.m_20186_() + this.m_20206_() * 0.5, this.m_20189_(), 0, 0, 0);
		} else if (UNKNOWN_PARTICLE_EFFECTS.add(effect)) {
			net.lanvirel.LanvirelMod.LOGGER.warn("Particle keyframe effect \"{}\" in ScorpioidClone animations is not a registered particle id, so nothing is spawned", effect);
		}
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}



	/**
	 * Together with deadAttackTargetTicks, this tracks how many consecutive server ticks the
	 * current target has been dead.
	 */
	private LivingEntity lastDeadAttackTarget;
	private int deadAttackTargetTicks;

	private void clearInvalidAttackTarget() {
		LivingEntity target = this.m_5448_();
		// Creative or spectator player targets are dropped at once, and the dead-target tracking
		// resets.
		if (target instanceof Player player && (player.m_7500_() || player.m_5833_())) {
			this.lastDeadAttackTarget = null;
			this.deadAttackTargetTicks = 0;
			this.m_6710_(null);
			return;
		}
		if (target != null && target.m_21224_()) {
			// Trace: the first tick a target is found dead resets the count and raises it to 1,
			// then 2 on the next tick, and on the third tick it reaches 3 and the target is
			// cleared. A different dead target restarts the count.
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
		// A live or missing target resets the tracking, so only an unbroken run of dead ticks
		// counts.
		this.lastDeadAttackTarget = null;
		this.deadAttackTargetTicks = 0;
	}



}
