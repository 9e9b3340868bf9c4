/*
 * Item that hands two events to procedures: each swing by the entity holding it, and each time a
 * player crafts it. The base behaviour runs first in both cases.
 */
package net.lanvirel.item;

import net.lanvirel.procedures.AscendantStaffEntitySwingsItemProcedure;
import net.lanvirel.procedures.AscendantStaffItemIsCraftedsmeltedProcedure;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class AscendantStaffItem extends Item {
	public AscendantStaffItem(Item.Properties properties) {
		super(properties);
	}

	@Override
	public boolean onEntitySwing(ItemStack itemstack, LivingEntity entity, InteractionHand hand) {
		// The base result is kept and returned unchanged, so the procedure's work never decides
		// whether the swing is handled.
		boolean retval = super.onEntitySwing(itemstack, entity, hand);
		AscendantStaffEntitySwingsItemProcedure.execute(entity.level(), entity, itemstack);
		return retval;
	}

	@Override
	public void onCraftedBy(ItemStack itemstack, Player entity) {
		super.onCraftedBy(itemstack, entity);
		// The crafting player's level is used, since onCraftedBy receives no level of its own.
		AscendantStaffItemIsCraftedsmeltedProcedure.execute(entity.level(), itemstack);
	}
}
