/*
 * Handles the Ascended Torment while held. A main-hand swing fires a piercing projectile and
 * starts a 20-tick cooldown, and a second Torment in the off hand adds a delayed off-hand shot.
 * Blocking keeps a short Resistance effect up. shoot spawns each projectile on the server, using
 * initArrowProjectile for owner, damage and flags and createArrowWeaponItemStack for the knockback
 * and piercing enchantments. Across repeated calls, the cooldown together with the swinging flag
 * limits how often a shot leaves.
 */
package net.lanvirel.procedures;

import net.lanvirel.LanvirelMod;
import net.lanvirel.entity.AscendedTormentProjectileEntity;
import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.init.LanvirelModItems;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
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
 * Everything below, including the blocking effect, runs only while the main hand holds the
 * Ascended Torment. The cooldown test uses the passed stack.
 */
public class AscendedTormentItemInHandTickProcedure {
	public static void execute(LevelAccessor world, Entity entity, ItemStack itemstack) {
		if (entity == null)
			return;
		// The identity test reads the main hand, not itemstack, so the held item decides whether
		// anything happens at all.
		if ((entity instanceof LivingEntity _livEnt ? _livEnt.getMainHandItem() : ItemStack.EMPTY).getItem() == LanvirelModItems.ASCENDED_TORMENT.get()) {
			// Non-players skip the cooldown test entirely and get no cooldown added below, so a
			// non-player holder fires on every call where it is swinging.
			if (!(entity instanceof Player _plrCldCheck1 && _plrCldCheck1.getCooldowns().isOnCooldown(itemstack))) {
				// A shot needs the swing flag, so holding the item alone fires nothing.
				if (entity instanceof LivingEntity _extraSwinging && _extraSwinging.swinging) {
					shoot(entity);
					// The 20-tick cooldown stops a held swing from firing on every call.
					if (entity instanceof Player _plrCldM1)
						_plrCldM1.getCooldowns().addCooldown(itemstack, 20);
					// when dual-wielding, the off hand fires a second projectile shortly after
					if ((entity instanceof LivingEntity _livEnt1 ? _livEnt1.getMainHandItem() : ItemStack.EMPTY).getItem() == LanvirelModItems.ASCENDED_TORMENT.get()
							&& (entity instanceof LivingEntity _livEnt2 ? _livEnt2.getOffhandItem() : ItemStack.EMPTY).getItem() == LanvirelModItems.ASCENDED_TORMENT.get()) {
						// Both hands are checked when the task is queued. The task itself does not
						// check them again before firing.
						LanvirelMod.queueServerWork(10, () -> {
							// The off-hand swing animation plays first. The shot then uses the
							// holder's position and look at this later tick.
							if (entity instanceof LivingEntity _entity)
								_entity.swing(InteractionHand.OFF_HAND, true);
							shoot(entity);
						});
					}
				}
			}
			// This is refreshed on every call while blocking, for 5 ticks at amplifier 3, so it
			// runs out soon after blocking ends.
			if (entity instanceof LivingEntity _entity && _entity.isBlocking()) {
				// Only the server adds the effect; on the client the check passes but nothing is
				// applied.
				if (!entity.level().isClientSide())
					((LivingEntity) entity).addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 5, 3, false, false));
			}
		}
	}

	/**
	 * The shot has damage 5, is silent, has no fire and no crit flag, and cannot be picked up. It
	 * gets knockback 1 and piercing 10, starts 0.1 below eye height and flies along the look
	 * vector at speed 1 with no spread. Projectiles are spawned only on the server.
	 */
	private static void shoot(Entity entity) {
		// Position and look are read when shoot runs, so the delayed off-hand shot starts from
		// where the holder is ten ticks later.
		Entity _shootFrom = entity;
		Level projectileLevel = _shootFrom.level();
		if (!projectileLevel.isClientSide()) {
			Projectile _entityToSpawn = initArrowProjectile(new AscendedTormentProjectileEntity(LanvirelModEntities.ASCENDED_TORMENT_PROJECTILE.get(), 0, 0, 0, projectileLevel, createArrowWeaponItemStack(projectileLevel, 1, (byte) 10)), entity, 5,
					true, false, false, AbstractArrow.Pickup.DISALLOWED);
			_entityToSpawn.setPos(_shootFrom.getX(), _shootFrom.getEyeY() - 0.1, _shootFrom.getZ());
			_entityToSpawn.shoot(_shootFrom.getLookAngle().x, _shootFrom.getLookAngle().y, _shootFrom.getLookAngle().z, (float) 1, 0);
			projectileLevel.addFreshEntity(_entityToSpawn);
		}
	}

	/**
	 * Owner and base damage always apply. Each boolean only switches a feature on, so false leaves
	 * the arrow's default in place.
	 */
	private static AbstractArrow initArrowProjectile(AbstractArrow entityToSpawn, Entity shooter, float damage, boolean silent, boolean fire, boolean particles, AbstractArrow.Pickup pickup) {
		entityToSpawn.setOwner(shooter);
		entityToSpawn.setBaseDamage(damage);
		if (silent)
			entityToSpawn.setSilent(true);
		if (fire)
			entityToSpawn.igniteForSeconds(100);
		if (particles)
			entityToSpawn.setCritArrow(true);
		entityToSpawn.pickup = pickup;
		return entityToSpawn;
	}

	/**
	 * Returns a fresh arrow stack, and a level of zero or less skips that enchantment. For
	 * example, (1, 0) adds knockback only and (1, 10) adds both.
	 */
	private static ItemStack createArrowWeaponItemStack(Level level, int knockback, byte piercing) {
		ItemStack itemstack = new ItemStack(Items.ARROW);
		if (knockback > 0)
			itemstack.enchant(level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(Enchantments.KNOCKBACK), knockback);
		if (piercing > 0)
			itemstack.enchant(level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(Enchantments.PIERCING), piercing);
		return itemstack;
	}
}
