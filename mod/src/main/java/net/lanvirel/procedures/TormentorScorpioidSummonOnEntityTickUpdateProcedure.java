/*
 * Each tick, works out flee mode from health, writes it to the summon's synced flag, and sprints
 * only while it is charging a target.
 */
package net.lanvirel.procedures;

import net.lanvirel.entity.TormentorScorpioidSummonEntity;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.LevelAccessor;

public class TormentorScorpioidSummonOnEntityTickUpdateProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		// Below 30% health the summon flees; otherwise it charges whatever it targets.
		boolean flee = entity instanceof LivingEntity _livEnt && _livEnt.getHealth() < _livEnt.getMaxHealth() * 0.3;
		if (entity instanceof TormentorScorpioidSummonEntity _datEntSetL)
			_datEntSetL.getEntityData().set(TormentorScorpioidSummonEntity.DATA_flee_mode, flee);
		// While fleeing, sprinting is always off, even when the summon has a target.
		entity.setSprinting(!flee && (entity instanceof Mob _mobTarget ? _mobTarget.getTarget() : null) != null);
	}
}
