/*
 * Tameable wall-climbing spider animated by GeckoLib. On the server, baseTick refreshes the synced
 * climbing permission and drops creative, spectator or dying targets. It then decides wall contact
 * and the touching face, which onClimbable and the wall-pose methods read on both sides. Three
 * controllers share the animationprocedure string: movement picks death, swim, sprint, motion or
 * idle clips only while it is "empty", attacking plays a clip per detected swing, and procedure
 * plays any requested name. A synced model profile renames clips, textures and glow, and
 * profileGuard clears controller state when the profile changes; taming needs five feeds, and a
 * tame spider refuses to target its owner or the owner's pets.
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
import net.lanvirel.entity.ai.SpacedFollowOwnerGoal;
import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.init.LanvirelModItems;
import net.lanvirel.procedures.CheckOwnedProcedure;
import net.lanvirel.procedures.DisableClimbingProcedure;
import net.lanvirel.procedures.LanviRelSpawnConfigProcedure;
import net.lanvirel.procedures.SittingFlatProcedure;
import net.lanvirel.procedures.SpiderBroodOnEntityTickUpdateProcedure;
import net.lanvirel.procedures.SpiderFlatEntityIsHurtProcedure;
import net.lanvirel.procedures.SpiderFlatOnInitialEntitySpawnProcedure;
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
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.BreedGoal;
import net.minecraft.world.entity.ai.goal.ClimbOnTopOfPowderSnowGoal;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LeapAtTargetGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.MoveBackToVillageGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.goal.target.OwnerHurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.OwnerHurtTargetGoal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.navigation.WallClimberNavigation;
import net.minecraft.world.entity.animal.bee.Bee;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.throwableitemprojectile.AbstractThrownPotion;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

public class SpiderFlatEntity extends TamableAnimal implements GeckoPreviewEntity, GeoEntity, DynamicGlowAccess, ModelProfileAccess, IdleAnimationAccess {
	// preview animation
	@Override
	public String geckoIdleAnimationName() { return profileAnimation("animation.spiderflat.idle"); }

	/**
	 * When true, the preview clip plays once and holds its final frame; otherwise it loops.
	 */
	private boolean geckoPreviewOneShot;
	@Override
	public void geckoSetPreviewOneShot(boolean once) { this.geckoPreviewOneShot = once; }

	/**
	 * Null means no preview; geckoPreviewConfigure never stores null, so once configured the
	 * entity stays in preview mode.
	 */
	private String geckoPreviewAnimation = null;
	private float geckoPreviewScale = 1;
	@Override
	public void geckoSetPreviewScale(float scale) { this.geckoPreviewScale = scale; }
	public float geckoPreviewScale() { return this.geckoPreviewScale; }
	@Override
	public void geckoPreviewConfigure(String animation) {
		// Three states: null means no preview, "" means a static preview with no controller, and
		// any other value is the clip to play.
		this.geckoPreviewAnimation = animation == null ? "" : animation;
	}
	@Override
	public boolean geckoPreviewActive() { return this.geckoPreviewAnimation != null; }
	@Override
	public boolean geckoPreviewStatic() { return "".equals(this.geckoPreviewAnimation); }
	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.defineId(SpiderFlatEntity.class, EntityDataSerializers.BOOLEAN);
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.defineId(SpiderFlatEntity.class, EntityDataSerializers.STRING);
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.defineId(SpiderFlatEntity.class, EntityDataSerializers.STRING);
	/**
	 * DATA_sit and the Data values below are synced, saved under "Data"-prefixed keys, and keep
	 * their current values when a key is missing on load.
	 */
	public static final EntityDataAccessor<Boolean> DATA_sit = SynchedEntityData.defineId(SpiderFlatEntity.class, EntityDataSerializers.BOOLEAN);
	public static final EntityDataAccessor<Integer> DATA_patreon_reskin = SynchedEntityData.defineId(SpiderFlatEntity.class, EntityDataSerializers.INT);
	public static final EntityDataAccessor<String> DATA_reskin_model = SynchedEntityData.defineId(SpiderFlatEntity.class, EntityDataSerializers.STRING);
	public static final EntityDataAccessor<String> DATA_test = SynchedEntityData.defineId(SpiderFlatEntity.class, EntityDataSerializers.STRING);
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	/**
	 * Latch set by attackingPredicate when a swing is seen; lastSwing holds the game time it was
	 * set, for the 7-tick timeout.
	 */
	private boolean swinging;
	private long lastSwing;
	/**
	 * Local procedure request read by all three controllers; "empty" means none. setAnimation
	 * mirrors it into the synced ANIMATION value.
	 */
	public String animationprocedure = "empty";
	/**
	 * Tick of the last real motion while climbing; Long.MIN_VALUE means none, so the grace window
	 * cannot match.
	 */
	private long ultimateLastClimbMotionTick = Long.MIN_VALUE;
	/**
	 * Motion is measured from the position change since the previous tick, with the vertical term
	 * always included because climbing is passed as true.
	 */
	private boolean ultimateAnimationMoving(boolean reported) {
		if (onClimbable()) {
			// Keep counting as moving for a few ticks after the last real motion
			// while climbing, so short pauses do not fall back to idle.
			if (ultimateActualMotion(reported, getX() - xo, getY() - yo, getZ() - zo, true)) {
				ultimateLastClimbMotionTick = tickCount;
				return true;
			}
			// The upper bound covers a tick counter that is behind the stored tick. Example: last
			// motion at tick 100 keeps the entity "moving" through tick 103, and it turns idle at
			// tick 104.
			if (ultimateLastClimbMotionTick <= tickCount && ultimateLastClimbMotionTick >= tickCount - 3L)
				return true;
		} else {
			// Resetting to the sentinel ensures the grace window can never match on a later entry
			// into this branch.
			ultimateLastClimbMotionTick = Long.MIN_VALUE;
		}
		return ultimateActualMotion(reported, getX() - xo, getY() - yo, getZ() - zo, true);
	}
	/**
	 * The threshold compares squared speed, so it equals 0.001 blocks per tick. Non-finite deltas
	 * always count as not moving. The vertical term is counted only when the climbing flag is
	 * passed.
	 */
	private static boolean ultimateActualMotion(boolean reported, double dx, double dy, double dz, boolean climbing) {
		// Example: a tick moving 0.0005 on both x and z gives 5.0E-7, below the threshold, so the
		// entity counts as idle; 0.002 on x alone gives 4.0E-6 and counts as moving.
		return Double.isFinite(dx) && Double.isFinite(dy) && Double.isFinite(dz)
				&& dx * dx + dz * dz + (climbing ? dy * dy : 0) > 1.0E-6D;
	}

	public SpiderFlatEntity(EntityType<SpiderFlatEntity> type, Level world) {
		super(type, world);
		// Experience dropped on death, set after the superclass constructor so it replaces the
		// inherited value.
		xpReward = 20;
		setNoAi(false);
	}

	/**
	 * Every accessor this class reads or sets gets its default here, including the private ones
	 * declared further down.
	 */
	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		// CLIMBING_ALLOWED starts false, so climbing stays off until the first server tick
		// evaluates the procedure.
		builder.define(CLIMBING_ALLOWED, false);
		builder.define(SPIDER_WALL_CONTACT, false);
		// -1 is the no-face marker decoded by syncedSpiderWallFace.
		builder.define(SPIDER_WALL_FACE, -1);
		builder.define(SHOOT, false);
		// Both start empty, which getModelProfile and getGlowTexture report as "default".
		builder.define(MODEL_PROFILE, "");
		builder.define(DYNAMIC_GLOW, "");
		builder.define(ANIMATION, "undefined");
		builder.define(TEXTURE, "spiderflat");
		builder.define(DATA_sit, false);
		builder.define(DATA_patreon_reskin, 0);
		builder.define(DATA_reskin_model, "spiderflat");
		builder.define(DATA_test, "");
	}


	public void setTexture(String texture) {
		this.entityData.set(TEXTURE, texture);
	}

	public String getTexture() {
		return this.entityData.get(TEXTURE);
	}


	@Override
	protected PathNavigation createNavigation(Level world) {
		// Uses the vanilla wall-climber navigation, matching the climbing that onClimbable enables
		// through wall contact.
		return new WallClimberNavigation(this, world);
	}

	@Override
	protected void registerGoals() {
		super.registerGoals();
		// The procedure is checked on start and again on every continue, so the target is released
		// as soon as it returns false.
		this.targetSelector.addGoal(1, new OwnerHurtByTargetGoal(this) {
			@Override
			public boolean canUse() {
				double x = SpiderFlatEntity.this.getX();
				double y = SpiderFlatEntity.this.getY();
				double z = SpiderFlatEntity.this.getZ();
				Entity entity = SpiderFlatEntity.this;
				Level world = SpiderFlatEntity.this.level();
				return super.canUse() && CheckOwnedProcedure.execute(entity);
			}

			@Override
			public boolean canContinueToUse() {
				double x = SpiderFlatEntity.this.getX();
				double y = SpiderFlatEntity.this.getY();
				double z = SpiderFlatEntity.this.getZ();
				Entity entity = SpiderFlatEntity.this;
				Level world = SpiderFlatEntity.this.level();
				return super.canContinueToUse() && CheckOwnedProcedure.execute(entity);
			}
		});
		this.targetSelector.addGoal(2, new OwnerHurtTargetGoal(this) {
			@Override
			public boolean canUse() {
				double x = SpiderFlatEntity.this.getX();
				double y = SpiderFlatEntity.this.getY();
				double z = SpiderFlatEntity.this.getZ();
				Entity entity = SpiderFlatEntity.this;
				Level world = SpiderFlatEntity.this.level();
				return super.canUse() && CheckOwnedProcedure.execute(entity);
			}

			@Override
			public boolean canContinueToUse() {
				double x = SpiderFlatEntity.this.getX();
				double y = SpiderFlatEntity.this.getY();
				double z = SpiderFlatEntity.this.getZ();
				Entity entity = SpiderFlatEntity.this;
				Level world = SpiderFlatEntity.this.level();
				return super.canContinueToUse() && CheckOwnedProcedure.execute(entity);
			}
		});
		// Breeding sits above following and strolling, so a spider in love heads for its mate
		// rather than wandering.
		this.goalSelector.addGoal(3, new BreedGoal(this, 1));
		// Following starts and continues only while SittingFlatProcedure returns true.
		this.goalSelector.addGoal(4, new SpacedFollowOwnerGoal(this, 1, 24, 14, true, 32, 12) {
			@Override
			public boolean canUse() {
				double x = SpiderFlatEntity.this.getX();
				double y = SpiderFlatEntity.this.getY();
				double z = SpiderFlatEntity.this.getZ();
				Entity entity = SpiderFlatEntity.this;
				Level world = SpiderFlatEntity.this.level();
				return super.canUse() && SittingFlatProcedure.execute(entity);
			}

			@Override
			public boolean canContinueToUse() {
				double x = SpiderFlatEntity.this.getX();
				double y = SpiderFlatEntity.this.getY();
				double z = SpiderFlatEntity.this.getZ();
				Entity entity = SpiderFlatEntity.this;
				Level world = SpiderFlatEntity.this.level();
				return super.canContinueToUse() && SittingFlatProcedure.execute(entity);
			}
		});
		// Targets of the listed types come after retaliation; each of these searches needs sight
		// and a reachable path, per the two true flags.
		this.targetSelector.addGoal(5, new HurtByTargetGoal(this).setAlertOthers());
		this.targetSelector.addGoal(6, new NearestAttackableTargetGoal(this, FlyFestererEntity.class, true, true));
		this.targetSelector.addGoal(7, new NearestAttackableTargetGoal(this, Bee.class, true, true));
		this.targetSelector.addGoal(8, new NearestAttackableTargetGoal(this, MaggotLarvaeEntity.class, true, true));
		this.targetSelector.addGoal(9, new NearestAttackableTargetGoal(this, AntArsonistEntity.class, true, true));
		this.targetSelector.addGoal(10, new NearestAttackableTargetGoal(this, RoachRiverspawnEntity.class, true, true));
		// Fixed reach: 2.56 is 1.6 squared, so an attack lands within 1.6 blocks with line of
		// sight. Example: a target 1.5 away gives 2.25 and is hit; 1.7 away gives 2.89 and is not.
		this.goalSelector.addGoal(11, new MeleeAttackGoal(this, 1.2, false) {
			@Override
			protected boolean canPerformAttack(LivingEntity entity) {
				return this.isTimeToAttack() && this.mob.distanceToSqr(entity) < 2.56 && this.mob.getSensing().hasLineOfSight(entity);
			}
		});
		this.goalSelector.addGoal(12, new MeleeAttackGoal(this, 1.2, false) {
			@Override
			protected boolean canPerformAttack(LivingEntity entity) {
				// Example: own width 1.0 and target width 0.6 give 1.0 * 1.0 + 0.6 = 1.6.
				return this.isTimeToAttack() && this.mob.distanceToSqr(entity) < ((double) (this.mob.getBbWidth() * this.mob.getBbWidth()) + entity.getBbWidth()) && this.mob.getSensing().hasLineOfSight(entity);
			}
		});
		// 0.1 is the upward speed given to the leap, so the lunge stays low.
		this.goalSelector.addGoal(13, new LeapAtTargetGoal(this, (float) 0.1));
		this.goalSelector.addGoal(14, new ClimbOnTopOfPowderSnowGoal(this, this.level()));
		this.goalSelector.addGoal(15, new MoveBackToVillageGoal(this, 0.6, false));
		// Strolling uses the same SittingFlatProcedure gate as following, so whatever stops one
		// stops the other.
		this.goalSelector.addGoal(16, new RandomStrollGoal(this, 1) {
			@Override
			public boolean canUse() {
				double x = SpiderFlatEntity.this.getX();
				double y = SpiderFlatEntity.this.getY();
				double z = SpiderFlatEntity.this.getZ();
				Entity entity = SpiderFlatEntity.this;
				Level world = SpiderFlatEntity.this.level();
				return super.canUse() && SittingFlatProcedure.execute(entity);
			}

			@Override
			public boolean canContinueToUse() {
				double x = SpiderFlatEntity.this.getX();
				double y = SpiderFlatEntity.this.getY();
				double z = SpiderFlatEntity.this.getZ();
				Entity entity = SpiderFlatEntity.this;
				Level world = SpiderFlatEntity.this.level();
				return super.canContinueToUse() && SittingFlatProcedure.execute(entity);
			}
		});
		this.goalSelector.addGoal(17, new FloatGoal(this));
	}


	@Override
	protected void dropCustomDeathLoot(ServerLevel serverLevel, DamageSource source, boolean recentlyHit) {
		super.dropCustomDeathLoot(serverLevel, source, recentlyHit);
		// One fermented spider eye is added on top of whatever the base loot yields.
		this.spawnAtLocation(serverLevel, new ItemStack(Items.FERMENTED_SPIDER_EYE));
	}

	@Override
	public SoundEvent getAmbientSound() {
		// Sounds are looked up by id on every call rather than held in fields.
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("lanvirel:creepy_arthropod"));
	}

	@Override
	public SoundEvent getHurtSound(DamageSource ds) {
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("entity.spider.hurt"));
	}

	@Override
	public SoundEvent getDeathSound() {
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("entity.spider.death"));
	}

	/**
	 * The hurt procedure runs before the immunity checks, so it fires even for damage that is
	 * rejected below.
	 */
	@Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
		SpiderFlatEntityIsHurtProcedure.execute(this.level(), this.getX(), this.getY(), this.getZ(), this);
		// Hits delivered by a thrown potion or an effect cloud, and any NeoForge poison damage,
		// deal nothing; fall, cactus, wither and wither skull damage are refused the same way.
		// Returning false reports the hit as not taken.
		if (source.getDirectEntity() instanceof AbstractThrownPotion || source.getDirectEntity() instanceof AreaEffectCloud || source.typeHolder().is(NeoForgeMod.POISON_DAMAGE))
			return false;
		if (source.is(DamageTypes.FALL))
			return false;
		if (source.is(DamageTypes.CACTUS))
			return false;
		if (source.is(DamageTypes.WITHER))
			return false;
		if (source.is(DamageTypes.WITHER_SKULL))
			return false;
		return super.hurtServer(level, source, amount);
	}

	@Override
	public SpawnGroupData finalizeSpawn(ServerLevelAccessor world, DifficultyInstance difficulty, EntitySpawnReason reason, @Nullable SpawnGroupData livingdata) {
		SpawnGroupData retval = super.finalizeSpawn(world, difficulty, reason, livingdata);
		// The spawn procedure runs after the base setup, so it sees the entity already finalized;
		// getBreedOffspring calls this too.
		SpiderFlatOnInitialEntitySpawnProcedure.execute(world, this);
		return retval;
	}

	@Override
	public void addAdditionalSaveData(ValueOutput compound) {
		super.addAdditionalSaveData(compound);
		// Feeds toward taming are saved so progress survives a reload.
		compound.putInt("GeckoRendererTamingFeeds", ultimateTamingFeeds);
		compound.putString("ModelProfile", getModelProfile());
		compound.putString("GlowTextureOverride", getGlowTexture());
		compound.putString("Texture", this.getTexture());
		compound.putBoolean("Datasit", this.entityData.get(DATA_sit));
		compound.putInt("Datapatreon_reskin", this.entityData.get(DATA_patreon_reskin));
		compound.putString("Datareskin_model", this.entityData.get(DATA_reskin_model));
		compound.putString("Datatest", this.entityData.get(DATA_test));
		compound.putString("AnimationProcedure", this.entityData.get(ANIMATION));
	}

	@Override
	public void readAdditionalSaveData(ValueInput compound) {
		super.readAdditionalSaveData(compound);
		// The clamp matches the cap of 5 in ultimateTamingFeed, so a bad saved value cannot skip
		// or overshoot it.
		ultimateTamingFeeds = Math.max(0, Math.min(5, compound.getIntOr("GeckoRendererTamingFeeds", 0)));
		// The profile is restored before the glow override and the texture, because applying a
		// profile resets both to their defaults and would wipe values loaded earlier.
		setModelProfile(compound.getStringOr("ModelProfile", ""));
		setGlowTexture(compound.getStringOr("GlowTextureOverride", ""));
		// Missing keys keep the defaults set in defineSynchedData.
		this.setTexture(compound.getStringOr("Texture", this.getTexture()));
		this.entityData.set(ANIMATION, compound.getStringOr("AnimationProcedure", this.entityData.get(ANIMATION)));
		this.entityData.set(DATA_sit, compound.getBooleanOr("Datasit", this.entityData.get(DATA_sit)));
		this.entityData.set(DATA_patreon_reskin, compound.getIntOr("Datapatreon_reskin", this.entityData.get(DATA_patreon_reskin)));
		this.entityData.set(DATA_reskin_model, compound.getStringOr("Datareskin_model", this.entityData.get(DATA_reskin_model)));
		this.entityData.set(DATA_test, compound.getStringOr("Datatest", this.entityData.get(DATA_test)));
	}

	@Override
	public InteractionResult mobInteract(Player sourceentity, InteractionHand hand) {
		ItemStack itemstack = sourceentity.getItemInHand(hand);
		InteractionResult retval = InteractionResult.SUCCESS;
		Item item = itemstack.getItem();
		// Spawn eggs go to the base handler first, whatever the tame state or side.
		if (itemstack.getItem() instanceof SpawnEggItem) {
			retval = super.mobInteract(sourceentity, hand);
		} else if (this.level().isClientSide()) {
			// The client predicts the outcome only and changes no state.
			retval = (this.isTame() && this.isOwnedBy(sourceentity) || this.isFood(itemstack)) ? InteractionResult.SUCCESS : InteractionResult.PASS;
		} else {
			if (this.isTame()) {
				if (this.isOwnedBy(sourceentity)) {
					// Food items heal by their nutrition; other accepted items heal a fixed 4.
					// Either way, healing happens only below maximum health.
					if (itemstack.get(DataComponents.FOOD) != null && this.isFood(itemstack) && this.getHealth() < this.getMaxHealth()) {
						// Example: a stack whose food component gives nutrition 4 heals 4 health
						// and uses up one item.
						float nutrition = (float) itemstack.get(DataComponents.FOOD).nutrition();
						this.usePlayerItem(sourceentity, hand, itemstack);
						this.heal(nutrition);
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
				// The feed counter is advanced before the event is fired, so a feed counts even
				// when taming is not allowed. The event fires only once five feeds are reached,
				// and again on every feed after that.
				if (ultimateTamingFeed() && !EventHooks.onAnimalTame(this, sourceentity)) {
					this.tame(sourceentity);
					// Entity event 7 shows the taming success effect on clients, and 6 shows the
					// failure effect.
					this.level().broadcastEntityEvent(this, (byte) 7);
				} else {
					this.level().broadcastEntityEvent(this, (byte) 6);
				}
				// Any feed, successful or not, makes the spider persistent so it is not despawned.
				this.setPersistenceRequired();
				retval = InteractionResult.SUCCESS;
			} else {
				retval = super.mobInteract(sourceentity, hand);
				// Only a handled base interaction marks the spider persistent.
				if (retval == InteractionResult.SUCCESS || retval == InteractionResult.CONSUME)
					this.setPersistenceRequired();
			}
		}
		return retval;
	}

	@Override
	public void baseTick() {
		// Update the synced climbing permission before the climbing controls read it.
		if (!this.level().isClientSide())
			this.entityData.set(CLIMBING_ALLOWED, evaluateClimbingCondition());
		// Invalid targets are cleared before the base tick, so the contact test below already sees
		// the cleaned-up target.
		if (!this.level().isClientSide())
			clearInvalidAttackTarget();
		super.baseTick();
		if (!this.level().isClientSide()) {
			LivingEntity attackTarget = this.getTarget();
			// Example: at y 64, a target at y 62.5 fails the test and stops wall contact; a target
			// at y 63 or higher passes. Having no target, or a dead one, always passes.
			boolean targetWithinClimbHeight = attackTarget == null
					|| !attackTarget.isAlive()
					|| attackTarget.getY() >= this.getY() - 1.0D;
			// Contact latches. Once set, it stays set while onGround is false and a face is still
			// within reach, even after horizontalCollision clears. It is forced off while riding, while climbing
			// is disallowed, or while a live target is more than one
			// block below.
			this.entityData.set(SPIDER_WALL_CONTACT, (this.horizontalCollision
					|| this.entityData.get(SPIDER_WALL_CONTACT) && !this.onGround()
							&& findSpiderWallContact() != null)
					&& !this.isPassenger() && targetWithinClimbHeight
					&& this.geckoClimbingAllowed());
			// Passing the previously synced face keeps the same wall while it still touches, so
			// the face does not flicker between two touching walls.
			SpiderWallContact face = this.entityData.get(SPIDER_WALL_CONTACT)
					? findSpiderWallContact(syncedSpiderWallFace())
					: null;
			// Sync the face of the wall currently touched, preferring the previous one.
			this.entityData.set(SPIDER_WALL_FACE,
					face == null ? -1 : face.direction().ordinal());
		}
		// Runs on both client and server every tick, after the contact update.
		SpiderBroodOnEntityTickUpdateProcedure.execute(this.level(), this.getX(), this.getY(), this.getZ(), this);
		// Dimensions are recomputed every tick, so getDefaultDimensions is applied even without a
		// pose change.
		this.refreshDimensions();
	}

	@Override
	public EntityDimensions getDefaultDimensions(Pose pose) {
		EntityDimensions dimensions = super.getDefaultDimensions(pose);
		// Example: a 1.0-wide box becomes 0.95 wide.
		return dimensions.scale(0.95F);
	}

	@Override
	public AgeableMob getBreedOffspring(ServerLevel serverWorld, AgeableMob ageable) {
		// Breeding always yields this same entity type, finalized as a bred spawn.
		SpiderFlatEntity retval = LanvirelModEntities.SPIDER_FLAT.get().create(serverWorld, EntitySpawnReason.BREEDING);
		// The spawn procedure runs for bred young as well.
		retval.finalizeSpawn(serverWorld, serverWorld.getCurrentDifficultyAt(retval.blockPosition()), EntitySpawnReason.BREEDING, null);
		return retval;
	}

	@Override
	public boolean isFood(ItemStack stack) {
		// Only these three items count as food for feeding, healing and breeding; the list is
		// built on each call.
		return List.of(LanvirelModItems.MAGGOT_GRUB.get(), LanvirelModItems.ROACH_NYMPH.get(), LanvirelModItems.LOCUST_LARVAE.get()).contains(stack.getItem());
	}

	@Override
	public void aiStep() {
		super.aiStep();
		// Advances the swing progress that getAttackAnim reports, which attackingPredicate reads
		// to detect a swing.
		this.updateSwingTime();
	}

	public static void init(RegisterSpawnPlacementsEvent event) {
		// REPLACE swaps out any placement rule already registered for this type, so spawn
		// placement also needs the config procedure to approve the position.
		event.register(LanvirelModEntities.SPIDER_FLAT.get(), SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (entityType, world, reason, pos, random) -> {
			int x = pos.getX();
			int y = pos.getY();
			int z = pos.getZ();
			return LanviRelSpawnConfigProcedure.execute(world, x, y, z);
		}, RegisterSpawnPlacementsEvent.Operation.REPLACE);
	}

	public static AttributeSupplier.Builder createAttributes() {
		AttributeSupplier.Builder builder = Mob.createMobAttributes();
		builder = builder.add(Attributes.MOVEMENT_SPEED, 0.38);
		builder = builder.add(Attributes.MAX_HEALTH, 60);
		builder = builder.add(Attributes.ARMOR, 0);
		builder = builder.add(Attributes.ATTACK_DAMAGE, 2);
		builder = builder.add(Attributes.FOLLOW_RANGE, 80);
		builder = builder.add(Attributes.ATTACK_KNOCKBACK, 0.2);
		builder = builder.add(Attributes.STEP_HEIGHT, 0.6);
		return builder;
	}
	/**
	 * Slot name of the controller whose request is current; empty when the request came through
	 * setAnimation directly.
	 */
	private String procedureControllerRequester = "";
	/**
	 * Tick of the last accepted or collapsed request; Integer.MIN_VALUE means none yet.
	 */
	private int lastAnimationRequestTick = Integer.MIN_VALUE;
	/**
	 * True from the start of an attack clip until attackingPredicate sees it finish.
	 */
	private boolean attackAnimationPlaying;


	/**
	 * The owner is cleared first, so a direct call takes over a request started from any
	 * controller slot.
	 */
	public void setAnimation(String animation) {
		procedureControllerRequester = "";
		// Example: "undefined", the synced default, and a blank string both become "empty", which
		// clears a request instead of playing a clip by that name.
		if (animation == null || animation.isBlank() || animation.equals("undefined"))
			animation = "empty";
		// The Integer.MIN_VALUE check comes first so the tick subtraction never runs on the
		// sentinel. Example: a request at tick 40 repeated at tick 41 is dropped, but repeated at
		// tick 42 it replays. Each dropped repeat also refreshes the stamp, so a request sent
		// every tick keeps collapsing and never restarts.
		if (animation.equals(animationprocedure)
				&& lastAnimationRequestTick != Integer.MIN_VALUE
				&& tickCount - lastAnimationRequestTick <= 1) {
			// Repeated equal requests in the same or the next tick collapse
			// into one transition.
			lastAnimationRequestTick = tickCount;
			return;
		}
		lastAnimationRequestTick = tickCount;
		animationprocedure = animation;
		// prevAnim is reset so the procedure controller treats the request as new and restarts it,
		// even when the same name is already playing. Example: "x" set at tick 10 and again at
		// tick 15 replays from the start.
		prevAnim = "empty";
		this.entityData.set(ANIMATION, animation);
	}

	public void applySyncedControllerAnimations() {
	}

	/**
	 * Example: controller "a" requests "x", then controller "b" requests "empty", and the stop is
	 * ignored. Only "a", or a caller with no controller name, can clear it.
	 */
	public void setControllerAnimation(String controller, String animation) {
		if (animation == null || animation.isBlank()) {
			animation = "empty";
		}
		// A null controller becomes the empty slot, which may clear any request.
		String slot = controller == null ? "" : controller;
		// An empty request only stops the animation when it comes from the
		// controller that started it.
		if ("empty".equals(animation) && !slot.isBlank()
				&& !slot.equals(procedureControllerRequester)) {
			return;
		}
		// The owner is recorded after setAnimation because setAnimation clears
		// procedureControllerRequester; swapping these two lines would leave every request ownerless.
		setAnimation(animation);
		procedureControllerRequester = slot;
	}

	private static boolean animationFinished(AnimationController<?> controller) {
		return controller.hasAnimationFinished();
	}

	/**
	 * Stops the controller and forces its next animation to start from the first frame.
	 */
	private static void resetController(AnimationController<?> controller) {
		controller.stop();
		controller.forceAnimationReset();
	}

	/**
	 * Every clip is renamed by profileAnimation first. Example: under "longlegs",
	 * "animation.spiderflat.idle" plays "animation.longlegs.idle". Unknown modes, "PLAY_ONCE"
	 * included, fall to the explicit PLAY_ONCE branch; "DEFAULT" leaves the loop type to the
	 * animation definition.
	 */
	private void playAnimation(AnimationController<?> controller, String clip, String mode) {
		RawAnimation animation;
		switch (mode) {
			case "LOOP" -> animation = RawAnimation.begin().thenLoop(profileAnimation(clip));
			case "HOLD" -> animation = RawAnimation.begin().thenPlayAndHold(profileAnimation(clip));
			case "DEFAULT" -> animation = RawAnimation.begin().thenPlay(profileAnimation(clip));
			default -> animation = RawAnimation.begin().then(profileAnimation(clip), LoopType.PLAY_ONCE);
		}
		controller.setAnimation(animation);
	}

	/**
	 * Any procedure request silences this controller so the procedure clip plays alone. The checks
	 * run in priority order: death, isInWater, isSprinting, motion, then idle.
	 */
	private PlayState movementPredicate(AnimationTest<SpiderFlatEntity> event) {
		// Every controller passes through profileGuard first, so a profile change clears stale
		// state before a new clip is chosen.
		profileGuard(event.controller());
		if (!(animationprocedure).equals("empty")) {
			return PlayState.STOP;
		}
		if (this.isDeadOrDying()) {
			// Death is tested first, so a dying spider in water or sprinting still plays the death
			// clip.
			playAnimation(event.controller(), "animation.spiderflat.death", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		if (this.isInWater()) {
			playAnimation(event.controller(), "animation.spiderflat.scurrying", "LOOP");
			return PlayState.CONTINUE;
		}
		if (this.isSprinting()) {
			playAnimation(event.controller(), "animation.spiderflat.aggressive", "LOOP");
			return PlayState.CONTINUE;
		}
		if (ultimateAnimationMoving(event.isMoving())) {
			playAnimation(event.controller(), "animation.spiderflat.scurrying", "LOOP");
			return PlayState.CONTINUE;
		}
		playAnimation(event.controller(), "animation.spiderflat.idle", "LOOP");
		return PlayState.CONTINUE;
	}

	private PlayState attackingPredicate(AnimationTest<SpiderFlatEntity> event) {
		profileGuard(event.controller());
		// A swing holds the latch for 7 game-time ticks. Example: a swing at 1000 clears at 1007.
		if ((this.getAttackAnim(event.renderState().getPartialTick())) > 0f && !this.swinging) {
			this.swinging = true;
			this.lastSwing = this.level().getGameTime();
		}
		if (this.swinging && this.lastSwing + 7L <= this.level().getGameTime()) {
			this.swinging = false;
		}
		// A running attack clip always plays to its end before a new swing can restart it.
		if (attackAnimationPlaying && !animationFinished(event.controller())) {
			return PlayState.CONTINUE;
		}
		// The finished clip is cleared first, so a swing that is still latched starts a fresh clip
		// in this same evaluation.
		if (attackAnimationPlaying) {
			attackAnimationPlaying = false;
			resetController(event.controller());
		}
		if (this.swinging) {
			attackAnimationPlaying = true;
			resetController(event.controller());
			playAnimation(event.controller(), "animation.spiderflat.attack", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		// With no swing and no running clip the controller stays stopped until the next swing.
		return PlayState.STOP;
	}

	/**
	 * Name of the clip the procedure controller last started; reset by setAnimation and by
	 * profileRelease to force a restart.
	 */
	private String prevAnim = "empty";

	/**
	 * The request string itself is the clip name, passed through profileAnimation. A finished clip
	 * is consumed only in the local field; the synced ANIMATION value is left as it was.
	 */
	private PlayState procedurePredicate(AnimationTest<SpiderFlatEntity> event) {
		profileGuard(event.controller());
		String request = animationprocedure;
		if (request.equals("empty")) {
			// No request: reset so the next request starts from the beginning.
			prevAnim = "empty";
			resetController(event.controller());
			return PlayState.STOP;
		}
		if (!request.equals(prevAnim)) {
			// A new name resets the controller before playing, so it starts at frame zero even if
			// the previous clip was partway through.
			resetController(event.controller());
			// "DEFAULT" leaves looping to the animation definition, so whether the clip ever
			// reports finished depends on how it is defined.
			playAnimation(event.controller(), request, "DEFAULT");
			prevAnim = request;
			return PlayState.CONTINUE;
		}
		// Checked only once the name matches what was started, so a finish is never read from the
		// clip of an earlier request.
		if (animationFinished(event.controller())) {
			// Consume the finished one-shot request locally.
			animationprocedure = "empty";
			prevAnim = "empty";
			resetController(event.controller());
			return PlayState.STOP;
		}
		return PlayState.CONTINUE;
	}

	/**
	 * The counter reaches 30 exactly once, so removal happens a single time.
	 */
	@Override
	protected void tickDeath() {
		// The base death handling is not called, so removal comes at deathTime 30 rather than at
		// the base timing. Example: the entity is removed on the 30th tick after it starts dying.
		++this.deathTime;
		if (this.deathTime == 30) {
			this.remove(RemovalReason.KILLED);
		}
	}

	public String getSyncedAnimation() {
		return this.entityData.get(ANIMATION);
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		// Preview mode registers no gameplay controllers. A static preview registers none at all.
		if (geckoPreviewActive()) {
			if (!geckoPreviewStatic())
				data.add(new TransitionAnimationController<>("preview", 0, event -> event.setAndContinue(
						this.geckoPreviewOneShot ? RawAnimation.begin().thenPlayAndHold(this.geckoPreviewAnimation)
								: RawAnimation.begin().thenLoop(this.geckoPreviewAnimation))));
			return;
		}
		// All three controllers route particle keyframes to spawnKeyframeParticle and use the same
		// transition argument of 6.
		data.add(new TransitionAnimationController<>("movement", 6, this::movementPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new TransitionAnimationController<>("attacking", 6, this::attackingPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new TransitionAnimationController<>("procedure", 6, this::procedurePredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
	}

	/**
	 * The set is shared by all instances and threads, so each bad effect name is logged once per
	 * run.
	 */
	private static final Set<String> UNKNOWN_PARTICLE_EFFECTS = ConcurrentHashMap.newKeySet();

	private void spawnKeyframeParticle(KeyFrameEvent<SpiderFlatEntity, ParticleKeyframeData> event) {
		String effect = event.keyframeData().getEffect();
		Identifier id = Identifier.tryParse(effect);
		// tryParse yields null for text that is not a valid id, and such an effect is then logged
		// like an unregistered one.
		net.minecraft.core.particles.ParticleType<?> type = id == null ? null : BuiltInRegistries.PARTICLE_TYPE.getValue(id);
		// Particle types that need options are treated like unknown ids.
		if (type instanceof SimpleParticleType simple) {
			// Spawned at half the box height with zero velocity.
			this.level().addParticle(simple, this.getX(), this.getY() + this.getBbHeight() * 0.5, this.getZ(), 0.0, 0.0, 0.0);
		} else if (UNKNOWN_PARTICLE_EFFECTS.add(effect)) {
			LanvirelMod.LOGGER.warn("Particle keyframe effect \"{}\" in SpiderFlat animations is not a registered particle id, so nothing is spawned", effect);
		}
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return cache;
	}

	// Renderer yaw easing, limited to a fixed turn rate per tick.
	private long ultimateVisualYawTick = Long.MIN_VALUE;
	/**
	 * Eased yaw at the start and end of the current tick; the sampler interpolates between them by
	 * partial tick.
	 */
	private float ultimateVisualYawPrevious;
	private float ultimateVisualYawCurrent;
	/**
	 * The turn is capped at 180/20 = 9 degrees per tick. Example: previous 0 and desired 30 give
	 * current 9, and partial 0.5 returns 4.5. Wrapping takes the short way: previous 170 and
	 * desired -170 step to 179. Elapsed is forced to 1, so even a long gap allows only one
	 * 9-degree step.
	 */
	public float ultimateSampleVisualYaw(float partial, float baseline) {
		// Dead, isSleeping or riding entities skip easing. The stamp is cleared so the next sample
		// restarts from the baseline.
		if (!this.isAlive() || this.isSleeping() || this.isPassenger()) {
			ultimateVisualYawTick = Long.MIN_VALUE;
			return baseline;
		}
		// A non-finite baseline is replaced by 0 before it can seed the easing.
		if (!Float.isFinite(baseline)) baseline = 0F;
		long now = tickCount;
		long elapsed = now - ultimateVisualYawTick;
		float rate = 180F;
		if (!Float.isFinite(rate) || rate <= 0F) rate = 180F;
		// A first sample, or a tick counter that went backward, restarts easing from the wrapped
		// baseline.
		if (ultimateVisualYawTick == Long.MIN_VALUE || elapsed < 0L) {
			ultimateVisualYawPrevious = Mth.wrapDegrees(baseline);
			elapsed = 1L;
		} else if (elapsed > 0L) {
			ultimateVisualYawPrevious = ultimateVisualYawCurrent;
			elapsed = 1L;
		}
		// The target step is computed once per tick; further samples in that tick only
		// interpolate.
		if (ultimateVisualYawTick != now) {
			float desired = yBodyRot;
			if (!Float.isFinite(desired)) desired = baseline;
			float maximum = rate / 20f * elapsed;
			ultimateVisualYawCurrent = Mth.wrapDegrees(ultimateVisualYawPrevious
					+ Mth.clamp(Mth.wrapDegrees(desired - ultimateVisualYawPrevious), -maximum, maximum));
			ultimateVisualYawTick = now;
		}
		if (!Float.isFinite(partial)) partial = 0F;
		// Example: previous 0 and current 9 with partial 1.0 give 9; a partial outside 0 to 1 is
		// clamped first.
		return Mth.wrapDegrees(ultimateVisualYawPrevious + Mth.wrapDegrees(ultimateVisualYawCurrent
				- ultimateVisualYawPrevious) * Mth.clamp(partial, 0F, 1F));
	}

	/**
	 * Synced glow selection: "" for the profile default, "none" for no glow, otherwise a full
	 * resource id.
	 */
	private static final EntityDataAccessor<String> DYNAMIC_GLOW = SynchedEntityData.defineId(SpiderFlatEntity.class, EntityDataSerializers.STRING);

	// The last request and its normalized selection, so a repeated request
	// is not validated again.
	private String lastGlowRequest;
	private String lastGlowSelection;
	/**
	 * Key, profile and result of the last getDynamicGlowResource call, rebuilt when either input
	 * changes.
	 */
	private String cachedGlowKey;
	private String cachedGlowProfile;
	private Identifier cachedGlowResource;
	@Override
	public void setGlowTexture(String texture) {
		// Only requests that pass validation are cached. A rejected request leaves both the cache
		// and the synced value unchanged.
		String selection;
		if (Objects.equals(texture, lastGlowRequest) && lastGlowSelection != null) {
			selection = lastGlowSelection;
		} else {
			// Example: null and a string of spaces both trim to empty and store "".
			selection = texture == null ? "" : texture.trim();
			// Overlong values are ignored silently, so the current glow stays.
			if (selection.length() > 256)
				return;
			// Empty and "default" in any case both mean the profile default and store "".
			if (selection.isEmpty() || selection.equalsIgnoreCase("default"))
				selection = "";
			else if (selection.equalsIgnoreCase("none"))
				selection = "none";
			else {
				// A bare name is expanded into the mod namespace. Example: "eyes" becomes
				// "lanvirel:textures/entities/eyes.png", and "textures/x" becomes
				// "lanvirel:textures/x.png". Values that already contain a colon are kept as
				// written.
				if (selection.indexOf(':') < 0) {
					if (!selection.startsWith("textures/"))
						selection = "textures/entities/" + selection;
					if (!selection.endsWith(".png"))
						selection += ".png";
					selection = "lanvirel:" + selection;
				}
				if (Identifier.tryParse(selection) == null)
					return;
			}
			// The raw request is cached, so the same string later skips trimming and parsing; a
			// different spelling of the same name is validated again.
			lastGlowRequest = texture;
			lastGlowSelection = selection;
		}
		// Compared before writing, so a repeated request leaves the synced value untouched.
		if (!this.entityData.get(DYNAMIC_GLOW).equals(selection))
			this.entityData.set(DYNAMIC_GLOW, selection);
	}

	@Override
	public String getGlowTexture() {
		// The empty value is reported as "default", which setGlowTexture maps back to "", so
		// saving and loading keeps the selection.
		String value = this.entityData.get(DYNAMIC_GLOW);
		return value.isEmpty() ? "default" : value;
	}

	/**
	 * The result is cached per synced selection and model profile, so a profile change also
	 * rebuilds it. An empty selection falls back to the profile glow, which defaults to the widow
	 * glow path. "none" yields null, and so does an id that cannot be parsed.
	 */
	public Identifier getDynamicGlowResource() {
		String selection = this.entityData.get(DYNAMIC_GLOW);
		String key = selection;
		String profile = getModelProfile();
		if (!Objects.equals(key, cachedGlowKey)
				|| !Objects.equals(profile, cachedGlowProfile)) {
			cachedGlowProfile = profile;
			cachedGlowKey = key;
			String value = selection;
			// Example: an empty selection under "spiderbrood" becomes "spiderlarvaeglow" and then
			// "lanvirel:textures/entities/spiderlarvaeglow.png"; under the base profile it stays
			// the widow glow id. Profiles mapped to "invisible" expand the same way, to an
			// invisible.png path.
			if (value.isEmpty()) value = "lanvirel:textures/entities/widowglow.png";
			if (selection.isEmpty()) value = profileGlow(value);
			// A non-empty selection was already expanded by setGlowTexture; this expansion matters
			// for bare names coming back from profileGlow.
			if (!value.equals("none") && !value.contains(":")) {
				if (!value.startsWith("textures/")) value = "textures/entities/" + value;
				if (!value.endsWith(".png")) value = value + ".png";
				value = "lanvirel:" + value;
			}
			// The null result is cached too, so a "none" or unparsable selection is not reparsed
			// until the key or profile changes.
			cachedGlowResource = value.equals("none") ? null : Identifier.tryParse(value);
		}
		return cachedGlowResource;
	}

	private static final EntityDataAccessor<String> MODEL_PROFILE = SynchedEntityData.defineId(SpiderFlatEntity.class, EntityDataSerializers.STRING);
	/**
	 * Last profile seen by profileGuard; it starts at "default" to match a fresh entity, so the
	 * first evaluation releases nothing.
	 */
	private String profileObserved = "default";
	/**
	 * Last profile each controller object saw, keyed by identity so distinct controllers never
	 * share an entry.
	 */
	private final Map<Object, String> profileControllers = new IdentityHashMap<>();
	/**
	 * Feeds counted toward taming, kept within 0 to 5 by ultimateTamingFeed and the load clamp.
	 */
	private int ultimateTamingFeeds;

	@Override
	public String getModelProfile() {
		// An empty stored profile is reported as "default", which every profile switch treats as
		// the base case.
		String key = this.entityData.get(MODEL_PROFILE);
		return key.isEmpty() ? "default" : key;
	}

	/**
	 * Names outside the listed set are ignored entirely. "default" in any case means the base
	 * profile. Setting "" always resets texture and glow, while re-setting the current named
	 * profile changes nothing.
	 */
	@Override
	public void setModelProfile(String requested) {
		if (requested == null) requested = "";
		requested = requested.trim();
		// Example: " Default " trims and maps to "", the base profile.
		if (requested.equalsIgnoreCase("default")) requested = "";
		switch (requested) {
			// Only these names are acted on; any other request, such as a misspelled one, leaves
			// everything as it was.
			case "", "spiderbrood", "scorpionstriker", "longlegs", "waterroach", "centipedeevictor" -> {
				// The empty case always writes and resets, so choosing the base profile also
				// discards a custom glow.
				if (requested.isEmpty() || !this.entityData.get(MODEL_PROFILE).equals(requested)) {
					this.entityData.set(MODEL_PROFILE, requested);
					// The stored texture returns to the base name; profileTexture supplies the
					// per-profile name.
					setTexture("spiderflat");
					setGlowTexture("");
				}
			}
		}
	}

	@Override
	public String profileAnimation(String original) {
		if (original == null) return null;
		return switch (getModelProfile()) {
			case "spiderbrood" -> switch (original) {
				case "animation.spiderflat.idle" -> "animation.spiderbrood.idle";
				case "animation.spiderflat.scurrying" -> "animation.spiderbrood.scurrying";
				case "animation.spiderflat.death" -> "animation.spiderbrood.death";
				case "animation.spiderflat.aggressive" -> "animation.spiderbrood.aggressive";
				case "animation.spiderflat.grab" -> "animation.spiderbrood.grab";
				default -> original;
			};
			case "scorpionstriker" -> switch (original) {
				case "animation.spiderflat.idle" -> "animation.scorpionstriker.idle";
				case "animation.spiderflat.scurrying" -> "animation.scorpionstriker.scurrying";
				case "animation.spiderflat.death" -> "animation.scorpionstriker.death";
				case "animation.spiderflat.attack" -> "animation.scorpionstriker.attack";
				case "animation.spiderflat.grab" -> "animation.scorpionstriker.grab";
				default -> original;
			};
			case "longlegs" -> switch (original) {
				case "animation.spiderflat.idle" -> "animation.longlegs.idle";
				case "animation.spiderflat.scurrying" -> "animation.longlegs.scurrying";
				case "animation.spiderflat.death" -> "animation.longlegs.death";
				case "animation.spiderflat.attack" -> "animation.longlegs.attack";
				case "animation.spiderflat.grab" -> "animation.longlegs.grab";
				default -> original;
			};
			case "waterroach" -> switch (original) {
				case "animation.spiderflat.idle" -> "animation.waterroach.idle";
				case "animation.spiderflat.scurrying" -> "animation.waterroach.scurrying";
				case "animation.spiderflat.death" -> "animation.waterroach.death";
				case "animation.spiderflat.grab" -> "animation.waterroach.grab";
				case "animation.spiderflat.attack" -> "animation.waterroach.none";
				default -> original;
			};
			case "centipedeevictor" -> switch (original) {
				case "animation.spiderflat.idle" -> "animation.centipedeevictor.idle";
				case "animation.spiderflat.scurrying" -> "animation.centipedeevictor.scurrying";
				case "animation.spiderflat.death" -> "animation.centipedeevictor.death";
				case "animation.spiderflat.attack" -> "animation.centipedeevictor.attacking";
				case "animation.spiderflat.grab" -> "animation.centipedeevictor.grab";
				default -> original;
			};
			default -> original;
		};
	}

	public String profileTexture(String original) {
		// Named profiles ignore the argument; only the base profile returns it unchanged.
		return switch (getModelProfile()) {
			case "spiderbrood" -> "spiderbrood";
			case "scorpionstriker" -> "sunscorpion";
			case "longlegs" -> "longlegsmap";
			case "waterroach" -> "waterroach";
			case "centipedeevictor" -> "centipedeevictor";
			default -> original;
		};
	}

	public String profileGlow(String original) {
		// Example: the default profile keeps the widow glow passed in by getDynamicGlowResource.
		return switch (getModelProfile()) {
			case "spiderbrood" -> "spiderlarvaeglow";
			case "scorpionstriker" -> "invisible";
			case "longlegs" -> "invisible";
			case "waterroach" -> "invisible";
			case "centipedeevictor" -> "invisible";
			default -> original;
		};
	}

	/**
	 * Controllers are keyed by identity. A controller that saw a different profile last time is
	 * cleared. The local attack and procedure state is released once per profile change, not once
	 * per controller.
	 */
	private void profileGuard(AnimationController controller) {
		String key = getModelProfile();
		String previous = profileControllers.get(controller);
		// A controller's first evaluation only records the profile; clearing happens only on a
		// later change.
		if (previous == null || !previous.equals(key)) profileControllers.put(controller, key);
		if (previous != null && !previous.equals(key)) TotalAnimationController.clear(controller);
		// profileObserved is shared by all controllers, so whichever evaluates first after a
		// change releases the local state for all three.
		if (!key.equals(profileObserved)) {
			profileObserved = key;
			profileRelease("movement");
			profileRelease("attacking");
			profileRelease("procedure");
		}
	}

	/**
	 * "movement" keeps no local state, so releasing it does nothing.
	 */
	private void profileRelease(String controller) {
		switch (controller) {
			case "attacking" -> attackAnimationPlaying = false;
			case "procedure" -> prevAnim = "empty";
		}
	}



	/**
	 * The fifth feed and every feed after it report true.
	 */
	private boolean ultimateTamingFeed() {
		// Example: starting from 0, feeds one to four return false and the fifth returns true; at
		// 5 the counter stops rising.
		if (ultimateTamingFeeds < 5) ultimateTamingFeeds++;
		return ultimateTamingFeeds >= 5;
	}

	private static final EntityDataAccessor<Boolean> CLIMBING_ALLOWED = SynchedEntityData.defineId(SpiderFlatEntity.class, EntityDataSerializers.BOOLEAN);
	public boolean geckoClimbingAllowed() { return this.entityData.get(CLIMBING_ALLOWED); }
	/**
	 * The procedure's result is stored as CLIMBING_ALLOWED as it is, so true permits climbing.
	 * Only the server calls this, from baseTick.
	 */
	private boolean evaluateClimbingCondition() {
		Entity entity = this;
		Level world = this.level();
		double x = this.getX();
		double y = this.getY();
		double z = this.getZ();
		return DisableClimbingProcedure.execute(entity);
	}

	private static final EntityDataAccessor<Boolean> SPIDER_WALL_CONTACT =
			SynchedEntityData.defineId(SpiderFlatEntity.class, EntityDataSerializers.BOOLEAN);
	@Override
	public boolean onClimbable() {
		// When climbing is disallowed, the base result is returned unchanged.
		if (!geckoClimbingAllowed()) return super.onClimbable();
		return super.onClimbable() || !this.isPassenger() && this.entityData.get(SPIDER_WALL_CONTACT);
	}

	// The wall pose fallback is used only when the awcapi mod is not loaded.
	private static final boolean HAS_AWC_WALL_POSE_API =
			ModList.get().isLoaded("awcapi");
	/**
	 * Example: with awcapi loaded this is always false, even while climbing a wall.
	 */
	public boolean isSpiderWallPoseActive() {
		return !HAS_AWC_WALL_POSE_API && isUsingSpiderWallClimb();
	}

	private static final EntityDataAccessor<Integer> SPIDER_WALL_FACE =
			SynchedEntityData.defineId(SpiderFlatEntity.class, EntityDataSerializers.INT);
	/**
	 * Dying target being counted by clearInvalidAttackTarget, and how many ticks it has been seen
	 * dying.
	 */
	private LivingEntity lastDeadAttackTarget;
	private int deadAttackTargetTicks;

	/**
	 * -1 means no face. Any other value is the ordinal of a Direction.
	 */
	public Direction syncedSpiderWallFace() {
		int face = this.entityData.get(SPIDER_WALL_FACE);
		// baseTick stores Direction.ordinal() and this reads from3DDataValue; the two agree
		// because the constants are declared in 3D data value order.
		return face < 0 ? null : Direction.from3DDataValue(face);
	}

	/**
	 * gap is how far the box could still move toward that face, always below 0.125 for a returned
	 * contact.
	 */
	public record SpiderWallContact(Direction direction, double gap) {}

	/**
	 * Form with no preferred face, used by the contact latch in baseTick.
	 */
	public SpiderWallContact findSpiderWallContact() { return findSpiderWallContact(null); }

	/**
	 * Finds the horizontal wall face touching the bounding box. The preferred
	 * direction is returned while it still touches; otherwise the nearest face.
	 */
	public SpiderWallContact findSpiderWallContact(Direction preferred) {
		// A face counts as touching when the box can move less than 0.125 blocks toward it. The
		// preferred face wins whenever it touches, even if another face is nearer. Among equal
		// gaps, the first face in plane order wins because the comparison is strict.
		AABB box = this.getBoundingBox();
		Level level = this.level();
		double reach = 0.125;
		double nearest = reach;
		Direction wall = null;
		for (Direction direction : Direction.Plane.HORIZONTAL) {
			AABB probe = box.expandTowards(
					direction.getStepX() * reach, 0, direction.getStepZ() * reach);
			// Shapes.collide shortens the probe move to the first collision, and abs turns the
			// negative distance for north and west into a gap. Example: a wall 0.05 away gives
			// 0.05 and counts, while open space leaves the full 0.125 and does not.
			double gap = Math.abs(Shapes.collide(
					direction.getAxis(), box, level.getBlockCollisions(this, probe),
					direction.getAxisDirection().getStep() * reach));
			// The preferred face returns as soon as it touches, before later faces are probed.
			if (direction == preferred && gap < reach)
				return new SpiderWallContact(direction, gap);
			if (gap < nearest) {
				nearest = gap;
				wall = direction;
			}
		}
		return wall == null ? null : new SpiderWallContact(wall, nearest);
	}

	/**
	 * True while the entity is alive, climbing is allowed and it touches a wall.
	 */
	public boolean isUsingSpiderWallClimb() {
		return this.isAlive() && !this.isPassenger()
				&& this.entityData.get(SPIDER_WALL_CONTACT)
				&& geckoClimbingAllowed();
	}

	// A tamed spider never targets its owner or the owner's other pets.
	private boolean isProtectedPetTarget(Entity target) {
		if (!isTame() || target == null) return false;
		// Without a recorded owner id nothing is protected.
		UUID owner = this.getOwnerReference() == null ? null : this.getOwnerReference().getUUID();
		if (owner == null) return false;
		return owner.equals(target.getUUID())
				|| target instanceof OwnableEntity ownable && owner.equals((ownable.getOwnerReference() == null ? null : ownable.getOwnerReference().getUUID()));
	}

	@Override
	public boolean canAttack(LivingEntity target) {
		return !isProtectedPetTarget(target) && super.canAttack(target);
	}

	@Override
	public void setTarget(@Nullable LivingEntity target) {
		// A protected target is turned into null here, so no caller can assign one.
		super.setTarget(isProtectedPetTarget(target) ? null : target);
	}

	@Override
	public boolean doHurtTarget(ServerLevel level, Entity target) {
		// Also checked at the moment of the hit, so a protected entity reached some other way
		// still takes no damage.
		return !isProtectedPetTarget(target) && super.doHurtTarget(level, target);
	}

	private void clearInvalidAttackTarget() {
		LivingEntity target = this.getTarget();
		// Players for whom isCreative or isSpectator holds are dropped at once and reset the dying-target
		// count.
		if (target instanceof Player player && (player.isCreative() || player.isSpectator())) {
			lastDeadAttackTarget = null;
			deadAttackTargetTicks = 0;
			this.setTarget(null);
			return;
		}
		// A dying target is kept for a few ticks, then dropped.
		if (target != null && target.isDeadOrDying()) {
			if (target != lastDeadAttackTarget) {
				lastDeadAttackTarget = target;
				deadAttackTargetTicks = 0;
			}
			// Example: a target first seen dying counts 1, then 2, and on the third tick reaches 3
			// and is dropped. A different dying target restarts the count.
			if (deadAttackTargetTicks < 3) deadAttackTargetTicks++;
			if (deadAttackTargetTicks >= 3) this.setTarget(null);
			return;
		}
		// A live target, or none, clears the dying-target tracking.
		lastDeadAttackTarget = null;
		deadAttackTargetTicks = 0;
	}
}
