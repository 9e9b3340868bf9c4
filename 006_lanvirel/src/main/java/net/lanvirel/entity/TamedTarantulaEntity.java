/*
 * A tamable spider mob whose animation, look and wall climbing are driven by synced entity data.
 * Each tick, when the level's m_5776_ is false, it works out climbing permission, drops invalid
 * targets, applies rider jump and climb input, runs the base tick, and then decides whether it
 * clings to a wall and on which face, syncing both. When m_5776_ is true it instead picks up new
 * procedure animation requests. Three GeckoLib controllers (movement, attacking and procedure)
 * read the shared animationprocedure field, and a pending procedure clip holds off the movement
 * clip until it finishes. The synced model profile remaps base clip names and the default glow,
 * and changing it resets texture, glow and per-controller animation state.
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
import net.lanvirel.client.animation.TotalAnimationController;
import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.mixin.RiderJumpInputAccessor;
import net.lanvirel.procedures.IsBeingRiddenProcedure;
import net.lanvirel.procedures.TamedTarantulaOnInitialEntitySpawnProcedure;
import net.lanvirel.procedures.TamedTarantulaTickProcedure;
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
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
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
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LeapAtTargetGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.goal.target.OwnerHurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.OwnerHurtTargetGoal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.navigation.WallClimberNavigation;
import net.minecraft.world.entity.animal.Bee;
import net.minecraft.world.entity.monster.Silverfish;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraftforge.event.ForgeEventFactory;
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

public class TamedTarantulaEntity extends TamableAnimal implements GeckoPreviewEntity, GeoEntity, DynamicGlowAccess, ModelProfileAccess, IdleAnimationAccess {

   /**
    * Returns the base idle clip passed through profileAnimation, so under the spiderwidow profile
    * this yields "animation.spiderwidow.idle".
    */
   @Override
   public String geckoIdleAnimationName() {
      return profileAnimation("animation.spidertarantula.idle");
   }
	/**
	 * Read only in registerControllers: true makes the preview clip play once and hold its last
	 * frame, false makes it loop.
	 */
	private boolean geckoPreviewOneShot;

	@Override
	public void geckoSetPreviewOneShot(boolean once) {
		this.geckoPreviewOneShot = once;
	}
	/**
	 * Three states: null means preview is off, "" means a static preview with no controller, and
	 * any other value is the clip the preview controller plays.
	 */
	private String geckoPreviewAnimation = null;
	private float geckoPreviewScale = 1.0F;

	@Override
	public void geckoSetPreviewScale(float scale) {
		this.geckoPreviewScale = scale;
	}
	public float geckoPreviewScale() {
		return geckoPreviewScale;
	}

   /**
    * A null animation is stored as "", so configuring with null still switches preview on, but as
    * a static pose.
    */
   @Override public void geckoPreviewConfigure(String animation) { geckoPreviewAnimation = animation == null ? "" : animation; }
   @Override public boolean geckoPreviewActive() { return geckoPreviewAnimation != null; }
   @Override public boolean geckoPreviewStatic() { return "".equals(geckoPreviewAnimation); }
	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.m_135353_(TamedTarantulaEntity.class, EntityDataSerializers.f_135035_);
	/**
	 * Holds the last procedure clip accepted by setAnimation. It is saved under
	 * "AnimationProcedure" and copied into animationprocedure whenever PORT_BUILTIN_SEQUENCE
	 * changes.
	 */
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.m_135353_(TamedTarantulaEntity.class, EntityDataSerializers.f_135030_);
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.m_135353_(TamedTarantulaEntity.class, EntityDataSerializers.f_135030_);
	public static final EntityDataAccessor<Integer> DATA_patreon_reskin = SynchedEntityData.m_135353_(TamedTarantulaEntity.class, EntityDataSerializers.f_135028_);
	public static final EntityDataAccessor<String> DATA_reskin_model = SynchedEntityData.m_135353_(TamedTarantulaEntity.class, EntityDataSerializers.f_135030_);
	public static final EntityDataAccessor<String> DATA_variant = SynchedEntityData.m_135353_(TamedTarantulaEntity.class, EntityDataSerializers.f_135030_);
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	/**
	 * swinging and lastSwing are owned by attackingPredicate; a swing stays flagged for 7
	 * game-time ticks after it is first seen.
	 */
	private boolean swinging;
	private boolean lastloop;
	private long lastSwing;
	/**
	 * Local procedure request; "empty" means none, and procedurePredicate sets it back to "empty"
	 * once the clip finishes.
	 */
	public String animationprocedure = "empty";
	private String procedureControllerRequester = "";
	/**
	 * Long.MIN_VALUE means no climbing motion has been recorded, which can never fall inside the
	 * three-tick grace window.
	 */
	private long ultimateLastClimbMotionTick = Long.MIN_VALUE;

	/**
	 * Decides whether the movement controller should show motion. It compares the current position
	 * with the previous-position fields. While m_6147_ is true, vertical motion also counts and
	 * the last tick with motion is remembered. For example, if climbing motion was last seen at
	 * tick 100, this still returns true through tick 103.
	 */
	private boolean ultimateAnimationMoving(boolean reported) {
		if (this.m_6147_()) {
			if (ultimateActualMotion(reported, this.m_20185_() - this.f_19854_, this.m_20186_() - this.f_19855_,
				this.m_20189_() - this.f_19856_, true)) {
				this.ultimateLastClimbMotionTick = this.f_19797_;
				return true;
			}
			// Keep the climbing animation for a few ticks after motion stops
			if (this.ultimateLastClimbMotionTick <= this.f_19797_ && this.ultimateLastClimbMotionTick >= this.f_19797_ - 3L) {
				return true;
			}
		} else {
			// Resetting to Long.MIN_VALUE makes the grace check fail as soon as climbing resumes,
			// because MIN_VALUE is always below tick minus 3.
			this.ultimateLastClimbMotionTick = Long.MIN_VALUE;
		}
		return ultimateActualMotion(reported, this.m_20185_() - this.f_19854_, this.m_20186_() - this.f_19855_,
			this.m_20189_() - this.f_19856_, this.m_6147_());
	}

	/**
	 * The squared displacement must exceed 1e-6, that is more than 0.001 blocks per tick. For
	 * example, dx = dz = 0.0005 gives 5e-7, which counts as still. Any non-finite delta counts as
	 * not moving, and dy only counts when climbing is true.
	 */
	private static boolean ultimateActualMotion(boolean reported, double dx, double dy, double dz, boolean climbing) {
		return Double.isFinite(dx) && Double.isFinite(dy) && Double.isFinite(dz)
			&& dx * dx + dz * dz + (climbing ? dy * dy : 0.0D) > 1.0e-6D;
	}

	/**
	 * Spawn-packet constructor; it ignores the packet and builds the entity from the registered
	 * type.
	 */
	public TamedTarantulaEntity(PlayMessages.SpawnEntity packet, Level world) {
		this(LanvirelModEntities.TAMED_TARANTULA.get(), world);
	}

	/**
	 * m_21530_ is also called after each feeding attempt in m_6071_.
	 */
	public TamedTarantulaEntity(EntityType<TamedTarantulaEntity> type, Level world) {
		super(type, world);
		this.f_21364_ = 18;
		m_21557_(false);
		m_274367_(0.6f);
		m_21530_();
	}

   /**
    * Every accessor this class reads through f_19804_ gets its starting value here; an accessor
    * read without one would have no entry.
    */
   @Override
   protected void m_8097_() {
      super.m_8097_();
      this.f_19804_.m_135372_(CLIMBING_ALLOWED, false);
      this.f_19804_.m_135372_(SPIDER_WALL_CONTACT, false);
      // -1 means no wall face, and syncedSpiderWallFace maps any negative value to null.
      this.f_19804_.m_135372_(SPIDER_WALL_FACE, -1);
      this.f_19804_.m_135372_(PORT_BUILTIN_SEQUENCE, 0);
		this.f_19804_.m_135372_(SHOOT, false);
      // Empty profile and glow strings stand for the defaults; the getters report them as
      // "default".
      this.f_19804_.m_135372_(MODEL_PROFILE, "");
      this.f_19804_.m_135372_(DYNAMIC_GLOW, "");
		// "undefined" is normalised to "empty" by setAnimation, so a fresh entity has no pending
		// procedure clip.
		this.f_19804_.m_135372_(ANIMATION, "undefined");
		this.f_19804_.m_135372_(TEXTURE, "tarantula1");
		this.f_19804_.m_135372_(DATA_patreon_reskin, 0);
		this.f_19804_.m_135372_(DATA_reskin_model, "spidertarantula");
		this.f_19804_.m_135372_(DATA_variant, "tarantula1");
	}

	/**
	 * Writes without validation; setModelProfile overwrites this with "tarantula1" whenever the
	 * profile is rewritten.
	 */
	public void setTexture(String texture) {
		this.f_19804_.m_135381_(TEXTURE, texture);
	}

	public String getTexture() {
		return (String) this.f_19804_.m_135370_(TEXTURE);
	}

	public Packet<ClientGamePacketListener> m_5654_() {
		return NetworkHooks.getEntitySpawningPacket(this);
	}

	@Override
	protected PathNavigation m_6037_(Level world) {
		return new WallClimberNavigation(this, world);
	}

	/**
	 * The first argument of each m_25352_ call is a priority. Target-selection entries go to
	 * f_21346_ and behaviour entries to f_21345_.
	 */
	@Override
	protected void m_8099_() {
		super.m_8099_();
		this.f_21346_.m_25352_(1, new OwnerHurtByTargetGoal(this));
		this.f_21346_.m_25352_(2, new OwnerHurtTargetGoal(this));
		this.f_21346_.m_25352_(3, new NearestAttackableTargetGoal<>(this, Silverfish.class, true, true));
		this.f_21346_.m_25352_(4, new NearestAttackableTargetGoal<>(this, SilverfishSpectreEntity.class, true, true));
		this.f_21346_.m_25352_(5, new NearestAttackableTargetGoal<>(this, Bee.class, true, true));
		this.f_21346_.m_25352_(6, new NearestAttackableTargetGoal<>(this, RoachRiverspawnEntity.class, true, true));
		this.f_21346_.m_25352_(7, new NearestAttackableTargetGoal<>(this, MaggotLarvaeEntity.class, true, true));
		// This melee goal uses a fixed value of 4.0 from m_6639_ for every target.
		this.f_21345_.m_25352_(8, new MeleeAttackGoal(this, 1.2, false) {
			@Override
			protected double m_6639_(LivingEntity entity) {
				return 4.0;
			}
		});
		// This variant returns the square of its own m_20205_ plus the target's m_20205_. For
		// example, 1.2 and 0.6 give 1.44 + 0.6 = 2.04.
		this.f_21345_.m_25352_(9, new MeleeAttackGoal(this, 1.2, false) {
			@Override
			protected double m_6639_(LivingEntity entity) {
				return this.f_25540_.m_20205_() * this.f_25540_.m_20205_() + entity.m_20205_();
			}
		});
		this.f_21345_.m_25352_(10, new LeapAtTargetGoal(this, (float) 0.5));
		this.f_21346_.m_25352_(11, new HurtByTargetGoal(this).m_26044_());
		this.f_21345_.m_25352_(12, new RandomStrollGoal(this, 1.2));
		this.f_21345_.m_25352_(13, new RandomLookAroundGoal(this));
		this.f_21345_.m_25352_(14, new FloatGoal(this));
	}

	@Override
	public MobType m_6336_() {
		return MobType.f_21642_;
	}

	/**
	 * Returns false for every distance, whatever the nearest player's range.
	 */
	@Override
	public boolean m_6785_(double distanceToClosestPlayer) {
		return false;
	}

	/**
	 * Shifts the value from super down by 0.48.
	 */
	@Override
	public double m_6048_() {
		return super.m_6048_() + -0.48;
	}

	@Override
	public SoundEvent m_7515_() {
		// Sounds are looked up by id on every call. The first two use the lanvirel namespace; the
		// death id has no namespace, so ResourceLocation uses the minecraft one.
		return ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("lanvirel:creepy_arthropod_large"));
	}

	@Override
	public SoundEvent m_7975_(DamageSource ds) {
		return ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("lanvirel:creepy_arthropod"));
	}

	@Override
	public SoundEvent m_5592_() {
		return ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.spider.death"));
	}

	/**
	 * Damage whose direct source (m_7640_) is a thrown potion or an area effect cloud is refused
	 * outright, as are the six listed damage types. Returning false skips super, so none of these
	 * reach the base damage handling.
	 */
	@Override
	public boolean m_6469_(DamageSource source, float amount) {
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
		if (source.m_276093_(DamageTypes.f_268493_))
			return false;
		if (source.m_276093_(DamageTypes.f_268641_))
			return false;
		return super.m_6469_(source, amount);
	}

	/**
	 * The spawn procedure runs after super so it sees the state super set up; super's group data
	 * is returned unchanged.
	 */
	@Override
	public SpawnGroupData m_6518_(ServerLevelAccessor world, DifficultyInstance difficulty, MobSpawnType reason, @Nullable SpawnGroupData livingdata, @Nullable CompoundTag tag) {
		SpawnGroupData retval = super.m_6518_(world, difficulty, reason, livingdata, tag);
		TamedTarantulaOnInitialEntitySpawnProcedure.execute(world, this.m_20185_(), this.m_20186_(), this.m_20189_(),
				this);
		return retval;
	}

	/**
	 * Each key written here is read back in m_7378_. The glow is stored through getGlowTexture,
	 * which turns "" into "default", and setGlowTexture turns "default" back into "" on load.
	 */
	@Override
	public void m_7380_(CompoundTag compound) {
		super.m_7380_(compound);
      compound.m_128359_("ModelProfile", this.getModelProfile());
      compound.m_128359_("GlowTextureOverride", this.getGlowTexture());
		compound.m_128359_("Texture", this.getTexture());
      compound.m_128405_("Datapatreon_reskin", this.f_19804_.m_135370_(DATA_patreon_reskin));
      compound.m_128359_("Datareskin_model", this.f_19804_.m_135370_(DATA_reskin_model));
      compound.m_128359_("Datavariant", this.f_19804_.m_135370_(DATA_variant));
		compound.m_128359_("AnimationProcedure", this.f_19804_.m_135370_(ANIMATION));
	}

	@Override
	public void m_7378_(CompoundTag compound) {
		super.m_7378_(compound);
      // Order matters: setModelProfile resets texture and glow, so the saved glow and texture must
      // be applied after it. ModelProfile and GlowTextureOverride are read without a presence
      // check, while the other keys are applied only when present.
      this.setModelProfile(compound.m_128461_("ModelProfile"));
      this.setGlowTexture(compound.m_128461_("GlowTextureOverride"));
		if (compound.m_128441_("Texture"))
			this.setTexture(compound.m_128461_("Texture"));
		if (compound.m_128441_("AnimationProcedure"))
			this.f_19804_.m_135381_(ANIMATION, compound.m_128461_("AnimationProcedure"));
		if (compound.m_128441_("Datapatreon_reskin"))
			this.f_19804_.m_135381_(DATA_patreon_reskin, compound.m_128451_("Datapatreon_reskin"));
		if (compound.m_128441_("Datareskin_model"))
			this.f_19804_.m_135381_(DATA_reskin_model, compound.m_128461_("Datareskin_model"));
		if (compound.m_128441_("Datavariant"))
			this.f_19804_.m_135381_(DATA_variant, compound.m_128461_("Datavariant"));
	}

	/**
	 * The branches run in this order. A spawn egg goes straight to super. When m_5776_ is true, a
	 * success result is given to the owner or for accepted food, and PASS otherwise. When it is
	 * false, the owner's accepted food heals by the item's food value (m_38744_) or by 4 when
	 * below m_21233_. Food from anyone else rolls for m_21828_, and all remaining cases defer to
	 * super.
	 */
	@Override
	public InteractionResult m_6071_(Player sourceentity, InteractionHand hand) {
		ItemStack itemstack = sourceentity.m_21120_(hand);
		InteractionResult retval = InteractionResult.m_19078_(m_9236_().m_5776_());
		Item item = itemstack.m_41720_();
		if (itemstack.m_41720_() instanceof SpawnEggItem) {
			retval = super.m_6071_(sourceentity, hand);
		} else if (this.m_9236_().m_5776_()) {
			retval = this.m_21824_() && this.m_21830_(sourceentity) || this.m_6898_(itemstack) ? InteractionResult.m_19078_(this.m_9236_().m_5776_()) : InteractionResult.PASS;
		} else {
			if (this.m_21824_()) {
				if (this.m_21830_(sourceentity)) {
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
				// One draw of m_188503_(3) must come up 0, and the Forge tame event must not be
				// cancelled, before m_21828_ runs with event byte 7; otherwise byte 6 is sent.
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
				// m_21530_ runs again only when super actually consumed or succeeded.
				if (retval == InteractionResult.SUCCESS || retval == InteractionResult.CONSUME)
					this.m_21530_();
			}
		}
		// Runs after every branch, including the spawn-egg and PASS outcomes.
		sourceentity.m_20329_(this);
		return retval;
	}

	/**
	 * The order is deliberate. CLIMBING_ALLOWED is written and stale targets are cleared before
	 * super, so the base tick and m_6147_ see current values. Rider jump and climb velocity are
	 * applied before super moves the entity. Wall contact is decided after super, so it uses the
	 * collision flags that movement just set.
	 */
	@Override
	public void m_6075_() {
		if (!this.m_9236_().m_5776_())
			this.f_19804_.m_135381_(CLIMBING_ALLOWED, this.evaluateClimbingCondition());
      if (!this.m_9236_().m_5776_()) this.clearInvalidAttackTarget();
		this.updateRiderSpaceControls();
		super.m_6075_();
      if (!this.m_9236_().m_5776_()) {
			LivingEntity attackTarget = this.m_5448_();
			// Climbing is allowed toward a target only when the target is at most 1 block below.
			// For example, at y 64 a live target at 62.5 blocks contact, while one at 63.2 allows
			// it. A player rider, no target or a target that is not alive (m_6084_ false) always
			// allows it.
			boolean targetWithinClimbHeight = this.m_20160_() && this.m_6688_() instanceof Player || attackTarget == null
				|| !attackTarget.m_6084_() || attackTarget.m_20186_() >= this.m_20186_() - 1.0D;
         // Contact starts on f_19862_. It persists while it was already set, the entity is off the
         // ground (m_20096_ false) and a wall is still within reach. With a player rider, contact
         // also requires the jump key to be held.
         this.f_19804_.m_135381_(SPIDER_WALL_CONTACT, (this.f_19862_ || this.f_19804_.m_135370_(SPIDER_WALL_CONTACT)
				       && !this.m_20096_() && this.findSpiderWallContact() != null) && !this.m_20159_() && targetWithinClimbHeight
					&& (this.spaceRider() == null || this.riderSpaceHeld()) && this.geckoClimbingAllowed());
			// The previously synced face is preferred, so contact does not flip between two nearby
			// walls.
			SpiderWallContact face = (Boolean) this.f_19804_.m_135370_(SPIDER_WALL_CONTACT)
			                         ? this.findSpiderWallContact(this.syncedSpiderWallFace())
			                         : null;
         this.f_19804_.m_135381_(SPIDER_WALL_FACE, face == null ? -1 : face.direction().ordinal());
      }
      if (this.m_9236_().m_5776_()) {
         this.applyPortableControllerAnimations();
         this.applyPortableBuiltinAnimation();
      }
      // The tick procedure runs on both sides after the animation and contact updates; m_6210_ is
      // called last.
      TamedTarantulaTickProcedure.execute(this.m_9236_(), this.m_20185_(), this.m_20186_(),
      this.m_20189_(), this);
      this.m_6210_();
	}

	@Override
	public EntityDimensions m_6972_(Pose pose) {
		// Takes the dimensions from super for the pose and applies m_20388_ with 1.2.
		return super.m_6972_(pose).m_20388_(1.2f);
	}

	/**
	 * Creates the offspring from the registered type and runs m_6518_ with BREEDING, so the
	 * initial-spawn procedure also runs for bred young.
	 */
	public AgeableMob m_142606_(ServerLevel serverWorld, AgeableMob ageable) {
		TamedTarantulaEntity retval = LanvirelModEntities.TAMED_TARANTULA.get().m_20615_(serverWorld);
		retval.m_6518_(serverWorld, serverWorld.m_6436_(retval.m_20183_()), MobSpawnType.BREEDING, null, null);
		return retval;
	}

	public boolean m_6898_(ItemStack stack) {
		return List.of().contains(stack.m_41720_());
	}

	@Override
	public LivingEntity m_6688_() {
		// A Player as first passenger (m_146895_) is the controller; any other passenger falls
		// back to super.
		return this.m_146895_() instanceof Player player ? player : super.m_6688_();
	}

	/**
	 * Copies the controller's yaw and half its pitch, then writes the same yaw into f_20885_,
	 * f_20883_ and f_19859_ so they all match. For example, controller yaw 90 and pitch 40 give
	 * yaw 90 and pitch 20.
	 */
	@Override
	protected void m_274498_(Player controller, Vec3 input) {
		super.m_274498_(controller, input);
		this.m_19915_(controller.m_146908_(), controller.m_146909_() * 0.5F);
		float yaw = this.m_146908_();
		this.f_20885_ = yaw;
		this.f_20883_ = yaw;
		this.f_19859_ = yaw;
	}

	@Override
	protected Vec3 m_274312_(Player controller, Vec3 selfInput) {
		// Uses the controller's f_20900_ and f_20902_ inputs as X and Z, with no vertical input.
		return new Vec3(controller.f_20900_, 0.0D, controller.f_20902_);
	}

	@Override
	protected float m_245547_(Player controller) {
		// Ridden speed is the f_22279_ attribute value, which createAttributes sets to 0.2.
		return (float) this.m_21133_(Attributes.f_22279_);
	}

	@Override
	public void m_8107_() {
		// m_21203_ runs after the base step on every call.
		super.m_8107_();
		this.m_21203_();
	}

	public static void init() {
	}

	/**
	 * Starts from Mob.m_21552_ and overrides the listed attributes; each m_22268_ returns the
	 * builder, which is reassigned and returned.
	 */
	public static AttributeSupplier.Builder createAttributes() {
		AttributeSupplier.Builder builder = Mob.m_21552_();
		builder = builder.m_22268_(Attributes.f_22279_, 0.2);
		builder = builder.m_22268_(Attributes.f_22276_, 100);
		builder = builder.m_22268_(Attributes.f_22284_, 3);
		builder = builder.m_22268_(Attributes.f_22281_, 9);
		builder = builder.m_22268_(Attributes.f_22277_, 64);
		builder = builder.m_22268_(Attributes.f_22278_, 0.3);
		builder = builder.m_22268_(Attributes.f_22282_, 2.5);
		return builder;
	}

   /**
    * Slot name of the last setControllerAnimation caller; setAnimation clears it, and
    * setControllerAnimation then sets it again.
    */
   private String portableProcedureOwner = "";
   /**
    * Counter bumped on each accepted setAnimation. The other side compares it with
    * portableBuiltinReceived, so repeating the same clip name still restarts it.
    */
   private static final EntityDataAccessor<Integer> PORT_BUILTIN_SEQUENCE =
      SynchedEntityData.m_135353_(TamedTarantulaEntity.class, EntityDataSerializers.f_135028_);
   private int portableBuiltinReceived;
   /**
    * Tick of the last setAnimation request; Integer.MIN_VALUE means no request yet, which disables
    * the duplicate check.
    */
   private int portableBuiltinLastRequest = Integer.MIN_VALUE;
   /**
    * Set by movementPredicate only when it reaches the idle branch with passengers; read by
    * getBoneResetTime.
    */
   private boolean ultimateMountedIdle;
   /**
    * True from the start of an attack clip until attackingPredicate sees it finish.
    */
   private boolean portableAttackPlaying;

   /**
    * Runs each tick when m_5776_ is true. When the synced counter differs from the last seen
    * value, it copies ANIMATION into animationprocedure and clears portablePreviousProcedure. For
    * example, with 4 received and 5 synced, the same clip name restarts from its first frame.
    */
   public void applyPortableBuiltinAnimation() {
      int sequence = (Integer) this.f_19804_.m_135370_(PORT_BUILTIN_SEQUENCE);
      if (sequence != this.portableBuiltinReceived) {
         this.portableBuiltinReceived = sequence;
         this.animationprocedure = (String) this.f_19804_.m_135370_(ANIMATION);
         this.portablePreviousProcedure = "empty";
      }
   }

   public void setAnimation(String animation) {
      this.portableProcedureOwner = "";
      // null, blank and "undefined" all mean "empty", and accepting "empty" also bumps the
      // counter, which stops the procedure clip on the other side.
      if (animation == null || animation.isBlank() || animation.equals("undefined")) animation = "empty";
      // Ignore the same request repeated on consecutive ticks
      if (animation.equals(this.animationprocedure) && this.portableBuiltinLastRequest != Integer.MIN_VALUE &&
          this.f_19797_ - this.portableBuiltinLastRequest <= 1) {
         // Refreshing the timestamp keeps a request sent every tick suppressed for the whole
         // streak. For example, the same clip at ticks 100, 101 and 102 starts once, and a repeat
         // at tick 104 starts it again.
         this.portableBuiltinLastRequest = this.f_19797_;
         return;
      }
      this.portableBuiltinLastRequest = this.f_19797_;
      this.animationprocedure = animation;
      this.portablePreviousProcedure = "empty";
      this.f_19804_.m_135381_(ANIMATION, animation);
      // Only inequality with portableBuiltinReceived is checked, so wrapping past
      // Integer.MAX_VALUE still signals a change.
      this.f_19804_.m_135381_(PORT_BUILTIN_SEQUENCE, (Integer) this.f_19804_.m_135370_(PORT_BUILTIN_SEQUENCE) + 1);
   }

   private void applyPortableControllerAnimations() {
   }
	/**
	 * An "empty" from a named slot that does not own the current clip is dropped, so one caller
	 * cannot cancel another's clip; a null or blank slot can always clear it. For example, if slot
	 * "a" starts a clip, "b" sending empty is ignored, while "a" sending empty clears it.
	 */
	public void setControllerAnimation(String controller, String animation) {
      if (animation == null || animation.isBlank()) animation = "empty";
      String slot = controller == null ? "" : controller;
      switch (slot) {
         default: if ("empty".equals(animation) && !slot.isBlank() && !slot.equals(this.portableProcedureOwner)) return; break;
      }
      this.setAnimation(animation);
      this.portableProcedureOwner = slot;
   }

	/**
	 * Every controller name, including null, reads the single shared animationprocedure.
	 */
	public String getControllerAnimation(String controller) {
      if (controller == null) return this.animationprocedure;
      switch (controller) {
         default -> {
            return this.animationprocedure;
         }
      }
   }

   private static boolean portableFinished(AnimationController<?> controller) {
      return controller.hasAnimationFinished();
   }

   /**
    * Stops the controller and forces a reset so that the next setAnimation starts from the first
    * frame instead of resuming.
    */
   private static void portableReset(AnimationController<?> controller) {
      controller.stop();
      controller.forceAnimationReset();
   }

   /**
    * Each clip name goes through profileAnimation first. HOLD keeps the last frame, LOOP repeats,
    * DEFAULT plays once with thenPlay, and any other mode, such as "PLAY_ONCE", uses PLAY_ONCE
    * explicitly.
    */
   private void portablePlay(AnimationController<?> controller, String clip, String mode) {
      RawAnimation animation = switch (mode) {
         case "HOLD" -> RawAnimation.begin().thenPlayAndHold(this.profileAnimation(clip));
         case "LOOP" -> RawAnimation.begin().thenLoop(this.profileAnimation(clip));
         case "DEFAULT" -> RawAnimation.begin().thenPlay(this.profileAnimation(clip));
         default -> RawAnimation.begin().then(this.profileAnimation(clip), Animation.LoopType.PLAY_ONCE);
      };
      controller.setAnimation(animation);
   }

   /**
    * Returns 24 (Math.max(24, 4)) while idle with passengers, otherwise 1.0.
    */
   public double getBoneResetTime() {
      return this.ultimateMountedIdle && this.m_20160_() ?
         Math.max(24, 4) : 1.0D;
   }
	/**
	 * Checked in priority order: any pending procedure stops this controller; then m_21224_ plays
	 * the death clip, m_20072_ idle, m_6144_ grab and actual motion scurrying. Otherwise it plays
	 * idle, with a 24-tick transition instead of 4 when it has passengers.
	 */
	private PlayState movementPredicate(AnimationState<TamedTarantulaEntity> event) {
      event.getController().transitionLength(4);
      this.ultimateMountedIdle = false;
      this.profileGuard(event.getController());
      if (!this.animationprocedure.equals("empty")) return PlayState.STOP;
      if (this.m_21224_()) {
         portablePlay(event.getController(), "animation.spidertarantula.death", "PLAY_ONCE");
         return PlayState.CONTINUE;
      }
      if (this.m_20072_()) {
         portablePlay(event.getController(), "animation.spidertarantula.idle", "LOOP");
         return PlayState.CONTINUE;
      }
      if (this.m_6144_()) {
         portablePlay(event.getController(), "animation.spidertarantula.grab", "LOOP");
         return PlayState.CONTINUE;
      }
      if (this.ultimateAnimationMoving(event.isMoving())) {
         portablePlay(event.getController(), "animation.spidertarantula.scurrying", "LOOP");
         return PlayState.CONTINUE;
      }
      this.ultimateMountedIdle = this.m_20160_();
      if (this.ultimateMountedIdle) {
         event.getController().transitionLength(Math.max(24, 4));
      } java.lang.String animation = "animation.spidertarantula.idle"; portablePlay(event.getController(), animation, "LOOP"); return PlayState.CONTINUE;
	}

	/**
	 * A swing starts when m_21324_ at the partial tick is positive and none is flagged, and it
	 * expires 7 game-time ticks later. For example, a swing started at 1000 clears at 1007. A
	 * running attack clip always plays out before another can start, and a reset precedes each
	 * start so the same clip replays from frame zero.
	 */
	private PlayState attackingPredicate(AnimationState<TamedTarantulaEntity> event) {
      this.profileGuard(event.getController());
		double d0 = this.m_21324_(event.getPartialTick());
		if (d0 > 0 && !this.swinging) {
			this.swinging = true;
			this.lastSwing = this.m_9236_().m_46467_();
		}
		if (this.swinging && this.lastSwing + 7L <= this.m_9236_().m_46467_())
			this.swinging = false;
      if (this.portableAttackPlaying && !portableFinished(event.getController())) return PlayState.CONTINUE;
      if (this.portableAttackPlaying) {
         this.portableAttackPlaying = false;
         portableReset(event.getController());
      }
      if (this.swinging) {
         this.portableAttackPlaying = true;
         portableReset(event.getController());
         portablePlay(event.getController(), "animation.spidertarantula.attack", "PLAY_ONCE");
         return PlayState.CONTINUE;
      }
      return PlayState.STOP;
	}

   /**
    * Clip name procedurePredicate last started; it differs from animationprocedure exactly when a
    * new request must be started.
    */
   private String portablePreviousProcedure = "empty";

	/**
	 * This is a small state machine. On "empty" it resets and stops. On a new name it resets and
	 * plays the clip once through portablePlay. When the clip finishes it clears only the local
	 * animationprocedure; the synced ANIMATION keeps the old name.
	 */
	private PlayState procedurePredicate(AnimationState<TamedTarantulaEntity> event) {
      this.profileGuard(event.getController());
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
      if (portableFinished(event.getController())) {
         this.animationprocedure = "empty";
         this.portablePreviousProcedure = "empty";
         portableReset(event.getController());
         return PlayState.STOP;
      }
		return PlayState.CONTINUE;
	}

	/**
	 * Counts calls in f_20919_ and removes the entity with KILLED on the call that makes it 20, so
	 * from 0 that is the 20th call.
	 */
	protected void m_6153_() {
		++this.f_20919_;
		if (this.f_20919_ == 20) {
			this.m_142687_(Entity.RemovalReason.KILLED);
		}
	}

	public String getSyncedAnimation() {
		return this.f_19804_.m_135370_(ANIMATION);
	}

	/**
	 * In preview mode a static preview registers no controller, and any other preview registers
	 * one "preview" controller with no transition. That clip name is used as given, without
	 * profileAnimation. Otherwise the three controllers share the same particle handler and a
	 * 4-tick transition.
	 */
	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
      if (this.geckoPreviewActive()) {
			if (!this.geckoPreviewStatic()) data.add(new AnimationController<>(this, "preview", 0, event -> event.setAndContinue(
					this.geckoPreviewOneShot
							? RawAnimation.begin().thenPlayAndHold(this.geckoPreviewAnimation)
							: RawAnimation.begin().thenLoop(this.geckoPreviewAnimation))));
			return;
		}
		data.add(new AnimationController<>(this, "movement", 4, this::movementPredicate)
				.setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new AnimationController<>(this, "attacking", 4, this::attackingPredicate)
				.setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new AnimationController<>(this, "procedure", 4, this::procedurePredicate)
				.setParticleKeyframeHandler(this::spawnKeyframeParticle));
	}

	/**
	 * Static set shared by all instances, so each unrecognised effect id is warned about only
	 * once.
	 */
	private static final Set<String> UNKNOWN_PARTICLE_EFFECTS = ConcurrentHashMap.newKeySet();

	/**
	 * The keyframe effect must parse as an id and resolve to a SimpleParticleType. It is then
	 * spawned once at the entity's x and z, half its m_20206_ height up, with zero velocity.
	 * Particle types that are not simple also fall through to the warning.
	 */
	private void spawnKeyframeParticle(ParticleKeyframeEvent<TamedTarantulaEntity> event) {
		String effect = event.getKeyframeData().getEffect();
		ResourceLocation id = ResourceLocation.m_135820_(effect);
		if (id != null && BuiltInRegistries.f_257034_.m_7745_(id)
				instanceof SimpleParticleType particle) {
			this.m_9236_().m_7106_(particle, this.m_20185_(),
				this.m_20186_() + this.m_20206_() * 0.5D, this.m_20189_(), 0.0D, 0.0D, 0.0D);
		} else if (UNKNOWN_PARTICLE_EFFECTS.add(effect)) {
			LanvirelMod.LOGGER.warn("Particle keyframe effect \"{}\" in TamedTarantula animations is not a registered particle id, so nothing is spawned", effect);
		}
	}
	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}

	private long ultimateVisualYawTick = Long.MIN_VALUE;
	private float ultimateVisualYawPrevious;
	private float ultimateVisualYawCurrent;

	// Turns the rendered body yaw towards the real one at a limited rate per tick
	public float ultimateSampleVisualYaw(float partial, float baseline) {
		// Not alive (m_6084_ false), m_5803_ or m_20159_ returns the baseline unchanged and clears
		// the tick, so the next sample starts fresh from the baseline.
		if (!this.m_6084_() || this.m_5803_() || this.m_20159_()) {
			this.ultimateVisualYawTick = Long.MIN_VALUE;
			return baseline;
		}

		if (!Float.isFinite(baseline)) {
			baseline = 0.0F;
		}

		long now = this.f_19797_;
		long elapsed = now - this.ultimateVisualYawTick;
		float rate = 180.0F;
		if (!Float.isFinite(rate) || rate <= 0.0F) {
			rate = 180.0F;
		}
		// elapsed is forced to 1 on both branches, so after skipped ticks the turn limit is still
		// one tick's worth and the body cannot snap.
		if (this.ultimateVisualYawTick == Long.MIN_VALUE || elapsed < 0L) {
			this.ultimateVisualYawPrevious = Mth.m_14177_(baseline);
			elapsed = 1L;
		} else if (elapsed > 0L) {
			this.ultimateVisualYawPrevious = this.ultimateVisualYawCurrent;
			elapsed = 1L;
		}

		if (this.ultimateVisualYawTick != now) {
			float desired = this.f_20883_;
			if (!Float.isFinite(desired)) {
				desired = baseline;
			}
			// 180 degrees per second over 20 ticks gives a limit of 9 degrees per tick. For
			// example, previous 0 and desired 30 give current 9.
			float limit = rate / 20.0F * elapsed;
			this.ultimateVisualYawCurrent = Mth.m_14177_(
				this.ultimateVisualYawPrevious + Mth.m_14036_(
					Mth.m_14177_(desired - this.ultimateVisualYawPrevious), -limit, limit));
			this.ultimateVisualYawTick = now;
		}

		if (!Float.isFinite(partial)) {
			partial = 0.0F;
		}
		// Interpolates between the previous and current yaw by the clamped partial tick; with 0
		// and 9 at partial 0.5 this returns 4.5.
		return Mth.m_14177_(this.ultimateVisualYawPrevious + Mth.m_14177_(
			this.ultimateVisualYawCurrent - this.ultimateVisualYawPrevious) * Mth.m_14036_(partial, 0.0F, 1.0F));
	}
   // Synced glow texture override; empty means the model profile's default glow, "none" disables it.
   private static final EntityDataAccessor<String> DYNAMIC_GLOW =
      SynchedEntityData.m_135353_(TamedTarantulaEntity.class, EntityDataSerializers.f_135030_);
   /**
    * lastGlowRequest and lastGlowSelection cache setGlowTexture; the other three cache
    * getDynamicGlowResource.
    */
   private String lastGlowRequest;
   private String lastGlowSelection;
   private String cachedGlowKey;
   private String cachedGlowProfile;
   private ResourceLocation cachedGlowResource;

   /**
    * The last raw request and its result are cached, so the same string sent every tick is not
    * parsed again. "", "default" and null become "", and "none" is kept. A bare name "foo" becomes
    * "lanvirel:textures/entities/foo.png", and "textures/x" becomes "lanvirel:textures/x.png". Over
    * 256 characters or an unparsable id leaves the current value and cache untouched.
    */
   @Override
   public void setGlowTexture(String rawTexture) {
      String selected;
      // A cache hit needs a non-null selection, which stays null until the first request that
      // passes validation.
      if (Objects.equals(rawTexture, this.lastGlowRequest) && this.lastGlowSelection != null) {
         selected = this.lastGlowSelection;
      } else {
      String texture = rawTexture == null ? "" : rawTexture.trim();
      // Rejected requests return before the cache is updated, so they are checked again next time.
      if (texture.length() > 256) return;
      if (texture.isEmpty() || texture.equalsIgnoreCase("default")) {
         selected = "";
      } else if (texture.equalsIgnoreCase("none")) {
         selected = "none";
      } else {
         if (texture.indexOf(':') < 0) {
            if (!texture.startsWith("textures/")) texture = "textures/entities/" + texture;
            if (!texture.endsWith(".png")) texture += ".png";
            texture = "lanvirel:" + texture;
         }
         // Validation runs after prefixing, so a bare name is checked in its full lanvirel texture
         // form.
         if (ResourceLocation.m_135820_(texture) == null) return;
         selected = texture;
      }
         this.lastGlowRequest = rawTexture;
         this.lastGlowSelection = selected;
      }
      String stored = this.f_19804_.m_135370_(DYNAMIC_GLOW);
      // Writes only on change, so repeating the same selection does not set the synced value
      // again.
      if (!stored.equals(selected)) this.f_19804_.m_135381_(DYNAMIC_GLOW, selected);
   }

   @Override
   public String getGlowTexture() {
      String value = this.f_19804_.m_135370_(DYNAMIC_GLOW);
      // "" is reported as "default", and setGlowTexture maps that back to "", so a save and load
      // gives the same state.
      return value.isEmpty() ? "default" : value;
   }

   /**
    * Recomputed only when the synced selection or the profile changes. An empty selection uses the
    * profile's glow, or the larvae glow fallback for the default profile; "none" yields null,
    * meaning no glow layer. For spiderwidow: "widowglow" becomes
    * "lanvirel:textures/entities/widowglow.png".
    */
   public ResourceLocation getDynamicGlowResource() {
      String selection = this.f_19804_.m_135370_(DYNAMIC_GLOW);
      String key = selection;
      String profile = this.getModelProfile();
      // The cache is keyed on both the selection and the profile, since an empty selection
      // resolves differently per profile.
      if (!Objects.equals(key, this.cachedGlowKey) || !Objects.equals(profile, this.cachedGlowProfile)) {
         this.cachedGlowProfile = profile;
         this.cachedGlowKey = key;
         String value = selection;
		if (value.isEmpty()) value = "lanvirel:textures/entities/spiderlarvaeglow.png";
		 // For the default profile, profileGlow returns the larvae path unchanged. Named profiles
		 // return a bare name, which the next block expands.
		 if (selection.isEmpty()) value = this.profileGlow(value);
         if (!value.equals("none") && !value.contains(":")) {
            if (!value.startsWith("textures/")) value = "textures/entities/" + value;
            if (!value.endsWith(".png")) value = value + ".png";
            value = "lanvirel:" + value;
         }
         // An unparsable value is cached as null, the same as "none", until the selection or
         // profile changes.
         this.cachedGlowResource = value.equals("none") ? null : ResourceLocation.m_135820_(value);
      }
      return this.cachedGlowResource;
   }
   private static final EntityDataAccessor<String> MODEL_PROFILE =
      SynchedEntityData.m_135353_(TamedTarantulaEntity.class, EntityDataSerializers.f_135030_);
   private String profileObserved = "default";
   /**
    * Keyed by controller object identity, so each controller instance remembers the profile it
    * last ran with.
    */
   private final Map<Object, String> profileControllers = new IdentityHashMap<>();

   @Override public String getModelProfile() {
      String key = this.f_19804_.m_135370_(MODEL_PROFILE);
      // An empty stored value is reported as "default".
      return key.isEmpty() ? "default" : key;
   }
   /**
    * Only the five listed values are accepted; anything else is ignored silently. A repeated named
    * profile is a no-op, but "" or "default" always rewrites and resets texture and glow. This is
    * why m_7378_ restores those after the profile.
    */
   @Override public void setModelProfile(String value) {
      if (value == null) value = "";
      value = value.trim();
      if (value.equalsIgnoreCase("default")) value = "";
      switch (value) {
         case "", "spiderwander", "spider_ambusher", "spiderwidow", "spider_recluse" -> {
         }
         default -> { return; }
      }
      if (!value.isEmpty() && this.f_19804_.m_135370_(MODEL_PROFILE).equals(value)) return;
      this.f_19804_.m_135381_(MODEL_PROFILE, value);
      this.setTexture("tarantula1");
      this.setGlowTexture("");
   }
   /**
    * Only the four base clip names are remapped, and unknown names pass through. The
    * spider_ambusher and spider_recluse profiles have no grab entry, so the base grab clip is used
    * with them.
    */
   @Override public String profileAnimation(String animation) {
      if (animation == null) return null;
      switch (this.getModelProfile()) {
         case "spiderwander" -> { switch (animation) {
         case "animation.spidertarantula.idle" -> { return "animation.spiderwander.idleride"; }
         case "animation.spidertarantula.scurrying" -> { return "animation.spiderwander.scurrying"; }
         case "animation.spidertarantula.death" -> { return "animation.spiderwander.death"; }
         case "animation.spidertarantula.attack" -> { return "animation.spiderwander.attack"; }
         case "animation.spidertarantula.grab" -> { return "animation.spiderwander.grab"; }
         default -> { return animation; }}
         }
         case "spider_ambusher" -> { switch (animation) {
         case "animation.spidertarantula.idle" -> { return "animation.spider_ambusher.idletamed"; }
         case "animation.spidertarantula.scurrying" -> { return "animation.spider_ambusher.prowlingtamed"; }
         case "animation.spidertarantula.death" -> { return "animation.spider_ambusher.death"; }
         case "animation.spidertarantula.attack" -> { return "animation.spider_ambusher.attacktamed"; }
         default -> { return animation; }}
         }
         case "spiderwidow" -> { switch (animation) {
         case "animation.spidertarantula.idle" -> { return "animation.spiderwidow.idle"; }
         case "animation.spidertarantula.scurrying" -> { return "animation.spiderwidow.scurrying"; }
         case "animation.spidertarantula.death" -> { return "animation.spiderwidow.death"; }
         case "animation.spidertarantula.attack" -> { return "animation.spiderwidow.aggressive"; }
         case "animation.spidertarantula.grab" -> { return "animation.spiderwidow.grab"; }
         default -> { return animation; }}
         }
         case "spider_recluse" -> { switch (animation) {
         case "animation.spidertarantula.idle" -> { return "animation.spider_recluse.idleride"; }
         case "animation.spidertarantula.scurrying" -> { return "animation.spider_recluse.prowling"; }
         case "animation.spidertarantula.attack" -> { return "animation.spider_recluse.attacktamed"; }
         case "animation.spidertarantula.death" -> { return "animation.spider_recluse.death"; }
         default -> { return animation; }}
         }
         default -> { return animation; }
      }
   }
   /**
    * Each of the four named profiles uses its own name as the texture; the default profile keeps
    * the given texture.
    */
   public String profileTexture(String texture) {
      switch (this.getModelProfile()) {
         case "spiderwander" -> { return "spiderwander"; }
         case "spider_ambusher" -> { return "spider_ambusher"; }
         case "spiderwidow" -> { return "spiderwidow"; }
         case "spider_recluse" -> { return "spider_recluse"; }
      }
      return texture;
   }
   /**
    * Returns a bare glow name per profile. Both ambusher and recluse use "spider_ambush_glow", and
    * the default profile returns its argument.
    */
   public String profileGlow(String texture) {
      switch (this.getModelProfile()) {
         case "spiderwander" -> { return "spiderlarvaeglow"; }
         case "spider_ambusher" -> { return "spider_ambush_glow"; }
         case "spiderwidow" -> { return "widowglow"; }
         case "spider_recluse" -> { return "spider_ambush_glow"; }
      }
      return texture;
   }
   // Clears a controller's state when the model profile it last ran with has changed
   private void profileGuard(AnimationController controller) {
      // The first time a controller is seen, its profile is only recorded. A later change clears
      // that controller through TotalAnimationController. The shared profileObserved releases the
      // attack and procedure flags once, at the first controller to notice the change.
      String key = this.getModelProfile();
      String previous = this.profileControllers.get(controller);
      if (previous == null || !previous.equals(key)) this.profileControllers.put(controller, key);
      if (previous != null && !previous.equals(key)) TotalAnimationController.clear(controller);
      if (!key.equals(this.profileObserved)) {
         this.profileObserved = key;
         this.profileRelease("movement");
         this.profileRelease("attacking");
         this.profileRelease("procedure");
      }
   }
   /**
    * Only "attacking" and "procedure" have state to drop here.
    */
   private void profileRelease(String controller) {
      if ("attacking".equals(controller)) this.portableAttackPlaying = false;
      if ("procedure".equals(controller)) this.portablePreviousProcedure = "empty";
   }
	/**
	 * Written each tick from evaluateClimbingCondition when m_5776_ is false; m_6147_, the
	 * wall-contact update and isUsingSpiderWallClimb all read it.
	 */
	private static final EntityDataAccessor<Boolean> CLIMBING_ALLOWED =
		SynchedEntityData.m_135353_(TamedTarantulaEntity.class, EntityDataSerializers.f_135035_);

	public boolean geckoClimbingAllowed() {
		return this.f_19804_.m_135370_(CLIMBING_ALLOWED);
	}

	/**
	 * The result is exactly IsBeingRiddenProcedure.execute for this entity.
	 */
	private boolean evaluateClimbingCondition() {
		Entity entity = this;
		double x = this.m_20185_();
		double y = this.m_20186_();
		double z = this.m_20189_();
		return IsBeingRiddenProcedure.execute(entity);
	}
	/**
	 * Synced flag for clinging to a wall, decided in m_6075_ after movement.
	 */
	private static final EntityDataAccessor<Boolean> SPIDER_WALL_CONTACT =
		SynchedEntityData.m_135353_(TamedTarantulaEntity.class, EntityDataSerializers.f_135035_);

	@Override
	public boolean m_6147_() {
		if (this.m_9236_().m_5776_() && this.m_6109_() && this.spaceRider() != null && !this.riderSpaceHeld()) return super.m_6147_();
		if (!this.geckoClimbingAllowed()) return super.m_6147_();
		if (this.m_9236_().m_5776_() && this.m_6109_() && !this.m_20159_()
				&& this.m_20160_() && this.m_6688_() instanceof Player && this.f_19862_) return true;
         return super.m_6147_() || !this.m_20159_() && (Boolean)this.f_19804_.m_135370_(SPIDER_WALL_CONTACT);
	}
	/**
	 * Checked once when the class loads; the mod list is not consulted again.
	 */
	private static final boolean HAS_AWC_WALL_POSE_API = ModList.get().isLoaded("awcapi");

	/**
	 * True only when awcapi is not loaded and the spider is wall-climbing.
	 */
	public boolean isSpiderWallPoseActive() {
		return !HAS_AWC_WALL_POSE_API && this.isUsingSpiderWallClimb();
	}
   /**
    * Stores the face's Direction ordinal, or -1 when there is no contact.
    */
   private static final EntityDataAccessor<Integer> SPIDER_WALL_FACE = SynchedEntityData.m_135353_(TamedTarantulaEntity.class, EntityDataSerializers.f_135028_);
   private LivingEntity lastDeadAttackTarget;
   private int deadAttackTargetTicks;
   private Player lastSpaceRider;
   private boolean riderSpaceWasHeld;

   public Direction syncedSpiderWallFace() {
      int face = (Integer)this.f_19804_.m_135370_(SPIDER_WALL_FACE);
      return face < 0 ? null : Direction.m_122376_(face);
   }
   /**
    * gap is the distance to the wall on that side, always below the 0.125 reach.
    */
   public record SpiderWallContact(Direction direction, double gap) {}

   public SpiderWallContact findSpiderWallContact() {
      return this.findSpiderWallContact(null);
   }

   // Finds the nearest horizontal wall within a small reach, favouring the preferred side
   public SpiderWallContact findSpiderWallContact(Direction preferred) {
      // Each horizontal side is probed by stretching the box 0.125 outward. The absolute m_193135_
      // result against colliding shapes is the gap, and a gap below reach means a wall within
      // 0.125. The preferred side wins whenever it is within reach, even if another side is
      // nearer. Otherwise the smallest gap wins, with ties kept by the first side in iteration
      // order.
      AABB box = this.m_20191_();
      Level level = this.m_9236_();
      double reach = 0.125D;
      double nearest = reach;
      Direction wall = null;
      for (Direction direction : Direction.Plane.HORIZONTAL) {
         AABB probe = box.m_82363_(direction.m_122429_() * reach, 0.0D,
            direction.m_122431_() * reach);
         double gap = Math.abs(Shapes.m_193135_(direction.m_122434_(), box,
            level.m_186434_(this, probe), direction.m_122421_().m_122540_() * reach));
         if (direction == preferred && gap < reach) return new SpiderWallContact(direction, gap);
         if (gap < nearest) {
            nearest = gap;
            wall = direction;
         }
      }
      return wall == null ? null : new SpiderWallContact(wall, nearest);
   }

   /**
    * Also requires being alive (m_6084_) and not m_20159_, so a passenger spider never counts as
    * wall-climbing.
    */
   public boolean isUsingSpiderWallClimb() {
      return this.m_6084_() && !this.m_20159_() && (Boolean)this.f_19804_.m_135370_(SPIDER_WALL_CONTACT) && this.geckoClimbingAllowed();
   }
   /**
    * Only a tamed spider with an owner UUID protects anyone. Protected targets are the owner and
    * any OwnableEntity whose owner UUID matches.
    */
   private boolean isProtectedPetTarget(Entity target) {
      if (!this.m_21824_() || target == null) return false;
      UUID owner = this.m_21805_();
      if (owner == null) return false;
      if (owner.equals(target.m_20148_())) return true;
      return target instanceof OwnableEntity owned && owner.equals(owned.m_21805_());
   }

   /**
    * All three hooks apply the same filter: m_6779_ and m_7327_ refuse protected targets, and
    * m_6710_ replaces them with null.
    */
   @Override public boolean m_6779_(LivingEntity target) {
      return !this.isProtectedPetTarget(target) && super.m_6779_(target);
   }
   @Override public void m_6710_(@Nullable LivingEntity target) {
      super.m_6710_(this.isProtectedPetTarget(target) ? null : target);
   }
   @Override public boolean m_7327_(Entity target) {
      return !this.isProtectedPetTarget(target) && super.m_7327_(target);
   }
   /**
    * A Player target with m_7500_ or m_5833_ is dropped at once. A target with m_21224_ true is
    * dropped on the third consecutive tick it is seen, and the count restarts when the target
    * changes. For example, counts 1 and 2 keep it, and 3 clears it.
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
      if (this.deadAttackTargetTicks < 3) ++this.deadAttackTargetTicks;
      if (this.deadAttackTargetTicks >= 3) {
         this.m_6710_(null);
      }
   }
   private double riderJumpMultiplier() {
		// Always 3.0, so a rider's jump gets three times the normal vertical speed.
		return Math.max(0.0, 3.0);
   }
   private Player spaceRider() {
      return this.m_146895_() instanceof Player player ? player : null;
   }
   /**
    * Relies on every Player implementing RiderJumpInputAccessor; for any that does not, the cast
    * throws ClassCastException.
    */
   private boolean riderSpaceHeld() {
      Player rider = this.spaceRider();
      if (rider == null) return false;
      return ((RiderJumpInputAccessor)rider).geckoRendererJumpHeld();
   }
   // Jumps when the rider presses jump on the ground and climbs while it is held against a wall
   private void updateRiderSpaceControls() {
      // When m_5776_ is true this runs only if m_6109_.
      if (this.m_9236_().m_5776_() && !this.m_6109_()) return;
      Player rider = this.spaceRider();
      boolean held = this.riderSpaceHeld();
      // A press is a rising edge: held now, and either not held last tick or the rider changed.
      // Holding jump therefore jumps once, not every tick.
      boolean pressed = held && (rider != this.lastSpaceRider || !this.riderSpaceWasHeld);
      this.lastSpaceRider = rider;
      this.riderSpaceWasHeld = held;
      // The jump needs m_20096_ and neither m_20069_ nor m_20077_. After m_6135_, the vertical
      // speed v becomes 3v, unless the product is not finite.
      if (pressed && this.m_20096_() && !this.m_20069_() && !this.m_20077_()) {
         double multiplier = this.riderJumpMultiplier();
         if (multiplier > 0.0) {
            this.m_6135_();
            Vec3 motion = this.m_20184_();
            double vertical = motion.f_82480_ * multiplier;
            if (multiplier != 1.0 && Double.isFinite(vertical)) this.m_20334_(motion.f_82479_, vertical, motion.f_82481_);
            return;
         }
      }
      // Climbing lift needs jump held, f_19862_, m_6147_, and neither m_20069_ nor m_20077_.
      if (!this.riderSpaceHeld() || !this.f_19862_ || !this.m_6147_() || this.m_20069_() || this.m_20077_()) return;
      Vec3 motion = this.m_20184_();
		// Raises vertical speed to at least 0.2; for example, -0.1 becomes 0.2 and 0.3 is left
		// unchanged.
		if (motion.f_82480_ < 0.2) this.m_20334_(motion.f_82479_, 0.2, motion.f_82481_);
	}
}
