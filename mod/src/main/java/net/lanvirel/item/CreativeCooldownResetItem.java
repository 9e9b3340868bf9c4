/*
 * Item that runs CreativeCooldownResetRightclickedProcedure with the level and player each time it
 * is used, then returns the base use result.
 */
package net.lanvirel.item;

import net.lanvirel.procedures.CreativeCooldownResetRightclickedProcedure;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

public class CreativeCooldownResetItem extends Item {
	public CreativeCooldownResetItem(Item.Properties properties) {
		super(properties);
	}

	@Override
	public InteractionResult use(Level world, Player entity, InteractionHand hand) {
		InteractionResult ar = super.use(world, entity, hand);
		// Runs on every use, whatever super.use returned, and never changes the result handed
		// back.
		CreativeCooldownResetRightclickedProcedure.execute(world, entity);
		return ar;
	}
}
