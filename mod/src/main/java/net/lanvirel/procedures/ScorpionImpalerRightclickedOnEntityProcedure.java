/*
 * When a player right-clicks an animal they own, shows that animal's current and maximum health in
 * the action bar along with a riding hint. The message is queued as server work with a delay of 2
 * and is only sent from the server side.
 */
package net.lanvirel.procedures;

import net.lanvirel.LanvirelMod;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

public class ScorpionImpalerRightclickedOnEntityProcedure {
	public static void execute(LevelAccessor world, Entity entity, Entity sourceentity) {
		if (entity == null || sourceentity == null)
			return;
		if (entity instanceof TamableAnimal animal && sourceentity instanceof LivingEntity entityToCheck && animal.isOwnedBy(entityToCheck)) {
			LanvirelMod.queueServerWork(2, () -> {
				// Math.round turns the float health values into whole numbers, so health 13.6 of
				// 20 shows as 14/20.
				if ((sourceentity) instanceof Player _player && !_player.level().isClientSide())
					_player.displayClientMessage(
							Component.literal("\u00a7aHealth: " + Math.round(((entity instanceof LivingEntity _entGetHealth1 ? _entGetHealth1.getHealth() : -1))) + "/"
									+ Math.round((entity instanceof LivingEntity _entGetMaxHealth ? _entGetMaxHealth.getMaxHealth() : -1)) + " (hold space + left click for riding ability)"),
							true);
			});
		}
	}
}
