// Stand-in for the host (NeoForge), not the real class: only the members that the mod's code calls.
package net.neoforged.neoforge.event.level;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/**
 * Posted when an explosion starts (cancellable) and when it has found what it affects. No listener of the mod reads
 * the explosion, so the events keep nothing.
 */
public abstract class ExplosionEvent extends Event {
	protected ExplosionEvent(Level level, Explosion explosion) {
	}

	public static class Start extends ExplosionEvent implements ICancellableEvent {
		public Start(Level level, Explosion explosion) {
			super(level, explosion);
		}
	}

	public static class Detonate extends ExplosionEvent {
		public Detonate(Level level, Explosion explosion, List<Entity> entityList, List<BlockPos> blockList) {
			super(level, explosion);
		}
	}
}
