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
		String _extraTagName = "prevent_double_uuid";
		String _extraTagValue = "";
		// Every swing clears the UUID that the hit procedure stored, so that value lasts only
		// until the next swing.
		CustomData.update(DataComponents.CUSTOM_DATA, itemstack, tag -> tag.putString(_extraTagName, _extraTagValue));
		// No effect while sneaking, right after a right click, or while any container other than
		// the player's own inventory is open.
		if (!entity.isShiftKeyDown() && !((LanvirelModVariables.PlayerVariables) entity.getData(LanvirelModVariables.PLAYER_VARIABLES)).just_right_clicked
				&& entity instanceof Player _plr24 && _plr24.containerMenu == _plr24.inventoryMenu) {
			// The cooldown check and the animation run one tick after the swing, not during it.
			LanvirelMod.queueServerWork(1, () -> {
				if (!((entity instanceof Player _plrCldCheck6) && _plrCldCheck6.getCooldowns().isOnCooldown(itemstack))) {
					if (entity instanceof Player _player)
						_player.getCooldowns().addCooldown(itemstack, (int) 20);
					entity.getPersistentData().putDouble("sing_scythe_anim", 10);
					if ((entity instanceof LivingEntity _livEnt ? _livEnt.getMainHandItem() : ItemStack.EMPTY).getItem() == LanvirelModItems.SINGULARITY_SCYTHE.get()
							&& (entity instanceof LivingEntity _livEnt ? _livEnt.getOffhandItem() : ItemStack.EMPTY).getItem() == LanvirelModItems.SINGULARITY_SCYTHE.get()) {
						// With a scythe in both hands, the off hand swings 5 ticks after the
						// main-hand handling.
						LanvirelMod.queueServerWork(5, () -> {
							if (entity instanceof LivingEntity _entity)
								_entity.swing(InteractionHand.OFF_HAND, true);
						});
					}
				}
			});
		}
	}
}
