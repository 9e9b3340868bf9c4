/*
 * Effect-tick hook that ignores the world and the amplifier and passes the entity to
 * ExtraProceduresSupport.lockTimeFreezeAnchor on every tick the effect is active.
 */
package net.lanvirel.procedures;

import net.lanvirel.extras.ExtraProceduresSupport;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class TimeFreezeOnEffectActiveTickProcedure {
	public static void execute(LevelAccessor world, Entity entity, int amplifier) {
		if (entity == null)
			return;
		// Called every tick of the effect, which keeps the entity held at the spot where the
		// freeze began.
		ExtraProceduresSupport.lockTimeFreezeAnchor(entity);
	}
}
