/*
 * Migrates saved entity attribute lists before AttributeMap loads them, renaming two Forge
 * attribute names to NeoForge names. Lists with no such name pass through unchanged; otherwise a
 * new list is built.
 */
package net.lanvirel.mixin;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.entity.ai.attributes.AttributeMap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(AttributeMap.class)
abstract class ExtraLegacyForgeAttributesMixin {
    /**
     * Replaces the list argument at the start of load, so the method reads the migrated list.
     */
    @ModifyVariable(method = "load", at = @At("HEAD"), argsOnly = true)
    private ListTag extraTriggersMigrateForgeAttributes(ListTag attributes) {
        if (attributes.stream().noneMatch(tag -> tag instanceof CompoundTag entry
            && extraTriggersNeoForgeAttribute(entry.getString("Name")) != null)) {
            return attributes;
        }

        // Gathers every name first, so a rename whose target appears anywhere in the list, even
        // later, is dropped.
        Set<String> names = new HashSet<>();
        for (int i = 0; i < attributes.size(); i++) {
            names.add(attributes.getCompound(i).getString("Name"));
        }

        // Renamed entries are dropped when the new name is already present.
        ListTag migrated = new ListTag();
        for (int i = 0; i < attributes.size(); i++) {
            CompoundTag entry = attributes.getCompound(i);
            String replacement = extraTriggersNeoForgeAttribute(entry.getString("Name"));
            if (replacement == null) {
                migrated.add(entry);
            } else if (names.add(replacement)) {
                // Renames a copy so the incoming tag stays unmodified.
                CompoundTag copy = entry.copy();
                copy.putString("Name", replacement);
                migrated.add(copy);
            }
        }
        return migrated;
    }

    @Unique
    private static String extraTriggersNeoForgeAttribute(String name) {
        return switch (name) {
            case "forge:step_height_addition" -> "neoforge:step_height";
            case "forge:entity_gravity" -> "neoforge:entity_gravity";
            default -> null;
        };
    }
}
