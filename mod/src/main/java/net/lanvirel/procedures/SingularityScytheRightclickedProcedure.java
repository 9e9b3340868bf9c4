/*
 * On right-click with the singularity scythe in the main hand, and only while its cooldown is not
 * running, this starts a 200-tick cooldown, stores shield_scythe as 20 on the stack and grants a
 * brief invincibility effect.
 */
package net.lanvirel.procedures;

import net.lanvirel.init.LanvirelModItems;
import net.lanvirel.init.LanvirelModMobEffects;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public class SingularityScytheRightclickedProcedure {
	public static void execute(Entity entity, ItemStack itemstack) {
		if (entity == null)
			return;
		// Non-player entities always pass this check, because only players are asked for a
		// cooldown.
		if (!(entity instanceof Player _plrCldCheck5 && _plrCldCheck5.getCooldowns().isOnCooldown(itemstack))) {
			if ((entity instanceof LivingEntity _livEnt ? _livEnt.getMainHandItem() : ItemStack.EMPTY).getItem() == LanvirelModItems.SINGULARITY_SCYTHE.get()) {
				if (entity instanceof Player _player)
					_player.getCooldowns().addCooldown(itemstack, 200);
				String _extraTagName = "shield_scythe";
				double _extraTagValue = 20;
				CustomData.update(DataComponents.CUSTOM_DATA, itemstack, tag -> tag.putDouble(_extraTagName, _extraTagValue));
				// The effect lasts 10 ticks at amplifier 0 and is added only on the server side.
				if (entity instanceof LivingEntity _entity && !_entity.level().isClientSide())
					_entity.addEffect(new MobEffectInstance(LanvirelModMobEffects.INVINCIBILITY_TEMP, 10, 0));
			}
		}
	}
}
