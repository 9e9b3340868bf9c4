/*
 * Writes the hit entity's UUID string into the item stack's custom data under prevent_double_uuid,
 * replacing any earlier value.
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
		{
			String _tagName = "prevent_double_uuid";
			String _tagValue = entity.getStringUUID();
			// Only entity is checked for null, so itemstack must be non-null here.
			CustomData.update(DataComponents.CUSTOM_DATA, itemstack, tag -> tag.putString(_tagName, _tagValue));
		}
	}
}
