/*
 * Sends a small burst of charred blood particles at the hurt position on a server level; on a
 * client world nothing happens.
 */
package net.lanvirel.procedures;

import net.lanvirel.init.LanvirelModParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LevelAccessor;

public class BloodWormEntityIsHurtProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z) {
		// A hurt worm bleeds: 8 blood particles around its position.
		if (world instanceof ServerLevel _level)
			_level.sendParticles((SimpleParticleType) (LanvirelModParticleTypes.CHARRED_BLOOD.get()), x, y + 0.2, z, 8, 0.2, 0.2, 0.2, 0.05);
	}
}
