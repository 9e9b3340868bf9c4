/*
 * Defines a hostile arthropod mob that climbs walls, hunts several prey types and drives three
 * GeckoLib animation controllers from shared fields. On the server, each tick finds a nearby wall
 * face, syncs the contact flag and face to clients, and moves the mob along the wall instead of
 * using normal travel. Scripted animations go through setAnimation, which writes the synced
 * ANIMATION string and bumps a sequence counter. On the client, each tick copies that string into
 * animationprocedure, where the procedure controller plays it once and the movement controller
 * yields to it. A separate preview mode, active once geckoPreviewConfigure is called, replaces all
 * of this with a single fixed clip.
 */
package net.lanvirel.entity;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.lanvirel.LanvirelMod;
import net.lanvirel.client.animation.MovementSpeedController;
import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.procedures.LanviRelSpawnConfigProcedure;
import net.lanvirel.procedures.CentipedeEvictorLarvaeEntityDiesProcedure;
import net.lanvirel.procedures.CentipedeEvictorLarvaeEntityIsHurtProcedure;
import net.lanvirel.procedures.CentipedeEvictorLarvaeOnInitialEntitySpawnProcedure;
import net.lanvirel.procedures.CentipedeEvictorOnEntityTickUpdateProcedure;
import net.lanvirel.procedures.NotShinyProcedure;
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
import net.minecraft.world.entity.ai.goal.FloatGoal;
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
import software.bernie.geckolib.core.animation.Animation;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.keyframe.event.ParticleKeyframeEvent;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

public class CentipedeEvictorLarvaeEntity extends Monster implements GeckoPreviewEntity, GeoEntity, AwcEnabled, MovementAnimationAccess, IdleAnimationAccess {
	@Override
	public String geckoIdleAnimationName() {
		return "animation.centipedeevictor.idle";
	}
	/**
	 * When true, the preview controller plays its clip once and holds the last frame; when false
	 * it loops.
	 */
	private boolean geckoPreviewOneShot;

	@Override
	public void geckoSetPreviewOneShot(boolean once) {
		this.geckoPreviewOneShot = once;
	}
	/**
	 * Stays null until geckoPreviewConfigure runs; after that preview mode stays on, and an empty
	 * string means a static preview with no controller.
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
	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.m_135353_(CentipedeEvictorLarvaeEntity.class, EntityDataSerializers.f_135035_);
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.m_135353_(CentipedeEvictorLarvaeEntity.class, EntityDataSerializers.f_135030_);
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.m_135353_(CentipedeEvictorLarvaeEntity.class, EntityDataSerializers.f_135030_);
	public static final EntityDataAccessor<Boolean> DATA_stronger = SynchedEntityData.m_135353_(CentipedeEvictorLarvaeEntity.class, EntityDataSerializers.f_135035_);
	public static final EntityDataAccessor<Boolean> DATA_shinier = SynchedEntityData.m_135353_(CentipedeEvictorLarvaeEntity.class, EntityDataSerializers.f_135035_);
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	private boolean swinging;
	private boolean lastloop;
	private long lastSwing;
	/**
	 * Local copy of the scripted clip that the predicates read; "empty" means no scripted clip.
	 * procedurePredicate resets it to "empty" without touching the synced ANIMATION value.
	 */
	public String animationprocedure = "empty";
	/**
	 * Assigned but never read or changed anywhere else in the class.
	 */
	private String procedureControllerRequester = "";
	/**
	 * Tick of the last real motion seen while m_6147_ was true, or Long.MIN_VALUE once that stops.
	 */
	private long ultimateLastClimbMotionTick = Long.MIN_VALUE;

	// While climbing, the entity keeps counting as moving for a few ticks after its last motion
	private boolean ultimateAnimationMoving(boolean reported) {
		if (this.m_6147_()) {
			if (ultimateActualMotion(reported, this.m_20185_() - this.f_19854_, this.m_20186_() - this.f_19855_, this.m_20189_() - this.f_19856_, true)) {
				this.ultimateLastClimbMotionTick = this.f_19797_;
				return true;
			}
			// The grace window covers the recorded tick and the three after it; if motion stopped
			// at tick 50, ticks 50 to 53 still count as moving, so the scurrying loop doesn't
			// flicker when climbing pauses briefly.
			if (this.ultimateLastClimbMotionTick <= this.f_19797_ && this.ultimateLastClimbMotionTick >= this.f_19797_ - 3L) return true;
		} else {
			// Clearing the mark stops a stale climb tick from granting grace when the mob starts
			// climbing again later.
			this.ultimateLastClimbMotionTick = Long.MIN_VALUE;
		}
		return ultimateActualMotion(reported, this.m_20185_() - this.f_19854_, this.m_20186_() - this.f_19855_, this.m_20189_() - this.f_19856_, true);
	}

	/**
	 * Non-finite deltas count as still. The threshold is on squared distance, so per-tick movement
	 * under 0.001 blocks is ignored; with climbing set, vertical motion also counts.
	 */
	private static boolean ultimateActualMotion(boolean reported, double dx, double dy, double dz, boolean climbing) {
		return Double.isFinite(dx) && Double.isFinite(dy) && Double.isFinite(dz) && dx * dx + dz * dz + (climbing ? dy * dy : 0.0D) > 1.0E-6D;
	}

	@Override
	protected void m_8097_() {
		super.m_8097_();
		// The wall-contact flag, wall face (-1 for none) and animation sequence counter all get
		// defaults here, so server and client start with no wall and sequence 0.
		this.f_19804_.m_135372_(SPIDER_WALL_CONTACT, false);
		this.f_19804_.m_135372_(SPIDER_WALL_FACE, -1);
		this.f_19804_.m_135372_(PORT_BUILTIN_SEQUENCE, 0);
		this.f_19804_.m_135372_(SHOOT, false);
		this.f_19804_.m_135372_(ANIMATION, "undefined");
		this.f_19804_.m_135372_(TEXTURE, "centipedeevictor");
		this.f_19804_.m_135372_(DATA_stronger, false);
		this.f_19804_.m_135372_(DATA_shinier, false);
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
	/**
	 * The packet is not read; the client-side instance is built from the registered entity type.
	 */
	public CentipedeEvictorLarvaeEntity(PlayMessages.SpawnEntity packet, Level world) {
		this(LanvirelModEntities.CENTIPEDE_EVICTOR_LARVAE.get(), world);
	}

	public CentipedeEvictorLarvaeEntity(EntityType<CentipedeEvictorLarvaeEntity> type, Level world) {
		super(type, world);
		this.f_21364_ = 25;
		this.m_21557_(false);
		this.m_274367_(0.6f);
	}

	@Override
	protected PathNavigation m_6037_(Level world) {
		return new WallClimberNavigation(this, world);
	}

	@Override
	protected void m_8099_() {
		super.m_8099_();
		// The target goals share one selector, so the numbers set their priority: roaches first,
		// then maggot larvae, then players. The roach and player goals start and keep running only
		// while NotShinyProcedure returns true, but the maggot goal has no such check.
		this.f_21346_.m_25352_(1, new NearestAttackableTargetGoal(this, RoachRiverspawnEntity.class, false, false) {
			@Override
			public boolean m_8036_() {
				double x = CentipedeEvictorLarvaeEntity.this.m_20185_();
				double y = CentipedeEvictorLarvaeEntity.this.m_20186_();
				double z = CentipedeEvictorLarvaeEntity.this.m_20189_();
				Entity entity = CentipedeEvictorLarvaeEntity.this;
				Level world = CentipedeEvictorLarvaeEntity.this.m_9236_();
				return super.m_8036_() && NotShinyProcedure.execute(entity);
			}

			@Override
			public boolean m_8045_() {
				double x = CentipedeEvictorLarvaeEntity.this.m_20185_();
				double y = CentipedeEvictorLarvaeEntity.this.m_20186_();
				double z = CentipedeEvictorLarvaeEntity.this.m_20189_();
				Entity entity = CentipedeEvictorLarvaeEntity.this;
				Level world = CentipedeEvictorLarvaeEntity.this.m_9236_();
				return super.m_8045_() && NotShinyProcedure.execute(entity);
			}
		});
		this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal(this, MaggotLarvaeEntity.class, false, false));
		this.f_21346_.m_25352_(3, new NearestAttackableTargetGoal(this, Player.class, false, false) {
			@Override
			public boolean m_8036_() {
				double x = CentipedeEvictorLarvaeEntity.this.m_20185_();
				double y = CentipedeEvictorLarvaeEntity.this.m_20186_();
				double z = CentipedeEvictorLarvaeEntity.this.m_20189_();
				Entity entity = CentipedeEvictorLarvaeEntity.this;
				Level world = CentipedeEvictorLarvaeEntity.this.m_9236_();
				return super.m_8036_() && NotShinyProcedure.execute(entity);
			}

			@Override
			public boolean m_8045_() {
				double x = CentipedeEvictorLarvaeEntity.this.m_20185_();
				double y = CentipedeEvictorLarvaeEntity.this.m_20186_();
				double z = CentipedeEvictorLarvaeEntity.this.m_20189_();
				Entity entity = CentipedeEvictorLarvaeEntity.this;
				Level world = CentipedeEvictorLarvaeEntity.this.m_9236_();
				return super.m_8045_() && NotShinyProcedure.execute(entity);
			}
		});
		this.f_21345_.m_25352_(4, new MeleeAttackGoal(this, 1.5, false) {
			@Override
			protected double m_6639_(LivingEntity entity) {
				// Reach is this mob's m_20205_ squared plus the target's m_20205_, not squared.
				// With values 0.5 and 0.6 that gives 0.25 + 0.6 = 0.85.
				return this.f_25540_.m_20205_() * this.f_25540_.m_20205_() + entity.m_20205_();
			}
		});
		this.f_21345_.m_25352_(5, new MoveBackToVillageGoal(this, 0.6, false));
		this.f_21345_.m_25352_(6, new RandomStrollGoal(this, 2.2));
		// Priority 7 on the target selector places retaliation below the three hunting goals.
		this.f_21346_.m_25352_(7, (new HurtByTargetGoal(this)).m_26044_());
		this.f_21345_.m_25352_(8, new FloatGoal(this));
	}

	@Override
	public MobType m_6336_() {
		return MobType.f_21642_;
	}

	@Override
	public SoundEvent m_7515_() {
		return ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("lanvirel:creepy_arthropod"));
	}

	@Override
	public SoundEvent m_7975_(DamageSource ds) {
		return ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.generic.hurt"));
	}

	@Override
	public SoundEvent m_5592_() {
		return ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.generic.death"));
	}

	@Override
	public boolean m_6469_(DamageSource damagesource, float amount) {
		// The hurt procedure runs on every hit, including the ones rejected just below, and
		// receives the source entity from m_7639_.
		CentipedeEvictorLarvaeEntityIsHurtProcedure.execute(this, damagesource.m_7639_());
		if (damagesource.m_276093_(DamageTypes.f_268631_))
			return false;
		// Potions and lingering clouds are rejected by the direct entity, not by damage type. A
		// false return means the hit deals no damage.
		if (damagesource.m_7640_() instanceof ThrownPotion || damagesource.m_7640_() instanceof AreaEffectCloud)
			return false;
		if (damagesource.m_276093_(DamageTypes.f_268671_))
			return false;
		if (damagesource.m_276093_(DamageTypes.f_268585_))
			return false;
		if (damagesource.m_276093_(DamageTypes.f_268450_))
			return false;
		return super.m_6469_(damagesource, amount);
	}

	@Override
	public void m_6667_(DamageSource source) {
		super.m_6667_(source);
		// The death procedure runs after super, so it sees the mob already in its dying state.
		CentipedeEvictorLarvaeEntityDiesProcedure.execute(this.m_9236_(), this.m_20185_(), this.m_20186_(), this.m_20189_(), this);
	}

	@Override
	public SpawnGroupData m_6518_(ServerLevelAccessor world, DifficultyInstance difficulty, MobSpawnType reason, @Nullable SpawnGroupData livingdata, @Nullable CompoundTag tag) {
		SpawnGroupData retval = super.m_6518_(world, difficulty, reason, livingdata, tag);
		double x = this.m_20185_();
		double y = this.m_20186_();
		double z = this.m_20189_();
		// The spawn procedure runs after super has finished its own setup, and the super result is
		// passed back unchanged.
		CentipedeEvictorLarvaeOnInitialEntitySpawnProcedure.execute(world, x, y, z, this);
		return retval;
	}

	@Override
	public void m_7380_(CompoundTag compound) {
		super.m_7380_(compound);
		// Only texture, the two flags and the scripted animation are saved; wall contact, wall
		// face, SHOOT and the sequence counter start from their defaults after a reload.
		compound.m_128359_("Texture", this.getTexture());
		compound.m_128379_("Datastronger", this.f_19804_.m_135370_(DATA_stronger));
		compound.m_128379_("Datashinier", this.f_19804_.m_135370_(DATA_shinier));
		compound.m_128359_("AnimationProcedure", this.f_19804_.m_135370_(ANIMATION));
	}

	@Override
	public void m_7378_(CompoundTag compound) {
		super.m_7378_(compound);
		// Each key is optional, so data missing a key keeps the default set in m_8097_.
		if (compound.m_128441_("Texture"))
			this.setTexture(compound.m_128461_("Texture"));
		if (compound.m_128441_("AnimationProcedure"))
			this.f_19804_.m_135381_(ANIMATION, compound.m_128461_("AnimationProcedure"));
		if (compound.m_128441_("Datastronger"))
			this.f_19804_.m_135381_(DATA_stronger, compound.m_128471_("Datastronger"));
		if (compound.m_128441_("Datashinier"))
			this.f_19804_.m_135381_(DATA_shinier, compound.m_128471_("Datashinier"));
	}

	@Override
	public void m_6075_() {
		if (!this.m_9236_().m_5776_()) {
			// Runs before super so the goals ticked inside super already see a dropped target.
			this.clearInvalidAttackTarget();
		}
		super.m_6075_();
		if (!this.m_9236_().m_5776_()) {
			LivingEntity spiderWallTarget = this.m_5448_();
			// Climbing is blocked only when a live target sits more than one block below the mob,
			// so it doesn't scale a wall away from prey beneath it. With no target, or a dead one,
			// climbing is allowed.
			boolean spiderWallHeightAllowsClimb = spiderWallTarget == null || !spiderWallTarget.m_6084_() || spiderWallTarget.m_20186_() >= this.m_20186_() - 1.0D;
			// Contact starts on f_19862_. It then holds while airborne as long as
			// findSpiderWallContact still finds a wall within 0.125 blocks. Riding or an active
			// AWC pose always clears it.
			this.f_19804_.m_135381_(SPIDER_WALL_CONTACT,
				(this.f_19862_
					|| this.f_19804_.m_135370_(SPIDER_WALL_CONTACT) && !this.m_20096_() && this.findSpiderWallContact() != null)
					&& !this.m_20159_() && spiderWallHeightAllowsClimb && !this.geckoAwcActive());
			// The previous face is passed as the preferred direction, so the face stays fixed in a
			// corner where two walls are equally close.
			CentipedeEvictorLarvaeEntity.SpiderWallContact spiderWallContact = this.f_19804_.m_135370_(SPIDER_WALL_CONTACT)
				? this.findSpiderWallContact(this.syncedSpiderWallFace()) : null;
			this.f_19804_.m_135381_(SPIDER_WALL_FACE, spiderWallContact == null ? -1 : spiderWallContact.direction().ordinal());
		}
		// Clients apply the synced animation request here, so the controllers see it on the next
		// frame.
		if (this.m_9236_().m_5776_()) {
			this.applyPortableControllerAnimations();
			this.applyPortableBuiltinAnimation();
		}
		double x = this.m_20185_();
		double y = this.m_20186_();
		double z = this.m_20189_();
		// The tick procedure runs on both logical sides after the vanilla tick.
		CentipedeEvictorOnEntityTickUpdateProcedure.execute(this.m_9236_(), x, y, z, this);
		this.m_6210_();
	}

	@Override
	public EntityDimensions m_6972_(Pose pose) {
		EntityDimensions dimensions = super.m_6972_(pose);
		// Shrinks every pose's size to 95% of what super returns.
		return dimensions.m_20388_(0.95F);
	}

	public static void init() {
		// Natural spawns must stand on the ground at the MOTION_BLOCKING_NO_LEAVES height, and
		// LanviRelSpawnConfigProcedure makes the final decision using the block coordinates.
		SpawnPlacements.m_21754_(LanvirelModEntities.CENTIPEDE_EVICTOR_LARVAE.get(), SpawnPlacements.Type.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (entityType, world, reason, pos, random) -> {
			int x = pos.m_123341_();
			int y = pos.m_123342_();
			int z = pos.m_123343_();
			return LanviRelSpawnConfigProcedure.execute(world, x, y, z);
		});
	}

	/**
	 * Starts from the Mob.m_21552_ defaults and overrides six base attribute values.
	 */
	public static AttributeSupplier.Builder createAttributes() {
		AttributeSupplier.Builder builder = Mob.m_21552_();
		builder = builder.m_22268_(Attributes.f_22279_, 0.25);
		builder = builder.m_22268_(Attributes.f_22276_, 30);
		builder = builder.m_22268_(Attributes.f_22284_, 5);
		builder = builder.m_22268_(Attributes.f_22281_, 3);
		builder = builder.m_22268_(Attributes.f_22277_, 40);
		builder = builder.m_22268_(Attributes.f_22282_, 0.1);
		return builder;
	}
	private String portableProcedureOwner = "";
	/**
	 * Counter raised on each accepted setAnimation call. Setting the same ANIMATION string again
	 * would not look like a change, so clients watch this number to replay a repeated clip.
	 */
	private static final EntityDataAccessor<Integer> PORT_BUILTIN_SEQUENCE = SynchedEntityData.m_135353_(CentipedeEvictorLarvaeEntity.class, EntityDataSerializers.f_135028_);
	private int portableBuiltinReceived;
	/**
	 * Tick of the last setAnimation call; Integer.MIN_VALUE until the first call.
	 */
	private int portableBuiltinLastRequest = Integer.MIN_VALUE;
	private boolean portableAttackPlaying;

	/**
	 * Client side. When the synced counter differs from the last one seen, it adopts the synced
	 * clip and clears portablePreviousProcedure, so procedurePredicate restarts the clip even if
	 * it has the same name.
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
	 * Blank, null and "undefined" all become "empty". Clearing the owner first means a direct call
	 * takes the clip over from whichever controller set it.
	 */
	public void setAnimation(String animation) {
		this.portableProcedureOwner = "";
		if (animation == null || animation.isBlank() || animation.equals("undefined")) animation = "empty";
		// A repeat of the current clip within one tick of the last request only refreshes the
		// timestamp. Requests at ticks 10, 11 and 12 start the clip once at 10, so a procedure
		// that asks every tick doesn't restart it.
		if (animation.equals(this.animationprocedure) && this.portableBuiltinLastRequest != Integer.MIN_VALUE && this.f_19797_ - this.portableBuiltinLastRequest <= 1) {
			this.portableBuiltinLastRequest = this.f_19797_;
			return;
		}
		this.portableBuiltinLastRequest = this.f_19797_;
		this.animationprocedure = animation;
		this.portablePreviousProcedure = "empty";
		this.f_19804_.m_135381_(ANIMATION, animation);
		this.f_19804_.m_135381_(PORT_BUILTIN_SEQUENCE, this.f_19804_.m_135370_(PORT_BUILTIN_SEQUENCE) + 1);
	}

	private void applyPortableControllerAnimations() {
	}

	/**
	 * Every controller name goes to the default branch, so all names share the one
	 * animationprocedure slot.
	 */
	public void setControllerAnimation(String controller, String animation) {
		if (animation == null || animation.isBlank()) animation = "empty";
		String ownerName = controller == null ? "" : controller;
		switch (ownerName) {
			default -> {
				// An "empty" request from a named controller that doesn't own the current clip is
				// ignored, so it can't cancel a clip another controller started.
				if ("empty".equals(animation) && !ownerName.isBlank() && !ownerName.equals(this.portableProcedureOwner)) return;
				this.setAnimation(animation);
				// Set after setAnimation, because setAnimation clears the owner.
				this.portableProcedureOwner = ownerName;
			}
		}
	}

	/**
	 * Every name, and null, returns the same shared clip.
	 */
	public String getControllerAnimation(String controller) {
		if (controller == null) return this.animationprocedure;
		return switch (controller) {
			default -> this.animationprocedure;
		};
	}

	private static boolean portableFinished(AnimationController<?> controller) {
		return controller.hasAnimationFinished();
	}

	/**
	 * Stopping and forcing a reset makes the next setAnimation start from the first frame instead
	 * of blending from the old clip.
	 */
	private static void portableReset(AnimationController<?> controller) {
		controller.stop();
		controller.forceAnimationReset();
	}

	private void portablePlay(AnimationController<?> controller, String clip, String mode) {
		// Any mode other than the three named ones, such as "PLAY_ONCE", plays the clip once.
		RawAnimation animation = switch (mode) {
			case "LOOP" -> RawAnimation.begin().thenLoop(clip);
			case "HOLD" -> RawAnimation.begin().thenPlayAndHold(clip);
			case "DEFAULT" -> RawAnimation.begin().thenPlay(clip);
			default -> RawAnimation.begin().then(clip, Animation.LoopType.PLAY_ONCE);
		};
		controller.setAnimation(animation);
	}

	private PlayState movementPredicate(AnimationState<CentipedeEvictorLarvaeEntity> event) {
		// A scripted clip takes priority, so the movement controller stops while one is set.
		if (!this.animationprocedure.equals("empty")) return PlayState.STOP;
		// Checks run in order: m_21224_ plays the death clip, m_20072_ scurries, m_20142_ loops
		// the attack clip, real or recently-climbing motion scurries, and anything else idles.
		if (this.m_21224_()) {
			this.portablePlay(event.getController(), "animation.centipedeevictor.death", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		if (this.m_20072_()) {
			this.portablePlay(event.getController(), "animation.centipedeevictor.scurrying", "LOOP");
			return PlayState.CONTINUE;
		}
		if (this.m_20142_()) {
			this.portablePlay(event.getController(), "animation.centipedeevictor.attacking", "LOOP");
			return PlayState.CONTINUE;
		}
		if (this.ultimateAnimationMoving(event.isMoving())) {
			this.portablePlay(event.getController(), "animation.centipedeevictor.scurrying", "LOOP");
			return PlayState.CONTINUE;
		}
		this.portablePlay(event.getController(), "animation.centipedeevictor.idle", "LOOP");
		return PlayState.CONTINUE;
	}

	private PlayState attackingPredicate(AnimationState<CentipedeEvictorLarvaeEntity> event) {
		// A positive m_21324_ starts a swing window and records the level time it began.
		if (this.m_21324_(event.getPartialTick()) > 0) {
			if (!this.swinging) {
				this.swinging = true;
				this.lastSwing = this.m_9236_().m_46467_();
			}
		}
		// A swing lasts 7 time units: one started at 100 ends when the time reaches 107.
		if (this.swinging && this.lastSwing + 7L <= this.m_9236_().m_46467_()) {
			this.swinging = false;
		}
		// A one-shot attack clip always finishes before anything else. If the swing window is
		// still open when it ends, the clip starts again from the first frame.
		if (this.portableAttackPlaying && !portableFinished(event.getController())) return  PlayState.CONTINUE;
		if (this.portableAttackPlaying) {
			this.portableAttackPlaying = false;
			portableReset(event.getController());
		}
		if (this.swinging) {
			this.portableAttackPlaying = true;
			portableReset(event.getController());
			this.portablePlay(event.getController(), "animation.centipedeevictor.attacking", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		return PlayState.STOP;
	}
	private String portablePreviousProcedure = "empty";

	/**
	 * Plays each new clip name once from the first frame. When it finishes, the local request is
	 * cleared, which also lets the movement controller take over again.
	 */
	private PlayState procedurePredicate(AnimationState<CentipedeEvictorLarvaeEntity> event) {
		String request = this.animationprocedure;
		if (request.equals("empty")) {
			this.portablePreviousProcedure = "empty";
			portableReset(event.getController());
			return PlayState.STOP;
		}
		// Comparing with the last played name is what starts a new clip.
		// applyPortableBuiltinAnimation and setAnimation clear that name to force a replay.
		if (!request.equals(this.portablePreviousProcedure)) {
			portableReset(event.getController());
			this.portablePlay(event.getController(), request, "DEFAULT");
			this.portablePreviousProcedure = request;
			return PlayState.CONTINUE;
		}
		if (portableFinished(event.getController())) {
			// Only the local copy is cleared, so the synced ANIMATION still holds the finished
			// clip until the next setAnimation.
			this.animationprocedure = "empty";
			this.portablePreviousProcedure = "empty";
			portableReset(event.getController());
			return PlayState.STOP;
		}
		return PlayState.CONTINUE;
	}

	@Override
	protected void m_6153_() {
		// Removes the mob with KILLED on the twentieth call.
		++this.f_20919_;
		if (this.f_20919_ == 20) {
			this.m_142687_(Entity.RemovalReason.KILLED);
		}
	}

	public String getSyncedAnimation() {
		return this.f_19804_.m_135370_(CentipedeEvictorLarvaeEntity.ANIMATION);
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		if (this.geckoPreviewActive()) {
			// A static preview adds no controller. Otherwise the one preview controller plays the
			// configured clip once and holds it, or loops it, depending on geckoPreviewOneShot.
			if (!this.geckoPreviewStatic()) data.add(new AnimationController[]{new MovementSpeedController<>(this, "preview", 0, event -> event.setAndContinue(this.geckoPreviewOneShot ? (RawAnimation.begin().thenPlayAndHold(this.geckoPreviewAnimation)) : (RawAnimation.begin().thenLoop(this.geckoPreviewAnimation))))});
			return;
		}
		// All three controllers use a transition length of 4 and share one particle keyframe
		// handler.
		data.add(new AnimationController[]{new MovementSpeedController<>(this, "movement", 4, this::movementPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle)});
		data.add(new AnimationController[]{new MovementSpeedController<>(this, "attacking", 4, this::attackingPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle)});
		data.add(new AnimationController[]{new MovementSpeedController<>(this, "procedure", 4, this::procedurePredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle)});
	}
	/**
	 * Static and concurrent so each unknown effect name is logged once for every instance of this
	 * class, whichever thread reports it.
	 */
	private static final Set<String> UNKNOWN_PARTICLE_EFFECTS = ConcurrentHashMap.newKeySet();

	private void spawnKeyframeParticle(ParticleKeyframeEvent<CentipedeEvictorLarvaeEntity> event) {
		String effect = event.getKeyframeData().getEffect();
		// A registered SimpleParticleType spawns once at mid-height with zero velocity. Strings
		// that don't parse or don't name such a particle are skipped and logged on first sight.
		ResourceLocation id = ResourceLocation.m_135820_(effect);
		if (id != null && BuiltInRegistries.f_257034_.m_7745_(id) instanceof SimpleParticleType particle) {
			this.m_9236_().m_7106_(particle, this.m_20185_(), this.m_20186_() + this.m_20206_() * 0.5D, this.m_20189_(), 0.0D, 0.0D, 0.0D);
		} else if (UNKNOWN_PARTICLE_EFFECTS.add(effect)) {
			LanvirelMod.LOGGER.warn("Particle keyframe effect \"{}\" in CentipedeEvictorLarvae animations is not a registered particle id, so nothing is spawned", effect);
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
	 * Limits the rendered body yaw to 180 degrees per 20 ticks, which is 9 degrees per tick. From
	 * 0 toward an f_20883_ of 30, the next tick's yaw is 9, and a partial of 0.5 between those
	 * ticks returns 4.5.
	 */
	public float ultimateSampleVisualYaw(float partial, float baseline) {
		// When not alive, during m_5803_ or when riding, it returns the baseline unchanged and
		// clears the tick so the next sample starts fresh.
		if (!this.m_6084_() || this.m_5803_() || this.m_20159_()) {
			this.ultimateVisualYawTick = Long.MIN_VALUE;
			return baseline;
		}
		if (!Float.isFinite(baseline)) baseline = 0.0F;
		long tick = this.f_19797_;
		long steps = tick - this.ultimateVisualYawTick;
		float maxSpeed = 180.0F;
		if (!Float.isFinite(maxSpeed) || maxSpeed <= 0.0F) maxSpeed = 180.0F;
		// On the first sample, or if the tick counter went backwards, it restarts from the wrapped
		// baseline. Each later tick moves the previous yaw up to the last computed one.
		if (this.ultimateVisualYawTick == Long.MIN_VALUE || steps < 0L) {
			this.ultimateVisualYawPrevious = Mth.m_14177_(baseline);
			steps = 1L;
		} else if (steps > 0L) {
			this.ultimateVisualYawPrevious = this.ultimateVisualYawCurrent;
			steps = 1L;
		}
		// The yaw step is computed once per tick, so repeated samples in the same tick only
		// re-interpolate with the new partial.
		if (this.ultimateVisualYawTick != tick) {
			float target = this.f_20883_;
			if (!Float.isFinite(target)) target = baseline;
			float maxStep = maxSpeed / 20.0F * steps;
			float delta = Mth.m_14177_(target - this.ultimateVisualYawPrevious);
			// The difference is wrapped before clamping, so a turn from 170 to -170 takes the
			// 20-degree path across the wrap, not 340 degrees the other way.
			this.ultimateVisualYawCurrent = Mth.m_14177_(this.ultimateVisualYawPrevious + Mth.m_14036_(delta, -maxStep, maxStep));
			this.ultimateVisualYawTick = tick;
		}
		if (!Float.isFinite(partial)) partial = 0.0F;
		float partialDelta = Mth.m_14177_(this.ultimateVisualYawCurrent - this.ultimateVisualYawPrevious);
		return Mth.m_14177_(this.ultimateVisualYawPrevious + partialDelta * Mth.m_14036_(partial, 0.0F, 1.0F));
	}

	@Override
	public void m_7601_(BlockState blockstate, Vec3 motionMultiplier) {
		// Returning early for web blocks skips the motion multiplier that super would apply.
		if (blockstate.m_60734_() instanceof WebBlock)
			return;
		super.m_7601_(blockstate, motionMultiplier);
	}

	@Override
	public boolean geckoAwcSmooth() {
		return true;
	}

	@Override
	public float geckoAwcTurnRate() {
		return 180.0F;
	}

	@Override
	public double movementAnimationMultiplier(String clip) {
		// NaN means no speed factor: it is returned for every clip except scurrying, and always
		// while previewing.
		if (clip == null || this.geckoPreviewActive()) return Double.NaN;
		if ("animation.centipedeevictor.scurrying".equals(clip))
			return MovementAnimationAccess.factor(this.m_20185_() - this.f_19854_, this.m_20186_() - this.f_19855_, this.m_20189_() - this.f_19856_, true, 5, 0, 1.6D);
		return Double.NaN;
	}
	private static final EntityDataAccessor<Boolean> SPIDER_WALL_CONTACT = SynchedEntityData.m_135353_(CentipedeEvictorLarvaeEntity.class, EntityDataSerializers.f_135035_);

	@Override
	public boolean m_6147_() {
		// An active AWC pose disables this climbing check completely. Otherwise the synced wall
		// flag also counts, unless the mob is riding.
		if (this.geckoAwcActive()) return false;
		return super.m_6147_() || !this.m_20159_() && this.f_19804_.m_135370_(SPIDER_WALL_CONTACT);
	}
	/**
	 * Checked once when the class loads; with awcapi present, the built-in wall pose and wall
	 * steering both stay off.
	 */
	private static final boolean HAS_AWC_WALL_POSE_API = ModList.get().isLoaded("awcapi");

	public boolean isSpiderWallPoseActive() {
		return !HAS_AWC_WALL_POSE_API && this.isUsingSpiderWallClimb();
	}
	private static final EntityDataAccessor<Integer> SPIDER_WALL_FACE = SynchedEntityData.m_135353_(CentipedeEvictorLarvaeEntity.class, EntityDataSerializers.f_135028_);
	private LivingEntity lastDeadAttackTarget;
	private int deadAttackTargetTicks;

	/**
	 * -1 means no wall; any other value is the index written at tick time from the face's ordinal.
	 */
	public Direction syncedSpiderWallFace() {
		int value = this.f_19804_.m_135370_(SPIDER_WALL_FACE);
		return value < 0 ? null : Direction.m_122376_(value);
	}

	public record SpiderWallContact(Direction direction, double gap) {
	}

	public CentipedeEvictorLarvaeEntity.SpiderWallContact findSpiderWallContact() {
		return this.findSpiderWallContact(null);
	}

	/**
	 * Probes 0.125 blocks out on each horizontal side. The gap is how far the box could move that
	 * way before hitting something. A full 0.125 means no wall, because the check is strictly less
	 * than. The preferred face wins whenever it is in range; otherwise the nearest face is
	 * returned, or null.
	 */
	public CentipedeEvictorLarvaeEntity.SpiderWallContact findSpiderWallContact(Direction preferredDirection) {
		double contactRange = 0.125;
		AABB current = this.m_20191_();
		Level level = this.m_9236_();
		double nearest = contactRange;
		Direction nearestDirection = null;
		for (Direction direction : Direction.Plane.HORIZONTAL) {
			AABB probe = current.m_82363_(direction.m_122429_() * contactRange, 0.0D, direction.m_122431_() * contactRange);
			double gap = Math.abs(Shapes.m_193135_(direction.m_122434_(), current, level.m_186434_(this, probe), direction.m_122421_().m_122540_() * contactRange));
			if (direction == preferredDirection && gap < contactRange) {
				return new CentipedeEvictorLarvaeEntity.SpiderWallContact(direction, gap);
			}
			if (gap < nearest) {
				nearest = gap;
				nearestDirection = direction;
			}
		}
		return nearestDirection == null ? null : new CentipedeEvictorLarvaeEntity.SpiderWallContact(nearestDirection, nearest);
	}

	public boolean isUsingSpiderWallClimb() {
		return this.m_6084_() && !this.m_20159_() && this.f_19804_.m_135370_(SPIDER_WALL_CONTACT);
	}

	private boolean steerAlongSpiderWall(Vec3 travel) {
		// Wall steering runs only while climbing in the air without riders, fluids or the awcapi
		// mod; any false return sends the move to normal travel.
		if (HAS_AWC_WALL_POSE_API || !this.m_21515_() || this.m_20096_() || this.m_20160_() || this.m_20069_() || this.m_20077_() || this.m_21255_() || !this.isUsingSpiderWallClimb()) return false;
		// Input strength is capped at 1 and speed at 0.20, and an input too small to matter falls
		// back to normal travel.
		double inputMagnitude = Math.min(1.0D, Math.hypot(travel.f_82479_, travel.f_82481_));
		double targetSpeed = Math.min(0.20D, this.m_6113_() * inputMagnitude);
		if (targetSpeed < 0.001D) return false;
		CentipedeEvictorLarvaeEntity.SpiderWallContact contact = this.findSpiderWallContact();
		if (contact == null) return false;
		Direction face = contact.direction();
		Vec3 look = this.m_20252_(1.0F);
		// The look direction's component into the wall is dropped. On an east or west face, stepX
		// is 0, so the mob slides along the wall and up or down it.
		double stepX = face.m_122429_() == 0 ? look.f_82479_ : 0.0D;
		double stepZ = face.m_122431_() == 0 ? look.f_82481_ : 0.0D;
		double stepY = look.f_82480_;
		LivingEntity target = this.m_5448_();
		// With a live target above, the mob puts more of its effort into climbing: 0.65 of the
		// sideways step and 0.25 extra upward.
		if (target != null && target.m_6084_() && target.m_20186_() > this.m_20186_()) {
			stepX *= 0.65D;
			stepZ *= 0.65D;
			stepY += 0.25D;
		}
		double length = Math.sqrt(stepX * stepX + stepY * stepY + stepZ * stepZ);
		// Scales the step to targetSpeed. The 0.10 floor stops a near-zero vector from being blown
		// up; a 0.05 length moves at half speed.
		double scale = targetSpeed / Math.max(0.10D, length);
		// Pushing the gap plus 0.01 toward the wall each move keeps the box touching it, so the
		// next tick still finds the contact.
		double stickDistance = contact.gap() + 0.01D;
		this.m_183634_();
		this.m_6478_(MoverType.SELF, new Vec3(stepX * scale + face.m_122429_() * stickDistance, stepY * scale, stepZ * scale + face.m_122431_() * stickDistance));
		// Clearing velocity after the manual move stops leftover momentum from pulling the mob off
		// the wall.
		this.m_20256_(Vec3.f_82478_);
		this.m_267651_(true);
		return true;
	}

	@Override
	public void m_7023_(Vec3 travel) {
		if (!this.steerAlongSpiderWall(travel)) {
			super.m_7023_(travel);
		}
	}

	/**
	 * Players matching m_7500_ or m_5833_ are dropped at once. A target with m_21224_ set is kept
	 * for three calls, so the final hits and animation can play: counts 1, 2, 3, and the target is
	 * cleared on the third.
	 */
	private void clearInvalidAttackTarget() {
		LivingEntity target = this.m_5448_();
		if (target instanceof Player player && (player.m_7500_() || player.m_5833_())) {
			this.lastDeadAttackTarget = null;
			this.deadAttackTargetTicks = 0;
			this.m_6710_(null);
			return;
		}
		if (target != null && target.m_21224_()) {
			// A different dying target restarts the count, so one victim's wait doesn't carry over
			// to the next.
			if (target != this.lastDeadAttackTarget) {
				this.lastDeadAttackTarget = target;
				this.deadAttackTargetTicks = 0;
			}
			if (this.deadAttackTargetTicks < 3) this.deadAttackTargetTicks++;
			if (this.deadAttackTargetTicks >= 3) this.m_6710_(null);
			return;
		}
		// A valid or missing target resets the tracking, so the next death starts counting from
		// zero.
		this.lastDeadAttackTarget = null;
		this.deadAttackTargetTicks = 0;
	}
}
