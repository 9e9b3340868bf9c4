/*
 * Runs every tick for a river roach. It occasionally applies the silk-touch effect and keeps the
 * entity's step height, shiny texture and large-size resistance in place. While that effect runs
 * out, it drives the roach forward in bursts and once picks a new random facing.
 */
package net.lanvirel.procedures;

import net.lanvirel.entity.RoachRiverspawnEntity;
import net.lanvirel.init.LanvirelModMobEffects;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.Vec3;

public class WaterRoachOnEntityTickProcedure {
	public static void execute(LevelAccessor world, double y, Entity entity) {
		if (entity == null)
			return;
		// Mth.nextInt includes both ends, so this passes on about one tick in 1800; the effect
		// then lasts 400 ticks and shows no particles.
		if (Mth.nextInt(RandomSource.create(), 1, 1800) == 5) {
			if (entity instanceof LivingEntity _entity && !_entity.level().isClientSide())
				_entity.addEffect(new MobEffectInstance(LanvirelModMobEffects.SPIDER_SILK_TOUCH, 400, 0, false, false));
		}
		// The texture is set again on every tick while the shiny flag stays true.
		if ((entity instanceof RoachRiverspawnEntity _datEntBool ? _datEntBool.getEntityData().get(RoachRiverspawnEntity.DATA_shiny) : false)) {
			if (entity instanceof RoachRiverspawnEntity animatable)
				animatable.setTexture("platinum_mob");
		}
		if (entity instanceof LivingEntity _livEnt) {
			AttributeInstance _attrInst = _livEnt.getAttribute(Attributes.STEP_HEIGHT);
			if (_attrInst != null) _attrInst.setBaseValue(1);
		}
		// A randomsize above 2 gets level II Resistance for 999999 ticks, and this is refreshed
		// every tick.
		if (entity.getPersistentData().getDoubleOr("randomsize", 0.0) > 2) {
			if (entity instanceof LivingEntity _entity && !_entity.level().isClientSide())
				_entity.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 999999, 1, false, false));
		}
		// This acts only in the effect's last 99 ticks, so the first 301 ticks of a fresh 400-tick
		// effect do nothing here.
		if ((entity instanceof LivingEntity _livingEntity ? _livingEntity.hasEffect(LanvirelModMobEffects.SPIDER_SILK_TOUCH) : false)
				&& ((entity instanceof LivingEntity _livEnt && _livEnt.hasEffect(LanvirelModMobEffects.SPIDER_SILK_TOUCH) ? _livEnt.getEffect(LanvirelModMobEffects.SPIDER_SILK_TOUCH).getDuration() : 0) < 100)) {
			// The horizontal speed is half the look vector, and the vertical speed is random
			// between -0.1 and 0.3, which gives hopping movement.
			entity.setDeltaMovement(new Vec3((entity.getLookAngle().x / 2), (Mth.nextDouble(RandomSource.create(), -0.1, 0.3)), (entity.getLookAngle().z / 2)));
			// At exactly 40 ticks left, the server turns the roach toward a random point within 10
			// blocks on each horizontal axis, at the given height y.
			if (((entity instanceof LivingEntity _livEnt && _livEnt.hasEffect(LanvirelModMobEffects.SPIDER_SILK_TOUCH) ? _livEnt.getEffect(LanvirelModMobEffects.SPIDER_SILK_TOUCH).getDuration() : 0) == 40)) {
				if (!world.isClientSide())
					entity.lookAt(EntityAnchorArgument.Anchor.EYES, new Vec3((entity.getX() + Mth.nextInt(RandomSource.create(), -10, 10)), y, (entity.getZ() + Mth.nextInt(RandomSource.create(), -10, 10))));
			}
		}
	}
}
