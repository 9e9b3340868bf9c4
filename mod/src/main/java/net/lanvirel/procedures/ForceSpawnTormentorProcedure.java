/*
 * Spawns the tormentor at the position and facing held in the world's saved map variables, first
 * refilling its stored health to 10000 when it has run out, then reports the spawn to the calling
 * player.
 */
package net.lanvirel.procedures;

import net.lanvirel.entity.TORMENTOREntity;
import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.network.LanvirelModVariables;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

public class ForceSpawnTormentorProcedure {
	public static void execute(LevelAccessor world, Entity entity) {
		if (entity == null)
			return;
		// Health of 0 or below, say -5, becomes 10000 and is marked for sync; a positive value is
		// kept as it is.
		if (LanvirelModVariables.MapVariables.get(world).tormentor_health <= 0) {
			LanvirelModVariables.MapVariables.get(world).tormentor_health = 10000;
			LanvirelModVariables.MapVariables.get(world).markSyncDirty();
		}
		if (world instanceof ServerLevel _level) {
			Entity entityToSpawn = new TORMENTOREntity(LanvirelModEntities.TORMENTOR.get(), _level);
			entityToSpawn.snapTo(LanvirelModVariables.MapVariables.get(world).tormentor_x, LanvirelModVariables.MapVariables.get(world).tormentor_y, LanvirelModVariables.MapVariables.get(world).tormentor_z, (float) LanvirelModVariables.MapVariables.get(world).tormentor_rotation, 0);
			// Body and head take the same stored yaw as snapTo, with pitch 0, so the mob faces
			// that way at once.
			entityToSpawn.setYBodyRot((float) LanvirelModVariables.MapVariables.get(world).tormentor_rotation);
			entityToSpawn.setYHeadRot((float) LanvirelModVariables.MapVariables.get(world).tormentor_rotation);
			if (entityToSpawn instanceof Mob _mobToSpawn)
				_mobToSpawn.finalizeSpawn(_level, _level.getCurrentDifficultyAt(entityToSpawn.blockPosition()), EntitySpawnReason.MOB_SUMMONED, null);
			_level.addFreshEntity(entityToSpawn);
		}
		// The true flag shows the green text in the action bar rather than in chat.
		if (entity instanceof Player _player && !_player.level().isClientSide())
			_player.displayClientMessage(Component.literal("\u00A7aTormentor forcibly spawned at current locked position!"), true);
	}
}
