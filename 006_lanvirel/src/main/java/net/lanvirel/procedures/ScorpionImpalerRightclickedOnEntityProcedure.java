/*
 * When its owner right-clicks a tamed scorpion impaler, shows that player its current and maximum
 * health with a riding hint, two ticks later.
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
		// Any player other than the owner gets nothing.
		if (entity instanceof TamableAnimal _tamIsTamed && sourceentity instanceof LivingEntity _owner && _tamIsTamed.m_21830_(_owner)) {
			LanvirelMod.queueServerWork(2, () -> {
				// Sent only from the server-side player. Both values are rounded, so 12.6 of 30
				// shows as "Health: 13/30".
				if (sourceentity instanceof Player _player && !_player.m_9236_().m_5776_())
					_player.m_5661_(Component.m_237113_(("\u00A7a" + "Health: " + Math.round(entity instanceof LivingEntity livingEntity ? livingEntity.m_21223_() : -1f) + "/"
							+ Math.round(entity instanceof LivingEntity livingEntity1 ? livingEntity1.m_21233_() : -1f) + " (hold space + left click for riding ability)")), true);
			});
		}
	}
}
