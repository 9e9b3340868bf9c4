/*
 * A plain item that carries a client model property. The property's value comes from a no-argument
 * procedure, independent of the rendered stack.
 */
package net.lanvirel.item;

import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.lanvirel.procedures.HedonicGemPropertyValueProviderProcedure;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.item.properties.numeric.RangeSelectItemModelProperty;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class HedonicGemItem extends Item {
	public HedonicGemItem(Item.Properties properties) {
		super(properties);
	}

	/**
	 * Model property lanvirel:hedonic_gem/randomfifty, the value of HedonicGemPropertyValueProviderProcedure.
	 */
	public record RandomfiftyProperty() implements RangeSelectItemModelProperty {
		/**
		 * The record has no fields, so a unit codec yielding one fresh instance is enough.
		 */
		public static final MapCodec<RandomfiftyProperty> MAP_CODEC = MapCodec.unit(new RandomfiftyProperty());

		@Override
		public float get(ItemStack itemStackToRender, @Nullable ClientLevel clientWorld, @Nullable ItemOwner itemOwner, int seed) {
			// The stack, world, owner and seed are all ignored, so every copy of this item gets
			// the same value at a given moment.
			return (float) HedonicGemPropertyValueProviderProcedure.execute();
		}

		@Override
		public MapCodec<RandomfiftyProperty> type() {
			return MAP_CODEC;
		}
	}
}
