/*
 * Drives the client one tick at a time against a server from LanvirelStart and reads back what the
 * next frame shows. The first test checks the camera roll of a player in spacetime boots who moves
 * sideways. The second checks the field of view, which the Genesis rifle narrows while its use is
 * held. Each test joins a fresh player, so the AfterEach hook disconnects to leave the next test
 * with no connection.
 */
package net.lanvirel.client;

import static org.junit.jupiter.api.Assertions.*;

import net.lanvirel.LanvirelStart;
import net.lanvirel.init.LanvirelModItems;
import net.lanvirel.procedures.RenderTest4Procedure;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ClientFrameTest {
	/**
	 * Reading LanvirelStart.LOADER when this class is initialized makes LanvirelStart initialize
	 * first, before any test method runs.
	 */
	static final Object START = LanvirelStart.LOADER;
	private final Minecraft minecraft = Minecraft.getInstance();

	@AfterEach
	void disconnect() {
		LanvirelStart.disconnect();
	}

	@Test
	void theFrameAfterTheClientTickTiltsTheCameraOfAPlayerFlyingSidewaysInSpacetimeBoots() {
		MinecraftServer server = LanvirelStart.server();
		ServerPlayer served = LanvirelStart.join(server, server.overworld());
		// the boots put on on the server reach the client's player with its inventory
		LanvirelStart.onNextTick(server, () -> served.setItemSlot(EquipmentSlot.FEET, new ItemStack(LanvirelModItems.SPACETIME_BOOTS.get())));
		// The first tick brings the equipped player to the client. Position and motion are set
		// afterwards, on the client's own player, so the second tick sees a sideways speed of
		// exactly 1.
		minecraft.tick();
		LocalPlayer player = minecraft.player;
		player.setPos(0, 100, 0);
		player.setDeltaMovement(new Vec3(1, 0, 0));
		minecraft.tick();
		Camera camera = minecraft.gameRenderer.getMainCamera();
		// the sideways speed times 15 is over its cap of 11.25: less the dead zone of 5, the camera rolls 6.25 degrees left
		assertEquals(-6.25, Math.toDegrees(-camera.rotation().getEulerAnglesYXZ(new Vector3f()).z), 1e-3);
	}

	@Test
	void holdingTheUseKeyWithTheGenesisRifleZoomsTheFrameUntilItIsLetGo() {
		MinecraftServer server = LanvirelStart.server();
		ServerPlayer player = LanvirelStart.join(server, server.overworld());
		LanvirelStart.onNextTick(server, () -> player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(LanvirelModItems.GENESIS_RIFLE.get())));
		minecraft.tick();
		// With no use yet the provider reports the configured 70, so the later 58 can only come
		// from the three ticks of use.
		assertEquals(70, RenderTest4Procedure.provider.getFOV());
		LanvirelStart.use(server, InteractionHand.MAIN_HAND);
		assertTrue(player.isUsingItem());
		// three ticks of use: the configured 70 less 4 a tick
		for (int i = 0; i < 3; i++)
			minecraft.tick();
		assertEquals(58, RenderTest4Procedure.provider.getFOV());
		// After release, a single tick stops the use and returns the view straight to 70, not back
		// by 4 a tick.
		LanvirelStart.release(server);
		minecraft.tick();
		assertFalse(player.isUsingItem());
		assertEquals(70, RenderTest4Procedure.provider.getFOV());
	}
}
