/*
 * Server-side listener that, after damage is applied, sends an attacking player in lens mode an
 * action-bar readout of the target's health percentage and the damage dealt. The event handler
 * brackets the work in a damage frame from ExtraProceduresSupport. execute then filters for a
 * player attacker with a positive lensmode value hitting someone else, and hands a task with delay
 * 3 to LanvirelMod.queueServerWork. That task reads the target's health when it runs, not when the
 * hit lands.
 */
package net.lanvirel.procedures;

import java.text.DecimalFormat;

import javax.annotation.Nullable;

import net.lanvirel.LanvirelMod;
import net.lanvirel.extras.ExtraProceduresSupport;
import net.lanvirel.init.LanvirelModItems;
import net.lanvirel.init.LanvirelModMobEffects;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

@EventBusSubscriber
public class DamageAfterProcedure {
	@SubscribeEvent
	public static void onExtraLivingDamageReported(LivingDamageEvent.Post event) {
		if (event.getEntity().level().isClientSide())
			return;
		// The saved previous frame is restored in finally, even if execute throws.
		ExtraProceduresSupport.DamageFrame previousDamage = ExtraProceduresSupport.beginDamageReport(event.getHealthDamage());
		try {
			execute(event, event.getEntity().level(), event.getEntity(), event.getSource().getEntity(), event.getHealthDamage());
		} finally {
			ExtraProceduresSupport.endDamage(previousDamage);
		}
	}

	public static void execute(LevelAccessor world, Entity entity, Entity sourceentity, double amount) {
		execute(null, world, entity, sourceentity, amount);
	}

	private static void execute(@Nullable Event event, LevelAccessor world, Entity entity, Entity sourceentity, double amount) {
		if (entity == null || sourceentity == null)
			return;
		// Self-damage and non-player attackers are ignored; a missing lensmode key reads as 0.
		if (sourceentity instanceof Player && sourceentity.getPersistentData().getDoubleOr("lensmode", 0) > 0 && sourceentity != entity) {
			LanvirelMod.queueServerWork(3, () -> {
				if (amount > 0) {
					// Positive damage puts the viewfinder item on a 5-tick cooldown, so a
					// zero-damage hit processed within that window shows nothing.
					if (sourceentity instanceof Player _player)
						_player.getCooldowns().addCooldown(new ItemStack(LanvirelModItems.VITALITY_VIEWFINDER.get()), 5);
					if (sourceentity instanceof ServerPlayer _explrPlayer) {
						// Example: health 15 of max 20 gives 0.75 × 100 = 75. DecimalFormat ##.##
						// prints up to two decimals, so 3.456 damage shows as 3.46.
						_explrPlayer.sendSystemMessage(Component.literal("Target Health: " + (new DecimalFormat("##.##").format(((double) (entity instanceof LivingEntity _livEnt ? _livEnt.getHealth() : -1) / (entity instanceof LivingEntity _livEnt ? _livEnt.getMaxHealth() : -1)) * 100)) + "% - Estimated Damage: "
								+ new DecimalFormat("##.##").format(amount) + "\u2665"), true);
					}
				} else if (!(entity instanceof LivingEntity _livingEntity && _livingEntity.hasEffect(LanvirelModMobEffects.INVINCIBILITY_TEMP)) && (!entity.isInvulnerable() && !(ExtraProceduresSupport.damageImmunityTicks(entity) > 0))
						&& !(sourceentity instanceof Player _plr ? _plr.getCooldowns().isOnCooldown(new ItemStack(LanvirelModItems.VITALITY_VIEWFINDER.get())) : false)) {
					if (sourceentity instanceof ServerPlayer _explrPlayer) {
						_explrPlayer.sendSystemMessage(Component.literal("Target Health: " + (new DecimalFormat("##.##").format(((double) (entity instanceof LivingEntity _livEnt ? _livEnt.getHealth() : -1) / (entity instanceof LivingEntity _livEnt ? _livEnt.getMaxHealth() : -1)) * 100)) + "% - Estimated Damage: \u00a7l<1"), true);
					}
				}
			});
		}
	}
}
