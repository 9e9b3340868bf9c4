/*
 * A plain item that carries a client model property. The property's value is computed from the
 * rendered stack alone by a procedure, so the model can switch by that value.
 */
package net.lanvirel.item;

import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.lanvirel.procedures.OblivionRayPropertyValueProviderProcedure;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.item.properties.numeric.RangeSelectItemModelProperty;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class OblivionRayItem extends Item {
	public OblivionRayItem(Item.Properties properties) {
		super(properties);
	}

	/**
	 * Model property lanvirel:oblivion_ray/mining_mode, the value of OblivionRayPropertyValueProviderProcedure.
	 */
	public record MiningModeProperty() implements RangeSelectItemModelProperty {
		/**
		 * The record has no fields, so a unit codec yielding one fresh instance is enough.
		 */
		public static final MapCodec<MiningModeProperty> MAP_CODEC = MapCodec.unit(new MiningModeProperty());

		@Override
		public float get(ItemStack itemStackToRender, @Nullable ClientLevel clientWorld, @Nullable ItemOwner itemOwner, int seed) {
			// Only the stack is passed, so two stacks with the same data render alike whoever
			// holds them; the world, owner and seed are ignored.
			return (float) OblivionRayPropertyValueProviderProcedure.execute(itemStackToRender);
		}

		@Override
		public MapCodec<MiningModeProperty> type() {
			return MAP_CODEC;
		}
	}
}
