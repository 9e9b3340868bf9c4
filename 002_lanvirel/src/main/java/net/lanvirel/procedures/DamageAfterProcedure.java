/*
 * Listens for the after-damage event and, when a player with a positive "lensmode" value damages a
 * different entity, queues work with a delay of 3 that sends that player an overlay message with
 * the target's health percentage and the damage amount. A positive hit also starts a short
 * cooldown on the viewfinder item, and the zero-damage path reads that cooldown to hold back its
 * own message.
 */
package net.lanvirel.procedures;

import net.lanvirel.LanvirelMod;
import net.lanvirel.extras.ExtraFabricData;
import net.lanvirel.extras.ExtraFabricEvents;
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

public class DamageAfterProcedure {
	public static boolean eventResult = true;

	public DamageAfterProcedure() {
		ExtraFabricEvents.DAMAGE_POST.add(context -> {
			synchronized (DamageAfterProcedure.class) {
				// The previous eventResult is saved and then restored in finally under the class
				// lock, so nested dispatches keep their own value; this listener returns true in
				// every case.
				boolean old = eventResult;
				eventResult = true;
				try {
					execute(context.world, context.entity, context.sourceentity, context.amount);
					return true;
				} finally {
					eventResult = old;
				}
			}
		});
	}

	public static void execute(LevelAccessor world, Entity entity, Entity sourceentity, double amount) {
		if (entity == null || sourceentity == null)
			return;
		if (sourceentity instanceof Player && ExtraFabricData.data(sourceentity).getDoubleOr("lensmode", 0) > 0) {
			// Self-inflicted damage gets no report.
			if (!(sourceentity == entity)) {
				LanvirelMod.queueServerWork(3, () -> {
					// amount is captured when the work is queued. Example: a target with 10 of 20
					// health gives 10/20*100, formatted as "50"; a non-living target divides -1 by
					// -1 and shows "100".
					if (amount > 0) {
						if (sourceentity instanceof Player _player)
							(_player.getCooldowns()).addCooldown(new ItemStack(LanvirelModItems.VITALITY_VIEWFINDER), 5);
						if (sourceentity instanceof ServerPlayer _player)
							_player.sendSystemMessage(
									Component.literal("Target Health: " + new java.text.DecimalFormat("##.##").format(
											(double) (entity instanceof LivingEntity livingEntity ? livingEntity.getHealth() : -1f) / (entity instanceof LivingEntity livingEntity ? livingEntity.getMaxHealth() : -1f) * 100)
											+ "% - Estimated Damage: " + new java.text.DecimalFormat("##.##").format(amount) + "♥"),
									true);
					} else {
						// Non-positive damage is reported only when the target could have been
						// hurt: it has no temporary invincibility effect, is not invulnerable and
						// has no immunity ticks left.
						if (!((entity instanceof LivingEntity livingEntity && livingEntity.hasEffect(LanvirelModMobEffects.INVINCIBILITY_TEMP)))
								&& !(entity.isInvulnerable() || (ExtraProceduresSupport.damageImmunityTicks(entity) > 0))) {
							// Skipped while the viewfinder cooldown from a positive hit is
							// running, so that hit's report is not replaced by "<1".
							if (!((sourceentity instanceof Player _plrCldCheck1 && _plrCldCheck1.getCooldowns().isOnCooldown(new ItemStack(LanvirelModItems.VITALITY_VIEWFINDER)))) && sourceentity instanceof ServerPlayer _player)
								_player.sendSystemMessage(Component.literal("Target Health: " + new java.text.DecimalFormat("##.##").format(
										(double) (entity instanceof LivingEntity livingEntity ? livingEntity.getHealth() : -1f) / (entity instanceof LivingEntity livingEntity ? livingEntity.getMaxHealth() : -1f) * 100)
										+ "% - Estimated Damage: §l<1"), true);
						}
					}
				});
			}
		}
	}
}
