/*
 * Fires an opal arrow along the look direction when a player swings the staff. The swing check
 * runs at once and needs a non-spectator player with only its own inventory menu open. The firing
 * is queued one tick later and rechecks the item cooldown and the openhit value.
 * initArrowProjectile sets the arrow's owner, damage and flags, and createArrowWeaponItemStack
 * builds the knockback-1 weapon stack the arrow is made from. Each shot puts a 19-tick cooldown on
 * the swung stack.
 */
package net.lanvirel.procedures;

import net.lanvirel.LanvirelMod;
import net.lanvirel.entity.OpalArrowEntity;
import net.lanvirel.init.LanvirelModEntities;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;

public class AscendantStaffEntitySwingsItemProcedure {
	public static void execute(LevelAccessor world, Entity entity, ItemStack itemStack) {
		if (entity == null)
			return;
		// A null game type passes this check, so a player whose mode cannot be resolved still
		// fires.
		if (getEntityGameType(entity) != GameType.SPECTATOR && entity instanceof Player _plrCldCheck3 && _plrCldCheck3.containerMenu == _plrCldCheck3.inventoryMenu) {
			// The work runs one tick later, so the checks inside see state at that point, not at
			// the swing.
			LanvirelMod.queueServerWork(1, () -> {
				// Nothing fires while the item is cooling down or "openhit" is positive.
				if (!((entity instanceof Player _plr ? _plr.getCooldowns().isOnCooldown(itemStack) : false)
						|| ((entity.getPersistentData().getDoubleOr("openhit", 0) > 0.0)))) {
					{
						// The swinging entity gives the spawn point and look direction, and
						// initArrowProjectile also makes it the arrow's owner.
						Entity entityToSpawn = entity;
						Level projectileLevel = entityToSpawn.level();
						if (!projectileLevel.isClientSide()) {
							// Damage 1, silent, no fire, no crit and no pickup. The weapon stack
							// carries knockback 1 and, with piercing 0, no piercing.
							Projectile _entityToSpawn = initArrowProjectile(new OpalArrowEntity(LanvirelModEntities.OPAL_ARROW.get(), 0, 0, 0, projectileLevel, createArrowWeaponItemStack(projectileLevel, 1, (byte) (0))), entity, 1,
									true, false, false, AbstractArrow.Pickup.DISALLOWED);
							// The arrow starts 0.1 below eye height.
							_entityToSpawn.setPos(entityToSpawn.getX(), (entityToSpawn.getEyeY() - 0.1), entityToSpawn.getZ());
							// Speed 0.6 with zero inaccuracy.
							_entityToSpawn.shoot(entityToSpawn.getLookAngle().x, entityToSpawn.getLookAngle().y, entityToSpawn.getLookAngle().z, (float) 0.6, 0);
							projectileLevel.addFreshEntity(_entityToSpawn);
						}
					}
					// This sits outside the client check, so 19 is applied on both sides.
					if (entity instanceof Player _player)
						_player.getCooldowns().addCooldown(itemStack, 19);
				}
			});
		}
	}

	/**
	 * Returns null for non-players.
	 */
	private static GameType getEntityGameType(Entity entity) {
		return entity instanceof Player _player ? _player.gameMode() : null;
	}

	/**
	 * Owner and base damage are always set. Each boolean can only switch a feature on, so false
	 * leaves the arrow's own default.
	 */
	private static AbstractArrow initArrowProjectile(AbstractArrow entityToSpawn, Entity shooter, float damage, boolean silent, boolean fire, boolean particles, AbstractArrow.Pickup pickup) {
		entityToSpawn.setOwner(shooter);
		entityToSpawn.setBaseDamage(damage);
		if (silent) {
			entityToSpawn.setSilent(true);
		}
		if (fire) {
			// Fire uses 100 only when requested. This caller passes false.
			entityToSpawn.igniteForSeconds(100);
		}
		if (particles) {
			entityToSpawn.setCritArrow(true);
		}
		// The pickup rule is copied as given. Here it is always DISALLOWED, so a landed arrow
		// cannot be collected.
		entityToSpawn.pickup = pickup;
		return entityToSpawn;
	}

	/**
	 * Values of zero or less are left out. With knockback 1 and piercing 0, only knockback is
	 * set.
	 */
	private static ItemStack createArrowWeaponItemStack(Level level, int knockback, byte piercing) {
		// Starts from a plain arrow stack and enchants it through the level's enchantment
		// registry. getOrThrow throws if the registry has no such entry.
		ItemStack itemstack = new ItemStack(Items.ARROW);
		if (knockback > 0)
			itemstack.enchant(level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(Enchantments.KNOCKBACK), knockback);
		if (piercing > 0)
			itemstack.enchant(level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(Enchantments.PIERCING), piercing);
		return itemstack;
	}
}
