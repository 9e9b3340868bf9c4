/*
 * Teleports the caller to waypoint 1 stored on a held warp wayfinder. A per-player
 * track_warp_cooldown above zero blocks everything with a message. Otherwise the main-hand stack
 * is tried, then the off-hand stack, each only if it is a wayfinder and
 * Tel1dimensionmatchProcedure returns false. A successful jump sets the counter to 12000 and adds
 * a 20-tick item cooldown.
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

public class Coord1tpProcedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		// Checked before either hand, so while the counter is positive no hand is looked at, even
		// if neither holds a wayfinder.
		if ((entity.getData(LanvirelModVariables.PLAYER_VARIABLES)).track_warp_cooldown > 0) {
			if (entity instanceof ServerPlayer _player)
				_player.sendSystemMessage(Component
						.literal("Cannot teleport while the item is cooling down"), true);
		} else if ((entity instanceof LivingEntity _livEnt0 ? _livEnt0.getMainHandItem() : ItemStack.EMPTY)
				.getItem() == LanvirelModItems.WARP_WAYFINDER.get() && !Tel1dimensionmatchProcedure.execute(entity.level(), entity)) {
			{
				Entity _ent = entity;
				// Stored coordinates are shifted to the block centre and one block up. For
				// example, (10, 64, -3) lands at (10.5, 65, -2.5), and missing tags land at (0.5,
				// 1, 0.5). A waypoint saved in another dimension is not used.
				double _x = (((entity instanceof LivingEntity _livEnt1 ? _livEnt1.getMainHandItem() : ItemStack.EMPTY)
						.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)).copyTag()
								.getDoubleOr("target_1_x", 0.0))
						+ 0.5;
				double _y = (((entity instanceof LivingEntity _livEnt2 ? _livEnt2.getMainHandItem() : ItemStack.EMPTY)
						.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)).copyTag()
								.getDoubleOr("target_1_y", 0.0))
						+ 1;
				double _z = (((entity instanceof LivingEntity _livEnt3 ? _livEnt3.getMainHandItem() : ItemStack.EMPTY)
						.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)).copyTag()
								.getDoubleOr("target_1_z", 0.0))
						+ 0.5;
				// teleportTo sets the position, and for a ServerPlayer the connection teleport
				// also sends it to the client, keeping the current yaw and pitch.
				_ent.teleportTo(_x, _y, _z);
				if (_ent instanceof ServerPlayer _serverPlayer)
					_serverPlayer.connection.teleport(_x, _y, _z, _ent.getYRot(), _ent.getXRot());
			}
			if (entity instanceof ServerPlayer _player)
				_player.sendSystemMessage(Component.literal("Successfully teleported to waypoint 1"),
						true);
			{
				LanvirelModVariables.PlayerVariables _vars = entity.getData(LanvirelModVariables.PLAYER_VARIABLES);
				// Setting the counter is what makes the first test take the cooldown branch on the
				// next call, and markSyncDirty follows the write so the flagged state already
				// holds 12000.
				_vars.track_warp_cooldown = 12000;
				_vars.markSyncDirty();
			}
			// Separately from the counter, the wayfinder item gets a 20-tick cooldown, and the new
			// ItemStack only names the item whose cooldown is set.
			if (entity instanceof Player _player)
				_player.getCooldowns()
						.addCooldown(new ItemStack(LanvirelModItems.WARP_WAYFINDER.get()), 20);
		} else if ((entity instanceof LivingEntity _livEnt7 ? _livEnt7.getOffhandItem() : ItemStack.EMPTY)
				.getItem() == LanvirelModItems.WARP_WAYFINDER.get() && !Tel1dimensionmatchProcedure.execute(entity.level(), entity)) {
			{
				// Also reached when the main-hand wayfinder failed the dimension test, so a second
				// wayfinder in the off hand can still be used.
				Entity _ent = entity;
				double _x = (((entity instanceof LivingEntity _livEnt8 ? _livEnt8.getOffhandItem() : ItemStack.EMPTY)
						.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)).copyTag()
								.getDoubleOr("target_1_x", 0.0))
						+ 0.5;
				double _y = (((entity instanceof LivingEntity _livEnt9 ? _livEnt9.getOffhandItem() : ItemStack.EMPTY)
						.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)).copyTag()
								.getDoubleOr("target_1_y", 0.0))
						+ 1;
				double _z = (((entity instanceof LivingEntity _livEnt10 ? _livEnt10.getOffhandItem() : ItemStack.EMPTY)
						.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)).copyTag()
								.getDoubleOr("target_1_z", 0.0))
						+ 0.5;
				// Same position handling as the main-hand branch, read from the off-hand stack.
				_ent.teleportTo(_x, _y, _z);
				if (_ent instanceof ServerPlayer _serverPlayer)
					_serverPlayer.connection.teleport(_x, _y, _z, _ent.getYRot(), _ent.getXRot());
			}
			if (entity instanceof ServerPlayer _player)
				_player.sendSystemMessage(Component.literal("Successfully teleported to waypoint 1"),
						true);
			// In this branch the item cooldown is added before the counter is set, and the outcome
			// is the same as in the main-hand branch.
			if (entity instanceof Player _player)
				_player.getCooldowns()
						.addCooldown(new ItemStack(LanvirelModItems.WARP_WAYFINDER.get()), 20);
			{
				LanvirelModVariables.PlayerVariables _vars = entity.getData(LanvirelModVariables.PLAYER_VARIABLES);
				_vars.track_warp_cooldown = 12000;
				_vars.markSyncDirty();
			}
		}
	}
}
