/*
 * Handles a scythe swing. It first writes an empty marker string into the stack's custom data.
 * Then, for a player who passes the checks below, it schedules work for one tick later. That work
 * starts a 20-tick cooldown and sets an animation counter in persistent data. If both hands hold
 * the scythe, an off-hand swing follows five ticks after that.
 */
package net.lanvirel.procedures;

import net.lanvirel.LanvirelMod;
import net.lanvirel.init.LanvirelModItems;
import net.lanvirel.network.LanvirelModVariables;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.LevelAccessor;

public class SingularityScytheEntitySwingsItemProcedure {
	public static void execute(LevelAccessor world, Entity entity, ItemStack itemstack) {
		if (entity == null)
			return;
		// The marker is written on every non-null call, even when the swing is later ignored.
		CustomData.update(DataComponents.CUSTOM_DATA, itemstack, tag -> tag.putString("prevent_double_uuid", ""));
		// only swings made while sneaking is off, no right click just happened and no container screen is open
		if (!entity.isShiftKeyDown()
				&& !((entity.getData(LanvirelModVariables.PLAYER_VARIABLES)).just_right_clicked)
				&& entity instanceof Player _swingPlayer && _swingPlayer.containerMenu == _swingPlayer.inventoryMenu) {
			LanvirelMod.queueServerWork(1, () -> {
				// The cooldown is checked inside the delayed task, so any swing within the 20
				// ticks does nothing.
				if (!(entity instanceof Player _plrCldCheck) || !_plrCldCheck.getCooldowns().isOnCooldown(itemstack)) {
					if (entity instanceof Player _player)
						_player.getCooldowns().addCooldown(itemstack, 20);
					entity.getPersistentData().putDouble("sing_scythe_anim", 10.0);
					// when a scythe is held in both hands, follow up with an off-hand swing
					if ((entity instanceof LivingEntity _livEnt ? _livEnt.getMainHandItem() : ItemStack.EMPTY).getItem() == LanvirelModItems.SINGULARITY_SCYTHE.get()
							&& (entity instanceof LivingEntity _livEnt1 ? _livEnt1.getOffhandItem() : ItemStack.EMPTY).getItem() == LanvirelModItems.SINGULARITY_SCYTHE.get()) {
						// The delay is counted from the delayed task, making the off-hand swing
						// six ticks after the original swing.
						LanvirelMod.queueServerWork(5, () -> {
							if (entity instanceof LivingEntity _living)
								_living.swing(InteractionHand.OFF_HAND, true);
						});
					}
				}
			});
		}
	}
}
