/*
 * Applies a short bundle of effects to an entity at a position: slowness, glowing at amplifier 4
 * and weakness for living entities, two particles at the given coordinates, and levitation at
 * amplifier 1 for players lacking a force gauntlet. Effects are added only on the server side, and
 * particles only when the world is a server level.
 */
package net.lanvirel.procedures;

import net.lanvirel.init.LanvirelModItems;
import net.lanvirel.init.LanvirelModParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;

public class ForceLiftActiveTickConditionProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		// Each effect lasts 5 ticks, so it lapses a quarter second later unless the call repeats;
		// the two false flags make it non-ambient with hidden particles.
		if (entity instanceof LivingEntity _entity && !_entity.level().isClientSide())
			_entity.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 5, 0, false, false));
		if (entity instanceof LivingEntity _entity && !_entity.level().isClientSide())
			_entity.addEffect(new MobEffectInstance(MobEffects.GLOWING, 5, 4, false, false));
		if (entity instanceof LivingEntity _entity && !_entity.level().isClientSide())
			_entity.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 5, 0, false, false));
		// Sends 2 particles spread 0.2 on each axis with speed 0.1.
		if (world instanceof ServerLevel _level)
			_level.sendParticles((SimpleParticleType) (LanvirelModParticleTypes.GEODE_POWER.get()), x, y, z, 2, 0.2, 0.2, 0.2, 0.1);
		// Non-players never get this last effect. A player gets it only when no stack in the
		// inventory matches a force gauntlet.
		if (entity instanceof Player && !hasEntityInInventory(entity, new ItemStack(LanvirelModItems.FORCE_GAUNTLET.get())))
			if (entity instanceof LivingEntity _entity && !_entity.level().isClientSide())
				_entity.addEffect(new MobEffectInstance(MobEffects.LEVITATION, 5, 1, false, false));
	}

	/**
	 * Checks every stack of the inventory for the same item. Returns false for any non-player
	 * entity.
	 */
	private static boolean hasEntityInInventory(Entity entity, ItemStack itemstack) {
		if (entity instanceof Player _player)
			return _player.getInventory().contains(stack -> ItemStack.isSameItem(itemstack, stack));
		return false;
	}
}
