/*
 * Plain item whose only addition is a client-side model property. FlashcoreProperty asks
 * HedonicGemPropertyValueProviderProcedure for a number each time the item is drawn, without
 * passing it the stack, level or owner.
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

public class CoreOfEternalSufferingItem extends Item {
	public CoreOfEternalSufferingItem(Item.Properties properties) {
		super(properties);
	}

	/**
	 * Model property lanvirel:core_of_eternal_suffering/flashcore, the value of HedonicGemPropertyValueProviderProcedure.
	 */
	public record FlashcoreProperty() implements RangeSelectItemModelProperty {
		/**
		 * The record has no fields, so the unit codec always decodes to this one shared instance.
		 */
		public static final MapCodec<FlashcoreProperty> MAP_CODEC = MapCodec.unit(new FlashcoreProperty());

		@Override
		public float get(ItemStack itemStackToRender, @Nullable ClientLevel clientWorld, @Nullable ItemOwner itemOwner, int seed) {
			// The procedure takes no arguments, so the value can't depend on which stack or entity
			// is being rendered; every copy reads the same number at a given moment.
			return (float) HedonicGemPropertyValueProviderProcedure.execute();
		}

		@Override
		public MapCodec<FlashcoreProperty> type() {
			return MAP_CODEC;
		}
	}
}
