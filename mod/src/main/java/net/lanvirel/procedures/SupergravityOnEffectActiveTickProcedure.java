/*
 * Pushes an entity downward while it stands over a block with low destroy speed, by calling
 * pullDown with 0.15. It also shows a warning on a server player's action bar and sprays smoke
 * particles below the entity. An entity whose persistent data has creativespectator set to true is
 * left alone.
 */
package net.lanvirel.procedures;

import net.lanvirel.extras.ExtraProceduresSupport;
import net.lanvirel.init.LanvirelModParticleTypes;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class SupergravityOnEffectActiveTickProcedure {

	public static void execute(LevelAccessor world, Entity entity) {
		if (entity == null)
			return;
		// Pulls only while the destroy speed of the block one below the entity's position is
		// above -1 and below 0.3. A value of exactly -1 never pulls.
		if (world.getBlockState(BlockPos.containing(entity.getX(), entity.getY() - 1, entity.getZ())).getDestroySpeed(world, BlockPos.containing(entity.getX(), entity.getY() - 1, entity.getZ())) < 0.3
				&& world.getBlockState(BlockPos.containing(entity.getX(), entity.getY() - 1, entity.getZ())).getDestroySpeed(world, BlockPos.containing(entity.getX(), entity.getY() - 1, entity.getZ())) > -1) {
			// The block sampled above is the one containing y minus 1, so an entity at y 64.5 is
			// tested against block 63. A missing creativespectator key counts as false and lets
			// the pull run.
			if (!(entity.getPersistentData().getBooleanOr("creativespectator", false) == true)) {
				if (entity instanceof ServerPlayer _player)
					_player.sendSystemMessage(Component.literal("\u00a7cGravity is being manipulated to pull you down!"), true);
				ExtraProceduresSupport.pullDown(entity, 0.15);
				// Particles are centred 4 blocks below the entity with a vertical spread of 1.5.
				// Each call sends 50 CHARCOAL and 5 HEAVY_SMOKE, and only on a server level.
				if (world instanceof ServerLevel _level)
					_level.sendParticles((SimpleParticleType) (LanvirelModParticleTypes.CHARCOAL.get()), entity.getX(), entity.getY() - 4, entity.getZ(), 50, 0.1, 1.5, 0.1, 0);
				if (world instanceof ServerLevel _level)
					_level.sendParticles((SimpleParticleType) (LanvirelModParticleTypes.HEAVY_SMOKE.get()), entity.getX(), entity.getY() - 4, entity.getZ(), 5, 0.1, 1.5, 0.1, 0);
			}
		}
	}

}
