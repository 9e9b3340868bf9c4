/*
 * Heals every SpiderMothDwellerEntity near x, y, z by 20 and clears its primed flag, which stops
 * DraconicTickProcedure from choosing the attack phase for it. The entity argument is only checked
 * for null.
 */
package net.lanvirel.procedures;

import net.lanvirel.entity.SpiderMothDwellerEntity;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class DraconicVoidlasherKillsAnotherEntityProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		// The voidlasher at x, y, z feeds on its kill: it heals by 20 and is no longer primed.
		final Vec3 _center = new Vec3(x, y, z);
		// inflate(0.5) turns the zero-size box into a 1x1x1 cube around the point; if no dweller
		// is inside, nothing changes.
		for (SpiderMothDwellerEntity voidlasher : world.getEntitiesOfClass(SpiderMothDwellerEntity.class, new AABB(_center, _center).inflate(0.5), e -> true)) {
			voidlasher.heal(20);
			voidlasher.getEntityData().set(SpiderMothDwellerEntity.DATA_primed, false);
		}
	}
}
