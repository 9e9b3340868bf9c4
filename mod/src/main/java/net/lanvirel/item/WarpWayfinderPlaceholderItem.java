/*
 * Item that runs PlaceholderWarpProcedure for its carrier on every server tick, and exposes the
 * same warp-cooldown model property as the wayfinder. The tick passes only the entity, not the
 * stack or the slot, so each carried copy triggers one more run per tick. The model value comes
 * from WarpCoolingProcedure for the holder, so the stack does not affect it.
 */
package net.lanvirel.item;

import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.lanvirel.procedures.PlaceholderWarpProcedure;
import net.lanvirel.procedures.WarpCoolingProcedure;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.item.properties.numeric.RangeSelectItemModelProperty;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class WarpWayfinderPlaceholderItem extends Item {
	public WarpWayfinderPlaceholderItem(Item.Properties properties) {
		super(properties);
	}

	@Override
	public void inventoryTick(ItemStack itemstack, ServerLevel world, Entity entity, @Nullable EquipmentSlot equipmentSlot) {
		// The base tick runs first; the procedure then runs whatever slot holds the stack,
		// including ordinary inventory slots where equipmentSlot is null.
		super.inventoryTick(itemstack, world, entity, equipmentSlot);
		// Only the entity is passed, so two copies in one inventory run the procedure twice per
		// tick with identical input.
		PlaceholderWarpProcedure.execute(entity);
	}

	/**
	 * Model property lanvirel:warp_wayfinder_placeholder/warp_cooldown, the value of WarpCoolingProcedure.
	 */
	public record WarpCooldownProperty() implements RangeSelectItemModelProperty {
		/**
		 * The record has no fields, so a unit codec that always yields this one instance is enough
		 * to read it from item model definitions.
		 */
		public static final MapCodec<WarpCooldownProperty> MAP_CODEC = MapCodec.unit(new WarpCooldownProperty());

		@Override
		public float get(ItemStack itemStackToRender, @Nullable ClientLevel clientWorld, @Nullable ItemOwner itemOwner, int seed) {
			// With no owner the procedure receives null, so it must accept a null entity; the
			// value is cast to float for the range selector.
			return (float) WarpCoolingProcedure.execute(itemOwner == null ? null : itemOwner.asLivingEntity());
		}

		@Override
		public MapCodec<WarpCooldownProperty> type() {
			return MAP_CODEC;
		}
	}
}
