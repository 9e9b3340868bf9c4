/*
 * Each tick, sets the king's sprinting to match its synced larvae flag, so sprinting follows the
 * flag within one tick; any other entity is set to not sprinting.
 */
package net.lanvirel.procedures;

import net.lanvirel.entity.TermiteTunnelerKingEntity;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class TermiteTunnelerKingOnEntityTickUpdateProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		// Sprinting mirrors the larvae flag, as for the other termites and ants.
		entity.setSprinting(entity instanceof TermiteTunnelerKingEntity _datEntL && _datEntL.getEntityData().get(TermiteTunnelerKingEntity.DATA_larvae));
	}
}
