/*
 * After the standard entity-hit handling, passes whatever entity was struck to
 * WebbedArrowProjectileHitsLivingEntityProcedure; no living-entity check is made here. Only the
 * entity-type constructor exists, so instances come from that type's factory. The display and
 * pickup stacks are both the empty PROJECTILE_ITEM.
 */
package net.lanvirel.entity;

import net.lanvirel.procedures.WebbedArrowProjectileHitsLivingEntityProcedure;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.ItemSupplier;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;

/**
 * Arrow-based projectile of type WEBBED_ARROW, drawn by the thrown-item renderer. No item is known
 * for it, so it shows and drops nothing; it is removed once it sticks in the ground.
 */
public class WebbedArrowEntity extends AbstractArrow implements ItemSupplier {
	public static final ItemStack PROJECTILE_ITEM = ItemStack.EMPTY;

	public WebbedArrowEntity(EntityType<? extends WebbedArrowEntity> type, Level world) {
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
	public void onHitEntity(EntityHitResult entityHitResult) {
		super.onHitEntity(entityHitResult);
		WebbedArrowProjectileHitsLivingEntityProcedure.execute(entityHitResult.getEntity());
	}

	@Override
	public void tick() {
		super.tick();
		// Checked after super.tick moves the arrow, so a lodged arrow never survives past the tick
		// it lands.
		if (this.isInGround())
			this.discard();
	}
}
