// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.BossEvent;

// no client is sent the boss bar here: the players it would be sent to are kept, whether it shows is not
public class ServerBossEvent extends BossEvent {
	private final List<ServerPlayer> players = new ArrayList<>();

	public ServerBossEvent(UUID id, Component name, BossBarColor color, BossBarOverlay overlay) {
		super(id, name, color, overlay);
	}

	public ServerBossEvent(Component name, BossBarColor color, BossBarOverlay overlay) {
		this(UUID.randomUUID(), name, color, overlay);
	}

	public void addPlayer(ServerPlayer player) {
		if (!this.players.contains(player))
			this.players.add(player);
	}

	public void removePlayer(ServerPlayer player) {
		this.players.remove(player);
	}

	/**
	 * A snapshot copy; the host returns a live unmodifiable view that follows later changes.
	 */
	public List<ServerPlayer> getPlayers() {
		return List.copyOf(this.players);
	}

	public void setVisible(boolean visible) {
	}
}
