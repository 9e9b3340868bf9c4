/*
 * Puts every non-equipment inventory stack and each of the four worn armour pieces on a 1-tick
 * cooldown through the player's cooldown tracker. It then zeroes the entity's
 * inherent_power_cooldown variable and marks the variables for sync, so the power can be used
 * again at once.
 */
package net.lanvirel.procedures;

import net.lanvirel.network.LanvirelModVariables;
import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;

public class CreativeCooldownResetRightclickedProcedure {
	public static void execute(LevelAccessor world, Entity entity) {
		if (entity == null)
			return;
		// cooldown item
		for (ItemStack inventoryItemStack : (entity instanceof Player _plrInv ? _plrInv.getInventory().getNonEquipmentItems() : NonNullList.<ItemStack>create())) {
			// For non-players the loop runs over an empty list, and the armour steps below are
			// skipped; an empty slot passes ItemStack.EMPTY to addCooldown.
			if (entity instanceof Player _player)
				(_player.getCooldowns()).addCooldown(inventoryItemStack, 1);
		}
		// cooldown feet
		if (entity instanceof Player _player)
			(_player.getCooldowns()).addCooldown(entity instanceof LivingEntity living ? living.getItemBySlot(EquipmentSlot.FEET) : ItemStack.EMPTY, 1);
		// cooldown legs
		if (entity instanceof Player _player)
			(_player.getCooldowns()).addCooldown(entity instanceof LivingEntity living ? living.getItemBySlot(EquipmentSlot.LEGS) : ItemStack.EMPTY, 1);
		// cooldown chest
		if (entity instanceof Player _player)
			(_player.getCooldowns()).addCooldown(entity instanceof LivingEntity living ? living.getItemBySlot(EquipmentSlot.CHEST) : ItemStack.EMPTY, 1);
		// cooldown head
		if (entity instanceof Player _player)
			(_player.getCooldowns()).addCooldown(entity instanceof LivingEntity living ? living.getItemBySlot(EquipmentSlot.HEAD) : ItemStack.EMPTY, 1);
		{
			// This reset runs for any non-null entity, player or not, and markSyncDirty follows
			// the write so the zeroed value is flagged.
			LanvirelModVariables.PlayerVariables playerVars = entity.getData(LanvirelModVariables.PLAYER_VARIABLES);
			playerVars.inherent_power_cooldown = 0.0;
			playerVars.markSyncDirty();
		}
	}
}
