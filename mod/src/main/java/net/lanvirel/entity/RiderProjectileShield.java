/*
 * Declares a yes-or-no test on a projectile's owner, called by RiderProjectileSupport.ignore.
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.Entity;

public interface RiderProjectileShield {
	boolean ultimateIgnoreRiderProjectile(Entity projectileOwner);
}
