// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.world.entity.animal.wolf;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.level.Level;

public abstract class Wolf extends TamableAnimal {
	protected Wolf(EntityType<? extends Wolf> type, Level level) {
		super(type, level);
	}
}
