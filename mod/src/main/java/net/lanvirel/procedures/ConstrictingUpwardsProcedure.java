/*
 * Returns true only when entity is neither sneaking nor sprinting, and false for a null entity.
 */
package net.lanvirel.procedures;

import net.minecraft.world.entity.Entity;

public class ConstrictingUpwardsProcedure {
    public static boolean execute(Entity entity) {
        if (entity == null)
            return false;
        return (!entity.isShiftKeyDown() && !entity.isSprinting());
    }
}
