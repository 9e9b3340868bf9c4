/*
 * Sends each block hit, after the standard arrow block-hit handling, to
 * WebGrappleProjectileHitsBlockProcedure with the projectile itself as the only argument. The
 * empty PROJECTILE_ITEM is returned both as the displayed stack and as the pickup stack. Only the
 * bare entity-type constructor exists, so instances come from that type's factory.
 */
package net.lanvirel.entity;

import net.lanvirel.procedures.WebGrappleProjectileHitsBlockProcedure;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.ItemSupplier;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Arrow-based projectile of type WEB_GRAPPLE, drawn by the thrown-item renderer. No item is known
 * for it, so it shows and drops nothing; it is removed once it sticks in the ground.
 */
public class WebGrappleEntity extends AbstractArrow implements ItemSupplier {
	public static final ItemStack PROJECTILE_ITEM = ItemStack.EMPTY;

	public WebGrappleEntity(EntityType<? extends WebGrappleEntity> type, Level world) {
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
	public void onHitBlock(BlockHitResult blockHitResult) {
		super.onHitBlock(blockHitResult);
		WebGrappleProjectileHitsBlockProcedure.execute(this);
	}

	@Override
	public void tick() {
		super.tick();
		// Checked after super.tick has moved the arrow, so it is removed in the very tick it
		// lodges.
		if (this.isInGround())
			this.discard();
	}
}
