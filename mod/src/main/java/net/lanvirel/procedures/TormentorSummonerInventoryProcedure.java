/*
 * Keeps the player's tmshealth value tied to a summoner item stack in the inventory, filling it
 * when the stack is first seen and then slowly restoring it.
 */
package net.lanvirel.procedures;

import net.lanvirel.network.LanvirelModVariables;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public class TormentorSummonerInventoryProcedure {
	public static void execute(Entity entity, ItemStack itemstack) {
		if (entity == null)
			return;
		// The "initialfull" flag lives on the item stack, but the health it resets belongs to the
		// player, so each new stack without the flag sets its holder's health to 1024 once.
		if (!itemstack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getBooleanOr("initialfull", false)) {
			{
				String _tagName = "initialfull";
				boolean _tagValue = (true);
				CustomData.update(DataComponents.CUSTOM_DATA, itemstack, tag -> tag.putBoolean(_tagName, _tagValue));
			}
			// markSyncDirty after the write ensures the new value is sent to the client.
			entity.getData(LanvirelModVariables.PLAYER_VARIABLES).tmshealth = 1024;
			entity.getData(LanvirelModVariables.PLAYER_VARIABLES).markSyncDirty();
		}
		// Below 1024, each call adds 0.05, so 1000 becomes 1000.05; reaching 1024 takes repeated
		// calls.
		if ((entity.getData(LanvirelModVariables.PLAYER_VARIABLES).tmshealth) < 1024) {
			{
				LanvirelModVariables.PlayerVariables _vars = (LanvirelModVariables.PlayerVariables) entity.getData(LanvirelModVariables.PLAYER_VARIABLES);
				_vars.tmshealth = (entity.getData(LanvirelModVariables.PLAYER_VARIABLES).tmshealth) + 0.05;
				_vars.markSyncDirty();
			}
		}
	}
}
