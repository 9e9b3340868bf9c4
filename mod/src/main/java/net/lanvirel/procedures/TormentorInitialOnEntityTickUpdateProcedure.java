/*
 * Server-side driver for the tormentor's torment cycle, kept in two synced values: a cycle name
 * and a tick timer. The timer counts down; when it reaches 0 the cycle advances and gets a new
 * random length. The current cycle is then mirrored into the crouch and sprint flags that pick the
 * animation.
 */
package net.lanvirel.procedures;

import net.lanvirel.entity.TormentorInitialEntity;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class TormentorInitialOnEntityTickUpdateProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		if (world.isClientSide() || !(entity instanceof TormentorInitialEntity _tormentor))
			return;
		// The timer counts down one per tick. When it runs out the next torment cycle starts:
		// none, then fold, then splay, then none again, each held for 100 to 200 ticks.
		int timer = _tormentor.getEntityData().get(TormentorInitialEntity.DATA_tormenttimer);
		if (timer > 0) {
			_tormentor.getEntityData().set(TormentorInitialEntity.DATA_tormenttimer, timer - 1);
		} else {
			String cycle = _tormentor.getEntityData().get(TormentorInitialEntity.DATA_tormentcycle);
			// Any name other than none or fold, including splay and any unknown value, leads to
			// none; e.g. a hit sets splay for 100 ticks, which ends in none.
			String next = cycle.equals("none") ? "fold" : cycle.equals("fold") ? "splay" : "none";
			_tormentor.getEntityData().set(TormentorInitialEntity.DATA_tormentcycle, next);
			// The timer is reset in the same tick as the switch, so each expiry changes the cycle
			// only once; a timer of 100 gives 100 countdown ticks before the next switch.
			_tormentor.getEntityData().set(TormentorInitialEntity.DATA_tormenttimer, Mth.nextInt(RandomSource.create(), 100, 200));
		}
		// Crouching selects the fold animation and sprinting the splay.
		String cycle = _tormentor.getEntityData().get(TormentorInitialEntity.DATA_tormentcycle);
		// The cycle is read again after any switch, so the flags match the cycle set on this tick.
		entity.setShiftKeyDown(cycle.equals("fold"));
		entity.setSprinting(cycle.equals("splay"));
	}
}
