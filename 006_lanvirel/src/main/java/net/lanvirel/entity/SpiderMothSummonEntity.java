/*
 * Defines a rideable, tamable summon whose model is animated by GeckoLib and which carries one
 * extra attack hitbox as a Forge part entity. Server code asks for one-shot clips through
 * setAnimation, which writes the clip name and a bumped sequence number into synced data; each
 * client tick copies them into animationprocedure, where the procedure controller plays the clip
 * and the movement controller stands down until it ends. Damage that lands on the hitbox part goes
 * through ultimateHurtBonus into the entity's own hurt handling, so the same type filters and the
 * 200-point cap apply. Each tick drops invalid targets on the server, handles the rider's jump
 * key, runs the superclass tick, applies synced animation on clients, then runs the tick
 * procedure.
 */
package net.lanvirel.entity;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.lanvirel.LanvirelMod;
import net.lanvirel.client.renderer.EntityTint;
import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.mixin.RiderJumpInputAccessor;
import net.lanvirel.procedures.SpiderMothSummonEntityIsHurtProcedure;
import net.lanvirel.procedures.SpiderMothSummonOnEntityTickUpdateProcedure;
import net.lanvirel.procedures.SpiderMothSummonOnInitialEntitySpawnProcedure;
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
import net.minecraft.world.entity.ai.goal.BreathAirGoal;
import net.minecraft.world.entity.ai.goal.ClimbOnTopOfPowderSnowGoal;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.MoveBackToVillageGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.RandomSwimmingGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.OwnerHurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.OwnerHurtTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.WebBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.PartEntity;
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

/**
 * Combines vanilla taming and riding with GeckoLib animation, a preview mode, and one bonus hitbox
 * part. Movement, attack and procedure animation all share the animationprocedure field and the
 * synced ANIMATION and PORT_BUILTIN_SEQUENCE values.
 */
public class SpiderMothSummonEntity extends TamableAnimal implements GeckoPreviewEntity, GeoEntity, AttackboxDimensions, IdleAnimationAccess {
	@Override public String geckoIdleAnimationName() { return "animation.spider_moth_dweller.staring"; }
	/**
	 * Chooses between hold-on-last-frame and looping for the preview controller built in
	 * registerControllers.
	 */
	private boolean geckoPreviewOneShot;
	@Override public void geckoSetPreviewOneShot(boolean once) { this.geckoPreviewOneShot = once; }
	/**
	 * null means preview is off, an empty string means a static preview with no controller, and
	 * any other value names the clip to preview.
	 */
	private String geckoPreviewAnimation = null;
	private float geckoPreviewScale = 1.0F;
	@Override public void geckoSetPreviewScale(float scale) { this.geckoPreviewScale = scale; }
	public float geckoPreviewScale() { return this.geckoPreviewScale; }
	/**
	 * A null argument becomes an empty string, so any call turns preview on; a null request gives
	 * a static preview.
	 */
	@Override public void geckoPreviewConfigure(String animation) { this.geckoPreviewAnimation = animation == null ? "" : animation; }
	@Override public boolean geckoPreviewActive() { return this.geckoPreviewAnimation != null; }
	@Override public boolean geckoPreviewStatic() { return "".equals(this.geckoPreviewAnimation); }
	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.m_135353_(SpiderMothSummonEntity.class, EntityDataSerializers.f_135035_);
	/**
	 * Name of the last requested procedure clip, synced to clients; it is also what gets saved
	 * under "AnimationProcedure".
	 */
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.m_135353_(SpiderMothSummonEntity.class, EntityDataSerializers.f_135030_);
	/**
	 * Texture key synced to clients and saved under "Texture"; it starts as "horrormothfixed".
	 */
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.m_135353_(SpiderMothSummonEntity.class, EntityDataSerializers.f_135030_);
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	/**
	 * Latched for seven game ticks after a swing is first seen, so the stab clip can start even if
	 * the swing value drops back to zero sooner.
	 */
	private boolean swinging;
	private boolean lastloop;
	/**
	 * World game time at which the current swing was first seen by attackingPredicate.
	 */
	private long lastSwing;
	/**
	 * Clip that the procedure controller should play on this side; "empty" means none, and the
	 * movement controller stops while any other value is set.
	 */
	public String animationprocedure = "empty";
	private String procedureControllerRequester = "";
	/**
	 * Judges motion from the per-axis change between the current and previous coordinates,
	 * horizontally only, because climbing is passed as false; the reported flag does not change
	 * the result.
	 */
	private boolean ultimateAnimationMoving(boolean reported) { return ultimateActualMotion(reported, this.m_20185_() - this.f_19854_, this.m_20186_() - this.f_19855_, this.m_20189_() - this.f_19856_, false); }

	/**
	 * Motion counts only when the squared distance is above 1.0E-6, that is, more than 0.001
	 * blocks. For example dx = dz = 0.0005 gives 5.0E-7 and counts as still, while dx = 0.002
	 * gives 4.0E-6 and counts as moving. Any non-finite delta counts as still, and dy is added
	 * only when climbing is true.
	 */
	private static boolean ultimateActualMotion(boolean reported, double dx, double dy, double dz, boolean climbing) {
		double distanceSquared = dx * dx + dz * dz + (climbing ? dy * dy : 0.0D);
		return Double.isFinite(dx) && Double.isFinite(dy) && Double.isFinite(dz) && distanceSquared > 1.0E-6D;
	}

	/**
	 * Client-side construction from a spawn message ignores the message contents and builds the
	 * registered type.
	 */
	public SpiderMothSummonEntity(PlayMessages.SpawnEntity packet, Level world) {
		this(LanvirelModEntities.SPIDER_MOTH_SUMMON.get(), world);
	}

	public SpiderMothSummonEntity(EntityType<SpiderMothSummonEntity> type, Level world) {
		super(type, world);
			// Takes a block of consecutive ids from the shared counter: one for the entity and one
			// for each part. The overridden m_20234_ then gives the parts id + 1 onward. With the
			// counter at 41 and one part, getAndAdd(2) returns 41, the entity takes 42, the part
			// takes 43, and the counter is left at 43.
			m_20234_(this.f_19843_.getAndAdd(this.bonusAttackHitboxes.length + 1) + 1);
		// Parts are positioned from the finished constructor state, because the field initializer
		// that creates them has now run.
		this.updateBonusAttackHitboxPosition();
		for (BonusAttackHitbox part : this.bonusAttackHitboxes) part.m_146867_();
		// Sentinel meaning no visual yaw has been sampled yet; the first ultimateSampleVisualYaw
		// call seeds itself from its baseline.
		this.ultimateVisualYawTick = Long.MIN_VALUE;
		this.f_21364_ = 0;
		m_21557_(false);
		this.m_274367_(0.6F);
		this.m_21530_();
	}

	@Override protected void m_8097_() {
		super.m_8097_();
		// The sequence starts at 0, the same as portableBuiltinReceived, so a freshly spawned
		// client entity does not replay an old request until setAnimation bumps the number.
		this.f_19804_.m_135372_(PORT_BUILTIN_SEQUENCE, 0);
		this.f_19804_.m_135372_(SHOOT, false);
		// "undefined" is treated as "empty" by setAnimation, so a restored or default value of
		// this kind means no procedure clip.
		this.f_19804_.m_135372_(ANIMATION, "undefined");
		this.f_19804_.m_135372_(TEXTURE, "horrormothfixed");
	}

	/**
	 * Writes the synced value, so clients see the change and m_7380_ saves it.
	 */
	public void setTexture(String texture) { this.f_19804_.m_135381_(TEXTURE, texture); }
	public String getTexture() { return this.f_19804_.m_135370_(TEXTURE); }
	/**
	 * Uses Forge's spawning packet, which lets clients build the entity through the PlayMessages
	 * constructor.
	 */
	public Packet<ClientGamePacketListener> m_5654_() { return NetworkHooks.getEntitySpawningPacket(this); }

	/**
	 * Owner-defence and retaliation goals go in one selector, and following, fighting and
	 * wandering goals go in the other. Lower numbers have higher priority where goals conflict.
	 * Many goals repeat a procedure check in both their start and continue tests, so a running
	 * goal stops as soon as that check turns false.
	 */
	@Override protected void m_8099_() {
		super.m_8099_();
		// Defends the owner only while CheckOwnedProcedure agrees; because the check sits in both
		// tests, an active defence is dropped mid-chase.
		this.f_21346_.m_25352_(1, new OwnerHurtByTargetGoal(this) {
			@Override public boolean m_8036_() {
				double x = SpiderMothSummonEntity.this.m_20185_();
				double y = SpiderMothSummonEntity.this.m_20186_();
				double z = SpiderMothSummonEntity.this.m_20189_();
				Entity entity = SpiderMothSummonEntity.this;
				Level world = SpiderMothSummonEntity.this.m_9236_();
				return super.m_8036_() && net.lanvirel.procedures.CheckOwnedProcedure.execute(entity);
			}

			@Override public boolean m_8045_() {
				double x = SpiderMothSummonEntity.this.m_20185_();
				double y = SpiderMothSummonEntity.this.m_20186_();
				double z = SpiderMothSummonEntity.this.m_20189_();
				Entity entity = SpiderMothSummonEntity.this;
				Level world = SpiderMothSummonEntity.this.m_9236_();
				return super.m_8045_() && net.lanvirel.procedures.CheckOwnedProcedure.execute(entity);
			}
		});
		this.f_21346_.m_25352_(2, new OwnerHurtTargetGoal(this) {
			@Override public boolean m_8036_() {
				double x = SpiderMothSummonEntity.this.m_20185_();
				double y = SpiderMothSummonEntity.this.m_20186_();
				double z = SpiderMothSummonEntity.this.m_20189_();
				Entity entity = SpiderMothSummonEntity.this;
				Level world = SpiderMothSummonEntity.this.m_9236_();
				return super.m_8036_() && net.lanvirel.procedures.CheckOwnedProcedure.execute(entity);
			}

			@Override public boolean m_8045_() {
				double x = SpiderMothSummonEntity.this.m_20185_();
				double y = SpiderMothSummonEntity.this.m_20186_();
				double z = SpiderMothSummonEntity.this.m_20189_();
				Entity entity = SpiderMothSummonEntity.this;
				Level world = SpiderMothSummonEntity.this.m_9236_();
				return super.m_8045_() && net.lanvirel.procedures.CheckOwnedProcedure.execute(entity);
			}
		});
		// Placed ahead of the melee goal, so staying near the owner wins when both want control.
		this.f_21345_.m_25352_(3, new net.lanvirel.entity.ai.SpacedFollowOwnerGoal(this, 2.0, 20.0, 30.0, true, 40.0, 20.0));
		this.f_21345_.m_25352_(4, new MeleeAttackGoal(this, 2.0, true) {
			// 5.76 is 2.4 squared, so the bite lands within 2.4 blocks whatever the target's
			// width.
			@Override protected double m_6639_(LivingEntity entity) {
				double reachSq = 5.76;
				return reachSq;
			}
		});
		this.f_21345_.m_25352_(5, new MoveBackToVillageGoal(this, 0.6, false));
		// Watches players up to 127 blocks away.
		this.f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, (float) ((int) 127)));
		this.f_21345_.m_25352_(7, new RandomSwimmingGoal(this, 2.0, 40));
		this.f_21345_.m_25352_(8, new FloatGoal(this));
		// Retaliation runs only while CheckOwnRideProcedure allows it, and it is re-checked every
		// tick while active.
		this.f_21346_.m_25352_(9, (new HurtByTargetGoal(this) {
			@Override public boolean m_8036_() {
				double x = SpiderMothSummonEntity.this.m_20185_();
				double y = SpiderMothSummonEntity.this.m_20186_();
				double z = SpiderMothSummonEntity.this.m_20189_();
				Entity entity = SpiderMothSummonEntity.this;
				Level world = SpiderMothSummonEntity.this.m_9236_();
				return super.m_8036_() && net.lanvirel.procedures.CheckOwnRideProcedure.execute(entity);
			}

			@Override public boolean m_8045_() {
				double x = SpiderMothSummonEntity.this.m_20185_();
				double y = SpiderMothSummonEntity.this.m_20186_();
				double z = SpiderMothSummonEntity.this.m_20189_();
				Entity entity = SpiderMothSummonEntity.this;
				Level world = SpiderMothSummonEntity.this.m_9236_();
				return super.m_8045_() && net.lanvirel.procedures.CheckOwnRideProcedure.execute(entity);
			}
		}).m_26044_(new Class[]{}));
		this.f_21345_.m_25352_(10, new ClimbOnTopOfPowderSnowGoal(this, this.m_9236_()));
		// Air seeking and the random stroll below are limited to when OnGroundReturnProcedure
		// returns true.
		this.f_21345_.m_25352_(11, new BreathAirGoal(this) {
			@Override public boolean m_8036_() {
				double x = SpiderMothSummonEntity.this.m_20185_();
				double y = SpiderMothSummonEntity.this.m_20186_();
				double z = SpiderMothSummonEntity.this.m_20189_();
				Entity entity = SpiderMothSummonEntity.this;
				Level world = SpiderMothSummonEntity.this.m_9236_();
				return super.m_8036_() && net.lanvirel.procedures.OnGroundReturnProcedure.execute(entity);
			}

			@Override public boolean m_8045_() {
				double x = SpiderMothSummonEntity.this.m_20185_();
				double y = SpiderMothSummonEntity.this.m_20186_();
				double z = SpiderMothSummonEntity.this.m_20189_();
				Entity entity = SpiderMothSummonEntity.this;
				Level world = SpiderMothSummonEntity.this.m_9236_();
				return super.m_8045_() && net.lanvirel.procedures.OnGroundReturnProcedure.execute(entity);
			}
		});
		this.f_21345_.m_25352_(12, new RandomStrollGoal(this, 0.5) {
			@Override public boolean m_8036_() {
				double x = SpiderMothSummonEntity.this.m_20185_();
				double y = SpiderMothSummonEntity.this.m_20186_();
				double z = SpiderMothSummonEntity.this.m_20189_();
				Entity entity = SpiderMothSummonEntity.this;
				Level world = SpiderMothSummonEntity.this.m_9236_();
				return super.m_8036_() && net.lanvirel.procedures.OnGroundReturnProcedure.execute(entity);
			}

			@Override public boolean m_8045_() {
				double x = SpiderMothSummonEntity.this.m_20185_();
				double y = SpiderMothSummonEntity.this.m_20186_();
				double z = SpiderMothSummonEntity.this.m_20189_();
				Entity entity = SpiderMothSummonEntity.this;
				Level world = SpiderMothSummonEntity.this.m_9236_();
				return super.m_8045_() && net.lanvirel.procedures.OnGroundReturnProcedure.execute(entity);
			}
		});
	}

	@Override public MobType m_6336_() { return MobType.f_21642_; }
	/**
	 * Returns false for any distance to the nearest player.
	 */
	@Override public boolean m_6785_(double distanceToClosestPlayer) { return false; }
	@Override public double m_6048_() { return super.m_6048_() + 1.0; }
	/**
	 * Each footstep looks up the stone-break sound by id and plays it at volume 0.15.
	 */
	@Override public void m_7355_(BlockPos pos, BlockState blockIn) { this.m_5496_(ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("block.stone.break")), 0.15F, 1); }
	@Override public SoundEvent m_7975_(DamageSource ds) { return ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.generic.hurt")); }
	@Override public SoundEvent m_5592_() { return ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.wither.death")); }

	/**
	 * The hurt procedure runs on every call, even for damage rejected just after. Then thrown
	 * potions, area effect clouds, and nine listed damage types are refused with false before the
	 * superclass can apply anything. Hits forwarded from the bonus part pass through this same
	 * filter.
	 */
	@Override public boolean m_6469_(DamageSource source, float amount) {
		SpiderMothSummonEntityIsHurtProcedure.execute(m_9236_(), m_20185_(), m_20186_(), m_20189_());

		if (source.m_276093_(DamageTypes.f_268631_)) { return false; }

		if (source.m_7640_() instanceof ThrownPotion || source.m_7640_() instanceof AreaEffectCloud) { return false; }

		if (source.m_276093_(DamageTypes.f_268671_)) { return false; }

		if (source.m_276093_(DamageTypes.f_268585_)) { return false; }

		if (source.m_276093_(DamageTypes.f_268722_)) { return false; }

		if (source.m_276093_(DamageTypes.f_268450_)) { return false; }

		if (source.m_276093_(DamageTypes.f_268565_)) { return false; }

		if (source.m_276093_(DamageTypes.f_268482_)) { return false; }

		if (source.m_276093_(DamageTypes.f_268493_)) { return false; }

		if (source.m_276093_(DamageTypes.f_268641_)) { return false; }

		return super.m_6469_(source, amount);
	}

	@Override public SpawnGroupData m_6518_(ServerLevelAccessor world, DifficultyInstance difficulty, MobSpawnType reason, @Nullable SpawnGroupData livingdata, @Nullable CompoundTag tag) {
		SpawnGroupData retval = super.m_6518_(world, difficulty, reason, livingdata, tag);
		// Runs after the superclass setup, so the procedure sees the entity fully initialised.
		// Bred offspring also reach it through m_142606_.
		SpiderMothSummonOnInitialEntitySpawnProcedure.execute(world, this.m_20185_(), this.m_20186_(), this.m_20189_(), this);
		return retval;
	}

	@Override public void m_7380_(CompoundTag compound) {
		super.m_7380_(compound);
		compound.m_128359_("Texture", getTexture());
		// Saves the synced name, not animationprocedure, so a clip the client has already finished
		// may still be stored.
		compound.m_128359_("AnimationProcedure", this.f_19804_.m_135370_(ANIMATION));
	}

	@Override public void m_7378_(CompoundTag compound) {
		super.m_7378_(compound);
		// Each key is applied only if present; a tag without it keeps the default from m_8097_.
		if (compound.m_128441_("Texture")) setTexture(compound.m_128461_("Texture"));
		if (compound.m_128441_("AnimationProcedure")) this.f_19804_.m_135381_(ANIMATION, compound.m_128461_("AnimationProcedure"));
	}

	/**
	 * Spawn eggs always go to the superclass. The client predicts success for an owner of a tame
	 * entity or for a food item, and passes otherwise. On the server an owner heals with food by
	 * its nutrition, or by 4, when below max health. An untamed entity fed food tames on a
	 * one-in-three roll unless the Forge tame event cancels it, sending entity event 7 on success
	 * and 6 on failure. Whatever branch ran, the player is then set riding this entity.
	 */
	@Override public InteractionResult m_6071_(Player sourceentity, InteractionHand hand) {
		ItemStack itemstack = sourceentity.m_21120_(hand);
		InteractionResult retval = InteractionResult.m_19078_(m_9236_().m_5776_());
		Item item = itemstack.m_41720_();
		if (itemstack.m_41720_() instanceof SpawnEggItem) {
			retval = super.m_6071_(sourceentity, hand);
		} else if (m_9236_().m_5776_()) {
			retval = this.m_21824_() && (this.m_21830_(sourceentity)) || this.m_6898_(itemstack) ? InteractionResult.m_19078_(m_9236_().m_5776_()) : InteractionResult.PASS;
		} else {
			if (this.m_21824_()) {
				if (this.m_21830_(sourceentity)) {
					if (item.m_41472_() && this.m_6898_(itemstack) && this.m_21223_() < this.m_21233_()) {
						this.m_142075_(sourceentity, hand, itemstack);
						this.m_5634_(item.m_41473_().m_38744_());

						retval = InteractionResult.m_19078_(m_9236_().m_5776_());
					}

					else if (this.m_6898_(itemstack) && this.m_21223_() < this.m_21233_()) {
						this.m_142075_(sourceentity, hand, itemstack);
						this.m_5634_(4);
						retval = InteractionResult.m_19078_(m_9236_().m_5776_());
					}

					else {
						retval = super.m_6071_(sourceentity, hand);
					}
				}
			}

			else if (this.m_6898_(itemstack)) {
				this.m_142075_(sourceentity, hand, itemstack);
				// ForgeEventFactory.onAnimalTame returns true when the event is cancelled, so
				// taming needs a roll of 0 and an event that is not cancelled.
				if (this.f_19796_.m_188503_(3) == 0 && !ForgeEventFactory.onAnimalTame(this, sourceentity)) {
					this.m_21828_(sourceentity);
					this.m_9236_().m_7605_(this, (byte) 7);
				}

				else {
					this.m_9236_().m_7605_(this, (byte) 6);
				}

				this.m_21530_();
				retval = InteractionResult.m_19078_(m_9236_().m_5776_());
			} else {
				retval = super.m_6071_(sourceentity, hand);
				if (retval == InteractionResult.SUCCESS || retval == InteractionResult.CONSUME) this.m_21530_();
			}
		}
		// Runs even after a PASS result, so any right-click that reaches this method tries to
		// mount the player.
		sourceentity.m_20329_(this);
		return retval;
	}

	/**
	 * Target cleanup comes before the superclass tick, so AI never acts on a creative or long-dead
	 * target that tick. Jump input is handled before movement runs. Synced animation is copied
	 * only on clients and after the superclass tick, and dimensions are refreshed last.
	 */
	@Override public void m_6075_() {
		if (!this.m_9236_().m_5776_()) clearInvalidAttackTarget();
		updateRiderSpaceControls();
		super.m_6075_();
		if (this.m_9236_().m_5776_()) {
			applyPortableControllerAnimations();
			applyPortableBuiltinAnimation();
		}
		SpiderMothSummonOnEntityTickUpdateProcedure.execute(this.m_9236_(), this.m_20185_(), this.m_20186_(), this.m_20189_(), this);
		this.m_6210_();
	}

	@Override public EntityDimensions m_6972_(Pose pose) {
		EntityDimensions entitydimensions = super.m_6972_(pose);
		// Every pose uses the superclass size scaled to 99 percent.
		return entitydimensions.m_20388_(0.99F);
	}

	@Override public AgeableMob m_142606_(ServerLevel serverWorld, AgeableMob ageable) {
		// Offspring get the full spawn setup with reason BREEDING, so the initial-spawn procedure
		// runs for them too.
		SpiderMothSummonEntity retval = LanvirelModEntities.SPIDER_MOTH_SUMMON.get().m_20615_(serverWorld);
		retval.m_6518_(serverWorld, serverWorld.m_6436_(retval.m_20183_()), MobSpawnType.BREEDING, (SpawnGroupData) null, (CompoundTag) null);
		return retval;
	}

	public boolean m_6898_(ItemStack stack) {
		return List.of().contains(stack.m_41720_());
	}

	/**
	 * Only a player in the first passenger slot steers; any other passenger leaves control to the
	 * superclass.
	 */
	@Override public LivingEntity m_6688_() { return this.m_146895_() instanceof Player player ? player : super.m_6688_(); }

	@Override protected void m_274498_(Player controller, Vec3 input) {
		super.m_274498_(controller, input);
		// Yaw follows the rider and pitch is half the rider's. Head, body and previous yaw are
		// then set to the same value, so the model turns as one piece without lagging the rider.
		this.m_19915_(controller.m_146908_(), controller.m_146909_() * 0.50F);
		float yRot = this.m_146908_();
		this.f_20885_ = yRot;
		this.f_20883_ = yRot;
		this.f_19859_ = yRot;
	}

	@Override protected Vec3 m_274312_(Player controller, Vec3 selfInput) {
		// Takes the rider's strafe and forward input with zero vertical, so riders cannot steer up
		// or down.
		return new Vec3(controller.f_20900_, 0.0D, controller.f_20902_);
	}

	/**
	 * Ridden speed is the movement-speed attribute, the first value set in createAttributes
	 * (0.31).
	 */
	@Override protected float m_245547_(Player controller) { return (float) m_21133_(Attributes.f_22279_); }

	@Override public void m_8107_() {
		super.m_8107_();
		// Advances the swing timer after the superclass AI step; attackingPredicate samples that
		// timer through m_21324_.
		this.m_21203_();
	}

	public static void init() {
	}

	/**
	 * Values are fixed per attribute at registration time. The first one is also the ridden speed
	 * returned by m_245547_.
	 */
	public static AttributeSupplier.Builder createAttributes() {
		AttributeSupplier.Builder builder = Mob.m_21552_();
		builder = builder.m_22268_(Attributes.f_22279_, 0.31);
		builder = builder.m_22268_(Attributes.f_22276_, 300);
		builder = builder.m_22268_(Attributes.f_22284_, 10);
		builder = builder.m_22268_(Attributes.f_22281_, 16);
		builder = builder.m_22268_(Attributes.f_22277_, 70);
		builder = builder.m_22268_(Attributes.f_22278_, 1.4);
		builder = builder.m_22268_(Attributes.f_22282_, 0.1);
		return builder;
	}

	/**
	 * Controller name that made the current request through setControllerAnimation; setAnimation
	 * resets it, and the caller then stores the new owner.
	 */
	private String portableProcedureOwner = "";
	/**
	 * Bumped on every accepted setAnimation, so clients notice a new request even when the clip
	 * name is unchanged.
	 */
	private static final EntityDataAccessor<Integer> PORT_BUILTIN_SEQUENCE = SynchedEntityData.m_135353_(SpiderMothSummonEntity.class, EntityDataSerializers.f_135028_);
	/**
	 * Last sequence number this side has acted on.
	 */
	private int portableBuiltinReceived;
	/**
	 * Tick of the last setAnimation request; Integer.MIN_VALUE means none yet, so the first
	 * request is never suppressed.
	 */
	private int portableBuiltinLastRequest = Integer.MIN_VALUE;
	/**
	 * Set only by the idle branch of movementPredicate while a passenger is aboard;
	 * getBoneResetTime reads it.
	 */
	private boolean ultimateMountedIdle;
	/**
	 * True from the start of the stab clip until attackingPredicate sees it finish.
	 */
	private boolean portableAttackPlaying;

	/**
	 * Acts only when the synced sequence has moved. It then copies the synced name and clears
	 * portablePreviousProcedure, so procedurePredicate restarts the clip from the start. For
	 * example, two requests for the same clip at ticks 10 and 15 raise the sequence from 1 to 2,
	 * and the client replays it the second time.
	 */
	public void applyPortableBuiltinAnimation() {
		int sequence = this.f_19804_.m_135370_(PORT_BUILTIN_SEQUENCE);
		if (sequence != this.portableBuiltinReceived) {
			this.portableBuiltinReceived = sequence;
			this.animationprocedure = this.f_19804_.m_135370_(ANIMATION);
			this.portablePreviousProcedure = "empty";
		}
	}

	public void setAnimation(String animation) {
		this.portableProcedureOwner = "";
		// Null, blank and "undefined" all become "empty", so a clear request still goes through
		// the sequence bump and reaches clients.
		if (animation == null || animation.isBlank() || animation.equals("undefined")) animation = "empty";
		// A repeated request for the same animation within one tick is not restarted.
		if (animation.equals(this.animationprocedure) && this.portableBuiltinLastRequest != Integer.MIN_VALUE && this.f_19797_ - this.portableBuiltinLastRequest <= 1) {
			// The timestamp moves forward even on a skipped request. A caller that asks for the
			// same clip every tick (10, 11, 12 ...) therefore never restarts it, while a gap of
			// two ticks or more does.
			this.portableBuiltinLastRequest = this.f_19797_;
			return;
		}
		this.portableBuiltinLastRequest = this.f_19797_;
		this.animationprocedure = animation;
		this.portablePreviousProcedure = "empty";
		this.f_19804_.m_135381_(ANIMATION, animation);
		// Bumping the sequence after setting the name lets a client that reads a new sequence also
		// find the matching name.
		this.f_19804_.m_135381_(PORT_BUILTIN_SEQUENCE, this.f_19804_.m_135370_(PORT_BUILTIN_SEQUENCE) + 1);
	}

	private void applyPortableControllerAnimations() {
	}

	/**
	 * Every controller name reaches the same single procedure slot through setAnimation. A null or
	 * blank controller may always clear it. After a successful request the slot records the caller
	 * as owner. For example, if controller "a" starts a clip, an "empty" from "b" is ignored but
	 * one from "a" clears it.
	 */
	public void setControllerAnimation(String controller, String animation) {
		if (animation == null || animation.isBlank()) animation = "empty";
		String slot = controller == null ? "" : controller;
		switch (slot) {
				default -> {
				// A named controller may only clear the animation it requested itself.
				if ("empty".equals(animation) && !slot.isBlank() && !slot.equals(this.portableProcedureOwner)) return;
				setAnimation(animation);
				this.portableProcedureOwner = slot;
				return;
			}
		}
	}

	public String getControllerAnimation(String controller) {
		// Every controller name, including null, reads back the same single procedure slot.
		if (controller == null) return this.animationprocedure;
		switch (controller) {
				default -> { return this.animationprocedure; }
		}
	}

	private static boolean portableFinished(AnimationController<?> controller) { return controller.hasAnimationFinished(); }

	/**
	 * Stopping and then forcing a reset makes the next setAnimation start the clip from its first
	 * frame instead of continuing or blending from the old state.
	 */
	private static void portableReset(AnimationController<?> controller) {
		controller.stop();
		controller.forceAnimationReset();
	}

	/**
	 * "HOLD" freezes on the last frame, "LOOP" repeats, and "DEFAULT" uses the loop type stored
	 * with the clip. Any other mode, including "PLAY_ONCE", plays once.
	 */
	private void portablePlay(AnimationController<?> controller, String clip, String mode) {
		RawAnimation animation = switch (mode) {
			case "HOLD" -> RawAnimation.begin().thenPlayAndHold(clip);
			case "LOOP" -> RawAnimation.begin().thenLoop(clip);
			case "DEFAULT" -> RawAnimation.begin().thenPlay(clip);
			default -> RawAnimation.begin().then(clip, Animation.LoopType.PLAY_ONCE);
		};
		controller.setAnimation(animation);
	}

	/**
	 * Gives 24 while the entity is idle with a passenger aboard, and 1.0 otherwise.
	 */
	public double getBoneResetTime() { return this.ultimateMountedIdle && this.m_20160_() ? Math.max(24, 2) : 1.0; }

	/**
	 * Checks run in order and the first match wins: a pending procedure clip stops this
	 * controller, then dying, then two state checks, then aggressive movement, plain movement and
	 * idle. The mounted-idle flag is cleared at the start, so only the final branch can leave it
	 * true. That branch also lengthens the blend to 24 ticks.
	 */
	private PlayState movementPredicate(AnimationState<SpiderMothSummonEntity> event) {
		event.getController().transitionLength(2);
		this.ultimateMountedIdle = false;
		if (!this.animationprocedure.equals("empty")) return PlayState.STOP;
		if (this.m_21224_()) {
			portablePlay(event.getController(), "animation.spider_moth_dweller.staring", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		if (this.m_20072_()) {
			portablePlay(event.getController(), "animation.spider_moth_dweller.walking", "LOOP");
			return PlayState.CONTINUE;
		}
		if (!this.m_20096_()) {
			portablePlay(event.getController(), "animation.spider_moth_dweller.riding", "LOOP");
			return PlayState.CONTINUE;
		}
		if (this.m_5912_() && ultimateAnimationMoving(event.isMoving())) {
			portablePlay(event.getController(), "animation.spider_moth_dweller.charging", "LOOP");
			return PlayState.CONTINUE;
		}
		if (ultimateAnimationMoving(event.isMoving())) {
			portablePlay(event.getController(), "animation.spider_moth_dweller.walking", "LOOP");
			return PlayState.CONTINUE;
		}
		this.ultimateMountedIdle = this.m_20160_();
		if (this.ultimateMountedIdle) event.getController().transitionLength(Math.max(24, 2));
		portablePlay(event.getController(), "animation.spider_moth_dweller.staring", "LOOP");
		return PlayState.CONTINUE;
	}

	/**
	 * A swing is latched when swing progress first rises above zero and is released once seven
	 * game ticks have passed since lastSwing. While the stab clip is running, nothing changes
	 * until it finishes. It is then reset, and if the latch still holds the clip starts again. A
	 * clip shorter than seven ticks can therefore play twice for one swing.
	 */
	private PlayState attackingPredicate(AnimationState<SpiderMothSummonEntity> event) {
		double swingProgress = this.m_21324_(event.getPartialTick());
		if (swingProgress > 0 && !this.swinging) {
			this.swinging = true;
			lastSwing = this.m_9236_().m_46467_();
		}

		if (this.swinging && this.lastSwing + 7L <= this.m_9236_().m_46467_()) {
			this.swinging = false;
		}

		if (this.portableAttackPlaying && !portableFinished(event.getController())) return PlayState.CONTINUE;
		if (this.portableAttackPlaying) {
			this.portableAttackPlaying = false;
			portableReset(event.getController());
		}
		if (this.swinging) {
			this.portableAttackPlaying = true;
			portableReset(event.getController());
			portablePlay(event.getController(), "animation.spider_moth_dweller.fullstab", "PLAY_ONCE");
			return PlayState.CONTINUE;
		}
		return PlayState.STOP;
	}

	/**
	 * Clip that the procedure controller last started; setting it to "empty" forces the next
	 * non-empty request to restart.
	 */
	private String portablePreviousProcedure = "empty";

	/**
	 * Three outcomes are possible. An "empty" request resets the controller and stops it. A name
	 * different from the last one started resets the controller and plays the new clip with its
	 * own loop type. The same name keeps running until the controller reports it finished, and
	 * then both fields return to "empty" so the movement controller takes over.
	 */
	private PlayState procedurePredicate(AnimationState<SpiderMothSummonEntity> event) {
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
			// Clearing the local field here hands control back to movementPredicate; the synced
			// ANIMATION value keeps the old name.
			this.animationprocedure = "empty";
			this.portablePreviousProcedure = "empty";
			portableReset(event.getController());
			return PlayState.STOP;
		}
		return PlayState.CONTINUE;
	}

	@Override protected void m_6153_() {
		// The entity is removed on the hundredth call after death, which is five seconds at 20
		// ticks per second.
		++this.f_20919_;
		if (this.f_20919_ == 100) {
			this.m_142687_(Entity.RemovalReason.KILLED);
		}

	}

	/**
	 * May differ from animationprocedure, because a finished clip clears only the local field.
	 */
	public String getSyncedAnimation() { return this.f_19804_.m_135370_(ANIMATION); }

	/**
	 * In preview mode a single "preview" controller replaces the normal ones, and a static preview
	 * registers none at all. Otherwise three controllers with a two-tick blend are added, and all
	 * share one particle handler.
	 */
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		if (this.geckoPreviewActive()) {
			if (!this.geckoPreviewStatic()) data.add(new AnimationController<>(this, "preview", 0, event -> event.setAndContinue(this.geckoPreviewOneShot
					? RawAnimation.begin().thenPlayAndHold(this.geckoPreviewAnimation)
					: RawAnimation.begin().thenLoop(this.geckoPreviewAnimation))));
			return;
		}
		data.add(new AnimationController<>(this, "movement", 2, this::movementPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new AnimationController<>(this, "attacking", 2, this::attackingPredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
		data.add(new AnimationController<>(this, "procedure", 2, this::procedurePredicate).setParticleKeyframeHandler(this::spawnKeyframeParticle));
	}

	/**
	 * Effect strings that have already been warned about, so each unknown effect is logged at most
	 * once while the game runs.
	 */
	private static final Set<String> UNKNOWN_PARTICLE_EFFECTS = ConcurrentHashMap.newKeySet();

	/**
	 * The effect string is parsed as a particle id. An unparsable id, an unregistered id, or a
	 * particle type that needs extra options all fall through to the one-time warning. A valid
	 * simple particle spawns at half the entity's height with zero velocity.
	 */
	private void spawnKeyframeParticle(ParticleKeyframeEvent<SpiderMothSummonEntity> event) {
		String effect = event.getKeyframeData().getEffect();
		ResourceLocation id = ResourceLocation.m_135820_(effect);
		if (id != null && BuiltInRegistries.f_257034_.m_7745_(id) instanceof SimpleParticleType particle) {
			this.m_9236_().m_7106_(particle, this.m_20185_(), this.m_20186_() + this.m_20206_() * 0.5D, this.m_20189_(), 0.0D, 0.0D, 0.0D);
		} else if (UNKNOWN_PARTICLE_EFFECTS.add(effect)) {
			LanvirelMod.LOGGER.warn("Particle keyframe effect \"{}\" in SpiderMothSummon animations is not a registered particle id, so nothing is spawned", effect);
		}
	}

	@Override public AnimatableInstanceCache getAnimatableInstanceCache() { return this.cache; }

	/**
	 * The renderer uses the first part as the bonus hitbox.
	 */
	@Override public Entity geckoRendererBonusHitbox() { return this.bonusAttackHitboxes[0]; }

	/**
	 * One part, 1.2 wide and 2.0 tall, with zero offsets and a damage multiplier of 1.0, so it
	 * sits on the entity's own position. An empty bone name makes it active from the start.
	 */
	private final BonusAttackHitbox[] bonusAttackHitboxes = new BonusAttackHitbox[] { new BonusAttackHitbox(this, "", 1.2f, 2.0f, 0.0D, 0.0D, 0.0D, 1.0f, "", "") };
	/**
	 * True while ultimateHurtBonus is forwarding a part hit into m_6469_.
	 */
	private boolean ultimateForwardingBonusDamage;
	private long ultimateVisualYawTick;
	/**
	 * The last two one-tick steps of the rate-limited yaw; ultimateSampleVisualYaw blends between
	 * them by partial tick.
	 */
	private float ultimateVisualYawPrevious;
	private float ultimateVisualYawCurrent;
	/**
	 * Dead target being counted, and how many consecutive ticks it has stayed dead.
	 */
	private LivingEntity lastDeadAttackTarget;
	private int deadAttackTargetTicks;
	/**
	 * Rider and key state from the previous tick, used to detect a fresh press.
	 */
	private Player lastSpaceRider;
	private boolean riderSpaceWasHeld;

	@Override public boolean isMultipartEntity() { return true; }
	@Override public PartEntity<?>[] getParts() { return this.bonusAttackHitboxes; }

	/**
	 * Parts take ids id + 1, id + 2 and so on. The null check matters because the array is still
	 * unset if this runs while the superclass constructor is executing.
	 */
	@Override public void m_20234_(int id) {
		super.m_20234_(id);
		if (this.bonusAttackHitboxes == null) return;
		for (int i = 0; i < this.bonusAttackHitboxes.length; i++) this.bonusAttackHitboxes[i].m_20234_(id + i + 1);
	}

	/**
	 * Keeps the parts attached whenever the entity is moved directly.
	 */
	@Override public void m_6034_(double x, double y, double z) {
		super.m_6034_(x, y, z);
		this.updateBonusAttackHitboxPosition();
	}

	/**
	 * Offsets are rotated by body yaw. At yaw 0 a forward offset of 1 moves the part 1 along +z;
	 * at yaw 90 the same offset moves it 1 along -x. Right offsets are subtracted along the
	 * perpendicular axis.
	 */
	private void updateBonusAttackHitboxPosition() {
		if (this.bonusAttackHitboxes == null) return;
		double yaw = Math.toRadians(this.f_20883_);
		double sin = Math.sin(yaw), cos = Math.cos(yaw);
		for (BonusAttackHitbox part : this.bonusAttackHitboxes) {
			part.m_6034_(this.m_20185_() - cos * part.right - sin * part.forward, this.m_20186_() + part.up, this.m_20189_() - sin * part.right + cos * part.forward);
		}
	}

	/**
	 * Parts get their per-tick call before the body moves, and are placed again afterwards so they
	 * match the position after the superclass tick.
	 */
	@Override public void m_8119_() {
		for (BonusAttackHitbox part : this.bonusAttackHitboxes) part.m_146867_();
		super.m_8119_();
		this.updateBonusAttackHitboxPosition();
	}

	/**
	 * Hitbox that forwards clicks, damage and pushes to its parent. It is active only when it has
	 * no bone name and the parent is alive.
	 */
	private static final class BonusAttackHitbox extends PartEntity<SpiderMothSummonEntity> implements AttackboxDimensions.Part {
		private final EntityDimensions size;

		@Override public LivingEntity attackboxParent() { return (LivingEntity) this.getParent(); }

		@Override public String attackboxName() { return this.name; }
		private final String name;
		private final double right;
		private final double up;
		private final double forward;

		@Override public float attackboxDamageMultiplier() { return this.damageMultiplier; }
		private final float damageMultiplier;

		private final String bone;
		private final String controller;
		/**
		 * Starts true only when no bone is named; it gates both picking and damage.
		 */
		private boolean boneActive;
		private long ordinaryPoseStart;
		private int ordinaryBlendTicks;
		private Vec3 worldPose;
		private String ordinaryPoseClip = "";
		private Vec3 blendFrom;
		private Vec3 movementPose;
		private String sampledOverlay = "";
		private double sampledOverlayTime;
		private Vec3 pose;

		/**
		 * Dimensions are set before m_6210_, so the refresh at the end picks up the fixed size.
		 */
		private BonusAttackHitbox(SpiderMothSummonEntity parent, String name, float width, float height, double right, double up, double forward, float damageMultiplier, String bone, String controller) {
			super(parent);
			this.name = name;
			this.bone = bone;
			this.controller = controller;
			this.boneActive = bone.isEmpty();
			this.size = EntityDimensions.m_20398_(width, height);
			this.right = right;
			this.up = up;
			this.forward = forward;
			this.damageMultiplier = damageMultiplier;
			this.m_6210_();
		}

		/**
		 * Falls back to the superclass size while size is still null, which is the case if this is
		 * called before the constructor body runs.
		 */
		@Override public EntityDimensions m_6972_(Pose pose) { return this.size == null ? super.m_6972_(pose) : this.size; }
			/**
			 * Clickable only while active and while the parent's m_6084_ holds.
			 */
			@Override public boolean m_6087_() { return this.boneActive && ((SpiderMothSummonEntity) this.getParent()).m_6084_(); }
		@Override public boolean m_6094_() { return false; }
		/**
		 * Counts itself and its parent as the same entity.
		 */
		@Override public boolean m_7306_(Entity other) { return this == other || this.getParent() == other; }
		@Override public InteractionResult m_6096_(Player player, InteractionHand hand) { return this.m_6087_() ? ((SpiderMothSummonEntity) this.getParent()).m_6096_(player, hand) : InteractionResult.PASS; }

		@Override public InteractionResult m_7111_(Player player, Vec3 location, InteractionHand hand) {
			if (!this.m_6087_()) return InteractionResult.PASS;
			// Shifts the hit location by the part's offset from the parent, so the parent receives
			// a point relative to itself. With the part 1 block above, a local hit at (0, 0.5, 0)
			// reaches the parent as (0, 1.5, 0).
			return ((SpiderMothSummonEntity) this.getParent()).m_7111_(player, location.m_82520_(m_20185_() - ((SpiderMothSummonEntity) this.getParent()).m_20185_(),
					this.m_20186_() - ((SpiderMothSummonEntity) this.getParent()).m_20186_(), this.m_20189_() - ((SpiderMothSummonEntity) this.getParent()).m_20189_()), hand);
		}

		/**
		 * Refused unless the part is active and AttackboxDimensions.canReceiveAttack allows the
		 * source. The PartHit stays open for the forwarded call and is closed even if it throws.
		 * The amount is scaled by the multiplier, so with 1.0 a hit of 8 forwards 8.
		 */
		@Override public boolean m_6469_(DamageSource source, float amount) {
			if (!this.m_6087_() || !AttackboxDimensions.canReceiveAttack(this, source)) return false;
			try (AttackboxDimensions.PartHit hit = AttackboxDimensions.PartHit.open(this)) {
				return ((SpiderMothSummonEntity) this.getParent()).ultimateHurtBonus(source, amount * this.damageMultiplier);
			}
		}

		/**
		 * A push becomes knockback on the living parent, with strength equal to the horizontal
		 * length and the direction negated. A push of (3, 0, 4) gives strength 5 toward (-3, -4).
		 */
		@Override public void m_5997_(double x, double y, double z) {
			double strength = Math.sqrt(x * x + z * z);
			if (strength > 0.0D && ((SpiderMothSummonEntity) this.getParent()).m_6084_()) ((SpiderMothSummonEntity) this.getParent()).m_147240_(strength, -x, -z);
		}

		/**
		 * Parts define no synced data and read or write nothing, so no part state outlives the
		 * parent.
		 */
		@Override protected void m_8097_() { }
		@Override protected void m_7378_(CompoundTag input) { }
		@Override protected void m_7380_(CompoundTag output) { }
		@Override public boolean m_142391_() { return false; }
	}

	/**
	 * Sends part damage through the entity's own m_6469_, so the type filters and damage cap
	 * apply. On the server, an accepted positive hit from another living attacker is recorded on
	 * that attacker through m_21335_. The flag is restored in finally, so nested calls keep the
	 * outer value even if hurt throws.
	 */
	public boolean ultimateHurtBonus(DamageSource source, float amount) {
		boolean previous = this.ultimateForwardingBonusDamage;
		this.ultimateForwardingBonusDamage = true;
		try {
			boolean accepted = m_6469_(source, amount);
			if (!m_9236_().m_5776_() && accepted && amount > 0.0F && source.m_7639_() instanceof LivingEntity attacker && attacker != this) attacker.m_21335_(this);
			return accepted;
		} finally {
			this.ultimateForwardingBonusDamage = previous;
		}
	}

	/**
	 * Turns the visual yaw toward body yaw at no more than 180 degrees per second, which is 9
	 * degrees per tick, always wrapping to the shortest way round. From 0 with a target of 30, the
	 * step gives 9 and a partial of 0.5 returns 4.5; from 170 toward -170 the gap wraps to 20 and
	 * the step gives 179. When dead, in the m_5803_ state or a passenger, it returns the baseline
	 * and reseeds the next call.
	 */
	public float ultimateSampleVisualYaw(float partial, float baseline) {
		if (!this.m_6084_() || this.m_5803_() || this.m_20159_()) {
			this.ultimateVisualYawTick = Long.MIN_VALUE;
			return baseline;
		}
		if (!Float.isFinite(baseline)) baseline = 0.0F;
		long now = this.f_19797_;
		long elapsed = now - this.ultimateVisualYawTick;
		float rate = 180.0f;
		if (!Float.isFinite(rate) || rate <= 0.0F) rate = 180.0f;
		// Both branches cap elapsed at one tick, so a sampling gap of several ticks still allows
		// only one 9-degree step.
		if (this.ultimateVisualYawTick == Long.MIN_VALUE || elapsed < 0L) {
			this.ultimateVisualYawPrevious = Mth.m_14177_(baseline);
			elapsed = 1L;
		} else if (elapsed > 0L) {
			this.ultimateVisualYawPrevious = this.ultimateVisualYawCurrent;
			elapsed = 1L;
		}
		// Several frames in the same tick reuse the stored step and only change the interpolation.
		if (this.ultimateVisualYawTick != now) {
			float desired = this.f_20883_;
			if (!Float.isFinite(desired)) desired = baseline;
			float limit = rate / 20.0F * (float) elapsed;
			this.ultimateVisualYawCurrent = Mth.m_14177_(this.ultimateVisualYawPrevious
					+ Mth.m_14036_(Mth.m_14177_(desired - this.ultimateVisualYawPrevious), -limit, limit));
			this.ultimateVisualYawTick = now;
		}
		if (!Float.isFinite(partial)) partial = 0.0F;
		return Mth.m_14177_(this.ultimateVisualYawPrevious
				+ Mth.m_14177_(this.ultimateVisualYawCurrent - this.ultimateVisualYawPrevious) * Mth.m_14036_(partial, 0.0F, 1.0F));
	}

	@Override public void m_7601_(BlockState state, Vec3 multiplier) {
		// Cobweb slowdown is skipped; any other block goes to the superclass.
		if (state.m_60734_() instanceof WebBlock) return;
		super.m_7601_(state, multiplier);
	}

	public float ultimateApplyDamageCap(float reduced) { return ultimateApplyDamageCap(reduced, null); }

	/**
	 * Returns the amount unchanged if it is 1.0E9 or more, if the source has the listed bypass
	 * type, if it is not a positive finite number, or if absorption alone covers it. Otherwise it
	 * caps the amount at 200 plus current absorption. With absorption 4, a hit of 250 becomes 204,
	 * a hit of 150 stays 150, and a hit of 3 is returned as 3.
	 */
	public float ultimateApplyDamageCap(float reduced, DamageSource source) {
		if (reduced >= 1.0E9F || source != null && source.m_276093_(DamageTypes.f_286979_)) {
			return reduced;
		}
		Entity sourceentity = source == null ? null : source.m_7639_();
		if (!(reduced > 0.0F) || !Float.isFinite(reduced)) {
			return reduced;
		}
		double absorption = Math.max(0.0F, m_6103_());
		double damageamount = Math.max(0.0D, reduced - absorption);
		if (damageamount <= 0.0) {
			return reduced;
		}
		Entity entity = this;
		Level world = this.m_9236_();
		double x = this.m_20185_();
		double y = this.m_20186_();
		double z = this.m_20189_();
		double cap = 200.0;
		return Double.isFinite(cap) ? (float) Math.min(reduced, Math.max(0.0D, cap) + absorption) : reduced;
	}

	@Override protected float m_6515_(DamageSource source, float amount) {
		// The cap applies after the superclass's own m_6515_ adjustment, so it limits the final
		// reduced amount.
		return ultimateApplyDamageCap(super.m_6515_(source, amount), source);
	}

	/**
	 * Packs white with a 0.4 factor for the renderer tint.
	 */
	public int tintArgb() { return EntityTint.pack(0xFFFFFF, 0.4); }

	// A tamed pet never targets its owner or another pet of the same owner.
	private boolean isProtectedPetTarget(Entity target) {
		// Untamed entities, null targets and a missing owner id never protect anything. Matching
		// is by UUID, so the owner stays protected even as a different entity instance after
		// rejoining.
		if (!this.m_21824_() || target == null) return false;
		UUID owner = this.m_21805_();
		if (owner == null) return false;
		if (owner.equals(target.m_20148_())) return true;
		if (target instanceof OwnableEntity ownable && owner.equals(ownable.m_21805_())) return true;
		return false;
	}
	/**
	 * The same protection guards the target check, target assignment and the actual melee hit.
	 * m_6710_ swaps a protected target for null instead of refusing the call.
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
	 * A creative or spectator player target is dropped at once. A target whose m_21224_ holds is
	 * dropped only after three consecutive ticks: ticks 1, 2 and 3 raise the count to 3 and then
	 * clear it. A different dead target restarts the count, and a live or missing one resets the
	 * counter.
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
		if (this.deadAttackTargetTicks >= 3) this.m_6710_(null);
	}

	private double riderJumpMultiplier() { return Math.max(0.0D, 1.0); }
	/**
	 * Only a player in the first passenger slot counts as the jumping rider.
	 */
	private Player spaceRider() { return this.m_146895_() instanceof Player player ? player : null; }
	private boolean riderSpaceHeld() {
		Player rider = this.spaceRider();
		if (rider == null) return false;
		// Reads the rider's jump-key state through the mixin accessor on the player.
		return ((RiderJumpInputAccessor) (Object) rider).geckoRendererJumpHeld();
	}
	private void updateRiderSpaceControls() {
		// Jump input is only polled on the server or on the client that controls this entity.
		if (this.m_9236_().m_5776_() && !this.m_6109_()) return;
		Player rider = this.spaceRider();
		boolean held = this.riderSpaceHeld();
		// A press is the rising edge of the key, or the key being held when a new rider appears.
		// The state is stored before the ground and fluid checks, so a press made in the air is
		// used up rather than saved for landing.
		boolean pressed = held && (rider != this.lastSpaceRider || !this.riderSpaceWasHeld);
		this.lastSpaceRider = rider;
		this.riderSpaceWasHeld = held;
		if (!pressed || !this.m_20096_() || this.m_20069_() || this.m_20077_()) return;
		double multiplier = riderJumpMultiplier();
		if (multiplier <= 0.0D) return;
		this.m_6135_();
		Vec3 motion = this.m_20184_();
		double vertical = motion.f_82480_ * multiplier;
		// A multiplier of 1.0 leaves the jump velocity from m_6135_ untouched; other finite values
		// scale only its vertical part.
		if (multiplier != 1.0D && Double.isFinite(vertical)) this.m_20334_(motion.f_82479_, vertical, motion.f_82481_);
	}
}
