/*
 * A monster with no AI that rejects a list of damage sources outright and caps what remains in a
 * late damage event. hurtServer filters sources, then ultimateDamageHit calls the vanilla handler
 * and stretches the invulnerability window; ExtraLivingDamageEvents.cap trims the final amount
 * through ultimateApplyDamageCap. createAttributes lifts the shared max-health ceiling once by
 * reflection before building attributes, and each base tick runs
 * SinkholePortalOnEntityTickUpdateProcedure.
 */
package net.lanvirel.entity;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import net.lanvirel.procedures.SinkholePortalOnEntityTickUpdateProcedure;
import net.minecraft.core.registries.BuiltInRegistries;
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
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

public class SinkholePortalEntity extends Monster {
	public SinkholePortalEntity(EntityType<SinkholePortalEntity> type, Level world) {
		super(type, world);
		// No experience on death, and setNoAi(true) stops the mob's AI step.
		xpReward = 0;
		setNoAi(true);
	}

	public SoundEvent getHurtSound(DamageSource ds) {
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("entity.generic.hurt"));
	}

	public SoundEvent getDeathSound() {
		return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("entity.generic.death"));
	}

	@Override
	public boolean hurtServer(ServerLevel level, DamageSource damagesource, float amount) {
		// Each listed source returns false before the vanilla handler, so it deals no damage and
		// starts no invulnerability window; a direct Player entity is a player's melee hit.
		if (damagesource.is(DamageTypes.IN_FIRE))
			return false;
		if (damagesource.getDirectEntity()instanceof AbstractArrow)
			return false;
		if (damagesource.getDirectEntity() instanceof Player)
			return false;
		if (damagesource.getDirectEntity()instanceof AbstractThrownPotion || damagesource.getDirectEntity() instanceof AreaEffectCloud
				|| damagesource.typeHolder().is(NeoForgeMod.POISON_DAMAGE))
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

	/**
	 * Explosions skip this entity, besides the explosion damage types rejected in hurtServer.
	 */
	@Override
	public boolean ignoreExplosion(Explosion explosion) {
		return true;
	}
@Override
	public void baseTick() {
		super.baseTick();
		SinkholePortalOnEntityTickUpdateProcedure.execute(this.level(), this);
	}

	/**
	 * With the empty doPush and pushEntities below, the entity is neither pushed nor pushes
	 * others.
	 */
	@Override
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
		// MAX_HEALTH is one shared attribute, so this widens the max-health range for every entity
		// type; an exception from raise aborts attribute creation.
		ExtraLivingHealthLimit.raise();
		AttributeSupplier.Builder builder = Mob.createMobAttributes();
		builder = builder.add(Attributes.MOVEMENT_SPEED, 0.3);
		builder = builder.add(Attributes.MAX_HEALTH, 1024);
		builder = builder.add(Attributes.ARMOR, 0);
		builder = builder.add(Attributes.ATTACK_DAMAGE, 3);
		builder = builder.add(Attributes.FOLLOW_RANGE, 16);
		builder = builder.add(Attributes.STEP_HEIGHT, 0.6);
		return builder;
	}

	// Lifts the vanilla max-health ceiling of 1024 by rewriting the attribute's range field via reflection.
	private static final class ExtraLivingHealthLimit {
		public static final double LIMIT = 1.0e6D;
		/**
		 * Set only after a successful raiseAttribute, so a thrown failure leaves it false and the
		 * next call retries; synchronized keeps threads from racing the rewrite.
		 */
		private static boolean raised;

		public static synchronized void raise() {
			if (raised) return;
			raiseAttribute((RangedAttribute) Attributes.MAX_HEALTH.value());
			raised = true;
		}

		static void raiseAttribute(RangedAttribute attribute) {
			double current = attribute.getMaxValue();
			// Any ceiling other than exactly 1024, including one already raised, is left alone.
			if (Double.compare(current, 1024.0D) != 0) return;
			try {
				Field target = null;
				// The field is found by value, not name: each non-static double field holding 1024
				// is a candidate, and a second candidate throws rather than risk overwriting the
				// wrong field.
				for (Field field : RangedAttribute.class.getDeclaredFields()) {
					if (field.getType() != double.class || Modifier.isStatic(field.getModifiers())) continue;
					field.setAccessible(true);
					if (Double.compare(field.getDouble(attribute), current) == 0) {
						if (target != null) throw new IllegalStateException("Ambiguous vanilla max-health range field");
						target = field;
					}
				}
				if (target == null) throw new IllegalStateException("Vanilla max-health range field not found");
				target.setDouble(attribute, LIMIT);
				if (attribute.getMaxValue() < LIMIT) throw new IllegalStateException("Vanilla max-health range did not update");
			} catch (ReflectiveOperationException ex) {
				throw new IllegalStateException("Unable to raise vanilla max-health limit", ex);
			}
		}
	}

	@EventBusSubscriber(modid = "lanvirel")
	public static final class ExtraLivingDamageEvents {
		/**
		 * LOWEST priority runs this after other handlers, so the cap applies to the amount they
		 * leave.
		 */
		@SubscribeEvent(priority = EventPriority.LOWEST)
		public static void cap(LivingDamageEvent.Pre event) {
			if (event.getEntity() instanceof SinkholePortalEntity target) {
				event.setNewDamage(target.ultimateApplyDamageCap(event.getNewDamage(), event.getSource()));
			}
		}
	}

	private int ultimateDamageTicks(double damageAmount, DamageSource source) {
		Entity sourceEntity = source == null ? null : source.getEntity();
		Entity target = this;
		this.level();
		this.getX();
		this.getY();
		this.getZ();
		double duration = 999.0D;
		// Rounded and clamped to 0..12000 ticks, or 10 if not finite; the fixed 999.0 gives 999.
		return Double.isFinite(duration) ? (int)Math.max(0L,Math.min(12000L,Math.round(duration))) : 10;
	}

	private boolean ultimateDamageHit(ServerLevel level, DamageSource source, float amount) {
		int before = this.invulnerableTime;
		float healthBefore = this.getHealth();
		// Fresh means the previous window was at or below 10 ticks or the source bypasses
		// cooldown; vanilla treats a window above 10 as still covering the last hit.
		boolean fresh = before <= 10 || source.is(DamageTypeTags.BYPASSES_COOLDOWN);
		boolean accepted = super.hurtServer(level, source, amount);
		// Extends only a window that super just started above 10: duration 999 sets 1009, keeping
		// 999 ticks over the threshold, while 0 clears it.
		if (fresh && this.invulnerableTime > 10 && (accepted || this.invulnerableTime != before)) {
			double damageAmount = Math.max(0.0D, (double) healthBefore - this.getHealth());
			int duration = this.ultimateDamageTicks(damageAmount, source);
			this.invulnerableTime = duration == 0 ? 0 : duration + 10;
		}
		return accepted;
	}

	public float ultimateApplyDamageCap(float incoming, DamageSource source) {
		// Amounts of 1e9 or more and GENERIC_KILL sources pass uncapped.
		if (incoming >= 1.0e9F || source != null && source.is(DamageTypes.GENERIC_KILL)) return incoming;
		Entity sourceEntity = source == null ? null : source.getEntity();
		if (incoming <= 0.0F || !Float.isFinite(incoming)) return incoming;
		double absorption = Math.max(0.0F, this.getAbsorptionAmount());
		double damageAmount = Math.max(0.0D, incoming - absorption);
		// If absorption covers the whole hit, the amount passes unchanged.
		if (damageAmount <= 0.0D) return incoming;
		Entity target = this;
		this.level();
		this.getX();
		this.getY();
		this.getZ();
		double limit = 0.0D;
		if (!Double.isFinite(limit)) return incoming;
		// With limit 0 the result never exceeds absorption: incoming 20 with absorption 4 returns
		// 4, which the absorption soaks, so health loses nothing; without absorption it returns 0.
		return (float)Math.min(incoming, Math.max(0.0D, limit) + absorption);
	}
}
