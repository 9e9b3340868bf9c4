package net.lanvirel.item;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Plain item with tooltip lines and a client-only flag override. It has no use handlers.
 */
public class SealedGoldenScarabItem extends Item {
	public SealedGoldenScarabItem() {
		super(new Item.Properties().m_41487_(10).m_41497_(Rarity.EPIC));
	}

	/**
	 * Exists only in the client distribution, so it must not be called from server code. True for
	 * every stack.
	 */
	@OnlyIn(Dist.CLIENT)
	public boolean m_5812_(ItemStack itemstack) {
		return true;
	}

	@Override
	public void m_7373_(ItemStack itemstack, Level world, List<Component> list, TooltipFlag flag) {
		super.m_7373_(itemstack, world, list, flag);
		// Appended after the base lines, in numbered order.
		list.add(Component.m_237115_("item.lanvirel.sealed_golden_scarab.description_0"));
		list.add(Component.m_237115_("item.lanvirel.sealed_golden_scarab.description_1"));
		list.add(Component.m_237115_("item.lanvirel.sealed_golden_scarab.description_2"));
	}
}
