/*
 * Arrow-based projectile that hands its level, position, owner and itself to
 * ColossusWebWhileProjectileFlyingTickProcedure after each normal arrow tick, then discards itself
 * once it is stuck in the ground. Every call builds a new single colossal_web stack for rendering,
 * for pickup and for the fired constructor, so no stack instance is shared between callers.
 */
package net.lanvirel.entity;

import net.lanvirel.init.LanvirelModItems;
import net.lanvirel.procedures.ColossusWebWhileProjectileFlyingTickProcedure;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.ItemSupplier;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Arrow-based projectile drawn as the colossal_web item; the item is looked up when used, after the
 * item registry has filled.
 */
public class ColossusWebEntity extends AbstractArrow implements ItemSupplier {
	public ColossusWebEntity(EntityType<? extends ColossusWebEntity> type, Level world) {
		super(type, world);
	}

	public ColossusWebEntity(EntityType<? extends ColossusWebEntity> type, double x, double y, double z, Level world, ItemStack firedFromWeapon) {
		super(type, x, y, z, world, new ItemStack(LanvirelModItems.COLOSSAL_WEB.get()), firedFromWeapon);
	}

	@Override
	public ItemStack getItem() {
		return new ItemStack(LanvirelModItems.COLOSSAL_WEB.get());
	}

	@Override
	protected ItemStack getDefaultPickupItem() {
		return new ItemStack(LanvirelModItems.COLOSSAL_WEB.get());
	}

	@Override
	public void tick() {
		super.tick();
		// The procedure runs before the ground check, so it also sees the tick on which the shot
		// lands.
		ColossusWebWhileProjectileFlyingTickProcedure.execute(this.level(), this.getX(), this.getY(), this.getZ(), this.getOwner(), this);
		if (this.isInGround())
			this.discard();
	}
}
