package net.lanvirel.procedures;

import net.minecraft.world.entity.Entity;

public class CompassVersionsProcedure {
	public static double execute(Entity entity) {
		if (entity == null)
			return 0;
		// The compass shows its second face inside the crawling dimension.
		return ("" + entity.level().dimension().identifier()).equals("lanvirel:the_crawling") ? 1 : 0;
	}
}
