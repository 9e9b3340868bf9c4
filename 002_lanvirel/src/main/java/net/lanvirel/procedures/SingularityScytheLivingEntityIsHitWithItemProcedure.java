/*
 * Stores the UUID of the entity struck with the scythe as the stack's prevent_double_uuid string,
 * the same key the swing procedure resets to empty; a null entity changes nothing.
 */
package net.lanvirel.procedures;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public class SingularityScytheLivingEntityIsHitWithItemProcedure {
	public static void execute(Entity entity, ItemStack itemstack) {
		if (entity == null)
			return;
		String _extraTagName = "prevent_double_uuid";
		String _extraTagValue = entity.getStringUUID();
		CustomData.update(DataComponents.CUSTOM_DATA, itemstack, tag -> tag.putString(_extraTagName, _extraTagValue));
	}
}
