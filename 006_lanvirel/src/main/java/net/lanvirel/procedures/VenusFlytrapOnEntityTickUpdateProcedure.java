/*
 * Runs on each tick of the flytrap mob. It pins velocity to a steady downward 0.3, turns its eyes
 * toward a point 0.8 below the target's y, discards the mob when the "nocompost" flag is true, and
 * drops a player target when its display name is exactly "Venus Flytrap".
 */
package net.lanvirel.procedures;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.Vec3;

public class VenusFlytrapOnEntityTickUpdateProcedure {
	public static void execute(LevelAccessor world, Entity entity) {
		if (entity == null)
			return;
		// Overwriting motion every tick replaces any knockback or movement with this fixed fall.
		entity.m_20256_(new Vec3(0, -0.3, 0));
		if (((entity instanceof Mob _mobEnt ? _mobEnt.m_5448_() : null) != null) && !world.m_5776_()) {
			entity.m_7618_(EntityAnchorArgument.Anchor.EYES,
					new Vec3((entity instanceof Mob _mobEnt1 ? _mobEnt1.m_5448_() : null).m_20185_(), (entity instanceof Mob _mobEnt2 ? _mobEnt2.m_5448_() : null).m_20186_() - 0.8, (entity instanceof Mob _mobEnt3 ? _mobEnt3.m_5448_() : null).m_20189_()));
		}
		if (entity.getPersistentData().m_128471_("nocompost")) {
			if (!entity.m_9236_().m_5776_())
				entity.m_146870_();
		}
		// The comparison is exact and case-sensitive, so any other name keeps player targets.
		if (entity.m_5446_().getString().equals("Venus Flytrap")) {
			if ((entity instanceof Mob _mobEnt ? _mobEnt.m_5448_() : null) != null) {
				if (((entity instanceof Mob _mobEnt ? _mobEnt.m_5448_() : null) instanceof Player)) {
					if (entity instanceof Mob _entity)
						_entity.m_6710_(null);
				}
			}
		}
	}
}
