// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.client.multiplayer;

import java.util.Collection;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

public class ClientPacketListener {
	public Collection<? extends Player> getOnlinePlayers() {
		ClientLevel level = Minecraft.getInstance().level;
		return level == null ? List.of() : level.players();
	}

	// the game mode from the server (the host's login and change-game-mode event): the client's player plays in it from now on
	public void handleGameMode(GameType gameType) {
		LocalPlayer player = Minecraft.getInstance().player;
		if (player != null)
			player.setGameMode(gameType);
	}
}
