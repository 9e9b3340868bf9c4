/*
 * Client-only subscriber that binds each menu type from LanvirelModMenus to the screen class built
 * for it.
 */
package net.lanvirel.init;

import net.lanvirel.client.gui.BackpackScreen;
import net.lanvirel.client.gui.SuperBackpackScreen;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

/**
 * Registered only on the client side, because screens do not exist on a dedicated server.
 */
@EventBusSubscriber(Dist.CLIENT)
public class LanvirelModScreens {
	/**
	 * When a menu of one of these types opens on the client, the screen is made through the
	 * constructor reference given here. A menu type with no entry opens no screen.
	 */
	@SubscribeEvent
	public static void clientLoad(RegisterMenuScreensEvent event) {
		event.register(LanvirelModMenus.SUPER_BACKPACK.get(), SuperBackpackScreen::new);
		event.register(LanvirelModMenus.BACKPACK.get(), BackpackScreen::new);
	}
}
