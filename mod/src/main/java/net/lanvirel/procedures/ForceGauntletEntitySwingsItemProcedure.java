/*
 * When a non-spectator player swings with only the inventory menu open, this queues a task one
 * step later. That task sets "firegauntlet" in persistent data unless "usinggauntlet" is set.
 */
package net.lanvirel.procedures;

import net.lanvirel.LanvirelMod;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelAccessor;

public class ForceGauntletEntitySwingsItemProcedure {
	public static void execute(LevelAccessor world, Entity entity) {
		if (entity == null)
			return;
		if (!(entity instanceof Player _player && _player.gameMode() == GameType.SPECTATOR)) {
			if (entity instanceof Player _plr && _plr.containerMenu == _plr.inventoryMenu) {
				// The flag is read when the queued task runs, not now, so a "usinggauntlet" set
				// before then stops the fire flag.
				LanvirelMod.queueServerWork(1, () -> {
					if (!entity.getPersistentData().getBooleanOr("usinggauntlet", false)) {
						entity.getPersistentData().putBoolean("firegauntlet", true);
					}
				});
			}
		}
	}
}
