package net.lanvirel.item;

import java.util.List;

import net.lanvirel.procedures.ScorchedSoupPlayerFinishesUsingItemProcedure;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Food item that runs a procedure once the base finish logic is done.
 */
public class ScorchedSoupItem extends Item {
	public ScorchedSoupItem() {
		super(new Item.Properties().m_41486_().m_41497_(Rarity.EPIC).m_41489_(new FoodProperties.Builder().m_38760_(50).m_38758_(2f).m_38765_().m_38767_()));
	}

	@Override
	public int m_8105_(ItemStack itemstack) {
		return 40;
	}

	/**
	 * Client distribution only, so server code must not call it. Always true, whatever the stack.
	 */
	@OnlyIn(Dist.CLIENT)
	public boolean m_5812_(ItemStack itemstack) {
		return true;
	}

	@Override
	public void m_7373_(ItemStack itemstack, Level world, List<Component> list, TooltipFlag flag) {
		super.m_7373_(itemstack, world, list, flag);
		// Keys come after the base class's lines, in numbered order.
		list.add(Component.m_237115_("item.lanvirel.scorched_soup.description_0"));
		list.add(Component.m_237115_("item.lanvirel.scorched_soup.description_1"));
		list.add(Component.m_237115_("item.lanvirel.scorched_soup.description_2"));
	}

	@Override
	public ItemStack m_5922_(ItemStack itemstack, Level world, LivingEntity entity) {
		// The base result is captured before the procedure runs and returned as is. The procedure
		// receives only the entity.
		ItemStack retval = super.m_5922_(itemstack, world, entity);
		double x = entity.m_20185_();
		double y = entity.m_20186_();
		double z = entity.m_20189_();
		ScorchedSoupPlayerFinishesUsingItemProcedure.execute(entity);
		return retval;
	}
}
