// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.server.level;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.BossEvent;

// no client is sent the boss bar here, so who sees it and whether it shows are not kept
public class ServerBossEvent extends BossEvent {
	public ServerBossEvent(UUID id, Component name, BossBarColor color, BossBarOverlay overlay) {
		super(id, name, color, overlay);
	}

	public ServerBossEvent(Component name, BossBarColor color, BossBarOverlay overlay) {
		this(UUID.randomUUID(), name, color, overlay);
	}

	public void addPlayer(ServerPlayer player) {
	}

	public void removePlayer(ServerPlayer player) {
	}

	public void setVisible(boolean visible) {
	}
}
