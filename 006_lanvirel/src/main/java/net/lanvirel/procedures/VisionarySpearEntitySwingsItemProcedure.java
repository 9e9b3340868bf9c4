/*
 * Handles a swing of the Visionary Spear. One tick later it checks that the item is off cooldown
 * and that either hand holds the spear, sets the cooldown, then fires a ChronoSpearShotEntity from
 * the swinger's eyes along its look vector. The private helpers set up the arrow: knockback and
 * piercing first, then owner, damage, flags and pickup status.
 */
package net.lanvirel.procedures;

import net.lanvirel.LanvirelMod;
import net.lanvirel.entity.ChronoSpearShotEntity;
import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.init.LanvirelModItems;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;

public class VisionarySpearEntitySwingsItemProcedure {
	public static void execute(LevelAccessor world, Entity entity, ItemStack itemstack) {
		if (entity == null)
			return;
		// The check and the shot run one tick after this call, so hand contents and cooldown are
		// read at that later time, using the captured entity and itemstack.
		LanvirelMod.queueServerWork(1, () -> {
			if (!((entity instanceof Player _plr ? _plr.m_36335_().m_41519_(itemstack.m_41720_()) : false))
					&& (((entity instanceof LivingEntity _livEnt ? _livEnt.m_21205_() : ItemStack.f_41583_).m_41720_() == LanvirelModItems.VISIONARY_SPEAR.get()) || ((entity instanceof LivingEntity _livEnt ? _livEnt.m_21206_() : ItemStack.f_41583_).m_41720_() == LanvirelModItems.VISIONARY_SPEAR.get()))) {
				// Dual-wielding halves the cooldown
				if ((entity instanceof LivingEntity _entGetArmor ? _entGetArmor.m_21206_() : ItemStack.f_41583_).m_41720_() == LanvirelModItems.VISIONARY_SPEAR.get() && (entity instanceof LivingEntity _entGetArmor ? _entGetArmor.m_21205_() : ItemStack.f_41583_).m_41720_() == LanvirelModItems.VISIONARY_SPEAR.get()) {
					// 10 ticks when both hands hold the spear, else 20. Non-players get no
					// cooldown, so every swing passes the check.
					if (entity instanceof Player _player)
						_player.m_36335_().m_41524_(itemstack.m_41720_(), 10);
				} else {
					if (entity instanceof Player _player)
						_player.m_36335_().m_41524_(itemstack.m_41720_(), 20);
				}
				// The cooldown is set on both sides, but the projectile is created only on the
				// server.
				if (!entity.m_9236_().m_5776_()) {
					// Piercing 0 is skipped by the helper and knockback 1 is applied. Damage is
					// 20, the shot is silent, not on fire, without the particle flag and cannot be
					// picked up.
					AbstractArrow _entToSpawn = initArrowProjectile(createArrowWeaponItemStack(new ChronoSpearShotEntity(LanvirelModEntities.CHRONO_SPEAR_SHOT.get(), 0, 0, 0, entity.m_9236_()), 1, (byte) 0), entity, 20, true, false, false, AbstractArrow.Pickup.DISALLOWED);
					Projectile _entityToSpawn = _entToSpawn;
					_entityToSpawn.m_6034_(entity.m_20185_(), entity.m_20188_() - 0.1, entity.m_20189_());
					// Speed 2 with zero inaccuracy, launched 0.1 below eye height.
					_entityToSpawn.m_6686_(entity.m_20154_().f_82479_, entity.m_20154_().f_82480_, entity.m_20154_().f_82481_, (float) 2, (float) 0);
					entity.m_9236_().m_7967_(_entityToSpawn);
				}
			}
		});
	}

	/**
	 * Owner and damage are always set, and each optional flag acts only when true. Pickup status
	 * is assigned directly to the field.
	 */
	private static AbstractArrow initArrowProjectile(AbstractArrow entityToSpawn, Entity shooter, float damage, boolean isSilent, boolean onFire, boolean hasParticles, AbstractArrow.Pickup pickupStatus) {
		entityToSpawn.m_5602_(shooter);
		entityToSpawn.m_36781_(damage);
		if (isSilent)
			entityToSpawn.m_20225_(true);
		if (onFire)
			entityToSpawn.m_20254_(100);
		if (hasParticles)
			entityToSpawn.m_36762_(true);
		entityToSpawn.f_36705_ = pickupStatus;
		return entityToSpawn;
	}

	/**
	 * Non-positive values leave the arrow's defaults untouched, as happens here for piercing 0.
	 */
	private static AbstractArrow createArrowWeaponItemStack(AbstractArrow entityToSpawn, int knockback, byte piercing) {
		if (knockback > 0)
			entityToSpawn.m_36735_(knockback);
		if (piercing > 0)
			entityToSpawn.m_36767_(piercing);
		return entityToSpawn;
	}
}
