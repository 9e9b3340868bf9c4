/*
 * Plain item that also carries a client-side numeric model property, so its model can change with
 * the stack's state. The renderer calls get for each stack it draws, and the value comes only from
 * the stack, because world, owner and seed are ignored.
 */
package net.lanvirel.item;

import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.lanvirel.procedures.WarpConnectorPropertyValueProviderProcedure;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.item.properties.numeric.RangeSelectItemModelProperty;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class WarpConnectorItem extends Item {
	public WarpConnectorItem(Item.Properties properties) {
		super(properties);
	}

	/**
	 * Model property lanvirel:warp_connector/warpfound, the value of WarpConnectorPropertyValueProviderProcedure.
	 */
	public record WarpfoundProperty() implements RangeSelectItemModelProperty {
		/**
		 * The record has no fields, so a unit codec that always yields this one instance is enough
		 * to read it from item model definitions.
		 */
		public static final MapCodec<WarpfoundProperty> MAP_CODEC = MapCodec.unit(new WarpfoundProperty());

		@Override
		public float get(ItemStack itemStackToRender, @Nullable ClientLevel clientWorld, @Nullable ItemOwner itemOwner, int seed) {
			// The procedure's number is cast to float, the type the range selector compares
			// against its thresholds.
			return (float) WarpConnectorPropertyValueProviderProcedure.execute(itemStackToRender);
		}

		@Override
		public MapCodec<WarpfoundProperty> type() {
			return MAP_CODEC;
		}
	}
}
