package net.lanvirel.procedures;

import net.lanvirel.entity.TORMENTOREntity;
import net.lanvirel.network.LanvirelModVariables;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

public class BarProjectileHitsLivingEntityProcedure {
	public static void execute(LevelAccessor world, Entity entity) {
		if (entity == null)
			return;
		if (entity instanceof TORMENTOREntity) {
			// Division binds first: m_21223_() minus m_21233_()/10, rounded. E.g. 30 and 100 give
			// 20. Zero or below takes the else branch.
			if ((Math.round((entity instanceof LivingEntity _livEnt ? _livEnt.m_21223_() : -1) - (entity instanceof LivingEntity _livEnt ? _livEnt.m_21233_() : -1) / 10)) > 0) {
				// For TORMENTOREntity only the map variable is written and synced; m_21153_ is not
				// called here.
				LanvirelModVariables.MapVariables.get(world).tormentor_health = (Math.round((entity instanceof LivingEntity _livEnt ? _livEnt.m_21223_() : -1) - (entity instanceof LivingEntity _livEnt ? _livEnt.m_21233_() : -1) / 10));
				LanvirelModVariables.MapVariables.get(world).syncData(world);
			} else {
				LanvirelModVariables.MapVariables.get(world).tormentor_health = 1;
				LanvirelModVariables.MapVariables.get(world).syncData(world);
				// The value is held at 1, then m_6469_ is called with 100.
				entity.m_6469_((new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268433_))), 100);
			}
		} else {
			// A non-living entity computes -1 - (-1/10) = -0.9, which rounds to -1, so it always
			// takes the else branch.
			if ((Math.round((entity instanceof LivingEntity _livEnt ? _livEnt.m_21223_() : -1) - (entity instanceof LivingEntity _livEnt ? _livEnt.m_21233_() : -1) / 10)) > 0) {
				if (entity instanceof LivingEntity _entity)
					_entity.m_21153_((Math.round((entity instanceof LivingEntity _livEnt ? _livEnt.m_21223_() : -1) - (entity instanceof LivingEntity _livEnt ? _livEnt.m_21233_() : -1) / 10)));
			} else {
				if (entity instanceof LivingEntity _entity)
					_entity.m_21153_(1);
				entity.m_6469_((new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268433_))), 100);
			}
		}
	}
}
