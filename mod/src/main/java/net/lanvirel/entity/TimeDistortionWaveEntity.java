/*
 * A hostile mob with AI enabled that adds no behaviour of its own; its attributes are exactly the
 * default mob set returned by Mob.createMobAttributes.
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class TimeDistortionWaveEntity extends Monster {
	public TimeDistortionWaveEntity(EntityType<TimeDistortionWaveEntity> type, Level world) {
		super(type, world);
		setNoAi(false);
	}

	public static AttributeSupplier.Builder createAttributes() {
		return Mob.createMobAttributes();
	}
}
