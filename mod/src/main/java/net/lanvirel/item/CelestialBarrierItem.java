/*
 * Plain item whose only addition is a client-side model property. ActiveProperty gives the model a
 * number from CelestialBarrierPropertyValueProviderProcedure, computed from the entity holding the
 * stack, each time the item is drawn.
 */
package net.lanvirel.item;

import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.lanvirel.procedures.CelestialBarrierPropertyValueProviderProcedure;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.item.properties.numeric.RangeSelectItemModelProperty;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class CelestialBarrierItem extends Item {
	public CelestialBarrierItem(Item.Properties properties) {
		super(properties);
	}

	/**
	 * Model property lanvirel:celestial_barrier/active, the value of CelestialBarrierPropertyValueProviderProcedure.
	 */
	public record ActiveProperty() implements RangeSelectItemModelProperty {
		/**
		 * The record has no fields, so the unit codec always decodes to this one shared instance.
		 */
		public static final MapCodec<ActiveProperty> MAP_CODEC = MapCodec.unit(new ActiveProperty());

		@Override
		public float get(ItemStack itemStackToRender, @Nullable ClientLevel clientWorld, @Nullable ItemOwner itemOwner, int seed) {
			// An owner-less stack passes null to the procedure, which must therefore handle a
			// missing entity; its result is narrowed to float for the range selection.
			return (float) CelestialBarrierPropertyValueProviderProcedure.execute(itemOwner == null ? null : itemOwner.asLivingEntity());
		}

		@Override
		public MapCodec<ActiveProperty> type() {
			return MAP_CODEC;
		}
	}
}
