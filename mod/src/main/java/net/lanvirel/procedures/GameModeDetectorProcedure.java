/*
 * After every player tick, stores a creativespectator flag in the player's persistent data and
 * then calls GameModeDetectorPart2Procedure with the same arguments. The public execute overload
 * runs the same step without an event by passing null. Any non-player entity is written false.
 */
package net.lanvirel.procedures;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Runs after every player's tick on both sides: records whether the player is in creative or
 * spectator mode under creativespectator, which the tormentor and gravity procedures read, then
 * hands on to GameModeDetectorPart2Procedure.
 */
@EventBusSubscriber
public class GameModeDetectorProcedure {
	@SubscribeEvent
	public static void onPlayerTick(PlayerTickEvent.Post event) {
		// World and coordinates are taken from the ticking player, so they always describe that
		// player.
		execute(event, event.getEntity().level(), event.getEntity().getX(), event.getEntity().getY(), event.getEntity().getZ(), event.getEntity());
	}

	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		execute(null, world, x, y, z, entity);
	}

	private static void execute(@Nullable Event event, LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		entity.getPersistentData().putBoolean("creativespectator", entity instanceof Player _plr && (_plr.isCreative() || _plr.isSpectator()));
		// This call comes after the flag is written, so the second part reads this tick's value.
		GameModeDetectorPart2Procedure.execute(world, x, y, z, entity);
	}
}
