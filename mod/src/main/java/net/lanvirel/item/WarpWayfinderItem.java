/*
 * Plain item with a client-side model property whose value comes from WarpCoolingProcedure for the
 * entity holding the stack. The stack itself, the world and the seed are ignored, so two copies
 * held by the same entity always show the same value.
 */
package net.lanvirel.item;

import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.lanvirel.procedures.WarpCoolingProcedure;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.item.properties.numeric.RangeSelectItemModelProperty;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class WarpWayfinderItem extends Item {
	public WarpWayfinderItem(Item.Properties properties) {
		super(properties);
	}

	/**
	 * Model property lanvirel:warp_wayfinder/warp_cooldown, the value of WarpCoolingProcedure.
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
