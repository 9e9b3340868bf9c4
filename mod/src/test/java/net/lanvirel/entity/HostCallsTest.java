package net.lanvirel.entity;

import static org.junit.jupiter.api.Assertions.*;

import net.lanvirel.LanvirelStart;
import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.init.LanvirelModItems;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** What the host's own calls do with the mod's items and mobs: equipment modifiers. */
class HostCallsTest {
	static final Object START = LanvirelStart.LOADER;

	@Test
	void aPlayerHoldingTheAscendedTormentHitsForItsDamage() {
		MinecraftServer server = LanvirelStart.server();
		ServerLevel level = server.overworld();
		ServerPlayer player = LanvirelStart.player(server, level);
		player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(LanvirelModItems.ASCENDED_TORMENT.get()));
		SpiderLungerEntity lunger = LanvirelModEntities.SPIDER_LUNGER.get().create(level, EntitySpawnReason.COMMAND);
		// the player's tick puts the weapon's modifiers on it: 1 + 79, on a lunger of 150 health and no armour
		server.tick();
		LanvirelStart.onNextTick(server, () -> player.attack(lunger));
		assertEquals(70, lunger.getHealth(), 1e-3);
	}
}
