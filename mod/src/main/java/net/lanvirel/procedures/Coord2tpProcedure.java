/*
 * Teleports the caller to waypoint 2 stored on a held warp wayfinder. A positive
 * track_warp_cooldown in the player's variables stops the call with a message. Otherwise the main
 * hand, then the off hand, is used if it holds a wayfinder whose saved dimension savedElsewhere
 * does not reject. After a jump the counter becomes 12000 and the item gets a 20-tick cooldown.
 */
package net.lanvirel.procedures;

import net.lanvirel.init.LanvirelModItems;
import net.lanvirel.network.LanvirelModVariables;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public class Coord2tpProcedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		// The cooldown check comes first, so its message is shown even when no wayfinder is held.
		if ((entity.getData(LanvirelModVariables.PLAYER_VARIABLES)).track_warp_cooldown > 0) {
			if (entity instanceof ServerPlayer _player)
				_player.sendSystemMessage(Component
						.literal("Cannot teleport while the item is cooling down"), true);
		} else if ((entity instanceof LivingEntity _livEnt0 ? _livEnt0.getMainHandItem() : ItemStack.EMPTY)
				.getItem() == LanvirelModItems.WARP_WAYFINDER.get() && !savedElsewhere(entity, entity instanceof LivingEntity _livEnt11 ? _livEnt11.getMainHandItem() : ItemStack.EMPTY)) {
			{
				Entity _ent = entity;
				// The target is the stored point plus 0.5, 1 and 0.5. For example, (-20, 70, 5)
				// becomes (-19.5, 71, 5.5), and absent tags give (0.5, 1, 0.5). A waypoint saved
				// in another dimension is not used.
				double _x = (((entity instanceof LivingEntity _livEnt1 ? _livEnt1.getMainHandItem() : ItemStack.EMPTY)
						.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)).copyTag()
								.getDoubleOr("target_2_x", 0.0))
						+ 0.5;
				double _y = (((entity instanceof LivingEntity _livEnt2 ? _livEnt2.getMainHandItem() : ItemStack.EMPTY)
						.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)).copyTag()
								.getDoubleOr("target_2_y", 0.0))
						+ 1;
				double _z = (((entity instanceof LivingEntity _livEnt3 ? _livEnt3.getMainHandItem() : ItemStack.EMPTY)
						.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)).copyTag()
								.getDoubleOr("target_2_z", 0.0))
						+ 0.5;
				// Moves the entity, and a ServerPlayer also gets the position sent over its
				// connection with yaw and pitch unchanged.
				_ent.teleportTo(_x, _y, _z);
				if (_ent instanceof ServerPlayer _serverPlayer)
					_serverPlayer.connection.teleport(_x, _y, _z, _ent.getYRot(), _ent.getXRot());
			}
			// Sent only to a ServerPlayer, and in the action bar because of the true flag.
			if (entity instanceof ServerPlayer _player)
				_player.sendSystemMessage(Component.literal("Successfully teleported to waypoint 2"),
						true);
			{
				LanvirelModVariables.PlayerVariables _vars = entity.getData(LanvirelModVariables.PLAYER_VARIABLES);
				// Writing 12000 makes the test at the top take the cooldown branch on later calls
				// for as long as the counter stays positive.
				_vars.track_warp_cooldown = 12000;
				_vars.markSyncDirty();
			}
			// The 20-tick item cooldown is kept apart from the counter, and the fresh ItemStack
			// only identifies the wayfinder item.
			if (entity instanceof Player _player)
				_player.getCooldowns()
						.addCooldown(new ItemStack(LanvirelModItems.WARP_WAYFINDER.get()), 20);
		} else if ((entity instanceof LivingEntity _livEnt7 ? _livEnt7.getOffhandItem() : ItemStack.EMPTY)
				.getItem() == LanvirelModItems.WARP_WAYFINDER.get() && !savedElsewhere(entity, entity instanceof LivingEntity _livEnt12 ? _livEnt12.getOffhandItem() : ItemStack.EMPTY)) {
			{
				// Reached when the main hand holds no wayfinder or its waypoint 2 was saved in
				// another dimension. The off-hand stack's own dimension tag is then checked.
				Entity _ent = entity;
				double _x = (((entity instanceof LivingEntity _livEnt8 ? _livEnt8.getOffhandItem() : ItemStack.EMPTY)
						.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)).copyTag()
								.getDoubleOr("target_2_x", 0.0))
						+ 0.5;
				double _y = (((entity instanceof LivingEntity _livEnt9 ? _livEnt9.getOffhandItem() : ItemStack.EMPTY)
						.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)).copyTag()
								.getDoubleOr("target_2_y", 0.0))
						+ 1;
				double _z = (((entity instanceof LivingEntity _livEnt10 ? _livEnt10.getOffhandItem() : ItemStack.EMPTY)
						.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)).copyTag()
								.getDoubleOr("target_2_z", 0.0))
						+ 0.5;
				_ent.teleportTo(_x, _y, _z);
				if (_ent instanceof ServerPlayer _serverPlayer)
					_serverPlayer.connection.teleport(_x, _y, _z, _ent.getYRot(), _ent.getXRot());
			}
			if (entity instanceof ServerPlayer _player)
				_player.sendSystemMessage(Component.literal("Successfully teleported to waypoint 2"),
						true);
			{
				LanvirelModVariables.PlayerVariables _vars = entity.getData(LanvirelModVariables.PLAYER_VARIABLES);
				_vars.track_warp_cooldown = 12000;
				_vars.markSyncDirty();
			}
			if (entity instanceof Player _player)
				_player.getCooldowns()
						.addCooldown(new ItemStack(LanvirelModItems.WARP_WAYFINDER.get()), 20);
		}
	}

	// As Tel1dimensionmatchProcedure does for waypoint 1: a saved dimension of 2 characters or more
	// that is not the current one.
	private static boolean savedElsewhere(Entity entity, ItemStack wayfinder) {
		// A missing tag yields "", which has length 0 and so never blocks the teleport.
		String dimension = wayfinder.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getStringOr("target_2_dimension", "");
		// The stored string is compared with "" plus the level's dimension key, so it must equal
		// that key's string form exactly. For example, "" or "0" gives false because it is too
		// short, and any other string of two or more characters that differs gives true.
		return dimension.length() >= 2 && !dimension.equals("" + entity.level().dimension());
	}
}
