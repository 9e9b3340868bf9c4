/*
 * A single-stacking item that opens BackpackMenu on right-click. On the server it opens the menu
 * with a provider that builds the menu from a small buffer. The same fields go to the client
 * through the extra-data writer, so both sides build the menu from matching data.
 */
package net.lanvirel.item;

import io.netty.buffer.Unpooled;

import net.lanvirel.world.inventory.BackpackMenu;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

/**
 * Holds a 27-slot inventory (its item capability) and opens BackpackMenu on it from the hand it
 * is held in.
 */
public class ProwlerPackItem extends Item {
	public ProwlerPackItem(Item.Properties properties) {
		// With a stack size of 1, the hand slot always holds exactly the one pack the menu opens.
		super(properties.stacksTo(1));
	}

	@Override
	public InteractionResult use(Level world, Player entity, InteractionHand hand) {
		InteractionResult ar = super.use(world, entity, hand);
		// Only a server player opens the menu; on the client the base result is returned with no
		// other effect.
		if (entity instanceof ServerPlayer serverPlayer) {
			serverPlayer.openMenu(new MenuProvider() {
				@Override
				public Component getDisplayName() {
					// The title is the held stack's hover name, read when the menu opens, so a
					// renamed pack shows its custom name.
					return entity.getItemInHand(hand).getHoverName();
				}

				@Override
				public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
					// The menu reads a block position and then one byte, which binds it to the
					// stack held in that hand (0 is the main hand).
					FriendlyByteBuf packetBuffer = new FriendlyByteBuf(Unpooled.buffer());
					packetBuffer.writeBlockPos(entity.blockPosition());
					packetBuffer.writeByte(hand == InteractionHand.MAIN_HAND ? 0 : 1);
					return new BackpackMenu(id, inventory, packetBuffer);
				}
			}, buf -> {
				buf.writeBlockPos(entity.blockPosition());
				buf.writeByte(hand == InteractionHand.MAIN_HAND ? 0 : 1);
			});
		}
		// The base use result is returned on both sides, whether or not a menu was opened.
		return ar;
	}
}
