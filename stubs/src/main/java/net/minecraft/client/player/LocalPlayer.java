// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
	/**
	 * Every player here has this one fixed skin, while Minecraft looks the skin up from the
	 * player's profile.
	 */
	private final Skin skin = new Skin(new Texture(Identifier.withDefaultNamespace("entity/player/wide/steve")));
	private Input lastSentInput = Input.EMPTY;

	public LocalPlayer(ClientLevel level) {
		super(level);
	}

	// each tick the client's player reads the user's movement keys: it sneaks while the sneak key is held, and its input
	// goes to the server when it changed
	@Override
	public void tick() {
		Options options = Minecraft.getInstance().options;
		Input input = new Input(options.keyUp.isDown(), options.keyDown.isDown(), options.keyLeft.isDown(), options.keyRight.isDown(), options.keyJump.isDown(),
				options.keyShift.isDown(), options.keySprint.isDown());
		this.setShiftKeyDown(input.shift());
		if (!input.equals(this.lastSentInput)) {
			this.lastSentInput = input;
			Minecraft.getInstance().gameMode.toServer(served -> served.connection.handlePlayerInput(input));
		}
		super.tick();
	}

	// the user closes the open menu's screen: the server is told which menu the client closed, and the client's player is
	// back on its inventory menu
	@Override
	public void closeContainer() {
		int containerId = this.containerMenu.containerId;
		Minecraft.getInstance().gameMode.toServer(served -> served.connection.handleContainerClose(containerId));
		this.clientSideCloseContainer();
	}

	// the client's player is back on its inventory menu, and the open screen closes
	public void clientSideCloseContainer() {
		super.closeContainer();
		Minecraft.getInstance().setScreen(null);
	}

	public Skin getSkin() {
		return this.skin;
	}

	public record Skin(Texture body) {
	}

	public record Texture(Identifier texturePath) {
	}
}
