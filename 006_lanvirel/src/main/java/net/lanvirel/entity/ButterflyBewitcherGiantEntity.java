/*
 * A flying, tameable GeckoLib animal that plays one-shot "procedure" clips requested by name, and
 * falls back to movement loops when none is requested. A call to setAnimation or
 * setControllerAnimation writes the clip into the synced ANIMATION value and increments
 * PORT_BUILTIN_SEQUENCE. On the client, each tick, applyPortableBuiltinAnimation copies the clip
 * into animationprocedure when the sequence has changed. procedurePredicate plays that clip once
 * and then resets it to "empty". movementPredicate stops while a clip is pending and otherwise
 * picks a loop. Preview configuration swaps both controllers for a single "preview" controller.
 * Targeting skips the owner and the owner's pets, and drops a target that has been dead for three
 * ticks.
 */
package net.lanvirel.entity;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.lanvirel.LanvirelMod;
import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.procedures.BewitcherGiantSpawnProcedure;
import net.lanvirel.procedures.ButterflyGiantTickProcedure;
import net.lanvirel.procedures.StillCondButterflyProcedure;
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
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.AreaEffectCloud;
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
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.goal.BreedGoal;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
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

public class ButterflyBewitcherGiantEntity extends TamableAnimal implements GeckoPreviewEntity, GeoEntity, IdleAnimationAccess {
	/**
	 * Chooses thenPlayAndHold over thenLoop in the preview controller.
	 */
	private boolean geckoPreviewOneShot;

	@Override
	public String geckoIdleAnimationName() {
		return "animation.butterfly.flying2";
	}

	@Override
	public void geckoSetPreviewOneShot(boolean once) {
		geckoPreviewOneShot = once;
	}
	/**
	 * Null keeps preview off, "" means a static preview with no controller, and any other value is
	 * the clip to preview. registerControllers picks its controllers from this value when it runs,
	 * while the preview lambda rereads it on every evaluation.
	 */
	private String geckoPreviewAnimation = null;
	private float geckoPreviewScale = 1.0F;
	@Override
	public void geckoSetPreviewScale(float s) {
		geckoPreviewScale = s;
	}

	public float geckoPreviewScale() {
		return geckoPreviewScale;
	}
	@Override
	public void geckoPreviewConfigure(String animation) {
		// Null becomes "", so even configure(null) turns preview on, in its static form; only the
		// field's initial null leaves it off.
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
	static public final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.m_135353_(ButterflyBewitcherGiantEntity.class, EntityDataSerializers.f_135035_);
	/**
	 * Carries the requested procedure clip to clients and is saved as "AnimationProcedure".
	 */
	static public final EntityDataAccessor<String> ANIMATION = SynchedEntityData.m_135353_(ButterflyBewitcherGiantEntity.class, EntityDataSerializers.f_135030_);
	static public final EntityDataAccessor<String> TEXTURE = SynchedEntityData.m_135353_(ButterflyBewitcherGiantEntity.class, EntityDataSerializers.f_135030_);
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	private boolean swinging;
	private boolean lastloop;
	private long lastSwing;
	/**
	 * The clip requested on this side, where "empty" means none; movementPredicate yields while it
	 * holds anything else.
	 */
	public String animationprocedure = "empty";
	private String procedureControllerRequester = "";
	/** Locomotion signal: horizontal motion since the previous tick. */
	private boolean ultimateAnimationMoving(boolean reported) {
		return ultimateActualMotion(reported, this.m_20185_() - this.f_19854_, this.m_20186_() - this.f_19855_, this.m_20189_() - this.f_19856_, false);
	}
	private static boolean ultimateActualMotion(boolean reported, double deltaX, double deltaY, double deltaZ, boolean climbing) {
		// Squared step length must exceed 1.0E-6, that is, move more than 0.001 blocks; for
		// example dx = dz = 0.0008 gives 1.28E-6 and counts as moving. Vertical motion only counts
		// when climbing is true, and this class always passes false. Non-finite deltas count as
		// still.
		return Double.isFinite(deltaX) && Double.isFinite(deltaY) && Double.isFinite(deltaZ) && deltaX * deltaX + deltaZ * deltaZ + (climbing ? deltaY * deltaY : 0.0D) > 1.0E-6D;
	}

	/**
	 * The packet's content is not read; only the registered entity type is used.
	 */
	public ButterflyBewitcherGiantEntity(PlayMessages.SpawnEntity packet, Level world) {
		this(LanvirelModEntities.BUTTERFLY_BEWITCHER_GIANT.get(), world);
	}

	public ButterflyBewitcherGiantEntity(EntityType<ButterflyBewitcherGiantEntity> type, Level world) {
		super(type, world);
		f_21364_ = 30;
		m_21557_(false);
		m_274367_(0.6f);
		// FlyingMoveControl with a max turn of 10 and hovering enabled, paired with the
		// FlyingPathNavigation built in m_6037_.
		this.f_21342_ = new FlyingMoveControl(this, 10, true);
	}

	@Override
	protected void m_8097_() {
		super.m_8097_();
		// Starts at 0, matching portableBuiltinReceived, so a fresh client applies nothing until a
		// request increments the value. A client that sees an already incremented value replays
		// the current clip once.
		this.f_19804_.m_135372_(PORT_BUILTIN_SEQUENCE, 0);
		this.f_19804_.m_135372_(SHOOT, false);
		this.f_19804_.m_135372_(ANIMATION, "undefined");
		this.f_19804_.m_135372_(TEXTURE, "butterfly10");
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
	protected PathNavigation m_6037_(Level world) {
		return new FlyingPathNavigation(this, world);
	}

	@Override
	protected void m_8099_() {
		super.m_8099_();
		this.f_21345_.m_25352_(1, new BreedGoal(this, 1));
		// Picks a stroll point up to 16 blocks away on each axis: a draw r becomes (r * 2 - 1) *
		// 16, so r = 0.75 gives +8 and r = 0 gives -16.
		this.f_21345_.m_25352_(2, new RandomStrollGoal(this, 0.8, 20) {
			@Override
			protected Vec3 m_7037_() {
				RandomSource random = ButterflyBewitcherGiantEntity.this.m_217043_();
				double dir_x = ButterflyBewitcherGiantEntity.this.m_20185_() + ((random.m_188501_() * 2 - 1) * 16);
				double dir_y = ButterflyBewitcherGiantEntity.this.m_20186_() + ((random.m_188501_() * 2 - 1) * 16);
				double dir_z = ButterflyBewitcherGiantEntity.this.m_20189_() + ((random.m_188501_() * 2 - 1) * 16);
				return new Vec3(dir_x, dir_y, dir_z);
			}

			@Override
			public boolean m_8036_() {
				double x = ButterflyBewitcherGiantEntity.this.m_20185_();
				double y = ButterflyBewitcherGiantEntity.this.m_20186_();
				double z = ButterflyBewitcherGiantEntity.this.m_20189_();
				Entity entity = ButterflyBewitcherGiantEntity.this;
				Level world = ButterflyBewitcherGiantEntity.this.m_9236_();
				// Starting and continuing both also require StillCondButterflyProcedure, so the
				// stroll ends as soon as that check returns false.
				return super.m_8036_() && StillCondButterflyProcedure.execute(entity);
			}

			@Override
			public boolean m_8045_() {
				double x = ButterflyBewitcherGiantEntity.this.m_20185_();
				double y = ButterflyBewitcherGiantEntity.this.m_20186_();
				double z = ButterflyBewitcherGiantEntity.this.m_20189_();
				Entity entity = ButterflyBewitcherGiantEntity.this;
				Level world = ButterflyBewitcherGiantEntity.this.m_9236_();
				return super.m_8045_() && StillCondButterflyProcedure.execute(entity);
			}
		});
		this.f_21345_.m_25352_(3, new FloatGoal(this));
		this.f_21345_.m_25352_(4, new RandomLookAroundGoal(this));
	}

	@Override
	public MobType m_6336_() {
		return MobType.f_21642_;
	}

	@Override
	public double m_6048_() {
		return super.m_6048_() + 0.1;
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
	public boolean m_6469_(DamageSource damagesource, float amount) {
		// These early returns bypass super entirely, so nothing in the super logic runs for these
		// sources.
		if (damagesource.m_7640_() instanceof ThrownPotion || damagesource.m_7640_() instanceof AreaEffectCloud)
			return false;
		if (damagesource.m_276093_(DamageTypes.f_268671_))
			return false;
		if (damagesource.m_276093_(DamageTypes.f_268585_))
			return false;
		if (damagesource.m_276093_(DamageTypes.f_268493_))
			return false;
		if (damagesource.m_276093_(DamageTypes.f_268641_))
			return false;
		return super.m_6469_(damagesource, amount);
	}

	@Override
	public SpawnGroupData m_6518_(ServerLevelAccessor world, DifficultyInstance difficulty, MobSpawnType reason, @Nullable SpawnGroupData livingdata, @Nullable CompoundTag tag) {
		SpawnGroupData retval = super.m_6518_(world, difficulty, reason, livingdata, tag);
		// Runs after super, with this entity's current coordinates; super's group data is returned
		// unchanged.
		BewitcherGiantSpawnProcedure.execute(world, this.m_20185_(), this.m_20186_(), this.m_20189_(), this);
		return retval;
	}

	@Override
	public void m_7380_(CompoundTag compound) {
		super.m_7380_(compound);
		compound.m_128359_("Texture", this.getTexture());
		// Saves the synced ANIMATION value, not the local animationprocedure, which may already
		// have been reset to "empty".
		compound.m_128359_("AnimationProcedure", this.f_19804_.m_135370_(ANIMATION));
	}

	@Override
	public void m_7378_(CompoundTag compound) {
		super.m_7378_(compound);
		// Missing keys leave the values defined in m_8097_ in place.
		if (compound.m_128441_("Texture"))
			this.setTexture(compound.m_128461_("Texture"));
		if (compound.m_128441_("AnimationProcedure"))
			this.f_19804_.m_135381_(ANIMATION, compound.m_128461_("AnimationProcedure"));
	}

	@Override
	public InteractionResult m_6071_(Player sourceentity, InteractionHand hand) {
		ItemStack itemstack = sourceentity.m_21120_(hand);
		// The default result, which each branch below may replace.
		InteractionResult retval = InteractionResult.m_19078_(this.m_9236_().m_5776_());
		Item item = itemstack.m_41720_();
		if (itemstack.m_41720_() instanceof SpawnEggItem) {
			retval = super.m_6071_(sourceentity, hand);
		} else if (this.m_9236_().m_5776_()) {
			// The client returns PASS unless the entity is tamed and owned by this player, or the
			// item is accepted by m_6898_.
			retval = this.m_21824_() && this.m_21830_(sourceentity) || this.m_6898_(itemstack) ? InteractionResult.m_19078_(this.m_9236_().m_5776_()) : InteractionResult.PASS;
		} else {
			if (this.m_21824_()) {
				if (this.m_21830_(sourceentity)) {
					// An edible accepted item heals by its food value; an accepted item that is
					// not edible heals a flat 4. Both paths require m_21223_ to be below m_21233_.
					if (item.m_41472_() && this.m_6898_(itemstack) && this.m_21223_() < this.m_21233_()) {
						this.m_142075_(sourceentity, hand, itemstack);
						this.m_5634_(item.m_41473_().m_38744_());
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
				// Taming happens only when m_188503_(3) returns 0 and Forge's onAnimalTame event
				// is not cancelled.
				if (this.f_19796_.m_188503_(3) == 0 && !ForgeEventFactory.onAnimalTame(this, sourceentity)) {
					this.m_21828_(sourceentity);
					this.m_9236_().m_7605_(this, (byte) 7);
				} else {
					this.m_9236_().m_7605_(this, (byte) 6);
				}
				this.m_21530_();
				retval = InteractionResult.m_19078_(this.m_9236_().m_5776_());
			} else {
				retval = super.m_6071_(sourceentity, hand);
				if (retval == InteractionResult.SUCCESS || retval == InteractionResult.CONSUME)
					this.m_21530_();
			}
		}
		// Runs after every branch, including spawn eggs, client calls and PASS results.
		sourceentity.m_20329_(this);
		return retval;
	}

	@Override
	public void m_6075_() {
		if (!this.m_9236_().m_5776_())
			clearInvalidAttackTarget();
		super.m_6075_();
		if (this.m_9236_().m_5776_()) {
			applyPortableControllerAnimations();
			applyPortableBuiltinAnimation();
		}
		// The tick procedure runs on both sides, after the client has picked up any new animation
		// request.
		ButterflyGiantTickProcedure.execute(this.m_9236_(), this.m_20185_(), this.m_20186_(), this.m_20189_(), this);
		this.m_6210_();
	}

	@Override
	public EntityDimensions m_6972_(Pose p_33597_) {
		return super.m_6972_(p_33597_).m_20388_(0.99f);
	}

	@Override
	public AgeableMob m_142606_(ServerLevel serverWorld, AgeableMob ageable) {
		ButterflyBewitcherGiantEntity retval = LanvirelModEntities.BUTTERFLY_BEWITCHER_GIANT.get().m_20615_(serverWorld);
		// The partner is ignored; the child runs m_6518_ as BREEDING, so
		// BewitcherGiantSpawnProcedure runs for offspring too.
		retval.m_6518_(serverWorld, serverWorld.m_6436_(retval.m_20183_()), MobSpawnType.BREEDING, null, null);
		return retval;
	}

	@Override
	public boolean m_6898_(ItemStack stack) {
		// A new list of thirteen block items is built on each call; the match is by item alone, so
		// stack count and tags don't matter.
		return List.of(Blocks.f_50111_.m_5456_(), Blocks.f_50112_.m_5456_(), Blocks.f_50113_.m_5456_(), Blocks.f_50114_.m_5456_(), Blocks.f_50115_.m_5456_(), Blocks.f_50116_.m_5456_(),
				Blocks.f_50117_.m_5456_(), Blocks.f_50118_.m_5456_(), Blocks.f_50119_.m_5456_(), Blocks.f_50120_.m_5456_(), Blocks.f_50121_.m_5456_(), Blocks.f_271329_.m_5456_(),
				Blocks.f_50355_.m_5456_()).contains(stack.m_41720_());
	}

	@Override
	public LivingEntity m_6688_() {
		// A Player in m_146895_ becomes the controller; anything else defers to super.
		return this.m_146895_() instanceof Player player ? player : super.m_6688_();
	}

	@Override
	protected void m_274498_(Player controller, Vec3 input) {
		super.m_274498_(controller, input);
		// Takes the controller's yaw and half its pitch, then copies the same yaw into f_19859_,
		// f_20883_ and f_20885_ so they agree within the tick.
		this.m_19915_(controller.m_146908_(), controller.m_146909_() * 0.5F);
		this.f_19859_ = this.m_146908_();
		this.f_20883_ = this.m_146908_();
		this.f_20885_ = this.f_20883_;
	}

	@Override
	protected Vec3 m_274312_(Player controller, Vec3 selfInput) {
		// Only the controller's f_20902_ is used, as forward input, so a rider steers by turning,
		// with no strafe or vertical input.
		return new Vec3(0, 0, controller.f_20902_);
	}

	@Override
	protected float m_245547_(Player controller) {
		// Ridden speed reads the same attribute that createAttributes sets to 0.15.
		return (float) this.m_21133_(Attributes.f_22279_);
	}

	/**
	 * Left empty, so the super logic for this hook never runs.
	 */
	@Override
	protected void m_7840_(double y, boolean onGroundIn, BlockState state, BlockPos pos) {
	}

	@Override
	public void m_20242_(boolean ignored) {
		// The argument is ignored and true is always passed; m_8107_ also reasserts it on every
		// call.
		super.m_20242_(true);
	}

	@Override
	public void m_8107_() {
		super.m_8107_();
		this.m_21203_();
		this.m_20242_(true);
	}

	public static void init() {
	}

	public static AttributeSupplier.Builder createAttributes() {
		AttributeSupplier.Builder builder = Mob.m_21552_();
		builder = builder.m_22268_(Attributes.f_22279_, 0.15);
		builder = builder.m_22268_(Attributes.f_22276_, 50);
		builder = builder.m_22268_(Attributes.f_22284_, 0);
		builder = builder.m_22268_(Attributes.f_22281_, 3);
		builder = builder.m_22268_(Attributes.f_22277_, 60);
		builder = builder.m_22268_(Attributes.f_22278_, 0.9);
		builder = builder.m_22268_(Attributes.f_22282_, 0.2);
		builder = builder.m_22268_(Attributes.f_22280_, 0.15);
		return builder;
	}

	/**
	 * The controller slot that made the last request; setAnimation clears it and
	 * setControllerAnimation sets it afterwards.
	 */
	private String portableProcedureOwner = "";
	/**
	 * Declared after its use in m_8097_; static fields are initialized when the class loads,
	 * before any constructor runs.
	 */
	private static final EntityDataAccessor<Integer> PORT_BUILTIN_SEQUENCE = SynchedEntityData.m_135353_(ButterflyBewitcherGiantEntity.class, EntityDataSerializers.f_135028_);
	/**
	 * The last sequence value applied on this side.
	 */
	private int portableBuiltinReceived;
	/**
	 * The f_19797_ value of the last request; MIN_VALUE means none yet, which keeps the first call
	 * from being treated as a repeat.
	 */
	private int portableBuiltinLastRequest = Integer.MIN_VALUE;
	/**
	 * Set by movementPredicate and read by getBoneResetTime.
	 */
	private boolean ultimateMountedIdle;

	public void applyPortableBuiltinAnimation() {
		int sequence = this.f_19804_.m_135370_(PORT_BUILTIN_SEQUENCE);
		// Only a change in the sequence matters, so repeating the same clip name still triggers a
		// replay.
		if (sequence == this.portableBuiltinReceived)
			return;

		this.portableBuiltinReceived = sequence;
		this.animationprocedure = this.f_19804_.m_135370_(ANIMATION);
		// Resetting this forces procedurePredicate to restart the clip even if its name matches
		// the previous one.
		this.portablePreviousProcedure = "empty";
	}

	public void setAnimation(String animation) {
		this.portableProcedureOwner = "";

		// Null, blank and "undefined" all mean no clip.
		if (animation == null || animation.isBlank() || animation.equals("undefined"))
			animation = "empty";

		// A repeat of the current clip within one tick only refreshes the timestamp. Example:
		// calls at ticks 100, 101 and 102 increment the sequence once, while calls at 100 and 102
		// (gap 2) restart the clip. If the clip has already been reset to "empty" on this side,
		// the names differ and it restarts.
		if (animation.equals(this.animationprocedure) && this.portableBuiltinLastRequest != Integer.MIN_VALUE && this.f_19797_ - this.portableBuiltinLastRequest <= 1) {
			this.portableBuiltinLastRequest = this.f_19797_;

			return;
		}

		this.portableBuiltinLastRequest = this.f_19797_;
		this.animationprocedure = animation;
		this.portablePreviousProcedure = "empty";
		this.f_19804_.m_135381_(ANIMATION, animation);
		// Only inequality is checked, so wrapping past the int maximum still signals a change.
		this.f_19804_.m_135381_(PORT_BUILTIN_SEQUENCE, this.f_19804_.m_135370_(PORT_BUILTIN_SEQUENCE) + 1);
	}

	private void applyPortableControllerAnimations() {
	}

	public void setControllerAnimation(String controller, String animation) {
		if (animation == null || animation.isBlank())
			animation = "empty";

		String slot = controller == null ? "" : controller;
		switch (slot) {
			default -> {
				// An "empty" request from a named slot other than the owner is ignored. Example:
				// if slot "a" plays "x", "empty" from "b" does nothing, but "empty" from "a", or
				// from a null or blank slot, clears the clip.
				if ("empty".equals(animation) && !slot.isBlank() && !slot.equals(this.portableProcedureOwner))
					return;

				this.setAnimation(animation);
				this.portableProcedureOwner = slot;
				return;
			}
		}
	}

	public String getControllerAnimation(String controller) {
		if (controller == null)
			return this.animationprocedure;

		// Every controller name reads the same single clip.
		return switch (controller) {
			default -> {
				yield this.animationprocedure;
			}
		};
	}

	private static boolean portableFinished(AnimationController<?> controller) {
		return controller.hasAnimationFinished();
	}

	private static void portableReset(AnimationController<?> controller) {
		controller.stop();
		// Stopping and then forcing a reset makes the next setAnimation start the clip from its
		// beginning.
		controller.forceAnimationReset();
	}

	private void portablePlay(AnimationController<?> controller, String clip, String mode) {
		RawAnimation animation = switch (mode) {
			case "LOOP" -> RawAnimation.begin().thenLoop(clip);
			case "HOLD" -> RawAnimation.begin().thenPlayAndHold(clip);
			case "DEFAULT" -> RawAnimation.begin().thenPlay(clip);
			// "PLAY_ONCE" and any unrecognized mode both land here and play once.
			default -> RawAnimation.begin().then(clip, Animation.LoopType.PLAY_ONCE);
		};

		controller.setAnimation(animation);
	}

	@Override
	public double getBoneResetTime() {
		// Math.max(24, 0) is 24, applied only while mounted and idle; otherwise the value is 1.0.
		return this.ultimateMountedIdle && this.m_20160_() ? Math.max(24, 0) : 1.0;
	}

	private PlayState movementPredicate(AnimationState<ButterflyBewitcherGiantEntity> event) {
		// Set on every evaluation, so the 24-tick transition below applies only to the idle
		// branch.
		event.getController().transitionLength(0);

			this.ultimateMountedIdle = false;

		// Stopping here leaves the clip to the procedure controller until it resets
		// animationprocedure to "empty".
		if (!this.animationprocedure.equals("empty"))
			return PlayState.STOP;

		// The first condition that matches picks the clip; the death clip is checked first so
		// nothing later overrides it.
		if (this.m_21224_()) {
			portablePlay(event.getController(), "animation.butterfly.death", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}

		if (this.m_20072_()) {
			portablePlay(event.getController(), "animation.butterfly.scurrying", "LOOP");
			return PlayState.CONTINUE;
		}

		if (this.m_6144_()) {
			portablePlay(event.getController(), "animation.butterfly.idle", "LOOP");
			return PlayState.CONTINUE;
		}

		if (this.m_20142_() && !(this.m_146895_() instanceof Player)) {
			portablePlay(event.getController(), "animation.butterfly.idle", "LOOP");
			return PlayState.CONTINUE;
		}

		if (!this.m_20096_()) {
			portablePlay(event.getController(), "animation.butterfly.flying2", "LOOP");
			return PlayState.CONTINUE;
		}

		if (this.m_20160_() && ultimateAnimationMoving(event.isMoving())) {
			portablePlay(event.getController(), "animation.butterfly.flying2", "LOOP");
			return PlayState.CONTINUE;
		}

		if (ultimateAnimationMoving(event.isMoving())) {
			portablePlay(event.getController(), "animation.butterfly.flying2", "LOOP");
			return PlayState.CONTINUE;
		}

			// Reached only when still, so only a mounted, still entity blends over 24 ticks.
			this.ultimateMountedIdle = this.m_20160_();
			if (this.ultimateMountedIdle)
				event.getController().transitionLength(Math.max(24, 0));
		portablePlay(event.getController(), "animation.butterfly.flying2", "LOOP");
		return PlayState.CONTINUE;
	}

	/**
	 * The clip this controller last started; "empty" forces the next request to restart.
	 */
	private String portablePreviousProcedure = "empty";

	private PlayState procedurePredicate(AnimationState<ButterflyBewitcherGiantEntity> event) {
		String request = this.animationprocedure;
		if (request.equals("empty")) {
			this.portablePreviousProcedure = "empty";
			portableReset(event.getController());

			return PlayState.STOP;
		}

		// A new name restarts the controller and plays the clip once through thenPlay. Later
		// evaluations continue until GeckoLib reports it finished, and then both fields return to
		// "empty" so movement resumes.
		if (!request.equals(this.portablePreviousProcedure)) {
			portableReset(event.getController());
			portablePlay(event.getController(), request, "DEFAULT");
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

	@Override
	protected void m_6153_() {
		this.f_20919_++;
		// Equality means the removal runs once, on the 20th call. Later calls only
		// keep counting.
		if (this.f_20919_ == 20) {
			this.m_142687_(Entity.RemovalReason.KILLED);
		}
	}

	public String getSyncedAnimation() {
		// May differ from animationprocedure once a clip has finished locally.
		return this.f_19804_.m_135370_(ANIMATION);
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		// With a static preview no controller is added, and the return skips the normal pair
		// either way.
		if (this.geckoPreviewActive()) {
			if (!this.geckoPreviewStatic())
				data.add(new AnimationController<>(this, "preview", 0, event -> event.setAndContinue(this.geckoPreviewOneShot
						? RawAnimation.begin().thenPlayAndHold(this.geckoPreviewAnimation)
						: RawAnimation.begin().thenLoop(this.geckoPreviewAnimation))));

			return;
		}

		// The movement and procedure controllers both use zero transition and share the particle
		// handler.
		data.add(new AnimationController<>(this, "movement", 0, this::movementPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new AnimationController<>(this, "procedure", 0, this::procedurePredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
	}

	/**
	 * Static and concurrent, so each unknown effect string is logged once across all instances.
	 */
	private static final Set<String> UNKNOWN_PARTICLE_EFFECTS = ConcurrentHashMap.newKeySet();
	/**
	 * Tracks the dead target and how many consecutive ticks it has been seen, for
	 * clearInvalidAttackTarget.
	 */
	private LivingEntity lastDeadAttackTarget;
	private int deadAttackTargetTicks;

	private void spawnKeyframeParticle(ParticleKeyframeEvent<ButterflyBewitcherGiantEntity> event) {
		String effect = event.getKeyframeData().getEffect();
		ResourceLocation id = ResourceLocation.m_135820_(effect);
		// The particle spawns at half of m_20206_ above the entity's position, with zero velocity;
		// a null parse result or a non-SimpleParticleType entry falls through to the warning.
		if (id != null && BuiltInRegistries.f_257034_.m_7745_(id) instanceof SimpleParticleType particle) {
			this.m_9236_().m_7106_(particle, this.m_20185_(), this.m_20186_() + this.m_20206_() * 0.5, this.m_20189_(), 0.0, 0.0, 0.0);
		} else if (UNKNOWN_PARTICLE_EFFECTS.add(effect)) {
			LanvirelMod.LOGGER.warn("Particle keyframe effect \"{}\" in ButterflyBewitcherGiant animations is not a registered particle id, so nothing is spawned", effect);
		}
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}

	private boolean isProtectedPetTarget(Entity target) {
		// Protection applies only when m_21824_ is true and an owner UUID exists. The target is
		// protected if its UUID matches that owner, or if it is an OwnableEntity with the same
		// owner.
		if (!this.m_21824_() || target == null)
			return false;
		UUID owner = this.m_21805_();
		if (owner == null)
			return false;
		if (owner.equals(target.m_20148_()))
			return true;
		return target instanceof OwnableEntity ownable && owner.equals(ownable.m_21805_());
	}

	@Override
	public boolean m_6779_(LivingEntity target) {
		return !isProtectedPetTarget(target) && super.m_6779_(target);
	}

	@Override
	public void m_6710_(@Nullable LivingEntity target) {
		// A protected target is replaced with null rather than refused, so the current target is
		// cleared.
		super.m_6710_(isProtectedPetTarget(target) ? null : target);
	}

	@Override
	public boolean m_7327_(Entity target) {
		return !isProtectedPetTarget(target) && super.m_7327_(target);
	}

	private void clearInvalidAttackTarget() {
		LivingEntity target = this.m_5448_();
		// A player for which m_7500_ or m_5833_ returns true is dropped at once, and the
		// dead-target tracking resets.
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
		// A new dead target restarts the count, so the count always refers to one target.
		if (target != this.lastDeadAttackTarget) {
			this.lastDeadAttackTarget = target;
			this.deadAttackTargetTicks = 0;
		}
		if (this.deadAttackTargetTicks < 3)
			this.deadAttackTargetTicks++;
		// Clears the target on the third consecutive tick (counts 1, 2, 3); the count stays capped
		// at 3 until the target changes.
		if (this.deadAttackTargetTicks >= 3)
			this.m_6710_(null);
	}
}
