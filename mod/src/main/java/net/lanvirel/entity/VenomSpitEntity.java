/*
 * Defines an arrow-type projectile that carries no item, runs a hit procedure on any entity it
 * strikes, and removes itself once it lodges in a block.
 */
package net.lanvirel.entity;

import net.lanvirel.procedures.VenomSpitProjectileHitsLivingEntityProcedure;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ItemSupplier;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;

public class VenomSpitEntity extends AbstractArrow implements ItemSupplier {
	/**
	 * The same empty stack serves as the ammunition, the displayed item and the pickup item.
	 */
	public static final ItemStack PROJECTILE_ITEM = ItemStack.EMPTY;

	public VenomSpitEntity(EntityType<? extends VenomSpitEntity> type, Level world) {
		super(type, world);
	}

	public VenomSpitEntity(EntityType<? extends VenomSpitEntity> type, double x, double y, double z, Level world, ItemStack firedFromWeapon) {
		super(type, x, y, z, world, PROJECTILE_ITEM, firedFromWeapon);
	}

	public VenomSpitEntity(EntityType<? extends VenomSpitEntity> type, LivingEntity entity, Level world, ItemStack firedFromWeapon) {
		super(type, entity, world, PROJECTILE_ITEM, firedFromWeapon);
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
	public void onHitEntity(EntityHitResult entityHitResult) {
		super.onHitEntity(entityHitResult);
		// Runs after the superclass has handled the hit, and for any struck entity, not only
		// living ones.
		VenomSpitProjectileHitsLivingEntityProcedure.execute(entityHitResult.getEntity());
	}

	@Override
	public void tick() {
		super.tick();
		// Discarding once stuck keeps the projectile from resting in the block.
		if (this.isInGround())
			this.discard();
	}
}
