/*
 * Item that starts being held on right-click and stays in use until the player releases it, like a
 * bow. A nested model property lets the rendered model vary with a number computed from the
 * holding entity. use starts the hold, getUseDuration keeps it from timing out, and ChronoProperty
 * is read on the client whenever the item is drawn.
 */
package net.lanvirel.item;

import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.lanvirel.procedures.ChronoCannonPropertyValueProviderProcedure;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.item.properties.numeric.RangeSelectItemModelProperty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ChronoCannonItem extends Item {
	public ChronoCannonItem(Item.Properties properties) {
		super(properties);
	}

	/**
	 * 72000 ticks is one hour at 20 ticks a second, long enough that in practice the hold ends
	 * only when the player releases it.
	 */
	@Override
	public int getUseDuration(ItemStack itemstack, LivingEntity livingEntity) {
		// Held until released, like a bow. The model property reads how long it has been held.
		return 72000;
	}

	@Override
	public InteractionResult use(Level world, Player entity, InteractionHand hand) {
		InteractionResult ar = super.use(world, entity, hand);
		// startUsingItem runs whatever super.use returned, so every right-click begins a hold,
		// while the base result is still what the caller gets.
		entity.startUsingItem(hand);
		return ar;
	}

	/**
	 * Model property lanvirel:chrono_cannon/chrono, the value of ChronoCannonPropertyValueProviderProcedure.
	 */
	public record ChronoProperty() implements RangeSelectItemModelProperty {
		/**
		 * The record has no fields, so the unit codec always decodes to this one shared instance.
		 */
		public static final MapCodec<ChronoProperty> MAP_CODEC = MapCodec.unit(new ChronoProperty());

		@Override
		public float get(ItemStack itemStackToRender, @Nullable ClientLevel clientWorld, @Nullable ItemOwner itemOwner, int seed) {
			// An owner-less stack passes null to the procedure, so the procedure must cope with a
			// missing entity; its result is narrowed to float for the model.
			return (float) ChronoCannonPropertyValueProviderProcedure.execute(itemOwner == null ? null : itemOwner.asLivingEntity());
		}

		@Override
		public MapCodec<ChronoProperty> type() {
			return MAP_CODEC;
		}
	}
}
