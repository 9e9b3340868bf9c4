/*
 * Plain item that also carries a client-side numeric model property, so its model can change with
 * the stack's state. The renderer calls get for each stack it draws, and the value comes only from
 * the stack, because world, owner and seed are ignored.
 */
package net.lanvirel.item;

import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.lanvirel.procedures.VitalityViewfinderPropertyValueProviderProcedure;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.item.properties.numeric.RangeSelectItemModelProperty;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class VitalityViewfinderItem extends Item {
	public VitalityViewfinderItem(Item.Properties properties) {
		super(properties);
	}

	/**
	 * Model property lanvirel:vitality_viewfinder/lensmode, the value of VitalityViewfinderPropertyValueProviderProcedure.
	 */
	public record LensmodeProperty() implements RangeSelectItemModelProperty {
		/**
		 * The record has no fields, so a unit codec that always yields this one instance is enough
		 * to read it from item model definitions.
		 */
		public static final MapCodec<LensmodeProperty> MAP_CODEC = MapCodec.unit(new LensmodeProperty());

		@Override
		public float get(ItemStack itemStackToRender, @Nullable ClientLevel clientWorld, @Nullable ItemOwner itemOwner, int seed) {
			// The procedure's number is cast to float, the type the range selector compares
			// against its thresholds.
			return (float) VitalityViewfinderPropertyValueProviderProcedure.execute(itemStackToRender);
		}

		@Override
		public MapCodec<LensmodeProperty> type() {
			return MAP_CODEC;
		}
	}
}
