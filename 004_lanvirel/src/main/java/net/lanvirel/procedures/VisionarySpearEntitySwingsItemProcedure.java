package net.lanvirel.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;

public class VisionarySpearEntitySwingsItemProcedure {
	public static void execute(LevelAccessor world, Entity entity, ItemStack itemstack) {
		if (entity == null)
			return;
		// Each accepted swing puts the weapon on a 20-tick cooldown, like the scythe.
		if (entity instanceof Player _player && !_player.getCooldowns().isOnCooldown(itemstack))
			_player.getCooldowns().addCooldown(itemstack, 20);
	}
}
