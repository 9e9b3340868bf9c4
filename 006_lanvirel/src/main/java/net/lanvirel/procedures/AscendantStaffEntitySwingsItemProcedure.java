/*
 * On a swing, fires one opal arrow from a player who is not spectating, deferred by a delay of 1
 * through LanvirelMod.queueServerWork. getEntityGameType supplies the game-mode check.
 * createArrowWeaponItemStack and initArrowProjectile configure the new arrow before it is placed,
 * aimed and added to the level. Afterwards a value of 19 is stored against the swung item on the
 * player.
 */
package net.lanvirel.procedures;

import net.lanvirel.LanvirelMod;
import net.lanvirel.entity.OpalArrowEntity;
import net.lanvirel.init.LanvirelModEntities;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;

public class AscendantStaffEntitySwingsItemProcedure {
	public static void execute(LevelAccessor world, Entity entity, ItemStack itemStack) {
		if (entity == null)
			return;
		// getEntityGameType can return null, which passes the spectator test, but the Player
		// pattern that follows still limits firing to players.
		if (getEntityGameType(entity) != GameType.SPECTATOR && entity instanceof Player _plrCldCheck3 && _plrCldCheck3.f_36096_ == _plrCldCheck3.f_36095_) {
			LanvirelMod.queueServerWork(1, () -> {
				// The shot is skipped while either the item-keyed check on the player is true or
				// the entity's persistent "openhit" number is above zero.
				if (!((entity instanceof Player _plr ? _plr.m_36335_().m_41519_(itemStack.m_41720_()) : false)
						|| ((entity.getPersistentData().m_128459_("openhit") > 0.0)))) {
					{
						Entity entityToSpawn = entity;
						Level projectileLevel = entityToSpawn.m_9236_();
						if (!projectileLevel.m_5776_()) {
							// Knockback 1 is applied and piercing 0 is skipped. Damage is 1, and
							// the arrow is silent, with no fire or particles, and cannot be picked
							// up.
							Projectile _entityToSpawn = initArrowProjectile(
									createArrowWeaponItemStack(new OpalArrowEntity((EntityType) LanvirelModEntities.OPAL_ARROW.get(), 0, 0, 0, projectileLevel), 1, (byte) (0)), entity, 1,
									true, false, false, AbstractArrow.Pickup.DISALLOWED);
							_entityToSpawn.m_6034_(entityToSpawn.m_20185_(), (entityToSpawn.m_20188_() - 0.1), entityToSpawn.m_20189_());
							// Aim follows the shooter's m_20154_ vector, with 0.6 and 0 as the
							// last two arguments.
							_entityToSpawn.m_6686_(entityToSpawn.m_20154_().f_82479_, entityToSpawn.m_20154_().f_82480_, entityToSpawn.m_20154_().f_82481_, (float) 0.6, 0);
							projectileLevel.m_7967_(_entityToSpawn);
						}
					}
					// Stores 19 against the swung item, the same item the check above consults
					// before firing.
					if (entity instanceof Player _player)
						_player.m_36335_().m_41524_(itemStack.m_41720_(), 19);
				}
			});
		}
	}

	private static GameType getEntityGameType(Entity entity) {
		if (entity instanceof ServerPlayer _serverPlayer)
			return _serverPlayer.f_8941_.m_9290_();
		else if (entity instanceof Player _player && _player.m_9236_().m_5776_()) {
			// Looks up the player's entry by profile id on the side where m_5776_ is true. A
			// missing entry falls through to null.
			PlayerInfo playerInfo = Minecraft.m_91087_().m_91403_().m_104949_(_player.m_36316_().getId());
			if (playerInfo != null)
				return playerInfo.m_105325_();
		}
		return null;
	}

	private static AbstractArrow initArrowProjectile(AbstractArrow entityToSpawn, Entity shooter, float damage, boolean silent, boolean fire, boolean particles,
			AbstractArrow.Pickup pickup) {
		// Each flag below is applied only when true, and fire sets 100. Pickup is always
		// overwritten.
		entityToSpawn.m_5602_(shooter);
		entityToSpawn.m_36781_(damage);
		if (silent) {
			entityToSpawn.m_20225_(true);
		}
		if (fire) {
			entityToSpawn.m_20254_(100);
		}
		if (particles) {
			entityToSpawn.m_36762_(true);
		}
		entityToSpawn.f_36705_ = pickup;
		return entityToSpawn;
	}

	private static AbstractArrow createArrowWeaponItemStack(AbstractArrow entityToSpawn, int knockback, byte piercing) {
		// Only positive values are applied, so zero or a negative value leaves the arrow's
		// defaults. With knockback 1 and piercing 0, only knockback is set.
		if (knockback > 0) {
			entityToSpawn.m_36735_(knockback);
		}
		if (piercing > 0) {
			entityToSpawn.m_36767_(piercing);
		}
		return entityToSpawn;
	}
}
