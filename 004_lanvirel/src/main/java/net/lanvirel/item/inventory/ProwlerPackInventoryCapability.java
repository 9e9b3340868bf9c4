package net.lanvirel.item.inventory;

import javax.annotation.Nonnull;

import net.lanvirel.init.LanvirelModItems;
import net.lanvirel.world.inventory.BackpackMenu;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.items.ItemStackHandler;

@Mod.EventBusSubscriber
public class ProwlerPackInventoryCapability extends ItemStackHandler {

	@SubscribeEvent
	public static void onItemDropped(ItemTossEvent event) {
		// Tossing any prowler pack closes an open BackpackMenu; other menus stay open.
		if (event.getEntity().getItem().getItem() == LanvirelModItems.PROWLER_PACK.get()) {
			Player player = event.getPlayer();
			AbstractContainerMenu menu = player.containerMenu;
			if (menu instanceof BackpackMenu) {
				player.closeContainer();
			}
		}
	}

	public ProwlerPackInventoryCapability() {
		// 27 slots, indexed 0 to 26.
		super(27);
	}

	@Override
	public int getSlotLimit(int slot) {
		return 64;
	}

	@Override
	public boolean isItemValid(int slot, @Nonnull ItemStack stack) {
		// Refuses prowler packs in every slot, so a pack cannot be stored inside another.
		return !(stack.getItem() == LanvirelModItems.PROWLER_PACK.get());

	}

	public void setSize(int size) {
	}
}
