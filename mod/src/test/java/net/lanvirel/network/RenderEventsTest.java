/*
 * Tests render events sent from the server through RenderEventSender and read on the client
 * through ClientRenderEvents. It also tests that shared shapes from ServerShapes go to
 * ClientShapes instead. Sends are scheduled with LanvirelStart.onNextTick so they run inside a
 * server tick. drain then ticks the client and counts what one listener can take for one key. Each
 * listener keeps its own read position per key, so draining one leaves events for another.
 */
package net.lanvirel.network;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;
import java.util.UUID;

import net.lanvirel.LanvirelStart;
import net.lanvirel.client.renderer.ClientRenderEvents;
import net.lanvirel.client.renderer.ClientShapes;
import net.lanvirel.shape.ServerShapes;
import net.lanvirel.shape.SharedShape;
import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class RenderEventsTest {
	static final Object START = LanvirelStart.LOADER;

	@AfterEach
	void disconnect() {
		LanvirelStart.disconnect();
	}

	// a player on the server, whose client is the one here
	private static ServerPlayer player(MinecraftServer server, double x) {
		ServerPlayer player = new ServerPlayer(server, server.overworld());
		player.setPos(x, 64, 0);
		// The player is placed on the server before the client is connected as that player.
		server.getPlayerList().placeNewPlayer(player);
		LanvirelStart.connect(player);
		return player;
	}

	// the client handles what reached it in its next tick
	private static int drain(String listener, String key) {
		Minecraft.getInstance().tick();
		int count = 0;
		// Each event taken with next is closed with end before the next is read. The count is how
		// many events this listener had not yet taken for the key.
		while (ClientRenderEvents.next(RenderEventsTest.class, listener, key)) {
			count++;
			ClientRenderEvents.end();
		}
		return count;
	}

	private static void send(ServerLevel level, String key, double range, double n1) {
		// Sends from position 1, 64, 2 with the given range and first number, then numbers 2, 3, 4
		// and two texts. The assertions below read these back as N1, Z and TEXT2.
		RenderEventSender.send(level, key, 1, 64, 2, range, n1, 2, 3, 4, "first", "second");
	}

	@Test
	void aServerRenderEventReachesEachClientListenerOnce() {
		MinecraftServer server = LanvirelStart.server();
		ServerLevel level = server.overworld();
		player(server, 0);
		assertEquals(0, drain("glow", "pulse"));
		LanvirelStart.onNextTick(server, () -> send(level, "pulse", 16, 1.5));
		// A plain client tick is used instead of drain, so the event can be read field by field.
		Minecraft.getInstance().tick();
		assertTrue(ClientRenderEvents.next(RenderEventsTest.class, "glow", "pulse"));
		assertEquals(1.5, ClientRenderEvents.number("N1"));
		assertEquals(2, ClientRenderEvents.number("Z"));
		assertEquals("second", ClientRenderEvents.text("TEXT2"));
		ClientRenderEvents.end();
		// After end, N1 reads as 0, so event fields are readable only between next and end.
		assertEquals(0, ClientRenderEvents.number("N1"));
		assertEquals(0, drain("glow", "pulse"));
		// another listener, or another key, keeps its own place in the queue
		assertEquals(1, drain("trail", "pulse"));
		assertEquals(0, drain("glow", "other"));
	}

	@Test
	void eventsAreBoundedByRangeValidityBudgetDimensionAndDirection() {
		MinecraftServer server = LanvirelStart.server();
		ServerLevel level = server.overworld();
		ServerPlayer player = player(server, 600);
		// Clears anything left for this listener and key before the checks start.
		drain("l", "k");
		// the range is capped at 512 blocks
		LanvirelStart.onNextTick(server, () -> send(level, "k", 1000, 0));
		// The player is at x 600 and the event at x 1. That is 599 blocks, past the 512 cap even
		// though the event asked for 1000.
		assertEquals(0, drain("l", "k"));
		player.setPos(0, 64, 0);
		LanvirelStart.onNextTick(server, () -> {
			// A 65-character key, a NaN number and a negative range are each rejected, so none of
			// the three arrive.
			send(level, "k".repeat(65), 16, 0);
			send(level, "k", 16, Double.NaN);
			send(level, "k", -1, 0);
		});
		assertEquals(0, drain("l", "k"));
		// 128 events a level a game tick
		LanvirelStart.onNextTick(server, () -> {
			for (int i = 0; i < 130; i++)
				send(level, "k", 16, i);
		});
		// 130 sends in one tick deliver 128, and the next tick's single send arrives because the
		// budget is per tick.
		assertEquals(128, drain("l", "k"));
		LanvirelStart.onNextTick(server, () -> send(level, "k", 16, 0));
		assertEquals(1, drain("l", "k"));
		// sent from another thread, the event waits for the server thread
		send(level, "k", 16, 0);
		assertEquals(0, drain("l", "k"));
		server.tick();
		assertEquals(1, drain("l", "k"));
		// the same event id is taken once; a server-bound copy and another dimension's event are ignored
		UUID id = UUID.randomUUID();
		LanvirelStart.onNextTick(server, () -> {
			RenderEventSender.sendWithId(level, id, "k", 0, 64, 0, 16, 0, 0, 0, 0, "", "");
			// The second send reuses the id, so the client takes only one.
			RenderEventSender.sendWithId(level, id, "k", 0, 64, 0, 16, 0, 0, 0, 0, "", "");
		});
		assertEquals(1, drain("l", "k"));
		RenderEventData data = new RenderEventData("k", UUID.randomUUID(), level.dimension().toString(), 0, 0, 0, 0, 0, 0, 0, "", "");
		// A client-to-server copy of an event is ignored by the server, and a Nether event does
		// not reach an overworld client, so the drain finds nothing.
		ClientPacketDistributor.sendToServer(new RenderEventMessage(data));
		LanvirelStart.onNextTick(server, () -> RenderEventSender.send(server.getLevel(Level.NETHER), "k", 0, 64, 0, 16, 0, 0, 0, 0, "", ""));
		assertEquals(0, drain("l", "k"));
	}

	// the bursts ClientShapes draws after the particles
	private static Map<?, ?> bursts() throws ReflectiveOperationException {
		// ClientShapes keeps its running bursts in a private static map, read here by reflection.
		var field = ClientShapes.class.getDeclaredField("instances");
		field.setAccessible(true);
		return (Map<?, ?>) field.get(null);
	}

	@Test
	void aSharedShapeSpawnedAndStoppedOnTheServerReachesClientShapesNotTheQueue() throws Exception {
		MinecraftServer server = LanvirelStart.server();
		ServerLevel level = server.overworld();
		ServerPlayer player = player(server, 3);
		player.setPos(3, 64, 3);
		drain("l", ServerShapes.PACKET_KEY);
		// A one-element array lets the server-tick lambda hand its result back to the test.
		int[] hits = new int[1];
		LanvirelStart.onNextTick(server, () -> {
			SharedShape.Builder ring = ServerShapes.begin(level, "ring");
			ring.box(0, 0, 0, 1, 1, 1);
			ring.capsule(-2, 0, 0, 2, 0, 0, 0.5);
			ServerShapes.cache(level, "ring", ring);
			ServerShapes.spawnControlled(level, "ring", 3, 64, 3, 200, 0xFFFF0000, 4);
			// The shape is spawned at the player's position, and hits reports one entry for it.
			hits[0] = ServerShapes.hits(level, "ring").size();
		});
		assertEquals(1, hits[0]);
		// Shape packets go to ClientShapes, so the listener queue stays empty while the burst map
		// holds one entry.
		assertEquals(0, drain("l", ServerShapes.PACKET_KEY));
		assertEquals(1, bursts().size());
		LanvirelStart.onNextTick(server, () -> ServerShapes.stop(level, "ring"));
		assertEquals(0, drain("l", ServerShapes.STOP_PACKET_KEY));
		assertTrue(bursts().isEmpty());
	}
}
