/*
 * On death, the server sends charred-blood particles half a block above the given point, spread
 * 0.5 by 0.3 by 0.5, with speed 0.05.
 */
package net.lanvirel.procedures;

import net.lanvirel.init.LanvirelModParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LevelAccessor;

public class ScorpioidBloodlusterEntityDiesProcedure {
	/**
	 * Nothing is sent unless the level is a ServerLevel.
	 */
	public static void execute(LevelAccessor world, double x, double y, double z) {
		// The bloodluster bursts into 20 blood particles where it falls.
		if (world instanceof ServerLevel _level)
			_level.sendParticles((SimpleParticleType) (LanvirelModParticleTypes.CHARRED_BLOOD.get()), x, y + 0.5, z, 20, 0.5, 0.3, 0.5, 0.05);
	}
}
