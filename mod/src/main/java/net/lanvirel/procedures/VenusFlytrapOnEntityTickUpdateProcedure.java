/*
 * Ticks the venus flytrap. It holds the flytrap in place with a fixed downward motion and, on the
 * server, turns it to face its target. It is discarded when tagged nocompost, and it drops player
 * targets when its display name matches exactly.
 */
package net.lanvirel.procedures;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.Vec3;

public class VenusFlytrapOnEntityTickUpdateProcedure {
	public static void execute(LevelAccessor world, Entity entity) {
		if (entity == null)
			return;
		// Motion is replaced each tick with a fixed (0, -0.3, 0), so any push is undone on the
		// next tick.
		entity.setDeltaMovement(new Vec3(0, -0.3, 0));
		// Entities that are not mobs have no target, so the look step is skipped.
		LivingEntity target = entity instanceof Mob _mobEnt ? _mobEnt.getTarget() : null;
		if (target != null && !world.isClientSide()) {
			// Aims at a point 0.8 below the target's position.
			entity.lookAt(EntityAnchorArgument.Anchor.EYES, new Vec3(target.getX(), target.getY() - 0.8, target.getZ()));
		}
		// Entities tagged "nocompost" are discarded server-side on their next tick.
		if (entity.getPersistentData().getBooleanOr("nocompost", false)) {
			if (!entity.level().isClientSide())
				entity.discard();
		}
		// Only an entity whose name string is exactly "Venus Flytrap" drops player targets. Any
		// other name keeps them.
		if (entity.getDisplayName().getString().equals("Venus Flytrap")) {
			// A custom name replaces the display name string, so a renamed flytrap keeps player
			// targets.
			if (entity instanceof Mob _mobEnt && _mobEnt.getTarget() instanceof Player)
				_mobEnt.setTarget(null);
		}
	}
}
