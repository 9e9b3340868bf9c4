/*
 * A flying, GeckoLib-animated breedable animal that also runs several mod procedures, on its
 * ticks, when hurt and when it first spawns. Gravity is forced off, and it uses a flying move
 * control and flying navigation. Animations reach the client through synced data: setAnimation
 * writes the clip name to ANIMATION and increments PORT_BUILTIN_SEQUENCE. On each client tick,
 * applyPortableBuiltinAnimation copies that name into animationprocedure whenever the sequence
 * changes. The "procedure" controller then plays that clip once and resets animationprocedure to
 * "empty"; the "movement" controller picks looping clips only while it is "empty". Preview mode
 * replaces both controllers with a single "preview" controller, or with none at all.
 */
package net.lanvirel.entity;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.lanvirel.LanvirelMod;
import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.procedures.LanviRelSpawnConfigProcedure;
import net.lanvirel.procedures.BloodWormEntityIsHurtProcedure;
import net.lanvirel.procedures.ButterflyBewitcherOnInitialEntitySpawnProcedure;
import net.lanvirel.procedures.ButterflyTickProcedure;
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
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.goal.BreedGoal;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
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

public class ButterflyBewitcherEntity extends Animal implements GeckoPreviewEntity, GeoEntity, IdleAnimationAccess {
	@Override
	public String geckoIdleAnimationName() {
		return "animation.butterfly.idle";
	}

	/**
	 * When true, the preview controller plays its clip once and holds the last frame instead of
	 * looping it.
	 */
	private boolean geckoPreviewOneShot = false;

	@Override
	public void geckoSetPreviewOneShot(boolean once) {
		this.geckoPreviewOneShot = once;
	}

	/**
	 * A null value means preview is off, an empty string means a static preview with no
	 * controller, and any other value is the clip the "preview" controller plays.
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
		// Null is stored as an empty string, so any call to this method turns preview on, and a
		// null argument gives a static preview.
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

	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.m_135353_(ButterflyBewitcherEntity.class, EntityDataSerializers.f_135035_);
	/**
	 * Holds the last animation name requested through setAnimation and is saved under
	 * "AnimationProcedure". Clients act on it only when PORT_BUILTIN_SEQUENCE changes.
	 */
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.m_135353_(ButterflyBewitcherEntity.class, EntityDataSerializers.f_135030_);
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.m_135353_(ButterflyBewitcherEntity.class, EntityDataSerializers.f_135030_);
	/**
	 * Defaults to 1 and is saved and loaded under "Datarandomsize". Nothing else in this class
	 * reads it.
	 */
	public static final EntityDataAccessor<Integer> DATA_randomsize = SynchedEntityData.m_135353_(ButterflyBewitcherEntity.class, EntityDataSerializers.f_135028_);
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	private boolean swinging;
	private boolean animationState;
	private long lastSwing;
	/**
	 * Client-side copy of the current one-shot clip, and it is not synced. The value "empty" means
	 * no clip is playing, which lets movementPredicate choose a clip.
	 */
	public String animationprocedure = "empty";
	private String procedureControllerRequester = "";

	/**
	 * Measures the change from the previous-tick position fields to the current position. Vertical
	 * change is ignored because climbing is passed as false.
	 */
	private boolean ultimateAnimationMoving(boolean reported) {
		double dx = this.m_20185_() - this.f_19854_;
		double dy = this.m_20186_() - this.f_19855_;
		double dz = this.m_20189_() - this.f_19856_;
		return ultimateActualMotion(reported, dx, dy, dz, false);
	}

	// Horizontal movement only, unless climbing, where vertical movement counts too
	private static boolean ultimateActualMotion(boolean reported, double dx, double dy, double dz, boolean climbing) {
		// A NaN or infinite delta counts as no motion. The threshold works out to about 0.001
		// blocks of horizontal travel per tick: dx=0.002 gives 4e-6 and counts as moving, while
		// dx=0.0005 gives 2.5e-7 and does not.
		return Double.isFinite(dx) && Double.isFinite(dy) && Double.isFinite(dz)
				&& dx * dx + dz * dz + (climbing ? dy * dy : 0.0) > 1e-06;
	}

	/**
	 * The packet contents are not read; the entity is built from the registered type exactly as on
	 * the server.
	 */
	public ButterflyBewitcherEntity(PlayMessages.SpawnEntity packet, Level world) {
		this(LanvirelModEntities.BUTTERFLY_BEWITCHER.get(), world);
	}

	public ButterflyBewitcherEntity(EntityType<ButterflyBewitcherEntity> type, Level world) {
		super(type, world);
		this.f_21364_ = 3;
		this.m_21557_(false);
		this.m_274367_(0.6F);
		// This flying move control works together with the FlyingPathNavigation from m_6037_ and
		// the gravity lock in m_20242_ to keep the entity airborne.
		this.f_21342_ = new FlyingMoveControl(this, 10, true);
	}

	@Override
	protected void m_8097_() {
		super.m_8097_();
		// The sequence starts at 0, the same as portableBuiltinReceived, so clients apply nothing
		// until the first setAnimation call. The "undefined" default is never copied into
		// animationprocedure, because only a sequence change triggers that copy.
		this.f_19804_.m_135372_(PORT_BUILTIN_SEQUENCE, 0);
		this.f_19804_.m_135372_(SHOOT, false);
		this.f_19804_.m_135372_(ANIMATION, "undefined");
		this.f_19804_.m_135372_(TEXTURE, "butterfly10");
		this.f_19804_.m_135372_(DATA_randomsize, 1);
	}

	/**
	 * The texture is written to synced data so clients see it, and it is saved under "Texture".
	 */
	public void setTexture(String texture) {
		this.f_19804_.m_135381_(TEXTURE, texture);
	}

	public String getTexture() {
		return (String) this.f_19804_.m_135370_(TEXTURE);
	}

	@Override
	public Packet<ClientGamePacketListener> m_5654_() {
		// The entity is spawned on the client through the Forge packet, which is what leads to the
		// packet constructor above.
		return NetworkHooks.getEntitySpawningPacket(this);
	}

	@Override
	protected PathNavigation m_6037_(Level world) {
		return new FlyingPathNavigation(this, world);
	}

	@Override
	protected void m_8099_() {
		super.m_8099_();
		// Lower numbers take priority, so breeding comes ahead of strolling, floating and looking
		// around.
		this.f_21345_.m_25352_(1, new BreedGoal(this, 1.0));
		this.f_21345_.m_25352_(2, new RandomStrollGoal(this, 0.8, 20) {
			@Override
			protected Vec3 m_7037_() {
				// Each axis gets an independent offset of up to ±16 blocks, vertical included. For
				// example, a random value of 0.75 gives (0.75*2-1)*16 = +8.
				RandomSource random = ButterflyBewitcherEntity.this.m_217043_();
				double dir_x = ButterflyBewitcherEntity.this.m_20185_() + (double) ((random.m_188501_() * 2.0F - 1.0F) * 16.0F);
				double dir_y = ButterflyBewitcherEntity.this.m_20186_() + (double) ((random.m_188501_() * 2.0F - 1.0F) * 16.0F);
				double dir_z = ButterflyBewitcherEntity.this.m_20189_() + (double) ((random.m_188501_() * 2.0F - 1.0F) * 16.0F);
				return new Vec3(dir_x, dir_y, dir_z);
			}

			@Override
			public boolean m_8036_() {
				double x = ButterflyBewitcherEntity.this.m_20185_();
				double y = ButterflyBewitcherEntity.this.m_20186_();
				double z = ButterflyBewitcherEntity.this.m_20189_();
				Entity entity = ButterflyBewitcherEntity.this;
				Level world = ButterflyBewitcherEntity.this.m_9236_();
				return super.m_8036_() && StillCondButterflyProcedure.execute(entity);
			}

			@Override
			public boolean m_8045_() {
				double x = ButterflyBewitcherEntity.this.m_20185_();
				double y = ButterflyBewitcherEntity.this.m_20186_();
				double z = ButterflyBewitcherEntity.this.m_20189_();
				Entity entity = ButterflyBewitcherEntity.this;
				Level world = ButterflyBewitcherEntity.this.m_9236_();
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
	public SoundEvent m_5592_() {
		// The sound is looked up in the Forge registry by id on every call.
		return ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("lanvirel:creepy_arthropod_tiny"));
	}

	@Override
	public boolean m_142535_(float distance, float damageMultiplier, DamageSource source) {
		return false;
	}

	@Override
	public boolean m_6469_(DamageSource source, float amount) {
		// This procedure runs on every hurt call, before any filtering, so it also fires for the
		// damage that is ignored below.
		BloodWormEntityIsHurtProcedure.execute(this.m_9236_(), this.m_20185_(), this.m_20186_(), this.m_20189_());
		// Damage whose direct source is a thrown potion or an area effect cloud is rejected. So
		// are two specific damage types, and a false result means no damage was taken.
		if (source.m_7640_() instanceof ThrownPotion || source.m_7640_() instanceof AreaEffectCloud) {
			return false;
		} else if (source.m_276093_(DamageTypes.f_268671_)) {
			return false;
		} else if (source.m_276093_(DamageTypes.f_268585_)) {
			return false;
		} else {
			return super.m_6469_(source, amount);
		}
	}

	@Override
	public SpawnGroupData m_6518_(ServerLevelAccessor world, DifficultyInstance difficulty, MobSpawnType reason, @Nullable SpawnGroupData livingdata, @Nullable CompoundTag tag) {
		// The base spawn setup runs first, then the spawn procedure gets this entity's position;
		// the base return value is passed through unchanged.
		SpawnGroupData retval = super.m_6518_(world, difficulty, reason, livingdata, tag);
		ButterflyBewitcherOnInitialEntitySpawnProcedure.execute(world, this.m_20185_(), this.m_20186_(), this.m_20189_(), this);
		return retval;
	}

	@Override
	public void m_7380_(CompoundTag compound) {
		super.m_7380_(compound);
		// All three keys are saved. PORT_BUILTIN_SEQUENCE is not saved, so after a reload clients
		// only replay an animation once setAnimation runs again.
		compound.m_128359_("Texture", this.getTexture());
		compound.m_128405_("Datarandomsize", (Integer) this.f_19804_.m_135370_(DATA_randomsize));
		compound.m_128359_("AnimationProcedure", (String) this.f_19804_.m_135370_(ANIMATION));
	}

	@Override
	public void m_7378_(CompoundTag compound) {
		super.m_7378_(compound);
		// Each key is read only if present, so older saves keep the defaults set in m_8097_.
		if (compound.m_128441_("Texture")) {
			this.setTexture(compound.m_128461_("Texture"));
		}
		if (compound.m_128441_("AnimationProcedure")) {
			this.f_19804_.m_135381_(ANIMATION, compound.m_128461_("AnimationProcedure"));
		}
		if (compound.m_128441_("Datarandomsize")) {
			this.f_19804_.m_135381_(DATA_randomsize, compound.m_128451_("Datarandomsize"));
		}
	}

	@Override
	public void m_6075_() {
		// Target cleanup runs only on the server and before the base tick, so a target it clears
		// is never acted on during this tick.
		if (!this.m_9236_().m_5776_()) {
			this.clearInvalidAttackTarget();
		}
		super.m_6075_();
		// Only the client pulls synced animation changes into animationprocedure;
		// applyPortableControllerAnimations has an empty body.
		if (this.m_9236_().m_5776_()) {
			this.applyPortableControllerAnimations();
			this.applyPortableBuiltinAnimation();
		}
		// The tick procedure runs on both sides. Dimensions are then recomputed every tick, which
		// keeps the 0.7 scale from m_6972_ applied.
		ButterflyTickProcedure.execute(this.m_9236_(), this.m_20185_(), this.m_20186_(), this.m_20189_(), this);
		this.m_6210_();
	}

	@Override
	public EntityDimensions m_6972_(Pose pose) {
		// The inherited size is scaled to 70%; for example, a base width of 1.0 becomes 0.7.
		return super.m_6972_(pose).m_20388_(0.7F);
	}

	@Override
	public AgeableMob m_142606_(ServerLevel serverWorld, AgeableMob ageable) {
		// The partner is not used. The child goes through m_6518_ with the BREEDING reason, so the
		// spawn procedure also runs for offspring.
		ButterflyBewitcherEntity retval = (ButterflyBewitcherEntity) LanvirelModEntities.BUTTERFLY_BEWITCHER.get().m_20615_(serverWorld);
		retval.m_6518_(serverWorld, serverWorld.m_6436_(retval.m_20183_()), MobSpawnType.BREEDING, null, null);
		return retval;
	}

	@Override
	public boolean m_6898_(ItemStack stack) {
		// Only items of these thirteen blocks are accepted, and the list is built again on each
		// call.
		return List.of(Blocks.f_50111_.m_5456_(), Blocks.f_50112_.m_5456_(), Blocks.f_50113_.m_5456_(), Blocks.f_50114_.m_5456_(), Blocks.f_50115_.m_5456_(), Blocks.f_50116_.m_5456_(), Blocks.f_50117_.m_5456_(), Blocks.f_50118_.m_5456_(), Blocks.f_50119_.m_5456_(), Blocks.f_50120_.m_5456_(), Blocks.f_50121_.m_5456_(), Blocks.f_271329_.m_5456_(), Blocks.f_50355_.m_5456_())
				.contains(stack.m_41720_());
	}

	@Override
	protected void m_7840_(double y, boolean onGroundIn, BlockState state, BlockPos pos) {
	}

	@Override
	public void m_20242_(boolean ignored) {
		// The argument is ignored, so no caller can turn gravity back on through this method.
		super.m_20242_(true);
	}

	@Override
	public void m_8107_() {
		super.m_8107_();
		this.m_21203_();
		// Gravity is turned off again after each base update.
		this.m_20242_(true);
	}

	public static void init() {
		// The entity type must already be registered, because .get() is called here. The placement
		// predicate passes only the block coordinates to LanviRelSpawnConfigProcedure, which
		// decides alone.
		SpawnPlacements.m_21754_(LanvirelModEntities.BUTTERFLY_BEWITCHER.get(), SpawnPlacements.Type.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (entityType, world, reason, pos, random) -> {
			int x = pos.m_123341_();
			int y = pos.m_123342_();
			int z = pos.m_123343_();
			return LanviRelSpawnConfigProcedure.execute(world, x, y, z);
		});
	}

	/**
	 * The attribute builder starts from the base Mob attributes and sets six values; registering
	 * it is left to the caller.
	 */
	public static AttributeSupplier.Builder createAttributes() {
		AttributeSupplier.Builder builder = Mob.m_21552_();
		builder = builder.m_22268_(Attributes.f_22279_, 0.15);
		builder = builder.m_22268_(Attributes.f_22276_, 10.0);
		builder = builder.m_22268_(Attributes.f_22284_, 0.0);
		builder = builder.m_22268_(Attributes.f_22281_, 3.0);
		builder = builder.m_22268_(Attributes.f_22277_, 60.0);
		builder = builder.m_22268_(Attributes.f_22280_, 0.15);
		return builder;
	}

	/**
	 * The controller slot that last set the animation; an empty string means setAnimation was
	 * called directly or the owner was a null or blank slot.
	 */
	private String portableProcedureOwner = "";
	private static final EntityDataAccessor<Integer> PORT_BUILTIN_SEQUENCE = SynchedEntityData.m_135353_(ButterflyBewitcherEntity.class, EntityDataSerializers.f_135028_);
	/**
	 * The last sequence number the client applied. It starts at 0, the same as the synced default.
	 */
	private int portableBuiltinReceived;
	/**
	 * Integer.MIN_VALUE means no request has been made yet, so the duplicate check in setAnimation
	 * cannot match on the first call.
	 */
	private int portableBuiltinLastRequest = Integer.MIN_VALUE;

	/**
	 * For example, if the server raises the sequence from 0 to 1, the client sees 1 != 0 and
	 * copies ANIMATION. It also resets portablePreviousProcedure so that procedurePredicate
	 * restarts the clip even when the name is unchanged.
	 */
	public void applyPortableBuiltinAnimation() {
		int sequence = (Integer) f_19804_.m_135370_(PORT_BUILTIN_SEQUENCE);

		if (sequence != portableBuiltinReceived) {
			portableBuiltinReceived = sequence;
			animationprocedure = (String) f_19804_.m_135370_(ANIMATION);
			portablePreviousProcedure = "empty";
		}
	}

	public void setAnimation(String animation) {
		portableProcedureOwner = "";

		// Null, blank and the synced default "undefined" are all normalized to "empty", which
		// means stop.
		if (animation == null || animation.isBlank() || animation.equals("undefined"))
			animation = "empty";

		// The same name asked for again within one tick only refreshes the timestamp. For example,
		// "x" at tick 100 and again at 101 gives 1 <= 1 and is ignored. A later call at 105 gives
		// 4 > 1 and restarts the clip, so calling every tick keeps it from restarting.
		if (animation.equals(animationprocedure) && portableBuiltinLastRequest != Integer.MIN_VALUE &&
				f_19797_ - portableBuiltinLastRequest <= 1) {
			portableBuiltinLastRequest = f_19797_;
			return;
		}

		portableBuiltinLastRequest = f_19797_;
		animationprocedure = animation;
		portablePreviousProcedure = "empty";
		f_19804_.m_135381_(ANIMATION, animation);
		// Incrementing the sequence makes clients replay the clip even when ANIMATION holds the
		// same name as before.
		f_19804_.m_135381_(PORT_BUILTIN_SEQUENCE, ((Integer) f_19804_.m_135370_(PORT_BUILTIN_SEQUENCE)).intValue() + 1);
	}

	private void applyPortableControllerAnimations() {
	}

	/**
	 * Every controller name takes the default branch. For example, if slot "a" plays "x", then
	 * "empty" from slot "b" is ignored while "empty" from slot "a" clears it. A null or blank slot
	 * can always clear.
	 */
	public void setControllerAnimation(String controller, String animation) {
		if (animation == null || animation.isBlank())
			animation = "empty";

		String slot = controller == null ? "" : controller;

		switch (slot) {
			default -> {
				if ("empty".equals(animation) && !slot.isBlank() && !slot.equals(portableProcedureOwner))
					return;

				setAnimation(animation);
				portableProcedureOwner = slot;
			}
		}
	}

	/**
	 * Every controller name, and null too, returns the single shared animationprocedure.
	 */
	public String getControllerAnimation(String controller) {
		if (controller == null)
			return animationprocedure;

		switch (controller) {
			default -> {
				return animationprocedure;
			}
		}
	}

	private static boolean portableFinished(AnimationController<?> controller) {
		return controller.hasAnimationFinished();
	}

	private static void portableReset(AnimationController<?> controller) {
		// The controller is stopped and then reset, so the next clip starts from its first frame
		// and not where the last one stopped.
		controller.stop();
		controller.forceAnimationReset();
	}

	private void portablePlay(AnimationController<?> controller, String clip, String mode) {
		RawAnimation animation;

		// Any mode other than these three, including "PLAY_ONCE", falls to the default and plays
		// the clip once.
		switch (mode) {
			case "LOOP" -> animation = RawAnimation.begin().thenLoop(clip);
			case "HOLD" -> animation = RawAnimation.begin().thenPlayAndHold(clip);
			case "DEFAULT" -> animation = RawAnimation.begin().thenPlay(clip);
			default -> animation = RawAnimation.begin().then(clip, Animation.LoopType.PLAY_ONCE);
		}

		controller.setAnimation(animation);
	}

	/**
	 * The checks run in order and the first match wins. The controller returns STOP while a
	 * one-shot procedure clip is set, so the two controllers never play together. The flying clip
	 * is used both in the air and when moving on the ground.
	 */
	private PlayState movementPredicate(AnimationState<ButterflyBewitcherEntity> event) {
		if (!animationprocedure.equals("empty")) {
			return PlayState.STOP;
		} else if (this.m_21224_()) {
			this.portablePlay(event.getController(), "animation.butterfly.death", "PLAY_ONCE");
			return PlayState.CONTINUE;
		} else if (this.m_20072_()) {
			this.portablePlay(event.getController(), "animation.butterfly.scurrying", "LOOP");
			return PlayState.CONTINUE;
		} else if (this.m_6144_()) {
			this.portablePlay(event.getController(), "animation.butterfly.idle", "LOOP");
			return PlayState.CONTINUE;
		} else if (this.m_20142_()) {
			this.portablePlay(event.getController(), "animation.butterfly.grab", "LOOP");
			return PlayState.CONTINUE;
		} else if (!this.m_20096_()) {
			this.portablePlay(event.getController(), "animation.butterfly.flying", "LOOP");
			return PlayState.CONTINUE;
		} else if (this.ultimateAnimationMoving(event.isMoving())) {
			this.portablePlay(event.getController(), "animation.butterfly.flying", "LOOP");
			return PlayState.CONTINUE;
		} else {
			this.portablePlay(event.getController(), "animation.butterfly.idle", "LOOP");
			return PlayState.CONTINUE;
		}
	}

	private String portablePreviousProcedure = "empty";

	/**
	 * Three cases apply: "empty" resets and stops, a new name restarts the controller with that
	 * clip, and a finished clip hands control back to movementPredicate.
	 */
	private PlayState procedurePredicate(AnimationState<ButterflyBewitcherEntity> event) {
		final String request = animationprocedure;

		if (request.equals("empty")) {
			portablePreviousProcedure = "empty";
			portableReset(event.getController());
			return PlayState.STOP;
		} else if (!request.equals(portablePreviousProcedure)) {
			portableReset(event.getController());
			portablePlay(event.getController(), request, "DEFAULT");
			portablePreviousProcedure = request;
			return PlayState.CONTINUE;
		} else if (portableFinished(event.getController())) {
			// Only the local field is cleared, and the synced ANIMATION keeps its name. The clip
			// replays only after the sequence changes again.
			animationprocedure = "empty";
			portablePreviousProcedure = "empty";
			portableReset(event.getController());
			return PlayState.STOP;
		}

		return PlayState.CONTINUE;
	}

	@Override
	protected void m_6153_() {
		// The body is removed on the 20th call.
		++this.f_20919_;
		// This override does not call the inherited method. The == test removes the entity only
		// once, at the exact count.
		if (this.f_20919_ == 20) {
			this.m_142687_(RemovalReason.KILLED);
		}
	}

	/**
	 * Returns the raw synced value, which may still be the default "undefined" because it is not
	 * normalized here.
	 */
	public String getSyncedAnimation() {
		return (String) this.f_19804_.m_135370_(ANIMATION);
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		// In preview mode the normal controllers are never added; a static preview adds no
		// controller at all.
		if (geckoPreviewActive()) {
			if (!geckoPreviewStatic()) {
				data.add(new AnimationController<ButterflyBewitcherEntity>(this, "preview", 0, event -> event.setAndContinue(this.geckoPreviewOneShot ? RawAnimation.begin().thenPlayAndHold(this.geckoPreviewAnimation) : RawAnimation.begin().thenLoop(this.geckoPreviewAnimation))));
			}
			return;
		}

		// Both controllers send particle keyframes to the same handler.
		data.add(
				new AnimationController<>(this, "movement", 0, this::movementPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));

		data.add(
				new AnimationController<>(this, "procedure", 0, this::procedurePredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
	}

	/**
	 * Static and concurrent, so it is shared by every instance and across threads. Each distinct
	 * unknown effect string is logged only once.
	 */
	private static final java.util.Set<String> UNKNOWN_PARTICLE_EFFECTS = java.util.concurrent.ConcurrentHashMap.newKeySet();

	private void spawnKeyframeParticle(ParticleKeyframeEvent<ButterflyBewitcherEntity> event) {
		String effect = event.getKeyframeData().getEffect();
		// A string that cannot be parsed gives a null id. Only SimpleParticleType ids spawn a
		// particle, at half the entity's height with zero velocity; any other id is logged as
		// unknown.
		ResourceLocation id = ResourceLocation.m_135820_(effect);
		if (id != null && BuiltInRegistries.f_257034_.m_7745_(id) instanceof SimpleParticleType particle) {
			this.m_9236_().m_7106_(particle, this.m_20185_(), this.m_20186_() + (double) this.m_20206_() * 0.5D, this.m_20189_(), 0.0D, 0.0D, 0.0D);
		} else if (UNKNOWN_PARTICLE_EFFECTS.add(effect)) {
			LanvirelMod.LOGGER.warn("Particle keyframe effect \"{}\" in ButterflyBewitcher animations is not a registered particle id, so nothing is spawned", effect);
		}
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}

	/**
	 * Remembers the dying target across ticks so its counter survives until the target changes.
	 */
	private LivingEntity lastDeadAttackTarget;
	private int deadAttackTargetTicks;

	private void clearInvalidAttackTarget() {
		LivingEntity target = this.m_5448_();

		// Targets that are creative or spectator players are dropped at once and the dead-target
		// tracking is reset.
		if (target instanceof Player player && (player.m_7500_() || player.m_5833_())) {
			this.lastDeadAttackTarget = null;
			this.deadAttackTargetTicks = 0;
			this.m_6710_(null);
			return;
		}

		// A dying target is dropped on the third straight tick: the counter goes 1, 2, then 3, and
		// stops there. A different dying target restarts the count at 0.
		if (target != null && target.m_21224_()) {
			if (target != this.lastDeadAttackTarget) {
				this.lastDeadAttackTarget = target;
				this.deadAttackTargetTicks = 0;
			}

			if (this.deadAttackTargetTicks < 3)
				++this.deadAttackTargetTicks;

			if (this.deadAttackTargetTicks >= 3)
				this.m_6710_(null);
			return;
		}

		// A living target or no target resets the tracking.
		this.lastDeadAttackTarget = null;
		this.deadAttackTargetTicks = 0;
	}
}
