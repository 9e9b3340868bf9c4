/*
 * A climbing hostile mob with GeckoLib animations, a filter on incoming damage, separate immunity
 * windows for each kind of source, and a cap on damage taken. Each server tick decides whether the
 * mob touches a wall and which side it is on, and syncs both. m_6147_ and the movement override
 * m_7023_ read these values to steer the mob along the wall. On the client, each tick copies clip
 * requests that setAnimation sent through synced data into animationprocedure. The "procedure"
 * controller plays that clip once while the "movement" controller stands aside. If
 * geckoPreviewConfigure ran before registerControllers, a single preview controller replaces both
 * normal controllers.
 */
package net.lanvirel.entity;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.lanvirel.LanvirelMod;
import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.procedures.LanviRelSpawnConfigProcedure;
import net.lanvirel.procedures.GlobalDamageImmunityProcedure;
import net.lanvirel.procedures.SpiderBroodOnEntityTickUpdateProcedure;
import net.lanvirel.procedures.SpiderWidowEntityDiesProcedure;
import net.lanvirel.procedures.SpiderWidowEntityIsHurtProcedure;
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
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.ClimbOnTopOfPowderSnowGoal;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.MoveBackToVillageGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.navigation.WallClimberNavigation;
import net.minecraft.world.entity.ambient.Bat;
import net.minecraft.world.entity.animal.Bee;
import net.minecraft.world.entity.animal.Parrot;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Silverfish;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.WebBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.network.PlayMessages;
import net.minecraftforge.registries.ForgeRegistries;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.keyframe.event.ParticleKeyframeEvent;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

public class SpiderSnatcherEntity extends Monster implements GeckoPreviewEntity, GeoEntity, IdleAnimationAccess {
	@Override
	public String geckoIdleAnimationName() {
		// Same clip name that movementPredicate falls back to when nothing else applies.
		return "animation.spiderwidow.idle";
	}
	/**
	 * When true the preview controller plays its clip and holds the last frame; when false it
	 * loops the clip.
	 */
	private boolean geckoPreviewOneShot;

	@Override
	public void geckoSetPreviewOneShot(boolean once) {
		this.geckoPreviewOneShot = once;
	}

	/**
	 * Three states: null means preview is off, "" means a static preview with no controller, and
	 * any other value is the clip to preview.
	 */
	private String geckoPreviewAnimation = null;
	private float geckoPreviewScale = 1f;

	@Override
	public void geckoSetPreviewScale(float scale) {
		this.geckoPreviewScale = scale;
	}

	public float geckoPreviewScale() {
		return this.geckoPreviewScale;
	}

	@Override
	public void geckoPreviewConfigure(String animation) {
		// Null maps to "", so configuring with null still turns preview on, in its static form.
		this.geckoPreviewAnimation = animation == null ? "" : animation;
	}

	@Override
	public boolean geckoPreviewActive() {
		return this.geckoPreviewAnimation != null;
	}

	@Override
	public boolean geckoPreviewStatic() {
		// In a static preview, registerControllers adds no controller at all.
		return "".equals(this.geckoPreviewAnimation);
	}

	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.m_135353_(SpiderSnatcherEntity.class, EntityDataSerializers.f_135035_);
	/**
	 * Clip name sent to clients by setAnimation, saved as "AnimationProcedure"; its default
	 * "undefined" is one of the values setAnimation treats as "empty".
	 */
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.m_135353_(SpiderSnatcherEntity.class, EntityDataSerializers.f_135030_);
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.m_135353_(SpiderSnatcherEntity.class, EntityDataSerializers.f_135030_);
	/**
	 * Starts at 0 and is saved and loaded under "Datasnatcher_limit".
	 */
	public static final EntityDataAccessor<Integer> DATA_snatcher_limit = SynchedEntityData.m_135353_(SpiderSnatcherEntity.class, EntityDataSerializers.f_135028_);
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	private boolean swinging;
	private boolean lastloop;
	private long lastSwing;
	/**
	 * Local copy of the requested clip; "empty" means no procedure clip, which lets
	 * movementPredicate run. On the client applyPortableBuiltinAnimation refreshes it, and
	 * procedurePredicate sets it back to "empty" when the clip ends.
	 */
	public String animationprocedure = "empty";
	private String procedureControllerRequester = "";

	/**
	 * Tick of the last real motion seen while m_6147_ was true; Long.MIN_VALUE means none.
	 */
	private long ultimateLastClimbMotionTick = Long.MIN_VALUE;

	/**
	 * While m_6147_ is true, vertical motion counts, and the result stays true for 3 ticks after
	 * the last real motion, so the scurrying loop doesn't flicker during short pauses on a wall.
	 * Example: motion at tick 100 keeps the result true through tick 103, and it turns false at
	 * 104.
	 */
	private boolean ultimateAnimationMoving(boolean reported) {
		if (this.m_6147_()) {
			if (ultimateActualMotion(reported, this.m_20185_() - this.f_19854_, this.m_20186_() - this.f_19855_, this.m_20189_() - this.f_19856_, true)) {
				this.ultimateLastClimbMotionTick = this.f_19797_;
				return true;
			}
			// Both bounds are checked, so a stored tick later than the current tick doesn't count
			// as recent.
			if (this.ultimateLastClimbMotionTick <= this.f_19797_ && this.ultimateLastClimbMotionTick >= this.f_19797_ - 3L)
				return true;
		} else {
			// Cleared whenever m_6147_ is false, so a new climb starts with no grace period.
			this.ultimateLastClimbMotionTick = Long.MIN_VALUE;
		}
		return ultimateActualMotion(reported, this.m_20185_() - this.f_19854_, this.m_20186_() - this.f_19855_, this.m_20189_() - this.f_19856_, this.m_6147_());
	}

	/**
	 * The threshold is on the squared distance, so it means movement above 0.001 per tick. The
	 * vertical part counts only when climbing, and any non-finite delta counts as not moving.
	 * Example: dx = dz = 0.0005 gives 5e-7, which is below 1e-6, so the result is false.
	 */
	private static boolean ultimateActualMotion(boolean reported, double dx, double dy, double dz, boolean climbing) {
		return Double.isFinite(dx) && Double.isFinite(dy) && Double.isFinite(dz)
				&& (dx * dx + dz * dz + (climbing ? dy * dy : 0.0)) > 1.0e-6;
	}

	/**
	 * Client-side constructor: it ignores the packet contents and builds the entity from the
	 * registered type.
	 */
	public SpiderSnatcherEntity(PlayMessages.SpawnEntity packet, Level world) {
		this(LanvirelModEntities.SPIDER_SNATCHER.get(), world);
	}

	public SpiderSnatcherEntity(EntityType<SpiderSnatcherEntity> type, Level world) {
		super(type, world);
		f_21364_ = 50;
		m_21557_(false);
		m_274367_(0.6F);
	}

	@Override
	protected void m_8097_() {
		super.m_8097_();
		// Defaults are no wall contact and face -1, which syncedSpiderWallFace reads as null. The
		// sequence starts at 0, the same as portableBuiltinReceived, so clients replay nothing at
		// spawn.
		this.f_19804_.m_135372_(SPIDER_WALL_CONTACT, false);
		this.f_19804_.m_135372_(SPIDER_WALL_FACE, -1);
		this.f_19804_.m_135372_(PORT_BUILTIN_SEQUENCE, 0);
		this.f_19804_.m_135372_(SHOOT, false);
		this.f_19804_.m_135372_(ANIMATION, "undefined");
		this.f_19804_.m_135372_(TEXTURE, "spiderwidow");
		this.f_19804_.m_135372_(DATA_snatcher_limit, 0);
	}

	public void setTexture(String texture) {
		this.f_19804_.m_135381_(TEXTURE, texture);
	}

	public String getTexture() {
		return (String) this.f_19804_.m_135370_(TEXTURE);
	}

	public Packet<ClientGamePacketListener> m_5654_() {
		// Forge's spawning packet, which lets clients build the entity through the packet
		// constructor above.
		return NetworkHooks.getEntitySpawningPacket(this);
	}

	@Override
	protected PathNavigation m_6037_(Level world) {
		// Vanilla wall-climbing navigation, so paths can lead up vertical surfaces.
		return new WallClimberNavigation(this, world);
	}

	@Override
	protected void m_8099_() {
		super.m_8099_();
		// Targeting goals use priorities 1–14, with lower numbers preferred: players first, then
		// whatever hurt the mob, then villagers and the listed insect and flying mobs.
		this.f_21346_.m_25352_(1, new NearestAttackableTargetGoal(this, Player.class, true, true));
		this.f_21346_.m_25352_(2, new HurtByTargetGoal(this).m_26044_());
		this.f_21346_.m_25352_(3, new NearestAttackableTargetGoal(this, Villager.class, true, true));
		this.f_21346_.m_25352_(4, new NearestAttackableTargetGoal(this, ButterflyBewitcherEntity.class, true, true));
		this.f_21346_.m_25352_(5, new NearestAttackableTargetGoal(this, ButterflyBewitcherGiantEntity.class, true, true));
		this.f_21346_.m_25352_(6, new NearestAttackableTargetGoal(this, FlyFestererEntity.class, true, true));
		this.f_21346_.m_25352_(7, new NearestAttackableTargetGoal(this, MosquitoMorbidityEntity.class, true, true));
		this.f_21346_.m_25352_(8, new NearestAttackableTargetGoal(this, LongLegsFlyEntity.class, true, true));
		this.f_21346_.m_25352_(9, new NearestAttackableTargetGoal(this, Silverfish.class, true, true));
		this.f_21346_.m_25352_(10, new NearestAttackableTargetGoal(this, MothMoontrackerEntity.class, true, true));
		this.f_21346_.m_25352_(11, new NearestAttackableTargetGoal(this, SilverfishSpectreEntity.class, true, true));
		this.f_21346_.m_25352_(12, new NearestAttackableTargetGoal(this, Parrot.class, true, true));
		this.f_21346_.m_25352_(13, new NearestAttackableTargetGoal(this, Bat.class, true, true));
		this.f_21346_.m_25352_(14, new NearestAttackableTargetGoal(this, Bee.class, true, true));
		// Movement and attack goals use priorities 15–21. This melee goal returns a fixed 5.76
		// from m_6639_ for every target; the next one derives its value from the m_20205_ of both
		// entities, e.g. 2.0 for this mob and 1.0 for the target give 2*2+1 = 5.
		this.f_21345_.m_25352_(15, new MeleeAttackGoal(this, 1.2, false) {
			@Override
			protected double m_6639_(LivingEntity entity) {
				return 5.76D;
			}
		});
		this.f_21345_.m_25352_(16, new MeleeAttackGoal(this, 1.2, false) {
			@Override
			protected double m_6639_(LivingEntity entity) {
				return this.f_25540_.m_20205_() * this.f_25540_.m_20205_() + entity.m_20205_();
			}
		});
		this.f_21345_.m_25352_(17, new ClimbOnTopOfPowderSnowGoal(this, this.m_9236_()));
		this.f_21345_.m_25352_(18, new MoveBackToVillageGoal(this, 0.6, false));
		this.f_21345_.m_25352_(19, new RandomStrollGoal(this, 1));
		this.f_21345_.m_25352_(20, new RandomLookAroundGoal(this));
		this.f_21345_.m_25352_(21, new FloatGoal(this));
	}

	@Override
	public MobType m_6336_() {
		return MobType.f_21642_;
	}

	public SoundEvent m_7515_() {
		// Each sound is looked up by id in Forge's sound registry on every call.
		return ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("lanvirel:creepy_arthropod_large"));
	}

	public SoundEvent m_7975_(DamageSource ds) {
		return ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.generic.hurt"));
	}

	public SoundEvent m_5592_() {
		return ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.spider.death"));
	}

	@Override
	public boolean m_6469_(DamageSource source, float amount) {
		// The hurt procedure runs for every incoming hit, including hits rejected below.
		SpiderWidowEntityIsHurtProcedure.execute(this.m_9236_(), this.m_20185_(), this.m_20186_(), this.m_20189_(), this);
		// Arrows, thrown potions and effect clouds (checked on m_7640_) and four damage types are
		// refused outright. Every other hit goes through the immunity-window logic in
		// ultimateDamageHit.
		if (source.m_7640_() instanceof AbstractArrow)
			return false;
		if (source.m_7640_() instanceof ThrownPotion || source.m_7640_() instanceof AreaEffectCloud)
			return false;
		if (source.m_276093_(DamageTypes.f_268671_))
			return false;
		if (source.m_276093_(DamageTypes.f_268585_))
			return false;
		if (source.m_276093_(DamageTypes.f_268493_))
			return false;
		if (source.m_276093_(DamageTypes.f_268641_))
			return false;
		return this.ultimateDamageHit(source, amount);
	}

	@Override
	public void m_6667_(DamageSource source) {
		super.m_6667_(source);
		// The death procedure runs after the inherited death handling, at the mob's last position.
		SpiderWidowEntityDiesProcedure.execute(this.m_9236_(), this.m_20185_(), this.m_20186_(), this.m_20189_());
	}

	@Override
	public void m_7380_(CompoundTag compound) {
		super.m_7380_(compound);
		compound.m_128359_("Texture", this.getTexture());
		compound.m_128405_("Datasnatcher_limit", (this.f_19804_.m_135370_(DATA_snatcher_limit)));
		compound.m_128359_("AnimationProcedure", this.f_19804_.m_135370_(ANIMATION));
	}

	@Override
	public void m_7378_(CompoundTag compound) {
		super.m_7378_(compound);
		// Each key is checked before it is read, so saves that lack a key keep the defaults set in
		// m_8097_.
		if (compound.m_128441_("Texture"))
			this.setTexture(compound.m_128461_("Texture"));
		if (compound.m_128441_("AnimationProcedure"))
			this.f_19804_.m_135381_(ANIMATION, compound.m_128461_("AnimationProcedure"));
		if (compound.m_128441_("Datasnatcher_limit"))
			this.f_19804_.m_135381_(DATA_snatcher_limit, compound.m_128451_("Datasnatcher_limit"));
	}

	@Override
	public void m_6075_() {

		// Runs before the inherited tick, so goals never act this tick on a target that
		// clearInvalidAttackTarget drops.
		if (!this.m_9236_().m_5776_())
			this.clearInvalidAttackTarget();
		super.m_6075_();
		if (!this.m_9236_().m_5776_()) {
			net.minecraft.world.entity.LivingEntity attackTarget = this.m_5448_();
			// A live target counts as too low when its y is more than 1.0 below this mob. Example:
			// own y 70 and target y 68.5 gives 68.5 < 69, so wall contact is cleared and the mob
			// stays on the ground.
			boolean targetWithinClimbHeight = attackTarget == null || !attackTarget.m_6084_() || attackTarget.m_20186_() >= this.m_20186_() - 1.0D;
			// Contact turns on when f_19862_ is true. It stays on while m_20096_ is false and a
			// wall is still within reach. It is always off while m_20159_ is true or the target is
			// too low.
			this.f_19804_.m_135381_(SPIDER_WALL_CONTACT, (this.f_19862_ || (Boolean) this.f_19804_.m_135370_(SPIDER_WALL_CONTACT)
					&& !this.m_20096_() && this.findSpiderWallContact() != null) && !this.m_20159_() && targetWithinClimbHeight);
			// The search prefers the face synced last time, so in a corner the contact doesn't
			// flip between two touching walls from one tick to the next; -1 is synced when there
			// is no contact.
			SpiderSnatcherEntity.SpiderWallContact face = (Boolean) this.f_19804_.m_135370_(SPIDER_WALL_CONTACT) ? this.findSpiderWallContact(this.syncedSpiderWallFace()) : null;
			this.f_19804_.m_135381_(SPIDER_WALL_FACE, face == null ? -1 : face.direction().ordinal());
		}
		if (this.m_9236_().m_5776_()) {
			// On the client, new clip requests from the server are picked up before the animation
			// controllers next read animationprocedure.
			this.applyPortableControllerAnimations();
			this.applyPortableBuiltinAnimation();
		}
		// The brood procedure runs every tick on both client and server.
		SpiderBroodOnEntityTickUpdateProcedure.execute(this.m_9236_(), this.m_20185_(), this.m_20186_(), this.m_20189_(), this);
		this.m_6210_();
	}

	@Override
	public EntityDimensions m_6972_(Pose pose) {
		EntityDimensions dimensions = super.m_6972_(pose);
		// Every pose uses the type's dimensions scaled by 1.4.
		return dimensions.m_20388_(1.4f);
	}

	public static void init() {
		// Spawns on the ground at the heightmap surface, and only where the config procedure
		// accepts the block coordinates.
		SpawnPlacements.m_21754_(LanvirelModEntities.SPIDER_SNATCHER.get(), SpawnPlacements.Type.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (entityType, world, reason, pos,
				random) -> {
			int x = pos.m_123341_();
			int y = pos.m_123342_();
			int z = pos.m_123343_();
			return LanviRelSpawnConfigProcedure.execute(world, x, y, z);
		});
	}

	public static AttributeSupplier.Builder createAttributes() {
		AttributeSupplier.Builder builder = Mob.m_21552_();
		builder = builder.m_22268_(Attributes.f_22279_, 0.29);
		builder = builder.m_22268_(Attributes.f_22276_, 200);
		builder = builder.m_22268_(Attributes.f_22284_, 3);
		builder = builder.m_22268_(Attributes.f_22281_, 14);
		builder = builder.m_22268_(Attributes.f_22277_, 80);
		builder = builder.m_22268_(Attributes.f_22278_, 100);
		return builder;
	}

	/**
	 * Controller name that made the last request through setControllerAnimation; it is "" after a
	 * direct setAnimation call.
	 */
	private String portableProcedureOwner = "";
	/**
	 * Bumped on each accepted setAnimation, so clients notice a new request even when the clip
	 * name is the same as before.
	 */
	private static final EntityDataAccessor<Integer> PORT_BUILTIN_SEQUENCE = SynchedEntityData.m_135353_(SpiderSnatcherEntity.class, EntityDataSerializers.f_135028_);
	private int portableBuiltinReceived;
	/**
	 * Tick of the last setAnimation call; Integer.MIN_VALUE means never, which turns off the
	 * same-tick check and keeps the tick subtraction from overflowing.
	 */
	private int portableBuiltinLastRequest = Integer.MIN_VALUE;

	/**
	 * Acts only when the synced sequence has changed. Resetting portablePreviousProcedure makes
	 * procedurePredicate restart the clip even if the name is unchanged. Example: the sequence
	 * goes from 4 to 5, the client copies the clip and the controller replays it from frame one.
	 */
	public void applyPortableBuiltinAnimation() {
		int sequence = this.f_19804_.m_135370_(PORT_BUILTIN_SEQUENCE);
		if (sequence == this.portableBuiltinReceived)
			return;
		this.portableBuiltinReceived = sequence;
		this.animationprocedure = this.f_19804_.m_135370_(ANIMATION);
		this.portablePreviousProcedure = "empty";
	}

	/**
	 * Null, blank and "undefined" all become "empty". A repeat of the current clip within one tick
	 * of the previous request only refreshes the timestamp. Example: "bite" requested at ticks 10,
	 * 11 and 12 bumps the sequence once, at tick 10, so a clip requested every tick plays through
	 * instead of restarting each tick.
	 */
	public void setAnimation(String animation) {
		this.portableProcedureOwner = "";
		if (animation == null || animation.isBlank() || animation.equals("undefined"))
			animation = "empty";
		if (animation.equals(this.animationprocedure) && this.portableBuiltinLastRequest != Integer.MIN_VALUE
				&& this.f_19797_ - this.portableBuiltinLastRequest <= 1) {
			this.portableBuiltinLastRequest = this.f_19797_;
			return;
		}
		this.portableBuiltinLastRequest = this.f_19797_;
		this.animationprocedure = animation;
		this.portablePreviousProcedure = "empty";
		// ANIMATION is written before the sequence is bumped, so a client that sees the new
		// sequence reads the new clip.
		this.f_19804_.m_135381_(ANIMATION, animation);
		this.f_19804_.m_135381_(PORT_BUILTIN_SEQUENCE, this.f_19804_.m_135370_(PORT_BUILTIN_SEQUENCE) + 1);
	}

	private void applyPortableControllerAnimations() {}

	/**
	 * Every controller name shares a single slot through the default branch. An "empty" request
	 * from a named controller that doesn't own the current clip is ignored, so one controller
	 * can't cancel another's clip. A null or blank controller can always clear it.
	 */
	public void setControllerAnimation(String controller, String animation) {
		if (animation == null || animation.isBlank())
			animation = "empty";
		String slot = controller == null ? "" : controller;
		switch (slot) {
			default : {
				if ("empty".equals(animation) && !slot.isBlank() && !slot.equals(this.portableProcedureOwner))
					return;
				this.setAnimation(animation);
				this.portableProcedureOwner = slot;
			}
		}
	}

	public String getControllerAnimation(String controller) {
		// Null and every controller name read the same single slot.
		if (controller == null)
			return this.animationprocedure;
		switch (controller) {
			default :
				return this.animationprocedure;
		}
	}

	private static boolean portableFinished(software.bernie.geckolib.core.animation.AnimationController<?> controller) {
		return controller.hasAnimationFinished();
	}

	private static void portableReset(software.bernie.geckolib.core.animation.AnimationController<?> controller) {
		// Stopping and forcing a reset makes the next clip start from its first frame instead of
		// blending from the old position.
		controller.stop();
		controller.forceAnimationReset();
	}

	private void portablePlay(software.bernie.geckolib.core.animation.AnimationController<?> controller, String clip, String mode) {
		// "LOOP" loops, "HOLD" plays and holds the last frame, "DEFAULT" uses thenPlay, and any
		// other mode, including the "PLAY_ONCE" passed for death, plays once.
		RawAnimation animation = switch (mode) {
			case "LOOP" -> RawAnimation.begin().thenLoop(clip);
			case "HOLD" -> RawAnimation.begin().thenPlayAndHold(clip);
			case "DEFAULT" -> RawAnimation.begin().thenPlay(clip);
			default -> RawAnimation.begin().then(clip, software.bernie.geckolib.core.animation.Animation.LoopType.PLAY_ONCE);
		};
		controller.setAnimation(animation);
	}

	private PlayState movementPredicate(AnimationState<SpiderSnatcherEntity> event) {
		// Stops whenever a procedure clip is pending, so the two controllers never drive the model
		// at the same time. Below that, the first matching check wins: m_21224_, m_20072_,
		// m_20142_, then motion, then idle.
		if (!(this.animationprocedure.equals("empty"))) {
			return PlayState.STOP;
		}
		if (this.m_21224_()) {
			this.portablePlay(event.getController(), "animation.spiderwidow.death", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		if (this.m_20072_()) {
			this.portablePlay(event.getController(), "animation.spiderwidow.scurrying", "LOOP");
			return PlayState.CONTINUE;
		}
		if (this.m_20142_()) {
			this.portablePlay(event.getController(), "animation.spiderwidow.aggressive", "LOOP");
			return PlayState.CONTINUE;
		}
		if (ultimateAnimationMoving(event.isMoving())) {
			this.portablePlay(event.getController(), "animation.spiderwidow.scurrying", "LOOP");
			return PlayState.CONTINUE;
		}
		this.portablePlay(event.getController(), "animation.spiderwidow.idle", "LOOP");
		return PlayState.CONTINUE;
	}

	private String portablePreviousProcedure = "empty";

	/**
	 * Three cases: with no request, reset and stop. A new request resets the controller and starts
	 * the clip. When the clip has finished, animationprocedure is set back to "empty" so
	 * movementPredicate resumes. Only the local field changes; the synced ANIMATION value stays as
	 * it was.
	 */
	private PlayState procedurePredicate(AnimationState<SpiderSnatcherEntity> event) {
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
		// The counter reaches 30 exactly once, so removal happens after 30 ticks, which leaves the
		// death clip time to play.
		this.f_20919_++;
		if (this.f_20919_ == 30) {
			this.m_142687_(Entity.RemovalReason.KILLED);
		}
	}

	public String getSyncedAnimation() {
		return this.f_19804_.m_135370_(ANIMATION);
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		// In preview mode the method returns before adding the normal controllers. Outside it,
		// both controllers use a 6-tick transition and pass particle keyframes to
		// spawnKeyframeParticle.
		if (this.geckoPreviewActive()) {
			if (!this.geckoPreviewStatic())
				data.add(new AnimationController<>(this, "preview", 0, event -> event.setAndContinue(this.geckoPreviewOneShot ? RawAnimation.begin().thenPlayAndHold(this.geckoPreviewAnimation) : RawAnimation.begin().thenLoop(this.geckoPreviewAnimation))));
			return;
		}
		data.add(new AnimationController<>(this, "movement", 6, this::movementPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new AnimationController<>(this, "procedure", 6, this::procedurePredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
	}

	/**
	 * Shared by all instances and safe for concurrent adds, so each unknown effect name is logged
	 * only once for as long as the class is loaded.
	 */
	private static final Set<String> UNKNOWN_PARTICLE_EFFECTS = ConcurrentHashMap.newKeySet();

	private void spawnKeyframeParticle(ParticleKeyframeEvent<SpiderSnatcherEntity> event) {
		String effect = event.getKeyframeData().getEffect();
		// A null parse result, or an id that doesn't resolve to a SimpleParticleType, falls
		// through to the warning branch. A valid particle spawns at half the mob's m_20206_ height
		// with zero velocity.
		ResourceLocation id = ResourceLocation.m_135820_(effect);
		if (id != null && BuiltInRegistries.f_257034_.m_7745_(id) instanceof SimpleParticleType particle)
			this.m_9236_().m_7106_(particle, this.m_20185_(), this.m_20186_() + this.m_20206_() * 0.5, this.m_20189_(), 0, 0, 0);
		else if (UNKNOWN_PARTICLE_EFFECTS.add(effect))
			LanvirelMod.LOGGER.warn("Particle keyframe effect \"{}\" in SpiderSnatcher animations is not a registered particle id, so nothing is spawned", effect);
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}

	@Override
	public void m_7601_(BlockState state, Vec3 multiplier) {
		// For web blocks the super call is skipped, so the given multiplier is never applied to
		// this mob.
		if (state.m_60734_() instanceof WebBlock)
			return;
		super.m_7601_(state, multiplier);
	}

	/**
	 * The procedure's value is rounded and clamped to 0..12000 ticks; NaN or infinity gives 10.
	 * Example: 25.6 gives 26, -3 gives 0 and 20000 gives 12000.
	 */
	private int ultimateDamageTicks(double damageamount, DamageSource source) {
		Entity sourceentity = source == null ? null : source.m_7639_();
		double duration = GlobalDamageImmunityProcedure.execute(this, sourceentity, damageamount);
		return Double.isFinite(duration) ? (int) Math.max(0L, Math.min(12000L, Math.round(duration))) : 10;
	}

	/**
	 * Per-kind immunity state: expiresAt is the game time when the window ends, and lastHit is the
	 * f_20898_ value saved from the last hit.
	 */
	private static final class DamageImmunityWindow {
		long expiresAt;
		float lastHit;
	}

	/**
	 * Hits with a causing entity (m_7639_ not null) and hits without one each have their own
	 * window. currentDamageWindow records which window a call in progress is using, so a call
	 * nested inside it can tell when it switches windows.
	 */
	private final DamageImmunityWindow sourcedDamageWindow = new DamageImmunityWindow();
	private final DamageImmunityWindow unsourcedDamageWindow = new DamageImmunityWindow();
	private DamageImmunityWindow currentDamageWindow;

	/**
	 * On the server the shared timer and last-hit fields are loaded from the window for this kind
	 * of source. A top-level call always reloads them, because currentDamageWindow is null again
	 * after each call. So sourced and unsourced hits never block each other.
	 */
	private boolean ultimateDamageHit(DamageSource source, float amount) {
		if (this.m_9236_().m_5776_())
			return super.m_6469_(source, amount);
		DamageImmunityWindow window = source.m_7639_() == null ? this.unsourcedDamageWindow : this.sourcedDamageWindow;
		DamageImmunityWindow previousWindow = this.currentDamageWindow;
		int previousTimer = this.f_19802_;
		float previousHit = this.f_20898_;
		long now = this.m_9236_().m_46467_();
		if (window != previousWindow) {
			// A window that has never been used has expiresAt 0, so remaining is negative and the
			// timer becomes 0. Example: expiry at 1000 and now 990 give 10 + 10 = 20.
			long remaining = Math.min(12000L, window.expiresAt - now);
			this.f_19802_ = remaining > 0 ? (int) remaining + 10 : 0;
			this.f_20898_ = window.lastHit;
		}
		this.currentDamageWindow = window;
		try {
			int before = this.f_19802_;
			float healthBefore = this.m_21223_();
			// A timer at or below 10 means no active window, which matches the +10 offset added
			// when a window is loaded. Sources with the f_273918_ tag always count as fresh.
			boolean fresh = before <= 10 || source.m_269533_(DamageTypeTags.f_273918_);
			boolean accepted = super.m_6469_(source, amount);
			// Only a fresh hit that super accepted, or one that changed the timer, sets a new
			// window length based on the health actually lost. A duration of 0 leaves the timer at
			// 0, so the next hit lands at once.
			if (fresh && this.f_19802_ > 10 && (accepted || this.f_19802_ != before)) {
				double damageamount = Math.max(0.0, (double) healthBefore - this.m_21223_());
				int duration = this.ultimateDamageTicks(damageamount, source);
				this.f_19802_ = duration == 0 ? 0 : duration + 10;
				window.expiresAt = now + duration;
			}
			window.lastHit = this.f_20898_;
			return accepted;
		} finally {
			this.currentDamageWindow = previousWindow;
			// Restores the outer call's state only when a nested call used a different window.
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
	 * Passes the value through unchanged when it is 1e9 or more, when the source has type
	 * f_286979_, or when it is zero, negative or non-finite. Otherwise the damage beyond m_6103_
	 * is capped at 70. Example: 100 with 10 from m_6103_ gives min(100, 70 + 10) = 80.
	 */
	public float ultimateApplyDamageCap(float reduced, DamageSource source) {
		if (reduced >= 1.0e9F || source != null && source.m_276093_(DamageTypes.f_286979_))
			return reduced;
		Entity sourceentity = source == null ? null : source.m_7639_();
		if (reduced <= 0.0F || !Float.isFinite(reduced))
			return reduced;
		double absorption = Math.max(0.0F, this.m_6103_());
		double damageamount = Math.max(0.0, reduced - absorption);
		if (damageamount <= 0.0)
			return reduced;
		double cap = 70.0;
		return !Double.isFinite(cap) ? reduced : (float) Math.min(reduced, Math.max(0.0, cap) + absorption);
	}

	@Override
	protected float m_6515_(DamageSource source, float amount) {
		// The cap applies to the value after the inherited reduction.
		return this.ultimateApplyDamageCap(super.m_6515_(source, amount), source);
	}

	private static final EntityDataAccessor<Boolean> SPIDER_WALL_CONTACT = SynchedEntityData.m_135353_(SpiderSnatcherEntity.class, EntityDataSerializers.f_135035_);

	@Override
	public boolean m_6147_() {
		// Reads the synced flag, so clients also report climbing while wall contact is set.
		return super.m_6147_() || !this.m_20159_() && this.f_19804_.m_135370_(SPIDER_WALL_CONTACT);
	}

	/*
	 * When the optional awcapi mod is loaded, the built-in wall pose and
	 * wall steering stay off.
	 */
	private static final boolean HAS_AWC_WALL_POSE_API = ModList.get().isLoaded("awcapi");

	/**
	 * The pose applies only while the awcapi check is false and the mob is wall-climbing.
	 */
	public boolean isSpiderWallPoseActive() {
		return !HAS_AWC_WALL_POSE_API && this.isUsingSpiderWallClimb();
	}

	private static final EntityDataAccessor<Integer> SPIDER_WALL_FACE = SynchedEntityData.m_135353_(SpiderSnatcherEntity.class, EntityDataSerializers.f_135028_);

	/**
	 * These two fields let a dead target stay targeted for a few ticks before it is dropped.
	 */
	private LivingEntity lastDeadAttackTarget;
	private int deadAttackTargetTicks;

	public Direction syncedSpiderWallFace() {
		int face = this.f_19804_.m_135370_(SPIDER_WALL_FACE);
		// -1, the value synced when there is no contact, maps to null.
		return face < 0 ? null : Direction.m_122376_(face);
	}

	/**
	 * direction is the side the wall is on; gap is the distance to that wall as measured by
	 * findSpiderWallContact.
	 */
	public record SpiderWallContact(Direction direction, double gap) {}

	public SpiderSnatcherEntity.SpiderWallContact findSpiderWallContact() {
		return this.findSpiderWallContact(null);
	}

	public SpiderSnatcherEntity.SpiderWallContact findSpiderWallContact(Direction preferred) {
		/*
		 * Probe each horizontal side for a wall within reach. The preferred
		 * side wins if it is in reach, otherwise the nearest side is used.
		 */
		AABB box = this.m_20191_();
		// Each side's gap is the absolute value of Shapes.m_193135_ for the box, the collision
		// shapes inside a probe stretched 0.125 toward that side, and the signed reach. A gap
		// below 0.125 counts as a wall. A strict comparison keeps the earlier side on a tie, and
		// null is returned if no side is in reach.
		Level level = this.m_9236_();
		SpiderSnatcherEntity.SpiderWallContact closest = null;
		double reach = 0.125D;
		double nearest = reach;
		for (Direction direction : Direction.Plane.HORIZONTAL) {
			AABB probe = box.m_82363_(direction.m_122429_() * reach, 0.0D, direction.m_122431_() * reach);
			double gap = Math.abs(Shapes.m_193135_(direction.m_122434_(), box, level.m_186434_(this, probe), direction.m_122421_().m_122540_() * reach));
			if (direction == preferred && gap < reach)
				return new SpiderWallContact(direction, gap);
			if (gap < nearest) {
				nearest = gap;
				closest = new SpiderWallContact(direction, gap);
			}
		}
		return closest;
	}

	public boolean isUsingSpiderWallClimb() {
		return this.m_6084_() && !this.m_20159_() && this.f_19804_.m_135370_(SPIDER_WALL_CONTACT);
	}

	private boolean steerAlongSpiderWall(Vec3 input) {
		// Any failed check returns false, so m_7023_ falls back to the inherited movement.
		if (HAS_AWC_WALL_POSE_API || !this.m_21515_() || this.m_20096_()
				|| this.m_20160_() || this.m_20069_() || this.m_20077_()
				|| this.m_21255_() || !this.isUsingSpiderWallClimb())
			return false;
		// Example: input (0.6, 0, 0.8) gives drive 1.0. With m_6113_ at 0.29 that gives speed
		// min(0.2, 0.29) = 0.2.
		double drive = Math.min(1.0D, Math.hypot(input.f_82479_, input.f_82481_));
		double speed = Math.min(0.2D, this.m_6113_() * drive);
		if (speed < 1.0e-3D)
			return false;
		SpiderSnatcherEntity.SpiderWallContact contact = this.findSpiderWallContact();
		if (contact == null)
			return false;
		Direction wall = contact.direction();
		// Project the look direction onto the wall plane.
		Vec3 look = this.m_20252_(1.0F);
		// The axis that points into the wall is dropped and the vertical part is kept. Example:
		// against a wall on the x axis with look (0.6, 0, 0.8), the tangent is (0, 0, 0.8), the
		// factor is 0.2 / 0.8 = 0.25, and the mob moves 0.2 along z.
		double tangentX = wall.m_122429_() == 0 ? look.f_82479_ : 0.0D;
		double tangentZ = wall.m_122431_() == 0 ? look.f_82481_ : 0.0D;
		double tangentY = look.f_82480_;
		LivingEntity target = this.m_5448_();
		if (target != null && target.m_6084_() && target.m_20186_() > this.m_20186_()) {
			// Bias the motion upward while the target is above.
			tangentX *= 0.65D;
			tangentZ *= 0.65D;
			tangentY += 0.25D;
		}
		double tangentLength = Math.sqrt(tangentX * tangentX + tangentY * tangentY + tangentZ * tangentZ);
		// The 0.1 floor keeps the factor bounded when the look points almost straight into the
		// wall.
		double factor = speed / Math.max(0.1D, tangentLength);
		// Moving an extra gap + 0.01 toward the wall keeps the mob touching it, so contact stays
		// set next tick.
		double contactPush = contact.gap() + 0.01D;
		this.m_183634_();
		this.m_6478_(MoverType.SELF, new Vec3(tangentX * factor + wall.m_122429_() * contactPush, tangentY * factor, tangentZ * factor + wall.m_122431_() * contactPush));
		// Velocity is cleared after the move, so momentum doesn't build up between ticks on the
		// wall.
		this.m_20256_(Vec3.f_82478_);
		this.m_267651_(true);
		return true;
	}

	@Override
	public void m_7023_(Vec3 input) {
		if (!this.steerAlongSpiderWall(input))
			super.m_7023_(input);
	}

	private void clearInvalidAttackTarget() {
		LivingEntity target = this.m_5448_();
		// A player target for which m_7500_ or m_5833_ is true is dropped at once.
		if (target instanceof Player player && (player.m_7500_() || player.m_5833_())) {
			this.lastDeadAttackTarget = null;
			this.deadAttackTargetTicks = 0;
			this.m_6710_(null);
			return;
		}
		if (target != null && target.m_21224_()) {
			// Drop a dead target after a few ticks.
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
		// A live target, or no target, resets the dead-target tracking.
		this.lastDeadAttackTarget = null;
		this.deadAttackTargetTicks = 0;
	}
}
