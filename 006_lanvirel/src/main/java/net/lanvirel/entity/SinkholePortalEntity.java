/*
 * Defines a monster whose incoming damage passes three stages. m_6469_ rejects a fixed list of
 * damage types and any arrow, player, thrown potion or effect-cloud direct source.
 * ultimateDamageHit then lets the superclass apply the rest and lengthens f_19802_ after a fresh
 * hit, and m_6515_ clips the reduced amount through ultimateApplyDamageCap. Each m_6075_ call runs
 * the superclass step before passing the level and entity to
 * SinkholePortalOnEntityTickUpdateProcedure. createAttributes raises the shared f_22276_ range
 * through the nested helper before building the attribute set.
 */
package net.lanvirel.entity;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.procedures.SinkholePortalOnEntityTickUpdateProcedure;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.network.PlayMessages;
import net.minecraftforge.registries.ForgeRegistries;

public class SinkholePortalEntity extends Monster {
	/**
	 * The packet is not read; the entity type comes from the registered
	 * LanvirelModEntities.SINKHOLE_PORTAL entry.
	 */
	public SinkholePortalEntity(PlayMessages.SpawnEntity packet, Level world) {
		this(LanvirelModEntities.SINKHOLE_PORTAL.get(), world);
	}

	public SinkholePortalEntity(EntityType<SinkholePortalEntity> type, Level world) {
		super(type, world);
		f_21364_ = 0;
		m_21557_(true);
		m_274367_(0.6f);
	}

	@Override
	public Packet<ClientGamePacketListener> m_5654_() {
		// Sends Forge's spawning packet, which pairs with the packet-taking constructor above.
		return NetworkHooks.getEntitySpawningPacket(this);
	}

	@Override
	public MobType m_6336_() {
		return MobType.f_21640_;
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
		// Each check returns false before the superclass sees the source, so these sources leave
		// health and f_19802_ untouched.
		if (damagesource.m_276093_(DamageTypes.f_268631_))
			return false;
		if (damagesource.m_7640_() instanceof AbstractArrow)
			return false;
		if (damagesource.m_7640_() instanceof Player)
			return false;
		if (damagesource.m_7640_() instanceof ThrownPotion || damagesource.m_7640_() instanceof AreaEffectCloud)
			return false;
		if (damagesource.m_276093_(DamageTypes.f_268671_))
			return false;
		if (damagesource.m_276093_(DamageTypes.f_268585_))
			return false;
		if (damagesource.m_276093_(DamageTypes.f_268722_))
			return false;
		if (damagesource.m_276093_(DamageTypes.f_268450_))
			return false;
		if (damagesource.m_276093_(DamageTypes.f_268565_) || damagesource.m_276093_(DamageTypes.f_268448_))
			return false;
		if (damagesource.m_276093_(DamageTypes.f_268714_))
			return false;
		if (damagesource.m_276093_(DamageTypes.f_268526_))
			return false;
		if (damagesource.m_276093_(DamageTypes.f_268482_))
			return false;
		if (damagesource.m_276093_(DamageTypes.f_268493_) || damagesource.m_276093_(DamageTypes.f_268641_))
			return false;
		// Only sources that pass every filter above reach the superclass, through
		// ultimateDamageHit.
		return ultimateDamageHit(damagesource, amount);
	}

	@Override
	public boolean m_6128_() {
		return true;
	}

	@Override
	public void m_6075_() {
		super.m_6075_();
		// Runs after the superclass step, so the procedure sees this tick's updated state.
		SinkholePortalOnEntityTickUpdateProcedure.execute(this.m_9236_(), this);
	}

	@Override
	public boolean m_6094_() {
		return false;
	}

	@Override
	protected void m_7324_(Entity entityIn) {
	}

	@Override
	protected void m_6138_() {
	}

	public static void init() {
	}

	
	/**
	 * Raises the vanilla max-health attribute range via reflection.
	 */
	private static final class ExtraLivingHealthLimit {
		/**
		 * Upper bound written into the max-health range.
		 */
		public static final double LIMIT = 1_000_000.0D;

		/**
		 * Guarded by the synchronized raise, so repeated calls from createAttributes change the
		 * field only once.
		 */
		private static boolean raised;

		public static synchronized void raise() {
			if (raised) {
				return;
			}

			// The cast assumes f_22276_ is a RangedAttribute; if it is not, a ClassCastException
			// escapes.
			raiseAttribute((RangedAttribute) (Object) Attributes.f_22276_);
			raised = true;
		}

		/**
		 * Finds the field by value rather than by name: it scans the non-static double fields of
		 * RangedAttribute, keeps the one equal to the current upper bound, and writes LIMIT into
		 * it.
		 */
		static void raiseAttribute(RangedAttribute attribute) {
			double current = attribute.m_147362_();
			if (Double.compare(current, 1024.0D) != 0) {
				// Upper bound no longer has the vanilla value; leave it alone.
				return;
			}

			try {
				Field target = null;
				for (Field field : RangedAttribute.class.getDeclaredFields()) {
					if (field.getType() != double.class || Modifier.isStatic(field.getModifiers())) {
						continue;
					}

					field.setAccessible(true);
					if (Double.compare(field.getDouble(attribute), current) == 0) {
						// A second match, such as another bound that also equals 1024, leaves the
						// target unclear, so the method stops instead of picking one.
						if (target != null) {
							throw new IllegalStateException("Ambiguous vanilla max-health range field");
						}
						target = field;
					}
				}

				if (target == null) {
					throw new IllegalStateException("Vanilla max-health range field not found");
				}

				target.setDouble(attribute, LIMIT);
				// Reads the bound back to confirm that the write reached the field m_147362_
				// reports.
				if (attribute.m_147362_() < LIMIT) {
					throw new IllegalStateException("Vanilla max-health range did not update");
				}
			} catch (ReflectiveOperationException ex) {
				// Reflection failures become unchecked exceptions, so createAttributes fails
				// rather than continuing with the old bound.
				throw new IllegalStateException("Unable to raise vanilla max-health limit", ex);
			}
		}
	}

private int ultimateDamageTicks(double damageamount, DamageSource source) {
    Entity sourceentity = source == null ? null : source.m_7639_();
    Entity entity = this;
Level world = entity.m_9236_();
double x = entity.m_20185_();
double y = entity.m_20186_();
double z = entity.m_20189_();
    // duration is fixed at 999, and the clamp to the range 0 to 12000 keeps it at 999; the
    // fallback of 10 applies only to a non-finite value.
    double duration = 999.0D;
return Double.isFinite(duration) ? (int) Math.max(0L, Math.min(12_000L, Math.round(duration))) : 10;
}

private boolean ultimateDamageHit(DamageSource source, float amount) {
    int before = f_19802_;
    float healthBefore = m_21223_();
    // A hit is fresh when f_19802_ was at most 10 or when the source carries the f_273918_ tag.
    boolean fresh = before <= 10 || source.m_269533_(DamageTypeTags.f_273918_);
    boolean accepted = super.m_6469_(source, amount);
    // Adjusts only when the superclass left f_19802_ above 10 and either accepted the hit or
    // changed f_19802_; for example, the fixed 999 ticks become 1009, while a duration of 0 would
    // reset it to 0.
    if (fresh && f_19802_ > 10 && (accepted || f_19802_ != before)) {
        // Health lost in this hit, floored at 0.
        double damageamount = Math.max(0.0D, (double) healthBefore - m_21223_());
        int duration = ultimateDamageTicks(damageamount, source);
        f_19802_ = duration == 0 ? 0 : duration + 10;
    }
    return accepted;
}

public float ultimateApplyDamageCap(float reduced, DamageSource source) {
    // Amounts of at least 1e9 and f_286979_ sources pass unchanged, as do zero, negative and
    // non-finite amounts below.
    if (reduced >= 1_000_000_000.0F || source != null && source.m_276093_(DamageTypes.f_286979_)) {
        return reduced;
    }
    Entity sourceentity = source == null ? null : source.m_7639_();
    if (reduced <= 0.0F || !Float.isFinite(reduced)) {
        return reduced;
    }

    // Damage up to the m_6103_ value passes; only the excess over it is capped.
    double absorption = Math.max(0.0F, m_6103_());
    double damageamount = Math.max(0.0D, reduced - absorption);
    if (damageamount <= 0.0D) {
        return reduced;
    }
    Entity entity = this;
Level world = entity.m_9236_();
double x = entity.m_20185_();
double y = entity.m_20186_();
double z = entity.m_20189_();
    // With cap at 0 the result is min(reduced, absorption). For example, reduced 5 with m_6103_ 2
    // gives damageamount 3, so 2 is returned; with m_6103_ 6, damageamount is 0 and 5 is returned
    // earlier.
    double cap = 0.0D;
    if (!Double.isFinite(cap)) {
        return reduced;
    }
    return (float) Math.min(reduced, Math.max(0.0D, cap) + absorption);
}

@Override
protected float m_6515_(DamageSource source, float amount) {
    // Caps the amount the superclass produced, so the superclass reductions apply first.
    return ultimateApplyDamageCap(super.m_6515_(source, amount), source);
}
	public static AttributeSupplier.Builder createAttributes() {
		ExtraLivingHealthLimit.raise();
		AttributeSupplier.Builder builder = Mob.m_21552_();
		builder = builder.m_22268_(Attributes.f_22279_, 0.3);
		// 1024 is also the upper bound that raiseAttribute expects to find before it writes LIMIT.
		builder = builder.m_22268_(Attributes.f_22276_, 1024);
		builder = builder.m_22268_(Attributes.f_22284_, 0);
		builder = builder.m_22268_(Attributes.f_22281_, 3);
		builder = builder.m_22268_(Attributes.f_22277_, 16);
		return builder;
	}
}
