/*
 * Defines a Monster whose m_6469_ runs a hurt procedure on every incoming hit, rejects a fixed set
 * of damage types and direct source kinds, and passes the rest through ultimateDamageHit. Two
 * synced values, an entity id string and an integer yaw, get defaults in m_8097_ and are saved to
 * and restored from NBT. After a fresh accepted hit, ultimateDamageHit replaces the f_19802_
 * counter with a computed duration, while m_6515_ clamps the already-reduced damage through
 * ultimateApplyDamageCap. createAttributes first raises, once, the upper bound of the f_22276_
 * RangedAttribute from 1024 to 1,000,000 by reflection.
 */
package net.lanvirel.entity;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.procedures.LanvirelDisplayEntityEntityIsHurtProcedure;
import net.lanvirel.procedures.LanvirelDisplayEntityOnEntityTickUpdateProcedure;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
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

public class LanvirelDisplayEntityEntity extends Monster {
	public static final EntityDataAccessor<String> DATA_entity_id = SynchedEntityData.m_135353_(LanvirelDisplayEntityEntity.class, EntityDataSerializers.f_135030_);
	public static final EntityDataAccessor<Integer> DATA_sync_yaw = SynchedEntityData.m_135353_(LanvirelDisplayEntityEntity.class, EntityDataSerializers.f_135028_);

	/**
	 * The spawn packet's contents are not read; the entity is rebuilt from the registered type.
	 */
	public LanvirelDisplayEntityEntity(PlayMessages.SpawnEntity packet, Level world) {
		this(LanvirelModEntities.LANVIREL_DISPLAY_ENTITY.get(), world);
	}

	public LanvirelDisplayEntityEntity(EntityType<LanvirelDisplayEntityEntity> type, Level world) {
		super(type, world);
		m_274367_(0.6F);
		f_21364_ = 0;
		m_21557_(false);
	}

	@Override
	public Packet<ClientGamePacketListener> m_5654_() {
		return NetworkHooks.getEntitySpawningPacket(this);
	}

	@Override
	protected void m_8097_() {
		super.m_8097_();
		// These defaults stand whenever the NBT keys read in m_7378_ are absent.
		this.f_19804_.m_135372_(DATA_entity_id, "");
		this.f_19804_.m_135372_(DATA_sync_yaw, 0);
	}

	@Override
	protected void m_8099_() {
		super.m_8099_();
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
		double x = this.m_20185_();
		double y = this.m_20186_();
		double z = this.m_20189_();
		Entity entity = this;
		Entity sourceentity = damagesource.m_7639_();
		Entity immediatesourceentity = damagesource.m_7640_();
		Level world = this.m_9236_();
		// The procedure runs before any filtering, so it fires even for hits rejected below.
		LanvirelDisplayEntityEntityIsHurtProcedure.execute(entity, sourceentity);
		if (damagesource.m_276093_(DamageTypes.f_268631_)) {
			return false;
		}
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
		// Only hits that pass every rejection above reach the vanilla damage path.
		return ultimateDamageHit(damagesource, amount);
	}

	@Override
	public boolean m_6128_() {
		return true;
	}

	@Override
	public void m_7380_(CompoundTag compound) {
		super.m_7380_(compound);
		compound.m_128359_("Dataentity_id", this.f_19804_.m_135370_(DATA_entity_id));
		compound.m_128405_("Datasync_yaw", this.f_19804_.m_135370_(DATA_sync_yaw));
	}

	@Override
	public void m_7378_(CompoundTag compound) {
		super.m_7378_(compound);
		// Each key is applied only if present, so older saves keep the defaults "" and 0.
		if (compound.m_128441_("Dataentity_id"))
			this.f_19804_.m_135381_(DATA_entity_id, compound.m_128461_("Dataentity_id"));
		if (compound.m_128441_("Datasync_yaw"))
			this.f_19804_.m_135381_(DATA_sync_yaw, compound.m_128451_("Datasync_yaw"));
	}

	@Override
	public void m_6075_() {
		super.m_6075_();
		LanvirelDisplayEntityOnEntityTickUpdateProcedure.execute(this);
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

	public static AttributeSupplier.Builder createAttributes() {
		// Must run before the builder uses a f_22276_ value, and is a no-op after the first
		// successful call.
		ExtraLivingHealthLimit.raise();
		AttributeSupplier.Builder builder = Mob.m_21552_();
		builder = builder.m_22268_(Attributes.f_22279_, 0.3);
		builder = builder.m_22268_(Attributes.f_22276_, 1024.0);
		builder = builder.m_22268_(Attributes.f_22284_, 0.0);
		builder = builder.m_22268_(Attributes.f_22281_, 3);
		builder = builder.m_22268_(Attributes.f_22277_, 16);
		return builder;
	}

	private static final class ExtraLivingHealthLimit {
		public static final double LIMIT = 1_000_000.0;
		private static boolean raised;

		/**
		 * raised is set only after raiseAttribute returns, so a thrown failure leaves the next
		 * call free to try again.
		 */
		public static synchronized void raise() {
			if (raised)
				return;
			raiseAttribute((RangedAttribute) Attributes.f_22276_);
			raised = true;
		}

		static void raiseAttribute(RangedAttribute attribute) {
			double current = attribute.m_147362_();
			// Any upper bound other than exactly 1024.0 is left untouched, which also skips the
			// raise if another change already moved it.
			if (Double.compare(current, 1024.0) != 0)
				return;
			try {
				Field target = null;
				// Finds the one non-static double field whose value equals the current bound; zero
				// matches or two matches throw, rather than writing an uncertain field.
				for (Field field : RangedAttribute.class.getDeclaredFields()) {
					if (field.getType() != double.class || Modifier.isStatic(field.getModifiers()))
						continue;
					field.setAccessible(true);
					if (Double.compare(field.getDouble(attribute), current) == 0) {
						if (target != null)
							throw new IllegalStateException("Ambiguous vanilla max-health range field");
						target = field;
					}
				}
				if (target == null)
					throw new IllegalStateException("Vanilla max-health range field not found");
				target.setDouble(attribute, LIMIT);
				// Reading the bound back confirms the write took effect.
				if (attribute.m_147362_() < LIMIT)
					throw new IllegalStateException("Vanilla max-health range did not update");
			} catch (ReflectiveOperationException ex) {
				throw new IllegalStateException("Unable to raise vanilla max-health limit", ex);
			}
		}
	}

	private int ultimateDamageTicks(double damageamount, DamageSource source) {
		Entity entity = this;
		Entity sourceentity = source == null ? null : source.m_7639_();
		Level world = this.m_9236_();
		double x = this.m_20185_();
		double y = this.m_20186_();
		double z = this.m_20189_();
		double result = 999;
		// With result 999 this gives round 999, clamped to the range 0 to 12,000, so 999 ticks; a
		// non-finite result would fall back to 10.
		return Double.isFinite(result) ? (int) Math.max(0, Math.min(12_000, Math.round(result))) : 10;
	}

	private boolean ultimateDamageHit(DamageSource source, float amount) {
		int before = this.f_19802_;
		float healthBefore = this.m_21223_();
		// A hit is fresh when the counter was at most 10 before, or the source carries the
		// f_273918_ tag.
		boolean fresh = before <= 10 || source.m_269533_(DamageTypeTags.f_273918_);
		boolean accepted = super.m_6469_(source, amount);
		// Only replaces the counter when super set it above 10 and the hit was accepted or changed
		// it; for duration 999 the counter becomes 1009, while a duration of 0 clears it.
		if (fresh && this.f_19802_ > 10 && (accepted || this.f_19802_ != before)) {
			double damageamount = Math.max(0.0, healthBefore - this.m_21223_());
			int duration = ultimateDamageTicks(damageamount, source);
			this.f_19802_ = duration == 0 ? 0 : duration + 10;
		}
		return accepted;
	}

	public float ultimateApplyDamageCap(float reduced, DamageSource source) {
		// Amounts of at least 1e9, or f_286979_ damage, bypass the cap entirely.
		if (reduced >= 1_000_000_000.0F || source != null && source.m_276093_(DamageTypes.f_286979_))
			return reduced;
		Entity sourceentity = source == null ? null : source.m_7639_();
		// Zero, negative, NaN and infinite amounts are returned unchanged.
		if (reduced <= 0.0F || !Float.isFinite(reduced))
			return reduced;
		double absorption = Math.max(0.0F, this.m_6103_());
		// damageamount is the part left after the m_6103_ value is subtracted; if that absorbs
		// everything, the amount passes through.
		double damageamount = Math.max(0.0, reduced - absorption);
		if (damageamount <= 0.0)
			return reduced;
		Entity entity = this;
		Level world = this.m_9236_();
		double x = this.m_20185_();
		double y = this.m_20186_();
		double z = this.m_20189_();
		double cap = 0;
		// With cap 0 the result is min(reduced, absorption): for example, 20 reduced with 4
		// absorption returns 4.
		return Double.isFinite(cap) ? (float) Math.min(reduced, Math.max(0.0, cap) + absorption) : reduced;
	}

	@Override
	protected float m_6515_(DamageSource source, float amount) {
		// Applied after super's reduction, so the cap sees the final reduced amount.
		return ultimateApplyDamageCap(super.m_6515_(source, amount), source);
	}
}
