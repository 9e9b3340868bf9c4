/*
 * Runs each active tick of the torment effect on an entity, and does nothing for players in
 * creative or spectator mode. While the entity can see the sky and is not wearing the immortal
 * helmet, each call adds 2 to its synced torment_intensity; nothing here lowers it. Once intensity
 * passes 119, a countdown in the entity's persistent data triggers a strike. A strike goes on only
 * if the entity's armour value exceeds 1: it sends a warning, deals damage scaled by max health
 * and amplifier, may set client overlay or shader variables, and applies short hidden effects.
 */
package net.lanvirel.procedures;

import net.lanvirel.init.LanvirelModItems;
import net.lanvirel.init.LanvirelModMobEffects;
import net.lanvirel.network.LanvirelModVariables;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelAccessor;

public class TormentOnEffectActiveTickProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity, double amplifier) {
		if (entity == null)
			return;
		// The empty branch leaves creative and spectator players untouched.
		if ((entity instanceof Player _plrCldSpt0 && _plrCldSpt0.gameMode() == GameType.CREATIVE)
				|| (entity instanceof Player _plrCldSpt1 && _plrCldSpt1.gameMode() == GameType.SPECTATOR)) {
		} else {
			// Only the head slot is checked; a non-living entity counts as having an empty head
			// slot.
			if (world.canSeeSkyFromBelowWater(BlockPos.containing(x, y, z)) && !((entity instanceof LivingEntity _livEnt ? _livEnt.getItemBySlot(EquipmentSlot.HEAD) : ItemStack.EMPTY)
					.getItem() == LanvirelModItems.IMMORTAL_HELMET.get())) {
				{
					LanvirelModVariables.PlayerVariables _vars = entity.getData(LanvirelModVariables.PLAYER_VARIABLES);
					_vars.torment_intensity = (entity.getData(LanvirelModVariables.PLAYER_VARIABLES)).torment_intensity + 2;
					// Marking the variables dirty is what gets the new intensity synced.
					_vars.markSyncDirty();
				}
			}
			// Starting from 0, an exposed entity reaches 120 after 60 calls.
			if ((entity.getData(LanvirelModVariables.PLAYER_VARIABLES)).torment_intensity > 119) {
				// Torment strikes once every 200 ticks while the intensity is high enough
				if (entity.getPersistentData().getDoubleOr("torment_tick", (0)) > 0) {
					// A missing key reads as 0, so the first call above the threshold strikes at
					// once; after that, the counter runs from 200 down to 0 before the next
					// strike.
					entity.getPersistentData().putDouble("torment_tick", entity.getPersistentData().getDoubleOr("torment_tick", (0)) - 1);
				} else {
					// The timer resets even when the armour check below fails, so an unarmoured
					// entity skips that whole cycle.
					entity.getPersistentData().putDouble("torment_tick", 200);
					if ((entity instanceof LivingEntity _livEnt ? _livEnt.getArmorValue() : 0) > 1) {
						if (entity instanceof ServerPlayer _player)
							_player.sendSystemMessage(Component.literal(("\u00A7c\u00A7l" + "It can torment you when you're out in the open wearing armour...")), true);
						if (entity.level() instanceof ServerLevel _level)
							entity.hurtServer(_level, new DamageSource(world.registryAccess().lookup(Registries.DAMAGE_TYPE)
									.map(r -> r.getOrThrow(DamageTypes.CRAMMING)).orElseThrow()), Math.round(
											(entity instanceof LivingEntity _livingEntity5 ? _livingEntity5.getMaxHealth() : -1) / 15f * amplifier));
						// A 1 in 100 chance per strike; it only sets the flag and never clears it.
						if (Mth.nextInt(RandomSource.create(), 1, 100) == 5) {
							{
								LanvirelModVariables.PlayerVariables _vars = entity.getData(LanvirelModVariables.PLAYER_VARIABLES);
								_vars.show_tormentor_overlay = true;
								_vars.markSyncDirty();
							}
						}
						// A 1 in 400 chance per strike to set shadertime to 100.
						if (Mth.nextInt(RandomSource.create(), 1, 400) == 5) {
							{
								LanvirelModVariables.PlayerVariables _vars = entity.getData(LanvirelModVariables.PLAYER_VARIABLES);
								_vars.shadertime = 100;
								_vars.markSyncDirty();
							}
						}
						// The two false flags make these effects non-ambient and hide their
						// particles. The 10-tick effects only flash, while the moth curse lasts
						// 200.
						if (entity instanceof LivingEntity _entity && !_entity.level().isClientSide())
							_entity.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 10, 0, (false), (false)));
						if (entity instanceof LivingEntity _entity && !_entity.level().isClientSide())
							_entity.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 10, 0, (false), (false)));
						if (entity instanceof LivingEntity _entity && !_entity.level().isClientSide())
							_entity.addEffect(new MobEffectInstance(MobEffects.HUNGER, 10, 0, (false), (false)));
						if (entity instanceof LivingEntity _entity && !_entity.level().isClientSide())
							_entity.addEffect(new MobEffectInstance(LanvirelModMobEffects.MOTH_CURSE, 200, 0, (false), (false)));
					}
				}
			}
		}
	}
}
