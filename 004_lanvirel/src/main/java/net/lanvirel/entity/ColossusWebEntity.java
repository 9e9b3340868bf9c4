package net.lanvirel.entity;

import net.lanvirel.init.LanvirelModItems;
import net.lanvirel.procedures.ColossusWebWhileProjectileFlyingTickProcedure;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ItemSupplier;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ColossusWebEntity extends AbstractArrow implements ItemSupplier {
	public static final ItemStack PROJECTILE_ITEM = new ItemStack(LanvirelModItems.COLOSSAL_WEB.get());

	public ColossusWebEntity(EntityType<? extends ColossusWebEntity> type, Level world) {
		super(type, world);
	}

	public ColossusWebEntity(EntityType<? extends ColossusWebEntity> type, double x, double y, double z, Level world, ItemStack firedFromWeapon) {
		super(type, x, y, z, world, PROJECTILE_ITEM, firedFromWeapon);
	}

	public ColossusWebEntity(EntityType<? extends ColossusWebEntity> type, LivingEntity entity, Level world, ItemStack firedFromWeapon) {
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
	public void tick() {
		super.tick();
		ColossusWebWhileProjectileFlyingTickProcedure.execute(this.level(), this.getX(), this.getY(), this.getZ(), this.getOwner(), this);
		if (this.isInGround())
			this.discard();
	}
}
