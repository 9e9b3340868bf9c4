package net.lanvirel.procedures;

import net.lanvirel.LanvirelMod;
import net.lanvirel.init.LanvirelModItems;
import net.lanvirel.network.LanvirelModVariables;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;

public class SingularityScytheEntitySwingsItemProcedure {
	public static void execute(LevelAccessor world, Entity entity, ItemStack itemstack) {
		if (entity == null)
			return;
		// Cleared on every swing, before any of the checks below, so it resets even when no scythe
		// effect follows.
		itemstack.m_41784_().m_128359_("prevent_double_uuid", "");
		// only swings made while sneaking is off, no right click just happened and no container screen is open
		if (!entity.m_6144_()
				&& !((entity.getCapability(LanvirelModVariables.PLAYER_VARIABLES).orElseGet(LanvirelModVariables.PlayerVariables::new)).just_right_clicked)
				&& entity instanceof Player _swingPlayer && _swingPlayer.f_36096_ == _swingPlayer.f_36095_) {
			// Runs one tick later, and the cooldown is checked then rather than at swing time.
			LanvirelMod.queueServerWork(1, () -> {
				if (!(entity instanceof Player _plrCldCheck) || !_plrCldCheck.m_36335_().m_41519_(itemstack.m_41720_())) {
					if (entity instanceof Player _player)
						_player.m_36335_().m_41524_(itemstack.m_41720_(), 20);
					// Restarts the animation counter at 10 on each accepted swing.
					entity.getPersistentData().m_128347_("sing_scythe_anim", 10.0);
					// when a scythe is held in both hands, follow up with an off-hand swing
					if ((entity instanceof LivingEntity _livEnt ? _livEnt.m_21205_() : ItemStack.f_41583_).m_41720_() == LanvirelModItems.SINGULARITY_SCYTHE.get()
							&& (entity instanceof LivingEntity _livEnt1 ? _livEnt1.m_21206_() : ItemStack.f_41583_).m_41720_() == LanvirelModItems.SINGULARITY_SCYTHE.get()) {
						// The follow-up swing comes 5 ticks after the main one, and only when both
						// hands still hold the scythe at that point.
						LanvirelMod.queueServerWork(5, () -> {
							if (entity instanceof LivingEntity _living)
								_living.m_21011_(InteractionHand.OFF_HAND, true);
						});
					}
				}
			});
		}
	}
}
