/*
 * Keeps a summoner item's smshealth player variable topped up. On the first call for an item
 * without the initialfull flag, it marks the item and sets smshealth to 300. After that, each call
 * adds 0.05 while the value is below 300.
 */
package net.lanvirel.procedures;

import net.lanvirel.network.LanvirelModVariables;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public class SpiderMothSummonInventoryProcedure {
	public static void execute(Entity entity, ItemStack itemstack) {
		if (entity == null)
			return;
		// The flag is stored in the item's custom data, so each new stack triggers one reset to
		// 300, even for the same player.
		if (!itemstack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getBooleanOr("initialfull", false)) {
			{
				String _tagName = "initialfull";
				boolean _tagValue = true;
				CustomData.update(DataComponents.CUSTOM_DATA, itemstack, tag -> tag.putBoolean("initialfull", true));
			}
			{
				LanvirelModVariables.PlayerVariables _vars = entity.getData(LanvirelModVariables.PLAYER_VARIABLES);
				_vars.smshealth = 300;
				_vars.markSyncDirty();
			}
		}
		// There is no clamp: 299.98 becomes 300.03. Refilling from 0 to 300 takes 6000 calls.
		if (((entity.getData(LanvirelModVariables.PLAYER_VARIABLES)).smshealth < 300)) {
			{
				LanvirelModVariables.PlayerVariables _vars = entity.getData(LanvirelModVariables.PLAYER_VARIABLES);
				_vars.smshealth = (entity.getData(LanvirelModVariables.PLAYER_VARIABLES)).smshealth + 0.05;
				_vars.markSyncDirty();
			}
		}
	}
}
