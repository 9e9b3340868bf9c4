/*
 * Item class that carries three numeric model properties, which the client's item model uses to
 * choose a variant from the holder's state. Each property is a record with no fields and a unit
 * codec, so the model JSON needs only the property's type. Each get passes the owner as a living
 * entity, or null when there is no owner, to a procedure. The procedure's double result is then
 * narrowed to float.
 */
package net.lanvirel.item;

import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.lanvirel.procedures.AbyssAscendantPropertyValueProviderProcedure;
import net.lanvirel.procedures.AscendantAnimProcedure;
import net.lanvirel.procedures.AscendantFullPowerPropertyProcedure;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.item.properties.numeric.RangeSelectItemModelProperty;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class AbyssAscendantItem extends Item {
	public AbyssAscendantItem(Item.Properties properties) {
		super(properties);
	}

	/**
	 * Model property lanvirel:abyss_ascendant/poweredup, the value of AbyssAscendantPropertyValueProviderProcedure.
	 */
	public record PoweredupProperty() implements RangeSelectItemModelProperty {
		/**
		 * MapCodec.unit decodes to this one instance and writes no fields. Since the record has no
		 * components, all its instances are equal anyway.
		 */
		public static final MapCodec<PoweredupProperty> MAP_CODEC = MapCodec.unit(new PoweredupProperty());

		@Override
		public float get(ItemStack itemStackToRender, @Nullable ClientLevel clientWorld, @Nullable ItemOwner itemOwner, int seed) {
			// With no owner the procedure gets null, so it must return a usable number for that
			// case. The stack, level and seed are not used.
			return (float) AbyssAscendantPropertyValueProviderProcedure.execute(itemOwner == null ? null : itemOwner.asLivingEntity());
		}

		@Override
		public MapCodec<PoweredupProperty> type() {
			return MAP_CODEC;
		}
	}

	/**
	 * Model property lanvirel:abyss_ascendant/fullpower, the value of AscendantFullPowerPropertyProcedure.
	 */
	public record FullpowerProperty() implements RangeSelectItemModelProperty {
		public static final MapCodec<FullpowerProperty> MAP_CODEC = MapCodec.unit(new FullpowerProperty());

		@Override
		public float get(ItemStack itemStackToRender, @Nullable ClientLevel clientWorld, @Nullable ItemOwner itemOwner, int seed) {
			// Same pattern as PoweredupProperty: only the owner's state feeds the value, never the
			// stack's own data.
			return (float) AscendantFullPowerPropertyProcedure.execute(itemOwner == null ? null : itemOwner.asLivingEntity());
		}

		@Override
		public MapCodec<FullpowerProperty> type() {
			return MAP_CODEC;
		}
	}

	/**
	 * Model property lanvirel:abyss_ascendant/anim, the value of AscendantAnimProcedure.
	 */
	public record AnimProperty() implements RangeSelectItemModelProperty {
		public static final MapCodec<AnimProperty> MAP_CODEC = MapCodec.unit(new AnimProperty());

		@Override
		public float get(ItemStack itemStackToRender, @Nullable ClientLevel clientWorld, @Nullable ItemOwner itemOwner, int seed) {
			// A range-select model picks the entry with the highest threshold not above this
			// value. With thresholds 0 and 1 and a value of 0.5, it picks the entry for 0.
			return (float) AscendantAnimProcedure.execute(itemOwner == null ? null : itemOwner.asLivingEntity());
		}

		@Override
		public MapCodec<AnimProperty> type() {
			return MAP_CODEC;
		}
	}
}
