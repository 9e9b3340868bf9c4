/*
 * Tests the warp items and the sinkhole portal on a running server: a sinkhole used in the Nether
 * opens one portal that sends players to their Overworld respawn point, and portals carry only
 * players and tamed mobs before they expire. Carried placeholder items turn into real items on the
 * next tick, and the wayfinder teleports only to waypoints in the current dimension and then cools
 * down. LanvirelStart supplies the server, the players and the client, and every test is followed
 * by a disconnect.
 */
package net.lanvirel.item;

import static org.junit.jupiter.api.Assertions.*;

import net.lanvirel.LanvirelStart;
import net.lanvirel.entity.SinkholePortalEntity;
import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.init.LanvirelModItems;
import net.lanvirel.network.LanvirelModVariables;
import net.lanvirel.procedures.Coord1tpProcedure;
import net.lanvirel.procedures.Coord2tpProcedure;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class WarpTest {
	/**
	 * Reading this non-constant static field makes LanvirelStart initialise as soon as this class
	 * does, before any test runs.
	 */
	static final Object START = LanvirelStart.LOADER;

	@AfterEach
	void disconnect() {
		// Runs after every test, including one that failed, so the next test starts without a
		// connected client.
		LanvirelStart.disconnect();
	}

	/**
	 * Collects the portals in a level; removed entities are skipped so a closed portal does not
	 * count.
	 */
	private static java.util.List<SinkholePortalEntity> portals(ServerLevel level) {
		java.util.List<SinkholePortalEntity> found = new java.util.ArrayList<>();
		level.getAllEntities().forEach(e -> {
			if (e instanceof SinkholePortalEntity p && !p.isRemoved())
				found.add(p);
		});
		return found;
	}

	@Test
	void sinkholeOpensAPortalThatTakesThePlayerToTheOverworldSpawn() {
		MinecraftServer server = LanvirelStart.server();
		ServerLevel nether = server.getLevel(Level.NETHER);
		ServerPlayer player = LanvirelStart.join(server, nether);
		// The respawn point is at y 70, and the last assertion expects the player 20 blocks
		// higher, at y 90.
		player.setRespawnPosition(new ServerPlayer.RespawnConfig(new LevelData.RespawnData(Level.OVERWORLD, new BlockPos(100, 70, -50), 0, 0), false), false);
		player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(LanvirelModItems.WARP_SINKHOLE.get()));
		// the player logs out and in again: its respawn point, the portal's destination, is kept with it
		player = LanvirelStart.rejoin(server, player);
		// Read after the rejoin, because the rejoined player is a different object whose hand
		// holds the item.
		ItemStack sinkhole = player.getMainHandItem();
		server.tick();
		Minecraft.getInstance().tick();

		LanvirelStart.useOn(server, new BlockPos(5, 63, 5));
		SinkholePortalEntity portal = portals(nether).getFirst();
		// The portal stands on the block's corner, not its centre.
		assertEquals(new Vec3(5, 63, 5), portal.position());
		assertTrue(player.getCooldowns().isOnCooldown(sinkhole));
		// The sinkhole is still cooling down, so a second use elsewhere leaves a single portal.
		LanvirelStart.useOn(server, new BlockPos(20, 63, 20));
		assertEquals(1, portals(nether).size());

		// Puts the player inside block (5, 63, 5), where the portal stands.
		player.setPos(5.5, 63, 5.5);
		server.tick();
		assertSame(server.overworld(), player.level());
		assertEquals(new Vec3(100, 90, -50), player.position());
	}

	@Test
	void portalsWithoutDestinationCloseTakeOnlyPlayersAndTamedAndExpire() {
		MinecraftServer server = LanvirelStart.server();
		ServerLevel nether = server.getLevel(Level.NETHER);
		SinkholePortalEntity empty = LanvirelModEntities.SINKHOLE_PORTAL.get().create(nether, EntitySpawnReason.COMMAND);
		nether.addFreshEntity(empty);
		server.tick();
		// A portal with no destination data is removed within one tick.
		assertTrue(empty.isRemoved());

		SinkholePortalEntity portal = LanvirelModEntities.SINKHOLE_PORTAL.get().create(nether, EntitySpawnReason.COMMAND);
		nether.addFreshEntity(portal);
		// Only x and y are set, so the missing z is read as 0 and the tamed mob arrives at (10,
		// 80, 0).
		portal.getPersistentData().putDouble("overworld_spawn_x", 10);
		portal.getPersistentData().putDouble("overworld_spawn_y", 80);
		Entity wild = LanvirelModEntities.SPIDER_COLOSSUS.get().create(nether, EntitySpawnReason.COMMAND);
		var tamed = LanvirelModEntities.SCORPION_IMPALER.get().create(nether, EntitySpawnReason.COMMAND);
		ServerPlayer owner = new ServerPlayer(server, nether);
		tamed.tame(owner);
		nether.addFreshEntity(wild);
		nether.addFreshEntity(tamed);
		server.tick();
		// The untamed mob stays in the Nether.
		assertSame(nether, wild.level());
		assertSame(server.overworld(), tamed.level());
		assertEquals(new Vec3(10, 80, 0), tamed.position());
		// the portal closes after 1201 ticks
		for (int i = 1; i < 1201; i++)
			server.tick();
		// With the tick above, the loop leaves the portal alive for 1201 ticks and it must still
		// be there.
		assertFalse(portal.isRemoved());
		server.tick();
		// The 1202nd tick closes it.
		assertTrue(portal.isRemoved());
	}

	@Test
	void carriedPlaceholdersBecomeOneRealItemEachOnTheNextTick() {
		MinecraftServer server = LanvirelStart.server();
		ServerPlayer player = LanvirelStart.player(server, server.overworld());
		player.getInventory().setItem(20, new ItemStack(LanvirelModItems.WARP_WAYFINDER_PLACEHOLDER.get(), 3));
		player.getInventory().setItem(38, new ItemStack(LanvirelModItems.PLACEHOLDER_PACK.get()));
		server.tick();
		// The three placeholders become one wayfinder: matches also compares the count.
		assertTrue(ItemStack.matches(new ItemStack(LanvirelModItems.WARP_WAYFINDER.get()), player.getInventory().getItem(20)));
		// Only the item type is checked here, not the count.
		assertTrue(player.getInventory().getItem(38).is(LanvirelModItems.PROWLER_PACK.get()));
	}

	@Test
	void wayfinderTeleportsToItsWaypointUnlessCooling() {
		MinecraftServer server = LanvirelStart.server();
		ServerPlayer player = LanvirelStart.join(server, server.overworld());
		ItemStack wayfinder = new ItemStack(LanvirelModItems.WARP_WAYFINDER.get());
		// Waypoint 1 at (10, 64, -3) is reached at (10.5, 65, -2.5): half a block added to x and z
		// and one block to y.
		CompoundTag target = new CompoundTag();
		target.putDouble("target_1_x", 10);
		target.putDouble("target_1_y", 64);
		target.putDouble("target_1_z", -3);
		// waypoints saved in another dimension are not used
		CompoundTag elsewhere = target.copy();
		// Both waypoints are marked as Nether ones while the player is in the Overworld, so
		// neither procedure moves it.
		elsewhere.putString("target_1_dimension", "" + Level.NETHER);
		elsewhere.putString("target_2_dimension", "" + Level.NETHER);
		wayfinder.set(DataComponents.CUSTOM_DATA, CustomData.of(elsewhere));
		player.setItemInHand(InteractionHand.OFF_HAND, wayfinder);
		Vec3 start = player.position();
		Coord1tpProcedure.execute(player);
		Coord2tpProcedure.execute(player);
		assertEquals(start, player.position());
		// A refused teleport does not start the cooldown.
		assertEquals(0, player.getData(LanvirelModVariables.PLAYER_VARIABLES).track_warp_cooldown);
		wayfinder.set(DataComponents.CUSTOM_DATA, CustomData.of(target));
		// Run on the next server tick, not directly from the test thread.
		LanvirelStart.onNextTick(server, () -> Coord1tpProcedure.execute(player));
		assertEquals(new Vec3(10.5, 65, -2.5), player.position());
		// the client's player is told of its new place
		Minecraft.getInstance().tick();
		// The disconnect sits in finally so the client is released even if this assertion fails.
		try {
			assertEquals(new Vec3(10.5, 65, -2.5), Minecraft.getInstance().player.position());
		} finally {
			LanvirelStart.disconnect();
		}
		assertEquals("Successfully teleported to waypoint 1", player.messages.getLast().text().getString());
		// 12000, less the server tick it was set in
		assertEquals(11999, player.getData(LanvirelModVariables.PLAYER_VARIABLES).track_warp_cooldown);
		assertTrue(player.getCooldowns().isOnCooldown(wayfinder));
		// Moving the player away shows that the second use, made during the cooldown, leaves it in
		// place.
		player.setPos(0, 64, 0);
		Coord1tpProcedure.execute(player);
		assertEquals(new Vec3(0, 64, 0), player.position());
		assertEquals("Cannot teleport while the item is cooling down", player.messages.getLast().text().getString());
	}
}
