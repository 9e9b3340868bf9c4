/*
 * Plain item whose only addition is a client-side model property. ActiveProperty gives the model a
 * number from BloodthirstyPropertyProcedure, computed from the entity holding the stack, each time
 * the item is drawn.
 */
package net.lanvirel.item;

import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.lanvirel.procedures.BloodthirstyPropertyProcedure;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.item.properties.numeric.RangeSelectItemModelProperty;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class BloodthirstySwarmItem extends Item {
	public BloodthirstySwarmItem(Item.Properties properties) {
		super(properties);
	}

	/**
	 * Model property lanvirel:bloodthirsty_swarm/active, the value of BloodthirstyPropertyProcedure.
	 */
	public record ActiveProperty() implements RangeSelectItemModelProperty {
		/**
		 * The record has no fields, so the unit codec always decodes to this one shared instance.
		 */
		public static final MapCodec<ActiveProperty> MAP_CODEC = MapCodec.unit(new ActiveProperty());

		@Override
		public float get(ItemStack itemStackToRender, @Nullable ClientLevel clientWorld, @Nullable ItemOwner itemOwner, int seed) {
			// An owner-less stack passes null to the procedure, which must therefore handle a
			// missing entity; its result is narrowed to float.
			return (float) BloodthirstyPropertyProcedure.execute(itemOwner == null ? null : itemOwner.asLivingEntity());
		}

		@Override
		public MapCodec<ActiveProperty> type() {
			return MAP_CODEC;
		}
	}
}
