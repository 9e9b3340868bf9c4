/*
 * On each server tick, the hitbox entity removes itself when no tormentor is inside its own box
 * grown by 20 blocks on every side; the client never removes it.
 */
package net.lanvirel.procedures;

import net.lanvirel.entity.TORMENTOREntity;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class TormentorHitboxOnEntityTickUpdateProcedure {
	public static void execute(LevelAccessor world, Entity entity) {
		if (entity == null)
			return;
		if (world.isClientSide())
			return;
		// A hitbox with no tormentor within 20 blocks has nothing left to stand for.
		if (world.getEntitiesOfClass(TORMENTOREntity.class, entity.getBoundingBox().inflate(20), e -> true).isEmpty())
			entity.discard();
	}
}
