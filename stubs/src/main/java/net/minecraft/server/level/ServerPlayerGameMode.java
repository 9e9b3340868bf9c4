// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members through which the host reaches the mod's code.
package net.minecraft.server.level;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ServerPlayerGameMode {
	// a use that the player's client sends: none for a spectator or while the item cools down; else the item's use runs
	// (it may start using the item), and a stack it used up leaves the hand
	public InteractionResult useItem(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand) {
		if (player.isSpectator() || player.getCooldowns().isOnCooldown(stack))
			return InteractionResult.PASS;
		InteractionResult result = stack.getItem().use(level, player, hand);
		if (player.getItemInHand(hand).isEmpty())
			player.setItemInHand(hand, ItemStack.EMPTY);
		return result;
	}
}
