/*
 * A monster whose hurt handling refuses many damage types, and for accepted hits stretches the
 * invulnerability window and caps the damage that reaches health. Every hurtServer call first runs
 * the hurt procedure, then applies the rejections, then ultimateDamageHit runs the normal hurt
 * logic and rewrites invulnerableTime. The nested event class feeds each pending damage event
 * through ultimateApplyDamageCap. An id string and a yaw integer are synced to clients and saved
 * with the entity, and every base tick runs the tick procedure.
 */
package net.lanvirel.entity;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import net.lanvirel.procedures.LanvirelDisplayEntityEntityIsHurtProcedure;
import net.lanvirel.procedures.LanvirelDisplayEntityOnEntityTickUpdateProcedure;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.projectile.throwableitemprojectile.AbstractThrownPotion;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

public class LanvirelDisplayEntityEntity extends Monster {
	/**
	 * Both default to "" and 0 in defineSynchedData and persist under the Dataentity_id and
	 * Datasync_yaw keys.
	 */
	public static final EntityDataAccessor<String> DATA_entity_id = SynchedEntityData.defineId(LanvirelDisplayEntityEntity.class, EntityDataSerializers.STRING);
	public static final EntityDataAccessor<Integer> DATA_sync_yaw = SynchedEntityData.defineId(LanvirelDisplayEntityEntity.class, EntityDataSerializers.INT);

	public LanvirelDisplayEntityEntity(EntityType<LanvirelDisplayEntityEntity> type, Level world) {
		super(type, world);
		xpReward = 0;
		setNoAi(false);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(DATA_entity_id, "");
		builder.define(DATA_sync_yaw, 0);
	}

	@Override
	protected void registerGoals() {
		super.registerGoals();
	}

	public SoundEvent getHurtSound(DamageSource ds) {
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("entity.generic.hurt"));
	}

	public SoundEvent getDeathSound() {
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("entity.generic.death"));
	}

	@Override
	public boolean hurtServer(ServerLevel level, DamageSource damagesource, float amount) {
		double x = this.getX();
		double y = this.getY();
		double z = this.getZ();
		Level world = this.level();
		Entity entity = this;
		Entity sourceentity = damagesource.getEntity();
		Entity immediatesourceentity = damagesource.getDirectEntity();
		// The procedure runs before any filter, so it sees every hurt attempt, including those
		// rejected below; every rejection returns false before super.hurtServer, so no damage or
		// cooldown is applied.
		LanvirelDisplayEntityEntityIsHurtProcedure.execute(entity, sourceentity);
		if (damagesource.is(DamageTypes.IN_FIRE))
			return false;
		if (damagesource.getDirectEntity() instanceof AbstractArrow)
			return false;
		// Only the direct entity is checked, so a player's own melee is refused, but damage a
		// player causes through another direct entity is judged by that entity's type.
		if (damagesource.getDirectEntity() instanceof Player)
			return false;
		// Poison is refused both by its NeoForge damage type and by the potion or cloud entity
		// delivering it.
		if (damagesource.getDirectEntity() instanceof AbstractThrownPotion || damagesource.getDirectEntity() instanceof AreaEffectCloud || damagesource.typeHolder().is(NeoForgeMod.POISON_DAMAGE))
			return false;
		if (damagesource.is(DamageTypes.FALL))
			return false;
		if (damagesource.is(DamageTypes.CACTUS))
			return false;
		if (damagesource.is(DamageTypes.DROWN))
			return false;
		if (damagesource.is(DamageTypes.LIGHTNING_BOLT))
			return false;
		if (damagesource.is(DamageTypes.EXPLOSION) || damagesource.is(DamageTypes.PLAYER_EXPLOSION))
			return false;
		if (damagesource.is(DamageTypes.TRIDENT))
			return false;
		if (damagesource.is(DamageTypes.FALLING_ANVIL))
			return false;
		if (damagesource.is(DamageTypes.DRAGON_BREATH))
			return false;
		if (damagesource.is(DamageTypes.WITHER) || damagesource.is(DamageTypes.WITHER_SKULL))
			return false;
		return ultimateDamageHit(level, damagesource, amount);
	}

	@Override
	public boolean ignoreExplosion(Explosion explosion) {
		return true;
	}

	@Override
	public void addAdditionalSaveData(ValueOutput valueOutput) {
		super.addAdditionalSaveData(valueOutput);
		valueOutput.putString("Dataentity_id", entityData.get(DATA_entity_id));
		valueOutput.putInt("Datasync_yaw", entityData.get(DATA_sync_yaw));
	}

	@Override
	public void readAdditionalSaveData(ValueInput valueInput) {
		super.readAdditionalSaveData(valueInput);
		// Missing keys fall back to the same defaults defineSynchedData uses.
		entityData.set(DATA_entity_id, valueInput.getStringOr("Dataentity_id", ""));
		entityData.set(DATA_sync_yaw, valueInput.getIntOr("Datasync_yaw", 0));
	}

	@Override
	public void baseTick() {
		super.baseTick();
		// Runs after the vanilla base tick, on whichever side is ticking the entity.
		LanvirelDisplayEntityOnEntityTickUpdateProcedure.execute(this);
	}

	/**
	 * Together with the empty doPush and pushEntities, other entities can neither push this one
	 * nor be pushed by it.
	 */
	public boolean isPushable() {
		return false;
	}

	@Override
	protected void doPush(Entity entityIn) {
	}

	@Override
	protected void pushEntities() {
	}

	public static void init(RegisterSpawnPlacementsEvent event) {
	}

	public static AttributeSupplier.Builder createAttributes() {
		// The range is raised before the attributes are built; the 1024 set below sits exactly at
		// the old bound.
		ExtraLivingHealthLimit.raise();
		AttributeSupplier.Builder builder = Mob.createMobAttributes();
		builder = builder.add(Attributes.MOVEMENT_SPEED, 0.3);
		builder = builder.add(Attributes.MAX_HEALTH, 1024.0);
		builder = builder.add(Attributes.ARMOR, 0.0);
		builder = builder.add(Attributes.ATTACK_DAMAGE, 3.0);
		builder = builder.add(Attributes.FOLLOW_RANGE, 16.0);
		builder = builder.add(Attributes.STEP_HEIGHT, 0.6);
		return builder;
	}

	/**
	 * Repeats HealthLimitSupport's procedure with its own raised flag; whichever runs second finds
	 * the maximum no longer 1024 and only sets its flag.
	 */
	private static final class ExtraLivingHealthLimit {
		public static final double LIMIT = 1_000_000.0D;
		private static boolean raised;

		public static synchronized void raise() {
			if (raised) {
				return;
			}
			raiseAttribute((RangedAttribute) Attributes.MAX_HEALTH.value());
			raised = true;
		}

		static void raiseAttribute(RangedAttribute attribute) {
			double current = attribute.getMaxValue();
			if (Double.compare(current, 1024.0D) != 0) {
				return;
			}
			try {
				Field target = null;
				for (Field field : RangedAttribute.class.getDeclaredFields()) {
					if (field.getType() == Double.TYPE && !Modifier.isStatic(field.getModifiers())) {
						field.setAccessible(true);
						if (Double.compare(field.getDouble(attribute), current) == 0) {
							if (target != null) {
								throw new IllegalStateException("Ambiguous vanilla max-health range field");
							}
							target = field;
						}
					}
				}
				if (target == null) {
					throw new IllegalStateException("Vanilla max-health range field not found");
				}
				target.setDouble(attribute, LIMIT);
				if (attribute.getMaxValue() < LIMIT) {
					throw new IllegalStateException("Vanilla max-health range did not update");
				}
			} catch (ReflectiveOperationException ex) {
				throw new IllegalStateException("Unable to raise vanilla max-health limit", ex);
			}
		}
	}

	/**
	 * Ticks to add to the invulnerability window after a fresh hit: 999 rounds to 999 and passes
	 * the 0 to 12000 clamp unchanged, while 10 would be used only for a non-finite duration.
	 */
	private int ultimateDamageTicks(double damageamount, DamageSource source) {
		Entity attacker = source == null ? null : source.getEntity();
		Entity entity = this;
		Level world = this.level();
		double x = this.getX(), y = this.getY(), z = this.getZ();
		double duration = 999.0D;
		return Double.isFinite(duration) ? (int) Math.max(0L, Math.min(12000L, Math.round(duration))) : 10;
	}

	private boolean ultimateDamageHit(ServerLevel level, DamageSource source, float amount) {
		int before = invulnerableTime;
		float healthBefore = this.getHealth();
		// A hit is fresh when the old window is at most 10 ticks, the point where vanilla hurt
		// logic deals full damage again, or when its type bypasses cooldowns.
		boolean fresh = before <= 10 || source.is(DamageTypeTags.BYPASSES_COOLDOWN);
		boolean accepted = super.hurtServer(level, source, amount);
		// The window is stretched only when this call started a new one, which vanilla marks by
		// setting invulnerableTime above 10. Example: a duration of 999 makes it 1009, so 999
		// ticks pass before it falls back to 10; a duration of 0 clears it instead.
		if (fresh && invulnerableTime > 10 && (accepted || invulnerableTime != before)) {
			double damageamount = Math.max(0.0D, healthBefore - this.getHealth());
			int duration = ultimateDamageTicks(damageamount, source);
			invulnerableTime = duration == 0 ? 0 : duration + 10;
		}
		return accepted;
	}

	/**
	 * Receives the damage left after reductions; amounts of at least 1e9, generic kill damage, and
	 * non-positive or non-finite amounts pass through unchanged, as does damage that absorption
	 * fully covers.
	 */
	public float ultimateApplyDamageCap(float reduced, DamageSource source) {
		if (reduced >= 1_000_000_000.0F || source != null && source.is(DamageTypes.GENERIC_KILL)) return reduced;
		Entity attacker = source == null ? null : source.getEntity();
		if (reduced <= 0.0F || !Float.isFinite(reduced)) return reduced;
		double absorption = Math.max(0.0F, this.getAbsorptionAmount());
		double damageamount = Math.max(0.0D, reduced - absorption);
		if (damageamount <= 0.0D) return reduced;
		Entity entity = this;
		Level world = this.level();
		double x = this.getX(), y = this.getY(), z = this.getZ();
		double cap = 0.0D;
		if (!Double.isFinite(cap)) return reduced;
		// Example: 5 damage with 2 absorption gives damageamount 3 and returns min(5, 0 + 2) = 2,
		// so only absorption is spent; with no absorption the result is 0.
		return (float)Math.min(reduced, Math.max(0.0D, cap) + absorption);
	}

	@EventBusSubscriber(modid = "lanvirel")
	public static final class ExtraLivingDamageEvents {
		/**
		 * Runs at LOWEST priority, so higher-priority listeners adjust the amount before it is
		 * capped.
		 */
		@SubscribeEvent(priority = EventPriority.LOWEST)
		public static void cap(LivingDamageEvent.Pre event) {
			if (event.getEntity() instanceof LanvirelDisplayEntityEntity target) {
				event.setNewDamage(target.ultimateApplyDamageCap(event.getNewDamage(), event.getSource()));
			}
		}
	}

}
