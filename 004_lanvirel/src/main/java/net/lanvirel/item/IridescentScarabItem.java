package net.lanvirel.item;

import java.util.List;

import net.lanvirel.procedures.RequiredForAnimProcedure;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;

/**
 * Item with its own use handlers only; it has no attribute or tick overrides.
 */
public class IridescentScarabItem extends Item {
	public IridescentScarabItem() {
		super(new Item.Properties().m_41487_(1).m_41497_(Rarity.RARE));
	}

	@Override
	public UseAnim m_6164_(ItemStack itemstack) {
		return UseAnim.BOW;
	}

	@Override
	public int m_8105_(ItemStack itemstack) {
		return 1;
	}


	@Override
	public void m_7373_(ItemStack itemstack, Level world, List<Component> list, TooltipFlag flag) {
		super.m_7373_(itemstack, world, list, flag);
		// Keys are appended after the base class's lines, in numbered order.
		list.add(Component.m_237115_("item.lanvirel.iridescent_scarab.description_0"));
		list.add(Component.m_237115_("item.lanvirel.iridescent_scarab.description_1"));
		list.add(Component.m_237115_("item.lanvirel.iridescent_scarab.description_2"));

	}


	@Override
	public InteractionResultHolder<ItemStack> m_7203_(Level world, Player entity, InteractionHand hand) {
		// The base result is returned unchanged. The call on the player runs whatever that result
		// was.
		InteractionResultHolder<ItemStack> retval = super.m_7203_(world, entity, hand);
		entity.m_6672_(hand);
		return retval;
	}


	@Override
	public void m_5551_(ItemStack itemstack, Level world, LivingEntity entity, int duration) {
		// All arguments are ignored; only the shared procedure runs.
		RequiredForAnimProcedure.execute();
	}
}
