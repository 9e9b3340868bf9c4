package net.lanvirel.extras;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Set;

import net.lanvirel.LanvirelStart;
import net.lanvirel.entity.SinkholePortalEntity;
import net.lanvirel.init.LanvirelModItems;
import net.lanvirel.network.LanvirelModVariables;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class PersistentCooldownTest {
	static final Object START = LanvirelStart.LOADER;

	// the same player logs in again: the one before leaves, a new one of its id is placed
	private static ServerPlayer join(MinecraftServer server, ServerPlayer previous) {
		ServerPlayer player = new ServerPlayer(server, server.overworld());
		server.getPlayerList().remove(previous);
		player.setUUID(previous.getUUID());
		server.getPlayerList().placeNewPlayer(player);
		return player;
	}

	private static int portals(ServerLevel level) {
		return level.getEntitiesOfClass(SinkholePortalEntity.class, new AABB(-50, 0, -50, 50, 128, 50), e -> true).size();
	}

	// the client's use on a block, handled by the server in its next tick
	private static void use(ServerLevel level, ServerPlayer player, ItemStack stack) {
		BlockPos pos = new BlockPos(2, 63, 2);
		LanvirelStart.onNextTick(level.getServer(), () -> stack.getItem().useOn(new UseOnContext(level, player, InteractionHand.MAIN_HAND, stack, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false))));
	}

	@Test
	void theSinkholeCooldownAndThePlayersVariablesOutlastARelogARespawnAndARestart() {
		LevelStorageSource.LevelStorageAccess world = new LevelStorageSource.LevelStorageAccess();
		MinecraftServer server = new MinecraftServer(world);
		ServerLevel level = server.overworld();
		ItemStack sinkhole = new ItemStack(LanvirelModItems.WARP_SINKHOLE.get());
		ServerPlayer player = LanvirelStart.player(server, level);
		player.getData(LanvirelModVariables.PLAYER_VARIABLES).rift_power_unlocked = true;
		player.getInventory().setSelectedItem(sinkhole);
		use(level, player, sinkhole);
		assertEquals(1, portals(level));
		assertTrue(player.getCooldowns().isOnCooldown(sinkhole));

		ServerPlayer relogged = join(server, player);
		assertTrue(relogged.getCooldowns().isOnCooldown(sinkhole));
		assertTrue(relogged.getData(LanvirelModVariables.PLAYER_VARIABLES).rift_power_unlocked);
		assertTrue(relogged.getInventory().getSelectedItem().is(sinkhole.getItem()));
		use(level, relogged, relogged.getInventory().getSelectedItem());
		assertEquals(1, portals(level));

		ServerPlayer respawned = server.getPlayerList().respawn(relogged, false, net.minecraft.world.entity.Entity.RemovalReason.KILLED);
		assertTrue(respawned.getCooldowns().isOnCooldown(sinkhole));
		assertTrue(respawned.getData(LanvirelModVariables.PLAYER_VARIABLES).rift_power_unlocked);

		// the world is quit and opened again: the player joining it is still cooling down
		server.stopServer();
		server = new MinecraftServer(world);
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
		long now = server.overworld().getGameTime();
		ServerPlayer player = new ServerPlayer(server, server.overworld());
		Identifier key = Identifier.parse("lanvirel:item_cooldowns/" + player.getUUID());
		CompoundTag saved = new CompoundTag();
		saved.putLong("lanvirel:warp_sinkhole", now + 5);
		saved.putLong("lanvirel:warp_wayfinder", now);
		saved.putLong("Not An Id!", now + 100);
		server.getCommandStorage().set(key, saved);
		server.getPlayerList().placeNewPlayer(player);
		assertEquals(Set.of("lanvirel:warp_sinkhole"), server.getCommandStorage().get(key).keySet());
		ItemStack sinkhole = new ItemStack(LanvirelModItems.WARP_SINKHOLE.get());
		for (int i = 0; i < 4; i++)
			player.getCooldowns().tick();
		assertTrue(player.getCooldowns().isOnCooldown(sinkhole));
		player.getCooldowns().tick();
		assertFalse(player.getCooldowns().isOnCooldown(sinkhole));
		assertFalse(player.getCooldowns().isOnCooldown(new ItemStack(LanvirelModItems.WARP_WAYFINDER.get())));

		// a fractional duration is cut to whole ticks; zero clears both the live and the stored cooldown
		ExtraProceduresSupport.setPersistentItemCooldown(player, sinkhole, 2.9);
		assertEquals(now + 2, server.getCommandStorage().get(key).getLongOr("lanvirel:warp_sinkhole", 0));
		ExtraProceduresSupport.setPersistentItemCooldown(player, sinkhole, 0);
		assertFalse(player.getCooldowns().isOnCooldown(sinkhole));
		assertEquals(List.of(), List.copyOf(server.getCommandStorage().get(key).keySet()));
	}
}
