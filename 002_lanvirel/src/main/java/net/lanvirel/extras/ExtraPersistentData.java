/*
 * Getter and setter for the extra tag that ExtraFabricData.data reads.
 */
package net.lanvirel.extras;

import net.minecraft.nbt.CompoundTag;

public interface ExtraPersistentData {
    CompoundTag extraTriggersData_lanvirel();

    void extraTriggersData_lanvirel(CompoundTag data);
}
