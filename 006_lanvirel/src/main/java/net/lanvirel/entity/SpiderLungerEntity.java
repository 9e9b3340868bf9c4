/*
 * Defines a tameable animal whose behaviour combines GeckoLib animation with synced entity data
 * and procedure hooks. AI goals gated by procedure checks drive following and targeting. Five
 * accepted feeds of a scarab item tame it. The hurt, spawn and tick hooks call out to procedure
 * classes. Named animation requests go through setAnimation, which writes the name to synced data
 * and bumps a sequence counter; where m_5776_ is true, each tick applyPortableBuiltinAnimation
 * copies a changed request into animationprocedure, which the procedure controller plays once
 * while the movement and attack controllers yield to it.
 */
package net.lanvirel.entity;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.init.LanvirelModItems;
import net.lanvirel.procedures.LanvirelSpawnConfigUndergroundProcedure;
import net.lanvirel.procedures.LooklimRecluseProcedure;
import net.lanvirel.procedures.LungerFollowProcedure;
import net.lanvirel.procedures.NotTamedConditionProcedure;
import net.lanvirel.procedures.SpiderLungerEntityIsHurtProcedure;
import net.lanvirel.procedures.SpiderLungerOnEntityTickUpdateProcedure;
import net.lanvirel.procedures.SpiderLungerOnInitialEntitySpawnProcedure;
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
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.ClimbOnTopOfPowderSnowGoal;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.FollowOwnerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.MoveBackToVillageGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.goal.target.OwnerHurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.OwnerHurtTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.network.PlayMessages;
import net.minecraftforge.registries.ForgeRegistries;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Besides the animal logic, the instance holds preview settings, the animation request fields
 * shared by setAnimation and the three controller predicates, and per-tick caches for yaw
 * smoothing and turn-in-place detection that the movement predicate reads.
 */
public class SpiderLungerEntity extends TamableAnimal implements GeckoPreviewEntity, GeoEntity, IdleAnimationAccess {
	@Override
	public String geckoIdleAnimationName() {
		return "animation.spider_lunger.idle";
	}
	/**
	 * Read by registerControllers in preview mode: true plays the preview animation once and holds
	 * its last frame, false loops it.
	 */
	private boolean geckoPreviewOneShot;

	@Override
	public void geckoSetPreviewOneShot(boolean oneShot) {
		geckoPreviewOneShot = oneShot;
	}
	/**
	 * Three-state preview switch: null means no preview and the normal controllers are registered,
	 * an empty string means a static preview with no controller at all, and any other text is the
	 * animation the preview controller plays.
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
		// A null name is stored as the empty string, so configuring with null still turns preview
		// on but makes it static.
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
	 * TEXTURE, ANIMATION and the three DATA_ keys are also written to saved data in m_7380_ and
	 * read back in m_7378_.
	 */
	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.m_135353_(SpiderLungerEntity.class, EntityDataSerializers.f_135035_);
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.m_135353_(SpiderLungerEntity.class, EntityDataSerializers.f_135030_);
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.m_135353_(SpiderLungerEntity.class, EntityDataSerializers.f_135030_);
	public static final EntityDataAccessor<Integer> DATA_lunge_time = SynchedEntityData.m_135353_(SpiderLungerEntity.class, EntityDataSerializers.f_135028_);
	public static final EntityDataAccessor<Integer> DATA_attack_trigger_time = SynchedEntityData.m_135353_(SpiderLungerEntity.class, EntityDataSerializers.f_135028_);
	public static final EntityDataAccessor<Boolean> DATA_follow = SynchedEntityData.m_135353_(SpiderLungerEntity.class, EntityDataSerializers.f_135035_);
	/**
	 * One GeckoLib cache per instance, handed out by getAnimatableInstanceCache.
	 */
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	/**
	 * swinging and lastSwing form the attack window that attackingPredicate opens and closes.
	 */
	private boolean swinging;
	private boolean lastloop;
	private long lastSwing;
	/**
	 * Local copy of the requested named animation, with "empty" meaning none; procedurePredicate
	 * plays it and sets it back to "empty" when it finishes, and movementPredicate stops while it
	 * holds anything else.
	 */
	public String animationprocedure = "empty";
	private String procedureControllerRequester = "";

	/**
	 * Compares the current position with the f_19854_, f_19855_ and f_19856_ fields;
	 * multiPassenger is false, so only the horizontal difference counts.
	 */
	private boolean ultimateAnimationMoving(boolean reported) {
		return ultimateActualMotion(reported, this.m_20185_() - this.f_19854_, this.m_20186_() - this.f_19855_,
				this.m_20189_() - this.f_19856_, false);
	}

	/**
	 * Moving means a squared step above 0.000001, a step longer than 0.001: dx 0.002 with dz 0
	 * gives 0.000004 and counts, while any NaN or infinite component returns false. dy joins the
	 * sum only when multiPassenger is true.
	 */
	private static boolean ultimateActualMotion(boolean reported, double dx, double dy, double dz, boolean multiPassenger) {
		boolean moved = Double.isFinite(dx) && Double.isFinite(dy) && Double.isFinite(dz)
				&& dx * dx + dz * dz + (multiPassenger ? dy * dy : 0D) > 0.000001D;
		return moved;
	}

	/**
	 * The packet is not read; the entity is built from the registered SPIDER_LUNGER type.
	 */
	public SpiderLungerEntity(PlayMessages.SpawnEntity packet, Level world) {
		this(LanvirelModEntities.SPIDER_LUNGER.get(), world);
	}

	public SpiderLungerEntity(EntityType<SpiderLungerEntity> type, Level world) {
		super(type, world);
		f_19811_ = true;
		f_21364_ = 5;
		m_21557_(false);
		m_274367_(0.6f);
	}

	/**
	 * Each synced key gets its default here: no request ("undefined", which setAnimation also
	 * treats as "empty"), the "gianthuntsman" texture, zero timers and follow off.
	 * PORT_BUILTIN_SEQUENCE starts at 0, matching the initial portableBuiltinReceived, so a fresh
	 * instance does not see the default as a new request.
	 */
	@Override
	protected void m_8097_() {
		super.m_8097_();
		this.f_19804_.m_135372_(PORT_BUILTIN_SEQUENCE, 0);
		this.f_19804_.m_135372_(SHOOT, false);
		this.f_19804_.m_135372_(ANIMATION, "undefined");
		this.f_19804_.m_135372_(TEXTURE, "gianthuntsman");
		this.f_19804_.m_135372_(DATA_lunge_time, 0);
		this.f_19804_.m_135372_(DATA_attack_trigger_time, 0);
		this.f_19804_.m_135372_(DATA_follow, false);
	}

	public void setTexture(String texture) {
		this.f_19804_.m_135381_(TEXTURE, texture);
	}

	public String getTexture() {
		return this.f_19804_.m_135370_(TEXTURE);
	}

	/**
	 * Uses Forge's spawning packet, the packet the PlayMessages.SpawnEntity constructor above is
	 * built from.
	 */
	@Override
	public Packet<ClientGamePacketListener> m_5654_() {
		return NetworkHooks.getEntitySpawningPacket(this);
	}

	/**
	 * Goals go into two selectors, f_21345_ and f_21346_. The priority numbers 1 to 11 are spread
	 * over both, but each selector only compares its own goals. Several goals wrap a vanilla goal
	 * and add a procedure check to both overridden condition methods, so the goal can neither
	 * start nor keep running once that procedure returns false.
	 */
	@Override
	protected void m_8099_() {
		super.m_8099_();
		// Following the owner and the two owner-driven targeting goals below also need
		// LungerFollowProcedure to return true for this entity.
		this.f_21345_.m_25352_(1, new FollowOwnerGoal(this, 1.5, 10, 2, false) {
			@Override
			public boolean m_8036_() {
				double x = SpiderLungerEntity.this.m_20185_();
				double y = SpiderLungerEntity.this.m_20186_();
				double z = SpiderLungerEntity.this.m_20189_();
				Entity entity = SpiderLungerEntity.this;
				Level world = SpiderLungerEntity.this.m_9236_();
				return super.m_8036_() && LungerFollowProcedure.execute(entity);
			}

			@Override
			public boolean m_8045_() {
				double x = SpiderLungerEntity.this.m_20185_();
				double y = SpiderLungerEntity.this.m_20186_();
				double z = SpiderLungerEntity.this.m_20189_();
				Entity entity = SpiderLungerEntity.this;
				Level world = SpiderLungerEntity.this.m_9236_();
				return super.m_8045_() && LungerFollowProcedure.execute(entity);
			}
		});
		this.f_21346_.m_25352_(2, new OwnerHurtTargetGoal(this) {
			@Override
			public boolean m_8036_() {
				double x = SpiderLungerEntity.this.m_20185_();
				double y = SpiderLungerEntity.this.m_20186_();
				double z = SpiderLungerEntity.this.m_20189_();
				Entity entity = SpiderLungerEntity.this;
				Level world = SpiderLungerEntity.this.m_9236_();
				return super.m_8036_() && LungerFollowProcedure.execute(entity);
			}

			@Override
			public boolean m_8045_() {
				double x = SpiderLungerEntity.this.m_20185_();
				double y = SpiderLungerEntity.this.m_20186_();
				double z = SpiderLungerEntity.this.m_20189_();
				Entity entity = SpiderLungerEntity.this;
				Level world = SpiderLungerEntity.this.m_9236_();
				return super.m_8045_() && LungerFollowProcedure.execute(entity);
			}
		});
		this.f_21346_.m_25352_(3, new OwnerHurtByTargetGoal(this) {
			@Override
			public boolean m_8036_() {
				double x = SpiderLungerEntity.this.m_20185_();
				double y = SpiderLungerEntity.this.m_20186_();
				double z = SpiderLungerEntity.this.m_20189_();
				Entity entity = SpiderLungerEntity.this;
				Level world = SpiderLungerEntity.this.m_9236_();
				return super.m_8036_() && LungerFollowProcedure.execute(entity);
			}

			@Override
			public boolean m_8045_() {
				double x = SpiderLungerEntity.this.m_20185_();
				double y = SpiderLungerEntity.this.m_20186_();
				double z = SpiderLungerEntity.this.m_20189_();
				Entity entity = SpiderLungerEntity.this;
				Level world = SpiderLungerEntity.this.m_9236_();
				return super.m_8045_() && LungerFollowProcedure.execute(entity);
			}
		});
		// Player hunting runs only while NotTamedConditionProcedure returns true.
		this.f_21346_.m_25352_(4, new NearestAttackableTargetGoal(this, Player.class, false, false) {
			@Override
			public boolean m_8036_() {
				double x = SpiderLungerEntity.this.m_20185_();
				double y = SpiderLungerEntity.this.m_20186_();
				double z = SpiderLungerEntity.this.m_20189_();
				Entity entity = SpiderLungerEntity.this;
				Level world = SpiderLungerEntity.this.m_9236_();
				return super.m_8036_() && NotTamedConditionProcedure.execute(entity);
			}

			@Override
			public boolean m_8045_() {
				double x = SpiderLungerEntity.this.m_20185_();
				double y = SpiderLungerEntity.this.m_20186_();
				double z = SpiderLungerEntity.this.m_20189_();
				Entity entity = SpiderLungerEntity.this;
				Level world = SpiderLungerEntity.this.m_9236_();
				return super.m_8045_() && NotTamedConditionProcedure.execute(entity);
			}
		});
		// Returns a fixed 4.0 whatever the target is.
		this.f_21345_.m_25352_(5, new MeleeAttackGoal(this, 1.2, false) {
			@Override
			protected double m_6639_(LivingEntity entity) {
				return 4.0;
			}
		});
		this.f_21346_.m_25352_(6, (new HurtByTargetGoal(this)).m_26044_());
		this.f_21345_.m_25352_(7, new ClimbOnTopOfPowderSnowGoal(this, this.m_9236_()));
		this.f_21345_.m_25352_(8, new MoveBackToVillageGoal(this, 0.6, false));
		// Wandering and random looking are both gated by LooklimRecluseProcedure.
		this.f_21345_.m_25352_(9, new RandomStrollGoal(this, 1) {
			@Override
			public boolean m_8036_() {
				double x = SpiderLungerEntity.this.m_20185_();
				double y = SpiderLungerEntity.this.m_20186_();
				double z = SpiderLungerEntity.this.m_20189_();
				Entity entity = SpiderLungerEntity.this;
				Level world = SpiderLungerEntity.this.m_9236_();
				return super.m_8036_() && LooklimRecluseProcedure.execute(entity);
			}

			@Override
			public boolean m_8045_() {
				double x = SpiderLungerEntity.this.m_20185_();
				double y = SpiderLungerEntity.this.m_20186_();
				double z = SpiderLungerEntity.this.m_20189_();
				Entity entity = SpiderLungerEntity.this;
				Level world = SpiderLungerEntity.this.m_9236_();
				return super.m_8045_() && LooklimRecluseProcedure.execute(entity);
			}
		});
		this.f_21345_.m_25352_(10, new RandomLookAroundGoal(this) {
			@Override
			public boolean m_8036_() {
				double x = SpiderLungerEntity.this.m_20185_();
				double y = SpiderLungerEntity.this.m_20186_();
				double z = SpiderLungerEntity.this.m_20189_();
				Entity entity = SpiderLungerEntity.this;
				Level world = SpiderLungerEntity.this.m_9236_();
				return super.m_8036_() && LooklimRecluseProcedure.execute(entity);
			}

			@Override
			public boolean m_8045_() {
				double x = SpiderLungerEntity.this.m_20185_();
				double y = SpiderLungerEntity.this.m_20186_();
				double z = SpiderLungerEntity.this.m_20189_();
				Entity entity = SpiderLungerEntity.this;
				Level world = SpiderLungerEntity.this.m_9236_();
				return super.m_8045_() && LooklimRecluseProcedure.execute(entity);
			}
		});
		this.f_21345_.m_25352_(11, new FloatGoal(this));
	}

	@Override
	public MobType m_6336_() {
		return MobType.f_21642_;
	}

	/**
	 * Shifts the superclass value down by 0.58.
	 */
	@Override
	public double m_6048_() {
		return super.m_6048_() + -0.58;
	}

	/**
	 * Each sound is looked up by id in the Forge sound registry on every call; the hurt and death
	 * ids carry no namespace, so they resolve in the default one.
	 */
	@Override
	public SoundEvent m_7515_() {
		return (net.minecraft.sounds.SoundEvent) ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("lanvirel:creepy_arthropod"));
	}

	@Override
	public SoundEvent m_7975_(DamageSource ds) {
		return (net.minecraft.sounds.SoundEvent) ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.spider.hurt"));
	}

	@Override
	public SoundEvent m_5592_() {
		return (net.minecraft.sounds.SoundEvent) ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.spider.death"));
	}

	/**
	 * The hurt procedure runs before any check, so it fires even for damage this method then
	 * rejects. Damage whose m_7640_ is a thrown potion or an area effect cloud, or whose type
	 * matches any of the four listed DamageTypes, returns false without reaching super.
	 */
	@Override
	public boolean m_6469_(DamageSource damagesource, float amount) {
		SpiderLungerEntityIsHurtProcedure.execute(this);
		if ((damagesource.m_7640_()instanceof ThrownPotion) || (damagesource.m_7640_()instanceof AreaEffectCloud)) {
			return false;
		}
		if (damagesource.m_276093_(DamageTypes.f_268671_)) {
			return false;
		}
		if (damagesource.m_276093_(DamageTypes.f_268585_)) {
			return false;
		}
		if (damagesource.m_276093_(DamageTypes.f_268493_)) {
			return false;
		}
		if (damagesource.m_276093_(DamageTypes.f_268641_)) {
			return false;
		}
		return super.m_6469_(damagesource, amount);
	}

	/**
	 * The procedure runs after super's spawn setup, and the group data is returned as super
	 * produced it.
	 */
	@Override
	public SpawnGroupData m_6518_(ServerLevelAccessor world, DifficultyInstance difficulty, MobSpawnType reason, @Nullable SpawnGroupData livingdata, @Nullable CompoundTag tag) {
		SpawnGroupData retval = super.m_6518_(world, difficulty, reason, livingdata, tag);
		SpiderLungerOnInitialEntitySpawnProcedure.execute(world, this);
		return retval;
	}

	/**
	 * Keys written here must match those read in m_7378_; GeckoRendererTamingFeeds keeps taming
	 * progress across saves.
	 */
	@Override
	public void m_7380_(CompoundTag compound) {
		super.m_7380_(compound);
		compound.m_128405_("GeckoRendererTamingFeeds", this.ultimateTamingFeeds);

		compound.m_128359_("Texture", this.getTexture());
		compound.m_128405_("Datalunge_time", this.f_19804_.m_135370_(DATA_lunge_time));
		compound.m_128405_("Dataattack_trigger_time", this.f_19804_.m_135370_(DATA_attack_trigger_time));
		compound.m_128379_("Datafollow", this.f_19804_.m_135370_(DATA_follow));
		compound.m_128359_("AnimationProcedure", this.f_19804_.m_135370_(ANIMATION));
	}

	@Override
	public void m_7378_(CompoundTag compound) {
		super.m_7378_(compound);
		// Clamped to 0..5 to match ultimateTamingFeed's range: a saved 9 loads as 5, a negative
		// value as 0.
		this.ultimateTamingFeeds = Math.max(0, Math.min(5, compound.m_128451_("GeckoRendererTamingFeeds")));
		// Each value is restored only when its key exists; otherwise the default from m_8097_
		// stays.
		if (compound.m_128441_("Texture"))
			this.setTexture(compound.m_128461_("Texture"));
		if (compound.m_128441_("AnimationProcedure"))
			this.f_19804_.m_135381_(ANIMATION, compound.m_128461_("AnimationProcedure"));
		if (compound.m_128441_("Datalunge_time"))
			this.f_19804_.m_135381_(DATA_lunge_time, compound.m_128451_("Datalunge_time"));
		if (compound.m_128441_("Dataattack_trigger_time"))
			this.f_19804_.m_135381_(DATA_attack_trigger_time, compound.m_128451_("Dataattack_trigger_time"));
		if (compound.m_128441_("Datafollow"))
			this.f_19804_.m_135381_(DATA_follow, compound.m_128471_("Datafollow"));
	}

	/**
	 * The result starts as m_19078_ of the m_5776_ flag and is replaced per branch; spawn eggs
	 * always defer to super. Every branch ends by calling m_20329_ on the player with this entity
	 * before returning.
	 */
	@Override
	public InteractionResult m_6071_(Player sourceentity, InteractionHand hand) {
		ItemStack itemstack = sourceentity.m_21120_(hand);
		InteractionResult retval = InteractionResult.m_19078_(this.m_9236_().m_5776_());
		Item item = itemstack.m_41720_();
		if (itemstack.m_41720_()instanceof SpawnEggItem) {
			retval = super.m_6071_(sourceentity, hand);
		} else if (this.m_9236_().m_5776_()) {
			// Here nothing changes; the result only mirrors the other branch: the owner of an
			// entity for which m_21824_ holds, or anyone holding food, gets the m_19078_ result,
			// anyone else gets PASS.
			retval = (this.m_21824_() && this.m_21830_(sourceentity) || (this.m_6898_(itemstack)) ? InteractionResult.m_19078_(this.m_9236_().m_5776_()) : InteractionResult.PASS);
		} else {
			// Once m_21824_ is true, only a player for whom m_21830_ holds gets a response; anyone
			// else leaves retval at its initial value.
			if (this.m_21824_()) {
				if (this.m_21830_(sourceentity)) {
					// Food heals only while m_21223_ is below m_21233_. An item for which m_41472_
					// holds heals by the m_38744_ value of its m_41473_ data, and other food heals
					// a flat 4; both are used up through m_142075_.
					if (item.m_41472_() && this.m_6898_(itemstack) && this.m_21223_() < this.m_21233_()) {
						this.m_142075_(sourceentity, hand, itemstack);
						this.m_5634_(item.m_41473_().m_38744_());
						retval = InteractionResult.m_19078_(this.m_9236_().m_5776_());
					} else if ((this.m_6898_(itemstack)) && this.m_21223_() < this.m_21233_()) {
						this.m_142075_(sourceentity, hand, itemstack);
						this.m_5634_(4);
						retval = InteractionResult.m_19078_(this.m_9236_().m_5776_());
					} else {
						// The owner with a non-food item, or with food at full health, falls back
						// to the superclass interaction.
						retval = super.m_6071_(sourceentity, hand);
					}
				}
			} else if (this.m_6898_(itemstack)) {
				// Untamed: each food item is used up and counts as one feed through
				// ultimateTamingFeed.
				this.m_142075_(sourceentity, hand, itemstack);
				// Taming happens on the fifth counted feed unless Forge's onAnimalTame returns
				// true, which cancels it. Feeds one to four broadcast entity event 6 and the fifth
				// broadcasts 7. The counter stays at 5, so after a cancelled fifth feed the next
				// food item tries again; m_21530_ runs either way.
				if (this.ultimateTamingFeed() && !ForgeEventFactory.onAnimalTame(this, sourceentity)) {
					this.m_21828_(sourceentity);
					this.m_9236_().m_7605_(this, (byte) 7);
				} else {
					this.m_9236_().m_7605_(this, (byte) 6);
				}
				this.m_21530_();
				retval = InteractionResult.m_19078_(this.m_9236_().m_5776_());
			} else {
				// Non-food items go to super, and m_21530_ runs only when that returns SUCCESS or
				// CONSUME.
				retval = super.m_6071_(sourceentity, hand);
				if (retval == InteractionResult.SUCCESS || retval == InteractionResult.CONSUME)
					this.m_21530_();
			}
		}

		sourceentity.m_20329_(this);
		return retval;
	}

	/**
	 * Invalid targets are cleared before super, so super's tick never starts with a target that
	 * check would drop. The animation sync runs after super where m_5776_ is true, then the tick
	 * procedure runs regardless of m_5776_, followed by m_6210_.
	 */
	@Override
	public void m_6075_() {
		if (!this.m_9236_().m_5776_())
			this.clearInvalidAttackTarget();
		super.m_6075_();
		if (this.m_9236_().m_5776_()) {
			this.applyPortableControllerAnimations();
			this.applyPortableBuiltinAnimation();
		}
		SpiderLungerOnEntityTickUpdateProcedure.execute(this.m_9236_(), this.m_20185_(), this.m_20186_(), this.m_20189_(), this);
		this.m_6210_();
	}

	/**
	 * Scaling by 1 leaves the superclass dimensions unchanged for every pose.
	 */
	@Override
	public EntityDimensions m_6972_(Pose pose) {
		return super.m_6972_(pose).m_20388_(1f);
	}

	/**
	 * Offspring are a new SPIDER_LUNGER passed through m_6518_ with BREEDING, so the initial-spawn
	 * procedure runs for them too.
	 */
	public AgeableMob m_142606_(ServerLevel serverWorld, AgeableMob ageable) {
		SpiderLungerEntity retval = LanvirelModEntities.SPIDER_LUNGER.get().m_20615_(serverWorld);
		retval.m_6518_(serverWorld, serverWorld.m_6436_(retval.m_20183_()), MobSpawnType.BREEDING, null, null);
		return retval;
	}

	/**
	 * Only the GREEN_GOLD_SCARAB item counts. This check decides healing, taming feeds and the
	 * predicted result in m_6071_.
	 */
	@Override
	public boolean m_6898_(ItemStack stack) {
		List<Item> foods;
		foods = List.of((LanvirelModItems.GREEN_GOLD_SCARAB.get())).stream().toList();
		return foods.contains(stack.m_41720_());
	}

	/**
	 * Returns the passenger from m_146895_ when it is a Player; any other passenger, or none,
	 * falls back to super. isStationaryTurning and movementPredicate use this to detect a player
	 * rider.
	 */
	@Override
	public LivingEntity m_6688_() {
		Entity entity = this.m_146895_();
		return entity instanceof Player player ? player : super.m_6688_();
	}

	/**
	 * After super, takes the player's yaw and half its pitch, then copies that yaw into f_19859_,
	 * f_20883_ and f_20885_ so these fields all agree with the new yaw.
	 */
	@Override
	protected void m_274498_(Player entity, Vec3 dir) {
		super.m_274498_(entity, dir);
		this.m_19915_(entity.m_146908_(), entity.m_146909_() * 0.5f);
		f_19859_ = this.m_146908_();
		f_20883_ = this.m_146908_();
		f_20885_ = f_19859_;
	}

	/**
	 * Input comes from the player's f_20900_ and f_20902_ fields, with a zero vertical part.
	 */
	protected Vec3 m_274312_(Player entity, Vec3 dir) {
		return new Vec3(entity.f_20900_, 0, entity.f_20902_);
	}

	/**
	 * Reads the same f_22279_ attribute that createAttributes sets to 0.28.
	 */
	protected float m_245547_(Player entity) {
		return (float) this.m_21133_(Attributes.f_22279_);
	}

	@Override
	public void m_8107_() {
		super.m_8107_();
		this.m_21203_();
	}

	/**
	 * Spawn placement is ON_GROUND on the MOTION_BLOCKING_NO_LEAVES heightmap, allowed only where
	 * LanvirelSpawnConfigUndergroundProcedure approves the integer block position. It calls get()
	 * on SPIDER_LUNGER, so the type must already be registered.
	 */
	public static void init() {
		SpawnPlacements.m_21754_(LanvirelModEntities.SPIDER_LUNGER.get(), SpawnPlacements.Type.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (entityType, world, reason, pos, random) -> {
			int x = pos.m_123341_();
			int y = pos.m_123342_();
			int z = pos.m_123343_();
			return LanvirelSpawnConfigUndergroundProcedure.execute(world, x, y, z);
		});
	}

	/**
	 * Starts from Mob's base attributes and overrides six of them, for example 150 for f_22276_
	 * and 8 for f_22281_.
	 */
	public static AttributeSupplier.Builder createAttributes() {
		AttributeSupplier.Builder builder = Mob.m_21552_();
		builder = builder.m_22268_(Attributes.f_22279_, 0.28);
		builder = builder.m_22268_(Attributes.f_22276_, 150);
		builder = builder.m_22268_(Attributes.f_22284_, 0);
		builder = builder.m_22268_(Attributes.f_22281_, 8);
		builder = builder.m_22268_(Attributes.f_22277_, 100);
		builder = builder.m_22268_(Attributes.f_22282_, 1);
		return builder;
	}

	/**
	 * Controller that last set the current request through setControllerAnimation; setAnimation
	 * clears it, so a plain request has no owner.
	 */
	private String portableProcedureOwner = "";

	/**
	 * Incremented by setAnimation on every accepted request, so asking for the same name again
	 * still yields a changed synced value that applyPortableBuiltinAnimation can detect.
	 */
	private static final EntityDataAccessor<Integer> PORT_BUILTIN_SEQUENCE =
			SynchedEntityData.m_135353_(SpiderLungerEntity.class, EntityDataSerializers.f_135028_);
	/**
	 * portableBuiltinReceived is the last sequence this instance has applied.
	 * portableBuiltinLastRequest is the f_19797_ value of the latest setAnimation call, with
	 * MIN_VALUE meaning none yet.
	 */
	private int portableBuiltinReceived;
	private int portableBuiltinLastRequest = Integer.MIN_VALUE;
	private boolean ultimateMountedIdle;
	private boolean portableAttackPlaying;

	/**
	 * When the sequence differs from the last one applied, the synced name is copied into
	 * animationprocedure. portablePreviousProcedure is reset, so procedurePredicate restarts the
	 * animation even when the name is unchanged. A request that procedurePredicate already cleared
	 * is not refilled until the sequence changes again.
	 */
	public void applyPortableBuiltinAnimation() {
		int sequence = this.f_19804_.m_135370_(PORT_BUILTIN_SEQUENCE);
		if (sequence != portableBuiltinReceived) {
			portableBuiltinReceived = sequence;
			animationprocedure = this.f_19804_.m_135370_(ANIMATION);
			portablePreviousProcedure = "empty";
		}
	}

	/**
	 * Null, blank and "undefined" all become "empty", which stops the procedure controller.
	 */
	public void setAnimation(String animation) {
		portableProcedureOwner = "";
		if (animation == null || animation.isBlank() || animation.equals("undefined")) animation = "empty";
		// A repeat of the current name within one tick of the previous request is dropped but
		// still refreshes the timestamp. For example, requests at ticks 10, 11 and 12 start the
		// animation once, while a request at 14 after one at 12 restarts it. If procedurePredicate
		// has already reset animationprocedure to "empty", the name no longer matches and the
		// request restarts.
		if (animation.equals(animationprocedure)
				&& portableBuiltinLastRequest != Integer.MIN_VALUE
				&& f_19797_ - portableBuiltinLastRequest <= 1) {
			portableBuiltinLastRequest = f_19797_;
			return;
		}
		portableBuiltinLastRequest = f_19797_;
		animationprocedure = animation;
		portablePreviousProcedure = "empty";
		// Writes the name and bumps the sequence. The local field was set just above, so this
		// instance does not wait for the synced value.
		this.f_19804_.m_135381_(ANIMATION, animation);
		this.f_19804_.m_135381_(PORT_BUILTIN_SEQUENCE, this.f_19804_.m_135370_(PORT_BUILTIN_SEQUENCE) + 1);
	}

	private void applyPortableControllerAnimations() {
	}

	/**
	 * Every controller name takes the single default branch, so all controllers share one request
	 * slot.
	 */
	public void setControllerAnimation(String controller, String animation) {
		if (animation == null || animation.isBlank()) animation = "empty";
		String requestedController = controller == null ? "" : controller;
		switch (requestedController) {
			default -> {
				// A named controller may only clear an animation it started itself
				if ("empty".equals(animation) && !requestedController.isBlank() && !requestedController.equals(portableProcedureOwner)) {
					return;
				}
				// setAnimation clears the owner, so the owner is set afterwards. For example,
				// after "a" starts "bite" and becomes owner, "b" asking for "empty" is ignored,
				// while "a" or a blank name can clear it.
				setAnimation(animation);
				portableProcedureOwner = requestedController;
			}
		}
	}

	/**
	 * Returns the shared animationprocedure for any controller name, null included.
	 */
	public String getControllerAnimation(String controller) {
		String requestedController = controller == null ? "" : controller;
		switch (requestedController) {
			default -> {
				return animationprocedure;
			}
		}
	}

	private static boolean portableFinished(software.bernie.geckolib.core.animation.AnimationController<?> controller) {
		return controller.hasAnimationFinished();
	}

	/**
	 * Stops the controller and forces a reset, so the next animation set on it starts from its
	 * first frame.
	 */
	private static void portableReset(software.bernie.geckolib.core.animation.AnimationController<?> controller) {
		controller.stop();
		controller.forceAnimationReset();
	}

	/**
	 * Maps a mode to a RawAnimation: LOOP loops, HOLD plays and keeps the last frame, DEFAULT
	 * leaves looping to the animation's own setting, and any other text, such as "PLAY_ONCE",
	 * plays once.
	 */
	private void portablePlay(
			software.bernie.geckolib.core.animation.AnimationController<?> controller,
			String name,
			String mode) {
		RawAnimation rawAnimation = switch (mode) {
			case "LOOP" -> RawAnimation.begin().thenLoop(name);
			case "HOLD" -> RawAnimation.begin().thenPlayAndHold(name);
			case "DEFAULT" -> RawAnimation.begin().thenPlay(name);
			default -> RawAnimation.begin().then(name, software.bernie.geckolib.core.animation.Animation.LoopType.PLAY_ONCE);
		};
		controller.setAnimation(rawAnimation);
	}

	/**
	 * Longer bone reset time while idling with a rider.
	 */
	public double getBoneResetTime() {
		// Math.max(24, 12) is 24, the same length movementPredicate uses for the ridden idle
		// transition.
		return ultimateMountedIdle && this.m_20160_() ? Math.max(24, 12) : 1.0D;
	}
	/**
	 * Sets a 12-tick transition, then changes it in some branches. The ridden-idle flag is cleared
	 * first, so only the idle branch can set it. isStationaryTurning is sampled before the early
	 * return, so its per-tick cache keeps advancing while a procedure animation plays. Branches
	 * are tried in order: m_21224_, m_20072_, a player rider turning in place (2-tick transition),
	 * horizontal motion, unridden turning in place, then idle.
	 */
	private PlayState movementPredicate(AnimationState<SpiderLungerEntity> event) {
		event.getController().transitionLength(12);
		ultimateMountedIdle = false;
		boolean ultimateTurningIdle = this.isStationaryTurning();
		// Movement animation yields entirely while a named request is active.
		if (!(this.animationprocedure.equals("empty"))) {
			return PlayState.STOP;
		}
		if (this.m_21224_()) {
			portablePlay(event.getController(), "animation.spider_lunger.death", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		if (this.m_20072_()) {
			portablePlay(event.getController(), "animation.spider_lunger.prowling", "LOOP");
			return PlayState.CONTINUE;
		} else if (this.m_6688_() instanceof Player && ultimateTurningIdle) {
			event.getController().transitionLength(Math.min(2, 12));
			portablePlay(event.getController(), "animation.spider_lunger.prowling", "LOOP");
			return PlayState.CONTINUE;
		} else if (this.ultimateAnimationMoving(event.isMoving())) {
			portablePlay(event.getController(), "animation.spider_lunger.prowling", "LOOP");
			return PlayState.CONTINUE;
		} else if (ultimateTurningIdle) {
			portablePlay(event.getController(), "animation.spider_lunger.prowling", "LOOP");
			return PlayState.CONTINUE;
		} else {
			ultimateMountedIdle = this.m_20160_();
			// An idle entity for which m_20160_ holds blends into idle over 24 ticks, and
			// getBoneResetTime reports 24 in the same state.
			if (ultimateMountedIdle) event.getController().transitionLength(Math.max(24, 12));
			portablePlay(event.getController(), "animation.spider_lunger.idle", "LOOP");
			return PlayState.CONTINUE;
		}
	}

	/**
	 * m_21324_ above zero opens a seven-tick swing window measured in m_46467_ time: a swing seen
	 * at 100 stays open until 107. A playing attack animation runs to its end first. Once it
	 * finishes, the controller resets and, if the window is still open, plays the attack again
	 * from the start.
	 */
	private PlayState attackingPredicate(AnimationState<SpiderLungerEntity> event) {

		if (this.m_21324_(event.getPartialTick()) > 0f && !this.swinging) {
			this.swinging = true;
			this.lastSwing = this.m_9236_().m_46467_();
		}
		if (this.swinging && this.lastSwing + 7L <= this.m_9236_().m_46467_()) {
			this.swinging = false;
		}

		if (portableAttackPlaying) {
			if (!portableFinished(event.getController())) {
				return PlayState.CONTINUE;
			}
			portableAttackPlaying = false;
			portableReset(event.getController());
		}
		if (swinging) {
			portableAttackPlaying = true;
			portableReset(event.getController());
			portablePlay(event.getController(), "animation.spider_lunger.attack", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		return PlayState.STOP;
	}
	/**
	 * Last name procedurePredicate started; "empty" means nothing is playing, and resetting it
	 * elsewhere forces a restart.
	 */
	private String portablePreviousProcedure = "empty";

	/**
	 * A new name resets the controller and plays it in DEFAULT mode. When GeckoLib reports it
	 * finished, the local request goes back to "empty" while the synced ANIMATION value keeps the
	 * old name.
	 */
	private PlayState procedurePredicate(AnimationState<SpiderLungerEntity> event) {
		String requested = animationprocedure;
		if (requested.equals("empty")) {
			portablePreviousProcedure = "empty";
			portableReset(event.getController());
			return PlayState.STOP;
		}
		if (!requested.equals(portablePreviousProcedure)) {
			portableReset(event.getController());
			portablePlay(event.getController(), requested, "DEFAULT");
			portablePreviousProcedure = requested;
			return PlayState.CONTINUE;
		}
		if (portableFinished(event.getController())) {
			animationprocedure = "empty";
			portablePreviousProcedure = "empty";
			portableReset(event.getController());
			return PlayState.STOP;
		}
		return PlayState.CONTINUE;
	}
	/**
	 * Replaces the superclass handling: f_20919_ rises once per call, and the entity is removed
	 * with KILLED when it equals 30, on the thirtieth call.
	 */
	@Override
	protected void m_6153_() {
		++this.f_20919_;
		if (this.f_20919_ == 30) {
			this.m_142687_(Entity.RemovalReason.KILLED);
		}
	}

	/**
	 * Reads the synced request, which can differ from animationprocedure after procedurePredicate
	 * clears the local copy.
	 */
	public String getSyncedAnimation() {
		return this.f_19804_.m_135370_(ANIMATION);
	}

	/**
	 * In preview mode only a preview controller with no transition is added, or none for a static
	 * preview, and the normal controllers are skipped. Otherwise the movement, attacking and
	 * procedure controllers are added with 12-tick transitions, each sending particle keyframes to
	 * spawnKeyframeParticle.
	 */
	@Override
	public void registerControllers(software.bernie.geckolib.core.animation.AnimatableManager.ControllerRegistrar data) {
		if (this.geckoPreviewActive()) {
			if (!this.geckoPreviewStatic())
				data.add(new AnimationController<>(this, "preview", 0, t -> t.setAndContinue(geckoPreviewOneShot
						? RawAnimation.begin().thenPlayAndHold(this.geckoPreviewAnimation)
						: RawAnimation.begin().thenLoop(this.geckoPreviewAnimation))));
			return;
		}
		data.add(new AnimationController<>(this, "movement", 12, this::movementPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new AnimationController<>(this, "attacking", 12, this::attackingPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new AnimationController<>(this, "procedure", 12, this::procedurePredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));

	}

	/**
	 * Static and concurrent, so each unknown effect string is warned about once per run, across
	 * all instances and threads.
	 */
	private static final java.util.Set<String> UNKNOWN_PARTICLE_EFFECTS =
			java.util.concurrent.ConcurrentHashMap.newKeySet();

	/**
	 * An effect string that does not parse gives a null id. Only ids that resolve in f_257034_ to
	 * a SimpleParticleType spawn a particle, with zero velocity, at the entity position raised by
	 * half of m_20206_. Everything else, including particle types that need extra options, falls
	 * to the one-time warning.
	 */
	private void spawnKeyframeParticle(software.bernie.geckolib.core.keyframe.event.ParticleKeyframeEvent<SpiderLungerEntity> event) {
		String effect = event.getKeyframeData().getEffect();
		net.minecraft.resources.ResourceLocation id = net.minecraft.resources.ResourceLocation.m_135820_(effect);
		if (id != null
				&& net.minecraft.core.registries.BuiltInRegistries.f_257034_
						.m_7745_(id) instanceof net.minecraft.core.particles.SimpleParticleType particleType) {
			this.m_9236_().m_7106_(particleType, this.m_20185_(), this.m_20186_() + this.m_20206_() * 0.5D,
					this.m_20189_(), 0.0D, 0.0D, 0.0D);
		} else if (UNKNOWN_PARTICLE_EFFECTS.add(effect)) {
			net.lanvirel.LanvirelMod.LOGGER.warn("Particle keyframe effect \"{}\" in SpiderLunger animations is not a registered particle id, so nothing is spawned", effect);
		}
	}
	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}
	/**
	 * Cache for ultimateSampleVisualYaw: the f_19797_ tick of the last step and the yaw before and
	 * after it, with MIN_VALUE marking an empty cache.
	 */
	private long ultimateVisualYawTick = Long.MIN_VALUE;
	private float ultimateVisualYawPrevious;
	private float ultimateVisualYawCurrent;
	/**
	 * Samples a body yaw that turns at a limited rate per tick, interpolated by
	 * the partial tick. Dead, sleeping or riding entities return the fallback yaw.
	 */
	public float ultimateSampleVisualYaw(float partialTicks, float fallbackBodyYaw) {
		if (!this.m_6084_() || this.m_5803_() || this.m_20159_()) {
			ultimateVisualYawTick = Long.MIN_VALUE;
			return fallbackBodyYaw;
		}
		float target = Float.isFinite(fallbackBodyYaw) ? fallbackBodyYaw : 0F;
		long now = this.f_19797_;
		long elapsed = now - ultimateVisualYawTick;
		float maxTurnPerTick = 180.0F;
		if (!Float.isFinite(maxTurnPerTick) || maxTurnPerTick <= 0F) maxTurnPerTick = 180.0F;
		// An empty cache, or a tick count that went backwards, restarts from the target yaw; a
		// later tick moves the current yaw into previous. elapsed is then 1 either way, so at most
		// one step of turn is applied per new tick, however many ticks passed.
		if (ultimateVisualYawTick == Long.MIN_VALUE || elapsed < 0L) {
			ultimateVisualYawPrevious = Mth.m_14177_(target);
			elapsed = 1L;
		} else if (elapsed > 0L) {
			ultimateVisualYawPrevious = ultimateVisualYawCurrent;
			elapsed = 1L;
		}
		// The step turns from the previous yaw toward f_20883_, or toward the fallback if f_20883_
		// is not finite, by at most 180 / 20 = 9 degrees. For example, previous 0 and f_20883_ 30
		// give current 9, and partialTicks 0.5 then returns 4.5.
		if (ultimateVisualYawTick != now) {
			float effectiveTarget = Float.isFinite(this.f_20883_) ? this.f_20883_ : target;
			float maxDelta = maxTurnPerTick / 20.0F * elapsed;
			float delta = Mth.m_14177_(effectiveTarget - ultimateVisualYawPrevious);
			ultimateVisualYawCurrent = Mth.m_14177_(ultimateVisualYawPrevious
					+ Mth.m_14036_(delta, -maxDelta, maxDelta));
			ultimateVisualYawTick = now;
		}
		if (!Float.isFinite(partialTicks)) partialTicks = 0F;
		// partialTicks is limited to 0..1 and a non-finite value counts as 0, so the result lies
		// between the previous and current step.
		return Mth.m_14177_(ultimateVisualYawPrevious
				+ Mth.m_14177_(ultimateVisualYawCurrent - ultimateVisualYawPrevious)
				* Mth.m_14036_(partialTicks, 0F, 1F));
	}
	/**
	 * Per-tick cache for isStationaryTurning: the sample time, yaw and horizontal position, a
	 * countdown that keeps turning active for a few ticks after the yaw stops changing, the last
	 * rider id (-1 for none), and the cached answer.
	 */
	private long ultimateTurningTick = Long.MIN_VALUE;
	private float ultimateTurningYaw;
	private double ultimateTurningX;
	private double ultimateTurningZ;
	private int ultimateTurningHold;
	private int ultimateTurningRiderId = -1;
	private boolean ultimateTurningActive;
	/**
	 * Feeds counted toward taming, from 0 to 5, saved under GeckoRendererTamingFeeds.
	 */
	private int ultimateTamingFeeds;
	/**
	 * Tracks consecutive clearInvalidAttackTarget checks that found the same target with m_21224_
	 * true.
	 */
	private LivingEntity lastDeadAttackTarget;
	private int deadAttackTargetTicks;
	// Detects turning in place; evaluated once per game tick and cached.
	private boolean isStationaryTurning() {
		long now = this.m_9236_().m_46467_();
		if (ultimateTurningTick != now) {
			float renderedYaw = this.f_20883_;
			// Sampling the smoothed yaw here also advances ultimateSampleVisualYaw's cache; with a
			// player rider, the rider's yaw is compared instead.
			renderedYaw = this.ultimateSampleVisualYaw(1.0F, this.f_20883_);
			Entity rider = this.m_6688_();
			int riderId = rider instanceof Player player ? player.m_19879_() : -1;
			if (riderId != -1) renderedYaw = rider.m_146908_();
			boolean sameRider = riderId == ultimateTurningRiderId;
			ultimateTurningRiderId = riderId;
			// Without a rider, the entity counts as stationary only if exactly one tick passed and
			// it drifted less than 0.01 horizontally (1.0E-4 squared). A changed rider id,
			// including a rider leaving, forces false for that sample.
			long elapsed = ultimateTurningTick == Long.MIN_VALUE ? 0L : now - ultimateTurningTick;
			double dx = this.m_20185_() - ultimateTurningX;
			double dz = this.m_20189_() - ultimateTurningZ;
			boolean stationary = elapsed == 1L && dx * dx + dz * dz < 1.0E-4D;
			// With a rider, samples up to four ticks apart still count if the drift stays small
			if (riderId != -1) {
				// The allowance grows with the square of the gap: a two-tick gap allows squared
				// drift below 1.6E-3, a drift of 0.04.
				stationary = sameRider && elapsed >= 1L && elapsed <= 4L
						&& dx * dx + dz * dz < 1.0E-4D * 4.0D * elapsed * elapsed;
			} else if (!sameRider) {
				stationary = false;
			}
			// Also needs m_20096_ and m_6084_ true and m_5803_ and m_20159_ false.
			boolean eligible = stationary && this.m_20096_() && this.m_6084_()
					&& !this.m_5803_() && !this.m_20159_();
			float deltaDegrees = Math.abs(Mth.m_14177_(renderedYaw - ultimateTurningYaw));
			// A yaw change of 0.5 degrees or more refills the countdown to 5 with a rider or 3
			// without; smaller changes count it down. For example, an unridden entity that turns
			// once stays turning for that tick and the next two, then drops back to idle.
			if (!eligible || !Float.isFinite(renderedYaw)) {
				ultimateTurningHold = 0;
			} else if (deltaDegrees >= 0.5F) {
				ultimateTurningHold = riderId != -1 ? 5 : 3;
			} else if (ultimateTurningHold > 0) {
				--ultimateTurningHold;
			}
			ultimateTurningActive = eligible && ultimateTurningHold > 0;
			ultimateTurningTick = now;
			ultimateTurningYaw = renderedYaw;
			ultimateTurningX = this.m_20185_();
			ultimateTurningZ = this.m_20189_();
		}
		return ultimateTurningActive;
	}
	/**
	 * Counts one feed, stopping at 5, and reports whether five have been reached; once at 5, every
	 * later call returns true.
	 */
	private boolean ultimateTamingFeed() {
		if (ultimateTamingFeeds < 5) ++ultimateTamingFeeds;
		return ultimateTamingFeeds >= 5;
	}
	/**
	 * True only when m_21824_ holds, the owner id is non-null, and the target either has that id
	 * or is an OwnableEntity whose m_21805_ equals it; pets of other owners are not covered.
	 */
	private boolean isProtectedPetTarget(Entity target) {
		if (!(this.m_21824_() && target != null)) return false;
		UUID ownerId = this.m_21805_();
		if (ownerId == null) return false;
		if (ownerId.equals(target.m_20148_())) return true;
		return target instanceof OwnableEntity ownable && ownerId.equals(ownable.m_21805_());
	}
	/**
	 * The three overrides below apply that check: m_6779_ and m_7327_ return false for a protected
	 * target, and m_6710_ passes null instead of it.
	 */
	@Override
	public boolean m_6779_(LivingEntity target) {
		return !this.isProtectedPetTarget(target) && super.m_6779_(target);
	}
	@Override
	public void m_6710_(@Nullable LivingEntity target) {
		super.m_6710_(this.isProtectedPetTarget(target) ? null : target);
	}
	@Override
	public boolean m_7327_(Entity target) {
		return !this.isProtectedPetTarget(target) && super.m_7327_(target);
	}
	/**
	 * A Player target for which m_7500_ or m_5833_ holds is dropped at once. A target with
	 * m_21224_ true is dropped on the third consecutive check against the same entity. Switching
	 * to another such target restarts the count, and a live or absent target resets it.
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
			if (target != this.lastDeadAttackTarget) {
				this.lastDeadAttackTarget = target;
				this.deadAttackTargetTicks = 0;
			}
			if (this.deadAttackTargetTicks < 3) ++this.deadAttackTargetTicks;
			if (this.deadAttackTargetTicks >= 3) this.m_6710_(null);
		} else {
			this.lastDeadAttackTarget = null;
			this.deadAttackTargetTicks = 0;
		}
	}

}
