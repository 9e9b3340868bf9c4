// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
	private final Skin skin = new Skin(new Texture(Identifier.withDefaultNamespace("entity/player/wide/steve")));

	public LocalPlayer(ClientLevel level) {
		super(level);
	}

	public Skin getSkin() {
		return this.skin;
	}

	public record Skin(Texture body) {
	}

	public record Texture(Identifier texturePath) {
	}
}
