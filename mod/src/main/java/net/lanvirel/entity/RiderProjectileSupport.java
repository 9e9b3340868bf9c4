/*
 * Decides whether a projectile hit on a target is ignored, asking the target, or a part entity's
 * parent, when it implements RiderProjectileShield.
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.neoforged.neoforge.entity.PartEntity;

public final class RiderProjectileSupport {
	private RiderProjectileSupport() {}

	public static boolean ignore(Projectile projectile, Entity target) {
		RiderProjectileShield shield = null;
		if (target instanceof RiderProjectileShield direct) {
			shield = direct;
		} else if (target instanceof PartEntity<?> part && part.getParent() instanceof RiderProjectileShield parent) {
			shield = parent;
		}
		if (shield == null) return false;
		Entity owner = projectile.getOwner();
		// An ownerless projectile is never ignored, and the shield is not asked.
		return owner != null && shield.ultimateIgnoreRiderProjectile(owner);
	}
}
