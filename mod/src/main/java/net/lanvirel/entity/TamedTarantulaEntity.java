/*
 * Defines a tamable, rideable spider mob that climbs walls, fights a fixed list of small
 * creatures, and is drawn with GeckoLib animations. Each server tick decides whether climbing is
 * allowed and whether a wall is in contact, and on which face. It stores those results in synced
 * entity data, which onClimbable and the client read back. Three animation controllers share the
 * entity: movement picks idle, scurry, grab or death clips; attacking plays a latched swing clip;
 * and procedure plays one-shot clips requested through setAnimation, which silences movement while
 * it runs. A synced model profile renames every clip and picks the texture and glow. When the
 * profile changes, profileGuard clears each controller's state so no clip from the old profile
 * carries over.
 */
package net.lanvirel.entity;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.LoopType;
import com.geckolib.animation.object.PlayState;
import com.geckolib.animation.state.AnimationTest;
import com.geckolib.animation.state.KeyFrameEvent;
import com.geckolib.cache.animation.keyframeevent.ParticleKeyframeData;
import com.geckolib.util.GeckoLibUtil;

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
import net.lanvirel.client.animation.TransitionAnimationController;
import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.mixin.RiderJumpInputAccessor;
import net.lanvirel.procedures.IsBeingRiddenProcedure;
import net.lanvirel.procedures.TamedTarantulaOnInitialEntitySpawnProcedure;
import net.lanvirel.procedures.TamedTarantulaTickProcedure;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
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
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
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
import net.minecraft.world.entity.animal.bee.Bee;
import net.minecraft.world.entity.monster.Silverfish;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.throwableitemprojectile.AbstractThrownPotion;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

public class TamedTarantulaEntity extends TamableAnimal implements GeckoPreviewEntity, GeoEntity, DynamicGlowAccess, ModelProfileAccess, IdleAnimationAccess {

   @Override
   public String geckoIdleAnimationName() {
      // Goes through profileAnimation, so under spiderwidow this returns
      // "animation.spiderwidow.idle" and under the default profile it returns the base idle name.
      return profileAnimation("animation.spidertarantula.idle");
   }
	/**
	 * When true, the preview controller plays the clip once and holds its last frame; when false,
	 * it loops the clip.
	 */
	private boolean geckoPreviewOneShot;

	@Override
	public void geckoSetPreviewOneShot(boolean once) {
		this.geckoPreviewOneShot = once;
	}
	/**
	 * Three states read by the preview methods: null means no preview, "" means a static preview
	 * with no controller, and any other value is the clip to show.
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
    * Null is stored as "", so configuring with no clip gives a static preview rather than
    * switching the preview off; nothing in this class sets the field back to null.
    */
   @Override public void geckoPreviewConfigure(String animation) { geckoPreviewAnimation = animation == null ? "" : animation; }
   @Override public boolean geckoPreviewActive() { return geckoPreviewAnimation != null; }
   @Override public boolean geckoPreviewStatic() { return "".equals(geckoPreviewAnimation); }
	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.defineId(TamedTarantulaEntity.class, EntityDataSerializers.BOOLEAN);
	/**
	 * Synced copy of the latest setAnimation request, saved and loaded under the key
	 * "AnimationProcedure".
	 */
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.defineId(TamedTarantulaEntity.class, EntityDataSerializers.STRING);
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.defineId(TamedTarantulaEntity.class, EntityDataSerializers.STRING);
	public static final EntityDataAccessor<Integer> DATA_patreon_reskin = SynchedEntityData.defineId(TamedTarantulaEntity.class, EntityDataSerializers.INT);
	public static final EntityDataAccessor<String> DATA_reskin_model = SynchedEntityData.defineId(TamedTarantulaEntity.class, EntityDataSerializers.STRING);
	public static final EntityDataAccessor<String> DATA_variant = SynchedEntityData.defineId(TamedTarantulaEntity.class, EntityDataSerializers.STRING);
	/**
	 * GeckoLib's per-instance animation state, handed out by getAnimatableInstanceCache.
	 */
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	/**
	 * Attack latch used by attackingPredicate: set when the swing progress turns positive and
	 * cleared 7 game ticks after lastSwing.
	 */
	private boolean swinging;
	private long lastSwing;
	/**
	 * Local clip request that procedurePredicate plays; "empty" means none. setAnimation sets it,
	 * and procedurePredicate puts it back to "empty" when the clip ends.
	 */
	public String animationprocedure = "empty";
	/**
	 * Tick of the most recent climbing motion; Long.MIN_VALUE means no motion has been seen since
	 * the entity left the wall.
	 */
	private long ultimateLastClimbMotionTick = Long.MIN_VALUE;

	/**
	 * While climbing, vertical motion counts, and the climb stays animated for up to 3 ticks after
	 * motion stops so short pauses do not flicker to idle.
	 */
	private boolean ultimateAnimationMoving(boolean reported) {
		if (this.onClimbable()) {
			if (ultimateActualMotion(reported, this.getX() - this.xo, this.getY() - this.yo,
				this.getZ() - this.zo, true)) {
				// Recording the tick opens the grace window: if motion was last seen at tick 50,
				// ticks 51 to 53 still count as moving and tick 54 falls through.
				this.ultimateLastClimbMotionTick = this.tickCount;
				return true;
			}
			// Keep the climbing animation for a few ticks after motion stops
			if (this.ultimateLastClimbMotionTick <= this.tickCount && this.ultimateLastClimbMotionTick >= this.tickCount - 3L) {
				return true;
			}
		} else {
			// Resetting to Long.MIN_VALUE puts the grace window out of reach until climbing motion
			// is seen again.
			this.ultimateLastClimbMotionTick = Long.MIN_VALUE;
		}
		// Reached off a wall, or on a wall once the grace window has run out; off a wall only
		// horizontal displacement counts.
		return ultimateActualMotion(reported, this.getX() - this.xo, this.getY() - this.yo,
			this.getZ() - this.zo, this.onClimbable());
	}

	/**
	 * Non-finite deltas count as still. The 1.0e-6 threshold on squared distance is 0.001 blocks
	 * per tick. Vertical movement counts only when climbing, so falls and jumps do not start the
	 * scurry clip.
	 */
	private static boolean ultimateActualMotion(boolean reported, double dx, double dy, double dz, boolean climbing) {
		// For example, dx = 0.001 and dz = 0 give exactly 1.0e-6, which is not greater than the
		// threshold, so the entity counts as still.
		return Double.isFinite(dx) && Double.isFinite(dy) && Double.isFinite(dz)
			&& dx * dx + dz * dz + (climbing ? dy * dy : 0.0D) > 1.0e-6D;
	}

	public TamedTarantulaEntity(EntityType<TamedTarantulaEntity> type, Level world) {
		// Gives 18 experience on death, and is marked persistent so it is kept alongside
		// removeWhenFarAway returning false.
		super(type, world);
		this.xpReward = 18;
		setNoAi(false);
		setPersistenceRequired();
	}

   /**
    * Every accessor declared in this class needs its default here before any read. ANIMATION
    * starts as "undefined", which setAnimation treats as "empty".
    */
   @Override
   protected void defineSynchedData(SynchedEntityData.Builder builder) {
      super.defineSynchedData(builder);
      builder.define(CLIMBING_ALLOWED, false);
      builder.define(SPIDER_WALL_CONTACT, false);
      // -1 stands for no wall face; syncedSpiderWallFace turns any negative value into null.
      builder.define(SPIDER_WALL_FACE, -1);
		builder.define(SHOOT, false);
      // "" reads back as "default" through getModelProfile.
      builder.define(MODEL_PROFILE, "");
      // "" means the model profile's own glow; see getDynamicGlowResource.
      builder.define(DYNAMIC_GLOW, "");
		builder.define(ANIMATION, "undefined");
		builder.define(TEXTURE, "tarantula1");
		builder.define(DATA_patreon_reskin, 0);
		builder.define(DATA_reskin_model, "spidertarantula");
		builder.define(DATA_variant, "tarantula1");
	}

	public void setTexture(String texture) {
		// setModelProfile writes "tarantula1" here on every accepted profile change, so a texture
		// set earlier does not survive a profile switch.
		this.entityData.set(TEXTURE, texture);
	}

	public String getTexture() {
		return this.entityData.get(TEXTURE);
	}

	@Override
	protected PathNavigation createNavigation(Level world) {
		// Uses the navigation that vanilla spiders use, so paths cope with a mob that can climb
		// walls.
		return new WallClimberNavigation(this, world);
	}

	/**
	 * Lower numbers take precedence. The melee goal at 8 has a fixed reach; the one at 9 scales
	 * with both entities' widths.
	 */
	@Override
	protected void registerGoals() {
		super.registerGoals();
		this.targetSelector.addGoal(1, new OwnerHurtByTargetGoal(this));
		this.targetSelector.addGoal(2, new OwnerHurtTargetGoal(this));
		// Goals 3 to 7 each choose the nearest entity of one listed type; both flags are true, so
		// the target must be in sight and reachable.
		this.targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(this, Silverfish.class, true, true));
		this.targetSelector.addGoal(4, new NearestAttackableTargetGoal<>(this, SilverfishSpectreEntity.class, true, true));
		this.targetSelector.addGoal(5, new NearestAttackableTargetGoal<>(this, Bee.class, true, true));
		this.targetSelector.addGoal(6, new NearestAttackableTargetGoal<>(this, RoachRiverspawnEntity.class, true, true));
		this.targetSelector.addGoal(7, new NearestAttackableTargetGoal<>(this, MaggotLarvaeEntity.class, true, true));
		this.goalSelector.addGoal(8, new MeleeAttackGoal(this, 1.2, false) {
			@Override
			protected boolean canPerformAttack(LivingEntity entity) {
				// Compared with squared distance, so 4.0 is a reach of 2 blocks.
				return this.isTimeToAttack() && this.mob.distanceToSqr(entity) < 4.0 && this.mob.getSensing().hasLineOfSight(entity);
			}
		});
		this.goalSelector.addGoal(9, new MeleeAttackGoal(this, 1.2, false) {
			@Override
			protected boolean canPerformAttack(LivingEntity entity) {
				// The limit mixes this mob's width squared with the target's plain width: with
				// widths 1.2 and 0.6 it is 1.44 + 0.6 = 2.04 in squared distance, about 1.43
				// blocks.
				return this.isTimeToAttack() && this.mob.distanceToSqr(entity) < this.mob.getBbWidth() * this.mob.getBbWidth() + entity.getBbWidth() && this.mob.getSensing().hasLineOfSight(entity);
			}
		});
		// The 0.5 is the upward speed the leap gives.
		this.goalSelector.addGoal(10, new LeapAtTargetGoal(this, (float) 0.5));
		// When hit, the attacker becomes the target and nearby mobs of this type are alerted as
		// well.
		this.targetSelector.addGoal(11, new HurtByTargetGoal(this).setAlertOthers());
		this.goalSelector.addGoal(12, new RandomStrollGoal(this, 1.2));
		this.goalSelector.addGoal(13, new RandomLookAroundGoal(this));
		// Floating in water has the lowest priority of all the goals.
		this.goalSelector.addGoal(14, new FloatGoal(this));
	}


	@Override
	public boolean removeWhenFarAway(double distanceToClosestPlayer) {
		// Distance from players never removes this mob.
		return false;
	}

	@Override
	protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float scale) {
		// The rider sits 0.48 lower than the default.
		return super.getPassengerAttachmentPoint(passenger, dimensions, scale).add(0, -0.48, 0);
	}

	@Override
	public SoundEvent getAmbientSound() {
		// Each sound is looked up in the registry by id every time it is needed.
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("lanvirel:creepy_arthropod_large"));
	}

	@Override
	public SoundEvent getHurtSound(DamageSource ds) {
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("lanvirel:creepy_arthropod"));
	}

	@Override
	public SoundEvent getDeathSound() {
		// The id has no namespace, so Identifier.parse places it in the minecraft namespace.
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("entity.spider.death"));
	}

	/**
	 * Thrown potions, effect clouds and the six listed damage types are ignored entirely; every
	 * other source is handled normally.
	 */
	@Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
		// The potion and effect-cloud checks look at the direct entity, so these count no matter
		// who threw or placed them; NeoForge's poison damage type is ignored the same way.
		if (source.getDirectEntity() instanceof AbstractThrownPotion || source.getDirectEntity() instanceof AreaEffectCloud || source.typeHolder().is(NeoForgeMod.POISON_DAMAGE))
			return false;
		if (source.is(DamageTypes.FALL))
			return false;
		if (source.is(DamageTypes.CACTUS))
			return false;
		if (source.is(DamageTypes.DROWN))
			return false;
		if (source.is(DamageTypes.LIGHTNING_BOLT))
			return false;
		if (source.is(DamageTypes.WITHER))
			return false;
		if (source.is(DamageTypes.WITHER_SKULL))
			return false;
		return super.hurtServer(level, source, amount);
	}

	@Override
	public SpawnGroupData finalizeSpawn(ServerLevelAccessor world, DifficultyInstance difficulty, EntitySpawnReason reason, @Nullable SpawnGroupData livingdata) {
		// The spawn procedure runs after the base setup, so it sees the initialised entity.
		SpawnGroupData retval = super.finalizeSpawn(world, difficulty, reason, livingdata);
		TamedTarantulaOnInitialEntitySpawnProcedure.execute(world, this.getX(), this.getY(), this.getZ(),
				this);
		return retval;
	}

	@Override
	public void addAdditionalSaveData(ValueOutput compound) {
		// Every key written here is read back in readAdditionalSaveData. The glow is saved through
		// getGlowTexture, so an empty value is stored as "default".
		super.addAdditionalSaveData(compound);
      compound.putString("ModelProfile", this.getModelProfile());
      compound.putString("GlowTextureOverride", this.getGlowTexture());
		compound.putString("Texture", this.getTexture());
      compound.putInt("Datapatreon_reskin", this.entityData.get(DATA_patreon_reskin));
      compound.putString("Datareskin_model", this.entityData.get(DATA_reskin_model));
      compound.putString("Datavariant", this.entityData.get(DATA_variant));
		compound.putString("AnimationProcedure", this.entityData.get(ANIMATION));
	}

	/**
	 * Model profile must be loaded first: setting it always resets texture and glow, so the glow
	 * and texture read from the tag afterwards are what stick. A missing key reads as "", which
	 * means the default profile and default glow.
	 */
	@Override
	public void readAdditionalSaveData(ValueInput compound) {
		super.readAdditionalSaveData(compound);
      this.setModelProfile(compound.getStringOr("ModelProfile", ""));
      this.setGlowTexture(compound.getStringOr("GlowTextureOverride", ""));
		// The keys below fall back to the current value, so a missing key keeps the defaults from
		// defineSynchedData; for the texture that is the "tarantula1" the profile reset has just
		// written.
		this.setTexture(compound.getStringOr("Texture", this.getTexture()));
		// Only the synced copy is restored; animationprocedure keeps its "empty" start value, so
		// loading a save does not replay a clip.
		this.entityData.set(ANIMATION, compound.getStringOr("AnimationProcedure", this.entityData.get(ANIMATION)));
		this.entityData.set(DATA_patreon_reskin, compound.getIntOr("Datapatreon_reskin", this.entityData.get(DATA_patreon_reskin)));
		this.entityData.set(DATA_reskin_model, compound.getStringOr("Datareskin_model", this.entityData.get(DATA_reskin_model)));
		this.entityData.set(DATA_variant, compound.getStringOr("Datavariant", this.entityData.get(DATA_variant)));
	}

	@Override
	public InteractionResult mobInteract(Player sourceentity, InteractionHand hand) {
		ItemStack itemstack = sourceentity.getItemInHand(hand);
		InteractionResult retval = InteractionResult.SUCCESS;
		Item item = itemstack.getItem();
		// A spawn egg used on the spider is left to the base class.
		if (itemstack.getItem() instanceof SpawnEggItem) {
			retval = super.mobInteract(sourceentity, hand);
		} else if (this.level().isClientSide()) {
			// The client predicts success for the owner or a valid food item so the hand swings
			// before the server replies.
			retval = this.isTame() && this.isOwnedBy(sourceentity) || this.isFood(itemstack) ? InteractionResult.SUCCESS : InteractionResult.PASS;
		} else {
			// A tame spider ridden by someone other than its owner gets no heal and no base
			// handling, only the default SUCCESS result.
			if (this.isTame()) {
				if (this.isOwnedBy(sourceentity)) {
					// Healing only happens below full health. For example, a food with nutrition 6
					// heals 6 points.
					if (itemstack.get(DataComponents.FOOD) != null && this.isFood(itemstack) && this.getHealth() < this.getMaxHealth()) {
						this.usePlayerItem(sourceentity, hand, itemstack);
						// Heals by the food's nutrition value.
						this.heal((float) itemstack.get(DataComponents.FOOD).nutrition());
						retval = InteractionResult.SUCCESS;
					} else if (this.isFood(itemstack) && this.getHealth() < this.getMaxHealth()) {
						this.usePlayerItem(sourceentity, hand, itemstack);
						this.heal(4);
						retval = InteractionResult.SUCCESS;
					} else {
						retval = super.mobInteract(sourceentity, hand);
					}
				}
			} else if (this.isFood(itemstack)) {
				this.usePlayerItem(sourceentity, hand, itemstack);
				// One in three feeds tames, unless the tame event is cancelled; entity event 7
				// reports success and 6 failure.
				if (this.random.nextInt(3) == 0 && !EventHooks.onAnimalTame(this, sourceentity)) {
					this.tame(sourceentity);
					this.level().broadcastEntityEvent(this, (byte) 7);
				} else {
					this.level().broadcastEntityEvent(this, (byte) 6);
				}
				// Any taming attempt, successful or not, marks the spider persistent.
				this.setPersistenceRequired();
				retval = InteractionResult.SUCCESS;
			} else {
				// For an untamed spider and a non-food item, base handling runs, and a SUCCESS or
				// CONSUME result also marks it persistent.
				retval = super.mobInteract(sourceentity, hand);
				if (retval == InteractionResult.SUCCESS || retval == InteractionResult.CONSUME)
					this.setPersistenceRequired();
			}
		}
		// Every path through this method, including spawn-egg use, failed taming and client
		// prediction, ends by having the interacting player start riding this entity.
		sourceentity.startRiding(this);
		return retval;
	}

	/**
	 * Climbing permission, target cleanup and rider input are applied before the base tick, so
	 * this tick's movement already uses them.
	 */
	@Override
	public void baseTick() {
		if (!this.level().isClientSide())
			this.entityData.set(CLIMBING_ALLOWED, this.evaluateClimbingCondition());
      // Runs before the base tick, so a target dropped here is gone before this tick's goals act.
      if (!this.level().isClientSide()) this.clearInvalidAttackTarget();
		// Called on both sides; it returns at once on a client that does not control this entity's
		// movement.
		this.updateRiderSpaceControls();
		super.baseTick();
      if (!this.level().isClientSide()) {
			LivingEntity attackTarget = this.getTarget();
			// Climbing is blocked when a live attack target is more than one block below, so the
			// spider does not climb away from it. A player rider overrides this.
			boolean targetWithinClimbHeight = this.isVehicle() && this.getControllingPassenger() instanceof Player || attackTarget == null
				|| !attackTarget.isAlive() || attackTarget.getY() >= this.getY() - 1.0D;
         // Wall contact starts on a horizontal collision and persists while airborne with a wall
         // still within reach. It is never set while riding another entity, or with a rider who is
         // not holding jump, or when climbing is not allowed.
         this.entityData.set(SPIDER_WALL_CONTACT, (this.horizontalCollision || this.entityData.get(SPIDER_WALL_CONTACT)
				       && !this.onGround() && this.findSpiderWallContact() != null) && !this.isPassenger() && targetWithinClimbHeight
					&& (this.spaceRider() == null || this.riderSpaceHeld()) && this.geckoClimbingAllowed());
			// The previous face is passed as the preferred side, so at a corner the face stays on
			// the wall already in use instead of switching to a closer one. Without contact the
			// face is stored as -1.
			SpiderWallContact face = (Boolean) this.entityData.get(SPIDER_WALL_CONTACT)
			                         ? this.findSpiderWallContact(this.syncedSpiderWallFace())
			                         : null;
         this.entityData.set(SPIDER_WALL_FACE, face == null ? -1 : face.direction().ordinal());
      }
      // The tick procedure runs on both sides after the wall state is written, so on the server it
      // sees this tick's values.
      TamedTarantulaTickProcedure.execute(this.level(), this.getX(), this.getY(),
      this.getZ(), this);
      // Recomputed every tick, so a change in pose or scale affects the hitbox at once.
      this.refreshDimensions();
	}

	@Override
	public EntityDimensions getDefaultDimensions(Pose pose) {
		// Every pose is 1.2 times the base size.
		return super.getDefaultDimensions(pose).scale(1.2f);
	}

	/**
	 * Offspring is always this type, set up as a breeding spawn; no owner is assigned here.
	 */
	public AgeableMob getBreedOffspring(ServerLevel serverWorld, AgeableMob ageable) {
		TamedTarantulaEntity retval = LanvirelModEntities.TAMED_TARANTULA.get().create(serverWorld, EntitySpawnReason.BREEDING);
		// Runs the full spawn setup, including the spawn procedure, with a breeding reason and no
		// group data.
		retval.finalizeSpawn(serverWorld, serverWorld.getCurrentDifficultyAt(retval.blockPosition()), EntitySpawnReason.BREEDING, null);
		return retval;
	}

	public boolean isFood(ItemStack stack) {
		return List.of().contains(stack.getItem());
	}

	@Override
	public LivingEntity getControllingPassenger() {
		// A player as the first passenger steers; otherwise the base rule decides.
		return this.getFirstPassenger() instanceof Player player ? player : super.getControllingPassenger();
	}

	/**
	 * Head, body and previous yaw are all set to the rider's, so there is no lag while turning;
	 * pitch follows at half strength.
	 */
	@Override
	protected void tickRidden(Player controller, Vec3 input) {
		super.tickRidden(controller, input);
		this.setRot(controller.getYRot(), controller.getXRot() * 0.5F);
		float yaw = this.getYRot();
		this.yHeadRot = yaw;
		this.yBodyRot = yaw;
		this.yRotO = yaw;
	}

	@Override
	protected Vec3 getRiddenInput(Player controller, Vec3 selfInput) {
		// Only strafe and forward input are used, never vertical.
		return new Vec3(controller.xxa, 0.0D, controller.zza);
	}

	@Override
	protected float getRiddenSpeed(Player controller) {
		// Riding speed equals the movement speed attribute, 0.2 here.
		return (float) this.getAttributeValue(Attributes.MOVEMENT_SPEED);
	}

	@Override
	public void aiStep() {
		// Swing progress keeps advancing, and the attacking controller reads it.
		super.aiStep();
		this.updateSwingTime();
	}

	public static void init(RegisterSpawnPlacementsEvent event) {
	}

	/**
	 * Movement speed 0.2 is also the riding speed, and the follow range of 64 sets how far the
	 * target goals search.
	 */
	public static AttributeSupplier.Builder createAttributes() {
		AttributeSupplier.Builder builder = Mob.createMobAttributes();
		builder = builder.add(Attributes.MOVEMENT_SPEED, 0.2);
		builder = builder.add(Attributes.MAX_HEALTH, 100);
		builder = builder.add(Attributes.ARMOR, 3);
		builder = builder.add(Attributes.ATTACK_DAMAGE, 9);
		builder = builder.add(Attributes.FOLLOW_RANGE, 64);
		builder = builder.add(Attributes.KNOCKBACK_RESISTANCE, 0.3);
		builder = builder.add(Attributes.ATTACK_KNOCKBACK, 2.5);
		builder = builder.add(Attributes.STEP_HEIGHT, 0.6);
		return builder;
	}

   /**
    * Name of the controller whose setControllerAnimation call started the current clip; "" means
    * the clip came from a direct setAnimation call.
    */
   private String procedureControllerRequester = "";
   /**
    * Tick of the last setAnimation request; Integer.MIN_VALUE means no request yet, which turns
    * off the repeat filter.
    */
   private int lastAnimationRequestTick = Integer.MIN_VALUE;
   /**
    * Set by movementPredicate only in its ridden-idle branch, and read by getBoneResetTime.
    */
   private boolean ultimateMountedIdle;
   /**
    * True from the start of an attack clip until attackingPredicate sees it finish; profileRelease
    * clears it when the profile changes.
    */
   private boolean attackAnimationPlaying;


   /**
    * Null, blank and "undefined" all become "empty". Asking for the current clip again within one
    * tick of the last request is dropped but refreshes the timestamp, so a procedure that asks
    * every tick plays the clip once instead of restarting it. Requests on ticks 100, 101 and 102
    * start it only at 100; a request on tick 104 restarts it.
    */
   public void setAnimation(String animation) {
      // Cleared first because setControllerAnimation writes its own name after calling here; a
      // direct call therefore leaves no owner, and any controller's "empty" may then clear the
      // clip.
      this.procedureControllerRequester = "";
      if (animation == null || animation.isBlank() || animation.equals("undefined")) animation = "empty";
      // Ignore the same request repeated on consecutive ticks
      if (animation.equals(this.animationprocedure) && this.lastAnimationRequestTick != Integer.MIN_VALUE &&
          this.tickCount - this.lastAnimationRequestTick <= 1) {
         this.lastAnimationRequestTick = this.tickCount;
         return;
      }
      this.lastAnimationRequestTick = this.tickCount;
      this.animationprocedure = animation;
      // Setting prevAnim to "empty" makes procedurePredicate treat the request as new, so a name
      // asked for again after the one-tick window restarts from frame one.
      this.prevAnim = "empty";
      // The synced value is written even for "empty", so clients and saves see the latest request.
      this.entityData.set(ANIMATION, animation);
   }

   public void applySyncedControllerAnimations() {
   }
	/**
	 * An "empty" from a named controller clears the animation only if that controller started it.
	 * A null or blank controller may clear anything.
	 */
	public void setControllerAnimation(String controller, String animation) {
      if (animation == null || animation.isBlank()) animation = "empty";
      String slot = controller == null ? "" : controller;
      switch (slot) {
         // Only a default branch exists. For example, if controller "a" starts a clip, "b" asking
         // for "empty" is ignored, while "a" or a blank name clears it.
         default: if ("empty".equals(animation) && !slot.isBlank() && !slot.equals(this.procedureControllerRequester)) return; break;
      }
      this.setAnimation(animation);
      // Written after setAnimation, because setAnimation clears the requester.
      this.procedureControllerRequester = slot;
   }

   private static boolean animationFinished(AnimationController<?> controller) {
      return controller.hasAnimationFinished();
   }

   private static void resetController(AnimationController<?> controller) {
      // Stopping and then forcing a reset means the next setAnimation on this controller starts at
      // frame one rather than blending from where it stopped.
      controller.stop();
      controller.forceAnimationReset();
   }

   /**
    * HOLD stays on the last frame, LOOP repeats, and DEFAULT uses the clip's own loop setting; any
    * other mode plays once. Every clip name passes through the model profile.
    */
   private void playAnimation(AnimationController<?> controller, String clip, String mode) {
      // The caller's "PLAY_ONCE" has no case of its own and reaches the default branch. For
      // example, an attack under spiderwidow plays "animation.spiderwidow.aggressive" once.
      RawAnimation animation = switch (mode) {
         case "HOLD" -> RawAnimation.begin().thenPlayAndHold(this.profileAnimation(clip));
         case "LOOP" -> RawAnimation.begin().thenLoop(this.profileAnimation(clip));
         case "DEFAULT" -> RawAnimation.begin().thenPlay(this.profileAnimation(clip));
         default -> RawAnimation.begin().then(this.profileAnimation(clip), LoopType.PLAY_ONCE);
      };
      controller.setAnimation(animation);
   }

   /**
    * 24 ticks while ridden and idle, so bones ease back slowly under a rider; otherwise 1.
    */
   public double getBoneResetTime() {
      // Math.max(24, 4) is always 24. The flag is refreshed by each movementPredicate call, so
      // this value follows the latest movement decision.
      return this.ultimateMountedIdle && this.isVehicle() ?
         Math.max(24, 4) : 1.0D;
   }
	/**
	 * Any procedure clip suppresses this controller. States are checked in order, and the first
	 * match wins. Transition length is reset to 4 every call, so the 24-tick mounted-idle blend
	 * lasts only while that state holds.
	 */
	private PlayState movementPredicate(AnimationTest<TamedTarantulaEntity> event) {
      event.controller().transitionLength(4);
      // Cleared first so the flag is true only when the ridden-idle branch below is reached on
      // this call.
      this.ultimateMountedIdle = false;
      this.profileGuard(event.controller());
      // STOP here while a procedure clip is requested leaves the bones to the procedure
      // controller.
      if (!this.animationprocedure.equals("empty")) return PlayState.STOP;
      if (this.isDeadOrDying()) {
         playAnimation(event.controller(), "animation.spidertarantula.death", "PLAY_ONCE");
         return PlayState.CONTINUE;
      }
      if (this.isInWater()) {
         playAnimation(event.controller(), "animation.spidertarantula.idle", "LOOP");
         return PlayState.CONTINUE;
      }
      // Sneaking plays the looping grab clip; the profile maps it, or keeps the base clip for
      // profiles without a grab.
      if (this.isShiftKeyDown()) {
         playAnimation(event.controller(), "animation.spidertarantula.grab", "LOOP");
         return PlayState.CONTINUE;
      }
      // Moving is judged from this tick's change in position, with vertical change counted only
      // when climbing.
      if (this.ultimateAnimationMoving(event.isMoving())) {
         playAnimation(event.controller(), "animation.spidertarantula.scurrying", "LOOP");
         return PlayState.CONTINUE;
      }
      // Ridden while standing still: the idle clip blends in over 24 ticks, and getBoneResetTime
      // gives the same 24.
      this.ultimateMountedIdle = this.isVehicle();
      if (this.ultimateMountedIdle) {
         event.controller().transitionLength(Math.max(24, 4));
      } java.lang.String animation = "animation.spidertarantula.idle"; playAnimation(event.controller(), animation, "LOOP"); return PlayState.CONTINUE;
	}

	/**
	 * A swing holds the latch for 7 game ticks. A started attack clip always runs to its end
	 * before another begins. Resetting before play starts it from frame one.
	 */
	private PlayState attackingPredicate(AnimationTest<TamedTarantulaEntity> event) {
      this.profileGuard(event.controller());
		// The attack swing progress is above zero while a swing runs; aiStep calls updateSwingTime
		// each tick to advance it.
		double d0 = this.getAttackAnim(event.renderState().getPartialTick());
		if (d0 > 0 && !this.swinging) {
			this.swinging = true;
			// Game time, not tickCount, so a swing starting at game time 1000 holds the latch
			// until 1007.
			this.lastSwing = this.level().getGameTime();
		}
		if (this.swinging && this.lastSwing + 7L <= this.level().getGameTime())
			this.swinging = false;
      // While the clip runs, new swings neither restart nor queue it.
      if (this.attackAnimationPlaying && !animationFinished(event.controller())) return PlayState.CONTINUE;
      if (this.attackAnimationPlaying) {
         this.attackAnimationPlaying = false;
         // Reset once the clip finishes, so the next swing starts a clean clip.
         resetController(event.controller());
      }
      if (this.swinging) {
         this.attackAnimationPlaying = true;
         resetController(event.controller());
         playAnimation(event.controller(), "animation.spidertarantula.attack", "PLAY_ONCE");
         return PlayState.CONTINUE;
      }
      return PlayState.STOP;
	}

   private String prevAnim = "empty";

	/**
	 * Drives one-shot clips requested through setAnimation. A clip ends by setting the local
	 * request back to "empty", which lets movementPredicate run again; the synced ANIMATION value
	 * is left as it was.
	 */
	private PlayState procedurePredicate(AnimationTest<TamedTarantulaEntity> event) {
      this.profileGuard(event.controller());
      String request = this.animationprocedure;
      if (request.equals("empty")) {
         // With no request, the controller stays reset and prevAnim is cleared, ready for the next
         // one.
         this.prevAnim = "empty";
         resetController(event.controller());
         return PlayState.STOP;
      }
      // A new name, or a repeat that setAnimation marked by clearing prevAnim, starts the clip
      // from frame one.
      if (!request.equals(this.prevAnim)) {
         resetController(event.controller());
         playAnimation(event.controller(), request, "DEFAULT");
         this.prevAnim = request;
         return PlayState.CONTINUE;
      }
      // The clip has ended: the local request is dropped, and on the next call movementPredicate
      // no longer returns STOP.
      if (animationFinished(event.controller())) {
         this.animationprocedure = "empty";
         this.prevAnim = "empty";
         resetController(event.controller());
         return PlayState.STOP;
      }
		return PlayState.CONTINUE;
	}

	protected void tickDeath() {
		// The death clip from movementPredicate plays during this second.
		++this.deathTime;
		// Removed after 20 death ticks, one second.
		if (this.deathTime == 20) {
			this.remove(Entity.RemovalReason.KILLED);
		}
	}

	public String getSyncedAnimation() {
		// This can still name a clip that has finished, because procedurePredicate only clears the
		// local request.
		return this.entityData.get(ANIMATION);
	}

	/**
	 * A preview registers one looping or held controller, or none for a static preview. Otherwise
	 * three controllers, each blending over 4 ticks.
	 */
	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
      if (this.geckoPreviewActive()) {
			// Transition length 0, so the preview clip replaces any pose at once.
			if (!this.geckoPreviewStatic()) data.add(new TransitionAnimationController<>("preview", 0, event -> event.setAndContinue(
					this.geckoPreviewOneShot
							? RawAnimation.begin().thenPlayAndHold(this.geckoPreviewAnimation)
							: RawAnimation.begin().thenLoop(this.geckoPreviewAnimation))));
			// Returning here means a preview never gets the gameplay controllers.
			return;
		}
		// All three controllers send particle keyframes to the same handler.
		data.add(new TransitionAnimationController<>("movement", 4, this::movementPredicate)
				.setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new TransitionAnimationController<>("attacking", 4, this::attackingPredicate)
				.setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new TransitionAnimationController<>("procedure", 4, this::procedurePredicate)
				.setParticleKeyframeHandler(this::spawnKeyframeParticle));
	}

	/**
	 * Shared by all instances, so each unknown effect is warned about only once.
	 */
	private static final Set<String> UNKNOWN_PARTICLE_EFFECTS = ConcurrentHashMap.newKeySet();

	private void spawnKeyframeParticle(KeyFrameEvent<TamedTarantulaEntity, ParticleKeyframeData> event) {
		String effect = event.keyframeData().getEffect();
		Identifier id = Identifier.tryParse(effect);
		// Registered particle types that need extra options are not SimpleParticleType, so they
		// also take the warning branch.
		if (id != null && BuiltInRegistries.PARTICLE_TYPE.getValue(id)
				instanceof SimpleParticleType particle) {
			// Spawned at half height with zero velocity. An unparsable id gives null and falls
			// through to the warning.
			this.level().addParticle(particle, this.getX(),
				this.getY() + this.getBbHeight() * 0.5D, this.getZ(), 0.0D, 0.0D, 0.0D);
		} else if (UNKNOWN_PARTICLE_EFFECTS.add(effect)) {
			LanvirelMod.LOGGER.warn("Particle keyframe effect \"{}\" in TamedTarantula animations is not a registered particle id, so nothing is spawned", effect);
		}
	}
	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}

	/**
	 * Tick of the last yaw step. Long.MIN_VALUE forces a restart from the caller's baseline.
	 */
	private long ultimateVisualYawTick = Long.MIN_VALUE;
	/**
	 * Smoothed yaw at the start and the end of the current tick; the returned value lies between
	 * the two, weighted by partial.
	 */
	private float ultimateVisualYawPrevious;
	private float ultimateVisualYawCurrent;

	// Turns the rendered body yaw towards the real one at a limited rate per tick
	public float ultimateSampleVisualYaw(float partial, float baseline) {
		// Dead, sleeping or riding: the baseline is returned as it is, and the state resets so the
		// next valid call starts again from the baseline.
		if (!this.isAlive() || this.isSleeping() || this.isPassenger()) {
			this.ultimateVisualYawTick = Long.MIN_VALUE;
			return baseline;
		}

		// A non-finite baseline falls back to 0 so the wrapped values below stay finite.
		if (!Float.isFinite(baseline)) {
			baseline = 0.0F;
		}

		long now = this.tickCount;
		long elapsed = now - this.ultimateVisualYawTick;
		float rate = 180.0F;
		if (!Float.isFinite(rate) || rate <= 0.0F) {
			rate = 180.0F;
		}
		if (this.ultimateVisualYawTick == Long.MIN_VALUE || elapsed < 0L) {
			this.ultimateVisualYawPrevious = Mth.wrapDegrees(baseline);
			// Elapsed is capped at one tick, so a long gap between samples still turns at most 9
			// degrees.
			elapsed = 1L;
		} else if (elapsed > 0L) {
			this.ultimateVisualYawPrevious = this.ultimateVisualYawCurrent;
			elapsed = 1L;
		}

		// The step is taken once per tick at most; further samples in the same tick only change
		// how far they interpolate.
		if (this.ultimateVisualYawTick != now) {
			float desired = this.yBodyRot;
			if (!Float.isFinite(desired)) {
				desired = baseline;
			}
			// 180 / 20 * 1 allows 9 degrees per tick. For example, starting at 0 with body yaw 30
			// gives 9, then 18 on the next tick, then 27.
			float limit = rate / 20.0F * elapsed;
			this.ultimateVisualYawCurrent = Mth.wrapDegrees(
				this.ultimateVisualYawPrevious + Mth.clamp(
					Mth.wrapDegrees(desired - this.ultimateVisualYawPrevious), -limit, limit));
			this.ultimateVisualYawTick = now;
		}

		// Partial is clamped to 0..1 below, so the result never goes past this tick's end value.
		if (!Float.isFinite(partial)) {
			partial = 0.0F;
		}
		// Wrapping the difference takes the short way round: from 175 to -175 it moves +10, not
		// -350.
		return Mth.wrapDegrees(this.ultimateVisualYawPrevious + Mth.wrapDegrees(
			this.ultimateVisualYawCurrent - this.ultimateVisualYawPrevious) * Mth.clamp(partial, 0.0F, 1.0F));
	}
   // Synced glow texture override; empty means the model profile's default glow, "none" disables it.
   private static final EntityDataAccessor<String> DYNAMIC_GLOW =
      SynchedEntityData.defineId(TamedTarantulaEntity.class, EntityDataSerializers.STRING);
   /**
    * Cache for setGlowTexture: the last raw request and the value it produced.
    */
   private String lastGlowRequest;
   private String lastGlowSelection;
   /**
    * Cache for getDynamicGlowResource, keyed by the synced selection and the model profile.
    */
   private String cachedGlowKey;
   private String cachedGlowProfile;
   private Identifier cachedGlowResource;

   /**
    * The last raw request and its result are cached, so the same string sent every tick is not
    * parsed again. "", "default" and null become "", and "none" is kept. A bare name "foo" becomes
    * "lanvirel:textures/entities/foo.png", and "textures/x" becomes "lanvirel:textures/x.png". Over
    * 256 characters or an unparsable id leaves the current value and cache untouched.
    */
   @Override
   public void setGlowTexture(String rawTexture) {
      String selected;
      // lastGlowSelection is null only until the first request that gets through validation, so a
      // cache hit needs a real earlier result.
      if (Objects.equals(rawTexture, this.lastGlowRequest) && this.lastGlowSelection != null) {
         selected = this.lastGlowSelection;
      } else {
      String texture = rawTexture == null ? "" : rawTexture.trim();
      // Too long: returns before the cache is updated, so the same long string is checked again on
      // each call.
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
         // A value that already has a namespace, such as "minecraft:textures/x.png", is kept as it
         // was given, once it parses.
         if (Identifier.tryParse(texture) == null) return;
         selected = texture;
      }
         this.lastGlowRequest = rawTexture;
         this.lastGlowSelection = selected;
      }
      String stored = this.entityData.get(DYNAMIC_GLOW);
      // Writing only on change avoids resending the same value to clients.
      if (!stored.equals(selected)) this.entityData.set(DYNAMIC_GLOW, selected);
   }

   @Override
   public String getGlowTexture() {
      String value = this.entityData.get(DYNAMIC_GLOW);
      // Empty is reported as "default" so saved data stays readable; setGlowTexture maps "default"
      // back to "".
      return value.isEmpty() ? "default" : value;
   }

   /**
    * Recomputed only when the synced selection or the profile changes. An empty selection uses the
    * profile's glow, or the larvae glow fallback for the default profile; "none" yields null,
    * meaning no glow layer. For spiderwidow: "widowglow" becomes
    * "lanvirel:textures/entities/widowglow.png".
    */
   public Identifier getDynamicGlowResource() {
      String selection = this.entityData.get(DYNAMIC_GLOW);
      String key = selection;
      String profile = this.getModelProfile();
      if (!Objects.equals(key, this.cachedGlowKey) || !Objects.equals(profile, this.cachedGlowProfile)) {
         this.cachedGlowProfile = profile;
         this.cachedGlowKey = key;
         // Starts from the synced selection; a non-empty one goes through the same completion
         // rules setGlowTexture uses.
         String value = selection;
		if (value.isEmpty()) value = "lanvirel:textures/entities/spiderlarvaeglow.png";
		 // profileGlow returns a bare name for the non-default profiles, and the completion below
		 // adds the namespace, folder and extension.
		 if (selection.isEmpty()) value = this.profileGlow(value);
         if (!value.equals("none") && !value.contains(":")) {
            if (!value.startsWith("textures/")) value = "textures/entities/" + value;
            if (!value.endsWith(".png")) value = value + ".png";
            value = "lanvirel:" + value;
         }
         // "none" gives null on purpose, and an id that cannot be parsed also gives null.
         this.cachedGlowResource = value.equals("none") ? null : Identifier.tryParse(value);
      }
      return this.cachedGlowResource;
   }
   private static final EntityDataAccessor<String> MODEL_PROFILE =
      SynchedEntityData.defineId(TamedTarantulaEntity.class, EntityDataSerializers.STRING);
   /**
    * Last profile any controller saw; the first controller to notice a change releases the shared
    * state.
    */
   private String profileObserved = "default";
   /**
    * Keyed by controller object identity, holding the profile each controller last ran with.
    */
   private final Map<Object, String> profileControllers = new IdentityHashMap<>();

   @Override public String getModelProfile() {
      String key = this.entityData.get(MODEL_PROFILE);
      // Stored as "" so the default takes no special case in the synced data; callers always see
      // "default".
      return key.isEmpty() ? "default" : key;
   }
   /**
    * Only the five listed profiles are accepted, and anything else is ignored without effect.
    * Re-setting the same non-default profile does nothing. Any other call, including default,
    * resets texture to "tarantula1" and glow to the profile default.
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
      // For example, setting "spiderwidow" twice resets texture and glow only the first time,
      // while "" resets them every time.
      if (!value.isEmpty() && this.entityData.get(MODEL_PROFILE).equals(value)) return;
      this.entityData.set(MODEL_PROFILE, value);
      // Texture and glow are reset after the profile is written, so readAdditionalSaveData must
      // load them afterwards for saved values to stick.
      this.setTexture("tarantula1");
      this.setGlowTexture("");
   }
   /**
    * Maps the base clip names onto the active profile's clips. Unmapped names pass through, so
    * spider_ambusher and spider_recluse keep the base grab clip. Null stays null.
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
   public String profileTexture(String texture) {
      // Each non-default profile returns its own name and ignores the argument; the default
      // profile returns the argument as it was passed, such as "tarantula1".
      switch (this.getModelProfile()) {
         case "spiderwander" -> { return "spiderwander"; }
         case "spider_ambusher" -> { return "spider_ambusher"; }
         case "spiderwidow" -> { return "spiderwidow"; }
         case "spider_recluse" -> { return "spider_recluse"; }
      }
      return texture;
   }
   public String profileGlow(String texture) {
      // spider_ambusher and spider_recluse share one glow. Names come back bare, and
      // getDynamicGlowResource completes them into texture ids.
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
      String key = this.getModelProfile();
      String previous = this.profileControllers.get(controller);
      // The controller's entry is written on its first call or on a change, so a later change in
      // profile can be detected for it.
      if (previous == null || !previous.equals(key)) this.profileControllers.put(controller, key);
      // A controller that ran before under another profile is cleared through
      // TotalAnimationController.clear before it picks a clip.
      if (previous != null && !previous.equals(key)) TotalAnimationController.clear(controller);
      // A profile change also drops the attack latch and the procedure's prevAnim, so controllers
      // do not carry on a clip named for the old profile.
      if (!key.equals(this.profileObserved)) {
         this.profileObserved = key;
         this.profileRelease("movement");
         this.profileRelease("attacking");
         this.profileRelease("procedure");
      }
   }
   private void profileRelease(String controller) {
      // Only attacking and procedure keep local state here; a "movement" release changes nothing.
      if ("attacking".equals(controller)) this.attackAnimationPlaying = false;
      if ("procedure".equals(controller)) this.prevAnim = "empty";
   }
	/**
	 * Server-decided climbing permission, recomputed at the start of every server tick and synced
	 * to clients.
	 */
	private static final EntityDataAccessor<Boolean> CLIMBING_ALLOWED =
		SynchedEntityData.defineId(TamedTarantulaEntity.class, EntityDataSerializers.BOOLEAN);

	public boolean geckoClimbingAllowed() {
		return this.entityData.get(CLIMBING_ALLOWED);
	}

	private boolean evaluateClimbingCondition() {
		Entity entity = this;
		double x = this.getX();
		double y = this.getY();
		double z = this.getZ();
		// The permission is whatever IsBeingRiddenProcedure returns for this entity; the position
		// values are not passed on.
		return IsBeingRiddenProcedure.execute(entity);
	}
	/**
	 * Server-decided wall contact from baseTick; onClimbable and isUsingSpiderWallClimb read it on
	 * both sides.
	 */
	private static final EntityDataAccessor<Boolean> SPIDER_WALL_CONTACT =
		SynchedEntityData.defineId(TamedTarantulaEntity.class, EntityDataSerializers.BOOLEAN);

	/**
	 * When this side moves the entity for a rider not holding jump, or climbing is not allowed,
	 * only the default climbing rule applies. A locally controlled player-ridden spider touching a
	 * wall climbs at once rather than waiting for the server's contact flag.
	 */
	@Override
	public boolean onClimbable() {
		if (this.level().isClientSide() && this.isLocalInstanceAuthoritative() && this.spaceRider() != null && !this.riderSpaceHeld()) return super.onClimbable();
		if (!this.geckoClimbingAllowed()) return super.onClimbable();
		if (this.level().isClientSide() && this.isLocalInstanceAuthoritative() && !this.isPassenger()
				&& this.isVehicle() && this.getControllingPassenger() instanceof Player && this.horizontalCollision) return true;
         // Otherwise the spider climbs as usual on climbable blocks, or when the synced contact
         // flag is set and it is not itself riding.
         return super.onClimbable() || !this.isPassenger() && (Boolean)this.entityData.get(SPIDER_WALL_CONTACT);
	}
	/**
	 * Checked once at class load. With that mod present, isSpiderWallPoseActive is always false.
	 */
	private static final boolean HAS_AWC_WALL_POSE_API = ModList.get().isLoaded("awcapi");

	public boolean isSpiderWallPoseActive() {
		// True only while alive, not riding, touching a wall and allowed to climb.
		return !HAS_AWC_WALL_POSE_API && this.isUsingSpiderWallClimb();
	}
   /**
    * Direction ordinal of the wall face, or -1. The ordinal order matches the 3D data values, so
    * NORTH is written and read as 2.
    */
   private static final EntityDataAccessor<Integer> SPIDER_WALL_FACE = SynchedEntityData.defineId(TamedTarantulaEntity.class, EntityDataSerializers.INT);
   /**
    * Dead-target tracking for clearInvalidAttackTarget: which target is being counted and for how
    * many ticks.
    */
   private LivingEntity lastDeadAttackTarget;
   private int deadAttackTargetTicks;
   /**
    * Rider and jump state from the last updateRiderSpaceControls call, used to detect a fresh
    * press.
    */
   private Player lastSpaceRider;
   private boolean riderSpaceWasHeld;

   public Direction syncedSpiderWallFace() {
      int face = (Integer)this.entityData.get(SPIDER_WALL_FACE);
      return face < 0 ? null : Direction.from3DDataValue(face);
   }
   /**
    * gap is how far the box can move toward the wall before touching it, from 0 up to just under
    * 0.125.
    */
   public record SpiderWallContact(Direction direction, double gap) {}

   public SpiderWallContact findSpiderWallContact() {
      return this.findSpiderWallContact(null);
   }

   // Finds the nearest horizontal wall within a small reach, favouring the preferred side
   public SpiderWallContact findSpiderWallContact(Direction preferred) {
      AABB box = this.getBoundingBox();
      Level level = this.level();
      double reach = 0.125D;
      double nearest = reach;
      Direction wall = null;
      for (Direction direction : Direction.Plane.HORIZONTAL) {
         // The probe reaches 0.125 past the box on one horizontal side only, so block collisions
         // are gathered just for that side.
         AABB probe = box.expandTowards(direction.getStepX() * reach, 0.0D,
            direction.getStepZ() * reach);
         // Shapes.collide returns how far the box can move that way; a side with nothing in reach
         // returns the full 0.125 and is not counted.
         double gap = Math.abs(Shapes.collide(direction.getAxis(), box,
            level.getBlockCollisions(this, probe), direction.getAxisDirection().getStep() * reach));
         // The preferred side wins as soon as it is in reach, even if another wall is closer.
         if (direction == preferred && gap < reach) return new SpiderWallContact(direction, gap);
         // Strictly less, so ties go to the side that comes first in horizontal order.
         if (gap < nearest) {
            nearest = gap;
            wall = direction;
         }
      }
      return wall == null ? null : new SpiderWallContact(wall, nearest);
   }

   public boolean isUsingSpiderWallClimb() {
      return this.isAlive() && !this.isPassenger() && (Boolean)this.entityData.get(SPIDER_WALL_CONTACT) && this.geckoClimbingAllowed();
   }
   /**
    * Untamed or ownerless spiders protect nobody. Otherwise the owner, and anything owned by the
    * same owner, can never be targeted or hit.
    */
   private boolean isProtectedPetTarget(Entity target) {
      if (!this.isTame() || target == null) return false;
      // The UUID comes from the owner reference, so the owner entity does not need to be loaded.
      UUID owner = this.getOwnerReference() == null ? null : this.getOwnerReference().getUUID();
      if (owner == null) return false;
      if (owner.equals(target.getUUID())) return true;
      // For example, another pet with the same owner's UUID counts as protected and can never be
      // targeted or bitten.
      return target instanceof OwnableEntity owned && owner.equals((owned.getOwnerReference() == null ? null : owned.getOwnerReference().getUUID()));
   }

   @Override public boolean canAttack(LivingEntity target) {
      // Targeting checks, setTarget and the bite all use the same test, so a protected entity is
      // filtered out at every step.
      return !this.isProtectedPetTarget(target) && super.canAttack(target);
   }
   @Override public void setTarget(@Nullable LivingEntity target) {
      super.setTarget(this.isProtectedPetTarget(target) ? null : target);
   }
   @Override public boolean doHurtTarget(ServerLevel level, Entity target) {
      return !this.isProtectedPetTarget(target) && super.doHurtTarget(level, target);
   }
   /**
    * Creative and spectator players are dropped at once. A dead target is kept for 3 ticks, then
    * cleared, and the count restarts when the target changes.
    */
   private void clearInvalidAttackTarget() {
      LivingEntity target = this.getTarget();
      // Players who cannot be hurt are dropped at once rather than after the 3-tick delay.
      if (target instanceof Player player && (player.isCreative() || player.isSpectator())) {
         this.lastDeadAttackTarget = null;
         this.deadAttackTargetTicks = 0;
         this.setTarget(null);
         return;
      }
      if (target == null || !target.isDeadOrDying()) {
         this.lastDeadAttackTarget = null;
         this.deadAttackTargetTicks = 0;
         return;
      }
      if (target != this.lastDeadAttackTarget) {
         this.lastDeadAttackTarget = target;
         this.deadAttackTargetTicks = 0;
      }
      // Capped at 3 so the counter stops growing. A target that dies is dropped on the third
      // server tick it is seen dead.
      if (this.deadAttackTargetTicks < 3) ++this.deadAttackTargetTicks;
      if (this.deadAttackTargetTicks >= 3) {
         this.setTarget(null);
      }
   }
   private double riderJumpMultiplier() {
		// Always 3.0.
		return Math.max(0.0, 3.0);
   }
   private Player spaceRider() {
      // Unlike getControllingPassenger, this has no fallback: no player as first passenger means
      // null.
      return this.getFirstPassenger() instanceof Player player ? player : null;
   }
   private boolean riderSpaceHeld() {
      Player rider = this.spaceRider();
      if (rider == null) return false;
      // The jump state comes from the mixin accessor on the rider.
      return ((RiderJumpInputAccessor)rider).geckoRendererJumpHeld();
   }
   // Jumps when the rider presses jump on the ground and climbs while it is held against a wall
   private void updateRiderSpaceControls() {
      // Runs on the server, and on a client only where it controls this entity's movement, which
      // keeps jumps and climb boosts from being applied twice.
      if (this.level().isClientSide() && !this.isLocalInstanceAuthoritative()) return;
      Player rider = this.spaceRider();
      boolean held = this.riderSpaceHeld();
      // Edge detection: true on the first tick jump is held, or when a different rider is holding
      // it; holding jump down does not jump again.
      boolean pressed = held && (rider != this.lastSpaceRider || !this.riderSpaceWasHeld);
      this.lastSpaceRider = rider;
      this.riderSpaceWasHeld = held;
      if (pressed && this.onGround() && !this.isInWater() && !this.isInLava()) {
         double multiplier = this.riderJumpMultiplier();
         if (multiplier > 0.0) {
            // The vanilla jump sets the upward speed first, and that speed is then scaled.
            this.jumpFromGround();
            Vec3 motion = this.getDeltaMovement();
            // With the multiplier of 3.0 an upward speed of 0.4 becomes 1.2.
            double vertical = motion.y * multiplier;
            if (multiplier != 1.0 && Double.isFinite(vertical)) this.setDeltaMovement(motion.x, vertical, motion.z);
            // Returns so the climb boost below does not also apply on the tick of a jump.
            return;
         }
      }
      // The climb boost needs jump held, a horizontal collision and permission to climb, and is
      // skipped in water or lava.
      if (!this.riderSpaceHeld() || !this.horizontalCollision || !this.onClimbable() || this.isInWater() || this.isInLava()) return;
      Vec3 motion = this.getDeltaMovement();
		// While jump is held against a wall, upward speed is kept at 0.2 per tick or more.
		if (motion.y < 0.2) this.setDeltaMovement(motion.x, 0.2, motion.z);
	}
}
