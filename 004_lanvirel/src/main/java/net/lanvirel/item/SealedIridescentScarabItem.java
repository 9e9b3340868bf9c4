package net.lanvirel.item;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * Plain item with tooltip lines only. It has no use handlers or other overrides.
 */
public class SealedIridescentScarabItem extends Item {
	public SealedIridescentScarabItem() {
		super(new Item.Properties().m_41487_(10).m_41497_(Rarity.RARE));
	}
	@Override
	public void m_7373_(ItemStack itemstack, Level world, List<Component> list, TooltipFlag flag) {
		super.m_7373_(itemstack, world, list, flag);
		// Keys come after the base class's lines, in numbered order.
		list.add(Component.m_237115_("item.lanvirel.sealed_iridescent_scarab.description_0"));
		list.add(Component.m_237115_("item.lanvirel.sealed_iridescent_scarab.description_1"));
		list.add(Component.m_237115_("item.lanvirel.sealed_iridescent_scarab.description_2"));
	}
}
