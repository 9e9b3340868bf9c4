/*
 * Maps a SegmentedBodyEntity's DATA_segmentnum_lanvirel to a visual scale: 1.6 for 15, 2 for 14,
 * 2.5 for 13, 2.8 for 12 or anything above 15, and 3 for 11 or less.
 */
package net.lanvirel.procedures;

import net.lanvirel.entity.SegmentedBodyEntity;
import net.minecraft.world.entity.Entity;

public class SegmentedHeadEntityVisualScaleProcedure {
	public static double execute(Entity entity) {
		if (entity == null)
			return 0;
		double numreturn = 0;
		// Other entity types read as 0, so they take the 3 branch.
		if ((entity instanceof SegmentedBodyEntity _datEntI ? _datEntI.getEntityData().get(SegmentedBodyEntity.DATA_segmentnum_lanvirel) : 0) > 11) {
			if ((entity instanceof SegmentedBodyEntity _datEntI ? _datEntI.getEntityData().get(SegmentedBodyEntity.DATA_segmentnum_lanvirel) : 0) == 15) {
				numreturn = 1.6;
			} else if ((entity instanceof SegmentedBodyEntity _datEntI ? _datEntI.getEntityData().get(SegmentedBodyEntity.DATA_segmentnum_lanvirel) : 0) == 14) {
				numreturn = 2;
			} else if ((entity instanceof SegmentedBodyEntity _datEntI ? _datEntI.getEntityData().get(SegmentedBodyEntity.DATA_segmentnum_lanvirel) : 0) == 13) {
				numreturn = 2.5;
			} else {
				numreturn = 2.8;
			}
		} else {
			numreturn = 3;
		}
		return numreturn;
	}
}
