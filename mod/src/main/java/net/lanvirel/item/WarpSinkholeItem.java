/*
 * Item that runs WarpSinkholeRightclickedOnBlockProcedure when used on a block, passing the
 * clicked block's coordinates, the player and the stack.
 */
package net.lanvirel.item;

import net.lanvirel.procedures.WarpSinkholeRightclickedOnBlockProcedure;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;

public class WarpSinkholeItem extends Item {
	public WarpSinkholeItem(Item.Properties properties) {
		super(properties);
	}

	@Override
	public InteractionResult useOn(UseOnContext context) {
		// The base result is discarded, so SUCCESS is returned whatever the procedure does.
		super.useOn(context);
		// UseOnContext.getPlayer can be null, so the procedure may receive a null player.
		WarpSinkholeRightclickedOnBlockProcedure.execute(context.getLevel(), context.getClickedPos().getX(), context.getClickedPos().getY(),
				context.getClickedPos().getZ(), context.getPlayer(), context.getItemInHand());
		return InteractionResult.SUCCESS;
	}
}
