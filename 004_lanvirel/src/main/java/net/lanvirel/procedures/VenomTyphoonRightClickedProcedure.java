package net.lanvirel.procedures;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.Vec3;

public class VenomTyphoonRightClickedProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity, ItemStack itemstack) {
		if (entity == null)
			return;
		if (entity instanceof Player _player && _player.getCooldowns().isOnCooldown(itemstack))
			return;
		// A cone of venom: every living thing within 6 blocks in front of the user is poisoned for
		// 5 seconds, then the typhoon cools down for 40 ticks.
		Vec3 look = entity.getLookAngle();
		for (LivingEntity hit : world.getEntitiesOfClass(LivingEntity.class, entity.getBoundingBox().inflate(6), e -> e != entity)) {
			Vec3 toHit = hit.position().subtract(entity.position()).normalize();
			if (toHit.dot(look) > 0.5)
				hit.addEffect(new MobEffectInstance(MobEffects.POISON, 100, 1));
		}
		if (world instanceof ServerLevel _level)
			_level.sendParticles(ParticleTypes.ITEM_SLIME, x + look.x * 3, y + 1.2, z + look.z * 3, 30, 1.5, 0.5, 1.5, 0.1);
		if (entity instanceof Player _player)
			_player.getCooldowns().addCooldown(itemstack, 40);
	}
}
