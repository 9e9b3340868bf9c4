/*
 * Right-click starts a long hold, and letting go runs VanguardReleasedProcedure at the holder's
 * position with the stack. While the item is held, a model property follows
 * ReturnUseTimeProcedure's value for the holder, so the model can change with the hold. use starts
 * the hold and releaseUsing ends it, and nothing runs while the hold lasts.
 */
package net.lanvirel.item;

import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.lanvirel.procedures.ReturnUseTimeProcedure;
import net.lanvirel.procedures.VanguardReleasedProcedure;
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

public class VortexVanguardItem extends Item {
	public VortexVanguardItem(Item.Properties properties) {
		super(properties);
	}

	/**
	 * 72000 ticks at 20 ticks per second is one hour, so in practice the use ends only when the
	 * player lets go.
	 */
	@Override
	public int getUseDuration(ItemStack itemstack, LivingEntity livingEntity) {
		// Held until released, like a bow. The model property reads how long it has been held.
		return 72000;
	}

	@Override
	public InteractionResult use(Level world, Player entity, InteractionHand hand) {
		InteractionResult ar = super.use(world, entity, hand);
		// The use starts whatever the base result was, and that result is returned unchanged.
		entity.startUsingItem(hand);
		return ar;
	}

	@Override
	public boolean releaseUsing(ItemStack itemstack, Level world, LivingEntity entity, int time) {
		// time is the number of use ticks left; for example, releasing after 40 ticks gives 72000
		// - 40 = 71960.
		boolean retval = super.releaseUsing(itemstack, world, entity, time);
		// The procedure gets the holder's position, the holder and the stack, but not time, so it
		// is never told how long the item was held.
		VanguardReleasedProcedure.execute(world, entity.getX(), entity.getY(), entity.getZ(), entity, itemstack);
		return retval;
	}

	/**
	 * Model property lanvirel:vortex_vanguard/usetime, the value of ReturnUseTimeProcedure.
	 */
	public record UsetimeProperty() implements RangeSelectItemModelProperty {
		/**
		 * The record has no fields, so a unit codec that always yields this one instance is enough
		 * to read it from item model definitions.
		 */
		public static final MapCodec<UsetimeProperty> MAP_CODEC = MapCodec.unit(new UsetimeProperty());

		@Override
		public float get(ItemStack itemStackToRender, @Nullable ClientLevel clientWorld, @Nullable ItemOwner itemOwner, int seed) {
			// With no owner the procedure receives null, so it must accept a null entity; the
			// value is cast to float for the range selector.
			return (float) ReturnUseTimeProcedure.execute(itemOwner == null ? null : itemOwner.asLivingEntity());
		}

		@Override
		public MapCodec<UsetimeProperty> type() {
			return MAP_CODEC;
		}
	}
}
