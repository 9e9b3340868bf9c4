// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.server.level;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.world.level.storage.LevelData;

public class ServerPlayer extends net.minecraft.world.entity.player.Player {
	private final MinecraftServer server;
	private final PlayerAdvancements advancements = new PlayerAdvancements();
	private RespawnConfig respawnConfig;
	private boolean disconnected;

	public record RespawnConfig(LevelData.RespawnData respawnData, boolean forced) {
	}

	public ServerPlayer(MinecraftServer server, ServerLevel level) {
		super(level);
		this.server = server;
	}

	public PlayerAdvancements getAdvancements() {
		return this.advancements;
	}

	public RespawnConfig getRespawnConfig() {
		return this.respawnConfig;
	}

	public void setRespawnPosition(RespawnConfig config, boolean sendMessage) {
		this.respawnConfig = config;
	}

	public boolean hasDisconnected() {
		return this.disconnected;
	}

	public void setDisconnected() {
		this.disconnected = true;
	}

	public void sendSystemMessage(Component message) {
		this.sendSystemMessage(message, false);
	}

	public void sendSystemMessage(Component message, boolean overlay) {
		this.displayClientMessage(message, overlay);
	}
}
