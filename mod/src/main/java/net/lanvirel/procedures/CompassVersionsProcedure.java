/*
 * Returns 1 when the entity is in the lanvirel:the_crawling dimension, and 0 in any other
 * dimension or for a null entity, as a number the compass reads.
 */
package net.lanvirel.procedures;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;

public class CompassVersionsProcedure {
	public static double execute(Entity entity) {
		if (entity == null)
			return 0;
		// The compass shows its second face inside the crawling dimension.
		return entity.level().dimension() == ResourceKey.create(Registries.DIMENSION, Identifier.parse("lanvirel:the_crawling")) ? 1 : 0;
	}
}
