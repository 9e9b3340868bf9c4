/*
 * Spawns a sinkhole portal entity where an item is used on a block, unless the item is on cooldown
 * for the player using it. The portal records that user's overworld spawn position, and the item's
 * cooldown starts only after the spawn succeeds.
 */
package net.lanvirel.procedures;

import net.lanvirel.extras.ExtraProceduresSupport;
import net.lanvirel.init.LanvirelModEntities;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;

public class WarpSinkholeRightclickedOnBlockProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity, ItemStack itemstack) {
		if (entity == null)
			return;
		// Non-player entities have no cooldown tracker, so for them the check is false and they
		// always reach the spawn.
		if (!(entity instanceof Player _plrCldItem12 ? _plrCldItem12.getCooldowns().isOnCooldown(itemstack) : false)) {
			Entity _ent = ExtraProceduresSupport.prepareSpawn(
					world, LanvirelModEntities.SINKHOLE_PORTAL.get(), x, y, z, 0, 0, "");
			if (_ent != null) {
				_ent.getPersistentData().putDouble("overworld_spawn_x", ExtraProceduresSupport.playerSpawnCoordinate(entity, "minecraft:overworld", 0));
				// The stored height is 20 blocks above the spawn coordinate; for example, a spawn
				// at y 64 is stored as 84.
				_ent.getPersistentData().putDouble("overworld_spawn_y", ExtraProceduresSupport.playerSpawnCoordinate(entity, "minecraft:overworld", 1) + 20);
				_ent.getPersistentData().putDouble("overworld_spawn_z", ExtraProceduresSupport.playerSpawnCoordinate(entity, "minecraft:overworld", 2));
				// If completion fails, no cooldown is set, so the item can be used again at once;
				// 12000 ticks is ten minutes at the normal 20 ticks per second.
				if (ExtraProceduresSupport.completeSpawn(world, _ent, false, false)) {
					ExtraProceduresSupport.setPersistentItemCooldown(entity, itemstack, 12000);
				}
			}
		}
	}
}
