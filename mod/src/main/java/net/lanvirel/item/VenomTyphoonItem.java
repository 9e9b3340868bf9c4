/*
 * Item that on right-click runs VenomTyphoonRightClickedProcedure at the player's position, with
 * the stack held in the hand that was used.
 */
package net.lanvirel.item;

import net.lanvirel.procedures.VenomTyphoonRightClickedProcedure;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

public class VenomTyphoonItem extends Item {
	public VenomTyphoonItem(Item.Properties properties) {
		super(properties);
	}

	@Override
	public InteractionResult use(Level world, Player entity, InteractionHand hand) {
		// The base result is taken before the procedure runs and returned as it is, so nothing the
		// procedure does changes the result.
		InteractionResult ar = super.use(world, entity, hand);
		VenomTyphoonRightClickedProcedure.execute(world, entity.getX(), entity.getY(), entity.getZ(), entity, entity.getItemInHand(hand));
		return ar;
	}
}
