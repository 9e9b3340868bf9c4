/*
 * When a kill is reported at a point, heals every bloodluster whose box touches a one-block cube
 * centred on that point.
 */
package net.lanvirel.procedures;

import net.lanvirel.entity.ScorpioidBloodlusterEntity;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class ScorpioidKillProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		// The bloodluster at x, y, z feeds on its kill: it heals by 10.
		final Vec3 _center = new Vec3(x, y, z);
		// The box starts with zero size at the point and grows by 0.5 each way, so it spans x-0.5
		// to x+0.5. Every bloodluster that overlaps it is healed.
		for (ScorpioidBloodlusterEntity bloodluster : world.getEntitiesOfClass(ScorpioidBloodlusterEntity.class, new AABB(_center, _center).inflate(0.5), e -> true)) {
			bloodluster.heal(10);
		}
	}
}
