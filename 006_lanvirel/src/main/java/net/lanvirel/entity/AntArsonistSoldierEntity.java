/*
 * A tamable, rideable melee mob whose looks are driven by three GeckoLib controllers and by synced
 * data carrying an animation name, a texture, a model profile and a glow override. On the server,
 * setAnimation stores an animation name and bumps a sequence counter; each client tick
 * applyPortableBuiltinAnimation copies the name into animationprocedure when the counter changes,
 * procedurePredicate plays it once and then sets it back to "empty", and only then does
 * movementPredicate resume. The model profile remaps animation and texture names, and profileGuard
 * clears controllers whenever it changes. Targeting overrides stop a tamed mob from fighting its
 * owner or the owner's other pets, and the tick drops some player targets and any target that
 * stays dead.
 */
package net.lanvirel.entity;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.lanvirel.LanvirelMod;
import net.lanvirel.client.animation.MovementSpeedController;
import net.lanvirel.client.animation.TotalAnimationController;
import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.procedures.AntArsonistSoldierEntityIsHurtProcedure;
import net.lanvirel.procedures.AntArsonistSoldierOnEntityTickUpdateProcedure;
import net.lanvirel.procedures.SoldierSpawnProcedure;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.MoveBackToVillageGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomSwimmingGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.goal.target.OwnerHurtByTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.DungeonHooks;
import net.minecraftforge.event.ForgeEventFactory;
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

public class AntArsonistSoldierEntity extends TamableAnimal implements GeckoPreviewEntity, GeoEntity, DynamicGlowAccess, ModelProfileAccess, MovementAnimationAccess, IdleAnimationAccess {
	@Override
	public String geckoIdleAnimationName() {
		// Routed through profileAnimation, so the reskin profile gets its own idle clip rather
		// than the base one.
		return profileAnimation("animation.antgiant.idle");
	}

	/**
	 * Read by the preview controller in registerControllers: true plays the preview clip once and
	 * holds the last frame, false loops it.
	 */
	private boolean geckoPreviewOneShot;

	@Override
	public void geckoSetPreviewOneShot(boolean oneShot) {
		this.geckoPreviewOneShot = oneShot;
	}

	/**
	 * Three states: null means no preview, "" means a preview with no controllers (a static pose),
	 * and any other value is the raw clip name the preview plays.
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
	public void geckoPreviewConfigure(String animationName) {
		// Null is stored as "", so configuring with null still turns preview on, but as a static
		// pose.
		this.geckoPreviewAnimation = animationName == null ? "" : animationName;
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
	 * Each of these keys gets its default in the synced-data setup override below, because reading
	 * a key that was never defined there fails at runtime.
	 */
	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.m_135353_(AntArsonistSoldierEntity.class, EntityDataSerializers.f_135035_);
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.m_135353_(AntArsonistSoldierEntity.class, EntityDataSerializers.f_135030_);
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.m_135353_(AntArsonistSoldierEntity.class, EntityDataSerializers.f_135030_);
	public static final EntityDataAccessor<Boolean> DATA_larvae = SynchedEntityData.m_135353_(AntArsonistSoldierEntity.class, EntityDataSerializers.f_135035_);
	public static final EntityDataAccessor<Boolean> DATA_patreon_reskin = SynchedEntityData.m_135353_(AntArsonistSoldierEntity.class, EntityDataSerializers.f_135035_);
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	/**
	 * swinging and lastSwing belong to attackingPredicate: swinging marks a swing seen within the
	 * last 7 game-time ticks.
	 */
	private boolean swinging;
	private boolean lastloop;
	private long lastSwing;
	/**
	 * Client-side name of the one-shot procedure animation; "empty" means none is running and lets
	 * movementPredicate play again.
	 */
	public String animationprocedure = "empty";
	private String procedureControllerRequester = "";

	/**
	 * Compares the current position with the previous-tick fields, so the result reflects real
	 * movement this tick, horizontal only.
	 */
	private boolean ultimateAnimationMoving(boolean geckoWalking) {
		return ultimateActualMotion(geckoWalking, this.m_20185_() - this.f_19854_, this.m_20186_() - this.f_19855_, this.m_20189_() - this.f_19856_, false);
	}

	/**
	 * A non-finite delta counts as no movement. The threshold is a squared distance: a 0.002 block
	 * x step gives 4.0E-6 and counts as moving, while 0.0005 gives 2.5E-7 and does not.
	 */
	private static boolean ultimateActualMotion(boolean geckoWalking, double dx, double dy, double dz, boolean includeVertical) {
		boolean positionChanged = Double.isFinite(dx) && Double.isFinite(dy) && Double.isFinite(dz)
				&& dx * dx + dz * dz + (includeVertical ? dy * dy : 0.0) > 1.0E-6;
		return positionChanged;
	}

	/**
	 * Client-side constructor used with Forge spawn messages; it ignores the packet's contents and
	 * builds the entity from the registered type.
	 */
	public AntArsonistSoldierEntity(PlayMessages.SpawnEntity packet, Level world) {
		this(LanvirelModEntities.ANT_ARSONIST_SOLDIER.get(), world);
	}

	public AntArsonistSoldierEntity(EntityType<AntArsonistSoldierEntity> type, Level world) {
		super(type, world);
		f_21364_ = 3;
		m_21557_(false);
		m_274367_(0.6f);
	}

	@Override
	protected void m_8097_() {
		super.m_8097_();
		this.f_19804_.m_135372_(PORT_BUILTIN_SEQUENCE, 0);
		this.f_19804_.m_135372_(SHOOT, false);
		this.f_19804_.m_135372_(MODEL_PROFILE, "");
		this.f_19804_.m_135372_(DYNAMIC_GLOW, "");
		this.f_19804_.m_135372_(ANIMATION, "undefined");
		this.f_19804_.m_135372_(TEXTURE, "antsoldier");
		this.f_19804_.m_135372_(DATA_larvae, false);
		this.f_19804_.m_135372_(DATA_patreon_reskin, false);
	}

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
	protected void m_8099_() {
		super.m_8099_();
		this.f_21346_.m_25352_(1, new OwnerHurtByTargetGoal(this));
		this.f_21346_.m_25352_(2, (new HurtByTargetGoal(this)).m_26044_());
		this.f_21346_.m_25352_(3, new NearestAttackableTargetGoal<>(this, Monster.class, false, false));
		this.f_21345_.m_25352_(4, new MeleeAttackGoal(this, 1.8, false) {
			@Override
			protected double m_6639_(LivingEntity entity) {
				return 16.0;
			}
		});
		this.f_21345_.m_25352_(5, new MoveBackToVillageGoal(this, 0.6, false));
		this.f_21345_.m_25352_(6, new WaterAvoidingRandomStrollGoal(this, 2));
		this.f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
		this.f_21345_.m_25352_(8, new RandomSwimmingGoal(this, 1, 40));
		this.f_21345_.m_25352_(9, new FloatGoal(this));
	}

	@Override
	public MobType m_6336_() {
		return MobType.f_21642_;
	}

	@Override
	public double m_6048_() {
		return super.m_6048_() + -0.1;
	}

	@Override
	public SoundEvent m_7515_() {
		// Both sounds are looked up in the Forge registry by id on every call rather than cached.
		return ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("lanvirel:creepy_arthropod"));
	}

	@Override
	public SoundEvent m_5592_() {
		return ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.generic.death"));
	}

	@Override
	public boolean m_6469_(DamageSource damagesource, float amount) {
		AntArsonistSoldierEntityIsHurtProcedure.execute(this.m_9236_(), this);
		if (damagesource.m_276093_(DamageTypes.f_268631_))
			return false;
		if (damagesource.m_276093_(DamageTypes.f_268671_))
			return false;
		if (damagesource.m_276093_(DamageTypes.f_268585_))
			return false;
		return super.m_6469_(damagesource, amount);
	}

	@Override
	public SpawnGroupData m_6518_(ServerLevelAccessor world, DifficultyInstance difficulty, MobSpawnType reason, @Nullable SpawnGroupData livingdata, @Nullable CompoundTag tag) {
		SpawnGroupData retval = super.m_6518_(world, difficulty, reason, livingdata, tag);
		SoldierSpawnProcedure.execute(world, this.m_20185_(), this.m_20186_(), this.m_20189_(), this);
		return retval;
	}

	@Override
	public void m_7380_(CompoundTag compound) {
		super.m_7380_(compound);
		compound.m_128359_("ModelProfile", this.getModelProfile());
		compound.m_128359_("GlowTextureOverride", this.getGlowTexture());
		compound.m_128359_("Texture", this.getTexture());
		compound.m_128379_("Datalarvae", this.f_19804_.m_135370_(DATA_larvae));
		compound.m_128379_("Datapatreon_reskin", this.f_19804_.m_135370_(DATA_patreon_reskin));
		compound.m_128359_("AnimationProcedure", this.f_19804_.m_135370_(ANIMATION));
	}

	@Override
	public void m_7378_(CompoundTag compound) {
		super.m_7378_(compound);
		this.setModelProfile(compound.m_128461_("ModelProfile"));
		this.setGlowTexture(compound.m_128461_("GlowTextureOverride"));
		if (compound.m_128441_("Texture"))
			this.setTexture(compound.m_128461_("Texture"));
		if (compound.m_128441_("AnimationProcedure"))
			this.f_19804_.m_135381_(ANIMATION, compound.m_128461_("AnimationProcedure"));
		if (compound.m_128441_("Datalarvae"))
			this.f_19804_.m_135381_(DATA_larvae, compound.m_128471_("Datalarvae"));
		if (compound.m_128441_("Datapatreon_reskin"))
			this.f_19804_.m_135381_(DATA_patreon_reskin, compound.m_128471_("Datapatreon_reskin"));
	}

	@Override
	public InteractionResult m_6071_(Player sourceentity, InteractionHand hand) {
		ItemStack itemstack = sourceentity.m_21120_(hand);
		InteractionResult retval = InteractionResult.m_19078_(this.m_9236_().m_5776_());
		Item item = itemstack.m_41720_();
		if (itemstack.m_41720_() instanceof SpawnEggItem) {
			retval = super.m_6071_(sourceentity, hand);
		} else if (this.m_9236_().m_5776_()) {
			retval = (this.m_21824_() && this.m_21830_(sourceentity) || this.m_6898_(itemstack)) ? InteractionResult.m_19078_(this.m_9236_().m_5776_()) : InteractionResult.PASS;
		} else {
			if (this.m_21824_()) {
				if (this.m_21830_(sourceentity)) {
					// Items with food properties heal by the number read from those properties;
					// other accepted items heal a flat 4.
					if (item.m_41472_() && this.m_6898_(itemstack) && this.m_21223_() < this.m_21233_()) {
						this.m_142075_(sourceentity, hand, itemstack);
						this.m_5634_((float) item.m_41473_().m_38744_());
						retval = InteractionResult.m_19078_(this.m_9236_().m_5776_());
					} else if (this.m_6898_(itemstack) && this.m_21223_() < this.m_21233_()) {
						this.m_142075_(sourceentity, hand, itemstack);
						this.m_5634_(4);
						retval = InteractionResult.m_19078_(this.m_9236_().m_5776_());
					} else {
						retval = super.m_6071_(sourceentity, hand);
					}
				}
			} else if (this.m_6898_(itemstack)) {
				this.m_142075_(sourceentity, hand, itemstack);
				// Taming needs both a 1 in 3 roll and a false from Forge's tame event, which
				// returns true when a listener cancels it.
				if (this.f_19796_.m_188503_(3) == 0 && !ForgeEventFactory.onAnimalTame(this, sourceentity)) {
					this.m_21828_(sourceentity);
					this.m_9236_().m_7605_(this, (byte) 7);
				} else {
					this.m_9236_().m_7605_(this, (byte) 6);
				}
				// Called on both outcomes, so a failed taming attempt still goes through this
				// step.
				this.m_21530_();
				retval = InteractionResult.m_19078_(this.m_9236_().m_5776_());
			} else {
				// Anything else goes to the inherited handling, and m_21530_ runs only when that
				// handling reports SUCCESS or CONSUME.
				retval = super.m_6071_(sourceentity, hand);
				if (retval == InteractionResult.SUCCESS || retval == InteractionResult.CONSUME) {
					this.m_21530_();
				}
			}
		}
		sourceentity.m_20329_(this);
		return retval;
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
		AntArsonistSoldierOnEntityTickUpdateProcedure.execute(this.m_9236_(), this.m_20185_(), this.m_20186_(), this.m_20189_(), this);
		this.m_6210_();
	}

	@Override
	public EntityDimensions m_6972_(Pose p_33597_) {
		return super.m_6972_(p_33597_).m_20388_(1.2f);
	}

	/**
	 * The partner is ignored; the offspring is a fresh entity of this type, set up with reason
	 * BREEDING, so the spawn procedure runs for it too.
	 */
	public AgeableMob m_142606_(ServerLevel serverWorld, AgeableMob ageable) {
		AntArsonistSoldierEntity retval = LanvirelModEntities.ANT_ARSONIST_SOLDIER.get().m_20615_(serverWorld);
		retval.m_6518_(serverWorld, serverWorld.m_6436_(retval.m_20183_()), MobSpawnType.BREEDING, null, null);
		return retval;
	}

	public boolean m_6898_(ItemStack stack) {
		return List.of().contains(stack.m_41720_());
	}

	@Override
	public LivingEntity m_6688_() {
		// A player passenger takes control; with any other passenger, or none, the inherited
		// result is used.
		return m_146895_() instanceof Player player ? player : super.m_6688_();
	}

	@Override
	protected void m_274498_(Player controller, Vec3 input) {
		super.m_274498_(controller, input);
		this.m_19915_(controller.m_146908_(), controller.m_146909_() * 0.5f);
		this.f_20883_ = this.m_146908_();
		this.f_20885_ = this.f_20883_;
		this.f_19859_ = this.f_20883_;
	}

	@Override
	protected Vec3 m_274312_(Player controller, Vec3 selfInput) {
		return new Vec3(controller.f_20900_, 0, controller.f_20902_);
	}

	@Override
	protected float m_245547_(Player controller) {
		return (float) (this.m_21133_(Attributes.f_22279_));
	}

	@Override
	public void m_8107_() {
		super.m_8107_();
		this.m_21203_();
	}

	public static void init() {
		// Adds this type to Forge's dungeon spawner mob list with weight 180.
		DungeonHooks.addDungeonMob(LanvirelModEntities.ANT_ARSONIST_SOLDIER.get(), 180);
	}

	public static AttributeSupplier.Builder createAttributes() {
		AttributeSupplier.Builder builder = Mob.m_21552_();
		builder = builder.m_22268_(Attributes.f_22279_, 0.22);
		builder = builder.m_22268_(Attributes.f_22276_, 100);
		builder = builder.m_22268_(Attributes.f_22284_, 6);
		builder = builder.m_22268_(Attributes.f_22281_, 10);
		builder = builder.m_22268_(Attributes.f_22277_, 60);
		builder = builder.m_22268_(Attributes.f_22278_, 0.5);
		builder = builder.m_22268_(Attributes.f_22282_, 0.2);
		return builder;
	}

	/**
	 * Name of the controller that last set the animation through setControllerAnimation;
	 * setAnimation clears it.
	 */
	private String portableProcedureOwner = "";

	/**
	 * Incremented on every accepted setAnimation; clients only compare it for inequality, so
	 * wrapping past Integer.MAX_VALUE still reads as a change.
	 */
	private static final EntityDataAccessor<Integer> PORT_BUILTIN_SEQUENCE = SynchedEntityData.m_135353_(AntArsonistSoldierEntity.class, EntityDataSerializers.f_135028_);
	private int portableBuiltinReceived;
	/**
	 * Integer.MIN_VALUE means no animation has been requested yet, which turns off the repeat
	 * check in setAnimation.
	 */
	private int portableBuiltinLastRequest = Integer.MIN_VALUE;
	/**
	 * Set by movementPredicate and read by getBoneResetTime, so both use the longer blend only
	 * while idle with a rider.
	 */
	private boolean ultimateMountedIdle;
	private boolean portableAttackPlaying;

	/**
	 * Example: the server plays "x" twice and the counter goes from 4 to 5; the client sees 5
	 * differ from 4, copies "x" again and clears portablePreviousProcedure, so procedurePredicate
	 * restarts the clip.
	 */
	public void applyPortableBuiltinAnimation() {
		int sequence = this.f_19804_.m_135370_(PORT_BUILTIN_SEQUENCE);
		if (sequence != portableBuiltinReceived) {
			portableBuiltinReceived = sequence;
			this.animationprocedure = this.f_19804_.m_135370_(ANIMATION);
			portablePreviousProcedure = "empty";
		}
	}

	public void setAnimation(String animation) {
		this.portableProcedureOwner = "";
		if (animation == null || animation.isBlank() || animation.equals("undefined"))
			animation = "empty";
		// Example: requesting "x" at tick 100 and again at 101 only moves the request tick to 101,
		// so a request sent every tick keeps a single playback alive; requesting "x" again at tick
		// 103 restarts it and bumps the sequence.
		if (animation.equals(this.animationprocedure)
				&& portableBuiltinLastRequest != Integer.MIN_VALUE
				&& this.f_19797_ - portableBuiltinLastRequest <= 1) {
			// Repeating the current animation on consecutive ticks only refreshes the request tick.
			portableBuiltinLastRequest = this.f_19797_;
			return;
		}
		portableBuiltinLastRequest = this.f_19797_;
		this.animationprocedure = animation;
		// Bumping the sequence lets clients restart the animation even when its name is unchanged.
		portablePreviousProcedure = "empty";
		this.f_19804_.m_135381_(ANIMATION, animation);
		this.f_19804_.m_135381_(PORT_BUILTIN_SEQUENCE, this.f_19804_.m_135370_(PORT_BUILTIN_SEQUENCE) + 1);
	}

	private void applyPortableControllerAnimations() {
	}

	/**
	 * Every controller name falls into the default branch. An "empty" request from a named
	 * controller that does not own the current animation is ignored, so it cannot stop another
	 * controller's clip; a null or blank controller can always clear. Example: "a" plays "x", then
	 * "b" sends "empty" and nothing happens.
	 */
	public void setControllerAnimation(String controller, String animation) {
		if (animation == null || animation.isBlank())
			animation = "empty";
		String normalized = controller == null ? "" : controller;
		switch (normalized) {
			default -> {
				if ("empty".equals(animation) && !normalized.isBlank() && !normalized.equals(this.portableProcedureOwner))
					return;
				setAnimation(animation);
				this.portableProcedureOwner = normalized;
			}
		}
	}

	/**
	 * Every controller name, including null, gets the same shared procedure animation.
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
	 * Stopping and then forcing a reset makes the next setAnimation start from its first frame,
	 * even if the name is unchanged.
	 */
	private static void portableReset(AnimationController<?> controller) {
		controller.stop();
		controller.forceAnimationReset();
	}

	/**
	 * The animation name is always passed through profileAnimation here. "LOOP", "HOLD" and
	 * "DEFAULT" choose the matching GeckoLib playback; any other mode string, such as "PLAY_ONCE",
	 * plays the clip once.
	 */
	private void portablePlay(AnimationController<?> controller, String animation, String loopMode) {
		RawAnimation playback = switch (loopMode) {
			case "LOOP" -> RawAnimation.begin().thenLoop(profileAnimation(animation));
			case "HOLD" -> RawAnimation.begin().thenPlayAndHold(profileAnimation(animation));
			case "DEFAULT" -> RawAnimation.begin().thenPlay(profileAnimation(animation));
			default -> RawAnimation.begin().then(profileAnimation(animation), Animation.LoopType.PLAY_ONCE);
		};
		controller.setAnimation(playback);
	}

	/**
	 * 24 ticks while idle with a rider, 1 tick otherwise.
	 */
	@Override
	public double getBoneResetTime() {
		// Idle while carrying a rider blends bones back over a longer time.
		return ultimateMountedIdle && this.m_20160_()
				? Math.max(24, 1)
				: 1.0;
	}

	/**
	 * A running procedure animation stops this controller. Otherwise the first match wins: death
	 * once if m_21224_, scurrying if m_20072_, the larvae clip if m_20142_ holds without a player
	 * rider, scurrying while moving horizontally, and otherwise idle. Idle with any rider uses a
	 * 24-tick transition.
	 */
	private PlayState movementPredicate(AnimationState<AntArsonistSoldierEntity> event) {
		event.getController().transitionLength(1);
		ultimateMountedIdle = false;
		profileGuard(event.getController());
		if (!this.animationprocedure.equals("empty"))
			return PlayState.STOP;
		if (this.m_21224_()) {
			portablePlay(event.getController(), "animation.antgiant.death", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		if (this.m_20072_()) {
			portablePlay(event.getController(), "animation.antgiant.scurrying", "LOOP");
			return PlayState.CONTINUE;
		}
		if (this.m_20142_() && !(this.m_146895_() instanceof Player)) {
			portablePlay(event.getController(), "animation.antgiant.larvae", "LOOP");
			return PlayState.CONTINUE;
		}
		if (ultimateAnimationMoving(event.isMoving())) {
			portablePlay(event.getController(), "animation.antgiant.scurrying", "LOOP");
			return PlayState.CONTINUE;
		}
		ultimateMountedIdle = this.m_20160_();
		if (ultimateMountedIdle)
			event.getController().transitionLength(Math.max(24, 1));
		portablePlay(event.getController(), "animation.antgiant.idle", "LOOP");
		return PlayState.CONTINUE;
	}

	/**
	 * Example: a swing seen at game time 1000 keeps swinging true until time 1007. A started
	 * attack clip is never cut short; only once it finishes is the controller reset, and a swing
	 * still active then starts a new clip.
	 */
	private PlayState attackingPredicate(AnimationState<AntArsonistSoldierEntity> event) {
		profileGuard(event.getController());
		if (this.m_21324_(event.getPartialTick()) > 0f && !this.swinging) {
			this.swinging = true;
			this.lastSwing = this.m_9236_().m_46467_();
		}
		if (this.swinging && this.lastSwing + 7L <= this.m_9236_().m_46467_()) {
			this.swinging = false;
		}
		if (this.portableAttackPlaying && !portableFinished(event.getController()))
			return PlayState.CONTINUE;
		if (this.portableAttackPlaying) {
			this.portableAttackPlaying = false;
			portableReset(event.getController());
		}
		if (this.swinging) {
			this.portableAttackPlaying = true;
			portableReset(event.getController());
			portablePlay(event.getController(), "animation.antgiant.attack", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		return PlayState.STOP;
	}

	/**
	 * Last procedure animation this controller started; a mismatch with animationprocedure starts
	 * a new clip.
	 */
	private String portablePreviousProcedure = "empty";

	/**
	 * Three steps: a new name resets the controller and plays the clip; the same name keeps going
	 * until it finishes; a finished clip sets animationprocedure back to "empty", which hands
	 * control back to movementPredicate.
	 */
	private PlayState procedurePredicate(AnimationState<AntArsonistSoldierEntity> event) {
		profileGuard(event.getController());
		String animation = this.animationprocedure;
		if (animation.equals("empty")) {
			portablePreviousProcedure = "empty";
			portableReset(event.getController());
			return PlayState.STOP;
		}
		if (!animation.equals(portablePreviousProcedure)) {
			portableReset(event.getController());
			portablePlay(event.getController(), animation, "DEFAULT");
			portablePreviousProcedure = animation;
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

	/**
	 * Counts death ticks and removes the entity with KILLED when the counter reaches 10.
	 */
	protected void m_6153_() {
		++this.f_20919_;
		if (this.f_20919_ == 10) {
			this.m_142687_(AntArsonistSoldierEntity.RemovalReason.KILLED);
		}
	}

	/**
	 * Returns the raw synced value, which is "undefined" until the first setAnimation.
	 */
	public String getSyncedAnimation() {
		return this.f_19804_.m_135370_(ANIMATION);
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		if (this.geckoPreviewActive()) {
			if (!this.geckoPreviewStatic()) {
				data.add(new MovementSpeedController<>(this, "preview", 0, event -> event.setAndContinue(this.geckoPreviewOneShot
						? RawAnimation.begin().thenPlayAndHold(this.geckoPreviewAnimation)
						: RawAnimation.begin().thenLoop(this.geckoPreviewAnimation))));
			}
			return;
		}
		data.add(new MovementSpeedController<>(this, "movement", 1, this::movementPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new MovementSpeedController<>(this, "attacking", 1, this::attackingPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new MovementSpeedController<>(this, "procedure", 1, this::procedurePredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
	}

	/**
	 * Static and concurrent, so each unknown effect name is warned about once for all instances,
	 * however many of them render it.
	 */
	private static final Set<String> UNKNOWN_PARTICLE_EFFECTS = ConcurrentHashMap.newKeySet();

	/**
	 * Only ids that parse and name a SimpleParticleType spawn anything: one particle at half the
	 * entity's height with zero velocity. Effect names that fail to parse and ids of other
	 * particle types both fall through to the one-time warning.
	 */
	private void spawnKeyframeParticle(ParticleKeyframeEvent<AntArsonistSoldierEntity> event) {
		String effect = event.getKeyframeData().getEffect();
		ResourceLocation id = ResourceLocation.m_135820_(effect);
		if (id != null && BuiltInRegistries.f_257034_.m_7745_(id) instanceof SimpleParticleType particle) {
			this.m_9236_().m_7106_(particle, this.m_20185_(), this.m_20186_() + this.m_20206_() * 0.5, this.m_20189_(), 0.0, 0.0, 0.0);
		} else if (UNKNOWN_PARTICLE_EFFECTS.add(effect)) {
			LanvirelMod.LOGGER.warn("Particle keyframe effect \"{}\" in AntArsonistSoldier animations is not a registered particle id, so nothing is spawned", effect);
		}
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}

	private long ultimateVisualYawTick = Long.MIN_VALUE;
	private float ultimateVisualYawPrevious;
	private float ultimateVisualYawCurrent;

	/**
	 * Returns entityYaw unchanged and resets the state while any of the three entity checks holds.
	 * Turning is capped at 180 / 20 = 9 degrees per tick. Example: previous 170, body yaw -170
	 * gives a wrapped delta of 20, clamped to 9, so current is 179, and partialTick 0.5 renders
	 * 174.5.
	 */
	public float ultimateSampleVisualYaw(float partialTick, float entityYaw) {
		if (!this.m_6084_() || this.m_5803_() || this.m_20159_()) {
			ultimateVisualYawTick = Long.MIN_VALUE;
			return entityYaw;
		}

		// Turns the rendered yaw toward the body yaw at a capped rate in degrees per second.
		float baseSpeed = 180.0f;
		if (!Float.isFinite(baseSpeed) || baseSpeed <= 0.0f)
			baseSpeed = 180.0f;
		if (!Float.isFinite(entityYaw))
			entityYaw = 0.0f;
		long tick = this.f_19797_;
		long gameTicks = tick - ultimateVisualYawTick;
		float limitPerTick = baseSpeed;

		// A first sample, or a tick counter that went backwards, starts from the given yaw so the
		// first frame cannot jump.
		if (ultimateVisualYawTick == Long.MIN_VALUE || gameTicks < 0L) {
			ultimateVisualYawPrevious = Mth.m_14177_(entityYaw);
			gameTicks = 1L;
		} else if (gameTicks > 0L) {
			ultimateVisualYawPrevious = ultimateVisualYawCurrent;
			gameTicks = 1L;
		}

		// The target is recomputed once per game tick; later frames in the same tick only
		// interpolate between previous and current.
		if (ultimateVisualYawTick != tick) {
			float target = this.f_20883_;
			if (!Float.isFinite(target))
				target = entityYaw;
			float maximumDelta = limitPerTick / 20.0f * gameTicks;
			float wrappedDelta = Mth.m_14177_(target - ultimateVisualYawPrevious);
			ultimateVisualYawCurrent = Mth.m_14177_(ultimateVisualYawPrevious + Mth.m_14036_(wrappedDelta, -maximumDelta, maximumDelta));
			ultimateVisualYawTick = tick;
		}

		if (!Float.isFinite(partialTick))
			partialTick = 0.0f;
		float wrappedCurrent = Mth.m_14177_(ultimateVisualYawCurrent - ultimateVisualYawPrevious);
		return Mth.m_14177_(ultimateVisualYawPrevious + wrappedCurrent * Mth.m_14036_(partialTick, 0.0f, 1.0f));
	}

	// Optional per-instance glow texture, synced to tracking clients.
	// An empty value means the profile's default glow is used.
	private static final EntityDataAccessor<String> DYNAMIC_GLOW =
			SynchedEntityData.m_135353_(AntArsonistSoldierEntity.class, EntityDataSerializers.f_135030_);

	/**
	 * lastGlowRequest and lastGlowSelection memoise setGlowTexture; the cachedGlow fields memoise
	 * getDynamicGlowResource, keyed on the synced glow value and the profile.
	 */
	private String lastGlowRequest;
	private String lastGlowSelection;
	private String cachedGlowKey;
	private String cachedGlowProfile;
	private ResourceLocation cachedGlowResource;

	/**
	 * Inputs longer than 256 characters, or ones that do not parse as a resource location, are
	 * dropped silently and leave the current glow and the memo unchanged. Example:
	 * "textures/entities/spark" already has the folder, so it becomes
	 * "lanvirel:textures/entities/spark.png". The synced value is written only when it actually
	 * differs.
	 */
	@Override
	public void setGlowTexture(String texturePath) {
		String selected;
		if (Objects.equals(texturePath, lastGlowRequest) && lastGlowSelection != null) {
			selected = lastGlowSelection;
		} else {
			String source = texturePath == null ? "" : texturePath.trim();
			if (source.length() > 256)
				return;
			if (source.isEmpty() || source.equalsIgnoreCase("default")) {
				selected = "";
			} else if (source.equalsIgnoreCase("none")) {
				selected = "none";
			} else {
				selected = source;
				int namespace = selected.indexOf(':');
				// A bare name is expanded into this mod's entity textures, e.g. "glow" becomes
				// "lanvirel:textures/entities/glow.png".
				if (namespace < 0) {
					if (!selected.startsWith("textures/"))
						selected = "textures/entities/" + selected;
					if (!selected.endsWith(".png"))
						selected += ".png";
					selected = "lanvirel:" + selected;
				}
				if (ResourceLocation.m_135820_(selected) == null)
					return;
			}
			lastGlowRequest = texturePath;
			lastGlowSelection = selected;
		}
		if (!this.f_19804_.m_135370_(DYNAMIC_GLOW).equals(selected)) {
			this.f_19804_.m_135381_(DYNAMIC_GLOW, selected);
		}
	}

	@Override
	public String getGlowTexture() {
		String texturePath = this.f_19804_.m_135370_(DYNAMIC_GLOW);
		return texturePath.isEmpty() ? "default" : texturePath;
	}

	/**
	 * An empty override resolves through profileGlow("none"), which returns its fallback for every
	 * profile, so no glow texture is produced; "none" also yields null. Other values are expanded
	 * the same way as in setGlowTexture. Callers must handle a null result.
	 */
	public ResourceLocation getDynamicGlowResource() {
		String selectionKey = this.f_19804_.m_135370_(DYNAMIC_GLOW);
		String currentProfile = this.getModelProfile();
		if (!Objects.equals(selectionKey, cachedGlowKey) || !Objects.equals(currentProfile, cachedGlowProfile)) {
			cachedGlowProfile = currentProfile;
			cachedGlowKey = selectionKey;
			String selected;
			if (!selectionKey.isEmpty()) {
				selected = selectionKey;
			} else {
				selected = "none";
			}
			if (selectionKey.isEmpty()) {
				selected = this.profileGlow(selected);
			}
			if (selected.equals("none")) {
				cachedGlowResource = null;
			} else {
				if (!selected.contains(":")) {
					if (!selected.startsWith("textures/"))
						selected = "textures/entities/" + selected;
					if (!selected.endsWith(".png"))
						selected += ".png";
					selected = "lanvirel:" + selected;
				}
				cachedGlowResource = ResourceLocation.m_135820_(selected);
			}
		}
		return cachedGlowResource;
	}

	// Synced model profile; an empty value stands for the default profile.
	private static final EntityDataAccessor<String> MODEL_PROFILE =
			SynchedEntityData.m_135353_(AntArsonistSoldierEntity.class, EntityDataSerializers.f_135030_);

	/**
	 * Starts at "default", which matches getModelProfile for the empty synced value, so the first
	 * predicate call releases nothing.
	 */
	private String profileObserved = "default";
	/**
	 * Keyed by controller identity, holding the profile each controller last saw.
	 */
	private final Map<Object, String> profileControllers = new IdentityHashMap<>();
	/**
	 * The last target seen dead and how many consecutive server ticks it has stayed so; see
	 * clearInvalidAttackTarget.
	 */
	private LivingEntity lastDeadAttackTarget;
	private int deadAttackTargetTicks;

	public String getModelProfile() {
		String profile = this.f_19804_.m_135370_(MODEL_PROFILE);
		return profile.isEmpty() ? "default" : profile;
	}

	/**
	 * Only the default (empty, or "default" in any case after trimming) and the exact
	 * "patreon_reskin" are accepted; other names are ignored. Choosing the default always resets
	 * texture and glow, even when it is already active, while the reskin does so only when it is
	 * not already active.
	 */
	public void setModelProfile(String modelProfile) {
		if (modelProfile == null)
			modelProfile = "";
		modelProfile = modelProfile.trim();
		if (modelProfile.equalsIgnoreCase("default")) {
			modelProfile = "";
		}
		switch (modelProfile) {
			case "", "patreon_reskin" -> {
				if (modelProfile.isEmpty() || !this.f_19804_.m_135370_(MODEL_PROFILE).equals(modelProfile)) {
					this.f_19804_.m_135381_(MODEL_PROFILE, modelProfile);
					// Old texture/glow overrides belong to the outgoing profile.
					this.setTexture("antsoldier");
					this.setGlowTexture("");
				}
			}
			default -> {
			}
		}
	}

	/**
	 * Maps the five base clips to their termite versions under the reskin profile; unknown names
	 * and other profiles pass through, and null stays null.
	 */
	public String profileAnimation(String animation) {
		if (animation == null)
			return null;
		String profile = this.getModelProfile();
		return switch (profile) {
			case "patreon_reskin" -> switch (animation) {
				case "animation.antgiant.idle" -> "animation.termite.idle";
				case "animation.antgiant.scurrying" -> "animation.termite.scurrying";
				case "animation.antgiant.death" -> "animation.termite.death";
				case "animation.antgiant.attack" -> "animation.termite.attack";
				case "animation.antgiant.larvae" -> "animation.termite.larvae";
				default -> animation;
			};
			default -> animation;
		};
	}

	/**
	 * Under the reskin profile the argument is ignored and the termite texture is always returned.
	 */
	public String profileTexture(String texture) {
		String profile = this.getModelProfile();
		return switch (profile) {
			case "patreon_reskin" -> "termitesoldier";
			default -> texture;
		};
	}

	/**
	 * Every profile currently falls through to the fallback.
	 */
	public String profileGlow(String fallback) {
		String profile = this.getModelProfile();
		return switch (profile) {
			default -> fallback;
		};
	}

	/**
	 * Called by all three predicates. A controller's first visit only records the profile; a later
	 * mismatch clears that controller. The first predicate to see an entity-wide profile change
	 * releases the attack and procedure state so both restart under the new names.
	 */
	private void profileGuard(AnimationController controller) {
		String profile = this.getModelProfile();
		String previous = this.profileControllers.get(controller);
		if (previous == null || !previous.equals(profile))
			this.profileControllers.put(controller, profile);
		// Clear the controller when its profile changes so the clip restarts under the new name.
		if (previous != null && !previous.equals(profile))
			TotalAnimationController.clear(controller);
		if (!profile.equals(this.profileObserved)) {
			this.profileObserved = profile;
			this.profileRelease("movement");
			this.profileRelease("attacking");
			this.profileRelease("procedure");
		}
	}

	private void profileRelease(String controller) {
		if ("attacking".equals(controller))
			this.portableAttackPlaying = false;
		if ("procedure".equals(controller))
			this.portablePreviousProcedure = "empty";
	}

	@Override
	public double movementAnimationMultiplier(String animation) {
		if (animation == null || this.geckoPreviewActive())
			return Double.NaN;
		if (!"animation.antgiant.scurrying".equals(animation)
				&& !this.profileAnimation("animation.antgiant.scurrying").equals(animation)) {
			return Double.NaN;
		}
		return MovementAnimationAccess.factor(this.m_20185_() - this.f_19854_, this.m_20186_() - this.f_19855_,
				this.m_20189_() - this.f_19856_, false, 8.0, 0.0, 2.0);
	}

	/**
	 * Only a tamed mob with an owner protects anyone: the owner (matched by UUID) and any
	 * OwnableEntity with the same owner, including itself.
	 */
	private boolean isProtectedPetTarget(Entity target) {
		if (!this.m_21824_() || target == null) return false;
		UUID owner = this.m_21805_();
		if (owner == null) return false;
		if (owner.equals(target.m_20148_())) return true;
		return target instanceof OwnableEntity other && owner.equals(other.m_21805_());
	}

	@Override
	public boolean m_6779_(LivingEntity target) {
		return !isProtectedPetTarget(target) && super.m_6779_(target);
	}

	@Override
	public void m_6710_(@Nullable LivingEntity target) {
		super.m_6710_(isProtectedPetTarget(target) ? null : target);
	}

	@Override
	public boolean m_7327_(Entity target) {
		return !isProtectedPetTarget(target) && super.m_7327_(target);
	}

	/**
	 * A player target for whom either of the two checks holds is dropped at once. A null or living
	 * target resets the counter. A dead target is dropped on its third consecutive tick; switching
	 * to a different dead target restarts the count from 0.
	 */
	private void clearInvalidAttackTarget() {
		LivingEntity target = this.m_5448_();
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
		if (this.deadAttackTargetTicks < 3)
			this.deadAttackTargetTicks++;
		if (this.deadAttackTargetTicks >= 3)
			this.m_6710_(null);
	}
}
