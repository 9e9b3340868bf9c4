/*
 * Runs the voidlasher summon's attack cycle on the server. A synced countdown drops by one each
 * tick. When it reaches zero, a new attack string is chosen depending on whether the summon has a
 * target. Every tick, the current attack string is then mapped onto the crouch and sprint states.
 */
package net.lanvirel.procedures;

import net.lanvirel.entity.TormentorVoidlasherSummonEntity;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.LevelAccessor;

public class TormentorVoidlasherSummonOnEntityTickUpdateProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		// The timer and the attack choice change only on the server, so clients just see the
		// synced values.
		if (world.isClientSide() || !(entity instanceof TormentorVoidlasherSummonEntity _voidlasher))
			return;
		int attacktimer = _voidlasher.getEntityData().get(TormentorVoidlasherSummonEntity.DATA_attacktimer);
		// Counting 60 down to 0 takes 60 ticks, and the new pick happens on the tick after, so
		// each choice lasts 61 ticks; an idle reset lasts 101.
		if (attacktimer > 0) {
			_voidlasher.getEntityData().set(TormentorVoidlasherSummonEntity.DATA_attacktimer, attacktimer - 1);
		} else {
			// With a target the next attack is power or aggro at even odds, held for 60 ticks;
			// without one the summon idles for 100 ticks.
			if ((entity instanceof Mob _mobTarget ? _mobTarget.getTarget() : null) != null) {
				// A new random source is created on every pick.
				_voidlasher.getEntityData().set(TormentorVoidlasherSummonEntity.DATA_currentattack, Mth.nextInt(RandomSource.create(), 1, 2) == 1 ? "power" : "aggro");
				_voidlasher.getEntityData().set(TormentorVoidlasherSummonEntity.DATA_attacktimer, 60);
			} else {
				_voidlasher.getEntityData().set(TormentorVoidlasherSummonEntity.DATA_currentattack, "none");
				_voidlasher.getEntityData().set(TormentorVoidlasherSummonEntity.DATA_attacktimer, 100);
			}
		}
		// Crouching selects the power animation and sprinting the aggressive idle.
		String currentattack = _voidlasher.getEntityData().get(TormentorVoidlasherSummonEntity.DATA_currentattack);
		// These two lines also run on ticks where the timer only counted down, so the states are
		// reapplied every server tick.
		entity.setShiftKeyDown(currentattack.equals("power"));
		entity.setSprinting(currentattack.equals("aggro"));
	}
}
