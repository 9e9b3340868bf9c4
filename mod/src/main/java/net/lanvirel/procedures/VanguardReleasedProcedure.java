/*
 * Handles releasing the Vanguard after a charge. When use has lasted more than 10 ticks and the
 * item is off cooldown, it spawns one projectile from the eye and shows particles and a crossbow
 * sound. It then starts a cooldown and writes a recoil value into the user's persistent data. The
 * two private helpers build the projectile: one makes an enchanted arrow stack that is passed as
 * the weapon, and the other sets owner, damage, flags and pickup before the projectile is added.
 */
package net.lanvirel.procedures;

import net.lanvirel.entity.SpinpartitestEntity;
import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.init.LanvirelModItems;
import net.lanvirel.init.LanvirelModParticleTypes;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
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
 * Release handler: fires one projectile, plays effects, sets a cooldown and stores recoil data on
 * the user. Non-living entities skip the projectile setup's hand check and take the longer
 * cooldown.
 */
public class VanguardReleasedProcedure {
	/**
	 * itemstack is the released item and serves only as the cooldown key.
	 */
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity, ItemStack itemstack) {
		if (entity == null)
			return;
		// Fires only when the item is off cooldown and was held for more than 10 ticks
		if (!((entity instanceof Player _plr ? _plr.getCooldowns().isOnCooldown(itemstack) : false)) && (entity instanceof LivingEntity _livEnt1 ? _livEnt1.getTicksUsingItem() : 0) > 10) {
			// The projectile is spawned only on the server. The particles and sound below still
			// run on either side.
			if (!entity.level().isClientSide()) {
				// Damage 5, knockback 1, piercing 2, silent, and it can never be picked up.
				AbstractArrow _entToSpawn = initArrowProjectile(new SpinpartitestEntity(LanvirelModEntities.SPINPARTITEST.get(), 0, 0, 0, entity.level(), createArrowWeaponItemStack(entity.level(), 1, (byte) 2)), entity, 5, true, false, false,
						AbstractArrow.Pickup.DISALLOWED);
				// This is the same object, viewed as a Projectile for setPos and shoot.
				Projectile _entityToSpawn = _entToSpawn;
				// Starts 0.1 below eye height and is shot along the look vector at speed 4 with
				// zero spread.
				_entityToSpawn.setPos(entity.getX(), entity.getEyeY() - 0.1, entity.getZ());
				_entityToSpawn.shoot(entity.getLookAngle().x, entity.getLookAngle().y, entity.getLookAngle().z, (float) 4, (float) 0);
				// The projectile is added last, so it enters the world already positioned and
				// aimed.
				entity.level().addFreshEntity(_entityToSpawn);
			}
			// Particles are centred on the user's feet, not at the eye where the shot starts.
			if (world instanceof ServerLevel _level)
				_level.sendParticles((SimpleParticleType) (LanvirelModParticleTypes.PURPLE_GLINTS.get()), entity.getX(), entity.getY(), entity.getZ(), 50, 0.2, 0.2, 0.2, 0.5);
			// Only one of the two sound calls runs on each side. The server call with a null
			// player is heard by nearby players, and playLocalSound plays only on this client.
			if (world instanceof Level _level) {
				if (!_level.isClientSide()) {
					// Pitch is drawn uniformly between 0.5 and 1.5 on every release.
					_level.playSound(null, BlockPos.containing(x, y, z), BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("item.crossbow.shoot")), SoundSource.NEUTRAL, 5, (float) Mth.nextDouble(RandomSource.create(), 0.5, 1.5));
				} else {
					// The client draws its own random pitch, so it can differ from the server's.
					_level.playLocalSound(x, y, z, BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("item.crossbow.shoot")), SoundSource.NEUTRAL, 5, (float) Mth.nextDouble(RandomSource.create(), 0.5, 1.5), false);
				}
			}
			// 50 ticks when the off hand holds VORTEX_VANGUARD, otherwise 100. Non-living entities
			// fall back to the empty stack and take the 100 branch.
			if ((entity instanceof LivingEntity _entGetArmor ? _entGetArmor.getOffhandItem() : ItemStack.EMPTY).getItem() == LanvirelModItems.VORTEX_VANGUARD.get()) {
				// Entities that are not players get no cooldown in either branch, because only
				// players have a cooldown tracker.
				if (entity instanceof Player _player)
					_player.getCooldowns().addCooldown(itemstack, 50);
			} else {
				if (entity instanceof Player _player)
					_player.getCooldowns().addCooldown(itemstack, 100);
			}
			// Stored as a double 10 under "recoil_genesis", overwriting any previous value.
			entity.getPersistentData().putDouble("recoil_genesis", 10);
		}
	}

	/**
	 * Damage is always set. Fire and particles only apply when their flags are true.
	 */
	private static AbstractArrow initArrowProjectile(AbstractArrow entityToSpawn, Entity shooter, float damage, boolean isSilent, boolean onFire, boolean hasParticles, AbstractArrow.Pickup pickupStatus) {
		// Owner and damage are always set; the later steps depend on the flags passed in.
		entityToSpawn.setOwner(shooter);
		entityToSpawn.setBaseDamage(damage);
		if (isSilent)
			entityToSpawn.setSilent(true);
		if (onFire)
			entityToSpawn.igniteForSeconds(100);
		if (hasParticles)
			entityToSpawn.setCritArrow(true);
		// pickup is a field and is assigned directly.
		entityToSpawn.pickup = pickupStatus;
		return entityToSpawn;
	}

	/**
	 * Zero or negative values are left out of the weapon stack.
	 */
	private static ItemStack createArrowWeaponItemStack(Level level, int knockback, byte piercing) {
		// A plain arrow stack that gets its enchantments below, one per positive value.
		ItemStack itemstack = new ItemStack(Items.ARROW);
		if (knockback > 0)
			itemstack.enchant(level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(Enchantments.KNOCKBACK), knockback);
		if (piercing > 0)
			itemstack.enchant(level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(Enchantments.PIERCING), piercing);
		return itemstack;
	}
}
