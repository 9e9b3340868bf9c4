// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.world.entity.animal.parrot;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

/**
 * Not tamable here, unlike Minecraft's parrot.
 */
public abstract class Parrot extends Animal {
	protected Parrot(EntityType<? extends Parrot> type, Level level) {
		super(type, level);
	}
}
