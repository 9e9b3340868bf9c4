/*
 * Resets waypoint 3 on a held warp wayfinder: x, y and z become 0, the dimension becomes "0", and
 * a ServerPlayer sees a confirmation in the action bar. The main hand wins when both hands hold a
 * wayfinder, and the off hand is used only otherwise. A non-living entity or empty hands change
 * nothing, because ItemStack.EMPTY never matches the wayfinder item.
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

public class Coord3deleteProcedure {
    public static void execute(Entity entity) {
        if (entity == null)
            return;
        // Comparing getItem() with the registered wayfinder matches any stack of that item
        // regardless of its stored data.
        if ((entity instanceof LivingEntity _livEnt ? _livEnt.getMainHandItem() : ItemStack.EMPTY)
                .getItem() == LanvirelModItems.WARP_WAYFINDER.get()) {
            {
                final String _tagName = "target_3_x";
                final double _tagValue = 0;
                // Each write re-reads the main-hand stack and goes through CustomData.update,
                // which copies the current tag, applies the put and sets the result back. The four
                // writes therefore build on each other, and keys other than these stay.
                CustomData.update(DataComponents.CUSTOM_DATA, entity instanceof LivingEntity _livEnt ? _livEnt.getMainHandItem() : ItemStack.EMPTY,
                        tag -> tag.putDouble(_tagName, _tagValue));
            }
            {
                final String _tagName = "target_3_y";
                final double _tagValue = 0;
                CustomData.update(DataComponents.CUSTOM_DATA, entity instanceof LivingEntity _livEnt ? _livEnt.getMainHandItem() : ItemStack.EMPTY,
                        tag -> tag.putDouble(_tagName, _tagValue));
            }
            {
                final String _tagName = "target_3_z";
                final double _tagValue = 0;
                CustomData.update(DataComponents.CUSTOM_DATA, entity instanceof LivingEntity _livEnt ? _livEnt.getMainHandItem() : ItemStack.EMPTY,
                        tag -> tag.putDouble(_tagName, _tagValue));
            }
            {
                // The dimension is replaced by "0" rather than removed, so the key stays present
                // with a one-character value.
                final String _tagName = "target_3_dimension";
                final String _tagValue = "0";
                CustomData.update(DataComponents.CUSTOM_DATA, entity instanceof LivingEntity _livEnt ? _livEnt.getMainHandItem() : ItemStack.EMPTY,
                        tag -> tag.putString(_tagName, _tagValue));
            }
            // Sent in both branches with the same text, and only when entity is a ServerPlayer.
            if (entity instanceof ServerPlayer _player)
                _player.sendSystemMessage(Component.literal("Successfully deleted waypoint 3"), true);
        } else if ((entity instanceof LivingEntity _livEnt ? _livEnt.getOffhandItem() : ItemStack.EMPTY)
                .getItem() == LanvirelModItems.WARP_WAYFINDER.get()) {
            {
                // Off-hand branch: the same four writes, applied to the off-hand stack.
                final String _tagName = "target_3_x";
                final double _tagValue = 0;
                CustomData.update(DataComponents.CUSTOM_DATA, entity instanceof LivingEntity _livEnt ? _livEnt.getOffhandItem() : ItemStack.EMPTY,
                        tag -> tag.putDouble(_tagName, _tagValue));
            }
            {
                final String _tagName = "target_3_y";
                final double _tagValue = 0;
                CustomData.update(DataComponents.CUSTOM_DATA, entity instanceof LivingEntity _livEnt ? _livEnt.getOffhandItem() : ItemStack.EMPTY,
                        tag -> tag.putDouble(_tagName, _tagValue));
            }
            {
                final String _tagName = "target_3_z";
                final double _tagValue = 0;
                CustomData.update(DataComponents.CUSTOM_DATA, entity instanceof LivingEntity _livEnt ? _livEnt.getOffhandItem() : ItemStack.EMPTY,
                        tag -> tag.putDouble(_tagName, _tagValue));
            }
            {
                // Unlike waypoint 1's off-hand reset, this branch also writes "0".
                final String _tagName = "target_3_dimension";
                final String _tagValue = "0";
                CustomData.update(DataComponents.CUSTOM_DATA, entity instanceof LivingEntity _livEnt ? _livEnt.getOffhandItem() : ItemStack.EMPTY,
                        tag -> tag.putString(_tagName, _tagValue));
            }
            // true routes the text to the action bar instead of chat.
            if (entity instanceof ServerPlayer _player)
                _player.sendSystemMessage(Component.literal("Successfully deleted waypoint 3"), true);
        }
    }
}
