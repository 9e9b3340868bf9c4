/*
 * Each tick, lowers the synced head cooldown of an ArthropleuraAbominationEntity by one while it
 * is above zero, so a value set elsewhere runs out after that many ticks.
 */
package net.lanvirel.procedures;

import net.lanvirel.entity.ArthropleuraAbominationEntity;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class SegmentedHeadOnEntityTickUpdateProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		// The positive check stops the count from going negative. A value of 5 reaches 0 on the
		// fifth tick.
		if (entity == null)
			return;
		// The head cooldown counts down one per tick and rests at 0.
		if (entity instanceof ArthropleuraAbominationEntity _datEntSetI && _datEntSetI.getEntityData().get(ArthropleuraAbominationEntity.DATA_cooldown_head) > 0)
			_datEntSetI.getEntityData().set(ArthropleuraAbominationEntity.DATA_cooldown_head, _datEntSetI.getEntityData().get(ArthropleuraAbominationEntity.DATA_cooldown_head) - 1);
	}
}
