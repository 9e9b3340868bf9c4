/*
 * Plays a boss's death effects at the given position: two particle bursts centred halfway up the
 * entity's hitbox, sent only on a server level, then a thunder sound played only off the client. A
 * null entity does nothing, because the hitbox size is read from it.
 */
package net.lanvirel.procedures;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;

public class BossDeathProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		// A boss leaves with a large blast of particles and a thunder crack at its last position.
		if (world instanceof ServerLevel _level) {
			// A single emitter with zero spread and zero speed, so it sits exactly at mid-height
			// of the body.
			_level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, x, y + entity.getBbHeight() / 2, z, 1, 0, 0, 0, 0);
			// 60 smoke particles spread by half the hitbox width and height on each axis, so the
			// cloud roughly fills the body; a boss 2 blocks wide spreads 1 block horizontally.
			_level.sendParticles(ParticleTypes.LARGE_SMOKE, x, y + entity.getBbHeight() / 2, z, 60, entity.getBbWidth() / 2, entity.getBbHeight() / 2, entity.getBbWidth() / 2, 0.05);
		}
		// The null player argument excludes no one from hearing the sound; it plays at volume 2
		// and pitch 1 in the hostile category.
		if (world instanceof Level _level && !_level.isClientSide())
			_level.playSound(null, BlockPos.containing(x, y, z), BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("entity.lightning_bolt.thunder")), SoundSource.HOSTILE, 2, 1);
	}
}
