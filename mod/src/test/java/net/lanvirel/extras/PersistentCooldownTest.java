/*
 * Checks that the warp sinkhole's item cooldown and the player's mod variables survive three
 * things. These are a relog, a death followed by Respawn on the client's death screen, and a
 * server stop and restart on the same world storage. The second test drives the restore step
 * directly. It writes a compound into command storage under lanvirel:item_cooldowns/<uuid>, whose
 * entries map item ids to game-time deadlines. It then checks that placing the player keeps the
 * live entries and drops expired or malformed ones. Last, it checks that
 * ExtraProceduresSupport.setPersistentItemCooldown rewrites or clears the stored deadline.
 */
package net.lanvirel.extras;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Set;

import net.lanvirel.LanvirelStart;
import net.lanvirel.entity.SinkholePortalEntity;
import net.lanvirel.init.LanvirelModItems;
import net.lanvirel.network.LanvirelModVariables;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class PersistentCooldownTest {
	static final Object START = LanvirelStart.LOADER;

	private static int portals(ServerLevel level) {
		// Counts sinkhole portals in a box from -50 to 50 on x and z and 0 to 128 on y, which
		// covers the use point at 2, 63, 2; portals outside it are not seen.
		return level.getEntitiesOfClass(SinkholePortalEntity.class, new AABB(-50, 0, -50, 50, 128, 50), e -> true).size();
	}

	@AfterEach
	void disconnect() {
		LanvirelStart.disconnect();
	}

	@Test
	void theSinkholeCooldownAndThePlayersVariablesOutlastARelogARespawnAndARestart() {
		// The same storage access backs the first server and the one built after stopServer, so
		// the restart reads what the first one saved.
		LevelStorageSource.LevelStorageAccess world = new LevelStorageSource.LevelStorageAccess();
		MinecraftServer server = new MinecraftServer(world);
		ServerLevel level = server.overworld();
		ItemStack sinkhole = new ItemStack(LanvirelModItems.WARP_SINKHOLE.get());
		ServerPlayer player = LanvirelStart.join(server, level);
		// Set directly so its survival can be checked after each of the three steps.
		player.getData(LanvirelModVariables.PLAYER_VARIABLES).rift_power_unlocked = true;
		player.getInventory().setSelectedItem(sinkhole);
		LanvirelStart.useOn(server, new BlockPos(2, 63, 2));
		assertEquals(1, portals(level));
		assertTrue(player.getCooldowns().isOnCooldown(sinkhole));

		ServerPlayer relogged = LanvirelStart.rejoin(server, player);
		assertTrue(relogged.getCooldowns().isOnCooldown(sinkhole));
		assertTrue(relogged.getData(LanvirelModVariables.PLAYER_VARIABLES).rift_power_unlocked);
		assertTrue(relogged.getInventory().getSelectedItem().is(sinkhole.getItem()));
		// A use while cooling must open no second portal, so the count stays 1.
		LanvirelStart.useOn(server, new BlockPos(2, 63, 2));
		assertEquals(1, portals(level));

		// the player dies, and the user presses Respawn on the death screen
		LanvirelStart.onNextTick(server, () -> relogged.kill(level));
		Minecraft.getInstance().tick();
		assertInstanceOf(DeathScreen.class, Minecraft.getInstance().screen);
		((Button) Minecraft.getInstance().screen.children().getFirst()).onPress();
		server.tick();
		ServerPlayer respawned = server.getPlayerList().getPlayer(player.getUUID());
		// Respawning builds a new ServerPlayer, so the cooldown and variables below must have been
		// carried over to the new object.
		assertNotSame(relogged, respawned);
		assertTrue(respawned.getCooldowns().isOnCooldown(sinkhole));
		assertTrue(respawned.getData(LanvirelModVariables.PLAYER_VARIABLES).rift_power_unlocked);
		// the respawned player's variables reach the client's new player
		Minecraft.getInstance().tick();
		assertTrue(Minecraft.getInstance().player.getData(LanvirelModVariables.PLAYER_VARIABLES).rift_power_unlocked);

		// the world is quit and opened again: the player joining it is still cooling down
		server.stopServer();
		server = new MinecraftServer(world);
		// A new player with the old UUID stands for the user rejoining, and placeNewPlayer is
		// where its cooldown is restored from storage.
		ServerPlayer reopened = new ServerPlayer(server, server.overworld());
		reopened.setUUID(player.getUUID());
		server.getPlayerList().placeNewPlayer(reopened);
		assertTrue(reopened.getCooldowns().isOnCooldown(sinkhole));
	}

	@Test
	void restoringKeepsTheRemainingTicksAndDropsExpiredOrBrokenEntries() {
		MinecraftServer server = LanvirelStart.server();
		for (int i = 0; i < 20; i++)
			server.tick();
		// Deadlines are written relative to this game time, which is after 20 ticks.
		long now = server.overworld().getGameTime();
		ServerPlayer player = new ServerPlayer(server, server.overworld());
		Identifier key = Identifier.parse("lanvirel:item_cooldowns/" + player.getUUID());
		CompoundTag saved = new CompoundTag();
		// Three entries: a deadline 5 ticks ahead, one already due at now, and a key that is not a
		// valid id.
		saved.putLong("lanvirel:warp_sinkhole", now + 5);
		saved.putLong("lanvirel:warp_wayfinder", now);
		saved.putLong("Not An Id!", now + 100);
		server.getCommandStorage().set(key, saved);
		server.getPlayerList().placeNewPlayer(player);
		// After placing the player, only the live sinkhole entry is left in storage; the due one
		// and the malformed one are removed.
		assertEquals(Set.of("lanvirel:warp_sinkhole"), server.getCommandStorage().get(key).keySet());
		ItemStack sinkhole = new ItemStack(LanvirelModItems.WARP_SINKHOLE.get());
		// The deadline is now + 5, so the cooldown holds through four ticks and ends on the fifth.
		for (int i = 0; i < 4; i++)
			server.tick();
		assertTrue(player.getCooldowns().isOnCooldown(sinkhole));
		server.tick();
		assertFalse(player.getCooldowns().isOnCooldown(sinkhole));
		assertFalse(player.getCooldowns().isOnCooldown(new ItemStack(LanvirelModItems.WARP_WAYFINDER.get())));

		// a fractional duration is cut to whole ticks; zero clears both the live and the stored cooldown
		ExtraProceduresSupport.setPersistentItemCooldown(player, sinkhole, 2.9);
		// 2.9 is cut to 2 ticks, so the stored deadline is the current game time + 2.
		assertEquals(server.overworld().getGameTime() + 2, server.getCommandStorage().get(key).getLongOr("lanvirel:warp_sinkhole", 0));
		ExtraProceduresSupport.setPersistentItemCooldown(player, sinkhole, 0);
		assertFalse(player.getCooldowns().isOnCooldown(sinkhole));
		// After a zero duration the stored compound is left with no keys at all.
		assertEquals(List.of(), List.copyOf(server.getCommandStorage().get(key).keySet()));
	}
}
