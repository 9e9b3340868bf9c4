package net.lanvirel.procedures;

import net.lanvirel.network.LanvirelModVariables;
import net.minecraft.world.entity.Entity;

/**
 * Sets the power_press flag on the entity's player-variable attachment and calls markSyncDirty on
 * it. Nothing here resets the flag.
 */
public class PowerBindOnKeyPressedProcedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		{
			LanvirelModVariables.PlayerVariables _vars = entity.getData(LanvirelModVariables.PLAYER_VARIABLES);
			_vars.power_press = true;
			_vars.markSyncDirty();
		}
	}
}
