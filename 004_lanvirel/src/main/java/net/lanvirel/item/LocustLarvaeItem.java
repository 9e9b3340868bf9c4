package net.lanvirel.item;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * Food item configured entirely in its constructor. It adds no use or finish handler of its own.
 */
public class LocustLarvaeItem extends Item {
	public LocustLarvaeItem() {
		super(new Item.Properties().m_41489_((new FoodProperties.Builder()).m_38760_(2).m_38758_(0.3f).m_38757_().m_38767_()));
	}

	@Override
	public int m_8105_(ItemStack itemstack) {
		return 40;
	}

	@Override
	public void m_7373_(ItemStack itemstack, Level world, List<Component> list, TooltipFlag flag) {
		super.m_7373_(itemstack, world, list, flag);
		// Base lines come first, then the two keys in numbered order.
		list.add(Component.m_237115_("item.lanvirel.locust_larvae.description_0"));
		list.add(Component.m_237115_("item.lanvirel.locust_larvae.description_1"));
	}
}
