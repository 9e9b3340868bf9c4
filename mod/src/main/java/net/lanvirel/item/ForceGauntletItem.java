/*
 * Hooks four item events to separate procedures: right-click, swing, crafting and dropping by a
 * player. The base result is kept and returned for every event except dropping.
 */
package net.lanvirel.item;

import net.lanvirel.procedures.ForceGauntletEntitySwingsItemProcedure;
import net.lanvirel.procedures.ForceGauntletItemIsCraftedsmeltedProcedure;
import net.lanvirel.procedures.ForceGauntletItemIsDroppedByPlayerProcedure;
import net.lanvirel.procedures.ForceGauntletRightclickedProcedure;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ForceGauntletItem extends Item {
	public ForceGauntletItem(Item.Properties properties) {
		super(properties);
	}

	@Override
	public InteractionResult use(Level world, Player entity, InteractionHand hand) {
		// The base result is taken before the procedure runs and returned unchanged, so the
		// procedure cannot alter the interaction result.
		InteractionResult ar = super.use(world, entity, hand);
		ForceGauntletRightclickedProcedure.execute(entity);
		return ar;
	}

	@Override
	public boolean onEntitySwing(ItemStack itemstack, LivingEntity entity, InteractionHand hand) {
		boolean retval = super.onEntitySwing(itemstack, entity, hand);
		// The swinging entity's own level is passed, since this hook gives no level.
		ForceGauntletEntitySwingsItemProcedure.execute(entity.level(), entity);
		return retval;
	}

	@Override
	public void onCraftedBy(ItemStack itemstack, Player entity) {
		super.onCraftedBy(itemstack, entity);
		// Runs after the base crafted logic and gets the crafted stack along with the player's
		// level.
		ForceGauntletItemIsCraftedsmeltedProcedure.execute(entity.level(), itemstack);
	}

	@Override
	public boolean onDroppedByPlayer(ItemStack itemstack, Player entity) {
		// The base method is not called here.
		ForceGauntletItemIsDroppedByPlayerProcedure.execute(entity);
		// Always returns true, whatever the procedure did.
		return true;
	}
}
