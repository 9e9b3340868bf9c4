// Stand-in for the host (Minecraft 1.21.11), not the real class: an entity as the server sends it to the clients of the
// players who see it, in its plainest form: added with its synced data and passengers when a player starts seeing it, what
// changed once a tick, removed when the player stops seeing it. Each packet is handled on the client's thread.
package net.minecraft.server.level;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.syncher.SynchedEntityData.DataValue;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

public class ServerEntity {
	private final Entity entity;
	final Set<ServerPlayer> seenBy = new LinkedHashSet<>();
	// what the clients were last sent
	private Vec3 position;
	private Vec3 motion;
	private float yRot;
	private float xRot;
	private float yHeadRot;
	private List<Entity> passengers;

	ServerEntity(Entity entity) {
		this.entity = entity;
		this.remember();
	}

	private void remember() {
		this.position = this.entity.position();
		this.motion = this.entity.getDeltaMovement();
		this.yRot = this.entity.getYRot();
		this.xRot = this.entity.getXRot();
		this.yHeadRot = this.entity.yHeadRot;
		this.passengers = this.entity.getPassengers();
	}

	// the player's client gets the entity (type, id, UUID, position, rotation, motion), its synced data values and its
	// passengers, and the vehicle it rides; then the entity is told that the player sees it
	void addPairing(ServerPlayer player) {
		Entity e = this.entity;
		EntityType<?> type = e.getType();
		int id = e.getId();
		UUID uuid = e.getUUID();
		Vec3 position = e.position(), motion = e.getDeltaMovement();
		float yRot = e.getYRot(), xRot = e.getXRot(), yHeadRot = e.yHeadRot;
		// All synced values go here, where the host sends only those that differ from their
		// defaults; attributes, equipment and leash are not sent.
		List<DataValue<?>> values = e.getEntityData().getAll();
		int[] passengers = ids(e.getPassengers());
		Entity vehicle = e.getVehicle();
		int vehicleId = vehicle == null ? 0 : vehicle.getId();
		int[] riders = vehicle == null ? null : ids(vehicle.getPassengers());
		send(player, client -> {
			client.handleAddEntity(type, id, uuid, position, yRot, xRot, yHeadRot, motion);
			client.handleSetEntityData(id, values);
			client.handleSetPassengers(id, passengers);
			if (riders != null)
				client.handleSetPassengers(vehicleId, riders);
		});
		e.startSeenByPlayer(player);
	}

	// the entity is told that the player no longer sees it, and the player's client removes it
	void removePairing(ServerPlayer player) {
		this.entity.stopSeenByPlayer(player);
		int id = this.entity.getId();
		send(player, client -> client.handleRemoveEntity(id));
	}

	// once a tick, to each player who sees the entity: its synced data values that changed, its position, rotation and
	// motion if they changed, and its passengers if they changed
	void sendChanges() {
		Entity e = this.entity;
		int id = e.getId();
		List<DataValue<?>> values = e.getEntityData().packDirty();
		// Any change, however small, sends the absolute place; the host sends deltas and quantized
		// angles, and a full position only periodically or after large moves.
		boolean moved = !e.position().equals(this.position) || !e.getDeltaMovement().equals(this.motion) || e.getYRot() != this.yRot || e.getXRot() != this.xRot
				|| e.yHeadRot != this.yHeadRot;
		boolean remounted = !e.getPassengers().equals(this.passengers);
		Vec3 position = e.position(), motion = e.getDeltaMovement();
		float yRot = e.getYRot(), xRot = e.getXRot(), yHeadRot = e.yHeadRot;
		int[] passengers = ids(e.getPassengers());
		this.remember();
		// Only the players who see the entity get its changes; the host also sends a player's own
		// data changes to that player.
		for (ServerPlayer player : this.seenBy)
			send(player, client -> {
				if (!values.isEmpty())
					client.handleSetEntityData(id, values);
				if (moved)
					client.handleMoveEntity(id, position, yRot, xRot, yHeadRot, motion);
				if (remounted)
					client.handleSetPassengers(id, passengers);
			});
	}

	private static int[] ids(List<Entity> entities) {
		return entities.stream().mapToInt(Entity::getId).toArray();
	}

	/**
	 * To the client whose player is this player (the one client here, when its player has that UUID), handled on the client's
	 * thread; a connection closed before that drops it.
	 */
	public static void send(ServerPlayer player, Consumer<ClientPacketListener> packet) {
		Minecraft client = Minecraft.getInstance();
		LocalPlayer receiver = client.player;
		if (receiver != null && receiver.getUUID().equals(player.getUUID()))
			client.execute(() -> {
				if (client.player == receiver)
					packet.accept(client.getConnection());
			});
	}
}
