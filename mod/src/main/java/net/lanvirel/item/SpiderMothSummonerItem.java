/*
 * Item that runs SpiderMothSummonInventoryProcedure every server tick while it sits in an entity's
 * inventory, after the base tick. It also exposes
 * SpiderMothSummonerPropertyValueProviderProcedure's value for its holder as a model property, so
 * the server-side procedure and the client-side model both work from the same stack and holder.
 * The ServerLevel parameter means the tick work happens only on the server.
 */
package net.lanvirel.item;

import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.lanvirel.procedures.SpiderMothSummonInventoryProcedure;
import net.lanvirel.procedures.SpiderMothSummonerPropertyValueProviderProcedure;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.item.properties.numeric.RangeSelectItemModelProperty;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class SpiderMothSummonerItem extends Item {
	public SpiderMothSummonerItem(Item.Properties properties) {
		super(properties);
	}

	@Override
	public void inventoryTick(ItemStack itemstack, ServerLevel world, Entity entity, @Nullable EquipmentSlot equipmentSlot) {
		super.inventoryTick(itemstack, world, entity, equipmentSlot);
		// Runs for any holding entity and any slot; the level and equipmentSlot are not passed on.
		SpiderMothSummonInventoryProcedure.execute(entity, itemstack);
	}

	/**
	 * Model property lanvirel:spider_moth_summoner/empty, the value of SpiderMothSummonerPropertyValueProviderProcedure.
	 */
	public record EmptyProperty() implements RangeSelectItemModelProperty {
		/**
		 * One stateless instance; the unit codec writes no fields and decodes to this value.
		 */
		public static final MapCodec<EmptyProperty> MAP_CODEC = MapCodec.unit(new EmptyProperty());

		@Override
		public float get(ItemStack itemStackToRender, @Nullable ClientLevel clientWorld, @Nullable ItemOwner itemOwner, int seed) {
			// A stack with no owner passes null to the procedure; the stack itself is never
			// passed.
			return (float) SpiderMothSummonerPropertyValueProviderProcedure.execute(itemOwner == null ? null : itemOwner.asLivingEntity());
		}

		@Override
		public MapCodec<EmptyProperty> type() {
			// The codec returned here is how the model's empty property entry maps back to this
			// record.
			return MAP_CODEC;
		}
	}
}
