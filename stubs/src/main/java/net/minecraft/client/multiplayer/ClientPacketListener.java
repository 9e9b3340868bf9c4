// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.client.multiplayer;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData.DataValue;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class ClientPacketListener {
	/**
	 * Gives the players in the client's level, none without a level; the real method gives the
	 * tab-list entry of every online player, in any dimension.
	 */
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

	// the player placed in a level on the server (the host's login and respawn): the client's level is one of that dimension,
	// a new one if the dimension changed, and the client's player, with the server player's id, is in it; a new server player
	// in the place of the one the client played in its level (a respawn) has a new client player too, of the same UUID and
	// game mode, and the old one leaves the level
	public void handleRespawn(ResourceKey<Level> dimension, int playerId) {
		Minecraft client = Minecraft.getInstance();
		LocalPlayer old = client.player;
		// The real listener always makes a new client player on respawn; here the old one is kept
		// unless the id changed.
		if (old.getId() != playerId && client.level.getEntity(old.getId()) == old) {
			old.remove(Entity.RemovalReason.DISCARDED);
			client.level.entityLeft(old);
			client.player = new LocalPlayer(client.level);
			client.player.setUUID(old.getUUID());
			client.player.setGameMode(old.gameMode());
		}
		if (!client.level.dimension().equals(dimension))
			client.level = new ClientLevel(dimension);
		client.player.setId(playerId);
		client.level.addFreshEntity(client.player);
	}

	// the client's player has died (the host's combat kill packet): the death screen opens
	public void handlePlayerCombatKill() {
		// Always opens, with a fixed title; the real handler shows the packet's death message, and
		// respawns at once without the screen when the death screen is turned off.
		Minecraft.getInstance().setScreen(new DeathScreen(Component.literal("You Died!")));
	}

	// the client's respawn command (the death screen's respawn button), handled on the server's thread: the player list
	// puts a new player in the place of the client's dead one
	public void sendRespawn() {
		Minecraft.getInstance().gameMode.toServer(served -> {
			if (served.isDeadOrDying())
				served.level().getServer().getPlayerList().respawn(served, false, Entity.RemovalReason.KILLED);
		});
	}

	// the user leaves the world: the connection closes, which the server takes in on its thread, removing the player the
	// client joined as (the one whose id its login gave the client's player) if it is still in its list; the client drops its
	// level, player and screen
	public void disconnect() {
		Minecraft client = Minecraft.getInstance();
		int id = client.player == null ? 0 : client.player.getId();
		client.gameMode.toServer(served -> {
			PlayerList players = served.level().getServer().getPlayerList();
			if (served.getId() == id && players.getPlayer(served.getUUID()) == served)
				players.remove(served);
		});
		client.level = null;
		client.player = null;
		client.setScreen(null);
	}

	// the server opened a menu for the client's player: the screen registered for its type opens with the client's menu
	// (none opens, and the client has no menu, if no screen is registered for the type)
	public void handleOpenScreen(int containerId, MenuType<?> type, Component title, RegistryFriendlyByteBuf data) {
		MenuScreens.create(type, Minecraft.getInstance(), containerId, title, data);
	}

	// the server closed the player's open menu: the client's player is back on its inventory menu, and its screen closes
	public void handleContainerClose() {
		Minecraft.getInstance().player.clientSideCloseContainer();
	}

	// the server placed the client's player
	public void handleMovePlayer(Vec3 position, float yRot, float xRot) {
		Minecraft.getInstance().player.snapTo(position.x, position.y, position.z, yRot, xRot);
	}

	// an entity that the player starts seeing: its copy is made by its type, with the server's id, UUID, position, rotation
	// and motion, and added to the level; a type with no client copy (another player) is left out
	public void handleAddEntity(EntityType<?> type, int id, UUID uuid, Vec3 position, float yRot, float xRot, float yHeadRot, Vec3 motion) {
		ClientLevel level = Minecraft.getInstance().level;
		// The real listener makes another player's copy as a remote player from its tab-list
		// profile rather than through its type.
		Entity entity = type.create(level, EntitySpawnReason.LOAD);
		if (entity == null)
			return;
		entity.setId(id);
		entity.setUUID(uuid);
		entity.snapTo(position.x, position.y, position.z, yRot, xRot);
		entity.setYHeadRot(yHeadRot);
		entity.setYBodyRot(yHeadRot);
		entity.setDeltaMovement(motion);
		level.addFreshEntity(entity);
	}

	public void handleSetEntityData(int id, List<DataValue<?>> values) {
		Entity entity = Minecraft.getInstance().level.getEntity(id);
		if (entity != null)
			entity.getEntityData().assignValues(values);
	}

	public void handleMoveEntity(int id, Vec3 position, float yRot, float xRot, float yHeadRot, Vec3 motion) {
		Entity entity = Minecraft.getInstance().level.getEntity(id);
		if (entity != null) {
			// Sets the position at once; the real client eases a copy it does not control toward
			// the new position over a few ticks.
			entity.setPos(position);
			entity.setYRot(yRot);
			entity.setXRot(xRot);
			entity.setYHeadRot(yHeadRot);
			entity.setDeltaMovement(motion);
		}
	}

	// the vehicle's passengers are these, in order
	public void handleSetPassengers(int vehicleId, int[] passengerIds) {
		ClientLevel level = Minecraft.getInstance().level;
		Entity vehicle = level.getEntity(vehicleId);
		if (vehicle == null)
			return;
		vehicle.ejectPassengers();
		for (int id : passengerIds) {
			Entity passenger = level.getEntity(id);
			if (passenger != null)
				passenger.startRiding(vehicle, true);
		}
	}

	// the player no longer sees the entity: its copy is removed and leaves the level
	public void handleRemoveEntity(int id) {
		ClientLevel level = Minecraft.getInstance().level;
		Entity entity = level.getEntity(id);
		if (entity != null) {
			entity.remove(Entity.RemovalReason.DISCARDED);
			level.entityLeft(entity);
		}
	}
}
