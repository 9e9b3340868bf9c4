/*
 * Returns a size scale for an ant queen from its synced queenlevel. It uses the tier thresholds
 * 36000, 12000 and 1200, with a separate scale table for each state of the patreon_reskin flag.
 */
package net.lanvirel.procedures;

import net.lanvirel.entity.AntArsonistAlateQueenEntity;
import net.minecraft.world.entity.Entity;

public class AntQueenSizeProcedure {
	public static double execute(Entity entity) {
		if (entity == null)
			return 0;
		double queenscale = 0;
		// With the reskin flag set, the tiers are 7, 6, 4.5 and 3. For example, level 5000 is
		// above 1200 but not above 12000, so it gives 4.5.
		if (entity instanceof AntArsonistAlateQueenEntity _datEntBool && _datEntBool.getEntityData().get(AntArsonistAlateQueenEntity.DATA_patreon_reskin) == true) {
			if ((entity instanceof AntArsonistAlateQueenEntity _datEntI ? _datEntI.getEntityData().get(AntArsonistAlateQueenEntity.DATA_queenlevel) : 0) > 36000) {
				queenscale = 7;
			} else if ((entity instanceof AntArsonistAlateQueenEntity _datEntI ? _datEntI.getEntityData().get(AntArsonistAlateQueenEntity.DATA_queenlevel) : 0) > 12000) {
				queenscale = 6;
			} else if ((entity instanceof AntArsonistAlateQueenEntity _datEntI ? _datEntI.getEntityData().get(AntArsonistAlateQueenEntity.DATA_queenlevel) : 0) > 1200) {
				queenscale = 4.5;
			} else {
				queenscale = 3;
			}
		} else {
			// Without the flag, the tiers are 11, 9, 7 and 5. A non-queen entity also lands here,
			// reads as level 0 and gets 5.
			if ((entity instanceof AntArsonistAlateQueenEntity _datEntI ? _datEntI.getEntityData().get(AntArsonistAlateQueenEntity.DATA_queenlevel) : 0) > 36000) {
				queenscale = 11;
			} else if ((entity instanceof AntArsonistAlateQueenEntity _datEntI ? _datEntI.getEntityData().get(AntArsonistAlateQueenEntity.DATA_queenlevel) : 0) > 12000) {
				queenscale = 9;
			} else if ((entity instanceof AntArsonistAlateQueenEntity _datEntI ? _datEntI.getEntityData().get(AntArsonistAlateQueenEntity.DATA_queenlevel) : 0) > 1200) {
				queenscale = 7;
			} else {
				queenscale = 5;
			}
		}
		return queenscale;
	}
}
