/*
 * On the server, each call gives slowness to every living entity whose box overlaps the web
 * entity's bounding box; the web itself is excluded from the search.
 */
package net.lanvirel.procedures;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

public class FunnelWebOnEntityTickUpdateProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		if (world.isClientSide())
			return;
		// Anything living caught in the funnel web is slowed for a second.
		for (LivingEntity caught : world.getEntitiesOfClass(LivingEntity.class, entity.getBoundingBox(), e -> e != entity)) {
			// Amplifier 2 is Slowness III. The 20-tick effect is given again on each call, with
			// ambient and particle flags off.
			caught.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 20, 2, false, false));
		}
	}
}
