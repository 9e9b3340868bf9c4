/*
 * Applies the entropy matrix block's aura to players around it, on the server only. A player
 * wearing the Immortal Chestplate gets an almost finished chestplate cooldown cut to one tick.
 * Every other player gets Resistance at amplifier 1 for 200 ticks, plus one glow particle, when
 * their Resistance is absent or at amplifier 0. The block's position comes in as (x, y, z), and
 * each call handles every player in range once.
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
		// This runs on the server only. It scans every entity within 30 of the block, nearest
		// first, but only players are handled.
		if (!world.isClientSide()) {
			Vec3 _center = new Vec3(x, y, z);
			// Inflating a point box by 30 gives a cube, so range is measured per axis, not as a
			// sphere. The sort by squared distance only sets the order.
			for (Entity entityiterator : world.getEntitiesOfClass(Entity.class, new AABB(_center, _center).inflate(30.0), e -> true).stream()
					.sorted(Comparator.comparingDouble(_entcnd -> _entcnd.distanceToSqr(_center))).toList()) {
				if (entityiterator instanceof Player _player) {
					if (_player.getItemBySlot(EquipmentSlot.CHEST).getItem() == LanvirelModItems.IMMORTAL_CHESTPLATE.get()) {
						// a nearly finished chestplate cooldown is cut down to a single tick
						ItemStack _chestplate = new ItemStack(LanvirelModItems.IMMORTAL_CHESTPLATE.get());
						if (_player.getCooldowns().getCooldownPercent(_chestplate, 0.0f) * 100 < 10 && _player.getCooldowns().getCooldownPercent(_chestplate, 0.0f) * 100 > 0) {
							// The cooldown share times 100 lies strictly between 0 and 10, meaning
							// under a tenth remains. 0.05 gives 5.
							_player.getCooldowns().addCooldown(_chestplate, 1);
						}
						// Wearers never get the effect below, whether or not their cooldown was
						// cut.
						continue;
					}
					// A missing effect counts as amplifier 0. It is reapplied only at amplifier 0
					// or when absent. The amplifier 1 given here blocks it until it runs out, as
					// does the 3 from blocking with the Ascended Torment.
					if ((_player.hasEffect(MobEffects.RESISTANCE) ? _player.getEffect(MobEffects.RESISTANCE).getAmplifier() : 0) <= 0) {
						// The glow is one particle at the player's feet, sent only when the effect
						// is about to be applied.
						if (world instanceof ServerLevel _level) {
							_level.sendParticles(LanvirelModParticleTypes.ENTROPY_GLOW.get(), _player.getX(), _player.getY(), _player.getZ(), 1, 0.3, 0.3, 0.3, 0.2);
						}
						// The effect is given for 200 ticks at amplifier 1 with default
						// visibility.
						if (!_player.level().isClientSide())
							_player.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 200, 1));
					}
				}
			}
		}
	}
}
