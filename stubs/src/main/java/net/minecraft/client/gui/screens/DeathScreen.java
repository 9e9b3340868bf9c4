// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members through which the host reaches the mod's code.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

// the screen the client shows when its player has died; its "Respawn" button sends the respawn request
public class DeathScreen extends Screen {
	public DeathScreen(Component title) {
		super(title);
	}

	@Override
	protected void init() {
		// Only a Respawn button, usable at once; the real death screen adds a title-screen button
		// and keeps both disabled briefly.
		addRenderableWidget(Button.builder(Component.literal("Respawn"), button -> {
			this.minecraft.getConnection().sendRespawn();
			this.minecraft.setScreen(null);
		}).bounds(this.width / 2 - 100, this.height / 4 + 72, 200, 20).build());
	}

	// the game goes on while it is shown
	@Override
	public boolean isPauseScreen() {
		return false;
	}
}
