/*
 * Runs while the summoner item is held: if the player's cooldown for this stack is not running, it
 * shows the rounded tmshealth and completes the torment_tamer advancement.
 */
package net.lanvirel.procedures;

import net.lanvirel.network.LanvirelModVariables;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class TormentorSummonerItemInHandTickProcedure {
	public static void execute(Entity entity, ItemStack itemstack) {
		if (entity == null)
			return;
		// Entities that are not players count as not on cooldown and pass this check.
		if (!(entity instanceof Player _plrCldChk ? _plrCldChk.getCooldowns().isOnCooldown(itemstack) : false)) {
			if (entity instanceof Player && entity instanceof ServerPlayer _player)
				_player.sendSystemMessage(Component.literal(
						("Your Tormentor health is: " + Math.round(entity.getData(LanvirelModVariables.PLAYER_VARIABLES).tmshealth))), true);
			if (entity instanceof ServerPlayer _player) {
				if (_player.level() instanceof ServerLevel _level) {
					// get returns null when no advancement with this id is loaded, which the next
					// check skips.
					AdvancementHolder _adv = _level.getServer().getAdvancements().get(Identifier.parse("lanvirel:torment_tamer"));
					if (_adv != null) {
						AdvancementProgress _ap = _player.getAdvancements().getOrStartProgress(_adv);
						// Already completed advancements are skipped; otherwise every criterion
						// still outstanding is awarded, completing it in one pass.
						if (!_ap.isDone()) {
							for (String criteria : _ap.getRemainingCriteria())
								_player.getAdvancements().award(_adv, criteria);
						}
					}
				}
			}
		}
	}
}
