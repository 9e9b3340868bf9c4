/*
 * Defines a persistent, unpushable mob with 1024 max health. It refuses a list of damage types
 * outright and routes all other damage through ultimateDamageHit, which lengthens the
 * invulnerability window after a hit. ultimateApplyDamageCap limits a single hit to 500 health
 * plus any absorption. Spawn, tick and death each hand off to a procedure after the superclass
 * logic runs. createAttributes first lifts the max-health ceiling to 1.0E6 by reflection through
 * ExtraLivingHealthLimit.
 */
package net.lanvirel.entity;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import javax.annotation.Nullable;

import net.lanvirel.procedures.TORMENTOREntityDiesProcedure;
import net.lanvirel.procedures.TormentorHitboxOnEntityTickUpdateProcedure;
import net.lanvirel.procedures.TormentorHitboxOnInitialEntitySpawnProcedure;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.projectile.throwableitemprojectile.AbstractThrownPotion;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

public class TormentorHitboxEntity extends Monster implements DamageCapAccess {

	public TormentorHitboxEntity(EntityType<TormentorHitboxEntity> type, Level world) {
		super(type, world);
		// Experience dropped on death. Together with setPersistenceRequired and removeWhenFarAway
		// returning false, this keeps the mob from despawning by distance.
		xpReward = 10000;
		this.setNoAi(false);
		this.setPersistenceRequired();

	}


	@Override
	protected void registerGoals() {
		super.registerGoals();
	}

	@Override
	public boolean removeWhenFarAway(double distanceToClosestPlayer) {
		return false;
	}

  @Override
  public SoundEvent getHurtSound(DamageSource source) {
    // Looks the sound up by identifier on every call rather than holding a reference.
    return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("entity.generic.hurt"));
  }

  @Override
  public SoundEvent getDeathSound() {
    return BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("entity.generic.death"));
  }

  @Override
	public boolean hurtServer(ServerLevel level, DamageSource damagesource, float amount) {
		// Each listed type, and potion or cloud sources, is rejected before any superclass damage
		// handling runs.
		if (damagesource.is(DamageTypes.IN_FIRE))
			return false;
		// Thrown potions and lingering clouds are matched by the direct entity, so they are
		// refused whatever damage type they carry; NeoForge poison damage is matched by type.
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
		// Only sources that pass every check reach ultimateDamageHit, which is the sole path to
		// the superclass damage handling.
		return ultimateDamageHit(level, damagesource, amount);
	}

	@Override
	public boolean ignoreExplosion(Explosion explosion) {
		return true;
	}

	@Override
	public void die(DamageSource source) {
		super.die(source);
		// The procedure runs after the superclass handling, using the entity's final position.
		TORMENTOREntityDiesProcedure.execute(this.level(), this.getX(), this.getY(), this.getZ());
	}

	@Override
	public SpawnGroupData finalizeSpawn(ServerLevelAccessor world, DifficultyInstance difficulty, EntitySpawnReason reason, @Nullable SpawnGroupData livingdata) {
		SpawnGroupData retval = super.finalizeSpawn(world, difficulty, reason, livingdata);
		// The procedure runs after the superclass result is computed, and that result is returned
		// unchanged.
		TormentorHitboxOnInitialEntitySpawnProcedure.execute(this);
		return retval;
	}

	@Override
	public void baseTick() {
		// Runs the tick procedure after the superclass base tick, each time baseTick runs.
		super.baseTick();
		TormentorHitboxOnEntityTickUpdateProcedure.execute(this.level(), this);
	}

	/**
	 * Always true, so air never runs out; drowning damage is also refused in hurtServer.
	 */
	@Override
	public boolean canBreatheUnderwater() {
		double x = this.getX();
		double y = this.getY();
		double z = this.getZ();
		Entity entity = this;
		Level world = this.level();
		return true;
	}

	/**
	 * With isPushable false and doPush and pushEntities left empty, other entities neither push
	 * this one nor get pushed by it.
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
		// Lifts the ceiling before the builder receives the 1024.0 value below.
		ExtraLivingHealthLimit.raise();
		AttributeSupplier.Builder builder = Mob.createMobAttributes();
		builder = builder.add(Attributes.MOVEMENT_SPEED, 0.3);
		builder = builder.add(Attributes.MAX_HEALTH, 1024.0D);
		builder = builder.add(Attributes.ARMOR, 100);
		builder = builder.add(Attributes.ATTACK_DAMAGE, 3);
		builder = builder.add(Attributes.FOLLOW_RANGE, 16);
		builder = builder.add(Attributes.KNOCKBACK_RESISTANCE, 1);
		builder = builder.add(Attributes.STEP_HEIGHT, 0.6F);
		return builder;
	}

	// Lifts the vanilla max-health attribute ceiling by rewriting its maximum value field via reflection
	private static final class ExtraLivingHealthLimit {
		/**
		 * The new max-health ceiling written into the attribute, far above the 1024 this entity
		 * uses.
		 */
		public static final double LIMIT = 1.0E6D;
		/**
		 * Read and written only inside the synchronized raise, so the class lock guards it.
		 */
		private static boolean raised;

		/**
		 * Synchronized with the flag so concurrent attribute setup performs the reflective write
		 * once.
		 */
		public static synchronized void raise() {
			if (raised)
				return;

			// The cast assumes MAX_HEALTH holds a RangedAttribute. The flag is set only after
			// raiseAttribute returns, so a throw leaves it false and a later call retries.
			raiseAttribute((RangedAttribute) Attributes.MAX_HEALTH.value());
			raised = true;
		}

		/**
		 * Acts only while the getter still reports 1024; any other value means the ceiling was
		 * already changed, so this returns without touching fields.
		 */
		static void raiseAttribute(RangedAttribute attribute) {
			double current = attribute.getMaxValue();
			if (Double.compare(current, 1024.0D) != 0)
				return;

			try {
				Field target = null;
				// The target is the one non-static double field whose value equals the current
				// ceiling; zero or several matches throw rather than guess which field to
				// overwrite.
				for (Field field : RangedAttribute.class.getDeclaredFields()) {
					if (field.getType() != Double.TYPE || Modifier.isStatic(field.getModifiers()))
						continue;
					// Opened before reading so that a non-public field can be read and later
					// written.
					field.setAccessible(true);
					// Example: with the ceiling at 1024, only a field holding exactly 1024 is
					// chosen, and fields with other values are passed over.
					if (Double.compare(field.getDouble(attribute), current) == 0) {
						if (target != null)
							throw new IllegalStateException("Ambiguous vanilla max-health range field");
						target = field;
					}
				}
				if (target == null)
					throw new IllegalStateException("Vanilla max-health range field not found");

				target.setDouble(attribute, LIMIT);
				// Rereads through the getter to confirm that the field just written is the one the
				// getter returns.
				if (attribute.getMaxValue() < LIMIT)
					throw new IllegalStateException("Vanilla max-health range did not update");
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("Unable to raise vanilla max-health limit", e);
			}
		}
	}

	/**
	 * Returns the invulnerability length used by ultimateDamageHit. With duration fixed at 10.0
	 * the result is 10, since rounding gives 10 and that lies inside the clamp.
	 */
	private int ultimateDamageTicks(double damageamount, DamageSource source) {
		Entity sourceentity = source == null ? null : source.getEntity();
		Entity entity = this;
		Level world = this.level();
		double x = this.getX();
		double y = this.getY();
		double z = this.getZ();
		double duration = 10.0D;
		if (!Double.isFinite(duration))
			return 10;
		// Rounded and clamped to 0..12000 ticks; a non-finite duration falls back to 10.
		return (int) Math.max(0L, Math.min(12000L, Math.round(duration)));
	}

	private boolean ultimateDamageHit(ServerLevel level, DamageSource source, float amount) {
		// The timer and health are captured before the superclass call so that the change it makes
		// can be measured afterwards.
		int before = this.invulnerableTime;
		float healthBefore = this.getHealth();
		// Only hits landing when invulnerableTime is at most 10, or sources with the BYPASSES_COOLDOWN tag, may
		// reset the timer.
		boolean fresh = before <= 10 || source.is(DamageTypeTags.BYPASSES_COOLDOWN);
		boolean accepted = super.hurtServer(level, source, amount);
		// Applies only when the superclass left the timer above 10 and either accepted the hit or
		// changed the timer. Example: at timer 0, an accepted hit that leaves the timer above 10
		// has it set to 10 + 10 = 20. A non-bypass hit at timer 15 is not fresh and keeps whatever
		// the superclass set.
		if (fresh && this.invulnerableTime > 10 && (accepted || this.invulnerableTime != before)) {
			// Health lost to this hit, floored at 0, passed along with the source.
			double damageamount = Math.max(0.0D, (double) healthBefore - (double) this.getHealth());
			int duration = ultimateDamageTicks(damageamount, source);
			// A duration of 0 clears the timer; otherwise 10 ticks are added, so the default 10
			// becomes 20.
			this.invulnerableTime = duration == 0 ? 0 : duration + 10;
		}
		// The superclass acceptance is returned as is; the timer change does not affect it.
		return accepted;
	}

	public float ultimateApplyDamageCap(float reduced, DamageSource source) {
		// Damage of 1.0E9 or more and the GENERIC_KILL type pass through uncapped.
		if (reduced >= 1.0E9F || source != null && source.is(DamageTypes.GENERIC_KILL))
			return reduced;

		Entity sourceentity = source == null ? null : source.getEntity();
		// Zero, negative, NaN and infinite amounts are returned unchanged.
		if (!(reduced > 0.0F) || !Float.isFinite(reduced))
			return reduced;

		// Negative absorption is treated as 0.
		double absorption = Math.max(0.0F, this.getAbsorptionAmount());
		double damageamount = Math.max(0.0D, (double) reduced - absorption);
		// If absorption covers the whole hit, no cap applies; for example, 15 incoming with 20
		// absorption returns 15.
		if (damageamount <= 0.0D)
			return reduced;

		Entity entity = this;
		Level world = this.level();
		double x = this.getX();
		double y = this.getY();
		double z = this.getZ();
		double cap = 500.0D;
		if (!Double.isFinite(cap))
			return reduced;
		// Absorption is added to the cap so 500 still reaches health. Example: 800 incoming with
		// 20 absorption returns min(800, 520) = 520; 300 incoming stays 300.
		return (float) Math.min((double) reduced, Math.max(0.0D, cap) + absorption);
	}


}
