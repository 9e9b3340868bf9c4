/*
 * When m_5776_ is false, scans players within 20 blocks of x, y, z and uses each player's
 * saturationclock capability as a countdown. While the clock is above 0, each call lowers it by 1.
 * At 0 or below, the call emits one shard particle at the block, gives a 5-tick f_19618_ effect
 * and resets the clock to 40, so this fires once every 41 calls. Several such blocks in range each
 * lower the same clock.
 */
package net.lanvirel.procedures;

import java.util.Comparator;

import net.lanvirel.init.LanvirelModParticleTypes;
import net.lanvirel.network.LanvirelModVariables;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class BlockOfFireOpalUpdateTickProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z) {
		if (!world.m_5776_()) {
			Vec3 _center = new Vec3(x, y, z);
			for (Entity entityiterator : world.m_6443_(Entity.class, new AABB(_center, _center).m_82400_(20.0), e -> true).stream()
					.sorted(Comparator.comparingDouble(_entcnd -> _entcnd.m_20238_(_center))).toList()) {
				if (entityiterator instanceof Player) {
					// A player without the capability reads a fresh PlayerVariables instead, and
					// the ifPresent writes below do nothing for them.
					if ((entityiterator.getCapability(LanvirelModVariables.PLAYER_VARIABLES).orElse(new LanvirelModVariables.PlayerVariables()).saturationclock) > 0) {
						{
							// The new value is computed first because the lambda can only capture
							// an effectively final local. markSyncDirty follows every write.
							final double _setval = (entityiterator.getCapability(LanvirelModVariables.PLAYER_VARIABLES).orElse(new LanvirelModVariables.PlayerVariables()).saturationclock) - (1);
							entityiterator.getCapability(LanvirelModVariables.PLAYER_VARIABLES).ifPresent(capability -> {
								capability.saturationclock = _setval;
								capability.markSyncDirty();
							});
						}
					} else {
						if (world instanceof ServerLevel _level)
							_level.m_8767_(LanvirelModParticleTypes.FIRE_OPAL_SHARDS.get(), x, y, z, 1, 0.3, 0.3, 0.3, 0.1);
						if (entityiterator instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
							_entity.m_7292_(new MobEffectInstance(MobEffects.f_19618_, 5, 0, false, false));
						{
							double _setval = 40;
							entityiterator.getCapability(LanvirelModVariables.PLAYER_VARIABLES).ifPresent(capability -> {
								capability.saturationclock = _setval;
								capability.markSyncDirty();
							});
						}
					}
				}
			}
		}
	}
}
