package net.lanvirel.entity;

import static org.junit.jupiter.api.Assertions.*;

import net.lanvirel.LanvirelStart;
import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.init.LanvirelModItems;
import net.lanvirel.network.RiderSeatMessage;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.junit.jupiter.api.Test;

class SpiderColossusEntityTest {
	static final Object START = LanvirelStart.LOADER;

	@Test
	void feedingTamesAndTheRiderSeatHeightSyncs() {
		MinecraftServer server = LanvirelStart.server();
		ServerLevel level = server.overworld();
		SpiderColossusEntity colossus = LanvirelModEntities.SPIDER_COLOSSUS.get().create(level, EntitySpawnReason.COMMAND);
		colossus.setPos(0, 64, 0);
		level.setBlock(new BlockPos(0, 63, 0), Blocks.DIRT.defaultBlockState(), 3);
		level.addFreshEntity(colossus);
		ServerPlayer player = new ServerPlayer(server, level);
		player.setPos(1, 64, 0);
		player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(LanvirelModItems.GOLDEN_SCARAB.get(), 5));

		LanvirelStart.onServerThread(() -> colossus.mobInteract(player, InteractionHand.MAIN_HAND));
		assertFalse(colossus.isTame());
		assertNull(player.getVehicle());
		assertEquals(4, player.getMainHandItem().getCount());
		assertEquals(6, level.entityEvents.getLast().event());
		LanvirelStart.onServerThread(() -> colossus.mobInteract(player, InteractionHand.MAIN_HAND));
		assertTrue(colossus.isOwnedBy(player));
		assertEquals(7, level.entityEvents.getLast().event());
		assertEquals(3, player.getMainHandItem().getCount());
		// the owner mounts and gets the health readout two ticks later
		assertSame(colossus, player.getVehicle());
		server.tick();
		assertTrue(player.messages.isEmpty());
		server.tick();
		assertEquals("§aHealth: 1200/1200 (hold space + left click for riding ability)", player.messages.getLast().text().getString());
		assertTrue(player.messages.getLast().actionBar());

		// the client's seat height reaches the server and places the rider
		PayloadRegistrar.deliver(new RiderSeatMessage(colossus.getId(), 7.5f), PacketFlow.SERVERBOUND, player);
		colossus.positionRider(player);
		assertEquals(64 + 7.5, player.getY(), 1e-4);
	}

	@Test
	void seatHeightIsTakenOncePerTickFromItsRiderWithinRangeAndLapses() {
		MinecraftServer server = LanvirelStart.server();
		ServerLevel level = server.overworld();
		SpiderColossusEntity colossus = LanvirelModEntities.SPIDER_COLOSSUS.get().create(level, EntitySpawnReason.COMMAND);
		colossus.setPos(0, 64, 0);
		level.setBlock(new BlockPos(0, 63, 0), Blocks.DIRT.defaultBlockState(), 3);
		level.addFreshEntity(colossus);
		ServerPlayer rider = new ServerPlayer(server, level);
		ServerPlayer other = new ServerPlayer(server, level);
		level.addFreshEntity(rider);
		colossus.tame(rider);
		assertTrue(rider.startRiding(colossus));
		assertFalse(other.startRiding(colossus));
		int id = colossus.getId();
		colossus.positionRider(rider);
		double seat = rider.getY();

		PayloadRegistrar.deliver(new RiderSeatMessage(id, 5f), PacketFlow.SERVERBOUND, rider);
		PayloadRegistrar.deliver(new RiderSeatMessage(id, 9f), PacketFlow.SERVERBOUND, rider);
		colossus.positionRider(rider);
		assertEquals(69, rider.getY(), 1e-4);
		level.tick();
		for (float refused : new float[] { 300f, Float.POSITIVE_INFINITY })
			PayloadRegistrar.deliver(new RiderSeatMessage(id, refused), PacketFlow.SERVERBOUND, rider);
		PayloadRegistrar.deliver(new RiderSeatMessage(id + 1, 9f), PacketFlow.SERVERBOUND, rider);
		PayloadRegistrar.deliver(new RiderSeatMessage(id, 9f), PacketFlow.SERVERBOUND, other);
		colossus.positionRider(rider);
		assertEquals(69, rider.getY(), 1e-4);
		// NaN clears the offset
		PayloadRegistrar.deliver(new RiderSeatMessage(id, Float.NaN), PacketFlow.SERVERBOUND, rider);
		colossus.positionRider(rider);
		assertEquals(seat, rider.getY(), 1e-4);
		// an offset lapses once no update came for more than 20 ticks
		level.tick();
		PayloadRegistrar.deliver(new RiderSeatMessage(id, 3f), PacketFlow.SERVERBOUND, rider);
		for (int i = 0; i < 20; i++)
			level.tick();
		colossus.positionRider(rider);
		assertEquals(67, rider.getY(), 1e-4);
		level.tick();
		colossus.positionRider(rider);
		assertEquals(seat, rider.getY(), 1e-4);
	}
}
