/*
 * A Monster subclass whose incoming damage passes through three stages: m_6469_ first drops a
 * fixed set of damage types, and also drops hits where m_7640_ is a thrown potion or area effect
 * cloud. ultimateDamageHit then rewrites the f_19802_ counter after a fresh hit. m_6515_ caps each
 * hit at 500 plus the m_6103_ value. Spawn, tick and death events each hand off to a procedure
 * class after the superclass has run. createAttributes uses reflection to raise the ceiling of the
 * shared f_22276_ attribute from 1024 to one million, once per JVM, before building the attribute
 * values.
 */
package net.lanvirel.entity;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import javax.annotation.Nullable;

import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.procedures.TORMENTOREntityDiesProcedure;
import net.lanvirel.procedures.TormentorHitboxOnEntityTickUpdateProcedure;
import net.lanvirel.procedures.TormentorHitboxOnInitialEntitySpawnProcedure;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.network.PlayMessages;
import net.minecraftforge.registries.ForgeRegistries;

public class TormentorHitboxEntity extends Monster {
	public TormentorHitboxEntity(PlayMessages.SpawnEntity packet, Level world) {
		// Delegates to the typed constructor with the type registered in LanvirelModEntities, so
		// entities built from a spawn packet match those built from the registry.
		this(LanvirelModEntities.TORMENTOR_HITBOX.get(), world);
	}

	public TormentorHitboxEntity(EntityType<TormentorHitboxEntity> type, Level world) {
		super(type, world);
		this.m_274367_(0.6F);
		f_21364_ = 10000;
		this.m_21557_(false);
		this.m_21530_();

	}

	@Override
	public Packet<ClientGamePacketListener> m_5654_() {
		return NetworkHooks.getEntitySpawningPacket(this);
	}

	@Override
	protected void m_8099_() {
		super.m_8099_();
	}

	public MobType m_6336_() {
		return MobType.f_21640_;
	}

	@Override
	public boolean m_6785_(double distanceToClosestPlayer) {
		return false;
	}

  @Override
  public SoundEvent m_7975_(DamageSource source) {
    return (SoundEvent) ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.generic.hurt"));
  }

  @Override
  public SoundEvent m_5592_() {
    return (SoundEvent) ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.generic.death"));
  }

  @Override
	public boolean m_6469_(DamageSource damagesource, float amount) {
		if (damagesource.m_276093_(DamageTypes.f_268631_))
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
		// Only damage that passes every filter reaches the superclass, through ultimateDamageHit.
		return ultimateDamageHit(damagesource, amount);
	}

	@Override
	public boolean m_6128_() {
		return true;
	}

	@Override
	public void m_6667_(DamageSource source) {
		// The superclass death logic runs before the procedure, which receives the level and the
		// position as it stands at that moment.
		super.m_6667_(source);
		TORMENTOREntityDiesProcedure.execute(this.m_9236_(), this.m_20185_(), this.m_20186_(), this.m_20189_());
	}

	@Override
	public SpawnGroupData m_6518_(ServerLevelAccessor world, DifficultyInstance difficulty, MobSpawnType reason, @Nullable SpawnGroupData livingdata, @Nullable CompoundTag tag) {
		// The procedure runs after the superclass setup, and the superclass's spawn data is
		// returned unchanged.
		SpawnGroupData retval = super.m_6518_(world, difficulty, reason, livingdata, tag);
		TormentorHitboxOnInitialEntitySpawnProcedure.execute(this);
		return retval;
	}

	@Override
	public void m_6075_() {
		super.m_6075_();
		// Runs on every tick, after the superclass tick has finished.
		TormentorHitboxOnEntityTickUpdateProcedure.execute(this.m_9236_(), this);
	}

	@Override
	public boolean m_6040_() {
		double x = this.m_20185_();
		double y = this.m_20186_();
		double z = this.m_20189_();
		Entity entity = this;
		Level world = this.m_9236_();
		// The result is true regardless of the position or level read above.
		return true;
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
		// Must run before the builder is used; the change applies to the attribute object itself,
		// not just to this entity.
		ExtraLivingHealthLimit.raise();
		AttributeSupplier.Builder builder = Mob.m_21552_();
		builder = builder.m_22268_(Attributes.f_22279_, 0.3);
		builder = builder.m_22268_(Attributes.f_22276_, 1024.0D);
		builder = builder.m_22268_(Attributes.f_22284_, 100);
		builder = builder.m_22268_(Attributes.f_22281_, 3);
		builder = builder.m_22268_(Attributes.f_22277_, 16);
		builder = builder.m_22268_(Attributes.f_22278_, 1);
		return builder;
	}

	// Lifts the vanilla max-health attribute ceiling by rewriting its maximum value field via reflection
	private static final class ExtraLivingHealthLimit {
		public static final double LIMIT = 1.0E6D;
		/**
		 * Set only after a successful raise, so a failed attempt will try again on the next call;
		 * synchronized keeps two threads from both patching the field.
		 */
		private static boolean raised;

		public static synchronized void raise() {
			if (raised)
				return;

			raiseAttribute((RangedAttribute) Attributes.f_22276_);
			raised = true;
		}

		static void raiseAttribute(RangedAttribute attribute) {
			double current = attribute.m_147362_();
			// Returns without doing anything unless the ceiling is exactly 1024.0, so a ceiling
			// that has already been raised or changed elsewhere is left alone.
			if (Double.compare(current, 1024.0D) != 0)
				return;

			try {
				Field target = null;
				// Picks the single non-static double field whose value equals the current ceiling;
				// if a second field also held 1024.0, the match would be ambiguous and the method
				// throws instead of guessing.
				for (Field field : RangedAttribute.class.getDeclaredFields()) {
					if (field.getType() != Double.TYPE || Modifier.isStatic(field.getModifiers()))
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
				// Reads the ceiling back to confirm that the write changed the value the getter
				// actually returns.
				if (attribute.m_147362_() < LIMIT)
					throw new IllegalStateException("Vanilla max-health range did not update");
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("Unable to raise vanilla max-health limit", e);
			}
		}
	}

	/**
	 * Neither the arguments nor the locals affect the result: 10.0 rounds to 10 and stays within
	 * the 0–12000 clamp.
	 */
	private int ultimateDamageTicks(double damageamount, DamageSource source) {
		Entity sourceentity = source == null ? null : source.m_7639_();
		Entity entity = this;
		Level world = this.m_9236_();
		double x = this.m_20185_();
		double y = this.m_20186_();
		double z = this.m_20189_();
		double duration = 10.0D;
		if (!Double.isFinite(duration))
			return 10;
		return (int) Math.max(0L, Math.min(12000L, Math.round(duration)));
	}

	private boolean ultimateDamageHit(DamageSource source, float amount) {
		int before = this.f_19802_;
		float healthBefore = this.m_21223_();
		// A hit counts as fresh when the counter was at most 10 before the hit, or when the source
		// is in the f_273918_ tag.
		boolean fresh = before <= 10 || source.m_269533_(DamageTypeTags.f_273918_);
		boolean accepted = super.m_6469_(source, amount);
		// The counter is rewritten only when the superclass pushed it above 10 during this hit;
		// for example, 0 before and 20 after gives duration 10, so the counter is set to 10 + 10 =
		// 20.
		if (fresh && this.f_19802_ > 10 && (accepted || this.f_19802_ != before)) {
			// Clamped at zero so that a hit which raised health does not pass a negative amount
			// on.
			double damageamount = Math.max(0.0D, (double) healthBefore - (double) this.m_21223_());
			int duration = ultimateDamageTicks(damageamount, source);
			this.f_19802_ = duration == 0 ? 0 : duration + 10;
		}
		return accepted;
	}

	public float ultimateApplyDamageCap(float reduced, DamageSource source) {
		// Amounts of at least 1e9, and the f_286979_ type, skip the cap entirely.
		if (reduced >= 1.0E9F || source != null && source.m_276093_(DamageTypes.f_286979_))
			return reduced;

		Entity sourceentity = source == null ? null : source.m_7639_();
		// The negated comparison also catches NaN; zero, negative and infinite amounts are
		// returned unchanged.
		if (!(reduced > 0.0F) || !Float.isFinite(reduced))
			return reduced;

		double absorption = Math.max(0.0F, this.m_6103_());
		double damageamount = Math.max(0.0D, (double) reduced - absorption);
		// Damage that the m_6103_ value would fully absorb is returned uncapped; for example, 15
		// with an absorption of 20 returns 15.
		if (damageamount <= 0.0D)
			return reduced;

		Entity entity = this;
		Level world = this.m_9236_();
		double x = this.m_20185_();
		double y = this.m_20186_();
		double z = this.m_20189_();
		double cap = 500.0D;
		if (!Double.isFinite(cap))
			return reduced;
		// With reduced 800 and an absorption of 20, the result is min(800, 500 + 20) = 520.
		return (float) Math.min((double) reduced, Math.max(0.0D, cap) + absorption);
	}

	@Override
	protected float m_6515_(DamageSource source, float amount) {
		// The cap applies to the value after the superclass has made its own reductions.
		return ultimateApplyDamageCap(super.m_6515_(source, amount), source);
	}

}
