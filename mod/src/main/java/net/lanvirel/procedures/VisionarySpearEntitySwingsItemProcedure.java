/*
 * Fires a spear shot when the wielder swings. The work is queued for one tick; then the cooldown
 * and both hands are checked, and a shorter cooldown is applied when both hands hold the spear. On
 * the server, a silent projectile is then aimed along the look vector from just below eye level.
 * The two private helpers are the same as in the Vanguard procedure: one makes an enchanted arrow
 * stack passed as the weapon, and the other sets owner, damage, flags and pickup.
 */
package net.lanvirel.procedures;

import net.lanvirel.LanvirelMod;
import net.lanvirel.entity.ChronoSpearShotEntity;
import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.init.LanvirelModItems;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;

/**
 * Swing handler: one tick later, fires a spear shot if the item is free and VISIONARY_SPEAR is in
 * either hand.
 */
public class VisionarySpearEntitySwingsItemProcedure {
	/**
	 * itemstack is captured by the queued task and used there as the cooldown key.
	 */
	public static void execute(LevelAccessor world, Entity entity, ItemStack itemstack) {
		if (entity == null)
			return;
		// The checks run a tick after the swing, so they see the hands and cooldown as they are
		// then.
		LanvirelMod.queueServerWork(1, () -> {
			// Entities that are not players always pass the cooldown check. If they are living and
			// hold the spear, they fire with no cooldown added.
			if (!((entity instanceof Player _plr ? _plr.getCooldowns().isOnCooldown(itemstack) : false))
					&& (((entity instanceof LivingEntity _livEnt ? _livEnt.getMainHandItem() : ItemStack.EMPTY).getItem() == LanvirelModItems.VISIONARY_SPEAR.get())
							|| ((entity instanceof LivingEntity _livEnt ? _livEnt.getOffhandItem() : ItemStack.EMPTY).getItem() == LanvirelModItems.VISIONARY_SPEAR.get()))) {
				// Dual-wielding halves the cooldown
				if ((entity instanceof LivingEntity _entGetArmor ? _entGetArmor.getOffhandItem() : ItemStack.EMPTY).getItem() == LanvirelModItems.VISIONARY_SPEAR.get()
						&& (entity instanceof LivingEntity _entGetArmor ? _entGetArmor.getMainHandItem() : ItemStack.EMPTY).getItem() == LanvirelModItems.VISIONARY_SPEAR.get()) {
					// 10 ticks when both hands hold the spear, 20 when only one does.
					if (entity instanceof Player _player)
						_player.getCooldowns().addCooldown(itemstack, 10);
				} else {
					// Reached when only one hand holds the spear.
					if (entity instanceof Player _player)
						_player.getCooldowns().addCooldown(itemstack, 20);
				}
				// The cooldown is set before this point, whether or not a projectile is spawned.
				if (!entity.level().isClientSide()) {
					// Damage 20 and knockback 1. Piercing 0 is left out. The shot is silent and
					// cannot be picked up.
					AbstractArrow _entToSpawn = initArrowProjectile(new ChronoSpearShotEntity(LanvirelModEntities.CHRONO_SPEAR_SHOT.get(), 0, 0, 0, entity.level(), createArrowWeaponItemStack(entity.level(), 1, (byte) 0)), entity, 20, true, false,
							false, AbstractArrow.Pickup.DISALLOWED);
					Projectile _entityToSpawn = _entToSpawn;
					// Starts at the user's x and z, 0.1 below eye height.
					_entityToSpawn.setPos(entity.getX(), entity.getEyeY() - 0.1, entity.getZ());
					// Speed 2, half the Vanguard shot, with zero spread.
					_entityToSpawn.shoot(entity.getLookAngle().x, entity.getLookAngle().y, entity.getLookAngle().z, (float) 2, (float) 0);
					// The projectile is added last, after it has been positioned and aimed.
					entity.level().addFreshEntity(_entityToSpawn);
				}
			}
		});
	}

	/**
	 * Owner and damage are always set; fire and the crit flag apply only when their flags are
	 * true, and both are false here.
	 */
	private static AbstractArrow initArrowProjectile(AbstractArrow entityToSpawn, Entity shooter, float damage, boolean isSilent, boolean onFire, boolean hasParticles, AbstractArrow.Pickup pickupStatus) {
		entityToSpawn.setOwner(shooter);
		entityToSpawn.setBaseDamage(damage);
		if (isSilent)
			entityToSpawn.setSilent(true);
		if (onFire)
			entityToSpawn.igniteForSeconds(100);
		if (hasParticles)
			entityToSpawn.setCritArrow(true);
		entityToSpawn.pickup = pickupStatus;
		return entityToSpawn;
	}

	/**
	 * With knockback 1 and piercing 0, the stack ends up with the knockback enchantment only.
	 */
	private static ItemStack createArrowWeaponItemStack(Level level, int knockback, byte piercing) {
		ItemStack itemstack = new ItemStack(Items.ARROW);
		if (knockback > 0)
			itemstack.enchant(level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(Enchantments.KNOCKBACK), knockback);
		// A piercing of zero or less adds no enchantment.
		if (piercing > 0)
			itemstack.enchant(level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(Enchantments.PIERCING), piercing);
		return itemstack;
	}
}
