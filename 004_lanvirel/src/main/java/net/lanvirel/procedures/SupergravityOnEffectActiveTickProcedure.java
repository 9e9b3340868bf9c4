package net.lanvirel.procedures;

import net.lanvirel.extras.ExtraProceduresSupport;
import net.lanvirel.init.LanvirelModParticleTypes;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

public class SupergravityOnEffectActiveTickProcedure {

	public static void execute(LevelAccessor world, Entity entity) {
		if (entity == null)
			return;
		// Pulls only while the m_60800_ value of the block one below the entity's position is
		// above -1 and below 0.3. A value of exactly -1 never pulls.
		if (world.m_8055_(BlockPos.m_274561_(entity.m_20185_(), entity.m_20186_() - 1, entity.m_20189_())).m_60800_(world, BlockPos.m_274561_(entity.m_20185_(), entity.m_20186_() - 1, entity.m_20189_())) < 0.3
				&& world.m_8055_(BlockPos.m_274561_(entity.m_20185_(), entity.m_20186_() - 1, entity.m_20189_())).m_60800_(world, BlockPos.m_274561_(entity.m_20185_(), entity.m_20186_() - 1, entity.m_20189_())) > -1) {
			// Entities flagged creativespectator are skipped entirely: no message, pull or
			// particles.
			if (!(entity.getPersistentData().m_128471_("creativespectator") == true)) {
				if (entity instanceof Player _player && !_player.f_19853_.m_5776_())
					_player.m_5661_(Component.m_237113_("\u00a7cGravity is being manipulated to pull you down!"), true);
				ExtraProceduresSupport.pullDown(entity, 0.15);
				// Both bursts are centred 4 blocks below the entity, spread 1.5 vertically and 0.1
				// sideways.
				if (world instanceof ServerLevel _level)
					_level.m_8767_(LanvirelModParticleTypes.CHARCOAL.get(), entity.m_20185_(), entity.m_20186_() - 4, entity.m_20189_(), 50, 0.1, 1.5, 0.1, 0);
				if (world instanceof ServerLevel _level)
					_level.m_8767_(LanvirelModParticleTypes.HEAVY_SMOKE.get(), entity.m_20185_(), entity.m_20186_() - 4, entity.m_20189_(), 5, 0.1, 1.5, 0.1, 0);
			}
		}
	}

}
