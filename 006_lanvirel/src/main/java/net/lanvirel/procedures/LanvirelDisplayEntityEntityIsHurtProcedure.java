/*
 * Reacts to a display entity being hit. A sneaking player removes it, while any other attacker
 * turns it to face the attacker's position, and an attacking player also gets a message with the
 * entity's id.
 */
package net.lanvirel.procedures;

import net.lanvirel.entity.LanvirelDisplayEntityEntity;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public class LanvirelDisplayEntityEntityIsHurtProcedure {
	public static void execute(Entity entity, Entity sourceentity) {
		if (entity == null || sourceentity == null)
			return;
		if (sourceentity.m_6144_() == true && sourceentity instanceof Player) {
			// Removal runs only where m_5776_ is false.
			if (!entity.m_9236_().m_5776_())
				entity.m_146870_();
		} else {
			entity.m_7618_(EntityAnchorArgument.Anchor.EYES, new Vec3(sourceentity.m_20185_(), sourceentity.m_20186_(), sourceentity.m_20189_()));
			if (sourceentity instanceof Player _plr) {
				// The id is read from synched data only for LanvirelDisplayEntityEntity. Any other
				// type shows empty parentheses.
				if (!_plr.m_9236_().m_5776_())
					((Player) sourceentity).m_5661_(Component.m_237113_("\u00a7aChanged display entity angle. Sneak+hit to despawn ("
							+ (entity instanceof LanvirelDisplayEntityEntity actualEntity_6 ? actualEntity_6.m_20088_().m_135370_(LanvirelDisplayEntityEntity.DATA_entity_id) : "") + ")"), true);
			}
		}
	}
}
