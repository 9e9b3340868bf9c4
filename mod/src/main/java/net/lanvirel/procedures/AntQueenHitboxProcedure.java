/*
 * Maps an ant queen's synced queenlevel to a hitbox scale in four tiers: above 36000 gives 2.45,
 * above 12000 gives 1.95, above 1200 gives 1.46, and anything else gives 0.96.
 */
package net.lanvirel.procedures;

import net.lanvirel.entity.AntArsonistAlateQueenEntity;
import net.minecraft.world.entity.Entity;

public class AntQueenHitboxProcedure {
	public static double execute(Entity entity) {
		if (entity == null)
			return 0;
		double queenscale = 0;
		// The thresholds are strict, so a level of exactly 12000 falls to 1.46. A non-queen entity
		// reads as level 0 and gets 0.96.
		if ((entity instanceof AntArsonistAlateQueenEntity _datEntI ? _datEntI.getEntityData().get(AntArsonistAlateQueenEntity.DATA_queenlevel) : 0) > 36000) {
			queenscale = 2.45;
		} else if ((entity instanceof AntArsonistAlateQueenEntity _datEntI ? _datEntI.getEntityData().get(AntArsonistAlateQueenEntity.DATA_queenlevel) : 0) > 12000) {
			queenscale = 1.95;
		} else if ((entity instanceof AntArsonistAlateQueenEntity _datEntI ? _datEntI.getEntityData().get(AntArsonistAlateQueenEntity.DATA_queenlevel) : 0) > 1200) {
			queenscale = 1.46;
		} else {
			queenscale = 0.96;
		}
		return queenscale;
	}
}
