/*
 * Lets an entity split its hurtboxes into separate part entities and route hits on those parts
 * back to a living parent. PartHit and ProjectileImpact are per-thread scopes, opened with
 * try-with-resources around a hit. They record which part is being struck, so hitPartName and
 * scaleProjectileImpact can read it during the damage calls nested inside. canReceiveAttack gates
 * hits on a block line-of-sight ray, and read reports the bonus hitbox size, or zero off the
 * server.
 */
package net.lanvirel.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public interface AttackboxDimensions {
	/**
	 * Returns the bonus hitbox entity whose size is reported by {@link #read}.
	 */
	Entity geckoRendererBonusHitbox();

	/**
	 * Optionally exposes the center of a named hurtbox. Returns null by default.
	 */
	default Vec3 geckoNamedHurtboxCenter(String boneName) {
		return null;
	}

	/**
	 * Returns the current center of a named hurtbox, or null unless the entity is
	 * a live server-side owner and the name is not blank.
	 */
	static Vec3 namedHurtboxCenter(Entity entity, String boneName) {
		// The name is trimmed before it reaches the owner, so " jaw " and "jaw" look up the same
		// hurtbox.
		if (!(entity instanceof AttackboxDimensions owner) || !(entity.level() instanceof ServerLevel)
				|| !entity.isAlive() || entity.isRemoved() || boneName == null || boneName.isBlank()) {
			return null;
		}
		return owner.geckoNamedHurtboxCenter(boneName.trim());
	}

	/**
	 * Optionally enables or disables a named hurtbox. Does nothing by default.
	 */
	default void geckoSetNamedHurtboxEnabled(String boneName, boolean enabled) {
	}

	/** Enables or disables a named hurtbox through the common interface. */
	static void setNamedHurtboxEnabled(Entity entity, String boneName, boolean enabled) {
		// Unlike namedHurtboxCenter there is no side or liveness check here; only a null or blank
		// name is ignored, and other names are trimmed.
		if (entity instanceof AttackboxDimensions owner && boneName != null && !boneName.isBlank()) {
			owner.geckoSetNamedHurtboxEnabled(boneName.trim(), enabled);
		}
	}

	/**
	 * Implemented by part entities that stand in for a parent's hurtbox; the defaults, an empty
	 * name and a multiplier of 1, make hitPartName report "" and leave projectile damage unscaled.
	 */
	interface Part {
		LivingEntity attackboxParent();

		default String attackboxName() {
			return "";
		}

		default float attackboxDamageMultiplier() {
			return 1.0F;
		}
	}

	final class PartHit implements AutoCloseable {
		private static final ThreadLocal<Part> CURRENT = new ThreadLocal<>();

		/**
		 * Field initialisers run before the constructor body, so this captures the enclosing
		 * scope's part before CURRENT is overwritten; nesting only unwinds correctly if scopes
		 * close in reverse order of opening.
		 */
		private final Part previous = CURRENT.get();

		private PartHit(Part part) {
			CURRENT.set(part);
		}

		public static PartHit open(Part part) {
			return new PartHit(part);
		}

		@Override
		public void close() {
			// Removing the entry, rather than storing null, empties the thread's slot when the
			// outermost scope closes.
			if (previous == null) {
				CURRENT.remove();
			} else {
				CURRENT.set(previous);
			}
		}
	}

	/**
	 * Example: with a multiplier of 1.5, 8 damage becomes 12 only while a projectile impact on a
	 * part is active and allowsDamage matches this target and source; any other hit keeps 8.
	 */
	static float scaleProjectileImpact(Entity target, DamageSource source, float amount) {
		ProjectileImpact impact = ProjectileImpact.ACTIVE.get();
		if (impact == null || impact.part == null || !ProjectileImpact.allowsDamage(target, source)) {
			return amount;
		}
		return amount * impact.part.attackboxDamageMultiplier();
	}

	/**
	 * An open PartHit wins over a projectile impact, whose part is used only if that impact
	 * targeted this same entity; either way the part must name target as its parent, else "" is
	 * returned.
	 */
	static String hitPartName(Entity target) {
		Part part = PartHit.CURRENT.get();
		if (part == null) {
			ProjectileImpact impact = ProjectileImpact.ACTIVE.get();
			if (impact != null && impact.target == target) {
				part = impact.part;
			}
		}
		return part != null && part.attackboxParent() == target ? part.attackboxName() : "";
	}

	static boolean canReceiveAttack(Entity part, DamageSource source) {
		if (source.is(DamageTypeTags.IS_EXPLOSION)) {
			return true;
		}
		// Falls back to the causing entity; if both are null, or the attacker is neither living
		// nor a projectile, the hit is allowed without a ray.
		Entity direct = source.getDirectEntity();
		if (direct == null) {
			direct = source.getEntity();
		}
		return (!(direct instanceof LivingEntity) && !(direct instanceof Projectile)) || canSeeCenter(part, direct);
	}

	static boolean canSeeCenter(Entity part, Entity observer) {
		Level level = part.level();
		// Client-side copies skip the ray and always accept.
		if (level.isClientSide()) {
			return true;
		}
		if (observer.level() != level) {
			return false;
		}
		// The ray runs from the observer's eyes to the centre of the part's box and tests block
		// collision shapes only, not fluids, so any solid block in between blocks the hit.
		ClipContext ray = new ClipContext(observer.getEyePosition(), part.getBoundingBox().getCenter(),
				ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, observer);
		return level.clip(ray).getType() == HitResult.Type.MISS;
	}

	final class ProjectileImpact implements AutoCloseable {
		private static final ThreadLocal<ProjectileImpact> ACTIVE = new ThreadLocal<>();

		private final ProjectileImpact previous = ACTIVE.get();
		private final Entity target;
		private final Entity projectile;
		private final Entity owner;
		private final boolean attackbox;
		private final Part part;

		private ProjectileImpact(Entity hit, Projectile projectile) {
			this.part = hit instanceof Part struck ? struck : null;
			this.attackbox = this.part != null;
			if (hit instanceof Part part) {
				// A part resolves to its parent only if it is pickable and visible from the
				// projectile; otherwise target stays null while attackbox is still true, so
				// allowsDamage and hitPartName find no match.
				this.target = hit.isPickable() && canSeeCenter(hit, projectile) ? part.attackboxParent() : null;
			} else {
				this.target = hit;
			}
			this.projectile = projectile;
			this.owner = projectile.getOwner();
			ACTIVE.set(this);
		}

		public static ProjectileImpact open(Entity hit, Projectile projectile) {
			return new ProjectileImpact(hit, projectile);
		}

		public Entity target() {
			return target;
		}

		/**
		 * Matches only when the struck entity was a part, target is that part's parent, and the
		 * source's direct entity is the projectile or its causing entity is the projectile's
		 * owner; an ownerless projectile matches by direct entity alone.
		 */
		public static boolean allowsDamage(Entity target, DamageSource source) {
			ProjectileImpact impact = ACTIVE.get();
			return impact != null && impact.attackbox && impact.target == target
					&& (source.getDirectEntity() == impact.projectile
							|| impact.owner != null && source.getEntity() == impact.owner);
		}

		@Override
		public void close() {
			if (previous == null) {
				ACTIVE.remove();
			} else {
				ACTIVE.set(previous);
			}
		}
	}

	/**
	 * height selects getBbHeight, otherwise getBbWidth; zero covers non-owners, client-side, dead
	 * or removed entities, and a missing or removed bonus hitbox.
	 */
	static double read(Entity entity, boolean height) {
		if (!(entity instanceof AttackboxDimensions owner) || !(entity.level() instanceof ServerLevel)
				|| !entity.isAlive()
				|| entity.isRemoved()) {
			return 0.0D;
		}
		Entity part = owner.geckoRendererBonusHitbox();
		if (part == null || part.isRemoved()) {
			return 0.0D;
		}
		return height ? part.getBbHeight() : part.getBbWidth();
	}
}
