package net.lanvirel.procedures;

import com.google.common.collect.ImmutableList;

import java.util.List;

import net.lanvirel.init.LanvirelModItems;
import net.lanvirel.init.LanvirelModParticleTypes;
import net.minecraft.core.NonNullList;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;

public class ForceLiftActiveTickConditionProcedure {
	/**
	 * Each effect lasts only 5 ticks, so the effects persist only while this keeps being called
	 * and lapse soon after it stops.
	 */
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		if (entity instanceof LivingEntity _entity && !_entity.f_19853_.m_5776_())
			_entity.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 5, 0, false, false));
		if (entity instanceof LivingEntity _entity && !_entity.f_19853_.m_5776_())
			_entity.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 5, 4, false, false));
		if (entity instanceof LivingEntity _entity && !_entity.f_19853_.m_5776_())
			_entity.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 5, 0, false, false));
		if (world instanceof ServerLevel _level)
			_level.m_8767_(LanvirelModParticleTypes.GEODE_POWER.get(), x, y, z, 2, 0.2, 0.2, 0.2, 0.1);
		// Non-players never get this last effect. A player gets it only when no stack in the three
		// inventory lists matches a force gauntlet.
		if (entity instanceof Player && !hasEntityInInventory(entity, new ItemStack(LanvirelModItems.FORCE_GAUNTLET.get())))
			if (entity instanceof LivingEntity _entity && !_entity.f_19853_.m_5776_())
				_entity.m_7292_(new MobEffectInstance(MobEffects.f_19620_, 5, 1, false, false));
	}

	/**
	 * Checks every stack in the three lists with m_41656_. Returns false for any non-player
	 * entity.
	 */
	private static boolean hasEntityInInventory(Entity entity, ItemStack itemstack) {
		if (entity instanceof Player _player) {
			Inventory _inv = _player.m_150109_();
			List<NonNullList<ItemStack>> items = ImmutableList.of(_inv.f_35974_, _inv.f_35975_, _inv.f_35976_);
			for (List<ItemStack> lst : items) {
				for (ItemStack stack : lst) {
					if (itemstack.m_41656_(stack))
						return true;
				}
			}
		}
		return false;
	}
}
