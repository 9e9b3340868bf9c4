package net.lanvirel.item;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * Plain item with tooltip lines only. It has no use handlers or overrides beyond them.
 */
public class SealedGreenGoldScarabItem extends Item {
	public SealedGreenGoldScarabItem() {
		super(new Item.Properties().m_41487_(10).m_41497_(Rarity.UNCOMMON));
	}
	@Override
	public void m_7373_(ItemStack itemstack, Level world, List<Component> list, TooltipFlag flag) {
		super.m_7373_(itemstack, world, list, flag);
		// Keys follow the base class's lines, description_0 to description_2.
		list.add(Component.m_237115_("item.lanvirel.sealed_green_gold_scarab.description_0"));
		list.add(Component.m_237115_("item.lanvirel.sealed_green_gold_scarab.description_1"));
		list.add(Component.m_237115_("item.lanvirel.sealed_green_gold_scarab.description_2"));
	}
}
