// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.world.entity.projectile.throwableitemprojectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;

public abstract class AbstractThrownPotion extends Projectile {
	protected AbstractThrownPotion(EntityType<? extends AbstractThrownPotion> type, Level level) {
		super(type, level);
	}
}
