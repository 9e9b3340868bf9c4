/*
 * When m_5776_ is false, scans every entity within 30 blocks of x, y, z, nearest first, and acts
 * only on players. A player with IMMORTAL_CHESTPLATE in the chest slot has a nearly finished
 * cooldown cut to one tick and is then skipped. Any other player whose f_19606_ effect is absent
 * or at amplifier 0 gets one glow particle and a 200-tick f_19606_ at amplifier 1.
 */
package net.lanvirel.procedures;

import java.util.Comparator;

import net.lanvirel.init.LanvirelModItems;
import net.lanvirel.init.LanvirelModParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class BlockOfEntropyMatrixOnTickUpdateProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z) {
		if (!world.m_5776_()) {
			Vec3 _center = new Vec3(x, y, z);
			// Growing the point box by 30 gives a 60-block cube, so corner entities farther than
			// 30 blocks away are still included.
			for (Entity entityiterator : world.m_6443_(Entity.class, new AABB(_center, _center).m_82400_(30.0), e -> true).stream()
					.sorted(Comparator.comparingDouble(_entcnd -> _entcnd.m_20238_(_center))).toList()) {
				if (entityiterator instanceof Player) {
					if ((entityiterator instanceof LivingEntity _entGetArmor ? _entGetArmor.m_6844_(EquipmentSlot.CHEST) : ItemStack.f_41583_).m_41720_() == LanvirelModItems.IMMORTAL_CHESTPLATE
							.get()) {
						// a nearly finished chestplate cooldown is cut down to a single tick
						if ((entityiterator instanceof Player _plrCldCheck0 ? _plrCldCheck0
								.m_36335_().m_41521_(LanvirelModItems.IMMORTAL_CHESTPLATE.get(), 0.0f)
								* 100 : 0) < 10 && (entityiterator instanceof Player _plrCldCheck1 ? _plrCldCheck1
										.m_36335_().m_41521_(LanvirelModItems.IMMORTAL_CHESTPLATE.get(), 0.0f)
										* 100 : 0) > 0) {
							// The m_41521_ value is multiplied by 100, so a raw 0.05 reads as 5
							// and passes. Exactly 0 fails, which keeps a chestplate with no
							// cooldown from getting a new one-tick cooldown.
							if (entityiterator instanceof Player _plrCldM1)
								_plrCldM1.m_36335_().m_41524_(LanvirelModItems.IMMORTAL_CHESTPLATE.get(), 1);
						}
						// Wearers are skipped before the effect branch, so this block never gives
						// them the glow or the effect.
						continue;
					}
					// The amplifier is read only when m_21023_ is true, and a missing effect
					// counts as 0. Since the applied amplifier is 1, a player who already has it
					// is not refreshed until it ends.
					if ((entityiterator instanceof LivingEntity _livEnt && _livEnt.m_21023_(MobEffects.f_19606_) ? _livEnt.m_21124_(MobEffects.f_19606_).m_19564_() : 0) <= 0) {
						if (world instanceof ServerLevel _level) {
							_level.m_8767_(LanvirelModParticleTypes.ENTROPY_GLOW.get(), (entityiterator.m_20185_()), (entityiterator.m_20186_()), (entityiterator.m_20189_()), 1, 0.3, 0.3, 0.3, 0.2);
						}
						if (entityiterator instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
							_entity.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 200, 1));
					}
				}
			}
		}
	}
}
