/*
 * Maps a beetle bulwark's synced randsize to a visual scale: 0 gives 0.7, 1 gives 1.0, 2 gives 1.4
 * and 3 gives 2.0.
 */
package net.lanvirel.procedures;

import net.lanvirel.entity.BeetleBulwarkEntity;
import net.minecraft.world.entity.Entity;

public class BeetleBulwarkEntityVisualScaleProcedure {
	public static double execute(Entity entity) {
		if (entity == null)
			return 0;
		double sizever = 0;
		// These are independent ifs, so any other randsize leaves the scale at 0. A non-beetle
		// entity reads randsize as 0 and so gets 0.7.
		if ((entity instanceof BeetleBulwarkEntity _datEntI ? _datEntI.getEntityData().get(BeetleBulwarkEntity.DATA_randsize) : 0) == 0) {
			sizever = 0.7;
		}
		if ((entity instanceof BeetleBulwarkEntity _datEntI ? _datEntI.getEntityData().get(BeetleBulwarkEntity.DATA_randsize) : 0) == 1) {
			sizever = 1.0;
		}
		if ((entity instanceof BeetleBulwarkEntity _datEntI ? _datEntI.getEntityData().get(BeetleBulwarkEntity.DATA_randsize) : 0) == 2) {
			sizever = 1.4;
		}
		if ((entity instanceof BeetleBulwarkEntity _datEntI ? _datEntI.getEntityData().get(BeetleBulwarkEntity.DATA_randsize) : 0) == 3) {
			sizever = 2.0;
		}
		return sizever;
	}
}
