package net.lanvirel.item;

import java.util.List;

import net.lanvirel.procedures.HemolymphPlayerFinishesUsingItemProcedure;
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
public class RawHemolymphItem extends Item {
	public RawHemolymphItem() {
		super(new Item.Properties().m_41497_(Rarity.RARE).m_41489_(new FoodProperties.Builder().m_38760_(5).m_38758_(0.3f).m_38765_().m_38767_()));
	}

	@Override
	public int m_8105_(ItemStack itemstack) {
		return 20;
	}

	@Override
	public void m_7373_(ItemStack itemstack, Level world, List<Component> list, TooltipFlag flag) {
		super.m_7373_(itemstack, world, list, flag);
		// Three keys appended after the base lines, in numbered order.
		list.add(Component.m_237115_("item.lanvirel.raw_hemolymph.description_0"));
		list.add(Component.m_237115_("item.lanvirel.raw_hemolymph.description_1"));
		list.add(Component.m_237115_("item.lanvirel.raw_hemolymph.description_2"));
	}

	@Override
	public ItemStack m_5922_(ItemStack itemstack, Level world, LivingEntity entity) {
		// The base call runs first. The procedure then gets only the entity, and the stack the
		// base call returned is what is passed back.
		ItemStack retval = super.m_5922_(itemstack, world, entity);
		double x = entity.m_20185_();
		double y = entity.m_20186_();
		double z = entity.m_20189_();
		HemolymphPlayerFinishesUsingItemProcedure.execute(entity);
		return retval;
	}
}
