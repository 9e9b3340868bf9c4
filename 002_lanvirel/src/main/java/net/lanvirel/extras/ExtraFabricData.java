/*
 * Helpers that connect procedure code to stored extra data and to inventories. The extra data is a
 * CompoundTag held by objects implementing ExtraPersistentData. read and write move it to and from
 * saved values. Item stacks go to and from tags through a registry-aware NBT context. Inventories
 * are found from entities, block entities or item components, and slot numbers arrive as doubles
 * that are range-checked before any access.
 */
package net.lanvirel.extras;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.npc.InventoryCarrier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * Static helpers for lanvirel's extra NBT data and for the inventories of entities, block entities
 * and item stacks.
 */
public final class ExtraFabricData {
    /**
     * write stores under this key, and read tries it first.
     */
    public static final String KEY = "lanvirel:extra_triggers_data";

    private ExtraFabricData() {
    }

    /**
     * A holder without ExtraPersistentData, including null, gets a new empty tag that is stored
     * nowhere, so edits to it are lost.
     */
    public static CompoundTag data(Object holder) {
        return holder instanceof ExtraPersistentData data ? data.extraTriggersData_lanvirel() : new CompoundTag();
    }

    // Falls back to data saved under the Forge/NeoForge persistent data keys.
    public static CompoundTag read(ValueInput input) {
        // The lanvirel key wins over NeoForgeData, which wins over ForgeData. The result is copied,
        // so later edits never change the decoded tag.
        return input.read(KEY, CompoundTag.CODEC)
                .or(() -> input.read("NeoForgeData", CompoundTag.CODEC))
                .or(() -> input.read("ForgeData", CompoundTag.CODEC))
                .map(CompoundTag::copy)
                .orElseGet(CompoundTag::new);
    }

    public static void write(ValueOutput output, CompoundTag data) {
        // An empty tag writes nothing. On the next load, read may then fall back to a NeoForgeData
        // or ForgeData entry if one exists.
        if (!data.isEmpty()) {
            output.store(KEY, CompoundTag.CODEC, data);
        }
    }

    public static CompoundTag blockData(LevelAccessor world, double x, double y, double z) {
        // BlockPos.containing floors each coordinate, so (1.7, 64.0, -0.2) becomes (1, 64, -1). A
        // null world or a missing block entity yields an empty tag.
        return world == null ? new CompoundTag() : data(world.getBlockEntity(BlockPos.containing(x, y, z)));
    }

    public static void blockChanged(LevelAccessor world, double x, double y, double z) {
        BlockPos position = BlockPos.containing(x, y, z);
        // Only a position holding a block entity is marked changed. The update is sent only when
        // the accessor is a full Level, with the same state as old and new, so clients resync
        // without a block change.
        BlockEntity blockEntity = world.getBlockEntity(position);
        if (blockEntity != null) {
            blockEntity.setChanged();
            if (world instanceof Level level) {
                BlockState state = level.getBlockState(position);
                level.sendBlockUpdated(position, state, state, 3);
            }
        }
    }

    public static ItemStack getStack(CompoundTag data, String key, HolderLookup.Provider registries) {
        // A missing key gives an empty compound, and any parse failure returns ItemStack.EMPTY.
        return ItemStack.OPTIONAL_CODEC.parse(registries.createSerializationContext(NbtOps.INSTANCE), data.getCompoundOrEmpty(key)).result().orElse(ItemStack.EMPTY);
    }

    public static void putStack(CompoundTag data, String key, ItemStack stack, HolderLookup.Provider registries) {
        DataResult<Tag> encoded = ItemStack.OPTIONAL_CODEC.encodeStart(registries.createSerializationContext(NbtOps.INSTANCE), stack);
        // If encoding fails, any existing entry under the key stays as it was.
        encoded.result().ifPresent(tag -> data.put(key, tag));
    }

    /**
     * The checks run in this order, so a player always yields its own inventory even if it matches
     * a later case. Null comes back when nothing matches.
     */
    public static Container inventory(Entity entity) {
        if (entity instanceof Player player) {
            return player.getInventory();
        }
        if (entity instanceof ExtraInventoryOwner owner) {
            return owner.extraTriggersInventory();
        }
        if (entity instanceof Container container) {
            return container;
        }
        if (entity instanceof InventoryCarrier carrier) {
            return carrier.getInventory();
        }
        return null;
    }

    public static ItemStack itemSlot(ItemStack stack, int slot, HolderLookup.Provider registries) {
        if (stack.isEmpty() || slot < 0) {
            return ItemStack.EMPTY;
        }
        CustomData customData = stack.get(DataComponents.CUSTOM_DATA);
        if (customData != null) {
            // A list in custom data named after the item path, such as "inventory_backpack" for
            // path "backpack", takes priority. Once that list exists, an out-of-range slot returns
            // EMPTY without consulting the container component. Slots index list positions.
            String itemId = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
            ListTag items = customData.copyTag().getList("inventory_" + itemId).orElse(null);
            if (items != null) {
                if (slot >= items.size()) {
                    return ItemStack.EMPTY;
                }
                return items.getCompound(slot).flatMap(tag -> ItemStack.OPTIONAL_CODEC.parse(registries.createSerializationContext(NbtOps.INSTANCE), tag).result()).orElse(ItemStack.EMPTY);
            }
        }
        ItemContainerContents contents = stack.get(DataComponents.CONTAINER);
        // Otherwise the slot counts into the container component's items, e.g. slot 2 skips two.
        return contents == null ? ItemStack.EMPTY : contents.allItemsCopyStream().skip(slot).findFirst().orElse(ItemStack.EMPTY);
    }

    public static ItemStack slot(Container inventory, double raw) {
        // The cast truncates toward zero, so 2.9 reads slot 2 and -0.5 reads slot 0. The
        // finiteness check rejects NaN and infinities.
        int slot = (int) raw;
        return inventory == null || !Double.isFinite(raw) || slot < 0 || slot >= inventory.getContainerSize() ? ItemStack.EMPTY : inventory.getItem(slot);
    }

    public static void setSlot(Container inventory, double raw, ItemStack stack, double count) {
        int slot = (int) raw;
        if (inventory == null || !Double.isFinite(raw) || slot < 0 || slot >= inventory.getContainerSize()) {
            return;
        }
        // The caller's stack is copied, so it stays unchanged. The count is truncated and clamped
        // at zero, so -3 stores a zero-count stack.
        ItemStack copy = stack.copy();
        copy.setCount(Math.max(0, (int) count));
        inventory.setItem(slot, copy);
        inventory.setChanged();
    }

    public static Container blockInventory(LevelAccessor world, double x, double y, double z) {
        // Null when there is no world, no block entity, or a block entity that is not a Container.
        return world != null && world.getBlockEntity(BlockPos.containing(x, y, z)) instanceof Container container ? container : null;
    }

    public static List<ItemStack> inventoryItems(Entity entity) {
        Container inventory = inventory(entity);
        if (inventory == null) {
            return List.of();
        }
        // One entry per slot in slot order, with empty slots included. With no inventory, an
        // immutable empty list is returned.
        ArrayList<ItemStack> stacks = new ArrayList<>(inventory.getContainerSize());
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            stacks.add(inventory.getItem(slot));
        }
        return stacks;
    }
}
