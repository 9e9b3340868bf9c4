/*
 * Lets an entity expose extra hitbox parts and named hurtboxes, and routes hits on those parts to
 * a parent LivingEntity. Two thread-local scopes, PartHit and ProjectileImpact, record which part
 * is being struck while damage is handled; the static helpers read them to scale damage, report
 * the struck part's name and choose the entity a projectile actually reaches. Scopes must be
 * closed in reverse order of opening, because each close restores the value seen when it was
 * opened. Line-of-sight checks gate both attack acceptance and projectile targeting.
 */
package net.lanvirel.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public interface AttackboxDimensions {
	Entity geckoRendererBonusHitbox();

	default Vec3 geckoNamedHurtboxCenter(String name) {
		return null;
	}

	/**
	 * Returns null unless the entity implements this interface, sits in a ServerLevel, passes
	 * m_6084_ and not m_213877_, and the name is non-blank; the name is trimmed before lookup, so
	 * " head " and "head" resolve alike.
	 */
	static Vec3 namedHurtboxCenter(Entity entity, String name) {
		return entity instanceof AttackboxDimensions owner && entity.m_9236_() instanceof ServerLevel && entity.m_6084_() && !entity.m_213877_() && name != null && !name.isBlank()
				? owner.geckoNamedHurtboxCenter(name.trim()) : null;
	}

	default void geckoSetNamedHurtboxEnabled(String name, boolean enabled) {
	}

	/**
	 * Non-owners and blank or null names are ignored silently; the name is trimmed as in
	 * namedHurtboxCenter.
	 */
	static void setNamedHurtboxEnabled(Entity entity, String name, boolean enabled) {
		if (entity instanceof AttackboxDimensions owner && name != null && !name.isBlank())
			owner.geckoSetNamedHurtboxEnabled(name.trim(), enabled);
	}

	/**
	 * A separate hitbox entity that forwards interaction and damage to attackboxParent; the
	 * default name is empty and the default multiplier of 1.0 leaves damage unchanged.
	 */
	interface Part {
		LivingEntity attackboxParent();

		default boolean attackboxAllowsInteraction(Player player) {
			return true;
		}

		default String attackboxName() {
			return "";
		}

		default float attackboxDamageMultiplier() {
			return 1.0F;
		}
	}

	/**
	 * Use with try-with-resources: the field initializer reads the outer part before the
	 * constructor body replaces it, so nested scopes unwind like a stack.
	 */
	final class PartHit implements AutoCloseable {
		private static final ThreadLocal<Part> CURRENT = new ThreadLocal<>();
		private final Part previous = CURRENT.get();

		private PartHit(Part part) {
			CURRENT.set(part);
		}

		public static PartHit open(Part part) {
			return new PartHit(part);
		}

		@Override
		public void close() {
			if (previous == null) {
				CURRENT.remove();
			} else {
				CURRENT.set(previous);
			}
		}
	}

	// Scales damage by the struck part's multiplier while a matching projectile
	// impact is active for the target.
	static float scaleProjectileImpact(Entity target, DamageSource source, float amount) {
		// For example, a part multiplier of 1.5 turns 10 damage into 15; without an active impact
		// on a part, or a source not matching it, the amount is returned as is.
		ProjectileImpact impact = ProjectileImpact.ACTIVE.get();
		return impact != null && impact.part != null && ProjectileImpact.allowsDamage(target, source)
				? amount * impact.part.attackboxDamageMultiplier() : amount;
	}

	// Name of the part being hit on the target, taken from a direct part hit or the
	// active projectile impact; empty if none applies.
	static String hitPartName(Entity target) {
		// A direct part hit takes precedence over a projectile impact, and the impact is used only
		// when its target is this same entity.
		Part part = PartHit.CURRENT.get();
		if (part == null) {
			ProjectileImpact impact = ProjectileImpact.ACTIVE.get();
			if (impact != null && impact.target == target)
				part = impact.part;
		}
		// The final parent check yields "" when the recorded part belongs to a different entity.
		return part != null && part.attackboxParent() == target ? part.attackboxName() : "";
	}

	// Living or projectile attackers need a clear line of sight to the part's center;
	// sources carrying the bypass tag always pass.
	static boolean canReceiveAttack(Entity part, DamageSource source) {
		if (source.m_269533_(DamageTypeTags.f_268415_))
			return true;

		Entity direct = source.m_7640_();
		if (direct == null)
			direct = source.m_7639_();
		// Null or non-living, non-projectile sources pass without a sight check.
		return !(direct instanceof LivingEntity) && !(direct instanceof Projectile) || canSeeCenter(part, direct);
	}

	static boolean canSeeCenter(Entity part, Entity observer) {
		Level level = part.m_9236_();
		// When m_5776_ is true the check is skipped and the part always counts as visible.
		if (level.m_5776_())
			return true;
		if (observer.m_9236_() != level)
			return false;

		// The ray runs from the observer's m_146892_ point to the m_82399_ point of the part's
		// m_20191_ box, stops at block colliders and ignores fluids; only a MISS means nothing
		// blocks it.
		ClipContext ray = new ClipContext(observer.m_146892_(), part.m_20191_().m_82399_(),
				ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, observer);
		return level.m_45547_(ray).m_6662_() == HitResult.Type.MISS;
	}

	// Exposes the struck part's parent as target only if the part is pickable and its
	// center is visible from the projectile. Damage is matched by the exact projectile
	// or its shooter.
	final class ProjectileImpact implements AutoCloseable {
		private static final ThreadLocal<ProjectileImpact> ACTIVE = new ThreadLocal<>();
		private final ProjectileImpact previous = ACTIVE.get();
		private final Entity target;
		private final Entity projectile;
		private final Entity owner;
		private final boolean attackbox;
		private final Part part;

		private ProjectileImpact(Entity hit, Projectile projectile) {
			// attackbox stays true for any Part hit even when target ends up null, so allowsDamage
			// can still match only through the target comparison.
			this.part = hit instanceof Part struck ? struck : null;
			this.attackbox = this.part != null;
			// A Part that fails m_6087_ or the sight check gives a null target; a non-part hit is
			// its own target.
			this.target = hit instanceof Part part
					? hit.m_6087_() && canSeeCenter(hit, projectile) ? part.attackboxParent() : null
					: hit;
			this.projectile = projectile;
			this.owner = projectile.m_19749_();
			ACTIVE.set(this);
		}

		public static ProjectileImpact open(Entity hit, Projectile projectile) {
			return new ProjectileImpact(hit, projectile);
		}

		public Entity target() {
			return this.target;
		}

		/**
		 * Damage matches when the direct source is this exact projectile, or when the shooter is
		 * known and is the source's m_7639_ entity.
		 */
		public static boolean allowsDamage(Entity target, DamageSource source) {
			ProjectileImpact impact = ACTIVE.get();
			return impact != null && impact.attackbox && impact.target == target
					&& (source.m_7640_() == impact.projectile
					|| impact.owner != null && source.m_7639_() == impact.owner);
		}

		@Override
		public void close() {
			if (this.previous == null) {
				ACTIVE.remove();
			} else {
				ACTIVE.set(this.previous);
			}
		}
	}

	static double read(Entity entity, boolean height) {
		// Yields 0.0 for non-owners, entities outside a ServerLevel, or ones failing the m_6084_
		// and m_213877_ checks, and also when no bonus hitbox exists or it is itself m_213877_.
		if (!(entity instanceof AttackboxDimensions owner) || !(entity.m_9236_() instanceof ServerLevel)
				|| !entity.m_6084_() || entity.m_213877_())
			return 0.0;

		Entity part = owner.geckoRendererBonusHitbox();
		if (part == null || part.m_213877_())
			return 0.0;
		// height selects m_20206_; otherwise m_20205_ is returned.
		return height ? part.m_20206_() : part.m_20205_();
	}
}
