/*
 * On spawn, stores a climb radius of 1.5 in the entity's persistent data. When the spawn spot has
 * no sky above it and the level is not the End, it also gives a living entity a short, strong
 * levitation on the server side.
 */
package net.lanvirel.procedures;

import net.minecraft.core.BlockPos;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.WorldGenLevel;

public class SpiderWanderOnInitialEntitySpawnProcedure {

	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		entity.getPersistentData().putDouble("climbradius", 1.5);
		// The sky check uses the given spawn coordinates, not the entity's current position.
		if (!world.canSeeSkyFromBelowWater(BlockPos.containing(x, y, z))) {
			// Dimension key comes from the level, or from the generating level during world
			// generation; anything else counts as the overworld.
			if ((world instanceof Level _lvl ? _lvl.dimension()
					: world instanceof WorldGenLevel _wgl ? _wgl.getLevel().dimension() : Level.OVERWORLD) != Level.END) {
				if (entity instanceof LivingEntity _entity && !_entity.level().isClientSide())
					_entity.addEffect(new MobEffectInstance(MobEffects.LEVITATION, 60, 126, false, false));
			}
		}
	}

}
