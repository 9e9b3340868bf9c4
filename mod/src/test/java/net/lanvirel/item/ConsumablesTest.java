/*
 * Eats the scorched soup and the entropy serum the way a client's use key would. It checks the
 * effects applied when eating finishes, and how the armour attribute sets the instant damage part.
 * eater makes a server player with a chosen base armour. eatAllButLastTick connects each player in
 * turn to start its use, then ticks the server until one tick remains, so a test can look just
 * before and just after the last one.
 */
package net.lanvirel.item;

import static org.junit.jupiter.api.Assertions.*;

import net.lanvirel.LanvirelStart;
import net.lanvirel.init.LanvirelModItems;
import net.lanvirel.init.LanvirelModMobEffects;
import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ConsumablesTest {
	static final Object START = LanvirelStart.LOADER;

	@AfterEach
	void disconnect() {
		LanvirelStart.disconnect();
	}

	private static ServerPlayer eater(MinecraftServer server, double armor) {
		ServerPlayer player = LanvirelStart.player(server, server.overworld());
		// Base armour is the only thing that differs between the players in
		// armourDecidesTheSoupAndSerumSting.
		player.getAttribute(Attributes.ARMOR).setBaseValue(armor);
		return player;
	}

	/** Each player starts eating what it holds, as its client's use key asks; the server ticks until one tick before the end. */
	private static void eatAllButLastTick(MinecraftServer server, ServerPlayer... players) {
		for (ServerPlayer p : players) {
			// The use goes through the client's current player, so each player must be connected
			// before its use is sent; each connect replaces the client's player.
			LanvirelStart.connect(p);
			Minecraft.getInstance().gameMode.useItem(Minecraft.getInstance().player, InteractionHand.MAIN_HAND);
		}
		// The duration is read from the first player's item only, so every player passed in must
		// hold the same item.
		ItemStack food = players[0].getMainHandItem();
		// Starting at 1 runs d - 1 ticks for a use duration of d, leaving the final tick to the
		// caller.
		for (int i = 1; i < food.getItem().getUseDuration(food, players[0]); i++)
			server.tick();
	}

	@Test
	void eatingScorchedSoupAppliesItsEffects() {
		MinecraftServer server = LanvirelStart.server();
		ServerPlayer player = eater(server, 0);
		// A stack of 2 lets a finished meal be seen as a drop to 1 rather than an empty stack.
		ItemStack soup = new ItemStack(LanvirelModItems.SCORCHED_SOUP.get(), 2);
		player.setItemInHand(InteractionHand.MAIN_HAND, soup);
		eatAllButLastTick(server, player);
		assertTrue(player.isUsingItem());
		// One tick before the end nothing has been eaten yet.
		assertEquals(2, soup.getCount());
		server.tick();
		assertFalse(player.isUsingItem());
		assertEquals(1, soup.getCount());
		MobEffectInstance necrosis = player.getEffect(LanvirelModMobEffects.NECROSIS);
		assertEquals(400, necrosis.getDuration());
		assertEquals(3600, player.getEffect(MobEffects.FIRE_RESISTANCE).getDuration());
		assertEquals(2, player.getEffect(MobEffects.STRENGTH).getAmplifier());
		assertEquals(1, player.getEffect(MobEffects.REGENERATION).getAmplifier());
		assertEquals(2400, player.getEffect(MobEffects.REGENERATION).getDuration());
		assertEquals(1, player.getEffect(MobEffects.INSTANT_DAMAGE).getAmplifier());
	}

	@Test
	void armourDecidesTheSoupAndSerumSting() {
		// Each item gets a fresh server and four fresh players, so effects from the first item
		// cannot carry into the second.
		for (var item : new ItemStack[] { new ItemStack(LanvirelModItems.SCORCHED_SOUP.get()), new ItemStack(LanvirelModItems.ENTROPY_SERUM.get()) }) {
			MinecraftServer server = LanvirelStart.server();
			// Armour 11, 12, 19 and 20 straddle the limits: 11 gives amplifier 1, both 12 and 19
			// give 0, and 20 gives no instant damage at all.
			ServerPlayer light = eater(server, 11), medium = eater(server, 12), heavy = eater(server, 19), full = eater(server, 20);
			for (ServerPlayer p : new ServerPlayer[] { light, medium, heavy, full })
				p.setItemInHand(InteractionHand.MAIN_HAND, item.copy());
			eatAllButLastTick(server, light, medium, heavy, full);
			server.tick();
			assertEquals(1, light.getEffect(MobEffects.INSTANT_DAMAGE).getAmplifier(), item.toString());
			assertEquals(0, medium.getEffect(MobEffects.INSTANT_DAMAGE).getAmplifier(), item.toString());
			assertEquals(0, heavy.getEffect(MobEffects.INSTANT_DAMAGE).getAmplifier(), item.toString());
			assertFalse(full.hasEffect(MobEffects.INSTANT_DAMAGE), item.toString());
		}
	}
}
