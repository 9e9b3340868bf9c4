/*
 * Right-clicking runs a procedure with the player and otherwise keeps the base use behaviour.
 */
package net.lanvirel.item;

import net.lanvirel.procedures.HypnoticHellblasterRightClickedProcedure;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

public class HypnoticHellblasterItem extends Item {
	public HypnoticHellblasterItem(Item.Properties properties) {
		super(properties);
	}

	@Override
	public InteractionResult use(Level world, Player entity, InteractionHand hand) {
		// The base result is captured first and returned unchanged after the procedure.
		InteractionResult ar = super.use(world, entity, hand);
		HypnoticHellblasterRightClickedProcedure.execute(entity);
		return ar;
	}
}
