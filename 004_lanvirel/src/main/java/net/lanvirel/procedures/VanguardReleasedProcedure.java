package net.lanvirel.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;

public class VanguardReleasedProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity, ItemStack itemstack) {
		if (entity == null)
			return;
		// Releasing the vanguard puts it on a 20-tick cooldown.
		if (entity instanceof Player _player)
			_player.getCooldowns().addCooldown(itemstack, 20);
	}
}
