/*
 * Tests the mod's saved variables across the in-process server and client that LanvirelStart
 * provides. MapVariables is one instance for the whole server, while WorldVariables is one per
 * level. A change is marked with markSyncDirty, sent during a server tick and applied on the next
 * client tick. Joining a level or changing dimension delivers that level's world variables to the
 * player's client. Each test starts its own server, and the AfterEach hook disconnects the client.
 */
package net.lanvirel.network;

import static org.junit.jupiter.api.Assertions.*;

import net.lanvirel.LanvirelStart;
import net.lanvirel.entity.SinkholePortalEntity;
import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.network.LanvirelModVariables.MapVariables;
import net.lanvirel.network.LanvirelModVariables.WorldVariables;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class LanvirelModVariablesTest {
	static final Object START = LanvirelStart.LOADER;

	/**
	 * Disconnecting after each test keeps the client level and connection from carrying over into
	 * the next test.
	 */
	@AfterEach
	void disconnect() {
		LanvirelStart.disconnect();
	}

	@Test
	void mapVariablesAreSharedAndSyncedAndWorldVariablesGoToAJoiningPlayer() {
		MinecraftServer server = LanvirelStart.server();
		LanvirelStart.join(server, server.overworld());
		ClientLevel client = Minecraft.getInstance().level;

		// map variables are one set for the server, world variables one per level
		assertSame(MapVariables.get(server.overworld()), MapVariables.get(server.getLevel(Level.NETHER)));
		assertNotSame(WorldVariables.get(server.overworld()), WorldVariables.get(server.getLevel(Level.NETHER)));
		MapVariables map = MapVariables.get(server.getLevel(Level.END));
		map.tormentor_tier = 3;
		map.tormentor_target_follow = "steve";
		// Before any sync the client's copy does not hold the new tier.
		assertNotEquals(3, MapVariables.get(client).tormentor_tier);
		// The order matters: mark, one server tick to send, one client tick to receive.
		map.markSyncDirty();
		server.tick();
		Minecraft.getInstance().tick();
		assertEquals(3, MapVariables.get(client).tormentor_tier);
		assertEquals("steve", MapVariables.get(client).tormentor_target_follow);
		// Sending the sync does not clear the server copy's dirty state, so the data is still
		// saved.
		assertTrue(map.isDirty());
		// a player logging in gets the world variables of the level they are in: its client's player, now in the level, takes
		// the flag in its tick, clearing it and marking the client's copy
		WorldVariables.get(server.getLevel(Level.NETHER)).checkedprojecte = true;
		ServerPlayer joining = new ServerPlayer(server, server.getLevel(Level.NETHER));
		// The client is connected as the joining player before placeNewPlayer, so the login sync
		// reaches this client. The level is then re-read because connecting replaces it.
		LanvirelStart.connect(joining);
		client = Minecraft.getInstance().level;
		// Before the player is placed, the client's copy has not received the flag.
		assertFalse(WorldVariables.get(client).checkedprojecte);
		WorldVariables.get(client).setDirty(false);
		server.getPlayerList().placeNewPlayer(joining);
		Minecraft.getInstance().tick();
		assertTrue(WorldVariables.get(client).isDirty());
	}

	@Test
	void levelsLoadWithTheirMapFlagAndAPlayerChangingDimensionGetsTheNewLevelsVariables() {
		MinecraftServer server = LanvirelStart.server();
		// the world load procedure ran as the server's levels loaded
		assertTrue(MapVariables.get(server.overworld()).reload_render);
		ServerLevel nether = server.getLevel(Level.NETHER);
		// The flag is set on the overworld, the level the portal will move the player into.
		WorldVariables.get(server.overworld()).checkedprojecte = true;
		// the client logs in to the nether, and gets its variables
		ServerPlayer player = LanvirelStart.join(server, nether);
		SinkholePortalEntity portal = LanvirelModEntities.SINKHOLE_PORTAL.get().create(nether, EntitySpawnReason.COMMAND);
		// The portal sits at the player's position, so the next server tick carries the player
		// through it to the overworld.
		portal.setPos(player.getX(), player.getY(), player.getZ());
		portal.getPersistentData().putDouble("overworld_spawn_y", 80);
		nether.addFreshEntity(portal);
		server.tick();
		assertSame(server.overworld(), player.level());
		assertFalse(nether.players().contains(player));
		// The client's dirty state is cleared first, so isDirty afterwards can only come from this
		// client tick.
		WorldVariables.get(Minecraft.getInstance().level).setDirty(false);
		Minecraft.getInstance().tick();
		// the client's level follows the player, and its player takes the flag in its tick
		assertEquals(Level.OVERWORLD, Minecraft.getInstance().level.dimension());
		assertTrue(WorldVariables.get(Minecraft.getInstance().level).isDirty());
	}
}
