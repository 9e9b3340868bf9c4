/*
 * Fires projectiles from a held item while its holder swings. When the entity's m_21205_ item is
 * ASCENDED_TORMENT and the passed stack's item is not on the player's cooldown, a swing spawns one
 * AscendedTormentProjectileEntity aimed along the look vector and puts the item on a 20-tick
 * cooldown. If m_21206_ holds the same item too, a second shot is queued 10 ticks later with an
 * OFF_HAND swing. Separately, while the holder's m_21254_ is true, it gets a 5-tick f_19606_
 * effect at amplifier 3.
 */
package net.lanvirel.procedures;

import net.lanvirel.LanvirelMod;
import net.lanvirel.entity.AscendedTormentProjectileEntity;
import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.init.LanvirelModItems;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;

public class AscendedTormentItemInHandTickProcedure {
	public static void execute(LevelAccessor world, Entity entity, ItemStack itemstack) {
		if (entity == null)
			return;
		if ((entity instanceof LivingEntity _livEnt ? _livEnt.m_21205_() : ItemStack.f_41583_).m_41720_() == LanvirelModItems.ASCENDED_TORMENT.get()) {
			// Non-players skip this check, and the cooldown below is only set for players, so a
			// swinging non-player fires on every call.
			if (!(entity instanceof Player _plrCldCheck1 && _plrCldCheck1.m_36335_().m_41519_(itemstack.m_41720_()))) {
				if (entity instanceof LivingEntity _extraSwinging && _extraSwinging.f_20911_) {
					{
						Entity _shootFrom = entity;
						Level projectileLevel = _shootFrom.m_9236_();
						if (!projectileLevel.m_5776_()) {
							// The helpers run inner first: knockback 1 and piercing 10, then
							// owner, base damage 5, silent, no fire, no particles and pickup
							// DISALLOWED. The entity is built at 0, 0, 0 and only moved
							// afterwards.
							Projectile _entityToSpawn = initArrowProjectile(createArrowWeaponItemStack(
									new AscendedTormentProjectileEntity(LanvirelModEntities.ASCENDED_TORMENT_PROJECTILE.get(), 0, 0, 0, projectileLevel), 1, (byte) 10),
									entity, 5 * 1, true, false, false, AbstractArrow.Pickup.DISALLOWED);
							// The shot starts 0.1 below the m_20188_ height at the shooter's x and
							// z, and m_6686_ gets the look vector with 1 and 0 as its last two
							// arguments.
							_entityToSpawn.m_6034_(_shootFrom.m_20185_(), _shootFrom.m_20188_() - 0.1, _shootFrom.m_20189_());
							_entityToSpawn.m_6686_(_shootFrom.m_20154_().f_82479_, _shootFrom.m_20154_().f_82480_, _shootFrom.m_20154_().f_82481_, (float) 1, 0);
							projectileLevel.m_7967_(_entityToSpawn);
						}
					}
					// The cooldown is set after the first shot, and the queued task does not check
					// it, so the delayed off-hand shot still fires.
					if (entity instanceof Player _plrCldM1)
						_plrCldM1.m_36335_().m_41524_(itemstack.m_41720_(), 20);
					// when dual-wielding, the off hand fires a second projectile shortly after
					if ((entity instanceof LivingEntity _livEnt1 ? _livEnt1.m_21205_() : ItemStack.f_41583_).m_41720_() == LanvirelModItems.ASCENDED_TORMENT.get()

							&& (entity instanceof LivingEntity _livEnt2 ? _livEnt2.m_21206_() : ItemStack.f_41583_)
									.m_41720_() == LanvirelModItems.ASCENDED_TORMENT.get()) {
						// The task keeps a reference to the entity and reads its level when it
						// runs. It does not recheck the held items or the swing.
						LanvirelMod.queueServerWork(10, () -> {
							if (entity instanceof LivingEntity _entity)
								_entity.m_21011_(InteractionHand.OFF_HAND, true);
							{
								Entity _shootFrom = entity;
								Level projectileLevel = _shootFrom.m_9236_();
								if (!projectileLevel.m_5776_()) {
									Projectile _entityToSpawn = initArrowProjectile(createArrowWeaponItemStack(
											new AscendedTormentProjectileEntity(LanvirelModEntities.ASCENDED_TORMENT_PROJECTILE.get(), 0, 0, 0, projectileLevel), 1, (byte) 10),
											entity, 5 * 1, true, false, false, AbstractArrow.Pickup.DISALLOWED);
									_entityToSpawn.m_6034_(_shootFrom.m_20185_(), _shootFrom.m_20188_() - 0.1, _shootFrom.m_20189_());
									_entityToSpawn.m_6686_(_shootFrom.m_20154_().f_82479_, _shootFrom.m_20154_().f_82480_, _shootFrom.m_20154_().f_82481_, (float) 1, 0);
									projectileLevel.m_7967_(_entityToSpawn);
								}
							}
						});
					}
				}
			}
			// This runs whether or not a shot fired. Because the effect lasts only 5 ticks, it
			// lapses shortly after m_21254_ stops returning true.
			if (entity instanceof LivingEntity _entity && _entity.m_21254_()) {
				if (!entity.m_9236_().m_5776_())
					((LivingEntity) entity).m_7292_(new MobEffectInstance(MobEffects.f_19606_, 5, 3, false, false));
			}
		}
	}

	/**
	 * Owner and damage are always set, and each optional flag is applied only when it is true.
	 * Returns the same instance so the calls can be nested.
	 */
	private static AbstractArrow initArrowProjectile(AbstractArrow entityToSpawn, Entity shooter, float damage, boolean silent, boolean fire, boolean particles,
			AbstractArrow.Pickup pickup) {
		entityToSpawn.m_5602_(shooter);
		entityToSpawn.m_36781_(damage);
		if (silent)
			entityToSpawn.m_20225_(true);
		if (fire)
			entityToSpawn.m_20254_(100);
		if (particles)
			entityToSpawn.m_36762_(true);
		entityToSpawn.f_36705_ = pickup;
		return entityToSpawn;
	}

	/**
	 * Returns the arrow it was given. Zero or negative knockback and piercing leave the entity's
	 * own values unchanged.
	 */
	private static AbstractArrow createArrowWeaponItemStack(AbstractArrow entityToSpawn, int knockback, byte piercing) {
		if (knockback > 0)
			entityToSpawn.m_36735_(knockback);
		if (piercing > 0)
			entityToSpawn.m_36767_(piercing);
		return entityToSpawn;
	}
}
