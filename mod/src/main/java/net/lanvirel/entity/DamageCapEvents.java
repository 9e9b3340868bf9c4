/*
 * Replaces the pending damage of each entity implementing DamageCapAccess with its capped value.
 * It runs at LOWEST priority, so listeners registered at higher priorities change the amount
 * first; other entities are untouched.
 */
package net.lanvirel.entity;

import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

@EventBusSubscriber(modid = "lanvirel")
public final class DamageCapEvents {
	private DamageCapEvents() {
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void cap(LivingDamageEvent.Pre event) {
		if (event.getEntity() instanceof DamageCapAccess target) {
			event.setNewDamage(target.ultimateApplyDamageCap(event.getNewDamage(), event.getSource()));
		}
	}
}
