/*
 * Runs a server-side attack cycle for a SpiderMothDwellerEntity through three synced values: a
 * countdown timer, a current-attack string and a primed flag. Each call lowers the timer by one.
 * When the timer reaches 0, the next phase is chosen and the timer is reloaded. Sprinting always
 * mirrors whether the stored phase is attack.
 */
package net.lanvirel.procedures;

import net.lanvirel.entity.SpiderMothDwellerEntity;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.LevelAccessor;

public class DraconicTickProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		if (world.isClientSide() || !(entity instanceof SpiderMothDwellerEntity _dweller))
			return;
		int attacktimer = _dweller.getEntityData().get(SpiderMothDwellerEntity.DATA_attacktimer);
		if (attacktimer > 0) {
			// Example: a timer reloaded to 60 reaches 0 after 60 calls, and the phase is chosen
			// again on the 61st call.
			_dweller.getEntityData().set(SpiderMothDwellerEntity.DATA_attacktimer, attacktimer - 1);
		} else {
			// A primed dweller with a target attacks for 60 ticks; otherwise it idles for 100.
			if (_dweller.getEntityData().get(SpiderMothDwellerEntity.DATA_primed) && (entity instanceof Mob _mobTarget ? _mobTarget.getTarget() : null) != null) {
				_dweller.getEntityData().set(SpiderMothDwellerEntity.DATA_currentattack, "attack");
				_dweller.getEntityData().set(SpiderMothDwellerEntity.DATA_attacktimer, 60);
			} else {
				_dweller.getEntityData().set(SpiderMothDwellerEntity.DATA_currentattack, "none");
				_dweller.getEntityData().set(SpiderMothDwellerEntity.DATA_attacktimer, 100);
			}
		}
		// This runs after both branches, so sprinting follows the stored phase even on calls that
		// only count down.
		entity.setSprinting(_dweller.getEntityData().get(SpiderMothDwellerEntity.DATA_currentattack).equals("attack"));
	}
}
