/*
 * Defines two client key mappings that turn a key's state change into a mod action, and registers
 * both when the key-mapping event fires. Each mapping overrides setDown to catch one edge of its
 * key. POWER_BIND acts on the press and SPACE_PRESS on the release, and each sends its message and
 * then runs the same action with the local player.
 */
package net.lanvirel.init;

import net.lanvirel.network.PowerBindMessage;
import net.lanvirel.network.SpacePressMessage;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.lwjgl.glfw.GLFW;

/**
 * Both keys start unbound: a key value of -1 is what GameModeDetectorPart2Procedure reads as an
 * unset power key. The action runs on the client at once and is sent to the server, which keeps
 * the player variables.
 */
@EventBusSubscriber(Dist.CLIENT)
public class LanvirelModKeyMappings {
	public static final KeyMapping POWER_BIND = new KeyMapping("key.lanvirel.power_bind", GLFW.GLFW_KEY_UNKNOWN, KeyMapping.Category.MISC) {
		// Last state passed to setDown, kept per mapping, so repeated calls with the same state do
		// nothing and a held key acts only once.
		private boolean isDownOld = false;

		@Override
		public void setDown(boolean isDown) {
			super.setDown(isDown);
			// Only the false-to-true change passes: old false and new true sends once, while a
			// held key keeps passing true and is stopped by the first test.
			if (isDownOld != isDown && isDown) {
				ClientPacketDistributor.sendToServer(new PowerBindMessage(0));
				PowerBindMessage.pressAction(Minecraft.getInstance().player, 0);
			}
			// Updated after the check, so the next call compares against this call's state.
			isDownOld = isDown;
		}
	};
	public static final KeyMapping SPACE_PRESS = new KeyMapping("key.lanvirel.space_press", GLFW.GLFW_KEY_UNKNOWN, KeyMapping.Category.MISC) {
		private boolean isDownOld = false;

		@Override
		public void setDown(boolean isDown) {
			super.setDown(isDown);
			// Unlike POWER_BIND, this passes only on release: old true and new false. A press on
			// its own sends nothing.
			if (isDownOld != isDown && !isDown) {
				ClientPacketDistributor.sendToServer(new SpacePressMessage(1));
				SpacePressMessage.pressAction(Minecraft.getInstance().player, 1);
			}
			isDownOld = isDown;
		}
	};

	@SubscribeEvent
	public static void registerKeyMappings(RegisterKeyMappingsEvent event) {
		event.register(POWER_BIND);
		event.register(SPACE_PRESS);
	}
}
