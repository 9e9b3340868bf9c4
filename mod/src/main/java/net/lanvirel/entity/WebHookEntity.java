/*
 * Reports each block hit to WebHookProjectileHitsBlockProcedure after the standard arrow handling
 * has run, passing the level, the integer coordinates of the struck block, the shooter and the
 * projectile. Besides the entity-type constructor, it can be spawned at a position with the weapon
 * that fired it recorded. Each tick it is removed once lodged in the ground.
 */
package net.lanvirel.entity;

import net.lanvirel.procedures.WebHookProjectileHitsBlockProcedure;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.ItemSupplier;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Arrow-based projectile of type WEB_HOOK, drawn by the thrown-item renderer. No item is known
 * for it, so it shows and drops nothing; it is removed once it sticks in the ground.
 */
public class WebHookEntity extends AbstractArrow implements ItemSupplier {
	public static final ItemStack PROJECTILE_ITEM = ItemStack.EMPTY;

	public WebHookEntity(EntityType<? extends WebHookEntity> type, Level world) {
		super(type, world);
	}

	/**
	 * The empty PROJECTILE_ITEM is passed as the arrow's own stack, so only the weapon stack
	 * carries real data.
	 */
	public WebHookEntity(EntityType<? extends WebHookEntity> type, double x, double y, double z, Level world, ItemStack firedFromWeapon) {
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
	public void onHitBlock(BlockHitResult blockHitResult) {
		super.onHitBlock(blockHitResult);
		WebHookProjectileHitsBlockProcedure.execute(this.level(), blockHitResult.getBlockPos().getX(), blockHitResult.getBlockPos().getY(), blockHitResult.getBlockPos().getZ(), this.getOwner(), this);
	}

	@Override
	public void tick() {
		super.tick();
		if (this.isInGround())
			this.discard();
	}
}
