// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueInput;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class PlayerList {
	private final MinecraftServer server;
	// the world's player data: each player's save, by its UUID
	private final LevelStorageSource.LevelStorageAccess world;
	private final List<ServerPlayer> players = new ArrayList<>();
	// system messages sent to everyone, in order
	public final List<Component> broadcasts = new ArrayList<>();

	public PlayerList(MinecraftServer server, LevelStorageSource.LevelStorageAccess world) {
		this.server = server;
		this.world = world;
	}

	public ServerPlayer getPlayer(UUID uuid) {
		for (ServerPlayer p : this.players)
			if (p.getUUID().equals(uuid))
				return p;
		return null;
	}

	public int getPlayerCount() {
		return this.players.size();
	}

	// the player joins on the server thread: a player who played in this world before is first loaded from its saved data,
	// in the level it was saved in; then into the list and its level, its client is sent its position and game mode (the
	// login), then the logged-in event
	public void placeNewPlayer(ServerPlayer player) {
		this.server.runOnServerThread(() -> {
			this.world.read(playerFile(player)).ifPresent(data -> {
				ValueInput input = TagValueInput.create(ProblemReporter.DISCARDING, this.server.registryAccess(), data);
				player.load(input);
				ServerLevel level = this.server.getLevel(ResourceKey.create(Registries.DIMENSION, Identifier.parse(input.getStringOr("Dimension", ""))));
				if (level != null)
					player.setLevel(level);
			});
			this.players.add(player);
			player.level().addFreshEntity(player);
			player.sendPositionToClient();
			player.sendGameModeToClient();
			NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
		});
	}

	// a player leaving is saved to the world's player data
	public void remove(ServerPlayer player) {
		this.save(player);
		this.players.remove(player);
		player.setDisconnected();
		player.remove(net.minecraft.world.entity.Entity.RemovalReason.UNLOADED_WITH_PLAYER);
	}

	public void saveAll() {
		for (ServerPlayer player : this.players)
			this.save(player);
	}

	private void save(ServerPlayer player) {
		TagValueOutput output = TagValueOutput.createWithoutContext(ProblemReporter.DISCARDING);
		player.saveWithoutId(output);
		this.world.write(playerFile(player), output.buildResult());
	}

	private static String playerFile(ServerPlayer player) {
		return "playerdata/" + player.getUUID() + ".dat";
	}

	// the client's respawn: a new player of the same id takes the dead one's place, then the respawn event
	public ServerPlayer respawn(ServerPlayer player, boolean keepInventory, net.minecraft.world.entity.Entity.RemovalReason reason) {
		ServerPlayer respawned = new ServerPlayer(this.server, (net.minecraft.server.level.ServerLevel) player.level());
		// The host makes this swap within the call itself; here it is handed to runOnServerThread,
		// while the new player is returned straight away.
		this.server.runOnServerThread(() -> {
			this.players.remove(player);
			player.remove(reason);
			respawned.setUUID(player.getUUID());
			respawned.restoreFrom(player, keepInventory);
			this.players.add(respawned);
			respawned.level().addFreshEntity(respawned);
			respawned.sendPositionToClient();
			NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(respawned));
		});
		return respawned;
	}

	public void broadcastSystemMessage(Component message, boolean overlay) {
		this.broadcasts.add(message);
		for (ServerPlayer p : this.players)
			p.sendSystemMessage(message, overlay);
	}
}
