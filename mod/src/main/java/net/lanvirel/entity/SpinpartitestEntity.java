/*
 * Defines an arrow-type projectile that has no item of its own and is removed once it lands in a
 * block.
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.ItemSupplier;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Arrow-based projectile of type SPINPARTITEST, drawn by the thrown-item renderer. No item is known
 * for it, so it shows and drops nothing; it is removed once it sticks in the ground.
 */
public class SpinpartitestEntity extends AbstractArrow implements ItemSupplier {
	/**
	 * Empty stack used as the arrow's item, its render item and its pickup item.
	 */
	public static final ItemStack PROJECTILE_ITEM = ItemStack.EMPTY;

	public SpinpartitestEntity(EntityType<? extends SpinpartitestEntity> type, Level world) {
		super(type, world);
	}

	public SpinpartitestEntity(EntityType<? extends SpinpartitestEntity> type, double x, double y, double z, Level world, ItemStack firedFromWeapon) {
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
		// Checked after the base tick, so the arrow is removed on the first tick it has become
		// stuck.
		if (this.isInGround())
			this.discard();
	}
}
