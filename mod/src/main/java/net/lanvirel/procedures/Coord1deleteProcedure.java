/*
 * Clears waypoint 1 on a held warp wayfinder by zeroing its stored x, y and z and overwriting its
 * dimension string, then confirms in the action bar. The main hand is checked first and the off
 * hand only when the main hand holds something else, so one call clears at most one stack. A
 * non-living entity sees ItemStack.EMPTY in both hands, so nothing changes.
 */
package net.lanvirel.procedures;

import net.lanvirel.init.LanvirelModItems;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public class Coord1deleteProcedure {
    public static void execute(Entity entity) {
        if (entity == null)
            return;
        // The held stack is fetched again for each write, and all four calls reach the same stack
        // in the slot, so their changes add up.
        if ((entity instanceof LivingEntity _livEnt ? _livEnt.getMainHandItem() : ItemStack.EMPTY)
                .getItem() == LanvirelModItems.WARP_WAYFINDER.get()) {
            {
                final String _tagName = "target_1_x";
                final double _tagValue = 0;
                // CustomData.update copies the stack's custom data (or an empty tag), applies the
                // lambda and stores the result back, so tags other than this one are kept.
                CustomData.update(DataComponents.CUSTOM_DATA, entity instanceof LivingEntity _livEnt ? _livEnt.getMainHandItem() : ItemStack.EMPTY,
                        tag -> tag.putDouble(_tagName, _tagValue));
            }
            {
                final String _tagName = "target_1_y";
                final double _tagValue = 0;
                CustomData.update(DataComponents.CUSTOM_DATA, entity instanceof LivingEntity _livEnt ? _livEnt.getMainHandItem() : ItemStack.EMPTY,
                        tag -> tag.putDouble(_tagName, _tagValue));
            }
            {
                final String _tagName = "target_1_z";
                final double _tagValue = 0;
                CustomData.update(DataComponents.CUSTOM_DATA, entity instanceof LivingEntity _livEnt ? _livEnt.getMainHandItem() : ItemStack.EMPTY,
                        tag -> tag.putDouble(_tagName, _tagValue));
            }
            {
                // Here the dimension becomes the one-character string "0".
                final String _tagName = "target_1_dimension";
                final String _tagValue = "0";
                CustomData.update(DataComponents.CUSTOM_DATA, entity instanceof LivingEntity _livEnt ? _livEnt.getMainHandItem() : ItemStack.EMPTY,
                        tag -> tag.putString(_tagName, _tagValue));
            }
            // Only a ServerPlayer is told, and true shows the text in the action bar rather than
            // in chat.
            if (entity instanceof ServerPlayer _player)
                _player.sendSystemMessage(Component.literal("Successfully deleted waypoint 1"), true);
        } else if ((entity instanceof LivingEntity _livEnt ? _livEnt.getOffhandItem() : ItemStack.EMPTY)
                .getItem() == LanvirelModItems.WARP_WAYFINDER.get()) {
            {
                // Reached only when the main hand does not hold a wayfinder, and the same three
                // coordinate keys are zeroed on the off-hand stack.
                final String _tagName = "target_1_x";
                final double _tagValue = 0;
                CustomData.update(DataComponents.CUSTOM_DATA, entity instanceof LivingEntity _livEnt ? _livEnt.getOffhandItem() : ItemStack.EMPTY,
                        tag -> tag.putDouble(_tagName, _tagValue));
            }
            {
                final String _tagName = "target_1_y";
                final double _tagValue = 0;
                CustomData.update(DataComponents.CUSTOM_DATA, entity instanceof LivingEntity _livEnt ? _livEnt.getOffhandItem() : ItemStack.EMPTY,
                        tag -> tag.putDouble(_tagName, _tagValue));
            }
            {
                final String _tagName = "target_1_z";
                final double _tagValue = 0;
                CustomData.update(DataComponents.CUSTOM_DATA, entity instanceof LivingEntity _livEnt ? _livEnt.getOffhandItem() : ItemStack.EMPTY,
                        tag -> tag.putDouble(_tagName, _tagValue));
            }
            {
                final String _tagName = "target_1_dimension";
                // In this branch the dimension is set to "none".
                final String _tagValue = "none";
                CustomData.update(DataComponents.CUSTOM_DATA, entity instanceof LivingEntity _livEnt ? _livEnt.getOffhandItem() : ItemStack.EMPTY,
                        tag -> tag.putString(_tagName, _tagValue));
            }
            // The message is identical for both hands, so the player is not told which stack was
            // cleared.
            if (entity instanceof ServerPlayer _player)
                _player.sendSystemMessage(Component.literal("Successfully deleted waypoint 1"), true);
        }
    }
}
