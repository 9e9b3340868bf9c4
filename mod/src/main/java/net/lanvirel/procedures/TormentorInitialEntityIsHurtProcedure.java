/*
 * Each hit forces the tormentor into the splay cycle with a timer of 100, replacing whatever cycle
 * and time remained; the tick procedure then counts it down.
 */
package net.lanvirel.procedures;

import net.lanvirel.entity.TormentorInitialEntity;
import net.minecraft.world.entity.Entity;

public class TormentorInitialEntityIsHurtProcedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		// A hit makes the tormentor splay at once, for 100 ticks.
		if (entity instanceof TormentorInitialEntity _datEntSet) {
			_datEntSet.getEntityData().set(TormentorInitialEntity.DATA_tormentcycle, "splay");
			_datEntSet.getEntityData().set(TormentorInitialEntity.DATA_tormenttimer, 100);
		}
	}
}
