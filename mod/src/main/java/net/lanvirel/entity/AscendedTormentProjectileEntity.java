/*
 * An arrow-based projectile that shows and drops the ascended_torment item and hands its behaviour
 * to two procedures. On every tick the flying procedure runs after the normal arrow update, and on
 * an entity hit the hit procedure runs after the normal damage. Both get the level, the current
 * position, the projectile and its owner. The projectile is discarded as soon as it sticks in the
 * ground.
 */
package net.lanvirel.entity;

import net.lanvirel.init.LanvirelModItems;
import net.lanvirel.procedures.AscendedTormentProjectileFlyingProcedure;
import net.lanvirel.procedures.AscendedTormentProjectileProjectileHitsLivingEntityProcedure;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ItemSupplier;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;

/**
 * Arrow-based projectile drawn as the ascended_torment item; the item is looked up when used, after the
 * item registry has filled.
 */
public class AscendedTormentProjectileEntity extends AbstractArrow implements ItemSupplier {
	public AscendedTormentProjectileEntity(EntityType<? extends AscendedTormentProjectileEntity> type, Level world) {
		super(type, world);
	}

	public AscendedTormentProjectileEntity(EntityType<? extends AscendedTormentProjectileEntity> type, double x, double y, double z, Level world, ItemStack firedFromWeapon) {
		// The constructor builds its own ascended_torment stack as the pickup item, and
		// firedFromWeapon is passed through unchanged.
		super(type, x, y, z, world, new ItemStack(LanvirelModItems.ASCENDED_TORMENT.get()), firedFromWeapon);
	}

	public AscendedTormentProjectileEntity(EntityType<? extends AscendedTormentProjectileEntity> type, LivingEntity entity, Level world, ItemStack firedFromWeapon) {
		super(type, entity, world, new ItemStack(LanvirelModItems.ASCENDED_TORMENT.get()), firedFromWeapon);
	}

	@Override
	public ItemStack getItem() {
		// A fresh stack is built on every call, so no two callers share one instance.
		return new ItemStack(LanvirelModItems.ASCENDED_TORMENT.get());
	}

	@Override
	protected ItemStack getDefaultPickupItem() {
		return new ItemStack(LanvirelModItems.ASCENDED_TORMENT.get());
	}

	@Override
	public void onHitEntity(EntityHitResult entityHitResult) {
		super.onHitEntity(entityHitResult);
		// Runs after super, so the base arrow damage and hit handling have already happened.
		// getOwner can be null when the shooter is unknown, and the procedure receives it as is.
		AscendedTormentProjectileProjectileHitsLivingEntityProcedure.execute(this.level(), this.getX(), this.getY(), this.getZ(), entityHitResult.getEntity(), this, this.getOwner());
	}

	@Override
	public void tick() {
		super.tick();
		// The procedure runs before the ground check, so it also sees the tick on which the
		// projectile lands, just before the discard.
		AscendedTormentProjectileFlyingProcedure.execute(this.level(), this.getX(), this.getY(), this.getZ(), this.getOwner(), this);
		if (this.isInGround())
			this.discard();
	}
}
