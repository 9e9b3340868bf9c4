/*
 * Handles hits on a display entity. A sneaking player removes it on the server. Any other attacker
 * turns the entity's eyes toward the attacker's position, and a server-side player attacker is
 * also shown the entity's entity_id.
 */
package net.lanvirel.procedures;

import net.lanvirel.entity.LanvirelDisplayEntityEntity;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public class LanvirelDisplayEntityEntityIsHurtProcedure {
	public static void execute(Entity entity, Entity sourceentity) {
		if (entity == null || sourceentity == null)
			return;
		// A player source takes this branch only while sneaking. Every other source, player or
		// not, falls through to the re-aim branch.
		if (sourceentity.isShiftKeyDown() == true && sourceentity instanceof Player) {
			if (!entity.level().isClientSide())
				entity.discard();
		} else {
			// Non-player sources also turn the entity, but only a player source gets the message.
			entity.lookAt(EntityAnchorArgument.Anchor.EYES, new Vec3(sourceentity.getX(), sourceentity.getY(), sourceentity.getZ()));
			if (sourceentity instanceof ServerPlayer _plr)
				_plr.sendSystemMessage(Component.literal("\u00a7aChanged display entity angle. Sneak+hit to despawn ("
						+ (entity instanceof LanvirelDisplayEntityEntity actualEntity_6 ? actualEntity_6.getEntityData().get(LanvirelDisplayEntityEntity.DATA_entity_id) : "") + ")"), true);
		}
	}
}
