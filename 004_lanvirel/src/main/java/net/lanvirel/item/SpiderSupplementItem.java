package net.lanvirel.item;

import java.util.List;

import net.lanvirel.procedures.SpiderSupplementPlayerFinishesUsingItemProcedure;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * Food item that runs a procedure after the base finish logic.
 */
public class SpiderSupplementItem extends Item {
	public SpiderSupplementItem() {
		super(new Item.Properties().m_41497_(Rarity.RARE).m_41489_(new FoodProperties.Builder().m_38760_(10).m_38758_(1f).m_38765_().m_38767_()));
	}

	@Override
	public int m_8105_(ItemStack itemstack) {
		return 40;
	}

	@Override
	public void m_7373_(ItemStack itemstack, Level world, List<Component> list, TooltipFlag flag) {
		super.m_7373_(itemstack, world, list, flag);
		// Base lines first, then the two keys in numbered order.
		list.add(Component.m_237115_("item.lanvirel.spider_supplement.description_0"));
		list.add(Component.m_237115_("item.lanvirel.spider_supplement.description_1"));
	}

	@Override
	public ItemStack m_5922_(ItemStack itemstack, Level world, LivingEntity entity) {
		// The base call runs first and its stack is the one returned. The procedure that follows
		// sees only the entity.
		ItemStack retval = super.m_5922_(itemstack, world, entity);
		double x = entity.m_20185_();
		double y = entity.m_20186_();
		double z = entity.m_20189_();
		SpiderSupplementPlayerFinishesUsingItemProcedure.execute(entity);
		return retval;
	}
}
