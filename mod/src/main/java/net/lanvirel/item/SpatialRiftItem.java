/*
 * Supplies a numeric model property. ActiveProperty.get hands the stack's holder as a living
 * entity, or null without an owner, to SpatialPropertyProcedure and casts its result to float for
 * the item model. The record has no state, so one unit codec instance serves every use of the
 * property.
 */
package net.lanvirel.item;

import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.lanvirel.procedures.SpatialPropertyProcedure;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.item.properties.numeric.RangeSelectItemModelProperty;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class SpatialRiftItem extends Item {
	public SpatialRiftItem(Item.Properties properties) {
		super(properties);
	}

	/**
	 * Model property lanvirel:spatial_rift/active, the value of SpatialPropertyProcedure.
	 */
	public record ActiveProperty() implements RangeSelectItemModelProperty {
		/**
		 * MapCodec.unit always yields this one instance and stores no fields.
		 */
		public static final MapCodec<ActiveProperty> MAP_CODEC = MapCodec.unit(new ActiveProperty());

		@Override
		public float get(ItemStack itemStackToRender, @Nullable ClientLevel clientWorld, @Nullable ItemOwner itemOwner, int seed) {
			// The stack, level and seed are ignored; only the owner affects the value.
			return (float) SpatialPropertyProcedure.execute(itemOwner == null ? null : itemOwner.asLivingEntity());
		}

		@Override
		public MapCodec<ActiveProperty> type() {
			// Links the property back to its codec so the model entry can be decoded to this type.
			return MAP_CODEC;
		}
	}
}
