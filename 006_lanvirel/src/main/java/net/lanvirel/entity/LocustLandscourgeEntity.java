/*
 * Defines a hostile flying mob that chases its target with a custom move goal, strolls to random
 * points up to 16 blocks away on every axis, refuses two damage types, and drops targets that fail
 * the checks in clearInvalidAttackTarget. Animation requests flow one way: setAnimation stores the
 * clip name in the synced ANIMATION value and bumps a synced sequence counter, and
 * applyPortableBuiltinAnimation, run from m_6075_ when m_5776_ is true, copies the clip into
 * animationprocedure once it sees the counter change. The one normal GeckoLib controller runs
 * orderedRules_movement, which fills nine ordered rules and lets RulePlaybackState pick one.
 * Preview mode, chosen through the gecko preview setters before registerControllers runs, replaces
 * that controller with one fixed clip.
 */
package net.lanvirel.entity;

import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.lanvirel.LanvirelMod;
import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.procedures.LanviRelSpawnConfigProcedure;
import net.lanvirel.procedures.BloodWormOnInitialEntitySpawnProcedure;
import net.lanvirel.procedures.LocustTickProcedure;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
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
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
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
import net.minecraft.world.entity.ai.goal.BreathAirGoal;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.FollowMobGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.DungeonHooks;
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

public class LocustLandscourgeEntity extends Monster implements GeckoPreviewEntity, GeoEntity, IdleAnimationAccess {
	/**
	 * When true, the preview controller plays its clip once and holds the last frame instead of
	 * looping it.
	 */
	private boolean geckoPreviewOneShot;
	@Override public String geckoIdleAnimationName() { return "animation.locust.idle"; }
	@Override public void geckoSetPreviewOneShot(boolean once) { this.geckoPreviewOneShot = once; }
	/**
	 * Null means preview is off, an empty string means a static preview that registers no
	 * controller, and any other text is the clip to preview; geckoPreviewConfigure turns a null
	 * argument into the empty string, so once configured the preview stays active.
	 */
	private String geckoPreviewAnimation = null;
	/**
	 * Only stored and returned by geckoPreviewScale; the entity's own size is not affected by it.
	 */
	private float geckoPreviewScale = 1.0F;
	@Override public void geckoSetPreviewScale(float scale) { this.geckoPreviewScale = scale; }
	public float geckoPreviewScale() { return this.geckoPreviewScale; }
	@Override public void geckoPreviewConfigure(String animation) { this.geckoPreviewAnimation = animation == null ? "" : animation; }
	@Override public boolean geckoPreviewActive() { return this.geckoPreviewAnimation != null; }
	@Override public boolean geckoPreviewStatic() { return "".equals(this.geckoPreviewAnimation); }
	/**
	 * SHOOT, TEXTURE and DATA_randomsize get their defaults in m_8097_; TEXTURE is saved under
	 * "Texture", DATA_randomsize under "Datarandomsize" and ANIMATION under "AnimationProcedure".
	 */
	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.m_135353_(LocustLandscourgeEntity.class, EntityDataSerializers.f_135035_);
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.m_135353_(LocustLandscourgeEntity.class, EntityDataSerializers.f_135030_);
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.m_135353_(LocustLandscourgeEntity.class, EntityDataSerializers.f_135030_);
	public static final EntityDataAccessor<Integer> DATA_randomsize = SynchedEntityData.m_135353_(LocustLandscourgeEntity.class, EntityDataSerializers.f_135028_);
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	/**
	 * swinging latches when m_21324_ at the partial tick is positive and clears seven units of
	 * m_46467_ time after lastSwing; the attack rule matches on it.
	 */
	private boolean swinging;
	private boolean lastloop;
	private long lastSwing;
	/**
	 * Requested clip, "empty" meaning none; written by setAnimation, replaced from synced data
	 * when the sequence changes, and reset to "empty" once a requested play-once clip completes.
	 */
	public String animationprocedure = "empty";
	private String procedureControllerRequester = "";

	/**
	 * Compares current coordinates with f_19854_, f_19855_ and f_19856_; climbing is passed as
	 * false, so only the x and z change counts and purely vertical motion does not match the
	 * moving rule.
	 */
	private boolean ultimateAnimationMoving(boolean reported) {
		return ultimateActualMotion(reported, this.m_20185_() - this.f_19854_, this.m_20186_() - this.f_19855_, this.m_20189_() - this.f_19856_, false);
	}

	/**
	 * Non-finite deltas count as not moving. Example: dx and dz of 0.0005 give 0.0000005, not
	 * above 0.000001, so false; dx of 0.002 alone gives 0.000004, so true.
	 */
	private static boolean ultimateActualMotion(boolean reported, double dx, double dy, double dz, boolean climbing) {
		if (!Double.isFinite(dx) || !Double.isFinite(dy) || !Double.isFinite(dz)) return false;
		double movement = dx * dx + dz * dz + (climbing ? dy * dy : 0.0);
		if (movement <= 0.000001) return false;
		return true;
	}

	/**
	 * Builds the entity from the registered type; the packet contents are not read.
	 */
	public LocustLandscourgeEntity(PlayMessages.SpawnEntity packet, Level world) {
		this(LanvirelModEntities.LOCUST_LANDSCOURGE.get(), world);
	}

	/**
	 * The FlyingMoveControl gets a turn limit of 10 and its hover flag set to true.
	 */
	public LocustLandscourgeEntity(EntityType<LocustLandscourgeEntity> type, Level world) {
		super(type, world);
		f_21364_ = 1;
		m_21557_(false);
		m_274367_(0.6f);
		this.f_21342_ = new FlyingMoveControl(this, 10, true);
	}

	@Override
	protected void m_8097_() {
		// The sequence counter starts at 0, equal to portableBuiltinReceived's starting value, so
		// the client copies nothing until the first setAnimation bumps it.
		super.m_8097_();
		this.f_19804_.m_135372_(PORT_BUILTIN_SEQUENCE, 0);
		this.f_19804_.m_135372_(SHOOT, false);
		this.f_19804_.m_135372_(ANIMATION, "undefined");
		this.f_19804_.m_135372_(TEXTURE, "locust_landscourge");
		this.f_19804_.m_135372_(DATA_randomsize, 1);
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
		// Flying navigation pairs with the flying move control so paths are not tied to the
		// ground.
		return new FlyingPathNavigation(this, world);
	}

	@Override
	protected void m_8099_() {
		super.m_8099_();
		// Priority-1 chase goal that claims only MOVE. It may start when a target exists and the
		// move control's m_24995_ check is false, and continues while that check is true and the
		// target passes m_6084_.
		this.f_21345_.m_25352_(1, new Goal() {
			{
				this.m_7021_(EnumSet.of(Goal.Flag.MOVE));
			}

			@Override
			public boolean m_8036_() {
				if (LocustLandscourgeEntity.this.m_5448_() != null && !LocustLandscourgeEntity.this.m_21566_().m_24995_()) {
					return true;
				} else {
					return false;
				}
			}

			@Override
			public boolean m_8045_() {
				return LocustLandscourgeEntity.this.m_21566_().m_24995_() && LocustLandscourgeEntity.this.m_5448_() != null && LocustLandscourgeEntity.this.m_5448_().m_6084_();
			}

			@Override
			public void m_8056_() {
				LivingEntity entity = LocustLandscourgeEntity.this.m_5448_();
				Vec3 vec3d = entity.m_20299_(1);
				// Aims the move control at the target's m_20299_(1) position with speed factor
				// 1.0.
				LocustLandscourgeEntity.this.f_21342_.m_6849_(vec3d.f_82479_, vec3d.f_82480_, vec3d.f_82481_, 1.0);
			}

			@Override
			public void m_8037_() {
				LivingEntity entity = LocustLandscourgeEntity.this.m_5448_();
				// When the two boxes pass m_82381_ it attacks via m_7327_; otherwise it re-aims
				// only while m_20280_ to the target is below 16, so farther targets are not
				// re-aimed here.
				if (LocustLandscourgeEntity.this.m_20191_().m_82381_(entity.m_20191_())) {
					LocustLandscourgeEntity.this.m_7327_(entity);
				} else {
					double dist = LocustLandscourgeEntity.this.m_20280_(entity);
					if (dist < 16) {
						Vec3 vec3d = entity.m_20299_(1);
						LocustLandscourgeEntity.this.f_21342_.m_6849_(vec3d.f_82479_, vec3d.f_82480_, vec3d.f_82481_, 1.0);
					}
				}
			}
		});
		// Goes into f_21346_, a separate selector from the f_21345_ movement goals, so its
		// priority does not compete with them.
		this.f_21346_.m_25352_(2, new HurtByTargetGoal(this));
		// Keeps the stroll speed 1.3 and interval 20 but replaces the destination: each axis, y
		// included, gets an offset of (r*2-1)*16 from a random r, so r values of 0.75, 0.25 and
		// 0.5 give offsets of +8, -8 and 0.
		this.f_21345_.m_25352_(3, new RandomStrollGoal(this, 1.3, 20) {
			@Override
			protected Vec3 m_7037_() {
				RandomSource random = LocustLandscourgeEntity.this.m_217043_();
				double dir_x = LocustLandscourgeEntity.this.m_20185_() + ((random.m_188501_() * 2 - 1) * 16);
				double dir_y = LocustLandscourgeEntity.this.m_20186_() + ((random.m_188501_() * 2 - 1) * 16);
				double dir_z = LocustLandscourgeEntity.this.m_20189_() + ((random.m_188501_() * 2 - 1) * 16);
				return new Vec3(dir_x, dir_y, dir_z);
			}
		});
		// Follows other mobs at speed 1, with both distance arguments set to 50.
		this.f_21345_.m_25352_(4, new FollowMobGoal(this, (float) 1, (float) 50, (float) 50));
		this.f_21345_.m_25352_(5, new BreathAirGoal(this));
		this.f_21345_.m_25352_(6, new FloatGoal(this));
		this.f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
	}

	@Override
	public MobType m_6336_() {
		return MobType.f_21642_;
	}

	@Override
	public SoundEvent m_7515_() {
		// Each sound is looked up by resource id in the Forge sound registry on every call rather
		// than cached.
		return (SoundEvent) ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("lanvirel:hornetbuzzlong"));
	}

	@Override
	public SoundEvent m_7975_(DamageSource ds) {
		// This id has no namespace, so ResourceLocation places it under the default minecraft
		// namespace.
		return (SoundEvent) ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.generic.hurt"));
	}

	@Override
	public SoundEvent m_5592_() {
		return (SoundEvent) ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("lanvirel:creepy_arthropod_tiny"));
	}

	@Override
	public boolean m_142535_(float l, float d, DamageSource source) {
		return false;
	}

	@Override
	public boolean m_6469_(DamageSource source, float amount) {
		// Sources of either listed damage type are refused before the base handling; every other
		// source goes to super.
		if (source.m_276093_(DamageTypes.f_268671_))
			return false;
		if (source.m_276093_(DamageTypes.f_268585_))
			return false;
		return super.m_6469_(source, amount);
	}

	@Override
	@Nullable
	public SpawnGroupData m_6518_(ServerLevelAccessor world, DifficultyInstance difficulty, MobSpawnType reason, @Nullable SpawnGroupData livingdata, @Nullable CompoundTag tag) {
		// Base spawn setup runs first, then BloodWormOnInitialEntitySpawnProcedure on this entity;
		// the base result is returned unchanged.
		SpawnGroupData retval = super.m_6518_(world, difficulty, reason, livingdata, tag);
		BloodWormOnInitialEntitySpawnProcedure.execute(world, this);
		return retval;
	}

	@Override
	public void m_7380_(CompoundTag compound) {
		super.m_7380_(compound);
		// Writes the same three tag names that m_7378_ reads back.
		compound.m_128359_("Texture", this.getTexture());
		compound.m_128405_("Datarandomsize", this.f_19804_.m_135370_(DATA_randomsize));
		compound.m_128359_("AnimationProcedure", this.f_19804_.m_135370_(ANIMATION));
	}

	@Override
	public void m_7378_(CompoundTag compound) {
		super.m_7378_(compound);
		// Each value is restored only if its tag exists, so a tag without it keeps the default set
		// in m_8097_.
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
		// Target cleanup runs before super so the base logic already sees a cleared target; the
		// animation sync runs after super, and LocustTickProcedure runs whatever m_5776_ returns,
		// with m_6210_ called last.
		if (!this.m_9236_().m_5776_())
			this.clearInvalidAttackTarget();
		super.m_6075_();
		if (this.m_9236_().m_5776_()) { this.applyPortableControllerAnimations(); this.applyPortableBuiltinAnimation(); }
		LocustTickProcedure.execute(this.m_9236_(), this.m_20185_(), this.m_20186_(), this.m_20189_(), this);
		this.m_6210_();
	}

	@Override
	public EntityDimensions m_6972_(Pose pose) {
		// Every pose uses the base dimensions scaled by 0.6.
		return super.m_6972_(pose).m_20388_((float) 0.6);
	}

	@Override
	protected void m_7840_(double y, boolean onGroundIn, BlockState state, BlockPos pos) {
		// Empty override, so the base handling for this call never runs.
		return;
	}

	@Override
	public void m_20242_(boolean ignored) {
		// The argument is ignored and true is always passed on, so this state cannot be turned off
		// through this method; m_8107_ sets it again after its base call.
		super.m_20242_(true);
	}

	@Override
	public void m_8107_() {
		super.m_8107_();
		this.m_20242_(true);
	}

	/**
	 * The spawn check passes the block coordinates to LanviRelSpawnConfigProcedure. The entity is
	 * also added as a dungeon mob with weight 180.
	 */
	public static void init() {
		// Uses ON_GROUND placement and the MOTION_BLOCKING_NO_LEAVES heightmap; the predicate
		// ignores entity type, reason and random.
		SpawnPlacements.m_21754_(LanvirelModEntities.LOCUST_LANDSCOURGE.get(), SpawnPlacements.Type.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (entityType, world, reason, pos, random) -> {
			int x = pos.m_123341_();
			int y = pos.m_123342_();
			int z = pos.m_123343_();
			return LanviRelSpawnConfigProcedure.execute(world, x, y, z);
		});
		DungeonHooks.addDungeonMob(LanvirelModEntities.LOCUST_LANDSCOURGE.get(), 180);
	}

	public static AttributeSupplier.Builder createAttributes() {
		// Starts from Mob's default builder and overrides six attribute values; the builder is
		// returned unbuilt.
		AttributeSupplier.Builder builder = Mob.m_21552_();
		builder = builder.m_22268_(Attributes.f_22279_, 0.15);
		builder = builder.m_22268_(Attributes.f_22276_, 8);
		builder = builder.m_22268_(Attributes.f_22284_, 1);
		builder = builder.m_22268_(Attributes.f_22281_, 1);
		builder = builder.m_22268_(Attributes.f_22277_, 10);
		builder = builder.m_22268_(Attributes.f_22280_, 0.15);
		return builder;
	}

	/** Picks the first matching rule in order, skipping play-once clips that already finished while still matched. */
	static final class RulePlaybackState {
		/**
		 * active is the rule index now chosen or -1; completed is set only during the call in
		 * which a play-once rule finished. consumed[i] holds the key of a finished play-once rule
		 * so it is skipped until that rule stops matching or its key changes.
		 */
		int active = -1, completed = -1;
		String activeKey = "";
		String[] consumed;
		boolean changed;
		/**
		 * A true entry lets a finished play-once rule restart while still matched instead of being
		 * consumed.
		 */
		final boolean[] repeatWhenMatched;
		RulePlaybackState(int count) { this(count, new boolean[count]); }
		RulePlaybackState(int count, boolean[] repeatWhenMatched) {
			this.consumed = new String[count]; this.repeatWhenMatched = repeatWhenMatched;
		}
		/**
		 * finished says whether the controller's current clip has ended. A finished active
		 * play-once rule is recorded in completed and consumed unless it repeats; an unfinished
		 * one with its finish flag set is kept even if an earlier rule matches. The first matched
		 * rule with a non-blank key that is not a consumed play-once then wins.
		 */
		int choose(boolean[] matches, String[] keys, String[] modes, boolean[] finish, boolean finished) {
			completed = -1;
			changed = false;
			// A rule that stops matching forgets its consumed key, so its clip can play again the
			// next time it matches.
			for (int i = 0; i < matches.length; i++) if (!matches[i]) consumed[i] = null;
			if (active >= 0 && "PLAY_ONCE".equals(modes[active]) && finished) {
				if (!repeatWhenMatched[active]) consumed[active] = activeKey;
				completed = active;
			} else if (active >= 0 && "PLAY_ONCE".equals(modes[active]) && finish[active]) return active;
			int selected = -1;
			for (int i = 0; i < matches.length; i++)
				if (matches[i] && keys[i] != null && !keys[i].isBlank() && (!"PLAY_ONCE".equals(modes[i]) || !keys[i].equals(consumed[i]))) { selected = i; break; }
			String key = selected < 0 ? "" : keys[selected];
			// changed asks the caller to restart. Example: the attack rule 2 finishes while
			// swinging is still true; repeatWhenMatched[2] keeps it unconsumed, selected and
			// completed are both 2, so changed is true and the clip restarts.
			changed = selected != active || !key.equals(activeKey) || (selected >= 0 && selected == completed && repeatWhenMatched[selected]);
			active = selected; activeKey = key; return active;
		}
	}

	private String portableProcedureOwner = "";
	/**
	 * Bumped on every accepted setAnimation, so repeating the same clip name still changes synced
	 * data and is noticed by applyPortableBuiltinAnimation.
	 */
	private static final EntityDataAccessor<Integer> PORT_BUILTIN_SEQUENCE = SynchedEntityData.m_135353_(LocustLandscourgeEntity.class, EntityDataSerializers.f_135028_);
	/**
	 * Last sequence value the client has acted on.
	 */
	private int portableBuiltinReceived;

	/**
	 * f_19797_ value at the last setAnimation call; MIN_VALUE means none yet.
	 */
	private int portableBuiltinLastRequest = Integer.MIN_VALUE;

	public void applyPortableBuiltinAnimation() {
		int sequence = this.f_19804_.m_135370_(PORT_BUILTIN_SEQUENCE);
		// Acts only on a new sequence value and clears portablePreviousProcedure, so
		// procedurePredicate would treat the clip as new and start it fresh.
		if (sequence != portableBuiltinReceived) {
			portableBuiltinReceived = sequence;
			animationprocedure = this.f_19804_.m_135370_(ANIMATION);
			portablePreviousProcedure = "empty";
		}
	}

	public void setAnimation(String animation) {
		portableProcedureOwner = "";
		// Null, blank and "undefined", the synced default, all become "empty".
		if (animation == null || animation.isBlank() || animation.equals("undefined"))
			animation = "empty";
		// A repeat of the current clip within one f_19797_ step of the last request only moves the
		// timestamp. Example: same-clip requests at 100 and 101 send one update; one at 103 sends
		// again since 103 minus 101 is 2.
		if (animation.equals(animationprocedure) && portableBuiltinLastRequest != Integer.MIN_VALUE && this.f_19797_ - portableBuiltinLastRequest <= 1) {
			portableBuiltinLastRequest = this.f_19797_;
			return;
		}
		portableBuiltinLastRequest = this.f_19797_;
		animationprocedure = animation;
		portablePreviousProcedure = "empty";
		this.f_19804_.m_135381_(ANIMATION, animation);
		// Clip first, then the counter, so a reader that sees the new count finds the new clip.
		this.f_19804_.m_135381_(PORT_BUILTIN_SEQUENCE, this.f_19804_.m_135370_(PORT_BUILTIN_SEQUENCE) + 1);
	}

	private void applyPortableControllerAnimations() {
	}

	/**
	 * Every controller name falls to the default branch. An "empty" request from a named
	 * controller that does not own the current clip is ignored; otherwise the clip is set and the
	 * caller becomes owner, which has to follow setAnimation because it clears the owner.
	 */
	public void setControllerAnimation(String controller, String animation) {
		if (animation == null || animation.isBlank()) animation = "empty";
		switch (controller == null ? "" : controller) {
			default -> {
				if ("empty".equals(animation) && controller != null && !controller.isBlank() && !controller.equals(portableProcedureOwner)) return;
				setAnimation(animation);
				portableProcedureOwner = controller == null ? "" : controller;
			}
		}
	}

	public String getControllerAnimation(String controller) {
		// Returns the same animationprocedure for every controller name, null included.
		if (controller == null) return animationprocedure;
		switch (controller) {
			default -> { return animationprocedure; }
		}
	}

	private static boolean portableFinished(AnimationController<?> controller) {
		return controller.hasAnimationFinished();
	}

	private static void portableReset(AnimationController<?> controller) {
		// Stop plus forced reset makes the next clip start from its first frame.
		controller.stop();
		controller.forceAnimationReset();
	}

	private void portablePlay(AnimationController<?> controller, String clip, String mode) {
		// "LOOP", "DEFAULT" and "HOLD" map to their own GeckoLib forms; any other mode,
		// "PLAY_ONCE" included, plays once.
		RawAnimation animation = switch (mode) {
			case "LOOP" -> RawAnimation.begin().thenLoop(clip);
			case "DEFAULT" -> RawAnimation.begin().thenPlay(clip);
			case "HOLD" -> RawAnimation.begin().thenPlayAndHold(clip);
			default -> RawAnimation.begin().then(clip, Animation.LoopType.PLAY_ONCE);
		};
		controller.setAnimation(animation);
	}

	/**
	 * Only rule 2, the attack clip, restarts while still matched after finishing; play-once rules
	 * 1 and 3 are consumed until they stop matching.
	 */
	private final RulePlaybackState ruleState_movement = new RulePlaybackState(9,
			new boolean[] {false, false, true, false, false, false, false, false, false});
	private final boolean[] ruleMatches_movement = new boolean[9];
	private final String[] ruleKeys_movement = new String[9];
	private static final String[] ruleModes_movement = {"LOOP", "PLAY_ONCE", "PLAY_ONCE", "PLAY_ONCE", "LOOP", "LOOP", "LOOP", "LOOP", "LOOP"};
	private static final boolean[] ruleFinish_movement = new boolean[] {false, false, false, false, false, false, false, false, false};
	private boolean portableAttackPlaying;

	/**
	 * Rules run in index order: high flight outranks a requested clip, which outranks attack, then
	 * the state checks, movement and finally idle, which always matches and so keeps the choice
	 * from being -1.
	 */
	private PlayState orderedRules_movement(AnimationState<LocustLandscourgeEntity> event) {
		final var entity = this;
		final var world = this.m_9236_();
		final double x = this.m_20185_();
		final double y = this.m_20186_();
		final double z = this.m_20189_();
		// Example: latched when m_46467_ reads 1000, the swing clears once it reaches 1007.
		if (entity.m_21324_(event.getPartialTick()) > 0f && !this.swinging) {
			this.swinging = true;
			this.lastSwing = world.m_46467_();
		}
		if (this.swinging && this.lastSwing + 7L <= world.m_46467_())
			this.swinging = false;
		boolean finished = portableFinished(event.getController());
		boolean[] matches = ruleMatches_movement;
		matches[0] = (this.isHighFlightActive()); ruleKeys_movement[0] = ("animation.locust.flying");
		matches[1] = (!(this.animationprocedure.equals("empty"))); ruleKeys_movement[1] = (this.animationprocedure);
		// Also stays matched while rule 2 is active and unfinished, so a short swing still lets
		// the attack clip play to its end.
		matches[2] = (ruleState_movement.active == 2 && !finished || this.swinging); ruleKeys_movement[2] = ("animation.locust.attack");
		matches[3] = (entity.m_21224_()); ruleKeys_movement[3] = ("animation.locust.death");
		matches[4] = (entity.m_20072_()); ruleKeys_movement[4] = ("animation.locust.scurrying");
		matches[5] = (entity.m_6144_()); ruleKeys_movement[5] = ("animation.locust.grab");
		matches[6] = (entity.m_20142_()); ruleKeys_movement[6] = ("animation.locust.scurrying");
		matches[7] = (this.ultimateAnimationMoving(event.isMoving())); ruleKeys_movement[7] = ("animation.locust.flying");
		matches[8] = (true); ruleKeys_movement[8] = ("animation.locust.idle");
		int selected = ruleState_movement.choose(matches, ruleKeys_movement, ruleModes_movement, ruleFinish_movement, finished);
		// After the requested clip finishes and is consumed, the request is cleared; rule 1 then
		// stops matching and its consumed mark is dropped on the next call.
		if (ruleState_movement.completed == 1 && ruleKeys_movement[1].equals(ruleState_movement.consumed[1])) this.animationprocedure = "empty";
		if (selected < 0) { portableReset(event.getController()); return PlayState.STOP; }
		// A change resets the controller before playing so the new clip starts from its first
		// frame.
		if (ruleState_movement.changed) { portableReset(event.getController());
			portablePlay(event.getController(), ruleKeys_movement[selected], ruleModes_movement[selected]); }
		return PlayState.CONTINUE;
	}

	/**
	 * Fixed-order chooser: stops while a clip is requested, otherwise calls portablePlay for the
	 * first state that holds, ending in idle.
	 */
	private PlayState movementPredicate(AnimationState<LocustLandscourgeEntity> event) {
		final var entity = this;
		if (!this.animationprocedure.equals("empty")) {
			return PlayState.STOP;
		}
		if (entity.m_21224_()) {
			portablePlay(event.getController(), "aanimation.locust.death", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		if (entity.m_20072_()) {
			portablePlay(event.getController(), "animation.locust.scurrying", "LOOP");
			return PlayState.CONTINUE;
		}
		if (entity.m_6144_()) {
			portablePlay(event.getController(), "animation.locust.grab", "LOOP");
			return PlayState.CONTINUE;
		}
		if (entity.m_20142_()) {
			portablePlay(event.getController(), "animation.locust.scurrying", "LOOP");
			return PlayState.CONTINUE;
		}
		if (this.isHighFlightActive()) {
					portablePlay(event.getController(), "animation.locust.flying", "LOOP");
					return PlayState.CONTINUE;
				}
		if (this.ultimateAnimationMoving(event.isMoving())) {
					portablePlay(event.getController(), "animation.locust.flying", "LOOP");
					return PlayState.CONTINUE;
				}
		portablePlay(event.getController(), "animation.locust.idle", "LOOP");
		return PlayState.CONTINUE;
	}

	/**
	 * Plays the attack clip once per swing: an unfinished started clip is kept; once finished the
	 * controller is reset, and a new clip starts only if the swing latch is still on.
	 */
	private PlayState attackingPredicate(AnimationState<LocustLandscourgeEntity> event) {
		final var entity = this;
		if (entity.m_21324_(event.getPartialTick()) > 0f && !this.swinging) {
			this.swinging = true;
			this.lastSwing = this.m_9236_().m_46467_();
		}
		if (this.swinging && this.lastSwing + 7L <= this.m_9236_().m_46467_())
			this.swinging = false;
		if (this.portableAttackPlaying && !portableFinished(event.getController())) {
			return PlayState.CONTINUE;
		}
		if (this.portableAttackPlaying) { this.portableAttackPlaying = false; portableReset(event.getController()); }
		if (this.swinging) {
			this.portableAttackPlaying = true;
			portableReset(event.getController());
			portablePlay(event.getController(), "animation.locust.attack", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		return PlayState.STOP;
	}

	/**
	 * Last clip started by procedurePredicate, used to tell a new request from one already
	 * playing.
	 */
	private String portablePreviousProcedure = "empty";

	/**
	 * A new request restarts the controller in DEFAULT mode; a finished one clears the request;
	 * "empty" stops the controller.
	 */
	private PlayState procedurePredicate(AnimationState<LocustLandscourgeEntity> event) {
		final String request = this.animationprocedure;
		if (request.equals("empty")) {
			this.portablePreviousProcedure = "empty";
			portableReset(event.getController());
			return PlayState.STOP;
		}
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
		// Replaces the base handling: f_20919_ counts up and the entity is removed as KILLED when
		// it reaches exactly 20.
		++this.f_20919_;
		if (this.f_20919_ == 20) {
			this.m_142687_(Entity.RemovalReason.KILLED);
		}
	}

	public String getSyncedAnimation() {
		return this.f_19804_.m_135370_(ANIMATION);
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		// The preview-or-normal choice is made here, so the preview setters have to be called
		// before this runs. The normal controller uses a transition length of 5 and routes
		// particle keyframes to spawnKeyframeParticle.
		if (this.geckoPreviewActive()) {
			if (!this.geckoPreviewStatic()) data.add(new AnimationController<>(this, "preview", 0, event ->
				event.setAndContinue(this.geckoPreviewOneShot ? RawAnimation.begin().thenPlayAndHold(this.geckoPreviewAnimation) : RawAnimation.begin().thenLoop(this.geckoPreviewAnimation))));
			return;
		}
		data.add(new AnimationController<>(this, "movement", 5, this::orderedRules_movement).setParticleKeyframeHandler(this::spawnKeyframeParticle));
	}

	/**
	 * Shared by all instances so each unrecognized effect is warned about only once; the
	 * concurrent set allows adds from more than one thread.
	 */
	private static final Set<String> UNKNOWN_PARTICLE_EFFECTS = ConcurrentHashMap.newKeySet();

	/**
	 * Spawns one particle at x, y plus half of m_20206_, and z with zero velocity, but only when
	 * the effect parses to an id that resolves to a SimpleParticleType; otherwise nothing is
	 * spawned.
	 */
	private void spawnKeyframeParticle(ParticleKeyframeEvent<LocustLandscourgeEntity> event) {
		String effect = event.getKeyframeData().getEffect();
		ResourceLocation id = ResourceLocation.m_135820_(effect);
		if (id != null && BuiltInRegistries.f_257034_.m_7745_(id) instanceof SimpleParticleType particleType)
			this.m_9236_().m_7106_(particleType, this.m_20185_(), this.m_20186_() + (double) this.m_20206_() * 0.5D, this.m_20189_(), 0.0D, 0.0D, 0.0D);
		else if (UNKNOWN_PARTICLE_EFFECTS.add(effect))
			LanvirelMod.LOGGER.warn("Particle keyframe effect \"{}\" in LocustLandscourge animations is not a registered particle id, so nothing is spawned", effect);
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}

	/**
	 * Tick of the last yaw sample; MIN_VALUE forces the next sample to reseed from the baseline.
	 */
	private long ultimateVisualYawTick = Long.MIN_VALUE;
	private float ultimateVisualYawPrevious;
	private float ultimateVisualYawCurrent;

	/**
	 * Moves the rendered yaw toward f_20883_ by at most rate/20 per f_19797_ step, 180/20 = 9
	 * here, then blends previous and current by partial limited to 0..1. Example: previous 0 and
	 * current 9 at partial 0.5 give 4.5.
	 */
	public float ultimateSampleVisualYaw(float partial, float baseline) {
		// Clearing the tick here makes the next valid sample start from baseline rather than turn
		// from a stale angle.
		if (!this.m_6084_() || this.m_5803_() || this.m_20159_()) {
			this.ultimateVisualYawTick = Long.MIN_VALUE;
			return baseline;
		}
		if (!Float.isFinite(baseline)) baseline = 0.0F;
		long now = this.f_19797_;
		long elapsed = now - this.ultimateVisualYawTick;
		float rate = 180.0F;
		if (!Float.isFinite(rate) || rate <= 0.0F) rate = 180.0F;
		// elapsed is forced to 1 on both paths, so the turn limit stays one step's worth however
		// many steps passed.
		if (this.ultimateVisualYawTick == Long.MIN_VALUE || elapsed < 0L) {
			this.ultimateVisualYawPrevious = Mth.m_14177_(baseline);
			elapsed = 1L;
		} else if (elapsed > 0L) {
			this.ultimateVisualYawPrevious = this.ultimateVisualYawCurrent;
			elapsed = 1L;
		}
		// Current is recomputed once per f_19797_ value, so render calls within a step share one
		// pair and only partial changes the result.
		if (this.ultimateVisualYawTick != now) {
			float desired = this.f_20883_;
			if (!Float.isFinite(desired)) desired = baseline;
			float limit = rate / 20.0F * elapsed;
			float step = Mth.m_14177_(desired - this.ultimateVisualYawPrevious);
			this.ultimateVisualYawCurrent = Mth.m_14177_(this.ultimateVisualYawPrevious + Mth.m_14036_(step, -limit, limit));
			this.ultimateVisualYawTick = now;
		}
		if (!Float.isFinite(partial)) partial = 0.0F;
		float delta = Mth.m_14177_(this.ultimateVisualYawCurrent - this.ultimateVisualYawPrevious);
		return Mth.m_14177_(this.ultimateVisualYawPrevious + delta * Mth.m_14036_(partial, 0.0F, 1.0F));
	}

	/**
	 * Caches the result, recomputed at most once per m_46467_ value.
	 */
	private long highFlightCheckTick = Long.MIN_VALUE;
	private boolean highFlightClear;
	private LivingEntity lastDeadAttackTarget;
	private int deadAttackTargetTicks;

	/**
	 * False when m_20096_ is true; otherwise true only if both blocks directly below the entity's
	 * block position have shapes that pass m_83281_, stopping at the first that fails.
	 */
	private boolean isHighFlightActive() {
		if (this.m_20096_()) return false;
		long tick = this.m_9236_().m_46467_();
		if (this.highFlightCheckTick != tick) {
			Level level = this.m_9236_();
			BlockPos.MutableBlockPos below = this.m_20183_().m_122032_();
			this.highFlightClear = true;
			for (int i = 0; i < 2; i++) {
				below.m_122173_(Direction.DOWN);
				if (!level.m_8055_(below).m_60812_(level, below).m_83281_()) {
					this.highFlightClear = false;
					break;
				}
			}
			this.highFlightCheckTick = tick;
		}
		return this.highFlightClear;
	}

	/**
	 * Clears a player target at once when m_7500_ or m_5833_ holds. A target in the m_21224_ state
	 * is cleared on the third consecutive call with that target: counts go 1, 2, 3, and switching
	 * to another such target restarts at 1. Any other target resets the tracking fields.
	 */
	private void clearInvalidAttackTarget() {
		var target = this.m_5448_();
		if (target instanceof Player player && (player.m_7500_() || player.m_5833_())) {
			this.lastDeadAttackTarget = null;
			this.deadAttackTargetTicks = 0;
			this.m_6710_(null);
			return;
		}
		if (target != null && target.m_21224_()) {
			if (target != this.lastDeadAttackTarget) {
				this.lastDeadAttackTarget = target;
				this.deadAttackTargetTicks = 0;
			}
			if (this.deadAttackTargetTicks < 3) ++this.deadAttackTargetTicks;
			if (this.deadAttackTargetTicks >= 3) this.m_6710_(null);
			return;
		}
		this.lastDeadAttackTarget = null;
		this.deadAttackTargetTicks = 0;
	}

}
