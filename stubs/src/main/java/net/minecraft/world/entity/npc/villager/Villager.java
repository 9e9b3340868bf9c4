// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.world.entity.npc.villager;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.level.Level;

/**
 * Minecraft has a villager base class between.
 */
public abstract class Villager extends AgeableMob {
	protected Villager(EntityType<? extends Villager> type, Level level) {
		super(type, level);
	}
}
