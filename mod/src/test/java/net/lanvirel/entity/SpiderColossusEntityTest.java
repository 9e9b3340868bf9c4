/*
 * Tests the spider colossus and a flat spider pet along the path a player's input takes: actions
 * on the client's copy of an entity are sent to the server and handled in its next tick. The
 * colossus helper places one on dirt at 0, 64, 0. The feed helper drives a use-key interaction,
 * and the seat helper sends a RiderSeatMessage as a given player. The tests cover taming by
 * feeding, healing a pet, the rider's seat height with its limits and lapse, block breaking under
 * the mob-griefing rule, and damage through the bonus hitbox from both the attack key and an
 * arrow.
 */
package net.lanvirel.entity;

import static org.junit.jupiter.api.Assertions.*;

import net.lanvirel.LanvirelStart;
import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.init.LanvirelModItems;
import net.lanvirel.network.RiderSeatMessage;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SpiderColossusEntityTest {
	static final Object START = LanvirelStart.LOADER;

	@AfterEach
	void disconnect() {
		LanvirelStart.disconnect();
	}

	/** A colossus in the level, standing on the ground at 0, 64, 0. */
	private static SpiderColossusEntity colossus(ServerLevel level) {
		SpiderColossusEntity colossus = LanvirelModEntities.SPIDER_COLOSSUS.get().create(level, EntitySpawnReason.COMMAND);
		colossus.setPos(0, 64, 0);
		// The dirt under the spawn point gives the colossus ground, so it stays at y 64 for the
		// seat height checks.
		level.setBlock(new BlockPos(0, 63, 0), Blocks.DIRT.defaultBlockState(), 3);
		level.addFreshEntity(colossus);
		return colossus;
	}

	@Test
	void feedingTamesAndTheRiderSeatHeightSyncs() {
		MinecraftServer server = LanvirelStart.server();
		ServerLevel level = server.overworld();
		SpiderColossusEntity colossus = colossus(level);
		ServerPlayer player = new ServerPlayer(server, level);
		player.setPos(1, 64, 0);
		// until tamed the colossus may strike the player beside it: the player takes no harm
		player.getAbilities().invulnerable = true;
		player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(LanvirelModItems.GOLDEN_SCARAB.get(), 5));
		LanvirelStart.connect(player);
		server.getPlayerList().placeNewPlayer(player);
		server.tick();

		// the user's use key on the client's copy of the colossus; the server runs it in its next tick
		feed(server, colossus);
		// First feed: the scarab stack drops from 5 to 4, the colossus is not tamed, and the last
		// entity event is 6. The second feed tames it, mounts the owner, uses another scarab and
		// gives event 7.
		assertFalse(colossus.isTame());
		assertNull(player.getVehicle());
		assertEquals(4, player.getMainHandItem().getCount());
		assertEquals(6, level.entityEvents.getLast().event());
		feed(server, colossus);
		assertTrue(colossus.isOwnedBy(player));
		assertEquals(7, level.entityEvents.getLast().event());
		assertEquals(3, player.getMainHandItem().getCount());
		// the owner mounts and gets the health readout two ticks later
		assertSame(colossus, player.getVehicle());
		// No message is sent in the tick of the mount; the action-bar health text arrives after
		// one more server tick.
		assertTrue(player.messages.isEmpty());
		server.tick();
		assertEquals("§aHealth: 1200/1200 (hold space + left click for riding ability)", player.messages.getLast().text().getString());
		assertTrue(player.messages.getLast().actionBar());

		// the client's seat height reaches the server and places the rider
		seat(player, colossus.getId(), 7.5f);
		server.tick();
		// Worked: the colossus stands at y 64, so a seat height of 7.5 puts the rider at 71.5.
		assertEquals(64 + 7.5, player.getY(), 1e-4);
	}

	@Test
	void theLastFoodFedToAHurtPetHealsItByItsNutrition() {
		MinecraftServer server = LanvirelStart.server();
		ServerLevel level = server.overworld();
		SpiderFlatEntity pet = LanvirelModEntities.SPIDER_FLAT.get().create(level, EntitySpawnReason.COMMAND);
		pet.setPos(0, 64, 0);
		level.addFreshEntity(pet);
		ServerPlayer player = new ServerPlayer(server, level);
		player.setPos(1, 64, 0);
		player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(LanvirelModItems.LOCUST_LARVAE.get()));
		LanvirelStart.connect(player);
		server.getPlayerList().placeNewPlayer(player);
		pet.tame(player);
		pet.setHealth(50);
		server.tick();

		feed(server, pet);
		assertTrue(player.getMainHandItem().isEmpty());
		// The single larvae is used up, and health goes from 50 to 52, a gain of 2.
		assertEquals(52, pet.getHealth());
	}

	private static void feed(MinecraftServer server, Entity entity) {
		Minecraft minecraft = Minecraft.getInstance();
		// The client ticks first so its level holds a copy of the entity, found by the server
		// entity's id. The server tick then runs the interaction the client sent.
		minecraft.tick();
		minecraft.gameMode.interact(minecraft.player, new EntityHitResult(minecraft.level.getEntity(entity.getId())), InteractionHand.MAIN_HAND);
		server.tick();
	}

	private static void seat(ServerPlayer from, int mountId, float height) {
		// The connection is opened as the given player so the message arrives as theirs, and the
		// finally block closes it even if sending throws.
		LanvirelStart.connect(from);
		try {
			ClientPacketDistributor.sendToServer(new RiderSeatMessage(mountId, height));
		} finally {
			LanvirelStart.disconnect();
		}
	}

	@Test
	void seatHeightIsTakenOncePerTickFromItsRiderWithinRangeAndLapses() {
		MinecraftServer server = LanvirelStart.server();
		ServerLevel level = server.overworld();
		SpiderColossusEntity colossus = colossus(level);
		ServerPlayer rider = LanvirelStart.player(server, level);
		ServerPlayer other = LanvirelStart.player(server, level);
		colossus.tame(rider);
		assertTrue(rider.startRiding(colossus));
		// A second rider is refused while the owner is seated.
		assertFalse(other.startRiding(colossus));
		int id = colossus.getId();
		server.tick();
		// This is the rider's height with no offset, the value that every clear or lapse below
		// must return to.
		double seat = rider.getY();

		// the client's updates are handled in the server's next tick
		seat(rider, id, 5f);
		// Two updates in one tick: only the first counts, 64 + 5 = 69, and the 9 is ignored.
		seat(rider, id, 9f);
		server.tick();
		assertEquals(69, rider.getY(), 1e-4);
		// Out-of-range heights, a wrong mount id and an update from a player who is not the rider
		// are all refused, so the rider stays at 69.
		for (float refused : new float[] { 300f, Float.POSITIVE_INFINITY })
			seat(rider, id, refused);
		seat(rider, id + 1, 9f);
		seat(other, id, 9f);
		server.tick();
		assertEquals(69, rider.getY(), 1e-4);
		// NaN clears the offset
		seat(rider, id, Float.NaN);
		server.tick();
		assertEquals(seat, rider.getY(), 1e-4);
		// an offset lapses once no update came for more than 20 ticks
		seat(rider, id, 3f);
		for (int i = 0; i < 20; i++)
			server.tick();
		assertEquals(67, rider.getY(), 1e-4);
		server.tick();
		assertEquals(seat, rider.getY(), 1e-4);
	}

	@Test
	void aRiddenColossusBreaksTheBlocksAboveItOnlyWhileMobGriefingIsOn() {
		// mob griefing turned off in the overworld is off in every level of the world, and stays off when it is opened again
		LevelStorageSource.LevelStorageAccess world = new LevelStorageSource.LevelStorageAccess();
		MinecraftServer server = new MinecraftServer(world);
		server.overworld().getGameRules().set(GameRules.MOB_GRIEFING, false);
		server.stopServer();
		server = new MinecraftServer(world);
		ServerLevel level = server.getLevel(Level.NETHER);
		SpiderColossusEntity colossus = colossus(level);
		ServerPlayer rider = LanvirelStart.player(server, level);
		colossus.tame(rider);
		assertTrue(rider.startRiding(colossus));
		// The dirt is placed one block above the top of the colossus's hitbox, where the test
		// expects it to break the block once the rule allows.
		BlockPos above = BlockPos.containing(0, 64 + colossus.getBbHeight() + 1, 0);
		level.setBlock(above, Blocks.DIRT.defaultBlockState(), 3);

		for (int i = 0; i < 20; i++)
			server.tick();
		assertSame(Blocks.DIRT, level.getBlockState(above).getBlock());
		// The rule is turned back on in the nether's own game rules, and within 10 ticks the block
		// above is gone.
		level.getGameRules().set(GameRules.MOB_GRIEFING, true);
		for (int i = 0; i < 10; i++)
			server.tick();
		assertTrue(level.getBlockState(above).isAir());
	}

	@Test
	void theAttackKeyOnTheColossussBonusHitboxHurtsTheColossus() {
		MinecraftServer server = LanvirelStart.server();
		ServerLevel level = server.overworld();
		SpiderColossusEntity colossus = colossus(level);
		LanvirelStart.join(server, level).setPos(5, 64, 0);
		server.tick();
		Minecraft minecraft = Minecraft.getInstance();
		minecraft.tick();
		// the user attacks the bonus hitbox of the client's copy, above its body; the server finds the part by its id and
		// the part hands the hit to the colossus
		Entity copy = minecraft.level.getEntity(colossus.getId());
		Entity part = copy.getParts()[0];
		// The part's box must not touch the body's box, so a hit on it cannot count as a hit on
		// the body itself.
		assertFalse(part.getBoundingBox().intersects(copy.getBoundingBox()));
		LanvirelStart.attack(server, part);
		assertTrue(colossus.getHealth() < colossus.getMaxHealth());
	}

	@Test
	void anArrowFlyingAtTheColossussBonusHitboxHurtsTheColossus() {
		MinecraftServer server = LanvirelStart.server();
		ServerLevel level = server.overworld();
		SpiderColossusEntity colossus = colossus(level);
		server.tick();
		// an opal arrow flies level at the bonus hitbox above the body, from out of the body's reach
		Vec3 part = colossus.getParts()[0].getBoundingBox().getCenter();
		OpalArrowEntity arrow = LanvirelModEntities.OPAL_ARROW.get().create(level, EntitySpawnReason.COMMAND);
		// The arrow starts six blocks along +x from the part's centre and moves -1 per tick with
		// no gravity, so it reaches the part within eight ticks. The loop stops early once the
		// arrow is removed.
		arrow.setPos(part.x + 6, part.y, part.z);
		arrow.setNoGravity(true);
		arrow.setDeltaMovement(-1, 0, 0);
		level.addFreshEntity(arrow);
		for (int i = 0; i < 8 && !arrow.isRemoved(); i++)
			server.tick();
		assertTrue(colossus.getHealth() < colossus.getMaxHealth());
	}
}
