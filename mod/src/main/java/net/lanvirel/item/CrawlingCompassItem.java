/*
 * Plain item whose only addition is a client-side model property. Compass1Property gives the model
 * a number from CompassVersionsProcedure, computed from the entity holding the stack, each time
 * the item is drawn.
 */
package net.lanvirel.item;

import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.lanvirel.procedures.CompassVersionsProcedure;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.item.properties.numeric.RangeSelectItemModelProperty;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class CrawlingCompassItem extends Item {
	public CrawlingCompassItem(Item.Properties properties) {
		super(properties);
	}

	/**
	 * Model property lanvirel:crawling_compass/compass1, the value of CompassVersionsProcedure.
	 */
	public record Compass1Property() implements RangeSelectItemModelProperty {
		/**
		 * The record has no fields, so the unit codec always decodes to this one shared instance.
		 */
		public static final MapCodec<Compass1Property> MAP_CODEC = MapCodec.unit(new Compass1Property());

		@Override
		public float get(ItemStack itemStackToRender, @Nullable ClientLevel clientWorld, @Nullable ItemOwner itemOwner, int seed) {
			// An owner-less stack passes null to the procedure, which must therefore handle a
			// missing entity; its result is narrowed to float.
			return (float) CompassVersionsProcedure.execute(itemOwner == null ? null : itemOwner.asLivingEntity());
		}

		@Override
		public MapCodec<Compass1Property> type() {
			return MAP_CODEC;
		}
	}
}
