/*
 * Arrow-based projectile that shows and drops the empty stack and discards itself on the first
 * tick it ends in the ground. The second constructor places it at a given position, records the
 * weapon it was fired from and passes the empty stack as its ammunition item.
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.ItemSupplier;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ChronoSpearShotEntity extends AbstractArrow implements ItemSupplier {
	public static final ItemStack PROJECTILE_ITEM = ItemStack.EMPTY;

	public ChronoSpearShotEntity(EntityType<? extends ChronoSpearShotEntity> type, Level world) {
		super(type, world);
	}

	public ChronoSpearShotEntity(EntityType<? extends ChronoSpearShotEntity> type, double x, double y, double z, Level world, ItemStack firedFromWeapon) {
		super(type, x, y, z, world, PROJECTILE_ITEM, firedFromWeapon);
	}

	@Override
	public ItemStack getItem() {
		return PROJECTILE_ITEM;
	}

	@Override
	protected ItemStack getDefaultPickupItem() {
		return PROJECTILE_ITEM;
	}

	@Override
	public void tick() {
		super.tick();
		if (this.isInGround())
			this.discard();
	}
}
