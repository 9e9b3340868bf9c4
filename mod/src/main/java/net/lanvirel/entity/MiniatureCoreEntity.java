/*
 * Arrow projectile that passes itself and its level to a flying-tick procedure after every normal
 * arrow update, and discards itself on the first tick that ends with it stuck in the ground.
 */
package net.lanvirel.entity;

import net.lanvirel.procedures.MiniatureCoreWhileProjectileFlyingTickProcedure;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.ItemSupplier;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Arrow-based projectile of type MINIATURE_CORE, drawn by the thrown-item renderer. No item is known
 * for it, so it shows and drops nothing; it is removed once it sticks in the ground.
 */
public class MiniatureCoreEntity extends AbstractArrow implements ItemSupplier {
	public static final ItemStack PROJECTILE_ITEM = ItemStack.EMPTY;

	public MiniatureCoreEntity(EntityType<? extends MiniatureCoreEntity> type, Level world) {
		super(type, world);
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
		// Runs after super.tick, so the procedure sees this tick's new position and ground state.
		MiniatureCoreWhileProjectileFlyingTickProcedure.execute(this.level(), this);
		// Checked after the procedure, so the procedure still runs once on the tick the arrow
		// lands.
		if (this.isInGround())
			this.discard();
	}
}
