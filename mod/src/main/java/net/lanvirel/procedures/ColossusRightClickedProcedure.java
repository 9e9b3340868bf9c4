/*
 * When the owner of a tamed entity interacts with it, the owner is shown that entity's rounded
 * current and maximum health, queued with a delay of 2; non-owners get nothing.
 */
package net.lanvirel.procedures;

import net.lanvirel.LanvirelMod;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

public class ColossusRightClickedProcedure {
	public static void execute(LevelAccessor world, Entity entity, Entity sourceentity) {
		if (entity == null || sourceentity == null)
			return;
		if (entity instanceof TamableAnimal _tamIsTamed && sourceentity instanceof LivingEntity _tamOwn && _tamIsTamed.isOwnedBy(_tamOwn)) {
			LanvirelMod.queueServerWork(2, () -> {
				// The message is sent only on the server side; a non-living entity would read
				// -1/-1, and the true flag puts it in the action bar, not chat.
				if (sourceentity instanceof Player _player && !_player.level().isClientSide())
					_player.displayClientMessage(Component.literal(
							("\u00A7aHealth: " + (Math.round(entity instanceof LivingEntity ? ((LivingEntity) entity).getHealth() : -1)) + "/" + (Math.round(entity instanceof LivingEntity ? ((LivingEntity) entity).getMaxHealth() : -1))
									+ " (hold space + left click for riding ability)")),
							true);
			});
		}
	}
}
