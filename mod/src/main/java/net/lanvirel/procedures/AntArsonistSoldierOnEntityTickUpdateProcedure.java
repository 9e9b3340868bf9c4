/*
 * Runs with the entity each tick and copies the soldier's synced DATA_larvae flag into its
 * sprinting state. Any entity that is not an AntArsonistSoldierEntity is set to not sprinting.
 */
package net.lanvirel.procedures;

import net.lanvirel.entity.AntArsonistSoldierEntity;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class AntArsonistSoldierOnEntityTickUpdateProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		// Sprinting is what selects the larvae animation, so it mirrors the larvae flag.
		entity.setSprinting(entity instanceof AntArsonistSoldierEntity _datEntL && _datEntL.getEntityData().get(AntArsonistSoldierEntity.DATA_larvae));
	}
}
