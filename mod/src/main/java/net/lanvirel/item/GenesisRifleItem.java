/*
 * A hold-to-use rifle plus a client model property. The property exposes a value from
 * ReturnUseTimeProcedure, computed from the stack's owner, so the model can switch by range.
 */
package net.lanvirel.item;

import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.lanvirel.procedures.ReturnUseTimeProcedure;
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

public class GenesisRifleItem extends Item {
	public GenesisRifleItem(Item.Properties properties) {
		super(properties);
	}

	@Override
	public int getUseDuration(ItemStack itemstack, LivingEntity livingEntity) {
		// Held until released, like a bow. The model property reads how long it has been held.
		return 72000;
	}

	@Override
	public InteractionResult use(Level world, Player entity, InteractionHand hand) {
		InteractionResult ar = super.use(world, entity, hand);
		// Without startUsingItem the item would not stay in use, and the held time read by the
		// model property would not advance.
		entity.startUsingItem(hand);
		return ar;
	}

	/**
	 * Model property lanvirel:genesis_rifle/using_time, the value of ReturnUseTimeProcedure.
	 */
	public record UsingTimeProperty() implements RangeSelectItemModelProperty {
		/**
		 * The record has no fields, so a unit codec that always yields one fresh instance is
		 * enough to serialize it.
		 */
		public static final MapCodec<UsingTimeProperty> MAP_CODEC = MapCodec.unit(new UsingTimeProperty());

		@Override
		public float get(ItemStack itemStackToRender, @Nullable ClientLevel clientWorld, @Nullable ItemOwner itemOwner, int seed) {
			// A missing owner is passed as null rather than skipped, so the procedure must accept
			// null; the stack, world and seed are ignored.
			return (float) ReturnUseTimeProcedure.execute(itemOwner == null ? null : itemOwner.asLivingEntity());
		}

		@Override
		public MapCodec<UsingTimeProperty> type() {
			// Returns the unit codec so the property can be written back to the same form it was
			// read from.
			return MAP_CODEC;
		}
	}
}
