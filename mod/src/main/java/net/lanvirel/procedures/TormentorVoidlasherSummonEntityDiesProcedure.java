/*
 * When a voidlasher summon dies, a player killer is tagged in two places: a player variable set to
 * 1 and a boolean in the killer's persistent data. Kills by anything other than a player change
 * nothing.
 */
package net.lanvirel.procedures;

import net.lanvirel.network.LanvirelModVariables;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

public class TormentorVoidlasherSummonEntityDiesProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity sourceentity) {
		if (sourceentity == null)
			return;
		// A player who kills a summon is marked as having recently attacked the tormentor, and
		// stays its target.
		if (sourceentity instanceof Player) {
			LanvirelModVariables.PlayerVariables _vars = sourceentity.getData(LanvirelModVariables.PLAYER_VARIABLES);
			_vars.recently_attacked_tormentor = 1;
			_vars.markSyncDirty();
			sourceentity.getPersistentData().putBoolean("tormentor_target", true);
		}
	}
}
