package net.lanvirel.item.inventory;

import javax.annotation.Nonnull;

import net.lanvirel.init.LanvirelModItems;
import net.lanvirel.world.inventory.SuperBackpackMenu;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.items.ItemStackHandler;

@Mod.EventBusSubscriber
public class SingularitySatchelInventoryCapability extends ItemStackHandler {

	@SubscribeEvent
	public static void onItemDropped(ItemTossEvent event) {
		// Tossing any singularity satchel closes an open SuperBackpackMenu; other menus stay open.
		if (event.getEntity().getItem().getItem() == LanvirelModItems.SINGULARITY_SATCHEL.get()) {
			Player player = event.getPlayer();
			AbstractContainerMenu menu = player.containerMenu;
			if (menu instanceof SuperBackpackMenu) {
				player.closeContainer();
			}
		}
	}

	public SingularitySatchelInventoryCapability() {
		// 93 slots, indexed 0 to 92.
		super(93);
	}

	@Override
	public int getSlotLimit(int slot) {
		return 64;
	}

	@Override
	public boolean isItemValid(int slot, @Nonnull ItemStack stack) {
		// Refuses singularity satchels in every slot, so a satchel cannot be stored inside
		// another.
		return !(stack.getItem() == LanvirelModItems.SINGULARITY_SATCHEL.get());

	}

	public void setSize(int size) {
	}
}
