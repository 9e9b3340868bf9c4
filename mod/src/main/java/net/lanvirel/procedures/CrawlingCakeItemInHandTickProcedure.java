/*
 * While the item is held, records its damage value into the holder's persistent data once the
 * stack carries a cake_ready custom-data flag, then sets that flag.
 */
package net.lanvirel.procedures;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public class CrawlingCakeItemInHandTickProcedure {
	public static void execute(Entity entity, ItemStack itemstack) {
		if (entity == null)
			return;
		{
			CustomData _customData = itemstack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
			CompoundTag _tag = _customData.copyTag();
			if (_tag.getBooleanOr("cake_ready", false) == true) {
				entity.getPersistentData().putDouble("cake_dura_store", itemstack.getDamageValue());
			}
		}
		{
			String _setval = "cake_ready";
			// The flag is set after the read, so the first tick only marks the stack and storing
			// starts on the next tick.
			CustomData.update(DataComponents.CUSTOM_DATA, itemstack, tag -> tag.putBoolean(_setval, true));
		}
	}
}
