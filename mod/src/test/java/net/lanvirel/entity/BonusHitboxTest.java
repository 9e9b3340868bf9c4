package net.lanvirel.entity;

import static org.junit.jupiter.api.Assertions.*;

import net.lanvirel.LanvirelStart;
import net.lanvirel.init.LanvirelModEntities;
import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The bonus hitboxes of the mod's multipart mobs, as the host's level knows them. */
class BonusHitboxTest {
	static final Object START = LanvirelStart.LOADER;

	@AfterEach
	void disconnect() {
		LanvirelStart.disconnect();
	}

	@Test
	void theAttackKeyOnTheColossussBonusHitboxHurtsTheColossus() {
		MinecraftServer server = LanvirelStart.server();
		ServerLevel level = server.overworld();
		SpiderColossusEntity colossus = LanvirelModEntities.SPIDER_COLOSSUS.get().create(level, EntitySpawnReason.COMMAND);
		colossus.setPos(0, 64, 0);
		level.addFreshEntity(colossus);
		LanvirelStart.join(server, level).setPos(5, 64, 0);
		server.tick();
		Minecraft minecraft = Minecraft.getInstance();
		minecraft.tick();
		// the user attacks the bonus hitbox of the client's copy, above its body; the server finds the part by its id and
		// the part hands the hit to the colossus
		Entity copy = minecraft.level.getEntity(colossus.getId());
		Entity part = copy.getParts()[0];
		assertFalse(part.getBoundingBox().intersects(copy.getBoundingBox()));
		LanvirelStart.attack(server, part);
		assertTrue(colossus.getHealth() < colossus.getMaxHealth());
	}

	@Test
	void anArrowFlyingAtTheColossussBonusHitboxHurtsTheColossus() {
		MinecraftServer server = LanvirelStart.server();
		ServerLevel level = server.overworld();
		SpiderColossusEntity colossus = LanvirelModEntities.SPIDER_COLOSSUS.get().create(level, EntitySpawnReason.COMMAND);
		colossus.setPos(0, 64, 0);
		level.addFreshEntity(colossus);
		server.tick();
		// an opal arrow flies level at the bonus hitbox above the body, from out of the body's reach
		Vec3 part = colossus.getParts()[0].getBoundingBox().getCenter();
		OpalArrowEntity arrow = LanvirelModEntities.OPAL_ARROW.get().create(level, EntitySpawnReason.COMMAND);
		arrow.setPos(part.x + 6, part.y, part.z);
		arrow.setNoGravity(true);
		arrow.setDeltaMovement(-1, 0, 0);
		level.addFreshEntity(arrow);
		for (int i = 0; i < 8 && !arrow.isRemoved(); i++)
			server.tick();
		assertTrue(colossus.getHealth() < colossus.getMaxHealth());
	}
}
