/*
 * Defines a GeckoLib-animated Monster that climbs walls, plays server-requested animation clips,
 * limits damage through its own immunity windows and caps each hit. On the server, each tick
 * clears unusable attack targets, then recomputes a synced wall-contact flag and wall face;
 * m_6147_ and the travel override read these to steer the mob along the wall. A server-side
 * setAnimation call writes a clip name and bumps a sequence counter; clients copy the clip into
 * animationprocedure when the counter changes. Three controllers (movement, attacking, procedure)
 * then pick clips from that state. Hurt requests pass through source filters, then
 * ultimateDamageHit, while m_6515_ caps the reduced amount.
 */
package net.lanvirel.entity;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.lanvirel.LanvirelMod;
import net.lanvirel.client.animation.MovementSpeedController;
import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.procedures.LanviRelSpawnConfigProcedure;
import net.lanvirel.procedures.GlobalDamageImmunityProcedure;
import net.lanvirel.procedures.ProwlMoveProcedure;
import net.lanvirel.procedures.SpiderProwlerEntityIsHurtProcedure;
import net.lanvirel.procedures.SpiderWanderOnInitialEntitySpawnProcedure;
import net.lanvirel.procedures.WanderTickProcedure;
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
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.ClimbOnTopOfPowderSnowGoal;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LeapAtTargetGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.MoveBackToVillageGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.navigation.WallClimberNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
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
import software.bernie.geckolib.core.animation.Animation;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

public class SpiderProwlerEntity extends Monster implements GeckoPreviewEntity, GeoEntity, AwcEnabled, MovementAnimationAccess, IdleAnimationAccess {
	/**
	 * Chooses how the preview controller plays its clip: true plays it once and holds the last
	 * frame, false loops it.
	 */
	private boolean geckoPreviewOneShot;
	@Override
	public String geckoIdleAnimationName() {
		return "animation.spiderwander.idle";
	}
	@Override
	public void geckoSetPreviewOneShot(boolean once) {
		this.geckoPreviewOneShot = once;
	}
	/**
	 * Null means no preview; an empty string means a static preview with no controller; anything
	 * else is the clip to preview.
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
		// Null becomes "", so once this is called geckoPreviewActive stays true and a missing clip
		// gives a static preview.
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
	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.<Boolean>m_135353_(SpiderProwlerEntity.class, EntityDataSerializers.f_135035_);
	/**
	 * Synced clip name requested by setAnimation. Its initial value is "undefined", and it is
	 * saved under "AnimationProcedure".
	 */
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.<String>m_135353_(SpiderProwlerEntity.class, EntityDataSerializers.f_135030_);
	/**
	 * Synced texture name, initially "spiderwander", saved and restored under the "Texture" key.
	 */
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.<String>m_135353_(SpiderProwlerEntity.class, EntityDataSerializers.f_135030_);
	/**
	 * Synced integer, saved and restored under "Dataontheprowl". Within this class only save and
	 * load touch it.
	 */
	public static final EntityDataAccessor<Integer> DATA_ontheprowl = SynchedEntityData.<Integer>m_135353_(SpiderProwlerEntity.class, EntityDataSerializers.f_135028_);
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	private boolean swinging;
	private boolean lastloop;
	private long lastSwing;
	/**
	 * Local clip request. "empty" means none: movementPredicate stops while it holds anything
	 * else, and procedurePredicate plays it and sets it back to "empty" when the clip finishes.
	 */
	public String animationprocedure = "empty";
	private String procedureControllerRequester = "";
	/**
	 * Value of f_19797_ at the last tick in which real motion was seen while m_6147_ was true;
	 * Long.MIN_VALUE means no such tick.
	 */
	private long ultimateLastClimbMotionTick = Long.MIN_VALUE;
	/**
	 * Only position deltas decide the result. While m_6147_ is true, motion counts as movement and
	 * the tick is recorded. Stillness is still reported as moving for three ticks after that
	 * recorded motion, so short stalls on a wall do not drop to idle. Example: motion at tick 100
	 * keeps this true through tick 103; at tick 104 it falls through to the plain delta check.
	 */
	private boolean ultimateAnimationMoving(boolean reported) {
		if (this.m_6147_()) {
			if (ultimateActualMotion(reported, this.m_20185_() - this.f_19854_, this.m_20186_() - this.f_19855_, this.m_20189_() - this.f_19856_, true)) {
				this.ultimateLastClimbMotionTick = this.f_19797_;
				return true;
			}
			// The upper bound rejects a recorded tick that is ahead of the current counter.
			if (this.ultimateLastClimbMotionTick <= this.f_19797_ && this.ultimateLastClimbMotionTick >= this.f_19797_ - 3L)
				return true;
		} else {
			// Not climbing clears the record, so a later climb does not inherit an old grace
			// window.
			this.ultimateLastClimbMotionTick = Long.MIN_VALUE;
		}
		// climbing is passed as true here too, so vertical-only motion also counts.
		return ultimateActualMotion(reported, this.m_20185_() - this.f_19854_, this.m_20186_() - this.f_19855_, this.m_20189_() - this.f_19856_, true);
	}
	/**
	 * Compares the squared per-tick displacement with 1.0E-6. Example: dx 0.0008 and dz 0.0005
	 * give 8.9E-7, which is not movement. Any non-finite delta returns false.
	 */
	private static boolean ultimateActualMotion(boolean reported, double dx, double dy, double dz, boolean climbing) {
		return Double.isFinite(dx) && Double.isFinite(dy) && Double.isFinite(dz) && dx * dx + dz * dz + (climbing ? dy * dy : 0D) > 1.0E-6D;
	}

	/**
	 * Client-side constructor for the spawn message; it delegates to the registered SPIDER_PROWLER
	 * type.
	 */
	public SpiderProwlerEntity(PlayMessages.SpawnEntity packet, Level world) {
		this(LanvirelModEntities.SPIDER_PROWLER.get(), world);
	}

	public SpiderProwlerEntity(EntityType<SpiderProwlerEntity> type, Level world) {
		super(type, world);
		this.f_21364_ = 100;
		this.m_21557_(false);
		this.m_274367_(0.6f);
	}

    /**
     * Every synced accessor used by this class gets its default here, including the wall and
     * sequence accessors declared further down. A face of -1 means no wall, and the sequence
     * starts at 0 to match portableBuiltinReceived.
     */
    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(SPIDER_WALL_CONTACT, false);
        this.f_19804_.m_135372_(SPIDER_WALL_FACE, -1);
        this.f_19804_.m_135372_(PORT_BUILTIN_SEQUENCE, 0);
        this.f_19804_.m_135372_(SHOOT, false);
        this.f_19804_.m_135372_(ANIMATION, "undefined");
        this.f_19804_.m_135372_(TEXTURE, "spiderwander");
        this.f_19804_.m_135372_(DATA_ontheprowl, 0);
    }

	public void setTexture(String texture) {
		this.f_19804_.m_135381_(TEXTURE, texture);
	}

	public String getTexture() {
		return this.f_19804_.m_135370_(TEXTURE);
	}

	/**
	 * Uses Forge's entity spawning packet instead of the vanilla one.
	 */
	@Override
	public Packet<ClientGamePacketListener> m_5654_() {
		return NetworkHooks.getEntitySpawningPacket(this);
	}

	/**
	 * Wall-climber navigation lets paths run up vertical surfaces; the wall-contact logic in
	 * m_6075_ and m_7023_ handles the actual movement.
	 */
	@Override
	protected PathNavigation m_6037_(Level world) {
		return new WallClimberNavigation(this, world);
	}

	/**
	 * Goals with a lower number take precedence when they compete for the same controls. Players
	 * are the first target choice, and a target found through HurtByTargetGoal comes after that.
	 */
	@Override
	protected void m_8099_() {
		super.m_8099_();
		this.f_21346_.m_25352_(1, new NearestAttackableTargetGoal(this, Player.class, true, true));
		// The reach value is a constant 5.29, whatever the target.
		this.f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.2, false) {
			@Override
			protected double m_6639_(LivingEntity entity) {
				return 5.29;
			}
		});
		// Reach grows with both widths. Example: an own m_20205_ of 1.0 and a target width of 0.6
		// give 1.0 + 0.6 = 1.6.
		this.f_21345_.m_25352_(3, new MeleeAttackGoal(this, 1.2, false) {
			@Override
			protected double m_6639_(LivingEntity entity) {
				return this.f_25540_.m_20205_() * this.f_25540_.m_20205_() + entity.m_20205_();
			}
		});
		this.f_21346_.m_25352_(4, new HurtByTargetGoal(this).m_26044_());
		this.f_21345_.m_25352_(5, new LeapAtTargetGoal(this, 0.5f));
		this.f_21345_.m_25352_(6, new ClimbOnTopOfPowderSnowGoal(this, this.m_9236_()));
		this.f_21345_.m_25352_(7, new LookAtPlayerGoal(this, Player.class, 20f));
		this.f_21345_.m_25352_(8, new MoveBackToVillageGoal(this, 0.6, false));
		// A random stroll may start only when the normal stroll condition holds and
		// ProwlMoveProcedure.execute agrees.
		this.f_21345_.m_25352_(9, new RandomStrollGoal(this, 1) {
			@Override
			public boolean m_8036_() {
				double x = SpiderProwlerEntity.this.m_20185_();
				double y = SpiderProwlerEntity.this.m_20186_();
				double z = SpiderProwlerEntity.this.m_20189_();
				Entity entity = SpiderProwlerEntity.this;
				Level world = SpiderProwlerEntity.this.m_9236_();
				return super.m_8036_() && ProwlMoveProcedure.execute(entity);
			}
		});
		this.f_21345_.m_25352_(10, new FloatGoal(this));
	}

	@Override
	public MobType m_6336_() {
		return MobType.f_21642_;
	}

	/**
	 * The ambient sound comes from the mod's namespace; the hurt and death sounds below use ids
	 * with no namespace, which ResourceLocation resolves to "minecraft".
	 */
	@Override
	public SoundEvent m_7515_() {
		return (SoundEvent) ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("lanvirel:creepy_arthropod_large"));
	}

	@Override
	public SoundEvent m_7975_(DamageSource source) {
		return (SoundEvent) ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.spider.hurt"));
	}

	@Override
	public SoundEvent m_5592_() {
		return (SoundEvent) ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.spider.death"));
	}

	/**
	 * SpiderProwlerEntityIsHurtProcedure runs first for every hurt request, including those
	 * rejected just below. Potion and area-cloud direct sources and five damage types are then
	 * refused outright.
	 */
	@Override
	public boolean m_6469_(DamageSource damagesource, float amount) {
		SpiderProwlerEntityIsHurtProcedure.execute(this.m_9236_(), this.m_20185_(), this.m_20186_(), this.m_20189_(), this);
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
		// Everything that was not refused goes through the per-window immunity handling.
		return ultimateDamageHit(damagesource, amount);
	}

	/**
	 * The superclass does its spawn setup first; the spawn procedure then runs and the
	 * superclass's group data is returned unchanged.
	 */
	@Override
	public SpawnGroupData m_6518_(ServerLevelAccessor world, DifficultyInstance difficulty, MobSpawnType reason, @Nullable SpawnGroupData livingdata, @Nullable CompoundTag tag) {
		SpawnGroupData retval = super.m_6518_(world, difficulty, reason, livingdata, tag);
		SpiderWanderOnInitialEntitySpawnProcedure.execute(world, this.m_20185_(), this.m_20186_(), this.m_20189_(), this);
		return retval;
	}

	@Override
	public void m_7380_(CompoundTag compound) {
		super.m_7380_(compound);
		compound.m_128359_("Texture", this.getTexture());
		compound.m_128405_("Dataontheprowl", this.f_19804_.m_135370_(DATA_ontheprowl));
		compound.m_128359_("AnimationProcedure", this.f_19804_.m_135370_(ANIMATION));
	}

	/**
	 * Each key is optional, so a missing key keeps the default set in m_8097_. Restoring ANIMATION
	 * does not bump PORT_BUILTIN_SEQUENCE, so clients copy it into animationprocedure only after
	 * the next setAnimation call.
	 */
	@Override
	public void m_7378_(CompoundTag compound) {
		super.m_7378_(compound);
		if (compound.m_128441_("Texture"))
			this.setTexture(compound.m_128461_("Texture"));
		if (compound.m_128441_("AnimationProcedure"))
			this.f_19804_.m_135381_(ANIMATION, compound.m_128461_("AnimationProcedure"));
		if (compound.m_128441_("Dataontheprowl"))
			this.f_19804_.m_135381_(DATA_ontheprowl, compound.m_128451_("Dataontheprowl"));
	}

	@Override
	public void m_6075_() {
        // Targets are cleared before the superclass tick, so this tick's goals never act on a
        // target that was just dropped.
        if (!this.m_9236_().m_5776_()) this.clearInvalidAttackTarget();
        super.m_6075_();
        if (!this.m_9236_().m_5776_()) {
            LivingEntity attackTarget = this.m_5448_();
            // A target more than one block below stops climbing. Example: at y 70, a target at
            // 68.5 fails 68.5 >= 69, so contact is cleared.
            boolean targetWithinClimbHeight = attackTarget == null || !attackTarget.m_6084_()
                    || attackTarget.m_20186_() >= this.m_20186_() - 1.0;
            // Contact starts from f_19862_. Once set, it persists while m_20096_ is false and a
            // wall is still within probe reach. It is always cleared when m_20159_ is true, the
            // target is too low or AWC is active.
            this.f_19804_.m_135381_(SPIDER_WALL_CONTACT,
                    (this.f_19862_ || (this.f_19804_.m_135370_(SPIDER_WALL_CONTACT) && !this.m_20096_() && this.findSpiderWallContact() != null))
                    && !this.m_20159_() && targetWithinClimbHeight && !this.geckoAwcActive());
            // The last synced face is passed as preferred, so the face does not flip between two
            // walls that are both in reach.
            SpiderWallContact face = this.f_19804_.m_135370_(SPIDER_WALL_CONTACT)
                    ? this.findSpiderWallContact(this.syncedSpiderWallFace()) : null;
            this.f_19804_.m_135381_(SPIDER_WALL_FACE, face == null ? -1 : face.direction().ordinal());
        }
		// Client side only: adopt a newly synced clip request before the controllers run.
		if (this.m_9236_().m_5776_()) {
			applyPortableControllerAnimations();
			applyPortableBuiltinAnimation();
		}
		// The wander procedure runs on both sides each tick, after the wall and animation state
		// are updated.
		WanderTickProcedure.execute(this.m_9236_(), this.m_20185_(), this.m_20186_(), this.m_20189_(), this);
        this.m_6210_();
	}

	/**
	 * All poses use the superclass dimensions scaled by 1.4.
	 */
	@Override
	public EntityDimensions m_6972_(Pose pose) {
		return super.m_6972_(pose).m_20388_(1.4f);
	}

	/**
	 * Registers ground spawn placement; whether a spawn is allowed is left entirely to
	 * LanviRelSpawnConfigProcedure.
	 */
	public static void init() {
		SpawnPlacements.m_21754_(LanvirelModEntities.SPIDER_PROWLER.get(), SpawnPlacements.Type.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
				(entityType, world, reason, pos, random) -> {
					int x = pos.m_123341_();
					int y = pos.m_123342_();
					int z = pos.m_123343_();
					return LanviRelSpawnConfigProcedure.execute(world, x, y, z);
				});
	}

	public static AttributeSupplier.Builder createAttributes() {
		AttributeSupplier.Builder builder = Mob.m_21552_();
		builder = builder.m_22268_(Attributes.f_22279_, 0.35);
		builder = builder.m_22268_(Attributes.f_22276_, 250);
		builder = builder.m_22268_(Attributes.f_22284_, 3);
		builder = builder.m_22268_(Attributes.f_22281_, 13);
		builder = builder.m_22268_(Attributes.f_22277_, 35);
		builder = builder.m_22268_(Attributes.f_22278_, 0.7);
		builder = builder.m_22268_(Attributes.f_22282_, 2);
		return builder;
	}

	/**
	 * Controller slot that made the last request through setControllerAnimation; "" when the
	 * request came straight through setAnimation.
	 */
	private String portableProcedureOwner = "";
	/**
	 * Counter bumped on each accepted setAnimation call, so clients replay a clip even when the
	 * same name is requested again.
	 */
	private static final EntityDataAccessor<Integer> PORT_BUILTIN_SEQUENCE = SynchedEntityData.<Integer>m_135353_(
			SpiderProwlerEntity.class, EntityDataSerializers.f_135028_);
	/**
	 * Last sequence value this side has acted on.
	 */
	private int portableBuiltinReceived;
	/**
	 * Value of f_19797_ at the latest setAnimation call; Integer.MIN_VALUE means none yet.
	 */
	private int portableBuiltinLastRequest = Integer.MIN_VALUE;
	private boolean portableAttackPlaying;
	/**
	 * When the synced counter differs from the last one seen, the synced clip is copied in.
	 * portablePreviousProcedure is reset so procedurePredicate restarts the clip even if its name
	 * is unchanged.
	 */
	public void applyPortableBuiltinAnimation() {
		int sequence = this.f_19804_.m_135370_(PORT_BUILTIN_SEQUENCE);
		if (sequence != this.portableBuiltinReceived) {
			this.portableBuiltinReceived = sequence;
			this.animationprocedure = this.f_19804_.m_135370_(ANIMATION);
			this.portablePreviousProcedure = "empty";
		}
	}
	/**
	 * Null, blank and "undefined" all become "empty". Repeating the current clip within one tick
	 * of the previous call only refreshes the timestamp, so a caller that requests it every tick
	 * does not restart it. Example: "x" at tick 50 and again at 51 changes nothing; a call at tick
	 * 53 after 51 restarts it and bumps the sequence.
	 */
	public void setAnimation(String animation) {
		this.portableProcedureOwner = "";
		if (animation == null || animation.isBlank() || animation.equals("undefined")) animation = "empty";
		if (animation.equals(this.animationprocedure) && this.portableBuiltinLastRequest != Integer.MIN_VALUE && this.f_19797_ - this.portableBuiltinLastRequest <= 1) {
			this.portableBuiltinLastRequest = this.f_19797_;
		} else {
			this.portableBuiltinLastRequest = this.f_19797_;
			this.animationprocedure = animation;
			this.portablePreviousProcedure = "empty";
			this.f_19804_.m_135381_(ANIMATION, animation);
			this.f_19804_.m_135381_(PORT_BUILTIN_SEQUENCE,
					this.f_19804_.m_135370_(PORT_BUILTIN_SEQUENCE) + 1);
		}
	}
	private void applyPortableControllerAnimations() {
	}
	/**
	 * An "empty" request from a named slot that is not the current owner is ignored, so one slot
	 * cannot clear another's clip. Example: slot "a" plays "x", then "b" sends empty and nothing
	 * happens; "a" sending empty clears it. A blank slot can always clear.
	 */
	public void setControllerAnimation(String controller, String animation) {
		if (animation == null || animation.isBlank()) animation = "empty";
		String slot = controller == null ? "" : controller;
		switch (slot) {}
		if ("empty".equals(animation) && !slot.isBlank() && !slot.equals(this.portableProcedureOwner)) return;
		setAnimation(animation);
		// Set after setAnimation, because setAnimation clears the owner.
		this.portableProcedureOwner = slot;
	}
	/**
	 * Every controller name reads the one shared request.
	 */
	public String getControllerAnimation(String controller) {
		if (controller == null) return this.animationprocedure;
		switch (controller) {}
		return this.animationprocedure;
	}
	private static boolean portableFinished(AnimationController<?> controller) {
		return controller.hasAnimationFinished();
	}
	/**
	 * Stopping and forcing a reset makes the next setAnimation start from the first frame.
	 */
	private static void portableReset(AnimationController<?> controller) {
		controller.stop();
		controller.forceAnimationReset();
	}
	/**
	 * LOOP, HOLD and DEFAULT map to GeckoLib's thenLoop, thenPlayAndHold and thenPlay; "PLAY_ONCE"
	 * and any unknown mode play the clip once.
	 */
	private void portablePlay(AnimationController<?> controller, String clip, String mode) {
		RawAnimation animation = switch (mode) {
			case "LOOP" -> RawAnimation.begin().thenLoop(clip);
			case "HOLD" -> RawAnimation.begin().thenPlayAndHold(clip);
			case "DEFAULT" -> RawAnimation.begin().thenPlay(clip);
			default -> RawAnimation.begin().then(clip, Animation.LoopType.PLAY_ONCE);
		};
		controller.setAnimation(animation);
	}

	/**
	 * Steps aside while a procedure clip is requested. Otherwise the first match wins: m_21224_
	 * plays death, m_20142_ plays the ceiling loop, m_20160_ with movement also plays the ceiling
	 * loop, plain movement plays scurrying, and anything else plays idle.
	 */
	private PlayState movementPredicate(AnimationState<SpiderProwlerEntity> event) {
		if (!this.animationprocedure.equals("empty"))
			return PlayState.STOP;
		if (this.m_21224_()) {
			this.portablePlay(event.getController(), "animation.spiderwander.death", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		if (this.m_20142_()) {
			this.portablePlay(event.getController(), "animation.spiderwander.ceiling", "LOOP");
			return PlayState.CONTINUE;
		}
		if (this.m_20160_() && ultimateAnimationMoving(event.isMoving())) {
			this.portablePlay(event.getController(), "animation.spiderwander.ceiling", "LOOP");
			return PlayState.CONTINUE;
		}
		if (ultimateAnimationMoving(event.isMoving())) {
			this.portablePlay(event.getController(), "animation.spiderwander.scurrying", "LOOP");
			return PlayState.CONTINUE;
		}
		this.portablePlay(event.getController(), "animation.spiderwander.idle", "LOOP");
		return PlayState.CONTINUE;
	}

	/**
	 * A positive m_21324_ opens a swing window timed in level game time. A new swing cannot extend
	 * an open window, and the attack clip must finish before a new swing can restart it.
	 */
	private PlayState attackingPredicate(AnimationState<SpiderProwlerEntity> event) {
		double d1 = this.m_21324_(event.getPartialTick());
		if (d1 > 0 && !this.swinging) {
			this.swinging = true;
			this.lastSwing = this.m_9236_().m_46467_();
		}
		// Seven ticks after it opened, the window closes. Example: opened at game time 1000, it
		// ends at 1007.
		if (this.swinging && this.lastSwing + 7 <= this.m_9236_().m_46467_()) {
			this.swinging = false;
		}
		// A running attack clip is left alone until GeckoLib reports it finished.
		if (this.portableAttackPlaying && !portableFinished(event.getController())) return PlayState.CONTINUE;
		if (this.portableAttackPlaying) {
			this.portableAttackPlaying = false;
			portableReset(event.getController());
		}
		if (this.swinging) {
			this.portableAttackPlaying = true;
			portableReset(event.getController());
			this.portablePlay(event.getController(), "animation.spiderwander.attack", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		return PlayState.STOP;
	}

	/**
	 * Clip currently driven by the procedure controller; "empty" forces the next request to
	 * restart from the start.
	 */
	private String portablePreviousProcedure = "empty";
	/**
	 * A new request restarts the controller with the clip in DEFAULT mode. The same request keeps
	 * playing until it finishes, and no request stops and resets the controller.
	 */
	private PlayState procedurePredicate(AnimationState<SpiderProwlerEntity> event) {
		String request = this.animationprocedure;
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
		// Only the local fields are cleared here; the synced ANIMATION value stays as it was,
		// which is why getSyncedAnimation can differ from animationprocedure.
		if (portableFinished(event.getController())) {
			this.animationprocedure = "empty";
			this.portablePreviousProcedure = "empty";
			portableReset(event.getController());
			return PlayState.STOP;
		}
		return PlayState.CONTINUE;
	}

	/**
	 * Counts calls in f_20919_ without calling the superclass and removes the entity with reason
	 * KILLED when the count reaches 18.
	 */
	protected void m_6153_() {
		++this.f_20919_;
		if (this.f_20919_ == 18) {
			this.m_142687_(net.minecraft.world.entity.Entity.RemovalReason.KILLED);
		}
	}

	/**
	 * Reads the synced value, not the local request that procedurePredicate may already have
	 * cleared.
	 */
	public String getSyncedAnimation() {
		return this.f_19804_.m_135370_(ANIMATION);
	}

	/**
	 * Preview mode registers at most the single preview controller and returns. Otherwise three
	 * controllers, each with a transition length of 4, share one particle handler.
	 */
	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		if (geckoPreviewActive()) {
			if (!geckoPreviewStatic())
				data.add(new MovementSpeedController<>(this, "preview", 0, event -> event.setAndContinue(this.geckoPreviewOneShot
						? RawAnimation.begin().thenPlayAndHold(this.geckoPreviewAnimation) : RawAnimation.begin().thenLoop(this.geckoPreviewAnimation))));
			return;
		}
		data.add(new MovementSpeedController<>(this, "movement", 4, this::movementPredicate)
				.setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new MovementSpeedController<>(this, "attacking", 4, this::attackingPredicate)
				.setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new MovementSpeedController<>(this, "procedure", 4, this::procedurePredicate)
				.setParticleKeyframeHandler(this::spawnKeyframeParticle));
	}

	/**
	 * Shared by all instances; add returns true only the first time, so each unrecognised effect
	 * string is logged once.
	 */
	private static final Set<String> UNKNOWN_PARTICLE_EFFECTS = ConcurrentHashMap.newKeySet();

	/**
	 * The particle spawns at mid-height with zero velocity. A null parsed id, or a registry entry
	 * that is not a SimpleParticleType, leads to the one-time warning instead.
	 */
	private void spawnKeyframeParticle(software.bernie.geckolib.core.keyframe.event.ParticleKeyframeEvent<SpiderProwlerEntity> event) {
		String effect = event.getKeyframeData().getEffect();
		ResourceLocation id = ResourceLocation.m_135820_(effect);
		if (id != null && BuiltInRegistries.f_257034_.m_7745_(id) instanceof SimpleParticleType particle) {
			this.m_9236_().m_7106_(particle, this.m_20185_(), this.m_20186_() + this.m_20206_() * 0.5, this.m_20189_(), 0, 0, 0);
		} else if (UNKNOWN_PARTICLE_EFFECTS.add(effect)) {
			LanvirelMod.LOGGER.warn("Particle keyframe effect \"{}\" in SpiderProwler animations is not a registered particle id, so nothing is spawned", effect);
		}
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}
	/**
	 * Rate-limited yaw state: the tick of the last update, the yaw at the start of that tick and
	 * the target yaw for its end.
	 */
	private long ultimateVisualYawTick = Long.MIN_VALUE;
	private float ultimateVisualYawPrevious;
	private float ultimateVisualYawCurrent;
	/**
	 * At most once per f_19797_ tick, the last value becomes the start and the yaw moves toward
	 * f_20883_ by at most 180/20 = 9 degrees. The result is then blended by partial. Example:
	 * start 0 and desired 30 give 9, and partial 0.5 returns 4.5. The not-alive, m_5803_ and
	 * m_20159_ cases reset the state and return baseline.
	 */
	public float ultimateSampleVisualYaw(float partial, float baseline) {
		if (!this.m_6084_() || this.m_5803_() || this.m_20159_()) {
			this.ultimateVisualYawTick = Long.MIN_VALUE;
			return baseline;
		}
		if (!Float.isFinite(baseline)) baseline = 0.0F;
		long now = this.f_19797_;
		long elapsed = now - this.ultimateVisualYawTick;
		float rate = 180F;
		if (!Float.isFinite(rate) || rate <= 0.0F) rate = 180F;
		// On the first sample, or if the counter went backwards, the start is seeded from the
		// wrapped baseline.
		if (this.ultimateVisualYawTick == Long.MIN_VALUE || elapsed < 0L) {
			this.ultimateVisualYawPrevious = net.minecraft.util.Mth.m_14177_(baseline);
			elapsed = 1L;
		} else {
			if (elapsed > 0L) {
				this.ultimateVisualYawPrevious = this.ultimateVisualYawCurrent;
				elapsed = 1L;
			}
		}
		if (this.ultimateVisualYawTick != now) {
			float desired = this.f_20883_;
			if (!Float.isFinite(desired)) desired = baseline;
			// elapsed is always 1 at this point, so a long gap between samples never allows a step
			// larger than 9 degrees.
			float limit = rate / 20.0F * (float) elapsed;
			this.ultimateVisualYawCurrent = net.minecraft.util.Mth.m_14177_(this.ultimateVisualYawPrevious + net.minecraft.util.Mth.m_14036_(
					net.minecraft.util.Mth.m_14177_(desired - this.ultimateVisualYawPrevious), -limit, limit));
			this.ultimateVisualYawTick = now;
		}
		if (!Float.isFinite(partial)) partial = 0.0F;
		// partial is bounded to 0..1 before blending, and a non-finite partial counts as 0.
		return net.minecraft.util.Mth.m_14177_(this.ultimateVisualYawPrevious + net.minecraft.util.Mth.m_14177_(this.ultimateVisualYawCurrent
				- this.ultimateVisualYawPrevious) * net.minecraft.util.Mth.m_14036_(partial, 0.0F, 1.0F));
	}
	/**
	 * For a WebBlock state the method returns before the superclass sees it.
	 */
	@Override
	public void m_7601_(BlockState state, Vec3 multiplier) {
		if (state.m_60734_() instanceof net.minecraft.world.level.block.WebBlock) return;
		super.m_7601_(state, multiplier);
	}
	/**
	 * The turn rate of 180 matches the per-second rate used in ultimateSampleVisualYaw.
	 */
	@Override
	public boolean geckoAwcSmooth() {
		return true;
	}
	@Override
	public float geckoAwcTurnRate() {
		return 180F;
	}
	/**
	 * Asks GlobalDamageImmunityProcedure for an immunity length, rounds it and bounds it to
	 * 0..DAMAGE_DURATION_CAP; a non-finite answer gives 10. Examples: 37.6 gives 38, -5 gives 0,
	 * 20000 gives 12000.
	 */
	private int ultimateDamageTicks(double damageamount, DamageSource source) {
		Entity sourceentity = source == null ? null : source.m_7639_();
		Entity entity = this;
		Level world = this.m_9236_();
		double x = this.m_20185_();
		double y = this.m_20186_();
		double z = this.m_20189_();
		double duration = GlobalDamageImmunityProcedure.execute(entity, sourceentity, damageamount);
		return Double.isFinite(duration) ? (int) Math.max(0L, Math.min(DAMAGE_DURATION_CAP, Math.round(duration))) : 10;
	}
	private static final long DAMAGE_DURATION_CAP = 12000L; // 10 min @ 20 TPS
	/**
	 * Per-category immunity state: the game time at which immunity ends, and the last hit amount
	 * kept for the superclass's comparison.
	 */
	private static final class DamageImmunityWindow {
		long expiresAt;
		float lastHit;
	}
	/**
	 * Hits with an m_7639_ entity and hits without one keep separate windows, so one category's
	 * cooldown does not block the other.
	 */
	private final DamageImmunityWindow sourcedDamageWindow = new DamageImmunityWindow();
	private final DamageImmunityWindow unsourcedDamageWindow = new DamageImmunityWindow();
	/**
	 * Window whose values are loaded into f_19802_ and f_20898_; it is null between top-level
	 * calls because the finally block restores the value seen on entry.
	 */
	private DamageImmunityWindow currentDamageWindow;
	/**
	 * Server only: load the chosen window into the inherited timer and last-hit fields, run the
	 * superclass hurt logic, and, for a fresh accepted hit, replace the timer with the procedure's
	 * duration.
	 */
	private boolean ultimateDamageHit(DamageSource source, float amount) {
		if (this.m_9236_().m_5776_()) return super.m_6469_(source, amount);
		DamageImmunityWindow window = source.m_7639_() == null ? this.unsourcedDamageWindow : this.sourcedDamageWindow;
		DamageImmunityWindow previousWindow = this.currentDamageWindow;
		int previousTimer = this.f_19802_;
		float previousHit = this.f_20898_;
		long now = this.m_9236_().m_46467_();
		// Outside a nested call the previous window is null, so each top-level call loads its
		// window. Example: an expiry 25 ticks ahead sets the timer to 35; a window that has
		// expired sets it to 0.
		if (window != previousWindow) {
			long remaining = Math.min(DAMAGE_DURATION_CAP, window.expiresAt - now);
			this.f_19802_ = remaining > 0L ? (int) remaining + 10 : 0;
			this.f_20898_ = window.lastHit;
		}
		this.currentDamageWindow = window;
		try {
			int before = this.f_19802_;
			float healthBefore = this.m_21223_();
			// A timer of 10 or less, or a source with tag f_273918_, counts as a fresh hit
			// eligible for a new window.
			boolean fresh = before <= 10 || source.m_269533_(DamageTypeTags.f_273918_);
			boolean accepted = super.m_6469_(source, amount);
			// The damage passed on is the health actually lost. Example: a duration of 30 sets the
			// timer to 40 and the expiry to now + 30; a duration of 0 sets the timer to 0.
			if (fresh && this.f_19802_ > 10 && (accepted || this.f_19802_ != before)) {
				double damageamount = Math.max(0D, healthBefore - this.m_21223_());
				int duration = this.ultimateDamageTicks(damageamount, source);
				this.f_19802_ = duration == 0 ? 0 : duration + 10;
				window.expiresAt = now + duration;
			}
			window.lastHit = this.f_20898_;
			return accepted;
		} finally {
			this.currentDamageWindow = previousWindow;
			// A non-null previous window only occurs when this method is re-entered during the
			// superclass call; that outer window's timer and last hit are then put back.
			if (previousWindow != null && previousWindow != window) {
				this.f_19802_ = previousTimer;
				this.f_20898_ = previousHit;
			}
		}
	}
	/**
	 * Caps one hit after reduction: large amounts (1e9 or more), sources of type f_286979_,
	 * non-positive or non-finite amounts and hits fully covered by m_6103_ pass through unchanged.
	 */
	public float ultimateApplyDamageCap(float reduced) {
		return this.ultimateApplyDamageCap(reduced, null);
	}
	public float ultimateApplyDamageCap(float reduced, DamageSource source) {
		if (reduced >= 1000000000F || source != null && source.m_276093_(DamageTypes.f_286979_))
			return reduced;
		Entity sourceentity = source == null ? null : source.m_7639_();
		if (reduced <= 0F || !Float.isFinite(reduced))
			return reduced;
		double absorption = Math.max(0F, this.m_6103_());
		double damageamount = Math.max(0D, (double) reduced - absorption);
		if (damageamount <= 0D)
			return reduced;
		Entity entity = this;
		Level world = this.m_9236_();
		double x = this.m_20185_();
		double y = this.m_20186_();
		double z = this.m_20189_();
		double cap = 80D;
		if (!Double.isFinite(cap))
			return reduced;
		// Otherwise the hit is limited to 80 plus m_6103_. Example: 120 with 10 from m_6103_ gives
		// min(120, 90) = 90; 50 stays 50.
		return (float) Math.min(reduced, Math.max(0D, cap) + absorption);
	}
	/**
	 * The cap applies to the value the superclass has already reduced.
	 */
	@Override
	protected float m_6515_(DamageSource source, float amount) {
		return this.ultimateApplyDamageCap(super.m_6515_(source, amount), source);
	}
	/**
	 * Only the scurrying clip gets a speed factor, derived from this tick's position deltas;
	 * preview mode, a null clip and every other clip return NaN.
	 */
	@Override
	public double movementAnimationMultiplier(String clip) {
		if (clip == null || this.geckoPreviewActive())
			return Double.NaN;
		if ("animation.spiderwander.scurrying".equals(clip)) {
			return MovementAnimationAccess.factor(this.m_20185_() - this.f_19854_, this.m_20186_() - this.f_19855_, this.m_20189_() - this.f_19856_, true, 5D, 0D, 1.5D);
		}
		return Double.NaN;
	}

	// Spider wall climbing. Wall contact and face are synchronized to clients.
	private static final net.minecraft.network.syncher.EntityDataAccessor<Boolean> SPIDER_WALL_CONTACT = SynchedEntityData.<Boolean>m_135353_(
			SpiderProwlerEntity.class, EntityDataSerializers.f_135035_);
	/**
	 * Active AWC always disables this; otherwise the synced wall contact counts unless m_20159_ is
	 * true.
	 */
	@Override
	public boolean m_6147_() {
		if (this.geckoAwcActive()) return false;
		return super.m_6147_() || !this.m_20159_() && this.f_19804_.m_135370_(SPIDER_WALL_CONTACT);
	}
	/**
	 * Read once when the class loads, from Forge's ModList, for the "awcapi" mod id.
	 */
	private static final boolean HAS_AWC_WALL_POSE_API = ModList.get().isLoaded("awcapi");
	/**
	 * The built-in wall pose is used only when that mod is absent.
	 */
	public boolean isSpiderWallPoseActive() {
		return !HAS_AWC_WALL_POSE_API && this.isUsingSpiderWallClimb();
	}
	/**
	 * Holds a Direction ordinal, or -1 when there is no wall.
	 */
	private static final net.minecraft.network.syncher.EntityDataAccessor<Integer> SPIDER_WALL_FACE = SynchedEntityData.<Integer>m_135353_(
			SpiderProwlerEntity.class, EntityDataSerializers.f_135028_);
	public record SpiderWallContact(net.minecraft.core.Direction direction, double gap) {
	}
	/**
	 * Turns the synced ordinal back into a Direction; -1 gives null.
	 */
	public Direction syncedSpiderWallFace() {
		int face = this.f_19804_.m_135370_(SPIDER_WALL_FACE);
		return face < 0 ? null : Direction.m_122376_(face);
	}
	public SpiderWallContact findSpiderWallContact() {
		return this.findSpiderWallContact(null);
	}
	/**
	 * Each horizontal direction is probed by growing the box 0.125 toward it and passing the
	 * colliding shapes to Shapes.m_193135_. An absolute result under 0.125 counts as contact. The
	 * preferred direction wins as soon as it is in reach; otherwise the smallest gap wins, and a
	 * tie keeps the earlier direction.
	 */
	public SpiderWallContact findSpiderWallContact(Direction preferred) {
		AABB box = this.m_20191_();
		Level level = this.m_9236_();
		double reach = 0.125D;
		double nearest = reach;
		Direction wall = null;
		for (Direction direction : Direction.Plane.HORIZONTAL) {
			AABB probe = box.m_82363_(direction.m_122429_() * reach, 0.0D, direction.m_122431_() * reach);
			double gap = Math.abs(Shapes.m_193135_(direction.m_122434_(), box, level.m_186434_(this, probe), direction.m_122421_().m_122540_() * reach));
			if (direction == preferred && gap < reach) return new SpiderWallContact(direction, gap);
			if (gap < nearest) {
				nearest = gap;
				wall = direction;
			}
		}
		return wall == null ? null : new SpiderWallContact(wall, nearest);
	}
	/**
	 * True only while alive, m_20159_ is false and synced contact is set.
	 */
	public boolean isUsingSpiderWallClimb() {
		return this.m_6084_() && !this.m_20159_() && this.f_19804_.m_135370_(SPIDER_WALL_CONTACT);
	}

	/**
	 * Returns false, leaving normal travel, for AWC, a non-server-controlled mob, ground,
	 * m_20160_, fluids, m_21255_ or no contact. Otherwise it moves the mob along the wall itself.
	 */
	private boolean steerAlongSpiderWall(Vec3 input) {
		if (HAS_AWC_WALL_POSE_API || !this.m_21515_() || this.m_20096_() || this.m_20160_() || this.m_20069_()
				|| this.m_20077_() || this.m_21255_() || !this.isUsingSpiderWallClimb())
			return false;
		// Input size is capped at 1 and the speed at 0.20 per tick; a speed under 0.001 skips
		// steering.
		double drive = Math.min(1.0D, Math.hypot(input.f_82479_, input.f_82481_));
		double speed = Math.min(0.20D, this.m_6113_() * drive);
		if (speed < 0.001D) return false;
		SpiderWallContact contact = this.findSpiderWallContact();
		if (contact == null) return false;
		Direction wall = contact.direction();
		Vec3 look = this.m_20252_(1.0F);
		// Components of the look vector are kept only where the wall's m_122429_ or m_122431_ is
		// zero.
		double tangentX = wall.m_122429_() == 0 ? look.f_82479_ : 0.0D;
		double tangentZ = wall.m_122431_() == 0 ? look.f_82481_ : 0.0D;
		double tangentY = look.f_82480_;
		LivingEntity target = this.m_5448_();
		// A live target above the mob shrinks horizontal drift and adds upward bias, so it climbs
		// toward the target.
		if (target != null && target.m_6084_() && target.m_20186_() > this.m_20186_()) {
			tangentX *= 0.65D;
			tangentZ *= 0.65D;
			tangentY += 0.25D;
		}
		double tangentLength = Math.sqrt(tangentX * tangentX + tangentY * tangentY + tangentZ * tangentZ);
		// The minimum length of 0.1 limits the scale when looking almost straight along the wall.
		// Example: speed 0.2 and length 0.5 give a factor of 0.4.
		double factor = speed / Math.max(0.1D, tangentLength);
		// Pushes gap plus 0.01 into the wall, so the box stays touching the wall and the next
		// probe still finds it.
		double contactPush = contact.gap() + 0.01D;
		this.m_183634_();
		this.m_6478_(MoverType.SELF, new Vec3(
				tangentX * factor + wall.m_122429_() * contactPush,
				tangentY * factor,
				tangentZ * factor + wall.m_122431_() * contactPush));
		// Velocity is zeroed after the direct move, so no leftover motion drifts the mob off the
		// wall.
		this.m_20256_(Vec3.f_82478_);
		this.m_267651_(true);
		return true;
	}

	/**
	 * When wall steering handles the tick, the superclass travel is skipped for this call.
	 */
	@Override
	public void m_7023_(Vec3 input) {
		if (!this.steerAlongSpiderWall(input)) super.m_7023_(input);
	}

	private LivingEntity lastDeadAttackTarget;
	private int deadAttackTargetTicks;
	/**
	 * Players for which m_7500_ or m_5833_ is true are dropped at once. A target with m_21224_
	 * true is dropped on the third consecutive call. The count restarts when the target changes or
	 * recovers. Example: calls one, two and three give counts 1, 2 and 3, and the third clears the
	 * target.
	 */
	private void clearInvalidAttackTarget() {
		LivingEntity target = this.m_5448_();
		if (target instanceof Player player && (player.m_7500_() || player.m_5833_())) {
			this.lastDeadAttackTarget = null;
			this.deadAttackTargetTicks = 0;
			this.m_6710_(null);
		} else if (target != null && target.m_21224_()) {
			if (target != this.lastDeadAttackTarget) {
				this.lastDeadAttackTarget = target;
				this.deadAttackTargetTicks = 0;
			}
			if (this.deadAttackTargetTicks < 3) this.deadAttackTargetTicks++;
			if (this.deadAttackTargetTicks >= 3) this.m_6710_(null);
		} else {
			this.lastDeadAttackTarget = null;
			this.deadAttackTargetTicks = 0;
		}
	}

}
