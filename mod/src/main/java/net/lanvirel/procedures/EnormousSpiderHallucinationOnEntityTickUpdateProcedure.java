/*
 * On the server, adds one to hallucination_time in the entity's persistent data on each call and
 * discards the entity once the count reaches 400.
 */
package net.lanvirel.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class EnormousSpiderHallucinationOnEntityTickUpdateProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		if (world.isClientSide())
			return;
		// The hallucination fades after 400 ticks of life.
		entity.getPersistentData().putDouble("hallucination_time", entity.getPersistentData().getDoubleOr("hallucination_time", 0) + 1);
		// A missing key reads as 0, so the first call stores 1 and the 400th call removes the
		// entity.
		if (entity.getPersistentData().getDoubleOr("hallucination_time", 0) >= 400)
			entity.discard();
	}
}
