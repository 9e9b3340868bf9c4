// Stand-in for the host (NeoForge), not the real class: only the members that the mod's code calls.
package net.neoforged.neoforge.event;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.AnimalTameEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;

public final class EventHooks {
	private EventHooks() {
	}

	/**
	 * True when a listener cancelled the taming.
	 */
	public static boolean onAnimalTame(Animal animal, Player tamer) {
		return NeoForge.EVENT_BUS.post(new AnimalTameEvent(animal, tamer)).isCanceled();
	}

	@Nullable
	public static SpawnGroupData finalizeMobSpawn(Mob mob, ServerLevelAccessor level, DifficultyInstance difficulty, EntitySpawnReason spawnReason, @Nullable SpawnGroupData spawnData) {
		// Calls finalizeSpawn directly with no event, unlike NeoForge, which first posts a
		// FinalizeSpawnEvent that listeners can change or cancel.
		return mob.finalizeSpawn(level, difficulty, spawnReason, spawnData);
	}

	/**
	 * True when a listener cancelled the explosion.
	 */
	public static boolean onExplosionStart(Level level, Explosion explosion) {
		return NeoForge.EVENT_BUS.post(new ExplosionEvent.Start(level, explosion)).isCanceled();
	}

	public static void onExplosionDetonate(Level level, Explosion explosion, List<Entity> list, List<BlockPos> blocks) {
		NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level, explosion, list, blocks));
	}
}
