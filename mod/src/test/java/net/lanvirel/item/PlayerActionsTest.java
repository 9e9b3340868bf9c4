/*
 * Each test joins a client to a fresh server and presses a key or calls the client's game mode. It
 * then ticks the server so it handles the packet that results, and reads the outcome on the
 * server. The three outcomes checked are the force gauntlet dropping out of use, the mob trophy
 * breaking, and a hit on a lurker's client copy that also fires the gauntlet.
 */
package net.lanvirel.item;

import static org.junit.jupiter.api.Assertions.*;

import net.lanvirel.LanvirelStart;
import net.lanvirel.entity.SpiderLurkerEntity;
import net.lanvirel.init.LanvirelModBlocks;
import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.init.LanvirelModItems;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The user's keys that reach the mod's overrides through the client's and the server's game modes. */
class PlayerActionsTest {
	static final Object START = LanvirelStart.LOADER;
	private final Minecraft minecraft = Minecraft.getInstance();

	@AfterEach
	void disconnect() {
		LanvirelStart.disconnect();
	}

	@Test
	void droppingTheForceGauntletInUseEndsItsUse() {
		MinecraftServer server = LanvirelStart.server();
		ServerPlayer player = LanvirelStart.join(server, server.overworld());
		player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(LanvirelModItems.FORCE_GAUNTLET.get()));
		// A server tick then a client tick let the client see the gauntlet in hand before any key
		// acts.
		server.tick();
		minecraft.tick();
		LanvirelStart.use(server, InteractionHand.MAIN_HAND);
		// The right click must first have put the gauntlet in use, or the drop below would prove
		// nothing.
		assertTrue(player.getPersistentData().getBooleanOr("usinggauntlet", false));
		// The drop key is held for exactly one client tick, so one drop is sent.
		minecraft.options.keyDrop.setDown(true);
		minecraft.tick();
		minecraft.options.keyDrop.setDown(false);
		server.tick();
		assertFalse(player.getPersistentData().getBooleanOr("usinggauntlet", true));
		// Both the flag and the hand must be cleared, and exactly one gauntlet item entity must
		// lie within 2 blocks of the player.
		assertTrue(player.getMainHandItem().isEmpty());
		assertEquals(1, server.overworld().getEntities(player, player.getBoundingBox().inflate(2), e -> e instanceof ItemEntity item && item.getItem().is(LanvirelModItems.FORCE_GAUNTLET.get())).size());
	}

	@Test
	void theAttackKeyOnTheMobTrophyBreaksIt() {
		MinecraftServer server = LanvirelStart.server();
		LanvirelStart.join(server, server.overworld());
		BlockPos pos = new BlockPos(2, 64, 0);
		server.overworld().setBlock(pos, LanvirelModBlocks.MOB_TROPHY.get().defaultBlockState(), 3);
		minecraft.tick();
		// A single start of destroying, with no further progress ticks, must be enough to break
		// the trophy.
		minecraft.gameMode.startDestroyBlock(pos, Direction.UP);
		server.tick();
		assertTrue(server.overworld().getBlockState(pos).isAir());
	}

	@Test
	void theAttackKeyOnALurkersCopyHitsTheLurkerAndTheSwingFiresTheForceGauntlet() {
		MinecraftServer server = LanvirelStart.server();
		ServerPlayer player = LanvirelStart.join(server, server.overworld());
		// The lurker is spawned at 2, 0, 0.
		SpiderLurkerEntity lurker = LanvirelModEntities.SPIDER_LURKER.get().spawn(server.overworld(), new BlockPos(2, 0, 0), EntitySpawnReason.COMMAND);
		player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(LanvirelModItems.FORCE_GAUNTLET.get()));
		server.tick();
		minecraft.tick();
		// The entity hit is the client level's copy found by the server entity's id, so the attack
		// travels the client path to the server's lurker.
		LanvirelStart.attack(server, minecraft.level.getEntity(lurker.getId()));
		assertTrue(lurker.getHealth() < lurker.getMaxHealth());
		// the gauntlet's swing fires it one tick later
		server.tick();
		assertTrue(player.getPersistentData().getBooleanOr("firegauntlet", false));
	}
}
